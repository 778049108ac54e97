package branevik.sessions;

import com.branevik.job.link.Values;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.cluster.Cluster;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * "All servers": asks every server of the cluster for its
 * session figures and joins the replies into a single one.
 */
class AllServers {

	/*
	 * The longest anybody waits for one server. A server that
	 * needs longer is left out of the reply.
	 */
	static final long WAIT_MS = 12000;

	/*
	 * The figures that are added up over all servers.
	 */
	static final String[] SUMS = {"connected", "loggedIn", "peakSecond", "connections", "logins", "failedLogins", "transfers", "speed", "sessions", "groups", "total", "live", "newer", "groupCount"};

	/*
	 * One reply from one server.
	 */
	static class Answer {
		String id;
		String name;
		boolean me;
		JSONObject json;
		String problem;
		// Set once the wait is over; later replies are dropped.
		boolean closed;
	}

	/**
	 * One figures-only reply from every server, joined into a
	 * single reply for the page.
	 */
	static String monitor(Properties request, SessionCrush s, String site) {
		String action = request.getProperty("action", "list");

		/*
		 * A drill-down has to name which server a row came from.
		 */
		if (action.equals("detail")) return SessionCommands.error("invalid", "Name the server the session is on.");

		JSONArray nodes = SessionCommands.clusterNodes();
		String by = s.uiSG("user_name") + " on another node";
		Properties carried = SessionCommands.carried(request);
		carried.put("session_monitor_by", by);

		ArrayList<Answer> answers = new ArrayList<Answer>();
		ArrayList<Thread> in_progress = new ArrayList<Thread>();

		for (int x = 0; x < nodes.size(); x++) {
			Map node = (Map) nodes.get(x);
			Answer answer = new Answer();
			answer.id = String.valueOf(node.get("id"));
			answer.name = String.valueOf(node.get("name"));
			answer.me = Boolean.TRUE.equals(node.get("me"));
			answers.add(answer);

			/*
			 * Our own answer needs nobody else for it.
			 */
			if (answer.me) {
				try {
					// Cloned so that setting "node" leaves the caller's request unchanged.
					Properties here = (Properties) request.clone();
					here.put("node", "");
					answer.json = parse(SessionCommands.runHere("sessionMonitor", here, site, s.uiSG("user_name"), s.uiSG("user_ip"), s));
				} catch (Throwable e) {
					answer.problem = String.valueOf(e.getMessage());
				}
				continue;
			}

			/*
			 * Somebody else knows its own sessions. Ask it, do not wait.
			 */
			Thread asking = new Thread(() -> {
				try {
					if (Cluster.links == null) throw new Exception("This server has no cluster link.");
					Object reply = Cluster.links.call(answer.id, "node.sessionMonitor", Values.of("command", "sessionMonitor", "params", new LinkedHashMap<Object, Object>(carried), "site", site, "by", by), false, WAIT_MS);
					if (!(reply instanceof Map)) throw new Exception("The node did not answer.");
					JSONObject json = parse(Values.s((Map) reply, "json", ""));
					synchronized (answer) {
						if (!answer.closed) answer.json = json;
					}
				} catch (Throwable e) {
					synchronized (answer) {
						if (!answer.closed) answer.problem = String.valueOf(e.getMessage());
					}
				}
			}, "Sessions of " + answer.name);
			// Daemon, so an ask that never returns does not keep the process alive.
			asking.setDaemon(true);
			asking.start();
			in_progress.add(asking);
		}

		// One shared deadline for all joins, so the total wait stays near WAIT_MS plus one second
		// however many servers there are. The extra second lets a call's own timeout end first and
		// record its problem.
		long until = System.currentTimeMillis() + WAIT_MS + 1000;
		for (int x = 0; x < in_progress.size(); x++) {
			try {
				// Math.max keeps the wait at least 1 ms, because join(0) would wait without limit.
				in_progress.get(x).join(Math.max(1, until - System.currentTimeMillis()));
			} catch (InterruptedException ignore) {
				// Restores the interrupt flag. Each later join then throws at once, so the loop
				// ends without further waiting.
				Thread.currentThread().interrupt();
			}
		}

		for (int x = 0; x < answers.size(); x++) {
			synchronized (answers.get(x)) {
				answers.get(x).closed = true;
			}
		}

		return merge(action, answers, nodes).toJSONString();
	}

