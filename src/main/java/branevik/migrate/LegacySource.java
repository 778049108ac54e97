package branevik.migrate;

import java.io.File;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;
import java.net.URLDecoder;

public class LegacySource {

	public static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String m) {
			super(m);
		}
	}

	public File picked;
	/** The data folder: the .app bundle's parent, or the picked folder. */
	public File data;
	public File bundle; // for macOS .app, else null
	/** Where the application .jar is (Resources/Java, or data folder). */
	public File java_dir;
	public File jar;
	public File cwd; // launcher's working folder
	public File prefs_file;
	public String layout = "folder"; // folder | mac_app
	public String version = "";
	public String build = "";
	public int major = 0;
	public boolean dmz = false; // from the launchers
	public String memory = ""; // -Xmx from the launchers
	public String java = ""; // from the launchers, if said

	/** The -Dcrushftp.* properties the launchers set. */
	public final java.util.LinkedHashMap<String, String> dprops = new java.util.LinkedHashMap<String, String>();
	public final Vector<String> launch_files = new Vector<String>();

	/** Canonical paths, per destination kind. */
	public final java.util.LinkedHashMap<String, File> map = new java.util.LinkedHashMap<String, File>();
	/** Where a value is an address instead of a folder (PGP keystore, AS2 store). */
	public final java.util.LinkedHashMap<String, String> remote = new java.util.LinkedHashMap<String, String>();

	public Properties prefs = null;
	public final LegacyReader reader;

	LegacySource(LegacyReader reader) {
		this.reader = reader;
	}

	/**
	 * Read what has to be read, to know where everything is. The picked folder
	 * must not be the CrushMFT 27 folder, inside it or above it.
	 */
	public static LegacySource find(File picked, File v27, LegacyReader reader) throws Refused {
		LegacySource s = new LegacySource(reader);
		File p = LegacyReader.canon(picked);
		s.picked = p;
		if (!p.exists())
			throw new Refused("There is no folder " + p + ".");

		File v = LegacyReader.canon(v27);
		// Refused in both directions, so neither copy can contain the other.
		if (LegacyReader.under(p, v) || LegacyReader.under(v, p))
			throw new Refused(p + " is this CrushMFT 27 folder, inside it or above it. Pick the old copy's folder.");

		// which folder to read the old installation from
		if (p.getName().endsWith(".app"))
			s.bundle = p;
		else if (p.getPath().replace('\\', '/').endsWith("Contents/Resources/Java"))
			s.bundle = p.getParentFile().getParentFile().getParentFile();

		// For a picked Contents/Resources/Java folder, the bundle is three levels up and the data
		// folder is the bundle's parent.
		File data = s.bundle != null ? s.bundle.getParentFile() : p;
		// the picked folder may hold BraneVik.app instead of a BraneVik.jar
		if (s.bundle == null && !new File(data, "BraneVik.jar").isFile()
				&& new File(data, "BraneVik.app/Contents/Resources/Java/BraneVik.jar").isFile())
			s.bundle = new File(data, "BraneVik.app");
		s.data = data;

		if (s.bundle != null && new File(s.bundle, "Contents/Resources/Java/BraneVik.jar").isFile()) {
			s.layout = "mac_app";
			s.java_dir = new File(s.bundle, "Contents/Resources/Java");
			s.jar = new File(s.java_dir, "BraneVik.jar");
			s.cwd = s.java_dir;
		} else {
			// A bundle without the jar is read as a plain folder, so java_dir stays null.
			s.bundle = null;
			s.jar = new File(data, "BraneVik.jar");
			s.cwd = data;
		}

		if (new File(data, "CrushMFT.jar").isFile() || s.v27Release())
			throw new Refused(data + " is a CrushMFT 27 copy, not an older BraneVik.");

		reader.addRoot(data);

		// The launchers are read before prefs.XML is located, because a -Dcrushftp.prefs property
		// can move it.
		s.launch();

		// a launcher property says where prefs.XML is, else the data folder
		File prefs_dir = s.folder("prefs", data);
		s.prefs_file = new File(prefs_dir, "prefs.XML");
		// neither prefs.XML nor BraneVik.jar: not a BraneVik copy
		if (!s.prefs_file.isFile() && !s.jar.isFile())
			throw new Refused("There is no prefs.XML, BraneVik.jar or BraneVik.app in " + data
					+ ": that is not a BraneVik copy.");
		s.prefs = reader.props(s.prefs_file);

		s.version();
		s.resolve(prefs_dir);
		return s;
	}

	/** Whether release.txt names CrushMFT or a major version 27 to 29. */
	boolean v27Release() {
		File r = new File(data, "release.txt");
		if (!r.isFile())
			return false;
		try {
			String t = reader.text(r);
			return t.indexOf("product\tCrushMFT") >= 0
					|| Pattern.compile("(?m)^major\\t2[7-9]").matcher(t).find();
		} catch (Exception e) {
			// An unreadable release.txt is treated as an older copy.
			return false;
		}
	}

	// Every -Dcrushftp property that names a folder.
	public static final String[] PATH_PROPS = { "home", "users", "prefs", "plugins", "web", "backup", "stats",
			"sync", "search", "log", "s3_root", "previews" };

	public static boolean pathProp(String name) {
		for (String p : PATH_PROPS)
			if (p.equals(name))
				return true;
		return false;
	}

	/**
	 * A value is double-quoted, single-quoted or a bare run ending at whitespace, a quote or '<'.
	 * The '<' stop ends a value inside a plist such as <string>-Dcrushftp.users=/u</string> at
	 * "/u".
	 */
	static final java.util.regex.Pattern DPROP = Pattern
			.compile("-Dcrushftp\\.([a-zA-Z0-9_.]+)=(\"[^\"]*\"|'[^']*'|[^\\s\"'<]+)");
	static final java.util.regex.Pattern XMX = Pattern.compile("-Xmx(\\d+[kKmMgGtT]?)");
	/**
	 * Commented-out lines (#, ;, ::, or rem followed by a blank or line end) are removed first, so
	 * their settings never count. Only "rem" is matched case-insensitively.
	 */
	static final java.util.regex.Pattern COMMENT = Pattern
			.compile("(?m)^[ \\t]*(#|;|::|(?i:rem)(?=[ \\t]|$)).*$");

	void launch() {
		Vector<File> files = new Vector<File>();
		files.addElement(new File(data, "service/BraneVikService.ini"));
		files.addElement(new File(data, "BraneVik.command"));
		files.addElement(new File(data, "branevik_init.sh"));
		if (bundle != null)
			files.addElement(new File(bundle, "Contents/Info.plist"));
		if (reader.system) {
			files.addElement(new File("/Library/LaunchDaemons/com.branevik.BraneVik.plist"));
			for (File f : LegacyReader.list(new File("/etc/systemd/system"))) {
				if (f.getName().toLowerCase().startsWith("branevik"))
					files.addElement(f);
			}
			for (File f : LegacyReader.list(new File("/etc/init.d"))) {
				if (f.getName().toLowerCase().startsWith("branevik"))
					files.addElement(f);
			}
		}
		// On a system other than Windows and Mac, the Mac and Windows starters'
		// memory and Java are only used when nothing else says.
		String os = OsService.os();
		boolean unix = !os.equals("windows") && !os.equals("mac");
		String other_memory = "";
		String other_java = "";
		for (int x = 0; x < files.size(); x++) {
			File f = (File) files.elementAt(x);
			// Files larger than 1 MiB are skipped.
			if (!f.isFile() || f.length() > 1024 * 1024)
				continue;
			String t;
			try {
				t = reader.text(f);
			} catch (Exception e) {
				continue;
			}
			// keep only what belongs to this home
			if (!(LegacyReader.under(f, data) || (bundle != null && LegacyReader.under(f, bundle))
					|| t.indexOf(data.getPath()) >= 0))
				continue;
			launch_files.addElement(f.getPath());

			t = COMMENT.matcher(t).replaceAll("");
			java.util.regex.Matcher m = DPROP.matcher(t);
			while (m.find()) {
				String val = m.group(2);
				if (val.startsWith("\"") || val.startsWith("'"))
					val = val.substring(1, val.length() - 1);
				// A later file overwrites an earlier file's value for the same name. For memory
				// and Java, the first non-empty value wins instead.
				dprops.put(m.group(1), val);
			}
			String mem = "";
			m = XMX.matcher(t);
			if (m.find())
				mem = m.group(1);
			// without -Xmx, the memory a vm.heapsize setting gives
			java.util.regex.Matcher heap = Pattern
					.compile("(?m)^vm\\.heapsize\\.(?:max\\.percent|preferred)\\s*=\\s*(\\S+)").matcher(t);
			// Used only when there is no -Xmx. vm.heapsize.max.percent=50 gives "50%",
			// preferred=1024 gives "1024m", and preferred=2g stays "2g".
			if (mem.equals("") && heap.find()) {
				mem = heap.group(1)
						+ (heap.group(0).indexOf("percent") >= 0 ? "%" : (heap.group(1).matches("\\d+") ? "m" : ""));
			}
			java.util.regex.Matcher j = Pattern
					.compile("(?m)^(?:vm\\.location|JAVA|JAVA_HOME)\\s*=\\s*\"?([^\"\\n]+)").matcher(t);
			String jv = j.find() ? j.group(1).trim() : "";
			// On Linux and other Unix systems, a Mac or Windows starter's memory and Java are only
			// fallbacks, applied after the loop.
			if (unix && otherSystemsStarter(f)) {
				if (other_memory.equals(""))
					other_memory = mem;
				if (other_java.equals(""))
					other_java = jv;
			} else {
				if (memory.equals(""))
					memory = mem;
				if (java.equals(""))
					java = jv;
			}
			// -dmz counts only as a separate token, not as part of a longer word.
			if (Pattern.compile("(?i)(^|[\\s\"'=])-dmz(\\s|\"|'|$)").matcher(t).find())
				dmz = true;
		}
		if (memory.equals(""))
			memory = other_memory;
		if (java.equals(""))
			java = other_java;
	}

	static boolean otherSystemsStarter(File f) {
		final String n = f.getName();
		return n.equals("BraneVik.command") || n.equals("BraneVikService.ini") || n.endsWith(".plist");
	}

	/** The folder a launcher -Dcrushftp property names, else the default. */
	File folder(String name, File def) {
		String v = dprops.get(name);
		// Missing or blank gives the default, which may be null.
		if (v == null || v.trim().equals(""))
			return def;
		return resolveFile(v);
	}

	/** A path or file: address, resolved against the launcher's working folder. */
	public File resolveFile(String path) {
		String p = filePath(path);
		File f = new File(p);
		if (!f.isAbsolute())
			f = new File(cwd, p);
		return LegacyReader.canon(f);
	}

	/** A path with file: taken off and percent escapes decoded. */
	public static String filePath(String path) {
		String p = com.branevik.client.VRL.twoSlashes(path.trim());
		if (p.toLowerCase().startsWith("file:")) {
			p = p.substring("file:".length());
			boolean unc = p.startsWith("////");
			if (p.indexOf('%') >= 0) {
				try {
					// Plus signs become %2B first so that URLDecoder keeps them as '+' rather than
					// turning them into spaces. If decoding fails, the undecoded path is kept.
					p = URLDecoder.decode(p.replace("+", "%2B"), "UTF-8");
				} catch (Exception e) {
				}
			}
			// relative paths and drive letters stay as they are; others get one slash, or two for UNC
			String rest = p.replaceFirst("^/+", "");
			if (rest.startsWith(".")) {
				p = rest;
			} else if (rest.matches("^[A-Za-z]:.*")) {
				p = rest;
			} else {
				p = (unc ? "//" : "/") + rest;
			}
		}
		return p;
	}

	public static boolean isUrl(String v) {
		// The scheme must be 2 to 16 characters, so a drive path such as "C:/keys" is not a URL.
		// file: is never a URL.
		return v != null && v.matches("^[a-zA-Z][a-zA-Z0-9+.-]{1,15}://.*") && !v.toLowerCase().startsWith("file:");
	}

	public String pref(String key) {
		if (prefs == null)
			return "";
		Object o = prefs.get(key);
		// A missing or non-String value reads as "".
		return o instanceof String ? (String) o : "";
	}

	void resolve(File prefs_dir) {
		map.put("home", data);
		if (bundle != null)
			map.put("bundle", bundle);
		map.put("prefs", prefs_dir); // the folder prefs.XML is in

		// folders the launchers name, else where an installation kept them
		map.put("users", folder("users", new File(data, "users")));
		File backup_root = data;
		if (layout.equals("mac_app")) {
			File sys = new File("/Library/Application Support/BraneVik/");
			File own = new File(System.getProperty("user.home"), "Library/Application Support/BraneVik/");
			// For a Mac app that is not read system-wide, backup stays null and is mapped only if
			// a launcher property names it. The system folder is preferred, and it is also the
			// fallback when neither folder exists.
			backup_root = !reader.system ? null
					: sys.isDirectory() ? sys : (own.isDirectory() ? own : sys);
		}
		backup_root = folder("backup", backup_root);
		if (backup_root != null)
			map.put("backup", new File(backup_root, "backup"));
		File stats = folder("stats", data);
		map.put("stats", stats);
		map.put("sync", folder("sync", data));
		map.put("search", folder("search", data));
		map.put("web", new File(folder("web", data), "WebInterface"));

		// where the application loads plugins from, on a Mac copy from the jar's folder
		map.put("plugins", new File(folder("plugins", java_dir != null ? java_dir : data), "plugins"));

		String log = dprops.get("log");
		map.put("log", log != null ? resolveFile(log) : new File(data, "BraneVik.log"));

		String jobs = pref("jobs_location");
		// Without jobs_location, jobs sit beside prefs.XML.
		map.put("jobs", new File(jobs.equals("") ? prefs_dir : resolveFile(jobs), "jobs"));
		String temp = pref("temp_accounts_path");
		map.put("shares", temp.equals("") ? new File(data, "TempAccounts") : resolveFile(temp));
		String previews = pref("previews_path");
		map.put("previews", new File(previews.equals("") ? data : resolveFile(previews), "Preview"));
		String s3 = dprops.get("s3_root");
		// Without s3_root, s3 is relative to the launcher's working folder, not the data folder.
		map.put("s3", s3 != null ? resolveFile(s3) : new File(cwd, "s3"));

		// a PGP keystore or AS2 store at an address is kept as the address
		String pgp = pref("pgp_keystore_url");
		if (pgp.equals(""))
			pgp = "./pgp.keystore";
		if (isUrl(pgp))
			remote.put("pgp", pgp);
		else
			map.put("pgp", resolveFile(pgp));
		String as2 = pref("as2v2_store_path");
		if (isUrl(as2))
			remote.put("as2v2", as2);
		else
			map.put("as2v2", as2.equals("") ? new File(stats, "as2v2") : resolveFile(as2));

		// Every mapped folder becomes a readable root.
		for (String k : map.keySet())
			reader.addRoot(map.get(k));
	}

	static final java.util.regex.Pattern VERSION = Pattern
			.compile("^Version (\\d+)\\.(\\d+)(\\.\\d+)?");

	void version() {
		// the version string in the jar's ServerStatus class, then the build from the log
		byte[] b = jar.isFile() ? reader.zipEntry(jar, "branevik/server/ServerStatus.class") : null;
		if (b != null) {
			for (String s : utf8(b)) {
				java.util.regex.Matcher vm = VERSION.matcher(s);
				if (vm.find()) {
					version = vm.group(0).substring("Version ".length());
					break;
				}
			}
		}
		File log = dprops.get("log") != null ? resolveFile(dprops.get("log")) : new File(data, "BraneVik.log");
		// Only the last 4 MiB are read, and the last match there wins.
		String t = log.isFile() ? reader.tail(log, 4 * 1024 * 1024) : "";
		java.util.regex.Matcher m = Pattern.compile("Version (\\d+\\.\\d+(?:\\.\\d+)?)_(\\d+)")
				.matcher(t);
		String lv = "";
		String lb = "";
		while (m.find()) {
			lv = m.group(1);
			lb = m.group(2);
		}
		if (version.equals(""))
			version = lv;
		// The build is taken only when the log's last "Version x_y" matches the jar's version, or
		// when the version itself came from the log.
		if (!lv.equals("") && lv.equals(version))
			build = lb;
		java.util.regex.Matcher mm = Pattern.compile("^(\\d+)").matcher(version);
		// "10.4.1" gives major 10. With no version found, major stays 0.
		if (mm.find())
			major = Integer.parseInt(mm.group(1));
	}

	/** The class file's own UTF-8 constants. */
	static Vector<String> utf8(byte[] b) {
		Vector<String> v = new Vector<String>();
		try {
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
			if (in.readInt() != 0xcafebabe)
				return v;
			in.readUnsignedShort();
			in.readUnsignedShort();
			int n = in.readUnsignedShort();
			// Constant-pool indices run from 1 to count-1, and a long or double (tags 5 and 6)
			// takes two slots, hence the extra x++. An unknown tag stops the scan and returns the
			// strings read so far, because the next entry's size can't be known.
			for (int x = 1; x < n; x++) {
				int tag = in.readUnsignedByte();
				switch (tag) {
				case 1:
					v.addElement(in.readUTF());
					break;
				case 7:
				case 8:
				case 16:
					in.skipBytes(2);
					break;
				case 3:
				case 4:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
				case 18:
					in.skipBytes(4);
					break;
				case 5:
				case 6:
					in.skipBytes(8);
					x++;
					break;
				case 15:
					in.skipBytes(3);
					break;
				case 19:
				case 20:
					in.skipBytes(2);
					break;
				default:
					return v;
				}
			}
		} catch (Exception e) {
		}
		return v;
	}

	public String versionWords() {
		if (version.equals(""))
			return "unknown";
		// "10.4.1" with build "12" gives "10.4.1_12".
		return version + (build.equals("") ? "" : "_" + build);
	}
}
