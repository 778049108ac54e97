package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTPClient against a small stand-in of the server's web interface on 127.0.0.1: the login with
 * its CrushAuth cookie and c2f token, the listing, stat and file commands, GET and PUT.
 */
public class HTTPClientTest {
	@TempDir
	Path tmp;
	HttpServer server;
	File root;

	String start() throws Exception {
		root = tmp.resolve("web").toFile();
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://webuser:secret@127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.stop(0);
	}

	static String line(File f) {
		return "name=" + Common.url_encode(f.getName()) + ";type=" + (f.isDirectory() ? "DIR" : "FILE") + ";size=" + f.length() + ";modified=" + f.lastModified();
	}

	void handle(HttpExchange ex) throws java.io.IOException {
		String path = Common.url_decode(ex.getRequestURI().getRawPath());
		byte[] body = ex.getRequestBody().readAllBytes();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		boolean in = cookie != null && cookie.startsWith("CrushAuth=S1234567");
		String out = "";
		int code = 200;
		if (path.equals("/WebInterface/function/")) {
			Map<String, String> q = S3ClientTest.query(new String(body, "UTF-8"));
			String cmd = q.get("command");
			File f = new File(root, q.getOrDefault("path", "/"));
			if (cmd.equals("login")) {
				if (q.get("username").equals("webuser") && q.get("password").equals("secret")) {
					ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=S1234567; path=/");
					out = "<loginResult><response>success</response><c2f>4567</c2f></loginResult>";
				} else
					out = "<loginResult><response>failure</response><message>bad password</message></loginResult>";
			} else if (!in || !"4567".equals(q.get("c2f")))
				code = 401;
			else if (cmd.equals("getXMLListing")) {
				String lines = "";
				for (File c : f.listFiles())
					lines += line(c) + "\r\n";
				out = "<listingInfo><privs>(read)(write)</privs><listing>" + lines + "</listing></listingInfo>";
			} else if (cmd.equals("stat"))
				out = "<commandResult><response>" + (f.exists() ? line(f) : "") + "</response></commandResult>";
			else if (cmd.equals("makedir"))
				out = "<commandResult><response>" + (f.mkdir() ? "" : "ERROR:exists") + "</response></commandResult>";
			else if (cmd.equals("delete"))
				out = "<commandResult><response>" + (new File(root, q.get("names")).delete() ? "" : "ERROR:not deleted") + "</response></commandResult>";
			else if (cmd.equals("rename")) {
				File to = new File(f, q.get("name2"));
				boolean ok = (!to.exists() || q.get("overwrite").equals("true")) && new File(f, q.get("name1")).renameTo(to);
				out = "<commandResult><response>" + (ok ? "" : "ERROR:not renamed") + "</response></commandResult>";
			} else if (cmd.equals("mdtm")) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					f.setLastModified(sdf.parse(q.get("date")).getTime());
				} catch (Exception e) {
				}
				out = "<commandResult><response></response></commandResult>";
			} else if (cmd.equals("logout"))
				out = "<commandResult><response>logged out</response></commandResult>";
		} else if (!in)
			code = 302;
		else if (ex.getRequestMethod().equals("PUT")) {
			Files.write(new File(root, path).toPath(), body);
			code = 201;
		} else if (!new File(root, path).isFile())
			code = 404;
		else {
			byte[] b = Files.readAllBytes(new File(root, path).toPath());
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				String[] r = range.substring(6).split("-", -1);
				b = java.util.Arrays.copyOfRange(b, Integer.parseInt(r[0]), r[1].equals("") ? b.length : Integer.parseInt(r[1]) + 1);
				code = 206;
			}
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		byte[] b = out.getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@Test
	public void copiesATreeToTheServerAndBack() throws Exception {
		CopyRoundTrip.run(start() + "up/", tmp);
		assertTrue(new File(root, "up/sub/b.bin").isFile());
	}

	@Test
	public void loginTokensListingFactsAndRefusals() throws Exception {
		String url = start();
		Exception e = assertThrows(Exception.class, () -> Common.getClient(url, "t", null).login("webuser", "wrong", ""));
		assertTrue(e.getMessage().indexOf("bad password") > 0);
		HTTPClient c = (HTTPClient) Common.getClient(url, "test", new Vector());
		c.login("webuser", "secret", "");
		OutputStream out = c.upload("/a b.txt", 0, true, true);
		out.write("hello world".getBytes());
		out.close();
		Vector list = new Vector();
		assertEquals("(read)(write)", c.list2("/", list).getProperty("privs"));
		assertEquals("a b.txt", ((java.util.Properties) list.elementAt(0)).getProperty("name"));
		assertEquals("world", new String(c.download("/a b.txt", 6, -1, true).readAllBytes()));
		assertNull(c.stat("/none.txt"));
		assertFalse(c.rename("/none.txt", "/x.txt", false));
		assertThrows(java.io.FileNotFoundException.class, () -> c.download("/none.txt", 0, -1, true));
		c.logout();
		assertThrows(Exception.class, () -> c.stat("/a b.txt"));
	}
}
