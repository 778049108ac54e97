package com.branevik.utils.activity;

import com.branevik.utils.activity.file.Codec;
import com.branevik.utils.activity.file.FileBackend;
import com.branevik.utils.activity.file.Journal;
import com.branevik.utils.activity.file.MemTable;
import com.branevik.utils.activity.query.Engine;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryHandle;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.activity.query.ResultSink;
import com.branevik.utils.activity.sql.SqlBackend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The activity database on one node: journal, mem-table, the file backend, an optional SQL
 * backend, and the query engine.
 * <p>
 * Life cycle: open > recover > start > runtime > close/kill. The runtime consists of the
 * writer (offer > journal batches), the flusher (pass to the file backend plus state
 * snapshots of the listeners), and the maintenance (sealing, retention, cube rebuild).
 * <p>
 * An event enters the journal before it becomes visible in the mem-table; the journal is only
 * deleted once the file backend, the SQL backend, and the listener states cover the range; the
 * mem-table is pruned only after a successful flush.
 */
public final class ActivityStore {

    /** 2024-01-01 00:00 UTC, the epoch of event ids. */
    public static final long EPOCH = 1704067200000L;
    /** The node number of imported events, above every live node number. */
    public static final int IMPORT_NODE = 1023;

    /** The batch size of the writer. */
    static final int BATCH = 4096;

    volatile StoreConfig cfg;
    final ActivityLog log;
    /** The producer queue, bounded, droppable and counted. */
    final LinkedBlockingQueue<ActivityEvent> queue;
    /** Written into the journal by the writer thread. */
    final AtomicLong written = new AtomicLong();
    /** Everything that never became durable. */
    final AtomicLong dropped = new AtomicLong();
    final Map<String, AtomicLong> dropReasons = new LinkedHashMap<String, AtomicLong>();
    final AtomicLong dropLogged = new AtomicLong();

    final Journal journal;
    final MemTable mem;
    final FileBackend files;
    SqlBackend sql;
    final List<FlushListener> listeners = new ArrayList<FlushListener>();
    final Engine engine;

    volatile boolean running = false;
    volatile boolean stopping = false;

    Thread writer;
    Thread flusher;
    Thread maintenance;
    final Object flushLock = new Object();
    /** The pending flush job {watermark, listener states}. */
    Object[] flushJob = null;
    volatile boolean flushRequested = false;
    volatile long lastFlush = 0;
    volatile long lastSeal = 0;
    volatile long lastWrittenId = 0;
    volatile String lastError = "";
    volatile long lastErrorTime = 0;
    /** The monotonic id state: milliseconds since EPOCH shifted left by 12, plus a 12-bit sequence. */
    long lastPacked = 0;
    long stateWatermark = 0;
    final File stateDir;

    private ActivityStore(StoreConfig cfg, List<FlushListener> listeners) throws IOException {
        this.cfg = cfg.clone();
        this.log = cfg.log != null ? cfg.log : ActivityLog.NONE;
        // Node numbers take 10 bits of an id (0 to 1023), and 1023 is IMPORT_NODE, so live nodes
        // stop at 1022.
        if (cfg.node < 0 || cfg.node > 1022) {
            throw new IOException("node must be 0 to 1022, not " + cfg.node);
        }
        File nd = cfg.nodeDir();
        nd.mkdirs();
        if (!nd.isDirectory()) {
            throw new IOException("cannot make " + nd);
        }
        // The queue holds at least 1000 events, whatever queueMax says.
        this.queue = new LinkedBlockingQueue<ActivityEvent>(Math.max(1000, cfg.queueMax));
        this.journal = new Journal(new File(nd, "journal"), log);
        this.stateDir = new File(nd, "state");
        this.files = new FileBackend(nd, cfg.node, log, true);
        this.mem = new MemTable();
        this.listeners.addAll(listeners);
        this.engine = new Engine(this);
    }

