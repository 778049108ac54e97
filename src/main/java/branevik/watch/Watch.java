package branevik.watch;

import com.branevik.client.Common;
import com.branevik.client.Worker;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.activity.Activity;
import branevik.cluster.Cluster;
import branevik.cluster.ClusterStore;
import branevik.cluster.NodeIdentity;
import branevik.handlers.Log;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// The AI Watch module's scheduler. In DMZ mode (Common.dmz_mode) nothing here
// starts and no timer runs.
//
// While it runs it takes the running marks the unclean-stop detector reads,
// runs the housekeeping scans once a minute, and fires AI health tasks -- but
// only on the cluster's speaker node, so a scheduled task runs once per
// cluster, not once per node (a node without a cluster record, or one whose
// membership cannot be read, speaks for itself). Stopping it saves everything.
public class Watch {

	static volatile boolean server = false;
	static Thread ticker = null;
	static long lastJobsDue = 0, lastTaskCheck = 0;
	// Next due time per task id. Memory-only: a restart re-arms every task
	// from now (a schedule that passed while the server was stopped runs at
	// its next occurrence, not immediately).
	static final Properties nextRuns = new Properties();
	static String watchedName = null;
	static long test_now = 0; // tests may pin the clock

	static long now() {
		return test_now > 0 ? test_now : System.currentTimeMillis();
	}

	public static boolean serverMode() {
		return server;
	}

	// The name of this node in notices and reports: the node name when one is
	// set, the machine name otherwise.
	public static String node() {
		if (watchedName != null)
			return watchedName;
		String host = System.getProperty("crushmft.hostname", "");
		try {
			String n = Activity.nodeName();
			if (n != null && !n.equals("") && !n.equals("0"))
				return n;
		} catch (Throwable t) {
		}
		return (host != null && !host.equals("")) ? host : "CrushMFT";
	}

	/**
	 * Synchronized with the ticker check so a process never gets a second ticker. In DMZ mode
	 * nothing starts and server stays false.
	 */
	public static synchronized void start() {
		if (Common.dmz_mode || ticker != null)
			return;
		server = true;
		ticker = new Thread(new Runnable() {
			public void run() {
				// started() runs once, on the first tick that finds the module enabled, not when
				// the thread starts.
				boolean first = true;
				while (true) {
					try {
						if (WatchSettings.enabled()) {
							if (first) {
								first = false;
								started();
							}
							tick();
						}
					} catch (Throwable t) {
						Log.log("SERVER", 0, "AI Watch: " + t);
						Log.log("SERVER", 1, (t instanceof Exception) ? (Exception) t : new Exception(t));
					}
					// At 12:00:42.300 the remainder is 42300 ms, so the sleep is 60000 - 42300 +
					// 500 = 18200 ms, waking at 12:01:00.500.
					try {
						// Wake on the next minute boundary, plus a beat so a
						// scan never lands exactly at :00 when everything
						// else does too.
						Thread.sleep(60000 - (System.currentTimeMillis() % 60000) + 500);
					} catch (InterruptedException e) {
						// An interrupt ends the loop for good. ticker is never cleared, so a later
						// start() in this process does nothing.
						return;
					}
				}
			}
		}, "AI Watch");
		// Daemon, so this thread never keeps the JVM alive at shutdown.
		ticker.setDaemon(true);
		ticker.start();
	}

