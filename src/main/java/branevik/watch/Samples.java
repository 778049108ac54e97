/*
 * Samples server statistics once per tick into minute rings and per-hour accumulators, and learns
 * for each hour of the week a short history of hourly averages to judge new values against. tick()
 * is the entry point: it reads each metric, stores it in the minute rings, and folds it into the
 * current hour. When the hour changes, closeHour() moves the finished hour into the hour-of-week
 * and floor series. The same tick then runs the anomaly, forecast and stall checks that the
 * settings enable. Persistent data lives in one lazily loaded Properties map, which is written to
 * samples.XML with the minute rings at most every five minutes; flag windows and stall counters
 * stay in memory only.
 */
package branevik.watch;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONObject;

import branevik.ai.AiThreads;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** Samples the server every tick and keeps hour-of-week history to compare against. */
public class Samples {

    /** key, expression, anomaly side, minimum absolute jump, label. The jump for
     *  heap is a fraction of its ceiling instead, see checkMetrics. */
    static final Object[][] METRICS = {
            {"sessions", "logged_in_users", "both", 5.0, "Sessions logged in"},
            {"transfers", "incoming_transfers+outgoing_transfers", "high", 3.0, "Transfers running"},
            {"in_bps", "current_upload_speed*1024", "both", 1024.0 * 1024, "Upload speed (bytes/s)"},
            {"out_bps", "current_download_speed*1024", "both", 1024.0 * 1024, "Download speed (bytes/s)"},
            {"heap", "ram_used", "high", 0.0, "Heap used (bytes)"},
            {"threads", "thread_pool_busy", "high", 10.0, "Busy threads"},
            {"cpu", "server_cpu", "high", 15.0, "Server CPU (%)"},
            {"open_files", "open_files", "high", 200.0, "Open files"},
            {"jobs", "running_tasks", "high", 3.0, "Jobs running"}
    };

    /** The series whose hourly minimum is kept for trend fitting. */
    static final String[] FLOORS = {"disk_free", "heap", "open_files", "threads"};
    /**
     * Size of each minute ring: one slot per tick, so at one tick a minute it holds the last three
     * hours.
     */
    static final int MINUTES = 180;
    /**
     * Hourly averages kept per metric and hour-of-week slot; older entries are dropped first.
     */
    static final int WEEKS = 8;

    /**
     * Lazily loaded by state(). It holds "since", "hour", the "acc.", "how." and "floor." series,
     * and the "min." ring copies written by saveMinutes.
     */
    static Properties state = null;
    static final Properties minutes = new Properties();  /** key -> ring of MINUTES values. */
    /**
     * Timestamp of each ring slot, parallel to every ring in minutes; 0 marks a slot never
     * written, which recent() skips.
     */
    static long[] minuteTimes = new long[MINUTES];
    /**
     * Index the next tick writes to, which is also the oldest slot once the ring has wrapped.
     */
    static int minuteNext = 0;
    static final Properties flags = new Properties();   /** anomaly persistence windows. */
    static long lastSave = 0;
    /**
     * Consecutive ticks with the busy-but-idle pattern; any tick without it resets the count to 0.
     */
    static int stallMinutes = 0;
    /**
     * Consecutive ticks with the thread pool at 95% or more of its size.
     */
    static int poolMinutes = 0;

    /** Tests drive the engine from a canned map and a fixed clock. */
    static Properties test_values = null;
    static long test_now = 0;

    /**
     * A positive test_now pins the clock; 0 falls back to wall time.
     */
    static long now() {
        return test_now > 0 ? test_now : System.currentTimeMillis();
    }

    /**
     * Loads the store only once; after reset() the next call reads it again. A first load with no
     * "since" starts the learning clock now, and the minute rings are rebuilt from the "min."
     * entries.
     */
    static synchronized Properties state() {
        if (state == null) {
            Object o = WatchStore.read("samples.XML");
            state = (o instanceof Properties) ? (Properties) o : new Properties();
            if (state.getProperty("since", "").equals(""))
                state.put("since", String.valueOf(now()));
            restoreMinutes();
        }
        return state;
    }

