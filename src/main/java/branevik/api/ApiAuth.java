package branevik.api;

import com.branevik.client.Common;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Catalog;
import com.branevik.rbac.Current;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Target;

import branevik.handlers.C2FToken;
import branevik.handlers.SessionCrush;
import branevik.licensing.LicenseGate;
import branevik.oauth.OAuthClients;
import branevik.oauth.OAuthResource;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacGate;
import branevik.rbac.RbacServer;
import branevik.rbac.StepUp;
import branevik.rbac.TokenLogin;
import branevik.server.AdminControls;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/** Authentication and authorization of API requests: login, the permission cascade, and the
 *  preparation of the legacy request a command runs with. */
public class ApiAuth {

    /** Log in the caller; a 401 gets an OAuth challenge header when OAuth is enabled. */
    public static void authenticate(ApiHttp http) throws Exception {
        authenticate(http, false);
    }

    /** {@code reference} marks an internal caller: a browser session may then pass without its c2f token. */
    public static void authenticate(ApiHttp http, boolean reference) throws Exception {
        try {
            logIn(http, reference);
        } catch (ApiError e) {
            // Only a 401 is given the OAuth challenge; a 403, such as a missing c2f token, passes
            // unchanged.
            throw e.status == 401 ? challenge(http, e) : e;
        }
    }

    /* Replaces any WWW-Authenticate header of the refusal with the OAuth resource challenge. */
    static ApiError challenge(ApiHttp http, ApiError e) {
        if (!OAuthClients.enabled()) return e;
        String host = http.authority();
        String address = OAuthResource.addressFor(host);
        // An unknown host is recorded, and the refusal keeps its own headers.
        if (address == null) { OAuthResource.unknownHost(host); return e; }
        String authz = http.header("Authorization");
        // The match ignores case; 7 is the length of "Bearer ".
        boolean bearer = authz != null && authz.trim().regionMatches(true, 0, "Bearer ", 0, 7);
        boolean mcp = TokenLogin.requestKinds(http.rawTarget(), http.proxyPrefix())[1];
        /* Drop the challenge headers already on the refusal. */
        for (int x = e.headers.size() - 1; x >= 0; x--) {
            // The index runs downward, so removing an entry shifts only entries already visited.
            if (e.headers.elementAt(x).toString().regionMatches(true, 0, "WWW-Authenticate:", 0, 17)) e.headers.removeElementAt(x);
        }
        return e.header("WWW-Authenticate: "
            + OAuthResource.challenge(address, http.proxyPrefix(), mcp, bearer));
    }

    static void logIn(ApiHttp http, boolean reference) throws Exception {
        String authz = http.header("Authorization");
        if (authz == null || authz.trim().equals("")) {
            SessionCrush s = http.session();
            if (!http.hasSessionCookie() || !real(s)) throw ApiError.unauthenticated("Send an access token: Authorization: Bearer cft_...");
            // Checked before the reference shortcut, so internal callers also obey
            // api_cookie_sessions.
            if (!ApiSettings.cookieSessions())
                throw ApiError.unauthenticated("Browser sessions are turned off for the API (api_cookie_sessions). Use an access token.");
            /* A browser session must prove itself with its c2f token, unless the caller is internal. */
            String c2f = http.header("X-CrushMFT-C2F");
            if (reference) return;
            // A blank or wrong c2f token is a 403, not a 401, so the caller is not told to log in
            // again.
            if (c2f != null && !c2f.trim().equals("") && C2FToken.matches(s, c2f.trim())) return;
            throw ApiError.forbidden("A browser session must send its c2f token in the X-CrushMFT-C2F header.");
        }
        String auth = authz.trim();
        boolean bearer = auth.regionMatches(true, 0, "Bearer ", 0, 7);
        boolean basic = auth.regionMatches(true, 0, "Basic ", 0, 6);
        if (!bearer && !basic) throw ApiError.unauthenticated("Only Bearer (an access token) and Basic credentials are accepted.");
        if (bearer) {
            Properties h = new Properties();
            h.put("AUTHORIZATION", auth);
            // A bearer value that is not shaped like this server's token is refused before any
            // login is tried.
            if (TokenLogin.presented(h) == null) throw ApiError.unauthenticated("The bearer value is not an access token of this server (cft_...).");
        }
        if (basic && !ApiSettings.basicAuth())
            throw ApiError.unauthenticated("Basic credentials are turned off for the API (api_basic_auth). Use an access token.");
        // The login must succeed and leave a named, non-anonymous session.
        if (http.login() && real(http.session())) return;
        throw ApiError.unauthenticated(bearer ? "The access token was refused." : "The user name or password was refused.");
    }

