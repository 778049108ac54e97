/*
 * Keeps rolling upload and download totals (bytes and file counts) in minute and hour buckets for
 * each user-with-group key and each IP key. It also keeps a per-user download count and per-user
 * time fences that hide buckets from totals. event() feeds qualifying file events in; amount()
 * sums the buckets from a window start while skipping fenced buckets; reset() adds a fence;
 * prune() drops expired buckets and fences. state() writes everything in one order (version, saved
 * time, buckets, downloads, fences), and restore() must read it back in that same order.
 */
package branevik.activity;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.FlushListener;
import com.branevik.utils.activity.Schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Incremental upload / download totals per user and per IP, used for quota
 * and download-count checks without querying the store. Built from events as
 * they are handed off, restored from saved state, and filled by a recovery
 * replay while nothing has been restored or counted yet.
 * <p>
 * Minute buckets expire after 25 hours, hour buckets after 31 days. Person
 * resets are soft: a time fence that excludes buckets from the totals.
 */
public class ActivityCounters implements FlushListener {
    /**
     * Millisecond lengths of a minute, an hour and a day; bucket keys are timestamps floored to
     * MIN or HOUR.
     */
    static final long MIN = 60000L, HOUR = 3600000L, DAY = 86400000L;

    /**
     * restore() and savedAt() treat any state whose first int differs from this value as unknown.
     */
    static final int VERSION = 1;

    /**
     * The two bucket maps for one key are guarded by the Buckets monitor, and state() takes the
     * same monitor while writing them.
     */
    static final class Buckets {
        // bucket time -> [up_bytes, up_files, down_bytes, down_files]
        final TreeMap<Long, long[]> minutes = new TreeMap<Long, long[]>();
        final TreeMap<Long, long[]> hours = new TreeMap<Long, long[]>();

        synchronized void add(long ts, boolean upload, long bytes) {
            // Example: ts 125000 floors to minute key 120000 and hour key 0; every event updates
            // both maps so either window can be answered.
            long[] m = minutes.computeIfAbsent(ts - Math.floorMod(ts, MIN), k -> new long[4]);
            long[] h = hours.computeIfAbsent(ts - Math.floorMod(ts, HOUR), k -> new long[4]);
            // Slots 0 and 1 hold upload bytes and files, slots 2 and 3 hold download bytes and
            // files.
            int i = upload ? 0 : 2;
            m[i] += bytes;
            m[i + 1] += 1;
            h[i] += bytes;
            h[i + 1] += 1;
        }

        /**
         * Adds slot i of every bucket whose key is at least from; tailMap is inclusive, so the
         * bucket that starts exactly at the window start counts. A bucket inside any ignore window
         * is skipped whole.
         */
        synchronized long sum(long from, boolean upload, boolean files, boolean useHours, List<long[]> ignore) {
            int i = (upload ? 0 : 2) + (files ? 1 : 0);
            long n = 0;
            for (Map.Entry<Long, long[]> en : (useHours ? hours : minutes).tailMap(from).entrySet()) {
                long b = en.getKey();
                if (ignored(b, ignore)) continue;
                n += en.getValue()[i];
            }
            return n;
        }

        // keep only what the 24 h / 30 d windows can ask about (25 h / 31 d)
        synchronized boolean prune(long now) {
            // headMap is exclusive, so a bucket exactly at the cutoff survives; returning true
            // lets prune(now) drop the whole key.
            minutes.headMap(now - 25L * HOUR).clear();
            hours.headMap(now - 31L * DAY).clear();
            return minutes.isEmpty() && hours.isEmpty();
        }
    }

    /**
     * Keys come from userKey or ipKey, whose "u" and "i" prefixes keep user and IP entries apart
     * in one map.
     */
    final ConcurrentHashMap<String, Buckets> keys = new ConcurrentHashMap<String, Buckets>();
    /**
     * Keyed by the lower-cased user name alone, without group; each value is a one-element
     * counter.
     */
    final ConcurrentHashMap<String, long[]> downloads = new ConcurrentHashMap<String, long[]>();
    // per person: [from, to] windows to ignore
    final ConcurrentHashMap<String, List<long[]>> ignores = new ConcurrentHashMap<String, List<long[]>>();

    volatile boolean fresh = true;

    /**
     * Both ends are inclusive: a bucket whose key equals w[0] or w[1] is excluded.
     */
    static boolean ignored(long bucket, List<long[]> ignore) {
        if (ignore == null) return false;

        for (long[] w : ignore)
            if (bucket >= w[0] && bucket <= w[1]) return true;

        return false;
    }

