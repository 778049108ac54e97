package branevik.tls;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/** Adds extra certificates to a BraneVik SSL port and picks among them by
  * the host the client asks for (TLS SNI), by the key type and by the
  * signature algorithms the client accepts. An ACME challenge certificate is
  * served on the connection it was registered for, and on that connection
  * nothing else. */
public class TlsKeyManager extends X509ExtendedKeyManager {

	/** The server item of the port whose SSL context is being built on this
	 * thread; wrap() reads it. */
	static final ThreadLocal<Properties> PORT = new ThreadLocal<Properties>();
	/** challenge name -> [private key, certificate chain]. */
	public static final ConcurrentHashMap<String, Object[]> challenges = new ConcurrentHashMap<String, Object[]>();
	public static SSLContext context(Properties server_item, String keystore, String truststore, String keystorePass, String certPass, String secureType, boolean needClientAuth, boolean acceptAnyCert, boolean allowBuiltin) throws Exception {
		// A null item becomes an empty one, so wrap() still wraps, with no extras, no SNI table
		// and no pinned alias.
		PORT.set(server_item == null ? new Properties() : server_item);
		try {
			return ServerStatus.thisObj.common_code.getSSLContext(keystore, truststore, keystorePass, certPass, secureType, needClientAuth, acceptAnyCert, allowBuiltin);
		} finally {
			// Removed in finally so that a later context built on the same thread does not see
			// this port.
			PORT.remove();
		}
	}

	/** The connect points that do not go through context(). */
	public static void begin(Properties server_item) { PORT.set(server_item == null ? new Properties() : server_item); }
	public static void end() { PORT.remove(); }

	/** The properties that decide which extra certificates a port serves,
	 * joined into one string. */
	public static String signature(Properties item) {
		if (item == null) return "";
		// Ports with equal strings serve the same extras. For example, certificates "a,b", no SNI
		// entries and alias "main" give "a,b||main".
		return item.getProperty("tls_more_certificates", "") + "|" +
			item.getProperty("sni_certificates", "") + "|" +
			item.getProperty("tls_alias", "");
	}

	/** Wraps the key manager for the port set by begin() or context(). With
	 * no port set, or when the extra certificates cannot be read, the
	 * manager is returned unchanged. */
	public static KeyManager wrap(X509KeyManager km) {
		final Properties item = PORT.get();
		if (item == null) return km;
		try {
			Vector<String[]> table = TlsSni.entries(item.getProperty("sni_certificates", ""));
			Vector<Extra> extras = new Vector<Extra>();
			// The certificates named in tls_more_certificates, then those the
			// SNI entries name, each once.
			Vector<String> wanted = new Vector<String>();
			String[] more = item.getProperty("tls_more_certificates", "").split(",");
			// Blank names are skipped and each name is kept once, trimmed.
			for (int x = 0; x < more.length; x++) if (!more[x].trim().equals("") && !wanted.contains(more[x].trim())) wanted.addElement(more[x].trim());
			for (int x = 0; x < table.size(); x++) if (!wanted.contains(table.elementAt(x)[1])) wanted.addElement(table.elementAt(x)[1]);
			for (int x = 0; x < wanted.size(); x++) extras.addAll(load(wanted.elementAt(x)));
			return new TlsKeyManager(km, extras, table, item.getProperty("tls_alias", "").trim());
		} catch (Throwable t) {
			Log.log("SERVER", 0, "TLS: the extra certificates of port " + item.getProperty("port", "") + " could not be read: " + t);
			return km;
		}
	}

	/** keystore path -> [hash of its bytes and passwords, entries read from it]. */
	static final ConcurrentHashMap<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();
	/** Every entry of the named certificate, or only the one after the
	 * slash - "name" or "name/alias". */
	static Vector<Extra> load(String id) throws Exception {
		String name = id, alias = null;
		// Only the first slash splits, and only when something comes before it. For example,
		// "web/main" gives name "web" and alias "main", while "/main" stays a name.
		if (id.indexOf('/') > 0) { name = id.substring(0, id.indexOf('/')); alias = id.substring(id.indexOf('/') + 1); }
		Properties row = TlsCertificates.row(name);
		Vector<Extra> out = new Vector<Extra>();
		if (row == null) {
			Log.log("SERVER", 0, "TLS: a port names the certificate " + id + ", which is not in the list.");
			return out;
		}
		Vector<Extra> all = read(row);
		for (int x = 0; x < all.size(); x++) {
			Extra e = (Extra)all.elementAt(x);
			// Entry names are "row name/keystore alias", so the alias must match exactly.
			if (alias == null || e.name.equals(name + "/" + alias)) out.addElement(e);
		}
		return out;
	}

