/*
 * Validates a flow's wiring before it runs and returns the first problem as a message for the
 * user, or null when none is found. check builds a FlowGraph over the tasks and collects every
 * usable line as {from, type, to} from the Start connections and from each task's connections,
 * rejecting any dot that leads to more than one distinct target. It then walks the collected lines
 * twice against the graph: once to stop lines entering a loop from outside, and once to make each
 * Loop's Body line land inside that loop.
 */
package QualaLor;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;

public class FlowCheck
{

    /**
     * Checks run in a fixed order and the first failure returns at once, so a flow with several
     * problems reports only the earliest.
     */
    public static String check(Vector tasks, Vector root_connections)
    {
        if (tasks == null)
            tasks = new Vector();

        FlowGraph graph = new FlowGraph(tasks);

        Vector lines = new Vector(); // String[]{from, type, to}
        LinkedHashSet start_targets = new LinkedHashSet();

        if (root_connections != null)
            for (int x = 0; x < root_connections.size(); x++)
            {
                if (!(root_connections.elementAt(x) instanceof Properties))
                    continue;
                Properties c = (Properties)root_connections.elementAt(x);
                String type = c.getProperty("type", "").trim();
                String to = target(c);
                if (to == null || type.equalsIgnoreCase("dummy"))
                    continue; // lines without a target and dummy lines are ignored
                // Targets are kept in a set, so two Start lines to the same task count as one,
                // while lines to two different tasks fail below.
                start_targets.add(to);
                // Start lines get an empty source id, which the graph resolves to no task, so the
                // loop rule below names them Start.
                lines.addElement(new String[] {"", "start", to});
            }

        if (start_targets.size() > 1)
            return "Start has " + start_targets.size() + " lines. v27 runs one line per dot: add a Branch task after Start.";

        for (int x = 0; x < tasks.size(); x++)
        {
            if (!(tasks.elementAt(x) instanceof Properties))
                continue;
            Properties t = (Properties)tasks.elementAt(x);
            String id = t.getProperty("connectionID", "").trim();
            String name = t.getProperty("name", "").trim();
            if (name.equals(""))
                name = t.getProperty("type", "task");
            boolean branch = t.getProperty("type", "").equalsIgnoreCase("Branch");
            // Used only to bound the port numbers of branch lines; see branchCount for the 2..20
            // clamp.
            int branch_count = branchCount(t);
            // dots maps a dot key to its distinct targets, and order records keys by first
            // appearance, so the error below names the first crowded dot in connection order.
            Hashtable dots = new Hashtable(); // dot name -> set of targets
            Vector order = new Vector();
            Object conns = t.get("connections");
            if (conns instanceof Vector)
            {
                Vector v = (Vector)conns;
                for (int xx = 0; xx < v.size(); xx++)
                {
                    if (!(v.elementAt(xx) instanceof Properties))
                        continue;
                    Properties c = (Properties)v.elementAt(xx);
                    String type = c.getProperty("type", "").trim();
                    if (type.equalsIgnoreCase("dummy"))
                        continue; // dummy lines are ignored
                    if (type.equalsIgnoreCase("fail"))
                        type = "failure"; // treat "fail" as "failure"
                    String to = target(c);
                    if (to == null)
                        continue;
                    String dot = type;
                    if (type.equalsIgnoreCase("branch"))
                    {
                        // branch lines only make sense on a Branch task
                        int port = -1;
                        try
                        {
                            // An absent or non-numeric port leaves -1, which fails the range test
                            // and is shown as (none); port 0 is shown as 0.
                            port = Integer.parseInt(c.getProperty("port", "").trim());
                        }
                        catch (Exception e)
                        {
                        }
                        if (!branch)
                            return "Task \"" + name + "\" has a branch line, but only a Branch task has branch dots.";
                        if (port < 1 || port > branch_count)
                            return "Branch \"" + name + "\" has a line on dot " + (port < 0 ? "(none)" : ("" + port)) + ", but it has dots 1 to " + branch_count + ".";
                        // Each port is its own dot, so a Branch with ports 1 and 2 each wired once
                        // passes, while two targets on port 1 fail.
                        dot = "branch " + port;
                    }
                    LinkedHashSet targets = (LinkedHashSet)dots.get(dot);
                    if (targets == null)
                    {
                        targets = new LinkedHashSet();
                        dots.put(dot, targets);
                        order.addElement(dot);
                    }
                    targets.add(to);
                    // The stored type is the normalized one, but for branch lines it stays
                    // "branch" without the port, which the loop rules below do not use.
                    lines.addElement(new String[] {id, type, to});
                }
            }
            for (int xx = 0; xx < order.size(); xx++)
            {
                String dot = (String)order.elementAt(xx);
                int n = ((LinkedHashSet)dots.get(dot)).size();
                // Example: success lines to B, B and C give the set {B, C}, so n = 2 and the
                // message reads "has 2 success lines".
                if (n > 1)
                    return "Task \"" + name + "\" has " + n + " " + label(dot) + " lines. v27 runs one line per dot: add a Branch task.";
            }
        }

        // rule 2: lines into a loop only enter through its Loop task's Body line
        for (int x = 0; x < lines.size(); x++)
        {
            String[] line = (String[])lines.elementAt(x);
            Properties to = graph.task(line[2]);
            if (to == null)
                continue;
            // A target with no loopID is outside every loop, so any line may reach it.
            String loop = to.getProperty("loopID", "").trim();
            if (loop.equals(""))
                continue;
            // A line may enter only when it is the owning Loop task's own "loop" line, or when its
            // source sits inside that loop, found by following nested loopIDs upward through
            // inLoop.
            boolean body_line = line[0].equals(loop) && line[1].equalsIgnoreCase("loop");
            if (body_line || graph.inLoop(line[0], loop))
                continue;
            Properties from = graph.task(line[0]);
            Properties owner = graph.task(loop);
            // A source id unknown to the graph, including the empty id given to Start lines, is
            // named Start.
            String from_name = (from == null ? "Start" : "Task \"" + nameOf(from) + "\"");
            return from_name + " has a line into the loop \"" + (owner == null ? loop : nameOf(owner)) + "\" from outside it. Only the Loop task's Body line may enter a loop.";
        }

        // rule 3: the body target of a Loop must be inside its own loop
        for (int x = 0; x < lines.size(); x++)
        {
            String[] line = (String[])lines.elementAt(x);
            if (!line[1].equalsIgnoreCase("loop"))
                continue;
            Properties from = graph.task(line[0]);
            // Only "loop" lines from a task of type Loop are checked; a "loop" line from any other
            // task is skipped.
            if (from == null || !from.getProperty("type", "").equalsIgnoreCase("Loop"))
                continue;
            Properties body = graph.task(line[2]);
            // The target must exist and carry this Loop's own id as its loopID directly; a task in
            // a loop nested under it does not qualify.
            if (body == null || !body.getProperty("loopID", "").trim().equals(line[0]))
                return "The Body line of Loop \"" + nameOf(from) + "\" must go to a task inside its loop.";
        }

        return null;
    }

