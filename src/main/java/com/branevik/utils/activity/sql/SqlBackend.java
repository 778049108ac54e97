/*
 * Copies activity events from the local file journal into per-month database tables, and answers
 * row queries, retention and redaction against those tables. A background shipper thread reads
 * journal events with ids above the watermark and groups up to BATCH of them by stream and month.
 * It inserts them and writes the new watermark in one transaction, so a failed batch is read again
 * from the same point. Query, retention and redaction calls borrow pooled connections, while the
 * shipper holds its own. Both sides share the month-table cache, which the shipper drops for a
 * stream when a batch lands in a month not yet listed. Queries fail until open has succeeded,
 * whether it was called directly or from the shipper's retry path; close stops the shipper and
 * closes the connections.
 */
package com.branevik.utils.activity.sql;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.StoreConfig;
import com.branevik.utils.activity.StoreHealth;
import com.branevik.utils.activity.Stream;
import com.branevik.utils.activity.file.Journal;
import com.branevik.utils.activity.query.ExternalSource;
import com.branevik.utils.activity.query.Filter;
import com.branevik.utils.activity.query.LiveRow;
import com.branevik.utils.activity.query.QueryHandle;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.TreeSet;

/** The external database backend. A daemon shipper reads the file journal past the watermark and
    inserts batches of events into month tables, advancing the watermark in the same transaction;
    while the database is down the watermark stays put and the events wait in the journal. The
    backend also serves row queries, retention and redaction against the database in the
    configured dialect. */
public final class SqlBackend implements ExternalSource {
    /**
     * Upper bound on events per shipped transaction; shipOnce stops reading the journal as soon as
     * this many are collected.
     */
    public static final int BATCH = 1000;

    final ActivityStore store;
    final StoreConfig cfg;
    /**
     * dialect, schema and driver are set by open and stay null until it succeeds; borrow refuses
     * to connect while driver is null.
     */
    SqlDialect dialect;
    SqlSchema schema;
    Driver driver;

    // Query connections are pooled; the shipper always uses its own connection.
    final ArrayDeque<Connection> pool = new ArrayDeque<>();
    /**
     * Reset to null after any shipping failure, which makes shipLoop reconnect once the retry
     * delay has passed.
     */
    Connection shipConn;
    Thread shipper;
    /**
     * Set by close; it ends the shipper loop and stops giveBack from returning connections to the
     * pool.
     */
    volatile boolean stopping = false;

    /**
     * -1 means the stored watermark has not been read yet, and shipLoop treats any negative value
     * as needing open.
     */
    volatile long watermark = -1;   // highest id committed to the database
    volatile String lastError = "";
    volatile long lastErrorTime = 0;
    /**
     * Timestamp of the oldest event still waiting, or the time an outage was first seen; zero
     * means nothing is waiting.
     */
    volatile long oldestUnshipped = 0;
    volatile long shippedRows = 0;
    /**
     * Monitor the shipper sleeps on; close notifies it so the shipper does not finish its
     * one-second wait first.
     */
    final Object wake = new Object();

    public SqlBackend(ActivityStore store) {
        this.store = store;
        this.cfg = store.config();
    }

    public SqlDialect dialect() { return dialect; }
    public SqlSchema schema() { return schema; }

    // --- driver loading and connections ---

    /** Load the JDBC driver: the configured driver class or the dialect's default, from the
        configured jar files when given, otherwise from this class's loader. */
    static Driver loadDriver(StoreConfig cfg, SqlDialect d) throws Exception {
        // A configured driver class wins over the dialect's default; a blank setting counts as
        // unset.
        String cls = (cfg.sqlDriver != null && !cfg.sqlDriver.trim().isEmpty()) ? cfg.sqlDriver.trim() : d.driverClass();
        ClassLoader cl = SqlBackend.class.getClassLoader();
        if (cfg.sqlDriverFile != null && !cfg.sqlDriverFile.trim().isEmpty()) {
            List<URL> urls = new ArrayList<URL>();
            // Jar paths may be separated by semicolons or commas, and blank entries are skipped,
            // so "a.jar;;b.jar" gives two URLs.
            for (String p : cfg.sqlDriverFile.split("[;,]")) {
                if (p.trim().isEmpty()) continue;
                urls.add(new File(p.trim()).toURI().toURL());
            }
            // The child loader delegates to this class's loader as its parent, so classes found
            // there are still visible.
            cl = new URLClassLoader(urls.toArray(new URL[0]), SqlBackend.class.getClassLoader());
        }
        // The class is initialized and built through its public no-argument constructor.
        return (Driver) Class.forName(cls, true, cl).getDeclaredConstructor().newInstance();
    }

