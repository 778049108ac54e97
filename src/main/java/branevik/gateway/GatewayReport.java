/*
 * Appends gateway access events to one tab-separated file per day, and folds a day range of those
 * files back into JSON rows per user and app. write appends under a shared lock and then, at most
 * about every six hours, calls cleanOld to delete day files older than the keep window. run picks
 * day files by name, reads them in date order, sets deny events apart and totals the rest. Both
 * paths depend on the name shape app_access_, day, .tsv.
 */
package branevik.gateway;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.GatewayRelay;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/** The app gateway access report. Each event is one tab separated line in
    app_gateway/app_access_yyyy-mm-dd.tsv under the logs folder. In DMZ
    mode nothing is written locally; only end events are relayed onward.
    The report folds each user and app to one row from a bounded read,
    and days older than the configured keep period are removed. */
public class GatewayReport {
	/**
	 * Serializes appends so concurrent writers in this JVM do not interleave lines in a day file.
	 */
	static final Object lock = new Object();
	/**
	 * Starts at zero, so the first local write after start runs a cleanup.
	 */
	static volatile long lastClean = 0L;

	static File folder() {
		return new File(Common.logsFolder() + "app_gateway/");
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each call builds its own; the day follows the
	 * default time zone.
	 */
	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/**
	 * Turns tabs and line breaks into spaces so a value can never add a column or a line; null
	 * becomes empty.
	 */
	static String clean(String s) {
		return (s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
	}

	public static void write(String event, String user, String app, String ip, long requests, long seconds, String detail) {
		if (com.branevik.client.Common.dmz_mode) {
			if (event.equals("end")) GatewayRelay.event("report_end", user, app, ip, detail, requests, seconds);
			return;
		}
		long now = System.currentTimeMillis();
		// Column order is time in ms, event, user, app, ip, requests, seconds, detail; run reads
		// them by these indexes 0 to 7.
		String line = now + "\t" + event + "\t" + clean(user) + "\t" + clean(app) + "\t" + clean(ip) + "\t" + requests + "\t" + seconds + "\t" + clean(detail) + "\n";
		synchronized (lock) {
			try {
				File f = folder();
				f.mkdirs();
				try (FileOutputStream out = new FileOutputStream(new File(f, "app_access_" + day(now) + ".tsv"), true)) {
					out.write(line.getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// A failed append is logged, not thrown, so that event is lost while the caller
				// carries on.
				Log.log("SERVER", 1, "App Gateway report: " + e);
			}
		}
		// 6 x 3600 x 1000 = 21,600,000 ms between cleanups.
		if (now - lastClean > 6L * 3600L * 1000L) cleanOld(now);
	}

	static void cleanOld(long now) {
		lastClean = now;
		long days = ServerStatus.LG("gateway_report_days");	// 0 or less keeps 90 days
		if (days <= 0) days = 90;
		String oldest = day(now - days * 24L * 3600L * 1000L);
		File[] list = folder().listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			String n = list[x].getName();
			if (n.startsWith("app_access_") && n.endsWith(".tsv")) {
				// Index 11 skips "app_access_"; yyyy-MM-dd strings compare in the same order as
				// the dates.
				if (n.substring(11, n.length() - 4).compareTo(oldest) < 0) list[x].delete();	// first day to keep
			}
		}
	}

	/** Build the report for an inclusive day range, optionally narrowed to
	    one app and/or user. The read is bounded in total lines, so a huge
	    range can only fold a prefix of it. Also collects the denials. */
	public static JSONObject run(String from, String to, String app, String user) throws Exception {
		if (!from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}") || from.compareTo(to) > 0)
			throw new Exception("Give the first and last day as yyyy-mm-dd, the first not after the last.");
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		Map<String, TreeSet<String>> places = new LinkedHashMap<String, TreeSet<String>>();
		JSONArray denials = new JSONArray();
		File[] list = folder().listFiles();
		// Sorted names give chronological reading order, which matters because the line cap keeps
		// only the earliest part of a range.
		TreeSet<String> names = new TreeSet<String>();
		for (int x = 0; list != null && x < list.length; x++) {
			String n = list[x].getName();
			if (n.startsWith("app_access_") && n.endsWith(".tsv")) {
				String d = n.substring(11, n.length() - 4);
				if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) names.add(n);
			}
		}
		long lines = 0;
		for (String n : names) {
			try (BufferedReader r = new BufferedReader(new FileReader(new File(folder(), n), StandardCharsets.UTF_8))) {
				String l;
				// The count includes skipped and denied lines; once 2,000,000 is reached, later
				// files are opened but nothing more is folded.
				while ((l = r.readLine()) != null && lines < 2000000L) {
					lines++;
					// A limit of -1 keeps trailing empty fields, so a line with empty detail still
					// has 8 fields.
					String[] f = l.split("\t", -1);
					if (f.length < 8) continue;
					if (!app.equals("") && !f[3].equals(app)) continue;
					// Users match ignoring case; apps must match exactly.
					if (!user.equals("") && !f[2].equalsIgnoreCase(user)) continue;
					if (f[1].equals("deny")) {
						// Denials past 1000 are dropped but still kept out of the rows.
						if (denials.size() < 1000) {
							JSONObject j = new JSONObject();
							j.put("time", f[0]);
							j.put("user", f[2]);
							j.put("app", f[3]);
							j.put("ip", f[4]);
							j.put("reason", f[7]);
							denials.add(j);
						}
						continue;
					}
					String key = f[2] + "\t" + f[3];
					JSONObject row = rows.get(key);
					if (row == null) {
						row = new JSONObject();
						row.put("user", f[2]);
						row.put("app", f[3]);
						row.put("sessions", 0L);
						row.put("requests", 0L);
						row.put("seconds", 0L);
						row.put("first", f[0]);
						row.put("last", f[0]);
						rows.put(key, row);
						places.put(key, new TreeSet<String>());
					}
					// sessions counts start lines; requests and seconds come only from end lines.
					if (f[1].equals("start")) row.put("sessions", (Long) row.get("sessions") + 1L);
					if (f[1].equals("end")) {
						row.put("requests", (Long) row.get("requests") + number(f[5]));
						row.put("seconds", (Long) row.get("seconds") + number(f[6]));
					}
					// Millisecond stamps of equal length compare as strings in the same order as
					// numbers.
					if (f[0].compareTo(row.get("first").toString()) < 0) row.put("first", f[0]);
					if (f[0].compareTo(row.get("last").toString()) > 0) row.put("last", f[0]);
					// Keeps at most 20 distinct non-empty addresses per row, sorted, joined later
					// with commas.
					if (!f[4].equals("") && places.get(key).size() < 20) places.get(key).add(f[4]);
				}
			}
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, JSONObject> e : rows.entrySet()) {
			e.getValue().put("addresses", String.join(", ", places.get(e.getKey())));
			out.add(e.getValue());
		}
		JSONObject o = new JSONObject();
		o.put("rows", out);
		o.put("denials", denials);
		// Counts day files found in the range, not calendar days.
		o.put("days", names.size());
		return o;
	}

	/**
	 * Blank or unparsable counts add 0 rather than failing the report.
	 */
	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0L;
		}
	}
}
