/*
 * Carries out administrative actions and session listings across a server cluster. Calls from
 * other nodes arrive at serve, which dispatches on the method name; a node.action call goes to
 * run, which performs the action on this server. act is the sending side: it runs the action here
 * when the node id is this server's own, forwards it over Cluster.links to an active member, or
 * else turns some actions into DMZ commands for an instance found by dmzInstance. sessions merges
 * this server's localSessions with node.sessions answers from the other members. Both run and act
 * refuse any action that permission does not find in ACTIONS.
 */
package branevik.cluster;

import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;
import branevik.sessions.SessionCommands;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// Actions that one server carries out for another, on itself, on a cluster
// member over the cluster link, or on a DMZ instance fed by this server.
public class ClusterActions {

	// Which administrator right gates each action.
	public static final String[][] ACTIONS = new String[][] {
	    {"logins_stop", "server.logins.pause"},
		{"logins_allow", "server.logins.pause"},
		{"port_restart", "server.ports.control"},
		{"port_start", "server.ports.control"},
		{"port_stop", "server.ports.control"},
		{"restart_when_idle", "server.lifecycle.restart"},
		{"thread_dump", "server.diagnostics.threads"},
		{"session_kick", "server.sessions.kick"},
		{"update_now", "server.update.run"}
	};

	// What a master is told about a connection.  Never the password, and
	// never anything holding more than one level deep.
	static final String[] SESSION_FIELDS = new String[] {
		"user_number", "user_name", "user_ip", "user_protocol", "user_port",
		"login_date_stamp", "login_date_formatted", "last_activity", "bytes_sent", "bytes_received",
		"current_file", "listen_ip_port"};

	/**
	 * Linear scan of ACTIONS, so "port_stop" gives "server.ports.control"; an unknown action gives
	 * null, which run and act treat as a refusal.
	 */
	public static String permission(String action) {
		for (int x = 0; x < ACTIONS.length; x++)
			if (ACTIONS[x][0].equals(action)) return ACTIONS[x][1];
		return null;
	}

	public static Object serve(ClusterLinks.Link link, String method, Map args) throws Exception {
		if (method.equals("node.sessions")) {
			// A missing limit defaults to 500; localSessions also clamps any value outside 1 to
			// 5000.
			return Values.of("sessions", localSessions(Values.s(args, "filter"), (int) Values.n(args, "limit", 500L)));
		} else if (method.equals("node.update.state")) {
			return updateState();
		} else if (method.equals("node.sessionMonitor")) {
			return SessionCommands.onNode(Values.s(args, "command"), Values.map(args, "params"), Values.s(args, "site"), Values.s(args, "by"));
		} else if (method.equals("node.action")) {
			// Another node asks this server to act on behalf of one of its users.
			Map by = Values.map(args, "by");
			// The member lookup only supplies a readable name; when the node is unknown locally,
			// the raw link node id is used, giving text such as "admin on <node id> (request 7)".
			Member from = ClusterStore.own().byId(link.node);
			String who = Values.s(by, "user") + " on " + (from == null ? link.node : from.name) + " (request " + Values.s(by, "request") + ")";
			return run(Values.s(args, "action"), Values.map(args, "args"), who);
		}
		// Any method name not handled above becomes an unknown_method error for the caller.
		throw new CallException("unknown_method", method);
	}

	public static Map updateState() {
		branevik.update.UpdateState s = branevik.update.Updater.state;
		// When Running.version is null, the version reported falls back to Running.describe().
		return Values.of("state", s.state, "message", s.message, "since", s.since, "running", branevik.update.Updater.isRunning(), "version", branevik.update.Running.version == null ? branevik.update.Running.describe() : branevik.update.Running.version);
	}

	public static List localSessions(String filter, int limit) {
		ArrayList out = new ArrayList();
		// A limit of 0 or 10000 both become 500.
		if (limit <= 0 || limit > 5000) limit = 500;
		filter = (filter == null ? "" : filter.trim().toLowerCase());
		// The loop works over a new Vector filled from user_list rather than over that list
		// itself.
		Vector v = new Vector();
		v.addAll(branevik.server.ServerStatus.siVG("user_list"));
		// The loop stops once limit entries have passed the filter, so limit counts matches, not
		// scanned sessions.
		for (int x = 0; x < v.size() && out.size() < limit; x++) {
			if (!(v.elementAt(x) instanceof Properties)) continue;
			Properties u = (Properties) v.elementAt(x);
			LinkedHashMap m = new LinkedHashMap();
			for (int f = 0; f < SESSION_FIELDS.length; f++) {
				Object o = u.get(SESSION_FIELDS[f]);
				// Map and List values are dropped so each entry stays one level deep; every kept
				// value is sent as text via ClusterStatus.text.
				if (o != null && !(o instanceof Map) && !(o instanceof List))
					m.put(SESSION_FIELDS[f], ClusterStatus.text(o.toString()));
			}
			if (filter.equals("") || (Values.s(m, "user_name") + " " + Values.s(m, "user_ip") + " " + Values.s(m, "user_protocol")).toLowerCase().indexOf(filter) >= 0)
				out.add(m);
		}
		return out;
	}

