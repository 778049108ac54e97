/*
 * Maps operation ids to handlers in one static table and runs the matching handler for each API
 * request. The static block fills the table with the handlers written here, then has each larger
 * area class add its own. run first lets ApiProposals claim the request, then looks up the handler
 * by the operation's id. Most handlers follow one path: build a legacy request Properties, open an
 * ApiAuth.Call, call an AdminControls or RbacCommands function with the call's site, mask secrets,
 * map the answer to JSON, and close the call in a finally block. The shared helpers check names
 * and the connection group and page results behind base64url cursors.
 */
package branevik.api;

import com.branevik.rbac.Catalog;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.SessionCrush;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacCommands;
import branevik.rbac.RbacGate;
import branevik.rbac.RbacServer;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** The API's operation handlers, by operation id. The larger areas register
    theirs from their own classes. */
public class ApiOps {
    /**
     * The one callback every operation supplies; it returns the response body and reports failures
     * by throwing, usually an ApiError carrying the status.
     */
    public interface Handler {
        Object run(ApiRequest rq) throws Exception;
    }

    /**
     * Operation id to Handler, filled by the static block while the class initializes. A second
     * put under the same id replaces the first.
     */
    static final Hashtable handlers = new Hashtable();

    /**
     * Copies the keys into a new Vector so callers can keep it while the table changes; the order
     * is the Hashtable's own enumeration order, not sorted.
     */
    public static Vector ids() {
        Vector v = new Vector();
        Enumeration e = handlers.keys();
        while (e.hasMoreElements()) v.addElement(e.nextElement());
        return v;
    }

    public static Object run(ApiRequest rq) throws Exception {
        // The proposal check comes before the lookup, so an intercepted request never reaches its
        // handler, even when its id has no handler registered.
        if (ApiProposals.intercepts(rq)) return ApiProposals.propose(rq);
        Handler h = (Handler) handlers.get(rq.op.id);
        // An id with no handler answers 501 rather than 404, because the operation itself is known
        // to the router.
        if (h == null) throw new ApiError(501, "not_implemented", "This server does not have this operation yet.");
        return h.run(rq);
    }

    /** A root caller that did not authenticate with an access token. */
    static boolean root(ApiRequest rq) {
        // All three must hold, so a root account that came in with an access token is not treated
        // as root anywhere root() is checked.
        return rq.principal != null && rq.principal.token == null && rq.principal.isRoot();
    }

    /** A name that is one path component: not empty, at most 255 characters,
        no separators, no dot names, no control characters. */
    static String name(String v, String what) throws ApiError {
        // The length is counted in UTF-16 chars, so a 255-character name passes and a
        // 256-character one is refused before any other check runs.
        if (v == null || v.equals("") || v.length() > 255)
            throw ApiError.badRequest("The " + what + " is empty or longer than 255 characters.");
        // Only the exact names "." and ".." are refused, so "..." or ".hidden" pass; any forward
        // or back slash fails, so "a/b" is refused here.
        if (v.equals(".") || v.equals("..") || v.indexOf('/') >= 0 || v.indexOf('\\') >= 0)
            throw ApiError.badRequest("The " + what + " is not a name.");
        // Chars below 0x20 and 0x7f count as control characters; every other char, including
        // non-ASCII ones, is allowed.
        for (int x = 0; x < v.length(); x++)
            if (v.charAt(x) < 0x20 || v.charAt(x) == 0x7f)
                throw ApiError.badRequest("The " + what + " has a control character in it.");
        return v;
    }
    /** The group= argument. Root may name any configured connection group;
        everyone else must name the one they log in through. */
    static String group(ApiRequest rq) throws ApiError {
        // The name is checked before any group lookup, so a malformed group= is a 400 even for a
        // caller who could not use that group.
        String g = name(rq.str("group"), "connection group");
        String here = RbacServer.connOf(rq.session);
        if (root(rq)) {
            // A group that is not configured is not found.
            Vector all = ServerStatus.VG("server_groups");
            // Starting from the caller's own group lets root name it even when server_groups does
            // not list it; the loop stops at the first match and copes with a null list.
            boolean found = g.equals(here);
            for (int x = 0; all != null && x < all.size() && !found; x++)
                found = g.equals(all.elementAt(x).toString());
            if (!found) throw ApiError.notFound("There is no user connection group " + g + ".");
            return g;
        }
        // A non-root caller who names any other group gets 403 whether or not that group exists,
        // so group names are not confirmed to them.
        if (!g.equals(here))
            throw ApiError.forbidden("This caller works in the connection group it logs in through (" + here + ").");
        return g;
    }

