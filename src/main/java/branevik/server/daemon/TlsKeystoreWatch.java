package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.http3.Http3Ports;
import branevik.tls.TlsKeyManager;
import branevik.tls.TlsLastGood;
import branevik.tls.TlsReasons;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Notices when a keystore file on disk (or its client certificate trust store)
 * changed, validates the new file with the passwords its uses keep, and only
 * then puts it in use: the cached keystore bytes, the SSLContext of every local
 * port that uses it, and the DMZ instances that use it. A refused file leaves
 * every port with the certificate it has.
 *
 * The check looks at file metadata only (path, modified, size) and runs on a
 * worker at most once per keystore_auto_reload_secs.
 */
public class TlsKeystoreWatch {
	/** System2 key prefixes: cached keystore bytes, and bytes staged for a swap on a DMZ. */
	static final String CACHE = "branevik.keystores.";
	static final String STAGED = "branevik.keystore_swap.";
	/**
	 * A keystore file modified more recently than this may still be being
	 * written; it is looked at on a later tick.
	 */
	static final long SETTLE_MS = 5000;

	static final Object lock = new Object();
	static final java.util.concurrent.atomic.AtomicBoolean busy = new java.util.concurrent.atomic.AtomicBoolean(false);
	static volatile long last_check = 0;
	static final java.util.concurrent.ConcurrentHashMap<String, Watched> watched = new java.util.concurrent.ConcurrentHashMap<String, Watched>();

	/** What is known about one watched keystore path. */
	static class Watched {
		String path;
		String sig;       // signature of the main and trust files last looked at (see sig)
		boolean refused;  // the change on disk was refused
		byte[] good;      // the bytes last put in use
		String attempt;   // the signature and the passwords checked last (catches a password change)
	}

	/** One place a keystore path is used. */
	static class Use {
		String where;
		String keystore_pass = "";
		String key_pass = "";
		boolean need_client_auth = false;
		boolean accept_any = true;
		TCPServer port;      // local port the new context is swapped into, or null
		String dmz;          // DMZ instance it sends the keystore to, or null
		boolean custom = false;
	}

	/** Whether auto reload is on for this (non DMZ) server. */
	public static boolean on() {
		try {
			return !Common.dmz_mode && ServerStatus.thisObj != null && ServerStatus.BG("keystore_auto_reload");
		} catch (Throwable t) {
			return false;
		}
	}

	/** True when the path is a keystore this server watches. */
	public static boolean watching(String path) {
		return path != null && on() && watched.containsKey(key(path));
	}

	/** The bytes in use for a path whose file on disk holds a change that was refused, while that file stays unchanged; null otherwise. */
	public static byte[] keptBytes(String path) {
		try {
			if (path == null || !on()) {
				return null;
			}
			Watched w = watched.get(key(path));
			if (w == null || !w.refused || w.good == null) {
				return null;
			}
			// The kept bytes are returned only while the file on disk still has the signature of
			// the refused change. Any new write to it ends this.
			String now = sig(file(w.path), file(w.path + "_trust"));
			if (now == null || !now.equals(w.sig)) {
				return null;
			}
			Log.log("SERVER", 2, "Keystore " + safe(path) + ": its file holds a change that was refused, the one in use is kept.");
			return w.good;
		} catch (Throwable t) {
			return null;
		}
	}

	/** Ask for the next tick to look now (a keystore settings save wants it right away). */
	public static void soon() {
		last_check = 0;
	}

	/** Rate limited, not reentrant, never throws; the check itself runs on a worker. */
	public static void tick() {
		if (Common.dmz_mode || ServerStatus.thisObj == null) {
			return;
		}
		if (!ServerStatus.BG("keystore_auto_reload")) {
			// Clearing here means that turning reload back on treats every file as first seen.
			watched.clear();
			return;
		}
		long secs = ServerStatus.IG("keystore_auto_reload_secs");
		// Values below 5 seconds are raised to 5. For example, 0 or 2 gives an interval of 5000
		// ms.
		if (secs < 5) {
			secs = 5;
		}
		// soon() sets last_check to 0, which makes this difference at least the interval, so the
		// next tick always runs.
		if (System.currentTimeMillis() - last_check < secs * 1000L) {
			return;
		}
		// Only one check runs at a time. A tick that finds busy set returns, and busy is cleared
		// by the worker when it finishes.
		if (!busy.compareAndSet(false, true)) {
			return;
		}
		// Set before the worker starts, so even a failed start waits a full interval before the
		// next try.
		last_check = System.currentTimeMillis();
		boolean started = false;
		try
		{
			started = Worker.startWorker(new Runnable() {
				public void run() {
					try {
						TlsKeystoreWatch.check();
					} catch (Throwable t) {
						Log.log("SERVER", 1, "Keystore check failed: " + t);
						Log.log("SERVER", 2, t);
					} finally {
						busy.set(false);
					}
				}
			}, "Keystore auto reload");
		} catch (Throwable t) {
			Log.log("SERVER", 1, "Keystore check could not start: " + t);
		}
		// When the worker did not start, nothing else would clear busy, and every later tick would
		// return early.
		if (!started) {
			busy.set(false);
		}
	}

