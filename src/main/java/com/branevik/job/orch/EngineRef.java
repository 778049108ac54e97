package com.branevik.job.orch;

import com.branevik.job.link.BulkIn;
import com.branevik.job.link.BulkOut;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.EventIn;
import com.branevik.job.link.Values;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One engine's standing: who it is, its live connection (the event stream
 * and the call channel), the freshest beat and hello it sent, and a short
 * memory of what happened to it. Entries start offline.
 */
public final class EngineRef {
    /**
     * The values EngineRef.state takes.
     */
    public static final String ONLINE = "online", NOT_ANSWERING = "not answering",
                               DRAINING = "draining", OFFLINE = "offline";

    public final String id;

    /** What this engine is called when shown to a person. */
    public volatile String name;
    final byte[] key;
    public volatile boolean local = false;
    /** This engine reaches us over TLS. */
    public volatile boolean over_tls = false;

    /** bulk-data connections this engine keeps open */
    volatile BulkIn bulk_in = null;
    volatile BulkOut bulk_out = null;

    // Bulk done notices: id -> the received file, or Boolean.FALSE when none came.
    final java.util.concurrent.ConcurrentHashMap<Long, Object> bulk_done =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Boolean.FALSE still records a notice, so a waiter stops waiting even when no file came.
     */
    void bulkDone(long id, File f) {
        synchronized (bulk_done) {
            bulk_done.put(id, f == null ? Boolean.FALSE : f);
            bulk_done.notifyAll();
        }
    }
    /** Wait for the done notice of a bulk transfer until the deadline; null if no file came. */
    File waitBulk(long id, long until) throws InterruptedException {
        synchronized (bulk_done) {
            while (!bulk_done.containsKey(id) && System.currentTimeMillis() < until) bulk_done.wait(500);
            // Removing the entry consumes each notice once. A timeout and a FALSE notice both give
            // null.
            Object o = bulk_done.remove(id);
            return o instanceof File ? (File) o : null;
        }
    }

    /** Comma-separated labels set by a person. */
    public volatile String labels = "";
    /** key -> stamp of the state last applied on this engine. */
    final java.util.concurrent.ConcurrentHashMap<String, Long> state_applied =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Who set this engine's limits. */
    public volatile String owner = "";
    /** The limits themselves: comma-separated "resource=number" entries. */
    public volatile String limits = "";

    /** The limits as resource -> value; entries without a name before '=' are skipped. */
    public LinkedHashMap limitMap() {
        LinkedHashMap m = new LinkedHashMap();
        // Empty limits split to one empty part, which has no '=' and yields an empty map. "=5" is
        // skipped because at is 0.
        for (String part : limits.split(",")) {
            int at = part.indexOf('=');
            if (at > 0) m.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
        }
        return m;
    }

    /** the single connection to this engine - null between lives */
    volatile Connection conn = null;
    volatile boolean welcomed = false;
    EventIn events;                           // the event stream
    CallServer calls;                         // the call channel

    public volatile String state = OFFLINE;
    public volatile Map beat = new LinkedHashMap<>();   // last beat processed
    /** The hello exactly as the engine announced it. */
    public volatile Map hello = new LinkedHashMap<>();
    public volatile long last_heard = 0;
    /** When this engine was retired as gone (0 while it is alive), and why. */
    public volatile long gone_at = 0;
    public volatile String gone_why = "";
    /** Non-empty while this engine runs without the FIPS policy that is required. */
    public volatile String fips_refused = "";
    volatile long fips_refused_logged = 0;
    public volatile boolean draining = false;
    /** runs still inside this engine */
    final Set<String> runs = ConcurrentHashMap.newKeySet();
    volatile Process process = null;  // the runner process, when it was started here
    /** Lost runs already counted, so the same run is not counted twice. */
    final java.util.concurrent.ConcurrentHashMap<String, String> pending_lost =
        new java.util.concurrent.ConcurrentHashMap<>();
    volatile long pending_until_gen = 0;
    volatile long pending_until_n = 0;
    volatile long pending_since = 0;
    public volatile long deaths = 0;
    final ArrayList<Long> shared_deaths = new ArrayList<>();
    public volatile long own_mode_until = 0;  // while > now, no shared runners on this engine
    volatile long no_room_until = 0;          // it answered with no room
    /** Recent things that happened to this engine, at most 100. */
    public final java.util.ArrayList<Map> happened = new java.util.ArrayList<>();

    EngineRef(String id, String name, byte[] key) { this.id = id; this.name = name; this.key = key; }

    /** True when every comma-separated label in want is among this engine's
     *  own labels or the labels its hello announced (case-insensitive). */
    public boolean hasLabels(String want) {
        HashSet<String> have = new HashSet<>();
        // Blank labels are dropped and the rest lowercased, so matching ignores case.
        for (String l : labels.split(",")) if (!l.trim().equals("")) have.add(l.trim().toLowerCase());
        for (Object l : Values.list(hello, "labels")) if (!String.valueOf(l).trim().equals("")) have.add(String.valueOf(l).trim().toLowerCase());
        // Blank wanted labels are ignored, so an empty want is always satisfied.
        for (String w : want.split(","))
            if (!w.trim().equals("") && !have.contains(w.trim().toLowerCase())) return false;
        return true;
    }