	/** Re-reads only when the keystore bytes or its passwords changed. When
	 * it cannot be read again, the entries read from it before keep serving. */
	static Vector<Extra> read(Properties row) throws Exception {
		String path = row.getProperty("path", "");
		byte[] bytes = bytes(path);
		if (bytes == null && files.get(path) != null) return (Vector<Extra>)files.get(path)[1];
		if (bytes == null) throw new Exception(TlsReasons.of("there is no file").text(TlsReasons.name(path)));
		// Both passwords are part of the stamp, so changing only a password also forces a re-read.
		String stamp = TlsLastGood.hex(TlsLastGood.sha256(bytes), 16) + "|" + row.getProperty("password", "") + "|" + row.getProperty("key_password", "");
		Object[] had = files.get(path);
		// The cached Vector is shared by every port that names this keystore, so callers must not
		// change it.
		if (had != null && had[0].equals(stamp)) return (Vector<Extra>)had[1];
		Vector<Extra> v = new Vector<Extra>();
		try {
			KeyStore ks = TlsKeystoreWatch.keyStore(path);
			String ks_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.ksPass(row));
			String key_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.keyPass(row));
			ks.load(new ByteArrayInputStream(bytes), ks_pass.toCharArray());
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String keyAlias = aliases.nextElement();
				if (!ks.isKeyEntry(keyAlias)) continue;
				// The key password is tried first, then the keystore password.
				java.security.Key k; try { k = ks.getKey(keyAlias, key_pass.toCharArray()); } catch (Exception ex) { k = ks.getKey(keyAlias, ks_pass.toCharArray()); }
				Certificate[] chain = ks.getCertificateChain(keyAlias);
				// Entries without a private key, or whose first certificate is not X.509, are
				// skipped.
				if (k instanceof PrivateKey && chain != null && chain.length != 0 && chain[0] instanceof X509Certificate) {
					Extra x = new Extra();
					x.name = row.getProperty("name", "") + "/" + keyAlias;
					x.key = (PrivateKey)k;
					Certificate[] served = branevik.handlers.SSLKeyManager.servedChain(chain);
					x.chain = new X509Certificate[served.length];
					for (int i = 0; i < served.length; i++) x.chain[i] = (X509Certificate)served[i];
					x.names = TlsCertificates.dnsNames(x.chain[0]);
					x.alg = x.key.getAlgorithm();
					v.addElement(x);
				}
			}
		} catch (Exception err) {
			// A failed re-read of a keystore that was read before keeps its old entries. A failed
			// first read throws, and wrap() then returns the port's manager unchanged, so one
			// unreadable keystore drops every extra certificate of that port.
			if (had != null) {
				Log.log("SERVER", 0, "TLS: " + TlsReasons.name(path) + " could not be read again (" + TlsReasons.raw(err) + "); the ports keep the certificates read from it before.");
				return (Vector<Extra>)had[1];
			}
			throw err;
		}
		// Only a complete read is cached, so a failed read never replaces a good one.
		files.put(path, new Object[] { stamp, v });
		return v;
	}

	/** The keystore's bytes, from the keystores held in memory or else from
	 * its file; null when there are none. */
	static byte[] bytes(String path) {
		try {
			// The key is upper-cased with backslashes turned to slashes, so "c:\a.jks" and
			// "C:/a.jks" find the same entry. A copy held in memory wins over the file.
			Object store = Common.System2.get("branevik.keystores." + path.toUpperCase().replace('\\', '/'));
			if (store instanceof Properties && ((Properties)store).get("bytes") instanceof byte[]) return (byte[])((Properties)store).get("bytes");
			File_S f = TlsKeystoreWatch.file(path);
			return (f == null || !f.isFile()) ? null : Files.readAllBytes(f.toPath());
		} catch (Exception e) { return null; }
	}

/**
 * name is "row name/keystore alias", alg is the key's algorithm, chain starts with the leaf, and
 * names are the leaf's DNS names.
 */
