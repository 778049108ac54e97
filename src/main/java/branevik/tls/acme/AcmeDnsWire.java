package branevik.tls.acme;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * The wire layer of DNS: the query and update messages are built and read by hand, updates signed
 * with hmac-sha256 (TSIG). The system property  crushmft.acme.dns  ("host" or "host:port") points
 * the lookups at that one server instead.
 */
public class AcmeDnsWire {

	/**
	 * A record read from a server: its type number and its text.
	 */
	public static class Rec {

		public int type;
		public String data;

		Rec(int type, String data) {
			this.type = type;
			this.data = data;
		}
	}

	public static final int TXT = 16, NS = 2, CNAME = 5, SOA = 6, CAA = 257;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The test server, or null when the property is unset or blank. Surrounding whitespace is
	 * dropped.
	 */
	public static String test() {
		String v = System.getProperty("crushmft.acme.dns", "").trim();
		return v.equals("") ? null : v;
	}

	/**
	 * The addresses of a name. With the test server set, only that server is asked.
	 */
	public static String[] addresses(String name) throws Exception {
		if (test() == null) {
			InetAddress[] all = InetAddress.getAllByName(name);
			String[] out = new String[all.length];
			for (int i = 0; i < all.length; i++)
				out[i] = all[i].getHostAddress();
			return out;
		}
		// Type 1 is A. An empty answer is reported as an unknown host, as getAllByName would
		// report it.
		Vector<Rec> rs = query(test(), name, 1);
		for (int i = rs.size() - 1; i >= 0; i--)
			if (rs.elementAt(i).type != 1)
				rs.removeElementAt(i);
		if (rs.isEmpty())
			throw new UnknownHostException(name);
		String[] out = new String[rs.size()];
		for (int i = 0; i < rs.size(); i++)
			out[i] = rs.elementAt(i).data;
		return out;
	}

