/*
 * Maps API operation ids to handlers that drive the server through the same AdminControls calls
 * the web interface uses. Most handlers fill a properties block from base(), open an ApiAuth.Call
 * for the legacy command name, record the write with ApiWrites, make the call and close the call
 * in a finally block. Answers come back as small XML documents read with tag(), as plain text
 * checked for a leading "Success", or as comma-separated flags. The handlers translate those
 * answers into JSON objects and HTTP statuses. Sessions and listeners are looked up in
 * ServerStatus lists that the server keeps changing, so lookups and waits re-read them instead of
 * holding copies. The audit read is the one handler that goes through ApiOps.own rather than
 * opening a call itself.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ApiLegacyCalls;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server control: logins and the idle restart and shutdown, statistics, the
 * caches, garbage collection and the stack dump, the live sessions, IP
 * restrictions and bans, the listeners, the server log, and the access audit.
 *
 * <p>Each operation goes through the legacy call the web interface makes for
 * it, opened and closed through {@link ApiAuth}, and the writes are recorded
 * through {@link ApiWrites}.
 */
public class ApiControl {

    /**
     * The interface calls return their answer as a small XML document. This pulls
     * one fact out of it: the text between the opening and the closing tag, nested
     * tags and all, and nothing when the fact is not there.
     */
    static String tag(String xml, String name) {
        // A null answer gives the empty string, so a caller comparing the result with "Success"
        // fails that test instead of throwing.
        if (xml == null) {
            return "";
        }
        // Only the first opening and first closing tag are used, so a repeated or nested tag of
        // the same name ends the text at its first closing tag.
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        // Covers an absent opening tag (start is -1), an absent closing tag (end is -1) and a
        // closing tag that comes before the opening one.
        if (start < 0 || end < start) {
            return "";
        }
        // The offset skips the '<' and '>' around the name: for "<response>Success</response>",
        // start is 0, the text begins at 0 + 8 + 2 = 10 and end is 17, giving "Success".
        return xml.substring(start + name.length() + 2, end);
    }

    /** A fresh properties block for a legacy call, with an empty instance. */
    static Properties base() {
        // Handlers add their own keys to this block, and the same block goes to ApiAuth.open,
        // ApiWrites.record and the legacy call.
        Properties params = new Properties();
        params.put("instance", "");
        return params;
    }

    /**
     * One session by its user number, from the connected user list and, when
     * asked, the recent user list too.
     */
    static Properties sessionOf(String id, boolean recent) {
        // A fresh Vector is filled so that adding the recent list never changes the server's own
        // lists.
        Vector users = new Vector();
        users.addAll(ServerStatus.siVG("user_list"));
        if (recent) {
            users.addAll(ServerStatus.siVG("recent_user_list"));
        }
        // The connected list is searched first, so a number present in both lists yields the
        // connected entry.
        for (int x = 0; x < users.size(); x++) {
            Object item = users.elementAt(x);
            // Entries that are not Properties are skipped, and the match is exact string equality
            // on user_number, so the id must be written the way the server writes it.
            if (item instanceof Properties && ((Properties) item).getProperty("user_number", "").equals(id)) {
                return (Properties) item;
            }
        }
        return null;
    }

    /** A session id out of the request, which must be a whole number. */
    static String sessionId(ApiRequest rq) throws ApiError {
        String id = rq.str("id");
        // A malformed id is answered as not found rather than as a bad request, the same as a
        // number with no session.
        if (ApiMapper.wholeNumber(id) == null) {
            throw ApiError.notFound("There is no session " + ApiJson.clean(id) + ".");
        }
        return id;
    }

    /**
     * Runs {@code AdminControls.adminAction} and returns its answer; an empty
     * answer means the server's own check refused the caller or found nothing.
     */
    static String adminAction(ApiRequest rq, Properties params, ApiAuth.Call call) throws Exception {
        // The caller's site and user info go with the call, so the server applies its own
        // permission check on top of ApiAuth.
        Object got = AdminControls.adminAction(params, call.site, rq.session.user_info);
        // A null answer is treated as empty, so it ends in the same forbidden error.
        String rs = got == null ? "" : got.toString();
        if (rs.equals("")) {
            throw ApiError.forbidden("The server's own check for " + params.getProperty("action")
                    + " refused the caller, or there was nothing to act on.");
        }
        return rs;
    }

