package branevik.reports;

import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.VRL;
import com.branevik.client.Variables;
import com.branevik.client.Worker;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.rbac.Decision;
import com.branevik.rbac.RunAuthority;
import com.branevik.rbac.Scope;
import com.branevik.rbac.Target;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.migrate.Rehearsal;
import branevik.rbac.Authz;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.LongSupplier;

// The report scheduler. Schedules are kept under report_schedules in the
// server settings. Each run looks the report definition up again by id,
// runs it as the user the schedule runs as (or as the system), and
// delivers the files to a folder, by mail, or to a job. The folder and
// the job are checked again on every run against what that user may do
// now, not trusted from when the schedule was made.
public class ReportSchedules
{
	/**
	 * The run_as value meaning a schedule runs as the system instead of a user.
	 */
	public static final String SYSTEM = "@system";

	// Replaceable, so tests can move time without waiting.
	public static LongSupplier clock = System::currentTimeMillis;
	// When this server began ticking; a due time well before it was missed.
	static long                started = 0;

	// Ids of the schedules running now: a schedule never runs twice at once.
	static final Map<String, Boolean> running = new HashMap<String, Boolean>();

	public static Vector<Properties> list()
	{
		// A missing or non-Vector value is replaced by a new empty list that is stored in the
		// settings.
		Object o = ServerStatus.thisObj.server_settings.get("report_schedules");
		if (o instanceof Vector)
			return (Vector<Properties>) o;
		Vector<Properties> nu = new Vector<Properties>();
		ServerStatus.thisObj.server_settings.put("report_schedules", nu);
		return nu;
	}

	public static Properties find(String id)
	{
		Vector<Properties> v = list();
		synchronized (v)
		{
			for (Object o : v)
			{
				if (o instanceof Properties && ((Properties) o).getProperty("id", "").equals(id)) {
					return (Properties) o;
				}
			}
		}
		return null;
	}

	static boolean master()
	{
		// With single_report_scheduler_serverbeat on, only the serverbeat's
		// current master runs schedules; single-user mode runs none.
		if (System.getProperty("serverbeat.current_master", "true").equals("false")
			&& ServerStatus.BG("single_report_scheduler_serverbeat"))
		{
			return false;
		}
		return !System.getProperty("crushmft.singleuser", "false").equals("true");
	}

	static int num(Properties p, String k, int d)
	{
		try {
			// The result is at least 1, so "0" or a negative value becomes 1 and floorMod never
			// divides by zero. Empty or non-numeric text gives the default d.
			return Math.max(1, Integer.parseInt(p.getProperty(k, "").trim()));
		} catch (Exception e) {
			return d;
		}
	}

