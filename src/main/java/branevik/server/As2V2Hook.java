package branevik.server;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import branevik.handlers.Log;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.migrate.Rehearsal;
import branevik.server.as2v2.As2V2Mirror;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Shield between the server and the AS2 v2 implementation. The implementation is
 * found by reflection on first use, so nothing of it is loaded while the feature
 * is off or this JVM does not serve it.
 *
 * Every entry point catches its own failures, so a failure in the v2 code costs
 * that one call and nothing else.
 */
public class As2V2Hook {

    private static volatile Service service = null;
    private static volatile int load_state = 0; // 0 untried, 1 loaded, -1 failed in this JVM
    private static volatile String load_error = "";
    private static volatile boolean mirror_checked = false;

    /**
     * It also serves as the lock for logOnce.
     */
    private static final Properties logged_once = new Properties();

    /**
     * Called for every inbound request. Returns true when the request is handled
     * in full, false when v1 must see it.
     */
    public static boolean handle(ServerSessionHTTP s) {
        Properties server_item = (s.server_item != null) ? s.server_item : null;
        if (server_item == null)
            return false;
        // as2v2_only alone is enough to bring the request here, even with as2v2_allowed false.
        boolean allowed = server_item.getProperty("as2v2_allowed", "false").equalsIgnoreCase("true");
        boolean only = server_item.getProperty("as2v2_only", "false").equalsIgnoreCase("true");
        if (!allowed && !only)
            return false;

        if (s.from_dmz)
        {
            // Requests relayed from a DMZ are never served by v2.
            if (!only)
                return false;
            // A v2-only port answers 404 rather than passing the request to v1.
            writeStatus(s, "404 Not Found", "");
            s.done = true;
            return true;
        }

        String claim = null;
        // service is read once, so classification and handling use the same instance even if
        // another thread loads it in between.
        Service svc = service;
        try
        {
            claim = claim(s, svc);
        } catch (Throwable t)
        {
            // A failed classification is treated as an unclaimed request.
            logOnce("claim", 1,
                    "AS2 v2 could not classify a request: " + t);
            claim = null;
        }
        if (claim == null)
        {
            if (!only)
                return false;
            // Not a v2 request on a port that serves only v2.
            writeStatus(s, "404 Not Found", "");
            s.done = true;
            return true;
        }

        // The request is v2's from here on; an unlicensed server refuses it.
        if (licenseRefuses(s))
            return true;

        try
        {
            // Only the live request path loads the service, and only while the gate is on. A
            // disabled v2 answers 503 without touching the v2 classes.
            if (svc == null && gateOn())
                svc = load();
            // The Retry-After value works like this. Not loaded with the gate on means the load
            // failed, so 60. Not loaded with the gate off means v2 is disabled, paused or in
            // rehearsal, so 300. Loaded means the service decides: for example, retryAfter()
            // returning 15 gives "Retry-After: 15", and 0 lets the request through.
            int retry_after = (svc == null) ? (gateOn() ? 60 : 300) : svc.retryAfter();
            if (svc == null || retry_after > 0)
                writeStatus(s, "503 Service Unavailable",
                        "Retry-After: " + (retry_after > 0 ? retry_after : 60) + "\r\n");
            else
                svc.handle(s, claim);
        } catch (Throwable t)
        {
            logOnce("handle", 0, "AS2 v2 request failed: " + t);
            try
            {
                // The response state is unknown after a failure, so the socket is closed rather
                // than left to v1. s.done is still set below.
                s.sock.close();
            } catch (Throwable t2)
            {
            }
        }
        s.done = true;
        return true;
    }

