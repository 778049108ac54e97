package branevik.server;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.server.as4.As4Admin;
import branevik.server.as4.As4Service;

import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.msh.As4Client;
import com.branevik.as2core.as4.msh.As4Packager;
import com.branevik.as2core.as4.msh.As4Parties;
import com.branevik.as2core.as4.msh.ReceiptCheck;
import com.branevik.as2core.as4.pmode.Profiles;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.SocketSupplier;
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
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AS4 in the server: the As4 task's send is refused while AS4 is not licensed; behind the licence
 * the service sends a signed and encrypted message to this server's AS4 endpoint, which delivers
 * it to the agreement's user and answers a signed receipt, and refuses a tampered one.
 */
public class As4ReceiveTest {
	@TempDir
	static File dir;
	static ServerSocket ss;
	static KeyPair key;
	static X509Certificate cert;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.stats", dir.getPath() + "/");
		key = keys();
		cert = cert(key, "CN=loop");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("station", key.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert });
		String keystore = new File(dir, "station.p12").getPath();
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "changeit".toCharArray());
		}
		ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
		ServerSessionHTTPTest.dir = dir;
		ServerSessionHTTPTest.user("as4user", "secret", "(CONNECT)");
		Properties station = new Properties();
		station.put("party_id", "loop");
		station.put("keystore_path", keystore);
		station.put("keystore_pass", ServerStatus.thisObj.common_code.encode_pass("changeit", "DES"));
		station.put("alias", "station");
		Properties partner = new Properties();
		partner.put("id", "loopback");
		partner.put("their_party_id", "loop");
		partner.put("address", "http://127.0.0.1:" + ss.getLocalPort() + "/as4/");
		partner.put("signing_certificates", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		partner.put("service", "urn:test:service");
		partner.put("action", "deliver");
		partner.put("delivery_user", "as4user");
		partner.put("delivery_path", "/in/");
		Vector partners = new Vector();
		partners.addElement(partner);
		ServerStatus.server_settings.put("as4_enabled", "true");
		ServerStatus.server_settings.put("as4_station", station);
		ServerStatus.server_settings.put("as4_partners", partners);
		// the port's AS4 requests, taken where the hook's licence check hands them on
		Thread t = new Thread(() -> {
			while (!ss.isClosed())
				try (Socket a = ss.accept()) {
					ServerSessionHTTP s = new ServerSessionHTTP(a, 1, "127.0.0.1", ss.getLocalPort(), "127.0.0.1", "127.0.0.1_" + ss.getLocalPort(), new Properties());
					s.raw_is = new BufferedInputStream(a.getInputStream());
					s.original_os = new BufferedOutputStream(a.getOutputStream());
					s.readRequest();
					As4Service.instance().handle(s);
					s.original_os.flush();
				} catch (Exception e) {
				}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ss.close();
	}

	@Test
	public void as4TaskIsRefusedWithoutTheLicence() throws Exception {
		File f = new File(dir, "order.xml");
		Files.write(f.toPath(), "<order/>".getBytes(StandardCharsets.UTF_8));
		Properties task = new Properties();
		task.put("connectionID", "1");
		task.put("type", "As4");
		task.put("name", "As4");
		task.put("sourceFilter", "*");
		task.put("as4_partner", "loopback");
		task.put("connections", new Vector());
		Properties job = new Properties();
		job.put("scheduleName", "as4send");
		Properties c = new Properties();
		c.put("type", "start");
		c.put("connectionID", "1");
		Vector start = new Vector();
		start.addElement(c);
		job.put("connections", start);
		Vector tasks = new Vector();
		tasks.addElement(task);
		job.put("tasks", tasks);
		Properties item = new Properties();
		item.put("url", f.toURI().toString());
		item.put("name", f.getName());
		item.put("type", "FILE");
		Vector items = new Vector();
		items.addElement(item);
		System.setProperty("crushmft.jobs_location", dir.getPath() + "/jobs/");
		Properties info = JobBroker.runLocalJob(job, "as4send", com.branevik.client.Common.makeBoundary(20), items, null, null, null, "{scheduleName}_{id}.log", false, true);
		String log = new String(Files.readAllBytes(new File(((Properties) info.get("tracker")).getProperty("log_file")).toPath()), "UTF8");
		assertTrue(log.contains("AS4") && log.toLowerCase().contains("licen"), log);
		assertFalse(new File(dir, "as4user/in/order.xml").exists());
	}

	@Test
	public void signedEncryptedMessageIsDeliveredWithASignedReceipt() throws Exception {
		File f = new File(dir, "invoice.xml");
		Files.write(f.toPath(), "<invoice>42</invoice>".getBytes(StandardCharsets.UTF_8));
		Properties req = new Properties();
		req.put("op", "send");
		req.put("partner", "loopback");
		req.put("files", f.getPath() + "\n");
		req.put("mime_types", "application/xml\n");
		Properties res = As4Service.instance().rpc(req);
		assertEquals("DONE", res.getProperty("status"), res.toString());
		assertFalse(res.getProperty("receipt_message_id", "").equals(""), res.toString());
		File got = null;
		for (int x = 0; x < 100 && got == null; x++) {
			File[] in = new File(dir, "as4user/in").listFiles();
			if (in != null && in.length > 0 && in[0].length() > 0)
				got = in[0];
			else
				Thread.sleep(50);
		}
		assertNotNull(got);
		assertEquals("<invoice>42</invoice>", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void tamperedMessageGetsAnEbmsError() throws Exception {
		String address = "http://127.0.0.1:" + ss.getLocalPort() + "/as4/";
		As4Parties.Station us = new As4Parties.Station("as4.test", key.getPrivate(), cert, key.getPrivate(), cert);
		As4Parties.Partner them = new As4Parties.Partner("loopback", Profiles.edelivery1("loopback", "loop", "loop", address, null, "urn:test:service", "deliver"), List.of(cert), cert);
		Path work = Files.createDirectories(dir.toPath().resolve("out"));
		As4Packager.Packaged p = As4Packager.pack(us, them, List.of(new As4Parties.OutPayload("payload-1@as4.test", "application/xml", "UTF-8",
				As4Parties.Source.of("<invoice>43</invoice>".getBytes(StandardCharsets.UTF_8)), List.of())), null, null, work);
		String mime = new String(Files.readAllBytes(p.file()), StandardCharsets.ISO_8859_1);
		// the signed eb:Timestamp changes on the way
		Files.write(p.file(), mime.replaceFirst("Timestamp>2", "Timestamp>1").getBytes(StandardCharsets.ISO_8859_1));
		ReceiptCheck.Outcome o = new As4Client(SocketSupplier.direct(null), null, Http11Client.Options.defaults(), As4Limits.defaults(), 5000).send(p, them);
		assertEquals(ReceiptCheck.Status.FAILED, o.status());
		assertEquals(EbmsError.FAILED_AUTHENTICATION, o.error(), o.detail());
	}

	@Test
	public void messageLogShowsTheNewestSentBehindManyWaiting() throws Exception {
		Path store = new File(dir, "as4log").toPath();
		for (int x = 0; x < 4; x++)
			Files.write(Files.createDirectories(store.resolve("pull/w" + x)).resolve("meta.properties"), ("created=" + (1000 + x)).getBytes(StandardCharsets.UTF_8));
		Files.write(Files.createDirectories(store.resolve("sent/s")).resolve("meta.properties"), "created=1000\nfinished=9000".getBytes(StandardCharsets.UTF_8));
		String old = ServerStatus.server_settings.getProperty("as4_store_path", "");
		ServerStatus.server_settings.put("as4_store_path", store.toString());
		try {
			Properties request = new Properties();
			request.put("max", "1");
			String log = As4Admin.run("as4_listMessages", request, "admin");
			assertTrue(log.indexOf("\"sent\"") > 0 && log.indexOf("\"waiting\"") < 0, log);
		} finally {
			ServerStatus.server_settings.put("as4_store_path", old);
		}
	}
}
