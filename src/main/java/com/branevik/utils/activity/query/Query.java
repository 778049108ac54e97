package com.branevik.utils.activity.query;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query: how to filter, group, aggregate, sort, limit, and page the activity store.
 * <br><br>
 * Everything here is data, parsed by {@link #from(Map)} and drawn back as JSON. The parse is strict: an unknown key fails
 * before anything runs.
 */
public final class Query {
    /** The dataset it reads. */
    public String dataset = "activity";

    /** The range's start and end. */
    public long from = 0, to = 2305843009213693951L;
    /** The time grid's zone. */
    public String tz = "UTC";

    public List<Filter> filters = new ArrayList<>();
    public List<Group> group = new ArrayList<>();
    public List<Measure> measures = new ArrayList<>();

    /** A detail query's columns; empty makes this an aggregate. */
    public List<String> columns = new ArrayList<>();
    public List<Order> order = new ArrayList<>();
    /**
     * from clamps it to 1..1,000,000.
     */
    public int limit = 1000;

    /** The same query over the previous period or the same period last year. */
    public String compare = "";
    /** The value a previous page settled on, set by the requester. */
    public String cursor = "";
    /** The query's timeout, 0 when unset. */
    public long timeoutMs = 0;
    /** The query's {@code unlimited} flag; omitted from the JSON when off. */
    public boolean unlimited = false;
    /** A session's reach: set in code, never parsed from the query body. */
    public transient RowScope scope = null;

    /** The reach a session holds: which values of which columns it may read. */
    public interface RowScope {
        boolean unscoped();
        boolean allows(String column, String value);
    }

    public static final class Group {
        public String col = "";
        /** A time unit; empty for a column group. */
        public String time = "";

        /**
         * A time group is named time in the result; a column group is named by its column.
         */
        public String name() { return time.isEmpty() ? col : "time"; }
    }

    public static final class Order {
        /** What the rows are sorted by. */
        public String by;
        public boolean desc = true;
    }

    /** Detail when {@code columns} is set, aggregate otherwise. */
    public boolean isDetail() { return !columns.isEmpty(); }

    /** The first time group, or null. */
    public Group timeGroup() {
        // Only the first time group is returned.
        for (Group g : group) if (!g.time.isEmpty()) return g;
        return null;
    }

    // ---- parse ----

    static final Set<String> KEYS = new HashSet<>(Arrays.asList("dataset", "from", "to", "tz", "filters", "group",
            "measures", "order", "columns", "limit", "compare", "cursor", "timeout", "unlimited"));
    static final Set<String> TIME_UNITS = new HashSet<>(Arrays.asList("minute", "hour", "day", "week", "month", "quarter", "year", "auto"));

    /** Parse a query body. Strict: an unknown key, a bad filter, or an unknown measure fails. */
    public static Query parse(String json) throws QueryException {
        Object o;
        // Any parse failure becomes a QueryException carrying the parser's message.
        try { o = JSONValue.parseWithException(json); } catch (Exception e) { throw new QueryException("the query is not valid JSON: " + e.getMessage()); }
        // The top level must be an object; an array or a scalar fails.
        if (!(o instanceof Map)) throw new QueryException("a query is a JSON object");
        return from((Map<?, ?>) o);
    }

    public static Query from(Map<?, ?> m) throws QueryException {
        // Strict: every key is checked before any value is read.
        for (Object k : m.keySet())
            if (!KEYS.contains(String.valueOf(k))) throw new QueryException("unknown query key: " + k);

        Query q = new Query();
        if (m.get("dataset") != null) q.dataset = str(m.get("dataset"));
        if (m.get("from") != null) q.from = num(m.get("from"), "from");
        if (m.get("to") != null) q.to = num(m.get("to"), "to");
        if (m.get("tz") != null) q.tz = str(m.get("tz"));
        // Checked even for the default, using java.time's own zone rules.
        try { java.time.ZoneId.of(q.tz); } catch (Exception e) { throw new QueryException("unknown time zone: " + q.tz); }
        // An empty range, with to equal to from, fails too.
        if (q.to <= q.from) throw new QueryException("the range ends before it starts");

        for (Object f : list(m.get("filters"), "filters")) q.filters.add(Filter.from(map(f, "a filter")));

        for (Object g : list(m.get("group"), "group")) {
            Map<?, ?> gm = map(g, "a group");
            Group gr = new Group();
            for (Object k : gm.keySet())
                if (!k.equals("col") && !k.equals("time")) throw new QueryException("unknown group key: " + k);
            // If both time and col are given, time wins and col is ignored.
            if (gm.get("time") != null) {
                gr.time = str(gm.get("time"));
                if (!TIME_UNITS.contains(gr.time)) throw new QueryException("unknown time unit: " + gr.time);
            } else {
                gr.col = str(gm.get("col"));
                if (gr.col.isEmpty()) throw new QueryException("a group needs a column or a time unit");
            }
            q.group.add(gr);
        }

        for (Object me : list(m.get("measures"), "measures")) q.measures.add(Measure.from(map(me, "a measure")));
        for (Object c : list(m.get("columns"), "columns")) q.columns.add(str(c));

        for (Object or : list(m.get("order"), "order")) {
            Map<?, ?> om = map(or, "an order");
            for (Object k : om.keySet()) if (!k.equals("by") && !k.equals("dir")) throw new QueryException("unknown order key: " + k);
            Order od = new Order();
            od.by = str(om.get("by"));
            // dir defaults to desc; by is not checked here.
            String dir = om.get("dir") == null ? "desc" : str(om.get("dir"));
            if (!dir.equals("asc") && !dir.equals("desc")) throw new QueryException("order dir is asc or desc");
            od.desc = dir.equals("desc");
            q.order.add(od);
        }

        // Clamped, not rejected: 0 becomes 1 and 5,000,000 becomes 1,000,000.
        if (m.get("limit") != null) q.limit = (int) Math.max(1, Math.min(1_000_000, num(m.get("limit"), "limit")));
        if (m.get("compare") != null) {
            q.compare = str(m.get("compare"));
            // An explicit empty compare is kept and means off.
            if (!q.compare.isEmpty() && !q.compare.equals("previous_period") && !q.compare.equals("previous_year"))
                throw new QueryException("compare is previous_period or previous_year");
        }
        if (m.get("cursor") != null) q.cursor = str(m.get("cursor"));
        if (m.get("timeout") != null) q.timeoutMs = num(m.get("timeout"), "timeout");
        // Only a value reading true, in any case, turns it on; anything else is off.
        if (m.get("unlimited") != null) q.unlimited = Boolean.parseBoolean(str(m.get("unlimited")));

        // Columns make a detail query, which cannot also group or measure.
        if (q.isDetail() && (!q.group.isEmpty() || !q.measures.isEmpty()))
            throw new QueryException("a query has either columns (rows) or a grouping with measures (totals), not both");
        // toJson draws this count back out, so a reparse sees a measure and adds nothing more.
        if (!q.isDetail() && q.measures.isEmpty()) q.measures.add(Measure.count());   // a grouping with no measure counts

        return q;
    }

    // ---- draw it back as the query it is ----

    /** Draw the query back as the JSON it is parsed from, so from(toJson()) returns the same query. */
    @SuppressWarnings("unchecked")
    public JSONObject toJson() {
        // Lists are always written, even when empty. Optional fields are left out at their
        // defaults, which from reads back the same way.
        JSONObject j = new JSONObject();
        j.put("dataset", dataset);
        j.put("from", from);
        j.put("to", to);
        j.put("tz", tz);

        JSONArray f = new JSONArray();
        for (Filter x : filters) f.add(x.toJson());
        j.put("filters", f);

        JSONArray g = new JSONArray();
        for (Group x : group) {
            JSONObject gj = new JSONObject();
            if (x.time.isEmpty()) gj.put("col", x.col); else gj.put("time", x.time);
            g.add(gj);
        }
        j.put("group", g);

        JSONArray me = new JSONArray();
        for (Measure x : measures) me.add(x.toJson());
        j.put("measures", me);

        JSONArray c = new JSONArray();
        c.addAll(columns);
        j.put("columns", c);

        JSONArray o = new JSONArray();
        for (Order x : order) {
            JSONObject oj = new JSONObject();
            oj.put("by", x.by);
            oj.put("dir", x.desc ? "desc" : "asc");
            o.add(oj);
        }
        j.put("order", o);

        j.put("limit", (long) limit);
        if (!compare.isEmpty()) j.put("compare", compare);
        if (!cursor.isEmpty()) j.put("cursor", cursor);
        if (timeoutMs != 0) j.put("timeout", timeoutMs);
        if (unlimited) j.put("unlimited", Boolean.TRUE);   // omitted when off
        return j;
    }

    @Override public String toString() { return toJson().toJSONString(); }

    /** A copy of this query, made by a round trip through its JSON. */
    public Query copy() {
        // scope is transient and not in the JSON, so the copy has none. If from rejects the
        // query's own JSON, that is a program error, hence the IllegalStateException.
        try { return from(toJson()); } catch (QueryException e) { throw new IllegalStateException(e); }
    }

    // ---- coercion helpers ----

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static long num(Object o, String what) throws QueryException {
        // Numbers are truncated to long, so 2.9 becomes 2. Strings are trimmed and parsed, so " 42
        // " gives 42.
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(str(o).trim()); } catch (NumberFormatException e) { throw new QueryException(what + " is not a number: " + o); }
    }

    static List<?> list(Object o, String what) throws QueryException {
        // An absent list reads as empty.
        if (o == null) return new ArrayList<>();
        if (!(o instanceof List)) throw new QueryException(what + " is a list");
        return (List<?>) o;
    }

    static Map<?, ?> map(Object o, String what) throws QueryException {
        if (!(o instanceof Map)) throw new QueryException(what + " is an object");
        return (Map<?, ?>) o;
    }

}
