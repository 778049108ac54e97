package branevik.gateway;

import branevik.cluster.NodeIdentity;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.server.GatewayOidc;
import branevik.server.GatewaySaml;
import branevik.server.ServerStatus;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** The App Gateway's own login sessions, one per end user per application. The
    handed out value is a node id, a dot, then a long random part. Sessions
    live in memory, idle and absolute timed out per application. A one time
    code carries a login from one step to the next. */
public class GatewaySessions {
	/** One signed in user on one application. */
	public static class AppSession {
		public final String key;	// node id + "." + random part
		public final String app;
		public final String sid;	// the FTP client session it rides on
		public final String user;
		public final String ip;
		public final long created = System.currentTimeMillis();
		public volatile long last = System.currentTimeMillis();
		public final AtomicInteger connections = new AtomicInteger();
		public final AtomicLong requests = new AtomicLong();

		AppSession(String key, String app, String sid, String user, String ip) {
			this.key = key;
			this.app = app;
			this.sid = sid;
			this.user = user;
			this.ip = ip;
		}
	}

	/** A login in flight. One minute to use, single use. */
	public static class Code {
		public final String app;
		public final String sid;
		public final String state;
		public final String ip;
		public final long expires = System.currentTimeMillis() + 60000L;

		Code(String app, String sid, String state, String ip) {
			this.app = app;
			this.sid = sid;
			this.state = state;
			this.ip = ip;
		}
	}

	/**
	 * Session key to session.
	 */
	static final ConcurrentHashMap<String, AppSession> sessions = new ConcurrentHashMap<String, AppSession>();
	/**
	 * FTP client session id to the keys of the app sessions riding on it.
	 */
	static final ConcurrentHashMap<String, Vector> bySession = new ConcurrentHashMap<String, Vector>();
	/**
	 * Login code value to its pending login.
	 */
	static final ConcurrentHashMap<String, Code> codes = new ConcurrentHashMap<String, Code>();
	static final SecureRandom random = new SecureRandom();
	static String node = null;

	/**
	 * Computed once and cached. With no node identity, or on any failure, it is "n0".
	 */
	public static synchronized String node() {
		if (node != null) return node;
		String n = "n0";
		try {
			NodeIdentity id = NodeIdentity.existing();
			if (id != null && id.id != null && !id.id.equals("")) {
				byte[] h = MessageDigest.getInstance("SHA-256").digest(id.id.getBytes("UTF8"));
				StringBuffer sb = new StringBuffer();
				// The first 4 bytes of the SHA-256, giving 8 hex chars.
				for (int x = 0; x < 4; x++) {	// 8 hex chars identify the node
					sb.append(String.format("%02x", h[x] & 0xff));
				}
				n = sb.toString();
			}
		} catch (Throwable t) {
		}
		node = n;
		return node;
	}

	/** node id + "." + 32 random bytes, URL safe. */
	public static String newValue() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		// 32 bytes encode to 43 URL safe chars without padding. wellFormed() expects exactly that.
		return node() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	public static boolean wellFormed(String v) {
		// A node part of 2 to 16 chars admits both "n0" and the 8 hex form. Anything else is
		// rejected before a map lookup.
		return v != null && v.matches("[0-9a-z]{2,16}\\.[A-Za-z0-9_-]{43}");
	}

	public static String newState() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	public static String newCode(String app, String sid, String state, String ip) {
		// Sweeping on each new code keeps unused codes from piling up.
		sweepCodes();
		String v = newValue();
		codes.put(v, new Code(app, sid, state, ip));
		return v;
	}

	/** Remove and return the login code, null when unknown or past its minute. */
	public static Code redeem(String v) {
		if (!wellFormed(v)) return null;
		// Removed before the expiry check, so a code is gone after one try even when it was late.
		Code c = codes.remove(v);
		if (c == null || c.expires < System.currentTimeMillis()) return null;
		return c;
	}

	public static AppSession create(String app, String sid, String user, String ip) {
		String key = newValue();
		AppSession a = new AppSession(key, app, sid, user, ip);
		sessions.put(key, a);
		bySession.computeIfAbsent(sid, k -> new Vector()).addElement(key);
		return a;
	}

	public static AppSession get(String key) {
		if (!wellFormed(key)) return null;
		return sessions.get(key);
	}

	/** Write the report's end line for a session. */
	static void ended(AppSession a) {
		// Seconds run from creation, not from the last activity.
		GatewayReport.write("end", a.user, a.app, a.ip, a.requests.get(), (System.currentTimeMillis() - a.created) / 1000L, "");
	}

