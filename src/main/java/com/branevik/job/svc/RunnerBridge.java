/*
 * Stands in for server calls that the job runner makes, carrying each one over Link. Many public
 * methods first pass check, then build plain Link values with Values.of and Svc.plain. They send
 * them either as a Svc.call, which waits for an answer within a timeout in milliseconds, or as a
 * Svc.notice, which does not. Replies are shaped back with Svc.props, Svc.vector, str or
 * Values.legacy. infoForHost strips a run's info before it is sent, byte counts share static state
 * under bytes_lock, and doEventPlugin moves big item lists through ItemPages.send and
 * ItemPages.receive.
 */
package com.branevik.job.svc;

import com.branevik.client.Common;
import com.branevik.client.CrushKeyStore;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.Values;
import com.branevik.rbac.RunAuthority;
import com.branevik.utils.pgp.KeyStore;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves the job runner's calls into the server over Link, through the
 * {@link Svc} methods.
 */
public class RunnerBridge {

    /** Checks the run's authority for {@code operation}, unless the system
     *  property crushmft.job_skip_local_checks is "true". */
    static void check(final String operation) {
        // The property is read on every call, so changing it at runtime takes effect on the next
        // check; any value but exactly "true", or no property at all, runs RunAuthority.bridge.
        if (System.getProperty("crushmft.job_skip_local_checks", "false").equals("true")) return;
        RunAuthority.bridge(operation);
    }

