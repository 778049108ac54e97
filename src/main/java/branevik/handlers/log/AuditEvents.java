/*
 * Records authentication, file, admin, security and server activity. Each event method counts it
 * in Metrics and forwards it to ActivityHub (and to SessionJournal for logins and file items).
 * Only when LogTargets reports a wanted target does it build a LogEvent and emit it. A successful
 * login that carries a session id stores a SessionInfo in the shared sessions map under that id,
 * so later item, kick and logout calls reuse the login's user, address, port and protocol; logout
 * and clean() remove entries. The event methods catch every Throwable, so a failure while auditing
 * never reaches the caller.
 */
package branevik.handlers.log;

import com.branevik.client.VRL;
import com.branevik.rbac.Catalog;
import com.branevik.utils.activity.Schema;

import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.rbac.RbacServer;
import branevik.rbac.Secrets;
import branevik.server.ServerStatus;
import branevik.server.metrics.Metrics;
import branevik.sessions.SessionJournal;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only holder; its shared state is the sessions map, the admin_change cache and the
 * last_clean timestamp, all used from many threads.
 */
public class AuditEvents {

    /** Session facts captured at login and reused on every item/logout. */
    static class SessionInfo {
        /**
         * Login-time facts, set once by the constructor with null turned into "", so later string
         * calls on them never meet null.
         */
        final String user, ip, port, bind_port, protocol, group;
        /**
         * Last time the session was seen.
         */
        volatile long seen = System.currentTimeMillis();
        /**
         * activity_conn_group of the login, "" otherwise.
         */
        String connGroup = "", authMethod = "", client = "", tls = "", country = "", sessionStr = "";
        /**
         * false when the login marked itself as not an account (activity_account=false).
         */
        boolean account = true;
        /**
         * epoch-ms of the successful login.
         */
        long loginTs = System.currentTimeMillis();
        /**
         * Live login properties; null when none were given.
         */
        Properties userInfo;
        /**
         * Set when the session is kicked.
         */
        volatile boolean kicked = false;

        /**
         * Account name: the live user_info name when present, else the
         * login-time user, minus a matching @connection-group suffix.
         */
        String currentUser() {
            // Falls back to the login-time user when user_info is absent or has no user_name.
            String u = userInfo == null ? user : userInfo.getProperty("user_name", user);
            // The suffix test is case-insensitive: with connGroup "Sales" and u "user1@sales",
            // "@sales" matches and the last 6 characters are cut, giving "user1"; an empty
            // connGroup never strips anything.
            if (!connGroup.equals("") && u.toLowerCase().endsWith("@" + connGroup.toLowerCase()))
                u = u.substring(0, u.length() - connGroup.length() - 1);
            return u;
        }

        /**
         * Every argument passes through n, so each final field is non-null even when the caller
         * had no value.
         */
        SessionInfo(String user, String ip, String port, String bind_port, String protocol, String group) {
            this.user = n(user);
            this.ip = n(ip);
            this.port = n(port);
            this.bind_port = n(bind_port);
            this.protocol = n(protocol);
            this.group = n(group);
            // Country is looked up from the already normalized ip, so a missing address is looked
            // up as "".
            country = ActivityHub.country(this.ip);
        }
    }

    /**
     * Build a SessionInfo from a live session's user_info.
     */
    static SessionInfo fromSession(SessionCrush s) {
        // s.user_info must be non-null; the ip/rid item overload checks this before calling, and
        // the result is never put in sessions, so it serves only the one event.
        Properties ui = s.user_info;
        // Unlike login, the user comes from RbacServer.nameOf and the group from listen_ip_port
        // rather than from the linked server name.
        SessionInfo si = new SessionInfo(RbacServer.nameOf(s), ui.getProperty("user_ip", ""),
                ui.getProperty("user_port", ""), ui.getProperty("bind_port", ""), ui.getProperty("user_protocol", ""),
                ui.getProperty("listen_ip_port", ""));
        si.connGroup = RbacServer.connOf(s);
        si.userInfo = ui;
        si.client = ClientName.of(ui.getProperty("header_user-agent", ""));
        return si;
    }

    /**
     * Raw map from SESSION_RID to SessionInfo: filled only by login, removed by logout and clean,
     * read by item, kick and session.
     */
    static final ConcurrentHashMap sessions = new ConcurrentHashMap();
    /**
     * throttles the stale-session purge in clean()
     */
    static volatile long last_clean = System.currentTimeMillis();

    /**
     * Maps null to "", so callers can chain equals and concatenation without null checks.
     */
    static String n(String s) {
        return s == null ? "" : s;
    }