	/** One pass: find every keystore path in use and check it once. */
	static void check() throws Exception {
		Hashtable<String, Vector<Use>> uses = new Hashtable<String, Vector<Use>>();
		Hashtable<String, String> paths = new Hashtable<String, String>();
		collectLocal(uses, paths, null);
		collectDmz(uses, paths);
		// Forget files nobody uses any more, so a removed port does not linger.
		for (Enumeration<String> e = watched.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (!uses.containsKey(k)) {
				watched.remove(k);
			}
		}
		for (Enumeration<String> e = uses.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			try {
				look(k, paths.get(k), uses.get(k));
			} catch (Throwable t) {
				Log.log("SERVER", 1, "Keystore check of " + safe(paths.get(k)) + " failed: " + t);
				Log.log("SERVER", 2, t);
			}
		}
	}

	/**
	 * True while putInUse collects the uses of a path, so a keystore stored in
	 * memory (a path starting with "{") is known too.
	 */
	static final ThreadLocal<Boolean> memoryUse = new ThreadLocal<Boolean>();

	/**
	 * Puts the given keystore bytes in use for every local port and DMZ instance
	 * that uses the path, or keeps them in memory when nothing uses it yet.
	 */
	public static String putInUse(String path, byte[] bytes) throws Exception {
		Hashtable<String, Vector<Use>> uses = new Hashtable<String, Vector<Use>>();
		Hashtable<String, String> paths = new Hashtable<String, String>();
		memoryUse.set(Boolean.TRUE);
		try {
			collectLocal(uses, paths, key(path));
			if (!Common.dmz_mode) {
				collectDmz(uses, paths);
			}
		} finally {
			// Removed in finally, so a later tick on this thread does not count keystores kept in
			// memory.
			memoryUse.remove();
		}
		Vector<Use> v = (Vector<Use>) uses.get(key(path));
		if (v == null || v.isEmpty()) {
			// Nothing uses it yet; the bytes are kept in memory.
			synchronized (lock) {
				Common.System2.put(CACHE + key(path), entry(bytes));
			}
			return "kept in memory; no port uses it yet";
		}
		return apply(path, bytes, null, v, false);
	}

	static void add(Hashtable<String, Vector<Use>> uses, Hashtable<String, String> paths, String path, Use u) {
		// A use without a keystore path is not recorded.
		if (path == null) {
			return;
		}
		// Only local files are watched; a keystore in memory counts only while putInUse collects.
		if (file(path) == null && (memoryUse.get() == null || !path.startsWith("{"))) {
			return;
		}
		String k = key(path);
		Vector<Use> v = uses.get(k);
		if (v == null) {
			v = new Vector<Use>();
			uses.put(k, v);
			paths.put(k, path);
		}
		v.addElement(u);
	}

	/** Local ports: HTTPS, FTPS and PORTFORWARDS TCPServers and the FTP servers' AUTH TLS keystores. only_key limits the work to that one path. */
	static void collectLocal(Hashtable<String, Vector<Use>> uses, Hashtable<String, String> paths, String only_key) {
		// The list is cloned, so ports added or removed during the pass do not disturb the loop.
		Vector servers = (Vector) ServerStatus.thisObj.main_servers.clone();
		for (int x = 0; x < servers.size(); x++) {
			Object o = servers.elementAt(x);
			if (!(o instanceof TCPServer)) {
				continue;
			}
			TCPServer gs = (TCPServer) o;
			// Ports that have not opened a socket, are stopping, or have no item are skipped.
			if (!gs.socket_created || gs.die_now.length() > 0 || gs.server_item == null) {
				continue;
			}
			String type = gs.server_item.getProperty("serverType", "").toUpperCase();
			Use u = new Use();
			u.where = type + " " + gs.listen_ip + ":" + gs.listen_port;
			String path = null;
			if (type.equals("HTTPS") || type.equals("FTPS") || type.equals("PORTFORWARDS")) {
				// Only ports that built an SSL context are used; that context is what gets swapped later.
				if (gs.keystore == null || gs.ssl_context == null) {
					continue;
				}
				path = gs.keystore;
				u.keystore_pass = gs.keystorePass == null ? "" : gs.keystorePass;
				u.key_pass = gs.certPass == null ? "" : gs.certPass;
				u.need_client_auth = gs.needClientAuth;
				// On a DMZ only the builtin keystore accepts any client certificate.
				u.accept_any = !Common.dmz_mode || path.equalsIgnoreCase("builtin");
				u.port = gs;
			} else if (type.equals("FTP")) {
				path = ServerStatus.SG("cert_path");
				u.keystore_pass = ServerStatus.SG("globalKeystorePass");
				u.key_pass = ServerStatus.SG("globalKeystoreCertPass");
				u.need_client_auth = ServerStatus.BG("needClientAuth");
				if (!gs.server_item.getProperty("customKeystore", "").equals("")) {
					path = gs.server_item.getProperty("customKeystore", "");
					u.keystore_pass = gs.server_item.getProperty("customKeystorePass", "");
					u.key_pass = gs.server_item.getProperty("customKeystoreCertPass", "");
				}
				// An item value of "false" keeps the global setting. Any other value turns client
				// auth on only if it is "true", so an item value of "no" turns it off.
				if (!gs.server_item.getProperty("needClientAuth", "false").equals("false")) {
					u.need_client_auth = gs.server_item.getProperty("needClientAuth", "").equals("true");
				}
				u.where = u.where + " (AUTH TLS)";
			} else {
				continue;
			}
			if (only_key != null && (path == null || !key(path).equals(only_key))) {
				continue;
			}
			// On a DMZ the path is recorded even when it is not a local file, because swapOnDmz
			// looks its uses up by key.
			if (Common.dmz_mode) {
				// On a DMZ the path is recorded even when it is not a local file.
				if (path != null) {
					Vector<Use> v = uses.get(key(path));
					if (v == null) {
						v = new Vector<Use>();
						uses.put(key(path), v);
						paths.put(key(path), path);
					}
					v.addElement(u);
				}
			} else {
				add(uses, paths, path, u);
			}
		}
	}

