/*
 * Builds a draft AS2 v2 setup from evidence of what AS2 v1 did, for review before anything is
 * applied. A caller asks for a scan or a report through command. start runs Scan on a background
 * thread. Scan first collects inbound and receipt "sightings" from the usage journal, live
 * sessions, log files, activity rows and receipt file names. It then reads each relevant user's
 * keys and the v1 AS2 tasks in jobs and user events. map groups inbound sightings by
 * decryption-key fingerprint into stations and, by AS2-From, into partners. The finished Plan
 * replaces the static last plan and its status counts go to As2V1Usage, while report only reads
 * that stored plan. Scan's steps must keep their order: users needs the sightings, files needs
 * users' groups, receipt names need the tasks, and map needs everything.
 */
package branevik.server.as2v2;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.compat.LegacyTaskSettings;
import com.branevik.client.As2Msg;
import com.branevik.client.File_S;
import com.branevik.tunnel2.TunnelTarget;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.activity.Activity;
import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.reports.ReportScope;
import branevik.server.As2V1Usage;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Drafts an AS2 v2 configuration from what AS2 v1 already did: stations,
 * partners and the v1 AS2 tasks.  A scan runs on its own thread and keeps
 * its plan in memory; report returns the last finished result.
 */
public class As2V2Importer {
	/**
	 * Confidence label for a record observed directly; once a sighting holds it, merge never
	 * lowers it to DERIVED.
	 */
	static final String EXACT = "exact";
	/**
	 * Confidence label for a record inferred indirectly, such as from a receipt file name or a
	 * message ID.
	 */
	static final String DERIVED = "derived";

	/**
	 * Cap on distinct sighting keys: see refuses to create new keys past it, but still merges
	 * records into keys that already exist.
	 */
	static final int MAX_SIGHTINGS = 20000;
	/**
	 * Per-folder cap on how many listing entries files() examines; entries past it are not looked
	 * at.
	 */
	static final int MAX_LISTING = 5000;
	/**
	 * Row limit for the activity query; a result of exactly this size is reported as possibly cut
	 * short.
	 */
	static final int MAX_STATS_ROWS = 20000;

	// A scan reads logs and the file store, so it runs on its own thread.
	private static volatile Thread running = null;
	/**
	 * Name of the scan's current stage, written by Scan.step on the scan thread and read by start
	 * and report; cleared when a scan ends.
	 */
	private static volatile String progress = "";
	/**
	 * The newest successfully finished plan; a failed scan never replaces it, so the previous
	 * result stays readable.
	 */
	private static volatile Plan last = null;

	/**
	 * Result of one scan. stations, partners and tasks hold Properties built by mapStation,
	 * mapPartner and collectTasks; report holds the complete JSON text from reportJson.
	 */
	public static final class Plan {
		/**
		 * Wall-clock milliseconds when the scan finished, stamped just before the report JSON is
		 * built.
		 */
		public long finished = 0;
		public String admin = "";
		public String report = "";
		public Vector stations = new Vector();   // Properties
		public Vector partners = new Vector();   // Properties
		public Vector tasks = new Vector();      // Properties
		/**
		 * Distinct port values collected across all partners, each listed once.
		 */
		public Vector ports = new Vector();      // ports the partners used
	}

	/**
	 * Dispatches on the action parameter, which defaults to "report" and is trimmed and
	 * lower-cased, so " SCAN " also starts a scan.
	 */
	public static String command(Properties request, String admin_user) {
		String action = request.getProperty("action", "report").trim().toLowerCase(Locale.ROOT);
		// "dry_run" is accepted as a synonym of "scan"; both only build a plan.
		if(action.equals("scan") || action.equals("dry_run")) {
			return start(request, admin_user);
		}
		if(action.equals("report")) {
			return report();
		}
		// Every other action gets an error JSON and nothing runs.
		return As2V2Json.error("action must be scan or report (apply comes with as2v2_importApply)");
	}

	/**
	 * Gives the latest finished plan, or null before any scan has succeeded.
	 */
	public static Plan lastPlan() {
		return last;
	}

	/**
	 * Synchronized so two simultaneous requests cannot both see no live thread and start two
	 * scans.
	 */
	private static synchronized String start(final Properties request, final String admin_user) {
		// A second request while a scan runs is answered with "ok" and the current stage, not an
		// error.
		if(running != null && running.isAlive()) {
			return new As2V2Json().put("result", "ok").put("message", "a scan is already running").put("progress", progress).toString();
		}
		// Only the exact lowercase value "false" turns a source off; a missing value or any other
		// spelling leaves it on.
		final boolean logs = !request.getProperty("logs", "true").equals("false");
		final boolean files = !request.getProperty("files", "true").equals("false");
		final boolean stats = !request.getProperty("stats", "true").equals("false");
		running = new Thread(new Runnable() {
			public void run() {
				try {
					Plan p = new Scan(logs, files, stats).run();
					// The requesting admin is attached after the scan, with null stored as an
					// empty string.
					p.admin = (admin_user == null ? "" : admin_user);
					// last is published before keepCounts, so if counting throws, the new plan is
					// already readable even though the scan is logged as failed.
					As2V2Importer.last = p;
					As2V2Importer.keepCounts(p);
					As2V2Log.log(0, "AS2 v1 import scan finished: " + p.stations.size() + " stations, "
							+ p.partners.size() + " partners, " + p.tasks.size() + " tasks");
				} catch(Throwable t) {
					As2V2Log.log(0, "AS2 v1 import scan failed: " + t.getClass().getName() + " "
							+ As2V2Log.clean(t.getMessage()));
					As2V2Log.log(1, t);
				} finally {
					// Runs on success and failure alike, clearing the stage and the thread
					// reference so a later start can launch a new scan.
					progress = "";
					running = null;
				}
			}
		}, "AS2V2-importer");
		// Daemon thread, so it never keeps the process alive; minimum priority, so it yields to
		// request handling.
		running.setDaemon(true);
		running.setPriority(Thread.MIN_PRIORITY);
		running.start();
		// Returns at once; the result is fetched later with action=report.
		return new As2V2Json().put("result", "ok").put("message", "scan started; ask again with action=report").toString();
	}

	/** Keeps the plan's counts in AS2 v1's usage state. */
	static void keepCounts(Plan p) {
		// Counts partner and task statuses together: "ready" and "warnings" both count as ready,
		// while statuses such as already_v2, exists or imported fall into none of the three
		// counters. Stations are not counted.
		long ready = 0, needs = 0, kept = 0;
		Vector all = new Vector(p.partners);
		all.addAll(p.tasks);
		for(int x = 0; x < all.size(); x++) {
			String s = ((Properties)all.elementAt(x)).getProperty("status", "");
			if(s.equals("ready") || s.equals("warnings")) ready++;
			else if(s.equals("needs_input")) needs++;
			else if(s.equals("kept_v1")) kept++;
		}
		// Each counter is stored as a decimal string; plan_time is the plan's finish time in
		// milliseconds.
		As2V1Usage.setState("plan_ready", "" + ready);
		As2V1Usage.setState("plan_needs_input", "" + needs);
		As2V1Usage.setState("plan_kept", "" + kept);
		As2V1Usage.setState("plan_time", "" + p.finished);
	}

	private static String report() {
		// The volatile field is read once, so a plan published during this call cannot change the
		// answer halfway through.
		Plan p = last;
		boolean busy = running != null && running.isAlive();
		// Before the first successful scan the result is "running" or "none", depending on whether
		// a thread is alive.
		if(p == null) {
			return new As2V2Json().put("result", busy ? "running" : "none")
					.put("message", busy ? "the first scan is still running"
							: "no scan yet: run as2v2_importLegacy with action=scan")
					.put("progress", progress).toString();
		}
		// While a new scan runs, the last finished report stays readable
		// and says where that run stands.
		if(!busy) return p.report;
		// Splices two fields into the stored JSON by dropping its final closing brace, e.g.
		// {"result":"ok",...} becomes {"result":"ok",...,"scan_running":true,"progress":"logs
		// 3/9"}.
		return p.report.substring(0, p.report.length() - 1) + ",\"scan_running\":true,\"progress\":"
				+ quote(progress) + "}";
	}

	/**
	 * Returns s as a complete JSON string literal, quotes included, using As2V2Json's escaping.
	 */
	private static String quote(String s) {
		StringBuffer sb = new StringBuffer();
		As2V2Json.value(sb, s);   // the one JSON string escaper, not a second one
		return sb.toString();
	}

	// ------------------------------------------------------------------
	// Scan: everything that reads logs, files and stored users.
	// ------------------------------------------------------------------

	static final class Scan {
		/**
		 * Source switches taken from the request; when off, the matching stage is skipped and its
		 * counters stay absent from sources.
		 */
		final boolean read_logs;
		final boolean read_files;
		final boolean read_stats;
		/**
		 * Sightings keyed "dir|from|to|lower-cased user|path"; only the user part is case-folded,
		 * so IDs or paths that differ in case stay separate.
		 */
		final Hashtable sightings = new Hashtable();   // key -> Properties
		/**
		 * Per-source tallies of accepted records, plus counters such as log_files, stats_rows,
		 * files_listed and jobs.
		 */
		final Properties sources = new Properties();   // source name -> record count
		/**
		 * Scan-wide notes that end up in the report's notes array.
		 */
		final Vector notes = new Vector();             // scan-wide Strings
		/**
		 * The plan this scan fills and returns.
		 */
		final Plan plan = new Plan();
		/**
		 * Per-user facts cached by lower-cased "group/user"; an entry exists for every user
		 * userFacts was called for, even when reading the user failed.
		 */
		final Hashtable users = new Hashtable();       // group/user -> Properties

		Scan(boolean logs, boolean files, boolean stats) {
			read_logs = logs;
			read_files = files;
			read_stats = stats;
		}

		/**
		 * Each stage first sets the progress text, then runs; stages that catch their own errors
		 * leave a note and let the scan continue.
		 */
		Plan run() throws Exception {
			step("journal");
			journal();
			step("memory");
			memory();
			if(read_logs) {
				step("logs");
				logs();
			}
			if(read_stats) {
				step("stats");
				stats();
			}
			step("users");
			users();
			if(read_files) {
				step("files");
				files();
			}
			step("tasks");
			tasks();
			step("receipts");
			receiptNames();
			step("map");
			map();
			// The finish time is set before reportJson so the report includes it.
			plan.finished = System.currentTimeMillis();
			plan.report = reportJson();
			return plan;
		}

		/**
		 * Writes the outer class's shared progress field read by report and start.
		 */
		void step(String s) {
			progress = s;
		}

		// -- sightings -------------------------------------------------