    /**
     * Open the store: open the file backend, restore listener states, replay the journal
     * into the listeners and the mem-table, open the SQL backend, start the threads.
     */
    public static ActivityStore open(StoreConfig cfg, FlushListener... listeners) throws IOException {
        List<FlushListener> l = new ArrayList<FlushListener>();
        for (FlushListener x : listeners) {
            if (x != null) {
                l.add(x);
            }
        }
        ActivityStore s = new ActivityStore(cfg, l);
        try {
            s.recover();
        } catch (RuntimeException | IOException ex) {
            // The threads have not started yet, so the backends opened in recover are the only
            // things to release.
            if (s.sql != null) {
                s.sql.close();
            }
            s.files.close();
            throw ex;
        }
        s.start();
        return s;
    }

    // MARK: - Accessors

    public StoreConfig config() {
        return cfg;
    }

    public ActivityLog log() {
        return log;
    }

    public FileBackend files() {
        return files;
    }

    public SqlBackend sql() {
        return sql;
    }

    public MemTable mem() {
        return mem;
    }

    public Engine engine() {
        return engine;
    }

    /** The journal directory. */
    public File journalDir() {
        return journal.dir();
    }

    public long journalBytes() {
        return journal.bytes();
    }

    /**
     * Enforce the journal cap. Dropping the oldest files is better than the disk filling up,
     * but leaves a gap in history, so it is counted and logged.
     */
    public void capJournal(long maxBytes) {
        long before = journal.files();
        long id = journal.dropOldest(maxBytes);
        // dropOldest returns the highest dropped id, or 0 when nothing was dropped; the whole cut
        // counts as a single drop.
        if (id > 0) {
            drop("the database was down longer than the journal cap allows");
            error("the journal passed its cap while the database was down: the oldest events "
                    + "up to " + new Date(idTime(id)) + " were dropped ("
                    + (before - journal.files()) + " files)");
        }
    }

    /** The highest event id written to the journal so far. */
    public long lastWritten() {
        return lastWrittenId;
    }

    // MARK: - Recovery

    void recover() throws IOException {
        // the catalog
        files.open();
        // listener states - taken all at once in the flush, so the minimum is the boundary
        long fileWm = files.catalog().watermark;
        Map<String, Long> stateWm = new HashMap<String, Long>();
        for (FlushListener l : listeners) {
            // A listener that skips recovery gets Long.MAX_VALUE, so it neither lowers the replay
            // start nor receives replayed events.
            long w = l.wantsRecovery() ? restoreState(l) : Long.MAX_VALUE;
            stateWm.put(l.name(), w);
        }
        long minState = Long.MAX_VALUE;
        for (long w : stateWm.values()) {
            minState = Math.min(minState, w);
        }
        // No listener restored a watermark to compare, so replay starts at the file watermark.
        if (minState == Long.MAX_VALUE) {
            minState = fileWm;
        }
        stateWatermark = minState;
        // the SQL backend - if it is not reachable now, the journal holds the events
        if (cfg.sqlBackend()) {
            sql = new SqlBackend(this);
            try {
                sql.open();
            } catch (Exception ex) {
                error("the database is not reachable, events wait in the journal: " + ex);
            }
        }
        // the id state must be above everything that is already durable
        if (sql != null && sql.watermark() > 0) {
            // Seeding before the replay keeps new ids above rows the SQL backend already holds,
            // even if the journal no longer has them.
            seed(sql.watermark());
        }
        // replay: everything above the file watermark into the mem-table, and every event
        // above a listener's own watermark into that listener - one pass from the minimum
        long fw = cfg.fileBackend() ? fileWm : Long.MAX_VALUE;
        final Map<String, Long> stateWms = stateWm;
        final List<ActivityEvent> replay = new ArrayList<ActivityEvent>();
        final long[] count = {0};
        // One pass from the lowest watermark feeds both targets, and each target then filters by
        // its own boundary.
        long from = Math.min(fw, minState);
        long max = journal.recover(from, ev -> {
            if (ev.id > fw) {
                replay.add(ev);
            }
            for (FlushListener l : listeners) {
                if (ev.id > stateWms.get(l.name())) {
                    l.event(ev);
                }
            }
            count[0]++;
            // Hands rows to the mem-table in chunks of 50 000 so the replay list stays bounded.
            if (replay.size() >= 50_000) {
                mem.add(replay);
                replay.clear();
            }
        }, true);
        if (!replay.isEmpty()) {
            mem.add(replay);
        }
        // The MAX_VALUE guard keeps an unset file watermark from pushing the id state to the end
        // of the range.
        seed(Math.max(max, Math.max(fileWm == Long.MAX_VALUE ? 0 : fileWm, mem.maxId())));
        if (count[0] > 0) {
            log.log(0, "ACTIVITY: replayed " + count[0] + " journal events written after the last flush");
        }
    }

