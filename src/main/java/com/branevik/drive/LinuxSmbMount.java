package com.branevik.drive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.garnolia.server.SmbServerConfig;

/**
 * SmbMount on Linux: mounts the drive's local SMB server (//127.0.0.1) with
 * mount.cifs from cifs-utils, directly as root and through pkexec otherwise.
 */
public class LinuxSmbMount extends SmbMount {

	static final String[] MOUNT_CIFS = { "/usr/sbin/mount.cifs", "/sbin/mount.cifs", "/usr/bin/mount.cifs", "/bin/mount.cifs" };
	static final String[] PKEXEC     = { "/usr/bin/pkexec", "/bin/pkexec", "/usr/local/bin/pkexec" };
	static final String[] UMOUNT     = { "/usr/bin/umount", "/bin/umount", "/usr/sbin/umount", "/sbin/umount" };
	/**
	 * Three minutes, so the user has time to answer pkexec's password dialog before the call gives
	 * up.
	 */
	static final long PKEXEC_TIMEOUT_MS = 180000l;
	static final String MOUNTS = "/proc/self/mounts";

	// pkexec used for the mount, or null as root; unmount goes the same way
	String pkexec;

	public LinuxSmbMount(DriveFs fs, DriveConfig cfg, DriveLog log) {
		super(fs, cfg, log);
	}

	@Override
	SmbServerConfig serverConfig() {
		return super.serverConfig().appleExtensions(false).readLeases(true);
	}