    /**
     * Removes user info (credentials) from URLs embedded in the text.
     */
    static String scrub(String s) {
        if (s != null && s.indexOf('@') >= 0)
            return s.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/@\\s]*@", "$1");
        return n(s);
    }

    /**
     * true if any audit target is configured
     */
    static boolean wanted() {
        // Gates only the LogEvent part; Metrics and ActivityHub are still fed when this is false.
        return LogTargets.eventsWanted();
    }

    /**
     * Single hand-off point from these methods to LogTargets.
     */
    static void emit(LogEvent e) {
        LogTargets.event(e);
    }

    /**
     * Drop stale session-map entries, at most every 10 minutes. Entries idle
     * for more than a day are removed; entries idle for more than 10 minutes
     * whose session object is no longer referenced by any live session list
     * are logged out.
     */
    public static void clean() {
        long now = System.currentTimeMillis();
        // 600000 ms is 10 minutes; calls within that window return without scanning.
        if (now - last_clean < 600000L)
            return;
        // Updated before the scan, so calls arriving while the scan runs return early.
        last_clean = now;
        // May be null, in which case only the one-day purge below runs and nobody is logged out.
        Set live = liveSessions();
        // The ConcurrentHashMap iterator tolerates concurrent puts and removals, including the
        // removal logout performs on the same map during this loop.
        Iterator it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            SessionInfo si = (SessionInfo) entry.getValue();
            long idle = now - si.seen;
            // 86400000 ms is 24 hours; such entries are dropped silently, with no logout event,
            // metric or ActivityHub call.
            if (idle > 86400000L) {
                it.remove();
                continue;
            }
            // A logout fires only when the live set is known, the entry has been idle over 10
            // minutes, and its user_info holds a SessionCrush under "session" that is not the
            // identical object in any live list; entries recorded without user_info are never
            // logged out here.
            if (live != null && idle > 600000L && si.userInfo != null && si.userInfo.get("session") instanceof SessionCrush && !live.contains(si.userInfo.get("session")))
                logout(entry.getKey().toString());
        }
    }

    /**
     * Identity set of the session objects in the user list and the web
     * session store; null if they can't be read.
     */
    static Set liveSessions() {
        try {
            // Without a running server instance the lists cannot be read, and returning null keeps
            // clean() from treating every session as gone.
            if (ServerStatus.thisObj == null)
                return null;
            // Identity semantics so membership means the same session object, not merely an equal
            // one.
            Set live = Collections.newSetFromMap(new IdentityHashMap());
            // Works on a clone so the loop does not iterate the shared user list itself.
            Vector user_list = (Vector) ServerStatus.siVG("user_list").clone();
            for (int x = 0; x < user_list.size(); x++) {
                Object s = ((Properties) user_list.elementAt(x)).get("session");
                if (s != null)
                    live.add(s);
            }
            // Session objects held by the web session store also count as live, so web users are
            // not logged out while their session persists there.
            SharedSession web = SharedSession.find("branevik.sessions");
            Enumeration keys = web.keys();
            while (keys.hasMoreElements()) {
                Object s = web.get(keys.nextElement());
                if (s != null)
                    live.add(s);
            }
            return live;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Order matters: filtering first, then the journal, the session record, ActivityHub, the login
     * counter, and last the optional LogEvent.
     */
    public static void login(String linkedServer, String user, String ip, boolean success, String sessionStr, String rid, Properties user_info) {
        try {
            // An empty or null user records nothing at all, not even the counter.
            if (user == null || user.equals(""))
                return;
            String protocol = (user_info != null ? user_info.getProperty("user_protocol", "") : "");
            // Falls back to the text before the first ':' of sessionStr, so "FTP:42" gives
            // protocol "FTP"; a leading ':' (index 0) is not used.
            if (protocol.equals("") && sessionStr != null && sessionStr.indexOf(':') > 0)
                protocol = sessionStr.substring(0, sessionStr.indexOf(':'));
            // Failed anonymous attempts over HTTP or HTTPS are dropped before the journal, metrics
            // and events.
            if (!success && user.equals("anonymous") && protocol.toUpperCase().startsWith("HTTP"))
                return;
            // Job runs are not journaled; just below, their protocol is forced to "JOB", which
            // later makes logout skip ActivityHub.logout.
            if (!"Job".equals(linkedServer))
                SessionJournal.login(user_info, success);
            // jobs have no connection
            if ("Job".equals(linkedServer))
                protocol = "JOB";
            String port = (user_info != null ? user_info.getProperty("user_port", "") : "");
            String bind = (user_info != null ? user_info.getProperty("bind_port", "") : "");

            // Record the session so items/logout inherit login context.
            SessionInfo si = null;
            // cap against logins that never log out
            if (success && rid != null && !rid.equals("") && sessions.size() < 500000) {
                // activity_user in user_info, when set, overrides the user name passed in.
                si = new SessionInfo(user_info == null ? user : user_info.getProperty("activity_user", user), ip, port, bind, protocol, linkedServer);
                si.sessionStr = n(sessionStr);
                si.userInfo = user_info;
                if (user_info != null) {
                    si.connGroup = user_info.getProperty("activity_conn_group", "");
                    // Only the literal value "false" marks the session as not an account; any
                    // other value keeps true.
                    si.account = !"false".equals(user_info.getProperty("activity_account", "true"));
                    si.authMethod = ActivityHub.authMethod(user_info, protocol);
                    si.client = ClientName.of(user_info.getProperty("header_user-agent", user_info.getProperty("clientid", "")));
                    // Only the first element of the cipher lookup is kept.
                    si.tls = ActivityHub.tlsCipher(user_info, protocol)[0];
                } else
                    si.connGroup = n(linkedServer);
                // A second login with the same rid replaces the earlier record.
                sessions.put(rid, si);
            }

            // si is null here for failed logins, logins without rid and logins past the cap.
            ActivityHub.login(linkedServer, user, ip, success, sessionStr, rid, user_info, si, protocol);
            Metrics.inc("crushmft_logins_total", "Login attempts by protocol and outcome.",
                    new String[] { "protocol", Metrics.protocol(protocol),
                    "outcome", success ? "success" : "failure" });
            if (!wanted())
                return;
            LogEvent e = new LogEvent("auth", "login", System.currentTimeMillis());
            e.outcome = success ? "success" : "failure";
            // Severity 3 for success, 6 for failure.
            e.severity = success ? 3 : 6;
            e.user = user;
            e.ip = n(ip);
            e.port = port;
            e.bind_port = bind;
            e.protocol = protocol;
            e.session = n(rid);
            e.server_group = n(linkedServer);
            // For user "user1", success and protocol "FTP" this reads "User user1 logged in from
            // <ip> over FTP"; the " over" part is left out when no protocol is known.
            e.message = "User " + user + (success ? " logged in" : " failed to log in") + " from " + n(ip) + (protocol.equals("") ? "" : " over " + protocol);
            if (!success)
                e.reason = "authentication failed";
            emit(e);
        } catch (Throwable t) {
        }
    }

    public static void logout(String rid) {
        try {
            if (rid == null)
                return;
            // remove makes the logout take effect once per rid: a repeated call finds null and
            // returns without counting or emitting again.
            SessionInfo si = (SessionInfo) sessions.remove(rid);
            if (si == null)
                return;
            // JOB sessions skip ActivityHub but are still counted as logouts.
            if (!"JOB".equals(si.protocol))
                ActivityHub.logout(rid, si);
            Metrics.inc("crushmft_logouts_total", "Sessions that ended, by protocol.",
                    new String[] { "protocol", Metrics.protocol(si.protocol) });
            if (!wanted())
                return;
            LogEvent e = new LogEvent("auth", "logout", System.currentTimeMillis());
            e.outcome = "success";
            e.severity = 3;
            // User and address come from the login snapshot (si.user), not from currentUser or the
            // live user_info.
            fill(e, si);
            e.session = rid;
            e.message = "User " + si.user + " logged out" + (si.protocol.equals("") ? "" : " (" + si.protocol + ")");
            emit(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Copies the six connection fields shared by logout and item events; session id and message
     * stay for the caller to set.
     */
    static void fill(LogEvent e, SessionInfo si) {
        e.user = si.user;
        e.ip = si.ip;
        e.port = si.port;
        e.bind_port = si.bind_port;
        e.protocol = si.protocol;
        e.server_group = si.group;
    }

    /**
     * File/dir events for a live session.
     */
    public static void item(SessionCrush s, Properties item, String action) {
        try {
            if (item == null || s == null)
                return;
            Properties ui = s.user_info;
            // A missing SESSION_RID becomes "", which never matches because login stores only
            // non-empty rids, so such sessions use the fromSession fallback.
            String rid = ui.getProperty("SESSION_RID", "");
            SessionInfo si = (SessionInfo) sessions.get(rid);
            // Refreshing seen keeps an active session from looking idle to clean().
            if (si != null)
                si.seen = System.currentTimeMillis();
            else
                si = fromSession(s);// no recorded login for this session
            item(action, item, si, rid);
        } catch (Throwable t) {
        }
    }

    /**
     * File/dir events known only by ip and session id.
     */
    public static void item(String ip, String rid, Properties item, String action) {
        // Same as the five-argument form without a live session, so unknown rids fall back to an
        // address-only record.
        item(ip, rid, item, action, null);
    }

    public static void item(String ip, String rid, Properties item, String action, SessionCrush s) {
        try {
            if (item == null)
                return;
            // A null rid skips the lookup instead of querying the map with null.
            SessionInfo si = (rid == null ? null : (SessionInfo) sessions.get(rid));
            if (si != null)
                si.seen = System.currentTimeMillis();
            else if (s != null && s.user_info != null)
                si = fromSession(s);
            else
                si = new SessionInfo("", ip, "", "", "", "");
            item(action, item, si, n(rid));
        } catch (Throwable t) {
        }
    }

    /**
     * A list of directory-listing items, each reported as its own item event.
     */
    public static void items(SessionCrush s, Vector items, String action, String command) {
        try {
            // hot path: skip when nothing records
            if (items == null || (!wanted() && !Metrics.enabled()))
                return;
            for (int x = 0; x < items.size(); x++) {
                Properties li = (Properties) items.get(x);
                Properties item = new Properties();
                String url = li.getProperty("url", "");
                // Path is root_dir followed by name; only when both are empty is it taken from the
                // url's VRL path.
                String path = li.getProperty("root_dir", "") + li.getProperty("name", "");
                if (path.equals(""))
                    path = new VRL(url).getPath();
                item.put("the_file_path", path);
                item.put("the_file_name", li.getProperty("name", ""));
                item.put("the_file_size", li.getProperty("size", ""));
                item.put("the_file_type", li.getProperty("type", ""));
                item.put("the_command", command == null ? "" : command);
                // Each row goes through the session overload, so every row also refreshes the
                // session's seen time.
                item(s, item, action);
            }
        } catch (Throwable t) {
        }
    }

    static void item(String action, Properties item, SessionInfo si, String rid) {
        String path = item.getProperty("the_file_path", "");
        // Web interface resources and .DS_Store files are dropped before the hub, journal, metrics
        // and event.
        if (path.indexOf("/WebInterface/") >= 0 || path.indexOf(".DS_Store") >= 0)
            return;
        ActivityHub.item(action, item, si, rid);
        // The journal receives the login-time user_info, or null when there is none.
        SessionJournal.file(action, item, si == null ? null : si.userInfo);
        String act = (action == null ? "" : action.toLowerCase());
        // "makedir" is renamed "mkdir" for both the metric label and the event action.
        if (act.equals("makedir"))
            act = "mkdir";
        // Only a status of FAILED, in any case, counts as failure; a missing status counts as
        // success.
        boolean failed = item.getProperty("the_file_status", "").equalsIgnoreCase("FAILED");
        Metrics.inc("crushmft_file_operations_total", "File operations by operation, protocol and outcome.",
                new String[] { "operation", act, "protocol", Metrics.protocol(si.protocol),
                "outcome", failed ? "failure" : "success" });
        // Bytes are counted only for successful uploads and downloads whose size LogEvent.isNumber
        // accepts before Long.parseLong reads it.
        if (!failed && (act.equals("upload") || act.equals("download")) && LogEvent.isNumber(item.getProperty("the_file_size", "")))
            Metrics.inc("crushmft_transferred_bytes_total", "File bytes moved by direction and protocol.",
                    Long.parseLong(item.getProperty("the_file_size")),
                    new String[] { "direction", act, "protocol", Metrics.protocol(si.protocol) });
        if (!wanted())
            return;

        LogEvent e = new LogEvent("file", act, System.currentTimeMillis());
        e.outcome = failed ? "failure" : "success";
        // higher for deletes/sharing
        e.severity = failed ? 5 : (act.equals("delete") || act.equals("share") ? 4 : 3);
        fill(e, si);
        e.session = rid;

        String name = item.getProperty("the_file_name", "");
        String old_name = item.getProperty("the_file_name_2", "");
        // A rename arrives as name "a.txt:b.txt" with the_file_name_2 "a.txt": old_name becomes
        // "a.txt" and name "b.txt"; with the_file_path2 "/d/a.txt", path "/d/a.txt:/d/b.txt"
        // becomes "/d/b.txt".
        if (!old_name.equals("") && name.startsWith(old_name + ":")) {
            // rename carries "old:new": separate both paths/names
            String old_path = item.getProperty("the_file_path2", "");
            e.old_name = old_name;
            e.old_path = old_path;
            name = name.substring(old_name.length() + 1);
            // The path is split only when it really starts with the old path and ':'; otherwise it
            // is kept whole.
            if (path.startsWith(old_path + ":"))
                path = path.substring(old_path.length() + 1);
        }
        e.path = path;
        e.name = name;
        e.size = item.getProperty("the_file_size", "");
        e.command = item.getProperty("the_command", "");
        // Error text can hold URLs, so credentials are removed before it is stored as the reason.
        e.reason = scrub(item.getProperty("the_file_error", ""));
        e.put("speed_kbps", item.getProperty("the_file_speed", ""));
        e.put("md5", item.getProperty("the_file_md5", ""));
        e.put("transfer_id", item.getProperty("transfer_rid", ""));
        // the_file_type wins; the plain "type" property is used only when it is absent.
        String item_type = item.getProperty("the_file_type", item.getProperty("type", ""));
        e.put("item_type", item_type);

        String who = (si.user.equals("") ? "" : " by " + si.user);
        // An upload of "/d/b.txt" by user1 reads "Upload of /d/b.txt by user1"; a failure appends
        // " failed" and the reason, and a rename appends " (was <old path>)"; the name stands in
        // when path is empty.
        e.message = Character.toUpperCase(act.charAt(0)) + act.substring(1) + " of " + (path.equals("") ? name : path) + (e.old_path.equals("") ? "" : " (was " + e.old_path + ")") + who + (failed ? " failed" + (e.reason.equals("") ? "" : ": " + e.reason) : "");
        emit(e);
    }

    /**
     * A null user returns before anything is counted; every other call is counted first.
     */
    public static void passwordChange(String linkedServer, String user, String ip, boolean success, String sessionStr) {
        try {
            if (user == null)
                return;
            Metrics.inc("crushmft_password_changes_total", "Password changes by outcome.",
                    new String[] { "outcome", success ? "success" : "failure" });
            // initiator from the marker in sessionStr
            String initiator = "";
            if (sessionStr != null) {
                // Markers are checked in order admin, hash_update, user, so the first one found
                // decides the initiator.
                if (sessionStr.indexOf("_ADMIN_INITIATED_") >= 0)
                    initiator = "admin";
                else if (sessionStr.indexOf("_HASH_UPDATE_INITIATED_") >= 0)
                    initiator = "hash_update";
                else if (sessionStr.indexOf("_USER_INITIATED_") >= 0)
                    initiator = "user";
            }
            // "CHANGE_PASS" means no server group is known
            String group = (linkedServer == null || linkedServer.equals("CHANGE_PASS") ? "" : linkedServer);
            // otherwise take the group from the sessionStr prefix before the marker
            if (group.equals("") && sessionStr != null) {
                // With "Main_ADMIN_INITIATED_x" the group becomes "Main"; index > 0 requires text
                // before the marker, the user marker is never used for the group, and if both
                // markers appear the hash-update prefix is assigned last and wins.
                for (String marker : new String[] { "_ADMIN_INITIATED_", "_HASH_UPDATE_INITIATED_" }) {
                    if (sessionStr.indexOf(marker) > 0)
                        group = sessionStr.substring(0, sessionStr.indexOf(marker));
                }
            }
            ActivityHub.passwordChange(group, user, ip, success, initiator);
            if (!wanted())
                return;
            LogEvent e = new LogEvent("auth", "password_change", System.currentTimeMillis());
            e.outcome = success ? "success" : "failure";
            // Fixed severity 5 whatever the outcome.
            e.severity = 5;
            e.user = user;
            e.ip = n(ip);
            e.server_group = n(group);
            e.put("initiator", initiator);
            e.message = "Password of " + user + (success ? " changed" : " not changed") + (initiator.equals("") ? "" : " (" + initiator + ")");
            emit(e);
        } catch (Throwable t) {
        }
    }

    public static void ban(String ip, int timeout, String reason) {
        try {
            String r = n(reason);
            // The category is the trimmed, lower-cased text before the first ':' (or the whole
            // reason): "Brute Force: user1" gives kind "brute force" and detail " user1".
            String kind = (r.indexOf(':') > 0 ? r.substring(0, r.indexOf(':')).trim().toLowerCase() : r.trim().toLowerCase());
            // labelled by the category before any ":" detail
            Metrics.inc("crushmft_ip_bans_total", "IP bans by reason.",
                    new String[] { "reason", kind.equals("") ? "unknown" : kind });
            // The text after the first ':' is passed on as detail here and used as the event user
            // below; without ':' it is empty.
            ActivityHub.event(Schema.SECURITY, "ip_ban", "ok", (r.indexOf(':') > 0 ? r.substring(r.indexOf(':') + 1) : ""),
                    n(ip), "", kind, "", "", r, timeout);
            if (!wanted())
                return;
            LogEvent e = new LogEvent("security", "ip_ban", System.currentTimeMillis());
            e.outcome = "success";
            e.severity = 8;
            e.ip = n(ip);
            e.reason = r;
            if (r.indexOf(':') > 0)
                e.user = r.substring(r.indexOf(':') + 1);
            e.put("ban_minutes", "" + timeout);
            // A timeout of zero or less is worded as permanent, while ban_minutes keeps the raw
            // number.
            e.message = "IP " + n(ip) + " banned" + (timeout > 0 ? " for " + timeout + " minutes" : " permanently") + (r.equals("") ? "" : ": " + r);
            emit(e);
        } catch (Throwable t) {
        }
    }

    public static void kick(Properties user_info) {
        try {
            if (user_info == null)
                return;
            // Counted before the session lookup, so kicks of unrecorded sessions are counted too.
            Metrics.inc("crushmft_sessions_kicked_total", "Sessions kicked by the server or an administrator.");
            // Only flags the record; it stays in sessions until logout or clean() removes it.
            SessionInfo ksi = (SessionInfo) sessions.get(user_info.getProperty("SESSION_RID", ""));
            if (ksi != null)
                ksi.kicked = true;
            ActivityHub.event(Schema.SECURITY, "session_kick", "ok", user_info.getProperty("user_name", ""),
                    user_info.getProperty("user_ip", ""), user_info.getProperty("user_protocol", ""),
                    "kick", user_info.getProperty("user_number", ""), "", "", -1L);
            if (!wanted())
                return;
            LogEvent e = new LogEvent("security", "session_kick", System.currentTimeMillis());
            e.outcome = "success";
            e.severity = 6;
            e.user = user_info.getProperty("user_name", "");
            e.ip = user_info.getProperty("user_ip", "");
            e.port = user_info.getProperty("user_port", "");
            e.bind_port = user_info.getProperty("bind_port", "");
            e.protocol = user_info.getProperty("user_protocol", "");
            e.session = user_info.getProperty("SESSION_RID", "");
            e.server_group = user_info.getProperty("listen_ip_port", "");
            // Names the session by user_number, e.g. "Session 7 of user1 from <ip> kicked".
            e.message = "Session " + user_info.getProperty("user_number", "") + " of " + e.user + " from " + e.ip + " kicked";
            emit(e);
        } catch (Throwable t) {
        }
    }

    public static void alert(String type, String action, String subject, Properties info, Properties user_info) {
        try {
            // Counted first, with a null type labelled as "".
            Metrics.inc("crushmft_alerts_total", "Alerts that fired, by alert type.",
                    new String[] { "type", n(type) });
            ActivityHub.event(Schema.SECURITY, "alert", "ok", (user_info == null ? "" : user_info.getProperty("user_name", "")),
                    (user_info == null ? "" : user_info.getProperty("user_ip", "")),
                    (user_info == null ? "" : user_info.getProperty("user_protocol", "")),
                    n(type), (info == null ? "" : info.getProperty("alert_sub_type", "")), n(action),
                    (info == null ? "" : info.getProperty("alert_msg", "")), -1L);
            if (!wanted())
                return;
            LogEvent e = new LogEvent("security", "alert", System.currentTimeMillis());
            e.outcome = "success";
            e.severity = 7;
            // Type goes to target and action to command; the subject appears only in the message.
            e.target = n(type);
            e.command = n(action);
            if (user_info != null) {
                e.user = user_info.getProperty("user_name", "");
                e.ip = user_info.getProperty("user_ip", "");
                e.protocol = user_info.getProperty("user_protocol", "");
            }
            if (info != null) {
                e.put("alert_type", info.getProperty("alert_type", ""));
                e.put("alert_sub_type", info.getProperty("alert_sub_type", ""));
                e.reason = info.getProperty("alert_msg", "");
            }
            e.message = "Alert " + n(type) + (subject == null || subject.equals("") ? "" : ": " + subject);
            emit(e);
        } catch (Throwable t) {
        }
    }

    public static void admin(SessionCrush s, String command, Properties request, boolean refused, String reason) {
        try {
            Metrics.inc("crushmft_admin_changes_total", "Admin commands that change something, by command and outcome.",
                    new String[] { "command", n(command), "outcome", refused ? "refused" : "accepted" });
            // ActivityHub is told only when the issuing session is known; the metric above counts
            // every call.
            if (s != null)
                ActivityHub.admin("admin_command", RbacServer.nameOf(s), s.uiSG("user_ip"), RbacServer.connOf(s),
                        s.uiSG("user_protocol"), n(command), target(command, request), refused, n(reason), changes(command, request));
            if (!wanted())
                return;
            LogEvent e = new LogEvent("admin", "admin_command", System.currentTimeMillis());
            // Refused commands get outcome failure; commands that were not refused get "unknown",
            // because success is not known at this point.
            e.outcome = refused ? "failure" : "unknown";
            // Severity 7 for refused, 6 for accepted.
            e.severity = refused ? 7 : 6;
            e.command = n(command);
            e.reason = n(reason);
            if (s != null) {
                e.user = s.uiSG("user_name");
                e.ip = s.uiSG("user_ip");
                e.port = s.uiSG("user_port");
                e.bind_port = s.uiSG("bind_port");
                e.protocol = s.uiSG("user_protocol");
                // The rid is read from user_info directly, since uiSG is used only for the other
                // fields.
                e.session = s.user_info.getProperty("SESSION_RID", "");
                e.server_group = s.uiSG("listen_ip_port");
            }
            // Computed again with the same inputs as for ActivityHub, so both records name the
            // same target.
            e.target = target(command, request);
            e.message = "Admin command " + command + (e.target.equals("") ? "" : " on " + e.target) + " by " + e.user + (refused ? " refused" + (e.reason.equals("") ? "" : ": " + e.reason) : "");
            emit(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Request parameters that are not part of the change itself.
     */
    static final Set<String> NOT_CHANGES = new HashSet<String>(Arrays.asList(new String[] {
            "command", "c2f", "random", "serverGroup", "instance", "format", "json", "path", "site" }));

    /**
     * Snapshot of the change a command carries: at most 50 string parameters,
     * secrets masked, values cut at 500 characters, plus the old server
     * setting for a "key" parameter. Empty on any failure.
     */
    static Map<String, String> changes(String command, Properties request) {
        // Insertion-ordered, so the snapshot lists parameters in enumeration order.
        LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
        if (request == null)
            return m;
        try {
            Enumeration<?> keys = request.propertyNames();
            // When "key" names a secret setting, every other parameter may carry its new value.
            boolean secret_setting = !request.getProperty("key", "").equals("") && Secrets.isSecretKey(request.getProperty("key", ""));
            // The limit of 50 counts kept entries only; the "was" entry added after the loop can
            // make 51.
            while (keys.hasMoreElements() && m.size() < 50) {
                String k = String.valueOf(keys.nextElement());
                if (NOT_CHANGES.contains(k))
                    continue;
                Object v = request.get(k);
                // Non-string values stored in the Properties are skipped.
                if (!(v instanceof String))
                    continue;
                String val = Secrets.isSecretKey(k) || (secret_setting && !k.equals("key")) ? "********" : (String) v;
                // A 600-character value keeps its first 500 characters plus "...", 503 in all.
                if (val.length() > 500)
                    val = val.substring(0, 500) + "...";
                m.put(k, val);
            }
            // the previous value of the setting named by "key"
            String key = request.getProperty("key", "");
            // The old value is added only when the server is running and the setting is currently
            // a String.
            if (!key.equals("") && ServerStatus.thisObj != null && ServerStatus.server_settings.get(key) instanceof String) {
                String old = ServerStatus.server_settings.getProperty(key, "");
                // Stored under "was " plus the key name, masked when the key is secret and
                // otherwise cut at 500 characters like the others.
                m.put("was " + key, Secrets.isSecretKey(key) ? "********" : (old.length() > 500 ? old.substring(0, 500) + "..." : old));
            }
        } catch (Throwable t) {
        }
        return m;
    }

    /**
     * The recorded SessionInfo for a SESSION_RID, or null if unknown.
     */
    public static SessionInfo session(String rid) {
        // Plain lookup with no side effects; a null rid returns null instead of querying the map.
        return rid == null ? null : (SessionInfo) sessions.get(rid);
    }

    /**
     * Permission prefixes that mark a command as data-plane, not an admin change.
     */
    static final String[] DATA_PLANE = { "files.", "self.", "shares.", "forms.", "session", "open" };
    /**
     * Cache from command name, or "adminAction:" plus action, to the Boolean result of
     * isAdminChange; holds at most about 2000 entries.
     */
    static final ConcurrentHashMap admin_change = new ConcurrentHashMap();

    /**
     * Whether a command is an administrative change: any of its catalog
     * permissions goes beyond list/read/search/history/view and none is
     * data-plane. Cached per command (per action for adminAction); false on
     * any failure.
     */
    public static boolean isAdminChange(String command, Properties request) {
        try {
            // When neither log targets nor metrics are enabled the answer is false without
            // touching the catalog or the cache.
            if (command == null || command.equals("") || (!wanted() && !Metrics.enabled()))
                return false;
            // adminAction is keyed by its action
            String key = (command.equalsIgnoreCase("adminAction") && request != null ? "adminAction:" + request.getProperty("action", "") : command);
            Boolean known = (Boolean) admin_change.get(key);
            if (known != null)
                return known;

            Catalog c = Catalog.get();
            Catalog.Command row = c.command(command);
            // A generic adminAction row is replaced by the row of its action, which may be null
            // and then yields false.
            if (row != null && row.name.equalsIgnoreCase("adminAction") && request != null)
                row = c.adminAction(request.getProperty("action", ""));
            boolean change = false;
            boolean data_plane = false;
            // A null row or permission list leaves change false.
            for (int x = 0; row != null && row.permissions != null && x < row.permissions.length; x++) {
                String perm = row.permissions[x].trim();
                for (int i = 0; i < DATA_PLANE.length; i++)
                    if (perm.startsWith(DATA_PLANE[i]))
                        data_plane = true;
                // Permissions {"users.list", "users.write"} give change true through
                // "users.write"; {"files.read", "users.write"} give false because "files." is
                // data-plane.
                if (!(perm.endsWith(".list") || perm.endsWith(".read") || perm.endsWith(".search") || perm.endsWith(".history") || perm.endsWith(".view")))
                    change = true;
            }
            change = change && !data_plane;
            // not cached while the catalog has an error
            if (admin_change.size() < 2000 && c.error == null)
                admin_change.put(key, change);
            return change;
        } catch (Throwable t) {
            // Failures give false and are not cached.
            return false;
        }
    }

    /**
     * "key=value" pairs of the request fields that name what a command acts
     * on, or empty.
     */
    static String target(String command, Properties r) {
        if (r == null)
            return "";
        // This fixed order is the output order of the pairs.
        final String[] keys = new String[] { "key", "xmlItem", "serverGroup", "username", "user_name", "usernames", "name", "job", "jobName", "action", "instance" };
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < keys.length; x++) {
            String v = r.getProperty(keys[x], "");
            // Values longer than 200 characters are left out entirely; request key "smtp" with
            // username "user1" gives "key=smtp username=user1".
            if (!v.equals("") && v.length() <= 200) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(keys[x]).append('=').append(v);
            }
        }
        return sb.toString();
    }

    /**
     * RBAC access audit event.
     */
    public static void rbac(String event, String actor, String permission, String target, String decision, String reason, String ip) {
        try {
            // Refused means a decision starting with "refused" or equal to "failed".
            boolean refused = n(decision).startsWith("refused") || n(decision).equals("failed");
            Metrics.inc("crushmft_access_audit_total", "RBAC audit events by event and decision.",
                    new String[] { "event", n(event), "decision", n(decision) });
            // Also treats the event "deny" as denied, sending it to ActivityHub as a security
            // event; everything else goes as an admin event whose name has '-' replaced by '_'.
            boolean denied = n(decision).startsWith("refused") || n(decision).equals("failed") || n(event).equals("deny");
            if (denied)
                ActivityHub.event(Schema.SECURITY, "rbac_deny", "fail", n(actor), n(ip), "", n(event),
                        n(target), n(permission), n(reason), -1L);
            else
                ActivityHub.admin(n(event).equals("") ? "rbac" : n(event).replace('-', '_'), n(actor), n(ip), "", "",
                        n(permission), n(target), false, n(reason), null);
            if (!wanted())
                return;
            // Refused decisions and "deny" events are filed as security, the rest as admin; the
            // action is the event name with '-' as '_', or "rbac" when empty.
            LogEvent e = new LogEvent(refused || n(event).equals("deny") ? "security" : "admin",
                    n(event).equals("") ? "rbac" : n(event).replace('-', '_'), System.currentTimeMillis());
            // Only the exact decision "allowed" counts as success; unrefused decisions other than
            // that are "unknown".
            e.outcome = refused ? "failure" : (decision != null && n(decision).equals("allowed") ? "success" : "unknown");
            e.severity = refused ? 7 : 5;
            e.user = n(actor);
            e.ip = n(ip);
            e.target = n(target);
            e.reason = n(reason);
            e.command = n(permission);
            // Stores the decision as passed, before any null normalization.
            e.put("decision", decision);
            e.message = "Access " + n(event) + " " + n(decision) + " for " + n(actor) + (n(target).equals("") ? "" : " on " + target) + (n(reason).equals("") ? "" : ": " + reason);
            emit(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Server/port start and stop.
     */
    public static void server(String action, String message, String bind_port, String protocol) {
        try {
            // The action is used as the metric label without null normalization.
            Metrics.inc("crushmft_server_events_total", "Server and port starts and stops.",
                    new String[] { "event", action });
            ActivityHub.server(action, message, bind_port, protocol);
            if (!wanted())
                return;
            LogEvent e = new LogEvent("server", action, System.currentTimeMillis());
            e.outcome = "success";
            // Actions ending in "_stop" get severity 5, all others 3.
            e.severity = action.endsWith("_stop") ? 5 : 3;
            e.bind_port = n(bind_port);
            e.protocol = n(protocol);
            e.message = n(message);
            emit(e);
        } catch (Throwable t) {
        }
    }

}
