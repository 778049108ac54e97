package com.branevik.drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.StaticUserRegistry;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.share.StaticShareRegistry;

/**
 * macOS presentation of the drive: a loopback SMB server with a one-off password per mount, mounted through macOS's
 * own SMB client.
 */
public class SmbMount {

	static final String USER = "crushftpdrive";
	static final String NETBIOS = "CRUSHFTPDRIVE";
	static final String LOOPBACK = "127.0.0.1";
	/** How long an unmount may take before it is declared stuck. */
	static final long UNMOUNT_TIMEOUT_MS = 30000;
	/** How long a mounted() answer is reused. */
	static final long MOUNTED_CACHE_MS = 2000;
	/** How often the watched folders are checked for changes on the server. */
	static final long WATCH_POLL_MS = 5000;

	final DriveFs fs;
	final DriveConfig cfg;
	final DriveLog log;
	/** File ids shared by the share's file system instances. */
	final DriveSmbFs.Ids ids = new DriveSmbFs.Ids();

	SmbServer server;
	String share;
	int port;
	volatile String mount_point;

	volatile long mounted_at = 0;
	volatile boolean mounted_last = false;
	volatile Thread watcher;

	public SmbMount(DriveFs fs, DriveConfig cfg, DriveLog log)
	{
		this.fs = fs;
		this.cfg = cfg;
		this.log = (log == null) ? DriveLog.NONE : log;
	}

	/** The folder the drive is mounted at, or null before it is mounted. */
	public String mountPoint()
	{
		return mount_point;
	}

	public void mount() throws IOException
	{
		// The share name doubles as the volume label and as the key that mountLine, forgetStale
		// and breakLeases use to find this share.
		share = shareName(shareLabel());
		String password = password();

		/** Volume serial number, derived from the server URL. */
		long serial =
				(cfg.base_url.hashCode()) & 0xffffffffL;

		String label = share;
		StaticShareRegistry shares = new StaticShareRegistry();
		// Each file system instance made by this factory shares ids, label and serial. The serial
		// is the URL's hashCode read as unsigned 32 bits, so -1 becomes 4294967295.
		shares.add(share, () -> new DriveSmbFs(fs, ids, label, serial, log))
				.comment("CrushMFTDrive");

		/** The same user is accepted under each of these domains. */
		StaticUserRegistry users = new StaticUserRegistry();
		// The empty domain is one of the four; each entry gets its own copy of the password
		// characters.
		for(String domain : new String[] {"", "WORKGROUP", NETBIOS, "LOCALHOST"})
		{
			users.addUser(domain, USER, password.toCharArray());
		}

		server = new SmbServer(serverConfig(), shares, users);
		server.start();
		// Port 0 in serverConfig lets the system pick a free port, so the real port is only known
		// after start().
		port = server.port();
		log.info("SMB server for " + share + " on " + LOOPBACK + ":" + port);

		try
		{
			mountVolume(password);
		}
		catch(IOException | RuntimeException e)
		{
			// Without this a server with no mount would keep listening on loopback.
			stopServer();
			throw e;
		}

		mounted_last = true;
		// Seeding the cache makes mounted() answer true for the next 2 s without running mount.
		mounted_at = System.currentTimeMillis();

		/** Breaks the SMB leases on files that changed on the server. */
		fs.meta.file_changed = (local_path) -> {
			SmbServer s = server;
			int sent = (s == null) ? 0 : s.breakLeases(share, DriveSmbFs.toSmbPath(local_path));
			if(sent > 0) log.debug("smb: " + local_path + " changed on the server; broke " + sent + " lease(s)");
		};
		startWatcher();
	}

	/** The volume name that the share is named after. */
	String shareLabel()
	{
		return cfg.volume_name;
	}

	/** The options of the SMB server: loopback only, on a free port, without idle timeout, with Apple extensions, and
	    with the configured number of parallel requests. */
	SmbServerConfig serverConfig()
	{
		return SmbServerConfig.defaults()
				.bindAddress(LOOPBACK)
				.port(0)
				.netbiosName(NETBIOS)
				.idleTimeoutMs(0)
				.appleExtensions(true)
				.maxRequestsInFlight(cfg.parallel_requests);
	}

