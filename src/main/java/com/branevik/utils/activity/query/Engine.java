package com.branevik.utils.activity.query;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.StoreConfig;
import com.branevik.utils.activity.Stream;
import com.branevik.utils.activity.file.Catalog;
import com.branevik.utils.activity.file.DayKey;
import com.branevik.utils.activity.file.FileBackend;
import com.branevik.utils.activity.file.MemTable;
import com.branevik.utils.activity.file.SegmentReader;
import com.branevik.utils.activity.sql.SqlBackend;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * Runs queries on one store: a pool of queryThreadCount workers over a FIFO queue, with cancel,
 * timeouts and a result cache. A dataset is a stream of the store by its name, "activity" (the
 * activity streams together, with their stream as a column), or a registered live dataset. The
 * rows come from the file backend of this node and of the other node folders (readOtherNodes),
 * with the mem-table of this node; or from the SQL backend when it is the only one.
 */
public final class Engine {

    /** A dataset as the catalog shows it: its columns, and the live dataset behind it, if any. */
    public static final class Dataset {
        public final String name;
        public final LiveDataset live;
        public final List<Stream> streams;
        public final List<Col> cols;

        Dataset(String name, LiveDataset live, List<Stream> streams, List<Col> cols) {
            this.name = name;
            this.live = live;
            this.streams = streams;
            this.cols = cols;
        }

        public Col col(String n) {
            for (Col c : cols)
                if (c.name.equals(n)) return c;
            return null;
        }
    }

    final ActivityStore store;
    final ResultCache cache = new ResultCache(200);
    final Map<String, LiveDataset> live = new LinkedHashMap<>();
    final LinkedList<QueryHandle> waiting = new LinkedList<>();
    final List<QueryHandle> active = new ArrayList<>();
    final List<Thread> workers = new ArrayList<>();
    final Map<Integer, FileBackend> others = new TreeMap<>();
    long seq = 0;
    volatile boolean closed = false;

    public Engine(ActivityStore store) {
        this.store = store;
    }

    // ---- the queue ----

    /** Queue a query; the sink hears its end. */
    public QueryHandle start(Query q, ResultSink sink) {
        return start(q, sink, null);
    }

    /** Queue a query with an object its live dataset is handed as the context's attachment. */
    public QueryHandle start(Query q, ResultSink sink, Object attachment) {
        QueryHandle h = handle(q, sink, attachment);
        synchronized (waiting) {
            if (closed) {
                h.finish(null, new QueryException("the activity store is closed"));
                return h;
            }
            waiting.add(h);
            h.dequeue = () -> {
                boolean out;
                synchronized (waiting) { out = waiting.remove(h); }
                if (out && h.claimed.compareAndSet(false, true)) h.finish(null, new QueryException("cancelled"));
            };
            while (workers.size() < threads()) {
                Thread t = new Thread(this::work, "Activity query " + (workers.size() + 1));
                t.setDaemon(true);
                workers.add(t);
                t.start();
            }
            waiting.notifyAll();
        }
        return h;
    }

    QueryHandle handle(Query q, ResultSink sink, Object attachment) {
        QueryHandle h = new QueryHandle(q, sink, attachment);
        synchronized (waiting) { h.seq = ++seq; }
        h.timeoutMs = q.timeoutMs > 0 ? q.timeoutMs : store.config().queryTimeoutSeconds * 1000L;
        if (!q.unlimited && h.timeoutMs > 0) h.deadline = h.started + h.timeoutMs;
        return h;
    }

    void work() {
        while (true) {
            QueryHandle h;
            synchronized (waiting) {
                while (waiting.isEmpty() && !closed) {
                    try { waiting.wait(1000); } catch (InterruptedException e) { }
                }
                if (closed) return;
                h = waiting.removeFirst();
            }
            h.dequeue = null;
            if (!h.claimed.compareAndSet(false, true)) continue;
            runHere(h);
        }
    }

    void runHere(QueryHandle h) {
        h.ranAt = System.currentTimeMillis();
        h.thread = Thread.currentThread();
        synchronized (waiting) { active.add(h); }
        QueryResult r = null;
        Throwable err = null;
        try {
            r = execute(h, h.query);
        } catch (Throwable t) {
            err = t;
        } finally {
            h.thread = null;
            synchronized (waiting) { active.remove(h); }
        }
        h.finish(r, err);
    }