    /**
     * Restore the newest state snapshot of a listener from the state directory, and return
     * its watermark - 0 when there is no usable snapshot.
     */
    long restoreState(FlushListener l) {
        File[] fs = stateDir.listFiles();
        long best = -1;
        File bestFile = null;
        if (fs != null) {
            for (File f : fs) {
                String n = f.getName();
                String prefix = l.name() + "-";
                if (n.startsWith(prefix) && n.endsWith(".bin")) {
                    try {
                        // Snapshot files are named "<listener>-<watermark>.bin", so
                        // "hits-5000.bin" yields 5000 and the highest watermark wins. For listener
                        // "a", the file "a-b-7.bin" leaves "b-7", which fails to parse and is
                        // skipped.
                        long w = Long.parseLong(n.substring(prefix.length(), n.length() - 4));
                        if (w > best) {
                            best = w;
                            bestFile = f;
                        }
                    } catch (NumberFormatException nfe) {
                        // not ours
                    }
                }
            }
        }
        // 0 means the listener starts empty and the whole journal is replayed into it.
        if (bestFile == null) {
            return 0;
        }
        try {
            l.restore(Codec.readAll(bestFile));
            return best;
        } catch (Exception ex) {
            log.log(0, "ACTIVITY: could not restore " + bestFile + ", " + l.name() + " starts empty: " + ex);
            // A snapshot that cannot be read is treated like a missing one.
            return 0;
        }
    }

    /** Seed the id state so that the next id lies above the given one. */
    void seed(long id) {
        // Turns an id (ms << 22 | node << 12 | seq) into the packed form (ms << 12 | seq) by
        // dropping the node bits. For example, ms 1000, node 3, seq 7 gives 1000 << 12 | 7. This
        // only raises lastPacked, never lowers it.
        long packed = ((id >>> 22) << 12) | (id & 0xFFF);
        if (packed > lastPacked) {
            lastPacked = packed;
        }
    }

    /** Allocate the next event id, {@link StoreConfig#node} together with {timestamp, sequence}. */
    long nextId() {
        // Not synchronized: lastPacked is set by recover before the threads start and by this
        // method on the writer thread.
        long now = (cfg.clock.getAsLong() - EPOCH) << 12;
        // When the clock has not moved past the last id, or went back, the id is the last one plus
        // 1. After 4096 ids in one millisecond the sequence carries into the millisecond part, so
        // 5000 << 12 | 4095 is followed by 5001 << 12 and ids stay strictly increasing.
        long cand = now > lastPacked ? now : lastPacked + 1;
        lastPacked = cand;
        // Layout: milliseconds since EPOCH above bit 22, then 10 node bits, then 12 sequence bits.
        return ((cand >>> 12) << 22) | ((long) cfg.node << 12) | (cand & 0xFFF);
    }

    /** The timestamp of an id, unix ms. */
    public static long idTime(long id) {
        return (id >>> 22) + EPOCH;
    }

    /** The node number that produced an id. */
    public static int idNode(long id) {
        return (int) ((id >>> 12) & 0x3FF);
    }

