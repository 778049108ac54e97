package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TunnelTaskTest {

	/** A Tunnel relays its port to the destination while the run lasts, and closes when it ends. */
	@Test
	public void tunnelRelaysWhileTheRunLasts(@TempDir Path home) throws Exception {
		final ServerSocket echo = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			try (Socket s = echo.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write(("echo " + line + "\n").getBytes());
			} catch (Exception e) {
			}
		});
		server.start();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread run = JobRuns.start(home, "tunnel", new Vector(),
				JobRuns.task("1", "Tunnel", "2", "tunnel_local_port", "" + port, "tunnel_dest_host", "127.0.0.1", "tunnel_dest_port", "" + echo.getLocalPort()),
				JobRuns.task("2", "Breakpoint", null));
		Properties tracker = JobRuns.waitFor("tunnel", "paused");
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write("hello\n".getBytes());
			out.flush();
			assertEquals("echo hello", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		tracker.put("status", "running");
		run.join(20000);
		assertEquals("completed", JobRuns.tracker((Properties) JobRuns.ran.get("tunnel")).getProperty("status"));
		Thread.sleep(2500);
		assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", port).close());
		echo.close();
	}
}
