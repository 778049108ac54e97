package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KillTaskTest {

	/** A Kill ends the run: it is cancelled, and the task after it never runs. */
	@Test
	public void killEndsTheRun(@TempDir Path home) throws Exception {
		Path out = home.resolve("out.txt");
		Properties info = JobRuns.run(home, "kill", new Vector(), JobRuns.task("1", "Kill", "2"),
				JobRuns.task("2", "WriteFile", null, "destPath", "file://" + out.toAbsolutePath(), "file_content", "too far"));
		assertEquals("cancelled", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertFalse(Files.exists(out));
	}
}
