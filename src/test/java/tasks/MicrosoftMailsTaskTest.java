package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MicrosoftMailsTaskTest {
	final Vector calls = new Vector();

	void answer(HttpExchange x, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF8");
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}

	/** MicrosoftMails takes a token from its OAuth profile, saves the attachments of the mailbox's messages over Graph and marks them read. */
	@Test
	public void microsoftMailsSavesAttachments(@TempDir Path home) throws Exception {
		// a stand-in for the authorization server and Graph, on loopback
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			String path = x.getRequestURI().getRawPath();
			calls.addElement(x.getRequestMethod() + " " + path);
			if (path.equals("/tenant1/oauth2/v2.0/token")) {
				String form = new String(x.getRequestBody().readAllBytes(), "UTF8");
				boolean ok = form.indexOf("client_id=app1") >= 0 && form.indexOf("client_secret=s3cret") >= 0 && form.indexOf("grant_type=client_credentials") >= 0;
				answer(x, ok ? 200 : 401, ok ? "{\"access_token\":\"tok1\",\"token_type\":\"Bearer\",\"expires_in\":3600}" : "{\"error\":\"invalid_client\"}");
			} else if (!"Bearer tok1".equals(x.getRequestHeaders().getFirst("Authorization")))
				answer(x, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
			else if (path.equals("/v1.0/users/jobs%40example.com/mailFolders/Inbox/messages"))
				answer(x, 200, "{\"value\":[{\"id\":\"m1\",\"subject\":\"Invoice 8\",\"from\":{\"emailAddress\":{\"address\":\"boss@example.com\"}},\"receivedDateTime\":\"2026-01-02T03:04:05Z\",\"hasAttachments\":true}]}");
			else if (path.equals("/v1.0/users/jobs%40example.com/mailFolders/Inbox/messages/m1/attachments"))
				answer(x, 200, "{\"value\":[{\"name\":\"inv8.pdf\",\"contentBytes\":\"" + Base64.getEncoder().encodeToString("pdf bytes".getBytes()) + "\"}]}");
			else if (path.equals("/v1.0/users/jobs%40example.com/mailFolders/Inbox/messages/m1") && x.getRequestMethod().equals("PATCH"))
				answer(x, 200, "{}");
			else
				answer(x, 404, "{}");
		});
		http.start();
		String users = home.toAbsolutePath() + "/users/";
		String old_users = System.getProperty("crushmft.users");
		System.setProperty("crushmft.users", users);
		try {
			int port = http.getAddress().getPort();
			Properties profile = new Properties();
			profile.put("url", "oauth://app1:s3cret@127.0.0.1:" + port + "/tenant1/oauth2/v2.0/token");
			Vector server = new Vector();
			server.addElement(profile);
			new File(users + "ConnectionProfiles/graph/VFS").mkdirs();
			Common.writeXMLObject(users + "ConnectionProfiles/graph/VFS/server", server, "VFS");
			Path out = home.resolve("mail");
			Properties info = JobRuns.run(home, "msmails", new Vector(), JobRuns.task("1", "MicrosoftMails", null, "ms_mails_oauth_profile", "graph",
					"ms_mails_graph_url", "http://127.0.0.1:" + port + "/v1.0", "ms_mails_mailbox", "jobs@example.com", "ms_mails_download_url", "file://" + out.toAbsolutePath() + "/",
					"ms_mails_attachments", "true", "ms_mails_read", "true"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals("pdf bytes", new String(Files.readAllBytes(out.resolve("inv8.pdf"))));
			assertEquals("Invoice 8", ((Properties) ((Vector) info.get("newItems")).elementAt(0)).getProperty("mail_subject"));
			assertTrue(calls.contains("PATCH /v1.0/users/jobs%40example.com/mailFolders/Inbox/messages/m1"), "" + calls);
		} finally {
			if (old_users == null)
				System.clearProperty("crushmft.users");
			else
				System.setProperty("crushmft.users", old_users);
			http.stop(0);
		}
	}
}
