/*
 * Reads, edits and rewrites the keystores named by certificate list rows, which are Properties
 * holding name, path, password and related keys. Each edit opens the keystore with open, which
 * decodes the stored password through ks, then changes entries in the in-memory KeyStore and
 * passes it to write. write serializes the store and either puts the bytes in use for memory-only
 * rows or writes the file and signals the sync layer and the keystore watch. Changes to the row
 * list itself happen inside synchronized (TlsCommands.class) before saveRows, the same lock
 * managed holds. Password changes, conversion and adoption are refused while used reports the row
 * in use.
 */
package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.pki.Pem;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The entries of a listed keystore: reading them, the passwords, writing the file back, the edits
 * of the TLS page (chain, remove, rename, trusted certificates, export, passwords, format, adopt,
 * a port's extra certificates, a key added) and managed keystores made in the keystores folder.
 */
public class TlsEntries {

	/** One entry: id is "list name/alias"; key is false for a trusted certificate. */
	public static class Entry {
		/**
		 * Prefixed with the row name so it is distinct across rows; keyEntry and setPort split
		 * such ids at the first slash.
		 */
		public String id;
		public String alias;
		public boolean key;
		/**
		 * Element 0 is the entry's own certificate, and a trusted certificate gets a one-element
		 * chain; read skips entries whose first certificate is not X.509, so describe can rely on
		 * chain[0].
		 */
		public X509Certificate[] chain;
	}

	/** The stored keystore password, decoded. */
	public static String ks(Properties row) {
		return ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.ksPass(row));
	}

	/** The stored key password (the keystore's when none of its own), decoded. */
	public static String kp(Properties row) {
		return ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.keyPass(row));
	}

	/** The keystore of a row, loaded from memory or its file. */
	public static KeyStore open(Properties row) throws Exception {
		String path = row.getProperty("path", "");
		// The bytes are fetched first so a missing keystore gives a readable reason rather than a
		// load error; the KeyStore type comes from the watch for this path.
		byte[] bytes = TlsKeyManager.bytes(path);
		if (bytes == null)
			throw new Exception(TlsReasons.of("there is no file").text(TlsReasons.name(path)));
		KeyStore store = TlsKeystoreWatch.keyStore(path);
		store.load(new ByteArrayInputStream(bytes), ks(row).toCharArray());
		return store;
	}

	/** An entry's key: the key password first, then the keystore's. */
	public static Key key(KeyStore store, String alias, Properties row) throws Exception {
		try {
			// Entries protected with the store password fail here and are retried with it; an
			// exception from the retry propagates to the caller.
			return store.getKey(alias, kp(row).toCharArray());
		} catch (Exception e) {
			return store.getKey(alias, ks(row).toCharArray());
		}
	}

	/** Every entry of the row's keystore; none when it cannot be read. */
	public static Vector<Entry> read(Properties row) {
		Vector<Entry> v = new Vector<Entry>();
		// Any failure, a wrong password included, is logged at level 2 and the entries gathered so
		// far are returned, possibly none.
		try {
			KeyStore store = open(row);
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				Entry x = new Entry();
				x.alias = alias;
				x.id = row.getProperty("name", "") + "/" + alias;
				x.key = store.isKeyEntry(alias);
				// Key entries use their stored chain; a trusted certificate is wrapped as a
				// one-element chain so both kinds are handled alike below.
				Certificate[] c = x.key ? store.getCertificateChain(alias) : new Certificate[] {store.getCertificate(alias)};
				if (c == null || c.length == 0 || !(c[0] instanceof X509Certificate))
					continue;
				x.chain = TlsImport.x509(c);
				v.addElement(x);
			}
		} catch (Exception e) {
			Log.log("SERVER", 2, "TLS: the entries of " + row.getProperty("name", "") + " could not be read: " + TlsReasons.raw(e));
		}
		return v;
	}

	/**
	 * Builds the JSON the page shows for one entry, taking names and dates from its leaf
	 * certificate chain[0].
	 */
	public static JSONObject describe(Properties row, Entry e) {
		JSONObject o = new JSONObject();
		X509Certificate c = e.chain[0];
		o.put("id", e.id);
		o.put("alias", e.alias);
		o.put("key", e.key);
		o.put("subject", cnOr(c.getSubjectX500Principal().getName()));
		o.put("issuer", cnOr(c.getIssuerX500Principal().getName()));
		o.put("names", TlsCertificates.list(TlsCertificates.dnsNames(c)));
		o.put("not_after", TlsCertificates.iso("" + c.getNotAfter().getTime()));
		o.put("chain", Long.valueOf(e.chain.length));
		// True for every trusted certificate, and for a key entry whose last chain certificate is
		// self-signed or issued by a Java root. A two-certificate chain ending at an intermediate
		// that no Java root issued is false, which fixChain can extend.
		o.put("complete", !e.key || TlsCertificates.selfSigned(e.chain[e.chain.length - 1]) || TlsChainPool.javaRootFor(e.chain[e.chain.length - 1]) != null);
		// A fingerprint failure only leaves that field out instead of failing the whole
		// description.
		try {
			o.put("fingerprint", TlsServed.fingerprint(c));
		} catch (Exception ex) {
		}
		return o;
	}

	/** The common name of a distinguished name, or the name itself when it has none. */
	public static String cnOr(String dn) {
		String cn = TlsCertificates.cn(dn);
		// For CN=example.org,O=Org this gives example.org; for O=Org alone, where cn finds no
		// common name, the whole DN comes back.
		return cn.equals("") ? dn : cn;
	}

	/** Writes the keystore back (the passwords given in plain), tells the cluster and the keystore watch. */
	public static void write(Properties row, KeyStore store, String ksPass, String kpPass, String why, String user) throws Exception {
		String path = row.getProperty("path", "");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serialized before any destination is chosen, so a failing store throws before anything
		// is replaced.
		store.store(baos, ksPass.toCharArray());
		// Memory-only rows only swap the watch's in-use copy: no file write, no cluster notice and
		// no rescan.
		if (row.getProperty("memory_only", "false").equals("true"))
			TlsKeystoreWatch.putInUse(path, baos.toByteArray());
		else {
			File_S f = TlsKeystoreWatch.file(path);
			if (f == null)
				throw new TlsCommands.Refused("path", "Only a file on this server can be changed here.");
			TlsSync.write(f, baos.toByteArray());
			TlsSync.apiChanged(path, null, null, why);
			TlsKeystoreWatch.soon();
		}
		// Logged for both destinations, naming the user and the reason.
		Log.log("SERVER", 0, "TLS: " + user + " changed " + row.getProperty("name", "") + ": " + why + ".");
	}

	/** A new keystore in the keystores folder holding this key and chain, listed as managed; its name. */
	public static String managed(PrivateKey key, X509Certificate[] chain, String name, String label, String user, String why) throws Exception {
		// Held across the name check and the row append, so two callers cannot both pass the check
		// for the same name and then both save it.
		synchronized (TlsCommands.class) {
			if (name == null || name.trim().equals(""))
				name = TlsImport.nameFor(chain[0]);
			name = name.trim();
			if (!name.matches(TlsCommands.NAME))
				throw new TlsCommands.Refused("name", "A name is 1 to 64 letters, digits, _ or -, starting with a letter or digit.");
			if (TlsCertificates.row(name) != null)
				throw new TlsCommands.Refused("name", "There is a certificate called " + name + " already.");
			// One fresh password protects both the store and the key, so the new row gets no
			// key_password.
			String pass = TlsImport.newPassword();
			boolean fips = Fips.on();
			// Under FIPS the store is BCFKS with .bcfks, else PKCS12 with .p12; a name of web1
			// gives the keystores folder plus web1.p12.
			String path = TlsSync.folder() + name + (fips ? ".bcfks" : ".p12");
			new File_S(TlsSync.folder()).mkdirs();
			KeyStore store = fips ? Fips.keyStore("BCFKS") : KeyStore.getInstance("PKCS12");
			// A KeyStore must be loaded, here as empty, before entries can be set on it.
			store.load(null, null);
			store.setKeyEntry(TlsImport.alias(chain[0]), key, pass.toCharArray(), chain);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			store.store(baos, pass.toCharArray());
			TlsSync.write(new File_S(path), baos.toByteArray());
			Properties row = new Properties();
			row.put("name", name);
			row.put("path", path);
			row.put("format", fips ? "BCFKS" : "PKCS12");
			row.put("managed", "true");
			// Only the encoded form of the password is kept in the row.
			row.put("password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES"));
			if (label != null && !label.trim().equals(""))
				row.put("label", label.trim());
			row.put("created", "" + System.currentTimeMillis());
			row.put("created_by", user);
			// The current rows are copied, the new one is appended and the whole list is saved.
			Vector<Properties> v = new Vector<Properties>(TlsCertificates.rows());
			v.addElement(row);
			TlsCommands.saveRows(v);
			TlsSync.apiChanged(path, null, null, "certificate " + name + " added");
		}
		// Logged after the lock is released, since only the row list needs it.
		Log.log("SERVER", 0, "TLS: " + user + " added the certificate " + name + " (" + why + "): " + TlsKeystoreWatch.describe(chain[0]) + ".");
		return name;
	}

	/** The chain up to a root: from the chain itself, CrushMFT's chain certificates, Java's roots and, when fetch, the issuer's address. */
	public static X509Certificate[] complete(X509Certificate[] chain, boolean fetch, Vector<String> notes) {
		// v is the growing chain; pool holds the given certificates plus the chain pool, the
		// candidates searched for issuers.
		Vector<X509Certificate> v = new Vector<X509Certificate>(java.util.Arrays.asList(chain));
		Vector<X509Certificate> pool = new Vector<X509Certificate>(v);
		pool.addAll(TlsChainPool.all());
		// At most ten issuers are added, which bounds the loop even when certificates refer to
		// each other.
		for (int n = 0; n < 10; n++) {
			X509Certificate last = v.lastElement();
			// Stops once the last certificate is a self-signed root or is issued by a Java root.
			if (TlsCertificates.selfSigned(last) || TlsChainPool.javaRootFor(last) != null)
				break;
			X509Certificate issuer = null;
			// Takes the first pool certificate, not already in the chain, that verifies last's
			// signature; excluding chain members keeps a certificate from being appended twice.
			for (int x = 0; x < pool.size() && issuer == null; x++)
				if (!v.contains(pool.elementAt(x)) && TlsImport.signedBy(last, pool.elementAt(x)))
					issuer = pool.elementAt(x);
			// Only when the pool has no issuer and fetch is set is the issuer address in the
			// certificate tried.
			if (issuer == null && fetch) {
				issuer = TlsImport.fetchIssuer(last);
				if (issuer != null)
					notes.addElement("fetched " + cnOr(issuer.getSubjectX500Principal().getName()) + " from the address in the certificate");
			}
			// No issuer: the reason is noted and the chain is returned as far as it got. Given a
			// leaf and an intermediate with the root in the pool, one pass adds the root, the next
			// finds it self-signed, and three certificates come back.
			if (issuer == null) {
				notes.addElement("no certificate found for " + cnOr(last.getIssuerX500Principal().getName()));
				break;
			}
			v.addElement(issuer);
		}
		return v.toArray(new X509Certificate[0]);
	}

	/** Whether the server, a port, or a port's extra certificates use this row. */
	public static boolean used(Properties row) {
		return TlsCertificates.usedBy(row.getProperty("path", "")).size() > 0 || morePorts(row.getProperty("name", "")).size() > 0;
	}

	/** The ports that serve the named certificate beside their own, or for a host name. */
	public static Vector<String> morePorts(String name) {
		Vector<String> out = new Vector<String>();
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			boolean uses = false;
			// A setting matches the name itself or as name/alias, ignoring case; for web1, WEB1
			// and web1/old match but web10 does not.
			String[] more = it.getProperty("tls_more_certificates", "").split(",");
			for (int i = 0; i < more.length; i++)
				if (more[i].trim().equalsIgnoreCase(name) || more[i].trim().toLowerCase().startsWith(name.toLowerCase() + "/"))
					uses = true;
			// SNI entries are matched the same way on their second element.
			Vector<String[]> sni = TlsSni.entries(it.getProperty("sni_certificates", ""));
			for (int i = 0; i < sni.size(); i++)
				if (sni.elementAt(i)[1].equalsIgnoreCase(name) || sni.elementAt(i)[1].toLowerCase().startsWith(name.toLowerCase() + "/"))
					uses = true;
			// A port is listed once however many of its settings match.
			if (uses)
				out.addElement(TlsCertificates.portWords(it.getProperty("serverType", "").toUpperCase(), it.getProperty("ip", ""), it.getProperty("port", "")));
		}
		return out;
	}

	/** {private key, chain} of "name" (its first key entry) or "name/alias". */
	public static Object[] keyEntry(String id) throws Exception {
		// The id is split at the first slash only past position 0: web1/a/b gives row web1 and
		// alias a/b, while /x is looked up whole as a name.
		String name = id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : id;
		String alias = id.indexOf('/') > 0 ? id.substring(id.indexOf('/') + 1) : null;
		Properties row = TlsCertificates.row(name);
		if (row == null)
			throw new Exception("There is no certificate called " + name + ".");
		KeyStore store = open(row);
		for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
			String a = e.nextElement();
			// With no alias the first key entry in enumeration order is taken.
			if (store.isKeyEntry(a) && (alias == null || a.equals(alias))) {
				Key k = key(store, a, row);
				// A key that is not a private key is passed over and the search goes on.
				if (k instanceof PrivateKey)
					return new Object[] {k, TlsImport.x509(store.getCertificateChain(a))};
			}
		}
		throw new Exception(id + " holds no private key.");
	}

	static String ok(JSONObject o) {
		return o.toJSONString();
	}

	/**
	 * Refuses any alias missing from the store, whether key entry or trusted certificate.
	 */
	static void keyEntryThere(KeyStore store, String alias) throws Exception {
		if (!store.containsAlias(alias))
			throw new TlsCommands.Refused("alias", "There is no entry called " + alias + ".");
	}

	/**
	 * Completes a key entry's chain and stores it only when it grew; the JSON reports the notes,
	 * the new length and how many were added.
	 */
	public static String fixChain(Properties row, String alias, boolean fetch, String user) throws Exception {
		KeyStore store = open(row);
		keyEntryThere(store, alias);
		if (!store.isKeyEntry(alias))
			throw new TlsCommands.Refused("alias", alias + " is a trusted certificate: it has no chain.");
		X509Certificate[] had = TlsImport.x509(store.getCertificateChain(alias));
		Vector<String> notes = new Vector<String>();
		X509Certificate[] full = complete(had, fetch, notes);
		JSONObject o = new JSONObject();
		o.put("notes", TlsCertificates.list(notes));
		o.put("chain", Long.valueOf(full.length));
		if (full.length > had.length) {
			// The key is set again under kp, so it keeps matching the key password stored in the
			// row.
			store.setKeyEntry(alias, key(store, alias, row), kp(row).toCharArray(), full);
			write(row, store, ks(row), kp(row), "the chain of " + alias + " completed (" + full.length + " certificates)", user);
		}
		// Zero when nothing was found, in which case the keystore was not rewritten.
		o.put("added", Long.valueOf(full.length - had.length));
		return ok(o);
	}

	public static String removeEntry(Properties row, String alias, String user) throws Exception {
		KeyStore store = open(row);
		keyEntryThere(store, alias);
		// Counts the key entries in the store.
		int keys = 0;
		for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
			if (store.isKeyEntry(e.nextElement()))
				keys++;
		// Only the sole key entry of a row in use is protected; trusted certificates, or one key
		// among several, can be removed.
		if (store.isKeyEntry(alias) && keys == 1 && used(row))
			throw new TlsCommands.Refused("used", "It is the only key of a certificate in use: choose another certificate there first.");
		store.deleteEntry(alias);
		write(row, store, ks(row), kp(row), "the entry " + alias + " removed", user);
		return ok(new JSONObject());
	}

	public static String renameEntry(Properties row, String alias, String to, String user) throws Exception {
		to = to.trim();
		// The pattern admits letters, digits, '.', '_', '-' and '*', from 1 to 64 characters.
		if (!to.matches("[A-Za-z0-9._\\-*]{1,64}"))
			throw new TlsCommands.Refused("to", "An entry's name is 1 to 64 letters, digits, '.', '_' or '-'.");
		KeyStore store = open(row);
		keyEntryThere(store, alias);
		// This also refuses renaming an entry to its own name.
		if (store.containsAlias(to))
			throw new TlsCommands.Refused("to", "There is an entry called " + to + " already.");
		// KeyStore has no rename, so the entry is read, deleted and added again under the new
		// alias, its key protected with kp.
		if (store.isKeyEntry(alias)) {
			Key k = key(store, alias, row);
			Certificate[] c = store.getCertificateChain(alias);
			store.deleteEntry(alias);
			store.setKeyEntry(to, k, kp(row).toCharArray(), c);
		} else {
			Certificate c = store.getCertificate(alias);
			store.deleteEntry(alias);
			store.setCertificateEntry(to, c);
		}
		write(row, store, ks(row), kp(row), "the entry " + alias + " renamed " + to, user);
		return ok(new JSONObject());
	}

	/**
	 * base web with web and web-2 taken returns web-3.
	 */
	static String freeAlias(KeyStore store, String base) throws Exception {
		String a = base;
		for (int x = 2; store.containsAlias(a); x++)
			a = base + "-" + x;
		return a;
	}

	public static String addTrusted(Properties row, Vector<X509Certificate> certs, String user) throws Exception {
		KeyStore store = open(row);
		int added = 0;
		for (int x = 0; x < certs.size(); x++) {
			// A certificate already stored under any alias is skipped, so importing the same
			// certificate again adds nothing.
			if (store.getCertificateAlias(certs.elementAt(x)) != null)
				continue;
			store.setCertificateEntry(freeAlias(store, TlsImport.alias(certs.elementAt(x))), certs.elementAt(x));
			added++;
		}
		// The keystore is written only when something was added.
		if (added > 0)
			write(row, store, ks(row), kp(row), added + " trusted certificate(s) added", user);
		JSONObject o = new JSONObject();
		o.put("added", Long.valueOf(added));
		return ok(o);
	}

	public static String exportCert(Properties row, String alias, String format) throws Exception {
		KeyStore store = open(row);
		keyEntryThere(store, alias);
		Certificate[] c = store.isKeyEntry(alias) ? store.getCertificateChain(alias) : new Certificate[] {store.getCertificate(alias)};
		JSONObject o = new JSONObject();
		// DER holds only the first certificate, base64 encoded; any other format gives PEM of the
		// whole chain, leaf first.
		if (format.equalsIgnoreCase("der")) {
			o.put("file", alias + ".cer");
			o.put("der", Base64.getEncoder().encodeToString(c[0].getEncoded()));
		} else {
			String pem = "";
			for (int x = 0; x < c.length; x++)
				pem += Pem.write("CERTIFICATE", c[x].getEncoded());
			o.put("file", alias + ".pem");
			o.put("pem", pem);
		}
		return ok(o);
	}

	static void notUsed(Properties row, String what) throws Exception {
		if (used(row))
			throw new TlsCommands.Refused("used", "It is in use, and the ports hold its passwords: choose another certificate there first, then " + what + ".");
	}

	/** The keystore again with a new store password; keys that shared it take it too. */
	public static String storePassword(Properties row, String password, String site, String user) throws Exception {
		// The password comes encoded and is decoded before the length check: 14 characters under
		// FIPS, 6 otherwise.
		String pass = ServerStatus.thisObj.common_code.decode_pass(password);
		if (pass.length() < (Fips.on() ? 14 : 6))
			throw new TlsCommands.Refused("password", "Choose a password of " + (Fips.on() ? 14 : 6) + " characters or more.");
		notUsed(row, "change its password");
		// An empty key_password means the keys share the store password, so each key entry is
		// protected again with the new one; otherwise keys keep their own.
		boolean shared = row.getProperty("key_password", "").equals("");
		KeyStore store = open(row);
		if (shared)
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String a = e.nextElement();
				if (store.isKeyEntry(a))
					store.setKeyEntry(a, key(store, a, row), pass.toCharArray(), store.getCertificateChain(a));
			}
		String key_pass = shared ? pass : kp(row);
		// The keystore is written before the row changes, so when write throws the row still holds
		// the password the old store was saved with.
		write(row, store, pass, key_pass, "its store password changed", user);
		synchronized (TlsCommands.class) {
			row.put("password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES"));
			TlsCommands.saveRows(new Vector<Properties>(TlsCertificates.rows()));
		}
		return ok(new JSONObject());
	}

	/** A key entry protected with a new password, or with the store's (same). */
	public static String keyPassword(Properties row, String alias, String password, boolean same, String site, String user) throws Exception {
		// With same, the decoded store password is used and the length check is skipped.
		String pass = same ? ks(row) : ServerStatus.thisObj.common_code.decode_pass(password);
		if (!same && pass.length() < (Fips.on() ? 14 : 6))
			throw new TlsCommands.Refused("password", "Choose a password of " + (Fips.on() ? 14 : 6) + " characters or more.");
		notUsed(row, "change its password");
		KeyStore store = open(row);
		for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
			String a = e.nextElement();
			// An empty alias applies the password to every key entry; otherwise only to the named
			// one.
			if (store.isKeyEntry(a) && (alias.equals("") || a.equals(alias)))
				store.setKeyEntry(a, key(store, a, row), pass.toCharArray(), store.getCertificateChain(a));
		}
		write(row, store, ks(row), pass, "its key password changed", user);
		synchronized (TlsCommands.class) {
			// With same, key_password is removed so kp falls back to the store password.
			if (same)
				row.remove("key_password");
			else
				row.put("key_password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES"));
			TlsCommands.saveRows(new Vector<Properties>(TlsCertificates.rows()));
		}
		return ok(new JSONObject());
	}

	/** A JKS keystore copied as PKCS12 (BCFKS under FIPS) beside it; the list points at the copy. */
	public static String convert(Properties row, String site, String user) throws Exception {
		notUsed(row, "convert it");
		String path = row.getProperty("path", "");
		File_S f = TlsKeystoreWatch.file(path);
		if (f == null || row.getProperty("memory_only", "false").equals("true"))
			throw new TlsCommands.Refused("path", "Only a file on this server can be converted.");
		boolean fips = Fips.on();
		// Drops a 2 to 6 character extension and adds the new one: /etc/a.jks becomes /etc/a.p12,
		// or /etc/a.bcfks under FIPS; a path without such an extension just gets it appended.
		String to = f.getPath().replaceAll("\\.[A-Za-z0-9]{2,6}$", "") + (fips ? ".bcfks" : ".p12");
		if (new File_S(to).exists())
			throw new TlsCommands.Refused("path", TlsReasons.name(to) + " is there already.");
		KeyStore from = open(row);
		KeyStore out = fips ? Fips.keyStore("BCFKS") : KeyStore.getInstance("PKCS12");
		out.load(null, null);
		// The store password protects the new store and every key in it, which is why key_password
		// is removed from the row below.
		String pass = ks(row);
		for (Enumeration<String> e = from.aliases(); e.hasMoreElements();) {
			String a = e.nextElement();
			if (from.isKeyEntry(a))
				out.setKeyEntry(a, key(from, a, row), pass.toCharArray(), from.getCertificateChain(a));
			else
				out.setCertificateEntry(a, from.getCertificate(a));
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		out.store(baos, pass.toCharArray());
		TlsSync.write(new File_S(to), baos.toByteArray());
		synchronized (TlsCommands.class) {
			// The row points at the copy by its canonical path; the original file stays where it
			// was.
			row.put("path", new File_S(to).getCanonicalPath());
			row.put("format", fips ? "BCFKS" : "PKCS12");
			row.remove("key_password");
			TlsCommands.saveRows(new Vector<Properties>(TlsCertificates.rows()));
		}
		Log.log("SERVER", 0, "TLS: " + user + " converted " + row.getProperty("name") + " to " + row.getProperty("format") + " (" + TlsReasons.name(to) + "); " + TlsReasons.name(path) + " stays.");
		JSONObject o = new JSONObject();
		o.put("path", row.getProperty("path"));
		return ok(o);
	}

	/** A keystore kept where it was becomes a managed copy in the keystores folder. */
	public static String adopt(Properties row, String user) throws Exception {
		if (row.getProperty("managed", "false").equals("true"))
			throw new TlsCommands.Refused("managed", "It is managed by CrushMFT already.");
		notUsed(row, "adopt it");
		String path = row.getProperty("path", "");
		byte[] bytes = TlsKeyManager.bytes(path);
		if (bytes == null)
			throw new TlsCommands.Refused("path", TlsReasons.of("there is no file").text(TlsReasons.name(path)));
		// Copied under the file's own name, prefixed with the row name when that is taken: web.jks
		// taken gives web1-web.jks for row web1.
		String to = TlsSync.folder() + TlsReasons.name(path);
		if (new File_S(to).exists())
			to = TlsSync.folder() + row.getProperty("name") + "-" + TlsReasons.name(path);
		new File_S(TlsSync.folder()).mkdirs();
		// Only the bytes are copied; the source file is left in place.
		TlsSync.write(new File_S(to), bytes);
		synchronized (TlsCommands.class) {
			row.put("path", to);
			row.put("managed", "true");
			TlsCommands.saveRows(new Vector<Properties>(TlsCertificates.rows()));
		}
		TlsSync.apiChanged(to, null, null, "certificate " + row.getProperty("name") + " adopted");
		Log.log("SERVER", 0, "TLS: " + user + " adopted " + row.getProperty("name") + ": copied from " + TlsKeystoreWatch.safe(path) + " into the keystores folder.");
		JSONObject o = new JSONObject();
		o.put("path", to);
		return ok(o);
	}

	/** The certificates a port serves beside its own (more) and the entry it serves by default (alias). */
	public static String setPort(String target, String more, String alias, String site, String user) throws Exception {
		int index;
		try {
			// target is an index into server_list, not a port number.
			index = Integer.parseInt(target);
		} catch (Exception e) {
			throw new TlsCommands.Refused("target", "Choose a port.");
		}
		Vector list = ServerStatus.VG("server_list");
		if (index < 0 || index >= list.size())
			throw new TlsCommands.Refused("target", "There is no such port.");
		Properties p = new Properties();
		// Only non-null arguments are put into the update, so a null more or alias leaves that
		// setting out of it.
		if (more != null) {
			String clean = "";
			String[] names = more.split(",");
			for (int x = 0; x < names.length; x++) {
				String n = names[x].trim();
				if (n.equals(""))
					continue;
				// Only the row part of each name is checked; any alias after the slash is kept as
				// given.
				String rowName = n.indexOf('/') > 0 ? n.substring(0, n.indexOf('/')) : n;
				if (TlsCertificates.row(rowName) == null)
					throw new TlsCommands.Refused("more", "There is no certificate called " + rowName + ".");
				// Blank items are dropped and the rest joined with commas: " a, ,b/x " becomes
				// a,b/x.
				clean += (clean.equals("") ? "" : ",") + n;
			}
			p.put("tls_more_certificates", clean);
		}
		if (alias != null)
			p.put("tls_alias", alias.trim());
		Properties r = new Properties();
		// The change goes through the admin setServerItem command as an update of that port's
		// item, sent as URL-encoded XML.
		r.put("command", "setServerItem");
		r.put("key", "server_settings/server_list/" + index + "/");
		r.put("data", URLEncoder.encode(Common.getXMLString(p, "server_item", null), "UTF8"));
		r.put("data_type", "properties");
		r.put("data_action", "update");
		String status = AdminControls.setServerItem(r, site);
		// A status starting with FAILURE is refused with the text after its first eight
		// characters, that is FAILURE and the character after it.
		if (status != null && status.startsWith("FAILURE"))
			throw new TlsCommands.Refused("refused", status.substring(8));
		TlsKeystoreWatch.soon();
		Log.log("SERVER", 0, "TLS: " + user + " set the extra certificates of port " + ((Properties) list.elementAt(index)).getProperty("port", "") + (more == null ? "" : " to " + p.getProperty("tls_more_certificates")) + (alias == null ? "" : ", default entry " + alias) + ".");
		return ok(new JSONObject());
	}

	/** A key and its chain added to the row's keystore as a new entry. */
	public static JSONObject addKey(Properties row, PrivateKey key, X509Certificate[] chain, String user) throws Exception {
		KeyStore store = open(row);
		// The alias is derived from the leaf certificate and made unique with freeAlias, and the
		// key is protected with kp so the row's key password still opens it.
		String alias = freeAlias(store, TlsImport.alias(chain[0]));
		store.setKeyEntry(alias, key, kp(row).toCharArray(), chain);
		write(row, store, ks(row), kp(row), "the key of " + cnOr(chain[0].getSubjectX500Principal().getName()) + " added as " + alias, user);
		JSONObject o = new JSONObject();
		o.put("alias", alias);
		return o;
	}
}