    /** Reads a server stat as a number; a missing or unparseable value counts as 0. */
    static double si(String key) {
        // Under test the canned value is parsed directly, without the try below.
        if (test_values != null)
            return Double.parseDouble(test_values.getProperty(key, "0"));
        try {
            String v = ServerStatus.siSG(key);
            if (v == null || v.trim().equals(""))
                return 0;
            return Double.parseDouble(v.trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Evaluates a METRICS expression: parts joined by '+' are summed, then multiplied by the
     * number after '*'. For example "current_upload_speed*1024" with a stat of 50 gives 51200. A
     * '*' in the first position is not treated as a multiplier.
     */
    static double value(String spec) {
        double mult = 1;
        if (spec.indexOf('*') > 0) {
            mult = Double.parseDouble(spec.substring(spec.indexOf('*') + 1));
            spec = spec.substring(0, spec.indexOf('*'));
        }
        double sum = 0;
        for (String part : spec.split("\\+"))
            sum += si(part);
        return sum * mult;
    }

    /**
     * Usable bytes on the file system that holds the working directory; any failure reads as 0.
     */
    static double diskFree() {
        if (test_values != null)
            return Double.parseDouble(test_values.getProperty("disk_free", "0"));
        try {
            return (double) new File(".").getUsableSpace();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Hour-of-week index from 0 to 167 in local time, with Sunday first. For example Monday 14:00
     * gives (2-1)*24+14 = 38.
     */
    static int slot(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return (c.get(Calendar.DAY_OF_WEEK) - 1) * 24 + c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Whole hours since the epoch; this number is stored as the hour in every history entry and
     * turned back into millis for slot().
     */
    static long hourOf(long t) {
        return t / (60L * 60 * 1000);
    }

    /**
     * Must run once per sampling interval: the rings, the 15-entry flag windows and the stall
     * counters all count each call as one minute.
     */
    public static synchronized void tick() {
        Properties st = state();
        long t = now();
        Properties v = new Properties();
        for (int x = 0; x < METRICS.length; x++)
            v.put(METRICS[x][0], value((String) METRICS[x][1]));
        v.put("disk_free", diskFree());
        v.put("heap_max", si("ram_max"));

        // The timestamp and every ring share the index minuteNext, which advances only after all
        // keys are written.
        minuteTimes[minuteNext] = t;
        for (Enumeration e = v.keys(); e.hasMoreElements();) {
            String k = e.nextElement().toString();
            double[] ring = (double[]) minutes.get(k);
            if (ring == null) {
                ring = new double[MINUTES];
                // NaN marks slots from before this key was first seen; recent() and saveMinutes
                // write them as empty fields.
                Arrays.fill(ring, Double.NaN);
                minutes.put(k, ring);
            }
            ring[minuteNext] = (Double) v.get(k);
        }
        minuteNext = (minuteNext + 1) % MINUTES;

        /** Accumulate sum, count and minimum for the current hour; a new hour closes the
         *  previous one into the hour-of-week history and the floor series. */
        long hour = hourOf(t);
        // "hour" is 0 only in fresh state, when there is no earlier hour to close.
        long cur = Long.parseLong(st.getProperty("hour", "0"));
        if (cur != 0 && cur != hour)
            closeHour(st, cur);
        // A new hour clears the accumulators of the sampled keys, so the first sample starts a
        // fresh sum.
        if (cur != hour) {
            st.put("hour", String.valueOf(hour));
            for (Enumeration e = v.keys(); e.hasMoreElements();)
                st.remove("acc." + e.nextElement().toString());
        }
        for (Enumeration e = v.keys(); e.hasMoreElements();) {
            String k = e.nextElement().toString();
            double x = (Double) v.get(k);
            String acc = st.getProperty("acc." + k, "");
            // With no accumulator yet, min starts at MAX_VALUE so the first sample becomes the
            // minimum.
            double sum = 0, n = 0, min = Double.MAX_VALUE;
            if (!acc.equals("")) {
                String[] a = acc.split(";");
                sum = Double.parseDouble(a[0]); n = Double.parseDouble(a[1]); min = Double.parseDouble(a[2]);
            }
            // Stored as "sum;count;min". For example, samples 12 then 8 give "12.0;1.0;12.0", then
            // "20.0;2.0;8.0".
            st.put("acc." + k, (sum + x) + ";" + (n + 1) + ";" + Math.min(min, x));
        }

        if (WatchSettings.family("metrics"))
            checkMetrics(v, t);
        if (WatchSettings.family("forecast"))
            checkForecast(v, t);
        if (WatchSettings.family("stall"))
            checkStall(v);

        // lastSave starts at 0, so the first tick saves immediately.
        if (t - lastSave > 5 * 60 * 1000) {
            save();
            lastSave = t;
        }
    }

    /** Every hour: add the hour's average to its hour-of-week history, and the hour's
     *  minimum to the floor series for the trend. */
    static void closeHour(Properties st, long hour) {
        // hour is converted back to millis so the average lands in the slot of the hour it was
        // measured in, not the current one.
        int slot = slot(hour * 60L * 60 * 1000);
        // Walks a snapshot of the keys because the loop adds "how." and "floor." entries to st
        // while it runs.
        for (Enumeration e = new Vector(st.keySet()).elements(); e.hasMoreElements();) {
            String k = e.nextElement().toString();
            if (!k.startsWith("acc."))
                continue;
            String m = k.substring(4);
            String[] a = st.getProperty(k).split(";");
            // Math.max guards a zero count; the stored count is at least 1 after any sample.
            double avg = Double.parseDouble(a[0]) / Math.max(1, Double.parseDouble(a[1]));
            double min = Double.parseDouble(a[2]);

            String key = "how." + m + "." + slot;
            Vector items = parse(st.getProperty(key, ""));
            items.addElement(new double[]{hour, avg});
            // Per slot this keeps at most WEEKS averages, one per week in which that hour was
            // closed.
            while (items.size() > WEEKS)
                items.removeElementAt(0);
            st.put(key, format(items));

            for (int f = 0; f < FLOORS.length; f++) {
                if (FLOORS[f].equals(m)) {
                    Vector fl = parse(st.getProperty("floor." + m, ""));
                    fl.addElement(new double[]{hour, min});
                    // 24 * 7 hourly minimums, so the trend fits use at most one week of floors.
                    while (fl.size() > 24 * 7)
                        fl.removeElementAt(0);
                    st.put("floor." + m, format(fl));
                }
            }
        }
    }

    /**
     * Reads "hour:value" pairs separated by ';' into double[2] entries. Items without a ':' after
     * the first character, or with unparseable numbers, are skipped silently.
     */
    static Vector parse(String s) {
        Vector v = new Vector();
        if (s == null || s.equals(""))
            return v;
        String[] items = s.split(";");
        for (int x = 0; x < items.length; x++) {
            int c = items[x].indexOf(':');
            if (c > 0) {
                try {
                    v.addElement(new double[]{Double.parseDouble(items[x].substring(0, c)), Double.parseDouble(items[x].substring(c + 1))});
                } catch (Exception e) { }
            }
        }
        return v;
    }

    /**
     * The inverse of parse: the hour is written as a whole number and the value as a double.
     */
    static String format(Vector v) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < v.size(); x++) {
            double[] d = (double[]) v.elementAt(x);
            if (sb.length() > 0)
                sb.append(';');
            sb.append(((long) d[0])).append(':').append(d[1]);
        }
        return sb.toString();
    }

    /**
     * Fractional days since "since"; for example 36 hours gives 1.5.
     */
    public static synchronized double days() {
        return (now() - Long.parseLong(state().getProperty("since", String.valueOf(now())))) / (24d * 60 * 60 * 1000);
    }

    /** Weeks of history a slot needs: the learning period in weeks, between 2 and WEEKS. */
    static int minWeeks() {
        // For example, 21 learning days need 3 weeks, 7 days still need 2, and 90 days are capped
        // at WEEKS.
        return (int) Math.max(2, Math.min(WEEKS, WatchSettings.learnDays() / 7));
    }

    public static boolean learning() {
        return days() < WatchSettings.learnDays();
    }

    /**
     * A metric is reported only when at least 10 of the last 15 minutes were far from the
     * usual value for this hour of the week, so one odd sample never files a finding.
     */
    static void checkMetrics(Properties v, long t) {
        // Reads the field directly; tick() has already loaded it through state().
        Properties st = state;
        boolean learnt = !learning();
        int slot = slot(t);
        double sigma = WatchSettings.sigma();

        for (int x = 0; x < METRICS.length; x++) {
            String m = (String) METRICS[x][0];
            double val = (Double) v.get(m);
            Vector hist = parse(st.getProperty("how." + m + "." + slot, ""));
            boolean flag = false;
            double dist = 0, med = 0;
            // No judgement during learning or while this slot has fewer than minWeeks() averages.
            // The window below still shifts in a false, so old flags age out.
            if (learnt && hist.size() >= minWeeks()) {
                double[] h = new double[hist.size()];
                for (int y = 0; y < h.length; y++)
                    h[y] = ((double[]) hist.elementAt(y))[1];
                med = Stat.median(h);
                // dist is kept signed: a "high" metric counts only when it is above the history,
                // while "both" also counts values below it.
                dist = Stat.distance(val, h);
                double floor = (Double) METRICS[x][3];
                if (m.equals("heap"))
                    floor = (Double) v.get("heap_max") * 0.10;
                boolean far = METRICS[x][2].equals("high") ? dist > sigma : Math.abs(dist) > sigma;
                // The absolute gap stops small metrics from firing: 7 sessions against a usual 3
                // is only 4 apart, below the 5 needed.
                flag = far && Math.abs(val - med) >= floor;
            }

            boolean[] f = (boolean[]) flags.get(m);
            if (f == null) {
                f = new boolean[15];
                flags.put(m, f);
            }
            // Shifts the 15-entry window one place and appends this tick's flag at the end, so the
            // array always holds the latest 15 results.
            System.arraycopy(f, 1, f, 0, 14);
            f[14] = flag;
            int count = 0;
            for (int y = 0; y < f.length; y++)
                if (f[y])
                    count++;

            if (count >= 10) {
                // Severity is from this tick's distance alone: "bad" at twice sigma or more,
                // "warn" otherwise.
                String sev = Math.abs(dist) >= sigma * 2 ? "bad" : "warn";
                // med stays 0 when no history was read, so "higher" is reported for any positive
                // value in that case.
                String dir = val > med ? "higher" : "lower";
                Properties ev = new Properties();
                ev.put("value", fmt(m, val));
                ev.put("usual", fmt(m, med));
                ev.put("distance", String.format("%.1f", dist));
                ev.put("minutes_of_15", String.valueOf(count));
                ev.put("hour_of_week", dayName(slot) + " " + (slot % 24) + ":00");
                Findings.raise("metrics", m, sev,
                        METRICS[x][4] + " far " + dir + " than usual",
                        METRICS[x][4] + " is " + fmt(m, val) + "; usually " + fmt(m, med) + " on "
                                + dayName(slot) + "s at " + (slot % 24) + ":00 ("
                                + String.format("%.1f", Math.abs(dist)) + " spreads away, " + count
                                + " of the last 15 minutes).",
                        ev, true);
            } else if (count > 0) {
                // While some but fewer than 10 of the last 15 are flagged, Findings is told the
                // metric is still there instead of a new finding being raised.
                Findings.stillThere("metrics", m);
            }
        }
    }

    static String dayName(int slot) {
        String[] d = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // slot / 24 is 0 for Sunday, matching slot(); the modulo keeps any slot in range.
        return d[(slot / 24) % 7];
    }

    /**
     * Bytes-based metrics use the short byte format, speeds add "/s", cpu gets a percent sign, and
     * all others are rounded counts.
     */
    static String fmt(String m, double v) {
        if (m.equals("heap") || m.equals("disk_free"))
            return Common.format_bytes_short2((long) v);
        if (m.endsWith("bps"))
            return Common.format_bytes_short2((long) v) + "/s";
        if (m.equals("cpu"))
            return Math.round(v) + "%";
        return String.valueOf(Math.round(v));
    }

    static void checkForecast(Properties v, long t) {
        Properties st = state;
        /** Disk: the slope over the kept days of hourly free space. Negative slope is
         *  falling free space. */
        Vector d = parse(st.getProperty("floor.disk_free", ""));
        // Needs at least a day of hourly floors before fitting.
        if (d.size() >= 24) {
            double[] line = fit(d);
            double free = (Double) v.get("disk_free");
            if (line != null && line[0] < 0 && free > 0) {
                // Hours left is free space over the hourly fall. For example, 100 GB free falling
                // 1 GB an hour gives 100 hours, 4.2 days, so "warn". Under 3 days is "bad", and 14
                // days or more raises nothing.
                double hours = free / -line[0];
                double days = hours / 24;
                String sev = days < 3 ? "bad" : days < 14 ? "warn" : null;
                // The third value from Stat.line must also exceed 0.5 before a finding is raised.
                if (sev != null && line[2] > 0.5) {
                    Properties ev = new Properties();
                    ev.put("free", fmt("disk_free", free));
                    ev.put("per_day", fmt("disk_free", -line[0] * 24));
                    ev.put("days_left", String.format("%.1f", days));
                    Findings.raise("forecast", "disk", sev,
                            "The server's disk fills up in about " + Math.max(1, Math.round(days)) + " day(s)",
                            "Free space is " + fmt("disk_free", free) + " and falls by about "
                                    + fmt("disk_free", -line[0] * 24) + " a day (fit over " + d.size() + " hours).",
                            ev, true);
                }
            }
        }

        /** Heap: the hourly minimum climbing over the last 3 days while above 70% of the
         *  maximum means something is holding on to memory. */
        double max = (Double) v.get("heap_max");
        // The last 72 hourly minimums, needing 48 of them.
        Vector h = last(parse(st.getProperty("floor.heap", "")), 24 * 3);
        if (h.size() >= 24 * 2 && max > 0) {
            double[] line = fit(h);
            double floor = ((double[]) h.lastElement())[1];
            // All three must hold: the floor rises by more than 2% of the maximum a day, the
            // latest floor is above 70% of it, and the fit value passes 0.5. For example, with an
            // 8 GB maximum, a rise of 200 MB a day passes the 2% test, about 164 MB.
            if (line != null && line[0] * 24 > max * 0.02 && floor > max * 0.7 && line[2] > 0.5) {
                Properties ev = new Properties();
                ev.put("floor", fmt("heap", floor));
                ev.put("max", fmt("heap", max));
                ev.put("per_day", fmt("heap", line[0] * 24));
                Findings.raise("forecast", "heap", "warn",
                        "Memory in use after collections keeps rising",
                        "The lowest heap use each hour rose by about " + fmt("heap", line[0] * 24)
                                + " a day for 3 days and is now " + fmt("heap", floor) + " of "
                                + fmt("heap", max) + ": a leak, or a cache that only grows.",
                        ev, true);
            }
        }

        /** Open files and busy threads whose hourly minimum keeps climbing. */
        rising(st, "open_files", 1000, 0.20, "Open files keep rising", "open files");
        // Threads need a floor of 20 and a 30% rise; open files need 1000 and 20%.
        rising(st, "threads", 20, 0.30, "Busy threads keep rising", "busy threads");
    }

    /** A floor that keeps climbing over the last 3 days and never comes down is a leak or
     *  a stuck handle. */
    static void rising(Properties st, String m, double minFloor, double minRise, String title, String words) {
        // Uses the same window as the heap check: up to 72 hours, with at least 48 required.
        Vector h = last(parse(st.getProperty("floor." + m, "")), 24 * 3);
        if (h.size() < 24 * 2)
            return;
        double[] line = fit(h);
        double first = ((double[]) h.firstElement())[1];
        double floor = ((double[]) h.lastElement())[1];
        // The rise is measured from the first to the last floor in the window. For example, 1000
        // to 1300 open files is 30%, passing the 20% needed. first > 0 keeps the division defined,
        // and this check needs a fit value above 0.6.
        if (line != null && line[0] > 0 && line[2] > 0.6 && floor >= minFloor && first > 0 && (floor - first) / first >= minRise) {
            Properties ev = new Properties();
            ev.put("floor_3_days_ago", String.valueOf(Math.round(first)));
            ev.put("floor_now", String.valueOf(Math.round(floor)));
            Findings.raise("forecast", m, "warn", title,
                    "The lowest number of " + words + " each hour rose from " + Math.round(first)
                            + " to " + Math.round(floor) + " in 3 days and does not come down.",
                    ev, true);
        }
    }

    /**
     * Returns a new Vector with at most the last n entries of v, in order; v itself is left
     * unchanged.
     */
    static Vector last(Vector v, int n) {
        Vector out = new Vector();
        for (int x = Math.max(0, v.size() - n); x < v.size(); x++)
            out.addElement(v.elementAt(x));
        return out;
    }

    /**
     * Shifts the hours so the first point is at x = 0, so line[0] is the change per hour; callers
     * multiply it by 24 for a daily rate.
     */
    static double[] fit(Vector pts) {
        double[] x = new double[pts.size()], y = new double[pts.size()];
        double h0 = ((double[]) pts.firstElement())[0];
        for (int i = 0; i < x.length; i++) {
            x[i] = ((double[]) pts.elementAt(i))[0] - h0;
            y[i] = ((double[]) pts.elementAt(i))[1];
        }
        return Stat.line(x, y);
    }

    /** CPU pegged while nothing moves, or the thread pool at 95% of its size, for 3
     *  minutes in a row: raise a finding with a thread dump. */
    static void checkStall(Properties v) {
        double cpu = (Double) v.get("cpu"), transfers = (Double) v.get("transfers");
        double bps = (Double) v.get("in_bps") + (Double) v.get("out_bps");
        // The pattern is CPU over 90% with transfers open but zero bytes moving in either
        // direction.
        stallMinutes = (cpu > 90 && transfers > 0 && bps == 0) ? stallMinutes + 1 : 0;
        double busy = (Double) v.get("threads"), maxThreads = 0;
        try {
            // If the pool size cannot be read, maxThreads stays 0 and the pool-full test is off.
            maxThreads = test_values != null ? Double.parseDouble(test_values.getProperty("max_threads", "0")) : ServerStatus.IG("max_threads");
        } catch (Throwable t) { }
        poolMinutes = (maxThreads > 0 && busy >= maxThreads * 0.95) ? poolMinutes + 1 : 0;

        if (stallMinutes < 3 && poolMinutes < 3)
            return;
        // When both counters reach 3, the busy-idle finding is the one reported.
        String key = stallMinutes >= 3 ? "busy_idle" : "pool_full";
        // An open finding is only kept alive, so repeated ticks do not take a new thread dump each
        // minute.
        if (Findings.isOpen("stall", key)) {
            Findings.stillThere("stall", key);
            return;
        }
        Properties ev = new Properties();
        ev.put("cpu", Math.round(cpu) + "%");
        ev.put("transfers", String.valueOf(Math.round(transfers)));
        ev.put("busy_threads", String.valueOf(Math.round(busy)));
        if (maxThreads > 0)
            ev.put("max_threads", String.valueOf(Math.round(maxThreads)));
        String dump = threadDump();
        if (!dump.equals(""))
            ev.put("dump", dump);
        if (key.equals("busy_idle"))
            Findings.raise("stall", key, "bad", "The server is busy and moves nothing",
                    "CPU at " + Math.round(cpu) + "% for 3 minutes with " + Math.round(transfers)
                            + " transfer(s) running and no bytes moving. A thread dump was taken.",
                    ev, true);
        else
            Findings.raise("stall", key, "bad", "The thread pool is full",
                    Math.round(busy) + " of " + Math.round(maxThreads) + " threads busy for 3 minutes. A thread dump was taken.",
                    ev, true);
    }

    /**
     * Empty under test or on any failure; otherwise the stack dump is condensed by AiThreads with
     * the limits 12 and 40.
     */
    static String threadDump() {
        if (test_values != null)
            return "";
        try {
            String raw = Common.dumpStack("AI Watch");
            return AiThreads.condense(raw, 12, 40);
        } catch (Throwable t) {
            return "";
        }
    }

    /** The last count minutes of samples as CSV, oldest first. */
    public static synchronized String recent(int count) {
        state();
        StringBuffer sb = new StringBuffer();
        sb.append("time");
        for (int x = 0; x < METRICS.length; x++)
            sb.append(',').append(METRICS[x][0]);
        sb.append(",disk_free\n");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // count is capped at the ring size, and back counts down so rows come out oldest first.
        // For example, with minuteNext 5, back 180 gives index 5, the oldest, and back 1 gives
        // index 4, the newest.
        for (int back = Math.min(count, MINUTES); back >= 1; back--) {
            int i = (minuteNext - back + MINUTES) % MINUTES;
            // A slot with time 0 was never written, so it is skipped.
            if (minuteTimes[i] == 0)
                continue;
            sb.append(f.format(new Date(minuteTimes[i])));
            for (int x = 0; x < METRICS.length; x++) {
                double[] r = (double[]) minutes.get(METRICS[x][0]);
                sb.append(',').append(r != null && !Double.isNaN(r[i]) ? String.valueOf(Math.round(r[i])) : "");
            }
            double[] r = (double[]) minutes.get("disk_free");
            sb.append(',').append(r != null && !Double.isNaN(r[i]) ? String.valueOf(Math.round(r[i])) : "");
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The kept hourly averages for the last given number of hours as CSV. Only hours
     * that still have a kept value appear.
     */
    public static synchronized String hourly(int hours) {
        Properties st = state();
        long nowHour = hourOf(now());
        StringBuffer sb = new StringBuffer("hour");
        for (int x = 0; x < METRICS.length; x++)
            sb.append(',').append(METRICS[x][0]);
        sb.append('\n');
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:00");
        // The current hour is left out because it has not been closed into the history yet.
        for (long h = nowHour - hours; h < nowHour; h++) {
            int slot = slot(h * 60L * 60 * 1000);
            StringBuffer row = new StringBuffer(f.format(new Date(h * 60L * 60 * 1000)));
            boolean any = false;
            for (int x = 0; x < METRICS.length; x++) {
                // An hour is found only while its slot still holds that exact hour, so hours older
                // than about WEEKS weeks drop out.
                Vector items = parse(st.getProperty("how." + METRICS[x][0] + "." + slot, ""));
                String val = "";
                for (int y = 0; y < items.size(); y++)
                    if ((long) ((double[]) items.elementAt(y))[0] == h) {
                        val = String.valueOf(Math.round(((double[]) items.elementAt(y))[1]));
                        any = true;
                    }
                row.append(',').append(val);
            }
            if (any)
                sb.append(row).append('\n');
        }
        return sb.toString();
    }

    /** How far the learning has gotten: days collected, and for the current hour-of-week
     *  slot how many weeks of history each metric has (a metric stays silent below the
     *  minimum week count). */
    public static synchronized JSONObject learningJson() {
        Properties st = state();
        JSONObject o = new JSONObject();
        // Days are rounded to one decimal.
        o.put("days", Math.round(days() * 10.0) / 10.0);
        o.put("learn_days", WatchSettings.learnDays());
        o.put("learning", learning());
        int slot = slot(now());
        JSONObject weeks = new JSONObject();
        for (int x = 0; x < METRICS.length; x++)
            weeks.put((String) METRICS[x][0], parse(st.getProperty("how." + METRICS[x][0] + "." + slot, "")).size());
        o.put("weeks_this_hour", weeks);
        return o;
    }

    /** The rings ride along in samples.XML as semicolon lists, oldest first, so a restart
     *  picks up where it left. */
    static void saveMinutes(Properties st) {
        StringBuffer times = new StringBuffer();
        // Writes all MINUTES slots starting at minuteNext, so the oldest comes first and unwritten
        // slots save as 0.
        for (int back = MINUTES; back >= 1; back--) {
            int i = (minuteNext - back + MINUTES) % MINUTES;
            if (times.length() > 0)
                times.append(';');
            times.append(minuteTimes[i]);
        }
        st.put("min.times", times.toString());
        for (Enumeration e = minutes.keys(); e.hasMoreElements();) {
            String k = e.nextElement().toString();
            double[] r = (double[]) minutes.get(k);
            StringBuffer sb = new StringBuffer();
            for (int back = MINUTES; back >= 1; back--) {
                int i = (minuteNext - back + MINUTES) % MINUTES;
                if (sb.length() > 0)
                    sb.append(';');
                // NaN is saved as an empty field, which restoreMinutes reads back as NaN.
                sb.append(Double.isNaN(r[i]) ? "" : String.valueOf(r[i]));
            }
            st.put("min." + k, sb.toString());
        }
    }

    /** On load, restore the rings exactly as saved: the tick then continues writing at
     *  minuteNext and overwrites the oldest slot first, so no rotation is needed. */
    static void restoreMinutes() {
        try {
            String times = state.getProperty("min.times", "");
            if (times.equals(""))
                return;
            // The -1 limit keeps trailing empty fields, so every saved slot keeps its position.
            String[] t = times.split(";", -1);
            for (int x = 0; x < t.length && x < MINUTES; x++)
                minuteTimes[x] = t[x].equals("") ? 0 : Long.parseLong(t[x]);
            for (Enumeration e = state.keys(); e.hasMoreElements();) {
                String k = e.nextElement().toString();
                if (!k.startsWith("min.") || k.equals("min.times"))
                    continue;
                String[] vals = state.getProperty(k).split(";", -1);
                double[] r = new double[MINUTES];
                for (int x = 0; x < MINUTES; x++)
                    r[x] = (x < vals.length && !vals[x].equals("")) ? Double.parseDouble(vals[x]) : Double.NaN;
                // Restored rings are saved in oldest-first order, so index 0 holds the oldest
                // slot, which is why minuteNext is set to 0 below.
                minutes.put(k.substring(4), r);
            }
            minuteNext = 0;
        } catch (Throwable e) {
            // If parsing fails partway, the rings restored so far are kept and the failure is only
            // logged.
            Log.log("SERVER", 1, "AI Watch: minute values not restored: " + e);
        }
    }

    public static synchronized void save() {
        // Before state() has loaded anything there is nothing to write.
        if (state == null)
            return;
        saveMinutes(state);
        // Writes the minute rings into the state first, so a restart can restore them.
        WatchStore.write("samples.XML", state, "aiwatch_samples");
    }

    /**
     * Drops only the in-memory data; the next state() call reads samples.XML again. lastSave keeps
     * its value.
     */
    static synchronized void reset() {
        state = null;
        minutes.clear();
        flags.clear();
        minuteTimes = new long[MINUTES];
        minuteNext = 0;
        stallMinutes = 0;
        poolMinutes = 0;
    }
}
