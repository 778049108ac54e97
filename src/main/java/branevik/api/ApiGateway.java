/*
 * Turns gateway API operations into calls on the GatewayCommands handlers. Each registered handler
 * starts from ApiJobAuthoring.request, adds encoded fields taken from the request parameters or
 * body, and passes them to call. call opens an ApiAuth call, records writes through ApiWrites when
 * a change label is given, runs the named command, parses its JSON reply and maps an ok:false
 * reply onto a 403, 404 or 422 ApiError. The settings setters fill absent fields from the current
 * server settings, so a partial document leaves the other values as they are.
 */
package branevik.api;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.gateway.Gateway;
import branevik.gateway.GatewayApp;
import branevik.gateway.GatewayCommands;
import branevik.server.ServerStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Registers the gateway API operations onto the GatewayCommands handlers.
 */
final class ApiGateway {

    /**
     * Fields the server owns, never taken from a caller's app document.
     */
    static final String[] SERVER_ONLY = {"saved_by_root", "oidc_secret_sha256", "basic_user",
            "basic_password"};

    /**
     * For wrap, the third argument names what the operation changes for ApiWrites.record; null
     * marks a read, which is not recorded.
     */
    static void register() {
        wrap("gateway.get", "gatewayOverview", null);
        wrap("gateway.stats.get", "gatewayStats", null);
        wrap("gateway.log.list", "gatewayLog", null);
        wrap("gateway.identity.get", "gatewayIdentity", null);
        // Key rotation is the one wrapped operation recorded as a change.
        wrap("gateway.keys.rotate", "gatewayKeyRotate", "a new signing key");

        /* The stored string fields of an existing app are the base, the
         * document's fields are laid over them as text, and the server-owned
         * fields are dropped before saving. A minimal document still gets an
         * id and a name. */
        ApiOps.register("gateway.apps.save", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                // The id is normalized, so " Sales " becomes "sales"; both the lookup and the
                // saved record use this form.
                final String id = rq.str("id", "").trim().toLowerCase();
                final GatewayApp before = Gateway.app(id);
                final JSONObject rec = new JSONObject();
                // When no app is found, rec starts empty and a create holds only the body's
                // fields; only String values of the stored record are carried over.
                if (before != null)
                    for (Object k : before.raw.keySet())
                        if (before.raw.get(k) instanceof String)
                            rec.put(k.toString(), before.raw.get(k));
                Map b = rq.body == null ? new HashMap() : rq.body;
                // Body values pass through text, so ["a","b"] is stored as "a\nb" and an explicit
                // null as "".
                for (Object k : b.keySet())
                    rec.put(k.toString(), text(b.get(k)));
                // The removal comes after the overlay, so these fields are dropped whether the
                // body or the stored record supplied them.
                for (int x = 0; x < SERVER_ONLY.length; x++)
                    rec.remove(SERVER_ONLY[x]);
                // Set last, so an "id" in the body cannot rename the app; the path id wins.
                rec.put("id", id);
                if (!rec.containsKey("name"))
                    rec.put("name", id);

                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("app", ApiAuth.enc(rec.toJSONString()));
                /* The identifier the existing record was found under; empty
                 * for a new app. */
                lr.put("original_id", ApiAuth.enc(before == null ? "" : id));
                // A non-null change label makes call record the write before the command runs.
                final JSONObject saved = call(rq, lr, "gatewayAppSave", "app " + id);
                // 201 only when no existing app was found under the id.
                if (before == null)
                    rq.status = 201;
                return saved;
            }
        });
        ApiOps.register("gateway.apps.delete", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                // The id is passed as given, without the trimming and lower-casing that save
                // applies.
                lr.put("id", ApiAuth.enc(rq.str("id", "")));
                return call(rq, lr, "gatewayAppDelete", "app " + rq.str("id", ""));
            }
        });
        ApiOps.register("gateway.apps.test", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("id", ApiAuth.enc(rq.str("id", "")));
                // A null label: testing an app is not recorded as a change.
                return call(rq, lr, "gatewayAppTest", null);
            }
        });
        /* The response carries a newly minted OIDC secret, so it is never
         * replayed. */
        ApiOps.register("gateway.apps.secret", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("id", ApiAuth.enc(rq.str("id", "")));
                final JSONObject result = call(rq, lr, "gatewayOidcSecret",
                        "OpenID Connect client secret of " + rq.str("id", ""));
                // Set only once call has returned; an ApiError thrown by call leaves the flag
                // unset.
                rq.noReplay = true;
                return result;
            }
        });
        ApiOps.register("gateway.apps.basic-login.set", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("id", ApiAuth.enc(rq.str("id", "")));
                // A missing user or password is sent as "" by text.
                lr.put("user", ApiAuth.enc(text(b.get("user"))));
                lr.put("password", ApiAuth.enc(text(b.get("password"))));
                return call(rq, lr, "gatewayBasicSave",
                        "Basic login of " + rq.str("id", ""));
            }
        });
        ApiOps.register("gateway.settings.set", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                Properties lr = ApiJobAuthoring.request(rq);
                // An absent key sends the current setting, which keeps it; a key present with null
                // sends "", which clears it.
                lr.put("login_url", ApiAuth.enc(b.containsKey("login_url") ? text(b.get("login_url"))
                        : setting("gateway_login_url")));
                lr.put("max_connections_per_session", ApiAuth.enc(
                        b.containsKey("max_connections_per_session") ? text(b.get("max_connections_per_session"))
                                : setting("gateway_max_connections_per_session")));
                // The command's reply is discarded, and the response is rebuilt from the server
                // settings read after the save.
                call(rq, lr, "gatewaySettingsSave", "sign-in settings");
                return settings();
            }
        });
        ApiOps.register("gateway.portal.set", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                Properties lr = ApiJobAuthoring.request(rq);
                // The body's title, text and files_tile map onto the portal_-prefixed request
                // fields.
                lr.put("portal_title", ApiAuth.enc(b.containsKey("title") ? text(b.get("title"))
                        : setting("gateway_portal_title")));
                lr.put("portal_text", ApiAuth.enc(b.containsKey("text") ? text(b.get("text"))
                        : setting("gateway_portal_text")));
                lr.put("portal_files_tile", ApiAuth.enc(b.containsKey("files_tile") ? text(b.get("files_tile"))
                        : setting("gateway_portal_files_tile")));
                call(rq, lr, "gatewayPortalSave", "portal");
                // The response holds the sign-in settings as well as the portal ones.
                return settings();
            }
        });
        ApiOps.register("gateway.identity.set", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("issuer", ApiAuth.enc(b.containsKey("issuer") ? text(b.get("issuer"))
                        : setting("gateway_issuer")));
                // oidc_enabled is sent only when the body has it; otherwise the request carries no
                // such key.
                if (b.containsKey("oidc_enabled"))
                    lr.put("oidc_enabled", ApiAuth.enc(text(b.get("oidc_enabled"))));
                /* SAML's flag and its two settings are sent together; a
                 * partial document is filled from what the server holds now. */
                if (b.containsKey("saml_enabled") || b.containsKey("saml_cert")
                        || b.containsKey("saml_entity_id")) {
                    lr.put("saml_enabled", ApiAuth.enc(b.containsKey("saml_enabled")
                            ? text(b.get("saml_enabled")) : setting("gateway_saml_enabled")));
                    lr.put("saml_cert", ApiAuth.enc(b.containsKey("saml_cert")
                            ? text(b.get("saml_cert")) : setting("gateway_saml_cert")));
                    lr.put("saml_entity_id", ApiAuth.enc(b.containsKey("saml_entity_id")
                            ? text(b.get("saml_entity_id")) : setting("gateway_saml_entity_id")));
                }
                return call(rq, lr, "gatewayIdentitySave", "identity settings");
            }
        });
        /* Reads a partner's SAML metadata, given as XML or a URL; nothing is
         * recorded as changed. */
        ApiOps.register("gateway.saml-metadata.read", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                Properties lr = ApiJobAuthoring.request(rq);
                // A missing xml or url is sent as "", so the command receives both keys.
                lr.put("xml", ApiAuth.enc(text(b.get("xml"))));
                lr.put("url", ApiAuth.enc(text(b.get("url"))));
                return call(rq, lr, "gatewaySamlImport", null);
            }
        });
        ApiOps.register("gateway.sessions.list", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("app", ApiAuth.enc(rq.str("app", "")));
                lr.put("user", ApiAuth.enc(rq.str("user", "")));
                return call(rq, lr, "gatewaySessions", null);
            }
        });
        ApiOps.register("gateway.sessions.end", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("id", ApiAuth.enc(rq.str("id", "")));
                final JSONObject result = call(rq, lr, "gatewaySessionEnd",
                        "app session " + rq.str("id", ""));
                // number yields null for a missing or non-numeric value, so only an "ended" of 0
                // becomes a 404; any other value returns the result.
                if (Long.valueOf(0).equals(number(result.get("ended"))))
                    throw ApiError.notFound("There is no app session " + rq.str("id", "")
                            + " on this server.");
                return result;
            }
        });
        ApiOps.register("gateway.report.get", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                // Each end of the range defaults separately to today's date, in the JVM's default
                // time zone.
                final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                lr.put("from", ApiAuth.enc(rq.str("from", today)));
                lr.put("to", ApiAuth.enc(rq.str("to", today)));
                lr.put("app", ApiAuth.enc(rq.str("app", "")));
                lr.put("user", ApiAuth.enc(rq.str("user", "")));
                return call(rq, lr, "gatewayReport", null);
            }
        });
        ApiOps.register("gateway.grants.get", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Properties lr = ApiJobAuthoring.request(rq);
                // The group comes from the request, else the session's linkedServer property, else
                // "MainUsers".
                lr.put("serverGroup", ApiAuth.enc(rq.str("group",
                        rq.session.server_item.getProperty("linkedServer",
                                "MainUsers"))));
                lr.put("username", ApiAuth.enc(rq.str("user", "")));
                return call(rq, lr, "gatewayUserApps", null);
            }
        });
        ApiOps.register("gateway.grants.set", new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                Map b = rq.body == null ? new HashMap() : rq.body;
                final Object apps = b.get("apps");
                // A JSON array is joined with commas and its nulls skipped, so ["a",null,"b"]
                // becomes "a,b"; any other value goes through text, and a missing one becomes "".
                final String list = apps instanceof List ? String.join(",", stringList((List) apps))
                        : text(apps);
                Properties lr = ApiJobAuthoring.request(rq);
                lr.put("serverGroup", ApiAuth.enc(rq.str("group",
                        rq.session.server_item.getProperty("linkedServer",
                                "MainUsers"))));
                lr.put("username", ApiAuth.enc(rq.str("user", "")));
                lr.put("apps", ApiAuth.enc(list));
                return call(rq, lr, "gatewayGrantSave", "apps of " + rq.str("user", ""));
            }
        });

        // The caller's own apps, read without recording.
        wrap("me.apps.list", "gatewayMyApps", null);
    }

    /**
     * Registers an operation whose command takes only the base request, with no extra fields.
     */
    static void wrap(String id, final String command, final String changed) {
        ApiOps.register(id, new ApiOps.Handler() {
            @Override
            public Object run(final ApiRequest rq) throws Exception {
                return call(rq, ApiJobAuthoring.request(rq), command, changed);
            }
        });
    }

    /**
     * Run one handler and translate its {@code ok:false} into the API's
     * vocabulary: a message starting with an access refusal is a 403, one
     * starting with "There is no " a 404, anything else a 422.
     */
    static JSONObject call(ApiRequest rq, Properties lr, String command, String changed)
            throws Exception {
        // The call is opened before anything runs and closed in the finally block, whether the
        // command returns or throws.
        ApiAuth.Call c = ApiAuth.open(rq, lr, command);
        try {
            // Recording happens before the command runs, so the outcome is not yet known when the
            // write is recorded.
            if (changed != null)
                ApiWrites.record(rq, command, lr, changed);
            String response = GatewayCommands.handle(command, lr, rq.session);
            // A reply that does not parse to a JSON object becomes a 500 naming the request id.
            Object parsed = JSONValue.parse(response);
            if (!(parsed instanceof Map))
                throw ApiError.internal(rq.requestId);
            JSONObject o = new JSONObject();
            o.putAll((Map) parsed);
            // Only a Boolean false counts as failure; a missing "ok" or the string "false" is
            // treated as success.
            if (Boolean.FALSE.equals(o.get("ok"))) {
                String.valueOf(o.get("error"));
                // A missing message becomes "null" and falls through to 422. For example, "There
                // is no app x" gives a 404 and "Access denied." a 403.
                String m = String.valueOf(o.get("message"));
                if (m.startsWith("Access denied") || m.startsWith("Only a full administrator")
                        || m.startsWith("Sign in first"))
                    throw ApiError.forbidden(ApiJson.clean(m));
                if (m.startsWith("There is no "))
                    throw ApiError.notFound(ApiJson.clean(m));
                // Built directly, so the body carries no "errors" list, unlike
                // ApiError.validation.
                throw new ApiError(422, "validation_failed", ApiJson.clean(m));
            }
            // The success flag is removed; the rest of the reply is the response body.
            o.remove("ok");
            return o;
        } finally {
            c.close();
        }
    }

    /**
     * Read fresh at each call, so the setters return the values as stored after their save.
     */
    static JSONObject settings() {
        final JSONObject o = new JSONObject();
        o.put("login_url", setting("gateway_login_url"));
        o.put("max_connections_per_session", setting("gateway_max_connections_per_session"));
        o.put("portal_title", setting("gateway_portal_title"));
        o.put("portal_text", setting("gateway_portal_text"));
        o.put("portal_files_tile", setting("gateway_portal_files_tile"));
        return o;
    }

    /** A server setting, or "" when it is unset. */
    static String setting(String key) {
        // An unset setting comes back from SG as its own key, so setting("gateway_login_url")
        // returning "gateway_login_url" yields "".
        String v = ServerStatus.SG(key);
        return v.equals(key) ? "" : v;
    }

    /** The handlers take lines; a JSON array is the API's natural list. */
    static String text(Object o) {
        // Null becomes "", a list becomes one element per line, and anything else becomes its
        // string form.
        if (o == null)
            return "";
        if (o instanceof List)
            return String.join("\n", stringList((List) o));
        return String.valueOf(o);
    }

    /**
     * Null elements are skipped and the rest converted with String.valueOf, so [1,null,"x"] gives
     * ["1","x"].
     */
    static Vector<String> stringList(List l) {
        Vector<String> v = new Vector<String>();
        for (int x = 0; x < l.size(); x++)
            if (l.get(x) != null)
                v.addElement(String.valueOf(l.get(x)));
        return v;
    }

    /**
     * Whole numbers only: "3" gives 3, while "3.0", "" or null give null instead of throwing.
     */
    static Long number(Object o) {
        try {
            return Long.valueOf(String.valueOf(o));
        } catch (Exception e) {
            return null;
        }
    }
}
