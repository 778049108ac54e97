/*
 * Transforms finished query results through four independent steps. join merges a second result's
 * columns or times into the first. compute appends derived numeric or time columns. summarize
 * groups rows and reduces them with measures, and keep picks and orders the columns. Every step
 * builds a fresh QueryResult and never writes into the input row arrays. Rows are matched and
 * grouped through key(), so values differing only in case fall together. A missing column named in
 * a spec raises an Exception naming the step, except in keep, which skips unknown names.
 */
package branevik.reports;

import com.branevik.utils.activity.query.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The post-processing steps of a report, applied to a finished query result:
 *
 *   join      - add columns from a second result, matched on keys
 *   compute   - since / between / minus / latest, over raw epoch-millisecond columns
 *   summarize - group by and measure, with percentiles
 *   keep      - name the columns to show, in order
 *
 * Each one takes a QueryResult and returns a new one.
 */
public class PostSteps {
    // --- small helpers ---

    static String str(Object o, String d) { return o == null || String.valueOf(o).isEmpty() ? d : String.valueOf(o); }

    /** A setting may name one column or several, as "a, b" or as a saved list. */
    static List<String> strings(Object o) {
        // A List setting keeps its elements as text; a plain string is split on commas with the
        // surrounding whitespace dropped, so "a , b" gives [a, b], and null or empty gives an
        // empty list.
        List<String> out = new ArrayList<String>();
        if (o instanceof List) for (Object x : (List<?>) o) out.add(String.valueOf(x));
        else if (o != null && !String.valueOf(o).isEmpty()) out.addAll(Arrays.asList(String.valueOf(o).split("\\s*,\\s*")));
        return out;
    }

    /** "30m", "2h", "1d" as milliseconds. A bare number is milliseconds. Zero on
        anything it cannot read - callers treat zero as "no window". */
    static long ms(String v) {
        v = v == null ? "" : v.trim();
        if (v.isEmpty()) return 0;
        // The last character picks the unit; when it is a digit the whole string is the number, so
        // "500" is 500 ms.
        char u = Character.toLowerCase(v.charAt(v.length() - 1));
        double n;
        // "1.5h" parses 1.5 and multiplies it by 3600000, giving 5400000.
        try { n = Double.parseDouble(Character.isDigit(u) ? v : v.substring(0, v.length() - 1).trim()); }
        catch (NumberFormatException e) { return 0; }
        // An unknown letter suffix still parses the number before it but falls back to
        // milliseconds, so "5x" is 5.
        long unit = u == 'd' ? 86400000L : u == 'h' ? 3600000L : u == 'm' ? 60000L : u == 's' ? 1000L : u == 'w' ? 604800000L : 1L;
        return (long) (n * unit);
    }

    static long unitMs(Object unit) {
        String u = str(unit, "days");
        // Units are matched by prefix, so "min", "mins" and "minutes" all mean 60000; null, an
        // empty value and any other name count as days.
        return u.startsWith("min") ? 60000L : u.startsWith("hour") ? 3600000L : u.startsWith("sec") ? 1000L : 86400000L;
    }

    static int[] indexes(QueryResult r, List<String> cols, String what) throws Exception {
        // Resolves every named column before any output is built, so a bad name fails the step at
        // once; what names the step in the message.
        int[] at = new int[cols.size()];
        for (int i = 0; i < at.length; i++) {
            at[i] = r.index(cols.get(i));
            if (at[i] < 0) throw new Exception(what + ": the result has no column " + cols.get(i));
        }
        return at;
    }

    /** Case-insensitive key of the given columns, each value followed by '\1'. */
    static String key(Object[] row, int[] at) {
        StringBuilder sb = new StringBuilder();
        // The '\1' separator keeps ("ab","c") apart from ("a","bc"); a null and an empty value
        // give the same key part and so match each other.
        for (int i : at) sb.append(row[i] == null ? "" : String.valueOf(row[i]).toLowerCase(Locale.ROOT)).append('\1');
        return sb.toString();
    }

