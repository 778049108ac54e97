package branevik.reports;

import com.branevik.rbac.Decision;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.query.Engine;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryException;
import com.branevik.utils.activity.query.QueryHandle;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.activity.query.ResultSink;
import com.branevik.utils.activity.query.TimeBuckets;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.activity.Activity;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs reports, dashboards and Explore queries on the activity engine. Each panel is its own
 * query under the viewer's scope. A run starts at most two panels at a time and starts the next
 * one from the engine's completion callback, so no thread is held waiting.
 *
 * A run is forgotten ten minutes after it was last polled.
 */
public class ReportRunner {

    // A row scope that lets every row through, for a join that asks to run unscoped.
    static final Query.RowScope ALL = new Query.RowScope() {
        @Override
        public boolean unscoped() {
            return true;
        }

        @Override
        public boolean allows(String group, String user) {
            return true;
        }
    };

    static final long IDLE_MS = 10 * 60 * 1000L;

    static final ConcurrentHashMap<String, Run> runs = new ConcurrentHashMap<String, Run>();

    static final SecureRandom random = new SecureRandom();

    public static class Panel {

        public String id = "";
        public String title = "";
        public String viz = "table";
        public JSONObject spec;
        public Query query;
        public QueryHandle handle;
        public QueryResult result;
        public String error = null;
        public volatile int state = 0; // 0 waiting, 1 running, 2 done, 3 failed
        public boolean detail = false;
        public Query trendQuery; // a KPI panel's history
        public QueryResult trend;
        boolean trendStarted = false;
        public Query joinQuery; // the second query of a join
        public QueryResult joined;
        boolean joinStarted = false;
        ReportParams.Resolved params; // for the names the report gives its columns
        int summaryGroups = -1;

        public JSONObject toJson(boolean withRows) {
            return toJson(withRows, null);
        }

        JSONObject toJson(boolean withRows, Map<QueryHandle, Integer> line) {
            JSONObject o = new JSONObject();
            o.put("id", this.id);
            o.put("title", this.title);
            o.put("viz", this.viz);
            // A panel the engine holds but has not picked up yet is still waiting in its queue.
            QueryHandle h = this.handle;
            // "Queued" means the engine holds the handle but has neither picked it up nor finished
            // it.
            boolean queued = state == 1 && h != null && h.ranAt() == 0 && !h.isDone();
            String word = state == 0 ? "waiting" : queued ? "waiting" :
                    state == 1 ? "running" : state == 2 ? "done" : "failed";
            o.put("state", word);
            if (state == 0) {
                o.put("wait", "run"); // the run has not started this panel yet: capacity, not the queue
            } else if (queued) {
                o.put("wait", "queue");
                o.put("since", h.startedAt());
                // With no line map, as in the public toJson, no place in the queue is given.
                Integer ahead = line == null ? null : line.get(h);
                if (ahead != null) {
                    o.put("ahead", (long) ahead);
                }
            } else if (state == 1 && h != null) {
                o.put("since", h.ranAt()); // when it was picked up
            }
            if (this.error != null) {
                o.put("error", this.error);
            }
            // Carry across what the page draws the panel with.
            for (String k : new String[]{"columns", "drill", "export", "width", "height", "x_col",
                    "series_col", "value_col", "format", "stacked", "note", "text"}) {
                if (this.spec != null && this.spec.get(k) != null) {
                    // Column names may refer to parameters, so they are filled with this run's
                    // values.
                    o.put(k, k.equals("columns") && params != null
                            ? ReportParams.fill(this.spec.get(k), params) : this.spec.get(k));
                }
            }
            if (h != null && state == 1 && !queued) {
                long[] p = h.progress();
                JSONArray a = new JSONArray();
                a.add(p[0]);
                a.add(p[1]);
                a.add(p[2]);
                o.put("progress", a);
            }
            if (this.result != null && withRows) {
                o.put("result", this.result.toJson());
            }
            if (this.trend != null && withRows) {
                o.put("trend", trendPoints(this.trend, this.trendQuery));
            }
            // What the query reads, for the page.
            if (this.query != null) {
                o.put("dataset", this.query.dataset);
                // When a summarize step regroups the rows, its "by" count is reported instead of
                // the query's group count.
                o.put("groups", summaryGroups >= 0 ? (long) summaryGroups : (long) this.query.group.size());
                Query.Group tg = this.query.timeGroup();
                if (tg != null) {
                    // The time bucket size, with "auto" resolved for the query's range.
                    o.put("time_unit", tg.time.equals("auto")
                            ? TimeBuckets.auto(this.query.from, this.query.to) : tg.time);
                }
            }
            return o;
        }

        /**
         * The series drawn beside a KPI: one [time, value] point per bucket of the trend result,
         * in time order.
         */
        static JSONArray trendPoints(QueryResult t, Query q) {
            JSONArray a = new JSONArray();
            int ti = t.index("time");
            // A trend needs a time column and at least one other column. The measure is the first
            // of the first two columns that is not time.
            if (ti < 0 || t.columns.size() < 2) {
                return a;
            }
            int mi = ti == 0 ? 1 : 0;
            TreeMap<Long, Object> by = new TreeMap<Long, Object>();
            for (Object[] r : t.rows) {
                if (r[ti] instanceof Number) {
                    by.put(((Number) r[ti]).longValue(), r[mi] == null ? 0L : r[mi]);
                }
            }
            // A bucket that nothing happened in is still a number for counting measures: fill the
            // query's range with 0 (at most 500 buckets). Averages are not filled.
            String fn = q == null || q.measures.isEmpty() ? "" : q.measures.get(0).fn;
            if (q != null && (fn.equals("count") || fn.equals("sum") || fn.equals("distinct"))) {
                try {
                    Query.Group g = q.timeGroup();
                    String unit = g == null || g.time.equals("auto")
                            ? TimeBuckets.auto(q.from, q.to) : g.time;
                    TimeBuckets tb = new TimeBuckets(unit, ZoneId.of(q.tz));
                    int n = 0;
                    // Fills from the bucket holding "from" up to "to". putIfAbsent keeps the
                    // values the query returned. A range longer than 500 buckets is filled only
                    // for its first 500.
                    for (long b = tb.bucket(q.from); b < q.to && n < 500; b = tb.next(b), n++) {
                        by.putIfAbsent(b, 0L);
                    }
                } catch (Exception ignore) {
                    // The query cannot tell us its unit or its range. Keep what it returned.
                }
            }
            for (Map.Entry<Long, Object> e : by.entrySet()) {
                JSONArray pt = new JSONArray();
                pt.add(e.getKey());
                pt.add(e.getValue());
                a.add(pt);
            }
            return a;
        }
    }

    /**
     * The query a KPI's history is read with: the KPI's own query, grouped by an automatic time
     * unit. Null when there is no history to draw: a detail or grouped query, a spec with
     * "trend":"false", or a live dataset.
     */
    static Query trendQuery(Query q, JSONObject spec) {
        // Only an ungrouped summary query, which gives one number, has a history.
        if (q == null || q.isDetail() || !q.group.isEmpty()) {
            return null;
        }
        if (spec != null && "false".equals(String.valueOf(spec.get("trend")))) {
            return null;
        }
        try {
            Engine.Dataset d = store().engine().dataset(q.dataset);
            // Live datasets and datasets that cannot be read give no trend.
            if (d == null || d.live != null) {
                return null;
            }
        } catch (Exception ignore) {
            return null;
        }
        Query t = q.copy();
        // The comparison and ordering are dropped: trendPoints sorts the points by time itself.
        t.compare = "";
        t.order.clear();
        Query.Group g = new Query.Group();
        g.time = "auto";
        t.group.add(g);
        t.limit = 2000;
        // Set explicitly so the history is read under the same scope as the number.
        t.scope = q.scope;
        return t;
    }

