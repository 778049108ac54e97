package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HttpTaskTest {

	/** An Http task posts its body with the bearer token of its OAuth connection profile; the answer goes in the item. */
	@Test
	public void httpPostsWithTheOAuthToken(@TempDir Path home) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Vector calls = new Vector();
		http.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), "UTF8");
			calls.addElement(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Authorization") + " " + body);
			byte[] b = (x.getRequestURI().getPath().equals("/token") ? "{\"access_token\":\"tok2\",\"expires_in\":60}" : "accepted " + body).getBytes("UTF8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		String users = home.toAbsolutePath() + "/users/";
		String old_users = System.getProperty("crushmft.users");
		System.setProperty("crushmft.users", users);
		try {
			int port = http.getAddress().getPort();
			Properties profile = new Properties();
			profile.put("url", "oauth://app2:pw@127.0.0.1:" + port + "/token");
			Vector server = new Vector();
			server.addElement(profile);
			new File(users + "ConnectionProfiles/api/VFS").mkdirs();
			Common.writeXMLObject(users + "ConnectionProfiles/api/VFS/server", server, "VFS");
			Vector items = new Vector();
			items.addElement(JobRuns.item(java.nio.file.Files.write(home.resolve("a.txt"), "a".getBytes()).toFile()));
			Properties info = JobRuns.run(home, "http", items, JobRuns.task("1", "Http", null, "destUrl", "http://127.0.0.1:" + port + "/hook", "httpMethod", "POST",
					"post", "file={name}", "http_auth_type", "oauth", "http_oauth_profile", "api", "maxFiles", "100", "delay", "0"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals("POST /hook Bearer tok2 file=a.txt", calls.lastElement());
			assertEquals("accepted file=a.txt", ((Properties) ((Vector) info.get("newItems")).elementAt(0)).getProperty("http_response_log"), JobRuns.log(info));
		} finally {
			if (old_users == null)
				System.clearProperty("crushmft.users");
			else
				System.setProperty("crushmft.users", old_users);
			http.stop(0);
		}
	}

	/** An Http task's AWS signature covers a path with an escaped name as S3 reads it, so the server's own S3 check takes it. */
	@Test
	public void awsSignatureCoversAnEscapedPath(@TempDir Path home) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Vector calls = new Vector();
		http.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			Properties headers = new Properties();
			for (String k : x.getRequestHeaders().keySet())
				headers.put(k.toUpperCase(), x.getRequestHeaders().getFirst(k));
			branevik.server.S3Auth.Result a = branevik.server.S3Auth.check(new branevik.server.S3Request(x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + " HTTP/1.1", headers, ""));
			calls.addElement(x.getRequestURI().getRawPath() + " " + a.ok + " " + a.error_code);
			x.sendResponseHeaders(a.ok ? 200 : 403, -1);
			x.close();
		});
		http.start();
		try {
			Vector items = new Vector();
			items.addElement(JobRuns.item(java.nio.file.Files.write(home.resolve("a.txt"), "a".getBytes()).toFile()));
			Properties info = JobRuns.run(home, "aws", items, JobRuns.task("1", "Http", null, "destUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/bucket/my%20report.txt", "httpMethod", "PUT",
					"post", "hello", "http_auth_type", "aws", "aws_access_key", "admin~pw", "aws_secret_key", Common.encryptDecrypt("pw", true), "aws_service", "s3", "maxFiles", "100", "delay", "0"));
			assertEquals("/bucket/my%20report.txt true ", calls.lastElement(), JobRuns.log(info));
		} finally {
			http.stop(0);
		}
	}

	/** A queued Http task whose retry got through queues nothing for the next run to send again. */
	@Test
	public void httpRetryThatGotThroughIsNotReplayed(@TempDir Path home) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Vector calls = new Vector();
		http.createContext("/", x -> {
			calls.addElement(new String(x.getRequestBody().readAllBytes(), "UTF8"));
			x.sendResponseHeaders(calls.size() == 1 ? 500 : 200, -1);
			x.close();
		});
		http.start();
		try {
			Vector items = new Vector();
			items.addElement(JobRuns.item(java.nio.file.Files.write(home.resolve("a.txt"), "a".getBytes()).toFile()));
			for (int x = 0; x < 2; x++) {
				Properties info = JobRuns.run(home, "httpqueue", items, JobRuns.task("1", "Http", null, "name", "Http1_QUEUE", "destUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook",
						"httpMethod", "POST", "post", "file={name}", "retries", "1", "retry_delay", "0", "maxFiles", "100", "delay", "0"));
				assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			}
			// the first post failed and its retry got through; the second run posts once
			assertEquals(3, calls.size());
		} finally {
			http.stop(0);
		}
	}

	/** A queued Http task whose file upload failed queues nothing for the next run to send with an empty body. */
	@Test
	public void failedFileUploadIsNotReplayedEmpty(@TempDir Path home) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final Vector calls = new Vector();
		http.createContext("/", x -> {
			calls.addElement(new String(x.getRequestBody().readAllBytes(), "UTF8"));
			x.getResponseHeaders().add("Connection", "close");
			x.sendResponseHeaders(calls.size() == 1 ? 500 : 200, -1);
			x.close();
		});
		http.start();
		try {
			Vector items = new Vector();
			items.addElement(JobRuns.item(java.nio.file.Files.write(home.resolve("a.txt"), "a".getBytes()).toFile()));
			Properties info = null;
			for (int x = 0; x < 2; x++)
				info = JobRuns.run(home, "httpqueuefile", items, JobRuns.task("1", "Http", null, "name", "Http1_QUEUE", "destUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook",
						"httpMethod", "PUT", "post", "{file}", "retry_delay", "0", "maxFiles", "100", "delay", "0"));
			// the first upload failed; the second run uploads the file again and nothing else
			assertEquals("[a, a]", calls.toString(), JobRuns.log(info));
		} finally {
			http.stop(0);
		}
	}
}
