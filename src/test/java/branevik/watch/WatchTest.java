package branevik.watch;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AI Watch in the server (started with it): the error lines its log writes are checked, and a
 * fault found there is sent to its channels: a webhook (a local HTTP server) and mail (a local SMTP
 * sink).
 */
public class WatchTest {
	@TempDir
	static File dir;

	@Test
	public void anErrorRepeatingInTheLogGoesToItsChannels() throws Exception {
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
		hook.createContext("/", x -> {
			String b = x.getRequestHeaders().getFirst("X-CrushMFT-Signature") + " " + new String(x.getRequestBody().readAllBytes(), "UTF8");
			x.sendResponseHeaders(204, -1);
			x.close();
			got.add(b);
		});
		hook.start();
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			System.setProperty("crushmft.users", dir.getPath() + "/users/");
			System.setProperty("crushmft.prefs", dir.getPath() + "/");
			Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
			settings.put("server_list", new Vector());
			settings.put("log_location", dir.getPath() + "/logs/server.log");
			settings.put("ai_watch_enabled", "true");
			settings.put("ai_watch_ai_notes", "false");
			settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
			settings.put("smtp_from", "server@example.com");
			Properties channel = new Properties();
			channel.put("id", "c1");
			channel.put("name", "hook");
			channel.put("type", "webhook");
			channel.put("url", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook");
			channel.put("secret", "s3cret");
			channel.put("owner_root", "true");
			Vector channels = new Vector();
			channels.addElement(channel);
			Properties mail = new Properties();
			mail.put("id", "c2");
			mail.put("type", "email");
			mail.put("to", "ops@example.com");
			channels.addElement(mail);
			settings.put("ai_watch_channels", channels);
			new ServerStatus(false, settings);
			for (int x = 0; x < 50; x++)
				Log.log("SERVER", 0, "Upload of /home/f" + x + ".txt failed: disk error " + (1000 + x));
			String body = got.poll(30, TimeUnit.SECONDS);
			assertNotNull(body, "no notice came");
			assertTrue(body.startsWith("sha256="), body);
			assertTrue(body.indexOf("An error repeats in the log") >= 0 && body.indexOf("disk error") >= 0 && body.indexOf(InetAddress.getLocalHost().getHostName()) >= 0, body);
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals("[AI Watch] WARN: An error repeats in the log", smtp.getReceivedMessages()[0].getSubject());
		} finally {
			smtp.stop();
			hook.stop(0);
		}
	}

	/** A problem seen again under a key longer than 300 characters counts on its open finding. */
	@Test
	public void aProblemWithALongKeySeenTwiceIsOneFinding() throws Exception {
		WatchStore.test_folder = dir.getPath() + "/findings/";
		// a day back, so no incident of the other test is joined
		Findings.test_now = System.currentTimeMillis() - 86400000L;
		try {
			String key = "burst:" + "Download of /home/reports/{N}.csv failed: ".repeat(10);
			Properties first = Findings.raise("logs", key, "warn", "A long error", "", null, false);
			Properties again = Findings.raise("logs", key, "warn", "A long error", "", null, false);
			assertEquals(first.getProperty("id"), again.getProperty("id"));
			assertEquals("2", again.getProperty("count"));
		} finally {
			// the lists are read again by the next user, without this finding
			synchronized (Findings.class) {
				Findings.findings = null;
				Findings.incidents = null;
			}
			Findings.test_now = 0;
			WatchStore.test_folder = null;
		}
	}
}
