/*
 * Prepares this server to run in FIPS mode. It writes BCFKS copies of the JKS and PKCS#12 key
 * stores that the configuration names, makes a self-signed RSA certificate where the prefs say
 * builtin, seals DES stored secrets again under the server's own key, and adds the public key to
 * OIDC EC signing keys. run drives one pass: it reads prefs.XML, settles the stored-secrets key
 * through key(), collects store descriptors from several scanners, and hands each one to copy();
 * it then calls secrets() and ecKeys(). All results go into static lists and counters that every
 * method shares, and run does not reset them. desSecrets reuses the sealing path with the dry flag
 * set.
 */
package branevik.fips;

import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;
import com.branevik.utils.pki.Keys;

import branevik.handlers.ConfigFolder;
import branevik.handlers.SecretKeys;

import java.security.cert.Certificate;

// Prepare this server for FIPS mode: write a BCFKS copy (what FIPS mode reads) beside every
// key store the prefs, jobs, plugins and VFS items name. The command runs without the launch
// parameter: FIPS mode does not read the JKS and PKCS#12 key stores being copied.

public class FipsPrepare {

	/**
	 * Relative to the config folder. builtinStore() gives the full path, and both builtin() and
	 * the password derivation depend on this name.
	 */
	public static final String BUILTIN_STORE = "fips/builtin.bcfks";
	/**
	 * This text is the HMAC input for builtinPassword(). Changing even one character changes the
	 * derived password, and an existing fips/builtin.bcfks would then no longer open.
	 */
	static final String BUILTIN_LABEL = "BraneVik FIPS mode: the key store of this server's own certificate in place of the built-in one";

	/**
	 * The relative name is appended directly to ConfigFolder.path(), with no separator added.
	 */
	public static String builtinStore() {
		return ConfigFolder.path() + BUILTIN_STORE;
	}