    /**
     * Refuses a v1 AS2 request with HTTP 403 when FIPS mode does not allow
     * port.as2.v1: the answer is written and flushed and s.done is set. Returns
     * false when FIPS is off or port.as2.v1 is allowed.
     */
    public static boolean fipsRefusesV1(ServerSessionHTTP s) {
        if (!Fips.on())
            return false;
        String about = "a message from AS2 ID " + printable(s.headerLookup.getProperty("AS2-FROM", ""))
                + " to " + printable(s.headerLookup.getProperty("AS2-TO", ""));
        try
        {
            Fips.refuse("port.as2.v1", about);
            return false;
        } catch (FipsException e)
        {
            String why = e.getMessage();
            Fips.inForce("port.as2.v1", about + " was refused");
            // The subject includes the AS2 IDs, so each distinct sender and recipient pair is
            // logged once until the refusal text changes.
            logOnce("fips_v1:" + about, 0, "AS2: " + why);
            try
            {
                byte[] body = (why + "\r\n").getBytes("UTF8");
                String head = "HTTP/1.1 403 Forbidden\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                s.original_os.write(head.getBytes("UTF8"));
                s.original_os.write(body);
                s.original_os.flush();
            } catch (Throwable t)
            {
                // The request stays refused even if the answer could not be written.
            }
            // s.done is set even if writing failed, so v1 never handles a refused request.
            s.done = true;
            return true;
        }
    }

    /**
     * Answers an AS2 request with 503 when the AS2 feature is not licensed.
     * Returns false when it is licensed.
     */
    public static boolean licenseRefuses(ServerSessionHTTP s) {
        if (Licensing.has(Feature.AS2))
            return false;
        try
        {
            String why = Licensing.refused(Feature.AS2, "an incoming AS2 message");
            byte[] body = (why + "\r\n").getBytes("UTF8");
            // A 503 with Retry-After 300 rather than a 403, so the sender retries.
            String head = "HTTP/1.1 503 Service Unavailable\r\n"
                    + "Retry-After: 300\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            s.original_os.write(head.getBytes("UTF8"));
            s.original_os.write(body);
            s.original_os.flush();
        } catch (Throwable t)
        {
            // The request stays refused even if the answer could not be written.
        }
        s.done = true;
        return true;
    }

    /** At most 128 characters of the value, with anything outside printable ASCII replaced by '?'. */
    private static String printable(String v) {
        StringBuffer sb = new StringBuffer();
        // At most 128 characters; null gives "". Header values come from the client and end up in
        // the log and the refusal text.
        for (int x = 0; v != null && x < v.length() && x < 128; x++)
        {
            char c = v.charAt(x);
            sb.append((c >= ' ' && c < 127) ? c : '?');
        }
        return sb.toString();
    }

    /** Whether the request looks like an MDN receipt, which stays with v1. */
    static boolean v1Receipt(ServerSessionHTTP s) {
        // Locale.ROOT keeps case mapping the same under every default locale.
        String ct = s.headerLookup.getProperty("CONTENT-TYPE", "").toLowerCase(Locale.ROOT);
        String subject = s.headerLookup.getProperty("SUBJECT", "").toUpperCase(Locale.ROOT);
        return ct.indexOf("disposition-notification") >= 0
                || subject.indexOf("DELIVERY NOTIFICATION") >= 0
                || subject.indexOf("DISPOSITION NOTIFICATION") >= 0;
    }

