package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * What CrushMFT knows about its keystores: which is managed and which is
 * in place, what each is labelled and who renews it, what is in the file,
 * and which ports serve each one.
 *
 * <p>{@code checks} is an ordered list with a state and ready words each;
 * the status and chip come from the worst of them.
 */
public class TlsCertificates {

	/**
	 * Every keystore the server knows about, from ssl_keystores.
	 */
	public static Vector<Properties> rows() {
		Vector<Properties> v = new Vector<Properties>();
		Object o = ServerStatus.server_settings.get("ssl_keystores");
		if (o instanceof Vector) {
			@SuppressWarnings("unchecked")
			Vector<Object> in = (Vector<Object>) o;
			// Entries that are not Properties are skipped. The rows returned are the settings' own
			// objects, so changing one changes ssl_keystores.
			for (int x = 0; x < in.size(); x++)
				if (in.elementAt(x) instanceof Properties)
					v.addElement((Properties) in.elementAt(x));
		}
		return v;
	}

	public static Properties row(String name) {
		Vector<Properties> v = rows();
		for (int x = 0; x < v.size(); x++)
			if (v.elementAt(x).getProperty("name", "").equalsIgnoreCase(name))
				return v.elementAt(x);
		return null;
	}

	/**
	 * This file's keystore row, matched by the file itself rather than by
	 * the spelling of the path.
	 */
	public static Properties rowFor(String path) {
		// builtin names no file, so it has no row.
		if (path == null || path.trim().equals("") || path.equalsIgnoreCase("builtin"))
			return null;
		Vector<Properties> v = rows();
		for (int x = 0; x < v.size(); x++)
			if (samePath(v.elementAt(x).getProperty("path", ""), path))
				return v.elementAt(x);
		return null;
	}

	/**
	 * Do these two point at one file? By the file itself, not the words
	 * around it.
	 */
	public static boolean samePath(String a, String b) {
		// Empty or null on either side never matches. Two blank paths are not the same file.
		if (a == null || b == null || a.trim().equals("") || b.trim().equals(""))
			return false;
		try {
			// Equal canonical paths mean one file even when spelled differently.
			return canonical(a).equals(canonical(b));
		} catch (Exception ex) {
		}
		// When canonicalizing fails, the trimmed strings are compared as written.
		return a.trim().equals(b.trim());
	}

	static String canonical(String path) throws Exception {
		String p = path.trim();
		if (p.toLowerCase().startsWith("file:")) {
			// A file: path is resolved through the keystore watcher. If that gives null, the raw
			// string is used as a file path below.
			File_S f = TlsKeystoreWatch.file(p);
			if (f != null)
				return f.getCanonicalPath();
		}
		return new File_S(p).getCanonicalPath();
	}

	/** The keystore's password as stored (decoded where it is used). */
	static String ksPass(Properties row) {
		return row.getProperty("password", "");
	}

	static String keyPass(Properties row) {
		// An empty key_password means the key uses the keystore password.
		return row.getProperty("key_password", "").equals("") ? row.getProperty("password", "") : row.getProperty("key_password", "");
	}

