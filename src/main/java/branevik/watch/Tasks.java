/*
 * Defines the AI watch tasks as Properties records of string fields, works out when each runs next
 * and about how often a month, decides whether a task may run, and keeps its run history. builtIns
 * builds the shipped tasks with task(); next and runsPerMonth read the "schedule" and "days"
 * fields, and dayOk matches weekdays against DAYS. notApproved compares the stored approved_hash
 * with hash() whenever AiSettings requires a preview. The history is one store entry, "runs.XML",
 * that maps each task id to a Vector of runs, oldest first; its methods are synchronized on the
 * class, so keep's read-modify-write cannot interleave with the readers.
 */
package branevik.watch;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.ai.AiSettings;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Tasks {
  // Everything a task may read.
  public static final String[] MATERIAL = { "samples", "findings", "events", "log", "admin", "jobs", "threads", "status" };
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one: Sunday is 1, so "sun" sits at index 0.
   */
  public static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

  /**
   * Every field is stored as a string, numbers included, and callers parse them back with
   * defaults.
   */
  static Properties task(String id, String name, String schedule, String days, String material, String window, String instructions) {
    Properties p = new Properties();
    p.put("id", id);
    p.put("name", name);
    p.put("enabled", "false"); // off until switched on
    p.put("schedule", schedule);
    p.put("days", days);
    p.put("material", material);
    p.put("window_hours", window);
    p.put("instructions", instructions);
    p.put("model", ""); // empty means WatchAi's default model
    p.put("effort", "");
    p.put("escalate_model", "");
    p.put("max_cost", "0");
    p.put("notify", "warn");
    p.put("channels", "");
    p.put("approved_by", "");
    p.put("approved_at", "0");
    p.put("approved_hash", "");
    p.put("builtin", "true");
    return p;
  }

  // The shipped tasks: ordinary tasks built from the same fields, switched off until they are approved.
  public static Vector builtIns() {
    Vector v = new Vector();
    v.addElement(task("morning", "Morning summary", "daily:07:00", "", "samples,findings,events,log,admin,jobs,status", "24",
      "Summarize the last 24 hours of this file transfer server for its administrator: anything unusual, anything failing, what administrators changed, and what to look at today. Say plainly when everything looks normal."));
    v.addElement(task("logins", "Login attack review", "every:60", "", "events,findings", "2",
      "Look for signs of attacks on sign-ins: password spraying (one account, many addresses), credential stuffing (one address, many accounts), slow guessing spread over time, administrators signing in from unusual places. Name the accounts and addresses involved and say whether the server's bans are keeping up."));
    v.addElement(task("capacity", "Capacity forecast", "daily:06:00", "", "samples,status", "168",
      "From a week of hourly values, forecast capacity: disk space, memory, threads, open files, peak sessions and traffic. Say what will run out or slow down first, and when, at the current trend."));
    v.addElement(task("settings", "Weekly settings review", "daily:08:00", "mon", "admin,status,findings", "168",
      "Review the week's administrative changes and the server's state. Point out changes that weaken security (anonymous access, weaker ciphers, admin access from anywhere, disabled checks) or look like mistakes, and anything left half-done."));
    v.addElement(task("jobs", "Job health", "daily:07:30", "", "jobs,log,findings", "24",
      "Review the jobs of the last 24 hours: which failed, which ran much longer than usual, which did not run, and the errors in the log that explain them. Suggest the first thing to check for each."));
    return v;
  }

  /**
   * Returns the first task whose id matches, or null when none does.
   */
  public static Properties byId(String id) {
    Vector v = WatchSettings.tasks();
    for(int x = 0; x < v.size(); x++) if(((Properties)v.elementAt(x)).getProperty("id", "").equals(id)) return (Properties)v.elementAt(x);
    return null;
  }

  // The next time a task should run after "t" (epoch millis). "every:N" runs from t forward, never back-filling.
  public static long next(Properties task, long t) {
    String s = task.getProperty("schedule", "").trim();
    String days = task.getProperty("days", "").trim().toLowerCase();
    if(s.startsWith("every:")) {
      // Interval in minutes, never below 15; text that does not parse counts as 60.
      long m = Math.max(15, parse(s.substring(6), 60));
      // Slots are whole multiples of m minutes since the epoch, and the result is strictly after
      // t. Example: "every:90" at 02:10 UTC gives 03:00 UTC, and t exactly at 03:00 gives 04:30.
      long n = (t / (m * 60000) + 1) * m * 60000;
      // Skips slots on days that are not allowed; the 10000-step cap ends the loop when the days
      // list allows no slot, and the last slot tried is returned.
      for(int x = 0; x < 10000 && !dayOk(days, n); x++) n += m * 60000;
      return n;
    }
    if(s.startsWith("daily:")) {
      // Several times may be listed, as in "daily:07:00,19:00"; the earliest future one wins.
      String[] times = s.substring(6).split(",");
      long best = 0;
      for(int x = 0; x < times.length; x++) {
        String[] hm = times[x].trim().split(":");
        if(hm.length != 2) continue;
        int h = (int)parse(hm[0], -1), mi = (int)parse(hm[1], -1);
        // Malformed or out-of-range times are skipped; if all are skipped, best stays 0 and the
        // task never runs.
        if(h < 0 || h > 23 || mi < 0 || mi > 59) continue;
        // Calendar uses the default time zone, so daily times are local clock times, unlike the
        // epoch-aligned "every:" slots.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mi);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Tries the same clock time on up to eight successive days, so a full week is covered even
        // when today's time has passed. Example: "daily:08:00" with days "mon" and t at Monday
        // 09:00: Monday 08:00 is not after t and Tuesday to Sunday are not allowed, so the next
        // Monday is taken at d=7.
        for(int d = 0; d < 8; d++) {
          long n = c.getTimeInMillis();
          if(n > t && dayOk(days, n)) {
            if(best == 0 || n < best) best = n;
            break;
          }
          c.add(Calendar.DAY_OF_MONTH, 1);
        }
      }
      return best;
    }
    return 0; // unknown schedule: never runs
  }

  static boolean dayOk(String days, long t) {
    // An empty days list allows every day.
    if(days.equals("")) return true;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(t);
    // Wrapping both sides in commas makes a weekday match only a whole entry, and removing spaces
    // accepts "mon, fri". next lowercases the list before it gets here.
    return ("," + days.replace(" ", "") + ",").indexOf("," + DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + ",") >= 0;
  }
  /**
   * Any failure, including null input, gives the default.
   */
  static long parse(String s, long def) {
    try {
      return Long.parseLong(s.trim());
    }
    catch(Exception e) {
      return def;
    }
  }

  // How many times a month a task runs, for the cost estimate.
  public static double runsPerMonth(Properties task) {
    String s = task.getProperty("schedule", "").trim();
    String days = task.getProperty("days", "").trim();
    // The share of the week comes from counting comma-separated entries, so "mon,fri" gives 2/7.
    double dayShare = days.equals("") ? 1 : days.split(",").length / 7.0;
    // Example: "every:60" on all days gives 60 × 24 × 30.4 / 60 = 729.6 runs.
    if(s.startsWith("every:")) return (60.0 * 24.0 * 30.4) / Math.max(15, parse(s.substring(6), 60)) * dayShare;
    // Example: "daily:07:00,19:00" with days "mon" gives 30.4 × 2 × 1/7 ≈ 8.7 runs.
    if(s.startsWith("daily:")) return 30.4 * s.substring(6).split(",").length * dayShare;
    return 0;
  }

  // The hash of the parts of a task that decide what it sees and says. Changing any of them needs approval again.
  public static String hash(Properties task) {
    try {
      // An empty model resolves to WatchAi.model(), so a change of the default model also needs
      // approval again.
      String model = (task.getProperty("model", "").trim().equals("") ? WatchAi.model() : task.getProperty("model").trim());
      // Newlines separate the fields so that text cannot shift from one field to the next and give
      // the same string; WatchAi.base() is included so that switching the AI service needs
      // approval again.
      String s = task.getProperty("material", "") + "\n" + task.getProperty("window_hours", "") + "\n" + task.getProperty("instructions", "") + "\n" + model + "\n" + task.getProperty("escalate_model", "") + "\n" + WatchAi.base();
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] h = md.digest(s.getBytes("UTF8"));
      StringBuffer sb = new StringBuffer();
      // Only the first 12 bytes are kept, giving 24 hex characters.
      for(int x = 0; x < 12; x++) sb.append(String.format("%02x", h[x] & 0xff));
      return sb.toString();
    }
    catch(Exception e) {
      return "";
    }
  }

  // Null when the task may run; otherwise the reason it must not.
  public static String notApproved(Properties task) {
    // When no preview is required, a task may run whether or not it was approved.
    if(!AiSettings.previewRequired()) return null;
    String h = task.getProperty("approved_hash", "");
    if(h.equals("")) return "Not approved yet: preview its material and approve it.";
    if(!h.equals(hash(task))) return "Changed since it was approved (material, window, instructions, model or AI service): preview and approve it again.";
    return null;
  }

  // ---- the run history ----

  static synchronized Properties runsStore() {
    // A missing entry, or one of another type, reads as an empty history.
    Object o = WatchStore.read("runs.XML");
    return (o instanceof Properties ? (Properties)o : new Properties());
  }

  // Keeps a run for the console: at most 50 per task, and none older than the keep period.
  static synchronized void keep(String taskId, Properties run) {
    Properties all = runsStore();
    Object o = all.get(taskId);
    Vector v = (o instanceof Vector ? (Vector)o : new Vector());
    // The answer and the material of a run are stored obscured: they hold what the task read and what it reported.
    Properties stored = (Properties)run.clone();
    if(stored.get("answer") != null) stored.put("answer", WatchStore.seal(stored.getProperty("answer")));
    if(stored.get("sent") != null) stored.put("sent", WatchStore.seal(stored.getProperty("sent")));
    v.addElement(stored);
    while(v.size() > 50) v.removeElementAt(0);
    long cutoff = System.currentTimeMillis() - WatchSettings.keepDays() * 24L * 3600 * 1000;
    // Walks backwards so that a removal does not shift entries not yet checked; a run without a
    // time counts as 0 and is dropped.
    for(int x = v.size() - 1; x >= 0; x--) if(Long.parseLong(((Properties)v.elementAt(x)).getProperty("time", "0")) < cutoff) v.removeElementAt(x);
    all.put(taskId, v);
    WatchStore.write("runs.XML", all, "aiwatch_runs");
  }

  public static synchronized JSONArray runs(String taskId, int limit, boolean withSent) {
    Properties all = runsStore();
    Object o = all.get(taskId);
    Vector v = (o instanceof Vector ? (Vector)o : new Vector());
    JSONArray result = new JSONArray();
    // Newest first, stopping at limit; a limit of 0 gives an empty array.
    for(int x = v.size() - 1; x >= 0 && result.size() < limit; x--) {
      Properties r = (Properties)v.elementAt(x);
      JSONObject j = new JSONObject();
      String[] keys = { "id", "verdict", "title", "model", "error", "note", "trigger", "escalated" };
      // Missing keys come out as empty strings, so the console always sees every field.
      for(int k = 0; k < keys.length; k++) j.put(keys[k], r.getProperty(keys[k], ""));
      j.put("time", Long.parseLong(r.getProperty("time", "0")));
      j.put("tokens", Long.parseLong(r.getProperty("tokens", "0")));
      j.put("usd", r.getProperty("usd", ""));
      String ans = WatchStore.open(r.getProperty("answer", ""));
      if(!ans.equals("")) {
        try {
          // A reply that parses as a JSON object goes under "answer"; anything else is returned as
          // plain text under "answer_text".
          Object parsed = Watch.jsonObject(ans);
          if(parsed == null) throw new Exception("not JSON");
          j.put("answer", parsed);
        }
        catch(Exception e) {
          j.put("answer_text", ans);
        }
      }
      // The material a run read is returned only when asked for.
      if(withSent) j.put("sent", WatchStore.open(r.getProperty("sent", "")));
      result.add(j);
    }
    return result;
  }

  public static synchronized Properties lastRuns() {
    Properties all = runsStore();
    Properties out = new Properties();
    for(Enumeration e = all.keys(); e.hasMoreElements();) {
      String k = e.nextElement().toString();
      Object o = all.get(k);
      // The last element is the most recent run, because keep appends.
      if(o instanceof Vector && ((Vector)o).size() > 0) out.put(k, ((Vector)o).lastElement());
    }
    return out;
  }
}