		/** Records one thing seen on the wire, merged by direction, the two
		 * AS2 IDs, the user and the path. */
		void see(Properties s, String source, String confidence) {
			// A record without dir counts as inbound.
			String dir = s.getProperty("dir", "in");   // in | out | receipt
			// IDs go through As2V1UsageIds.id first, so quotes, an "rfc822;" prefix and any "-_-"
			// password suffix are gone; the record is dropped if either ID ends up empty.
			String from = As2V1UsageIds.id(s.getProperty("as2_from", ""));
			String to = As2V1UsageIds.id(s.getProperty("as2_to", ""));
			if(from.equals("") || to.equals("")) return;
			// The caller's Properties is changed in place to hold the normalized IDs.
			s.put("as2_from", from);
			s.put("as2_to", to);

			String user = s.getProperty("user", "").trim();
			// The path is turned into folder form, e.g. "inbox?x=1" becomes "/inbox/"; an empty
			// path stays empty and is not written back.
			String path = normalizeDir(s.getProperty("path", ""));
			if(!path.equals("")) s.put("path", path);
			String key = dir + "|" + from + "|" + to + "|" + user.toLowerCase(Locale.ROOT) + "|" + path;
			// An exact key match merges straight away; otherwise a record missing its user or path
			// may still join an existing sighting below.
			Properties into = (Properties) sightings.get(key);
			// A record without user or path joins the one sighting of the
			// same pair it can belong to, if there is exactly one.
			if(into == null && (user.equals("") || path.equals(""))) {
				// Scans every key with the same direction and pair, so this costs one pass over
				// all sightings per such record.
				String prefix = dir + "|" + from + "|" + to + "|";
				Properties only = null;
				int matches = 0;
				Enumeration e = sightings.keys();
				while(e.hasMoreElements()) {
					String k = e.nextElement().toString();
					if(!k.startsWith(prefix)) continue;
					Properties c = (Properties) sightings.get(k);
					// With a user given, only candidates for that user (ignoring case) count; with
					// no user, every sighting of the pair counts.
					if(!user.equals("") && !c.getProperty("user", "").equalsIgnoreCase(user)) continue;
					only = c;
					matches++;
				}
				// Two or more candidates are ambiguous, so the record gets a key of its own.
				// Example: with sightings for users alice and bob on pair A→B, a record with
				// neither user nor path is stored under "in|A|B||".
				if(matches == 1) into = only;
			}
			if(into == null) {
				// The cap blocks only new keys, and a blocked record is also not counted in
				// sources.
				if(sightings.size() >= MAX_SIGHTINGS) return;
				into = new Properties();
				// A new sighting starts with the record's first time, falling back to its last
				// time; count starts at "0" so merge brings it to the record's count.
				into.put("first", s.getProperty("first", s.getProperty("last", "0")));
				into.put("count", "0");
				sightings.put(key, into);
			}
			// Merging before counting means sources counts accepted records, not distinct
			// sightings.
			merge(into, s, source, confidence);
			count(sources, source);
		}

		/**
		 * Folds one record into a sighting: most keys keep their first non-empty value, while
		 * counters, times, sources and confidence are combined below.
		 */
		void merge(Properties into, Properties s, String source, String confidence) {
			Enumeration e = s.keys();
			while(e.hasMoreElements()) {
				String k = e.nextElement().toString();
				// These four are combined numerically below rather than copied.
				if(k.equals("count") || k.equals("first") || k.equals("last") || k.equals("failed")) continue;
				String v = s.getProperty(k, "");
				if(v.equals("")) continue;
				// These keep every value seen, not just the first.
				if(k.equals("async_url") || k.equals("signer_sha256s") || k.equals("enc") || k.equals("sig") || k.equals("mic_alg") || k.equals("port") || k.equals("ip")) addToList(into, k + "_seen", v);
				// First value wins for ordinary keys; later differing values are kept only for the
				// listed keys, in their "_seen" lists.
				if(!into.containsKey(k)) into.put(k, v);
			}
			// Adds the record's count, but at least 1: a sighting at 3 plus a record without
			// count, or with count "0", becomes 4.
			into.put("count", "" + (lg(into.getProperty("count", "0")) + Math.max(1, lg(s.getProperty("count", "1")))));
			// Failures are summed only when the record reports a positive number.
			if(lg(s.getProperty("failed", "0")) > 0) into.put("failed", "" + (lg(into.getProperty("failed", "0")) + lg(s.getProperty("failed", "0"))));
			long first = lg(s.getProperty("first", "0"));
			long last_seen = lg(s.getProperty("last", "0"));
			// first keeps the earliest non-zero time; a stored 0 means unknown and is replaced by
			// any positive value.
			if(first > 0 && (lg(into.getProperty("first", "0")) == 0 || first < lg(into.getProperty("first", "0")))) into.put("first", "" + first);
			// last keeps the latest time seen.
			if(last_seen > lg(into.getProperty("last", "0"))) into.put("last", "" + last_seen);
			// The source name is added once, to the comma-separated sources list.
			addToList(into, "sources", source);
			// EXACT always wins; DERIVED is written only while the sighting is not already EXACT,
			// so exact then derived stays exact.
			if(confidence.equals(EXACT) || !into.getProperty("confidence", "").equals(EXACT)) into.put("confidence", confidence);
		}

		// -- 1. the journal ---------------------------------------------

		void journal() {
			// Journal rows from As2V1Usage are read first, so later sources merge into what the
			// journal already established.
			Vector v = As2V1Usage.pairs();
			for(int x = 0; x < v.size(); x++) {
				Properties p = (Properties) v.elementAt(x);
				// A row holding only a single signer fingerprint has it copied into the list key,
				// so merge collects it in signer_sha256s_seen like the others.
				if(p.getProperty("signer_sha256s", "").equals("") && !p.getProperty("signer_sha256", "").equals(""))
					p.put("signer_sha256s", p.getProperty("signer_sha256"));
				// Outbound rows bypass see and are kept whole for resolveTemplated; rows with any
				// other dir, or none, become sightings.
				if(p.getProperty("dir", "").equals("out")) {
					addOutSighting(p);
				} else {
					// Journal rows are observed traffic, hence EXACT.
					see(p, "journal", EXACT);
				}
			}
		}

		// -- 2. v1's sessions in memory ---------------------------------

		final Vector out_sightings = new Vector();

		/**
		 * Outbound rows are neither normalized nor capped, and each counts once toward the journal
		 * source.
		 */
		void addOutSighting(Properties p) {
			// Outbound sightings resolve templated connects: they are kept whole
			// instead of being merged into task lines.
			out_sightings.addElement(p);
			count(sources, "journal");
		}

		/**
		 * Turns the server's live and recent sessions, plus the asynchronous receipts v1 still
		 * holds, into sightings.
		 */
		void memory() {
			try {
				Vector lists = new Vector();
				// Both lists are read; a missing list comes back as null and is skipped by the
				// inner loop's guard.
				lists.addElement(ServerStatus.siVG("recent_user_list"));
				lists.addElement(ServerStatus.siVG("user_list"));
				for(int l = 0; l < lists.size(); l++) {
					Vector v = (Vector) lists.elementAt(l);
					for(int x = 0; v != null && x < v.size(); x++) {
						Object o = v.elementAt(x);
						if(!(o instanceof Properties)) continue;
						Properties ui = (Properties) o;
						// Only sessions that carry both AS2 headers become records; other entries
						// and non-Properties objects are ignored.
						if(ui.getProperty("as2-from", "").equals("") || ui.getProperty("as2-to", "").equals("")) continue;
						Properties s = new Properties();
						s.put("dir", "in");
						s.put("as2_from", ui.getProperty("as2-from", ""));
						s.put("as2_to", ui.getProperty("as2-to", ""));
						// "-_-" in the raw AS2-To marks a user-_-password login; it is flagged
						// here because see cuts the suffix off.
						if(ui.getProperty("as2-to", "").indexOf("-_-") >= 0) s.put("as2_to_password", "true");
						s.put("user", ui.getProperty("user_name", ""));
						s.put("ip", ui.getProperty("user_ip", ""));
						see(s, "memory", EXACT);
					}
				}
				// Asynchronous receipts v1 holds for its own sends.
				Object async = com.branevik.client.Common.System2.get("branevik.as2_async_mdn");
				// The receipt table is used only when it is a Properties; anything else skips this
				// part.
				if(async instanceof Properties) {
					Enumeration e = ((Properties) async).elements();
					while(e.hasMoreElements()) {
						Object o = e.nextElement();
						if(!(o instanceof Properties)) continue;
						Properties mdn = (Properties) o;
						// The partner comes from original-recipient, else final-recipient, with an
						// "rfc822;" prefix removed, e.g. "rfc822; ACME" gives "ACME".
						String partner = mdn.getProperty("original-recipient", mdn.getProperty("final-recipient", "")).trim();
						if(partner.toLowerCase(Locale.ROOT).startsWith("rfc822;")) partner = partner.substring(7).trim();
						String oid = mdn.getProperty("original-message-id", "");
						// Our own AS2 ID is worked out from the original Message-ID's domain; a
						// receipt is skipped if either side stays empty.
						String ours = As2V2Importer.ourFromMessageId(oid, partner);
						if(partner.equals("") || ours.equals("")) continue;
						Properties s = new Properties();
						// A receipt for our send goes from the partner to us, so the partner is
						// as2_from.
						s.put("dir", "receipt");
						s.put("as2_from", partner);
						s.put("as2_to", ours);
						// DERIVED, since our side is inferred from the Message-ID, not read from a
						// header.
						see(s, "memory", DERIVED);
					}
				}
			} catch(Throwable t) {
				// Any failure ends this stage with a note; records already passed to see stay.
				notes.addElement("the sessions in memory could not be read: " + t.getClass().getName());
			}
		}

		// -- 3. the log files -------------------------------------------

		void logs() {
			try {
				// The configured main log location, with its variables expanded.
				String log = ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null);
				File_S main = new File_S(log);
				new File_S(main.getCanonicalFile().getParentFile().getPath());
				Vector files = new Vector();
				// The main log is listed first, at index 0, when it exists.
				if(main.exists()) files.addElement(main);
				// The logs folder one level deep, the session logs two levels deep.
				addFiles(new File_S(Common.logsFolderOf(log)), files, 1);
				String session_logs = ServerStatus.change_vars_to_values_static(ServerStatus.SG("user_log_location"), null, null, null);
				// Session logs live in "session_logs" beside the user log location's parent
				// folder; depth 2 also takes files one subfolder down.
				addFiles(new File_S(new File_S(session_logs).getCanonicalFile().getParentFile().getPath() + "/session_logs/"), files, 2);
				// The main log may be listed again in the logs folder: read it once.
				for(int x = files.size() - 1; x > 0; x--) {
					if(new File_S(files.elementAt(x).toString()).getCanonicalPath().equals(main.getCanonicalPath()))
						files.removeElementAt(x);
				}
				int read = 0;
				for(int x = 0; x < files.size(); x++) {
					File_S f = (File_S) files.elementAt(x);
					String n = f.getName().toLowerCase(Locale.ROOT);
					// Any name containing ".log" is taken, which includes rotated names such as
					// "server.log.1", as well as .zip and .gz files.
					if(n.endsWith(".log") || n.endsWith(".zip") || n.endsWith(".gz") || n.indexOf(".log") >= 0) {
						// Progress shows the file's position in the full list, e.g. "logs 3/9".
						step("logs " + (x + 1) + "/" + files.size());
						try {
							readLog(f);
							read++;
						} catch(Throwable t) {
							notes.addElement("log " + As2V2Log.clean(f.getName()) + " could not be read: " + t.getClass().getName());
						}
					}
				}
				// Counts only files read without an exception.
				sources.put("log_files", "" + read);
			} catch(Throwable t) {
				notes.addElement("the logs could not be listed: " + t.getClass().getName());
			}
		}

		/**
		 * Depth 1 adds the folder's own files; depth 2 also adds files of its subfolders; a folder
		 * that cannot be listed adds nothing.
		 */
		void addFiles(File_S dir, Vector files, int depth) {
			File_S[] list = dir.listFiles();
			for(int x = 0; list != null && x < list.length; x++) {
				if(list[x].isDirectory() && depth > 1) addFiles(list[x], files, depth - 1);
				else if(list[x].isFile()) files.addElement(list[x]);
			}
		}

		/**
		 * Each line gets the file's modification time, since the lines' own timestamps are not
		 * parsed.
		 */
		void readLog(File_S f) throws Exception {
			String n = f.getName().toLowerCase(Locale.ROOT);
			InputStream in = new FileInputStream(f);
			try {
				// .gz files are decompressed as one stream.
				if(n.endsWith(".gz")) in = new GZIPInputStream(in);
				// Each zip entry is parsed on its own, so a request cannot span two entries.
				if(n.endsWith(".zip")) {
					ZipInputStream zin = new ZipInputStream(in);
					in = zin;
					while(zin.getNextEntry() != null) {
						readLines(zin, f.lastModified());
					}
				} else {
					readLines(in, f.lastModified());
				}
			} finally {
				// in points at the outermost wrapper by now, so closing it also closes the file
				// stream.
				in.close();
			}
		}

