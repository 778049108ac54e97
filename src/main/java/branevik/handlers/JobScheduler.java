package branevik.handlers;

import com.branevik.client.File_S;
import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.ItemStream;
import com.branevik.job.link.Values;
import com.branevik.job.orch.Orch;
import com.branevik.job.orch.RunRecord;
import com.branevik.job.svc.Svc;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.RbacJobs;
import branevik.server.ServerStatus;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The jobs of the jobs folder (jobs_location/jobs/): a job is a folder holding its job.XML, and
 * a folder of such folders is a group, so a job's name is its path under jobs/. Runs go to the
 * job engine (JobBroker.orch): scheduled ones, and those an event or a plugin asks for.
 */
public class JobScheduler {
	/** Set when the server has started: scheduled runs wait for it. */
	public static boolean started = false;
	static Vector cached = null;
	static long cached_time = 0;

	public static String jobsFolder() {
		return new File_S(ServerStatus.change_vars_to_values_static(ServerStatus.SG("jobs_location"), null, null, null) + "jobs/").getPath() + "/";
	}

	/**
	 * The folders of jobs and groups under the jobs folder. Without fresh, the list read in the
	 * last ten seconds serves.
	 */
	public static Vector getJobList(boolean fresh) {
		return getJobList(fresh, jobsFolder());
	}

	public static Vector getJobList(boolean fresh, String base) {
		boolean own = new File_S(base).getPath().equals(new File_S(jobsFolder()).getPath());
		synchronized (JobScheduler.class) {
			if (own && !fresh && cached != null && System.currentTimeMillis() - cached_time < 10000)
				return (Vector) cached.clone();
		}
		Vector list = new Vector();
		add(list, new File_S(base), 0);
		if (own)
			synchronized (JobScheduler.class) {
				cached = (Vector) list.clone();
				cached_time = System.currentTimeMillis();
			}
		return list;
	}

