package branevik.tls;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.migrate.Rehearsal;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends key store files and key store settings to the other servers of a
 * cluster while preferences are replicated, and takes the ones they send.
 *
 * A file another server sends is written here only inside this server's key
 * folder or where a key store this server already uses lives, and only when
 * it opens with the passwords this server would use for it.
 */
public class TlsSync {

	public static final String ACTION = "branevik.tls.sync";
	public static final String ASK = "branevik.tls.served.ask";
	public static final String ANSWER = "branevik.tls.served.answer";
	static final ConcurrentHashMap<String, String> received = new ConcurrentHashMap<String, String>();
	static final ConcurrentHashMap<String, Properties> answers = new ConcurrentHashMap<String, Properties>();
	// Random for each run, so that this server can tell its own answers from the others'.
	static final String ID = TlsLastGood.hex(new SecureRandom().generateSeed(6), 6);

	static boolean on() {
		try {
			// Replication is off in DMZ mode, before the server object exists, when
			// replicate_preferences is off, and during a rehearsal. Any failure while reading
			// these counts as off.
			return !Common.dmz_mode && ServerStatus.thisObj!=null && ServerStatus.BG("replicate_preferences") && !Rehearsal.on();
		} catch (Throwable t) {
			return false;
		}
	}

	public static String folder() {
		try {
			// The folder ends in "/" and uses forward slashes, so the startsWith tests in mapPath
			// and writable match a whole folder name: "/x/keystores2/a.jks" does not fall under
			// "/x/keystores/". The fallback path is not canonical.
			return new File_S(ConfigFolder.path() + "keystores").getCanonicalPath().replace('\\', '/') + "/";
		} catch (Exception e) {
			return ConfigFolder.path() + "keystores/";
		}
	}

	/** A file was written on this server--whoever wrote it. */
	public static void changedOnDisk(String path, byte[] bytes, byte[] trust_bytes) {
		try {
			if (!on() || bytes==null) return;
			// This hash is compared with the one receive stored for the same path. A file written
			// from a peer is therefore not sent back, and two servers do not bounce it between
			// them.
			String sha = TlsLastGood.hex(TlsLastGood.sha256(bytes), 32);
			if (sha.equals(received.get(TlsKeystoreWatch.key(path)))) return; // This is one that was sent here--the peer has it already.
			Vector files = new Vector();
			files.addElement(file(path, bytes));
			// The trust file is always the key store path plus "_trust".
			if (trust_bytes!=null) files.addElement(file(path + "_trust", trust_bytes));
			send(files, null, null, null, "the file changed on disk");
		} catch (Throwable t) {
			Log.log("SERVER", 1, "TLS: the changed keystore " + TlsKeystoreWatch.safe(path) + " could not be sent to the other servers: " + t);
		}
	}

	/**
	 * The key store settings were changed through the interface: the file,
	 * when it is on disk, is sent together with the key store list and the
	 * changed server or port certificate settings.
	 */
	public static void apiChanged(String path, Properties global, Properties listener, String why) {
		try {
			if (!on()) return;
			Vector files = new Vector();
			if (path!=null) {
				File_S f = TlsKeystoreWatch.file(path);
				// A missing file is left out, but the settings are still sent.
				if (f!=null && f.isFile()) files.addElement(file(path, Files.readAllBytes(f.toPath())));
			}
			Object rows = ServerStatus.thisObj.server_settings.get("ssl_keystores");
			// Rows are never null here, so ACME and Vault settings travel too. changedOnDisk
			// passes null rows and sends files only.
			send(files, rows instanceof Vector ? (Vector) rows : new Vector(), global, listener, why);
		} catch (Throwable t) {
			Log.log("SERVER", 1, "TLS: a key store change could not be sent to the other servers: " + t);
		}
	}

	static Properties file(String path, byte[] bytes) {
		Properties p = new Properties();
		p.put("path", path);
		p.put("bytes", bytes);
		p.put("sha256", TlsLastGood.hex(TlsLastGood.sha256(bytes), 32));
		return p;
	}

