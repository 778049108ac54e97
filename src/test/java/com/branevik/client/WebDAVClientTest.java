package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebDAVClient against Debian's lighttpd with mod_webdav on 127.0.0.1 (.ci/run installs it). */
public class WebDAVClientTest {
	@TempDir
	Path tmp;
	Process server;

	String start() throws Exception {
		Path root = tmp.resolve("dav");
		Files.createDirectories(root);
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = ss.getLocalPort();
		}
		Files.writeString(tmp.resolve("users"), "davuser:secret\n");
		Files.writeString(tmp.resolve("lighttpd.conf"), "server.document-root = \"" + root + "\"\nserver.bind = \"127.0.0.1\"\nserver.port = " + port + "\nserver.errorlog = \"" + tmp.resolve("error.log") + "\"\n"
				+ "server.modules = (\"mod_webdav\", \"mod_auth\", \"mod_authn_file\")\nwebdav.activate = \"enable\"\nwebdav.is-readonly = \"disable\"\n"
				+ "auth.backend = \"plain\"\nauth.backend.plain.userfile = \"" + tmp.resolve("users") + "\"\nauth.require = ( \"/\" => ( \"method\" => \"basic\", \"realm\" => \"dav\", \"require\" => \"valid-user\" ) )\n");
		server = new ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", tmp.resolve("lighttpd.conf").toString()).redirectErrorStream(true).redirectOutput(tmp.resolve("out.log").toFile()).start();
		for (int x = 0; x < 100; x++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		return "webdav://davuser:secret@127.0.0.1:" + port + "/";
	}

	@AfterEach
	void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void copiesATreeToTheServerAndBack() throws Exception {
		CopyRoundTrip.run(start() + "up/", tmp, false);
		assertTrue(tmp.resolve("dav/up/sub/b.bin").toFile().isFile());
	}

	@Test
	public void refusalsRangesAndMoves() throws Exception {
		String url = start();
		assertThrows(Exception.class, () -> Common.getClient(url, "t", null).login("davuser", "wrong", ""));
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.login("davuser", "secret", "");
		OutputStream out = c.upload("/a b.txt", 0, true, true);
		out.write("hello world".getBytes());
		out.close();
		assertEquals("world", new String(c.download("/a b.txt", 6, -1, true).readAllBytes()));
		assertEquals("hello", new String(c.download("/a b.txt", 0, 5, true).readAllBytes()));
		assertEquals("11", c.stat("/a b.txt").getProperty("size"));
		assertEquals("a b.txt", c.stat("/a b.txt").getProperty("name"));
		assertNull(c.stat("/none.txt"));
		assertEquals("DIR", c.stat("/").getProperty("type"));
		assertTrue(c.makedir("/d/"));
		out = c.upload("/d/x.txt", 0, true, true);
		out.close();
		assertFalse(c.rename("/d/x.txt", "/a b.txt", false));
		assertTrue(c.rename("/d/x.txt", "/a b.txt", true));
		assertEquals("0", c.stat("/a b.txt").getProperty("size"));
		assertTrue(c.delete("/d/"));
		assertNull(c.stat("/d/"));
		assertThrows(java.io.FileNotFoundException.class, () -> c.download("/none.txt", 0, -1, true));
		c.logout();
	}

	/** The timeout bounds the wait for an answer, not the upload: one that streams longer still lands. */
	@Test
	public void anUploadLongerThanTheTimeoutLands() throws Exception {
		GenericClient c = Common.getClient(start(), "test", new Vector());
		c.setConfig("timeout", "1000");
		c.login("davuser", "secret", "");
		OutputStream out = c.upload("/slow.txt", 0, true, true);
		for (int x = 0; x < 4; x++) {
			out.write("part ".getBytes());
			Thread.sleep(400);
		}
		out.close();
		assertEquals("part part part part ", Files.readString(tmp.resolve("dav/slow.txt")));
		c.logout();
	}
}
