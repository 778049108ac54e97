package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WriteFileTaskTest {

	/** WriteFile writes its text with the item's values, then another adds to it; the file written joins the items. */
	@Test
	public void writeFileWritesAndAppends(@TempDir Path home) throws Exception {
		Vector items = new Vector();
		items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("a.txt"), "a".getBytes()).toFile()));
		String dest = "file://" + home.toAbsolutePath() + "/out/{name}.done";
		Properties info = JobRuns.run(home, "writefile", items,
				JobRuns.task("1", "WriteFile", "2", "destPath", dest, "file_content", "name={name}"),
				JobRuns.task("2", "WriteFile", null, "destPath", dest, "file_content", ", more", "write_append", "true", "sourceFilter", "*a.txt"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertEquals("name=a.txt, more", new String(Files.readAllBytes(home.resolve("out/a.txt.done"))));
		Vector out = (Vector) info.get("newItems");
		assertEquals(2, out.size());
		assertEquals("a.txt.done", ((Properties) out.elementAt(1)).getProperty("name"));
	}

	/** A job saved before connections runs its tasks in order, and a task's fail_jump names the task its failure goes to. */
	@Test
	public void anOldJobWithAFailureJumpRuns(@TempDir Path home) throws Exception {
		Vector items = new Vector();
		items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("a.txt"), "a".getBytes()).toFile()));
		String dest = "file://" + home.toAbsolutePath() + "/out/{name}.done";
		System.setProperty("crushmft.jobs_location", home.toAbsolutePath() + "/");
		System.setProperty("crushmft.log_location", home.toAbsolutePath() + "/logs/server.log");
		Files.createDirectories(home.resolve("logs"));
		Vector tasks = new Vector();
		tasks.addElement(JobRuns.task("1", "WriteFile", null, "destPath", dest, "file_content", "name={name}", "fail_jump", "WriteFile2"));
		tasks.addElement(JobRuns.task("2", "WriteFile", null, "destPath", dest, "file_content", ", more", "write_append", "true", "sourceFilter", "*a.txt"));
		Properties job = new Properties();
		job.put("scheduleName", "oldjob");
		job.put("tasks", tasks);
		Properties info = JobBroker.runLocalJob(job, "oldjob", Common.makeBoundary(20), items, null, null, null, "{scheduleName}_{id}.log", false, true);
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), String.valueOf(JobRuns.tracker(info).getProperty("error")));
		assertEquals("name=a.txt, more", new String(Files.readAllBytes(home.resolve("out/a.txt.done"))));
	}
}
