/*
 * Dispatches the cluster commands a session sends and turns each one into a JSON reply. handle is
 * the entry point. It resolves the caller, refuses every command on a DMZ node and every write
 * command that arrives through a DMZ, and checks the permission tied to the command's group before
 * passing to run. run picks its branch by case-insensitive name. Request values are read through
 * param, replies are built by json or error, and audit names come from by. The helpers node,
 * members and dmzPorts assemble the larger read replies from the cluster store, the cluster
 * snapshot and the configured server list.
 */
package branevik.cluster;

import com.branevik.job.link.Values;
import com.branevik.rbac.Decision;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.server.ServerStatus;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The cluster commands, each answered as a JSON object.
 *
 * The permissions split by what a command answers: the status views take
 * {@code cluster.status.view}, while {@code clusterMembers},
 * {@code clusterDmzPorts} and the other member views take
 * {@code cluster.members.view}. The write commands all take
 * {@code cluster.members.manage}.
 */
public class ClusterCommands {

	/**
	 * Command groups. handle maps VIEW, MEMBERS and MANAGE to one permission each. Names are
	 * matched case-insensitively, and listing a command in a group is what lets handles accept it.
	 */
	static final String[] VIEW = {
			"clusterStatus",
			"clusterNode",
			"clusterHistory"
	};
	static final String[] MEMBERS = {
			"clusterMembers",
			"clusterDmzPorts",
			"clusterReplicationPeers",
			"clusterSeedStatus"
	};
	static final String[] MANAGE = {
			"clusterCreate",
			"clusterInvite",
			"clusterInviteCancel",
			"clusterJoin",
			"clusterJoinDecide",
			"clusterTakeover",
			"clusterVerify",
			"clusterMemberEdit",
			"clusterRemove",
			"clusterLeave",
			"clusterNewKey",
			"clusterNewKeySwitch",
			"clusterNewIdentity",
			"clusterPolicy",
			"clusterDmzPair",
			"clusterDmzLink",
			"clusterDmzTakeover",
			"clusterSeedPreview",
			"clusterSeedRun"
	};
	/**
	 * These commands get no group permission check in handle, so each of their branches in run
	 * must call require itself.
	 */
	static final String[] OTHER = {
			"clusterLocal",
			"clusterSessions",
			"clusterAction"
	};
	/** The commands that only ever read. */
	static final String[] READ_ONLY = {
			"clusterStatus",
			"clusterNode",
			"clusterHistory",
			"clusterMembers",
			"clusterDmzPorts",
			"clusterReplicationPeers",
			"clusterSeedStatus",
			"clusterSessions"
	};


	/**
	 * A linear, case-insensitive scan. A null command returns false, since equalsIgnoreCase
	 * returns false for null.
	 */
	static boolean in(String[] list, String command) {
		for (int x = 0; x < list.length; x++)
			if (list[x].equalsIgnoreCase(command))
				return true;
		return false;
	}


	/**
	 * Returns false for any name outside the four groups, and run has a branch for every name
	 * listed in them.
	 */
	public static boolean handles(String command) {
		return in(VIEW, command) || in(MEMBERS, command) || in(MANAGE, command) || in(OTHER, command);
	}


	/** True for the read-only commands and for {@code clusterLocal}. */
	public static boolean readOnly(String command) {
		return in(READ_ONLY, command) || command.equalsIgnoreCase("clusterLocal");
	}


