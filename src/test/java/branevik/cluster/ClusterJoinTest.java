package branevik.cluster;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.UserTools;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers on loopback, each in a process of its own as the cluster is a process's: this one
 * makes a cluster and a code, the other joins with the code, and a record this one sends is taken
 * there. Both are licensed for an HA pair (the test begins behind the gate); unlicensed, neither
 * makes nor joins a cluster.
 */
public class ClusterJoinTest {

	static void node(String dir, int port) {
		System.setProperty("crushmft.config", dir + "/");
		System.setProperty("crushmft.sharedsession.port", "" + port);
		System.setProperty("crushmft.sharedsession.bindip", "127.0.0.1");
		NodeIdentity.reload();
		Cluster.start();
	}

	static void licensed(boolean on) {
		Licensing.forTest(on ? new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.HA_PAIR), Limits.FREE, Instant.now(), null, false)
				: Entitlements.unlicensed("no_license", Instant.now()));
	}

	/** The joining server: dir, port, the other's address, the code and the token it waits for. */
	public static void main(String[] a) throws Exception {
		node(a[0], Integer.parseInt(a[1]));
		licensed(true);
		Map joined = Cluster.join(a[2], a[3], "test");
		System.out.println("joined " + joined.get("name"));
		for (int x = 0; x < 1200 && !UserTools.anyPassTokens.contains(a[4]); x++)
			Thread.sleep(100);
		System.out.println(UserTools.anyPassTokens.contains(a[4]) ? "took " + a[4] : "nothing came");
		System.exit(0);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void aServerJoinsWithACodeAndTakesARecordTheOtherSends(@TempDir Path dir) throws Exception {
		int port = freePort();
		// this process's cluster, started anew for the test's folder
		ClusterStore.own = null;
		Cluster.started = false;
		Cluster.stopped = false;
		node(dir.resolve("a").toString(), port);
		Process b = null;
		try {
			Exception refused = assertThrows(Exception.class, () -> Cluster.create("c1", "test"));
			assertFalse(ClusterStore.own().exists(), refused.getMessage());
			licensed(true);
			Cluster.create("c1", "test");
			String code = Cluster.invite("b", "test").getProperty("code");
			String token = "tok-" + System.nanoTime();
			b = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), ClusterJoinTest.class.getName(),
					dir.resolve("b").toString(), "" + freePort(), "127.0.0.1:" + port, code, token).redirectErrorStream(true).start();
			final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			final BufferedReader out = new BufferedReader(new InputStreamReader(b.getInputStream(), "UTF8"));
			Thread reader = new Thread(() -> {
				try {
					String line;
					while ((line = out.readLine()) != null)
						lines.add(line);
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			StringBuilder said = new StringBuilder();
			String line = lines.poll(180, TimeUnit.SECONDS);
			while (line != null && !line.startsWith("joined ")) {
				said.append(line).append('\n');
				line = lines.poll(180, TimeUnit.SECONDS);
			}
			assertEquals("joined c1", line, said.toString());
			assertEquals(2, ClusterStore.own().servers().size());
			// the joined server is a peer of replication: the record goes to it once the link is up
			for (int x = 0; x < 400 && b.isAlive(); x++) {
				SharedSessionReplicated.send("" + x, "anyPassToken", "anyPassToken", token);
				Thread.sleep(300);
			}
			assertTrue(b.waitFor(60, TimeUnit.SECONDS));
			while ((line = lines.poll(5, TimeUnit.SECONDS)) != null && !line.startsWith("took ") && !line.equals("nothing came"))
				;
			assertEquals("took " + token, line);
		} finally {
			if (b != null)
				b.destroyForcibly();
			Cluster.stop();
			ClusterStore.own().clear();
			ClusterStore.own = null;
			licensed(false);
			SharedSessionReplicated.reset_sockets();
			System.clearProperty("crushmft.config");
			System.clearProperty("crushmft.sharedsession.port");
			System.clearProperty("crushmft.sharedsession.bindip");
			NodeIdentity.reload();
		}
	}
}
