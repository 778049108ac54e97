package branevik.rbac;

import com.branevik.rbac.Decision;
import com.branevik.rbac.TokenCodec;

import branevik.api.ApiRouter;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;

import java.util.Properties;

/** The decisions behind logging in with a token, and behind a token riding
    an ordinary session. */
public class TokenLogin {

    /** The Bearer token a request carried, or null when it carried none.
        A token that does not parse is not returned as one. */
    public static String presented(Properties headerLookup) {
        String auth = headerLookup == null ? "" : headerLookup.getProperty("AUTHORIZATION", "").trim();
        // At least one character must follow "Bearer ", which is matched without regard to case.
        if (auth.length() < 8 || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = auth.substring(7).trim();
        return TokenCodec.parse(t) == null ? null : t;
    }

    /** The account fields a token is bound to. */
    static final String[] BASIS_KEYS = {"user_id", "rbac_roles", "rbac_exclude", "rbac_scope_users", "rbac_scope_jobs", "rbac_scope_storage", "rbac_inherit", "site", "admin_group_name", "allowed_config", "max_logins", "account_expire", "allowed_protocols"};

    /**
     * Fields are written in BASIS_KEYS order, missing ones as empty, so two equal strings mean
     * every bound field is equal. A null account gives null.
     */
    static String basis(Properties user) {
        if (user == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < BASIS_KEYS.length; x++) sb.append(BASIS_KEYS[x]).append('=').append(user.getProperty(BASIS_KEYS[x], "")).append('\n');
        return sb.toString();
    }

    // the token's id, or "?" when the token does not parse
    static String idOf(String token) {
        String[] parts = TokenCodec.parse(token);
        return parts == null ? "?" : parts[0];
    }

    /** The account a token was issued by, or null when it no longer exists. */
    static Properties issuer(Properties t) {
        return UserTools.ut.getUser(t.getProperty("issuer_group", ""), t.getProperty("issuer_name", ""), true);
    }

    /** Is this request claiming an API endpoint (REST or MCP), and is it the
        MCP endpoint specifically?  Decided from the request target alone.
        Everything that is not an API request answers false, false. */
    public static boolean[] requestKinds(String rawTarget, String proxyPrefix) {
        String target = rawTarget == null ? "" : rawTarget;
        boolean api = ApiRouter.matches(target, proxyPrefix);
        if (!api) return new boolean[] {false, false};
        String path = target;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        // The prefix is stripped only when the path does not already match without it. With a
        // prefix of /proxy/, "/proxy/WebInterface/api/v1/mcp" becomes "/WebInterface/api/v1/mcp".
        // A prefix of "/" alone is left in place.
        if (proxyPrefix != null && proxyPrefix.length() > 1 && path.startsWith(proxyPrefix) && !ApiRouter.matches(path, null)) path = "/" + path.substring(proxyPrefix.length());
        String mcp = "/WebInterface/api/v1/mcp";
        // The query was cut off above, so "/WebInterface/api/v1/mcp?x=1" also counts as MCP.
        return new boolean[] {true, path.equals(mcp) || path.equals(mcp + "/")};
    }

    /** The reason this token may not be used on the request it arrived on, or
        null when it may.

        A token minted without a resource, or for "server", is never refused
        here.  A token minted for "api" may be used only on an API request, and
        one minted for "mcp" only on the MCP endpoint. */
    public static String resourceRefusal(Properties t, boolean apiRequest, boolean mcpRequest) {
        if (t == null) return "unknown token";
        String kind = t.getProperty("oauth_resource_kind", "");
        if (kind.equals("") || kind.equals("server")) return null;
        if (kind.equals("api")) {
            if (apiRequest) return null;
            return "the token is for the API only";
        }
        if (kind.equals("mcp")) {
            if (mcpRequest) return null;
            return "the token is for the MCP endpoint only";
        }
        // not a kind this server understands: the safe answer is "no" at every door
        return "the token names a resource this server does not know";
    }

    /** Validates the token a login presents against its issuing account and
        the request it arrived on.  Returns the token's record, or throws with
        the reason it was refused (which is also written to the audit log).

        apiRequest / mcpRequest say whether the request is claiming an API
        endpoint (REST or MCP) and whether it is the MCP one. */
    public static Properties check(SessionCrush s, String token, boolean apiRequest, boolean mcpRequest) throws Exception {
        RbacServer.init();
        String ip = s.uiSG("user_ip");
        Properties t = null;
        // The token may not parse, so the audit entry names it through idOf, which gives "?" in
        // that case.
        try { t = TokenStore.validate(token, ip); }
        catch (Exception e) {
            AuditLog.write("token.refused", "token " + idOf(token), "", "", "refused", e.getMessage(), ip);
            throw e;
        }
        String conn = t.getProperty("issuer_group", "");
        String here = RbacServer.connOf(s);
        String why = null;
        // The first failing test sets why and the tests after it are skipped. The issuer is looked
        // up only when the connection group matches.
        if (!conn.equals(here)) why = "the token is for the " + conn + " connection group; this port serves " + here;
        Properties issuer = why == null ? issuer(t) : null;
        if (why == null && issuer == null) why = "its issuer " + conn + "/" + t.getProperty("issuer_name", "") + " no longer exists";
        // the same name with another user_id is a different account
        if (why == null && !issuer.getProperty("user_id", "").equals(t.getProperty("issuer_id", ""))) why = "the account " + conn + "/" + t.getProperty("issuer_name", "") + " is not the one that issued it";
        if (why == null) why = resourceRefusal(t, apiRequest, mcpRequest);
        if (why != null) {
            AuditLog.write("token.refused", "token " + t.getProperty("id", ""), "", "", "refused", why, ip);
            throw new Exception(why);
        }
        return t;
    }

    /** Does a freshly established session belong to the account the token
        acts as? Guards against a token acting in a session opened with someone
        else's account. Returns the reason when it does not, else records the
        issuer's basis on the session and returns null. */
    public static String started(SessionCrush s, Properties t) {
        // The account is matched by user_id, so a recreated account with the same name does not
        // pass.
        if (s.user == null || !s.user.getProperty("user_id", "").equals(t.getProperty("issuer_id", "")))
            return "the login did not reach the issuing account";
        if (!RbacServer.connOf(s).equals(t.getProperty("issuer_group", "")))
            return "the login landed in another connection group";
        // This snapshot is what recheck compares against. A vanished issuer stores null, which no
        // later basis equals, so every recheck refuses.
        s.rbac_token_basis = basis(issuer(t));
        return null;
    }

    /** Rechecks a token session on a later request, using the session's own
        address. Returns the reason to refuse, or null. */
    public static String recheck(SessionCrush s, String presented, boolean apiRequest, boolean mcpRequest) {
        return recheck(s, presented, apiRequest, mcpRequest, s.uiSG("user_ip"));
    }

    /** The same, with the address the request came from; the session's
        address is used when that is null or empty. */
    public static String recheck(SessionCrush s, String presented, boolean apiRequest, boolean mcpRequest, String request_ip) {
        Properties t = s.rbac_token;
        // Non-token sessions pass untouched.
        if (t == null) return null; // not a token session
        if (presented == null) return "a token session needs its token on every request";
        // a session holds one token, a request must carry that one
        if (!idOf(presented).equals(t.getProperty("id", ""))) return "another token";
        try { TokenStore.validate(presented, request_ip == null || request_ip.equals("") ? s.uiSG("user_ip") : request_ip); }
        catch (Exception e) { return e.getMessage() == null ? "the token did not validate" : e.getMessage(); }
        // the same test as at login
        String where = resourceRefusal(t, apiRequest, mcpRequest);
        if (where != null) return where;
        // when the issuing account no longer matches what the session started with, stop
        String basis = basis(issuer(t));
        // A change to any BASIS_KEYS field of the issuer, or its removal, ends the session's use
        // of the token.
        if (basis != null && basis.equals(s.rbac_token_basis)) return null;
        return "the issuing account changed";
    }

    /** Data-plane check for a token session: the file permission for the
        action, and the token's vfs_protocols, vfs_paths, read_only and
        vfs_privs. Returns the deny reason, or null when the action may
        proceed. Returns null when the session is not a token session.

        `dir` is the path the action runs on; `command` is the FTP verb. */
    public static String dataPlane(SessionCrush s, String dir, String command) {
        Properties t = s == null ? null : s.rbac_token;
        if (t == null) return null;
        // the file commands a token may take at all are the ones files.* names;
        // anything else is refused
        String perm = filesPermissionOf(command);
        // Refused even when the token sets no vfs limits, since only verbs privilegeOf maps are
        // file actions.
        if (perm == null) return command + " is not a file action a token may take";
        Decision grant = Authz.can(Principal.forSession(s), perm, null);
        if (!grant.allowed) return grant.reason;
        // the protocol the session came in on
        String protocols = t.getProperty("vfs_protocols", "").trim().toLowerCase();
        // Empty means any protocol. The list is comma-separated and compared case-insensitively.
        if (!protocols.equals("")) {
            String proto = s.uiSG("user_protocol").toLowerCase();
            boolean ok = false;
            String[] list = protocols.split(",");
            for (int x = 0; x < list.length && !ok; x++) ok = list[x].trim().equals(proto);
            if (!ok) return "protocol " + proto + " is not one of the token's (" + protocols + ")";
        }
        String paths = t.getProperty("vfs_paths", "").trim();
        // A null dir skips the folder test.
        if (!paths.equals("") && dir != null) {
            String d = dir;
            // Both sides get slashes at each end so a folder matches only whole segments. With
            // vfs_paths "/in;out", "/out/x.txt" becomes "/OUT/X.TXT/" and passes under "/OUT/",
            // while "/inbox" becomes "/INBOX/" and fails under "/IN/".
            if (!d.startsWith("/")) d = "/" + d;
            if (!d.endsWith("/")) d = d + "/";
            boolean ok = false;
            String[] list = paths.split(";");
            for (int x = 0; x < list.length && !ok; x++) {
                String p = list[x].trim();
                // Blank entries are skipped. A value made only of separators, such as ";", allows
                // no folder.
                if (p.equals("")) continue;
                if (!p.startsWith("/")) p = "/" + p;
                if (!p.endsWith("/")) p = p + "/";
                ok = d.toUpperCase().startsWith(p.toUpperCase());
            }
            if (!ok) return dir + " is outside the token's folders (" + paths + ")";
        }
        // A read-only token may take only read and view verbs.
        if (t.getProperty("read_only", "false").equals("true")) {
            String need = privilegeOf(command);
            if (need == null || (!need.equals("read") && !need.equals("view"))) return command + " changes files, and the token is read-only";
        }
        // every file action names exactly one privilege and the token must
        // hold it; an action nobody mapped is refused
        String privs = t.getProperty("vfs_privs", "").trim().toLowerCase();
        if (!privs.equals("")) {
            String need = privilegeOf(command);
            if (need == null) return command + " is not a file action a token with vfs_privs may take";
            // vfs_privs is searched for the bracketed name. "(read)(view)" refuses STOR, which
            // needs (write).
            if (privs.indexOf("(" + need + ")") < 0) return command + " needs (" + need + "), which the token does not carry";
        }
        return null;
    }

    /** The files.* permission for an FTP verb's action, or null when it names
        no file action. */
    static String filesPermissionOf(String command) {
        String p = privilegeOf(command);
        if (p == null) return null;
        if (p.equals("read")) return "files.read";
        if (p.equals("write")) return "files.write";
        if (p.equals("view")) return "files.list";
        // Files and directories are both deleted under files.delete, and view verbs map to
        // files.list.
        if (p.equals("delete") || p.equals("deletedir")) return "files.delete";
        if (p.equals("makedir")) return "files.makedir";
        if (p.equals("rename")) return "files.rename";
        return null;
    }

    /** The privilege an FTP verb needs (one of read, write, view, delete,
        deletedir, makedir, rename), or null when it names no file action. */
    static String privilegeOf(String command) {
        // Verbs are matched without regard to case, and null names no action. CWD, STAT, SIZE and
        // MDTM count as view, and both halves of a rename need rename.
        String c = command == null ? "" : command.toUpperCase();
        if (c.equals("RETR")) return "read";
        if (c.equals("STOR") || c.equals("APPE") || c.equals("STOU")) return "write";
        if (c.equals("LIST") || c.equals("NLST") || c.equals("MLSD") || c.equals("MLST") || c.equals("STAT") || c.equals("SIZE") || c.equals("MDTM") || c.equals("CWD")) return "view";
        if (c.equals("DELE")) return "delete";
        if (c.equals("RMD") || c.equals("XRMD")) return "deletedir";
        if (c.equals("MKD") || c.equals("XMKD")) return "makedir";
        if (c.equals("RNFR") || c.equals("RNTO")) return "rename";
        return null;
    }
}