    /**
     * An import id for the given timestamp, with the reserved node number and the low 12 bits
     * of the per-import counter.
     */
    public static long importId(long ts, int seq) {
        // Timestamps before EPOCH clamp to 0, and seq keeps only its low 12 bits, so seq 4097 is
        // stored as 1.
        return Math.max(0, ts - EPOCH) << 22 | ((long) IMPORT_NODE << 12) | (seq & 0xFFF);
    }

    // MARK: - Producer API

    /**
     * Enqueue an event from a producer thread - never blocks. A false return means the event
     * was dropped (not running, queue full) and is counted.
     */
    public boolean offer(ActivityEvent e) {
        // A null event is rejected without being counted as a drop.
        if (e == null) {
            return false;
        }
        // Events are rejected during shutdown as well, so the writer's drain loop can finish.
        if (!running || stopping) {
            drop("store not running");
            return false;
        }
        if (queue.offer(e)) {
            return true;
        }
        drop("queue full");
        return false;
    }

    void drop(String why) {
        long n = dropped.incrementAndGet();
        synchronized (dropReasons) {
            dropReasons.computeIfAbsent(why, k -> new AtomicLong()).incrementAndGet();
        }
        long now = System.currentTimeMillis();
        long last = dropLogged.get();
        // Only the thread whose compareAndSet wins logs, at most once per 60 seconds, while the
        // counters always advance.
        if (now - last > 60_000 && dropLogged.compareAndSet(last, now)) {
            log.log(0, "ACTIVITY: events dropped so far: " + n + " (last reason: " + why + ")");
        }
    }

    void error(String s) {
        lastError = s;
        lastErrorTime = System.currentTimeMillis();
        log.log(0, "ACTIVITY: " + s);
    }

    // MARK: - Runtime

    void start() {
        running = true;
        writer = new Thread(this::writerLoop, "Activity writer");
        writer.setDaemon(true);
        writer.start();
        flusher = new Thread(this::flusherLoop, "Activity flusher");
        flusher.setDaemon(true);
        flusher.start();
        maintenance = new Thread(this::maintenanceLoop, "Activity maintenance");
        maintenance.setDaemon(true);
        maintenance.setPriority(Thread.MIN_PRIORITY);
        maintenance.start();
        if (sql != null) {
            sql.start();
        }
        // Starts the flushSeconds timer at start rather than at time 0.
        lastFlush = cfg.clock.getAsLong();
    }