    public static class Run {

        public final String id;
        public final ReportScope scope;
        public final boolean scheduled;
        public JSONObject def;
        public ReportParams.Resolved params;
        public final List<Panel> panels = new ArrayList<Panel>();
        public final long created = System.currentTimeMillis();
        public volatile long lastPolled = System.currentTimeMillis();
        public volatile boolean cancelled = false;
        // Who stopped this run, when it was not its owner, so the page can say so.
        public volatile String cancelledBy = null;
        public String title = "";
        public String dashboard = null; // the dashboard this run is, instead of one report
        int running = 0;

        Run(String id, ReportScope scope, boolean scheduled) {
            this.id = id;
            this.scope = scope;
            this.scheduled = scheduled;
        }

        public synchronized boolean done() {
            for (Panel p : this.panels) {
                if (p.state < 2) {
                    return false;
                }
            }
            return true;
        }

        public String state() {
            // Cancelled wins over every other state, even when all panels have finished.
            if (this.cancelled) {
                return "cancelled";
            }
            if (!done()) {
                return "running";
            }
            for (Panel p : this.panels) {
                if (p.state == 2) {
                    return "done";
                }
            }
            // Any panel done makes the run "done". A run whose panels all failed is "failed", and
            // a run with no panels is "done".
            return this.panels.isEmpty() ? "done" : "failed";
        }

