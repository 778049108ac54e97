/*
 * Builds a directed graph of a flow's tasks keyed by connectionID and answers reachability and
 * loop-membership questions over it. The constructor indexes every task with a nonblank id by id
 * and by uppercased name in a first pass. A second pass then builds each task's outgoing edge set,
 * resolving names and ids against those indexes. reaches caches one breadth-first reachable set
 * per source, which stays valid because the edges are not changed after construction; inLoop
 * follows loopID links upward.
 */
package QualaLor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

public class FlowGraph
{
    HashMap by_id = new HashMap(); // connectionID -> Properties task
    HashMap by_name = new HashMap(); // name (uppercase) -> connectionID (first wins)
    HashMap edges = new HashMap(); // connectionID -> HashSet of target connectionIDs

    /**
     * Each entry holds the full set reached from its key, including the key itself.
     */
    HashMap reach = new HashMap(); // memo for reaches()

    public FlowGraph(Vector tasks)
    {
        if (tasks == null)
            tasks = new Vector();
        Vector default_failure = new Vector(); // ids of tasks named DEFAULT FAILURE
        for (int x = 0; x < tasks.size(); x++)
        {
            if (!(tasks.elementAt(x) instanceof Properties))
                continue;
            Properties t = (Properties)tasks.elementAt(x);
            String id = t.getProperty("connectionID", "").trim();
            // Tasks without an id cannot be targeted, so they get neither an index entry nor
            // edges.
            if (id.equals(""))
                continue;
            by_id.put(id, t);
            String name = t.getProperty("name", "").trim().toUpperCase();
            // Only the first task with a given name is indexed, so a name shared by two tasks
            // resolves to the earlier one.
            if (!name.equals("") && !by_name.containsKey(name))
                by_name.put(name, id);
            if (name.equals("DEFAULT FAILURE"))
                default_failure.addElement(id);
        }
        // The second pass needs the complete by_id, by_name and default_failure from the first
        // pass, because a task may name or point to one listed after it.
        for (int x = 0; x < tasks.size(); x++)
        {
            if (!(tasks.elementAt(x) instanceof Properties))
                continue;
            Properties t = (Properties)tasks.elementAt(x);
            String id = t.getProperty("connectionID", "").trim();
            if (id.equals(""))
                continue;
            HashSet out = new HashSet();
            Object conns = t.get("connections");
            if (conns instanceof Vector)
            {
                Vector v = (Vector)conns;
                for (int xx = 0; xx < v.size(); xx++)
                    if (v.elementAt(xx) instanceof Properties)
                    {
                        String to = ((Properties)v.elementAt(xx)).getProperty("connectionID", "").trim();
                        // Connection targets are added as given, without checking by_id; reaches
                        // treats an id with no edge set as a dead end.
                        if (!to.equals(""))
                            out.add(to);
                    }
            }
            // implicit targets named or referenced by id in task settings
            addNamed(out, t.getProperty("jump_task", ""));
            addId(out, t.getProperty("jump_task_id", ""));
            addId(out, t.getProperty("jump_false_task_id", ""));
            addNamed(out, t.getProperty("taskToCall", "")); // call target by name
            // taskToCall is tried both as a name and as an id, so either stored form produces an
            // edge.
            addId(out, t.getProperty("taskToCall", "")); // call target when stored as an id
            addNamed(out, t.getProperty("fail_jump", ""));
            // Each task gains an edge to every DEFAULT FAILURE task except itself, so those tasks
            // count as reachable from anywhere.
            for (int xx = 0; xx < default_failure.size(); xx++)
                if (!((String)default_failure.elementAt(xx)).equals(id))
                    out.add(default_failure.elementAt(xx)); // any task may fail into DEFAULT FAILURE
            edges.put(id, out);
        }
    }

    void addNamed(HashSet out, String name)
    {
        // Names match case-insensitively because both the index and the lookup use uppercase; an
        // unknown name adds nothing.
        name = (name == null ? "" : name.trim().toUpperCase());
        if (name.equals(""))
            return;
        Object id = by_name.get(name);
        if (id != null)
            out.add(id);
    }

    void addId(HashSet out, String id)
    {
        id = (id == null ? "" : id.trim());
        if (id.equals(""))
            return;
        // Unlike explicit connections, ids from settings only become edges when they name a known
        // task.
        if (by_id.containsKey(id))
            out.add(id);
    }

    public Properties task(String id)
    {
        return (id == null ? null : (Properties)by_id.get(id));
    }

    // True if a path of edges (breadth-first over all edge types) leads from->to.
    // reaches(x, x) is true -- a task always reaches itself.
    public synchronized boolean reaches(String from, String to)
    {
        if (from == null || to == null)
            return false;
        if (from.equals(to))
            return true;
        // Example: with edges A->B and B->C, the first reaches(A, C) visits A, B and C, caches {A,
        // B, C} under A and returns true, so later calls from A are lookups; synchronized stops
        // concurrent callers from racing on the cache.
        HashSet seen = (HashSet)reach.get(from);
        if (seen == null)
        {
            seen = new HashSet();
            Vector todo = new Vector();
            todo.addElement(from);
            seen.add(from);
            while (todo.size() > 0)
            {
                // Taking from the front makes the walk breadth-first, and the seen set keeps
                // cycles from queuing a task twice.
                Object at = todo.remove(0);
                HashSet out = (HashSet)edges.get(at);
                if (out == null)
                    continue; // no known outgoing edges
                Object[] a = out.toArray();
                for (int x = 0; x < a.length; x++)
                    if (seen.add(a[x]))
                        todo.addElement(a[x]);
            }
            reach.put(from, seen);
        }
        return seen.contains(to);
    }

    // True if following the loopID chain upward from the task 'id' reaches 'loop_id'.
    public boolean inLoop(String id, String loop_id)
    {
        if (id == null || loop_id == null || loop_id.equals(""))
            return (false);
        Properties t = task(id);
        // A loopID chain that cycles back on itself would never end, so the walk stops after 100
        // steps and answers false.
        int depth = 0; // cycle guard
        while (t != null && depth < 100)
        {
            String l = t.getProperty("loopID", "").trim();
            // Reaching a task outside any loop answers false, as does a loopID naming no task,
            // because task then returns null and ends the loop.
            if (l.equals(""))
                return (false);
            if (l.equals(loop_id))
                return (true);
            t = task(l);
            depth++;
        }
        return (false);
    }
}
