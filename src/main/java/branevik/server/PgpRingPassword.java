package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.CrushKeyStore;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import branevik.handlers.Log;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * The password of the PGP key ring. A ring still under the password every server had (or none)
 * gets a random password of this server's own, kept in prefs.XML as pgp_keystore_pass, sealed with
 * this server's key for stored secrets where it has one. The ring as it was is copied to the backup
 * folder first.
 */
public class PgpRingPassword {
	/** The password every BraneVik server had for its key ring. */
	public static final String OLD = "branevik";

	/**
	 * A null, empty or default password all count as old, so a ring with no password at all is
	 * moved to a random one too.
	 */
	static boolean isOld(String pass) {
		return pass == null || pass.equals("") || pass.equals(OLD);
	}

	/**
	 * Runs the check on a worker thread, so the caller does not wait for it.
	 */
	public static void later(final String why) {
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					check(why);
				}
			}, "PGP key ring password (" + why + ")");
		} catch (Exception e) {
			// If the worker cannot start, this is only logged and no check runs.
			Log.log("SERVER", 0, e);
		}
	}

	/**
	 * Gives the ring a password of its own when pgp_keystore_pass still holds the old one, and
	 * otherwise makes sure the rings open with it and that it is stored sealed.
	 */
	public static synchronized void check(String why) {
		try {
			if (Common.dmz_mode)
				return;
			if (ServerStatus.thisObj == null || ServerStatus.thisObj.starting)
				return; // not while the server is still starting
			String url = ServerStatus.SG("pgp_keystore_url").trim();
			if (url.equals(""))
				return;
			// the encryption password is still the default one: leave the ring alone
			if (ServerStatus.BG("encryption_pass_needed") && new String(Common.encryption_password).equals(OLD))
				return;
			String stored = ServerStatus.SG("pgp_keystore_pass");
			String pass = ServerStatus.thisObj.common_code.decode_pass(stored);
			if (pass != null && pass.startsWith("(a stored secret")) {
				// the stored secret can not be opened here
				return;
			}
			if (isOld(pass))
				change(url, pass == null ? "" : pass, why);
			else {
				// Checks the rings with the plain password first. seal then only changes how that
				// password is stored.
				finish(url, pass);
				seal(stored, pass);
			}
		} catch (Throwable t) {
			Log.log("SERVER", 0, "PGP key ring: its password could not be checked (" + why + "): " + t);
			Log.log("SERVER", 1, t);
		}
	}

	/**
	 * Replication brought a ring under another server's password: that password becomes this
	 * server's pgp_keystore_pass, if it can be stored.
	 */
	public static synchronized void adopt(String pass) {
		try {
			if (pass == null || Common.dmz_mode)
				return;
			String held = ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass"));
			// Already held, so nothing is written.
			if (pass.equals(held))
				return;
			String stored = ServerStatus.thisObj.common_code.encode_pass(pass, "DES");
			// the password can only be kept if it reads back the same
			if (stored == null || !pass.equals(ServerStatus.thisObj.common_code.decode_pass(stored))) {
				Log.log("SERVER", 0,
						"PGP key ring: replication brought the ring under another server's password, and this"
								+ " server can not store that password now (in FIPS mode it needs a key of its own for stored secrets)."
								+ " Until it does, the ring does not open with pgp_keystore_pass: type a password of your own"
								+ " under General Settings of the PGP app on the other server, then the same one here.");
				return;
			}
			ServerStatus.server_settings.put("pgp_keystore_pass", stored);
			ServerStatus.thisObj.save_server_settings(false);
			Log.log("SERVER", 0,
					"PGP key ring: replication brought the ring under another server's password; this"
							+ " server's pgp_keystore_pass is now that password.");
		} catch (Throwable t) {
			Log.log("SERVER", 0, t);
		}
	}

	/** Moves the ring and its .deleted counterpart from the old password to a new random one. */
	static void change(String url, String old, String why) throws Exception {
		// both rings must open with the old password, or nothing is changed
		CrushKeyStore ring = null, del = null;
		try {
			// Both rings are read before anything is written. A wrong password on either one stops
			// the whole change. A missing ring comes back as null and is skipped later.
			ring = load(url, old);
			del = load(url + ".deleted", old);
		} catch (WrongPasswordException e) {
			Log.log("SERVER", 0, "PGP key ring: pgp_keystore_pass holds the password every BraneVik server had, and"
					+ " the ring at " + new VRL(url).safe() + " does not open with it. Nothing was changed. If another"
					+ " server shares this ring and gave it a password of its own: type a password of your own under General"
					+ " Settings of the PGP app on that server, then the same one here.");
			return;
		} catch (Exception e) {
			Log.log("SERVER", 0, "PGP key ring: the ring at " + new VRL(url).safe() + " could not be read ("
					+ e.getMessage() + "), so it keeps the password every BraneVik server had for now. It is tried"
					+ " again at the next start.");
			return;
		}
		String pass = newPassword();
		// the new password is only used if it can be stored and read back
		String stored = ServerStatus.thisObj.common_code.encode_pass(pass, "DES");
		// A password that does not decode back to itself would lock the ring, so nothing is
		// changed then.
		if (stored == null || !pass.equals(ServerStatus.thisObj.common_code.decode_pass(stored))) {
			Log.log("SERVER", 0,
					"PGP key ring: it still has the password every BraneVik server had, and this server can not store"
							+ " a new one now (in FIPS mode it needs a key of its own for stored secrets: Preferences,"
							+ " Encryption, Stored Secrets).");
			return;
		}
		// back up the rings before anything is written
		String backup = backup(url, ring != null, del != null);
		// Prefs are saved and confirmed on disk before the rings are rewritten. In the other
		// order, a failed save would leave the rings under a password kept nowhere.
		String prev = ServerStatus.SG("pgp_keystore_pass");
		ServerStatus.server_settings.put("pgp_keystore_pass", stored);
		ServerStatus.thisObj.save_server_settings(false);
		if (!onDisk(stored)) {
			// the new password did not reach prefs.XML: keep the old one
			ServerStatus.server_settings.put("pgp_keystore_pass", prev);
			Log.log("SERVER", 0, "PGP key ring: a password of its own could not be saved in prefs.XML, so the ring"
					+ " keeps the password every BraneVik server had. It is tried again at the next start.");
			return;
		}
		if (ring != null)
			AdminControls.savePGPKeystore(ring, false, pass, false);
		if (del != null)
			AdminControls.savePGPKeystore(del, false, pass, true);
		boolean sealed = Common.isSealedSecret(stored);
		Log.log("SERVER", 0, "PGP key ring: it had the password every BraneVik server had" + (old.equals("") ? " (none)" : "")
				+ "; it now has a random password of this server's own (" + why + "), kept in prefs.XML as"
				+ " pgp_keystore_pass" + (!sealed
						? ", in the old DES form: give the server a key of its own for stored secrets (Preferences, Encryption, Stored Secrets) to seal it."
						: ", sealed with this server's key for stored secrets.")
				+ (ring == null && del == null ? " There is no ring yet: the first key makes it with this password."
						: " The ring as it was: " + backup + ".")
				+ " Back up prefs.XML" + (sealed ? ", secret.key" : "") + " and the ring together: the ring alone can"
				+ " not be opened.");
	}

	/** Checks that both rings open with pgp_keystore_pass; a ring still under the old password
	 * is saved again under it. */
	static void finish(String url, String pass) throws Exception {
		// Pass 0 is the ring itself and pass 1 is its .deleted counterpart.
		for (int x = 0; x < 2; x++) {
			String u = x == 0 ? url : url + ".deleted";
			try {
				load(u, pass);
			} catch (WrongPasswordException e) {
				CrushKeyStore old = null;
				try {
					// Tries the same passwords isOld treats as old: the default one, then none.
					old = load(u, OLD);
				} catch (Exception ex) {
					try { // or with no password at all
						old = load(u, "");
					} catch (Exception ex2) {}
				}
				if (old == null) {
					Log.log("SERVER", 0, "PGP key ring: " + new VRL(u).safe() + " does not open with pgp_keystore_pass."
							+ " If another server shares this ring: type a password of your own under General Settings"
							+ " of the PGP app on that server, then the same one here. Otherwise put the ring back from"
							+ " the backup folder.");
					// Moves on so the .deleted ring is still checked.
					continue;
				}
				String backup = backup(url, x == 0, x == 1);
				AdminControls.savePGPKeystore(old, false, pass, x == 1);
				Log.log("SERVER", 0, "PGP key ring: " + new VRL(u).safe() + " still had the password every BraneVik"
						+ " server had, and now has this server's own (pgp_keystore_pass). The ring as it was: " + backup
						+ ".");
			} catch (Exception e) {
				Log.log("SERVER", 0, "PGP key ring: " + new VRL(u).safe()
						+ " could not be read to check its password: " + e.getMessage());
			}
		}
	}

	/** Stores pgp_keystore_pass sealed with this server's key for stored secrets, when it can. */
	static void seal(String stored, String pass) {
		if (Common.isSealedSecret(stored))
			return; // already sealed
		String sealed = ServerStatus.thisObj.common_code.encode_pass(pass, "DES");
		// The value must come out sealed and read back the same. Otherwise the stored form is left
		// unchanged.
		if (sealed == null || !Common.isSealedSecret(sealed) || !pass.equals(ServerStatus.thisObj.common_code.decode_pass(sealed)))
			return; // it can not be sealed here
		ServerStatus.server_settings.put("pgp_keystore_pass", sealed);
		ServerStatus.thisObj.save_server_settings(false);
		if (onDisk(sealed))
			Log.log("SERVER", 0, "PGP key ring: its password (pgp_keystore_pass) is now sealed with this server's key"
					+ " for stored secrets.");
		else
			ServerStatus.server_settings.put("pgp_keystore_pass", stored);
	}

	public static CrushKeyStore load(String url, String pass) throws Exception {
		VRL vurl = new VRL(url);
		GenericClient c = branevik.handlers.Common.getClient(
				branevik.handlers.Common.getBaseUrl(vurl.toString()), "PGP key ring password", new Vector<String>());
		if (vurl.getConfig() != null && vurl.getConfig().size() > 0)
			c.setConfigObj(vurl.getConfig());
		c.login(vurl.getUsername(), vurl.getPassword(), null);
		try {
			// Callers treat null as "no ring yet", not as an error.
			if (c.stat(vurl.getPath()) == null)
				return null; // no ring there
			CrushKeyStore ring = new CrushKeyStore();
			ring.setKeystorePassword(pass);
			InputStream fin = c.download(vurl.getPath(), 0L, -1L, true);
			try {
				// throws WrongPasswordException when the password does not open it
				ring.loadFromStream(fin, pass);
			} finally {
				fin.close();
			}
			// The returned ring holds pass as its password, whatever loading left in it.
			ring.setKeystorePassword(pass);
			return ring;
		} finally {
			// Logs out on every path, including a wrong password and a missing ring.
			c.logout();
		}
	}

	static String backup(String url, boolean ring, boolean del) throws Exception {
		String dir = System.getProperty("crushmft.backup") + "backup/";
		new File_S(dir).mkdirs();
		// one stamp for the pair
		String name = "pgp_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date())
				+ "_before_new_password";
		String said = "";
		if (ring) {
			copy(url, dir + name + ".keystore");
			said = "backup/" + name + ".keystore";
		}
		if (del) {
			copy(url + ".deleted", dir + name + ".keystore.deleted");
			// With both rings the result reads "backup/N.keystore and backup/N.keystore.deleted".
			// With one ring it names only that file.
			said = said + (said.equals("") ? "" : " and ") + "backup/" + name + ".keystore.deleted";
		}
		return said;
	}

	static void copy(String url, String to) throws Exception {
		VRL vurl = new VRL(url);
		GenericClient c = branevik.handlers.Common.getClient(
				branevik.handlers.Common.getBaseUrl(vurl.toString()), "PGP key ring password", new Vector<String>());
		if (vurl.getConfig() != null && vurl.getConfig().size() > 0)
			c.setConfigObj(vurl.getConfig());
		c.login(vurl.getUsername(), vurl.getPassword(), null);
		try {
			branevik.handlers.Common.streamCopier(c.download(vurl.getPath(), 0L, -1L, true),
					new java.io.FileOutputStream(new File_S(to)), false, true, true);
		} finally {
			c.logout();
		}
		try {
			// Owner read and write only. Where the file system has no POSIX permissions, the error
			// is ignored and the copy keeps its default rights.
			java.nio.file.Files.setPosixFilePermissions(new java.io.File(to).toPath(),
					java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
		} catch (Exception e) {
		}
	}

	/** Whether prefs.XML on disk holds the value. */
	static boolean onDisk(String sealed) {
		try {
			java.io.File prefs = new java.io.File(System.getProperty("crushmft.prefs", "./") + "prefs.XML");
			String text = new String(java.nio.file.Files.readAllBytes(prefs.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			// A plain substring test: the value counts as saved if its text appears anywhere in
			// the file.
			return text.indexOf(sealed) >= 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 57 characters. I, O, l, 0 and 1 are left out.
	 */
	static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	static String newPassword() {
		SecureRandom r = Fips.random();
		StringBuffer sb = new StringBuffer();
		// 32 picks from 57 characters give about 186 bits (32 × log2 57 ≈ 32 × 5.83).
		for (int x = 0; x < 32; x++)
			sb.append(CHARS.charAt(r.nextInt(CHARS.length())));
		return sb.toString();
	}
}
