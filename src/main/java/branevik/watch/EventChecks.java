/*
 * Turns activity events into findings and briefing text. Each event the listener accepts is queued
 * and taken by one daemon worker. The worker updates hourly counters and a ring of admin actions,
 * then routes the event by stream and action to checks for failed sign-ins, admin sign-ins,
 * downloads, uploads, deletes and renames, and job runs. Those checks raise or resolve findings as
 * thresholds are crossed. Per-account baselines live in one Properties store made of nested
 * section Properties; state() loads it lazily and handle() writes it once ten minutes of event
 * time have passed. The periodic checks (partnersDue, jobsDue) and the text builders read the same
 * state, and like handle() they are synchronized on the class, so they never interleave with event
 * handling.
 */
package branevik.watch;

import com.branevik.client.Common;
import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;

import branevik.activity.Activity;
import branevik.handlers.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/** Activity listeners and the per-event checks: sign-in patterns, credential-guessing
 * windows, admin sessions, exfiltration, upload patterns, mass change and job runs. Events
 * are handled on one worker thread fed by a bounded queue. */
public class EventChecks implements Activity.Listener {

    /**
     * The listener instance that start() passes to Activity.listen on each call.
     */
    static final EventChecks one = new EventChecks();
    /**
     * Bounded hand-off between event() and the worker, holding up to 20000 events; offers beyond
     * that are counted in dropped instead of blocking the publisher.
     */
    static final ArrayBlockingQueue<ActivityEvent> queue = new ArrayBlockingQueue<ActivityEvent>(20000);
    /**
     * The thread draining the queue; start() replaces it only when it is null or no longer alive.
     */
    static Thread worker = null;
    /**
     * Events refused because the queue was full; incremented only in event().
     */
    static long dropped = 0;

    // rolling windows for the spray and stuffing checks: events in the last 10 minutes,
    // keyed by account and by address (memory only, old entries pruned as they are used)
    static final HashMap<String, ArrayDeque<String[]>> byUser = new HashMap<String, ArrayDeque<String[]>>();
    /**
     * Each deque holds two-element entries of time as text plus the other side: byUser maps a
     * lower-cased account to [time, ip], and byIp maps an address to [time, lower-cased account].
     */
    static final HashMap<String, ArrayDeque<String[]>> byIp = new HashMap<String, ArrayDeque<String[]>>();
    // mass-change window: times of a session's deletes and renames
    static final HashMap<String, ArrayDeque<Long>> changes = new HashMap<String, ArrayDeque<Long>>();

    // per-account baselines, persisted (XML store)
    static Properties state = null;
    /**
     * Event time of the last write, compared in handle() with event timestamps, so the save
     * interval follows event time rather than the wall clock.
     */
    static long lastSave = 0;

    /** The clock used by the check code: the current time, or test_now when a test has
     * set it. */
    static long test_now = 0;
    /**
     * A test_now of zero or less means the real clock is used.
     */
    static long now() {
        return test_now > 0 ? test_now : System.currentTimeMillis();
    }

    /**
     * Runs on the thread that publishes the activity and only enqueues, so the publisher never
     * waits on the checks; offer returns false at once when the queue is full.
     */
    @Override
    public void event(ActivityEvent e) {
        // While the watch is disabled, events are neither queued nor counted as dropped.
        if (!WatchSettings.enabled()) return;
        if (!queue.offer(e)) dropped++;
    }

