package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FindCopyJobTest {

	/** Issue 14's job: a Find of a folder's files and a Copy of them to another folder. */
	@Test
	public void findAndCopyBetweenFolders(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Path out = Files.createDirectories(home.resolve("out"));
		Files.write(in.resolve("one.txt"), "one".getBytes());
		Files.write(in.resolve("two.txt"), "two two".getBytes());
		Properties info = JobRuns.run(home, "findcopy", new Vector(),
				JobRuns.task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
				JobRuns.task("2", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertTrue(Files.exists(out.resolve("one.txt")), JobRuns.log(info));
		assertEquals("one", new String(Files.readAllBytes(out.resolve("one.txt"))));
		assertEquals("two two", new String(Files.readAllBytes(out.resolve("two.txt"))));
		assertTrue(Files.exists(in.resolve("one.txt")));
	}
}