		// Dump lines that carry the AS2 headers as name=value pairs.
		static final Pattern AS2_FROM_DUMP = Pattern.compile("as2-from=([^,}]*)");
		static final Pattern AS2_TO_DUMP = Pattern.compile("as2-to=([^,}]*)");
		static final Pattern RDO_DUMP = Pattern.compile("receipt-delivery-option=([^,}]*)");

		void readLines(InputStream in, long mtime) throws Exception {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
			// Open requests by thread key, plus their start order for evicting the oldest.
			Hashtable open = new Hashtable();   // thread -> Properties
			Vector order = new Vector();
			String line;
			while((line = br.readLine()) != null) {
				int read = line.indexOf("] READ: *");
				// WROTE is looked for only on lines that are not READ lines.
				int wrote = (read < 0 ? line.indexOf("] WROTE: *") : -1);
				// Other lines are checked only for the two one-line dump forms.
				if(read < 0 && wrote < 0) {
					if(line.indexOf("AS2:as2Info:") >= 0 || line.indexOf("as2_item for:") >= 0) {
						dumpLine(line, mtime);
					}
					continue;
				}
				int at = (read >= 0 ? read : wrote);
				// The thread tag is the text between the last '[' before the marker and the marker
				// itself.
				int bracket = line.lastIndexOf('[', at);
				if(bracket < 0) continue;
				String thread = line.substring(bracket + 1, at);
				String[] parts = thread.split(":");
				// Tags with fewer than two colon-separated parts cannot be keyed and are skipped.
				if(parts.length < 2) continue;
				String key = parts[0] + ":" + parts[1];
				// Skips the marker: "] READ: *" is 9 characters, "] WROTE: *" is 10; the closing
				// '*' is cut next.
				String content = line.substring(at + (read >= 0 ? 9 : 10));
				if(content.endsWith("*")) content = content.substring(0, content.length() - 1);
				String lower = content.toLowerCase(Locale.ROOT);
				Properties req = (Properties) open.get(key);
				// A POST starts a new request; a request still open under the same key is finished
				// first.
				if(read >= 0 && lower.startsWith("post ")) {
					if(req != null) finish(req);
					req = new Properties();
					open.put(key, req);
					order.addElement(key);
					String target = content.substring(5);
					// The protocol after the last space is cut, e.g. "/as2/in HTTP/1.1" gives
					// "/as2/in".
					if(target.lastIndexOf(' ') > 0) target = target.substring(0, target.lastIndexOf(' '));
					req.put("path", target);
					// Both times are the file's modification time.
					req.put("last", "" + mtime);
					req.put("first", "" + mtime);
					// At most 2000 requests stay open; beyond that the earliest key in start order
					// is removed and, if still open, finished.
					if(order.size() > 2000) {
						String old = order.remove(0).toString();
						Properties dropped = (Properties) open.remove(old);
						if(dropped != null) finish(dropped);
					}
				}
				// Lines for a key with no POST seen yet are ignored.
				if(req == null) continue;
				// User and IP come from the third and fourth tag parts and are overwritten by each
				// later line of the request.
				if(parts.length > 2 && !parts[2].trim().equals("")) req.put("user", parts[2].trim());
				if(parts.length > 3 && !parts[3].trim().equals("")) req.put("ip", parts[3].trim());
				int colon = content.indexOf(':');
				// A line without a colon, or one starting with it, is not a header.
				if(colon <= 0) continue;
				String value = content.substring(colon + 1).trim();
				// Headers we read are taken as sent; only the first Message-ID match marks the old
				// v1 ID format.
				if(read >= 0) {
					if(lower.startsWith("as2-from:")) req.put("as2_from_raw", value);
					else if(lower.startsWith("as2-to:")) req.put("as2_to_raw", value);
					else if(lower.startsWith("receipt-delivery-option:")) req.put("async_url", As2V1UsageIds.url(value));
					else if(lower.startsWith("user-agent:")) req.put("user_agent", value);
					else if(lower.startsWith("message-id:") && value.matches("<?AS2-[0-9]{10,}-[A-Za-z0-9]{3}@.*")) req.put("legacy_branevik", "true");
					else if(lower.startsWith("content-type:") && lower.indexOf("disposition-notification") >= 0) req.put("receipt", "true");
					// English subjects only.
					else if(lower.startsWith("subject:") && (lower.indexOf("delivery notification") >= 0 || lower.indexOf("disposition notification") >= 0)) req.put("receipt", "true");
				} else {
					// What we wrote back names the two sides the other way round.
					if(lower.startsWith("as2-to:") && !req.containsKey("as2_from_raw")) req.put("as2_from_raw", value);
					else if(lower.startsWith("as2-from:") && !req.containsKey("as2_to_raw")) req.put("as2_to_raw", value);
				}
			}
			// End of input: every request still open is finished.
			Enumeration e = open.elements();
			while(e.hasMoreElements()) finish((Properties) e.nextElement());
		}

		void finish(Properties req) {
			// A request counts only if both AS2 names were found.
			if(!req.containsKey("as2_from_raw") || !req.containsKey("as2_to_raw")) return;
			Properties s = new Properties();
			// dir is "receipt" when the content type or subject marked it, otherwise "in".
			s.put("dir", req.getProperty("receipt", "false").equals("true") ? "receipt" : "in");
			s.put("as2_from", req.getProperty("as2_from_raw"));
			s.put("as2_to", req.getProperty("as2_to_raw"));
			// The password flag is read from the raw AS2-To before see strips the suffix.
			if(req.getProperty("as2_to_raw").indexOf("-_-") >= 0) s.put("as2_to_password", "true");
			copy(req, s, "user");
			copy(req, s, "ip");
			copy(req, s, "path");
			copy(req, s, "async_url");
			copy(req, s, "user_agent");
			copy(req, s, "legacy_branevik");
			copy(req, s, "first");
			copy(req, s, "last");
			// A user agent with the prefix checked here also marks the legacy flag.
			if(s.getProperty("user_agent", "").startsWith("CrushClient")) s.put("legacy_branevik", "true");
			// Receipts carry no delivery path.
			if(s.getProperty("dir").equals("receipt")) s.remove("path");
			// Log records are observed traffic, hence EXACT.
			see(s, "logs", EXACT);
		}

		/** One dump line per request, read like the header block. */
		void dumpLine(String line, long mtime) {
			// Both headers must appear on the line, otherwise it yields nothing.
			Matcher f = AS2_FROM_DUMP.matcher(line);
			Matcher t = AS2_TO_DUMP.matcher(line);
			if(!f.find() || !t.find()) return;
			Properties s = new Properties();
			// "as2_item for:" lines are receipts; "AS2:as2Info:" lines are inbound messages.
			s.put("dir", line.indexOf("as2_item for:") >= 0 ? "receipt" : "in");
			s.put("as2_from", f.group(1));
			s.put("as2_to", t.group(1));
			if(t.group(1).indexOf("-_-") >= 0) s.put("as2_to_password", "true");
			// The receipt-delivery option is optional and is reduced to scheme, host, port and
			// path.
			Matcher r = RDO_DUMP.matcher(line);
			if(r.find()) s.put("async_url", As2V1UsageIds.url(r.group(1)));
			// Only last is set; see then uses it as the first time of a new sighting.
			s.put("last", "" + mtime);
			see(s, "logs", EXACT);
		}

		// -- 4. the activity store --------------------------------------

		void stats() {
			try {
				// A null user asks for every user's uploads whose name ends in ".mdn".
				Vector rows = As2V2Importer.mdnUploads(null, ".mdn", MAX_STATS_ROWS);
				// Exactly MAX_STATS_ROWS rows is taken to mean the limit was reached.
				if(rows != null && rows.size() >= MAX_STATS_ROWS)
					notes.addElement("the activity store holds more than " + MAX_STATS_ROWS + " receipt uploads: only the newest " + MAX_STATS_ROWS + " were read");
				for(int x = 0; rows != null && x < rows.size(); x++) {
					Properties row = (Properties) rows.elementAt(x);
					// Rows carry no time here (mtime 0), so records derived from them set neither
					// first nor last.
					fileName(As2V2Importer.col(row, "FILE_NAME"), As2V2Importer.col(row, "USER_NAME"), As2V2Importer.col(row, "PATH"), As2V2Importer.col(row, "IP"), 0, "stats");
				}
				// Records how many rows were read, 0 when there is no activity store.
				sources.put("stats_rows", "" + (rows == null ? 0 : rows.size()));
			} catch(Throwable t) {
				notes.addElement("the activity store could not be read: " + t.getClass().getName());
			}
		}

		/** Derives traffic from a *.mdn file name: "*.out.mdn" is a receipt
		 * we sent for a received message, any other "*.mdn" a receipt for a
		 * v1 send. */
		void fileName(String name, String user, String path, String ip, long mtime, String source) {
			// A null name yields nothing; other values are trimmed first.
			if(name == null) return;
			name = name.trim();
			boolean ours = name.endsWith(".out.mdn");
			// Cuts ".out.mdn" (8 characters) or ".mdn" (4); then a single leading and trailing '_'
			// are removed.
			String mid = name.substring(0, name.length() - (ours ? 8 : 4));
			if(mid.startsWith("_")) mid = mid.substring(1);
			if(mid.endsWith("_")) mid = mid.substring(0, mid.length() - 1);
			// The message ID's domain follows its last '@'; a name without '@' yields nothing.
			int at = mid.lastIndexOf('@');
			if(at < 0) return;
			String domain = mid.substring(at + 1);
			if(ours) {
				// The domain ends in "_" + the user: found by its tail, since
				// the partner's ID may contain '_' too.
				String to = user == null ? "" : user;
				// Example: domain "ACME_X_alice" with user "alice" matches at "_alice", giving
				// from "ACME_X" and to "alice". No match, a match at position 0, or an empty user
				// yields nothing.
				int x = domain.toLowerCase(Locale.ROOT).lastIndexOf("_" + to.toLowerCase(Locale.ROOT));
				if(to.equals("") || x <= 0) return;
				Properties s = new Properties();
				s.put("dir", "in");
				s.put("as2_from", domain.substring(0, x));
				s.put("as2_to", domain.substring(x + 1));
				// The password flag is looked for anywhere in the domain.
				if(domain.indexOf("-_-") >= 0) s.put("as2_to_password", "true");
				s.put("user", user);
				if(path != null) s.put("path", path.endsWith("/") ? path : com.branevik.client.Common.all_but_last(path));
				if(ip != null) s.put("ip", ip);
				// The v1 message-ID form marks the sighting as legacy.
				if(mid.matches("AS2-[0-9]{10,}-[A-Za-z0-9]{3}@.*")) s.put("legacy_branevik", "true");
				// A zero time (from the activity rows) leaves last unset.
				if(mtime > 0) s.put("last", "" + mtime);
				// DERIVED, since both names come from a file name.
				see(s, source, DERIVED);
			} else {
				// Only v1's own message IDs are kept; they are split once the
				// tasks are known.
				if(!mid.matches("AS2-[0-9]{10,}-[A-Za-z0-9]{3}@.*")) return;
				// The time is boxed as a Long, which receiptNames casts back.
				pending_receipts.addElement(new Object[]{domain, source, mtime});
			}
		}

		/** Receipt names for v1 sends: both AS2 IDs may hold '_', so the split
		 * point is found from the IDs the tasks name.  Names that cannot be
		 * split are left out. */
		final Vector pending_receipts = new Vector();  // {domain, source, mtime}

