package com.branevik.drive;

import java.io.File;
import java.io.IOException;

import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;

/**
 * Windows drive: a loopback SMB server mapped to a drive letter with
 * <code>net use</code>.
 */
public class WinSmbMount extends SmbMount {
	
	static final int MIN_BUILD = 26100;
	
	/**
	 * Set once the credential is written; forgetCredential deletes the credential only while this
	 * is true.
	 */
	volatile boolean credential_stored = false;
	
	public WinSmbMount(DriveFs fs, DriveConfig cfg, DriveLog log) {
		super(fs, cfg, log);
	}
	
	/**
	 * The running release, e.g. 10.0.26200.9713 is 26200. Zero when it cannot be
	 * told.
	 */
	static int windowsBuild() {
		// The ver output after '[' is reduced to digits and dots, so "[Version 10.0.26100.1234]"
		// gives the parts 10, 0, 26100 and 1234, and the third is returned. Any failure, or fewer
		// than three parts, returns zero.
		try {
			String v = run(10_000, null, "cmd", "/c", "ver");
			int b = v.indexOf('[');
			String[] parts = v.substring(b + 1).replaceAll("[^0-9.]", " ").trim().split("[ .]+");
			return parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}
	
	@Override
	String shareLabel() {
		// Colons and spaces are removed only for the test: "D:" becomes "D", a single character,
		// so the default label is used, while a longer name is returned as configured.
		String v = cfg.volume_name == null ? "" : cfg.volume_name.replace(":", "").trim();
		return v.length() <= 1 ? "CrushMFTDrive" : cfg.volume_name;
	}
	
	@Override
	SmbServerConfig serverConfig() {
		return super.serverConfig().appleExtensions(false).readLeases(true);
	}
	
	@Override
	void mountVolume(String password) throws IOException {
		// Only one letter followed by a colon, such as "E:", passes after upper-casing.
		String letter = Drive.defaultMountPoint(cfg).toUpperCase();
		if (!letter.matches("[A-Z]:")) {
			throw new IOException("The drive needs a drive letter, not " + letter + ".");
		}
		/* A mapping to the loopback server left by an earlier run is removed; any other holder blocks the letter */
		String held = WinNet.connection(letter);
		if (held != null) {
			if (!held.toLowerCase().startsWith("\\\\127.0.0.1\\")) {
				throw new IOException(letter + " is already used for " + held + ": choose another drive letter.");
			}
			log.info("Removing a mapping left by an earlier run: " + letter + " " + held);
			WinNet.cancel(letter, true);
		} else if (new java.io.File(letter + "\\").exists()) {
			throw new IOException(letter + " is already in use on this computer: choose another drive letter.");
		}
		// The credential is stored before net use runs and is removed again if the mapping fails.
		WinNet.storeCredential("127.0.0.1", "crushftpdrive", password);
		credential_stored = true;
		try {
			run(60_000, null, "net", "use", letter, "\\\\127.0.0.1\\" + share, "/TCPPORT:" + port, "/persistent:no");
		} catch (IOException e) {
			forgetCredential();
			String m = e.getMessage() == null ? "" : e.getMessage();
			String hint = (m.contains("1219") || m.contains("3227320331"))
					? " Another CrushMFTDrive, or another program, is already connected to an SMB server on 127.0.0.1: disconnect it, then connect again."
					: "";
			throw new IOException("Windows could not map " + letter + " to the drive: " + m + hint);
		}
		// mount_point is set only after net use succeeds, so after a failed mount mounted and
		// unmount see no letter.
		mount_point = letter;
	}
	
	@Override
	public boolean mounted() {
		String p = this.mount_point;
		if (p == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		// Results are cached for two seconds: a call 1500 ms after the last check returns the
		// stored answer without asking Windows.
		if (now - this.mounted_at < 2_000) {
			return this.mounted_last;
		}
		try {
			String held = WinNet.connection(p);
			this.mounted_last = held != null && held.toLowerCase().startsWith("\\\\127.0.0.1\\");
		} catch (IOException e) {
			this.mounted_last = false;
		}
		this.mounted_at = now;
		return this.mounted_last;
	}
	
	@Override
	public boolean unmount() {
		String p = mount_point;
		if (p != null) {
			try {
				// A plain cancel is tried first; the forced cancel, which closes open files, runs
				// only if that fails and the letter is still mapped.
				int rc = WinNet.cancel(p, false);
				if (rc != WinNet.NO_ERROR && WinNet.connection(p) != null) {
					/* Open files keep a mapping alive: close them */
					log.info("Unmapping " + p + " was refused (error " + rc + "); closing its open files.");
					rc = WinNet.cancel(p, true);
				}
				// Success is judged by whether the letter is still mapped, not by rc; while it is,
				// state is kept and the server keeps running.
				if (WinNet.connection(p) != null) {
					log.error("The drive could not be unmapped from " + p + " (error " + rc + "); its SMB server keeps running. Disconnect it in Explorer, then quit.", null);
					return false;
				}
			} catch (IOException e) {
				log.error("The drive could not be unmapped from " + p + ": " + e.getMessage(), null);
				return false;
			}
		}
		// Also reached when nothing was mapped, so the credential and the server are cleaned up
		// either way.
		mount_point = null;
		mounted_last = false;
		forgetCredential();
		stopServer();
		return true;
	}
	
	@Override
	String ejectHint() {
		return "disconnect it in Explorer.";
	}
	
	void forgetCredential() {
		if (!credential_stored) {
			return;
		}
		// The flag is cleared before deleting, so repeated calls attempt the delete only once and
		// a failed delete is only logged.
		credential_stored = false;
		try {
			WinNet.deleteCredential("127.0.0.1");
		} catch (IOException e) {
			log.debug("credential for 127.0.0.1: " + e);
		}
	}
	
	SmbServer server() {
		return server;
	}
}
