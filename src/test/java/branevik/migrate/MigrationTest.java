package branevik.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branevik.handlers.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import branevik.server.daemon.GenericServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MigrationTest {

	/** An old install folder: its jar, its prefs naming itself as the jobs' place (jobs_location holds jobs/), one job file */
	static File legacy(File dir) throws Exception {
		File old = new File(dir, "BraneVik");
		new File(old, "jobs/nightly").mkdirs();
		Files.write(new File(old, "BraneVik.jar").toPath(), new byte[] { 'P', 'K', 5, 6 });
		Files.write(new File(old, "jobs/nightly/job.XML").toPath(), "<job/>".getBytes("UTF8"));
		Properties prefs = new Properties();
		prefs.put("jobs_location", old.getCanonicalPath() + "/");
		Common.writeXMLObject(new File(old, "prefs.XML").getPath(), prefs, "server_prefs");
		return old;
	}

	/** --copy: the settings that named the old folder name this one, the old folder is unchanged, and the reports are written */
	@Test
	public void aCopyRewritesThePathsIntoThisFolder(@TempDir File dir) throws Exception {
		File old = legacy(dir), v27 = new File(dir, "CrushMFT");
		v27.mkdirs();
		System.setProperty("crushmft.migration.engine_wait_secs", "20");
		Migration.run(old, v27, false, true, false, false, new Copier.Options());
		Properties copied = Engine.prefs(new File(v27, "prefs.XML"));
		assertEquals(v27.getCanonicalPath() + "/", copied.getProperty("jobs_location"));
		assertTrue(String.join("\n", Migration.last.copy.rewriter.changed).contains("jobs_location"), String.join("\n", Migration.last.copy.rewriter.changed));
		assertTrue(new File(v27, "jobs/nightly/job.XML").isFile());
		assertEquals(old.getCanonicalPath() + "/", Engine.prefs(new File(old, "prefs.XML")).getProperty("jobs_location"));
		assertTrue(Migration.last.json_file.isFile() && Migration.last.html_file.isFile());
	}

	/** The copy never goes into the old folder itself */
	@Test
	public void aFolderInsideTheOldCopyIsRefused(@TempDir File dir) throws Exception {
		File old = legacy(dir);
		assertEquals(Migration.REFUSED, Migration.run(old, new File(old, "v27"), false, true, false, false, new Copier.Options()));
		assertTrue(!new File(old, "v27/migration").exists());
	}

	/** A rehearsal's listener takes the address and port Rehearsal gives it, not the old server's, and they are recorded */
	@Test
	public void aRehearsalListensOnItsOwnPort(@TempDir File dir) throws Exception {
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "lookup");
		item.put("port", "8080");
		String home = System.getProperty("crushmft.home");
		System.setProperty("crushmft.home", dir.getPath() + "/");
		System.setProperty("crushmft.migration.rehearsal", "true");
		try {
			GenericServer s = new GenericServer(item);
			s.init();
			assertEquals("127.0.0.1", s.listen_ip);
			assertNotEquals(8080, s.listen_port);
			String ports = new String(Files.readAllBytes(new File(dir, "migration/rehearsal_ports.txt").toPath()), "UTF8");
			assertTrue(ports.contains("HTTP lookup:8080 -> 127.0.0.1:" + s.listen_port + "\n"), ports);
		} finally {
			System.clearProperty("crushmft.migration.rehearsal");
			if (home == null) System.clearProperty("crushmft.home");
			else System.setProperty("crushmft.home", home);
		}
	}

	/** The shipped crushmft_init.sh, set for this folder by the cutover (folder, memory, the DMZ's start, the old switches), still runs */
	@Test
	public void theStartScriptIsSetForThisFolder(@TempDir File dir) throws Exception {
		File script = new File(dir, "crushmft_init.sh");
		Files.copy(new File("crushmft_init.sh").toPath(), script.toPath());
		Cutover c = new Cutover(null, dir, false, new Cutover.Options());
		c.start_args = "-dmz 9000";
		java.util.Vector<String> switches = new java.util.Vector<>();
		switches.add("-Dcrushftp.x=1");
		c.prepareScript(script, "2048", switches);
		String t = new String(Files.readAllBytes(script.toPath()), "UTF8");
		assertTrue(t.contains("\nCRUSH_DIR=\"" + dir.getCanonicalPath() + "/\"\n"), t);
		assertTrue(t.contains("\nJAVA_OPTS=\"-Xmx2048m -Dcrushftp.x=1\"\n"), t);
		assertTrue(t.contains("\nSTART_ARGS=\"-dmz 9000\"\n"), t);
		Process p = new ProcessBuilder("sh", script.getPath(), "status").redirectErrorStream(true).start();
		assertEquals("not running", new String(p.getInputStream().readAllBytes(), "UTF8").trim());
		assertEquals(3, p.waitFor());
	}

	/** A start whose JVM ends at once (here it finds no BraneVik.jar) says that it failed, with the console's last lines, and keeps no pid */
	@Test
	public void aStartWhoseJvmEndsAtOnceSaysItFailed(@TempDir File dir) throws Exception {
		File script = new File(dir, "crushmft_init.sh");
		String text = new String(Files.readAllBytes(new File("crushmft_init.sh").toPath()), "UTF8");
		Files.write(script.toPath(), text.replace("\nJAVA=\"java\"\n", "\nJAVA=\"" + System.getProperty("java.home") + "/bin/java\"\n").getBytes("UTF8"));
		Process p = new ProcessBuilder("sh", script.getPath(), "start").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF8");
		assertTrue(out.startsWith("the start failed") && out.contains("Unable to access jarfile"), out);
		assertEquals(1, p.waitFor());
		assertTrue(!new File(dir, "crushmft.pid").exists());
	}
}