		/**
		 * Splits pending receipt names using the AS2 names that v1 tasks carry; it must run after
		 * tasks().
		 */
		void receiptNames() {
			Vector ours = new Vector();     // sender ids we know
			Vector theirs = new Vector();   // receiver ids we know
			// All task rows count, whatever their status; duplicates in the lists are harmless.
			for(int x = 0; x < plan.tasks.size(); x++) {
				Properties t = (Properties) plan.tasks.elementAt(x);
				if(!t.getProperty("as2_from", "").equals("")) ours.addElement(t.getProperty("as2_from"));
				if(!t.getProperty("as2_to", "").equals("")) theirs.addElement(t.getProperty("as2_to"));
			}
			int ambiguous = 0;
			for(int x = 0; x < pending_receipts.size(); x++) {
				Object[] o = (Object[]) pending_receipts.elementAt(x);
				String domain = (String)o[0];
				// Candidate splits: every '_' whose neighbors are not the '-' of an "-_-" password separator.
				Vector splits = new Vector();
				// Indexes 0 and length-1 are skipped so both sides stay non-empty; a '_' is
				// excluded only when both its neighbors are '-', as in "-_-".
				for(int i = 1; i < domain.length() - 1; i++) {
					if(domain.charAt(i) == '_' && (domain.charAt(i - 1) != '-' || domain.charAt(i + 1) != '-'))
						splits.addElement(i);
				}
				int chosen = -1;
				// The leftmost split whose left side is a known sender, or whose right side is a
				// known receiver, wins.
				for(int y = 0; y < splits.size() && chosen < 0; y++) {
					int i = ((Integer)splits.elementAt(y)).intValue();
					// Both sides go through As2V1UsageIds.id before comparing, as the task names
					// did.
					if(ours.contains(As2V1UsageIds.id(domain.substring(0, i))) || theirs.contains(As2V1UsageIds.id(domain.substring(i + 1)))) chosen = i;
				}
				// With no known name, a single candidate is used anyway. Example: "OURS_ACME" has
				// one candidate and splits; "OUR_ID_ACME" has two and, unless a task names one
				// side, is counted as ambiguous.
				if(chosen < 0 && splits.size() == 1) chosen = ((Integer)splits.elementAt(0)).intValue();
				if(chosen < 0) {
					ambiguous++;
					continue;
				}
				Properties s = new Properties();
				s.put("dir", "receipt");
				s.put("as2_from", domain.substring(chosen + 1));   // a receipt for our send comes from the partner
				s.put("as2_to", domain.substring(0, chosen));
				// A zero time from an activity row leaves last unset.
				long mtime = ((Long)o[2]).longValue();
				if(mtime > 0) s.put("last", "" + mtime);
				see(s, (String)o[1], DERIVED);
			}
			// Unsplittable names are reported only as a count.
			if(ambiguous > 0) notes.addElement(ambiguous + " receipt name(s) for v1 sends could not be split into the two AS2 names (both may hold '_' and no task names them): left out");
		}

		// -- 5. users ---------------------------------------------------

		void users() {
			// Picks the users worth reading: those seen in inbound traffic so far and those with
			// their own AS2 decryption keystore.
			try {
				// A missing group list yields no users.
				Vector groups = ServerStatus.VG("server_groups");
				for(int g = 0; groups != null && g < groups.size(); g++) {
					String group = groups.elementAt(g).toString();
					Vector names = new Vector();
					try {
						// Fills names with the group's user names; a failure skips only that
						// group.
						UserTools.refreshUserList(group, names);
					} catch(Throwable t) {
						notes.addElement("the users of " + As2V2Log.clean(group) + " could not be listed: " + t.getClass().getName());
						continue;
					}
					for(int x = 0; x < names.size(); x++) {
						String name = names.elementAt(x).toString();
						// The "default" and "TempAccount" names are skipped in any case.
						if(name.equalsIgnoreCase("default") || name.equalsIgnoreCase("TempAccount")) continue;
						// Checked against sightings from the journal, memory, logs and activity
						// rows; file-name sightings come later and are not considered here.
						boolean seen = seenUser(group, name);
						// Users seen in traffic, or with an AS2 decryption key of their own.
						Properties own = null;
						try {
							// A failed read leaves own null, so the user is kept only if it was
							// seen.
							own = UserTools.ut.getUser(group, name, false);
						} catch(Throwable t) {}
						boolean has_own = (own != null && !own.getProperty("as2EncryptKeystorePath", "").equals(""));
						// seen is passed so map can later tell traffic users from users that only
						// have keys.
						if(seen || has_own) userFacts(group, name, seen);
					}
				}
			} catch(Throwable t) {
				notes.addElement("the users could not be read: " + t.getClass().getName());
			}
		}

		/**
		 * True when an inbound sighting names this user (ignoring case), using AS2-To when the
		 * sighting has no user; a sighting with a different non-empty server_group does not count.
		 */
		boolean seenUser(String group, String name) {
			Enumeration e = sightings.elements();
			while(e.hasMoreElements()) {
				Properties s = (Properties) e.nextElement();
				if(!s.getProperty("dir", "").equals("in")) continue;
				String u = (s.getProperty("user", "").equals("") ? s.getProperty("as2_to", "") : s.getProperty("user", ""));
				if(!u.equalsIgnoreCase(name)) continue;
				String sg = s.getProperty("server_group", "");
				if(sg.equals("") || sg.equals(group)) return true;
			}
			return false;
		}

		Properties userFacts(String group, String name, boolean seen) {
			// The first call for a group/user builds the entry; later calls return it unchanged,
			// so seen keeps the value of the first call.
			String k = (group + "/" + name).toLowerCase(Locale.ROOT);
			Properties u = (Properties) users.get(k);
			if(u != null) return u;
			u = new Properties();
			u.put("server_group", group);
			u.put("user", name);
			u.put("seen", "" + seen);
			// The entry is stored before reading, so a user that fails to read still has an entry
			// holding its problem.
			users.put(k, u);
			try {
				// A missing user is recorded as a problem and gets no key facts.
				Properties user = UserTools.ut.getUser(group, name, true);
				if(user == null) {
					u.put("problem", "the user does not exist");
					return u;
				}
				// real_user keeps the user record's own spelling of the name; map later uses it
				// for routes.
				u.put("real_user", user.getProperty("user_name", name));
				String path = user.getProperty("as2EncryptKeystorePath", "");
				if(path.equals("")) {
					u.put("problem", "the user has no as2EncryptKeystorePath");
					return u;
				}
				// The keystore password is decrypted here only and never logged.
				String pass = user.getProperty("as2EncryptKeystorePassword", "");
				// Only userVersion 4 or 5, or no version at all, passes the stored password
				// through encode_pass before encryptDecrypt; other versions skip that step.
				if(user.getProperty("userVersion", "4").equals("4") || user.getProperty("userVersion", "4").equals("5"))
					pass = ServerStatus.thisObj.common_code.encode_pass(pass, "DES", "");
				String plain = com.branevik.client.Common.encryptDecrypt(pass, false);
				String format = user.getProperty("as2EncryptKeystoreFormat", "PKCS12");
				String alias = user.getProperty("as2EncryptKeyAlias", "");
				u.put("keystore_path", path);
				u.put("keystore_format", format);
				u.put("alias", alias);
				// Kept in the stored DES form for the station's keystore_pass.
				u.put("keystore_pass_stored", ServerStatus.thisObj.common_code.encode_pass(plain, "DES"));
				// Users whose keys have the same certificate fingerprint share a station.
				try {
					// Both a certificate and a private key must exist under the alias; otherwise
					// the problem is recorded and no fingerprint is set, which sends this user's
					// traffic to unmatched in map.
					KeyStore ks = load(path, format, plain);
					X509Certificate c = (X509Certificate) ks.getCertificate(alias);
					if(c == null) throw new Exception("no certificate under alias " + alias);
					if(ks.getKey(alias, plain.toCharArray()) == null) throw new Exception("no private key under alias " + alias);
					// The fingerprint is lower-case hex SHA-256 of the certificate's DER encoding.
					u.put("fingerprint", sha256(c.getEncoded()));
					u.put("cert_subject", c.getSubjectX500Principal().getName());
					// Expiry is stored as epoch milliseconds.
					u.put("cert_not_after", "" + c.getNotAfter().getTime());
				} catch(Throwable t) {
					u.put("problem", "the decryption key could not be read: " + As2V2Log.clean(t.getMessage() == null ? t.getClass().getName() : t.getMessage()));
				}
				// The partner's signing certificate; a sign path with
				// no_validate means v1 did not verify signatures.
				String sign_path = user.getProperty("as2SignKeystorePath", "");
				if(!sign_path.equals("")) {
					// "false" when the sign path contains "no_validate", otherwise "true"; "none"
					// below when there is no sign path.
					u.put("sign_validate", sign_path.indexOf("no_validate") >= 0 ? "false" : "true");
					try {
						String sp = user.getProperty("as2SignKeystorePassword", "");
						if(user.getProperty("userVersion", "4").equals("4") || user.getProperty("userVersion", "4").equals("5"))
							sp = ServerStatus.thisObj.common_code.encode_pass(sp, "DES", "");
						sp = com.branevik.client.Common.encryptDecrypt(sp, false);
						// The sign keystore's password goes through the same version-dependent
						// decoding as the decryption keystore's.
						KeyStore ks = load(sign_path, user.getProperty("as2SignKeystoreFormat", "PKCS12"), sp);
						X509Certificate c = (X509Certificate) ks.getCertificate(user.getProperty("as2SignKeyAlias", ""));
						// A missing certificate under the alias leaves partner_cert unset without
						// a sign_problem.
						if(c != null) {
							u.put("partner_cert", pem(c.getEncoded()));
							u.put("partner_fingerprint", sha256(c.getEncoded()));
						}
					} catch(Throwable t) {
						u.put("sign_problem", "the partner certificate could not be read: " + As2V2Log.clean(t.getMessage() == null ? t.getClass().getName() : t.getMessage()));
					}
				} else {
					u.put("sign_validate", "none");
				}
				if(user.getProperty("as2_append_guid", "false").equals("true")) u.put("append_guid", "true");
			} catch(Throwable t) {
				// Fields set before the failure remain in the entry.
				u.put("problem", "the user could not be read: " + t.getClass().getName());
			}
			return u;
		}

		// -- 6. file names in the users' AS2 folders --------------------

		void files() {
			// Lists each distinct user folder once and derives sightings from the .mdn file names
			// in it.
			Vector done = new Vector();   // group/user/path keys already listed
			// Works on a copy, since fileName can add sightings while this loop runs.
			Vector list = new Vector(sightings.values());
			int listed = 0;
			for(int x = 0; x < list.size(); x++) {
				Properties s = (Properties) list.elementAt(x);
				// Only inbound sightings that carry both a user and a path are listed.
				if(!s.getProperty("dir", "").equals("in")) continue;
				String user = s.getProperty("user", "");
				String path = s.getProperty("path", "");
				String group = s.getProperty("server_group", "");
				if(user.equals("") || path.equals("")) continue;
				// A group is taken from known users, or from the only server group when there is
				// just one; otherwise the folder is skipped.
				if(group.equals("")) group = groupOf(user);
				if(group.equals("")) continue;
				// Keyed case-insensitively, so the same folder written in different case is listed
				// once.
				String k = (group + "/" + user + path).toLowerCase(Locale.ROOT);
				if(done.indexOf(k) >= 0) continue;
				done.addElement(k);
				step("files " + done.size());
				VFS vfs = null;
				try {
					vfs = UserTools.ut.getVFS(group, user);
					// Only the receipt files' names are read.
					Vector items = new Vector();
					// The path is resolved against the user's root before listing.
					vfs.getListing(items, fullPath(group, user, path));
					for(int y = 0; y < items.size() && y < MAX_LISTING; y++) {
						Properties item = (Properties) items.elementAt(y);
						String name = item.getProperty("name", "");
						if(!name.endsWith(".mdn")) continue;
						// The sighting's folder path and the item's modified time are passed on; a
						// non-numeric time becomes 0.
						fileName(name, user, path, null, lg(item.getProperty("modified", "0")), "files");
						// Counts .mdn names found, not the sightings they produce.
						listed++;
					}
				} catch(Throwable t) {
					notes.addElement("the folder " + As2V2Log.clean(path) + " of " + As2V2Log.clean(user) + " could not be listed: " + t.getClass().getName());
				} finally {
					try {
						// The VFS is disconnected even after a failure; errors while disconnecting
						// are ignored.
						if(vfs != null) vfs.disconnect();
					} catch(Throwable t) {}
				}
			}
			sources.put("files_listed", "" + listed);
		}