    /** What kind of v2 request this is, or null when it is v1's to serve. */
    private static String claim(ServerSessionHTTP s, Service svc)
            throws Exception {
        if (s.headers == null || s.headers.size() == 0)
            return null;
        String line = s.headers.elementAt(0).toString();
        int sp1 = line.indexOf(' ');
        int sp2 = line.lastIndexOf(' ');
        // sp1 <= 0 rejects a line that starts with a space or has none. sp2 <= sp1 rejects a line
        // with a single space and no protocol. For "POST /as2v2/ HTTP/1.1", the method is "POST"
        // and the target is "/as2v2/".
        if (sp1 <= 0 || sp2 <= sp1)
            return null;
        String method = line.substring(0, sp1);
        String target = line.substring(sp1 + 1, sp2);
        // The query string is dropped before matching, so "/as2v2/?x=1" still matches the prefix.
        if (target.indexOf('?') >= 0)
            target = target.substring(0, target.indexOf('?'));
        // v2 serves TLS only, unless plain HTTP is explicitly allowed on this port.
        if (!(s.sock instanceof SSLSocket)
                && !s.server_item.getProperty("as2v2_allow_plain_http", "false").equalsIgnoreCase("true"))
            return null;
        String path = Common.dots(target);
        // Before the service is loaded, the setting is normalized here so that the prefix always
        // ends with '/'.
        String prefix = (svc != null) ? svc.path() : normalizePath(ServerStatus.server_settings.getProperty("as2v2_path", "/as2v2/"));
        // The prefix ends with '/', so both the bare path and anything under it match. With
        // "/as2v2/", "/as2v2" and "/as2v2/in" are claimed, but "/as2v2x" is not.
        if (path.equals(prefix.substring(0, prefix.length() - 1)) || path.startsWith(prefix))
            return "path";
        // Outside the v2 path, a POST is v2's when its AS2 headers name a pair or
        // an alias that v2 claims. Receipts stay with v1.
        if (svc != null && method.equals("POST")
                && s.server_item.getProperty("as2v2_allowed", "false").equalsIgnoreCase("true"))
        {
            String as2_from = s.headerLookup.getProperty("AS2-FROM");
            String as2_to = s.headerLookup.getProperty("AS2-TO");
            if (as2_from != null && as2_to != null)
            {
                // Receipts are ruled out before the pair and alias lookups, so v1 keeps MDNs even
                // for a pair that v2 claims.
                if (v1Receipt(s))
                    return null;
                if (svc.pairClaimed(as2_from, as2_to))
                    return "pair";
                // Aliases are written as alias-_-partner in AS2-To; checked after the pair claim.
                if (as2_to.indexOf("-_-") >= 0 && svc.aliasClaimed(as2_from, as2_to))
                    return "alias";
            }
        }
        return null;
    }

    /** Registers the default values of the as2v2_* settings. */
    public static void setDefaults(Properties default_settings) {
        try
        {
            default_settings.put("as2v2_enabled", "false");
            default_settings.put("as2v2_paused", "false");
            default_settings.put("as2v2_path", "/as2v2/");
            default_settings.put("as2v2_store_path", "");
            default_settings.put("as2v2_spool_path", "");
            // Each call puts new vectors, so no two settings objects share a list.
            default_settings.put("as2v2_stations", new Vector());
            default_settings.put("as2v2_partners", new Vector());
            default_settings.put("as2v2_max_message_mb", "20480");
            default_settings.put("as2v2_unauth_max_mb", "100");
            default_settings.put("as2v2_chunked_reserve_mb", "1024");
            default_settings.put("as2v2_max_concurrent_inbound", "32");
            default_settings.put("as2v2_banner", "true");
            default_settings.put("as2v2_version", "1.2");
            // Minimum free space on the spool, as an absolute floor and as a percentage.
            default_settings.put("as2v2_spool_min_free_mb", "2048");
            default_settings.put("as2v2_spool_min_free_percent", "5");
            default_settings.put("as2v2_product", "");
            // Slow-client protection: per-read idle ceiling and minimum sustained rate.
            default_settings.put("as2v2_read_timeout_secs", "120");
            default_settings.put("as2v2_min_rate_bps", "1024");
            default_settings.put("as2v2_trusted_forwarders", "");
            default_settings.put("as2v2_async_threads", "4");
            // Retention.
            default_settings.put("as2v2_retention_days", "30");
            default_settings.put("as2v2_outbound_retention_days", "30");
            default_settings.put("as2v2_delivery_retry_hours", "24");
            // Authentication throttle: failure limit, window length and block minutes.
            default_settings.put("as2v2_auth_fail_limit", "20");
            default_settings.put("as2v2_auth_fail_window_secs", "600");
            default_settings.put("as2v2_auth_fail_block_mins", "30");
            default_settings.put("as2v2_task_policy_floor", "legacy");
            default_settings.put("as2v2_task_version", "1.2");
            default_settings.put("as2v2_shadow_enabled", "false");
            default_settings.put("as2v2_shadow_queue_mb", "128");
            default_settings.put("as2v2_shadow_max_mb", "100");
        } catch (Throwable t)
        {
            logOnce("defaults", 0,
                    "AS2 v2 defaults could not be registered: " + t);
        }
    }

