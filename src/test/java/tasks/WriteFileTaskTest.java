package tasks;

import static org.junit.jupiter.api.Assertions.*;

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
}
