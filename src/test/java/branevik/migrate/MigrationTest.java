package branevik.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branevik.handlers.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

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
}
