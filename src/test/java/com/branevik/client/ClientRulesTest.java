package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class ClientRulesTest {
	@TempDir
	Path tmp;

	String p(String name) {
		return tmp.toFile().getAbsolutePath().replace('\\', '/') + "/" + name;
	}

	@Test
	public void rangesResumesAndChecksums() throws Exception {
		GenericClient c = Common.getClient("file:///", "test", null);
		OutputStream out = c.upload(p("f.bin"), 0, true, true);
		out.write("0123456789".getBytes(StandardCharsets.US_ASCII));
		out.close();
		assertEquals(Common.bytesToHex(MessageDigest.getInstance("MD5").digest("0123456789".getBytes(StandardCharsets.US_ASCII))).toLowerCase(), c.getLastMd5());
		InputStream in = c.download(p("f.bin"), 2, 5, true);
		assertEquals("234", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		in.close();
		// a resume writes from its position and keeps the rest; truncate cuts there first
		out = c.upload(p("f.bin"), 3, false, true);
		out.write("ab".getBytes(StandardCharsets.US_ASCII));
		out.close();
		assertEquals("012ab56789", new String(Files.readAllBytes(new File(p("f.bin")).toPath()), StandardCharsets.US_ASCII));
		out = c.upload(p("f.bin"), 4, true, true);
		out.close();
		assertEquals(4, c.getLength(p("f.bin")));
		assertNull(c.stat(p("missing")));
		assertThrows(Exception.class, () -> c.getLength(p("missing")));
	}

	@Test
	public void foldersRenamesAndDispatch() throws Exception {
		GenericClient c = Common.getClient("file://tmp/", "test", null);
		assertTrue(c instanceof FileClient);
		assertTrue(c.makedirs(p("a/b/c")));
		assertTrue(c.upload_0_byte(p("a/b/c/x")));
		assertEquals("DIR", c.stat(p("a/b")).getProperty("type"));
		// a folder with something in it goes only when asked to go whole
		assertFalse(c.delete(p("a")));
		c.setConfig("file_recurse_delete", "true");
		assertTrue(c.delete(p("a")));
		assertFalse(new File(p("a")).exists());
		c.upload_0_byte(p("one"));
		c.upload_0_byte(p("two"));
		assertFalse(c.rename(p("one"), p("two"), false));
		assertTrue(c.rename(p("one"), p("two"), true));
		assertEquals(1, c.list(p(""), new Vector()).size());
		assertTrue(Common.getClient("SQLDB://db/", "test", null) instanceof SQLDBClient);
		assertTrue(Common.getClient("KEYVAULT://custom/", "test", null) instanceof KeyVaultClient);
		assertTrue(Common.getClient("nfs://h/export/", "test", null) instanceof NFSClient);
		assertThrows(Exception.class, () -> Common.getClient("nosuch://h/", "test", null));

		// a client that names its fields takes only those settings
		Properties prefs = new Properties();
		prefs.put("timeout", "5");
		prefs.put("other", "x");
		c.fields = new String[] { "timeout" };
		c.setupConfig(prefs, null);
		assertEquals("5", c.getConfig("timeout", ""));
		assertNull(c.getConfig("other"));

		Properties stat = c.parseStat("-rwxrwxrwx   1    owner   group   12   20200131235900   31 2020 /a name");
		assertEquals("a name", stat.getProperty("name"));
		assertEquals("FILE", stat.getProperty("type"));
		assertEquals("Jan", stat.getProperty("month"));
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20200131235900").getTime(), Long.parseLong(stat.getProperty("modified")));
	}

	@Test
	public void userPathsStayInsideTheirRoot() {
		String root = tmp.toFile().getAbsolutePath();
		new File_U(root + "/inside/x", root);
		assertThrows(SecurityException.class, () -> new File_U(root + "/../outside", root));
		new File_U(root + "/../outside", "");
	}

	@Test
	public void workersAreNamedAndReused() throws Exception {
		final String[] seen = new String[2];
		final Object lock = new Object();
		for (int x = 0; x < 2; x++) {
			final int n = x;
			Runnable job = () -> {
				synchronized (lock) {
					seen[n] = Thread.currentThread().getName() + "|" + Thread.currentThread().getId();
					lock.notify();
				}
			};
			synchronized (lock) {
				// the second job goes out once the first one's worker is the idle one handed out next
				boolean started = false;
				for (int loops = 0; !started && loops < 250; loops++) {
					synchronized (Worker.availableWorkers) {
						if (x == 0 || loops == 249 || (!Worker.availableWorkers.isEmpty() && seen[0].endsWith("|" + ((Worker) Worker.availableWorkers.lastElement()).thread.getId())))
							started = Worker.startWorker(job, "job " + x);
					}
					if (!started)
						lock.wait(20);
				}
				lock.wait(5000);
			}
		}
		assertTrue(seen[0].startsWith("job 0|"));
		assertTrue(seen[1].startsWith("job 1|"));
		assertEquals(seen[0].split("\\|")[1], seen[1].split("\\|")[1]);
	}

	@Test
	public void dateAndUrlVariables() throws Exception {
		Variables v = new Variables();
		v.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 07:42"));
		String line = v.replace_vars_line_date("r_{yyyy}{MM}{dd}_%mm%", new Properties(), "{", "}");
		assertEquals("r_20240305_42", v.replace_vars_line_date(line, new Properties(), "%", "%"));
		Properties item = new Properties();
		item.put("url", "ftp://u:p@h:21/in/a.txt");
		assertEquals("/in/a.txt /in/ a.txt h", v.replace_vars_line_url("{path} {parent_path} {name} {host}", item, "{", "}"));
	}

	@Test
	public void httpRequests() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] in = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			x.getResponseHeaders().add("Set-Cookie", "a=1");
			x.getResponseHeaders().add("Set-Cookie", "b=2");
			byte[] b = (x.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8) + " " + type).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/bad") ? 403 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			URLConnection u = URLConnection.openRemote(base + "/ok?q=1", URLConnection.caOnly());
			u.setRequestMethod("POST");
			u.setDoOutput(true);
			assertEquals("application/x-www-form-urlencoded", u.getContentType());
			u.setRequestProperty("Content-Type", "text/plain");
			u.setLength(5);
			OutputStream out = u.getOutputStream();
			out.write("hello".getBytes(StandardCharsets.UTF_8));
			out.close();
			assertEquals(200, u.getResponseCode());
			assertEquals(2, u.getHeaderFields("set-cookie").size());
			assertEquals("POST hello text/plain", Common.consumeResponse(u.getInputStream()));
			u.disconnect();

			URLConnection bad = URLConnection.openRemote(base + "/bad", new Properties());
			bad.setRequestProperty("Content-Type", null);
			assertEquals("", bad.getContentType());
			assertEquals(403, bad.getResponseCode());
			assertEquals("GET  null", Common.consumeResponse(bad.getInputStream()));
			assertThrows(Exception.class, () -> URLConnection.openRemote("ftp://h/", new Properties()));
			Properties dmz = new Properties();
			dmz.put("use_dmz", "true");
			assertThrows(Exception.class, () -> URLConnection.openRemote(base + "/ok", dmz).getResponseCode());
		} finally {
			server.stop(0);
		}
		assertEquals("https://u:********@h/x?user=a&delegation=********&op=OPEN", URLConnection.redactLine("https://u:pw@h/x?user=a&delegation=tok123&op=OPEN"));
	}
}