	/** Each folder: a job (it holds job.XML) is listed; a group is listed and looked into. */
	static void add(Vector list, File_S dir, int depth) {
		File[] items = dir.listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			if (!items[x].isDirectory() || items[x].getName().startsWith("."))
				continue;
			File_S f = new File_S(items[x].getPath());
			list.addElement(f);
			if (!new File(f, "job.XML").exists() && depth < 8)
				add(list, f, depth + 1);
		}
	}

	/** Reads the jobs folder again. */
	public static void cacheJobs() {
		getJobList(true);
	}

	/** The job's name: its folder's path under the jobs folder, '/' between groups. */
	public static String jobName(File f) {
		String base = new File_S(jobsFolder()).getAbsolutePath();
		String path = f.getAbsolutePath();
		if (!path.startsWith(base + File.separator))
			return f.getName();
		return path.substring(base.length() + 1).replace('\\', '/');
	}

	/** A job name as a folder can hold it: characters a path can not take become '_', no '/' at either end. */
	public static String safeName(String name) {
		String s = name == null ? "" : name.replaceAll("[\\x00-\\x1f\\\\:*?\"<>|]", "_").trim();
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** The settings of the job of that name (job.XML, with scheduleName), or null when there is none. */
	public static Properties findJob(String name) {
		Vector jobs = getJobList(false);
		for (int x = 0; x < jobs.size(); x++) {
			File_S f = (File_S) jobs.elementAt(x);
			if (!jobName(f).equalsIgnoreCase(safeName(name)))
				continue;
			Object o = JobFilesHandler.readXMLObject(f.getPath() + "/job.XML");
			if (o instanceof Properties) {
				((Properties) o).put("scheduleName", jobName(f));
				return (Properties) o;
			}
		}
		return null;
	}

	/** The job's enabled setting, with the server's {variables} filled in. */
	public static String resolveEnabled(String job, Properties p) {
		return ServerStatus.change_vars_to_values_static(p.getProperty("enabled", "true"), null, null, null);
	}

	/** Why no job may start now, or null when they may. */
	public static String gate() {
		if (ServerStatus.shutting_down)
			return "the server is stopping";
		if (!Licensing.has(Feature.JOBS))
			return Licensing.refused(Feature.JOBS, "jobs");
		if (JobBroker.orch == null)
			return "no job engine is running";
		return null;
	}

	/** The runs of the job that are on the engine (waiting ones too), but the one of id skip. */
	public static int jobRunningCount(String name, String skip) {
		Vector active = JobBroker.getActiveJobs(true);
		int n = 0;
		for (int x = 0; x < active.size(); x++) {
			Properties r = (Properties) active.elementAt(x);
			if (r.getProperty("scheduleName", "").equalsIgnoreCase(name) && !r.getProperty("id", "").equals(skip))
				n++;
		}
		return n;
	}

	/** A scheduled run of the job (its settings, with scheduleName). */
	public static void runSchedule(Properties p) {
		String job = p.getProperty("scheduleName", "");
		try {
			submit(Values.of("job", job, "trigger", "schedule", "trigger_user", ""));
		} catch (Exception e) {
			Log.log("JOB_SCHEDULER", 0, "Scheduled run of " + job + " not started: " + e.getMessage());
		}
	}

	/** Puts on the run the job as it runs, with its authority and profile rule (RbacJobs); their refusal is thrown. */
	public static void authorize(Map request) throws Exception {
		String name = Values.s(request, "job");
		Object o = request.get("job_def") instanceof Map ? Values.legacy(request.get("job_def")) : JobFilesHandler.readXMLObject(jobsFolder() + Common.dots(name) + "/job.XML");
		if (!(o instanceof Properties job))
			return;
		if (!(request.get("job_def") instanceof Map) && job.getProperty("scheduleName", "").equals(""))
			job.put("scheduleName", name);
		request.put("job_def", Svc.plain(job));
		request.put("authority", RbacJobs.authorityForRun(job, null));
		request.put("profile_rule", RbacJobs.limitedRuleForRun(job));
	}

	/** Hands a run to the job engine; the refusal of the gate or the engine is thrown. */
	public static RunRecord submit(Map request) throws Exception {
		String why = gate();
		if (why != null)
			throw new Exception(why);
		Orch o = JobBroker.orch;
		authorize(request);
		RunRecord r = o.submit(request);
		Log.log("JOB_SCHEDULER", 0, "Job " + r.job + " run " + r.id + " submitted (" + r.trigger + ").");
		return r;
	}

	/** The run an event asks for (doEventPlugin hands it to the engine): the job it names with the items. */
	public static Map eventRun(Properties info, Properties event, SessionCrush session, Vector items, boolean want_items) {
		String plugin = event.getProperty("event_plugin_list", "");
		String job = plugin.regionMatches(true, 0, "Job:", 0, 4) ? plugin.substring(4).trim() : event.getProperty("scheduleName", event.getProperty("name", ""));
		Map request = Values.of("job", safeName(job), "trigger", "event", "trigger_user", session == null ? event.getProperty("name", "") : session.uiSG("user_name"), "items", items == null ? new Vector() : items, "want_items", "" + want_items);
		if (info != null && !info.getProperty("id", "").equals(""))
			request.put("run_id", info.getProperty("id"));
		// a Link's run on the engine of that name, or one with the label
		if (!event.getProperty("run_on_engine", "").equals(""))
			request.put("engine", event.getProperty("run_on_engine"));
		if (!event.getProperty("run_on_label", "").equals(""))
			request.put("label", event.getProperty("run_on_label"));
		// the event's own tasks are the run's job, under the authority its stamp gives (submit's authorize)
		if (plugin.equals("QualaLor (User Defined)"))
			request.put("job_def", Svc.plain(event));
		return request;
	}

	public static Properties doEventPlugin(Properties info, Properties event, SessionCrush session, Vector items, boolean async) throws Exception {
		return doEventPlugin(info, event, session, items, async, false);
	}

	/**
	 * Runs the job an event names (event_plugin_list "Job:name", else its scheduleName) with the
	 * items, and answers the run: new_job_id, status, log_file, errors; job_refused when it did not
	 * start. Unless async, the answer waits for the run's end. info may give the run its id.
	 */
	public static Properties doEventPlugin(Properties info, Properties event, SessionCrush session, Vector items, boolean async, boolean want_items) throws Exception {
		Map request = eventRun(info, event, session, items, want_items);
		String job = Values.s(request, "job");
		Properties result = new Properties();
		RunRecord r;
		try {
			r = submit(request);
		} catch (Exception e) {
			result.put("job_refused", "" + e.getMessage());
			result.put("errors", "" + e.getMessage());
			Log.log("JOB_SCHEDULER", 0, "Job " + job + " for " + event.getProperty("name", "an event") + " not started: " + e.getMessage());
			return result;
		}
		result.put("new_job_id", r.id);
		while (!async && !ServerStatus.shutting_down && !r.waitEnd(60000))
			Log.log("JOB_SCHEDULER", 2, "Waiting for run " + r.id + " of " + job + ".");
		result.put("status", r.status);
		result.put("log_file", r.log);
		result.put("errors", r.errors > 0 ? r.last_error : "");
		result.put("tracker", Values.legacy(Values.of("status", r.status, "error", r.last_error)));
		if (want_items && !r.items_file.equals(""))
			result.put("newItems", ItemStream.readFile(new File(r.items_file)));
		return result;
	}
}
