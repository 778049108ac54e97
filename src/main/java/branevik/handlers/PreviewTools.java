package branevik.handlers;

import com.branevik.client.File_U;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.content.ContentText;
import com.branevik.content.PdfText;

import branevik.server.ServerStatus;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The preview tools: finds them in folders fixed by the server, checks that only
 * a machine administrator could have put or changed them, keeps their fingerprint,
 * and turns what they make into JPEG previews. A tool that is turned on is used
 * only while it still hashes the way it did when it was turned on.
 */
public class PreviewTools
{
	/** The tools, in the order shown and prepared. */
	public static final String[] NAMES = { "magick", "gs", "ffmpeg", "ffprobe" };

	/** Guards against decompression bombs. */
	static final long MAX_PIXELS = 200_000_000L;
	/**
	 * Each side at most MAX_SIDE, and together at most MAX_PIXELS. Example: 20000 x 10000 passes,
	 * 20000 x 10001 does not.
	 */
	static final int MAX_SIDE = 1_000_000;
	/** The largest picture a tool may leave behind. */
	static final long MAX_OUT = 20L << 20;
	/** A PDF larger than this is not read in full just to count its pages; only the first page is made. */
	static final long PDF_INFO_MAX = 64L << 20;

	/** Checks already done this session: path, size, mtime and the hash it had. */
	static final Properties verified = new Properties();

	/** The folders the users' files point at, and when they were collected. */
	static List<String> vfsRoots = null; // protected-folder paths
	static long vfsRootsTime = 0;

	/** Tools already warned about this session, so the server log is not repeated for every preview. */
	static final Properties warned = new Properties();

	/** Versions already asked, by real path and fingerprint. */
	static final Properties versions = new Properties();

	/** The server-fixed folders to look in: never the OS search path, the working folder or $HOME. */
	static List<File> folders()
	{
		List<File> out = new ArrayList<>();
		if (Common.machine_is_windows())
		{
			File pf = new File(System.getenv("ProgramFiles") == null ? "C:\\Program Files" : System.getenv("ProgramFiles"));
			File[] kids = pf.listFiles();
			if (kids != null)
				for (int x = 0; x < kids.length; x++)
				{
					String n = kids[x].getName().toLowerCase(Locale.ROOT);
					if (n.startsWith("imagemagick-"))
						out.add(kids[x]);
					if (n.equals("ffmpeg"))
						out.add(new File(kids[x], "bin"));
					if (n.equals("gs"))
					{
						File[] gs = kids[x].listFiles();
						if (gs != null)
							for (int y = 0; y < gs.length; y++)
								out.add(new File(gs[y], "bin")); // one folder per Ghostscript version
					}
				}
			out.add(new File(pf, "WinGet\\Links")); // the winget alias folder
		}
		else if (Common.machine_is_x())
		{
			out.add(new File("/opt/homebrew/bin")); // Apple Silicon
			out.add(new File("/usr/local/bin"));    // Intel
			out.add(new File("/opt/local/bin"));    // MacPorts
		}
		else
		{
			out.add(new File("/usr/bin"));
			out.add(new File("/usr/local/bin"));
		}
		return out;
	}

	/** The exact places a tool is looked for, for the tools page to show where a missing tool was looked for. */
	static List<String> lookedFor(String name)
	{
		List<String> out = new ArrayList<>();
		if (Common.machine_is_windows())
		{
			String pf = System.getenv("ProgramFiles") == null ? "C:\\Program Files" : System.getenv("ProgramFiles");
			out.add(pf + (name.equals("magick") ? "\\ImageMagick-*\\" : name.equals("gs") ? "\\gs\\*\\bin\\" : "\\ffmpeg\\bin\\") + exe(name));
			out.add(pf + "\\WinGet\\Links\\" + exe(name));
		}
		else
		{
			List<File> folders = folders();
			for (int x = 0; x < folders.size(); x++)
				out.add(new File(folders.get(x), exe(name)).getPath());
		}
		return out;
	}

	/** The file name to look for: exe on Windows, and gs is really gswin64c. */
	static String exe(String name)
	{
		if (!Common.machine_is_windows())
			return name;
		return name.equals("gs") ? "gswin64c.exe" : name + ".exe";
	}

	/**
	 * Whether a real file is a program and should be used as one: it must be a
	 * program on its own - not a script, by its ending or by a shebang - it must not
	 * be in a folder the server or its users write to, and no part of its path may
	 * be changeable by anyone but a machine administrator. Returns "" when it is
	 * allowed, otherwise says why not.
	 */
	public static String trustProblem(java.nio.file.Path real)
	{
		try
		{
			if (!java.nio.file.Files.isRegularFile(real))
				return "not a file";
			String n = real.getFileName().toString().toLowerCase(Locale.ROOT);
			// A script, whatever its content.
			String[] scripts = { ".sh", ".bat", ".cmd", ".ps1", ".vbs", ".js", ".py", ".pl", ".rb" };
			for (int x = 0; x < scripts.length; x++)
				if (n.endsWith(scripts[x]))
					return "a script, not a program";
			byte[] h = new byte[4];
			try (java.io.InputStream in = java.nio.file.Files.newInputStream(real))
			{
				// A file shorter than four bytes cannot carry a program header.
				if (in.readNBytes(h, 0, 4) < 4)
					return "not a program";
			}
			if (h[0] == '#' && h[1] == '!')
				return "a script, not a program";
			int m = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
			boolean program = m == 0x7F454C46                                 //  ELF
					|| (h[0] == 'M' && h[1] == 'Z')                           //  PE
					|| m == 0xFEEDFACE || m == 0xFEEDFACF                     //  Mach-O 32/64
					|| m == 0xCEFAEDFE || m == 0xCFFAEDFE                     //  Mach-O 32/64, other byte order
					|| m == 0xCAFEBABE;                                       //  universal binary
			if (!program)
				return "not a program";
			List<String> inside = protectedFolders();
			for (int x = 0; x < inside.size(); x++)
				if (real.startsWith(java.nio.file.Paths.get(inside.get(x))))
					return "inside " + inside.get(x) + ", a folder the server or its users write";
			// Walks from the file up to the root: a folder anyone may change lets its content be
			// swapped, so every folder of the chain must pass as well as the file.
			for (java.nio.file.Path p = real; p != null; p = p.getParent())
			{
				String w = notTrusted(p);
				if (w != null)
					return p + " " + w;
			}
			return "";
		}
		catch (Exception e)
		{
			// A check that fails is a non-empty reason, so a tool that cannot be checked is
			// refused.
			return "could not be checked: " + e;
		}
	}

	/** Whether one path of the chain is changeable by someone it should not be: returns why, or null if it is fine. */
	static String notTrusted(java.nio.file.Path p) throws java.io.IOException
	{
		if (Common.machine_is_windows())
		{
			AclFileAttributeView v = java.nio.file.Files.getFileAttributeView(p, AclFileAttributeView.class);
			if (v == null)
				return "has no access list to check";
			return windowsNotTrusted(v.getOwner(), v.getAcl(), java.nio.file.Files.isDirectory(p), p.getParent() == null);
		}
		// The path is already real, and NOFOLLOW_LINKS reads the entry itself.
		PosixFileAttributes a = java.nio.file.Files.readAttributes(p, PosixFileAttributes.class, java.nio.file.LinkOption.NOFOLLOW_LINKS);
		String owner = a.owner().getName();
		// A group of administrators (root, wheel, admin) may write; any other group may not.
		String group = a.group().getName();
		boolean adminGroup = group.equals("root") || group.equals("wheel") || group.equals("admin");
		if (a.permissions().contains(PosixFilePermission.OTHERS_WRITE))
			return "can be changed by anyone";
		if (a.permissions().contains(PosixFilePermission.GROUP_WRITE) && !adminGroup)
			return "can be changed by the group " + group;
		// The write checks come first, so a file owned by root but writable by others is still
		// refused. On macOS the admin group may own a tool instead of root.
		if (owner.equals("root") || (Common.machine_is_x() && group.equals("admin")))
			return null;
		return "is owned by " + owner + ", not root or an administrator";
	}

