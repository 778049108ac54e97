package branevik.reports;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.activity.Activity;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Definite expectations: "report_expectations" in server_settings. Each
 * expectation says an upload, a download (or the output of a named job) must have
 * happened by a deadline, on these days. The check is a query on the file
 * dataset. tick() runs on the master node only: a day whose grace period has
 * passed is met, late or missing, and a missing file raises a report_alert.
 *
 * A met or late verdict is final; a missing one is rechecked, at most once a
 * minute. The verdict is remembered in memory and in a small stamp on the
 * expectation, so a restart does not page for the same missing file again.
 */
public class Expectations {
    // id + "@" + the due instant -> the verdict.
    static final Map<String, String> done = new HashMap<>();
    // id + "@" + the due instant -> when it was last checked.
    static final Map<String, Long> looked = new HashMap<>();

    /** Returns what is wrong with the expectation, or null when it is valid. */
    public static String validate(Properties p, ReportScope scope) {
        // An unset action counts as an upload, here and in query().
        String action = p.getProperty("action", "upload");
        if (!"upload".equals(action) && !"download".equals(action) && !"job".equals(action))
            return "what is upload, download or job";
        if ("job".equals(action) && p.getProperty("job", "").trim().isEmpty())
            return "name the job";
        if (p.getProperty("deadline", "").trim().isEmpty())
            return "the expectation needs a deadline (HH:mm)";
        try {
            // Parsed only to test the format; lastDue() parses the deadline again.
            LocalTime.parse(p.getProperty("deadline").trim());
            // An unknown zone id throws, and the same message as for a bad deadline covers it.
            ZoneId.of(p.getProperty("tz", "UTC"));
        } catch (Exception e) {
            return "the deadline is HH:mm in a known time zone";
        }
        if (p.getProperty("weekdays", "").trim().isEmpty())
            return "choose the weekdays (1 Monday ... 7 Sunday)";
        // Only a reader who can see everyone may watch everyone.
        if (!scope.unscoped() && p.getProperty("users", "").trim().isEmpty())
            return "your access covers some users only: name the users";
        return null;
    }

    /**
     * The value is parsed as a double and truncated, so "15.9" gives 15. A blank or unreadable
     * value gives def.
     */
    static long num(Properties p, String k, long def) {
        try { return (long) Double.parseDouble(p.getProperty(k, "").trim()); }
        catch (Exception e) { return def; }
    }

    /** The most recent due instant at or before now, in the expectation's zone,
        or 0 if no day in the last week is a due day. */
    static long lastDue(Properties p, long now) {
        ZoneId z = ZoneId.of(p.getProperty("tz", "UTC"));
        LocalTime t = LocalTime.parse(p.getProperty("deadline").trim());
        LocalDate d = Instant.ofEpochMilli(now).atZone(z).toLocalDate();
        // Eight days are today plus the seven before. If Monday's 09:00 deadline has not come yet
        // on Monday at 08:00, the loop reaches the previous Monday.
        for (int i = 0; i < 8; i++, d = d.minusDays(1)) {
            // The ISO day digit (1 Monday ... 7 Sunday) is looked for anywhere in the weekdays
            // text.
            if (p.getProperty("weekdays", "").indexOf(Integer.toString(d.getDayOfWeek().getValue())) < 0)
                continue;
            ZonedDateTime due = d.atTime(t).atZone(z);
            if (due.toInstant().toEpochMilli() <= now)
                return due.toInstant().toEpochMilli();
        }
        return 0;
    }

