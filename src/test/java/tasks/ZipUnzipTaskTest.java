package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipUnzipTaskTest {

	/** A Zip of two files, then an Unzip of the zip into another folder gives them back. */
	@Test
	public void zipThenUnzip(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Path out = Files.createDirectories(home.resolve("out"));
		Files.createDirectories(home.resolve("archive"));
		Vector items = new Vector();
		items.addElement(JobRuns.item(Files.write(in.resolve("one.txt"), "one".getBytes()).toFile()));
		items.addElement(JobRuns.item(Files.write(in.resolve("two.txt"), "two two".getBytes()).toFile()));
		Properties info = JobRuns.run(home, "zipunzip", items,
				JobRuns.task("1", "Zip", "2", "filePath", "file://" + home.toAbsolutePath() + "/archive/files.zip", "internal_zip", "true"),
				JobRuns.task("2", "Unzip", null, "destPath", "file://" + out.toAbsolutePath() + "/", "sourceFilter", "*.zip", "unzip_in_folder", "false"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertTrue(Files.size(home.resolve("archive/files.zip")) > 0);
		assertEquals("one", new String(Files.readAllBytes(out.resolve("one.txt"))), JobRuns.log(info));
		assertEquals("two two", new String(Files.readAllBytes(out.resolve("two.txt"))));
	}
}