    /** Periodic reconciliation; restores the v2 mirror once after startup and loads the service when the gate is on. */
    public static void reconcile() {
        try
        {
            if (!thisJvmServes() || ServerStatus.thisObj == null)
                return;
            // Waits until the server has finished starting. The flag is set before the restore, so
            // a restore that throws is not retried on every reconcile.
            if (!mirror_checked && !ServerStatus.thisObj.starting)
            {
                mirror_checked = true;
                As2V2Mirror.restoreIfNeeded();
            }
            Service svc = service;
            if (svc == null)
            {
                // Reconcile loads the service only while the gate is on.
                if (!gateOn())
                    return;
                svc = load();
                if (svc == null)
                    return;
            }
            svc.reconcile();
        } catch (Throwable t)
        {
            logOnce("reconcile", 0, "AS2 v2 reconcile failed: " + t);
        }
    }

    /** Whether this JVM has run its mirror restore check. */
    public static boolean mirrorChecked() {
        return mirror_checked;
    }

    public static void shutdown() {
        As2V1Usage.flush();
        try
        {
            Service svc = service;
            if (svc != null)
                svc.shutdown(30000L);
        } catch (Throwable t)
        {
            logOnce("shutdown", 0, "AS2 v2 shutdown failed: " + t);
        }
    }

