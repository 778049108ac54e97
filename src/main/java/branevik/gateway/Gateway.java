/*
 * Decides whether a signed-in account may open a configured web app and what the app is told about
 * it. Apps are parsed from the "gateway_apps" setting and found by id or request host. refusal,
 * granted, appsOf and addAll turn roles into an allowed-app list, identity builds the headers sent
 * upstream, and stepUp asks for a fresh sign-in or a second factor. In DMZ mode the refusal,
 * authenticator and code checks go to GatewayRelay instead. The parsed app cache and the
 * recent-audit buffer are static state shared across threads.
 */
package branevik.gateway;

import com.branevik.client.Common;
import com.branevik.rbac.Catalog;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.TimeBasedOneTimePassword;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.rbac.RoleStore;
import branevik.server.GatewayRelay;
import branevik.server.ServerStatus;

import java.time.LocalTime;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Gateway {
    public static final String APP_COOKIE = "CrushMFTApp";

    public static final String STATE_COOKIE = "CrushMFTAppState";

    public static final String PERMISSION_USE = "gateway.app.use";

    /**
     * Cache key for apps(): the settings object last parsed, plus cachedSig, a signature of its
     * contents. Both must match before cachedApps is reused.
     */
    static Object cachedRef = null;

    static int cachedSig = 0;

    static Vector cachedApps = new Vector();

    /**
     * Synchronized so the three cache fields always change together. Callers share the returned
     * Vector, so it should be read and not altered.
     */
    public static synchronized Vector apps() {
        Object o = ServerStatus.server_settings.get("gateway_apps");
        // A missing or non-Vector setting gives an empty list, which is remembered as the current
        // cache.
        if (!(o instanceof Vector)) {
            cachedRef = o;
            cachedApps = new Vector();
            return cachedApps;
        }
        Vector v = (Vector) o;
        // The signature starts at the size and folds in each Properties hashCode times 31, with 0
        // for other entries. For two apps with hashes h1 and h2 it is (2*31+h1)*31+h2. An edit
        // made inside the same Vector still changes the signature and forces a reparse.
        int sig = v.size();
        for (int x = 0; x < v.size(); x++) sig = sig * 31 + (v.elementAt(x) instanceof Properties ? v.elementAt(x).hashCode() : 0);
        if (v == cachedRef && sig == cachedSig) return cachedApps;
        Vector out = new Vector();
        // Entries that are not Properties are dropped, so list positions can differ from the raw
        // setting.
        for (int x = 0; x < v.size(); x++) if (v.elementAt(x) instanceof Properties) out.addElement(new GatewayApp((Properties) v.elementAt(x)));
        cachedRef = v;
        cachedSig = sig;
        cachedApps = out;
        return out;
    }

    /**
     * Exact, case-sensitive id match over the cached list; returns null when nothing matches.
     */
    public static GatewayApp app(String id) {
        Vector v = apps();
        for (int x = 0; x < v.size(); x++) {
            GatewayApp a = (GatewayApp) v.elementAt(x);
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    /**
     * The first app whose answers() accepts the host wins, so settings order decides between
     * overlapping apps. An empty list, or a null or empty host, gives null.
     */
    public static GatewayApp forHost(String host, Properties server_item) {
        Vector v = apps();
        if (v.size() == 0 || host == null || host.equals("")) return null;
        for (int x = 0; x < v.size(); x++) {
            GatewayApp a = (GatewayApp) v.elementAt(x);
            if (a.answers(host, server_item)) return a;
        }
        return null;
    }

    public static boolean licensed() {
        return Licensing.has(Feature.APP_GATEWAY);
    }

    /**
     * Trailing slashes are stripped, then only scheme plus host, with an optional port, is
     * accepted. Anything with a path, query, fragment, "@" or whitespace becomes "". The lowercase
     * copy is only used for matching; the original case is returned.
     */
    public static String loginUrl() {
        String u = ServerStatus.SG("gateway_login_url").trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return (u.toLowerCase().matches("https?://[^/\\s?#@]+")) ? u : "";
    }

    public static String refusal(GatewayApp app, SessionCrush crush, String ip) {
        if (Common.dmz_mode) return GatewayRelay.refusal(app, crush, ip);
        return refusal(app, Who.of(crush), ip);
    }

    /**
     * Returns null when access is allowed, otherwise a readable reason. Checks run in this order:
     * enabled, token, role, network, weekday, hour. The first failure is the answer.
     */
    public static String refusal(GatewayApp app, Who who, String ip) {
        if (!app.enabled) return "the app is turned off";
        Principal p = who.principal();
        // This runs before the root test, so a token-backed principal is refused even for root.
        if (p.token != null) return "a token cannot open an app";
        // Root skips the role grant, but still faces the network and time limits below.
        if (!p.isRoot() && !granted(p, who.user, app.id)) return "no role gives this account the app";
        if (!app.networkAllows(ip)) return "the address " + ip + " is not in the app's networks";
        if (!app.days.equals("") && !branevik.handlers.Common.check_day_of_week(app.days, new Date())) return "the app is closed today";
        if (!app.hours.equals("")) {
            // Hours is a comma list of server-local hours 0 to 23. Commas are wrapped around both
            // sides so only whole entries match. With "9,10,17" at 10, ",10," is found; at 1,
            // ",1," is not. Entries with spaces or leading zeros such as "09" never match.
            String hour = "" + LocalTime.now().getHour();
            if (("," + app.hours + ",").indexOf("," + hour + ",") < 0) return "the app is closed at this hour";
        }
        return null;
    }

    /**
     * Non-root accounts need the permission itself and the app id, or "*", in the list from
     * appsOf.
     */
    public static boolean granted(Principal p, Properties user, String app_id) {
        if (p.isRoot()) return true;
        if (!Authz.holds(p, PERMISSION_USE)) return false;
        Vector apps = appsOf(p, user);
        return apps.contains("*") || apps.contains(app_id);
    }

    /**
     * Collects lowercased app ids, or "*" for all apps, granted by the principal's roles. It is
     * empty when the principal excludes the permission.
     */
    public static Vector appsOf(Principal p, Properties user) {
        Vector out = new Vector();
        if (p.excludes(PERMISSION_USE)) return out;
        // The account's own app scope, used only by built-in roles that grant the "@A" form of the
        // permission.
        String scope = (user == null) ? "" : user.getProperty("rbac_scope_apps", "");
        for (int x = 0; x < p.roles.size(); x++) {
            String id = p.roles.elementAt(x).toString();
            // Built-in roles keep a space-separated grants string. The plain permission adds "*";
            // the "@A" form adds the account's scoped apps.
            if (RoleStore.isBuiltin(id)) {
                Properties b = (Properties) Catalog.get().builtinRoles.get(id);
                String[] parts = ((b == null) ? "" : b.getProperty("grants", "")).split(" ");
                for (int y = 0; y < parts.length; y++) {
                    if (parts[y].equals(PERMISSION_USE)) addAll(out, "*");
                    else if (parts[y].equals(PERMISSION_USE + "@A")) addAll(out, scope);
                }
            } else {
                // Custom roles keep grants as a Vector of Properties. A matching grant with an
                // empty "apps" value means every app. "Wiki, crm" adds "wiki" and "crm".
                Properties r = RoleStore.role(id);
                Vector grants = (r == null) ? null : (Vector) r.get("grants");
                for (int y = 0; grants != null && y < grants.size(); y++) {
                    Properties g = (Properties) grants.elementAt(y);
                    if (g.getProperty("permission", "").equals(PERMISSION_USE)) {
                        String apps = g.getProperty("apps", "").trim();
                        addAll(out, apps.equals("") ? "*" : apps);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Splits on commas, trims and lowercases each entry, then skips blanks and ids already
     * present. First-seen order is kept, and an empty list adds nothing.
     */
    static void addAll(Vector out, String list) {
        String[] parts = list.split(",");
        for (int x = 0; x < parts.length; x++) {
            String a = parts[x].trim().toLowerCase();
            if (!a.equals("") && !out.contains(a)) out.addElement(a);
        }
    }

    public static Properties identity(GatewayApp app, SessionCrush crush) {
        return identity(app, Who.of(crush));
    }

    /**
     * Maps header names to values for each field the app asks for. Missing account attributes
     * still give a header with an empty value.
     */
    public static Properties identity(GatewayApp app, Who who) {
        Properties out = new Properties();
        Properties user = who.user;
        String name = who.name;
        for (int x = 0; x < app.headerFields.size(); x++) {
            String f = app.headerFields.elementAt(x).toString();
            String v = "";
            // Only user, user_id, email, name, groups and roles are recognised; any other field is
            // skipped. "name" joins first and last name and trims the result.
            if (f.equals("user")) v = name; else if (f.equals("user_id")) v = user.getProperty("user_id", ""); else if (f.equals("email")) v = user.getProperty("email", ""); else if (f.equals("name")) v = (user.getProperty("first_name", "") + " " + user.getProperty("last_name", "")).trim(); else if (f.equals("groups")) v = String.join(",", groupsOf(who.conn, name)); else if (f.equals("roles")) v = String.join(",", who.principal().roles); else continue;
            out.put(headerName(app, f), clean(v));
        }
        return out;
    }

    /**
     * "user_id" becomes "User-Id"; any other field is capitalised. With a prefix of "X-", "email"
     * gives "X-Email".
     */
    public static String headerName(GatewayApp app, String field) {
        String n = field.equals("user_id") ? "User-Id" : field.substring(0, 1).toUpperCase() + field.substring(1);
        return app.headerPrefix + n;
    }

    /**
     * Control characters below 32 and DEL become spaces, and the result is trimmed. CR or LF in a
     * value therefore cannot split a header line.
     */
    public static String clean(String v) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < v.length(); x++) {
            char c = v.charAt(x);
            sb.append(c < 32 || c == 127 ? ' ' : c);
        }
        return sb.toString().trim();
    }

    /**
     * Group order follows the Hashtable enumeration, and member names match case-insensitively. On
     * any exception the failure is logged and the groups found so far are returned.
     */
    public static Vector groupsOf(String conn, String user) {
        Vector out = new Vector();
        try {
            Properties groups = UserTools.getGroups(conn);
            Enumeration e = groups.keys();
            while (e.hasMoreElements()) {
                String g = e.nextElement().toString();
                Object members = groups.get(g);
                if (members instanceof Vector) {
                    Vector m = (Vector) members;
                    for (int x = 0; x < m.size(); x++) if (m.elementAt(x).toString().equalsIgnoreCase(user)) {
                        out.addElement(g);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.log("SERVER", 1, "App Gateway: groups lookup for " + user + " on " + conn + ": " + e);
        }
        return out;
    }

    /**
     * "" means no start page. The default "files" gives "", "portal" gives the portal page, and
     * "app:<id>" gives the app's public URL. That URL is used only if the app is enabled, the
     * principal is not a token and a role grants it.
     */
    public static String startPage(SessionCrush s) {
        if (s == null || s.user == null || !licensed()) return "";
        String sp = s.user.getProperty("gateway_start_page", "files").trim();
        if (sp.equals("portal")) return "/WebInterface/Apps/index.html";
        if (!sp.startsWith("app:")) return "";
        GatewayApp app = app(sp.substring(4).trim().toLowerCase());
        if (app == null || !app.enabled) return "";
        Principal p = Principal.forSession(s);
        return p.token == null && granted(p, s.user, app.id) ? app.publicUrl() : "";
    }

    /**
     * Stamps the sign-in time that stepUp measures reauth_minutes against.
     */
    public static void signedIn(SessionCrush s) {
        if (s != null) s.uiPUT("gateway_signed_in_at", "" + System.currentTimeMillis());
    }

    /**
     * A missing or unparsable stamp is replaced by the current time and stored. Such a session
     * starts its reauth window at this check instead of being sent to sign in at once.
     */
    public static long signedInAt(SessionCrush s) {
        String v = s.uiSG("gateway_signed_in_at");
        try {
            if (!v.equals("")) return Long.parseLong(v);
        } catch (Exception e) {
        }
        long now = System.currentTimeMillis();
        s.uiPUT("gateway_signed_in_at", "" + now);
        return now;
    }

    public static String stepUp(GatewayApp app, SessionCrush s) {
        // Minutes become milliseconds, so 30 means 1,800,000 ms. Reauth is reported before the
        // second factor. The result is "reauth", "second_factor" or null.
        if (app.reauthMinutes > 0 && System.currentTimeMillis() - signedInAt(s) > app.reauthMinutes * 60000L) return "reauth";
        if (app.secondFactor && s.uiSG("gateway_second_factor_at").equals("")) return "second_factor";
        return null;
    }

    public static boolean hasAuthenticator(GatewayApp app, SessionCrush s, String ip) {
        if (Common.dmz_mode) return GatewayRelay.ask(app, s, ip, null).getProperty("authenticator", "false").equals("true");
        // Locally an authenticator counts as present when the account has a non-empty
        // twofactor_secret.
        return s.user != null && !s.user.getProperty("twofactor_secret", "").equals("");
    }

    public static boolean checkCode(GatewayApp app, SessionCrush s, String ip, String code) {
        if (Common.dmz_mode) return GatewayRelay.ask(app, s, ip, code).getProperty("code_ok", "false").equals("true");
        return checkCode(s.user, code);
    }

    /**
     * The code must be 6 to 8 digits. For a secret containing ":", the text before the first colon
     * is kept and the second segment is decoded. Any exception, including a null code, is logged
     * and gives false.
     */
    public static boolean checkCode(Properties user, String code) {
        try {
            String secret = user.getProperty("twofactor_secret", "");
            if (secret.equals("") || !code.matches("[0-9]{6,8}")) return false;
            if (secret.contains(":")) secret = secret.split(":")[0] + ":" + ServerStatus.thisObj.common_code.decode_pass(secret.split(":")[1]); else secret = ServerStatus.thisObj.common_code.decode_pass(secret);
            return Common.totp_checkCode(secret, Long.parseLong(code), System.currentTimeMillis(), TimeBasedOneTimePassword.getPeriod());
        } catch (Exception e) {
            Log.log("SERVER", 1, "App Gateway: second factor check: " + e);
            return false;
        }
    }

    /**
     * Describes who is asking, built either from a live session or from connection, name and user
     * properties. Nulls become "", "MainUsers" and empty Properties.
     */
    public static class Who {
        public final String name;

        public final String conn;

        public final Properties user;

        final SessionCrush session;

        /**
         * Built lazily by principal() and then reused, so one Who resolves its Principal at most
         * once.
         */
        Principal principal = null;

        Who(String name, String conn, Properties user, SessionCrush session) {
            this.name = (name == null) ? "" : name;
            this.conn = (conn == null) ? "MainUsers" : conn;
            this.user = (user == null) ? new Properties() : user;
            this.session = session;
        }

        public static Who of(SessionCrush crush) {
            return new Who(crush.uiSG("user_name"), RbacServer.connOf(crush), crush.user, crush);
        }

        public static Who of(String conn, String name, Properties user) {
            return new Who(name, conn, user, null);
        }

        public synchronized Principal principal() {
            if (principal == null) principal = (session != null) ? Principal.forSession(session) : Principal.forUser(conn, name, user);
            return principal;
        }
    }

    /**
     * The app settings that entrances copies and entrancesHash fingerprints. The order of the keys
     * is part of the fingerprint.
     */
    static final String[] ENTRANCE_KEYS = new String[] { "id", "name", "description", "icon", "category", "enabled", "show_on_portal", "hosts", "ports", "scheme", "public_port", "websockets", "max_body_mb", "methods", "idle_minutes", "absolute_minutes", "signout_url", "log_level", "proxy", "second_factor", "reauth_minutes" };

    /**
     * Lists each app whose "proxy" is not "false"; missing means true. Only the listed keys whose
     * values are Strings are copied.
     */
    public static Vector entrances() {
        Vector out = new Vector();
        Object o = ServerStatus.server_settings.get("gateway_apps");
        if (!(o instanceof Vector)) return out;
        Vector v = (Vector) o;
        for (int x = 0; x < v.size(); x++) {
            if (!(v.elementAt(x) instanceof Properties)) continue;
            Properties a = (Properties) v.elementAt(x);
            if (a.getProperty("proxy", "true").equals("false")) continue;
            Properties e = new Properties();
            for (int y = 0; y < ENTRANCE_KEYS.length; y++) if (a.get(ENTRANCE_KEYS[y]) instanceof String) e.put(ENTRANCE_KEYS[y], a.getProperty(ENTRANCE_KEYS[y]));
            out.addElement(e);
        }
        return out;
    }

    /**
     * Key values are joined with char 1, apps are split by char 2, and the login URL and
     * per-session connection limit are appended. The result is the hex hashCode of that string
     * plus "." plus its length. Missing keys add empty strings, so field positions stay aligned.
     */
    public static String entrancesHash() {
        StringBuffer sb = new StringBuffer();
        Vector v = entrances();
        for (int x = 0; x < v.size(); x++) {
            Properties e = (Properties) v.elementAt(x);
            for (int y = 0; y < ENTRANCE_KEYS.length; y++) sb.append(e.getProperty(ENTRANCE_KEYS[y], "")).append((char) 1);
            sb.append((char) 2);
        }
        sb.append(ServerStatus.SG("gateway_login_url")).append((char) 1).append(ServerStatus.SG("gateway_max_connections_per_session"));
        return Integer.toHexString(sb.toString().hashCode()) + "." + sb.length();
    }

    /**
     * The latest 1000 audit events in memory, guarded by synchronizing on the Vector itself.
     */
    static final Vector recent = new Vector();

    public static void audit(String event, String user, String app, String ip, String detail) {
        audit(event, user, app, ip, detail, true);
    }

    /**
     * In DMZ mode, events go to GatewayRelay only when relay is true, and nothing is written
     * locally. Otherwise start and deny events for a named app go to the report, and deny and
     * change events go to the audit log.
     */
    public static void audit(String event, String user, String app, String ip, String detail, boolean relay) {
        Properties p = new Properties();
        p.put("time", "" + System.currentTimeMillis());
        p.put("event", event);
        p.put("user", (user == null) ? "" : user);
        p.put("app", (app == null) ? "" : app);
        p.put("ip", (ip == null) ? "" : ip);
        p.put("detail", (detail == null) ? "" : detail);
        // Adds the event, then drops the oldest entries until at most 1000 remain.
        synchronized (recent) {
            recent.addElement(p);
            while (recent.size() > 1000) recent.removeElementAt(0);
        }
        Log.log("SERVER", 0, "App Gateway: " + event + " app=" + app + " user=" + user + " ip=" + ip + ((detail == null || detail.equals("")) ? "" : " (" + detail + ")"));
        if (Common.dmz_mode) {
            if (relay) GatewayRelay.event(event, user, app, ip, detail, 0L, 0L);
            return;
        }
        if ((event.equals("start") || event.equals("deny")) && app != null && !app.equals("")) GatewayReport.write(event, user, app, ip, 0L, 0L, detail);
        if (event.equals("deny") || event.equals("change")) AuditLog.write("gateway." + event, (user == null) ? "" : user, event.equals("deny") ? PERMISSION_USE : "gateway.app.edit", (app == null) ? "" : app, event.equals("deny") ? "refused" : "done", (detail == null) ? "" : detail, (ip == null) ? "" : ip);
    }

    /**
     * Returns a copy made under the lock, so callers can iterate without holding it.
     */
    public static Vector recentAudit() {
        synchronized (recent) {
            return new Vector(recent);
        }
    }

    /**
     * Escapes the five HTML special characters, quotes included, so values are safe in text and in
     * quoted attributes; null gives "".
     */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            if (c == '<') sb.append("&lt;"); else if (c == '>') sb.append("&gt;"); else if (c == '&') sb.append("&amp;"); else if (c == '"') sb.append("&quot;"); else if (c == '\'') sb.append("&#39;"); else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reuses page() by replacing its "</main>" and "</style>" markers to insert the form and its
     * CSS. An empty error leaves out the alert paragraph. The hidden nonce, app and link travel
     * with the code to the verify path.
     */
    public static String codePage(String app_name, String error, String nonce, String app_id, String link) {
        String form = "<form method=\"post\" action=\"/.crushmft/verify\"><input type=\"hidden\" name=\"nonce\" value=\"" + esc(nonce) + "\"><input type=\"hidden\" name=\"app\" value=\"" + esc(app_id) + "\"><input type=\"hidden\" name=\"link\" value=\"" + esc(link) + "\"><label for=\"code\">Code from your authenticator app</label><input id=\"code\" name=\"code\" inputmode=\"numeric\" autocomplete=\"one-time-code\" pattern=\"[0-9]{6,8}\" maxlength=\"8\" required autofocus>" + (error.equals("") ? "" : "<p class=\"err\" role=\"alert\">" + esc(error) + "</p>") + "<button type=\"submit\">Continue</button></form>";
        return page(app_name + " needs a second factor", "Enter the code your authenticator app shows for your account.", null, null).replace("</main>", form + "</main>").replace("</style>", "form{display:flex;flex-direction:column;gap:8px}input{font:inherit;padding:8px;border:1px solid var(--line);border-radius:8px;background:var(--card);color:var(--fg)}button{font:inherit;background:var(--accent);color:#fff;border:0;padding:8px 16px;border-radius:8px;cursor:pointer}.err{color:#d64545;margin:0}</style>");
    }

    /**
     * A blank portal title falls back to a default brand string. A null link leaves out the
     * button. Every inserted value is escaped.
     */
    public static String page(String title, String text, String linkText, String link) {
        String brand = ServerStatus.SG("gateway_portal_title").trim();
        if (brand.equals("")) brand = "CrushMFT";
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title><style>:root{color-scheme:light dark;--bg:#f6f7f9;--card:#fff;--fg:#1d2330;--muted:#5c6475;--accent:#f26b1d;--line:#e3e6ec}@media (prefers-color-scheme:dark){:root{--bg:#14171c;--card:#1d2128;--fg:#e8eaee;--muted:#a3aab8;--line:#2c313a}}body{margin:0;background:var(--bg);color:var(--fg);font:16px/1.5 -apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;display:flex;min-height:100vh;align-items:center;justify-content:center}main{background:var(--card);border:1px solid var(--line);border-radius:12px;padding:32px;max-width:440px;margin:16px}h1{font-size:20px;margin:0 0 8px}p{color:var(--muted);margin:0 0 20px}.brand{font-weight:600;color:var(--accent);margin-bottom:16px}a.btn{display:inline-block;background:var(--accent);color:#fff;text-decoration:none;padding:8px 16px;border-radius:8px}</style></head><body><main><div class=\"brand\">" + esc(brand) + "</div><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p>" + ((link == null) ? "" : "<a class=\"btn\" href=\"" + esc(link) + "\">" + esc(linkText) + "</a>") + "</main></body></html>";
    }
}
