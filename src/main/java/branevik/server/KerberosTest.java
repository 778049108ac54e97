/*
 * Runs a saved Kerberos credential through a real exchange and returns the outcome as a Vector of
 * Properties, each holding step, state and text. run walks the config, credential, service, login,
 * ticket, accept and account stages in that order and returns at the first fatal one, so each
 * later stage relies on the ones before it. The token from the initiator is used twice: ticketOf
 * and its BER helpers parse it to compare the ticket's key with the keytab, and an acceptor built
 * from the keytab consumes it to learn the client's name. That name is then given to every
 * listener naming the credential, and the finally block releases logins, GSS contexts and the
 * password whatever happened.
 */
package branevik.server;

import branevik.handlers.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/** Tries a saved Kerberos credential the way a connection would: logs in as a
    user of the realm, asks the KDC for a ticket to the service, decrypts the
    ticket with the credential's keytab, and reports how each listener that
    uses the credential maps the client to an account. */
public class KerberosTest {

/**
 * Every path returns the steps gathered so far, with state ok, warn, info or fail. The caller's
 * password array is zeroed before returning.
 */
public static java.util.Vector run(String credential, String service, String user, char[] password) {
	java.util.Vector steps = new java.util.Vector();
	// Declared outside the try so the finally block can release whichever of these were created
	// before a failure.
	com.branevik.utils.kerberos.KerberosLogin client = null, acceptor = null;
	com.branevik.utils.kerberos.KerberosSettings client_key = null, acceptor_key = null;
	com.branevik.utils.kerberos.GssInitiator initiator = null;
	com.branevik.utils.kerberos.GssAcceptor accepting = null;
	try {
		Properties ks = KerberosConfig.status();
		String file = ks.getProperty("in_use", "");
		// An empty in_use value from KerberosConfig.status is reported as no krb5.conf being
		// found.
		step(steps, "config", "info", (file.equals("")
				? "Java finds no krb5.conf on this server, so the KDC is looked up from the realm's name in DNS."
				: "Kerberos configuration: " + file + ".") + " Java " + ks.getProperty("java_version", "") + ".");

		// Looks the name up in the saved kerberos_credentials setting. A null result means no
		// credential has that name.
		Properties c = com.branevik.client.KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), credential);
		if (c == null) {
			step(steps, "credential", "fail", "There is no saved credential named '" + credential + "'. Save the credentials first.");
			return steps;
		}
		String keytab = c.getProperty("keytab", "").trim();
		String pinned = c.getProperty("principal", "").trim();
		java.util.Vector keys = null;
		try {
			// Each element is a Properties with principal, kvno and enctype. An unreadable keytab
			// ends the test here.
			keys = KeytabInfo.read(keytab);
		} catch (Exception e) {
			step(steps, "credential", "fail", "The keytab of '" + credential + "' cannot be used: " + e.getMessage());
			return steps;
		}
		// Found before the service is chosen because serviceFor uses the first listener's type.
		java.util.Vector ports = listenersOf(credential);
		// weakOnly is false for an empty keytab, so a keytab with no keys gets ok and the text "no
		// keys".
		step(steps, "credential", weakOnly(keys) ? "warn" : "ok",
				"The keytab " + keytab + " holds " + describe(keys) + "."
				+ (weakOnly(keys) ? " Every key in it is RC4 or DES, which Java 17 and later do not use: export it again with AES keys." : ""));

		// A blank service falls back to the pinned principal, then to a keytab principal.
		// serviceFor may still give "", which stops the test below.
		if (service == null || service.trim().equals("")) service = serviceFor(keys, ports, pinned);
		service = service == null ? "" : service.trim();
		if (service.equals("")) {
			step(steps, "service", "fail", "Name the service to ask a ticket for, as cifs/branevik.example.com for SMB, nfs/branevik.example.com for NFS or HTTP/branevik.example.com for HTTP and HTTPS.");
			return steps;
		}