    static boolean real(SessionCrush s) {
        if (s == null || s.user == null || !s.uiBG("user_logged_in")) return false;
        String n = s.uiSG("user_name");
        // An empty name and "anonymous" in any case both count as not logged in.
        return !n.equals("") && !n.equalsIgnoreCase("anonymous");
    }

    /** Who is asking, for the limiter: an OAuth token by its client and issuer, another token by its id,
       a person by their connection and name. */
    public static String limitKey(SessionCrush s) {
        if (s.rbac_token != null) {
            String client = s.rbac_token.getProperty("oauth_client", "");
            // Every token of one OAuth client and issuer shares a limit, e.g. client c1 and issuer
            // i1 give "oauth-api:c1:i1".
            if (!client.equals("")) return "oauth-api:" + client + ":" + s.rbac_token.getProperty("issuer_id", "");
            // A token without an id maps to "token:" and shares that key with every other such
            // token.
            return "token:" + s.rbac_token.getProperty("id", "");
        }
        return "user:" + RbacServer.connOf(s) + "/" + s.uiSG("user_name");
    }

    /** The owner of a request: an OAuth token's grant when it has one, else its client and issuer,
       another token by its id, a person by their connection and name. */
    public static String ownerKey(SessionCrush s) {
        if (s.rbac_token != null) {
            String client = s.rbac_token.getProperty("oauth_client", "");
            String grant = s.rbac_token.getProperty("oauth_grant", "");
            // A grant counts only together with a client; a grant alone falls through to the token
            // id.
            if (!client.equals("") && !grant.equals("")) return "oauth-conn:" + grant;
            if (!client.equals("")) return "oauth-client:" + client + ":" + s.rbac_token.getProperty("issuer_id", "");
            return "token:" + s.rbac_token.getProperty("id", "");
        }
        return "user:" + RbacServer.connOf(s) + "/" + s.uiSG("user_name");
    }

    /* ------------------------------------------------------------------ the operation's catalog row */

    /** The catalog row behind an operation's first legacy command, or null. */
    static Catalog.Command row(ApiOperation op) {
        if (op.legacy.length == 0) return null;
        Catalog c = Catalog.get();
        if (c.error != null) return null;
        String l = op.legacy[0];
        // 12 is the length of "adminAction:", so "adminAction:x" looks up admin action x.
        return l.startsWith("adminAction:") ? c.adminAction(l.substring(12)) : c.command(l);
    }

    /* ------------------------------------------------------------------ what kind of thing it is */

    /** Whether an operation is administrative: a native one when it names a permission, otherwise by its
       catalog row's permission and implementation kind. */
    public static boolean adminOperation(ApiOperation op) {
        // A native operation is administrative exactly when it names a permission.
        if (op.kind.equals("native")) return !op.permission.equals("");
        Catalog.Command row = row(op);
        if (row == null) return true;                              // no row: treated as administrative
        String k = row.implKind();
        String perm = row.firstPermission() == null ? "" : row.firstPermission();
        // A self.* or open permission makes the command non-administrative whatever its
        // implementation kind.
        if (perm.startsWith("self.") || perm.equals("open")) return false;
        return !k.equals("open") && !k.equals("session") && !k.equals("existing");
    }

    /** Tier 0 is equal to full control of the server. */
    static boolean tier0(ApiOperation op) {
        Catalog c = Catalog.get();
        if (c.error != null) return true;                          // no catalog: assume the worst
        // An operation's own permission decides its tier ahead of its catalog row; with no row it
        // is not tier 0.
        if (!op.permission.equals("")) return "0".equals(c.tier(op.permission));
        Catalog.Command row = row(op);
        return row != null && "0".equals(row.tier);
    }