    public boolean exclusive() { return hasLabels("exclusive"); }
    /** Whether this engine may take shared work: connected, welcomed, not
     *  draining, and its last reported capacity says shared_ready. */
    public boolean ready() {
        // conn is read once, so a concurrent reset to null cannot slip between the checks.
        Connection c = conn;
        if (c == null || !c.isOpen() || !welcomed || draining) return false;
        // Until the first beat arrives, the capacity announced in the hello stands in.
        Map cap = Values.map(beat.isEmpty() ? hello : beat, "capacity");
        return Values.b(cap, "shared_ready") && !Values.b(cap, "draining");
    }

    public Map capacity() { return Values.map(beat.isEmpty() ? hello : beat, "capacity"); }

    // hour = the last 360 samples as they arrived; day = the worst of each 5 minutes, the last 288.
    final ArrayDeque<long[]> hour = new ArrayDeque<>();   // [when, heap_held_mb, heap_max_mb, gc_share, runs]
    final ArrayDeque<long[]> day = new ArrayDeque<>();
    long[] day_now = null;

    /** One health sample from the latest beat. */
    synchronized void sample(long now) {
        long held = 0, max = 0, gc = 0;
        // A beat without runners adds no sample and does not advance the open 5-minute bucket.
        if (Values.list(beat, "runners").isEmpty()) return;
        for (Object o : Values.list(beat, "runners")) {
            if (!(o instanceof Map)) continue;
            Map r = (Map) o;
            // heap_held falls back to heap_used when a runner does not report it.
            held += Values.n(r, "heap_held", Values.n(r, "heap_used", 0));
            max += Values.n(r, "heap_max", 0);
            // Heap sizes add up across runners, but the GC share is the worst single runner's.
            gc = Math.max(gc, Values.n(r, "gc_share", 0));
        }
        // Bytes to MB truncates: 3,000,000 bytes give 2 MB.
        long[] s = { now, held >> 20, max >> 20, gc, runs.size() };
        hour.addLast(s);
        while (hour.size() > 360) hour.removeFirst();
        if (day_now == null) day_now = new long[]{ now, 0, 0, 0, 0 };
        // Slot 0 holds the bucket's start time; slots 1 to 4 keep the worst value seen.
        for (int x = 1; x < 5; x++) day_now[x] = Math.max(day_now[x], s[x]);
        // A bucket closes once a sample lands 300,000 ms after it opened; 288 buckets span 24
        // hours of 5-minute buckets.
        if (now - day_now[0] >= 300_000) {
            day.addLast(day_now); while (day.size() > 288) day.removeFirst(); day_now = null;
        }
    }

    /** The sample history. Each entry: "ms:heap_held_mb:heap_max_mb:gc_share:runs". */
    public synchronized Map history() {
        ArrayList h = new ArrayList(), d = new ArrayList();
        for (long[] s : hour) h.add(s[0] + ":" + s[1] + ":" + s[2] + ":" + s[3] + ":" + s[4]);
        for (long[] s : day) d.add(s[0] + ":" + s[1] + ":" + s[2] + ":" + s[3] + ":" + s[4]);
        // The still-open bucket is shown too, so the day view includes the last few minutes.
        if (day_now != null) d.add(day_now[0] + ":" + day_now[1] + ":" + day_now[2] + ":" + day_now[3] + ":" + day_now[4]);
        return Values.of("hour", h, "day", d);
    }

    /** Record something that happened to this engine; only the most recent 100 are kept. */
    synchronized void happened(String what, Map details) {
        // The caller's details are copied, never changed; null becomes empty.
        LinkedHashMap m = new LinkedHashMap(details == null ? new LinkedHashMap() : details);
        m.put("what", what); m.put("time", System.currentTimeMillis());
        happened.add(m);
        // Removing index 0 drops the oldest entry.
        if (happened.size() > 100) happened.remove(0);
    }

    public synchronized LinkedHashMap view() {
        LinkedHashMap m = Values.of("id", id, "name", name, "local", local, "state", state,
            "draining", draining, "last_heard", last_heard, "runs", (long)runs.size(),
            "deaths", deaths);
        // A past own-mode deadline is left out.
        if (own_mode_until > System.currentTimeMillis()) m.put("own_mode_until", own_mode_until);
        m.put("hello", hello);
        m.put("beat", beat);
        if (!fips_refused.equals("")) m.put("fips_refused", fips_refused);
        // A copy, so the returned list does not change as more happens.
        m.put("happened", new ArrayList(happened));
        return m;
    }

    List runners() { return Values.list(beat, "runners"); }
}
