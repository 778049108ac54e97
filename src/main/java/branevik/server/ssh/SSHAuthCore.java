package branevik.server.ssh;

import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsSsh;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.server.ServerSessionAJAX;
import branevik.server.ServerStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * The SSH logins, whatever library carries the connection: passwords and their change, public
 * keys from the user's ssh_public_keys, the authenticator app's code as a second step. Every login
 * goes through the session's login_user_pass, so the licence decides who is admitted.
 */
public class SSHAuthCore {

	/** One keyboard-interactive question: its text and whether the answer is shown as typed. */
	public static class Prompt {
		public String text = "";
		public boolean echo = false;

		public Prompt(String text, boolean echo) {
			this.text = text;
			this.echo = echo;
		}
	}

	/** {connection, session} of a key login on this thread, until afterSignature finishes it. */
	public static ThreadLocal pending = new ThreadLocal();

	/** Logs the connection's session in with the password; the connection's other steps follow. */
	public static boolean verifyPassword(SshConn conn, String username, String password) {
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		conn.setProperty("auth_checking", "password");
		try {
			boolean ok = ServerStatus.siBG("allow_logins") && thisSession.login_user_pass(false, true, username, password);
			thisSession.logLogin(ok, ok ? "" : thisSession.uiSG("lastLog"));
			if (!ok) {
				ServerStatus.thisObj.note_password_failure();
				return false;
			}
			loggedIn(conn, thisSession);
			if (thisSession.uiBG("password_expired"))
				throw new SSHPasswordChangeRequired("The password has expired, a new one is needed.");
			return true;
		} catch (SSHPasswordChangeRequired e) {
			throw e;
		} catch (Exception e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		} finally {
			conn.removeProperty("auth_checking");
		}
	}

	/** The new password in place of the old one, by the rules of the web interface's change. */
	public static boolean changePassword(SshConn conn, String username, String oldpassword, String newpassword) {
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		try {
			if (!thisSession.uiBG("user_logged_in")) {
				try {
					if (!verifyPassword(conn, username, oldpassword))
						return false;
				} catch (SSHPasswordChangeRequired e) {
					// the old password was right and the session is logged in: its change follows
				}
			}
			Properties request = new Properties();
			request.put("current_password", Common.url_encode(oldpassword));
			request.put("new_password1", Common.url_encode(newpassword));
			request.put("new_password2", Common.url_encode(newpassword));
			String result = ServerSessionAJAX.changePassword(request, thisSession.SG("site"), thisSession);
			boolean ok = result.indexOf(Common.url_encode("Password changed.")) >= 0;
			if (ok)
				thisSession.uiPUT("password_expired", "false");
			else
				thisSession.add_log_formatted("password not changed: " + Common.url_decode(result.replaceAll("<[^>]*>", "")), "PASS");
			return ok;
		} catch (SSHPasswordChangeRequired e) {
			return false;
		} catch (Exception e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		}
	}

	/**
	 * Whether the key is one of the user's (ssh_public_keys: key lines, or paths of files of them).
	 * Once its signature is verified the session is logged in with it, and afterSignature finishes.
	 */
	public static boolean isAuthorizedKey(SshKeyView key, SshConn conn, boolean verified) {
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		String username = conn.getUsername();
		conn.setProperty("auth_checking", "publickey");
		try {
			Properties keys = com.branevik.client.Common.dmz_mode ? thisSession.dmzUser("GET:USER_SSH_KEYS", username, "", false) : null;
			Properties user = com.branevik.client.Common.dmz_mode ? (keys == null ? null : (Properties) keys.get("user")) : UserTools.ut.getUser(thisSession.group(), username, true);
			if (user == null || !listed(key, user.getProperty("ssh_public_keys", "")))
				return false;
			if (Fips.on() && FipsSsh.weakKey(key.getAlgorithm(), key.getBitLength()) != null) {
				thisSession.add_log_formatted(username + ": " + FipsSsh.weakKey(key.getAlgorithm(), key.getBitLength()) + " is refused in FIPS mode.", "PASS");
				return false;
			}
			if (!verified)
				return true;
			thisSession.verified_account = username;
			boolean ok = ServerStatus.siBG("allow_logins") && thisSession.login_user_pass(true, true, username, "");
			thisSession.logLogin(ok, ok ? "" : thisSession.uiSG("lastLog"));
			if (!ok)
				return false;
			thisSession.uiPUT("publickey_auth_ok", "true");
			pending.set(new Object[] { conn, thisSession });
			return true;
		} catch (Exception e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		} finally {
			conn.removeProperty("auth_checking");
		}
	}

	/** The key's signature step is over: a verified key login is finished. */
	public static boolean afterSignature(boolean ok) {
		Object[] p = (Object[]) pending.get();
		pending.remove();
		if (!ok || p == null)
			return false;
		loggedIn((SshConn) p[0], (SessionCrush) p[1]);
		return true;
	}