    /* ------------------------------------------------------------------ the cascade */

    /* The caller's address must match one of the server's admin_ips entries. */
    static void adminIps(ApiRequest rq) throws ApiError {
        String ip = rq.http.remoteIp();
        // An empty admin_ips list, or one of blank entries only, refuses every address.
        String[] list = ApiSettings.adminIps().split(",");
        for (int x = 0; x < list.length; x++) {
            if (!list[x].trim().equals("") && Common.do_search(list[x].trim(), ip, false, 0)) return;
        }
        throw ApiError.forbidden("This address is not one of the server's admin addresses (admin_ips).");
    }

    /** The target an operation names through its own parameters. */
    public static Target target(ApiRequest rq) {
        String t = rq.op.target;
        if (t.startsWith("user:")) return Target.user(rq.str("group", ""), rq.str("username", ""));
        if (t.startsWith("job:")) return Target.job(rq.str("name", ""));
        return Target.none();
    }

    /** The cascade ({@link #decide0}), then the step-up check for a native operation's permission. */
    public static void decide(ApiRequest rq) throws ApiError {
        decide0(rq);
        if (rq.op.kind.equals("native") && !rq.op.permission.equals("")) {
            // A user name is passed only for user targets.
            stepUp(StepUp.checkPermission(rq.session, rq.op.permission,
                    rq.op.target.startsWith("user:") ? rq.str("username", "") : null, "api"));
        }
    }

    /** A step-up answer with a kind becomes a 403: a challenge carries what it needs, anything else is a refusal. */
    static void stepUp(StepUp.Answer answer) throws ApiError {
        if (answer == null || answer.kind == null) return;
        if (answer.kind.equals("challenge")) {
            // A negative level is clamped to the first factor.
            throw new ApiError(403, "step_up_required", answer.message)
                .with("max_age", answer.need.maxAge)
                .with("factor", StepUp.FACTORS[Math.max(0, answer.need.level)])
                .with("area", answer.need.label);
        }
        throw new ApiError(403, "step_up_refused", answer.message);
    }

    static void decide0(ApiRequest rq) throws ApiError {
        SessionCrush s = rq.session;
        ApiOperation op = rq.op;
        Principal p = Principal.forSession(s);
        rq.principal = p;
        boolean admin = adminOperation(op);
        if (admin && Common.dmz_mode) throw ApiError.forbidden("A DMZ is administered through its internal server, not directly.");
        // The DMZ refusal comes before the address check.
        if (admin) adminIps(rq);
        /* A token never reaches an operation closed to tokens or a tier-0 one; checked before the
           administrator shortcut. */
        if (p.token != null && (op.token.equals("never") || tier0(op))) {
            // The tier-0 message takes precedence when an operation is both closed to tokens and
            // tier 0.
            if (tier0(op)) throw new ApiError(403, "tier0",
                "This operation is equal to full control of the server. No token may use it; it needs an administrator's own login.");
            throw ApiError.forbidden("No token may use this operation; it needs a person's own login.");
        }
        // Only a root login without a token skips the remaining checks; a root token still goes
        // through the tier-0 and RBAC checks.
        if (p.token == null && p.isRoot()) return;               // an administrator's own login
        if (tier0(op)) throw new ApiError(403, "tier0",
            "This operation is equal to full control of the server: only the Administrator role.");
        // RBAC sessions end here, so the legacy-flag checks below apply only to sessions outside
        // the gate.
        if (RbacGate.appliesTo(s)) {
            /* A native operation's permission is checked against the target its parameters name. */
            if (op.kind.equals("native") && !op.permission.equals("")) {
                Decision d = Authz.can(p, op.permission, target(rq));
                if (!d.allowed) throw ApiError.forbidden(d.reason).with("permission", op.permission);
            }
            // Only the exact string "true" marks a token read-only.
            if (p.token != null && p.token.getProperty("read_only", "false").equals("true") && !op.readOnly) throw readOnly(rq);
            return;
        }
        if (!admin) return;
        if (op.kind.equals("own")) return;
        if (p.hasLegacyAdminFlags()) {
            throw new ApiError(403, "legacy_account",
                "This account holds legacy admin flags, which the API does not act on. Convert the account to roles (Preferences, Access Roles), or issue an access token for it and call the API with the token.");
        }
        throw ApiError.forbidden("This operation needs admin rights the account does not hold.");
    }