	/**
	 * Reads what a server answered. Anything that is not a
	 * reply shaped like one is a server that did not answer.
	 */
	static JSONObject parse(String text) {
		Object value = JSONValue.parse(text == null ? "" : text);
		if (!(value instanceof JSONObject)) return null;
		JSONObject json = (JSONObject) value;
		// An error counts as no answer only when "now" is absent. An error reply carrying "now" is
		// still used as figures.
		if (json.containsKey("error") && !json.containsKey("now")) return null;
		return json;
	}

	/**
	 * Null and non-numbers count as 0.
	 */
	static long n(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/**
	 * Lays the replies side by side.
	 */
	static JSONObject merge(String action, List<Answer> answers, JSONArray nodes) {
		JSONObject out = new JSONObject();
		JSONArray unreachable = new JSONArray();
		JSONObject first = null;

		/*
		 * One that did not answer does not turn the whole reply into an error,
		 * as long as somebody else's number is there to be shown.
		 */
		for (int x = 0; x < answers.size(); x++) {
			Answer a = answers.get(x);
			if (a.json == null) {
				JSONObject dead = new JSONObject();
				dead.put("node", a.id);
				dead.put("name", a.name);
				// The problem stays null when the thread was still running at the deadline or the
				// reply was not shaped like one. Only recorded problems are logged.
				dead.put("problem", a.problem == null ? "It did not answer in time." : a.problem);
				unreachable.add(dead);
				if (a.problem != null) Log.log("SERVER", 2, "Sessions, all servers: " + a.name + ": " + a.problem);
			} else if (first == null) {
				first = a.json;
			}
		}
		// The reply becomes an error only when no server answered at all.
		if (first == null) {
			out.put("error", "cluster");
			out.put("message", "No server of the cluster answered.");
			return out;
		}

		// Fields not joined below are taken as the first answering server sent them.
		Iterator it = first.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			out.put(key, first.get(key));
		}

		/*
		 * Each figure in SUMS is added up over every server that gave one.
		 */
		for (int x = 0; x < SUMS.length; x++) {
			long total = 0;
			boolean none = true;
			for (int i = 0; i < answers.size(); i++) {
				JSONObject j = answers.get(i).json;
				if (j != null && j.containsKey(SUMS[x])) {
					none = false;
					total += n(j.get(SUMS[x]));
				}
			}
			// Set only when some server sent the figure, so a figure nobody sent stays absent
			// rather than 0.
			if (!none) out.put(SUMS[x], total);
		}

		double perSecond = 0;
		boolean more = false;
		JSONArray series = null;
		JSONArray top = new JSONArray();
		JSONArray rows = new JSONArray();
		JSONArray groups = new JSONArray();
		JSONArray transfers = new JSONArray();
		for (int x = 0; x < answers.size(); x++) {
			Answer a = answers.get(x);
			JSONObject j = a.json;
			if (j == null) continue;

			if (j.get("perSecond") instanceof Number) perSecond += ((Number) j.get("perSecond")).doubleValue();
			if (Boolean.TRUE.equals(j.get("more"))) more = true;
			if (j.get("series") instanceof List) series = addSeries(series, (List) j.get("series"));

			/*
			 * Name the server on every row.
			 */
			tag(top, j.get("top"), a, true);
			tag(rows, j.get("rows"), a, false);
			tag(groups, j.get("groups"), a, true);
			tag(transfers, j.get("transfers"), a, false);
		}

		// Rounded to one decimal: 2.34 plus 1.0 gives 3.3.
		if (first.containsKey("perSecond")) out.put("perSecond", Math.round(perSecond * 10.0) / 10.0);
		if (first.containsKey("more")) out.put("more", more);
		if (series != null) out.put("series", series);

		if (first.containsKey("top")) {
			sortBy(top, "count");
			// Keeps at least 8 rows, or more if the first reply had more. If the first top has 5
			// rows, 8 are kept; if it has 10, 10 are kept.
			int keep = Math.max(1, ((JSONArray) first.get("top")).size());
			while (top.size() > Math.max(keep, 8)) top.remove(top.size() - 1);
			out.put("top", top);
		}
		if (first.containsKey("rows")) {
			// Newest first.
			Collections.sort(rows, (p, q) -> Long.compare(newest((Map) q), newest((Map) p)));
			out.put("rows", rows);
		}
		if (first.containsKey("groups")) {
			sortBy(groups, "count");
			out.put("groups", groups);
		}
		if (first.containsKey("transfers")) out.put("transfers", transfers);

		out.put("node", "*");
		out.put("nodes", nodes);
		out.put("allServers", Boolean.TRUE);
		if (unreachable.size() > 0) out.put("unreachable", unreachable);
		return out;
	}