    /**
     * Only Number values count: text such as "123" gives null, so join and compute skip a time
     * held as a string.
     */
    static Long num(Object o) { return o instanceof Number ? Long.valueOf(((Number) o).longValue()) : null; }

    static QueryResult like(QueryResult r) {
        // An empty result with the input's columns, for steps that keep every column and append
        // new ones.
        QueryResult out = new QueryResult();
        out.columns.addAll(r.columns);
        return out;
    }

    // --- join ---

    /** Add columns to a from b. left: one b row per a row, matched on the key
        (the first b row wins). first_after: the first b time at or after the a
        row's time, within "within". inner drops a rows without a match; anti
        keeps only them. */
    public static QueryResult join(QueryResult a, QueryResult b, Map<?, ?> spec, ReportParams.Resolved params) throws Exception {
        List<String> on = strings(spec.get("on"));
        if (on.isEmpty()) throw new Exception("join: on names no column");
        // Any kind other than first_after or anti is handled as left, unless it is inner.
        String kind = str(spec.get("kind"), "left");
        int[] ai = indexes(a, on, "join");
        int[] bi = indexes(b, on, "join");
        // first_after groups b's numeric times per key and sorts each list, so each a row needs
        // only one binary search.
        if (kind.equals("first_after")) {
            String time = str(spec.get("time"), "ts");
            int at = a.index(time), bt = b.index(time);
            if (at < 0 || bt < 0) throw new Exception("join: both results need the time column " + time);
            // within is filled from params when they are given; ms turns "2h" into 7200000, and
            // zero or an unreadable value means no upper limit.
            long within = ms(String.valueOf(params == null ? str(spec.get("within"), "") : ReportParams.fill(str(spec.get("within"), ""), params)));
            Map<String, long[]> times = new HashMap<String, long[]>();
            Map<String, List<Long>> collect = new HashMap<String, List<Long>>();
            for (Object[] row : b.rows) {
                Long t = num(row[bt]);
                if (t == null) continue;
                collect.computeIfAbsent(key(row, bi), k -> new ArrayList<Long>()).add(t);
            }
            for (Map.Entry<String, List<Long>> e : collect.entrySet()) {
                long[] x = new long[e.getValue().size()];
                for (int i = 0; i < x.length; i++) x[i] = e.getValue().get(i);
                Arrays.sort(x);
                times.put(e.getKey(), x);
            }
            // keep is all, matched or unmatched; any other value keeps every a row.
            String keep = str(spec.get("keep"), "all");
            QueryResult out = like(a);
            out.columns.add(new QueryResult.Column(str(spec.get("as"), "match_ts"), 'L', "datetime"));
            for (Object[] row : a.rows) {
                Long t0 = num(row[at]);
                Long found = null;
                long[] x = times.get(key(row, ai));
                if (t0 != null && x != null) {
                    // binarySearch returns minus the insertion point minus one when t0 is absent;
                    // -i - 1 recovers the index of the first later time. Example: x = [100, 300],
                    // t0 = 200 returns -2, so i = 1 and 300 is tested against within.
                    int i = Arrays.binarySearch(x, t0);
                    if (i < 0) i = -i - 1;
                    // i equal to x.length means every b time for this key is before the a row, so
                    // nothing is found.
                    if (i < x.length && (within <= 0 || x[i] - t0 <= within)) found = Long.valueOf(x[i]);
                }
                if (keep.equals("matched") && found == null) continue;
                if (keep.equals("unmatched") && found != null) continue;
                Object[] o = Arrays.copyOf(row, row.length + 1);
                // The appended column holds the matched time, or null when there is none.
                o[row.length] = found;
                out.rows.add(o);
            }
            return out;
        }
        // left / inner / anti share one b row per key (first b row wins).
        Map<String, Object[]> other = new HashMap<String, Object[]>();
        // putIfAbsent keeps the first b row per key; later duplicates are ignored.
        for (Object[] row : b.rows) other.putIfAbsent(key(row, bi), row);
        if (kind.equals("anti")) {
            QueryResult out = like(a);
            // anti keeps the unmatched a rows as they are, with no added columns.
            for (Object[] row : a.rows) if (!other.containsKey(key(row, ai))) out.rows.add(row);
            return out;
        }
        // Columns to take: named pairs, or every b column that is not a key.
        List<Integer> take = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        List<?> cols = ReportParams.list(spec.get("columns"));
        if (!cols.isEmpty()) for (Object c : cols) {
            // An entry is either a column name or a map with col and an optional as, which
            // defaults to col.
            String col = c instanceof Map ? String.valueOf(((Map<?, ?>) c).get("col")) : String.valueOf(c);
            String as = c instanceof Map ? str(((Map<?, ?>) c).get("as"), col) : col;
            int i = b.index(col);
            if (i < 0) throw new Exception("join: the other result has no column " + col);
            take.add(i);
            names.add(as);
        } else for (int i = 0; i < b.columns.size(); i++) if (!on.contains(b.columns.get(i).id)) {
            take.add(i);
            names.add(b.columns.get(i).id);
        }
        QueryResult out = like(a);
        for (int i = 0; i < take.size(); i++) {
            QueryResult.Column c = b.columns.get(take.get(i));
            // The taken columns keep b's type and format under their output names.
            out.columns.add(new QueryResult.Column(names.get(i), c.type, c.format));
        }
        boolean inner = kind.equals("inner");
        for (Object[] row : a.rows) {
            Object[] match = other.get(key(row, ai));
            // A left join keeps an unmatched a row with nulls in every taken column; inner drops
            // it.
            if (match == null && inner) continue;
            Object[] o = Arrays.copyOf(row, row.length + take.size());
            for (int i = 0; i < take.size(); i++) o[row.length + i] = match == null ? null : match[take.get(i)];
            out.rows.add(o);
        }
        return out;
    }