    static String userKey(String group, String user) {
        // Group and user are lower-cased with the root locale so lookups ignore case; null becomes
        // empty and a tab separates the fields.
        return "u\t" + (group == null ? "" : group.toLowerCase(Locale.ROOT)) + "\t" + (user == null ? "" : user.toLowerCase(Locale.ROOT));
    }

    static String ipKey(String ip) { return "i\t" + (ip == null ? "" : ip); }

    /**
     * Only FILE-stream uploads, and downloads whose outcome is not "fail", count; JOB-protocol
     * transfers never do.
     */
    public static boolean counts(ActivityEvent e) {
        if (e.stream != Schema.FILE) return false;

        // job transfers are not counted
        if ("JOB".equals(e.getString(Schema.PROTOCOL))) return false;

        String action = e.getString(Schema.ACTION);

        if (action.equals("upload")) return true;

        return action.equals("download") && !"fail".equals(e.getString(Schema.OUTCOME));
    }

    public String name() { return "quota"; }

    public void event(ActivityEvent e) {
        if (!counts(e)) return;

        boolean up = e.getString(Schema.ACTION).equals("upload");
        // Negative byte counts are clamped to 0, but the file count still goes up by one.
        long bytes = Math.max(0, e.getLong(Schema.BYTES));
        String user = e.getString(Schema.USER);

        // compute runs the add inside the map's atomic per-key update, so prune()'s
        // computeIfPresent cannot remove these Buckets between the lookup and the add.
        keys.compute(userKey(e.getString(Schema.CONN_GROUP), user), (k, b) -> { if (b == null) b = new Buckets(); b.add(e.ts, up, bytes); return b; });
        keys.compute(ipKey(e.getString(Schema.IP)), (k, b) -> { if (b == null) b = new Buckets(); b.add(e.ts, up, bytes); return b; });

        // Users with an empty name get no download count.
        if (!up && !user.isEmpty()) downloads.computeIfAbsent(user.toLowerCase(Locale.ROOT), k -> new long[1])[0] += 1;

        // Once any event is counted, wantsRecovery() returns false.
        fresh = false;
    }

    public boolean wantsRecovery() { return fresh; }

