package branevik.tls.acme;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import branevik.handlers.Common;
import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;
import branevik.tls.TlsCommands;
import branevik.tls.TlsForAcme;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.pki.Pem;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates from an ACME authority: Debian's pebble (with pebble-challtestsrv as the DNS that
 * points every name here), proving names through the server's HTTP port (http-01).
 */
public class AcmeOrderTest {
	@TempDir
	static File dir;
	static int http, https, acme, dns;
	static Process pebble, challtestsrv;
	static final String NAME = "files.branevik-test.net";

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Properties port(String type, int port) {
		Properties p = new Properties();
		p.put("serverType", type);
		p.put("ip", "127.0.0.1");
		p.put("port", "" + port);
		p.put("linkedServer", "MainUsers");
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(new File("/usr/bin/pebble").canExecute() && new File("/usr/bin/pebble-challtestsrv").canExecute(), "pebble is not installed");
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/config/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		list.addElement(port("HTTP", http = freePort()));
		list.addElement(port("HTTPS", https = freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(1)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);

		// pebble's own TLS certificate, which the ACME client is made to trust
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = SSLKeyManager.generateCert("localhost", "", "", "", "", "", "", 2, kp.getPublic(), kp.getPrivate(), "SHA256withRSA", "localhost,127.0.0.1");
		Files.write(new File(dir, "pebble.pem").toPath(), Pem.write("CERTIFICATE", cert.getEncoded()).getBytes("UTF8"));
		Files.write(new File(dir, "pebble.key").toPath(), Pem.write("PRIVATE KEY", kp.getPrivate().getEncoded()).getBytes("UTF8"));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("pebble", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

		acme = freePort();
		dns = freePort();
		Files.write(new File(dir, "pebble.json").toPath(), ("{\"pebble\":{\"listenAddress\":\"127.0.0.1:" + acme + "\",\"managementListenAddress\":\"127.0.0.1:" + freePort()
				+ "\",\"certificate\":\"" + dir + "/pebble.pem\",\"privateKey\":\"" + dir + "/pebble.key\",\"httpPort\":" + http + ",\"tlsPort\":" + https
				+ ",\"ocspResponderURL\":\"\",\"externalAccountBindingRequired\":false}}").getBytes("UTF8"));
		challtestsrv = new ProcessBuilder("pebble-challtestsrv", "-dns01", "127.0.0.1:" + dns, "-http01", "", "-https01", "", "-tlsalpn01", "", "-management", "127.0.0.1:" + freePort(), "-defaultIPv6", "")
				.redirectErrorStream(true).redirectOutput(new File(dir, "challtestsrv.log")).start();
		ProcessBuilder pb = new ProcessBuilder("pebble", "-config", dir + "/pebble.json", "-dnsserver", "127.0.0.1:" + dns).redirectErrorStream(true).redirectOutput(new File(dir, "pebble.log"));
		pb.environment().put("PEBBLE_VA_NOSLEEP", "1");
		pb.environment().put("PEBBLE_WFE_NONCEREJECT", "0");
		pebble = pb.start();
		System.setProperty("crushmft.acme.dns", "127.0.0.1:" + dns);
		for (int x = 0; x < 100; x++) {
			try {
				if (((HttpsURLConnection) new java.net.URL("https://localhost:" + acme + "/dir").openConnection()).getResponseCode() == 200)
					break;
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		if (pebble != null)
			pebble.destroy();
		if (challtestsrv != null)
			challtestsrv.destroy();
		if (ServerStatus.thisObj != null) {
			ServerStatus.thisObj.stop_this_server(0);
			ServerStatus.thisObj.stop_this_server(1);
		}
		System.clearProperty("crushmft.config");
		System.clearProperty("crushmft.acme.dns");
		System.clearProperty("crushmft.acme.renew_check_secs");
	}

	static X509Certificate served() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new javax.net.ssl.TrustManager[] {new com.branevik.client.TrustManagerCustom()}, null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", https)) {
			javax.net.ssl.SSLParameters p = s.getSSLParameters();
			p.setServerNames(java.util.Collections.singletonList(new javax.net.ssl.SNIHostName(NAME)));
			s.setSSLParameters(p);
			s.startHandshake();
			return (X509Certificate) s.getSession().getPeerCertificates()[0];
		}
	}

	/** Waits for a run to end and answers its JSON. */
	static JSONObject ended(AcmeRun run) throws Exception {
		for (int x = 0; x < 1200 && run.state.equals("running"); x++)
			Thread.sleep(100);
		return run.json();
	}

	@Test
	public void anOrderIsIssuedServedAndRenewedByTheTick() throws Exception {
		Properties r = new Properties();
		r.put("domains", NAME);
		r.put("ca", "custom");
		r.put("ca_url", "https://localhost:" + acme + "/dir");
		r.put("challenge", "http-01");
		r.put("key_type", "ec256");
		r.put("ports", "1");
		JSONObject started = (JSONObject) JSONValue.parse(TlsCommands.run("tlsAcmeStart", r, "(CONNECT)", "admin"));
		assertNull(started.get("error"), started.toString());
		JSONObject done = ended(AcmeRun.runs.get(started.get("run").toString()));
		assertEquals("done", done.get("state"), done.toString());
		String name = AcmeRun.runs.get(started.get("run").toString()).name;
		X509Certificate first = TlsForAcme.leaf(name);
		assertTrue(first.getIssuerX500Principal().getName().indexOf("Pebble") >= 0, first.getIssuerX500Principal().getName());
		assertEquals(first, served());

		// The keystore watch has seen the issued store before it is renewed, as it has long before a real renewal.
		String ks = ((Properties) ServerStatus.VG("server_list").elementAt(1)).getProperty("customKeystore");
		for (int x = 0; x < 100 && !branevik.server.daemon.TlsKeystoreWatch.watching(ks); x++) {
			branevik.server.daemon.TlsKeystoreWatch.soon();
			Thread.sleep(100);
		}
		// Due now: the next tick renews it, and the port serves the new one.
		Properties c = AcmeSettings.cert(name);
		c.put("ari_checked", "" + System.currentTimeMillis());
		c.put("next_renewal", "1");
		System.setProperty("crushmft.acme.renew_check_secs", "1");
		Thread.sleep(1100);
		AcmeRenewals.tick();
		AcmeRun renewal = null;
		for (int x = 0; x < 100 && renewal == null; x++) {
			for (AcmeRun a : AcmeRun.runs.values())
				if (a.automatic)
					renewal = a;
			Thread.sleep(100);
		}
		assertNotNull(renewal);
		assertEquals("done", ended(renewal).get("state"), renewal.json().toString());
		X509Certificate second = TlsForAcme.leaf(name);
		assertNotEquals(first.getSerialNumber(), second.getSerialNumber());
		assertEquals(second, served());
	}

	@Test
	public void aNameIsProvenThroughTheHttpsPort() throws Exception {
		Properties r = new Properties();
		r.put("domains", "alpn." + NAME);
		r.put("ca", "custom");
		r.put("ca_url", "https://localhost:" + acme + "/dir");
		r.put("challenge", "tls-alpn-01");
		r.put("key_type", "ec256");
		JSONObject started = (JSONObject) JSONValue.parse(TlsCommands.run("tlsAcmeStart", r, "(CONNECT)", "admin"));
		AcmeRun run = AcmeRun.runs.get(started.get("run").toString());
		assertEquals("done", ended(run).get("state"), run.json().toString());
		assertTrue(branevik.tls.TlsCertificates.dnsNames(TlsForAcme.leaf(run.name)).contains("alpn." + NAME));
	}

	static String sha(String s) throws Exception {
		return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF8")));
	}

	@Test
	public void theAuthorityIsReachedThroughAProxyThatAsksForAPassword() throws Exception {
		// an HTTP proxy that answers a CONNECT without the user's credentials with a challenge
		ServerSocket proxy = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!proxy.isClosed())
				try {
					Socket a = proxy.accept();
					String head = "";
					for (int c; !head.endsWith("\r\n\r\n") && (c = a.getInputStream().read()) >= 0;)
						head += (char) c;
					// the proxy's Digest answer (RFC 7616, no qop) to its user, password and nonce
					String response = sha("CONNECT:localhost:" + acme);
					response = sha(sha("proxyuser:proxy:proxypass") + ":n1:" + response);
					if (head.indexOf("username=\"proxyuser\"") < 0 || head.indexOf("response=\"" + response + "\"") < 0) {
						a.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"proxy\", nonce=\"n1\", algorithm=SHA-256\r\nContent-Length: 0\r\n\r\n".getBytes("UTF8"));
						a.close();
						continue;
					}
					Socket b = new Socket("127.0.0.1", acme);
					a.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF8"));
					new Thread(() -> {
						try (a) {
							b.getInputStream().transferTo(a.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
					new Thread(() -> {
						try (b) {
							a.getInputStream().transferTo(b.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
				}
		});
		t.setDaemon(true);
		t.start();
		ServerStatus.server_settings.put("update_proxy_host", "127.0.0.1");
		ServerStatus.server_settings.put("update_proxy_port", "" + proxy.getLocalPort());
		ServerStatus.server_settings.put("update_proxy_user", "proxyuser");
		ServerStatus.server_settings.put("update_proxy_pass", com.branevik.client.Common.encryptDecrypt("proxypass", true));
		try {
			String directory = "https://localhost:" + acme + "/dir";
			assertEquals(200, AcmeHttp.acme(directory, "proxy", "GET", directory, null, null, "application/json").code);
			assertEquals("200", AcmeDns.http("GET", directory, null, null, null)[0]);
		} finally {
			ServerStatus.server_settings.put("update_proxy_host", "");
			ServerStatus.server_settings.put("update_proxy_user", "");
			proxy.close();
		}
	}
}