    /** Case-insensitive order, with ties broken case-sensitively so the
        order is total. */
    static final java.util.Comparator NAMES = new java.util.Comparator() {
        // Compares toString() values. For "Bob" and "bob" the case-blind result is 0, so compareTo
        // decides: 'B' (66) is below 'b' (98), so "Bob" sorts first. The result is 0 only for
        // identical strings.
        public int compare(Object a, Object b) {
            int c = a.toString().compareToIgnoreCase(b.toString());
            return c != 0 ? c : a.toString().compareTo(b.toString());
        }
    };
    /** The status values served by default; the history keys may also be
        asked for. */
    static final String STATUS_KEYS = "version_info_str,sub_version_info_str,hostname,server_start_time,"
        + "current_datetime_millis,health_overall,health_replication,health_serverbeat,health_job_engine,"
        + "allow_logins,concurrent_users,connected_unique_ips,logged_in_users,users_connected,max_users,"
        + "total_logins,successful_logins,failed_logins,current_upload_speed,current_download_speed,"
        + "incoming_transfers_count,outgoing_transfers_count,total_server_bytes_sent,total_server_bytes_received,"
        + "ram_max,ram_free,ram_used,ram_used_percent,server_cpu,os_cpu,open_files,max_open_files,"
        + "used_threads,max_threads,thread_pool_available,thread_pool_busy,running_event_threads,"
        + "update_available,update_available_version,restart_when_idle,shutdown_when_idle,update_when_idle,"
        + "dmz_mode,replicated_servers_count,last_login_date_time,last_login_user,last_login_ip";
    /**
     * These keys are not in the default list, so server.status.get returns them only when keys=
     * names them.
     */
    static final String STATUS_HISTORY_KEYS = "server_cpu_history,os_cpu_history,ram_free_history,"
        + "gc_time_history,open_files_history,logged_in_users_history,connected_unique_ips_history,"
        + "current_upload_speed_history,current_download_speed_history,"
        + "incoming_transfers_history,outgoing_transfers_history";