        /** True when no panel came back with any rows. */
        public boolean empty() {
            for (Panel p : this.panels) {
                if (p.result != null && !p.result.rows.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        public JSONObject toJson(boolean withRows) {
            JSONObject o = new JSONObject();
            o.put("run", this.id);
            o.put("state", state());
            o.put("title", this.title);
            if (this.def != null) {
                o.put("report", this.def.get("id"));
                o.put("name", this.def.get("name"));
                if (this.def.get("description") != null) {
                    o.put("description", this.def.get("description"));
                }
            }
            if (this.dashboard != null) {
                o.put("dashboard", this.dashboard);
            }
            if (this.params != null) {
                JSONObject g = new JSONObject();
                g.putAll(this.params.given);
                o.put("params", g);
                o.put("tz", this.params.tz);
                ReportParams.Range r = this.params.range();
                if (r != null) {
                    JSONObject rr = new JSONObject();
                    rr.put("from", r.from);
                    rr.put("to", r.to);
                    rr.put("label", r.label);
                    o.put("range", rr);
                }
                if (this.def != null) {
                    o.put("params_text", this.params.describe(this.def));
                }
            }
            o.put("created", this.created);
            if (this.cancelledBy != null) {
                o.put("cancelled_by", this.cancelledBy);
            }
            // Read the queue once for the whole answer rather than once per panel.
            Map<QueryHandle, Integer> line = done() ? null : line();
            JSONArray ps = new JSONArray();
            int waiting = 0;
            for (Panel p : this.panels) {
                JSONObject pj = p.toJson(withRows, line);
                // Only panels the engine holds count as waiting. Panels this run has not started
                // yet do not.
                if ("queue".equals(pj.get("wait"))) {
                    waiting++;
                }
                ps.add(pj);
            }
            o.put("panels", ps);
            o.put("waiting", (long) waiting);
            if (line != null) {
                o.put("queue_threads", (long) queueThreads());
            }
            return o;
        }
    }

    public interface RowVisitor {
        void row(Object[] row) throws Exception;
    }

    /**
     * Where each waiting query stands in the engine's line for a thread, keyed by handle.
     */
    static Map<QueryHandle, Integer> line() {
        // Handles are keyed by identity. Only handles not yet picked up get a place, counting from
        // 0.
        Map<QueryHandle, Integer> m = new IdentityHashMap<QueryHandle, Integer>();
        try {
            ActivityStore st = Activity.store();
            if (st == null) {
                return m;
            }
            int ahead = 0;
            for (QueryHandle h : st.engine().queue()) {
                if (h.ranAt() == 0) {
                    m.put(h, ahead++);
                }
            }
        } catch (Throwable ignored) {
        }
        return m;
    }

    /** The engine's thread count, or 0 when it cannot be read. */
    static int queueThreads() {
        try {
            ActivityStore st = Activity.store();
            return st == null ? 0 : st.engine().threads();
        } catch (Throwable t) {
            return 0;
        }
    }

    static String newId() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        // 24 characters from 36 give about 124 bits from SecureRandom. get() still checks the
        // owner.
        for (int x = 0; x < 24; x++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * The store everything reports from. Throws, with the last start error if there is one,
     * when reporting is not running.
     */
    public static ActivityStore store() throws Exception {
        ActivityStore s = Activity.store();
        if (s == null) {
            // The last start error is appended only when there is one.
            throw new Exception("Reporting is not running" + (Activity.lastError() != null
                    && !Activity.lastError().isEmpty() ? ": " + Activity.lastError() : "."));
        }
        return s;
    }

    static int intPref(String k, int d) {
        try {
            return Integer.parseInt(ServerStatus.SG(k).trim());
        } catch (Throwable t) {
            return d;
        }
    }

    /**
     * Refuse a run past the limits: two running runs per user, report_max_running (default 4)
     * interactive runs on the server, and two scheduled runs.
     */
    static synchronized void admit(ReportScope scope, boolean scheduled) throws Exception {
        int server = 0, mine = 0, sched = 0;
        for (Run r : runs.values()) {
            // Finished and cancelled runs do not count against any limit.
            if (r.done() || r.cancelled) {
                continue;
            }
            if (r.scheduled) {
                sched++;
            } else {
                server++;
                // Scheduled runs count only against the scheduled limit, never against a user or
                // the server.
                if (r.scope.owner().equalsIgnoreCase(scope.owner())) {
                    mine++;
                }
            }
        }
        if (scheduled) {
            if (sched >= 2) {
                throw new Exception("two scheduled reports are running already");
            }
        } else {
            if (mine >= 2) {
                throw new Exception("you have two reports running already: wait for one to finish, or cancel one in Reports, Queue");
            }
            // A setting of 0 or less still allows one interactive run. A missing or non-numeric
            // setting gives 4.
            if (server >= Math.max(1, intPref("report_max_running", 4))) {
                throw new Exception("the server is running " + server + " reports already: try again in a moment");
            }
        }
    }

    /**
     * Start a report with the given parameter values. onlyPanels, when set, is a comma-separated
     * list of the panel ids to run.
     */
    public static Run start(JSONObject def, Map<String, String> values, String tz,
                            ReportScope scope, boolean scheduled, String onlyPanels) throws Exception {
        check(def, scope);
        ReportParams.Resolved r = ReportParams.resolve(def, values, tz, System.currentTimeMillis());
        Run run = new Run(newId(), scope, scheduled);
        run.def = def;
        run.params = r;
        run.title = String.valueOf(def.get("name"));
        // The ids are wrapped in commas so that only whole ids match. For example, "a, b" becomes
        // ",a,b,": the id "a" matches ",a,", while "ab" does not. An empty or null list gives ",,"
        // (length 2), which runs every panel.
        String only = onlyPanels == null ? "" : "," + onlyPanels.replace(" ", "") + ",";
        for (Object o : ReportParams.list(def.get("panels"))) {
            if (!(o instanceof Map)) {
                continue;
            }
            JSONObject spec = new JSONObject((Map) o);
            if (only.length() > 2 && only.indexOf("," + String.valueOf(spec.get("id")) + ",") < 0) {
                continue;
            }
            // A panel marked unscoped_only runs only for a viewer whose view is not cut down.
            if ("true".equals(String.valueOf(spec.get("unscoped_only"))) && !scope.unscoped()) {
                continue;
            }
            run.panels.add(panel(spec, r, scope, scheduled));
        }
        return launch(run);
    }

    public static void check(JSONObject def, ReportScope scope) throws Exception {
        // A report's access settings may demand full administrator access or name its own permission.
        Object access = def.get("access");
        String perm = scope.permission;
        if (access instanceof Map) {
            Map<?, ?> a = (Map<?, ?>) access;
            // A report can demand root access. It can also name its own permission in place of the
            // scope's.
            if ("true".equals(String.valueOf(a.get("root"))) && !scope.root()) {
                throw new Exception("this report needs full administrator access");
            }
            if (a.get("permission") != null) {
                perm = String.valueOf(a.get("permission"));
            }
        }
        // Visibility is checked before the permission, so a report that is hidden reads as
        // missing.
        if (!ReportStore.visible(def, scope)) {
            throw new Exception("no such report");
        }
        Decision d = scope.can(perm);
        if (!d.allowed) {
            throw new Exception("Access denied (" + d.reason + ")");
        }
    }

    static Panel panel(JSONObject spec, ReportParams.Resolved r, ReportScope scope, boolean scheduled) throws Exception {
        Panel p = new Panel();
        p.spec = spec;
        p.params = r;
        if (spec.get("summarize") instanceof Map) {
            p.summaryGroups = PostSteps.strings(((Map) spec.get("summarize")).get("by")).size();
        }
        p.id = String.valueOf(spec.get("id"));
        p.title = spec.get("title") == null ? "" : String.valueOf(spec.get("title"));
        p.viz = spec.get("viz") == null ? "table" : String.valueOf(spec.get("viz"));
        // A text panel has no query and is done as soon as it is made.
        if (p.viz.equals("text")) {
            p.state = 2;
            return p;
        }
        JSONObject qj = ReportParams.apply((Map) spec.get("query"), r);
        // A scoped viewer's query loses what the panel lists in scoped_drop.
        if (!scope.unscoped()) {
            dropForScoped(qj, spec);
        }
        try {
            p.query = Query.from(qj);
        } catch (QueryException e) {
            p.state = 3;
            p.error = e.getMessage();
            return p;
        }
        // Rows that any post step works on are read in full; only plain detail rows are paged.
        boolean derived = spec.get("join") instanceof Map
                || !ReportParams.list(spec.get("compute")).isEmpty()
                || spec.get("pivot") instanceof Map
                || !ReportParams.list(spec.get("having")).isEmpty()
                || spec.get("summarize") instanceof Map
                || !ReportParams.list(spec.get("keep")).isEmpty()
                || spec.get("enrich") instanceof Map;
        // Paging reruns only the query and never the post steps, so a derived panel must read all
        // its rows at once. A later page would come back without the post steps applied.
        p.detail = p.query.isDetail() && !derived;
        // Scheduled runs keep the full limit: their detail panels are never paged.
        if (p.detail && !scheduled && p.query.limit > PAGE) {
            p.query.limit = PAGE; // the first page; more are read a page at a time
        }
        if (scheduled) {
            // 30 minutes is 1,800,000 ms.
            p.query.timeoutMs = 30 * 60 * 1000L; // scheduled runs get 30 minutes
        }
        p.query.scope = scope;
        if (spec.get("join") instanceof Map && ((Map<?, ?>) spec.get("join")).get("query") instanceof Map) {
            Map<?, ?> j = (Map<?, ?>) spec.get("join");
            try {
                Query q2 = Query.from(ReportParams.apply((Map) j.get("query"), r));
                if (scheduled) {
                    q2.timeoutMs = 30 * 60 * 1000L;
                }
                // The second query runs unscoped only when the join asks for it and its kind never
                // shows the second query's rows (anti, first_after).
                String kind = j.get("kind") == null ? "left" : String.valueOf(j.get("kind"));
                boolean matchOnly = kind.equals("anti") || kind.equals("first_after");
                // The join's second query runs with ALL only when the join asks for it and its
                // kind is match-only. Every other kind runs it under the viewer's scope.
                q2.scope = "true".equals(String.valueOf(j.get("unscoped"))) && matchOnly ? ALL : scope;
                p.joinQuery = q2;
            } catch (QueryException e) {
                p.state = 3;
                p.error = "join: " + e.getMessage();
                return p;
            }
        }
        // A KPI also reads its history, drawn beside the number.
        if (p.viz.equals("kpi")) {
            p.trendQuery = trendQuery(p.query, spec);
        }
        return p;
    }

    // Removes the columns, groups, filters and measures on the columns the panel lists in
    // scoped_drop, for a viewer whose view of the data is cut down.
    static void dropForScoped(JSONObject q, JSONObject spec) {
        // Columns are matched by their string value. Groups, filters and measures are matched by
        // their "col".
        java.util.List<?> drop = ReportParams.list(spec.get("scoped_drop"));
        if (drop.isEmpty()) {
            return;
        }
        Object cols = q.get("columns");
        if (cols instanceof java.util.List) {
            ((java.util.List<?>) cols).removeIf(c -> drop.contains(String.valueOf(c)));
        }
        Object gs = q.get("group");
        if (gs instanceof java.util.List) {
            ((java.util.List<?>) gs).removeIf(g -> g instanceof Map && drop.contains(String.valueOf(((Map<?, ?>) g).get("col"))));
        }
        Object fs = q.get("filters");
        if (fs instanceof java.util.List) {
            ((java.util.List<?>) fs).removeIf(f -> f instanceof Map && drop.contains(String.valueOf(((Map<?, ?>) f).get("col"))));
        }
        Object ms = q.get("measures");
        if (ms instanceof java.util.List) {
            ((java.util.List<?>) ms).removeIf(m -> m instanceof Map && drop.contains(String.valueOf(((Map<?, ?>) m).get("col"))));
        }
    }

    /** What Explore runs: one query, with the same scope and the same limits a panel gets. */
    public static Run startQuery(Query q, String viz, ReportScope scope) throws Exception {
        Decision d = scope.can("reports.explore.run");
        if (!d.allowed) {
            throw new Exception("Access denied (" + d.reason + ")");
        }
        ReportScope s = scope.with("reports.explore.run");
        Run run = new Run(newId(), s, false);
        run.title = "Explore";
        Panel p = new Panel();
        p.id = "query";
        p.title = q.dataset;
        p.viz = viz == null || viz.isEmpty() ? (q.isDetail() ? "table" : "table") : viz;
        p.spec = new JSONObject();
        p.query = q;
        p.detail = q.isDetail();
        // Explore is always interactive, so a detail query is always paged.
        if (p.detail && q.limit > PAGE) {
            q.limit = PAGE; // the first page; more are read a page at a time
        }
        q.scope = s;
        if (p.viz.equals("kpi")) {
            p.trendQuery = trendQuery(q, null);
        }
        run.panels.add(p);
        return launch(run);
    }

    /**
     * What a dashboard is: every tile is a report's panel (or a query made on the board), run side
     * by side under one time range. Each tile is its own query under the viewer's own scope.
     */
    public static Run startDashboard(JSONObject dash, Map<String, String> values, String tz, ReportScope scope) throws Exception {
        Decision d = scope.can("reports.dashboard.view");
        if (!d.allowed) {
            throw new Exception("Access denied (" + d.reason + ")");
        }
        if (!ReportStore.visible(dash, scope)) {
            throw new Exception("no such dashboard");
        }
        ReportScope s = scope.with("reports.dashboard.view");
        Run run = new Run(newId(), s, false);
        run.dashboard = String.valueOf(dash.get("id"));
        run.title = String.valueOf(dash.get("name"));
        // One range for the whole board: the request's, else the dashboard's, else the last 24 hours.
        String range = values.get("range");
        if (range == null || range.isEmpty()) {
            range = dash.get("range") == null ? "last_24_hours" : String.valueOf(dash.get("range"));
        }
        int n = 0;
        for (Object o : ReportParams.list(dash.get("tiles"))) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<?, ?> tile = (Map<?, ?>) o;
            // n counts every map tile, including skipped ones, so a tile's id stays tied to its
            // position. The third tile is "t3" even when the second was skipped.
            n++;
            JSONObject spec;
            ReportParams.Resolved r;
            if (tile.get("report") != null) {
                JSONObject def = ReportStore.report(String.valueOf(tile.get("report")));
                if (def == null || !ReportStore.visible(def, scope)) {
                    continue; // a tile that can not be read is a tile that is not there
                }
                // A tile the viewer can not run is skipped too.
                Object access = def.get("access");
                if (access instanceof Map && "true".equals(String.valueOf(((Map<?, ?>) access).get("root"))) && !scope.root()) {
                    continue;
                }
                if (access instanceof Map && ((Map<?, ?>) access).get("permission") != null
                        && !scope.can(String.valueOf(((Map<?, ?>) access).get("permission"))).allowed) {
                    continue;
                }
                spec = null;
                // If two panels share the id, the last one wins.
                for (Object po : ReportParams.list(def.get("panels"))) {
                    if (po instanceof Map && String.valueOf(((Map<?, ?>) po).get("id")).equals(String.valueOf(tile.get("panel")))) {
                        spec = new JSONObject((Map) po);
                    }
                }
                if (spec == null) {
                    continue;
                }
                // s is the scope the run carries, and it decides unscoped_only here.
                if ("true".equals(String.valueOf(spec.get("unscoped_only"))) && !s.unscoped()) {
                    continue;
                }
                // Fill the report's own parameters from the tile's mapping, then the board's range
                // for any timerange the tile did not set.
                Map<String, String> tv = new HashMap<String, String>();
                if (tile.get("params") instanceof Map) {
                    for (Map.Entry e : ((Map<?, ?>) tile.get("params")).entrySet()) {
                        tv.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
                // Only timerange parameters that the tile left unset take the board's range.
                for (Object po : ReportParams.list(def.get("params"))) {
                    if (po instanceof Map && "timerange".equals(String.valueOf(((Map<?, ?>) po).get("type")))
                            && !tv.containsKey(String.valueOf(((Map<?, ?>) po).get("id")))) {
                        tv.put(String.valueOf(((Map<?, ?>) po).get("id")), range);
                    }
                }
                r = ReportParams.resolve(def, tv, tz, System.currentTimeMillis());
            } else {
                // A tile that is just a query and a visual, made on the board.
                spec = new JSONObject();
                spec.put("query", tile.get("query"));
                spec.put("viz", tile.get("viz") == null ? "table" : tile.get("viz"));
                // Resolve it against a one-parameter report holding the board's range.
                JSONObject fake = new JSONObject();
                JSONArray ps = new JSONArray();
                JSONObject rp = new JSONObject();
                rp.put("id", "range");
                rp.put("type", "timerange");
                ps.add(rp);
                fake.put("params", ps);
                Map<String, String> tv = new HashMap<String, String>();
                tv.put("range", range);
                r = ReportParams.resolve(fake, tv, tz, System.currentTimeMillis());
            }
            // The tile's own chrome wins over the panel it points at, so two tiles can show one panel.
            for (String k : new String[]{"title", "viz", "x", "y", "w", "h"}) {
                if (tile.get(k) != null) {
                    spec.put(k, tile.get(k));
                }
            }
            spec.put("id", "t" + n);
            // The first tile that is kept sets the run's range. post() also takes its "now" from
            // it.
            if (run.params == null) {
                run.params = r; // dashboard's time range
            }
            // Dashboard tiles are never scheduled, so detail tiles are paged.
            run.panels.add(panel(spec, r, s, false));
        }
        return launch(run);
    }

    static Run launch(Run run) throws Exception {
        ActivityStore st = store();
        // Admit runs before the put, so the new run is not counted against itself. store() runs
        // before admit, so "not running" is reported first.
        synchronized (ReportRunner.class) {
            admit(run.scope, run.scheduled);
            runs.put(run.id, run);
        }
        // Errors while starting panels are recorded on the panels rather than thrown, so a run
        // that was admitted is always returned.
        next(run, st); // its first panels are in the queue before this returns
        return run;
    }

    /**
     * Fill the run up to two running panels, without holding a thread doing it. Called from the
     * run's own start and from the end of every panel's run.
     */
    static void next(Run run, ActivityStore st) {
        List<Panel> toStart = new ArrayList<Panel>();
        synchronized (run) {
            for (Panel p : run.panels) {
                if (run.cancelled || run.running >= 2) {
                    break;
                }
                if (p.state != 0) {
                    continue;
                }
                // The panel is marked running and counted under the lock, so two concurrent calls
                // cannot both start it. The engine itself is called after the lock is released.
                p.state = 1;
                run.running++;
                toStart.add(p);
            }
        }
        for (Panel p : toStart) {
            try {
                p.handle = st.engine().start(p.query, new ResultSink() {
                    public void done(QueryResult r) {
                        // Finish on the report's own threads, not the engine's.
                        after(() -> finish(run, p, r, null, st));
                    }
                    public void failed(Throwable t) {
                        after(() -> finish(run, p, null, t, st));
                    }
                }, run.scope);
                // The run may have been cancelled before the handle existed.
                if (run.cancelled) {
                    p.handle.cancel();
                }
            } catch (Throwable t) {
                // A panel that cannot be started is finished as failed. That frees its slot and
                // calls next, so the panels after it still start.
                finish(run, p, null, t, st);
            }
        }
    }

    /** The report's own daemon threads that finish panels, separate from the engine's. */
    static final ExecutorService FINISH = Executors.newCachedThreadPool(rr -> {
        // Daemon threads do not keep the server from stopping.
        Thread th = new Thread(rr, "Report finish");
        th.setDaemon(true);
        return th;
    });

    static final long STUCK_MS = 30000;

    /** Run something on the finish threads, or on the spot if it cannot be handed to them. */
    static void after(Runnable r) {
        try {
            // If the pool rejects the task, the work runs on the calling thread instead, so a
            // panel is never left unfinished.
            FINISH.execute(r);
        } catch (Throwable t) {
            r.run();
        }
    }

    /**
     * Take a panel's answer in and, while it still owes one, start its join query, then its
     * history query; once everything is in, run the post steps, store the result and start the
     * next waiting panel.
     */
    static void finish(Run run, Panel p, QueryResult r, Throwable t, ActivityStore st) {
        if (p.state >= 2) {
            return; // already closed, by a cancel or the sweep
        }
        // A panel that joins to a second query keeps its slot until that one has run too.
        if (r != null && t == null && p.joinQuery != null && !p.joinStarted && !run.cancelled) {
            p.joinStarted = true;
            QueryResult main = r;
            try {
                p.handle = st.engine().start(p.joinQuery, new ResultSink() {
                    public void done(QueryResult jr) {
                        p.joined = jr;
                        after(() -> finish(run, p, main, null, st));
                    }

                    public void failed(Throwable e) {
                        after(() -> finish(run, p, null, e, st));
                    }
                }, p.joinQuery.scope);
                if (run.cancelled) {
                    p.handle.cancel();
                }
                return;
            } catch (Throwable e) {
                // A join that cannot start fails the whole panel. Setting r to null skips the
                // history query and the post steps.
                t = e;
                r = null;
            }
        }
        // Then a KPI's history query.
        if (r != null && t == null && p.trendQuery != null && !p.trendStarted && !run.cancelled) {
            p.trendStarted = true;
            QueryResult main = r;
            try {
                p.handle = st.engine().start(p.trendQuery, new ResultSink() {
                    public void done(QueryResult tr) {
                        p.trend = tr;
                        after(() -> finish(run, p, main, null, st));
                    }

                    public void failed(Throwable e) {
                        // A history that cannot be drawn is not a reason to lose the answer.
                        after(() -> finish(run, p, main, null, st));
                    }
                }, run.scope);
                if (run.cancelled) {
                    p.handle.cancel();
                }
                return;
            } catch (Throwable e) {
                // r still holds the main result, so the panel falls through to its post steps
                // without a trend.
                Log.log("REPORT", 2, e); // the panel still has its number, and no history
            }
        }
        if (r != null && t == null && p.spec != null) {
            try {
                r = post(run, p, r);
            } catch (Throwable e) {
                // A post step that fails fails the panel with its message.
                t = e;
                r = null;
            }
        }
        // Check the state again under the run's lock, because a cancel may have closed the panel
        // since the first check. Without this the count of running panels would be lowered after
        // cancel had already set it to 0, and it would go negative.
        synchronized (run) {
            if (p.state >= 2) {
                return;
            }
            p.result = r;
            if (t != null) {
                p.error = t.getMessage() == null ? t.toString() : t.getMessage();
            }
            p.state = t == null ? 2 : 3;
            run.running--;
        }
        // A QueryException's message is shown on the panel only. Any other throwable is also
        // logged.
        if (t != null && !(t instanceof QueryException)) {
            Log.log("REPORT", 1, t);
        }
        next(run, st); // set a waiting panel going, now that its slot is free
    }

    /**
     * What happens to a panel's rows after the engine has answered, in order: join, compute,
     * pivot, having, summarize, keep, enrich.
     */
    static QueryResult post(Run run, Panel p, QueryResult r) throws Exception {
        // The run's own "now" keeps relative times in compute the same as in the report's
        // parameters.
        long now = run.params == null ? System.currentTimeMillis() : run.params.now;
        if (p.spec.get("join") instanceof Map && p.joined != null) {
            r = PostSteps.join(r, p.joined, (Map) p.spec.get("join"), run.params);
        }
        if (!ReportParams.list(p.spec.get("compute")).isEmpty()) {
            r = PostSteps.compute(r, ReportParams.list(p.spec.get("compute")), now);
        }
        if (p.spec.get("pivot") instanceof Map) {
            r = pivot(r, (Map<?, ?>) p.spec.get("pivot"));
        }
        if (!ReportParams.list(p.spec.get("having")).isEmpty()) {
            r = having(r, ReportParams.list(p.spec.get("having")), run.params);
        }
        if (p.spec.get("summarize") instanceof Map) {
            r = PostSteps.summarize(r, (Map) p.spec.get("summarize"), run.params);
        }
        if (!ReportParams.list(p.spec.get("keep")).isEmpty()) {
            r = PostSteps.keep(r, ReportParams.list(p.spec.get("keep")));
        }
        if (p.spec.get("enrich") instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) p.spec.get("enrich");
            // Without "when", enrich always runs. With "when" but no parameters, it never runs.
            boolean on = e.get("when") == null || (run.params != null
                    && "true".equals(String.valueOf(ReportParams.fill(String.valueOf(e.get("when")), run.params))));
            if (on && "reverse_dns".equals(String.valueOf(e.get("type")))) {
                r = reverseDns(r, String.valueOf(e.get("col")));
            }
        }
        return r;
    }

    /**
     * Keep only the rows that meet every condition: empty / not_empty, or a numeric comparison
     * with a value that may name a parameter or a relative time.
     */
    static QueryResult having(QueryResult r, List<?> conds, ReportParams.Resolved params) {
        List<Object[]> keep = new ArrayList<Object[]>();
        for (Object[] row : r.rows) {
            boolean ok = true;
            for (Object c : conds) {
                if (!(c instanceof Map)) {
                    continue;
                }
                Map<?, ?> m = (Map<?, ?>) c;
                // Conditions that are not maps, or that name an unknown column, are ignored.
                int i = r.index(String.valueOf(m.get("col")));
                if (i < 0) {
                    continue;
                }
                String op = String.valueOf(m.get("op"));
                if (op.equals("empty") || op.equals("not_empty")) {
                    // Null and the empty string both count as empty.
                    boolean none = row[i] == null || String.valueOf(row[i]).isEmpty();
                    ok &= op.equals("empty") == none;
                    continue;
                }
                String v = String.valueOf(params == null ? m.get("value") : ReportParams.fill(m.get("value"), params));
                // The value may name a parameter and then a relative time, and it is filled in
                // that order.
                v = ReportParams.relative(v, params == null ? System.currentTimeMillis() : params.now);
                double got = row[i] instanceof Number ? ((Number) row[i]).doubleValue() : Double.NaN;
                double want;
                try {
                    want = Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    continue; // nothing to compare a non-number with
                }
                if (Double.isNaN(got)) {
                    got = 0; // a cell that is not a number counts as 0
                }
                switch (String.valueOf(m.get("op"))) {
                    case "ne": ok &= got != want; break;
                    case "gt": ok &= got > want; break;
                    case "ge": ok &= got >= want; break;
                    case "lt": ok &= got < want; break;
                    case "le": ok &= got <= want; break;
                    default: ok &= got == want; break; // "eq" and anything unknown
                }
            }
            if (ok) {
                keep.add(row);
            }
        }
        // The result is changed in place, and totalRows becomes the number of rows kept.
        r.rows.clear();
        r.rows.addAll(keep);
        r.totalRows = keep.size();
        return r;
    }

    /**
     * Turn long rows into a grid: one row per distinct value of the row columns, one column per
     * (value column, col value) pair, and an optional ratio column.
     */
    static QueryResult pivot(QueryResult r, Map<?, ?> spec) {
        List<String> rowCols = new ArrayList<String>();
        for (Object o : ReportParams.list(spec.get("rows"))) {
            rowCols.add(String.valueOf(o));
        }
        String col = String.valueOf(spec.get("col"));
        List<String> vals = new ArrayList<String>();
        for (Object o : ReportParams.list(spec.get("values"))) {
            vals.add(String.valueOf(o));
        }
        int ci = r.index(col);
        int[] ri = new int[rowCols.size()];
        for (int i = 0; i < ri.length; i++) {
            ri[i] = r.index(rowCols.get(i));
        }
        int[] vi = new int[vals.size()];
        for (int i = 0; i < vi.length; i++) {
            vi[i] = r.index(vals.get(i));
        }
        // Every column key: those the spec orders, and every value seen.
        TreeSet<String> keys = new TreeSet<String>();
        if (spec.get("order") != null) {
            for (Object o : ReportParams.list(spec.get("order"))) {
                keys.add(String.valueOf(o));
            }
        }
        for (Object[] row : r.rows) {
            keys.add(String.valueOf(row[ci]));
        }
        // The spec's order first; anything else after it, sorted.
        List<String> keyList = new ArrayList<String>();
        for (Object o : ReportParams.list(spec.get("order"))) {
            if (!keyList.contains(String.valueOf(o))) {
                keyList.add(String.valueOf(o));
            }
        }
        for (String k : keys) {
            if (!keyList.contains(k)) {
                keyList.add(k);
            }
        }
        QueryResult out = new QueryResult();
        for (int i = 0; i < ri.length; i++) {
            if (ri[i] >= 0) {
                out.columns.add(r.columns.get(ri[i]));
            }
        }
        for (String k : keyList) {
            for (int i = 0; i < vi.length; i++) {
                if (vi[i] >= 0) {
                    out.columns.add(new QueryResult.Column(
                            vals.get(i) + ":" + k, r.columns.get(vi[i]).type, r.columns.get(vi[i]).format));
                }
            }
        }
        // A ratio of two of the grid's columns, worked out per row once the grid is filled.
        Map<?, ?> ratio = spec.get("ratio") instanceof Map ? (Map<?, ?>) spec.get("ratio") : null;
        if (ratio != null) {
            out.columns.add(new QueryResult.Column(
                    String.valueOf(ratio.get("name")), 'D', "number"));
        }
        // A LinkedHashMap keeps grid rows in the order their key was first seen. The list keys
        // match by equals.
        LinkedHashMap<List<Object>, Object[]> rows = new LinkedHashMap<List<Object>, Object[]>();
        int base = 0;
        for (int x : ri) {
            if (x >= 0) {
                base++;
            }
        }
        int width = 0;
        for (int x : vi) {
            if (x >= 0) {
                width++;
            }
        }
        for (Object[] row : r.rows) {
            List<Object> key = new ArrayList<Object>();
            for (int x : ri) {
                if (x >= 0) {
                    key.add(row[x]);
                }
            }
            Object[] o = rows.get(key);
            if (o == null) {
                o = new Object[out.columns.size()];
                for (int i = 0; i < key.size(); i++) {
                    o[i] = key.get(i);
                }
                rows.put(key, o);
            }
            int k = keyList.indexOf(String.valueOf(row[ci]));
            int at = base;
            int j = 0;
            for (int i = 0; i < vi.length; i++) {
                if (vi[i] >= 0) {
                    // Each key holds one cell per value column. With rows [user], values [count,
                    // bytes] and keys [GET, PUT], the columns are user, count:GET, bytes:GET,
                    // count:PUT, bytes:PUT. A PUT row's bytes then lands at 1 + 1*2 + 1 = 4.
                    int pos = at + k * width + j++;
                    // Numbers landing in the same cell are added; anything else replaces it.
                    Object v = row[vi[i]];
                    if (v instanceof Number && o[pos] instanceof Number) {
                        o[pos] = ((Number) o[pos]).doubleValue() + ((Number) v).doubleValue();
                    } else if (v != null) {
                        o[pos] = v;
                    }
                }
            }
        }
        for (Object[] o : rows.values()) {
            for (int i = base; i < o.length - (ratio != null ? 1 : 0); i++) {
                if (o[i] == null) {
                    o[i] = 0L; // an empty cell is a 0, not a gap
                }
            }
            if (ratio != null) {
                // num and den name grid columns, such as "count:GET". For example, 3 over 4 gives
                // 0.75, and a denominator of 0 gives null.
                int a = out.index(String.valueOf(ratio.get("num")));
                int b = out.index(String.valueOf(ratio.get("den")));
                double num = a >= 0 && o[a] instanceof Number ? ((Number) o[a]).doubleValue() : 0;
                double den = b >= 0 && o[b] instanceof Number ? ((Number) o[b]).doubleValue() : 0;
                o[o.length - 1] = den == 0 ? null : Double.valueOf(num / den); // no rate without a denominator
            }
            out.rows.add(o);
        }
        // totalRows is the grid's row count. No cursor is carried over, so a pivoted result has no
        // further pages.
        out.totalRows = out.rows.size();
        out.approx = r.approx;
        out.note = r.note;
        out.source = r.source;
        out.tookMs = r.tookMs;
        return out;
    }

    /**
     * Adds a "host" column after the address column with reverse DNS names, for up to 200
     * addresses, waiting a bounded time for the lookups.
     */
    static QueryResult reverseDns(QueryResult r, String col) {
        int ci = r.index(col);
        if (ci < 0) {
            return r;
        }
        LinkedHashSet<String> ips = new LinkedHashSet<String>();
        for (Object[] row : r.rows) {
            // Up to 200 distinct non-null addresses are looked up, in first-seen order. Later rows
            // with the same addresses still get their names.
            if (row[ci] != null && ips.size() < 200) {
                ips.add(String.valueOf(row[ci]));
            }
        }
        Map<String, String> hosts = new ConcurrentHashMap<String, String>();
        ExecutorService ex = Executors.newFixedThreadPool(16, rr -> {
            Thread th = new Thread(rr, "report reverse dns");
            th.setDaemon(true);
            return th;
        });
        try {
            List<Future<?>> fs = new ArrayList<Future<?>>();
            for (String ip : ips) {
                fs.add(ex.submit(() -> {
                    try {
                        String h = InetAddress.getByName(ip).getCanonicalHostName();
                        if (!h.equals(ip)) {
                            hosts.put(ip, h); // a name only where there is one: an echo is just the address again
                        }
                    } catch (Exception ignore) {
                    }
                }));
            }
            // There is one deadline for all lookups together: 2 seconds plus one lookup time per
            // 16 threads. For example, 200 addresses give 2000 + 200*2000/16 = 27000 ms.
            long end = System.currentTimeMillis() + 2000 + ips.size() * 2000L / 16;
            for (Future<?> f : fs) {
                try {
                    // A deadline already passed still polls each lookup for 1 ms, so results that
                    // are finished are still collected.
                    f.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                } catch (Exception slow) {
                    // A name that has not come back in time is left out.
                }
            }
        } finally {
            // This interrupts lookups still in flight. Their addresses get a null host.
            ex.shutdownNow();
        }
        // The name goes in beside the address, not in place of it.
        QueryResult out = new QueryResult();
        for (int i = 0; i <= ci; i++) {
            out.columns.add(r.columns.get(i));
        }
        out.columns.add(new QueryResult.Column("host", 'S', ""));
        for (int i = ci + 1; i < r.columns.size(); i++) {
            out.columns.add(r.columns.get(i));
        }
        for (Object[] row : r.rows) {
            Object[] o = new Object[row.length + 1];
            System.arraycopy(row, 0, o, 0, ci + 1);
            o[ci + 1] = row[ci] == null ? null : hosts.get(String.valueOf(row[ci]));
            System.arraycopy(row, ci + 1, o, ci + 2, row.length - ci - 1);
            out.rows.add(o);
        }
        out.totalRows = r.totalRows;
        out.truncated = r.truncated;
        out.approx = r.approx;
        out.note = r.note;
        out.cursor = r.cursor;
        out.source = r.source;
        out.tookMs = r.tookMs;
        return out;
    }

    public static Run get(String id, ReportScope scope) throws Exception {
        // Unknown ids and another user's runs give the same message. A successful get keeps the
        // run alive.
        Run r = id == null ? null : runs.get(id);
        // A run is its creator's: a valid id is not enough.
        if (r != null && r.scope.owner().equalsIgnoreCase(scope.owner())) {
            r.lastPolled = System.currentTimeMillis();
            return r;
        }
        throw new Exception("no such run (runs end ten minutes after they were last looked at)");
    }

    public static void cancel(Run r) {
        cancel(r, "cancelled");
    }

    /**
     * Mark every unfinished panel failed with the reason, and cancel the queries themselves so
     * their threads are given back now.
     */
    public static void cancel(Run r, String why) {
        List<QueryHandle> hs = new ArrayList<QueryHandle>();
        synchronized (r) {
            r.cancelled = true;
            for (Panel p : r.panels) {
                if (p.state < 2) {
                    p.state = 3;
                    p.error = why;
                }
                if (p.handle != null) {
                    hs.add(p.handle);
                }
            }
            // Every unfinished panel is now state 3, so its finish returns early and never lowers
            // the count. Zeroing the count here is what keeps it from staying high.
            r.running = 0; // what finishes next has no slot waiting for it
        }
        for (QueryHandle h : hs) {
            h.cancel();
        }
    }

    /** Wait up to ms for the run to finish. */
    public static void await(Run r, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms and returns when the time is up without throwing. An ms of 0 or less
        // returns at once.
        while (!r.done() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * The next page of a panel's rows: the panel's query again, from the cursor, under the run's
     * scope.
     */
    public static QueryResult page(Run r, String panelId, String cursor, int limit) throws Exception {
        Panel p = null;
        for (Panel x : r.panels) {
            if (x.id.equals(panelId)) {
                p = x;
            }
        }
        if (p == null || p.query == null) {
            throw new Exception("no such panel");
        }
        if (!p.detail) {
            throw new Exception("only a table of rows has pages");
        }
        Query q = p.query.copy();
        q.cursor = cursor == null ? "" : cursor;
        // A limit of 0 or less means one PAGE, 200 rows. Any other limit is kept between 1 and
        // 10000.
        q.limit = Math.max(1, Math.min(limit <= 0 ? PAGE : limit, 10000));
        q.scope = r.scope;
        // Runs synchronously on the calling thread and outside the run's two-panel count.
        return store().engine().run(q, r.scope);
    }

    /** The rows a panel's table reads at a time. */
    public static final int PAGE = 200;

    /**
     * Hand out every row a panel has, the part it already has first and the rest from the engine a
     * page at a time. Returns how many were handed out, or -1 if there were more than max.
     */
    public static long rows(Run r, Panel p, long max, RowVisitor v) throws Exception {
        if (p.result == null) {
            return 0;
        }
        // Only a detail panel with a cursor left has more rows to fetch. A derived panel's rows
        // are all in its result already.
        boolean complete = !p.detail || p.result.cursor.isEmpty();
        long n = 0;
        for (Object[] row : p.result.rows) {
            if (n >= max) {
                return -1;
            }
            v.row(row);
            n++;
        }
        if (complete) {
            return n;
        }
        String cursor = p.result.cursor;
        while (!cursor.isEmpty() && !r.cancelled) {
            if (n >= max) {
                return -1;
            }
            // Asking for one more row than is still allowed shows whether the rows exceed max. For
            // example, with max 1000 and 200 already handed out, 801 rows are asked for. The page
            // size is capped at 10000.
            QueryResult page = page(r, p.id, cursor, (int) Math.min(10000, Math.max(1, max - n + 1)));
            for (Object[] row : page.rows) {
                if (n >= max) {
                    return -1;
                }
                v.row(row);
                n++;
            }
            cursor = page.cursor;
            // An empty page ends the loop even if a cursor came back with it.
            if (page.rows.isEmpty()) {
                break;
            }
        }
        return n;
    }

    /** Forget runs that have had no attention, cancelling the work they left behind. */
    public static void sweep(long now) {
        Iterator<Run> it = runs.values().iterator();
        while (it.hasNext()) {
            Run r = it.next();
            // lastPolled changes only in get(), so a run nobody looks at is forgotten 10 minutes
            // (600,000 ms) after it was created.
            if (now - r.lastPolled > IDLE_MS) {
                // The run is cancelled before it is removed, so its queries give their threads
                // back and do not go on unowned.
                cancel(r);
                it.remove();
            }
        }
        reportStuck(now);
    }

    /**
     * Queries cancelled at least STUCK_MS ago that are still running, each logged once with what
     * it belongs to and its thread's stack.
     */
    static final Set<QueryHandle> reportedStuck = Collections.newSetFromMap(
            new WeakHashMap<QueryHandle, Boolean>());

    static void reportStuck(long now) {
        ActivityStore st = Activity.store();
        if (st == null) {
            return;
        }
        try {
            for (QueryHandle h : st.engine().queue()) {
                long c = h.cancelledAt();
                // Only queries cancelled at least 30 seconds ago that had already been picked up
                // are reported. A queued query never ran, so there is nothing stuck.
                if (c == 0 || h.ranAt() == 0 || now - c < STUCK_MS) {
                    continue;
                }
                synchronized (reportedStuck) {
                    // add returns false for a handle already reported, so each handle is logged
                    // once.
                    if (!reportedStuck.add(h)) {
                        continue;
                    }
                }
                Object[] rp = owners().get(h);
                StringBuilder sb = new StringBuilder();
                sb.append("REPORT: a query cancelled ").append((now - c) / 1000)
                        .append(" seconds ago is still running: ");
                sb.append(rp == null
                        ? "a query of " + h.query.dataset
                        : "\"" + ((Run) rp[0]).title + "\" panel " + ((Panel) rp[1]).id + " (" + h.query.dataset + ")");
                sb.append(", for ").append(rp == null ? ownerOf(h) : ((Run) rp[0]).scope.owner());
                sb.append(", running ").append((now - h.ranAt()) / 1000)
                        .append(" seconds on thread ").append(h.threadName()).append(". Its thread:");
                for (StackTraceElement e : h.stack()) {
                    sb.append("\r\n\tat ").append(e);
                }
                Log.log("SERVER", 0, sb.toString());
            }
        } catch (Throwable t) {
            Log.log("REPORT", 1, t);
        }
    }

    /**
     * Which run and panel every known query handle belongs to, keyed by the handle's identity.
     */
    static Map<QueryHandle, Object[]> owners() {
        Map<QueryHandle, Object[]> m = new IdentityHashMap<QueryHandle, Object[]>();
        for (Run r : runs.values()) {
            synchronized (r) {
                for (Panel p : r.panels) {
                    if (p.handle != null) {
                        // Only each panel's current handle, the latest one started, is mapped. A
                        // panel's earlier main or join handle is not.
                        m.put(p.handle, new Object[]{r, p});
                    }
                }
            }
        }
        return m;
    }

    /** Who a query with no report behind it is for: read off the scope it was started with. */
    static String ownerOf(QueryHandle h) {
        Object a = h.attachment();
        return a instanceof ReportScope ? ((ReportScope) a).owner() : "the server";
    }

    static String kindOf(Run r) {
        // Scheduled comes before dashboard and report.
        if (r.scheduled) {
            return "schedule";
        }
        if (r.dashboard != null) {
            return "dashboard";
        }
        return r.def == null ? "explore" : "report";
    }

    /**
     * Whether the caller may see and cancel everybody's work in the queue: full administrators
     * and holders of reports.data.manage.
     */
    public static boolean queueManager(ReportScope caller) {
        return caller.root() || caller.holds("reports.data.manage");
    }

    /**
     * Everything running or waiting to run: report runs, and engine queries that belong to no
     * run. Other users' items are described without detail unless the caller manages the queue.
     */
    public static JSONObject queue(ReportScope caller) throws Exception {
        ActivityStore st = store();
        boolean all = queueManager(caller);
        long now = System.currentTimeMillis();
        List<QueryHandle> line = st.engine().queue();
        Map<QueryHandle, Object[]> owners = owners();

        // One item per run, however many of its panels are in the engine's queue.
        Map<Object, JSONObject> items = new LinkedHashMap<Object, JSONObject>();
        Map<QueryHandle, Integer> ahead = new IdentityHashMap<QueryHandle, Integer>();
        int busy = 0, waiting = 0;
        long oldest = 0;
        for (QueryHandle h : line) {
            if (h.ranAt() == 0) {
                // Places count only queries not yet picked up. The oldest wait is the longest
                // among them.
                ahead.put(h, waiting++);
                oldest = Math.max(oldest, now - h.startedAt());
            } else {
                busy++;
            }
        }

        for (QueryHandle h : line) {
            Object[] rp = owners.get(h);
            if (rp != null) {
                if (!items.containsKey(rp[0])) {
                    // Items are keyed by Run, so a run appears once, at the place of its first
                    // handle in the line.
                    items.put(rp[0], runItem((Run) rp[0], caller, all, now, ahead));
                }
            } else {
                items.put(h, queryItem(h, caller, all, now, ahead));
            }
        }
        // Unfinished runs with nothing in the engine's queue, oldest first.
        List<Run> rest = new ArrayList<Run>(runs.values());
        // Runs without handles in the line come after, oldest first.
        rest.sort((a, b) -> Long.compare(a.created, b.created));
        for (Run r : rest) {
            if (!items.containsKey(r) && !r.done()) {
                items.put(r, runItem(r, caller, all, now, ahead));
            }
        }
        JSONObject o = new JSONObject();
        o.put("threads", (long) st.engine().threads());
        o.put("busy", (long) busy);
        o.put("waiting", (long) waiting);
        o.put("oldest_wait_ms", oldest);
        o.put("manager", all);
        o.put("now", now);
        JSONArray a = new JSONArray();
        a.addAll(items.values());
        o.put("items", a);
        return o;
    }

    /** A report run: what was asked, in whose name, and how far it has gone. */
    static JSONObject runItem(Run r, ReportScope caller, boolean all, long now, Map<QueryHandle, Integer> ahead) {
        boolean mine = r.scope.owner().equalsIgnoreCase(caller.owner());
        String kind = kindOf(r);
        JSONObject o = new JSONObject();
        o.put("id", "run:" + r.id);
        o.put("kind", kind);
        o.put("mine", mine);
        int total = 0, done = 0, running = 0, waiting = 0;
        long ranFrom = 0, waitFrom = 0;
        int first = -1;
        TreeSet<String> datasets = new TreeSet<String>();
        // Read under the run's lock, which guards its panels.
        synchronized (r) {
            for (Panel p : r.panels) {
                total++;
                if (p.query != null) {
                    datasets.add(p.query.dataset);
                }
                QueryHandle h = p.handle;
                boolean live = h != null && !h.isDone();
                if (live && h.ranAt() > 0) {
                    if (p.state < 2) {
                        running++;
                    }
                    ranFrom = ranFrom == 0 ? h.ranAt() : Math.min(ranFrom, h.ranAt());
                } else if (live && p.state < 2) {
                    waiting++;
                    // The earliest wait among the panels the engine holds.
                    waitFrom = waitFrom == 0 ? h.startedAt() : Math.min(waitFrom, h.startedAt());
                    Integer n = ahead.get(h);
                    if (n != null) {
                        first = first < 0 ? n : Math.min(first, n);
                    }
                } else if (p.state == 0) {
                    waiting++; // the run has not asked the engine for it yet
                }
                if (p.state >= 2) {
                    done++;
                }
            }
        }
        // A cancelled run reads "stopping" until it is gone. A run with any panel picked up reads
        // "running".
        String state = r.cancelled ? "stopping" : running > 0 ? "running" : "waiting";
        o.put("state", state);
        o.put("since", r.created);
        // Running time counts from when the first panel was picked up.
        o.put("ran_ms", ranFrom == 0 ? 0 : now - ranFrom);
        // Waiting time counts from the earliest queued panel, or from the run's creation.
        o.put("waited_ms", state.equals("waiting") ? now - (waitFrom == 0 ? r.created : waitFrom) : 0);
        // The place of its best-placed waiting panel in the engine's line.
        if (first >= 0) {
            o.put("ahead", (long) first);
        }
        JSONObject ps = new JSONObject();
        ps.put("total", (long) total);
        ps.put("done", (long) done);
        ps.put("running", (long) running);
        ps.put("waiting", (long) waiting);
        o.put("panels", ps);
        // Another user's run is described only by its kind unless the caller manages the queue.
        if (!mine && !all) {
            o.put("title", "Another user's " + (kind.equals("explore") ? "query" : kind));
            o.put("owner", "another user");
        } else {
            o.put("title", r.title);
            o.put("owner", r.scope.owner());
            o.put("datasets", new JSONArray(new ArrayList(datasets)));
            if (mine && r.def != null && !r.scheduled) {
                o.put("report", r.def.get("id"));
            }
            if (mine && r.dashboard != null) {
                o.put("dashboard", r.dashboard);
            }
            if (r.cancelledBy != null) {
                o.put("cancelled_by", r.cancelledBy);
            }
        }
        // An owner can cancel a run. A query outside any run can be cancelled only by a manager.
        o.put("can_cancel", (mine || all) && !r.cancelled);
        return o;
    }

    /** A query in the engine's queue that belongs to no run. */
    static JSONObject queryItem(QueryHandle h, ReportScope caller, boolean all, long now, Map<QueryHandle, Integer> ahead) {
        String owner = ownerOf(h);
        boolean mine = owner.equalsIgnoreCase(caller.owner());
        JSONObject o = new JSONObject();
        o.put("id", "query:" + h.seq());
        o.put("kind", "other");
        o.put("mine", mine);
        boolean ran = h.ranAt() > 0;
        o.put("state", h.cancelledAt() > 0 ? "stopping" : ran ? "running" : "waiting");
        o.put("since", h.startedAt());
        o.put("ran_ms", ran ? now - h.ranAt() : 0);
        o.put("waited_ms", ran ? 0 : now - h.startedAt());
        Integer n = ahead.get(h);
        if (n != null) {
            o.put("ahead", (long) n);
        }
        JSONObject ps = new JSONObject();
        ps.put("total", 1L);
        ps.put("done", 0L);
        ps.put("running", ran ? 1L : 0L);
        ps.put("waiting", ran ? 0L : 1L);
        o.put("panels", ps);
        if (!mine && !all) {
            o.put("title", "Another user's query");
            o.put("owner", "another user");
        } else {
            o.put("title", "A query of " + h.query.dataset);
            o.put("owner", owner);
            JSONArray ds = new JSONArray();
            ds.add(h.query.dataset);
            o.put("datasets", ds);
        }
        // Owning such a query does not let the owner cancel it. Only a queue manager can.
        o.put("can_cancel", all && h.cancelledAt() == 0);
        return o;
    }

    /**
     * Cancel an item of the queue. A run may be cancelled by its owner or a queue manager; a
     * query with no run behind it only by a queue manager. Returns a description of what was
     * cancelled.
     */
    public static String cancelFromQueue(String id, ReportScope caller) throws Exception {
        boolean all = queueManager(caller);
        if (id.startsWith("run:")) {
            Run r = runs.get(id.substring(4));
            if (r == null) {
                throw new Exception("no such run: it has ended");
            }
            boolean mine = r.scope.owner().equalsIgnoreCase(caller.owner());
            if (!mine && !all) {
                throw new ReportCommands.Refused("Access denied (cancelling another user's report needs reports.data.manage)");
            }
            // Put who stopped it on the page, so the owner is not left wondering.
            if (!mine) {
                // Only someone other than the owner is recorded as the canceller.
                r.cancelledBy = caller.owner();
            }
            cancel(r, (mine ? "cancelled" : "cancelled by " + caller.principal.name));
            return kindOf(r) + " \"" + r.title + "\" of " + r.scope.owner();
        }
        if (id.startsWith("query:")) {
            if (!all) {
                throw new ReportCommands.Refused("Access denied (cancelling a query that is not a report needs reports.data.manage)");
            }
            for (QueryHandle h : store().engine().queue()) {
                // Queue items are named by the engine's sequence number.
                if (("query:" + h.seq()).equals(id)) {
                    h.cancel();
                    return "a query of " + h.query.dataset + " for " + ownerOf(h);
                }
            }
            throw new Exception("no such query: it has ended");
        }
        throw new Exception("no such item: " + id);
    }

    /** Forget a run. */
    public static void drop(Run r) {
        runs.remove(r.id);
    }

    /** How many runs have not finished. */
    public static int running() {
        int n = 0;
        for (Run r : runs.values()) {
            // A cancelled run has every panel closed, so it does not count.
            if (!r.done()) {
                n++;
            }
        }
        return n;
    }
}