	public static void end(String key) {
		// Only the caller that removes the session writes its end line, so the line is written
		// once.
		AppSession a = sessions.remove(key);
		if (a == null) return;
		ended(a);
		Vector v = bySession.get(a.sid);
		if (v != null) {
			v.removeElement(key);
			if (v.size() == 0) bySession.remove(a.sid);
		}
	}

	public static Vector appsOf(String sid) {
		Vector out = new Vector();
		Vector v = bySession.get(sid);
		for (int x = 0; v != null && x < v.size(); x++) {
			AppSession a = sessions.get(v.elementAt(x).toString());
			if (a != null && !out.contains(a.app)) out.addElement(a.app);
		}
		return out;
	}

	/** Ends every app session riding on the given FTP client session and
	    returns how many were ended. */
	public static int endForSession(String sid) {
		// The whole list is taken out first, so later lookups for this sid find nothing.
		Vector v = bySession.remove(sid);
		if (v == null) return 0;
		int n = 0;
		for (int x = 0; x < v.size(); x++) {
			AppSession a = sessions.remove(v.elementAt(x).toString());
			if (a != null) {
				ended(a);
				n++;
			}
		}
		return n;
	}

	public static Vector all() {
		return new Vector(sessions.values());
	}

	/** The FTP client session an App Gateway session rides on, null when it is
	    gone, signed out or past its timeout. */
	public static SessionCrush crushSession(String sid) {
		if (sid == null || sid.equals("")) return null;
		Object o = SharedSession.find("branevik.sessions").get(sid);
		if (!(o instanceof SessionCrush)) return null;
		SessionCrush s = (SessionCrush) o;
		if (s.user == null || !s.uiBG("user_logged_in")) return null;
		if (remainingSeconds(s) <= 0) return null;
		return s;
	}

	/** The seconds an FTP client session has left, from its last activity,
	    the idle timeouts and any expire time. */
	public static long remainingSeconds(SessionCrush s) {
		long time = 0;
		try {
			// A missing last_activity counts as now. An unparseable one leaves 0, which makes the
			// remaining time negative.
			time = Long.parseLong(s.getProperty("last_activity", "" + System.currentTimeMillis()));
		} catch (Exception x) {
		}
		// The server timeout is in minutes, so 30 gives 1800 seconds.
		long timeout = 60L * ServerStatus.LG("http_session_timeout");
		if (s.user != null) {
			long timeout2 = 10;
			try {
				timeout2 = Long.parseLong(s.user.getProperty("max_idle_time", "" + 10));
			} catch (Exception x) {
			}
			// A negative max_idle_time is in seconds and always wins: -90 gives 90. A positive one
			// is in minutes and applies only when smaller: 10 gives 600. 0 keeps the server
			// timeout.
			if (timeout2 < 0) timeout = timeout2 * -1;
			else if (timeout2 != 0 && 60L * timeout2 < timeout) timeout = 60L * timeout2;
		}
		long remaining = timeout - ((System.currentTimeMillis() / 1000) - (time / 1000));
		try {
			String expire = s.getProperty("expire_time", "0");
			// expire_time is epoch milliseconds. "0" or empty means no expiry, and otherwise it
			// can only shorten the remaining time.
			if (!expire.equals("0") && !expire.equals("")) remaining = Math.min(remaining, (Long.parseLong(expire) - System.currentTimeMillis()) / 1000L);
		} catch (Exception x) {
		}
		return remaining;
	}

	public static boolean over(AppSession a, GatewayApp app, long now) {
		if (crushSession(a.sid) == null) return true;
		// An idle or absolute limit of 0 or less is off. With no app, only the FTP client session
		// decides.
		if (app != null && app.idleMinutes > 0 && now - a.last > app.idleMinutes * 60000L) return true;
		if (app != null && app.absoluteMinutes > 0 && now - a.created > app.absoluteMinutes * 60000L) return true;
		return false;
	}

	static void sweepCodes() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, Code>> i = codes.entrySet().iterator();
		while (i.hasNext()) {
			if (i.next().getValue().expires < now) i.remove();
		}
	}

	/** Drops expired codes and sessions without waiting for user activity. */
	public static void sweep() {
		sweepCodes();
		GatewayOidc.sweep();
		GatewaySaml.sweep();
		long now = System.currentTimeMillis();
		// Iterates over a copy, because end() removes from the map.
		for (AppSession a : new Vector<AppSession>(sessions.values())) {
			if (over(a, Gateway.app(a.app), now)) {
				end(a.key);
				Gateway.audit("end", a.user, a.app, a.ip, "timed out or signed out");
			}
		}
	}
}
