/*
 * Answers the session monitor's admin commands, either on this server or by forwarding them to
 * another cluster member. run decides where a request goes from its node. runHere dispatches by
 * command and action to list, detail, act or ScreenShare. onNode is the entry point when another
 * member forwards a command here. Every answer is a JSON string, and failures come back as an
 * error/message object rather than as exceptions.
 */
package branevik.sessions;

import com.branevik.job.link.Values;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.cluster.Cluster;
import branevik.cluster.ClusterStore;
import branevik.cluster.Member;
import branevik.cluster.NodeIdentity;
import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The session monitor's commands: sessionMonitor (figures, rows, one session's detail, the live
 * transfers), sessionMonitorAct (kick, ban or message a session) and screenShare. A request's
 * node names the server the sessions are on: "" this one, "*" all of the cluster, else a member.
 */
public class SessionCommands {

	static final String[] COMMANDS = { "sessionMonitor", "sessionMonitorAct", "screenShare" };

	public static boolean handles(String command) {
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/** The RBAC permission a command asks for; for sessionMonitorAct it depends on the action. */
	public static String permissionFor(String cmd, Properties request) {
		// sessionMonitor needs view; sessionMonitorAct needs message for message and bans.edit for
		// ban or temporaryBan. Everything else, kick and screenShare included, falls to kick.
		if (cmd.equalsIgnoreCase("sessionMonitor"))
			return "server.sessions.view";
		String action = request.getProperty("action", "");
		if (cmd.equalsIgnoreCase("sessionMonitorAct") && action.equals("message"))
			return "server.sessions.message";
		if (cmd.equalsIgnoreCase("sessionMonitorAct") && (action.equals("ban") || action.equals("temporaryBan")))
			return "server.bans.edit";
		return "server.sessions.kick";
	}

	/** Runs a command of an admin session on the server its node names: the JSON answer. */
	public static String run(String command, Properties request, String site, SessionCrush s) {
		String node = request.getProperty("node", "");
		// Without an admin session, the caller's name comes from the request's calling_user.
		String by = s == null ? request.getProperty("calling_user", "") : s.uiSG("user_name");
		try {
			// The cluster-wide view applies only to sessionMonitor, from a real session, on a
			// clustered server; otherwise "*" falls through to this server alone.
			if (node.equals("*") && command.equalsIgnoreCase("sessionMonitor") && s != null && !me().equals(""))
				return AllServers.monitor(request, s, site);
			if (node.equals("") || node.equals("*") || node.equals(me()))
				return runHere(command, request, site, by, s == null ? "" : s.uiSG("user_ip"), s);
			if (Cluster.links == null)
				return error("cluster", "This server has no cluster link.");
			// The request is forwarded stripped by carried, with the caller marked as on another
			// node and a wait of 12000 ms. The answer is the json entry of the member's reply map.
			Object reply = Cluster.links.call(node, "node.sessionMonitor", Values.of("command", command, "params", new HashMap<Object, Object>(carried(request)), "site", site, "by", by + " on another node"), false, 12000L);
			return reply instanceof Map ? Values.s((Map) reply, "json", "") : error("cluster", "The node did not answer.");
		} catch (Exception e) {
			// Any exception while forwarding comes back as a cluster error.
			return error("cluster", String.valueOf(e.getMessage()));
		}
	}

	/** Another member asks for a command run here for one of its admins. */
	public static Object onNode(String command, Map params, String site, String by) {
		Properties request = new Properties();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			// Entries with a null key or value are skipped, and the rest are turned into strings.
			if (e.getKey() != null && e.getValue() != null)
				request.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		// The node is cleared and no session is passed, so the command runs on this server with an
		// empty caller ip.
		request.put("node", "");
		if (!handles(command))
			return Values.of("json", error("invalid", "Unknown command " + command));
		return Values.of("json", runHere(command, request, site, by, "", null));
	}

	/** Runs the command on this server's sessions. */
	public static String runHere(String command, Properties request, String site, String user, String ip, SessionCrush s) {
		try {
			long now = System.currentTimeMillis();
			// sessionMonitor without an action lists. The other commands get an empty action,
			// which act and ScreenShare then judge.
			String action = request.getProperty("action", command.equalsIgnoreCase("sessionMonitor") ? "list" : "");
			if (command.equalsIgnoreCase("screenShare"))
				return ScreenShare.run(action, arg(request, "n"), user).toJSONString();
			if (command.equalsIgnoreCase("sessionMonitorAct"))
				return act(action, request, site, user, ip);
			if (action.equals("detail"))
				return detail(request, now);
			if (action.equals("transfers")) {
				JSONObject o = new JSONObject();
				o.put("now", Long.valueOf(now));
				o.put("transfers", SessionView.transfers(now));
				return o.toJSONString();
			}
			return list(request, now).toJSONString();
		} catch (Throwable e) {
			return error("failed", String.valueOf(e.getMessage()));
		}
	}

	static String arg(Properties request, String key) {
		// '+' becomes a space before decoding, and the result is trimmed; a missing key gives "".
		return Common.url_decode(request.getProperty(key, "").replace('+', ' ')).trim();
	}

	static long num(Properties request, String key, long dflt) {
		try {
			String v = arg(request, key);
			// An empty or non-numeric value falls back to dflt.
			return v.equals("") ? dflt : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * The figures of the window (minutes, at most the journal's), the live sessions and the ended
	 * ones newest first (at most limit rows, those ended after since when it is set), and the
	 * users with the most sessions (top).
	 */
	static JSONObject list(Properties request, long now) {
		// The window is capped at the journal's span: with a journal of 60 minutes, a request for
		// 1440 gives 60, which is 3600000 ms.
		long window = Math.min(num(request, "minutes", SessionJournal.minutes()), SessionJournal.minutes()) * 60000L;
		long from = now - window;
		long since = num(request, "since", 0);
		// limit is clamped to between 1 and 5000, and is 200 when absent.
		int limit = (int) Math.max(1, Math.min(5000, num(request, "limit", 200)));
		JSONObject o = new JSONObject();
		o.put("now", Long.valueOf(now));
		o.put("node", "");
		List<Properties> live = SessionView.connected();
		long logged_in = 0;
		JSONArray rows = new JSONArray();
		Map<String, JSONObject> top = new HashMap<String, JSONObject>();
		for (int x = 0; x < live.size(); x++) {
			SessionJournal.Rec r = SessionView.live(live.get(x), now);
			if (r.outcome.equals("ok"))
				logged_in++;
			JSONObject row = row(r, now);
			count(top, r, row);
			// Live rows take the first places; every session still counts toward top and the
			// figures even after rows is full.
			if (rows.size() < limit)
				rows.add(row);
		}
		// When since lies after the window start, only records ended after since are fetched, so a
		// client can ask for just what is new.
		List<SessionJournal.Rec> ended = SessionJournal.between(Math.max(from, since), now);
		long newer = 0;
		for (int x = 0; x < ended.size(); x++) {
			JSONObject row = row(ended.get(x), now);
			count(top, ended.get(x), row);
			// newer counts every fetched record, but only when since was given; otherwise it stays
			// 0.
			if (since > 0)
				newer++;
			if (rows.size() < limit)
				rows.add(row);
		}
		o.put("connected", Long.valueOf(live.size()));
		o.put("loggedIn", Long.valueOf(logged_in));
		o.put("live", Long.valueOf(live.size()));
		o.put("sessions", Long.valueOf(live.size() + ended.size()));
		o.put("total", Long.valueOf(SessionJournal.kept()[0] + live.size()));
		o.put("newer", Long.valueOf(newer));
		o.put("more", Boolean.valueOf(live.size() + ended.size() > limit));
		o.put("rows", rows);
		long[] rate = SessionJournal.rate(10);
		// The multiply and divide by 10.0 cancel, so rate[0] is rounded and then divided by 10: 37
		// gives 3.7.
		o.put("perSecond", Double.valueOf(Math.round(rate[0] * 10.0 / 10.0) / 10.0));
		o.put("peakSecond", Long.valueOf(rate[1]));
		// This gives about 60 points per window: a 60-minute window gives steps of 60000 ms, and a
		// step never goes below 1000 ms.
		long step = Math.max(1000L, window / 60);
		long[][] series = SessionJournal.series(from, now, step);
		JSONArray s = new JSONArray();
		long connections = 0, logins = 0, failed = 0;
		for (int x = 0; x < series.length; x++) {
			JSONArray point = new JSONArray();
			for (int i = 0; i < series[x].length; i++)
				point.add(Long.valueOf(series[x][i]));
			s.add(point);
			// Columns 1 to 3 of each point are summed into connections, logins and failed logins,
			// while the whole point is also sent as it is.
			connections += series[x][1];
			logins += series[x][2];
			failed += series[x][3];
		}
		o.put("series", s);
		o.put("connections", Long.valueOf(connections));
		o.put("logins", Long.valueOf(logins));
		o.put("failedLogins", Long.valueOf(failed));
		long[] moving = SessionView.throughput(now);
		o.put("transfers", Long.valueOf(moving[0]));
		o.put("speed", Long.valueOf(moving[1]));
		JSONArray t = new JSONArray(top.values());
		// Entries are sorted by count, highest first, then cut to the eight users with the most
		// sessions.
		java.util.Collections.sort(t, (p, q) -> Long.compare(n(((Map) q).get("count")), n(((Map) p).get("count"))));
		while (t.size() > 8)
			t.remove(t.size() - 1);
		o.put("top", t);
		return o;
	}

	static long n(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	static void count(Map<String, JSONObject> top, SessionJournal.Rec r, JSONObject row) {
		// Sessions with no user name are left out of top.
		if (r.user.equals(""))
			return;
		JSONObject u = top.get(r.user);
		if (u == null) {
			u = new JSONObject();
			u.put("key", r.user);
			u.put("count", Long.valueOf(0));
			// The first row seen for a user stays as its sample; later rows only raise the count.
			u.put("sample", row);
			top.put(r.user, u);
		}
		u.put("count", Long.valueOf(n(u.get("count")) + 1));
	}

	/** One session: a live one by its number (n), an ended one by its record (id). */
	static String detail(Properties request, long now) {
		String n = arg(request, "n");
		Properties ui = SessionView.connected(n);
		// A live session wins over the journal; the ended record is looked up only when n is not
		// connected.
		if (ui != null)
			return SessionView.detail(ui, now).toJSONString();
		long id = num(request, "id", 0);
		// A positive id picks the record by id; otherwise a non-empty n picks it by number; with
		// neither, the session is gone.
		SessionJournal.Rec r = id > 0 ? SessionJournal.byId(id) : n.equals("") ? null : SessionJournal.byNumber(n);
		if (r == null)
			return error("gone", "That session is no longer known here.");
		JSONObject o = row(r, now);
		JSONArray files = new JSONArray();
		for (int x = 0; r.files != null && x < r.files.length; x++)
			files.add(new JSONObject((Properties) r.files[x]));
		o.put("files", files);
		return o.toJSONString();
	}

	/** kick, ban, temporaryBan (minutes) or message on the live session n, through adminAction. */
	static String act(String action, Properties request, String site, String user, String ip) {
		String n = arg(request, "n");
		Properties ui = SessionView.connected(n);
		if (ui == null)
			return error("gone", "That session is no longer connected.");
		Properties a = new Properties();
		// message is passed on as msgUser, and banTimeout comes from minutes, 10 when absent.
		a.put("action", action.equals("message") ? "msgUser" : action);
		a.put("index", Common.url_encode(n));
		a.put("message", request.getProperty("message", ""));
		a.put("banTimeout", request.getProperty("minutes", "10"));
		Properties caller = new Properties();
		caller.put("user_name", user);
		caller.put("user_ip", ip);
		// For kick and ban actions, the end reason goes into the journal before adminAction acts
		// on the session.
		if (!action.equals("message"))
			SessionJournal.endedBy(ui, (action.equals("kick") ? "Kicked by " : "Banned by ") + user);
		Object r = AdminControls.adminAction(a, site, caller);
		// An empty string from adminAction is read as access denied.
		if (r instanceof String && r.toString().equals(""))
			return error("denied", "Access Denied.");
		JSONObject o = new JSONObject();
		// ok is false when the result text starts with Not found or Unknown; the text itself is
		// returned either way.
		o.put("ok", Boolean.valueOf(!String.valueOf(r).startsWith("Not found") && !String.valueOf(r).startsWith("Unknown")));
		o.put("result", String.valueOf(r));
		return o.toJSONString();
	}

	/** One row of the list, live or ended. */
	public static JSONObject row(SessionJournal.Rec r, long now) {
		JSONObject o = new JSONObject();
		o.put("id", Long.valueOf(r.id));
		o.put("n", r.n);
		o.put("user", r.user);
		o.put("conn", r.conn);
		o.put("ip", r.ip);
		o.put("protocol", r.protocol);
		o.put("client", r.client);
		o.put("clientShort", r.clientShort);
		o.put("listener", r.listener);
		o.put("port", r.port);
		o.put("start", Long.valueOf(r.start));
		o.put("login", Long.valueOf(r.login));
		o.put("end", Long.valueOf(r.end));
		// duration runs from start to r.last(now) and never goes below 0.
		o.put("duration", Long.valueOf(Math.max(0, r.last(now) - r.start)));
		o.put("outcome", r.outcome);
		o.put("bytesIn", Long.valueOf(r.bytesIn));
		o.put("bytesOut", Long.valueOf(r.bytesOut));
		o.put("filesIn", Long.valueOf(r.filesIn));
		o.put("filesOut", Long.valueOf(r.filesOut));
		o.put("lastFile", r.lastFile);
		o.put("lastCmd", r.lastCmd);
		o.put("dir", r.dir);
		o.put("endReason", r.endReason);
		o.put("live", Boolean.valueOf(r.live));
		o.put("idleMs", Long.valueOf(r.idleMs));
		o.put("transfers", Long.valueOf(r.transfers));
		// The transfer fields are added only when transfers is above 0.
		if (r.transfers > 0) {
			o.put("xferOp", r.xferOp);
			o.put("xferName", r.xferName);
			o.put("xferLoc", Long.valueOf(r.xferLoc));
			o.put("xferSize", Long.valueOf(r.xferSize));
			o.put("xferSpeed", Long.valueOf(r.xferSpeed));
		}
		return o;
	}

	public static String error(String code, String message) {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();
	}

	static String me() {
		try {
			NodeIdentity me = NodeIdentity.existing();
			// This server counts as a member only when it has an identity and the cluster store
			// exists. Otherwise, or on any failure, me is "" and everything stays local.
			return me != null && ClusterStore.own().exists() ? me.id : "";
		} catch (Throwable t) {
			return "";
		}
	}

	/** The servers of the cluster ({id, name, me}), this one alone when it is in none. */
	public static JSONArray clusterNodes() {
		JSONArray out = new JSONArray();
		String me = me();
		Vector members = new Vector();
		try {
			if (!me.equals(""))
				members = ClusterStore.own().members();
		} catch (Throwable t) {
		}
		for (int x = 0; x < members.size(); x++) {
			Member m = (Member) members.elementAt(x);
			if (!m.state.equals("active"))
				continue;
			JSONObject o = new JSONObject();
			o.put("id", m.node_id);
			o.put("name", m.name);
			o.put("me", Boolean.valueOf(m.node_id.equals(me)));
			out.add(o);
		}
		// With no active member, this server alone is listed, under its hostname and the id from
		// me, which may be "".
		if (out.size() == 0) {
			JSONObject o = new JSONObject();
			o.put("id", me);
			o.put("name", ServerStatus.siSG("hostname"));
			o.put("me", Boolean.TRUE);
			out.add(o);
		}
		return out;
	}

	/** The request as it is sent to another server: without this server's session and caller keys. */
	public static Properties carried(Properties request) {
		Properties out = new Properties();
		Enumeration e = request.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			Object v = request.get(k);
			// Non-string entries are dropped, and so are this server's own keys: the command,
			// node, caller, random value and admin group keys.
			if (!(k instanceof String) || !(v instanceof String))
				continue;
			String key = (String) k;
			if (key.equals("c2f") || key.equals("command") || key.equals("node") || key.equals("calling_user") || key.equals("random") || key.startsWith("serverGroup") || key.equals("admin_group_name"))
				continue;
			out.put(key, v);
		}
		return out;
	}
}
