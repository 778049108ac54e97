package branevik.handlers;

import branevik.update.Running;

import java.io.File;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Warns when this server is left running a build that is getting old.
 *
 * The build date is read from the build's own installed manifest (release.txt) - the build date signed with the release - falling back to the entry times
 * inside the running jar.
 */
public class StaleBuild {
	// The stale limit
	public static final int STALE_DAYS = 14;
	/**
	 * Milliseconds in a day (86,400,000). It is the unit for the age in days, the interval between
	 * logged warnings, and the one-day allowance for times slightly in the future.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	
	/**
	 * -1 means the date has not been read yet. 0 means it was read and is unknown, so a failed
	 * read is never retried.
	 */
	static long build_time = -1;
	static long last_logged = 0;

	/*
	 * Epoch milliseconds this build was built, read once.
	 */
	public static synchronized long buildTime() {
		// The method is synchronized, so concurrent first callers still read the build date only
		// once.
		if (build_time < 0) {
			build_time = readBuildTime();
		}
		return build_time;
	}

	/*
	 * The signed release date of the running version, else the newest entry time in the running jar, else 0.
	 */
	static long readBuildTime() {
		try {
			Running.init();
			branevik.update.VersionStore vs = new branevik.update.VersionStore(Running.home);
			// Prefers the manifest of the running version when the store holds that version
			// complete, else falls back to the top manifest.
			branevik.update.Manifest m = Running.version != null && vs.complete(Running.version) ? vs.manifest(Running.version) : vs.topManifest();
			String at = m.signedAt();
			if (at != null && !at.isEmpty()) {
				long t = java.time.Instant.parse(at).toEpochMilli();
				// sane range: positive and not from the future
				if (t > 0 && t < System.currentTimeMillis() + DAY_MS) {
					Log.log("SERVER", 1, "Build date of version " + m.version() + " (its signed release.txt): " + new java.util.Date(t));
					return t;
				}
			}
		} catch (Throwable e) {}
		// Any failure on the manifest path, including a bad timestamp, falls through to the jar
		// scan.
		try {
			CodeSource cs = StaleBuild.class.getProtectionDomain().getCodeSource();
			if (cs == null || cs.getLocation() == null) return 0;
			File jar = new File(cs.getLocation().toURI());
			// Classes loaded from a directory rather than a jar give no date.
			if (!jar.isFile()) return 0;
			long t = newestEntryTime(jar);
			Log.log("SERVER", 1, "Build date of " + jar.getName() + ": " + new java.util.Date(t));
			return t;
		} catch (Throwable e) {
			Log.log("SERVER", 1, "No build date for the stale build check: " + e);
			return 0;
		}
	}

	/*
	 * Newest zip entry time, ignoring times in the future
	 */
	static long newestEntryTime(File jar) throws Exception {
		long newest = 0;
		long limit = System.currentTimeMillis() + DAY_MS;
		ZipFile zf = new ZipFile(jar);
		try {
			for (Enumeration e = zf.entries(); e.hasMoreElements();) {
				long t = ((ZipEntry)e.nextElement()).getTime();
				// Entries dated more than a day ahead are skipped. A jar whose entries are all
				// like that yields 0, which counts as unknown.
				if (t > newest && t < limit) newest = t;
			}
		} finally {
			zf.close();
		}
		return newest;
	}

	/*
	 * Age in whole days, or -1 when the build date is unknown.
	 */
	public static long ageDays() {
		long t = buildTime();
		// An unknown date gives -1, which is below STALE_DAYS, so isStale stays false.
		if (t <= 0) return -1;
		// Integer division floors the result: 13 days and 23 hours gives 13, so the build is not
		// stale yet.
		return (System.currentTimeMillis() - t) / DAY_MS;
	}

	public static boolean isStale() {
		return ageDays() >= STALE_DAYS;
	}

	/*
	 * True when the build is stale and the site holds one of the listed permissions; logs the warning at most once a day.
	 */
	public static boolean warn(String site) {
		if (site == null) return false;
		// The site string only has to contain one of these bracketed permission names anywhere in
		// it.
		if (site.indexOf("(CONNECT)") < 0 && site.indexOf("(SERVER_VIEW)") < 0 && site.indexOf("(SERVER_EDIT)") < 0	&&
			site.indexOf("(UPDATE_RUN)") < 0
			)
			return false;

		if (!isStale()) return false;

		logOncePerDay();
		return true;
	}

	static synchronized void logOncePerDay() {
		// last_logged starts at 0, so the first stale warning is always logged.
		if (System.currentTimeMillis() - last_logged < DAY_MS) return;
		last_logged = System.currentTimeMillis();
		Log.log("SERVER", 0, lines()[0]);
	}

	/*
	 * The warning text, one line per array entry.
	 */
	public static String[] lines() {
		String app = Common.productName();
		String built = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(buildTime()));
		return new String[] {
			"WARNING: This " + app + " server has not been updated in " + ageDays() + " days. It runs a build from " + built + ".",
			"A server left this long without updates is at risk:",
			"AI tools now scan the internet around the clock for vulnerable servers and for new ways to break into them.",
			"This build is missing the bug fixes, security fixes and general performance improvements released since it was built.",
			"It is also missing the server hardening added since then against new threats.",
			"Please update " + app + " now. If this server cannot reach the update server, download the latest build and install it by hand."
		};
	}

	/*
	 * The warning as plain text.
	 */
	public static String text(String line_end) {
		String[] l = lines();
		// Relies on lines() returning exactly six entries: 0 and 1 plain, 2 to 4 bulleted, and 5
		// last with no line_end.
		String s = l[0] + line_end + l[1] + line_end;
		for (int x = 2; x < 5; x++)
			s += "* " + l[x] + line_end;
		return s + l[5];
	}

	/*
	 * The warning as an html box.
	 */
	public static String html() {
		String[] l = lines();
		String s = "<div id=\"stale-build-warning\" role=\"alert\"><table width=\"100%\" cellpadding=\"10\" cellspacing=\"0\" border=\"0\" bgcolor=\"#fdecea\"><tr><td>";
		s += "<details open><summary><font color=\"#b00020\"><b>" + esc(l[0]) + "</b></font></summary><font color=\"#4a1010\">" + esc(l[1]);
		for (int x = 2; x < 5; x++)
			s += "<br/>&bull; " + esc(l[x]);
		s += "<br/><b>" + esc(l[5]) + "</b></font></details></td></tr></table></div>";
		return s;
	}

	/*
	 * Put the box right under the <body ...> tag of the page.
	 */
	public static String addToPage(String page) {
		int body = page.toLowerCase().indexOf("<body");
		if (body < 0 || page.indexOf(">", body) < 0) return page;
		int insert_at = page.indexOf(">", body) + 1;
		// Inside the opening tag of the dashboard section when there is one
		int section = page.indexOf("dashboard-section", insert_at);
		int tag = section > 0 ? page.lastIndexOf("<section", section) : -1;
		// Moves inside the section only when "dashboard-section" lies within the <section ...> tag
		// itself, meaning the tag's '>' comes after the match. Otherwise the box goes right after
		// <body>.
		if (tag >= insert_at && page.indexOf(">", tag) > section) {
			insert_at = page.indexOf(">", section) + 1;
		}
		return page.substring(0, insert_at) + html() + page.substring(insert_at);
	}

	static String esc(String s) {
		// The & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
