/*
 * Starts one HTTP server over a temporary users folder and, as the admin, exercises the web
 * interface's commands on files: hashes, image keywords, unzip, PGP encryption and user events.
 * start() boots ServerStatus with one HTTP port and makes the admin. It marks /home/locked/
 * view-only in the admin's VFS, waits for the port, seeds files and logs in once. Every test
 * reaches the server through command() with that one cookie and c2f token. Encryption and events
 * first show the web command refused, then call ServerSessionAJAX.pgp and UserEvents.command
 * directly on the live SessionCrush.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.UserEvents;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web interface's commands on a user's files: their hashes, keywords, unzip, PGP encryption. */
public class UserFileCommandsTest {
	@TempDir
	static File dir;
	/**
	 * Port of the HTTP server, picked free in start() and used by post().
	 */
	static int http;
	/**
	 * {CrushAuth cookie, c2f token} of the single admin login, set once in start() and reused by
	 * every test.
	 */
	static String[] session;

	@BeforeAll
	static void start() throws Exception {
		// Set before new ServerStatus below, so the users path points into the temporary folder
		// when the server is built.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		// A single HTTP port; this same Properties object is polled below for its running flag.
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		Properties virtual = UserTools.ut.getVirtualVFS("MainUsers", "admin");
		((Properties) ((Vector) virtual.get("vfs_permissions_object")).elementAt(0)).put("/home/locked/", "(view)");
		UserTools.writeVFS("MainUsers", "admin", virtual, false);
		// Waits at most 100 × 50 ms = 5 s for running to read "true"; if it never does, the loop
		// just ends and the login below fails instead.
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		new File(dir, "admin/locked").mkdirs();
		Files.write(new File(dir, "admin/a.txt").toPath(), "hello world".getBytes("UTF8"));
		Files.write(new File(dir, "admin/locked/b.txt").toPath(), "secret".getBytes("UTF8"));
		// Tiny 4×4 images in JPEG and PNG give the keyword commands real image files.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "admin/p.jpg"));
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "admin/p.png"));
		// No cookie yet; the raw answer carries both the Set-Cookie header and the c2f element.
		String r = post(null, "command=login&username=admin&password=secret1");
		// Takes the CrushAuth value up to the first ";" and the text between the c2f tags; if a
		// pattern does not match, replaceAll leaves the whole answer.
		session = new String[] { r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1") };
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	/**
	 * A null cookie sends an unauthenticated request, as the login needs.
	 */
	static String post(String cookie, String form) throws Exception {
		return ServerSessionHTTPTest.function(http, "x", cookie, form);
	}

	/** The text of a command's answer. */
	static String command(String form) throws Exception {
		// Every command sends the session cookie and appends the c2f token to its form.
		String r = post(session[0], form + "&c2f=" + session[1]);
		// Cuts the HTTP head at the first blank line, URL-decodes the body and keeps what lies
		// between the response tags, e.g. "...<response>SUCCESS</response>..." gives SUCCESS.
		return Common.url_decode(r.substring(r.indexOf("\r\n\r\n") + 4)).replaceAll("(?s).*<response>(.*)</response>.*", "$1");
	}

	@Test
	public void hashesAndKeywordsOfTheUsersFiles() throws Exception {
		// a.txt holds the 11 bytes "hello world" from start(); both answers are compared with
		// fixed hex digests of that content.
		assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", command("command=getMD5&path=/home/a.txt"));
		assertEquals("b94d27b9934d3e08a52e52d7da7dabfac484efe37a5380ee9088f7ace2efcde9", command("command=getSHA2&path=/home/a.txt"));
		assertEquals("SUCCESS", command("command=editKeywords&names=/home/p.jpg&keywords=alpha,beta"));
		// append=true adds gamma after alpha and beta, so the read-back lists all three joined by
		// comma and space.
		assertEquals("SUCCESS", command("command=editKeywords&names=/home/p.jpg&keywords=gamma&append=true"));
		assertEquals("alpha, beta, gamma", command("command=getKeywords&path=/home/p.jpg"));
		// A PNG takes keywords too; without append its set is only delta.
		assertEquals("SUCCESS", command("command=editKeywords&names=/home/p.png&keywords=delta"));
		assertEquals("delta", command("command=getKeywords&path=/home/p.png"));
		// The zip is made under admin/ after start(), with one entry in/z.txt that unzip should
		// place at admin/in/z.txt.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "admin/z.zip")))) {
			z.putNextEntry(new ZipEntry("in/z.txt"));
			z.write("zipped".getBytes("UTF8"));
		}
		// A successful unzip answers with an empty response; the result is then checked straight
		// on disk.
		assertEquals("", command("command=unzip&names=/home/z.zip"));
		assertEquals("zipped", new String(Files.readAllBytes(new File(dir, "admin/in/z.txt").toPath()), "UTF8"));
	}

	@Test
	public void filesAreEncryptedAndDecryptedInPlaceWithTheServersFileKey() throws Exception {
		// unlicensed, the web command is refused; then the code the licence guards
		assertTrue(command("command=encrypt&names=/home/a.txt").startsWith("ERROR: "));
		// The settings below name file.pub and file.key in dir, with pass1 stored through
		// encode_pass, as the server's file keys.
		com.branevik.client.Common.generateKeyPair(dir + "/file.key", 2048, 0, "pass1", "files");
		ServerStatus.server_settings.put("filePublicEncryptionKey", dir + "/file.pub");
		ServerStatus.server_settings.put("fileDecryptionKey", dir + "/file.key");
		ServerStatus.server_settings.put("fileDecryptionKeyPass", ServerStatus.thisObj.common_code.encode_pass("pass1", "DES"));
		// The live session behind the test's cookie, so pgp runs past the web command that refused
		// above.
		SessionCrush s = (SessionCrush) SharedSession.find("branevik.sessions").get(session[0]);
		File c = new File(dir, "admin/c.txt");
		Files.write(c.toPath(), "plain text".getBytes("UTF8"));
		Properties request = new Properties();
		// Names are split by an encoded CRLF; the missing second file gets its own not-found line
		// while the first is still encrypted.
		request.put("names", "/home/c.txt%0D%0A/home/none.txt");
		assertEquals("/home/c.txt encrypted.\r\n/home/none.txt: not found", ServerSessionAJAX.pgp(s, request, true));
		// Encryption happens in place: the same file no longer reads as the plain text.
		assertNotEquals("plain text", new String(Files.readAllBytes(c.toPath()), "UTF8"));
		request.put("names", "/home/c.txt");
		// Encrypting an already encrypted file is refused rather than layered, so one decryption
		// below restores it.
		assertEquals("/home/c.txt: Ignoring encryption request, already encrypted.", ServerSessionAJAX.pgp(s, request, true));
		// The third argument false decrypts, writing the original text back into the same file.
		assertEquals("/home/c.txt decrypted.", ServerSessionAJAX.pgp(s, request, false));
		assertEquals("plain text", new String(Files.readAllBytes(c.toPath()), "UTF8"));
	}

	/** A user's custom event on the paths customEvent names, its extra fields as variables; problemEvent takes its path. */
	@Test
	public void customEventRunsTheUsersCustomEvent() throws Exception {
		// unlicensed both commands answer the licence's refusal; then the code the licence guards
		assertEquals("ERROR: " + Licensing.refusal(Feature.EVENTS), command("command=customEvent&paths=/home/a.txt&reason=x"));
		// Both event commands give the same refusal text for the EVENTS feature.
		assertEquals("ERROR: " + Licensing.refusal(Feature.EVENTS), command("command=problemEvent&path=/home/a.txt"));
		// A local SMTP server on a dynamic port catches the events' mail; finally stops it even
		// when an assertion fails.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
			SessionCrush s = (SessionCrush) SharedSession.find("branevik.sessions").get(session[0]);
			Vector events = new Vector();
			// One event per action; each mails at once, filling {user_name} and {reason} and
			// repeating the LINE part for each file.
			for (String action : new String[] { "custom", "problem" }) {
				Properties event = new Properties();
				event.put("name", action + " notice");
				event.put("event_user_action_list", "(" + action + ")");
				event.put("event_now_cb", "true");
				event.put("event_action_list", "(send_email)");
				event.put("to", "audit@example.com");
				event.put("from", "server@example.com");
				event.put("subject", action + " from {user_name}");
				event.put("body", "{reason}:<LINE> {the_file_name}</LINE>");
				events.addElement(event);
			}
			s.user.put("events", events);
			Properties request = new Properties();
			request.put("paths", "/home/a.txt%0D%0A/home/p.png");
			// Paths and reason arrive URL-encoded as from the web form; the mail shows them
			// decoded.
			request.put("reason", "checked%20by%20bob");
			assertEquals("SUCCESS", UserEvents.command(s, request, "custom"));
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals("custom from admin", smtp.getReceivedMessages()[0].getSubject());
			// The reason, then the LINE part once per path: both file names follow it.
			assertEquals("checked by bob: a.txt p.png", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
			request.put("path", "/home/none.txt");
			// A missing path fails the problem event with a not-found error; the count below shows
			// no second mail went out.
			assertEquals("ERROR: /home/none.txt: not found", UserEvents.command(s, request, "problem"));
			// Gives a stray second mail time to arrive before the count is checked.
			Thread.sleep(500);
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void refusedAndMissingFiles() throws Exception {
		// locked/ is view-only from start(), so hashing b.txt is DENIED, while a missing file
		// answers UNKNOWN.
		assertEquals("DENIED", command("command=getMD5&path=/home/locked/b.txt"));
		assertEquals("UNKNOWN", command("command=getSHA2&path=/home/none.txt"));
		assertEquals("/home/a.txt: not a zip or tar file", command("command=unzip&names=/home/a.txt"));
		// One answer line per name: a.txt is refused by the rule on which files keep keywords,
		// b.txt for its view-only folder; (?s) lets .* run past the end of the first message.
		assertTrue(command("command=editKeywords&names=/home/a.txt%0D%0A/home/locked/b.txt&keywords=x").matches("(?s)/home/a.txt: keywords are kept only.*\r\n/home/locked/b.txt: bad permissions"));
	}
}