	/*
	 * A live row is shown by when it started, a finished one
	 * by when it ended.
	 */
	static long newest(Map row) {
		return Boolean.TRUE.equals(row.get("live")) ? n(row.get("start")) : n(row.get("end"));
	}

	static void sortBy(JSONArray a, String field) {
		Collections.sort(a, (p, q) -> Long.compare(n(((Map) q).get(field)), n(((Map) p).get(field))));
	}

	/*
	 * Adds the server each row came from.
	 */
	static void tag(JSONArray into, Object list, Answer a, boolean keyed) {
		if (!(list instanceof List)) return;
		for (int x = 0; x < ((List) list).size(); x++) {
			if (!(((List) list).get(x) instanceof Map)) continue;
			JSONObject row = new JSONObject((Map) ((List) list).get(x));
			// The own server gets "", matching the empty "node" its local run was given.
			row.put("node", a.me ? "" : a.id);
			row.put("nodeName", a.name);
			// Prefixes the key with the server id so equal keys from two servers stay apart. Key
			// "alice" from server "n2" becomes "n2~alice".
			if (keyed && row.get("key") != null) row.put("key", a.id + "~" + String.valueOf(row.get("key")));
			if (row.get("sample") instanceof Map) {
				JSONObject sample = new JSONObject((Map) row.get("sample"));
				sample.put("node", a.me ? "" : a.id);
				sample.put("nodeName", a.name);
				row.put("sample", sample);
			}
			into.add(row);
		}
	}

	/*
	 * Adds one server's series to the sum, entry by entry,
	 * leaving the first value of each entry as it is.
	 */
	static JSONArray addSeries(JSONArray sum, List add) {
		if (sum == null) {
			JSONArray copy = new JSONArray();
			for (int x = 0; x < add.size(); x++) {
				copy.add(add.get(x) instanceof List ? new JSONArray((List) add.get(x)) : add.get(x));
			}
			return copy;
		}
		for (int x = 0; x < sum.size() && x < add.size(); x++) {
			if (!(sum.get(x) instanceof List) || !(add.get(x) instanceof List)) continue;
			List to = (List) sum.get(x);
			List from = (List) add.get(x);
			// Starts at 1, so the first value of each entry stays as the first server gave it.
			// Series [[t,3,4]] and [[t,1,2]] give [[t,4,6]]. Entries past the shorter length are
			// left unchanged.
			for (int i = 1; i < to.size() && i < from.size(); i++) {
				to.set(i, n(to.get(i)) + n(from.get(i)));
			}
		}
		return sum;
	}
}