    /** Run a query on the calling thread. */
    public QueryResult run(Query q) throws IOException {
        try { return run(q, q.scope); } catch (QueryException e) { throw new IOException(e.getMessage(), e); }
    }

    /** Run a query on the calling thread, limited to the rows the scope allows. */
    public QueryResult run(Query q, Query.RowScope scope) throws QueryException {
        q.scope = scope;
        QueryHandle h = handle(q, null, scope);
        h.claimed.set(true);
        runHere(h);
        return h.await(1000);
    }

    /** The running queries, then the waiting ones, in the order they came. */
    public List<QueryHandle> queue() {
        synchronized (waiting) {
            List<QueryHandle> l = new ArrayList<>(active);
            l.addAll(waiting);
            return l;
        }
    }

    public int threads() { return store.config().queryThreadCount(); }

    public int running() { synchronized (waiting) { return active.size(); } }

    /** Each node's newest id: this node's last write, the others' file watermark. */
    public Map<Integer, Long> nodes() {
        Map<Integer, Long> m = new TreeMap<>();
        m.put(store.config().node, Math.max(store.lastWritten(), store.files().catalog().watermark));
        if (store.config().readOtherNodes)
            for (FileBackend b : otherNodes()) m.put(b.node, b.catalog().watermark);
        return m;
    }

    public void register(LiveDataset d) {
        synchronized (live) { live.put(d.name(), d); }
    }

    public void clearCache() { cache.clear(); }

    public void close() {
        synchronized (waiting) {
            closed = true;
            for (QueryHandle h : waiting)
                if (h.claimed.compareAndSet(false, true)) h.finish(null, new QueryException("the activity store is closed"));
            waiting.clear();
            for (QueryHandle h : active) h.cancel();
            waiting.notifyAll();
        }
        synchronized (others) {
            for (FileBackend b : others.values()) b.close();
            others.clear();
        }
    }

    // ---- datasets ----