    /** A gate refusal sorted into the API's refusal classes. */
    static ApiError refusal(ApiRequest rq, String reason) {
        String r = reason == null ? "" : reason;
        // These match the gate's reason wording; different wording there falls through to a plain
        // 403.
        if (r.indexOf("not open to role-based access yet") >= 0 || r.indexOf("is not in the RBAC catalog") >= 0) {
            return new ApiError(403, "not_open_yet",
                "The command behind this operation is not switched on for roles and tokens yet. An administrator's own login can use it.");
        }
        if (r.indexOf("tier 0") >= 0) {
            return new ApiError(403, "tier0",
                "This operation is equal to full control of the server: only the Administrator role.");
        }
        if (r.indexOf("read-only") >= 0) return readOnly(rq);
        // A reason starting "no such" means the named thing does not exist, so it maps to 404.
        if (r.startsWith("no such")) return ApiError.notFound("Nothing by that name is visible to this caller.");
        /* A caller who may not even see the named user or job gets a 404, so the refusal does not confirm
           that the name exists. */
        Target t = target(rq);
        if ((rq.op.target.startsWith("user:") || rq.op.target.startsWith("job:"))
            && !t.isNone() && rq.principal != null) {
            String see = rq.op.target.startsWith("user:") ? "users.user.view" : "jobs.job.list";
            if (!Authz.can(rq.principal, see, t).allowed) return ApiError.notFound("Nothing by that name is visible to this caller.");
        }
        return ApiError.forbidden(r);
    }

    static ApiError readOnly(ApiRequest rq) {
        ApiError e = new ApiError(403, "read_only_token", "The token is read-only and this operation changes something.");
        Properties t = rq.principal == null ? null : rq.principal.token;
        // The insufficient-scope header is added only for OAuth tokens, while OAuth is enabled and
        // the HTTP request is at hand.
        if (t != null && !t.getProperty("oauth_client", "").equals("") && rq.http != null && OAuthClients.enabled()) {
            String address = OAuthResource.addressFor(rq.http.authority());
            if (address == null) return e;
            boolean mcp = TokenLogin.requestKinds(rq.http.rawTarget(), rq.http.proxyPrefix())[1];
            return e.header("WWW-Authenticate: " + OAuthResource.insufficientScope(address, rq.http.proxyPrefix(), mcp));
        }
        return e;
    }

    /* ------------------------------------------------------------------ around the call */

    /** The state around one command call; {@link #close} restores the actor that was bound before. */
    public static class Call {
        public String site = "";
        Actor prior = null;
        boolean bound = false;

        public void close() {
            if (bound) Current.restore(prior);
            // Clearing the flag makes a second close a no-op instead of restoring again.
            bound = false;
        }
    }

