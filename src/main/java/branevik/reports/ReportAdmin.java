/*
 * Maintenance actions over an ActivityStore. verify walks the stored files and reports day and
 * segment counts, the problems found (at most 1000 listed) and the time taken. redact replaces one
 * user name with a generated token in five user-bearing columns of the files, in the SQL side when
 * the store has one, and in saved runs; it then clears the engine cache and journals the erase
 * under the acting principal. The import and database actions hand their arguments to other
 * classes.
 */
package branevik.reports;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

/** Report maintenance for the admin: redact a person from everything,
 *  verify the stored days, import v11 reports, manage the database. */
public class ReportAdmin {

    /** Verify every stored day and segment and list what fails. */
    public static JSONObject verify(ActivityStore st) throws Exception {
        java.util.List<String> problems = new java.util.ArrayList<>();
        if (st.files() == null)
            throw new Exception("this store has no files to verify");
        long t = System.currentTimeMillis();
        // The returned array is read as days checked at index 0 and segments at index 1; problems
        // collects one message per failure.
        int[] n = st.files().verify(problems, null);
        JSONObject o = new JSONObject();
        o.put("days", (long) n[0]);
        o.put("segments", (long) n[1]);
        JSONArray a = new JSONArray();
        // Only the first 1000 messages are returned, while problem_count still gives the full
        // total.
        for (int x = 0; x < problems.size() && x < 1000; x++) a.add(problems.get(x));
        o.put("problems", a);
        o.put("problem_count", (long) problems.size());
        o.put("took_ms", System.currentTimeMillis() - t);
        o.put("ok", problems.isEmpty());
        branevik.handlers.Log.log("REPORT", 0, "REPORT: verify checked " + n[0]
                + " days and " + n[1] + " segments: "
                + (problems.isEmpty() ? "no problems" : problems.size() + " problem(s), the first: " + problems.get(0)));
        return o;
    }

    public static JSONObject redact(ActivityStore st, String conn, String user,
                                    ReportScope scope) throws Exception {
        if (user == null || user.trim().isEmpty())
            throw new Exception("name the user to erase");
        if (st.files() == null)
            throw new Exception("this store has no files");
        // The token is "erased-" plus the first 8 characters of a SHA-2 of connection, user and
        // System.nanoTime(), so erasing the same name twice gives two different tokens.
        String replacement = "erased-" + branevik.handlers.Common.getSHA2(
                new java.io.ByteArrayInputStream((conn + "/" + user + "/" + System.nanoTime()).getBytes("UTF8"))).substring(0, 8);
        // Flush pending events before the files are rewritten.
        st.flushNow();
        int days = 0;
        // All five column rewrites run while holding the store's sealLock.
        synchronized (st.sealLock) {
            // The total adds each column's return value, so a day touched for two columns counts
            // twice.
            for (Col c : new Col[]{Schema.USER, Schema.USER_TRIED, Schema.TRIGGER_USER, Schema.INITIATOR, Schema.RECIPIENT})
                days += st.files().redact(c, user, replacement, System.currentTimeMillis(), null);
        }
        long sqlRows = 0;
        // The database side is redacted only when the store has one; its row counts are summed
        // across the same five columns.
        if (st.sql() != null)
            for (Col c : new Col[]{Schema.USER, Schema.USER_TRIED, Schema.TRIGGER_USER, Schema.INITIATOR, Schema.RECIPIENT})
                sqlRows += st.sql().redact(c, user, replacement);
        int saved = branevik.reports.SavedRuns.redact(user, replacement);
        st.engine().clearCache(); // cached pages hold the old names
        // The journal entry names the acting principal as user and carries only the token as
        // target, never the erased name.
        ActivityEvent e = new ActivityEvent(Schema.ADMIN, System.currentTimeMillis());
        e.set(Schema.NODE, branevik.activity.Activity.nodeName());
        e.set(Schema.ACTION, "erase_person");
        e.set(Schema.OUTCOME, "ok");
        e.set(Schema.USER, scope.principal.name);
        e.set(Schema.CONN_GROUP, scope.principal.conn);
        e.set(Schema.COMMAND, "reportsAdmin redact");
        e.set(Schema.TARGET, replacement);
        branevik.activity.Activity.offer(e);
        JSONObject o = new JSONObject();
        o.put("days_rewritten", (long) days);
        o.put("database_rows", sqlRows);
        o.put("saved_reports", (long) saved);
        o.put("note", "The journal's newest file can still hold the name until it"
                + " rolls over (within a day), and the quota counters keep their"
                + " totals under the old name until they age out.");
        o.put("replaced_with", replacement);
        branevik.handlers.Log.log("REPORT", 0, "REPORT: " + scope.owner()
                + " erased a person from the activity store (" + days
                + " days rewritten, now " + replacement + ").");
        return o;
    }

    public static Object importAction(String action, java.util.Properties request,
                                      ReportScope scope) throws Exception {
        // Delegates with the caller's scope; the result is returned unchanged.
        return branevik.activity.V11Import.action(action, request, scope);
    }

    public static Object sql(String action, ReportScope scope) throws Exception {
        // Only the action string is passed on.
        return branevik.activity.SqlAdmin.action(action);
    }
}