    /** The dialect for a configured type + url; throws when neither names a known database. */
    public static SqlDialect dialectOf(StoreConfig cfg) throws SQLException {
        // A null result means neither the type nor the URL matched a dialect.
        SqlDialect d = SqlDialect.of(cfg.sqlType, cfg.sqlUrl);
        if (d == null) {
            throw new SQLException("unknown database type: set activity_sql_type to mysql, mariadb, mssql, oracle or postgresql");
        }
        return d;
    }

    /** Open a connection directly through the driver, without DriverManager. */
    public static Connection connect(StoreConfig cfg, SqlDialect d, Driver driver) throws SQLException {
        Properties p = new Properties();
        // An empty user or password is left out of the properties instead of being sent as an
        // empty string.
        if (cfg.sqlUser != null && !cfg.sqlUser.isEmpty()) p.put("user", cfg.sqlUser);
        if (cfg.sqlPass != null && !cfg.sqlPass.isEmpty()) p.put("password", cfg.sqlPass);
        Connection c = driver.connect(cfg.sqlUrl, p);
        // Under the JDBC contract, Driver.connect returns null for a URL the driver does not
        // handle, so that case is turned into an error naming both.
        if (c == null) {
            throw new SQLException("the driver " + driver.getClass().getName() + " does not accept the URL " + cfg.sqlUrl);
        }
        return c;
    }

    /**
     * Pooled connections are taken most recently returned first, and each is checked with a
     * two-second isValid. A failing one is closed and dropped, and the next is tried. A new
     * connection is opened outside the pool lock, so a slow connect does not hold up giveBack.
     */
    Connection borrow() throws SQLException {
        synchronized (pool) {
            while (!pool.isEmpty()) {
                Connection c = pool.pop();
                try {
                    if (c.isValid(2)) return c;
                } catch (SQLException e) {}
                close(c);
            }
        }
        // Only reached with an empty pool; the message carries the last recorded error.
        if (driver == null) throw new SQLException("the database is not reachable: " + lastError);
        Connection c = connect(cfg, dialect, driver);
        c.setAutoCommit(true);
        return c;
    }

    /**
     * A connection left in manual-commit mode, as the oldest-first row stream does, is rolled back
     * and reset before reuse. If that fails it is closed instead of pooled.
     */
    void giveBack(Connection c) {
        if (c == null) return;
        try {
            if (!c.getAutoCommit()) { c.rollback(); c.setAutoCommit(true); }
        } catch (SQLException e) { close(c); return; }
        synchronized (pool) {
            // At most four idle connections are kept; extras, and every connection returned after
            // close, are closed.
            if (pool.size() < 4 && !stopping) pool.push(c); else close(c);
        }
    }

    static void close(Connection c) {
        try { if (c != null) c.close(); } catch (SQLException e) {}
    }

    /**
     * Truncates the message to 400 characters plus " ...", stamps the time that health uses for
     * its ten-minute window, then logs it.
     */
    void error(String s) {
        if (s != null && s.length() > 400) s = s.substring(0, 400) + " ...";
        lastError = s; lastErrorTime = System.currentTimeMillis();
        store.log().log(0, "ACTIVITY SQL: " + s);
    }

    // --- lifecycle ---

    /** Validate the configuration, prepare the schema and read this node's watermark; throws when
        tables are missing and the schema is not managed by the server. */
    public void open() throws Exception {
        // Order matters: the schema and the driver both depend on the dialect.
        dialect = dialectOf(cfg);
        schema = new SqlSchema(dialect);
        driver = loadDriver(cfg, dialect);
        Connection c = connect(cfg, dialect, driver);
        try {
            // Any table still reported missing aborts open with the list in the message.
            List<String> missing = schema.prepare(c, cfg.sqlManageSchema);
            if (!missing.isEmpty()) {
                throw new SQLException("the database has no " + missing + " and the schema is not managed by the server: run the DDL from the Reporting settings");
            }
            // The watermark is stored per node, so nodes sharing one database each track their own
            // progress. A missing key starts from 0, so every journal id above 0 is shipped.
            String w = schema.meta(c, "watermark." + cfg.node);
            this.watermark = (w == null) ? 0 : Long.parseLong(w.trim());
            // A successful open clears an error left from an earlier attempt.
            lastError = "";
        } finally {
            // The connection is used only for setup and is closed even when setup throws.
            close(c);
        }
    }

    public void start() {
        // A daemon thread, so it does not keep the JVM alive on its own.
        shipper = new Thread(this::shipLoop, "Activity SQL shipper");
        shipper.setDaemon(true);
        shipper.start();
    }

    /**
     * Sets the flag, wakes the shipper, and waits up to 30 seconds for its final drain. Only then
     * does it close the shipper's connection, so the drain can still use it.
     */
    public void close() {
        stopping = true;
        synchronized (wake) { wake.notifyAll(); }
        if (shipper != null) { try { shipper.join(30000); } catch (InterruptedException e) {} }
        close(shipConn);
        synchronized (pool) { while (!pool.isEmpty()) close(pool.pop()); }
    }