    /** Run the gates over a finished legacy request (license, RBAC, step-up, server group, role check)
       and bind the actor for the call. Throws the mapped refusal. */
    public static Call open(ApiRequest rq, Properties lr, String command) throws ApiError {
        SessionCrush s = rq.session;
        // Set before the checks, so the gates and the string check see the command.
        lr.put("command", command);
        /* The legacy request carries only strings, apart from calling_user. */
        Enumeration keys = lr.keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            // Properties.getProperty returns null for a value that is not a String, so any other
            // object would read as missing to the gates below; calling_user is the one exception
            // allowed.
            if (!(lr.get(k) instanceof String) && !k.equals("calling_user"))
                throw new IllegalStateException("the legacy request of " + rq.op.id + " carries an object under " + k);
        }
        // The license is checked before RBAC, so an unlicensed command is refused whatever the
        // caller's roles.
        String license_refusal = LicenseGate.refusal(command, lr.getProperty("action", ""));
        if (license_refusal != null) throw ApiError.forbidden(license_refusal);
        RbacGate.Result r = RbacGate.gate(s, lr);
        // A null result means the gate does not apply; the call then binds a null actor.
        if (r != null && r.refused) throw refusal(rq, r.reason);
        stepUp(StepUp.check(s, lr,
            r != null && r.site != null ? r.site : s.SG("site"), r != null, "api"));
        Call call = new Call();
        call.site = r != null && r.site != null ? r.site : s.SG("site");
        /* The server group the command acts in, and the admin group of the session. */
        if (call.site.indexOf("(CONNECT)") < 0) {
            try {
                lr.put("serverGroup_original", lr.getProperty("serverGroup", ""));
                // Any failure in this block, including a server item with no linkedServer, ends as
                // a 403 rather than running the command with a partial group.
                String linkedServer = s.server_item.getProperty("linkedServer");
                // The part after the last @ of the user name; a name with no @ is used whole.
                if (linkedServer.equals("@AutoDomain")) linkedServer = s.uiSG("user_name").substring(s.uiSG("user_name").lastIndexOf("@") + 1);
                lr.put("serverGroup", linkedServer);
                // The backup holds the linked server just written, while serverGroup_original
                // holds what the caller sent.
                lr.put("serverGroup_backup", lr.getProperty("serverGroup", ""));
                String groupName = s.getAdminGroupName(lr);
                s.put("admin_group_name", groupName);
                // For a comma list such as ",g1,g2" this keeps "g1". A name whose only comma is
                // its first character throws here, which the catch turns into a 403.
                if (call.site.indexOf("(USER_ADMIN)") >= 0 && groupName.indexOf(",") >= 0) lr.put("admin_group_name", groupName.substring(1, groupName.indexOf(",", 1)));
                else if (call.site.indexOf("(USER_ADMIN)") >= 0) lr.put("admin_group_name", groupName);
            } catch (Exception e) {
                throw ApiError.forbidden("The caller's admin group could not be worked out.");
            }
        }
        /* The server's own role check for the command (or admin action) that will run; a temporary ban
           is checked as a ban. Own verbs are not role-checked here. */
        String checked = command.equals("adminAction") ? lr.getProperty("action", "") : command;
        if (checked.equals("temporaryBan")) checked = "ban";
        if (adminOperation(rq.op) && !rq.op.kind.equals("own")
            && !AdminControls.checkRole(checked, call.site, s.user_info)) {
            throw ApiError.forbidden("The server's own check for " + command + " refused the caller (role, or admin address).");
        }
        // The actor bound before is kept so close can put it back.
        call.prior = Current.bind(r == null ? null : r.actor);
        call.bound = true;
        return call;
    }

    /* ------------------------------------------------------------------ the parameters, named back into wire keys */

    /** Percent-encodes the UTF-8 bytes of a string, leaving letters, digits and - _ . ~ as they are. */
    public static String enc(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int x = 0; x < b.length; x++) {
            // The mask makes bytes above 127 unsigned, e.g. "é" becomes "%C3%A9" and a space
            // "%20".
            int c = b[x] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') sb.append((char) c);
            else sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xf));
        }
        return sb.toString();
    }

    /** The legacy request for an operation: every supplied parameter under its legacy name (URL-encoded
       where the parameter asks for it), plus an empty {@code instance}. */
    public static Properties legacyRequest(ApiRequest rq) {
        Properties lr = new Properties();
        for (int x = 0; x < rq.op.params.size(); x++) {
            ApiOperation.Param p = (ApiOperation.Param) rq.op.params.elementAt(x);
            // A parameter with no legacy name, or not supplied, is left out rather than sent
            // empty.
            if (p.legacy.equals("") || !rq.has(p.name)) continue;
            String v = rq.str(p.name);
            lr.put(p.legacy, p.enc.equals("url") ? enc(v) : v);
        }
        // Written last, so instance is always empty even when a parameter maps to it.
        lr.put("instance", "");
        return lr;
    }
}