	/** Removes stale mounts of this share, then mounts the volume through macOS's SMB client. */
	void mountVolume(String password) throws IOException
	{
		forgetStale();
		// URLEncoder writes spaces as '+', which SMB URLs read literally, hence %20. A real '+'
		// cannot occur because shareName turns it into '_'.
		String url = "smb://" + LOOPBACK + ":" + port + "/" + URLEncoder.encode(share, "UTF-8").replace("+", "%20");
		String reported;
		try
		{
			reported = MacNetFs.mount(url, USER, password);
		}
		catch(IOException e)
		{
			throw new IOException("macOS could not mount the drive: " + e.getMessage());
		}

		/** The mount table has the last word; what the mount reported is the fallback. */
		mount_point = findMount(10000);
		if(mount_point == null) mount_point = reported;
		if(mount_point == null)
		{
			throw new IOException("macOS said the drive mounted, but it is not in the mount table.");
		}
	}

	/** Polls the watched folders for changes on the server, for as long as the watcher thread is current. */
	void startWatcher()
	{
		Thread t = new Thread(() -> {
			// A newer startWatcher or stopServer replaces watcher, so an old thread ends at its
			// next check even if the interrupt is missed.
			while(watcher == Thread.currentThread())
			{
				try
				{
					Thread.sleep(WATCH_POLL_MS);
				}
				catch(InterruptedException e)
				{
					return;
				}
				try
				{
					pollWatched();
				}
				catch(RuntimeException e)
				{
					log.debug("smb: watched folders: " + e);
				}
			}
		}, "CrushMFTDrive watched folders");
		t.setDaemon(true);
		watcher = t;
		t.start();
	}

	/** Checks the folders that clients watch: when the change time of a folder on the server is newer than the one
	    that was delivered before, its watches are notified. Folders whose change time cannot be read are skipped. */
	void pollWatched()
	{
		SmbServer s = server;
		if(s == null) return;
		for(Map.Entry<String, Long> e : s.watchedDirectories(share).entrySet())
		{
			long changed;
			try
			{
				changed = fs.folderChanged(DriveSmbFs.toDrive(e.getKey()));
			}
			catch(IOException ex)
			{
				continue;
			}
			// The map value is the change time last delivered; only a strictly newer time
			// notifies, so the same change is reported once.
			if(changed <= e.getValue()) continue;
			int n = s.notifyChanged(share, e.getKey());
			log.debug("smb: " + ((e.getKey().equals("")) ? "<share root>" : e.getKey()) + " changed on the server; told " + n + " watch(es)");
		}
	}

	/** Whether the drive is still in the mount table; the answer is reused for a short while. */
	public boolean mounted()
	{
		if(mount_point == null) return false;
		long now = System.currentTimeMillis();
		if(now - mounted_at < MOUNTED_CACHE_MS) return mounted_last;
		try
		{
			mounted_last = mountLine(run(10000, null, "/sbin/mount")) != null;
		}
		catch(IOException e)
		{
			mounted_last = false;
		}
		mounted_at = now;
		return mounted_last;
	}

	/** Unmounts the drive, forcing it if the plain unmount is refused, and then stops the SMB server. If even the
	    forced unmount does not succeed, the SMB server is kept running. Returns whether the mount point was given up. */
	public boolean unmount()
	{
		String p = mount_point;
		if(p == null)
		{
			stopServer();
			return true;
		}

		boolean done = false;
		boolean gone = false;
		try
		{
			// The plain unmount comes first and -f only if it is refused. Either way, an error
			// saying the volume is not mounted counts as already gone, not as a failure.
			run(UNMOUNT_TIMEOUT_MS, null, "/sbin/umount", p);
			done = true;
		}
		catch(IOException e)
		{
			if(notMounted(e))
			{
				gone = true;
			}
			else
			{
				log.info("Unmount of " + p + " was refused (" + e.getMessage() + "); forcing it.");
				try
				{
					run(UNMOUNT_TIMEOUT_MS, null, "/sbin/umount", "-f", p);
					done = true;
				}
				catch(IOException e2)
				{
					if(notMounted(e2))
					{
						gone = true;
					}
					else
					{
						log.info("Forced unmount of " + p + ": " + e2.getMessage());
					}
				}
			}
		}

		/** The volume is already gone; the server is only stopped once macOS has logged off from it. */
		if(gone)
		{
			log.info(p + " was already unmounted; waiting for macOS to log off from the drive's SMB server.");
			// macOS can keep its SMB session after the volume is gone. Stopping the server under
			// it is what the log message below warns can hang the volume.
			done = clientLoggedOff(UNMOUNT_TIMEOUT_MS);
		}

		if(!done)
		{
			log.error("The drive could not be unmounted from " + p + "; its SMB server keeps running so the volume does not hang. Eject it in the Finder, then quit.", null);
			return false;
		}

		mount_point = null;
		mounted_last = false;
		stopServer();
		return true;
	}