    /** The login and idle restart and shutdown flags, as one object. */
    static JSONObject lifecycle() {
        JSONObject result = new JSONObject();
        // The flags are read straight from ServerStatus instead of from a legacy answer, so they
        // show the state left by a write that has just run.
        result.put("allow_logins", ServerStatus.siBG("allow_logins"));
        result.put("restart_when_idle", ServerStatus.siBG("restart_when_idle"));
        result.put("shutdown_when_idle", ServerStatus.siBG("shutdown_when_idle"));
        return result;
    }

    /** A listener id out of the request as an index into the configured list. */
    static int listenerIndex(ApiRequest rq) throws ApiError {
        Long number = ApiMapper.wholeNumber(rq.str("id"));
        Vector list = ApiOps.vector(ServerStatus.server_settings.get("server_list"));
        // The number must index both the configured list and the running server objects; with
        // three configured and two running, id 2 is refused.
        if (number == null || number < 0 || number >= list.size()
                || number >= ServerStatus.thisObj.main_servers.size()) {
            throw ApiError.notFound("There is no listener " + ApiJson.clean(rq.str("id")) + ".");
        }
        // The value is below a Vector size here, so narrowing it to int keeps it intact.
        return (int) number.longValue();
    }

    /**
     * Waits up to about three seconds for a listener to show the running state
     * the action is supposed to leave it in.
     */
    static void settle(int index, boolean running) {
        // Thirty tries 100 ms apart give roughly three seconds; running out of tries returns
        // quietly and the caller answers whatever state the listener is in by then.
        for (int x = 0; x < 30; x++) {
            // The list is fetched again on each try because the settings may be replaced while the
            // listener starts or stops.
            Vector list = ApiOps.vector(ServerStatus.server_settings.get("server_list"));
            // The bounds check guards against a list that has shrunk, and a listener with no
            // running property counts as "false".
            if (index < list.size()
                    && ApiOps.props(list.elementAt(index)).getProperty("running", "false").equals(String.valueOf(running))) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait at once.
                return;
            }
        }
    }

    /** One configured listener as a masked contract object under its list index. */
    static Object listenerObject(int index) {
        // The whole list goes through Secrets.mask before the entry is taken, so the answer is
        // built from the masked copy.
        Vector list = ApiOps.vector(Secrets.mask(ServerStatus.server_settings.get("server_list")));
        // The id is added only when the mapper returns a JSON object; any other result goes back
        // unchanged.
        Object result = ApiMapper.typed("listener", ApiOps.props(list.elementAt(index)));
        if (result instanceof JSONObject) {
            ((JSONObject) result).put("id", String.valueOf(index));
        }
        return result;
    }

    /** Masks any tokens in the text before it is answered. */
    static String maskTokens(String s) {
        // A null text comes back as null, and text without a token is returned as it is.
        return (s == null || !Secrets.hasToken(s)) ? s : Secrets.maskTokens(s);
    }

    /** Registers the whole family with the dispatcher. */
    static void register() {
        // Unlike lifecycle(), this reads the flags from the legacy answer and adds the transfer
        // and job counts it reports.
        ApiOps.register("server.lifecycle.get", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                Properties params = base();
                ApiAuth.Call call = ApiAuth.open(rq, params, "getRestartShutdownIdleStatus");
                try {
                    String xml = AdminControls.getRestartShutdownIdleStatus(params, call.site);
                    // Any response other than "Success" becomes a plain error that carries the
                    // server's response text.
                    if (!tag(xml, "response").equals("Success")) {
                        throw new Exception("getRestartShutdownIdleStatus: " + tag(xml, "response"));
                    }
                    JSONObject result = new JSONObject();
                    result.put("allow_logins", tag(xml, "allow_logins").equals("true"));
                    result.put("restart_when_idle", tag(xml, "restart_when_idle").equals("true"));
                    result.put("shutdown_when_idle", tag(xml, "shutdown_when_idle").equals("true"));
                    // The counts are parsed with the same wholeNumber helper used for ids, so they
                    // reach the JSON as numbers.
                    result.put("downloading", ApiMapper.wholeNumber(tag(xml, "current_server_downloading_count")));
                    result.put("uploading", ApiMapper.wholeNumber(tag(xml, "current_server_uploading_count")));
                    result.put("jobs_running", ApiMapper.wholeNumber(tag(xml, "current_jobs_running_count")));
                    return result;
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.register("server.logins.set", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                boolean allow = rq.bool("allow");
                // allow=true maps to startLogins and allow=false to stopLogins, and that command
                // name is also what ApiAuth checks and ApiWrites records.
                String command = allow ? "startLogins" : "stopLogins";
                Properties params = base();
                ApiAuth.Call call = ApiAuth.open(rq, params, command);
                try {
                    // The write is recorded before the call, so an attempt that then fails still
                    // appears in the record.
                    ApiWrites.record(rq, command, params, "allow_logins=" + allow);
                    String xml = allow ? AdminControls.startLogins(params, call.site)
                            : AdminControls.stopLogins(params, call.site);
                    ApiWrites.done(tag(xml, "response"), command);
                    // The answer is the flags as they stand after the call, not the legacy
                    // response.
                    return lifecycle();
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.Handler whenIdle = new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // The same handler serves both ids; only the restart id picks restartIdle, and the
                // other registered id picks shutdownIdle.
                boolean restart = rq.op.id.equals("server.restart-when-idle");
                String command = restart ? "restartIdle" : "shutdownIdle";
                Properties params = base();
                // The call is opened before the dry-run check, so a preview still needs the same
                // permission as the real action.
                ApiAuth.Call call = ApiAuth.open(rq, params, command);
                try {
                    // A dry run only previews: nothing is recorded and nothing is changed.
                    if (rq.bool("dry_run")) {
                        JSONObject result = lifecycle();
                        result.put("dry_run", Boolean.TRUE);
                        result.put("would", restart
                                ? "stop new logins and restart the server once no transfer and no job is running"
                                : "stop new logins and shut the server down once no transfer and no job is running");
                        return result;
                    }
                    ApiWrites.record(rq, command, params, restart ? "restart_when_idle" : "shutdown_when_idle");
                    String xml = restart ? AdminControls.restartIdle(params, call.site)
                            : AdminControls.shutdownIdle(params, call.site);
                    ApiWrites.done(tag(xml, "response"), command);
                    // 202 is used because the restart or shutdown only happens later, once the
                    // server is idle.
                    rq.status = 202;
                    return lifecycle();
                } finally {
                    call.close();
                }
            }
        };
        ApiOps.register("server.restart-when-idle", whenIdle);
        ApiOps.register("server.shutdown-when-idle", whenIdle);
        ApiOps.register("server.stats.reset", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // Without a "what" value, all statistics are cleared.
                String what = rq.str("what", "all");
                // Anything other than logins, transfers or bytes clears all statistics.
                String action = what.equals("logins") ? "loginStats"
                        : (what.equals("transfers") ? "uploadDownloadStats"
                                : (what.equals("bytes") ? "transferStats" : "allStats"));
                Properties params = base();
                params.put("action", action);
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    // The record keeps the value given in the request, not the mapped action name.
                    ApiWrites.record(rq, "adminAction", params, what);
                    ApiWrites.done(adminAction(rq, params, call), "adminAction " + action);
                } finally {
                    call.close();
                }
                // The status is set after the call is closed, and a 204 answer carries no body.
                rq.status = 204;
                return null;
            }
        });
        ApiOps.register("server.cache.clear", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // Without a "cache" value the key cache is cleared; any value other than "keys" or
                // "ldap" goes to the per-item branch.
                String cache = rq.str("cache", "keys");
                Properties params = base();
                JSONObject result = new JSONObject();
                result.put("cache", cache);
                if (cache.equals("keys")) {
                    ApiAuth.Call call = ApiAuth.open(rq, params, "clearCache");
                    try {
                        String r = AdminControls.clearCache(params, call.site);
                        // clearCache answers in plain text, which must begin with "Success".
                        if (!r.startsWith("Success")) {
                            throw new Exception("clearCache: " + r);
                        }
                    } finally {
                        call.close();
                    }
                } else if (cache.equals("ldap")) {
                    ApiAuth.Call call = ApiAuth.open(rq, params, "resetLdapCaches");
                    try {
                        // The LDAP reset takes no parameters and reports how many entries it
                        // cleared, stored as a long.
                        result.put("cleared", (long) AdminControls.resetLdapCaches());
                    } finally {
                        call.close();
                    }
                } else {
                    String id = rq.str("oauth_client_id", "");
                    String token = rq.str("oauth_refresh_token", "");
                    String profile = rq.str("keyvault_profile", "");
                    // A refresh token on its own is not enough to name an item.
                    if (id.equals("") && profile.equals("")) {
                        throw ApiError.badRequest("Name the item's oauth_client_id or its keyvault_profile.");
                    }
                    params.put("oauth_client_id", id);
                    params.put("oauth_refresh_token", token);
                    params.put("keyvault_profile", profile);
                    ApiAuth.Call call = ApiAuth.open(rq, params, "clearItemCache");
                    try {
                        String r = AdminControls.clearItemCache(params, call.site);
                        // The count is taken from the answer text: an answer containing "Cleared 4
                        // cached" reports 4, and an answer without that phrase is an error even if
                        // it begins with "Success".
                        Matcher m = Pattern.compile("Cleared ([0-9]+) cached").matcher(r);
                        if (!r.startsWith("Success") || !m.find()) {
                            throw new Exception("clearItemCache: " + r);
                        }
                        result.put("cleared", Long.valueOf(m.group(1)));
                    } finally {
                        call.close();
                    }
                }
                // Unlike the other writes, this one is recorded only after the call has succeeded
                // and been closed, so a failed clear is not recorded.
                ApiWrites.record(rq, cache.equals("keys") ? "clearCache"
                        : (cache.equals("ldap") ? "resetLdapCaches" : "clearItemCache"),
                        params, "cache " + cache);
                return result;
            }
        });
        ApiOps.register("server.gc.run", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                Properties params = base();
                ApiAuth.Call call = ApiAuth.open(rq, params, "system.gc");
                try {
                    // Memory in use is measured as total minus free heap just before the legacy GC
                    // call and again after it, so the two numbers can be compared.
                    long before = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    String result = AdminControls.forceGC(params, call.site);
                    if (!result.startsWith("Success")) {
                        throw new Exception("system.gc: " + result);
                    }
                    JSONObject out = new JSONObject();
                    out.put("ram_used_before", before);
                    out.put("ram_used", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                    return out;
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.register("server.threads.get", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                Properties params = base();
                ApiAuth.Call call = ApiAuth.open(rq, params, "dumpStack");
                try {
                    // The content type is set before returning, so the stack dump is answered as
                    // plain text instead of JSON.
                    rq.contentType = "text/plain; charset=utf-8";
                    return maskTokens(AdminControls.dumpStack(params, call.site));
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.register("sessions.kick", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // The id is checked before a call is opened, so a malformed id is refused without
                // opening one.
                String id = sessionId(rq);
                Properties params = base();
                params.put("action", "kick");
                params.put("index", id);
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    // Only connected sessions can be kicked; the recent list is not searched, and
                    // the lookup happens after the call is opened, so authorization comes first.
                    if (sessionOf(id, false) == null) {
                        throw ApiError.notFound("There is no connected session " + id + ".");
                    }
                    ApiWrites.record(rq, "adminAction", params, "kick");
                    // The answer text is not used, but an empty answer still raises the forbidden
                    // error inside adminAction.
                    adminAction(rq, params, call);
                } finally {
                    call.close();
                }
                rq.status = 204;
                return null;
            }
        });
        ApiOps.register("sessions.ban", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                String id = sessionId(rq);
                Properties params = base();
                // The presence of "minutes" alone chooses a temporary ban; without it the ban has
                // no end.
                params.put("action", rq.has("minutes") ? "temporaryBan" : "ban");
                params.put("index", id);
                if (rq.has("minutes")) {
                    int minutes = rq.integer("minutes", 0);
                    // 5256000 minutes is 3650 days, ten years of 365 days; a "minutes" value that
                    // reads as 0 is refused too.
                    if (minutes < 1 || minutes > 5256000) {
                        throw ApiError.badRequest("minutes is 1 to 5256000; leave it out for a ban with no end.");
                    }
                    params.put("banTimeout", String.valueOf(minutes));
                }
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    // Unlike a kick, a ban can name a session from the recent list as well as a
                    // connected one.
                    Properties session = sessionOf(id, true);
                    if (session == null) {
                        throw ApiError.notFound("There is no session " + id + ".");
                    }
                    // The ban is reported by the session's address, without anything up to a '/'.
                    String ip = session.getProperty("user_ip", "");
                    // With no '/' indexOf gives -1, so the substring starts at 0 and the whole
                    // value is kept.
                    ip = ip.substring(ip.indexOf("/") + 1);
                    ApiWrites.record(rq, "adminAction", params, "ban " + ip);
                    // The answer is split on commas: the first part reports the ban and the second
                    // the kick, so "true,false" gives banned true and kicked false.
                    String[] parts = adminAction(rq, params, call).split(",");
                    JSONObject result = new JSONObject();
                    result.put("ip", ip);
                    result.put("banned", parts.length > 0 && parts[0].trim().equals("true"));
                    result.put("kicked", parts.length > 1 && parts[1].trim().equals("true"));
                    // minutes is null in the answer for a ban with no end.
                    result.put("minutes", rq.has("minutes") ? Long.valueOf(rq.integer("minutes", 0)) : null);
                    return result;
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.register("sessions.message", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                String id = sessionId(rq);
                String message = rq.str("message", "");
                // A message of only whitespace is refused, and the limit counts Java chars, not
                // bytes.
                if (message.trim().equals("") || message.length() > 2000) {
                    throw ApiError.badRequest("message is 1 to 2000 characters.");
                }
                Properties params = base();
                params.put("action", "msgUser");
                params.put("index", id);
                params.put("message", message);
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    // Messages may go to recent sessions too, not only to connected ones.
                    if (sessionOf(id, true) == null) {
                        throw ApiError.notFound("There is no session " + id + ".");
                    }
                    ApiWrites.record(rq, "adminAction", params, "message");
                    String status = adminAction(rq, params, call);
                    // A session that went away before delivery is reported as not found.
                    if (status.equals("Not found")) {
                        throw ApiError.notFound("There is no session " + id + ".");
                    }
                    // ApiWrites.done is reached only when the server did not answer "Not found".
                    ApiWrites.done(status, "adminAction msgUser");
                } finally {
                    call.close();
                }
                rq.status = 204;
                return null;
            }
        });
        ApiOps.Handler restriction = new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // Shared by bans.add and bans.remove; any id other than bans.add removes.
                boolean add = rq.op.id.equals("bans.add");
                String start = rq.str("start_ip", "").trim();
                // Without stop_ip the range is the single address in start_ip, already trimmed.
                String stop = rq.str("stop_ip", start).trim();
                String type = rq.str("type", "D");
                Properties params = base();
                params.put("method", add ? "add" : "delete");
                params.put("start_ip", start);
                params.put("stop_ip", stop);
                params.put("type", type);
                if (add) {
                    // A reason is sent only when adding, and it is the only field not trimmed.
                    params.put("reason", rq.str("reason", ""));
                }
                ApiAuth.Call call = ApiAuth.open(rq, params, "modifyIpRestrictions");
                try {
                    ApiWrites.record(rq, "modifyIpRestrictions", params,
                            (add ? "add " : "remove ") + type + " " + start + "-" + stop);
                    // This legacy call takes only the parameters, not the caller's site.
                    String result = AdminControls.modifyIpRestrictions(params);
                    // Answers are checked in this order: not found, already existing (conflict),
                    // "ERROR" (bad request), and then anything not starting with "Success" as a
                    // plain error.
                    if (result.startsWith("There is no ip restriction")) {
                        throw ApiError.notFound("There is no restriction of that type for that range.");
                    }
                    if (result.indexOf("already exist") >= 0) {
                        throw ApiError.conflict("That restriction is already there.");
                    }
                    if (result.startsWith("ERROR")) {
                        // The text after the first colon becomes the message, so "ERROR: text"
                        // yields "text"; with no colon indexOf gives -1 and the whole answer is
                        // used.
                        throw ApiError.badRequest(ApiJson.clean(result.substring(result.indexOf(':') + 1).trim()));
                    }
                    if (!result.startsWith("Success")) {
                        throw new Exception("modifyIpRestrictions: " + result);
                    }
                } finally {
                    call.close();
                }
                // A removal answers 204 with no body; an addition answers 201 with the values it
                // stored.
                if (!add) {
                    rq.status = 204;
                    return null;
                }
                JSONObject created = new JSONObject();
                created.put("start_ip", start);
                created.put("stop_ip", stop);
                created.put("type", type);
                // The reason is read again from the request with the same default as before, so it
                // matches what was sent.
                created.put("reason", rq.str("reason", ""));
                rq.status = 201;
                return created;
            }
        };
        ApiOps.register("bans.add", restriction);
        ApiOps.register("bans.remove", restriction);
        ApiOps.register("bans.lift", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                String ip = rq.str("ip", "").trim();
                Properties params = base();
                params.put("ip", ip);
                ApiAuth.Call call = ApiAuth.open(rq, params, "unban");
                try {
                    ApiWrites.record(rq, "unban", params, "lift " + ip);
                    // The unban answer is read the same way: no ban gives not found, "ERROR" gives
                    // a bad address, and anything not starting with "Success" is a plain error.
                    String result = AdminControls.unban(params);
                    if (result.startsWith("There is no ban")) {
                        throw ApiError.notFound("There is no ban for that address.");
                    }
                    if (result.startsWith("ERROR")) {
                        throw ApiError.badRequest("ip is not an address.");
                    }
                    if (!result.startsWith("Success")) {
                        throw new Exception("unban: " + result);
                    }
                } finally {
                    call.close();
                }
                rq.status = 204;
                return null;
            }
        });
        ApiOps.Handler listener = new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // The op id picks the action; any id other than start or stop restarts.
                String action = rq.op.id.equals("listeners.start") ? "startServer"
                        : (rq.op.id.equals("listeners.stop") ? "stopServer" : "restartServer");
                // Only the shape of the id is checked before the call is opened; listenerIndex
                // checks the bounds after authorization.
                if (ApiMapper.wholeNumber(rq.str("id")) == null) {
                    throw ApiError.notFound("There is no listener " + ApiJson.clean(rq.str("id")) + ".");
                }
                Properties params = base();
                params.put("action", action);
                params.put("index", rq.str("id"));
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    // The bounds check comes before the record, so a listener that does not exist
                    // is neither recorded nor acted on.
                    int index = listenerIndex(rq);
                    ApiWrites.record(rq, "adminAction", params, action);
                    ApiWrites.done(adminAction(rq, params, call), "adminAction " + action);
                    // Answer with the listener's state once it has had a moment to settle.
                    settle(index, !action.equals("stopServer"));
                    return listenerObject(index);
                } finally {
                    call.close();
                }
            }
        };
        ApiOps.register("listeners.start", listener);
        ApiOps.register("listeners.stop", listener);
        ApiOps.register("listeners.restart", listener);
        ApiOps.Handler allListeners = new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // Any id other than listeners.start-all stops every listener.
                String action = rq.op.id.equals("listeners.start-all") ? "startAllServers" : "stopAllServers";
                Properties params = base();
                params.put("action", action);
                ApiAuth.Call call = ApiAuth.open(rq, params, "adminAction");
                try {
                    ApiWrites.record(rq, "adminAction", params, action);
                    ApiWrites.done(adminAction(rq, params, call), "adminAction " + action);
                    // The list is read after the action, and the listeners are waited on one at a
                    // time, so four listeners that never settle keep the answer back for about
                    // twelve seconds.
                    Vector list = ApiOps.vector(ServerStatus.server_settings.get("server_list"));
                    for (int x = 0; x < list.size(); x++) {
                        settle(x, action.equals("startAllServers"));
                    }
                    JSONArray items = new JSONArray();
                    for (int x = 0; x < list.size(); x++) {
                        // Each entry is built by listenerObject, which reads and masks the current
                        // list again for each index.
                        items.add(listenerObject(x));
                    }
                    JSONObject out = new JSONObject();
                    out.put("items", items);
                    // next_cursor is always null because the whole list is answered in one page.
                    out.put("next_cursor", null);
                    return out;
                } finally {
                    call.close();
                }
            }
        };
        ApiOps.register("listeners.start-all", allListeners);
        ApiOps.register("listeners.stop-all", allListeners);
        ApiOps.register("logs.server.read", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // The default length is 32 * 1024 = 32768 bytes.
                int length = rq.integer("length", 32 * 1024);
                if (length < 1 || length > 1048576) {
                    throw ApiError.badRequest("length is 1 to 1048576 bytes.");
                }
                // Without a start, the last length bytes of the log are read.
                Properties params = base();
                // The first getLog asks for a single byte at position 0; it serves only to learn
                // the log size, log_max.
                params.put("log_file", "");
                params.put("segment_start", "0");
                params.put("segment_len", "1");
                ApiAuth.Call call = ApiAuth.open(rq, params, "getLog");
                try {
                    long start;
                    if (rq.has("start")) {
                        Long number = ApiMapper.wholeNumber(rq.str("start"));
                        if (number == null || number < 0) {
                            throw ApiError.badRequest("start is a byte position in the log, 0 or more.");
                        }
                        start = number.longValue();
                    } else {
                        // The probe runs only when no start is given; a given start is used as it
                        // is.
                        Properties probe = AdminControls.getLog(params, call.site);
                        // A null probe or a size that does not parse counts as 0, which makes the
                        // start 0.
                        Long max = probe == null ? null : ApiMapper.wholeNumber(probe.getProperty("log_max", "0"));
                        // The read starts length bytes before the end and never below 0: with
                        // log_max 100000 and length 32768 the start is 67232, and with log_max
                        // 1000 it is 0.
                        start = Math.max(0, (max == null ? 0 : max.longValue()) - length);
                    }
                    params.put("segment_start", String.valueOf(start));
                    params.put("segment_len", String.valueOf(length));
                    // This is the real read with the chosen start and length, and its answer
                    // supplies every field below.
                    Properties log = AdminControls.getLog(params, call.site);
                    if (log == null) {
                        throw ApiError.notFound("The server keeps no log on disk to read.");
                    }
                    // The log is redacted before any of it is answered.
                    log = ApiLegacyCalls.redactLog(log);
                    JSONObject result = new JSONObject();
                    result.put("start", ApiMapper.wholeNumber(log.getProperty("log_start", "0")));
                    result.put("end", ApiMapper.wholeNumber(log.getProperty("log_end", "0")));
                    result.put("size", ApiMapper.wholeNumber(log.getProperty("log_max", "0")));
                    result.put("first_time", log.getProperty("log_start_date", ""));
                    result.put("last_time", log.getProperty("log_end_date", ""));
                    String text = log.getProperty("log_segment", "");
                    // A refusal is recognized only by a zero log size together with "Access
                    // denied" in the text, after redaction; a log that merely mentions those words
                    // while it has a size is answered as usual.
                    if (log.getProperty("log_max", "0").equals("0") && text.indexOf("Access denied") >= 0) {
                        throw ApiError.forbidden("The server's own check for getLog refused the caller.");
                    }
                    // Tokens are masked after redaction, so the text passes through both before it
                    // is answered.
                    result.put("text", maskTokens(text));
                    return result;
                } finally {
                    call.close();
                }
            }
        });
        ApiOps.register("audit.read", new ApiOps.Handler() {
            @Override
            public Object run(ApiRequest rq) throws Exception {
                // This handler builds its own properties block without base() and does not open an
                // ApiAuth.Call; ApiOps.own makes the getAccessAudit call.
                Properties params = new Properties();
                // limit defaults to 200 and is passed to the server as the "max" entry count.
                params.put("max", String.valueOf(rq.integer("limit", 200)));
                if (rq.has("filter")) {
                    // The filter is encoded with ApiAuth.enc before it is sent.
                    params.put("filter", ApiAuth.enc(rq.str("filter")));
                }
                // The whole answer goes through Secrets.mask before its entries are read.
                Properties p = ApiOps.props(Secrets.mask(ApiOps.own(rq, "getAccessAudit", params)));
                JSONObject out = new JSONObject();
                // The entries vector is mapped with the generic mapper, and next_cursor is null
                // because the server returns at most "max" entries in one answer.
                out.put("items", ApiMapper.generic(ApiOps.vector(p.get("entries"))));
                out.put("next_cursor", null);
                return out;
            }
        });
    }
}