    /** The query the expectation asks for on the file dataset: the count of the
        matching files, their summed bytes and the time of the first one. */
    static Query query(Properties p, long from, long to) throws Exception {
        JSONObject q = new JSONObject();
        String action = p.getProperty("action", "upload");
        q.put("dataset", "file");
        q.put("from", from);
        q.put("to", to);
        JSONArray fs = new JSONArray();
        // A job expectation is counted as uploads that carry the job's name.
        fs.add(filter("action", "eq", action.equals("job") ? "upload" : action));
        fs.add(filter("outcome", "eq", "ok"));
        if (action.equals("job"))
            fs.add(filter("job", "eq", p.getProperty("job").trim()));
        if (!p.getProperty("folder", "").trim().isEmpty())
            fs.add(filter("dir", "under", p.getProperty("folder").trim()));
        if (!p.getProperty("pattern", "").trim().isEmpty())
            fs.add(filter("name", "like", p.getProperty("pattern").trim()));
        if (!p.getProperty("conn_group", "").trim().isEmpty())
            fs.add(filter("conn_group", "eq", p.getProperty("conn_group").trim()));
        // Named users are an in filter.
        ReportParams.Users u = ReportParams.users(p.getProperty("users", ""));
        // With no named users there is no user filter, so every user's files count.
        if (!u.include.isEmpty()) {
            JSONObject f = new JSONObject();
            f.put("col", "user");
            f.put("op", "in");
            JSONArray a = new JSONArray();
            a.addAll(u.include);
            f.put("values", a);
            fs.add(f);
        }
        q.put("filters", fs);
        JSONArray ms = new JSONArray();
        JSONObject c = new JSONObject();
        c.put("fn", "count");
        ms.add(c);
        JSONObject b = new JSONObject();
        b.put("fn", "sum");
        b.put("col", "bytes");
        ms.add(b);
        JSONObject first = new JSONObject();
        first.put("fn", "min");
        first.put("col", "ts");
        ms.add(first);
        q.put("measures", ms);
        Query query = Query.from(q);
        query.timeoutMs = 60000;
        return query;
    }

    static JSONObject filter(String col, String op, String v) {
        JSONObject f = new JSONObject();
        f.put("col", col);
        f.put("op", op);
        f.put("value", v);
        return f;
    }

    /** Run by the scheduler: checks every enabled expectation, on the master
        node only. */
    public static void tick(long now) {
        // Only the master node checks, so one node alone records the verdict and raises the alert.
        if (!branevik.reports.ReportSchedules.master()) return;
        Object o = ServerStatus.server_settings.get("report_expectations");
        if (!(o instanceof Vector)) return;
        // The loop walks a copy, so changes to the settings during the loop do not disturb it.
        for (Object x : new Vector((Vector) o)) {
            if (!(x instanceof Properties)) continue;
            Properties p = (Properties) x;
            // Only the literal "false" disables; a missing flag means enabled.
            if (p.getProperty("enabled", "true").equals("false")) continue;
            // A failure is logged, and the remaining expectations are still checked.
            try { check(p, now); }
            catch (Exception e) {
                Log.log("REPORT", 1, "REPORT: expected file " + p.getProperty("name") + ": " + e.getMessage());
            }
        }
    }

