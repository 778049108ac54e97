package branevik.handlers.log;

import com.branevik.client.File_S;

import branevik.handlers.Log;
import branevik.handlers.LoggingProvider;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.ServerStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/*
  Builds and runs the configured log targets from the logging_targets vector in the server
  preferences, and fans records and events out to every enabled target.

  A target is keyed by its fingerprint. Targets are rebuilt only when their fingerprint changes or,
  for class targets, when their build values change; the rest are left running.
*/
public class LogTargets {

	// The built-in disk provider, which stays in place and is not moved to a log target.
	static final String LEGACY_DISK = "branevik.handlers.log.LoggingProviderDisk";

	/**
	 * Held by check() and shutdown() so a rebuild and a shutdown never interleave. line(),
	 * event(), flush() and status() read the targets array without it.
	 */
	static final Object lock = new Object();

	// Read on every record and event, so they are volatile and replaced wholesale, never mutated.
	static volatile LogTarget[] targets = new LogTarget[0];
	static volatile boolean events_wanted = false;
	/**
	 * Maps each fingerprint to its running target. Both maps are only touched under lock. failed
	 * holds the fingerprints whose build threw.
	 */
	static HashMap built = new HashMap();
	static HashSet failed = new HashSet();

	// Tags that reach the targets even when log_allow_str does not list them.
	static final String ALWAYS_TAGS = "(ERROR)(START)(STOP)(QUIT_SERVER)(RUN_SERVER)(SERVER),(ALERT),(GENERAL)";

	/**
	 * Set together with targets in check(). It is true only when at least one current target wants
	 * events.
	 */
	public static boolean eventsWanted() {
		return events_wanted;
	}

	public static LogTarget[] all() {
		return targets;
	}

	/*
	  Builds newly declared and enabled targets, stops disabled or removed ones, and leaves the
	  rest untouched.
	*/
	public static void check() {
		synchronized (lock) {
			try {
				// Runs before logging_targets is read, so a provider moved here starts as a target
				// in this same pass. A failure is only logged, so the configured targets still
				// start.
				migrateLegacyProvider();
			} catch (Throwable t) {
				Log.log("SERVER", 0, "Logging provider settings could not be moved to a log target: " + t);
			}
			Vector saved = ServerStatus.VG("logging_targets");
			// A copy, so the container console entry is never added to the saved preferences.
			Vector list = new Vector();
			if (saved != null)
				list.addAll(saved);
			// In container mode a console target is added unless one is already configured.
			Properties console = containerConsole(saved);
			if (console != null)
				list.addElement(console);

			HashMap next = new HashMap();
			Vector order = new Vector();
			Vector replaced = new Vector(); // rebuilt targets, to be closed after the swap
			for (int x = 0; list != null && x < list.size(); x++) {
				if (!(list.elementAt(x) instanceof Properties))
					continue;
				Properties p = (Properties) list.elementAt(x);
				if (!p.getProperty("enabled", "true").equals("true") || !isType(p.getProperty("type", "")))
					continue;
				// Cloned so a defaulted id never writes back into the saved entry. The id comes
				// from the list position: a third entry without an id becomes target3.
				Properties c = (Properties) p.clone();
				if (c.getProperty("id", "").equals(""))
					c.put("id", "target" + (x + 1));
				String key = LogTarget.fingerprint(c);
				if (next.containsKey(key))
					continue;
				LogTarget t = (LogTarget) built.get(key);
				// A class target is rebuilt when buildValues() no longer equals the built_values
				// it holds, even though its fingerprint is unchanged. The old instance is closed
				// only after the swap.
				if (t instanceof LogTargetClass && !((LogTargetClass) t).buildValues().equals(((LogTargetClass) t).built_values)) {
					replaced.addElement(t);
					built.remove(key);
					t = null;
				}
				// A fingerprint whose build failed is skipped until its settings change or the
				// failed set is cleared.
				if (t == null && !failed.contains(key)) {
					try {
						t = build(c);
						Log.log("SERVER", 0, "Log target " + label(c) + " started (" + c.getProperty("type") + ", " + t.formatName() + ").");
					} catch (Throwable e) {
						failed.add(key); // not retried for the same settings
						Log.log("SERVER", 0, "Log target " + label(c) + " could not be started: " + e);
						Log.log("SERVER", 1, e);
					}
				}
				// Entries with the same fingerprint share one target, placed where the first of
				// them appears.
				if (t != null && !next.containsKey(key)) {
					next.put(key, t);
					order.addElement(t);
				}
			}

			// Built targets the configuration no longer wants are stopped after the swap, so a
			// close that takes a moment never delays records going to the targets that remain.
			Vector stopped = replaced;
			Iterator it = built.keySet().iterator();
			while (it.hasNext()) {
				Object k = it.next();
				if (!next.containsKey(k))
					stopped.addElement(built.get(k));
			}

			// With nothing stopped, every running key is still in next. Equal counts then mean the
			// running set is unchanged, so the current array is kept.
			if (stopped.size() == 0 && order.size() == targets.length)
				return;

			LogTarget[] arr = new LogTarget[order.size()];
			boolean events = false;
			for (int x = 0; x < arr.length; x++) {
				arr[x] = (LogTarget) order.elementAt(x);
				if (arr[x].wantsEvents())
					events = true;
			}
			// Readers take the array in one read, so they see either the old set or the new one,
			// never a partly built one.
			targets = arr;
			events_wanted = events;
			built = next;
			// Clearing lets every failed setting be tried again on the next check.
			if (failed.size() > 100) // keeps the set of failed settings bounded
				failed.clear();

			if (stopped.size() > 0)
				stopLater(stopped);
		}
	}

