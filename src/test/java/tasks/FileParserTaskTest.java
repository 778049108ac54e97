package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileParserTaskTest {

	/** A JSON array becomes an item of each object; a value that would replace a protected field (url) is dropped. */
	@Test
	public void fileParserPutsTheFilesValuesInItems(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Vector items = new Vector();
		items.addElement(JobRuns.item(Files.write(in.resolve("orders.json"), "[{\"order\":\"1\"},{\"order\":\"2\",\"url\":\"file:///etc/passwd\"}]".getBytes()).toFile()));
		Properties info = JobRuns.run(home, "fileparser", items, JobRuns.task("1", "FileParser", null, "parse_type", "json"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Vector out = (Vector) info.get("newItems");
		assertEquals(2, out.size());
		assertEquals("1", ((Properties) out.elementAt(0)).getProperty("order"));
		assertEquals("2", ((Properties) out.elementAt(1)).getProperty("order"));
		assertTrue(((Properties) out.elementAt(1)).getProperty("url").endsWith("/orders.json"));
	}
}
