package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import branevik.cluster.ClusterTls;
import branevik.cluster.NodeIdentity;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.server.ServerStatus;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Replication over loopback TLS to this server's own replication port, its peer in the settings. */
public class SharedSessionReplicatedTest {

	@AfterEach
	public void off() {
		Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		SharedSessionReplicated.reset_sockets();
		ServerStatus.server_settings.remove("replicate_session_host_port");
		ServerStatus.server_settings.remove("replication_auth_token");
		ServerStatus.server_settings.remove("replicated_server_ips");
		System.clearProperty("crushmft.sharedsession.port");
		System.clearProperty("crushmft.sharedsession.bindip");
		System.clearProperty("crushmft.config");
		NodeIdentity.reload();
	}

	/** Unlicensed nothing is sent; licensed, a message reaches the peer and is taken there, and a sender that does
	 *  not prove the replication token is cut off before its messages are read. */
	@Test
	public void licensedMessagesReachThePeerAndStrangersAreRefused(@TempDir Path dir) throws Exception {
		int port = loopback(dir);
		assertFalse(SharedSessionReplicated.send("1", "anyPassToken", "anyPassToken", "tok-unlicensed"));

		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.HA_PAIR), Limits.FREE, Instant.now(), null, false));
		assertTrue(SharedSessionReplicated.enterprise_enabled);
		passes("2");
		// a cluster port that took the replication port and left the cluster gives it back: replication listens again
		SharedSessionReplicated.releaseListener();
		for (Object peer : SharedSessionReplicated.send_queues.values())
			((SharedSessionReplicated.Peer) peer).drop();
		// the cluster port has not let the port go yet: replication tries again until it is free
		ServerSocket bound = null;
		// the listener just closed lets its port go once its accept thread has ended
		for (int x = 0; bound == null; x++)
			try {
				bound = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"));
			} catch (java.net.BindException e) {
				if (x > 40)
					throw e;
				Thread.sleep(50);
			}
		ServerSocket held = bound;
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				held.close();
			} catch (Exception e) {
			}
		}).start();
		SharedSessionReplicated.reset_sockets();
		assertNotNull(SharedSessionReplicated.listener);
		passes("3");
		assertEquals("OK", SharedSessionReplicated.checkReplicationTokens().getProperty("status"));
		// the peer, listed and no cluster member, had its certificate pinned on first use; another one is refused
		String pins = Files.readString(dir.resolve("cert_pins.txt"));
		assertTrue(pins.contains("replication|127.0.0.1|"), pins);
		Files.writeString(dir.resolve("cert_pins.txt"), pins.replaceAll("(?m)^replication\\|127\\.0\\.0\\.1\\|.*$", "replication|127.0.0.1|type=key|exact=false|pinned=1|floor=0|fp=" + "0".repeat(64)));
		assertTrue(SharedSessionReplicated.checkReplicationTokens().getProperty("127.0.0.1:" + port).contains("does not match its pin"));

		SSLSocket s = ClusterTls.dial("127.0.0.1", port, 5000);
		try {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.write(SharedSessionReplicated.MAGIC);
			Properties hello = new Properties();
			hello.put("action", "hello");
			hello.put("from", "stranger");
			hello.put("at", String.valueOf(System.currentTimeMillis()));
			hello.put("proof", "bm90IGl0");
			SharedSessionReplicated.write(out, hello);
			Properties m = new Properties();
			m.put("action", "anyPassToken");
			m.put("val", "tok-stranger");
			SharedSessionReplicated.write(out, m);
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());
		} finally {
			s.close();
		}
		assertFalse(UserTools.anyPassTokens.contains("tok-stranger"));
	}

	/** A greeting that proved the token is taken once: the same greeting sent again is refused. */
	@Test
	public void aGreetingIsTakenOnce(@TempDir Path dir) throws Exception {
		loopback(dir);
		Properties hello = new Properties();
		hello.put("from", "peer1");
		hello.put("at", String.valueOf(System.currentTimeMillis()));
		hello.put("proof", SharedSessionReplicated.proof(SharedSessionReplicated.token(), "peer1", hello.getProperty("at")));
		assertNull(SharedSessionReplicated.refusal(hello, "10.0.0.9"));
		assertEquals("its proof was taken before", SharedSessionReplicated.refusal(hello, "10.0.0.9"));
	}

	/** A peer that refuses this server closes the connection after the greeting: the check reports it, not OK. */
	@Test
	public void aPeerThatRefusesTheGreetingFailsTheCheck(@TempDir Path dir) throws Exception {
		int port = loopback(dir);
		// no token, and the peer's replicated_server_ips lists another address
		ServerStatus.server_settings.remove("replication_auth_token");
		ServerStatus.server_settings.put("replicated_server_ips", "10.0.0.9");
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.HA_PAIR), Limits.FREE, Instant.now(), null, false));
		Properties r = SharedSessionReplicated.checkReplicationTokens();
		assertEquals("FAIL", r.getProperty("status"), r.toString());
		assertTrue(r.getProperty("127.0.0.1:" + port).startsWith("FAIL: the peer closed the connection"), r.toString());
	}

	/** This server replicates to its own replication port (TLS, the token), its one peer; unlicensed until the test licenses it. */
	public static int loopback(Path dir) throws Exception {
		System.setProperty("crushmft.config", dir.toString() + "/");
		NodeIdentity.reload();
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		System.setProperty("crushmft.sharedsession.port", String.valueOf(port));
		System.setProperty("crushmft.sharedsession.bindip", "127.0.0.1");
		ServerStatus.server_settings.put("replicate_session_host_port", "127.0.0.1:" + port);
		ServerStatus.server_settings.put("replication_auth_token", com.branevik.client.Common.encryptDecrypt("s3cret-token", true));
		SharedSessionReplicated.reset_sockets();
		return port;
	}

	static void passes(String id) throws Exception {
		String token = "tok-" + System.nanoTime();
		assertTrue(SharedSessionReplicated.send(id, "anyPassToken", "anyPassToken", token));
		for (int x = 0; x < 200 && !UserTools.anyPassTokens.contains(token); x++)
			Thread.sleep(100);
		assertTrue(UserTools.anyPassTokens.contains(token), String.valueOf(SharedSessionReplicated.peerStates()));
	}
}