	static LocalTime timeOf(Properties p)
	{
		String t = p.getProperty("reportTime", "").trim();
		// The 12-hour patterns come first, so "07:30 PM" reads as 19:30. "19:30" fails them for
		// lack of a marker and falls to "HH:mm". Text matching no pattern gives midnight.
		for (String f : new String[] {
			"hh:mm aa", "h:mm aa", "HH:mm", "H:mm"
		})
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
				sdf.setLenient(false);
				Date d = sdf.parse(t);
				return LocalTime.of(d.getHours(), d.getMinutes());
			} catch (Exception e) {
			}
		}
		return LocalTime.of(0, 0);
	}

	static ZoneId zone(Properties p)
	{
		try {
			// An unknown zone id falls back to the system zone.
			return ZoneId.of(p.getProperty("tz", ZoneId.systemDefault().getId()));
		} catch (Exception e) {
			return ZoneId.systemDefault();
		}
	}

	// The next time after "after", in the schedule's own time zone -
	// calendar arithmetic, so a daylight saving change keeps the local
	// time rather than adding 24 hours. The interval is counted from the
	// anchor day, so every second day or week keeps the same rhythm.
	public static long next(Properties p, long after)
	{
		String every = p.getProperty("every", "daily");
		if (every.equals("minutes")) {
			// Minute schedules are counted from "after", not aligned to the clock or the anchor. A
			// minutelyAmount of 15 adds 900000 ms.
			return after + (long) num(p, "minutelyAmount", 60) * 60 * 1000L;
		}
		ZoneId z = zone(p);
		LocalTime at = timeOf(p);
		ZonedDateTime from = Instant.ofEpochMilli(after).atZone(z);
		LocalDate anchor;
		try {
			// anchor holds an epoch day count. If it is missing or unreadable, the interval is
			// counted from the day of "after".
			anchor = LocalDate.ofEpochDay(Long.parseLong(p.getProperty("anchor", "")));
		} catch (Exception e) {
			anchor = from.toLocalDate();
		}
		LocalDate d = from.toLocalDate();
		// At most 800 days are searched. If nothing matches in that span, for example an empty
		// weekDays or a monthlyAmount too large to reach, the result is Long.MAX_VALUE, which tick
		// never reaches, so the schedule never runs.
		for (int i = 0; i < 800; i++, d = d.plusDays(1))
		{
			ZonedDateTime when = d.atTime(at).atZone(z);
			// The comparison is strict, so a time equal to "after" is skipped and today is used
			// only if its time is still ahead. A local time that falls in a daylight-saving gap is
			// moved forward by atZone.
			if (when.toInstant().toEpochMilli() <= after) {
				continue;
			}
			boolean ok;
			switch (every)
			{
				case "monthly":
				{
					// Both dates are taken to the first of their month, so this counts calendar
					// months regardless of day. An anchor of 20 January and a day of 5 March give
					// 2.
					long months = ChronoUnit.MONTHS.between(anchor.withDayOfMonth(1), d.withDayOfMonth(1));
					String days = p.getProperty("monthDays", "");
					// "(last)" matches only on the month's final day. Days match written either as
					// "(5)" or as "(05)".
					boolean last = days.indexOf("(last)") >= 0 && d.getDayOfMonth() == d.lengthOfMonth();
					ok = (days.indexOf("(" + d.getDayOfMonth() + ")") >= 0
						|| days.indexOf(String.format(Locale.US, "(%02d)", d.getDayOfMonth())) >= 0 || last)
						&& Math.floorMod(months, num(p, "monthlyAmount", 1)) == 0;
					break;
				}
				case "weekly":
				{
					// Weekday 1 (sunday) .. 7 (saturday), as weekDays numbers them.
					int dow = d.getDayOfWeek().getValue() % 7 + 1;
					// Both days are moved back to the Sunday of their week, so this counts whole
					// Sunday-started weeks whatever weekday the anchor falls on. getValue() % 7 is
					// the number of days since that Sunday.
					long weeks = ChronoUnit.WEEKS.between(anchor.minusDays(anchor.getDayOfWeek().getValue() % 7),
						d.minusDays(d.getDayOfWeek().getValue() % 7));
					ok = p.getProperty("weekDays", "").indexOf("(" + dow + ")") >= 0
						&& Math.floorMod(weeks, num(p, "weeklyAmount", 1)) == 0;
					break;
				}
				default: // daily
					// floorMod also handles days before the anchor, where the difference is
					// negative. With dailyAmount 2 the schedule runs on anchor days 0, 2, 4 and
					// also on day -2.
					ok = Math.floorMod(ChronoUnit.DAYS.between(anchor, d), num(p, "dailyAmount", 1)) == 0;
			}
			if (ok) {
				return when.toInstant().toEpochMilli();
			}
		}
		return Long.MAX_VALUE;
	}

	// The due ones are found under the lock and run outside it. A due
	// time more than a minute before this server started ticking was
	// missed while it was down; run_missed decides whether it still runs.
	public static void tick()
	{
		// Nothing runs or is delivered in a rehearsal copy.
		if (Rehearsal.on()) {
			return;
		}
		if (!master()) {
			return;
		}
		long now = clock.getAsLong();
		if (started == 0) {
			started = now;
		}
		boolean licensed = Licensing.has(Feature.REPORTS_SCHEDULED);
		Vector<Properties> v = list();
		List<Properties> due = new ArrayList<Properties>();
		boolean changed = false;
		synchronized (v)
		{
			for (Object o : v)
			{
				if (!(o instanceof Properties)) {
					continue;
				}
				Properties p = (Properties) o;
				if (p.getProperty("enabled", "true").equals("false")) {
					continue;
				}
				long next = 0;
				try {
					next = Long.parseLong(p.getProperty("next_run", "0"));
				} catch (NumberFormatException x) {
				}
				// A missing, zero or unparsable next_run ends up here. The time is only set now
				// and the schedule runs from the next tick on.
				if (next <= 0)
				{
					// Never ran: the first one is from now, not back to 1970.
					p.put("next_run", String.valueOf(next(p, now)));
					changed = true;
					continue;
				}
				if (now < next) {
					continue;
				}
				// Due more than a minute before the first tick counts as missed. With a start at
				// 10:00, a due time of 09:58 is missed but 09:59:30 is not.
				boolean missed = next < started - 60 * 1000L;
				// The next one is worked out and written before it runs, so the
				// next tick does not find it due again.
				p.put("next_run", String.valueOf(next(p, now)));
				changed = true;
				if (!licensed)
				{
					// Unlicensed it is skipped and logged, but never deleted, so
					// renewing the licence brings back every schedule.
					Log.log("REPORT", 0, "REPORT: schedule " + p.getProperty("name") + " skipped: "
						+ Licensing.refused(Feature.REPORTS_SCHEDULED, "the report scheduler"));
					continue;
				}
				if (missed && p.getProperty("run_missed", "true").equals("false"))
				{
					Log.log("REPORT", 0, "REPORT: schedule " + p.getProperty("name")
						+ " was due while the server was down; run_missed is off, so it waits for its next time.");
					continue;
				}
				due.add(p);
			}
		}
		// Settings are saved outside the schedule lock, once per tick, and only if some next_run
		// changed.
		if (changed) {
			ServerStatus.thisObj.save_server_settings(false);
		}
		for (Properties p : due) {
			start(p, false);
		}
	}

	// Runs a schedule in its own worker thread, so one slow run cannot
	// hold up the others, and records its last run and status.
	public static void start(Properties p, boolean test)
	{
		String id = p.getProperty("id", "");
		// Runs are keyed by id, so the same schedule started by tick and by a test run at once
		// gets one run only.
		synchronized (running)
		{
			if (running.containsKey(id))
			{
				Log.log("REPORT", 0, "REPORT: schedule " + p.getProperty("name") + " is still running from its last time; skipped.");
				return;
			}
			running.put(id, Boolean.TRUE);
		}
		try
		{
			// If starting the worker throws, the catch below clears the running mark so the
			// schedule can run again.
			Worker.startWorker(() ->
			{
				try
				{
					String result = runNow(p);
					// last_run is when the run finished, not when it was due.
					p.put("last_run", String.valueOf(clock.getAsLong()));
					p.put("last_status", result);
					if (!test)
					{
						// A test run does not save the settings.
						ServerStatus.thisObj.save_server_settings(false);
					}
				} finally {
					synchronized (running) {
						running.remove(id);
					}
				}
			}, "report schedule:" + p.getProperty("name", id));
		}
		catch (Exception e)
		{
			synchronized (running) {
				running.remove(id);
			}
			Log.log("REPORT", 0, e);
		}
	}

	static void problem(Properties p, String msg)
	{
		Log.log("REPORT", 0, "REPORT: schedule " + p.getProperty("name") + ": " + msg);
		// The administrator hears of it by an alert, too.
		try {
			Properties info = new Properties();
			info.put("alert_type", "report_alert");
			info.put("alert_sub_type", "schedule");
			info.put("alert_name", p.getProperty("name", ""));
			info.put("alert_msg", "Scheduled report " + p.getProperty("name", "") + ": " + msg);
			ServerStatus.thisObj.runAlerts("report_alert", info, null, null);
		} catch (Throwable t) {
			Log.log("REPORT", 1, t);
		}
	}

	// The scope a schedule runs under: the system, or the user it runs as.
	public static ReportScope scopeOf(Properties p)
	{
		String runAs = p.getProperty("run_as", "");
		if (runAs.equals(SYSTEM)) {
			return ReportScope.system();
		}
		return ReportScope.runAs(runAs, p.getProperty("run_as_group", ""));
	}

	static Map<String, String> params(Properties p)
	{
		Map<String, String> m = new HashMap<String, String>();
		Object o = p.get("params");
		if (o instanceof Properties)
		{
			Enumeration<?> e = ((Properties) o).keys();
			while (e.hasMoreElements())
			{
				String k = String.valueOf(e.nextElement());
				m.put(k, ((Properties) o).getProperty(k, ""));
			}
		}
		return m;
	}

	// Runs a schedule once, synchronously. Returns what happened, for the
	// status line and for test.
	public static String runNow(Properties p)
	{
		String name = p.getProperty("name", p.getProperty("id", ""));
		ReportScope scope = scopeOf(p);
		// A null scope means the run-as user could not be resolved, so nothing runs.
		if (scope == null)
		{
			problem(p, "skipped: its user " + p.getProperty("run_as") + " no longer exists");
			return "skipped: user gone";
		}
		JSONObject def = ReportStore.report(p.getProperty("report", ""));
		if (def == null)
		{
			problem(p, "skipped: the report " + p.getProperty("report") + " does not exist");
			return "skipped: no report";
		}
		ReportRunner.Run run = null;
		File dir = null;
		try
		{
			// Root passes without holding the permission, which is checked on every run.
			if (!scope.holds("reports.schedule.run") && !scope.root()) {
				throw (new Exception("its user " + scope.owner() + " may no longer run scheduled reports"));
			}
			run = ReportRunner.start(def, params(p), p.getProperty("tz", ZoneId.systemDefault().getId()),
				scope, true, null);
			// Polled every 200 ms with no time limit. runForJob, by contrast, gives up after an
			// hour.
			while (!run.done())
			{
				Thread.sleep(200);
			}
			if (run.cancelled)
			{
				throw (new Exception("it was cancelled"
					+ (run.cancelledBy == null ? "" : " by " + run.cancelledBy) + " from the report queue"));
			}
			for (ReportRunner.Panel x : run.panels)
			{
				if (x.error != null) {
					Log.log("REPORT", 0, "REPORT: schedule " + name + " panel " + x.id + ": " + x.error);
				}
			}
			// Panel errors are logged before this, so they show even when an empty run is not
			// delivered.
			if (p.getProperty("skip_empty", "false").equals("true") && run.empty())
			{
				Log.log("REPORT", 0, "REPORT: schedule " + name + " found nothing; not delivered (skip_empty).");
				return "nothing to deliver";
			}
			// Each run gets its own temporary folder. The finally block deletes its files and the
			// folder itself.
			dir = new File_S(System.getProperty("java.io.tmpdir") + "/crushmft_report_" + ReportRunner.newId() + "/");
			dir.mkdirs();
			List<File> files = new ArrayList<File>();
			String base = vars(p.getProperty("filename", "{name}_{yyyy}{MM}{dd}"), p, def);
			if (base.isEmpty()) {
				base = ReportOutput.fileName(String.valueOf(def.get("name")));
			}
			for (String fmt : p.getProperty("formats", "html").split(","))
			{
				fmt = fmt.trim().toLowerCase(Locale.ROOT);
				if (fmt.isEmpty()) {
					continue;
				}
				// A known extension is stripped first, so a base of "x.csv" with the pdf format
				// gives "x.pdf", not "x.csv.pdf".
				String b = base.replaceAll("\\.(html|pdf|csv|xlsx|json|zip)$", "");
				File f = new File(dir, ReportOutput.fileName(b) + "." + fmt);
				try (OutputStream out = new FileOutputStream(f))
				{
					long max = Math.max(1, ReportRunner.intPref("report_export_max_rows", 5000000));
					switch (fmt)
					{
						case "csv":
							// When csvOrZip returns "zip", the stream is closed before the rename
							// so the finished file gets the .zip extension.
							if (ReportOutput.csvOrZip(run, null, out, max).equals("zip"))
							{
								out.close();
								File z = new File(dir, ReportOutput.fileName(b) + ".zip");
								f.renameTo(z);
								f = z;
							}
							break;
						case "json":
							ReportOutput.json(run, out, max);
							break;
						case "xlsx":
							ReportOutput.xlsx(run, null, out, max);
							break;
						case "pdf":
							ReportOutput.pdf(run, out);
							break;
						default:
							ReportOutput.html(run, out);
							break;
					}
				}
				files.add(f);
			}
			StringBuilder status = new StringBuilder();
			// Deliveries go in this order: folder, mail, job. A refused folder or job throws,
			// which skips the deliveries after it and reports failure. A failed mail only adds to
			// the status.
			if (p.getProperty("deliver_folder", "false").equals("true")) {
				status.append(toFolder(p, scope, files, def));
			}
			if (p.getProperty("deliver_email", "false").equals("true")) {
				status.append(status.length() > 0 ? "; " : "").append(byMail(p, run, files, def));
			}
			if (p.getProperty("deliver_job", "false").equals("true")) {
				status.append(status.length() > 0 ? "; " : "").append(toJob(p, scope, files));
			}
			Log.log("REPORT", 0, "REPORT: ran schedule " + name + ": " + status);
			return status.length() == 0 ? "ran, nowhere to deliver" : status.toString();
		}
		catch (Exception e)
		{
			problem(p, String.valueOf(e.getMessage()));
			return "failed: " + e.getMessage();
		}
		finally
		{
			// This runs on every return, including "nothing to deliver" and failures. dir stays
			// null when the run ends before the files are written.
			if (run != null) {
				ReportRunner.drop(run);
			}
			if (dir != null)
			{
				File[] fs = dir.listFiles();
				if (fs != null) {
					for (File f : fs) {
						f.delete();
					}
				}
				dir.delete();
			}
		}
	}

	static String vars(String s, Properties p, JSONObject def)
	{
		String name = String.valueOf(def.get("name"));
		// Names are substituted before date variables, so date tokens inside a report or schedule
		// name are expanded too.
		s = Common.replace_str(s, "%name%", name);
		s = Common.replace_str(s, "{name}", name);
		s = Common.replace_str(s, "%schedule%", p.getProperty("name", ""));
		s = Common.replace_str(s, "{schedule}", p.getProperty("name", ""));
		// %mm% becomes the two-digit month, March giving "03", before the general date pass runs.
		s = Common.replace_str(s, "%mm%", new SimpleDateFormat("MM", Locale.US).format(new Date(clock.getAsLong())));
		try
		{
			s = Common.replace_str(s, "{hostname}", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
		}
		Variables v = new Variables();
		v.setDate(new Date(clock.getAsLong()));
		Properties config = new Properties();
		s = v.replace_vars_line_date(s, config, "{", "}");
		s = v.replace_vars_line_date(s, config, "%", "%");
		return s;
	}

	static String toFolder(Properties p, ReportScope scope, List<File> files,
		JSONObject def) throws Exception
	{
		String folder = p.getProperty("folder", "").trim();
		if (folder.isEmpty()) {
			return "no folder set";
		}
		// A trailing slash is added so the file name can be joined directly onto the folder.
		if (!folder.endsWith("/")) {
			folder = folder + "/";
		}
		// The folder is checked on every run against what the user it runs
		// as may write now, not trusted from when the schedule was made.
		if (!scope.root())
		{
			// The canonical form of the folder is what gets checked against the run-as user's
			// rights.
			Decision d = Authz.can(scope.principal, "reports.schedule.run",
				Target.path(Scope.canonical(folder)));
			if (!d.allowed) {
				throw (new Exception("the folder is outside what " + scope.owner() + " may write: " + d.reason));
			}
		}
		new File_S(folder).mkdirs();
		int n = 0;
		for (File f : files)
		{
			File dest = new File_S(folder + f.getName());
			// With overwrite off, an existing file is left as it is and not counted.
			if (dest.exists() && p.getProperty("overwrite", "true").equals("false")) {
				continue;
			}
			Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Common.updateOSXInfo(dest.getPath());
			n++;
		}
		return n + " file(s) to " + folder;
	}

	// Sends the files as attachments, or a link to the saved run instead.
	static String byMail(Properties p, ReportRunner.Run run, List<File> files,
		JSONObject def) throws Exception
	{
		Properties s = ServerStatus.thisObj.server_settings;
		String body = vars(p.getProperty("body", ""), p, def);
		File_B[] attach = null;
		// Either the schedule's email_mode or the global send_report_link setting turns on link
		// mode, and no files are attached then.
		boolean link = p.getProperty("email_mode", "").equals("link") || ServerStatus.BG("send_report_link");
		if (link)
		{
			String token = SavedRuns.save(run);
			String url = ServerStatus.SG("miniURLHost") + ServerStatus.SG("report_prefix")
				+ "WebInterface/Reports/index.html?token=" + token;
			// The link replaces {report_link} if the body has it. Otherwise it is appended after a
			// blank line, or becomes the whole body when that is empty.
			body = body.indexOf("{report_link}") >= 0 ? Common.replace_str(body, "{report_link}", url)
				: body + (body.isEmpty() ? "" : "\r\n\r\n") + url;
		}
		else
		{
			attach = new File_B[files.size()];
			for (int x = 0; x < files.size(); x++) {
				attach[x] = new File_B(files.get(x).getPath());
			}
		}
		String to = vars(p.getProperty("to", ""), p, def);
		String cc = vars(p.getProperty("cc", ""), p, def);
		String bcc = vars(p.getProperty("bcc", ""), p, def);
		String from = vars(p.getProperty("from", ""), p, def);
		String subject = vars(p.getProperty("subject", String.valueOf(def.get("name"))), p, def);
		String result = attach == null
			? com.branevik.client.Common.send_mail(s.getProperty("discovered_ip", "0.0.0.0"), to, cc, bcc,
			from, subject, body, s.getProperty("smtp_server", ""), s.getProperty("smtp_user", ""),
			s.getProperty("smtp_pass", ""), s.getProperty("smtp_ssl", "").equals("true"),
			s.getProperty("smtp_report_html", "").equals("true"))
			: com.branevik.client.Common.send_mail(s.getProperty("discovered_ip", "0.0.0.0"), to, cc, bcc,
			from, subject, body, s.getProperty("smtp_server", ""), s.getProperty("smtp_user", ""),
			s.getProperty("smtp_pass", ""), s.getProperty("smtp_ssl", "").equals("true"),
			s.getProperty("smtp_report_html", "").equals("true"), attach);
		// Success is judged only by "SUCCESS" appearing in the result, in any case.
		if (result.toUpperCase().indexOf("SUCCESS") < 0)
		{
			Properties m = new Properties();
			m.put("result", result);
			m.put("body", body);
			m.put("subject", subject);
			m.put("to", to);
			m.put("from", from);
			m.put("cc", cc);
			m.put("bcc", bcc);
			ServerStatus.thisObj.runAlerts("invalid_email", m, null, null);
			return "mail failed: " + result;
		}
		return "mailed to " + to;
	}

	static String toJob(Properties p, ReportScope scope, List<File> files) throws Exception
	{
		String job = p.getProperty("job", "").trim();
		if (job.isEmpty()) {
			return "no job set";
		}
		// May the user this runs as start this job.
		if (!scope.root())
		{
			Decision d = Authz.can(scope.principal, "jobs.job.run", Target.job(job));
			if (!d.allowed) {
				throw (new Exception(scope.owner() + " may not start the job " + job + ": " + d.reason));
			}
		}
		// A fresh folder per run, so the files of different runs never mix.
		File keep = new File_S(ConfigFolder.path() + "reports/outbox/" + ReportRunner.newId() + "/");
		keep.mkdirs();
		Vector<Properties> items = new Vector<Properties>();
		for (File f : files)
		{
			File dest = new File(keep, f.getName());
			Files.copy(f.toPath(), dest.toPath());
			Properties item = new Properties();
			item.put("url", new File_S(dest.getPath()).toURI().toURL().toExternalForm());
			item.put("the_file_path", dest.getParent() + "/");
			item.put("the_file_name", dest.getName());
			item.put("name", dest.getName());
			item.put("size", String.valueOf(dest.length()));
			item.put("type", "FILE");
			item.put("modified", String.valueOf(dest.lastModified()));
			items.addElement(item);
		}
		Properties event = new Properties();
		// A fresh random id for each event.
		event.put("id", Common.makeBoundary(10));
		event.put("pluginName", "QualaLor");
		event.put("event_action_list", "(run_plugin)");
		event.put("subItem", "");
		event.put("event_plugin_list", job);
		event.put("name", "ScheduledReport:" + p.getProperty("name", ""));
		Properties info = new Properties();
		JobScheduler.doEventPlugin(info, event, null, items, false);
		return "job " + job + " started with " + items.size() + " file(s)";
	}

	// Moves the v11 schedules from reportSchedules into report_schedules.
	// The old list is kept under reportSchedules_v11, and nothing is
	// converted while that backup already holds some, so running it again
	// does nothing.
	@SuppressWarnings("unchecked")
	public static void convert()
	{
		try
		{
			Properties s = ServerStatus.thisObj.server_settings;
			Object old = s.get("reportSchedules");
			if (!(old instanceof Vector) || ((Vector<?>) old).isEmpty()) {
				return;
			}
			// A non-empty backup means conversion already happened, so a second call adds no
			// duplicates.
			if (s.get("reportSchedules_v11") instanceof Vector && !((Vector<?>) s.get("reportSchedules_v11")).isEmpty()) {
				return;
			}
			Vector<Properties> out = ReportSchedules.list();
			int n = 0;
			for (Object o : (Vector<?>) old)
			{
				if (!(o instanceof Properties)) {
					continue;
				}
				out.addElement(convertOne((Properties) o));
				n++;
			}
			// Kept as found: whatever the migration misses, is still there to read.
			s.put("reportSchedules_v11", old);
			s.put("reportSchedules", new Vector<Properties>());
			ServerStatus.thisObj.save_server_settings(false);
			Log.log("REPORT", 0, "REPORT: converted " + n + " report schedule(s) from v11; the old ones are kept under reportSchedules_v11.");
		}
		catch (Throwable t)
		{
			// A failed conversion must not stop the server.
			Log.log("REPORT", 0, t);
		}
	}

	// Turns one v11 schedule into the new form. It is off until an
	// administrator turns it on, and runs as the system.
	@SuppressWarnings("unchecked")
	public static Properties convertOne(Properties o)
	{
		Properties p = new Properties();
		p.put("id", ReportRunner.newId());
		p.put("name", o.getProperty("scheduleName", "converted"));
		p.put("enabled", "false");
		p.put("last_status", "converted from v11: off until a full administrator turns it on again");
		Properties config = o.get("config") instanceof Properties ? (Properties) o.get("config") : new Properties();
		JSONObject def = ReportStore.byLegacy(config.getProperty("reportName", ""));
		Properties params = new Properties();
		if (def == null)
		{
			// No new definition matches the old report, so it stays off
			// and says why.
			p.put("report", "");
			p.put("enabled", "false");
			p.put("last_status", "the old report " + config.getProperty("reportName", "") + " has no new definition");
		}
		else
		{
			p.put("report", String.valueOf(def.get("id")));
			params = legacyParams(def, config);
		}
		p.put("params", params);
		String type = o.getProperty("reportType", "daily");
		p.put("every", type.equals("minutely") ? "minutes" : type);
		for (String k : new String[] {
			"minutelyAmount", "reportTime", "weekDays", "weeklyAmount", "monthDays", "monthlyAmount", "dailyAmount"
		})
		{
			// Only string values are copied. Other values fall back to next()'s defaults.
			if (o.get(k) instanceof String) {
				p.put(k, o.getProperty(k));
			}
		}
		// The anchor is the day of conversion, so intervals count from then, not from the old
		// schedule's start.
		p.put("anchor", String.valueOf(LocalDate.now().toEpochDay()));
		p.put("tz", ZoneId.systemDefault().getId());
		// An old export flag becomes csv output; otherwise the output is html.
		p.put("formats", o.getProperty("export", "false").equals("true") ? "csv" : "html");
		String folder = o.getProperty("reportFolder", "");
		// The placeholder text "pick the folder" counts as no folder.
		if (!folder.isEmpty() && folder.indexOf("pick the folder") < 0)
		{
			p.put("deliver_folder", "true");
			p.put("folder", folder);
			p.put("filename", o.getProperty("reportFilename", "{name}"));
			p.put("overwrite", o.getProperty("reportOverwrite", "true"));
		}
		if (o.getProperty("emailReport", "false").equals("true"))
		{
			p.put("deliver_email", "true");
			for (String k : new String[] {
				"to", "cc", "bcc", "from", "subject", "body"
			})
			{
				p.put(k, o.getProperty(k, ""));
			}
		}
		p.put("run_as", SYSTEM);
		p.put("run_missed", "true");
		// A next_run of 0 makes the first tick after enabling work out the next time from then.
		p.put("next_run", "0");
		p.put("converted_from", o.getProperty("scheduleName", ""));
		return p;
	}

	// Maps a v11 report's settings onto the parameters of the new
	// definition: the time range from show, or from the start and end
	// date; the users from usernames; the rest by their legacy name.
	static Properties legacyParams(JSONObject def, Properties config)
	{
		Properties params = new Properties();
		for (Object po : ReportParams.list(def.get("params")))
		{
			if (!(po instanceof java.util.Map)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			java.util.Map<String, Object> m = (java.util.Map<String, Object>) po;
			String id = String.valueOf(m.get("id"));
			String type = String.valueOf(m.get("type"));
			// Without a legacy name, the parameter's own id is looked up in the old settings.
			String legacy = m.get("legacy") == null ? id : String.valueOf(m.get("legacy"));
			if (type.equals("timerange"))
			{
				String show = config.getProperty("show", "").trim();
				if (!show.isEmpty()) {
					params.put(id, show);
				} else if (!config.getProperty("startDate", "").isEmpty() || !config.getProperty("endDate", "").isEmpty()) {
					// Produces "start..end"; either side may be empty.
					params.put(id, config.getProperty("startDate", "") + ".." + config.getProperty("endDate", ""));
				}
			}
			else if (type.equals("users"))
			{
				Object u = config.get("usernames");
				StringBuilder sb = new StringBuilder();
				if (u instanceof Vector) {
					for (Object x : (Vector<?>) u) {
						sb.append(sb.length() > 0 ? "," : "").append(x);
					}
				} else if (u instanceof String) {
					sb.append(((String) u).trim());
				}
				if (sb.length() > 0) {
					params.put(id, sb.toString());
				}
			}
			else if (config.get(legacy) instanceof String)
			{
				params.put(id, config.getProperty(legacy));
			}
		}
		return params;
	}

	// Runs a report for a job task and returns its output. It runs as the
	// job's own user when there is one, waits at most an hour, and writes
	// the file only under a plain name inside the report folder, checked
	// against what the current user may write.
	@SuppressWarnings("unchecked")
	public static Object runForJob(Properties task) throws Exception
	{
		// A report id is tried first, then the legacy report name.
		JSONObject def = task.getProperty("report", "").isEmpty() ? null : ReportStore.report(task.getProperty("report"));
		if (def == null) {
			def = ReportStore.byLegacy(task.getProperty("reportName", ""));
		}
		if (def == null) {
			throw (new Exception("no such report: " + task.getProperty("report", task.getProperty("reportName", ""))));
		}
		java.util.Map<String, String> values = new HashMap<String, String>();
		// JSON params take precedence over the legacy settings, and every value is turned into its
		// string form.
		if (!task.getProperty("params", "").trim().isEmpty())
		{
			Object o = JSONValue.parseWithException(task.getProperty("params"));
			if (o instanceof java.util.Map) {
				for (java.util.Map.Entry<Object, Object> e : ((java.util.Map<Object, Object>) o).entrySet()) {
					values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
		}
		else
		{
			for (java.util.Map.Entry<Object, Object> e : legacyParams(def, task).entrySet()) {
				values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		String format = task.getProperty("format", task.getProperty("export", "false").equals("true") ? "csv" : "html").toLowerCase(Locale.ROOT);
		// Run as the job's user, unless it is root-equivalent.
		ReportScope scope = ReportScope.system();
		Actor actor = Current.get();
		// With no current actor, or a root-equivalent one, the report runs as the system.
		if (actor != null && !actor.rootEquivalent && actor.principal instanceof RunAuthority) {
			scope = ReportScope.forRun((RunAuthority) actor.principal);
		}
		ReportRunner.Run run = ReportRunner.start(def, values,
			task.getProperty("tz", ZoneId.systemDefault().getId()), scope, true, null);
		try
		{
			// After an hour the run is left, and the finally block still drops it.
			long until = System.currentTimeMillis() + (60L * 60 * 1000);
			while (!run.done() && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			if (!run.done()) {
				throw (new Exception("the report took more than an hour"));
			}
			if (run.cancelled)
			{
				throw (new Exception("the report was cancelled"
					+ (run.cancelledBy == null ? "" : " by " + run.cancelledBy) + " from the report queue"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			long max = Math.max(1, ReportRunner.intPref("report_export_max_rows", 5000000));
			// Only csv is honoured; any other format gives html.
			boolean zip = false;
			if (format.equals("csv")) {
				zip = ReportOutput.csvOrZip(run, null, out, max).equals("zip");
			} else {
				ReportOutput.html(run, out);
			}
			String folder = task.getProperty("reportFolder", "");
			String name = task.getProperty("reportFilename", "");
			if (!folder.isEmpty() && !name.isEmpty())
			{
				// A file: URL is turned into a plain path before the name is joined to it.
				if (folder.toLowerCase(Locale.ROOT).startsWith("file:")) {
					folder = new VRL(folder).getPath();
				}
				if (!folder.endsWith("/")) {
					folder = folder + "/";
				}
				String file_name = vars(name, task, def);
				// Only a plain name inside the report folder: no absolute
				// path, no drive or scheme, no "..".
				String plain = file_name.replace('\\', '/');
				// Subfolders such as "sub/x.csv" pass, but absolute paths, drive letters or
				// schemes, and ".." segments do not.
				if (plain.startsWith("/") || plain.indexOf(':') >= 0 || plain.equals("..")
					|| plain.startsWith("../") || plain.indexOf("/../") >= 0 || plain.endsWith("/..")) {
					throw (new Exception("the report file name " + file_name + " is not a plain name in the report folder"));
				}
				if (zip) {
					plain = plain.replaceAll("\\.(html|pdf|csv|xlsx|json|zip)$", "") + ".zip";
				}
				Current.checkPath(folder + plain);
				new File_S(folder).mkdirs();
				try (OutputStream f = new FileOutputStream(new File_S(folder + plain)))
				{
					out.writeTo(f);
				}
			}
			if (zip) {
				return out.toByteArray();
			}
			return new String(out.toByteArray(), "UTF8");
		}
		finally
		{
			ReportRunner.drop(run);
		}
	}
}
