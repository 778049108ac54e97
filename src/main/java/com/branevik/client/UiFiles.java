/*
 * Maps request paths to bundled UI files, loads their bytes through a shared in-memory cache and
 * writes complete HTTP/1.1 responses. serve turns a path into a resource name with resource, loads
 * it with file, then answers 404, 304 when the ETag matches, or 200 with a body that gzipped may
 * compress. Bytes come from a development folder when crushui.src or crushclient.ui_dir is set,
 * and from the classpath otherwise. The static cache is shared by every instance and is locked on
 * itself. Raw bytes are keyed by resource name and compressed bytes by "gz:" plus that name, and
 * development mode stores neither.
 */
package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarEntry;

/**
 * Serves the bundled UI files (crush-ui-kit and theme). Requests under
 * WebInterface/crush-ui-kit/dist/ map to classpath resources under /crushui/kit/;
 * other paths resolve under the configured root. Files are cached in memory.
 * Set the crushui.src system property to a crush-ui checkout to serve live
 * sources for development (per-request disk reads, gzip cache bypassed).
 */
public class UiFiles {

	public final static String KIT_URL = "WebInterface/crush-ui-kit/dist/";
	public final static String SHARED = "/crushui/";
	final static String CSP = "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'";
	final static Properties cache = new Properties();

	final String root;
	final String version;

	public UiFiles(String root, String version) {
		this.root = root;
		this.version = version;
	}

	/**
	 * Examples: "WebInterface/crush-ui-kit/dist/app.js" becomes "/crushui/kit/app.js",
	 * "crushui/x.css" becomes "/crushui/x.css", and any other path is appended to root.
	 */
	String resource(String path) {
		String r;
		if (path.startsWith(KIT_URL))
			r = "/crushui/kit/" + path.substring(KIT_URL.length());
		else if (path.startsWith(SHARED.substring(1)))
			r = "/" + path;
		else
			r = root + path;
		// A result containing "..", a backslash, "//" or a NUL character yields null, which serve
		// answers with 404 unless the path is the bridge script.
		if (r.indexOf("..") < 0 && r.indexOf('\\') < 0 && r.indexOf("//") < 0 && r.indexOf(0) < 0)
			return r;
		return null;
	}

	/**
	 * Returns "" when neither property is set, or when the ui_dir file has no parent folder.
	 */
	static String devFolder() {
		String dev = System.getProperty("crushui.src", "");
		if (dev.equals("") && !System.getProperty("crushclient.ui_dir", "").equals(""))
			// fall back to the parent folder of crushclient.ui_dir
			dev = new java.io.File(System.getProperty("crushclient.ui_dir")).getAbsoluteFile().getParent();
		return dev == null ? "" : dev;
	}

