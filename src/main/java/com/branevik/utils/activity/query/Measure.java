/*
 * Describes one aggregation of a query and builds the accumulator that computes it. A measure
 * parsed by from(Map) is bound to its dataset column by compile, and both cubeCan and acc read
 * that binding, so compile must run first. cubeCan decides whether precomputed cube cells can
 * answer the measure. acc() returns a fresh accumulator that is fed raw rows or cube cells, merged
 * with other partial states, and carried between scans through write/read. result() gives the
 * final value.
 */
package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Histogram;
import com.branevik.utils.activity.Hll;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.CubeDef;
import com.branevik.utils.activity.file.CubeRow;
import com.branevik.utils.activity.file.In;
import com.branevik.utils.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One aggregation: what to compute over the rows in a group. Each measure knows how to fold a raw row into its accumulator, how to
 * fold a cube cell into it, and how to merge two accumulators.
 * <br><br>
 * The accumulators can be merged in any order, so partial states from different scans combine freely.
 */
public final class Measure {
    /** The measure functions a query may name. */
    public static final Set<String> FNS = new HashSet<>(Arrays.asList("count", "sum", "avg", "min", "max", "p50", "p90", "p95",
            "p99", "distinct", "first", "last", "rate"));

    /**
     * One of FNS when built by from(Map); count() and of() set it without that check.
     */
    public String fn;
    /** The column it measures; empty for {@code count} and {@code rate}. */
    public String col = "";
    /** The name it gets in the result, or empty for {@code fn} or {@code fn_col}. */
    public String as = "";

    /**
     * Each accumulator from acc() captures this value, so compile must set it before acc() is
     * called.
     */
    Col c;                                             // the resolved column; null when it names none

    public static Measure count() { Measure m = new Measure(); m.fn = "count"; return m; }

    /**
     * The name is not checked against FNS here, and a null column becomes the empty string.
     */
    public static Measure of(String fn, String col) { Measure m = new Measure(); m.fn = fn; m.col = col == null ? "" : col; return m; }

    static Measure from(Map<?, ?> m) throws QueryException {
        // Any key other than fn, col or as is rejected before any value is read.
        for (Object k : m.keySet())
            if (!k.equals("fn") && !k.equals("col") && !k.equals("as"))
                throw new QueryException("unknown measure key: " + k);
        Measure me = new Measure();
        // A missing key becomes the empty string through Query.str, so an absent fn fails the FNS
        // check below.
        me.fn = Query.str(m.get("fn"));
        me.col = Query.str(m.get("col"));
        me.as = Query.str(m.get("as"));
        if (!FNS.contains(me.fn)) throw new QueryException("unknown measure: " + me.fn);
        // Only count and rate may omit the column; count with a column counts that column's
        // non-null values.
        if (me.col.isEmpty() && !me.fn.equals("count") && !me.fn.equals("rate"))
            throw new QueryException(me.fn + " needs a column");
        return me;
    }