	/**
	 * All ports serving TLS (explicit FTP, FTPS, HTTPS, port forwards) as
	 * {index, type, ip, port, name, own, path}. own is whether the port has
	 * its own keystore, or serves the server's certificate.
	 */
	public static Vector<Properties> tlsPorts() {
		Vector<Properties> out = new Vector<Properties>();
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			String type = it.getProperty("serverType", "").toUpperCase();
			boolean ftp_tls = type.equals("FTP") && (it.getProperty("explicit_tls", "false").equals("true") || it.getProperty("explicit_ssl", "false").equals("true"));
			if (type.equals("HTTPS") || type.equals("FTPS") || type.equals("PORTFORWARDS") || ftp_tls) {
				Properties p = new Properties();
				// index is the item's position in server_list.
				p.put("index", "" + x);
				p.put("type", type);
				p.put("ip", it.getProperty("ip", ""));
				p.put("port", it.getProperty("port", ""));
				p.put("name", it.getProperty("server_item_name", ""));
				// own is false when customKeystore is empty. The port then serves cert_path.
				p.put("own", "" + !it.getProperty("customKeystore", "").equals(""));
				p.put("path", it.getProperty("customKeystore", "").equals("") ? ServerStatus.SG("cert_path") : it.getProperty("customKeystore", ""));
				out.addElement(p);
			}
		}
		return out;
	}

	/**
	 * The port in the reader's words: which protocol on which port and
	 * address (explicit FTP shows as FTP with TLS, not the server-internal
	 * name).
	 */
	public static String portWords(String type, String ip, String port) {
		String t = type.equals("FTP") ? "FTP with TLS" : (type.equals("FTPS") ? "FTPS" : (type.equals("PORTFORWARDS") ? "Port forward over TLS" : type));
		return t + " port " + port + (ip.equals("") || ip.equals("0.0.0.0") || ip.equalsIgnoreCase("lookup") ? "" : " (" + ip + ")");
	}

	/** Who the card names in "used by": the ports, and the names they present the cert for. */
	static JSONArray usedBy(String path) {
		JSONArray a = usedByPorts(path);
		Properties row = rowFor(path);
		if (row != null) {
			// Ports that present this keystore for a name (SNI).
			Vector<String[]> sni = TlsSni.usesOf(row.getProperty("name", ""));
			Vector list = ServerStatus.VG("server_list");
			for (int x = 0; x < sni.size(); x++) {
				Properties it = (Properties) list.elementAt(Integer.parseInt(sni.elementAt(x)[0]));
				a.add(portWords(it.getProperty("serverType", "").toUpperCase(), it.getProperty("ip", ""), it.getProperty("port", "")) + ", for " + sni.elementAt(x)[1]);
			}
		}
		return a;
	}

	static JSONArray usedByPorts(String path) {
		JSONArray a = new JSONArray();
		if (samePath(ServerStatus.SG("cert_path"), path))
			a.add("The server's certificate");
		Vector<Properties> ports = tlsPorts();
		for (int x = 0; x < ports.size(); x++) {
			Properties p = ports.elementAt(x);
			if (samePath(p.getProperty("path"), path))
				a.add(portWords(p.getProperty("type"), p.getProperty("ip"), p.getProperty("port")) + (p.getProperty("own").equals("true") ? "" : ", as the server's certificate"));
		}
		return a;
	}

	/**
	 * The card for one keystore: what is in it, and one check per finding.
	 */
	public static JSONObject card(Properties row, Vector<Properties> served) {
		JSONObject o = new JSONObject();
		String path = row.getProperty("path", "");
		o.put("name", row.getProperty("name", ""));
		o.put("label", row.getProperty("label", ""));
		o.put("kind", row.getProperty("managed", "false").equals("true") ? "managed" : "in_place");
		o.put("file", TlsReasons.name(path));
		o.put("path", TlsKeystoreWatch.safe(path));
		o.put("used_by", usedBy(path));
		if (!row.getProperty("pending_created", "").equals(""))
			o.put("renewal_since", iso(row.getProperty("pending_created")));
		Properties acme = TlsAcme.renewing(path);
		if (acme != null) {
			JSONObject a = new JSONObject();
			a.put("domains", acme.getProperty("domains"));
			a.put("auto", acme.getProperty("auto_update").equals("true"));
			a.put("auto_update", acme.getProperty("auto_update").equals("true"));
			a.put("before_days", acme.getProperty("before_days"));
			a.put("info", acme.getProperty("info"));
			a.put("by_hand", acme.getProperty("by_hand", "false").equals("true"));
			o.put("acme", a);
		}
		JSONArray checks = new JSONArray();
		byte[] bytes = null;
		File_S f = TlsKeystoreWatch.file(path);
		Exception read_error = null;
		try {
			bytes = (f != null && f.isFile()) ? Files.readAllBytes(f.toPath()) : null;
		} catch (Exception e) {
			read_error = e;
		}
		// A certificate request still waiting for its certificate: there is
		// no file yet, and the card says it is waiting for the company.
		if (bytes == null && !row.getProperty("request_only", "").equals("")) {
			// An empty request_names splits to one empty name, so common_name is then "".
			o.put("names", list(new Vector<String>(Arrays.asList(row.getProperty("request_names", "").split(",")))));
			o.put("common_name", row.getProperty("request_names", "").split(",")[0]);
			checks.add(check("C1", "amber", "Waiting for your certificate company: drop the certificate they send in Add a certificate. CrushMFT matches it to this request."));
			finish(o, checks);
			// Set after finish, so it replaces the chip finish made. Moving it above finish would
			// lose it.
			o.put("chip", "Request out");
			o.put("request_only", Boolean.TRUE);
			return o;
		}
		// A memory_only keystore has no file: its bytes come from the key manager.
		boolean memory = row.getProperty("memory_only", "false").equals("true");
		// A memory_only keystore is read from the key manager only when no file was found.
		if (bytes == null && memory)
			bytes = TlsKeyManager.bytes(path);
		// Not in the key manager's memory yet: say so.
		if (bytes == null && memory) {
			checks.add(check("C1", "amber", "Kept only in memory, and not read from its vault since this server started: until it is, the ports that use it serve the built-in certificate. Check now on its Renewal tab reads it."));
			finish(o, checks);
			o.put("memory_only", Boolean.TRUE);
			return o;
		}
		if (memory)
			o.put("memory_only", Boolean.TRUE);
		// A row that is neither memory_only nor a request, with no readable file, stops at one red
		// C1.
		if (bytes == null) {
			checks.add(check("C1", "red", TlsReasons.of(read_error != null ? read_error.getMessage() : "there is no file").text(TlsReasons.name(path))));
			finish(o, checks);
			return o;
		}
		X509Certificate leaf = null;
		Certificate[] chain = null;
		try {
			leaf = TlsKeystoreWatch.checkKeyStore(path, bytes, ksPass(row), keyPass(row));
			chain = chainOf(path, bytes, ksPass(row), keyPass(row), leaf);
			checks.add(check("C1", "ok", "It holds its private key, and the key belongs to the certificate."));
		} catch (Exception e) {
			TlsReasons.Reason r = TlsReasons.of(e.getMessage());
			// Expiry and start-date failures go under C2 so the chip can say Expired or Not valid
			// yet. Every other failure is C1.
			checks.add(check((r.id.equals("expired") || r.id.equals("not_yet_valid")) ? "C2" : "C1", "red", r.text(TlsReasons.name(path))));
			// A leaf is still read for describing the card, but without a key match no trust
			// judgement rests on it.
			leaf = anyLeaf(path, bytes, ksPass(row));
		}
		if (leaf != null) {
			describe(o, leaf);
			// Floor of fractional days. Example: 36 hours left gives 1, and 12 hours past the end
			// gives -1, so any negative value means the certificate has ended.
			long days = (long) Math.floor((leaf.getNotAfter().getTime() - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24));
			// C2 is added here only inside the validity window. The catch above already records
			// expired or not-yet-valid as a red C2 from the exception message.
			if (days >= 0 && System.currentTimeMillis() >= leaf.getNotBefore().getTime()) {
				if (nearEnd(leaf, System.currentTimeMillis()))
					checks.add(check("C2", "amber", "It ends in " + days + " day" + (days == 1 ? "" : "s") + ", on " + date(leaf.getNotAfter()) + ". Renew it now."));
				else
					checks.add(check("C2", "ok", "Valid until " + date(leaf.getNotAfter()) + " (" + days + " days)."));
			}
			names(checks, leaf);
			if (chain != null)
				chain(checks, leaf, chain);
			strength(checks, leaf);
		}
		// Served and SNI checks run even without a leaf, so port problems still show on a card
		// whose file cannot be read.
		served(checks, path, served);
		sniServed(checks, row, leaf);
		finish(o, checks);
		JSONArray versions = new JSONArray();
		Vector<Properties> v = TlsLastGood.versions(path);
		for (int x = 0; x < v.size(); x++) {
			JSONObject vo = new JSONObject();
			vo.put("n", v.elementAt(x).getProperty("n"));
			vo.put("served", v.elementAt(x).getProperty("served").equals("true"));
			vo.put("subject", v.elementAt(x).getProperty("subject", ""));
			vo.put("title", versionWords(v.elementAt(x)));
			vo.put("not_after", iso(v.elementAt(x).getProperty("not_after", "")));
			vo.put("time", iso(v.elementAt(x).getProperty("time", "")));
			versions.add(vo);
		}
		o.put("versions", versions);
		return o;
	}

	/** Folds the checks into status and chip (bad beats needs a look beats good). */
	static void finish(JSONObject o, JSONArray checks) {
		String worst = "ok";
		String first_red = null, first_amber = null;
		for (int x = 0; x < checks.size(); x++) {
			JSONObject c = (JSONObject) checks.get(x);
			String s = c.get("state").toString();
			if (s.equals("red")) {
				worst = "red";
				if (first_red == null)
					first_red = c.get("id").toString();
			} else if (s.equals("amber") && !worst.equals("red")) {
				worst = "amber";
				if (first_amber == null)
					first_amber = c.get("id").toString();
			}
		}
		o.put("checks", checks);
		o.put("status", worst);
		Object days = o.get("days_left");
		// A red C2 with days still left means the certificate has not
		// started yet, rather than that it expired.
		boolean not_started = days instanceof Number && ((Number) days).longValue() >= 0;
		String chip;
		if (worst.equals("red"))
			chip = "C2".equals(first_red) ? (not_started ? "Not valid yet" : "Expired") : ("C9".equals(first_red) ? "Not served" : "Not working");
		else if (worst.equals("amber") && "C2".equals(first_amber))
			chip = "Ends in " + days + " day" + ("1".equals("" + days) ? "" : "s");
		else if (worst.equals("amber"))
			chip = "Needs a look" + (days == null ? "" : ", " + days + " days left");
		else
			chip = "OK" + (days == null ? "" : ", " + days + " days left");
		o.put("chip", chip);
	}

	static JSONObject check(String id, String state, String words) {
		JSONObject c = new JSONObject();
		c.put("id", id);
		c.put("state", state);
		c.put("words", words);
		return c;
	}

	/**
	 * Whether the certificate is within its last tenth of life (exactly a
	 * tenth left counts), or already past its end.
	 */
	public static boolean nearEnd(long not_before, long not_after, long now) {
		// Integer division on milliseconds. Example: a 90-day certificate has a tenth of 9 days,
		// so it is near its end with 9 days or fewer left. Past the end the left side is negative,
		// so this is always true then.
		return not_after - now <= (not_after - not_before) / 10;
	}

	/** nearEnd for a certificate object. */
	public static boolean nearEnd(X509Certificate c, long now) {
		return nearEnd(c.getNotBefore().getTime(), c.getNotAfter().getTime(), now);
	}

	static void describe(JSONObject o, X509Certificate leaf) {
		o.put("subject", leaf.getSubjectX500Principal().getName());
		o.put("common_name", cn(leaf.getSubjectX500Principal().getName()));
		o.put("issuer", leaf.getIssuerX500Principal().getName());
		o.put("issued_by", issuerWords(leaf));
		o.put("names", list(dnsNames(leaf)));
		o.put("not_before", iso("" + leaf.getNotBefore().getTime()));
		o.put("not_after", iso("" + leaf.getNotAfter().getTime()));
		o.put("days_left", (long) Math.floor((leaf.getNotAfter().getTime() - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24)));
		o.put("key", keyWords(leaf.getPublicKey()));
		o.put("serial", leaf.getSerialNumber().toString(16).toUpperCase());
		o.put("signature", leaf.getSigAlgName());
		try {
			o.put("fingerprint", TlsServed.fingerprint(leaf));
		} catch (Exception e) {
		}
		o.put("self_signed", selfSigned(leaf));
	}

	/** An old version in words (CN, who signed it, the start of its fingerprint). */
	static String versionWords(Properties v) {
		String subject = v.getProperty("subject", "");
		String issuer = v.getProperty("issuer", "");
		String name = cn(subject);
		if (name.equals(""))
			name = part(subject, "O");
		if (name.equals(""))
			name = "A certificate";
		// An issuer equal to the subject text reads as self-signed, without any signature check.
		String by = issuer.equals("") ? "" : (issuer.equals(subject) ? ", self-signed" : ", issued by " + (cn(issuer).equals("") ? part(issuer, "O") : cn(issuer)));
		String fp = v.getProperty("fingerprint", "").replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		// The fingerprint is stripped to hex digits first. Example: ab:cd:ef:01:... shows as
		// (AB:CD:EF:01…). Under 8 hex digits nothing is shown.
		String short_fp = fp.length() >= 8 ? " (" + fp.substring(0, 2) + ":" + fp.substring(2, 4) + ":" + fp.substring(4, 6) + ":" + fp.substring(6, 8) + "\u2026)" : "";
		return name + by + short_fp;
	}

	/** Who signed it, in words. */
	static String issuerWords(X509Certificate leaf) {
		if (selfSigned(leaf))
			return "Self-signed: browsers and clients will warn";
		String o = part(leaf.getIssuerX500Principal().getName(), "O");
		String cn = cn(leaf.getIssuerX500Principal().getName());
		// The CN is shown only when it differs from O, ignoring case.
		String who = o.equals("") ? cn : (cn.equals("") || cn.equalsIgnoreCase(o) ? o : o + " (" + cn + ")");
		return who + (trustedRoot(new Certificate[] { leaf }) ? ", trusted by browsers" : "");
	}

	/** Does it cover the server's own addresses: exact, *., or the CN. */
	static void names(JSONArray checks, X509Certificate leaf) {
		String hosts = ServerStatus.SG("tls_public_hostnames").trim();
		if (hosts.equals("")) {
			checks.add(check("C3", "amber", "Tell CrushMFT the addresses people type to reach this server (below), so it can check this certificate covers them."));
			return;
		}
		Vector<String> names = dnsNames(leaf);
		String missing = "";
		// Hosts may be separated by commas, spaces or both. Empty pieces are skipped below.
		String[] h = hosts.split("[,\\s]+");
		for (int x = 0; x < h.length; x++) {
			if (h[x].equals(""))
				continue;
			if (!covers(names, h[x].toLowerCase()))
				missing += (missing.equals("") ? "" : ", ") + h[x];
		}
		if (missing.equals(""))
			checks.add(check("C3", "ok", "It covers " + hosts.replaceAll("[,\\s]+", ", ") + "."));
		else
			checks.add(check("C3", "amber", "It does not cover " + missing + ": people who type " + (missing.indexOf(',') > 0 ? "those addresses" : "that address") + " get a warning. It is for " + String.join(", ", names) + "."));
	}

	static boolean covers(Vector<String> names, String host) {
		for (int x = 0; x < names.size(); x++) {
			String n = names.elementAt(x).toLowerCase();
			if (n.equals(host))
				return true;
			// A wildcard covers exactly one label. *.example.com covers a.example.com but not
			// a.b.example.com or example.com. A host starting with a dot never matches.
			if (n.startsWith("*.") && host.indexOf('.') > 0 && host.substring(host.indexOf('.')).equals(n.substring(1)))
				return true;
		}
		return false;
	}

	/** The chain: trusted root, missing intermediate, SHA-1/MD5 links. */
	static void chain(JSONArray checks, X509Certificate leaf, Certificate[] chain) {
		if (selfSigned(leaf))
			checks.add(check("C4", "amber", "It is self-signed (no certificate company signed it), so browsers and clients warn about it. Fine for testing; for customers, get one from a certificate company or Let's Encrypt."));
		else if (trustedRoot(chain))
			checks.add(check("C4", "ok", "Its chain is complete up to a root clients trust."));
		else {
			Certificate last = chain[chain.length - 1];
			// A last link with CA basic constraints, in a chain longer than the leaf, means a
			// private CA rather than a missing intermediate.
			boolean ca_in_chain = chain.length > 1 && (last instanceof X509Certificate) && ((X509Certificate) last).getBasicConstraints() >= 0;
			if (ca_in_chain)
				checks.add(check("C4", "amber", "It comes from " + cn(((X509Certificate) last).getIssuerX500Principal().getName()) + ", a certificate authority browsers do not trust on their own (a company's own CA). Fine for partners who trust that CA; browsers warn."));
			else
				checks.add(check("C4", "amber", "Its chain does not reach a root clients trust: a middle (intermediate) certificate is missing. Add the middle certificate your certificate company sent (often called a bundle or chain file)."));
		}
		String weak = "";
		for (int x = 0; x < chain.length; x++) {
			if (!(chain[x] instanceof X509Certificate))
				continue;
			X509Certificate c = (X509Certificate) chain[x];
			// Self-signed certificates past the leaf are skipped. A self-signed leaf is still
			// looked at.
			if (x > 0 && selfSigned(c))
				continue;
			String alg = c.getSigAlgName().toUpperCase();
			if (alg.indexOf("SHA1") >= 0 || alg.indexOf("MD5") >= 0)
				weak += (weak.equals("") ? "" : ", ") + cn(c.getSubjectX500Principal().getName());
		}
		if (!weak.equals(""))
			checks.add(check("C5", "amber", "Signed with SHA-1 or MD5, which current clients refuse: " + weak + ". Ask your certificate company for the current chain."));
	}

	/** Key strength, and the FIPS floor. RSA under 2048 is red on any server. */
	static void strength(JSONArray checks, X509Certificate leaf) {
		PublicKey k = leaf.getPublicKey();
		// RSA under 2048 and EC fields under 256 bits are red on any server. The FIPS amber
		// applies only to RSA from 2048 to 3071.
		if (k instanceof RSAKey && ((RSAKey) k).getModulus().bitLength() < 2048)
			checks.add(check("C6", "red", "Its key is RSA " + ((RSAKey) k).getModulus().bitLength() + " bits: too weak, clients refuse it. Get a new certificate with RSA 2048 or more, or EC P-256."));
		else if (k instanceof ECKey && ((ECKey) k).getParams().getCurve().getField().getFieldSize() < 256)
			checks.add(check("C6", "red", "Its EC key is too small. Get a new certificate on P-256 or P-384."));
		else if (Fips.on() && k instanceof RSAKey && ((RSAKey) k).getModulus().bitLength() < 3072)
			checks.add(check("C6", "amber", "FIPS mode asks for RSA 3072 or more for new keys."));
	}

	/** What is really served, per port: a port that serves the built-in certificate goes red, other problems amber. */
	static void served(JSONArray checks, String path, Vector<Properties> served) {
		if (served == null)
			return;
		Vector<Properties> ports = tlsPorts();
		for (int x = 0; x < ports.size(); x++) {
			Properties p = ports.elementAt(x);
			if (!samePath(p.getProperty("path"), path))
				continue;
			String where = portWords(p.getProperty("type"), p.getProperty("ip"), p.getProperty("port"));
			for (int i = 0; i < served.size(); i++) {
				Properties r = served.elementAt(i);
				// Ports are matched by the string "TYPE ip:port", so two server items on one port
				// number but different types or addresses stay apart.
				if (!r.getProperty("port", "").equals(p.getProperty("type") + " " + p.getProperty("ip") + ":" + p.getProperty("port")))
					continue; // the port is identified by type AND address
				String state = r.getProperty("state", "");
				if (state.equals("ok"))
					checks.add(check("C9", "ok", where + " serves it."));
				else if (state.equals("down"))
					checks.add(check("C9", "amber", where + " does not answer (stopped or still starting)."));
				else if (!state.equals("not_checked"))
					checks.add(check("C9", state.equals("builtin") ? "red" : "amber", where + ": " + r.getProperty("words", "")));
			}
		}
	}

	/**
	 * The SNI leg: each enabled SNI port that presents this certificate for
	 * a name is probed for that name, and the check is whether what it
	 * serves covers that name.
	 */
	static void sniServed(JSONArray checks, Properties row, X509Certificate leaf) {
		Vector<String[]> sni = TlsSni.usesOf(row.getProperty("name", ""));
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; x < sni.size(); x++) {
			Properties it = (Properties) list.elementAt(Integer.parseInt(sni.elementAt(x)[0]));
			if (!it.getProperty("enabled", "true").equals("true") || !it.getProperty("sni_enabled", "false").equals("true"))
				continue;

			// A wildcard name cannot be sent as SNI, so a concrete host under it is probed.
			// Example: *.example.com is probed as check.example.com.
			String host = sni.elementAt(x)[1].startsWith("*.") ? ("check" + sni.elementAt(x)[1].substring(1)) : sni.elementAt(x)[1];
			String type = it.getProperty("serverType", "").toUpperCase();
			String where = portWords(type, it.getProperty("ip", ""), it.getProperty("port", "")) + " for " + sni.elementAt(x)[1];

			Properties r = TlsServed.probeFor(it.getProperty("ip", ""), Integer.parseInt(it.getProperty("port", "0")), type, host, row.getProperty("path", ""), ksPass(row), keyPass(row));
			// With no readable leaf there is nothing to compare, so the name counts as covered and
			// only the probe state decides the check.
			boolean covered = leaf == null || covers(TlsCertificates.dnsNames(leaf), host.toLowerCase());
			if (r.getProperty("state").equals("ok") && !covered)
				checks.add(check("C9", "amber", where + ": " + r.getProperty("words") + ", but it is not for " + sni.elementAt(x)[1] + ": clients that ask for that name get a warning. It is for " + String.join(", ", TlsCertificates.dnsNames(leaf)) + "."));
			else
				checks.add(check("C9", r.getProperty("state").equals("ok") ? "ok" : "amber", where + ": " + r.getProperty("words") + "."));
		}
	}

	/** The leaf's own chain from the keystore, or the leaf alone when no alias starts with it. */
	static Certificate[] chainOf(String path, byte[] bytes, String ks_pass, String key_pass, X509Certificate leaf) throws Exception {
		KeyStore ks = TlsKeystoreWatch.keyStore(path);
		ks.load(new ByteArrayInputStream(bytes), ServerStatus.thisObj.common_code.decode_pass(ks_pass).toCharArray());
		Enumeration<String> e = ks.aliases();
		while (e.hasMoreElements()) {
			String a = e.nextElement();
			Certificate[] c = ks.getCertificateChain(a);
			// The first alias whose chain starts with this leaf wins. Returning the leaf alone
			// makes trustedRoot fail, and chain then reports a missing intermediate.
			if (c != null && c.length > 0 && c[0].equals(leaf))
				return c;
		}
		return new Certificate[] { leaf };
	}

	/** A keystore's natural title: its own label, else who it is for (CN), else the name given. */
	static String title(Properties row, String name) {
		if (!row.getProperty("label", "").equals(""))
			return row.getProperty("label");
		try {
			String path = row.getProperty("path", "");
			File_S f = TlsKeystoreWatch.file(path);
			// For memory_only rows the key manager's bytes come before the file.
			byte[] memory = row.getProperty("memory_only", "false").equals("true") ? TlsKeyManager.bytes(path) : null;
			if (memory == null && (f == null || !f.isFile()))
				return name;
			X509Certificate leaf = anyLeaf(path, (memory != null ? memory : Files.readAllBytes(f.toPath())), ksPass(row));
			String cn = leaf == null ? "" : cn(leaf.getSubjectX500Principal().getName());
			if (cn.equals(""))
				return name;
			return cn;
		} catch (Exception e) {
			return name;
		}
	}

	/** Some readable certificate in the file, for titles and context (not trust judgements: that needs the key to match). */
	static X509Certificate anyLeaf(String path, byte[] bytes, String ks_pass) {
		try {
			KeyStore ks = TlsKeystoreWatch.keyStore(path);
			ks.load(new ByteArrayInputStream(bytes), ServerStatus.thisObj.common_code.decode_pass(ks_pass).toCharArray());
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				Certificate c = ks.getCertificate(e.nextElement());
				if (c instanceof X509Certificate)
					return (X509Certificate) c;
			}
		} catch (Exception e) {
		}
		return null;
	}

	static X509TrustManager platform = null;

	/** Does the platform's default trust store accept this chain? */
	static boolean trustedRoot(Certificate[] chain) {
		try {
			// The platform trust manager is built once and kept for later calls.
			if (platform == null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				platform = (X509TrustManager) tmf.getTrustManagers()[0];
			}
			X509Certificate[] c = new X509Certificate[chain.length];
			for (int x = 0; x < chain.length; x++)
				c[x] = (X509Certificate) chain[x];
			// The auth type follows the leaf's key type. Any failure here, including a non-X.509
			// link, counts as not trusted.
			String auth = (c[0].getPublicKey() instanceof ECKey) ? "ECDHE_ECDSA" : "ECDHE_RSA";
			platform.checkServerTrusted(c, auth);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Self-signed if it signed itself. */
	static boolean selfSigned(X509Certificate c) {
		// Both conditions are needed: the names must match and the certificate must verify with
		// its own key.
		if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
			return false;
		try {
			c.verify(c.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** subjectAltName dNSNames and iPAddresses, or the CN when those are absent. */
	public static Vector<String> dnsNames(X509Certificate c) {
		Vector<String> v = new Vector<String>();
		try {
			Collection<java.util.List<?>> alt = c.getSubjectAlternativeNames();
			if (alt != null)
				for (java.util.List<?> l : alt)
					if (l.size() >= 2 && (((Integer) l.get(0)).intValue() == 2 || ((Integer) l.get(0)).intValue() == 7))
						v.addElement(l.get(1).toString());
		} catch (Exception e) {
		}
		if (v.size() == 0) {
			String cn = cn(c.getSubjectX500Principal().getName());
			if (!cn.equals(""))
				v.addElement(cn);
		}
		return v;
	}

	/** CN out of a DN, by one RFC 2253 parser (CNs with escaped commas included). */
	static String cn(String dn) {
		return part(dn, "CN");
	}

	/**
	 * The value of one attribute out of a DN (such as CN or O), by one
	 * RFC 2253 parser. Empty when the part is not there.
	 */
	static String part(String dn, String key) {
		try {
			javax.naming.ldap.LdapName n = new javax.naming.ldap.LdapName(dn);
			// LdapName numbers RDNs from the right of the written DN, so walking down from the top
			// index finds the leftmost, most specific match first.
			for (int x = n.size() - 1; x >= 0; x--) {
				javax.naming.ldap.Rdn r = n.getRdns().get(x);
				if (r.getType().equalsIgnoreCase(key))
					return r.getValue().toString();
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	static String keyWords(PublicKey k) {
		if (k instanceof RSAKey)
			return "RSA " + ((RSAKey) k).getModulus().bitLength();
		if (k instanceof ECKey)
			return "EC P-" + ((ECKey) k).getParams().getCurve().getField().getFieldSize();
		return k.getAlgorithm();
	}

	static String date(java.util.Date d) {
		return new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH).format(d);
	}

	/** Epoch milliseconds as ISO-8601 UTC. */
	static Object iso(String millis) {
		try {
			long m = Long.parseLong(millis);
			// Zero, negative or unparsable millis give null rather than a 1970 date.
			return m <= 0 ? null : Instant.ofEpochMilli(m).toString();
		} catch (Exception e) {
			return null;
		}
	}

	static JSONArray list(Vector<String> v) {
		JSONArray a = new JSONArray();
		for (int x = 0; x < v.size(); x++)
			a.add(v.elementAt(x));
		return a;
	}

	static boolean belong(PrivateKey key, X509Certificate cert) {
		// keyMatches returns null when the key belongs to the certificate.
		return TlsKeystoreWatch.keyMatches(key, cert) == null;
	}
}
