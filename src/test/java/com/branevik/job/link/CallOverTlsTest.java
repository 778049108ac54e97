/*
 * Runs the call protocol between a host and an engine over TLS on loopback, with the host's
 * certificate pinned by fingerprint. node() creates a self-signed EC key and certificate and
 * returns an SSLContext together with the certificate. The first test starts a listener, runs an
 * accept thread that authenticates each engine by id and hands CALL frames to a CallServer, then
 * dials with the right pin, makes one call and checks the answer. A second dial, pinning a
 * different certificate, must fail. The last test checks Tls.matches on several forms of pin.
 */
package com.branevik.job.link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** A host's CallServer and an engine's CallClient over the TLS transport, as
 *  the orchestrator and a remote engine run them. */
public class CallOverTlsTest {

	/** A node key and certificate of NodeIdentity's shape: EC P-256, self-signed. */
	static Object[] node(String name) throws Exception {
		// P-256 (secp256r1) key. The certificate's issuer and subject are the same name, and it is
		// valid from one day before now to one day after.
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=" + name);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The same password protects the key entry and is passed to the KeyManagerFactory; the two
		// must agree for init to reach the key.
		ks.setKeyEntry("node", kp.getPrivate(), "t".toCharArray(), new java.security.cert.Certificate[]{ cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "t".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Index 0 is the SSLContext for the listener, index 1 the certificate whose fingerprint
		// diallers pin.
		return new Object[]{ ctx, cert };
	}

	@Test
	public void callAnsweredAndUnknownPinRefused() throws Exception {
		Object[] host = node("host"), other = node("other");
		Identity engine = Identity.create("e-");
		Transport.Listener l = Tls.listen((SSLContext) host[0], "127.0.0.1", 0);
		// Answers each call with "hello " plus the "name" found in the body's "a" map, so the
		// reply shows how the arguments arrived.
		CallServer serves = new CallServer(body -> "hello " + Values.s(Values.map(body, "a"), "name"), 4, null);
		Thread accepting = new Thread(() -> {
			// Accepts at most three transports. The IOException thrown by accept once the listener
			// is closed in finally ends the thread.
			for (int x = 0; x < 3; x++) {
				try {
					Transport t = l.accept();
					try {
						// Only the engine's own id resolves to a key; any other id gets null. A
						// refused handshake is swallowed so the loop keeps accepting.
						Connection c = Connection.accept(t, "o-test", id -> id.equals(engine.id) ? engine.key : null, null);
						serves.attach(c);
						c.start(new Connection.Handler() {
							public void frame(Connection c2, int type, Map body) { if (type == Msg.CALL) serves.call(body); }
							public void closed(Connection c2, String why) { serves.detach(c2); }
						});
					} catch (IOException refused) {
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		try {
			// The pin is given in upper case while the reported fingerprint is compared in its own
			// case on the next line, so pin matching ignores case.
			Tls.Dialed d = Tls.dial(l.address(), Tls.fingerprint((X509Certificate) host[1]).toUpperCase(), 5000);
			assertEquals(Tls.fingerprint((X509Certificate) host[1]), d.fingerprint);
			Connection c = Connection.dial(d.transport, engine, null);
			CallClient calls = new CallClient(null);
			calls.attach(c);
			c.start(new Connection.Handler() {
				public void frame(Connection c2, int type, Map body) {
					if (type == Msg.REPLY) calls.reply(body);
					if (type == Msg.ALIVE) calls.alive(body);
				}
				public void closed(Connection c2, String why) { calls.detach(c2); }
			});
			// Run id "r1", service "users", method "greet", with a 5 s timeout. The arguments
			// reach the handler under "a".
			assertEquals("hello engine", calls.call("r1", "users", "greet", Values.of("name", "engine"), false, null, 5000));
			c.close("done");

			// The listener shows the host's certificate; a dialler pinning another key is refused.
			IOException e = assertThrows(IOException.class, () -> Tls.dial(l.address(), Tls.fingerprint((X509Certificate) other[1]), 5000));
			assertTrue(String.valueOf(e.getMessage()).contains("not the one pinned"), e.getMessage());
		} finally {
			// Closing the listener also stops the accept thread.
			l.close();
			serves.stop();
		}
	}

	@Test
	public void pinsMatchWholeOrByALongEnoughStart() {
		// A 64-hex-digit fingerprint built from 16 + 32 + 16 characters.
		String fp = "3f9a0c12b7e4d58a" + "00112233445566778899aabbccddeeff" + "0123456789abcdef";
		assertTrue(Tls.matches(fp.toUpperCase(), fp));
		assertTrue(Tls.matches("3F:9A:0C:12:B7:E4:D5:8A:00:11:22:33:44:55:66:77", fp));
		// A comma-separated list matches if any entry matches: the first entry is wrong but the
		// second, the first 32 digits, is right.
		assertTrue(Tls.matches("aaaa" + fp.substring(4) + ", " + fp.substring(0, 32), fp));
		// 31 digits is refused while 32 (the colon form above) is accepted, so a shortened pin
		// must be at least 32 digits.
		assertFalse(Tls.matches(fp.substring(0, 31), fp));
		assertFalse(Tls.matches("", fp));
		assertFalse(Tls.matches("ff" + fp.substring(2), fp));
	}
}