	/**
	 * The values of one record type under a name, looked up through JNDI. Empty when there are
	 * none or the lookup fails.
	 */
	static Vector<String> jndi(String name, String type) {
		Vector<String> out = new Vector<String>();
		// Any failure, a missing name included, leaves the list empty, so a failed lookup reads
		// the same as no records.
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			// Each lookup waits 3000 ms at first and is retried up to 2 times.
			env.put("com.sun.jndi.dns.timeout.initial", "3000");
			env.put("com.sun.jndi.dns.timeout.retries", "2");
			Attributes at = new InitialDirContext(env).getAttributes("dns:/" + name, new String[] { type });
			Attribute a = at.get(type);
			for (int i = 0; a != null && i < a.size(); i++)
				out.addElement(String.valueOf(a.get(i)));
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * The zone that holds a name, and the name servers that answer for it: walks up the name one
	 * label at a time, and the first level with name servers is the zone (index 0 zone, 1 name
	 * servers). Null when none answer. With the test server set, the name without its first
	 * label is the zone and the test server its only name server.
	 */
	public static Object[] zoneOf(String name) {
		if (test() != null) {
			Vector<String> ns = new Vector<String>();
			ns.addElement(test());
			// Example: _acme-challenge.a.example.com has the zone a.example.com. A name with no
			// dot is its own zone.
			return new Object[] { name.indexOf('.') > 0 ? name.substring(name.indexOf('.') + 1) : name, ns };
		}
		// The trailing dot is dropped, so a.example.com asks a.example.com, then example.com, and
		// never the top-level label alone.
		String n = name.replaceAll("\\.$", "");
		while (n.indexOf('.') > 0) {
			Vector<String> ns = jndi(n, "NS");
			if (!ns.isEmpty()) {
				// Name servers come back with trailing dots, which are stripped so they can be
				// used as hosts.
				for (int i = 0; i < ns.size(); i++)
					ns.setElementAt(ns.elementAt(i).replaceAll("\\.$", ""), i);
				return new Object[] { n, ns };
			}
			n = n.substring(n.indexOf('.') + 1);
		}
		return null;
	}

	/**
	 * The name a record is found under, after following its aliases, at most 5 steps deep.
	 */
	public static String follow(String name) {
		if (test() != null)
			return name;
		String n = name;
		// After 5 aliases the name reached is returned, even if it is still an alias.
		for (int step = 0; step < 5; step++) {
			Vector<String> al = jndi(n, "CNAME");
			if (al.isEmpty())
				return n;
			n = al.elementAt(0).replaceAll("\\.$", "");
		}
		return n;
	}

	/**
	 * Each label is written as a length byte and its ASCII bytes, ending in a zero byte:
	 * example.com becomes 7 "example" 3 "com" 0. Empty labels from doubled dots are skipped.
	 */
	static void name(ByteArrayOutputStream b, String name) {
		String[] parts = name.replaceAll("\\.$", "").split("\\.");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals(""))
				continue;
			byte[] d = parts[i].getBytes(StandardCharsets.US_ASCII);
			b.write(d.length);
			b.write(d, 0, d.length);
		}
		b.write(0);
	}

	static void u16(ByteArrayOutputStream b, int v) {
		// Big-endian: 258 is written as 0x01 0x02.
		b.write(v >> 8 & 0xff);
		b.write(v & 0xff);
	}

	static void u32(ByteArrayOutputStream b, long v) {
		// High half first: 0x12345678 goes out as 0x1234, then 0x5678.
		u16(b, (int) (v >> 16));
		u16(b, (int) v);
	}

	static int u16(byte[] m, int i) {
		return (m[i] & 0xff) << 8 | m[i + 1] & 0xff;
	}

	/**
	 * Returns the dotted name and the index just past it in the message.
	 */
	static Object[] readName(byte[] m, int i) {
		StringBuilder b = new StringBuilder();
		int resume = -1;
		// The guard caps the steps, so a loop of pointers cannot run forever.
		for (int guard = 0; guard < 128; guard++) {
			int len = m[i] & 0xff;
			if (len == 0) {
				i++;
				break;
			}
			// Top two bits set mark a compression pointer: a 14-bit offset made from this byte and
			// the next.
			if ((len & 0xc0) == 0xc0) {
				// Only the first pointer sets where the caller resumes, two bytes past it. Later
				// jumps stay inside the name being pointed to.
				if (resume < 0)
					resume = i + 2;
				i = (len & 0x3f) << 8 | m[i + 1] & 0xff;
			} else {
				if (b.length() > 0)
					b.append('.');
				b.append(new String(m, i + 1, len, StandardCharsets.US_ASCII));
				i += 1 + len;
			}
		}
		return new Object[] { b.toString(), resume < 0 ? i : resume };
	}

	static byte[] exchange(String server, byte[] msg, boolean tcp) throws Exception {
		int port = 53;
		// A port is taken only when there is exactly one colon, so an IPv6 literal keeps port 53.
		if (server.indexOf(':') > 0 && server.indexOf(':') == server.lastIndexOf(':')) {
			port = Integer.parseInt(server.substring(server.indexOf(':') + 1));
			server = server.substring(0, server.indexOf(':'));
		}
		InetAddress ip = InetAddress.getByName(server);
		if (!tcp) {
			DatagramSocket d = new DatagramSocket();
			try {
				d.setSoTimeout(4000);
				d.send(new DatagramPacket(msg, msg.length, ip, port));
				byte[] buf = new byte[4096];
				byte[] r;
				// One deadline covers the whole wait, so stray datagrams with other ids cannot
				// stretch it past 4000 ms.
				long end = System.currentTimeMillis() + 4000;
				while (true) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new SocketTimeoutException("Receive timed out");
					d.setSoTimeout((int) left);
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					d.receive(p);
					// only the answer carrying this query's id is taken
					if (p.getLength() >= 4 && buf[0] == msg[0] && buf[1] == msg[1]) {
						r = Arrays.copyOf(buf, p.getLength());
						break;
					}
				}
				// truncated answers are asked again over TCP
				if ((r[2] & 0x02) == 0)
					return r;
				return exchange(server + ":" + port, msg, true);
			} finally {
				d.close();
			}
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, port), 4000);
			s.setSoTimeout(6000);
			OutputStream out = s.getOutputStream();
			// Over TCP each message is preceded by its length in two bytes, high byte first. The
			// answer is read the same way.
			out.write(new byte[] { (byte) (msg.length >> 8), (byte) msg.length });
			out.write(msg);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			int len = in.readUnsignedShort();
			byte[] r = new byte[len];
			in.readFully(r);
			if (r.length < 4 || r[0] != msg[0] || r[1] != msg[1])
				throw new Exception("The DNS server " + server + " answered with another message id.");
			return r;
		} finally {
			s.close();
		}
	}

	/**
	 * One query to one server, returning the TXT, NS, CNAME, A and CAA records of the answer.
	 */
	public static Vector<Rec> query(String server, String name, int type) throws Exception {
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		// A random id lets the answer be matched to this query; its two bytes are compared on
		// receipt.
		int id = RANDOM.nextInt(65536);
		u16(q, id);
		// Flags zero make a standard query without recursion asked for. One question follows, and
		// no other records.
		u16(q, 0x0000);
		u16(q, 1);
		u16(q, 0);
		u16(q, 0);
		u16(q, 0);
		name(q, name);
		u16(q, type);
		u16(q, 1);
		byte[] msg = exchange(server, q.toByteArray(), false);
		Vector<Rec> out = new Vector<Rec>();
		int qd = u16(msg, 4), an = u16(msg, 6);
		int i = 12;
		for (int question = 0; question < qd; question++) {
			Object[] n = readName(msg, i);
			// A question is its name, then type and class of two bytes each.
			i = (Integer) n[1] + 4;
		}
		for (int a = 0; a < an; a++) {
			Object[] n = readName(msg, i);
			i = (Integer) n[1];
			// After the owner name come type, class and a 4-byte TTL. The rdata length is at +8
			// and the rdata at +10.
			int rtype = u16(msg, i), rlen = u16(msg, i + 8), at = i + 10;
			if (rtype == TXT) {
				StringBuilder t = new StringBuilder();
				// TXT rdata is one or more length-prefixed strings, joined here with nothing
				// between them.
				for (int j = at; j < at + rlen;) {
					int l = msg[j] & 0xff;
					t.append(new String(msg, j + 1, l, StandardCharsets.UTF_8));
					j += 1 + l;
				}
				out.addElement(new Rec(rtype, t.toString()));
			} else if (rtype == NS || rtype == CNAME) {
				Object[] nm = readName(msg, at);
				out.addElement(new Rec(rtype, (String) nm[0]));
			} else if (rtype == 1 && rlen == 4)
				out.addElement(new Rec(rtype, (msg[at] & 0xff) + "." + (msg[at + 1] & 0xff) + "." + (msg[at + 2] & 0xff) + "." + (msg[at + 3] & 0xff)));
			else if (rtype == CAA) {
				int flag = msg[at] & 0xff, tl = msg[at + 1] & 0xff;
				// Flag, tag and value are joined by spaces, such as "0 issue ca.example".
				out.addElement(new Rec(rtype, flag + " " + new String(msg, at + 2, tl, StandardCharsets.US_ASCII) + " " + new String(msg, at + 2 + tl, rlen - 2 - tl, StandardCharsets.UTF_8)));
			}
			// Records of other types are stepped over by their length, so the loop stays on record
			// boundaries.
			i = at + rlen;
		}
		return out;
	}

	/**
	 * Whether every name server of the zone has the TXT record with that value: any one missing
	 * and the answer is false. Returned is  Object[] { ready, message } (the message names each
	 * name server and whether it has the value).
	 */
	public static Object[] visible(String record, String value) {
		String target = follow(record);
		Object[] zone = zoneOf(target);
		if (zone == null)
			return new Object[] { Boolean.FALSE, "no name servers found for " + target };
		@SuppressWarnings("unchecked")
		Vector<String> ns = (Vector<String>) zone[1];
		int have = 0;
		String why = "";
		for (int i = 0; i < ns.size(); i++) {
			boolean ok = false;
			try {
				// A server that fails or times out counts as not having the value.
				Vector<Rec> rs = query(ns.elementAt(i), target, TXT);
				for (int j = 0; j < rs.size(); j++)
					if (rs.elementAt(j).data.equals(value))
						ok = true;
			} catch (Exception e) {
			}
			if (ok)
				have++;
			// Reads like "ns1.example.net has it, ns2.example.net not yet".
			why += (why.equals("") ? "" : ", ") + ns.elementAt(i) + (ok ? " has it" : " not yet");
		}
		return new Object[] { have == ns.size(), (target.equals(record) ? "" : record + " points at " + target + ". ") + why };
	}

	/**
	 * The CAA records for a name: the name itself is asked first, then each parent domain in
	 * turn, and the first with any is used. Null when the records could not be read, empty when
	 * no name has CAA at all.
	 */
	public static Vector<String> caa(String name) {
		// A wildcard is checked at the name under it: *.example.com at example.com.
		name = name.replace("*.", "");
		while (name.indexOf('.') > 0) {
			try {
				Vector<String> found = caaAt(name, 0);
				if (!found.isEmpty())
					return found;
			} catch (Exception e) {
				// An error ends the walk; parents are not asked once a level could not be read.
				return null;
			}
			name = name.substring(name.indexOf('.') + 1);
		}
		return new Vector<String>();
	}

	static Vector<String> caaAt(String n, int depth) throws Exception {
		Vector<String> out = new Vector<String>();
		Object[] zone = zoneOf(n);
		if (zone == null)
			return out;
		String alias = null;
		// Only the zone's first name server is asked.
		Vector<Rec> rs = query((String) ((Vector<?>) zone[1]).elementAt(0), n, CAA);
		for (int i = 0; i < rs.size(); i++)
			if (rs.elementAt(i).type == CAA)
				out.addElement(rs.elementAt(i).data);
			else if (rs.elementAt(i).type == CNAME && alias == null)
				alias = rs.elementAt(i).data.replaceAll("\\.$", "");
		// With no CAA of its own, a name that is an alias is checked at the alias' target, up to
		// 8 steps deep.
		if (out.isEmpty() && alias != null && !alias.equals("") && depth < 8)
			return caaAt(alias, depth + 1);
		return out;
	}

	/**
	 * Adds or removes one TXT record, signed with this key, at the given server.
	 */
	public static void update(String server, String zone, String record, String value, boolean add, String keyName, String secretB64) throws Exception {
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		int id = RANDOM.nextInt(65536);
		u16(q, id);
		// Opcode 5 sits in bits 11 to 14 of the flags word.
		u16(q, 5 << 11); // opcode UPDATE
		u16(q, 1); // the zone
		u16(q, 0);
		u16(q, 1); // one update
		u16(q, 0);
		name(q, zone);
		// The zone section names the zone with type SOA, class IN.
		u16(q, 6); // SOA
		u16(q, 1);
		// the record: add = class IN with ttl 60; remove = class NONE with ttl 0
		name(q, record);
		u16(q, TXT);
		// Class NONE with ttl 0 deletes only the record with this exact value. Other TXT records
		// of the name stay.
		u16(q, add ? 1 : 254);
		u32(q, add ? 60 : 0);
		byte[] v = value.getBytes(StandardCharsets.UTF_8);
		// The value goes as one character-string: its length byte holds at most 255, and the rdata
		// is one byte longer than the value.
		u16(q, v.length + 1);
		q.write(v.length);
		q.write(v, 0, v.length);
		byte[] msg = q.toByteArray();
		byte[] signed = tsig(msg, id, keyName, secretB64);
		byte[] r = exchange(server, signed, true);
		// The rcode is the low four bits of the fourth header byte.
		int rcode = r[3] & 0xf;
		// Math.min keeps the index within the eleven names listed.
		if (rcode != 0)
			throw new Exception("The DNS server " + server + " refused the update (" + (new String[] { "ok", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED", "YXDOMAIN", "YXRRSET", "NXRRSET", "NOTAUTH", "NOTZONE" })[Math.min(rcode, 10)] + ")" + (rcode == 9 ? ": the key is not allowed to change this zone." : "."));
	}

	/**
	 * The MAC covers the unsigned message, whose additional count is still zero, followed by the
	 * TSIG variables.
	 */
	static byte[] tsig(byte[] msg, int id, String keyName, String secretB64) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		ByteArrayOutputStream vars = new ByteArrayOutputStream();
		vars.write(msg, 0, msg.length);
		// The key name is lowercased in both the signed data and the record, so the server
		// computes the same MAC.
		name(vars, keyName.toLowerCase());
		// Class ANY and TTL 0 in the TSIG variables.
		u16(vars, 255);
		u32(vars, 0);
		name(vars, "hmac-sha256");
		// The signing time is 48 bits: the top 16 here, the low 32 next.
		u16(vars, (int) (now >> 32));
		u32(vars, now);
		// Fudge: the server accepts the time within 300 seconds either way.
		u16(vars, 300);
		u16(vars, 0);
		u16(vars, 0);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(secretB64.trim()), "HmacSHA256"));
		byte[] sig = mac.doFinal(vars.toByteArray());
		// the message, with the TSIG record added in the additional section
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(msg, 0, msg.length);
		name(out, keyName.toLowerCase());
		u16(out, 250);
		u16(out, 255);
		u32(out, 0);
		ByteArrayOutputStream rd = new ByteArrayOutputStream();
		name(rd, "hmac-sha256");
		u16(rd, (int) (now >> 32));
		u32(rd, now);
		u16(rd, 300);
		u16(rd, sig.length);
		rd.write(sig, 0, sig.length);
		// Original id, the same one as in the header.
		u16(rd, id);
		u16(rd, 0); // error
		u16(rd, 0); // other
		u16(out, rd.size());
		out.write(rd.toByteArray(), 0, rd.size());
		byte[] r = out.toByteArray();
		// Only the low byte is set; update built the header with this count at zero.
		r[11] = 1; // one additional record
		return r;
	}
}
