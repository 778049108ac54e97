/*
 * Keeps this server's place in a cluster of servers. It runs a background tick, keeps the
 * transport links, the cluster port and replication in line with the stored member list, answers
 * calls and notices from other members, and carries out the manager's actions: create, invite,
 * join, approve, remove, leave, edit, verify, take-over and key changes. All state is static and
 * shared between the tick thread, link threads and worker threads: the current links, the view of
 * status records, the history, a two-second snapshot cache, alert bookkeeping and the joins
 * waiting for approval. start() installs a change hook on the store, so every save of the member
 * list runs changed(). changed() forgets nodes that are no longer members and runs reconfigure on
 * a worker. Most edits to the list copy a member, raise its rev and save the whole list through
 * ClusterStore.with.
 */
package branevik.cluster;

import com.branevik.client.CertPinStore;
import com.branevik.client.Common;
import com.branevik.client.EnrolCode;
import com.branevik.client.Worker;
import com.branevik.job.link.Values;

import branevik.handlers.AlertTools;
import branevik.handlers.SharedSessionReplicated;
import branevik.licensing.ServerLicensing;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Cluster {

	/**
	 * Pause between ticks of the background thread. The thread sleeps first, so the first tick
	 * comes this long after start(), and later ticks come this long plus the time the previous
	 * tick took.
	 */
	public static final long TICK_MS = 5000;
	/**
	 * How long after the last snapshot() a server that is in no active cluster keeps ticking. With
	 * 120000, a manager page that polls the snapshot keeps the status fresh until two minutes
	 * after its last request.
	 */
	static final long WATCHED_MS = 120000;

	/**
	 * Null whenever reconfigure finds the cluster off, so each use checks for null first. It is
	 * volatile because reconfigure replaces it while the tick thread and link threads read it.
	 */
	public static volatile ClusterLinks links = null;
	/**
	 * Latest status record per node, fed by tick, by notices from links and by DMZ polling. The
	 * history samples each fresh record from it.
	 */
	public static final ClusterView view = new ClusterView();
	public static final ClusterHistory history = new ClusterHistory();

	static volatile boolean started = false;
	static volatile long viewed = 0; // the last time anything asked for the view
	/**
	 * snapshot_cache and snapshot_at are read and written only under the Cluster.class lock.
	 * snapshot() reuses the cache for 2000 ms, and changed() clears it so a new member list shows
	 * at once.
	 */
	static Map snapshot_cache = null;
	static long snapshot_at = 0;
	/**
	 * Time the class was loaded; linkReady asks a peer for its history only within three minutes
	 * of it.
	 */
	static final long STARTED = System.currentTimeMillis();
	/**
	 * Set before the history call so that only one link asks; reset when the call fails so the
	 * next link to come up can try.
	 */
	static volatile boolean history_asked = false;
	/**
	 * Limits the tick's catch-up reconfigure to once a minute.
	 */
	static long last_catch_up = 0;
	/**
	 * Once true it is never reset: the tick loop ends and reconfigure and the change worker return
	 * early.
	 */
	static volatile boolean stopped = false;
	static volatile Thread tick_thread = null;

	// A server asked to join, waiting for an admin to say yes or no.
	static class Pending {
		/**
		 * Random lowercase hex id, the key of this request in pending.
		 */
		String id;
		Map node, offer;
		String fingerprint, address;
		/**
		 * Time the request arrived, shown by pendingJoins.
		 */
		long at = System.currentTimeMillis();
		/**
		 * Null while the admin has not answered. decide sets it under this object's lock and wakes
		 * the thread waiting in admit.
		 */
		Boolean decision = null;
		/**
		 * Who decided; admit puts it in joined_by instead of the code's maker.
		 */
		String by = "";
	}
	/**
	 * Requests keyed by Pending.id, kept in arrival order so pendingJoins lists the oldest first.
	 * Guarded by its own monitor, which is separate from each Pending's monitor used for the wait.
	 */
	static final LinkedHashMap pending = new LinkedHashMap();

	/**
	 * True if cluster use is allowed or the DMZ feature is licensed. Any Throwable from licensing
	 * counts as unlicensed, so a licensing failure turns the cluster off instead of breaking the
	 * tick.
	 */
	public static boolean licensed() {
		try {
			return ServerLicensing.clusterAllowed() || branevik.licensing.Licensing.has(branevik.licensing.core.Feature.DMZ);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Picks the display name in this order: this node's name in the member list, the host name
	 * system property, the local host name, and finally "server". Errors while reading the
	 * identity or the store are swallowed, so the fallbacks are always reached.
	 */
	public static String name() {
		try {
			NodeIdentity me = NodeIdentity.existing();
			if (me != null) {
				Member m = ClusterStore.own().byId(me.id);
				if (m != null && !m.name.equals(""))
					return m.name;
			}
		} catch (Throwable t) {
		}
		String h = System.getProperty("crushmft.hostname", "");
		if (h.equals(""))
			try {
				h = java.net.InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				h = "server";
			}
		return h;
	}

	static void log(int level, String text) {
		Common.log("SERVER", level, "Cluster: " + text);
	}

	/**
	 * stopped is set before the interrupt, so the tick loop cannot start another pass. The
	 * interrupt ends its sleep with InterruptedException, and the loop returns. The method is
	 * synchronized like start and reconfigure, so links cannot be rebuilt while they are being
	 * torn down.
	 */
	public synchronized static void stop() {
		stopped = true;
		Thread t = tick_thread;
		if (t != null)
			t.interrupt();
		if (links != null) {
			links.stop();
			links = null;
		}
		ClusterPort.closeCurrent();
	}

	/**
	 * Does nothing when already started, in DMZ mode, when the remote job broker property is
	 * "true", or during a migration rehearsal. started is set only after those checks, so a
	 * skipped call leaves a later call free to proceed.
	 */
	public synchronized static void start() {
		if (started || Common.dmz_mode || System.getProperty("crushmft.remote_job_broker", "false").equals("true"))
			return;
		if (branevik.migrate.Rehearsal.on())
			return;
		started = true;
		// Trust refusals and enrolment lock-outs become alerts. Both enrolment cases use the
		// action cluster_enrol_failed with the caller's address as the sub type.
		ClusterTrust.refusal_listener = new ClusterTrust.RefusalListener() {
			public void refused(Properties info) {
				alert("cluster_peer_refused", info);
			}
		};
		Enrolment.failure_listener = new Enrolment.FailureListener() {
			public void voided(String address, int codes) {
				Properties info = new Properties();
				info.put("alert_type", "cluster_enrol_failed");
				info.put("alert_sub_type", address);
				info.put("alert_msg", "Five wrong enrolment proofs within ten minutes, the last from " + address + ". " + codes + " open code(s) are void.");
				info.put("cluster_address", address);
				alert("cluster_enrol_failed", info);
			}
			public void takeoverClosed(String address, long minutes) {
				Properties info = new Properties();
				info.put("alert_type", "cluster_enrol_failed");
				info.put("alert_sub_type", address);
				info.put("alert_msg", "Five wrong take-over proofs within ten minutes, the last from " + address + ". This server takes no take-over for " + minutes + " minutes.");
				info.put("cluster_address", address);
				alert("cluster_enrol_failed", info);
			}
		};
		// For the session_hop scope only, a certificate counts as known when an active member that
		// was heard from recently serves it at that host. Every other scope gets false from this
		// hook.
		CertPinStore.known_certificate = new CertPinStore.KnownCertificate() {
			public boolean known(String scope, String host, String sha256) {
				return scope.equals("session_hop") && Cluster.memberServes(host, sha256);
			}
		};
		ClusterStore store = ClusterStore.own();
		// The hook is installed before refreshOwnAddresses, because the save made there has to
		// reach changed() like any other edit to the list.
		store.onChange(new Runnable() {
			public void run() {
				changed();
			}
		});
		// A stored cluster with no usable key is reported through the log and an alert, but start
		// goes on, so the server keeps running as it is.
		if (store.exists() && NodeIdentity.get() == null) {
			log(0, "this server is in a cluster and its key cannot be used: " + NodeIdentity.problem());
			Properties info = new Properties();
			info.put("alert_type", "cluster_identity_unreadable");
			info.put("alert_sub_type", name());
			info.put("alert_msg", "This server is in a cluster and its key cannot be used: " + NodeIdentity.problem());
			info.put("cluster_node", name());
			info.put("cluster_file", "cluster/node.key");
			info.put("cluster_reason", NodeIdentity.problem());
			alert("cluster_identity_unreadable", info);
		}
		refreshOwnAddresses();
		reconfigure();
		// The loop checks stopped and shutdown before each sleep. Throwables other than an
		// interrupt are logged, and the loop goes on. The thread is a daemon, so it does not keep
		// the JVM alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!stopped && !ServerStatus.shutting_down) {
					try {
						Thread.sleep(TICK_MS);
						tick();
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						log(1, "tick: " + t);
					}
				}
			}
		}, "Cluster tick");
		t.setDaemon(true);
		tick_thread = t;
		t.start();
	}

	// Whether an active member other than this server, heard from recently,
	// answers for this host and serves a certificate with this SHA-256.
	static boolean memberServes(String host, String sha256) {
		// False for blank input or when this server is in no active cluster. Each server member
		// other than this one is checked, skipping any member with no view record or a record
		// older than 30000 ms.
		if (!active() || host == null || sha256 == null || sha256.equals(""))
			return false;
		NodeIdentity me = NodeIdentity.existing();
		Vector servers = ClusterStore.own().servers();
		for (int x = 0; x < servers.size(); x++) {
			Member m = (Member) servers.elementAt(x);
			if (me != null && m.node_id.equals(me.id))
				continue;
			Map r = view.record(m.node_id);
			if (r == null || view.age(m.node_id) > 30000)
				continue;
			boolean at = false;
			// Each member address is host:port, split at the last colon, and square brackets are
			// removed. For example "[fe80::1]:9000" gives "fe80::1". An entry with no colon is
			// taken as a host on its own.
			String[] list = m.addresses.split(",");
			for (int y = 0; y < list.length && !at; y++) {
				String a = list[y].trim();
				int colon = a.lastIndexOf(':');
				String h = (colon > 0) ? a.substring(0, colon) : a;
				if (h.startsWith("[") && h.endsWith("]"))
					h = h.substring(1, h.length() - 1);
				if (h.equalsIgnoreCase(host))
					at = true;
			}
			// A listener in the member's status record whose ip equals the host also counts as
			// that member answering there.
			List listeners = Values.list(r, "listeners");
			for (int y = 0; y < listeners.size(); y++) {
				Map l = (Map) listeners.get(y);
				if (Values.s(l, "ip").equalsIgnoreCase(host))
					at = true;
			}
			// Only once the host matches is the certificate compared, ignoring case, against the
			// cert of every listener of that member.
			if (at) {
				for (int y = 0; y < listeners.size(); y++) {
					if (Values.s((Map) listeners.get(y), "cert").equalsIgnoreCase(sha256))
						return true;
				}
			}
		}
		return false;
	}

	// A server that has left its cluster no longer counts as in one: it goes
	// on as a single server.
	public static boolean active() {
		// The left flag is local to this server and is not part of the shared member list.
		ClusterStore store = ClusterStore.own();
		return store.exists() && !store.local("left", "false").equals("true");
	}

	// Brings the transport, the tunnel port and replication into line with the
	// member list.
	public synchronized static void reconfigure() {
		// DMZ mode never runs the cluster transport or port.
		if (Common.dmz_mode)
			return;

		// This can run on a background worker after we have begun stopping.
		// Do not open the listening port into a server that is going away.
		if (stopped || ServerStatus.shutting_down)
			return;

		// Links run only when the cluster is active, licensed and this server has an identity. An
		// existing ClusterLinks is reused and start() is called on it on every pass, not just when
		// it is created.
		boolean on = active() && licensed() && NodeIdentity.existing() != null;
		if (on) {
			if (links == null)
				links = new ClusterLinks();
			links.start();
		} else if (links != null) {
			links.stop();
			links = null;
		}
		// The port sync and the replication reset run on every pass, whichever branch was taken. A
		// replication failure is only logged, so callers of reconfigure are not interrupted.
		ClusterPort.sync();
		try {
			branevik.handlers.SharedSessionReplicated.reset_sockets();
		} catch (Throwable t) {
			log(1, "replication did not take the change: " + t);
		}
	}

	// The member list changed.
	static void changed() {
		// Cleared under the same lock that snapshotNow fills it with, so the next snapshot is
		// built from the changed list.
		synchronized (Cluster.class) {
			snapshot_cache = null;
		}
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (store.exists() && me != null) {
			Member self = store.byId(me.id);
			// Our own record is present but no longer active, and the left flag is not yet set:
			// another member removed this server. Setting left first means later changes do not
			// alert again for the same removal.
			if (self != null && !self.active() && !store.local("left", "false").equals("true")) {
				try {
					store.setLocal("left", "true");
				} catch (Exception ignored) {
				}
				log(0, "this server was removed from the cluster " + store.get("name", "") + " by " + self.removed_by + ". It goes on as a single server.");
				Properties info = new Properties();
				info.put("alert_type", "cluster_member_removed");
				info.put("alert_sub_type", self.name);
				info.put("alert_msg", "This server was removed from the cluster by " + self.removed_by + ".");
				info.put("cluster_node", self.name);
				info.put("cluster_fingerprint", self.fingerprint());
				info.put("cluster_by", self.removed_by);
				alert("cluster_member_removed", info);
			}

			// Forget every node that is no longer a member, as far as the view
			// knows it.
			Vector all = store.members();
			// Only nodes the view still holds are dropped, so a removed member is cleaned up once.
			// This server's own record is skipped.
			for (int x = 0; x < all.size(); x++) {
				Member m = (Member) all.elementAt(x);
				if (m.active() || m.node_id.equals(me.id))
					continue;
				if (view.record(m.node_id) != null) {
					ClusterTrust.dropped(m.node_id);
					if (links != null)
						links.drop(m.node_id);
					view.forget(m.node_id);
					history.forget(m.node_id);
				}
			}
		}
		try {
			// The follow-up runs on a worker thread: reconfigure, a quick redial, pushing the list
			// to the links, and pushing to DMZs. If no worker can be started, the change is only
			// logged.
			Worker.startWorker(new Runnable() {
				public void run() {
					if (stopped || ServerStatus.shutting_down)
						return;
					reconfigure();
					if (links != null) {
						links.dialSoon();
						links.pushMembers();
					}
					ClusterDmz.pushAll();
				}
			}, "Cluster: member list changed");
		} catch (IOException e) {
			log(1, "the member list change could not be passed on: " + e);
		}
	}

	/**
	 * Returns early when stopping, before the server object exists, or when unlicensed. When the
	 * cluster is not active and nobody has viewed it within WATCHED_MS, it marks cluster health
	 * DISABLED and does nothing else.
	 */
	static void tick() {
		if (stopped || ServerStatus.shutting_down)
			return;
		if (ServerStatus.thisObj == null)
			return;
		if (!licensed())
			return;
		long now = System.currentTimeMillis();
		boolean on = active();
		boolean watched = (now - viewed) < WATCHED_MS;
		if (!on && !watched) {
			ServerStatus.server_info.put("health_cluster", "DISABLED");
			ServerStatus.server_info.put("health_cluster_msg", "");
			return;
		}
		// A missing key stops the tick here, after the health fields have been handled.
		NodeIdentity me = NodeIdentity.get();
		if (me == null)
			return;
		// Catch-up for a cluster whose links or port went missing. With last_catch_up at 30000 and
		// now at 100000, the gap of 70000 is over 60000, so reconfigure runs and last_catch_up
		// becomes 100000.
		if (on && (links == null || !ClusterPort.running()) && ((now - last_catch_up) > (60 * 1000))) {
			last_catch_up = now;
			reconfigure();
		}

		// Our own record, kept current in the view.
		Map record = ClusterStatus.local();
		// Our own record goes into the view before fresh() is read, so it is sampled into the
		// history with the peers' records. Each fresh entry is an array of node id, record and
		// time.
		view.local(record);
		List fresh = view.fresh();
		for (int x = 0; x < fresh.size(); x++) {
			Object[] e = (Object[]) fresh.get(x);
			history.sample((String) e[0], (Map) e[1], (Long) e[2]);
		}
		// The status goes out only while the cluster is active with links. DMZ polling and pruning
		// also run while the page is only being watched. The snapshot, health and alerts follow
		// only when the cluster is active, and that snapshot also refreshes the cache.
		if (on && links != null)
			links.broadcastStatus(view);
		ClusterDmz.pollAll(me.id);
		view.prune();
		if (on) {
			Map snap = snapshotNow();
			health(snap);
			alerts(snap, me.id);
		}
	}

	// ---------------------------------------------------------------------
	// What the manager shows.

	public static Map snapshot() {
		// viewed is stamped before the cache test, so even a cached answer keeps the tick running
		// for another WATCHED_MS. If the view has no record of this server yet, for example before
		// the first tick, the record and the DMZ poll are done here so the page shows this server.
		viewed = System.currentTimeMillis();
		synchronized (Cluster.class) {
			if (snapshot_cache != null && (System.currentTimeMillis() - snapshot_at) < 2000)
				return snapshot_cache;
		}
		NodeIdentity me = NodeIdentity.get();
		if (me != null && view.record(me.id) == null) {
			view.local(ClusterStatus.local());
			ClusterDmz.pollAll(me.id);
		}
		return snapshotNow();
	}

	static Map snapshotNow() {
		NodeIdentity me = NodeIdentity.existing();
		// The view builds the node list and problems from the store and this node's id, using ""
		// when there is no identity. The local flags are added on top, and the result replaces the
		// cache with a fresh timestamp.
		Map snap = view.snapshot(ClusterStore.own(), me == null ? "" : me.id);
		snap.put("licensed", licensed());
		snap.put("left", ClusterStore.own().local("left", "false").equals("true"));
		snap.put("identity_problem", NodeIdentity.problem());
		snap.put("port_problem", ClusterPort.problem());
		synchronized (Cluster.class) {
			snapshot_cache = snap;
			snapshot_at = System.currentTimeMillis();
		}
		return snap;
	}

	// Puts the cluster state and the first bad problem into the server's
	// health info.
	static void health(Map snap) {
		// Cluster state "bad" gives IMPAIRED, and anything else gives OK. The message is the first
		// problem with level "bad", written as "name: text", or "" if there is none, so an OK
		// state can still carry a message.
		Map cluster = Values.map(snap, "cluster");
		String state = Values.s(cluster, "state");
		List problems = Values.list(snap, "problems");
		String msg = "";
		for (int x = 0; x < problems.size() && msg.equals(""); x++) {
			Map p = (Map) problems.get(x);
			if (Values.s(p, "level").equals("bad")) {
				msg = Values.s(p, "name") + ": " + Values.s(p, "text");
			}
		}
		ServerStatus.server_info.put("health_cluster", state.equals("bad") ? "IMPAIRED" : "OK");
		ServerStatus.server_info.put("health_cluster_msg", msg);
	}

	// Alerts only when a health state changes; node alerts come from the
	// speaker only.
	static final HashSet alert_seen = new HashSet();
	/**
	 * The speaker is the member that view.speaker picks from the member list. Only the speaker
	 * raises node down, recovered and warning alerts, so each event is alerted once for the
	 * cluster. Alerts about a cloned identity are not limited to the speaker.
	 */
	static void alerts(Map snap, String me) {
		boolean speaker = view.speaker(ClusterStore.own().members(), me).equals(me);
		List nodes = Values.list(snap, "nodes");
		long now = System.currentTimeMillis();
		HashSet current_problems = new HashSet();
		for (int x = 0; x < nodes.size(); x++) {
			Map n = (Map) nodes.get(x);
			String id = Values.s(n, "id");
			String role = Values.s(n, "role");
			// Engine nodes and this server are not watched. Down maps to IMPAIRED and any other
			// known state to OK.
			if (role.equals("engine") || id.equals(me))
				continue;
			String state = Values.s(n, "state").equals("down") ? "IMPAIRED" : "OK";
			if (Values.s(n, "state").equals("unknown"))
				continue; // in the list with no record yet: nothing has happened

			// The first sighting of a node alerts only if it is down.
			String key = "cluster_node:" + id;
			// healthStateChanged is called before the speaker test, so the tracked state moves on
			// every server, not just on the speaker. On a first sighting in state OK, first is
			// true and the state is not IMPAIRED, so no alert is sent. A later change to down
			// sends "Cluster node down".
			boolean first = !alert_seen.contains(key);
			alert_seen.add(key);
			boolean changed = AlertTools.healthStateChanged(key, state);
			if (speaker && changed && (!first || state.equals("IMPAIRED"))) {
				Properties info = nodeInfo(n, state.equals("IMPAIRED") ? "Cluster node down" : "Cluster node recovered");
				info.put("health_state", state.equals("IMPAIRED") ? "IMPAIRED" : "RECOVERED");
				alert(state.equals("IMPAIRED") ? "cluster_node_down" : "cluster_node_recovered", info);
			}
			List warnings = Values.list(n, "warnings");
			// Each row holds the warning name, the alert action, and how many ms the warning must
			// last: 10 minutes for a list that lags and 2 minutes for partial reachability. The
			// first sighting only records the time. For example, partly_reachable first seen at
			// t=0 can alert at t=125000, since 125000 is at least 120000.
			String[][] watch = { { "list_behind", "cluster_list_behind", "600000" },
					{ "partly_reachable", "cluster_partly_reachable", "120000" } };
			for (int w = 0; w < watch.length; w++) {
				String pkey = watch[w][1] + ":" + id;
				if (warnings.contains(watch[w][0])) {
					current_problems.add(pkey);
					Long since = (Long) problem_since.get(pkey);
					if (since == null) {
						problem_since.put(pkey, now);
						continue;
					}
					boolean long_enough = (now - since.longValue()) >= Long.parseLong(watch[w][2]);
					if (long_enough && AlertTools.healthStateChanged(pkey, "IMPAIRED") && speaker) {
						alert(watch[w][1], nodeInfo(n, watch[w][0].equals("list_behind") ? "Cluster member list not arriving" : "Cluster node reachable from some servers only"));
					}
				}
			}
		}
		List problems = Values.list(snap, "problems");
		for (int x = 0; x < problems.size(); x++) {
			Map p = (Map) problems.get(x);
			// A cloned identity is noted with no waiting period. The alert needs the node to be
			// found in the snapshot's node list.
			if (!Values.s(p, "code").equals("cloned"))
				continue;
			String pkey = "cluster_identity_cloned:" + Values.s(p, "node");
			current_problems.add(pkey);
			if (!problem_since.containsKey(pkey))
				problem_since.put(pkey, now);
			if (AlertTools.healthStateChanged(pkey, "IMPAIRED")) {
				Map n = null;
				for (int y = 0; y < nodes.size() && n == null; y++) {
					if (Values.s((Map) nodes.get(y), "id").equals(Values.s(p, "node")))
						n = (Map) nodes.get(y);
				}
				if (n != null)
					alert("cluster_identity_cloned", nodeInfo(n, "Cluster node identity in use twice"));
			}
		}

		// A problem that has cleared is recovered, whichever watch noted it.
		for (java.util.Iterator i = problem_since.keySet().iterator(); i.hasNext();) {
			// A key no longer reported is dropped from problem_since and set back to OK, which
			// rearms its alert. No recovery alert is sent for these. cluster_node keys are never
			// in this map, so they are not touched here.
			String pkey = (String) i.next();
			if (!current_problems.contains(pkey)) {
				i.remove();
				AlertTools.healthStateChanged(pkey, "OK");
			}
		}
	}
	/**
	 * Key of action:node id mapped to the time the problem was first seen. Only alerts() uses it,
	 * and it runs from the tick.
	 */
	static final HashMap problem_since = new HashMap();

	/**
	 * type becomes alert_type and is used in the message. The reason and the other fields come
	 * straight from the node map, with Values.s giving their text.
	 */
	static Properties nodeInfo(Map n, String type) {
		Properties info = new Properties();
		info.put("alert_type", type);
		info.put("alert_sub_type", Values.s(n, "name"));
		info.put("alert_msg", Values.s(n, "name") + ": " + Values.s(n, "reason"));
		info.put("cluster_node", Values.s(n, "name"));
		info.put("cluster_node_id", Values.s(n, "id"));
		info.put("cluster_role", Values.s(n, "role"));
		info.put("cluster_fingerprint", Values.s(n, "fingerprint"));
		info.put("cluster_reason", Values.s(n, "reason"));
		return info;
	}

	// Alerts run on a worker thread.
	static void alert(final String action, final Properties info) {
		// Alerts run off the caller's thread, so the tick and the link threads do not wait for
		// alert delivery. Nothing is sent before the server object exists. If no worker can be
		// started, the alert is dropped without a log.
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						if (ServerStatus.thisObj != null)
							ServerStatus.thisObj.runAlerts(action, info, null, null);
					} catch (Throwable t) {
						log(1, "alert " + action + " failed: " + t);
					}
				}
			}, "Cluster alert " + action);
		} catch (Exception ignored) {
		}
	}

	// ---------------------------------------------------------------------
	// Requests from other cluster members.

	public static Map helloBody() {
		// node_id is "" when this server has no identity. The hash of the member list travels with
		// the greeting.
		NodeIdentity me = NodeIdentity.existing();
		ClusterStore store = ClusterStore.own();
		return Values.of("cluster_id", store.clusterId(), "cluster_name", store.get("name", ""), "node_id", me == null ? "" : me.id, "name",
				name(), "boot", ClusterStatus.BOOT, "version", ClusterStatus.version(), "members_hash", store.hash());
	}

	// Answers a call from another member; throws for refusals.
	public static Object serve(branevik.cluster.ClusterLinks.Link link, String method, Map args) throws Exception {
		// Calls are dispatched by method name. A hello from another cluster id is refused.
		// Otherwise the peer's boot, version and name are kept on the link, and our own hello body
		// is returned.
		if (method.equals("link.hello")) {
			if (!Values.s(args, "cluster_id").equals(ClusterStore.own().clusterId()))
				throw new com.branevik.job.link.CallException("another_cluster", "this server is in the cluster " + ClusterStore.own().get("name", ""));
			link.peer_boot = Values.s(args, "boot");
			link.peer_version = Values.s(args, "version");
			link.peer_name = Values.s(args, "name");
			return helloBody();
		}
		if (method.equals("link.ping"))
			return new LinkedHashMap();
		// The incoming list is merged and saved. The merged list and its hash go back, so the
		// caller can merge it in turn, as syncMembers does.
		if (method.equals("members.put")) {
			Object o = Values.legacy(args.get("record"));
			if (!(o instanceof Properties))
				throw new com.branevik.job.link.CallException("bad_request", "no member list");
			Properties merged = merge((Properties) o);
			return Values.of("hash", ClusterStore.hash(merged), "record", merged);
		}
		if (method.equals("node.detail"))
			return Values.of("record", ClusterStatus.local());
		if (method.equals("node.history"))
			return history.export();
		// Whole families of methods, by prefix or by name, are handed to their own handlers
		// together with the link.
		if (method.startsWith("seed."))
			return ClusterSeed.serve(link, method, args);
		if (method.equals("node.sessions") || method.equals("node.action") || method.equals("node.update.state") || method.equals("node.sessionMonitor"))
			return ClusterActions.serve(link, method, args);
		if (method.equals("node.read"))
			return ClusterForward.serve(link, args);
		if (method.equals("jobs.join"))
			return branevik.server.JobHost.clusterJoin(link.node, args);
		if (method.startsWith("gateway."))
			return branevik.gateway.GatewayCluster.serve(link, method, args);
		throw new com.branevik.job.link.CallException("unknown_method", "cluster." + method + " is not known to this server");
	}

	// Anything a member sends that does not need an answer.
	public static void notice(branevik.cluster.ClusterLinks.Link link, Map body) {
		// Only status notices on a ready link are used. The sender must be an active member at
		// this moment; if the store cannot be read, the notice is dropped.
		if (!link.ready)
			return;
		if (Values.s(body, "t").equals("status")) {
			NodeIdentity me = NodeIdentity.existing();
			HashSet<String> active = new HashSet<String>();
			try {
				Vector all = ClusterStore.own().members();
				for (int x = 0; x < all.size(); x++) {
					Member m = (Member) all.elementAt(x);
					if (m.active())
						active.add(m.node_id);
				}
			} catch (Exception e) {
				return;
			}
			if (!active.contains(link.node))
				return;

			// Keep only the records of active members, and the port records
			// polled by one.
			List records = Values.list(body, "records");
			List keep = new ArrayList();
			for (int x = 0; records != null && x < records.size(); x++) {
				if (!(records.get(x) instanceof Map))
					continue;
				Map item = (Map) records.get(x);
				// The key is taken from the item, or else from record.node.id. A port key has the
				// form "port:<poller>:..."; for "port:abc:x", the second colon is at 8, so the
				// poller is "abc". The test "> 5" skips an empty poller.
				String key = Values.s(item, "key");
				if (key.equals(""))
					key = Values.s(Values.map(Values.map(item, "record"), "node"), "id");
				String poller = null;
				if (key.startsWith("port:") && key.indexOf(':', 5) > 5)
					poller = key.substring(5, key.indexOf(':', 5));
				if (active.contains(key) || (poller != null && active.contains(poller)))
					keep.add(item);
			}
			// The view files the kept records under the sending node, and is also given our own
			// id.
			view.receive(link.node, keep, me == null ? "" : me.id);
		}
	}

	// Merges another member's list into ours, saving it if anything changed.
	static synchronized Properties merge(Properties theirs) throws Exception {
		// Synchronized with the other writers of the list. It throws when this server has no
		// cluster record. The list is saved only when its canonical form changed, so an identical
		// list causes no save and no change callback. The merged list is returned either way.
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		Properties mine = store.record();
		if (mine == null)
			throw new com.branevik.job.link.CallException("no_cluster", "this server is in no cluster");
		Properties merged = ClusterStore.merge(mine, theirs, me == null ? "" : me.id);
		if (!ClusterStore.canonical(merged).equals(ClusterStore.canonical(mine)))
			store.save(merged);
		return merged;
	}

	// Sends our member list over the link and merges the list it answers with.
	public static void syncMembers(branevik.cluster.ClusterLinks.Link link) {
		// Sends our list with a 15 s limit and merges the list in the answer. Any failure is only
		// logged, and the link stays up.
		try {
			Properties mine = ClusterStore.own().record();
			if (mine == null)
				return;
			Object o = link.call("members.put", Values.of("record", mine), false, 15000);
			Map r = (o instanceof Map) ? (Map) o : new LinkedHashMap();
			Object rec = Values.legacy(r.get("record"));
			if (rec instanceof Properties)
				merge((Properties) rec);
		} catch (Exception e) {
			log(1, "the member list could not be exchanged with " + link.node + ": " + e.getMessage());
		}
	}

	// A link is up. For the first minutes after start-up, the history is
	// asked for from the first link that comes up.
	public static void linkReady(branevik.cluster.ClusterLinks.Link link) {
		// Every link gets our status whenever any link comes up, so a new peer has current records
		// without waiting for the next tick.
		if (links != null)
			links.broadcastStatus(view);
		if (history_asked || (System.currentTimeMillis() - STARTED) >= (3 * 60 * 1000))
			return;
		history_asked = true;
		try {
			Object o = link.call("node.history", new LinkedHashMap(), false, 30000);
			if (o instanceof Map)
				history.load((Map) o);
		} catch (Exception e) {
			history_asked = false;
		}
	}

	// ---------------------------------------------------------------------
	// Being asked to join.

	public static Enrolment.Issuer issuer() {
		// Hands Enrolment the facts about this server and cluster, the take-over secret, and the
		// decision on a proof that was accepted.
		return new Enrolment.Issuer() {
			public Map node() {
				NodeIdentity me = NodeIdentity.existing();
				return Values.of("id", me == null ? "" : me.id, "name", name(), "role", "server", "version", ClusterStatus.version());
			}

			public Map cluster() {
				ClusterStore store = ClusterStore.own();
				return Values.of("id", store.clusterId(), "name", store.get("name", ""));
			}

			// Same as replicationSecret: an empty value, or the literal setting name, means there
			// is no secret, and so does an empty decrypted text.
			public byte[] takeoverKey() {
				try {
					String t = ServerStatus.SG("replication_auth_token").trim();
					if (t.equals("") || t.equals("replication_auth_token"))
						return null;
					String plain = Common.encryptDecrypt(t, false).trim();
					return plain.equals("") ? null : plain.getBytes("UTF8");
				} catch (Exception e) {
					return null;
				}
			}

			public boolean takeoverFrom(String address) {
				return SharedSessionReplicated.peerAddress(address);
			}

			// A take-over goes to takenOver. A server code goes to admit with the code's maker.
			// Any other kind, such as a DMZ, is refused here.
			public Map accepted(String kind, Properties code, Map node, Map offer, X509Certificate cert) throws Exception {
				if (kind.equals("takeover"))
					return takenOver(node, offer, cert);
				if (!kind.equals("server"))
					throw new com.branevik.job.link.CallException("refused", "A server makes codes for servers only. To pair a DMZ, enter the DMZ's code on a server.");
				return admit(node, offer, cert, code == null ? "" : code.getProperty("made_by", ""));
			}
		};
	}

	// A server proved that it holds a code this server issued: it is added to
	// the member list.
	static Map admit(Map node, Map offer, X509Certificate cert, String code_by) throws Exception {
		// The node id and the pin come from the TLS certificate, not from the node map. A removed
		// node must get a new identity. A known node must present the same key as before.
		if (!licensed())
			throw new com.branevik.job.link.CallException("refused", branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.HA_PAIR, "a server joining the cluster"));
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (!active() || me == null)
			throw new com.branevik.job.link.CallException("refused", "This server is in no cluster any more.");
		String pin = NodeIdentity.pinOf(cert);
		String id = NodeIdentity.nodeIdOf(cert);
		Member known = store.byId(id);
		if (known != null && !known.active())
			throw new com.branevik.job.link.CallException("refused", "This node (" + id + ") was removed from the cluster. It needs a new identity before it can join again.");
		if (known != null && !known.pin.equals(pin))
			throw new com.branevik.job.link.CallException("refused", "The cluster has the node " + id + " with another key.");

		// Refused if the licence allows no more servers.
		String group = ServerLicensing.clusterRefusal(store.servers().size() + (known == null ? 1 : 0));
		if (group != null) {
			log(0, Values.s(node, "name") + " (" + id + ") may not join: " + group);
			throw new com.branevik.job.link.CallException("refused", group);
		}

		// With join approval on, a new node waits up to 30 minutes for an
		// admin's decision.
		String fp = NodeIdentity.fingerprint(pin);
		String address = Values.s(offer, "seen_from");
		// Approval applies only to new nodes; a known member rejoining skips the wait.
		if (known == null && store.get("join_approval", "false").equals("true")) {
			Pending p = new Pending();
			// Six random bytes written as hex give a 12-character request id.
			p.id = NodeIdentity.hex(Enrolment.random(6)).toLowerCase();
			p.node = node;
			p.offer = offer;
			p.fingerprint = fp;
			p.address = address;
			synchronized (pending) {
				pending.put(p.id, p);
			}
			log(0, Values.s(node, "name") + " at " + address + " (fingerprint " + fp + ") asks to join; waiting for an admin's approval.");
			try {
				long until = System.currentTimeMillis() + (30 * 60 * 1000);
				// The wait is in one-second slices on p's monitor: decide's notifyAll wakes it
				// early, and the deadline is checked on each pass. The finally block removes the
				// request even when the wait is interrupted or times out.
				synchronized (p) {
					while (p.decision == null && System.currentTimeMillis() < until)
						p.wait(1000);
				}
			} finally {
				synchronized (pending) {
					pending.remove(p.id);
				}
			}
			if (p.decision == null)
				throw new com.branevik.job.link.CallException("refused", "Nobody approved the join within 30 minutes.");
			if (!p.decision)
				throw new com.branevik.job.link.CallException("refused", "An admin of the cluster refused the join.");
			code_by = p.by;
		}
		// The record is read again under the class lock, so changes saved during the approval wait
		// are kept. A known member is copied to keep its history and gets rev+1. A new one gets
		// rev 1 and joined data.
		synchronized (Cluster.class) {
			Properties rec = store.record();
			Member m = (known != null) ? known.copy() : new Member();
			m.node_id = id;
			m.role = "server";
			m.name = uniqueName(rec, Values.s(node, "name"), id);
			m.pin = pin;
			m.cert = Base64.getEncoder().encodeToString(cert.getEncoded());
			m.state = "active";
			// The addresses the joiner offered, plus the address it was seen from with its offered
			// port.
			m.addresses = addresses(Values.s(offer, "addresses"), address, Values.s(offer, "port"));
			m.verified = true;
			if (known == null) {
				m.joined = System.currentTimeMillis();
				m.joined_by = me.id + ":" + code_by;
				m.rev = 1;
			} else {
				m.rev = known.rev + 1;
			}
			Properties next = ClusterStore.with(rec, m);
			store.save(next);
			log(0, m.name + " (" + id + ", " + fp + ") joined the cluster " + store.get("name", "") + ((known != null) ? " again" : "") + ".");
			memberAlert("cluster_member_added", m, "code", code_by);
			// The saved list goes back in the grant; join checks that it contains the joiner with
			// its key.
			return Values.of("record", next);
		}
	}

	// Another server takes this one into its cluster over the replication
	// link. This server goes in unverified.
	static Map takenOver(Map node, Map offer, X509Certificate cert) throws Exception {
		// Refused when this server already shares a cluster with other servers. It may be alone in
		// a cluster, which the take-over replaces.
		if (!licensed())
			throw new com.branevik.job.link.CallException("refused", branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.HA_PAIR, "a take-over into a cluster"));
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.get();
		if (me == null)
			throw new com.branevik.job.link.CallException("refused", "This server has no usable key.");
		if (active() && store.servers().size() > 1)
			throw new com.branevik.job.link.CallException("refused", "This server is in the cluster " + store.get("name", "") + " with other servers already. Use a code to bring it into another one.");
		Object o = Values.legacy(offer.get("record"));
		if (!(o instanceof Properties))
			throw new com.branevik.job.link.CallException("bad_request", "The take-over carries no member list.");
		Properties theirs = (Properties) o;

		// The certificate of the connection has to belong to an active member
		// of the list it sent.
		String pin = NodeIdentity.pinOf(cert);
		// The node that dialled is found by its certificate in the list it sent, and must be
		// active there with the same pin.
		Member dialler = ClusterStore.byId(theirs, NodeIdentity.nodeIdOf(cert));
		if (dialler == null || !dialler.active() || !dialler.pin.equals(pin))
			throw new com.branevik.job.link.CallException("bad_request", "The server that dialled is not in the member list it sent.");

		// Checked on the list it is about to become, which is also where the
		// servers it brings with it are counted.
		Member already = ClusterStore.byId(theirs, me.id);
		if (already != null && !already.active())
			throw new com.branevik.job.link.CallException("refused", "This server was removed from that cluster before.");
		int servers = (already == null) ? 1 : 0;
		Vector theirMembers = ClusterStore.members(theirs);
		for (int x = 0; x < theirMembers.size(); x++)
			if (((Member) theirMembers.elementAt(x)).active() && ((Member) theirMembers.elementAt(x)).server())
				servers++;
		String group = ServerLicensing.clusterRefusal(servers);
		if (group != null) {
			log(0, "not taken into the cluster " + theirs.getProperty("name", "") + ": " + group);
			throw new com.branevik.job.link.CallException("refused", group);
		}

		synchronized (Cluster.class) {
			// Our entry is built fresh and marked unverified, since no code proved it, with a name
			// unique within their list. Active DMZs from our old cluster are added. Then the left
			// flag is cleared and the dialler's first address is remembered for dialling it.
			Member self = selfMember("take-over");
			self.joined_by = dialler.node_id + ":take-over";
			self.verified = false;
			self.name = uniqueName(theirs, self.name, self.node_id);
			Properties next = ClusterStore.with(theirs, self);
			next = carryDmzs(store.record(), next);
			store.save(next);
			try {
				store.setLocal("left", null);
				if (!dialler.firstAddress().equals(""))
					store.setLocal("address." + dialler.node_id, dialler.firstAddress());
			} catch (Exception ignored) {
			}
			log(0, "taken into the cluster " + theirs.getProperty("name", "") + " by " + dialler.name + " (" + dialler.fingerprint() + ") over the replication link. This server is marked unverified there until someone compares its fingerprint.");
			return Values.of("record", next, "member", self.toProperties());
		}
	}

	// Active DMZs of the old cluster that the new list lacks are carried over
	// into it.
	static Properties carryDmzs(Properties old, Properties into) {
		// Nothing is carried when there was no old list or it is the same cluster. Otherwise each
		// active DMZ the new list lacks is added with its rev raised by one.
		if (old == null || old.getProperty("cluster_id", "").equals(into.getProperty("cluster_id", "")))
			return into;
		Vector v = ClusterStore.members(old);
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			if (m.dmz() && m.active() && ClusterStore.byId(into, m.node_id) == null) {
				m.rev = m.rev + 1;
				into = ClusterStore.with(into, m);
			}
		}
		return into;
	}

	/**
	 * The message reads "joined" when the action ends in "added", and "was removed" otherwise. ",
	 * by" is added only when by is not blank.
	 */
	static void memberAlert(String action, Member m, String how, String by) {
		Properties info = new Properties();
		info.put("alert_type", action);
		info.put("alert_sub_type", m.name);
		info.put("alert_msg", m.role + " " + m.name + " (" + m.fingerprint() + ") " + (action.endsWith("added") ? "joined" : "was removed") + " by " + how + (by.equals("") ? "" : ", " + by));
		info.put("cluster_node", m.name);
		info.put("cluster_role", m.role);
		info.put("cluster_fingerprint", m.fingerprint());
		info.put("cluster_by", by);
		info.put("cluster_how", how);
		alert(action, info);
	}

	static String uniqueName(Properties rec, String wanted, String id) {
		// The name is made one line and trimmed; a blank name becomes "node-" plus the first four
		// characters of the id. The name is compared, ignoring case, with active members other
		// than this id. It tries wanted, then wanted-2 up to wanted-998; if "alpha" is taken and
		// "alpha-2" is free, the result is "alpha-2". If all are taken, it returns wanted-id.
		wanted = Member.oneLine(wanted == null ? "" : wanted).trim();
		if (wanted.equals(""))
			wanted = "node-" + id.substring(0, 4);
		Vector v = ClusterStore.members(rec);
		String name = wanted;
		for (int n = 2; n < 1000; n++) {
			boolean taken = false;
			for (int x = 0; x < v.size(); x++) {
				Member m = (Member) v.elementAt(x);
				if (m.active() && !m.node_id.equals(id) && m.name.equalsIgnoreCase(name))
					taken = true;
			}
			if (!taken)
				return name;
			name = wanted + "-" + n;
		}
		return wanted + "-" + id;
	}

	/**
	 * Offered entries are trimmed and de-duplicated in order. The seen-from host is added with the
	 * port, in brackets if it holds a colon: "fe80::1" with port 9443 gives "[fe80::1]:9443". It
	 * is left out if either value is blank.
	 */
	static String addresses(String offered, String seen_from, String port) {
		ArrayList out = new ArrayList();
		String[] list = offered.split(",");
		for (int x = 0; x < list.length; x++)
			if (!list[x].trim().equals("") && !out.contains(list[x].trim()))
				out.add(list[x].trim());
		if (!seen_from.equals("") && !port.equals("")) {
			String a = ((seen_from.indexOf(':') >= 0) ? "[" + seen_from + "]" : seen_from) + ":" + port;
			if (!out.contains(a))
				out.add(a);
		}
		String s = "";
		for (int x = 0; x < out.size(); x++)
			s += ((x > 0) ? "," : "") + out.get(x);
		return s;
	}

	/**
	 * Needs an existing identity, since its id and pin are read. If the certificate cannot be
	 * read, cert is left unset.
	 */
	public static Member selfMember(String by) {
		NodeIdentity me = NodeIdentity.existing();
		Member m = new Member();
		m.node_id = me.id;
		m.role = "server";
		m.name = name();
		m.pin = me.pin;
		try {
			m.cert = me.certBase64();
		} catch (Exception ignored) {
		}
		m.addresses = ownAddresses();
		m.joined = System.currentTimeMillis();
		m.joined_by = me.id + ":" + by;
		return m;
	}

	// This server's addresses as host:port entries: the configured set if
	// there is one, else the bind address, else the discovered ones.
	public static String ownAddresses() {
		// Configured entries get the cluster port when they have no colon, or when they hold
		// several colons and no bracket, as a bare IPv6 address does. So "host" gives "host:9000",
		// "fe80::1" gives "[fe80::1]:9000", and "host:7000" is kept as it is.
		String set = ClusterStore.own().local("addresses", "").trim();
		int port = ClusterPort.configuredPort();
		if (!set.equals("")) {
			String out = "";
			String[] list = set.split(",");
			for (int x = 0; x < list.length; x++) {
				String a = list[x].trim();
				if (a.equals(""))
					continue;
				// no port yet, or a bare IPv6 address
				if (a.lastIndexOf(':') < 0 || (a.indexOf(':') != a.lastIndexOf(':') && !a.startsWith("[")))
					a = ((a.indexOf(':') >= 0) ? "[" + a + "]" : a) + ":" + port;
				out += (out.equals("") ? "" : ",") + a;
			}
			return out;
		}
		ArrayList out = new ArrayList();
		String bind = ClusterPort.configuredBind();
		// A specific bind address wins. A wildcard bind falls back to the host name property, then
		// to the IPv4, non-link-local addresses of interfaces that are up and not loopback or
		// virtual, and last to 127.0.0.1.
		if (!bind.equals("") && !bind.equals("0.0.0.0") && !bind.equals("::")) {
			out.add(bind + ":" + port);
		} else {
			String h = System.getProperty("crushmft.hostname", "");
			if (!h.equals(""))
				out.add(h + ":" + port);
			try {
				java.util.Enumeration nics = java.net.NetworkInterface.getNetworkInterfaces();
				while (nics != null && nics.hasMoreElements()) {
					java.net.NetworkInterface nic = (java.net.NetworkInterface) nics.nextElement();
					if (!nic.isUp() || nic.isLoopback() || nic.isVirtual())
						continue;
					Enumeration ips = nic.getInetAddresses();
					while (ips.hasMoreElements()) {
						InetAddress ip = (InetAddress) ips.nextElement();
						if (!(ip instanceof java.net.Inet4Address) || ip.isLinkLocalAddress())
							continue;
						String a = ip.getHostAddress() + ":" + port;
						if (!out.contains(a))
							out.add(a);
					}
				}
			} catch (Exception ignored) {
			}
			if (out.size() == 0)
				out.add("127.0.0.1:" + port);
		}
		String s = "";
		for (int x = 0; x < out.size(); x++)
			s += ((x > 0) ? "," : "") + out.get(x);
		return s;
	}

	/**
	 * Throws the licence refusal, or the store's problem text when the store reports one.
	 */
	static void requireLicense() throws Exception {
		if (!licensed())
			throw new Exception(branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.HA_PAIR, "the cluster"));
		String p = ClusterStore.own().problem();
		if (!p.equals(""))
			throw new Exception(p);
	}

	// ---------------------------------------------------------------------
	// Manager actions.

	public synchronized static void setLocal(String port, String bind, String addresses) throws Exception {
		// A null argument leaves that setting alone, and a blank one removes it. The port must be
		// a whole number from 1 to 65535 and not 443.
		ClusterStore store = ClusterStore.own();
		if (port != null) {
			port = port.trim();
			if (!port.equals("")) {
				int p;
				try {
					p = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					throw new Exception("The cluster port must be a number.");
				}
				if (p <= 0 || p > 65535)
					throw new Exception("The cluster port must be between 1 and 65535.");
				if (p == 443)
					throw new Exception("443 is not valid for the cluster port: it is not an HTTP port, it must be an unused port.");
			}
			store.setLocal("cluster_port", port.equals("") ? null : port);
		}
		if (bind != null)
			store.setLocal("cluster_bind_ip", bind.trim().equals("") ? null : bind.trim());
		if (addresses != null)
			store.setLocal("addresses", addresses.trim().equals("") ? null : Member.oneLine(addresses.trim()));

		// Our own record carries the addresses, so it is brought up to date
		// too; otherwise reconfigure picks up the port.
		NodeIdentity me = NodeIdentity.existing();
		// A save of our changed addresses reaches reconfigure through the change hook. Only when
		// nothing changed is reconfigure called directly, so a new port or bind still takes
		// effect.
		if (active() && me != null) {
			Member self = store.byId(me.id);
			String now = ownAddresses();
			if (self != null && !self.addresses.equals(now)) {
				Member m = self.copy();
				m.addresses = now;
				m.rev++;
				store.save(ClusterStore.with(store.record(), m));
			} else {
				reconfigure();
			}
		}
	}

	// A server already in the list brings its own addresses in its record up
	// to date on the way up.
	static void refreshOwnAddresses() {
		// Runs at start. It only updates a record that is present and active, and any failure is
		// logged rather than thrown.
		try {
			ClusterStore store = ClusterStore.own();
			NodeIdentity me = NodeIdentity.existing();
			if (!store.exists() || me == null)
				return;
			Member self = store.byId(me.id);
			String now = ownAddresses();
			if (self == null || !self.active() || self.addresses.equals(now))
				return;
			Member m = self.copy();
			m.addresses = now;
			m.rev++;
			store.save(ClusterStore.with(store.record(), m));
			log(0, "this server's addresses in the member list are now " + now + " (were " + self.addresses + ").");
		} catch (Exception e) {
			log(1, "this server's addresses could not be brought up to date: " + e);
		}
	}

	public synchronized static Map create(String name, String by) throws Exception {
		// A server that left a cluster before gets a fresh identity first. The cluster name is the
		// given one, trimmed, or else this server's name.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		if (active())
			throw new Exception("This server is in the cluster " + store.get("name", "") + " already.");
		if (store.exists())
			freshStart();
		NodeIdentity me = NodeIdentity.get();
		if (me == null)
			throw new Exception("This server has no usable key: " + NodeIdentity.problem());
		Properties rec = ClusterStore.create((name != null && !name.trim().equals("")) ? name.trim() : name(), selfMember(by));
		store.save(rec);
		log(0, "made the cluster " + rec.getProperty("name") + " (" + rec.getProperty("cluster_id") + ") with this server as its first member, fingerprint " + me.fingerprint() + ".");
		return Values.of("cluster_id", rec.getProperty("cluster_id"), "name", rec.getProperty("name"), "fingerprint", me.fingerprint());
	}

	// Clears the member list and gives this server a new identity.
	static void freshStart() throws Exception {
		// The order matters: clear the list and the left flag, write a new key, reload it so get()
		// returns the new identity, and then reset enrolment.
		ClusterStore store = ClusterStore.own();
		store.clear();
		store.setLocal("left", null);
		NodeIdentity.replace(NodeIdentity.folder());
		NodeIdentity.reload();
		Enrolment.reset();
		log(0, "this server starts over with a new identity, fingerprint " + NodeIdentity.get().fingerprint() + ".");
	}

	public static Properties invite(String label, String by) throws Exception {
		// Needs an active cluster and an enrolment built on a usable key. This server's addresses
		// are added to the returned code data.
		requireLicense();
		if (!active())
			throw new Exception("This server is in no cluster. Create one first.");
		Enrolment e = Enrolment.own();
		if (e == null)
			throw new Exception("This server has no usable key: " + NodeIdentity.problem());
		Properties p = e.open("server", label, by, 30);
		p.put("addresses", ownAddresses());
		return p;
	}

	public synchronized static Map join(String address, String code_text, String by) throws Exception {
		// Allowed when alone in a cluster or in none. The old record is read before freshStart
		// clears it, so that DMZs can be carried into the new list later. An address such as
		// "[fe80::1]:9443" gives host "fe80::1" and port 9443. With no colon, or a colon first,
		// the address is refused.
		requireLicense();
		EnrolCode code = EnrolCode.parse(code_text);
		ClusterStore store = ClusterStore.own();
		if (active() && store.servers().size() > 1)
			throw new Exception("This server is in the cluster " + store.get("name", "") + " with other servers. Leave it first.");
		Properties old = store.record();
		if (store.exists() && !active()) {
			// It left before: it starts over with a new identity.
			freshStart();
		}
		NodeIdentity me = NodeIdentity.get();
		if (me == null)
			throw new Exception("This server has no usable key: " + NodeIdentity.problem());
		address = (address == null) ? "" : address.trim();
		int colon = address.lastIndexOf(':');
		if (colon <= 0)
			throw new Exception("Give the other server's address as host:port, the port being its cluster port.");
		String host = address.substring(0, colon);
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		int port;
		try {
			port = Integer.parseInt(address.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			throw new Exception("The port in " + address + " is not a number.");
		}
		// The claim proves the code over TLS and sends our certificate and addresses, from which
		// the issuer builds our member entry.
		Map node = Values.of("id", me.id, "name", name(), "role", "server", "version", ClusterStatus.version(), "cert", me.certBase64());
		Map offer = Values.of("port", String.valueOf(ClusterPort.configuredPort()), "addresses", ownAddresses());
		Enrolment.Result r;
		try {
			r = Enrolment.claim(ClusterTls.context(), host, port, Enrolment.MAGIC, "server", code, null, node, offer);
		} catch (Enrolment.Failed f) {
			throw new Exception(f.getMessage());
		}
		Object o = Values.legacy(r.grant.get("record"));
		if (!(o instanceof Properties))
			throw new Exception("The other server let this one in but sent no member list.");

		// We save the list the other server sent, once it has this server in
		// it with its key.
		Properties rec = (Properties) o;
		Member self = ClusterStore.byId(rec, me.id);
		if (self == null || !self.active() || !self.pin.equals(me.pin))
			throw new Exception("The member list the other server sent does not have this server in it with its key.");
		// Saved only after the check above, so a list without this server and its key is never
		// stored.
		rec = carryDmzs(old, rec);
		store.save(rec);

		// Remember the address the issuer was reached at.
		String issuer_id = Values.s(r.node, "id");
		try {
			if (!issuer_id.equals(""))
				store.setLocal("address." + issuer_id, address);
		} catch (Exception ignored) {
		}
		log(0, "joined the cluster " + rec.getProperty("name", "") + " through " + Values.s(r.node, "name") + " at " + address + " (fingerprint " + NodeIdentity.fingerprint(r.pin) + ").");
		return Values.of("cluster_id", rec.getProperty("cluster_id", ""), "name", rec.getProperty("name", ""), "issuer", Values.s(r.node, "name"), "issuer_fingerprint",
				NodeIdentity.fingerprint(r.pin), "fingerprint", me.fingerprint());
	}

	/**
	 * Returns false when the request is gone, because it timed out or finished. The decision is
	 * set and notified under p's lock, so admit's wait sees it.
	 */
	public static boolean decide(String id, boolean approve, String by) {
		Pending p;
		synchronized (pending) {
			p = (Pending) pending.get(id);
		}
		if (p == null)
			return false;
		synchronized (p) {
			p.decision = approve;
			p.by = by;
			p.notifyAll();
		}
		return true;
	}

	public static List pendingJoins() {
		// The list is copied under the lock, so callers can use it while requests come and go.
		ArrayList out = new ArrayList();
		synchronized (pending) {
			for (java.util.Iterator i = pending.values().iterator(); i.hasNext();) {
				Pending p = (Pending) i.next();
				out.add(Values.of("id", p.id, "name", Values.s(p.node, "name"), "node_id", Values.s(p.node, "id"), "address", p.address, "fingerprint",
						p.fingerprint, "at", p.at));
			}
		}
		return out;
	}

	public synchronized static void remove(String node, String by) throws Exception {
		// Our own node must use leave. The target must exist and still be active. Its removed
		// record raises rev by one.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (!active() || me == null)
			throw new Exception("This server is in no cluster.");
		if (node.equals(me.id))
			throw new Exception("To take this server out of the cluster, use Leave.");
		Member m = store.byId(node);
		if (m == null)
			throw new Exception("No member has the id " + node + ".");
		if (!m.active())
			throw new Exception(m.name + " was removed already.");
		Member r = m.copy();
		r.state = "removed";
		r.removed = System.currentTimeMillis();
		r.removed_by = me.id + ":" + by;
		r.rev = m.rev + 1;
		Properties next = ClusterStore.with(store.record(), r);

		// The removed server is told first, while the link to it still stands.
		if (links != null && links.up(node)) {
			// Telling the removed server is tried once with a 5 s limit; if it fails, the removal
			// still goes ahead.
			try {
				links.call(node, "members.put", Values.of("record", next), false, 5000);
			} catch (Exception ignored) {
			}
		}
		store.save(next);

		// Drop everything held for the removed node.
		ClusterTrust.dropped(node);
		if (links != null)
			links.drop(node);
		view.forget(node);
		history.forget(node);
		log(0, m.name + " (" + node + ", " + m.fingerprint() + ") was removed from the cluster by " + by + ".");
		memberAlert("cluster_member_removed", m, "an admin", by);
	}

	public synchronized static void leave(String by) throws Exception {
		// Each ready link is sent the list with us removed, 5 s per call, and failures are
		// ignored. left is set before the save, so changed() does not take our own leave for a
		// removal by another member and raise that alert.
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (!active() || me == null)
			throw new Exception("This server is in no cluster.");
		Member self = store.byId(me.id);
		Member r = self.copy();
		r.state = "removed";
		r.removed = System.currentTimeMillis();
		r.removed_by = me.id + ":" + by;
		r.rev = self.rev + 1;
		Properties next = ClusterStore.with(store.record(), r);
		if (links != null)
			for (Iterator i = links.ready().iterator(); i.hasNext();)
				try {
					((branevik.cluster.ClusterLinks.Link) i.next()).call("members.put", Values.of("record", next), false, 5000);
				} catch (Exception ignored) {
				}
		store.setLocal("left", "true");
		store.save(next);
		log(0, "this server left the cluster " + store.get("name", "") + " (" + by + ").");
	}

	public synchronized static void edit(String node, String new_name, String note, String addresses) throws Exception {
		// A new name must stay as given once made unique. If "beta" belongs to another active
		// member, uniqueName returns "beta-2", and the edit is refused. No save happens when the
		// canonical record is unchanged.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		if (!active())
			throw new Exception("This server is in no cluster.");
		Member m = store.byId(node);
		if (m == null || !m.active())
			throw new Exception("No active member has the id " + node + ".");
		Member e = m.copy();
		if (new_name != null && !new_name.trim().equals("")) {
			String u = uniqueName(store.record(), new_name, node);
			if (!u.equalsIgnoreCase(new_name.trim()))
				throw new Exception("Another member is named " + new_name.trim() + ".");
			e.name = u;
		}
		if (note != null)
			e.note = Member.oneLine(note);
		if (addresses != null)
			e.addresses = Member.oneLine(addresses.trim());
		if (e.canonical().equals(m.canonical()))
			return;
		e.rev = m.rev + 1;
		store.save(ClusterStore.with(store.record(), e));
	}

	// Marks a member's fingerprint as compared by an admin.
	public synchronized static void verify(String node, String by) throws Exception {
		// Does nothing when the member is already verified. The compare note is appended to any
		// existing note.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		Member m = store.byId(node);
		if (m == null || !m.active())
			throw new Exception("No active member has the id " + node + ".");
		if (m.verified)
			return;
		Member e = m.copy();
		e.verified = true;
		e.note = Member.oneLine((m.note.equals("") ? "" : m.note + " ") + "(fingerprint compared by " + by + ")");
		e.rev = m.rev + 1;
		store.save(ClusterStore.with(store.record(), e));
	}

	// A null value leaves that setting as it is.
	public synchronized static void policy(String new_name, String join_approval, String replication_trust) throws Exception {
		// join_approval is stored as "true" or "false", anything but "true" counting as false.
		// replication_trust is "pinned" or "legacy". Pinned is checked against
		// pinnedReplicationBlocker first. The record is saved only when something changed.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		if (!active())
			throw new Exception("This server is in no cluster.");
		Properties rec = store.record();
		if (new_name != null && !new_name.trim().equals("") && !new_name.trim().equals(rec.getProperty("name", "")))
			rec = ClusterStore.withField(rec, "name", new_name.trim());
		if (join_approval != null && !join_approval.equals(rec.getProperty("join_approval", "false")))
			rec = ClusterStore.withField(rec, "join_approval", join_approval.equals("true") ? "true" : "false");
		if (replication_trust != null && !replication_trust.equals(rec.getProperty("replication_trust", "legacy"))) {

			// Pinned trust is refused while something stands in its way.
			if (replication_trust.equals("pinned")) {
				String why = pinnedReplicationBlocker();
				if (why != null)
					throw new Exception(why);
			}
			rec = ClusterStore.withField(rec, "replication_trust", replication_trust.equals("pinned") ? "pinned" : "legacy");
		}
		if (!ClusterStore.canonical(rec).equals(ClusterStore.canonical(store.record())))
			store.save(rec);
	}

	// Null if pinned replication trust can be turned on, otherwise the reason
	// it cannot.
	public static String pinnedReplicationBlocker() {
		// Needs a key and at least two servers.
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (me == null)
			return "This server has no usable key.";
		Vector servers = store.servers();
		if (servers.size() < 2)
			return "The cluster has one server; there is nobody to replicate with.";

		// Every replication peer other than this server has to be a cluster
		// member.
		String setting = ServerStatus.SG("replicate_session_host_port");
		String hostname = System.getProperty("crushmft.hostname", "").toUpperCase();
		String[] entries = setting.split(",");
		for (int x = 0; x < entries.length; x++) {
			// Entries containing this host name, ignoring case, are skipped. An entry with more
			// than two colon-separated parts loses its first part, so "a:host:9000" becomes
			// "host:9000".
			String e = entries[x].trim();
			if (e.equals("") || (!hostname.equals("") && e.toUpperCase().indexOf(hostname) >= 0))
				continue;
			String hp = (e.split(":").length > 2) ? e.substring(e.indexOf(':') + 1) : e;
			if (branevik.handlers.SharedSessionReplicated.memberAt(hp) == null)
				return "The replication peer " + hp + " is not a member of the cluster. Bring it in first (Bring in the servers this one replicates with), or remove it from the peer list.";
		}
		// This call also refreshes the snapshot cache. Each other server must have a link up with
		// this one and must not be flagged as partly reachable.
		Map snap = snapshotNow();
		List nodes = Values.list(snap, "nodes");
		for (int x = 0; x < servers.size(); x++) {
			Member m = (Member) servers.elementAt(x);
			if (m.node_id.equals(me.id))
				continue;

			// Every other server has to be linked with this one right now.
			if (links == null || !links.up(m.node_id))
				return "This server has no cluster link with " + m.name + " right now.";

			// And with every other server.
			for (int y = 0; y < nodes.size(); y++) {
				Map n = (Map) nodes.get(y);
				if (Values.s(n, "id").equals(m.node_id) && Values.list(n, "warnings").contains("partly_reachable"))
					return m.name + " is not linked with every server.";
			}
		}
		return null;
	}

	// The decrypted replication secret, or null if none is set.
	public static byte[] replicationSecret() {
		// Same rules as takeoverKey: a blank value, the literal setting name, or blank decrypted
		// text gives null.
		try {
			String t = ServerStatus.SG("replication_auth_token").trim();
			if (t.equals("") || t.equals("replication_auth_token"))
				return null;
			String plain = com.branevik.client.Common.encryptDecrypt(t, false).trim();
			return plain.equals("") ? null : plain.getBytes("UTF8");
		} catch (Exception e) {
			return null;
		}
	}

	// Takes the replication peer `peer` (host:port) into this server's
	// cluster, proving the shared replication secret. It goes in unverified.
	public synchronized static Map takeover(String peer, String by) throws Exception {
		// Needs a replication secret. A server in no active cluster creates one under its own name
		// first. The peer is parsed like a replication entry, dropping a first part when there are
		// more than two.
		requireLicense();
		byte[] key = replicationSecret();
		if (key == null)
			throw new Exception("This server has no replication secret set, so a take-over has nothing to prove itself with. Use a code.");
		if (!active())
			create(name(), by);
		NodeIdentity me = NodeIdentity.get();
		peer = (peer == null) ? "" : peer.trim();
		String hp = (peer.split(":").length > 2) ? peer.substring(peer.indexOf(':') + 1) : peer;
		int colon = hp.lastIndexOf(':');
		if (colon <= 0)
			throw new Exception("Give the peer as host:port, as it is in the replication peer list.");
		String host = hp.substring(0, colon);
		int port = Integer.parseInt(hp.substring(colon + 1).trim());
		Map node = Values.of("id", me.id, "name", name(), "role", "server", "version", ClusterStatus.version(), "cert", me.certBase64());
		Map offer = Values.of("record", ClusterStore.own().record(), "port", String.valueOf(ClusterPort.configuredPort()), "addresses", ownAddresses());
		Enrolment.Result r;
		try {
			r = Enrolment.claim(ClusterTls.context(), host, port, Enrolment.MAGIC, "takeover", null, key, node, offer);
		} catch (Enrolment.Failed f) {
			throw new Exception(f.getMessage());
		}
		Object o = Values.legacy(r.grant.get("record"));
		if (!(o instanceof Properties))
			throw new Exception("The other server took part but sent no member list.");
		// Their answer is merged into our list. The peer must then be in the merged list with the
		// pin of the TLS connection. Its address is remembered for dialling, and it is reported
		// unverified.
		Properties merged = merge((Properties) o);
		Member theirs = ClusterStore.byId(merged, NodeIdentity.nodeIdOf(r.cert));
		if (theirs == null || !theirs.pin.equals(r.pin))
			throw new Exception("The member list the other server sent does not have it in it with the key of the connection.");
		try {
			ClusterStore.own().setLocal("address." + theirs.node_id, hp);
		} catch (Exception ignored) {
		}
		log(0, theirs.name + " (" + theirs.fingerprint() + ") was taken into the cluster over the replication link by " + by + "; it is unverified until someone compares its fingerprint.");
		memberAlert("cluster_member_added", theirs, "take-over", by);
		return Values.of("node_id", theirs.node_id, "name", theirs.name, "fingerprint", theirs.fingerprint(), "verified", Boolean.FALSE);
	}

	// ---------------------------------------------------------------------
	// Replication peers and this server's key.

	// The replication peers, each marked as a cluster member, a node outside
	// the cluster, an old version, or unreachable.
	public static List replicationPeers() {
		// Unlike pinnedReplicationBlocker, an entry matching this host name is skipped only when
		// the setting has more than one entry.
		ArrayList out = new ArrayList();
		String setting = ServerStatus.SG("replicate_session_host_port");
		String hostname = System.getProperty("crushmft.hostname", "").toUpperCase();
		String[] entries = setting.split(",");
		ClusterStore store = ClusterStore.own();
		for (int x = 0; x < entries.length; x++) {
			String e = entries[x].trim();
			if (e.equals("") || (entries.length > 1 && !hostname.equals("") && e.toUpperCase().indexOf(hostname) >= 0))
				continue;
			String hp = (e.split(":").length > 2) ? e.substring(e.indexOf(':') + 1) : e;
			LinkedHashMap m = new LinkedHashMap();
			m.put("address", hp);
			Member member = branevik.handlers.SharedSessionReplicated.memberAt(hp);
			if (member != null) {
				m.put("state", "member");
				m.put("node_id", member.node_id);
				m.put("name", member.name);
				m.put("fingerprint", member.fingerprint());
				m.put("verified", member.verified);
				out.add(m);
				continue;
			}

			// Not a member: dial it to tell a node from a server that has not
			// been updated to a version with clusters.
			int colon = hp.lastIndexOf(':');
			// A peer that is not in the member list is dialled with a 5 s limit. Its certificate
			// tells a node, or a member known by pin, from a server without cluster support
			// (NotANode) or one that cannot be reached.
			javax.net.ssl.SSLSocket s = null;
			try {
				s = ClusterTls.dial(hp.substring(0, colon), Integer.parseInt(hp.substring(colon + 1).trim()), 5000);
				X509Certificate cert = ClusterTls.peerCertificate(s);
				Member known = store.byPin(NodeIdentity.pinOf(cert));
				m.put("state", (known != null && known.active()) ? "member" : "node");
				m.put("node_id", NodeIdentity.nodeIdOf(cert));
				m.put("fingerprint", NodeIdentity.fingerprint(NodeIdentity.pinOf(cert)));
				if (known != null)
					m.put("name", known.name);
			} catch (ClusterTls.NotANode n) {
				m.put("state", "old");
				m.put("error", "It has not been updated to a version with clusters.");
			} catch (Exception ex) {
				m.put("state", "unreachable");
				m.put("error", String.valueOf(ex.getMessage()));
			} finally {
				ClusterTrust.close(s);
			}
			out.add(m);
		}
		return out;
	}

	// Phase one of changing this server's key: the next key is made and put
	// in the member list; nothing switches yet.
	public synchronized static Map newKey(String by) throws Exception {
		// An existing next key is reused, otherwise one is made. The list is saved only when our
		// next_pin differs, so starting twice changes nothing. Both fingerprints are returned.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (!active() || me == null)
			throw new Exception("This server is in no cluster; its key is only known to itself. Use New identity instead.");
		Member self = store.byId(me.id);
		NodeIdentity next = NodeIdentity.next(NodeIdentity.folder());
		if (next == null)
			next = NodeIdentity.makeNext(NodeIdentity.folder(), me);
		if (!self.next_pin.equals(next.pin)) {
			Member m = self.copy();
			m.next_pin = next.pin;
			m.next_cert = next.certBase64();
			m.rev = self.rev + 1;
			store.save(ClusterStore.with(store.record(), m));
		}
		log(0, "a key change was started by " + by + ": the next key's fingerprint is " + next.fingerprint() + ".");
		return Values.of("fingerprint", me.fingerprint(), "next_fingerprint", next.fingerprint());
	}

	// Phase two: switches to the next key. Unless forced, only once every
	// other server has the member list with it.
	public synchronized static Map switchKey(boolean force, String by) throws Exception {
		// Unless forced, every other server must report a member list hash equal to ours, which
		// holds the next key. A server with no record counts as behind.
		requireLicense();
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		if (!active() || me == null)
			throw new Exception("This server is in no cluster.");
		Member self = store.byId(me.id);
		if (self.next_pin.equals(""))
			throw new Exception("No key change is under way. Start one with New key.");
		if (!force) {
			String my_hash = store.hash();
			ArrayList behind = new ArrayList();
			Vector servers = store.servers();
			for (int x = 0; x < servers.size(); x++) {
				Member m = (Member) servers.elementAt(x);
				if (m.node_id.equals(me.id))
					continue;
				Map r = view.record(m.node_id);
				if (r == null || !Values.s(Values.map(r, "members"), "hash").equals(my_hash))
					behind.add(m.name);
			}
			if (behind.size() > 0)
				throw new Exception("These servers do not have the member list with the next key yet: " + behind + ". Wait, or switch anyway.");
		}
		// After switching, the identity is reloaded and enrolment reset. Then our record takes the
		// new pin and cert, the next fields are cleared, and rev is raised.
		NodeIdentity next = NodeIdentity.switchToNext(NodeIdentity.folder());
		NodeIdentity.reload();
		Enrolment.reset();

		// Our record in the member list takes the new key.
		Member m = self.copy();
		m.pin = next.pin;
		m.cert = next.certBase64();
		m.next_pin = "";
		m.next_cert = "";
		m.rev = self.rev + 1;
		store.save(ClusterStore.with(store.record(), m));

		// Connections that presented the old certificate are started again.
		ClusterPort.restart();
		branevik.handlers.SharedSessionReplicated.reset_sockets_force();
		log(0, "this server now uses its new key, fingerprint " + next.fingerprint() + " (switched by " + by + (force ? ", before every server had the list" : "") + ").");
		return Values.of("fingerprint", next.fingerprint());
	}

	// Gives a server that is in no cluster a new identity, replacing the old
	// one rather than giving it a next key.
	public synchronized static Map newIdentity() throws Exception {
		// Refused while in an active cluster. Otherwise the list and the left flag are cleared,
		// the key is replaced and reloaded, and reconfigure runs with the new identity.
		if (active())
			throw new Exception("This server is in a cluster. Leave it first; its key is what the others know it by.");
		ClusterStore store = ClusterStore.own();
		if (store.exists())
			store.clear();
		store.setLocal("left", null);
		NodeIdentity.replace(NodeIdentity.folder());
		NodeIdentity.reload();
		Enrolment.reset();
		NodeIdentity me = NodeIdentity.get();
		reconfigure();
		return Values.of("node_id", me.id, "fingerprint", me.fingerprint());
	}
}
