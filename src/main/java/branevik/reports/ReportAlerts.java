package branevik.reports;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

/** Condition alerts: run a report panel's query or a saved query and fire when
 *  the condition holds — any rows came back, nothing came back, a value passed a
 *  fixed line, or a measure stands above or below its own 8-week average for the
 *  same time on the same weekday.
 *
 *  Every fire is logged, goes through the alert system ("report_alert") and is
 *  written to the Activity journal, as fail when the alert could not run and ok
 *  otherwise. */
public class ReportAlerts {
    /** The conditions an alert can use. */
    public static final String[] CONDITIONS =
            {"any", "above", "below", "baseline_above", "baseline_below", "nothing"};

    /**
     * Both maps are keyed by the alert id and live only in memory; check falls back to the
     * persisted last_fired.
     */
    static final java.util.Map<String, Long> lastCheck = new java.util.HashMap<>();
    static final java.util.Map<String, Long> lastFired = new java.util.HashMap<>();

    /**
     * Truncates toward zero, so "2.9" gives 2. A missing or unparsable value gives d.
     */
    static long num(java.util.Properties p, String k, long d) {
        try { return (long) Double.parseDouble(p.getProperty(k, "").trim()); }
        catch (Exception e) { return d; }
    }

    /**
     * A missing or unparsable value reads as 0.
     */
    static double dbl(java.util.Properties p, String k) {
        try { return Double.parseDouble(p.getProperty(k, "").trim()); }
        catch (Exception e) { return 0; }
    }

    /** Build the alert's query: the named report's panel, with its time range
     *  parameters set to the trailing window, otherwise the saved query; either
     *  way over the trailing window ending now. */
    static Query query(java.util.Properties p, long now) throws Exception {
        // At least one minute; the default 60 gives 3,600,000 ms.
        long window = Math.max(1, num(p, "window_minutes", 60)) * 60000L;
        JSONObject qj;
        if (!p.getProperty("report", "").isEmpty()) {
            JSONObject def = ReportStore.report(p.getProperty("report"));
            if (def == null) throw new Exception("no such report: " + p.getProperty("report"));
            java.util.Map<?, ?> spec = null;
            for (Object o : ReportParams.list(def.get("panels")))
                if (o instanceof java.util.Map && String.valueOf(((java.util.Map) o).get("id"))
                        .equals(p.getProperty("panel", ""))) spec = (java.util.Map) o;
            if (spec == null || !(spec.get("query") instanceof java.util.Map))
                throw new Exception("the report has no panel " + p.getProperty("panel", ""));
            java.util.Map<String, String> vals = new java.util.HashMap<>();
            if (p.get("params") instanceof java.util.Properties)
                for (Object k : ((java.util.Properties) p.get("params")).keySet())
                    vals.put(String.valueOf(k), ((java.util.Properties) p.get("params")).getProperty(String.valueOf(k)));
            // Every timerange parameter is forced to "from..to" of the trailing window, e.g.
            // "T-3600000..T" for 60 minutes. This overrides any value given in params.
            for (Object po : ReportParams.list(def.get("params")))
                if (po instanceof java.util.Map && "timerange".equals(String.valueOf(((java.util.Map) po).get("type"))))
                    vals.put(String.valueOf(((java.util.Map) po).get("id")), now - window + ".." + now);
            ReportParams.Resolved r = ReportParams.resolve(def, vals,
                    p.getProperty("tz", "UTC"), now);
            qj = ReportParams.apply((java.util.Map) spec.get("query"), r);
        } else {
            Object o = com.branevik.utils.json.JSONValue.parseWithException(p.getProperty("query", ""));
            if (!(o instanceof java.util.Map))
                throw new Exception("the alert needs a query or a report panel");
            qj = new JSONObject((java.util.Map) o);
        }
        // These are set after the parameters are resolved, so the alert always covers [now -
        // window, now + 1). Compare and cursor are dropped so the query runs as a single plain
        // range.
        qj.put("from", now - window);
        qj.put("to", now + 1);
        qj.remove("compare");
        qj.remove("cursor");
        Query q = Query.from(qj);
        q.timeoutMs = 60000;
        return q;
    }

