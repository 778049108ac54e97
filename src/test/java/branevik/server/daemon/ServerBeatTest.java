package branevik.server.daemon;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ServerBeat listener's beats, to a server on loopback that answers as a peer does. */
public class ServerBeatTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("log_location", dir.getPath() + "/logs/server.log");
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
	}

	@AfterAll
	static void stop() {
		System.clearProperty("serverbeat.current_master");
	}

	/** Two servers of one priority, their ip left at the default: the one of the lower address holds the cluster's address. */
	@Test
	public void onATieTheLowerAddressIsTheMaster() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = peer.accept()) {
					s.getInputStream().read(new byte[1000]);
					s.getOutputStream().write("OK 1 false\r\n".getBytes("UTF8"));
				} catch (Exception e) {
				}
			}).start();
			Properties item = new Properties();
			// "127.0.0.1:1" is lower than the peer's "127.0.0.1:" and its port
			item.put("port", "1");
			item.put("server_hosts", "127.0.0.1:" + peer.getLocalPort());
			item.put("cluster_token", "s3cret-token");
			ServerBeat b = new ServerBeat(item);
			b.init();
			b.beat();
			assertEquals("true", b.clusterInfo().getProperty("master"));
		}
	}
}
