/*
 * Exposes job runs and job schedules as named API handlers registered with ApiOps. Listing,
 * reading and changing runs all start from summary, which asks AdminControls.getJobsSummary for
 * the caller's site inside an ApiAuth call that is closed in a finally block. The once method then
 * collapses repeated entries, and find locates one run by its id before any per-run action. The
 * change method checks a requested status against the run's current one before recording the write
 * and calling changeJobStatus, and the log handler reads a byte window through getLog and masks
 * secrets in it. For jobs.schedule.set, the body is validated into stored field names first; then,
 * under a per-job lock, the handler reads the stored job, merges, checks the whole schedule, diffs
 * and saves through addJob.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.rbac.Secrets;
import branevik.server.AdminControls;

import java.util.Properties;

/** Job runs, and the schedule's fields on a job. Runs are read through AdminControls.getJobsSummary
 *  for the calling user's site; a run is found again by its string id before anything acts on it,
 *  and an id that is not among the runs the caller can see is refused. */
public class ApiJobRuns {

    /** a run's times are strings of milliseconds; outward they are ISO datetimes, or null when unset. */
    static Object iso(String ms) {
        // A null text becomes an empty string before parsing. Any text that is not a whole number,
        // or any value of zero or less, gives null. A positive value goes through
        // Instant.toString, which gives an ISO-8601 instant in UTC ending in Z.
        Long n = ApiMapper.wholeNumber(ms == null ? "" : ms);
        if (n == null || n <= 0) return null;
        return java.time.Instant.ofEpochMilli(n).toString();
    }

    /**
     * Reads an optional request parameter as an ISO instant and returns epoch milliseconds. An
     * absent parameter gives def unchanged.
     */
    static long time(ApiRequest rq, String name, long def) throws ApiError {
        if (!rq.has(name)) return def;
        try {
            // Any failure, whether in reading the parameter or in Instant.parse, becomes a 400
            // that names the parameter. The caught exception is dropped.
            return java.time.Instant.parse(rq.str(name)).toEpochMilli();
        } catch (Exception e) {
            throw ApiError.badRequest(name + " must be a time such as 2026-11-17T00:00:00Z.");
        }
    }

    /** the runs in the time range from getJobsSummary, optionally filtered; include_queued adds the
     *  queued runs. */
    static java.util.Vector summary(ApiRequest rq, long from, long to, String filter,
                                    boolean queued) throws Exception {
        // The instance is set to an empty string. Start and end times travel as decimal strings of
        // epoch milliseconds.
        Properties lr = new Properties();
        lr.put("instance", "");
        lr.put("start_time", String.valueOf(from));
        lr.put("end_time", String.valueOf(to));
        // An empty filter is left out, so the server applies no filter. A non-empty one is passed
        // through ApiAuth.enc first.
        if (filter != null && !filter.equals("")) lr.put("filter", ApiAuth.enc(filter));
        if (queued) lr.put("include_queued", "true");
        // The auth call is opened with the properties as they are here. calling_user is added only
        // inside the try, so the call is still closed if reading the session fails.
        ApiAuth.Call call = ApiAuth.open(rq, lr, "getJobsSummary");
        try {
            lr.put("calling_user", rq.session.uiSG("user_name"));
            return AdminControls.getJobsSummary(lr, call.site);
        } finally {
            call.close();
        }
    }

    /**
     * A run's job name is the scheduleName in its settings properties, or an empty string when
     * settings has none.
     */
    static String job(Properties run) {
        Properties settings = ApiOps.props(run.get("settings"));
        return settings.getProperty("scheduleName", "");
    }

    /**
     * Builds the outward view of one run. id, job and status are always present, using an empty
     * string when missing, and start and end come out as ISO text or null.
     */
    static JSONObject runObject(Properties p) {
        JSONObject o = new JSONObject();
        o.put("id", p.getProperty("id", ""));
        o.put("job", job(p));
        o.put("status", p.getProperty("status", ""));
        o.put("start", iso(p.getProperty("start", "")));
        // The stop property is used only when end is missing altogether; an end that is present
        // but empty gives null, not the stop time.
        o.put("end", iso(p.getProperty("end", p.getProperty("stop", ""))));
        // These six fields are copied as strings only when present and non-empty, so absent ones
        // are left out of the object rather than set to null.
        for (final String k : new String[] { "engine_name", "runner", "runner_kind", "wait_reason",
                "files_transferred", "bytes_transferred" })
            if (p.getProperty(k) != null && !p.getProperty(k).equals("")) o.put(k, p.getProperty(k));
        // wait_since is added whenever the key exists, so an empty or zero value is emitted as
        // null rather than left out.
        if (p.getProperty("wait_since") != null) o.put("wait_since", iso(p.getProperty("wait_since")));
        return o;
    }

