package branevik.handlers;

import branevik.tls.TlsSync;
import branevik.tls.acme.AcmeChallenges;
import com.branevik.client.Worker;

import branevik.cluster.Cluster;
import branevik.cluster.ClusterPort;
import branevik.cluster.ClusterStore;
import branevik.cluster.ClusterTls;
import branevik.cluster.ClusterTrust;
import branevik.cluster.Member;
import branevik.cluster.NodeIdentity;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.RbacJobKey;
import branevik.server.LoginKey;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * Replication between the servers of an HA pair or a cluster: what one server changes (login
 * keys, tokens, roles, settings ...) is sent to the others as messages of an action and a value.
 * The peers are the cluster's other servers, and with legacy trust also the
 * replicate_session_host_port entries. Each peer has a queue and a sender that keeps a connection
 * (TLS unless crushmft.sharedsession.ssl=false) and resends after a failure, so each message
 * arrives at least once. Connections arrive on this server's replication port, or on the cluster
 * port when the two are one. A sender proves itself by its cluster membership, by the
 * replication_auth_token, or by its address in replicated_server_ips. Replication is
 * licence-gated (HA pair or cluster): unlicensed, nothing is sent.
 */
public class SharedSessionReplicated {
	/** the first four bytes of a replication connection */
	public static final byte[] MAGIC = { 'R', 'E', 'P', '1' };
	static final int MAX_FRAME = 64 * 1024 * 1024;
	static final int MAX_QUEUE = 10000;
	/** how far the clock of a sender proving itself with the token may be off */
	static final long PROOF_MS = 10L * 60L * 1000L;

	/** true while replication is licensed */
	public static volatile boolean enterprise_enabled = false;
	/** the peers, host:port */
	public static final Vector remote_host_ports = new Vector();
	/** host:port to its sender */
	public static final Hashtable send_queues = new Hashtable();

	static ServerSocket listener = null;
	/** the sent messages that wait for answers (need_response), by id */
	static final Hashtable waiting = new Hashtable();
	/** the token proofs taken within PROOF_MS, to their time: each is taken once */
	static final Hashtable proofs_taken = new Hashtable();

	static {
		Licensing.addListener(e -> reset_sockets());
	}

	/** this server's replication port */
	public static int bindPort() {
		return Integer.getInteger("crushmft.sharedsession.port", 7800).intValue();
	}

	static boolean ssl() {
		return System.getProperty("crushmft.sharedsession.ssl", "true").equals("true");
	}

	/** the peers the settings and the member list give now */
	static Vector peers() {
		Vector out = new Vector();
		NodeIdentity me = NodeIdentity.existing();
		ClusterStore store = ClusterStore.own();
		boolean members = me != null && store.exists() && !store.local("left", "false").equals("true");
		if (members)
			out.addAll(store.replicationPeers(me.id));
		if (members && store.get("replication_trust", "legacy").equals("pinned"))
			return out;
		String hostname = System.getProperty("crushmft.hostname", "").toUpperCase();
		String[] entries = ServerStatus.SG("replicate_session_host_port").split(",");
		for (int x = 0; x < entries.length; x++) {
			String e = entries[x].trim();
			if (e.equals("") || (!hostname.equals("") && e.toUpperCase().indexOf(hostname) >= 0))
				continue;
			// "x:host:port" names host:port
			String hp = e.split(":").length > 2 ? e.substring(e.indexOf(':') + 1) : e;
			if (!out.contains(hp))
				out.addElement(hp);
		}
		return out;
	}

	/** brings the peers, their senders and the listener into line with the licence, the settings
	 * and the member list. */
	public static synchronized void reset_sockets() {
		enterprise_enabled = Licensing.has(Feature.HA_PAIR) || Licensing.has(Feature.CLUSTER);
		Vector want = enterprise_enabled ? peers() : new Vector();
		Enumeration e = send_queues.keys();
		while (e.hasMoreElements()) {
			String hp = e.nextElement().toString();
			if (!want.contains(hp))
				((Peer) send_queues.remove(hp)).stop();
		}
		for (int x = 0; x < want.size(); x++) {
			String hp = want.elementAt(x).toString();
			if (!send_queues.containsKey(hp)) {
				Peer p = new Peer(hp);
				send_queues.put(hp, p);
				Thread t = new Thread(p, "Replication to " + hp);
				t.setDaemon(true);
				t.start();
			}
		}
		remote_host_ports.clear();
		remote_host_ports.addAll(want);
		ServerStatus.server_info.put("replicated_servers_count", String.valueOf(want.size()));
		listen();
	}

