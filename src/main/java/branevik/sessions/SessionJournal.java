package branevik.sessions;

import branevik.handlers.log.ClientName;
import branevik.rbac.RbacFilter;
import branevik.server.ServerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * In-memory journal of ended sessions plus per-second counters of connects, logins, failed logins
 * and ends; every shared static field is read and written under lock.
 */
public class SessionJournal {

	public static class Rec {
		public long id;
		public String n = "", user = "", conn = "", ip = "", protocol = "";
		public String client = "", clientShort = "";
		public String listener = "", port = "";
		public long start, login, end;
		public String outcome = "none";
		public long bytesIn, bytesOut, filesIn, filesOut;
		public String lastFile = "", lastCmd = "", dir = "";
		public String logPath = "", logFile = "";
		public String endReason = "";
		public Object[] files; // recent file events, each a Properties
		public boolean dead, live; // dead: superseded by a restarted session, live: built from a connected session
		public long idleMs;
		public int transfers;
		public String xferOp = "", xferName = "";
		public long xferLoc, xferSize, xferSpeed;

		// end time, or now while the session is still live
		public long last(long now) {
			return live ? now : end;
		}
	}

	static final Object lock = new Object();
	static Rec ring[] = new Rec[1024];
	/**
	 * The ring holds size records from head onward, wrapping, oldest first, so records sit in the
	 * order they were added.
	 */
	static int head = 0, size = 0; // oldest first in ring[(head + i) % ring.length]
	static long nextId = 1;
	/**
	 * Set whenever a record is pushed out by the max setting, so callers can tell a short trail
	 * from one that was cut.
	 */
	static long cappedBefore = 0; // newest end forced out by the max cap, 0 = nothing capped out

	static int secs = 0; // per second bins, lazily sized from the window
	/**
	 * A slot is reused for every second with the same remainder, so this stamp says whether its
	 * counts belong to the second asked about.
	 */
	static long second[] = new long[0]; // absolute second the slot holds
	static int connects[] = new int[0], logins[] = new int[0], failed[] = new int[0], ends[] = new int[0];

	public static int minutes() {
		int m = ServerStatus.IG("session_history_minutes");
		// Unset or non-positive means 60, and the window never exceeds a day: 0 gives 60, 5000
		// gives 1440.
		return Math.min(m <= 0 ? 60 : m, 1440);
	}

	public static int max() {
		int m = ServerStatus.IG("session_history_max");
		// Unset or non-positive means 50000, and the cap never exceeds 1000000.
		return Math.min(m <= 0 ? 50000 : m, 1000000);
	}

	static String s(Properties p, String key) {
		Object o = p.get(key);
		return (o instanceof String) ? (String) o : "";
	}

	static long l(Properties p, String key) {
		try {
			String v = s(p, key).trim();
			// A blank, non-String or unparsable value reads as 0, never an exception.
			return v.equals("") ? 0 : Long.parseLong(v);
		} catch (Exception e) {
			return 0;
		}
	}

	static String cut(String v, int len) {
		if (v == null)
			return "";
		return v.length() > len ? v.substring(0, len) : v;
	}

	public static String client(Properties ui) {
		String c = s(ui, "header_user-agent");
		if (c.equals(""))
			c = s(ui, "clientid");
		return cut(c.trim(), 300);
	}

