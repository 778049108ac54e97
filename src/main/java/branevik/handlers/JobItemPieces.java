package branevik.handlers;

import com.branevik.client.File_S;
import com.branevik.job.JobBroker;
import com.branevik.job.items.ItemList;
import com.branevik.job.items.ItemSpace;
import com.branevik.job.link.Values;
import com.branevik.job.orch.Orch;

import branevik.server.daemon.DMZServerCommon;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
 * Moves a job's item lists between a server and a DMZ in pieces. The server
 * either sends the job's items to the DMZ piece by piece ahead of the run, or
 * fetches the items of a finished job piece by piece; each piece is one small
 * command the DMZ answers like any other.
 */
public class JobItemPieces {

    /*
     * Items to a piece.
     */
    public static final int PIECE = 5000;

    /*
     * Item lists kept on a DMZ between commands, by id: lists the server sends
     * in, and lists a finished job answers with. Each entry is an Object[] of
     * the list's ItemSpace, the ItemList and the time it was last used.
     */
    static final Hashtable lists = new Hashtable();

    public static int spill() {
        try {
            // An unset or unparsable value gives 10000. The same number sets when a list spills
            // and how large a result must be to stay on the DMZ.
            return Integer.parseInt(System.getProperty("crushmft.qualalor.item_list_spill", "10000").trim());
        } catch (Exception e) {
            return 10000;
        }
    }

    /*
     * Sends one piece of a job's items to a DMZ. Returns false when the DMZ
     * does not answer piece 0, so a caller can fall back; every other failure
     * throws.
     */
    public static boolean put(String use_dmz, String pieces_id, int seq, Vector piece, String job_name) throws Exception {
        Properties request = new Properties();
        request.put("pieces_id", pieces_id);
        request.put("seq", "" + seq);
        request.put("piece", piece);
        request.put("job_name", job_name);// the DMZ names the list's folder after the job
        // Each piece has its own response id, so answers to different pieces cannot be taken for
        // one another.
        String id = pieces_id + "_put_" + seq;
        DMZServerCommon.sendCommand(use_dmz, request, "RUN:JOB_ITEMS", id);
        // Piece 0 gets a short wait so that put can return false and the caller can fall back
        // quickly. Later pieces follow a DMZ that already took piece 0, so they get the long wait.
        Properties p = DMZServerCommon.getResponse(id, seq == 0 ? 15 : 300);
        if (p == null) {
            if (seq == 0) {
                return false;
            }
            throw new Exception("The DMZ " + use_dmz + " did not take piece " + (seq + 1) + " of the job's items.");
        }
        Properties answer = (Properties) p.get("data");
        if (answer != null && !answer.getProperty("error", "").equals("")) {
            throw new Exception("The DMZ " + use_dmz + ": " + answer.getProperty("error"));
        }
        return true;
    }

    /**
     * Fetches one zero-based piece of a kept result. Passing last as true makes the DMZ drop and
     * close the list after this piece, so no piece can be fetched again after that.
     */
    public static Vector get(String use_dmz, String results_id, int seq, boolean last) throws Exception {
        Properties request = new Properties();
        request.put("results_id", results_id);
        request.put("seq", "" + seq);
        request.put("last", "" + last);
        String id = results_id + "_get_" + seq;
        DMZServerCommon.sendCommand(use_dmz, request, "RUN:JOB_ITEMS_GET", id);
        Properties p = DMZServerCommon.getResponse(id, 300);
        if (p == null) {
            throw new Exception("The DMZ " + use_dmz + " did not send piece " + (seq + 1) + " of the job's result.");
        }
        Properties answer = (Properties) p.get("data");
        if (answer == null) {
            throw new Exception("The DMZ " + use_dmz + " sent an empty answer for piece " + (seq + 1) + " of the job's result.");
        }
        if (!answer.getProperty("error", "").equals("")) {
            throw new Exception("The DMZ " + use_dmz + ": " + answer.getProperty("error"));
        }
        return (Vector) answer.get("piece");
    }