static class Extra {
	String name, alg;
	PrivateKey key;
	java.security.cert.X509Certificate[] chain;
	Vector<String> names;
}

	final X509KeyManager base;
	volatile Vector<Extra> extras;
	final Vector<String[]> table;
	final String pin;

	TlsKeyManager(X509KeyManager base, Vector<Extra> extras, Vector<String[]> table, String pin) {
		this.base = base; this.extras = extras; this.table = table; this.pin = pin;
	}

	long checked = System.currentTimeMillis();
	/** Re-reads the extra certificates at most every five seconds, keeping
	 * the same entries. */
	Vector<Extra> extras() {
		// An empty list is never refreshed. A port with no extras keeps none until wrap() runs
		// again for it.
		if (!extras.isEmpty() && System.currentTimeMillis() - checked >= 5000) {
			checked = System.currentTimeMillis();
			try {
				Vector<Extra> fresh = new Vector<Extra>();
				Vector<String> seen = new Vector<String>();
				Vector<Extra> ex = extras;
				for (int x = 0; x < ex.size(); x++) {
					String row = ex.elementAt(x).name.substring(0, ex.elementAt(x).name.indexOf('/'));
					if (seen.contains(row)) continue;
					seen.addElement(row);
					Properties rowProps = TlsCertificates.row(row);
					if (rowProps == null) continue;
					Vector<Extra> all = read(rowProps);
					// Only entries the manager already holds are kept, matched by name. An alias
					// newly added to a keystore is not picked up here, and one removed from it is
					// dropped.
					for (int i = 0; i < all.size(); i++)
						for (int j = 0; j < ex.size(); j++)
							if (ex.elementAt(j).name.equals(all.elementAt(i).name) && !fresh.contains(all.elementAt(i)))
								fresh.addElement(all.elementAt(i));
				}
				// When none of the held entries can be found any more, the old list stays and
				// keeps serving.
				if (!fresh.isEmpty()) extras = fresh;
			} catch (Exception e) { Log.log("SERVER", 2, e); }
		}
		return extras;
	}

	/** Whether a key of algorithm alg can serve the key type the handshake
	 * asks for. */
	static boolean keyFits(String keyType, String alg) {
		if (keyType == null || alg == null) return false;
		if (keyType.equalsIgnoreCase(alg)) return true;
		// An RSA key cannot serve RSASSA-PSS, although other RSA key types match by name.
		if (keyType.equals("RSASSA-PSS") && alg.equals("RSA")) return false;
		// EC key types such as "EC" or "EC_RSA" take any EC or ECDSA key.
		if (keyType.startsWith("EC") && (alg.equals("EC") || alg.equals("ECDSA"))) return true;
		if (keyType.equals("EdDSA") && (alg.equals("Ed25519") || alg.equals("Ed448"))) return true;
		return false;
	}

	/** Signature algorithms are named differently by the providers than by
	 * the handshake, so both are folded to one form before being compared.
	 * An absent list - a client that states none - accepts anything. */
	static boolean usable(java.security.cert.X509Certificate c, String[] peer) {
		if (peer == null || peer.length == 0) return true;
		// Case and underscores are ignored. For example, "SHA256withRSA" becomes "SHA256WITHRSA".
		String sig = c.getSigAlgName().toUpperCase().replace("_", "");
		for (int x = 0; x < peer.length; x++) {
			String p = peer[x].toUpperCase().replace("_", "");
			if (p.equals(sig)) return true;
			// Any PSS signature matches any PSS algorithm the peer accepts,
			// and likewise for EdDSA.
			if (sig.indexOf("PSS") >= 0 && p.indexOf("PSS") >= 0) return true;
			// Any names starting with "ED" match, for example "Ed25519" and "ed25519".
			if (sig.startsWith("ED") && p.startsWith("ED")) return true;
		}
		return false;
	}

	static String host(SSLSession session) {
		if (!(session instanceof ExtendedSSLSession)) return null;
		try {
			java.util.List<SNIServerName> names = ((ExtendedSSLSession)session).getRequestedServerNames();
			for (int x = 0; names != null && x < names.size(); x++)
				if (names.get(x) instanceof SNIHostName) return ((SNIHostName)names.get(x)).getAsciiName().toLowerCase();
		} catch (Exception e) {}
		return null;
	}

	static String[] peer(SSLSession session) {
		// An empty list means usable() accepts every certificate.
		try { return session instanceof ExtendedSSLSession ? ((ExtendedSSLSession)session).getPeerSupportedSignatureAlgorithms() : new String[0]; } catch (Exception e) { return new String[0]; }
	}

	/** DNS names of the wrapped manager's certificates, cached by alias. */
	final java.util.Map<String, Vector<String>> base_names = new java.util.concurrent.ConcurrentHashMap<String, Vector<String>>();
	Vector<String> namesOf(String alias) {
		Vector<String> names = base_names.get(alias);
		if (names == null) {
			X509Certificate[] chain = base.getCertificateChain(alias);
			names = chain == null || chain.length == 0 ? new Vector<String>() : TlsCertificates.dnsNames(chain[0]);
			// Aliases without a chain are cached with no names. The cache is never cleared.
			base_names.put(alias, names);
		}
		return names;
	}

	/** The certificate for the connection, in this order: the ACME challenge
	 * registered for the socket, SNI entries naming the host exactly, SNI
	 * wildcard entries, certificates whose names contain the host, then one
	 * whose names cover it, and last the pinned alias. */
	String pick(String keyType, Principal[] issuers, String host, String[] peer, Object socket) {
		// A challenge socket gets its challenge or nothing.
		if (socket != null && acme_sockets.containsKey(socket)) {
			Object[] challenge = challenges.get(acme_sockets.get(socket));
			// Challenge aliases carry the "acme:" prefix so that getCertificateChain() and
			// getPrivateKey() can look the challenge up again by name.
			return (challenge != null && keyFits(keyType, ((PrivateKey)challenge[0]).getAlgorithm())) ? "acme:" + acme_sockets.get(socket) : null;
		}
		Vector<Extra> ex = extras();
		if (host != null) {
			// Exact SNI entries first, then wildcard ones.
			for (int pass = 0; pass < 2; pass++) {
				for (int x = 0; x < table.size(); x++) {
					String[] entry = (String[])table.elementAt(x);
					if (!(pass == 0 ? entry[0].equals(host) : entry[0].startsWith("*.") && TlsSni.matches(entry[0], host))) continue;
					for (int i = 0; i < ex.size(); i++) {
						Extra e = (Extra)ex.elementAt(i);
						// The entry names either a whole certificate or one alias. Adding "/"
						// stops "web" from matching "web2/main".
						if ((e.name.equals(entry[1]) || e.name.startsWith(entry[1] + "/")) && keyFits(keyType, e.alg) && usable(e.chain[0], peer)) return "x:" + e.name;
					}
				}
			}
			// A certificate naming the host outranks one that only covers it.
			String wild = null;
			// Base certificates are checked before the extras, so a base certificate naming the
			// host wins over an extra that names it too.
			String[] own = base.getServerAliases(keyType, issuers);
			for (int x = 0; own != null && x < own.length; x++) {
				X509Certificate[] chain = base.getCertificateChain(own[x]);
				if (chain == null || chain.length == 0 || !usable(chain[0], peer)) continue;
				Vector<String> names = namesOf(own[x]);
				if (names.contains(host)) return own[x];
				if (wild == null && TlsCertificates.covers(names, host)) wild = own[x];
			}
			for (int i = 0; i < ex.size(); i++) {
				Extra e = (Extra)ex.elementAt(i);
				if (!keyFits(keyType, e.alg) || !usable(e.chain[0], peer)) continue;
				if (e.names.contains(host)) return "x:" + e.name;
				if (wild == null && TlsCertificates.covers(e.names, host)) wild = "x:" + e.name;
			}
			if (wild != null) return wild;
		}
		// Reached when there is no SNI host or nothing matched. The pin is checked for key type
		// only, not against the peer's signature algorithms.
		if (!pin.equals("")) {
			X509Certificate[] chain = base.getCertificateChain(pin);
			java.security.PrivateKey key = base.getPrivateKey(pin);
			if (chain != null && key != null && keyFits(keyType, key.getAlgorithm())) return pin;
		}
		// Null lets chooseServerAlias() fall back to the wrapped manager.
		return null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		SSLSession session = socket instanceof SSLSocket ? ((SSLSocket)socket).getHandshakeSession() : null;
		String alias = pick(keyType, issuers, host(session), peer(session), socket);
		// A socket registered for a challenge never falls back to the wrapped manager. If its
		// challenge is missing or has the wrong key type, it gets no certificate for that key
		// type.
		return alias == null && (socket == null || !acme_sockets.containsKey(socket)) ? base.chooseServerAlias(keyType, issuers, socket) : alias;
	}

	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		SSLSession session = engine == null ? null : engine.getHandshakeSession();
		String alias = pick(keyType, issuers, host(session), peer(session), engine);
		// A wrapped manager without engine support is asked with a null socket.
		return alias == null && (engine == null || !acme_sockets.containsKey(engine)) ? (base instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager)base).chooseEngineServerAlias(keyType, issuers, engine) : base.chooseServerAlias(keyType, issuers, null)) : alias;
	}

	/**
	 * Reads the list once without refreshing it, so the name picked earlier resolves against the
	 * current list. A refresh keeps names unchanged.
	 */
	Extra extra(String name) { Vector<Extra> ex = extras; for (int x = 0; x < ex.size(); x++) if (((Extra)ex.elementAt(x)).name.equals(name)) return (Extra)ex.elementAt(x); return null; }

	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) return null;
		if (alias.startsWith("acme:")) { Object[] challenge = challenges.get(alias.substring(5)); return challenge == null ? null : (X509Certificate[])challenge[1]; }
		if (alias.startsWith("x:")) { Extra extra = extra(alias.substring(2)); return extra == null ? null : extra.chain; }
		return base.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) return null;
		if (alias.startsWith("acme:")) { Object[] challenge = challenges.get(alias.substring(5)); return challenge == null ? null : (PrivateKey)challenge[0]; }
		if (alias.startsWith("x:")) { Extra extra = extra(alias.substring(2)); return extra == null ? null : extra.key; }
		return base.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		Vector<String> list = new Vector<String>();
		String[] own = base.getServerAliases(keyType, issuers);
		for (int x = 0; own != null && x < own.length; x++) list.addElement(own[x]);
		// Extras are listed with the "x:" prefix so that lookups route to them.
		Vector<Extra> ex = extras;
		for (int i = 0; i < ex.size(); i++) if (keyFits(keyType, ex.elementAt(i).alg)) list.addElement("x:" + ex.elementAt(i).name);
		// Null, not an empty array, when there are no aliases.
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/**
	 * Extra certificates apply only on the server side.
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return base.chooseClientAlias(keyType, issuers, socket); }
	public String[] getClientAliases(String keyType, Principal[] issuers) { return base.getClientAliases(keyType, issuers); }

	/** Serves the named ACME challenge on this socket or engine. */
	public static void challengeSocket(Object socket, String name) { acme_sockets.put(socket, name); }
	/** socket or engine -> challenge name; weakly held so dropped
	 * connections fall out. */
	static final Map<Object, String> acme_sockets = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	/** Whether the keystore's folder holds another file whose name ends in
	 * "_" + the keystore's name. Answers are cached for a minute. */
	public static boolean needsFileRule(String keystore) {
		try {
			// No keystore or the builtin one never needs the rule.
			if (keystore == null || keystore.equals("") || keystore.equalsIgnoreCase("builtin")) return false;
			String path = keystore.toUpperCase().startsWith("FILE:") ? new com.branevik.client.VRL(keystore).getPath() : keystore;
			File_S file = new File_S(path);
			Object[] had = file_rule.get(path);
			// Answers are cached for 60000 ms.
			if (had != null && System.currentTimeMillis() - (Long)had[0] < 60000) return (Boolean)had[1];
			boolean found = false;
			String[] list = file.getParentFile() == null ? null : file.getParentFile().list();
			for (int x = 0; list != null && x < list.length && !found; x++)
				if (list[x].endsWith("_" + file.getName()) && list[x].length() > file.getName().length() + 1) found = true;
			file_rule.put(path, new Object[] { System.currentTimeMillis(), found });
			return found;
		} catch (Exception e) { return true; }
	}
	static final ConcurrentHashMap<String, Object[]> file_rule = new ConcurrentHashMap<String, Object[]>();


	/** Entry name -> DNS names of its certificate. */
	public static java.util.Map<String, Vector<String>> namesByEntry(Vector<Extra> v) {
		java.util.Map<String, Vector<String>> map = new java.util.HashMap<String, Vector<String>>();
		// When two entries share a name, the later one wins.
		for (int x = 0; x < v.size(); x++) map.put(v.elementAt(x).name, v.elementAt(x).names);
		return map;
	}
}
