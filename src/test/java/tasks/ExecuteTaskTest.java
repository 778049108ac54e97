package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExecuteTaskTest {

	/** Execute runs the command with the item's variables and keeps its output in the item; a non-zero exit fails it. */
	@Test
	public void executeRunsTheCommandPerItem(@TempDir Path home) throws Exception {
		Vector items = new Vector();
		items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("a.txt"), "a".getBytes()).toFile()));
		Properties info = JobRuns.run(home, "execute", items, JobRuns.task("1", "Execute", null, "command", "sh", "argument", "-c,echo {name} seen"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Properties item = (Properties) ((Vector) info.get("newItems")).elementAt(0);
		assertEquals("a.txt seen\n", item.getProperty("execute_log"));
		assertEquals("0", item.getProperty("execute_exit_code"));

		info = JobRuns.run(home, "execute_fails", new Vector(), JobRuns.task("1", "Execute", null, "command", "sh", "argument", "-c,exit 3"));
		assertEquals("completed-errors", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertTrue(JobRuns.log(info).indexOf("exit code 3") > 0);
	}
}