    public long watermark() { return watermark; }

    public void health(StoreHealth h) {
        long last = store.lastWritten();
        // The lag is the time distance between the newest written id and the watermark, via
        // idTime. It is zero while the watermark is not yet positive or when nothing newer has
        // been written.
        h.sqlBehind = (watermark > 0 && last > watermark)
                ? ActivityStore.idTime(last) - ActivityStore.idTime(watermark) : 0;
        h.sqlOldestUnshipped = oldestUnshipped;
        // The error is reported only if it was recorded within the last 600000 ms, ten minutes.
        h.sqlError = (lastErrorTime > System.currentTimeMillis() - 600000) ? lastError : "";
    }

    // --- the shipper ---

    static final class Enough extends RuntimeException {
        private static final long serialVersionUID = 1;
    }

    /**
     * Each pass either reconnects or ships one batch. After a full batch it loops straight on;
     * when nothing was shipped it sleeps one second. After a failure it waits ten seconds before
     * reconnecting, and keeps the journal capped meanwhile.
     */
    void shipLoop() {
        long retryAt = 0;
        while (!stopping) {
            try {
                if (watermark < 0 || shipConn == null) {
                    if (System.currentTimeMillis() < retryAt) {
                        capJournal();
                        pause(1000);
                        continue;
                    }
                    // The full open, which re-reads the watermark, runs only when the watermark is
                    // unknown or the driver never loaded; otherwise a fresh connection is enough.
                    if (watermark < 0 || driver == null) open();
                    close(shipConn);
                    shipConn = connect(cfg, dialect, driver);
                    shipConn.setAutoCommit(true);
                }
                int n = shipOnce();
                if (n == 0) {
                    // Nothing pending, so the outage clock is cleared.
                    oldestUnshipped = 0;
                    pause(1000);
                }
            } catch (Throwable t) {
                // Failures from open, connect or shipOnce land here. The watermark is not moved,
                // so the same events are read again on the next try.
                error("the database is not reachable, events wait in the journal: " + t.getMessage());
                close(shipConn);
                shipConn = null;
                retryAt = System.currentTimeMillis() + 10000;
                // The outage clock starts only once per outage, and only if the journal holds ids
                // past the watermark; Math.max treats -1 as 0.
                if (oldestUnshipped == 0 && store.lastWritten() > Math.max(0, watermark)) {
                    oldestUnshipped = System.currentTimeMillis();
                }
                capJournal();
            }
        }
        // Errors in the final drain are swallowed because the backend is shutting down anyway.
        try {
            // one final drain on shutdown while the connection is still up
            if (shipConn != null) while (shipOnce() > 0) {}
        } catch (Throwable t) {}
    }

    void pause(long ms) {
        // wait returns early on close's notify; an interrupt just ends this pause.
        synchronized (wake) { try { wake.wait(ms); } catch (InterruptedException e) {} }
    }

    /** Keep the journal inside its disk budget (at least 64 MB) even while the database is down. */
    void capJournal() {
        try {
            // The setting is in megabytes with a floor of 64. For example, 200 gives 209715200
            // bytes, while 10 is raised to 67108864.
            long cap = Math.max(64, cfg.sqlJournalMaxMb) * 1024L * 1024;
            // Failures are swallowed so that capping can never stop the shipper loop.
            if (store.journalBytes() > cap) store.capJournal(cap);
        } catch (Throwable t) {}
    }