    static boolean active(Properties p) {
        // Lowercased first, so a status of "Running" counts. Any status that contains "paused" is
        // active, while running, waiting and queued must match exactly.
        String s = p.getProperty("status", "").toLowerCase();
        return s.equals("running") || s.indexOf("paused") >= 0 || s.equals("waiting") || s.equals("queued");
    }

    /** collapses a run listed more than once to one entry per id; an active copy wins over one that
     *  is not active. */
    static java.util.Vector once(java.util.Vector v) {
        // LinkedHashMap keeps ids in first-seen order. Replacing the value of an existing key
        // keeps its original position, so the output order is the order in which each id first
        // appears.
        java.util.LinkedHashMap<String, Properties> m = new java.util.LinkedHashMap<String, Properties>();
        for (int x = 0; x < v.size(); x++) {
            Properties p = ApiOps.props(v.elementAt(x));
            String id = p.getProperty("id", "");
            Properties had = m.get(id);
            // The first copy of an id is kept unless it is inactive and a later copy is active.
            // Two active copies keep the first. For example, an inactive entry for A followed by a
            // running entry for A leaves one A, the running one, in A's first slot. Runs with no
            // id collapse together under an empty key.
            if (had == null || (!active(had) && active(p))) m.put(id, p);
        }
        return new java.util.Vector(m.values());
    }

    static Properties find(ApiRequest rq, String id) throws Exception {
        // Ids must be 1 to 64 letters, digits, underscores or hyphens. Anything else is answered
        // as not found, the same as an unknown id, rather than as a bad request.
        if (!id.matches("[A-Za-z0-9_\\-]{1,64}"))
            throw ApiError.notFound("There is no job run " + ApiJson.clean(id) + ".");
        // Asks for every run from epoch 0 up to one day (86400000 ms) past now, queued ones
        // included. Any run the caller can see is therefore in range whatever its times.
        java.util.Vector v = once(summary(rq, 0, System.currentTimeMillis() + 86400000L, null, true));
        for (int x = 0; x < v.size(); x++) {
            Properties p = ApiOps.props(v.elementAt(x));
            // The match is exact and case-sensitive. The first entry after de-duplication wins.
            if (p.getProperty("id", "").equals(id)) return p;
        }
        throw ApiError.notFound("There is no job run " + id + " this caller can see.");
    }

    /** checks that the run's current status allows the change, then asks the server to make it. */
    static Object change(ApiRequest rq, String status) throws Exception {
        // A missing id becomes an empty string, which fails find's pattern and gives a 404.
        String id = rq.str("id", "");
        Properties run = find(rq, id);
        String job = job(run);
        Properties lr = new Properties();
        lr.put("instance", "");
        lr.put("status", status);
        lr.put("scheduleName", job);
        lr.put("job_id", id);
        // The auth call is opened before the status checks. The checks run inside the try, so
        // every refusal still closes the call.
        ApiAuth.Call call = ApiAuth.open(rq, lr, "changeJobStatus");
        try {
            String now = run.getProperty("status", "").toLowerCase();
            // restart is allowed only from cancelled or completed-errors, so a run that completed
            // without errors cannot be restarted.
            if (status.equals("restart") && !now.equals("cancelled") && !now.equals("completed-errors"))
                throw ApiError.conflict("Only a run that was cancelled or ended with errors is restarted; this one is " + now + ".");
            if (status.equals("paused") && !now.equals("running"))
                throw ApiError.conflict("Only a running run is paused; this one is " + now + ".");
            // Resuming sends the status "running", and it is allowed only when the current status
            // contains "paused".
            if (status.equals("running") && now.indexOf("paused") < 0)
                throw ApiError.conflict("Only a paused run is resumed; this one is " + now + ".");
            // Cancel is allowed from exactly the statuses that active() treats as live: running,
            // any paused form, waiting and queued.
            if (status.equals("cancelled") && !now.equals("running") && now.indexOf("paused") < 0
                    && !now.equals("waiting") && !now.equals("queued"))
                throw ApiError.conflict("This run has ended (" + now + ").");
            // A dry run returns after every check has passed but before the write is recorded and
            // before the server is asked. It reports the status the request would send.
            if (rq.bool("dry_run")) {
                JSONObject o4 = new JSONObject();
                o4.put("dry_run", true);
                o4.put("id", id);
                o4.put("job", job);
                o4.put("would", status);
                return o4;
            }
            // The write is recorded before changeJobStatus is called, so a change the server then
            // refuses has still been recorded.
            ApiWrites.record(rq, "changeJobStatus", lr, status + " " + job + " " + id);
            Object r = AdminControls.changeJobStatus(lr, call.site);
            String s = String.valueOf(r);
            // Any reply that does not start with SUCCESS becomes a 409. A leading "FAILURE:" (8
            // characters) is cut off and the rest is passed through ApiJson.clean.
            if (!s.startsWith("SUCCESS"))
                throw ApiError.conflict(ApiJson.clean(s.startsWith("FAILURE:") ? s.substring(8) : s));
        } finally {
            call.close();
        }
        JSONObject o4 = new JSONObject();
        o4.put("id", id);
        o4.put("job", job);
        // A restart is reported as running. The other verbs report the status they sent.
        o4.put("status", status.equals("restart") ? "running" : status);
        return o4;
    }

