/*
 * Stores troubleshooting cases as XML property files, with one folder per case id under the
 * troubleshoot folder of the settings path. put builds a new case or reloads an existing one,
 * copies the allowed request fields, normalizes problem, address and time range, stamps the change
 * and saves it while holding the shared lock. load and save read and write the single case.XML
 * file. list runs the hourly cleanup first, then reads every folder whose name is a valid id,
 * newest first. list passes each loaded case through DebugWindow.settle, delete calls
 * DebugWindow.forget, and cleanup skips any case that DebugWindow.holds.
 */
package branevik.troubleshoot;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

// A troubleshooting case: one Properties saved as XML under <prefs>/troubleshoot/<id>/case.XML.
// The cleanup below removes cases after two weeks.
public class Cases {

    /**
     * cleanup compares this limit with the case's created stamp; a missing or zero created stamp
     * never expires.
     */
    static final long KEEP_MS = 1209600000L;  // 14 days
    /**
     * put and save hold this lock, so concurrent put calls do their load, change and write one at
     * a time; the save inside put re-enters it because Java monitors are reentrant.
     */
    static final Object lock = new Object();
    /**
     * Milliseconds of the last cleanup pass; starting at 0 makes the first list call clean up.
     */
    static long last_cleanup = 0;

    /**
     * Only these keys are copied from a request in put, so a caller cannot set created,
     * created_by, capture_state or modified.
     */
    static final String[] FIELDS = {"title", "problem", "description", "username", "ip", "protocol", "job", "since", "until", "range", "notes", "serverGroup"};
    /**
     * The commas on both sides let put test membership with ",value,", so a fragment such as "log"
     * does not match.
     */
    static final String PROBLEMS = ",login,transfer,slow,drops,job,web,other,";

    // <settings folder>/troubleshoot/
    public static String root() {
        return ConfigFolder.path() + "troubleshoot/";
    }

    // An id gets used to make a folder path, so accept nothing else.
    public static boolean validId(String id) {
        // Dots and slashes never pass, so an id cannot name a path outside the troubleshoot
        // folder.
        return id != null && id.matches("[A-Za-z0-9-]{6,64}");
    }

    public static String folder(String id) throws Exception {
        // An invalid id gets the same message as a missing case in load, so callers see one error
        // for both.
        if (!validId(id)) throw new IllegalArgumentException("No such case.");
        return root() + id + "/";
    }

    public static Properties load(String id) throws Exception {
        File_S f = new File_S(folder(id) + "case.XML");
        if (!f.exists()) throw new IllegalArgumentException("No such case.");
        Properties p = (Properties) Common.readXMLObject(f.getPath());
        if (p == null) throw new IllegalArgumentException("The case could not be read.");
        // The id comes from the folder name rather than the file, so a loaded case always carries
        // the id it was asked for.
        p.put("id", id);
        return p;
    }

    public static void save(Properties p) throws Exception {
        synchronized (lock) {
            String dir = folder(p.getProperty("id"));
            new File_S(dir).mkdirs();
            // The writer gets a shallow clone, not the caller's Properties object.
            Properties copy = (Properties) p.clone();
            Common.writeXMLObject(dir + "case.XML", copy, "case");
        }
    }

    // Create a case from the request, or update one. Only the fields sent are changed.
    public static Properties put(Properties request, String by) throws Exception {
        synchronized (lock) {
        String id = request.getProperty("id", "");
        Properties p;
        if (id.equals("")) {
            p = new Properties();
            // A new id is a local date-time stamp, a hyphen and makeBoundary(4) lowercased, with
            // each character outside a-z and 0-9 turned into x, so it fits validId's characters;
            // because of the leading stamp, names sort by creation second.
            id = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + Common.makeBoundary(4).toLowerCase().replaceAll("[^a-z0-9]", "x");
            p.put("id", id);
            p.put("created", String.valueOf(System.currentTimeMillis()));
            p.put("created_by", by);
            p.put("capture_state", "idle");
        } else {
            // An unknown id throws from load, so put never creates a case under an id the caller
            // chose.
            p = load(id);
        }
        for (int x = 0; x < FIELDS.length; x++) {
            // A field that is sent but empty is stored empty; description and notes are cut to
            // 20000 characters, every other field to 500.
            if (request.containsKey(FIELDS[x])) p.put(FIELDS[x], clip(request.getProperty(FIELDS[x], ""), FIELDS[x].equals("description") || FIELDS[x].equals("notes") ? 20000 : 500));
        }
        // An unknown problem becomes other; an absent one stays absent, since the default "other"
        // passes the test.
        if (!PROBLEMS.contains("," + p.getProperty("problem", "other") + ",")) p.put("problem", "other");
        p.put("ip", p.getProperty("ip", "").trim());
        p.put("username", p.getProperty("username", "").trim());
        // The pattern only limits ip to 2 to 45 hex digits, dots and colons, which covers IPv4 and
        // IPv6 text; the throw comes before save, so nothing is written.
        if (!p.getProperty("ip", "").equals("") && !p.getProperty("ip").matches("[0-9A-Fa-f.:]{2,45}")) throw new IllegalArgumentException("The IP address " + p.getProperty("ip") + " is not an address.");
        times(p);
        p.put("modified", String.valueOf(System.currentTimeMillis()));
        save(p);
        return p;
        }
    }