	/** The rights with which a folder or file can be changed. */
	static final AclEntryPermission[] WINDOWS_WRITE = { AclEntryPermission.WRITE_DATA, AclEntryPermission.APPEND_DATA,
			AclEntryPermission.WRITE_OWNER, AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE,
			AclEntryPermission.DELETE_CHILD };

	// The principals that may change System32: those are trusted as the system's own.
	static List<UserPrincipal> systemOwners = null;

	static boolean trustedPrincipal(UserPrincipal who)
	{
		// Judged by name, and by the principals that may change System32.
		return trustedPrincipal(who.getName()) || systemOwners().contains(who);
	}

	static synchronized List<UserPrincipal> systemOwners()
	{
		if (systemOwners != null)
			return systemOwners;
		List<UserPrincipal> out = new ArrayList<>();
		try
		{
			String root = System.getenv("SystemRoot") == null ? "C:\\Windows" : System.getenv("SystemRoot");
			AclFileAttributeView v = java.nio.file.Files.getFileAttributeView(java.nio.file.Paths.get(root, "System32"), AclFileAttributeView.class);
			if (v != null)
			{
				out.add(v.getOwner());
				// Whoever holds a write right on System32 is counted as the system's own. The list
				// is made once and kept for the life of the process, even when reading it failed.
				for (AclEntry e : v.getAcl())
					if (e.type() == AclEntryType.ALLOW && !e.flags().contains(AclEntryFlag.INHERIT_ONLY))
						for (AclEntryPermission a : WINDOWS_WRITE)
							if (e.permissions().contains(a) && !out.contains(e.principal()))
								out.add(e.principal());
			}
		}
		catch (Exception e)
		{
		}
		systemOwners = out;
		return out;
	}

	static boolean trustedPrincipal(String name)
	{
		String n = name.toLowerCase(Locale.ROOT);
		// Names are matched without case, alone or after a backslash, so any domain or machine
		// prefix is accepted.
		return n.endsWith("\\administrators") || n.equals("administrators") || n.endsWith("\\system") || n.equals("system")
				|| n.endsWith("\\trustedinstaller") || n.equals("creator owner");
	}

	/**
	 * Windows: the owner must be trusted, and nobody else may hold a right that
	 * changes the file or folder. Returns why, or null.
	 */
	static String windowsNotTrusted(UserPrincipal owner, List<AclEntry> acl, boolean folder, boolean root)
	{
		if (!trustedPrincipal(owner))
			return "is owned by " + owner.getName();
		// On the top folder of a drive, others adding folders is not counted.
		AclEntryPermission[] w = WINDOWS_WRITE;
		// These words are indexed the same as WINDOWS_WRITE: keep both arrays in the same order.
		String[] file = { "write to it", "add to it", "take it over", "change its access list", "delete it", "delete it" };
		String[] dir = { "add files to it", "add folders to it", "take it over", "change its access list", "delete or rename it",
				"delete what is in it" };
		for (int x = 0; x < acl.size(); x++)
		{
			AclEntry e = acl.get(x);
			// Deny entries are skipped, as are inherit-only entries, which apply to what a folder
			// holds and not the folder. Trusted principals are skipped too.
			if (e.type() != AclEntryType.ALLOW || e.flags().contains(AclEntryFlag.INHERIT_ONLY) || trustedPrincipal(e.principal()))
				continue;
			for (int y = 0; y < w.length; y++)
				if (e.permissions().contains(w[y]) && !(folder && root && w[y] == AclEntryPermission.APPEND_DATA))
					return "can be changed by " + e.principal().getName() + " (it may " + (folder ? dir[y] : file[y]) + ")";
		}
		return null;
	}

	/** The folders the server or its users write: a tool there is never used. */
	static List<String> protectedFolders()
	{
		List<String> out = new ArrayList<>();
		String[] keys = { "crushmft.home", "crushmft.prefs", "crushmft.users", "crushmft.backup", "crushmft.plugins",
				"crushmft.web", "crushmft.stats", "crushmft.sync", "crushmft.search" };
		for (int x = 0; x < keys.length; x++)
			add(out, System.getProperty(keys[x]));
		try
		{
			add(out, ServerStatus.SG("previews_path"));
			// The local folders of every preview config.
			Vector configs = ServerStatus.VG("preview_configs");
			for (int x = 0; configs != null && x < configs.size(); x++)
			{
				Object list = ((Properties) configs.elementAt(x)).get("preview_folder_list");
				if (list instanceof Vector l)
					for (int y = 0; y < l.size(); y++)
					{
						Object o = l.elementAt(y);
						String url = o instanceof String ? (String) o : o instanceof Properties ? ((Properties) o).getProperty("url", "") : "";
						if (url.toUpperCase(Locale.ROOT).startsWith("FILE:"))
							add(out, new VRL(url).getPath());
					}
			}
		}
		catch (Exception e)
		{
		}
		out.addAll(vfsRoots());
		return out;
	}