		if (user == null || user.trim().equals("") || password == null || password.length == 0) {
			step(steps, "login", "fail", "Give a user of the realm and its password, as alice@CORP.EXAMPLE.COM. They are used for this test only.");
			return steps;
		}
		// Built from the trimmed user name and the caller's array. The finally block forgets these
		// settings and zeroes the array.
		client_key = com.branevik.utils.kerberos.KerberosSettings.password(user.trim(), password);
		try {
			client = com.branevik.utils.kerberos.KerberosLogin.fresh(client_key);
			step(steps, "login", "ok", "The KDC knows " + client.principal() + " and the password is right.");
		} catch (Exception e) {
			step(steps, "login", "fail", "Logging in as " + user.trim() + " failed: " + com.branevik.utils.kerberos.KerberosErrors.explain(e));
			return steps;
		}

		byte[] token;
		try {
			com.branevik.utils.kerberos.JdkGss gss = new com.branevik.utils.kerberos.JdkGss();
			// Stepping with an empty input yields the first token, which carries the ticket the
			// KDC issued. Any exception here means no ticket.
			initiator = gss.initiator(client, com.branevik.utils.kerberos.ServicePrincipal.forHttp("", -1, "https", service, false, true), false, false);
			token = initiator.step(new byte[0]);
		} catch (Exception e) {
			step(steps, "ticket", "fail", "The KDC gave no ticket for " + service + ": " + com.branevik.utils.kerberos.KerberosErrors.explain(e));
			return steps;
		}
		// A null result means the token could not be parsed, so the ticket is reported ok without
		// checking it against the keytab.
		String[] t = ticketOf(token);
		if (t == null) step(steps, "ticket", "ok", "The KDC gave a ticket for " + service + ".");
		else {
			// A non-empty reason only downgrades the step to warn. The acceptor below still gets
			// its own try at the ticket.
			String fit = keyFor(keys, t);
			step(steps, "ticket", fit.equals("") ? "ok" : "warn", "The KDC gave a ticket for " + t[0] + ", encrypted with " + t[1]
					+ (t[2].equals("") ? "" : ", key version " + t[2]) + "." + (fit.equals("") ? " The keytab has that key." : " " + fit));
		}

		// Accept the ticket with the credential's keytab to learn the client's name
		String who = null;
		try {
			com.branevik.utils.kerberos.JdkGss gss = new com.branevik.utils.kerberos.JdkGss();
			// An empty pinned principal is passed as null rather than "".
			acceptor_key = com.branevik.utils.kerberos.KerberosSettings.acceptor(pinned.equals("") ? null : pinned, keytab);
			acceptor = com.branevik.utils.kerberos.KerberosLogin.fresh(acceptor_key);
			accepting = gss.acceptor(acceptor);
			// Only one step is taken and its output is ignored. If the context is not established
			// after it, who stays null and the next check fails.
			accepting.step(token);
			if (accepting.isEstablished()) who = accepting.initiatorName();
		} catch (Exception e) {
			step(steps, "accept", "fail", "The keytab of '" + credential + "' could not decrypt the ticket: " + com.branevik.utils.kerberos.KerberosErrors.explain(e));
			return steps;
		}
		if (who == null) {
			step(steps, "accept", "fail", "The keytab of '" + credential + "' did not complete the exchange.");
			return steps;
		}
		step(steps, "accept", "ok", "The keytab of '" + credential + "' decrypted the ticket: the client is " + who + ".");

		if (ports.size() == 0) step(steps, "account", "info", "No SMB, NFS, HTTP or HTTPS listener uses '" + credential + "' yet. Choose it as the Kerberos credential of one under IP / Servers.");
		for (int x = 0; x < ports.size(); x++)
			account(steps, (Properties) ports.elementAt(x), who);
	} catch (Throwable t) {
		// Catches Throwable so any unexpected error becomes a fail step and is logged, instead of
		// escaping to the caller.
		Log.log("SERVER", 1, t);
		step(steps, "error", "fail", "The test stopped: " + t);
	} finally {
		// Contexts are disposed before their logins are forgotten and logged out.
		if (initiator != null) initiator.dispose();
		if (accepting != null) accepting.dispose();
		if (client_key != null) com.branevik.utils.kerberos.KerberosLogin.forget(client_key);
		if (client != null) client.logout();
		if (acceptor_key != null) com.branevik.utils.kerberos.KerberosLogin.forget(acceptor_key);
		if (acceptor != null) acceptor.logout();
		// Clear the password once it has been used
		if (password != null) Arrays.fill(password, (char) 0);
	}
	return steps;
}

