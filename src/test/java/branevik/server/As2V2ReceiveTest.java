/*
 * Builds one JKS keystore with partner, server and stranger keys. It configures an AS2 v2 station
 * "srv" that decrypts with the server key and signs receipts with it, and a partner "ptn" that
 * trusts only the partner certificate and routes deliveries to as2user's /in/. A daemon thread
 * accepts connections on a loopback socket and gives each one its own thread, which reads the
 * request and hands it to As2V2Service.handle. start then polls the service's "gate" rpc, calling
 * reconcile between tries. The tests run As2Task through As2V2TaskRunner with the Bridge, or
 * through JobBroker for the refused case, and check mdn_result, the delivered text and the failed
 * receipt.
 */
package branevik.server;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.server.as2v2.As2V2Service;

import com.branevik.job.JobBroker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.As2Task;
import tasks.as2v2.As2V2TaskRunner;

/**
 * AS2 v2: the As2 task on the v2 engine is refused while AS2 is not licensed; behind the licence
 * it sends signed and encrypted messages to this server's v2 endpoint, which stores them and
 * answers signed receipts whose MIC matches, in the reply or posted back to the server, and a
 * failed receipt to a message with a bad signature.
 */
public class As2V2ReceiveTest {
	@TempDir
	static File dir;
	/**
	 * Shared by the accept thread and by task(), which builds both the recipient URL and the
	 * response URL from its port.
	 */
	static ServerSocket ss;
	static String keystore;
	/**
	 * The keystore password in encode_pass form, as the station's key entries take it; the task
	 * settings pass "changeit" as plain text.
	 */
	static String pass;

	/** The task bridge's AS2 v2 calls, handed to the service the licence check guards. */
	public static class Bridge {
		/**
		 * Passes the request unchanged to the service singleton's rpc and returns its answer.
		 */
		public Properties as2v2(Properties request) {
			return As2V2Service.instance().rpc(request);
		}
	}

