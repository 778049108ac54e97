/*
 * Serves a WebHDFS-style REST API over a local folder through the JDK HTTP server: the name-node
 * context answers metadata operations itself and redirects OPEN and CREATE with 307 to the
 * data-node context, which reads or writes the bytes, and both contexts share one handler told
 * apart by a flag.
 */
package net.webhdfsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an HDFS cluster's WebHDFS REST API (a name node and its data node), over a local
 * folder, for the tests and tries of the hadoop client. The name node answers GETFILESTATUS,
 * LISTSTATUS, MKDIRS, RENAME, DELETE and SETTIMES itself and redirects OPEN and CREATE (307) to
 * the data node under /datanode/, which moves the bytes. Authentication is Hadoop's simple one: a
 * request names its user in user.name or carries the hadoop.auth cookie the first answer set;
 * others get 401 with a RemoteException.
 */
public class WebHdfsStub {
	final File root;
	final HttpServer server;
	final String base;

	public WebHdfsStub(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/webhdfs/v1", x -> answer(x, false));
		server.createContext("/datanode/webhdfs/v1", x -> answer(x, true));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		WebHdfsStub s = new WebHdfsStub(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 9870);
		System.out.println("WebHDFS stand-in on " + s.base + " over " + s.root.getAbsolutePath());
	}

	void answer(HttpExchange x, boolean datanode) throws IOException {
		try {
			String prefix = datanode ? "/datanode/webhdfs/v1" : "/webhdfs/v1";
			String path = x.getRequestURI().getPath().substring(prefix.length());
			path = path.equals("") ? "/" : path;
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			String user = q.get("user.name");
			String cookie = x.getRequestHeaders().getFirst("Cookie");
			if (user == null && cookie != null && cookie.indexOf("hadoop.auth=\"u=") >= 0) {
				user = cookie.substring(cookie.indexOf("hadoop.auth=\"u=") + 15);
				user = user.substring(0, user.indexOf('&'));
			}
			if (user == null) {
				error(x, 401, "SecurityException", "Anonymous requests are disallowed");
				return;
			}
			x.getResponseHeaders().add("Set-Cookie", "hadoop.auth=\"u=" + user + "&t=simple\"; Path=/; HttpOnly");
			File f = new File(root, path);
			String op = q.getOrDefault("op", "").toUpperCase();
			String method = x.getRequestMethod();
			if (datanode && op.equals("OPEN")) {
				long offset = Long.parseLong(q.getOrDefault("offset", "0"));
				long length = Long.parseLong(q.getOrDefault("length", "" + Long.MAX_VALUE));
				long n = Math.max(0, Math.min(length, f.length() - offset));
				x.getResponseHeaders().set("Content-Type", "application/octet-stream");
				x.sendResponseHeaders(200, n == 0 ? -1 : n);
				try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
					in.skipNBytes(offset);
					byte[] b = new byte[65536];
					for (int r; n > 0 && (r = in.read(b, 0, (int) Math.min(b.length, n))) > 0; n -= r)
						out.write(b, 0, r);
				}
			} else if (datanode && op.equals("CREATE") && method.equals("PUT")) {
				// The overwrite parameter is ignored and an existing file is always replaced,
				// whereas WebHDFS defaults overwrite to false and refuses to replace an existing
				// file.
				try (InputStream in = x.getRequestBody(); OutputStream out = new FileOutputStream(f)) {
					in.transferTo(out);
				}
				x.getResponseHeaders().set("Location", "hdfs://127.0.0.1" + path);
				x.sendResponseHeaders(201, -1);
			} else if (op.equals("OPEN") || op.equals("CREATE") && method.equals("PUT")) {
				if (op.equals("OPEN") && !f.isFile()) {
					error(x, 404, "FileNotFoundException", "File does not exist: " + path);
					return;
				}
				x.getRequestBody().readAllBytes();
				x.getResponseHeaders().set("Location", base + "/datanode/webhdfs/v1" + x.getRequestURI().getRawPath().substring(prefix.length()) + "?" + x.getRequestURI().getRawQuery());
				x.sendResponseHeaders(307, -1);
			} else if (op.equals("GETFILESTATUS")) {
				if (!f.exists())
					error(x, 404, "FileNotFoundException", "File does not exist: " + path);
				else
					json(x, 200, "{\"FileStatus\":" + status(f, "", user) + "}");
			} else if (op.equals("LISTSTATUS")) {
				File[] list = f.listFiles();
				if (list == null) {
					error(x, 404, "FileNotFoundException", "File " + path + " does not exist.");
					return;
				}
				StringBuilder sb = new StringBuilder("{\"FileStatuses\":{\"FileStatus\":[");
				for (int i = 0; i < list.length; i++)
					sb.append(i == 0 ? "" : ",").append(status(list[i], list[i].getName(), user));
				json(x, 200, sb.append("]}}").toString());
			} else if (op.equals("MKDIRS") && method.equals("PUT")) {
				json(x, 200, "{\"boolean\":" + (f.isDirectory() || f.mkdirs()) + "}");
			} else if (op.equals("RENAME") && method.equals("PUT")) {
				File to = new File(root, q.getOrDefault("destination", "/"));
				json(x, 200, "{\"boolean\":" + (f.exists() && !to.exists() && f.renameTo(to)) + "}");
			} else if (op.equals("DELETE") && method.equals("DELETE")) {
				json(x, 200, "{\"boolean\":" + (f.exists() && delete(f, q.getOrDefault("recursive", "false").equals("true"))) + "}");
			} else if (op.equals("SETTIMES") && method.equals("PUT")) {
				if (!f.exists())
					error(x, 404, "FileNotFoundException", "File does not exist: " + path);
				else {
					// Only modificationtime is applied and an accesstime parameter is ignored, so
					// status later reports accessTime equal to the modification time, unlike HDFS,
					// which keeps both times.
					f.setLastModified(Long.parseLong(q.getOrDefault("modificationtime", "" + f.lastModified())));
					x.sendResponseHeaders(200, -1);
				}
			} else {
				error(x, 400, "IllegalArgumentException", "Invalid value for webhdfs parameter \"op\": " + op + " with " + method);
			}
		} catch (Exception e) {
			error(x, 500, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		} finally {
			x.close();
		}
	}

	static boolean delete(File f, boolean recursive) {
		File[] list = f.listFiles();
		if (list != null && list.length > 0 && !recursive)
			return false;
		for (int i = 0; list != null && i < list.length; i++)
			delete(list[i], true);
		return f.delete();
	}

	static String status(File f, String suffix, String user) {
		boolean d = f.isDirectory();
		// Group, permission and block size are fixed, and owner is the requesting user rather than
		// the file's owner, whereas HDFS reports each file's stored values.
		return "{\"accessTime\":" + f.lastModified() + ",\"blockSize\":134217728,\"childrenNum\":" + (d ? f.list().length : 0) + ",\"group\":\"supergroup\",\"length\":" + (d ? 0 : f.length())
				+ ",\"modificationTime\":" + f.lastModified() + ",\"owner\":\"" + esc(user) + "\",\"pathSuffix\":\"" + esc(suffix) + "\",\"permission\":\"" + (d ? "755" : "644")
				+ "\",\"replication\":" + (d ? 0 : 1) + ",\"type\":\"" + (d ? "DIRECTORY" : "FILE") + "\"}";
	}

	static void error(HttpExchange x, int code, String exception, String message) throws IOException {
		json(x, code, "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"javaClassName\":\"java.lang." + exception + "\",\"message\":\"" + esc(message) + "\"}}");
	}

	static void json(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}
}
