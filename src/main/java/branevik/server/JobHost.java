package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;
import com.branevik.job.JobCalendar;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Identity;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Tls;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.job.link.WsLink;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Host;
import com.branevik.job.orch.HostClient;
import com.branevik.job.orch.HostLink;
import com.branevik.job.orch.Orch;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;
import com.branevik.utils.fips.Fips;

import branevik.cluster.Cluster;
import branevik.cluster.ClusterStore;
import branevik.cluster.Member;
import branevik.cluster.NodeIdentity;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.TaskBridge;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The server side of the job orchestrator: starts it in this server, as
 * the master or a member of a ServerBeat cluster, or connects this server
 * to one outside it, and answers the orchestrator's calls as its host. */
public class JobHost implements Host {

	static JobHost self = null;
	/** The calls the orchestrator made to this host, counted. */
	static final java.util.concurrent.atomic.AtomicLong calls = new java.util.concurrent.atomic.AtomicLong();

	/** Start the orchestrator to match the configuration, or pass the
	 * configuration to the one already running. */
	public static synchronized void start() throws Exception {
		java.util.Properties conf = conf();
		// Already running: no role is chosen again here. Role changes go through switchRole, which
		// clears JobBroker.orch first.
		Orch current = JobBroker.orch;
		if (current != null) {
			// Already running: pass the settings across.
			current.reconfigure(conf);
			return;
		}
		self = new JobHost();
		// Hooked before any orchestrator starts, so a job written from now on marks the schedules
		// for a new scan.
		JobFilesHandler.on_job_written = JobHost::jobSaved;
		LinkLog log = new LinkLog() {
			@Override
			public void log(int level, String message) {
				Log.log("JOB_SCHEDULER", level, message);
			}

			@Override
			public void log(int level, Throwable e) {
				Log.log("JOB_SCHEDULER", level, e);
			}
		};
		// An orchestrator outside this server: this server is its host.
		String outside = ServerStatus.SG("job_orchestrator_addr").trim();
		// An address outside this server takes precedence over cluster mode.
		if (!outside.equals("")) {
			startOutside(outside, conf, log);
			return;
		}
		if (clusterMode()) {
			startRoleWatch();
			String want = wantedRole();
			// A member join that fails returns false and falls through to running jobs here as
			// "single". The role watch tries again later.
			if (want.startsWith("member:") && startMember(want.substring(7), conf, log)) {
				return;
			}
			if (want.equals("master")) {
				startMaster(conf, log);
				return;
			}
		}
		// Also reached in cluster mode when the wanted role is "single".
		role = "single";
		// A standby orchestrator needs the remote job engines feature.
		if (conf.getProperty("standby", "false").equals("true") && !Licensing.has(Feature.REMOTE_JOB_ENGINES)) {
			branevik.handlers.Log.log("SERVER", 0,
					"Job orchestrator not started as a standby: " + Licensing.refused(Feature.REMOTE_JOB_ENGINES, "a standby job orchestrator"));
			return;
		}
		Orchestrator o = new Orchestrator(conf, self, log);
		o.start();
		JobBroker.orch = o;
		// A standby opens the remote listener only once it goes active, through on_active.
		if (o.standing()) {
			branevik.handlers.Log.log("SERVER", 0, "Job orchestrator standing by: another one is active on " + conf.getProperty("home"));
			// Open the remote listener once it goes active.
			final Orchestrator standby = o;
			o.on_active = () -> remoteEngines(standby);
		} else {
			branevik.handlers.Log.log("SERVER", 0, "Job orchestrator started: " + o.id());
			remoteEngines(o);
			webLinks(o);
		}
		// Push setting changes to the engines and their stats to the meters.
		Thread stats = new Thread(() -> statsLoop(), "JobHost:engine stats");
		stats.setDaemon(true);
		stats.start();
		// Pick up runs left on disk that nothing has touched in a while, so
		// a job started a moment ago is not started twice.
		Thread adopt = new Thread(() -> {
			try {
				// Waits the idle window plus 10 s, so files left untouched since the start are old
				// enough at the first pass. Unset or 0 gives 120 s, so 130 s in all; a setting of
				// 300 gives 310 s.
				Thread.sleep(1000L * (ServerStatus.IG("resume_idle_job_delay") > 0 ? ServerStatus.IG("resume_idle_job_delay") : 120) + 10000L);
				adopt();
			} catch (Throwable e) {
				branevik.handlers.Log.log("SERVER", 0, e);
			}
		}, "JobHost:adopt runs on disk");
		adopt.setDaemon(true);
		adopt.start();
	}

	/** Run this server's jobs on an orchestrator that runs somewhere else,
	 * with this server as its host. */
	static void startOutside(String address, java.util.Properties conf, LinkLog log) throws Exception {
		String idf = ServerStatus.SG("job_orchestrator_identity").trim();
		if (idf.equals("")) {
			throw new Exception("job_orchestrator_addr is set, but not job_orchestrator_identity, the host identity file the orchestrator made");
		}
		Identity me = Identity.load(new File(idf));
		// The host is named after its identity file.
		String name = new File(idf).getName().replaceAll("\\.identity$", "");
		HostClient h = new HostClient(address, ServerStatus.SG("job_orchestrator_pin"), me, self, name,
				new File(conf.getProperty("jobs_location") + "orchestrator_host/spool"), log).start();
		// Kept for relaying web links to the orchestrator.
		relay_pin = ServerStatus.SG("job_orchestrator_pin");
		JobBroker.orch = h;
		branevik.handlers.Log.log("SERVER", 0, "Job orchestrator outside this server, at " + address + ": this server is its host " + name);
		Thread stats = new Thread(() -> statsLoop(), "JobHost:engine stats");
		stats.setDaemon(true);
		stats.start();
	}

	volatile static String relay_pin = "";
	volatile static String relay_addr = "";

