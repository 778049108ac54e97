package com.branevik.job;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.Worker;
import com.branevik.job.orch.Orch;
import com.branevik.job.orch.RunRecord;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Where jobs are run: in the server, the orchestrator that takes its runs (started by
 * restartBroker); in a runner, the job flow each run is handed to (runLocalJob), and the live
 * trackers of those runs.
 */
public class JobBroker {
	/** The server's orchestrator, here or outside; null while the job engine is not started. */
	public static volatile Orch orch = null;
	/** True in a job runner's process. */
	public static boolean THIS_IS_JOB_BROKER = false;
	/** The bridge this process's tasks reach the server through. */
	public static Object task_bridge = null;

	/** A run's live tracker, where the runner and the server's views find it. */
	public static void addRunningTask(Properties tracker) {
		synchronized (Common.System2) {
			Vector running = (Vector) Common.System2.get("running_tasks");
			if (running == null) {
				running = new Vector();
				Common.System2.put("running_tasks", running);
			}
			if (!running.contains(tracker))
				running.addElement(tracker);
		}
	}

	public static void removeRunningTask(Properties tracker) {
		synchronized (Common.System2) {
			Vector running = (Vector) Common.System2.get("running_tasks");
			if (running != null) {
				// By identity: two trackers may hold the same values.
				for (int x = running.size() - 1; x >= 0; x--) {
					if (running.elementAt(x) == tracker)
						running.removeElementAt(x);
				}
			}
		}
	}

	/**
	 * The orchestrator's runs as job references.
	 *
	 * @param queued also the runs still waiting for an engine
	 */
	public static Vector getActiveJobs(boolean queued) {
		Vector v = new Vector();
		Orch o = orch;
		if (o == null)
			return v;
		List<RunRecord> live = o.live();
		for (int x = 0; x < live.size(); x++) {
			RunRecord r = live.get(x);
			if (queued || !r.status.equals("queued"))
				v.addElement(JobReference.of(r, o));
		}
		return v;
	}

	/** "shutdown": the orchestrator stops, after its local engine has had 30 seconds to end. */
	public static void sendJobbrokerCommand(String command, Object arg) throws Exception {
		if (!command.equals("shutdown"))
			throw new Exception("The job broker has no command " + command);
		Orch o = orch;
		if (o == null)
			return;
		orch = null;
		o.stopLocalEngine(30000);
		o.stop();
	}

	/**
	 * Starts the server's job engine (JobHost) when the licence gives jobs; without them it is
	 * not started, and the log says why.
	 */
	public static void restartBroker() throws Exception {
		if (!Licensing.has(Feature.JOBS)) {
			Common.log("SERVER", 0, "The job engine was not started: " + Licensing.refused(Feature.JOBS, "the job engine"));
			return;
		}
		branevik.server.JobHost.start();
	}

	/**
	 * Runs one job in this process through its job flow (QualaLor.Start) and returns the run's
	 * info: its tracker, new items and values.
	 *
	 * @param session the session that started the run, kept for the tasks; null in a runner
	 * @param async run on a thread of its own and return at once
	 */
	public static Properties runLocalJob(Properties params, String job, String run_id, Vector items, Object session, Properties user_info, Properties user, String job_log_name, boolean async, boolean want_items) throws Exception {
		params.put("scheduleName", params.getProperty("scheduleName", job));
		params.put("new_job_id_run", run_id);
		final Properties info = new Properties();
		info.put("action", "event");
		Properties event = new Properties();
		event.put("scheduleName", params.getProperty("scheduleName"));
		event.put("new_job_id", run_id);
		// A run restored from its saved state says so in its event.
		event.put("restore_job", params.getProperty("restore_job", "false"));
		params.remove("restore_job");
		info.put("event", event);
		info.put("items", items == null ? new Vector() : items);
		if (session != null)
			info.put("ServerSessionObject", session);
		if (user_info != null)
			info.put("user_info", user_info);
		if (user != null)
			info.put("user", user);
		info.put("job_log_name", job_log_name);
		info.put("return_tracker", "true");
		info.put("job_want_items", "" + want_items);
		final Start start = new Start();
		start.setSettings(params);
		if (async) {
			Worker.startWorker(() -> {
				try {
					start.run(info);
				} catch (Exception e) {
					Common.log("SERVER", 0, e);
				}
			}, "Job " + job + ":" + run_id);
			return info;
		}
		start.run(info);
		return info;
	}

	/**
	 * The tracker in the shapes the link carries, in its own order, without the item lists its
	 * rows and flow hold.
	 */
	public static Properties reducedTracker(Properties tracker) {
		Properties p = new Properties();
		Object[] keys = tracker.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			Object v = reduced(keys[x], tracker.get(keys[x]));
			if (v != null)
				p.put(keys[x], v);
		}
		return p;
	}

	static Object reduced(Object key, Object v) {
		if (key.equals("items") || key.equals("newItems") || key.equals("current") || key.equals("produced"))
			return null;
		if (v instanceof Map) {
			LinkedHashMap m = new LinkedHashMap();
			Object[] entries = ((Map) v).entrySet().toArray();
			for (int x = 0; x < entries.length; x++) {
				Map.Entry e = (Map.Entry) entries[x];
				Object o = reduced(e.getKey(), e.getValue());
				if (o != null)
					m.put(e.getKey(), o);
			}
			return m;
		}
		if (v instanceof List) {
			java.util.ArrayList l = new java.util.ArrayList();
			Object[] all = ((List) v).toArray();
			for (int x = 0; x < all.length; x++)
				l.add(reduced("", all[x]));
			return l;
		}
		return v;
	}

	/** What the run's live tracker holds under key, or dflt when it holds nothing there or the run is not here. */
	public static String getJobResult(String key, String dflt, String run) {
		Vector running = (Vector) Common.System2.get("running_tasks");
		Object[] all = running == null ? new Object[0] : running.toArray();
		for (int x = 0; x < all.length; x++) {
			Properties t = (Properties) all[x];
			if (run.equals(t.getProperty("id")))
				return t.getProperty(key, dflt);
		}
		return dflt;
	}
}
