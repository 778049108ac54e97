package branevik.tls;

import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/**
 * Which certificate to give when a client says what host it is calling.
 *
 * SNI is the name a client gives in its TLS hello, so the server can choose
 * the matching certificate. sni_certificates is a table a listener keeps:
 * <host or wildcard> = <certificate name in TLS Certificates>, one entry per
 * line, comma or semicolon. A listener without it, or a host not in it, gets
 * the listener's default certificate.
 */
public class TlsSni {

	/** The table as { host, certificate name } pairs, in the order the operator wrote them. */
	public static Vector<String[]> entries(String table) {
		Vector<String[]> v = new Vector<String[]>();
		if (table==null) return v;
		// Entries may be separated by commas, semicolons or line breaks. For example "a.com=c1;
		// *.b.com = c2" gives { a.com, c1 } and { *.b.com, c2 }.
		String[] parts = table.split("[,;\\n]");
		for (int x = 0; x < parts.length; x++) {
			String p = parts[x].trim();
			int eq = p.indexOf('=');
			// Parts with no '=' or nothing before it are skipped without a message.
			if (eq<=0) continue;
			// The host is lowercased here and in pick, so lookups ignore case. The certificate
			// name keeps its case.
			String host = p.substring(0, eq).trim().toLowerCase();
			String name = p.substring(eq + 1).trim();
			if (host.equals("") || name.equals("")) continue;
			v.addElement(new String[] {host, name});
		}
		return v;
	}

	/** Whether a table name, exact or *. wildcard, fits the host name. */
	public static boolean matches(String table_host, String host) {
		if (table_host.equals(host)) return true;
		if (table_host.startsWith("*.")) {
			// A wildcard stands for exactly one leading label.
			int dot = host.indexOf('.');
			// "*.example.com" fits "files.example.com", but not "example.com" or
			// "a.b.example.com". A host starting with '.' never fits.
			return dot>0 && host.substring(dot).equals(table_host.substring(1));
		}
		return false;
	}

	/** Which certificate this listener gives to this host name: { path, key store password, key password }, or null for the default. */
	public static String[] pick(Properties server_item, String host) {
		if (server_item==null || host==null) return null;
		Vector<String[]> v = entries(server_item.getProperty("sni_certificates", ""));
		host = host.trim().toLowerCase();
		// Exact names first, and only then wildcards, so that the order of the table does not decide between them.
		for (int pass = 0; pass < 2; pass++) {
			for (int x = 0; x < v.size(); x++) {
				String[] e = v.elementAt(x);
				boolean tried = (pass==0) ? e[0].equals(host) : (e[0].startsWith("*.") && matches(e[0], host));
				if (!tried) continue;
				Properties row = TlsCertificates.row(e[1]);
				// The first entry that fits decides. When its certificate is missing, later
				// entries are not tried.
				if (row==null) return null; // The named certificate does not exist: the default is given.
				return new String[] {row.getProperty("path", ""), TlsCertificates.ksPass(row), TlsCertificates.keyPass(row)};
			}
		}
		return null;
	}

	/** Why a table would not be served as written, or null when every entry is a host name with a certificate that can be served. */
	public static String refusal(String table) {
		Vector<String[]> v = entries(table);
		for (int x = 0; x < v.size(); x++) {
			String[] e = v.elementAt(x);
			// This accepts an optional "*." and then dot-separated labels of letters, digits and
			// hyphens, with no hyphen at either end of a label. Hosts are already lowercase.
			if (!e[0].matches("(\\*\\.)?[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)*")) return e[0] + " is not a host name (a name such as files.example.com, or *.example.com).";
			Properties row = TlsCertificates.row(e[1]);
			if (row==null) return "There is no certificate called " + e[1] + " in TLS Certificates (for " + e[0] + ").";
			String why = TlsSettingsCheck.check(row.getProperty("path", ""), TlsCertificates.ksPass(row), TlsCertificates.keyPass(row), false);
			if (why!=null) return "The certificate " + e[1] + " (for " + e[0] + ") cannot be served: " + why;
		}
		return null;
	}

	/** Every { listener index, host name } whose table names this certificate. */
	public static Vector<String[]> usesOf(String name) {
		Vector<String[]> out = new Vector<String[]>();
		Vector list = ServerStatus.VG("server_list");
		// The listener index is the position in server_list, given as a string.
		for (int x = 0; list!=null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			Vector<String[]> v = entries(it.getProperty("sni_certificates", ""));
			for (int i = 0; i < v.size(); i++) {
				// Certificate names are compared ignoring case.
				if (v.elementAt(i)[1].equalsIgnoreCase(name))
					out.addElement(new String[] {"" + x, v.elementAt(i)[0]});
			}
		}
		return out;
	}
}