	// First tick after the module turns on in this process: wire the capture
	// hooks, mark the running file, and look at the previous run's end -- a
	// graceful stop removed the file, so its text means an unclean stop.
	static void started() {
		EventChecks.start();
		LogCheck.start();
		String text = "";
		if (WatchStore.exists("running")) {
			try {
				// If the file cannot be read, text stays empty and the previous run counts as
				// clean.
				text = new String(Files.readAllBytes(new File(WatchStore.folder() + "running").toPath()), "UTF8");
			} catch (Exception e) {
			}
		}
		final String previous = text;
		// The old mark must be read before mark() overwrites it, or every start would look
		// unclean.
		mark();
		if (!previous.equals("")) {
			CrashReport.previous = previous;
			try {
				// Give the new process a moment to come fully up.
				Worker.startWorker(new Runnable() {
					public void run() {
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
						}
						WatchAi.crash("start", "The last run of the server ended without a clean shutdown (AI Watch's running mark was still there at this start). Its last mark: " + CrashReport.describe(previous) + ".");
					}
				}, "AI Watch crash check");
			} catch (Exception e) {
			}
		}
	}

	static void mark() {
		// Rewritten every tick as time|log length|log path, so a leftover mark shows roughly when
		// the dead process last ticked.
		WatchStore.touch("running", now() + "|" + CrashReport.logLength() + "|" + CrashReport.logPath());
	}

	/**
	 * Does nothing outside server mode. The running mark is removed last, only after every save
	 * has returned; if a save throws, the mark stays and the next start reports an unclean stop.
	 */
	public static void stop() {
		if (!server)
			return;
		boolean ok = true;
		try {
			Samples.save();
		} catch (Throwable t) {
			ok = false;
			Log.log("SERVER", 0, "AI Watch: samples save: " + t);
		}
		try {
			EventChecks.save();
		} catch (Throwable t) {
			ok = false;
			Log.log("SERVER", 0, "AI Watch: event checks save: " + t);
		}
		try {
			LogCheck.save();
		} catch (Throwable t) {
			ok = false;
			Log.log("SERVER", 0, "AI Watch: log check save: " + t);
		}
		try {
			Findings.save();
		} catch (Throwable t) {
			ok = false;
			Log.log("SERVER", 0, "AI Watch: findings save: " + t);
		}
		try {
			if (ok)
				WatchStore.remove("running");
		} catch (Throwable t) {
			Log.log("SERVER", 0, "AI Watch: " + t);
		}
	}

	static void tick() {
		long t = now();
		mark();
		Samples.tick();
		EventChecks.partnersDue();
		// lastJobsDue starts at 0, so the first tick runs the job scan, then at most once every 10
		// minutes.
		if (t - lastJobsDue > 10 * 60000) {
			lastJobsDue = t;
			EventChecks.jobsDue();
		}
		if (WatchSettings.family("health"))
			health();
		if (WatchSettings.family("watchers"))
			Watchers.check();
		Spend.check();
		Findings.sweep();
		Findings.save(); // keep the saved findings current
		// Speakership is checked on every tick, so tasks move to another node when the cluster's
		// speaker changes.
		if (speaker())
			tasks(t);
	}

	// Health state flags read from the server info, with their finding titles.
	static final String[][] HEALTH = {{"health_overall", "The server's health is impaired"},
			{"health_replication", "Replication is impaired"}, {"health_serverbeat", "ServerBeat is impaired"},
			{"health_job_engine", "The job engine is impaired"}, {"health_cluster", "The cluster is impaired"}};
	// Alerts raised as "bad" findings.
	static final String BAD_ALERTS = ",server_port_error,low_memory,low_memory1,low_memory2,low_memory3,malware_found,admin_commands_not_allowed,job_engine_not_responding,cluster_node_down,replication_peer_unreachable,corrupt_xml,";

	static void health() {
		for (int x = 0; x < HEALTH.length; x++) {
			String v = Material.si(HEALTH[x][0]);
			// Only IMPAIRED raises a finding, compared without regard to case. The finding id is
			// the flag name itself, so a repeat raises the same finding.
			if (v.equalsIgnoreCase("IMPAIRED")) {
				Properties ev = new Properties();
				ev.put("state", v);
				String msg = Material.si(HEALTH[x][0] + "_msg");
				if (!msg.equals(""))
					ev.put("message", msg);
				Findings.raise("health", HEALTH[x][0], "bad", HEALTH[x][1], HEALTH[x][1] + (msg.equals("") ? "." : ": " + msg), ev, true);
			}
		}
	}

	static void tasks(long t) {
		Vector v = WatchSettings.tasks();
		// Disabled tasks are skipped but keep any armed time they already have.
		for (int x = 0; x < v.size(); x++) {
			final Properties task = (Properties) v.elementAt(x);
			if (!task.getProperty("enabled", "false").equals("true"))
				continue;
			String id = task.getProperty("id", "");
			// 0 means not yet armed in this process.
			long due = Long.parseLong(nextRuns.getProperty(id, "0"));
			if (due == 0) {
				// A schedule seen for the first time is only armed, not fired.
				nextRuns.put(id, String.valueOf(Tasks.next(task, t)));
				continue;
			}
			if (t >= due) {
				// Computed before the run starts: a crash inside an agent turn
				// must not keep re-firing the same task every tick.
				nextRuns.put(id, String.valueOf(Tasks.next(task, t)));
				try {
					Worker.startWorker(new Runnable() {
						public void run() {
							WatchAi.run(task, "schedule");
						}
					}, "AI Watch task " + id);
				} catch (Exception e) {
				}
			}
		}
	}

	// The next time a task is scheduled to run.
	public static long nextRun(String id) {
		// Answers 0 for a task not yet armed.
		return Long.parseLong(nextRuns.getProperty(id, "0"));
	}

	// A task was added, changed or removed: drop every armed time so the next
	// tick re-arms the whole list.
	public static void rescheduled() {
		// After this, even an overdue task is only armed on the next tick and fires at its
		// following occurrence.
		nextRuns.clear();
	}

	// Scheduled tasks and notices go out once per cluster: only the speaker
	// node sends them. Without a cluster, or when it cannot be read, this node
	// speaks for itself.
	static boolean speaker() {
		try {
			NodeIdentity me = NodeIdentity.existing();
			ClusterStore store = ClusterStore.own();
			if (me == null || !store.exists())
				return true;
			// This node speaks only when Cluster.view picks its own id from the stored member
			// list.
			return Cluster.view.speaker(store.members(), me.id).equals(me.id);
		} catch (Throwable t) {
			return true;
		}
	}

	public static void line(String tag, String s) {
		if (server)
			LogCheck.line(tag, s);
	}

	// Finding titles for the alerts the server sends.
	static final String[][] TITLES = {{"server_port_error", "A port failed"}, {"low_memory", "Low memory"},
			{"low_memory1", "Low memory (level 1)"}, {"low_memory2", "Low memory (level 2)"}, {"low_memory3", "Low memory (level 3)"},
			{"malware_found", "Malware found in an upload"}, {"scanner_unavailable", "The malware scanner does not answer"},
			{"scanner_back", "The malware scanner answers again"}, {"security_alert", "Security alert"},
			{"ip_banned_logins", "An address was banned for failed sign-ins"},
			{"admin_commands_not_allowed", "An admin command was refused by the address policy"},
			{"job_engine_not_responding", "The job engine does not respond"}, {"job_max_runtime", "A job ran past its longest time"},
			{"skipped_scheduled_job", "A scheduled job was skipped"}, {"replication_peer_unreachable", "A replication peer cannot be reached"},
			{"replication_falling_behind", "Replication is falling behind"}, {"serverbeat_alert", "ServerBeat"},
			{"serverbeat_impaired", "ServerBeat is impaired"}, {"cert_pin_blocked", "A certificate pin blocked a connection"},
			{"corrupt_xml", "A settings file could not be read or written"}, {"java_runtime", "CrushMFT's Java update failed"},
			{"big_dir", "A very large folder was listed"}, {"slow_login", "A slow sign-in"},
			{"login_frequency", "Sign-ins too frequent"}, {"login_frequency_banned", "Banned for too frequent sign-ins"},
			{"repeated_login_failure", "Repeated failed sign-ins"}, {"repeated_login_failure_user_banned", "An account was locked after failed sign-ins"},
			{"vfs_bad_credentials", "A storage location refused its credentials"}, {"invalid_email", "A mail was refused"},
			{"proxy_blacklist", "A blocked site was asked for through the proxy"}, {"report_alert", "A report alert"},
			{"activity_store_problem", "The activity store has a problem"}, {"user_upload_session", "A user's upload limit was reached"},
			{"user_upload_day", "A user's daily upload limit was reached"}, {"user_upload_month", "A user's monthly upload limit was reached"},
			{"user_download_session", "A user's download limit was reached"}, {"user_download_day", "A user's daily download limit was reached"},
			{"user_download_month", "A user's monthly download limit was reached"},
			{"user_download_speed", "A user's download was slower than its minimum"},
			{"user_upload_speed", "A user's upload was slower than its minimum"}, {"invalid_email", "A mail was refused"}};
	// Alerts that represent good news, raised as "info" findings.
	static final String INFO_ALERTS = ",scanner_back,cluster_node_recovered,";
	// Alert actions that never become findings.
	static final String NOT_ALERTS = ",disk,variables,user_hammering,started,update,job_update,update_object,new_user,password_change,property_change,twofactor_secret_change,";

	static String alertTitle(String action, Properties info) {
		for (int x = 0; x < TITLES.length; x++) {
			if (TITLES[x][0].equals(action)) {
				String type = (info == null) ? "" : info.getProperty("alert_type", "");
				// For security_alert the alert_type is appended with underscores as spaces, e.g.
				// "brute_force" gives "Security alert: brute force".
				return (action.equals("security_alert") && !type.equals("")) ? TITLES[x][1] + ": " + type.replace('_', ' ') : TITLES[x][1];
			}
		}
		// An unlisted action becomes a generic title, e.g. "queue_full" gives "Alert: queue full".
		return "Alert: " + action.replace('_', ' ');
	}

	// An alert fired by the server: raised as a finding of the "alerts" family.
	public static void alert(String action, Properties info) {
		// Lists are matched with commas on both sides, so "low_memory" never matches inside
		// "low_memory1". "ai_watch" alerts never become findings.
		if (!server || action == null || action.equals("ai_watch") || NOT_ALERTS.indexOf("," + action + ",") >= 0 || !WatchSettings.enabled() || !WatchSettings.family("alerts"))
			return;
		// Security alerts about bad logins are left out.
		if (action.equals("security_alert") && info != null && info.getProperty("alert_type", "").equals("bad_login"))
			return;
		try {
			// Listed bad actions give "bad", listed good news gives "info", and anything else
			// "warn".
			String sev = ",server_port_error,low_memory,low_memory1,low_memory2,low_memory3,malware_found,admin_commands_not_allowed,job_engine_not_responding,cluster_node_down,replication_peer_unreachable,corrupt_xml,".indexOf("," + action + ",") >= 0 ? "bad" : ",scanner_back,cluster_node_recovered,".indexOf("," + action + ",") >= 0 ? "info" : "warn";
			// alert_msg is preferred over msg; with neither, the finding's text falls back to its
			// title.
			String msg = (info == null) ? "" : info.getProperty("alert_msg", info.getProperty("msg", ""));
			String sub = (info == null) ? "" : info.getProperty("alert_sub_type", "");
			Properties ev = new Properties();
			if (info != null) {
				// Only non-empty values are copied into the evidence.
				String[] keys = {"alert_type", "alert_sub_type", "alert_msg", "user_name", "user_ip", "health_state", "cluster_node", "alert_name", "alert_why"};
				for (int x = 0; x < keys.length; x++)
					if (!info.getProperty(keys[x], "").equals(""))
						ev.put(keys[x], info.getProperty(keys[x]));
			}
			String title = alertTitle(action, info);
			// A sub type is part of the finding id, so each sub type of one action is tracked as
			// its own finding.
			Findings.raise("alerts", action + (sub.equals("") ? "" : ":" + sub), sev, title, msg.equals("") ? title : msg, ev, false);
		} catch (Throwable t) {
			Log.log("SERVER", 1, "AI Watch: alert " + action + ": " + t);
		}
	}

	// An incident was opened, raised or resolved: ask for an AI note when one
	// is wanted, then send the notice from the speaker node, waiting up to a
	// minute for a note still being asked for.
	static void incidentChanged(final Properties inc, final String event) {
		if (!server)
			return;
		// In tests, only runs that capture notices go on.
		if (Findings.test_now > 0 && Channels.test_capture == null)
			return;
		// A note is wanted only for opened incidents, or raised ones now at "bad", when notes are
		// on and the AI is usable; a resolved incident never gets one.
		final boolean noteWanted = !event.equals("resolved") && WatchSettings.notes() && WatchAi.unusable() == null && (event.equals("opened") || inc.getProperty("severity").equals("bad"));
		// The note is asked for before the quiet-time check, so quiet time holds back notices but
		// not notes.
		if (noteWanted && speaker()) {
			WatchAi.noteFor(inc);
		}
		if (now() < WatchSettings.quietUntil())
			return;
		if (!speaker())
			return;
		if (!wanted(inc, event))
			return;
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					if (noteWanted) {
						// Waits at most 60 one-second steps for a note still being asked for, then
						// sends anyway.
						for (int s = 0; s < 60 && inc.getProperty("note_state", "").equals("asking"); s++)
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
					}
					// A notice sent before its note is ready gets the note
					// delivered later by noteReady.
					if (!event.equals("resolved") && !inc.getProperty("note_state", "").equals("ready"))
						inc.put("notice_without_note", "true");
					Channels.send(notice(inc, event), allowedChannels(inc));
				}
			}, "AI Watch notice " + inc.getProperty("id"));
		} catch (Exception e) {
		}
	}

	// A notice goes out unless every finding comes from a task and none of
	// those tasks asks to be notified at its finding's severity.
	static boolean wanted(Properties inc, String event) {
		Vector<Properties> fs = Findings.findingsOf(inc);
		// An incident with no findings is not "all tasks", so it always notifies.
		boolean allTasks = fs.size() > 0;
		boolean any = false;
		for (int x = 0; x < fs.size(); x++) {
			Properties f = fs.elementAt(x);
			if (!f.getProperty("check").equals("task")) {
				allTasks = false;
			} else {
				Object ev = f.get("evidence");
				String notify = (ev instanceof Properties) ? ((Properties) ev).getProperty("notify", "warn") : "warn";
				// notify defaults to "warn". "always" sends at any severity, "warn" needs a rank
				// of at least 1, and "bad" needs severity "bad".
				if (notify.equals("always") || (notify.equals("warn") && Findings.rank(f.getProperty("severity")) >= 1)
						|| (notify.equals("bad") && f.getProperty("severity").equals("bad")))
					any = true;
			}
		}
		return !allTasks || any;
	}

	// Per-task channel routing: a task may name which channels its findings
	// may enter. A notice whose findings all name channels goes only to those.
	static Vector<Properties> allowedChannels(Properties inc) {
		Vector<Properties> all = WatchSettings.channels();
		Vector<Properties> fs = Findings.findingsOf(inc);
		HashSet<String> ids = new HashSet<String>();
		for (int x = 0; x < fs.size(); x++) {
			Properties f = fs.elementAt(x);
			Object ev = f.get("evidence");
			String ch = (f.getProperty("check").equals("task") && (ev instanceof Properties)) ? ((Properties) ev).getProperty("channels", "") : "";
			// One finding open to every channel opens the whole notice to every channel.
			if (ch.trim().equals(""))
				return all; // a non-task or "all channels" finding sees every channel
			String[] parts = ch.split(",");
			for (int y = 0; y < parts.length; y++)
				ids.add(parts[y].trim());
		}
		// Ids naming no configured channel are dropped; if none match, the list is empty.
		Vector<Properties> out = new Vector<Properties>();
		for (int x = 0; x < all.size(); x++)
			if (ids.contains(all.elementAt(x).getProperty("id", "")))
				out.addElement(all.elementAt(x));
		return out;
	}

	// A note finished after its incident's notice already left without it:
	// deliver the note as its own message, under the same quiet-time and
	// speaker gates as the notice.
	static void noteReady(final Properties inc) {
		if (!server || !inc.getProperty("notice_without_note", "false").equals("true") || !inc.getProperty("note_state", "").equals("ready"))
			return;
		// The flag is cleared before the gates, so a note is delivered at most once; under quiet
		// time or off the speaker it is dropped.
		inc.remove("notice_without_note");
		if (now() < WatchSettings.quietUntil() || !speaker())
			return;
		Channels.Notice n = notice(inc, "note"); // carries this incident's note
		n.title = "AI note: " + inc.getProperty("title");
		Channels.send(n, allowedChannels(inc));
	}

	static Channels.Notice notice(Properties inc, String event) {
		Channels.Notice n = new Channels.Notice();
		n.id = inc.getProperty("id");
		n.severity = inc.getProperty("severity", "warn");
		n.state = event.equals("resolved") ? "resolve" : "trigger";
		// Only a raised incident gets the severity prefix, e.g. "Now BAD: " before the title.
		n.title = (event.equals("raised") ? "Now " + n.severity.toUpperCase() + ": " : "") + inc.getProperty("title");
		n.source = node();
		n.fact("Server", node());
		// "first" is epoch milliseconds, shown in local time; a missing value shows the epoch.
		n.fact("Opened", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(inc.getProperty("first", "0")))));
		Vector<Properties> fs = Findings.findingsOf(inc);
		n.fact("Findings", String.valueOf(fs.size()));
		if (event.equals("resolved"))
			n.lines.addElement("Every finding of this incident is resolved.");
		JSONObject note = WatchAi.noteJson(inc);
		if (note != null && !event.equals("resolved")) {
			StringBuffer sb = new StringBuffer("AI note: ").append(note.get("summary"));
			if (note.get("likely_cause") != null)
				sb.append("\nLikely cause (").append(note.get("confidence")).append(" confidence): ").append(note.get("likely_cause"));
			Object steps = note.get("next_steps");
			if (steps instanceof List)
				for (int x = 0; x < ((List<?>) steps).size(); x++)
					sb.append("\n").append(x + 1).append(". ").append(((List<?>) steps).get(x));
			n.lines.addElement(sb.toString());
		}
		// A note message carries no finding lines; other notices list at most the first 15
		// findings.
		if (!event.equals("note"))
			for (int x = 0; x < fs.size() && x < 15; x++) {
				Properties f = fs.elementAt(x);
				if (!n.checks.contains(f.getProperty("check")))
					n.checks.addElement(f.getProperty("check"));
				// Each line reads like "[WARN, task, resolved] title" and then the text on the
				// next line; the state is left out while it is "open".
				n.lines.addElement("[" + f.getProperty("severity").toUpperCase() + ", " + f.getProperty("check") + (f.getProperty("state").equals("open") ? "" : ", " + f.getProperty("state")) + "] " + f.getProperty("title") + "\n" + f.getProperty("text"));
			}
		n.json = Findings.incidentJson(inc);
		return n;
	}

	static void spendChanged() {
	}

	public static void log(int level, String msg) {
		if (server)
			Log.log("SERVER", level, "AI Watch: " + msg);
		else
			WatchMode.log(level, msg);
	}

	// JSON helpers used across the module; text that does not parse strictly
	// answers null.
	public static JSONObject jsonObject(String text) {
		Object parsed = jsonAny(text);
		if (parsed instanceof JSONObject)
			return (JSONObject) parsed;
		// A plain Map from the parser is copied into a JSONObject so callers get one type.
		if (parsed instanceof Map) {
			JSONObject j = new JSONObject();
			j.putAll((Map) parsed);
			return j;
		}
		return null;
	}

	public static Object jsonAny(String text) {
		try {
			return JSONValue.parseStrict(text);
		} catch (Throwable t) {
			return null;
		}
	}

	// Secrets are sealed with the server's store scheme when running in the
	// server, with WatchMode's scheme otherwise; either kind can be opened.
	public static String sealSecret(String s) {
		// Null, empty and already sealed values pass unchanged, so sealing twice is harmless.
		if (s == null || s.equals("") || s.startsWith("sealed:") || s.startsWith("wsealed:"))
			return s;
		return server ? ("sealed:" + WatchStore.seal(s)) : WatchMode.seal(s);
	}

	public static String openSecret(String s) {
		if (s == null)
			return "";
		if (s.startsWith("sealed:"))
			return WatchStore.open(s.substring("sealed:".length()));
		if (s.startsWith("wsealed:"))
			return WatchMode.open(s);
		// A value with no known prefix is returned as it stands.
		return s;
	}
}
