package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BreakpointTaskTest {

	/** A Breakpoint pauses the run; resumed, it goes on with the next task. */
	@Test
	public void breakpointPausesUntilResumed(@TempDir Path home) throws Exception {
		Path out = home.resolve("after.txt");
		Thread run = JobRuns.start(home, "breakpoint", new Vector(), JobRuns.task("1", "Breakpoint", "2"),
				JobRuns.task("2", "WriteFile", null, "destPath", "file://" + out.toAbsolutePath(), "file_content", "resumed"));
		Properties tracker = JobRuns.waitFor("breakpoint", "paused");
		Thread.sleep(700);
		assertFalse(Files.exists(out));
		tracker.put("status", "running");
		run.join(20000);
		Properties info = (Properties) JobRuns.ran.get("breakpoint");
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertEquals("resumed", new String(Files.readAllBytes(out)));
	}
}
