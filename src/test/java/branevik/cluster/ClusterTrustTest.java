/*
 * Checks ClusterTrust.require on a loopback TLS server that uses node a's context. The test saves
 * a store with members a and b as ClusterStore.own and sets a refusal listener that queues alerts.
 * dial connects from a given identity while a thread accepts and records require's result, so each
 * case reads a Member or a Refused exception. Cases cover a member, a stranger, a wrong expected
 * node, a wrong connection kind and a removed member. The test ends with hold and dropped.
 */
package branevik.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The peer check on cluster connections over loopback TLS: the certificate must name an active member of the right
 *  role under the key it showed. */
public class ClusterTrustTest {
	/**
	 * Receives, from the accepting thread, either a Member, a Refused exception or any other
	 * exception that accept or require threw.
	 */
	final BlockingQueue<Object> accepted = new ArrayBlockingQueue<Object>(10);
	final BlockingQueue<Properties> alerts = new ArrayBlockingQueue<Properties>(10);

	@AfterEach
	void clear() {
		// Both fields are static, so they are reset after each test to keep the store and listener
		// from leaking into other tests.
		ClusterStore.own = null;
		ClusterTrust.refusal_listener = null;
	}

	/** What the accepting server decides about one dial from the given node. */
	Object dial(ServerSocket ss, NodeIdentity from, int kind, String expected) throws Exception {
		// Accept and require run on their own thread while this thread dials, because both ends of
		// the handshake must run at once.
		Thread t = new Thread(() -> {
			try {
				SSLSocket s = (SSLSocket) ss.accept();
				try {
					accepted.add(ClusterTrust.require(s, kind, expected));
				} catch (ClusterTrust.Refused e) {
					accepted.add(e);
				}
			} catch (Exception e) {
				accepted.add(e);
			}
		});
		t.start();
		SSLSocket c = ClusterTls.dial(ClusterTls.context(from), "127.0.0.1", ss.getLocalPort(), 5000);
		try {
			// poll gives null if no decision arrives within 20 s, which fails the callers'
			// instanceof checks.
			return accepted.poll(20, TimeUnit.SECONDS);
		} finally {
			c.close();
		}
	}

	@Test
	public void onlyActiveMembersInTheirRoleAreLetIn(@TempDir Path dir) throws Exception {
		NodeIdentity a = NodeIdentity.open(dir.resolve("a").toString() + "/", true);
		NodeIdentity b = NodeIdentity.open(dir.resolve("b").toString() + "/", true);
		NodeIdentity stranger = NodeIdentity.open(dir.resolve("c").toString() + "/", true);
		ClusterStore store = new ClusterStore(dir.toString() + "/", ClusterStore.FILE);
		Properties rec = ClusterStore.with(ClusterStore.create("c1", ClusterStoreTest.member(a, "a")), ClusterStoreTest.member(b, "b"));
		store.save(rec);
		ClusterStore.own = store;
		ClusterTrust.refusal_listener = info -> alerts.add(info);
		// The server uses a's identity, accepts on any free loopback port with a backlog of 5, and
		// offers TLSv1.3.
		try (ServerSocket ss = ClusterTls.serverSocket(ClusterTls.context(a), "127.0.0.1", 0, 5, "TLSv1.3")) {
			Object got = dial(ss, b, ClusterTrust.LINK, null);
			assertTrue(got instanceof Member, String.valueOf(got));
			assertEquals(b.id, ((Member) got).node_id);

			assertTrue(dial(ss, stranger, ClusterTrust.LINK, null) instanceof ClusterTrust.Refused);
			Properties alert = alerts.poll(5, TimeUnit.SECONDS);
			assertEquals("cluster_peer_refused", alert.getProperty("alert_type"));
			// The alert names the refused node by its id.
			assertEquals(stranger.id, alert.getProperty("cluster_node"));

			// b is a member, but the caller expected a's id, so the dial is refused.
			assertTrue(dial(ss, b, ClusterTrust.LINK, a.id) instanceof ClusterTrust.Refused, "not the node dialled");
			assertTrue(dial(ss, b, ClusterTrust.DMZ6, null) instanceof ClusterTrust.Refused, "a server is no DMZ");

			Member gone = store.byId(b.id);
			gone.state = "removed";
			gone.removed = System.currentTimeMillis();
			// The store is saved again with b removed; the next dial's refusal shows that require
			// reads the updated store.
			store.save(ClusterStore.with(rec, gone));
			Object r = dial(ss, b, ClusterTrust.LINK, null);
			assertTrue(r instanceof ClusterTrust.Refused && ((Exception) r).getMessage().contains("was removed"), String.valueOf(r));
		}
		boolean[] closed = {false};
		// hold registers a close action under b's id, and dropped runs it for that id.
		ClusterTrust.hold(b.id, () -> closed[0] = true);
		ClusterTrust.dropped(b.id);
		assertTrue(closed[0]);
	}
}