	// Carry out one node action on this server.
	public static Map run(String action, Map args, String who) throws Exception {
		// run is reached directly from remote node.action calls, so the action is checked here as
		// well as in act.
		if (permission(action) == null)
			throw new CallException("refused", "The action " + action + " is not one a node may be asked for.");
		// The admin controls get an empty request; every call below uses "(CONNECT)" as the
		// caller.
		Properties request = new Properties();
		String result = "";
		if (action.equals("logins_stop")) {
			result = branevik.server.AdminControls.stopLogins(request, "(CONNECT)");
		} else if (action.equals("logins_allow")) {
			result = branevik.server.AdminControls.startLogins(request, "(CONNECT)");
		} else if (action.equals("restart_when_idle")) {
			// Logins are stopped first and the restart_when_idle flag is set afterwards; the text
			// from stopLogins is not used.
			branevik.server.AdminControls.stopLogins(request, "(CONNECT)");
			branevik.server.ServerStatus.siPUT("restart_when_idle", "true");
			result = "Success";
		} else if (action.equals("thread_dump")) {
			String dump = branevik.server.AdminControls.dumpStack(request, "(CONNECT)");
			String file = "";
			try {
				File dir = new File("./thread_dumps/");
				dir.mkdirs();
				// Characters outside letters, digits, dot, underscore and hyphen become "_", so a
				// cluster name "node 1" gives "node_1_<yyyyMMdd_HHmmss>.log".
				File f = new File(dir, Cluster.name().replaceAll("[^A-Za-z0-9._-]", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
				java.nio.file.Files.write(f.toPath(), dump.getBytes("UTF8"));
				file = f.getPath();
			} catch (Exception e) {
				// A failure to save does not fail the action; its message is reported in place of
				// the path.
				file = "(not saved: " + e.getMessage() + ")";
			}
			result = "Thread dump written on " + Cluster.name() + " to " + file;
		} else if (action.equals("port_restart") || action.equals("port_start") || action.equals("port_stop")) {
			String name = Values.s(args, "port");
			Vector list = ServerStatus.VG("server_list");
			int index = -1;
			for (int x = 0; list != null && x < list.size(); x++) {
				Properties p = (Properties) list.elementAt(x);
				// A port matches by item name or by "ip:port"; there is no break, so the last
				// match wins.
				if (p.getProperty("server_item_name", "").equals(name) || (p.getProperty("ip", "") + ":" + p.getProperty("port", "")).equals(name)) index = x;
			}
			if (index < 0) throw new CallException("not_found", "There is no port " + name + " on " + Cluster.name() + ".");
			if (action.equals("port_stop")) {
				ServerStatus.thisObj.stop_this_server(index);
				result = "Port " + name + " stopped";
			} else {
				// port_start and port_restart both call start_this_server; only the returned text
				// differs.
				ServerStatus.thisObj.start_this_server(index);
				result = "Port " + name + (action.equals("port_start") ? " started" : " restarted");
			}
		} else if (action.equals("update_now")) {
			// runUpdate returning false is reported as an update already running.
			result = branevik.update.Updater.runUpdate("the cluster for " + who, false) ? "Update started on " + Cluster.name() : "An update is already running on " + Cluster.name();
		} else if (action.equals("session_kick")) {
			String number = Values.s(args, "session");
			Vector v = new Vector();
			v.addAll(branevik.server.ServerStatus.siVG("user_list"));
			for (int x = 0; x < v.size(); x++) {
				Properties u = (Properties) v.elementAt(x);
				if (u.getProperty("user_number", "").equals(number)) {
					// The first session whose user_number matches is kicked, and the kick result
					// becomes the text.
					result = String.valueOf(branevik.server.ServerStatus.thisObj.kick(u, true));
					break;
				}
			}
			// An empty result here means no session matched the number.
			if (result.equals("")) throw new CallException("not_found", "The session " + number + " is not on " + Cluster.name() + " any more.");
		}
		// HTML tags are stripped for the log; args are written only when non-empty.
		Log.log("SERVER", 0, "Cluster: " + action + " " + (args.isEmpty() ? "" : args + " ") + "done on this server for " + who + ": " + result.replaceAll("<[^>]+>", "").trim());
		// The returned text also collapses runs of whitespace into single spaces.
		return Values.of("ok", Boolean.TRUE, "text", result.replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim());
	}

	public static Map sessions(String filter, int limit) {
		NodeIdentity me = NodeIdentity.existing();
		ArrayList all = new ArrayList();
		ArrayList missing = new ArrayList();
		List own = localSessions(filter, limit);
		for (int x = 0; x < own.size(); x++) {
			Map m = (Map) own.get(x);
			// Local entries are tagged with this server's id, or "" when it has no identity yet.
			m.put("node", me == null ? "" : me.id);
			m.put("node_name", Cluster.name());
			all.add(m);
		}
		Vector servers = ClusterStore.own().servers();
		for (int x = 0; x < servers.size(); x++) {
			Member s = (Member) servers.elementAt(x);
			// This server is skipped because its sessions were already added above.
			if (me != null && s.node_id.equals(me.id)) continue;
			try {
				// Each member gets 3000 ms to answer; a null filter is sent as "".
				Object o = Cluster.links == null ? null : Cluster.links.call(s.node_id, "node.sessions", Values.of("filter", filter == null ? "" : filter, "limit", Long.valueOf(limit)), false, 3000L);
				if (!(o instanceof Map)) throw new Exception("no answer");
				List l = Values.list((Map) o, "sessions");
				for (int y = 0; y < l.size(); y++) {
					// Each remote entry is copied into a new map before the node fields are added.
					Map m = new LinkedHashMap((Map) l.get(y));
					m.put("node", s.node_id);
					m.put("node_name", s.name);
					all.add(m);
				}
			} catch (Exception e) {
				// A failed member goes to the missing list with its error, so one unreachable node
				// does not fail the whole listing; a reply that is not a Map is recorded as "no
				// answer".
				missing.add(Values.of("node", s.node_id, "name", s.name, "error", String.valueOf(e.getMessage())));
			}
		}
		return Values.of("sessions", all, "missing", missing);
	}

	// Do one action on the given node: this server itself, an active cluster
	//  member over the cluster link, or a DMZ instance fed by this server.
	public static Map act(String node, String action, Map args, String user, String request_id) throws Exception {
		if (permission(action) == null) throw new Exception("The action " + action + " is not one a node may be asked for.");
		NodeIdentity me = NodeIdentity.existing();
		// This server's own id goes straight to run, with "on this server" added to the caller
		// text.
		if (me != null && node.equals(me.id)) return run(action, args, user + " on this server");
		Member m = ClusterStore.own().byId(node);
		// Only active members that are servers are called over the link; any other id falls
		// through to the DMZ lookup.
		if (m != null && m.active() && m.server()) {
			if (Cluster.links == null) throw new Exception("This server has no cluster link.");
			// The by map carries this node, the user and the request id, from which serve on the
			// receiving side builds its caller text; the call allows 60000 ms.
			Object o = Cluster.links.call(node, "node.action", Values.of("action", action, "args", args, "by", Values.of("node", me == null ? "" : me.id, "user", user, "request", request_id)), true, 60000L);
			// A reply that is not a Map is taken as success.
			return (o instanceof Map ? (Map) o : Values.of("ok", Boolean.TRUE));
		}
		String instance = dmzInstance(node);
		if (instance == null) throw new Exception("No active node has the id " + node + ", or its DMZ is not fed by this server.");
		Properties request = new Properties();
		// A DMZ accepts only these four actions; port, session and update actions are rejected.
		if (action.equals("logins_stop")) request.put("command", "stopLogins");
		else if (action.equals("logins_allow")) request.put("command", "startLogins");
		else if (action.equals("restart_when_idle")) request.put("command", "restartIdle");
		else if (action.equals("thread_dump")) request.put("command", "dumpStack");
		else throw new Exception("The action " + action + " is not available on a DMZ.");
		// The boundary id ties the command to its answer; getResponse looks up the same id, with
		// 20 as its wait argument.
		String id = Common.makeBoundary();
		branevik.server.daemon.DMZServerCommon.sendCommand(instance, request, "(CONNECT)", "RUN:INSTANCE_ACTION", id);
		Properties p = branevik.server.daemon.DMZServerCommon.getResponse(id, 20);
		// A null response means the DMZ gave no answer.
		if (p == null) throw new Exception("The DMZ did not answer.");
		Log.log("SERVER", 0, "Cluster: " + action + " sent to the DMZ " + instance + " for " + user + ".");
		return Values.of("ok", Boolean.TRUE, "text", String.valueOf(p.get("data")).replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim());
	}

	// The name of the DMZ instance on this server that matches the node id,
	//  either by its dmz_node_id or as "port:<own id>:<instance>"; null if none.
	static String dmzInstance(String node) {
		// Only DMZInstance entries in main_servers are considered.
		Vector servers = ServerStatus.thisObj.main_servers;
		NodeIdentity me = NodeIdentity.existing();
		for (int x = 0; servers != null && x < servers.size(); x++) {
			if (!(servers.elementAt(x) instanceof branevik.server.daemon.DMZInstance)) continue;
			GenericServer g = (GenericServer) servers.elementAt(x);
			String name = ((branevik.server.daemon.DMZInstance) servers.elementAt(x)).instanceName();
			// With own id "abc" and instance "dmz1", node "port:abc:dmz1" matches, as does any
			// node equal to that entry's dmz_node_id; the first match is returned.
			if (node.equals(g.server_item.getProperty("dmz_node_id", "")) || (me != null && node.equals("port:" + me.id + ":" + name))) return name;
		}
		return null;
	}
}