    /*
     * The folder for an item list: the configured item folder if one is set,
     * otherwise the job's inprogress folder. It is named for the id given.
     */
    static File folder(String job_name, String id) {
        String f = System.getProperty("crushmft.qualalor.item_folder", "").trim();
        if (!f.equals("")) {
            f = f.replace('\\', '/');
            // Backslashes become slashes, and a slash is added only when the configured folder
            // lacks one.
            return new File(f + (f.endsWith("/") ? "" : "/") + id + ".items/");
        }
        return new File(System.getProperty("crushmft.jobs_location", "./") + "jobs/"
                + Common.dots(job_name.equals("") ? "linked" : job_name) + "/inprogress/" + id + ".items/");
    }

    /*
     * Drops and closes every list that has not been used for an hour.
     */
    static void sweep() {
        Enumeration keys = lists.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object[] o = (Object[]) lists.get(key);
            // o[2] is the last use in milliseconds, and 3600000 ms is one hour.
            if (o != null && System.currentTimeMillis() - ((Long) o[2]).longValue() > 3600000) {
                // Hashtable.remove returns the entry to only one caller. The list is therefore
                // closed once, even if a sweep and a last fetch reach it together.
                if (lists.remove(key) != null) {
                    close(o);
                }
            }
        }
    }

    static void close(Object[] o) {
        try {
            ((ItemSpace) o[0]).close();
        } catch (Exception e) {
            Log.log("SERVER", 0, e);
        }
    }

    /**
     * The incoming Properties are reused, so the id the request carried stays with its answer.
     */
    static void answer(Properties p, Properties answer, Vector queue) {
        p.put("data", answer);
        p.put("type", "RESPONSE");
        queue.addElement(p);
    }

    /*
     * The DMZ side of JOB_ITEMS: one piece of the job's source list arrives as
     * an ordinary command and joins the partial list its peer is filling.
     */
    public static void dmzPiece(Properties p, Vector queue) {
        // The request's data is taken out because p itself goes back as the answer, and it should
        // not echo the piece.
        Properties request = (Properties) p.remove("data");
        Properties answer = new Properties();
        try {
            sweep();
            String pieces_id = request.getProperty("pieces_id", "");
            int seq = Integer.parseInt(request.getProperty("seq", "0"));
            Object[] o = (Object[]) lists.get(pieces_id);
            if (o == null) {
                // Only piece 0 may start a list. A later piece that arrives after a sweep or a
                // restart fails instead of starting a partial list. Pieces after 0 are not checked
                // against seq and are appended in the order they arrive.
                if (seq != 0) {
                    throw new Exception("Piece " + (seq + 1) + " of the job's items came without the pieces before it.");
                }
                ItemSpace s = ItemSpace.create("in_" + pieces_id, folder(request.getProperty("job_name", ""), "in_" + pieces_id), spill());
                o = new Object[] { s, ItemList.of(s), Long.valueOf(System.currentTimeMillis()) };
                lists.put(pieces_id, o);
            }
            ((ItemList) o[1]).addAll((Vector) request.get("piece"));
            // Each piece restarts the hour before sweep drops the list.
            o[2] = Long.valueOf(System.currentTimeMillis());
        } catch (Throwable e) {
            Log.log("SERVER", 0, e);
            answer.put("error", e.toString());
        }
        answer(p, answer, queue);
    }

    /*
     * The DMZ side of JOB_ITEMS_GET: one piece of the list a finished linked
     * job left behind, answered like any other command. The last piece lets the
     * list go.
     */
    public static void dmzGet(Properties p, Vector queue) {
        Properties request = (Properties) p.remove("data");
        Properties answer = new Properties();
        try {
            sweep();
            String results_id = request.getProperty("results_id", "");
            int seq = Integer.parseInt(request.getProperty("seq", "0"));
            Object[] o = (Object[]) lists.get(results_id);
            if (o == null) {
                throw new Exception("The job's result is no longer on the DMZ (more than an hour without a request, or the DMZ restarted).");
            }
            o[2] = Long.valueOf(System.currentTimeMillis());
            ItemList l = (ItemList) o[1];
            // With PIECE 5000 and 12000 items, seq 2 gives 10000 to 11999, which is 2000 items. A
            // seq past the end gives an empty piece rather than an error.
            int from = seq * PIECE;
            int to = Math.min(l.size(), from + PIECE);
            Vector piece = new Vector(Math.max(0, to - from));
            for (int x = from; x < to; x++) {
                piece.addElement(l.elementAt(x));
            }
            answer.put("piece", piece);
            // The list is closed only if this call removed it, so it is never closed twice
            // alongside sweep.
            if (request.getProperty("last", "").equals("true") && lists.remove(results_id) != null) {
                close(o);
            }
        } catch (Throwable e) {
            Log.log("SERVER", 0, e);
            answer.put("error", e.toString());
        }
        answer(p, answer, queue);
    }

    /*
     * The DMZ's run id for a request: "DMZ" followed by the letters and digits
     * of the request id.
     */
    static String dmzRunId(String request_id) {
        // For example, "a-b_1" becomes "DMZab1".
        return "DMZ" + request_id.replaceAll("[^A-Za-z0-9]", "");
    }

    /*
     * Cancels the run that was started for this request, found by the id
     * dmzRunId built for it.
     */
    public static void dmzCancel(Properties p) {
        String run = dmzRunId(p.getProperty("id", ""));
        Orch o = JobBroker.orch;
        Log.log("SERVER", 0, "READ:RUN:JOB_CANCEL:" + run + ":"
                + (o == null ? "no job engine" : Values.s(o.command(run, "cancel", "", "", 0L), "text")));
    }

    /*
     * Runs a linked job on the DMZ and queues its outcome as a RESPONSE; any
     * failure is answered with an error instead.
     */
    public static void dmzRunJob(Properties reply, Properties info, Vector queue) {
        try {
            runJob(reply, info, queue);
        } catch (Throwable e) {
            Log.log("SERVER", 0, e);
            Properties answer = new Properties();
            // Whole-job failures use the key "errors", while piece answers use "error".
            answer.put("errors", "The DMZ could not run the linked job: " + e);
            reply.put("data", answer);
            reply.put("log", "");
            reply.put("type", "RESPONSE");
            queue.addElement(reply);
        }
    }

    static void runJob(Properties reply, Properties info, Vector queue) throws Exception {
        Vector items = (Vector) info.remove("items");
        String pieces_id = info.getProperty("items_pieces", "");
        boolean want_pieces = info.getProperty("want_pieces", "").equals("true");
        Properties event = (Properties) info.remove("data");
        event.put("event_plugin_list", "QualaLor (User Defined)");
        event.put("name", event.getProperty("scheduleName"));
        event.put("new_job_id_run", dmzRunId(reply.getProperty("id", "")));// the same id dmzCancel stops
        Log.log("SERVER", 0, "READ:" + reply.getProperty("type") + ":" + reply.getProperty("id") + ":" + event.getProperty("name"));

        Object[] in = null;
        if (!pieces_id.equals("")) {
            in = (Object[]) lists.remove(pieces_id);
            if (in == null) {
                Properties answer = new Properties();
                answer.put("errors", "The job's items did not reach the DMZ (more than an hour since the last piece, or the DMZ restarted).");
                reply.put("data", answer);
                reply.put("log", "");
                reply.put("type", "RESPONSE");
                queue.addElement(reply);
                return;
            }
            // The list built from the pieces takes the place of any items sent whole. The cast
            // means an ItemList is a Vector.
            items = (Vector) in[1];
        }

        if (!want_pieces) {
            /*
             * No pieces wanted: the whole result and the whole log go back in
             * one answer.
             */
            Properties result = null;
            try {
                result = JobScheduler.doEventPlugin(null, event, null, items, false, true);
            } finally {
                if (in != null) {
                    close(in);
                }
            }
            reply.put("data", result);
            // A max of 0 sends the whole log, whatever its size.
            reply.put("log", readLog(result.getProperty("log_file"), 0));
            reply.put("type", "RESPONSE");
            queue.addElement(reply);
            Log.log("SERVER", 0, "READ:" + reply.getProperty("type") + ":" + reply.getProperty("id") + ":" + event.getProperty("name") + ":complete");
            return;
        }

        /*
         * Pieces wanted: the job writes its new items into a list kept by run
         * id, so a large result can stay on this DMZ and be fetched piece by
         * piece.
         */
        String run_id = Common.makeBoundary(20);
        // run_id names the kept space, its folder, the key in keep_lists and the results_id the
        // server later fetches with.
        ItemSpace keep = null;
        try {
            keep = ItemSpace.create("out_" + run_id, folder(event.getProperty("scheduleName", ""), "out_" + run_id), spill());
        } finally {
            if (keep == null && in != null) {
                close(in);
            }
        }
        ItemSpace.keep_lists.put(run_id, keep);
        Properties start = new Properties();
        // The job is started with run_id as its id, the same key the kept space is registered
        // under.
        start.put("id", run_id);
        Properties result = null;
        Properties answer = new Properties();
        try {
            result = JobScheduler.doEventPlugin(start, event, null, items, false, true);
        } finally {
            // The registration is removed whether the job finished or threw.
            ItemSpace.keep_lists.remove(run_id);
            if (in != null) {
                close(in);
            }
            // If doEventPlugin threw, result is still null and the exception reaches dmzRunJob,
            // which answers with "errors".
            if (result == null) {
                close(new Object[] { keep });// nothing came back to fetch it later
            }
        }

        /*
         * Only a result without errors, kept in this run's list and larger than
         * the spill threshold, stays here for the fetch; anything else goes back
         * whole.
         */
        Object newItems = result.get("newItems");
        // The list stays only if it was written into this run's own space. A list in any other
        // space is never kept here.
        if (!result.containsKey("errors") && newItems instanceof ItemList && ((ItemList) newItems).space() == keep && ((ItemList) newItems).size() > spill()) {
            lists.put(run_id, new Object[] { keep, newItems, Long.valueOf(System.currentTimeMillis()) });
            int count = ((ItemList) newItems).size();
            answer.put("results_id", run_id);
            answer.put("newItems_count", "" + count);
            // This rounds up. For example, 12001 items need (12001 + 4999) / 5000 = 3 pieces.
            answer.put("newItems_pieces", "" + ((count + PIECE - 1) / PIECE));
        } else {
            Vector small = new Vector();
            // A small ItemList is also a Vector, so its items are copied out here before keep is
            // closed on the next lines.
            if (newItems instanceof Vector) {
                small.addAll((Vector) newItems);
            }
            answer.put("newItems", small);
            close(new Object[] { keep });
        }
        // Errors go back alongside whatever items are answered whole.
        if (result.containsKey("errors")) {
            answer.put("errors", result.get("errors"));
        }

        reply.put("data", answer);
        // at most 16MB of the log goes back, its head and its tail
        reply.put("log", readLog(result.getProperty("log_file"), 16777216));
        reply.put("type", "RESPONSE");
        queue.addElement(reply);
        Log.log("SERVER", 0, "READ:" + reply.getProperty("type") + ":" + reply.getProperty("id") + ":" + event.getProperty("name") + ":complete");
    }

    /*
     * The job's log: all of it when max is 0 or the log fits, otherwise its
     * head and its tail, max/2 bytes each. Returns "" when it cannot be read.
     */
    static String readLog(String path, long max) {
        try {
            RandomAccessFile raf = new RandomAccessFile(new File_S(path), "r");
            try {
                long len = raf.length();
                if (max <= 0 || len <= max) {
                    byte[] b = new byte[(int) len];
                    raf.readFully(b);
                    // The bytes are decoded with the platform's default charset.
                    return new String(b);
                }
                // With max 16777216, the head and the tail are 8388608 bytes each. A 20971520-byte
                // log leaves 4194304 bytes out in the middle.
                byte[] head = new byte[(int) (max / 2)];
                byte[] tail = new byte[(int) (max / 2)];
                raf.readFully(head);
                raf.seek(len - tail.length);
                raf.readFully(tail);
                return new String(head) + "\r\n... " + (len - head.length - tail.length)
                        + " bytes of the log left out here; the whole log is on the DMZ: " + path + "\r\n" + new String(tail);
            } finally {
                raf.close();
            }
        } catch (Throwable e) {
            Log.log("DMZ", 0, e);
            // An unreadable or missing log sends "" rather than failing the answer.
            return "";
        }
    }
}
