package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;

import com.branevik.utils.json.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerStatusTest {

	/**
	 * BraneVik -d: the listener of server_list answers, the log says it started and that it is
	 * unlicensed, crushmft_quit stops it; a second start takes the changed port from prefs.XML.
	 */
	@Test
	public void startListensAndQuitStops(@TempDir Path home) throws Exception {
		int port = freePort();
		Files.write(home.resolve("prefs.XML"), prefs(port).getBytes("UTF8"));
		run(home, port);
		String log = read(home.resolve("logs/server.log"));
		assertTrue(log.indexOf("Server stopped.") > 0, log);
		// No licence ships: the server says it serves admin-site logins only.
		assertTrue(log.indexOf("Licence: unlicensed") > 0, log);

		int port2 = freePort();
		Files.write(home.resolve("prefs.XML"), prefs(port2).getBytes("UTF8"));
		run(home, port2);
	}

	/** -panel_engine answers a framed command on stdout and ends with stdin. */
	@Test
	public void panelEngineAnswersFramesAndStopsAtEndOfInput(@TempDir Path home) throws Exception {
		// port 9090 is there but off, so nothing listens
		Files.write(home.resolve("prefs.XML"), prefs(9090).replace("<enabled>true</enabled>", "<enabled>false</enabled>").getBytes("UTF8"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-panel_engine");
		pb.directory(home.toFile());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		try {
			p.getOutputStream().write(("7 start_server " + Base64.getEncoder().encodeToString("{}".getBytes("UTF8")) + "\n7x\n8 status\n").getBytes("UTF8"));
			p.getOutputStream().flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF8"));
			Map started = null, status = null;
			String line;
			while ((started == null || status == null) && (line = in.readLine()) != null) {
				if (!line.startsWith("\u0001CRUSHFTP_PANEL "))
					continue;
				String[] f = line.split(" ");
				Map m = (Map) JSONValue.parseWithException(new String(Base64.getDecoder().decode(f[2]), "UTF8"));
				if (f[1].equals("7"))
					started = m;
				else
					status = m;
			}
			assertEquals(Boolean.TRUE, started.get("ok"));
			assertEquals(Boolean.FALSE, started.get("added_http_9090"));
			assertTrue(((Number) status.get("ram_max")).longValue() > 0);
			p.getOutputStream().close();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the engine did not stop");
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	/**
	 * -license beside a running server (its port held here): the tool run starts the licence
	 * service only, which answers, and opens no listener.
	 */
	@Test
	public void licenseToolRunOpensNoPort(@TempDir Path home) throws Exception {
		try (ServerSocket held = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			String service = "<license_url>http://127.0.0.1:" + freePort() + "/license-api/v1/</license_url></server_prefs>";
			Files.write(home.resolve("prefs.XML"), prefs(held.getLocalPort()).replace("</server_prefs>", service).getBytes("UTF8"));
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-license", "a-token");
			pb.directory(home.toFile());
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try {
				String out = new String(p.getInputStream().readAllBytes(), "UTF8");
				assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
				assertEquals(1, p.exitValue(), out);
				assertTrue(out.indexOf("{\"ok\":false") >= 0, out);
				String log = read(home.resolve("logs/server.log"));
				assertTrue(log.indexOf("Activation refused") > 0, log);
				assertTrue(log.indexOf("could not be opened") < 0 && log.indexOf("Server started on port") < 0, log);
			} finally {
				p.destroyForcibly();
			}
		}
	}

	/** When stop_server returns, the server's timer has ended: no tick of a stopped server writes into its folder. */
	@Test
	public void stopEndsTheTimer(@TempDir Path home) throws Exception {
		System.setProperty("crushmft.prefs", home + "/");
		System.setProperty("crushmft.users", home + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("log_location", home + "/logs/server.log");
		settings.put("jobs_location", home + "/");
		settings.put("activity_path", home + "/activity/");
		settings.put("server_list", new Vector());
		ServerStatus server = new ServerStatus(false, settings);
		ServerSessionHTTPTest.noLicenceTicks();
		assertTrue(server.timer.isAlive());
		server.stop_server();
		assertFalse(server.timer.isAlive());
	}

	static String prefs(int port) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\"><server_list type=\"vector\"><server_list_subitem type=\"properties\">"
				+ "<serverType>HTTP</serverType><ip>127.0.0.1</ip><port>" + port + "</port><linkedServer>MainUsers</linkedServer><enabled>true</enabled>"
				+ "</server_list_subitem></server_list></server_prefs>\n";
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void run(Path home, int port) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-d");
		pb.directory(home.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(home.resolve("out.txt").toFile());
		Process p = pb.start();
		try {
			Path log = home.resolve("logs/server.log");
			for (int x = 0; x < 300 && read(log).indexOf("Server started on port 127.0.0.1:" + port) < 0; x++)
				Thread.sleep(100);
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes("UTF8"));
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8")).readLine().startsWith("HTTP/1.1 "));
			s.close();
			File quit = home.resolve("crushmft_quit").toFile();
			assertTrue(quit.createNewFile());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the server did not stop");
			assertEquals(0, p.exitValue());
			assertFalse(quit.exists());
		} finally {
			p.destroyForcibly();
		}
	}

	static String read(Path p) throws Exception {
		return p.toFile().exists() ? new String(Files.readAllBytes(p), "UTF8") : "";
	}
}
