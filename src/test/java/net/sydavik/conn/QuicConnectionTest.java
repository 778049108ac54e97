package net.sydavik.conn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import net.sydavik.frame.Frame;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;

public class QuicConnectionTest {

	/** A self-signed P-256 certificate for "localhost". */
	static TlsConfig serverTls(String alpn) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		Date now = new Date();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
		return new TlsConfig().alpn(alpn).certificateChain(List.of(certificate)).privateKey(pair.getPrivate());
	}

	static TlsConfig clientTls(String alpn) {
		return new TlsConfig().alpn(alpn).serverName("localhost").verifyPeerCertificate(false);
	}

	/** Collects what arrives on each stream; answers nothing unless asked to echo. */
	static class Collector implements QuicConnection.Handler {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final CompletableFuture<byte[]> finished = new CompletableFuture<>();
		boolean read = true;
		boolean echo;

		public void onStreamReadable(QuicStream stream) {
			if (!read)
				return;
			byte[] buffer = new byte[4096];
			int n;
			while ((n = stream.read(buffer, 0, buffer.length)) > 0) {
				received.write(buffer, 0, n);
				if (echo) {
					try {
						stream.write(Arrays.copyOf(buffer, n));
					} catch (Exception e) {
						finished.completeExceptionally(e);
					}
				}
			}
			if (stream.isFinReceived() && !finished.isDone()) {
				if (echo)
					stream.finish();
				finished.complete(received.toByteArray());
			}
		}

		public void onStreamOpened(QuicStream stream) {
		}

		public void onHandshakeComplete() {
		}

		public void onClosed(long errorCode, String reason) {
			finished.completeExceptionally(new IllegalStateException("closed " + errorCode + " " + reason));
		}
	}

	static byte[] payload(int size) {
		byte[] data = new byte[size];
		new SecureRandom().nextBytes(data);
		return data;
	}

	@Test
	public void serverAndClientExchangeAStreamOnLoopback() throws Exception {
		Collector serverSide = new Collector();
		serverSide.echo = true;
		QuicServer server = new QuicServer(new InetSocketAddress("127.0.0.1", 0), new QuicConfig().tls(serverTls("test")),
				(connection, peer) -> serverSide);
		server.start("test QUIC server", true);
		Collector clientSide = new Collector();
		QuicClient client = new QuicClient(new InetSocketAddress("127.0.0.1", server.localPort()),
				new QuicConfig().tls(clientTls("test")), clientSide);
		try {
			client.connect(5000);
			assertEquals("test", client.connection().negotiatedAlpn());
			byte[] data = payload(100_000);
			client.execute(() -> {
				try {
					QuicStream stream = client.connection().openStream(true);
					stream.write(data);
					stream.finish();
				} catch (Exception e) {
					clientSide.finished.completeExceptionally(e);
				}
			});
			assertArrayEquals(data, clientSide.finished.get(10, TimeUnit.SECONDS));
			assertArrayEquals(data, serverSide.finished.get(1, TimeUnit.SECONDS));
		} finally {
			client.close();
			server.close();
		}
	}

	/** Two connections wired back to back on a manual clock; a datagram can be dropped on the way. */
	static class Link {
		final QuicConnection client;
		final QuicConnection server;
		long now = 1;
		int dropClientShortHeaders;
		int dropped;

		Link(QuicConfig clientConfig, Collector clientSide, QuicConfig serverConfig, Collector serverSide) {
			SecureRandom random = new SecureRandom();
			ConnectionId clientId = ConnectionId.random(random, 8);
			ConnectionId original = ConnectionId.random(random, 8);
			client = new QuicConnection(false, clientConfig, clientId, original, original, clientSide, random);
			server = new QuicConnection(true, serverConfig, ConnectionId.random(random, 8), clientId, original, serverSide, random);
		}

		/** Moves datagrams both ways and runs timers for at most {@code steps} milliseconds. */
		void run(int steps) {
			for (int i = 0; i < steps; i++) {
				boolean moved = false;
				for (QuicConnection.Outgoing out : client.poll(now)) {
					moved = true;
					if ((out.datagram()[0] & 0x80) == 0 && dropClientShortHeaders > 0) {
						dropClientShortHeaders--;
						dropped++;
						continue;
					}
					server.onDatagram(out.datagram(), "client", now);
				}
				for (QuicConnection.Outgoing out : server.poll(now)) {
					moved = true;
					client.onDatagram(out.datagram(), "server", now);
				}
				if (!moved) {
					now++;
					if (client.nextTimeoutMs() <= now)
						client.onTimeout(now);
					if (server.nextTimeoutMs() <= now)
						server.onTimeout(now);
				}
			}
		}
	}

	@Test
	public void aLostPacketIsSentAgain() throws Exception {
		Collector clientSide = new Collector();
		Collector serverSide = new Collector();
		Link link = new Link(new QuicConfig().tls(clientTls("test")), clientSide, new QuicConfig().tls(serverTls("test")), serverSide);
		link.client.connect();
		link.run(200);
		assertTrue(link.client.isHandshakeComplete());
		byte[] data = payload(20_000);
		QuicStream stream = link.client.openStream(true);
		stream.write(data);
		stream.finish();
		link.dropClientShortHeaders = 1;
		link.run(2000);
		assertEquals(1, link.dropped);
		assertTrue(serverSide.finished.isDone(), "the stream never completed after the loss");
		assertArrayEquals(data, serverSide.finished.get());
	}

	@Test
	public void aLostFullWindowIsProbedAndSentAgain() throws Exception {
		Collector clientSide = new Collector();
		Collector serverSide = new Collector();
		Link link = new Link(new QuicConfig().tls(clientTls("test")), clientSide, new QuicConfig().tls(serverTls("test")), serverSide);
		link.client.connect();
		link.run(200);
		byte[] data = payload(100_000);
		QuicStream stream = link.client.openStream(true);
		stream.write(data);
		stream.finish();
		link.dropClientShortHeaders = 10; // the whole first window and the first probes
		link.run(5000);
		assertEquals(10, link.dropped);
		assertTrue(serverSide.finished.isDone(), "no probe was sent while the window was full");
		assertArrayEquals(data, serverSide.finished.get());
	}

	/** A NEW_CONNECTION_ID's retire-prior-to retires every lower id once, the one in use too, which gives way to the new id. */
	@Test
	public void retirePriorToRetiresEveryLowerIdAndMovesOffTheOneInUse() throws Exception {
		Link link = new Link(new QuicConfig().tls(clientTls("test")), new Collector(), new QuicConfig().tls(serverTls("test")), new Collector());
		link.client.connect();
		link.run(200);
		java.lang.reflect.Method handle = QuicConnection.class.getDeclaredMethod("handleFrame", Frame.class, EncryptionLevel.class, long.class);
		handle.setAccessible(true);
		java.lang.reflect.Field field = QuicConnection.class.getDeclaredField("controlQueue");
		field.setAccessible(true);
		java.util.ArrayDeque<?> queue = (java.util.ArrayDeque<?>) field.get(link.client);
		queue.clear();
		SecureRandom random = new SecureRandom();
		ConnectionId one = ConnectionId.random(random, 8), two = ConnectionId.random(random, 8), three = ConnectionId.random(random, 8);
		handle.invoke(link.client, new Frame.NewConnectionId(1, 0, one, new byte[16]), EncryptionLevel.ONE_RTT, link.now);
		handle.invoke(link.client, new Frame.NewConnectionId(2, 1, two, new byte[16]), EncryptionLevel.ONE_RTT, link.now);
		assertEquals(two, link.client.peerConnectionId());
		handle.invoke(link.client, new Frame.NewConnectionId(3, 3, three, new byte[16]), EncryptionLevel.ONE_RTT, link.now);
		assertEquals(three, link.client.peerConnectionId());
		java.util.List<Long> retired = new java.util.ArrayList<>();
		for (Object f : queue)
			if (f instanceof Frame.RetireConnectionId r)
				retired.add(r.sequence());
		java.util.Collections.sort(retired);
		assertEquals(List.of(0L, 1L, 2L), retired);
	}

	@Test
	public void streamFlowControlHoldsTheSender() throws Exception {
		Collector clientSide = new Collector();
		Collector serverSide = new Collector();
		serverSide.read = false;
		Link link = new Link(new QuicConfig().tls(clientTls("test")), clientSide,
				new QuicConfig().tls(serverTls("test")).initialMaxStreamData(1000), serverSide);
		link.client.connect();
		link.run(200);
		QuicStream stream = link.client.openStream(true);
		stream.write(payload(5000));
		stream.finish();
		link.run(500);
		QuicStream arrived = link.server.stream(stream.id());
		assertEquals(1000, arrived.available());
		assertEquals(4000, stream.bytesQueuedToSend());
		serverSide.read = true;
		for (int i = 0; i < 10 && !serverSide.finished.isDone(); i++) {
			serverSide.onStreamReadable(arrived);
			link.run(100);
		}
		assertEquals(5000, serverSide.finished.get().length);
	}
}
