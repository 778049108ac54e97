/*
 * Starts a server that logs to a temporary file, logs two lines for user bob and flushes them,
 * then drives the troubleshoot command through save, find and build. The case id that save answers
 * ties the steps together. find answers the matching log lines as text and build writes the
 * support zip. downloadFile then yields the zip, or with part=key the names table. The zip's log
 * must hold placeholders in place of bob and his address, while the key holds the originals.
 */
package branevik.troubleshoot;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A troubleshooting case: its user's lines are found in the server's log and its support zip is
 * written with that log anonymized, the names table beside it.
 */
public class TroubleshootCommandsTest {
	@TempDir
	static File dir;

	/**
	 * Takes alternating key and value arguments, so an odd count throws; it fails the test on any
	 * error field and answers the parsed JSON map.
	 */
	static Map run(String... kv) throws Exception {
		Properties r = new Properties();
		for (int x = 0; x < kv.length; x += 2)
			r.put(kv[x], kv[x + 1]);
		Map o = (Map) JSONValue.parse(TroubleshootCommands.run("troubleshoot", r, "(CONNECT)", "admin"));
		assertNull(o.get("error"), String.valueOf(o));
		return o;
	}

	@Test
	public void bundleHoldsTheCaseLogAnonymized() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		settings.put("log_location", dir.getPath() + "/logs/server.log");
		new ServerStatus(false, settings);
		Log.log("HTTP_SERVER", 0, "[HTTP:17_4:bob:203.0.113.7] USER bob");
		Log.log("HTTP_SERVER", 0, "[HTTP:17_4:bob:203.0.113.7] Login failed: wrong password for bob");
		// Flushing puts both lines on disk before find reads the log.
		ServerStatus.thisObj.loggingProvider1.flushNow();

		// The title is sent percent-encoded; the id comes from the "case" object of the save
		// answer.
		String id = (String) ((Map) run("action", "save", "username", "bob", "title", "bob%20cannot%20log%20in").get("case")).get("id");
		Map found = run("action", "find", "id", id);
		assertTrue(String.valueOf(found.get("text")).indexOf("wrong password for bob") >= 0, String.valueOf(found));
		run("action", "build", "id", id);

		Properties download = new Properties();
		download.put("id", id);
		try (ZipFile z = new ZipFile(TroubleshootCommands.downloadFile(download))) {
			// logs/found.log is the anonymized copy of the lines found for the case.
			String log = new String(z.getInputStream(z.getEntry("logs/found.log")).readAllBytes(), "UTF8");
			assertTrue(log.indexOf("wrong password for [user_1]") >= 0 && log.indexOf("[ip_1]") >= 0, log);
			assertTrue(log.indexOf("bob") < 0 && log.indexOf("203.0.113.7") < 0, log);
		}
		// With part=key the download is the names table, which keeps the real user and address.
		download.put("part", "key");
		String key = new String(Files.readAllBytes(TroubleshootCommands.downloadFile(download).toPath()), "UTF8");
		assertTrue(key.indexOf("bob") >= 0 && key.indexOf("203.0.113.7") >= 0, key);
	}
}