/** The SMB, NFS, HTTP and HTTPS listeners that name the credential. */
private static java.util.Vector listenersOf(String credential) {
	java.util.Vector out = new java.util.Vector();
	java.util.Vector l = ServerStatus.VG("server_list");
	for (int x = 0; l != null && x < l.size(); x++) {
		Properties item = (Properties) l.elementAt(x);
		String t = item.getProperty("serverType", "").toUpperCase();
		String named = t.equals("SMB") ? item.getProperty("smb_kerberos_credential", "")
				: t.equals("NFS") ? item.getProperty("nfs_kerberos_credential", "")
				: t.equals("HTTP") || t.equals("HTTPS") ? item.getProperty("http_kerberos_credential", "") : "";
		// The stored name is trimmed and compared ignoring case. Other server types yield "" and
		// are skipped.
		if (!named.trim().equals("") && named.trim().equalsIgnoreCase(credential)) out.addElement(item);
	}
	return out;
}

/** Reports the account the listener maps the client to and whether that
    account may use the listener's protocol. */
private static void account(java.util.Vector steps, Properties item, String who) {
	String t = item.getProperty("serverType", "").toUpperCase();
	String port = t + " port " + item.getProperty("port", "") + " (user connection group " + item.getProperty("linkedServer", "") + ")";
	boolean http = t.equals("HTTP") || t.equals("HTTPS");
	// && binds tighter than ||, so only SMB and HTTP/HTTPS listeners are checked for a
	// switched-off setting. NFS listeners always go on to the decision.
	if (t.equals("SMB") && !item.getProperty("smb_kerberos_enabled", "false").equalsIgnoreCase("true")
			|| http && !HttpKerberos.enabled(item)) {
		step(steps, "account", "warn", port + " names this credential but has Kerberos switched off.");
		return;
	}
	String[] decided;
	try {
		// decided[0] is the account name and decided[1] a refusal reason, empty when the client is
		// accepted.
		decided = t.equals("SMB")
				? new branevik.server.smb.CrushSmbUserRegistry(item).kerberosDecision(who)
				: http ? HttpKerberos.kerberosDecision(item, who) : branevik.server.nfs.NfsPortBridge.kerberosDecision(item, who);
	} catch (Throwable e) {
		step(steps, "account", "fail", port + ": " + e);
		return;
	}
	if (!decided[1].equals("")) {
		step(steps, "account", "fail", port + " refuses " + who + ": " + decided[1] + ".");
		return;
	}
	String allowed = "";
	Properties u = null;
	try {
		// Failures are only logged, so u stays null and the account is reported as absent from the
		// User Manager.
		u = branevik.handlers.UserTools.ut.getUser(item.getProperty("linkedServer", ""), decided[0], true);
		if (u != null) allowed = u.getProperty("allowed_protocols", "");
	} catch (Exception e) {
		branevik.handlers.Log.log("SERVER", 1, e);
	}
	if (u == null) {
		step(steps, "account", "ok", port + " serves " + who + " as '" + decided[0] + "', which is not in the User Manager: at login the login plugins (the LDAP plugin, for example) are asked for that account, and the login is refused if none supplies it. This test does not ask them.");
		return;
	}
	// The leading comma lets the first entry match, and the colon keeps "http:" from matching
	// "https:". For example, with SMB, ",ftp:21,smb:445" contains ",smb:", so may is true.
	boolean may = ("," + allowed.toLowerCase()).indexOf("," + t.toLowerCase() + ":") >= 0;
	step(steps, "account", may ? "ok" : "warn", port + " serves " + who + " as the account '" + decided[0] + "'"
			+ (may ? ", which may use " + t + "." : ", which exists but does not have " + t + " among its allowed protocols (User Manager, Restrictions), so the login is refused."));
}

/** The credential's pinned principal, or else the keytab's first principal
    whose service suits the protocol of the first listener using it. */