	/** Ports running inside a DMZ instance: the local list is the spawn definition only, the live items come from the instance's prefs snapshot. */
	static void collectDmz(Hashtable<String, Vector<Use>> uses, Hashtable<String, String> paths) {
		Vector server_list = (Vector) ServerStatus.VG("server_list");
		if (server_list == null) {
			return;
		}
		for (int x = 0; x < server_list.size(); x++) {
			Properties item = (Properties) server_list.elementAt(x);
			if (item.getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0 || !item.getProperty("enabled", "true").equals("true")) {
				continue;
			}
			String name = item.getProperty("server_item_name", "");
			// Instances with no name, or with no DMZBus entry for the name, are skipped.
			if (name.equals("") || DMZBus.get(name) == null) {
				continue;
			}
			Properties inst = dmzPrefs(name);
			if (inst == null) {
				continue;
			}
			// The instance snapshot carries its items in its server_list key.
			Vector items = (Vector) inst.get("server_list");
			if (items == null) {
				continue;
			}
			for (int xx = 0; xx < items.size(); xx++) {
				Properties it = (Properties) items.elementAt(xx);
				String type = it.getProperty("serverType", "").toUpperCase();
				if (!type.equals("HTTPS") && !type.equals("FTPS") && !type.equals("FTP") && !type.equals("PORTFORWARDS") || !it.getProperty("enabled", "true").equals("true")) {
					continue;
				}
				Use u = new Use();
				u.where = "DMZ " + name + ": " + type + " " + it.getProperty("ip", "") + ":" + it.getProperty("port", "");
				u.dmz = name;
				String path = inst.getProperty("cert_path", "builtin");
				// When the instance snapshot has no password, the lowercased appname property is
				// used, with "branevik" as its default.
				u.keystore_pass = inst.getProperty("globalKeystorePass", System.getProperty("appname", "BraneVik").toLowerCase());
				u.key_pass = inst.getProperty("globalKeystoreCertPass", System.getProperty("appname", "BraneVik").toLowerCase());
				u.need_client_auth = inst.getProperty("needClientAuth", "false").equals("true");
				if (!it.getProperty("customKeystore", "").equals("")) {
					path = it.getProperty("customKeystore", "");
					u.keystore_pass = it.getProperty("customKeystorePass", "");
					u.key_pass = it.getProperty("customKeystoreCertPass", "");
					u.custom = true;
				}
				if (!it.getProperty("needClientAuth", "false").equals("false")) {
					u.need_client_auth = it.getProperty("needClientAuth", "").equals("true");
				}
				u.accept_any = path.equalsIgnoreCase("builtin");
				add(uses, paths, path, u);
			}
		}
	}

	static final java.util.Hashtable<String, Object[]> dmz_prefs = new java.util.Hashtable<String, Object[]>();

	/** Load a DMZ instance's prefs snapshot only when the file changed. */
	public static Properties dmzPrefs(String name) {
		File_S f = new File_S(System.getProperty("crushmft.prefs") + "prefs_" + name + ".XML");
		if (!f.exists()) {
			return null;
		}
		long time = f.lastModified();
		Object[] cached = dmz_prefs.get(name);
		// The snapshot is reread only when the lastModified time differs from the cached one. The
		// size is not compared.
		if (cached != null && ((Long) cached[0]).longValue() == time) {
			return (Properties) cached[1];
		}
		// A snapshot that cannot be read keeps the last one read.
		Properties p = (Properties) branevik.handlers.Common.readXMLObject(f.getPath());
		if (p == null) {
			// An unreadable snapshot keeps the last one read, or gives null when none was read
			// yet.
			return cached == null ? null : (Properties) cached[1];
		}
		dmz_prefs.put(name, new Object[] {time, p});
		return p;
	}