	/** Sends files and settings to the other servers; the ACME and Vault settings go along with the key store list. */
	static void send(Vector files, Vector rows, Properties global, Properties listener, String why) {
		Properties val = new Properties();
		val.put("folder", folder());
		val.put("why", why);
		val.put("files", files);
		// This is a copy of the list, so the Vector sent is not the live settings Vector.
		if (rows!=null) val.put("ssl_keystores", rows.clone());
		Object acme = ServerStatus.thisObj.server_settings.get("tls_acme");
		if (rows!=null && acme instanceof Properties) val.put("tls_acme", ((Properties) acme).clone());
		Object vault = ServerStatus.thisObj.server_settings.get("tls_vault");
		if (rows!=null && vault instanceof Properties) val.put("tls_vault", ((Properties) vault).clone());
		if (global!=null) val.put("global", global);
		if (listener!=null) val.put("listener", listener);
		if (SharedSessionReplicated.send(branevik.handlers.Common.makeBoundary(), ACTION, "info", val)) {
			Log.log("SERVER", 1, "TLS: sent to the other servers (" + why + "): " + files.size() + " file(s)" + (rows!=null ? ", the key store list" : "") + (global!=null ? ", the server's certificate" : "") + (listener!=null ? ", a port's certificate" : "") + ".");
		}
	}

	static String me() {
		return System.getProperty("crushmft.hostname", "this server");
	}

	/** Asks the other servers what they serve, waits up to wait_ms for their answers, and lists the answers of the last ten minutes. */
	public static Vector<Properties> peers(long wait_ms) {
		Vector<Properties> out = new Vector<Properties>();
		try {
			if (Common.dmz_mode) return out;
			// The time is taken before asking. Answers are stamped with this server's clock on
			// arrival, so "fresh" means every kept answer arrived after the question.
			long asked = System.currentTimeMillis();
			Properties val = new Properties();
			val.put("from", me());
			if (!SharedSessionReplicated.send(branevik.handlers.Common.makeBoundary(), ASK, "info", val)) return out;
			// Wait until every answer kept is newer than the question, or the time is up.
			long until = asked + wait_ms;
			// This polls every 200 ms. With no answers, or with a stale answer from a server that
			// no longer replies, it waits the full wait_ms.
			while (System.currentTimeMillis() < until) {
				boolean fresh = !answers.isEmpty();
				for (Properties a : answers.values()) {
					if (Long.parseLong(a.getProperty("time", "0")) < asked) fresh = false;
				}
				if (fresh) break;
				Thread.sleep(200);
			}
			for (String id : answers.keySet()) {
				Properties a = answers.get(id);
				// Answers older than ten minutes are left out.
				if (System.currentTimeMillis() - Long.parseLong(a.getProperty("time", "0")) > 600000) continue;
				Properties o = new Properties();
				// A peer reporting this server's own host name gets its id appended, so the two
				// rows can be told apart.
				o.put("server", a.getProperty("server", id) + (a.getProperty("server", "").equals(me()) ? " (" + id + ")" : ""));
				// Age is in whole seconds and never negative.
				o.put("age", "" + Math.max(0, (System.currentTimeMillis() - Long.parseLong(a.getProperty("time", "0"))) / 1000));
				o.put("rows", a.get("rows"));
				out.addElement(o);
			}
			return out;
		} catch (Throwable t) {
			Log.log("SERVER", 1, "TLS: the other servers could not be asked what they serve: " + t);
			return out;
		}
	}

