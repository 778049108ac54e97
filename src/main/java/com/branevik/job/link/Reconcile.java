package com.branevik.job.link;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Decisions about the runs an engine holds, compared with the record
    of every run.  Pure: inputs are state, outputs are decisions. */
public final class Reconcile
{
  private Reconcile() { }

  /** Decisions about the runs an engine holds. */
  public static final String KEEP = "keep";
  public static final String STOP = "stop";
  public static final String ADOPT = "adopt";

  /** A run the record books live on this engine, but the engine does not
      hold it. */
  public static final String LOST = "lost";


  /** Verdicts about held runs, and about live runs the engine does not
      hold.
      @param held one map per held run: run, epoch
      @param record latest status of every run (run id -> map) */
  public static LinkedHashMap<String, String> verdicts(String engine_id, List held, Map<String, Map> record)
  {
    // Insertion order: held runs in the order given, then LOST runs in the record's iteration
    // order. A run held twice gets the verdict of its last entry.
    LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();

    for (int x = 0; x < held.size(); x++)
    {
      Map h = (Map) held.get(x);
      String run = Values.s(h, "run");
      // A missing epoch is 0 here but -1 in the record below, so when both sides lack one they
      // never match and the run gets STOP.
      long epoch = Values.n(h, "epoch", 0L);
      Map r = record.get(run);

      if (r == null)
      {
        // Not in the record yet - adopt it.
        out.put(run, ADOPT);
      }
      else if (Values.b(r, "live") == true && engine_id.equals(Values.s(r, "engine")) == true
               && Values.n(r, "epoch", -1L) == epoch)
      {
        out.put(run, KEEP);
      }
      else
      {
        // Ended, given to another engine, or another epoch.
        out.put(run, STOP);
      }
    }

    // The other direction: runs recorded live on this engine that it does
    // not hold.
    Iterator<Map.Entry<String, Map>> it = record.entrySet().iterator();
    while (it.hasNext() == true)
    {
      Map.Entry<String, Map> e = it.next();
      if (out.containsKey(e.getKey()) == true)
      {
        // Runs already judged from the held list keep that verdict.
        continue;
      }
      Map r = e.getValue();
      // Epoch is not compared here; any live run on this engine that is not held counts as LOST.
      if (Values.b(r, "live") == true && engine_id.equals(Values.s(r, "engine")) == true)
      {
        out.put(e.getKey(), LOST);
      }
    }

    return out;
  }
}