	/** Check a path once, validate it, and put it in use or remember the refusal. */
	static void look(String k, String path, Vector<Use> uses) throws Exception {
		File_S main = file(path);
		File_S trust = file(path + "_trust");
		String sig0 = sig(main, trust);
		if (sig0 == null) {
			// The keystore file is not on this machine; nothing local to reload.
			return;
		}
		// attempt is the file signature, a "#", and 16 hex characters of the password digest.
		String attempt = sig0 + "#" + passwords(uses);
		Watched w = watched.get(k);
		if (w == null) {
			w = new Watched();
			w.path = path;
			w.sig = sig0;
			w.good = cached(k);
			watched.put(k, w);
			// On first sight the file counts as in use, unless the cached bytes
			// differ from it (for example after putInUse); a store the port read from
			// disk has no cached copy, so the file's bytes are kept as the good copy,
			// unless the file moved while it was read.
			byte[] on_disk = Files.readAllBytes(main.toPath());
			if (w.good == null && sig0.equals(sig(main, trust))) {
				w.good = on_disk;
				// kept on disk too, so a later start can serve it if the file goes bad
				if (validate(path, on_disk, null, uses) == null) {
					served(path, on_disk, uses);
				}
			}
			if (w.good == null || java.util.Arrays.equals(w.good, on_disk)) {
				w.attempt = attempt;
				return;
			}
			// An empty signature has an empty trust part, which differs from both "-" and a real
			// trust signature. The trust store therefore also counts as changed for this first
			// attempt.
			w.sig = ""; // the trust part then counts as changed too
		}
		if (attempt.equals(w.attempt)) {
			return;
		}
		// Wait until the files have stood still for SETTLE_MS.
		long now = System.currentTimeMillis();
		// A file modified less than 5000 ms ago is skipped, along with its trust file, and looked
		// at on a later tick.
		if (now - main.lastModified() < SETTLE_MS || (trust != null && trust.exists() && now - trust.lastModified() < SETTLE_MS)) {
			return;
		}
		byte[] bytes = Files.readAllBytes(main.toPath());
		byte[] trust_bytes = trust != null && trust.exists() ? Files.readAllBytes(trust.toPath()) : null;
		// The signature is taken again after reading, so bytes read while the file was still
		// moving are never validated. The next pass reads them again.
		if (!sig0.equals(sig(main, trust))) {
			return; // moved again while reading; retried next pass
		}
		boolean needs_trust = false;
		for (int x = 0; x < uses.size(); x++) {
			if (((Use) uses.elementAt(x)).need_client_auth) {
				needs_trust = true;
			}
		}
		boolean main_same = w.good != null && java.util.Arrays.equals(bytes, w.good);
		// When no use needs client certificates, a changed trust file alone never triggers
		// validation or a swap.
		boolean trust_same = trustPart(sig0).equals(trustPart(w.sig)) || !needs_trust;
		// This combination is not tried again until the files or the passwords change.
		w.attempt = attempt;
		if (main_same && trust_same) {
			if (w.refused) {
				// A refused file was replaced on disk by the one already in use.
				Log.log("SERVER", 0, "Keystore " + safe(path) + " on disk is the one in use again.");
			}
			w.sig = sig0;
			w.refused = false;
			return;
		}
		String why = validate(path, bytes, needs_trust ? trust_bytes : null, uses);
		String applied = null;
		if (why == null) {
			try {
				applied = apply(path, bytes, trust_bytes, uses, false);
			} catch (Exception e) {
				why = e.getMessage();
			}
		}
		// When the keystore bytes are unchanged, the change was in the trust store, and the
		// message names that file.
		String what = main_same ? "Keystore " + safe(path) + ": its client certificate trust store " + safe(path + "_trust") + " changed on disk" : "Keystore " + safe(path) + " changed on disk";
		if (why != null) {
			w.refused = true;
			w.sig = sig0;
			// The cache keeps the bytes in use.
			restoreGood(k, w);
			Log.log("SERVER", 0, what + ", but it was not put in use: " + TlsReasons.explain(why, path) + " Every port keeps the certificate it has; the file is tried again when it or the keystore passwords change.");
			return;
		}
		w.good = bytes;
		w.sig = sig0;
		w.refused = false;
		Log.log("SERVER", 0, what + " and is in use now: " + applied);
		served(path, bytes, uses);
		branevik.tls.TlsSync.changedOnDisk(path, bytes, needs_trust ? trust_bytes : null);
	}

	/** Keeps the bytes in use as TlsLastGood's version in service. */
	static void served(String path, byte[] bytes, Vector<Use> uses) {
		// Recorded once, with the passwords of the first local use.
		for (int x = 0; x < uses.size(); x++) {
			if (uses.elementAt(x).dmz == null) {
				TlsLastGood.served(path, bytes, uses.elementAt(x).keystore_pass, uses.elementAt(x).key_pass);
				break;
			}
		}
	}

	/** Puts the bytes in use back into the cache when it holds other bytes. */
	static void restoreGood(String k, Watched w) {
		if (w.good == null) {
			return;
		}
		synchronized (lock) {
			Object o = Common.System2.get(CACHE + k);
			byte[] now = o instanceof Properties ? (byte[]) ((Properties) o).get("bytes") : null;
			// A missing cache entry is left missing; only an entry holding other bytes is
			// replaced.
			if (now != null && !java.util.Arrays.equals(now, w.good)) {
				Common.System2.put(CACHE + k, entry(w.good));
			}
		}
	}

