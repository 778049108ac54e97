package branevik.cluster;

import com.branevik.client.Common;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Which node is at the other end of a cluster or DMZ connection, and whether it may be. The TLS
 * contexts trust any chain (ClusterTls); here the certificate the peer presented must name a node
 * that the member list holds, active, under the key it showed, in the role the connection is for.
 * A refusal closes the connection and is logged and handed to the refusal listener. The
 * connections of a node are held so that its removal closes them.
 */
public class ClusterTrust {
	/** a link between two servers of the cluster */
	public static final int LINK = 1;
	/** a server's v6 link to a DMZ paired with one of its ports */
	public static final int DMZ6 = 2;
	/** on a paired DMZ, a connection from a server it is paired with */
	public static final int DMZ_PAIR = 3;

	/** the peer was refused; the connection is closed. */
	public static class Refused extends IOException {
		private static final long serialVersionUID = 1L;

		public Refused(String msg) {
			super(msg);
		}
	}

	public interface RefusalListener {
		/** the alert's fields: alert_type, alert_sub_type, alert_msg and the cluster_* values. */
		void refused(Properties info);
	}

	public static volatile RefusalListener refusal_listener = null;

	/** what the peer's certificate says: its node id and pin, and the member holding that key */
	public static class Peer {
		public final String node_id;
		public final String pin;
		public final X509Certificate cert;
		/** the member whose key (or next key) this is, or null */
		public final Member member;

		Peer(String node_id, String pin, X509Certificate cert, Member member) {
			this.node_id = node_id;
			this.pin = pin;
			this.cert = cert;
			this.member = member;
		}
	}

	static final int HOLD = 8;
	/** node id to the connections held for it */
	static final Hashtable held = new Hashtable();

	/** completes the handshake and reads the peer; a peer without a certificate has "" for id and pin. */
	public static Peer peer(SSLSocket s) throws IOException {
		ClusterTls.handshake(s);
		X509Certificate cert = ClusterTls.peerCertificate(s);
		if (cert == null)
			return new Peer("", "", null, null);
		String pin;
		try {
			pin = NodeIdentity.pinOf(cert);
		} catch (Exception e) {
			throw new IOException("the peer's certificate has no readable key: " + e);
		}
		return new Peer(NodeIdentity.nodeIdOf(cert), pin, cert, ClusterStore.own().byPin(pin));
	}

	/**
	 * the member at the other end, or Refused. kind is LINK, DMZ6 or DMZ_PAIR; a non-empty
	 * expected_node must be the peer's node id.
	 */
	public static Member require(SSLSocket s, int kind, String expected_node) throws Refused {
		Peer p;
		try {
			p = peer(s);
		} catch (IOException e) {
			throw refuse(s, kind, null, "the TLS handshake did not complete (" + e.getMessage() + ")");
		}
		if (p.cert == null)
			throw refuse(s, kind, p, "it presented no certificate");
		if (p.node_id.equals(""))
			throw refuse(s, kind, p, "its certificate names no node");
		Member m = p.member;
		if (m == null || !m.node_id.equals(p.node_id))
			throw refuse(s, kind, p, kind == DMZ_PAIR ? "it is not a server this DMZ is paired with" : "it is not a member of this cluster");
		if (!m.active())
			throw refuse(s, kind, p, m.name + " was removed from the cluster");
		if (kind == DMZ6 ? !m.dmz() : !m.server())
			throw refuse(s, kind, p, m.name + " is a " + m.role + ", and this connection is for a " + (kind == DMZ6 ? "dmz" : "server"));
		if (expected_node != null && !expected_node.equals("") && !expected_node.equals(m.node_id))
			throw refuse(s, kind, p, "it is " + m.name + " (" + m.node_id + "), not the node " + expected_node + " that was dialled");
		return m;
	}

	static Refused refuse(Socket s, int kind, Peer p, String why) {
		String ip = s == null || s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
		String what = kind == LINK ? "cluster link" : kind == DMZ6 ? "DMZ link" : "connection to this DMZ";
		String node = p == null ? "" : p.node_id;
		String fp = p == null ? "" : NodeIdentity.fingerprint(p.pin);
		String msg = "A " + what + " with " + ip + (node.equals("") ? "" : " (node " + node + ", fingerprint " + fp + ")") + " was refused: " + why;
		close(s);
		Common.log("SERVER", 0, "Cluster: " + msg + ".");
		RefusalListener l = refusal_listener;
		if (l != null) {
			Properties info = new Properties();
			info.put("alert_type", "cluster_peer_refused");
			info.put("alert_sub_type", ip);
			info.put("alert_msg", msg + ".");
			info.put("cluster_address", ip);
			info.put("cluster_node", node);
			info.put("cluster_fingerprint", fp);
			try {
				l.refused(info);
			} catch (Throwable t) {
				Common.log("SERVER", 1, "Cluster: the refusal could not be passed on: " + t);
			}
		}
		return new Refused(msg);
	}

	/** closes quietly; null is fine. */
	public static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	/** keeps a connection of the node, to be closed when the node is dropped; a node's links come
	 * and go, so only its last HOLD are kept. */
	public static void hold(String node_id, Closeable c) {
		synchronized (held) {
			Vector v = (Vector) held.get(node_id);
			if (v == null)
				held.put(node_id, v = new Vector());
			v.addElement(c);
			while (v.size() > HOLD)
				v.removeElementAt(0);
		}
	}

	/** the node left the cluster: every connection held for it is closed. */
	public static void dropped(String node_id) {
		Vector v;
		synchronized (held) {
			v = (Vector) held.remove(node_id);
		}
		for (int x = 0; v != null && x < v.size(); x++) {
			try {
				((Closeable) v.elementAt(x)).close();
			} catch (Throwable t) {
			}
		}
	}
}