    public byte[] state() {
        try {
            // Pruning first keeps expired buckets out of the saved bytes.
            prune(System.currentTimeMillis());

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            out.writeInt(VERSION);
            out.writeLong(System.currentTimeMillis()); // saved_at
            // The entry snapshot makes the written count match the number of entries written after
            // it.
            List<Map.Entry<String, Buckets>> snap = new ArrayList<Map.Entry<String, Buckets>>(keys.entrySet());
            out.writeInt(snap.size());

            for (Map.Entry<String, Buckets> en : snap) {
                out.writeUTF(en.getKey());
                Buckets bk = en.getValue();

                synchronized (bk) {
                    writeMap(out, bk.minutes);
                    writeMap(out, bk.hours);
                }
            }

            List<Map.Entry<String, long[]>> snapDownloads = new ArrayList<Map.Entry<String, long[]>>(downloads.entrySet());
            out.writeInt(snapDownloads.size());
            for (Map.Entry<String, long[]> en : snapDownloads) {
                out.writeUTF(en.getKey());
                out.writeLong(en.getValue()[0]);
            }

            // soft-reset fences
            out.writeInt(ignores.size());
            // Each fence list is written under its own lock as a count followed by from/to pairs.
            for (Map.Entry<String, List<long[]>> en : ignores.entrySet()) {
                out.writeUTF(en.getKey());
                List<long[]> l = en.getValue();

                synchronized (l) {
                    out.writeInt(l.size());
                    for (long[] w : l) {
                        out.writeLong(w[0]);
                        out.writeLong(w[1]);
                    }
                }
            }

            out.flush();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Layout: entry count, then each bucket key followed by its four longs; readMap reads exactly
     * four, so the arrays must stay length 4.
     */
    static void writeMap(DataOutputStream out, TreeMap<Long, long[]> m) throws IOException {
        out.writeInt(m.size());
        for (Map.Entry<Long, long[]> en : m.entrySet()) {
            out.writeLong(en.getKey());
            for (long v : en.getValue())
                out.writeLong(v);
        }
    }

    static void readMap(DataInputStream in, TreeMap<Long, long[]> m) throws IOException {
        int n = in.readInt();
        for (int x = 0; x < n; x++) {
            long k = in.readLong();
            long[] v = new long[4];
            for (int i = 0; i < 4; i++)
                v[i] = in.readLong();

            m.put(k, v);
        }
    }

    /** saved_at of a state file, 0 when it is unreadable */
    static long savedAt(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));

            // A version mismatch returns 0, the same as an unreadable file.
            if (in.readInt() != VERSION) return 0;

            return in.readLong();
        } catch (IOException e) {
            return 0;
        }
    }

    /** an unknown version is ignored; a damaged file throws */
    public void restore(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));

            // An unknown version returns before anything is cleared, so the current counters
            // survive.
            if (in.readInt() != VERSION) return;

            in.readLong(); // saved_at

            // The clearing happens after the version check; an IOException past this point leaves
            // the maps partly filled and then throws.
            keys.clear();
            downloads.clear();
            ignores.clear();

            int n = in.readInt();
            for (int x = 0; x < n; x++) {
                String k = in.readUTF();
                Buckets b = new Buckets();

                readMap(in, b.minutes);
                readMap(in, b.hours);
                keys.put(k, b);
            }

            n = in.readInt();
            for (int x = 0; x < n; x++) {
                String k = in.readUTF();
                downloads.put(k, new long[] { in.readLong() });
            }

            n = in.readInt();
            for (int x = 0; x < n; x++) {
                String k = in.readUTF();
                int m = in.readInt();
                List<long[]> l = new ArrayList<long[]>();

                for (int i = 0; i < m; i++)
                    l.add(new long[] { in.readLong(), in.readLong() });

                ignores.put(k, l);
            }

            // A successful restore makes wantsRecovery() return false.
            fresh = false;
        } catch (IOException e) {
            throw new IllegalStateException("damaged quota state: " + e);
        }
    }

    /**
     * Rolling total for one key, either the user (with group) or the IP.
     * 30 days uses hour buckets, 24 hours minute buckets.
     */
    public long amount(String group, String user, String ip, boolean byIp, boolean upload, boolean month, boolean files) {
        long now = System.currentTimeMillis();
        Buckets b = keys.get(byIp ? ipKey(ip) : userKey(group, user));

        if (b == null) return 0;

        // Fences are looked up by user alone even when byIp is true. The list is copied under its
        // lock so that sum iterates a stable list.
        List<long[]> ig = ignores.get(user == null ? "" : user.toLowerCase(Locale.ROOT));
        if (ig != null) {
            synchronized (ig) {
                ig = new ArrayList<long[]>(ig);
            }
        }

        // The start is floored to the hour. Example: if now − 30 d is 5400000 ms, floorMod gives
        // 1800000 and the start is 3600000, so the bucket at 0 is left out.
        if (month)
            return b.sum(now - 30L * DAY - Math.floorMod(now - 30L * DAY, HOUR), upload, files, true, ig);

        // Same as the month case, floored to the minute: if now − DAY is 150000, the start is
        // 120000 and the minute bucket at 120000 is included.
        return b.sum(now - DAY - Math.floorMod(now - DAY, MIN), upload, files, false, ig);
    }

    /** counted downloads for one person */
    public long downloads(String user) {
        long[] v = downloads.get(user == null ? "" : user.toLowerCase(Locale.ROOT));
        return v == null ? 0 : v[0];
    }

    /** soft reset: exclude the last durationDays (plus one hour) up to now from totals */
    public void reset(String user, long durationDays) {
        long now = System.currentTimeMillis();
        ignores.compute(user == null ? "" : user.toLowerCase(Locale.ROOT), (k, l) -> {
            if (l == null) l = new ArrayList<long[]>();

            synchronized (l) {
                // The fence spans durationDays days plus one hour back to now; durationDays 1
                // gives [now − 25 h, now]. A negative duration clamps to 0, leaving only the last
                // hour, and buckets after now stay counted.
                l.add(new long[] { now - Math.max(0, durationDays) * DAY - HOUR, now });
            }
            return l;
        });

        fresh = false;
    }

    /** bound memory and the state file to the longest window */
    public void prune(long now) {
        // Each key goes through computeIfPresent, so a Buckets that prunes to empty returns null
        // and is removed atomically against event()'s compute.
        Iterator<Map.Entry<String, Buckets>> it = keys.entrySet().iterator();

        while (it.hasNext())
            keys.computeIfPresent(it.next().getKey(), (k, b) -> b.prune(now) ? null : b);

        // fences older than the longest window can never matter again
        Iterator<Map.Entry<String, List<long[]>>> it1 = ignores.entrySet().iterator();

        while (it1.hasNext()) {
            ignores.computeIfPresent(it1.next().getKey(), (k, l) -> {
                synchronized (l) {
                    // A fence that ended more than 31 days ago lies before every hour bucket that
                    // prune keeps.
                    l.removeIf(w -> w[1] < now - 31L * DAY);

                    return l.isEmpty() ? null : l;
                }
            });
        }
    }

    /**
     * Counts user and IP keys together.
     */
    public int size() { return keys.size(); }
}
