package branevik.tls;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.pki.Pem;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TLS page's commands on a server with an HTTPS port on loopback. */
public class TlsCommandsTest {
	@TempDir
	static File dir;
	static int https;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/config/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		Properties p = new Properties();
		p.put("serverType", "HTTPS");
		p.put("ip", "127.0.0.1");
		p.put("port", "" + (https = freePort()));
		p.put("linkedServer", "MainUsers");
		list.addElement(p);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		for (int x = 0; x < 100 && !p.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
		System.clearProperty("crushmft.config");
	}

	/** The leaf the port serves now. */
	static X509Certificate served(int port) throws Exception {
		return served(port, null);
	}

	/** The leaf the port serves for a host name, sent as SNI. */
	static X509Certificate served(int port, String host) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new javax.net.ssl.TrustManager[] {new com.branevik.client.TrustManagerCustom()}, null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
			if (host != null) {
				javax.net.ssl.SSLParameters p = s.getSSLParameters();
				p.setServerNames(java.util.Collections.singletonList(new javax.net.ssl.SNIHostName(host)));
				s.setSSLParameters(p);
			}
			s.startHandshake();
			return (X509Certificate) s.getSession().getPeerCertificates()[0];
		}
	}

	static JSONObject run(String command, Properties request) {
		JSONObject o = (JSONObject) JSONValue.parse(TlsCommands.run(command, request, "(CONNECT)", "admin"));
		assertNull(o.get("error"), command + ": " + o);
		return o;
	}

	@Test
	public void anImportedKeyPairIsServedByThePortItIsPutOn() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = SSLKeyManager.generateCert("files.example.org", "", "", "", "", "", "", 30, kp.getPublic(), kp.getPrivate(), "SHA256withRSA", "files.example.org");
		assertNotEquals(cert, served(https));

		Properties r = new Properties();
		r.put("count", "2");
		r.put("name_0", "site.crt");
		r.put("data_0", Base64.getEncoder().encodeToString(Pem.write("CERTIFICATE", cert.getEncoded()).getBytes("UTF8")));
		r.put("name_1", "site.key");
		r.put("data_1", Base64.getEncoder().encodeToString(Pem.write("PRIVATE KEY", kp.getPrivate().getEncoded()).getBytes("UTF8")));
		JSONObject found = run("tlsInspect", r);
		assertNotNull(found.get("token"), found.toString());

		r = new Properties();
		r.put("token", found.get("token").toString());
		r.put("index", "0");
		r.put("name", "site");
		assertEquals("site", run("tlsSave", r).get("name"));

		r = new Properties();
		r.put("name", "site");
		r.put("target", "0");
		assertEquals(Boolean.TRUE, run("tlsUse", r).get("ok"));
		assertEquals(cert, served(https));

		// A certificate that a port serves is not taken out of the list.
		r = new Properties();
		r.put("name", "site");
		assertEquals("used", ((JSONObject) JSONValue.parse(TlsCommands.run("tlsForget", r, "(CONNECT)", "admin"))).get("error"));
	}

	/** A keystore changed on disk to one that does not open is refused, and its port, restarted, serves the certificate it had, also when the watch has not seen the file since. */
	@Test
	public void aRestartAfterARefusedKeystoreChangeServesTheKeptCertificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = SSLKeyManager.generateCert("kept.example.org", "", "", "", "", "", "", 30, kp.getPublic(), kp.getPrivate(), "SHA256withRSA", "kept.example.org");
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("kept", kp.getPrivate(), "pass1".toCharArray(), new java.security.cert.Certificate[] {cert});
		File f = new File(dir, "kept.jks");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			ks.store(out, "pass1".toCharArray());
		}
		f.setLastModified(System.currentTimeMillis() - 60000);
		Properties p = new Properties();
		p.put("serverType", "HTTPS");
		p.put("ip", "127.0.0.1");
		int port = freePort();
		p.put("port", "" + port);
		p.put("linkedServer", "MainUsers");
		p.put("customKeystore", f.getPath());
		p.put("customKeystorePass", "pass1");
		p.put("customKeystoreCertPass", "pass1");
		Vector list = ServerStatus.VG("server_list");
		list.addElement(p);
		int index = list.size() - 1;
		try {
			ServerStatus.thisObj.start_this_server(index);
			assertEquals(cert, servedSoon(port));
			branevik.server.daemon.TlsKeystoreWatch.soon();
			for (int x = 0; x < 200 && !branevik.server.daemon.TlsKeystoreWatch.watching(f.getPath()); x++)
				Thread.sleep(50);
			java.nio.file.Files.write(f.toPath(), "not a keystore".getBytes());
			f.setLastModified(System.currentTimeMillis() - 60000);
			branevik.server.daemon.TlsKeystoreWatch.soon();
			for (int x = 0; x < 200 && branevik.server.daemon.TlsKeystoreWatch.keptBytes(f.getPath()) == null; x++)
				Thread.sleep(50);
			ServerStatus.thisObj.start_this_server(index);
			assertEquals(cert, servedSoon(port));
			// as at a new start, where the watch knows nothing of the file: the version kept of it is served
			ServerStatus.server_settings.put("keystore_auto_reload", "false");
			ServerStatus.thisObj.start_this_server(index);
			assertEquals(cert, servedSoon(port));
		} finally {
			ServerStatus.server_settings.put("keystore_auto_reload", "true");
			ServerStatus.thisObj.stop_this_server(index);
		}
	}

	/** A port restarted while the keystore of its extra certificate is away still serves that certificate. */
	@Test
	public void aRestartWhileAnExtraCertificatesFileIsAwayKeepsServingIt() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = SSLKeyManager.generateCert("more.example.org", "", "", "", "", "", "", 30, kp.getPublic(), kp.getPrivate(), "SHA256withRSA", "more.example.org");
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("more", kp.getPrivate(), "pass1".toCharArray(), new java.security.cert.Certificate[] {cert});
		File f = new File(dir, "more.jks");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			ks.store(out, "pass1".toCharArray());
		}
		Properties r = new Properties();
		r.put("path", f.getPath());
		r.put("password", "pass1");
		r.put("name", "more");
		run("tlsAdd", r);
		Properties p = new Properties();
		p.put("serverType", "HTTPS");
		p.put("ip", "127.0.0.1");
		int port = freePort();
		p.put("port", "" + port);
		p.put("linkedServer", "MainUsers");
		p.put("tls_more_certificates", "more");
		Vector list = ServerStatus.VG("server_list");
		list.addElement(p);
		int index = list.size() - 1;
		File away = new File(dir, "more.jks.away");
		try {
			ServerStatus.thisObj.start_this_server(index);
			assertEquals(cert, servedSoon(port, "more.example.org"));
			assertTrue(f.renameTo(away));
			ServerStatus.thisObj.start_this_server(index);
			assertEquals(cert, servedSoon(port, "more.example.org"));
		} finally {
			away.renameTo(f);
			ServerStatus.thisObj.stop_this_server(index);
		}
	}

	/** The leaf the port serves once it listens. */
	static X509Certificate servedSoon(int port) throws Exception {
		return servedSoon(port, null);
	}

	static X509Certificate servedSoon(int port, String host) throws Exception {
		for (int x = 0;; x++)
			try {
				return served(port, host);
			} catch (java.io.IOException e) {
				// a port not free at once is tried again ten seconds later
				if (x > 300)
					throw e;
				Thread.sleep(50);
			}
	}

	@Test
	public void onlyAFullAdministratorExportsKeysOrOrdersCertificates() {
		assertFalse(TlsCommands.allowed("tlsExportPfx", "(PREF_EDIT)"));
		assertFalse(TlsCommands.allowed("tlsAcmeStart", "(PREF_EDIT)"));
		assertTrue(TlsCommands.allowed("tlsAcmeStatus", "(PREF_VIEW)"));
		assertFalse(TlsCommands.allowed("tlsUse", "(PREF_VIEW)"));
		assertTrue(TlsCommands.allowed("tlsExportPfx", "(CONNECT)"));
	}
}
