/*
 * Keeps an in-memory registry of longer-running operations, keyed by a generated id and owned by
 * one caller. start() registers a running Operation after sweeping operations that ended over an
 * hour ago; progress is updated on the Operation, and finish() later sets the result, error and
 * final state. get() and list() return only the caller's own operations, and Operation.json
 * renders the polled view. Cancelling works through the cancelRequested flag: finish() reports
 * cancelled when it is set and no error is given.
 */
package branevik.api;

import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;

import java.time.Instant;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Operations that can take longer than one request. Each gets an id to poll,
 * may be cancellable, and stays listable for one hour after it ends.
 *
 * Kept in memory only. States: running | succeeded | failed | cancelled.
 */
public class ApiAsync {

    /**
     * The changing fields are volatile, so a value written by one thread is seen by threads
     * reading the operation.
     */
    public static class Operation {
        public String id = "";
        public String owner = "";
        public String operation = "";
        public volatile String state = "running";
        public volatile int progress = 0;
        public volatile Object result = null;
        public volatile ApiError error = null;
        public volatile boolean cancelRequested = false;
        public boolean cancellable = false;
        public long started = System.currentTimeMillis();
        public volatile long ended = 0;

        @SuppressWarnings("unchecked")
        public JSONObject json(String base, String requestId) {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("operation", operation);
            o.put("state", state);
            o.put("progress", (long)progress);
            o.put("started", Instant.ofEpochMilli(started).toString());
            o.put("ended", ended == 0 ? null : Instant.ofEpochMilli(ended).toString());
            o.put("cancellable", cancellable);
            // The result is shown only on success, so a cancelled operation never shows one, even
            // if it has one.
            if(state.equals("succeeded"))
                o.put("result", result);
            if(state.equals("failed") && error != null)
                o.put("error", error.problem(base, operation, requestId));
            return o;
        }
    }

    /**
     * Sweeping happens only inside start(), so finished operations can stay listed past KEEP_MS
     * until the next start.
     */
    static final Hashtable operations = new Hashtable();
    static final long KEEP_MS = 3600000; // finished operations stay listable an hour
    /**
     * Changed only inside the synchronized start(), which keeps ids from repeating within a
     * millisecond.
     */
    static long counter = 0;

    public static synchronized Operation start(String owner, String operation, boolean cancellable) {
        sweep();
        Operation o = new Operation();
        // The id joins the time in milliseconds in base 36, the counter in base 36 and
        // Common.makeBoundary(6).
        o.id = "op-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(++counter, 36) + "-" + Common.makeBoundary(6);
        o.owner = owner;
        o.operation = operation;
        o.cancellable = cancellable;
        operations.put(o.id, o);
        return o;
    }

    public static void finish(Operation o, Object result, ApiError error) {
        o.result = result;
        o.error = error;
        // An error wins over a cancel request. Progress becomes 100 on success or cancel and stays
        // as it was on failure.
        o.state = error != null ? "failed" : (o.cancelRequested ? "cancelled" : "succeeded");
        o.progress = error == null ? 100 : o.progress;
        o.ended = System.currentTimeMillis();
    }

    // Only the owner may read their job - another owner sees it as missing.
    public static Operation get(String id, String owner) {
        Operation o = (Operation)operations.get(id);
        return (o != null && o.owner.equals(owner)) ? o : null;
    }

    /**
     * Includes running operations and finished ones not yet swept, in the Hashtable's enumeration
     * order.
     */
    public static Vector list(String owner) {
        Vector r = new Vector();
        Enumeration e = operations.elements();
        while(e.hasMoreElements()) {
            Operation o = (Operation)e.nextElement();
            if(o.owner.equals(owner))
                r.addElement(o);
        }
        return r;
    }

    static void sweep() {
        long now = System.currentTimeMillis();
        Enumeration e = operations.keys();
        while(e.hasMoreElements()) {
            Object k = e.nextElement();
            Operation o = (Operation)operations.get(k);
            // Running operations have ended 0 and are never swept.
            if(o != null && o.ended > 0 && now - o.ended > KEEP_MS)
                operations.remove(k);
        }
    }
}
