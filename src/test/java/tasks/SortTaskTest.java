package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SortTaskTest {

	/** A numeric sort takes an item without the sort variable as 0; the next task gets all items in order. */
	@Test
	public void numericSortTakesAMissingValueAsZero(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Vector items = new Vector();
		for (String n : new String[] { "b.txt", "a.txt", "c.txt" })
			items.addElement(JobRuns.item(Files.write(in.resolve(n), n.getBytes()).toFile()));
		((Properties) items.elementAt(0)).put("rank", "20");
		((Properties) items.elementAt(2)).put("rank", "3");
		Properties info = JobRuns.run(home, "sort", items, JobRuns.task("1", "Sort", null, "sort_variable", "{rank}", "sort_direction", "ascending", "sort_type", "number"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Vector out = (Vector) info.get("newItems");
		assertEquals(3, out.size());
		for (int x = 0; x < out.size(); x++)
			assertEquals(new String[] { "a.txt", "c.txt", "b.txt" }[x], ((Properties) out.elementAt(x)).getProperty("name"));
	}
}