    /**
     * Reads journal events above the watermark; the Enough thrown from the callback cuts the read
     * short once BATCH events are collected. It returns the number shipped, zero when the journal
     * holds nothing new.
     */
    int shipOnce() throws Exception {
        List<ActivityEvent> batch = new ArrayList<ActivityEvent>(BATCH);
        // A local copy, so the lambda can capture it and the whole batch is judged against one
        // watermark.
        long from = watermark;
        try {
            Journal.readOther(store.journalDir(), from, e -> {
                // readOther may hand back events at or below the starting id, so they are filtered
                // here too.
                if (e.id <= from) return;   // already shipped
                batch.add(e);
                if (batch.size() >= BATCH) throw new Enough();
            });
        } catch (Enough ok) {}
        if (batch.isEmpty()) return 0;
        // Sorted by id, so the first event is the oldest id and the last becomes the new
        // watermark.
        batch.sort((a, b) -> Long.compare(a.id, b.id));
        oldestUnshipped = batch.get(0).ts;

        // Groups keep first-seen order, keyed by stream code plus ":" plus month, so each month
        // table gets one insert batch.
        Map<String, List<ActivityEvent>> byTable = new LinkedHashMap<String, List<ActivityEvent>>();
        for (ActivityEvent e : batch) {
            String m = SqlSchema.month(e.ts);
            // Called before the transaction starts, with the connection still in autocommit, so
            // any work ensure does is not part of the batch.
            schema.ensure(shipConn, e.stream, m, cfg.sqlManageSchema);
            // a month table made after the stream's months were listed is read from now on
            Object[] listed = monthCache.get(e.stream.name);
            // A cached month list for this stream that lacks the month is dropped, so the next
            // query lists the tables again.
            if (listed != null && !((TreeSet<String>) listed[1]).contains(m)) monthCache.remove(e.stream.name);
            byTable.computeIfAbsent(e.stream.code + ":" + m, k -> new ArrayList<ActivityEvent>()).add(e);
        }
        long top = batch.get(batch.size() - 1).id;

        // All inserts and the watermark update commit together, or none do; a crash in between
        // leaves the events to be shipped again.
        shipConn.setAutoCommit(false);
        try {
            for (List<ActivityEvent> l : byTable.values()) {
                insert(shipConn, l.get(0).stream, SqlSchema.month(l.get(0).ts), l);
            }
            schema.putMeta(shipConn, "watermark." + cfg.node, Long.toString(top));
            shipConn.commit();
        } catch (Exception e) {
            // A failing rollback is ignored so the original exception is the one rethrown.
            try { shipConn.rollback(); } catch (SQLException e2) {}
            throw e;
        } finally {
            // Autocommit is restored in every case, because the next pass calls ensure on this
            // connection.
            try { shipConn.setAutoCommit(true); } catch (SQLException e2) {}
        }
        // The in-memory watermark moves only after the commit has succeeded.
        watermark = top;
        shippedRows += batch.size();
        // The recovery message is logged once, only when an error was pending, and then the error
        // is cleared.
        if (lastErrorTime > 0 && !lastError.isEmpty()) {
            store.log().log(0, "ACTIVITY SQL: the database is reachable again");
            lastError = ""; lastErrorTime = 0;
        }
        return batch.size();
    }

    // --- writing ---

    static String clean(String s, int max) {
        // Null passes through. NUL characters are removed before truncating, so "a\0bc" with max 2
        // becomes "abc" and then "ab". The length counts UTF-16 chars.
        if (s == null) return null;
        if (s.indexOf(0) >= 0) s = s.replace("\0", "");   // drop NUL characters
        return (s.length() > max) ? s.substring(0, max) : s;
    }

