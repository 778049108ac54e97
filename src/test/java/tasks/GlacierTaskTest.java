package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GlacierTaskTest {

	void answer(HttpExchange x, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF8");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}

	/** A Glacier job starts the vault's inventory job (signed), and once it succeeded records each archive under the glacier root. */
	@Test
	public void glacierRecordsTheVaultsInventory(@TempDir Path home) throws Exception {
		// a stand-in for Glacier's REST API, on loopback
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Vector calls = new Vector();
		http.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			calls.addElement(x.getRequestMethod() + " " + path);
			String auth = "" + x.getRequestHeaders().getFirst("Authorization");
			if (!auth.startsWith("AWS4-HMAC-SHA256 Credential=AKID/") || auth.indexOf("/glacier/aws4_request") < 0)
				answer(x, 403, "{\"code\":\"AccessDenied\"}");
			else if (x.getRequestMethod().equals("POST") && path.equals("/-/vaults/vault1/jobs")) {
				x.getResponseHeaders().set("x-amz-job-id", "JOB1");
				answer(x, 202, "");
			} else if (path.equals("/-/vaults/vault1/jobs/JOB1"))
				answer(x, 200, "{\"StatusCode\":\"Succeeded\"}");
			else if (path.equals("/-/vaults/vault1/jobs/JOB1/output"))
				answer(x, 200, "{\"ArchiveList\":[{\"ArchiveId\":\"arc1\",\"ArchiveDescription\":\"docs/a.txt\",\"CreationDate\":\"2026-01-02T03:04:05Z\",\"Size\":5}]}");
			else
				answer(x, 404, "{}");
		});
		http.start();
		String old_root = System.getProperty("crushmft.glacier_root");
		System.setProperty("crushmft.glacier_root", home.resolve("glacier").toAbsolutePath() + "/");
		try {
			Properties info = JobRuns.run(home, "glacier", new Vector(), JobRuns.task("1", "Glacier", null, "url", "glacier://AKID:secret@127.0.0.1:" + http.getAddress().getPort() + "/vault1/"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals("JOB1", JobRuns.tracker(info).getProperty("amazon_job_id"));
			Properties record = new Properties();
			record.load(Files.newInputStream(home.resolve("glacier/vault1/docs/a.txt")));
			assertEquals("arc1", record.getProperty("archiveId"));
			Properties item = (Properties) ((Vector) info.get("newItems")).elementAt(0);
			assertEquals("5", item.getProperty("size"));
			assertEquals("" + home.resolve("glacier/vault1/docs/a.txt").toFile().lastModified(), item.getProperty("modified"));
			assertEquals("[POST /-/vaults/vault1/jobs, GET /-/vaults/vault1/jobs/JOB1, GET /-/vaults/vault1/jobs/JOB1/output]", "" + calls);
			// waiting for an inventory job that already succeeded records its archives too
			System.setProperty("crushmft.glacier_root", home.resolve("glacier2").toAbsolutePath() + "/");
			info = JobRuns.run(home, "glacierwait", new Vector(), JobRuns.task("1", "Glacier", null, "url", "glacier://AKID:secret@127.0.0.1:" + http.getAddress().getPort() + "/vault1/", "wait_till_complete", "true"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertTrue(Files.exists(home.resolve("glacier2/vault1/docs/a.txt")), JobRuns.log(info));
		} finally {
			if (old_root == null)
				System.clearProperty("crushmft.glacier_root");
			else
				System.setProperty("crushmft.glacier_root", old_root);
			http.stop(0);
		}
	}
}
