package branevik.watch;

import com.branevik.client.File_S;

import branevik.server.ServerStatus;

import java.util.Vector;

/** Puts together the details of a report after the server stopped: the last running
    mark, the end of the server log, the out-of-memory lines found there, the last
    saved minute values and the crash files the Java runtime wrote. */
public class CrashReport {
    /** the last running mark, as time|log position|log path.  Empty when there was
        no mark. */
    static String previous = "";

    /**
     * Any failure reading or expanding the log setting gives an empty path, which the callers take
     * as no log.
     */
    static String logPath() {
        try {
            return ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null);
        } catch (Throwable e) {
            return "";
        }
    }

    static long logLength() {
        String p = logPath();
        // An empty path counts as a zero-length log instead of asking the file system about a file
        // named "".
        return p.equals("") ? 0 : new File_S(p).length();
    }

    /** the time from the mark, or the mark itself when it holds no time. */
    static String describe(String mark) {
        // A mark is time|log position|log path; the time is in milliseconds.
        String[] p = mark.split("\\|");
        try {
            // An empty or malformed first field falls through to the catch, so an empty mark
            // describes as "".
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(Long.parseLong(p[0])));
        } catch (Exception e) {
            return mark;
        }
    }

    static String readRange(String path, long from, long to) {
        try {
            java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File_S(path), "r");
            try {
                long len = f.length();
                // A start at or past the end gives "", which logEnd takes to mean the log was
                // rotated away.
                if (from >= len)
                    return "";
                to = Math.min(to, len);
                // Callers ask for at most 300 KB + 256 KB, so the length always fits an int.
                byte[] b = new byte[(int) (to - from)];
                f.seek(from);
                f.readFully(b);
                // A range cut in the middle of a multibyte character decodes that character as a
                // replacement character.
                return new String(b, "UTF8");
            } finally {
                f.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** the end of the server log going back to where the mark said the run had got to. */
    static String logEnd() {
        String[] p = previous.split("\\|");
        // All three fields are needed: the position and the path are read below.
        if (p.length < 3)
            return "(no mark)";
        long at = 0;
        try {
            at = Long.parseLong(p[1]);
        } catch (Exception e) {
            return "(no mark)";
        }
        String path = p[2];
        String text = "";
        // A log now shorter than the marked position was replaced since the mark, so that window
        // is not read. With the position at 1,000,000, bytes 692,800 to 1,262,144 are read, capped
        // at the file length.
        if (new File_S(path).length() >= at)
            text = readRange(path, Math.max(0, at - 300 * 1024), at + 256 * 1024);
        if (text.equals("")) {
            // the log was rotated away - look for the newest copy of it
            try {
                // Any failure while listing the folder leaves the text empty, and the report shows
                // nothing found.
                File_S dir = new File_S(branevik.handlers.Common.logsFolderOf(path));
                File_S[] list = dir.listFiles();
                File_S newest = null;
                for (int x = 0; list != null && x < list.length; x++)
                    if (list[x].getName().startsWith(new File_S(path).getName()) && !list[x].getName().equals(new File_S(path).getName()) && (newest == null || list[x].lastModified() > newest.lastModified()))
                        newest = list[x];
                if (newest != null)
                    text = readRange(newest.getPath(), Math.max(0, newest.length() - 300 * 1024), newest.length());
            } catch (Throwable e) {
            }
        }
        // keep the lines up to the next startup notice,
        // and cap them so the message stays readable
        String[] lines = text.split("\r?\n");
        StringBuffer sb = new StringBuffer();
        // Index 0 is always skipped because reading began at a byte offset, so the first line may
        // be cut. At most the last 2000 lines are scanned.
        int start = Math.max(1, lines.length - 2000);
        Vector keep = new Vector();
        for (int x = start; x < lines.length; x++) {
            // The read runs past the marked position, so it can take in the next startup. Stopping
            // at its notice keeps the new run's lines out.
            if (lines[x].indexOf("Server Started---") >= 0 || lines[x].indexOf("CrushMFT 27 requires Java") >= 0)
                break;
            keep.addElement(lines[x]);
        }
        // Only the last 300 of the kept lines are reported.
        for (int x = Math.max(0, keep.size() - 300); x < keep.size(); x++)
            sb.append(keep.elementAt(x)).append('\n');
        return sb.toString();
    }

    /** the jvm writes hs_err_pid* files next to the server when the jvm itself dies -
        take the ones written from an hour before the mark on. */
    static String hsErr() {
        long since = 0;
        try {
            // With no usable mark, since stays 0 and every hs_err_pid file is taken. 60*60*1000 =
            // 3,600,000 ms.
            since = Long.parseLong(previous.split("\\|")[0]) - 60 * 60 * 1000L;
        } catch (Exception e) {
        }
        StringBuffer sb = new StringBuffer();
        // "." is the working directory of the process.
        File_S[] list = new File_S(".").listFiles();
        for (int x = 0; list != null && x < list.length; x++) {
            if (!list[x].getName().startsWith("hs_err_pid") || list[x].lastModified() < since)
                continue;
            // Each file is cut to its first 64 KB, then to its first 150 lines.
            String t = readRange(list[x].getPath(), 0, 64 * 1024);
            String[] l = t.split("\r?\n");
            sb.append("### ").append(list[x].getName()).append('\n');
            for (int y = 0; y < l.length && y < 150; y++)
                sb.append(l[y]).append('\n');
        }
        return sb.toString();
    }

    /** put the whole report together. */
    public static String collect() {
        StringBuffer sb = new StringBuffer(Material.head(0));
        sb.append("Last running mark: ").append(describe(previous)).append('\n');
        String log = logEnd();
        sb.append("\n## the end of the server log before the stop\n").append(log.equals("") ? "(nothing found)\n" : log);

        // the out-of-memory lines from the log end
        StringBuffer oom = new StringBuffer();
        // Only the reported log excerpt is searched, not the whole log. "(no mark)" never yields
        // out-of-memory lines.
        String[] l = log.split("\n");
        for (int x = 0; x < l.length; x++)
            if (l[x].indexOf("OutOfMemoryError") >= 0 || l[x].indexOf("Java heap space") >= 0 || l[x].indexOf("GC overhead") >= 0)
                oom.append(l[x]).append('\n');
        if (oom.length() > 0)
            sb.append("\n## out-of-memory lines\n").append(oom);

        sb.append("\n## the last minute values saved before the stop\n").append(Samples.recent(30));
        String hs = hsErr();
        if (!hs.equals(""))
            sb.append("\n## JVM crash files\n").append(hs);
        return sb.toString();
    }
}
