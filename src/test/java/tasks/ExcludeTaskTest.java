package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExcludeTaskTest {

	/** An Exclude drops the items its filter matches; the next task gets the others. */
	@Test
	public void excludeDropsMatchingItems(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Vector items = new Vector();
		for (String n : new String[] { "a.txt", "b.tmp", "c.txt" })
			items.addElement(JobRuns.item(Files.write(in.resolve(n), n.getBytes()).toFile()));
		Properties info = JobRuns.run(home, "exclude", items, JobRuns.task("1", "Exclude", null, "sourceFilter", "*.tmp"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Vector out = (Vector) info.get("newItems");
		assertEquals(2, out.size());
		for (int x = 0; x < out.size(); x++)
			assertTrue(((Properties) out.elementAt(x)).getProperty("name").endsWith(".txt"));
	}
}