    @SuppressWarnings("unchecked")
    JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("fn", fn);
        // Empty col and as are left out, so parsing this JSON again gives the same three fields.
        if (!col.isEmpty()) j.put("col", col);
        if (!as.isEmpty()) j.put("as", as);
        return j;
    }

    /** Its name in the result. */
    public String name() {
        if (!as.isEmpty()) return as;
        // For example, fn "sum" with col "bytes" gives "sum_bytes", and a columnless count gives
        // "count".
        return col.isEmpty() ? fn : fn + "_" + col;
    }

    /** Resolve the column against the dataset and check that the function applies to it. */
    void compile(Col c) throws QueryException {
        this.c = c;
        // A columnless measure gets no type check.
        if (c == null) return;
        // Every function starting with "p" counts as numeric, which covers p50 through p99.
        boolean numeric = fn.equals("sum") || fn.equals("avg") || fn.equals("min") || fn.equals("max") || fn.startsWith("p");
        if (numeric && c.type != 'L')
            throw new QueryException(fn + " needs a number column, " + c.name + " is not one");
        // A map column ('M') admits count alone.
        if (c.type == 'M' && !fn.equals("count"))
            throw new QueryException(fn + " does not apply to the map column " + c.name);
    }

    /** Can the cube answer this measure? */
    boolean cubeCan(com.branevik.utils.activity.file.CubeDef f) {
        if (fn.equals("count"))
            return c == null || f.spec(c) != null || f.keyIndex(c) >= 0;
        if (fn.equals("distinct"))
            return f.keyIndex(c) >= 0 || (f.spec(c) != null && f.spec(c).hll);
        // Rate.cube reads the outcome from each cell, so the cube must group by the outcome
        // column.
        if (fn.equals("rate")) return f.keyIndex(com.branevik.utils.activity.Schema.OUTCOME) >= 0;
        if (fn.equals("first") || fn.equals("last")) return false;   // a cube has no ts and id to fold a value by
        // The remaining functions need aggregated values for the column, which the spec supplies.
        com.branevik.utils.activity.file.CubeDef.Spec s = c == null ? null : f.spec(c);
        if (s == null) return false;
        switch (fn) {
            case "count": return true;
            case "sum":
            // A sum or average needs the full sum and count, which a min/max-only or HLL-only spec
            // lacks.
            case "avg": return !s.minMaxOnly && !s.hll;
            case "min":
            case "max": return !s.hll;
            case "distinct": return s.hll;
            // The default case covers the percentile functions, which need a histogram.
            default: return s.hist;
        }
    }

    // ---- the accumulator ----

    Acc acc() {
        switch (fn) {
            case "count": return new Count(c);
            case "sum": return new Sum(c, false);
            case "avg": return new Sum(c, true);
            case "min": return new MinMax(c, false);
            case "max": return new MinMax(c, true);
            case "distinct": return new Distinct(c);
            case "first": return new FirstLast(c, false);
            case "last": return new FirstLast(c, true);
            case "rate": return new Rate();
            // For example, "p95" parses to 95 / 100.0 = 0.95; any other function name here would
            // fail to parse.
            default: return new Pct(c, Integer.parseInt(fn.substring(1)) / 100.0);
        }
    }

    /** A mergeable accumulator. */
    static abstract class Acc {
        /** Fold one raw row. */
        abstract void raw(RowValues r);
        /** Fold one aggregated cube cell. */
        abstract void cube(CubeRow r);
        /** Fold another accumulator's state. */
        abstract void merge(Acc o);
        /** The value it settled at. */
        abstract Object result();
        /** Write the partial state. */
        abstract void write(com.branevik.utils.activity.file.Buf out);
        /**
         * Reads back what write stores, field by field in the same order, so the two methods must
         * change together.
         */
        abstract void read(com.branevik.utils.activity.file.In in) throws java.io.IOException;

        /**
         * A null result, such as an empty average or min, reads as 0.
         */
        double number() { Object o = result(); return o instanceof Number ? ((Number) o).doubleValue() : 0; }
    }

    static final class Count extends Acc {
        final Col c;
        long n;
        Count(Col c) { this.c = c; }

        /**
         * A columnless count counts every row; otherwise it counts rows whose column is non-null.
         */
        void raw(RowValues r) { if (c == null || !r.isNull(c)) n++; }

        void cube(CubeRow r) {
            // With a spec, n[s] is the number of non-null values. For a key column, a non-empty
            // key value makes the whole cell count.
            if (c == null) n += r.count;
            else { int s = r.spec(c); if (s >= 0) n += r.n[s]; else if (!r.getString(c).isEmpty()) n += r.count; }
        }

        /**
         * The cast assumes both accumulators came from the same measure.
         */
        void merge(Acc o) { n += ((Count) o).n; }
        Object result() { return n; }
        void write(com.branevik.utils.activity.file.Buf out) { out.varint(n); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { n = in.varint(); }
    }

    static final class Sum extends Acc {
        final Col c; final boolean avg;
        long sum, n;
        Sum(Col c, boolean avg) { this.c = c; this.avg = avg; }

        /**
         * Null values are skipped, and n counts only the values summed so that avg divides
         * correctly.
         */
        void raw(RowValues r) { if (!r.isNull(c)) { sum += r.getLong(c); n++; } }

        /**
         * This relies on cubeCan having found a spec, so s is a valid index here.
         */
        void cube(CubeRow r) { int s = r.spec(c); sum += r.sum[s]; n += r.n[s]; }

        void merge(Acc o) { sum += ((Sum) o).sum; n += ((Sum) o).n; }
        /**
         * For example, sum 10 over n 4 gives an average of 2.5. An average with no values is null,
         * while a plain sum is 0.
         */
        Object result() { if (!avg) return sum; return n == 0 ? null : (double) sum / n; }
        void write(com.branevik.utils.activity.file.Buf out) { out.zvarint(sum); out.varint(n); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { sum = in.zvarint(); n = in.varint(); }
    }

    static final class MinMax extends Acc {
        final Col c; final boolean max;
        /**
         * The flag any tells "no value yet" apart from a real value of 0.
         */
        long v; boolean any;
        MinMax(Col c, boolean max) { this.c = c; this.max = max; }

        /**
         * The first value is always taken. With max, v = 5 and x = 7 gives 7, while x = 3 leaves
         * 5.
         */
        void take(long x) { if (!any || (max ? x > v : x < v)) v = x; any = true; }

        void raw(RowValues r) { if (!r.isNull(c)) take(r.getLong(c)); }

        void cube(CubeRow r) {
            int s = r.spec(c);
            // A cell with no values for the column carries no meaningful min or max, so it is
            // skipped.
            if (r.n[s] > 0) take(max ? r.max[s] : r.min[s]);
        }

        void merge(Acc o) { MinMax m = (MinMax) o; if (m.any) take(m.v); }
        Object result() { return any ? (Object) v : null; }
        /**
         * v is written even when any is false, so the layout stays fixed for read.
         */
        void write(com.branevik.utils.activity.file.Buf out) { out.write(any ? 1 : 0); out.zvarint(v); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { any = in.read() == 1; v = in.zvarint(); }
    }

    static final class Pct extends Acc {
        final Col c; final double q;
        Histogram h = new Histogram();
        Pct(Col c, double q) { this.c = c; this.q = q; }

        void raw(RowValues r) { if (!r.isNull(c)) h.add(r.getLong(c)); }

        void cube(CubeRow r) {
            // A cell without a histogram adds nothing.
            Histogram x = r.hist[r.spec(c)];
            if (x != null) h.merge(x);
        }

        void merge(Acc o) { h.merge(((Pct) o).h); }
        /**
         * An empty histogram yields null rather than a quantile.
         */
        Object result() { return h.total() == 0 ? (Object) null : (Object) h.quantile(q); }
        void write(com.branevik.utils.activity.file.Buf out) { h.write(out); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { h = Histogram.read(in); }
    }

    static final class Distinct extends Acc {
        final Col c;
        Hll h = new Hll();
        Distinct(Col c) { this.c = c; }

        void raw(RowValues r) {
            if (r.isNull(c)) return;
            String v = r.getString(c);
            h.add(c.caseless ? v.toLowerCase(Locale.ROOT) : v);  // the index's value, so the two scans agree
        }

        void cube(CubeRow r) {
            int s = r.spec(c);
            // A sketch from the spec is merged whole. For a key column, the cell's single key
            // value is added once, because distinct counts values, not rows.
            if (s >= 0 && r.hll[s] != null) h.merge(r.hll[s]);
            else if (s < 0) {
                String v = r.getString(c);
                if (!v.isEmpty()) h.add(c.caseless ? v.toLowerCase(Locale.ROOT) : v);
            }
        }

        void merge(Acc o) { h.merge(((Distinct) o).h); }
        /**
         * The count is an estimate drawn from the sketch.
         */
        Object result() { return h.estimate(); }
        void write(com.branevik.utils.activity.file.Buf out) { h.write(out); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { h = Hll.read(in); }
    }

    static final class FirstLast extends Acc {
        final Col c; final boolean last;
        long ts, id;
        String v;
        FirstLast(Col c, boolean last) { this.c = c; this.last = last; }

        void take(long t, long i, String val) {
            // last keeps the greater ts and first the smaller; ties go to the larger or smaller
            // id. For example, with ts 100 for both and ids 3 and 5, last keeps id 5.
            if (v == null || (last ? t > ts || (t == ts && i > id) : t < ts || (t == ts && i < id))) { ts = t; id = i; v = val; }
        }

        void raw(RowValues r) {
            if (r.isNull(c)) return;
            // The value is kept as a string whatever the column type.
            take(r.getLong(Schema.TS), r.getLong(Schema.ID), r.getString(c));
        }

        void cube(CubeRow r) { }   // a cube has no ts and id to fold by; cubeCan refuses it

        /**
         * The same ordering rule applies, so the merge order does not change the winner.
         */
        void merge(Acc o) { FirstLast f = (FirstLast) o; if (f.v != null) take(f.ts, f.id, f.v); }

        Object result() {
            if (v == null) return null;
            // A value in an 'L' column comes back as a Long when it parses; otherwise the string
            // is returned.
            if (c.type == 'L') try { return Long.valueOf(v); } catch (NumberFormatException e) { }
            return v;
        }

        void write(com.branevik.utils.activity.file.Buf out) { out.write(v == null ? 0 : 1); out.zvarint(ts); out.zvarint(id); out.string(v == null ? "" : v); }
        /**
         * The flag is what restores a null v, since the string "" is also a real value.
         */
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { boolean any = in.read() == 1; ts = in.zvarint(); id = in.zvarint(); v = in.string(); if (!any) v = null; }
    }

    /** The share of rows whose outcome is "fail". */
    static final class Rate extends Acc {
        /**
         * fail counts failed rows; all counts every row folded in.
         */
        long fail, all;
        /**
         * Every row counts toward all, including those with a null outcome.
         */
        void raw(RowValues r) { all++; if ("fail".equals(r.getString(com.branevik.utils.activity.Schema.OUTCOME))) fail++; }
        /**
         * A cell's outcome key applies to its whole count. For example, a cell of 40 rows with
         * outcome "fail" adds 40 to both fail and all.
         */
        void cube(CubeRow r) { all += r.count; if ("fail".equals(r.getString(com.branevik.utils.activity.Schema.OUTCOME))) fail += r.count; }
        void merge(Acc o) { fail += ((Rate) o).fail; all += ((Rate) o).all; }
        /**
         * For example, 3 failures out of 12 rows gives 0.25; with no rows the result is null.
         */
        Object result() { return all == 0 ? (Object) null : (Object) ((double) fail / all); }
        void write(com.branevik.utils.activity.file.Buf out) { out.varint(fail); out.varint(all); }
        void read(com.branevik.utils.activity.file.In in) throws java.io.IOException { fail = in.varint(); all = in.varint(); }
    }

}
