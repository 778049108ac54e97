package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web commands on the admin's own files and account: copy_paste/cut_paste with paste_status, his email, the folders he watches. */
public class PasteTest {
	@TempDir
	static File dir;
	static int http;
	static String cookie, c2f;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("reverse_events", "true");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		PublishTest.http = http;
		String r = PublishTest.post(null, "command=login&username=admin&password=secret1");
		cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static String command(String form) throws Exception {
		String r = PublishTest.post(cookie, form + "&c2f=" + c2f);
		return Common.url_decode(r.replaceAll("(?s).*<response>(.*)</response>.*", "$1"));
	}

	/** The paste's status once it is no longer running. */
	static String ended(String id) throws Exception {
		String r = "";
		for (int x = 0; x < 100 && !(r = command("command=paste_status&id=" + id)).matches("(?s)(COMPLETED:|ERROR:).*"); x++)
			Thread.sleep(50);
		return r;
	}

	@Test
	public void pastesCopyAFolderAndMoveAFileInTheBackground() throws Exception {
		new File(dir, "admin/a/deep").mkdirs();
		new File(dir, "admin/b").mkdirs();
		Files.write(new File(dir, "admin/a/deep/x.txt").toPath(), "one".getBytes("UTF8"));
		Files.write(new File(dir, "admin/m.txt").toPath(), "two".getBytes("UTF8"));
		String id = command("command=copy_paste&names=%2Fhome%2Fa&destPath=%2Fhome%2Fb%2F");
		assertTrue(id.matches("[A-Za-z0-9]{20}"), id);
		assertTrue(ended(id).startsWith("COMPLETED:"));
		assertEquals("one", new String(Files.readAllBytes(new File(dir, "admin/b/a/deep/x.txt").toPath()), "UTF8"));
		assertTrue(new File(dir, "admin/a/deep/x.txt").isFile());
		// a finished paste is read once
		assertEquals("", command("command=paste_status&id=" + id));
		assertTrue(ended(command("command=cut_paste&names=%2Fhome%2Fm.txt&destPath=%2Fhome%2Fb%2F&newName=n.txt")).startsWith("COMPLETED:"));
		assertEquals("two", new String(Files.readAllBytes(new File(dir, "admin/b/n.txt").toPath()), "UTF8"));
		assertFalse(new File(dir, "admin/m.txt").exists());

		assertTrue(command("command=copy_paste&names=%2Fhome%2Fmissing.txt&destPath=%2Fhome%2Fb%2F").matches("ERROR: .*not found"));
		assertTrue(ended(command("command=copy_paste&names=%2Fhome%2Fa&destPath=%2Fhome%2Fa%2Fdeep%2F")).indexOf("is inside") > 0);
		assertFalse(new File(dir, "admin/a/deep/a").exists());
		assertTrue(ended(command("command=copy_paste&names=%2Fhome%2Fa&destPath=%2Fhome%2Fb%2F")).indexOf("exists") > 0);
		assertTrue(command("command=paste_cancel&id=" + id).startsWith("ERROR:"));
	}

	@Test
	public void theAccountChangesItsEmailAndTheFoldersItWatches() throws Exception {
		assertTrue(command("command=updateUserData&email=a%40example.com&current_password=wrong").startsWith("Error"));
		assertEquals("Success", command("command=updateUserData&email=a%40example.com&current_password=secret1"));
		assertEquals("a@example.com", UserTools.ut.getUser("MainUsers", "admin").getProperty("email"));

		assertEquals("ERROR: Access Denied.", command("command=saveSubscribeReverseNotificationEvents&path=%2Fhome%2F&privs=(upload)"));
		Properties button = new Properties();
		button.put("key", "(manageSubscribedEvents)");
		Vector buttons = new Vector();
		buttons.addElement(button);
		Properties changed = new Properties();
		changed.put("web_buttons", buttons);
		changed.put("subscribe_reverse_notification_event", "true");
		UserTools.ut.put_in_user_now("MainUsers", "admin", changed, false, false);
		assertEquals("", command("command=saveSubscribeReverseNotificationEvents&path=%2Fhome%2F&privs=(upload)(delete)"));
		String r = PublishTest.post(cookie, "command=getAllSubscribeReverseNotificationEvents&c2f=" + c2f);
		assertTrue(r.indexOf("<path>/home/</path>") > 0 && r.indexOf("<privs>(upload)(delete)</privs>") > 0, r);
	}
}