    /** One expectation, one day: returns the verdict (met, missing, late), the
        recorded one if the day is already judged, or null while there is no due
        day to judge or the grace period has not passed. */
    public static String check(Properties p, long now) throws Exception {
        long due = lastDue(p, now);
        if (due == 0) return null;
        // Only days on or after the moment the expectation was armed: a fresh
        // expectation must not page for history that predates it.
        if (due < num(p, "active_since", 0)) return null;
        // Grace defaults to 15 minutes (900000 ms) and is never negative. The window defaults to a
        // day and is at least one minute.
        long grace = Math.max(0, num(p, "grace_minutes", 15)) * 60000L;
        long before = Math.max(1, num(p, "window_minutes", 24 * 60)) * 60000L;
        // The due instant is part of the key, so each due day has its own verdict.
        String key = p.getProperty("id", "") + "@" + due;
        String state;
        synchronized (done) {
            state = done.get(key);
            // The verdict is also stamped on the expectation, so the page is not
            // repeated after a restart.
            if (state == null && p.getProperty("sla_state", "").startsWith(due + ":"))
                state = p.getProperty("sla_state").substring(String.valueOf(due).length() + 1);
            // Met and late are final and are returned without a query.
            if (state != null && !state.equals("missing")) return state;
            // Until the grace period has passed, an unjudged day gets no verdict.
            if (now < due + grace && state == null) return null;
            // A missing file is rechecked: it may arrive late. But not in a loop.
            Long seen = looked.get(key);
            // A missing verdict is queried again at most once every 60000 ms.
            if (state != null && seen != null && now - seen < 60000) return state;
            looked.put(key, now);
            // When the map passes 10000 entries it is emptied whole; at worst a missing day is
            // queried once more.
            if (looked.size() > 10000) looked.clear();
        }
        ReportScope scope = ReportSchedules.scopeOf(p);
        if (scope == null) return null;
        // The file may have landed any time in the window before it was due.
        Query q = Expectations.query(p, due - before, Math.max(now, due + grace) + 1);
        q.scope = scope;
        QueryResult r = ReportRunner.store().engine().run(q, scope);
        // An empty result or a null cell counts as zero.
        long count = !r.rows.isEmpty() && r.rows.get(0)[0] != null ? ((Number) r.rows.get(0)[0]).longValue() : 0;
        long bytes = !r.rows.isEmpty() && r.rows.get(0)[1] != null ? ((Number) r.rows.get(0)[1]).longValue() : 0;
        long first = !r.rows.isEmpty() && r.rows.get(0)[2] != null ? ((Number) r.rows.get(0)[2]).longValue() : 0;
        // At least one file is always required. The byte minimum defaults to 0.
        boolean enough = count >= Math.max(1, num(p, "min_files", 1)) && bytes >= num(p, "min_bytes", 0);
        // The first matching file decides: at or before the deadline is met, after it is late.
        String status = !enough ? "missing" : (first <= due ? "met" : "late");
        // A repeated missing verdict returns here, so the event and the alert are not repeated.
        if (status.equals(state)) return state;
        if (state != null && !state.equals("missing")) return state;
        synchronized (done) {
            done.put(key, status);
            // Emptied whole past 10000 entries; the sla_state stamp still holds the verdict.
            if (done.size() > 10000) done.clear();
        }
        // Read back at the sla_state check when the in-memory verdict is gone.
        p.put("sla_state", due + ":" + status);
        p.put("last_status", status);
        p.put("last_due", String.valueOf(due));
        // The verdict is recorded as an SLA activity event.
        ActivityEvent e = new ActivityEvent(Schema.SLA, now);
        e.set(Schema.NODE, Activity.nodeName());
        e.set(Schema.ACTION, "check");
        e.set(Schema.OUTCOME, status.equals("missing") ? "fail" : "ok");
        e.set(Schema.EXPECTATION, p.getProperty("name", ""));
        e.set(Schema.DUE, due);
        e.set(Schema.STATUS, status);
        if (first > 0) e.set(Schema.FIRST_TS, first);
        e.set(Schema.COUNT, count);
        e.set(Schema.BYTES, bytes);
        ReportParams.Users u = ReportParams.users(p.getProperty("users", ""));
        // The event carries a user only when exactly one user is named.
        if (u.include.size() == 1) e.set(Schema.USER, u.include.iterator().next());
        if (!p.getProperty("conn_group", "").isEmpty()) e.set(Schema.CONN_GROUP, p.getProperty("conn_group"));
        Activity.offer(e);
        // Only a new missing verdict alerts. A later change from missing to late records an event
        // but raises no alert.
        if (status.equals("missing")) {
            // report_alert, sub-type expected_file.
            Properties info = new Properties();
            info.put("alert_type", "report_alert");
            info.put("alert_sub_type", "expected_file");
            info.put("alert_name", p.getProperty("name", ""));
            info.put("alert_msg", "Expected file " + p.getProperty("name", "") + " is missing: "
                    + count + " file(s), " + bytes + " bytes by the deadline.");
            ServerStatus.thisObj.runAlerts("report_alert", info, null, null);
        }
        return status;
    }
}
