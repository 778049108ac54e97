/*
 * Parses a request line and its headers into the S3 view of a request: the method, the target with
 * any scheme and host removed, the decoded path, and the query string kept both as raw pairs and
 * as a decoded map. Bucket and key come from the Host header when it ends in one of the configured
 * domains; otherwise the first path segment is the bucket. The static helpers percent-decode
 * incoming text and percent-encode text by the AWS rules.
 */
package branevik.server;

import com.branevik.client.Common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

// The parsed shape of an S3-protocol request: the virtual bucket and key
// (path style or virtual-host style), everything from the query string, the
// AWS encoding rules, and header access.
public class S3Request {
	public String method = "";
	public String raw_target = "";
	public String raw_path = "/";
	public String raw_query = "";
	public String path = "/";
	public LinkedHashMap<String, String> query = new LinkedHashMap<String, String>();
	/**
	 * Every query pair, undecoded and in arrival order, including the duplicates that the decoded
	 * map drops.
	 */
	public List<String[]> raw_query_pairs = new ArrayList<String[]>();
	public String bucket = "";
	public String key = "";
	public boolean virtual_host = false;
	/**
	 * Header names are upper-cased before lookup, so this table must hold upper-case keys.
	 */
	public Properties headerLookup = null;
	public String request_id = "";

	public S3Request(String request_line, Properties headerLookup, String s3_domains) {
		this.headerLookup = headerLookup;
		this.request_id = Common.makeBoundary(16).toUpperCase();

		String line = request_line == null ? "" : request_line.trim();
		// The method is the text before the first space and the target runs to the last space;
		// "GET /b/k?x=1 HTTP/1.1" gives GET and "/b/k?x=1". With no space at all, both stay empty.
		int sp1 = line.indexOf(' ');
		int sp2 = line.lastIndexOf(' ');
		if (sp1 > 0) {
			method = line.substring(0, sp1).toUpperCase();
			raw_target = sp2 > sp1 ? line.substring(sp1 + 1, sp2) : line.substring(sp1 + 1);
		}
		if (raw_target.regionMatches(true, 0, "http://", 0, 7) || raw_target.regionMatches(true, 0, "https://", 0, 8)) {
			int slash = raw_target.indexOf('/', raw_target.indexOf("//") + 2);
			raw_target = slash < 0 ? "/" : raw_target.substring(slash);
		}

		int q = raw_target.indexOf('?');
		raw_path = q >= 0 ? raw_target.substring(0, q) : raw_target;
		raw_query = q >= 0 ? raw_target.substring(q + 1) : "";
		if (!raw_path.startsWith("/")) {
			raw_path = "/" + raw_path;
		}
		// A path keeps '+' as a literal character, while the query decoding below turns '+' into a
		// space.
		path = decode(raw_path, false);
		if (!raw_query.equals("")) {
			String[] pairs = raw_query.split("&");
			for (int x = 0; x < pairs.length; x++) {
				if (pairs[x].equals("")) {
					continue;
				}
				int eq = pairs[x].indexOf('=');
				String n = eq >= 0 ? pairs[x].substring(0, eq) : pairs[x];
				String v = eq >= 0 ? pairs[x].substring(eq + 1) : "";
				raw_query_pairs.add(new String[] { n, v });
				String dn = decode(n, true);
				// When a name repeats, the first value wins.
				if (!query.containsKey(dn)) {
					query.put(dn, decode(v, true));
				}
			}
		}

		// Bucket and key: DNS-host style when the Host header matches an
		// allowed domain, otherwise the first path segment is the bucket.
		String host = header("HOST").toLowerCase();
		// Drops the port; an IPv6 literal keeps its brackets, so "[::1]:9000" becomes "[::1]".
		if (host.startsWith("[")) {
			host = host.substring(0, host.indexOf(']') + 1);
		} else if (host.indexOf(':') >= 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		String[] domains = s3_domains == null ? new String[] {} : s3_domains.toLowerCase().split("[,\\s]+");
		for (int x = 0; x < domains.length; x++) {
			String d = domains[x].trim();
			if (d.startsWith(".")) {
				d = d.substring(1);
			}
			// The dot is required, so a host equal to the domain itself falls through to path
			// style; with domain "s3.local", host "photos.s3.local" gives bucket "photos".
			if (!d.equals("") && host.endsWith("." + d)) {
				bucket = host.substring(0, host.length() - d.length() - 1);
				virtual_host = true;
				break;
			}
		}
		if (virtual_host) {
			key = path.startsWith("/") ? path.substring(1) : path;
		} else {
			// "/b/dir/k" gives bucket "b" and key "dir/k"; "/" gives an empty bucket and key.
			String p = path.startsWith("/") ? path.substring(1) : path;
			int slash = p.indexOf('/');
			bucket = slash < 0 ? p : p.substring(0, slash);
			key = slash < 0 ? "" : p.substring(slash + 1);
		}
	}

	public String header(String name) {
		return headerLookup == null ? "" : headerLookup.getProperty(name.toUpperCase(), "").trim();
	}

	public boolean hasHeader(String name) {
		return headerLookup != null && headerLookup.containsKey(name.toUpperCase());
	}

	public boolean has(String param) {
		return query.containsKey(param);
	}

	public String q(String param) {
		String v = query.get(param);
		return v == null ? "" : v;
	}

	public String q(String param, String def) {
		String v = query.get(param);
		return v == null ? def : v;
	}

	public boolean isHead() {
		return method.equals("HEAD");
	}

	public static String decode(String s, boolean plus_is_space) {
		if (s == null) {
			return "";
		}
		// With nothing to decode, the input is returned unchanged.
		if (s.indexOf('%') < 0 && (!plus_is_space || s.indexOf('+') < 0)) {
			return s;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// A '%' not followed by two hex digits is copied literally. Bytes are collected first
			// and read as UTF-8 at the end, so "%C3%A9" becomes one character.
			if (c == '%' && (x + 2) < s.length() && hex(s.charAt(x + 1)) >= 0 && hex(s.charAt(x + 2)) >= 0) {
				baos.write(hex(s.charAt(x + 1)) * 16 + hex(s.charAt(x + 2)));
				x += 2;
			} else if (c == '+' && plus_is_space) {
				baos.write(' ');
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				// A surrogate pair is encoded together so a character outside the BMP keeps its
				// correct UTF-8 bytes.
				if (Character.isHighSurrogate(c) && (x + 1) < s.length()) {
					b = s.substring(x, x + 2).getBytes(StandardCharsets.UTF_8);
					x++;
				}
				baos.write(b, 0, b.length);
			}
		}
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}

	static int hex(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}

	// AWS URI encoding: unreserved characters stay, everything else is %XX in
	// uppercase.
	public static String awsEncode(String s, boolean keep_slash) {
		StringBuilder sb = new StringBuilder();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			int c = b[x] & 0xff;
			// Works on UTF-8 bytes; "a b/c" with keep_slash gives "a%20b/c", and each byte of a
			// multi-byte character becomes its own %XX.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~' || (keep_slash && c == '/')) {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xf));
			}
		}
		return sb.toString();
	}
}