    /** The writer: drain the queue, assign ids, journal batches, hand ranges to the flusher. */
    void writerLoop() {
        ArrayList<ActivityEvent> batch = new ArrayList<ActivityEvent>(BATCH);
        long lastForce = System.currentTimeMillis();
        int unforced = 0;
        long errorUntil = 0;
        long lastId = 0;
        while (true) {
            try {
                do {
                    batch.clear();
                    // The 50 ms timeout lets an idle writer still check stopping and the
                    // time-based flush.
                    ActivityEvent first = queue.poll(50, TimeUnit.MILLISECONDS);
                    if (first != null) {
                        batch.add(first);
                        // Caps a batch at BATCH events.
                        queue.drainTo(batch, BATCH - 1);
                    }
                    long now = System.currentTimeMillis();
                    if (!batch.isEmpty()) {
                        // During the 10 s backoff after a journal failure, events are counted as
                        // dropped rather than held.
                        if (now < errorUntil) {
                            for (int i = 0; i < batch.size(); i++) {
                                drop("journal not writable");
                            }
                            batch.clear();
                        } else {
                            for (ActivityEvent e : batch) {
                                // Ids are assigned here, on the writer thread, in queue order.
                                e.id = nextId();
                            }
                            // the journal is written before anything else sees the batch
                            journal.append(batch, cfg.clock.getAsLong());
                            if (cfg.fileBackend()) {
                                mem.add(batch);
                            }
                            for (ActivityEvent e : batch) {
                                for (FlushListener l : listeners) {
                                    // Each listener call is isolated, so one failing listener
                                    // stops neither the others nor a batch that is already
                                    // journaled.
                                    try {
                                        l.event(e);
                                    } catch (Throwable t) {
                                        log.log(1, t);
                                    }
                                }
                            }
                            lastId = batch.get(batch.size() - 1).id;
                            lastWrittenId = lastId;
                            written.addAndGet(batch.size());
                            // Counts rows written since the last force, for the 20 000-row
                            // threshold.
                            unforced += batch.size();
                        }
                    }
                    // sync policy: "os" never forces, "always" forces after every batch,
                    // otherwise once a second or after 20 000 unforced rows
                    String sync = cfg.sync;
                    boolean doForce = unforced > 0 && !"os".equals(sync)
                            && ("always".equals(sync) || now - lastForce >= 1000 || unforced >= 20_000);
                    if (doForce) {
                        journal.force();
                        unforced = 0;
                        lastForce = now;
                    }
                    // && binds tighter than ||, so a request or a full mem-table triggers at once,
                    // while the timer only triggers when something is new since the last flush.
                    boolean due = flushRequested
                            || mem.size() >= cfg.flushRows
                            || now - lastFlush >= cfg.flushSeconds * 1000L
                            && (mem.size() > 0 || lastId > stateWatermark);
                    // lastId is 0 until this writer has journaled a batch, so nothing is flushed
                    // before that.
                    if (due && lastId > 0) {
                        synchronized (flushLock) {
                            // While a job is still pending no new one is queued; flushRequested
                            // stays set so a later round tries again.
                            if (flushJob == null) {
                                // The journal is forced so that everything up to the watermark is
                                // on disk before state files claim to cover it.
                                journal.force();
                                unforced = 0;
                                lastForce = now;
                                List<byte[]> states = new ArrayList<byte[]>();
                                for (FlushListener l : listeners) {
                                    // States are taken on the writer thread between batches, so no
                                    // event can slip in between lastId and the snapshot.
                                    states.add(l.state());
                                }
                                flushJob = new Object[]{lastId, states};
                                flushRequested = false;
                                lastFlush = now;
                                flushLock.notifyAll();
                            }
                        }
                    }
                } while (!stopping || !queue.isEmpty());
                // final flush after shutdown: journal and listener states up to the same watermark
                journal.force();
                synchronized (flushLock) {
                    // Waits for a pending job first, since there is only one job slot.
                    while (flushJob != null) {
                        flushLock.wait(100);
                    }
                    // Issues a final job only if something is not yet covered by a flush.
                    if (lastId > 0 && (mem.size() > 0 || lastId > stateWatermark)) {
                        List<byte[]> states = new ArrayList<byte[]>();
                        for (FlushListener l : listeners) {
                            states.add(l.state());
                        }
                        flushJob = new Object[]{lastId, states};
                        flushLock.notifyAll();
                        while (flushJob != null) {
                            flushLock.wait(100);
                        }
                    }
                }
                journal.close();
                return;
            } catch (InterruptedException ie) {
                // kill sets stopping before interrupting, so this returns without the final flush;
                // any other interrupt just resumes the loop.
                if (stopping) {
                    return;
                }
            } catch (Throwable t) {
                // the journal is down - count the batch as dropped and back off
                int n = batch.size();
                for (int i = 0; i < n; i++) {
                    drop("journal write failed");
                }
                error("journal write failed, pausing for 10 s: " + t);
                log.log(2, t);
                // New events are dropped, not queued up, for the next 10 s.
                errorUntil = System.currentTimeMillis() + 10_000;
                try {
                    journal.close();
                } catch (Throwable ignored) {
                    // already failing
                }
                if (stopping) {
                    return;
                }
            }
        }
    }

