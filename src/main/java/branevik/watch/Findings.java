package branevik.watch;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** The findings list and the incidents list, kept in WatchStore.  A finding is one
    problem the watch saw; an incident is the group of the findings opened close
    together in time.

    An open finding is marked resolved when it has been quiet for more than 15
    minutes if it is stateful, or for more than a day otherwise.  Resolved findings
    and incidents leave the list after the keep days of the settings. */
public class Findings {
    /**
     * The order is the rank: a later entry is more severe, and openCounts uses the rank as an
     * array index.
     */
    public static final String[] SEVERITIES = {"info", "warn", "bad"};

    /** a stateful problem has to be quiet this long before its finding is marked
        resolved, so one good reading does not close it. */
    static final long STATEFUL_GONE = 15 * 60 * 1000L;
    /** an event finding that was quiet this long is marked resolved. */
    static final long EVENT_GONE = 24 * 60 * 60 * 1000L;
    /** a finding that comes inside 10 minutes of the last change of an open
        incident joins it, a later one opens the next. */
    static final long INCIDENT_GAP = 10 * 60 * 1000L;
    /**
     * Each list is capped at this size; past it, the oldest entries go first, open or not.
     */
    static final int MAX = 5000;

    static Vector findings = null;
    static Vector incidents = null;
    static boolean dirty = false;
    /** for the tests - used in place of System.currentTimeMillis when it is set. */
    static long test_now = 0;

    static long now() {
        return test_now > 0 ? test_now : System.currentTimeMillis();
    }

    public static int rank(String severity) {
        for (int x = 0; x < SEVERITIES.length; x++)
            if (SEVERITIES[x].equalsIgnoreCase(severity))
                return x;
        // A severity that is unknown or null ranks as info.
        return 0;
    }

    /**
     * The lists load once; later calls return at once. A stored value that is not a Vector leaves
     * that list empty.
     */
    static synchronized void load() {
        if (findings != null)
            return;
        Object o = WatchStore.read("findings.XML");
        findings = new Vector();
        incidents = new Vector();
        if (o instanceof Properties) {
            Object f = ((Properties) o).get("findings");
            Object i = ((Properties) o).get("incidents");
            if (f instanceof Vector)
                findings = (Vector) f;
            if (i instanceof Vector)
                incidents = (Vector) i;
        }
    }

    public static synchronized void save() {
        if (!dirty || findings == null)
            return;
        // The flag is cleared before the write, so a failed write is not tried again until another
        // change sets it.
        dirty = false;
        Properties p = new Properties();
        p.put("findings", findings);
        p.put("incidents", incidents);
        WatchStore.write("findings.XML", p, "aiwatch_findings");
    }

    static String newId(String prefix) {
        // Time in base 36 plus four random characters. Two ids made in the same millisecond differ
        // only in the random part.
        return prefix + Long.toString(now(), 36) + "-" + branevik.handlers.Common.makeBoundary(4).toLowerCase();
    }

    /** the open finding for this check and key, or null. */
    static Properties open(String check, String key) {
        // Newest first, so with duplicates the latest open finding wins. Acked findings still
        // count as open.
        for (int x = findings.size() - 1; x >= 0; x--) {
            Properties f = (Properties) findings.elementAt(x);
            if (f.getProperty("check").equals(check) && f.getProperty("key").equals(cut(key, 300)) && !f.getProperty("state").equals("resolved"))
                return f;
        }
        return null;
    }

    public static synchronized Properties byId(String id) {
        load();
        for (int x = 0; x < findings.size(); x++)
            if (((Properties) findings.elementAt(x)).getProperty("id").equals(id))
                return (Properties) findings.elementAt(x);
        return null;
    }

    public static synchronized Properties incident(String id) {
        load();
        for (int x = 0; x < incidents.size(); x++)
            if (((Properties) incidents.elementAt(x)).getProperty("id").equals(id))
                return (Properties) incidents.elementAt(x);
        return null;
    }

