/*
 * Registers the server-level REST operations with ApiOps, each as a handler that takes an
 * ApiRequest and returns a JSON object, raw bytes or null. Almost every handler follows one order:
 * validate the request fields, build a base Properties from ApiControl.base(), open an
 * ApiAuth.Call under an admin command name, answer a dry run without writing, record the write
 * with ApiWrites, run the AdminControls command, and close the call in a finally block. Long or
 * disruptive work, such as a restart, an immediate update or sending a debug bundle, runs on a
 * daemon thread so the HTTP answer goes out first. The static helpers here share paths, the name
 * pattern, the dry-run answer, backup numbering and profile lookup across those handlers.
 */
package branevik.api;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.security.auth.SecurityTokenService;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.licensing.LicenseCommands;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.NetworkAdapters;
import branevik.update.JavaRuntime;
import branevik.update.Manifest;
import branevik.update.Updater;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * REST API operations for the server itself: the memory ceilings, the license, diagnostics (debug bundle,
 * integrity check, cloud identity, folder listing), the backups of the configuration, the key stores, the
 * connection profiles, file keys, restarting and updating the server, its Java runtime and its network adapters.
 */
public class ApiServerMore {

	/** where a file key's pair is kept */
	public static final String FILE_KEYS = ConfigFolder.path() + "keys/files/";

	/** a key-store or file-key name */
	static final String NAME = "[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}";

	/**
	 * Makes the RSA PGP file key pair name in the key folder, its passphrase kept encoded in the
	 * .properties beside it; use makes it the server's file encryption key. The public and the
	 * private key's paths.
	 */
	public static String[] makeFileKey(String name, int size, int days, String cn, boolean use) throws Exception {
		// Canonical paths are taken after generation and backslashes become slashes, so on Windows
		// "C:\keys\files\a.pub" is stored as "C:/keys/files/a.pub". The settings and the
		// .properties file both hold the same encoded passphrase, never the clear one. When use is
		// true the three fileDecryption and filePublicEncryption settings are set together and
		// saved at once, so they always name the same pair. The caller checks for name clashes
		// before calling.
		File_S priv = new File_S(ApiServerMore.FILE_KEYS + name + ".key");
		File_S pub = new File_S(ApiServerMore.FILE_KEYS + name + ".pub");
		// The folder is made before generateKeyPair writes into it; on a fresh server the key
		// folder may not exist yet.
		new File_S(ApiServerMore.FILE_KEYS).mkdirs();
		// A fresh random passphrase per pair comes from ApiKeystores; it exists in clear only in
		// this method and in the call that writes the private key.
		String pass = ApiKeystores.newPassword();
		Common.generateKeyPair(priv.getPath(), size, days, pass, cn);
		String pubPath = pub.getCanonicalPath().replace('\\', '/');
		String privPath = priv.getCanonicalPath().replace('\\', '/');
		// the passphrase is kept encoded
		String pass_enc = ServerStatus.thisObj.common_code.encode_pass(pass, "DES");
		// The .properties beside the pair records the encoded passphrase and the creation time in
		// epoch milliseconds.
		Properties meta = new Properties();
		meta.put("password", pass_enc);
		meta.put("created", String.valueOf(System.currentTimeMillis()));
		// The stream is closed in finally, so a failing store still releases the file handle.
		FileOutputStream mo = new FileOutputStream(new File_S(ApiServerMore.FILE_KEYS + name + ".properties"));
		try {
			meta.store(mo, "file key " + name);
		} finally {
			mo.close();
		}
		if (use) {
			ServerStatus.server_settings.put("filePublicEncryptionKey", pubPath);
			ServerStatus.server_settings.put("fileDecryptionKey", privPath);
			ServerStatus.server_settings.put("fileDecryptionKeyPass", pass_enc);
			ServerStatus.thisObj.save_server_settings(false);
		}
		return new String[] { pubPath, privPath };
	}

	/** shorthand for one field that cannot be used */
	static ApiError invalid(String field, String rule, String message) {
		// Every field error in this file goes through this helper, so the shape of the error stays
		// in ApiTools.
		return ApiTools.invalid(field, rule, message);
	}

	/** a dry run's answer: nothing was written, and this is what would have been done */
	static JSONObject dry(String would) {
		// Handlers return this in place of their normal answer when dry_run is set, always before
		// ApiWrites.record and before the admin command runs.
		JSONObject o = new JSONObject();
		o.put("dry_run", Boolean.TRUE);
		o.put("would", would);
		return o;
	}

