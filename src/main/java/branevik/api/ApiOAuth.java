/*
 * Registers the API operations for OAuth administration and for a user's own connections, each as
 * a handler that builds a Properties request from ApiJobAuthoring.request, adds encoded fields
 * taken from the request parameters or body, and hands it to call. The call method runs the named
 * OAuth command, parses its JSON reply and turns a reply of {"ok":false} into a 403, 404 or 422
 * error. A client save first merges the body onto the stored client's view. Any answer carrying a
 * client secret marks the request as not replayable.
 */
package branevik.api;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.oauth.OAuthClient;
import branevik.oauth.OAuthClients;
import branevik.oauth.OAuthCommands;
import branevik.oauth.OAuthGrants;
import branevik.rbac.Principal;
import branevik.rbac.Secrets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The administrator's OAuth clients and connections and the global OAuth
 * settings, plus the user's own connections. Every call passes through
 * ApiAuth.open, and the OAuth commands (OAuthCommands, OAuthClients,
 * OAuthGrants) do the work.
 */
final class ApiOAuth {

    // Fields of a stored client record that are dropped before the
    // request's fields are merged onto it for a save.
    static final String[] SERVER_ONLY = {"id", "account_id", "saved_by", "saved_time", "has_secret", "has_keys", "connections"};

    /**
     * Setting names copied from the body into the request; a name absent from the body is not sent
     * at all.
     */
    static final String[] SETTINGS = {"enabled", "login_url", "addresses", "access_minutes", "refresh_days",
        "refresh_idle_days", "outside", "outside_hosts", "outside_level", "outside_who", "outside_roles", "outside_refresh"};

