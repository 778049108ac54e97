package branevik.cluster;

import com.branevik.client.Worker;
import com.branevik.job.link.Values;

import branevik.handlers.Log;
import branevik.update.Updater;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The rolling update. The other active servers of the cluster are asked one by
 * one, over a cluster link, to update themselves, and each is watched until it
 * reports its update done before the next is asked. This server goes last and
 * runs its own update directly.
 *
 * The round runs on a worker, and the one in progress is kept in memory so
 * that anything can look at how far it has got.
 */
public class ClusterRolling {

    /** How long one server may take to report its update done. */
    static final long NODE_LIMIT_MS = 20 * 60 * 1000L;
    /** How often a server is asked, while it is being updated. */
    static final long POLL_MS = 3000L;

    /**
     * Held only while start() checks for a running round and installs a new one, so two callers
     * cannot both find no round running and each start one.
     */
    static final Object lock = new Object();
    /** The round in progress, or the last one, or nothing. */
    static volatile Map<String, Object> round = null;

    /** The round, for whoever looks at it. */
    public static Map<String, Object> status() {
        // Read the volatile field once, so every check and copy below works on the same round even
        // if start() replaces it meanwhile.
        Map<String, Object> r = round;
        if (r == null) {
            return Values.of("state", "none");
        }
        Map<String, Object> copy;
        // The worker changes the round and its rows only while holding r, so copying under the
        // same monitor gives a consistent picture. Each row is copied too, so later changes never
        // show through to the caller.
        synchronized (r) {
            copy = new LinkedHashMap<String, Object>(r);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Object o : (List) r.get("servers")) {
                rows.add(new LinkedHashMap<String, Object>((Map) o));
            }
            copy.put("servers", rows);
        }
        return copy;
    }

    /** Start the round. Refuses a second round while one is under way. */
    public static String start(String who) throws Exception {
        NodeIdentity me = NodeIdentity.existing();
        if (me == null || Cluster.links == null) {
            throw new Exception("This server is not in a cluster.");
        }
        final Map<String, Object> r;
        synchronized (lock) {
            Map<String, Object> was = round;
            // Only a round still "running" blocks. A "done" or "stopped" round is simply replaced.
            if (was != null && "running".equals(was.get("state"))) {
                throw new Exception("A rolling update is already running, started "
                        + was.get("started") + " by " + was.get("by") + ".");
            }
            // This server goes last.
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            Vector servers = ClusterStore.own().servers();
            for (int x = 0; x < servers.size(); x++) {
                Member s = (Member) servers.elementAt(x);
                // Only active members are listed. This server's own entry is skipped here and
                // added once at the end.
                if (!s.node_id.equals(me.id) && s.active()) {
                    rows.add(row(s.node_id, s.name));
                }
            }
            // This server's row is always added last, so the list is never empty. With no other
            // active server, the round is just this server updating itself.
            rows.add(row(me.id, Cluster.name()));
            r = new LinkedHashMap<String, Object>();
            r.put("state", "running");
            r.put("started", new Date().toString());
            r.put("by", who);
            r.put("ended", "");
            r.put("servers", rows);
            round = r;
        }
        final Map<String, Object> started = r;
        Worker.startWorker(() -> {
            runRound(started, who, me.id);
        }, "Cluster: rolling update");
        // The count includes this server.
        int n = ((List<?>) r.get("servers")).size();
        Log.log("SERVER", 0, "Cluster: a rolling update of " + n
                + " server(s) started by " + who + ".");
        return "Started: " + n + " server(s), one at a time, this one last.";
    }

    static Map<String, Object> row(String node, String name) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("node", node);
        m.put("name", name);
        m.put("state", "waiting");
        m.put("message", "");
        m.put("version_before", "");
        m.put("version_after", "");
        return m;
    }

    static void set(Map<String, Object> r, Map<String, Object> row, String state, String message) {
        synchronized (r) {
            row.put("state", state);
            row.put("message", message);
        }
    }

    static void end(Map<String, Object> r, String state) {
        synchronized (r) {
            r.put("state", state);
            r.put("ended", new Date().toString());
        }
    }

    /** The worker: one server at a time, from the top of the list. */
    static void runRound(Map<String, Object> r, String who, String me) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) r.get("servers");
        for (Map<String, Object> row : rows) {
            String node = (String) row.get("node");
            String name = (String) row.get("name");
            try {
                // This row is reached only when every earlier server reported done, because any
                // failure returns from the catch below.
                if (node.equals(me)) {
                    // The last one: the round ends and this server updates itself.
                    set(r, row, "updating", "This server updates itself now; its own update state follows on the About page.");
                    // The round is marked done before runUpdate is called, so its final state does
                    // not depend on runUpdate returning.
                    end(r, "done");
                    Log.log("SERVER", 0, "Cluster: rolling update: every other server is done; this server "
                            + name + " updates itself last.");
                    Updater.runUpdate("the cluster's rolling update for " + who, false);
                    return;
                }
                Map before = state(node);
                if (before == null) {
                    throw new Exception("it does not answer over the cluster link");
                }
                synchronized (r) {
                    row.put("version_before", Values.s(before, "version"));
                }
                // This is the baseline. A later "done" whose since is not greater than this
                // belongs to an earlier update, not to the one being asked for now.
                long since = Values.n(before, "since", 0L);
                String versionBefore = Values.s(before, "version");
                set(r, row, "updating", "Asked to update.");
                Map act = ClusterActions.act(node, "update_now", Values.of(), who, "rolling");
                Log.log("SERVER", 0, "Cluster: rolling update: " + name + ": " + Values.s(act, "text") + ".");
                String outcome = null;
                // The limit runs from just after the request. With a 3000 ms wait before each ask,
                // that allows about 400 asks (1,200,000 / 3000).
                long until = System.currentTimeMillis() + NODE_LIMIT_MS;
                while (outcome == null) {
                    if (System.currentTimeMillis() > until) {
                        throw new Exception("it did not report its update done within 20 minutes");
                    }
                    Thread.sleep(POLL_MS);
                    Map now = state(node);
                    if (now == null) {
                        // No answer is not a failure here; keep waiting.
                        set(r, row, "updating", "Switching: its cluster link is down for the moment.");
                        continue;
                    }
                    String state = Values.s(now, "state");
                    // A failure of an update newer than the one seen before ends this server at
                    // once, with no further waiting.
                    if (state.equals("failed") && Values.n(now, "since", 0L) > since) {
                        throw new Exception("its update failed: " + Values.s(now, "message"));
                    }
                    // Done only once an update newer than the one seen before has finished.
                    if (state.equals("done") && !Boolean.TRUE.equals(now.get("running"))
                            && Values.n(now, "since", 0L) > since) {
                        synchronized (r) {
                            row.put("version_after", Values.s(now, "version"));
                        }
                        // If the version is unchanged, the update finished without finding
                        // anything newer.
                        outcome = !Values.s(now, "version").equals(versionBefore)
                                ? "Updated: " + Values.s(now, "message")
                                : "Already on the newest version: " + Values.s(now, "message");
                    } else {
                        set(r, row, "updating", state + ": " + Values.s(now, "message"));
                    }
                }
                set(r, row, "done", outcome);
                Log.log("SERVER", 0, "Cluster: rolling update: " + name + ": " + outcome);
            } catch (Throwable t) {
                // One failure stops the round; the servers still waiting are left untouched.
                String why = t.getMessage() == null ? String.valueOf(t) : t.getMessage();
                set(r, row, "failed", why);
                // Earlier rows are already "done". Only rows still "waiting" are marked, so the
                // failed row keeps its own message.
                for (Map<String, Object> rest : rows) {
                    if ("waiting".equals(rest.get("state"))) {
                        set(r, rest, "not_touched", "The round stopped at " + name + ".");
                    }
                }
                end(r, "stopped");
                Log.log("SERVER", 0, "Cluster: rolling update stopped at " + name + ": " + why
                        + ". The servers after it were not touched.");
                return;
            }
        }
        // Reached only if no row carries this server's id.
        end(r, "done");
    }

    /** null when the server does not answer, or could not even say what state it is in. */
    static Map state(String node) {
        try {
            // Each ask waits at most 5 seconds.
            Object o = Cluster.links.call(node, "node.update.state", Values.of(), false, 5000L);
            // An answer that is not a map counts as no answer.
            return o instanceof Map ? (Map) o : null;
        } catch (Exception e) {
            return null;
        }
    }
}
