/*
 * Dispatches the web interface's reporting and activity commands, answering each with JSON or a
 * downloadable file. handle builds a ReportScope from the session and applies the dmz_mode and
 * license gates. It then routes by case-insensitive name to one static method, which checks
 * permissions, calls the report store, runner, schedules or activity engine, and wraps the outcome
 * in a Reply. Permission refusals travel as Refused and are written to the audit log, while other
 * exceptions are logged and turned into an error envelope. Schedules, alerts and expectations live
 * as Properties in the shared server settings, are edited under a lock on their Vector, and are
 * saved afterwards. The history commands build queries whose RowScope limits the rows to what the
 * caller may read.
 */
package branevik.reports;

import com.branevik.client.VRL;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Scope;
import com.branevik.rbac.Target;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.StoreHealth;
import com.branevik.utils.activity.query.Engine;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.activity.Activity;
import branevik.activity.V11Import;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/** The report, activity and query commands of the web interface. Each answers JSON or a file.
 *  The caller's scope is always built here, from the signed-in session. */
public class ReportCommands {

    /**
     * The names handles() accepts. Every entry has a matching branch in handle, which otherwise
     * answers "unknown command", so a name added here needs a branch there and a decision about
     * READ_ONLY.
     */
    static final String[] COMMANDS = {"reportsCatalog", "reportsDefinitionGet", "reportsRun",
            "reportsQuery", "reportsPoll", "reportsCancel", "reportsValues", "reportsExport",
            "reportsSave", "reportsSavedOpen", "reportsDefinitionSave", "reportsDefinitionDelete",
            "reportsDashboardSave", "reportsDashboardDelete", "reportsScheduleList",
            "reportsScheduleSave", "reportsScheduleDelete", "reportsScheduleTest",
            "reportsAlertList", "reportsAlertSave", "reportsAlertDelete", "reportsAlertTest",
            "reportsExpectationSave", "reportsExpectationDelete", "reportsHealth", "reportsAdmin",
            "reportsQueue", "reportsQueueCancel", "selfActivity", "activityHistory"};

    /** The commands that change no saved settings. */
    static final String[] READ_ONLY = {"reportsCatalog", "reportsDefinitionGet", "reportsRun", "reportsQuery",
            "reportsPoll", "reportsCancel", "reportsValues", "reportsExport", "reportsSavedOpen",
            "reportsScheduleList", "reportsAlertList", "reportsHealth", "reportsQueue",
            "selfActivity", "activityHistory",};

    /**
     * A linear scan with equalsIgnoreCase, so "REPORTSRUN" is accepted like "reportsRun". A null
     * command matches nothing and gives false.
     */
    public static boolean handles(String command) {
        for (String c : COMMANDS)
            if (c.equalsIgnoreCase(command))
                return true;
        return false;
    }

    /**
     * The same case-insensitive scan over READ_ONLY. Any name missing from that list, including an
     * unknown one, is treated as a command that changes settings.
     */
    public static boolean readOnly(String command) {
        for (String c : READ_ONLY)
            if (c.equalsIgnoreCase(command))
                return true;
        return false;
    }

    /** What a command answers: JSON, or a file for the browser to download. */
    public static class Reply {
        /**
         * Set by Reply.json, and also by savedOpen when fetched bytes carry a JSON content type,
         * so such a reply has both json and bytes.
         */
        public String json;
        /**
         * A temporary file written by file(). When this is set, contentType, fileName and
         * attachment describe how it is sent.
         */
        public File file;
        /**
         * Raw output fetched from the internal server by savedOpen when dmz_mode is set.
         */
        public byte[] bytes;
        public String contentType;
        public String fileName;
        /**
         * Defaults to true. file() and savedOpen clear it for the html and json formats.
         */
        public boolean attachment = true;

        /**
         * Adds ok=true only when the object has no "ok" key, so error and licenseRefused bodies
         * keep their ok=false. The passed object itself is changed before it is serialised.
         */
        static Reply json(JSONObject o) {
            Reply r = new Reply();
            if (o.get("ok") == null)
                o.put("ok", Boolean.TRUE);
            r.json = o.toJSONString();
            return r;
        }

        /**
         * A null message becomes "failed", so the client always gets an error string.
         */
        static Reply error(String msg) {
            JSONObject o = new JSONObject();
            o.put("ok", Boolean.FALSE);
            o.put("error", msg == null ? "failed" : msg);
            return json(o);
        }
    }