    /**
     * The flusher: pass to the file backend, state snapshots of the listeners, then journal
     * deletion up to the watermark that every backend and all listeners cover.
     */
    void flusherLoop() {
        while (true) {
            Object[] job;
            synchronized (flushLock) {
                // Exits when running is false and no job is pending; close clears running only
                // after the writer, with its final job, has finished.
                while (flushJob == null && running) {
                    try {
                        flushLock.wait(1000);
                    } catch (InterruptedException ie) {
                        // shutdown handled by the loop condition
                    }
                }
                job = flushJob;
            }
            if (job == null) {
                break;
            }
            long cut = (Long) job[0];
            try {
                if (cfg.fileBackend()) {
                    List<ActivityEvent> events = new ArrayList<ActivityEvent>();
                    // Rows are gathered per stream up to the cut, and later ids stay in the
                    // mem-table for the next flush.
                    for (Stream st : Schema.streams()) {
                        events.addAll(mem.upTo(st, cut));
                    }
                    if (!events.isEmpty()) {
                        files.flush(events, cut);
                    }
                    // only a successful flush allows pruning the mem-table
                    mem.removeUpTo(cut);
                }
                // listener state snapshots, taken at boundary `cut`
                @SuppressWarnings("unchecked")
                List<byte[]> states = (List<byte[]>) job[1];
                for (int i = 0; i < listeners.size(); i++) {
                    // The writer added the states in listener order, so index i matches listener
                    // i.
                    byte[] b = states.get(i);
                    File f = new File(stateDir, listeners.get(i).name() + "-" + cut + ".bin");
                    // Every listener's snapshot carries the same cut, which recover relies on when
                    // it takes the minimum.
                    Codec.writeAtomic(f, b, 0, b.length);
                }
                // Advanced only after every snapshot is written.
                stateWatermark = cut;
                // older snapshots are no longer needed
                File[] old = stateDir.listFiles();
                if (old != null) {
                    for (File f : old) {
                        String n = f.getName();
                        // Removes snapshots with any other cut for all listeners, because all of
                        // them were just written at this cut.
                        if (n.endsWith(".bin") && !n.endsWith("-" + cut + ".bin")) {
                            f.delete();
                        }
                    }
                }
                // journal only up to what the file backend, listeners and SQL backend cover
                synchronized (journal) {
                    // Synchronized on the journal because health reads its size and file count
                    // under the same monitor.
                    journal.deleteCovered(coveredWatermark());
                }
            } catch (Throwable t) {
                // the journal still holds the range
                error("flush failed, the events stay in the journal and are tried again: " + t);
                log.log(2, t);
                try {
                    // The pause keeps a failing backend from being retried in a tight loop. The
                    // mem-table was not pruned, so a later job with a higher cut carries these
                    // rows again.
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    // next round
                }
            } finally {
                synchronized (flushLock) {
                    // Cleared even after a failure so the writer can queue the next job; flushes
                    // also counts failed rounds, which ends a flushNow wait.
                    flushJob = null;
                    flushes.incrementAndGet();
                    flushLock.notifyAll();
                }
            }
        }
    }

    /**
     * The highest id that is durable everywhere and whose journal files may be deleted.
     * While the SQL backend lags behind, the journal keeps the events.
     */
    long coveredWatermark() {
        // The lowest of the listener snapshot cut, the file catalog watermark and the SQL
        // watermark.
        long w = stateWatermark;
        if (cfg.fileBackend()) {
            w = Math.min(w, files.catalog().watermark);
        }
        if (sql != null) {
            w = Math.min(w, sql.watermark());
        }
        // With no listener and no file backend, only the SQL backend needs the journal, so its
        // watermark decides alone.
        if (listeners.isEmpty() && !cfg.fileBackend() && sql != null) {
            w = sql.watermark();
        }
        return w;
    }

