package branevik.cluster;

import java.util.Properties;

/**
 * One node of the member list: a server or a DMZ, active or removed. In the list it is a
 * Properties under the same names as the fields here (see ClusterStore).
 */
public class Member {
	public String node_id = "";
	/** "server" or "dmz". */
	public String role = "server";
	public String name = "";
	/** hex SHA-256 of the node's public key, and the node's certificate in base64. */
	public String pin = "";
	public String cert = "";
	/** "active" or "removed". */
	public String state = "active";
	/** host:port entries, separated by commas. */
	public String addresses = "";
	public String note = "";
	/** false until someone compared the node's fingerprint. */
	public boolean verified = true;
	public long joined = 0;
	/** node id of the member that took it in, ':', and by whom or how. */
	public String joined_by = "";
	/** raised on every change of the entry; of two views the higher one wins. */
	public long rev = 1;
	public long removed = 0;
	public String removed_by = "";
	/** the pin and certificate of a key change under way. */
	public String next_pin = "";
	public String next_cert = "";

	static final String[] FIELDS = { "node_id", "role", "name", "pin", "cert", "state", "addresses", "note", "verified", "joined", "joined_by", "rev", "removed", "removed_by", "next_pin", "next_cert" };

	public static Member from(Properties p) {
		Member m = new Member();
		m.node_id = oneLine(p.getProperty("node_id", ""));
		m.role = oneLine(p.getProperty("role", "server"));
		m.name = oneLine(p.getProperty("name", ""));
		m.pin = oneLine(p.getProperty("pin", ""));
		m.cert = oneLine(p.getProperty("cert", ""));
		m.state = oneLine(p.getProperty("state", "active"));
		m.addresses = oneLine(p.getProperty("addresses", ""));
		m.note = oneLine(p.getProperty("note", ""));
		m.verified = !p.getProperty("verified", "true").equals("false");
		m.joined = number(p.getProperty("joined", "0"), 0L);
		m.joined_by = oneLine(p.getProperty("joined_by", ""));
		m.rev = number(p.getProperty("rev", "1"), 1L);
		m.removed = number(p.getProperty("removed", "0"), 0L);
		m.removed_by = oneLine(p.getProperty("removed_by", ""));
		m.next_pin = oneLine(p.getProperty("next_pin", ""));
		m.next_cert = oneLine(p.getProperty("next_cert", ""));
		return m;
	}

	public Properties toProperties() {
		Properties p = new Properties();
		String[] v = values();
		for (int x = 0; x < FIELDS.length; x++)
			p.put(FIELDS[x], v[x]);
		return p;
	}

	String[] values() {
		return new String[] { node_id, role, name, pin, cert, state, addresses, note, String.valueOf(verified), String.valueOf(joined), joined_by, String.valueOf(rev), String.valueOf(removed), removed_by, next_pin, next_cert };
	}

	public Member copy() {
		return from(toProperties());
	}

	/** the entry as one line of text, field by field: what the list's hash is made of, and what
	 * decides between two views of equal standing. */
	public String canonical() {
		String[] v = values();
		StringBuilder sb = new StringBuilder(512);
		for (int x = 0; x < FIELDS.length; x++)
			sb.append(x == 0 ? "" : "\t").append(FIELDS[x]).append('=').append(oneLine(v[x]));
		return sb.toString();
	}

	public boolean active() {
		return state.equals("active");
	}

	public boolean server() {
		return role.equals("server");
	}

	public boolean dmz() {
		return role.equals("dmz");
	}

	/** whether the pin is this node's key or the key it is changing to. */
	public boolean hasPin(String p) {
		return p != null && !p.equals("") && (p.equalsIgnoreCase(pin) || p.equalsIgnoreCase(next_pin));
	}

	public String firstAddress() {
		return addresses.split(",")[0].trim();
	}

	/** the node's certificate, or null when it has none that reads */
	public java.security.cert.X509Certificate certificate() {
		try {
			return cert.equals("") ? null : NodeIdentity.certFromBase64(cert);
		} catch (Exception e) {
			return null;
		}
	}

	public String fingerprint() {
		return NodeIdentity.fingerprint(pin);
	}

	/** text on one line: line breaks and tabs become spaces, null becomes "". */
	public static String oneLine(String s) {
		return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
	}

	public static long number(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public String toString() {
		return role + " " + name + " (" + node_id + ", " + fingerprint() + ")";
	}
}
