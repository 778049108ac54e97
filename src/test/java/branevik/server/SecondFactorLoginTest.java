/*
 * Drives the web login's second factor from end to end. A static setup starts one HTTP port and an
 * in-process GreenMail SMTP listener, points the server's mail settings at that listener, and
 * turns on OTP-validated logins and passkey sign-in. Each test writes an admin account with the
 * settings it needs and posts login forms over raw sockets through ServerSessionHTTPTest.function.
 * It takes the session cookie and XML tags out of each raw reply to build the next post. Passkey
 * answers are made by WebAuthNTest.Authenticator over the challenge pulled from the server's
 * options. All tests share one server, its settings and one mailbox, so each account has its own
 * name.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.Passkeys;
import branevik.handlers.RememberedDevices;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.handlers.WebAuthNTest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web login's second factor, asked by the sign-in pending under its cookie: an admin's code
 * sent by mail, an admin's passkey, an app set up there; and a sign-in with a passkey alone.
 */
public class SecondFactorLoginTest {
	@TempDir
	static File dir;
	/**
	 * The HTTP port chosen in start; every post in this class goes to it.
	 */
	static int http;
	/**
	 * The mailbox that receives the emailed code in anAdminSignsInWithTheCodeMailedToHim.
	 */
	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, which smtp_server later reads
		// back through getSmtp().getPort().
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// The users directory has to be set before ServerStatus is built, so that the account
		// files land under the temp directory.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		// Starts from a deep copy of the defaults, so the puts below leave
		// ServerStatus.default_settings unchanged for other test classes.
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		// These two switches apply to the whole class. The passkey-only test also sets
		// passkey_signin on its own account.
		settings.put("otp_validated_logins", "true");
		settings.put("passkey_signin", "true");
		settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
		settings.put("smtp_from", "server@example.com");
		// Building ServerStatus starts the listed servers. Later code reaches the object through
		// ServerStatus.thisObj.
		new ServerStatus(false, settings);
		// Polls at most 100 times, 50 ms apart (about 5 s), until the port's item is marked
		// running. If it never is, the loop simply ends and the first post fails.
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		// Stops index 0 of server_list, the only listener this class started.
		ServerStatus.thisObj.stop_this_server(0);
		smtp.stop();
	}

	/** An admin of the site with the password secret1, these settings and no folders. */
	static void admin(String name, String site, String[][] more) throws Exception {
		// The password is the SHA256 encoding of secret1 with salt_<name>, and the same salt is
		// stored beside it, so a login with secret1 matches.
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass("secret1", "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		u.put("site", site);
		// Each pair is put as key, then value, after the defaults above, so a pair may override
		// password, salt or site.
		for (int x = 0; x < more.length; x++)
			u.put(more[x][0], more[x][1]);
		UserTools.writeUser("MainUsers", name, u);
		// An empty VFS gives the account no folders.
		UserTools.writeVFS("MainUsers", name, new Properties(), false);
	}

	static String post(String cookie, String form) throws Exception {
		// Host files.example.com becomes the relying-party id the server puts in its passkey
		// options, as anAdminSignsInWithHisPasskey asserts.
		return ServerSessionHTTPTest.function(http, "files.example.com", cookie, form);
	}

	static String tag(String r, String name) {
		// Returns the text between the first <name> and the first </name>, or "" when the opening
		// tag is missing. For example, tag("<a>x</a>", "a") starts 0+1+2=3 characters in and gives
		// "x".
		return r.indexOf("<" + name + ">") < 0 ? "" : r.substring(r.indexOf("<" + name + ">") + name.length() + 2, r.indexOf("</" + name + ">"));
	}

	static String cookie(String r) {
		// (?s) lets .* cross line breaks. The group stops at the cookie's first semicolon. A reply
		// with no such header comes back unchanged.
		return r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
	}

	/** The form fields of a packed passkey answer rawId,clientDataJSON,authenticatorData,signature. */
	static String fields(String answer) {
		// Base64url text holds no commas, so the four parts split by position.
		String[] p = answer.split(",");
		return "rawId=" + p[0] + "&clientDataJSON=" + p[1] + "&authenticatorData=" + p[2] + "&signature=" + p[3];
	}

	@Test
	public void anAdminSignsInWithTheCodeMailedToHim() throws Exception {
		// otp_auth true together with an email address makes the mailed code the factor.
		admin("mia", "(CONNECT)", new String[][] { { "email", "mia@example.com" }, { "otp_auth", "true" } });
		String r = post(null, "command=login&username=mia&password=secret1");
		// The otp tag is URL-encoded JSON. The address is masked to its first letter before the @.
		assertTrue(tag(r, "second_factor").equals("email") && Common.url_decode(tag(r, "otp")).equals("{\"otp_required\":true,\"method\":\"email\",\"to\":\"m***@example.com\"}"), r);
		// This cookie names the pending sign-in. Every later post in this test sends it.
		String cookie = cookie(r);
		// waiting for its code, the sign-in serves no command
		assertTrue(post(cookie, "command=getUsername").startsWith("HTTP/1.1 401"));
		// Waits up to 10 s for exactly one message.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		// Keeps only the six digits that follow "code is" in the first message's body.
		String code = smtp.getReceivedMessages()[0].getContent().toString().replaceAll("(?s).*code is ([0-9]{6}).*", "$1");
		// Adding one modulo 1000000 and padding to six digits gives a code sure to differ. For
		// example, 999999 becomes 000000 and 000123 becomes 000124.
		r = post(cookie, "command=login&otp_token=" + String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		// A wrong code leaves the sign-in pending, so the reply repeats the otp block.
		assertTrue(tag(r, "message").equals("The code is wrong.") && r.indexOf("<otp>") > 0, r);
		r = post(cookie, "command=login&otp_token=" + code);
		assertEquals("success", tag(r, "response"), r);
		// Commands on the finished session need the c2f token from the success reply.
		assertTrue(post(cookie, "command=getUsername&c2f=" + tag(r, "c2f")).indexOf("<response>mia</response>") > 0);
	}

	@Test
	public void anAdminSignsInWithHisPasskey() throws Exception {
		WebAuthNTest.Authenticator a = new WebAuthNTest.Authenticator(true);
		String challenge = WebAuthN.generateChallenge();
		Vector passkeys = new Vector();
		// registerFinish checks the authenticator's creation answer against this challenge and
		// gives the record that is stored, as JSON, under Passkeys.KEY.
		passkeys.addElement(WebAuthN.registerFinish(a.create(challenge, true), challenge, WebAuthNTest.RP, WebAuthNTest.ORIGINS));
		admin("pia", "(CONNECT)", new String[][] { { Passkeys.KEY, Passkeys.toJson(passkeys) } });
		String r = post(null, "command=login&username=pia&password=secret1");
		String options = Common.url_decode(tag(r, "passkey")), cookie = cookie(r);
		// The options carry the rpId taken from the Host header, and the registered credential id
		// in base64url.
		assertTrue(options.indexOf("\"rpId\":\"files.example.com\"") > 0 && options.indexOf(WebAuthN.b64urlEncode(a.id)) > 0, r);
		// The answer must sign this challenge, the one issued for this pending sign-in.
		challenge = options.replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1");
		String[] bad = a.get(challenge, WebAuthNTest.ORIGIN, true).split(",");
		// A signature of 70 zero bytes leaves every other field intact, so only the signature
		// check can refuse this answer.
		bad[3] = WebAuthN.b64urlEncode(new byte[70]);
		r = post(cookie, "command=login&" + fields(String.join(",", bad)));
		// The refused answer leaves the passkey options in place. The next post signs the same
		// challenge and is accepted, so a failed answer does not use the challenge up.
		assertTrue(tag(r, "message").startsWith("That passkey was not accepted") && r.indexOf("<passkey>") > 0, r);
		r = post(cookie, "command=login&" + fields(a.get(challenge, WebAuthNTest.ORIGIN, true)));
		assertEquals("success", tag(r, "response"), r);
		assertCounted("pia", a);
	}

	/** The answer's sign count is kept (the next answer has to count above it), and when the passkey was used. */
	static void assertCounted(String name, WebAuthNTest.Authenticator a) throws Exception {
		// Reads the stored account again and finds the passkey by its base64url credential id.
		Properties pk = Passkeys.find(Passkeys.list(UserTools.ut.getUser("MainUsers", name, true)), WebAuthN.b64urlEncode(a.id));
		assertTrue(Long.parseLong(pk.getProperty("sign_count")) > 0 && !pk.getProperty("last_used", "").equals(""), pk.toString());
	}

	/** A sign-in that gives the app's code and asks to be remembered keeps its browser (otp_auth_valid_for_days): asked once there, and again in another browser. */
	@Test
	public void aBrowserRememberedAtTheFactorIsNotAskedAgain() throws Exception {
		// The app secret is stored DES-encoded with an empty salt. otp_auth_valid_for_days 30 is
		// what allows the browser to be remembered.
		admin("rae", "(CONNECT)", new String[][] { { "twofactor_secret", ServerStatus.thisObj.common_code.encode_pass("JBFHX9CSUMMI2IFV", "DES", "") }, { "otp_auth_valid_for_days", "30" } });
		String r = post(null, "command=login&username=rae&password=secret1");
		assertEquals("app", tag(r, "second_factor"), r);
		// appCode(secret, 0) computes the app's code for the current time. remember_2fa asks for
		// the remembered-device cookie.
		r = post(cookie(r), "command=login&remember_2fa=true&otp_token=" + AdminControlsTest.appCode("JBFHX9CSUMMI2IFV", 0));
		assertEquals("success", tag(r, "response"), r);
		// post sends "CrushAuth=" + this value, which gives the header "CrushAuth=none; <device
		// cookie>=<value from Set-Cookie>": no session, only the remembered device.
		String browser = "none; " + RememberedDevices.COOKIE + "=" + r.replaceAll("(?s).*Set-Cookie: " + RememberedDevices.COOKIE + "=([^;]*);.*", "$1");
		// With the device cookie, the password alone finishes the login, so the reply names the
		// user.
		assertEquals("rae", tag(post(browser, "command=login&username=rae&password=secret1"), "username"));
		// Without the cookie, as in another browser, the app factor is asked again.
		assertEquals("app", tag(post(null, "command=login&username=rae&password=secret1"), "second_factor"));
	}

	/** An answer that did not verify its user is taken where webauthn_user_verification is preferred; where it is required, the options ask it and such an answer is refused. */
	@Test
	public void aPasskeyMustVerifyItsUserOnlyWhereTheServerRequiresIt() throws Exception {
		WebAuthNTest.Authenticator a = new WebAuthNTest.Authenticator(true);
		String challenge = WebAuthN.generateChallenge();
		Vector passkeys = new Vector();
		passkeys.addElement(WebAuthN.registerFinish(a.create(challenge, false), challenge, WebAuthNTest.RP, WebAuthNTest.ORIGINS));
		admin("uma", "(CONNECT)", new String[][] { { Passkeys.KEY, Passkeys.toJson(passkeys) } });
		// The options come from the default setting, with nothing put for
		// webauthn_user_verification yet.
		String r = post(null, "command=login&username=uma&password=secret1"), options = Common.url_decode(tag(r, "passkey"));
		r = post(cookie(r), "command=login&" + fields(a.get(options.replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1"), WebAuthNTest.ORIGIN, false)));
		assertEquals("success", tag(r, "response"), r);
		// This changes the shared server settings. The finally removes the setting so that later
		// tests get the default again.
		ServerStatus.server_settings.put("webauthn_user_verification", "required");
		try {
			r = post(null, "command=login&username=uma&password=secret1");
			options = Common.url_decode(tag(r, "passkey"));
			// The options now carry the server's requirement to the browser.
			assertTrue(options.indexOf("\"userVerification\":\"required\"") > 0, options);
			r = post(cookie(r), "command=login&" + fields(a.get(options.replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1"), WebAuthNTest.ORIGIN, false)));
			assertTrue(tag(r, "message").startsWith("That passkey was not accepted"), r);
		} finally {
			ServerStatus.server_settings.remove("webauthn_user_verification");
		}
	}

	@Test
	public void anAdminWhoMustGiveAFactorAndHasNoneSetsUpTheAppAtSignIn() throws Exception {
		admin("sam", "(CONNECT)", new String[][] { { "otp_auth", "true" } });
		// The setup_token lets an account with no factor enrol one before its login completes.
		String r = post(null, "command=login&username=sam&password=secret1"), token = tag(r, "setup_token");
		// Both methods are offered, and the token is 32 characters long.
		assertTrue(tag(r, "setup_methods").equals("passkey,app") && token.length() == 32, r);
		Properties request = new Properties();
		request.put("setup_token", token);
		// runFor runs the setup command in-process rather than over HTTP. It is given the client
		// address, an id built from that address and the HTTP port, the host and https:443. Its
		// response is URL-encoded JSON.
		String begin = Common.url_decode(tag(SecondFactorSetup.runFor("setupAppBegin", request, "127.0.0.1", "127.0.0.1_" + http, "files.example.com", "https:443"), "response"));
		// The key field holds the new app secret, shown with spaces. They are removed before the
		// current code is computed from it.
		request.put("code", AdminControlsTest.appCode(begin.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1").replace(" ", ""), 0));
		assertEquals("Success", tag(SecondFactorSetup.runFor("setupAppFinish", request, "127.0.0.1", "127.0.0.1_" + http, "files.example.com", "https:443"), "response"));
		// Once the app is enrolled, posting the same token on the pending cookie finishes the
		// login.
		r = post(cookie(r), "command=login&setup_token=" + token);
		assertEquals("sam", tag(r, "username"), r);
	}

	@Test
	public void aPasskeyAloneSignsInWhereTheAccountAllowsIt() throws Exception {
		WebAuthNTest.Authenticator a = new WebAuthNTest.Authenticator(false);
		String challenge = WebAuthN.generateChallenge();
		Vector passkeys = new Vector();
		passkeys.addElement(WebAuthN.registerFinish(a.create(challenge, false), challenge, WebAuthNTest.RP, WebAuthNTest.ORIGINS));
		// The handle stored under Passkeys.HANDLE is what the passkey-only answer names its
		// account by. The account's own passkey_signin must be true as well.
		admin("kai", "(CONNECT)", new String[][] { { Passkeys.KEY, Passkeys.toJson(passkeys) }, { Passkeys.HANDLE, "a2FpLWhhbmRsZQ" }, { "passkey_signin", "true" } });
		// No username is given: passkey=true asks for options that no account is bound to yet.
		String r = post(null, "command=login&passkey=true");
		assertTrue(Common.url_decode(tag(r, "passkey")).indexOf("\"rpId\":\"" + WebAuthNTest.RP + "\"") > 0, r);
		challenge = Common.url_decode(tag(r, "passkey")).replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1");
		// Neither a cookie nor a username is sent. userHandle alone picks the account.
		r = post(null, "command=login&userHandle=a2FpLWhhbmRsZQ&" + fields(a.get(challenge, WebAuthNTest.ORIGIN, true)));
		assertEquals("kai", tag(r, "username"), r);
		assertCounted("kai", a);
		// the challenge is taken once
		r = post(null, "command=login&userHandle=a2FpLWhhbmRsZQ&" + fields(a.get(challenge, WebAuthNTest.ORIGIN, true)));
		assertEquals("The passkey request expired. Try again.", tag(r, "message"), r);
	}
}
