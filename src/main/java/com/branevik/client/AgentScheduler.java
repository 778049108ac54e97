package com.branevik.client;

import java.util.Properties;

/** Runs a saved schedule of the agent: its semicolon-separated client commands, on a tab of its own. */
public class AgentScheduler {
	public static String runSchedule(AgentUI agent, Properties schedule, boolean now) throws Exception {
		final String name = schedule.getProperty("scheduleName", schedule.getProperty("schedule_name", ""));
		final String[] lines = schedule.getProperty("script", "").split(";");
		final Client client = new Client(new java.util.Vector(), AgentUI.messages2);
		client.dual_log = false;
		client.interactive = false;
		client.uid = "S" + Common.makeBoundary(8);
		client.prefs.putAll(AgentUI.prefsForClient(agent.prefs));
		agent.clients.put(client.uid, client);
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					for (int x = 0; x < lines.length; x++)
						if (!lines[x].trim().equals(""))
							client.process_command(lines[x].trim(), true);
					AgentUI.log("Schedule " + name + " ran: " + client.success_transfer_queue.size() + " done, " + client.failed_transfer_queue.size() + " failed");
				} catch (Exception e) {
					Client.printStackTrace(e, 1, AgentUI.messages2);
				} finally {
					agent.clients.remove(client.uid);
				}
			}
		}, "Schedule " + name);
		return "Started " + name;
	}
}