    public Iterable<String> datasets() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        s.add("activity");
        for (Stream st : Schema.streams()) s.add(st.name);
        synchronized (live) { s.addAll(live.keySet()); }
        return s;
    }

    public Dataset dataset(String name) {
        LiveDataset l;
        synchronized (live) { l = live.get(name); }
        if (l != null) {
            List<Col> cols = new ArrayList<>(l.columns());
            for (Col d : Derived.all()) if (Derived.available(d, cols)) cols.add(d);
            return new Dataset(name, l, new ArrayList<>(), cols);
        }
        List<Stream> streams = new ArrayList<>();
        if (name.equals("activity")) streams.addAll(Schema.ACTIVITY);
        else if (Schema.stream(name) != null) streams.add(Schema.stream(name));
        else return null;
        LinkedHashSet<Col> cols = new LinkedHashSet<>();
        for (Stream st : streams) cols.addAll(st.cols);
        List<Col> out = new ArrayList<>(cols);
        for (Col d : Derived.all()) if (Derived.available(d, out)) out.add(d);
        if (streams.size() > 1) out.add(Derived.STREAM);
        return new Dataset(name, null, streams, out);
    }

    /** The presentation hint of a column. */
    public static String format(Col c) {
        if (c == null) return "";
        String n = c.name;
        if (n.equals("ts") || n.equals("login_ts") || n.equals("start") || n.equals("end") || n.equals("expires") || n.equals("due")
                || n.equals("first_ts") || n.equals("last_login") || n.equals("created") || n.equals("password_changed") || n.equals("not_after")
                || n.equals("not_before"))
            return "datetime";
        if (n.equals("bytes") || n.startsWith("bytes_") || n.endsWith("_bytes") || n.startsWith("heap_") || n.equals("disk_free")) return "bytes";
        if (n.equals("duration_ms") || n.equals("seconds")) return "duration";
        if (n.endsWith("_bps")) return "speed";
        if (n.equals("ip")) return "ip";
        if (n.equals("user") || n.equals("user_tried") || n.equals("trigger_user") || n.equals("recipient")) return "user";
        if (n.equals("dir") || n.equals("src_dir") || n.equals("url") || n.equals("home") || n.startsWith("dir_depth_")) return "path";
        if (c.type == 'L') return "number";
        return "";
    }

    // ---- one query ----

    interface Sink {
        boolean row(RowValues r) throws IOException;
    }

    QueryResult execute(QueryHandle h, Query q) throws Exception {
        long t0 = System.currentTimeMillis();
        Dataset ds = dataset(q.dataset);
        if (ds == null) throw new QueryException("unknown dataset: " + q.dataset);
        Query.RowScope scope = q.scope;
        boolean scoped = scope != null && !scope.unscoped();
        if (scoped && ds.col("user") == null)
            throw new QueryException("your access covers some users only, and " + q.dataset + " has no user on its rows");
        for (Filter f : q.filters) {
            Col c = ds.col(f.col);
            if (c == null) throw new QueryException("unknown column: " + f.col);
            f.compile(c);
        }
        ZoneId zone = ZoneId.of(q.tz);
        String key = null;
        if (ds.live == null && !scoped && q.compare.isEmpty())
            key = q.toJson().toJSONString() + "|" + store.lastWritten() + "|" + store.files().catalog().version + "|" + (store.sql() == null ? 0 : store.sql().watermark());
        if (key != null && store.config().readOtherNodes)
            for (FileBackend b : otherNodes()) key += "|" + b.node + ":" + b.catalog().version;
        if (key != null) {
            QueryResult hit = cache.get(key);
            if (hit != null) return hit;
        }
        List<Filter.Cidr> internal = new ArrayList<>();
        List<String> nets = store.config().internalNets.isEmpty() ? Derived.defaultInternal() : store.config().internalNets;
        for (String n : nets) { Filter.Cidr c = Filter.Cidr.parse(n); if (c != null) internal.add(c); }
        QueryResult r = q.isDetail() ? detail(h, q, ds, zone, internal) : aggregate(h, q, ds, zone, internal);
        if (!q.compare.isEmpty() && !q.isDetail()) compare(h, q, r, zone);
        r.tookMs = System.currentTimeMillis() - t0;
        if (key != null) cache.put(key, r);
        return r;
    }

    QueryResult aggregate(QueryHandle h, Query q, Dataset ds, ZoneId zone, List<Filter.Cidr> internal) throws Exception {
        List<Col> groupCols = new ArrayList<>();
        TimeBuckets tb = null;
        QueryResult r = new QueryResult();
        for (Query.Group g : q.group) {
            if (!g.time.isEmpty()) {
                if (tb != null) throw new QueryException("a query has one time group");
                tb = new TimeBuckets(g.time.equals("auto") ? TimeBuckets.auto(q.from, q.to) : g.time, zone);
                groupCols.add(null);
                r.columns.add(new QueryResult.Column("time", 'L', "datetime"));
            } else {
                Col c = ds.col(g.col);
                if (c == null) throw new QueryException("unknown column: " + g.col);
                if (c.type == 'M') throw new QueryException("a map column cannot be grouped: " + g.col);
                groupCols.add(c);
                r.columns.add(new QueryResult.Column(c.name, c.type == 'L' ? 'L' : 'S', format(c)));
            }
        }
        for (Measure m : q.measures) {
            Col c = null;
            if (!m.col.isEmpty()) {
                c = ds.col(m.col);
                if (c == null) throw new QueryException("unknown column: " + m.col);
            }
            m.compile(c);
            char type = m.fn.equals("avg") || m.fn.equals("rate") ? 'D' : (m.fn.equals("first") || m.fn.equals("last")) && c != null && c.type != 'L' ? 'S' : 'L';
            String fmt = m.fn.equals("count") || m.fn.equals("distinct") ? "count" : m.fn.equals("rate") ? "percent" : format(c);
            r.columns.add(new QueryResult.Column(m.name(), type, fmt));
        }
        Aggregator agg = new Aggregator(groupCols, tb, q.measures, store.config().maxGroups, new File(store.config().nodeDir(), "tmp"));
        try {
            scan(h, q, ds, zone, internal, r, false, null, row -> { agg.add(row); return true; });
            int[] by = new int[Math.max(1, q.order.size())];
            boolean[] desc = new boolean[by.length];
            if (q.order.isEmpty()) {
                by[0] = tb != null ? groupCols.indexOf(null) : groupCols.size() < r.columns.size() ? groupCols.size() : 0;
                desc[0] = tb == null;
            }
            for (int x = 0; x < q.order.size(); x++) {
                by[x] = r.index(q.order.get(x).by);
                if (by[x] < 0) throw new QueryException("cannot order by " + q.order.get(x).by + ": it is not a column of the result");
                desc[x] = q.order.get(x).desc;
            }
            long[] total = new long[1];
            r.rows.addAll(agg.top(by, desc, q.limit, total));
            r.totalRows = total[0];
            r.truncated = total[0] > q.limit;
        } finally {
            agg.discard();
        }
        return r;
    }

    QueryResult detail(QueryHandle h, Query q, Dataset ds, ZoneId zone, List<Filter.Cidr> internal) throws Exception {
        QueryResult r = new QueryResult();
        List<Col> cols = new ArrayList<>();
        for (String n : q.columns) {
            Col c = ds.col(n);
            if (c == null) throw new QueryException("unknown column: " + n);
            cols.add(c);
            r.columns.add(new QueryResult.Column(c.name, c.type, format(c)));
        }
        int n = cols.size();
        boolean keyset = q.order.isEmpty();
        int[] by = new int[keyset ? 2 : q.order.size()];
        boolean[] desc = new boolean[by.length];
        if (keyset) { by[0] = n; by[1] = n + 1; desc[0] = desc[1] = true; }
        for (int x = 0; x < q.order.size(); x++) {
            by[x] = q.columns.indexOf(q.order.get(x).by);
            if (by[x] < 0) throw new QueryException("cannot order by " + q.order.get(x).by + ": it is not one of the columns");
            desc[x] = q.order.get(x).desc;
        }
        long skip = 0, cts = 0, cid = 0;
        boolean hasCursor = !q.cursor.isEmpty();
        try {
            if (hasCursor && keyset) { String[] p = q.cursor.split(":"); cts = Long.parseLong(p[0]); cid = Long.parseLong(p[1]); }
            else if (hasCursor) skip = Long.parseLong(q.cursor);
        } catch (Exception e) { throw new QueryException("not a cursor: " + q.cursor); }
        final long fts = cts, fid = cid;
        final int keep = (int) Math.min(Integer.MAX_VALUE - 1, skip + q.limit + 1);
        // ids pass 2^53, so the keyset order compares them as longs, not through a double
        Comparator<Object[]> cmp = keyset ? (a, b) -> {
            int c = Long.compare((Long) b[n], (Long) a[n]);
            return c != 0 ? c : Long.compare((Long) b[n + 1], (Long) a[n + 1]);
        } : Aggregator.comparator(by, desc);
        PriorityQueue<Object[]> heap = new PriorityQueue<>(Math.min(keep, 65536) + 1, cmp.reversed());
        long[] total = {0};
        Object[] cursor = keyset && hasCursor ? new Object[] { cts, cid } : null;
        scan(h, q, ds, zone, internal, r, keyset, cursor, row -> {
            long ts = row.getLong(Schema.TS), id = row.getLong(Schema.ID);
            if (keyset && hasCursor && !(ts < fts || (ts == fts && id < fid))) return true;
            total[0]++;
            Object[] v = new Object[n + 2];
            for (int x = 0; x < n; x++) {
                Col c = cols.get(x);
                if (row.isNull(c)) v[x] = null;
                else if (c.type == 'L') v[x] = row.getLong(c);
                else if (c.type == 'M') v[x] = new LinkedHashMap<>(row.getMap(c));
                else v[x] = row.getString(c);
            }
            v[n] = ts;
            v[n + 1] = id;
            heap.add(v);
            if (heap.size() > keep) heap.poll();
            // newest first from the SQL backend: once the page is full, nothing later comes before it
            return !(keyset && ds.live == null && sqlOnly() && heap.size() >= keep);
        });
        List<Object[]> all = new ArrayList<>(heap);
        all.sort(cmp);
        List<Object[]> page = all.subList((int) Math.min(skip, all.size()), all.size());
        r.truncated = page.size() > q.limit;
        if (r.truncated) page = page.subList(0, q.limit);
        for (Object[] v : page) r.rows.add(Arrays.copyOf(v, n));
        r.totalRows = sqlOnly() && keyset ? -1 : total[0];
        if (r.truncated) {
            Object[] last = page.get(page.size() - 1);
            r.cursor = keyset ? last[n] + ":" + last[n + 1] : Long.toString(skip + q.limit);
        }
        return r;
    }

    boolean sqlOnly() {
        return !store.config().fileBackend() && store.sql() != null;
    }

    /** The same query over the previous period or last year, its measures added as name_prev. */
    void compare(QueryHandle h, Query q, QueryResult r, ZoneId zone) throws Exception {
        Query p = q.copy();
        p.scope = q.scope;
        p.compare = "";
        p.order.clear();
        p.limit = 1_000_000;
        long shift;
        if (q.compare.equals("previous_year")) {
            p.from = Instant.ofEpochMilli(q.from).atZone(zone).minusYears(1).toInstant().toEpochMilli();
            p.to = Instant.ofEpochMilli(q.to).atZone(zone).minusYears(1).toInstant().toEpochMilli();
        } else {
            p.from = q.from - (q.to - q.from);
            p.to = q.from;
        }
        shift = q.from - p.from;
        QueryHandle child = handle(p, null, h.attachment);
        child.parent = h;
        child.deadline = h.deadline;
        QueryResult pr = execute(child, p);
        int groups = q.group.size(), measures = q.measures.size();
        Query.Group tg = q.timeGroup();
        TimeBuckets tb = tg == null ? null : new TimeBuckets(tg.time.equals("auto") ? TimeBuckets.auto(q.from, q.to) : tg.time, zone);
        Map<List<Object>, Object[]> prev = new HashMap<>();
        for (Object[] row : pr.rows) prev.put(Arrays.asList(Arrays.copyOf(row, groups)), row);
        for (int x = 0; x < measures; x++) {
            QueryResult.Column c = r.columns.get(groups + x);
            r.columns.add(new QueryResult.Column(c.id + "_prev", c.type, c.format));
        }
        for (int i = 0; i < r.rows.size(); i++) {
            Object[] row = r.rows.get(i);
            Object[] k = Arrays.copyOf(row, groups);
            for (int g = 0; g < groups; g++)
                if (tb != null && q.group.get(g) == tg && k[g] instanceof Long) k[g] = tb.bucket((Long) k[g] - shift);
            Object[] pv = prev.get(Arrays.asList(k));
            Object[] out = Arrays.copyOf(row, row.length + measures);
            for (int x = 0; x < measures; x++) out[row.length + x] = pv == null ? null : pv[groups + x];
            r.rows.set(i, out);
        }
    }

    // ---- the scan ----

    /**
     * Hand every row of the dataset in the query's range that passes its filters and scope to the
     * sink, with the derived columns filled in. newestFirst asks the SQL backend for its order.
     */
    void scan(QueryHandle h, Query q, Dataset ds, ZoneId zone, List<Filter.Cidr> internal, QueryResult r, boolean newestFirst,
              Object[] cursor, Sink sink) throws Exception {
        Derived.Row dr = new Derived.Row(zone, internal);
        Query.RowScope scope = q.scope;
        boolean scoped = scope != null && !scope.unscoped();
        Map<String, Boolean> allowed = new HashMap<>();
        long[] seen = {0};
        boolean[] stop = {false};
        Sink pass = row -> {
            // a cancel or the deadline stops the scan; check() after it says which
            if ((++seen[0] & 1023) == 0 && (h.cancelled() || System.currentTimeMillis() > h.deadline)) { stop[0] = true; return false; }
            dr.of(row);
            for (Filter f : q.filters) if (!f.test(dr)) return true;
            if (scoped) {
                String g = row.getString(Schema.CONN_GROUP), u = row.getString(Schema.USER);
                Boolean ok = allowed.computeIfAbsent(g + "\n" + u, k -> scope.allows(g, u));
                if (!ok) return true;
            }
            h.rows.incrementAndGet();
            if (!sink.row(dr)) { stop[0] = true; return false; }
            return true;
        };
        if (ds.live != null) {
            r.source = "live";
            ds.live.rows(q, h, row -> pass.row(row));
            r.rowsRead = seen[0];
            check(h);
            return;
        }
        if (sqlOnly()) {
            r.source = "sql";
            SqlBackend sql = store.sql();
            List<Filter> pushed = new ArrayList<>();
            for (Filter f : q.filters) if (f.c.code >= 0) pushed.add(f);
            sql.rows(ds.streams, q.from, q.to, pushed, newestFirst, cursor != null, cursor == null ? 0 : (Long) cursor[0],
                    cursor == null ? 0 : (Long) cursor[1], h, (st, row) -> {
                        dr.stream = st.name;
                        return pass.row(row);
                    });
            r.rowsRead = seen[0];
            check(h);
            return;
        }
        r.source = "files";
        // the mem-table first, then the catalog: a row flushed in between is read from the files
        MemTable.Snapshot mem = store.mem().snapshot();
        List<FileBackend> backends = new ArrayList<>();
        backends.add(store.files());
        if (store.config().readOtherNodes) backends.addAll(otherNodes());
        List<FileBackend.Pin> pins = new ArrayList<>();
        try {
            for (FileBackend b : backends) pins.add(b.pin());
            List<Object[]> files = new ArrayList<>();
            for (FileBackend.Pin pin : pins) {
                Catalog c = pin.catalog;
                for (Stream st : ds.streams)
                    for (String day : c.allDays(st)) {
                        long ds0 = DayKey.start(day);
                        if (ds0 >= q.to || ds0 + DayKey.DAY <= q.from) continue;
                        Catalog.DayState d = c.day(st, day);
                        if (d != null) for (Catalog.SegFile f : d.files) files.add(new Object[] { pin.backend(), st, f.file });
                        for (Catalog.L0 l : c.l0(st, day))
                            if (d == null || !d.absorbed.contains(l.firstId)) files.add(new Object[] { pin.backend(), st, l.file });
                    }
            }
            long wm = pins.get(0).catalog.watermark;
            long memRows = 0;
            for (Stream st : ds.streams) memRows += mem.events(st).size();
            long done = 0, totalWork = files.size() + (memRows > 0 ? 1 : 0);
            h.progress(0, totalWork);
            for (Object[] f : files) {
                if (stop[0]) break;
                check(h);
                FileBackend b = (FileBackend) f[0];
                Stream st = (Stream) f[1];
                dr.stream = st.name;
                SegmentReader sr = b.reader((File) f[2]);
                try {
                    r.segments++;
                    if (sr.maxTs < q.from || sr.minTs >= q.to) { h.progress(++done, totalWork); continue; }
                    List<Col> want = new ArrayList<>(st.stored);
                    for (int x = 0; x < sr.blocks.length && !stop[0]; x++) {
                        SegmentReader.BlockInfo bi = sr.blocks[x];
                        if (bi.maxTs < q.from || bi.minTs >= q.to) continue;
                        SegmentReader.Block blk = sr.block(x, want);
                        r.blocks++;
                        for (int i = 0; i < blk.rows && !stop[0]; i++) {
                            blk.at(i);
                            long ts = blk.getLong(Schema.TS);
                            if (ts < q.from || ts >= q.to) continue;
                            r.rowsRead++;
                            if (!pass.row(blk)) break;
                        }
                    }
                } finally {
                    b.release(sr);
                }
                h.progress(++done, totalWork);
            }
            for (Stream st : ds.streams) {
                dr.stream = st.name;
                for (ActivityEvent e : mem.events(st)) {
                    if (stop[0]) break;
                    if (e.id <= wm || e.ts < q.from || e.ts >= q.to) continue;
                    r.rowsRead++;
                    if (!pass.row(e)) break;
                }
            }
            check(h);
            h.progress(totalWork, totalWork);
        } finally {
            for (FileBackend.Pin p : pins) p.close();
        }
    }

    void check(QueryHandle h) throws QueryException {
        if (h.cancelled()) throw new QueryException("cancelled");
        if (System.currentTimeMillis() > h.deadline)
            throw new QueryException("the query ran out of time after " + (h.timeoutMs / 1000) + " s");
    }

    /** The other node folders beside this node's, opened read-only and refreshed. */
    List<FileBackend> otherNodes() {
        StoreConfig cfg = store.config();
        File[] dirs = cfg.root == null ? null : cfg.root.listFiles();
        List<FileBackend> out = new ArrayList<>();
        if (dirs == null) return out;
        synchronized (others) {
            for (File d : dirs) {
                if (!d.isDirectory() || !d.getName().matches("node-\\d{1,4}")) continue;
                int n = Integer.parseInt(d.getName().substring(5));
                if (n == cfg.node) continue;
                FileBackend b = others.get(n);
                try {
                    if (b == null) {
                        b = new FileBackend(d, n, cfg.log, false);
                        b.open();
                        others.put(n, b);
                    } else
                        b.refresh();
                    out.add(b);
                } catch (IOException e) {
                    cfg.log.log(1, "ACTIVITY: node folder " + d + " cannot be read: " + e);
                }
            }
        }
        return out;
    }
}
