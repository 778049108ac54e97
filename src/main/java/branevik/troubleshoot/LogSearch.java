/*
 * Gathers one case's log lines. run reads the case properties, builds a LogMatch for the username
 * and ip (leaving out lines whose prefix names the case creator), and walks files() from the
 * current log back through the rolled logs, newest first. Each file is read twice over the same
 * tail: the first pass collects the session ids whose prefix names the user or ip inside the
 * window, and the second keeps the user's lines, lines of those sessions, lines that mention them,
 * and every server error line, tallying them into a Result. Byte, line and error budgets are
 * shared across files and spent newest first, so when they run out the oldest lines are the ones
 * dropped. Each file's kept lines are inserted at the front of the chunk lists, so found.log and
 * errors.log come out oldest first.
 */
package branevik.troubleshoot;

import com.branevik.client.File_S;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Searches the current log and the rolled logs that cover the case window.
 *  
 *  A line belongs to the user when its prefix names them, when it is in one of
 *  their sessions, or when it mentions them.
 *  
 *  Two lists are written into the case folder:
 *  
 *  found.log  - this user's lines, in chronological order.
 *  errors.log - the server's errors inside the window, regardless of the user.
 *  
 *  Both are bounded, and so are the bytes read. */
public class LogSearch
{
    /* byte and line budgets, shared by all the files searched */
    static final long MAX_READ = 300 * 1024 * 1024;
    /**
     * Within one file a deque keeps only the latest matching lines up to what is left, so with
     * 5000 left and 6000 matches in the current log, the first 1000 read are dropped and no older
     * file adds any.
     */
    static final int MAX_LINES = 5000;
    /**
     * The same scheme applies to server error lines, counted apart from the line budget.
     */
    static final int MAX_ERRORS = 1000;
    
    public static File_S currentLog()
            throws Exception
    {
        // Path of the active log, taken from the log_location setting after
        // change_vars_to_values_static fills in its variables.
        return new File_S(branevik.server.ServerStatus.change_vars_to_values_static(branevik.server.ServerStatus.SG("log_location"), null, null, null));
    }
    
    public static File_S rolledFolder()
            throws Exception
    {
        // Rolled logs are looked for in the folder Common.logsFolderOf derives from the current
        // log's path.
        return new File_S(branevik.handlers.Common.logsFolderOf(LogSearch.currentLog().getPath()));
    }

    public static File_S jobLogFolder()
            throws Exception
    {
        // The trailing slash lets callers append a file name directly.
        return new File_S(LogSearch.rolledFolder().getPath() + "/jobs/");
    }

