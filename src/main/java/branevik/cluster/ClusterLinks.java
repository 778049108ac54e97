/*
 * Keeps one TLS link to each other cluster member and reports how each one stands. A loop thread
 * calls tick about once a second: it dials members whose link is down once their back-off has
 * passed, drops links to nodes no longer listed, sends a heartbeat every 3 s and times a ping
 * every 15 s. Dialled sockets (dial) and sockets caught by the cluster port (accepted) both go
 * through attach, which settles duplicates, routes incoming frames by type and runs hello on the
 * work pool; only a hello that matches cluster ids marks the link ready. Closure returns through
 * closed, which removes the link and schedules a redial unless the link was replaced. The last,
 * next_dial and tries maps are guarded by this object's lock, and dialling by its own lock.
 */
package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.job.link.CallClient;
import com.branevik.job.link.CallException;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLSocket;

public class ClusterLinks {
	/** Greeting a dialler writes after the handshake: tells this listener it is a link, not replication. */
	public static final byte[] MAGIC = {'C', 'L', 'U', '1'};

	/**
	 * Back-off after failed dial rounds, indexed by the node's count in tries and capped at the
	 * last entry: the first failure waits 5 s, the fourth and every later one waits 30 s.
	 */
	static final long[] DELAYS = {5000, 10000, 20000, 30000};
	/**
	 * Both periods are checked only when tick runs, so the real spacing can be up to about one
	 * second longer than these values.
	 */
	static final long BEAT_MS = 3000;
	static final long PING_MS = 15000;
	/**
	 * 900 KiB (921,600 bytes) is the most broadcastStatus lets an encoded status notice grow to
	 * before it drops records.
	 */
	static final int MAX_NOTICE = 900 * 1024;

	/**
	 * Sends the link library's messages to the server log with a "Cluster: " prefix; the Throwable
	 * form logs only its toString, with no stack trace.
	 */
	static final LinkLog LOG = new LinkLog() {
		@Override
		public void log(int level, String text) {
			Common.log("SERVER", level, "Cluster: " + text);
		}

		@Override
		public void log(int level, Throwable t) {
			Common.log("SERVER", level, "Cluster: " + t);
		}
	};

	/**
	 * One connection to one peer node. It pairs a CallClient for this server's calls with a
	 * CallServer that answers the peer's calls; attach binds both to the connection.
	 */
	public class Link {
		public final String node;
		final Connection c;
		final CallClient calls;
		final CallServer serves;
		public final boolean dialled;
		public final String address;
		/**
		 * Creation time, which states() reports as the age of an up link.
		 */
		public final long since = System.currentTimeMillis();
		/**
		 * Stays -1 until the first ping succeeds.
		 */
		public volatile long rtt = -1;
		public volatile boolean ready = false;
		// Superseded by a newer link, or dropped on purpose: its closure must not put the node down.
		volatile boolean replaced = false;
		// What the peer reported in its hello.
		public volatile String peer_boot = "";
		public volatile String peer_version = "";
		public volatile String peer_name = "";

		Link(String node, Connection c, boolean dialled, String address) {
			this.node = node;
			this.c = c;
			this.dialled = dialled;
			this.address = address;
			this.calls = new CallClient(LOG);
			this.calls.max_open = 32;
			this.calls.max_per_run = 32;
			// Captured because "this" inside the anonymous Service would mean the Service rather
			// than the Link.
			Link self = this;
			// Each call the peer makes reaches Cluster.serve with this link, the method name from
			// key "m" and the argument map from key "a".
			this.serves = new CallServer(new CallServer.Service() {
				@Override
				public Object call(Map call) throws Exception {
					return Cluster.serve(self, Values.s(call, "m"), Values.map(call, "a"));
				}
			}, 8, LOG);
		}

		public boolean open() {
			return c.isOpen();
		}

		public Object call(String method, Map args, boolean changes, long silence_ms) throws CallException {
			return this.calls.call("", "cluster", method, args, changes, null, silence_ms);
		}