		/**
		 * Cached roots, so each user's VFS is opened at most once to find its root.
		 */
		final Hashtable roots = new Hashtable();   // group/user -> root path

		/**
		 * Returns the user's root folder, ending in '/', e.g. "/home/alice" becomes
		 * "/home/alice/"; any failure or empty answer gives "/".
		 */
		String rootOf(String group, String user) {
			String k = (group + "/" + user).toLowerCase(Locale.ROOT);
			String r = (String) roots.get(k);
			if(r != null) return r;
			r = "/";
			VFS vfs = null;
			try {
				vfs = UserTools.ut.getVFS(group, user);
				if(vfs != null) r = SessionCrush.getRootDir(null, vfs, null, false, ServerStatus.BG("jailproxy"));
			} catch(Throwable t) {
				r = "/";
			} finally {
				try {
					if(vfs != null) vfs.disconnect();
				} catch(Throwable t) {}
			}
			if(r == null || r.equals("")) r = "/";
			if(!r.endsWith("/")) r = r + "/";
			roots.put(k, r);
			return r;
		}

		/** Makes a path relative to the user's root; returns it unchanged when
		 * it does not live under the root. */
		String relativeToRoot(String group, String user, String path) {
			// Example: with root "/home/alice/", "/home/alice/in" becomes "/in/" and "/other/"
			// comes back unchanged; a root of "/" or missing arguments leave the path as it is.
			if(path == null || path.equals("") || group == null || group.equals("") || user == null || user.equals("")) return path;
			String root = rootOf(group, user);
			if(root.equals("/")) return path;
			String p = (path.endsWith("/") ? path : path + "/");
			// The prefix test ignores case and runs on the path with a trailing '/' added, so the
			// root itself maps to "/".
			if(p.toLowerCase(Locale.ROOT).startsWith(root.toLowerCase(Locale.ROOT)))
				return "/" + p.substring(root.length());
			return path;
		}

		/** Resolves a path against the user's root when it is not already under it. */
		String fullPath(String group, String user, String path) {
			// Example: with root "/home/alice/", "/in/" becomes "/home/alice/in/", while a path
			// already under the root (ignoring case) is returned unchanged.
			String root = rootOf(group, user);
			if(root.equals("/") || path.toLowerCase(Locale.ROOT).startsWith(root.toLowerCase(Locale.ROOT))) return path;
			return root + (path.startsWith("/") ? path.substring(1) : path);
		}

		/**
		 * Looks the user up in the users table first; when the same name exists in two groups,
		 * Hashtable order decides which group is returned.
		 */
		String groupOf(String user) {
			Enumeration e = users.elements();
			while(e.hasMoreElements()) {
				Properties u = (Properties) e.nextElement();
				if(u.getProperty("user", "").equalsIgnoreCase(user)) return u.getProperty("server_group", "");
			}
			// Without a known entry, a server with exactly one group gives that group; otherwise
			// the result is empty.
			Vector groups = ServerStatus.VG("server_groups");
			return (groups != null && groups.size() == 1 ? groups.elementAt(0).toString() : "");
		}

		// -- 7. jobs and user events with AS2 tasks ---------------------

