/*
 * Decides whether an incoming HTTP request, an RPC call or an admin command reaches the AS4
 * service, and answers for it when the service cannot. handle runs cheap listener checks first,
 * then claims matches the request path, and only then are the license and FIPS mode consulted. The
 * service class is loaded by reflection through the synchronized load on first use, and only while
 * gateOn holds. A failed load is recorded in load_state and load_error and is not retried in this
 * process. logOnce keeps repeated identical failures out of the logs.
 */
package branevik.server;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.migrate.Rehearsal;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Routes AS4 requests, RPC calls and admin commands to the AS4 service, which is loaded on
 * first use when the license, FIPS mode and the "as4_enabled" switch allow it.
 */
public class As4Hook {

	/**
	 * Volatile so that the unsynchronized reads in handle, rpc, path, status and prometheus see
	 * the instance published by the synchronized load.
	 */
	static volatile Service service = null;

	/**
	 * Written only inside load; -1 makes every later load call return null.
	 */
	static int load_state = 0;// 0 untried, 1 loaded, -1 failed once

	static String load_error = null;

	/**
	 * Maps each log subject to the last message logged under it.
	 */
	static final Properties logged_once = new Properties();

	public interface Service {

		void handle(ServerSessionHTTP session);

		String path();

		String status();

		Properties rpc(Properties request);

		String prometheus();

		void shutdown();
	}

	/**
	 * Returns true when it owns the request (answered, refused or socket closed) and sets
	 * session.done; false leaves the request to the other handlers untouched.
	 */
	public static boolean handle(ServerSessionHTTP session) {
		Properties server_item = session.server_item;
		if (server_item == null) {
			return false;
		}

		// Zero cost off the feature's own listeners.

		if (!server_item.getProperty("as4_allowed", "false").equalsIgnoreCase("true")) {
			return false;
		}

		if (session.from_dmz) {
			return false;
		}

		if (!claims(session)) {
			return false;
		}

		try {
			if (!Licensing.has(Feature.AS4)) {
				refuse(session, "503 Service Unavailable", "Retry-After: 300\r\n", Licensing.refused(Feature.AS4, "an incoming AS4 message"));
				return true;
			}

			if (ServerStatus.BG("fips140")) {
				refuse(session, "403 Forbidden", "", "AS4 is not available in FIPS mode.");
				return true;
			}

			Service svc = service;

			// The gate is consulted only while nothing is loaded, so a loaded service keeps
			// handling requests even if gateOn later turns false.
			if (svc == null && gateOn()) {
				svc = load();
			}

			if (svc == null) {
				// The retry hint is 60 seconds when the gate is on, meaning the load failed, and
				// 300 when AS4 is switched off.
				writeStatus(session, "503 Service Unavailable", "Retry-After: " + (gateOn() ? 60 : 300) + "\r\n");
			} else {
				svc.handle(session);
			}
		} catch (Throwable t) {
			// Any failure drops the connection; session.done is still set below.
			logOnce("handle", 0, "AS4 request failed: " + t);
			try {
				session.sock.close();
			} catch (Throwable ee) {
			}
		}
		session.done = true;
		return true;
	}

	/**
	 * True when the request line's path sits under the listener's AS4 path.
	 */
	static boolean claims(ServerSessionHTTP session) {
		try {
			if (session.headers == null || session.headers.size() == 0) {
				return false;
			}
			// For example, "POST /as4/msg?id=1 HTTP/1.1" gives sp1 after POST and sp2 before the
			// protocol, so target is "/as4/msg?id=1" and becomes "/as4/msg".
			String line = session.headers.elementAt(0).toString();
			int sp1 = line.indexOf(' ');
			int sp2 = line.lastIndexOf(' ');
			// Fewer than two spaces, or a leading space, means this is not a usable request line.
			if (sp1 <= 0 || sp2 <= sp1) {
				return false;
			}
			String target = line.substring(sp1 + 1, sp2);
			if (target.indexOf('?') >= 0) {
				target = target.substring(0, target.indexOf('?'));
			}

			// A plain-HTTP request is turned away unless the listener allows plain HTTP for AS4.

			if (!(session.sock instanceof SSLSocket) && !session.server_item.getProperty("as4_allow_plain_http", "false").equalsIgnoreCase("true")) {
				return false;
			}
			String path = Common.dots(target);
			String prefix = path();
			// With prefix "/as4/", "/as4" matches exactly and "/as4/x" matches by prefix, while
			// "/as4x" matches neither.
			return path.equals(prefix.substring(0, prefix.length() - 1)) || path.startsWith(prefix);
		} catch (Throwable t) {
			logOnce("claim", 1, "AS4 could not classify a request: " + t);
			return false;
		}
	}