	/** every connection is dropped and made again, and the listener opened again. */
	public static synchronized void reset_sockets_force() {
		Enumeration e = send_queues.elements();
		while (e.hasMoreElements())
			((Peer) e.nextElement()).drop();
		closeListener();
		reset_sockets();
	}

	/** the cluster port listens on the replication port from now on: the own listener closes. */
	public static synchronized void releaseListener() {
		closeListener();
	}

	static void closeListener() {
		if (listener != null) {
			try {
				listener.close();
			} catch (IOException e) {
			}
			listener = null;
		}
	}

	static void listen() {
		if (!enterprise_enabled || remote_host_ports.isEmpty() || ClusterPort.ownsReplicationPort(bindPort()) || bindPort() <= 0) {
			closeListener();
			return;
		}
		if (listener != null)
			return;
		String bind = System.getProperty("crushmft.sharedsession.bindip", "0.0.0.0");
		try {
			ServerSocket opened = null;
			// Up to 10 attempts, 500 ms apart, as ClusterPort: a cluster port that just let the port go may not have freed it yet.
			for (int attempt = 0; opened == null; attempt++) {
				try {
					opened = ssl() ? ClusterTls.serverSocket(bind, bindPort(), 100, ServerStatus.SG("tls_version")) : new ServerSocket(bindPort(), 100, InetAddress.getByName(bind));
				} catch (IOException e) {
					if (attempt >= 9)
						throw e;
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
					}
				}
			}
			final ServerSocket ss = opened;
			listener = ss;
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (!ss.isClosed()) {
						try {
							final Socket s = ss.accept();
							Worker.startWorker(new Runnable() {
								public void run() {
									try {
										accepted(s, null, "REPLICATION");
									} catch (Exception e) {
										Log.log("SERVER", 1, "REPLICATION: a connection from " + s.getInetAddress().getHostAddress() + " ended: " + e.getMessage());
										ClusterTrust.close(s);
									}
								}
							}, "Replication from " + s.getInetAddress().getHostAddress());
						} catch (IOException e) {
							if (!ss.isClosed())
								Log.log("SERVER", 1, "REPLICATION: accept failed: " + e);
						}
					}
				}
			}, "Replication port " + bind + ":" + bindPort());
			t.setDaemon(true);
			t.start();
			Log.log("SERVER", 0, "REPLICATION: listening on " + bind + ":" + bindPort() + (ssl() ? " (TLS)" : ""));
		} catch (IOException e) {
			Log.log("SERVER", 0, "REPLICATION: the port " + bind + ":" + bindPort() + " could not be opened: " + e.getMessage());
		}
	}

	// ---- sending -------------------------------------------------------------------------------

	/** queues the value to every peer; false when replication is off or has no peer. */
	public static boolean send(String id, String action, String type, Object val) {
		if (!enterprise_enabled || send_queues.isEmpty())
			return false;
		Properties m = new Properties();
		m.put("id", id == null ? "" : id);
		m.put("action", action);
		m.put("type", type == null ? "" : type);
		if (val != null)
			m.put("val", val);
		m.put("from", from());
		if (val instanceof Properties && ((Properties) val).getProperty("need_response", "").equals("true"))
			synchronized (waiting) {
				// the messages no one waits on any more are forgotten
				waiting.values().removeIf(w -> ((java.lang.ref.WeakReference) w).get() == null);
				waiting.put(m.getProperty("id"), new java.lang.ref.WeakReference(val));
			}
		Object[] peers = send_queues.values().toArray();
		for (int x = 0; x < peers.length; x++)
			((Peer) peers[x]).add(m);
		return peers.length > 0;
	}

	static String from() {
		NodeIdentity me = NodeIdentity.existing();
		return me != null ? me.id : ServerStatus.siSG("hostname");
	}

	/** the member whose addresses hold host:port, or null */
	public static Member memberAt(String hp) {
		ClusterStore store = ClusterStore.own();
		Vector v = store.members();
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			if (!m.active())
				continue;
			if (store.local("address." + m.node_id, "").equalsIgnoreCase(hp))
				return m;
			String[] list = m.addresses.split(",");
			for (int y = 0; y < list.length; y++)
				if (list[y].trim().equalsIgnoreCase(hp))
					return m;
		}
		return null;
	}

	/** whether an address (an IP or a host) is one of the replication peers' */
	public static boolean peerAddress(String address) {
		for (int x = 0; x < remote_host_ports.size(); x++) {
			String host = host(remote_host_ports.elementAt(x).toString());
			if (host.equalsIgnoreCase(address))
				return true;
			try {
				InetAddress[] a = InetAddress.getAllByName(host);
				for (int y = 0; y < a.length; y++)
					if (a[y].getHostAddress().equals(address))
						return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/** whether the IP is in the comma separated list; * stands for any characters. */
	public static boolean ipAllowed(String ip, String explicit) {
		String[] list = explicit.split(",");
		for (int x = 0; x < list.length; x++) {
			String e = list[x].trim();
			if (!e.equals("") && ip.matches(("\\Q" + e + "\\E").replace("*", "\\E.*\\Q")))
				return true;
		}
		return false;
	}

	/** each peer's state, queue and last error */
	public static List peerStates() {
		ArrayList out = new ArrayList();
		Object[] peers = send_queues.values().toArray();
		for (int x = 0; x < peers.length; x++) {
			Peer p = (Peer) peers[x];
			LinkedHashMap m = new LinkedHashMap();
			m.put("address", p.address);
			m.put("state", p.state);
			m.put("queued", Long.valueOf(p.queue.size()));
			m.put("sent", Long.valueOf(p.sent));
			m.put("error", p.error);
			Member member = memberAt(p.address);
			m.put("node_id", member == null ? "" : member.node_id);
			out.add(m);
		}
		return out;
	}

	/** connects to each peer once and proves this server to it: "OK" or the failure, by peer, and the status. */
	public static Properties checkReplicationTokens() {
		Properties r = new Properties();
		if (!enterprise_enabled) {
			r.put("status", "FAIL: " + Licensing.refusal(Feature.HA_PAIR));
			return r;
		}
		if (remote_host_ports.isEmpty()) {
			r.put("status", "FAIL: no replication peers are set (replicate_session_host_port) and the cluster has no other server.");
			return r;
		}
		boolean ok = true;
		for (int x = 0; x < remote_host_ports.size(); x++) {
			String hp = remote_host_ports.elementAt(x).toString();
			Socket s = null;
			try {
				s = connect(hp);
				r.put(hp, "OK");
			} catch (Exception e) {
				r.put(hp, "FAIL: " + e.getMessage());
				ok = false;
			} finally {
				ClusterTrust.close(s);
			}
		}
		r.put("status", ok ? "OK" : "FAIL");
		return r;
	}

	static String host(String hp) {
		int colon = hp.lastIndexOf(':');
		String h = colon > 0 ? hp.substring(0, colon) : hp;
		return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
	}

	/** a connection to the peer that has sent the greeting and this server's proof, and that the peer did not close on them */
	static Socket connect(String hp) throws Exception {
		int colon = hp.lastIndexOf(':');
		if (colon <= 0)
			throw new IOException(hp + " names no port");
		int port = Integer.parseInt(hp.substring(colon + 1).trim());
		Socket s = null;
		try {
		if (ssl()) {
			s = ClusterTls.dial(host(hp), port, 10000);
			Member m = memberAt(hp);
			if (m != null || pinned())
				ClusterTrust.require((SSLSocket) s, ClusterTrust.LINK, m == null ? null : m.node_id);
			else
				CertPins.verifyReplication(s, host(hp));
		} else {
			s = new Socket();
			s.connect(new InetSocketAddress(host(hp), port), 10000);
		}
		s.setSoTimeout(60000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(MAGIC);
		Properties hello = new Properties();
		hello.put("action", "hello");
		hello.put("from", from());
		hello.put("at", String.valueOf(System.currentTimeMillis()));
		byte[] token = token();
		if (token != null)
			hello.put("proof", proof(token, hello.getProperty("from"), hello.getProperty("at")));
		write(out, hello);
		// a peer that refuses this server closes the connection; one that takes it sends nothing back on it
		s.setSoTimeout(5000);
		try {
			if (s.getInputStream().read() < 0)
				throw new IOException("the peer closed the connection after the greeting: it refused this server (its log says why)");
		} catch (java.net.SocketTimeoutException e) {
		}
		s.setSoTimeout(60000);
		return s;
		} catch (Exception e) {
			ClusterTrust.close(s);
			throw e;
		}
	}

	static boolean pinned() {
		ClusterStore store = ClusterStore.own();
		return store.exists() && store.get("replication_trust", "legacy").equals("pinned");
	}

	/** the decrypted replication_auth_token, or null */
	static byte[] token() {
		return Cluster.replicationSecret();
	}

	static String proof(byte[] token, String from, String at) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(token, "HmacSHA256"));
		return java.util.Base64.getEncoder().encodeToString(mac.doFinal(("REP1\n" + from + "\n" + at).getBytes("UTF8")));
	}

	static void write(DataOutputStream out, Properties m) throws Exception {
		byte[] b = com.branevik.client.Common.getXMLString(m, "replicated", false).getBytes("UTF8");
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	static Properties read(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n <= 0 || n > MAX_FRAME)
			throw new IOException("a replication frame of " + n + " bytes");
		byte[] b = new byte[n];
		in.readFully(b);
		Object o = com.branevik.client.Common.readXMLObject(new ByteArrayInputStream(b));
		if (!(o instanceof Properties))
			throw new IOException("a replication frame that is not a message");
		return (Properties) o;
	}

	// ---- receiving -----------------------------------------------------------------------------

	/** a connection to the replication (or cluster) port; first holds the bytes already read, or null. */
	public static void accepted(Socket s, byte[] first, String name) throws Exception {
		try {
			s.setSoTimeout(60000);
			InputStream in0 = s.getInputStream();
			if (first == null) {
				first = new byte[4];
				new DataInputStream(in0).readFully(first);
			}
			if (!Arrays.equals(first, MAGIC))
				throw new IOException("not a replication connection");
			String ip = s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
			Member member = null;
			if (s instanceof SSLSocket) {
				ClusterTrust.Peer p = ClusterTrust.peer((SSLSocket) s);
				if (p.member != null && p.member.active() && p.member.server() && p.member.node_id.equals(p.node_id))
					member = p.member;
			}
			if (pinned() && member == null) {
				if (!(s instanceof SSLSocket))
					throw new IOException("with pinned trust only the cluster's servers replicate, over TLS");
				member = ClusterTrust.require((SSLSocket) s, ClusterTrust.LINK, null);
			}
			DataInputStream in = new DataInputStream(in0);
			s.setSoTimeout(60000);
			Properties hello = read(in);
			String why = member != null ? null : refusal(hello, ip);
			if (why != null) {
				Log.log("SERVER", 0, "REPLICATION: " + ip + " (" + name + ") refused: " + why);
				ClusterTrust.close(s);
				return;
			}
			s.setSoTimeout(0);
			while (true) {
				Properties m;
				try {
					m = read(in);
				} catch (java.io.EOFException e) {
					return;
				}
				try {
					receive(m);
				} catch (Throwable t) {
					Log.log("SERVER", 0, "REPLICATION: " + m.getProperty("action", "") + " from " + ip + " could not be taken: " + t);
				}
			}
		} finally {
			ClusterTrust.close(s);
		}
	}

	/** why a sender outside the cluster may not send, or null: it proves the token, or its address is listed */
	static String refusal(Properties hello, String ip) throws Exception {
		byte[] token = token();
		if (token != null) {
			String at = hello.getProperty("at", "0");
			if (!MessageDigest.isEqual(proof(token, hello.getProperty("from", ""), at).getBytes("UTF8"), hello.getProperty("proof", "").getBytes("UTF8")))
				return "it did not prove the replication_auth_token";
			if (Math.abs(System.currentTimeMillis() - Long.parseLong(at)) > PROOF_MS)
				return "its proof is more than ten minutes off this server's clock";
			synchronized (proofs_taken) {
				// a proof past PROOF_MS is refused by its time, so it need not be kept
				Enumeration e = proofs_taken.keys();
				while (e.hasMoreElements()) {
					Object k = e.nextElement();
					if (Math.abs(System.currentTimeMillis() - ((Long) proofs_taken.get(k)).longValue()) > PROOF_MS)
						proofs_taken.remove(k);
				}
				if (proofs_taken.put(hello.getProperty("proof", ""), Long.valueOf(at)) != null)
					return "its proof was taken before";
			}
			return null;
		}
		String explicit = ServerStatus.SG("replicated_server_ips").trim();
		if (!explicit.equals("") && (explicit.equals("*") || ipAllowed(ip, explicit)))
			return null;
		return "it is not a member of the cluster, no replication_auth_token is set, and replicated_server_ips does not list it";
	}

	/** takes one message from another server */
	static void receive(Properties m) throws Exception {
		String action = m.getProperty("action", "");
		Object val = m.get("val");
		if (action.equals("anyPassToken")) {
			if (val != null && !UserTools.anyPassTokens.contains(val))
				UserTools.anyPassTokens.addElement(val);
		} else if (action.equals("branevik.login_key.update") && val instanceof Properties) {
			LoginKey.receive((Properties) val);
		} else if (action.equals("branevik.rbac.jobkey")) {
			RbacJobKey.receive(val);
		} else if (action.equals(TlsSync.ACTION) && val instanceof Properties) {
			TlsSync.receive((Properties) val);
		} else if (action.equals(TlsSync.ASK) && val instanceof Properties) {
			TlsSync.receiveAsk((Properties) val);
		} else if (action.equals(TlsSync.ANSWER) && val instanceof Properties) {
			TlsSync.receiveAnswer((Properties) val);
		} else if (action.equals(AcmeChallenges.ACTION) && val instanceof Properties) {
			answer(m, "result_" + from(), AcmeChallenges.receive((Properties) val));
		} else if (action.equals("branevik.reports.ReportStore.replicated") && val instanceof Properties) {
			branevik.reports.ReportStore.replicated((Properties) val);
		} else if (action.equals("branevik.reports.SavedRuns.replicated") && val instanceof Properties) {
			branevik.reports.SavedRuns.replicated((Properties) val);
		} else if (action.equals("branevik.rbac.oauth")) {
			branevik.oauth.OAuthGrants.receive(val);
		} else if (action.equals("branevik.oauth.prefs")) {
			branevik.oauth.OAuthClients.receive(val);
		} else if (action.equals("branevik.jks.update") && val instanceof Properties && ((Properties) val).get("jks_bytes") instanceof byte[]) {
			// an OIDC issuer's signing key, written only into the issuers' key folder
			File f = new File(((Properties) val).getProperty("keystore_path", ""));
			if (f.getCanonicalPath().startsWith(new File(ConfigFolder.path() + "oidc_server/").getCanonicalPath() + File.separator)) {
				f.getParentFile().mkdirs();
				java.nio.file.Files.write(f.toPath(), (byte[]) ((Properties) val).get("jks_bytes"));
			}
		} else if (action.equals("branevik.oidc.key.delete") && val instanceof Properties) {
			String id = ((Properties) val).getProperty("oidc_server_id", ""), alias = ((Properties) val).getProperty("alias", "");
			if (id.matches("[A-Za-z0-9_.-]+") && !id.startsWith(".") && alias.matches("[A-Za-z0-9_.-]+") && !alias.startsWith("."))
				new File(com.branevik.security.auth.JwtSecurityHelper.oidcKeyFolder(id) + alias + ".key").delete();
		} else if (action.equals("branevik.jobs.linked") && val instanceof Properties) {
			Worker.startWorker(() -> {
				try {
					answer(m, null, TaskBridge.linkedJob((Properties) val, from()));
				} catch (Exception e) {
					Log.log("SERVER", 0, "REPLICATION: a linked job from " + m.getProperty("from", "") + " did not run: " + e);
					Properties data = new Properties();
					data.put("newItems", new Vector());
					data.put("errors", "" + e.getMessage());
					answer(m, "data_" + from(), data);
				}
			}, "Linked job from " + m.getProperty("from", ""));
		} else if (action.equals("response") && val instanceof Properties) {
			// a peer's answer to a message of this server's: its fields on the sent Properties, then counted
			Object w = waiting.get(m.getProperty("id", ""));
			Properties sent = w == null ? null : (Properties) ((java.lang.ref.WeakReference) w).get();
			if (sent != null)
				synchronized (sent) {
					sent.putAll((Properties) val);
					sent.put("response_num", "" + (Integer.parseInt(sent.getProperty("response_num", "0")) + 1));
				}
		} else {
			// the receiver of each other action joins here when its class is in the build
			Log.log("SERVER", 2, "REPLICATION: nothing in this server takes " + action + ".");
		}
	}

	/** answers a message that waits for it (need_response): the answer's fields, or key and value */
	static void answer(Properties m, String key, Object value) {
		if (!(m.get("val") instanceof Properties) || !((Properties) m.get("val")).getProperty("need_response", "").equals("true"))
			return;
		Properties a = key == null ? (Properties) value : new Properties();
		if (key != null)
			a.put(key, value);
		send(m.getProperty("id", ""), "response", "info", a);
	}

	/** a peer's queue and the thread that sends it */
	static class Peer implements Runnable {
		final String address;
		final Vector queue = new Vector();
		volatile String state = "connecting";
		volatile String error = "";
		volatile long sent = 0;
		volatile boolean stopped = false;
		Socket sock = null;
		DataOutputStream out = null;
		int failures = 0;

		Peer(String address) {
			this.address = address;
		}

		void add(Properties m) {
			synchronized (queue) {
				if (queue.size() >= MAX_QUEUE) {
					queue.removeElementAt(0);
					if (!state.equals("behind"))
						alert("replication_falling_behind", "Replication to " + address + " is " + MAX_QUEUE + " messages behind; the oldest are dropped.");
					state = "behind";
				}
				queue.addElement(m);
				queue.notifyAll();
			}
			ServerStatus.server_info.put("replicated_servers_queue_" + address, String.valueOf(queue.size()));
		}

		void stop() {
			stopped = true;
			synchronized (queue) {
				queue.notifyAll();
			}
			drop();
		}

		synchronized void drop() {
			ClusterTrust.close(sock);
			sock = null;
			out = null;
		}

		public void run() {
			while (!stopped) {
				Properties m;
				synchronized (queue) {
					while (queue.isEmpty() && !stopped) {
						try {
							queue.wait(30000);
						} catch (InterruptedException e) {
							return;
						}
					}
					if (stopped)
						return;
					m = (Properties) queue.firstElement();
				}
				try {
					synchronized (this) {
						if (out == null) {
							sock = connect(address);
							out = new DataOutputStream(sock.getOutputStream());
						} else if (memberAt(address) == null && !pinned() && CertPins.replicationNeedsRecheck(sock))
							CertPins.verifyReplication(sock, host(address));
						write(out, m);
					}
					synchronized (queue) {
						queue.remove(m);
					}
					sent++;
					if (failures >= 3)
						Log.log("SERVER", 0, "REPLICATION: " + address + " is reached again.");
					failures = 0;
					state = "up";
					error = "";
					ServerStatus.server_info.put("replicated_servers_queue_" + address, String.valueOf(queue.size()));
				} catch (Exception e) {
					drop();
					failures++;
					state = "down";
					error = e.getMessage() == null ? e.toString() : e.getMessage();
					if (failures == 3)
						alert("replication_peer_unreachable", "Replication cannot reach " + address + ": " + error);
					try {
						Thread.sleep(Math.min(30000, 1000L * failures));
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}

		void alert(String kind, String msg) {
			Log.log("SERVER", 0, "REPLICATION: " + msg);
			try {
				Properties info = new Properties();
				info.put("alert_type", kind);
				info.put("alert_sub_type", address);
				info.put("alert_msg", msg);
				if (ServerStatus.thisObj != null)
					ServerStatus.thisObj.runAlerts(kind, info, null, null);
			} catch (Throwable t) {
			}
		}
	}
}