    static void register() {
        ApiOps.register("job-runs.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                long now = System.currentTimeMillis();
                // By default the list covers the last 24 hours up to one minute ahead of now.
                long from = time(rq, "from", now - 86400000L);
                long to = time(rq, "to", now + 60000L);
                // Equal times are refused as well as reversed ones.
                if (to <= from) throw ApiError.badRequest("to must be after from.");
                String state = rq.str("state", "all");
                // The include_waiting flag is what turns on include_queued in the server request.
                java.util.Vector v = once(summary(rq, from, to, rq.str("filter", ""),
                    rq.bool("include_waiting")));
                JSONArray items = new JSONArray();
                // Walks the de-duplicated runs from last to first, so the items come out in the
                // reverse of once's order.
                for (int x = v.size() - 1; x >= 0; x--) {
                    Properties p = ApiOps.props(v.elementAt(x));
                    boolean live = active(p);
                    // "active" keeps only live runs and "finished" keeps only the others. Any
                    // other state value, including the default "all", keeps everything.
                    if (state.equals("active") && !live) continue;
                    if (state.equals("finished") && live) continue;
                    // The job filter compares against the run's scheduleName ignoring case, and it
                    // is applied before paging.
                    if (rq.has("job") && !rq.str("job").equalsIgnoreCase(job(p))) continue;
                    items.add(runObject(p));
                }
                // Paging is applied to the filtered list, so page sizes count only matching runs.
                return ApiOps.pageOfObjects(rq, items);
            }
        });
        ApiOps.register("job-runs.get", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String id = rq.str("id", "");
                // Resolving the run through find first means getJobInfo is only asked about a run
                // that the caller can already see in the summary.
                Properties found = find(rq, id);
                Properties lr = new Properties();
                lr.put("instance", "");
                lr.put("job_id", id);
                lr.put("scheduleName", job(found));
                ApiAuth.Call call = ApiAuth.open(rq, lr, "getJobInfo");
                java.util.Vector v;
                try {
                    lr.put("calling_user", rq.session.uiSG("user_name"));
                    v = AdminControls.getJobInfo(lr, call.site);
                } finally {
                    call.close();
                }
                // The first getJobInfo entry is used as the tracker. When getJobInfo returns null
                // or nothing, the summary entry is used instead.
                Properties tracker = (v != null && v.size() > 0) ? ApiOps.props(v.elementAt(0)) : found;
                // runObject needs settings to find the job name, so the tracker is used for it
                // only when it carries settings.
                JSONObject o3 = runObject(tracker.containsKey("settings") ? tracker : found);
                // Even with settings, scheduleName may be missing, so an empty job is filled in
                // from the summary entry.
                if (o3.get("job").equals("")) o3.put("job", job(found));
                // The masked tracker is shown as detail, with settings and log_file taken out; the
                // log path itself is never returned.
                Properties detail = (Properties) Secrets.mask(tracker);
                detail.remove("settings");
                detail.remove("log_file");
                o3.put("detail", ApiMapper.generic(detail));
                // has_log is true when either the tracker or the summary entry names a non-empty
                // log file.
                o3.put("has_log", !tracker.getProperty("log_file", "").equals("")
                    || !found.getProperty("log_file", "").equals(""));
                return o3;
            }
        });
        ApiOps.register("job-runs.log", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // By default the window is 32768 bytes, and it may be from 1 byte to 1048576 (1
                // MiB).
                int length = rq.integer("length", 32768);
                if (length < 1 || length > 1048576) throw ApiError.badRequest("length is 1 to 1048576 bytes.");
                Properties found = find(rq, rq.str("id", ""));
                // The summary entry's log_file is preferred. getJobInfo is asked only when that
                // entry has none.
                String file = found.getProperty("log_file", "");
                if (file.equals("")) {
                    Properties info = new Properties();
                    info.put("instance", "");
                    info.put("job_id", found.getProperty("id", ""));
                    info.put("scheduleName", job(found));
                    ApiAuth.Call look = ApiAuth.open(rq, info, "getJobInfo");
                    try {
                        java.util.Vector v = AdminControls.getJobInfo(info, look.site);
                        if (v != null && v.size() > 0) file = ApiOps.props(v.elementAt(0)).getProperty("log_file", "");
                    } finally {
                        look.close();
                    }
                }
                if (file.equals("")) throw ApiError.notFound("This run has no log.");
                Properties lr = new Properties();
                lr.put("instance", "");
                lr.put("log_file", file);
                // The first getLog call only probes for log_max, so it asks for a single byte from
                // position 0.
                lr.put("segment_start", "0");
                lr.put("segment_len", "1");
                ApiAuth.Call call = ApiAuth.open(rq, lr, "getLog");
                try {
                    long start;
                    if (rq.has("start")) {
                        Long n = ApiMapper.wholeNumber(rq.str("start"));
                        // A start that is not a whole number, or is negative, is a 400. A start
                        // past the end is sent to the server as it is.
                        if (n == null || n < 0) throw ApiError.badRequest("start is a byte position in the log, 0 or more.");
                        start = n;
                    } else {
                        // hand off the newest bytes: the window is read from the END of what is there
                        Properties probe = AdminControls.getLog(lr, call.site);
                        Long max = probe == null ? null : ApiMapper.wholeNumber(probe.getProperty("log_max", "0"));
                        // For example, with log_max 100000 and length 32768, start is 67232. With
                        // log_max 1000, start is clamped to 0. A probe that returns null or an
                        // unreadable log_max counts as an empty log.
                        start = Math.max(0, (max == null ? 0 : max) - length);
                    }
                    lr.put("segment_start", String.valueOf(start));
                    lr.put("segment_len", String.valueOf(length));
                    Properties log = AdminControls.getLog(lr, call.site);
                    if (log == null) throw ApiError.notFound("The run's log cannot be read.");
                    // The segment is redacted through ApiLegacyCalls.redactLog before any field of
                    // it is read.
                    log = branevik.server.ApiLegacyCalls.redactLog(log);
                    String text = log.getProperty("log_segment", "");
                    // A reply reporting size 0 whose text contains "Access denied" is taken as the
                    // server refusing this caller, and becomes a 403 rather than empty text.
                    if (log.getProperty("log_max", "0").equals("0") && text.indexOf("Access denied") >= 0)
                        throw ApiError.forbidden("The server's own check for getLog refused the caller for this run's log.");
                    JSONObject o6 = new JSONObject();
                    o6.put("id", found.getProperty("id", ""));
                    o6.put("job", job(found));
                    // start, end and size are the positions the server reports, read as whole
                    // numbers, not the values that were requested.
                    o6.put("start", ApiMapper.wholeNumber(log.getProperty("log_start", "0")));
                    o6.put("end", ApiMapper.wholeNumber(log.getProperty("log_end", "0")));
                    o6.put("size", ApiMapper.wholeNumber(log.getProperty("log_max", "0")));
                    // Tokens are masked first and shares second, after the legacy redaction.
                    o6.put("text", Secrets.maskShares(Secrets.maskTokens(text)));
                    return o6;
                } finally {
                    call.close();
                }
            }
        });
        // Each pair maps an operation name to the status that change sends. Resume sends
        // "running", and restart sends "restart", which change reports back as running.
        for (final Object[] verb : new String[][] { { "job-runs.pause", "paused" }, { "job-runs.resume", "running" },
                { "job-runs.cancel", "cancelled" }, { "job-runs.restart", "restart" } }) {
            // Copied into a final local on each pass, so each registered handler keeps its own
            // status.
            final String status = (String) verb[1];
            ApiOps.register((String) verb[0], new ApiOps.Handler() {
                public Object run(ApiRequest rq) throws Exception {
                    return change(rq, status);
                }
            });
        }
        ApiOps.register("job-stats.get", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                long now = System.currentTimeMillis();
                // By default the statistics cover the last 7 days up to one minute ahead of now.
                long from = time(rq, "from", now - 7 * 86400000L);
                long to = time(rq, "to", now + 60000L);
                if (to <= from) throw ApiError.badRequest("to must be after from.");
                int count = rq.integer("count", 10);
                // count must be 1 to 100 and is passed to each dashboard call, with offset fixed
                // at 0.
                if (count < 1 || count > 100) throw ApiError.badRequest("count is 1 to 100.");
                Properties lr = new Properties();
                lr.put("instance", "");
                lr.put("start_time", String.valueOf(from));
                lr.put("end_time", String.valueOf(to));
                lr.put("count", String.valueOf(count));
                lr.put("offset", "0");
                JSONObject o5 = new JSONObject();
                String[] commands = { "getDashboardAggregatedStats", "getDashboardFailingJobs",
                    "getDashboardFileTransfers", "getDashboardLastModifiedJobs" };
                String[] names = { "summary", "failing_jobs", "file_transfers", "last_modified_jobs" };
                for (int x = 0; x < commands.length; x++) {
                    // Each command gets its own copy of the shared properties, so calling_user and
                    // anything the call adds stay in that one request.
                    final Properties one = (Properties) lr.clone();
                    ApiAuth.Call call = ApiAuth.open(rq, one, commands[x]);
                    try {
                        one.put("calling_user", rq.session.uiSG("user_name"));
                        // The index picks the matching AdminControls method. commands and names
                        // are parallel arrays, so entry x of one belongs with entry x of the
                        // other.
                        Object r = (x == 0) ? AdminControls.getDashboardAggregatedStats(one, call.site)
                            : (x == 1) ? AdminControls.getDashboardFailingJobs(one, call.site)
                            : (x == 2) ? AdminControls.getDashboardFileTransfers(one, call.site)
                            : AdminControls.getDashboardLastModifiedJobs(one, call.site);
                        // Each result is masked and then mapped with the generic mapper's true
                        // option, under the matching name.
                        o5.put(names[x], ApiMapper.generic(Secrets.mask(r), true));
                    } finally {
                        call.close();
                    }
                }
                // The window actually used, defaults included, is echoed back as ISO instants.
                o5.put("from", java.time.Instant.ofEpochMilli(from).toString());
                o5.put("to", java.time.Instant.ofEpochMilli(to).toString());
                return o5;
            }
        });

        // ---- the schedule's own fields, on the job. ----
        // each field is checked on its own first, then against the whole schedule stored on the job.
        ApiOps.register("jobs.schedule.set", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = ApiJobs.jobName(rq);
                // A request with no body is treated as an empty map, so only values read through
                // rq can set fields.
                java.util.Map b = rq.body == null ? new java.util.HashMap() : rq.body;
                JSONArray errors = new JSONArray();
                Properties set = new Properties();
                // enabled is stored as its string form, for example true becomes "true".
                if (b.get("enabled") != null) set.put("enabled", String.valueOf(b.get("enabled")));
                String type = rq.str("type", null);
                if (type != null) set.put("scheduleType", type);
                if (b.get("times") != null) {
                    StringBuffer sb = new StringBuffer();
                    java.util.List l = b.get("times") instanceof java.util.List ? (java.util.List) b.get("times") : null;
                    for (int x = 0; l != null && x < l.size(); x++) {
                        Object t = l.get(x);
                        // Only 24-hour HH:mm text from 00:00 to 23:59 is accepted. Each time is
                        // rewritten as 12-hour text in US form and joined with commas, so
                        // ["08:00", "13:05"] becomes "08:00 AM,01:05 PM".
                        if (t instanceof String && ((String) t).matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
                            sb.append(sb.length() > 0 ? "," : "").append(new java.text.SimpleDateFormat("hh:mm aa",
                                java.util.Locale.US).format(new java.text.SimpleDateFormat("HH:mm").parse((String) t)));
                        else errors.add(ApiWrites.fieldError("times[" + x + "]", "time",
                            "A time of day as HH:mm, 00:00 to 23:59."));
                    }
                    // A times value that is not a list, or an empty list, is an error.
                    // scheduleTime is still set, but the collected errors stop the request before
                    // anything is saved.
                    if (l == null || l.size() == 0)
                        errors.add(ApiWrites.fieldError("times", "type", "A list of times of day, at least one."));
                    set.put("scheduleTime", sb.toString());
                }
                if (b.get("every") != null) {
                    int every = rq.integer("every", 0);
                    String t = (type != null) ? type : "";
                    // Only the type sent in this request is consulted. With type minutely, the
                    // allowed range is -59 to 1000 excluding 0; otherwise it is 1 to 1000. A -30
                    // sent without a type is refused even if the stored job is minutely.
                    if (every < (t.equals("minutely") ? -59 : 1) || every > 1000 || every == 0)
                        errors.add(ApiWrites.fieldError("every", "range",
                            "1 to 1000 (minutes, days, weeks or months by the type; for minutely a negative number is seconds)."));
                    // Held under "every" for now. After the merge it is moved to the amount field
                    // of the job's type.
                    set.put("every", String.valueOf(every));
                }
                String[] weekNames = new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
                if (b.get("week_days") != null) {   // the engine's format is "(1)(2)": 1 = sun
                    StringBuffer sb = new StringBuffer();
                    // Each name's position plus one is the day number, compared ignoring case, so
                    // ["sun", "WED"] becomes "(1)(4)". A value that is not a list is read as
                    // empty, giving weekDays "" with no error.
                    java.util.List l = b.get("week_days") instanceof java.util.List ? (java.util.List) b.get("week_days") : new java.util.Vector<Object>();
                    for (int x = 0; x < l.size(); x++) {
                        int d = -1;
                        for (int y = 0; y < weekNames.length; y++)
                            if (weekNames[y].equalsIgnoreCase(String.valueOf(l.get(x)))) d = y + 1;
                        if (d < 0) errors.add(ApiWrites.fieldError("week_days[" + x + "]", "day",
                            "One of sun, mon, tue, wed, thu, fri, sat."));
                        else sb.append("(").append(d).append(")");
                    }
                    set.put("weekDays", sb.toString());
                }
                if (b.get("month_days") != null) {
                    StringBuffer sb = new StringBuffer();
                    java.util.List l = b.get("month_days") instanceof java.util.List ? (java.util.List) b.get("month_days") : new java.util.Vector<Object>();
                    for (int x = 0; x < l.size(); x++) {
                        Object d = l.get(x);
                        // Only Numbers whose intValue is 1 to 31 are accepted, so [5, 20] becomes
                        // "(5)(20)". As with week days, a value that is not a list gives an empty
                        // string with no error.
                        if (!(d instanceof Number) || ((Number) d).intValue() < 1 || ((Number) d).intValue() > 31)
                            errors.add(ApiWrites.fieldError("month_days[" + x + "]", "day",
                                "A day of the month, 1 to 31."));
                        else sb.append("(").append(((Number) d).intValue()).append(")");
                    }
                    set.put("monthDays", sb.toString());
                }
                // the stored field is the plan's NAME on the job; a plan is sent without the job's own
                // schedule fields.
                boolean own = type != null || b.get("times") != null || b.get("every") != null
                    || b.get("week_days") != null || b.get("month_days") != null;
                Properties plan = null;
                if (b.get("plan") != null) {
                    String pn = String.valueOf(b.get("plan")).trim();
                    if (!pn.equals("")) {
                        // An unknown plan name and a plan sent together with the job's own fields
                        // each add an error, and neither reaches the save.
                        plan = branevik.server.SchedulePlans.find(pn);
                        if (plan == null) errors.add(ApiWrites.fieldError("plan", "exists",
                            "There is no schedule plan named " + ApiJson.clean(pn) + "."));
                        else if (own) errors.add(ApiWrites.fieldError("plan", "alone",
                            "A job on a plan runs on the plan's schedule: send the plan without type, times, every, week_days or month_days."));
                    }
                    // "" clears it: the job is then on its own schedule and the prior values stand
                    set.put("schedulePlan", (plan == null) ? "" : plan.getProperty("name"));
                    // set is handed to SchedulePlans.applyTo only when a named plan was found.
                    if (plan != null)
                        branevik.server.SchedulePlans.applyTo(set);
                }
                // A body with none of the known fields is refused; an "enabled": false alone still
                // counts as a change.
                if (set.size() == 0) errors.add(ApiWrites.fieldError("type", "required",
                    "Send what changes: enabled, type, times, every, week_days, month_days, plan."));
                // Every field error is gathered and thrown at once in a single validation error,
                // before any server call.
                if (errors.size() > 0) throw ApiError.validation("The schedule has fields that cannot be used.", errors);
                // The read, merge, checks and save all happen while holding the object
                // ApiWrites.lock gives for "job:" plus the job name.
                synchronized (ApiWrites.lock("job:" + name)) {
                    Properties lr = new Properties();
                    lr.put("instance", "");
                    lr.put("name", name);
                    lr.put("calling_user", rq.session.uiSG("user_name"));
                    ApiAuth.Call call = ApiAuth.open(rq, lr, "getJob");
                    Properties stored;
                    try {
                        // A job that jobExists rejects and a getJob reply of "FAILURE:Job not
                        // found." give the same 404. Any other reply that is not Properties
                        // becomes a plain Exception.
                        if (!ApiJobs.jobExists(name))
                            throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                        Object o3 = AdminControls.getJob(lr, ApiJobAuthoring.readSite(rq, call, lr));
                        if ("FAILURE:Job not found.".equals(o3))
                            throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                        if (!(o3 instanceof Properties)) throw new Exception("getJob: " + o3);
                        stored = (Properties) o3;
                    } finally {
                        call.close();
                    }
                    // The merge happens on a copy, so stored keeps the values as read, for the
                    // plan check below.
                    Properties job = (Properties) stored.clone();
                    // a job on an existing plan takes its schedule from the plan: its own schedule fields
                    // are refused unless the same request changes or clears the plan.
                    final String on = stored.getProperty("schedulePlan", "").trim();
                    // This refusal applies only when the request has no plan key and the stored
                    // plan name still resolves. A job whose stored plan no longer exists can take
                    // its own fields.
                    if (own && b.get("plan") == null && !on.equals("")
                            && branevik.server.SchedulePlans.find(on) != null)
                        throw ApiError.validation("The schedule has fields that cannot be used.", new JSONArray() {{
                            add(ApiWrites.fieldError("plan", "on_plan",
                                "The job is on schedule plan " + ApiJson.clean(on) + ": change the plan, or send \"plan\": \"\" to give the job its own schedule."));
                        }});
                    // A snapshot of the twelve schedule fields as stored, used later for the diff.
                    Properties before = new Properties();
                    for (final String k : new String[] { "enabled", "scheduleType", "scheduleTime",
                            "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays",
                            "monthDays", "schedulePlan", "scheduleAlign", "scheduleSpread" })
                        if (job.getProperty(k) != null) before.put(k, job.getProperty(k));
                    // every is taken out of set so that putAll does not write a literal "every"
                    // field into the job.
                    String every = set.getProperty("every");
                    set.remove("every");
                    job.putAll(set);
                    if (every != null) {
                        // The type after the merge is used, meaning the one sent now or else the
                        // stored one, defaulting to manually. For example, weekly with every 2
                        // stores weeklyAmount "2".
                        String t = job.getProperty("scheduleType", "manually");
                        String amount = t.equals("minutely") ? "minutelyAmount" : t.equals("daily") ? "dailyAmount"
                            : t.equals("weekly") ? "weeklyAmount" : t.equals("monthly") ? "monthlyAmount" : null;
                        // manually, or any type other than the four listed, has no amount field,
                        // so any every sent with it is refused.
                        if (amount == null)
                            throw ApiError.validation("The schedule has fields that cannot be used.", new JSONArray() {{
                                add(ApiWrites.fieldError("every", "type", "A job run by hand has no every."));
                            }});
                        job.put(amount, every);
                    }
                    // These checks look at the merged job, so a field stored earlier satisfies
                    // them even when this request does not send it.
                    String t = job.getProperty("scheduleType", "manually");
                    if ((t.equals("daily") || t.equals("weekly") || t.equals("monthly"))
                            && job.getProperty("scheduleTime", "").trim().equals(""))
                        throw ApiError.validation("The schedule has fields that cannot be used.", new JSONArray() {{
                            add(ApiWrites.fieldError("times", "required", "A daily, weekly or monthly job needs its times of day."));
                        }});
                    if (t.equals("weekly") && job.getProperty("weekDays", "").equals(""))
                        throw ApiError.validation("The schedule has fields that cannot be used.", new JSONArray() {{
                            add(ApiWrites.fieldError("week_days", "required", "A weekly job needs its week days."));
                        }});
                    if (t.equals("monthly") && job.getProperty("monthDays", "").equals(""))
                        throw ApiError.validation("The schedule has fields that cannot be used.", new JSONArray() {{
                            add(ApiWrites.fieldError("month_days", "required", "A monthly job needs its days of the month."));
                        }});
                    job.put("nextRun", "-1");   // recompute under the new schedule
                    Properties after = new Properties();
                    for (final String k : new String[] { "enabled", "scheduleType", "scheduleTime",
                            "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays",
                            "monthDays", "schedulePlan", "scheduleAlign", "scheduleSpread" })
                        if (job.getProperty(k) != null) after.put(k, job.getProperty(k));
                    // The diff runs over the union of keys in TreeSet order. A missing key counts
                    // as an empty string, so missing versus empty is no change. old and new are
                    // null where a side lacks the key.
                    JSONArray changes = new JSONArray();
                    java.util.TreeSet all = new java.util.TreeSet();
                    all.addAll(before.keySet());
                    all.addAll(after.keySet());
                    java.util.Iterator i = all.iterator();
                    while (i.hasNext()) {
                        String k = i.next().toString();
                        if (before.getProperty(k, "").equals(after.getProperty(k, ""))) continue;
                        JSONObject c = new JSONObject();
                        c.put("field", k);
                        c.put("old", before.getProperty(k));
                        c.put("new", after.getProperty(k));
                        changes.add(c);
                    }
                    Properties save = new Properties();
                    save.put("instance", "");
                    // The job name is encoded by ApiAuth.enc, and the whole merged job goes as XML
                    // under a "job" root.
                    save.put("name", ApiAuth.enc(name));
                    save.put("data", ApiWrites.xml(job, "job"));
                    // The auth call is opened before the dry-run check, so a dry run passes the
                    // same authorization step as a real save.
                    ApiAuth.Call c2 = ApiAuth.open(rq, save, "addJob");
                    try {
                        // A dry run returns only the diff. Nothing is recorded or saved.
                        if (rq.bool("dry_run")) {
                            JSONObject o8 = new JSONObject();
                            o8.put("dry_run", true);
                            o8.put("changes", changes);
                            return o8;
                        }
                        // When nothing changed, the job is neither recorded nor saved, and the
                        // response still reports the schedule.
                        if (changes.size() > 0) {
                            ApiWrites.record(rq, "addJob", save, "schedule of " + name);
                            Object r = AdminControls.addJob(save, c2.site);
                            // Any reply starting with FAILURE becomes a 422, with its first 8
                            // characters cut off.
                            if (String.valueOf(r).startsWith("FAILURE"))
                                throw new ApiError(422, "validation_failed", ApiJson.clean(String.valueOf(r).substring(8)));
                        }
                    } finally {
                        c2.close();
                    }
                    JSONObject o8 = new JSONObject();
                    o8.put("job", name);
                    JSONObject sched = new JSONObject();
                    // enabled is true only when the stored text is exactly "true".
                    sched.put("enabled", Boolean.valueOf(job.getProperty("enabled", "false").equals("true")));
                    sched.put("type", t);
                    // The schedule fields come back in their stored forms, for example
                    // schedule_time "08:00 AM" and week_days "(1)(4)".
                    sched.put("schedule_time", job.getProperty("scheduleTime", ""));
                    sched.put("week_days", job.getProperty("weekDays", ""));
                    sched.put("month_days", job.getProperty("monthDays", ""));
                    sched.put("plan", job.getProperty("schedulePlan", ""));
                    o8.put("schedule", sched);
                    o8.put("changes", changes);
                    return o8;
                }
            }
        });
    }
}