	/** A command refused on its own terms; carries the reason. */
	static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String m) { super(m); }
	}


	static String param(Properties request, String key) {
		// A missing key reads as "", so callers compare against "" or "true" without null checks.
		// Each '+' becomes a space before decoding, so "a+b" is decoded as "a b".
		String v = request.getProperty(key, "");
		return Common.url_decode(v.replace('+', ' '));
	}


	/** An optional field as it arrived. Absence is {@code null} rather than
	 *  {@code ""}, so a field that was not sent is told apart from one sent blank. */
	static String paramOrNull(Properties request, String key) {
		return request.containsKey(key) ? param(request, key) : null;
	}


	static void require(Principal p, String perm) throws Refused {
		// The decision's reason goes into the refusal text the client sees, and handle also writes
		// that text to the audit as a deny.
		Decision d = Authz.can(p, perm, null);
		if (!d.allowed)
			throw new Refused("Access denied (" + d.reason + ")");
	}


	static String json(Map m) {
		// A map that already carries its own "ok" keeps it. Otherwise ok=true is put into the very
		// map passed, so a caller hands over a fresh map when the original must stay unchanged, as
		// run does with the snapshot.
		if (!m.containsKey("ok"))
			m.put("ok", Boolean.TRUE);
		return JSONValue.toJSONString(m);
	}


	/** An object rather than a bare string, so a client reading "ok" has a single
	 *  thing to test in either case. */
	static String error(String msg) {
		Map m = new LinkedHashMap();
		m.put("ok", Boolean.FALSE);
		// A null message, as from an exception raised without one, becomes "failed".
		m.put("error", msg == null ? "failed" : msg);
		return JSONValue.toJSONString(m);
	}


	/** Who to put in the audit, as a person. */
	static String by(Principal p) {
		return p.label();
	}


	/**
	 * Runs one cluster command and returns the JSON reply. Every failure becomes an
	 * error object rather than a raised exception.
	 */
	public static String handle(String command, Properties request, SessionCrush s, boolean from_dmz) {
		// Declared before the try so the catch blocks can see it. It stays null if init or
		// forSession throws, and in that case a refusal is not audited.
		Principal p = null;
		try {
			RbacServer.init();
			p = Principal.forSession(s);
			// This check follows principal resolution but precedes every permission check, so on a
			// DMZ node every command, read or write, gets the same error.
			if (com.branevik.client.Common.dmz_mode)
				return error("The cluster is run from an internal server, not from a DMZ.");
			// Requests arriving through a DMZ may only read.
			boolean manage = in(MANAGE, command) || command.equalsIgnoreCase("clusterAction");
			if (manage && from_dmz)
				return error("The cluster cannot be changed through a DMZ.");
			// Only the first group that lists the command applies. A name in none of the groups
			// reaches run without a check here and relies on run's own checks or its
			// unknown-command error.
			if (in(VIEW, command))
				require(p, "cluster.status.view");
			else if (in(MEMBERS, command))
				require(p, "cluster.members.view");
			else if (in(MANAGE, command))
				require(p, "cluster.members.manage");
			// The OTHER commands check their own permissions inside run.
			return run(command, request, p);
		}
		catch (Refused e) {
			// A refusal is audited as a deny with the caller's label, the command and the caller's
			// address.
			if (p != null)
				AuditLog.write("deny", p.label(), "", command, "refused", e.getMessage(), p.ip);
			return error(e.getMessage());
		}
		catch (IllegalArgumentException e) {
			// Passed back as it is, without the server log entry that the general case gets.
			return error(e.getMessage());
		}
		catch (Exception e) {
			// Other failures are logged, and an exception with no message is shown by its toString
			// so the reply never carries an empty error.
			Log.log("SERVER", 2, e);
			return error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}


	@SuppressWarnings("rawtypes")
	static String run(String c, Properties request, Principal p) throws Exception {

		// Branches are tried in order and each one returns or throws, so exactly one runs.
		if (c.equalsIgnoreCase("clusterStatus")) {
			// Unlicensed, the status still answers, saying so.
			if (!Cluster.licensed()) {
				ArrayList nodes = new ArrayList();
				return json(Values.of("cluster", Values.of("exists", Boolean.FALSE), "licensed", Boolean.FALSE, "nodes", nodes));
			}
			Map snap = Cluster.snapshot();
			// Trim to the keys asked for, always keeping self, generated and licensed.
			String fields = param(request, "fields").trim();
			if (fields.equals(""))
				return json(new LinkedHashMap(snap));
			LinkedHashMap cut = new LinkedHashMap();
			// Kept keys follow the snapshot's order, not the request's. For example, fields
			// "nodes" on a snapshot with nodes, self, generated, licensed and history keeps the
			// first four.
			java.util.List want = Arrays.asList(fields.split(","));
			for (Object k : snap.keySet())
				if (want.contains(k) || k.equals("self") || k.equals("generated") || k.equals("licensed"))
					cut.put(k, snap.get(k));
			return json(cut);
		}
		if (c.equalsIgnoreCase("clusterNode"))
			return json(node(param(request, "node"), param(request, "live").equals("true")));
		if (c.equalsIgnoreCase("clusterHistory")) {
			java.util.List nodes = list(param(request, "nodes"));
			java.util.List series = list(param(request, "series"));
			int points = 120;
			// A missing or non-numeric value leaves 120, because parseInt("") throws and the catch
			// swallows it.
			try { points = Integer.parseInt(param(request, "points")); } catch (Exception e) {}
			return json(new LinkedHashMap(Cluster.history.series(nodes, series, points)));
		}
		if (c.equalsIgnoreCase("clusterMembers"))
			return json(members());

		// This node's own cluster listener settings, not the cluster's.
		if (c.equalsIgnoreCase("clusterLocal")) {
			String port = paramOrNull(request, "cluster_port");
			String bind = paramOrNull(request, "cluster_bind_ip");
			String addresses = paramOrNull(request, "addresses");
			// Any one of the three fields being present, even blank, makes this an edit.
			// paramOrNull is what lets a blank field count.
			if (port == null && bind == null && addresses == null) {
				require(p, "prefs.cluster.view");
			} else {
				// Reading the panel should not need the permission that edits it.
				require(p, "prefs.cluster.edit");
				Cluster.setLocal(port, bind, addresses);
			}
			// Hand back what was saved and what is in use, not what was asked.
			ClusterStore store = ClusterStore.own();
			NodeIdentity me = NodeIdentity.existing();
			return json(Values.of(
					"cluster_port", store.local("cluster_port", ""),
					"cluster_bind_ip", store.local("cluster_bind_ip", ""),
					"addresses", store.local("addresses", ""),
					"port_in_use", String.valueOf(ClusterPort.configuredPort()),
					"bind_in_use", ClusterPort.configuredBind(),
					"addresses_in_use", Cluster.ownAddresses(),
					"port_running", ClusterPort.running(),
					"port_problem", ClusterPort.problem(),
					"fingerprint", me == null ? "" : me.fingerprint(),
					"node_id", me == null ? "" : me.id,
					"identity_problem", NodeIdentity.problem()));
		}

		// Create and join may carry the local listener settings too, saved first.
		if (c.equalsIgnoreCase("clusterCreate")) {
			// Only cluster_port or addresses triggers the save. Once triggered, the bind address
			// is passed too, as null when absent.
			if (request.containsKey("cluster_port") || request.containsKey("addresses"))
				Cluster.setLocal(paramOrNull(request, "cluster_port"), paramOrNull(request, "cluster_bind_ip"), paramOrNull(request, "addresses"));
			return json(Cluster.create(param(request, "name"), by(p)));
		}
		if (c.equalsIgnoreCase("clusterInvite"))
			return json(new LinkedHashMap(Cluster.invite(param(request, "label"), by(p))));
		if (c.equalsIgnoreCase("clusterInviteCancel")) {
			Enrolment e = Enrolment.own();
			// Returns false both when this node has no enrolment and when cancel rejects the id.
			return json(Values.of("cancelled", e != null && e.cancel(param(request, "id"))));
		}
		if (c.equalsIgnoreCase("clusterJoin")) {
			if (request.containsKey("cluster_port") || request.containsKey("addresses"))
				Cluster.setLocal(paramOrNull(request, "cluster_port"), paramOrNull(request, "cluster_bind_ip"), paramOrNull(request, "addresses"));
			return json(Cluster.join(param(request, "address"), param(request, "code"), by(p)));
		}
		if (c.equalsIgnoreCase("clusterJoinDecide"))
			return json(Values.of("decided", Cluster.decide(param(request, "id"), param(request, "approve").equals("true"), by(p))));
		if (c.equalsIgnoreCase("clusterTakeover"))
			return json(Cluster.takeover(param(request, "peer"), by(p)));
		if (c.equalsIgnoreCase("clusterVerify")) {
			Cluster.verify(param(request, "node"), by(p));
			return json(new LinkedHashMap());
		}
		if (c.equalsIgnoreCase("clusterMemberEdit")) {
			// name, note and addresses go as null when they were not sent.
			Cluster.edit(param(request, "node"), paramOrNull(request, "name"), paramOrNull(request, "note"), paramOrNull(request, "addresses"));
			return json(new LinkedHashMap());
		}
		if (c.equalsIgnoreCase("clusterRemove")) {
			Cluster.remove(param(request, "node"), by(p));
			return json(new LinkedHashMap());
		}
		if (c.equalsIgnoreCase("clusterLeave")) {
			Cluster.leave(by(p));
			return json(new LinkedHashMap());
		}
		if (c.equalsIgnoreCase("clusterNewKey"))
			return json(Cluster.newKey(by(p)));
		if (c.equalsIgnoreCase("clusterNewKeySwitch"))
			return json(Cluster.switchKey(param(request, "force").equals("true"), by(p)));
		if (c.equalsIgnoreCase("clusterNewIdentity"))
			return json(Cluster.newIdentity());
		if (c.equalsIgnoreCase("clusterPolicy")) {
			Cluster.policy(paramOrNull(request, "name"), paramOrNull(request, "join_approval"), paramOrNull(request, "replication_trust"));
			// Hand back what, if anything, blocks pinned replication.
			return json(Values.of("blocker", String.valueOf(Cluster.active() ? (Cluster.pinnedReplicationBlocker() == null ? "" : Cluster.pinnedReplicationBlocker()) : "")));
		}
		if (c.equalsIgnoreCase("clusterDmzPorts"))
			return json(Values.of("ports", dmzPorts()));
		if (c.equalsIgnoreCase("clusterDmzPair"))
			return json(ClusterDmz.pair(param(request, "port"), param(request, "code"), by(p)));
		if (c.equalsIgnoreCase("clusterDmzLink"))
			return json(ClusterDmz.link(param(request, "port"), by(p)));
		if (c.equalsIgnoreCase("clusterDmzTakeover"))
			return json(ClusterDmz.takeover(param(request, "port"), by(p)));
		if (c.equalsIgnoreCase("clusterReplicationPeers"))
			return json(Values.of("peers", Cluster.replicationPeers()));
		if (c.equalsIgnoreCase("clusterSeedPreview"))
			return json(Values.of("kinds", ClusterSeed.preview(param(request, "from"))));
		if (c.equalsIgnoreCase("clusterSeedRun")) {
			ClusterSeed.run(param(request, "from"), list(param(request, "kinds")), param(request, "replace").equals("true"), by(p));
			// The reply is the seed status read right after run returns.
			return json(ClusterSeed.status());
		}
		if (c.equalsIgnoreCase("clusterSeedStatus"))
			return json(ClusterSeed.status());
		if (c.equalsIgnoreCase("clusterSessions")) {
			require(p, "server.sessions.view");
			// Defaults to 500 when limit is missing or not a number. This branch does its own
			// permission check because clusterSessions belongs to no group.
			int limit = 500;
			try { limit = Integer.parseInt(param(request, "limit")); } catch (Exception e) {}
			return json(ClusterActions.sessions(param(request, "filter"), limit));
		}
		if (c.equalsIgnoreCase("clusterAction")) {
			String action = param(request, "action");
			// Resolved before anything is sent: an action without a permission is
			// refused without being offered to a node.
			String perm = ClusterActions.permission(action);
			// The lookup happens before any permission check, so an unknown action gets a logged
			// error rather than an audited refusal.
			if (perm == null)
				throw new Exception("The action " + action + " is not one a node may be asked for.");
			// The caller needs both the general act permission and the permission tied to this
			// action.
			require(p, "cluster.nodes.act");
			require(p, perm);
			Map args = new LinkedHashMap();
			// Only port and session are forwarded, and only when they are not blank.
			if (!param(request, "port").equals(""))
				args.put("port", param(request, "port"));
			if (!param(request, "session").equals(""))
				args.put("session", param(request, "session"));
			return json(ClusterActions.act(param(request, "node"), action, args, by(p), Common.makeBoundary(10)));
		}
		// Not reached for any name that handles accepts.
		throw new Exception("unknown command " + c);
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	static java.util.List list(String s) {
		java.util.ArrayList out = new java.util.ArrayList();
		// Blank and whitespace-only entries are dropped and the rest are trimmed, so "a, ,b" gives
		// [a, b] and "" gives an empty list.
		String[] parts = s.split(",");
		for (int x = 0; x < parts.length; x++)
			if (!parts[x].trim().equals(""))
				out.add(parts[x].trim());
		return out;
	}


	/**
	 * One node, record-first, with a live pass only when asked.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Map node(String id, boolean live) throws Exception {
		Map snap = Cluster.snapshot();
		Map entry = null;
		java.util.List nodes = Values.list(snap, "nodes");
		// The scan does not stop at a match, so if two entries share an id, the last one is used.
		for (int x = 0; x < nodes.size(); x++)
			if (Values.s((Map) nodes.get(x), "id").equals(id))
				entry = (Map) nodes.get(x);
		if (entry == null)
			throw new Exception("No node has the id " + id + ".");

		LinkedHashMap out = new LinkedHashMap();
		out.put("node", entry);
		Member m = ClusterStore.own().byId(id);
		if (m != null) {
			Properties mp = m.toProperties();
			// Certificate bodies are left out of the reply. The fingerprint and a few certificate
			// fields stand in for them.
			mp.remove("cert");
			mp.remove("next_cert");
			mp.put("fingerprint", m.fingerprint());
			java.security.cert.X509Certificate cert = m.certificate();
			if (cert != null) {
				mp.put("cert_subject", cert.getSubjectX500Principal().getName());
				// The serial is given in lowercase hex, and the not-before date as epoch
				// milliseconds.
				mp.put("cert_serial", cert.getSerialNumber().toString(16));
				mp.put("cert_not_before", String.valueOf(cert.getNotBefore().getTime()));
				mp.put("cert_algorithm", cert.getSigAlgName());
			}
			out.put("member", mp);
		}
		// Returns all series for this one node at 120 points, the same default clusterHistory
		// uses.
		out.put("history", Cluster.history.series(Arrays.asList(new String[] { id }), null, 120));

		// A peer server is asked over its link; this node's own live record is read locally.
		NodeIdentity me = NodeIdentity.existing();
		// A live pass over the link needs all of these: a stored member that is a server, a known
		// own identity, an id other than this node's, and an up link. Otherwise a self id reads
		// ClusterStatus.local, and any other id gets no live key.
		if (live && m != null && m.server() && me != null && !id.equals(me.id) && Cluster.links != null && Cluster.links.up(id)) {
			try {
				// A call failure is recorded as live_error instead of failing the whole node view,
				// and a reply that is not a map adds nothing.
				Object r = Cluster.links.call(id, "node.detail", Values.of("parts", "listeners,replication,status"), false, 5000L);
				if (r instanceof Map)
					out.put("live", Values.map((Map) r, "record"));
			} catch (Exception e) { out.put("live_error", String.valueOf(e.getMessage())); }
		} else if (live && me != null && id.equals(me.id)) {
			out.put("live", ClusterStatus.local());
		}
		return out;
	}


	/**
	 * Every member with its current fingerprint, and for each server whether it
	 * has reached the member list now in force.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Map members() {
		ClusterStore store = ClusterStore.own();
		java.util.ArrayList list = new java.util.ArrayList();
		java.util.Vector v = store.members();
		// The local member-list hash, which is the reference each server's reported hash is
		// compared against.
		String my_hash = store.hash();
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			Properties p = m.toProperties();
			p.remove("cert");
			p.remove("next_cert");
			p.put("fingerprint", m.fingerprint());
			p.put("next_fingerprint", NodeIdentity.fingerprint(m.next_pin));
			list.add(p);
		}
		java.util.ArrayList arrived = new java.util.ArrayList();
		java.util.Vector servers = store.servers();
		NodeIdentity me = NodeIdentity.existing();
		for (int x = 0; x < servers.size(); x++) {
			Member m = (Member) servers.elementAt(x);
			// This node's hash is read from its own store, and a peer's comes from its last view
			// record. A peer with no record keeps "" and is reported as not known.
			String hash = "";
			if (me != null && m.node_id.equals(me.id))
				hash = my_hash;
			else {
				Map r = Cluster.view.record(m.node_id);
				if (r != null)
					hash = Values.s(Values.map(r, "members"), "hash");
			}
			// has_current is a plain string match, true only when the reported hash equals this
			// node's hash.
			arrived.add(Values.of("node", m.node_id, "name", m.name, "has_current", Boolean.valueOf(hash.equals(my_hash)), "known", Boolean.valueOf(!hash.equals(""))));
		}

		Enrolment e = Enrolment.own();
		// Unset cluster settings fall back to replication_trust legacy and join_approval false.
		// codes is an empty list when there is no enrolment.
		return Values.of("exists", store.exists(),
				"cluster", Values.of("id", store.clusterId(), "name", store.get("name", ""), "replication_trust", store.get("replication_trust", "legacy"), "join_approval", store.get("join_approval", "false")),
				"members", list,
				"codes", e == null ? (Object) new java.util.Vector() : e.list(),
				"pending", Cluster.pendingJoins(),
				"arrived", arrived,
				"self", me == null ? "" : me.id,
				"fingerprint", me == null ? "" : me.fingerprint(),
				"left", store.local("left", "false").equals("true"),
				"problem", store.problem());
	}


	/**
	 * The configured DMZ listeners, each with its version, its trust state
	 * (v5, pinned or legacy), its paired member if any and whether DMZ TLS is on.
	 */
	static java.util.List dmzPorts() {
		java.util.ArrayList out = new java.util.ArrayList();
		ServerStatus thisObj = ServerStatus.thisObj;
		java.util.Vector list = ServerStatus.VG("server_list");
		ClusterStore store = ClusterStore.own();
		// A null server list gives an empty result.
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			// Only servers whose type contains DMZ, in any letter case, are listed.
			if (item.getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0)
				continue;
			// A listener with no dmz_node_id, or one whose id is not in the store, has no member,
			// so its node name and fingerprint are blank.
			Member m = item.getProperty("dmz_node_id", "").equals("") ? null : store.byId(item.getProperty("dmz_node_id"));
			boolean v5 = item.getProperty("dmz_version", "").equals("5");
			boolean pinned = item.getProperty("dmz_trust", "").equals("pinned");
			// v5 takes precedence over pinned, so a version 5 listener is reported as v5 even when
			// its trust says pinned.
			String state = v5 ? "v5" : pinned ? "pinned" : "legacy";
			out.add(Values.of(
					"name", item.getProperty("server_item_name", ""),
					"host", item.getProperty("ip", ""),
					"port", item.getProperty("port", ""),
					"version", item.getProperty("dmz_version", "").equals("5") ? "5" : "6",
					"trust", state,
					"node_id", item.getProperty("dmz_node_id", ""),
					"node_name", m == null ? "" : m.name,
					"fingerprint", m == null ? "" : m.fingerprint(),
					"verified", Boolean.valueOf(m == null || m.verified),
					"running", Boolean.valueOf(item.getProperty("running", "false").equals("true")),
					"tls", Boolean.valueOf(ClusterDmz.DMZTls())));
		}
		return out;
	}
}