		void tasks() {
			try {
				// Jobs live under the "jobs/" folder of the location set by the system property,
				// "./" by default.
				String base = System.getProperty("crushmft.jobs_location", "./") + "jobs/";
				Vector jobs = JobScheduler.getJobList(true, base);
				for(int x = 0; x < jobs.size(); x++) {
					File_S job = (File_S) jobs.elementAt(x);
					File_S xml = new File_S(job.getPath() + "/job.XML");
					// Job folders without job.XML are skipped silently.
					if(!xml.exists()) continue;
					try {
						Object o = Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(xml.toPath())));
						if(o instanceof Properties) {
							Properties p = (Properties) o;
							// The job's name is its path relative to the jobs folder, with '\'
							// turned into '/' and a leading '/' removed.
							String name = job.getPath().substring(Math.min(job.getPath().length(), new File_S(base).getPath().length())).replace('\\', '/');
							if(name.startsWith("/")) name = name.substring(1);
							// scheduleName falls back to the relative name, and enabled defaults
							// to "true".
							collectTasks(p.get("tasks"), "job", name, p.getProperty("scheduleName", name), p.getProperty("enabled", "true"));
						}
					} catch(Throwable t) {
						notes.addElement("job " + As2V2Log.clean(job.getName()) + " could not be read: " + t.getClass().getName());
					}
				}
				// Counts every listed job, including ones without job.XML or that failed to read.
				sources.put("jobs", "" + jobs.size());
				// User events with AS2 tasks.
				Enumeration e = users.elements();
				// Only users already in the users table have their events read; a failure for one
				// user is skipped without a note.
				while(e.hasMoreElements()) {
					Properties u = (Properties) e.nextElement();
					try {
						Properties own = UserTools.ut.getUser(u.getProperty("server_group"), u.getProperty("user"), false);
						Object events = (own == null ? null : own.get("events"));
						for(int y = 0; events instanceof Vector && y < ((Vector)events).size(); y++) {
							Object ev = ((Vector)events).elementAt(y);
							// Unnamed events are called "event N", counting from 1; event tasks
							// are always marked enabled.
							if(ev instanceof Properties) collectTasks(((Properties)ev).get("tasks"), "user_event", u.getProperty("server_group") + "/" + u.getProperty("user"), ((Properties)ev).getProperty("name", "event " + (y + 1)), "true");
						}
					} catch(Throwable t) {}
				}
			} catch(Throwable t) {
				notes.addElement("the jobs could not be read: " + t.getClass().getName());
			}
		}

		void collectTasks(Object tasks, String kind, String where, String job_name, String enabled) {
			// Every task whose type is "As2" in any case becomes one task row, whatever its
			// status.
			if(!(tasks instanceof Vector)) return;
			Vector v = (Vector) tasks;
			for(int x = 0; x < v.size(); x++) {
				if(!(v.elementAt(x) instanceof Properties)) continue;
				Properties t = (Properties) v.elementAt(x);
				if(!t.getProperty("type", "").equalsIgnoreCase("As2")) continue;
				Properties r = new Properties();
				r.put("kind", kind);
				r.put("where", where);
				r.put("job", job_name);
				// The index counts all tasks in the list, not only the AS2 ones.
				r.put("task_index", "" + x);
				r.put("task", t.getProperty("name", ""));
				r.put("job_enabled", enabled);
				// Both names are normalized like sightings, so a "-_-" password never reaches the
				// row.
				r.put("as2_from", As2V1UsageIds.id(t.getProperty("as2FromPartner", "")));
				r.put("as2_to", As2V1UsageIds.id(t.getProperty("as2ToPartner", "")));
				if(t.getProperty("as2ToPartner", "").indexOf("-_-") >= 0) r.put("as2_to_password", "true");
				r.put("url", As2V1UsageIds.url(t.getProperty("as2RecipientUrl", "")));
				// A '{' in either name or in the URL makes the task templated.
				boolean templated = (t.getProperty("as2FromPartner", "") + t.getProperty("as2ToPartner", "")
						+ t.getProperty("as2RecipientUrl", "")).indexOf("{") >= 0;
				if(templated) r.put("templated", "true");
				String explicit = t.getProperty("as2_engine", "").trim();
				// Status is decided in this order: already on v2, kept on v1 by an explicit engine
				// setting, or parsed for conversion.
				if(LegacyTaskSettings.usesV2(t)) {
					// Already on v2: nothing to convert.
					r.put("engine", "v2");
					r.put("status", "already_v2");
				} else if(!explicit.equals("") && !explicit.equalsIgnoreCase("v2")) {
					// The operator kept this task on v1 on purpose: the import
					// tool must not argue with that, it reports the fact.
					r.put("engine", "v1");
					r.put("status", "kept_v1");
					r.put("warnings", new Vector());
					r.put("refusals", vector("kept on v1 on purpose (as2_engine=" + As2V2Log.clean(explicit) + ")"));
				} else {
					r.put("engine", "v1");
					try {
						LegacyTaskSettings.Config c = LegacyTaskSettings.parse(t);
						Vector warnings = new Vector();
						Vector refusals = new Vector();
						// Parser warnings that start with "refused: " become refusals; the rest
						// stay warnings.
						for(int y = 0; y < c.warnings().size(); y++) {
							String w = As2V2Log.clean(c.warnings().get(y));
							if(w.startsWith("refused: ")) refusals.addElement(w);
							else warnings.addElement(w);
						}
						// A v2 task's asynchronous receipts must arrive under v2's path.
						As2V2Service svc = As2V2Service.instance();
						// "/as2v2/" is used when the v2 service is not available.
						String v2_path = (svc == null ? "/as2v2/" : svc.path());
						// A non-null answer means the task's response URL must move under the v2
						// path.
						String moved = As2V2ImportApply.v2ResponseUrl(t, v2_path);
						if(moved != null) warnings.addElement("as2ResponseUrl: its path is not AS2 v2's "
								+ As2V2Log.clean(v2_path) + ", where a v2 task's asynchronous receipts must "
								+ "arrive: task_switch changes it to " + As2V2Log.clean(moved));
						r.put("warnings", warnings);
						r.put("refusals", refusals);
						// Templated tasks take the pairs v1 actually sent with.
						Vector resolved = resolveTemplated(r);
						if(resolved.size() > 0) r.put("seen_as", resolved);
						// Precedence: any refusal gives kept_v1, a templated task with no resolved
						// pair or an unusable config gives needs_input, else warnings or ready.
						// Example: a templated task with two matching outbound rows and one
						// warning gets "warnings".
						if(refusals.size() > 0) r.put("status", "kept_v1");
						else if(templated && resolved.size() == 0) r.put("status", "needs_input");
						else if(!c.usable()) r.put("status", "needs_input");
						else r.put("status", warnings.size() > 0 ? "warnings" : "ready");
					} catch(Throwable t2) {
						// A settings parse failure gives needs_input, with the reason as a
						// refusal.
						r.put("status", "needs_input");
						r.put("refusals", vector("the task settings could not be read: " + t2.getClass().getName()));
					}
				}
				plan.tasks.addElement(r);
			}
		}

		/** The pairs the journal's outbound sightings recorded for this job and task. */
		Vector resolveTemplated(Properties r) {
			// Picks the journal's outbound rows whose "job" and "task" match the row exactly; the
			// row's job is the schedule name, not the folder path.
			Vector out = new Vector();
			for(int x = 0; x < out_sightings.size(); x++) {
				Properties s = (Properties) out_sightings.elementAt(x);
				if(!s.getProperty("job", "").equals(r.getProperty("job")) || !s.getProperty("task", "").equals(r.getProperty("task"))) continue;
				Properties seen = new Properties();
				seen.put("as2_from", s.getProperty("as2_from", ""));
				seen.put("as2_to", s.getProperty("as2_to", ""));
				seen.put("url", s.getProperty("url", ""));
				seen.put("count", s.getProperty("count", "0"));
				seen.put("last", s.getProperty("last", "0"));
				// mdn_mismatch is copied only when it is not "0".
				if(!s.getProperty("mdn_mismatch", "0").equals("0")) seen.put("mdn_mismatch", s.getProperty("mdn_mismatch"));
				out.addElement(seen);
			}
			return out;
		}

		// -- mapping ----------------------------------------------------

		void map() {
			// A station is one shared decryption key, found by its
			// certificate's fingerprint.
			Hashtable by_station = new Hashtable();   // fingerprint -> Vector of sightings
			// Inbound sightings whose user has no usable key fingerprint; they are reported after
			// the stations.
			Vector unmatched = new Vector();
			Enumeration e = sightings.elements();
			while(e.hasMoreElements()) {
				Properties s = (Properties) e.nextElement();
				if(!s.getProperty("dir", "").equals("in")) continue;
				// A sighting without a user is matched to the user named like its AS2-To.
				String user = (s.getProperty("user", "").equals("") ? s.getProperty("as2_to", "") : s.getProperty("user", ""));
				String group = s.getProperty("server_group", "");
				if(group.equals("")) group = groupOf(user);
				// Called with seen true, this also creates entries for names found only in
				// traffic; a name that is no user gets the "does not exist" problem.
				Properties u = (group.equals("") ? null : userFacts(group, user, true));
				if(u == null || u.getProperty("fingerprint", "").equals("")) {
					unmatched.addElement(s);
					continue;
				}
				// The sighting itself is updated with its group and the user record's spelling of
				// the name, which mapStation and mapPartner then use.
				s.put("server_group", group);
				s.put("user", u.getProperty("real_user", user));
				String fp = u.getProperty("fingerprint");
				Vector v = (Vector) by_station.get(fp);
				if(v == null) by_station.put(fp, v = new Vector());
				v.addElement(s);
			}
			As2V2Registry current = null;
			try {
				// Reads the current v2 stations and partners; if parsing fails, an empty registry
				// means nothing is reported as existing or imported.
				current = As2V2Registry.parse(vectorSetting("as2v2_stations"), vectorSetting("as2v2_partners"), null);
			} catch(Throwable t) {
				current = As2V2Registry.empty();
			}
			// Shared by all stations, so partner IDs are unique across the whole plan.
			Vector used_partner_ids = new Vector();
			// Stations, and so the numbering of clashing partner IDs, follow Hashtable key order.
			Enumeration st = by_station.keys();
			while(st.hasMoreElements()) {
				String fp = st.nextElement().toString();
				mapStation(fp, (Vector) by_station.get(fp), current, used_partner_ids);
			}
			// Users with AS2 settings but no traffic.
			Enumeration ue = users.elements();
			while(ue.hasMoreElements()) {
				Properties u = (Properties) ue.nextElement();
				// Only users whose first userFacts call had seen false are reported as without
				// traffic.
				if(u.getProperty("seen", "false").equals("true")) continue;
				Properties s = new Properties();
				s.put("user", u.getProperty("user"));
				s.put("server_group", u.getProperty("server_group"));
				if(!u.getProperty("problem", "").equals("")) s.put("problem", u.getProperty("problem"));
				unseen.addElement(s);
			}
			// Each unmatched sighting is reported with its names and the reason.
			for(int x = 0; x < unmatched.size(); x++) {
				Properties s = (Properties) unmatched.elementAt(x);
				Properties n = new Properties();
				n.put("as2_from", s.getProperty("as2_from", ""));
				n.put("as2_to", s.getProperty("as2_to", ""));
				n.put("user", s.getProperty("user", ""));
				n.put("why", "no CrushMFT user with a readable AS2 decryption key matches it");
				this.unmatched.addElement(n);
			}
		}

		/**
		 * Users with AS2 settings but no recorded traffic, for the report.
		 */
		final Vector unseen = new Vector();
		/**
		 * Sightings that produced no station, for the report.
		 */
		final Vector unmatched = new Vector();

		/**
		 * Builds one disabled draft station from all inbound sightings that share a key
		 * fingerprint, then one partner per AS2-From among them.
		 */
		void mapStation(String fp, Vector seen, As2V2Registry current, Vector used_partner_ids) {
			Properties uses = new Properties();   // AS2-To -> messages
			Vector members = new Vector();   // group/user
			Properties first_user = null;
			for(int x = 0; x < seen.size(); x++) {
				Properties s = (Properties) seen.elementAt(x);
				// Message counts per AS2-To, e.g. ACME seen 5 and 3 times and ACME2 4 times gives
				// ACME 8 and ACME2 4.
				uses.put(s.getProperty("as2_to"), "" + (lg(uses.getProperty(s.getProperty("as2_to"), "0")) + lg(s.getProperty("count", "1"))));
				String member = s.getProperty("server_group") + "/" + s.getProperty("user");
				if(members.indexOf(member) < 0) members.addElement(member);
				// The first sighting's user supplies the station's decryption key; the other
				// members share its certificate fingerprint.
				if(first_user == null) first_user = userFacts(s.getProperty("server_group"), s.getProperty("user"), true);
			}
			Vector ids = new Vector(uses.keySet());
			final Properties uses_f = uses;
			// Sorted by message count, highest first; the sort is stable, so ties keep keySet
			// order.
			Collections.sort(ids, new Comparator() {
				public int compare(Object a, Object b) {
					return Long.compare(lg(uses_f.getProperty(b.toString(), "0")), lg(uses_f.getProperty(a.toString(), "0")));
				}
			});

			Properties station = new Properties();
			// "v1_" plus the first 12 hex digits of the fingerprint.
			String station_id = "v1_" + fp.substring(0, 12);
			station.put("station_id", station_id);
			Vector notes = new Vector();
			// The most used AS2-To becomes the station's AS2 ID, the others its
			// extra IDs; IDs that v2 does not accept are noted.
			Vector valid = new Vector();
			for(int x = 0; x < ids.size(); x++) {
				String id = ids.elementAt(x).toString();
				// IDs v2 rejects are left out of the station and only noted.
				if(As2Ids.isValid(id)) valid.addElement(id);
				else notes.addElement("AS2-To " + As2V2Log.clean(id) + " is not a valid v2 AS2 ID (printable US-ASCII, at most 128); partners that use it stay on v1");
			}
			if(valid.size() == 0) {   // no station without one usable ID
				// The station's notes move to the scan-wide notes, and its sightings are reported
				// as unmatched; no station or partners are created.
				this.notes.addAll(notes);
				for(int x = 0; x < seen.size(); x++) {
					Properties s = (Properties) seen.elementAt(x);
					Properties n = new Properties();
					n.put("as2_from", s.getProperty("as2_from", ""));
					n.put("as2_to", s.getProperty("as2_to", ""));
					n.put("user", s.getProperty("user", ""));
					n.put("why", "no AS2-To addressed to this key is a valid v2 AS2 ID");
					this.unmatched.addElement(n);
				}
				return;
			}
			station.put("as2_id", valid.elementAt(0).toString());
			// Every valid ID after the most used one becomes an extra ID.
			Vector extra = new Vector(valid.subList(1, valid.size()));
			station.put("as2_ids", extra);
			// Drafts are always disabled.
			station.put("enabled", "false");
			// The description shows the member count and the first 16 hex digits of the
			// fingerprint.
			station.put("description", "AS2 v1 import: " + members.size() + " user(s) sharing key " + fp.substring(0, 16));
			station.put("mdn_key_is_decrypt_key", "true");

			// The station decrypts with the first user's key.
			Properties key = new Properties();
			key.put("keystore_path", first_user.getProperty("keystore_path", ""));
			key.put("keystore_format", first_user.getProperty("keystore_format", ""));
			key.put("keystore_pass", first_user.getProperty("keystore_pass_stored", ""));
			key.put("alias", first_user.getProperty("alias", ""));
			// No separate key password is drafted.
			key.put("key_pass", "");
			station.put("decrypt_keys", vector(key));

			station.put("mdn_key", new Properties());
			station.put("legacy_aliases", new Vector());
			station.put("users", members);
			station.put("fingerprint", fp);
			String status = "ready";
			for(int x = 0; x < valid.size(); x++) {
				// Every ID is checked, and any ID owned by a different v2 station makes the status
				// "exists", with one note per clash.
				As2V2Registry.Station existing = current.stationByAs2Id(valid.elementAt(x).toString());
				if(existing != null && !existing.id.equals(station_id)) {
					status = "exists";
					notes.addElement("AS2 ID " + As2V2Log.clean(valid.elementAt(x).toString()) + " already belongs to v2 station " + existing.id);
				}
			}
			// A v2 station with this same ID and no clash means the draft was already imported.
			if(current.station(station_id) != null && !status.equals("exists")) status = "imported";
			station.put("status", status);
			station.put("notes", notes);
			plan.stations.addElement(station);

			// partners
			Hashtable by_from = new Hashtable();
			// Sightings are grouped by AS2-From; each group becomes one partner of this station.
			for(int x = 0; x < seen.size(); x++) {
				Properties s = (Properties) seen.elementAt(x);
				Vector v = (Vector) by_from.get(s.getProperty("as2_from"));
				if(v == null) by_from.put(s.getProperty("as2_from"), v = new Vector());
				v.addElement(s);
			}
			Enumeration f = by_from.keys();
			while(f.hasMoreElements()) {
				String from = f.nextElement().toString();
				plan.partners.addElement(mapPartner(station, from, (Vector) by_from.get(from), valid, current, used_partner_ids));
			}
		}

		Properties mapPartner(Properties station, String from, Vector seen, Vector station_ids, As2V2Registry current, Vector used_partner_ids) {
			Properties p = new Properties();
			// Characters outside letters, digits, '_' and '-' become '_', and the base is cut to
			// 56 characters, e.g. "Acme Corp.EDI" gives "v1_Acme_Corp_EDI".
			String base = "v1_" + from.replaceAll("[^A-Za-z0-9_\\-]", "_");
			if(base.length() > 56) base = base.substring(0, 56);
			// A clashing ID gets "_2", then "_3" and so on until it is unused.
			String id = base;
			// Sanitized IDs can clash: the clash is numbered.
			for(int n = 2; used_partner_ids.indexOf(id) >= 0; n++) id = base + "_" + n;
			used_partner_ids.addElement(id);
			p.put("partner_id", id);
			p.put("station_id", station.getProperty("station_id"));
			p.put("as2_id", from);
			p.put("enabled", "false");
			p.put("description", "AS2 v1 import");
			Vector notes = new Vector();
			Vector needs = new Vector();
			// An invalid AS2-From still gives a partner, but it needs input.
			if(!As2Ids.isValid(from)) needs.addElement("AS2-From " + As2V2Log.clean(from) + " is not a valid v2 AS2 ID");

			Vector tos = new Vector();
			Vector sigs = new Vector();   // signature statuses seen
			Vector encs = new Vector();
			Vector mics = new Vector();
			Vector asyncs = new Vector();
			Vector ports = new Vector();
			Vector sources = new Vector();
			Vector fps = new Vector();
			boolean legacy = false;
			boolean password = false;
			long count = 0;
			long last = 0;
			String confidence = DERIVED;
			// Unions values over the partner's sightings; a "_seen" list is preferred over the
			// single first value, and comma lists are split.
			for(int x = 0; x < seen.size(); x++) {
				Properties s = (Properties) seen.elementAt(x);
				if(tos.indexOf(s.getProperty("as2_to")) < 0) tos.addElement(s.getProperty("as2_to"));
				addAll(sigs, s.getProperty("sig_seen", s.getProperty("sig", "")));
				addAll(encs, s.getProperty("enc_seen", s.getProperty("enc", "")));
				addAll(mics, s.getProperty("mic_alg_seen", s.getProperty("mic_alg", "")));
				addAll(asyncs, s.getProperty("async_url_seen", s.getProperty("async_url", "")));
				addAll(ports, s.getProperty("port_seen", s.getProperty("port", "")));
				addAll(sources, s.getProperty("sources", ""));
				addAll(fps, s.getProperty("signer_sha256s_seen", s.getProperty("signer_sha256s", "")));
				if(s.getProperty("legacy_branevik", "false").equals("true")) legacy = true;
				if(s.getProperty("as2_to_password", "false").equals("true")) password = true;
				// The partner is EXACT if any of its sightings is.
				if(s.getProperty("confidence", "").equals(EXACT)) confidence = EXACT;
				count += lg(s.getProperty("count", "0"));
				last = Math.max(last, lg(s.getProperty("last", "0")));
			}
			Vector certs = new Vector();
			Vector cert_fps = new Vector();
			boolean any_validate = false;
			// Stored partner certificates of the delivery users are collected, one per
			// fingerprint.
			for(int x = 0; x < seen.size(); x++) {
				Properties s = (Properties) seen.elementAt(x);
				Properties u = userFacts(s.getProperty("server_group"), s.getProperty("user"), true);
				if(!u.getProperty("partner_cert", "").equals("") && cert_fps.indexOf(u.getProperty("partner_fingerprint")) < 0) {
					certs.addElement(u.getProperty("partner_cert"));
					cert_fps.addElement(u.getProperty("partner_fingerprint"));
				}
				// Signatures count as verified if any delivery user had validation on.
				if(u.getProperty("sign_validate", "").equals("true")) any_validate = true;
				if(!u.getProperty("sign_problem", "").equals("")) notes.addElement(u.getProperty("sign_problem") + " (user " + As2V2Log.clean(u.getProperty("user")) + ")");
				if(u.getProperty("append_guid", "false").equals("true")) notes.addElement("user " + As2V2Log.clean(u.getProperty("user")) + " has as2_append_guid: v2 has no GUID suffix (collision=unique adds _n only on a clash)");
			}
			// Only signer fingerprints seen in traffic without a stored certificate are handled
			// here.
			for(int x = 0; x < fps.size(); x++) {
				String fp = fps.elementAt(x).toString();
				if(cert_fps.indexOf(fp) >= 0) continue;
				// With validation on, the unknown signer is only noted and its certificate is not
				// added.
				if(any_validate) {
					notes.addElement("a message was signed by a certificate (" + fp.substring(0, Math.min(16, fp.length())) + "...) other than the one v1 verifies against: v1 refused it, and the draft does not trust it (add it to sign_certs only if it is the partner's new certificate)");
				} else {
					// v1 did not verify signatures: the certificate from the
					// partner's messages is taken for review.
					String pem = As2V1Usage.cert(fp);
					if(pem != null) {
						certs.addElement(pem);
						cert_fps.addElement(fp);
						notes.addElement("the signing certificate " + fp.substring(0, Math.min(16, fp.length())) + "... was taken from the partner's messages (v1 did not verify signatures for it): confirm it is the partner's before switching");
					}
				}
			}
			p.put("sign_certs", certs);
			p.put("receipt_certs", new Vector());

			// "unsigned" is a recorded signature status; "verified", "not_checked" and "failed"
			// all count as signed.
			boolean unsigned = sigs.indexOf("unsigned") >= 0;
			boolean signed = sigs.indexOf("verified") >= 0 || sigs.indexOf("not_checked") >= 0 || sigs.indexOf("failed") >= 0;
			// Unsigned partners get require_signed false and require_encrypted true, and must get
			// a gate before switching.
			if(unsigned) {
				p.put("require_signed", "false");
				p.put("require_encrypted", "true");
				needs.addElement("the partner sends unsigned messages: v2 then needs a strong gate (an IP allow list, a Basic login or a TLS client certificate pin) before it is switched");
			} else {
				p.put("require_signed", "true");
			}
			// A signed partner with no certificate at all needs input.
			if(!unsigned && certs.size() == 0) needs.addElement("no partner certificate: v1 did not verify this partner and no signed message carried one yet");
			if(sigs.indexOf("failed") >= 0) notes.addElement("some messages failed v1's signature check; their signing certificates are not trusted by the draft, so v2 refuses them too");
			// DES, RC2 or RC4 encryption, or an MD5 MIC, gives the partner crypto_policy "legacy";
			// otherwise "compat".
			boolean weak = encs.indexOf("des") >= 0 || encs.indexOf("rc2") >= 0 || encs.indexOf("rc4") >= 0 || mics.indexOf("md5") >= 0;
			p.put("crypto_policy", weak ? "legacy" : "compat");
			if(weak) notes.addElement("weak algorithms seen (" + encs + ", " + mics + "): the partner gets crypto_policy legacy");

			if(asyncs.size() > 0) {
				p.put("async_mdn_policy", "allowlist");
				Vector allow = new Vector();
				boolean internal_allowed = false;
				for(int x = 0; x < asyncs.size(); x++) {
					String origin = As2V2Importer.origin(asyncs.elementAt(x).toString());
					if(!origin.equals("") && allow.indexOf(origin) < 0) allow.addElement(origin);
					try {
						// The target address is resolved; internal or loopback targets set
						// async_allow_private, and resolution errors are ignored.
						InetAddress a = As2Msg.asyncMdnTarget(asyncs.elementAt(x).toString());
						if(a != null && (TunnelTarget.isInternal(a) || a.isLoopbackAddress())) internal_allowed = true;
					} catch(Throwable t) {}
				}
				p.put("async_mdn_allow", allow);
				if(internal_allowed) {
					p.put("async_allow_private", "true");
					notes.addElement("its asynchronous receipts go to an internal address that v1's as2_async_mdn_allowed lets through: the draft allows that too (async_allow_private)");
				}
			} else {
				p.put("async_mdn_allow", new Vector());
			}
			if(legacy) p.put("legacy_branevik", "true");
			// With several AS2-To IDs, each route is chosen by its exact AS2-To.
			boolean many_ids = tos.size() > 1;
			// Drafted as "false" for every partner.
			p.put("claim_on_shared_url", "false");

			Vector routes = new Vector();
			Vector route_keys = new Vector();
			for(int x = 0; x < seen.size(); x++) {
				Properties s = (Properties) seen.elementAt(x);
				// The path is made relative to the user's root, defaulting to "/".
				String path = relativeToRoot(s.getProperty("server_group", ""), s.getProperty("user", ""), s.getProperty("path", "/"));
				// The route key includes AS2-To only when the partner addressed several IDs.
				// Example: two sightings to alice's "/in/" for AS2-Tos X and Y give two routes,
				// while with a single AS2-To they give one.
				String rk = s.getProperty("server_group") + "/" + s.getProperty("user") + path + (many_ids ? "|" + s.getProperty("as2_to") : "");
				if(route_keys.indexOf(rk) >= 0) continue;
				route_keys.addElement(rk);
				Properties r = new Properties();
				r.put("target", "user_vfs");
				r.put("user_group", s.getProperty("server_group"));
				r.put("username", s.getProperty("user"));
				r.put("path", path.equals("") ? "/" : path);
				if(many_ids) r.put("as2_to", s.getProperty("as2_to"));
				r.put("collision", "unique");
				routes.addElement(r);
				// Problems with the delivery user: warnings are notes, the rest must be fixed.
				try {
					// Problems starting with "warning" become notes and the rest needs; a failing
					// check adds nothing.
					Vector v = As2V2Delivery.checkDeliveryUser(s.getProperty("server_group"), s.getProperty("user"));
					for(int y = 0; v != null && y < v.size(); y++) {
						String problem = v.elementAt(y).toString();
						(problem.startsWith("warning") ? notes : needs).addElement("route to " + As2V2Log.clean(s.getProperty("user")) + ": " + problem);
					}
				} catch(Throwable t) {}
			}
			// Drafted with empty IP, port and TLS client lists.
			p.put("routes", routes);
			p.put("ip_allow", new Vector());
			p.put("allowed_ports", new Vector());
			p.put("tls_client_sha256", new Vector());

			// The plan lists every port seen.
			for(int x = 0; x < ports.size(); x++) {
				// The plan's port list gains this partner's ports, each once.
				if(plan.ports.indexOf(ports.elementAt(x)) < 0) plan.ports.addElement(ports.elementAt(x));
			}

			p.put("addressed", tos);
			p.put("seen_count", "" + count);
			p.put("seen_last", "" + last);
			p.put("sources", sources);
			p.put("confidence", confidence);
			p.put("ports", ports);
			p.put("encryption_seen", encs);

			// AS2-To user-_-password: the partner logs in through its AS2-To.
			if(password) {
				// Each AS2-To the partner addressed becomes an alias user; these are already cut
				// at "-_-".
				Vector alias_users = new Vector();
				for(int x = 0; x < tos.size(); x++) alias_users.addElement(tos.elementAt(x));
				p.put("alias_users", alias_users);
				notes.addElement("the partner logs in with AS2-To user-_-password: the apply step creates a hashed legacy alias from the password found in v1's files (used once, never stored), so the partner keeps its AS2-To");
			}

			// Neither signed nor unsigned statuses were recorded for this partner.
			if(!signed && !unsigned) notes.addElement("only messages without a multipart signature were seen (opaque or unknown): check the partner's signing after the switch");

			// Needs give needs_input, otherwise notes give warnings, otherwise ready; an existing
			// partner then overrides this below.
			String status = (needs.size() > 0 ? "needs_input" : (notes.size() > 0 ? "warnings" : "ready"));
			// A v2 partner with the same ID means already imported.
			As2V2Registry.Partner existing = current.partner(id);
			if(existing != null) status = "imported";
			else {
				// Otherwise a v2 partner on the station that owns the first AS2-To for this
				// AS2-From means "exists".
				As2V2Registry.Station cs = current.stationByAs2Id(tos.elementAt(0).toString());
				if(cs != null && current.partnerFor(cs.id, from) != null) {
					status = "exists";
					notes.addElement("v2 already has a partner for this pair (station " + cs.id + ")");
				}
			}
			p.put("status", status);
			p.put("needs", needs);
			p.put("notes", notes);
			return p;
		}

		String reportJson() {
			// Builds the report JSON; only summaries go out, never keystore passwords or partner
			// certificate text.
			As2V2Json j = new As2V2Json();
			j.put("result", "ok");
			j.put("finished", plan.finished);
			j.put("sources", sources);

			Vector st = new Vector();
			for(int x = 0; x < plan.stations.size(); x++) {
				Properties s = (Properties) plan.stations.elementAt(x);
				As2V2Json o = new As2V2Json();
				// The keystore path has user info removed; decrypt_keys is the one-element list
				// built in mapStation.
				o.put("station_id", s.getProperty("station_id")).put("status", s.getProperty("status"))
						.put("as2_id", s.getProperty("as2_id")).put("as2_ids", s.get("as2_ids")).put("users", s.get("users"))
						.put("key_fingerprint", s.getProperty("fingerprint"))
						.put("keystore", As2V2Log.stripUserInfo(((Properties)((Vector)s.get("decrypt_keys")).elementAt(0)).getProperty("keystore_path", "")))
						.put("notes", s.get("notes"));
				st.addElement(o);
			}
			j.put("stations", st);

			Vector pa = new Vector();
			for(int x = 0; x < plan.partners.size(); x++) {
				Properties p = (Properties) plan.partners.elementAt(x);
				As2V2Json o = new As2V2Json();
				o.put("partner_id", p.getProperty("partner_id")).put("station_id", p.getProperty("station_id"))
						.put("status", p.getProperty("status")).put("as2_id", p.getProperty("as2_id"))
						.put("addressed", p.get("addressed")).put("confidence", p.getProperty("confidence"))
						.put("sources", p.get("sources")).put("messages", lg(p.getProperty("seen_count", "0")))
						.put("last_seen", lg(p.getProperty("seen_last", "0")));
				// Only the certificate count is reported, not the certificates.
				o.put("certificates", ((Vector)p.get("sign_certs")).size()).put("require_signed", p.getProperty("require_signed"))
						.put("crypto_policy", p.getProperty("crypto_policy")).put("async_mdn_allow", p.get("async_mdn_allow"))
						.put("legacy_branevik", p.getProperty("legacy_branevik", "false"))
						.put("needs_alias", p.containsKey("alias_users"))
						.put("ports", p.get("ports"));
				Vector routes = new Vector();
				Vector rv = (Vector) p.get("routes");
				for(int y = 0; y < rv.size(); y++) {
					Properties r = (Properties) rv.elementAt(y);
					// Routes read as "group/user/path", plus " (to ID)" when they are split by
					// AS2-To.
					routes.addElement(r.getProperty("user_group") + "/" + r.getProperty("username") + r.getProperty("path") + (r.containsKey("as2_to") ? " (to " + r.getProperty("as2_to") + ")" : ""));
				}
				o.put("routes", routes).put("needs", p.get("needs")).put("notes", p.get("notes"));
				pa.addElement(o);
			}
			j.put("partners", pa);

			Vector ta = new Vector();
			for(int x = 0; x < plan.tasks.size(); x++) {
				Properties t = (Properties) plan.tasks.elementAt(x);
				As2V2Json o = new As2V2Json();
				o.put("kind", t.getProperty("kind")).put("where", t.getProperty("where")).put("job", t.getProperty("job"))
						.put("task", t.getProperty("task")).put("task_index", lg(t.getProperty("task_index", "0")))
						.put("status", t.getProperty("status")).put("engine", t.getProperty("engine"))
						.put("as2_from", t.getProperty("as2_from")).put("as2_to", t.getProperty("as2_to"))
						.put("url", t.getProperty("url")).put("templated", t.getProperty("templated", "false").equals("true"))
						.put("warnings", t.get("warnings")).put("refusals", t.get("refusals")).put("seen_as", t.get("seen_as"));
				ta.addElement(o);
			}
			j.put("tasks", ta);
			j.put("ports", plan.ports);
			j.put("users_without_traffic", unseen);
			j.put("unmatched", unmatched);
			Vector rc = new Vector();
			// Only receipt-direction sightings are listed here.
			Enumeration e = sightings.elements();
			while(e.hasMoreElements()) {
				Properties s = (Properties) e.nextElement();
				if(!s.getProperty("dir", "").equals("receipt")) continue;
				rc.addElement(new As2V2Json().put("partner", s.getProperty("as2_from")).put("to", s.getProperty("as2_to")).put("messages", lg(s.getProperty("count", "0"))).put("sources", s.getProperty("sources", "")));
			}
			j.put("receipts_for_v1_sends", rc);
			j.put("notes", notes);
			// Counts statuses across partners and tasks; stations are not counted.
			Properties counts = new Properties();
			tally(plan.partners, counts);
			tally(plan.tasks, counts);
			j.put("summary", new As2V2Json().put("stations", plan.stations.size()).put("partners", plan.partners.size())
					.put("tasks", plan.tasks.size()).put("by_status", counts));
			return j.toString();
		}

		/**
		 * Adds one to counts for each entry's status, with a missing status counted under "".
		 */
		void tally(Vector v, Properties counts) {
			for(int x = 0; x < v.size(); x++) count(counts, ((Properties) v.elementAt(x)).getProperty("status", ""));
		}
	}

	/** Normalizes AS2 IDs and URLs as v1 saw them: an AS2-To of the form
	 * "user-_-password" is cut at the first "-_-". */
	static final class As2V1UsageIds {
		/**
		 * Example: "\"ACME-_-pw\"" becomes "ACME"; null becomes "", and results are cut to 256
		 * characters.
		 */
		static String id(String s) {
			s = (s == null ? "" : s.trim());
			// Quotes around an ID are removed.
			if(s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
				// Escaped quotes inside a quoted ID are unescaped.
				s = s.substring(1, s.length() - 1).replace("\\\"", "\"");
			}
			// The "rfc822;" prefix is removed after the quotes, in any case.
			if(s.toLowerCase(Locale.ROOT).startsWith("rfc822;")) s = s.substring(7).trim();
			if(s.indexOf("-_-") >= 0) s = s.substring(0, s.indexOf("-_-"));
			return (s.length() > 256 ? s.substring(0, 256) : s);
		}

		/** Scheme, host, port and path only - never user info, query or
		 * fragment, so a token embedded in the URL does not reach the report. */
		static String url(String s) {
			s = (s == null ? "" : s.trim());
			// The fragment goes first, then the query.
			if(s.indexOf('#') >= 0) s = s.substring(0, s.indexOf('#'));
			if(s.indexOf('?') >= 0) s = s.substring(0, s.indexOf('?'));
			int scheme = s.indexOf("://");
			if(scheme >= 0) {
				int end = s.indexOf('/', scheme + 3);
				if(end < 0) end = s.length();
				// Only an '@' before the first '/' after the scheme counts as user info, so an '@'
				// in the path is kept.
				int at = s.lastIndexOf('@', end - 1);
				if(at > scheme) s = s.substring(0, scheme + 3) + s.substring(at + 1);
			}
			return s;
		}
	}

	/** Our AS2 ID from a v1 Message-ID, whose domain is ours + "_" + the partner's. */
	static String ourFromMessageId(String oid, String partner) {
		// Example: "<123@OURS_ACME>" with partner "ACME" gives "OURS".
		if(oid == null) return "";
		oid = oid.trim();
		if(oid.startsWith("<")) oid = oid.substring(1);
		if(oid.endsWith(">")) oid = oid.substring(0, oid.length() - 1);
		int at = oid.lastIndexOf('@');
		if(at < 0) return "";
		String domain = oid.substring(at + 1);
		// A domain ending in "_" plus the partner's ID loses that tail.
		if(!partner.equals("") && domain.endsWith("_" + partner)) return domain.substring(0, domain.length() - partner.length() - 1);
		// Without such a tail, the text before the first '_' is used; a domain with no '_' gives
		// "".
		int x = domain.indexOf('_');
		return (x > 0 ? domain.substring(0, x) : "");
	}

	/**
	 * Returns the URL's scheme, host and port plus "/", or "" when there is no "://".
	 */
	static String origin(String url) {
		int scheme = url.indexOf("://");
		if(scheme < 0) return "";
		int end = url.indexOf('/', scheme + 3);
		return (end < 0 ? url : url.substring(0, end)) + "/";
	}

	/** A request path as a folder: no query, decoded, with leading and trailing '/'. */
	static String normalizeDir(String path) {
		if(path == null) return "";
		path = path.trim();
		if(path.equals("")) return "";
		// The query is cut before decoding, then leading and trailing '/' are ensured.
		if(path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
		try {
			// When decoding fails, the undecoded path is kept.
			path = Common.url_decode(path);
		} catch(Throwable t) {}
		if(!path.startsWith("/")) path = "/" + path;
		if(!path.endsWith("/")) path = path + "/";
		return path;
	}

	static KeyStore load(String path, String format, String password) throws Exception {
		// A ".pfx" name forces PKCS12 whatever the stored format says.
		if(path.toUpperCase(Locale.ROOT).endsWith(".PFX")) format = "pkcs12";
		path = FipsKeyStores.path(path);
		// An empty or null format falls back to PKCS12.
		KeyStore ks = Fips.keyStore(format != null && !format.equals("") ? format : "PKCS12");
		// A keystore BraneVik already holds in memory is read from there.
		Object cached = com.branevik.client.Common.System2.get("branevik.keystores." + path.toUpperCase(Locale.ROOT).replace('\\', '/'));
		// A cached copy is looked up by the upper-cased path with '/' separators, and its bytes
		// are loaded instead of the file.
		if(cached instanceof Properties) {
			ks.load(new ByteArrayInputStream((byte[]) ((Properties) cached).get("bytes")), password.toCharArray());
		} else {
			InputStream in = new FileInputStream(new File_S(path));
			try {
				ks.load(in, password.toCharArray());
			} finally {
				in.close();
			}
		}
		return ks;
	}

	static String sha256(byte[] b) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
		StringBuffer sb = new StringBuffer();
		// Two lower-case hex digits per byte: OR-ing with 0x100 and dropping the leading '1' keeps
		// the zero, e.g. 0x0a gives "0a".
		for(int x = 0; x < d.length; x++) sb.append(Integer.toHexString(d[x] & 0xff | 0x100).substring(1));
		return sb.toString();
	}

	static String pem(byte[] der) {
		// Base64 in lines of 64 characters separated by "\n", between the standard certificate
		// markers.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
	}

	static Vector vectorSetting(String key) {
		// A missing setting or one that is not a Vector gives a new empty Vector.
		Object o = (ServerStatus.server_settings == null ? null : ServerStatus.server_settings.get(key));
		return (o instanceof Vector ? (Vector) o : new Vector());
	}

	/**
	 * A new Vector holding just o.
	 */
	static Vector vector(Object o) {
		Vector v = new Vector();
		v.addElement(o);
		return v;
	}

	/** Uploads whose name ends with nameEnds, from the activity store; null
	 * when there is no store. */
	static Vector mdnUploads(String user, String nameEnds, int max) throws Exception {
		// Queries the "file" dataset from epoch 0 to one second past now for upload rows.
		if(Activity.store() == null) return null;
		JSONObject q = new JSONObject();
		q.put("dataset", "file");
		q.put("from", 0L);
		q.put("to", System.currentTimeMillis() + 1000L);
		JSONArray fs = new JSONArray();
		fs.add(filter("action", "eq", "upload"));
		fs.add(filter("name", "ends", nameEnds));
		// A null user means all users.
		if(user != null) fs.add(filter("user", "eq", user));
		q.put("filters", fs);
		JSONArray cols = new JSONArray();
		cols.add("user");
		cols.add("ip");
		cols.add("dir");
		cols.add("name");
		q.put("columns", cols);
		q.put("limit", (long) max);
		Query query = Query.from(q);
		ReportScope scope = ReportScope.system();
		query.scope = scope;
		QueryResult r = Activity.store().engine().run(query, scope);
		Vector rows = new Vector();
		for(int x = 0; x < r.rows.size(); x++) {
			Properties row = new Properties();
			// The query's user, ip, dir and name columns map by position to these keys; null cells
			// are left out of the row.
			String[] keys = {"USER_NAME", "IP", "PATH", "FILE_NAME"};   // in the order of the columns
			for(int k = 0; k < keys.length; k++) {
				if(r.rows.get(x)[k] != null) row.put(keys[k], String.valueOf(r.rows.get(x)[k]));
			}
			rows.addElement(row);
		}
		return rows;
	}

	static JSONObject filter(String col, String op, String value) {
		JSONObject f = new JSONObject();
		f.put("col", col);
		f.put("op", op);
		f.put("value", value);
		return f;
	}

	static String col(Properties row, String name) {
		// Falls back to the lower-case key and returns null when neither is present.
		String v = row.getProperty(name);
		if(v == null) v = row.getProperty(name.toLowerCase(Locale.ROOT));
		return v;
	}

	static void copy(Properties from, Properties to, String key) {
		// Copies only keys that are present, so absent values stay absent.
		if(from.containsKey(key)) to.put(key, from.getProperty(key));
	}

	static void count(Properties p, String key) {
		// Increments a decimal counter, treating a missing or non-numeric value as 0.
		p.put(key, "" + (lg(p.getProperty(key, "0")) + 1));
	}

	/** Adds the comma-separated values to a comma-separated list, each once. */
	static void addToList(Properties p, String key, String value) {
		// Example: list "a,b" plus value "b, c" gives "a,b,c"; commas are placed around both sides
		// so "ab" is not taken as containing "a".
		String list = p.getProperty(key, "");
		String[] values = value.split(",");
		for(int x = 0; x < values.length; x++) {
			String v = values[x].trim();
			if(!v.equals("") && ("," + list + ",").indexOf("," + v + ",") < 0) list = (list.equals("") ? v : list + "," + v);
		}
		p.put(key, list);
	}

	static void addAll(Vector v, String list) {
		// Adds each trimmed, non-empty comma-separated value to v once.
		if(list == null) return;
		String[] values = list.split(",");
		for(int x = 0; x < values.length; x++) {
			String s = values[x].trim();
			if(!s.equals("") && v.indexOf(s) < 0) v.addElement(s);
		}
	}

	static long lg(String s) {
		// Returns 0 for null, empty or non-numeric text.
		try {
			return Long.parseLong(s.trim());
		} catch(Exception e) {
			return 0;
		}
	}
}
