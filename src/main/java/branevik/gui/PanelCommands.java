/*
 * Dispatches panel commands by name to handlers in this process that read JVM and server health,
 * write thread and heap dumps, create admins, set passwords, run license actions, and list or lift
 * IP bans. Every handler answers with a JSONObject built on ok() or error(), so the caller reads
 * the "ok" flag and, on failure, "message". Handlers that need the server call ensureServer first,
 * which starts ServerStatus here under server_lock when thisObj is unset. stats keeps per-thread
 * CPU samples in last_cpu and last_cpu_at between calls, so busy threads show only from the second
 * call on.
 */
package branevik.gui;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.UserTools;
import branevik.licensing.LicenseCommands;
import branevik.server.AdminControls;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// Commands for the panel. All of them run in this process, against the
// server code directly.
public class PanelCommands {

    /**
     * Base of every success reply; handlers add their own keys to the returned object.
     */
    public static JSONObject ok() {
        JSONObject o = new JSONObject();
        o.put("ok", Boolean.TRUE);
        return o;
    }

    /**
     * The failure shape: "ok" false plus a message. license also adds a "code" key.
     */
    public static JSONObject error(final String message) {
        JSONObject o = new JSONObject();
        o.put("ok", Boolean.FALSE);
        o.put("message", message);
        return o;
    }

    /**
     * A null args object, a missing key and a null value all give "", so handlers test for ""
     * rather than null; other values come back through toString.
     */
    static String str(final JSONObject o, final String key) {
        Object v = o == null ? null : o.get(key);
        return v == null ? "" : v.toString();
    }

    // Returns null when the command isn't one of ours.
    public static JSONObject run(final String command, final JSONObject args) throws Exception {
        // Names are tried in this order, and the first match wins.
        if (command.equals("ping")) return ok();
        if (command.equals("stats")) return stats();
        if (command.equals("listeners")) return listeners();
        if (command.equals("thread_dump")) return threadDump();
        if (command.equals("heap_dump")) return heapDump();
        // Missing arguments arrive as "", so createAdmin answers with its own error message
        // instead of failing on null.
        if (command.equals("create_admin")) return createAdmin(str(args, "group"), str(args, "username"), str(args, "password"));
        if (command.equals("set_password")) return setPassword(str(args, "group"), str(args, "username"), str(args, "password"));
        // Every key of LICENSE_COMMANDS is a command, so adding a map entry exposes a new one.
        if (LICENSE_COMMANDS.containsKey(command)) return license(command, args);
        if (command.equals("bans")) return bans();
        if (command.equals("unban")) return unban(str(args, "ip"));
        if (command.equals(branevik.migrate.Engine.COMMAND)) return branevik.migrate.Engine.answer(args);
        // null tells the caller the name belongs to some other handler.
        return null;
    }

    // The protocol listeners, from the server profiles. This just shows what
    // is there.
    static JSONObject listeners() {
        JSONObject o = ok();
        JSONArray list = new JSONArray();
        try {
            // This does not start the server; with no thisObj the list stays empty.
            Vector profiles = ServerStatus.thisObj == null ? null : ServerStatus.VG("server_list");
            for (int i = 0; profiles != null && i < profiles.size(); i++) {
                Properties p = (Properties) profiles.elementAt(i);
                JSONObject l = new JSONObject();
                // A profile without an "ip" is reported as "lookup".
                l.put("ip", p.getProperty("ip", "lookup"));
                l.put("port", p.getProperty("port", ""));
                l.put("type", p.getProperty("serverType", ""));
                // Only the exact string "true" counts as running.
                l.put("running", p.getProperty("running", "false").equals("true"));
                l.put("message", p.getProperty("busyMessage", ""));
                list.add(l);
            }
        } catch (Exception e) {}
        // If reading the profiles throws, the list holds whatever was gathered before the failure.
        o.put("listeners", list);
        return o;
    }