    static String target(Properties c)
    {
        // Blank, "null" and "undefined" ids all mean no target, so such lines are skipped by the
        // checks rather than reported.
        String to = c.getProperty("connectionID", "").trim();
        if (to.equals("") || to.equals("null") || to.equals("undefined"))
            return null;
        return to;
    }

    static String nameOf(Properties t)
    {
        String name = t.getProperty("name", "").trim();
        return (name.equals("") ? t.getProperty("type", "task") : name);
    }

    static String label(String dot)
    {
        // Maps dot keys to the words used in messages: jumpfail reads as false and an empty type
        // as unnamed; other keys print as they are.
        if (dot.equals("jumpfail"))
            return "false";
        if (dot.equals("true"))
            return "true";
        if (dot.equals(""))
            return "unnamed";
        return dot; // e.g. branch <port>, failure, loop
    }

    public static int branchCount(Properties t)
    {
        // The default of 2 survives a parse failure, and the result is clamped to 2..20, so "25"
        // gives 20, "1" gives 2 and "abc" gives 2.
        int n = 2;
        try
        {
            n = Integer.parseInt(t.getProperty("branch_count", "2").trim());
        }
        catch (Exception e)
        {
        }
        if (n < 2)
            n = 2;
        if (n > 20)
            n = 20;
        return n;
    }
}