	/** A server is asking what this one serves: the answer is sent from a worker. */
	public static void receiveAsk(final Properties val) {
		try {
			// A failure to start the worker is dropped without a log.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						Properties a = new Properties();
						a.put("server", me());
						a.put("id", ID);
						a.put("time", "" + System.currentTimeMillis());
						a.put("rows", TlsServed.all(""));
						SharedSessionReplicated.send(branevik.handlers.Common.makeBoundary(), ANSWER, "info", a);
					} catch (Throwable t) {
						Log.log("SERVER", 1, "TLS: what this server serves could not be sent to " + val.getProperty("from", "") + ": " + t);
					}
				}
			}, "TLS served answer");
		} catch (Throwable e) {
		}
	}

	/** One server's answer, kept for the server that asked. */
	public static void receiveAnswer(Properties val) {
		String id = val.getProperty("id", val.getProperty("server", ""));
		// The sender's server name stands in as the id when no id was sent.
		if (id.equals("") || id.equals(ID)) return; // No id, or this server's own answer.
		Properties a = new Properties();
		// This is the local receipt time, not the sender's, so peers compares times on one clock.
		a.put("time", "" + System.currentTimeMillis());
		a.put("server", val.getProperty("server", ""));
		if (val.get("rows") instanceof Vector) a.put("rows", val.get("rows"));
		// There is one entry per id, and a newer answer replaces the older one. Nothing here
		// removes entries.
		answers.put(id, a);
	}

	/**
	 * Another server's files and settings land here: paths under its key
	 * folder are moved under this server's key folder, and only files and
	 * settings this server may take are written.
	 */
	public static void receive(Properties val) {
		try {
			if (Common.dmz_mode) return;
			String their = val.getProperty("folder", "");
			Properties settings = ServerStatus.thisObj.server_settings;
			// Paths are mapped first, so every check below sees this server's paths.
			Properties global = val.get("global") instanceof Properties ? map((Properties) val.get("global"), their) : null;
			Properties listener = val.get("listener") instanceof Properties ? map((Properties) val.get("listener"), their) : null;
			Vector rows = val.get("ssl_keystores") instanceof Vector ? (Vector) val.get("ssl_keystores") : null;
			if (rows!=null) {
				Vector mine = new Vector();
				for (int x = 0; x < rows.size(); x++) {
					if (rows.elementAt(x) instanceof Properties) mine.addElement(map((Properties) ((Properties) rows.elementAt(x)).clone(), their));
				}
				rows = mine;
			}
			// This is this server's listener with the same ip, port and type as the sender's, or
			// null.
			Properties item = listener==null ? null : findPort(listener);
			Vector files = val.get("files") instanceof Vector ? (Vector) val.get("files") : new Vector();
			Vector<String> refused = new Vector<String>();
			int written = 0;
			for (int x = 0; x < files.size(); x++) {
				Properties f = (Properties) files.elementAt(x);
				String path = mapPath(f.getProperty("path", ""), their);
				byte[] bytes = (byte[]) f.get("bytes");
				// Name checks come before location checks. A file without bytes is refused the
				// same way.
				if (bytes==null || !allowed(path)) {
					Log.log("SERVER", 0, "TLS: a key store from another server for " + TlsKeystoreWatch.safe(path) + " was not written: only key store files and their _trust files take bytes from the cluster.");
					continue;
				}
				File_S target = TlsKeystoreWatch.file(path);
				if (target==null) continue;
				if (!writable(target)) {
					refused.addElement(path);
					Log.log("SERVER", 0, "TLS: a key store from another server for " + TlsKeystoreWatch.safe(path) + " was not written: it is outside this server's key folder (" + folder() + ") and no key store this server uses.");
					continue;
				}
				// Identical content is skipped: no backup, no write, and it is not counted.
				if (target.isFile() && Arrays.equals(bytes, Files.readAllBytes(target.toPath()))) continue;
				// A _trust file is written unchecked; a key store must open with the passwords this server would use for it.
				String why = path.endsWith("_trust") ? null : checkHere(path, bytes, global, item, listener, rows);
				if (why!=null) {
					refused.addElement(path);
					Log.log("SERVER", 0, "TLS: the key store " + TlsKeystoreWatch.safe(path) + " another server of the cluster sent was not written here: " + why + " This server keeps serving what it has.");
					continue;
				}
				write(target, bytes);
				// The stored hash lets changedOnDisk recognise this file and not send it back.
				received.put(TlsKeystoreWatch.key(path), TlsLastGood.hex(TlsLastGood.sha256(bytes), 32));
				written++;
				Log.log("SERVER", 0, "TLS: the key store " + TlsKeystoreWatch.safe(path) + " was written as another server of the cluster sent it (" + val.getProperty("why", "") + "); the keystore watch puts it in use once it has checked it.");
			}
			// Settings naming a path this server may not write are not taken.
			boolean save = false;
			if (rows!=null) {
				Vector kept = new Vector();
				for (int x = 0; x < rows.size(); x++) {
					Properties r = (Properties) rows.elementAt(x);
					if (pathTakenHere(r.getProperty("path", ""), "a key store row")) kept.addElement(r);
				}
				rows = kept;
			}
			// A refused path keeps the server certificate settings below from being applied.
			if (global!=null && global.containsKey("cert_path") && !pathTakenHere(global.getProperty("cert_path", ""), "the server certificate")) refused.addElement(global.getProperty("cert_path", ""));
			if (listener!=null && listener.containsKey("customKeystore") && !pathTakenHere(listener.getProperty("customKeystore", ""), "a port's certificate")) refused.addElement(listener.getProperty("customKeystore", ""));
			// The key store list is replaced whole, whether or not its files arrived.
			if (rows!=null) {
				settings.put("ssl_keystores", rows);
				save = true;
			}
			if (val.get("tls_acme") instanceof Properties) {
				settings.put("tls_acme", val.get("tls_acme"));
				save = true;
			}
			if (val.get("tls_vault") instanceof Properties) {
				settings.put("tls_vault", val.get("tls_vault"));
				save = true;
			}
			// Server certificate settings are applied only when their path was refused neither as
			// a file nor as a setting.
			if (global!=null && !refused.contains(global.getProperty("cert_path", ""))) {
				String[] keys = new String[] {"cert_path", "globalKeystorePass", "globalKeystoreCertPass"};
				for (int x = 0; x < keys.length; x++) {
					if (global.containsKey(keys[x])) settings.put(keys[x], global.getProperty(keys[x]));
				}
				save = true;
			}
			// The port's settings are applied only to the matching local listener, and only when
			// its path was not refused.
			if (item!=null && !refused.contains(listener.getProperty("customKeystore", ""))) {
				String[] keys = new String[] {"customKeystore", "customKeystorePass", "customKeystoreCertPass"};
				for (int x = 0; x < keys.length; x++) {
					if (listener.containsKey(keys[x])) item.put(keys[x], listener.getProperty(keys[x]));
				}
				save = true;
			} else if (listener!=null && item==null) {
				Log.log("SERVER", 0, "TLS: another server of the cluster set the certificate of its port " + listener.getProperty("serverType", "") + " " + listener.getProperty("ip", "") + ":" + listener.getProperty("port", "") + "; this server has no such port.");
			}
			if (save) ServerStatus.thisObj.save_server_settings(false);
			if (written > 0) TlsKeystoreWatch.soon(); // Have the keystore watch look at the written files now.
		} catch (Throwable t) {
			Log.log("SERVER", 0, "TLS: a key store change from another server of the cluster could not be taken: " + t);
		}
	}

	/**
	 * Why this server would not serve these bytes at this path, or null: the
	 * key store must open with the passwords of the server certificate and of
	 * every port here that uses it; a path only named in the key store rows
	 * must load with its row's password.
	 */
	static String checkHere(String path, byte[] bytes, Properties global, Properties item, Properties listener, Vector rows) {
		Vector<String[]> uses = new Vector<String[]>(); // { key store password, key password }, for every place this server would serve it.
		Properties settings = ServerStatus.thisObj.server_settings;
		// When neither side sets cert_path, "builtin" is used.
		String cert_path = global!=null && global.containsKey("cert_path") ? global.getProperty("cert_path") : settings.getProperty("cert_path", "builtin");
		// Received passwords take precedence over local ones, since they become the settings once
		// taken.
		if (same(cert_path, path)) uses.addElement(new String[] {global!=null && global.containsKey("globalKeystorePass") ? global.getProperty("globalKeystorePass") : settings.getProperty("globalKeystorePass", ""), global!=null && global.containsKey("globalKeystoreCertPass") ? global.getProperty("globalKeystoreCertPass") : settings.getProperty("globalKeystoreCertPass", "")});
		if (item!=null && same(listener.getProperty("customKeystore", ""), path)) uses.addElement(new String[] {listener.getProperty("customKeystorePass", ""), listener.getProperty("customKeystoreCertPass", "")});
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list!=null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			// The matched listener is skipped here because it was already added with the received
			// passwords.
			if (it!=item && same(it.getProperty("customKeystore", ""), path)) uses.addElement(new String[] {it.getProperty("customKeystorePass", ""), it.getProperty("customKeystoreCertPass", "")});
		}
		// Rows are consulted only when no server or port certificate uses the path. Only the row's
		// key store password is tried.
		if (uses.size()==0) {
			if (rows!=null) {
				for (int x = 0; x < rows.size(); x++) {
					Properties r = (Properties) rows.elementAt(x);
					if (same(r.getProperty("path", ""), path)) {
						try {
							KeyStore ks = TlsKeystoreWatch.keyStore(path);
							ks.load(new ByteArrayInputStream(bytes), ServerStatus.thisObj.common_code.decode_pass(r.getProperty("password", "")).toCharArray());
						} catch (Exception e) {
							return TlsReasons.explain(TlsReasons.raw(e), path);
						}
					}
				}
			}
		}
		// Every place that uses it must be able to open it with its own passwords.
		for (int x = 0; x < uses.size(); x++) {
			try {
				TlsKeystoreWatch.checkKeyStore(path, bytes, uses.elementAt(x)[0], uses.elementAt(x)[1]);
			} catch (Exception e) {
				return TlsReasons.explain(e.getMessage(), path);
			}
		}
		return null;
	}

	static boolean same(String a, String b) {
		// Blank or null paths never count as the same, so an unset customKeystore matches nothing.
		if (a==null || b==null || a.trim().equals("") || b.trim().equals("")) return false;
		return TlsKeystoreWatch.key(a.trim()).equals(TlsKeystoreWatch.key(b.trim()));
	}

	/** The port another server set the certificate of, on this server: same address, port and server type. */
	static Properties findPort(Properties listener) {
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list!=null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			// Address and port must match exactly as strings; the server type match ignores case.
			if (it.getProperty("ip", "").equals(listener.getProperty("ip", ""))
					&& it.getProperty("port", "").equals(listener.getProperty("port", ""))
					&& it.getProperty("serverType", "").equalsIgnoreCase(listener.getProperty("serverType", ""))) return it;
		}
		return null;
	}

	/** A copy of the settings with every path in it moved from the other server's folder into this one's. */
	static Properties map(Properties p, String their) {
		Properties o = new Properties();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			Object v = p.get(k);
			// Only the path, cert_path and customKeystore values are moved. Passwords and other
			// keys are copied as they are.
			if (v instanceof String && (k.equals("path") || k.equals("cert_path") || k.equals("customKeystore"))) v = mapPath((String) v, their);
			o.put(k, v);
		}
		return o;
	}

	/** A path under the other server's folder becomes the same path under this server's folder; anything else stays as it is. */
	static String mapPath(String path, String their) {
		if (their==null || their.equals("") || path==null) return path;
		String p = path.replace('\\', '/');
		// With their = "/a/keystores/", the path "/a/keystores/site.jks" becomes folder() +
		// "site.jks".
		if (p.startsWith(their)) return folder() + p.substring(their.length());
		return path;
	}

	/** The file is a key store or its _trust file, by extension, and no .saving file or name with "..". */
	static boolean allowed(String path) {
		String name = new File_S(path).getName().toLowerCase();
		// "x.jks_trust" is judged as "x.jks".
		if (name.endsWith("_trust")) name = name.substring(0, name.length() - 6);
		if (name.endsWith(".saving") || name.indexOf("..") >= 0) return false;
		String[] exts = new String[] {".jks", ".p12", ".pfx", ".keystore", ".pkcs12", ".bks", ".bcfks"};
		for (int x = 0; x < exts.length; x++) {
			// A bare extension such as ".jks" is refused.
			if (name.endsWith(exts[x]) && name.length() > exts[x].length()) return true;
		}
		return false;
	}

	/** Whether a path another server named in a setting may be taken here; logged when it is not. */
	static boolean pathTakenHere(String path, String what) {
		File_S f = TlsKeystoreWatch.file(path);
		// A path TlsKeystoreWatch.file gives no file for is taken.
		if (f!=null && !writable(f)) {
			Log.log("SERVER", 0, "TLS: another server of the cluster named " + TlsKeystoreWatch.safe(path) + " for " + what + "; not taken here: it is outside this server's key folder (" + folder() + ") and no key store this server uses. Set it on this server itself.");
			return false;
		}
		return true;
	}

	/** Whether a file may be written here: inside this server's key folder, or a key store (or its _trust file) this server already uses. */
	public static boolean writable(File_S target) {
		try {
			String canon = target.getCanonicalPath().replace('\\', '/');
			if (canon.startsWith(folder())) return true;
			Vector<String> used = new Vector<String>();
			// This is judged against this server's current settings, before anything received is
			// applied.
			used.addElement(ServerStatus.thisObj.server_settings.getProperty("cert_path", ""));
			Vector list = ServerStatus.VG("server_list");
			for (int x = 0; list!=null && x < list.size(); x++) {
				if (list.elementAt(x) instanceof Properties) used.addElement(((Properties) list.elementAt(x)).getProperty("customKeystore", ""));
			}
			Object rows = ServerStatus.thisObj.server_settings.get("ssl_keystores");
			for (int x = 0; rows instanceof Vector && x < ((Vector) rows).size(); x++) {
				if (((Vector) rows).elementAt(x) instanceof Properties) used.addElement(((Properties) ((Vector) rows).elementAt(x)).getProperty("path", ""));
			}
			for (int x = 0; x < used.size(); x++) {
				String u = used.elementAt(x).trim();
				if (u.equals("")) continue;
				// A key store's _trust file counts as part of the key store.
				File_S f = TlsKeystoreWatch.file(u);
				File_S t = TlsKeystoreWatch.file(u + "_trust");
				if ((f!=null && f.getCanonicalPath().replace('\\', '/').equals(canon)) || (t!=null && t.getCanonicalPath().replace('\\', '/').equals(canon))) return true;
			}
			return false;
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return false;
		}
	}

	/** Written into a temporary file and moved over the target, so that an interrupted write does not leave a half-written key store; the old file is backed up first. */
	public static void write(File_S target, byte[] bytes) throws Exception {
		if (target.getParentFile()!=null) target.getParentFile().mkdirs();
		// An existing file's permissions are carried over to the replacement. A new file gets
		// null.
		Set<PosixFilePermission> mode = target.exists() ? Common.getFileMode(target.getPath()) : null;
		// The temporary file sits beside the target, and a random part keeps concurrent writes
		// apart.
		File_S tmp = new File_S(target.getPath() + ".tmp_" + branevik.handlers.Common.makeBoundary(6) + "_new");
		RandomAccessFile out = new RandomAccessFile(tmp, "rw");
		try {
			Common.restrictFileMode(tmp.getPath(), mode);
			// Truncation keeps longer leftover content from surviving in the temporary file.
			out.setLength(0);
			out.write(bytes);
		} catch (Exception e) {
			out.close();
			tmp.delete();
			throw e;
		} finally {
			out.close();
		}
		if (target.exists()) {
			try {
				// A failed backup is logged and does not stop the write.
				Common.backupFileRotating(target.getPath(), System.getProperty("crushmft.backup", "./") + "backup/keystores/", 100);
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
			}
		}
		try {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// Where an atomic move is not supported, a plain replace is used.
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a move the temporary file is gone; after a failed one it is removed here.
			tmp.delete();
		}
	}
}