    /** Maintenance: seals, retention, cube rebuilds, deletion queue, SQL retention. */
    void maintenanceLoop() {
        long lastHeavy = 0;
        long lastRetention = 0;
        while (running && !stopping) {
            try {
                // An interrupt while not stopping just cuts the sleep short.
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                if (stopping) {
                    break;
                }
            }
            try {
                files.stamp();
                files.deletePending();
                long now = cfg.clock.getAsLong();
                // Sealing and cube rebuilds run at most every 10 minutes, file retention every 6
                // hours.
                if (cfg.fileBackend() && now - lastHeavy >= 10 * 60_000) {
                    lastHeavy = now;
                    maintainFiles(now);
                }
                boolean retentionDue = now - lastRetention >= 6 * 3600_000;
                if (retentionDue) {
                    lastRetention = now;
                }
                if (cfg.fileBackend() && retentionDue) {
                    int n = retention(now);
                    if (n > 0) {
                        log.log(0, "ACTIVITY: retention removed " + n + " files");
                    }
                }
                if (sql != null && retentionDue) {
                    sql.retention(now);
                }
            } catch (Throwable t) {
                error("maintenance failed, will retry: " + t);
                log.log(2, t);
            }
        }
    }

    /** Seal finished days and rebuild cubes - one complete round, also callable directly. */
    public void maintainFiles(long now) throws IOException {
        // sealLock keeps sealing and retention from running at once, including direct calls.
        synchronized (sealLock) {
            for (Object[] day : files.daysToSeal(now)) {
                // Checked between days so shutdown is not held up by a long backlog; the lambdas
                // let the backend stop within a day too.
                if (stopping) {
                    return;
                }
                files.seal((Stream) day[0], (String) day[1], () -> stopping);
                lastSeal = System.currentTimeMillis();
            }
            files.rebuildCubes(() -> stopping);
        }
    }

    /** Retention for the file backend - also callable directly. */
    public int retention(long now) throws IOException {
        synchronized (sealLock) {
            return files.retention(now, cfg.detailDays, cfg.detailDaysByStream, cfg.rollupDays);
        }
    }

    public final Object sealLock = new Object();

    // MARK: - Control

