package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.server.LocalShare;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.StaticUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;

/** SMB1Client against the project's own SMB server on 127.0.0.1. */
public class SMB1ClientTest {
	@TempDir
	Path tmp;
	SmbServer server;

	String start() throws Exception {
		Path root = tmp.resolve("share");
		Files.createDirectories(root);
		StaticShareRegistry shares = new StaticShareRegistry();
		shares.add("data", () -> new LocalShare(root));
		server = new SmbServer(SmbServerConfig.defaults().bindAddress("127.0.0.1").port(0), shares, new StaticUserRegistry().addUser("", "alice", "s3cret".toCharArray()));
		server.start();
		return "smb://alice:s3cret@127.0.0.1:" + server.port() + "/data/";
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.stop();
	}

	@Test
	public void copiesATreeToTheShareAndBack() throws Exception {
		CopyRoundTrip.run(start() + "up/", tmp, false);
		assertTrue(tmp.resolve("share/up/sub/b.bin").toFile().isFile());
	}

	@Test
	public void fipsModeRefusesSmb1NtlmAndOldVersions() throws Exception {
		java.util.Properties p = new java.util.Properties();
		assertEquals("vfs.smb", refusal(p));
		p.put("smb_auth", "kerberos");
		assertNull(refusal(p));
		p.put("max_dialect", "2.1");
		assertEquals("vfs.smb", refusal(p));
		p.put("smb1_enabled", "true");
		assertEquals("vfs.smb1", refusal(p));
		// With FIPS mode off nothing is refused.
		SMB1Client.fipsSettingRefusals(p, "smb://host/");
	}

	@Test
	public void aKerberosSettingWithSpacesLogsInWithKerberos() throws Exception {
		SMB1Client c = (SMB1Client) Common.getClient(start(), "t", null);
		c.config.put("smb_auth", " kerberos ");
		// The FIPS check reads it as Kerberos, so the login does too: no NTLM login follows.
		assertThrows(Exception.class, () -> c.login("alice", "s3cret", ""));
		assertTrue(c.credentials.isKerberos());
	}

	static String refusal(java.util.Properties p) throws Exception {
		try {
			com.branevik.utils.fips.Fips.judge(() -> {
				SMB1Client.fipsSettingRefusals(p, "smb://host/");
				return null;
			});
			return null;
		} catch (com.branevik.utils.fips.FipsException e) {
			return e.id();
		}
	}

	@Test
	public void refusalsMissingItemsAndRename() throws Exception {
		String url = start();
		assertThrows(Exception.class, () -> Common.getClient(url, "t", null).login("alice", "wrong", ""));
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.login("alice", "s3cret", "");
		assertNull(c.stat("/data/none.txt"));
		assertThrows(Exception.class, () -> c.download("/data/none.txt", 0, -1, true));
		OutputStream out = c.upload("/data/r.txt", 0, true, true);
		out.write("hello world".getBytes());
		out.close();
		assertEquals("world", new String(c.download("/data/r.txt", 6, -1, true).readAllBytes()));
		assertTrue(c.rename("/data/r.txt", "/data/s.txt", false));
		assertNull(c.stat("/data/r.txt"));
		assertTrue(c.delete("/data/s.txt"));
		assertFalse(c.delete("/data/s.txt"));
		c.logout();
	}

	@Test
	public void aDownloadCutOffMidwayFailsForSingleByteReads() throws Exception {
		String url = start();
		Files.write(tmp.resolve("share/big.bin"), new byte[8 << 20]);
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.login("alice", "s3cret", "");
		java.io.InputStream in = c.download("/data/big.bin", 0, -1, true);
		in.read();
		server.stop();
		assertThrows(java.io.IOException.class, () -> {
			while (in.read() >= 0)
				;
		});
	}
}