	/**
	 * Closes each target on a daemon thread, in list order. A failing shutdown is logged, the rest
	 * still close, and "stopped" is logged either way.
	 */
	static void stopLater(Vector stopped) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				for (int x = 0; x < stopped.size(); x++) {
					LogTarget lt = (LogTarget) stopped.elementAt(x);
					try {
						lt.shutdown();
					} catch (Throwable e) {
						Log.log("SERVER", 1, e);
					}
					Log.log("SERVER", 0, "Log target " + label(lt.config) + " stopped.");
				}
			}
		}, "LogTargets stop");
		t.setDaemon(true);
		t.start();
	}

	static String label(Properties c) {
		String n = c.getProperty("name", "");
		return n.equals("") ? c.getProperty("id", "") : n;
	}

	static boolean isType(String type) {
		return type.equals("syslog") || type.equals("sql") || type.equals("file") || type.equals("console") || type.equals("class");
	}

	/**
	 * Any type outside isType() throws. check() filters those out first, and test() turns the
	 * exception into a failure message.
	 */
	public static LogTarget build(Properties c) throws Exception {
		String type = c.getProperty("type", "");
		if (type.equals("syslog"))
			return new LogTargetSyslog(c);
		else if (type.equals("sql"))
			return new LogTargetSQL(c);
		else if (type.equals("file"))
			return new LogTargetFile(c);
		else if (type.equals("console"))
			return new LogTargetConsole(c);
		else if (type.equals("class"))
			return new LogTargetClass(c);
		throw new IllegalArgumentException("unknown log target type " + type);
	}

	/*
	  With the system property crushmft.container=true, and unless crushmft.container.console=false,
	  a console target is added for the server output. Once a console log target is configured in
	  Preferences, Logging, Log Targets, that configured target is used instead.
	*/
	static Properties containerConsole(Vector saved) {
		if (!System.getProperty("crushmft.container", "false").equals("true"))
			return null;
		if (System.getProperty("crushmft.container.console", "true").equals("false"))
			return null;
		// Any saved console entry suppresses the added one, even a disabled entry, because only
		// the type is compared.
		for (int x = 0; saved != null && x < saved.size(); x++) {
			if (saved.elementAt(x) instanceof Properties && ((Properties) saved.elementAt(x)).getProperty("type", "").equals("console"))
				return null;
		}
		Properties t = new Properties();
		t.put("id", "container-console");
		t.put("enabled", "true");
		t.put("type", "console");
		t.put("name", "Console (container)");
		t.put("format", "branevik");
		t.put("events", "(auth)(file)(admin)(security)(server)");
		t.put("log_lines", "true");
		return t;
	}

	// Moves the logging_provider setting into a log target: the built-in syslog, SQL and console
	// providers become targets of their own type, any other provider class becomes a class target.
	// logging_provider is then cleared so the migration happens once. The built-in disk provider
	// stays in place.
	static void migrateLegacyProvider() {
		String provider = ServerStatus.SG("logging_provider").trim();
		// An empty setting or the built-in disk provider leaves the preferences untouched.
		if (provider.equals("") || provider.equals(LEGACY_DISK))
			return;

		Properties t = new Properties();
		// The current time in base 36 keeps ids distinct if a migration happens again later.
		t.put("id", "legacy" + Long.toString(System.currentTimeMillis(), 36));
		t.put("enabled", "true");
		t.put("format", "branevik");
		t.put("events", "(auth)(file)(admin)(security)(server)");
		t.put("log_lines", "true");
		if (provider.equals("branevik.handlers.log.LoggingProviderSyslog")) {
			t.put("type", "syslog");
			t.put("name", "Syslog");
			t.put("host", ServerStatus.SG("syslog_host"));
			t.put("port", ServerStatus.SG("syslog_port"));
			t.put("protocol", ServerStatus.SG("syslog_protocol").toUpperCase());
			t.put("encoding", ServerStatus.SG("syslog_encoding"));
			t.put("facility", ServerStatus.SG("syslog_facility").equals("") ? "USER" : ServerStatus.SG("syslog_facility"));
			String ident = ServerStatus.SG("syslog_ident");
			if (ident.equals("")) {
				// The default ident is the log file name with a trailing .log removed, matched
				// case-insensitively: server.log becomes server.
				ident = new File_S(ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null)).getName();
				if (ident.toLowerCase().endsWith(".log"))
					ident = ident.substring(0, ident.length() - 4);
			}
			t.put("ident", ident);
			t.put("local_name", ServerStatus.SG("syslog_localname"));
			t.put("send_timestamp", ServerStatus.SG("syslog_sendlocaltimestamp"));
			t.put("send_local_name", ServerStatus.SG("syslog_sendlocalname"));
			t.put("header", "rfc3164");
			t.put("framing", "newline");
			t.put("max_length", "1024");
		} else if (provider.equals("branevik.handlers.log.LoggingProviderSQL")) {
			t.put("type", "sql");
			t.put("name", "Database");
			String[] keys = new String[] {"url", "driver_file", "driver", "user", "pass", "insert", "query_count"};
			for (int x = 0; x < keys.length; x++)
				t.put("db_" + keys[x], ServerStatus.SG("logging_db_" + keys[x]));
		} else if (provider.equals("branevik.handlers.log.LoggingProviderSystemOut")) {
			t.put("type", "console");
			t.put("name", "Console");
		} else {
			t.put("type", "class");
			t.put("name", provider.substring(provider.lastIndexOf('.') + 1));
			t.put("class_name", provider);
		}

		Vector list = ServerStatus.VG("logging_targets");
		if (list == null) {
			list = new Vector();
			ServerStatus.server_settings.put("logging_targets", list);
		}
		// Drops saved entries of an unknown type.
		for (int x = list.size() - 1; x >= 0; x--) {
			if (list.elementAt(x) instanceof Properties && !isType(((Properties) list.elementAt(x)).getProperty("type", "")))
				list.removeElementAt(x);
		}
		list.addElement(t);
		// Once cleared, later calls return at the first check and never add a second target.
		ServerStatus.server_settings.put("logging_provider", "");
		Log.log("SERVER", 0, "Logging provider " + provider + " is now the log target \"" + t.getProperty("name") + "\" (Preferences, Logging, Log Targets).");
		saveWhenStarted();
	}

	// Saves the prefs from a thread of its own once the server has finished starting
	// (waiting at most an hour).
	static void saveWhenStarted() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Polls once a second, up to 3600 times. The save is attempted even if the
					// server is still starting after that.
					for (int x = 0; x < 3600 && ServerStatus.thisObj.starting; x++)
						Thread.sleep(1000);
					ServerStatus.thisObj.save_server_settings(false);
				} catch (Throwable e) {
					Log.log("SERVER", 0, "Prefs not saved after moving the logging provider: " + e);
				}
			}
		}, "LogTargets save");
		t.setDaemon(true);
		t.start();
	}

	public static void line(String tag, int level, long time, String data, int date_len) {
		LogTarget[] t = targets;
		// Returns before reading any setting when there are no targets.
		if (t.length == 0)
			return;
		try {
			if (!ServerStatus.BG("write_to_log"))
				return;
			String allow = ServerStatus.SG("log_allow_str");
			// Lines mentioning /WebInterface/ pass only when log_allow_str lists (WEBINTERFACE).
			// The tag itself must also be listed. Tags in ALWAYS_TAGS skip both checks, though
			// filter_log_text still applies.
			boolean ok = data.indexOf("/WebInterface/") < 0 || allow.indexOf("(WEBINTERFACE)") >= 0;
			if ((!ok || allow.indexOf("(" + tag + ")") < 0) && ALWAYS_TAGS.indexOf("(" + tag + ")") < 0)
				return;
			if (!LoggingProvider.checkFilters(ServerStatus.SG("filter_log_text"), data))
				return;
			// Trimmed once and shared by all targets.
			String trimmed = data.trim();
			for (int x = 0; x < t.length; x++) {
				try {
					t[x].line(tag, level, time, trimmed, date_len);
				} catch (Throwable e) {
					// A throwing target counts the record as dropped, and the remaining targets
					// still receive it.
					t[x].dropped.incrementAndGet();
					t[x].error(e);
				}
			}
		} catch (Throwable e) {
			// a failing log target never disturbs the caller
		}
	}

	/**
	 * Events bypass write_to_log, log_allow_str and filter_log_text.
	 */
	public static void event(LogEvent e) {
		LogTarget[] t = targets;
		for (int x = 0; x < t.length; x++) {
			try {
				t[x].event(e);
			} catch (Throwable ex) {
				t[x].dropped.incrementAndGet();
				t[x].error(ex);
			}
		}
	}

	/**
	 * Targets are flushed one after another, so each queued target's wait adds to the total.
	 */
	public static void flush() {
		LogTarget[] t = targets;
		for (int x = 0; x < t.length; x++) {
			try {
				t[x].flush();
			} catch (Throwable e) {
			}
		}
	}

	public static void shutdown() {
		// The empty array is published before any target closes, so concurrent records stop
		// reaching the closing targets. The failed set is kept.
		synchronized (lock) {
			LogTarget[] t = targets;
			targets = new LogTarget[0];
			events_wanted = false;
			built = new HashMap();
			for (int x = 0; x < t.length; x++) {
				try {
					t[x].shutdown();
				} catch (Throwable e) {
				}
			}
		}
	}

	/*
	  Builds a target from the unsaved configuration, sends one test record (server, test), flushes
	  it, and reports the result.
	*/
	public static String test(Properties c) {
		LogTarget t = null;
		try {
			c = (Properties) c.clone();
			// Testing a syslog target or a SIEM format needs the MONITORING feature.
			if ((c.getProperty("type", "").equals("syslog") || SiemFormat.forName(c.getProperty("format", "")) != null) && !Licensing.has(Feature.MONITORING))
				return "FAILURE: " + Licensing.refused(Feature.MONITORING, "log target test");
			c.put("enabled", "true");
			if (c.getProperty("id", "").equals(""))
				c.put("id", "test");
			t = build(c);
			LogEvent e = new LogEvent("server", "test", System.currentTimeMillis());
			e.outcome = "success";
			e.message = "Test record from " + SiemFormat.product() + " on " + SiemFormat.host() + " (Preferences, Logging, Log Targets)";
			e.severity = 3;
			// Without a SIEM format, the test record takes the pipe-separated SERVER line form.
			// Both paths pass severity 6.
			if (t.format == null)
				t.deliver(e.time, "SERVER", "SERVER|" + ServerStatus.thisObj.logDateFormat.format(new Date(e.time)) + "|" + e.message, e.message, 6);
			else
				t.deliver(e.time, "server.test", t.format.format(e), t.format.format(e), 6);
			t.flush();
			// Syslog counters are refreshed before sent is read.
			if (t instanceof LogTargetSyslog)
				((LogTargetSyslog) t).refreshCounters();
			if (t.sent.get() > 0 && t.last_error.equals(""))
				return "SUCCESS: test record sent (" + c.getProperty("type") + ", " + t.formatName() + ")" + (c.getProperty("protocol", "").equalsIgnoreCase("UDP") && c.getProperty("type").equals("syslog") ? ". UDP cannot confirm delivery: check the receiver." : ".");
			if (!t.last_error.equals(""))
				return "FAILURE: " + t.last_error;
			return "FAILURE: the record was not sent (dropped " + t.dropped.get() + ").";
		} catch (Throwable e) {
			return "FAILURE: " + e;
		} finally {
			// The temporary target is always shut down, including after a failure.
			if (t != null)
				t.shutdown();
		}
	}

	// Metadata only: counters and an error flag per target.
	public static Vector status() {
		Vector v = new Vector();
		LogTarget[] t = targets;
		for (int x = 0; x < t.length; x++) {
			if (t[x] instanceof LogTargetSyslog)
				((LogTargetSyslog) t[x]).refreshCounters();
			Properties p = new Properties();
			p.put("id", t[x].id);
			p.put("type", t[x].config.getProperty("type", ""));
			p.put("format", t[x].formatName());
			p.put("sent", "" + t[x].sent.get());
			p.put("dropped", "" + t[x].dropped.get());
			p.put("queued", "" + t[x].queued());
			// Only a 0/1 flag is exposed, never the error text.
			p.put("error", t[x].last_error.equals("") ? "0" : "1");
			v.addElement(p);
		}
		return v;
	}
}