	/**
	 * The normalized path AS4 is mounted on.
	 */
	public static String path() {
		Service svc = service;

		if (svc != null) {
			return svc.path();
		}
		return normalizePath(ServerStatus.server_settings.getProperty("as4_path", "/as4/"));
	}

	public static String normalizePath(String path) {
		if (path == null) {
			path = "";
		}
		// For example, " as4\in " becomes "/as4/in/" here.
		path = path.trim().replace('\\', '/');
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		try {
			path = Common.dots(path);
		} catch (Throwable t) {
			path = "/";
		}
		// Collapses any run of slashes left over, such as "/a//b/".
		while (path.indexOf("//") >= 0) {
			path = path.replace("//", "/");
		}
		// Repeated after dots, which may have stripped the leading or trailing slash.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		if (path.equals("/")) {

			// A bare root would claim every request on the listener.

			path = "/as4/";
		}
		return path;
	}

	public static void setDefaults(Properties default_settings) {
		try {

			// AS4 is off by default.

			default_settings.put("as4_enabled", "false");
			default_settings.put("as4_path", "/as4/");
			default_settings.put("as4_store_path", "");
			// Unlike the other defaults, these two hold a Properties and a Vector rather than
			// strings.
			default_settings.put("as4_station", new Properties());
			default_settings.put("as4_partners", new Vector());
			default_settings.put("as4_read_timeout_secs", "120");
			default_settings.put("as4_min_rate_bps", "1024");
			default_settings.put("as4_duplicate_days", "7");
			default_settings.put("as4_pull_max_mb", "2048");
			default_settings.put("as4_trusted_forwarders", "");
		} catch (Throwable t) {
			logOnce("defaults", 0, "AS4 defaults could not be registered: " + t);
		}
	}

	/**
	 * Never throws: every failure comes back as a Properties carrying an "error" key instead of
	 * the service's reply.
	 */
	public static Properties rpc(Properties request) {
		Properties p = new Properties();
		try {
			if (!Licensing.has(Feature.AS4)) {
				p.put("error", Licensing.refused(Feature.AS4, "sending an AS4 message"));
				return p;
			}

			if (ServerStatus.BG("fips140")) {
				p.put("error", "AS4 is not available in FIPS mode.");
				return p;
			}

			Service svc = service;

			if (svc == null && gateOn()) {
				svc = load();
			}

			if (svc == null) {
				// load_error is reported only when the gate is on; otherwise the user is pointed
				// at the preference.
				p.put("error", gateOn() ? "AS4 could not be loaded: " + load_error : "AS4 is off (Preferences, AS4).");
				return p;
			}
			return svc.rpc(request);
		} catch (Throwable t) {
			p.put("error", "AS4: " + t);
			return p;
		}
	}

	public static String status() {
		Service svc = service;

		if (svc != null) {
			return svc.status();
		}

		// Reached only when nothing is loaded, so a failed load takes precedence over the gate
		// state.
		if (load_state < 0) {
			return "AS4 could not be loaded: " + load_error;
		}
		return gateOn() ? "AS4 is on and not yet used" : "AS4 is off";
	}

	public static boolean admin(ServerSessionAJAX ajax, Properties request, String site) throws Exception {
		String command = request.getProperty("command", "");
		Properties user_info = ajax.thisSessionHTTP.thisSession.user_info;
		// The role check runs before any loading, so a denied user never triggers the reflective
		// class lookup.
		if (!AdminControls.checkRole(command, site, user_info)) {
			return ajax.writeResponse("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
		}

		String result;
		try {
			if (!As2V2Hook.thisJvmServes()) {
				result = "{\"result\":\"error\",\"message\":\"AS4 is not available in this process\"}";
			} else {
				// The web interface's values arrive URL-encoded; As4Admin reads them decoded, as As2V2Hook.admin passes its own.
				Properties decoded = new Properties();
				for (String k : request.stringPropertyNames())
					decoded.put(k, Common.url_decode(request.getProperty(k)));
				// As4Admin is resolved at call time by name and gets the command, the decoded
				// values and the session's user_name.
				result = (String) Class.forName("branevik.server.as4.As4Admin").getMethod("run", new Class[] { String.class, Properties.class, String.class }).invoke(null, new Object[] { command, decoded, ajax.thisSessionHTTP.thisSession.uiSG("user_name") });
			}
		} catch (Throwable t) {
			// Reflection wraps the admin method's own exception, so the cause is unwrapped for the
			// log and the message.
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			logOnce("admin", 0, "AS4 admin command failed: " + t);

			// Answer with an error result instead of throwing.

			result = "{\"result\":\"error\",\"message\":\"AS4 could not be loaded: " + t.getClass().getName() + "\"}";
		}

		// The JSON result is URL-encoded before being placed inside the XML response.
		return ajax.writeResponse("<commandResult><response>" + branevik.handlers.Common.url_encode(result) + "</response></commandResult>");
	}

	/**
	 * Returns an empty string when nothing is loaded, the service returns null or it throws, so a
	 * metrics scrape never fails here.
	 */
	public static String prometheus() {
		try {
			Service svc = service;
			if (svc == null) {
				return "";
			}
			String s = svc.prometheus();
			return s == null ? "" : s;
		} catch (Throwable t) {
			return "";
		}
	}

	public static void shutdown() {
		Service svc = service;
		if (svc != null) {
			try {
				svc.shutdown();
			} catch (Throwable t) {
			}
		}
	}

	public static boolean gateOn() {
		// All three must hold: this process serves, "as4_enabled" is set, and no rehearsal is
		// running.
		return As2V2Hook.thisJvmServes() && ServerStatus.BG("as4_enabled") && !Rehearsal.on();
	}

	/**
	 * Synchronized and re-checking service first, so concurrent first requests load the service
	 * only once.
	 */
	private static synchronized Service load() {
		if (service != null) {
			return service;
		}

		if (load_state < 0) {
			return null;
		}
		try {
			if (com.branevik.client.Common.javaFeatureVersion() < 17) {
				// Thrown into the catch below, which marks the load as failed until restart.
				throw new Exception("AS4 needs Java 17 or later; this JVM is " + System.getProperty("java.version"));
			}
			Object o = Class.forName("branevik.server.as4.As4Service").getMethod("instance", new Class[] {}).invoke(null, (Object[]) null);
			service = (Service) o;
			load_state = 1;
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			load_state = -1;
			load_error = t.toString();
			Log.log("SERVER", 0, "AS4 could not be loaded and stays off until restart: " + t);
			Log.log("AS4", 1, t);
		}
		return service;
	}

	private static void refuse(ServerSessionHTTP session, String status, String extra, String why) {
		try {
			byte[] body = (why + "\r\n").getBytes("UTF8");
			// Content-Length counts the UTF-8 bytes of the body, not its characters.
			String head = "HTTP/1.1 " + status + "\r\n" + extra + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			session.original_os.write(head.getBytes("UTF8"));
			session.original_os.write(body);
			session.original_os.flush();
		} catch (Throwable t) {
		}
		session.done = true;
	}

	private static void writeStatus(ServerSessionHTTP session, String status, String extra_headers) {
		try {
			String head = "HTTP/1.1 " + status + "\r\n" + extra_headers + "Content-Length: 0\r\nConnection: close\r\n\r\n";
			session.original_os.write(head.getBytes("UTF8"));
			session.original_os.flush();
		} catch (Throwable t) {
		}
	}

	private static void logOnce(String subject, int level, String message) {
		synchronized (logged_once) {
			// put returns the previous message for the subject; an identical one means it is
			// skipped, while a different one is logged and replaces it.
			Object last = logged_once.put(subject, message);
			if (message.equals(last)) {
				return;
			}
		}
		Log.log("SERVER", level, message);
		Log.log("AS4", level, message);
	}
}