	static boolean listed(SshKeyView key, String keys) throws Exception {
		String[] lines = keyLines(keys).split("[\r\n]+");
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x].trim();
			if (line.equals("") || line.startsWith("#"))
				continue;
			try {
				if (key.matches(line))
					return true;
			} catch (Exception e) {
				Log.log("SSH_SERVER", 2, "Not a public key: " + line + ": " + e);
			}
		}
		return false;
	}

	/** The key lines of ssh_public_keys, each path of a file of keys (one word, with a slash) replaced by the file's lines. */
	public static String keyLines(String keys) throws Exception {
		String[] lines = keys.split("[\r\n]+");
		String all = "";
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x].trim();
			if (line.indexOf(' ') < 0 && (line.indexOf('/') >= 0 || line.indexOf('\\') >= 0)) {
				File f = new File(line.toUpperCase().startsWith("FILE:") ? new VRL(line).getPath() : line);
				if (f.isFile())
					all += keyLines(new String(Files.readAllBytes(f.toPath()), "UTF8"));
			} else
				all += line + "\n";
		}
		return all;
	}

	/** The session is logged in: it is on the server's user list, and asks for its app code next when it must. */
	static void loggedIn(SshConn conn, SessionCrush thisSession) {
		if (conn.getProperty("logged_in") == null) {
			conn.setProperty("logged_in", "true");
			ServerStatus.siPUT2("successful_logins", "" + (ServerStatus.siLG("successful_logins") + 1));
			ServerStatus.thisObj.hold_user_pointer(thisSession.user_info);
		}
		if (otpRequired(thisSession.user))
			conn.setProperty("otp_pending", "true");
	}

	/**
	 * The user gives the authenticator app's code after his password or key: two factor logins are
	 * on, his account requires them (otp_auth) for SFTP and he has the app.
	 */
	public static boolean otpRequired(Properties user) {
		return user != null && ServerStatus.BG("otp_validated_logins") && user.getProperty("otp_auth", "").equals("true")
				&& user.getProperty("otp_auth_sftp", "true").equals("true") && !appSecret(user).equals("");
	}

	/** The app's secret (twofactor_secret), not a passkey kept there the old way. */
	static String appSecret(Properties user) {
		String secret = user.getProperty("twofactor_secret", "");
		return WebAuthN.isWebAuthN(secret) ? "" : secret;
	}

	/**
	 * The methods a login must complete: those the port requires (the listener puts them on the
	 * connection), and keyboard-interactive for the app's code when the user must give one. A DMZ,
	 * which holds no accounts, asks the server behind it before any password (as for his keys).
	 */
	public static String[] requiredMechanisms(SshConn conn) throws Exception {
		Vector v = new Vector();
		String[] port = (String[]) conn.getProperty("required_authentications");
		for (int x = 0; port != null && x < port.length; x++)
			v.addElement(port[x]);
		SessionCrush thisSession = SSHCrushAuthentication8.getSession(conn);
		boolean dmz = com.branevik.client.Common.dmz_mode;
		Properties asked = conn.getUsername() != null && dmz ? thisSession.dmzUser("GET:USER_SSH_KEYS", conn.getUsername(), "", false) : null;
		if (conn.getUsername() != null && (dmz ? asked != null && asked.getProperty("otp_required", "").equals("true") : otpRequired(UserTools.ut.getUser(thisSession.group(), conn.getUsername(), true))))
			v.addElement("keyboard-interactive");
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	/** Whether a login request came while the connection's last one is still being checked. */
	public static boolean authRequestOverlaps(Object authentication, SshConn conn, String method) {
		Object checking = conn.getProperty("auth_checking");
		if (checking != null)
			Log.log("SSH_SERVER", 0, conn.getRemoteIPAddress() + ": a " + method + " login request came while its " + checking + " login was being checked.");
		return checking != null;
	}

	/** Keyboard-interactive only asks for the app's code: the password or key was given before. */
	public static boolean otpOnlyKbi(SshConn conn) {
		return conn.getProperty("otp_pending") != null;
	}

	/** The question for the app's code when it is due, else null. */
	public static Prompt[] otpInit(SshConn conn) {
		if (!otpOnlyKbi(conn))
			return null;
		return new Prompt[] { new Prompt("Enter OTP/MFA challenge:", true) };
	}

	/** Whether the answer is the app's current code. */
	public static boolean otpCheck(SshConn conn, SessionCrush thisSession, String[] answers) {
		boolean ok = thisSession.user != null && answers != null && answers.length > 0
				&& SecondFactorCodes.appCode(SessionCrush.decode_totp_secret(appSecret(thisSession.user)), answers[0], thisSession.group() + ":" + thisSession.resolved_account);
		thisSession.add_log_formatted("the authenticator app's code was " + (ok ? "accepted" : "refused"), "PASS");
		if (ok)
			conn.removeProperty("otp_pending");
		return ok;
	}
}
