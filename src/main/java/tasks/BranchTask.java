package tasks;

import QualaLor.FlowCheck;
import QualaLor.FlowMerge;
import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

/**
    BRANCH dot. Hands the job to several "dots", each taking the items that match its own
    filter. It hands down copies, so the dots may carry the same file if several match it.
*/
public class BranchTask extends Task {
    // one entry per dot (1..number), each the Vector of items sent down that dot, or
    // null if the dot has no line
    public Vector branch_lists = new Vector();

    /**
     * Builds the dot from its settings. It only sets the fields that run() reads.
     */
    public BranchTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public Task go() {
        run();
        return(null);
    }

    /**
     * Fills branch_lists in dot order, so entry x belongs to dot x+1. The job itself still carries
     * every item on, whatever the dots take.
     */
    public void run() {
        try {
            newItems = items;
            int number = FlowCheck.branchCount(prefs);
            // Any value other than "sequential" runs as parallel, ignoring case, and a missing
            // value does too. Here it only changes the message.
            boolean sequential = prefs.getProperty("branch_run", "parallel").equalsIgnoreCase("sequential");
            msg("Branching " + items.size() + " item(s) into " + number + " dots" + (sequential ? ", one dot after another." : ", all at once."));

            for(int i = 1;i <= number;i++) {
                // The status is checked before each dot, so a stop or pause takes effect between
                // dots.
                Start.checkStatus(tracker, this);
                String label = "dot " + i + (prefs.getProperty("branch_" + i + "_name", "").trim().equals("") ? "" : " (" + prefs.getProperty("branch_" + i + "_name", "").trim() + ")");
                // a dot only gets items if there is a line out of it
                String line = lineTarget(prefs, i);
                if(line == null) {
                    // The null keeps the place, so later dots stay at their own number.
                    branch_lists.addElement(null);
                    msg("Branch " + label + " has no line: its items are dropped.");
                    continue;
                }
                // the filter of the dot, an empty one matches everything
                String dec = prefs.getProperty("branch_" + i + "_filter", "*").trim();
                if(dec.equals("")) {
                    dec = "*";
                }
                Vector sent = newList();
                if(dec.equals("*")) {
                    // A "*" filter sends every item without running a search, so no variables are
                    // filled in.
                    sent = (Vector)items.clone();
                }
                else {
                    for(int x = 0;x < items.size();x++) {
                        Properties item = (Properties)items.elementAt(x);
                        lastItem = item;
                        // The filter gets the item's variables filled in, then both the filter and
                        // the url are url-decoded before they are matched.
                        if(Common.do_search(Common.url_decode(replace_vars_line(dec, item, info)), Common.url_decode(item.getProperty("url", "")), false, 0)) {
                            sent.addElement(item);
                        }
                    }
                }
                // lastItem ends on the final item, whichever items the filter picked.
                if(items.size() > 0) {
                    lastItem = (Properties)items.elementAt(items.size() - 1);
                }
                // copies of the items, so the dots do not share them
                Vector copy = FlowMerge.copyItems(sent);
                branch_lists.addElement(copy);
                msg("Branch " + label + ": " + copy.size() + " item(s)" + (dec.equals("*") ? "." : " matching " + dec + "."));
            }

            // There is one stat for the whole run, taken from the first item. An empty job records
            // none.
            if(items.size() > 0) {
                addStat((Properties)items.elementAt(0), true);
            }
        }
        catch(Exception e) {
            // branch_lists keeps the dots finished before the failure.
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }

    /**
     * How many items each dot with a line sent, as "dot:count" pairs
     */
    public String sentSummary() {
        StringBuffer sb = new StringBuffer();
        for(int x = 0;x < branch_lists.size();x++) {
            Vector v = (Vector)branch_lists.elementAt(x);
            if(v != null) {
                if(sb.length() > 0) {
                    sb.append(",");
                }
                // Numbers are x+1, so dot 2 with no line gives "1:3,3:0". A dot with a line but no
                // items still shows as ":0".
                sb.append((x + 1)).append(":").append(v.size());
            }
        }
        return(sb.toString());
    }

    /**
     * The id the branch line of a dot leads to, or null if the dot has no line
     */
    public static String lineTarget(Properties prefs, int port) {
        // A missing "connections" entry, or one that is not a Vector, means no dot has a line.
        Object conns = prefs.get("connections");
        if(!(conns instanceof Vector)) {
            return(null);
        }
        Vector v = (Vector)conns;
        for(int x = 0;x < v.size();x++) {
            if(v.elementAt(x) instanceof Properties) {
                Properties c = (Properties)v.elementAt(x);
                // The first "branch" connection whose port matches the dot number wins, ignoring
                // case and spaces around the port.
                if(c.getProperty("type", "").equalsIgnoreCase("branch") && c.getProperty("port", "").trim().equals("" + port)) {
                    String to = c.getProperty("connectionID", "").trim();
                    // "", "null" and "undefined" count as no target, and the search goes on to
                    // later connections.
                    if(!to.equals("") && !to.equals("null") && !to.equals("undefined")) {
                        return(to);
                    }
                }
            }
        }
        return(null);
    }
}
