package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTPClient against an Apache FtpServer on 127.0.0.1. */
public class FTPClientTest {
	@TempDir
	Path tmp;
	FtpServer server;
	int port;

	String start() throws Exception {
		File root = tmp.resolve("ftproot").toFile();
		root.mkdirs();
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress("127.0.0.1");
		l.setPort(0);
		f.addListener("default", l.createListener());
		BaseUser u = new BaseUser();
		u.setName("ftpuser");
		u.setPassword("secret");
		u.setHomeDirectory(root.getAbsolutePath());
		List<Authority> a = new ArrayList<Authority>();
		a.add(new WritePermission());
		u.setAuthorities(a);
		f.getUserManager().save(u);
		server = f.createServer();
		server.start();
		port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
		return "ftp://ftpuser:secret@127.0.0.1:" + port + "/";
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.stop();
	}

	@Test
	public void copiesATreeToTheServerAndBack() throws Exception {
		CopyRoundTrip.run(start() + "up/", tmp);
		assertTrue(tmp.resolve("ftproot/up/sub/b.bin").toFile().isFile());
	}

	@Test
	public void activeModeResumeRenameAndRefusals() throws Exception {
		String url = start();
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.setConfig("pasv", "false");
		assertThrows(Exception.class, () -> Common.getClient(url, "test", null).login("ftpuser", "wrong", ""));
		c.login("ftpuser", "secret", "");
		OutputStream out = c.upload("/r.txt", 0, true, true);
		out.write("hello ".getBytes());
		out.close();
		out = c.upload("/r.txt", 6, false, true);
		out.write("world".getBytes());
		out.close();
		InputStream in = c.download("/r.txt", 6, -1, true);
		assertEquals("world", new String(in.readAllBytes()));
		in.close();
		assertEquals("11", c.stat("/r.txt").getProperty("size"));
		assertTrue(c.rename("/r.txt", "/s.txt", false));
		assertNull(c.stat("/r.txt"));
		assertThrows(Exception.class, () -> c.download("/missing.txt", 0, -1, true));
		assertTrue(((FTPClient) c).quote("NOOP").startsWith("200"));
		assertTrue(c.delete("/s.txt"));
		assertFalse(c.delete("/s.txt"));
		c.logout();
	}
}