    /* the current log, then the rolled .log files modified since the window opens,
       newest first */
    static List<File> files(long since)
            throws Exception
    {
        List<File> out = new ArrayList<File>();
        File_S cur = LogSearch.currentLog();
        if(cur.exists())
        {
            out.add(cur);
        }
        File[] rolled = LogSearch.rolledFolder().listFiles();
        if(rolled != null)
        {
            // Newest first, so the shared byte budget goes to the most recent rolled logs before
            // older ones.
            Arrays.sort(rolled, new Comparator<File>()
            {
                public int compare(File a, File b)
                {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for(int x = 0; x < rolled.length; x++)
            {
                if(rolled[x].isFile() == false)
                {
                    continue;
                }
                String name = rolled[x].getName().toLowerCase();
                if(name.endsWith(".log") == false)
                {
                    continue;
                }
                // The current log may itself sit in the rolled folder; comparing canonical paths
                // stops it being searched twice.
                if(rolled[x].getCanonicalPath().equals(cur.getCanonicalPath()))
                {
                    continue;
                }
                // A file last modified before the window opened is taken to hold no lines inside
                // it and is skipped without being opened.
                if(rolled[x].lastModified() < since)
                {
                    continue;
                }
                out.add(rolled[x]);
            }
        }
        return out;
    }
    
    /* The time of a log line, read from the field before the first '|' or, when the
     * line does not start with a digit, from the field after it. The previous parse
     * is cached and only redone when the time text changes. */
    static class Clock
    {
        /**
         * SimpleDateFormat keeps parse state between calls, so each read loop in run builds its
         * own Clock.
         */
        SimpleDateFormat sdf;
        
        String lastText = null;
        
        /**
         * lastText stays null until the first successful parse, and a failed parse does not
         * replace the cache, so bad time text is parsed again on each line.
         */
        long lastTime = -1L;
        
        Clock(SimpleDateFormat _sdf)
        {
            this.sdf = _sdf;
        }
        
        Clock()
        {
            String format = branevik.server.ServerStatus.SG("log_date_format");
            try
            {
                // A setting that is null or comes back equal to its own key is treated as unset;
                // Locale.US keeps the AM/PM marker in English.
                this.sdf = new SimpleDateFormat(format == null || format.equals("log_date_format") ? "MM/dd/yyyy hh:mm:ss aa" : format, java.util.Locale.US);
                /* strict parsing, so text that only resembles a date is not taken as one */
                this.sdf.setLenient(false);
            }
            catch(Exception ex)
            {
                // An invalid configured pattern lands here; this fallback keeps SimpleDateFormat's
                // default lenient parsing.
                this.sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", java.util.Locale.US);
            }
        }
        
        /* -1 when the line carries no time */
        long time(String line)
        {
            int bar = line.indexOf('|');
            // No '|', one at index 0, or one beyond index 40 means no time field: a first '|' at
            // index 22 passes, one at 45 gives -1.
            if(bar < 1 || bar > 40)
            {
                return -1;
            }
            // A short first field (its '|' before index 24) that starts with a non-digit is taken
            // as a tag, and the time is read from the second field, whose closing '|' must be
            // within 41 characters of the first.
            if(bar < 24 && line.length() > bar + 1 && Character.isDigit(line.charAt(0)) == false)
            {
                /* the date is in the second field */
                int bar2 = line.indexOf('|', bar + 1);
                if(bar2 < 0 || bar2 - bar > 41)
                {
                    return -1;
                }
                return parse(line.substring(bar + 1, bar2));
            }
            return parse(line.substring(0, bar));
        }
        
        long parse(String text)
        {
            // Lines written in the same second share the same text, so most lines return the
            // cached value without parsing.
            if(text.equals(this.lastText))
            {
                return this.lastTime;
            }
            try
            {
                long t = this.sdf.parse(text).getTime();
                this.lastText = text;
                this.lastTime = t;
                return t;
            }
            catch(Exception ex)
            {
                // Unparseable text gives -1, which callers treat the same as a line with no time.
                return -1;
            }
        }
    }
    
    public static class Result
    {
        public int lines = 0;
        
        public int errors = 0;
        
        public int files = 0;
        
        /**
         * Counts the lines written to errors.log, while errors counts the user's lines that
         * isSessionError accepts.
         */
        public int serverErrors = 0;
        
        /**
         * Adds each line's character count plus one for its terminator, not encoded bytes.
         */
        public long bytesRead = 0;
        
        /**
         * first and last are epoch milliseconds of the earliest and latest matched time; 0 means
         * none was seen.
         */
        public long first = 0;
        
        public long last = 0;
        /* the user's sessions, keyed by log file name and session id */
        public Set<String> sessions = new HashSet<String>();
        
        /* what the log knows about the sessions above */
        public Set<String> protocols = new TreeSet<String>();
        
        /**
         * Sorted sets, so the joined lists in toProperties come out in a stable order.
         */
        public Set<String> addresses = new TreeSet<String>();
        
        public Set<String> users = new TreeSet<String>();
        /* a budget ran out, so the results are only the latest part */
        public boolean cut = false;
        /* the first of the user's failed lines */
        public List<String> errorSamples = new ArrayList<String>();
        
        /**
         * Flattens the counts for reporting: errors goes out as session_errors, sessions only as
         * its size, and errorSamples is left out.
         */
        public java.util.Properties toProperties()
        {
            java.util.Properties out = new java.util.Properties();
            out.put("lines", String.valueOf(this.lines));
            out.put("session_errors", String.valueOf(this.errors));
            out.put("server_errors", String.valueOf(this.serverErrors));
            out.put("files", String.valueOf(this.files));
            out.put("bytes_read", String.valueOf(this.bytesRead));
            out.put("first", String.valueOf(this.first));
            out.put("last", String.valueOf(this.last));
            out.put("sessions", String.valueOf(this.sessions.size()));
            out.put("protocols", String.join(", ", this.protocols));
            out.put("addresses", String.join(", ", this.addresses));
            out.put("users", String.join(", ", this.users));
            out.put("cut", String.valueOf(this.cut));
            return out;
        }
    }

    public static Result run(java.util.Properties case_)
            throws Exception
    {
        // A missing key yields an empty string; an empty username and ip make the matcher empty,
        // so no user lines are kept but server errors still are.
        LogMatch matcher = new LogMatch(String.valueOf(case_.getProperty("username", "")), String.valueOf(case_.getProperty("ip", ""))).except(String.valueOf(case_.getProperty("created_by", "")));
        // since is epoch milliseconds; absent means 0, which lets every rolled log pass the
        // modification-time filter.
        long since = Long.parseLong(case_.getProperty("since", "0"));
        long until = Cases.until(case_);
        String dir = Cases.folder(case_.getProperty("id"));
        Result result = new Result();
        List<File> files = files(since);
        /* collected oldest first and written out the same way: that is the order
           it is read in */
        List<List<String>> chunks = new ArrayList<List<String>>();
        List<List<String>> errors = new ArrayList<List<String>>();
        // left counts bytes taken from the end of each file; the loop stops once bytes are spent
        // or both line budgets are.
        long left = MAX_READ;
        int lines_left = MAX_LINES;
        int errors_left = MAX_ERRORS;
        for(int x = 0; x < files.size() && left > 0 && (lines_left > 0 || errors_left > 0); x++)
        {
            File f = files.get(x);
            // Only the tail that fits the remaining byte budget is read: a 500 MB file with 300 MB
            // left starts at byte 200 MB and marks the result as cut.
            long start = Math.max(0, f.length() - left);
            if(start > 0)
            {
                result.cut = true;
            }
            result.files++;
            /* first pass: the sessions whose prefix matches, so that their other
               lines count too */
            java.util.Set<String> sessions = new java.util.HashSet<String>();
            // Skipped for an empty matcher; the set is rebuilt per file because session ids repeat
            // across logs, and it lets the second pass take a session's lines that come before the
            // one naming the user.
            if(matcher.empty() == false)
            {
                Clock clock = new Clock();
                long ts = -1;
                BufferedReader br = LogSearch.open(f, start);
                try
                {
                    String line;
                    while((line = br.readLine()) != null)
                    {
                        long l = clock.time(line);
                        if(l > 0)
                        {
                            ts = l;
                        }
                        // Undated lines carry the last seen time; lines before any dated line have
                        // ts -1 and pass the window check.
                        if(ts > 0 && (ts < since || ts > until))
                        {
                            continue;
                        }
                        LogMatch.Prefix p = LogMatch.prefix(line);
                        if(matcher.byPrefix(p))
                        {
                            sessions.add(p.session);
                        }
                    }
                }
                finally
                {
                    br.close();
                }
            }
            ArrayDeque<String> lines = new ArrayDeque<String>();
            ArrayDeque<String> problems = new ArrayDeque<String>();
            Clock clock = new Clock();
            long ts = -1;
            /* the verdict of the last dated line, carried to the undated lines after it */
            boolean mine = false;
            BufferedReader br = LogSearch.open(f, start);
            try
            {
                String line;
                while((line = br.readLine()) != null)
                {
                    // Counted before the window check, so lines outside the window count toward
                    // bytesRead too.
                    result.bytesRead += line.length() + 1;
                    long l = clock.time(line);
                    if(l > 0)
                    {
                        ts = l;
                    }
                    if(ts > 0 && (ts < since || ts > until))
                    {
                        continue;
                    }
                    // Only dated lines are judged on their own; undated lines take the verdict of
                    // the dated line before them.
                    boolean dated = l > 0;
                    LogMatch.Prefix p = dated ? LogMatch.prefix(line) : null;
                    // A dated line counts when its prefix does not name the excluded admin and it
                    // either names the user or ip, belongs to a first-pass session, or mentions
                    // them in its text.
                    boolean is = matcher.empty() == false && (dated ? (
                           matcher.excluded(p) == false && (matcher.byPrefix(p) || LogMatch.inSessions(p, sessions) || matcher.mentions(line))
                           ) : mine);
                    if(is)
                    {
                        // Once the line budget is spent, matching lines still feed the session,
                        // protocol, address, error and time tallies but are not kept.
                        if(lines_left > 0)
                        {
                            lines.addLast(line);
                            // Sliding window: lines_left is fixed while a file is read, and
                            // dropping the oldest keeps the file's latest matches.
                            if(lines.size() > lines_left)
                            {
                                lines.pollFirst();
                            }
                        }
                        if(p != null)
                        {
                            /* keyed by file name too, as session ids repeat across logs */
                            result.sessions.add(f.getName() + ":" + p.session);
                            if(p.protocol.equals("") == false)
                            {
                                result.protocols.add(p.protocol);
                            }
                            if(p.ip.equals("") == false)
                            {
                                result.addresses.add(p.ip);
                            }
                            // Blank names and anonymous, in any letter case, are not recorded as
                            // users.
                            if(p.user.equals("") == false && p.user.equalsIgnoreCase("anonymous") == false)
                            {
                                result.users.add(p.user);
                            }
                        }
                        if(LogMatch.isSessionError(line))
                        {
                            result.errors++;
                            // Capped at 50 across all files in read order, so samples come from
                            // the newest file first and its earliest kept lines.
                            if(result.errorSamples.size() < 50)
                            {
                                result.errorSamples.add(line);
                            }
                        }
                        // For an undated line ts comes from the dated line before it, so first and
                        // last use each matched line's nearest time.
                        if(ts > 0)
                        {
                            if(result.first == 0 || ts < result.first)
                            {
                                result.first = ts;
                            }
                            if(ts > result.last)
                            {
                                result.last = ts;
                            }
                        }
                    }
                    if(dated)
                    {
                        // Set after the dated line is judged, ready for the undated lines that
                        // follow it.
                        mine = is;
                    }
                    // Taken for every line inside the window whatever the matcher says, with the
                    // same sliding-window cap.
                    if(errors_left > 0 && LogMatch.isError(line))
                    {
                        problems.addLast(line);
                        if(problems.size() > errors_left)
                        {
                            problems.pollFirst();
                        }
                    }
                }
            }
            finally
            {
                br.close();
            }
            // The byte budget is charged with the part of the file read, measured on disk rather
            // than by bytesRead.
            left -= f.length() - start;
            lines_left -= lines.size();
            errors_left -= problems.size();
            // Inserting at index 0 reverses the newest-first file order, so older files' chunks
            // come first in the output.
            chunks.add(0, new ArrayList<String>(lines));
            errors.add(0, new ArrayList<String>(problems));
            result.lines += lines.size();
            result.serverErrors += problems.size();
        }
        // Running out of the line budget also marks the result cut, as older matching lines may be
        // left unread.
        if(lines_left <= 0)
        {
            result.cut = true;
        }
        // Both files are written even when empty, and FileOutputStream replaces any earlier copies
        // in the case folder.
        LogSearch.write(dir + "found.log", chunks);
        LogSearch.write(dir + "errors.log", errors);
        return result;
    }
    
    static BufferedReader open(File f, long start)
            throws Exception
    {
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
        raf.seek(start);
        // Decoded as UTF-8 with a 256 KB buffer; a seek into the middle of a character only
        // garbles the partial line that is skipped next.
        BufferedReader br = new BufferedReader(new InputStreamReader(Channels.newInputStream(raf.getChannel()), "UTF8"), 256 * 1024);
        if(start > 0)
        {
            /* skip the partial line at the start */
            br.readLine();
        }
        return br;
    }
    
    /**
     * Writes each chunk's lines in list order, each ended with CRLF.
     */
    static void write(String path, List<List<String>> chunks)
            throws Exception
    {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF8"));
        try
        {
            for(int x = 0; x < chunks.size(); x++)
            {
                for(int y = 0; y < chunks.get(x).size(); y++)
                {
                    bw.write(chunks.get(x).get(y));
                    bw.write("\r\n");
                }
            }
        }
        finally
        {
            bw.close();
        }
    }
}