    // Starts the server in this process if "thisObj" isn't set yet.
    static void ensureServer() {
        // The check and the construction share one lock, so callers that arrive together don't
        // each build a server, provided the constructor has set thisObj by the time it returns.
        synchronized (server_lock) {
            if (ServerStatus.thisObj == null) new ServerStatus(false, null);
        }
    }

    static final Object server_lock = new Object();

    // CPU time per thread, last sample, for the busy threads list - MXBeans
    // only hand out cumulative time, so usage means measuring the difference
    // between samples.
    static final java.util.Map<Long, Long> last_cpu = new java.util.HashMap<Long, Long>();
    /**
     * nanoTime of the last sample; 0 means no sample has been taken yet.
     */
    static long last_cpu_at = 0;

    // The health of the JVM and of this server, from the MXBeans.
    static synchronized JSONObject stats() {
        JSONObject o = ok();
        o.put("time", System.currentTimeMillis());
        o.put("pid", ProcessHandle.current().pid());
        o.put("jvm_started", java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime());
        o.put("java", System.getProperty("java.version", "") + " (" + System.getProperty("java.vendor", "") + ")");
        o.put("version", ServerStatus.version_info_str + ServerStatus.sub_version_info_str);

        java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        o.put("cpus", os.getAvailableProcessors());
        o.put("load_average", os.getSystemLoadAverage());
        // Process and system CPU load and RAM come only from this extended bean; on a JVM without
        // it those keys are absent.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean) os;
            o.put("cpu_process", sos.getProcessCpuLoad());
            o.put("cpu_system", sos.getCpuLoad());
            o.put("ram_total", sos.getTotalMemorySize());
            o.put("ram_free", sos.getFreeMemorySize());
        }
        // File descriptor counts are only available on Unix-like systems.
        if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
            o.put("open_files", ((com.sun.management.UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount());
            o.put("max_files", ((com.sun.management.UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount());
        }

        java.lang.management.MemoryMXBean mem = java.lang.management.ManagementFactory.getMemoryMXBean();
        o.put("heap_used", mem.getHeapMemoryUsage().getUsed());
        o.put("heap_committed", mem.getHeapMemoryUsage().getCommitted());
        // MemoryUsage reports -1 when the maximum is undefined, and that value is passed on as is.
        o.put("heap_max", mem.getHeapMemoryUsage().getMax());
        o.put("nonheap_used", mem.getNonHeapMemoryUsage().getUsed());
        for (java.lang.management.BufferPoolMXBean pool : java.lang.management.ManagementFactory.getPlatformMXBeans(java.lang.management.BufferPoolMXBean.class)) {
            // Only the pool named "direct" is reported; the other buffer pools are skipped.
            if (pool.getName().equals("direct")) o.put("direct_used", pool.getMemoryUsed());
        }

        JSONArray gcs = new JSONArray();
        for (java.lang.management.GarbageCollectorMXBean gc : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) {
            JSONObject g = new JSONObject();
            g.put("name", gc.getName());
            g.put("count", gc.getCollectionCount());
            g.put("time_ms", gc.getCollectionTime());
            gcs.add(g);
        }
        o.put("gc", gcs);
        o.put("classes", java.lang.management.ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());

        // Both helpers add their keys to the same reply object.
        threads(o);
        server(o);
        return o;
    }

    // Thread counts by state, and - if the JVM will say - the threads that are
    // actually running.
    static void threads(JSONObject o) {
        java.lang.management.ThreadMXBean tm = java.lang.management.ManagementFactory.getThreadMXBean();
        o.put("threads", tm.getThreadCount());
        o.put("threads_peak", tm.getPeakThreadCount());
        o.put("threads_daemon", tm.getDaemonThreadCount());

        long[] ids = tm.getAllThreadIds();
        // A depth of 0 asks for no stack frames, just states. Threads that ended after
        // getAllThreadIds come back as null.
        java.lang.management.ThreadInfo[] infos = tm.getThreadInfo(ids, 0);
        JSONObject states = new JSONObject();
        for (java.lang.management.ThreadInfo ti : infos) {
            if (ti == null) continue;
            String s = ti.getThreadState().name().toLowerCase();
            // Counts start at a Long of 0, so each later read can cast straight back to Long.
            states.put(s, (states.get(s) == null ? 0L : ((Long) states.get(s))) + 1);
        }
        o.put("thread_states", states);

        // Without CPU time support the reply carries thread counts and states only.
        if (!tm.isThreadCpuTimeSupported()) return;
        try {
            // Measurement is switched on here the first time it is found off; a refusal is
            // ignored, and the times then read as negative and are skipped below.
            if (!tm.isThreadCpuTimeEnabled()) tm.setThreadCpuTimeEnabled(true);
        } catch (Exception e) {}

        // this sample, and what each thread used since the last one
        long now = System.nanoTime();
        // On the first call elapsed is 0, so this call only records a baseline.
        long elapsed = last_cpu_at == 0 ? 0 : (now - last_cpu_at);
        java.util.Map<Long, Long> delta = new java.util.HashMap<Long, Long>();
        java.util.Map<Long, Long> cpu = new java.util.HashMap<Long, Long>();
        for (long id : ids) {
            long t = tm.getThreadCpuTime(id);
            // A negative time means the thread has ended or its time isn't measured.
            if (t < 0) continue;
            cpu.put(id, t);
            Long before = last_cpu.get(id);
            // A thread missing from the last sample counts all its CPU time since it started, so a
            // new thread can rank high the first time it is seen.
            if (elapsed > 0) delta.put(id, t - (before == null ? 0 : before));
        }
        // The old sample is replaced wholesale, so threads that have ended drop out of it.
        last_cpu.clear();
        last_cpu.putAll(cpu);
        last_cpu_at = now;
        // The first call stops here, with no busy_threads key.
        if (elapsed <= 0) return;

        java.util.List<Long> busiest = new java.util.ArrayList<Long>(delta.keySet());
        // Sorted by CPU used in this window, largest first.
        java.util.Collections.sort(busiest, new java.util.Comparator<Long>() {
            public int compare(Long a, Long b) {
                return Long.compare(delta.get(b), delta.get(a));
            }
        });
        JSONArray top = new JSONArray();
        for (int i = 0; i < busiest.size() && top.size() < 10; i++) {
            long used = delta.get(busiest.get(i));
            // The cutoff is 0.1% of one core. For example, with a 5 s window (5,000,000,000 ns)
            // any thread using 5 ms or less ends the list. Because the list is sorted, every later
            // thread is below the cutoff too.
            if (used <= (elapsed / 1000)) break; // idle, and everything below too
            // A thread that ended since sampling gives null here and is skipped.
            java.lang.management.ThreadInfo ti = tm.getThreadInfo(busiest.get(i), 12);
            if (ti == null) continue;
            JSONObject t = new JSONObject();
            String name = ti.getThreadName();
            // Names longer than 200 characters are cut and marked with an ellipsis.
            t.put("name", name.length() > 200 ? name.substring(0, 200) + "…" : name);
            t.put("state", ti.getThreadState().name().toLowerCase());
            // A fraction of one core, over the last stretch
            t.put("cpu", (double) used / (double) elapsed);
            StackTraceElement[] st = ti.getStackTrace();
            JSONArray frames = new JSONArray();
            for (int f = 0; f < st.length; f++) {
                // Frames read as class.method:line; the line is left off when it isn't positive,
                // as for native or unknown frames.
                frames.add(st[f].getClassName() + "." + st[f].getMethodName() + (st[f].getLineNumber() > 0 ? ":" + st[f].getLineNumber() : ""));
            }
            t.put("frames", frames);
            top.add(t);
        }
        o.put("busy_threads", top);
        // The window in milliseconds, from nanoseconds.
        o.put("busy_window_ms", elapsed / 1000000L);
    }

    // The running server, if it has been started.
    static void server(JSONObject o) {
        // Until the server has started, none of the server keys are added.
        if (ServerStatus.thisObj == null || ServerStatus.server_info == null) return;
        try {
            // A server without a start time reports 0.
            o.put("server_started", ServerStatus.thisObj.server_start_time == null ? 0L : ServerStatus.thisObj.server_start_time.getTime());
            o.put("sessions", ServerStatus.siVG("user_list").size());
            o.put("downloads", ServerStatus.count_users_down());
            o.put("uploads", ServerStatus.count_users_up());
            o.put("download_kbps", ServerStatus.siLG("current_download_speed"));
            o.put("upload_kbps", ServerStatus.siLG("current_upload_speed"));
            Object tasks = Common.System2.get("running_tasks");
            // Any value that isn't a Vector counts as 0 jobs.
            o.put("jobs", tasks instanceof Vector ? ((Vector) tasks).size() : 0);
            o.put("logins_ok", ServerStatus.siLG("successful_logins"));
            o.put("logins_failed", ServerStatus.siLG("failed_logins"));
        } catch (Throwable t) {
            // Reported in the result rather than failing the whole call
            o.put("server_error", t.toString());
        }
    }

    static JSONObject threadDump() throws Exception {
        String text = Common.dumpStack(ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
        // The full text goes to the file before the reply; only the reply is capped at 400,000
        // characters.
        File f = writeThreadDump(text);
        JSONObject o = ok();
        o.put("file", f.getCanonicalPath());
        // cap it, it can be long on a busy server
        o.put("text", text.length() > 400000 ? text.substring(0, 400000) + "\n..." : text);
        return o;
    }

    // Writes a thread dump to ./thread_dumps/
    public static File writeThreadDump(String text) throws Exception {
        new File("./thread_dumps/").mkdirs();
        // The name is the "crushmft.hostname" property (or "localhost") plus a timestamp to the
        // second, so two dumps in the same second share a name.
        File f = new File("./thread_dumps/" + System.getProperty("crushmft.hostname", "localhost") + "_" + (new SimpleDateFormat("MMddyyHHmmss")).format(new Date()) + ".log");
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        try {
            // Opening in "rw" creates the file or keeps an old one; truncating first means a
            // shorter new dump leaves no old tail behind.
            raf.setLength(0);
            raf.write(text.getBytes("UTF8"));
        } finally {
            raf.close();
        }
        return f;
    }

    // A heap dump, written to ./heap_dumps/ in the server's folder.
    static JSONObject heapDump() throws Exception {
        File dir = new File("./heap_dumps/");
        dir.mkdirs();
        File f = new File(dir, System.getProperty("crushmft.hostname", "localhost") + "_" + (new SimpleDateFormat("MMddyyHHmmss")).format(new Date()) + ".hprof");
        com.sun.management.HotSpotDiagnosticMXBean hotspot = java.lang.management.ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
        // With live true, only reachable objects are dumped. The platform throws if the file
        // already exists, so a second dump in the same second fails.
        hotspot.dumpHeap(f.getCanonicalPath(), true);
        // Give the dump to whoever owns the server's folder
        try {
            // The dump goes to the owner of the working folder. If ownership can't be read or
            // changed, the error is ignored and the dump keeps the owner it was written with.
            java.nio.file.attribute.UserPrincipal owner = Files.getOwner(new File("./").toPath());
            if (!Files.getOwner(f.toPath()).equals(owner)) {
                Files.setOwner(dir.toPath(), owner);
                Files.setOwner(f.toPath(), owner);
            }
        } catch (Exception e) {}
        JSONObject o = ok();
        o.put("file", f.getCanonicalPath());
        o.put("size", f.length());
        return o;
    }

    // Writes an administrator through the normal user code, then checks it
    // can be read back.
    static JSONObject createAdmin(String group, String username, String password) throws Exception {
        // The username is trimmed, but the password is used exactly as given.
        username = username.trim();
        if (username.equals("") || password.equals("")) return error("A username and a password are needed.");
        ensureServer();
        // With no group given, the first configured group is used.
        if (group.equals("")) group = ServerStatus.VG("server_groups").elementAt(0).toString();
        String bad = checkUser(group, username);
        if (bad != null) return error(bad);
        ServerStatus.thisObj.common_code.writeAdminUser(username, password, group, false);
        // Reading the user back confirms the write really landed.
        Properties user = UserTools.ut.getUser(group, username, false);
        if (user == null) return error("The user was not written. The server log (logs/server.log) may say why.");
        JSONObject o = ok();
        o.put("group", group);
        o.put("username", username);
        return o;
    }

    // The group has to exist, and a username that leads anywhere but the
    // group folder is refused, not sanitised
    static String checkUser(String group, String username) {
        if (username.equals("")) return "Give a username.";
        // Names such as "a/b", "a\b" or "x..y" are refused, as are any the shared unsafe-name
        // check rejects.
        if (branevik.handlers.Common.isUnsafeUsername(username) || username.indexOf('/') >= 0 || username.indexOf('\\') >= 0 || username.indexOf("..") >= 0) return "\"" + username + "\" can't be used as a username.";
        // The group must match a configured group name exactly.
        if (ServerStatus.VG("server_groups").indexOf(group) < 0) return "There is no user connection group " + group + ".";
        return null;
    }

    // Changes a user's password - the user has to exist
    static JSONObject setPassword(String group, String username, String password) throws Exception {
        username = username.trim();
        // The password is checked first; an empty username is caught next by checkUser.
        if (password.equals("")) return error("Give the new password.");
        ensureServer();
        if (group.equals("")) group = ServerStatus.VG("server_groups").elementAt(0).toString();
        String bad = checkUser(group, username);
        if (bad != null) return error(bad);
        Properties user = UserTools.ut.getUser(group, username, false);
        // The lookup must also return a username that matches, ignoring case; a record with no
        // username property is accepted.
        if (user == null || !user.getProperty("username", username).equalsIgnoreCase(username)) return error("There is no user " + username + " in " + group + ".");
        // Whatever the server is set to encrypt with, PBKDF2 when it is unset
        // or left on DES
        String method = ServerStatus.SG("password_encryption");
        // An unset, blank or "DES" setting becomes PBKDF2 with SHA-256 and 100,000 iterations.
        if (method == null || method.trim().equals("") || method.equals("DES")) method = "PBKDF2SHA256:100000";
        // Every change gets a fresh salt, stored next to the hash.
        String salt = branevik.handlers.Common.makeBoundary();
        Properties changed = new Properties();
        changed.put("salt", salt);
        changed.put("password", ServerStatus.thisObj.common_code.encode_pass(password, method, salt));
        // An empty result from encode_pass is read as a method the server cannot store.
        if (changed.getProperty("password").equals("")) return error("The server cannot store a password as " + method + ".");
        changed.put("auto_set_pass", "false");
        UserTools.ut.put_in_user_now(group, username, changed, true, true);
        // check it was actually stored
        Properties after = UserTools.ut.getUser(group, username, false);
        // Success means the stored hash equals the one just computed.
        if (after == null || !changed.getProperty("password").equals(after.getProperty("password"))) return error("The password was not stored. The server log (logs/server.log) may say why.");
        JSONObject o = ok();
        o.put("group", group);
        o.put("username", username);
        return o;
    }

    static JSONObject license(final String command, final JSONObject args) throws Exception {
        // Maps the panel name to the name LicenseCommands expects.
        final String c = LICENSE_COMMANDS.get(command);
        if (c == null) return error("Not a license command: " + command);
        ensureServer();
        Properties request = new Properties();
        // Only the three known keys are forwarded, and only when they are non-empty.
        for (String k : new String[]{"token", "seat", "file"}) {
            if (!str(args, k).equals("")) request.put(k, str(args, k));
        }
        Map m = LicenseCommands.result(c, request, "(CONNECT)");
        // The request is emptied once the result is back, so the token doesn't stay in it.
        request.clear();
        // Any "error" entry makes the reply a failure; a missing message becomes the string
        // "null".
        JSONObject o = m.get("error") == null ? ok() : error(String.valueOf(m.get("message")));
        if (m.get("error") != null) o.put("code", String.valueOf(m.get("error")));
        // The whole result map is passed back for the panel, whether it succeeded or failed.
        o.put("result", new JSONObject(m));
        return o;
    }

    /**
     * The insertion order of the entries is kept.
     */
    static final java.util.Map<String, String> LICENSE_COMMANDS = new java.util.LinkedHashMap<String, String>();

    static {
        LICENSE_COMMANDS.put("license_status", "licenseStatus");
        LICENSE_COMMANDS.put("license_activate", "licenseActivate");
        LICENSE_COMMANDS.put("license_request", "licenseRequest");
        LICENSE_COMMANDS.put("license_import", "licenseImport");
        LICENSE_COMMANDS.put("license_checkin", "licenseCheckin");
        LICENSE_COMMANDS.put("license_test", "licenseTest");
    }

    // The banned addresses. Both kinds - the permanent ones from the settings
    // and the temporary ones the server keeps in memory.
    static JSONObject bans() {
        ensureServer();
        JSONArray list = new JSONArray();
        // Permanent bans come first, marked memory false; the temporary ones follow.
        addBans(list, ServerStatus.VG("ip_restrictions"), false);
        // Temporary bans are read only when server_info is set.
        if (ServerStatus.server_info != null) {
            if (ServerStatus.siVG("ip_restrictions_temp") != null) addBans(list, ServerStatus.siVG("ip_restrictions_temp"), true);
        }
        JSONObject o = ok();
        o.put("bans", list);
        o.put("never_ban", ServerStatus.SG("never_ban"));
        return o;
    }

    static void addBans(JSONArray list, Vector v, boolean memory) {
        if (v == null) return;
        // The loop walks a shallow copy, so changes to the live list during the walk don't shift
        // it.
        Vector copy = (Vector) v.clone();
        // The 500 cap counts the whole list, shared across both calls.
        for (int x = 0; x < copy.size() && list.size() < 500; x++) {
            Properties p = (Properties) copy.elementAt(x);
            // Only the ones that ban - not allow listings, not ranges
            String type = p.getProperty("type", "A");
            // Type "A" entries are skipped, and so are ranges whose start and stop addresses
            // differ.
            if (type.equals("A") || !p.getProperty("start_ip", "").equals(p.getProperty("stop_ip", ""))) continue;
            // Skip expired ones
            long timeout = 0;
            // A timeout that won't parse counts as 0, meaning the ban never expires.
            try { timeout = Long.parseLong(p.getProperty("timeout", "0")); } catch (Exception e) {}
            // For example, a timeout of 1000 is far in the past, so that entry is skipped; 0 is
            // always kept.
            if (timeout > 0 && timeout < System.currentTimeMillis()) continue;
            JSONObject b = new JSONObject();
            b.put("ip", p.getProperty("start_ip", ""));
            b.put("reason", p.getProperty("reason", ""));
            b.put("until", timeout);
            b.put("memory", memory);
            list.add(b);
        }
    }

    // Lifts a ban on an IP, and clears the quick-connect cache too.
    static JSONObject unban(String ip) {
        ip = ip.trim();
        if (ip.equals("")) return error("Give the address.");
        ensureServer();
        Properties request = new Properties();
        request.put("ip", ip);
        String r = AdminControls.unban(request);
        // The cache is cleared even when the unban fails.
        QuickConnect.ip_cache.clear();
        // Any answer other than "Success!" is an error; the "ERROR: " prefix is removed from the
        // message.
        if (!r.equals("Success!")) return error(r.startsWith("ERROR: ") ? r.substring("ERROR: ".length()) : r);
        JSONObject o = ok();
        o.put("ip", ip);
        return o;
    }
}
