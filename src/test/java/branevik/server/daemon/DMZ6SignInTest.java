package branevik.server.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.client.KeyboardInteractiveAuthenticator;
import com.sshtools.client.KeyboardInteractiveCallback;
import com.sshtools.client.KeyboardInteractivePrompt;
import com.sshtools.client.KeyboardInteractivePromptCompletor;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.ssh.SshConnection;

import branevik.cluster.ClusterDmz;
import branevik.handlers.Common;
import branevik.handlers.Passkeys;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.handlers.WebAuthNTest;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.server.AdminControlsTest;
import branevik.server.ServerSessionHTTPTest;
import branevik.server.ServerStatus;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-ins that the server behind two DMZs finishes, each DMZ from the program's -dmz in a
 * process of its own behind the DMZ licence (as DMZ6LinkTest starts them): a factor set up at
 * sign-in, a passkey alone or after the password, and a session of one DMZ served through the
 * other.
 */
public class DMZ6SignInTest {
	@TempDir
	static Path dir;
	static Process internal, dmz1, dmz2;
	static int http1, http2, sftp1;
	/** Erin's authenticator app (base32), which her SFTP logins ask the code of. */
	static final String ERINS_APP = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";
	static WebAuthNTest.Authenticator carols = null;

	@BeforeAll
	static void start() throws Exception {
		carols = new WebAuthNTest.Authenticator(true);
		String challenge = WebAuthN.generateChallenge();
		Vector passkeys = new Vector();
		passkeys.addElement(WebAuthN.registerFinish(carols.create(challenge, false), challenge, WebAuthNTest.RP, WebAuthNTest.ORIGINS));
		Files.createDirectories(dir.resolve("int"));
		Files.writeString(dir.resolve("int/passkeys.json"), Passkeys.toJson(passkeys));
		int port1 = DMZ6LinkTest.freePort(), port2 = DMZ6LinkTest.freePort();
		http1 = DMZ6LinkTest.freePort();
		http2 = DMZ6LinkTest.freePort();
		sftp1 = DMZ6LinkTest.freePort();
		dmz1 = DMZ6LinkTest.start(dir.resolve("dmz"), "dmz", "" + port1);
		dmz2 = DMZ6LinkTest.start(dir.resolve("dmz2"), "dmz", "" + port2);
		internal = start(dir.resolve("int"), "" + DMZ6LinkTest.freePort(), "" + port1, "" + http1, "" + DMZ6LinkTest.freePort(), "" + port2, "" + http2, "" + sftp1);
		// both DMZs serve, and their sign-ins are answered from inside (no session is opened there: the licence allows 5)
		for (int port : new int[] { http1, http2 })
			for (int x = 0; x < 600 && post(port, null, "command=login&username=nobody&password=pw1").indexOf("<message>Access denied.</message>") < 0; x++)
				Thread.sleep(200);
	}

	@AfterAll
	static void stop() {
		for (Process p : new Process[] { internal, dmz1, dmz2 })
			if (p != null)
				p.destroyForcibly();
	}

