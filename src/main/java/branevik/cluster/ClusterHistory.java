package branevik.cluster;

import com.branevik.job.link.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Recent numbers of every cluster member, kept in a ring per server, one
 * sample every five seconds.
 */
public class ClusterHistory {

  // One sample every five seconds, and an hour of that.
  public static final long STEP_MS = 5 * 1000L;
  /**
   * 720 steps of 5 s are 3,600 s, one hour.
   */
  public static final int STEPS = 720;

  // Marks a slot with no value, so it stays distinguishable from a real 0.
  static final long EMPTY = Long.MIN_VALUE;

  // The series kept per server, in this order.
  public static final String[] SERIES = {"sessions", "speed_in", "speed_out", "cpu", "cpu_os",
      "heap_used", "heap_max", "threads", "transfers_in", "transfers_out", "jobs_running",
      "files_in", "files_out"};

  /**
   * Per server, long[SERIES.length][STEPS]; a step's slot is step % STEPS.
   */
  final HashMap rings = new HashMap();
  // The newest step each ring has a value for.
  final HashMap newest = new HashMap();

  /**
   * Integer division: 12,345 ms is step 2.
   */
  static long step(long ms) {
    return ms / STEP_MS;
  }

  /** Records one status record of a server. */
  public synchronized void sample(String node, Map record, long when) {
    if (node == null || node.equals("") || record == null)
      return;
    long s = step(when);
    long[][] ring = ring(node);
    Long last = (Long) newest.get(node);
    // A sample a lap or more behind newest has no slot of its own left.
    if (last != null && s <= last - STEPS)
      return;
    // Steps with no status since the last one are emptied.
    if (last != null && s > last) {
      // Clears at most one lap, so a long gap touches each slot once. With last 100 and s 104,
      // steps 101 to 103 are emptied.
      for (long k = last + 1; k < s && k <= last + STEPS; k++)
        for (int x = 0; x < SERIES.length; x++)
          ring[x][(int) (k % STEPS)] = EMPTY;
    }
    Map load = Values.map(record, "load");
    Map res = Values.map(record, "res");
    int i = (int) (s % STEPS);
    for (int x = 0; x < SERIES.length; x++) {
      String name = SERIES[x];
      // load wins when both hold the name; in neither, the slot is emptied.
      Map from = load.containsKey(name) ? load : res;
      ring[x][i] = from.containsKey(name) ? Values.n(from, name, 0) : EMPTY;
    }
    // newest only moves forward; an older sample doesn't pull it back.
    if (last == null || s > last)
      newest.put(node, s);
  }

  /**
   * Not synchronized itself; callers hold the lock.
   */
  long[][] ring(String node) {
    long[][] ring = (long[][]) rings.get(node);
    if (ring == null) {
      ring = new long[SERIES.length][STEPS];
      for (int x = 0; x < SERIES.length; x++)
        java.util.Arrays.fill(ring[x], EMPTY);
      rings.put(node, ring);
    }
    return ring;
  }

  /** Drops the history of a server. */
  public synchronized void forget(String node) {
    rings.remove(node);
    newest.remove(node);
  }

  /**
   * The last points steps, aligned to the same steps for every server, oldest
   * first. A step with no value is null.
   */
  public synchronized Map series(List nodes, List names, int points) {
    // Out of range means a full hour.
    if (points <= 0 || points > STEPS)
      points = STEPS;
    // One end step for all servers keeps their series aligned.
    long end = step(System.currentTimeMillis());
    java.util.LinkedHashMap out = new java.util.LinkedHashMap();
    out.put("step_ms", STEP_MS);
    out.put("end", end * STEP_MS);
    out.put("points", (long) points);
    java.util.LinkedHashMap all = new java.util.LinkedHashMap();
    Iterator it = rings.keySet().iterator();
    while (it.hasNext()) {
      String node = (String) it.next();
      // A null or empty filter means every server.
      if (nodes != null && nodes.size() > 0 && !nodes.contains(node))
        continue;
      long[][] ring = (long[][]) rings.get(node);
      long last = (Long) newest.get(node);
      java.util.LinkedHashMap per = new java.util.LinkedHashMap();
      for (int x = 0; x < SERIES.length; x++) {
        if (names != null && names.size() > 0 && !names.contains(SERIES[x]))
          continue;
        ArrayList v = new ArrayList(points);
        for (long k = end - points + 1; k <= end; k++) {
          // Steps past newest, a lap or more behind it, or negative give null, so a slot from an
          // earlier lap is never read. With last 1000, step 280 is null.
          if (k > last || k <= last - STEPS || k < 0) {
            v.add(null);
            continue;
          }
          long n = ring[x][(int) (k % STEPS)];
          v.add(n == EMPTY ? null : Long.valueOf(n));
        }
        per.put(SERIES[x], v);
      }
      all.put(node, per);
    }
    out.put("series", all);
    return out;
  }

  /** All kept history, in the form load reads back. */
  public synchronized Map export() {
    return series(null, null, STEPS);
  }

  /** Fill in what is missing. Never overwrite a server this run has itself. */
  @SuppressWarnings("unchecked")
  public synchronized void load(Map exported) {
    // end is sent in ms and turned back into a step.
    long end = Values.n(exported, "end", 0) / STEP_MS;
    int points = (int) Values.n(exported, "points", STEPS);
    Map all = Values.map(exported, "series");
    Iterator it = all.keySet().iterator();
    while (it.hasNext()) {
      String node = String.valueOf(it.next());
      // Servers this run has already sampled are kept.
      if (rings.containsKey(node))
        continue;
      Map per = Values.map(all, node);
      long[][] ring = ring(node);
      long last = -1;
      for (int x = 0; x < SERIES.length; x++) {
        List v = Values.list(per, SERIES[x]);
        for (int k = 0; k < v.size() && k < points; k++) {
          // Maps index k back to its step: with end 10,000 and 720 points, k 0 is step 9,281.
          long s = end - points + 1 + k;
          if (s < 0 || v.get(k) == null)
            continue;
          ring[x][(int) (s % STEPS)] = ((Number) v.get(k)).longValue();
          if (s > last)
            last = s;
        }
      }
      // A server with no values is dropped again, not left with an empty ring.
      if (last >= 0)
        newest.put(node, last);
      else
        rings.remove(node);
    }
  }
}
