package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.json.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerStatusTest {

	/** BraneVik -d in an empty folder: the settings are written, the log says it started, crushmft_quit stops it. */
	@Test
	public void startWritesSettingsAndQuitStops(@TempDir Path home) throws Exception {
		run(home, "logs/server.log");
		String prefs = new String(Files.readAllBytes(home.resolve("prefs.XML")), "UTF8");
		assertTrue(prefs.indexOf("<server_list type=\"vector\">") > 0, prefs);
		assertTrue(read(home.resolve("logs/server.log")).indexOf("Server stopped.") > 0);
		// No licence ships: the server says it serves admin-site logins only.
		assertTrue(read(home.resolve("logs/server.log")).indexOf("Licence: unlicensed") > 0);

		// A second start reads the changed setting back: the log goes where prefs.XML now says.
		Files.write(home.resolve("prefs.XML"), prefs.replace("./logs/server.log", "./logs/second.log").getBytes("UTF8"));
		run(home, "logs/second.log");
	}

	/** -panel_engine answers a framed command on stdout and ends with stdin. */
	@Test
	public void panelEngineAnswersFramesAndStopsAtEndOfInput(@TempDir Path home) throws Exception {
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
			assertTrue(home.resolve("prefs.XML").toFile().exists());
			p.getOutputStream().close();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the engine did not stop");
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	static void run(Path home, String log) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-d");
		pb.directory(home.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(home.resolve("out.txt").toFile());
		Process p = pb.start();
		try {
			for (int x = 0; x < 300 && read(home.resolve(log)).indexOf("Server started.") < 0; x++)
				Thread.sleep(100);
			assertTrue(read(home.resolve(log)).indexOf("Server started.") > 0, read(home.resolve("out.txt")));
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
