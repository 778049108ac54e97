package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SQLTaskTest {
	/** The PostgreSQL server .ci/run starts, with its test login. */
	static final String URL = System.getProperty("test.pg_url", "jdbc:postgresql://127.0.0.1:5432/branevik_test");

	/** An SQL job records each item in a table (a quote in a name stays a value), then a query's rows become items. */
	@Test
	public void sqlInsertsAndSelects(@TempDir Path home) throws Exception {
		String table = "files_" + Common.makeBoundary(8).toLowerCase();
		try (Connection c = DriverManager.getConnection(URL, "branevik_test", "branevik_test")) {
			c.createStatement().execute("CREATE TABLE " + table + " (name varchar(200), size int)");
		}
		try {
			Path in = Files.createDirectories(home.resolve("in"));
			Vector items = new Vector();
			items.addElement(JobRuns.item(Files.write(in.resolve("a.txt"), "aaa".getBytes()).toFile()));
			items.addElement(JobRuns.item(Files.write(in.resolve("o'neil.txt"), "bb".getBytes()).toFile()));
			String pass = Common.encryptDecrypt("branevik_test", true);
			Properties info = JobRuns.run(home, "sql", items,
					JobRuns.task("1", "SQL", "2", "db_url", URL, "db_user", "branevik_test", "db_pass", pass, "db_driver", "org.postgresql.Driver", "db_driver_file", "",
							"db_query", "INSERT INTO " + table + " (name, size) VALUES ('{name}', {the_file_size})"),
					JobRuns.task("2", "SQL", null, "db_url", URL, "db_user", "branevik_test", "db_pass", pass, "db_driver", "org.postgresql.Driver", "db_driver_file", "",
							"db_query", "SELECT name, size FROM " + table + " ORDER BY name", "process_first", "true"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			Vector out = (Vector) info.get("newItems");
			assertEquals(4, out.size());
			assertEquals("a.txt", ((Properties) out.elementAt(2)).getProperty("name"));
			assertEquals("o'neil.txt", ((Properties) out.elementAt(3)).getProperty("name"));
			assertEquals("2", ((Properties) out.elementAt(3)).getProperty("size"));
		} finally {
			try (Connection c = DriverManager.getConnection(URL, "branevik_test", "branevik_test")) {
				c.createStatement().execute("DROP TABLE " + table);
			}
		}
	}
}
