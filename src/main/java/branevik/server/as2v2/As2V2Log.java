package branevik.server.as2v2;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * AS2 v2's logging: lines under the AS2V2 tag, server problems that are written once per cause until
 * they clear, operator alerts, and the cleaning that keeps passwords and control characters out of
 * every line.
 */
public class As2V2Log {

	/** The last text reported per problem key; a repeat of the same text is not written again. */
	private static final Properties problems = new Properties();

	/** The password of a legacy alias, "user-_-password", up to the next separator. */
	private static final Pattern ALIAS = Pattern.compile("-_-[^\\s\"'<>,;]*");

	/** The user information of a URL, "scheme://user:password@". */
	private static final Pattern USER_INFO = Pattern.compile("([A-Za-z][A-Za-z0-9+.\\-]*://)[^/@\\s]*@");

	public static void log(int level, String s) {
		Log.log("AS2V2", level, s);
	}

	public static void log(int level, Throwable t) {
		Log.log("AS2V2", level, t);
	}

	/**
	 * A problem of the service as a whole: written to the server log and the AS2V2 log when its text
	 * for this key changes, so a failure that repeats every minute is written once.
	 */
	public static void server(String key, String message) {
		synchronized (problems) {
			if (message.equals(problems.put(key, message))) return;
		}
		Log.log("SERVER", 0, "AS2 v2: " + message);
		Log.log("AS2V2", 0, message);
	}

	/** An AS2 or AS4 message record of the activity store (ActivityHub.as2). */
	public static void activity(String action, boolean ok, String partner, String messageId, String mdn, int micOk, long bytes, String ip,
			String user, String connGroup, String protocol, String reason) {
		branevik.handlers.log.ActivityHub.as2(action, ok, partner, messageId, mdn, micOk, bytes, ip, user, connGroup, protocol, reason);
	}

	/** The problem under this key is over: the next one is written again. */
	public static void cleared(String key) {
		synchronized (problems) {
			problems.remove(key);
		}
	}

	/** Raises the server's alerts (pluginMessage_AS2V2) on a daemon thread, so the caller never waits for mail. */
	public static void alert(final String message) {
		Log.log("SERVER", 0, "AS2 v2 alert: " + message);
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ServerStatus so = ServerStatus.thisObj;
						if (so == null) return;
						Properties info = new Properties();
						info.put("message", message);
						so.runAlerts("pluginMessage_AS2V2: " + message, info, null, null);
					} catch (Throwable t2) {
						Log.log("SERVER", 1, "AS2 v2 alert could not be raised: " + t2);
					}
				}
			}, "AS2v2-alert");
			t.setDaemon(true);
			t.start();
		} catch (Throwable e) {
		}
	}

	/** Text fit for one log line: control characters become spaces, alias passwords are masked, at most 256 characters. */
	public static String clean(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length() && sb.length() < 256; x++) {
			char c = s.charAt(x);
			sb.append(c < 32 || c == 127 ? ' ' : c);
		}
		return maskAliases(sb.toString());
	}

	/** "user-_-password" becomes "user-_-***". */
	public static String maskAliases(String s) {
		return s == null ? null : ALIAS.matcher(s).replaceAll("-_-***");
	}

	/** "https://user:password@host/" becomes "https://host/". */
	public static String stripUserInfo(String s) {
		return s == null ? null : USER_INFO.matcher(s).replaceAll("$1");
	}
}