    /** Admin commands for AS2 v2, checked against the command's own role. */
    public static boolean admin(ServerSessionAJAX ajax, Properties request, String site)
            throws Exception {
        String command = request.getProperty("command", "");
        Properties user_info = ajax.thisSessionHTTP.thisSession.user_info;
        // The role is checked before anything else, so a refused caller never causes a load.
        if (!branevik.server.AdminControls.checkRole(command, site, user_info))
            return ajax.writeResponse("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
        String result = null;
        try
        {
            if (!thisJvmServes())
                result = error("AS2 v2 is not available in this process");
            else
            {
                // Unlike handle and rpc, admin loads the service even with the gate off, so
                // commands still answer while v2 is disabled or paused.
                Service svc = (service != null) ? service : load();
                // The web interface's values arrive URL-encoded; the service reads them decoded, as adminAnswer's callers pass them.
                Properties decoded = new Properties();
                for (String k : request.stringPropertyNames())
                    decoded.put(k, Common.url_decode(request.getProperty(k)));
                if (svc == null)
                    result = error("AS2 v2 could not be loaded: " + load_error);
                else
                    result = svc.admin(command, decoded, site, user_info,
                            ajax.thisSessionHTTP.thisSession.uiSG("user_name"));
            }
        } catch (Throwable t)
        {
            logOnce("admin", 0, "AS2 v2 admin command failed: " + t);
            result = error("AS2 v2 admin command failed: " + t.getClass().getName());
        }
        if (result == null)
            result = error("no answer");
        // The result is URL-encoded because it is placed inside the XML response.
        return ajax.writeResponse("<commandResult><response>"
                + branevik.handlers.Common.url_encode(result) + "</response></commandResult>");
    }

    /**
     * Same as {@link #admin} without the HTTP session and role check, which the
     * caller does itself. available[0] is set once the implementation is loaded
     * and takes the command.
     */
    public static String adminAnswer(String command, Properties request, String site,
            Properties user_info, String admin_user, boolean[] available) {
        // Reset first, so every error path leaves false in a reused array.
        if (available != null && available.length > 0)
            available[0] = false;
        try
        {
            if (!thisJvmServes())
                return error("AS2 v2 is not available in this process");
            Service svc = (service != null) ? service : load();
            if (svc == null)
                return error("AS2 v2 could not be loaded: " + load_error);
            // Set before the command runs, so it stays true even if svc.admin throws.
            if (available != null && available.length > 0)
                available[0] = true;
            String result = svc.admin(command, request, site, user_info, admin_user);
            return (result == null) ? error("no answer") : result;
        } catch (Throwable t)
        {
            logOnce("admin", 0, "AS2 v2 admin command failed: " + t);
            return error("AS2 v2 admin command failed: " + t.getClass().getName());
        }
    }

    /**
     * Internal RPC entry point. Always answers; when v2 cannot serve the request
     * the reply carries ok=false, ready=false and the reason.
     */
    public static Properties rpc(Properties request) {
        Properties p = null;
        String why = "AS2 v2 is off";
        String op = (request == null) ? "" : request.getProperty("op", "");
        try
        {
            // Sending needs the AS2 license.
            if ((op.equals("gate") || op.equals("out_record")) && !Licensing.has(Feature.AS2))
                why = Licensing.refused(Feature.AS2, "sending an AS2 message");
            else if (!thisJvmServes())
                why = "AS2 v2 is not available in this process";
            else
            {
                Service svc = service;
                if (svc == null && gateOn())
                    svc = load();
                if (svc != null)
                    p = svc.rpc(request);
                else if (load_state < 0)
                    why = "AS2 v2 could not be loaded: " + load_error;
            }
        } catch (Throwable t)
        {
            logOnce("rpc", 0, "AS2 v2 RPC failed: " + t);
            why = "AS2 v2 RPC failed: " + t.getClass().getName();
            p = null;
        }
        // This also covers the service returning null. Error and reason carry the same text.
        if (p == null)
        {
            p = new Properties();
            p.put("ok", "false");
            p.put("ready", "false");
            p.put("error", why);
            p.put("reason", why);
        }
        return p;
    }

    /**
     * Hands a message received by v1 to v2 for a shadow comparison, when the
     * service is loaded and as2v2_shadow_enabled is on. Credentials and cookies
     * are dropped from the headers and AS2 IDs are passed through As2V1Usage.id.
     */
    public static void shadow(ServerSessionHTTP s, Vector headers, byte[] body,
            Properties as2_info, Properties info, Properties user, Vector payloads,
            boolean receipt, boolean inerror, String v1_stage, Throwable v1_error) {
        try
        {
            Service svc = service;
            // Shadowing never loads the service; it runs only once the service is already loaded.
            if (svc == null || receipt || body == null || body.length == 0 || headers == null || as2_info == null)
                return;
            if (!ServerStatus.BG("as2v2_shadow_enabled") || !thisJvmServes())
                return;
            Vector lines = new Vector();
            // Starts at 1 because element 0 is the request line, as in claim.
            for (int x = 1; x < headers.size(); x++)
            {
                String line = String.valueOf(headers.elementAt(x));
                String lower = line.toLowerCase();
                if (lower.startsWith("authorization") || lower.startsWith("proxy-authorization")
                        || lower.startsWith("cookie"))
                    continue;
                if (lower.startsWith("as2-to:"))
                    line = "AS2-To: " + As2V1Usage.id(line.substring(line.indexOf(':') + 1));
                lines.addElement(line);
            }
            Properties job = new Properties();
            job.put("headers", lines);
            job.put("body", body);
            job.put("as2_from", As2V1Usage.id(as2_info.getProperty("as2-from", "")));
            job.put("as2_to", As2V1Usage.id(as2_info.getProperty("as2-to", "")));
            job.put("inerror", "" + inerror);
            // Whether the message arrived over TLS.
            job.put("tls", "" + (s != null && s.sock instanceof SSLSocket));
            // v1's failure, reduced to one coarse category.
            if (inerror)
                job.put("v1_error", v1ErrorCategory(v1_stage, v1_error));
            // v1's MIC and signature results.
            if (info != null)
            {
                job.put("v1_mic", info.getProperty("mic", ""));
                job.put("v1_mic_alg", info.getProperty("mic_alg", ""));
                job.put("v1_sig", info.getProperty("as2_sig", ""));
            }
            // v1's payload bytes, sent only when every payload carries its data as a byte array.
            Vector arrays = new Vector();
            // A null payload list sends nothing. An empty list leaves all_arrays true and sends an
            // empty vector.
            boolean all_arrays = payloads != null;
            for (int x = 0; payloads != null && x < payloads.size(); x++)
            {
                Object payload = payloads.elementAt(x);
                if (payload instanceof Properties && ((Properties) payload).get("data") instanceof byte[])
                    arrays.addElement(((Properties) payload).get("data"));
                else
                    all_arrays = false;
            }
            if (all_arrays)
                job.put("v1_payloads", arrays);
            svc.shadow(job);
        } catch (Throwable t)
        {
            logOnce("shadow", 1, "AS2 v2 shadow failed: " + t);
        }
    }

    /**
     * Coarse category of a v1 failure for the shadow comparison: keystore,
     * signature, decryption, mime or other.
     */
    public static String v1ErrorCategory(String stage, Throwable e) {
        // The order decides the category. Keystore clues win over signature clues, and stage is
        // used only when neither the message nor the class matches. A "signature validation
        // failed" message at stage "decrypt" gives "signature"; a null Throwable at stage
        // "payloads" gives "mime".
        String msg = (e != null && e.getMessage() != null) ? e.getMessage().toLowerCase() : "";
        String cls = (e == null) ? "" : e.getClass().getName().toLowerCase();
        if (cls.indexOf("keystore") >= 0 || cls.indexOf("unrecoverablekey") >= 0
                || cls.indexOf("filenotfound") >= 0 || msg.indexOf("keystore") >= 0
                || msg.indexOf("password") >= 0)
            return "keystore";
        if (msg.indexOf("signature") >= 0 || msg.indexOf("valdiation") >= 0
                || msg.indexOf("validation") >= 0)
            return "signature";
        if ("decrypt".equals(stage))
            return "decryption";
        if ("payloads".equals(stage))
            return "mime";
        return "other";
    }

    /** Prometheus metrics of the v2 service; empty when it is not loaded. */
    public static String prometheus() {
        try
        {
            Service svc = service;
            if (svc == null)
                return "";
            String body = svc.prometheus();
            return (body == null) ? "" : body;
        } catch (Throwable t)
        {
            logOnce("prometheus", 1, "AS2 v2 metrics failed: " + t);
            return "";
        }
    }

    /** Called when the as2v2_* settings change. */
    public static void configChanged() {
        try
        {
            if (!thisJvmServes())
                return;
            Service svc = service;
            if (svc == null)
            {
                if (!gateOn())
                    return;
                svc = load();
                if (svc == null)
                    return;
            }
            svc.configChanged();
        } catch (Throwable t)
        {
            logOnce("config", 0, "AS2 v2 configuration change failed: " + t);
        }
    }

    /** Whether v2 should run: this JVM serves it, it is enabled and not paused, and no rehearsal is on. */
    public static boolean gateOn() {
        // All four conditions are read on every call, so a settings change takes effect without a
        // restart.
        return thisJvmServes() && ServerStatus.BG("as2v2_enabled") && !ServerStatus.BG("as2v2_paused") && !Rehearsal.on();
    }

    public static boolean thisJvmServes() {
        if (Common.dmz_mode)
            return false;
        if (JobBroker.THIS_IS_JOB_BROKER)
            return false;
        // Only the exact lowercase "true" marks a remote job broker.
        if (System.getProperty("crushmft.remote_job_broker", "false").equals("true"))
            return false;
        return true;
    }

    /** Canonical inbound path: leading and trailing slash, dot segments resolved, no internal repeats. */
    public static String normalizePath(String path) {
        if (path == null)
            path = "";
        path = path.trim().replace('\\', '/');
        if (!path.startsWith("/"))
            path = "/" + path;
        if (!path.endsWith("/"))
            path = path + "/";
        try
        {
            path = Common.dots(path);
        } catch (Throwable t)
        {
            path = "/";
        }
        // Repeats are collapsed after dot resolution. For example, " \as2//in " becomes "/as2/in/"
        // by the end.
        while (path.indexOf("//") >= 0)
            path = path.replace("//", "/");
        // The slash rules are applied again so that they hold whatever the earlier steps returned.
        if (!path.startsWith("/"))
            path = "/" + path;
        if (!path.endsWith("/"))
            path = path + "/";
        // A path of "/" would claim every request on the port; null, blank or unparsable input
        // also ends here as "/as2v2/".
        if (path.equals("/"))
            path = "/as2v2/"; // never claim the whole web root
        return path;
    }

    /**
     * Synchronized so that concurrent first requests try the reflective load once. The field is
     * re-checked under the lock because a caller may have read service as null just before another
     * thread set it. service is volatile, so callers that read it without the lock see the
     * instance once it is set.
     */
    private static synchronized Service load() {
        if (service != null)
            return service;
        // load_state -1 is final for this JVM. After a failed load, handle, rpc, admin and
        // reconcile all go on seeing null, and the cause stays in load_error.
        if (load_state < 0)
            return null; // a failed load is not retried in this JVM
        try
        {
            // Checked before the class load so an older JVM gets a readable error.
            if (Common.javaFeatureVersion() < 17)
                throw new Exception("AS2 v2 needs Java 17 or later; this JVM is " + System.getProperty("java.version"));
            // Loaded by reflection so the v2 classes stay unloaded until needed.
            Object instance = Class.forName("branevik.server.as2v2.As2V2Service").getMethod("instance").invoke(null);
            service = (Service) instance;
            load_state = 1;
        } catch (Throwable t)
        {
            Throwable e = t;
            // Exceptions thrown inside instance() arrive wrapped in InvocationTargetException.
            // Unwrapping them makes load_error and the log name the real cause rather than the
            // reflection wrapper.
            if (e instanceof InvocationTargetException && e.getCause() != null)
                e = e.getCause();
            load_state = -1;
            load_error = e.toString();
            Log.log("SERVER", 0, "AS2 v2 could not be loaded and stays off until restart: " + e);
            Log.log("AS2V2", 1, e);
        }
        return service;
    }

    private static void writeStatus(ServerSessionHTTP s, String status, String extra_headers) {
        try
        {
            String head = "HTTP/1.1 " + status + "\r\n" + extra_headers + "Content-Length: 0\r\nConnection: close\r\n\r\n";
            s.original_os.write(head.getBytes("UTF8"));
            s.original_os.flush();
        } catch (Throwable t)
        {
        }
    }

    private static String error(String message) {
        // JSON string escaping: quote and backslash get a backslash and control characters become
        // spaces, so a"b gives a\"b. Null gives an empty message.
        StringBuffer sb = new StringBuffer("{\"result\":\"error\",\"message\":\"");
        for (int x = 0; message != null && x < message.length(); x++)
        {
            char c = message.charAt(x);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 32)
                sb.append(' ');
            else
                sb.append(c);
        }
        return sb.append("\"}").toString();
    }