	/** The engine protocol through the server's web port, unless
	 * job_engine_web_link is false. */
	static void webLinks(Orchestrator o) {
		if (ServerStatus.SG("job_engine_web_link").equals("false")) {
			return;
		}
		// Engines on the web link pin the server's node certificate.
		try {
			NodeIdentity me = NodeIdentity.get();
			if (me != null) {
				o.web_pin = Tls.fingerprint(me.cert);
			}
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 1, e);
		}
	}

	/** A connection that arrived as an HTTP upgrade to the job link: answer
	 * it, then hand it to the orchestrator here, or relay it to the one this
	 * server is a host of. */
	public static void webLink(java.io.InputStream in, java.io.OutputStream out, String ws_key, String peer) throws Exception {
		Orch o = JobBroker.orch;
		// Where a web link is relayed: nowhere when the orchestrator runs here or not at all.
		// Otherwise the address learned when joining the cluster master, or failing that the
		// HostClient's own remote address.
		String relay = !(o instanceof HostClient) ? ""
				: !relay_addr.equals("") ? relay_addr
				: ((HostClient) o).remoteAddress();
		// Refused with 404 when the web link is off, when no orchestrator runs, when it is neither
		// local nor reachable through a relay, or when it expects no links. The null test comes
		// before expectsLinks().
		if (ServerStatus.SG("job_engine_web_link").equals("false") || o == null || !(o instanceof Orchestrator || !relay.equals("")) || !o.expectsLinks()) {
			// Nothing to hand the link to.
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
			return;
		}
		// The 101 reply must be written and flushed before any link bytes.
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + WsLink.accept(ws_key) + "\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
		// Counted down by the transport's end callback, so the await below returns once the link
		// closes.
		java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
		Transport t = WsLink.accepted(in, out, "web:" + peer, () -> ended.countDown());
		if (o instanceof Orchestrator) {
			branevik.handlers.Log.log("SERVER", 1, "Job link through the web port from " + peer);
			((Orchestrator) o).acceptTransport(t);
			// Hold this connection's thread until the link ends.
			ended.await();
			return;
		}
		// Relay the link to the orchestrator this server is a host of.
		Tls.Dialed d = Tls.dial(relay, relay_pin, 10000);
		branevik.handlers.Log.log("SERVER", 1, "Job link through the web port from " + peer + ", relayed to " + relay);
		// Two pumps, one per direction. Each closes both ends when its side ends, which makes the
		// other pump's read end too. Errors are ignored because a closed end is the normal way
		// out.
		Thread back = new Thread(() -> {
			try { pipe(d.transport.in(), t.out()); } catch (Throwable e1) { }
			t.close();
			d.transport.close();
		}, "JobHost:web link relay");
		back.setDaemon(true);
		back.start();
		try { pipe(t.in(), d.transport.out()); } catch (Throwable ign) { }
		d.transport.close();
		t.close();
	}

	static void pipe(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
		byte[] b = new byte[65536];
		// Flushed after every chunk so small messages are not held back. Returns at end of stream.
		for (int n; (n = in.read(b)) >= 0;) {
			out.write(b, 0, n);
			out.flush();
		}
	}

	/** An agent engine for this orchestrator, made from the administration:
	 * its identity and key, and the path it links through on the web port. */
	public static java.util.Properties agentEngine(String name, String user) throws Exception {
		// After trimming: 1 to 64 letters, digits, dots, dashes, underscores or spaces.
		if (name == null || !name.trim().matches("[A-Za-z0-9._ -]{1,64}")) {
			throw new Exception("an agent's name is letters, digits, dot, dash, underscore and space");
		}
		if (ServerStatus.SG("job_engine_web_link").equals("false")) {
			throw new Exception("job engines may not link through the web port (job_engine_web_link)");
		}
		Orch o = JobBroker.orch;
		if (!(o instanceof Orchestrator)) {
			throw new Exception("the job orchestrator does not run in this server");
		}
		Identity id = ((Orchestrator) o).agentEngine(name.trim(), user);
		StringBuilder key = new StringBuilder();
		// Two hex digits per byte; the mask turns a byte of -1 into "ff" rather than a negative
		// number.
		for (byte b : id.key) {
			key.append(String.format("%02x", b & 0xff));
		}
		java.util.Properties p = new java.util.Properties();
		p.put("engine_id", id.id);
		p.put("engine_key", key.toString());
		p.put("engine_name", "agent:" + name.trim());
		p.put("link_path", "/JOBLINK/");
		return p;
	}

	/** The cluster's engines that are ready: the local one and those that
	 * joined as cluster engines, plus the name of this server's own. Empty
	 * when this server does not run jobs as part of a cluster. */
	static volatile String cluster_engine_name = "local";
	public static java.util.Properties clusterEngines() {
		java.util.Properties p = new java.util.Properties();
		Orch o = JobBroker.orch;
		// Empty outside cluster mode, with no orchestrator, or while this server runs as "single".
		if (!clusterMode() || o == null || role.equals("single")) {
			return p;
		}
		Vector names = new Vector();
		for (EngineRef e : o.engineList()) {
			// Labels are compared with commas around them: "a,cluster" matches, "clusters" does
			// not.
			boolean server = e.local || ("," + e.labels + ",").indexOf(",cluster,") >= 0;
			if (server && e.ready()) {
				names.addElement(e.name);
			}
		}
		p.put("engines", names);
		// A master's own engine is the local one; a member's is its cluster engine.
		p.put("self", role.equals("master") ? "local" : cluster_engine_name);
		return p;
	}

	/** Names of the agents this orchestrator has a ready engine for. */
	public static java.util.List<String> agentEnginesReady() {
		java.util.ArrayList<String> l = new java.util.ArrayList<String>();
		Orch o = JobBroker.orch;
		if (o == null) {
			return l;
		}
		for (EngineRef e : o.engineList()) {
			if (e.name.startsWith("agent:") && e.ready()) {
				l.add(e.name.substring("agent:".length()));
			}
		}
		return l;
	}

	// True once the named agent's engine is up and answering.
	public static boolean agentEngineReady(String name) {
		Orch o = JobBroker.orch;
		// A null name is asked for as "agent:".
		return o instanceof Orchestrator && ((Orchestrator) o).engineReady("agent:" + (name == null ? "" : name.trim()));
	}

	/** Whether this run works on an agent's engine or one owned by someone. */
	static boolean onAgent(String run) {
		try {
			Orch o = JobBroker.orch;
			// Any failure, an unknown run, or a run without an engine counts as not on an agent.
			RunRecord r = o != null && run != null && !run.equals("") ? o.run(run) : null;
			if (r == null || r.engine.equals("")) {
				return false;
			}
			for (EngineRef e : o.engineList()) {
				if (e.id.equals(r.engine)) {
					// An engine that has an owner counts the same as an agent's.
					return e.name.startsWith("agent:") || (e.owner != null && !e.owner.equals(""));
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/** The job of a run, from the orchestrator's record of it. */
	static String runJob(String run) {
		try {
			Orch o = JobBroker.orch;
			RunRecord r = o != null && run != null && !run.equals("") ? o.run(run) : null;
			return r != null && r.job != null ? r.job : "";
		} catch (Throwable e) {
			return "";
		}
	}

	// The role this server's jobs run under: "single", "master" or "member:<node>".
	static volatile String role = "single";
	// The HostLink when this server runs as the cluster master; null otherwise.
	static volatile HostLink cluster_link = null;
	/** This server's own engine when it is a cluster member, dialling the
	 * master. Null when none is running. */
	static volatile Process member_engine = null;
	// Whether the member engine should be started again when it ends.
	static volatile boolean member_engine_wanted = false;
	// The thread supervising the member engine now; an older one ends.
	static volatile Thread member_supervisor = null;
	static volatile boolean role_watch = false;
	static volatile long role_tried = 0;

	/** Whether jobs follow the ServerBeat cluster. */
	public static boolean clusterMode() {
		if (ServerStatus.SG("job_cluster_orchestrator").equals("false")) return false;
		try {
			return ServerStatus.isServerBeatConfigured() && Cluster.active();
		} catch (Throwable e) {
			return false;
		}
	}

	/** The cluster node that holds the ServerBeat address right now, "self"
	 * when it is this server, or empty when none is known. */
	static String masterNode() {
		if (System.getProperty("serverbeat.current_master", "false").equals("true")) {
			return "self";
		}
		try {
			for (Object o : Cluster.view.fresh()) {
				Object[] e = (Object[]) o;
				// Each entry holds the node id first and its map second; the holder flag sits
				// under "beat".
				if (Values.b(Values.map((java.util.Map) e[1], "beat"), "holder")) {
					return String.valueOf(e[0]);
				}
			}
		} catch (Throwable e) {
		}
		return "";
	}

	/** The role this server should run under: "master", "member:<node_id>",
	 * or "single". With no holder known a member keeps its role. */
	static String wantedRole() {
		if (!clusterMode()) return "single";
		String m = masterNode();
		if (m.equals("self")) return "master";
		// With no holder known, a member keeps its role. A master, or a server in any other role,
		// falls back to "single".
		if (m.equals("")) return role.startsWith("member:") ? role : "single";
		return "member:" + m;
	}

	/** Run the orchestrator for the cluster on this server. */
	static void startMaster(java.util.Properties conf, LinkLog log) throws Exception {
		// A cluster master always runs an active orchestrator.
		conf.put("standby", "false");
		HostLink hl = new HostLink(conf, log, self);
		Orchestrator o = new Orchestrator(conf, hl, log);
		// The host link is attached to the orchestrator before it starts, so the orchestrator's
		// first calls can reach a host.
		hl.attach(o);
		o.start();
		JobBroker.orch = o;
		cluster_link = hl;
		role = "master";
		// Taken and cleared before importing, so the runs are imported once only.
		java.util.List<RunRecord> taken = pending_import;
		pending_import = null;
		if (taken != null && !taken.isEmpty()) {
			o.importRuns(taken);
		}
		branevik.handlers.Log.log("SERVER", 0, "Job orchestrator started for the cluster: " + o.id() + " (this server holds the ServerBeat address)");
		// An unset port is passed as "0". clusterJoin reads the port actually in use back from
		// remoteAddress.
		listen(o, ServerStatus.SG("job_engine_remote_port").trim().equals("") ? "0" : ServerStatus.SG("job_engine_remote_port").trim());
		webLinks(o);
		Thread stats = new Thread(() -> statsLoop(), "JobHost:engine stats");
		stats.setDaemon(true);
		stats.start();
		Thread adopt = new Thread(() -> {
			try {
				Thread.sleep(1000L * (ServerStatus.IG("resume_idle_job_delay") > 0 ? ServerStatus.IG("resume_idle_job_delay") : 120) + 10000L);
				adopt();
			} catch (Throwable e) {
				branevik.handlers.Log.log("SERVER", 0, e);
			}
		}, "JobHost:adopt runs on disk");
		adopt.setDaemon(true);
		adopt.start();
	}

	/** Admit a cluster member: its host and engine identities, and where
	 * its engine connects. Only the cluster master answers it. */
	public static java.util.Map clusterJoin(String node, java.util.Map args) throws Exception {
		String name = Values.s(args, "name");
		// A member brings back the identities it was given before.
		Identity given_host = Values.s(args, "host_id").equals("") ? null
				: new Identity(Values.s(args, "host_id"), Values.bytes(args, "host_key"));
		Identity given_engine = Values.s(args, "engine_id").equals("") ? null
				: new Identity(Values.s(args, "engine_id"), Values.bytes(args, "engine_key"));
		HostLink hl = cluster_link;
		Orch o = JobBroker.orch;
		if (hl == null || !(o instanceof Orchestrator) || !role.equals("master")) {
			throw new CallException("not_master", "this server does not run the cluster's job orchestrator");
		}
		Orchestrator orch = (Orchestrator) o;
		if (orch.remotePin().equals("")) {
			throw new CallException("no_listener", "the cluster's job orchestrator has no TLS listener");
		}
		// Anything but letters, digits, dot, dash and underscore becomes "_": "a b/c" turns into
		// "a_b_c".
		String safe = node.replaceAll("[^A-Za-z0-9._-]", "_");
		Identity h = hl.addHost("node-" + safe, "cluster", given_host);
		String engine_name = name != null && !name.trim().equals("") ? name.trim() : "node-" + safe;
		Identity e = orch.clusterEngine(engine_name, "cluster", given_engine);
		String addr = orch.remoteAddress();
		// The port is taken after the last colon, so "tls:<host>:<port>" yields the port even when
		// the host holds colons.
		long port = Long.parseLong(addr.substring(addr.lastIndexOf(':') + 1));
		branevik.handlers.Log.log("SERVER", 0, "Job orchestrator: cluster server " + engine_name + " (" + node + ") joined, with its engine");
		return Values.of("host_id", h.id, "host_key", h.key, "engine_id", e.id, "engine_key", e.key, "port", port, "pin", orch.remotePin(), "orch", orch.id(), "engine_name", engine_name);
	}

	/** Run this server's jobs on the cluster's orchestrator: join the master
	 * over the cluster link, then run this server's own engine toward its
	 * TLS listener. Returns false to fall back to running jobs here. */
	static boolean startMember(String master, java.util.Properties conf, LinkLog log) {
		// Recorded before the attempt, so a failed join is not tried again within 60 s.
		role_tried = System.currentTimeMillis();
		try {
			if (Cluster.links == null) {
				throw new Exception("no cluster link");
			}
			// Ask with the identities this server already has.
			java.util.Map ask = Values.of("name", Cluster.name());
			java.io.File eid = new java.io.File(conf.getProperty("jobs_location") + "engine_cluster/identity");
			java.io.File hidf = new java.io.File(conf.getProperty("jobs_location") + "orchestrator_host/cluster_host.identity");
			try {
				if (eid.exists()) {
					Identity had = Identity.load(eid);
					ask.put("engine_id", had.id);
					ask.put("engine_key", had.key);
				}
				if (hidf.exists()) {
					Identity had = Identity.load(hidf);
					ask.put("host_id", had.id);
					ask.put("host_key", had.key);
				}
			} catch (Throwable e) {
				branevik.handlers.Log.log("SERVER", 1, e);
			}
			java.util.Map r = (java.util.Map) Cluster.links.call(master, "jobs.join", ask, true, 30000L);
			Member m = ClusterStore.own().byId(master);
			if (m == null) {
				throw new Exception("the master " + master + " is not in the member list");
			}
			String host = hostOf(m.firstAddress());
			if (host.equals("")) {
				throw new Exception("the master " + master + " has no address in the member list");
			}
			// The host comes from the master's entry in the member list and the port from the
			// master's reply, as "tls:<host>:<port>".
			String addr = "tls:" + host + ":" + Values.n(r, "port", 0L);
			String pin = Values.s(r, "pin");
			// Kept for relaying web links to the master.
			relay_pin = pin;
			relay_addr = addr;
			// The host identity is kept across restarts.
			Identity hid = new Identity(Values.s(r, "host_id"), Values.bytes(r, "host_key"));
			// The folder is made first; the saved identity is sent back on the next join.
			hidf.getParentFile().mkdirs();
			hid.save(hidf);
			HostClient h = new HostClient(addr, pin, hid, self, Values.s(r, "engine_name"),
					new java.io.File(conf.getProperty("jobs_location") + "orchestrator_host/spool"), log).start();
			JobBroker.orch = h;
			role = "member:" + master;
			cluster_engine_name = Values.s(r, "engine_name");
			// The engine may also dial the other servers of the cluster on
			// the same port, each with its own pin.
			String every = addr;
			String pins = pin;
			for (Object o : ClusterStore.own().servers()) {
				Member x = (Member) o;
				if (x.node_id.equals(master) || x.pin.equals("")) {
					continue;
				}
				String xh = hostOf(x.firstAddress());
				if (xh.equals("")) {
					continue;
				}
				every += ",tls:" + xh + ":" + Values.n(r, "port", 0L);
				pins += "," + x.pin.toLowerCase();
			}
			try {
				startMemberEngine(conf, every, pins,
						new Identity(Values.s(r, "engine_id"), Values.bytes(r, "engine_key")), Values.s(r, "engine_name"));
			} catch (Exception e) {
				JobBroker.orch = null;
				h.stop();
				throw e;
			}
			branevik.handlers.Log.log("SERVER", 0, "Job orchestrator: this server's jobs run on the cluster's orchestrator at " + addr + " (" + m.name + ")");
			Thread stats = new Thread(() -> statsLoop(), "JobHost:engine stats");
			stats.setDaemon(true);
			stats.start();
			return true;
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 0, "Job orchestrator: this server could not join the cluster's orchestrator on " + master
					+ " (" + e.getMessage() + "); it runs its jobs itself until it can");
			return false;
		}
	}

	/** The host of a host:port address (brackets kept for IPv6). */
	static String hostOf(String hp) {
		String host = hp == null ? "" : hp.trim();
		// Bracketed form: "[v6]:port" keeps "[v6]". Without a closing bracket, the result is
		// empty.
		if (host.startsWith("[")) {
			return host.substring(0, host.indexOf(']') + 1);
		}
		// Only a single colon past the first character is taken as a port separator. A bare IPv6
		// address with several colons is returned whole.
		if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
			return host.substring(0, host.indexOf(':'));
		}
		return host;
	}

	/** Supervise this server's own job engine, pointed at the cluster
	 * master's listener. It is started again when it ends, unless FIPS mode
	 * could not start in it (exit code 78). */
	static void startMemberEngine(java.util.Properties conf, String addr, String pin, Identity id, String name) throws Exception {
		java.io.File eh = new java.io.File(conf.getProperty("jobs_location") + "engine_cluster").getAbsoluteFile();
		// An engine that still runs keeps running, with its runs.
		Process running = member_engine;
		// Kept only when the process is alive and still wanted.
		if (running != null && running.isAlive() && member_engine_wanted) {
			branevik.handlers.Log.log("SERVER", 0, "Job engine for the cluster's orchestrator keeps running, with its runs");
			return;
		}
		new java.io.File(eh, "log").mkdirs();
		// Saved on every start at the same path startMember reads, so the next join brings this
		// identity back.
		id.save(new java.io.File(eh, "identity"));
		java.util.Properties p = new java.util.Properties();
		p.put("link_addr", addr);
		p.put("orch_pin", pin);
		p.put("name", name);
		p.put("runner_cmd", conf.getProperty("runner_cmd", ""));
		p.put("orphan_seconds", "30");
		if (conf.getProperty("java_filter") != null) {
			p.put("java_filter", conf.getProperty("java_filter"));
		}
		// The job engine tuning of the administration applies here too.
		for (String k : conf.stringPropertyNames()) {
			if (k.startsWith("job_engine_")) {
				p.put(k, conf.getProperty(k));
			}
		}
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(eh, "engine.conf"))) {
			p.store(out, "written by the server for the cluster's job orchestrator (design/52)");
		}
		// The supervisor's command plus "-JOB_ENGINE <home>".
		java.util.ArrayList<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(conf.getProperty("supervisor_cmd", "").split("\t")));
		cmd.removeIf(String::isEmpty);
		if (cmd.isEmpty()) {
			throw new Exception("no supervisor command");
		}
		if (!cmd.contains("-XX:-UseBASE64Intrinsics")) {
			// Inserted at index 1, right after the java executable, so it stays among the JVM
			// options and ahead of "-jar" or "-cp".
			cmd.add(1, "-XX:-UseBASE64Intrinsics");
		}
		Fips.childCommand(cmd);
		cmd.add("-JOB_ENGINE");
		cmd.add(eh.getPath());
		// Set before the thread starts; its loop runs only while it is true.
		member_engine_wanted = true;
		Thread t = new Thread(() -> {
			long wait = 1000;
			while (member_engine_wanted && Thread.currentThread() == member_supervisor && !ServerStatus.shutting_down) {
				try {
					ProcessBuilder pb = new ProcessBuilder(cmd);
					pb.redirectErrorStream(true);
					pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File(eh, "log/supervisor.out")));
					Process pr = pb.start();
					member_engine = pr;
					branevik.handlers.Log.log("SERVER", 0, "Job engine for the cluster's orchestrator started, process " + pr.pid());
					long started = System.currentTimeMillis();
					pr.waitFor();
					// Stopped on purpose: not started again.
					if (!member_engine_wanted || Thread.currentThread() != member_supervisor) return;
					// Starting again cannot make FIPS mode start in it.
					if (pr.exitValue() == 78) {
						branevik.handlers.Log.log("SERVER", 0, "Job engine for the cluster's orchestrator ended with exit code " + pr.exitValue()
								+ ": FIPS mode could not start in it (the reason is in " + new java.io.File(eh, "log/supervisor.out").getPath()
								+ "). It is not started again until this server starts again.");
						return;
					}
					// Back off while it keeps ending soon after it started.
					wait = System.currentTimeMillis() - started > 60000 ? 1000 : Math.min(60000, wait * 2);
					branevik.handlers.Log.log("SERVER", 0, "Job engine for the cluster's orchestrator ended (" + pr.exitValue() + "); started again in " + wait / 1000 + " s");
					Thread.sleep(wait);
				} catch (Throwable e) {
					branevik.handlers.Log.log("SERVER", 0, e);
					try {
						// A start that threw is tried again after 10 s. An interrupt ends the
						// supervision.
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}, "JobHost:cluster engine");
		member_supervisor = t;
		t.setDaemon(true);
		t.start();
	}

	static void stopMemberEngine() {
		// Cleared before the process is destroyed, so the supervising thread, woken when the
		// process ends, returns instead of starting it again.
		member_engine_wanted = false;
		Process p = member_engine;
		member_engine = null;
		if (p == null) return;
		p.destroy();
		try {
			// The engine gets 30 s to end on its own before it is killed outright.
			if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
		} catch (InterruptedException ie) {
		}
	}

	/** Follow the beats: when the role this server runs under no longer
	 * matches who holds the address, switch to the role they name. Started
	 * once. */
	static synchronized void startRoleWatch() {
		// Guarded by the flag as well as the lock, so a later start() does not add a second
		// watcher.
		if (role_watch) {
			return;
		}
		role_watch = true;
		Thread t = new Thread(() -> {
			while (!ServerStatus.shutting_down) {
				try {
					Thread.sleep(5000);
					String want = wantedRole();
					if (want.equals(role)) continue;
					// A member that could not join is not tried again for a minute.
					if (want.startsWith("member:") && role.equals("single") && System.currentTimeMillis() - role_tried < 60000) continue;
					branevik.handlers.Log.log("SERVER", 0, "Job orchestrator: this server's jobs change from " + role + " to " + want);
					switchRole();
				} catch (Throwable t2) {
					branevik.handlers.Log.log("SERVER", 0, t2);
				}
			}
		}, "JobHost:cluster role");
		t.setDaemon(true);
		t.start();
	}

	/** Restart the job service under the role the beats name. */
	static synchronized void switchRole() throws Exception {
		// Cleared so a new role does not relay to the old master's address.
		relay_addr = "";
		String want = wantedRole();
		Orch o = JobBroker.orch;
		// A member becoming the master takes the live runs it knew along.
		if (o instanceof HostClient && want.equals("master")) {
			// Copied before the old orchestrator is stopped, while live() can still answer;
			// startMaster takes the list and clears it.
			pending_import = new java.util.ArrayList<>(o.live());
		}
		// Moving from one member role to another keeps this server's engine process, with its
		// runs; startMemberEngine then finds it alive and leaves it as it is.
		boolean keep_engine = role.startsWith("member:") && want.startsWith("member:");
		if (o != null) {
			// The local engine is given 30 s to stop before the orchestrator stops.
			o.stopLocalEngine(30000);
			o.stop();
		}
		if (cluster_link != null) cluster_link.stop();
		cluster_link = null;
		if (!keep_engine) {
			stopMemberEngine();
		}
		// Cleared so start() builds a new orchestrator for the new role instead of only
		// reconfiguring the old one.
		JobBroker.orch = null;
		start();
	}

	// Runs handed over to the orchestrator a new master starts.
	static volatile java.util.List<RunRecord> pending_import = null;

	/** The TLS listener for engines and hosts on other machines, on the
	 * server's node identity. */
	static void listen(Orchestrator o, String port) {
		try {
			NodeIdentity me = NodeIdentity.get();
			if (me == null) {
				throw new Exception("this server has no node identity: " + NodeIdentity.problem());
			}
			// A port that is not a number throws here and is only logged.
			String addr = o.listenRemote(engineContext(me), me.cert, ServerStatus.SG("job_engine_remote_bind").trim(), Integer.parseInt(port));
			branevik.handlers.Log.log("SERVER", 0, "Job engines and hosts on other machines connect at " + addr);
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 0, "Job engines and hosts on other machines cannot connect: " + e);
		}
	}

	/** The listener for job engines on other machines, when
	 * job_engine_remote_port is set and the licence has the feature. */
	static void remoteEngines(Orchestrator o) {
		String port = ServerStatus.SG("job_engine_remote_port").trim();
		if (port.equals("")) {
			return;
		}
		if (!Licensing.has(Feature.REMOTE_JOB_ENGINES)) {
			branevik.handlers.Log.log("SERVER", 0, "Job engines on other machines cannot connect: " + Licensing.refused(Feature.REMOTE_JOB_ENGINES, "the remote job engine listener"));
			return;
		}
		try {
			NodeIdentity me = NodeIdentity.get();
			if (me == null) {
				throw new Exception("this server has no node identity: " + NodeIdentity.problem());
			}
			String addr = o.listenRemote(engineContext(me), me.cert, ServerStatus.SG("job_engine_remote_bind").trim(), Integer.parseInt(port));
			branevik.handlers.Log.log("SERVER", 0, "Job engines on other machines connect at " + addr);
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 0, "Job engines on other machines cannot connect: " + e);
		}
	}

	/** A TLS context on the server's node identity. The keystore stays in
	 * memory; its password only guards it here. */
	static SSLContext engineContext(NodeIdentity me) throws Exception {
		char[] pass = (Fips.on() ? "job-engines-node-key" : "job-engines").toCharArray();
		KeyStore ks = Fips.keyStore("PKCS12");
		// Loading with nulls gives an empty in-memory keystore to put the node key into.
		ks.load(null, null);
		ks.setKeyEntry("node", me.key, pass, new java.security.cert.Certificate[]{me.cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	/** An enrolment code for a remote engine, and the address it connects
	 * to, separated by a tab. */
	public static String enrolEngine(String name, String labels) throws Exception {
		if (!Licensing.has(Feature.REMOTE_JOB_ENGINES)) {
			throw new Exception(Licensing.refused(Feature.REMOTE_JOB_ENGINES, "enrolling a remote job engine"));
		}
		Orch o = JobBroker.orch;
		if (o == null) {
			throw new Exception("the job orchestrator is not running");
		}
		// Engines reach the orchestrator on the remote port or on the web link.
		boolean web = !ServerStatus.SG("job_engine_web_link").equals("false") && o instanceof Orchestrator && !((Orchestrator) o).web_pin.equals("");
		// Refused only when neither the remote port nor the web link can take engines.
		if (o.remoteAddress().equals("") && !web) {
			throw new Exception("engines on other machines are switched off (job_engine_remote_port, job_engine_web_link)");
		}
		// The address part may be empty when engines come only over the web link.
		return o.enrolCode(name, labels) + "\t" + o.remoteAddress();
	}

	public static Vector getJobEngines() throws Exception {
		Orch o = orch();
		Vector v = new Vector();
		for (EngineRef e : o.engineList()) {
			java.util.Map view = e.view();
			view.remove("happened");
			java.util.Properties p = (java.util.Properties) Values.legacy(view);
			p.put("labels", e.labels);
			p.put("owner", e.owner);
			p.put("limits", e.limits);
			p.put("remote", "" + !e.local);
			v.addElement(p);
		}
		return v;
	}

	public static java.util.Properties getJobEngine(String engine) throws Exception {
		Orch o = orch();
		EngineRef e = null;
		for (EngineRef x : o.engineList()) {
			// Matches the id or the name; if several match, the last one listed wins.
			if (x.id.equals(engine) || x.name.equals(engine)) e = x;
		}
		if (e == null) throw new Exception("no engine " + engine);
		java.util.Properties p = (java.util.Properties) Values.legacy(e.view());
		p.put("labels", e.labels);
		p.put("owner", e.owner);
		p.put("limits", e.limits);
		p.put("remote", "" + !e.local);
		Vector runs = new Vector();
		for (RunRecord r : o.live()) {
			// Queued runs are left out here; getJobQueue lists them.
			if (!r.engine.equals(e.id) || r.status.equals("queued")) continue;
			java.util.Map m = r.view();
			m.remove("rows");
			m.remove("flow");
			runs.addElement(Values.legacy(m));
		}
		p.put("runs_now", runs);
		p.put("history", Values.legacy(o.engineHistory(e.id)));
		return p;
	}

	public static Vector getJobQueue() throws Exception {
		return getJobQueue("");
	}

	public static Vector getJobQueue(String job_id) throws Exception {
		Vector v = new Vector();
		if (job_id == null || job_id.equals("")) {
			for (java.util.Map m : orch().waiting()) {
				m.remove("rows");
				m.remove("notes");
				v.addElement(Values.legacy(m));
			}
		} else {
			RunRecord r = orch().run(job_id);
			if (r != null && r.status.equals("queued")) {
				java.util.Map m = r.view();
				m.remove("rows");
				m.remove("notes");
				v.addElement(Values.legacy(m));
			}
		}
		return v;
	}

	/** An engine action from the administration, sent to the orchestrator.
	 * Returns "SUCCESS:text" or "FAILURE:text". */
	public static String jobEngineAction(String engine, String action, String value) throws Exception {
		// Actions outside this list never reach the orchestrator.
		String[] allowed = {"recycle", "drain", "undrain", "shutdown", "gc", "threads", "heap", "release", "revoke", "rename", "labels", "limits", "run_threads", "take_run", "restart", "update_one_by_one"};
		if (!java.util.Arrays.asList(allowed).contains(action)) {
			return "FAILURE:no such action " + action;
		}
		java.util.Map r;
		if (action.equals("take_run")) {
			r = orch().moveRun(value == null ? "" : value, engine);
		} else if (action.equals("run_threads")) {
			// A thread dump of one run.
			r = orch().command(value == null ? "" : value, "threads", "", "", 120000);
		} else {
			// Heap and thread dumps get 120 s; every other action gets 15 s.
			r = orch().engineCommand(engine, action, value == null ? "" : value, action.equals("heap") || action.equals("threads") ? 120000 : 15000);
		}
		String text = Values.s(r, "text");
		if (r.get("data") != null) {
			// Data is added after the text on a new line, or stands alone when there is no text.
			text = (text.equals("") ? "" : text + "\n") + Values.s(r, "data");
		}
		return (Values.b(r, "ok") ? "SUCCESS:" : "FAILURE:") + text;
	}

	/** A fresh enrolment code for a remote engine, the address it connects
	 * to, the web link address when that is on, and how long the code is
	 * valid. */
	public static java.util.Properties newJobEngineCode(String name, String labels) throws Exception {
		String[] both = enrolEngine(name, labels).split("\t");
		java.util.Properties p = new java.util.Properties();
		p.put("code", both[0]);
		// split drops a trailing empty part: "code\t" gives one element, hence the length check.
		p.put("address", both.length > 1 ? both[1] : "");
		if (!ServerStatus.SG("job_engine_web_link").equals("false")) {
			p.put("web_address", "wss://<this server>/JOBLINK/");
		}
		p.put("valid_minutes", "30");
		return p;
	}

	static Orch orch() throws Exception {
		Orch o = JobBroker.orch;
		if (o == null) throw new Exception("the job orchestrator is not running");
		return o;
	}

	static String java() {
		return System.getProperty("java.home") + "/bin/java" + (Common.machine_is_windows() ? ".exe" : "");
	}

	/** The folder properties this server was started with, passed on to the
	 * engine and its runners. */
	static final String[] FOLDER_PROPERTIES = {"crushmft.home", "crushmft.users", "crushmft.log",
			"crushmft.web", "crushmft.plugins", "crushmft.stats", "crushmft.sync", "crushmft.search",
			"crushmft.backup"};

	/** What starts BraneVik right now, so the engine and its runners start
	 * the same way. Null when none of it exists, with the reason in
	 * missing. */
	static List<String> programStart(StringBuilder missing) {
		List<String> out = new ArrayList<String>();
		// Only the folder properties are copied from this JVM's arguments.
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			for (String p : FOLDER_PROPERTIES) {
				if (a.startsWith("-D" + p + "=")) out.add(a);
			}
		}
		if (System.getProperty("crushmft.config") != null) out.add("-Dcrushmft.config=" + System.getProperty("crushmft.config"));
		// Started through CrushLauncher.jar: start the children through it too.
		if (System.getProperty("crushmft.jarproxy", "false").equals("true")) {
			List<File> looked = new ArrayList<File>();
			looked.add(new File("CrushLauncher.jar").getAbsoluteFile());
			for (File f : looked) {
				if (f.isFile()) {
					out.add("-jar");
					out.add(f.getPath());
					return out;
				}
			}
			missing.append("CrushLauncher.jar, which starts the job engine and its runners, was not found: looked for ");
			for (int x = 0; x < looked.size(); x++) missing.append(x > 0 ? " and " : "").append(looked.get(x).getPath());
			missing.append(".");
			return null;
		}
		// Otherwise from this server's own class path.
		StringBuilder cp = new StringBuilder();
		boolean any = false;
		// Entries are made absolute so they do not depend on the working folder a child starts in.
		// At least one entry must exist.
		for (String e : System.getProperty("java.class.path", "").split(java.util.regex.Pattern.quote(File.pathSeparator))) {
			if (e.trim().equals("")) continue;
			File f = new File(e).getAbsoluteFile();
			any |= f.exists();
			cp.append(cp.length() > 0 ? File.pathSeparator : "").append(f.getPath());
		}
		if (!any) {
			missing.append("this server was not started through CrushLauncher.jar, and nothing of its class path ("
					+ System.getProperty("java.class.path", "") + ") exists to start the job engine and its runners from.");
			return null;
		}
		out.add("-cp");
		out.add(cp.toString());
		out.add("BraneVik");
		return out;
	}

	/** The job_engine_* settings that have a value. */
	static java.util.Properties engineSettings() {
		java.util.Properties p = new java.util.Properties();
		// Iterates over a copy of the keys, so settings changed meanwhile do not break the loop.
		for (Object k : ServerStatus.server_settings.keySet().toArray()) {
			String s = String.valueOf(k);
			if (s.startsWith("job_engine_")) {
				String v = ServerStatus.server_settings.getProperty(s, "").trim();
				// An empty value leaves the engine's default.
				if (!v.equals("")) p.put(s, v);
			}
		}
		return p;
	}

	static java.util.Properties conf() {
		String jobs = ServerStatus.SG("jobs_location");
		// Made to end in a separator so the names below can be appended: "jobs" becomes "jobs/".
		if (!jobs.endsWith("/") && !jobs.endsWith("\\")) jobs += "/";
		java.util.Properties c = new java.util.Properties();
		c.put("home", jobs + "orchestrator");
		c.put("engine_home", jobs + "engine");
		c.put("jobs_location", jobs);
		c.put("java_filter", "maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;branevik.**;javax.net.**;java.io.*;java.net.*;byte;!*");
		c.put("uds", "" + ServerStatus.BG("jobs_allow_uds_socket"));
		c.put("standby", "" + ServerStatus.BG("job_orchestrator_standby"));
		StringBuilder missing = new StringBuilder();
		List<String> start = programStart(missing);
		if (start == null) {
			// The reason goes to the engine, which reports it when it has to start something.
			c.put("program_missing", missing.toString());
			// A command is still set so the supervisor command is complete; the engine reports
			// program_missing when it needs it.
			start = new ArrayList<String>(java.util.Arrays.asList(new String[]{"-jar", new File("CrushLauncher.jar").getAbsolutePath()}));
		}
		// The supervisor JVM stays small.
		int supervisor_mb = 128;
		try {
			String s = ServerStatus.SG("job_engine_supervisor_mb").trim();
			// Never below 64 MB ("32" gives 64). A value that is not a number keeps 128.
			if (!s.equals("")) supervisor_mb = Math.max(64, Integer.parseInt(s));
		} catch (NumberFormatException ne) {
		}
		ArrayList<String> sup = new ArrayList<String>(java.util.Arrays.asList(new String[]{java(),
				"-Xmx" + supervisor_mb + "m", "-Djava.awt.headless=true"}));
		sup.addAll(start);
		// Tab-joined so paths with spaces survive; startMemberEngine splits on tabs again.
		c.put("supervisor_cmd", String.join("\t", Fips.childCommand(sup)));
		// The command the engine starts its runners with.
		ArrayList<String> r = new ArrayList<String>();
		r.add(java());
		if (new File_S("./jobs_debug").exists()) {
			r.add("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=4011");
		}
		String mem = ServerStatus.SG("jobs_memory_param").trim();
		if (!mem.equals("")) {
			try {
				// A bare number is megabytes; anything else ("2g") is used as is.
				Integer.parseInt(mem);
				r.add("-Xmx" + mem + "m");
			} catch (NumberFormatException nfe) {
				r.add("-Xmx" + mem);
			}
		}
		r.add("-XX:+ExitOnOutOfMemoryError");
		r.add("-Djava.awt.headless=true");
		// A jobs location given to this server as a system property takes precedence over the
		// setting.
		r.add("-Dcrushmft.jobs_location=" + System.getProperty("crushmft.jobs_location", jobs));
		if (System.getProperty("crushmft.prefs") != null) {
			r.add("-Dcrushmft.prefs=" + System.getProperty("crushmft.prefs"));
		}
		if (System.getProperty("crushmft.config") != null) {
			r.add("-Dcrushmft.config=" + System.getProperty("crushmft.config"));
		}
		r.add("-Dcrushmft.xml_stream_handler=" + ServerStatus.BG("xml_stream_handler"));
		if (!new File_S("./jobs_block_cpu_polling").exists()) {
			r.add("--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
		}
		r.addAll(start);
		Fips.childCommand(r);
		c.put("runner_cmd", String.join("\t", r));
		c.putAll(engineSettings());
		return c;
	}

	// A job definition file, with its name.
	@Override
	public Properties job(String name) throws Exception {
		String jobs = ServerStatus.SG("jobs_location");
		File_S f = new File_S(jobs + "jobs/" + Common.dots(name) + "/job.XML");
		if (!f.exists()) return null;
		Properties p = (Properties) JobFilesHandler.readXMLObject(f.getPath());
		// The runner is given the job's name along with its definition.
		if (p != null) p.put("scheduleName", name);
		return p;
	}

	/** The schedule files as the last scan saw them, keyed by job name. A
	 * file is read again only when its modification time or size moved. */
	static final class SchedFile {
		long mtime, length, version;
		Properties fields;
	}
	static final TreeMap<String, SchedFile> sched_files = new TreeMap<>();
	static final TreeMap<String, Long> sched_gone = new TreeMap<>();
	// Versions start at the time this server started, so a cursor from
	// before it is recognised as stale.
	static final long sched_base = System.currentTimeMillis();
	static long sched_version = sched_base;
	static long sched_scanned = 0;
	// Set when a job file is written, so the next ask scans again.
	static volatile boolean sched_touched = true;

	/** A job file was written: scan again at the next ask, and tell the
	 * orchestrator. */
	public static void jobSaved() {
		sched_touched = true;
		Orch o = JobBroker.orch;
		if (o != null) {
			o.schedulesChanged();
		}
	}

	static Object jobLock(String path) {
		return JobFilesHandler.writeLock(path);
	}

	static final String[] SCHED_FIELDS = {"scheduleType", "scheduleTime",
			"dailyAmount", "weeklyAmount", "weekDays",
			"monthlyAmount", "monthDays", "minutelyAmount", "lastRun", "enabled",
			"nextRun", "scheduleAlign", "scheduleSpread"};

	/** Read the schedule files, reading again only the ones that changed.
	 * Jobs no longer scheduled leave with a version of their own, which is
	 * how deltas report them gone. */
	static synchronized void scanSchedules() {
		long now = System.currentTimeMillis();
		// With nothing written, scan at most every 10 seconds.
		if (!sched_touched && now - sched_scanned < 10000) {
			return;
		}
		sched_touched = false;
		sched_scanned = now;
		Set<String> seen = new HashSet<>();
		Vector jobs = JobScheduler.getJobList(false);
		for (int x = 0; x < jobs.size(); x++) {
			File_S dir = (File_S) jobs.elementAt(x);
			// Job folders whose names start with "_" are never scheduled from here.
			if (dir.getName().startsWith("_")) continue;
			String name = JobScheduler.jobName(dir);
			File_S f = new File_S(dir.getPath() + "/job.XML");
			long mt = f.lastModified(), len = f.length();
			SchedFile sf = sched_files.get(name);
			// A file is read again only when its modification time or size differs from the last
			// scan.
			if (sf == null || sf.mtime != mt || sf.length != len) {
				Properties p = null;
				try {
					// The writers' lock, so a file is not read while it is being written.
					synchronized (jobLock(f.getPath())) {
						p = (Properties) JobFilesHandler.readXMLObject(f.getPath());
					}
				} catch (Exception e) {
					branevik.handlers.Log.log("JOB_SCHEDULER", 1, e);
				}
				if (p == null) {
					// Unreadable now: keep the old view instead of dropping the job.
					if (sf != null) seen.add(name);
					continue;
				}
				Properties fields = new Properties();
				for (String k : SCHED_FIELDS) {
					if (p.containsKey(k)) fields.put(k, p.getProperty(k, ""));
				}
				// A job that is not scheduled is not marked seen. If it was listed before, the
				// loop below moves it to the gone list.
				if (JobCalendar.scheduled(fields)) {
					if (sf == null) sf = new SchedFile();
					sf.mtime = mt;
					sf.length = len;
					// Only a change of the fields makes a new version.
					if (sf.fields == null || !sf.fields.equals(fields)) {
						sf.fields = fields;
						// A new version only when the schedule fields changed. A job that comes
						// back is taken out of the gone list so deltas do not report it gone.
						sf.version = ++sched_version;
						sched_gone.remove(name);
					}
					sched_files.put(name, sf);
					seen.add(name);
				}
			} else {
				seen.add(name);
			}
		}
		for (String name : new ArrayList<>(sched_files.keySet())) {
			if (seen.contains(name)) continue;
			sched_files.remove(name);
			// A removed job gets a version of its own, so a delta newer than it reports the job
			// gone.
			sched_gone.put(name, ++sched_version);
		}
	}

	@Override
	public java.util.Map scheduleList(long since, String after, int max) {
		scanSchedules();
		// Same lock as the static synchronized scanSchedules, so a page never sees a scan half
		// done.
		synchronized (JobHost.class) {
			// A cursor from before this server started, or from elsewhere, gets everything.
			boolean full = since < sched_base || since > sched_version;
			LinkedHashMap jobs = new LinkedHashMap();
			String last = "";
			boolean more = false;
			// Pages run in job-name order and start after `after`, exclusive. When more is true,
			// the caller passes the returned after back in.
			for (java.util.Map.Entry<String, SchedFile> e : sched_files.tailMap(after == null ? "" : after, false).entrySet()) {
				if (!full && e.getValue().version <= since) continue;
				// A max below 1 still returns one job per page.
				if (jobs.size() >= Math.max(1, max)) {
					more = true;
					break;
				}
				jobs.put(e.getKey(), new LinkedHashMap(e.getValue().fields));
				last = e.getKey();
			}
			ArrayList gone = new ArrayList();
			// Gone names go only with deltas; on a full list, any job not listed is gone.
			if (!full) {
				for (java.util.Map.Entry<String, Long> g : sched_gone.entrySet()) {
					if (g.getValue() > since) gone.add(g.getKey());
				}
			}
			// `after` is the last job of this page, where a next page starts.
			return Values.of("version", sched_version,
					"source", System.getProperty("crushmft.hostname", "") + "@" + sched_base,
					"full", full, "jobs", jobs, "gone", gone, "more", more, "after", last);
		}
	}

	@Override
	public String fireSchedule(String job, long due, boolean catch_up) {
		if (!JobScheduler.started) {
			return "held: the server is starting";
		}
		String gate = JobScheduler.gate();
		if (gate != null) {
			return "skipped: " + gate;
		}
		// The property defaults to "true" here, unlike in masterNode. When the cluster property is
		// unset, a cluster-configured server still fires.
		if (ServerStatus.isServerBeatConfigured() && System.getProperty("serverbeat.current_master", "true").equals("false")) {
			return "skipped: this server is not the ServerBeat master";
		}
		if (!Licensing.has(Feature.JOBS)) {
			return "skipped: " + Licensing.refused(Feature.JOBS, "the job scheduler");
		}
		Properties p;
		try {
			p = job(job);
		} catch (Exception e) {
			return "held: the job file is not readable: " + e.getMessage();
		}
		if (p == null) {
			return "skipped: no such job";
		}
		// The enabled test the local path uses.
		String enabled = JobScheduler.resolveEnabled(job, p);
		// Compared after trimming and without regard to case: " TRUE " is enabled.
		if (!enabled.trim().equalsIgnoreCase("true")) {
			return "skipped: not enabled (" + enabled + ")";
		}
		Log.log("JOB_SCHEDULER", 0, "Scheduled to run:" + job + (catch_up
				? " (caught up: it was due at " + new java.util.Date(due) + ")" : ""));
		final Properties p2 = p;
		try {
			Worker.startWorker(new Runnable() {
				@Override
				public void run() {
					JobScheduler.runSchedule(p2);
				}
			}, "Scheduled job " + job);
		} catch (Exception e) {
			return "held: " + e.getMessage();
		}
		return "fired";
	}

	@Override
	public void endSchedule(String job) {
		// Read again under the writers' lock, so a newer write is not overwritten.
		String path = ServerStatus.SG("jobs_location") + "jobs/" + Common.dots(job) + "/job.XML";
		String last_run;
		long lr;
		// The job is read and rewritten inside the writers' lock. lastRun is only parsed after the
		// lock is released.
		synchronized (jobLock(path)) {
			Properties p = (Properties) JobFilesHandler.readXMLObject(path);
			if (p == null) {
				return;
			}
			last_run = p.getProperty("lastRun", "0");
			p.put("enabled", "false");
			JobFilesHandler.writeXMLObject(path, p, "job");
			lr = 0;
		}
		try {
			// An unparsable lastRun leaves lr at 0, so the log shows the start of the epoch.
			lr = Long.parseLong(last_run.trim());
		} catch (Exception e) {
		}
		Log.log("JOB_SCHEDULER", 0, "Disabling job because scheduled lastRun time is in the past now:" + job
				+ ": The job was set to never run again after " + new java.util.Date(lr) + ".");
	}

	// The orchestrator's schedules, fetched at most every 5 seconds.
	static Map next_runs = new LinkedHashMap();
	static long next_runs_at = 0;

	/** One job's next scheduled run (milliseconds, as text), or dflt when
	 * it is not known. */
	public static String nextRun(String job, String dflt) {
		try {
			// Fetched at most every 5 s. While no orchestrator runs, the old map is kept and each
			// call tries again.
			if (System.currentTimeMillis() - next_runs_at > 5000) {
				Orch o = JobBroker.orch;
				if (o != null) {
					next_runs = o.schedules();
					next_runs_at = System.currentTimeMillis();
				}
			}
			Object v = next_runs.get(job);
			if (!(v instanceof Map)) {
				return dflt;
			}
			long next = Values.n((Map) v, "next", 0);
			// A job the orchestrator knows without a next run gives "", not dflt.
			return next > 0 ? "" + next : "";
		} catch (Throwable e) {
			return dflt;
		}
	}

	@Override
	public Object service(String run, boolean known, java.util.Map authority, java.util.Map profileRule, String service, String method, Map args) throws Exception {
		// Counted for every call, checks included.
		calls.incrementAndGet();
		// A check that the host answers.
		if (service.equals("host") && method.equals("check")) {
			return "answered by the server " + System.getProperty("crushmft.hostname", "");
		}
		return JobServices.call(run, known, authority, profileRule, service, method, args);
	}

	@Override
	public void serviceNotice(String run, boolean known, java.util.Map authority, String service, String method, Map args) {
		// Nothing waits on a notice: it is worked on in the background.
		try {
			// Errors are only logged; the orchestrator has already gone on.
			Worker.startWorker(() -> {
				try {
					JobServices.call(run, known, authority, service, method, args);
				} catch (Throwable e) {
					branevik.handlers.Log.log("JOB_SCHEDULER", 1, "Job engine notice " + service + "." + method + " of run " + run + ": " + e);
				}
			}, "JobHost:notice " + service + "." + method);
		} catch (Throwable e) {
			branevik.handlers.Log.log("JOB_SCHEDULER", 1, e);
		}
	}

	// When each alert type last ran its alerts.
	static final java.util.concurrent.ConcurrentHashMap<String, Long> alerted = new java.util.concurrent.ConcurrentHashMap<>();

	@Override
	public void alert(String type, String text, Map details) {
		Log.log("SERVER", 0, "Job engines: " + text);
		// One alert of a type per minute.
		long now = System.currentTimeMillis();
		Long last = alerted.get(type);
		// The message is always logged above. Only the alerts are held to one a minute per type.
		if (last != null && now - last < 60000) {
			return;
		}
		alerted.put(type, now);
		try {
			java.util.Properties info = new java.util.Properties();
			info.put("alert_type", type);
			info.put("alert_sub_type", "job_engine");
			info.put("alert_msg", text);
			if (details != null) {
				for (String k : new String[]{"run", "job", "engine", "runner", "reason", "suspect", "heap_mb"}) {
					if (details.get(k) != null) info.put("alert_" + k, String.valueOf(details.get(k)));
				}
			}
			if (ServerStatus.thisObj != null) ServerStatus.thisObj.runAlerts(type, info, null, null);
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 1, e);
		}
	}

	@Override
	public void engineLog(String engine_id, List lines) {
		Vector log = Common.log;
		for (int x = 0; x < lines.size(); x++) {
			Object o = Values.legacy(lines.get(x));
			if (!(o instanceof java.util.Properties)) continue;
			java.util.Properties line = (java.util.Properties) o;
			// Lines go to the server's log queue when it exists, and are written directly
			// otherwise.
			if (log != null) {
				log.addElement(line);
			} else {
				branevik.handlers.Log.log(line.getProperty("tag", "SERVER"),
						Integer.parseInt(line.getProperty("level", "0")), line.getProperty("data", ""));
			}
		}
	}

	@Override
	public java.util.Map runnerSettings() {
		return (java.util.Map) JobServices.plain(JobServices.runnerSettings());
	}

	@Override
	public void ended(RunRecord r) {
		// Add the finished run's history file to the cache.
		try {
			// Only a history file that exists is cached.
			if (r.history != null && !r.history.equals("") && new File(r.history).exists()) {
				JobFilesHandler.addToCache(r.history, null);
			}
		} catch (Throwable e) {
			branevik.handlers.Log.log("JOB_SCHEDULER", 1, e);
		}
	}

	/** Every 2 seconds: push changed job_engine_* settings to the
	 * orchestrator, and the stats of each online engine's shared runner to
	 * the job JVM meters. Ends when the orchestrator is gone or replaced. */
	static void statsLoop() {
		Orch mine = JobBroker.orch;
		// Starts from the current settings, so only changes made after the loop starts are pushed.
		java.util.Properties pushed = engineSettings();
		while (true) {
			try {
				Thread.sleep(2000);
				Orch o = JobBroker.orch;
				if (o == null || o != mine) return;
				java.util.Properties now = engineSettings();
				if (!now.equals(pushed)) {
					// Removed settings are sent as empty.
					java.util.Properties changes = new java.util.Properties();
					for (Object k : pushed.keySet()) {
						// A setting removed since the last push goes out as an empty value, which
						// clears it on the engines.
						if (!now.containsKey(k)) changes.put(k, "");
					}
					changes.putAll(now);
					o.reconfigure(changes);
					pushed = now;
				}
				// Only engines online and heard from in the last 10 seconds.
				for (EngineRef e : o.engineList()) {
					java.util.Map beat = e.beat;
					// Only engines that are online and were heard from in the last 10 s are
					// reported.
					if (!e.state.equals("online") || System.currentTimeMillis() - e.last_heard > 10000) {
						continue;
					}
					// The shared runner that is not draining.
					java.util.List runners = Values.list(beat, "runners");
					java.util.Map r = null;
					// If more than one shared runner is not draining, the last one listed is used.
					for (Object x : runners) {
						if ("shared".equals(((java.util.Map) x).get("kind")) && !Values.b((java.util.Map) x, "draining")) {
							r = (java.util.Map) x;
						}
					}
					if (r == null) continue;
					long max = Values.n(r, "heap_max", 0);
					long used = Values.n(r, "heap_used", 0);
					java.util.Properties p = new java.util.Properties();
					p.put("job_host", e.local ? "127.0.0.1" : e.name);
					p.put("job_broker_port", "0");
					p.put("job_stats_updated", "" + System.currentTimeMillis());
					p.put("job_ram_max", "" + max);
					// For example, a heap_max of 1024 and a heap_used of 300 report 724 free.
					p.put("job_ram_free", "" + (max - used));
					p.put("job_ram_used", "" + used);
					p.put("job_thread_pool_available", "0");
					p.put("job_thread_pool_busy", "" + Values.n(r, "threads", 0));
					// Not reported by the engines; 0 reads as unknown.
					p.put("job_server_cpu", "0");
					p.put("job_os_cpu", "0");
					p.put("job_open_files", "0");
					p.put("job_max_open_files", "0");
					p.put("job_gc_time", "" + Values.n(r, "gc_share", 0));
					// Without heap_held, held is reported as the heap in use.
					p.put("job_ram_held", "" + Values.n(r, "heap_held", used));
					p.put("job_level", Values.s(r, "level", "green"));
					TaskBridge.updateJobJVMStats(p);
				}
			} catch (InterruptedException ie) {
				return;
			} catch (Throwable t) {
				branevik.handlers.Log.log("SERVER", 1, t);
			}
		}
	}

	/** A sentence on what the job engines cannot do right now, or empty
	 * when they look healthy. */
	public static String degraded() {
		Orch o = JobBroker.orch;
		if (o == null) return "";
		try {
			for (EngineRef e : o.engineList()) {
				if ("not answering".equals(e.state)) return "Job engine " + e.name + " is not answering.";
				if ("red".equals(Values.s(e.beat, "level"))) return "Job engine " + e.name + " is short of memory.";
			}
			// A run waiting more than ten minutes for an engine.
			long now = System.currentTimeMillis();
			for (java.util.Map w : o.waiting()) {
				// A waiting run without wait_since counts as waiting since now, so it never
				// reaches the 10-minute mark.
				if (Values.n(w, "wait_since", now) < now - 600000) {
					return "Run " + Values.s(w, "id") + " of job " + Values.s(w, "job") + " has waited more than 10 minutes for an engine: " + Values.s(w, "wait_reason");
				}
			}
		} catch (Throwable e) {
			branevik.handlers.Log.log("SERVER", 2, e);
		}
		return "";
	}

	/** Resume runs left in inprogress/ that the orchestrator does not know
	 * and that nothing has touched for resume_idle_job_delay seconds. */
	static void adopt() {
		Orch o = JobBroker.orch;
		if (o == null) return;
		long idle = 1000L * (ServerStatus.IG("resume_idle_job_delay") > 0 ? ServerStatus.IG("resume_idle_job_delay") : 120);
		Vector jobs = JobScheduler.getJobList(true);
		// Each run id is taken once, even when it shows in several folders.
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (int x = 0; x < jobs.size(); x++) {
			File_S f = (File_S) jobs.elementAt(x);
			File_S dir = new File_S(f.getPath() + "/inprogress/");
			File_S[] ids = dir.exists() ? dir.listFiles() : null;
			for (int xx = 0; ids != null && xx < ids.length; xx++) {
				String n = ids[xx].getName();
				// Not _new.XML files, nor dot files.
				if (!n.toUpperCase().endsWith(".XML") || n.endsWith("_new.XML") || n.startsWith(".")) continue;
				String id = n.substring(0, n.lastIndexOf("."));
				// The id is added to seen first, so a second file with the same id is skipped even
				// when this one is not resumed.
				if (!seen.add(id) || o.run(id) != null || o.endedRun(id) != null) continue;
				long modified = ids[xx].lastModified();
				// Skipped when the time is unknown (0), when the file was touched within the idle
				// window, or when the job itself has no job.XML.
				if (modified <= 0 || System.currentTimeMillis() - modified < idle || !new File_S(f.getPath() + "/job.XML").exists()) continue;
				// Mark the file into the future, so it is not taken again meanwhile.
				if (!ids[xx].setLastModified(System.currentTimeMillis() + idle)) continue;
				branevik.handlers.Log.log("SERVER", 0, "Resuming a run left on disk: " + ids[xx]);
				AdminControls.startJob(f, true, new StringBuffer(id), null);
			}
		}
	}
}