    /** Insert the events into one month table as a single JDBC batch, inside the caller's
        transaction. */
    void insert(Connection c, Stream st, String month, List<ActivityEvent> events) throws SQLException {
        // Each column with a shadow adds a second name and placeholder right after it, so the
        // binding loop below must walk the columns in the same order. Three columns, one with a
        // shadow, give four placeholders.
        List<SqlSchema.Column> cols = schema.columns(st);
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (SqlSchema.Column col : cols) {
            names.append(names.length() > 0 ? ", " : "").append(col.name);
            marks.append(marks.length() > 0 ? ", ?" : "?");
            if (col.shadow != null) { names.append(", ").append(col.shadow); marks.append(", ?"); }
        }
        // The cap for text columns other than type 'S', which are held to 255.
        int textMax = dialect.textMax();
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + SqlSchema.table(st, month)
                + " (" + names + ") VALUES (" + marks + ")")) {
            for (ActivityEvent e : events) {
                int i = 1;
                for (SqlSchema.Column col : cols) {
                    Col k = col.col;
                    // ID and TS are matched by identity with the Schema constants and are always
                    // bound as longs.
                    if (k == Schema.ID) ps.setLong(i++, e.id);
                    else if (k == Schema.TS) ps.setLong(i++, e.ts);
                    else if (k.type == 'L') {
                        if (e.isNull(k)) ps.setNull(i++, Types.BIGINT);
                        else ps.setLong(i++, e.getLong(k));
                    } else if (k.type == 'M') {
                        // Maps are stored as JSON text; an empty or missing map is stored as NULL,
                        // so row() sets no entry for it when read back.
                        Map<String, String> m = e.getMap(k);
                        if (m == null || m.isEmpty()) ps.setNull(i++, Types.VARCHAR);
                        else ps.setString(i++, clean(JSONObject.toJSONString(m), Integer.MAX_VALUE));
                    } else {
                        String v = e.isNull(k) ? null : e.getString(k);
                        // Empty strings are stored as NULL, which push relies on when it refuses
                        // to push an empty value.
                        if (v != null && v.isEmpty()) v = null;
                        ps.setString(i++, clean(v, (k.type == 'S') ? 255 : textMax));
                    }
                    if (col.shadow != null) {
                        String v = e.isNull(k) ? null : e.getString(k);
                        // The shadow holds a lowercased copy (Locale.ROOT) capped at 255, or NULL
                        // when empty; push and redact compare against it.
                        ps.setString(i++, (v == null || v.isEmpty()) ? null : clean(v.toLowerCase(Locale.ROOT), 255));
                    }
                }
                ps.addBatch();
            }
            // One batch per month table, sent inside the caller's transaction.
            ps.executeBatch();
        }
    }

    // --- retention ---

    public void retention(long now) {
        // Each stream keeps its own day count if configured, else the global one. The cutoff is
        // now minus days times 86400000 ms, so 30 days is 2592000000 ms. Failures are recorded
        // with error instead of thrown.
        Connection c = null;
        try {
            c = borrow();
            int n = 0;
            for (Stream st : Schema.streams()) {
                Integer days = cfg.detailDaysByStream.get(st.name);
                // The cast to long happens before the multiply; 400 days gives 34560000000, which
                // would overflow an int.
                long keep = (long) ((days != null) ? days : cfg.detailDays) * 86400000L;
                n += schema.dropBefore(c, st, now - keep);
            }
            if (n > 0) store.log().log(0, "ACTIVITY SQL: retention dropped " + n + " month tables");
            // Cleared on success so later queries do not list dropped tables.
            monthCache.clear();
        } catch (Throwable t) {
            error("retention failed: " + t.getMessage());
        } finally {
            giveBack(c);
        }
    }

    // --- redaction ---

    /** Replace one column's value, matched case-insensitively, in every month table of every
        stream that has the column. Returns the rows changed. */
    public long redact(Col col, String value, String replacement) throws Exception {
        // On a column with a shadow, rows are matched on the shadow and both columns are
        // rewritten; otherwise the match is LOWER(column) against the lowercased value. Months are
        // listed straight from the schema, not the cache. The connection is in autocommit, so each
        // table's update commits on its own.
        Connection c = borrow();
        long n = 0;
        try {
            for (Stream st : Schema.streams()) {
                SqlSchema.Column sc = schema.column(st, col.name);
                if (sc == null) continue;
                for (String m : schema.monthsOf(c, st)) {
                    String t = SqlSchema.table(st, m);
                    String sql = (sc.shadow != null)
                            ? "UPDATE " + t + " SET " + sc.name + " = ?, " + sc.shadow + " = ? WHERE " + sc.shadow + " = ?"
                            : "UPDATE " + t + " SET " + sc.name + " = ? WHERE LOWER(" + sc.name + ") = ?";
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        ps.setString(1, replacement);
                        // With a shadow the parameters are the replacement, its lowercase copy,
                        // then the lowercased value; without one, only the replacement and the
                        // lowercased value.
                        if (sc.shadow != null) { ps.setString(2, replacement.toLowerCase(Locale.ROOT)); ps.setString(3, value.toLowerCase(Locale.ROOT)); }
                        else ps.setString(2, value.toLowerCase(Locale.ROOT));
                        n += ps.executeUpdate();
                    }
                }
            }
        } finally {
            giveBack(c);
        }
        return n;
    }

    // --- shared query plumbing ---

    // Month tables per stream with the time they were listed, reused for 30 seconds; cleared by a new month table and by
    // retention.
    final Map<String, Object[]> monthCache = Collections.synchronizedMap(new HashMap<String, Object[]>());

    /**
     * A cache entry holds the listing time and the month set, and is reused for under 30000 ms.
     * The returned set is the cached one itself, so callers copy what they need instead of
     * changing it.
     */
    TreeSet<String> monthsOf(Connection c, Stream st) throws SQLException {
        Object[] hit = monthCache.get(st.name);
        if (hit != null && System.currentTimeMillis() - (long) hit[0] < 30000) return (TreeSet<String>) hit[1];
        TreeSet<String> ms = schema.monthsOf(c, st);
        monthCache.put(st.name, new Object[] { System.currentTimeMillis(), ms });
        return ms;
    }

    /** Push a filter into SQL (eq/in, numeric ranges, substring matches, nulls) where it can be
        expressed, otherwise leave the WHERE clause unchanged. */
    void push(Stream st, Filter f, StringBuilder where, List<Object> args) {
        // Unknown columns, map columns and filters without values add nothing. Each pushed
        // condition is ANDed on, and its arguments are appended in placeholder order.
        SqlSchema.Column col = schema.column(st, f.col);
        if (col == null || col.col.type == 'M' || f.values == null) return;
        String c = col.name;
        String op = f.op;
        if (col.col.type == 'L') {
            List<Long> nums = new ArrayList<Long>();
            for (String v : f.values) {
                // Numbers are parsed exactly. One non-numeric, fractional or out-of-range value
                // leaves the whole filter unpushed.
                try { nums.add(new BigDecimal(v.trim()).longValueExact()); } catch (NumberFormatException | ArithmeticException e) { return; }
            }
            switch (op) {
                case "eq": case "lt": case "le": case "gt": case "ge":
                    where.append(" AND ").append(c).append(op.equals("eq") ? " = ?" : op.equals("lt") ? " < ?" : op.equals("le") ? " <= ?" : op.equals("gt") ? " > ?" : " >= ?");
                    args.add(nums.get(0)); return;
                case "between":
                    where.append(" AND ").append(c).append(" BETWEEN ? AND ?");
                    args.add(nums.get(0)); args.add(nums.get(1)); return;
                case "in":
                    in(where, args, c, nums, false); return;
                case "ne":
                    where.append(" AND (").append(c).append(" IS NULL OR ").append(c).append(" <> ?)");
                    args.add(nums.get(0)); return;
                case "empty":
                    where.append(" AND ").append(c).append(" IS NULL"); return;
                case "not_empty":
                    where.append(" AND ").append(c).append(" IS NOT NULL"); return;
                default: return;
            }
        }
        // caseless text columns compare on the shadow column, whose values are stored lowercased;
        // values longer than 255 (the shadow width) are not pushed.
        boolean ci = col.col.caseless && col.shadow != null;
        switch (op) {
            case "eq": case "in": {
                List<Object> vs = new ArrayList<Object>();
                for (String v : f.values) {
                    // An empty value stops the push because empty strings are stored as NULL and
                    // an equality on "" could never match.
                    if (v.isEmpty()) return;
                    if (ci && v.length() > 255) return;
                    vs.add(ci ? v.toLowerCase(Locale.ROOT) : v);
                }
                // eq becomes a one-value IN: eq "Bob" on a caseless column gives the shadow column
                // IN (?) with "bob".
                in(where, args, ci ? col.shadow : c, vs, false); return;
            }
            case "ne": case "not_in": {
                // ne and not_in are pushed only for caseless columns that have a shadow.
                if (!ci) return;
                List<Object> vs = new ArrayList<Object>();
                for (String v : f.values) { if (v.isEmpty() || v.length() > 255) return; vs.add(v.toLowerCase(Locale.ROOT)); }
                where.append(" AND (").append(col.shadow).append(" IS NULL OR ");   // <> NULL is not true
                // With not set, in() writes no leading AND, because the open parenthesis was
                // already written.
                in(where, args, col.shadow, vs, true);
                where.append(")");
                return;
            }
            case "not_empty":
                where.append(" AND ").append(c).append(" IS NOT NULL"); return;
            case "contains": case "starts": case "ends": {
                  where.append(" AND (");
                for (int i = 0; i < f.values.size(); i++) {
                    // Values are lowercased and LIKE-escaped; the alternatives are ORed. contains
                    // "50%" becomes the pattern "%50!%%".
                    String v = escape(f.values.get(i).toLowerCase(Locale.ROOT));
                    where.append((i > 0) ? " OR " : "").append("LOWER(").append(c).append(") LIKE ? ESCAPE '!'");
                    args.add(op.equals("contains") ? "%" + v + "%" : op.equals("starts") ? v + "%" : "%" + v);
                }
                where.append(")"); return;
            }
            case "under": {
                // matches the path itself or anything below it
                where.append(" AND (");
                for (int i = 0; i < f.values.size(); i++) {
                    String v = f.values.get(i);
                    // "/a" gives the pattern "/a/%" plus an exact match on "/a", so "/a" and
                    // "/a/b" match but "/ab" does not. The comparison keeps case and uses the main
                    // column.
                    String p = v.endsWith("/") ? v : v + "/";
                    where.append((i > 0) ? " OR " : "").append(c).append(" LIKE ? ESCAPE '!' OR ").append(c).append(" = ?");
                    args.add(escape(p) + "%");
                    args.add(v);
                }
                where.append(")"); return;
            }
            default: return;
        }
    }

    /**
     * Writes c IN (?, ?, ...) with one argument per value; callers passing not=true write their
     * own AND prefix.
     */
    static void in(StringBuilder where, List<Object> args, String c, List<? extends Object> vs, boolean not) {
        if (!not) where.append(" AND ");
        where.append(c).append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < vs.size(); i++) { where.append((i > 0) ? ", ?" : "?"); args.add(vs.get(i)); }
        where.append(")");
    }

    /**
     * "!" is escaped first so the escapes added for % and _ are not doubled: "a_b!" becomes
     * "a!_b!!".
     */
    static String escape(String v) { return v.replace("!", "!!").replace("%", "!%").replace("_", "!_"); }

    LiveRow row(ResultSet rs, Stream st) throws SQLException {
        LiveRow r = new LiveRow();
        for (SqlSchema.Column col : schema.columns(st)) {
            Col k = col.col;
            if (k.type == 'L') {
                // wasNull keeps NULL longs out of the row instead of showing them as 0.
                long v = rs.getLong(col.name);
                if (!rs.wasNull()) r.put(k.name, v);
            } else if (k.type == 'M') {
                String v = rs.getString(col.name);
                if (v != null && !v.isEmpty()) {
                    Object o = JSONValue.parse(v);
                    // JSON that is not an object is skipped; keys and values are turned into
                    // strings.
                    if (o instanceof Map) {
                        Map<String, String> m = new LinkedHashMap<String, String>();
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                        r.put(k.name, m);
                    }
                }
            } else {
                // Text values are put as read, including null.
                r.put(k.name, rs.getString(col.name));
            }
        }
        return r;
    }

    String select(Stream st, String table) {
        StringBuilder sb = new StringBuilder("SELECT ");
        boolean first = true;
        // The column order matches schema.columns, the same order row() reads and insert() writes.
        for (SqlSchema.Column col : schema.columns(st)) { sb.append(first ? "" : ", ").append(col.name); first = false; }
        return sb.append(" FROM ").append(table).toString();
    }

    static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            Object a = args.get(i);
            // Long arguments are bound as longs; everything else is bound as its String.valueOf
            // text.
            if (a instanceof Long) ps.setLong(i + 1, (long) a); else ps.setString(i + 1, String.valueOf(a));
        }
    }

    // --- rows ---

    /** Keyset-paged walk through one month table, newest first; the page size doubles on each
        fetch up to 10000 rows. */
    final class Pager {
        /**
         * base is the full SELECT with its WHERE clause, and baseArgs are its arguments; fill
         * appends the keyset condition after them.
         */
        final Stream st; final String table, base; final List<Object> baseArgs;
        long lastTs = Long.MAX_VALUE, lastId = Long.MAX_VALUE;   // DESC merge: "everything older than"
        boolean done = false, first = true;
        /**
         * The page grows 500, 1000, 2000, 4000, 8000, then stays at 10000.
         */
        int page = 500;
        final ArrayDeque<LiveRow> buf = new ArrayDeque<LiveRow>();

        Pager(Stream st, String table, String base, List<Object> baseArgs) { this.st = st; this.table = table; this.base = base; this.baseArgs = baseArgs; }

        /** The next unconsumed row without removing it, fetching a page when the buffer runs dry. */
        LiveRow peek(Connection c) throws SQLException {
            // Returns null once the table is exhausted and the buffer is empty.
            if (buf.isEmpty() && !done) fill(c);
            return buf.peek();
        }

        /**
         * After the first page, the next fetch continues strictly after the last row in (TS, ID)
         * descending order. A last row at TS 1000 with ID 7 asks for TS < 1000, or TS = 1000 and
         * ID < 7. A short page marks the pager done.
         */
        void fill(Connection c) throws SQLException {
            StringBuilder sql = new StringBuilder(base);
            List<Object> args = new ArrayList<Object>(baseArgs);
            if (!first) {
                sql.append(" AND (TS < ? OR (TS = ? AND ID < ?))");
                args.add(lastTs); args.add(lastTs); args.add(lastId);
            }
            first = false;
            sql.append(" ORDER BY TS DESC, ID DESC");
            // dialect.limit wraps the query in the dialect's row-limit syntax.
            try (PreparedStatement ps = c.prepareStatement(dialect.limit(sql.toString(), page))) {
                bind(ps, args);
                try (ResultSet rs = ps.executeQuery()) {
                    int n = 0;
                    while (rs.next()) { buf.add(row(rs, st)); n++; }
                    if (n < page) done = true;
                }
            }
            // fill runs only when the buffer is empty, so the last buffered row is the last row of
            // this page.
            if (!buf.isEmpty()) { LiveRow last = buf.peekLast(); lastTs = last.getLong(Schema.TS); lastId = last.getLong(Schema.ID); }
            page = Math.min(page * 2, 10000);
        }
    }

    /**
     * Each stream's WHERE holds the window TS >= from and TS < to, an optional cursor condition
     * for rows strictly older than (cursorTs, cursorId), and whatever filters can be pushed. Only
     * month tables that overlap the window are read, and the visitor returning false ends the read
     * early.
     */
    @Override
    public void rows(List<Stream> streams, long from, long to, List<Filter> filters, boolean newestFirst,
                     boolean hasCursor, long cursorTs, long cursorId, QueryHandle h, ExternalSource.RowVisitor v) throws Exception {
        Connection c = borrow();
        try {
            // Build the WHERE clause and the month set per stream; the rows are pulled below.
            Map<Stream, Object[]> where = new LinkedHashMap<Stream, Object[]>();
            final TreeSet<String> allMonths = new TreeSet<String>();
            Map<Stream, TreeSet<String>> months = new HashMap<Stream, TreeSet<String>>();
            for (Stream st : streams) {
                StringBuilder w = new StringBuilder(" WHERE TS >= ? AND TS < ?");
                List<Object> args = new ArrayList<Object>();
                args.add(from); args.add(to);
                if (hasCursor) { w.append(" AND (TS < ? OR (TS = ? AND ID < ?))"); args.add(cursorTs); args.add(cursorTs); args.add(cursorId); }
                for (Filter f : filters) push(st, f, w, args);
                where.put(st, new Object[] { w.toString(), args });
                TreeSet<String> ms = new TreeSet<String>();
                for (String m : monthsOf(c, st)) {
                    long ms0 = SqlSchema.monthStart(m);
                    // For example, a month is kept when its start is before to and the start of
                    // the month after it is after from.
                    if (ms0 < to && SqlSchema.monthStart(nextMonth(m)) > from) ms.add(m);   // skip months entirely outside the window; the row WHERE re-filters exactly
                }
                months.put(st, ms);
                allMonths.addAll(ms);
            }

            if (newestFirst) {
                // Newest first: walk the months from the newest and merge the streams' pagers on a
                // priority queue, stopping as soon as the visitor returns false.
                for (String m : allMonths.descendingSet()) {
                    List<Pager> pagers = new ArrayList<Pager>();
                    for (Stream st : streams) {
                        if (!months.get(st).contains(m)) continue;
                        Object[] w = where.get(st);
                        String t = SqlSchema.table(st, m);
                        List<Object> args = (List<Object>) w[1];
                        pagers.add(new Pager(st, t, select(st, t) + w[0], args));
                    }
                    // The comparison is reversed so the queue head is the pager whose next row has
                    // the largest (TS, ID). peek may query the database, so an SQLException is
                    // wrapped here and unwrapped at the end of rows.
                    PriorityQueue<Pager> heads = new PriorityQueue<Pager>((a, b) -> {
                        try {
                            LiveRow x = a.peek(c), y = b.peek(c);
                            int k = Long.compare(y.getLong(Schema.TS), x.getLong(Schema.TS));
                            return (k != 0) ? k : Long.compare(y.getLong(Schema.ID), x.getLong(Schema.ID));
                        } catch (SQLException e) { throw new RuntimeException(e); }
                    });
                    // Only pagers that still have rows join the queue.
                    for (Pager p : pagers) if (p.peek(c) != null) heads.add(p);
                    while (!heads.isEmpty()) {
                        Pager p = heads.poll();
                        LiveRow r = p.buf.poll();
                        if (!v.row(p.st, r)) return;   // the visitor is done: stop pulling
                        // The pager is polled and re-added because a PriorityQueue does not
                        // reorder an element whose key has changed.
                        if (p.peek(c) != null) heads.add(p);
                    }
                }
                return;
            }

            // Oldest first: stream each month table through a forward-only, read-only cursor with
            // the dialect's fetch size, inside a transaction where the dialect needs one.
            if (dialect.streamNeedsTransaction()) {
                // giveBack later rolls this back and restores autocommit before pooling the
                // connection.
                c.setAutoCommit(false);
            }
            // Streams are read one after another, each through its months in ascending order.
            for (Stream st : streams) {
                for (String m : months.get(st)) {
                    Object[] w = where.get(st);
                    String t = SqlSchema.table(st, m);
                    try (PreparedStatement ps = c.prepareStatement(select(st, t) + w[0], ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                        ps.setFetchSize(dialect.streamFetchSize());
                        List<Object> args = (List<Object>) w[1];
                        bind(ps, args);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                if (!v.row(st, row(rs, st))) return;   // the visitor is done: stop pulling
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Unwraps the comparator's SQLException so callers see the database error.
            if (e.getCause() instanceof SQLException) throw (SQLException) e.getCause();
            throw e;
        } finally {
            giveBack(c);
        }
    }

    /**
     * Steps a month string forward by one: "202403" gives "202404", and "202412" rolls over to
     * "202501".
     */
    static String nextMonth(String m) {
        int y = Integer.parseInt(m.substring(0, 4)), mo = Integer.parseInt(m.substring(4, 6));
        if (++mo > 12) { mo = 1; y++; }
        return String.format(Locale.ROOT, "%04d%02d", y, mo);
    }

    /** Connect and describe the database, the driver, the dialect and the reporting schema. */
    public static String test(StoreConfig cfg) throws Exception {
        SqlDialect d = dialectOf(cfg);
        Driver drv = loadDriver(cfg, d);
        try (Connection c = connect(cfg, d, drv)) {
            DatabaseMetaData md = c.getMetaData();
            SqlSchema s = new SqlSchema(d);
            // The schema version is read only when the CA_META table exists; otherwise the result
            // says there are no reporting tables yet.
            String v = s.exists(c, "CA_META") ? s.meta(c, "schema_version") : null;
            return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion()
                    + ", driver " + md.getDriverName() + " " + md.getDriverVersion()
                    + ", dialect " + d.name() + ((v == null) ? ", no reporting tables yet" : ", reporting schema version " + v);
        }
    }
}
