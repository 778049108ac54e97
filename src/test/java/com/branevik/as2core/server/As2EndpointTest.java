package com.branevik.as2core.server;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.asyncmdn.DispatchOptions;
import com.branevik.as2core.cms.enveloped.ContentCipher;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundMessage;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Journal;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A partner sends signed and encrypted AS2 messages to the endpoint over loopback HTTP and checks its receipts. */
public class As2EndpointTest {

	@TempDir
	static Path dir;

	static HttpServer server;
	static String base;
	static KeyPair partnerKeys;
	static X509Certificate partnerCert;
	static X509Certificate stationCert;
	static MessageStore store;
	static AsyncMdnDispatcher dispatcher;
	static final Map<String, byte[]> delivered = new ConcurrentHashMap<>();
	static final java.util.concurrent.atomic.AtomicBoolean deliveryDown = new java.util.concurrent.atomic.AtomicBoolean();
	static As2Endpoint endpoint;
	static final BlockingQueue<Object[]> asyncReceipts = new ArrayBlockingQueue<>(10);

	@BeforeAll
	static void start() throws Exception {
		partnerKeys = keys();
		partnerCert = cert(partnerKeys, "CN=partner");
		KeyPair stationKeys = keys();
		stationCert = cert(stationKeys, "CN=station");
		StationConfig station = new StationConfig("st1", "RECEIVER", List.of(new DecryptionKey(stationCert, stationKeys.getPrivate())),
				stationKeys.getPrivate(), stationCert, SignOptions.defaults(DigestAlg.SHA256), null, "receiver.test");
		station.validate();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		PartnerConfig partner = new PartnerConfig("p1", "SENDER", List.of(partnerCert), false, CryptoPolicy.COMPAT, true, true,
				10 * 1024 * 1024, false, false, false,
				new AsyncMdnPolicy(AsyncMdnPolicy.Mode.ALLOWLIST, new DestinationGuard(List.of(base + "/mdn"), true), null),
				true, 200, List.of(partnerCert), false, false);
		PartnerDirectory directory = (to, from) -> to.equals("RECEIVER") && from.equals("SENDER") ? new Resolution(station, partner) : null;

		store = MessageStore.open(dir.resolve("store"), Journal.Options.defaults());
		Spool spool = new Spool(dir.resolve("spool"));
		dispatcher = new AsyncMdnDispatcher(dir.resolve("amdn"), SocketSupplier.direct(null), DispatchOptions.defaults().withThreads(1),
				Clock.systemUTC(), null);
		dispatcher.start();
		endpoint = new As2Endpoint(new EndpointConfig(100 * 1024 * 1024, 50 * 1024 * 1024, 10 * 1024 * 1024, 8, true, "1.2", null),
				directory, null, store, spool, new DiskLedger(dir, 0, 0),
				m -> {
					if (deliveryDown.get()) throw new java.io.IOException("the target folder is not there");
					delivered.put(m.messageId(), Files.readAllBytes(m.payloads().get(0).file()));
				},
				dispatcher, null, Clock.systemUTC(), new SecureRandom());
		server.createContext("/as2", x -> endpoint.handle(exchange(x)));
		server.createContext("/mdn", x -> {
			asyncReceipts.add(new Object[] {headers(x), x.getRequestBody().readAllBytes()});
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(0);
		dispatcher.close();
		store.close();
	}

	@Test
	public void signedEncryptedMessageGetsSignedReceiptWithItsMic() throws Exception {
		byte[] payload = "ISA*00*sync".getBytes(StandardCharsets.UTF_8);
		OutboundMessage m = message(payload, partnerKeys, partnerCert, MdnMode.SYNC, "sync");
		HttpResponse r = post(m);
		assertEquals(200, r.status());
		Mdn.Read mdn = Mdn.read(r.headers(), r.body(), List.of(stationCert), false, CryptoPolicy.MODERN);
		assertTrue(mdn.processed(), mdn.disposition());
		assertEquals(stationCert, mdn.signer());
		assertEquals(m.messageId(), mdn.originalMessageId());
		assertEquals(DigestAlg.SHA256, mdn.micAlg());
		assertArrayEquals(m.mic(), mdn.mic());
		assertArrayEquals(payload, delivered.get(m.messageId()));
		assertEquals("DELIVERED", only(m).state());

		// the same message again is answered, recorded as a duplicate and not delivered twice
		delivered.remove(m.messageId());
		HttpResponse again = post(m);
		assertTrue(Mdn.read(again.headers(), again.body(), List.of(stationCert), false, CryptoPolicy.MODERN).processed());
		assertNull(delivered.get(m.messageId()));
		assertEquals(java.util.Set.of("DELIVERED", "DUPLICATE"), java.util.Set.copyOf(store.list(x -> m.messageId().equals(x.messageId()))
				.stream().map(MessageStore.Message::state).toList()));
	}

	@Test
	public void asyncReceiptIsPostedToTheReceiptUrl() throws Exception {
		byte[] payload = "ISA*00*async".getBytes(StandardCharsets.UTF_8);
		OutboundMessage m = message(payload, partnerKeys, partnerCert, MdnMode.ASYNC, "async");
		HttpResponse r = post(m);
		assertEquals(200, r.status());
		assertEquals(0, r.body().length);
		Object[] posted = asyncReceipts.poll(20, TimeUnit.SECONDS);
		assertNotNull(posted, "no async receipt arrived");
		Mdn.Read mdn = Mdn.read((HttpHeaders) posted[0], (byte[]) posted[1], List.of(stationCert), false, CryptoPolicy.MODERN);
		assertTrue(mdn.processed(), mdn.disposition());
		assertEquals(m.messageId(), mdn.originalMessageId());
		assertArrayEquals(m.mic(), mdn.mic());
		assertArrayEquals(payload, delivered.get(m.messageId()));
	}

	@Test
	public void badSignatureGetsFailedReceipt() throws Exception {
		KeyPair other = keys();
		OutboundMessage m = message("ISA*00*forged".getBytes(StandardCharsets.UTF_8), other, cert(other, "CN=partner"), MdnMode.SYNC, "bad");
		HttpResponse r = post(m);
		assertEquals(200, r.status());
		Mdn.Read mdn = Mdn.read(r.headers(), r.body(), List.of(stationCert), false, CryptoPolicy.MODERN);
		assertFalse(mdn.processed());
		assertEquals(Failure.AUTHENTICATION_FAILED, mdn.failure());
		assertTrue(mdn.disposition().endsWith("processed/error: authentication-failed"), mdn.disposition());
		assertNull(delivered.get(m.messageId()));
		assertEquals("REFUSED", only(m).state());
	}

	@Test
	public void failedDeliveryWaitsForRedelivery() throws Exception {
		byte[] payload = "ISA*00*later".getBytes(StandardCharsets.UTF_8);
		OutboundMessage m = message(payload, partnerKeys, partnerCert, MdnMode.SYNC, "later");
		deliveryDown.set(true);
		try {
			// the receipt is sent before delivery, so the partner gets "processed" either way
			HttpResponse r = post(m);
			assertTrue(Mdn.read(r.headers(), r.body(), List.of(stationCert), false, CryptoPolicy.MODERN).processed());
		} finally {
			deliveryDown.set(false);
		}
		MessageStore.Message rec = only(m);
		assertEquals("DELIVERY_FAILED", rec.state());
		RecoveryReport report = endpoint.recover();
		assertTrue(report.deliveryFailed().contains(rec.uuid()));
		endpoint.redeliver(rec.uuid());
		assertEquals("DELIVERED", store.get(rec.uuid()).state());
		assertArrayEquals(payload, delivered.get(m.messageId()));
		assertThrows(IllegalStateException.class, () -> endpoint.redeliver(rec.uuid()));
	}

	private static OutboundMessage message(byte[] payload, KeyPair signer, X509Certificate signerCert, MdnMode mode, String name)
			throws Exception {
		Path work = Files.createDirectories(dir.resolve("out-" + name));
		Path file = Files.write(work.resolve("invoice.edi"), payload);
		return OutboundMessage.build(new OutboundMessage.Request("SENDER", "RECEIVER", "invoice", file, "application/edi-x12",
				"invoice.edi", signer.getPrivate(), signerCert, DigestAlg.SHA256, stationCert, ContentCipher.AES256, true, mode, true,
				mode == MdnMode.ASYNC ? base + "/mdn" : null, "sender.test", "1.2"), work);
	}

	private static HttpResponse post(OutboundMessage m) throws Exception {
		URI u = URI.create(base + "/as2");
		HttpResponse r;
		try (Socket s = SocketSupplier.direct(null).connect(u, null, 5000)) {
			r = new Http11Client(Http11Client.Options.defaults()).send(s, "POST", u.getHost() + ":" + u.getPort(), "/as2",
					m.headers(), BodySource.of(m.file()));
		}
		// the endpoint delivers after it has answered: wait for the exchange to end
		for (int i = 0; i < 500 && endpoint.inFlight() > 0; i++) Thread.sleep(10);
		return r;
	}

	private static MessageStore.Message only(OutboundMessage m) {
		return store.list(x -> m.messageId().equals(x.messageId())).get(0);
	}

	static HttpHeaders headers(HttpExchange x) {
		HttpHeaders h = new HttpHeaders();
		x.getRequestHeaders().forEach((k, vs) -> vs.forEach(v -> h.add(k, v)));
		return h;
	}

	public static Exchange exchange(HttpExchange x) {
		return new Exchange() {
			boolean done;

			public String method() {
				return x.getRequestMethod();
			}

			public HttpHeaders headers() {
				return As2EndpointTest.headers(x);
			}

			public InputStream body() {
				return x.getRequestBody();
			}

			public String remoteAddress() {
				return x.getRemoteAddress().getAddress().getHostAddress();
			}

			public void respond(int status, HttpHeaders h, byte[] body) throws java.io.IOException {
				for (String line : new String(h.toBytes(), StandardCharsets.ISO_8859_1).split("\r\n")) {
					int colon = line.indexOf(':');
					if (colon > 0) x.getResponseHeaders().add(line.substring(0, colon), line.substring(colon + 2));
				}
				x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				try (OutputStream o = x.getResponseBody()) {
					o.write(body);
				}
				done = true;
			}

			public void respondFile(int status, HttpHeaders h, Path file) throws java.io.IOException {
				respond(status, h, Files.readAllBytes(file));
			}

			public void abort() {
				x.close();
			}

			public boolean responded() {
				return done;
			}
		};
	}
}