	static void add(List<String> out, String dir)
	{
		if (dir == null || dir.trim().equals(""))
			return;
		try
		{
			// Links are resolved only where the path exists; a root folder is never added.
			java.nio.file.Path p = java.nio.file.Paths.get(dir).toAbsolutePath().normalize();
			if (java.nio.file.Files.exists(p))
				p = p.toRealPath();
			// A root folder is never added: every path starts with it, so it would refuse every
			// tool.
			if (p.getNameCount() == 0)
				return;
			out.add(p.toString());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Every folder the users' files point at with a file: URL, read from the user
	 * files under crushmft.users and kept for five minutes.
	 */
	@SuppressWarnings("unchecked")
	static synchronized List<String> vfsRoots()
	{
		// The folders found are kept for five minutes.
		if (vfsRoots != null && System.currentTimeMillis() - vfsRootsTime < 300_000L)
			return vfsRoots;
		List<String> out = new ArrayList<>();
		String users = System.getProperty("crushmft.users");
		if (users != null)
		{
			Pattern url = Pattern.compile("(?i)<url>\\s*file:/*([^<]*)</url>");
			try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(java.nio.file.Paths.get(users), 8))
			{
				java.util.Iterator<java.nio.file.Path> i = s.iterator();
				int files = 0;
				// At most 500000 files, 8 folders deep; files over 1 MiB are skipped.
				while (i.hasNext() && files < 500_000)
				{
					java.nio.file.Path p = i.next();
					if (!java.nio.file.Files.isRegularFile(p) || java.nio.file.Files.size(p) > (1L << 20))
						continue;
					files++;
					String text = new String(java.nio.file.Files.readAllBytes(p), StandardCharsets.UTF_8);
					if (text.indexOf("<url>") < 0 && text.indexOf("<URL>") < 0)
						continue;
					Matcher m = url.matcher(text);
					while (m.find())
					{
						String path = m.group(1).trim();
						// "C:" at the start is a Windows path. Any other path gets its leading
						// slash back and is URL-decoded.
						if (path.length() > 1 && path.charAt(1) == ':') // Windows spelling, already full
							add(out, path);
						else
							add(out, "/" + com.branevik.client.Common.url_decode(path));
					}
				}
			}
			catch (Exception e)
			{
				Log.log("PREVIEW", 1, e);
			}
		}
		vfsRoots = out;
		vfsRootsTime = System.currentTimeMillis();
		return out;
	}

	/** SHA-256 of a file - the one that makes a swapped tool noticeable. */
	public static String sha256(java.nio.file.Path p) throws Exception
	{
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		try (java.io.InputStream in = java.nio.file.Files.newInputStream(p))
		{
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0)
				md.update(b, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		byte[] d = md.digest();
		for (int x = 0; x < d.length; x++)
			sb.append(String.format("%02x", d[x] & 0xff));
		return sb.toString();
	}

	/** The hash of a tool, kept while its size and modification time stay the same. */
	static String fingerprint(java.nio.file.Path real) throws Exception
	{
		String key = real.toString();
		// The stamp ends with a colon so that one stamp cannot be the start of another: without
		// it, size 12 and mtime 3 ("12:3") would match a cached "12:34:..." entry.
		String stamp = java.nio.file.Files.size(real) + ":" + java.nio.file.Files.getLastModifiedTime(real).toMillis() + ":";
		String v = verified.getProperty(key, "");
		if (v.startsWith(stamp))
			return v.substring(stamp.length());
		String sum = sha256(real);
		verified.put(key, stamp + sum);
		return sum;
	}

	/** The tools turned on in the server settings, as a Vector of Properties. */
	static Vector settings()
	{
		Object value = ServerStatus.thisObj == null ? null : ServerStatus.server_settings.get("preview_tools");
		return value instanceof Vector ? (Vector) value : new Vector();
	}

	/** Whether a tool may be used without the sandbox. */
	public static boolean allowWithoutSandbox()
	{
		return ServerStatus.BG("preview_allow_without_sandbox");
	}

	/** Whether the user turned THIS path of a name on (no check, no hashing). */
	static boolean turnedOn(String name, String path)
	{
		Vector v = settings();
		for (int x = 0; x < v.size(); x++)
		{
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) v.elementAt(x);
			if (name.equals(t.getProperty("name")) && path.equals(t.getProperty("path", "")) && t.getProperty("enabled", "false").equals("true"))
				return true;
		}
		return false;
	}

	/**
	 * The tool that may be run now, or null with why in why[0]: turned on, in a
	 * server-fixed folder, passing trustProblem, still hashing as it did when
	 * turned on, and with a sandbox unless "run without the sandbox" is on.
	 */
	public static File tool(String name, String[] why)
	{
		Vector v = settings();
		for (int x = 0; x < v.size(); x++)
		{
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) v.elementAt(x);
			if (!name.equals(t.getProperty("name")) || !t.getProperty("enabled", "false").equals("true"))
				continue;
			File f = new File(t.getProperty("path", ""));
			boolean standard = false;
			List<File> folders = folders();
			for (int y = 0; y < folders.size(); y++)
				if (new File(folders.get(y), exe(name)).getPath().equals(f.getPath()))
					standard = true;
			if (!standard)
			{
				why[0] = f + " is not in a standard install folder (design/101 D10)";
				return null;
			}
			try
			{
				// The resolved path is what is checked, hashed and returned, so the file that is
				// run is the one that was checked.
				java.nio.file.Path real = f.toPath().toRealPath();
				String problem = trustProblem(real);
				if (!problem.equals(""))
				{
					why[0] = problem;
					return null;
				}
				// A recorded hash that is missing is "", which never matches the 64 hex digits of
				// a hash, so such an entry is refused.
				if (!fingerprint(real).equalsIgnoreCase(t.getProperty("sha256", "")))
				{
					why[0] = real + " changed since it was turned on (its fingerprint is not the one recorded): confirm it on the Preview page";
					return null;
				}
				// Without a sandbox the tool is refused unless "run without the sandbox" is on.
				String missing = PreviewSandbox.missing();
				if (!missing.equals("") && !allowWithoutSandbox())
				{
					why[0] = "there is no sandbox: " + missing + ". Previews are refused unless \"run without the sandbox\" is on";
					return null;
				}
				return real.toFile();
			}
			catch (Exception e)
			{
				why[0] = f + ": " + e;
				return null;
			}
		}
		why[0] = name + " is not turned on";
		return null;
	}

	/** The settings and the tool files last seen by the status. */
	static String statusSeen = "";
	static volatile String filesSeen = "";
	/** When the status was last made and when the tool folders were last looked at. */
	static long statusTime = 0, filesTime = 0;
	/** Only one status runs at a time: a call while one runs is skipped, not queued. */
	static volatile boolean statusRunning = false;
	/** Held while the flag is tested and set, so two callers cannot both start a status. */
	private static final Object statusLock = new Object();

	/** How often the tool folders are looked at for tools installed or removed. */
	static final long LOOK_EVERY = 15000;

	/** What render returns when a tool was refused. */
	public static final int REFUSED = -1;

	/**
	 * Whether the tool status is owed again: the settings changed, ten minutes
	 * passed, or the clock moved back.
	 */
	static boolean statusOwed(String settings, String settingsSeen, long sinceStatus)
	{
		// A negative time means the clock moved back; the status is made again instead of waiting
		// ten minutes.
		return !settings.equals(settingsSeen) || sinceStatus >= 600_000L || sinceStatus < 0;
	}

	/** Whether a look at the tool folders is due: every fifteen seconds, and also when the clock moved back. */
	static boolean lookDue(long sinceLook)
	{
		return sinceLook >= LOOK_EVERY || sinceLook < 0;
	}

	/**
	 * Starts the status in the background when it is due - never on the caller's
	 * thread. Between full statuses only the tool files are compared, and the
	 * status is made again when they changed.
	 */
	public static void statusIfDue()
	{
		// A status already running makes this a no-op. The flag is set before the worker starts
		// and cleared when it ends, or at once if it could not start.
		boolean owed;
		synchronized (statusLock)
		{
			if (statusRunning)
				return;
			long now = System.currentTimeMillis();
			// Includes the two settings so that changing either makes the status owed.
			String settings = settings().toString() + ServerStatus.SG("preview_allow_without_sandbox") + ServerStatus.SG("preview_tools_refresh");
			owed = statusOwed(settings, statusSeen, now - statusTime);
			if (!owed && !lookDue(now - filesTime))
				return;
			statusSeen = settings;
			// The ten-minute period counts from the last full status; the fifteen-second look counts
			// from any.
			if (owed)
				statusTime = now;
			filesTime = now;
			statusRunning = true;
		}
		try
		{
			Worker.startWorker(new Runnable()
			{
				public void run()
				{
					try
					{
						String files = toolFiles(folders());
						// No settings change and no file installed or removed: the last status
						// stands.
						if (!owed && files.equals(filesSeen))
							return; // nothing installed or removed: the status is as shown
						filesSeen = files;
						status();
					}
					finally
					{
						statusRunning = false;
					}
				}
			}, "PreviewTools:status");
		}
		catch (Exception e)
		{
			statusRunning = false;
		}
	}