private static String serviceFor(java.util.Vector keys, java.util.Vector ports, String pinned) {
	if (!pinned.equals("")) return pinned;
	String want = "http/";
	String first = ports.size() > 0 ? ((Properties) ports.elementAt(0)).getProperty("serverType", "").toUpperCase() : "";
	// NFS gives nfs/ and HTTP or HTTPS keep http/. Any other type, or no listener at all, gives
	// cifs/. Principals are lower-cased before comparing, so HTTP/host also matches.
	if (first.equals("NFS")) want = "nfs/";
	else if (!first.equals("HTTP") && !first.equals("HTTPS")) want = "cifs/";
	for (int x = 0; x < keys.size(); x++)
		if (((Properties) keys.elementAt(x)).getProperty("principal", "").toLowerCase().startsWith(want))
			return ((Properties) keys.elementAt(x)).getProperty("principal", "");
	return "";
}

/** The keytab's keys in one line, grouped by principal. */
private static String describe(java.util.Vector keys) {
	// Keeps principals in keytab order and adds each kvno/enctype part once per principal. Two
	// keys of cifs/h@R at kvno 3 give "cifs/h@R (kvno 3 aes256…, kvno 3 aes128…)".
	java.util.LinkedHashMap seen = new java.util.LinkedHashMap();
	for (int x = 0; x < keys.size(); x++) {
		Properties k = (Properties) keys.elementAt(x);
		String p = k.getProperty("principal", "");
		String v = (String) seen.get(p);
		String part = "kvno " + k.getProperty("kvno", "") + " " + k.getProperty("enctype", "");
		seen.put(p, v == null ? part : (v.indexOf(part) >= 0 ? v : v + ", " + part));
	}
	if (seen.size() == 0) return "no keys";
	StringBuffer sb = new StringBuffer();
	for (java.util.Iterator i = seen.keySet().iterator(); i.hasNext();) {
		String p = (String) i.next();
		if (sb.length() > 0) sb.append("; ");
		sb.append(p).append(" (").append(seen.get(p)).append(")");
	}
	return sb.toString();
}

private static boolean weak(String enctype) {
	String e = enctype.toLowerCase();
	// Classed by name prefix only, after lower-casing.
	return e.startsWith("des") || e.startsWith("arcfour") || e.startsWith("rc4");
}

private static boolean weakOnly(java.util.Vector keys) {
	for (int x = 0; x < keys.size(); x++)
		if (!weak(((Properties) keys.elementAt(x)).getProperty("enctype", ""))) return false;
	// An empty keytab is not reported as weak-only.
	return keys.size() > 0;
}

/** Why the keytab may not hold the key the ticket was encrypted with, or an
    empty string when it holds that principal, key version and encryption type. */
private static String keyFor(java.util.Vector keys, String[] t) {
	boolean name = false, kvno = false;
	String versions = "";
	for (int x = 0; x < keys.size(); x++) {
		Properties k = (Properties) keys.elementAt(x);
		if (!k.getProperty("principal", "").equals(t[0])) continue;
		name = true;
		// Versions are kept as ",3,,4,". The replaceAll below collapses the commas to spaces,
		// giving "3 4".
		if (versions.indexOf("," + k.getProperty("kvno", "") + ",") < 0) versions += "," + k.getProperty("kvno", "") + ",";
		// A ticket without a key version matches keys of any version.
		if (t[2].equals("") || k.getProperty("kvno", "").equals(t[2])) {
			kvno = true;
			if (k.getProperty("enctype", "").equalsIgnoreCase(t[1])) return "";
		}
	}
	if (!name) return "The keytab holds no key for " + t[0] + ", so it cannot decrypt this ticket.";
	// Only reached when t[2] is non-empty, because an empty t[2] sets kvno for any matching
	// principal. For example, keytab kvno 3 and ticket kvno 4 reads "holds key version 3 of it,
	// older than the KDC's 4".
	if (!kvno) return "The keytab holds key version " + versions.replaceAll(",+", " ").trim() + " of it, older than the KDC's " + t[2]
			+ ": the password changed after the keytab was exported. Export it again.";
	// Principal and version were found, but no key of that version has the ticket's encryption
	// type.
	return "The keytab has key version " + t[2] + " but not as " + t[1] + ".";
}

/** The service principal, the encryption type and the key version of the
    ticket in a Kerberos GSS token, read by hand from its BER, or null when
    the token cannot be read. */
