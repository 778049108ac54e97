package branevik.server;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.gateway.Gateway;
import branevik.gateway.GatewayApp;
import branevik.gateway.GatewayCommands;
import branevik.gateway.GatewayReport;
import branevik.gateway.GatewaySessions;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.rbac.RbacServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The App Gateway's DMZ contact with the internal server.
 *
 * The DMZ asks the internal server, over a socket taken from the data socket
 * channel, and gives back only what the internal server says:
 *
 *   - "may this user use this app, from this address?"  (the RBAC check)
 *   - "what are this user's Apps?"                      (the portal's list)
 *   - "does this user keep an authenticator?"
 *   - "record this event"                               (the audit trail)
 *
 * Proxied requests are relayed to the internal server the same way. When the
 * internal server cannot be asked, the answer is a refusal.
 */
public class GatewayRelay {

	// prefix of the headers that carry relay instructions between the two servers
	static final String HEADER_PREFIX = "X-PROXY_GATEWAY_";

	static final int ASK_MILLIS = 8000;

	// ---------- opening the tunnel ----------

	/**
	 * Open a socket to the internal server over the data socket channel,
	 * retrying with a growing pause until wait_millis have passed.
	 */
	static Socket open(Properties server_item, long wait_millis) throws IOException {
		String port = (server_item == null ? "0" : server_item.getProperty("port", "0").trim());
		// Anything but 1 to 5 digits becomes "0", the same port used when there is no server item.
		if (!port.matches("[0-9]{1,5}"))
			port = "0";
		Properties d_item = new Properties();
		d_item.put("type", "GET:SOCKET");
		d_item.put("port", port);
		d_item.put("data", new Properties());
		d_item.put("id", Common.makeBoundary(10) + new Date().getTime());
		d_item.put("sticky_token", "");
		d_item.put("created", "" + System.currentTimeMillis());
		d_item.put("need_response", "true");
		long started = System.currentTimeMillis();
		Socket s = null;
		Exception last_error = null;
		// The pause grows by 20 ms after each failed try (10, 30, 50 ... 190, 210) and then stays
		// at 210 ms until wait_millis runs out.
		int sleep = 10;
		while (System.currentTimeMillis() - started < wait_millis) {
			try {
				s = com.branevik.client.Common.grabDataSock(d_item);
				if (s != null)
					return s;
			} catch (Exception e) {
				// the channel may not exist (yet, or any more)
				last_error = e;
			}
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException ie) {
				// An interrupt ends the waiting early, and the IOException below is still thrown.
				break;
			}
			if (sleep < 200)
				sleep += 20;
		}
		throw new IOException("the internal server could not be reached over the DMZ link" + (last_error == null ? "" : ": " + last_error.getMessage()));
	}

	/** A channel for a proxied request, waited for up to 30 seconds. */
	static Socket openForProxy(Properties server_item) throws IOException {
		return open(server_item, 30000);
	}

	// ---------- the wire ----------

	/**
	 * One request/answer exchange with the internal server over HTTP/1.1. The
	 * fields travel as headers; the answer body is returned as text.
	 */
	static String exchange(Properties server_item, String kind, Properties fields, long wait_millis) throws IOException {
		Socket s = open(server_item, wait_millis);
		try {
			// The read timeout is never below 5 seconds, so an 8 second ask may block on each read
			// for up to 8 seconds.
			s.setSoTimeout((int) Math.max(5000, wait_millis));
			StringBuffer head = new StringBuffer();
			head.append("POST /.crushmft/relay/").append(kind).append(" HTTP/1.1\r\n");
			head.append("Host: crushmft-gateway-relay\r\n");
			head.append(HEADER_PREFIX).append("RELAY: ").append(kind).append("\r\n");
			for (Object key : fields.keySet()) {
				String name = key.toString();
				String value = fields.getProperty(name);
				if (name.equals("ip"))
					head.append("X-PROXY_USER_IP: ").append(Gateway.clean(value)).append("\r\n");
				else
					head.append(HEADER_PREFIX).append(name.toUpperCase()).append(": ").append(Gateway.clean(value)).append("\r\n");
			}
			// There is no body, and Connection: close lets the answer be read to end of stream
			// when it gives no Content-Length.
			head.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
			OutputStream os = s.getOutputStream();
			os.write(head.toString().getBytes(StandardCharsets.UTF_8));
			os.flush();
			InputStream is = s.getInputStream();
			String status_line = line(is);
			long length = -1;
			String l = "";
			while (!(l = line(is)).equals("")) {
				if (l.toLowerCase().startsWith("content-length:"))
					length = Long.parseLong(l.substring("content-length:".length()).trim());
			}
			// The status is tested only after the headers are consumed. A malformed Content-Length
			// throws earlier, and the caller treats that as a failed exchange.
			if (status_line.indexOf(" 200 ") < 0)
				throw new IOException("the internal server answered " + status_line);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// With a Content-Length, exactly that many bytes are read. Without one, reading goes
			// on until the stream ends.
			while (length < 0 || body.size() < length) {
				int n = is.read(buf, 0, (length < 0 ? buf.length : (int) Math.min(buf.length, length - body.size())));
				if (n < 0)
					break;
				body.write(buf, 0, n);
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	static String line(InputStream is) throws IOException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		int i;
		while ((i = is.read()) >= 0) {
			if (i == '\n')
				break;
			// A line may reach 16385 bytes before this throws. The CR bytes are dropped, so CRLF
			// and bare LF endings read the same.
			if (sb.size() > 16384)
				throw new IOException("a header line too long");
			if (i != '\r')
				sb.write(i);
		}
		// End of stream with nothing read is an error, so a connection that closes before the
		// blank line ending the headers fails instead of looping.
		if (i < 0 && sb.size() == 0)
			throw new IOException("the internal server closed the connection");
		return new String(sb.toByteArray(), StandardCharsets.UTF_8);
	}

	static Properties who(SessionCrush crush, String ip) {
		Properties p = new Properties();
		p.put("user", crush.uiSG("user_name"));
		p.put("conn", RbacServer.connOf(crush));
		p.put("ip", (ip == null ? "" : ip));
		return p;
	}

	// ---------- asks ----------

	/**
	 * "Should this request reach {app}?" The internal server's whole answer as
	 * properties. A failed ask answers the safe thing - refused - and logs it.
	 */
	public static Properties ask(GatewayApp app, SessionCrush crush, String ip, String code) {
		Properties answer = new Properties();
		try {
			Properties p = who(crush, ip);
			p.put("app", app.id);
			if (code != null)
				p.put("code", code);
			Object json = JSONValue.parse(exchange(crush.server_item, "check", p, ASK_MILLIS));
			// An answer that is not a JSON object throws here and ends in the refusal below. Null
			// values are skipped.
			for (Object key : ((Map) json).keySet()) {
				Object v = ((Map) json).get(key);
				if (v != null)
					answer.put(key.toString(), v.toString());
			}
		} catch (Exception e) {
			Log.log("SERVER", 0, "App Gateway: the internal server could not be asked about " + app.id + " for " + crush.uiSG("user_name") + ": " + e.getMessage());
			// Any failure to ask becomes a refusal, so a DMZ cut off from the internal server lets
			// no request through.
			answer.put("refusal", "the internal server could not be asked");
		}
		return answer;
	}

	/** The RBAC refusal for a request to reach {app}, or null to let it through. */
	public static String refusal(GatewayApp app, SessionCrush crush, String ip) {
		String r = ask(app, crush, ip, null).getProperty("refusal", "");
		return (r.equals("") ? null : r);
	}

	/**
	 * What the portal shows this user, as the internal server answers it. When
	 * it cannot be asked, an empty list that starts on the files page.
	 */
	public static JSONObject apps(SessionCrush crush) {
		try {
			Object json = JSONValue.parse(exchange(crush.server_item, "apps", who(crush, crush.uiSG("user_ip")), ASK_MILLIS));
			if (json instanceof JSONObject)
				return (JSONObject) json;
		} catch (Exception e) {
			Log.log("SERVER", 0, "App Gateway: the portal's apps could not be had from the internal server: " + e.getMessage());
		}
		// The fallback has the same shape as a real answer, so the portal still renders with no
		// apps.
		JSONObject empty = new JSONObject();
		empty.put("ok", Boolean.TRUE);
		empty.put("apps", new JSONArray());
		empty.put("start_page", "files");
		return empty;
	}

	// ---------- the records back ----------

	static final LinkedBlockingQueue<Properties> events = new LinkedBlockingQueue<Properties>(10000);
	static Thread sender = null;

	/**
	 * Record an event with the internal server. Queued, not sent inline, and
	 * tried up to three times by one background thread.
	 */
	public static void event(String kind, String user, String app_id, String ip, String detail, long requests, long seconds) {
		Properties p = new Properties();
		p.put("event", (kind == null ? "" : kind));
		p.put("user", (user == null ? "" : user));
		p.put("app", (app_id == null ? "" : app_id));
		p.put("ip", (ip == null ? "" : ip));
		p.put("detail", (detail == null ? "" : detail));
		p.put("requests", "" + requests);
		p.put("seconds", "" + seconds);
		// offer never blocks the caller. Once 10000 records wait, new ones are dropped and logged.
		if (!events.offer(p)) {
			// the queue is full: the record is dropped, and the loss is logged
			Log.log("SERVER", 0, "App Gateway: too many records wait for the internal server; one is dropped: " + kind + " " + app_id + " " + user);
			return;
		}
		// Locking on the queue means only one sender thread is started, and a new one replaces a
		// thread that has died.
		synchronized (events) {
			if (sender == null || !sender.isAlive()) {
				sender = new Thread(new Runnable() {
					public void run() {
						while (true) {
							try {
								Properties record = events.take();
								// The three tries follow one another without a pause, though each
								// open may itself wait up to 15 seconds.
								for (int tries = 1; tries <= 3; tries++) {
									try {
										// With no server item, the channel is asked for port "0".
										exchange(null, "event", record, 15000);
										break;
									} catch (Exception e) {
										if (tries == 3)
											Log.log("SERVER", 0, "App Gateway: a record could not be sent to the internal server (" + record.getProperty("event") + " " + record.getProperty("app") + " " + record.getProperty("user") + "): " + e.getMessage());
									}
								}
							} catch (InterruptedException ie) {
								// An interrupt ends this thread. The next queued event starts
								// another.
								break;
							}
						}
					}
				}, "App Gateway DMZ records");
				// As a daemon, the sender does not keep the JVM alive, and records still queued at
				// exit are not sent.
				sender.setDaemon(true);
				sender.start();
			}
		}
	}

	// ---------- the inward leg ----------

	/**
	 * Forward one proxied request to the internal server through the relay
	 * channel: the headers are rewritten, the request goes through the reverse
	 * proxy, and the status it got is logged as the app asks.
	 */
	static void forward(ServerSessionHTTP ssh, GatewayApp app, SessionCrush crush, GatewaySessions.AppSession as, String scheme, String method, String target, String ip) throws Exception {
		// headers that could pass as relay instructions are removed; only the
		// X-PROXY_GATEWAY_* ones written below travel to the internal server
		Vector lines = ssh.headers;
		// Index 0 is the request line and is never touched; walking from the end lets
		// removeElementAt drop a line without shifting the ones not yet visited.
		for (int x = lines.size() - 1; x > 0; x--) {
			String line = lines.elementAt(x).toString();
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			String name = line.substring(0, colon).trim().toUpperCase();
			// Header names are compared upper-cased, so any casing of X-PROXY_, X-PROXY- or
			// X-CRUSHMFT- from the client is removed, and only the relay headers appended below
			// reach the internal server.
			if (name.startsWith("X-PROXY_") || name.startsWith("X-PROXY-") || name.startsWith("X-CRUSHMFT-"))
				lines.removeElementAt(x);
			else if (name.equals("COOKIE")) {
				// the cookies are filtered before they travel onward
				String cleaned = GatewayHook.stripCookies(line.substring(colon + 1));
				if (cleaned.equals(""))
					lines.removeElementAt(x);
				else
					lines.setElementAt("Cookie: " + cleaned, x);
			}
		}
		lines.addElement("X-PROXY_USER_IP: " + Gateway.clean(ip));
		lines.addElement(HEADER_PREFIX + "RELAY: request");
		lines.addElement(HEADER_PREFIX + "USER: " + Gateway.clean(as.user));
		lines.addElement(HEADER_PREFIX + "CONN: " + Gateway.clean(RbacServer.connOf(crush)));
		lines.addElement(HEADER_PREFIX + "APP: " + app.id);
		lines.addElement(HEADER_PREFIX + "SCHEME: " + scheme);
		// The session key itself never travels, only the first 16 bytes of a SHA-256 over "dmz:"
		// plus the key, as 32 hex characters.
		lines.addElement(HEADER_PREFIX + "SESSION: " + digest(as.key));
		ssh.gateway_relay = true;
		// The status is reset so that a proxy attempt that never records one leaves 0, which the
		// log test below treats like a failure.
		ssh.gateway_status = 0;
		// quiet unless debug logging is at level 2 or more
		ssh.gateway_quiet = (ServerStatus.IG("log_debug_level") < 2);
		// The finally clears the relay flags even when the proxy throws, so the session's next
		// request is not relayed by mistake.
		try {
			ssh.doReverseProxy("http://crushmft-gateway-relay:" + ssh.server_item.getProperty("port", "0") + "/", false, null);
		} finally {
			ssh.gateway_relay = false;
			ssh.gateway_quiet = false;
		}
		int status = ssh.gateway_status;
		// "off" never logs, "all" logs every request, and any other level logs only statuses of
		// 400 and up or 0.
		if (!app.logLevel.equals("off") && (app.logLevel.equals("all") || status >= 400 || status == 0))
			Log.log("SERVER", 0, "App Gateway: " + app.id + " " + as.user + " " + ip + " " + method + " " + GatewayHook.safePath(target) + " -> " + status + " (relayed to the internal server)");
	}

	static String digest(String key) {
		try {
			// only a hash of the session key is sent on
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("dmz:" + key).getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < 16; x++)
				sb.append(String.format("%02x", d[x] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// ---------- the inward leg: what the internal server does with one ----------

	/**
	 * The internal server's side of a relayed request: it answers events, app
	 * lists, checks and proxied requests out of its own users and apps.
	 */
	static boolean inside(ServerSessionHTTP ssh, String method, String path, String target, String domain) throws Exception {
		// All relay values are read from headerLookup before the header lines are stripped below,
		// so the stripping does not lose them.
		Properties h = ssh.headerLookup;
		String relay = h.getProperty(HEADER_PREFIX + "RELAY", "").trim();
		String user = h.getProperty(HEADER_PREFIX + "USER", "").trim();
		String conn = h.getProperty(HEADER_PREFIX + "CONN", "MainUsers").trim();
		String app_id = h.getProperty(HEADER_PREFIX + "APP", "").trim().toLowerCase();
		String ip = ssh.thisSession.uiSG("user_ip");
		// Any scheme but "http" is taken as https.
		String scheme = h.getProperty(HEADER_PREFIX + "SCHEME", "https").trim().equals("http") ? "http" : "https";
		String session_digest = h.getProperty(HEADER_PREFIX + "SESSION", "").trim();
		// the relay headers are spent: strip them before the request goes on
		Vector lines = ssh.headers;
		for (int x = lines.size() - 1; x > 0; x--) {
			String line = lines.elementAt(x).toString();
			if (line.toUpperCase().startsWith("X-PROXY_") || line.toUpperCase().startsWith("X-PROXY-"))
				lines.removeElementAt(x);
		}
		// Events are answered before any user lookup, so they need no account.
		if (relay.equals("event")) {
			return recordEvent(ssh, h, user, app_id, ip);
		}
		Properties u = null;
		// The connection group must be 1 to 128 of these characters before it is used to look up a
		// user.
		if (!user.equals("") && conn.matches("[A-Za-z0-9_@.-]{1,128}")) {
			try {
				u = UserTools.ut.getUser(conn, user, true);
			} catch (Exception e) {
				Log.log("SERVER", 1, "App Gateway: the user " + user + " a DMZ named could not be read: " + e);
			}
		}
		Gateway.Who who = (u == null ? null : Gateway.Who.of(conn, user, u));
		if (relay.equals("apps")) {
			JSONObject out = (who == null ? new JSONObject() : GatewayCommands.myApps(u, who.principal()));
			if (who == null) {
				// an account that could not be found gets no apps
				out.put("apps", new JSONArray());
			}
			GatewayHook.write(ssh, 200, "OK", "application/json", out.toJSONString(), null);
			return true;
		}
		GatewayApp app = Gateway.app(app_id);
		if (relay.equals("check")) {
			JSONObject out = new JSONObject();
			// Checked in this order: unknown app, then unknown account, then the RBAC rule. An
			// empty refusal string in the answer means allowed.
			String refusal = (app == null ? "there is no such app" : who == null ? "the account could not be found" : Gateway.refusal(app, who, ip));
			out.put("refusal", refusal == null ? "" : refusal);
			out.put("authenticator", u != null && !u.getProperty("twofactor_secret", "").equals(""));
			String code = h.getProperty(HEADER_PREFIX + "CODE", "").trim();
			// code_ok is only in the answer when a code was sent.
			if (!code.equals(""))
				out.put("code_ok", u != null && Gateway.checkCode(u, code));
			GatewayHook.write(ssh, 200, "OK", "application/json", out.toJSONString(), null);
			return true;
		}
		if (!relay.equals("request")) {
			GatewayHook.json(ssh, 400, "Bad Request", "bad_request", "An unknown relay request.", null);
			return true;
		}
		boolean html = GatewayHook.navigation(ssh, method);
		// An unknown app, a non-proxy app and a host the app does not serve all get the same 404.
		if (app == null || !app.proxy || !app.hosts.contains(domain.toLowerCase())) {
			GatewayHook.page(ssh, 404, "Not Found", "This app is not available", "There is no app at this address.", null, null);
			return true;
		}
		if (!Gateway.licensed() || !app.enabled) {
			GatewayHook.unavailable(ssh, app, html);
			return true;
		}
		String refusal = (who == null ? "the account could not be found" : Gateway.refusal(app, who, ip));
		if (refusal != null) {
			Gateway.audit("deny", user, app.id, ip, refusal + " (through the DMZ)");
			if (html) {
				GatewayHook.page(ssh, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.", "Back to the portal", GatewayHook.portalLink());
			} else {
				GatewayHook.json(ssh, 403, "Forbidden", "forbidden", "You may not use this app.", null);
			}
			return true;
		}
		GatewayHook.upstream(ssh, app, who, scheme, session_digest, html, method, target, ip, user);
		return true;
	}

	static boolean recordEvent(ServerSessionHTTP ssh, Properties h, String user, String app_id, String ip) throws Exception {
		String kind = h.getProperty(HEADER_PREFIX + "EVENT", "").trim();
		String detail = h.getProperty(HEADER_PREFIX + "DETAIL", "").trim();
		if (kind.equals("report_end")) {
			GatewayReport.write("end", user, app_id, ip, number(h.getProperty(HEADER_PREFIX + "REQUESTS", "0")), number(h.getProperty(HEADER_PREFIX + "SECONDS", "0")), detail);
		} else if (kind.matches("[a-z_]{1,32}")) {
			Gateway.audit(kind, user, app_id, ip, detail.equals("") ? "through the DMZ" : detail + " (through the DMZ)", false);
		}
		GatewayHook.write(ssh, 200, "OK", "application/json", "{\"ok\":true}", null);
		return true;
	}

	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			// A missing or non-numeric count reads as 0.
			return 0;
		}
	}
}