	static Process start(Path dir, String... args) throws Exception {
		Vector cmd = new Vector(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), DMZ6SignInTest.class.getName()));
		cmd.addAll(java.util.List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	/**
	 * The internal server, "<http> <dmz> <dmz http> <replication> <dmz2> <dmz2 http> <dmz sftp>",
	 * with second factors on: alice signs in with her password (her folders start at /), bob and dave must set up a factor,
	 * carol signs in with her passkey (passkeys.json) alone or after her password, where the device
	 * has to verify her and the first DMZ's page may use it, erin gives her app's code; its two DMZ
	 * ports paired by their DMZs' codes.
	 */
	public static void main(String[] a) throws Exception {
		Entitlements e = new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.DMZ), Limits.FREE, Instant.now(), null, false);
		System.setProperty("crushmft.sharedsession.port", a[3]);
		System.setProperty("crushmft.sharedsession.bindip", "127.0.0.1");
		Vector list = new Vector(java.util.List.of(ServerSessionHTTPTest.port("HTTP", Integer.parseInt(a[0]))));
		for (int x = 0; x < 2; x++) {
			Properties dmz_prefs = new Properties();
			dmz_prefs.put("server_list", new Vector(java.util.List.of(ServerSessionHTTPTest.port("HTTP", Integer.parseInt(a[2 + 3 * x])))));
			if (x == 0) {
				Properties sftp = ServerSessionHTTPTest.port("SFTP", Integer.parseInt(a[6]));
				sftp.put("ssh_rsa_enabled", "false");
				sftp.put("ssh_ed25519_enabled", "true");
				sftp.put("ssh_ed25519_key", "host_ed25519");
				((Vector) dmz_prefs.get("server_list")).addElement(sftp);
			}
			Common.writeXMLObject("./prefs_dmz" + (x + 1) + ".XML", dmz_prefs, "server_prefs");
			Properties port = ServerSessionHTTPTest.port("DMZ", Integer.parseInt(a[1 + 3 * x]));
			port.put("server_item_name", "dmz" + (x + 1));
			list.addElement(port);
		}
		Properties settings = new Properties();
		settings.put("server_list", list);
		settings.put("otp_validated_logins", "true");
		settings.put("passkey_signin", "true");
		settings.put("webauthn_origins", WebAuthNTest.ORIGIN + " http://" + WebAuthNTest.RP + ":" + a[2]);
		settings.put("webauthn_user_verification", "required");
		new ServerStatus(false, settings);
		Licensing.forTest(e);
		// erin's app secret as the app's set-up stores it
		String[][] users = { { "alice" }, { "bob", "otp_auth", "true" }, { "carol", Passkeys.KEY, Files.readString(Path.of("passkeys.json")), Passkeys.HANDLE, "Y2Fyb2wtaGFuZGxl", "passkey_signin", "true" }, { "dave", "otp_auth", "true" }, { "erin", "otp_auth", "true", "twofactor_secret", ServerStatus.thisObj.common_code.encode_pass(ERINS_APP, "DES", "") } };
		for (int x = 0; x < users.length; x++) {
			ServerSessionHTTPTest.user(users[x][0], "pw1", "");
			Properties u = UserTools.ut.getUser("MainUsers", users[x][0], false);
			for (int y = 1; y < users[x].length; y += 2)
				u.put(users[x][y], users[x][y + 1]);
			UserTools.writeUser("MainUsers", users[x][0], u);
		}
		// her home, and pics beside it
		Properties virtual = UserTools.ut.getVirtualVFS("MainUsers", "alice"), pics = new Properties(), vItem = new Properties();
		Files.createDirectories(Path.of("pics"));
		Files.writeString(Path.of("pics/p.txt"), "pic");
		vItem.put("url", new File("pics").toURI().toString());
		pics.put("name", "pics");
		pics.put("type", "FILE");
		pics.put("vItems", new Vector(java.util.List.of(vItem)));
		virtual.put("/pics", pics);
		UserTools.writeVFS("MainUsers", "alice", virtual, false);
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 600; y++) {
				try {
					String code = Files.readAllLines(Path.of("../dmz" + (x == 0 ? "" : "2") + "/config/cluster/pairing_code.txt")).get(0).substring(5).trim();
					System.out.println("paired " + ClusterDmz.pair("dmz" + (x + 1), code, "test"));
					break;
				} catch (Exception ex) {
					Thread.sleep(200);
				}
			}
		while (true) {
			if (Licensing.snapshot().state != Entitlements.State.ACTIVE)
				Licensing.forTest(e);
			Thread.sleep(100);
		}
	}

	/** A web interface command posted to a DMZ's web port from the browser at files.example.com: the whole answer. */
	static String post(int port, String cookie, String form) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("POST /WebInterface/function/ HTTP/1.1\r\nHost: " + WebAuthNTest.RP + "\r\nConnection: close\r\n" + (cookie == null ? "" : "Cookie: CrushAuth=" + cookie + "\r\n") + "Content-Length: " + form.length() + "\r\n\r\n" + form).getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		} catch (Exception e) {
			return "";
		}
	}

	static String tag(String r, String name) {
		return r.indexOf("<" + name + ">") < 0 ? "" : r.substring(r.indexOf("<" + name + ">") + name.length() + 2, r.indexOf("</" + name + ">"));
	}

	static String cookie(String r) {
		return r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
	}

	@Test
	public void aUserWhoMustSetUpTheAppDoesItOnTheDmzAndSignsInWithIt() throws Exception {
		String r = post(http1, null, "command=login&username=bob&password=pw1"), token = tag(r, "setup_token");
		assertTrue(tag(r, "setup_methods").indexOf("app") >= 0 && token.length() == 32, r);
		String begin = Common.url_decode(tag(post(http1, null, "command=setupAppBegin&setup_token=" + token), "response"));
		String secret = begin.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1").replace(" ", "");
		assertEquals("Success", tag(post(http1, null, "command=setupAppFinish&setup_token=" + token + "&code=" + AdminControlsTest.appCode(secret, 0)), "response"));
		assertEquals("bob", tag(post(http1, cookie(r), "command=login&setup_token=" + token), "username"));
		r = post(http1, null, "command=login&username=bob&password=pw1");
		assertEquals("app", tag(r, "second_factor"), r);
		assertEquals("bob", tag(post(http1, cookie(r), "command=login&otp_token=" + AdminControlsTest.appCode(secret, 1)), "username"));
	}

	@Test
	public void aPasskeyAloneSignsInThroughTheDmz() throws Exception {
		String r = post(http1, null, "command=login&passkey=true");
		String challenge = Common.url_decode(tag(r, "passkey")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1");
		assertTrue(challenge.length() > 16, r);
		String[] p = carols.get(challenge, WebAuthNTest.ORIGIN, true).split(",");
		r = post(http1, null, "command=login&userHandle=Y2Fyb2wtaGFuZGxl&rawId=" + p[0] + "&clientDataJSON=" + p[1] + "&authenticatorData=" + p[2] + "&signature=" + p[3]);
		assertEquals("carol", tag(r, "username"), r);
	}

	@Test
	public void aSessionOpenedOnOneDmzIsServedThroughTheOther() throws Exception {
		String r = post(http1, null, "command=login&username=alice&password=pw1");
		assertEquals("alice", tag(r, "username"), r);
		assertEquals("alice", tag(post(http2, cookie(r), "command=getUsername&c2f=" + tag(r, "c2f")), "response"));
		// a cookie that no DMZ holds stays signed out
		assertTrue(post(http2, "none", "command=getUsername").startsWith("HTTP/1.1 401"));
	}

	/** Erin's password on the DMZ's SFTP port is followed by her app's code, which the server behind it asks of her. */
	@Test
	public void theDmzsSftpPortAsksTheAppsCode() throws Exception {
		SshClient ssh = null;
		for (int x = 0; x < 600 && ssh == null; x++) {
			try {
				ssh = new SshClient("127.0.0.1", (Integer) sftp1, "erin", 30000L);
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		ssh.authenticate(new PasswordAuthenticator("pw1"), 30000);
		assertFalse(ssh.isAuthenticated());
		Vector asked = new Vector();
		ssh.authenticate(code("000000".equals(AdminControlsTest.appCode(ERINS_APP, 0)) ? "111111" : "000000", asked), 30000);
		assertFalse(ssh.isAuthenticated());
		assertEquals("Enter OTP/MFA challenge:", asked.elementAt(0));
		ssh.authenticate(code(AdminControlsTest.appCode(ERINS_APP, 0), asked), 30000);
		assertTrue(ssh.isAuthenticated());
		assertNotNull(new SftpClient(ssh).ls("/"));
		ssh.close();
	}

	/** Answers the keyboard-interactive questions with the code, noting the questions. */
	static KeyboardInteractiveAuthenticator code(String code, Vector asked) {
		return new KeyboardInteractiveAuthenticator(new KeyboardInteractiveCallback() {
			public void init(SshConnection con) {
			}

			public void showPrompts(String name, String instruction, KeyboardInteractivePrompt[] prompts, KeyboardInteractivePromptCompletor completor) {
				for (int x = 0; x < prompts.length; x++) {
					asked.addElement(prompts[x].getPrompt());
					prompts[x].setResponse(code);
				}
				completor.complete();
			}
		});
	}

	/** Dave sets up a passkey at sign-in on the DMZ (its registration relayed inside), then signs in with it there. */
	@Test
	public void aPasskeySetUpOnTheDmzSignsInThere() throws Exception {
		String r = post(http1, null, "command=login&username=dave&password=pw1"), token = tag(r, "setup_token");
		assertTrue(tag(r, "setup_methods").indexOf("passkey") >= 0, r);
		String challenge = Common.url_decode(tag(post(http1, null, "command=setupPasskeyBegin&setup_token=" + token), "response")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1");
		WebAuthNTest.Authenticator daves = new WebAuthNTest.Authenticator(true);
		Properties created = daves.create(challenge, false);
		String form = "command=setupPasskeyFinish&setup_token=" + token;
		for (Object k : created.keySet())
			form += "&" + k + "=" + Common.url_encode(created.getProperty(k.toString()));
		assertEquals("Success", Common.url_decode(tag(post(http1, null, form), "response")));
		String in = post(http1, cookie(r), "command=login&setup_token=" + token);
		assertEquals("dave", tag(in, "username"));
		// his sessions end, as the licence allows the server behind the DMZs 5
		post(http1, cookie(r), "command=logout&c2f=" + tag(in, "c2f"));
		r = post(http1, null, "command=login&username=dave&password=pw1");
		assertEquals("passkey", tag(r, "second_factor"), r);
		String[] p = daves.get(Common.url_decode(tag(r, "passkey")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1"), WebAuthNTest.ORIGIN, true).split(",");
		in = post(http1, cookie(r), "command=login&rawId=" + p[0] + "&clientDataJSON=" + p[1] + "&authenticatorData=" + p[2] + "&signature=" + p[3]);
		assertEquals("dave", tag(in, "username"), in);
		post(http1, cookie(r), "command=logout&c2f=" + tag(in, "c2f"));
	}

	/**
	 * Carol's passkey after her password on the DMZ is checked by the server behind it, with its
	 * settings: the DMZ's page is one of its passkey web addresses, the sign count is kept there,
	 * and the device has to verify her.
	 */
	@Test
	public void aPasskeyAfterThePasswordIsCheckedAndCountedInside() throws Exception {
		String r = post(http1, null, "command=login&username=carol&password=pw1");
		String in = post(http1, cookie(r), carolsAnswer(r, "http://" + WebAuthNTest.RP + ":" + http1, true));
		assertEquals("carol", tag(in, "username"), in);
		post(http1, cookie(r), "command=logout&c2f=" + tag(in, "c2f"));
		Properties carol = (Properties) Common.readXMLObject_U(dir.resolve("int/users/MainUsers/carol/user.XML").toString());
		assertEquals("" + carols.count, ((Properties) Passkeys.list(carol).elementAt(0)).getProperty("sign_count"));
		carols.count--;
		r = post(http1, null, "command=login&username=carol&password=pw1");
		assertTrue(post(http1, cookie(r), carolsAnswer(r, WebAuthNTest.ORIGIN, true)).indexOf("MaliciousCounterValueException") > 0);
		r = post(http1, null, "command=login&username=carol&password=pw1");
		assertTrue(post(http1, cookie(r), carolsAnswer(r, WebAuthNTest.ORIGIN, false)).indexOf("UserNotVerifiedException") > 0);
	}

	/** Carol's passkey page and her step-up on the DMZ are answered inside: her passkeys listed, her passkey's answer checked and its count kept there, a passkey and the app added and removed. */
	@Test
	public void thePasskeyPageAndTheStepUpAreRelayedInside() throws Exception {
		String r = post(http1, null, "command=login&username=carol&password=pw1");
		String in = post(http1, cookie(r), carolsAnswer(r, WebAuthNTest.ORIGIN, true)), c2f = "&c2f=" + tag(in, "c2f");
		assertTrue(Common.url_decode(tag(post(http1, cookie(r), "command=passkeysList" + c2f), "response")).indexOf("\"rp_id\":\"" + WebAuthNTest.RP + "\"") >= 0, in);
		// the passkey she signed in with proved her, as on the internal port: another one is added (and removed) from the DMZ's page
		WebAuthNTest.Authenticator another = new WebAuthNTest.Authenticator(true);
		String form = "command=webauthnRegisterFinish" + c2f;
		Properties created = another.create(Common.url_decode(tag(post(http1, cookie(r), "command=webauthnRegisterBegin" + c2f), "response")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1"), false);
		for (Object k : created.keySet())
			form += "&" + k + "=" + Common.url_encode(created.getProperty(k.toString()));
		assertEquals("Success", Common.url_decode(tag(post(http1, cookie(r), form), "response")));
		String begin = Common.url_decode(tag(post(http1, cookie(r), "command=stepUpBegin&kind=passkey" + c2f), "response"));
		String answer = carols.get(begin.replaceAll(".*challenge[^A-Za-z0-9_-]+([A-Za-z0-9_-]{16,}).*", "$1"), WebAuthNTest.ORIGIN, true);
		assertEquals("{\"ok\":true,\"method\":\"passkey\"}", Common.url_decode(tag(post(http1, cookie(r), "command=stepUpFinish&kind=passkey&answer=" + answer + c2f), "response")), begin);
		Properties carol = (Properties) Common.readXMLObject_U(dir.resolve("int/users/MainUsers/carol/user.XML").toString());
		assertEquals("" + carols.count, ((Properties) Passkeys.list(carol).elementAt(0)).getProperty("sign_count"));
		// the step-up proves her too: the passkey is removed, the app added and removed
		assertEquals("Success", tag(post(http1, cookie(r), "command=passkeyDelete&id=" + WebAuthN.b64urlEncode(another.id) + c2f), "response"));
		String secret = Common.url_decode(tag(post(http1, cookie(r), "command=appSetupBegin" + c2f), "response")).replaceAll(".*\"key\":\"([^\"]+)\".*", "$1").replace(" ", "");
		assertEquals("Success", tag(post(http1, cookie(r), "command=appSetupFinish&code=" + AdminControlsTest.appCode(secret, 0) + c2f), "response"));
		assertEquals("Success", Common.url_decode(tag(post(http1, cookie(r), "command=appRemove" + c2f), "response")));
		post(http1, cookie(r), "command=logout" + c2f);
	}

	/** Alice, whose folders inside start at /, lists them on the DMZ, and her passkey page answers there. */
	@Test
	public void aUserWhoseFoldersStartAtTheRootListsThemOnTheDmz() throws Exception {
		String r = post(http1, null, "command=login&username=alice&password=pw1"), c2f = "&c2f=" + tag(r, "c2f");
		String listing = post(http1, cookie(r), "command=getXMLListing&format=stat_dmz&path=/" + c2f);
		assertTrue(listing.indexOf("name=home;type=DIR") > 0 && listing.indexOf("name=pics;type=DIR") > 0, listing);
		listing = post(http1, cookie(r), "command=getXMLListing&format=stat_dmz&path=/pics/" + c2f);
		assertTrue(listing.indexOf("name=p.txt;type=FILE;size=3") > 0, listing);
		assertTrue(Common.url_decode(tag(post(http1, cookie(r), "command=passkeysList" + c2f), "response")).startsWith("{\"passkeys\":[]"));
		post(http1, cookie(r), "command=logout" + c2f);
	}

	/** The login form with Carol's answer to the passkey challenge of a sign-in waiting for it. */
	static String carolsAnswer(String r, String origin, boolean verified) throws Exception {
		assertEquals("passkey", tag(r, "second_factor"), r);
		String[] p = carols.get(Common.url_decode(tag(r, "passkey")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1"), origin, verified).split(",");
		return "command=login&rawId=" + p[0] + "&clientDataJSON=" + p[1] + "&authenticatorData=" + p[2] + "&signature=" + p[3];
	}
}