    /** Null when the alert can run, else the message that says why not. */
    public static String validate(java.util.Properties p, ReportScope scope) {
        String c = p.getProperty("condition", "any");
        boolean ok = false;
        for (String x : CONDITIONS) if (x.equals(c)) ok = true;
        if (!ok) return "the condition is one of any, above, below, baseline_above, baseline_below, nothing";
        // Baseline conditions also require a value, although evaluate treats a value of 0 or less
        // as a factor of 1.
        if ((c.equals("above") || c.equals("below") || c.startsWith("baseline"))
                && p.getProperty("value", "").trim().isEmpty())
            return "the condition needs a value";
        try {
            Query q = query(p, System.currentTimeMillis());
            // These conditions read one number per row through value(), so row (detail) queries
            // are refused.
            if (!c.equals("any") && !c.equals("nothing") && q.isDetail())
                return "this condition needs a query with measures, not rows";
            q.scope = scope;
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** A single value out of a result row and the columns that identify it: the
     *  named measure, else the first of the trailing numeric columns ("_prev"
     *  comparison columns skipped). */
    static Object[] value(QueryResult r, java.util.Properties p, int row) {
        String m = p.getProperty("measure", "");
        int idx = m.isEmpty() ? -1 : r.index(m);
        // Walks back from the last column over numeric (L/D) columns, skips "_prev" ones and stops
        // at the first non-numeric column. For [user, count, bytes, bytes_prev] it picks count.
        // With no numeric tail, the last column is used.
        if (idx < 0) {
            idx = r.columns.size() - 1;
            for (int i = r.columns.size() - 1; i >= 0; i--) {
                QueryResult.Column c = r.columns.get(i);
                if (c.id.endsWith("_prev")) continue;
                if (c.type == 'L' || c.type == 'D') { idx = i; continue; }
                break;
            }
        }
        Object v = r.rows.get(row)[idx];
        StringBuilder key = new StringBuilder(); // what identifies the row (per-dimension alerts)
        // The key is the non-numeric columns left of the value plus "time", e.g. "user=a, time=…".
        for (int i = 0; i < idx && i < r.columns.size(); i++)
            if (r.columns.get(i).type != 'L' && r.columns.get(i).type != 'D'
                    || r.columns.get(i).id.equals("time"))
                key.append(key.length() > 0 ? ", " : "").append(r.columns.get(i).id).append('=').append(r.rows.get(row)[i]);
        // A non-numeric value counts as 0.
        return new Object[]{ v instanceof Number ? ((Number) v).doubleValue() : 0.0, key.toString() };
    }

    /** The conditions themselves: returns [fired, why, rows]. The baseline reads
     *  the same query shifted back by 1..8 weeks and averages the values. */
    public static JSONObject evaluate(java.util.Properties p, ReportScope scope, long now) throws Exception {
        Query q = query(p, now);
        q.scope = scope;
        QueryResult r = ReportRunner.store().engine().run(q, scope);
        String c = p.getProperty("condition", "any");
        java.util.List<String> hits = new java.util.ArrayList<>();
        double limit = dbl(p, "value");
        if (c.equals("any")) {
            // A measure query that returns one row with value 0 counts as empty. This keeps "any"
            // the exact opposite of "nothing" below.
            if (!r.rows.isEmpty() && (q.isDetail() || r.rows.size() != 1
                    || ((Double) value(r, p, 0)[0]).doubleValue() != 0))
                hits.add(r.rows.size() + " row(s) in the last " + num(p, "window_minutes", 60) + " minutes");
        } else if (c.equals("nothing")) {
            boolean none = r.rows.isEmpty() || !q.isDetail() && r.rows.size() == 1
                    && ((Double) value(r, p, 0)[0]).doubleValue() == 0;
            if (none)
                hits.add("nothing in the last " + num(p, "window_minutes", 60) + " minutes");
        } else if (c.equals("above") || c.equals("below")) {
            for (int i = 0; i < r.rows.size(); i++) {
                Object[] v = value(r, p, i);
                double d = (Double) v[0];
                boolean fire = c.equals("above") ? d > limit : d < limit;
                if (fire)
                    hits.add((v[1].toString().isEmpty() ? "" : v[1] + ": ") + fmt(d)
                            + (c.equals("above") ? " above " : " below ") + fmt(limit));
            }
            // With no rows at all, the value is taken as 0, so "below" a positive line still
            // fires.
            if (r.rows.isEmpty() && c.equals("below") && 0.0 < limit)
                hits.add("0 below " + fmt(limit));
        } else { // baseline
            // The window's total, ungrouped like the baseline, is compared with the baseline.
            Query t = q.copy();
            t.scope = scope;
            t.group.clear(); // one total for the window
            QueryResult tr = ReportRunner.store().engine().run(t, scope);
            double now0 = tr.rows.isEmpty() ? 0 : (Double) value(tr, p, 0)[0];
            double sum = 0;
            int weeks = 0;
            for (int w = 1; w <= 8; w++) {
                Query b = q.copy();
                // Shifts by whole weeks; w=1 moves both ends back 604,800,000 ms, the same weekday
                // and clock time.
                b.from = q.from - w * 7L * 86400000L;
                b.to = q.to - w * 7L * 86400000L;
                b.scope = scope;
                b.group.clear(); // one total per week
                QueryResult br = ReportRunner.store().engine().run(b, scope);
                sum += br.rows.isEmpty() ? 0 : (Double) value(br, p, 0)[0];
                weeks++;
            }
            double avg = weeks == 0 ? 0 : sum / weeks;
            // The value is a multiplier. With avg 40 and 1.5, baseline_above fires above 60. A
            // value of 0 or less means 1.
            double factor = limit <= 0 ? 1 : limit;
            boolean fire = c.equals("baseline_below") ? now0 < avg * factor : now0 > avg * factor;
            if (fire)
                hits.add(fmt(now0) + " against an average of " + fmt(avg) + " for this time on this weekday"
                        + " over 8 weeks (" + (c.equals("baseline_below") ? "below " : "above ") + fmt(factor) + " times)");
        }
        JSONObject o = new JSONObject();
        o.put("fired", !hits.isEmpty());
        JSONArray a = new JSONArray();
        // At most 50 reasons are kept; "rows" still holds the full row count.
        for (int i = 0; i < hits.size() && i < 50; i++) a.add(hits.get(i));
        o.put("why", a);
        o.put("rows", (long) r.rows.size());
        return o;
    }

    /** Walk the last "days" at the alert's own interval (coarser when the check
     *  budget forces it), counting only the fires the cooldown would have let
     *  through. Read-only. */
    public static JSONObject replay(java.util.Properties p, ReportScope scope, long now, int days) throws Exception {
        long every = Math.max(1, num(p, "every_minutes", 5)) * 60000L;
        String c = p.getProperty("condition", "any");
        // Each check is a real query: baseline conditions sample coarser (8
        // historical runs per check) and the total is bounded by a deadline, so a
        // slow replay answers with a partial count.
        int budget = c.startsWith("baseline") ? 44 : 400;
        long span = days * 86400000L;
        // The step is the larger of "every" and ceil(span / budget). For 7 days, budget 400 and
        // every 5 minutes: 1,512,000 ms, rounded up to 26 minutes, which gives 387 checks.
        long step = Math.max(every, (span + budget - 1) / budget);
        step = (step + 59999) / 60000 * 60000; // whole minutes
        long cool = Math.max(0, num(p, "cooldown_minutes", 60)) * 60000L;
        // Half of MIN_VALUE keeps t - last from overflowing, and the first fire always clears the
        // cooldown.
        long last = Long.MIN_VALUE / 2;
        long stopAt = System.currentTimeMillis() + 90000;
        JSONObject o = new JSONObject();
        JSONArray fired = new JSONArray();
        int checks = 0, times = 0;
        long n = span / step;
        // Runs oldest to newest, ending at now (k=0), so the cooldown applies forward in time the
        // way live checks do.
        for (long k = n - 1; k >= 0; k--) {
            long t = now - k * step;
            if (System.currentTimeMillis() > stopAt) { // out of time: report what walked, say so
                o.put("cut", Boolean.TRUE);
                break;
            }
            checks++;
            JSONObject r = evaluate(p, scope, t);
            // The cooldown here uses a local "last" and never calls fire, leaving lastFired and
            // last_fired untouched.
            if (!Boolean.TRUE.equals(r.get("fired")) || t - last < cool) continue;
            last = t;
            times++;
            if (fired.size() < 50) {
                StringBuilder why = new StringBuilder();
                for (Object w : (java.util.List<?>) r.get("why"))
                    why.append(why.length() > 0 ? "; " : "").append(w);
                JSONObject f = new JSONObject();
                f.put("at", t);
                f.put("why", why.toString());
                fired.add(f);
            }
        }
        o.put("days", (long) days);
        o.put("checks", (long) checks);
        o.put("step_minutes", step / 60000L);
        o.put("every_minutes", every / 60000L);
        o.put("times", (long) times);
        o.put("fired", fired);
        return o;
    }

    static String fmt(double d) {
        // Whole values print without decimals (3.0 gives "3"); others print with two decimals and
        // a dot (2.345 gives "2.35").
        return d == Math.rint(d) ? Long.toString((long) d)
                : String.format(java.util.Locale.US, "%.2f", d);
    }

    /** One pass over the enabled alerts; checks only what is due (every N
     *  minutes each). */
    public static void tick(long now) {
        // Alerts are checked only on the node where ReportSchedules.master() holds.
        if (!ReportSchedules.master()) return;
        branevik.server.ServerStatus thisObj = branevik.server.ServerStatus.thisObj;
        Object o = branevik.server.ServerStatus.server_settings.get("report_alerts");
        if (!(o instanceof java.util.Vector)) return;
        java.util.List<java.util.Properties> due = new java.util.ArrayList<>();
        // The settings list is locked only while due alerts are picked; the checks run after the
        // lock is released.
        synchronized (o) {
            for (Object x : (java.util.Vector) o) {
                if (!(x instanceof java.util.Properties)) continue;
                java.util.Properties p = (java.util.Properties) x;
                // Only the literal "false" disables an alert.
                if (p.getProperty("enabled", "true").equals("false")) continue;
                String id = p.getProperty("id", "");
                long every = Math.max(1, num(p, "every_minutes", 5)) * 60000L;
                Long last = lastCheck.get(id);
                if (last != null && now - last < every) continue;
                // The check time is recorded before the check runs, so a failing alert also waits
                // a full interval.
                lastCheck.put(id, now);
                due.add(p);
            }
        }
        for (java.util.Properties p : due) check(p, now);
    }

    static void check(java.util.Properties p, long now) {
        String id = p.getProperty("id", "");
        try {
            ReportScope scope = ReportSchedules.scopeOf(p);
            if (scope == null) {
                // This path returns before the cooldown test, so the problem is reported at every
                // due check.
                fire(p, "skipped: its user " + p.getProperty("run_as") + " no longer exists", now, true);
                return;
            }
            JSONObject r = evaluate(p, scope, now);
            if (!Boolean.TRUE.equals(r.get("fired"))) return;
            Long last = lastFired.get(id);
            // After a restart the in-memory map is empty, so the stored last_fired is used.
            if (last == null) last = num(p, "last_fired", 0);
            long cool = Math.max(0, num(p, "cooldown_minutes", 60)) * 60000L;
            if (now - last < cool) return;
            StringBuilder why = new StringBuilder();
            for (Object w : (java.util.List<?>) r.get("why"))
                why.append(why.length() > 0 ? "; " : "").append(w);
            fire(p, why.toString(), now, false);
        } catch (Exception e) {
            // Errors are only logged; no alert fires and the cooldown is left unchanged.
            branevik.handlers.Log.log("REPORT", 1, "REPORT: alert " + p.getProperty("name") + ": " + e.getMessage());
        }
    }

    static void fire(java.util.Properties p, String why, long now, boolean problem) {
        lastFired.put(p.getProperty("id", ""), now);
        // Kept on the alert's own properties so check can read it back when lastFired has no
        // entry.
        p.put("last_fired", String.valueOf(now));
        String text = p.getProperty("text", "").isEmpty()
                ? "Report alert " + p.getProperty("name", "") + ": {why}" : p.getProperty("text");
        // {name} is replaced first, so a "{name}" inside why is not expanded.
        text = text.replace("{name}", p.getProperty("name", "")).replace("{why}", why);
        branevik.handlers.Log.log("REPORT", 0, "REPORT: alert " + p.getProperty("name") + " fired: " + why);
        // the alert system
        try {
            java.util.Properties info = new java.util.Properties();
            info.put("alert_type", "report_alert");
            info.put("alert_sub_type", problem ? "problem" : "condition");
            info.put("alert_name", p.getProperty("name", ""));
            info.put("alert_msg", text);
            info.put("alert_why", why);
            branevik.server.ServerStatus.thisObj.runAlerts("report_alert", info, null, null);
        } catch (Throwable t) { branevik.handlers.Log.log("REPORT", 1, t); }
        // the journal
        try {
            ActivityEvent e = new ActivityEvent(Schema.SECURITY, now);
            e.set(Schema.NODE, branevik.activity.Activity.nodeName());
            e.set(Schema.ACTION, "report_alert");
            e.set(Schema.OUTCOME, problem ? "fail" : "ok");
            e.set(Schema.KIND, p.getProperty("name", ""));
            // The reason is capped at 3000 characters.
            e.set(Schema.REASON, why.length() > 3000 ? why.substring(0, 3000) : why);
            branevik.activity.Activity.offer(e);
        } catch (Throwable t) { branevik.handlers.Log.log("REPORT", 2, t); }
    }
}
