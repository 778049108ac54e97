package com.branevik.as2core.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP header fields in order; names compare without case.
 */
public final class HttpHeaders {

	private final List<String[]> fields = new ArrayList<>();

	/** Replaces every field of that name by one. */
	public HttpHeaders set(String name, String value) {
		check(name, value);
		fields.removeIf(f -> HttpSyntax.equalsIgnoreCaseAscii(f[0], name));
		fields.add(new String[] {name, value});
		return this;
	}

	/** Appends a field. */
	public HttpHeaders add(String name, String value) {
		check(name, value);
		fields.add(new String[] {name, value});
		return this;
	}

	/** The first value of the field, or null. */
	public String get(String name) {
		for (String[] f : fields) {
			if (HttpSyntax.equalsIgnoreCaseAscii(f[0], name)) return f[1];
		}
		return null;
	}

	/** Every value of the field, in order. */
	public List<String> getAll(String name) {
		List<String> out = new ArrayList<>();
		for (String[] f : fields) {
			if (HttpSyntax.equalsIgnoreCaseAscii(f[0], name)) out.add(f[1]);
		}
		return out;
	}

	public boolean contains(String name) {
		return get(name) != null;
	}

	/** The fields as "name: value" lines, each ended by CRLF. */
	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder();
		for (String[] f : fields) {
			sb.append(f[0]).append(": ").append(f[1]).append("\r\n");
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Reads fields up to the empty line that ends a header section. */
	public static HttpHeaders readFields(LineInput lines) throws IOException {
		HttpHeaders h = new HttpHeaders();
		for (;;) {
			int len = lines.readLine();
			if (len < 0) throw HttpSyntax.malformed("the connection closed inside the header");
			if (len == 0) return h;
			String line = lines.text(len);
			// A folded line (obs-fold) is refused, as RFC 9112 allows.
			if (HttpSyntax.isOws(line.charAt(0))) throw HttpSyntax.malformed("a folded header line");
			int colon = line.indexOf(':');
			if (colon <= 0 || !HttpSyntax.isToken(line.substring(0, colon))) {
				throw HttpSyntax.malformed("a header line without a field name");
			}
			String value = HttpSyntax.trimOws(line.substring(colon + 1));
			if (value.indexOf('\0') >= 0 || value.indexOf('\r') >= 0) throw HttpSyntax.malformed("a control character in a header value");
			h.fields.add(new String[] {line.substring(0, colon), value});
		}
	}

	private static void check(String name, String value) {
		if (!HttpSyntax.isToken(name)) throw new IllegalArgumentException("a header name must be a token: " + name);
		if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("a header value must be one line: " + name);
		}
	}
}