	@Override
	void mountVolume(String password) throws IOException {
		String helper = mountCifs();
		if (helper == null)
			throw new IOException("mount.cifs was not found: install cifs-utils (Debian and Ubuntu: apt install cifs-utils; Red Hat and Fedora: dnf install cifs-utils), then connect again.");

		// Without root the mount goes through pkexec, which asks for an
		// administrator's password
		pkexec = null;
		if (!isRoot()) {
			pkexec = find(PKEXEC);
			if (pkexec == null)
				throw new IOException("On Linux only root may mount a file system, and pkexec (polkit), which asks for an administrator's password to do it, was not found: install it (Debian and Ubuntu: apt install pkexec; Red Hat and Fedora: dnf install polkit), or start CrushMFTDrive as root, for example with sudo.");
		}

		// A null parent means the filesystem root, which cannot be a mount point.
		File want = new File(Drive.defaultMountPoint(cfg)).getAbsoluteFile();
		if (want.getParentFile() == null)
			throw new IOException("The drive cannot mount on " + want + ": choose another folder (drive_mount_path).");

		// Folders made here belong to the user who started the drive
		int[] owner = owner();
		makeFolder(want.getParentFile(), owner);
		// Only the parent is made canonical, so a symbolic link at the last name stays visible to
		// the check below.
		String p = new File(want.getParentFile().getCanonicalFile(), want.getName()).getPath();

		// A mount of ours left by an earlier run would hold the folder
		forgetStale(p);
		// After forgetStale, any mount still at p belongs to someone else, so the drive refuses
		// it.
		String[] held = mountAt(p);
		if (held != null)
			throw new IOException(p + " is already a mount point (" + held[0] + "): choose another folder (drive_mount_path).");

		// The mount point must be a real, empty folder
		makeFolder(new File(p), owner);
		// p has a canonical parent, so p differs from its own canonical path only when the last
		// name is a symbolic link.
		if (!new File(p).getCanonicalPath().equals(p))
			throw new IOException(p + " is a symbolic link: set drive_mount_path to the folder it points to.");
		// list() returns null when p is not a directory or cannot be read.
		String[] files = new File(p).list();
		if (files == null)
			throw new IOException(p + " is not a folder this process can use.");
		if (files.length > 0)
			throw new IOException(p + " is not empty: the drive mounts on an empty folder, and a mount would hide the files in it.");

		try {
			if (pkexec == null) {
				// PASSWD keeps the password off the command line
				LinkedHashMap<String, String> env = new LinkedHashMap<>();
				env.put("PASSWD", password);
				run(60000l, null, env, helper,
					"//127.0.0.1/" + share, p, "-o",
					options(owner));
			} else {
				File cred = credentials(password);
				try {
					run(PKEXEC_TIMEOUT_MS, null,
						pkexec, helper,
						"//127.0.0.1/" + share, p, "-o",
						"credentials=" + cred.getPath() + "," + options(owner));
				} finally {
					// Runs whether or not the mount succeeded, so the password file never outlives
					// the call.
					cred.delete();
				}
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into "null" instead of failing.
			String m = String.valueOf(e.getMessage()).trim();
			String h = hint(m);
			// A period goes between message and hint only when there is a hint and the message
			// lacks one; "mount error(1)" becomes "mount error(1). Mounting was not permitted:
			// ...".
			throw new IOException("Linux could not mount the drive: " + m + (h.equals("") || m.endsWith(".") ? "" : ".") + h);
		}

		// A zero exit status alone is not trusted; the mount table must show the mount.
		if (mountAt(p) == null) {
			try {
				// Best effort: drop whatever mount.cifs may have left
				umount(p, true);
			} catch (IOException e) {
			}
			throw new IOException("mount.cifs said the drive mounted, but it is not in " + MOUNTS + " at " + p + ".");
		}
		mount_point = p;
	}

	/**
	 * Mount options: the server's port and user, SMB 3.1.1 with NTLMSSP, a soft
	 * mount, and files owned by the given uid and gid.
	 */
	String options(int[] owner) {
		// forceuid and forcegid make every file appear owned by the starting user, and the
		// 0600/0700 modes hide the files from other local users.
		return "port=" + port
			+ ",username=crushftpdrive"
			+ ",sec=ntlmssp"
			+ ",vers=3.1.1"
			+ ",soft"
			+ ",uid=" + owner[0] + ",forceuid"
			+ ",gid=" + owner[1] + ",forcegid"
			+ ",file_mode=0600,dir_mode=0700"
			+ ",iocharset=utf8";
	}

	/**
	 * A hint that explains a mount failure to the user, or "" when none fits.
	 */
	static String hint(String m) {
		// Lowercased so matching ignores case. The first match wins, so the order of the checks
		// matters.
		m = m == null ? "" : m.toLowerCase();
		if (m.contains("authentication agent"))
			return " pkexec found no password dialog (a polkit authentication agent) in this session: connect from the desktop session, or start CrushMFTDrive as root, for example with sudo.";
		if (m.contains("dismissed") || m.contains("not authorized"))
			return " Linux mounts the drive only with an administrator's password, which pkexec did not get (the dialog was closed, or this user may not do it): connect again and enter one, or start CrushMFTDrive as root.";
		if (m.contains("cifs filesystem not supported") || m.contains("unknown filesystem type") || m.contains("no such device"))
			return " This Linux kernel has no SMB client (the cifs module): install your distribution's kernel modules package (Ubuntu: linux-modules-extra), then connect again.";
		// "error(1)" with its parenthesis does not match "error(13)" or similar codes.
		if (m.contains("error(1)") || m.contains("operation not permitted"))
			return " Mounting was not permitted: run CrushMFTDrive as root on the machine itself (in a container it needs CAP_SYS_ADMIN).";
		if (m.contains("error(79)") || m.contains("shared library"))
			return " This kernel most likely has no UTF-8 character set for its SMB client (the nls_utf8 module; dmesg says \"iocharset utf8 not found\"): install it (Ubuntu: apt install linux-modules-extra-$(uname -r)), then connect again.";
		return "";
	}

	@Override
	public boolean mounted() {
		String p = mount_point;
		if (p == null)
			return false;
		long now = System.currentTimeMillis();
		// Reads the mount table at most once every 2 seconds and answers from the cached result in
		// between.
		if (now - mounted_at < 2000l)
			return mounted_last;
		try {
			mounted_last = mountAt(p) != null;
		} catch (IOException e) {
			mounted_last = false;
		}
		mounted_at = now;
		return mounted_last;
	}

	/**
	 * Unmounts the drive and stops its SMB server. Through pkexec the unmount is
	 * lazy, so the password is asked once; as root a refused unmount falls back
	 * to a lazy one. The server keeps running until the client has logged off.
	 */
	@Override
	public boolean unmount() {
		String p = mount_point;
		if (p == null) {
			stopServer();
			return true;
		}
		boolean done = false;
		// Through pkexec only one lazy unmount is tried, so the password dialog appears once.
		if (pkexec != null) {
			try {
				if (mountAt(p) != null)
					umount(p, true);
				// Waits up to 30 seconds for the kernel's SMB client to log off from the server.
				done = clientLoggedOff(30000l);
				if (!done)
					log.info(p + " is detached; Linux logs off from the drive's SMB server once the programs using it let go of their files.");
			} catch (IOException e) {
				boolean still;
				try {
					still = mountAt(p) != null;
				} catch (IOException e2) {
					still = true;
				}
				String m = String.valueOf(e.getMessage()).toLowerCase();
				// An error counts as a failure only if p is still in the mount table; if it is
				// gone, the unmount happened anyway.
				if (still)
					log.error("The drive was not unmounted from " + p + ": " + e.getMessage() +
						(m.contains("dismissed") || m.contains("not authorized")
							? " (the administrator's password was not given: disconnect again and enter it in the password dialog)"
							: ""), null);
				else
					done = clientLoggedOff(30000l);
			}
		} else {
			try {
				umount(p, false);
				done = true;
			} catch (IOException e) {
				boolean still;
				try {
					still = mountAt(p) != null;
				} catch (IOException e2) {
					still = true;
				}
				if (!still) {
					log.info(p + " was already unmounted; waiting for Linux to log off from the drive's SMB server.");
					done = clientLoggedOff(30000l);
				} else {
					// Still in use: detach it instead
					log.info("Unmount of " + p + " was refused (" + e.getMessage() + "); detaching it. It goes once the programs using it let go of their files.");
					try {
						umount(p, true);
						done = clientLoggedOff(30000l);
					} catch (IOException e2) {
						log.info("Detaching " + p + ": " + e2.getMessage());
					}
				}
			}
		}
		// Stopping the server now would cut off programs that still have files open on the
		// detached mount.
		if (!done) {
			log.error("The drive could not be unmounted from " + p + "; its SMB server keeps running so the programs using it get their files. Close them, then quit.", null);
			return false;
		}
		mount_point = null;
		mounted_last = false;
		stopServer();
		return true;
	}

	@Override
	boolean unmountAsks() {
		// True only when the next unmount will show a pkexec password dialog.
		return pkexec != null && mount_point != null;
	}

	@Override
	String ejectHint() {
		return "close the programs that use it, then disconnect again.";
	}

	/**
	 * Removes a mount of ours that an earlier run left at p.
	 */
	void forgetStale(String p) {
		try {
			String[] m = mountAt(p);
			if (m == null || !isOurs(m)) return;
			log.info("Removing a mount left by an earlier run: " + p + " (" + m[0] + ")");
			umount(p, true);
		} catch (IOException e) {
			log.info("Could not remove the earlier mount at " + p + ": " + e.getMessage());
		}
	}

	/**
	 * Unmounts p, lazily if asked: directly as root, otherwise through pkexec.
	 */
	void umount(String p, boolean lazy) throws IOException {
		if (pkexec == null) {
			// As root, umount is found through PATH. Through pkexec, an absolute path from UMOUNT
			// is passed.
			if (lazy) run(30000l, null, "umount", "-l", p);
			else      run(30000l, null, "umount", p);
			return;
		}
		String u = find(UMOUNT);
		if (u == null)
			throw new IOException("umount was not found.");
		if (lazy) run(PKEXEC_TIMEOUT_MS, null, pkexec, u, "-l", p);
		else      run(PKEXEC_TIMEOUT_MS, null, pkexec, u, p);
	}

	static File credentials(String password) throws IOException {
		// Readable only by its owner, so the password stays off the command line
		Path f = Files.createTempFile("crushmftdrive-", ".cred",
			PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		// mount.cifs reads the credentials file as key=value lines.
		Files.write(f, ("password=" + password + "\n").getBytes(StandardCharsets.UTF_8));
		return f.toFile();
	}

	/**
	 * m is { source, mount point, type } as returned by mountAt.
	 */
	static boolean isOurs(String[] m) {
		return (m[2].equals("cifs") || m[2].equals("smb3"))
			&& m[0].startsWith("//127.0.0.1/");
	}

	static String[] mountAt(String p) throws IOException {
		return mountAt(new String(Files.readAllBytes(new File(MOUNTS).toPath()), StandardCharsets.UTF_8), p);
	}

	/**
	 * The last entry of the mount table at p, as source, mount point and type,
	 * or null when nothing is mounted there.
	 */
	static String[] mountAt(String table, String p) {
		// Later lines are mounted on top of earlier ones at the same path, so the last match is
		// the visible mount.
		String[] found = null;
		for (String line : table.split("\n")) {
			// Fields are separated by single spaces; a space inside a path appears as \040, so
			// splitting does not break paths.
			String[] f = line.split(" ");
			if (f.length >= 3 && unescape(f[1]).equals(p))
				found = new String[] { unescape(f[0]), unescape(f[1]), f[2] };
		}
		return found;
	}

	// The mount table writes special characters as \ and three octal digits
	static String unescape(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder b = new StringBuilder();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// Needs three octal digits after the backslash: "/mnt/a\040b" becomes "/mnt/a b". A
			// backslash not followed by them is kept as it is.
			if (c == '\\' && x + 3 < s.length() && s.substring(x + 1, x + 4).matches("[0-7]{3}")) {
				b.append((char)Integer.parseInt(s.substring(x + 1, x + 4), 8));
				x += 3;
			} else
				b.append(c);
		}
		return b.toString();
	}

	static boolean isRoot() {
		try {
			return run(10000l, null, "id", "-u").trim().equals("0");
		} catch (IOException e) {
			// Used only when id cannot be run.
			return System.getProperty("user.name", "").equals("root");
		}
	}

	static String mountCifs() {
		return find(MOUNT_CIFS);
	}

	/**
	 * Returns the first executable path, so the order of each array sets the preference.
	 */
	static String find(String[] paths) {
		for (String m : paths)
			if (new File(m).canExecute())
				return m;
		return null;
	}

	/**
	 * The uid and gid of the user who started the drive; under sudo, the user
	 * who ran sudo.
	 */
	static int[] owner() throws IOException {
		String u = System.getenv("SUDO_UID");
		String g = System.getenv("SUDO_GID");
		// Used only when both values are plain decimal numbers; otherwise the uid and gid come
		// from id.
		if (u != null && g != null && u.matches("[0-9]+") && g.matches("[0-9]+"))
			return new int[] { Integer.parseInt(u), Integer.parseInt(g) };
		return new int[] {
			Integer.parseInt(run(10000l, null, "id", "-u").trim()),
			Integer.parseInt(run(10000l, null, "id", "-g").trim()) };
	}

	static String home() {
		// Under sudo, the home of the user who ran sudo
		String user = System.getenv("SUDO_USER");
		if (user != null && !user.equals("") && !user.equals("root")) {
			try {
				String[] f = run(10000l, null, "getent", "passwd", user).split(":");
				// The sixth passwd field is the home directory, and it must be an absolute path.
				if (f.length >= 6 && f[5].startsWith("/"))
					return f[5];
			} catch (IOException e) {
			}
		}
		return System.getProperty("user.home");
	}

	/**
	 * Makes dir and its missing parents, giving each to owner where possible.
	 */
	void makeFolder(File dir, int[] owner) throws IOException {
		ArrayList<File> made = new ArrayList<>();
		// Walks up to the first existing ancestor and inserts at the front, so parents are made
		// before children.
		for (File f = dir; f != null && !f.exists(); f = f.getParentFile())
			made.add(0, f);
		for (File f : made) {
			// A folder that mkdir did not make but that now exists, for example one made at the
			// same moment by something else, still counts as made.
			if (!f.mkdir() && !f.isDirectory())
				throw new IOException("Could not make the folder " + f + ".");
			try {
				Files.setAttribute(f.toPath(), "unix:uid", owner[0]);
				Files.setAttribute(f.toPath(), "unix:gid", owner[1]);
			} catch (IOException | RuntimeException e) {
				log.debug("owner of " + f + ": " + e);
			}
		}
	}
}