static String[] ticketOf(byte[] t) {
	try {
		int[] gss = tlv(t, 0);
		// 0x60 is the [APPLICATION 0] wrapper of a GSS-API initial context token, and 0x06 below
		// is the mechanism OBJECT IDENTIFIER.
		if (gss[0] != 0x60) return null;
		int[] oid = tlv(t, gss[1]);
		if (oid[0] != 0x06) return null;
		int p = oid[1] + oid[2] + 2; // the mechanism OID, and the two-byte token id after it
		int[] ap = tlv(t, p);
		// 0x6e is [APPLICATION 14], the Kerberos AP-REQ. Field 3 of its sequence is the ticket.
		if (ap[0] != 0x6e) return null;
		int[] seq = tlv(t, ap[1]);
		int[] tkt = field(t, seq, 3);
		// Unwraps the ticket's application tag. Inside it, realm is field 1, sname field 2 and
		// enc-part field 3.
		int[] body = tlv(t, tkt[1]);
		String realm = string(t, field(t, body, 1));
		int[] sname = field(t, body, 2);
		// The name-string parts are joined with "/", so cifs and host become "cifs/host".
		int[] parts = field(t, sname, 1);
		StringBuffer name = new StringBuffer();
		int q = parts[1];
		while (q < parts[1] + parts[2]) {
			int[] s = tlv(t, q);
			if (name.length() > 0) name.append("/");
			name.append(new String(t, s[1], s[2], StandardCharsets.UTF_8));
			q = s[1] + s[2];
		}
		int[] enc = field(t, body, 3);
		// In enc-part, field 0 is the encryption type and the optional field 1 is the key version,
		// reported as "" when absent.
		int etype = integer(t, field(t, enc, 0));
		int[] kv = field(t, enc, 1);
		return new String[] { name + "@" + realm, KeytabInfo.enctypeName(etype), kv == null ? "" : "" + integer(t, kv) };
	} catch (Exception e) {
		return null;
	}
}

/** [ tag, at(content), length ] of one BER element. */
private static int[] tlv(byte[] b, int p) {
	// Short form, where the second byte is the length itself.
	int tag = b[p] & 0xff, len = b[p + 1] & 0xff, start = p + 2;
	// Long form, where the low seven bits count the length bytes. For example, 0x82 0x01 0x2c
	// gives n=2, len=300 and content at p+4.
	if (len > 0x80) {
		int n = len & 0x7f;
		len = 0;
		for (int x = 0; x < n; x++)
			len = (len << 8) | (b[start + x] & 0xff);
		start += n;
	}
	// Rejects content running past the array before any caller reads it.
	if (start + len > b.length) throw new IllegalArgumentException("short");
	return new int[] { tag, start, len };
}

/** The element inside the context tag [n] of a sequence, or null. */
private static int[] field(byte[] b, int[] seq, int n) {
	// Accepts either a SEQUENCE or an element wrapping one, such as a context or application tag.
	int[] inner = seq[0] == 0x30 ? seq : tlv(b, seq[1]);
	int p = inner[1];
	while (p < inner[1] + inner[2]) {
		int[] e = tlv(b, p);
		// Context tag [n] is 0xa0|n, so [3] is 0xa3. Returns the element inside the tag.
		if (e[0] == (0xa0 | n)) return tlv(b, e[1]);
		p = e[1] + e[2];
	}
	return null;
}

private static String string(byte[] b, int[] e) {
	return new String(b, e[1], e[2], StandardCharsets.UTF_8);
}

private static int integer(byte[] b, int[] e) {
	// The first byte is taken signed so negative values extend their sign. [0xff] gives -1, and
	// [0x00, 0x80] gives 128.
	int v = b[e[1]];
	for (int x = 1; x < e[2]; x++)
		v = (v << 8) | (b[e[1] + x] & 0xff);
	return v;
}

/**
 * Appends one result in order. Callers read the step, state and text keys.
 */
private static void step(java.util.Vector steps, String step, String state, String text) {
	Properties p = new Properties();
	p.put("step", step);
	p.put("state", state);
	p.put("text", text);
	steps.addElement(p);
}

}
