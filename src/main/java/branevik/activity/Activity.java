package branevik.activity;

import com.branevik.client.Common;
import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityLog;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.StoreConfig;
import com.branevik.utils.activity.file.Codec;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds transfer activity to two places:
 *
 * <ul>
 * <li>the quota counters, which keep working whether or not anything is
 * recorded;</li>
 * <li>the activity store the reports read, switched by activity_enabled.</li>
 * </ul>
 */
public class Activity {

	public static final ActivityCounters counters = new ActivityCounters();

	/**
	 * Null means not recording. It is volatile because offer() reads it without the lock.
	 */
	static volatile ActivityStore store = null;
	static volatile String restartSig = "";
	static volatile long lastAttempt = 0, lastDirectSave = 0, lastPrune = 0;
	static volatile String lastError = "";
	static volatile String nodeName = "0";
	static final Object lock = new Object();
	static volatile boolean started = false;

	static final ActivityLog LOG = new ActivityLog() {
		@Override
		public void log(int level, String message) {
			Log.log("STATISTICS", level, message);
		}

		@Override
		public void log(int level, Throwable t) {
			Log.log("STATISTICS", level, t);
		}
	};

	// -- switches --

	/**
	 * DMZ mode: no activity is counted, recorded or written out, not even the
	 * transfer limits.
	 */
	public static boolean dmz() {
		return Common.dmz_mode;
	}

	/** May the log be written at all? */
	public static boolean enabled() {
		return !dmz() && boolPref("activity_enabled");
	}

	public static boolean boolPref(String k) {
		try {
			// Any failure, including ServerStatus not yet set up, reads as false.
			return ServerStatus.thisObj != null && ServerStatus.BG(k);
		} catch (Throwable t) {
			return false;
		}
	}

	static String pref(String k) {
		try {
			return ServerStatus.thisObj == null ? "" : ServerStatus.SG(k);
		} catch (Throwable t) {
			return "";
		}
	}

