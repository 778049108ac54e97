/*
 * Turns the parameters passed at login, logout, transfer, form, share, job, admin, AS2 and server
 * log points into ActivityEvent records and hands each one to Activity.offer. Each recording
 * method checks Activity.recording() first, builds an event on a single stream, fills its columns
 * and swallows any Throwable, so nothing reaches the caller; item() also goes ahead when
 * Activity.countersWant accepts the action. Shared helpers do the normalizing: n and num make null
 * and unparseable input safe to use, common stamps session context from a SessionInfo, and split,
 * folders and ext break paths into directory, name and extension columns. The class holds no state
 * of its own and reads everything from its arguments and from the static Activity and Common
 * members.
 */
package branevik.handlers.log;

import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import branevik.activity.Activity;

/**
 * Activity recording adapters: convert the parameters passed at audit/transfer call sites
 * into an {@link ActivityEvent}.
 *
 * Every recording method is wrapped in {@code try/catch(Throwable)} and re-checks {@link Activity#recording()}
 * itself, so it is safe to call unconditionally from existing log points.
 */
public class ActivityHub {

    /**
     * Maps null to "" so later calls such as toUpperCase, startsWith or length can run on the
     * result without a null check.
     */
    static String n(String s) { return s == null ? "" : s; }

    /**
     * Returns Long.MIN_VALUE as a "no value" sentinel for null, empty or unparseable input, so a
     * real value equal to Long.MIN_VALUE cannot be told apart from a failure.
     */
    static long num(String s) {
        if (s == null || s.isEmpty()) return Long.MIN_VALUE;
        // Surrounding spaces are trimmed, so " 42 " gives 42. When integer parsing fails, a
        // decimal is tried and truncated toward zero, so "12.9" gives 12 and "abc" gives the
        // sentinel.
        try { return Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { try { return (long) Double.parseDouble(s.trim()); } catch (NumberFormatException e2) { return Long.MIN_VALUE; } }
    }

    /**
     * Writes the column only when num succeeded, so a missing or malformed property leaves the
     * column unset and the sentinel is never stored.
     */
    static void setNum(ActivityEvent e, Col c, String v) {
        long l = num(v);
        if (l != Long.MIN_VALUE) e.set(c, l);
    }

    /** Stamp the standard session-scoped context onto an event from a resolved SessionInfo. */
    static void common(ActivityEvent e, AuditEvents.SessionInfo si, String rid) {
        // The node name is always set. Session columns are filled only when si is non-null, but
        // the session id still comes from rid, so an event without resolved session info can still
        // carry a numeric session id.
        e.set(Schema.NODE, Activity.nodeName());
        if (si != null) {
            // Sessions not flagged as an account get a blank user instead of whatever
            // currentUser() returns.
            e.set(Schema.USER, si.account ? si.currentUser() : "");
            e.set(Schema.CONN_GROUP, si.connGroup);
            e.set(Schema.IP, si.ip);
            e.set(Schema.COUNTRY, si.country);
            e.set(Schema.PROTOCOL, protocol(si.protocol));
            e.set(Schema.LISTENER, si.group);
            // bind_port is held as a string on SessionInfo and is parsed here; a non-numeric value
            // leaves BIND_PORT unset.
            setNum(e, Schema.BIND_PORT, si.bind_port);
        }
        setNum(e, Schema.SESSION, rid);
    }

    /**
     * Normalize a session protocol: the result is uppercased, anything from the first ':' on is
     * stripped, and FTPES maps to FTPS.
     */
    public static String protocol(String p) {
        // Examples: "sftp:22" gives "SFTP", "ftpes" gives "FTPS" and null gives "". A leading ':'
        // is kept because the colon must come after index 0, so ":x" becomes ":X".
        p = n(p).toUpperCase(java.util.Locale.ROOT);
        int c = p.indexOf(':');
        if (c > 0) p = p.substring(0, c);
        if (p.equals("FTPES")) p = "FTPS";
        return p;
    }

    /** Best-effort two-letter country code from the server's IP cache (no network). "" if unknown. */
    public static String country(String ip) {
        // Reads only the existing lookup cache. The entry must be a Properties whose country_code
        // is exactly two characters, so "us" gives "US" and "USA" gives "". Any exception also
        // gives "".
        try {
            if (ip == null || ip.isEmpty() || Common.ip_lookup_cache == null) return "";
            Object o = Common.ip_lookup_cache.get(ip);
            if (!(o instanceof java.util.Properties)) return "";
            String cc = ((java.util.Properties) o).getProperty("country_code", "");
            return cc.length() == 2 ? cc.toUpperCase(java.util.Locale.ROOT) : "";
        } catch (Throwable t) { return ""; }
    }

    /** Login success/failure. */
    static void login(String listener, String typed, String ip, boolean success, String sessionStr, String rid,
            java.util.Properties ui, AuditEvents.SessionInfo si, String protocol) {
        try {
            // Checked inside the try, so a failure in the recording check cannot break
            // authentication either.
            if (!Activity.recording()) return;
            // Job runs and admin password changes are not recorded as logins.
            if ("Job".equals(listener) || "CHANGE_PASS".equals(listener)) return;
            // Successful logins always go on. Failed ones are dropped unless the
            // activity_failed_logins preference is on.
            if (!success && !Activity.boolPref("activity_failed_logins")) return;
            ActivityEvent e = new ActivityEvent(Schema.AUTH, System.currentTimeMillis());
            e.set(Schema.ACTION, "login");
            e.set(Schema.OUTCOME, success ? "ok" : "fail");
            // The account name is recorded only when activity_account resolves to true; without that
            // property it is true on success and false on failure.
            boolean account = ui == null ? success : !"false".equals(ui.getProperty("activity_account", success ? "true" : "false"));
            // activity_user, when set, overrides the typed name.
            String name = ui == null ? typed : ui.getProperty("activity_user", typed);
            // With no ui, a success records the typed name and a failure records no account name.
            // A tried name is kept only when the activity_failed_names preference is on, and it is
            // cut to its first 100 characters.
            if (account) e.set(Schema.USER, name); // event-level user = the matching account
            else if (Activity.boolPref("activity_failed_names")) // opt-in: tried name as a separate field, never the
                e.set(Schema.USER_TRIED, typed.length() > 100 ? typed.substring(0, 100) : typed); // event-level user
            e.set(Schema.CONN_GROUP, ui == null ? "" : ui.getProperty("activity_conn_group", ""));
            e.set(Schema.IP, ip);
            // A SessionInfo's already resolved country is preferred over a fresh cache lookup by
            // IP.
            e.set(Schema.COUNTRY, si != null ? si.country : country(ip));
            e.set(Schema.PROTOCOL, protocol(protocol));
            e.set(Schema.LISTENER, listener);
            e.set(Schema.NODE, Activity.nodeName());
            // The request id must parse as a number, otherwise SESSION is left unset.
            setNum(e, Schema.SESSION, rid);
            if (ui != null) {
                setNum(e, Schema.BIND_PORT, ui.getProperty("bind_port", ""));
                // These columns depend on per-session properties, so a login without ui carries
                // only the connection-level fields set above.
                e.set(Schema.AUTH_METHOD, authMethod(ui, protocol));
                // MFA reads "otp" whenever otp_proven_user is non-empty, and "" otherwise.
                e.set(Schema.MFA, ui.getProperty("otp_proven_user", "").equals("") ? "" : "otp");
                // The client string comes from the user-agent header and falls back to clientid
                // when that header is absent.
                e.set(Schema.CLIENT, ClientName.of(ui.getProperty("header_user-agent", ui.getProperty("clientid", ""))));
                // tlsCipher always returns a two-element array: the version first, then the
                // cipher.
                String[] tc = tlsCipher(ui, protocol);
                e.set(Schema.TLS, tc[0]);
                e.set(Schema.CIPHER, tc[1]);
                // KEX and MAC are taken only from the first-slot properties, user_kex1 and
                // user_mac1.
                e.set(Schema.KEX, ui.getProperty("user_kex1", ""));
                e.set(Schema.MAC, ui.getProperty("user_mac1", ""));
            }
            Activity.offer(e);
        } catch (Throwable ignored) { /* recording is best-effort; never affect auth */ }
    }

    /** Normalize the AUTH_METHOD vocabulary. Prefer the stamped activity_auth_method; otherwise infer
     *  it from the session properties. */
    static String authMethod(java.util.Properties ui, String protocol) {
        // Precedence: an explicit stamp wins, then token login, then the key and password
        // combination, then anonymous, and "password" is the fallback. Example: publickey_auth_ok
        // "true" with current_password set but ssh_require_password_and_key absent gives
        // "publickey".
        if (ui.getProperty("activity_auth_method", "").length() > 0) return ui.getProperty("activity_auth_method");
        if (ui.getProperty("rbac_token", "").length() > 0 || ui.getProperty("token_login", "").equals("true")) return "token";
        boolean pk = ui.getProperty("publickey_auth_ok", "").equals("true");
        boolean pw = !ui.getProperty("current_password", "").equals("") || !ui.getProperty("publickey_password_also", "").equals("");
        if (pk && pw && ui.getProperty("ssh_require_password_and_key", "").equals("true")) return "password+publickey";
        if (pk) return "publickey";
        String u = ui.getProperty("user_name", "");
        // The anonymous check ignores case, so "Anonymous" also matches; any other user without
        // key or token falls through to "password".
        if (u.equalsIgnoreCase("anonymous")) return "anonymous";
        return "password";
    }

    /** TLS version + cipher. For TLS sessions user_cipher1 is split at the first '_' into the version
     *  and the cipher name; SSH protocols report "SSH-2.0" with the raw cipher. */
    static String[] tlsCipher(java.util.Properties ui, String protocol) {
        // Example: "TLSv1.3_TLS_AES_128_GCM_SHA256" gives ["TLSv1.3", "TLS_AES_128_GCM_SHA256"]. A
        // value that does not start with "TLS", or has '_' at index 0 or not at all, gives ["",
        // value].
        String c = ui.getProperty("user_cipher1", "");
        // The protocol is normalized first, so inputs like "sftp:22" still match the SSH-family
        // prefixes.
        String p = protocol(protocol);
        // For SSH-family protocols the version reads "SSH-2.0" only when a cipher is present, and
        // "" otherwise.
        if (p.startsWith("SFTP") || p.startsWith("SCP") || p.startsWith("SSH")) return new String[] { c.equals("") ? "" : "SSH-2.0", c };
        int u = c.indexOf('_');
        if (u > 0 && c.startsWith("TLS")) return new String[] { c.substring(0, u), c.substring(u + 1) };
        return new String[] { "", c };
    }

    /** Logout summary on session close, with the session's byte/file totals and end reason. */
    static void logout(String rid, AuditEvents.SessionInfo si) {
        try {
            if (!Activity.recording()) return;
            // Returning early here also avoids dereferencing si in common and in the fields below.
            if (si == null) return; // never synthesize a phantom logout
            ActivityEvent e = new ActivityEvent(Schema.AUTH, System.currentTimeMillis());
            e.set(Schema.ACTION, "logout");
            e.set(Schema.OUTCOME, "ok");
            // Unlike login, logout takes user, IP, country, protocol and listener from the
            // resolved session rather than from arguments.
            common(e, si, rid);
            e.set(Schema.AUTH_METHOD, si.authMethod);
            e.set(Schema.CLIENT, si.client);
            e.set(Schema.TLS, si.tls);
            // Duration is the event time minus the login time, clamped at 0. Example: login at
            // 1000 and event at 61000 gives 60000. A login time of 0 or less leaves both columns
            // unset.
            if (si.loginTs > 0) { e.set(Schema.LOGIN_TS, si.loginTs); e.set(Schema.DURATION_MS, Math.max(0, e.ts - si.loginTs)); }
            java.util.Properties ui = si.userInfo;
            // A kick takes precedence: the timeout check below applies only when the session was
            // not kicked.
            String reason = si.kicked ? "kicked" : "logout";
            if (ui != null) {
                // Totals come from the session's properties; any missing or non-numeric counter is
                // left out instead of written as zero.
                setNum(e, Schema.BYTES_IN, ui.getProperty("bytes_received", ""));
                setNum(e, Schema.BYTES_OUT, ui.getProperty("bytes_sent", ""));
                setNum(e, Schema.FILES_IN, ui.getProperty("session_upload_count", ""));
                setNum(e, Schema.FILES_OUT, ui.getProperty("session_download_count", ""));
                // termination_message is compared ignoring case, so "timeout" also counts; any
                // other message keeps the reason "logout".
                if (!si.kicked && ui.getProperty("termination_message", "").equalsIgnoreCase("TIMEOUT")) reason = "timeout";
            }
            e.set(Schema.END_REASON, reason);
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Password change, recorded whether or not failed logins are enabled. */
    static void passwordChange(String connGroup, String user, String ip, boolean success, String initiator) {
        try {
            // No activity_failed_logins check here, so failed password changes are recorded too.
            // There is no session id, protocol or listener column, and the country comes from the
            // cache only.
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(Schema.AUTH, System.currentTimeMillis());
            e.set(Schema.ACTION, "password_change");
            e.set(Schema.OUTCOME, success ? "ok" : "fail");
            e.set(Schema.USER, user);
            e.set(Schema.IP, ip);
            e.set(Schema.COUNTRY, country(ip));
            e.set(Schema.CONN_GROUP, connGroup);
            e.set(Schema.INITIATOR, initiator);
            e.set(Schema.NODE, Activity.nodeName());
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Normalize action words to the schema vocabulary (lowercase, makedir -> mkdir). */
    static String action(String action) {
        // Example: "MakeDir" gives "mkdir", "UPLOAD" gives "upload" and null gives "".
        String a = n(action).toLowerCase(java.util.Locale.ROOT);
        if (a.equals("makedir")) return "mkdir";
        return a;
    }

    /**
     * Split a path + display name into a directory with trailing '/' and a base name. Handles both a
     * path that already ends with the name and a path that holds the directory only.
     */
    static String[] split(String path, String name) {
        // Both values are made null-safe first. The result is always a two-element array of
        // directory and name, and the directory ends with '/' except when the path is empty.
        path = n(path); name = n(name);
        // An empty path yields an empty directory, not "/", and the name is returned unchanged.
        if (path.isEmpty()) return new String[] { "", name };
        // Matches only when the name is preceded by a '/'. ("/a/b/f.txt", "f.txt") gives ["/a/b/",
        // "f.txt"], while ("/a/bf.txt", "f.txt") falls through to the last-slash split and gives
        // ["/a/", "f.txt"].
        if (!name.isEmpty() && path.endsWith(name) && path.length() > name.length() && path.charAt(path.length() - name.length() - 1) == '/')
            return new String[] { path.substring(0, path.length() - name.length()), name };
        // A path ending in '/' is taken as the directory itself when a name is given: ("/a/", "f")
        // gives ["/a/", "f"].
        if (path.endsWith("/")) {
            if (name.isEmpty()) { // bare dir listing: split the path into parent + leaf
                // Example: "/a/b/" gives p "/a/b", s 2 and the result ["/a/", "b"]; "/" gives p ""
                // and the result ["/", ""].
                String p = path.substring(0, path.length() - 1); int s = p.lastIndexOf('/');
                return s < 0 ? new String[] { "/", p } : new String[] { p.substring(0, s + 1), p.substring(s + 1) };
            }
            return new String[] { path, name };
        }
        int s = path.lastIndexOf('/');
        // A path with no '/' is placed under "/": ("f.txt", "") gives ["/", "f.txt"].
        if (s < 0) return new String[] { "/", name.isEmpty() ? path : name };
        // With no name, the last segment becomes the name: ("/a/b", "") gives ["/a/", "b"]. With a
        // given name that does not end the path, the last segment is dropped: ("/a/b", "x") gives
        // ["/a/", "x"].
        return new String[] { path.substring(0, s + 1), name.isEmpty() ? path.substring(s + 1) : name };
    }

    /** Populate DIR/DIR1/DIR2 from a normalized '/'-terminated directory. */
    static void folders(ActivityEvent e, String dir) {
        // Example: "/a/b/c/" sets DIR1 "/a/" and DIR2 "/a/b/". "/a/" sets both DIR1 and DIR2 to
        // "/a/". "" or "/" sets only DIR.
        e.set(Schema.DIR, dir);
        if (dir.length() < 2) return;
        // The search starts at index 1 to skip the leading '/', so the first hit ends the
        // top-level folder.
        int a = dir.indexOf('/', 1);
        if (a > 0) e.set(Schema.DIR1, dir.substring(0, a + 1));
        int b = a > 0 ? dir.indexOf('/', a + 1) : -1;
        if (b > 0) e.set(Schema.DIR2, dir.substring(0, b + 1));
        else if (a > 0) e.set(Schema.DIR2, dir.substring(0, a + 1));
    }

    /** Public helpers for callers outside this package that build per-file events directly
     *  instead of via item(). */
    public static void fileParts(ActivityEvent e, String dir, String name) {
        // Sets the same directory, name and extension columns that item() fills from its split
        // result.
        folders(e, dir); e.set(Schema.NAME, name); e.set(Schema.EXT, ext(name));
    }
    /**
     * Exposes split() unchanged, with the same array shape and edge cases.
     */
    public static String[] splitPath(String path, String name) { return split(path, name); }

    /**
     * Example: "archive.tar.gz" gives "gz" and "README" gives "". "name." gives "" because the dot
     * is last, and ".bashrc" gives "bashrc" because a dot at index 0 still counts.
     */
    static String ext(String name) {
        int d = name.lastIndexOf('.');
        if (d < 0 || d == name.length() - 1) return "";
        String x = name.substring(d + 1).toLowerCase(java.util.Locale.ROOT);
        // Anything longer than 12 characters after the last dot is treated as no extension.
        return x.length() > 12 ? "" : x;
    }

    /**
     * File transfer/state-change record from an item Properties bag, routed to {@link Schema#FILE}.
     * Share and job items are not recorded here.
     */
    static void item(String action, java.util.Properties item, AuditEvents.SessionInfo si, String rid) {
        try {
            // Goes ahead when full recording is on or when Activity.countersWant accepts the raw
            // action, and the built event is offered in either case.
            if (!Activity.recording() && !Activity.countersWant(action)) return;
            // The normalized action is used for every comparison below and is what ACTION records.
            String act = action(action);
            String path = item.getProperty("the_file_path", ""), name = item.getProperty("the_file_name", "");
            // Share events are recorded through share().
            if (act.equals("share")) return;
            // JOB: protocol sessions, JOB: paths and JOB: actions are job items.
            boolean job = (si != null && "JOB".equalsIgnoreCase(si.protocol)) || path.startsWith("JOB:")
                    || n(action).toUpperCase(java.util.Locale.ROOT).startsWith("JOB:");
            if (job) return; // a job-task event must never leak into a server-local row
            ActivityEvent e = new ActivityEvent(Schema.FILE, System.currentTimeMillis());
            common(e, si, rid);
            // Only a the_file_status of "FAILED", in any case, gives "fail"; an empty or other
            // status reads "ok".
            e.set(Schema.OUTCOME, item.getProperty("the_file_status", "").equalsIgnoreCase("FAILED") ? "fail" : "ok");
            if (job) {
                // Job items: force the JOB protocol and drop the session's account name.
                e.set(Schema.PROTOCOL, "JOB");
                e.set(Schema.USER, "");
                // JOB: path is JOB:class:name -> action job_<class-minus-task>, task = name.
                if (path.startsWith("JOB:")) {
                    String[] p = path.split(":", 3);
                    String cls = p.length > 1 ? p[1] : "";
                    if (cls.startsWith("tasks.")) cls = cls.substring(6);
                    String type = cls.toLowerCase(java.util.Locale.ROOT);
                    if (type.endsWith("task") && type.length() > 4) type = type.substring(0, type.length() - 4); // GenericTask -> generic
                    act = "job_" + type;
                    if (p.length > 2) e.set(Schema.TASK, p[2]); // task name
                    path = name; name = ""; // directory event: no filename component
                } else
                    act = act.startsWith("job") ? act : "job_" + act;
                if (si != null && si.sessionStr.indexOf('_') > 0) { // session string: <job id>_<job name>
                    e.set(Schema.JOB_ID, si.sessionStr.substring(0, si.sessionStr.indexOf('_')));
                    e.set(Schema.JOB, si.sessionStr.substring(si.sessionStr.indexOf('_') + 1));
                }
            }
            e.set(Schema.ACTION, act);
            // rename/move: name, path and url arrive as "old:new"; record the source and keep the destination.
            String oldName = item.getProperty("the_file_name_2", ""), url = item.getProperty("url", "");
            // Example: the_file_name_2 "a.txt" and name "a.txt:b.txt" record the source from
            // the_file_path2 and "a.txt", then keep "b.txt". A name without the "old:" prefix is
            // handled as a plain item.
            if ((act.equals("rename") || act.equals("move")) && !oldName.isEmpty() && name.startsWith(oldName + ":")) {
                String oldPath = item.getProperty("the_file_path2", ""), oldUrl = item.getProperty("url_2", "");
                String[] src = split(oldPath, oldName); e.set(Schema.SRC_DIR, src[0]); e.set(Schema.SRC_NAME, src[1]);
                name = name.substring(oldName.length() + 1); // destination name
                // Example: oldPath "/x/" and path "/x/:/y/" give "/y/". A path without that prefix
                // is left as it is and split below.
                if (path.startsWith(oldPath + ":")) path = path.substring(oldPath.length() + 1); // dest dir (source prefix dropped)
                if (url.startsWith(oldUrl + ":")) url = url.substring(oldUrl.length() + 1);
                e.set(Schema.RENAME_TYPE, item.getProperty("rename_type", ""));
            }
            // After a rename or move this splits the destination, since the source prefix was
            // removed above.
            String[] dn = split(path, name);
            folders(e, dn[0]);
            e.set(Schema.NAME, dn[1]);
            e.set(Schema.EXT, ext(dn[1]));
            setNum(e, Schema.BYTES, item.getProperty("the_file_size", ""));
            // Example: "2" gives 2048 bytes/s, and "1.5" truncates to 1 and gives 1024. Zero,
            // negative or unparseable speeds leave SPEED_BPS unset.
            long kbps = num(item.getProperty("the_file_speed", "")); // KB/s -> bytes/s
            if (kbps != Long.MIN_VALUE && kbps > 0) e.set(Schema.SPEED_BPS, kbps * 1024L);
            // Start and end are each recorded only when positive, and the duration only when end
            // >= start. Example: start 1000 and end 3500 give DURATION_MS 2500.
            long start = num(item.getProperty("the_file_start", "")), end = num(item.getProperty("the_file_end", ""));
            if (start > 0) e.set(Schema.START, start);
            if (end > 0) e.set(Schema.END, end);
            if (start > 0 && end >= start) e.set(Schema.DURATION_MS, end - start);
            // A resume offset of 0 or less means a transfer from the start and is not recorded.
            long resume = num(item.getProperty("the_file_resume_loc", ""));
            if (resume > 0) e.set(Schema.RESUME, resume);
            e.set(Schema.MD5, item.getProperty("the_file_md5", ""));
            // transfer_rid must be numeric, otherwise TRANSFER is left unset.
            setNum(e, Schema.TRANSFER, item.getProperty("transfer_rid", ""));
            // the_file_type is preferred, and the generic "type" property is used when it is
            // absent.
            e.set(Schema.ITEM_TYPE, item.getProperty("the_file_type", item.getProperty("type", "")));
            e.set(Schema.COMMAND, item.getProperty("the_command", ""));
            e.set(Schema.REASON, AuditEvents.scrub(item.getProperty("the_file_error", ""))); // scrubbed error text
            // The URL is parsed in its own try, so a bad URL drops only the URL and BACKEND
            // columns and the event is still offered. URL stores the VRL's safe() form, and
            // BACKEND the lowercased scheme.
            if (!url.isEmpty()) try {
                VRL v = new VRL(url);
                e.set(Schema.URL, v.safe());
                e.set(Schema.BACKEND, n(v.getProtocol()).toLowerCase(java.util.Locale.ROOT));
            } catch (Throwable ignored) {}
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Web-form records. */
    public static void form(String kind, String rid, java.util.Properties meta, String transferRid) {
        // Resolves session info from the request id and delegates to the overload that takes it.
        form(kind, rid, meta, transferRid, AuditEvents.session(rid));
    }
    /** Share link lifecycle records. */
    public static void share(String action, java.util.Properties p, String rid) {
        // Resolves session info from the request id and delegates; note that the overload takes
        // the session before rid.
        share(action, p, AuditEvents.session(rid), rid);
    }
    static void form(String kind, String rid, java.util.Properties meta, String transferRid,
            AuditEvents.SessionInfo si) {
        try {
            // A null or empty meta records nothing, so a form without fields produces no event.
            if (!Activity.recording() || meta == null || meta.isEmpty()) return;
            ActivityEvent e = new ActivityEvent(Schema.FORM_STREAM, System.currentTimeMillis());
            common(e, si, rid);
            String k = n(kind);
            // An empty kind becomes "upload" when transferRid is non-null, non-empty and not "0";
            // otherwise it becomes "custom".
            if (k.isEmpty()) k = (transferRid != null && !transferRid.equals("0") && !transferRid.isEmpty()) ? "upload" : "custom";
            e.set(Schema.ACTION, k);
            e.set(Schema.OUTCOME, "ok");
            setNum(e, Schema.TRANSFER, transferRid);
            for (java.util.Enumeration<?> keys = meta.propertyNames(); keys.hasMoreElements();) {
                String key = String.valueOf(keys.nextElement());
                // The match ignores case, so keys like "Password" or "passphrase" are skipped as
                // well.
                if (key.toLowerCase(java.util.Locale.ROOT).contains("pass")) continue; // never record credentials submitted via forms
                // propertyNames() also lists keys from the Properties defaults, but get() reads
                // only the table itself, so values held only in defaults come back null and are
                // skipped along with any non-String values.
                Object v = meta.get(key);
                if (v instanceof String) e.put(Schema.FIELDS, key, (String) v);
            }
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }
    static void share(String action, java.util.Properties p, AuditEvents.SessionInfo si, String rid) {
        try {
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(Schema.SHARE, System.currentTimeMillis());
            common(e, si, rid);
            e.set(Schema.ACTION, action);
            e.set(Schema.OUTCOME, "ok");
            if (p != null) {
                // Each value prefers the transfer-style key and falls back to an alternate key, so
                // share records from different callers fill the same columns.
                String path = p.getProperty("the_file_path", p.getProperty("path", "")), name = p.getProperty("the_file_name", p.getProperty("name", ""));
                // Only DIR and NAME are set here; share events carry no DIR1, DIR2 or EXT.
                String[] dn = split(path, name); e.set(Schema.DIR, dn[0]); e.set(Schema.NAME, dn[1]);
                e.set(Schema.SHARE_ID, p.getProperty("share_id", p.getProperty("username", "")));
                e.set(Schema.KIND, p.getProperty("share_kind", p.getProperty("publishType", "")));
                e.set(Schema.RECIPIENT, p.getProperty("recipient", ""));
                e.set(Schema.RECIPIENTS, p.getProperty("recipients", p.getProperty("emailTo", "")));
                // The expiry is recorded only when it parses to a positive number.
                long exp = num(p.getProperty("expires", "")); if (exp > 0) e.set(Schema.EXPIRES, exp);
                // Present and exactly "true" gives 1; any other present value gives 0; an absent
                // key leaves HAS_PASSWORD unset.
                if (p.containsKey("has_password")) e.set(Schema.HAS_PASSWORD, p.getProperty("has_password").equals("true") ? 1L : 0L);
                setNum(e, Schema.BYTES, p.getProperty("the_file_size", p.getProperty("size", "")));
                // A URL that fails to parse only drops the URL column, and the rest of the event
                // is still offered.
                if (!p.getProperty("url", "").isEmpty()) try { e.set(Schema.URL, new VRL(p.getProperty("url")).safe()); } catch (Throwable ignored) {}
                // Fall back to the share's user_name when the session carries no user.
                if (p.getProperty("user_name", "").length() > 0 && (si == null || si.user.isEmpty()))
                    e.set(Schema.USER, p.getProperty("user_name"));
                // A non-empty conn_group on the share replaces the session group set earlier by
                // common().
                if (p.getProperty("conn_group", "").length() > 0) e.set(Schema.CONN_GROUP, p.getProperty("conn_group"));
            }
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Job lifecycle records. kind=run -> JOB_STREAM; kind=step -> JOBSTEP; kind=item -> job_<task> FILE. */
    public static void job(java.util.Properties p) {
        try {
            // Job records also need the activity_jobs preference, on top of general recording.
            if (!Activity.recording() || !Activity.boolPref("activity_jobs") || p == null) return;
            String kind = p.getProperty("kind", ""); long now = System.currentTimeMillis();
            // Scrubbed once here and reused both for the outcome decisions and for REASON below.
            String error = AuditEvents.scrub(p.getProperty("error", "")); // credential URLs in job error text
            ActivityEvent e;
            // Only "run", "step" and "item" produce an event; any other kind, including an empty
            // one, returns without recording.
            if (kind.equals("run")) {
                e = new ActivityEvent(Schema.JOB_STREAM, now);
                e.set(Schema.ACTION, "run");
                String status = p.getProperty("status", "").toLowerCase(java.util.Locale.ROOT);
                e.set(Schema.STATUS, status);
                // The status is lowercased first, so "Cancelled" or "FAILED" both give "fail"; any
                // non-empty error text also gives "fail".
                e.set(Schema.OUTCOME, status.contains("error") || status.contains("fail") || status.contains("cancel") || !error.isEmpty() ? "fail" : "ok");
                e.set(Schema.TRIGGER, p.getProperty("trigger", ""));
                e.set(Schema.TRIGGER_USER, p.getProperty("trigger_user", ""));
                setNum(e, Schema.ITEMS_IN, p.getProperty("items_in", ""));
                setNum(e, Schema.ITEMS_OUT, p.getProperty("items_out", ""));
                setNum(e, Schema.BYTES, p.getProperty("bytes", ""));
                setNum(e, Schema.ERRORS, p.getProperty("errors", ""));
            } else if (kind.equals("step")) {
                e = new ActivityEvent(Schema.JOBSTEP, now);
                e.set(Schema.ACTION, "task");
                // Step outcome depends only on whether scrubbed error text is present.
                e.set(Schema.OUTCOME, error.isEmpty() ? "ok" : "fail");
                e.set(Schema.TASK, p.getProperty("task", ""));
                e.set(Schema.TASK_TYPE, p.getProperty("task_type", ""));
                setNum(e, Schema.ITEMS, p.getProperty("items", ""));
                String url = p.getProperty("url", "");
                // A URL that fails to parse only drops the remote scheme and host columns.
                if (!url.isEmpty()) try { VRL v = new VRL(url); e.set(Schema.REMOTE_SCHEME, n(v.getProtocol()).toLowerCase(java.util.Locale.ROOT)); e.set(Schema.REMOTE_HOST, n(v.getHost())); } catch (Throwable ignored) {}
            } else if (kind.equals("item")) {
                e = new ActivityEvent(Schema.FILE, now);
                String type = p.getProperty("task_type", "").toLowerCase(java.util.Locale.ROOT);
                // Example: "GenericTask" gives "job_generic". A bare "task" stays "job_task"
                // because the suffix is removed only when something would remain.
                if (type.endsWith("task") && type.length() > 4) type = type.substring(0, type.length() - 4);
                e.set(Schema.ACTION, "job_" + type);
                // The caller's outcome text is passed through as it is, defaulting to "ok".
                e.set(Schema.OUTCOME, p.getProperty("outcome", "ok"));
                e.set(Schema.TASK, p.getProperty("task", ""));
                String[] dn = split(p.getProperty("path", ""), p.getProperty("name", ""));
                folders(e, dn[0]); e.set(Schema.NAME, dn[1]); e.set(Schema.EXT, ext(dn[1]));
                setNum(e, Schema.BYTES, p.getProperty("size", ""));
                String url = p.getProperty("url", "");
                if (!url.isEmpty()) try { VRL v = new VRL(url); e.set(Schema.URL, v.safe()); e.set(Schema.BACKEND, n(v.getProtocol()).toLowerCase(java.util.Locale.ROOT)); } catch (Throwable ignored) {}
            } else return;
            // These columns are shared by all three kinds; PROTOCOL is always "JOB" and does not
            // depend on any session.
            e.set(Schema.NODE, Activity.nodeName());
            e.set(Schema.PROTOCOL, "JOB");
            e.set(Schema.JOB, p.getProperty("job", ""));
            e.set(Schema.JOB_ID, p.getProperty("job_id", ""));
            e.set(Schema.REASON, error);
            if (!kind.equals("item")) { // start/end timing applies to run and step records only
                long start = num(p.getProperty("start", "")), end = num(p.getProperty("end", ""));
                if (start > 0) e.set(Schema.START, start);
                if (end > 0) e.set(Schema.END, end);
                if (start > 0 && end >= start) e.set(Schema.DURATION_MS, end - start);
            }
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Admin actions; changes are recorded only when activity_admin_changes is on. */
    static void admin(String action, String user, String ip, String connGroup, String protocol,
            String command, String target, boolean refused, String reason, java.util.Map<String, String> changes) {
        try {
            // Unlike the session-based methods, every column here comes directly from the
            // arguments; only the country is looked up from the IP.
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(Schema.ADMIN, System.currentTimeMillis());
            e.set(Schema.NODE, Activity.nodeName());
            e.set(Schema.ACTION, action);
            e.set(Schema.OUTCOME, refused ? "fail" : "ok");
            e.set(Schema.USER, user);
            e.set(Schema.IP, ip);
            e.set(Schema.COUNTRY, country(ip));
            e.set(Schema.CONN_GROUP, connGroup);
            e.set(Schema.PROTOCOL, protocol(protocol));
            e.set(Schema.COMMAND, command);
            e.set(Schema.TARGET, target);
            e.set(Schema.REASON, reason);
            // Each map entry becomes a key/value pair under CHANGES; a null map or the preference
            // being off records none of them.
            if (changes != null && Activity.boolPref("activity_admin_changes"))
                for (java.util.Map.Entry<String, String> en : changes.entrySet()) e.put(Schema.CHANGES, en.getKey(), en.getValue());
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** AS2 message records. A negative micOk or bytes is not recorded. */
    public static void as2(String action, boolean ok, String partner, String messageId, String mdn,
            int micOk, long bytes, String ip, String user, String connGroup, String protocol, String reason) {
        try {
            // String arguments go through n(), so null partner, message id, MDN, IP, user, group
            // or reason are stored as "".
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(Schema.AS2, System.currentTimeMillis());
            e.set(Schema.NODE, Activity.nodeName());
            e.set(Schema.ACTION, action);
            e.set(Schema.OUTCOME, ok ? "ok" : "fail");
            e.set(Schema.PARTNER, n(partner));
            e.set(Schema.MESSAGE_ID, n(messageId));
            e.set(Schema.MDN, n(mdn));
            // A negative value marks the field as unknown; 0 is still a real result and is
            // recorded.
            if (micOk >= 0) e.set(Schema.MIC_OK, micOk);
            if (bytes >= 0) e.set(Schema.BYTES, bytes);
            e.set(Schema.IP, n(ip));
            e.set(Schema.COUNTRY, country(n(ip)));
            e.set(Schema.USER, n(user));
            e.set(Schema.CONN_GROUP, n(connGroup));
            e.set(Schema.PROTOCOL, protocol(protocol));
            e.set(Schema.REASON, n(reason));
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Quota reset, recorded as an admin event. */
    public static void quotaReset(String user, long days) {
        // The target combines user and days, so user "u1" with 30 days gives "u1 (30 days)". The
        // user column stays empty and the change map is null.
        admin("quota_reset", "", "", "", "", "clearMaxTransferAmounts", user + " (" + days + " days)", false, "", null);
    }

    /** Generic event on the given stream; a negative banMinutes is not recorded. */
    static void event(Stream st, String action, String outcome, String user, String ip, String protocol,
            String kind, String target, String command, String reason, long banMinutes) {
        try {
            // The caller chooses the stream, so one method serves several kinds of event with the
            // same column set.
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(st, System.currentTimeMillis());
            e.set(Schema.NODE, Activity.nodeName());
            e.set(Schema.ACTION, action);
            e.set(Schema.OUTCOME, outcome);
            e.set(Schema.USER, user);
            e.set(Schema.IP, ip);
            e.set(Schema.COUNTRY, country(ip));
            e.set(Schema.PROTOCOL, protocol(protocol));
            e.set(Schema.KIND, kind);
            e.set(Schema.TARGET, target);
            e.set(Schema.COMMAND, command);
            e.set(Schema.REASON, reason);
            // 0 is recorded; only a negative value leaves BAN_MINUTES unset.
            if (banMinutes >= 0) e.set(Schema.BAN_MINUTES, banMinutes);
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }

    /** Server lifecycle records, with the node's version. */
    static void server(String action, String message, String bindPort, String protocol) {
        try {
            // Server records carry no user or session; the message is stored as DETAIL and the
            // bind port is parsed as a number.
            if (!Activity.recording()) return;
            ActivityEvent e = new ActivityEvent(Schema.SERVER, System.currentTimeMillis());
            e.set(Schema.NODE, Activity.nodeName());
            e.set(Schema.ACTION, action);
            e.set(Schema.OUTCOME, "ok");
            e.set(Schema.PROTOCOL, protocol(protocol));
            setNum(e, Schema.BIND_PORT, bindPort);
            e.set(Schema.DETAIL, message);
            // The version comes from Activity.version() each time the method is called, not from
            // an argument.
            e.set(Schema.VERSION, Activity.version());
            Activity.offer(e);
        } catch (Throwable ignored) {}
    }
}