    static String cut(String s, int max) {
        if (s == null)
            return "";
        // The cut result can be max + 3 characters long because of the "...".
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    /** a problem has been seen.  Updates the open finding for the same check and
        key, otherwise opens a new one.  A new finding inside 10 minutes of an open
        incident joins it, one that sets a new high for the severity sets that of
        the incident too. */
    public static Properties raise(String check, String key, String severity, String title, String text, Properties evidence, boolean stateful) {
        Properties f;
        Properties inc = null;
        String event = null;
        synchronized (Findings.class) {
            load();
            long t = now();
            f = open(check, key);
            if (f == null) {
                f = new Properties();
                f.put("id", newId("f-"));
                f.put("check", check);
                f.put("key", cut(key, 300));
                f.put("severity", severity);
                f.put("title", cut(title, 300));
                f.put("text", cut(text, 4000));
                f.put("node", Watch.node());
                f.put("first", String.valueOf(t));
                f.put("last", String.valueOf(t));
                f.put("count", "1");
                f.put("state", "open");
                f.put("stateful", String.valueOf(stateful));
                if (evidence != null)
                    f.put("evidence", evidence);
                findings.addElement(f);

                inc = openIncident(t);
                if (inc == null) {
                    inc = new Properties();
                    inc.put("id", newId("i-"));
                    inc.put("first", String.valueOf(t));
                    inc.put("last", String.valueOf(t));
                    inc.put("severity", severity);
                    inc.put("state", "open");
                    inc.put("title", cut(title, 300));
                    inc.put("findings", new Vector());
                    inc.put("node", Watch.node());
                    incidents.addElement(inc);
                    event = "opened";
                } else {
                    inc.put("last", String.valueOf(t));
                    // Joining with an equal or lower severity moves the incident's last time but
                    // sends no event.
                    if (rank(severity) > rank(inc.getProperty("severity"))) {
                        inc.put("severity", severity);
                        inc.put("title", cut(title, 300));
                        event = "raised";
                    }
                }
                ((Vector) inc.get("findings")).addElement(f.getProperty("id"));
                f.put("incident", inc.getProperty("id"));
                Watch.log(0, severity + " " + check + " " + title);
            } else {
                f.put("last", String.valueOf(t));
                // A missing count is taken as 1.
                f.put("count", String.valueOf(Long.parseLong(f.getProperty("count", "1")) + 1));
                // Empty text keeps the earlier text. New evidence replaces the old evidence as a
                // whole.
                if (text != null && !text.equals(""))
                    f.put("text", cut(text, 4000));
                if (evidence != null)
                    f.put("evidence", evidence);
                // A lower severity never lowers a finding.
                if (rank(severity) > rank(f.getProperty("severity"))) {
                    f.put("severity", severity);
                    f.put("title", cut(title, 300));
                    // incident() locks the same class lock; that lock is reentrant and already
                    // held here.
                    inc = incident(f.getProperty("incident", ""));
                    // A resolved incident is not reopened. inc is set to null so no event goes
                    // out.
                    if (inc != null && !inc.getProperty("state").equals("resolved")) {
                        inc.put("last", String.valueOf(t));
                        if (rank(severity) > rank(inc.getProperty("severity"))) {
                            inc.put("severity", severity);
                            inc.put("title", cut(title, 300));
                            event = "raised";
                        }
                    } else
                        inc = null;
                }
            }
            // raise only marks the lists changed; they are written on the next save.
            dirty = true;
            trim();
        }
        // told outside the lock
        if (event != null && inc != null)
            Watch.incidentChanged(inc, event);
        return f;
    }

    /** the problem is still there: keeps the time of the open finding current so
        the quiet count does not mark it resolved. */
    public static synchronized void stillThere(String check, String key) {
        load();
        Properties f = open(check, key);
        if (f != null) {
            f.put("last", String.valueOf(now()));
            dirty = true;
        }
    }

    /** resolve the open finding for this check and key, if there is one. */
    public static void resolveByCheck(String check, String key, String reason) {
        Properties f;
        synchronized (Findings.class) {
            load();
            // The lock is let go before decide. If the finding gets resolved in between, decide
            // returns a message, which is ignored here.
            f = open(check, key);
        }
        if (f != null)
            decide(f.getProperty("id"), "resolve", "AI Watch: " + reason);
    }

    public static synchronized boolean isOpen(String check, String key) {
        load();
        return open(check, key) != null;
    }

    /** the open incident a new finding joins, or null to open a new one - meant to
        be called with the lock already held. */
    static Properties openIncident(long t) {
        for (int x = incidents.size() - 1; x >= 0; x--) {
            Properties i = (Properties) incidents.elementAt(x);
            if (i.getProperty("state").equals("resolved"))
                continue;
            // Each joining finding moves the incident's last time forward, so findings that keep
            // coming under 10 minutes apart keep one incident going.
            if (t - Long.parseLong(i.getProperty("last", "0")) <= INCIDENT_GAP)
                return i;
        }
        return null;
    }

    /** close the findings whose problem has been quiet long enough and the
        incidents with nothing left open. */
    public static void sweep() {
        Vector closed = new Vector();
        synchronized (Findings.class) {
            load();
            long t = now();
            for (int x = 0; x < findings.size(); x++) {
                Properties f = (Properties) findings.elementAt(x);
                if (f.getProperty("state").equals("resolved"))
                    continue;
                long last = Long.parseLong(f.getProperty("last", "0"));
                long gone = f.getProperty("stateful", "false").equals("true") ? STATEFUL_GONE : EVENT_GONE;
                // The gap must exceed the limit. A stateful finding last seen at 12:00 closes only
                // at a sweep after 12:15.
                if (t - last > gone) {
                    f.put("state", "resolved");
                    f.put("resolved_at", String.valueOf(t));
                    // An empty resolved_by marks a close for quiet, unlike decide, which records
                    // who closed it.
                    f.put("resolved_by", "");
                    dirty = true;
                }
            }
            for (int x = 0; x < incidents.size(); x++) {
                Properties i = (Properties) incidents.elementAt(x);
                if (i.getProperty("state").equals("resolved"))
                    continue;
                // An incident with no findings list, or whose findings were all trimmed away,
                // counts as all resolved.
                if (allResolved(i)) {
                    i.put("state", "resolved");
                    i.put("resolved_at", String.valueOf(t));
                    closed.addElement(i);
                    dirty = true;
                }
            }
            trim();
        }
        for (int x = 0; x < closed.size(); x++)
            Watch.incidentChanged((Properties) closed.elementAt(x), "resolved");
    }

    static boolean allResolved(Properties i) {
        Vector ids = (Vector) i.get("findings");
        for (int y = 0; ids != null && y < ids.size(); y++) {
            Properties f = byIdLocked(String.valueOf(ids.elementAt(y)));
            if (f != null && !f.getProperty("state").equals("resolved"))
                return false;
        }
        return true;
    }

    /** used when the list lock is already held. */
    static Properties byIdLocked(String id) {
        for (int x = 0; x < findings.size(); x++)
            if (((Properties) findings.elementAt(x)).getProperty("id").equals(id))
                return (Properties) findings.elementAt(x);
        return null;
    }

    /** drop the resolved ones past the keep time and trim to MAX. */
    static void trim() {
        // The keep time in milliseconds: 7 days = 604,800,000 ms. A resolved entry with no
        // resolved_at counts as 0 and is dropped at once.
        long cutoff = now() - (WatchSettings.keepDays() * 24L * 3600 * 1000);
        for (int x = findings.size() - 1; x >= 0; x--) {
            Properties f = (Properties) findings.elementAt(x);
            if (f.getProperty("state").equals("resolved") && Long.parseLong(f.getProperty("resolved_at", "0")) < cutoff)
                findings.removeElementAt(x);
        }
        // Dropping by age can leave incidents listing ids that byIdLocked no longer finds; those
        // are skipped.
        while (findings.size() > MAX)
            findings.removeElementAt(0);
        for (int x = incidents.size() - 1; x >= 0; x--) {
            Properties i = (Properties) incidents.elementAt(x);
            if (i.getProperty("state").equals("resolved") && Long.parseLong(i.getProperty("resolved_at", "0")) < cutoff)
                incidents.removeElementAt(x);
        }
        while (incidents.size() > MAX)
            incidents.removeElementAt(0);
    }

    /** ack or resolve - applies to an incident (all the open findings behind it)
        or to a single finding.  Returns null on success or an error message to
        show. */
    public static String decide(String id, String what, String by) {
        Properties closed = null;
        synchronized (Findings.class) {
            load();
            Properties f = byIdLocked(id);
            if (f == null) {
                Properties i = incident(id);
                if (i == null)
                    return "There is no finding or incident " + id + ".";
                Vector ids = (Vector) i.get("findings");
                for (int y = 0; ids != null && y < ids.size(); y++) {
                    Properties g = byIdLocked(String.valueOf(ids.elementAt(y)));
                    if (g != null && !g.getProperty("state").equals("resolved"))
                        mark(g, what, by);
                }
                // Acking an incident records who acked it but does not change its state.
                if (what.equals("ack"))
                    i.put("acked_by", by);
                if (what.equals("resolve") && !i.getProperty("state").equals("resolved")) {
                    i.put("state", "resolved");
                    i.put("resolved_at", String.valueOf(now()));
                    i.put("resolved_by", by);
                    closed = i;
                }
                dirty = true;
            } else {
                // Only a resolved finding is refused. Acking an acked finding again overwrites
                // acked_by and acked_at.
                if (f.getProperty("state").equals("resolved"))
                    return "That finding is resolved already.";
                mark(f, what, by);
                dirty = true;
                // closing the last open finding of the incident closes the incident too
                Properties i = incident(f.getProperty("incident", ""));
                // An ack leaves the finding acked, not resolved, so only a resolve can close the
                // incident here.
                if (i != null && !i.getProperty("state").equals("resolved") && allResolved(i)) {
                    i.put("state", "resolved");
                    i.put("resolved_at", String.valueOf(now()));
                    i.put("resolved_by", by);
                    closed = i;
                }
            }
        }
        // decide writes at once, unlike raise and sweep.
        save();
        if (closed != null)
            Watch.incidentChanged(closed, "resolved");
        return null;
    }

    /**
     * Any value of what other than "ack" resolves.
     */
    static void mark(Properties f, String what, String by) {
        if (what.equals("ack")) {
            f.put("state", "acked");
            f.put("acked_by", by);
            f.put("acked_at", String.valueOf(now()));
        } else {
            f.put("state", "resolved");
            f.put("resolved_at", String.valueOf(now()));
            f.put("resolved_by", by);
        }
    }

    /** open finding counts by severity. */
    public static synchronized int[] openCounts() {
        load();
        int[] c = new int[SEVERITIES.length];
        for (int x = 0; x < findings.size(); x++) {
            Properties f = (Properties) findings.elementAt(x);
            if (!f.getProperty("state").equals("resolved"))
                c[rank(f.getProperty("severity"))]++;
        }
        return c;
    }

    public static synchronized Vector findingsOf(Properties inc) {
        load();
        Vector out = new Vector();
        Vector ids = (Vector) inc.get("findings");
        for (int y = 0; ids != null && y < ids.size(); y++) {
            Properties f = byIdLocked(String.valueOf(ids.elementAt(y)));
            if (f != null)
                out.addElement(f);
        }
        return out;
    }

    public static synchronized JSONArray findingsJson(String state, String severity, long since, int limit) {
        load();
        JSONArray a = new JSONArray();
        // Findings are appended, so walking backward lists the newest first. The limit counts only
        // matches.
        for (int x = findings.size() - 1; x >= 0 && a.size() < limit; x--) {
            Properties f = (Properties) findings.elementAt(x);
            if (!matches(f.getProperty("state"), state))
                continue;
            // The severity acts as a minimum. An empty or unknown one ranks 0 and filters nothing.
            if (rank(f.getProperty("severity")) < rank(severity))
                continue;
            if (Long.parseLong(f.getProperty("last", "0")) < since)
                continue;
            a.add(findingJson(f));
        }
        return a;
    }

    /** "open" is every finding that is not resolved yet, otherwise the stored value. */
    static boolean matches(String s, String want) {
        if (want == null || want.equals("") || want.equals("all"))
            return true;
        if (want.equals("open"))
            return !s.equals("resolved");
        return s.equals(want);
    }

    public static JSONObject findingJson(Properties f) {
        JSONObject o = new JSONObject();
        String[] keys = {"id", "check", "key", "severity", "title", "text", "node", "state", "incident", "acked_by", "resolved_by"};
        for (int k = 0; k < keys.length; k++)
            o.put(keys[k], f.getProperty(keys[k], ""));
        String[] nums = {"first", "last", "count", "acked_at", "resolved_at"};
        for (int k = 0; k < nums.length; k++)
            o.put(nums[k], Long.parseLong(f.getProperty(nums[k], "0")));
        Object ev = f.get("evidence");
        if (ev instanceof Properties) {
            JSONObject e = new JSONObject();
            Enumeration en = ((Properties) ev).keys();
            while (en.hasMoreElements()) {
                String k = en.nextElement().toString();
                if (k.equals("dump"))
                    continue; // the dump is only flagged by has_dump
                e.put(k, String.valueOf(((Properties) ev).get(k)));
            }
            o.put("evidence", e);
            if (((Properties) ev).get("dump") != null)
                o.put("has_dump", Boolean.TRUE);
        }
        return o;
    }

    public static synchronized JSONArray incidentsJson(String state, int limit) {
        load();
        JSONArray a = new JSONArray();
        for (int x = incidents.size() - 1; x >= 0 && a.size() < limit; x--) {
            Properties i = (Properties) incidents.elementAt(x);
            if (matches(i.getProperty("state"), state))
                a.add(incidentJson(i));
        }
        return a;
    }

    public static synchronized JSONObject incidentJson(Properties i) {
        JSONObject o = new JSONObject();
        String[] keys = {"id", "severity", "title", "state", "node", "acked_by", "resolved_by", "note_state", "note_error", "note_model"};
        for (int k = 0; k < keys.length; k++)
            o.put(keys[k], i.getProperty(keys[k], ""));
        String[] nums = {"first", "last", "resolved_at", "note_at"};
        for (int k = 0; k < nums.length; k++)
            o.put(nums[k], Long.parseLong(i.getProperty(nums[k], "0")));
        String note = i.getProperty("note", "");
        if (!note.equals("")) {
            try {
                // A note that fails to open or convert is sent as null.
                o.put("note", Watch.jsonObject(WatchStore.open(note)));
            } catch (Exception e) {
                o.put("note", null);
            }
        }
        JSONArray fs = new JSONArray();
        Vector v = findingsOf(i);
        for (int y = 0; y < v.size(); y++)
            fs.add(findingJson((Properties) v.elementAt(y)));
        o.put("findings", fs);
        return o;
    }

    /** empties both lists without saving. */
    static synchronized void reset() {
        findings = new Vector();
        incidents = new Vector();
        dirty = false;
    }
}
