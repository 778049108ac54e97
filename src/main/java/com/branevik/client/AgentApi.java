/*
 * Serves the agent's private JSON command API and keeps its live session table. handle checks the
 * request line, content type and token header, reads the body with readBody, and passes the
 * command name to dispatch. It then always answers with HTTP 200 and a JSON object whose ok flag,
 * code and message carry success or failure. dispatch sends each command either to an AgentSession
 * found in the table or to handlers that read agent.prefs and change them through editPrefs, then
 * emit an event so open pages refresh. The sessions, tokens, failures and schedule_runs
 * collections are shared between request threads and a background ticker, and each is guarded by
 * synchronizing on itself; every change to the table ends in sessionsChanged, which saves it under
 * ui_sessions for restoreSessions.
 */
package com.branevik.client;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * The agent's private HTTP/JSON surface under /api/, mapped onto named commands,
 * plus the event stream and the live session table.
 *
 * - it is JSON only, POST only, and every command except hello and login needs the
 * session token
 * - password-shaped values are never returned (*_set booleans instead)
 * - the admin-configured limits (allowed_protocols, hostnames_only, no_schedules,
 * ...) are enforced here again, so the HTML page cannot get around them
 */
public class AgentApi {
	/**
	 * The owning agent: it supplies prefs, password checks, the clients map keyed by session id,
	 * and editPrefs for every persisted change.
	 */
	final AgentUI agent;
	/**
	 * Shared event stream: handlers emit into it, and the events command reads entries after a
	 * sequence number the page supplies.
	 */
	public final AgentEvents events = new AgentEvents();
	// Session table, id -> session. LinkedHashMap keeps the tab order stable; the UI
	// changes it through session_order.
	final LinkedHashMap<String, AgentSession> sessions = new LinkedHashMap<String, AgentSession>();
	// Login tokens: token -> { first_seen, last_used }. Memory only.
	final Properties tokens = new Properties();
	// Failed-login counter per ip, for the lockout after too many wrong passwords.
	final Properties failures = new Properties();
	// Recent schedule runs, oldest first.
	final java.util.Vector schedule_runs = new java.util.Vector();
	// Keys whose values are secrets: stored encrypted, and NEVER returned by the API.
	final static String SECRET_KEYS = ",pass,pbe_pass,ssh_private_key_pass,password,secretKey,client_secret,azure_user_delegation_client_secret,sas_token,box_private_key,box_private_pass_phrase,keystore_pass,key_pass,truststore_pass,s3_rolesanywhere_private_key_pass,pgpPrivateKeyDownloadPassword,";
	/**
	 * Leading and trailing commas let a ",key," substring test match whole keys only, so
	 * ",log_file," matches while a bare "log" does not. settings() splits the same string and
	 * skips the empty first piece.
	 */
	final static String SETTINGS_KEYS = ",enable_logging,log_file,log_level,log_history,transfers_log_file,client_view_mode,action_list_position,ui_theme,preferred_cipher,ui_density,";
	/**
	 * The admin restrictions that enforceDefaults and the chmod and schedule handlers read; only
	 * defaultsSave writes them, and only when show_defaults is "true" and the caller is local.
	 */
	final static String DEFAULTS_KEYS = ",hostnames_only,no_schedules,no_change_permission,left_only_file,right_no_file,multiple_client_tabs,left_icons,allowed_protocols,max_threads,default_sites,multi,multi_segmented_download,use_tunnel,no_password_based_encrypt,";
	/**
	 * SimpleDateFormat is not thread-safe, so handle formats the Date header while holding this
	 * object's lock.
	 */
	java.text.SimpleDateFormat rfc1123 = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US);

	/**
	 * Builds the API for one agent and starts the background ticker that drives every session's
	 * tick.
	 */
	AgentApi(AgentUI agent) {
		this.agent = agent;
		// Without the GMT calendar the Date header would be written in the host's time zone while
		// still claiming the RFC 1123 form.
		rfc1123.setCalendar(java.util.Calendar.getInstance(new java.util.SimpleTimeZone(0, "GMT")));
		try {
			// Ticker loop: each pass hands one timestamp to every session's tick, so all tabs in a
			// pass see the same now.
			Worker.startWorker(new Runnable() {
				public void run() {
					Thread.currentThread().setName("CrushClient events");
					while (true) {
						try {
							long now = System.currentTimeMillis();
							// Ticks run on a copy, so the sessions lock is not held during tick
							// and tabs can be created or closed meanwhile.
							Vector list = sessionList();
							for (int x = 0; x < list.size(); x++)
								((AgentSession) list.elementAt(x)).tick(now);// NOSONAR
							// A 250 ms pause gives about four passes a second.
							Thread.sleep(250);
						} catch (Throwable t) {
							// Any failure in a pass backs off for one second and the loop goes on;
							// the thread has no exit path.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ie) {
							}
						}
					}
				}
			}, "CrushClient events");
		} catch (Exception e) {
			// If the worker cannot start, the error is logged and the API still works, but no
			// session is ever ticked.
			Client.printStackTrace(e, 1, AgentUI.messages2);
		}
	}

	/**
	 * Copy of the sessions in table order, taken under the lock so callers can iterate without
	 * holding it.
	 */
	Vector sessionList() {
		synchronized (sessions) {
			return new Vector(sessions.values());// NOSONAR
		}
	}

	/**
	 * Looks up the tab named by the request's "session" field; a missing or unknown id becomes
	 * no_session, which the page shows as a reload prompt.
	 */
	AgentSession session(JSONObject req) throws Exception {
		String id = str(req, "session", "");
		AgentSession s;
		synchronized (sessions) {
			s = sessions.get(id);
			if (s == null) {
				throw new ApiException("no_session", "That tab no longer exists in the agent. Reload the page.");
			}
		}
		return s;
	}

	/**
	 * Expected, user-facing failure: code is the machine-readable value handle puts under "code",
	 * and the message goes to "message".
	 */
	static class ApiException extends Exception {
		final String code;

		ApiException(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * The router, called for every "api/..." request on the agent listener. Every
	 * reply is a JSON object with an "ok" flag.
	 */
	public void handle(String path, Properties headers, java.io.OutputStream out, java.io.InputStream in, String ip)
			throws Exception {
		// The command is the text after "api/" up to the next slash, so "api/list/extra"
		// dispatches as "list".
		String command = path.substring("api/".length());
		if (command.indexOf("/") >= 0)
			command = command.substring(0, command.indexOf("/"));// NOSONAR
		// Whether the peer is on this computer, worked out once per request and passed down to the
		// handlers that only allow changes locally.
		boolean local = HttpCommandHandler.peerLocal();// NOSONAR
		JSONObject reply;
		try {
			// Header "0" holds the request line; upper-casing it lets a lowercase "post" through
			// as well.
			if (!headers.getProperty("0", "").toUpperCase().startsWith("POST ")) {
				throw new ApiException("method", "Use POST.");
			}
			String type = headers.getProperty("content-type", "").toLowerCase();
			// startsWith accepts parameters, so "application/json; charset=utf-8" passes.
			if (!type.startsWith("application/json")) {
				throw new ApiException("content_type", "Send JSON.");
			}
			// The body is read for every command before the token is checked.
			JSONObject req = readBody(headers, in);
			// hello and login work before anyone can have a token.
			if (!command.equals("hello") && !command.equals("login")) {
				// The token comes only from the request header, never from the JSON body.
				String token = headers.getProperty("x-crushclient-token", "").trim();
				if (!validToken(token, ip)) {
					throw new ApiException("not_authenticated", "Sign in again.");
				}
			}
			// Proof of life: the time of the last API call.
			agent.pong = System.currentTimeMillis();
			reply = dispatch(command, req, ip, local, headers);
			// Handlers that build their reply without ok() still get ok=true here; replies from
			// ok() already carry it.
			if (reply.get("ok") == null) {
				reply.put("ok", Boolean.TRUE);
			}
		} catch (ApiException e) {
			// Expected failures still go out as HTTP 200; the page tells them apart by ok=false
			// and the code.
			reply = new JSONObject();
			reply.put("ok", Boolean.FALSE);
			reply.put("code", e.code);
			reply.put("message", e.getMessage());
		} catch (Throwable e) {
			// Anything unexpected is logged and reported with code "error"; when the exception has
			// no message, as with a bare NullPointerException, its toString is sent instead.
			Client.printStackTrace(e, 1, AgentUI.messages2);
			reply = new JSONObject();
			reply.put("ok", Boolean.FALSE);
			reply.put("code", "error");
			reply.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		// Content-Length must count UTF-8 bytes, not characters: a reply holding "é" is one byte
		// longer than its character count.
		byte[] b = reply.toJSONString().getBytes("UTF8");
		// An IOException while writing is rethrown as SocketTimeoutException("page gone"), so the
		// caller never sees the raw write error.
		try {
			write(out, "HTTP/1.1 200 OK");
			String date;
			synchronized (rfc1123) {
				date = rfc1123.format(new java.util.Date());
			}
			write(out, "Date: " + date);
			write(out, "Server: CrushHTTPD");
			write(out, "Content-Type: application/json; charset=utf-8");
			// Replies can carry tokens and listings, so they are kept out of caches.
			write(out, "Cache-Control: no-store");
			write(out, "X-Content-Type-Options: nosniff");
			write(out, "Content-Length: " + b.length);
			write(out, "Connection: Keep-Alive");
			// The empty line ends the headers; the body follows.
			write(out, "");
			out.write(b);
			out.flush();
		} catch (java.io.IOException e) {
			// The page went away while the reply was being written.
			throw new java.net.SocketTimeoutException("page gone");
		}
	}

	/**
	 * Header lines must end with CRLF; the text is encoded as UTF-8.
	 */
	static void write(java.io.OutputStream out, String s) throws java.io.IOException {
		out.write((s + "\r\n").getBytes("UTF8"));
	}

	/**
	 * The length comes from content-length; a missing or unparsable header leaves it 0, which
	 * yields an empty object. The cap is 20 × 1024 × 1024 = 20,971,520 bytes.
	 */
	JSONObject readBody(Properties headers, java.io.InputStream in) throws Exception {
		int len = 0;
		try {
			len = Integer.parseInt(headers.getProperty("content-length", "0").trim());
		} catch (Exception e) {
		}
		if (len > 20 * 1024 * 1024) {
			throw new ApiException("too_large", "The request is too large.");
		}
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int total = 0;
		while (total < len) {
			// Each read asks for at most the bytes still owed, so bytes after this body stay in
			// the stream for the next request on the connection.
			int read = in.read(b, 0, Math.min(b.length, len - total));
			// End of stream before len bytes stops the loop, and whatever arrived is still parsed.
			if (read < 0)
				break;
			baos.write(b, 0, read);
			total += read;
		}
		// An empty body becomes an empty object, so every str, num and array lookup sees its key
		// as missing.
		if (total == 0)
			return new JSONObject();
		Object o = JSONValue.parse(new String(baos.toByteArray(), "UTF8"));
		// An array, string or number body is refused here; every handler expects named fields.
		if (!(o instanceof JSONObject)) {
			throw new ApiException("bad_json", "The request is not a JSON object.");
		}
		return (JSONObject) o;
	}

	/**
	 * Sliding expiry: each accepted use moves last_used forward, and a token idle longer than
	 * token_idle_minutes (default 720, which is 43,200,000 ms) is dropped and refused.
	 */
	boolean validToken(String token, String ip) {
		if (token.equals(""))
			return false;
		synchronized (tokens) {
			// Value: { first_seen, last_used }.
			Object o = tokens.get(token);
			if (o == null)
				return false;
			// Index 0 (first_seen) is not read here; only index 1 (last_used) decides.
			long[] t = (long[]) o; // NOSONAR
			long idle = 60000 * Long.parseLong(AgentUI.agentSetting("token_idle_minutes", "720"));
			if (System.currentTimeMillis() - t[1] > idle) {
				tokens.remove(token);
				return false;
			}
			// The array is updated in place under the tokens lock, so concurrent calls with the
			// same token both see a fresh time.
			t[1] = System.currentTimeMillis();
			return true;
		}
	}

	/**
	 * Makes a token with Common.makeBoundary(32) and records it with first_seen and last_used both
	 * set to now.
	 */
	String newToken() {
		String token = com.branevik.client.Common.makeBoundary(32);
		synchronized (tokens) {
			tokens.put(token, new long[] { System.currentTimeMillis(), System.currentTimeMillis() });
		}
		return token;
	}

	/**
	 * Exchanges the agent password for a token. Wrong passwords are counted per ip,
	 * logged and slowed down, and too many of them lock the ip out for a while.
	 */
	JSONObject login(JSONObject req, String ip) throws Exception {
		// Lockout check: an ip with 10 or more failures, the last one under 5 minutes (300,000 ms)
		// ago, is refused before its password is looked at. The lock is held only for this check.
		synchronized (failures) {
			long[] f = (long[]) failures.get(ip);// NOSONAR
			if (f != null && f[0] >= 10 && System.currentTimeMillis() - f[1] < 5 * 60000) {
				throw new ApiException("locked", "Too many wrong passwords. Try again in a few minutes.");
			}
		}
		// With no agent password set, every login succeeds and gets a token.
		if (agent.passwordSet() && !agent.checkPassword(str(req, "password", ""))) {
			long count = 0;
			synchronized (failures) {
				// Value: { count, last_attempt }.
				long[] f = (long[]) failures.get(ip);// NOSONAR
				// A count whose last attempt is more than 5 minutes old starts again from zero.
				if (f == null || System.currentTimeMillis() - f[1] > 5 * 60000)
					f = new long[] { 0, 0 };
				f[0]++;
				f[1] = System.currentTimeMillis();
				failures.put(ip, f);
				count = f[0];
			}
			AgentUI.log("CrushClient: wrong agent password from " + ip + " (" + count + ")");
			// The delay grows by 500 ms per failure up to 5 s: the 3rd wrong try waits 1500 ms,
			// the 10th and later 5000 ms. After the 10th, further tries within 5 minutes hit the
			// lockout above.
			Thread.sleep(Math.min(5000, 500 * count));
			throw new ApiException("wrong_password", "That password is not right.");
		}
		synchronized (failures) {
			// A correct password clears the ip's failure record.
			failures.remove(ip);
		}
		JSONObject o = ok();
		o.put("token", newToken());
		return o;
	}

	/**
	 * Maps a command name to its handler; the first matching name wins, and an unknown name ends
	 * in unknown_command. Only hello and login reach this point without a valid token.
	 */
	JSONObject dispatch(String command, JSONObject req, String ip, boolean local, Properties headers) throws Exception {
		if (command.equals("hello"))
			return hello(local);
		if (command.equals("login"))
			return login(req, ip);
		if (command.equals("logout")) {
			synchronized (tokens) {
				// Only the caller's own token is removed; other signed-in pages keep theirs.
				tokens.remove(headers.getProperty("x-crushclient-token", ""));
			}
			return ok();
		}
		if (command.equals("state"))
			return state(local);
		// The wait is capped at 25,000 ms, and a missing wait means the full cap, so
		// {"wait":60000} waits at most 25 s.
		if (command.equals("events"))
			return events.after(num(req, "after", 0), Math.min(25000, num(req, "wait", 25000)));

		// --- Sessions. ---
		if (command.equals("session_create")) {
			// A blank name lets createSession pick the default "Client" or "Client N".
			return createSession(str(req, "name", "")).toJson();
		}
		if (command.equals("session_rename")) {
			AgentSession s = session(req);
			// A missing name keeps the current one; a name that is blank after trimming becomes
			// "Client".
			s.name = str(req, "name", s.name).trim();
			if (s.name.equals(""))
				s.name = "Client";
			events.emit("session", s.id, s.toJson());
			sessionsChanged();
			return ok();
		}
		if (command.equals("session_close")) {
			// The tab leaves the table and agent.clients before close runs, so further lookups by
			// its id fail with no_session.
			AgentSession s = session(req);
			synchronized (sessions) {
				sessions.remove(s.id);
			}
			agent.clients.remove(s.id);
			s.close();
			events.emit("session.closed", s.id, null);
			sessionsChanged();
			return ok();
		}
		if (command.equals("session_order")) {
			// The browser's tab order is the table's order.
			JSONArray order = (JSONArray) req.get("order");
			// New order: ids from the request that exist come first, in the order given, and
			// unknown ids are dropped. Tabs the request left out keep their relative order at the
			// end. With table A,B,C and order [C,X,A] the result is C,A,B. A repeated id keeps its
			// first position.
			synchronized (sessions) {
				LinkedHashMap next = new LinkedHashMap();
				for (int x = 0; order != null && x < order.size(); x++) {
					AgentSession s = sessions.get("" + order.get(x));// NOSONAR
					if (s != null)
						next.put("" + order.get(x), s);// NOSONAR
				}
				Iterator it = sessions.keySet().iterator();
				while (it.hasNext()) {
					Object k = it.next();
					if (!next.containsKey(k))
						next.put(k, sessions.get(k));// NOSONAR
				}
				sessions.clear();
				// clear and putAll run under the same lock, so no other thread ever sees a
				// half-built table.
				sessions.putAll(next);// NOSONAR
			}
			sessionsChanged();
			return ok();
		}

		// --- Connections. ---
		if (command.equals("connect")) {
			return connect(req);
		}
		if (command.equals("answer")) {
			// The whole request goes to answer, so the session picks out whatever reply fields it
			// needs.
			session(req).answer(str(req, "side", ""), req);
			return ok();
		}
		if (command.equals("cancel_connect")) {
			session(req).cancelConnect(str(req, "side", ""));
			return ok();
		}
		if (command.equals("disconnect")) {
			session(req).disconnect(str(req, "side", ""));
			return ok();
		}

		// --- Browsing and file operations. ---
		if (command.equals("list")) {
			return session(req).list(str(req, "side", ""), str(req, "path", ""));
		}
		if (command.equals("mkdir")) {
			return session(req).mkdir(str(req, "side", ""), str(req, "path", ""));
		}
		if (command.equals("rename")) {
			return session(req).rename(str(req, "side", ""), str(req, "from", ""), str(req, "to", ""));
		}
		if (command.equals("delete")) {
			return session(req).delete(str(req, "side", ""), array(req, "paths"));
		}
		if (command.equals("chmod")) {
			// Checked here too, so a page that hides the option cannot get round it; only the
			// exact string "true" turns it on.
			if (agent.prefs.getProperty("no_change_permission", "false").equals("true")) {
				throw new ApiException("not_allowed", "Changing permissions is turned off.");
			}
			return session(req).chmod(str(req, "side", ""), array(req, "paths"), str(req, "mode", ""),
					str(req, "recursive", "false").equals("true"));
		}
		if (command.equals("op_cancel")) {
			session(req).cancelOperation(str(req, "op", ""));
			return ok();
		}

		// --- Transfers. ---
		if (command.equals("transfer")) {
			// The conflict policy defaults to "ask"; per_item is optional and passes through as
			// null when absent.
			return session(req).transfer(str(req, "from", ""), array(req, "items"), str(req, "to", ""),
					str(req, "policy", "ask"), (JSONObject) req.get("per_item"));
		}
		if (command.equals("jobs")) {
			// At most 500 jobs come back unless the request asks for another max.
			return session(req).jobs(str(req, "which", "all"), (int) num(req, "max", 500));
		}
		if (command.equals("cancel")) {
			session(req).cancel((JSONArray) req.get("paths"));
			return ok();
		}
		if (command.equals("clear")) {
			session(req).clear(str(req, "which", "completed"), (JSONArray) req.get("items"));
			return ok();
		}
		if (command.equals("retry")) {
			JSONObject o = ok();
			// "queued" carries whatever retry returns.
			o.put("queued", session(req).retry(str(req, "which", "failed"), (JSONArray) req.get("items")));
			return o;
		}
		if (command.equals("queue_pause")) {
			// The queue pauses unless "paused" is sent as something other than "true".
			session(req).pauseQueue(str(req, "paused", "true").equals("true"));
			return ok();
		}
		if (command.equals("interrupted")) {
			// action = resume | discard
			JSONObject o = ok();
			// Only action "discard" passes true; any other value, or none, resumes the interrupted
			// transfers.
			o.put("queued", session(req).resumeInterrupted(str(req, "action", "resume").equals("discard")));
			return o;
		}
		if (command.equals("set_threads")) {
			// Per-session: how many transfers run concurrently on THIS tab.
			AgentSession s = session(req);
			// The requested thread count defaults to 5 and is clamped to at least 1 and at most
			// the admin cap.
			int mt = (int) num(req, "max_threads", 5);
			// The cap is parsed as "0" plus the setting with non-digits removed: "" gives 0 (no
			// cap), " 8 " gives 8, "10x" gives 10. With cap 8 a request for 12 becomes 8, and a
			// request for 0 becomes 1.
			int cap = (int) Long.parseLong(("0" + agent.prefs.getProperty("max_threads", "").trim()).replaceAll("[^0-9]", ""));// NOSONAR
			if (mt < 1)
				mt = 1;
			if (cap > 0 && mt > cap)
				mt = cap;
			// Stored in this tab's client prefs only; other tabs keep their own value.
			s.client.prefs.put("max_threads", "" + mt);
			events.emit("session", s.id, s.toJson());
			return ok();
		}
		if (command.equals("log")) {
			AgentSession s = session(req);
			// Returns up to 2000 log lines after the given point unless max says otherwise.
			return s.log.after(num(req, "after", 0), (int) num(req, "max", 2000));
		}
		if (command.equals("command")) {
			// Runs one line in the session's terminal. A listing comes back as parsed
			// items, any other result as text.
			AgentSession s = session(req);
			// A blank command returns ok without writing to the tab's log.
			String cmd = str(req, "command", "").trim();
			if (cmd.equals(""))
				return ok();
			// The echoed line goes through AgentSession.mask before it reaches the log.
			s.line("> " + AgentSession.mask(cmd));
			// A Properties result holding a "listing" Vector becomes parsed items; any other
			// non-null result becomes its string form, and null leaves only ok.
			Object o = s.client.process_command(cmd, true);
			JSONObject r = ok();
			if (o instanceof Properties && ((Properties) o).get("listing") instanceof java.util.Vector) {
				java.util.Vector v = (java.util.Vector) ((Properties) o).get("listing");
				JSONArray items = new JSONArray();
				for (int x = 0; x < v.size(); x++)
					items.add(AgentSession.item((Properties) v.elementAt(x)));
				r.put("items", items);
			} else if (o != null) {
				r.put("result", "" + o);
			}
			return r;
		}

		// --- The local file panel: folders only, or files too when asked. ---
		if (command.equals("local_places")) {
			return localPlaces();
		}
		if (command.equals("browse_local")) {
			// Folders only unless "files" is "true".
			return browseLocal(str(req, "path", ""), str(req, "files", "false").equals("true"));
		}

		// --- Settings. ---
		if (command.equals("settings_save")) {
			return settingsSave((JSONObject) req.get("settings"));
		}
		if (command.equals("defaults_save")) {
			return defaultsSave((JSONObject) req.get("defaults"), local);
		}
		if (command.equals("password_set")) {
			return passwordSet(req, local);
		}

		// --- Bookmarks / servers / schedules. ---
		if (command.equals("bookmark_list"))
			return bookmarkList();
		if (command.equals("bookmark_get"))
			return bookmarkGet(str(req, "id", ""));
		if (command.equals("bookmark_save")) {
			return bookmarkSave((JSONObject) req.get("bookmark"));
		}
		if (command.equals("bookmark_delete")) {
			// The same delete path serves bookmarks, servers and schedules, matching on their id
			// property.
			return listDelete("bookmarks", array(req, "ids"));
		}
		if (command.equals("server_list"))
			return serverList();
		if (command.equals("server_save")) {
			return serverSave((JSONObject) req.get("server"));
		}
		if (command.equals("server_delete")) {
			return listDelete("servers", array(req, "ids"));
		}
		if (command.equals("server_test")) {
			return serverTest(req);
		}
		if (command.equals("schedule_list"))
			return scheduleList();
		if (command.equals("schedule_get"))
			return scheduleGet(str(req, "id", ""));
		if (command.equals("schedule_save")) {
			return scheduleSave((JSONObject) req.get("schedule"));
		}
		if (command.equals("schedule_delete")) {
			return listDelete("schedules", array(req, "ids"));
		}
		if (command.equals("schedule_run")) {
			return scheduleRun(str(req, "id", ""));
		}

		// --- Keys and trust. ---
		if (command.equals("known_hosts_list"))
			return knownHostsList();
		if (command.equals("known_hosts_delete")) {
			return knownHostsDelete(array(req, "lines"));
		}
		if (command.equals("cert_pins_list"))
			return certPinsList();
		if (command.equals("cert_pins_delete")) {
			return certPinsDelete(array(req, "hosts"));
		}

		// --- The agent itself. remote_save is local-only. ---
		if (command.equals("remote_get"))
			return remoteGet(local);
		if (command.equals("remote_save")) {
			return remoteSave(req, local);
		}
		if (command.equals("agent_log"))
			return agentLog(num(req, "after", 0));
		if (command.equals("quit")) {
			// The reply is written before the agent goes down.
			agent.quitSoon();
			return ok();
		}
		throw new ApiException("unknown_command", "Unknown command: " + command);
	}

	// ------------------------------------------------------------------
	// Handlers.
	// ------------------------------------------------------------------
	JSONObject hello(boolean local) {
		// Reachable without a token, so the page learns whether a password is needed and where
		// prefs live before signing in. desktop_app is true only when the system property is
		// exactly "true".
		JSONObject o = ok();
		o.put("app_name", System.getProperty("crushclient.appname", "CrushClient"));
		o.put("version", "1.9.42");
		o.put("ui_version", "1.0.0");
		o.put("kit_version", agent.kitVersion());
		o.put("local", local);
		o.put("password_set", agent.passwordSet());
		o.put("os", System.getProperty("os.name", ""));
		o.put("desktop_app", System.getProperty("crushclient.temp_agent", "false").equals("true"));
		o.put("prefs_path", agent.prefsFolderDisplay());
		o.put("prefs_problem", agent.prefsProblem());
		return o;
	}

	/**
	 * The whole snapshot the UI rebuilds from: config plus the live session table.
	 * Credentials are never part of it.
	 */
	JSONObject state(boolean local) throws Exception {
		// The event sequence number is read first, ahead of the rest of the snapshot.
		JSONObject o = ok();
		o.put("seq", events.current());
		JSONArray list = new JSONArray();
		Vector v = sessionList();
		// An empty table gets a "Client" tab here, which also emits session.created and persists
		// the table.
		if (v.size() == 0) {
			// The first tab exists before the UI ever asks for one.
			list.add(createSession("Client").toJson());
		} else {
			for (int x = 0; x < v.size(); x++)
				list.add(((AgentSession) v.elementAt(x)).toJson());
		}
		o.put("sessions", list);
		o.put("settings", settings());
		o.put("defaults", defaults());
		// The list handlers are reused; only their arrays go into the snapshot.
		o.put("bookmarks", bookmarkList().get("bookmarks"));
		o.put("servers", serverList().get("servers"));
		o.put("schedules", scheduleList().get("schedules"));
		o.put("schedule_runs", scheduleRuns());
		o.put("local", local);
		o.put("user_home", agent.userHome());
		o.put("log_home", agent.logHome());
		o.put("prefs_problem", agent.prefsProblem());
		return o;
	}

	/**
	 * Creates a tab with id "C" plus Common.makeBoundary(10). A blank name becomes "Client" for
	 * the first tab, otherwise "Client N" with N one more than the current count: with two tabs
	 * open the new one is "Client 3".
	 */
	AgentSession createSession(String name) {
		String id = "C" + com.branevik.client.Common.makeBoundary(10);
		if (name == null || name.trim().equals("")) {
			synchronized (sessions) {
				name = sessions.size() == 0 ? "Client" : "Client " + (sessions.size() + 1);
			}
		}
		AgentSession s = new AgentSession(agent, events, id, name.trim());
		synchronized (sessions) {
			sessions.put(id, s);
		}
		// Registered under the same id in agent.clients, so the agent can reach this tab's client
		// by session id.
		agent.clients.put(id, s.client);
		events.emit("session.created", id, s.toJson());
		// The default_script runs only when this tab makes the table hold exactly one session. It
		// runs on a worker so the request does not wait for it. "cd /; ls" becomes two commands,
		// and empty pieces are skipped. An exception stops the remaining commands.
		if (sessionList().size() == 1 && !agent.prefs.getProperty("default_script", "").equals("")) {
			final AgentSession firstSession = s;
			try {
				Worker.startWorker(new Runnable() {
					public void run() {
						try {
							// Semicolon-separated commands, run on the first tab.
							String[] lines = agent.prefs.getProperty("default_script", "").split(";");
							for (int x = 0; x < lines.length; x++) {
								if (!lines[x].trim().equals(""))
									firstSession.client.process_command(lines[x].trim(), true);// NOSONAR
							}
						} catch (Exception e) {
							Client.printStackTrace(e, 1, AgentUI.messages2);
						}
					}
				});
			} catch (Exception e) {
			}
		}
		sessionsChanged();
		return s;
	}

	/**
	 * Persist WHICH sessions exist, in table order, and what they are connected to.
	 * Prefs are only written when that record actually changed.
	 */
	void sessionsChanged() {
		// Builds the saved record: name, id and both sides' restoreInfo for each tab, in table
		// order. Schedule-run tabs are left out.
		try {
			JSONArray a = new JSONArray();
			Vector v = sessionList();
			for (int x = 0; x < v.size(); x++) {
				// Scheduled runs are not restored.
				AgentSession s = (AgentSession) v.elementAt(x);// NOSONAR
				if (s.schedule_run)
					continue;
				JSONObject o = new JSONObject();
				o.put("name", s.name);
				o.put("id", s.id);
				o.put("left", restoreInfo(s.left));
				o.put("right", restoreInfo(s.right));
				a.add(o);
			}
			String json = a.toJSONString();
			// The serialized record is compared with the stored string, and no prefs write happens
			// when they are equal.
			if (json.equals(agent.prefs.getProperty("ui_sessions", "")))
				return;
			agent.editPrefs(new AgentUI.PrefsEdit() {
				public void apply(Properties p) {
					p.put("ui_sessions", json);
				}
			});
		} catch (Exception e) {
			// Failures are logged and swallowed, so a prefs problem never fails the request that
			// changed the table.
			Client.printStackTrace(e, 1, AgentUI.messages2);
		}
	}

	/** What side to reconnect after a relaunch: where you ARE, without the password. */
	JSONObject restoreInfo(AgentSession.Side side) {
		// A connected side yields its live connection fields and current path, with no password
		// among them. Otherwise the record from the last run is carried forward if there is one,
		// else an empty object.
		JSONObject o = new JSONObject();
		JSONObject p = side.params;
		if (p != null && side.state.equals("connected")) {
			o.put("bookmark_id", str(p, "bookmark_id", ""));
			o.put("bookmark_name", str(p, "bookmark_name", ""));
			o.put("protocol", str(p, "protocol", ""));
			o.put("host", str(p, "host", ""));
			o.put("port", str(p, "port", ""));
			o.put("user", str(p, "user", ""));
			o.put("path", side.path);
			o.put("display", side.display);
			return o;
		}
		// connect clears restore, so once the user connects that side by hand the old record stops
		// being carried.
		if (side.restore != null)
			return side.restore;// Not attempted this run — carry the old record forward.
		return o;
	}

	/** Bring the tabs back: same id, name and open sides. */
	void restoreSessions() {
		// Rebuilds each saved tab with its old id (a fresh one if the id is blank) and name,
		// default "Client". It stores non-empty side records as restore without connecting
		// anything, and loads interrupted transfers from the tab's journal.
		try {
			Object o = JSONValue.parse(agent.prefs.getProperty("ui_sessions", "[]"));
			// A missing setting parses as "[]"; anything other than an array restores nothing.
			if (!(o instanceof JSONArray))
				return;
			JSONArray a = (JSONArray) o;
			for (int x = 0; x < a.size(); x++) {
				JSONObject j = (JSONObject) a.get(x);
				String old_id = str(j, "id", "");
				AgentSession s = new AgentSession(agent, events, old_id.equals("") ? "C" + com.branevik.client.Common.makeBoundary(10) : old_id, str(j, "name", "Client"));
				Object l = j.get("left");
				Object r = j.get("right");
				if (l instanceof JSONObject && ((JSONObject) l).size() > 0)
					s.left.restore = (JSONObject) l;
				if (r instanceof JSONObject && ((JSONObject) r).size() > 0)
					s.right.restore = (JSONObject) r;
				// Transfers that were in the session's journal when the agent went down.
				s.interrupted = AgentSession.readJournal(s.journalFile());
				// No events are emitted and sessionsChanged is not called, so the stored record
				// stays as read.
				synchronized (sessions) {
					sessions.put(s.id, s);
				}
				agent.clients.put(s.id, s.client);
			}
		} catch (Exception e) {
			// Any exception ends the loop; tabs already added stay in the table.
			Client.printStackTrace(e, 1, AgentUI.messages2);
		}
	}

	/**
	 * Connect one side, either from a saved bookmark or from the raw connect form
	 * params. Anything admin-restricted (allowed protocols, hostnames only, ...) is
	 * enforced here, independent of the page.
	 */
	JSONObject connect(JSONObject req) throws Exception {
		// Builds the connect params from a bookmark or from the raw request, applies the admin
		// checks, and only then connects. restore is cleared only if s.connect returns without
		// throwing.
		AgentSession s = session(req);
		String side = str(req, "side", "");
		AgentSession.Side sd = s.side(side);
		JSONObject params = new JSONObject();
		String bookmark_id = str(req, "bookmark_id", "");
		if (!bookmark_id.equals("")) {
			Properties b = findItem("bookmarks", bookmark_id);
			if (b == null) {
				throw new ApiException("not_found", "That bookmark no longer exists.");
			}
			// The bookmark's stored password goes in as pass_enc; a typed one is added separately
			// under "pass".
			params = bookmarkParams(b, sd.source());
			// A typed password wins over the stored one.
			if (!str(req, "pass", "").equals(""))
				params.put("pass", str(req, "pass", ""));
		} else {
			// The browser sends the connect form's values in machine names.
			Iterator it = req.keySet().iterator();
			// Raw form: every request field except session and side is copied as is, including any
			// pass.
			while (it.hasNext()) {
				String k = "" + it.next();
				if (k.equals("session") || k.equals("side"))
					continue;
				params.put(k, req.get(k));
			}
		}
		enforceDefaults(params, sd.source());
		s.connect(side, params);
		sd.restore = null;
		return ok();
	}

	/** Refuse anything the admin's defaults do not allow. */
	void enforceDefaults(JSONObject params, boolean left) throws Exception {
		String protocol = str(params, "protocol", "file://").toLowerCase();
		String proto = protocol.endsWith("://") ? protocol.substring(0, protocol.length() - 3) : protocol;
		String allowed = agent.prefs.getProperty("allowed_protocols", "").trim();
		if (left && agent.prefs.getProperty("left_only_file", "false").equals("true"))
			allowed = "file";
		if (!allowed.equals("")) {
			// The list is comma-separated, case-insensitive, with spaces removed: "FTP, sftp"
			// becomes ",ftp,sftp,", which matches ",sftp,". An empty list allows every protocol.
			if (("," + allowed.replaceAll(" ", "").toLowerCase() + ",").indexOf("," + proto + ",") < 0) {
				throw new ApiException("not_allowed", "The protocol " + proto.toUpperCase() + " is not allowed here.");
			}
		}
		if (!left && agent.prefs.getProperty("right_no_file", "false").equals("true") && proto.equals("file")) {
			throw new ApiException("not_allowed", "Local files are not allowed on the right side.");
		}
		if (agent.prefs.getProperty("hostnames_only", "false").equals("true") && !proto.equals("file")) {
			String host = str(params, "host", "");
			// An IP literal is refused, and so is anything without a dot.
			if (HTTPD.ipLiteral(host.toLowerCase()) != null || host.indexOf(".") < 0) {// NOSONAR
				throw new ApiException("not_allowed", "Only full host names are allowed, not IP addresses.");
			}
		}
	}

	/** Connect params from a saved bookmark; its password is passed on still encrypted. */
	JSONObject bookmarkParams(Properties b, boolean left) throws Exception {
		// Maps a bookmark's stored fields onto connect params. path is defaultPath, except that a
		// file bookmark with a non-empty default_local_path uses that.
		JSONObject p = new JSONObject();
		p.put("bookmark_id", b.getProperty("id", ""));
		p.put("bookmark_name", b.getProperty("name", ""));
		p.put("protocol", b.getProperty("protocol", "file://"));
		p.put("host", b.getProperty("host", ""));
		p.put("port", b.getProperty("port", ""));
		p.put("user", b.getProperty("user", ""));
		p.put("pass_enc", b.getProperty("pass", ""));
		String path = b.getProperty("defaultPath", "");
		if (b.getProperty("protocol", "").startsWith("file") && !b.getProperty("default_local_path", "").equals(""))
			path = b.getProperty("default_local_path", "");
		p.put("path", path);
		p.put("max_threads", b.getProperty("maxThreads", ""));
		// Everything else in the bookmark rides along as an option.
		JSONObject options = new JSONObject();
		Enumeration keys = b.keys();
		// Keys already mapped above, and temp and cipher, are kept out of options; non-String
		// values are skipped as well.
		String skip = ",id,name,protocol,host,port,user,pass,defaultPath,default_local_path,maxThreads,temp,cipher,";
		while (keys.hasMoreElements()) {
			String k = "" + keys.nextElement();
			if (skip.indexOf("," + k + ",") >= 0)
				continue;
			Object v = b.get(k);
			if (!(v instanceof String))
				continue;
			String val = (String) v;
			// Only ssh_private_key_pass is decrypted for options; other stored values pass
			// unchanged.
			if (k.equals("ssh_private_key_pass") && !val.equals(""))
				val = Common.encryptDecrypt(val, false);
			options.put(k, val);
		}
		p.put("options", options);
		return p;
	}

	// ------------------------------------------------------------------
	// Bookmarks / servers / schedules: the prefs folder.
	// ------------------------------------------------------------------
	/** The named list in prefs, without empty or marker-only entries. */
	Vector listOf(String key) {
		// Reads agent.prefs as it is now and returns a new Vector holding the prefs' own
		// Properties objects. Non-Properties entries are dropped.
		Object o = agent.prefs.get(key);
		Vector v = new Vector();
		if (o instanceof Vector) {
			Vector src = (Vector) o;
			for (int x = 0; x < src.size(); x++) {
				// Skip the dummy marker entries prefs carries around, empty ones included.
				Object item = src.elementAt(x);
				if (item instanceof Properties) {
					Properties p = (Properties) item;
					if (p.size() == 0 || p.containsKey("temp") && p.size() == 1)
						continue;
					v.addElement(p);
				}
			}
		}
		return v;
	}

	/**
	 * Matches on id or on "name:" plus the exact, case-sensitive name, so "name:Backup" finds the
	 * entry named Backup. The first match wins, and null means none.
	 */
	Properties findItem(String list, String id) {
		Vector v = listOf(list);
		for (int x = 0; x < v.size(); x++) {
			Properties p = (Properties) v.elementAt(x);
			if (id.equals(p.getProperty("id", "")) || id.equals("name:" + p.getProperty("name", ""))) {
				return p;
			}
		}
		return null;
	}

	/** Properties -> JSON with passwords REMOVED and a *_set boolean in their place. */
	static JSONObject safe(Properties p) {
		JSONObject o = new JSONObject();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String k = "" + keys.nextElement();
			Object v = p.get(k);
			if (!(v instanceof String))
				continue;
			if (SECRET_KEYS.indexOf("," + k + ",") >= 0) {
				o.put(k + "_set", !((String) v).equals(""));
				continue;
			}
			o.put(k, v);
		}
		return o;
	}

	JSONObject bookmarkList() {
		JSONArray a = new JSONArray();
		Vector v = listOf("bookmarks");
		for (int x = 0; x < v.size(); x++)
			a.add(safe((Properties) v.elementAt(x)));// NOSONAR
		JSONObject o = ok();
		o.put("bookmarks", a);
		return o;
	}

	JSONObject bookmarkGet(String id) throws Exception {
		Properties p = findItem("bookmarks", id);
		if (p == null) {
			throw new ApiException("not_found", "That bookmark no longer exists.");
		}
		JSONObject o = ok();
		o.put("bookmark", safe(p));
		return o;
	}

	/**
	 * Creates or updates a bookmark by id; a missing id gets "Bookmark_" plus
	 * Common.makeBoundary(8). The name check, the field copy and the duplicate pruning all run in
	 * one editPrefs edit.
	 */
	JSONObject bookmarkSave(JSONObject b) throws Exception {
		if (b == null) {
			throw new ApiException("bad_request", "No bookmark.");
		}
		String name = str(b, "name", "").trim();
		if (name.equals("")) {
			throw new ApiException("bad_request", "A bookmark needs a name.");
		}
		String id = str(b, "id", "").equals("") ? "Bookmark_" + com.branevik.client.Common.makeBoundary(8) : str(b, "id", "");
		// A one-slot array lets the anonymous edit report a name clash back to this method.
		String[] error = { null };
		agent.editPrefs(new AgentUI.PrefsEdit() { // NOSONAR
			public void apply(Properties prefs) throws Exception {
				Vector v = vectorIn(prefs, "bookmarks");
				Properties existing = null;
				for (int x = 0; x < v.size(); x++) {
					Properties p = (Properties) v.elementAt(x);// NOSONAR
					if (id.equals(p.getProperty("id"))) {
						existing = p;
					} else if (name.equalsIgnoreCase(p.getProperty("name", "")) && !str(b, "overwrite", "false").equals("true")) {
						error[0] = "A bookmark named " + name + " already exists.";
					}
				}
				if (error[0] != null)
					return;
				if (existing == null) {
					existing = new Properties();
					v.addElement(existing);
				}
				existing.put("id", id);
				Iterator it = b.keySet().iterator();
				while (it.hasNext()) {
					String k = "" + it.next();
					// id and overwrite are controls, not fields, and *_set markers from safe() are
					// never stored back.
					if (k.equals("id") || k.equals("overwrite") || k.endsWith("_set"))
						continue;
					Object val = b.get(k);
					if (val == null)
						continue;
					String s = "" + val;
					if (val instanceof Boolean)
						s = ((Boolean) val).booleanValue() ? "true" : "false";
					// Non-empty secrets are encrypted before storing. Keys the page leaves out
					// keep their stored values, so omitting pass keeps the saved password, while
					// an empty pass is stored empty.
					if (SECRET_KEYS.indexOf("," + k + ",") >= 0 && !s.equals("")) {
						s = com.branevik.client.Common.encryptDecrypt(s, true);
					}
					existing.put(k, s);
				}
				// Keep the names unique.
				for (int x = v.size() - 1; x >= 0; x--) {
					Properties p = (Properties) v.elementAt(x);// NOSONAR
					if (p != existing && name.equalsIgnoreCase(p.getProperty("name", ""))) {
						v.removeElementAt(x);
					}
				}
			}
		});
		if (error[0] != null) {
			throw new ApiException("exists", error[0]);
		}
		events.emit("prefs", null, prefsEvent("bookmarks"));
		JSONObject o = ok();
		o.put("id", id);
		return o;
	}

	/**
	 * Event body telling pages which prefs list to reload.
	 */
	JSONObject prefsEvent(String what) {
		JSONObject o = new JSONObject();
		o.put("what", what);
		return o;
	}

	/** The named vector inside a prefs file, with the marker entries taken out. */
	static Vector vectorIn(Properties prefs, String key) {
		// Works on the prefs being edited; a missing list is created and installed. Dummy entries
		// are removed in place, walking backwards so a removal never skips the next entry.
		Object o = prefs.get(key);
		Vector v;
		if (o instanceof Vector) {
			v = (Vector) o;
		} else {
			v = new Vector();
			prefs.put(key, v);
		}
		// Remove the "empty Properties" dummies prefs carries around.
		for (int x = v.size() - 1; x >= 0; x--) {
			Object item = v.elementAt(x);
			if (!(item instanceof Properties) || ((Properties) item).size() == 0 || ((Properties) item).containsKey("temp") && ((Properties) item).size() == 1) {
				v.removeElementAt(x);
			}
		}
		return v;
	}

	/**
	 * Removes every entry whose id is in ids; unknown ids are ignored, and the event is emitted
	 * even when nothing was removed.
	 */
	JSONObject listDelete(String list, final JSONArray ids) throws Exception {
		agent.editPrefs(new AgentUI.PrefsEdit() {
			public void apply(Properties prefs) {
				Vector v = vectorIn(prefs, list);
				for (int x = v.size() - 1; x >= 0; x--) {
					Properties p = (Properties) v.elementAt(x);// NOSONAR
					if (ids.contains(p.getProperty("id", ""))) {
						v.removeElementAt(x);
					}
				}
			}
		});
		events.emit("prefs", null, prefsEvent(list));
		return ok();
	}

	/** Save a bookmark's password, encrypted. */
	void rememberBookmarkPassword(final String id, final String pass) {
		// Stores the password encrypted on every bookmark with this id; failures are logged and
		// not thrown.
		try {
			agent.editPrefs(new AgentUI.PrefsEdit() {// NOSONAR
				public void apply(Properties prefs) throws Exception {
					Vector v = vectorIn(prefs, "bookmarks");
					for (int x = 0; x < v.size(); x++) {
						Properties p = (Properties) v.elementAt(x);// NOSONAR
						if (id.equals(p.getProperty("id")))
							p.put("pass", com.branevik.client.Common.encryptDecrypt(pass, true));
					}
				}
			});
			events.emit("prefs", null, prefsEvent("bookmarks"));
		} catch (Exception e) {
			Client.printStackTrace(e, 1, AgentUI.messages2);
		}
	}

	/**
	 * Lists servers through safe(), adding the last status from agent.managed_status when one
	 * exists.
	 */
	JSONObject serverList() {
		JSONArray a = new JSONArray();
		Vector v = listOf("servers");
		for (int x = 0; x < v.size(); x++) {
			Properties p = (Properties) v.elementAt(x);// NOSONAR
			JSONObject o = safe(p);
			// Annotate with the last known status of the server.
			String url = p.getProperty("protocol", "") + "://" + p.getProperty("host", "") + ":" + p.getProperty("port", "") + "/";
			Properties status = (Properties) agent.managed_status.get(url);
			if (status != null)
				o.put("status", new JSONObject(status));
			a.add(o);
		}
		JSONObject o = ok();
		o.put("servers", a);
		return o;
	}

	/**
	 * Creates or updates a managed server. Name and host are required after trimming, and a
	 * missing id gets "Server_" plus Common.makeBoundary(8).
	 */
	JSONObject serverSave(final JSONObject s) throws Exception {
		if (s == null) {
			throw new ApiException("bad_request", "No server.");
		}
		if (str(s, "name", "").trim().equals("") || str(s, "host", "").trim().equals("")) {
			throw new ApiException("bad_request", "A managed server needs an agent name and a host.");
		}
		final String id = str(s, "id", "").equals("") ? "Server_" + com.branevik.client.Common.makeBoundary(8) : str(s, "id", "");
		agent.editPrefs(new AgentUI.PrefsEdit() {// NOSONAR
			public void apply(Properties prefs) throws Exception {
				Vector v = vectorIn(prefs, "servers");
				Properties existing = null;
				for (int x = 0; x < v.size(); x++) {
					if (id.equals(((Properties) v.elementAt(x)).getProperty("id")))// NOSONAR
						existing = (Properties) v.elementAt(x);
				}
				if (existing == null) {
					existing = new Properties();
					v.addElement(existing);
				}
				existing.put("id", id);
				// Only these five fields are copied, trimmed; other keys in the request are
				// ignored.
				String[] keys = { "name", "protocol", "host", "port", "user" };
				for (int x = 0; x < keys.length; x++) {
					if (s.get(keys[x]) != null)
						existing.put(keys[x], ("" + s.get(keys[x])).trim());// NOSONAR
				}
				// A missing or empty pass keeps the stored password, and a new one is stored
				// encrypted.
				if (s.get("pass") != null && !str(s, "pass", "").equals("")) {
					existing.put("pass", com.branevik.client.Common.encryptDecrypt(str(s, "pass", ""), true));
				}
			}
		});
		events.emit("prefs", null, prefsEvent("servers"));
		JSONObject o = ok();
		o.put("id", id);
		return o;
	}

	/**
	 * Signs in to the saved server with its decrypted password, registers this agent under the
	 * server's name, and signs out. The client uses a 10,000 ms timeout with certificate pinning
	 * on, and any failure becomes "failed" with the underlying message.
	 */
	JSONObject serverTest(JSONObject req) throws Exception {
		Properties p = findItem("servers", str(req, "id", ""));
		if (p == null) {
			throw new ApiException("not_found", "That server no longer exists.");
		}
		// A test is a real login and registration of this agent.
		String url = p.getProperty("protocol") + "://" + p.getProperty("host") + ":" + p.getProperty("port") + "/";
		com.branevik.client.HTTPClient c = new com.branevik.client.HTTPClient(url, "AGENT:", AgentUI.messages2);
		Properties config = new Properties();
		config.put("timeout", "10000");
		config.put("pin_cert", "true");
		c.setConfigObj(config);
		try {
			c.login(p.getProperty("user"), com.branevik.client.Common.encryptDecrypt(p.getProperty("pass"), false), "CrushClient");
			c.doAction("agentRegister", "&name=" + p.getProperty("name"), "");
			c.logout();
		} catch (Exception e) {
			throw new ApiException("failed", "The server did not accept this agent: " + e.getMessage());
		}
		return ok();
	}

	/**
	 * Sends only the listed schedule fields that are present, plus "running" worked out from the
	 * in-memory run records by name.
	 */
	JSONObject scheduleList() {
		JSONArray a = new JSONArray();
		Vector v = listOf("schedules");
		for (int x = 0; x < v.size(); x++) {
			Properties p = (Properties) v.elementAt(x);// NOSONAR
			JSONObject o = new JSONObject();
			String[] keys = { "id", "scheduleName", "enabled", "note", "scheduleType", "nextRun", "single", "scheduleTime", "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays", "monthDays", "max_runtime_hours", "max_runtime_minutes", "client_log_enabled", "client_log", "last_run", "last_result" };
			for (int xx = 0; xx < keys.length; xx++) {
				if (p.getProperty(keys[xx]) != null)
					o.put(keys[xx], p.getProperty(keys[xx]));
			}
			o.put("running", scheduleRunning(p.getProperty("scheduleName", "")));
			a.add(o);
		}
		JSONObject o = ok();
		o.put("schedules", a);
		return o;
	}

	/**
	 * Returns every String-valued field of the schedule, for the editor.
	 */
	JSONObject scheduleGet(String id) throws Exception {
		Properties p = findItem("schedules", id);
		if (p == null) {
			throw new ApiException("not_found", "That schedule no longer exists.");
		}
		JSONObject o = ok();
		JSONObject s = new JSONObject();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String k = "" + keys.nextElement();
			if (p.get(k) instanceof String)
				s.put(k, p.get(k));
		}
		o.put("schedule", s);
		return o;
	}

	/**
	 * Creates or updates a schedule. A name used by another schedule, ignoring case, is always
	 * refused, and a missing id gets Common.makeBoundary(8) with no prefix.
	 */
	JSONObject scheduleSave(final JSONObject s) throws Exception {
		if (s == null) {
			throw new ApiException("bad_request", "No schedule.");
		}
		if (agent.prefs.getProperty("no_schedules", "false").equals("true")) {
			throw new ApiException("not_allowed", "Schedules are turned off.");
		}
		final String name = str(s, "scheduleName", "").trim();
		if (name.equals("")) {
			throw new ApiException("bad_request", "A schedule needs a name.");
		}
		final String id = str(s, "id", "").equals("") ? com.branevik.client.Common.makeBoundary(8) : str(s, "id", "");
		final String[] error = { null };
		agent.editPrefs(new AgentUI.PrefsEdit() {
			public void apply(Properties prefs) {
				Vector v = vectorIn(prefs, "schedules");
				Properties existing = null;
				for (int x = 0; x < v.size(); x++) {
					Properties p = (Properties) v.elementAt(x);
					if (id.equals(p.getProperty("id")))
						existing = p;// NOSONAR
					else if (name.equalsIgnoreCase(p.getProperty("scheduleName", "")))
						error[0] = "A schedule named " + name + " already exists.";// NOSONAR
				}
				if (error[0] != null)
					return;
				if (existing == null) {
					existing = new Properties();
					v.addElement(existing);
				}
				// Timing signature: eight timing fields joined with "|", taken before and after
				// the copy.
				String before = existing.getProperty("scheduleType", "") + "|" + existing.getProperty("scheduleTime", "") + "|" + existing.getProperty("weekDays", "") + "|" + existing.getProperty("monthDays", "") + "|" + existing.getProperty("minutelyAmount", "") + "|" + existing.getProperty("dailyAmount", "") + "|" + existing.getProperty("weeklyAmount", "") + "|" + existing.getProperty("monthlyAmount", "");
				// Store what the editor sent.
				existing.put("id", id);
				Iterator it = s.keySet().iterator();
				while (it.hasNext()) {
					String k = "" + it.next();
					// id, nextRun and running are never taken from the editor.
					if (k.equals("id") || k.equals("nextRun") || k.equals("running"))
						continue;
					Object val = s.get(k);
					if (val == null)
						continue;
					existing.put(k, val instanceof Boolean ? ((Boolean) val).booleanValue() ? "true" : "false" : "" + val);
				}
				// The name is also kept under schedule_name.
				existing.put("schedule_name", name);
				String after = existing.getProperty("scheduleType", "") + "|" + existing.getProperty("scheduleTime", "") + "|" + existing.getProperty("weekDays", "") + "|" + existing.getProperty("monthDays", "") + "|" + existing.getProperty("minutelyAmount", "") + "|" + existing.getProperty("dailyAmount", "") + "|" + existing.getProperty("weeklyAmount", "") + "|" + existing.getProperty("monthlyAmount", "");
				// A changed timing resets the next run.
				if (!before.equals(after) || existing.getProperty("nextRun") == null)
					existing.put("nextRun", "-1");
			}
		});
		if (error[0] != null) {
			throw new ApiException("exists", error[0]);
		}
		events.emit("prefs", null, prefsEvent("schedules"));
		JSONObject o = ok();
		o.put("id", id);
		return o;
	}

	/**
	 * The id is looked up before no_schedules is checked, so an unknown id reports not_found even
	 * when schedules are off. The reply's message is whatever runSchedule returns.
	 */
	JSONObject scheduleRun(String id) throws Exception {
		Properties p = findItem("schedules", id);
		if (p == null) {
			throw new ApiException("not_found", "That schedule no longer exists.");
		}
		if (agent.prefs.getProperty("no_schedules", "false").equals("true")) {
			throw new ApiException("not_allowed", "Schedules are turned off.");
		}
		String r = AgentScheduler.runSchedule(agent, p, true);
		JSONObject o = ok();
		o.put("message", r);
		return o;
	}

	// ---- Scheduled runs, as the UI knows them. ---------------------
	boolean scheduleRunning(String name) {
		// True when a record with this name, ignoring case, is still in state "running".
		synchronized (schedule_runs) {
			for (int x = 0; x < schedule_runs.size(); x++) {
				JSONObject r = (JSONObject) schedule_runs.elementAt(x);// NOSONAR
				if (name.equalsIgnoreCase("" + r.get("name")) && "running".equals(r.get("state")))
					return true;// NOSONAR
			}
			return false;
		}
	}

	/**
	 * Newest first, at most 50 of the records kept.
	 */
	JSONArray scheduleRuns() {
		JSONArray a = new JSONArray();
		synchronized (schedule_runs) {
			for (int x = schedule_runs.size() - 1; x >= 0 && a.size() < 50; x--)
				a.add(schedule_runs.elementAt(x));// NOSONAR
		}
		return a;
	}

	/**
	 * Appends a run record, keeping only the newest 200, and returns the same object for
	 * scheduleFinished to update.
	 */
	JSONObject scheduleStarted(String name, String client_uid, String log_file) {
		JSONObject r = new JSONObject();
		r.put("name", name);
		r.put("client", client_uid);
		r.put("state", "running");
		r.put("started", System.currentTimeMillis());
		if (log_file != null)
			r.put("log_file", log_file);
		synchronized (schedule_runs) {
			schedule_runs.addElement(r);
			// With 200 records, adding a 201st drops the oldest one.
			while (schedule_runs.size() > 200)
				schedule_runs.removeElementAt(0);
		}
		events.emit("schedule", null, r);
		return r;
	}

	/**
	 * Updates the record in place; it is the object held in schedule_runs, so later listings show
	 * the final state.
	 */
	void scheduleFinished(JSONObject r, String state, String message) {
		r.put("state", state);
		r.put("ended", System.currentTimeMillis());
		if (message != null)
			r.put("message", message);
		events.emit("schedule", null, r);
		events.emit("prefs", null, prefsEvent("schedules"));
	}

	// ---- Settings and defaults. ------------------------------------
	JSONObject settings() {
		// Only setting keys present in prefs are sent; absent ones are left for the page's
		// defaults.
		JSONObject o = new JSONObject();
		String[] keys = SETTINGS_KEYS.split(",");
		for (int x = 0; x < keys.length; x++) {
			if (!keys[x].equals("") && agent.prefs.getProperty(keys[x]) != null)
				o.put(keys[x], agent.prefs.getProperty(keys[x]));
		}
		return o;
	}

	JSONObject defaults() {
		JSONObject o = new JSONObject();
		String[] keys = DEFAULTS_KEYS.split(",");
		for (int x = 0; x < keys.length; x++) {
			if (!keys[x].equals("") && agent.prefs.getProperty(keys[x]) != null)
				o.put(keys[x], agent.prefs.getProperty(keys[x]));
		}
		// Whether defaults may be edited at all.
		o.put("show_defaults", agent.prefs.getProperty("show_defaults", "false"));
		return o;
	}

	/**
	 * Stores only known setting keys, Booleans as "true" or "false" and other values by their
	 * string form; unknown keys are ignored.
	 */
	JSONObject settingsSave(final JSONObject s) throws Exception {
		if (s == null) {
			throw new ApiException("bad_request", "No settings.");
		}
		agent.editPrefs(new AgentUI.PrefsEdit() {
			public void apply(Properties prefs) {
				Iterator it = s.keySet().iterator();
				while (it.hasNext()) {
					String k = "" + it.next();
					if (SETTINGS_KEYS.indexOf("," + k + ",") < 0)
						continue; // Only known keys land in prefs.
					Object v = s.get(k);
					prefs.put(k, v instanceof Boolean ? ((Boolean) v).booleanValue() ? "true" : "false" : "" + v);
				}
			}
		});
		// Settings that change live for every session.
		if (s.get("preferred_cipher") != null) {
			// Applied live: an empty preferred_cipher becomes null, anything else is used as is.
			URLConnection.preferred_cipher = str(s, "preferred_cipher", "").equals("") ? null : str(s, "preferred_cipher", "");
		}
		events.emit("prefs", null, prefsEvent("settings"));
		return ok();
	}

	/**
	 * Three gates in order: show_defaults must be "true", the caller must be local, and a defaults
	 * object must be sent. Only keys in DEFAULTS_KEYS are written.
	 */
	JSONObject defaultsSave(final JSONObject d, boolean local) throws Exception {
		if (!agent.prefs.getProperty("show_defaults", "false").equals("true")) {
			throw new ApiException("not_allowed", "Default settings are not turned on for this installation.");
		}
		// These restrict what users can do, so they only change on this computer.
		if (!local) {
			throw new ApiException("not_allowed", "Default settings can only be changed on this computer.");
		}
		if (d == null) {
			throw new ApiException("bad_request", "No defaults.");
		}
		agent.editPrefs(new AgentUI.PrefsEdit() {
			public void apply(Properties prefs) {
				Iterator it = d.keySet().iterator();
				while (it.hasNext()) {
					String k = "" + it.next();
					if (DEFAULTS_KEYS.indexOf("," + k + ",") < 0)
						continue;
					Object v = d.get(k);
					prefs.put(k, v instanceof Boolean ? ((Boolean) v).booleanValue() ? "true" : "false" : "" + v);
				}
			}
		});
		events.emit("prefs", null, prefsEvent("defaults"));
		return ok();
	}

	/**
	 * The agent password. Sets it while there is none; changing or removing it needs
	 * the current one, and removing it is only allowed on this computer.
	 */
	JSONObject passwordSet(JSONObject req, boolean local) throws Exception {
		// While a password exists, the current one must match before it can be changed or removed.
		if (agent.passwordSet() && !agent.checkPassword(str(req, "current", ""))) {
			throw new ApiException("wrong_password", "The current password is not right.");
		}
		// An empty new password removes it, which only a local caller may do.
		if (!local && str(req, "new", "").equals("")) {
			throw new ApiException("not_allowed", "The password can only be removed on this computer.");
		}
		agent.setPassword(str(req, "new", ""));
		// A changed password kills every outstanding token.
		synchronized (tokens) {
			// The caller's own token goes too; the fresh one below keeps this page signed in.
			tokens.clear();
		}
		JSONObject o = ok();
		o.put("token", newToken());
		o.put("password_set", agent.passwordSet());
		return o;
	}

	// ---- Keys and trust. -------------------------------------------
	JSONObject knownHostsList() throws Exception {
		// Reads the known-hosts file, skipping blank and # lines. Fields split on whitespace: host
		// first, algorithm second, the third field as fingerprint, so "h ssh-ed25519 AAAA..."
		// gives algorithm "ssh-ed25519". A missing file gives an empty list.
		JSONArray a = new JSONArray();
		File f = new File(agent.knownHostsFile());
		if (f.exists()) {
			String[] lines = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8").split("\\r?\\n");
			for (int x = 0; x < lines.length; x++) {
				String l = lines[x].trim();
				if (l.equals("") || l.startsWith("#"))
					continue;
				String[] parts = l.split("\\s+");
				JSONObject o = new JSONObject();
				o.put("line", l);
				o.put("host", parts[0]);
				o.put("algorithm", parts.length > 1 ? parts[1] : "");
				o.put("fingerprint", parts.length > 2 ? parts[2] : "");
				a.add(o);
			}
		}
		JSONObject o = ok();
		o.put("file", f.getPath());
		o.put("hosts", a);
		return o;
	}

	JSONObject knownHostsDelete(JSONArray lines) throws Exception {
		// The reply is the reread list, so the page sees what is actually left in the file.
		agent.removeKnownHostLines(lines);
		return knownHostsList();
	}

	JSONObject certPinsList() throws Exception {
		JSONObject o = ok();
		// Lists the pins in this client's scope from CertPinStore.
		o.put("pins", CertPinStore.listScope("crushclient"));
		return o;
	}

	JSONObject certPinsDelete(JSONArray hosts) throws Exception {
		for (int x = 0; x < hosts.size(); x++) {
			// Each host's pin in that scope is forgotten, then the remaining pins are returned.
			CertPinStore.forget("crushclient", "" + hosts.get(x));
		}
		return certPinsList();
	}

	// ---- The agent itself. -----------------------------------------
	JSONObject remoteGet(boolean local) {
		// Reports the agent's access settings, port and TLS flag from settings and system
		// properties, along with this computer's addresses.
		JSONObject o = ok();
		o.put("local", local);
		o.put("remote_ips", AgentUI.agentSetting("remote_ips", ""));
		o.put("trusted_ips", AgentUI.agentSetting("trusted_ips", ""));
		o.put("allowed_hosts", AgentUI.agentSetting("allowed_hosts", ""));
		o.put("bind_ip", AgentUI.agentSetting("bind_ip", "0.0.0.0"));
		o.put("port", System.getProperty("crushmft.agent.port", "33333"));
		o.put("https", System.getProperty("com.branevik.server.httpssl", "false"));
		o.put("password_set", agent.passwordSet());
		// Every IPv4 address of the interfaces that are up, loopback excluded.
		JSONArray addresses = new JSONArray();
		try {
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;// NOSONAR
				Enumeration ads = ni.getInetAddresses();
				while (ads.hasMoreElements()) {
					InetAddress a = (InetAddress) ads.nextElement();
					if (a instanceof Inet4Address)
						addresses.add(a.getHostAddress());// NOSONAR
				}
			}
		} catch (Exception e) {
		}
		o.put("addresses", addresses);
		return o;
	}

	/**
	 * Only remote_ips is saved here, under agent_remote_ips; the reply is a fresh remoteGet.
	 */
	JSONObject remoteSave(JSONObject req, boolean local) throws Exception {
		if (!local) {
			throw new ApiException("not_allowed", "Remote access can only be changed on this computer.");
		}
		// Proof of identity is the agent password, not just the session token.
		if (agent.passwordSet() && !agent.checkPassword(str(req, "password", ""))) {
			throw new ApiException("wrong_password", "Enter the agent password to change remote access.");
		}
		// No other computers without a password.
		String remote = str(req, "remote_ips", "").trim();
		// Allowing other computers needs a password set first; an empty list is always accepted.
		if (!remote.equals("") && !agent.passwordSet()) {
			throw new ApiException("need_password", "Set an agent password before other computers are allowed in.");
		}
		agent.saveSecuritySetting("agent_remote_ips", remote);
		return remoteGet(local);
	}

	/** The recent agent log lines after the given point. */
	JSONObject agentLog(long after) {
		JSONObject o = ok();
		o.put("lines", agent.recentAgentLog(after));
		return o;
	}

	// ---- The local file panel. -------------------------------------
	/**
	 * Starting points for the local panel: Home, Desktop, Documents, Downloads and the
	 * file system roots.
	 */
	JSONObject localPlaces() {
		JSONObject o = ok();
		String home = agent.userHome();
		JSONArray places = new JSONArray();
		String[] names = { "Home", "Desktop", "Documents", "Downloads" };
		for (int x = 0; x < names.length; x++) {
			// Home is always listed; Desktop, Documents and Downloads are listed only when home
			// plus the name exists.
			String p = x == 0 ? home : home + names[x];
			if (!p.endsWith("/"))
				p += "/";
			if (x > 0 && !new File(p).exists())
				continue; // NOSONAR
			JSONObject pl = new JSONObject();
			pl.put("name", names[x]);
			pl.put("path", AgentUI.toVfsPath(p));
			places.add(pl);
		}
		File[] roots = File.listRoots();
		for (int x = 0; roots != null && x < roots.length; x++) {
			JSONObject pl = new JSONObject();
			// Roots use forward slashes, so "C:\" is listed as "C:/".
			String p = roots[x].getPath().replace('\\', '/');// NOSONAR
			pl.put("name", p);
			pl.put("path", AgentUI.toVfsPath(p));
			pl.put("root", Boolean.TRUE);
			places.add(pl);
		}
		if (Common.machine_is_x() && new File("/Volumes/").exists()) {
			JSONObject pl = new JSONObject();
			pl.put("name", "Volumes");
			pl.put("path", "/Volumes/");
			places.add(pl);
		}
		o.put("places", places);
		return o;
	}

	/** One folder of local files for the panel's navigator. */
	JSONObject browseLocal(String path, boolean files) throws Exception {
		// An empty path means the user's home; the VFS path is mapped to a real path before
		// listing.
		if (path.equals(""))
			path = agent.userHome();
		String real = AgentUI.fromVfsPath(path);
		File f = new File(real);
		if (!f.isDirectory()) {
			throw new ApiException("not_found", "That folder does not exist.");
		}
		JSONArray a = new JSONArray();
		File[] list = f.listFiles();
		// listFiles returns null for an unreadable folder, which gives an empty list.
		for (int x = 0; list != null && x < list.length; x++) {
			if (!list[x].isDirectory() && !files)
				continue;// NOSONAR
			// Hidden entries are skipped.
			if (list[x].getName().startsWith("."))
				continue; // NOSONAR
			JSONObject i = new JSONObject();
			i.put("name", list[x].getName());
			i.put("type", list[x].isDirectory() ? "dir" : "file");
			a.add(i);
		}
		JSONObject o = ok();
		// Both the VFS and real forms of the canonical path are returned, and the VFS form always
		// ends in "/".
		String p = AgentUI.toVfsPath(f.getCanonicalPath().replace('\\', '/'));// NOSONAR
		if (!p.endsWith("/"))
			p += "/";
		o.put("path", p);
		o.put("real_path", f.getCanonicalPath());
		o.put("items", a);
		return o;
	}

	/**
	 * A fresh reply object with ok=true, which handle leaves as it is.
	 */
	static JSONObject ok() {
		JSONObject o = new JSONObject();
		o.put("ok", Boolean.TRUE);
		return o;
	}

	static String str(JSONObject o, String key, String def) {
		return AgentSession.str(o, key, def);
	}

	/**
	 * Missing keys, null values and unparsable text give def. Numbers are truncated, so 2.9
	 * becomes 2, and strings are trimmed first, so " 42 " becomes 42.
	 */
	static long num(JSONObject o, String key, long def) {
		Object v = o == null ? null : o.get(key);
		if (v == null)
			return def;
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return Long.parseLong(("" + v).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * A key that is absent or not a JSON array is refused as "Missing list: key".
	 */
	static JSONArray array(JSONObject o, String key) throws ApiException {
		Object v = o.get(key);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new ApiException("bad_request", "Missing list: " + key);
	}
}
