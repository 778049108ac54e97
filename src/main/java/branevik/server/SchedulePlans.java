package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.job.JobCalendar;
import com.branevik.job.JobFilesHandler;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.rbac.AuditLog;
import branevik.rbac.RbacFilter;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Schedule plans: named schedules kept in one file under the jobs location.
 * A job that names a plan in {@code schedulePlan} carries a copy of the plan's
 * schedule fields, and saving the plan rewrites every job on it. A job whose
 * plan is missing keeps the fields it has.
 */
public class SchedulePlans {

	/** Whether the command is one of the schedule plan commands. */
	public static boolean handles(String command) {
		for (int x = 0; x < AdminControls.SCHEDULE_PLAN_COMMANDS.length; x++) {
			if (AdminControls.SCHEDULE_PLAN_COMMANDS[x].equalsIgnoreCase(command)) {
				return true;
			}
		}
		return false;
	}

	/** Full admins, and job editors not limited to a user admin group, may
	    change plans. */
	static boolean mayEdit(String site) {
		if (site.indexOf("(CONNECT)") >= 0) return true;
		return site.indexOf("(JOB_EDIT)") >= 0 && site.indexOf("(USER_ADMIN)") < 0;
	}

	/** Listing the plans is open to anyone with job rights; every other
	    command needs the rights to change plans. */
	public static boolean allowed(String command, String site) {
		if (command.equalsIgnoreCase("schedulePlanList")) {
			return site.indexOf("(CONNECT)") >= 0 || site.indexOf("(JOB_EDIT)") >= 0 
					|| site.indexOf("(JOB_VIEW)") >= 0 || site.indexOf("(JOB_RUN)") >= 0 
					|| site.indexOf("(JOB_LIST)") >= 0;
		}
		return mayEdit(site);
	}

	/** An error the browser can act on: a code, and the words to show its user. */
	public static String error(String code, String message) {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();
	}

	/** A refusal carrying its words, and the jobs behind it when there are some. */
	public static class Refused extends Exception {
		public final String code;
		public final Object jobs;
		Refused(String code, String message) { this(code, message, null); }
		Refused(String code, String message, Object jobs) { super(message); this.code = code; this.jobs = jobs; }
	}

	/** The request fields a command may carry: the plan's own fields, the jobs
	    choice, and where the jobs go when the plan is deleted. */
	static final String[] TEXT = new String[] { "name", "prior_name", "note", "scheduleType", "scheduleTime",
			"minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays", "monthDays",
			"scheduleAlign", "scheduleSpread", "jobs", "move_to" };

	static final Object lock = new Object();

