/*
 * Builds plain-text reports from server status values, samples, findings, log patterns and event
 * checks. collect writes a header from head, splits a comma-separated list of kinds and sends each
 * one through one, which picks the matching section builder. forIncident instead writes a fixed
 * set of sections for one incident. It gathers subject words from the findings' evidence and keys
 * to pick related error lines, and sets aside the thread dump for the end. Status lookups go
 * through si, so a missing or failing value just leaves its line out.
 */
package branevik.watch;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.licensing.Licensing;
import branevik.server.ServerStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/** Assembles plain-text material: collections of several named kinds
  * per call and the evidence pack for one incident. */
public class Material {
/**
 * Each key is also looked up with a "_msg" suffix in status to add an explanatory message.
 */
static final String[] HEALTH = {"health_overall", "health_replication", "health_serverbeat", "health_job_engine", "health_cluster"};

/**
 * Turns a null result or any Throwable into "", which every caller treats as "value absent".
 */
static String si(String k) {
	try {
		String v = ServerStatus.siSG(k);
		return (v == null ? "" : v);
	} catch (Throwable t) {
		return "";
	}
}

static String head(int hours) {
	StringBuffer sb = new StringBuffer();
	sb.append("Server: ").append(Watch.node()).append(", ").append(si("about_info_str")).append('\n');
	sb.append("Now: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm Z (EEEE)").format(new Date())).append('\n');
	try {
		// An empty or non-numeric value throws NumberFormatException, caught below, so only the
		// "Running since" line is dropped.
		long start = Long.parseLong(si("server_start_time"));
		if (start > 0)
			sb.append("Running since: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start))).append('\n');
	} catch (Exception e) {
	}
	// forIncident passes 0, so incident reports carry no window line.
	if (hours > 0)
		sb.append("Window: the last ").append(hours).append(" hour(s)\n");
	return sb.toString();
}

public static String collect(String kinds, int hours) {
	StringBuffer sb = new StringBuffer(head(hours));
	// For "status, ,log" this yields "status", " " and "log"; the blank entry is trimmed to "" and
	// skipped.
	String[] k = kinds.split(",");
	for (int x = 0; x < k.length; x++) {
		String kind = k[x].trim();
		if (kind.equals(""))
			continue;
		sb.append('\n').append("## ").append(kind).append('\n');
		// Catching Throwable keeps one failing kind from losing the sections already written or
		// still to come.
		try {
			sb.append(one(kind, hours));
		} catch (Throwable t) {
			sb.append("(could not be collected: ").append(t).append(")\n");
		}
	}
	return sb.toString();
}

static String one(String kind, int hours) {
	// The hourly branch caps the request at 1344 hours; for example, 2 hours asks for 120 minute
	// values.
	if (kind.equals("samples")) {
		// Short windows get per-minute detail, longer ones hourly means.
		return (hours <= 3
			? "Minute values (heap and disk in bytes, speeds in bytes/s):\n" + Samples.recent(hours * 60)
			: "Hourly averages (heap in bytes, speeds in bytes/s):\n" + Samples.hourly(Math.min(hours, 1344)));
	}
	if (kind.equals("findings"))
		return findings(hours);
	if (kind.equals("events"))
		return EventChecks.eventsText(hours);
	if (kind.equals("log"))
		return log(hours);
	if (kind.equals("admin"))
		return EventChecks.adminText(hours);
	if (kind.equals("jobs"))
		return EventChecks.jobsText(hours);
	if (kind.equals("threads"))
		return threads();
	if (kind.equals("status"))
		return status();
	// Unknown names produce a note in the text instead of an exception.
	return "(unknown kind)\n";
}

static String findings(int hours) {
	// The long literal forces long arithmetic, so large hour counts cannot overflow int; 24 hours
	// gives 86,400,000 ms.
	long from = System.currentTimeMillis() - hours * 3600000L;
	JSONArray items = Findings.findingsJson("all", "info", from, 200);
	if (items.size() == 0)
		return "(no findings in the window)\n";
	StringBuffer sb = new StringBuffer();
	SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
	for (int x = 0; x < items.size(); x++) {
		JSONObject o = (JSONObject) items.get(x);
		// Each item must carry "first" as a Long, or the cast fails and collect reports the whole
		// section as not collectable.
		sb.append(f.format(new Date(((Long) o.get("first")).longValue()))).append(" [").append(o.get("severity")).append(", ").append(o.get("state")).append(", ").append(o.get("check")).append("] ").append(o.get("title")).append(" x").append(o.get("count")).append(": ").append(o.get("text")).append('\n');
	}
	return sb.toString();
}

static String log(int hours) {
	long from = System.currentTimeMillis() - hours * 3600000L;
	Properties all = LogCheck.templates();
	Vector rows = new Vector();
	// The template enumeration runs while holding the LogCheck class monitor.
	synchronized (LogCheck.class) {
		Enumeration e = all.keys();
		while (e.hasMoreElements()) {
			String tpl = e.nextElement().toString();
			// Each value is read as "first|last|count" (index 0 first seen, 1 last seen, 2 count),
			// and patterns last seen before the window are skipped.
			String[] p = all.getProperty(tpl).split("\\|");
			long last = Long.parseLong(p[1]);
			if (last < from)
				continue;
			// Row layout: template, count, last seen, first seen.
			rows.addElement(new Object[] {tpl, Long.valueOf(p[2]), Long.valueOf(last), Long.valueOf(p[0])});
		}
	}
	// Comparing o2 to o1 on the count sorts rows by descending count, so the most frequent
	// patterns come first.
	Collections.sort(rows, new java.util.Comparator() {
		public int compare(Object o1, Object o2) {
			return ((Long) ((Object[]) o2)[1]).compareTo((Long) ((Object[]) o1)[1]);
		}
	});
	if (rows.size() == 0)
		return "(no error lines in the window)\n";
	StringBuffer sb = new StringBuffer("Error line patterns seen in the window (count since first seen, first seen, pattern; # stands for a number, id, address or path):\n");
	SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
	// The output is limited to the 60 most frequent patterns.
	for (int x = 0; x < rows.size() && x < 60; x++) {
		Object[] r = (Object[]) rows.elementAt(x);
		sb.append(r[1]).append(" since ").append(f.format(new Date(((Long) r[3]).longValue()))).append(": ").append(r[0]).append('\n');
	}
	return sb.toString();
}

static String threads() {
	String d = Samples.threadDump();
	// An empty dump is replaced by a placeholder line.
	return (d.equals("") ? "(no thread dump)\n" : d + "\n");
}

static String status() {
	StringBuffer sb = new StringBuffer();
	for (int x = 0; x < HEALTH.length; x++) {
		String v = si(HEALTH[x]);
		// A health line appears only when its value is non-empty, and its message is added in
		// parentheses only when that too is non-empty.
		if (!v.equals(""))
			sb.append(HEALTH[x]).append(": ").append(v).append((si(HEALTH[x] + "_msg").equals("") ? "" : " (" + si(HEALTH[x] + "_msg") + ")")).append('\n');
	}
	String[] keys = {"logged_in_users", "concurrent_users", "thread_pool_busy", "thread_pool_available", "server_cpu", "os_cpu", "open_files", "max_open_files", "ram_max", "ram_free", "connected_unique_ips", "update_available", "update_available_version"};
	for (int x = 0; x < keys.length; x++) {
		String v = si(keys[x]);
		if (!v.equals(""))
			sb.append(keys[x]).append(": ").append(v).append('\n');
	}
	// The figure is the usable space of the process's working directory.
	sb.append("disk_free (server folder): ").append(Common.format_bytes_short2(new File(".").getUsableSpace())).append('\n');
	try {
		sb.append("license: ").append(Licensing.state()).append('\n');
	} catch (Throwable e) {
	}
	try {
		// If the lookup throws, the listeners header is never written; a failure mid-loop leaves
		// the lines already appended.
		Vector list = ServerStatus.VG("server_list");
		sb.append("listeners:\n");
		for (int x = 0; x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			// Only an explicit "false" marks a listener as off, because a missing flag defaults to
			// "true".
			sb.append("  ").append(p.getProperty("serverType", "")).append(' ').append(p.getProperty("ip", "")).append(':').append(p.getProperty("port", "")).append(p.getProperty("enabled", "true").equals("false") ? " (off)" : "").append('\n');
		}
	} catch (Throwable e) {
	}
	return sb.toString();
}

/** Text for one incident: its findings with their evidence, recent minute
  * values, related recent error lines, administrative changes and the
  * thread dump taken when it opened. */
public static String forIncident(Properties inc) {
	StringBuffer sb = new StringBuffer(head(0));
	// A missing "first" defaults to 0, which prints the epoch date.
	sb.append('\n').append("## incident\n").append("Opened ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(inc.getProperty("first", "0"))))).append(", severity ").append(inc.getProperty("severity")).append('\n');
	Vector fs = Findings.findingsOf(inc);
	HashSet words = new HashSet();
	String dump = "";
	for (int x = 0; x < fs.size(); x++) {
		Properties f = (Properties) fs.elementAt(x);
		sb.append('\n').append("### finding ").append(x + 1).append(": [").append(f.getProperty("severity")).append(", ").append(f.getProperty("check")).append("] ").append(f.getProperty("title")).append('\n');
		sb.append(f.getProperty("text")).append('\n');
		sb.append("seen ").append(f.getProperty("count", "1")).append(" time(s)\n");
		Object ev = f.get("evidence");
		if (ev instanceof Properties) {
			Enumeration e = ((Properties) ev).keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				String v = String.valueOf(((Properties) ev).get(k));
				// The dump is kept for the final section rather than listed; if several findings
				// carry one, the last one wins.
				if (k.equals("dump")) {
					dump = v;
					continue;
				}
				// Values longer than 3000 characters are cut to 3000 plus "...".
				sb.append(k).append(": ").append(v.length() > 3000 ? v.substring(0, 3000) + "..." : v).append('\n');
				// These values become search words for matching log lines.
				if (k.equals("user") || k.equals("ip") || k.equals("job") || k.equals("template"))
					words.add(v);
			}
		}
		String key = f.getProperty("key", "");
		// The text after the last colon becomes a search word, so "a:b:c" adds "c"; a key that
		// starts with its only colon is ignored.
		if (key.indexOf(':') > 0)
			words.add(key.substring(key.lastIndexOf(':') + 1));
	}
	sb.append('\n').append("## minute values of the last hour\n").append(Samples.recent(60));
	String lines = LogCheck.linesMatching(words, 200);
	if (!lines.equals(""))
		sb.append('\n').append("## recent error lines that mention the findings' subjects\n").append(lines);
	sb.append('\n').append("## administrative changes of the last 24 hours\n").append(EventChecks.adminText(24));
	// The dump section appears only when some finding supplied non-empty dump evidence.
	if (!dump.equals(""))
		sb.append('\n').append("## thread dump taken when the finding opened (condensed)\n").append(dump).append('\n');
	return sb.toString();
}
}