	/** What to suggest when the unmount does not succeed. */
	String ejectHint()
	{
		return "eject it in the Finder.";
	}

	/** Whether unmounting asks the user first; it does not here. */
	boolean unmountAsks()
	{
		return false;
	}

	/** Whether an unmount error is the one that macOS gives when the volume has already been unmounted. */
	static boolean notMounted(IOException e)
	{
		// This matches text from the command output, which run returns as the exception message
		// because stderr is merged into stdout.
		return String.valueOf(e.getMessage()).indexOf("not currently mounted") >= 0;
	}

	/** Waits until no SMB client has a session on this server any more. */
	boolean clientLoggedOff(long wait_ms)
	{
		long end = System.currentTimeMillis() + wait_ms;
		while(true)
		{
			SmbServer s = server;
			if(s == null) return true;
			int sessions = 0;
			for(ServerConnection c : s.connections())
			{
				sessions += c.sessions().size();
			}
			if(sessions == 0) return true;
			if(System.currentTimeMillis() > end) return false;
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
				return false;
			}
		}
	}

	/** Stops the SMB server. */
	void stopServer()
	{
		// The callback and watcher are detached before the server stops, so no lease break or poll
		// reaches a stopping server.
		fs.meta.file_changed = null;
		Thread w = watcher;
		watcher = null;
		if(w != null) w.interrupt();
		SmbServer s = server;
		server = null;
		if(s != null) s.stop();
	}

	/** The mount line of the mount on this server, from the output of mount. */
	String mountLine(String table)
	{
		// The marker holds this run's port, so mounts from earlier runs on other ports do not
		// match.
		String marker = "@" + LOOPBACK + ":" + port + "/";
		for(String line : table.split("\n"))
		{
			if(line.indexOf(marker) >= 0 && line.indexOf(" on ") > 0) return line;
		}
		return null;
	}

	/** The mount point on a mount line from mount(8). This reads "... on /path (...)". */
	static String pointOf(String line)
	{
		int on = line.indexOf(" on ");
		// lastIndexOf takes the options group at the end of the line, so a mount point containing
		// " (" keeps its full path.
		int end = line.lastIndexOf(" (");
		if(on < 0 || end < on) return null;
		return line.substring(on + 4, end);
	}

	/** Waits for a mount from this server to show up in the mount table, and reports its mount point. */
	String findMount(long wait_ms) throws IOException
	{
		long end = System.currentTimeMillis() + wait_ms;
		while(true)
		{
			String line = mountLine(run(10000, null, "/sbin/mount"));
			if(line != null) return pointOf(line);
			if(System.currentTimeMillis() > end) return null;
			try
			{
				Thread.sleep(250);
			}
			catch(InterruptedException e)
			{
				return null;
			}
		}
	}

	/** Force-unmounts mounts of this share that an earlier run left behind and that belong to this user. */
	void forgetStale()
	{
		try
		{
			String me = System.getProperty("user.name", "");
			for(String line : run(10000, null, "/sbin/mount").split("\n"))
			{
				// Earlier runs used other ports, so any port matches here. The share name is
				// matched both raw and URL-encoded, and only mounts owned by the current user are
				// removed.
				if(!line.startsWith("//" + USER + "@" + LOOPBACK + ":")) continue;
				if(line.indexOf("/" + share + " on ") < 0 && line.indexOf("/" + URLEncoder.encode(share, "UTF-8").replace("+", "%20") + " on ") < 0) continue;
				if(line.indexOf("mounted by " + me + ")") < 0) continue;
				String p = pointOf(line);
				if(p == null) continue;

				log.info("Removing a mount left by an earlier run: " + p);
				try
				{
					// The server behind a stale mount is gone, so only the forced unmount is
					// tried.
					run(UNMOUNT_TIMEOUT_MS, null, "/sbin/umount", "-f", p);
				}
				catch(IOException e)
				{
					log.info("Could not remove " + p + ": " + e.getMessage());
				}
			}
		}
		catch(IOException e)
		{
			log.debug("mount table: " + e);
		}
	}

	/** A share name of at most 64 ASCII letters, digits, spaces, '-', '_' and '.', without leading or trailing dots;
	    other characters become '_'. */
	static String shareName(String volume)
	{
		StringBuilder b = new StringBuilder();
		String v = (volume == null) ? "" : volume.trim();
		for(int x = 0; x < v.length() && b.length() < 64; x++)
		{
			char c = v.charAt(x);
			b.append(((Character.isLetterOrDigit(c) && c < 128) || c == ' ' || c == '-' || c == '_' || c == '.') ? c : '_');
		}
		// Truncation to 64 happens before the trim and dot stripping, so the result can be
		// shorter. For example, "..Drive ü/.." becomes "Drive __" and "..." falls back to the
		// default.
		String s = b.toString().trim();
		while(s.startsWith(".")) s = s.substring(1);
		while(s.endsWith(".")) s = s.substring(0, s.length() - 1);
		return s.equals("") ? "CrushMFTDrive" : s;
	}

	/** A fresh random password for each mount, from an alphabet without look-alike characters. */
	static String password()
	{
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		SecureRandom r = new SecureRandom();
		StringBuilder b = new StringBuilder(32);
		// Each of the 32 characters is drawn from the 57-character alphabet above.
		for(int x = 0; x < 32; x++)
		{
			b.append(chars.charAt(r.nextInt(chars.length())));
		}
		return b.toString();
	}

	/** Runs an external program and returns its output. */
	static String run(long timeout_ms, String stdin, String... command) throws IOException
	{
		return run(timeout_ms, stdin, null, command);
	}

	/** Runs an external program and returns its output. */
	static String run(long timeout_ms, String stdin, Map<String, String> env, String... command) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder(command);
		if(env != null) pb.environment().putAll(env);
		// Merging stderr keeps error text in the output, which becomes the exception message.
		pb.redirectErrorStream(true);
		Process p = pb.start();

		// The stream is always closed, also with no stdin, so the program sees end of input at
		// once.
		try(OutputStream out = p.getOutputStream())
		{
			if(stdin != null) out.write(stdin.getBytes(StandardCharsets.UTF_8));
		}

		/** The output is read on its own thread, so that waiting for the process can time out. */
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try
			{
				int n;
				while((n = in.read(buf)) > 0)
				{
					synchronized(got)
					{
						got.write(buf, 0, n);
					}
				}
			}
			catch(IOException e)
			{
			}
		}, "CrushMFTDrive " + command[0]);
		reader.setDaemon(true);
		reader.start();

		boolean done;
		try
		{
			done = p.waitFor(timeout_ms, TimeUnit.MILLISECONDS);
			// The reader is joined only after a normal exit, to collect the last output. On
			// timeout the partial output is read and the process is killed.
			if(done) reader.join(2000);
		}
		catch(InterruptedException e)
		{
			p.destroyForcibly();
			throw new IOException(command[0] + " was interrupted");
		}
		String output;
		synchronized(got)
		{
			output = new String(got.toByteArray(), StandardCharsets.UTF_8).trim();
		}
		if(!done)
		{
			p.destroyForcibly();
			throw new IOException(command[0] + " did not finish within " + (timeout_ms / 1000) + " s");
		}
		if(p.exitValue() != 0)
		{
			// The program's own output is preferred as the message; the exit code is used only
			// when it printed nothing.
			throw new IOException((output.equals("")) ? command[0] + " failed (exit " + p.exitValue() + ")" : output);
		}
			return output;
	}
}
