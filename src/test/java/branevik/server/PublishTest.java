package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserEvents;
import branevik.handlers.UserTools;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A share (command=publish) of the admin's file, and a sign-in with its id and password. */
public class PublishTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("temp_accounts_path", dir.getPath() + "/TempAccounts/");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static String post(String cookie, String form) throws Exception {
		return ServerSessionHTTPTest.function(http, "x", cookie, form);
	}

	/** The admin's share of /home/report.txt ending at expire, made behind the licence (unlicensed, the web command is refused): {id, password, answer}. */
	static String[] publish(String expire) throws Exception {
		return publish(expire, "paths=%2Fhome%2Freport.txt&publishType=copy");
	}

	static String[] publish(String expire, String fields) throws Exception {
		String r = post(null, "command=login&username=admin&password=secret1");
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		String form = fields + "&sendEmail=false&baseUrl=http%3A%2F%2F127.0.0.1%2F&expire=" + Common.url_encode(expire);
		assertTrue(post(cookie, "command=publish&" + form + "&c2f=" + c2f).indexOf("<response>ERROR: This server has no license yet, so sharing links is not available.") > 0);
		r = AdminControls.publish(form(form), (SessionCrush) branevik.handlers.SharedSession.find("branevik.sessions").get(cookie));
		return new String[] { r.replaceAll("(?s).*<username>(.*)</username>.*", "$1"), r.replaceAll("(?s).*<password>(.*)</password>.*", "$1"), r };
	}

	@Test
	public void aShareOfAFileSignsInWithItsIdAndPasswordUntilItEnds() throws Exception {
		Files.write(new File(dir, "admin/report.txt").toPath(), "shared bytes".getBytes("UTF8"));
		String[] share = publish("12/31/2099 18:00");
		assertTrue(share[2].indexOf("%7Bshare_complete%7D") > 0, share[2]);
		assertEquals("shared bytes", new String(Files.readAllBytes(new File(dir, "TempAccounts/storage/" + share[0] + "/report.txt").toPath()), "UTF8"));
		assertTrue(share[2].indexOf("<url>http%3A%2F%2F" + share[0] + "%3A" + share[1] + "%40127.0.0.1%2F</url>") > 0, share[2]);
		// over the web port the password is taken, and the unlicensed server refuses a share as it does every non-admin
		assertTrue(post(null, "command=login&username=" + share[0] + "&password=" + share[1]).indexOf("<message>This server has no license yet</message>") > 0);
		assertTrue(post(null, "command=login&username=" + share[0] + "&password=wrong").indexOf("<message>Access denied.</message>") > 0);
		// behind the licence: the share's account and its VFS
		SessionCrush s = session();
		assertTrue(s.verify_user(share[0], share[1], false, true), s.uiSG("lastLog"));
		s.setupRootDir(null, false);
		assertEquals("/", s.SG("root_dir"));
		RETR_handler retr = new RETR_handler();
		s.retr_files_pool_used.addElement(retr);
		assertEquals("shared bytes", new String(retr.start(s, "/report.txt", 0).getInputStream().readAllBytes(), "UTF8"));
		assertFalse(session().verify_user(share[0], "wrong", false, true));

		String[] ended = publish("01/01/2000 00:00");
		SessionCrush late = session();
		assertFalse(late.verify_user(ended[0], ended[1], false, true));
		assertEquals("Account expired.", late.uiSG("lastLog"));
	}

	/**
	 * A share of a folder with upload notices: unlicensed its uploads run none of its events; behind
	 * the licence two uploads go out in one mail to its address once its idle time has passed.
	 */
	@Test
	public void aSharesUploadNoticesGoOutInOneMailOnceIdle() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
			ServerStatus.server_settings.put("smtp_from", "server@example.com");
			offerNotices();
			new File(dir, "admin/drop").mkdirs();
			String[] share = publish("12/31/2099 18:00", "paths=%2Fhome%2Fdrop%2F&publishType=reference&allowUploads=true&share_notify_uploads=true&share_notify_to=owner%40example.com");
			// behind the licence: the share's login as login_user_pass makes it
			SessionCrush s = session();
			s.uiPUT("user_name", share[0]);
			assertTrue(s.verify_user(share[0], share[1], false, true), s.uiSG("lastLog"));
			s.setupRootDir(null, false);
			Properties event = (Properties) ((Vector) s.user.get("events")).elementAt(0);
			assertEquals("(idle_120)", event.getProperty("event_after_list"));
			event.put("event_after_list", "(idle_3)");
			long start = 0;
			for (String name : new String[] { "zero.txt", "one.txt", "two.txt" }) {
				STOR_handler stor = new STOR_handler();
				s.stor_files_pool_used.addElement(stor);
				try (java.io.OutputStream out = stor.start(s, "/drop/" + name, 0).getOutputStream()) {
					out.write(("bytes of " + name).getBytes("UTF8"));
				}
				for (int x = 0; x < 500 && !stor.active2.getProperty("active").equals("false"); x++)
					Thread.sleep(10);
				assertFalse(stor.inError, stor.stop_message);
				// unlicensed the upload runs no event; behind the licence it is handed on as the upload's end hands it
				start = System.currentTimeMillis();
				if (!name.equals("zero.txt"))
					UserEvents.run(s, "upload", new Vector(java.util.List.of(UserEvents.item(s, "/drop/" + name, null))), null);
			}
			assertEquals(0, smtp.getReceivedMessages().length);
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertTrue(System.currentTimeMillis() - start >= 3000);
			jakarta.mail.internet.MimeMessage mail = smtp.getReceivedMessages()[0];
			String body = GreenMailUtil.getBody(mail);
			assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
			assertEquals("Files were uploaded to or changed in your share " + share[0], mail.getSubject());
			assertTrue(body.contains("Share: " + share[0]) && body.contains("/drop/one.txt (") && body.contains("/drop/two.txt ("), body);
			assertFalse(body.contains("zero.txt"), body);
			Thread.sleep(1500);
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}

	/** The fields of a form as a request holds them, still URL-encoded. */
	static Properties form(String form) {
		Properties request = new Properties();
		for (String field : form.split("&"))
			request.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		return request;
	}

	/** The admin's share forms offer the notices (shareWindowNotifyVisible). */
	static void offerNotices() throws Exception {
		Properties admin = UserTools.ut.getUser("MainUsers", "admin", false), visible = new Properties();
		visible.put("key", "shareWindowNotifyVisible");
		visible.put("value", "true");
		admin.put("web_customizations", new Vector(java.util.List.of(visible)));
		UserTools.writeUser("MainUsers", "admin", admin);
	}

	/** A share's notice address edited by its owner (editTempAccount, refused unlicensed): behind the licence its notices go to the new address, one that is no address is answered, and an admin's save without the notices keeps them. */
	@Test
	public void aSharesNoticeAddressEditedByItsOwnerIsTheOneNotified() throws Exception {
		offerNotices();
		new File(dir, "admin/box").mkdirs();
		String[] share = publish("12/31/2099 18:00", "paths=%2Fhome%2Fbox%2F&publishType=reference&share_notify_uploads=true&share_notify_to=owner%40example.com");
		String r = post(null, "command=login&username=admin&password=secret1"), cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		String edit = "tempUsername=" + share[0] + "&share_notify_uploads=true&share_notify_to=";
		assertTrue(post(cookie, "command=editTempAccount&" + edit + "new%40example.com&c2f=" + r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1")).indexOf("no license yet") > 0);
		SessionCrush s = (SessionCrush) branevik.handlers.SharedSession.find("branevik.sessions").get(cookie);
		assertTrue(ServerSessionAJAX.editShare(form(edit + "new%40example"), s).indexOf("Error: Notifications need plain email addresses") > 0);
		ServerSessionAJAX.editShare(form(edit + "new%40example.com"), s);
		// an admin's save of the share that leaves the notices out keeps them
		Properties lr = form("tempaccount_user=" + share[0] + "&info=" + Common.url_encode("<INFO type=\"properties\"><expire>12/31/2099 18:00</expire></INFO>"));
		assertEquals(AdminControls.SHARE_DONE, AdminControls.addTempAccount(lr, "(CONNECT)"));
		Properties event = (Properties) ((Vector) AdminControls.shareUser("MainUsers", share[0]).get("events")).elementAt(0);
		assertEquals("new@example.com", event.getProperty("to"));
	}

	static SessionCrush session() {
		Properties server_item = new Properties();
		server_item.put("serverType", "HTTP");
		server_item.put("linkedServer", "MainUsers");
		server_item.put("port", "0");
		return new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "127.0.0.1_0", server_item);
	}
}