    /** Starts listening and the worker, unless the worker is already running. */
    static synchronized void start() {
        // Registers before looking at the worker, so a call made while the worker is alive still
        // registers the listener.
        Activity.listen(one);
        // A worker that has died, for example after an interrupt, is replaced by a new thread.
        if (worker != null && worker.isAlive()) return;
        // The loop ends only on interruption; any other Throwable from handle() is logged and the
        // next event is taken, so one bad event cannot stop the worker.
        worker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        ActivityEvent e = queue.take();
                        handle(e);
                    } catch (InterruptedException ie) {
                        return;
                    } catch (Throwable t) {
                        Log.log("SERVER", 1, "AI Watch: event check: " + t);
                    }
                }
            }
        }, "AI Watch events");
        // Daemon, so the worker does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Loads the store only on the first call; a missing or non-Properties result starts an empty
     * store. Sections are Properties objects stored as values of the outer Properties, which is
     * why map() casts.
     */
    static synchronized Properties state() {
        if (state == null) {
            Object o = WatchStore.read("events.XML");
            state = (o instanceof Properties) ? (Properties) o : new Properties();
            // keep a section Properties per kind so one store holds them all
            for (String k : new String[]{"admins", "places", "downloads", "uploads", "jobs"}) {
                // Seeds any missing section, including after reading a store that lacks some, so
                // map() returns a non-null section for each of these five names.
                if (!(state.get(k) instanceof Properties)) state.put(k, new Properties());
            }
        }
        return state;
    }

    /**
     * Section accessor; the name must be one of the five seeded by state() or reset(), otherwise
     * the result is null.
     */
    static Properties map(String name) {
        return (Properties) state().get(name);
    }

    /**
     * Writes nothing until state has been loaded or reset, because state stays null until then.
     */
    public static synchronized void save() {
        if (state != null) WatchStore.write("events.XML", state, "aiwatch_events");
    }

    /** The field as text ("" when absent). */
    static String s(ActivityEvent e, Col c) {
        // A null from getString becomes "", so the checks can test for absence with equals("").
        String v = e.getString(c);
        return (v == null) ? "" : v;
    }

    // ---------------------------------------------------------------- the dispatcher

    /** Event counters per hour, <stream>.<action>.<outcome> and fu:<user>/fi:<ip> for
     * failed sign-ins, kept for the last 168 hours. */
    static final LinkedHashMap<Long, Properties> hourly = new LinkedHashMap<Long, Properties>();

    /** The recent administrative events, each entry [time, user, action, command,
     * target, outcome]. */
    static final ArrayDeque<String[]> adminRing = new ArrayDeque<String[]>();

    /**
     * Caps an hour at roughly 600 distinct keys: once more than 600 are held, new keys are ignored
     * while existing ones keep counting, so a flood of distinct failing names or addresses cannot
     * grow a bucket without bound. Counts are stored as decimal text.
     */
    static void count(Properties h, String k) {
        if (h.size() > 600 && !h.containsKey(k)) return;
        h.put(k, String.valueOf(Long.parseLong(h.getProperty(k, "0")) + 1));
    }

    /**
     * The bucket is epoch milliseconds divided by 3,600,000, so t = 7,200,000 lands in hour 2.
     * When a new bucket pushes the count past 168, the first-inserted buckets are removed in
     * LinkedHashMap insertion order.
     */
    static void tally(String stream, String action, String outcome, String user, String ip, long t) {
        Long hour = t / 3600000L;
        Properties h = hourly.get(hour);
        if (h == null) {
            hourly.put(hour, h = new Properties());
            while (hourly.size() > 7 * 24) hourly.remove(hourly.keySet().iterator().next());
        }
        // The kind key looks like "auth.login.fail".
        count(h, stream + "." + action + "." + outcome);
        // Per-account and per-address failure counters are kept only for failed auth events;
        // eventsText() later splits them out by the fu: and fi: prefixes.
        if (outcome.equals("fail") && stream.equals("auth")) {
            if (!user.equals("")) count(h, "fu:" + user);
            if (!ip.equals("")) count(h, "fi:" + ip);
        }
    }

    /**
     * Runs on the worker for each queued event. An event with no timestamp (ts of zero or less) is
     * timed with now().
     */
    static synchronized void handle(ActivityEvent e) {
        String stream = e.stream.name;
        String action = s(e, Schema.ACTION);
        String outcome = s(e, Schema.OUTCOME);
        long t = (e.ts > 0) ? e.ts : now();

        // When there is no signed-in user, the attempted name is counted instead, so failed
        // sign-ins still appear under an account.
        tally(stream, action, outcome,
                s(e, Schema.USER).equals("") ? s(e, Schema.USER_TRIED) : s(e, Schema.USER),
                s(e, Schema.IP), t);
        // The ring keeps the 300 most recent admin events of any outcome, while only successful
        // ones refresh the admin baseline below.
        if (stream.equals("admin")) {
            adminRing.addLast(new String[]{String.valueOf(t), s(e, Schema.USER), action,
                    s(e, Schema.COMMAND), s(e, Schema.TARGET), outcome});
            while (adminRing.size() > 300) adminRing.pollFirst();
        }
        // Records the user as an administrator as of t; login() treats users recorded here within
        // 30 days as administrators.
        if (stream.equals("admin") && outcome.equals("ok")) admin(s(e, Schema.USER), t);

        // Sign-in events are checked only when the security family is on: failures feed the
        // spraying and stuffing windows, and successes feed the administrator checks.
        if (stream.equals("auth") && action.equals("login")) {
            String user = s(e, Schema.USER);
            if (user.equals("")) user = s(e, Schema.USER_TRIED);
            if (outcome.equals("fail")) {
                if (WatchSettings.family("security")) failure(user, s(e, Schema.IP), t);
            } else if (outcome.equals("ok")) {
                if (WatchSettings.family("security")) login(user, s(e, Schema.IP), s(e, Schema.COUNTRY), t);
            }
        }
        // File events with protocol JOB are excluded, so transfers recorded that way count toward
        // no account's downloads, uploads or changes.
        if (stream.equals("file") && outcome.equals("ok") && !s(e, Schema.PROTOCOL).equals("JOB")) {
            String user = s(e, Schema.USER);
            if (action.equalsIgnoreCase("download") && WatchSettings.family("security")) download(user, e.getLong(Schema.BYTES), t);
            if (action.equalsIgnoreCase("upload") && WatchSettings.family("partners")) upload(user, t);
            // The session id as text keys the mass-change window together with the user name.
            if ((action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("rename")) && WatchSettings.family("security"))
                change(user, String.valueOf(e.getLong(Schema.SESSION)), s(e, Schema.IP), t);
        }
        // A run counts as successful only when the outcome is exactly "ok"; the status text and
        // duration are stored or reported as given.
        if (stream.equals("job") && action.equals("run") && WatchSettings.family("jobs")) jobRun(s(e, Schema.JOB), outcome.equals("ok"), s(e, Schema.STATUS), e.getLong(Schema.DURATION_MS), t);

        // The first event with a real timestamp always triggers a save, because lastSave starts at
        // zero.
        if (t - lastSave > 10 * 60 * 1000) {
            lastSave = t;
            save();
        }
    }

    // ---------------------------------------------------------------- credential attacks

    static void prune(ArrayDeque<String[]> d, long cutoff) {
        while (!d.isEmpty() && Long.parseLong(d.peekFirst()[0]) < cutoff) d.pollFirst();
    }

    /**
     * Both checks use a 10-minute window ending at t. Spraying counts distinct addresses failing
     * against one account, and stuffing counts distinct account names failing from one address.
     * Each limit comes from a setting (default 10, bounds 2 and 100000) passed through scaled(),
     * and the finding becomes "bad" at three times the limit.
     */
    static void failure(String user, String ip, long t) {
        long cutoff = t - 10 * 60 * 1000;
        // many addresses against one account: password spraying
        if (!user.equals("")) {
            // Lower-cased, so case variants of one name share a window.
            ArrayDeque<String[]> d = byUser.get(user.toLowerCase());
            if (d == null) byUser.put(user.toLowerCase(), d = new ArrayDeque<String[]>());
            // Added before pruning; the new entry survives the prune because its time equals t,
            // which is past the cutoff. The deque is also capped at 2000 entries by dropping the
            // oldest.
            d.addLast(new String[]{String.valueOf(t), ip});
            prune(d, cutoff);
            while (d.size() > 2000) d.pollFirst();
            // An empty address still counts as one distinct value. Example with a limit of 10:
            // twelve failures from 10 addresses raise "warn", and failures from 30 addresses raise
            // "bad".
            HashSet<String> ips = new HashSet<String>();
            for (String[] x : d) ips.add(x[1]);
            long limit = WatchSettings.scaled(WatchSettings.num("ai_watch_spray_count", 10, 2, 100000));
            if (ips.size() >= limit) {
                Properties ev = new Properties();
                ev.put("user", user);
                ev.put("addresses_10_min", String.valueOf(ips.size()));
                ev.put("failures_10_min", String.valueOf(d.size()));
                ev.put("addresses", join(ips, 20));
                Findings.raise("security", "spraying:" + user.toLowerCase(), (ips.size() >= limit * 3) ? "bad" : "warn",
                        "Failed sign-ins to " + user + " from " + ips.size() + " addresses",
                        d.size() + " failed sign-ins to the account " + user + " in 10 minutes, from " + ips.size() +
                                " different addresses: password spraying or a distributed guess.", ev, false);
            }
        }
        // one address against many accounts: stuffing or a name list
        if (!ip.equals("")) {
            ArrayDeque<String[]> d = byIp.get(ip);
            if (d == null) byIp.put(ip, d = new ArrayDeque<String[]>());
            // The stuffing window stores the lower-cased name, including an empty one, but empty
            // names are left out of the distinct count below.
            d.addLast(new String[]{String.valueOf(t), user.toLowerCase()});
            prune(d, cutoff);
            while (d.size() > 2000) d.pollFirst();
            HashSet<String> users = new HashSet<String>();
            for (String[] x : d) if (!x[1].equals("")) users.add(x[1]);
            long limit = WatchSettings.scaled(WatchSettings.num("ai_watch_stuffing_count", 10, 2, 100000));
            if (users.size() >= limit) {
                Properties ev = new Properties();
                ev.put("ip", ip);
                ev.put("accounts_10_min", String.valueOf(users.size()));
                ev.put("failures_10_min", String.valueOf(d.size()));
                ev.put("accounts", join(users, 20));
                Findings.raise("security", "stuffing:" + ip, (users.size() >= limit * 3) ? "bad" : "warn",
                        "One address tried " + users.size() + " accounts",
                        ip + " failed to sign in " + d.size() + " times in 10 minutes with " + users.size() +
                                " different account names: credential stuffing or a name list.", ev, false);
            }
        }
        // keep the windows from growing without bound
        if (byUser.size() > 50000 || byIp.size() > 50000) sweepWindows(cutoff);
    }

    /**
     * Prunes every window to the cutoff and removes keys left empty. It runs only when either map
     * holds more than 50000 keys; otherwise a key's entries are pruned only when that key fails
     * again.
     */
    static void sweepWindows(long cutoff) {
        Iterator<Map.Entry<String, ArrayDeque<String[]>>> it = byUser.entrySet().iterator();
        while (it.hasNext()) {
            ArrayDeque<String[]> d = it.next().getValue();
            prune(d, cutoff);
            if (d.isEmpty()) it.remove();
        }
        Iterator<Map.Entry<String, ArrayDeque<String[]>>> it2 = byIp.entrySet().iterator();
        while (it2.hasNext()) {
            ArrayDeque<String[]> d = it2.next().getValue();
            prune(d, cutoff);
            if (d.isEmpty()) it2.remove();
        }
    }

    /**
     * Joins up to max items with ", " and appends ", ..." when more remain; 22 addresses with max
     * 20 give the first 20 then ", ...", while exactly 20 give no ellipsis. The order is the
     * collection's iteration order.
     */
    static String join(Collection<String> c, int max) {
        StringBuffer sb = new StringBuffer();
        int n = 0;
        for (String s : c) {
            if (n++ >= max) {
                sb.append(", ...");
                break;
            }
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- admin logins

    static void admin(String user, long t) {
        // Events without a user name leave the admin baseline unchanged.
        if (user.equals("")) return;
        map("admins").put(user.toLowerCase(), String.valueOf(t));
    }

    /**
     * A user is an administrator if a successful admin event was recorded within 30 days of t. The
     * 30L keeps the product, 2,592,000,000 ms, in long arithmetic, because it exceeds the int
     * range.
     */
    static boolean isAdmin(String user, long t) {
        String last = map("admins").getProperty(user.toLowerCase(), "");
        if (last.equals("")) return false;
        return (t - Long.parseLong(last)) < 30L * 24 * 3600 * 1000; // seen as admin within 30 days
    }

    /** The country if the source has one, else the /16 or /48 network. */
    static String place(String ip, String country) {
        // A country beats the address. The returned text is also the key stored in the places
        // record.
        if (!country.equals("")) return "country " + country;
        if (ip.indexOf('.') > 0) {
            String[] p = ip.split("\\.");
            if (p.length == 4) return "network " + p[0] + "." + p[1] + ".0.0/16";
        }
        if (ip.indexOf(':') > 0) {
            String[] p = ip.split(":");
            // The first three colon groups form the /48; for example, "2001:db8:1::5" gives
            // "network 2001:db8:1::/48".
            if (p.length >= 3) return "network " + p[0] + ":" + p[1] + ":" + p[2] + "::/48";
        }
        // An empty result makes login() skip the new-place check.
        return "";
    }

    /**
     * Only administrators are checked. The place check is skipped for loopback addresses and
     * unknown places, but the working-hours rule below still applies to them.
     */
    static void login(String user, String ip, String country, long t) {
        if (user.equals("") || !isAdmin(user, t)) return;
        String where = place(ip, country);
        if (!where.equals("") && !ip.startsWith("127.") && !ip.equals("::1")) {
            // the places this admin has signed in from, seen in the last 30 days
            Properties places = map("places");
            String key = user.toLowerCase();
            // The record is "place=time|place=time"; entries older than 30 days are dropped while
            // it is parsed, and items without '=' are ignored.
            String known = places.getProperty(key, "");
            Properties seen = new Properties();
            if (!known.equals("")) {
                String[] items = known.split("\\|");
                for (int x = 0; x < items.length; x++) {
                    int eq = items[x].lastIndexOf('=');
                    if (eq > 0 && (t - Long.parseLong(items[x].substring(eq + 1))) < 30L * 24 * 3600 * 1000)
                        seen.put(items[x].substring(0, eq), items[x].substring(eq + 1));
                }
            }
            // A finding needs at least one known place, so an administrator with no recent history
            // only has the place recorded. The key includes the place, giving each new place its
            // own finding.
            if (!seen.isEmpty() && !seen.containsKey(where)) {
                Properties ev = new Properties();
                ev.put("user", user);
                ev.put("ip", ip);
                ev.put("place", where);
                ev.put("known_places", join(new Vector<String>(seen.stringPropertyNames()), 10));
                Findings.raise("security", "admin_new_place:" + key + ":" + where, "warn",
                        "Administrator " + user + " signed in from a new place",
                        user + " signed in from " + ip + " (" + where +
                                "), a place not seen for this administrator in 30 days. Known: " +
                                ev.getProperty("known_places") + ".", ev, false);
            }
            // remember this place; places older than 30 days drop out
            seen.put(where, String.valueOf(t));
            // The record is rebuilt from seen, which holds only places from the last 30 days plus
            // this place with its time refreshed, so stale places are removed from the store here.
            StringBuffer sb = new StringBuffer();
            Enumeration e = seen.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                if (sb.length() > 0) sb.append('|');
                sb.append(k).append('=').append(seen.getProperty(k));
            }
            places.put(key, sb.toString());
        }
        // outside working hours (ai_watch_admin_hours=HH:MM-HH:MM, empty = no rule)
        String hours = WatchSettings.get("ai_watch_admin_hours").trim();
        // The rule applies only when the setting matches HH:MM-HH:MM; an empty or malformed value
        // disables it.
        if (hours.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            // Minute of the day in the JVM's default time zone.
            int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            String[] p = hours.split("-");
            int from = minutesOf(p[0]);
            int to = minutesOf(p[1]);
            // When from is not after to, the window lies within one day and its end is exclusive;
            // otherwise it wraps past midnight. Example for 22:00-06:00 (from 1320, to 360): 23:30
            // is minute 1410, inside; 07:00 is minute 420, outside, so a warning is raised.
            boolean inside = (from <= to) ? (m >= from && m < to) : (m >= from || m < to);
            if (!inside) {
                Properties ev = new Properties();
                ev.put("user", user);
                ev.put("ip", ip);
                ev.put("hours", hours);
                Findings.raise("security", "admin_odd_hour:" + user.toLowerCase(), "warn",
                        "Administrator " + user + " signed in outside working hours",
                        user + " signed in from " + ip + " at " +
                                new SimpleDateFormat("HH:mm").format(new Date(t)) + ", outside " + hours + ".", ev, false);
            }
        }
    }

    /**
     * For example, "9:05" gives 9 × 60 + 5 = 545.
     */
    static int minutesOf(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ---------------------------------------------------------------- unusual account activity

    /** Per-account downloaded bytes: the current hour against the account's usual hour
     * (an exponential moving average of complete hours over the last 30 days). State:
     * "firstSeen|avgPerHour|curHour|curBytes". */
    static void download(String user, long bytes, long t) {
        // Events with no user or with zero or negative bytes change nothing.
        if (user.equals("") || bytes <= 0) return;
        Properties d = map("downloads");
        String key = user.toLowerCase();
        long hour = t / 3600000L;
        String rec = d.getProperty(key, "");
        // A new account starts with first seen at t, an average of 0 and an empty current hour.
        long first = t;
        double avg = 0;
        long curHour = hour, cur = 0;
        if (!rec.equals("")) {
            String[] p = rec.split("\\|");
            first = Long.parseLong(p[0]);
            avg = Double.parseDouble(p[1]);
            curHour = Long.parseLong(p[2]);
            cur = Long.parseLong(p[3]);
        }
        // On an hour change, the finished hour folds into the average with weight 1/720, and each
        // fully skipped hour, up to 720, multiplies it by 719/720. Example: avg 10 MB and cur 100
        // MB, with the next event 3 hours later: avg becomes 10 + 90/720 = 10.125 MB, then 10.125
        // × (719/720)² ≈ 10.097 MB.
        if (curHour != hour) {
            // close out the finished hours (counting skipped hours as zero traffic)
            avg = avg + (cur - avg) / (30.0 * 24);
            long empty = Math.min(30L * 24, hour - curHour - 1);
            if (empty > 0) avg *= Math.pow(1 - 1.0 / (30.0 * 24), empty);
            curHour = hour;
            cur = 0;
        }
        cur += bytes;
        d.put(key, first + "|" + avg + "|" + curHour + "|" + cur);
        // Once more than 20000 accounts are held, one entry is removed: whichever the Hashtable
        // enumeration yields first.
        if (d.size() > 20000) d.remove(d.keys().nextElement());
        long factor = WatchSettings.scaled(WatchSettings.num("ai_watch_exfil_factor", 20, 2, 100000));
        long minBytes = WatchSettings.num("ai_watch_exfil_min_mb", 1024, 1, 100000000) * 1024L * 1024L;
        // Alerting needs a week of history, at least ai_watch_exfil_min_mb (default 1024 MB) this
        // hour, and more than factor times the usual hour, where baselines below 1 MB count as 1
        // MB. With avg 50 MB and a factor of 20, the bar is 1000 MB, but the 1024 MB minimum still
        // applies; 1536 MB is about 31 times usual and raises "warn", and "bad" needs more than
        // 3000 MB. The check repeats on each later download in that hour.
        boolean known = (t - first) >= 7L * 24 * 3600 * 1000;
        double usual = Math.max(avg, 1024 * 1024); // baselines below 1 MB count as 1 MB
        if (known && cur >= minBytes && cur > usual * factor) {
            Properties ev = new Properties();
            ev.put("user", user);
            ev.put("this_hour", Common.format_bytes_short2(cur));
            ev.put("usual_hour", Common.format_bytes_short2((long) avg));
            ev.put("times_usual", String.valueOf(Math.round(cur / usual)));
            Findings.raise("security", "exfiltration:" + key, (cur > usual * factor * 3) ? "bad" : "warn",
                    user + " downloaded " + Math.round(cur / usual) + " times their usual amount",
                    user + " downloaded " + Common.format_bytes_short2(cur) + " in this hour; their usual hour over 30 days is " +
                            Common.format_bytes_short2((long) avg) + ".", ev, false);
        }
    }

    /** Mass delete or rename: ai_watch_mass_change (default 200) in one session within
     * 5 minutes. Ransomware rewriting files and a clean-up look the same here. */
    static void change(String user, String session, String ip, long t) {
        // The window is per lower-cased user and session and holds the event times of the last 5
        // minutes. The limit defaults to 200 (bounds 10 and 10000000) and is passed through
        // scaled(); the finding is raised again on each event while the count is at or over the
        // limit, and becomes "bad" at three times it.
        String key = user.toLowerCase() + "@" + session;
        ArrayDeque<Long> d = changes.get(key);
        if (d == null) changes.put(key, d = new ArrayDeque<Long>());
        d.addLast(t);
        while (!d.isEmpty() && d.peekFirst() < t - 5 * 60 * 1000) d.pollFirst();
        long limit = WatchSettings.scaled(WatchSettings.num("ai_watch_mass_change", 200, 10, 10000000));
        if (d.size() >= limit) {
            Properties ev = new Properties();
            ev.put("user", user);
            ev.put("ip", ip);
            ev.put("changes_5_min", String.valueOf(d.size()));
            Findings.raise("security", "mass_change:" + key, (d.size() >= limit * 3) ? "bad" : "warn",
                    user + " deleted or renamed " + d.size() + " files in 5 minutes",
                    "One session of " + user + " from " + ip + " deleted or renamed " + d.size() +
                            " files in 5 minutes: a clean-up, a sync tool, or ransomware rewriting files.", ev, false);
        }
        // Over 20000 keys, windows that are empty or whose newest change is more than 5 minutes
        // old are removed; below that, idle windows are kept.
        if (changes.size() > 20000) {
            Iterator<Map.Entry<String, ArrayDeque<Long>>> it = changes.entrySet().iterator();
            while (it.hasNext()) {
                ArrayDeque<Long> q = it.next().getValue();
                if (q.isEmpty() || q.peekLast() < t - 5 * 60 * 1000) it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- expected sender

    static String day(long t) {
        // Local date in the default time zone. Because the fields are zero-padded, comparing the
        // strings orders the dates correctly, which the 60-day trim relies on.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    /** Per-account upload days with the minute of day of the first upload per day: state
     * "yyyy-MM-dd=minuteOfDay|...". Up to 60 days are kept; baselines use the last 6 weeks. */
    static void upload(String user, long t) {
        // Anonymous and unnamed uploads are not tracked.
        if (user.equals("") || user.equalsIgnoreCase("anonymous")) return;
        Properties u = map("uploads");
        String key = user.toLowerCase();
        Properties days = days(u.getProperty(key, ""));
        String today = day(t);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Only the first upload of a day records its minute; later uploads that day keep the first
        // value.
        if (!days.containsKey(today)) days.put(today, String.valueOf(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)));
        // trim to the last 60 days
        String cutoff = day(t - 60 * 24L * 3600 * 1000);
        // The record is rebuilt without days before the cutoff, using string comparison of the
        // yyyy-MM-dd keys.
        StringBuffer sb = new StringBuffer();
        Enumeration e = days.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            if (k.compareTo(cutoff) < 0) continue;
            if (sb.length() > 0) sb.append('|');
            sb.append(k).append('=').append(days.getProperty(k));
        }
        u.put(key, sb.toString());
        if (u.size() > 20000) u.remove(u.keys().nextElement());
        // Any upload resolves an open partners finding for this account; the key is the same
        // lower-cased name that partnersDue() raises under.
        Findings.resolveByCheck("partners", key, "the upload arrived");
    }

    /**
     * Parses "day=minute" items; items without '=' after their first character are skipped.
     */
    static Properties days(String rec) {
        Properties p = new Properties();
        if (rec.equals("")) return p;
        String[] items = rec.split("\\|");
        for (int x = 0; x < items.length; x++) {
            int eq = items[x].indexOf('=');
            if (eq > 0) p.put(items[x].substring(0, eq), items[x].substring(eq + 1));
        }
        return p;
    }

    /** The expected-sender check: an account uploaded on this weekday in 4+ of the last
     * 6 weeks, it is 2 hours past its typical time and no upload came today. */
    static synchronized void partnersDue() {
        // Evaluated against now(), not event time, for every account in the uploads section.
        if (!WatchSettings.family("partners")) return;
        long t = now();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int nowMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        String today = day(t);
        Properties u = map("uploads");
        Enumeration e = u.keys();
        while (e.hasMoreElements()) {
            String user = e.nextElement().toString();
            Properties days = days(u.getProperty(user));
            // Accounts that have already uploaded today are skipped.
            if (days.containsKey(today)) continue;
            // the same weekday in the 6 weeks before today
            int had = 0;
            Vector firsts = new Vector();
            // The same weekday 1 to 6 weeks back is found by subtracting whole weeks of
            // milliseconds and formatting the result with day().
            for (int w = 1; w <= 6; w++) {
                String d = day(t - w * 7L * 24 * 3600 * 1000);
                if (days.containsKey(d)) {
                    had++;
                    firsts.addElement(Double.valueOf(days.getProperty(d)));
                }
            }
            // At least four of the six weeks must have had an upload.
            if (had < 4) continue;
            double[] f = new double[firsts.size()];
            for (int x = 0; x < f.length; x++) f[x] = ((Double) firsts.elementAt(x)).doubleValue();
            // The median first-upload minute becomes the usual time. If it is 540 (09:00), the
            // check fires from minute 660 (11:00) onward.
            int usual = (int) Stat.median(f);
            if (nowMin < usual + 120) continue; // less than two hours past the typical time
            // An account with an open finding is not raised again.
            if (Findings.isOpen("partners", user)) continue; // already reported
            String usualText = String.format("%02d:%02d", usual / 60, usual % 60);
            String dayName = new SimpleDateFormat("EEEE").format(new Date(t));
            Properties ev = new Properties();
            ev.put("user", user);
            ev.put("usual_time", usualText);
            ev.put("weeks_with_upload", had + " of 6");
            Findings.raise("partners", user, "warn",
                    user + " has not sent today's file",
                    user + " usually sends by " + usualText + " on " + dayName + "s (" + had +
                            " of the last 6); nothing has arrived today.", ev, false);
        }
    }

    // ---------------------------------------------------------------- job regressions

    /** Per job, the last 20 runs: "t:ok:ms|...". Three failures in a row, more than half
     * of the last 10 runs failed, and a run three times the usual duration are reported. */
    static void jobRun(String job, boolean ok, String status, long ms, long t) {
        // Runs with no job name are ignored.
        if (job.equals("")) return;
        Properties j = map("jobs");
        // The new run is appended to the stored history, which keeps the last 20 runs, and the
        // record is rewritten at once.
        Vector runs = runs(j.getProperty(job, ""));
        runs.addElement(new long[]{t, ok ? 1 : 0, ms});
        while (runs.size() > 20) runs.removeElementAt(0);
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < runs.size(); x++) {
            long[] r = (long[]) runs.elementAt(x);
            if (sb.length() > 0) sb.append('|');
            sb.append(r[0]).append(':').append(r[1]).append(':').append(r[2]);
        }
        j.put(job, sb.toString());
        // Beyond 5000 jobs, the entry the Hashtable enumeration yields first is removed.
        if (j.size() > 5000) j.remove(j.keys().nextElement());
        // failures in a row, or more than half of the last 10 runs
        int streak = 0;
        // Counts trailing failures, including this run.
        for (int x = runs.size() - 1; x >= 0 && ((long[]) runs.elementAt(x))[1] == 0; x--) streak++;
        int failedOf10 = 0, n10 = 0;
        // Looks at up to the last 10 runs, this one included.
        for (int x = Math.max(0, runs.size() - 10); x < runs.size(); x++) {
            n10++;
            if (((long[]) runs.elementAt(x))[1] == 0) failedOf10++;
        }
        // A successful run resolves the failing finding. A failed run raises when the streak
        // reaches 3 or when at least 5 runs are in the window and more than half failed. Example:
        // 6 failures in the last 10 with a streak of 1 raise "warn" with "6 of its last 10 runs";
        // "bad" needs a streak of at least 3.
        if (ok) {
            Findings.resolveByCheck("jobs", "failing:" + job, "the job ran without errors");
        } else if (streak >= 3 || (n10 >= 5 && failedOf10 * 2 > n10)) {
            Properties ev = new Properties();
            ev.put("job", job);
            ev.put("failed_in_a_row", String.valueOf(streak));
            ev.put("failed_of_last", failedOf10 + " of " + n10);
            ev.put("last_status", status);
            Findings.raise("jobs", "failing:" + job, (streak >= 3) ? "bad" : "warn",
                    "The job " + job + " keeps failing",
                    "The job " + job + " failed " + ((streak >= 3) ? (streak + " times in a row") :
                            (failedOf10 + " of its last " + n10 + " runs")) + "; the last ended " + status + ".", ev, false);
        }
        // a run three times slower than the median of the earlier runs (one minute floor)
        if (runs.size() >= 6 && ms >= 60000) {
            // The median covers all earlier runs in the history (up to 19), excluding this one. It
            // applies whatever the outcome, once 6 runs exist and this run took at least one
            // minute. Example: a median of 40 s and a run of 130 s is above 120 s and reports 3
            // times (3.25 rounded).
            double[] d = new double[runs.size() - 1];
            for (int x = 0; x < d.length; x++) d[x] = ((long[]) runs.elementAt(x))[2];
            double med = Stat.median(d);
            if (med > 0 && ms > med * 3) {
                Properties ev = new Properties();
                ev.put("job", job);
                ev.put("this_run", Math.round(ms / 1000.0) + " s");
                ev.put("usual", Math.round(med / 1000.0) + " s");
                Findings.raise("jobs", "slow:" + job, "warn",
                        "The job " + job + " ran " + Math.round(ms / med) + " times longer than usual",
                        "This run took " + Math.round(ms / 1000.0) + " s; its usual run takes " +
                                Math.round(med / 1000.0) + " s (median of the last " + d.length + ").", ev, false);
            }
        }
    }

    /**
     * Parses "t:ok:ms" items; an item without exactly three parts is skipped, and a non-numeric
     * part throws NumberFormatException.
     */
    static Vector runs(String rec) {
        Vector v = new Vector();
        if (rec.equals("")) return v;
        String[] items = rec.split("\\|");
        for (int x = 0; x < items.length; x++) {
            String[] p = items[x].split(":");
            if (p.length == 3) v.addElement(new long[]{Long.parseLong(p[0]), Long.parseLong(p[1]), Long.parseLong(p[2])});
        }
        return v;
    }

    /** The stopped-job check: a job that usually runs on a schedule of up to a day and is
     * more than two intervals (at least an hour) late is reported. */
    static synchronized void jobsDue() {
        // Uses the median gap between consecutive stored runs, needing at least 6 runs, and
        // ignores jobs whose gap is zero or over a day. A job is late when more than the larger of
        // twice the gap and one hour has passed since its last run: a 15-minute job after 1 hour,
        // a 2-hour job after 4.
        if (!WatchSettings.family("jobs")) return;
        long t = now();
        Properties j = map("jobs");
        Enumeration e = j.keys();
        while (e.hasMoreElements()) {
            String job = e.nextElement().toString();
            Vector runs = runs(j.getProperty(job));
            if (runs.size() < 6) continue;
            // the median interval between recent runs
            double[] gaps = new double[runs.size() - 1];
            for (int x = 1; x < runs.size(); x++) gaps[x - 1] = ((long[]) runs.elementAt(x))[0] - ((long[]) runs.elementAt(x - 1))[0];
            double gap = Stat.median(gaps);
            long last = ((long[]) runs.lastElement())[0];
            if (gap <= 0 || gap > 24L * 3600 * 1000) continue; // no schedule worth watching
            if (t - last > Math.max(2 * gap, 60 * 60 * 1000)) {
                Properties ev = new Properties();
                ev.put("job", job);
                ev.put("usual_gap_minutes", String.valueOf(Math.round(gap / 60000.0)));
                ev.put("last_run", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
                Findings.raise("jobs", "stopped:" + job, "warn",
                        "The job " + job + " has stopped running",
                        "The job " + job + " usually runs every " + Math.round(gap / 60000.0) + " minutes; its last run was " +
                                ev.getProperty("last_run") + ".", ev, true);
            }
        }
    }

    // ---------------------------------------------------------------- briefings and chat context

    /** Event counts by kind, and the accounts and addresses with the most failed sign-ins,
     * for the last hours. */
    static synchronized String eventsText(int hours) {
        // Bucket indexes at or after the current hour minus hours are included, so hours = 1 sums
        // the previous hour and the current partial hour.
        long from = now() / 3600000L - hours;
        Properties sum = new Properties();
        for (java.util.Map.Entry<Long, Properties> en : hourly.entrySet()) {
            if (en.getKey() < from) continue;
            Enumeration e = en.getValue().keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                sum.put(k, String.valueOf(Long.parseLong(sum.getProperty(k, "0")) + Long.parseLong(en.getValue().getProperty(k))));
            }
        }
        StringBuffer sb = new StringBuffer("Events in the last " + hours + " hour(s), by kind (stream.action.outcome):\n");
        Vector kinds = new Vector();
        Vector users = new Vector();
        Vector ips = new Vector();
        Enumeration e = sum.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            // Splits the summed keys into failed accounts (fu:), failed addresses (fi:) and event
            // kinds, each paired with its count.
            if (k.startsWith("fu:")) users.addElement(new Object[]{k.substring(3), Long.valueOf(sum.getProperty(k))});
            else if (k.startsWith("fi:")) ips.addElement(new Object[]{k.substring(3), Long.valueOf(sum.getProperty(k))});
            else kinds.addElement(new Object[]{k, Long.valueOf(sum.getProperty(k))});
        }
        appendTop(sb, kinds, 60);
        if (users.size() > 0) {
            sb.append("Accounts with the most failed sign-ins:\n");
            appendTop(sb, users, 15);
        }
        if (ips.size() > 0) {
            sb.append("Addresses with the most failed sign-ins:\n");
            appendTop(sb, ips, 15);
        }
        // An empty sum means no bucket in the window had any counter.
        if (sum.isEmpty()) sb.append("(none counted: AI Watch counts events while the activity store records them, Preferences, Reporting)\n");
        return sb.toString();
    }

    /**
     * Sorts the list in place by count, highest first, and appends at most max lines.
     */
    static void appendTop(StringBuffer sb, Vector v, int max) {
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Long) ((Object[]) b)[1]).compareTo((Long) ((Object[]) a)[1]);
            }
        });
        for (int x = 0; x < v.size() && x < max; x++)
            sb.append("  ").append(((Object[]) v.elementAt(x))[0]).append(": ").append(((Object[]) v.elementAt(x))[1]).append('\n');
    }

    /** The administrative changes kept in the admin ring for the last hours, for the
     * briefing. */
    static synchronized String adminText(int hours) {
        // Only events still in the 300-entry ring can be shown, so a busy window may start later
        // than requested.
        long from = now() - hours * 3600000L;
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String[] a : adminRing) {
            if (Long.parseLong(a[0]) < from) continue;
            // One line per event; the target is omitted when empty, and the outcome is shown only
            // when it is not "ok".
            sb.append(f.format(new Date(Long.parseLong(a[0])))).append(' ').append(a[1]).append(' ').append(a[2])
                    .append(' ').append(a[3]).append(a[4].equals("") ? "" : (" " + a[4])).append(a[5].equals("ok") ? "" : (" (" + a[5] + ")"))
                    .append('\n');
        }
        return (sb.length() == 0) ? "(no administrative changes recorded in the window)\n" : sb.toString();
    }

    /** Job outcomes in the window for the briefing. */
    static synchronized String jobsText(int hours) {
        // Only the up to 20 stored runs of each job are visible here, so a frequent job may show
        // fewer runs than it made in the window.
        long from = now() - hours * 3600000L;
        StringBuffer sb = new StringBuffer();
        Properties j = map("jobs");
        Enumeration e = j.keys();
        while (e.hasMoreElements()) {
            String job = e.nextElement().toString();
            Vector runs = runs(j.getProperty(job));
            int ok = 0, fail = 0;
            long maxMs = 0, last = 0;
            for (int x = 0; x < runs.size(); x++) {
                long[] r = (long[]) runs.elementAt(x);
                if (r[0] >= from) {
                    if (r[1] == 1) ok++; else fail++;
                    maxMs = Math.max(maxMs, r[2]);
                    last = Math.max(last, r[0]);
                }
            }
            // Jobs with no run in the window are left out.
            if (ok + fail == 0) continue;
            sb.append(job).append(": ").append(ok).append(" ok, ").append(fail).append(" failed, longest ")
                    .append(Math.round(maxMs / 1000.0)).append(" s\n");
        }
        return (sb.length() == 0) ? "(no job runs recorded in the window)\n" : sb.toString();
    }

    /** Resets counters, windows and baselines. */
    static synchronized void reset() {
        hourly.clear();
        adminRing.clear();
        // The fresh sections replace the loaded store without reading it; the empty store is
        // written at the next save. lastSave, dropped and the queue are left as they are.
        state = new Properties();
        for (String k : new String[]{"admins", "places", "downloads", "uploads", "jobs"}) state.put(k, new Properties());
        byUser.clear();
        byIp.clear();
        changes.clear();
    }
}