    /** Force the mem-table to the file backend and wait up to 60 seconds. */
    public void flushNow() throws InterruptedException {
        // let the queue drain into the journal first
        long deadline = System.currentTimeMillis() + 60_000;
        // Shares one 60-second deadline with the wait below.
        while (queue.size() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // An empty queue does not mean the writer has journaled the events it already took; the
        // pause gives its current batch time to land.
        Thread.sleep(60);
        // Nothing was ever written, so there is nothing to flush.
        if (written.get() == 0) {
            return;
        }
        // Returns after the next flush round ends, successful or not, at the deadline, or when the
        // store stops; a timeout is not reported.
        long before = flushes.get();
        flushRequested = true;
        while (System.currentTimeMillis() < deadline && running) {
            if (flushes.get() > before) {
                break;
            }
            Thread.sleep(5);
        }
    }

    final AtomicLong flushes = new AtomicLong();

    /**
     * Apply changed settings without a restart. Only flush timing, sync policy, retention and
     * bounds take effect live; data dir, node, and backend changes need a re-open.
     */
    public void reconfigure(StoreConfig c) {
        // Starts from the current settings so node, data dir and backend stay as opened; the
        // volatile swap publishes all changes at once.
        StoreConfig n = cfg.clone();
        n.flushSeconds = c.flushSeconds;
        n.flushRows = c.flushRows;
        n.sync = c.sync;
        n.detailDays = c.detailDays;
        // Copies, so later changes by the caller do not reach the live config.
        n.detailDaysByStream = new LinkedHashMap<>(c.detailDaysByStream);
        n.rollupDays = c.rollupDays;
        n.queryTimeoutSeconds = c.queryTimeoutSeconds;
        n.maxGroups = c.maxGroups;
        n.internalNets = new ArrayList<>(c.internalNets);
        n.readOtherNodes = c.readOtherNodes;
        n.sqlJournalMaxMb = c.sqlJournalMaxMb;
        n.log = c.log;
        cfg = n;
    }

    /** Orderly shutdown: stop producers, drain the queue, final flush. */
    public void close() {
        // A second close, or close after kill, does nothing.
        if (!running) {
            return;
        }
        // stopping comes first: offer rejects new events, and the writer drains the queue and runs
        // its final flush before the join returns.
        stopping = true;
        try {
            if (writer != null) {
                writer.join(30000);
            }
        } catch (InterruptedException ie) {
            // best effort
        }
        // Cleared only after the writer, so the flusher still serves its final job; the notify
        // wakes it to exit.
        running = false;
        synchronized (flushLock) {
            flushLock.notifyAll();
        }
        try {
            if (flusher != null) {
                flusher.join(30000);
            }
        } catch (InterruptedException ie) {
            // best effort
        }
        if (maintenance != null) {
            // Interrupted to cut its 5-second sleep short.
            maintenance.interrupt();
        }
        try {
            if (maintenance != null) {
                maintenance.join(30000);
            }
        } catch (InterruptedException ie) {
            // best effort
        }
        // Backends close after the threads have been joined.
        if (sql != null) {
            sql.close();
        }
        engine.close();
        files.close();
    }

    /**
     * Abandon threads immediately, like a crash. Already written data is durable in the
     * journal, everything else is recovered from it at the next open.
     */
    public void kill() {
        // running false first lets the flusher exit as soon as no job is pending; the writer
        // returns on the interrupt without a final flush or closing the journal.
        running = false;
        stopping = true;
        if (writer != null) {
            writer.interrupt();
        }
        if (maintenance != null) {
            maintenance.interrupt();
        }
        synchronized (flushLock) {
            flushLock.notifyAll();
        }
        try {
            if (writer != null) {
                writer.join(5000);
            }
            if (flusher != null) {
                flusher.join(5000);
            }
            if (maintenance != null) {
                maintenance.join(5000);
            }
        } catch (InterruptedException ie) {
            // best effort
        }
        if (sql != null) {
            sql.close();
        }
        engine.close();
        files.close();
    }

    // MARK: - Queries

    /** Start a streaming query. */
    public QueryHandle query(Query q, ResultSink sink) {
        return engine.start(q, sink);
    }

    /** Run a bounded query and collect the result rows. */
    public QueryResult run(Query q) throws IOException {
        return engine.run(q);
    }

    // MARK: - Ingest

    /** Open a bulk-import session. */
    public ImportSession openImport() {
        return new ImportSession(this);
    }

    // MARK: - Health

    public StoreHealth health() {
        StoreHealth h = new StoreHealth();
        h.running = running && !stopping;
        h.backend = cfg.backend;
        h.node = cfg.node;
        h.queued = queue.size();
        h.written = written.get();
        h.dropped = dropped.get();
        synchronized (dropReasons) {
            for (Map.Entry<String, AtomicLong> e : dropReasons.entrySet()) {
                h.dropReasons.put(e.getKey(), e.getValue().get());
            }
        }
        h.lastFlush = lastFlush;
        h.lastSeal = lastSeal;
        h.watermark = files.catalog().watermark;
        synchronized (journal) {
            h.journalBytes = journal.bytes();
            h.journalFiles = journal.files();
        }
        h.memRows = mem.size();
        h.diskFree = cfg.root.getUsableSpace();
        if (cfg.fileBackend()) {
            h.streams = files.usage();
        }
        h.runningQueries = engine.running();
        if (sql != null) {
            sql.health(h);
        }
        h.lastError = lastError;
        h.lastErrorTime = lastErrorTime;
        h.nodes.putAll(engine.nodes());
        // problems worth attention
        if (h.dropped > 0) {
            h.problems.add(h.dropped + " events dropped since start");
        }
        // Reports the last error only if it happened within the last hour; the initial
        // lastErrorTime of 0 never qualifies.
        if (lastErrorTime > System.currentTimeMillis() - 3600_000) {
            h.problems.add(lastError);
        }
        // 1 GB here is 1024 * 1024 * 1024 bytes.
        if (h.diskFree < 1024L * 1024 * 1024) {
            h.problems.add("less than 1 GB free on the store's disk");
        }
        return h;
    }
}
