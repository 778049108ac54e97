/*
 * Starts an unlicensed server on a free port with a minimal prefs file, then reads its server log
 * for the job engine's refusal and checks that no jobs/orchestrator directory was made.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JobEngineGateTest {

	/** Unlicensed, BraneVik -d starts without its job engine and logs the licence's refusal. */
	@Test
	public void unlicensedServerRefusesItsJobEngine(@TempDir Path home) throws Exception {
		int port = ServerStatusTest.freePort();
		java.nio.file.Files.write(home.resolve("prefs.XML"), ServerStatusTest.prefs(port).getBytes("UTF8"));
		ServerStatusTest.run(home, port);
		String log = ServerStatusTest.read(home.resolve("logs/server.log"));
		// indexOf must be above 0, so the refusal has to appear after some earlier log text, not
		// at the very start of the log.
		assertTrue(log.indexOf("The job engine was not started: This server has no license yet") > 0, log);
		assertFalse(home.resolve("jobs/orchestrator").toFile().exists());
	}
}