    /**
     * Thrown for permission refusals. handle catches it apart from other exceptions so that it can
     * write a deny entry to the audit log.
     */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String m) {
            super(m);
        }
    }

    /** A license refusal: the same envelope as a permission denial's, with the feature id. */
    static Reply licenseRefused(Feature f, String where) {
        // The "code" and "feature" keys let a client tell a missing license apart from an ordinary
        // error, which carries only ok and error.
        JSONObject o = new JSONObject();
        o.put("ok", Boolean.FALSE);
        o.put("error", Licensing.refused(f, where));
        o.put("code", "license_feature");
        o.put("feature", f.id);
        return Reply.json(o);
    }

    /**
     * A missing key gives "", never null, so callers test isEmpty. A plus becomes a space before
     * url_decode runs, so "a+b%2B" comes out as "a b+".
     */
    static String param(Properties request, String key) {
        String v = request.getProperty(key, "");
        v = Common.url_decode(v.replace('+', ' '));
        return v;
    }

    /**
     * The Decision's reason is carried into the Refused message, which handle writes to the audit
     * log and returns to the client.
     */
    static void require(ReportScope s, String perm) throws Refused {
        Decision d = s.can(perm);
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
    }

    /**
     * When the request names no zone, the server's default zone id is used. A given value is
     * passed on unchecked.
     */
    static String tz(Properties request) {
        String tz = param(request, "tz");
        if (tz.isEmpty())
            tz = ZoneId.systemDefault().getId();
        return tz;
    }

    /**
     * Merges the "params" JSON object with any p_-prefixed request keys. The p_ keys are applied
     * second, so they win: params={"site":"a"} with p_site=b gives site=b. JSON nulls become "",
     * and any other value is stringified.
     */
    static Map<String, String> values(Properties request) throws Exception {
        Map<String, String> m = new HashMap<>();
        String json = param(request, "params");
        if (!json.isEmpty()) {
            // JSON that parses to anything but an object, such as an array, is rejected with an
            // exception.
            Object o = JSONValue.parseWithException(json);
            if (!(o instanceof Map))
                throw new Exception("params is a JSON object");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                m.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        // Single values as p_ prefixed parameters.
        Enumeration<?> e = request.keys();
        while (e.hasMoreElements()) {
            String k = String.valueOf(e.nextElement());
            if (k.startsWith("p_"))
                m.put(k.substring(2), param(request, k));
        }
        return m;
    }

    /**
     * Unlike values(), only a JSONObject is accepted here, and the message names what was
     * expected.
     */
    static JSONObject parseObject(String json, String what) throws Exception {
        Object o = JSONValue.parseWithException(json);
        if (!(o instanceof JSONObject))
            throw new Exception(what + " is not a JSON object");
        return (JSONObject) o;
    }

    /** Runs one report command. */
    @SuppressWarnings("unchecked")
    public static Reply handle(String command, Properties request, SessionCrush s) {
        // Left null until ReportScope.of succeeds, so the Refused handler writes an audit entry
        // only when a principal is known.
        ReportScope scope = null;
        try {
            // Checked before any scope is built. When dmz_mode is set, only reportsSavedOpen goes
            // on; it fetches its output from the internal server.
            if (com.branevik.client.Common.dmz_mode)
                if (!command.equalsIgnoreCase("reportsSavedOpen"))
                    return Reply.error("Reports run on the internal server.");

            // Every branch below works on this scope, built from the signed-in session and never
            // from request parameters.
            scope = ReportScope.of(s);
            String c = command;
            // My activity and item history are not licensed features; the rest of reporting is.
            if (!c.equalsIgnoreCase("selfActivity") && !c.equalsIgnoreCase("activityHistory")
                    && !Licensing.has(Feature.REPORTS_BASIC))
                return licenseRefused(Feature.REPORTS_BASIC, "reports");
            // These two commands need the scheduled-reports feature on top of the basic one
            // checked just above.
            if ((c.equalsIgnoreCase("reportsScheduleSave") || c.equalsIgnoreCase("reportsScheduleTest"))
                    && !Licensing.has(Feature.REPORTS_SCHEDULED))
                return licenseRefused(Feature.REPORTS_SCHEDULED, "report schedules");
            if (c.equalsIgnoreCase("reportsCatalog"))
                return catalog(scope);
            if (c.equalsIgnoreCase("reportsDefinitionGet"))
                return definitionGet(request, scope);
            if (c.equalsIgnoreCase("reportsRun"))
                return run(request, scope);
            if (c.equalsIgnoreCase("reportsQuery"))
                return query(request, scope);
            if (c.equalsIgnoreCase("reportsPoll"))
                return poll(request, scope);
            // Cancels and then drops the run looked up under the caller's scope, answering an
            // empty success body.
            if (c.equalsIgnoreCase("reportsCancel")) {
                ReportRunner.Run r = ReportRunner.get(param(request, "run"), scope);
                ReportRunner.cancel(r);
                ReportRunner.drop(r);
                return Reply.json(new JSONObject());
            }
            if (c.equalsIgnoreCase("reportsValues"))
                return values(request, scope);
            if (c.equalsIgnoreCase("reportsExport"))
                return export(request, scope);
            // Saves a finished run under a token and answers the token plus a link that reopens it
            // through reportsSavedOpen.
            if (c.equalsIgnoreCase("reportsSave")) {
                require(scope, "reports.report.run");
                ReportRunner.Run r = ReportRunner.get(param(request, "run"), scope);
                String token = SavedRuns.save(r);
                JSONObject o = new JSONObject();
                o.put("token", token);
                // A link that opens the saved run.
                o.put("link", ServerStatus.SG("miniURLHost") + ServerStatus.SG("report_prefix")
                        + "WebInterface/Reports/index.html?token=" + token);
                return Reply.json(o);
            }
            // The session is passed on because, when dmz_mode is set, the output is fetched on its
            // behalf.
            if (c.equalsIgnoreCase("reportsSavedOpen"))
                return savedOpen(request, scope, s);

            // The same two methods serve reports and dashboards; the kind string picks the request
            // parameter and the store list.
            if (c.equalsIgnoreCase("reportsDefinitionSave"))
                return definitionSave(request, scope, "definitions");
            if (c.equalsIgnoreCase("reportsDashboardSave"))
                return definitionSave(request, scope, "dashboards");
            if (c.equalsIgnoreCase("reportsDefinitionDelete"))
                return definitionDelete(request, scope, "definitions");
            if (c.equalsIgnoreCase("reportsDashboardDelete"))
                return definitionDelete(request, scope, "dashboards");

            if (c.equalsIgnoreCase("reportsScheduleList"))
                return scheduleList(scope);
            if (c.equalsIgnoreCase("reportsScheduleSave"))
                return scheduleSave(request, scope);
            if (c.equalsIgnoreCase("reportsScheduleDelete"))
                return scheduleDelete(request, scope);
            if (c.equalsIgnoreCase("reportsScheduleTest"))
                return scheduleTest(request, scope);

            if (c.equalsIgnoreCase("reportsAlertList"))
                return alertList(scope);
            if (c.equalsIgnoreCase("reportsAlertSave"))
                return listSave(request, scope, "report_alerts", "alert");
            if (c.equalsIgnoreCase("reportsAlertDelete"))
                return listDelete(request, scope, "report_alerts");
            if (c.equalsIgnoreCase("reportsAlertTest"))
                return alertTest(request, scope);
            if (c.equalsIgnoreCase("reportsExpectationSave"))
                return listSave(request, scope, "report_expectations", "expectation");
            if (c.equalsIgnoreCase("reportsExpectationDelete"))
                return listDelete(request, scope, "report_expectations");

            if (c.equalsIgnoreCase("reportsHealth"))
                return health(scope);
            if (c.equalsIgnoreCase("reportsQueue"))
                return queue(scope);
            if (c.equalsIgnoreCase("reportsQueueCancel"))
                return queueCancel(request, scope);
            if (c.equalsIgnoreCase("reportsAdmin"))
                return admin(request, scope);
            if (c.equalsIgnoreCase("selfActivity"))
                return selfActivity(request, scope, s);
            if (c.equalsIgnoreCase("activityHistory"))
                return activityHistory(request, scope, s);
            return Reply.error("unknown command " + command);
        } catch (Refused e) {
            if (scope != null)
                AuditLog.write("deny", scope.principal.label(), "", command, "refused", e.getMessage(),
                        scope.principal.ip);
            return Reply.error(e.getMessage());
        } catch (Exception e) {
            Log.log("REPORT", 2, e);
            return Reply.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Everything a screen needs to lay itself out: what this account may do, the datasets and
     *  their columns, the definitions, the dashboards. */
    @SuppressWarnings("unchecked")
    static Reply catalog(ReportScope scope) throws Exception {
        // Either permission opens the catalog. When both fail, the run decision's reason is the
        // one reported.
        Decision run = scope.can("reports.report.run");
        Decision dash = scope.can("reports.dashboard.view");
        if (!run.allowed && !dash.allowed)
            throw new Refused("Access denied (" + run.reason + ")");

        JSONObject o = new JSONObject();
        JSONObject can = new JSONObject();
        // The screen gets one boolean per permission from holds, which it can use to show or hide
        // its controls.
        for (String p : new String[]{"reports.report.run", "reports.dashboard.view", "reports.explore.run",
                "reports.export.run", "reports.definition.edit", "reports.schedule.edit", "reports.schedule.run",
                "reports.alert.edit", "reports.data.manage"})
            can.put(p, scope.holds(p));
        for (String p : new String[]{"users.user.view", "jobs.job.view"})
            can.put(p, scope.holds(p));
        can.put("root", scope.root());
        can.put("unscoped", scope.unscoped());
        o.put("can", can);
        // Countries are only known when a geoip key is set.
        o.put("country", !ServerStatus.SG("geoip_access_key").trim().isEmpty());
        o.put("enterprise", Activity.enterprise());
        o.put("tz", ZoneId.systemDefault().getId());
        o.put("backend", Activity.backend());
        // With no store running, the catalog still answers, with running=false, the last error and
        // an empty datasets list.
        ActivityStore st = Activity.store();
        o.put("running", st != null);
        if (st == null)
            o.put("problem", Activity.lastError());

        JSONArray ds = new JSONArray();
        if (st != null)
            for (String name : st.engine().datasets()) {
                Engine.Dataset d = st.engine().dataset(name);
                JSONObject x = new JSONObject();
                x.put("name", name);
                x.put("live", d.live != null);
                // A dataset without a user column cannot be narrowed to the users a scope covers,
                // so it needs unscoped access.
                boolean hasUser = d.col("user") != null;
                x.put("needs_unscoped", !hasUser);
                if (!hasUser && !scope.unscoped())
                    x.put("refused", "your access covers some users only, and " + name + " has no user on its rows");
                JSONArray cols = new JSONArray();
                for (Col col : d.cols) {
                    // SIEM-only columns are never listed; user_tried only for unscoped callers.
                    if (col.siemOnly || col.name.equals("user_tried") && !scope.unscoped())
                        continue;
                    // The password column is only listed for a full administrator.
                    if (col.name.equals("password") && !scope.root())
                        continue;
                    // Each listed column gives its name, type and format, plus a caseless flag
                    // only when that is set.
                    JSONObject cj = new JSONObject();
                    cj.put("name", col.name);
                    cj.put("type", String.valueOf(col.type));
                    cj.put("format", Engine.format(col));
                    if (col.caseless)
                        cj.put("caseless", Boolean.TRUE);
                    cols.add(cj);
                }
                x.put("columns", cols);
                ds.add(x);
            }
        o.put("datasets", ds);

        JSONArray defs = new JSONArray();
        // A definition is listed only if ReportStore.visible allows it and, when its summary is
        // marked root, only to a full administrator.
        for (JSONObject d : ReportStore.reports()) {
            if (!ReportStore.visible(d, scope))
                continue;
            JSONObject sum = ReportStore.summary(d);
            // A report marked root is only listed for a full administrator.
            if (Boolean.TRUE.equals(sum.get("root")) && !scope.root())
                continue;
            defs.add(sum);
        }
        o.put("reports", defs);
        JSONArray dashes = new JSONArray();
        // Dashboards are filtered by visibility alone and listed whole, not summarised.
        for (JSONObject d : ReportStore.dashboards())
            if (ReportStore.visible(d, scope))
                dashes.add(d);
        o.put("dashboards", dashes);
        // The built-in load error is shown to a full administrator only.
        if (ReportStore.builtinError() != null && scope.root())
            o.put("builtin_error", ReportStore.builtinError());
        return Reply.json(o);
    }

    /**
     * Either reports.report.run or reports.dashboard.view suffices. When both fail, the refusal
     * carries the dashboard decision's reason.
     */
    static Reply definitionGet(Properties request, ReportScope scope) throws Exception {
        Decision d = scope.can("reports.report.run");
        if (!d.allowed)
            d = scope.can("reports.dashboard.view");
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
        JSONObject def = ReportStore.report(param(request, "id"));
        // Tries the id as given, then as a legacy name.
        if (def == null)
            def = ReportStore.byLegacy(param(request, "id"));
        // A report the caller may not see gets the same answer as one that does not exist.
        if (def == null || !ReportStore.visible(def, scope))
            throw new Exception("no such report");
        // The root flag is compared as the string "true", so both a boolean true and the string
        // "true" mark a report as root-only.
        Object access = def.get("access");
        if (access instanceof Map && "true".equals(String.valueOf(((Map<?, ?>) access).get("root")))
                && !scope.root())
            throw new Refused("this report needs full administrator access");
        JSONObject o = new JSONObject();
        o.put("definition", def);
        return Reply.json(o);
    }

    /** Waits briefly (up to ten seconds, 300 ms by default) for a started run, then answers its state. */
    static Reply started(ReportRunner.Run r, Properties request) throws Exception {
        // The wait parameter is clamped to 0..10000 ms; a missing or non-numeric one keeps 300.
        // For example, wait=50000 gives 10000 and wait=-5 gives 0.
        long wait = 300;
        try {
            wait = Math.max(0, Math.min(10000, Long.parseLong(param(request, "wait"))));
        } catch (NumberFormatException ignored) {
        }
        // Answers the run's state whether or not it finished within the wait; the client polls for
        // the rest.
        ReportRunner.await(r, wait);
        return Reply.json(r.toJson(true));
    }

    @SuppressWarnings("unchecked")
    static Reply run(Properties request, ReportScope scope) throws Exception {
        // A dashboard parameter takes precedence: the report and definition parameters are then
        // ignored.
        String dash = param(request, "dashboard");
        if (!dash.isEmpty()) {
            JSONObject d = ReportStore.dashboard(dash);
            if (d == null)
                throw new Exception("no such dashboard");
            return started(ReportRunner.startDashboard(d, values(request), tz(request), scope), request);
        }
        String id = param(request, "report");
        JSONObject def;
        // A definition in the request is an ad-hoc report, which needs explore permission and
        // validation before it runs.
        if (!param(request, "definition").isEmpty()) {
            require(scope, "reports.explore.run");
            def = parseObject(param(request, "definition"), "the definition");
            // An ad-hoc definition is the caller's alone.
            String why = ReportStore.validateReport(def);
            if (why != null)
                throw new Exception(why);
            // Whatever the request said, the builtin flag is dropped and the definition is made
            // private and owned by the caller.
            def.remove("builtin");
            def.put("private", "true");
            def.put("owner", scope.owner());
        } else {
            def = ReportStore.report(id);
            // Fall back to the report's legacy name.
            if (def == null)
                def = ReportStore.byLegacy(id);
            if (def == null)
                throw new Exception("no such report: " + id);
        }
        return started(ReportRunner.start(def, values(request), tz(request), scope, false,
                param(request, "panels")), request);
    }

    @SuppressWarnings("unchecked")
    static Reply query(Properties request, ReportScope scope) throws Exception {
        require(scope, "reports.explore.run");
        Query q = Query.parse(param(request, "query"));
        q.unlimited = false; // an interactive query is always limited
        return started(ReportRunner.startQuery(q, param(request, "viz"), scope), request);
    }

    @SuppressWarnings("unchecked")
    static Reply poll(Properties request, ReportScope scope) throws Exception {
        // The run is looked up under the caller's scope before either a page or a state is
        // answered.
        ReportRunner.Run r = ReportRunner.get(param(request, "run"), scope);
        // A panel's next page of rows, by cursor.
        String panel = param(request, "panel");
        if (!panel.isEmpty()) {
            // The page size defaults to 200 when the limit parameter is absent or not a number; it
            // is not clamped here.
            int limit = 200;
            try {
                limit = Integer.parseInt(param(request, "limit"));
            } catch (NumberFormatException ignored) {
            }
            QueryResult page = ReportRunner.page(r, panel, param(request, "cursor"), limit);
            JSONObject o = new JSONObject();
            o.put("run", r.id);
            o.put("panel", panel);
            o.put("result", page.toJson());
            return Reply.json(o);
        }
        // Otherwise wait up to ten seconds for the run and answer its state.
        long wait = 0;
        try {
            wait = Math.max(0, Math.min(10000, Long.parseLong(param(request, "wait"))));
        } catch (NumberFormatException ignored) {
        }
        ReportRunner.await(r, wait);
        return Reply.json(r.toJson(true));
    }

    /** The distinct values of a column with their counts, from the rows the caller may read,
     *  for a parameter picker. */
    @SuppressWarnings("unchecked")
    static Reply values(Properties request, ReportScope scope) throws Exception {
        // Either explore or run permission suffices, checked in that order. The last decision's
        // reason is reported.
        Decision d = scope.can("reports.explore.run");
        if (!d.allowed)
            d = scope.can("reports.report.run");
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
        String dataset = param(request, "dataset");
        String col = param(request, "col");
        String prefix = param(request, "prefix");
        if (dataset.isEmpty())
            dataset = "activity";
        // The column name must be 1 to 64 characters of lowercase letters, digits and underscores,
        // so "User" or an empty name is rejected before any query is built.
        if (!col.matches("[a-z0-9_]{1,64}"))
            throw new Exception("not a column: " + col);

        // Counted over a bounded range, the last 90 days unless one is given.
        JSONObject q = new JSONObject();
        q.put("dataset", dataset);
        String range = param(request, "range");
        // The range is resolved against the current time in the request's zone.
        ReportParams.Range rr = ReportParams.range(range.isEmpty() ? "last_90_days" : range, tz(request),
                System.currentTimeMillis());
        q.put("from", rr.from);
        q.put("to", rr.to);
        JSONArray fs = new JSONArray();
        // With a prefix, only values starting with it are counted, as for typing ahead in a
        // picker.
        if (!prefix.isEmpty()) {
            JSONObject f = new JSONObject();
            f.put("col", col);
            f.put("op", "starts");
            f.put("value", prefix);
            fs.add(f);
        }
        q.put("filters", fs);
        // The query groups by the one column, orders by count and keeps 50 groups, so the picker
        // gets the 50 most frequent values.
        JSONArray g = new JSONArray();
        JSONObject gc = new JSONObject();
        gc.put("col", col);
        g.add(gc);
        q.put("group", g);
        JSONArray order = new JSONArray();
        JSONObject ob = new JSONObject();
        ob.put("by", "count");
        order.add(ob);
        q.put("order", order);
        q.put("limit", 50L);
        Query query = Query.from(q);
        // A caller holding reports.explore.run is narrowed to that permission's scope; otherwise
        // the whole scope is used. The same scope is set on the query and passed to run.
        ReportScope s = scope.holds("reports.explore.run") ? scope.with("reports.explore.run") : scope;
        query.scope = s;
        QueryResult r = ReportRunner.store().engine().run(query, s);

        JSONArray vals = new JSONArray();
        JSONArray counts = new JSONArray();
        // Null or empty values are skipped. counts stays aligned with values index by index,
        // taking null when a row has no second cell.
        for (Object[] row : r.rows)
            if (row[0] != null && !String.valueOf(row[0]).isEmpty()) {
                vals.add(row[0]);
                counts.add(row.length > 1 ? row[1] : null);
            }
        JSONObject o = new JSONObject();
        o.put("values", vals);
        o.put("counts", counts);
        return Reply.json(o);
    }

    @SuppressWarnings("unchecked")
    static Reply export(Properties request, ReportScope scope) throws Exception {
        // Waits up to 120000 ms (two minutes) for the run and fails if it is still not done.
        require(scope, "reports.report.run");
        ReportRunner.Run r = ReportRunner.get(param(request, "run"), scope);
        ReportRunner.await(r, 120000);
        if (!r.done())
            throw new Exception("the run has not finished");
        String format = param(request, "format").toLowerCase(Locale.ROOT);
        if (format.isEmpty())
            format = "csv";
        // Without export permission, an export holds at most 5000 rows. With it, the
        // report_export_max_rows preference applies, 5000000 by default and never below 1.
        long max = 5000;
        if (scope.holds("reports.export.run"))
            max = Math.max(1, ReportRunner.intPref("report_export_max_rows", 5000000));
        return file(r, format, param(request, "panel"), max);
    }

    static Reply file(ReportRunner.Run r, String format, String panel, long max) throws Exception {
        // The suffix is the requested format, so each export gets its own temporary file.
        File f = File.createTempFile("crushmft_report_", "." + format);
        String type = format;
        try (OutputStream out = new FileOutputStream(f)) {
            switch (format) {
                case "csv":
                    // csvOrZip may answer a different type, which then decides the content type
                    // and the file name's extension. Every other format keeps its own name as the
                    // type.
                    type = ReportOutput.csvOrZip(r, panel, out, max);
                    break;
                case "xlsx":
                    ReportOutput.xlsx(r, panel, out, max);
                    break;
                case "html":
                    ReportOutput.html(r, out);
                    break;
                case "pdf":
                    ReportOutput.pdf(r, out);
                    break;
                case "json":
                    ReportOutput.json(r, out, max);
                    break;
                default:
                    throw new Exception("unknown format " + format);
            }
        } catch (Exception e) {
            // A partial file is deleted before the error is rethrown, so a failed export leaves no
            // temporary file behind.
            f.delete();
            throw e;
        }
        Reply rep = new Reply();
        rep.file = f;
        rep.contentType = ReportOutput.contentType(type);
        // The name comes from the run's title through ReportOutput.fileName, plus the type as
        // extension.
        rep.fileName = ReportOutput.fileName(r.title) + "." + type;
        // HTML and JSON are sent with attachment cleared; every other format is sent as a
        // download.
        rep.attachment = !format.equals("html") && !format.equals("json");
        return rep;
    }

    // <editor-fold desc="Saved runs">

    /** Reopens a saved run by its token. On a DMZ node the output is fetched from the internal
     *  server; an unknown token is answered after a short delay. */
    static Reply savedOpen(Properties request, ReportScope scope, SessionCrush s) throws Exception {
        // The token may arrive as token or as report_token.
        String token = param(request, "token");
        if (token.isEmpty())
            token = param(request, "report_token");
        // An absent format means json.
        String format = param(request, "format").toLowerCase(Locale.ROOT);
        if (format.isEmpty())
            format = "json";
        if (com.branevik.client.Common.dmz_mode) {
            // The token is first looked up locally. An unknown one waits one second, so that
            // guessing tokens is slow.
            if (SavedRuns.file(token) == null) {
                Thread.sleep(1000);
                return Reply.error("No such report");
            }
            Object[] got = SavedRuns.dmzFetch(s, token, format);
            Reply rep = new Reply();
            // The fetched pair is read as content type, then bytes.
            rep.contentType = String.valueOf(got[0]);
            rep.bytes = (byte[]) got[1];
            // JSON output is also decoded as UTF-8 into json.
            if (rep.contentType.indexOf("json") >= 0)
                rep.json = new String(rep.bytes, "UTF8");
            rep.fileName = "report." + format;
            rep.attachment = !format.equals("html") && !format.equals("json");
            return rep;
        }
        // On the internal server, the token is reopened under the caller's scope, and null means
        // no such report.
        ReportRunner.Run r = SavedRuns.open(token, scope);
        if (r == null)
            return Reply.error("No such report");
        if (format.equals("json")) {
            // The JSON answer has the same shape as a live run's, with saved=true added.
            JSONObject o = r.toJson(true);
            o.put("saved", Boolean.TRUE);
            return Reply.json(o);
        }
        // A saved run exports at most 5000 rows.
        return file(r, format, param(request, "panel"), 5000);
    }

    // </editor-fold>

    // <editor-fold desc="Definitions and dashboards">

    @SuppressWarnings("unchecked")
    static Reply definitionSave(Properties request, ReportScope scope, String kind) throws Exception {
        // The request parameter and the message name follow the kind: "definition" for
        // definitions, "dashboard" otherwise.
        JSONObject o = parseObject(
                param(request, kind.equals("definitions") ? "definition" : "dashboard"),
                "the " + (kind.equals("definitions") ? "definition" : "dashboard"));
        boolean priv = "true".equals(String.valueOf(o.get("private")));
        // The id in the body looks up the stored entry, which decides both the built-in rule and
        // ownership below.
        JSONObject existing = kind.equals("definitions") ? ReportStore.report(String.valueOf(o.get("id"))) : ReportStore.dashboard(String.valueOf(o.get("id")));
        if (ReportStore.isBuiltin(existing))
            throw new Exception("a built-in cannot be changed: save it under another id");
        // A private save that stays with its owner needs reports.explore.run; anything else needs
        // reports.definition.edit. Ownership is judged on the stored report, not on what the
        // request claims, so naming someone else's id as private does not lower the bar.
        boolean mineBefore = existing == null || ("true".equals(String.valueOf(existing.get("private")))
                && scope.owner().equalsIgnoreCase(String.valueOf(existing.get("owner"))));
        // For example, a new private report or an edit of the caller's own private one needs
        // explore permission. Saving anything as shared, or touching another owner's report, needs
        // definition.edit.
        if (priv && mineBefore)
            require(scope, "reports.explore.run");
        else
            require(scope, "reports.definition.edit");
        // Only a full administrator may save a report marked root.
        if (o.get("access") instanceof Map
                && "true".equals(String.valueOf(((Map<?, ?>) o.get("access")).get("root"))) && !scope.root())
            throw new Refused("only a full administrator may save a report marked root");
        // A shared report keeps its existing owner; otherwise the caller owns it.
        o.put("owner", existing != null && existing.get("owner") != null && !priv ? existing.get("owner") : scope.owner());
        // Stamped before validation, so the validator sees the final owner and modification
        // fields.
        o.put("modified", System.currentTimeMillis());
        o.put("modified_by", scope.owner());
        // Reports and dashboards have separate validators, and a non-null answer is the reason for
        // rejection.
        String why = kind.equals("definitions") ? ReportStore.validateReport(o) : ReportStore.validateDashboard(o);
        if (why != null)
            throw new Exception(why);
        // Saved only after every permission and validation check has passed.
        ReportStore.save(kind, o, true);
        JSONObject out = new JSONObject();
        // The reply carries the id as saved, so the client can reload it.
        out.put("id", o.get("id"));
        return Reply.json(out);
    }

    @SuppressWarnings("unchecked")
    static Reply definitionDelete(Properties request, ReportScope scope, String kind) throws Exception {
        // The entry must exist and not be built in before any permission is checked.
        String id = param(request, "id");
        JSONObject existing = kind.equals("definitions") ? ReportStore.report(id) : ReportStore.dashboard(id);
        if (existing == null)
            throw new Exception("no such " + (kind.equals("definitions") ? "report" : "dashboard"));
        if (ReportStore.isBuiltin(existing))
            throw new Exception("a built-in cannot be deleted");
        // Only a private entry owned by the caller can be deleted with explore permission; every
        // other delete needs definition.edit.
        boolean mine = "true".equals(String.valueOf(existing.get("private")))
                && scope.owner().equalsIgnoreCase(String.valueOf(existing.get("owner")));
        require(scope, mine ? "reports.explore.run" : "reports.definition.edit");
        ReportStore.delete(kind, id, true);
        return Reply.json(new JSONObject());
    }

    // </editor-fold>

    // <editor-fold desc="Schedules and alerts">

    @SuppressWarnings("unchecked")
    static JSONObject toJson(Properties p) {
        // Converts nested Properties and Vectors recursively for the JSON answer. Vector elements
        // that are Properties are converted, and anything else is copied as it is.
        JSONObject o = new JSONObject();
        Enumeration<?> e = p.keys();
        while (e.hasMoreElements()) {
            String k = String.valueOf(e.nextElement());
            Object v = p.get(k);
            if (v instanceof Properties)
                o.put(k, toJson((Properties) v));
            else if (v instanceof Vector) {
                JSONArray a = new JSONArray();
                for (Object x : (Vector<?>) v)
                    a.add(x instanceof Properties ? toJson((Properties) x) : x);
                o.put(k, a);
            } else
                o.put(k, v);
        }
        return o;
    }

    /**
     * The inverse of toJson, used for request bodies. Null values are dropped and scalars are
     * stringified, so 5 becomes "5" and true becomes "true". Objects become Properties and arrays
     * become Vectors.
     */
    static Properties fromJson(Map<?, ?> m) {
        Properties p = new Properties();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Object v = e.getValue();
            if (v == null)
                continue;
            if (v instanceof Map)
                p.put(String.valueOf(e.getKey()), fromJson((Map<?, ?>) v));
            else if (v instanceof List) {
                Vector vv = new Vector();
                for (Object x : (List<?>) v)
                    vv.addElement(x instanceof Map ? fromJson((Map<?, ?>) x)
                            : String.valueOf(x));
                p.put(String.valueOf(e.getKey()), vv);
            } else
                p.put(String.valueOf(e.getKey()), String.valueOf(v));
        }
        return p;
    }

    /**
     * Compares run_as with the caller's owner name case-insensitively. A schedule without run_as
     * is nobody's.
     */
    static boolean mine(Properties p, ReportScope scope) {
        return scope.owner().equalsIgnoreCase(p.getProperty("run_as", ""));
    }

    @SuppressWarnings("unchecked")
    static Reply scheduleList(ReportScope scope) throws Exception {
        Decision d = scope.can("reports.schedule.run");
        if (!d.allowed)
            d = scope.can("reports.schedule.edit");
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
        boolean all = scope.root() || scope.holds("reports.schedule.edit");
        JSONArray a = new JSONArray();
        Vector v = ReportSchedules.list();
        // The list is read under a lock on its Vector, the same lock scheduleSave and
        // scheduleDelete take to change it.
        synchronized (v) {
            for (Object o : v)
                if (o instanceof Properties && (all || mine((Properties) o, scope)))
                    a.add(toJson((Properties) o));
        }
        JSONObject o = new JSONObject();
        o.put("schedules", a);
        // The names of the schedules carried over from v11.
        JSONArray old = new JSONArray();
        // The names from the reportSchedules_v11 setting are only shown to callers who see all
        // schedules.
        Object v11 = ServerStatus.thisObj.server_settings.get("reportSchedules_v11");
        if (v11 instanceof Vector && all)
            for (Object x : (Vector<?>) v11)
                if (x instanceof Properties)
                    old.add(((Properties) x).getProperty("scheduleName", ""));
        o.put("converted_from_v11", old);
        return Reply.json(o);
    }

    /**
     * A full administrator skips both checks. Otherwise, delivery to a folder is checked against
     * the storage scope and delivery to a job against the job permission.
     */
    static void checkOutputs(Properties p, ReportScope scope) throws Exception {
        if (scope.root())
            return;
        if (p.getProperty("deliver_folder", "").equals("true")) {
            String folder = p.getProperty("folder", "");
            // A trailing slash is added before canonicalising, so "/out" is checked as the folder
            // "/out/".
            Decision d = Authz.can(scope.principal, "reports.schedule.edit",
                    Target.path(
                            Scope.canonical(folder.endsWith("/") ? folder : folder + "/")));
            if (!d.allowed)
                throw new Refused("the folder is outside your storage scope (" + d.reason + ")");
        }
        if (p.getProperty("deliver_job", "").equals("true")) {
            Decision d = Authz.can(scope.principal, "jobs.job.run",
                    Target.job(p.getProperty("job", "")));
            if (!d.allowed)
                throw new Refused("you may not start that job (" + d.reason + ")");
        }
    }

    @SuppressWarnings("unchecked")
    static Reply scheduleSave(Properties request, ReportScope scope) throws Exception {
        // Everything up to checkOutputs is validated before the lock is taken, so a bad schedule
        // never touches the list.
        require(scope, "reports.schedule.edit");
        JSONObject j = parseObject(param(request, "schedule"), "the schedule");
        Properties p = fromJson(j);
        if (p.getProperty("name", "").trim().isEmpty())
            throw new Exception("the schedule needs a name");
        // A schedule must name a report by its current id; unlike run, legacy names are not tried.
        JSONObject def = ReportStore.report(p.getProperty("report", ""));
        if (def == null)
            throw new Exception("no such report: " + p.getProperty("report", ""));
        // Checked now, so that a bad report fails at save time rather than at a run.
        ReportRunner.check(def, scope);
        // every defaults to daily when absent.
        String every = p.getProperty("every", "daily");
        if (!every.equals("minutes") && !every.equals("daily") && !every.equals("weekly")
                && !every.equals("monthly"))
            throw new Exception("every is minutes, daily, weekly or monthly");
        // Formats default to html. Entries are trimmed and blanks skipped, so "html, pdf" is
        // accepted, while "html,doc" fails on "doc".
        for (String f : p.getProperty("formats", "html").split(","))
            if (!f.trim().isEmpty() && !f.trim().matches("html|pdf|csv|xlsx|json"))
                throw new Exception("unknown format " + f);
        Map<String, String> pv = ReportSchedules.params(p);
        // Parameters resolve in the schedule's own zone (UTC by default); a bad one fails at save.
        ReportParams.resolve(def, pv, p.getProperty("tz", "UTC"), System.currentTimeMillis());
        checkOutputs(p, scope);

        // The lookup and replacement happen under the same lock, so a concurrent save cannot slip
        // between them.
        Vector v = ReportSchedules.list();
        synchronized (v) {
            // A blank id means a new schedule. An id that finds nothing is also treated as new and
            // replaced below.
            Properties old = p.getProperty("id", "").isEmpty() ? null
                    : ReportSchedules.find(p.getProperty("id"));
            // A schedule converted from v11 runs as @system; only a full administrator may change it.
            if (old != null && !mine(old, scope) && !scope.root() && old.getProperty("run_as", "").equals("@system"))
                throw new Refused("only a full administrator may change a schedule converted from v11");
            // A fresh id is given whenever nothing was found, even when the request carried an id.
            if (old == null)
                p.put("id", ReportRunner.newId());
            // A root caller keeps the system identity; anyone else makes the schedule run as themselves.
            if (old != null && old.getProperty("run_as", "").equals("@system") && scope.root())
                p.put("run_as", "@system");
            else
                p.putAll(scope.runAsInfo());
            // The anchor defaults to today's epoch day in the server's default zone.
            if (p.getProperty("anchor", "").isEmpty())
                p.put("anchor", String.valueOf(LocalDate.now().toEpochDay()));
            // A changed schedule has its next run worked out afresh.
            p.put("next_run", "0");
            // The old entry is removed and the new one appended, so an edited schedule moves to
            // the end of the list.
            if (old != null)
                v.remove(old);
            v.addElement(p);
        }
        // Settings are saved after the lock is released.
        ServerStatus.thisObj.save_server_settings(false);
        JSONObject o = new JSONObject();
        o.put("id", p.getProperty("id"));
        // The next run is computed for the reply from the stored properties, whose next_run was
        // reset to 0.
        o.put("next_run", ReportSchedules.next(p, System.currentTimeMillis()));
        return Reply.json(o);
    }

    @SuppressWarnings("unchecked")
    static Reply scheduleDelete(Properties request, ReportScope scope) throws Exception {
        require(scope, "reports.schedule.edit");
        Properties p = ReportSchedules.find(param(request, "id"));
        if (p == null)
            throw new Exception("no such schedule");
        // A schedule that runs as @system is only deleted by a full administrator.
        if (p.getProperty("run_as", "").equals("@system") && !scope.root())
            throw new Refused("only a full administrator may delete a schedule converted from v11");
        Vector v = ReportSchedules.list();
        synchronized (v) {
            v.remove(p);
        }
        ServerStatus.thisObj.save_server_settings(false);
        return Reply.json(new JSONObject());
    }

    @SuppressWarnings("unchecked")
    static Reply scheduleTest(Properties request, ReportScope scope) throws Exception {
        // Needs schedule.run, and the schedule must run as the caller unless the caller is root or
        // holds schedule.edit.
        require(scope, "reports.schedule.run");
        Properties p = ReportSchedules.find(param(request, "id"));
        if (p == null)
            throw new Exception("no such schedule");
        // Runs it once, now.
        if (!mine(p, scope) && !scope.root() && !scope.holds("reports.schedule.edit"))
            throw new Refused("not your schedule");
        // The delivery targets are checked against the caller before the schedule runs.
        checkOutputs(p, scope);
        // Runs the stored schedule at once and answers its result text.
        String result = ReportSchedules.runNow(p);
        JSONObject o = new JSONObject();
        o.put("result", result);
        return Reply.json(o);
    }

    @SuppressWarnings("unchecked")
    static Reply alertList(ReportScope scope) throws Exception {
        // Both lists are answered together, under keys stripped of their "report_" prefix:
        // "alerts" and "expectations".
        require(scope, "reports.alert.edit");
        JSONObject o = new JSONObject();
        for (String k : new String[]{"report_alerts", "report_expectations"}) {
            JSONArray a = new JSONArray();
            Object v = ServerStatus.thisObj.server_settings.get(k);
            if (v instanceof Vector)
                for (Object x : (Vector<?>) v)
                    if (x instanceof Properties)
                        a.add(toJson((Properties) x));
            o.put(k.substring("report_".length()), a);
        }
        // A failed history lookup is logged at level 1, and the list is still answered, without
        // histories.
        try {
            slaHistory((JSONArray) o.get("expectations"), scope);
        } catch (Exception e) {
            Log.log("REPORT", 1, "REPORT: the last results of expected files: " + e.getMessage());
        }
        return Reply.json(o);
    }

    /** Adds to each expectation the last ten results seen in the sla dataset over the last 90 days,
     *  read in one query for the whole list. An expectation with no results gets an empty history. */
    @SuppressWarnings("unchecked")
    static void slaHistory(JSONArray expectations, ReportScope scope) throws Exception {
        // Nothing is queried when there is no list, no named expectation or no running store.
        if (expectations == null || expectations.isEmpty() || Activity.store() == null)
            return;
        JSONArray names = new JSONArray();
        for (Object x : expectations)
            if (x instanceof Map && ((Map<?, ?>) x).get("name") != null)
                names.add(String.valueOf(((Map<?, ?>) x).get("name")));
        if (names.isEmpty())
            return;
        long now = System.currentTimeMillis();
        JSONObject q = new JSONObject();
        q.put("dataset", "sla");
        // 90L keeps the product in long: 90 × 86400000 = 7,776,000,000 ms, which would overflow an
        // int. The upper bound is one millisecond past now.
        q.put("from", now - 90L * 86400000);
        q.put("to", now + 1);
        JSONArray cols = new JSONArray();
        for (String c : new String[]{"expectation", "due", "status"})
            cols.add(c);
        q.put("columns", cols);
        JSONArray fs = new JSONArray();
        JSONObject f = new JSONObject();
        f.put("col", "expectation");
        f.put("op", "in");
        f.put("values", names);
        fs.add(f);
        q.put("filters", fs);
        // Forty rows per expectation, at most 5000.
        q.put("limit", (long) Math.min(5000, 40 * names.size()));
        Query query = Query.from(q);
        query.scope = scope;
        QueryResult r = ReportRunner.store().engine().run(query, scope);
        // The same due time can appear more than once: keep the first row seen for it.
        Map<String, TreeMap<Long, String>> by = new HashMap<>();
        for (Object[] row : r.rows) {
            String name = String.valueOf(row[0]);
            long due = row[1] instanceof Number ? ((Number) row[1]).longValue() : 0;
            TreeMap<Long, String> m = by.computeIfAbsent(name, k -> new TreeMap<>());
            if (!m.containsKey(due))
                m.put(due, row[2] == null ? "" : String.valueOf(row[2]));
        }
        for (Object x : expectations) {
            // Only JSONObject entries get a history, which covers every entry toJson produced.
            if (!(x instanceof JSONObject))
                continue;
            JSONObject e = (JSONObject) x;
            TreeMap<Long, String> m = by.get(String.valueOf(e.get("name")));
            JSONArray h = new JSONArray();
            if (m != null) {
                List<Map.Entry<Long, String>> all = new ArrayList<>(m.entrySet());
                // The ten latest dues in ascending order: with 15 dues, entries 5 to 14 are kept.
                for (Map.Entry<Long, String> me : all.subList(Math.max(0, all.size() - 10), all.size())) {
                    JSONObject one = new JSONObject();
                    one.put("due", me.getKey());
                    one.put("status", me.getValue());
                    h.add(one);
                }
            }
            e.put("history", h);
        }
    }

    @SuppressWarnings("unchecked")
    static Vector prefList(String key) {
        Object o = ServerStatus.thisObj.server_settings.get(key);
        if (o instanceof Vector)
            return (Vector) o;
        Vector v = new Vector();
        ServerStatus.thisObj.server_settings.put(key, v);
        return v;
    }

    @SuppressWarnings("unchecked")
    static Reply listSave(Properties request, ReportScope scope, String key, String what) throws Exception {
        require(scope, "reports.alert.edit");
        Properties p = fromJson(parseObject(param(request, what), "the " + what));
        if (p.getProperty("name", "").trim().isEmpty())
            throw new Exception("the " + what + " needs a name");
        String why = what.equals("alert") ? ReportAlerts.validate(p, scope) : Expectations.validate(p, scope);
        if (why != null)
            throw new Exception(why);
        Vector v = prefList(key);
        synchronized (v) {
            Properties old = null;
            // An absent id in the request defaults to "-", so it never matches a stored entry that
            // has no id. When ids repeat, the last match wins.
            for (Object o : v)
                if (o instanceof Properties && ((Properties) o).getProperty("id", "").equals(p.getProperty("id", "-")))
                    old = (Properties) o;
            // A new entry gets a fresh id. A replaced one is removed, and its replacement is
            // appended at the end.
            if (old == null)
                p.put("id", ReportRunner.newId());
            else
                v.remove(old);
            // An expectation keeps its active_since while its deadline, weekdays and zone are
            // unchanged; otherwise it starts counting from now.
            if (what.equals("expectation")) {
                boolean same_schedule = old != null
                        && old.getProperty("deadline", "").equals(p.getProperty("deadline", ""))
                        && old.getProperty("weekdays", "").equals(p.getProperty("weekdays", ""))
                        && old.getProperty("tz", "").equals(p.getProperty("tz", ""));
                // For example, changing only an expectation's name keeps its active_since.
                // Changing its deadline, weekdays or zone, or saving a new one, sets active_since
                // to now.
                p.put("active_since", same_schedule && !old.getProperty("active_since", "").equals("")
                        ? old.getProperty("active_since")
                        : String.valueOf(System.currentTimeMillis()));
            }
            // Applied last, so the keys runAsInfo returns override any sent in the request.
            p.putAll(scope.runAsInfo());
            v.addElement(p);
        }
        ServerStatus.thisObj.save_server_settings(false);
        JSONObject o = new JSONObject();
        o.put("id", p.getProperty("id"));
        return Reply.json(o);
    }

    @SuppressWarnings("unchecked")
    static Reply listDelete(Properties request, ReportScope scope, String key) throws Exception {
        require(scope, "reports.alert.edit");
        Vector v = prefList(key);
        boolean found = false;
        synchronized (v) {
            for (int x = v.size() - 1; x >= 0; x--)
                if (v.elementAt(x) instanceof Properties
                        && ((Properties) v.elementAt(x)).getProperty("id", "").equals(param(request, "id"))) {
                    v.removeElementAt(x);
                    found = true;
                }
        }
        // Nothing is saved when no entry matched.
        if (!found)
            throw new Exception("not found");
        ServerStatus.thisObj.save_server_settings(false);
        return Reply.json(new JSONObject());
    }

    @SuppressWarnings("unchecked")
    static Reply alertTest(Properties request, ReportScope scope) throws Exception {
        require(scope, "reports.alert.edit");
        Properties p = fromJson(parseObject(param(request, "alert"), "the alert"));
        String why = ReportAlerts.validate(p, scope);
        if (why != null)
            throw new Exception(why);
        long now = System.currentTimeMillis();
        // The current evaluation is answered, with the result of replay called with 7 added under
        // "week".
        JSONObject o = ReportAlerts.evaluate(p, scope, now);
        o.put("week", ReportAlerts.replay(p, scope, now, 7));
        return Reply.json(o);
    }

    // </editor-fold>

    @SuppressWarnings("unchecked")
    static Reply queue(ReportScope scope) throws Exception {
        // Either run or dashboard-view permission lets a caller see the queue as
        // ReportRunner.queue shapes it for this scope.
        Decision d = scope.can("reports.report.run");
        if (!d.allowed)
            d = scope.can("reports.dashboard.view");
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
        return Reply.json(ReportRunner.queue(scope));
    }

    @SuppressWarnings("unchecked")
    static Reply queueCancel(Properties request, ReportScope scope) throws Exception {
        Decision d = scope.can("reports.report.run");
        if (!d.allowed)
            d = scope.can("reports.dashboard.view");
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
        String id = param(request, "id");
        // The cancel itself is judged by ReportRunner under the caller's scope, and the answer
        // names what was cancelled.
        String what = ReportRunner.cancelFromQueue(id, scope);
        // Every cancel is written to the server log, whoever made it.
        Log.log("SERVER", 0, "REPORT: " + scope.owner() + " cancelled " + what + " from the report queue.");
        // Only a queue manager's cancel is written to the audit log.
        if (ReportRunner.queueManager(scope))
            AuditLog.write("allow", scope.principal.label(), "reports.data.manage",
                    "reportsQueueCancel", "ok", what, scope.principal.ip);
        JSONObject o = new JSONObject();
        o.put("cancelled", what);
        return Reply.json(o);
    }

    @SuppressWarnings("unchecked")
    static Reply health(ReportScope scope) throws Exception {
        require(scope, "reports.dashboard.view");
        JSONObject o = new JSONObject();
        // Map values from the status are wrapped as JSONObjects; other values are copied as they
        // are.
        Map<String, Object> status = Activity.status();
        for (Map.Entry<String, Object> e : status.entrySet())
            o.put(e.getKey(), e.getValue() instanceof Map ? new JSONObject((Map) e.getValue()) : e.getValue());
        o.put("runs", (long) ReportRunner.running());
        ActivityStore st = Activity.store();
        // The store section is only present while a store is running.
        if (st != null) {
            StoreHealth h = st.health();
            JSONObject hj = new JSONObject();
            hj.put("running", h.running);
            hj.put("backend", h.backend);
            hj.put("node", (long) h.node);
            hj.put("queued", (long) h.queued);
            hj.put("written", h.written);
            hj.put("dropped", h.dropped);
            hj.put("drop_reasons", new JSONObject(h.dropReasons));
            hj.put("last_flush", h.lastFlush);
            hj.put("last_seal", h.lastSeal);
            hj.put("journal_bytes", h.journalBytes);
            hj.put("journal_files", (long) h.journalFiles);
            hj.put("memory_rows", h.memRows);
            hj.put("disk_free", h.diskFree);
            hj.put("running_queries", (long) h.runningQueries);
            hj.put("sql_behind_ms", h.sqlBehind);
            hj.put("sql_oldest_unshipped", h.sqlOldestUnshipped);
            hj.put("sql_error", h.sqlError);
            hj.put("last_error", h.lastError);
            hj.put("last_error_time", h.lastErrorTime);
            JSONArray streams = new JSONArray();
            long total = 0;
            // Each stream's array holds, in order, segment bytes, rollup bytes, oldest, newest,
            // rows and recent rows. The total adds both byte counts: streams of 100+20 and 50+0
            // give 170.
            for (Map.Entry<String, Object[]> e : h.streams.entrySet()) {
                Object[] v = e.getValue();
                JSONObject sj = new JSONObject();
                sj.put("stream", e.getKey());
                sj.put("segment_bytes", v[0]);
                sj.put("rollup_bytes", v[1]);
                sj.put("oldest", v[2]);
                sj.put("newest", v[3]);
                sj.put("rows", v[4]);
                sj.put("recent_rows", v[5]);
                total += ((Number) v[0]).longValue() + ((Number) v[1]).longValue();
                streams.add(sj);
            }
            hj.put("streams", streams);
            hj.put("bytes_total", total);
            JSONArray nodes = new JSONArray();
            for (Map.Entry<Integer, Long> e : h.nodes.entrySet()) {
                JSONObject nj = new JSONObject();
                nj.put("node", e.getKey().longValue());
                // A newest id of 0 or less is answered as 0; any other id is turned into its time.
                nj.put("newest", e.getValue().longValue() > 0 ? ActivityStore.idTime(e.getValue().longValue()) : 0L);
                nodes.add(nj);
            }
            hj.put("nodes", nodes);
            JSONArray problems = new JSONArray();
            problems.addAll(h.problems);
            hj.put("problems", problems);
            // A failure reading chain heads is ignored, so the rest of the health answer is still
            // sent.
            if (st.files() != null)
                try {
                    hj.put("chain_heads", new JSONObject(st.files().chainHeads()));
                } catch (Exception ignored) {
                }
            o.put("store", hj);
        }
        // Tells the screen whether to offer the admin actions, which need reports.data.manage.
        o.put("can_manage", scope.holds("reports.data.manage"));
        // The v11 import state, whether or not a store is running.
        o.put("import", V11Import.state());
        return Reply.json(o);
    }

    static Reply admin(Properties request, ReportScope scope) throws Exception {
        // An unknown action throws before the log line, so only actions that completed are logged.
        require(scope, "reports.data.manage");
        String action = param(request, "action");
        ActivityStore st = ReportRunner.store();
        JSONObject o = new JSONObject();
        switch (action) {
            case "flush":
                st.flushNow();
                o.put("result", "flushed");
                break;
            case "rebuild_cubes": {
                // Rebuilt under the seal lock.
                int n;
                // The cache is cleared after the rebuild, so cached results are not served from
                // the old rollup files.
                synchronized (st.sealLock) {
                    n = st.files().rebuildCubes(null);
                }
                st.engine().clearCache();
                o.put("result", "rebuilt " + n + " rollup files");
                break;
            }
            case "verify":
                // verify and redact are carried out by ReportAdmin; redact is given the connection
                // group and user from the request.
                o.put("result", ReportAdmin.verify(st));
                break;
            case "redact":
                o.put("result", ReportAdmin.redact(st, param(request, "conn_group"),
                        param(request, "user"), scope));
                break;
            case "import_start":
            case "import_stop":
            case "import_status":
                o.put("result", ReportAdmin.importAction(action, request, scope));
                break;
            case "sql_test":
            case "sql_ddl":
                o.put("result", ReportAdmin.sql(action, scope));
                break;
            case "clear_cache":
                st.engine().clearCache();
                o.put("result", "cleared");
                break;
            default:
                throw new Exception("unknown action " + action);
        }
        Log.log("REPORT", 0, "REPORT: " + scope.owner() + " ran " + action);
        return Reply.json(o);
    }

    // <editor-fold desc="My activity">

    /** True when "my activity" is open to this session: never on a DMZ node, otherwise by the
     *  account's self_activity setting or the self.activity.view permission. */
    public static boolean selfActivityAllowed(SessionCrush s) {
        // Any Throwable, including a failure to build the scope, answers false.
        try {
            if (s == null || com.branevik.client.Common.dmz_mode)
                return false;
            if (s.user != null && s.user.getProperty("self_activity", "false").equals("true"))
                return true;
            return ReportScope.of(s).holds("self.activity.view");
        } catch (Throwable t) {
            return false;
        }
    }

    /** The account's own recent logins, transfers or shares: at most 200 rows a page, limited to
     *  this account's name and connection group whatever the role's scope is. */
    @SuppressWarnings("unchecked")
    static Reply selfActivity(Properties request, ReportScope scope, SessionCrush s) throws Exception {
        // The same two conditions as selfActivityAllowed. The dmz_mode case was already stopped in
        // handle.
        boolean allowed = scope.holds("self.activity.view")
                || (s.user != null && s.user.getProperty("self_activity", "false").equals("true"));
        if (!allowed)
            throw new Refused("Access denied (my activity is not switched on for this account)");
        String what = param(request, "what");
        if (what.isEmpty())
            what = "logins";
        String conn = scope.principal.conn;
        String me = scope.principal.name;

        JSONObject q = new JSONObject();
        // Defaults to the last 30 days in the request's zone.
        ReportParams.Range rr = ReportParams.range(param(request, "range").isEmpty() ? "last_30_days" : param(request, "range"),
                tz(request), System.currentTimeMillis());
        q.put("from", rr.from);
        q.put("to", rr.to);
        q.put("tz", tz(request));
        JSONArray cols = new JSONArray();
        JSONArray fs = new JSONArray();
        // what picks the dataset and a fixed list of columns, and the request cannot add any.
        switch (what) {
            case "logins":
                q.put("dataset", "auth");
                for (String c : new String[]{"ts", "action", "outcome", "ip", "country", "protocol", "client", "mfa"})
                    cols.add(c);
                break;
            case "transfers":
                q.put("dataset", "file");
                for (String c : new String[]{"ts", "action", "outcome", "dir", "name", "bytes", "protocol", "ip"})
                    cols.add(c);
                break;
            case "shares":
                q.put("dataset", "share");
                for (String c : new String[]{"ts", "action", "share_id", "dir", "name", "recipients", "expires", "ip"})
                    cols.add(c);
                break;
            default:
                throw new Exception("what is logins, transfers or shares");
        }
        q.put("columns", cols);
        // No filters are set: the narrowing is done by the RowScope set on the query below.
        q.put("filters", fs);
        q.put("limit", 200L);
        // A cursor from an earlier page continues from there.
        if (!param(request, "cursor").isEmpty())
            q.put("cursor", param(request, "cursor"));

        Query query = Query.from(q);
        // Rows of this account only, in its own connection group.
        Query.RowScope only = new Query.RowScope() {
            public boolean unscoped() {
                return false;
            }

            public boolean allows(String g, String u) {
                return u != null && u.equalsIgnoreCase(me) && (g == null || g.isEmpty() || g.equalsIgnoreCase(conn));
            }
        };
        query.scope = only;
        // The answer is the engine's result as it stands, with at most 200 rows and a cursor when
        // there are more.
        QueryResult r = ReportRunner.store().engine().run(query, only);
        return Reply.json(r.toJson());
    }

    /** True when folder history is open to this session: never on a DMZ node, otherwise by the
     *  account's folder_history setting or the self.folder.history permission. */
    public static boolean folderHistoryAllowed(SessionCrush s) {
        // Any Throwable answers false, as in selfActivityAllowed.
        try {
            if (s == null || com.branevik.client.Common.dmz_mode)
                return false;
            if (folderHistorySetting(s))
                return true;
            return ReportScope.of(s).holds("self.folder.history");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads only the account's folder_history property; a null session or user gives false.
     */
    static boolean folderHistorySetting(SessionCrush s) {
        return s != null && s.user != null
                && s.user.getProperty("folder_history", "false").equals("true");
    }

    /** The history of one item of the caller's VFS. A folder shows what happened beneath it,
     *  limited to rows whose folders and items the caller can still list; a file shows its own
     *  rows plus those recorded under the names it was renamed from. */
    @SuppressWarnings("unchecked")
    static Reply activityHistory(Properties request, ReportScope scope, SessionCrush s) throws Exception {
        // A session with a user and a VFS is required before any permission is worked out.
        if (s == null || s.user == null || s.uVFS == null)
            throw new Refused("Access denied (no user session)");
        // The folder_history setting (or root) shows everyone's rows, the self.folder.history
        // permission the rows of the caller's scope, and self activity the caller's own file rows.
        boolean everyone = folderHistorySetting(s) || scope.root();
        // role applies only when everyone does not, so the three row scopes below never overlap.
        boolean role = !everyone && scope.holds("self.folder.history");
        boolean self = scope.holds("self.activity.view")
                || (s.user.getProperty("self_activity", "false").equals("true"));
        // Backslashes become slashes, an empty path becomes "/" and a leading slash is added
        // before dots runs, so "docs\\a.txt" becomes "/docs/a.txt".
        String path = param(request, "path").replace('\\', '/');
        if (path.isEmpty())
            path = "/";
        if (!path.startsWith("/"))
            path = "/" + path;
        path = com.branevik.client.Common.dots(path);
        String std = s.getStandardizedDir(path);
        Properties item = s.uVFS.get_item(std);
        if (item == null)
            throw new Refused("Not found: " + path);
        // A folder gets a trailing slash on both its VFS path and its display path, which the
        // prefix tests below rely on.
        boolean dir = item.getProperty("type", "").equalsIgnoreCase("DIR");
        if (dir && !std.endsWith("/"))
            std = std + "/";
        if (dir && !path.endsWith("/"))
            path = path + "/";
        // Folder history needs the everyone or role grant. File history also accepts self
        // activity.
        if (dir) {
            if (!everyone && !role)
                throw new Refused("Access denied (folder history is not switched on for this account)");
        } else if (!everyone && !role && !self)
            throw new Refused("Access denied (file history is not switched on for this account)");
        // The caller must be able to list the folder, or the file and its folder.
        boolean visible = dir ? s.check_access_privs(std, "LIST", item)
                : s.check_access_privs(Common.all_but_last(std), "LIST")
                    && s.check_access_privs(std, "LIST", item);
        // The message names the folder itself, or a file's parent folder.
        if (!visible)
            throw new Refused("Access denied (you cannot list "
                    + (dir ? path : Common.all_but_last(path)) + ")");

        // The rows are matched on the item's stored location.
        String url = item.getProperty("url", "");
        // An item with no url cannot be matched to any recorded row.
        if (url.isEmpty())
            throw new Exception("This item has no stored location to look up.");
        // The trailing slash is forced on for a folder and off for a file, since the folder filter
        // works by prefix and the file filter by exact match.
        String safe = new VRL(url).safe();
        if (dir && !safe.endsWith("/"))
            safe = safe + "/";
        if (!dir && safe.endsWith("/"))
            safe = safe.substring(0, safe.length() - 1);

        JSONObject q = new JSONObject();
        // Defaults to the last 30 days in the request's zone.
        ReportParams.Range rr = ReportParams.range(
                param(request, "range").isEmpty() ? "last_30_days" : param(request, "range"),
                tz(request), System.currentTimeMillis());
        // File and share rows of the activity dataset.
        q.put("dataset", "activity");
        q.put("from", rr.from);
        q.put("to", rr.to);
        q.put("tz", tz(request));
        JSONArray cols = new JSONArray();
        for (String c : new String[]{"ts", "stream", "user", "job", "action", "outcome", "url", "name",
                "src_name", "bytes", "protocol"})
            cols.add(c);
        q.put("columns", cols);
        JSONArray fs = new JSONArray();
        JSONObject streams = new JSONObject();
        streams.put("col", "stream");
        streams.put("op", "in");
        JSONArray sv = new JSONArray();
        sv.add("file");
        sv.add("share");
        streams.put("values", sv);
        fs.add(streams);
        // The url filter is built in one of two ways: by prefix for a folder, or by an exact list
        // of locations for a file.
        JSONObject f = new JSONObject();
        f.put("col", "url");
        if (dir) {
            // The folder and everything beneath it, by path prefix.
            f.put("op", "under");
            f.put("value", safe);
        } else {
            // The file itself plus the earlier names it was renamed or moved from.
            JSONArray names = new JSONArray();
            // The rename walk uses the same range and zone as the history query.
            names.addAll(earlierNames(safe, rr, tz(request)));
            f.put("op", "in");
            f.put("values", names);
        }
        fs.add(f);
        q.put("filters", fs);
        // At most 200 rows a page; a cursor continues the listing.
        q.put("limit", 200L);
        if (!param(request, "cursor").isEmpty())
            q.put("cursor", param(request, "cursor"));

        Query query = Query.from(q);
        String conn = scope.principal.conn;
        String me = scope.principal.name;
        // Built always but only used when role applies.
        ReportScope byRole = scope.with("self.folder.history");
        // Everyone reads all rows, role reads within the caller's scope, self reads only the
        // caller's own rows in its connection group.
        Query.RowScope who;
        // everyone reads every row, role reads what the self.folder.history permission's scope
        // allows, and self reads only the caller's own rows in its connection group.
        if (everyone)
            who = new Query.RowScope() {
                public boolean unscoped() {
                    return true;
                }

                public boolean allows(String g, String u) {
                    return true;
                }
            };
        else if (role)
            who = byRole;
        else
            who = new Query.RowScope() {
                public boolean unscoped() {
                    return false;
                }

                public boolean allows(String g, String u) {
                    return u != null && u.equalsIgnoreCase(me)
                            && (g == null || g.isEmpty() || g.equalsIgnoreCase(conn));
                }
            };
        query.scope = who;
        QueryResult r = ReportRunner.store().engine().run(query, who);
        // historyRows reshapes the rows into the screen's columns first. For a folder,
        // listableOnly then drops rows beneath subfolders or items the caller cannot list now,
        // working on those reshaped columns.
        JSONObject o = historyRows(r.toJson(), safe, path, dir);
        if (dir) {
            listableOnly(o, s, path);
        }
        o.put("path", path);
        o.put("kind", dir ? "folder" : "file");
        // Tells the screen which of the three row scopes was applied.
        o.put("who", everyone ? "everyone" : role ? "scope" : "self");
        // Each history read is written to the REPORT log with the caller and path.
        Log.log("REPORT", 1, "REPORT: " + scope.owner() + " read the history of " + path);
        return Reply.json(o);
    }

    /** The locations a file has had in its own folder: its current URL, then the source names of
     *  the renames and moves that led to it, walked back up to ten hops. */
    static List<String> earlierNames(String safe, ReportParams.Range rr, String tz) throws Exception {
        // A breadth-first walk. Each hop finds the rename and move rows whose url is in the
        // frontier and turns their source names into earlier locations in the same folder. If
        // a.txt was renamed from b.txt, which was renamed from c.txt, the answer is [a.txt, b.txt,
        // c.txt] under the same parent.
        List<String> urls = new ArrayList<>();
        urls.add(safe);
        // The parent keeps its trailing slash: "/x/a.txt" gives "/x/".
        String parent = safe.substring(0, safe.lastIndexOf('/') + 1);
        List<String> frontier = new ArrayList<>(urls);
        // The rename walk reads every row; the history query itself stays scoped.
        Query.RowScope all = new Query.RowScope() {
            public boolean unscoped() {
                return true;
            }

            public boolean allows(String g, String u) {
                return true;
            }
        };
        // At most ten hops and 100 rows a hop. The walk stops early when a hop finds nothing new.
        for (int hop = 0; hop < 10 && !frontier.isEmpty(); hop++) {
            JSONObject q = new JSONObject();
            q.put("dataset", "file");
            q.put("from", rr.from);
            q.put("to", rr.to);
            q.put("tz", tz);
            JSONArray cols = new JSONArray();
            for (String c : new String[]{"dir", "src_dir", "src_name"})
                cols.add(c);
            q.put("columns", cols);
            JSONArray fs = new JSONArray();
            JSONObject byUrl = new JSONObject();
            byUrl.put("col", "url");
            byUrl.put("op", "in");
            JSONArray v = new JSONArray();
            v.addAll(frontier);
            byUrl.put("values", v);
            fs.add(byUrl);
            JSONObject renames = new JSONObject();
            renames.put("col", "action");
            renames.put("op", "in");
            JSONArray a = new JSONArray();
            a.add("rename");
            a.add("move");
            renames.put("values", a);
            fs.add(renames);
            q.put("filters", fs);
            q.put("limit", 100L);
            Query query = Query.from(q);
            query.scope = all;
            QueryResult r = ReportRunner.store().engine().run(query, all);
            frontier = new ArrayList<>();
            for (Object[] row : r.rows) {
                // The columns come back in the order asked: dir, src_dir, src_name.
                String d = row[0] == null ? "" : String.valueOf(row[0]);
                String sd = row[1] == null ? "" : String.valueOf(row[1]);
                String sn = row[2] == null ? "" : String.valueOf(row[2]);
                if (sn.isEmpty() || sn.indexOf('/') >= 0)
                    continue; // no source name, or not a single file's name
                // Only renames within the same folder are followed.
                if (!sd.equals(d))
                    continue;
                String u = parent + sn;
                // A location already collected is skipped, so a file renamed back and forth does
                // not loop.
                if (!urls.contains(u)) {
                    urls.add(u);
                    frontier.add(u);
                }
            }
        }
        return urls;
    }

    /** Drops the rows of a folder's history whose subfolders, or whose item, the caller cannot
     *  list now. Each path's answer is cached for the walk. */
    static void listableOnly(JSONObject o, SessionCrush s, String path) throws Exception {
        // Works on the columns from historyRows for a folder, where index 4 is the folder and
        // index 5 the name.
        JSONArray rows = (JSONArray) o.get("rows");
        if (rows == null)
            return;
        Map<String, Boolean> seen = new HashMap<>();
        // The asked folder was checked by activityHistory, so it is seeded as listable.
        seen.put(path, Boolean.TRUE);
        JSONArray kept = new JSONArray();
        // The privilege checks change last_priv_dir, so it is put back as it was found.
        String last_priv_dir = s.uiSG("last_priv_dir");
        try {
            for (Object ro : rows) {
                List<?> row = (List<?>) ro;
                // A row without a folder counts as being in the asked folder itself. A folder
                // outside the asked path is dropped.
                String folder = row.size() > 4 && row.get(4) != null ? String.valueOf(row.get(4)) : path;
                if (!folder.startsWith(path))
                    continue;
                boolean ok = true;
                // Every folder level below the one asked about must be listable.
                for (int at = path.length(); ok && at < folder.length();) {
                    int slash = folder.indexOf('/', at);
                    String level = slash < 0 ? folder : folder.substring(0, slash + 1);
                    at = level.length();
                    Boolean b = seen.get(level);
                    if (b == null)
                        seen.put(level, b = canList(s, level));
                    ok = b;
                }
                // A row with a single name must also name an item the caller can see.
                String name = row.size() > 5 && row.get(5) != null ? String.valueOf(row.get(5)) : "";
                // A name with a slash, or an empty one, is not an item name, so no item check is
                // made for it.
                if (ok && !name.equals("") && name.indexOf('/') < 0) {
                    String item_path = folder + name;
                    Boolean b = seen.get(item_path);
                    if (b == null)
                        seen.put(item_path, b = canSee(s, item_path));
                    ok = b;
                }
                if (ok)
                    kept.add(ro);
            }
        } finally {
            // Restored in finally, so an exception during the checks still leaves last_priv_dir as
            // it was.
            s.uiPUT("last_priv_dir", last_priv_dir);
        }
        o.put("rows", kept);
    }

    /** Whether the caller may list this item: looked up as a file, then as a folder, then by its
     *  parent. */
    static boolean canSee(SessionCrush s, String item_path) {
        // Any exception in the lookup or privilege check answers false.
        try {
            String std = s.getStandardizedDir(item_path);
            Properties item = s.uVFS.get_item(std);
            if (item == null)
                item = s.uVFS.get_item(std + "/");
            if (item == null)
                item = s.uVFS.get_item_parent(std);
            // The privilege check uses the standardised path, whichever of the three lookups found
            // the item.
            return item != null && s.check_access_privs(std, "LIST", item);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A folder check: the path is forced to end in a slash, then the item or its parent is looked
     * up. Any exception answers false.
     */
    static boolean canList(SessionCrush s, String folder) {
        try {
            String std = s.getStandardizedDir(folder);
            if (!std.endsWith("/"))
                std += "/";
            Properties item = s.uVFS.get_item(std);
            if (item == null)
                item = s.uVFS.get_item_parent(std);
            return item != null && s.check_access_privs(std, "LIST", item);
        } catch (Exception e) {
            return false;
        }
    }

    /** The rows the screen shows: when, who, what, the outcome, and for a folder the subfolder
     *  each row happened in. Share actions are labelled as such. */
    @SuppressWarnings("unchecked")
    static JSONObject historyRows(JSONObject in, String safe, String path, boolean dir) {
        // Indexes the input columns by their "id" so cells can be read by name, whatever order the
        // engine answered in.
        JSONArray cols = (JSONArray) in.get("columns");
        Map<String, Integer> at = new HashMap<>();
        for (int x = 0; x < cols.size(); x++)
            at.put(String.valueOf(((Map<?, ?>) cols.get(x)).get("id")), x);
        JSONArray outCols = new JSONArray();
        String[] ids = dir ? new String[]{"ts", "who", "action", "outcome", "folder", "name", "src_name",
                "bytes", "protocol"}
                : new String[]{"ts", "who", "action", "outcome", "name", "src_name", "bytes", "protocol"};
        // Each output column copies the input column's metadata when it exists. Derived columns
        // such as who and folder are typed "S".
        for (String id : ids) {
            JSONObject c = new JSONObject();
            c.put("id", id);
            Integer i = at.get(id);
            if (i != null)
                c.putAll((Map<?, ?>) cols.get(i));
            else
                c.put("type", "S");
            outCols.add(c);
        }
        JSONArray rows = new JSONArray();
        for (Object ro : (JSONArray) in.get("rows")) {
            List<?> row = (List<?>) ro;
            JSONArray out = new JSONArray();
            for (String id : ids) {
                // A share row's action is relabelled: "create" becomes "shared" and "delete"
                // becomes "share delete".
                if (id.equals("action") && "share".equals(cell(row, at, "stream"))) {
                    String a = cell(row, at, "action");
                    out.add(a.equals("create") ? "shared" : "share " + a);
                } else if (id.equals("who")) {
                    // Without a user, the row is credited to the job that wrote it.
                    String u = cell(row, at, "user");
                    String job = cell(row, at, "job");
                    out.add(!u.isEmpty() ? u : !job.isEmpty() ? "job " + job : "");
                } else if (id.equals("folder")) {
                    // The row's folder, spelled in the caller's own path.
                    String u = cell(row, at, "url");
                    // For example, with safe "/srv/x/" and path "/docs/", url "/srv/x/a/b/f.txt"
                    // gives "/docs/a/b/", while the folder row "/srv/x/a/b/" gives "/docs/a/", its
                    // parent. A url not under safe gives path itself.
                    String rest = u.startsWith(safe) ? u.substring(safe.length()) : "";
                    int slash = rest.endsWith("/") ? rest.lastIndexOf('/', rest.length() - 2)
                            : rest.lastIndexOf('/');
                    out.add(path + (slash >= 0 ? rest.substring(0, slash + 1) : ""));
                } else {
                    Integer i = at.get(id);
                    // Any other column is copied by index, or left as "" when the engine did not
                    // return it.
                    out.add(i == null ? "" : row.get(i.intValue()));
                }
            }
            rows.add(out);
        }
        JSONObject o = new JSONObject();
        o.put("columns", outCols);
        o.put("rows", rows);
        if (in.get("cursor") != null)
            o.put("cursor", in.get("cursor"));
        // truncated is copied even when it is null.
        o.put("truncated", in.get("truncated"));
        return o;
    }

    /**
     * A missing column or a null cell gives "", so callers can compare without null checks.
     */
    static String cell(List<?> row, Map<String, Integer> at, String id) {
        Integer i = at.get(id);
        Object v = i == null ? null : row.get(i.intValue());
        return v == null ? "" : String.valueOf(v);
    }

    // </editor-fold>
}