    /**
     * The UTF-8 bytes of the key, base64url without padding; the offset "12" becomes "MTI".
     */
    static String cursorOf(String key) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    /** The cursor is a base64url-encoded key; one that does not decode is a
        bad request. */
    static String cursorKey(ApiRequest rq) throws ApiError {
        // No cursor gives null, which both pagers read as "start at the first item".
        if (!rq.has("cursor")) return null;
        try {
            // A value the decoder rejects becomes the 400 below rather than a 500.
            return new String(java.util.Base64.getUrlDecoder().decode(rq.str("cursor")),
                java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { throw ApiError.badRequest("The cursor is not one this server gave out."); }
    }
    /** One page of names, in NAMES order, after the cursor, at most limit
        of them; next_cursor is the last name on the page while more remain. */
    static JSONObject pageOfNames(ApiRequest rq, Vector names, String field) throws ApiError {
        // Sorts a copy, so the caller's Vector keeps its order.
        Vector sorted = new Vector(names);
        Collections.sort(sorted, NAMES);
        // The cursor holds the last name of the previous page, not a position in the list.
        String after = cursorKey(rq);
        // Defaults to 100. With a limit of 0 or less, the first name still left sets more while
        // last stays null, so the page is empty and next_cursor is null.
        int limit = rq.integer("limit", 100);
        JSONArray items = new JSONArray();
        String last = null; boolean more = false;
        for (int x = 0; x < sorted.size(); x++) {
            String n = sorted.elementAt(x).toString();
            // Skips every name at or before the cursor under NAMES. If that name was deleted
            // between requests, paging still resumes at the next name after it.
            if (after != null && NAMES.compare(n, after) <= 0) continue;
            // More remain only when one name beyond the limit is found. For names a, b, c and
            // limit 2 the page holds a and b, c sets more, and next_cursor encodes "b".
            if (items.size() >= limit) { more = true; break; }
            JSONObject o = new JSONObject();
            o.put(field, n);
            items.add(o);
            last = n;
        }
        JSONObject out = new JSONObject();
        out.put("items", items);
        // A page that ends exactly at the last name gets a null cursor, so clients stop without
        // asking for an empty extra page.
        out.put("next_cursor", more && last != null ? cursorOf(last) : null);
        return out;
    }
    /** One page of already-built objects; the cursor encodes the position in
        the list, and one that does not parse is a bad request. */
    static JSONObject pageOfObjects(ApiRequest rq, JSONArray all) throws ApiError {
        // The cursor here is a decimal offset run through cursorOf, so it only works with this
        // pager and not with pageOfNames.
        int from = 0;
        String c = cursorKey(rq);
        if (c != null) {
            // A decoded cursor that is not an integer is refused; a negative one is clamped to 0
            // below.
            try { from = Integer.parseInt(c); } catch (Exception e) { throw ApiError.badRequest("The cursor is not one this server gave out."); }
            if (from < 0) from = 0;
        }
        int limit = rq.integer("limit", 100);
        JSONArray items = new JSONArray();
        // For 250 items, limit 100 and offset 100, this copies items 100 to 199. An offset past
        // the end copies nothing.
        for (int x = from; x < all.size() && items.size() < limit; x++) items.add(all.get(x));
        JSONObject out = new JSONObject();
        out.put("items", items);
        // In that example 100 + 100 < 250, so next_cursor is cursorOf("200"). An offset counts
        // positions in the list built for this request, so items added or removed in between shift
        // later pages.
        out.put("next_cursor", from + items.size() < all.size() ? cursorOf(String.valueOf(from + items.size())) : null);
        return out;
    }

    /** Runs an RBAC command as the caller and turns its failures into API
        errors. */
    static Object own(ApiRequest rq, String command, Properties lr) throws Exception {
        // The call is opened before the command runs and closed in the finally block on every
        // path, including the error translations below.
        ApiAuth.Call call = ApiAuth.open(rq, lr, command);
        try {
            Object o = RbacCommands.result(command, lr, rq.session);
            // A null result is read as a command this server lacks, so the answer is 501 rather
            // than an empty body.
            if (o == null) throw new ApiError(501, "not_implemented", "This server does not have " + command + ".");
            return o;
        } catch (RbacCommands.Denied d) {
            // A refusal names the missing permission; an empty permission string is sent as null
            // so clients do not see a blank name.
            throw ApiAuth.refusal(rq, d.getMessage())
                .with("permission", d.permission.equals("") ? null : d.permission);
        } catch (ApiError e) {
            // An ApiError already carries the intended status, so it is rethrown as is; the
            // generic clause below would otherwise turn it into a 400.
            throw e;
        } catch (Exception e) {
            // Messages starting "no such" become 404 and all others 400, both passed through
            // ApiJson.clean. A null message falls back to toString().
            String m = e.getMessage() == null ? e.toString() : e.getMessage();
            if (m.startsWith("no such")) throw ApiError.notFound(ApiJson.clean(m));
            throw ApiError.badRequest(ApiJson.clean(m));
        } finally { call.close(); }
    }
    /**
     * Any other type, null included, gives a new empty Properties, so callers can read from the
     * result without a null check.
     */
    static Properties props(Object o) { return o instanceof Properties ? (Properties) o : new Properties(); }
    /**
     * Same fallback as props: a non-Vector or null value gives a new empty Vector, which callers
     * can iterate safely.
     */
    static Vector vector(Object o) { return o instanceof Vector ? (Vector) o : new Vector(); }

    /** Reads one user through getUser, stored or flattened (effective), with
        secrets masked. */
    static Properties userItems(ApiRequest rq, String group, String username,
            boolean effective) throws Exception {
        // The legacy getUser request: the user name is encoded with ApiAuth.enc, and flatten
        // carries "true" for the effective view or "false" for the stored one.
        Properties lr = new Properties();
        lr.put("instance", "");
        lr.put("serverGroup", group);
        lr.put("username", ApiAuth.enc(username));
        lr.put("flatten", String.valueOf(effective));
        ApiAuth.Call call = ApiAuth.open(rq, lr, "getUser");
        try {
            Object o = AdminControls.getUser(lr, call.site, rq.session);
            // An answer without a user item is treated as no such user.
            if (!(o instanceof Properties) || !(((Properties) o).get("user") instanceof Properties))
                throw ApiError.notFound("There is no user " + username + " in " + group + " that this caller can see.");
            // The answer's secrets are masked before the Properties goes back to userItems'
            // callers.
            return (Properties) Secrets.mask(o);
        } finally { call.close(); }
    }
    /**
     * Shared by api.root and me.get. A token caller is reported as kind "token" with root false,
     * because root() requires that no token was used.
     */
    static JSONObject describeCaller(ApiRequest rq) {
        Principal p = rq.principal;
        JSONObject o = new JSONObject();
        o.put("kind", p.token != null ? "token" : "user");
        o.put("username", p.name);
        o.put("connection_group", p.conn);
        o.put("root", root(rq));
        return o;
    }
    /**
     * Also used by the area classes; registering an id a second time replaces the earlier handler.
     */
    static void register(String id, Handler h) { handlers.put(id, h); }
    /** One user's settings, stored or effective, with the ETag of the stored
        record when there is one. */
    static JSONObject userObject(ApiRequest rq, String g, String u,
            boolean effective) throws Exception {
        // Shared by users.get for either view; the settings come from getUser, while the ETag
        // comes from a separate read of the stored record.
        Properties items = userItems(rq, g, u, effective);
        Properties user = props(items.get("user"));
        // Removed from the settings before they are mapped, so the response does not carry that
        // field.
        user.remove("real_path_to_user");
        JSONObject out = new JSONObject();
        out.put("username", u);
        out.put("connection_group", g);
        out.put("view", effective ? "effective" : "stored");
        out.put("settings", ApiMapper.typed("user", user));
        Properties stored = ApiUsers.stored(g, u);
        // The ETag describes the stored record even when the effective view is returned, and no
        // ETag is sent when ApiUsers.stored finds nothing.
        if (stored != null) rq.responseHeaders.addElement("ETag: " + ApiWrites.etag(stored));
        return out;
    }
    /**
     * Always reads the stored view (effective false), since the VFS items and permissions come
     * from the user's own record.
     */
    static JSONObject vfsObject(ApiRequest rq, String g, String u) throws Exception {
        Properties items = userItems(rq, g, u, false);
        Vector vfs = vector(items.get("vfs_items"));
        JSONArray list = new JSONArray();
        for (int x = 0; x < vfs.size(); x++) {
            // Each VFS entry is a Vector whose first element is the item's Properties; empty
            // wrappers and ones without a Properties first are skipped.
            Vector wrapper = vector(vfs.elementAt(x));
            if (wrapper.size() == 0 || !(wrapper.elementAt(0) instanceof Properties)) continue;
            list.add(ApiMapper.typed("vfs_item", (Properties) wrapper.elementAt(0)));
        }
        // The permissions map is keyed by path; the paths are sorted with NAMES so the privileges
        // list has a fixed order.
        Properties perms = props(items.get("permissions"));
        Vector paths = new Vector();
        Enumeration e = perms.keys();
        while (e.hasMoreElements()) paths.addElement(e.nextElement().toString());
        Collections.sort(paths, NAMES);
        JSONArray privileges = new JSONArray();
        for (int x = 0; x < paths.size(); x++) {
            JSONObject o = new JSONObject();
            o.put("path", paths.elementAt(x));
            // ApiMapper.privs parses the path's privilege string; the "" default never applies,
            // since each key was taken from the same map.
            o.put("privs", ApiMapper.privs(perms.getProperty(paths.elementAt(x).toString(), "")));
            privileges.add(o);
        }
        JSONObject out = new JSONObject();
        out.put("username", u);
        out.put("connection_group", g);
        out.put("items", list);
        out.put("privileges", privileges);
        return out;
    }
    /** A connection group's groups or inheritance map, read through
        getUserXML, one row per key in NAMES order. */
    static Object membership(ApiRequest rq, String xmlItem, String keyField,
            String listField) throws Exception {
        // The group is checked before the call is opened, so a bad or forbidden group fails before
        // any legacy request is built.
        String g = group(rq);
        Properties lr = new Properties();
        lr.put("instance", "");
        lr.put("serverGroup", g);
        lr.put("xmlItem", xmlItem);
        ApiAuth.Call call = ApiAuth.open(rq, lr, "getUserXML");
        try {
            Object o = branevik.server.ApiLegacyCalls.getUserXML(lr, call.site, rq.session);
            // Any non-Properties answer is a plain Exception rather than an ApiError, so own()'s
            // 404/400 translation does not apply to it.
            if (!(o instanceof Properties)) throw new Exception("getUserXML: " + o);
            Properties map = props(((Properties) o).get("result_item"));
            Vector names = new Vector();
            Enumeration e = map.keys();
            while (e.hasMoreElements()) names.addElement(e.nextElement().toString());
            Collections.sort(names, NAMES);
            JSONArray items = new JSONArray();
            for (int x = 0; x < names.size(); x++) {
                JSONObject row = new JSONObject();
                row.put(keyField, names.elementAt(x));
                JSONArray members = new JSONArray();
                Vector v = vector(map.get(names.elementAt(x)));
                // Members keep the order getUserXML gives them; only the rows are sorted.
                for (int i = 0; i < v.size(); i++) members.add(v.elementAt(i).toString());
                row.put(listField, members);
                items.add(row);
            }
            JSONObject out = new JSONObject();
            out.put("connection_group", g);
            out.put("items", items);
            // The whole map goes back in one page, so the cursor is always null.
            out.put("next_cursor", null);
            return out;
        } finally { call.close(); }
    }
    /**
     * Root passes without further checks. Anyone else is refused if the catalog failed to load or
     * RBAC does not cover the session, and otherwise needs "prefs.<section>.<action>", such as
     * prefs.counters.view.
     */
    static boolean prefAllowed(ApiRequest rq, String section, String action) {
        if (root(rq)) return true;
        Catalog c = Catalog.get();
        if (c.error != null) return false;
        if (!RbacGate.appliesTo(rq.session)) return false;
        return Authz.can(rq.principal, "prefs." + section + "." + action, null).allowed;
    }

    /** One preference section of the given settings, for a caller who holds
        prefs.<section>.view, with secrets masked. */
    static Object prefSection(ApiRequest rq, Properties settings) throws Exception {
        // Used by both prefs.section.get and prefs.section.defaults; they differ only in which
        // settings object they pass.
        String section = rq.str("section");
        Catalog c = Catalog.get();
        // A catalog that failed to load is a server fault, so it raises a plain Exception rather
        // than a refusal.
        if (c.error != null) throw new Exception("the RBAC catalog did not load: " + c.error);
        // The section must be one the catalog assigns a tier; any other name is 404 before
        // permissions are checked.
        if (c.sectionTier.getProperty(section) == null)
            throw ApiError.notFound("There is no preference section " + ApiJson.clean(section) + ".");
        if (!prefAllowed(rq, section, "view")) {
            // Accounts outside RBAC that only hold legacy admin flags get their own refusal.
            if (!root(rq) && !RbacGate.appliesTo(rq.session) && rq.principal.hasLegacyAdminFlags())
                throw new ApiError(403, "legacy_account",
                    "This account holds legacy admin flags, which the API does not act on. "
                    + "Convert the account to roles, or issue an access token for it.");
            throw ApiError.forbidden("The caller does not hold prefs." + section + ".view.")
                .with("permission", "prefs." + section + ".view");
        }
        // Runs only after the view permission has passed, so a caller without it gets the
        // permission refusal first.
        ApiAuth.adminIps(rq);
        // ApiPrefs.picked takes out just this section's keys from the given settings.
        Properties picked = ApiPrefs.picked(section, settings);
        // Only the live settings carry an ETag.
        if (settings == ServerStatus.server_settings)
            rq.responseHeaders.addElement("ETag: " + ApiWrites.etag(picked));
        JSONObject out = new JSONObject();
        out.put("section", section);
        out.put("tier", c.sectionTier.getProperty(section));
        out.put("settings", ApiMapper.typed("pref", (Properties) Secrets.mask(picked)));
        return out;
    }
    static {
        // The discovery document: version, licence state, links to the spec and docs, the caller,
        // and counts of built and planned operations.
        register("api.root", new Handler() { public Object run(ApiRequest rq) throws Exception {
            JSONObject o = new JSONObject();
            o.put("api", "v1");
            o.put("base", "/WebInterface/api/v1");
            // The version and sub-version strings are joined with nothing between them.
            o.put("server_version", ServerStatus.siSG("version_info_str") + ServerStatus.siSG("sub_version_info_str"));
            // "enterprise" is true exactly when the JOBS feature is licensed.
            o.put("enterprise", Licensing.has(Feature.JOBS));
            o.put("license_state", Licensing.state().id());
            // The ids of the licensed features.
            JSONArray features = new JSONArray();
            features.addAll(Licensing.snapshot().featureIds());
            o.put("license_features", features);
            o.put("openapi", "/WebInterface/api/v1/openapi.json");
            o.put("docs", "/WebInterface/api/v1/docs");
            o.put("docs_markdown", "/WebInterface/api/v1/docs.md");
            o.put("caller", describeCaller(rq));
            // Counts the registry's operations whose built() is true; the rest are reported as
            // planned.
            int built = 0;
            Vector ops = ApiRegistry.get().operations;
            for (int x = 0; x < ops.size(); x++) if (((ApiOperation) ops.elementAt(x)).built()) built++;
            o.put("operations_built", (long) built);
            o.put("operations_planned", (long) (ops.size() - built));
            // Only root callers get the router's self-test list; the key is left out for everyone
            // else.
            if (root(rq)) {
                JSONArray problems = new JSONArray();
                problems.addAll(ApiRouter.selfTest());
                o.put("self_test", problems);
            }
            return o;
        }});
        register("api.openapi", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The mine and planned flags are passed to ApiDocs.openapi, which decides what they
            // include.
            return ApiDocs.openapi(rq, rq.bool("mine"), rq.bool("planned"));
        }});
        register("api.docs", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The content type is set on the request before the body is returned.
            rq.contentType = "text/html; charset=utf-8";
            return ApiDocs.html(rq);
        }});
        register("api.docs.markdown", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The same pattern as api.docs, but for the markdown rendering.
            rq.contentType = "text/markdown; charset=utf-8";
            return ApiDocs.markdown(rq);
        }});
        register("health.live", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // false asks for liveness; the ready probe below passes true.
            return ApiRouter.health(false);
        }});
        register("health.ready", new Handler() { public Object run(ApiRequest rq) throws Exception {
            return ApiRouter.health(true);
        }});
        register("access.whoami", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The whoami command's answer is masked before it is mapped to the whoami shape.
            Properties p = props(Secrets.mask(own(rq, "whoami", new Properties())));
            return ApiMapper.typed("whoami", p);
        }});
        register("access.explain", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The legacy form of the request is passed to explainAccess.
            Properties p = props(own(rq, "explainAccess", ApiAuth.legacyRequest(rq)));
            return ApiMapper.typed("explanation", p);
        }});
        register("access.catalog.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            return ApiMapper.generic(Secrets.mask(own(rq, "getAccessCatalog", new Properties())));
        }});
        register("roles.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // All roles come back in one page, with a null cursor.
            Properties p = props(own(rq, "getRoles", new Properties()));
            JSONObject out = new JSONObject();
            out.put("items", ApiMapper.typedList("role", vector(p.get("roles"))));
            out.put("next_cursor", null);
            return out;
        }});
        register("tokens.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            // The all flag goes to listTokens as the string "true" or "false".
            lr.put("all", String.valueOf(rq.bool("all")));
            Properties p = props(Secrets.mask(own(rq, "listTokens", lr)));
            JSONObject out = new JSONObject();
            out.put("items", ApiMapper.typedList("token", vector(p.get("tokens"))));
            out.put("next_cursor", null);
            return out;
        }});
        register("users.access.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Both the group and the user name are checked first, then encoded into the target_
            // fields, so getAccessOf reports on that user rather than on the caller.
            String g = group(rq);
            String u = name(rq.str("username"), "user name");
            Properties lr = new Properties();
            lr.put("target_serverGroup", ApiAuth.enc(g));
            lr.put("target_username", ApiAuth.enc(u));
            Properties p = props(Secrets.mask(own(rq, "getAccessOf", lr)));
            return ApiMapper.typed("whoami", p);
        }});
        // The caller's own asynchronous operations.
        register("operations.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // ownerKey scopes the list to the caller's session, so no caller sees another's
            // operations.
            Vector v = ApiAsync.list(ApiAuth.ownerKey(rq.session));
            JSONArray items = new JSONArray();
            for (int x = 0; x < v.size(); x++)
                items.add(((ApiAsync.Operation) v.elementAt(x)).json("/WebInterface/api/v1", rq.requestId));
            return pageOfObjects(rq, items);
        }});
        register("operations.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The lookup is by id and owner together, so an id that belongs to another caller also
            // answers 404.
            ApiAsync.Operation o = ApiAsync.get(rq.str("id"), ApiAuth.ownerKey(rq.session));
            if (o == null) throw ApiError.notFound("This caller has no operation by that id.");
            return o.json("/WebInterface/api/v1", rq.requestId);
        }});
        register("operations.cancel", new Handler() { public Object run(ApiRequest rq) throws Exception {
            ApiAsync.Operation o = ApiAsync.get(rq.str("id"), ApiAuth.ownerKey(rq.session));
            if (o == null) throw ApiError.notFound("This caller has no operation by that id.");
            // Only running work can be cancelled; for finished work the answer is a 409 naming its
            // state.
            if (!o.state.equals("running")) throw ApiError.conflict("The operation is " + o.state + ".");
            if (!o.cancellable) throw ApiError.conflict("This work cannot be stopped once it runs.");
            // Only the flag changes here, so the returned state still reads running.
            o.cancelRequested = true;
            return o.json("/WebInterface/api/v1", rq.requestId);
        }});
        // Only the known status and history keys may be asked for.
        register("server.status.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Wrapping the list in commas makes each key match only whole: "ram" becomes ",ram,"
            // and is refused even though ram_free is listed.
            String allowed = "," + STATUS_KEYS + "," + STATUS_HISTORY_KEYS + ",";
            String keys = rq.str("keys", STATUS_KEYS);
            // Each key is trimmed only for this check; the raw keys string goes on to the legacy
            // request. An empty entry, as in "a,,b", is refused.
            String[] list = keys.split(",");
            for (int x = 0; x < list.length; x++)
                if (allowed.indexOf("," + list[x].trim() + ",") < 0)
                    throw ApiError.badRequest("\"" + ApiJson.clean(list[x].trim())
                        + "\" is not a status value this operation serves.")
                        .with("allowed", allowed.substring(1, allowed.length() - 1));
            Properties lr = new Properties();
            lr.put("instance", "");
            lr.put("keys", keys);
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getServerInfoItems");
            try {
                Object o = AdminControls.getServerInfoItems(lr, call.site);
                if (!(o instanceof Properties))
                    throw new Exception("getServerInfoItems: " + o);
                // The masked answer is mapped with generic(…, true), as the other dashboard reads
                // in this block do.
                return ApiMapper.generic(Secrets.mask(o), true);
            } finally { call.close(); }
        }});
        register("server.fips.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Returns the FIPS information as FipsInfo builds it.
            return branevik.fips.FipsInfo.info();
        }});
        register("server.time.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            long now = System.currentTimeMillis();
            JSONObject o = new JSONObject();
            // Instant.toString gives ISO-8601 in UTC; epoch_ms carries the same instant as a
            // number.
            o.put("time", java.time.Instant.ofEpochMilli(now).toString());
            o.put("epoch_ms", now);
            return o;
        }});
        register("sessions.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // state is active, all, or anything else for the sessions not logged in.
            String state = rq.str("state", "active");
            Properties lr = new Properties();
            lr.put("instance", "");
            lr.put("session_list", "all");
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getSessionList");
            try {
                // The whole list is fetched and then filtered here, so the state filter never
                // reaches the legacy call.
                Object o = AdminControls.getSessionList(lr);
                Vector rows = new Vector();
                Enumeration e = props(Secrets.mask(o)).elements();
                while (e.hasMoreElements()) {
                    Object row = e.nextElement();
                    if (!(row instanceof Properties)) continue;
                    boolean in = ((Properties) row).getProperty("logged_in", "false").equals("true");
                    // For "active", equals gives true, so rows with in true are kept; for other
                    // values it gives false, so rows with in false are kept.
                    if (state.equals("all") || state.equals("active") == in) rows.addElement(row);
                }
                // Sorted by session number so the pages keep one order.
                Collections.sort(rows, new java.util.Comparator() {
                    public int compare(Object a, Object b) {
                        // user_number is compared as text under NAMES, so "10" sorts before "9";
                        // the order is stable from one page to the next.
                        return NAMES.compare(((Properties) a).getProperty("user_number", ""),
                            ((Properties) b).getProperty("user_number", ""));
                    }
                });
                return pageOfObjects(rq, ApiMapper.typedList("session", rows));
            } finally { call.close(); }
        }});
        register("sessions.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            String id = rq.str("id");
            // An id that is not a whole number answers 404 rather than 400, the same as a number
            // with no session behind it.
            if (ApiMapper.wholeNumber(id) == null)
                throw ApiError.notFound("There is no session " + ApiJson.clean(id) + ".");
            Properties lr = new Properties();
            lr.put("instance", "");
            lr.put("action", "getUserInfo");
            lr.put("index", id);
            ApiAuth.Call call = ApiAuth.open(rq, lr, "adminAction");
            try {
                // The getUserInfo action gets the caller's session user_info; a non-Properties
                // answer is taken to mean there is no such session.
                Object o = AdminControls.adminAction(lr, call.site, rq.session.user_info);
                if (!(o instanceof Properties)) throw ApiError.notFound("There is no session " + id + ".");
                return ApiMapper.typed("session", (Properties) Secrets.mask(o));
            } finally { call.close(); }
        }});
        register("server.history.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            lr.put("instance", "");
            // date and time together pick one archived snapshot; neither
            // leaves the choice to the server.
            if (rq.has("date") != rq.has("time"))
                throw ApiError.badRequest("Send date and time together, or neither.");
            if (rq.has("date")) {
                // Each value must be 1 to 20 letters, digits, underscores or hyphens.
                if (!rq.str("date").matches("[0-9A-Za-z_-]{1,20}")
                    || !rq.str("time").matches("[0-9A-Za-z_-]{1,20}"))
                    throw ApiError.badRequest("date and time are the values the answer without parameters gives.");
                lr.put("history_date", rq.str("date"));
                lr.put("history_time", rq.str("time"));
            }
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getDashboardHistory");
            try {
                Object o = AdminControls.getDashboardHistory(lr, call.site);
                // A string answer containing "unavailable" means the named snapshot is missing;
                // any other non-Properties answer means there are no snapshots at all.
                if (o instanceof String && ((String) o).indexOf("unavailable") >= 0)
                    throw ApiError.notFound("There is no snapshot for that date and time.");
                if (!(o instanceof Properties))
                    throw ApiError.notFound("The server has no archived snapshots.");
                Object out = ApiMapper.generic(Secrets.mask(o), true);
                // Which snapshot answered.
                if (out instanceof JSONObject)
                    for (String k : new String[] {"history_date", "history_time"})
                        if (((Properties) o).get(k) != null)
                            ((JSONObject) out).put(k, String.valueOf(((Properties) o).get(k)));
                return out;
            } finally { call.close(); }
        }});
        register("server.dataflow.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            lr.put("instance", "");
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getDataFlowItems");
            try {
                Object o = AdminControls.getDataFlowItems(lr, call.site);
                if (!(o instanceof Properties))
                    throw new Exception("getDataFlowItems: " + o);
                return ApiMapper.generic(Secrets.mask(o), true);
            } finally { call.close(); }
        }});
        register("server.metrics.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The Prometheus text exposition, not JSON.
            Properties lr = new Properties();
            lr.put("instance", "");
            ApiAuth.Call call = ApiAuth.open(rq, lr, "prometheusMetrics");
            try {
                // Set before the metrics are fetched, since the body is plain exposition text
                // rather than JSON.
                rq.contentType = "text/plain; version=0.0.4; charset=utf-8";
                return AdminControls.prometheusMetrics(lr, call.site);
            } finally { call.close(); }
        }});
        // The configured IP restrictions and the temporary ones.
        register("bans.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            JSONObject out = new JSONObject();
            // Read straight from the live settings and server_info; a missing entry maps to an
            // empty list through vector().
            out.put("restrictions", ApiMapper.typedList("ip_restriction",
                vector(Secrets.mask(ServerStatus.server_settings.get("ip_restrictions")))));
            out.put("temporary", ApiMapper.typedList("ip_restriction",
                vector(Secrets.mask(ServerStatus.server_info.get("ip_restrictions_temp")))));
            return out;
        }});
        // The configured listeners, each with its position as id.
        register("listeners.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Vector list = vector(Secrets.mask(ServerStatus.server_settings.get("server_list")));
            JSONArray items = new JSONArray();
            for (int x = 0; x < list.size(); x++) {
                // A non-Properties entry becomes an empty Properties through props().
                Object j = ApiMapper.typed("listener", props(list.elementAt(x)));
                // The id is the listener's position in server_list, so removing one listener
                // changes the ids of all the listeners after it.
                if (j instanceof JSONObject) ((JSONObject) j).put("id", String.valueOf(x));
                items.add(j);
            }
            return pageOfObjects(rq, items);
        }});
        register("users.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            String g = group(rq);
            Properties lr = new Properties();
            lr.put("instance", "");
            lr.put("serverGroup", g);
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getUserList");
            try {
                // A null answer gives an empty list through vector(), so paging yields an empty
                // page.
                Properties p = AdminControls.getUserList(lr, call.site, rq.session);
                return pageOfNames(rq, vector(p == null ? null : p.get("user_list")), "username");
            } finally { call.close(); }
        }});
        register("users.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Any view value other than "effective" returns the stored record.
            return userObject(rq, group(rq), name(rq.str("username"), "user name"),
                // stored is the default view.
                rq.str("view", "stored").equals("effective"));
        }});
        register("users.vfs.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            return vfsObject(rq, group(rq), name(rq.str("username"), "user name"));
        }});
        register("groups.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Group rows key on "group" and list their "members".
            return membership(rq, "group", "group", "members");
        }});
        register("inheritance.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // Inheritance rows key on "username" and list "inherits_from".
            return membership(rq, "inheritance", "username", "inherits_from");
        }});
        // The preference sections, with what the caller may do in each.
        register("prefs.sections.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The section table is read from the class path on every request.
            java.io.InputStream tier = ApiOps.class.getClassLoader().getResourceAsStream("assets/rbac/pref_sections.tsv");
            // Each row is a Properties with section, tier and what columns.
            Vector rows = ApiRegistry.read(tier, "pref_sections.tsv");
            JSONArray items = new JSONArray();
            for (int x = 0; x < rows.size(); x++) {
                Properties r = (Properties) rows.elementAt(x);
                String sec = r.getProperty("section", "");
                JSONObject o = new JSONObject();
                o.put("section", sec);
                o.put("tier", r.getProperty("tier", ""));
                o.put("description", r.getProperty("what", ""));
                // can_view and can_edit run the same prefAllowed check that prefSection applies.
                o.put("can_view", prefAllowed(rq, sec, "view"));
                // The counters section is never editable.
                o.put("can_edit", !sec.equals("counters") && prefAllowed(rq, sec, "edit"));
                items.add(o);
            }
            JSONObject out = new JSONObject();
            out.put("items", items);
            out.put("next_cursor", null);
            return out;
        }});
        register("prefs.section.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The live settings: prefSection adds an ETag for this object only.
            return prefSection(rq, ServerStatus.server_settings);
        }});
        register("prefs.section.defaults", new Handler() { public Object run(ApiRequest rq) throws Exception {
            // The default settings are a different object, so no ETag is sent.
            return prefSection(rq, ServerStatus.thisObj.default_settings);
        }});
        register("jobs.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            lr.put("instance", "");
            // An empty name together with schedule_info asks getJob for every job, with schedule
            // data.
            lr.put("name", "");
            lr.put("schedule_info", "true");
            lr.put("calling_user", rq.session.uiSG("user_name"));
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getJob");
            try {
                Object o = AdminControls.getJob(lr, ApiJobAuthoring.readSite(rq, call, lr));
                Vector rows = vector(Secrets.mask(o));
                Collections.sort(rows, new java.util.Comparator() {
                    public int compare(Object a, Object b) {
                        // Properties rows sort by their name and any other row by toString, so
                        // mixed rows can still be ordered.
                        String x = a instanceof Properties ? ((Properties) a).getProperty("name", "") : a.toString();
                        String y = b instanceof Properties ? ((Properties) b).getProperty("name", "") : b.toString();
                        return NAMES.compare(x, y);
                    }
                });
                return pageOfObjects(rq, ApiMapper.typedList("job_summary", rows));
            } finally { call.close(); }
        }});
        register("jobs.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            String n = rq.str("name");
            // Each part of a folder path must be a name.
            String[] parts = n.split("/", -1);
            for (int x = 0; x < parts.length; x++) name(parts[x], "job name");
            Properties lr = new Properties();
            lr.put("instance", "");
            lr.put("name", n);
            lr.put("calling_user", rq.session.uiSG("user_name"));
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getJob");
            try {
                Object o = AdminControls.getJob(lr, ApiJobAuthoring.readSite(rq, call, lr));
                // A non-Properties answer is treated as a job the caller cannot see.
                if (!(o instanceof Properties))
                    throw ApiError.notFound("There is no job " + n + " that this caller can see.");
                JSONObject out = new JSONObject();
                out.put("name", n);
                out.put("definition", ApiMapper.generic(Secrets.mask(o)));
                return out;
            } finally { call.close(); }
        }});
        register("jobs.settings.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            lr.put("instance", "");
            // calling_user here is the session's user_info object, where jobs.list and jobs.get
            // pass the user name string.
            lr.put("calling_user", rq.session.user_info);
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getJobsSettings");
            try {
                return ApiMapper.generic(Secrets.mask(
                    AdminControls.getJobsSettings(lr, call.site)), true);
            } finally { call.close(); }
        }});
        register("agents.list", new Handler() { public Object run(ApiRequest rq) throws Exception {
            Properties lr = new Properties();
            lr.put("instance", "");
            ApiAuth.Call call = ApiAuth.open(rq, lr, "agentList");
            try {
                Object o = ApiMapper.generic(Secrets.mask(AdminControls.getAgentList(lr)));
                // A non-array answer pages as an empty list.
                return pageOfObjects(rq, o instanceof JSONArray ? (JSONArray) o : new JSONArray());
            } finally { call.close(); }
        }});
        register("me.get", new Handler() { public Object run(ApiRequest rq) throws Exception {
            SessionCrush s = rq.session;
            JSONObject o = describeCaller(rq);
            // A session with no user record gives empty strings for the three contact fields.
            Properties u = s.user == null ? new Properties() : s.user;
            o.put("email", u.getProperty("email", ""));
            o.put("first_name", u.getProperty("first_name", ""));
            o.put("last_name", u.getProperty("last_name", ""));
            o.put("protocol", s.uiSG("user_protocol"));
            o.put("ip", s.uiSG("user_ip"));
            // token_id is included only when the caller came in with an access token.
            if (rq.principal.token != null) o.put("token_id", rq.principal.token.getProperty("id", ""));
            return o;
        }});
        // The area classes register after this file's own handlers, so an id they register again
        // replaces the one above; the order among them matters only for shared ids.
        ApiUsers.register();
        ApiControl.register();
        ApiJobs.register();
        ApiPrefs.register();
        ApiMcp.register();
        ApiImport.register();
        ApiShares.register();
        ApiPgp.register();
        ApiKeystores.register();
        ApiTls.register();
        ApiReports.register();
        ApiUsersMore.register();
        ApiJobRuns.register();
        ApiTools.register();
        ApiKerberos.register();
        ApiAs2.register();
        ApiServerMore.register();
        ApiAccounts.register();
        ApiMe.register();
        ApiFiles.register();
        ApiProposals.register();
        ApiEvents.register();
        ApiJobAuthoring.register();
        ApiSchedulePlans.register();
        ApiWatch.register();
        ApiGateway.register();
        ApiOAuth.register();
    }
}