		public boolean notice(Map body) {
			// Frame type 516 is the notice type, which the peer's attach handler sends to
			// Cluster.notice.
			return c.sendQuiet(516, body);
		}

		@Override
		public String toString() {
			return "cluster link to " + this.node + " (" + this.address + (this.dialled ? ", dialled" : ", accepted") + ")";
		}
	}

	/** Last state seen for a node, and why it broke: states() reports it. */
	static class Last {
		String state = "never";
		long since = System.currentTimeMillis();
		String error = "";
	}

	/**
	 * Node id to current Link. attach and closed change it under this object's lock; tick, stop
	 * and drop remove entries through the concurrent map alone.
	 */
	final ConcurrentHashMap links = new ConcurrentHashMap();
	final HashMap<String, Last> last = new HashMap<>();
	/**
	 * Node id to the earliest time, in epoch ms, that tick may dial it again; a missing entry
	 * means it may dial now.
	 */
	final HashMap next_dial = new HashMap();
	/**
	 * Failed dial rounds in a row per node, cleared by a successful dial; picks the entry of
	 * DELAYS.
	 */
	final HashMap<String, Integer> tries = new HashMap<>();
	/**
	 * Node ids with a dial running on the work pool, so a slow dial is not started twice by later
	 * ticks.
	 */
	final HashSet dialling = new HashSet();
	/**
	 * Daemon pool for dials, pings, hellos, notices and member syncs, so none of them blocks the
	 * loop thread or a connection's frame handler.
	 */
	final ExecutorService work = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cluster-link-work");
			t.setDaemon(true);
			return t;
		}
	});
	volatile boolean running = false;
	Thread loop = null;
	/**
	 * last_beat and last_ping are read and written only by the loop thread.
	 */
	long last_beat = 0;
	long last_ping = 0;

	// ------------------------------------------------------------------ Lifecycle

	public synchronized void start() {
		if (this.running) {
			return;
		}
		this.running = true;
		this.loop = new Thread(new Runnable() {
			@Override
			public void run() {
				while (ClusterLinks.this.running) {
					try {
						tick();
					} catch (Throwable t) {
						LOG.log(1, t);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "cluster-links");
		this.loop.setDaemon(true);
		this.loop.start();
	}

	public void stop() {
		this.running = false;
		if (this.loop != null) {
			this.loop.interrupt();
		}
		Iterator it = this.links.values().iterator();
		while (it.hasNext()) {
			Link l = (Link)it.next();
			// Marked replaced before bye so that closed neither records the node as down nor
			// schedules a redial.
			l.replaced = true;
			l.c.bye("this server left the cluster link");
		}
		this.links.clear();
	}

	// ------------------------------------------------------------------ The loop

	void tick() {
		long now = System.currentTimeMillis();
		NodeIdentity me = NodeIdentity.existing();
		// Without an identity, a cluster store, or after leaving, nothing is done and links that
		// are already open are left alone.
		if (me == null) {
			return;
		}
		ClusterStore store = ClusterStore.own();
		if (!store.exists() || store.local("left", "false").equals("true")) {
			return;
		}
		Vector servers = store.servers();

		// Dial every other member whose link is down and whose back-off has passed.
		HashSet wanted = new HashSet();
		for (int x = 0; x < servers.size(); x++) {
			final Member m = (Member)servers.elementAt(x);
			if (m.node_id.equals(me.id)) {
				continue;
			}
			wanted.add(m.node_id);
			Link l = (Link)this.links.get(m.node_id);
			// An open link is left alone even if its hello has not finished.
			if (l != null && l.open()) {
				continue;
			}
			Long due;
			// Read under the lock because dial and closed write next_dial from other threads.
			synchronized (this) {
				due = (Long)this.next_dial.get(m.node_id);
			}
			if (due != null && due.longValue() > now) {
				continue;
			}
			// Checking and adding in one block stops two ticks from both starting a dial; the
			// finally below frees the slot even when dial throws.
			synchronized (this.dialling) {
				if (this.dialling.contains(m.node_id)) {
					continue;
				}
				this.dialling.add(m.node_id);
			}
			this.work.execute(new Runnable() {
				@Override
				public void run() {
					try {
						dial(m);
					} finally {
						synchronized (ClusterLinks.this.dialling) {
							ClusterLinks.this.dialling.remove(m.node_id);
						}
					}
				}
			});
		}

		// Links to nodes that are no longer in the cluster are dropped.
		Iterator it = this.links.values().iterator();
		while (it.hasNext()) {
			Link l = (Link)it.next();
			if (!wanted.contains(l.node)) {
				l.replaced = true;
				l.c.bye("no longer a member");
				it.remove();
			}
		}

		// The heartbeat, frame type 18 with an empty body, goes to every link in the map, ready or
		// not.
		if (now - this.last_beat >= BEAT_MS) {
			this.last_beat = now;
			it = this.links.values().iterator();
			while (it.hasNext()) {
				((Link)it.next()).c.sendQuiet(18, new LinkedHashMap());
			}
		}

		if (now - this.last_ping >= PING_MS) {
			this.last_ping = now;
			it = this.links.values().iterator();
			while (it.hasNext()) {
				final Link l = (Link)it.next();
				// Only ready links are pinged. rtt changes only when a ping succeeds, so a failed
				// ping leaves the previous value.
				if (!l.ready) {
					continue;
				}
				this.work.execute(new Runnable() {
					@Override
					public void run() {
						long t0 = System.currentTimeMillis();
						try {
							l.call("link.ping", new LinkedHashMap(), false, 10 * 1000);
							l.rtt = System.currentTimeMillis() - t0;
						} catch (CallException e) {
						}
					}
				});
			}
		}
	}

	// ------------------------------------------------------------------ Dialling

	void dial(Member m) {
		ClusterStore store = ClusterStore.own();
		// The address that worked last time is tried first.
		ArrayList addresses = new ArrayList();
		String worked = store.local("address." + m.node_id, "");
		if (!worked.equals("")) {
			addresses.add(worked);
		}
		String[] list = m.addresses.split(",");
		for (int x = 0; x < list.length; x++) {
			String a = list[x].trim();
			if (!a.equals("") && !addresses.contains(a)) {
				addresses.add(a);
			}
		}
		// When entries exist but none has a usable host:port form, error stays empty, so the round
		// counts as failed but nothing is logged.
		String error = addresses.size() == 0? "the member list names no address for it": "";
		for (int x = 0; x < addresses.size() && this.running; x++) {
			String a = (String)addresses.get(x);
			// The last colon is used so IPv6 works: "[::1]:7800" gives host "[::1]", then "::1"
			// below, and port 7800.
			int colon = a.lastIndexOf(':');
			if (colon <= 0) {
				continue;
			}
			String host = a.substring(0, colon);
			if (host.startsWith("[") && host.endsWith("]")) {
				host = host.substring(1, host.length() - 1);
			}
			SSLSocket s = null;
			try {
				int port = Integer.parseInt(a.substring(colon + 1).trim());
				s = ClusterTls.dial(host, port, 10 * 1000);
				// The peer's certificate must prove it is this node.
				ClusterTrust.require(s, ClusterTrust.LINK, m.node_id);
				OutputStream out = s.getOutputStream();
				out.write(MAGIC);
				out.flush();
				// The read timeout is removed so an idle link is not closed by the socket.
				s.setSoTimeout(0);
				Connection c = Connection.trusted(Transport.socket(s), m.node_id, LOG);
				// Failing to save the address is ignored; the link still comes up.
				if (!a.equals(worked)) {
					try {
						store.setLocal("address." + m.node_id, a);
					} catch (Exception e) {
					}
				}
				// A successful dial clears the node's back-off before the link is attached.
				synchronized (this) {
					this.tries.remove(m.node_id);
					this.next_dial.remove(m.node_id);
				}
				attach(m, c, true, a);
				return;
			} catch (Exception e) {
				// Any failure (bad port, connect, trust check, write) closes the socket, keeps the
				// message as the error and moves on to the next address.
				ClusterTrust.close(s);
				error = a + ": " + (e.getMessage() == null? e.toString(): e.getMessage());
			}
		}
		// Reached when every address failed or running turned false. Example: n=0 waits 5000 ms,
		// n=3 waits 30000 ms, and n=7 uses min(7, 3)=3, so also 30000 ms.
		synchronized (this) {
			int n = this.tries.containsKey(m.node_id)? ((Integer)this.tries.get(m.node_id)).intValue(): 0;
			this.tries.put(m.node_id, n + 1);
			this.next_dial.put(m.node_id, System.currentTimeMillis() + DELAYS[Math.min(n, DELAYS.length - 1)]);
			note(m.node_id, "down", error);
		}
		if (error.length() > 0) {
			LOG.log(2, "could not reach " + m.name + " (" + m.node_id + "): " + error);
		}
	}

	// ------------------------------------------------------------------ Accepting

	/** A dial caught by the cluster port: the handshake and the certificate check are done, so
	 * {@code m} is the member the certificate proves this to be. */
	public void accepted(SSLSocket s, Member m) throws IOException {
		// Clears the read timeout that the cluster port set for the handshake; the recorded
		// address is the peer's IP only, without a port.
		s.setSoTimeout(0);
		Connection c = Connection.trusted(Transport.socket(s), m.node_id, LOG);
		String address = s.getInetAddress() == null? "": s.getInetAddress().getHostAddress();
		attach(m, c, false, address);
	}

	// ------------------------------------------------------------------ Attaching

	void attach(Member m, Connection c, boolean dialled, String address) {
		NodeIdentity me = NodeIdentity.existing();
		final Link link = new Link(m.node_id, c, dialled, address);
		synchronized (this) {
			Link old = (Link)this.links.get(m.node_id);
			if (old != null && old.open()) {
				// Two links to one node: which one stays is decided from the two node ids, so both ends agree.
				boolean keep_new = old.dialled == dialled || me != null && (me.id.compareTo(m.node_id) < 0) == dialled;
				if (!keep_new) {
					c.close("duplicate: a link to " + m.node_id + " is open already");
					return;
				}
				// Marked replaced first, so its closure neither notes the node down nor, since
				// closed removes only its own entry, evicts the new link.
				old.replaced = true;
				old.c.bye("duplicate");
			}
			this.links.put(m.node_id, link);
			// Noted up before hello; states() still reports the node as not up until ready is set.
			note(m.node_id, "up", "");
		}
		// Closed when ClusterTrust lets go of the node.
		ClusterTrust.hold(m.node_id, new Closeable() {
			@Override
			public void close() {
				link.c.close("the node was removed from the cluster");
			}
		});
		// Both are attached before start, so frames that arrive at once already have a handler.
		link.calls.attach(c);
		link.serves.attach(c);
		c.start(new Connection.Handler() {
			@Override
			public void frame(Connection conn, int type, Map body) {
				// 512 is a call from the peer, 515 a cancel of one, 514 a reply to this server's
				// call and 513 an alive for it; every other type, the heartbeat included, is
				// ignored here.
				if (type == 512) {
					link.serves.call(body);
				} else if (type == 515) {
					link.serves.cancel(body);
				} else if (type == 514) {
					link.calls.reply(body);
				} else if (type == 513) {
					link.calls.alive(body);
				} else if (type == 516) {
					// A notice is handled on the work pool so it does not hold up the link's other frames.
					ClusterLinks.this.work.execute(new Runnable() {
						@Override
						public void run() {
							try {
								Cluster.notice(link, body);
							} catch (Throwable t) {
								LOG.log(1, t);
							}
						}
					});
				}
			}

			@Override
			public void closed(Connection conn, String why) {
				ClusterLinks.this.closed(link, why);
			}
		});
		LOG.log(0, "linked with " + m.name + " (" + m.node_id + ", " + m.fingerprint() + ") at " + address + (dialled? ", dialled by this server": ", dialled by it"));
		// hello runs on the pool because it waits up to 15 s for the reply.
		this.work.execute(new Runnable() {
			@Override
			public void run() {
				hello(link, m);
			}
		});
	}

	void hello(Link link, Member m) {
		try {
			Object o = link.call("link.hello", Cluster.helloBody(), false, 15 * 1000);
			// A reply that is not a map is read as an empty map.
			Map r = o instanceof Map? (Map)o: new LinkedHashMap();
			String theirs = Values.s(r, "cluster_id");
			if (!theirs.equals(ClusterStore.own().clusterId())) {
				// A node of another cluster is not linked.
				note(m.node_id, "down", "it is in another cluster (" + Values.s(r, "cluster_name") + ")");
				link.c.bye("another cluster");
				return;
			}
			link.peer_boot = Values.s(r, "boot");
			link.peer_version = Values.s(r, "version");
			link.peer_name = Values.s(r, "name");
			// A differing member-list hash triggers a member sync before the link is marked ready.
			if (!Values.s(r, "members_hash").equals(ClusterStore.own().hash())) {
				Cluster.syncMembers(link);
			}
			link.ready = true;
			Cluster.linkReady(link);
		} catch (Exception e) {
			LOG.log(1, "the first exchange with " + m.name + " failed: " + e.getMessage());
			note(m.node_id, "down", "the first exchange failed: " + e.getMessage());
			link.c.close("hello failed");
		}
	}

	/**
	 * The library objects are detached and stopped before the map is touched.
	 */
	void closed(Link link, String why) {
		link.calls.detach(link.c);
		link.serves.detach(link.c);
		link.serves.stop();
		synchronized (this) {
			// Removed only if the map still holds this Link, so closing a superseded link never
			// evicts its successor.
			if (this.links.get(link.node) == link) {
				this.links.remove(link.node);
			}
			if (!link.replaced) {
				note(link.node, "down", why);
				// An unplanned close waits DELAYS[0], 5 s, before the redial and leaves tries
				// unchanged.
				this.next_dial.put(link.node, System.currentTimeMillis() + DELAYS[0]);
			}
		}
		if (!link.replaced) {
			LOG.log(0, "the link with " + link.node + " closed: " + why);
		}
	}

	/**
	 * since moves only when the state changes. "up" clears the error; any other state keeps the
	 * previous error when given a blank one. Example: down "timeout", then down "" keeps "timeout"
	 * and the first since.
	 */
	synchronized void note(String node, String state, String error) {
		Last l = this.last.get(node);
		if (l == null) {
			l = new Last();
			this.last.put(node, l);
		}
		if (!l.state.equals(state)) {
			l.since = System.currentTimeMillis();
		}
		l.state = state;
		if (state.equals("up")) {
			l.error = "";
		} else if (error != null && !error.equals("")) {
			l.error = error;
		}
	}

	// ------------------------------------------------------------------ Access

	public Link get(String node) {
		Link l = (Link)this.links.get(node);
		// A link that has closed but is still in the map reads as absent.
		return l != null && l.open()? l: null;
	}

	public boolean up(String node) {
		Link l = get(node);
		return l != null && l.ready;
	}

	/**
	 * Returns a snapshot of links that are both ready and open.
	 */
	public List ready() {
		ArrayList out = new ArrayList();
		java.util.Iterator it = this.links.values().iterator();
		while (it.hasNext()) {
			Link l = (Link)it.next();
			if (l.ready && l.open()) {
				out.add(l);
			}
		}
		return out;
	}

	public Object call(String node, String method, Map args, boolean changes, long silence_ms) throws CallException {
		Link l = get(node);
		if (l == null || !l.ready) {
			// A missing, closed or not-yet-ready link fails fast with "no_link" instead of
			// waiting.
			throw new CallException("no_link", "there is no link to " + node + " right now");
		}
		return l.call(method, args, changes, silence_ms);
	}

	/**
	 * Gives one entry per listed member other than this server. A ready link reports live values;
	 * otherwise a stored "up" shows as "down", which also covers a link that is open but still in
	 * hello, and since_ms is -1 for a node never seen.
	 */
	public synchronized List states() {
		ArrayList out = new ArrayList();
		NodeIdentity me = NodeIdentity.existing();
		Vector servers = ClusterStore.own().servers();
		long now = System.currentTimeMillis();
		for (int x = 0; x < servers.size(); x++) {
			Member m = (Member)servers.elementAt(x);
			if (me != null && m.node_id.equals(me.id)) {
				continue;
			}
			Link l = get(m.node_id);
			Last last_state = (Last)this.last.get(m.node_id);
			LinkedHashMap s = new LinkedHashMap();
			s.put("node", m.node_id);
			if (l != null && l.ready) {
				s.put("state", "up");
				s.put("since_ms", now - l.since);
				s.put("rtt_ms", l.rtt);
				s.put("dialled_by_me", l.dialled);
				s.put("address", l.address);
				s.put("error", "");
			} else {
				// A link that was up and is down is reported apart from one that was never made.
				s.put("state", last_state == null? "never": last_state.state.equals("up")? "down": last_state.state);
				s.put("since_ms", last_state == null? -1L: now - last_state.since);
				s.put("rtt_ms", -1L);
				s.put("dialled_by_me", Boolean.FALSE);
				s.put("address", "");
				s.put("error", last_state == null? "": ClusterStatus.text(last_state.error));
			}
			out.add(s);
		}
		return out;
	}

	/** Builds and sends this server's status to every ready link, within the notice size limit. */
	public void broadcastStatus(ClusterView view) {
		java.util.Iterator it = ready().iterator();
		while (it.hasNext()) {
			Link l = (Link)it.next();
			List records = view.outgoing(l.node);
			// Newest first, so truncation drops the oldest records.
			Collections.sort(records, new Comparator() {
				@Override
				public int compare(Object a, Object b) {
					return Long.compare(Values.n((Map)a, "age_ms", 0L), Values.n((Map)b, "age_ms", 0L));
				}
			});
			Map body = Values.of("t", "status",
					"records", records);
			try {
				// Removes the last record and re-encodes until the body fits, but always keeps at
				// least one record, so a lone oversized record is still sent. An encoding failure
				// skips that peer.
				while (records.size() > 1 && Values.encode(body).length > MAX_NOTICE) {
					records.remove(records.size() - 1);
				}
			} catch (java.io.IOException e) {
				continue;
			}
			l.notice(body);
		}
	}

	/** Sends the member list to every ready link. */
	public void pushMembers() {
		java.util.Iterator it = ready().iterator();
		while (it.hasNext()) {
			final Link l = (Link)it.next();
			// Each sync runs on the pool so that one slow peer does not delay the others.
			this.work.execute(new Runnable() {
				@Override
				public void run() {
					Cluster.syncMembers(l);
				}
			});
		}
	}

	/** Drops the link to a node: called when the member is removed. */
	public void drop(String node) {
		// Removed from the map first, so the closed call that bye leads to finds nothing to
		// remove, and replaced stops it from noting the node down. Clearing the state below makes
		// a re-added node show "never" and dial at once.
		Link l = (Link)this.links.remove(node);
		if (l != null) {
			l.replaced = true;
			l.c.bye("removed from the cluster");
		}
		synchronized (this) {
			this.last.remove(node);
			this.next_dial.remove(node);
			this.tries.remove(node);
		}
	}

	/** Resets the dialling back-off, so an old failure does not hold the next try off. */
	public synchronized void dialSoon() {
		// Every down member becomes due, so the next tick, about a second later, dials them all.
		this.next_dial.clear();
		this.tries.clear();
	}
}
