package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import branevik.handlers.SharedSessionReplicated;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class ClusterPort implements Runnable {
	/**
	 * Guarded by the ClusterPort class monitor.
	 */
	static ClusterPort current = null;

	final SSLServerSocket ss;
	final int port;
	final String bind;
	volatile boolean running = true;

	ClusterPort(SSLServerSocket ss, int port, String bind) {
		this.ss = ss;
		this.port = port;
		this.bind = bind;
	}

	// ------------------------------------------------------------------ Where it listens

	/** This server's cluster port: cluster_port when it is set and valid, else the replication port,
	 * else 7800. */
	public static int configuredPort() {
		ClusterStore store = ClusterStore.own();
		try {
			// A blank, non-numeric or out-of-range value such as "70000" falls through to the
			// replication port.
			int p = Integer.parseInt(store.local("cluster_port", "").trim());
			if (p > 0 && p < 65536) {
				return p;
			}
		} catch (Exception e) {
		}
		int r = SharedSessionReplicated.bindPort();
		// 7800 is used when replication reports no port above 0.
		return r > 0? r: 7800;
	}

	/** Where the cluster port listens: cluster_bind_ip when set, else the replication bind address. */
	public static String configuredBind() {
		ClusterStore store = ClusterStore.own();
		String b = store.local("cluster_bind_ip", "").trim();
		if (!b.equals("")) {
			return b;
		}
		// Without either setting, it listens on all interfaces.
		return System.getProperty("crushmft.sharedsession.bindip", "0.0.0.0");
	}

	/** True while the running cluster port listens on {@code bind_port}. */
	public static boolean ownsReplicationPort(int bind_port) {
		ClusterPort c = current; // unlocked: replication asks it under its own lock, which sync() takes inside this one
		return c != null && c.running && c.port == bind_port;
	}

	/** True when the cluster and replication share one port. Decided by configuration, not by whether the
	 * listener has come up. */
	public static boolean sharesReplicationPort() {
		// Can be true while the listener failed to open.
		return configuredPort() == SharedSessionReplicated.bindPort();
	}

	public static synchronized String problem() {
		return problem;
	}

	public static synchronized void restart() {
		if (current != null) {
			current.close();
			current = null;
		}
		sync();
	}

	public static synchronized boolean running() {
		return current != null && current.running;
	}

	/**
	 * The last reason the port could not open; "" once it listens. Written only under the class
	 * monitor.
	 */
	static String problem = "";

	// ------------------------------------------------------------------ Lifecycle

	/** Closes the cluster port listener, if one is open. */
	static synchronized void closeCurrent() {
		if (current != null) {
			current.close();
			current = null;
		}
	}

	/** Opens the cluster port when the cluster runs, closes it when it does not. */
	public static synchronized void sync() {
		ClusterStore store = ClusterStore.own();
		boolean wanted = !ServerStatus.shutting_down
			&& !Cluster.stopped
			&& store.exists()
			&& !store.local("left", "false").equals("true")
			&& NodeIdentity.existing() != null
			&& Cluster.licensed();

		int port = configuredPort();
		String bind = configuredBind();
		// A port or bind change, or a dead listener, replaces the listener.
		if (current != null && (!wanted || current.port != port || !current.bind.equals(bind) || !current.running)) {
			current.close();
			current = null;
		}
		if (!wanted || current != null) {
			return;
		}
		// 443 is refused as the cluster port.
		if (port == 443) {
			problem = "443 is not valid for the cluster port: it is not an HTTP port, it must be an unused port.";
			Common.log("SERVER", 0, "Cluster: " + problem);
			return;
		}
		// When the cluster shares the replication port, that port must carry TLS.
		if (port == SharedSessionReplicated.bindPort() && !System.getProperty("crushmft.sharedsession.ssl", "true").equals("true")) {
			problem = "The cluster port " + port + " is the replication port, and replication runs without TLS here (branevik.sharedsession.ssl=false). Choose another cluster port.";
			Common.log("SERVER", 0, "Cluster: " + problem);
			return;
		}
		// Sharing the replication port takes it from SharedSessionReplicated first.
		if (port == SharedSessionReplicated.bindPort()) {
			// Released before binding, or the bind would find the port taken.
			SharedSessionReplicated.releaseListener();
		}
		SSLServerSocket ss = null;
		// Up to 10 attempts, 500 ms apart, while the released port frees up.
		for (int attempt = 0; attempt < 10 && ss == null; attempt++) {
			try {
				ss = ClusterTls.serverSocket(bind, port, 1000, ServerStatus.SG("tls_version"));
			} catch (IOException e) {
				problem = "The cluster port " + bind + ":" + port + " could not be opened: " + e.getMessage();
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
			}
		}
		if (ss == null) {
			Common.log("SERVER", 0, "Cluster: " + problem + ". Replication keeps its own listener.");
			portError(problem);
			// Replication gets its own listener back.
			SharedSessionReplicated.reset_sockets_force();
			return;
		}
		problem = "";
		current = new ClusterPort(ss, port, bind);
		try {
			Worker.startWorker(current, "Cluster port " + bind + ":" + port);
		} catch (IOException e) {
			// A listener that cannot get a worker is closed; problem stays "".
			current.close();
			current = null;
			return;
		}
		Common.log("SERVER", 0, "Cluster: listening on " + bind + ":" + port + " for other servers" + (port == SharedSessionReplicated.bindPort()? " (and for replication)": ""));
	}

	static void portError(String msg) {
		// Raises the server_port_error alert.
		try {
			Properties info = new Properties();
			info.put("alert_type", "server_port_error");
			info.put("alert_error", msg);
			info.put("alert_msg", "Cluster port");
			ServerStatus.thisObj.runAlerts("server_port_error", info, info, null);
		} catch (Throwable t) {
		}
	}

	void close() {
		// running is cleared first, so the accept failure this causes ends run() quietly.
		this.running = false;
		try {
			this.ss.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (this.running && !ServerStatus.shutting_down) {
			final Socket s;
			try {
				s = this.ss.accept();
			} catch (IOException e) {
				if (!this.running) {
					return;
				}
				Common.log("SERVER", 1, "Cluster: the cluster port's accept failed: " + e);
				try {
					// The pause keeps a persistent accept failure from spinning.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			// Each connection is dispatched on its own worker.
			try {
				Worker.startWorker(new Runnable() {
					public void run() {
						dispatch(s, "SharedSessionReplicatedReceiver:cluster port " + port);
					}
				}, "Cluster port connection from " + s.getInetAddress().getHostAddress());
			} catch (IOException e) {
				// A connection that cannot get a worker is closed.
				ClusterTrust.close(s);
			}
		}
		this.running = false;
		try {
			this.ss.close();
		} catch (IOException e) {
		}
		synchronized (ClusterPort.class) {
			// A newer listener installed by sync() is left in place.
			if (current == this) {
				current = null;
			}
		}
	}

	// ------------------------------------------------------------------ Dispatch

	/** Sorts a connection to the cluster port into a cluster link, an enrolment or replication. */
	public static void dispatch(Socket plain, String name) {
		// A plain socket goes to replication with no greeting read from it.
		if (!(plain instanceof SSLSocket)) {
			try {
				SharedSessionReplicated.accepted(plain, null, name);
			} catch (Exception e) {
				Common.log("SERVER", 0, "REPLICATION: " + e);
				ClusterTrust.close(plain);
			}
			return;
		}
		SSLSocket s = (SSLSocket)plain;
		String ip = s.getInetAddress() == null? "": s.getInetAddress().getHostAddress();
		try {
			// An address that replication refuses is refused here too, before the handshake.
			String explicit = ServerStatus.SG("replicated_server_ips").trim();
			// An empty list or "*" places no limit on addresses.
			if (!explicit.equals("") && !explicit.equals("*") && !SharedSessionReplicated.ipAllowed(ip, explicit)) {
				Common.log("SERVER", 0, "Cluster: " + ip + " is not in the allowed replication addresses (" + explicit + "); the connection to the cluster port is closed.");
				s.close();
				return;
			}
			// 10 s bounds the handshake and the greeting read; the link and the enrolment clear it
			// later.
			s.setSoTimeout(10 * 1000);
			ClusterTls.handshake(s);
			byte[] first = new byte[4];
			InputStream in = s.getInputStream();
			int n = 0;
			// read() may return fewer bytes than asked for, so exactly 4 bytes are gathered. End
			// of stream before that closes the socket without a log entry.
			while (n < first.length) {
				int i = in.read(first, n, first.length - n);
				if (i < 0) {
					break;
				}
				n += i;
			}
			if (n < first.length) {
				s.close();
				return;
			}
			if (Arrays.equals(first, ClusterLinks.MAGIC)) {
				// A dial from a member: its certificate must prove which member it is.
				Member m = ClusterTrust.require(s, ClusterTrust.LINK, null);
				if (Cluster.links == null) {
					throw new IOException("this server's cluster link is not running");
				}
				Cluster.links.accepted(s, m);
				return;
			}
			if (Arrays.equals(first, Enrolment.MAGIC)) {
				// A joining server's enrolment.
				Enrolment e = Enrolment.own();
				if (e == null) {
					throw new IOException("this node has no identity");
				}
				s.setSoTimeout(0);
				e.serve(s, Cluster.issuer());
				return;
			}
			// Anything else is replication, gated by replicated_server_ips above.
			SharedSessionReplicated.accepted(s, first, name);
		} catch (ClusterTrust.Refused e) {
			// Refused by ClusterTrust; nothing more is done here.
		} catch (Exception e) {
			Common.log("SERVER", 1, "Cluster: a connection from " + ip + " to the cluster port ended: " + e);
			ClusterTrust.close(s);
		}
	}
}