    // --- compute ---

    /** Derived columns over raw epoch-millisecond columns. "now" is captured once
        so every row of the report agrees. */
    public static QueryResult compute(QueryResult r, List<?> steps, long now) throws Exception {
        // Steps run in order, each over the previous step's output, so a later step can use a
        // column an earlier one added.
        for (Object o : steps) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            String op = str(m.get("op"), "");
            String as = str(m.get("as"), op);
            QueryResult out = like(r);
            boolean time = op.equals("latest");
            // latest appends a datetime column typed 'L'; the other ops append a number column
            // typed 'D'.
            out.columns.add(new QueryResult.Column(as, time ? 'L' : 'D', time ? "datetime" : "number"));
            int[] of = op.equals("since") || op.equals("latest") ? indexes(r, strings(m.get("of")), "compute " + as) : new int[0];
            int from = op.equals("between") ? r.index(str(m.get("from"), "")) : -1;
            int to = op.equals("between") ? r.index(str(m.get("to"), "")) : -1;
            if (op.equals("between") && (from < 0 || to < 0)) throw new Exception("compute " + as + ": between needs the columns from and to");
            int a = op.equals("minus") ? r.index(str(m.get("a"), "")) : -1;
            if (op.equals("minus") && a < 0) throw new Exception("compute " + as + ": minus needs the column a");
            int b = op.equals("minus") ? r.index(str(m.get("b"), "")) : -1;
            Double bConst = null;
            // When b names no column it is read as a constant, defaulting to 0, so a minus step
            // can subtract a fixed number.
            if (op.equals("minus") && b < 0) {
                try { bConst = Double.valueOf(str(m.get("b"), "0")); } catch (NumberFormatException e) { throw new Exception("compute " + as + ": b is a column or a number"); }
            }
            long unit = unitMs(m.get("unit"));
            // An unknown op reaches this check, because the column lookups above only run for the
            // ops they belong to.
            if (!op.equals("since") && !op.equals("between") && !op.equals("minus") && !op.equals("latest"))
                throw new Exception("compute " + as + ": op is since, between, minus or latest");
            for (Object[] row : r.rows) {
                Object v = null;
                if (op.equals("since") || op.equals("latest")) {
                    Long best = null;
                    for (int i : of) {
                        Long t = num(row[i]);
                        // The latest positive time among the of columns wins; zero and negative
                        // values count as no time.
                        if (t != null && t.longValue() > 0 && (best == null || t.longValue() > best.longValue())) best = t;
                    }
                    // since is (now - best) / unit, rounded to one decimal: 5400000 ms with unit
                    // hours gives 1.5.
                    if (best != null) v = op.equals("latest") ? (Object) best : Double.valueOf(round((double) (now - best.longValue()) / unit));
                } else if (op.equals("between")) {
                    Long f = num(row[from]), t = num(row[to]);
                    // between is to minus from in the unit, and is negative when to comes before
                    // from.
                    if (f != null && t != null) v = Double.valueOf(round((double) (t.longValue() - f.longValue()) / unit));
                } else {
                    Object x = row[a], y = b >= 0 ? row[b] : bConst;
                    // minus subtracts the raw values with no unit or rounding, and is null unless
                    // both sides are numbers.
                    if (x instanceof Number && y instanceof Number) v = Double.valueOf(((Number) x).doubleValue() - ((Number) y).doubleValue());
                }
                Object[] n = Arrays.copyOf(row, row.length + 1);
                n[row.length] = v;
                out.rows.add(n);
            }
            r = out;
        }
        return r;
    }

    /**
     * Rounds to one decimal place, so 1.26 becomes 1.3.
     */
    static double round(double d) { return Math.round(d * 10.0) / 10.0; }

    // --- summarize ---

    /** Group by key columns and apply measures. The by names may hold params,
        filled from the resolved params. */
    public static QueryResult summarize(QueryResult r, Map<?, ?> spec, ReportParams.Resolved params) throws Exception {
        List<String> by = new ArrayList<String>();
        for (String b : strings(spec.get("by"))) {
            String v = params == null ? b : String.valueOf(ReportParams.fill(b, params));
            // A by name that fills to empty is dropped; with no by columns every row shares the
            // empty key and forms one group.
            if (!v.isEmpty()) by.add(v);
        }
        int[] bi = indexes(r, by, "summarize");
        List<?> ms = ReportParams.list(spec.get("measures"));
        // With no measures, a single empty measure is used; it defaults to count and yields one
        // column named count.
        if (ms.isEmpty()) ms = Arrays.asList(new HashMap<Object, Object>());
        int n = ms.size();
        String[] fn = new String[n];
        int[] col = new int[n];
        QueryResult out = new QueryResult();
        for (int i : bi) out.columns.add(r.columns.get(i));
        for (int i = 0; i < n; i++) {
            Map<?, ?> m = ms.get(i) instanceof Map ? (Map<?, ?>) ms.get(i) : new HashMap<Object, Object>();
            fn[i] = str(m.get("fn"), "count");
            String c = str(m.get("col"), "");
            col[i] = c.isEmpty() ? -1 : r.index(c);
            if (!c.isEmpty() && col[i] < 0) throw new Exception("summarize: the result has no column " + c);
            boolean counts = fn[i].equals("count") || fn[i].equals("count_empty");
            // Measures other than counts keep the source column's format, so a sum or percentile
            // is shown like its input.
            String format = !counts && col[i] >= 0 ? r.columns.get(col[i]).format : "number";
            out.columns.add(new QueryResult.Column(
                    str(m.get("as"), c.isEmpty() ? fn[i] : fn[i] + "_" + c),
                    counts ? 'L' : 'D',
                    format.isEmpty() ? "number" : format));
        }
        // Collect each group, then reduce. Percentiles need the values.
        LinkedHashMap<String, Object[]> keys = new LinkedHashMap<String, Object[]>();
        Map<String, List<List<Double>>> values = new HashMap<String, List<List<Double>>>();
        for (Object[] row : r.rows) {
            String k = key(row, bi);
            if (!keys.containsKey(k)) {
                Object[] kv = new Object[bi.length];
                for (int i = 0; i < bi.length; i++) kv[i] = row[bi[i]];
                keys.put(k, kv);
                List<List<Double>> l = new ArrayList<List<Double>>();
                for (int i = 0; i < n; i++) l.add(new ArrayList<Double>());
                values.put(k, l);
            }
            List<List<Double>> l = values.get(k);
            for (int i = 0; i < n; i++) {
                // With no column every row contributes 1, so count then counts the rows of the
                // group.
                Object v = col[i] < 0 ? Long.valueOf(1) : row[col[i]];
                // count_empty adds 1 for a null or empty value and count adds 1 for any other;
                // other measures take only numeric values, skipping the rest.
                if (fn[i].equals("count_empty")) l.get(i).add(v == null || String.valueOf(v).isEmpty() ? 1.0 : 0.0);
                else if (fn[i].equals("count")) l.get(i).add(v == null || String.valueOf(v).isEmpty() ? 0.0 : 1.0);
                else if (v instanceof Number) l.get(i).add(Double.valueOf(((Number) v).doubleValue()));
            }
        }
        for (Map.Entry<String, Object[]> e : keys.entrySet()) {
            Object[] o = new Object[bi.length + n];
            System.arraycopy(e.getValue(), 0, o, 0, bi.length);
            List<List<Double>> l = values.get(e.getKey());
            for (int i = 0; i < n; i++) o[bi.length + i] = measure(fn[i], l.get(i));
            out.rows.add(o);
        }
        // Rows are sorted by the first measure, largest first.
        int first = bi.length;
        // first is the index of the first measure; a null measure sorts as 0.
        out.rows.sort((x, y) -> Double.compare(val(y[first]), val(x[first])));
        return out;
    }

    static double val(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0.0; }

    static Object measure(String fn, List<Double> v) {
        // Counts sum their 0 and 1 entries, so an empty group counts 0 rather than null.
        if (fn.equals("count") || fn.equals("count_empty")) { long c = 0; for (Double d : v) c += d.longValue(); return Long.valueOf(c); }
        // Any other measure over a group without a numeric value yields null.
        if (v.isEmpty()) return null;
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Double d : v) { sum += d; min = Math.min(min, d); max = Math.max(max, d); }
        switch (fn) {
            case "sum": return Double.valueOf(sum);
            case "avg": return Double.valueOf(round(sum / v.size()));
            case "min": return Double.valueOf(min);
            case "max": return Double.valueOf(max);
            default: {
                // Any other fn must be "p" followed by a whole number; other names, or an
                // unreadable number, give null.
                if (!fn.startsWith("p")) return null;
                double[] s = new double[v.size()];
                for (int i = 0; i < s.length; i++) s[i] = v.get(i);
                Arrays.sort(s);
                double q;
                try { q = Integer.parseInt(fn.substring(1)) / 100.0; } catch (NumberFormatException e) { return null; }
                // Nearest rank: index ceil(q * n) - 1, clamped to the array. p95 over 10 values
                // gives ceil(9.5) - 1 = 9, the largest; p50 gives 4, the fifth smallest; p0 clamps
                // to the smallest.
                int i = (int) Math.ceil(q * s.length) - 1;
                return Double.valueOf(round(s[Math.max(0, Math.min(s.length - 1, i))]));
            }
        }
    }

    // --- keep ---

    public static QueryResult keep(QueryResult r, List<?> cols) {
        List<Integer> at = new ArrayList<Integer>();
        for (Object c : cols) {
            // A name with no matching column is dropped without error; a name given twice shows
            // its column twice.
            int i = r.index(String.valueOf(c));
            if (i >= 0) at.add(Integer.valueOf(i));
        }
        QueryResult out = new QueryResult();
        for (Integer i : at) out.columns.add(r.columns.get(i.intValue()));
        for (Object[] row : r.rows) {
            Object[] o = new Object[at.size()];
            // Each output row is a new array holding only the chosen values, in the order named.
            for (int i = 0; i < o.length; i++) o[i] = row[at.get(i).intValue()];
            out.rows.add(o);
        }
        return out;
    }
}
