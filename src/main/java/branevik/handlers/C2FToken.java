package branevik.handlers;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

/**
 * The per-session c2f (CSRF) token.
 *
 * The token is kept in the session's user_info together with the session id it
 * was made for. A token saved under another session id does not match.
 */
public class C2FToken {
	public static final String KEY = "c2f_token";
	public static final String KEY_SESSION = "c2f_token_session";
	public static final String COOKIE = "CrushC2F";

	// Read-only commands that a whitelist_web_commands entry may exempt from the token.
	static final Set<String> READ_ONLY = Set.of("getxmllisting", "getusername",
			"getsessiontimeout", "gettime", "getquota", "stat", "getlastuploaderror");

	static final SecureRandom random = new SecureRandom();
	static final Properties warned = new Properties();

	/**
	 * 32 random bytes in URL-safe Base64 without padding give a 43-character token (256 bits),
	 * usable in a cookie or URL as it is.
	 */
	static String newToken() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/**
	 * The session's token, made anew when there is none or when it was saved
	 * under another session id.
	 */
	public static String get(SessionCrush session) {
		Properties user_info = session.user_info;
		String id = session.getId();
		// Locking user_info keeps KEY and KEY_SESSION written as a pair, so no reader sees a token
		// next to another session's id.
		synchronized (user_info) {
			String token = user_info.getProperty(KEY, "");
			// A saved token is reused only while its session id matches, so get() never returns a
			// token that matches() would refuse.
			if (token.equals("") || !id.equals(user_info.getProperty(KEY_SESSION, ""))) {
				token = newToken();
				user_info.put(KEY, token);
				user_info.put(KEY_SESSION, id);
			}
			return token;
		}
	}

	/** Replaces the session's token with a new one. */
	public static String rotate(SessionCrush session) {
		Properties user_info = session.user_info;
		synchronized (user_info) {
			String token = newToken();
			user_info.put(KEY, token);
			user_info.put(KEY_SESSION, session.getId());
			return token;
		}
	}

	public static boolean matches(SessionCrush session, String presented) {
		if (presented == null || presented.equals("")) return false;
		Properties user_info = session.user_info;
		String token;
		synchronized (user_info) {
			token = user_info.getProperty(KEY, "");
			if (token.equals("")) return false;
			// A token saved under another session id does not count.
			if (!session.getId().equals(user_info.getProperty(KEY_SESSION, ""))) return false;
		}
		// Compared outside the lock. MessageDigest.isEqual does not stop at the first differing
		// byte.
		try {
			return MessageDigest.isEqual(token.getBytes("UTF8"), presented.getBytes("UTF8"));
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * The session's token, or for users named in csrf_legacy_users (a comma
	 * list of user names) the old value: the last four characters of their
	 * CrushAuth.
	 */
	public static boolean accepts(SessionCrush session, String presented, String csrf_legacy_users) {
		// The current token is tried first; the legacy value is checked only when it fails.
		if (matches(session, presented)) return true;
		return legacyMatches(session, presented, csrf_legacy_users);
	}

	static boolean legacyMatches(SessionCrush session, String presented, String csrf_legacy_users) {
		// The legacy value is exactly four characters, so any other length cannot be one.
		if (presented == null || presented.length() != 4) return false;
		if (csrf_legacy_users == null || csrf_legacy_users.trim().equals("")) return false;
		String user = session.uiSG("user_name");
		// Only a logged-in user named in the list may use the legacy value.
		if (!session.uiBG("user_logged_in") || !C2FToken.listed(user, csrf_legacy_users)) return false;
		String id = session.getId();
		// An id of four characters or fewer never passes, since the value would be the whole id.
		if (id == null || id.length() <= 4) return false;
		boolean ok;
		try {
			ok = MessageDigest.isEqual(id.substring(id.length() - 4).getBytes("UTF8"), presented.getBytes("UTF8"));
		} catch(Exception e) {
			return false;
		}
		// Logged once per user.
		if (ok && warned.put("legacy " + user.toLowerCase(), "true") == null)
			Log.log("SERVER", 0, "csrf_legacy_users: " + user + " passes the c2f check with the old value (the last 4 characters of CrushAuth).");
		return ok;
	}

	static boolean listed(String user, String list) {
		// An empty user name never matches, even against an empty entry as in "a,,b".
		if (user == null || user.equals("")) return false;
		String[] items = list.split(",");
		for (int x = 0; x < items.length; x++)
			if (items[x].trim().equalsIgnoreCase(user)) return true;
		return false;
	}

	/**
	 * Whether a command listed in whitelist_web_commands may skip the token.
	 * Only read-only commands do. A listed command that is not read-only is
	 * logged once and still needs the token.
	 */
	public static boolean whitelisted(String command, String whitelist_web_commands) {
		if (command == null || command.equals("")) return false;
		boolean listed = false;
		String[] items = whitelist_web_commands.split(",");
		for (int x = 0; x < items.length; x++)
			if (items[x].trim().equalsIgnoreCase(command)) listed = true;
		if (!listed) return false;
		// Matching ignores case: "GetTime" in the list and a "GETTIME" command both come to
		// "gettime".
		if (READ_ONLY.contains(command.toLowerCase())) return true;
		// Properties.put returns the earlier value, so only the first time a command is seen is
		// logged.
		if (warned.put(command.toLowerCase(), "true") == null)
			Log.log("SERVER", 0, "whitelist_web_commands: " + command + " is not a read-only command and still needs the c2f token.");
		return false;
	}
}
