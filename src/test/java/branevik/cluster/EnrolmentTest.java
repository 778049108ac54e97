/*
 * Runs one node's enrolment service behind a loopback TLS listener and has a second node claim a
 * code against it. A daemon thread accepts each connection and hands it to its own thread, which
 * finishes the handshake, checks the four leading bytes against Enrolment.MAGIC and passes the
 * socket to issuing.serve with the anonymous Issuer. The Issuer stores the joining node's map and
 * certificate pin in seen and answers with the cluster record extended by the new member. The test
 * then tries the spent code again and sends MAX_WRONG claims with a wrong proof, checking that the
 * open codes are dropped.
 */
package branevik.cluster;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.EnrolCode;
import com.branevik.job.link.Values;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two nodes over loopback TLS: one issues a code, the other joins with it; a wrong code is refused and five wrong
 *  proofs void the open codes. */
public class EnrolmentTest {

	@Test
	public void aCodeJoinsOnceAndWrongProofsVoidTheCodes(@TempDir Path dir) throws Exception {
		NodeIdentity a = NodeIdentity.open(dir.resolve("a").toString() + "/", true);
		NodeIdentity b = NodeIdentity.open(dir.resolve("b").toString() + "/", true);
		Enrolment issuing = new Enrolment(dir.resolve("a").toString() + "/", a);
		// A zero delay lets the MAX_WRONG refused claims below run without waiting; the finally
		// block puts it back to 2000 whether or not the test passes.
		Enrolment.wrong_delay_ms = 0;
		final Properties record = ClusterStore.create("c1", ClusterStoreTest.member(a, "a"));
		// Filled by the serving thread inside accepted: slot 0 holds the node map the claimer
		// sent, slot 1 the pin of its TLS certificate. Both are read only after claim has
		// returned.
		final Object[] seen = new Object[2];
		Enrolment.Issuer issuer = new Enrolment.Issuer() {
			public Map node() {
				return Values.of("id", a.id, "name", "a");
			}

			public Map cluster() {
				return Values.of("id", record.getProperty("cluster_id"), "name", "c1");
			}

			public byte[] takeoverKey() {
				return null;
			}

			public Map accepted(String kind, Properties code, Map node, Map offer, X509Certificate cert) throws Exception {
				seen[0] = node;
				seen[1] = NodeIdentity.pinOf(cert);
				Member m = ClusterStoreTest.member(b, Values.s(node, "name"));
				return Values.of("record", ClusterStore.with(record, m));
			}
		};
		// Port 0 lets the system choose a free port, which every claim reads back through
		// ss.getLocalPort().
		try (ServerSocket ss = ClusterTls.serverSocket(ClusterTls.context(a), "127.0.0.1", 0, 5, "TLSv1.3")) {
			Thread t = new Thread(() -> {
				while (!ss.isClosed()) {
					try {
						SSLSocket s = (SSLSocket) ss.accept();
						new Thread(() -> {
							try {
								ClusterTls.handshake(s);
								// The claimer sends the same MAGIC bytes first, so they are read
								// off here before serve takes the rest of the stream.
								byte[] first = new byte[4];
								new DataInputStream(s.getInputStream()).readFully(first);
								assertArrayEquals(Enrolment.MAGIC, first);
								issuing.serve(s, issuer);
							} catch (Exception e) {
							}
						}).start();
					} catch (Exception e) {
					}
				}
			});
			// A daemon thread does not keep the JVM running; closing ss when the try block ends
			// also ends the accept loop.
			t.setDaemon(true);
			t.start();
			EnrolCode code = EnrolCode.parse(issuing.open(Enrolment.SERVER, "for b", "admin", 10).getProperty("code"));
			Enrolment.Result r = Enrolment.claim(ClusterTls.context(b), "127.0.0.1", ss.getLocalPort(), Enrolment.MAGIC, Enrolment.SERVER, code, null,
				Values.of("id", b.id, "name", "b"), Values.of("addresses", "127.0.0.1:1"));
			// Each side ends up with the other's pin: the claimer gets a's, and the issuer saw b's
			// certificate.
			assertEquals(a.pin, r.pin);
			assertEquals(b.pin, seen[1]);
			assertEquals(b.id, Values.s((Map) seen[0], "id"));
			Properties granted = (Properties) Values.legacy(r.grant.get("record"));
			assertEquals(b.pin, ClusterStore.byId(granted, b.id).pin);
			// A claimed code is no longer listed as open.
			assertEquals(0, issuing.list().size());

			// the same code is used up
			Enrolment.Failed again = assertThrows(Enrolment.Failed.class, () -> Enrolment.claim(ClusterTls.context(b), "127.0.0.1", ss.getLocalPort(), Enrolment.MAGIC, Enrolment.SERVER, code, null,
				Values.of("id", b.id), null));
			assertEquals("refused", again.code);

			// Opens a second code so the final size check has something that the wrong proofs must
			// void.
			issuing.open(Enrolment.SERVER, "kept", "admin", 10);
			// Carries a's real pin, so the claim reaches a and is refused only for its secret.
			EnrolCode wrong = EnrolCode.of(new byte[EnrolCode.SECRET], NodeIdentity.pinBytes(a.pin));
			for (int x = 0; x < Enrolment.MAX_WRONG; x++)
				assertThrows(Enrolment.Failed.class, () -> Enrolment.claim(ClusterTls.context(b), "127.0.0.1", ss.getLocalPort(), Enrolment.MAGIC, Enrolment.SERVER, wrong, null,
					Values.of("id", b.id), null));
			assertEquals(0, issuing.list().size(), "five wrong proofs void the open codes");
		} finally {
			Enrolment.wrong_delay_ms = 2000;
		}
	}
}
