package branevik.rbac;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.log.AuditEvents;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/** The audit log of access decisions, one tab separated line per decision. */
public class AuditLog {
    /**
     * One lock covers writing, rolling and reading, so tail never reads a file while it is being
     * rolled.
     */
    static final Object lock = new Object();
    /** The size in bytes above which the file is rolled. */
    static final long MAX = 10L * 1024L * 1024L;

    /**
     * This is the order of the tab-separated fields on each line.
     */
    public static final String[] COLUMNS = { "time", "event", "actor", "permission", "target", "decision", "reason", "ip" };

    /** The audit log file, in the "audit" folder of the server's logs folder. */
    public static String path() {
        String log = ServerStatus.SG("log_location");
        if (log == null || log.equals("")) log = "./logs/server.log";
        return Common.logsFolderOf(ServerStatus.change_vars_to_values_static(log, null, null, null)) + "audit/rbac_audit.log";
    }

    /** Writes one decision, both as an audit event and as a line of the file. */
    public static void write(String event, String actor, String permission, String target, String decision, String reason, String ip) {
        // The audit event is raised first, so it still goes out when the file cannot be written.
        AuditEvents.rbac(event, actor, permission, target, decision, reason, ip);
        // A new SimpleDateFormat is made on every call, because instances are not safe to share
        // between threads. The time is local, with milliseconds.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + "\t" + clean(event)
                + "\t" + clean(actor)
                + "\t" + clean(permission)
                + "\t" + clean(target)
                + "\t" + clean(decision)
                + "\t" + clean(reason)
                + "\t" + clean(ip)
                + "\n";
        synchronized (lock) {
            FileOutputStream out = null;
            try {
                File f = new File(path());
                f.getParentFile().mkdirs();
                // Size is checked before appending, so the line that crosses 10 MB (10485760
                // bytes) still goes into the current file.
                if (f.length() > MAX) roll(f);
                out = new FileOutputStream(f, true);
                out.write(line.getBytes("UTF8"));
            } catch (Exception e) {
                // When the write fails, the whole line goes to the server log instead.
                Log.log("SERVER", 0, "RBAC audit log not written: " + e + " line:" + line);
            } finally {
                try { if (out != null) out.close(); } catch (Exception e) {}
            }
        }
    }

    /** Shifts the older files up by one (.1 through .4 to .2 through .5) and moves the current file to .1. */
    static void roll(File f) {
        // Files are renamed from the highest number down, so each one moves before its number is
        // taken.
        for (int x = 4; x >= 1; x--) {
            File older = new File(f.getPath() + "." + x);
            if (older.exists()) older.renameTo(new File(f.getPath() + "." + (x + 1)));
        }
        f.renameTo(new File(f.getPath() + ".1"));
    }

    /** Replaces tabs and line breaks so a field cannot break the line format. */
    static String clean(String s) {
        if (s == null) return "";
        // Every field stays on one line and inside its own column.
        return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /** The last {@code max} lines of the file, only those containing {@code filter} when one is given. */
    public static Vector tail(int max, String filter) {
        Vector v = new Vector();
        synchronized (lock) {
            BufferedReader br = null;
            try {
                File f = new File(path());
                // A missing file gives an empty list.
                if (!f.exists()) return v;
                // Only the last 4 MB of the file are read.
                long skip = f.length() > 4 * 1024 * 1024 ? f.length() - 4 * 1024 * 1024 : 0;
                FileInputStream in = new FileInputStream(f);
                if (skip > 0) in.skip(skip - 1);
                br = new BufferedReader(new InputStreamReader(in, "UTF8"));
                // The rest of the line that the skip lands in is dropped, so only whole lines are kept.
                if (skip > 0) br.readLine();
                String line = null;
                while ((line = br.readLine()) != null) {
                    // The filter ignores case and can match anywhere on the line, including the
                    // time.
                    if (filter == null || filter.equals("") || line.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
                        v.addElement(line);
                        // Only the last max matches are kept. A max of 0 or below always gives an
                        // empty list.
                        if (v.size() > max) v.removeElementAt(0);
                    }
                }
            } catch (Exception e) {
                Log.log("SERVER", 1, e);
            } finally {
                try { if (br != null) br.close(); } catch (Exception e) {}
            }
        }
        return v;
    }
}