	/** runs r on a daemon thread after ms milliseconds */
	static void later(final Runnable r, final long ms) {
		// Because the thread is a daemon, a pending task does not keep the JVM alive. Any
		// throwable from the sleep or the task is logged at level 0 under SERVER and then dropped,
		// so the caller never learns whether the task worked. server.restart and server.update.run
		// use this to act after their 202 answer has been sent.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(ms);
					r.run();
				} catch (Throwable e) {
					Log.log("SERVER", 0, "API: " + e);
				}
			}
		}, "API delayed work");
		t.setDaemon(true);
		t.start();
	}

	// the backups of the configuration, numbered 0 to 199
	static File_S backupFile(int i) {
		// The folder comes from a system property and is joined to "backup/prefsN.XML". Backup 7,
		// for example, is the file prefs7.XML there.
		return new File_S(System.getProperty("crushmft.backup") + "backup/prefs" + i + ".XML");
	}

	// the kept backups that are not empty
	static JSONArray backups() {
		// All 200 slots are probed in order and the list is in ascending backup number. A slot
		// whose file is missing or zero bytes long is left out, so the numbers can have gaps.
		// "saved" is the file's modification time as an ISO-8601 UTC instant.
		JSONArray a = new JSONArray();
		for (int x = 0; x < 200; x++) {
			File_S f = backupFile(x);
			if (f.exists() && f.length() != 0) {
				JSONObject o = new JSONObject();
				o.put("backup", (long) x);
				o.put("saved", Instant.ofEpochMilli(f.lastModified()).toString());
				o.put("size", f.length());
				a.add(o);
			}
		}
		return a;
	}

	// the first item of a profile with its address decrypted; an empty item when the profile has none,
	// null when there is no such profile
	static Properties profile(ApiRequest rq, String name) throws Exception {
		// The lookup runs under the getConnectionProfiles permission, so a caller who may not read
		// profiles is stopped before any profile is seen. connections.save uses the null result to
		// tell a new profile from an existing one, and connections.delete uses it for its 404.
		Properties lr = ApiControl.base();
		ApiAuth.Call call = ApiAuth.open(rq, lr, "getConnectionProfiles");
		try {
			Object o = AdminControls.getConnectionProfiles(lr, call.site);
			// Anything other than a Vector is treated as having no profiles, and the method then
			// returns null.
			Vector rows = o instanceof Vector ? (Vector) o : new Vector();
			for (int x = 0; x < rows.size(); x++) {
				Properties row = ApiOps.props(rows.elementAt(x));
				// Only the first row with this exact name is used. After it matches, the method
				// returns from inside the loop whether or not the row holds an item.
				if (!row.getProperty("name", "").equals(name)) continue;
				Vector v = ApiOps.vector(row.get("vfs_items"));
				for (int i = 0; i < v.size(); i++) {
					// Entries that are not Properties are skipped. The first Properties entry is
					// cloned so the url and encrypted changes below do not touch the stored
					// profile.
					if (!(v.elementAt(i) instanceof Properties)) continue;
					Properties item = (Properties) ((Properties) v.elementAt(i)).clone();
					// an encrypted address is decrypted unless it already reads as a url
					String u = item.getProperty("url", "");
					if (item.getProperty("encrypted", "").equals("true") && u.indexOf("://") < 0 && u.indexOf(":/") < 0) item.put("url", Common.encryptDecrypt(u, false));
					item.put("encrypted", "");
					return item;
				}
				return new Properties();
			}
			return null;
		} finally {
			call.close();
		}
	}

	/** one connection profile's stored shape: its name and its servers, secrets masked */
	static JSONObject profileObject(ApiRequest rq, String name) throws Exception {
		// It reads under the same permission as profile, but masks the secrets of every profile
		// before matching and maps each server through ApiMapper.typed as a vfs_item. This is the
		// answer shape connections.save returns.
		Properties lr = ApiControl.base();
		ApiAuth.Call call = ApiAuth.open(rq, lr, "getConnectionProfiles");
		try {
			Object o = AdminControls.getConnectionProfiles(lr, call.site);
			// Masking applies to the whole list before the name match, so no unmasked value can
			// reach the answer.
			Vector rows = (Vector) Secrets.mask(o instanceof Vector ? o : new Vector());
			for (int x = 0; x < rows.size(); x++) {
				Properties row = ApiOps.props(rows.elementAt(x));
				// The first row with this exact name is answered. Null means no profile has this
				// name.
				if (!row.getProperty("name", "").equals(name)) continue;
				JSONObject item = new JSONObject();
				item.put("name", name);
				JSONArray servers = new JSONArray();
				Vector v = ApiOps.vector(row.get("vfs_items"));
				for (int i = 0; i < v.size(); i++) {
					if (v.elementAt(i) instanceof Properties) servers.add(ApiMapper.typed("vfs_item", (Properties) v.elementAt(i)));
				}
				item.put("servers", servers);
				return item;
			}
			return null;
		} finally {
			call.close();
		}
	}

	/** registers the operations of this file */
	static void register() {
		// -- the memory ceilings --
		ApiOps.register("server.memory.set", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// Either field alone is enough. A field that is absent is neither checked nor
				// written, and it is answered as null.
				if (!rq.has("server_mb") && !rq.has("jobs_mb")) throw ApiError.badRequest("Send server_mb, jobs_mb, or both.");
				int server = rq.integer("server_mb", 0);
				int jobs = rq.integer("jobs_mb", 0);
				// The bounds are 256 MB to 4194304 MB, which is 4 TB. A sent server_mb of 128
				// fails here. A value that cannot be read as a number falls back to 0 through
				// rq.integer and fails the same range check.
				if (rq.has("server_mb") && (server < 256 || server > 4194304)) throw ApiServerMore.invalid("server_mb", "range", "256 to 4194304 MB.");
				if (rq.has("jobs_mb") && (jobs < 256 || jobs > 4194304)) throw ApiServerMore.invalid("jobs_mb", "range", "256 to 4194304 MB.");
				JSONObject o = new JSONObject();
				o.put("server_mb", rq.has("server_mb") ? (Object) Long.valueOf(server) : null);
				o.put("jobs_mb", rq.has("jobs_mb") ? (Object) Long.valueOf(jobs) : null);
				// Each ceiling is authorised under its own admin command in its own call. The
				// server ceiling is written first, so if it throws, the job ceiling is not
				// written.
				if (rq.has("server_mb")) {
					Properties lr = ApiControl.base();
					lr.put("memory", String.valueOf(server));
					ApiAuth.Call call = ApiAuth.open(rq, lr, "setMaxServerMemory");
					try {
						// In a dry run the permission check still happens through ApiAuth.open,
						// but nothing is recorded or set.
						if (!rq.bool("dry_run")) {
							ApiWrites.record(rq, "setMaxServerMemory", lr, "memory " + server);
							AdminControls.setMaxServerMemory(lr, call.site);
						}
					} finally {
						call.close();
					}
				}
				if (rq.has("jobs_mb")) {
					Properties lr = ApiControl.base();
					lr.put("memory", String.valueOf(jobs));
					ApiAuth.Call call = ApiAuth.open(rq, lr, "setMaxJobMemory");
					try {
						if (!rq.bool("dry_run")) {
							ApiWrites.record(rq, "setMaxJobMemory", lr, "memory " + jobs);
							AdminControls.setMaxJobMemory(lr, call.site);
						}
					} finally {
						call.close();
					}
				}
				// only a new server ceiling needs a restart
				o.put("restart_needed", Boolean.valueOf(rq.has("server_mb")));
				// Unlike the other handlers, a dry run here keeps the full answer and only adds
				// the dry_run flag.
				if (rq.bool("dry_run")) o.put("dry_run", Boolean.TRUE);
				return o;
			}
		});

		// -- the license --
		licenseOp("server.license.get", "licenseStatus", new String[0]);
		// Each line maps one API operation to one license command. Only the fields named in the
		// array, and only the ones sent, are passed on. For example, server.license.activate
		// passes token and seat, while server.license.get passes none.
		licenseOp("server.license.activate", "licenseActivate", new String[]{"token", "seat"});
		licenseOp("server.license.request", "licenseRequest", new String[]{"seat"});
		licenseOp("server.license.import", "licenseImport", new String[]{"file"});
		licenseOp("server.license.checkin", "licenseCheckin", new String[0]);
		licenseOp("server.license.release", "licenseRelease", new String[0]);
		licenseOp("server.license.trial", "licenseTrial", new String[]{"feature"});
		licenseOp("server.license.test", "licenseTest", new String[0]);

		// -- the other diagnostics --
		ApiOps.register("server.integrity.check", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				// Updater.verifyInstall does the work. This handler only converts its map into
				// JSON, turning each List value into a JSONArray and copying any other value as it
				// is.
				ApiAuth.Call call = ApiAuth.open(rq, lr, "validateAppMD5s");
				try {
					Map<String, Object> r = Updater.verifyInstall();
					JSONObject o = new JSONObject();
					for (Map.Entry<String, Object> e : r.entrySet()) {
						if (e.getValue() instanceof List) {
							JSONArray a = new JSONArray();
							a.addAll((List) e.getValue());
							o.put(e.getKey(), a);
						} else {
							o.put(e.getKey(), e.getValue());
						}
					}
					return o;
				} finally {
					call.close();
				}
			}
		});

		// the cloud VM identity the server detects, secrets masked
		ApiOps.register("server.cloud-identity.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "detectCloudVmIdentity");
				try {
					// The answer is parsed as JSON only when it starts with "{" after trimming. If
					// that parse fails, the exception is swallowed and the text path below is
					// used.
					String text = SecurityTokenService.detectCloudVmIdentity();
					JSONObject o = new JSONObject();
					Object parsed = null;
					try {
						if (text != null && text.trim().startsWith("{")) parsed = ApiJson.parseObject(text.getBytes("UTF8"));
					} catch (Exception e) {
						// not JSON: answered as masked text
					}
					// Detection is true only for non-blank text that contains none of "no cloud",
					// "not detected" or "error", in any case. For example "Error: timeout" counts
					// as not detected because the text is lowercased first.
					o.put("detected", Boolean.valueOf(text != null && !text.trim().equals("") && text.toLowerCase().indexOf("no cloud") < 0 && text.toLowerCase().indexOf("not detected") < 0 && text.toLowerCase().indexOf("error") < 0));
					// A parsed object is masked through Secrets.mask and mapped to JSON; otherwise
					// the raw text goes through Secrets.maskText. A null text becomes an empty
					// string.
					o.put("identity", parsed != null ? ApiMapper.generic(Secrets.mask(parsed)) : (Object) Secrets.maskText(text == null ? "" : text));
					return o;
				} finally {
					call.close();
				}
			}
		});

		// a folder listing of the server area or the user area
		ApiOps.register("server.files.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// The path defaults to the root "/". Any area other than "user" lists the server
				// area, but the answer echoes the area string exactly as it was sent.
				String path = rq.str("path", "/");
				String area = rq.str("area", "server");
				Properties lr = ApiControl.base();
				lr.put("path", ApiAuth.enc(path));
				lr.put("file_mode", area.equals("user") ? "user" : "server");
				ApiAuth.Call call = ApiAuth.open(rq, lr, "getAdminXMLListing");
				try {
					// Opening the call is not enough here. The site string must also carry one of
					// the four markers CONNECT, USER_EDIT, SHARE_EDIT or LOG_ACCESS, or the
					// handler answers 403 before any listing is read.
					if (call.site.indexOf("(CONNECT)") < 0 && call.site.indexOf("(USER_EDIT)") < 0 && call.site.indexOf("(SHARE_EDIT)") < 0 && call.site.indexOf("(LOG_ACCESS)") < 0) throw ApiError.forbidden("Browsing the server's folders needs full user editing, share editing or log access.");
					Properties listing = AdminControls.getAdminXMLListing(lr, rq.session, call.site);
					if (listing == null) throw ApiError.notFound("There is no folder " + ApiJson.clean(path) + ".");
					// An error with no listing becomes a 404 carrying the server's error text. An
					// error that comes with a listing is ignored and the listing is used.
					if (listing.containsKey("error") && !listing.containsKey("listing")) throw ApiError.notFound(ApiJson.clean(listing.getProperty("error")));
					Vector v = ApiOps.vector(listing.get("listing"));
					JSONArray items = new JSONArray();
					for (int x = 0; x < v.size(); x++) {
						Properties p = ApiOps.props(v.elementAt(x));
						JSONObject i = new JSONObject();
						i.put("name", p.getProperty("name", ""));
						// The answer path is the entry's parent path plus its name, with a
						// trailing slash for folders. For example, a parent path of "/logs/" and a
						// DIR named "old" give "/logs/old/".
						i.put("path", p.getProperty("path", "") + p.getProperty("name", "") + (p.getProperty("type", "").equals("DIR") ? "/" : ""));
						i.put("type", p.getProperty("type", "").equals("DIR") ? "folder" : "file");
						// Size defaults to "0" when missing. "modified" is null rather than 0 when
						// the entry has no time, so a client can tell the two apart.
						i.put("size", ApiMapper.wholeNumber(p.getProperty("size", "0")));
						i.put("modified", p.containsKey("modified") ? ApiMapper.wholeNumber(p.getProperty("modified")) : null);
						items.add(i);
					}
					// Paging is done over the complete item list by ApiOps.pageOfObjects. The
					// listing's own resolved path is preferred over the requested one.
					JSONObject out = ApiOps.pageOfObjects(rq, items);
					out.put("path", listing.getProperty("path", path));
					out.put("area", area);
					return out;
				} finally {
					call.close();
				}
			}
		});

		// a debug bundle of thread dumps, the server's state and its recent log: answered as a zip, or
		// sent to the vendor as an operation
		ApiOps.register("server.debug.upload", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// Sending is the default: absent send means true. The default thread count follows
				// the mode, 30 when sending and 1 when downloading.
				boolean send = !rq.has("send") || rq.bool("send");
				int threads = rq.integer("threads", send ? 30 : 1);
				if (threads < 1 || threads > 30) throw ApiServerMore.invalid("threads", "range", "1 to 30 thread dumps, three seconds apart.");
				// downloading holds the call while the bundle is made; sending runs as an operation
				if (!send && threads > 3) throw ApiServerMore.invalid("threads", "range", "A bundle to download takes 1 to 3 thread dumps; it is made while the call waits.");
				Properties lr = ApiControl.base();
				lr.put("threads", String.valueOf(threads));
				lr.put("send", String.valueOf(send));
				// whether sending bundles to the vendor is allowed on this server
				lr.put("thread_dump_port_upload", String.valueOf(ServerStatus.BG("thread_dump_port_upload")));
				ApiAuth.Call call = ApiAuth.open(rq, lr, "upload_debug_info");
				try {
					// The switch is checked only for sending. Downloading a bundle is allowed even
					// when sending is turned off.
					if (send && !ServerStatus.BG("thread_dump_port_upload")) throw ApiError.conflict("Sending debug bundles to the vendor is switched off on this server (thread_dump_port_upload).");
					// A dry run returns before anything is recorded, so it never writes to the
					// audit trail or starts a bundle.
					if (rq.bool("dry_run")) return ApiServerMore.dry(send ? "make a bundle of " + threads + " thread dumps, the server's state and its recent log, and send it to the vendor's support" : "make a bundle of " + threads + " thread dump(s), the server's state and its recent log, and answer it");
					ApiWrites.record(rq, "upload_debug_info", lr, send ? "send" : "download");
					if (!send) {
						// The bundle is collected in memory, so its full size is held on the heap
						// while the call waits. This is one reason downloads are capped at 3
						// dumps.
						ByteArrayOutputStream raw = new ByteArrayOutputStream();
						lr.put("outputstream", raw);
						AdminControls.upload_debug_info(lr, call.site);
						byte[] b = raw.toByteArray();
						// the server writes the headers of a complete HTTP reply into the stream; the bundle is the rest
						int start = 0;
						// The search looks for the first CR LF CR LF, which is the blank line that
						// ends HTTP headers. If 120 bytes of headers end at byte 119, start
						// becomes 120. If no such line is found, start stays 0 and the whole
						// stream is answered.
						for (int x = 0; x + 3 < b.length; x++) {
							if (b[x] == 13 && b[x + 1] == 10 && b[x + 2] == 13 && b[x + 3] == 10) {
								start = x + 4;
								break;
							}
						}
						rq.contentType = "application/zip";
						rq.responseHeaders.addElement("Content-Disposition: attachment; filename=\"debug.zip\"");
						return Arrays.copyOfRange(b, start, b.length);
					}
					String owner = ApiAuth.ownerKey(rq.session);
					// Sending becomes an async operation owned by the caller's session. The client
					// gets 202, a Location header and the operation's JSON, and polls that
					// operation for the result.
					final ApiAsync.Operation op = ApiAsync.start(owner, rq.op.id, false);
					rq.status = 202;
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// The thread uses the same request base and site as the outer
								// call. Success stores the returned file name, and any throwable
								// finishes the operation as a 500 with the error text cleaned.
								String r = AdminControls.upload_debug_info(lr, call.site);
								JSONObject o = new JSONObject();
								o.put("sent", Boolean.TRUE);
								o.put("file", r);
								ApiAsync.finish(op, o, null);
							} catch (Throwable e) {
								ApiAsync.finish(op, null, new ApiError(500, "internal_error", "The bundle was not sent: " + ApiJson.clean(String.valueOf(e))));
							}
						}
					}, "API debug bundle");
					t.setDaemon(true);
					t.start();
					rq.responseHeaders.addElement("Location: /WebInterface/api/v1/operations/" + op.id);
					return op.json("/WebInterface/api/v1", rq.requestId);
				} finally {
					call.close();
				}
			}
		});

		// -- the backups of the configuration --
		ApiOps.register("prefs.backups.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				// Listing backups needs the same restorePrefs permission as restoring one.
				ApiAuth.Call call = ApiAuth.open(rq, lr, "restorePrefs");
				try {
					JSONObject o = new JSONObject();
					o.put("items", ApiServerMore.backups());
					// next_cursor is always null because backups() returns every non-empty slot in
					// a single page.
					o.put("next_cursor", null);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// restores one backup of the configuration; the answer lists the settings it changes
		ApiOps.register("prefs.restore", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				if (!rq.has("backup")) throw ApiServerMore.invalid("backup", "required", "The number of the backup (GET /prefs-backups).");
				// A value that cannot be read as a number becomes -1 and is reported as "no
				// backup", with the same 404 as a missing or empty file.
				int index = rq.integer("backup", -1);
				if (index < 0 || index > 199 || !ApiServerMore.backupFile(index).exists() || ApiServerMore.backupFile(index).length() == 0) throw ApiError.notFound("There is no backup " + ApiJson.clean(rq.str("backup")) + ".");
				Properties lr = ApiControl.base();
				lr.put("backup_id", String.valueOf(index));
				ApiAuth.Call call = ApiAuth.open(rq, lr, "restorePrefs");
				try {
					// The backup is read before the restore so the answer can list the settings it
					// changes, even in a dry run.
					Properties backup = AdminControls.backupPrefs(index);
					if (backup == null) throw new ApiError(422, "validation_failed", "Backup " + index + " cannot be read.");
					// every setting whose value differs from the backup's, or that the backup lacks
					JSONArray changed = new JSONArray();
					// The key names of both the backup and the live settings are merged into a
					// sorted set, so each key is compared once and the changed list comes out in
					// alphabetical order.
					TreeSet keys = new TreeSet();
					Enumeration e = backup.keys();
					while (e.hasMoreElements()) keys.add(e.nextElement().toString());
					e = ServerStatus.server_settings.keys();
					while (e.hasMoreElements()) keys.add(e.nextElement().toString());
					for (Iterator i = keys.iterator(); i.hasNext();) {
						String k = i.next().toString();
						Object a = backup.get(k), b = ServerStatus.server_settings.get(k);
						// A key missing from the backup always counts as changed. Any other key
						// counts as changed when ApiWrites.canonical gives different forms for the
						// backup's value and the live value.
						if (a == null || !ApiWrites.canonical(a).equals(ApiWrites.canonical(b))) changed.add(k);
					}
					JSONObject o = new JSONObject();
					o.put("backup", (long) index);
					o.put("saved", Instant.ofEpochMilli(ApiServerMore.backupFile(index).lastModified()).toString());
					o.put("changed", changed);
					if (rq.bool("dry_run")) {
						o.put("dry_run", Boolean.TRUE);
						return o;
					}
					ApiWrites.record(rq, "restorePrefs", lr, "backup " + index);
					String r = AdminControls.restorePrefs(lr, call.site);
					// Any reply without "SUCCESS" becomes a plain exception carrying that reply,
					// after the write has already been recorded.
					if (r.indexOf("SUCCESS") < 0) throw new Exception("restorePrefs: " + r);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the key stores: load a set into memory, or drop some --
		ApiOps.register("keystores.save", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object items = rq.body == null ? null : rq.body.get("items");
				// Items must be a non-empty JSON list. Each entry either loads a key store by
				// name, url and type, or drops one when remove is exactly true.
				if (!(items instanceof List) || ((List) items).size() == 0) throw ApiServerMore.invalid("items", "required", "A list of key stores to load ({name, url, type}) or to drop ({name, remove: true}).");
				List list = (List) items;
				Vector keys = new Vector();
				JSONArray errors = new JSONArray();
				// Every entry is checked before anything is written, and all field errors are
				// gathered with their index, such as "items[2].url". One validation error then
				// lists them all, so a single bad entry stops the whole batch.
				for (int x = 0; x < list.size(); x++) {
					String f = "items[" + x + "]";
					if (!(list.get(x) instanceof Map)) {
						errors.add(ApiWrites.fieldError(f, "type", "Must be an object."));
						continue;
					}
					Map m = (Map) list.get(x);
					String name = (m.get("name") == null ? "" : String.valueOf(m.get("name")));
					// A bad name is reported, but the entry is still built. Any error stops the
					// batch later, so that entry is never written.
					if (!name.matches(ApiServerMore.NAME)) errors.add(ApiWrites.fieldError(f + ".name", "format", "1 to 64 letters, digits, _ and -."));
					Properties p = new Properties();
					// the one name under which this key store is loaded
					p.put("name", name);
					if (Boolean.TRUE.equals(m.get("remove"))) {
						p.put("delete", "true");
						// Dropping sends the name upper-cased inside braces as the url, together
						// with delete set to true.
						p.put("url", "{" + name.toUpperCase() + "}");
					} else {
						String url = m.get("url") == null ? "" : String.valueOf(m.get("url")).trim();
						// Type defaults to PKCS12 when it is absent. It must be exactly JKS,
						// PKCS12 or JCEKS, in that case.
						String type = m.get("type") == null ? "PKCS12" : String.valueOf(m.get("type"));
						if (url.equals("")) {
							errors.add(ApiWrites.fieldError(f + ".url", "required", "Where the key store is read from."));
						} else if (!ApiOps.root(rq) && (url.startsWith("/") || url.toLowerCase().startsWith("file:") || url.indexOf(':') < 0 || url.matches("[A-Za-z]:.*"))) {
							// a file on the server may be named by the root login only
							errors.add(ApiWrites.fieldError(f + ".url", "path", "A file on the server is named by an administrator's own login only."));
						}
						if (!type.matches("JKS|PKCS12|JCEKS")) errors.add(ApiWrites.fieldError(f + ".type", "enum", "JKS, PKCS12 or JCEKS."));
						p.put("new", "true");
						p.put("url", url);
						p.put("type", type);
					}
					keys.addElement(p);
				}
				if (errors.size() > 0) throw ApiError.validation("The body has fields that cannot be used.", errors);
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "saveKeyStores");
				try {
					if (rq.bool("dry_run")) return ApiServerMore.dry("load " + keys.size() + " key store(s) into memory, or drop them");
					ApiWrites.record(rq, "saveKeyStores", lr, keys.size() + " key stores");
					lr.put("keys", keys);
					String r = AdminControls.saveKeyStores(lr, call.site);
					// The reply must start with "Success". Otherwise it becomes a 422 whose
					// message is masked and cleaned.
					if (!r.startsWith("Success")) throw new ApiError(422, "validation_failed", ApiJson.clean(Secrets.maskText(r)));
				} finally {
					call.close();
				}
				// the loaded key stores, secrets masked
				Properties lr2 = ApiControl.base();
				ApiAuth.Call call2 = ApiAuth.open(rq, lr2, "loadKeyStores");
				try {
					Properties p = ApiOps.props(Secrets.mask(AdminControls.loadKeyStores(lr2, call2.site)));
					JSONObject out = new JSONObject();
					out.put("items", ApiMapper.generic(ApiOps.vector(p.get("keys"))));
					out.put("next_cursor", null);
					return out;
				} finally {
					call2.close();
				}
			}
		});

		// -- the connection profiles: save one, make it when its name is new, rename it with rename_to --
		ApiOps.register("connections.save", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// ApiOps.name checks the name and returns the value used from here on. The lookup
				// below then decides whether this is a create or an update.
				String name = ApiOps.name(rq.str("name", ""), "profile name");
				Properties stored = ApiServerMore.profile(rq, name);
				Properties settings = ApiTools.settings(rq, "settings");
				String url = rq.str("url", "").trim();
				if (stored == null && url.equals("")) throw ApiServerMore.invalid("url", "required", "A new profile needs the url of its server.");
				String renameTo = rq.str("rename_to", "");
				// rename_to is checked with the same rule as the name, but only when it is sent.
				if (!renameTo.equals("")) ApiOps.name(renameTo, "new profile name");
				// An existing profile's first item, with its url already decrypted, is the
				// starting point, so settings that are not sent keep their stored values.
				Properties item = stored == null ? new Properties() : stored;
				// the given settings, except url and encrypted, go onto the item
				if (settings != null) {
					Enumeration e = settings.keys();
					while (e.hasMoreElements()) {
						String k = e.nextElement().toString();
						// url and encrypted in settings are ignored. The url comes only from the
						// top-level field, and the encrypted flag is always cleared.
						if (!k.equals("url") && !k.equals("encrypted")) item.put(k, settings.getProperty(k));
					}
				}
				if (!url.equals("")) item.put("url", url);
				// the address is written in clear
				item.put("encrypted", "");
				Vector v = new Vector();
				v.addElement(item);
				Properties lr = ApiControl.base();
				lr.put("name", name);
				// The whole profile is sent as one vfs_items XML list holding this single item, so
				// a profile saved here has exactly one server.
				lr.put("vfs_items", ApiWrites.xml(v, "vfs_items"));
				if (!renameTo.equals("")) {
					lr.put("type", "rename");
					lr.put("newName", renameTo);
				}
				ApiAuth.Call call = ApiAuth.open(rq, lr, "saveConnectionProfile");
				try {
					if (rq.bool("dry_run")) return ApiServerMore.dry((stored == null ? "make" : "save") + " the connection profile " + name + (renameTo.equals("") ? "" : " as " + renameTo));
					ApiWrites.record(rq, "saveConnectionProfile", lr, stored == null ? "create" : (renameTo.equals("") ? "update" : "rename"));
					String r = AdminControls.saveConnectionProfile(lr, call.site);
					// A reply mentioning "Access Denied" becomes a 403. Any other failure becomes
					// a 422 with the "Failed! Error :" prefix removed and secrets masked.
					if (!r.startsWith("Success")) throw new ApiError(r.indexOf("Access Denied") >= 0 ? 403 : 422, r.indexOf("Access Denied") >= 0 ? "forbidden" : "validation_failed", ApiJson.clean(Secrets.maskText(r.replace("Failed! Error :", "").trim())));
				} finally {
					call.close();
				}
				// 201 marks a new profile. The answer is read back under the new name when
				// renamed, so it reflects what was stored.
				if (stored == null) rq.status = 201;
				return ApiServerMore.profileObject(rq, (renameTo.equals("") ? name : renameTo));
			}
		});

		ApiOps.register("connections.delete", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String name = ApiOps.name(rq.str("name", ""), "profile name");
				// The existence check runs first, so a missing profile is a 404 even in a dry run.
				if (ApiServerMore.profile(rq, name) == null) throw ApiError.notFound("There is no connection profile " + ApiJson.clean(name) + ".");
				Properties lr = ApiControl.base();
				lr.put("name", name);
				lr.put("type", "delete");
				lr.put("vfs_items", "");
				ApiAuth.Call call = ApiAuth.open(rq, lr, "saveConnectionProfile");
				try {
					if (rq.bool("dry_run")) return ApiServerMore.dry("delete the connection profile " + name);
					ApiWrites.record(rq, "saveConnectionProfile", lr, "delete");
					String r = AdminControls.saveConnectionProfile(lr, call.site);
					if (!r.startsWith("Success")) throw new Exception("saveConnectionProfile: " + r);
				} finally {
					call.close();
				}
				// A deleted profile is answered with 204 and no body.
				rq.status = 204;
				return null;
			}
		});

		// -- a PGP file encryption key pair in the server's key folder (FILE_KEYS); use makes it the
		//    server's file encryption key --
		ApiOps.register("file-keys.generate", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// The name defaults to "files", so a first call with no name creates files.key and
				// files.pub. Size defaults to 4096 bits. A days value of 0 means no expiry, and
				// the upper bound is 36500.
				String name = rq.str("name", "files");
				if (!name.matches(ApiServerMore.NAME)) throw ApiServerMore.invalid("name", "format", "1 to 64 letters, digits, _ and -.");
				int size = rq.integer("size", 4096);
				if (size != 2048 && size != 3072 && size != 4096) throw ApiServerMore.invalid("size", "enum", "2048, 3072 or 4096 bits.");
				int days = rq.integer("days", 0);
				if (days < 0 || days > 36500) throw ApiServerMore.invalid("days", "range", "0 (no expiry) to 36500 days.");
				String cn = rq.str("common_name", "File encryption " + name);
				// The common name is limited to 200 characters and may not contain < or >.
				if (cn.length() > 200 || cn.indexOf('<') >= 0 || cn.indexOf('>') >= 0) throw ApiServerMore.invalid("common_name", "format", "Up to 200 characters, no < or >.");
				boolean use = rq.bool("use");
				Properties lr = ApiControl.base();
				lr.put("name", name);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "generateFileKey");
				try {
					// making the pair the server's key changes the prefs too
					if (use && !ApiOps.prefAllowed(rq, "keys", "edit")) throw ApiError.forbidden("Making the new pair the server's file encryption key (use) also needs prefs.keys.edit.").with("permission", "prefs.keys.edit");
					File_S priv = new File_S(ApiServerMore.FILE_KEYS + name + ".key");
					File_S pub = new File_S(ApiServerMore.FILE_KEYS + name + ".pub");
					// An existing half of a pair is enough to refuse, so a pair is never
					// overwritten.
					if (priv.exists() || pub.exists()) throw ApiError.conflict("There is a file key " + name + " already. Pick another name.");
					if (rq.bool("dry_run")) return ApiServerMore.dry("make a " + size + " bit RSA PGP key pair " + name + " in the server's key folder" + (use ? " and make it the server's file encryption key" : ""));
					ApiWrites.record(rq, "generateFileKey", lr, "generate " + name + (use ? ", use" : ""));
					String[] paths = makeFileKey(name, size, days, cn, use);
					String pubPath = paths[0], privPath = paths[1];
					JSONObject o3 = new JSONObject();
					o3.put("name", name);
					o3.put("public_key_file", pubPath);
					o3.put("private_key_file", privPath);
					// The public key file is read after makeFileKey returns and sent back in
					// UTF-8, along with both canonical paths.
					o3.put("public_key", new String(Files.readAllBytes(pub.toPath()), "UTF8"));
					o3.put("size", (long) size);
					o3.put("in_use", Boolean.valueOf(use));
					rq.status = 201;
					return o3;
				} finally {
					call.close();
				}
			}
		});

		// -- the server's own life --
		// the process restarts a second after the call is answered
		ApiOps.register("server.restart", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "restartProcess");
				try {
					// The dry run points to the idle restart as the alternative that does not cut
					// connections.
					if (rq.bool("dry_run")) return ApiServerMore.dry("restart the server process now: every connection and transfer ends; the idle restart (POST /server/lifecycle/restart-when-idle) waits for them");
					ApiWrites.record(rq, "restartProcess", lr, "restart");
					// The site is copied into a final local so the delayed task can use it after
					// the call is closed in finally.
					final String site = call.site;
					// A one-second delay lets the 202 answer reach the client before the process
					// restarts.
					ApiServerMore.later(new Runnable() {
						public void run() {
							AdminControls.restartProcess(lr, site);
						}
					}, 1000);
					rq.status = 202;
					JSONObject o = new JSONObject();
					o.put("restarting", Boolean.TRUE);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the update --
		// the version, whether an update is available, the download progress and the updater's own state
		ApiOps.register("server.update.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				// checks for an update only when asked to
				if (rq.bool("check")) {
					ApiAuth.Call call0 = ApiAuth.open(rq, lr, "checkForUpdate");
					try {
						AdminControls.checkForUpdate(lr, call0.site);
					} finally {
						call0.close();
					}
				}
				// The progress call gets a fresh request base, so nothing the check call added to
				// lr carries over.
				lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "updateNowProgress");
				try {
					String xml = AdminControls.updateNowProgress(lr, call.site);
					JSONObject o = new JSONObject();
					o.put("version", ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
					o.put("available", Boolean.valueOf(ServerStatus.siBG("update_available")));
					o.put("available_version", ServerStatus.siSG("update_available_version"));
					String err = ServerStatus.siSG("update_check_error_message");
					// An empty check error is answered as null. Any other check error is masked
					// before it is sent.
					o.put("check_error", err.equals("") ? null : (Object) Secrets.maskText(err));
					JSONObject progress = new JSONObject();
					// Status, current and maximum are read from tags of the progress XML. The two
					// positions are converted to whole numbers.
					progress.put("status", ApiControl.tag(xml, "currentStatus"));
					progress.put("current", ApiMapper.wholeNumber(ApiControl.tag(xml, "currentLoc")));
					progress.put("maximum", ApiMapper.wholeNumber(ApiControl.tag(xml, "maximumLoc")));
					o.put("progress", progress);
					o.put("update_when_idle", Boolean.valueOf(ServerStatus.siBG("update_when_idle")));
					// the updater's own state
					Map<String, Object> st = Updater.status();
					o.put("state", st.get("state"));
					o.put("state_message", st.get("message"));
					o.put("state_step", st.get("step"));
					o.put("running", st.get("running"));
					o.put("running_version", st.get("version"));
					o.put("unsigned", st.get("unsigned"));
					o.put("current", st.get("current"));
					o.put("previous", st.get("previous"));
					o.put("highest", st.get("highest"));
					o.put("channel", st.get("channel"));
					o.put("mode", st.get("mode"));
					JSONArray versions = new JSONArray();
					// Each version entry is copied map by map into its own JSON object. The list
					// of bad versions is copied as it is.
					for (Object v : (List) st.get("versions")) {
						JSONObject j = new JSONObject();
						j.putAll((Map) v);
						versions.add(j);
					}
					o.put("versions", versions);
					JSONArray bad = new JSONArray();
					bad.addAll((List) st.get("bad"));
					o.put("bad", bad);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// update now, or once no transfer and no job runs (updateIdle)
		ApiOps.register("server.update.run", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String when = rq.str("when", "now");
				// Only "idle" picks the idle update. Any other value, including one that is
				// misspelt, means an immediate update.
				final String command = when.equals("idle") ? "updateIdle" : "updateNow";
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, command);
				try {
					// The immediate update's dry-run text depends on Updater.mode(). In "restart"
					// mode every connection ends; in any other mode the ports stay open.
					if (rq.bool("dry_run")) return ApiServerMore.dry(command.equals("updateIdle") ? "stop new logins and install the newest signed build once no transfer and no job runs" : "fetch the newest signed build and switch to it now (" + (Updater.mode().equals("restart") ? "update_mode is restart: every connection ends" : "the listening ports stay open and transfers in progress finish") + ")");
					ApiWrites.record(rq, command, lr, when);
					final String site = call.site;
					if (command.equals("updateIdle")) {
						// The idle request is answered from its own reply through ApiWrites.done.
						// Nothing runs later; the server waits for idleness itself.
						ApiWrites.done(ApiControl.tag(AdminControls.updateIdle(lr, site), "response"), command);
						rq.status = 202;
						JSONObject o = new JSONObject();
						o.put("update_when_idle", Boolean.TRUE);
						return o;
					}
					// the update runs after the call is answered
					ApiServerMore.later(new Runnable() {
						public void run() {
							AdminControls.updateNow(lr, site);
						}
					}, 500);
					rq.status = 202;
					JSONObject o = new JSONObject();
					o.put("updating", Boolean.TRUE);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// cancels an update in progress or one waiting for the server to be idle
		ApiOps.register("server.update.cancel", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "cancelUpdateProgress");
				try {
					// There is no dry run here; every call records and cancels.
					ApiWrites.record(rq, "cancelUpdateProgress", lr, "cancel");
					// update_when_idle is read before cancelling, so the answer can say whether an
					// idle wait was among the things cancelled.
					boolean wasIdle = ServerStatus.siBG("update_when_idle");
					AdminControls.cancelUpdateProgress(lr, call.site);
					JSONObject o = new JSONObject();
					o.put("cancelled", Boolean.TRUE);
					o.put("update_when_idle_cancelled", Boolean.valueOf(wasIdle));
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the version line: switch back to a build kept on this server --
		ApiOps.register("server.update.rollback", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String version = rq.str("version", "").trim();
				// Manifest.safeVersion decides which strings are accepted. An empty version fails
				// here with a 422 before any permission is checked.
				if (!Manifest.safeVersion(version)) throw ApiServerMore.invalid("version", "required", "The version of a build kept on this server (server.update.get, versions), such as 27.0.0_257.");
				Properties lr = ApiControl.base();
				lr.put("version", version);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "updateRollback");
				try {
					if (rq.bool("dry_run")) return ApiServerMore.dry("switch back to version " + version + ", kept on this server, checked as an update is");
					ApiWrites.record(rq, "updateRollback", lr, version);
					String reply = ApiControl.tag(AdminControls.updateRollback(lr, call.site), "response");
					// Anything but an exact "Success" becomes a 409 with the "FAILURE: " prefix
					// removed. For example "FAILURE: not kept" is answered as "not kept".
					if (!reply.equals("Success")) throw new ApiError(409, "conflict", reply.replaceFirst("^FAILURE: ", ""));
					ApiWrites.done(reply, "updateRollback");
					rq.status = 202;
					JSONObject o = new JSONObject();
					o.put("rolling_back_to", version);
					// The answer holds the updater's state right after the request, while the
					// switch goes on; it gets 202.
					o.put("state", (Object) Updater.state.state);
					o.put("state_message", (Object) Updater.state.message);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the version line: forget one version's bad mark so it may be tried again --
		ApiOps.register("server.update.bad.clear", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String version = rq.str("version", "").trim();
				// The version goes through the same check as rollback, and failures are turned
				// into 409s the same way.
				if (!Manifest.safeVersion(version)) throw ApiServerMore.invalid("version", "required", "The version to take off the list of versions that failed to start, such as 27.0.0_257.");
				Properties lr = ApiControl.base();
				lr.put("version", version);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "updateClearBad");
				try {
					ApiWrites.record(rq, "updateClearBad", lr, version);
					String reply = ApiControl.tag(AdminControls.updateClearBad(lr, call.site), "response");
					if (!reply.equals("Success")) throw new ApiError(409, "conflict", reply.replaceFirst("^FAILURE: ", ""));
					ApiWrites.done(reply, "updateClearBad");
					JSONObject o = new JSONObject();
					o.put("cleared", version);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the Java runtime of the server process --
		ApiOps.register("server.java.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "javaRuntimeStatus");
				try {
					// check asks for a newer runtime now
					if (rq.bool("check")) JavaRuntime.checkAndStage("the API");
					JSONObject o = new JSONObject();
					for (Map.Entry<String, Object> e : JavaRuntime.status().entrySet()) {
						if (e.getValue() instanceof List) {
							JSONArray a = new JSONArray();
							a.addAll((List) e.getValue());
							o.put(e.getKey(), a);
						} else if (e.getKey().equals("check_error")) {
							o.put(e.getKey(), (Object) Secrets.maskText(String.valueOf(e.getValue())));
						} else {
							o.put(e.getKey(), e.getValue());
						}
					}
					return o;
				} finally {
					call.close();
				}
			}
		});

		// -- the network adapters with their addresses --
		ApiOps.register("server.network.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "getNetworkAdapters");
				try {
					// NetworkAdapters.list gathers everything. This handler only reshapes it and
					// masks the problem text.
					Properties r = NetworkAdapters.list();
					JSONObject o = new JSONObject();
					o.put("hostname", r.getProperty("hostname", ""));
					o.put("os", r.getProperty("os", ""));
					o.put("names_from", r.getProperty("names_from", ""));
					o.put("problem", (Object) Secrets.maskText(r.getProperty("problem", "")));
					JSONArray adapters = new JSONArray();
					Vector v = ApiOps.vector(r.get("adapters"));
					for (int x = 0; x < v.size(); x++) {
						Properties a = ApiOps.props(v.elementAt(x));
						JSONObject j = new JSONObject();
						j.put("os_name", a.getProperty("os_name", ""));
						j.put("description", a.getProperty("description", ""));
						// A missing index becomes -1 and a missing prefix becomes 0. up and
						// point_to_point are true only for the exact string "true".
						j.put("index", Integer.valueOf(a.getProperty("index", "-1")));
						j.put("up", Boolean.valueOf(a.getProperty("up", "").equals("true")));
						j.put("point_to_point", Boolean.valueOf(a.getProperty("point_to_point", "").equals("true")));
						// An empty dhcp value is answered as null, so "unknown" stays apart from
						// false.
						j.put("dhcp", a.getProperty("dhcp", "").equals("") ? null : Boolean.valueOf(a.getProperty("dhcp").equals("true")));
						JSONArray addresses = new JSONArray();
						Vector av = ApiOps.vector(a.get("addresses"));
						for (int y = 0; y < av.size(); y++) {
							Properties ad = ApiOps.props(av.elementAt(y));
							JSONObject aj = new JSONObject();
							aj.put("ip", ad.getProperty("ip", ""));
							aj.put("prefix", Integer.valueOf(ad.getProperty("prefix", "0")));
							aj.put("netmask", ad.getProperty("netmask", ""));
							aj.put("network", ad.getProperty("network", ""));
							addresses.add(aj);
						}
						j.put("addresses", addresses);
						adapters.add(j);
					}
					o.put("adapters", adapters);
					return o;
				} finally {
					call.close();
				}
			}
		});

		// check: ask for the newest runtime and fetch it when due; install: put the ready runtime in place
		// (the server restarts); install_unsigned: install one named release whose signature did not verify;
		// clear_bad: let one release be tried again
		ApiOps.register("server.java.run", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String action = rq.str("action", "").trim();
				// The action is required and must be one of the four values. There is no default.
				if (!action.equals("check") && !action.equals("install") && !action.equals("clear_bad") && !action.equals("install_unsigned")) throw ApiServerMore.invalid("action", "enum", "check, install, clear_bad or install_unsigned.");
				String release = rq.str("release", "").trim();
				if (action.equals("clear_bad") && !release.matches("jdk-?[0-9][0-9A-Za-z.+_-]*")) throw ApiServerMore.invalid("release", "required", "The Temurin release that failed to start here (server.java.get, bad), such as jdk-25.0.5.1+2.");
				// install_unsigned names its release with the same pattern as clear_bad
				if (action.equals("install_unsigned") && !release.matches("jdk-?[0-9][0-9A-Za-z.+_-]*")) throw ApiServerMore.invalid("release", "required", "The Temurin release whose signature of Adoptium did not verify (server.java.get, signature_refused_release), such as jdk-25.0.5.1+2.");
				Properties lr = ApiControl.base();
				lr.put("action", action);
				lr.put("release", release);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "javaRuntimeRun");
				try {
					if (rq.bool("dry_run")) return ApiServerMore.dry(action.equals("check") ? "ask Adoptium for the newest Temurin JRE and fetch it when it is due" : (action.equals("install") ? "put the ready Java in place now: the server restarts" : (action.equals("install_unsigned") ? "fetch Temurin " + release + " and install it although its signature of Adoptium does not verify" : "let Temurin " + release + " be tried again")));
					// The calling user's name is added after the dry-run return, so it reaches
					// only the real command and the record.
					lr.put("calling_user", rq.session.uiSG("user_name"));
					ApiWrites.record(rq, "javaRuntimeRun", lr, action + (release.equals("") ? "" : " " + release));
					String reply = ApiControl.tag(AdminControls.javaRuntimeRun(lr, call.site), "response");
					// Failures are 409s with the "FAILURE: " prefix removed, as for the update
					// commands.
					if (!reply.equals("Success")) throw new ApiError(409, "conflict", reply.replaceFirst("^FAILURE: ", ""));
					ApiWrites.done(reply, "javaRuntimeRun");
					JSONObject o3 = new JSONObject();
					o3.put("action", action);
					// clear_bad finishes at once and answers 200 with the release it cleared. Any
					// other action answers 202 with the runtime's state and message as they are at
					// that moment.
					if (action.equals("clear_bad")) o3.put("cleared", release);
					else {
						rq.status = 202;
						o3.put("state", JavaRuntime.status().get("state"));
						o3.put("message", JavaRuntime.status().get("message"));
					}
					return o3;
				} finally {
					call.close();
				}
			}
		});
	}

	/** registers one license operation that hands the named request fields to the license command */
	static void licenseOp(final String op, final String command, final String[] fields) {
		// Each registration captures its own op, command and field list.
		ApiOps.register(op, new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				Properties args = new Properties();
				// Only fields that are present are copied, always as strings, so an absent seat
				// differs from an empty one.
				for (int x = 0; x < fields.length; x++) if (rq.has(fields[x])) args.put(fields[x], rq.str(fields[x], ""));
				ApiAuth.Call call = ApiAuth.open(rq, lr, command);
				try {
					// Commands that LicenseCommands treats as view-only are not recorded. Every
					// other command is recorded before it runs.
					if (!LicenseCommands.viewOnly(command)) ApiWrites.record(rq, command, lr, "license");
					Map m = LicenseCommands.result(command, args, call.site);
					// the token is dropped from the arguments
					args.remove("token");
					if (m.get("error") != null) {
						String code = String.valueOf(m.get("error"));
						// The error code becomes both the API error code and the input to
						// licenseStatus. Every other key of the result except message is attached
						// to the error, so the client sees the full result.
						ApiError e = new ApiError(licenseStatus(code, m), code, String.valueOf(m.get("message")));
						for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
							Map.Entry x = (Map.Entry) i.next();
							if (!x.getKey().equals("error") && !x.getKey().equals("message")) e.with(String.valueOf(x.getKey()), x.getValue());
						}
						throw e;
					}
					// On success the result map is answered whole as JSON.
					return new JSONObject(m);
				} finally {
					call.close();
				}
			}
		});
	}

	/** the HTTP status a license result's error code answers with */
	static int licenseStatus(String code, Map m) {
		// An http_status of 400 or more in the result wins, except 401, which becomes 422. For
		// example 503 stays 503, while 401 becomes 422. Below 400 or absent, the code decides. For
		// example "too_soon" gives 429, and an unknown code falls through to 422.
		Object hs = m.get("http_status");
		if (hs instanceof Number && ((Number) hs).intValue() >= 400) return ((Number) hs).intValue() == 401 ? 422 : ((Number) hs).intValue();
		if (code.equals("not_available") || code.equals("dmz")) return 409;
		if (code.equals("unreachable") || code.equals("answer_bad") || code.equals("status_bad")) return 502;
		if (code.equals("too_soon")) return 429;
		if (code.equals("bad_request") || code.equals("token_missing") || code.equals("file_missing")) return 400;
		return 422;
	}

}