    /**
     * Logs a message unless the same message was the last one logged for this
     * subject.
     */
    private static void logOnce(String subject, int level, String message) {
        synchronized (logged_once)
        {
            // Properties.put returns the previous message for the subject. An identical repeat is
            // skipped, but two messages that alternate are both logged each time. The check and
            // the update share the lock so they cannot interleave, while the logging itself runs
            // outside it.
            Object last = logged_once.put(subject, message);
            if (message.equals(last))
                return;
        }
        Log.log("SERVER", level, message);
        Log.log("AS2V2", level, message);
    }

    /** Contract the implementation fulfills. Kept here so the shield compiles against a shape, not the class. */
    public interface Service {
        void handle(ServerSessionHTTP s, String claim);

        int retryAfter();

        String path();

        /** Whether v2 claims the exchange by its AS2-From and AS2-To pair. */
        boolean pairClaimed(String as2_from, String as2_to);

        /** Whether v2 claims the exchange by a station alias. */
        boolean aliasClaimed(String as2_from, String as2_to);

        void reconcile();

        void configChanged();

        String admin(String command, Properties request, String site,
                Properties user_info, String admin_user);

        Properties rpc(Properties request);

        String prometheus();

        void shadow(Properties job);

        void shutdown(long timeout_ms);
    }
}
