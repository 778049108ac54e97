package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.common.files.direct.NioFileFactory;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.server.InMemoryPasswordAuthenticator;
import com.sshtools.server.SshServer;

import net.vaultstub.KvStub;

/** SFTPClient against the SSH library's own server on 127.0.0.1. */
public class SFTPClientTest {
	@TempDir
	Path tmp;
	SshServer server;

	String start() throws Exception {
		return start(0);
	}

	String start(int port) throws Exception {
		// the host keys pinned with Verify SSH key off go to this test's cert_pins.txt
		System.setProperty("crushmft.config", tmp + "/");
		File root = tmp.resolve("sftproot").toFile();
		root.mkdirs();
		server = new SshServer("127.0.0.1", port);
		server.addHostKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
		server.addAuthenticator(new InMemoryPasswordAuthenticator().addUser("sftpuser", "secret".toCharArray()));
		server.setFileFactory(con -> NioFileFactory.NioFileFactoryBuilder.create().withHome(root).withoutSandbox().build());
		server.start();
		return "sftp://sftpuser:secret@127.0.0.1:" + server.getPort() + CopyRoundTrip.path(root);
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.close();
		System.clearProperty("crushmft.config");
		System.clearProperty("crushmft.users");
	}

	@Test
	public void pinsTheFirstHostKeyAndRefusesAChangedOne() throws Exception {
		String url = start();
		int port = server.getPort();
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.login("sftpuser", "secret", "");
		c.logout();
		assertTrue(new String(Files.readAllBytes(tmp.resolve("cert_pins.txt"))).contains("sftp|127.0.0.1:" + port + "|type=key"));
		// the same port with another host key
		server.close();
		start(port);
		Exception e = assertThrows(Exception.class, () -> Common.getClient(url, "test", new Vector()).login("sftpuser", "secret", ""));
		assertTrue(String.valueOf(e).contains("Verify SSH key"), String.valueOf(e));
	}

	/** An item whose keyvault_profile names a vault profile signs in with the password that vault keeps for its host. */
	@Test
	public void signsInWithThePasswordOfItsKeyVaultProfile() throws Exception {
		String url = start();
		KvStub vault = new KvStub(0, "t0ken");
		try {
			HttpURLConnection h = (HttpURLConnection) new URL(vault.address + "/v1/secret/logins/sftp").openConnection();
			h.setRequestMethod("PUT");
			h.setRequestProperty("X-Vault-Token", "t0ken");
			h.setDoOutput(true);
			h.getOutputStream().write("{\"password\":\"secret\"}".getBytes());
			assertEquals(204, h.getResponseCode());
			System.setProperty("crushmft.users", tmp + "/users/");
			Properties profile = new Properties();
			profile.put("url", "KEYVAULT://kv/");
			profile.put("keyvault_vendor", "hashicorp");
			profile.put("keyvault_hashicorp_address", vault.address);
			profile.put("keyvault_hashicorp_kv", "1");
			profile.put("keyvault_token", Common.encryptDecrypt("t0ken", true));
			profile.put("keyvault_secret_id", "logins/sftp");
			profile.put("keyvault_secret_field", "password");
			profile.put("keyvault_allowed_hosts", "127.0.0.1");
			tmp.resolve("users/ConnectionProfiles/kv/VFS").toFile().mkdirs();
			Common.writeXMLObject(tmp + "/users/ConnectionProfiles/kv/VFS/server", new Vector(java.util.List.of(profile)), "VFS");
			GenericClient c = Common.getClient(url, "test", new Vector());
			c.setConfig("keyvault_profile", "{connect_start}kv{connect_end}");
			c.login("sftpuser", "", "");
			c.logout();
		} finally {
			vault.stop();
		}
	}

	@Test
	public void copiesATreeToTheServerAndBack() throws Exception {
		CopyRoundTrip.run(start() + "up/", tmp);
		assertTrue(tmp.resolve("sftproot/up/sub/b.bin").toFile().isFile());
	}

	@Test
	public void hostKeysLoginAndHandshake() throws Exception {
		String url = start();
		File known = tmp.resolve("known_hosts").toFile();
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.setConfig("knownHostFile", known.getPath());
		c.setConfig("verifyHost", "true");
		// Not on file and not to be added: refused.
		assertThrows(Exception.class, () -> c.login("sftpuser", "secret", ""));
		c.setConfig("addNewHost", "true");
		((SFTPClient) c).ctx = null;
		c.login("sftpuser", "secret", "");
		c.logout();
		assertTrue(new String(Files.readAllBytes(known.toPath())).startsWith("127.0.0.1 ssh-ed25519 "));
		// A changed key is refused even when new hosts may be added.
		Files.write(known.toPath(), "127.0.0.1 ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIGx5mOfakeKeyfakeKeyfakeKeyfakeKeyfakeKey0\n".getBytes());
		GenericClient d = Common.getClient(url, "test", new Vector());
		d.setConfig("knownHostFile", known.getPath());
		d.setConfig("verifyHost", "true");
		d.setConfig("addNewHost", "true");
		assertThrows(Exception.class, () -> d.login("sftpuser", "secret", ""));

		GenericClient e = Common.getClient(url, "test", new Vector());
		assertThrows(Exception.class, () -> e.login("sftpuser", "wrong", ""));
		assertFalse(SFTPClient.created_clients.containsKey(((SFTPClient) e).uniqueId));

		SFTPClient h = new SFTPClient(url, "diagnose", new Vector());
		h.setConfig("custom_allowedCiphers", "aes128-ctr");
		h.setConfig("custom_allowedMacs", "hmac-sha2-256");
		Properties r = h.handshake();
		assertEquals("true", r.getProperty("ok"), r.toString());
		assertEquals("aes128-ctr", r.getProperty("cipher"));
		assertEquals("hmac-sha2-256", r.getProperty("mac"));
		// No cipher in common: the handshake fails at the negotiation, and says so.
		SFTPClient n = new SFTPClient(url, "diagnose", new Vector());
		n.setConfig("custom_allowedCiphers", "3des-cbc");
		r = n.handshake();
		assertEquals("false", r.getProperty("ok"));
		assertEquals("negotiate", r.getProperty("stage"), r.toString());
	}

	@Test
	public void resumeStatAndMissingItems() throws Exception {
		String d = new VRL(start()).getPath();
		GenericClient c = Common.getClient("sftp://127.0.0.1:" + server.getPort() + "/", "test", new Vector());
		c.login("sftpuser", "secret", "");
		OutputStream out = c.upload(d + "r.txt", 0, true, true);
		out.write("hello there".getBytes());
		out.close();
		out = c.upload(d + "r.txt", 6, true, true);
		out.write("world".getBytes());
		out.close();
		assertEquals("hello world", new String(c.download(d + "r.txt", 0, -1, true).readAllBytes()));
		assertEquals("world", new String(c.download(d + "r.txt", 6, -1, true).readAllBytes()));
		assertNull(c.stat(d + "nothing.txt"));
		assertEquals("DIR", c.stat("/").getProperty("type"));
		assertFalse(c.delete(d + "nothing.txt"));
		assertTrue(c.mdtm(d + "r.txt", 1500000000000L));
		assertEquals("1500000000000", c.stat(d + "r.txt").getProperty("modified"));
		c.logout();
	}
}
