package branevik.activity;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.StoreHealth;

import branevik.handlers.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The reporting engine: registered Parts are told when the store opens and
 * closes and are ticked; the same tick writes the minute samples, raises
 * store-problem alerts and records the daily chain heads.
 */
public class Reporting {
	public interface Part {
		void opened(ActivityStore s);
		void closing(ActivityStore s);
		void tick(long now);
	}

	static final List<Part> parts = new ArrayList<Part>();
	static volatile long lastSample = 0, lastProblemAlert = 0;

	public static synchronized void add(Part p) {
		parts.add(p);

		// a part registered while the store is open still gets it
		ActivityStore s = Activity.store;
		// This runs under the class lock, the same lock parts() copies under.
		if (s != null) p.opened(s);
	}

	/**
	 * Parts are called on a copy, outside the lock, so add() during a tick does not disturb the
	 * loop.
	 */
	static synchronized List<Part> parts() { return new ArrayList<Part>(parts); }

	/** installs the ReportServices facade */
	static void started() {
		branevik.reports.ReportServices.install();
	}

	static void storeOpened(ActivityStore s) {
		// A failing part is logged and the remaining parts are still called.
		for (Part p : parts()) {
			try {
				p.opened(s);
			} catch (Throwable t) {
				Log.log("STATISTICS", 1, t);
}
		}
	}

	static void storeClosing(ActivityStore s) {
		for (Part p : parts()) {
			try {
				p.closing(s);
			} catch (Throwable t) {
				Log.log("STATISTICS", 1, t);
}
		}
	}

	static void tick(long now) {
		if (Activity.dmz()) return;

		ActivityStore s = Activity.store;

		// at most once a minute: the sample (or a port counter reset when
		// samples are off) and the store problem check
		if (s != null && now - lastSample >= 60000) {
			// lastSample is set to the actual tick time, so later samples are at least 60 s apart
			// rather than on fixed minute marks.
			lastSample = now;
			if (Activity.boolPref("activity_samples")) sample(s);
			else branevik.activity.PortSamples.reset();

			problems(s, now);
		}

		// chain heads are recorded once per UTC day
		if (s != null && now / 86400000L != lastChainDay) {
			lastChainDay = now / 86400000L;

			chainHead(s);
}

		if (s != null) V11Import.autoStart();

		for (Part p : parts()) {
			try {
				p.tick(now);
			} catch (Throwable t) {
				Log.log("STATISTICS", 1, t);
			}
		}
	}

	static long si(String key) {
		try {
			String v = branevik.server.ServerStatus.siSG(key);
			if (v == null || v.isEmpty()) return 0;
			// Parsing as a double accepts decimal gauges, and the fraction is dropped. A null,
			// empty or unparsable value gives 0.
			return (long) Double.parseDouble(v.trim());
		} catch (Throwable t) {
			return 0;
		}
	}

	/** one minute sample of the server gauges plus the per-listener port rows */
	static void sample(ActivityStore s) {
		try {
			StoreHealth h = s.health();
			long now = System.currentTimeMillis();
			ActivityEvent e = new ActivityEvent(Schema.SAMPLE, now);

			e.set(Schema.NODE, Activity.nodeName());
			e.set(Schema.ACTION, "minute");
			e.set(Schema.OUTCOME, "ok");
			long sessions = si("logged_in_users");
			e.set(Schema.SESSIONS, sessions);

			// per-listener port samples drain on the same minute
			List<ActivityEvent> ports = new ArrayList<ActivityEvent>();
			long[] minute = branevik.activity.PortSamples.minute(now, sessions, ports);
			e.set(Schema.SESSIONS_PEAK, minute[0]);
			e.set(Schema.CONNECTIONS, minute[1]);
			e.set(Schema.REFUSED, minute[2]);

			e.set(Schema.TRANSFERS, si("incoming_transfers") + si("outgoing_transfers"));
			e.set(Schema.IN_BPS, si("current_upload_speed") * 1024L);
			e.set(Schema.OUT_BPS, si("current_download_speed") * 1024L);
			e.set(Schema.HEAP_USED, si("ram_used"));
			e.set(Schema.HEAP_MAX, si("ram_max"));
			e.set(Schema.THREADS, si("thread_pool_busy"));
			e.set(Schema.CPU_PCT, si("server_cpu"));
			e.set(Schema.OPEN_FILES, si("open_files"));
			e.set(Schema.DISK_FREE, h.diskFree);
			e.set(Schema.QUEUED, h.queued);
			e.set(Schema.DROPPED, h.dropped);
			e.set(Schema.JOBS_RUNNING, si("running_tasks"));

			// The minute sample is offered before its port rows.
			s.offer(e);

			for (ActivityEvent p : ports)
				s.offer(p);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	static long lastDropped = 0;

	/** an alert when the store drops events, errors or falls behind (rate-limited) */
	static void problems(ActivityStore s, long now) {
		try {
			StoreHealth h = s.health();
			String why = "";

			// A dropped count only raises a reason when it changed since the last check, and
			// lastDropped is updated even when no alert goes out.
			if (h.dropped > 0 && h.dropped != lastDropped) why = h.dropped + " events dropped (" + h.dropReasons + ")";
			lastDropped = h.dropped;

			// Only store errors from the last 2 minutes count.
			if (h.lastErrorTime > now - 120000) why += (why.isEmpty() ? "" : "; ") + h.lastError;

			if (h.sqlOldestUnshipped > 0 && now - h.sqlOldestUnshipped > 15 * 60000L) why += (why.isEmpty() ? "" : "; ") + "the database is more than 15 minutes behind: " + h.sqlError;

			// At most one alert per 15 minutes. Reasons found during the quiet period are not
			// alerted.
			if (why.isEmpty() || now - lastProblemAlert < 15 * 60000L) return;
			lastProblemAlert = now;

			Properties info = new Properties();

			info.put("alert_type", "activity_store_problem");
			info.put("alert_msg", why);
			info.put("alert_sub_type", "reporting");

			Log.log("STATISTICS", 0, "ACTIVITY: " + why);

			branevik.server.ServerStatus.thisObj.runAlerts("activity_store_problem", info, null, null);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}

	static long lastChainDay = 0;

	/** records the current non-empty chain heads as a server event */
	static void chainHead(ActivityStore s) {
		try {
			if (s.files() == null || !Activity.recording()) return;

			StringBuilder sb = new StringBuilder();

			for (Map.Entry<String, String> e : s.files().chainHeads().entrySet()) {
				// Heads are joined as name '\t' head, one per line, and empty heads are left out.
				if (!e.getValue().isEmpty()) sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append('\t').append(e.getValue());
			}

			if (sb.length() == 0) return;

			ActivityEvent e = new ActivityEvent(Schema.SERVER, System.currentTimeMillis());

			e.set(Schema.NODE, Activity.nodeName());
			e.set(Schema.ACTION, "chain_head");
			e.set(Schema.OUTCOME, "ok");
			e.set(Schema.VERSION, Activity.version());
			e.set(Schema.DETAIL, sb.toString());

			s.offer(e);
		} catch (Throwable t) {
			Log.log("STATISTICS", 2, t);
		}
	}
}