	public static byte[] file(String resource) {
		String dev = devFolder();
		if (!dev.equals("")) {
			// dev mode - read live from the configured folder
			try {
				java.io.File base = new java.io.File(dev).getCanonicalFile();
				// Both paths are canonical, so symlinks and ".." are resolved before the prefix
				// test. Requiring the separator after base keeps a sibling folder such as "base2"
				// from passing.
				java.io.File f = new java.io.File(base, resource.substring(1)).getCanonicalFile();
				if (!f.getPath().startsWith(base.getPath() + java.io.File.separator))
					return null;
				return f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
			} catch (IOException e) {
				return null;
			}
		}
		synchronized (cache) {
			// A cached value that is not a byte array counts as missing.
			Object o = cache.get(resource);
			if (o != null)
				return o instanceof byte[] ? (byte[]) o : null;
		}
		byte[] b = null;
		try {
			URL u = UiFiles.class.getResource(resource);
			// For file URLs a directory is detected on disk. For jar URLs a missing or directory
			// entry is treated as a folder, so nothing is read and nothing is cached.
			boolean folder = (u != null && u.getProtocol().equals("file")
					&& new java.io.File(u.toURI()).isDirectory());
			// inside a jar the resources are jar entries - never cache folder
			// entries as files
			if (u != null && u.getProtocol().equals("jar")) {
				java.net.URLConnection c = u.openConnection();
				if (c instanceof java.net.JarURLConnection) {
					JarEntry je = ((java.net.JarURLConnection) c).getJarEntry();
					folder = (je == null || je.isDirectory());
				}
			}
			if (u != null && !folder) {
				InputStream in = u.openStream();
				try {
					b = in.readAllBytes();
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			b = null;
		}
		synchronized (cache) {
			// Only resources that exist are cached; a missing one is looked up again on the
			// next request.
			if (b != null)
				cache.put(resource, b);
		}
		return b;
	}

	static byte[] gzipped(String resource, byte[] raw) throws IOException {
		// In development mode the cached copy is ignored and each call compresses afresh without
		// storing the result, so edited files are never served stale.
		boolean dev = !devFolder().equals("");
		synchronized (cache) {
			Object o = cache.get("gz:" + resource);
			if (o instanceof byte[] && !dev)
				return (byte[]) o;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(baos);
		gz.write(raw);
		gz.close();
		byte[] b = baos.toByteArray();
		if (!dev)
			synchronized (cache) {
				cache.put("gz:" + resource, b);
			}
		return b;
	}

	/** version of the bundled kit (parsed from kit-version.js) */
	public static String kitVersion() {
		try {
			// For text such as version: "1.2.3" this finds the label, then the next quoted string,
			// and returns 1.2.3. Any exception, such as a missing closing quote, yields "".
			byte[] b = file("/crushui/kit/kit-version.js");
			if (b == null)
				return "";
			String s = new String(b, "UTF8");
			int i = s.indexOf("version:");
			if (i < 0)
				return "";
			int q1 = s.indexOf('"', i);
			return s.substring(q1 + 1, s.indexOf('"', q1 + 1));
		} catch (Exception e) {
			return "";
		}
	}

	public static String type(String path) {
		// The match is on the lowercased suffix only. Unknown extensions fall back to
		// application/octet-stream.
		String p = path.toLowerCase();
		if (p.endsWith(".html"))
			return "text/html; charset=utf-8";
		if (p.endsWith(".js") || p.endsWith(".mjs"))
			return "text/javascript; charset=utf-8";
		if (p.endsWith(".css"))
			return "text/css; charset=utf-8";
		if (p.endsWith(".json"))
			return "application/json; charset=utf-8";
		if (p.endsWith(".svg"))
			return "image/svg+xml";
		if (p.endsWith(".png"))
			return "image/png";
		if (p.endsWith(".ico"))
			return "image/x-icon";
		if (p.endsWith(".woff2"))
			return "font/woff2";
		if (p.endsWith(".woff"))
			return "font/woff";
		if (p.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}

	static void write(OutputStream out, String s) throws IOException {
		// Each header line ends with CRLF, and calling this with "" ends the header block.
		out.write((s + "\r\n").getBytes("UTF8"));
	}

	static String date() {
		// A US locale keeps day and month names in English, and the GMT zone matches the HTTP date
		// format. A new formatter is created on each call because SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}

	/** Serve one request for the given path. */
	public void serve(String path, Properties headers, OutputStream out) throws IOException {
		String resource = resource(path);
		byte[] raw = resource == null ? null : file(resource);
		if (raw == null && path.equals("crushapps-bridge.js"))
			// a missing bridge script gets an empty reply instead of a 404
			raw = new byte[0];
		// Key "0" holds the request line. A HEAD request gets the same headers, including
		// Content-Length, but no body.
		boolean head = headers.getProperty("0", "").startsWith("HEAD ");
		if (raw == null) {
			byte[] b = "Not found\r\n".getBytes("UTF8");
			write(out, "HTTP/1.1 404 Not Found");
			write(out, "Date: " + date());
			write(out, "Server: CrushHTTPD");
			write(out, "Content-Type: text/plain; charset=utf-8");
			write(out, "X-Content-Type-Options: nosniff");
			write(out, "Content-Length: " + b.length);
			write(out, "Connection: Keep-Alive");
			write(out, "");
			if (!head)
				out.write(b);
			out.flush();
			return;
		}
		String type = type(path);
		// For example, version "9" and a content hash of 255 give "9-ff" in quotes, so the tag
		// changes with either the version or the bytes.
		String etag = "\"" + version + "-" + Integer.toHexString(java.util.Arrays.hashCode(raw)) + "\"";
		// The comparison is exact after trimming, so a list of tags or a weak tag never produces a
		// 304.
		if (etag.equals(headers.getProperty("if-none-match", "").trim())) {
			write(out, "HTTP/1.1 304 Not Modified");
			write(out, "Date: " + date());
			write(out, "ETag: " + etag);
			write(out, "Cache-Control: no-cache");
			write(out, "Connection: Keep-Alive");
			write(out, "");
			out.flush();
			return;
		}
		byte[] b = raw;
		// Compression is used only when the client accepts gzip, the body is over 2048 bytes and
		// the type is textual, JSON, JavaScript or SVG. Content-Length then gives the compressed
		// size.
		boolean gzip = (headers.getProperty("accept-encoding", "").toLowerCase().indexOf("gzip") >= 0
				&& raw.length > 2048
				&& (type.startsWith("text/") || type.indexOf("javascript") >= 0 || type.indexOf("json") >= 0 || type.indexOf("svg") >= 0));
		if (gzip)
			b = gzipped(resource == null ? path : resource, raw);
		write(out, "HTTP/1.1 200 OK");
		write(out, "Date: " + date());
		write(out, "Server: CrushHTTPD");
		write(out, "Content-Type: " + type);
		write(out, "Cache-Control: no-cache");
		write(out, "ETag: " + etag);
		write(out, "X-Content-Type-Options: nosniff");
		write(out, "Referrer-Policy: no-referrer");
		write(out, "X-Frame-Options: DENY");
		// The content security policy is sent only with HTML responses.
		if (type.startsWith("text/html"))
			write(out, "Content-Security-Policy: " + CSP);
		if (gzip)
			write(out, "Content-Encoding: gzip");
		write(out, "Content-Length: " + b.length);
		write(out, "Connection: Keep-Alive");
		write(out, "");
		if (!head)
			out.write(b);
		out.flush();
	}
}