    /**
     * s must not be null; put guarantees this with its empty default.
     */
    static String clip(String s, int max) {
        return (s.length() > max ? s.substring(0, max) : s);
    }

    // Turn the range choice into since/until. "until" 0 means open-ended.
    static void times(Properties p) {
        long now = System.currentTimeMillis();
        String range = p.getProperty("range", "60");
        long since = 0, until = 0;
        try {
            since = Long.parseLong(p.getProperty("since", "0"));
            until = Long.parseLong(p.getProperty("until", "0"));
        } catch (NumberFormatException nfe) {}
        // Any range other than custom recomputes since from now and clears until, so a stored
        // range rolls forward on every save.
        if (!range.equals("custom")) {
            int minutes = 60;
            try {
                minutes = Integer.parseInt(range);
            } catch (NumberFormatException nfe) {}
            // Example: range 1440 gives since = now - 86,400,000 ms; range 2 is raised to 5, and a
            // non-numeric range falls back to 60.
            if (minutes < 5) minutes = 5;
            if (minutes > 20160) minutes = 20160;  // never more than two weeks
            since = now - (minutes * 60000L);
            until = 0;
        }
        // A custom range with no usable since starts one hour back.
        if (since <= 0) since = now - 3600000L;
        p.put("since", String.valueOf(since));
        p.put("until", String.valueOf(until));
    }

    // An "until" of 0 or less is open-ended: it reaches a minute from now.
    public static long until(Properties p) {
        // A non-numeric until throws NumberFormatException; cases saved through put hold a number
        // here.
        long u = Long.parseLong(p.getProperty("until", "0"));
        return (u <= 0 ? System.currentTimeMillis() + 60000L : u);
    }

    // All cases, newest first. Old cases are cleaned up first.
    public static Vector list() throws Exception {
        cleanup();
        Vector v = new Vector();
        File_S dir = new File_S(root());
        File[] kids = dir.listFiles();
        if (kids == null) return v;
        // Descending names put the newest cases first, because generated ids begin with the
        // date-time stamp.
        Arrays.sort(kids, new Comparator<File>() {
            public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        for (int x = 0; x < kids.length; x++) {
            // This skips loose files and folders such as _anonymize whose names fail validId.
            if (!kids[x].isDirectory() || !validId(kids[x].getName())) continue;
            try {
                Properties p = load(kids[x].getName());
                DebugWindow.settle(p);
                v.addElement(p);
            } catch (Exception e) {
                // An unreadable case is logged and left out rather than failing the whole list.
                Log.log("SERVER", 2, e);
            }
        }
        return v;
    }

    public static void delete(String id) throws Exception {
        // forget runs before folder validates the id.
        DebugWindow.forget(id);
        deleteFolder(new File_S(folder(id)));
    }

    /**
     * The walk is depth first, so a directory is emptied before f.delete runs; failed deletes are
     * ignored.
     */
    static void deleteFolder(File f) {
        File[] kids = f.listFiles();
        for (int x = 0; kids != null && x < kids.length; x++) {
            if (kids[x].isDirectory()) deleteFolder(kids[x]);
            else kids[x].delete();
        }
        f.delete();
    }

    // Remove cases older than 14 days, and anonymized copies older than a day.
    // Runs at most once an hour.
    static void cleanup() {
        long now = System.currentTimeMillis();
        if (now - last_cleanup < 3600000L) return;
        last_cleanup = now;
        File[] kids = new File_S(root()).listFiles();
        for (int x = 0; kids != null && x < kids.length; x++) {
            try {
                // _anonymize holds loose files, judged by their last-modified time; 86400000 ms is
                // one day.
                if (kids[x].getName().equals("_anonymize")) {
                    File[] outs = kids[x].listFiles();
                    for (int y = 0; outs != null && y < outs.length; y++) {
                        if (now - outs[y].lastModified() > 86400000L) outs[y].delete();
                    }
                    continue;
                }
                if (!kids[x].isDirectory() || !validId(kids[x].getName())) continue;
                if (DebugWindow.holds(kids[x].getName())) continue;  // never delete out from under a capture
                Properties p = load(kids[x].getName());
                // A case without a created stamp, or with 0, is kept.
                long made = Long.parseLong(p.getProperty("created", "0"));
                if (made > 0 && now - made > KEEP_MS) {
                    Log.log("SERVER", 0, "Troubleshoot: case " + kids[x].getName() + " deleted, older than 14 days.");
                    deleteFolder(kids[x]);
                }
            } catch (Exception e) {
                // A failure on one case is logged and the loop goes on to the next.
                Log.log("SERVER", 2, e);
            }
        }
    }
}