	/**
	 * First call on a session stamps its start and counts a connect; any later call means the
	 * session restarted after ended() wrote its record.
	 */
	public static void started(Properties ui) {
		try {
			long now = System.currentTimeMillis();
			if (ui.getProperty("session_monitor_start", "").equals("")) {
				// very first contact
				ui.put("session_monitor_start", "" + now);
				synchronized (lock) {
					count(connects, now);
				}
			} else {
				// a restarted session supersedes the record written when it ended
				Object rec = ui.remove("session_monitor_rec");
				if (rec == null)
					return; // nothing recorded yet
				long id = Long.parseLong(rec.toString());
				synchronized (lock) {
					// Newest first, since the superseded record was the last one this session
					// wrote.
					for (int x = size - 1; x >= 0; x--) {
						Rec r = ring[(head + x) % ring.length];
						if (r == null || r.id != id)
							continue;
						if (!r.dead) {
							r.dead = true;
							// Keeps the ends series equal to the records still shown; if the slot
							// already rolled over, uncount leaves it alone.
							uncount( ends, r.end); // take its end back out of the series
						}
						break;
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	public static void login(Properties ui, boolean success) {
		try {
			// A failure never overwrites a recorded success, but a success overwrites a failure;
			// the counter is bumped even when ui is null.
			if (ui != null && (success || !ui.getProperty("session_monitor_login", "").equals("ok")))
				ui.put("session_monitor_login", success ? "ok" : "failed");
			synchronized (lock) {
				count(success ? logins : failed, System.currentTimeMillis());
			}
		} catch (Throwable t) {
		}
	}

	public static Rec from(Properties ui, long now) {
		Rec r = new Rec();
		String[] who = RbacFilter.sessionUser(ui);
		r.n = s(ui, "user_number");
		r.user = s(ui, "user_name");
		r.conn = who[0];
		r.ip = s(ui, "user_ip");
		if (r.ip.indexOf('/') >= 0)
			r.ip = r.ip.substring(r.ip.indexOf('/') + 1);
		r.protocol = s(ui, "user_protocol").toUpperCase();
		r.client = client(ui);
		r.clientShort = ClientName.of(r.client);
		r.listener = s(ui, "listen_ip_port");
		r.port = s(ui, "bind_port");
		r.start = l(ui, "session_monitor_start");
		r.login = l(ui, "login_date_stamp");
		if (r.start <= 0)
			r.start = r.login > 0 ? r.login : now;
		String seen = s(ui, "session_monitor_login");
		// A success anywhere wins over a failure; "none" only when neither flag is present.
		if (seen.equals("ok") || s(ui, "user_logged_in").equals("true"))
			r.outcome = "ok";
		else if (seen.equals("failed") || ui.getProperty("hack_username", "false").equals("true"))
			r.outcome = "failed";
		else
			r.outcome = "none"; // no credentials tried
		r.bytesIn = l(ui, "bytes_received");
		r.bytesOut = l(ui, "bytes_sent");
		r.filesIn = l(ui, "session_upload_count");
		r.filesOut = l(ui, "session_download_count");
		r.lastFile = cut(s(ui, "current_file").equals("") ? s(ui, "last_file_name") : s(ui, "current_file"), 300);
		if (r.lastFile.equalsIgnoreCase("N/A"))
			r.lastFile = "";
		r.lastCmd = s(ui, "the_command");
		r.dir = cut(s(ui, "current_dir"), 300);
		r.logPath = s(ui, "user_log_path");
		r.logFile = s(ui, "user_log_file");
		Object f = ui.get("session_monitor_files");
		if (f instanceof Vector) {
			Vector v = (Vector) f;
			// file() appends to this Vector under the same monitor, so the copy sees a consistent
			// list.
			synchronized (v) {
				// Only the last 5 of the up to 30 kept events go into the record.
				int from = Math.max(0, v.size() - 5);
				r.files = v.subList(from, v.size()).toArray();
			}
		}
		return r;
	}

	public static void ended(Properties ui) {
		try {
			long now = System.currentTimeMillis();
			Rec r = from(ui, now);
			r.end = now;
			String term = s(ui, "termination_message");
			if (!term.equals(""))
				r.endReason = cut(term, 200);
			// A reason set by endedBy overrides the termination message.
			if (ui.getProperty("session_monitor_kicked", "").length() > 0)
				r.endReason = ui.getProperty("session_monitor_kicked");
			synchronized (lock) {
				// Ids are handed out under the lock, so they are unique and rise in ring order.
				r.id = nextId++;
				add(r);
				count(ends, now);
			}
			// Lets started() find and supersede this record if the same session restarts.
			ui.put("session_monitor_rec", "" + r.id);
		} catch (Throwable t) {
		}
	}

	public static void file(String action, Properties item, Properties ui) {
		try {
			if (ui == null || item == null)
				return;
			Properties f = new Properties();
			f.put("action", action == null ? "" : action.toLowerCase());
			f.put("name", cut(item.getProperty("the_file_name", ""), 300));
			f.put("path", cut(item.getProperty("the_file_path", ""), 500));
			f.put("bytes", item.getProperty("the_file_size", ""));
			f.put("start", item.getProperty("the_file_start", ""));
			f.put("end", item.getProperty("the_file_end", "" + System.currentTimeMillis()));
			f.put("speed", item.getProperty("the_file_speed", ""));
			f.put("command", item.getProperty("the_command", ""));
			f.put("failed", "" + item.getProperty("the_file_status", "").equalsIgnoreCase("FAILED"));
			String error = item.getProperty("the_file_error", "");
			if (!error.equals(""))
				f.put("error", cut(error, 300));
			Vector v;
			// Properties locks itself, so two concurrent first events cannot each install their
			// own Vector.
			synchronized (ui) {
				Object existing = ui.get("session_monitor_files");
				if (!(existing instanceof Vector)) {
					existing = new Vector();
					ui.put("session_monitor_files", existing);
				}
				v = (Vector) existing;
			}
			synchronized (v) {
				v.addElement(f);
				while (v.size() > 30)
					v.removeElementAt(0); // keep only the last 30 events
			}
		} catch (Throwable t) {
		}
	}

	public static void endedBy(Properties ui, String reason) {
		try {
			ui.put("session_monitor_kicked", cut(reason, 200));
		} catch (Throwable t) {
		}
	}

	static void add(Rec r) {
		// grow instead of dropping while the cap is higher than the current ring, so the full memory cost is
		// reached only once the ring is genuinely full and the cap can be raised live
		int cap = max();
		// Ring doubles up to the cap instead of overwriting: with a cap of 3000 it goes 1024,
		// 2048, 3000.
		if (size == ring.length && ring.length < cap)
			grow(Math.min(cap, ring.length * 2));
		if (size == ring.length) { // full, overwrite the oldest
			Rec old = ring[head];
			if (old != null)
				cappedBefore = old.end; // records up to here were dropped by the cap
			ring[head] = r;
			head = (head + 1) % ring.length;
		} else
			ring[(head + size++) % ring.length] = r;
		// The new record's end serves as now, so the window is applied as each record lands.
		trim(r.end);
	}

	static void grow(int len) {
		// Copies oldest first into slot 0 onward, which is why head resets; len must be at least
		// size.
		Rec[] next = new Rec[Math.max(len, 16)];
		for (int x = 0; x < size; x++)
			next[x] = ring[(head + x) % ring.length];
		ring = next;
		head = 0;
	}

	// time based trim so the window setting takes effect immediately, counts never decrement on eviction
	static void trim(long now) {
		long oldest = now - (minutes() * 60000L);
		int cap = max();
		while (size > 0) {
			Rec r = ring[head];
			// An empty slot is treated as expired so it is always removed.
			boolean tooOld = r == null || r.end < oldest;
			// True after the max setting is lowered live.
			boolean tooMany = size > cap;
			if (!tooOld && !tooMany)
				break;
			if (tooMany && r != null)
				cappedBefore = r.end; // over the max setting, not just aged out of the window: a lookup may find nothing
			ring[head] = null;
			head = (head + 1) % ring.length;
			size--;
		}
		if (cappedBefore < oldest)
			cappedBefore = 0; // capped record has aged out on its own, trail complete again
		// shrink back when set below the ring's current size, and drop memory once traffic falls under it
		if (ring.length > Math.max(1024, cap) && size < cap)
			grow(cap);
	}

	static void count(int[] arr, long when) {
		// ensureSeries may reallocate the series, so find the one meant before it runs
		int which = arr == connects ? 0 : arr == logins ? 1 : arr == failed ? 2 : 3;
		ensureSeries();
		arr = which == 0 ? connects : which == 1 ? logins : which == 2 ? failed : ends;
		long sec = when / 1000L;
		// With a window of 3660 slots, second 1000000 lands in slot 820.
		int i = (int) (sec % secs);
		if (second[i] != sec) { // slot still holds an older second, reset it
			second[i] = sec;
			// All four series share one stamp per slot, so they are reset together.
			connects[i] = logins[i] = failed[i] = ends[i] = 0;
		}
		arr[i]++;
	}

	static void uncount(int[] arr, long when) {
		if (secs == 0)
			return;
		long sec = when / 1000L;
		int i = (int) (sec % secs);
		// If the slot has since been reused for a newer second, that count is already gone.
		if (second[i] == sec && arr[i] > 0)
			arr[i]--;
	}

	// arrays sized to the window with a minute of headroom, reallocated when the window setting changes
	static void ensureSeries() {
		// 60 minutes gives 3660 slots; a changed window discards every count so far.
		int want = minutes() * 60 + 60;
		if (secs == want)
			return;
		secs = want;
		second = new long[secs];
		connects = new int[secs];
		logins = new int[secs];
		failed = new int[secs];
		ends = new int[secs];
	}

	// newest first, end within [since, until], stops at the first record older than since
	public static List<Rec> between(long since, long until) {
		ArrayList<Rec> out = new ArrayList<Rec>();
		synchronized (lock) {
			trim(System.currentTimeMillis());
			for (int x = size - 1; x >= 0; x--) {
				Rec r = ring[(head + x) % ring.length];
				if (r == null || r.dead)
					continue; // superseded by a restarted session
				if (r.end > until)
					continue; // ended after until
				// Assumes older ring positions never hold a later end.
				if (r.end < since)
					break; // older than the window, everything below is older still
				out.add(r);
			}
		}
		return out;
	}

	// newest match first, superseded records skipped
	public static Rec byId(long id) {
		synchronized (lock) {
			for (int x = size - 1; x >= 0; x--) {
				Rec r = ring[(head + x) % ring.length];
				if (r != null && r.id == id && !r.dead)
					return r;
			}
		}
		return null;
	}

	public static Rec byNumber(String n) {
		synchronized (lock) {
			for (int x = size - 1; x >= 0; x--) {
				Rec r = ring[(head + x) % ring.length];
				if (r != null && r.n.equals(n) && !r.dead)
					return r;
			}
		}
		return null;
	}

	// {records kept, oldest end kept, newest end forced out by the max cap (0 = nothing capped out)}
	public static long[] kept() {
		synchronized (lock) {
			trim(System.currentTimeMillis());
			// May be a dead record, since dead records stay in the ring until trimmed.
			long oldest = (size > 0 && ring[head] != null) ? ring[head].end : 0;
			long kept = 0;
			for (int x = 0; x < size; x++) {
				Rec r = ring[(head + x) % ring.length];
				if (r != null && !r.dead) 
					kept++; // dead records are invisible to list and chart, counts must agree
			}
			return new long[] { kept, oldest, cappedBefore };
		}
	}

	// buckets of stepMs from since to until, at most 2000
	// columns: bucket start ms, connects, logins, failed, ends
	public static long[][] series(long since, long until, long stepMs) {
		if (stepMs < 1000L)
			stepMs = 1000L;
		// Rounds up and clamps to 1..2000: one hour at 60000 ms gives 60 buckets; steps under a
		// second are raised to one.
		int steps = (int) Math.max(1, Math.min(2000, (until - since + stepMs - 1) / stepMs));
		long out[][] = new long[steps][5];
		for (int x = 0; x < steps; x++)
			out[x][0] = since + (x * stepMs);
		synchronized (lock) {
			ensureSeries();
			long from = since / 1000L;
			long to = until / 1000L;
			for (int x = 0; x < secs; x++) {
				long sec = second[x];
				// Zero marks a slot never written.
				if (sec < from || sec > to || sec == 0L)
					continue;
				int step = (int) ((sec * 1000L - since) / stepMs);
				if (step < 0 || step >= steps)
					continue;
				out[step][1] += connects[x];
				out[step][2] += logins[x];
				out[step][3] += failed[x];
				out[step][4] += ends[x];
			}
		}
		return out;
	}

	// {connects in the last few seconds, highest connects in any second inside the window}
	public static long[] rate(int lastSeconds) {
		long now = System.currentTimeMillis() / 1000L;
		long recent = 0, peak = 0;
		synchronized (lock) {
			ensureSeries();
			for (int x = 0; x < secs; x++) {
				long sec = second[x];
				if (sec == 0L)
					continue;
				if (sec > now - lastSeconds && sec <= now)
					recent += connects[x];
				if (sec > now - (minutes() * 60L))
					peak = Math.max(peak, connects[x]);
			}
		}
		return new long[] { recent, peak };
	}

	public static void clear() {
		synchronized (lock) {
			// nextId is left running so ids stay unique across a clear; secs = 0 forces
			// ensureSeries to reallocate.
			ring = new Rec[1024];
			head = 0;
			size = 0;
			cappedBefore = 0;
			secs = 0;
			ensureSeries();
		}
	}
}