	/** Which tool files sit in the fixed folders, with their size and modification time. */
	static String toolFiles(List<File> folders)
	{
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < NAMES.length; x++)
			for (int y = 0; y < folders.size(); y++)
			{
				File f = new File(folders.get(y), exe(NAMES[x]));
				if (f.exists())
					sb.append(f.getPath()).append('|').append(f.length()).append('|').append(f.lastModified()).append('\n');
			}
		return sb.toString();
	}

	public static String status()
	{
		StringBuilder sb = new StringBuilder("{\"sandbox\":\"");
		sb.append(json(PreviewSandbox.missing())).append("\",\"tools\":[");
		List<File> folders = folders();
		boolean first = true;
		boolean[] found = new boolean[NAMES.length];
		for (int x = 0; x < NAMES.length; x++)
			for (int y = 0; y < folders.size(); y++)
			{
				File f = new File(folders.get(y), exe(NAMES[x]));
				if (!f.exists())
					continue;
				found[x] = true;
				String real = "", sum = "", version = "", problem;
				try
				{
					java.nio.file.Path r = f.toPath().toRealPath();
					real = r.toString();
					problem = trustProblem(r);
					if (problem.equals(""))
					{
						// The version is asked once per path and fingerprint: a changed file is asked again.
						sum = fingerprint(r);
						// Keyed by real path and hash, so a changed file is asked again and an
						// unchanged one never.
						version = versions.getProperty(r + ":" + sum);
						if (version == null)
						{
							version = version(NAMES[x], r.toFile());
							versions.put(r + ":" + sum, version);
						}
					}
				}
				catch (Exception e)
				{
					problem = e.toString();
				}
				String[] why = { "" };
				// ready is what tool() says for the name, that is, the first entry turned on for
				// it, not necessarily the file on this row.
				boolean ready = tool(NAMES[x], why) != null;
				if (!first)
					sb.append(",");
				first = false;
				sb.append("{\"name\":\"").append(NAMES[x]).append("\",\"path\":\"").append(json(f.getPath()));
				sb.append("\",\"real\":\"").append(json(real));
				sb.append("\",\"problem\":\"").append(json(problem));
				// The hash is hex digits only and needs no escaping.
				sb.append("\",\"sha256\":\"").append(sum);
				sb.append("\",\"version\":\"").append(json(version));
				sb.append("\",\"warning\":\"").append(json(versionWarning(NAMES[x], version)));
				sb.append("\",\"on\":").append(turnedOn(NAMES[x], f.getPath()));
				sb.append(",\"ready\":").append(ready);
				sb.append(",\"why\":\"").append(json(ready ? "" : why[0])).append("\"}");
			}
		// The missing tools, with the places they were looked for.
		sb.append("],\"missing\":[");
		first = true;
		for (int x = 0; x < NAMES.length; x++)
			if (!found[x])
			{
				if (!first)
					sb.append(",");
				first = false;
				sb.append("{\"name\":\"").append(NAMES[x]).append("\",\"paths\":[");
				List<String> places = lookedFor(NAMES[x]);
				for (int y = 0; y < places.size(); y++)
					sb.append(y == 0 ? "" : ",").append("\"").append(json(places.get(y))).append("\"");
				sb.append("]}");
			}
		sb.append("]}");
		String s = sb.toString();
		try
		{
			ServerStatus.server_info.put("preview_tools_status", s);
		}
		catch (Exception e)
		{
		}
		return s;
	}

	/** Escapes a string for use inside a JSON string. */
	static String json(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int x = 0; x < s.length(); x++)
		{
			char c = s.charAt(x);
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	/** The first line a tool prints for its version, run the way previews are run, or "" when it fails. */
	static String version(String name, File tool)
	{
		File job = null;
		try
		{
			job = newJob();
			List<String> args = new ArrayList<>();
			args.add(name.equals("gs") ? "--version" : "-version");
			// Run the way previews are, in the sandbox when there is one, for at most 20 seconds.
			PreviewSandbox.Ran r = PreviewSandbox.run(tool, args, job, 20000, PreviewSandbox.missing().equals(""));
			String l = r.log.trim();
			int nl = l.indexOf('\n');
			return nl < 0 ? l : l.substring(0, nl);
		}
		catch (Exception e)
		{
			return "";
		}
		finally
		{
			delete(job);
		}
	}

	/** A warning when the printed version is older than the one asked for, otherwise "". */
	static String versionWarning(String name, String version)
	{
		// Takes the first "digits.digits" in the line. Example: "7.0.10" gives 7.0, which warns
		// for magick.
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version);
		if (!m.find())
			return "";
		int major = Integer.parseInt(m.group(1)), minor = Integer.parseInt(m.group(2));
		String v = m.group(0);
		if (name.equals("gs") && major < 10)
			return "Ghostscript " + v + " is old: update it to 10 or newer";
		if (name.equals("magick") && (major < 7 || (major == 7 && minor < 1)))
			return "ImageMagick " + v + " is old: update it to 7.1 or newer";
		if ((name.equals("ffmpeg") || name.equals("ffprobe")) && major < 6)
			return "ffmpeg " + v + " is old: update it to 6 or newer";
		return "";
	}

	/** The kind of a file by its first bytes, never by its name; null when it is none of these. */
	public static String type(byte[] h, int n)
	{
		if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF)
			return "jpeg";
		if (n >= 8 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G')
			return "png";
		if (n >= 4 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8')
			return "gif";
		// A CR2 is a TIFF with "CR" at offset 8; it goes its own way (the pictures the camera put in it).
		if (n >= 10 && h[0] == 'I' && h[1] == 'I' && h[2] == 42 && h[3] == 0 && h[8] == 'C' && h[9] == 'R')
			return "cr2";
		if (n >= 4 && ((h[0] == 'I' && h[1] == 'I' && h[2] == 42 && h[3] == 0) || (h[0] == 'M' && h[1] == 'M' && h[2] == 0 && h[3] == 42)))
			return "tiff";
		if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P')
			return "webp";
		if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'A' && h[9] == 'V' && h[10] == 'I')
			return "avi";
		if (n >= 4 && h[0] == '8' && h[1] == 'B' && h[2] == 'P' && h[3] == 'S')
			return "psd";
		if (n >= 5 && h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F' && h[4] == '-')
			return "pdf";
		// Movies by their signatures.
		if (n >= 4 && (h[0] & 0xff) == 0x1A && (h[1] & 0xff) == 0x45 && (h[2] & 0xff) == 0xDF && (h[3] & 0xff) == 0xA3)
			return "matroska"; // Matroska/WebM (EBML)
		if (n >= 8 && (h[0] & 0xff) == 0x30 && (h[1] & 0xff) == 0x26 && (h[2] & 0xff) == 0xB2 && (h[3] & 0xff) == 0x75)
			return "asf"; // ASF/WMV
		// Only two bytes, so this test comes after the longer signatures.
		if (n >= 2 && h[0] == 'B' && h[1] == 'M')
			return "bmp";
		// ISO-BMFF (MP4/MOV/AVIF/HEIC/CR3): the brand in the ftyp box decides.
		if (n >= 12 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p')
		{
			String brand = new String(h, 8, 4, StandardCharsets.ISO_8859_1);
			if (brand.equals("heic") || brand.equals("heix") || brand.equals("heim") || brand.equals("heis") || brand.equals("hevc") || brand.equals("mif1") || brand.equals("msf1"))
				return "heic";
			if (brand.equals("avif") || brand.equals("avis"))
				return "avif";
			if (brand.equals("crx "))
				return "cr3"; // Canon RAW
			return "mov"; // MP4/M4V/MOV
		}
		if (n >= 4 && h[0] == 0 && h[1] == 0 && h[2] == 1 && (h[3] & 0xff) == 0xBA)
			return "mpeg"; // MPEG-PS
		if (n >= 4 && h[0] == 0 && h[1] == 0 && h[2] == 1 && (h[3] & 0xff) == 0xB3)
			return "mpegvideo"; // MPEG elementary video stream
		if (n >= 8)
		{
			String atom = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
			if (atom.equals("moov") || atom.equals("mdat") || atom.equals("wide") || atom.equals("free") || atom.equals("skip"))
				return "mov"; // a QuickTime file without ftyp
		}
		// head holds 512 bytes, so the second sync byte at 188 is within it.
		if (n >= 189 && h[0] == 'G' && h[188] == 'G')
			return "mpegts"; // MPEG-2 TS: sync byte every 188
		return null;
	}

	/** Still pictures, made with ImageMagick when the JDK cannot read them. */
	static boolean picture(String t)
	{
		// JPEG, PNG, GIF and BMP are here too, so ImageMagick makes them when the JDK cannot.
		return t.equals("jpeg") || t.equals("png") || t.equals("gif") || t.equals("bmp") || t.equals("tiff") || t.equals("webp") || t.equals("heic") || t.equals("avif") || t.equals("psd");
	}

	/** Movies, made with ffmpeg. */
	static boolean video(String t)
	{
		return t.equals("mov") || t.equals("matroska") || t.equals("avi") || t.equals("mpegts") || t.equals("asf") || t.equals("mpeg") || t.equals("mpegvideo");
	}

	/**
	 * A new job folder under the previews path's Preview/jobs/, in which a tool runs.
	 * It is open to all on Linux when the sandbox is there (the tool runs as another
	 * account), and only to the server's account otherwise.
	 */
	static File newJob() throws IOException
	{
		// previews_path is joined with no separator added, so it must end with one.
		File root = new File(ServerStatus.SG("previews_path") + "Preview/jobs/");
		root.mkdirs();
		File job = new File(root, Common.makeBoundary(12));
		// The name is random; mkdir fails for a name that exists, so a clash throws instead of
		// reusing a folder.
		if (!job.mkdir())
			throw new IOException("job folder " + job + " could not be made");
		if (!Common.machine_is_windows())
			java.nio.file.Files.setPosixFilePermissions(job.toPath(),
					java.nio.file.attribute.PosixFilePermissions.fromString(!Common.machine_is_x() && PreviewSandbox.missing().equals("") ? "rwxrwxrwx" : "rwx------"));
		return job.getCanonicalFile();
	}

	static void delete(File f)
	{
		if (f == null)
			return;
		// A link is removed itself; what it points at is never entered.
		File[] kids = java.nio.file.Files.isDirectory(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) ? f.listFiles() : null;
		if (kids != null)
			for (int x = 0; x < kids.length; x++)
				delete(kids[x]);
		// Contents are removed first: a folder that is not empty is not deleted.
		f.delete();
		// A <job>.sb beside the folder goes too.
		new File(f.getParentFile(), f.getName() + ".sb").delete();
	}

	/**
	 * The file a tool reads, inside the job folder: a hard link to the source
	 * where that works, a copy otherwise. On Linux with the sandbox it is always
	 * a copy, made readable for the tool's account.
	 */
	static File place(File src, File job, String ext) throws IOException
	{
		File in = new File(job, "in." + ext);
		// With the Linux sandbox the file must be readable by another account. A hard link shares
		// the source's permissions, so making it readable would change the source too; a copy is
		// made instead.
		boolean linuxSandbox = !Common.machine_is_x() && PreviewSandbox.missing().equals("");
		if (!linuxSandbox)
			try
			{
				// A hard link fails across file systems or where links are not supported; a copy
				// is made then.
				java.nio.file.Files.createLink(in.toPath(), src.toPath());
				return in;
			}
			catch (Exception e)
			{
			}
		java.nio.file.Files.copy(src.toPath(), in.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		if (linuxSandbox)
			in.setReadable(true, false);
		return in;
	}

	/**
	 * The ImageMagick policy in the job folder: every resource clamped, no
	 * delegates, no @file lists, only the picture coders read and only JPEG written.
	 */
	static void policy(File job) throws IOException
	{
		String p = "<policymap>\n"
				+ "  <policy domain=\"resource\" name=\"memory\" value=\"256MiB\"/>\n"
				+ "  <policy domain=\"resource\" name=\"map\" value=\"512MiB\"/>\n"
				+ "  <policy domain=\"resource\" name=\"disk\" value=\"1GiB\"/>\n"
				+ "  <policy domain=\"resource\" name=\"area\" value=\"128MP\"/>\n"
				+ "  <policy domain=\"resource\" name=\"width\" value=\"32KP\"/>\n"
				+ "  <policy domain=\"resource\" name=\"height\" value=\"32KP\"/>\n"
				+ "  <policy domain=\"resource\" name=\"time\" value=\"60\"/>\n"
				+ "  <policy domain=\"resource\" name=\"thread\" value=\"1\"/>\n"
				+ "  <policy domain=\"delegate\" rights=\"none\" pattern=\"*\"/>\n"
				+ "  <policy domain=\"path\" rights=\"none\" pattern=\"@*\"/>\n"
				+ "  <policy domain=\"coder\" rights=\"none\" pattern=\"*\"/>\n"
				+ "  <policy domain=\"coder\" rights=\"read\" pattern=\"{JPEG,PNG,GIF,BMP,TIFF,WEBP,HEIC,AVIF,PSD}\"/>\n"
				+ "  <policy domain=\"coder\" rights=\"read|write\" pattern=\"{JPEG}\"/>\n"
				+ "</policymap>\n";
		java.nio.file.Files.write(new File(job, "policy.xml").toPath(), p.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Makes the previews of a file: pictures the JDK reads are made without a tool,
	 * other pictures with ImageMagick, PDFs with Ghostscript, movies with ffmpeg,
	 * camera RAW files from the pictures the camera put in them, and documents as a
	 * page of their text. Returns the number of pages made, or REFUSED.
	 */
	public static int render(File src, int frames, Vector sizes, String destFile, long modified, PreviewWorker w) throws Exception
	{
		byte[] head = new byte[512];
		int n;
		try (java.io.InputStream in = new java.io.FileInputStream(src))
		{
			n = in.readNBytes(head, 0, head.length);
		}
		String type = type(head, n);
		if (type == null)
		{
			// Not a known picture, PDF or movie: a document with text, drawn as a page.
			BufferedImage img = textPage(src);
			if (img == null)
			{
				w.msg("Preview: not a picture, PDF, video or a document with text: " + src.getName());
				return 0;
			}
			write(img, sizes, destFile, 1, modified);
			return 1;
		}
		// The last size asked for is the one the tools make; sizes must not be empty.
		int[] wh = size(sizes.elementAt(sizes.size() - 1).toString());
		// Between 1 and 100 frames or pages.
		frames = Math.max(1, Math.min(frames, 100));
		// Pictures the JDK reads need no tool.
		if (type.equals("jpeg") || type.equals("png") || type.equals("gif") || type.equals("bmp"))
		{
			BufferedImage img = jdkRead(src, type, wh[0], wh[1]);
			if (img != null)
			{
				write(img, sizes, destFile, 1, modified);
				return 1;
			}
		}
		// Everything but the camera RAW files goes to a tool.
		if (!(type.equals("cr2") || type.equals("cr3")))
		{
			String[] why = { "" };
			
			File job = null;
			try
			{
				// In seconds, at least 10, with a blank value as 600. Example: "5" gives 10000 ms.
				// A value that is not a number throws out of render.
				long timeout = Math.max(10, Long.parseLong(w.prefs.getProperty("preview_wait_timeout", "600").trim().equals("") ? "600" : w.prefs.getProperty("preview_wait_timeout", "600").trim())) * 1000L;
				boolean sandbox = PreviewSandbox.missing().equals("");
				if (picture(type))
				{
					// Only the first frame is converted ([0]).
					File t = tool("magick", why);
					if (t == null)
						return refuse(w, "ImageMagick", why[0], src);
					job = newJob();
					policy(job);
					File in = place(src, job, type);
					// The coder is named on the command line, so ImageMagick does not guess it.
					String coder = type.equals("jpeg") ? "jpeg" : type;
					List<String> a = new ArrayList<>();
					// The same limits as the policy, on the command line too.
					String[] limits = { "-limit", "memory", "256MiB", "-limit", "map", "512MiB", "-limit", "disk", "1GiB",
							"-limit", "area", "128MP", "-limit", "width", "32KP", "-limit", "height", "32KP",
							"-limit", "time", "60", "-limit", "thread", "1" };
					for (int x = 0; x < limits.length; x++)
						a.add(limits[x]);
					// [0]: only the first frame or layer is read.
					a.add(coder + ":" + in.getName() + "[0]");
					// The trailing > shrinks only pictures larger than the size.
					String[] rest = { "-auto-orient", "-strip", "-thumbnail", wh[0] + "x" + wh[1] + ">",
							"-background", "white", "-alpha", "remove", "-alpha", "off", "-colorspace", "sRGB",
							"-quality", "85", "jpeg:out.jpg" };
					for (int x = 0; x < rest.length; x++)
						a.add(rest[x]);
					BufferedImage img = runFor(t, a, job, timeout, sandbox, w, src);
					if (img == null)
						return 0;
					write(img, sizes, destFile, 1, modified);
					return 1;
				}
				if (type.equals("pdf"))
				{
					// frames are pages here, no more than the PDF has; the resolution
					// is taken from the page size and the preview size asked for.
					File t = tool("gs", why);
					if (t == null)
						return refuse(w, "Ghostscript", why[0], src);
					// A PDF too large to read in full gets its first page only.
					PdfText.Info info = src.length() <= PDF_INFO_MAX ? ContentText.pdfInfo(java.nio.file.Files.readAllBytes(src.toPath())) : null;
					int pages = info == null ? 1 : Math.max(1, Math.min(frames, info.pages()));
					double longest = info == null ? 842 : Math.max(info.width(), info.height());
					// A whole number of dots per inch, between 10 and 600.
					int dpi = (int) Math.max(10, Math.min(600, Math.ceil(72.0 * Math.max(wh[0], wh[1]) / Math.max(1, longest))));
					int made = 0;
					for (int page = 1; page <= pages; page++)
					{
						// Each page gets a new job folder, and the previous one is removed first.
						// The last one is removed in finally.
						if (job != null)
							delete(job);
						job = newJob();
						place(src, job, "pdf");
						String[] a = { "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dNOPROMPT", "-dQUIET", "-sDEVICE=jpeg", "-dJPEGQ=85",
								"-dTextAlphaBits=4", "-dGraphicsAlphaBits=4", "-r" + dpi, "-dFirstPage=" + page, "-dLastPage=" + page,
								"-sOutputFile=out.jpg", "-f", "in.pdf" };
						BufferedImage img = runFor(t, Arrays.asList(a), job, timeout, sandbox, w, src);
						if (img == null)
							return made; // the pages made so far stay
						write(img, sizes, destFile, page, modified);
						made++;
					}
					return made;
				}
				if (video(type))
				{
					File probe = tool("ffprobe", why);
					// why[0] is overwritten here, so a refusal names ffmpeg's reason. A missing
					// ffprobe only costs the duration.
					File t = tool("ffmpeg", why);
					if (t == null)
						return refuse(w, "ffmpeg", why[0], src);
					// The file ending ffmpeg knows for the kind; the format itself is named with -f.
					String decode = type.equals("matroska") ? "mkv" : type.equals("mov") ? "mp4" : type;
					job = newJob();
					File in = place(src, job, decode);
					// The duration, to spread the frames over the movie; 0 when unknown.
					double duration = 0;
					if (probe != null)
					{
						String[] a = { "-v", "error", "-f", type, "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", in.getName() };
						PreviewSandbox.Ran r = PreviewSandbox.run(probe, Arrays.asList(a), job, timeout, sandbox);
						try
						{
							// Only the first word is read; text that is not a number leaves 0.
							duration = Double.parseDouble(r.log.trim().split("\\s+")[0]);
						}
						catch (Exception e)
						{
						}
					}
					// One frame per page, each from the middle of its share of the duration.
					int made = 0;
					for (int frame = 1; frame <= frames; frame++)
					{
						// Removed before each run, so a run that makes nothing cannot hand back
						// the previous frame.
						new File(job, "out.jpg").delete();
						// Each frame comes from the middle of its share. Example: 60 s and 3
						// frames give 10 s, 30 s and 50 s. With no duration every frame is taken
						// at 0.
						double at = duration > 0 ? duration * (frame - 0.5) / frames : 0;
						String[] a = { "-nostdin", "-hide_banner", "-v", "error", "-threads", "1", "-filter_threads", "1", "-protocol_whitelist", "file", "-f", type, "-ss", String.format(Locale.ROOT, "%.3f", at),
								"-i", in.getName(), "-an", "-sn", "-dn", "-frames:v", "1", "-vf",
								"scale=" + wh[0] + ":" + wh[1] + ":force_original_aspect_ratio=decrease", "-c:v", "mjpeg", "-q:v", "4", "-threads", "1", "-y", "out.jpg" };
						BufferedImage img = runFor(t, Arrays.asList(a), job, timeout, sandbox, w, src);
						if (img == null)
							return made;
						write(img, sizes, destFile, frame, modified);
						made++;
						if (duration <= 0)
							return made; // without a duration every frame would be the same
					}
					return made;
				}
				return 0;
			}
			finally
			{
				delete(job);
			}
		}
		// Camera RAW (CR2/CR3): the largest picture the camera put in the file.
		BufferedImage img = embeddedJpeg(src, wh[0], wh[1]);
		if (img == null)
		{
			w.msg("Preview: no picture the camera put in " + src.getName() + " could be read");
			return 0;
		}
		write(img, sizes, destFile, 1, modified);
		return 1;
	}

	/** A tool that is not used: said in the server log once per cause, and in the job's log every time. */
	static int refuse(PreviewWorker w, String tool, String why, File src)
	{
		String key = tool + ":" + why;
		if (!warned.containsKey(key))
		{
			warned.put(key, "");
			Log.log("SERVER", 0, "Preview: " + tool + " is not used: " + why);
		}
		w.msg("Preview: no " + tool + " for " + src.getName() + ": " + why);
		// REFUSED.
		return -1;
	}

	/**
	 * Runs a tool in the job folder and reads the out.jpg it made, if it ended
	 * well and the picture is not too large; otherwise says why in the job's log.
	 */
	static BufferedImage runFor(File tool, List<String> args, File job, long timeout, boolean sandbox, PreviewWorker w, File src) throws Exception
	{
		PreviewSandbox.Ran r = PreviewSandbox.run(tool, args, job, timeout, sandbox);
		File out = new File(job, "out.jpg");
		if (r.timedOut)
			w.msg("Preview: " + tool.getName() + " ran out of time on " + src.getName());
		// A timed-out run still gets here and is judged by its exit code and output. Output larger
		// than MAX_OUT (20 MiB) is not read.
		if (r.exit != 0 || !out.isFile() || out.length() == 0 || out.length() > MAX_OUT)
		{
			w.msg("Preview: " + tool.getName() + " made nothing for " + src.getName() + " (exit " + r.exit + "): " + r.log);
			return null;
		}
		// The 32768 limit means no subsampling for any output the limits allow; MAX_SIDE and
		// MAX_PIXELS still apply.
		return jdkRead(out, "jpeg", 1 << 15, 1 << 15);
	}

	/** A "WxH" size, each side between 16 and 4096; 800x800 when it cannot be read. */
	static int[] size(String s)
	{
		try
		{
			// Example: "640x480" gives 640 by 480, and "10x9000" gives 16 by 4096. Without an x
			// the substring throws, and 800x800 is used.
			int x = s.toLowerCase(Locale.ROOT).indexOf('x');
			return new int[] { Math.max(16, Math.min(4096, Integer.parseInt(s.substring(0, x).trim()))),
					Math.max(16, Math.min(4096, Integer.parseInt(s.substring(x + 1).trim()))) };
		}
		catch (Exception e)
		{
			return new int[] { 800, 800 };
		}
	}


	/**
	 * Reads a picture with the JDK: a size that is too large is refused before
	 * decoding, and a large picture is subsampled to about the size asked for.
	 * JPEGs are turned the way their EXIF says. Null when it cannot be read.
	 */
	static BufferedImage jdkRead(File f, String type, int maxW, int maxH)
	{
		try
		{
			try (javax.imageio.stream.ImageInputStream iis = javax.imageio.ImageIO.createImageInputStream(f))
			{
				if (iis == null)
					return null;
				java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(iis);
				if (!readers.hasNext())
					return null;
				javax.imageio.ImageReader r = readers.next();
				try
				{
					r.setInput(iis, true, true);
					int w = r.getWidth(0), h = r.getHeight(0);
					// Only the header has been read here; a picture over the limits is never
					// decoded.
					if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || (long) w * h > MAX_PIXELS)
						return null; // refused before the full decode
					javax.imageio.ImageReadParam p = r.getDefaultReadParam();
					// The factor is rounded down, so the decoded picture is never smaller than
					// asked. Example: 6000x4000 asked at 800x800 gives ratios 7.5 and 5, so s = 7
					// and the read is 857x572. fit then brings it down.
					int s = (int) Math.max(1, Math.floor(Math.max((double) w / maxW, (double) h / maxH)));
					if (s > 1)
						p.setSourceSubsampling(s, s, 0, 0);
					BufferedImage img = r.read(0, p);
					if (type.equals("jpeg"))
						img = orient(img, f);
					return img;
				}
				finally
				{
					r.dispose();
				}
			}
		}
		catch (Throwable e)
		{
			return null;
		}
	}



	/** The size of a source read for a text page, and the size of the page. */
	static final long TEXT_PAGE_MAX_BYTES = 20L << 20;
	static final int PAGE_W = 850, PAGE_H = 1100;
	/** How far into a camera RAW file pictures are looked for. */
	static final long RAW_SCAN_MAX = 256L << 20;

	/**
	 * A document with text drawn as a page: plain text and XML from the start of
	 * the file in a monospaced font, other documents from the text ContentText
	 * reads, with the file ending as a badge. Null when there is no text to show.
	 */
	static BufferedImage textPage(File src)
	{
		String name = src.getName();
		ContentText.Limits lim = new ContentText.Limits(TEXT_PAGE_MAX_BYTES, 8000, 0);
		String text, kind = "";
		boolean plain = false;
		try
		{
			ContentText.Result r = ContentText.read(src.toPath(), name, lim);
			kind = r.kind();
			// These kinds give no page: null.
			if (kind.equals("binary") || kind.equals("empty") || kind.equals("too-large") || kind.equals("photo") || kind.equals("unreadable"))
				return null;
			plain = kind.equals("text") || kind.equals("xml");
			if (plain)
			{
				// Only the start is read: more does not fit on the page.
				byte[] b;
				try (java.io.InputStream in = new java.io.FileInputStream(src))
				{
					b = in.readNBytes(16 * 1024);
				}
				text = new String(b, StandardCharsets.UTF_8);
				// The UTF-8 byte order mark is dropped so it is not drawn.
				if (text.startsWith("\uFEFF"))
					text = text.substring(1);
			}
			else
				text = r.text();
		}
		catch (Throwable e)
		{
			return null;
		}
		if (text == null || text.isBlank())
			return null;
		// The file ending, shown as a badge.
		String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT) : "";
		BufferedImage img = new BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, PAGE_W, PAGE_H);
		int margin = 70;
		if (!ext.equals(""))
		{
			g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 26));
			java.awt.FontMetrics fm = g.getFontMetrics();
			int bw = fm.stringWidth(ext) + 28, bh = fm.getHeight() + 10;
			g.setColor(new Color(0x3B6EC4));
			g.fillRoundRect(PAGE_W - margin - bw, 36, bw, bh, 12, 12);
			g.setColor(Color.WHITE);
			g.drawString(ext, PAGE_W - margin - bw + 14, 41 + fm.getAscent());
		}
		// plain text/xml in a monospaced font, other documents in a serif font
		g.setFont(new java.awt.Font(plain ? java.awt.Font.MONOSPACED : "Serif", java.awt.Font.PLAIN, plain ? 20 : 24));
		g.setColor(new Color(0x222222));
		java.awt.FontMetrics fm = g.getFontMetrics();
		int y = 120 + fm.getAscent(), maxWidth = PAGE_W - 2 * margin;
		for (String line : text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ').split("\n", -1))
		{
			line = line.replaceAll("\\p{Cntrl}", ""); // control characters are not drawn
			if (!plain)
				line = line.strip();
			if (line.equals(""))
				y += fm.getHeight() / (plain ? 1 : 2);
			else
				for (; !line.equals("") && y < PAGE_H - margin; y += fm.getHeight())
				{
					int cut = line.length(); // a line too wide is broken at a space, or else at a character
					// cut never goes below 1, so every pass draws at least one character and the
					// loop ends.
					while (cut > 1 && fm.stringWidth(line.substring(0, cut)) > maxWidth)
					{
						int space = line.lastIndexOf(' ', cut - 1);
						cut = space > 0 ? space : cut - 1;
					}
					g.drawString(line.substring(0, cut), margin, y);
					// Plain text keeps the leading spaces of the rest of the line.
					line = plain ? line.substring(cut) : line.substring(cut).stripLeading();
				}
		}
		g.dispose();
		return img;
	}

	/**
	 * The largest JPEG a camera put in a RAW file: every JPEG start (FF D8 FF)
	 * within RAW_SCAN_MAX bytes, at most 64, is asked for its size, and the
	 * largest one that can be read is returned. Null when none can.
	 */
	static BufferedImage embeddedJpeg(File f, int maxW, int maxH)
	{
		List<long[]> found = new ArrayList<>(); // { offset, 0 }
		try (java.io.InputStream in = new java.io.FileInputStream(f))
		{
			byte[] b = new byte[65536];
			int p1 = -1, p2 = -1, got;
			// Reads at most RAW_SCAN_MAX bytes. p1 and p2 carry the last two bytes over from one
			// read to the next, so a marker split across two 64 KB reads is still found.
			for (long base = 0; base < RAW_SCAN_MAX && found.size() < 64 && (got = in.read(b, 0, (int) Math.min(b.length, RAW_SCAN_MAX - base))) > 0; base += got)
				for (int x = 0; x < got && found.size() < 64; x++)
				{
					int c = b[x] & 0xff;
					if (p2 == 0xFF && p1 == 0xD8 && c == 0xFF)
						found.add(new long[] { base + x - 2, 0 });
					p2 = p1;
					p1 = c;
				}
		}
		catch (Exception e)
		{
			return null;
		}
		// The size of each one, from its header only.
		List<long[]> sized = new ArrayList<>();
		for (int g = 0; g < found.size(); g++)
		{
			long at = found.get(g)[0];
			try (javax.imageio.stream.ImageInputStream iis = new javax.imageio.stream.FileImageInputStream(f))
			{
				// The reader starts at the marker, so it sees that embedded JPEG as a whole file.
				iis.seek(at);
				java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReadersByFormatName("jpeg");
				if (!readers.hasNext())
					return null;
				javax.imageio.ImageReader r = readers.next();
				try
				{
					r.setInput(iis, true, true);
					int w = r.getWidth(0), h = r.getHeight(0);
					if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || (long) w * h > MAX_PIXELS)
						continue;
					sized.add(new long[] { at, (long) w * h });
				}
				finally
				{
					r.dispose();
				}
			}
			catch (Throwable e)
			{
			}
		}
		// Largest first; the first one that decodes is returned.
		sized.sort((a, b) -> Long.compare(b[1], a[1])); // largest first
		for (int g = 0; g < sized.size(); g++)
			try (javax.imageio.stream.ImageInputStream iis = new javax.imageio.stream.FileImageInputStream(f))
			{
				iis.seek(sized.get(g)[0]);
				java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReadersByFormatName("jpeg");
				javax.imageio.ImageReader r = readers.next();
				try
				{
					r.setInput(iis, true, true);
					int w = r.getWidth(0), h = r.getHeight(0);
					javax.imageio.ImageReadParam p = r.getDefaultReadParam();
					int s = (int) Math.max(1, Math.floor(Math.max((double) w / maxW, (double) h / maxH)));
					if (s > 1)
						p.setSourceSubsampling(s, s, 0, 0);
					BufferedImage img = r.read(0, p);
					if (img != null)
						return img;
				}
				finally
				{
					r.dispose();
				}
			}
			catch (Throwable e)
			{
			}
		return null;
	}

	/**
	 * Turns a decoded JPEG the way its EXIF orientation says: the JDK reader does
	 * not. On any error the picture is returned as it was.
	 */
	static BufferedImage orient(BufferedImage img, File f)
	{
		try
		{
			// EXIF sits at the start of a JPEG: only the first 256 KB are read.
			byte[] b = new byte[(int) Math.min(f.length(), 256 * 1024)];
			try (java.io.InputStream in = new java.io.FileInputStream(f))
			{
				in.readNBytes(b, 0, b.length);
			}
			Map<String, String> meta = ContentText.photoMeta(b);
			int o = Integer.parseInt(meta.getOrDefault("Orientation", "1"));
			if (o < 2 || o > 8)
				return img; // upright already, or not a valid orientation
			int w = img.getWidth(), h = img.getHeight();
			boolean swap = o >= 5; // 5 to 8 swap width and height
			// Entries are m00, m10, m01, m11, m02, m12. Example: 6 maps (x, y) to (h - y, x), so
			// the top-left corner goes to the top-right on a page h wide and w high.
			double[][] m = { null, null,
					{ -1, 0, 0, 1, w, 0 }, { -1, 0, 0, -1, w, h }, { 1, 0, 0, -1, 0, h }, // 2 mirror / 3 180 / 4 flip
					{ 0, 1, 1, 0, 0, 0 }, { 0, 1, -1, 0, h, 0 }, // 5 transpose / 6 90 clockwise
					{ 0, -1, -1, 0, h, w }, { 0, -1, 1, 0, 0, w } }; // 7 transverse / 8 90 counter-clockwise
			AffineTransform t = new AffineTransform(m[o][0], m[o][1], m[o][2], m[o][3], m[o][4], m[o][5]);
			BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = out.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
			g.drawImage(img, t, null);
			g.dispose();
			return out;
		}
		catch (Exception e)
		{
			return img;
		}
	}

	/** Every size asked for is made from one picture, as destFile/p<page>/<n>.jpg. */
	static void write(BufferedImage img, Vector sizes, String destFile, int page, long modified) throws IOException
	{
		File dir = new File_U(destFile + "/p" + page + "/");
		dir.mkdirs();
		for (int x = 0; x < sizes.size(); x++)
		{
			int[] wh = size(sizes.elementAt(x).toString());
			BufferedImage s = fit(img, wh[0], wh[1]);
			// Files are numbered from 1 in the order of sizes.
			File out = new File_U(destFile + "/p" + page + "/" + (x + 1) + ".jpg");
			jpeg(s, out);
			// The preview carries the source's modification time.
			if (modified > 0)
				out.setLastModified(modified);
		}
	}

	/** Fits a picture into a size, never enlarging, halving step by step for large reductions. */
	static BufferedImage fit(BufferedImage img, int maxW, int maxH)
	{
		// Capped at 1, so a picture smaller than the size is kept at its own size.
		double scale = Math.min(1.0, Math.min((double) maxW / img.getWidth(), (double) maxH / img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage cur = img;
		// Halves while the half is still at least the target. Example: 4000 wide to 800 goes 2000,
		// then 1000, then a last draw to 800. Each step loses less detail than one large
		// reduction.
		while (cur.getWidth() / 2 >= w && cur.getHeight() / 2 >= h)
			cur = draw(cur, cur.getWidth() / 2, cur.getHeight() / 2);
		return draw(cur, w, h);
	}

	static BufferedImage draw(BufferedImage src, int w, int h)
	{
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // transparent parts become white
		java.awt.Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}


	/** Writes a JPEG at quality 0.8. */
	static void jpeg(BufferedImage img, File out) throws IOException
	{
		javax.imageio.ImageWriter w = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
		try (javax.imageio.stream.ImageOutputStream os = javax.imageio.ImageIO.createImageOutputStream(out))
		{
			w.setOutput(os);
			javax.imageio.ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(0.8f);
			w.write(null, new javax.imageio.IIOImage(img, null, null), p);
		}
		finally
		{
			w.dispose();
		}
	}

	/**
	 * Removes the old command lines from a preview config. When the old command
	 * named ImageMagick or ffmpeg and that tool is not set up yet, it is turned on
	 * if it is found in a fixed folder and passes the checks (ffprobe with ffmpeg).
	 */
	public static void migrate(Properties config)
	{
		String[] keys = { "preview_command_line", "preview_movie_info_command_line", "preview_exif_get_command_line",
				"preview_exif_set_command_line", "preview_working_dir", "preview_environment" };
		String cmd = config.getProperty("preview_command_line", "");
		boolean had = false;
		for (int x = 0; x < keys.length; x++)
			if (config.remove(keys[x]) != null)
				had = true;
		if (had && ServerStatus.thisObj != null)
		{
			String lower = cmd.toLowerCase(Locale.ROOT);
			// "convert" counts as ImageMagick. ImageMagick is tested first, so a command naming
			// both gets magick.
			String name = lower.indexOf("magick") >= 0 || lower.indexOf("convert") >= 0 ? "magick" : lower.indexOf("ffmpeg") >= 0 ? "ffmpeg" : null;
			Log.log("SERVER", 0, "Preview: the command lines of a preview config are gone (design/101): \"" + cmd + "\"" + (name == null ? ", no tool turned on for it; choose one on the Preview page." : ", " + name + " is turned on if it is found and passes the checks."));
			if (name == null)
				return;
			// One migration at a time, so two configs migrated together do not both add the same
			// tool.
			synchronized (PreviewTools.class)
			{
				Vector v = settings();
				for (int x = 0; x < v.size(); x++)
					if (v.elementAt(x) instanceof Properties && name.equals(((Properties) v.elementAt(x)).getProperty("name")))
						return; // already set up
				List<File> folders = folders();
				for (int y = 0; y < folders.size(); y++)
				{
					File f = new File(folders.get(y), exe(name));
					if (!f.exists())
						continue;
					try
					{
						java.nio.file.Path real = f.toPath().toRealPath();
						if (!trustProblem(real).equals(""))
							continue;
						Properties t = new Properties();
						t.put("name", name);
						// The path as found in the fixed folder is stored, not the real one,
						// because tool() compares the stored path with the fixed folders. The hash
						// is of the real file.
						t.put("path", f.getPath());
						t.put("sha256", fingerprint(real));
						t.put("enabled", "true");
						v.addElement(t);
						// ffprobe is only taken from the same folder as ffmpeg.
						if (name.equals("ffmpeg"))
						{
							File p = new File(folders.get(y), exe("ffprobe"));
							if (p.exists() && trustProblem(p.toPath().toRealPath()).equals(""))
							{
								Properties pt = new Properties();
								pt.put("name", "ffprobe");
								pt.put("path", p.getPath());
								pt.put("sha256", fingerprint(p.toPath().toRealPath()));
								pt.put("enabled", "true");
								v.addElement(pt);
							}
						}
						// settings() returns a new empty Vector when none is stored, so the list
						// must be put back for the new entries to be kept.
						ServerStatus.server_settings.put("preview_tools", v);
						return;
					}
					catch (Exception e)
					{
						// The next folder is tried.
						Log.log("PREVIEW", 1, e);
					}
				}
			}
		}
	}

}