	/** Try the passwords in use against the new bytes: every distinct password set has to open them. Returns the reason of the first failure, or null. */
	static String validate(String path, byte[] bytes, byte[] trust_bytes, Vector<Use> uses) {
		Hashtable<String, String> done = new Hashtable<String, String>();
		for (int x = 0; x < uses.size(); x++) {
			Use u = (Use) uses.elementAt(x);
			// The client auth flag is part of the key, so uses that share passwords but differ in
			// client auth are each validated.
			String pw = u.keystore_pass + "\n" + u.key_pass + "\n" + u.need_client_auth;
			if (done.containsKey(pw)) {
				continue; // the same passwords were validated for another use
			}
			done.put(pw, "");
			try {
				checkKeyStore(path, bytes, u.keystore_pass, u.key_pass);
				// With no trust file, or no use needing client auth, the trust store is not
				// checked.
				if (u.need_client_auth && trust_bytes != null) {
					checkTrust(path, trust_bytes, u.keystore_pass);
				}
			} catch (Exception e) {
				return "for " + u.where + ", " + e.getMessage();
			}
		}
		return null;
	}

	/** Loads the keystore with the given passwords and returns the servable certificate valid the longest; throws with the reason when none can be served. */
	public static X509Certificate checkKeyStore(String path, byte[] bytes, String keystore_pass, String key_pass) throws Exception {
		branevik.handlers.Common common_code = ServerStatus.thisObj.common_code;
		String ks_pass = common_code.decode_pass(keystore_pass);
		String k_pass = common_code.decode_pass(key_pass);
		KeyStore ks = keyStore(path);
		try {
			ks.load(new ByteArrayInputStream(bytes), ks_pass.toCharArray());
		} catch (Exception e) {
			throw new Exception("it does not load with its keystore password (" + why(e) + ")");
		}
		// Without FIPS the key manager has to open the keys with the key password,
		// or else with the keystore password.
		String pass = k_pass;
		if (!Fips.on()) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			try {
				kmf.init(ks, k_pass.toCharArray());
			} catch (Exception e) {
				try {
					kmf.init(ks, ks_pass.toCharArray());
					pass = ks_pass;
				} catch (Exception ee) {
					throw new Exception("its keys do not open with the key password or the keystore password (" + why(e) + ")");
				}
			}
		}
		// An entry can be served when its private key opens, its certificate is
		// valid now and belongs to the key; the one valid the longest is returned.
		String reasons = "";
		X509Certificate best = null;
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (!ks.isKeyEntry(alias)) {
				continue;
			}
			Key key = null;
			try {
				key = ks.getKey(alias, pass.toCharArray());
			} catch (Exception e1) {
			}
			// The keystore password is tried only when it differs from the one already tried.
			if (key == null && !pass.equals(ks_pass)) {
				try {
					key = ks.getKey(alias, ks_pass.toCharArray());
				} catch (Exception e1) {
				}
			}
			// A non-private key entry is skipped silently; only an entry that did not open is
			// reported.
			if (!(key instanceof PrivateKey)) {
				if (key == null) {
					reasons += "; entry \"" + alias + "\" does not open with the key password";
				}
				continue; // a key entry without a private key is never served
			}
			Certificate[] chain = ks.getCertificateChain(alias);
			if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
				reasons += "; entry \"" + alias + "\" has no certificate chain";
				continue;
			}
			X509Certificate leaf = (X509Certificate) chain[0];
			try {
				leaf.checkValidity();
			} catch (CertificateExpiredException ee) {
				reasons += "; entry \"" + alias + "\" expired " + leaf.getNotAfter();
				continue;
			} catch (CertificateNotYetValidException ee) {
				reasons += "; entry \"" + alias + "\" is not valid before " + leaf.getNotBefore();
				continue;
			}
			String mismatch = keyMatches((PrivateKey) key, leaf);
			if (mismatch != null) {
				reasons += "; entry \"" + alias + "\" " + mismatch;
				continue;
			}
			// When several entries can be served, the one whose certificate ends last is returned.
			if (best == null || leaf.getNotAfter().after(best.getNotAfter())) {
				best = leaf;
			}
		}
		if (best == null) {
			// substring(2) drops the leading "; " of the first reason.
			throw new Exception(reasons.equals("") ? "it holds no private key" : "no entry in it can be served (" + reasons.substring(2) + ")");
		}
		return best;
	}

	/** Signs test data with the key and verifies it with the certificate. null means the two belong together or the test could not be run. */
	public static String keyMatches(PrivateKey key, X509Certificate leaf) {
		// A missing algorithm name becomes "", so no test is run and the pair is accepted.
		String alg = key.getAlgorithm() == null ? "" : key.getAlgorithm().toUpperCase();
		String sig_alg = null;
		if (alg.equals("RSA")) {
			sig_alg = "SHA256withRSA";
		} else if (alg.equals("EC") || alg.equals("ECDSA")) {
			sig_alg = "SHA256withECDSA";
		} else if (alg.equals("DSA")) {
			sig_alg = "SHA256withDSA";
		} else if (alg.equals("ED25519") || alg.equals("EDDSA")) {
			sig_alg = "Ed25519";
		} else if (alg.equals("ED448")) {
			sig_alg = "Ed448";
		}
		if (sig_alg == null) {
			// Other key algorithms are not tested.
			return null;
		}
		// Both the signature and the verification use these same bytes, so the platform charset
		// does not affect the result.
		byte[] data = ("CrushMFT keystore check").getBytes();
		byte[] signed = null;
		try {
			Signature s = Signature.getInstance(sig_alg);
			s.initSign(key);
			s.update(data);
			signed = s.sign();
		} catch (NoSuchAlgorithmException e) {
			// The runtime lacks this signature algorithm; that says nothing about the file.
			return null;
		} catch (Exception e) {
			// A key that cannot make the test signature is not judged here.
			Log.log("SERVER", 2, "Keystore check: no test signature with a " + alg + " key: " + e);
			return null;
		}
		try {
			Signature v = Signature.getInstance(sig_alg);
			v.initVerify(leaf.getPublicKey());
			v.update(data);
			if (v.verify(signed)) {
				return null;
			}
			return "has a private key that does not belong to its certificate";
		} catch (Exception e) {
			return "has a private key that does not belong to its certificate (" + why(e) + ")";
		}
	}

	static String why(Throwable t) {
		return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
	}

	static void checkTrust(String path, byte[] trust_bytes, String keystore_pass) throws Exception {
		KeyStore ts = keyStore(path);
		try {
			ts.load(new ByteArrayInputStream(trust_bytes), ServerStatus.thisObj.common_code.decode_pass(keystore_pass).toCharArray());
		} catch (Exception e) {
			throw new Exception("its client certificate trust store " + safe(path + "_trust") + " does not load with the keystore password (" + why(e) + ")");
		}
	}

	/** Key store type for a path, FIPS or not. */
	public static KeyStore keyStore(String path) throws Exception {
		if (Fips.on()) {
			return Fips.keyStore("BCFKS");
		}
		String up = path.toUpperCase();
		// The type is chosen by a substring of the whole path. "a.pfx" gives pkcs12, "a.jks" gives
		// JKS, and "/P12/a.jks" gives pkcs12 because "P12" appears in a directory name.
		return KeyStore.getInstance(up.indexOf("PKCS12") < 0 && up.indexOf("PFX") < 0 && up.indexOf("P12") < 0 ? "JKS" : "pkcs12");
	}

	/** Caches the bytes, builds a context for every local port before swapping any, swaps them, then sends the bytes to the DMZ instances that use them. Returns what was done. */
	static String apply(String path, byte[] bytes, byte[] trust_bytes, Vector<Use> uses, boolean from_server) throws Exception {
		String k = key(path);
		String trust_k = key(path + "_trust");
		Vector<TCPServer> ports = new Vector<TCPServer>();
		Vector<SSLContext> contexts = new Vector<SSLContext>();
		String done = "";
		X509Certificate cert = null;
		// The certificate comes from the first local use; checkKeyStore throws when that use
		// cannot serve one.
		for (int x = 0; x < uses.size() && cert == null; x++) {
			if (((Use) uses.elementAt(x)).dmz == null) {
				cert = checkKeyStore(path, bytes, ((Use) uses.elementAt(x)).keystore_pass, ((Use) uses.elementAt(x)).key_pass);
			}
		}
		boolean local = cert != null || from_server;
		synchronized (lock) {
			Object old = Common.System2.get(CACHE + k);
			Object old_trust = Common.System2.get(CACHE + trust_k);
			// Only a keystore used here, or one already cached, is cached.
			if (local || old != null) {
				Common.System2.put(CACHE + k, entry(bytes));
				// The trust bytes are cached only on a DMZ, or when a trust entry was already
				// cached.
				if (trust_bytes != null && (from_server || old_trust != null)) {
					Common.System2.put(CACHE + trust_k, entry(trust_bytes));
				}
				Use building = null; // for a failure message that names the use a context could not be built from
				try {
					// Every context is built before any port is swapped. If one build fails, the
					// cache is restored and no port changes, so ports never end up split between
					// the old and new keystore.
					for (int x = 0; x < uses.size(); x++) {
						building = (Use) uses.elementAt(x);
						if (building.port != null) {
							TlsKeyManager.begin(building.port.server_item);
							try {
								contexts.addElement(ServerStatus.thisObj.common_code.getSSLContext(path, path + "_trust", building.keystore_pass, building.key_pass, building.keystore_pass, building.key_pass, "TLS", building.need_client_auth, building.accept_any, false));
							} finally {
								TlsKeyManager.end();
							}
							ports.addElement(building.port);
						}
					}
				} catch (Exception e) {
					// Put the cache back as it was.
					if (old == null) {
						Common.System2.remove(CACHE + k);
					} else {
						Common.System2.put(CACHE + k, old);
					}
					if (old_trust == null) {
						Common.System2.remove(CACHE + trust_k);
					} else {
						Common.System2.put(CACHE + trust_k, old_trust);
					}
					throw new Exception("for " + (building == null ? "a port" : building.where) + ", no TLS context could be built from it (" + why(e) + ")");
				}
				// ports and contexts are added in the same step, so index x in one matches index x
				// in the other.
				for (int x = 0; x < ports.size(); x++) {
					TCPServer port = (TCPServer) ports.elementAt(x);
					// A PORTFORWARDS port is restarted instead of swapped, and the context built
					// for it is not used.
					if (port.server_item.getProperty("serverType", "").equalsIgnoreCase("PORTFORWARDS")) {
						// A PORTFORWARDS port is restarted to take the new keystore.
						int index = ServerStatus.thisObj.main_servers.indexOf(port);
						if (index >= 0) {
							ServerStatus.thisObj.start_this_server(index);
						}
						done += ", " + port.listen_ip + ":" + port.listen_port + " (PORTFORWARDS, restarted)";
					} else {
						port.swapTls(contexts.elementAt(x));
						try {
							Http3Ports.keysChanged(port);
						} catch (Throwable t) {
							Log.log("HTTP3", 1, "HTTP/3 could not take the new certificate for port " + port.listen_ip + ":" + port.listen_port + ": " + t);
						}
						done += ", " + port.server_item.getProperty("serverType", "") + " " + port.listen_ip + ":" + port.listen_port;
					}
				}
				// Local uses without a port of their own take the keystore from their next session.
				for (int x = 0; x < uses.size(); x++) {
					if (((Use) uses.elementAt(x)).port == null && ((Use) uses.elementAt(x)).dmz == null) {
						done += ", " + ((Use) uses.elementAt(x)).where;
					}
				}
			}
		}
		// Stage the bytes on each DMZ instance that uses them, then tell it to swap.
		if (!from_server) {
			Hashtable<String, Boolean> dmzs = new Hashtable<String, Boolean>();
			for (int x = 0; x < uses.size(); x++) {
				Use u = (Use) uses.elementAt(x);
				if (u.dmz != null) {
					// The value is true when any use on that instance has a custom keystore. Only
					// then is the trust store sent to it.
					dmzs.put(u.dmz, u.custom || (dmzs.containsKey(u.dmz) && dmzs.get(u.dmz).booleanValue()));
					// A path used only by DMZ instances gets its certificate from a DMZ use's
					// passwords. This can throw after the local ports were already swapped.
					if (cert == null) {
						cert = checkKeyStore(path, bytes, u.keystore_pass, u.key_pass);
					}
				}
			}
			for (Enumeration<String> e = dmzs.keys(); e.hasMoreElements();) {
			String name = e.nextElement();
			DMZBus.sendBytesToMemory(STAGED + k, bytes, name);
			if (trust_bytes != null && dmzs.get(name).booleanValue()) {
				DMZBus.sendBytesToMemory(STAGED + trust_k, trust_bytes, name);
			}
			Properties data = new Properties();
			data.put("count", "1");
			// One path is sent per command, always as index 0.
			data.put("path_" + 0, path);
			DMZBus.sendCommand(name, data, "PUT:TLS_SWAP", "");
			done += ", sent to DMZ " + name;
		}
		}
		String what = cert == null ? "" : describe(cert);
		if (done.equals("")) {
			done = ", for the sessions that open it";
		}
		return what + (what.equals("") ? done.substring(2) : "; " + done.substring(2));
	}

	/** DMZ side of PUT:TLS_SWAP: validates the staged keystore bytes with the passwords of the local uses and puts them in use. A bad keystore leaves every port with the certificate it has. */
	public static void swapOnDmz(Properties data) {
		if (data == null || ServerStatus.thisObj == null) {
			return;
		}
		int count = 0;
		try {
			// A missing or malformed count gives 0, and nothing is swapped.
			count = Integer.parseInt(data.getProperty("count", "0"));
		} catch (NumberFormatException e) {
		}
		for (int x = 0; x < count; x++) {
			String path = data.getProperty("path_" + x, "");
			if (path.equals("")) {
				continue;
			}
			try {
				String k = key(path);
				// Staged bytes are removed as they are read, so each stage is applied once. A
				// later PUT:TLS_SWAP without a fresh stage finds nothing and keeps the current
				// certificate.
				Object staged = Common.System2.remove(STAGED + k);
				Object staged_trust = Common.System2.remove(STAGED + key(path + "_trust"));
				if (!(staged instanceof Properties) || !(((Properties) staged).get("bytes") instanceof byte[])) {
					// No bytes were staged for this path.
					Log.log("SERVER", 0, "Keystore " + safe(path) + " changed on the server, but its bytes did not arrive here; the ports keep the certificate they have.");
					continue;
				}
				byte[] bytes = (byte[]) ((Properties) staged).get("bytes");
				byte[] trust_bytes = staged_trust instanceof Properties && ((Properties) staged_trust).get("bytes") instanceof byte[] ? (byte[]) ((Properties) staged_trust).get("bytes") : null;
				// Find the local uses of this path.
				Hashtable<String, Vector<Use>> uses = new Hashtable<String, Vector<Use>>();
				Hashtable<String, String> paths = new Hashtable<String, String>();
				collectLocal(uses, paths, k);
				Vector<Use> v = (Vector<Use>) uses.get(k);
				// With no local use, validation passes trivially and apply with from_server only
				// updates the cache.
				if (v == null) {
					v = new Vector<Use>();
				}
				boolean needs_trust = false;
				for (int xx = 0; xx < v.size(); xx++) {
					if (((Use) v.elementAt(xx)).need_client_auth) {
						needs_trust = true;
					}
				}
				String why = validate(path, bytes, needs_trust ? trust_bytes : null, v);
				String applied = null;
				if (why == null) {
					try {
						applied = apply(path, bytes, trust_bytes, v, true);
					} catch (Exception e) {
						why = e.getMessage();
					}
				}
				if (why != null) {
					Log.log("SERVER", 0, "Keystore " + safe(path) + " changed on the server, but it was not put in use here: " + why + ". Every port keeps the certificate it has.");
				} else {
					Log.log("SERVER", 0, "Keystore " + safe(path) + " changed on the server and is in use here now: " + applied);
				}
			} catch (Throwable t) {
				Log.log("SERVER", 0, "Keystore " + safe(path) + " from the server could not be put in use: " + t);
				Log.log("SERVER", 2, t);
			}
		}
	}

	/** A keystore cache entry for System2. */
	public static Properties entry(byte[] bytes) {
		Properties p = new Properties();
		p.put("bytes", bytes);
		p.put("name", "");
		p.put("type", "ssl");
		return p;
	}

	/** The cached bytes of a keystore, if this JVM has them. */
	public static byte[] cached(String k) {
		Object o = Common.System2.get(CACHE + k);
		if (!(o instanceof Properties)) {
			return null;
		}
		Object b = ((Properties) o).get("bytes");
		return b instanceof byte[] ? (byte[]) b : null;
	}

	public static String key(String path) {
		// Paths are matched case-insensitively and with either slash. "c:\Keys\a.jks" and
		// "C:/keys/A.JKS" share the key "C:/KEYS/A.JKS".
		return path.toUpperCase().replace('\\', '/');
	}

	/** The local file behind a keystore path, or null when it is builtin, kept in memory, not a file on this disk, or cannot be resolved. */
	public static File_S file(String stored) {
		if (stored == null) {
			return null;
		}
		stored = stored.trim();
		// builtin, builtin_trust and keystores kept in memory ("{...}") never map to a file.
		if (stored.equals("") || stored.equalsIgnoreCase("builtin") || stored.equalsIgnoreCase("builtin_trust") || stored.startsWith("{")) {
			return null;
		}
		try {
			VRL vrl = new VRL(FipsKeyStores.path(stored));
			if (!vrl.getProtocol().equalsIgnoreCase("FILE")) {
				return null;
			}
			return new File_S(vrl.getCanonicalPath());
		} catch (Throwable t) {
			return null;
		}
	}

	/** Signature of a keystore pair: canonical path, modified milliseconds and size of each file; missing trust reads as "-". null when the keystore file itself is not a file on this machine. */
	static String sig(File_S main, File_S trust) {
		if (main == null || !main.isFile()) {
			return null;
		}
		// The format is path:modified:size, then "|", then the same for the trust file or "-". For
		// example: "/k/a.jks:1000:2048|-".
		String s = real(main) + ":" + main.lastModified() + ":" + main.length() + "|";
		if (trust != null && trust.isFile()) {
			return s + real(trust) + ":" + trust.lastModified() + ":" + trust.length();
		}
		return s + "-";
	}

	static String real(File_S f) {
		try {
			return f.getCanonicalPath();
		} catch (Exception e) {
			return f.getPath();
		}
	}

	/** The trust file part of a signature. */
	static String trustPart(String sig) {
		// A signature without "|" has no trust part and gives "".
		if (sig == null || sig.indexOf("|") < 0) {
			return "";
		}
		return sig.substring(sig.indexOf("|") + 1);
	}

	/** Digest of the passwords in use (and the client auth flag): a change here re-runs validation with the same bytes. */
	static String passwords(Vector<Use> uses) {
		try {
			// Sorted, so the digest is the same for the same set of passwords whatever the order of the ports.
			java.util.TreeSet<String> distinct = new java.util.TreeSet<String>();
			for (int x = 0; x < uses.size(); x++) {
				Use u = (Use) uses.elementAt(x);
				distinct.add(u.keystore_pass + "\n" + u.key_pass + "\n" + u.need_client_auth + "\n");
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (String s : distinct) {
				md.update(s.getBytes("UTF8"));
			}
			byte[] b = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < 8; x++) {
				// OR-ing with 0x100 keeps leading zeros. Byte 0x0a becomes "10a", then "0a". Eight
				// bytes give 16 hex characters.
				sb.append(Integer.toHexString(b[x] & 0xff | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	static public String describe(X509Certificate c) {
		return c.getSubjectX500Principal().getName() + ", serial " + c.getSerialNumber().toString(16) + ", valid until " + c.getNotAfter();
	}

	static public String safe(String path) {
		try {
			VRL vrl = new VRL(path);
			// A file path without "@" is shown as it is; any other path goes through VRL.safe().
			return (vrl.getProtocol().equalsIgnoreCase("FILE") && path.indexOf("@") < 0) ? path : vrl.safe();
		} catch (Throwable t) {
			return "(keystore)";
		}
	}
}