    static void register() {
        // The administrator's overview of clients, connections and settings.
        ApiOps.register("oauth.get", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // A null changed label means no write is recorded, and a null missing prefix means
                // command failures become 403 or 422, never 404.
                return call(rq, ApiJobAuthoring.request(rq), "oauthOverview", null, null);
            }
        });
        ApiOps.register("oauth.settings.set", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Map body = body(rq);
                Properties request = ApiJobAuthoring.request(rq);

                // Each value goes through text, so a list such as ["a.com","b.com"] reaches the
                // command as "a.com\nb.com".
                for (int x = 0; x < SETTINGS.length; x++)
                    if (body.containsKey(SETTINGS[x])) request.put(SETTINGS[x], ApiAuth.enc(text(body.get(SETTINGS[x]))));

                call(rq, request, "oauthSettingsSave", "OAuth settings", null);
                // The saved settings are read back through a second, fresh request and call, and
                // only the "settings" entry of that overview is answered.
                return call(rq, ApiJobAuthoring.request(rq), "oauthOverview", null, null).get("settings");
            }
        });
        ApiOps.register("oauth.clients.create", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                JSONObject rec = new JSONObject();
                rec.putAll(body(rq));
                // The id is put after putAll, so an id sent in the body cannot override the empty
                // one.
                rec.put("id", ""); // a new client

                Properties request = ApiJobAuthoring.request(rq);
                request.put("client", ApiAuth.enc(rec.toJSONString()));

                JSONObject result = call(rq, request, "oauthClientSave", "new OAuth client", null);
                // The 201 is set only once call has returned; any command failure has already
                // thrown.
                rq.status = 201;

                // An answer carrying a client secret is not replayed.
                if (result.containsKey("client_secret")) rq.noReplay = true;
                return result;
            }
        });
        ApiOps.register("oauth.clients.save", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String id = rq.str("id", "");
                // The lookup runs before ApiAuth.open, so an unknown id fails here without any
                // command being run or write recorded.
                OAuthClient before = OAuthClients.find(id);

                // Unknown ids fail as not_found, with the id masked.
                if (before == null) throw ApiError.notFound("There is no client " + said(id) + ".");

                // Merge onto the stored record so fields the request omits survive.
                JSONObject rec = before.view();
                // Server-only fields are removed from the view, then the body overrides what
                // remains, and the path id is put last so the body cannot change it.
                for (int x = 0; x < SERVER_ONLY.length; x++) rec.remove(SERVER_ONLY[x]);
                rec.putAll(body(rq));
                rec.put("id", id);

                Properties request = ApiJobAuthoring.request(rq);
                request.put("client", ApiAuth.enc(rec.toJSONString()));
                request.put("id", ApiAuth.enc(id));

                // A command message starting with this prefix becomes a 404 rather than a 422.
                JSONObject result = call(rq, request, "oauthClientSave", "OAuth client " + id, "There is no client ");

                // An answer carrying a client secret is not replayed.
                if (result.containsKey("client_secret")) rq.noReplay = true;
                return result;
            }
        });
        ApiOps.register("oauth.clients.delete", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties request = ApiJobAuthoring.request(rq);
                request.put("id", ApiAuth.enc(rq.str("id", "")));

                return call(rq, request, "oauthClientDelete", "OAuth client " + rq.str("id", ""), "There is no client ");
            }
        });
        ApiOps.register("oauth.clients.secret", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties request = ApiJobAuthoring.request(rq);
                request.put("id", ApiAuth.enc(rq.str("id", "")));

                // The answer carries the secret, so it is never replayed.
                JSONObject secret = call(rq, request, "oauthClientSecret", "client secret of " + rq.str("id", ""), "There is no client ");
                rq.noReplay = true;
                return secret;
            }
        });
        ApiOps.register("oauth.clients.test", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Map body = body(rq);
                Properties request = ApiJobAuthoring.request(rq);
                request.put("id", ApiAuth.enc(rq.str("id", "")));
                // The row comes from the body when it has one, otherwise from the request
                // parameter, defaulting to "0".
                request.put("row", ApiAuth.enc(body.containsKey("row") ? text(body.get("row")) : rq.str("row", "0")));

                return call(rq, request, "oauthClientTest", "test of OAuth client " + rq.str("id", ""), "There is no client ");
            }
        });
        ApiOps.register("oauth.connections.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // All connections, not only the caller's.
                Properties request = ApiJobAuthoring.request(rq);
                // The "all" flag is what separates this from me.connections.list, which sends the
                // same command without it.
                request.put("all", "true");

                return call(rq, request, "listOAuthGrants", null, null);
            }
        });
        ApiOps.register("oauth.connections.revoke", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties request = ApiJobAuthoring.request(rq);
                request.put("id", ApiAuth.enc(rq.str("id", "")));

                return call(rq, request, "revokeOAuthGrant", "OAuth connection " + said(rq.str("id", "")), "There is no connection ");
            }
        });
        ApiOps.register("me.connections.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                return call(rq, ApiJobAuthoring.request(rq), "listOAuthGrants", null, null);
            }
        });
        ApiOps.register("me.connections.revoke", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String id = rq.str("id", "");
                // With no principal on the request, the session's principal is used.
                Principal p = rq.principal != null ? rq.principal : Principal.forSession(rq.session);
                Properties grant = OAuthGrants.find(id);
                // Ownership needs a found grant, a non-empty caller user id and an equal user_id;
                // a grant with user_id "" and a caller with userId "" is therefore not owned.
                boolean own = grant != null && !p.userId.equals("") && grant.getProperty("user_id", "").equals(p.userId);

                // Not someone else's connection (a 404, not a 403 — the API
                // never confirms another person's connection ids exist).
                if (!own) throw ApiError.notFound("There is no connection " + said(id) + " of yours.");

                Properties request = ApiJobAuthoring.request(rq);
                request.put("id", ApiAuth.enc(id));

                return call(rq, request, "revokeOAuthGrant", "OAuth connection " + said(id), "There is no connection ");
            }
        });
    }

    /** Run one OAuth command and answer its result directly. */
    static JSONObject call(ApiRequest rq, Properties request, String command, String changed, String missing) throws Exception {
        // Opened before the try, so close runs in the finally only when open succeeded.
        ApiAuth.Call call = ApiAuth.open(rq, request, command);

        try {
            // The write is recorded before the command runs, so it is recorded even when the
            // command then answers ok:false.
            if (changed != null) ApiWrites.record(rq, command, request, changed);

            Object parsed = JSONValue.parse(OAuthCommands.handle(command, request, rq.session));
            // A reply that is not a JSON object becomes an internal error tagged with the request
            // id.
            if (!(parsed instanceof Map)) throw ApiError.internal(rq.requestId);

            JSONObject o = new JSONObject();
            o.putAll((Map) parsed);

            // The commands speak with {"ok":false}; the API speaks with
            // statuses. A permission refusal is 403.
            if (Boolean.FALSE.equals(o.get("ok"))) {
                // A missing message becomes the text "null".
                String m = String.valueOf(o.get("message"));

                if ("access_denied".equals(o.get("error"))) throw ApiError.forbidden(ApiJson.clean(m));
                // The checks run in order: access_denied first, then the missing prefix, otherwise
                // 422. With missing "There is no client " and message "There is no client abc",
                // the answer is 404.
                if (missing != null && m.startsWith(missing)) throw ApiError.notFound(ApiJson.clean(m));
                throw new ApiError(422, "validation_failed", ApiJson.clean(m));
            }

            // The ok flag is dropped so a successful answer carries only the command's data.
            o.remove("ok");
            return o;
        } finally {
            call.close();
        }
    }

    static Map body(ApiRequest rq) {
        // A null body acts as an empty map, so callers can use containsKey and putAll without
        // checks.
        return rq.body == null ? new HashMap() : rq.body;
    }

    // The OAuth commands take Properties; list items join one per line.
    static String text(Object value) {
        if (value == null) return "";
        if (value instanceof List) {
            StringBuffer sb = new StringBuffer();
            List l = (List)value;

            for (int x = 0; x < l.size(); x++)
                if (l.get(x) != null) sb.append(sb.length() == 0 ? "" : "\n").append(String.valueOf(l.get(x)));

            return sb.toString();
        }

        // Other values use String.valueOf, so true becomes "true" and 30 becomes "30".
        return String.valueOf(value);
    }

    // An id echoed into an error message: tokens masked, cut to 100 characters.
    static String said(String s) {
        String m = Secrets.maskTokens(s == null ? "" : s);
        // Longer text keeps its first 100 characters plus "...", so the result is at most 103
        // characters.
        return m.length() > 100 ? m.substring(0, 100) + "..." : m;
    }
}
