package com.branevik.client;

import com.branevik.job.JobCalendar;
import com.branevik.utils.json.JSONObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs the agent's saved schedules: their semicolon-separated client commands, on a tab of their
 * own. Each enabled schedule keeps its next run (nextRun) by its timing settings, and runs when it
 * is due.
 */
public class AgentScheduler {
	/** Looks for due schedules every second while the agent runs. */
	public static void start(final AgentUI agent) throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				while (true) {
					try {
						check(agent, System.currentTimeMillis());
						Thread.sleep(1000);
					} catch (Throwable t) {
						Client.printStackTrace(t, 1, AgentUI.messages2);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}, "CrushClient schedules");
	}

	/** Sets each schedule's next run, or -1 while it is off, and starts those that are due. */
	static void check(AgentUI agent, long now) throws Exception {
		if (agent.prefs.getProperty("no_schedules", "false").equals("true"))
			return;
		Vector due = new Vector();
		boolean changed = false;
		synchronized (agent) {
			Vector schedules = agent.api.listOf("schedules");
			for (int x = 0; x < schedules.size(); x++) {
				Properties p = (Properties) schedules.elementAt(x);
				long next = -1;
				try {
					next = Long.parseLong(p.getProperty("nextRun", "-1").trim());
				} catch (NumberFormatException e) {
				}
				long want = -1;
				if (p.getProperty("enabled", "true").equals("true") && JobCalendar.scheduled(p)) {
					try {
						ZoneId zone = ZoneId.systemDefault();
						JobCalendar cal = new JobCalendar(p, zone);
						if (next <= 0)
							want = cal.first(now).at;
						else if (now < next)
							want = next;
						else {
							due.addElement(p);
							want = cal.next(new JobCalendar.Slot(Instant.ofEpochMilli(next - cal.offset()).atZone(zone).toLocalDate(), next), now).at;
						}
					} catch (IllegalArgumentException e) {
						// timing settings that give no run: the schedule stays off
					}
				}
				if (want != next) {
					p.put("nextRun", "" + want);
					changed = true;
				}
			}
			if (changed)
				agent.editPrefs(new AgentUI.PrefsEdit() {
					public void apply(Properties prefs) {
					}
				});
		}
		if (changed)
			agent.api.events.emit("prefs", null, agent.api.prefsEvent("schedules"));
		for (int x = 0; x < due.size(); x++)
			runSchedule(agent, (Properties) due.elementAt(x), false);
	}

	/** Starts the schedule's script; a timed run (not now) waits for the schedule's last run to end. */
	public static String runSchedule(final AgentUI agent, final Properties schedule, boolean now) throws Exception {
		final String name = schedule.getProperty("scheduleName", schedule.getProperty("schedule_name", ""));
		final String[] lines = schedule.getProperty("script", "").split(";");
		if (!now && agent.api.scheduleRunning(name)) {
			AgentUI.log("Schedule " + name + " is still running; this run is skipped.");
			return "Skipped " + name;
		}
		final Client client = new Client(new java.util.Vector(), AgentUI.messages2);
		client.dual_log = false;
		client.interactive = false;
		client.uid = "S" + Common.makeBoundary(8);
		client.prefs.putAll(AgentUI.prefsForClient(agent.prefs));
		agent.clients.put(client.uid, client);
		final JSONObject run = agent.api.scheduleStarted(name, client.uid, null);
		Worker.startWorker(new Runnable() {
			public void run() {
				String result = "";
				try {
					for (int x = 0; x < lines.length; x++)
						if (!lines[x].trim().equals(""))
							client.process_command(lines[x].trim(), true);
					result = client.success_transfer_queue.size() + " done, " + client.failed_transfer_queue.size() + " failed";
					AgentUI.log("Schedule " + name + " ran: " + result);
				} catch (Exception e) {
					result = "" + e;
					Client.printStackTrace(e, 1, AgentUI.messages2);
				} finally {
					agent.clients.remove(client.uid);
					final String last = result;
					try {
						agent.editPrefs(new AgentUI.PrefsEdit() {
							public void apply(Properties prefs) {
								schedule.put("last_run", "" + System.currentTimeMillis());
								schedule.put("last_result", last);
							}
						});
					} catch (Exception e) {
						Client.printStackTrace(e, 1, AgentUI.messages2);
					}
					agent.api.scheduleFinished(run, client.failed_transfer_queue.size() > 0 || result.indexOf(" done, ") < 0 ? "failed" : "done", last);
				}
			}
		}, "Schedule " + name);
		return "Started " + name;
	}
}
