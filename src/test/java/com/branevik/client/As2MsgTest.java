package com.branevik.client;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.asyncmdn.DispatchOptions;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.server.As2Endpoint;
import com.branevik.as2core.server.As2EndpointTest;
import com.branevik.as2core.server.AsyncMdnPolicy;
import com.branevik.as2core.server.EndpointConfig;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.Resolution;
import com.branevik.as2core.server.StationConfig;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Journal;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.JobRuns;

/** As2Task's v1 send, made and posted as the task calls As2Msg, to the AS2 endpoint of this machine on loopback. */
public class As2MsgTest {

	@TempDir
	static Path dir;

	static HttpServer server;
	static String url;
	static MessageStore store;
	static AsyncMdnDispatcher dispatcher;
	static As2Endpoint endpoint;
	static String keystore;
	static final Map<String, byte[]> delivered = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		KeyPair sender = keys();
		X509Certificate senderCert = cert(sender, "CN=sender");
		KeyPair receiver = keys();
		X509Certificate receiverCert = cert(receiver, "CN=receiver");
		// the task's keystore: its own key and the partner's certificate
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("myKey", sender.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { senderCert });
		ks.setCertificateEntry("partner", receiverCert);
		keystore = dir.resolve("keystore").toString();
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "changeit".toCharArray());
		}
		StationConfig station = new StationConfig("st1", "RECEIVER", List.of(new DecryptionKey(receiverCert, receiver.getPrivate())), receiver.getPrivate(), receiverCert,
				SignOptions.defaults(DigestAlg.SHA256), null, "receiver.test");
		PartnerConfig partner = new PartnerConfig("p1", "SENDER", List.of(senderCert), false, CryptoPolicy.LEGACY, true, true, 10 * 1024 * 1024, false, false, false,
				AsyncMdnPolicy.reject(), true, 200, List.of(senderCert), false, false);
		store = MessageStore.open(dir.resolve("store"), Journal.Options.defaults());
		dispatcher = new AsyncMdnDispatcher(dir.resolve("amdn"), SocketSupplier.direct(null), DispatchOptions.defaults().withThreads(1), Clock.systemUTC(), null);
		endpoint = new As2Endpoint(new EndpointConfig(100 * 1024 * 1024, 50 * 1024 * 1024, 10 * 1024 * 1024, 8, true, "1.2", null),
				(to, from) -> to.equals("RECEIVER") && from.equals("SENDER") ? new Resolution(station, partner) : null, null, store, new Spool(dir.resolve("spool")),
				new DiskLedger(dir, 0, 0), m -> delivered.put(m.messageId(), Files.readAllBytes(m.payloads().get(0).file())), dispatcher, null, Clock.systemUTC(), new SecureRandom());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		server.createContext("/as2", x -> endpoint.handle(As2EndpointTest.exchange(x)));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/as2";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(0);
		dispatcher.close();
		store.close();
	}

	/** Posts a file as As2Task does, with its sign and encrypt types; the receipt's fields. */
	static Properties send(byte[] payload, String sign, String encrypt, String receiptAlias, Properties msgInfo) throws Exception {
		Path f = Files.write(dir.resolve("invoice.edi"), payload);
		As2Msg m = new As2Msg();
		Properties otherParams = new Properties();
		Object out = m.createMessage(msgInfo, new File_U(f.toString()), true, Integer.parseInt(As2Msg.algorithmLookup.getProperty(sign)), "JKS", keystore, "changeit", "changeit", "myKey",
				Integer.parseInt(As2Msg.algorithmLookup.getProperty(encrypt)), "JKS", keystore, "changeit", "partner", "invoice.edi", otherParams);
		assertTrue(out instanceof File_U);
		return m.doPost(Common.getSocket("HTTP", new VRL(url), "false", ""), "", "", false, out, "SENDER", "RECEIVER", "AS2 Message", "AS2 User", url, "http://127.0.0.1/", false, keystore,
				"changeit", "changeit", false, "", "changeit", "changeit", "JKS", keystore, "changeit", receiptAlias, receiptAlias, otherParams, "false", "optional, sha-256, sha1, md5",
				msgInfo.getProperty("mic"));
	}

	/** The MIC as As2Task compares it. */
	static String mic(String s) {
		return s.replace(" ", "").replace(",", "").toUpperCase().replace("SHA-1", "SHA1").replace("SHA-256", "SHA256");
	}

	@Test
	public void signedEncryptedFileGetsAReceiptWithItsMic() throws Exception {
		byte[] payload = "ISA*00*v1 send\n".repeat(100).getBytes(StandardCharsets.UTF_8);
		Properties msgInfo = new Properties();
		Properties mdnInfo = send(payload, "sha1", "3des", "partner", msgInfo);
		assertEquals("false", mdnInfo.getProperty("async"));
		assertEquals(mdnInfo.getProperty("oid"), mdnInfo.getProperty("original-message-id"));
		assertTrue(mdnInfo.getProperty("disposition").endsWith("processed"), mdnInfo.getProperty("disposition"));
		assertTrue(msgInfo.getProperty("mic").endsWith(", sha1"), msgInfo.getProperty("mic"));
		assertEquals(mic(msgInfo.getProperty("mic")), mic(mdnInfo.getProperty("received-content-mic")));
		// the endpoint delivers after the receipt has gone out
		for (int i = 0; i < 100 && !delivered.containsKey(mdnInfo.getProperty("oid")); i++) Thread.sleep(50);
		assertArrayEquals(payload, delivered.get(mdnInfo.getProperty("oid")));
	}

	@Test
	public void receiptSignedByAnotherCertificateIsRefused() throws Exception {
		// the receipt is checked with the task's own certificate, which did not sign it
		Exception e = assertThrows(Exception.class, () -> send("ISA*00*x".getBytes(StandardCharsets.UTF_8), "sha256", "aes256", "myKey", new Properties()));
		assertTrue(e.getMessage().contains("receipt"), e.getMessage());
	}

	@Test
	public void asyncReceiptsGoInsideTheNetworkOnlyWhereAllowed() throws Exception {
		assertThrows(java.io.IOException.class, () -> As2Msg.asyncMdnTarget("http://127.0.0.1:8080/mdn"));
		System.setProperty("crushmft.as2_async_mdn_allowed", "127.0.0.1");
		try {
			assertEquals("127.0.0.1", As2Msg.asyncMdnTarget("http://127.0.0.1:8080/mdn").getHostAddress());
		} finally {
			System.clearProperty("crushmft.as2_async_mdn_allowed");
		}
		assertThrows(java.io.IOException.class, () -> As2Msg.asyncMdnTarget("https://10.1.2.3/mdn"));
	}

	/** The task's v1 send of a file on a WebDAV server completes, its receipt kept in a file of its own on this machine. */
	@Test
	public void remoteFileSentByTheTaskKeepsItsReceipt() throws Exception {
		String features = Common.System2.getProperty("license_features");
		Common.System2.put("license_features", "as2"); // as a runner of a licensed server has it
		// the server's /in/order.edi, which is no file of this machine
		HttpServer dav = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		dav.createContext("/", x -> {
			byte[] b = x.getRequestMethod().equals("GET") ? "ISA*00*remote".getBytes(StandardCharsets.UTF_8) : new byte[0];
			x.sendResponseHeaders(x.getRequestMethod().equals("GET") ? 200 : 207, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		dav.start();
		try {
			Properties item = new Properties();
			item.put("url", "webdav://127.0.0.1:" + dav.getAddress().getPort() + "/in/order.edi");
			item.put("name", "order.edi");
			item.put("the_file_name", "order.edi");
			item.put("the_file_path", "/in/");
			item.put("type", "FILE");
			Vector items = new Vector();
			items.addElement(item);
			Properties info = JobRuns.run(dir, "as2remote", items, JobRuns.task("1", "As2", null, "as2_engine", "v1", "as2FromPartner", "SENDER", "as2ToPartner", "RECEIVER", "as2RecipientUrl", url,
					"as2SignType", "sha256", "as2EncryptType", "aes128", "as2SignKeystorePath", keystore, "as2SignKeyAlias", "myKey", "as2EncryptKeystorePath", keystore, "as2EncryptKeyAlias", "partner",
					"mdnWaitSeconds", "30"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			Properties mdn_item = (Properties) ((Vector) info.get("newItems")).lastElement();
			assertTrue(new String(Files.readAllBytes(new java.io.File(new VRL(mdn_item.getProperty("url")).getPath()).toPath()), "UTF8").contains("original-message-id"), JobRuns.log(info));
		} finally {
			dav.stop(0);
			if (features == null)
				Common.System2.remove("license_features");
			else
				Common.System2.put("license_features", features);
		}
	}
}