	static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}_\\-.()+ ]{1,64}");

	/** Lists, saves or deletes plans and answers with JSON; refusals and
	    failures are answered as errors. A DMZ, or a request for another
	    instance, is refused. */
	public static String run(String command, Properties request, String site) {
		try {
			if (Common.dmz_mode) return error("dmz", "A DMZ has no jobs.");
			if (!request.getProperty("instance", "").equals("")) return error("instance", "Schedule plans are kept on the internal server.");
			Properties rq = new Properties();
			for (int x = 0; x < TEXT.length; x++) {
				if (request.containsKey(TEXT[x])) rq.put(TEXT[x], branevik.handlers.Common.url_decode(request.getProperty(TEXT[x]).replace('+', ' ')));
			}
			String user = request.getProperty("calling_user", "");
			JSONObject o;
			if (command.equalsIgnoreCase("schedulePlanList")) o = list(site, request.getProperty("admin_group_name", ""));
			else if (command.equalsIgnoreCase("schedulePlanSave")) o = save(rq, site, user, true);
			else if (command.equalsIgnoreCase("schedulePlanDelete")) o = delete(rq, site, user, true);
			else return error("unknown", "Unknown command.");
			return o.toJSONString();
		} catch (Refused e) {
			JSONObject o = new JSONObject();
			o.put("error", e.code);
			o.put("message", e.getMessage());
			if (e.jobs != null) o.put("jobs", e.jobs);
			return o.toJSONString();
		} catch (Throwable e) {
			Log.log("SERVER", 0, e);
			return error("failed", String.valueOf((e.getMessage() == null ? e.toString() : e.getMessage())));
		}
	}

	/** The plans, as the API answers them. The parameters are the signed-in
	    admin's own, handed through as they are. */
	public static JSONObject apiList(String site, String admin_group_name) {
		return list(site, admin_group_name);
	}

	/** Save one by its name, creating any that was not there. */
	public static JSONObject apiSave(Properties rq, String site, String user) throws Exception {
		return save(rq, site, user, true);
	}

	/** Drop one, settling the jobs on it the way the request asks. */
	public static JSONObject apiDelete(Properties rq, String site, String user) throws Exception {
		return delete(rq, site, user, true);
	}

	/** A plan as it would be kept, the whole of it checked, before anything
	    is written: a rule the scheduler could not read is saved nowhere. */
	public static Properties check(Properties rq, String name) throws Refused {
		if (!NAME.matcher(name).matches()) throw new Refused("invalid", "A plan's name: 1 to 64 letters, digits, spaces and _ - . ( ) +.");
		return fromRequest(rq, name);
	}

	/** The jobs that run the named plan, by their normal names. */
	public static java.util.List<String> jobsUsing(String plan) {
		return jobsOn(plan);
	}

	static String file() {
		return ServerStatus.SG("jobs_location") + "schedule_plans.XML";
	}

	static long read_mtime = -1;
	static long read_len = -1;
	static Vector cache = new Vector();

	/** Copies of the plans. A missing file is no plans at all. The file is
	    re-read only when its modification time or size changes. */
	public static Vector plans() {
		synchronized (lock) {
			File_S f = new File_S(file());
			if (!f.exists()) { read_mtime = -1; cache = new Vector(); }
			else if (f.lastModified() != read_mtime || f.length() != read_len) {
				Object o = JobFilesHandler.readXMLObject(f.getPath());
				Vector v = new Vector();
				if (o instanceof Properties && ((Properties) o).get("plans") instanceof Vector) {
					Vector raw = (Vector) ((Properties) o).get("plans");
					for (int x = 0; x < raw.size(); x++) {
						if (raw.elementAt(x) instanceof Properties && !((Properties) raw.elementAt(x)).getProperty("name", "").equals("")) v.addElement(raw.elementAt(x));
					}
				} else if (o != null) {
					// Content that is not a list of plans is logged, and no plans are used.
					Log.log("SERVER", 0, "Schedule plans: " + f.getPath() + " is not a list of plans; no plans are used.");
				}
				cache = v;
				read_mtime = f.lastModified();
				read_len = f.length();
			}
			Vector out = new Vector();
			for (int x = 0; x < cache.size(); x++) out.addElement(((Properties) cache.elementAt(x)).clone());
			return out;
		}
	}

	/** A plan by name, ignoring upper and lower case, or null when no such plan
	    is kept. */
	public static Properties find(String name) {
		return find(plans(), name);
	}
	static Properties find(Vector plans, String name) {
		name = name == null ? "" : name.trim();
		if (name.equals("")) return null;
		for (int x = 0; x < plans.size(); x++) {
			Properties p = (Properties) plans.elementAt(x);
			if (p.getProperty("name", "").equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	/** Writes the whole list; throws when it could not be written. */
	static void write(Vector plans) throws Exception {
		Properties all = new Properties();
		all.put("plans", plans);
		read_mtime = -1;
		if (!JobFilesHandler.writeXMLObject(file(), all, "schedule_plans")) throw new Exception("the schedule plans could not be written to " + file());
	}

	/** Fills a job's schedule fields from the plan it names. A job naming no
	    plan loses the schedulePlan key; one naming a missing plan is left as
	    it is. */
	public static void applyTo(Properties job) {
		String name = job.getProperty("schedulePlan", "").trim();
		if (name.equals("")) { job.remove("schedulePlan"); return; }
		Properties plan = find(name);
		if (plan == null) return;
		job.put("schedulePlan", plan.getProperty("name"));
		copy(plan, job);
	}

	/** The schedule fields a plan holds and copies into its jobs. */
	public static final String[] FIELDS = new String[] { "scheduleType", "scheduleTime", "minutelyAmount", "dailyAmount",
			"weeklyAmount", "monthlyAmount", "weekDays", "monthDays", "scheduleAlign", "scheduleSpread" };

	/** Copies the plan's fields into the job; an empty scheduleAlign or
	    scheduleSpread is removed from the job instead of stored empty. */
	static void copy(Properties plan, Properties job) {
		for (int x = 0; x < FIELDS.length; x++) {
			String v = plan.getProperty(FIELDS[x], "");
			if (v.equals("") && (FIELDS[x].equals("scheduleAlign") || FIELDS[x].equals("scheduleSpread"))) job.remove(FIELDS[x]);
			else job.put(FIELDS[x], v);
		}
	}

	/** The jobs and the plan each one names, by job name. A job file is
	    re-read only when its modification time or size changed; job_seen
	    keeps what was last read for each file. */
	static final HashMap<String, Object[]> job_seen = new HashMap<String, Object[]>();
	static TreeMap<String, String> jobPlans() {
		TreeMap<String, String> out = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Vector dirs = JobScheduler.getJobList(false);
		synchronized (job_seen) {
			HashMap<String, Object[]> still = new HashMap<String, Object[]>();
			for (int x = 0; x < dirs.size(); x++) {
				File_S dir = (File_S) dirs.elementAt(x);
				if (dir.getName().startsWith("_")) continue;
				File_S f = new File_S(dir.getPath() + "/job.XML");
				if (!f.exists()) continue;
				long mt = f.lastModified();
				long len = f.length();
				Object[] seen = job_seen.get(f.getPath());
				if (seen == null || ((Long) seen[0]).longValue() != mt || ((Long) seen[1]).longValue() != len) {
					String plan = "";
					try {
						Object o;
						synchronized (JobHost.jobLock(f.getPath())) {
							o = JobFilesHandler.readXMLObject(f.getPath());
						}
						if (o instanceof Properties) plan = ((Properties) o).getProperty("schedulePlan", "").trim();
						else if (seen != null) plan = (String) seen[2];
					} catch (Exception ex) {
						Log.log("SERVER", 2, ex);
					}
					seen = new Object[] { Long.valueOf(mt), Long.valueOf(len), plan };
				}
				still.put(f.getPath(), seen);
				if (!((String) seen[2]).equals("")) out.put(JobScheduler.jobName(dir), (String) seen[2]);
			}
			job_seen.clear();
			job_seen.putAll(still);
		}
		return out;
	}

	static List<String> jobsOn(String plan) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> e : jobPlans().entrySet()) {
			if (e.getValue().equalsIgnoreCase(plan)) out.add(e.getKey());
		}
		return out;
	}

	/** The jobs within the admin's group prefix, when there is one, and then
	    those the RBAC filter lets through. */
	static Vector visible(List<String> jobs, String admin_group_name) {
		Vector v = new Vector();
		for (String j : jobs) {
			if (!admin_group_name.equals("") && !j.startsWith(admin_group_name + "/")) continue;
			v.addElement(j);
		}
		return RbacFilter.jobs(v);
	}

	static JSONObject list(String site, String admin_group_name) {
		boolean limited = site.indexOf("(USER_ADMIN)") >= 0 && site.indexOf("(CONNECT)") < 0;
		String group = limited ? admin_group_name : "";
		if (limited && group.equals("")) group = "\u0000";
		Vector plans = plans();
		TreeMap<String, String> on = jobPlans();
		JSONArray out = new JSONArray();
		HashSet<String> known = new HashSet<String>();
		for (int x = 0; x < plans.size(); x++) {
			Properties p = (Properties) plans.elementAt(x);
			known.add(p.getProperty("name", "").toLowerCase());
			List<String> all = new ArrayList<String>();
			for (Map.Entry<String, String> e : on.entrySet()) if (e.getValue().equalsIgnoreCase(p.getProperty("name", ""))) all.add(e.getKey());
			Vector seen = visible(all, group);
			JSONObject o = json(p);
			JSONArray jobs = new JSONArray();
			jobs.addAll(seen);
			o.put("jobs", jobs);
			o.put("jobs_hidden", all.size() - seen.size());
			out.add(o);
		}
		// Jobs that name a plan which is not kept are listed as missing.
		List<String> stray = new ArrayList<String>();
		for (Map.Entry<String, String> e : on.entrySet()) if (!known.contains(e.getValue().toLowerCase())) stray.add(e.getKey());
		Vector stray_seen = visible(stray, group);
		JSONArray missing = new JSONArray();
		for (int x = 0; x < stray_seen.size(); x++) {
			JSONObject m = new JSONObject();
			m.put("job", stray_seen.elementAt(x));
			m.put("plan", on.get(String.valueOf(stray_seen.elementAt(x))));
			missing.add(m);
		}
		JSONObject r = new JSONObject();
		r.put("plans", out);
		r.put("missing", missing);
		r.put("may_edit", mayEdit(site));
		return r;
	}

	static JSONObject json(Properties p) {
		JSONObject o = new JSONObject();
		o.put("name", p.getProperty("name", ""));
		o.put("note", p.getProperty("note", ""));
		for (int x = 0; x < FIELDS.length; x++) o.put(FIELDS[x], p.getProperty(FIELDS[x], ""));
		o.put("summary", describe(p));
		o.put("created", p.getProperty("created", ""));
		o.put("modified", p.getProperty("modified", ""));
		o.put("modified_by", p.getProperty("modified_by", ""));
		return o;
	}

	static final String[] DAYS = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	/** The plan's schedule in words. */
	public static String describe(Properties p) {
		String t = p.getProperty("scheduleType", "");
		StringBuffer sb = new StringBuffer();
		if (t.equals("minutely")) {
			long m = num(p.getProperty("minutelyAmount", "1"), 1);
			if (m < 0) sb.append("every ").append(-m).append(" seconds");
			else sb.append(m == 1 ? "every minute" : "every " + m + " minutes");
			if (p.getProperty("scheduleAlign", "").equals("true")) sb.append(" on the clock");
		} else {
			String times = p.getProperty("scheduleTime", "").replace(",", ", ").trim();
			if (times.endsWith(",")) times = times.substring(0, times.length() - 1);
			if (t.equals("daily")) {
				long n = num(p.getProperty("dailyAmount", "1"), 1);
				sb.append(n <= 1 ? "every day" : "every " + n + " days");
			} else if (t.equals("weekly")) {
				Matcher m = Pattern.compile("\\((\\d)\\)").matcher(p.getProperty("weekDays", ""));
				StringBuffer d = new StringBuffer();
				while (m.find()) {
					int i = Integer.parseInt(m.group(1));
					if (i >= 1 && i <= 7) d.append(d.length() > 0 ? ", " : "").append(DAYS[i - 1]);
				}
				sb.append(d);
				long n = num(p.getProperty("weeklyAmount", "1"), 1);
				if (n > 1) sb.append(", every ").append(n).append(" weeks");
			} else if (t.equals("monthly")) {
				String d = p.getProperty("monthDays", "").replace(")(", ", ").replace("(", "").replace(")", "");
				sb.append("days ").append(d);
				long n = num(p.getProperty("monthlyAmount", "1"), 1);
				if (n > 1) sb.append(", every ").append(n).append(" months");
			}
			sb.append(" at ").append(times);
		}
		long spread = num(p.getProperty("scheduleSpread", "0"), 0);
		if (spread > 1) sb.append(", spread over ").append(spread).append(" seconds");
		return sb.toString();
	}

	static long num(String s, long dflt) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return dflt; }
	}

	/** A plan built from the request's fields. A value the scheduler would
	    not be able to use is refused here, so a rule that cannot run is kept
	    nowhere. */
	static final String[] TYPES = new String[] { "minutely", "daily", "weekly", "monthly" };
	static Properties fromRequest(Properties rq, String name) throws Refused {
		Properties p = new Properties();
		p.put("name", name);
		p.put("note", rq.getProperty("note", ""));
		String t = rq.getProperty("scheduleType", "").trim().toLowerCase();
		boolean ok = false;
		for (int x = 0; x < TYPES.length; x++) { if (TYPES[x].equals(t)) ok = true; }
		if (!ok) throw new Refused("invalid", "A plan runs every so many minutes, or daily, weekly or monthly.");
		p.put("scheduleType", t);
		p.put("scheduleTime", t.equals("minutely") ? "" : rq.getProperty("scheduleTime", "").trim());
		String[] amounts = new String[] { "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount" };
		for (int x = 0; x < amounts.length; x++) {
			String v = rq.getProperty(amounts[x], "").trim();
			if (v.equals("")) v = "1";
			try {
				long n = Long.parseLong(v);
				// A negative minutelyAmount is a number of seconds.
				if (amounts[x].equals("minutelyAmount") ? (n == 0 || n < -86400 || n > 1440) : (n < 1 || n > 1000)) throw new Exception();
			} catch (Exception e) {
				throw new Refused("invalid", "Repeat every: a whole number" + (amounts[x].equals("minutelyAmount") ? " of minutes (or a negative number of seconds)." : ", 1 to 1000."));
			}
			p.put(amounts[x], v);
		}
		p.put("weekDays", t.equals("weekly") ? rq.getProperty("weekDays", "").trim() : "");
		p.put("monthDays", t.equals("monthly") ? rq.getProperty("monthDays", "").trim() : "");
		p.put("scheduleAlign", (t.equals("minutely") && rq.getProperty("scheduleAlign", "").trim().equalsIgnoreCase("true")) ? "true" : "");
		String spread = rq.getProperty("scheduleSpread", "").trim();
		long s = num(spread.equals("") ? "0" : spread, -1);
		if (s < 0 || s > 86400) throw new Refused("invalid", "Spread: whole seconds, 0 to 86400.");
		p.put("scheduleSpread", s <= 0 ? "" : String.valueOf(s));
		// The whole schedule is checked by the calendar the scheduler uses.
		try {
			Properties check = (Properties) p.clone();
			check.put("scheduleName", name);
			new JobCalendar(check, ZoneId.systemDefault());
		} catch (IllegalArgumentException e) {
			throw new Refused("invalid", refusedInWords(p, e));
		}
		return p;
	}

	/** Why the calendar refused a plan, in words the admin can act on. */
	static String refusedInWords(Properties p, IllegalArgumentException e) {
		String t = p.getProperty("scheduleType", "");
		String times = p.getProperty("scheduleTime", "").trim();
		if (t.equals("minutely") ? false : !timesReadable(times)) {
			if (times.replace(",", "").trim().equals("")) return "A " + t + " plan runs at a time of day: give at least one, such as 8:00 AM or 18:30.";
			return "No time of day in \"" + times + "\": write each time as 8:00 AM or 18:30, more than one with commas.";
		}
		if (t.equals("weekly")) return "A weekly plan runs on at least one day of the week: choose one.";
		if (t.equals("monthly")) return "A monthly plan runs on at least one day of the month: choose one.";
		return "The schedule cannot be used: " + e.getMessage() + ".";
	}

	/** Whether the calendar can read the times of day on their own. */
	static boolean timesReadable(String times) {
		Properties d = new Properties();
		d.put("scheduleType", "daily");
		d.put("scheduleTime", times);
		try { new JobCalendar(d, ZoneId.systemDefault()); return true; }
		catch (IllegalArgumentException e) { return false; }
	}

	/** Creates a plan, or replaces the one named prior_name and rewrites every
	    job on it, all under the lock. */
	static JSONObject save(Properties rq, String site, String user, boolean replicate) throws Exception {
		if (!mayEdit(site)) throw new Refused("access_denied", "Only full admins and job editors not limited to a group change schedule plans.");
		String name = rq.getProperty("name", "").trim();
		if (!NAME.matcher(name).matches()) throw new Refused("invalid", "A plan's name: 1 to 64 letters, digits, spaces and _ - . ( ) +.");
		String prior_name = rq.getProperty("prior_name", "").trim();
		Properties plan = fromRequest(rq, name);
		List<String> changed = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		Properties before;
		String what;
		synchronized (lock) {
			Vector plans = plans();
			before = prior_name.equals("") ? null : find(plans, prior_name);
			if (!prior_name.equals("") && before == null) throw new Refused("not_found", "There is no schedule plan named " + prior_name + ".");
			Properties clash = find(plans, name);
			if (clash != null && clash != before) throw new Refused("exists", "There is already a schedule plan named " + clash.getProperty("name") + ".");
			String now = String.valueOf(System.currentTimeMillis());
			plan.put("created", before == null ? now : before.getProperty("created", now));
			plan.put("modified", now);
			plan.put("modified_by", user);
			if (before == null) plans.addElement(plan);
			else plans.setElementAt(plan, plans.indexOf(before));
			write(plans);
			what = before == null ? "created" : changes(before, plan);
			// Every job on the plan gets the new fields, and the new name.
			if (before != null) {
				for (String job : jobsOn(before.getProperty("name"))) {
					if (rewrite(job, plan, user, "schedule plan " + plan.getProperty("name") + " changed by " + user + ": " + what)) changed.add(job);
					else failed.add(job);
				}
			}
		}
		if (replicate) replicate("schedulePlanSave", rq, site, user);
		Log.log("SERVER", 0, "Schedule plan " + name + " " + (before == null ? "created" : "saved") + " by " + user + ": " + what + "; " + changed.size() + " jobs changed" + (failed.size() > 0 ? ", " + failed.size() + " could not be written: " + failed : ""));
		AuditLog.write("job.schedule-plan.save", user, "jobs.job.edit", "schedule plan " + name, "allowed", what + "; jobs " + changed.size(), "");
		JSONObject o = new JSONObject();
		o.put("plan", json(plan));
		o.put("jobs_updated", changed.size());
		JSONArray f = new JSONArray();
		f.addAll(failed);
		o.put("jobs_failed", f);
		return o;
	}

	/** What changed between two versions of a plan, in words for the log. */
	static String changes(Properties a, Properties b) {
		StringBuffer sb = new StringBuffer();
		if (!a.getProperty("name", "").equals(b.getProperty("name", ""))) sb.append("renamed from ").append(a.getProperty("name")).append("; ");
		if (!describe(a).equals(describe(b))) sb.append("from '").append(describe(a)).append("' to '").append(describe(b)).append("'");
		else if (sb.length() == 0) sb.append(a.getProperty("note", "").equals(b.getProperty("note", "")) ? "no change" : "note changed");
		String s = sb.toString().trim();
		return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
	}

	/** Deleting a plan that jobs run is refused until the request says what
	    becomes of them: they keep the schedule they have now as their own, or
	    move onto another plan. */
	static JSONObject delete(Properties rq, String site, String user, boolean replicate) throws Exception {
		if (!mayEdit(site)) throw new Refused("access_denied", "Only full admins and job editors not limited to a group change schedule plans.");
		String name = rq.getProperty("name", "").trim();
		String choice = rq.getProperty("jobs", "").trim().toLowerCase();
		List<String> changed = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		String target_name = "";
		synchronized (lock) {
			Vector plans = plans();
			Properties plan = find(plans, name);
			if (plan == null) throw new Refused("not_found", "There is no schedule plan named " + name + ".");
			name = plan.getProperty("name");
			List<String> jobs = jobsOn(name);
			Properties target = null;
			if (jobs.size() > 0) {
				if (choice.equals("")) {
					JSONArray j = new JSONArray();
					j.addAll(jobs);
					throw new Refused("in_use", jobs.size() + (jobs.size() == 1 ? " job uses" : " jobs use") + " schedule plan " + name + ". Each can keep the schedule it has now as its own, or move onto another plan.", j);
				}
				if (choice.equals("move")) {
					target = find(plans, rq.getProperty("move_to", ""));
					if (target == null || target == plan) throw new Refused("invalid", "Move the jobs onto which plan? " + rq.getProperty("move_to", "") + " is not another schedule plan.");
					target_name = target.getProperty("name");
				} else if (!choice.equals("keep")) throw new Refused("invalid", "jobs: keep or move.");
			}
			plans.removeElement(plan);
			write(plans);
			for (String job : jobs) {
				String line = target == null ? "schedule plan " + name + " deleted by " + user + "; the job keeps its schedule (" + describe(plan) + ") as its own" : "schedule plan " + name + " deleted by " + user + "; the job moved onto schedule plan " + target_name + " (" + describe(target) + ")";
				if (rewrite(job, target, user, line)) changed.add(job);
				else failed.add(job);
			}
		}
		if (replicate) replicate("schedulePlanDelete", rq, site, user);
		Log.log("SERVER", 0, "Schedule plan " + name + " deleted by " + user + (changed.size() + failed.size() > 0 ? "; its " + (changed.size() + failed.size()) + " jobs " + (target_name.equals("") ? "keep their schedule" : "moved onto " + target_name) : "") + (failed.size() > 0 ? "; " + failed.size() + " could not be written: " + failed : ""));
		AuditLog.write("job.schedule-plan.delete", user, "jobs.job.edit", "schedule plan " + name, "allowed", (target_name.equals("") ? "jobs keep their schedule" : "jobs moved onto " + target_name) + "; jobs " + changed.size(), "");
		JSONObject o = new JSONObject();
		o.put("deleted", name);
		o.put("jobs_updated", changed.size());
		JSONArray f = new JSONArray();
		f.addAll(failed);
		o.put("jobs_failed", f);
		return o;
	}

	/** Puts the plan's fields into one job, or only drops its schedulePlan
	    when plan is null, with the job lock held. When job auditing is on, a
	    line is added to the job's audit trail, embedded or kept separately. */
	static boolean rewrite(String job, Properties plan, String user, String line) {
		String path = ServerStatus.SG("jobs_location") + "jobs/" + job + "/job.XML";
		try {
			synchronized (JobHost.jobLock(path)) {
				Object o = JobFilesHandler.readXMLObject(path);
				if (!(o instanceof Properties)) return false;
				Properties p = (Properties) o;
				if (plan == null) p.remove("schedulePlan");
				else { p.put("schedulePlan", plan.getProperty("name")); copy(plan, p); }
				if (ServerStatus.BG("audit_job_logs")) {
					String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					String entry = stamp + "|" + user + "|" + job + ": " + line.replace('\r', ' ').replace('\n', ' ');
					if (ServerStatus.BG("write_separate_audit_log_jobs")) {
						// The separate trail comes first; the embedded trail
						// seeds it when it is empty, and is then dropped.
						String trail = AdminControls.readJobAuditTrail(job);
						if (trail.equals("")) trail = p.getProperty("audit_trail", "");
						trail = trail.trim();
						p.remove("audit_trail");
						if (!JobFilesHandler.writeXMLObject(path, p, "job")) return false;
						AdminControls.writeJobAuditTrail(job, trail.equals("") ? entry : trail + "\n" + entry);
						AdminControls.last_job_list_cache.remove(new File_S(ServerStatus.SG("jobs_location") + "jobs/" + job).getPath());
						return true;
					}
					String trail = p.getProperty("audit_trail", "").trim();
					p.put("audit_trail", trail.equals("") ? entry : trail + "\n" + entry);
				}
				if (!JobFilesHandler.writeXMLObject(path, p, "job")) return false;
			}
			AdminControls.last_job_list_cache.remove(new File_S(ServerStatus.SG("jobs_location") + "jobs/" + job).getPath());
			return true;
		} catch (Throwable e) {
			Log.log("SERVER", 0, "Schedule plans: job " + job + " not written: " + e);
			return false;
		}
	}

	/** Sends the command to the other cluster members when jobs are
	    replicated. */
	static void replicate(String command, Properties rq, String site, String user) {
		if (!ServerStatus.BG("replicate_jobs")) return;
		Properties pp = new Properties();
		Properties sent = (Properties) rq.clone();
		sent.put("calling_user", user);
		pp.put("request", sent);
		pp.put("site", site);
		SharedSessionReplicated.send(branevik.handlers.Common.makeBoundary(), "branevik.AdminControls." + command, "info", pp);
	}

	/** Applies a peer's command here without replicating it onward; a refusal
	    is only logged. */
	public static void replicated(String command, Properties rq, String site) throws Exception {
		String user = rq.getProperty("calling_user", "replication");
		try {
			if (command.equals("schedulePlanSave")) save(rq, site, user, false);
			else if (command.equals("schedulePlanDelete")) delete(rq, site, user, false);
		} catch (Refused e) {
			Log.log("SERVER", 0, "Schedule plans: a peer's " + command + " of " + rq.getProperty("name", "") + " was not applied here: " + e.getMessage());
		}
	}
}