	static String pem(X509Certificate c) throws Exception {
		// The JDK's MIME Base64 encoder breaks lines at 76 characters with CRLF, which gives the
		// line-wrapped body of a PEM certificate.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	/**
	 * Keeps the order of its arguments. With none given it returns an empty Vector.
	 */
	static Vector vector(Object... o) {
		Vector v = new Vector();
		for (Object x : o)
			v.addElement(x);
		return v;
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.stats", dir.getPath() + "/");
		// Allows loopback as a host for asynchronous receipts. stop clears the property again so
		// other test classes do not see it.
		System.setProperty("crushmft.as2_async_mdn_allowed", "127.0.0.1");
		// The stranger's key can sign, but no partner trusts its certificate;
		// badSignatureGetsAFailedReceipt relies on this.
		KeyPair partner = keys(), server = keys(), stranger = keys();
		X509Certificate partner_cert = cert(partner, "CN=partner");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("partner", partner.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { partner_cert });
		ks.setKeyEntry("server", server.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert(server, "CN=server") });
		ks.setKeyEntry("stranger", stranger.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert(stranger, "CN=stranger") });
		keystore = new File(dir, "keystore").getPath();
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "changeit".toCharArray());
		}
		// A backlog of 5 lets several connections wait, for example an asynchronous receipt posted
		// back while a send is still open.
		ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		// An empty server list opens no ports of the server's own, so v2 requests reach the
		// service only through ss.
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
		ServerSessionHTTPTest.dir = dir;
		ServerSessionHTTPTest.user("as2user", "secret", "(CONNECT)");
		pass = ServerStatus.thisObj.common_code.encode_pass("changeit", "DES");
		Properties key = new Properties();
		key.put("keystore_path", keystore);
		key.put("keystore_format", "JKS");
		key.put("keystore_pass", pass);
		key.put("alias", "server");
		key.put("key_pass", pass);
		Properties station = new Properties();
		station.put("station_id", "srv");
		station.put("as2_id", "SERVER");
		station.put("decrypt_keys", vector(key));
		// Receipts are signed with the same "server" key that decrypts, using a sha256 digest.
		station.put("mdn_key_is_decrypt_key", "true");
		station.put("mdn_sign_digest", "sha256");
		Properties route = new Properties();
		// Delivery goes to as2user's /in/, which delivered() finds as dir/as2user/in.
		route.put("target", "user_vfs");
		route.put("user_group", "MainUsers");
		route.put("username", "as2user");
		route.put("path", "/in/");
		Properties p = new Properties();
		p.put("partner_id", "ptn");
		p.put("station_id", "srv");
		p.put("as2_id", "PARTNER");
		p.put("sign_certs", vector(pem(partner_cert)));
		p.put("async_mdn_policy", "allowlist");
		p.put("async_mdn_allow", vector("http://127.0.0.1:"));
		p.put("async_allow_private", "true");
		p.put("routes", vector(route));
		// Put into the live server_settings after ServerStatus is built. The reconcile calls below
		// give the service the chance to pick them up.
		ServerStatus.server_settings.put("as2v2_stations", vector(station));
		ServerStatus.server_settings.put("as2v2_partners", vector(p));
		ServerStatus.server_settings.put("as2v2_enabled", "true");
		// the port's v2 requests, taken where the hook's licence check hands them on
		Thread t = new Thread(() -> {
			// The loop ends once stop closes ss. The accept call that then throws is caught, and
			// the check fails.
			while (!ss.isClosed())
				try {
					final Socket a = ss.accept();
					// One thread per connection, so a receipt posted back to this port does not
					// wait for the connection that sent the message to finish.
					new Thread(() -> {
						try (Socket b = a) {
							ServerSessionHTTP s = new ServerSessionHTTP(b, 1, "127.0.0.1", ss.getLocalPort(), "127.0.0.1", "127.0.0.1_" + ss.getLocalPort(), new Properties());
							s.raw_is = new BufferedInputStream(b.getInputStream());
							s.original_os = new BufferedOutputStream(b.getOutputStream());
							s.readRequest();
							As2V2Service.instance().handle(s, "path");
							s.original_os.flush();
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
				}
		});
		// A daemon thread does not keep the JVM alive if accept is still blocked when the tests
		// end.
		t.setDaemon(true);
		t.start();
		Properties gate = new Properties();
		gate.put("op", "gate");
		// Up to 200 rounds of reconcile with 100 ms waits, about 20 s, until the gate answers ok
		// "true". If it never does, start returns anyway and the tests fail later.
		for (int x = 0; x < 200 && !"true".equals(As2V2Service.instance().rpc(gate).getProperty("ok")); x++) {
			As2V2Service.instance().reconcile();
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		ss.close();
		As2V2Service.instance().shutdown(5000);
		System.clearProperty("crushmft.as2_async_mdn_allowed");
	}

	/**
	 * With sign_alias "partner" the server trusts the signature; with "stranger" it does not.
	 * async becomes the text "true" or "false", and the receipt is then posted back to the same
	 * /as2v2/ URL.
	 */
	static Properties task(String sign_alias, boolean async) {
		Properties t = new Properties();
		t.put("name", "As2");
		t.put("as2_engine", "v2");
		t.put("sourceFilter", "*");
		t.put("as2FromPartner", "PARTNER");
		t.put("as2ToPartner", "SERVER");
		t.put("as2RecipientUrl", "http://127.0.0.1:" + ss.getLocalPort() + "/as2v2/");
		t.put("as2SignType", "sha256");
		t.put("as2EncryptType", "aes128");
		t.put("as2SignKeystorePath", keystore);
		t.put("as2SignKeystorePassword", "changeit");
		t.put("as2SignKeyPassword", "changeit");
		t.put("as2SignKeyAlias", sign_alias);
		t.put("as2EncryptKeystorePath", keystore);
		t.put("as2EncryptKeystorePassword", "changeit");
		t.put("as2EncryptKeyAlias", "server");
		t.put("as2AsyncMdn", "" + async);
		t.put("as2ResponseUrl", "http://127.0.0.1:" + ss.getLocalPort() + "/as2v2/");
		t.put("mdnWaitSeconds", "30");
		return t;
	}

	/**
	 * Writes the text to a file named name in the temp folder. It returns the one-item list (url,
	 * name, type FILE) that both the task and runLocalJob take as their items.
	 */
	static Vector items(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Properties item = new Properties();
		item.put("url", f.toURI().toString());
		item.put("name", name);
		item.put("type", "FILE");
		Vector v = new Vector();
		v.addElement(item);
		return v;
	}

	/** The task on the v2 engine with the bridge behind the licence check. */
	static As2Task send(Properties prefs, Vector items) throws Exception {
		As2Task t = new As2Task(prefs, items, new Properties(), new Vector());
		// Set before run so the task's v2 calls go through Bridge to the service in this JVM.
		t.task_bridge = new Bridge();
		t.tracker = new Properties();
		As2V2TaskRunner.run(t);
		return t;
	}

	/** The file the delivery, which follows the receipt, stored in the user's folder. */
	static String delivered(String name) throws Exception {
		File f = new File(dir, "as2user/in/" + name);
		// Waits at most 100 × 50 ms = 5 s for a non-empty file. If the file is still missing,
		// readAllBytes throws and the test fails.
		for (int x = 0; x < 100 && (!f.exists() || f.length() == 0); x++)
			Thread.sleep(50);
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void as2V2TaskIsRefusedWithoutTheLicence() throws Exception {
		Properties task = task("partner", false);
		task.put("connectionID", "1");
		task.put("type", "As2");
		task.put("connections", new Vector());
		Properties job = new Properties();
		job.put("scheduleName", "as2v2send");
		Properties c = new Properties();
		// The start connection with connectionID "1" leads to the task that has the same
		// connectionID.
		c.put("type", "start");
		c.put("connectionID", "1");
		job.put("connections", vector(c));
		job.put("tasks", vector(task));
		System.setProperty("crushmft.jobs_location", dir.getPath() + "/jobs/");
		// Run through JobBroker, the task is given no Bridge by this test. Its log must then name
		// AS2 and "license", and nothing may be delivered.
		Properties info = JobBroker.runLocalJob(job, "as2v2send", com.branevik.client.Common.makeBoundary(20), items("order.edi", "ORDER"), null, null, null, "{scheduleName}_{id}.log", false, true);
		String log = new String(Files.readAllBytes(new File(((Properties) info.get("tracker")).getProperty("log_file")).toPath()), "UTF8");
		assertTrue(log.contains("AS2") && log.contains("license"), log);
		assertFalse(new File(dir, "as2user/in/order.edi").exists());
	}

	@Test
	public void signedEncryptedMessageGetsASignedReceiptWithItsMic() throws Exception {
		As2Task t = send(task("partner", false), items("invoice.edi", "ISA*sync"));
		// An empty mdn_result means the receipt was accepted: it is signed and its MIC matches.
		assertEquals("", ((Properties) t.newItems.elementAt(0)).getProperty("mdn_result"));
		assertEquals("ISA*sync", delivered("invoice.edi"));
	}

	@Test
	public void asyncReceiptIsPostedBackToTheServer() throws Exception {
		As2Task t = send(task("partner", true), items("async.edi", "ISA*async"));
		assertEquals("", ((Properties) t.newItems.elementAt(0)).getProperty("mdn_result"));
		assertEquals("ISA*async", delivered("async.edi"));
	}

	@Test
	public void badSignatureGetsAFailedReceipt() throws Exception {
		// The message is signed with the stranger's key. The server's receipt reports
		// authentication-failed, and the task throws with FAILED in its message.
		Exception e = assertThrows(Exception.class, () -> send(task("stranger", false), items("forged.edi", "ISA*forged")));
		assertTrue(e.getMessage().contains("FAILED") && e.getMessage().contains("authentication-failed"), e.getMessage());
		assertFalse(new File(dir, "as2user/in/forged.edi").exists());
	}
}