	/**
	 * Derives the password of the builtin store on demand instead of storing it: an HMAC-SHA256 of
	 * BUILTIN_LABEL, keyed with the server's stored-secrets key. The 32-byte MAC becomes 43
	 * URL-safe Base64 characters without padding, which is well above the 14-character FIPS
	 * minimum. It returns null when the server has no key, and builtin() turns that into a
	 * blocker.
	 */
	public static String builtinPassword() throws Exception {
		if (!Common.hasSecretKey()) return null;
		javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
		m.init(new javax.crypto.spec.SecretKeySpec(Common.hexToBytes(Common.secretKeyHex()), "HmacSHA256"));
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(m.doFinal(BUILTIN_LABEL.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/**
	 * Result lines shared by every step. run prints them, and desSecrets clears them.
	 */
	static java.util.List<String> done = new java.util.ArrayList<String>();
	/**
	 * Anything added here makes run exit with 1 instead of 0.
	 */
	static java.util.List<String> blockers = new java.util.ArrayList<String>();
	static java.util.List<String> notes = new java.util.ArrayList<String>();

	/**
	 * Exit codes: 0 means every step went through, 1 means at least one blocker was recorded, and
	 * 2 means the command refused to run or failed outright.
	 */
	public static int run(String[] args) {
		try {
			if (Fips.on()) {
				System.err.println("-FIPS_PREPARE runs without -Dcrushmft.fips=true: it reads the JKS and PKCS#12 key stores that FIPS mode does not read. Run it again without the launch parameter.");
				return 2;
			}
			// The prefs folder defaults to the working directory. The paths below are built by
			// plain concatenation, so a value given here must end with a separator.
			String prefs_dir = System.getProperty("crushmft.prefs", "./");
			java.util.Properties prefs = (java.util.Properties) branevik.handlers.Common.readXMLObject(prefs_dir + "prefs.XML");
			if (prefs == null) {
				System.err.println("-FIPS_PREPARE: no prefs.XML in " + new java.io.File(prefs_dir).getAbsolutePath() + ". Run it in the server's folder.");
				return 2;
			}
			// Runs before key() reads the key mode and before any stored password is decoded
			// below.
			SecretKeys.start(prefs);
			// A server without its own key for stored secrets gets a key file here; a
			// passphrase stays as it is.
			boolean prefs_changed = key(prefs);
			java.util.List<java.util.Map<String, String>> modules;
			// try-with-resources closes the resource stream once the module list has been parsed.
			try (java.io.InputStream in = FipsPrepare.class.getResourceAsStream("/assets/fips/modules.tsv")) {
				modules = Fips.readTsv(in);
			}
			// This provider is used for every BCFKS store, random source, key generator and
			// signature in this run.
			java.security.Provider module = Fips.preparingProvider(Fips.packDir(), modules);
			System.out.println("FIPS prepare: the module " + module.getName() + " " + module.getVersionStr() + " (general mode, this process only) writes the BCFKS copies.");
			branevik.handlers.Common common = new branevik.handlers.Common();
			boolean builtin = false;
			// Each descriptor is {label, path, store password, key password}, with an optional
			// fifth element "task". The prefs' own stores come first, then those of the DMZ prefs,
			// AS2, jobs, plugins and VFS items.
			java.util.List<String[]> all = stores(prefs);
			all.addAll(dmzStores(prefs_dir));
			all.addAll(as2Stores(prefs));
			all.addAll(taskStores(prefs, prefs_dir));
			all.addAll(pluginStores(prefs));
			all.addAll(vfsStores(prefs_dir));
			for (String[] s : all) {
				String path = s[1];
				// An empty path or "builtin" only sets the flag, so the builtin store is made at
				// most once, however many places name it.
				if (path.equals("") || path.equals("builtin")) { builtin = true; continue; }
				// The "task" marker selects how the passwords are decoded: taskPassword
				// (Common.encryptDecrypt) for task and plugin settings, decode_pass for passwords
				// held the way the prefs keep them.
				boolean task = s.length > 4 && s[4].equals("task");
				String store_pass = task ? taskPassword(s[2]) : common.decode_pass(s[2]);
				copy(s[0], path, store_pass,
					task ? taskPassword(s[3]) : common.decode_pass(s[3]), module);
				// A trust store kept beside the key store gets its copy too, under the store's
				// password.
				java.io.File trust = new java.io.File(path + "_trust");
				// The trust store name is the key store path with "_trust" appended, so
				// /keys/a.jks is paired with /keys/a.jks_trust. Its keys, if it has any, are
				// opened with the store password as well.
				if (trust.isFile())
					copy(s[0] + ", its client certificate trust store", trust.getPath(), store_pass, store_pass, module);
			}
			if (builtin) builtin(module);
			// The count is taken before done is cleared, so the summary counts only key store
			// results, the builtin store included.
			int stores_done = done.size();
			// The key stores are reported before the stored secrets are sealed again.
			System.out.println();
			// The key-file result is listed ahead of the key stores even though key() ran earlier.
			if (!key_done.equals("")) System.out.println("  done: " + key_done);
			for (String d : done) System.out.println("  done: " + d);
			// Cleared so that the second print loop lists only the sealing and EC key results.
			done.clear();
			// Stored secrets are sealed again only when the server has its own key.
			if (Common.hasSecretKey()) secrets(prefs, prefs_dir, prefs_changed);
			// OIDC EC keys get the public key stored with them.
			ecKeys(prefs_dir);
			for (String d : done) System.out.println("  done: " + d);
			for (String n : notes) System.out.println("  note: " + n);
			for (String b : blockers) System.out.println("  BLOCKER: " + b);
			// Counts are pluralised individually: one store written prints "1 key store", two
			// print "2 key stores". The backup folder is mentioned with the sealing count when
			// files changed, or with the EC count when only EC keys were rewritten.
			System.out.println("FIPS prepare: " + stores_done + " key store" + (stores_done == 1 ? "" : "s") + " written; " + sealed + " stored secret" + (sealed == 1 ? "" : "s") + " sealed again in " + files_changed + " file" + (files_changed == 1 ? "" : "s") + (files_changed > 0 ? " (the files as they were are in " + backup_dir + ": delete that folder once FIPS mode works, it holds the DES secrets)" : "") + "; " + ec_keys_done + " EC key" + (ec_keys_done == 1 ? "" : "s") + " given the public key stored with it" + (ec_keys_done > 0 && files_changed == 0 ? " (the files as they were are in " + backup_dir + ")" : "") + "; " + blockers.size() + " blocker" + (blockers.size() == 1 ? "" : "s") + "." + (key_note.equals("") ? "" : " " + key_note));
			return blockers.isEmpty() ? 0 : 1;
		} catch (Throwable t) {
			// Any throwable, errors included, ends the run with exit code 2 after the stack trace
			// is printed.
			System.err.println("-FIPS_PREPARE could not run: " + t);
			t.printStackTrace();
			return 2;
		}
	}

	/**
	 * The number of EC key files rewritten by ecKeys(), shown in the summary.
	 */
	static int ec_keys_done = 0;

	// The OIDC issuers' EC signing keys stored without their public key.
	static java.util.List<java.io.File[]> ecKeysWithoutPublic(String prefs_dir) {
		java.util.List<java.io.File[]> l = new java.util.ArrayList<java.io.File[]>();
		java.io.File[] ids = new java.io.File(ConfigFolder.path() + "oidc_server/").listFiles();
		if (ids == null) return l;
		java.util.Arrays.sort(ids);
		for (java.io.File id : ids) {
			java.io.File[] keys = id.isDirectory() ? id.listFiles() : null;
			if (keys == null) continue;
			java.util.Arrays.sort(keys);
			for (java.io.File k : keys)
				if (k.isFile() && k.getName().endsWith(".key"))
					try {
						if (Keys.ecPkcs8LacksPublic(java.nio.file.Files.readAllBytes(k.toPath()))) l.add(new java.io.File[] { id, k });
					} catch (Exception e) {}
		}
		return l;
	}

	/**
	 * For each key it parses the PKCS#8 bytes, computes the public point with EcMath and rebuilds
	 * the PKCS#8 with the public key included. The original is copied into the backup folder
	 * before the file is replaced. A failure at any step becomes a blocker for that key only.
	 */
	static void ecKeys(String prefs_dir) {
		for (java.io.File[] f : ecKeysWithoutPublic(prefs_dir)) {
			String what = "The OIDC issuer " + f[0].getName() + "'s signing key " + f[1].getName();
			try {
				byte[] der = java.nio.file.Files.readAllBytes(f[1].toPath());
				java.security.interfaces.ECPrivateKey priv = (java.security.interfaces.ECPrivateKey) java.security.KeyFactory.getInstance("EC").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(der));
				byte[] out = Keys.ecPkcs8WithPublic(der, com.branevik.utils.pki.EcMath.publicKey(priv));
				// secrets() normally sets backup_dir first. This covers a run where secrets() was
				// skipped because the server has no key. The folder is named by the current time
				// to the second.
				if (backup_dir.equals("")) backup_dir = new java.io.File(ConfigFolder.path()).getCanonicalPath() + "/fips/prepare-backup-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date()) + "/";
				java.io.File copy = new java.io.File(backup_dir + relative(f[1], prefs_dir));
				copy.getParentFile().mkdirs();
				java.nio.file.Files.copy(f[1].toPath(), copy.toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
				// Owner-only permissions on the backup. On a file system without POSIX permissions
				// the exception is ignored.
				try { java.nio.file.Files.setPosixFilePermissions(copy.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")); } catch (Exception e) {}
				java.io.File temp = new java.io.File(f[1].getPath() + ".tmp");
				// The temporary file is created empty, so the original's permissions can be
				// applied before any key bytes are written into it.
				java.nio.file.Files.write(temp.toPath(), new byte[0]);
				try { java.nio.file.Files.setPosixFilePermissions(temp.toPath(), java.nio.file.Files.getPosixFilePermissions(f[1].toPath())); } catch (Exception e) {}
				java.nio.file.Files.write(temp.toPath(), out);
				// The new bytes replace the key in one move. A file system that cannot move
				// atomically throws, and that becomes a blocker.
				java.nio.file.Files.move(temp.toPath(), f[1].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
				ec_keys_done++;
				done.add(relative(f[1], prefs_dir) + ": the OIDC issuer " + f[0].getName() + "'s EC signing key, its public key stored with it (key.ec.public).");
			} catch (Throwable t) {
				blockers.add(what + " could not be given its public key: " + t + ". FIPS mode does not read it (key.ec.public).");
			}
		}
	}

	/**
	 * The number of values passed to seal(), dry runs included. convertFile compares it before and
	 * after to count each file's secrets.
	 */
	static int sealed = 0;
	static int files_changed = 0;
	/**
	 * Empty until a backup folder is named. secrets() and ecKeys() share it, so both back up into
	 * one folder.
	 */
	static String backup_dir = "";
	static String key_note = "";
	static String key_done = "";

	// The environment first, then a prompt at a terminal; without a terminal there is no
	// answer.
	static String ask(String env, String prompt) {
		String v = System.getenv(env);
		if (v != null && !v.equals("")) return v;
		java.io.Console c = System.console();
		if (c == null) return null;
		char[] typed = c.readPassword("%s", prompt);
		return typed == null || typed.length == 0 ? null : new String(typed);
	}

	// Returns whether at_rest_key_mode was changed in the prefs.
	static boolean key(java.util.Properties prefs) throws Exception {
		String mode = SecretKeys.mode(prefs);
		// A passphrase stays: the secrets are opened with it.
		if (mode.equals("passphrase")) {
			String pass = ask("BRANEVIK_SECRETS_PASSPHRASE", "The passphrase of this server's stored secrets: ");
			if (pass == null) {
				blockers.add("Stored secrets: this server's key is kept under a passphrase. Give it in the environment variable BRANEVIK_SECRETS_PASSPHRASE, or at the prompt of a terminal, and run this command again.");
				return false;
			}
			if (!SecretKeys.passphrase(prefs, pass)) {
				blockers.add("Stored secrets: that is not the passphrase of this server's stored secrets.");
				return false;
			}
			// The check counts UTF-8 bytes, so seven two-byte characters already reach 14.
			if (pass.getBytes(java.nio.charset.StandardCharsets.UTF_8).length < 14)
				notes.add("Stored secrets: the passphrase has fewer than 14 characters, which FIPS mode does not take (secrets.passphrase). Before you start in FIPS mode give a longer one (Preferences, Encryption, Stored Secrets) or turn on the key file.");
			key_note = "The stored secrets stay under the passphrase: give it on the admin page after every start.";
			return false;
		}
		// A server that has a key file and the keyfile mode keeps both.
		if (Common.hasSecretKey() && mode.equals("keyfile")) {
			notes.add("Stored secrets: this server has its own key already (" + new java.io.File(ConfigFolder.path() + "secret.key").getAbsolutePath() + ", at_rest_key_mode keyfile).");
			return false;
		}
		// This changes the prefs only in memory. convertFile writes them to disk later, because
		// run passes this method's result as changed_already.
		key_done = "Stored secrets: " + SecretKeys.enableKeyFile(prefs);
		key_note = "at_rest_key_mode is keyfile now in prefs.XML (the one setting this command changes), so a server without the launch parameter writes with the key too. Back secret.key up apart from the prefs.";
		return true;
	}

	// Seals the DES secrets in the prefs, the users and the jobs again under this server's
	// key; each file as it was is copied into a backup folder under fips/ first. A dry run
	// writes nothing.
	static void secrets(java.util.Properties prefs, String prefs_dir, boolean prefs_changed) {
		try {
			// DES secrets under an encryption password given at each start need that
			// password; a dry run only records that they are there.
			if (!dry && prefs.getProperty("encryption_pass_needed", "false").equals("true")) {
				String pass = ask("BRANEVIK_ENCRYPTION_PASSWORD", "The encryption password this server asks for at its start (the old way): ");
				if (pass == null) {
					blockers.add("Stored secrets: this server's DES secrets are under an encryption password given at each start (encryption_pass_needed). Give it in the environment variable BRANEVIK_ENCRYPTION_PASSWORD, or at the prompt of a terminal, and run this command again. Nothing was sealed again.");
					return;
				}
				// The password is padded to a multiple of 8 characters.
				while (pass.length() % 8 != 0) pass += "Z";
				// des() reads this password to open each DES value.
				Common.set_encryption_password(pass);
			} else if (dry && prefs.getProperty("encryption_pass_needed", "false").equals("true"))
				des_under_password = true;
			// Set on every call, dry runs included. Nothing is created in a dry run because
			// convertFile returns before copying.
			backup_dir = new java.io.File(ConfigFolder.path()).getCanonicalPath() + "/fips/prepare-backup-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date()) + "/";
			// Outside a dry run the prefs already in memory are passed in, so the key() change is
			// kept. A dry run re-reads the file from disk. Its root element is "server_prefs".
			convertFile(new java.io.File(prefs_dir + "prefs.XML"), dry ? null : prefs, "server_prefs", prefs_changed, prefs_dir);
			// The DMZ prefs files, prefs_*.XML.
			java.io.File[] others = new java.io.File(prefs_dir).listFiles();
			if (others != null) for (java.io.File f : others)
				if (f.isFile() && f.getName().startsWith("prefs_") && f.getName().endsWith(".XML"))
					convertFile(f, null, null, false, prefs_dir);
			String users = System.getProperty("crushmft.users", prefs_dir + "users/");
			walk(new java.io.File(users), prefs_dir);
			// The jobs folder.
			String jobs = prefs.getProperty("jobs_location", "").trim();
			// The jobs location falls back to the prefs folder, and a trailing separator is added
			// if it is missing; taskStores resolves it the same way.
			if (jobs.equals("")) jobs = prefs_dir;
			if (!jobs.endsWith("/") && !jobs.endsWith("\\")) jobs = jobs + "/";
			walk(new java.io.File(jobs + "jobs/"), prefs_dir);
			if (!prefs.getProperty("externalSqlUsers", "false").equals("false") || prefs.getProperty("user_type", "").toUpperCase().indexOf("SQL") >= 0)
				notes.add("Stored secrets: users kept in a database are not walked by this command; a reversible password there stays DES until it is set again.");
			// Up to 10 names are listed, and "..." marks that there are more than the names shown.
			if (des_left > 0)
				blockers.add("Stored secrets: " + des_left + " value" + (des_left == 1 ? "" : "s") + " under names that hold secrets look like DES but did not open with this server's encryption password, so they were left as they are (" + String.join(", ", des_left_where) + (des_left_where.size() < des_left ? ", ..." : "") + "). FIPS mode can not read them: enter each again once the server runs.");
		} catch (Throwable t) {
			blockers.add("Stored secrets: could not be sealed again: " + t);
		}
	}

	// Converts every XML file below dir, and every file inside a VFS folder.
	static void walk(java.io.File dir, String prefs_dir) {
		walk(dir, prefs_dir, false);
	}

	static void walk(java.io.File dir, String prefs_dir, boolean in_vfs) {
		java.io.File[] list = dir.listFiles();
		if (list == null) return;
		java.util.Arrays.sort(list);
		for (java.io.File f : list) {
			if (f.getName().startsWith(".")) continue;
			// Once inside a folder named VFS, every file below it is converted whatever its
			// extension; elsewhere only .XML files are.
			if (f.isDirectory()) walk(f, prefs_dir, in_vfs || f.getName().equals("VFS"));
			else if (f.getName().toUpperCase().endsWith(".XML") || in_vfs) convertFile(f, null, null, false, prefs_dir);
		}
	}

	// A file is written only when a secret in it was sealed again or the prefs changed; a
	// dry run only records it.
	static void convertFile(java.io.File f, Object loaded, String root, boolean changed_already, String prefs_dir) {
		String rel = f.getPath();
		try {
			rel = relative(f, prefs_dir);
			// A loaded object is used as it is, so changes already made to it in memory are
			// written too.
			Object o = loaded != null ? loaded : branevik.handlers.Common.readXMLObject(f.getPath());
			if (o == null) return;
			if (root == null) root = rootName(f);
			if (root == null) return;
			// The sealed count before and after gives this file's share: 5 before and 8 after
			// means 3 secrets.
			int before = sealed;
			java.util.List<String> where = new java.util.ArrayList<String>();
			convert(o, "", where);
			// A file with nothing to seal, and no prefs change, is neither backed up nor
			// rewritten.
			if (sealed == before && !changed_already) return;
			// A dry result records the relative path, the count as text, and up to 12 of the
			// changed names.
			if (dry) { dry_found.add(new String[] { rel, String.valueOf(sealed - before), String.join(", ", where) }); return; }
			// The file as it was goes into the backup folder first, readable by the owner only.
			java.io.File copy = new java.io.File(backup_dir + rel);
			copy.getParentFile().mkdirs();
			// The backup root is limited to its owner; the error is ignored where POSIX
			// permissions are not supported.
			try { java.nio.file.Files.setPosixFilePermissions(new java.io.File(backup_dir).toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwx------")); } catch (Exception e) {}
			java.nio.file.Files.copy(f.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
			try { java.nio.file.Files.setPosixFilePermissions(copy.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")); } catch (Exception e) {}
			// The backup copy exists before this write, so a failed write leaves the file as it
			// was still in the backup folder.
			branevik.handlers.Common.writeXMLObject(f.getPath(), o, root);
			files_changed++;
			done.add(rel + ": " + (sealed - before) + " secret" + (sealed - before == 1 ? "" : "s") + " sealed again" + (where.isEmpty() ? "" : " (" + String.join(", ", where) + ")") + (changed_already ? (sealed == before ? "; at_rest_key_mode set" : ", at_rest_key_mode set") : "") + ".");
		} catch (Throwable t) {
			blockers.add(rel + ": could not be converted: " + t + ". Its secrets stay DES.");
		}
	}

	/**
	 * A path under the prefs folder becomes relative to it. Any other path is used in full with
	 * colons replaced, so C:\data\x.XML becomes C_\data\x.XML and can be appended to backup_dir.
	 */
	static String relative(java.io.File f, String prefs_dir) throws Exception {
		String base = new java.io.File(prefs_dir).getCanonicalPath() + java.io.File.separator;
		String p = f.getCanonicalPath();
		return p.startsWith(base) ? p.substring(base.length()) : p.replace(':', '_');
	}

	// The name of the XML root element, from the file's content.
	static String rootName(java.io.File f) throws Exception {
		String head = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		int at = 0;
		while ((at = head.indexOf('<', at)) >= 0) {
			char c = at + 1 < head.length() ? head.charAt(at + 1) : ' ';
			if (c == '?' || c == '!') { at++; continue; }
			int end = at + 1;
			while (end < head.length() && !Character.isWhitespace(head.charAt(end)) && head.charAt(end) != '>' && head.charAt(end) != '/') end++;
			return head.substring(at + 1, end);
		}
		return null;
	}

	static int des_left = 0;
	static java.util.List<String> des_left_where = new java.util.ArrayList<String>();
	/**
	 * When set, seal() only counts and convertFile records results instead of writing them.
	 */
	static boolean dry = false;
	static java.util.List<String[]> dry_found = new java.util.ArrayList<String[]>();
	static boolean des_under_password = false;

	// Lists the files with DES secrets that secrets() would seal again, writing nothing.
	static java.util.List<String[]> desSecrets(java.util.Properties prefs, String prefs_dir) {
		dry = true;
		sealed = 0;
		files_changed = 0;
		des_left = 0;
		des_left_where.clear();
		des_under_password = false;
		dry_found = new java.util.ArrayList<String[]>();
		blockers.clear();
		notes.clear();
		done.clear();
		try {
			secrets(prefs, prefs_dir, false);
			return new java.util.ArrayList<String[]>(dry_found);
		} finally {
			dry = false;
			blockers.clear();
			notes.clear();
			done.clear();
		}
	}

	// Values under these names are left as they are.
	static final String[] NOT_CONVERTED = {
		"encryption_pass_needed_test", "registration_code", "registration_name", "registration_email" };

	@SuppressWarnings("unchecked")
	static void convert(Object o, String path, java.util.List<String> where) throws Exception {
		if (o instanceof java.util.Properties) {
			java.util.Properties p = (java.util.Properties) o;
			for (Object k : new java.util.ArrayList<Object>(p.keySet())) {
				Object v = p.get(k);
				String name = String.valueOf(k);
				if (v instanceof String) {
					boolean skip = false;
					for (String n : NOT_CONVERTED) if (n.equals(name)) skip = true;
					if (skip) continue;
					String nv = convertString(name, (String) v);
					if (nv != null && !nv.equals(v)) { p.put(k, nv); if (where.size() < 12 && !where.contains(path + name)) where.add(path + name); }
				} else convert(v, path + name + ".", where);
			}
		} else if (o instanceof java.util.List) {
			java.util.List l = (java.util.List) o;
			for (int x = 0; x < l.size(); x++) {
				Object v = l.get(x);
				// List strings are converted with an empty name. secretName("") is false, so a
				// DES-shaped list item that does not open is not counted in des_left.
				if (v instanceof String) { String nv = convertString("", (String) v); if (nv != null && !nv.equals(v)) l.set(x, nv); }
				else convert(v, path, where);
			}
		}
	}

	/**
	 * Returns null when nothing changes. The order of checks is: already sealed, an ENCRYPT:
	 * prefix, a URL with a DES password, a whole DES value, and finally a DES-shaped value left
	 * under a secret name.
	 */
	static String convertString(String name, String v) throws Exception {
		if (v == null || v.equals("") || Common.isSealedSecret(v)) return null;
		// A value prefixed ENCRYPT: keeps its prefix.
		if (v.toUpperCase().startsWith("ENCRYPT:")) {
			String plain = des(v.substring("ENCRYPT:".length()));
			if (plain == null) return null;
			String inner = convertUrl(plain);
			// The prefix keeps its original case. If the decrypted text is itself a DES URL, its
			// password is sealed inside it first, so this one value adds 2 to sealed.
			return v.substring(0, "ENCRYPT:".length()) + seal(inner == null ? plain : inner);
		}
		// A URL with a DES password keeps all but the password.
		String url = convertUrl(v);
		if (url != null) return url;
		String plain = des(v);
		if (plain != null) {
			String inner = convertUrl(plain);
			return seal(inner == null ? plain : inner);
		}
		// Only counted and named; the value itself is left unchanged.
		if (secretName(name) && desShaped(v)) { des_left++; if (des_left_where.size() < 10) des_left_where.add(name); }
		return null;
	}

	// scheme://user:DES<marker>password@rest, the marker's colon in any of its written forms.
	static final java.util.regex.Pattern DES_URL = java.util.regex.Pattern.compile(
		"^([A-Za-z][A-Za-z0-9+.-]*://)([^:/@]*):(DES(?::|~|_|%3A|%3a|\\{colon\\}))([A-Za-z0-9+/=%{}\\\\ ]+)@(.*)$", java.util.regex.Pattern.DOTALL);

	/**
	 * Returns null when the value does not match, when the password is already sealed, or when it
	 * does not open; the last case is counted in des_left. The marker keeps its written form in
	 * the result.
	 */
	static String convertUrl(String v) {
		java.util.regex.Matcher m = DES_URL.matcher(v);
		if (!m.matches()) return null;
		// The password is URL- and VRL-decoded before it is opened.
		String payload = VRL.vrlDecode(Common.url_decode(m.group(4)));
		if (Common.isSealedSecret(payload)) return null;
		String plain = des(payload);
		if (plain == null) plain = des(payload.replace('\\', '/')); // backslashes taken as slashes
		if (plain == null) { des_left++; if (des_left_where.size() < 10) des_left_where.add("a URL's password"); return null; }
		// The sealed text is inserted without URL encoding. An exception from seal() leaves the
		// URL unchanged.
		try { return m.group(1) + m.group(2) + ":" + m.group(3) + seal(plain) + "@" + m.group(5); }
		catch (Exception e) { return null; }
	}

	/**
	 * sealed is incremented before the dry check, so a dry run counts exactly what a real run
	 * would seal.
	 */
	static String seal(String plain) throws Exception {
		sealed++;
		// A dry run only counts.
		if (dry) return "v3.dry";
		return Common.sealSecretV3(plain, Common.hexToBytes(Common.secretKeyHex()));
	}

	// Base64 of whole 8-byte DES blocks.
	static boolean desShaped(String v) {
		if (v.length() < 12 || v.length() % 4 != 0 || !v.matches("[A-Za-z0-9+/ ]+={0,2}")) return false;
		try {
			byte[] b = java.util.Base64.getDecoder().decode(v.replace(' ', '+'));
			return b.length > 0 && b.length % 8 == 0;
		} catch (Exception e) { return false; }
	}

	/**
	 * This is a substring match: "ftp_password", "client_secret" and "api_token" all match, as do
	 * names ending in "_pw" and the exact name "url".
	 */
	static boolean secretName(String name) {
		String n = name.toLowerCase();
		return n.indexOf("pass") >= 0 || n.indexOf("secret") >= 0 || n.indexOf("token") >= 0 || n.endsWith("_pw") || n.equals("url");
	}

	// A DES value decrypts into ordinary text and encrypts back into itself; a value that is
	// not a secret fails one of the two.
	public static String des(String v) {
		if (!desShaped(v)) return null;
		try {
			String key = new String(Common.encryption_password);
			String p = Common.encryptDecrypt(v, false, key);
			if (p == null || p.equals("")) return null;
			for (int x = 0; x < p.length(); x++) { char c = p.charAt(x); if ((Character.isISOControl(c) && c != '\t') || c == '\uFFFD') return null; }
			if (!Common.encryptDecrypt(p, true, key).equals(v.replace(' ', '+'))) return null;
			return p;
		} catch (Throwable t) { return null; }
	}

	// Label, path, store password, key password, the passwords as the prefs hold them.
	static java.util.List<String[]> stores(java.util.Properties prefs) {
		java.util.Map<String, String[]> m = new java.util.LinkedHashMap<String, String[]>();
		m.put(prefs.getProperty("cert_path", "builtin").trim(),
			new String[] { "Preferences, Encryption, SSL", prefs.getProperty("cert_path", "builtin").trim(),
				prefs.getProperty("globalKeystorePass", ""), prefs.getProperty("globalKeystoreCertPass", "") });
		Object list = prefs.get("server_list");
		if (list instanceof java.util.Vector) for (Object o : (java.util.Vector<?>) list) {
			if (!(o instanceof java.util.Properties)) continue;
			java.util.Properties p = (java.util.Properties) o;
			String ks = p.getProperty("customKeystore", "").trim();
			String type = p.getProperty("serverType", "");
			if (!ks.equals("") && !m.containsKey(ks))
				m.put(ks, new String[] { "the port " + type + " " + p.getProperty("ip", "") + ":" + p.getProperty("port", ""), ks,
					p.getProperty("customKeystorePass", ""), p.getProperty("customKeystoreCertPass", "") });
		}
		Object rows = prefs.get("ssl_keystores");
		if (rows instanceof java.util.Vector) for (Object o : (java.util.Vector<?>) rows) {
			if (!(o instanceof java.util.Properties)) continue;
			java.util.Properties p = (java.util.Properties) o;
			String path = p.getProperty("path", "").trim();
			if (!path.equals("") && !m.containsKey(path))
				m.put(path, new String[] { "the key store " + p.getProperty("name", ""), path,
					p.getProperty("password", ""), p.getProperty("key_password", p.getProperty("password", "")) });
		}
		return new java.util.ArrayList<String[]>(m.values());
	}

	// The key stores named in the DMZ prefs files, prefs_*.XML.
	static java.util.List<String[]> dmzStores(String prefs_dir) {
		java.util.List<String[]> l = new java.util.ArrayList<String[]>();
		java.io.File[] others = new java.io.File(prefs_dir).listFiles();
		for (int x = 0; others != null && x < others.length; x++) {
			java.io.File f = others[x];
			if (!f.isFile() || !f.getName().startsWith("prefs_") || !f.getName().endsWith(".XML")) continue;
			try {
				Object o = branevik.handlers.Common.readXMLObject(f.getPath());
				if (o instanceof java.util.Properties) {
					String dmz = f.getName().substring("prefs_".length(), f.getName().length() - ".XML".length());
					for (String[] s : stores((java.util.Properties) o)) { s[0] = "the DMZ " + dmz + ": " + s[0]; l.add(s); }
				}
			} catch (Exception e) { blockers.add("the DMZ prefs " + f.getPath() + " could not be read: " + e); }
		}
		return l;
	}

	// The key stores of the AS2 v2 stations and partners.
	static java.util.List<String[]> as2Stores(java.util.Properties prefs) {
		java.util.List<String[]> l = new java.util.ArrayList<String[]>();
		for (String list : new String[] { "as2v2_stations", "as2v2_partners" })
			as2Keys(prefs.get(list), "AS2 v2 " + list.substring("as2v2_".length(), list.length() - 1), l, new java.util.HashSet<String>());
		return l;
	}

	@SuppressWarnings("unchecked")
	static void as2Keys(Object o, String what, java.util.List<String[]> l, java.util.Set<String> seen) {
		if (o instanceof java.util.Vector) for (Object x : (java.util.Vector<?>) o) as2Keys(x, what, l, seen);
		else if (o instanceof java.util.Properties) {
			java.util.Properties p = (java.util.Properties) o;
			String path = p.get("keystore_path") instanceof String ? ((String) p.get("keystore_path")).trim() : "";
			if (!path.equals("") && seen.add(path)) {
				String store = p.getProperty("keystore_pass", "");
				l.add(new String[] { what + " key store", path, store, p.getProperty("key_pass", "").equals("") ? store : p.getProperty("key_pass", "") });
			}
			String name = p.get("id") instanceof String ? (String) p.get("id") : (p.get("name") instanceof String ? (String) p.get("name") : null);
			for (Object v : p.values())
				if (v instanceof java.util.Vector || v instanceof java.util.Properties)
					as2Keys(v, name == null ? what : what + " " + name, l, seen);
		}
	}

	// The key stores named in the tasks of each job's job.XML.
	static java.util.List<String[]> taskStores(java.util.Properties prefs, String prefs_dir) {
		java.util.List<String[]> l = new java.util.ArrayList<String[]>();
		String jobs = prefs.getProperty("jobs_location", "").trim();
		if (jobs.equals("")) jobs = prefs_dir;
		if (!jobs.endsWith("/") && !jobs.endsWith("\\")) jobs = jobs + "/";
		java.io.File[] dirs = new java.io.File(jobs + "jobs/").listFiles();
		if (dirs == null) return l;
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (java.io.File d : dirs) {
			java.io.File x = new java.io.File(d, "job.XML");
			if (!x.isFile()) continue;
			try { taskKeys(branevik.handlers.Common.readXMLObject(x.getPath()), "the job " + d.getName(), l, seen);
			} catch (Throwable t) { notes.add("the job " + d.getName() + ": its job.XML could not be read for AS2 and CMS key stores (" + t + ")"); }
		}
		return l;
	}

	// Path key, store password key, key password key, label.
	static final String[][] TASK_STORES = {
		{ "as2SignKeystorePath", "as2SignKeystorePassword", "as2SignKeyPassword", "AS2 task signing" },
		{ "as2EncryptKeystorePath", "as2EncryptKeystorePassword", "as2EncryptKeystorePassword", "AS2 task encryption" },
		{ "cms_key_storage", "cms_key_storage_password", "cms_private_key_pass", "CMS task" },
		{ "sslKeyStore", "sslKeyStorePassword", "sslKeyStorePassword", "MQ task key store" },
		{ "sslTrustStore", "sslTrustStorePassword", "sslTrustStorePassword", "MQ task trust store" },
		{ "kafka_keystore_path", "kafka_keystore_pass", "kafka_keystore_pass", "Kafka task key store" },
		{ "kafka_truststore_path", "kafka_truststore_pass", "kafka_truststore_pass", "Kafka task trust store" },
		{ "keystore_path", "keystore_pass", "key_pass", "client certificate" },
		{ "trustore_path", "keystore_pass", "keystore_pass", "client certificate trust store" } };

	// The key stores named in the files of the users' VFS folders.
	static java.util.List<String[]> vfsStores(String prefs_dir) {
		java.util.List<String[]> l = new java.util.ArrayList<String[]>();
		vfsStores(new java.io.File(System.getProperty("crushmft.users", prefs_dir + "users/")), false, l, new java.util.HashSet<String>());
		return l;
	}

	static void vfsStores(java.io.File dir, boolean in_vfs, java.util.List<String[]> l, java.util.Set<String> seen) {
		java.io.File[] list = dir.listFiles();
		if (list == null) return;
		java.util.Arrays.sort(list);
		for (java.io.File f : list) {
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) vfsStores(f, in_vfs || f.getName().equals("VFS"), l, seen);
			else if (in_vfs) try { Object o = branevik.handlers.Common.readXMLObject(f.getPath()); if (o != null) taskKeys(o, "the VFS item " + f.getParentFile().getName() + "/" + f.getName(), l, seen); } catch (Throwable t) {}
		}
	}

	// The key stores of the LetsEncrypt and SAMLSSO plugins.
	static java.util.List<String[]> pluginStores(java.util.Properties prefs) {
		java.util.List<String[]> l = new java.util.ArrayList<String[]>();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		Object plugins = prefs.get("plugins");
		if (!(plugins instanceof java.util.Vector)) return l;
		for (Object o : (java.util.Vector<?>) plugins) {
			if (!(o instanceof java.util.Vector)) continue;
			for (Object i : (java.util.Vector<?>) o) {
				if (!(i instanceof java.util.Properties)) continue;
				java.util.Properties p = (java.util.Properties) i;
				String name = p.getProperty("pluginName", "");
				String label = "the plugin " + name + (p.getProperty("subItem", "").equals("") ? "" : " " + p.getProperty("subItem", ""));
				String path = "", store = "", key = "";
				if (name.equals("LetsEncrypt")) {
					path = p.getProperty("keystore_path", "").trim();
					store = p.getProperty("keystore_pass", "");
					key = p.getProperty("key_pass", "").equals("") ? store : p.getProperty("key_pass", "");
				} else if (name.equals("SAMLSSO")) {
					path = p.getProperty("saml_decryption_keystore", "").trim();
					store = p.getProperty("saml_decryption_keystore_password", "");
					key = p.getProperty("saml_decryption_key_password", "").equals("") ? store : p.getProperty("saml_decryption_key_password", "");
				}
				if (path.equals("")) continue;
				// A FILE: URL is reduced to its path before deduplication, so the URL and the bare
				// path count as one store.
				if (path.toUpperCase().startsWith("FILE:")) path = new VRL(path).getPath();
				if (!seen.add(path)) continue;
				l.add(new String[] { label + ", its key store", path, store, key, "task" });
			}
		}
		return l;
	}

	// Task key stores, found at any depth: a path made from variables ({...}) gets a note
	// instead of a copy.
	@SuppressWarnings("unchecked")
	static void taskKeys(Object o, String what, java.util.List<String[]> l, java.util.Set<String> seen) {
		if (o instanceof java.util.Vector) for (Object x : (java.util.Vector<?>) o) taskKeys(x, what, l, seen);
		else if (o instanceof java.util.Properties) {
			java.util.Properties p = (java.util.Properties) o;
			for (String[] k : TASK_STORES) {
				String path = p.get(k[0]) instanceof String ? ((String) p.get(k[0])).trim() : "";
				if (path.equals("")) continue;
				// An ENCRYPT: path is decrypted, up to 10 layers.
				for (int x = 0; x < 10 && path.toUpperCase().startsWith("ENCRYPT:"); x++) path = taskPassword(path.substring("ENCRYPT:".length()));
				String label = what + ", " + k[3] + (p.getProperty("name", "").equals("") ? "" : " " + p.getProperty("name", ""));
				// The example name comes from FipsKeyStores.copyOf, so it shows the exact copy
				// name FIPS mode looks for.
				if (path.indexOf("{") >= 0) { notes.add(label + ": " + path + " is made from variables when the task runs; put a BCFKS copy beside each file it names (" + FipsKeyStores.copyOf("X.jks") + " for X.jks), made with this command on a copy."); continue; }
				if (path.toUpperCase().startsWith("FILE:")) path = new VRL(path).getPath();
				if (!seen.add(path)) continue;
				l.add(new String[] { label, path, p.getProperty(k[1], ""), p.getProperty(k[2], ""), "task" });
			}
			for (Object v : p.values()) if (v instanceof java.util.Vector || v instanceof java.util.Properties) taskKeys(v, what, l, seen);
		}
	}

	/**
	 * Empty gives "". If decrypting fails, the value is returned as it is, so a password stored in
	 * plain text still works.
	 */
	static String taskPassword(String stored) {
		if (stored == null || stored.equals("")) return "";
		try { return Common.encryptDecrypt(stored, false); } catch (Throwable t) { return stored; }
	}

	static void copy(String what, String path, String store_pass, String key_pass, java.security.Provider module) {
		try {
			if (path.toUpperCase().startsWith("FILE://")) path = path.substring(7); // absolute path
			if (path.indexOf("://") >= 0) {
				// A key store at a URL is not copied by this command.
				blockers.add(what + ": " + new VRL(path).safe() + " is at a URL. Put a BCFKS copy beside it by hand (" + FipsKeyStores.copyOf(path) + "), made with this command on a copy of the file.");
				return;
			}
			java.io.File f = new java.io.File(path);
			if (!f.isFile()) { blockers.add(what + ": there is no file " + path + "."); return; }
			String copy = FipsKeyStores.copyOf(path);
			byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
			String kind = FipsKeyStores.sniff(bytes);
			// All three cases end the copy here.
			if (copy.equals(path)) { // a name FIPS mode reads as it is: nothing to write
				if (kind.equals("BCFKS") || kind.equals("PEM")) notes.add(what + ": " + path + " is " + kind + " already; FIPS mode reads it as it is.");
				else if (kind.equals("")) blockers.add(what + ": " + path + " is not a key store this command knows.");
				else blockers.add(what + ": " + path + " holds " + kind + " under a name FIPS mode reads as it is, and FIPS mode does not read " + kind + ". Name the file .jks, .p12 or .pfx as its content is, point the setting at it, and run this command again."); return;
			}
			// An existing copy is not overwritten, so running the command again leaves earlier
			// copies as they are.
			if (new java.io.File(copy).exists()) { notes.add(what + ": " + copy + " is there already and was left as it is."); return; }
			// FIPS mode needs passwords of 14 characters or more.
			if (store_pass.length() < 14) { blockers.add(what + ": the password of " + path + " has " + store_pass.length() + " characters, and FIPS mode needs 14 or more. Give the key store a longer password (keytool -storepasswd, then the setting), and run this command again."); return; }
			// Any content other than PKCS12 is loaded as JKS. A wrong password throws here and
			// becomes a blocker.
			java.security.KeyStore src = java.security.KeyStore.getInstance(kind.equals("PKCS12") ? "PKCS12" : "JKS");
			src.load(new java.io.ByteArrayInputStream(bytes), store_pass.toCharArray());
			java.security.KeyStore dst = java.security.KeyStore.getInstance("BCFKS", module);
			// Loading from null makes a new, empty BCFKS store.
			dst.load(null, null);
			int keys = 0, certs = 0;
			for (String a : java.util.Collections.list(src.aliases())) {
				if (src.isKeyEntry(a)) {
					// A key that does not open with the key password is tried with the store's.
					String kp = key_pass;
					java.security.Key k = null;
					// The store password is tried only when the key password throws; if that
					// throws too, the whole copy fails.
					try { k = src.getKey(a, kp.toCharArray()); } catch (Exception e) { kp = store_pass; k = src.getKey(a, kp.toCharArray()); }
					// A short key password stops the copy with nothing written, even if earlier
					// entries were already added.
					if (kp.length() < 14) { blockers.add(what + ": the key " + a + " in " + path + " has a password of " + kp.length() + " characters, and FIPS mode needs 14 or more. Give it a longer one (keytool -keypasswd), and run this command again."); return; }
					// A key FIPS mode would not offer is copied anyway, with a note.
					Certificate[] chain = src.getCertificateChain(a);
					String weak = FipsKeyStores.weakness(chain);
					if (weak != null) notes.add(what + ": the key " + a + " is copied, but FIPS mode will not offer it: " + weak + ".");
					// Each key keeps the password that opened it, and the BCFKS file itself is
					// protected with the store password.
					dst.setKeyEntry(a, (java.security.PrivateKey) k, kp.toCharArray(), chain);
					keys++;
				} else if (src.isCertificateEntry(a)) { dst.setCertificateEntry(a, src.getCertificate(a)); certs++; }
			}
			write(dst, copy, store_pass);
			done.add(what + ": " + copy + " written from " + path + " (" + kind + "): " + keys + " key" + (keys == 1 ? "" : "s") + ", " + certs + " certificate" + (certs == 1 ? "" : "s") + ".");
		} catch (Throwable t) {
			blockers.add(what + ": " + path + " could not be copied: " + t);
		}
	}

	// A CN holds 64 characters at most: a longer host name gives its first label, cut to 64.
	static String commonName(String host) {
		if (host.length() <= 64) return host;
		int dot = host.indexOf('.');
		String s = dot > 0 ? host.substring(0, dot) : host;
		return s.length() <= 64 ? s : s.substring(0, 64);
	}

	// Where the prefs name builtin, FIPS mode serves a self-signed certificate of this
	// server's own from fips/builtin.bcfks; its password is derived from the key for stored
	// secrets (builtinPassword).
	static void builtin(java.security.Provider module) {
		String what = "the built-in certificate";
		try {
			String path = builtinStore();
			if (new java.io.File(path).exists()) { notes.add(what + ": " + path + " is there already and was left as it is."); return; }
			String pass = builtinPassword();
			if (pass == null) { blockers.add(what + ": the prefs name it, and FIPS mode serves a certificate of this server's own in its place. Its key store is protected with this server's own key for stored secrets, and this server has none: give it a key file (Preferences, Encryption, Stored Secrets) and run this command again."); return; }
			// The module's own random source serves key generation, the serial number and signing
			// alike.
			java.security.SecureRandom r = java.security.SecureRandom.getInstance("DEFAULT", module);
			java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA", module);
			g.initialize(3072, r);
			java.security.KeyPair kp = g.generateKeyPair();
			// The canonical host name names the certificate and the alias.
			String host = "localhost";
			// If the lookup fails, the name stays "localhost".
			try { host = java.net.InetAddress.getLocalHost().getCanonicalHostName(); } catch (Exception e) {}
			String cn = commonName(host);
			byte[] name = com.branevik.utils.pki.DistinguishedName.parse("CN=\"" + cn + "\", O=\"BraneVik, this server's own certificate for FIPS mode\"").getEncoded();
			// BigInteger(1, ...) reads the 16 random bytes as a positive number, so the serial
			// number is never negative.
			byte[] serial = new byte[16];
			r.nextBytes(serial);
			long now = System.currentTimeMillis();
			// Valid for 825 days, from an hour ago.
			com.branevik.utils.pki.CertificateBuilder b = new com.branevik.utils.pki.CertificateBuilder(name, new java.math.BigInteger(1, serial), new java.util.Date(now - 3600000L), new java.util.Date(now + 825L * 24 * 3600 * 1000), name, kp.getPublic());
			java.util.List<byte[]> sans = new java.util.ArrayList<byte[]>();
			sans.add(com.branevik.utils.pki.GeneralNames.dns(host));
			// When the CN was cut to the first label, that label is added as a DNS name as well.
			if (!cn.equals(host) && host.startsWith(cn + ".")) sans.add(com.branevik.utils.pki.GeneralNames.dns(cn));
			if (!host.equals("localhost")) sans.add(com.branevik.utils.pki.GeneralNames.dns("localhost"));
			sans.add(com.branevik.utils.pki.GeneralNames.ip("127.0.0.1"));
			b.addExtension("2.5.29.17", false, com.branevik.utils.pki.CertExtensions.subjectAltName(sans.toArray(new byte[0][])));
			b.addExtension("2.5.29.15", true, com.branevik.utils.pki.CertExtensions.keyUsage(0xA0)); // digitalSignature + keyEncipherment
			b.addExtension("2.5.29.37", false, com.branevik.utils.pki.CertExtensions.extendedKeyUsage("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"));
			// These algorithm bytes go both inside the TBS certificate and in the outer structure,
			// as X.509 requires the two to match.
			byte[] alg = com.branevik.utils.pki.SignatureAlgorithms.identifier("SHA256withRSA", kp.getPrivate());
			byte[] tbs = b.tbsCertificate(alg);
			java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA", module);
			s.initSign(kp.getPrivate(), r);
			s.update(tbs);
			// The certificate is assembled as SEQUENCE { tbsCertificate, algorithm, BIT STRING
			// signature }.
			byte[] der = com.branevik.utils.asn1.Der.sequence(tbs, alg, com.branevik.utils.asn1.Der.bitString(s.sign()));
			// Parsed back, so the store holds what the X.509 parser reads.
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
			java.security.KeyStore ks = java.security.KeyStore.getInstance("BCFKS", module);
			ks.load(null, null);
			// The alias is the lower-cased host name, and the key password is the same as the
			// store password.
			ks.setKeyEntry(host.toLowerCase(), kp.getPrivate(), pass.toCharArray(), new java.security.cert.Certificate[] { cert });
			new java.io.File(path).getParentFile().mkdirs();
			write(ks, path, pass);
			done.add(what + ": " + path + " written: a self-signed certificate of this server's own (CN=" + cn + (cn.equals(host) ? "" : ", " + host + " among its names") + ", RSA 3072, SHA-256, valid 825 days) that FIPS mode serves where the prefs say builtin. Browsers will warn about it as they do about any self-signed certificate: import one from a CA when you can.");
		} catch (Throwable t) {
			blockers.add(what + ": its stand-in could not be made: " + t);
		}
	}

	// Written to a temporary file, moved into place, then opened again as a check.
	static void write(java.security.KeyStore ks, String path, String pass) throws Exception {
		java.io.File tmp = new java.io.File(path + ".writing");
		try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) { ks.store(out, pass.toCharArray()); }
		try { java.nio.file.Files.setPosixFilePermissions(tmp.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")); } catch (Exception e) {}
		java.nio.file.Files.move(tmp.toPath(), new java.io.File(path).toPath());
		try (java.io.InputStream in = new java.io.FileInputStream(path)) {
			java.security.KeyStore check = java.security.KeyStore.getInstance(ks.getType(), ks.getProvider());
			check.load(in, pass.toCharArray());
		}
	}
}
