package QualaLor;

import java.util.Properties;
import java.util.Vector;

public class FlowPath
{
    public static class Frame // one active Loop, newest last in a path's 'loops'
    {
        public String id = ""; // the Loop task's connectionID
        public String name = "";
        /**
         * e.g. "Loop 1" becomes "Loop_1".
         */
        public String var_name = ""; // the prefix its vars answer to (name with odd chars -> _)
        public int index = 0; // 0-based
        /**
         * While total is -1, loop_total and loop_last resolve to "".
         */
        public int total = -1; // -1 = unbounded
        public long start = 0; // epoch millis

        public Frame(String id, String name, int index, int total, long start)
        {
            this.id = (id == null ? "" : id);
            this.name = (name == null ? "" : name);
            this.var_name = varName(this.name);
            this.index = index;
            this.total = total;
            this.start = start;
        }
    }

    // The Loop task's name reduced to letters and digits -- "Loop 1" answers to
    // loop_Loop_1_index / loop_Loop_1_total / loop_Loop_1_last / loop_Loop_1_number.
    public static String varName(String name)
    {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; name != null && x < name.length(); x++)
        {
            char c = name.charAt(x);
            sb.append(((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) ? c : '_');
        }
        return (sb.toString());
    }

    public FlowScope scope;
    public Vector forks = new Vector(); // FlowScope.Seg -- this branch's fork context
    public Vector loops = new Vector(); // Frame -- active Loops this branch is inside
    public Vector items = new Vector(); // this branch's item list (independent of its siblings' lists)
    public Vector errors = new Vector(); // error messages recorded on this branch
    public Vector unhandled = new Vector();
    public String at = "";
    public String state = "running";
    public String parked_at = ""; // task id of the join it is parked on
    public int seq = 0;
    public Properties restore_loop = null;
    public String released_join = null;
    public String released_reason = null;
    public String resume_progress = null;
    public Vector resume_items = null;

    /**
     * e.g. "f1:2,f3:1", outermost fork first.
     */
    public String forkString() // forkID:port,forkID:port...
    {
        StringBuffer sb = new StringBuffer();
        Vector v = forks;
        for (int x = 0; x < v.size(); x++)
        {
            FlowScope.Seg s = (FlowScope.Seg)v.elementAt(x);
            if (sb.length() > 0)
                sb.append(",");
            sb.append(s.fork.id).append(":").append(s.port);
        }
        return (sb.toString());
    }

    /**
     * Ports only, outermost first: forks at ports 2, 1, 1 give "2.1.1".
     */
    public String dotPath() // human-readable: 2.1.1
    {
        StringBuffer sb = new StringBuffer();
        Vector v = forks;
        for (int x = 0; x < v.size(); x++)
        {
            FlowScope.Seg s = (FlowScope.Seg)v.elementAt(x);
            if (sb.length() > 0)
                sb.append(".");
            sb.append(s.port);
        }
        return (sb.toString());
    }

    /**
     * e.g. an index of 0 is written as ":1".
     */
    public String loopString() // loopID:number,loopID:number (1-based)
    {
        StringBuffer sb = new StringBuffer();
        Vector v = loops;
        for (int x = 0; x < v.size(); x++)
        {
            Frame f = (Frame)v.elementAt(x);
            if (sb.length() > 0)
                sb.append(",");
            sb.append(f.id).append(":").append((f.index + 1));
        }
        return (sb.toString());
    }

    public Frame loop() // the branch's innermost loop position
    {
        Vector v = loops;
        // Loops are appended newest last, so the last element is the innermost.
        return (v.size() == 0 ? null : (Frame)v.elementAt(v.size() - 1));
    }

    // Resolve a loop_ var as seen from this path.
    //   loop_index, loop_number, loop_total, loop_first, loop_last, loop_elapsed
    //     -- the innermost loop
    //   loop_NAME_index / number / total / first / last / elapsed
    //     -- the innermost Loop task named NAME on this path
    // Returns null when 'name' is not a loop_ var or no matching loop context exists.
    public String loopVar(String name)
    {
        // The "loop_" prefix is case-sensitive. With no active loop, every name gives null.
        if (name == null || name.startsWith("loop_") == false || loops.size() == 0)
            return (null);
        String[] suffixes = new String[] {"index", "number", "total", "first", "last", "elapsed"};
        for (int x = 0; x < suffixes.length; x++)
        {
            String suffix = suffixes[x];
            Frame f = null;
            if (name.equals("loop_" + suffix))
                f = loop();
            else if (name.endsWith("_" + suffix) && name.length() > ("loop__" + suffix).length())
            {
                // Strips "loop_" and "_suffix": "loop_Loop_1_total" gives "Loop_1".
                String var = name.substring("loop_".length(), (name.length() - suffix.length() - 1));
                // Searches newest first, so the innermost loop with that name wins.
                for (int xx = loops.size() - 1; xx >= 0 && f == null; xx--)
                {
                    Frame ff = (Frame)loops.elementAt(xx);
                    if (ff.var_name.equals(var))
                        f = ff;
                }
            }
            if (f != null)
            {
                if (suffix.equals("index"))
                    return ("" + f.index);
                if (suffix.equals("number"))
                    return ("" + (f.index + 1));
                // Returns "" rather than null, so the var still resolves when the loop is
                // unbounded.
                if (suffix.equals("total"))
                    return (f.total < 0 ? "" : ("" + f.total));
                if (suffix.equals("first"))
                    return ("" + (f.index == 0));
                if (suffix.equals("last"))
                    return (f.total < 0 ? "" : ("" + (f.index == (f.total - 1))));
                // Whole seconds since the frame started, truncated.
                if (suffix.equals("elapsed"))
                    return ("" + ((System.currentTimeMillis() - f.start) / 1000L));
            }
        }
        return (null);
    }

    public void addError(String error) // lock-safe error recording
    {
        // Read once, so the null check and the lock use the same scope.
        FlowScope s = scope;
        if (s == null)
        {
            errors.addElement(error);
            return;
        }
        // Fork error counters are shared with sibling branches, so updates hold the scope lock.
        // Without a scope, only this path's list changes.
        synchronized (s)
        {
            errors.addElement(error);
            // count the error on every fork this branch is inside
            for (int x = 0; x < forks.size(); x++)
                ((FlowScope.Seg)forks.elementAt(x)).fork.errors++;
        }
    }
}