	static int intPref(String k, int def) {
		try {
			String s = pref(k).trim();
			// Empty or non-numeric values give def.
			return s.isEmpty() ? def : Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/** True while the activity store is open. */
	public static boolean recording() {
		return store != null && !dmz();
	}

	/**
	 * The gate for the quota counters: only uploads and downloads are counted, and
	 * nothing at all in DMZ mode.
	 */
	public static boolean countersWant(String op) {
		if (dmz())
			return false;
		// The match ignores case; a null op is never counted.
		String o = op == null ? "" : op.toUpperCase();
		return o.equals("UPLOAD") || o.equals("DOWNLOAD");
	}

	public static ActivityStore store() {
		return store;
	}

	public static String nodeName() {
		return nodeName;
	}

	/** The running build's version string. */
	public static String version() {
		try {
			return ServerStatus.siSG("version_info_str") + ServerStatus.siSG("sub_version_info_str");
		} catch (Throwable t) {
			return "";
		}
	}

	/** Why the store last failed to open, empty once it is open. */
	public static String lastError() {
		return lastError;
	}

	// -- consumers --

	/**
	 * Extra consumers of every offered event.
	 */
	public interface Listener {
		void event(ActivityEvent e);
	}

	static final java.util.concurrent.CopyOnWriteArrayList<Listener> listeners = new java.util.concurrent.CopyOnWriteArrayList<Listener>();

	public static void listen(Listener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	// -- the feed --

	/**
	 * Offer a finished transfer to the listeners, the store and, when the store
	 * does not take it, the quota counters.
	 */
	public static void offer(ActivityEvent e) {
		// In DMZ mode even the listeners see nothing.
		if (e == null || dmz())
			return;
		for (Listener l : listeners) {
			// A throwing listener is ignored, so it cannot stop the store or the counters from
			// getting the event.
			try {
				l.event(e);
			} catch (Throwable ignored) {
			}
		}
		// Read once: close() may null the field concurrently, and the local copy keeps this call
		// consistent.
		ActivityStore s = store;
		if (s == null) {
			// Not recording, but quotas must still work.
			counters.event(e);
			return;
		}
		// If the store's queue refuses the event, count it here so quotas keep
		// counting.
		if (!s.offer(e) && ActivityCounters.counts(e))
			counters.event(e);
	}

	// -- lifecycle --

	/**
	 * The directory the activity is kept under: activity_path, or activity/ under
	 * the crushmft.stats directory.
	 */
	public static java.io.File root() {
		String p = pref("activity_path").trim();
		if (p.isEmpty())
			p = System.getProperty("crushmft.stats", "./") + "activity/";
		return new java.io.File(p);
	}

	public static boolean enterprise() {
		try {
			return branevik.licensing.Licensing.has(branevik.licensing.core.Feature.REPORTS_SCHEDULED);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The store backend to use: "sql" and "mirror" when asked for and licensed,
	 * the files otherwise.
	 */
	public static String backend() {
		String b = pref("activity_backend").trim().toLowerCase();
		if (b.equals("sql") || b.equals("mirror"))
			return enterprise() ? b : "file";
		return "file";
	}

	static StoreConfig config() {
		StoreConfig c = new StoreConfig(root());
		// Clamped to 0..1022, so 2000 becomes 1022 and -5 becomes 0. directFile() uses the same
		// clamp and must stay in step with it.
		c.node = Math.max(0, Math.min(1022, intPref("activity_node_id", 0)));
		c.backend = backend();
		c.queueMax = intPref("activity_queue_max", 200000);
		c.flushSeconds = Math.max(5, intPref("activity_flush_seconds", 300));
		c.flushRows = Math.max(1000, intPref("activity_flush_rows", 100000));
		c.sync = pref("activity_sync").trim().isEmpty() ? "second" : pref("activity_sync").trim();
		c.detailDays = Math.max(1, intPref("activity_detail_days", 1095));
		// Rollup never keeps less than detail: detail 4000 with the default rollup 3650 gives
		// 4000.
		c.rollupDays = Math.max(c.detailDays, intPref("activity_rollup_days", 3650));
		// Detail retention per stream. Format "DOWNLOAD=180,UPLOAD=180".
		for (String part : pref("activity_detail_days_by_stream").split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				try {
					c.detailDaysByStream.put(part.substring(0, eq).trim(),
							Math.max(1, Integer.parseInt(part.substring(eq + 1).trim())));
				} catch (NumberFormatException ignored) {
				}
		}
		c.queryThreads = intPref("activity_query_threads", 0);
		c.queryTimeoutSeconds = Math.max(5, intPref("activity_query_timeout", 120));
		c.maxGroups = Math.max(10000, intPref("activity_query_max_groups", 1000000));
		for (String n : pref("activity_internal_nets").split(","))
			if (!n.trim().isEmpty())
				c.internalNets.add(n.trim());
		c.sqlType = pref("activity_sql_type");
		c.sqlUrl = pref("activity_sql_url");
		c.sqlDriver = pref("activity_sql_driver");
		c.sqlDriverFile = pref("activity_sql_driver_file");
		c.sqlUser = pref("activity_sql_user");
		try {
			// If decoding fails, the stored value is used as it is.
			c.sqlPass = ServerStatus.thisObj.common_code.decode_pass(pref("activity_sql_pass"));
		} catch (Throwable t) {
			c.sqlPass = pref("activity_sql_pass");
		}
		// Anything but exactly "false", including an empty value, leaves schema management on.
		c.sqlManageSchema = !pref("activity_sql_manage_schema").equals("false");
		c.sqlJournalMaxMb = Math.max(64, intPref("activity_sql_journal_max_mb", 4096));
		c.log = LOG;
		return c;
	}

	/**
	 * Settings not listed here, such as flush and retention, are applied in place by reconfigure()
	 * without reopening. The password enters only as its hashCode.
	 */
	static String restartSig(StoreConfig c) {
		// The settings that need the store reopened when they change.
		return c.root.getAbsolutePath() + "|" + c.node + "|" + c.backend + "|" + c.queueMax + "|" + c.queryThreads + "|"
				+ c.sqlType + "|" + c.sqlUrl + "|" + c.sqlDriver + "|" + c.sqlDriverFile + "|" + c.sqlUser + "|"
				+ c.sqlPass.hashCode() + "|" + c.sqlManageSchema;
	}

	public static void start() {
		synchronized (lock) {
			started = true;
			// This must run before open(), because open() deletes the direct file.
			loadDirect();
			if (enabled())
				open();
		}
		// Reporting is told after the store has been opened.
		branevik.activity.Reporting.started();
	}

	/**
	 * Where the transfer limits of a server without a store are kept between
	 * restarts.
	 */
	static java.io.File directFile() {
		return new java.io.File(new java.io.File(root(), "node-" + Math.max(0, Math.min(1022,
				intPref("activity_node_id", 0)))), "quota-direct.bin");
	}

	/**
	 * Put back the transfer limits a server without a store kept to itself.
	 * Skipped if the counters are not fresh, or if a store's saved state is newer
	 * than that file.
	 */
	static void loadDirect() {
		java.io.File f = directFile();
		// Restores only into fresh counters.
		if (!f.exists() || !counters.fresh)
			return;
		java.io.File[] roll = new java.io.File(f.getParentFile(), "state").listFiles();
		long newest = 0;
		if (roll != null)
			for (java.io.File s : roll)
				if (s.getName().startsWith(counters.name() + "-"))
					newest = Math.max(newest, s.lastModified());
		// A tie in modification time goes to the direct file.
		if (f.lastModified() < newest)
			return;
		try {
			counters.restore(Codec.readAll(f));
			Log.log("STATISTICS", 1, "ACTIVITY: transfer limits restored from " + f);
		} catch (Exception e) {
			Log.log("STATISTICS", 0, "ACTIVITY: could not read " + f + ": " + e);
		}
	}

	static void saveDirect() {
		try {
			byte[] c = counters.state();
			java.io.File f = directFile();
			f.getParentFile().mkdirs();
			Codec.writeAtomic(f, c, 0, c.length);
		} catch (Exception e) {
			Log.log("STATISTICS", 1, "ACTIVITY: could not save the transfer limits: " + e);
		}
	}

	static void open() {
		if (store != null || dmz())
			return;
		// Stamped before trying, so check() retries a failed open only after 60 s.
		lastAttempt = System.currentTimeMillis();
		StoreConfig c = config();
		try {
			ActivityStore s = ActivityStore.open(c, counters);
			nodeName = Integer.toString(c.node);
			restartSig = restartSig(c);
			store = s;
			lastError = "";
			// The store now holds the counters, so the direct file is removed and a later
			// loadDirect() cannot restore it over them.
			directFile().delete();
			branevik.activity.Reporting.storeOpened(s);
			Log.log("STATISTICS", 0, "ACTIVITY: recording to " + c.nodeDir() + " (" + c.backend + ")");
			if (!"file".equals(pref("activity_backend").trim().toLowerCase()) && "file".equals(c.backend))
				Log.log("STATISTICS", 0, "ACTIVITY: " + branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.REPORTS_SCHEDULED,
						"reports in an external database") + " Recording to our own files instead.");
		} catch (Throwable t) {
			// A store that fails to open only loses the history; transfers and quotas
			// carry on.
			lastError = t.getMessage() == null ? t.toString() : t.getMessage();
			Log.log("STATISTICS", 0, "ACTIVITY: could not start, events are not recorded (transfer limits still work): " + lastError);
			Log.log("STATISTICS", 1, t);
		}
	}

	static void close() {
		ActivityStore s = store;
		if (s == null)
			return;
		// Cleared first so that offer() stops feeding this store and falls back to the counters
		// while it closes.
		store = null;
		// Reporting is told before the store closes.
		branevik.activity.Reporting.storeClosing(s);
		s.close();
	}

	public static void check() {
		// started is read outside the lock; until start() runs, check() does nothing.
		if (!started)
			return;
		long now = System.currentTimeMillis();
		synchronized (lock) {
			try {
				if (!enabled()) {
					if (store != null) {
						close();
						Log.log("STATISTICS", 0, "ACTIVITY: recording switched off; transfer limits keep working");
					}
				} else if (store == null) {
					// Retry opening at most once a minute.
					if (now - lastAttempt > ActivityCounters.MIN)
						open();
				} else {
					StoreConfig c = config();
					// A signature change means close and reopen; any other change is applied to
					// the running store.
					if (!restartSig(c).equals(restartSig)) {
						Log.log("STATISTICS", 0, "ACTIVITY: storage settings changed, opening the store again");
						close();
						open();
					} else
						store.reconfigure(c);
				}
				// Without a store, save the transfer limits to a file at most once a
				// minute.
				if (store == null && !dmz() && now - lastDirectSave > ActivityCounters.MIN) {
					lastDirectSave = now;
					saveDirect();
				}
				// The counters are pruned at most every 300000 ms, that is every 5 minutes.
				if (now - lastPrune > 300000) {
					lastPrune = now;
					counters.prune(now);
				}
			} catch (Throwable t) {
				Log.log("STATISTICS", 1, t);
			}
		}
		// Reporting runs outside the lock and is not stopped by store errors.
		try {
			branevik.activity.Reporting.tick(now);
		} catch (Throwable t) {
			Log.log("STATISTICS", 1, t);
		}
	}

	public static void shutdown() {
		synchronized (lock) {
			// With a store, closing it is enough. Without one, the limits go to the direct file,
			// but only after start() has run.
			if (store != null)
				close();
			else if (!dmz() && started)
				saveDirect();
		}
	}

	/** The status block for the admin page. */
	public static Map<String, Object> status() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("enabled", enabled());
		m.put("running", store != null);
		m.put("backend", backend());
		m.put("requested_backend", pref("activity_backend"));
		m.put("enterprise", enterprise());
		m.put("root", root().getAbsolutePath());
		m.put("error", lastError);
		m.put("quota_keys", counters.size());
		return m;
	}

	static List<String> csv(String s) {
		List<String> out = new ArrayList<String>();
		// Blank items are dropped: "a, ,b" gives [a, b].
		for (String p : s.split(","))
			if (!p.trim().isEmpty())
				out.add(p.trim());
		return out;
	}
}