    /**
     * A null stays null instead of becoming the text "null", which String.valueOf would give for a
     * null Object.
     */
    static String str(final Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /** A copy of the info without this process's own objects, for sending. */
    static Properties infoForHost(final Properties source) {
        // Null info gives null; the clone is shallow, so removals touch only the copy while nested
        // values stay shared with the caller's info.
        if (source == null) return null;
        Properties p = (Properties)source.clone();
        // This process's own objects.
        p.remove("ServerSessionObject");
        p.remove("ServerSession");
        p.remove("running_threads"); // a Vector of this process's threads
        // The keys are copied to an array first so entries can be removed inside the loop without
        // iterating the live key set.
        for (final Object k : p.keySet().toArray()) {
            // Item lists and caches held as Vectors are not sent, nor the
            // tracker and the run's RBAC object.
            String ks = k.toString();
            // Under items, newItems and cache_ names only Vector values are dropped, so a String
            // under "items" is still sent; tracker and rbac_run_object go whatever their type.
            if ((ks.equals("items") || ks.equals("newItems")
                 || ks.startsWith("cache_")) && p.get(ks) instanceof java.util.Vector) {
                p.remove(ks);
            } else if (ks.equals("tracker") || ks.equals("rbac_run_object")) {
                p.remove(ks);
            }
        }
        return p;
    }

    public static String SG(final String s) {
        // The server answers a setting as it reads its own: "" when it is not saved and has no default.
        return String.valueOf(Svc.setting("settings", s));
    }

    public static Object BG(final String s) {
        // The answer always comes back as a String, even though the method is declared to return
        // Object.
        return String.valueOf(Svc.setting("bool", s));
    }

    public static Object siVG(final String s) {
        // incoming_transfers is read live from the transfers service.
        if (s.equals("incoming_transfers")) {
            return Svc.vector(Svc.call("transfers", "incoming", Values.of()));
        }
        // Every name but incoming_transfers is looked up as a stored server_info setting.
        return Svc.setting("server_info", s);
    }

    public static Object change_vars_to_values_static(final String s, final Properties user, final Properties user_info) {
        return Common.restoreInert(Vars.expand(s, user, user_info, true));
    }

    public static String convertSessionVars(String the_line, final Properties info) {
        // A null info leaves both user and user_info null.
        final Properties user = info == null ? null : (Properties)info.get("user");
        final Properties user_info = info == null ? null : (Properties)info.get("user_info");
        // Without user_info the line comes back unexpanded even when user is set, while user alone
        // may be null here.
        if (user_info != null) {
            the_line = Vars.expand(the_line, user, user_info, true);
        }
        return the_line;
    }

    public static String convertServerInfo(final String the_line, final String r1, final String r2, final Properties info, final String original_the_line) {
        return Vars.serverInfo(the_line, r1, r2, info, original_the_line);
    }

    public static String convertCustomData(final String the_line, final String r1, final String r2) {
        return Vars.customData(the_line, r1, r2);
    }

    public static String convertUserManager(final String the_line, final String r1, final String r2) {
        check("convertUserManager");
        // Only lines naming r1 followed by "group" or "reload" reach the server. With r1 "{", a
        // line holding "{group" is sent, and any other line returns unchanged with no call, after
        // check has already run.
        if (the_line.indexOf(r1 + "group") < 0 && the_line.indexOf(r1 + "reload") < 0)
            return the_line;
        return str(Svc.call("users", "convert", Values.of("line", the_line, "r1", r1, "r2", r2), true, 60000));
    }

    public static String createUser(final String the_line, final Properties tracker) {
        check("createUser");
        // The tracker is flattened by Values.strings before it goes.
        return str(Svc.call("users", "create", Values.of("line", the_line, "tracker", Values.strings(tracker)), true, 60000));
    }

    public static Properties doShareJob(final String body, final Vector itemsFound, final Properties info) {
        check("doShareJob");
        // The info passes through infoForHost, so process-local objects and Vector item lists are
        // not sent.
        return Svc.props(Svc.call("users", "share",
                Values.of("body", body, "items", Svc.plain(itemsFound), "info", Svc.plain(infoForHost(info))), true, 60000));
    }

    public static Properties listUserGroups(final String group) {
        check("listUserGroups");
        return Svc.props(Svc.call("users", "groups", Values.of("group", group)));
    }

    public static Vector listUsers(final String group) {
        check("listUsers");
        return Svc.vector(Svc.call("users", "list", Values.of("group", group)));
    }

    public static Properties getUserInfo(final String group, final String user) {
        check("getUserInfo");
        return Svc.props(Svc.call("users", "get", Values.of("group", group, "user", user)));
    }

    public static Vector getUserVFSHomes(final String group, final String user) {
        check("getUserVFSHomes");
        return Svc.vector(Svc.call("users", "vfs_homes", Values.of("group", group, "user", user)));
    }

    public static Vector vfsList(final String group, final String user, final String path) {
        check("vfsList");
        return Svc.vector(Svc.call("users", "vfs_list", Values.of("group", group, "user", user, "path", path)));
    }

    public static Properties vfsItem(final String group, final String user, final String path) {
        check("vfsItem");
        return Svc.props(Svc.call("users", "vfs_item", Values.of("group", group, "user", user, "path", path)));
    }

    static ArrayList paths(final File_B[] files) {
        final ArrayList l = new ArrayList();
        // A null array gives an empty list, and null entries are skipped; files travel as their
        // paths only.
        for (int x = 0; files != null && x < files.length; x++) {
            if (files[x] != null) l.add(files[x].getPath());
        }
        return l;
    }

    public static String sendEmail(final String to, final String cc, final String bcc, final String from, final String reply_to, final String subject, final String body, final File_B[] files) {
        // The shorter overloads fill the missing MIME type and remote file lists with empty
        // Vectors.
        return sendEmail(to, cc, bcc, from, reply_to, subject, body, files, new Vector(), new Vector());
    }

    public static String sendEmail(final String to, final String cc, final String bcc, final String from, final String reply_to, final String subject, final String body, final File_B[] files, final Vector fileMimeTypes) {
        return sendEmail(to, cc, bcc, from, reply_to, subject, body, files, fileMimeTypes, new Vector());
    }

    public static String sendEmail(final String to, final String cc, final String bcc, final String from, final String reply_to, final String subject, final String body, final File_B[] files, final Vector fileMimeTypes, final Vector remoteFiles) {
        check("sendEmail");
        final Map a = Values.of("to", to, "cc", cc, "bcc", bcc, "from", from, "reply_to", reply_to, "subject", subject,
                "body", body, "files", paths(files), "mime_types", Svc.plain(fileMimeTypes), "remote_files", Svc.plain(remoteFiles));
        // Waits up to 300000 ms, five minutes, for the mail answer.
        return str(Svc.call("mail", "send", a, true, 300000));
    }

    public static Properties getEmailTemplate(final String template_name) {
        check("getEmailTemplate");
        return Svc.template(template_name);
    }

    public static void runPluginMessageAlert(final String msg, final Properties info) {
        check("runPluginMessageAlert");
        Svc.notice("alerts", "raise", Values.of("msg", msg, "info", Svc.plain(info)));
    }

    public static Object activity(final Properties event) {
        // A null event sends nothing; either way the result is an empty string.
        if (event == null) return "";
        Svc.notice("report", "activity", Values.of("event", Svc.plain(event)));
        return "";
    }

    public static void add_current_item(final Properties current_item) {
        Svc.notice("report", "transfer", Values.of("op", "add", "item", Svc.plain(current_item)));
    }

    public static void remove_current_item(final Properties current_item) {
        Svc.notice("report", "transfer", Values.of("op", "remove", "item", Svc.plain(current_item)));
    }

    /** Byte counts are summed and sent as at most one notice a second,
     *  together with the items they were counted for. */
    static final Object bytes_lock = new Object();
    static long pending_received = 0, pending_sent = 0, last_bytes = 0;
    static final Vector pending_items = new Vector();

    /**
     * Adds a byte count to the pending totals and sends them, with the items seen since the last
     * send, once at least a second has passed. last_bytes starts at 0, so the first call sends at
     * once. If 100 bytes come at t=300 ms and 200 at t=600 after a send at t=0, both are held, and
     * 50 more at t=1100 sends received=350 in one notice.
     */
    static void bytes(final Properties current_item, final String s, final boolean received) {
        final long n;
        // A count that does not parse as a long is dropped without counting anything.
        try { n = Long.parseLong(s); } catch (final Exception bad) { return; }
        long send_received = 0, send_sent = 0;
        Object[] items;
        synchronized (bytes_lock) {
            if (received) pending_received += n;
            else pending_sent += n;
            // indexOf compares with equals, so two distinct items with equal contents are listed
            // once.
            if (current_item != null && pending_items.indexOf(current_item) < 0)
                pending_items.addElement(current_item);
            // Inside the second the count stays pending until a later call finds the second has
            // passed.
            if (System.currentTimeMillis() - last_bytes < 1000) return;
            last_bytes = System.currentTimeMillis();
            send_received = pending_received;
            send_sent = pending_sent;
            pending_received = 0;
            pending_sent = 0;
            // Totals and items are taken and reset together under the lock, so no count is sent
            // twice or lost between threads.
            items = pending_items.toArray();
            pending_items.clear();
        }
        // The notice is built and sent outside the lock, so other threads can keep adding counts
        // meanwhile.
        final ArrayList l = new ArrayList();
        for (final Object i : items) l.add(Svc.plain(i));
        Svc.notice("report", "transfer", Values.of("op", "bytes",
                "received", send_received, "sent", send_sent, "items", l));
    }

    public static void addTotalBytesReceived(final Properties current_item, final String s) {
        bytes(current_item, s, true);
    }

    public static void addTotalBytesSent(final Properties current_item, final String s) {
        bytes(current_item, s, false);
    }

    public static void updateQueueSize(final String queue_name, final String queue_size) {
        Svc.notice("report", "queue", Values.of("queue", queue_name, "size", queue_size));
    }

    public static Object runReport(final Properties params) {
        check("runReport");
        final Object r = Svc.call("report", "run", Values.of("params", Svc.plain(params)), false, 300000);
        // Map and List answers are turned into legacy shapes; any other answer is returned as it
        // came.
        return (r instanceof Map || r instanceof List) ? Values.legacy(r) : r;
    }

    public static Object getPGPKeystore() {
        check("getPGPKeystore");
        // A failed call or a failed key load is logged and gives null, the same as an answer that
        // is not a byte array.
        try {
            final Object b = Svc.call("keys", "pgp", Values.of(), false, 300000);
            if (!(b instanceof byte[])) return null;
            final KeyStore k = new CrushKeyStore();
            k.loadFromStream(new ByteArrayInputStream((byte[])b));
            return k;
        } catch (final Exception e) {
            Common.log("SERVER", 1, e);
            return null;
        }
    }

    public static Properties getConnectionProfiles(final String profile) {
        check("getConnectionProfiles");
        final Properties p = Svc.props(Svc.call("keys", "profile", Values.of("name", profile)));
        // A missing profile gives an empty Properties rather than null.
        return p == null ? new Properties() : p;
    }

    public static void updateRefreshToken(final String token_key, final String token_val, final String replicate) {
        updateRefreshToken(token_key, token_val, replicate, "true");
    }

    public static void updateRefreshToken(final String token_key, final String token_val, final String replicate, final String job_update) {
        check("updateRefreshToken");
        // Update this process's copy first, then the server's.
        if (Common.refresh_tokens != null)
            Common.refresh_tokens.put(token_key, token_val);
        // If this call throws, the local token map already holds the new value.
        Svc.call("keys", "token_set", Values.of("key", token_key, "value", token_val, "replicate", replicate), true, 60000);
    }

    public static void setGlobalVariable(final Object variable_key, final Object variable_val) {
        check("setGlobalVariable");
        // The key always travels as a string, so a null key goes as "null".
        Svc.call("vars", "global", Values.of("key", String.valueOf(variable_key), "value", Svc.plain(variable_val)), true, 60000);
    }

    public static Properties doEventPlugin(final Properties info, final Properties event, final Vector items) {
        return doEventPlugin(info, event, items, "false", "false");
    }

    public static Properties doEventPlugin(final Properties info, final Properties event, final Vector items, final String receive_progress_updates, final String update_at_end_only) {
        check("doEventPlugin");
        Map args = Values.of("info", Svc.plain(infoForHost(info)), "event", Svc.plain(event),
                "items", Svc.plain(items), "progress", receive_progress_updates, "at_end", update_at_end_only);
        // An item list over one page goes up as pages; the answer's list may
        // come back the same way.
        try {
            // send returns args unchanged when the items fit one page. Otherwise it uploads the
            // pages over jobs.event_put before the event call and leaves an empty list under items
            // with the ref under items_ref.
            args = ItemPages.send(args, "items");
        } catch (final Exception too_much) {
            // Any exception from send, a failed page upload included, surfaces unchecked with a
            // "too_large: " prefix.
            throw new IllegalStateException("too_large: " + too_much.getMessage());
        }
        // receive fetches the answer's pages back into newItems when it carries newItems_ref; a
        // null answer stays null.
        return ItemPages.receive(Svc.props(Svc.call("jobs", "event", args, true, 300000)));
    }

    /** The cluster engines the server knows of, or null when there are none
     *  or the server cannot be reached. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Properties clusterEngines() {
        // Throwable is caught, so errors as well as exceptions give null, and an empty map also
        // counts as no engines.
        try {
            final Object v = Svc.call("jobs", "cluster_engines", Values.of(), false, 30000);
            if (!(v instanceof Map) || ((Map)v).isEmpty()) return null;
            return Svc.props(v);
        } catch (final Throwable not_reachable) {
            return null;
        }
    }

    /** Whether the agent engine {@code name} is live. False when the server
     *  cannot be reached. */
    public static boolean agentEngine(final String name) {
        try {
            // Only an answer whose string form is exactly "true" counts; a null answer becomes
            // "null" and gives false.
            return "true".equals(String.valueOf(Svc.call("agents", "engine",
                    Values.of("name", name), false, 30000)));
        } catch (final Throwable not_reachable) {
            return false;
        }
    }

    public static Properties runLinkedJob(final Properties pp) {
        check("runLinkedJob");
        // timeout 0: waits for the linked job however long it takes.
        return Svc.props(Svc.call("jobs", "linked", Values.of("pp", Svc.plain(pp)), true, 0));
    }

    public static Properties runOnDmz(final Properties job_tmp, final String use_dmz, final Vector tempItems, final Vector log) throws Exception {
        check("runOnDmz");
        // timeout 0, same as runLinkedJob.
        final Properties r = Svc.props(Svc.call("jobs", "dmz",
                Values.of("job", Svc.plain(job_tmp), "dmz", use_dmz,
                        "items", Svc.plain(tempItems), "log", Svc.plain(log)), true, 0));
        // A null answer becomes a checked Exception naming the DMZ, where the other DMZ calls
        // return null.
        if (r == null) throw new Exception("The server did not run the linked job on the DMZ " + use_dmz + ".");
        return r;
    }

    public static Properties runOnDmzPut(final Properties pp) {
        // The put, get and second DMZ steps check under the same operation name as runOnDmz.
        check("runOnDmz");
        return Svc.props(Svc.call("jobs", "dmz_put", Values.of("pp", Svc.plain(pp)), true, 600000));
    }

    public static Properties runOnDmz2(final Properties pp) {
        check("runOnDmz");
        // timeout 0: waits for the DMZ side however long it takes.
        return Svc.props(Svc.call("jobs", "dmz2", Values.of("pp", Svc.plain(pp)), true, 0));
    }

    public static Properties runOnDmzGet(final Properties pp) {
        check("runOnDmz");
        // The get step waits up to 600000 ms, ten minutes.
        return Svc.props(Svc.call("jobs", "dmz_get", Values.of("pp", Svc.plain(pp)), false, 600000));
    }

    public static Vector dmzNames() {
        final Vector v = Svc.vector(Svc.call("jobs", "dmz_names", Values.of()));
        // No answer gives an empty Vector, never null.
        return v == null ? new Vector() : v;
    }

    public static Properties getPluginJob(final String name) {
        return Svc.props(Svc.call("jobs", "plugin", Values.of("name", name)));
    }

    public static String runAgent(final String agent_name, final String response_id, final Properties job_tmp) {
        check("runAgent");
        // The agent call waits up to 30000 ms.
        return str(Svc.call("agents", "run", Values.of("agent", agent_name, "response_id", response_id, "job", Svc.plain(job_tmp)), true, 30000));
    }

    public static String checkIfAgentSartedToWorkOnJOb(final String agent_name, final String response_id) {
        check("checkIfAgentSartedToWorkOnJOb");
        return str(Svc.call("agents", "started", Values.of("agent", agent_name, "response_id", response_id)));
    }

    public static Properties getAgentResponse(final String agent_name, final String response_id) {
        check("getAgentResponse");
        return Svc.props(Svc.call("agents", "response", Values.of("agent", agent_name, "response_id", response_id)));
    }

    public static void removeResponseFromAgent(final String agent_name, final String response_id) {
        check("removeResponseFromAgent");
        Svc.notice("agents", "forget", Values.of("agent", agent_name, "response_id", response_id));
    }

    public static Object readJobXMLObject(final File_S f) {
        // A local file other than job.XML is read here; job.XML, or a file
        // that is not here, comes from the server.
        if (!f.getName().equalsIgnoreCase("job.XML") && f.exists()) {
            return JobFilesHandler.readXMLObject(f);
        }
        return Svc.props(Svc.call("jobs", "definition", Values.of("path", f.getPath())));
    }

    public static Object readJobXMLObject(final Properties p2) {
        // Reads with the second flag false, the same flag writeXMLObject passes.
        return JobFilesHandler.readXMLObject(p2, false);
    }

    public static void writeXMLObject(final String path, final Object obj, final String root) {
        JobFilesHandler.writeXMLObject(path, obj, root, false);
    }

    public static void writeXMLObject(final String path, final Object obj, final String root, final String cache) {
        // The cache argument is ignored; this behaves the same as the three-argument overload.
        JobFilesHandler.writeXMLObject(path, obj, root, false);
    }

    /**
     * Does nothing with the path or object.
     */
    public static void addToCache(final String path, final Object obj) {
    }

    public static void updateSpecificJobCache(final Properties summaryJob, final String path, final String replicate) {
        Svc.notice("jobs", "summary", Values.of("summary", Svc.plain(summaryJob), "path", path, "replicate", replicate));
    }

    /**
     * Does nothing with the stats.
     */
    public static void updateJobJVMStats(final Properties p) {
    }

    public static String convertPreview(final Properties item) {
        return str(Svc.call("preview", "index", Values.of("item", Svc.plain(item))));
    }

    public static String getPreviewPath(final Properties item) {
        return str(Svc.call("preview", "path", Values.of("item", Svc.plain(item))));
    }

    public static Properties previewMake(final Properties item) {
        check("previewMake");
        return Svc.props(Svc.call("preview", "make", Values.of("item", Svc.plain(item)), true, 300000));
    }

    public static Object as2v2(final Properties req) {
        final Object r = Svc.call("as2", "v2", Values.of("req", Svc.plain(req)), false, 30000);
        // Map answers are turned into legacy shapes; others pass through.
        return (r instanceof Map ? Values.legacy(r) : r);
    }

    public static Object as2v1_sent(final Properties record) {
        Svc.notice("as2", "v1_sent", Values.of("record", Svc.plain(record)));
        // Sends a notice only, and always returns an empty string.
        return "";
    }

    public static Object as4(final Properties req) {
        // The timeout is 3 × 60 × 60 × 1000 = 10800000 ms, three hours.
        final Object r = Svc.call("as4", "send", Values.of("req", Svc.plain(req)), true, 3 * 60 * 60 * 1000);
        return (r instanceof Map ? Values.legacy(r) : r);
    }

    /** Ignored: server_info is read on demand through siVG. */
    public static void setServerInfo(final Properties server_info) {
    }

    /**
     * Accepts and drops the settings.
     */
    public static void setServerSettings(final Properties server_settings) {
    }

    /**
     * Accepts and drops the tokens.
     */
    public static void setRefreshTokens(final Properties refresh_tokens) {
    }

    public static Properties getServerProperties(final String type) {
        // Always returns null, whatever the type.
        return null;
    }
}
