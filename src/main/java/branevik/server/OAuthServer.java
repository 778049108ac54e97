package branevik.server;

import com.branevik.rbac.GrantSet;
import com.branevik.rbac.TokenCodec;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiLimits;
import branevik.api.ApiSettings;
import branevik.gateway.Gateway;
import branevik.gateway.GatewaySessions;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.oauth.OAuthClient;
import branevik.oauth.OAuthClients;
import branevik.oauth.OAuthGrants;
import branevik.oauth.OAuthIssuers;
import branevik.oauth.OAuthOutside;
import branevik.oauth.OAuthResource;
import branevik.rbac.AuditLog;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.rbac.Secrets;
import branevik.rbac.TokenStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authorization endpoint and the token endpoint: authorization code with
 * PKCE, connections with rotating refresh tokens, client credentials and
 * JWT bearer grants, and token revocation. The token endpoint answers errors
 * in the OAuth JSON error shape.
 */
public class OAuthServer {
    /**
     * A code lives 60 seconds and a consent ticket 10 minutes. codeGrant and consent check the age
     * themselves, so sweep only frees memory and a late sweep never lengthens a lifetime.
     */
    static final long CODE_MS = 60 * 1000L;
    static final long TICKET_MS = 10 * 60 * 1000L;
    static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    /** The grants this server answers, for the unsupported_grant_type message. */
    static final String GRANTS = "authorization_code, refresh_token, "
									+ "client_credentials and " + JWT_GRANT;
    /** The 404 answer while the provider is off. */
    static final String OFF = "{\"error\":\"not_found\",\"error_description\":"
									+ "\"The OpenID Connect provider is off.\"}";

    /**
     * An issued authorization code, waiting for its exchange. It keeps the client's name and
     * redirect list as they were at issue, and they go into the connection record.
     */
    static class Code {
        String client; String name; String redirects; String redirect; String challenge; String sid;
        String userId; String userName; String group; String level; String scope;
        String resource; String kind; long created; }
    /**
     * An authorization request that passed every check and waits for the consent answer, stored
     * under its ticket.
     */
    static class Checked {
        String client; String redirect; String state; String challenge; String resource; String kind;
        String level; String sid; String userId; String userName; String group; long created;
        /** The outside client this request was checked against, kept for the
         * consent answer. Null for a registered client. */
        OAuthClient outside; }

    /**
     * Keyed by the random code or ticket value. The ConcurrentHashMap lets an exchange, a consent
     * post and sweep run at the same time.
     */
    static final ConcurrentHashMap<String, Code> codes = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Checked> tickets = new ConcurrentHashMap<>();

    /**
     * Drops expired codes and consent tickets, then lets OAuthIssuers drop its own expired
     * entries.
     */
    public static void sweep() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Code>> i = codes.entrySet().iterator();
        while (i.hasNext()) {
            if (now - i.next().getValue().created > CODE_MS) { i.remove(); }
        }
        Iterator<Map.Entry<String, Checked>> t = tickets.entrySet().iterator();
        while (t.hasNext()) {
            if (now - t.next().getValue().created > TICKET_MS) { t.remove(); }
        }
        OAuthIssuers.sweep();
    }

    /** True for an id shaped like an API client's: a registered one or an
     * outside client's https address. */
    public static boolean apiClientId(String id) {
        return id != null && (id.startsWith("oc_") || id.startsWith("https://"));
    }

    /** The public keys kept for a client id. An outside client has none here. */
    static String clientJwks(String id) {
        if (OAuthOutside.isOutside(id)) { return null; }
        OAuthClient c = client(id, false, false, "", null);
        return c == null || !c.enabled ? null : c.jwks;
    }

    /** The client a request speaks for: a registered one, or the outside
     * client read for this request. */
    static OAuthClient client(String id, boolean forAuthorize, boolean loopbackOk,
	    String ip, String[] why) {
        if (OAuthOutside.isOutside(id)) {
            return forAuthorize
						? OAuthOutside.forAuthorize(id, loopbackOk, ip, why)
						: OAuthOutside.forToken(id, why);
        }
        return OAuthClients.find(id);
    }

    /** True for a request straight from this computer's own loopback, and not
     * behind a proxy. False whenever the answer is not certain. */
    static boolean loopbackOk(ServerSessionHTTP s) {
        try {
            // A session that came over HTTP/3 or from the DMZ is never counted as loopback, and
            // neither is one with no socket.
            if (s == null || s.sock == null || s.from_h3 || s.from_dmz) { return false; }
            java.net.InetAddress peer = s.sock.getInetAddress();
            java.net.InetAddress local = s.sock.getLocalAddress();
            // Both ends of the socket must be loopback addresses.
            if (peer == null || local == null || !peer.isLoopbackAddress()
										|| !local.isLoopbackAddress()) { return false; }
            // Any forwarding header means a proxy, even an empty one. Header names are looked up
            // in upper case.
            String[] proxied = {"X-FORWARDED-FOR", "FORWARDED", "X-REAL-IP"};
            for (int x = 0; x < proxied.length; x++) {
                if (s.headerLookup.containsKey(proxied[x])) { return false; }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // --- the authorization endpoint ---

    public static void authorize(ServerSessionHTTP s, String method, String raw,
            Properties q) throws Exception {
        SessionCrush crush = s.thisSession;
        String ip = crush == null ? "" : crush.uiSG("user_ip");
        boolean in = signedIn(crush);
        String actor = in ? RbacServer.connOf(crush) + "/"
							+ RbacServer.nameOf(crush) : "";
        // While the provider is off, the answer is the same 404 before any client is looked up.
        if (!OAuthClients.enabled()) {
            GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
            return;
        }
        String id = q.getProperty("client_id", "");
        String[] why = new String[1];
        OAuthClient client = client(id, true, loopbackOk(s), ip, why);
        // An unknown or switched-off client gets a page, never a redirect: its redirect addresses
        // are not known to be good.
        if (client == null || !client.enabled) {
            refused(actor, client, id, client == null ? (why[0] == null ? "an unknown client"
									: "an outside client refused: " + why[0])
									: "the client is switched off", ip);
            unknownClient(s);
            return;
        }
        String redirect = q.getProperty("redirect_uri", "");
        // an unregistered address gets a page here, never a redirect to it
        if (!client.redirectAllowed(redirect)) {
            refused(actor, client, id, "a redirect address the client did not register", ip);
            GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used",
						"The app sent you here with an address it did not register.", null, null);
            return;
        }
        String state = q.getProperty("state", "");
        if (!q.getProperty("response_type", "").equals("code")) {
            refused(actor, client, id, "response_type is not code", ip);
            GatewayOidc.back(s, redirect, "unsupported_response_type",
									"only the authorization code flow", state);
            return;
        }
        if (client.isService()) {
            refused(actor, client, id, "a service client cannot sign a person in", ip);
            GatewayOidc.back(s, redirect, "unauthorized_client",
									"this client signs in by itself", state);
            return;
        }
        String challenge = q.getProperty("code_challenge", "");
        // The challenge must be 43 to 128 characters from the unreserved set, and a missing method
        // defaults to plain, which is refused, so only an explicit S256 passes.
        if (!challenge.matches("[A-Za-z0-9._~-]{43,128}")
									|| !q.getProperty("code_challenge_method", "plain").equals("S256")) {
            refused(actor, client, id, "PKCE with S256 is required", ip);
            GatewayOidc.back(s, redirect, "invalid_request",
									"PKCE is required: a code_challenge with code_challenge_method S256", state);
            return;
        }
        // Resources are read from the raw query because Properties keeps one value per name; a
        // repeated resource must be seen here so it can be refused.
        String[] res = resourceFor(client, values(raw, "resource"));
        if (res == null) {
            refused(actor, client, id,
									"a resource that is not one of this server's, not one the client may have, or more than one", ip);
            GatewayOidc.back(s, redirect, "invalid_target",
									"the resource is not one this client may ask for here", state);
            return;
        }
        String level = client.levelFor(q.getProperty("scope", ""));
        // The spaces on both sides make the indexOf tests below match whole words: "login consent"
        // becomes " login consent ", which contains " login " but not " log ".
        String prompt = " " + q.getProperty("prompt", "") + " ";
        if (!in) {
            if (prompt.indexOf(" none ") >= 0) {
                refused(actor, client, id, "not signed in (prompt=none)", ip);
                GatewayOidc.back(s, redirect, "login_required",
									"sign in at CrushMFT first", state);
                return;
            }
            // A GET resumes with its raw query unchanged; a POST is rebuilt from the parsed
            // parameters into a GET link.
            String again = method.equals("GET")
									? "/oidc/authorize" + (raw.equals("") ? "" : "?" + raw)
									: "/oidc/authorize?" + GatewayOidc.query(q);
            GatewayHook.redirect(s, "/WebInterface/login.html?link="
									+ GatewayHook.enc(again) + "&app=" + GatewayHook.enc(client.id), null, 302);
            return;
        }
        long now = System.currentTimeMillis();
        // prompt=login and max_age ask for a fresh sign-in: a reauth ticket
        // made before the new sign-in shows that it happened
        boolean fresh = prompt.indexOf(" login ") >= 0;
        // -1 stands for "not sent". Example: max_age=300 and a sign-in 400 seconds ago gives
        // 400000 > 300000 ms, so a new sign-in is asked for.
        long maxAge = -1;
        try {
            if (!q.getProperty("max_age", "").equals("")) {
                maxAge = Long.parseLong(q.getProperty("max_age"));
            }
        } catch (Exception bad) {
            refused(actor, client, id, "max_age is not a number", ip);
            GatewayOidc.back(s, redirect, "invalid_request",
									"max_age is a number of seconds", state);
            return;
        }
        // Removed on read, so a ticket works once; it counts only when the session's sign-in time
        // is at or after the moment the ticket was made.
        Long ticketMade = GatewayOidc.reauthTickets.remove(q.getProperty("crushmft_reauth", ""));
        boolean reauthed = ticketMade != null && Gateway.signedInAt(crush) >= ticketMade;
        // A used reauth ticket lets the request through even though prompt=login is still in the
        // query; without it the request would send the person to sign in again forever.
        if (!reauthed && (fresh || (maxAge >= 0 && now - Gateway.signedInAt(crush) > maxAge * 1000))) {
            if (prompt.indexOf(" none ") >= 0) {
                refused(actor, client, id, "the sign-in is older than the client allows (prompt=none)", ip);
                GatewayOidc.back(s, redirect, "login_required",
									"the sign-in is older than the app allows", state);
                return;
            }
            // The ticket carries the time before the new sign-in, so the sign-in that follows is
            // at or after it.
            String ticket = GatewayOidc.value(18);
            GatewayOidc.reauthTickets.put(ticket, Long.valueOf(now));
            // A copy is used so q stays as it was; the remove and then put replaces any
            // crushmft_reauth value the request already had.
            Properties again = (Properties) q.clone();
            again.remove("crushmft_reauth");
            again.put("crushmft_reauth", ticket);
            AuditLog.write("oauth.authorize.reauth", actor, "",
									target(client, id), "allowed", fresh
									? "prompt=login: sign in again"
									: "max_age: sign in again", ip);
            // the logout on the way back: without it the same sign-in would
            // be offered again and the reader would never be asked another thing
            GatewayHook.endCrushSession(crush.getId());
            GatewayHook.redirect(s, "/WebInterface/login.html?link="
									+ GatewayHook.enc("/oidc/authorize?" + GatewayOidc.query(again))
									+ "&app=" + GatewayHook.enc(client.id), null, 302);
            return;
        }
        // No user_id is given, so whatever account is stored under the session's names now is
        // read; sessionRefusal then checks that it is the signed-in one.
        Properties stored = account(RbacServer.connOf(crush),
								RbacServer.nameOf(crush), null);
        String who = sessionRefusal(client, crush, stored);
        if (who != null) {
            refused(actor, client, id, who, ip);
            GatewayOidc.back(s, redirect, "access_denied",
								"this account may not connect " + client.name, state);
            return;
        }
        Checked c = new Checked();
        // An outside client cannot be found again by id alone, so the one checked here is kept for
        // the consent answer.
        c.outside = OAuthOutside.isOutside(client.id) ? client : null;
        c.client = client.id; c.redirect = redirect; c.state = state;
        c.challenge = challenge; c.resource = res[0]; c.kind = res[1];
        c.level = level; c.sid = crush.getId();
        c.userId = stored.getProperty("user_id", "");
        c.userName = RbacServer.nameOf(crush); c.group = RbacServer.connOf(crush);
        c.created = now;
        // A client with consent "skip" gets a code at once, unless prompt names consent.
        if (client.consent.equals("skip") && prompt.indexOf(" consent ") < 0) {
            code(s, client, c, level, crush, ip);
            return;
        }
        // A person who is signed in but would have to see the consent page cannot be asked under
        // prompt=none, so consent_required goes back.
        if (prompt.indexOf(" none ") >= 0) {
            refused(actor, client, id, "consent would be asked (prompt=none)", ip);
            GatewayOidc.back(s, redirect, "consent_required",
									"the person has to allow this application first", state);
            return;
        }
        // The ticket keeps the checked request on the server; the nonce goes into the session, and
        // the form has to send both back.
        String ticket = GatewayOidc.value(18);
        tickets.put(ticket, c);
        String nonce = GatewayOidc.value(18);
        crush.uiPUT("oauth_consent_nonce", nonce);
        java.util.Vector extra = new java.util.Vector();
        // The post ends in a redirect to the client's address, so the policy's form-action also
        // names that target.
        extra.addElement("Content-Security-Policy: " + consentPolicy(redirect));
        GatewayHook.write(s, 200, "OK", "text/html",
								consentPage(client, c, ticket, nonce), extra);
    }

    /** The consent form's answer, taken only as a POST. */
    public static void consent(ServerSessionHTTP s, String method) throws Exception {
        if (!method.equals("POST")) {
            GatewayHook.page(s, 405, "Method Not Allowed", "This form cannot be used",
						"Go back to the application and connect it again.",
						"Back to the portal", GatewayHook.portalLink());
            return;
        }
        SessionCrush crush = s.thisSession;
        String ip = crush == null ? "" : crush.uiSG("user_ip");
        Properties f; try { f = GatewayHook.params(GatewayOidc.body(s)); }
        catch (Exception bad) { formRefused(s, "", "the form could not be read", ip); return; }
        if (!signedIn(crush)) { formRefused(s, "", "not signed in", ip); return; }
        String actor = RbacServer.connOf(crush) + "/" + RbacServer.nameOf(crush);
        String nonce = crush.uiSG("oauth_consent_nonce");
        String choice = f.getProperty("choice", "");
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        // An empty session nonce refuses every form.
        if (nonce.equals("") || !MessageDigest.isEqual(nonce.getBytes(StandardCharsets.UTF_8),
								f.getProperty("nonce", "").getBytes(StandardCharsets.UTF_8))) {
            formRefused(s, actor, "the form's nonce is not the session's", ip);
            return;
        }
        if (!choice.equals("allow") && !choice.equals("deny")) {
            formRefused(s, actor, "the form named no choice", ip);
            return;
        }
        // The ticket is removed before the checks below, so a refused answer still spends it, but
        // the choice and nonce checks above run first and a malformed form leaves the ticket in
        // place.
        Checked t = tickets.remove(f.getProperty("ticket", ""));
        Properties stored = account(RbacServer.connOf(crush),
								RbacServer.nameOf(crush), null);
        String uid = stored == null ? "" : stored.getProperty("user_id", "");
        // The ticket is tied to the session and to the account's group, name and user_id as it was
        // when the page was shown, and it lasts TICKET_MS (10 minutes).
        if (t == null || System.currentTimeMillis() - t.created > TICKET_MS
								|| !t.sid.equals(crush.getId())
								|| !t.group.equals(RbacServer.connOf(crush))
								|| !t.userName.equals(RbacServer.nameOf(crush)) || !t.userId.equals(uid)) {
            formRefused(s, actor, t == null ? "an unknown or used ticket"
									: "a ticket that is too old, or of another session or account", ip);
            return;
        }
        // The nonce is dropped only after a ticket is accepted, so the same form cannot be posted
        // a second time; after a refused nonce the session's nonce stays as it was.
        crush.remove("oauth_consent_nonce");
		// the client is read again now, so one switched off, deleted or
		// changed while the page was open is caught
        OAuthClient client = t.outside != null
						? (client(t.client, false, false, ip, null) == null ? null
									: OAuthOutside.withSettings(t.outside))
						: client(t.client, false, false, ip, null);
        // The redirect is checked again because the client's registered list may have changed
        // while the page was open.
        if (!OAuthClients.enabled() || client == null || !client.enabled
									|| !client.redirectAllowed(t.redirect)) {
            refused(actor, client, t.client, "the client was switched off, deleted or changed while the page was open", ip);
            unknownClient(s);
            return;
        }
        if (choice.equals("deny")) {
            AuditLog.write("oauth.consent", actor, "", target(client, t.client),
									"denied", "the person did not allow it", ip);
            GatewayOidc.back(s, t.redirect, "access_denied",
									"the person did not allow it", t.state);
            return;
        }
        // The account check comes after deny, since a refusal needs no account, and it repeats the
        // check made when the page was shown.
        String clientDenied = sessionRefusal(client, crush, stored);
        if (clientDenied != null) {
            refused(actor, client, t.client, clientDenied, ip);
            GatewayOidc.back(s, t.redirect, "access_denied",
									"this account may not connect " + client.name, t.state);
            return;
        }
        // The form can only lower the level: "read" is taken, and any other value keeps the level
        // checked at authorize.
        String level = f.getProperty("level", "").equals("read") ? "read" : t.level;
        AuditLog.write("oauth.consent", actor, "", target(client, t.client),
									"allowed", "level " + level + ", for the " + t.kind + " resource", ip);
        code(s, client, t, level, crush, ip);
    }

    static void code(ServerSessionHTTP s, OAuthClient client, Checked t,
            String level, SessionCrush crush, String ip) throws Exception {
        Code c = new Code();
        // The redirect list is kept newline-joined, the shape codeGrant stores in the connection.
        c.client = client.id; c.name = client.name; c.redirects = join(client.redirectUris);
        c.redirect = t.redirect; c.challenge = t.challenge; c.sid = t.sid;
        c.userId = t.userId; c.userName = t.userName; c.group = t.group;
        c.level = level; c.scope = scopeGiven(level, client.refresh);
        c.resource = t.resource; c.kind = t.kind; c.created = System.currentTimeMillis();
        String code = GatewayOidc.value(32);
        codes.put(code, c);
        crush.active();
        AuditLog.write("oauth.authorize", t.group + "/" + t.userName, "",
									target(client, client.id), "allowed",
									"a code for the " + c.kind + " resource, level " + level, ip);
        String to = t.redirect + (t.redirect.indexOf('?') < 0 ? "?" : "&")
									+ "code=" + GatewayHook.enc(code)
									+ (t.state.equals("") ? "" : "&state=" + GatewayHook.enc(t.state))
									+ "&iss=" + GatewayHook.enc(GatewayOidc.issuer());
        GatewayHook.redirect(s, to, null, 302);
    }

    static boolean signedIn(SessionCrush crush) {
        if (crush == null || crush.user == null || !crush.uiBG("user_logged_in")) { return false; }
        String name = crush.uiSG("user_name");
        return !name.equals("") && !name.equalsIgnoreCase("anonymous")
									&& GatewaySessions.remainingSeconds(crush) > 0;
    }

    /** Why this session cannot use the client, or null: the stored account
     * must still be the signed-in one, and its roles must allow the client. */
    static String sessionRefusal(OAuthClient client, SessionCrush crush, Properties stored) {
        // A session signed in with an RBAC token can never connect an application.
        if (crush.rbac_token != null) { return "a token cannot connect an application"; }
        String uid = stored == null ? "" : stored.getProperty("user_id", "");
        if (uid.equals("")) { return "the account is not a stored one with a user_id"; }
        // An empty user_id on the session object skips the comparison; a different non-empty one
        // refuses.
        String mine = crush.user.getProperty("user_id", "");
        if (!mine.equals("") && !mine.equals(uid)) {
            return "the signed-in account is not the one stored under its name now";
        }
        return whoRefusal(client, Principal.forSession(crush));
    }

    /** Why this principal may not use the client, or null. */
    static String whoRefusal(OAuthClient client, Principal p) {
        // Root, or a client open to anyone, passes; otherwise one role in common with
        // client.whoRoles is enough.
        if (p.token != null) { return "a token cannot connect an application"; }
        if (client.who.equals("anyone") || p.isRoot()) { return null; }
        for (int x = 0; x < client.whoRoles.size(); x++) {
            if (p.roles.contains(client.whoRoles.elementAt(x))) { return null; }
        }
        return "no role of the account may connect this client";
    }

    /** The stored account behind a session's names, or behind the names a code
     * or a connection remembers. The current one: a name now taken by another
     * user_id is not the account and is not returned. */
    static Properties account(String group, String name, String userId) {
        // Any failure in the lookup counts as no account.
        Properties u = null;
        try { u = UserTools.ut.getUser(group, name, true); } catch (Exception gone) { u = null; }
        if (u == null) { return null; }
        // A null userId skips the check. An empty one always refuses, so a record with no user_id
        // can never match an account.
        if (userId != null && (userId.equals("") || !u.getProperty("user_id", "").equals(userId))) {
            return null;
        }
        return u;
    }

    static void unknownClient(ServerSessionHTTP s) throws Exception {
        GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used",
						"The app that sent you here is not known to this server.", null, null);
    }

    static void formRefused(ServerSessionHTTP s, String actor, String why, String ip) throws Exception {
        AuditLog.write("oauth.consent", actor, "", "", "refused", why, ip);
        GatewayHook.page(s, 400, "Bad Request", "This form cannot be used",
						"Go back to the application and connect it again.",
						"Back to the portal", GatewayHook.portalLink());
    }

    static void refused(String actor, OAuthClient client, String id, String why, String ip) {
        AuditLog.write("oauth.authorize.refused", actor, "", target(client, id),
									"refused", why, ip);
    }

    /** The client a line of the log is about: the registration when there is
     * one, the name sent otherwise, with anything that looks like a secret hidden. */
    static String target(OAuthClient client, String id) {
        // A registered client is named by its id and name; a sent id is masked and cut to 200
        // characters, because it is request input.
        if (client != null) { return "client " + client.id + " (" + client.name + ")"; }
        String m = Secrets.maskTokens(id == null ? "" : id);
        return "client " + (m.length() > 200 ? m.substring(0, 200) + "..." : m);
    }

    /** The resource and its kind for a request: none sent takes the client's
     * first allowed kind, more than one is refused. */
    static String[] resourceFor(OAuthClient client, java.util.Vector sent) {
        // More than one resource is refused. With none sent, the kind is chosen in the order api,
        // mcp, server, and it still has to be allowed.
        if (sent.size() > 1) { return null; }
        if (sent.size() == 0) {
            String kind = client.allowsResourceKind("api") ? "api"
									: (client.allowsResourceKind("mcp") ? "mcp" : "server");
            if (!client.allowsResourceKind(kind)) { return null; }
            String base = OAuthClients.issuer();
            return new String[] {base + (kind.equals("api") ? "/WebInterface/api/v1"
									: (kind.equals("mcp") ? MCP_PATH : "")), kind};
        }
        String[] r = resourceOf(sent.elementAt(0).toString());
        return r != null && client.allowsResourceKind(r[1]) ? r : null;
    }

    /** The address and kind of a resource: one of this server's addresses
     * with a proxy prefix alone (server), or followed by the API or the MCP
     * path. Null for anything else. */
    static String[] resourceOf(String sent) {
        // A fragment is refused, a query is dropped, and a single trailing slash is removed before
        // matching.
        if (sent == null || sent.indexOf('#') >= 0) { return null; }
        String r = sent;
        if (r.indexOf('?') >= 0) { r = r.substring(0, r.indexOf('?')); }
        if (r.endsWith("/")) { r = r.substring(0, r.length() - 1); }
        int sep = r.indexOf("://");
        if (sep < 0) { return null; }
        int slash = r.indexOf('/', sep + 3);
        String origin = slash < 0 ? r : r.substring(0, slash);
        String path = slash < 0 ? "" : r.substring(slash);
        // Only the origin is lowercased for the lookup; the address returned keeps its case as
        // sent.
        if (!OAuthClients.addresses().contains(origin.toLowerCase())) { return null; }
        java.util.Vector prefixes = proxyPrefixes();
        // The path must equal a prefix exactly, or a prefix plus the API or MCP path. Example:
        // prefix "/p" accepts "/p/WebInterface/api/v1/mcp" as mcp, and rejects "/p/WebInterface"
        // and "/p/x".
        for (int x = 0; x < prefixes.size(); x++) {
            String p = prefixes.elementAt(x).toString();
            if (path.equals(p)) { return new String[] {r, "server"}; }
            if (path.equals(p + "/WebInterface/api/v1")) { return new String[] {r, "api"}; }
            if (path.equals(p + MCP_PATH)) { return new String[] {r, "mcp"}; }
        }
        return null;
    }

    /** The path prefixes a resource address may carry. */
    static java.util.Vector proxyPrefixes() {
        return OAuthResource.proxyPrefixes();
    }

    /** True when the address sent and the one kept are the same resource:
     * the origin's case does not matter, the path is exact. */
    static boolean sameResource(String sent, String kept) {
        String[] a = resourceOf(sent);
        String[] b = resourceOf(kept);
        // Both addresses must parse and be of the same kind. The origins compare without case and
        // the paths compare exactly.
        if (a == null || b == null || !a[1].equals(b[1])) { return false; }
        int sa = a[0].indexOf('/', a[0].indexOf("://") + 3);
        int sb = b[0].indexOf('/', b[0].indexOf("://") + 3);
        String oa = sa < 0 ? a[0] : a[0].substring(0, sa);
        String ob = sb < 0 ? b[0] : b[0].substring(0, sb);
        String pa = sa < 0 ? "" : a[0].substring(sa);
        String pb = sb < 0 ? "" : b[0].substring(sb);
        return oa.equalsIgnoreCase(ob) && pa.equals(pb);
    }

	/** Every value of one parameter in a raw query or form, decoded. A value
	 * that cannot be decoded comes back as "#", which no resource accepts. */
	static java.util.Vector values(String raw, String name) {
		java.util.Vector v = new java.util.Vector();
		if (raw == null) { return v; }
		String[] parts = raw.split("&");
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals("")) { continue; }
			int eq = parts[x].indexOf('=');
			String k = eq < 0 ? parts[x] : parts[x].substring(0, eq);
			// The key is decoded before the comparison, so "resourc%65" counts as resource; a key
			// that cannot be decoded is skipped.
			try { if (!java.net.URLDecoder.decode(k, "UTF-8").equals(name)) { continue; } }
			catch (Exception odd) { continue; }
			try {
				// A bare name with no "=" gives "", which resourceOf rejects because it has no
				// "://".
				v.addElement(eq < 0 ? "" : java.net.URLDecoder.decode(parts[x].substring(eq + 1), "UTF-8"));
			} catch (Exception odd) { v.addElement("#"); }
		}
		return v;
	}

    static String scopeGiven(String level, boolean refresh) {
        // Example: read with refresh gives "api:read offline_access"; full without refresh gives
        // "api".
        return (level.equals("read") ? "api:read" : "api") + (refresh ? " offline_access" : "");
    }

    /** The level a scope asks for: full when it names api, read when it
     * names api:read, null when it names neither. */
    static String askedLevel(String scope) {
        java.util.Vector words = new java.util.Vector();
        String[] parts = (scope == null ? "" : scope.trim()).split("\\s+");
        for (int x = 0; x < parts.length; x++) {
            if (!parts[x].equals("")) { words.addElement(parts[x]); }
        }
        // "api" wins when both words are present; an empty scope, or one naming neither, gives
        // null.
        if (words.contains("api")) { return "full"; }
        if (words.contains("api:read")) { return "read"; }
        return null;
    }

    /** The lowest of the levels given: read when any of them is read. */
    static String lowest(String a, String b, String c) {
        // null or any unknown value counts as full, so only an explicit "read" lowers the result.
        return "read".equals(a) || "read".equals(b) || "read".equals(c)
									? "read" : "full";
    }

    static long minutes(OAuthClient client) {
        // A client value of 0 or less falls back to the server default. Example: client 120, cap
        // 60 gives 60; an unparsable cap, or one of 0 or less, is ignored.
        long m = client.accessMinutes > 0 ? client.accessMinutes : OAuthClients.accessMinutes();
        String max = ServerStatus.SG("rbac_token_max_minutes");
        try { long cap = max == null ? 0 : Long.parseLong(max.trim());
            if (cap > 0 && m > cap) { m = cap; } } catch (Exception e) { }
        return m;
    }

    static long days(OAuthClient client) {
        // A value of 0 or less takes the server-wide default.
        return client.refreshDays > 0 ? client.refreshDays : OAuthClients.refreshDays();
    }

    // --- the policy the consent form carries ---

    /** The consent page's content policy: no script, no embedding, inline
     * styles only. The form may post to this server and to the client's
     * redirect target, when one can be named safely. */
    static String consentPolicy(String redirect) {
        String to = formTarget(redirect);
        return "default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; "
									+ "frame-ancestors 'none'; form-action 'self'"
									+ (to == null ? "" : " " + to);
    }

    /** The redirect's origin for form-action: scheme://host[:port] for http
     * and https, "scheme:" for any other scheme, null when the address does
     * not have a plain shape. */
    static String formTarget(String redirect) {
        int colon = redirect == null ? -1 : redirect.indexOf(':');
        // A colon at position 0, or no colon at all, means there is no scheme.
        if (colon < 1) { return null; }
        String scheme = redirect.substring(0, colon).toLowerCase();
        if (!scheme.matches("[a-z][a-z0-9+.-]*")) { return null; }
        // A custom scheme such as "myapp:/cb" gives "myapp:". The form-action then names the whole
        // scheme, since such an address has no host to name.
        if (!scheme.equals("http") && !scheme.equals("https")) { return scheme + ":"; }
        if (!redirect.startsWith("://", colon)) { return null; }
        String auth = authority(redirect.substring(colon + 3));
        // only the shape of an ordinary host and port may reach the policy
        if (!auth.matches("([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])(:[0-9]{1,5})?")) { return null; }
        return scheme + "://" + auth.toLowerCase();
    }

    /** The authority of an address, before any path, query or fragment. */
    static String authority(String rest) {
        for (int x = 0; x < rest.length(); x++) {
            char c = rest.charAt(x);
            if (c == '/' || c == '?' || c == '#') { return rest.substring(0, x); }
        }
        return rest;
    }

    // --- the consent page ---

    static String hostOf(String address) {
        String l = address == null ? "" : address.toLowerCase();
        String rest = l.startsWith("https://") ? address.substring(8)
									: (l.startsWith("http://") ? address.substring(7) : null);
        if (rest == null) { return null; }
        String auth = authority(rest);
        if (auth.indexOf('@') >= 0) { auth = auth.substring(auth.lastIndexOf('@') + 1); }
        if (auth.startsWith("[")) {
            return auth.indexOf(']') < 0 ? auth : auth.substring(0, auth.indexOf(']') + 1);
        }
        return auth.indexOf(':') < 0 ? auth : auth.substring(0, auth.indexOf(':'));
    }

    static boolean loopbackHost(String host) {
        String h = host == null ? "" : host.toLowerCase();
        // The names under .localhost count here as well; corsAllows accepts only the three exact
        // names.
        return h.equals("127.0.0.1") || h.equals("[::1]") || h.equals("localhost")
									|| h.endsWith(".localhost");
    }

    /** Where the grant is sent, for the page: the host of an http or https
     * address, otherwise its scheme, shown as an application on this device. */
    static String sentTo(String redirect) {
        String host = hostOf(redirect);
        if (host != null) {
            return host + (loopbackHost(host) ? " (this computer)" : "");
        }
        int colon = redirect.indexOf(':');
        // A custom scheme shows its scheme; an address with no colon is shown whole.
        return (colon > 0 ? redirect.substring(0, colon) : redirect)
									+ " (an application on this device)";
    }

    /** True when every registered redirect address is an http one on this
     * computer. */
    static boolean allLoopback(OAuthClient client) {
        // An empty redirect list is not "all loopback", so no warning is shown for it.
        if (client.redirectUris.size() == 0) { return false; }
        for (int x = 0; x < client.redirectUris.size(); x++) {
            String r = client.redirectUris.elementAt(x).toString();
            if (!r.toLowerCase().startsWith("http://") || !loopbackHost(hostOf(r))) { return false; }
        }
        return true;
    }

    static String consentPage(OAuthClient client, Checked t, String ticket, String nonce) {
        String html = Gateway.page("Connect " + client.name + "?",
									client.name + " wants to use CrushMFT as " + t.userName + ".", null, null);
        // an outside client only names itself: say so, with the host it is at
        if (OAuthOutside.isOutside(client.id)) {
            // All text from the client goes through Gateway.esc, because the name is whatever the
            // outside client claims.
            html = html.replace("</h1>", "</h1><p class=\"claim\"><strong>"
									+ Gateway.esc(OAuthOutside.host(client.id)) + "</strong>"
									+ Gateway.esc(" calls itself " + client.name
									+ ". It is not registered on this server.") + "</p>");
        }
        StringBuffer f = new StringBuffer();
        f.append("<form method=\"post\" action=\"/oidc/consent\">");
        f.append("<input type=\"hidden\" name=\"ticket\" value=\"")
									.append(Gateway.esc(ticket)).append("\">");
        f.append("<input type=\"hidden\" name=\"nonce\" value=\"")
									.append(Gateway.esc(nonce)).append("\">");
        // The level choice is offered only when full was asked; a read request shows read as plain
        // text, with nothing to choose.
        if (t.level.equals("full")) {
            f.append("<fieldset><legend>It asks to:</legend>");
            f.append("<label><input type=\"radio\" name=\"level\" value=\"full\" checked> <span>")
									.append(Gateway.esc(FULL_WORDS)).append("</span></label>");
            f.append("<label><input type=\"radio\" name=\"level\" value=\"read\">"
									+ " <span>Only read.</span></label>");
            f.append("</fieldset>");
        } else {
            f.append("<p>").append(Gateway.esc(READ_WORDS)).append("</p>");
        }
        f.append("<p>You will be sent to: ").append(Gateway.esc(sentTo(t.redirect))).append("</p>");
        if (allLoopback(client)) {
            f.append("<p class=\"warn\">").append(Gateway.esc(LOOPBACK_WORDS)).append("</p>");
        }
        if (client.refresh) {
            f.append("<p>").append(Gateway.esc("It stays connected for up to "
									+ days(client) + " days, or until you disconnect it: "
									+ "User Manager, your account, Access, Connected apps."))
									.append("</p>");
        } else {
            f.append("<p>").append(Gateway.esc("It gets access for "
									+ minutes(client) + " minutes.")).append("</p>");
        }
        f.append("<div class=\"buttons\"><button type=\"submit\" name=\"choice\" "
									+ "value=\"allow\">Allow</button><button type=\"submit\" name=\"choice\" "
									+ "value=\"deny\" class=\"secondary\">Deny</button></div>");
        f.append("</form>");
        // The styles are added to the page's own style element, because the policy allows only
        // inline styles.
        return html.replace("</main>", f.toString() + "</main>")
									.replace("</style>", "form{display:flex;flex-direction:column;gap:12px}"
									+ "form p{margin:0}"
									+ "fieldset{border:1px solid var(--line);border-radius:8px;padding:8px 12px;margin:0}"
									+ "legend{color:var(--muted);padding:0 4px}"
									+ "label{display:flex;gap:8px;align-items:flex-start;margin:6px 0}"
									+ ".claim strong{color:var(--fg)}"
									+ ".warn{color:#c2410c}"
									+ ".buttons{display:flex;gap:8px;margin-top:8px}"
									+ "button{font:inherit;background:var(--accent);color:#fff;border:0;"
									+ "padding:8px 16px;border-radius:8px;cursor:pointer}"
									+ "button.secondary{background:transparent;color:var(--fg);"
									+ "border:1px solid var(--line)}</style>");
    }

    static final String FULL_WORDS =
									"Do what you can do through the API: your files, and the administration "
									+ "your roles allow. Never the operations that equal full administration.";
    static final String READ_WORDS =
									"It may only read: your files and what your roles let you see.";
    static final String LOOPBACK_WORDS =
									"It runs on this computer. Allow it only if you started this yourself.";
    /** The MCP address inside this server, matched on a client resource. */
    static final String MCP_PATH = "/WebInterface/api/v1/mcp";

    // --- the token endpoint ---

    public static void token(ServerSessionHTTP s, Properties f, String raw) throws Exception {
        String ip = s.thisSession == null ? "" : s.thisSession.uiSG("user_ip");
        if (!OAuthClients.enabled()) {
            // While the provider is off, the token endpoint answers 400 invalid_client, not the
            // 404 the other endpoints give.
            error(s, 400, "invalid_client", "OAuth for the API is off", null);
            return;
        }
        String grant = f.getProperty("grant_type", "");
        // a JWT bearer grant authenticates its client its own way
        if (grant.equals(JWT_GRANT)) { jwtBearerGrant(s, f, raw, ip); return; }
        OAuthClient client = authenticate(s, f, ip, "oauth.token.refused");
        if (client == null) { return; }
        boolean person = grant.equals("authorization_code") || grant.equals("refresh_token");
        if (!person && !grant.equals("client_credentials")) {
            refuse(s, 400, "unsupported_grant_type", "the grants are " + GRANTS, ip,
									client.id, "", "grant_type "
									+ (grant.length() > 60 ? grant.substring(0, 60) + "..." : grant));
            return;
        }
        // A sign-in client gets only person grants and a service client only client_credentials;
        // crossing over gives unauthorized_client.
        if (client.isService() == person) {
            refuse(s, 400, "unauthorized_client", client.isService()
									? "a service client uses client_credentials or jwt-bearer"
									: "a sign-in client gets its tokens through a person's sign-in", ip,
									client.id, "", client.isService() ? "a service client asked for a person's grant"
									: "a sign-in client asked for client_credentials");
            return;
        }
        if (grant.equals("authorization_code")) { codeGrant(s, client, f, raw, ip); }
        else if (grant.equals("refresh_token")) { refreshGrant(s, client, f, raw, ip); }
        else { clientCredentialsGrant(s, client, f, raw, ip); }
    }

    /** The client's authentication: a secret in the form body or in HTTP
     * Basic (RFC 6749 §2.3.1), or a JWT client assertion (RFC 7523 §2.2).
     * Every refusal is 401 invalid_client; the reason is in the audit log
     * only. */
    static OAuthClient authenticate(ServerSessionHTTP s, Properties f,
            String ip, String event) throws Exception {
        String clientId = f.getProperty("client_id", "");
        String secret = null;
        String why = null;
        String auth = s.headerLookup.getProperty("AUTHORIZATION", "").trim();
        boolean basic = auth.regionMatches(true, 0, "Basic ", 0, 6);
        if (basic) {
            try {
                String[] pair = GatewayOidc.basic(s);
                // A client_id in the form must match the Basic one; a mismatch counts as an
                // unreadable header.
                if (!clientId.equals("") && !clientId.equals(pair[0])) { throw new Exception("two client ids"); }
                clientId = pair[0];
                secret = pair[1];
            } catch (Exception bad) {
                why = "the Basic client authentication cannot be read, or names another client";
            }
            if (why == null && f.containsKey("client_secret")) {
                why = "a client secret both in the Basic header and in the form";
            }
        } else if (f.containsKey("client_secret")) {
            secret = f.getProperty("client_secret");
        }
        boolean keyJwt = false;
        if (why == null && (!f.getProperty("client_assertion_type", "").equals("")
									|| f.containsKey("client_assertion"))) {
            // An assertion is checked only when its type is JWT_BEARER and no secret came with it.
            // An assertion that checks names the client, and its id replaces clientId.
            String who = f.getProperty("client_assertion_type", "").equals(JWT_BEARER)
									&& secret == null ? GatewayOidc.clientAssertion(
									f.getProperty("client_assertion", ""), clientId, true) : null;
            if (who == null) { why = "a client assertion that does not check"; }
            else { clientId = who; keyJwt = true; }
        }
        String[] outside = new String[1];
        OAuthClient client = why == null ? client(clientId, false, false, ip, outside) : null;
        if (why == null) {
            if (client == null) {
                why = outside[0] == null ? "an unknown client" : "an outside client refused: " + outside[0];
            } else if (!client.enabled) {
                why = "the client is switched off";
            } else if (client.isPublic && (secret != null || keyJwt)) {
                why = "a public client that sent a secret or an assertion";
            } else if (!client.isPublic && !keyJwt && secret == null) {
                why = "a confidential client that sent no secret and no assertion";
            } else if (!client.isPublic && !keyJwt
									&& !GatewayOidc.secretMatches(client.secretHash, secret)) {
                why = "a wrong client secret";
            }
        }
        if (why == null) { return client; }
        AuditLog.write(event, "client " + mask(clientId), "", "", "refused", why, ip);
        // When the address allowance is used up, the 429 answer replaces the 401, so a guesser
        // learns nothing more.
        if (slowed(s, ip)) { return null; }
        error(s, 401, "invalid_client", "the client did not authenticate",
									basic ? "WWW-Authenticate: Basic realm=\"" + GatewayOidc.issuer() + "\"" : null);
        return null;
    }

    static void codeGrant(ServerSessionHTTP s, OAuthClient client,
            Properties f, String raw, String ip) throws Exception {
        // The code is removed before any check, so it is spent even when the exchange is refused;
        // a second try with the same code always gets "an unknown or used code".
        Code c = codes.remove(f.getProperty("code", ""));
        long now = System.currentTimeMillis();
        String who = c == null ? "" : c.group + "/" + c.userName;
        String why = c == null ? "an unknown or used code"
									: now - c.created > CODE_MS ? "a code older than 60 seconds"
									: (!c.client.equals(client.id) ? "a code of another client"
									: (!c.redirect.equals(f.getProperty("redirect_uri", ""))
									? "another redirect address than the code's" : null));
        if (why != null) {
            refuse(s, 400, "invalid_grant", "the code is unknown, used, expired, "
									+ "or for another client or address", ip, client.id, who, why);
            return;
        }
        if (!GatewayOidc.pkceMatches(c.challenge, f.getProperty("code_verifier", ""))) {
            refuse(s, 400, "invalid_grant", "the code_verifier does not match "
									+ "the code_challenge", ip, client.id, who,
									"the PKCE verifier does not match");
            return;
        }
        // a resource is optional in the exchange, but one that is sent must
        // be the code's
        java.util.Vector sent = values(raw, "resource");
        // Sending no resource is allowed; more than one, or one that is not the code's resource,
        // is refused.
        if (sent.size() > 1 || (sent.size() == 1
									&& !sameResource(sent.elementAt(0).toString(), c.resource))) {
            refuse(s, 400, "invalid_target", "the resource is not the one the "
									+ "code was given for", ip, client.id, who,
									"another resource than the code's");
            return;
        }
        if (!client.allowsResourceKind(c.kind)) {
            refuse(s, 400, "invalid_grant", "the client no longer gets tokens for this resource",
									ip, client.id, who, "the client no longer allows the " + c.kind + " resource");
            return;
        }
        // read back by name and checked: the code no longer stands for a
        // confirmed account if that changed while the browser had it
        Properties user = account(c.group, c.userName, c.userId);
        Principal p = user == null ? null : Principal.forUser(c.group, c.userName, user);
        why = p == null ? "the account no longer exists, or is another account now"
									: whoRefusal(client, p);
        if (why != null) {
            refuse(s, 400, "invalid_grant", "the account may not connect this client now",
									ip, client.id, who, why);
            return;
        }
        if (limited(s, client, c.userId, who, ip)) { return; }
        // the level only ever narrows: the consent answer, lowered by what
        // the client allows now
        String level = lowest(c.level, client.level, null);
        String[] refresh = null;
        if (client.refresh) {
            Properties g = new Properties();
            g.put("client", client.id);
            g.put("client_name", c.name == null ? client.name : c.name);
            g.put("redirect_uris", c.redirects == null ? join(client.redirectUris) : c.redirects);
            g.put("user_id", c.userId); g.put("user_name", c.userName);
            g.put("user_group", c.group);
            g.put("scope", scopeGiven(level, true));
            g.put("level", level);
            g.put("only", join(client.only));
            g.put("resource", c.resource); g.put("resource_kind", c.kind);
            g.put("ip", ip);
            g.put("days", String.valueOf(days(client)));
            g.put("idle_days", String.valueOf(OAuthClients.refreshIdleDays()));
            // When the connection cannot be made, the answer is a 500 and no token is issued.
            try { refresh = OAuthGrants.create(g); } catch (Exception fail) {
                refuse(s, 500, "server_error", "the connection could not be made",
									ip, client.id, who, "the connection could not be made: " + fail.getMessage());
                return;
            }
        }
        // As used here, create returns the refresh token first and the connection id second; the
        // id goes into the access token as its grant.
        issue(s, client, p, refresh == null ? "" : refresh[1], c.resource, c.kind,
									level, "authorization_code", refresh == null ? null : refresh[0], ip, who);
    }

    static void refreshGrant(ServerSessionHTTP s, OAuthClient client,
            Properties f, String raw, String ip) throws Exception {
        String presented = f.getProperty("refresh_token", "");
        String[] parts = OAuthGrants.parse(presented);
        Properties conn = parts == null ? null : OAuthGrants.find(parts[0]);
        // Unknown, ended and other-client refresh tokens all get the same description; only the
        // log tells them apart.
        if (conn == null) {
            refuse(s, 400, "invalid_grant", "the refresh token is unknown, used or ended",
									ip, client.id, "", parts == null ? "a string that is not a refresh token"
									: "an unknown refresh token");
            return;
        }
        String who = "connection " + conn.getProperty("id", "");
        if (!conn.getProperty("client", "").equals(client.id)) {
            refuse(s, 400, "invalid_grant", "the refresh token is unknown, used or ended",
									ip, client.id, who, "the refresh token belongs to another client");
            return;
        }
        String kind = conn.getProperty("resource_kind", "");
        if (!client.allowsResourceKind(kind)) {
            refuse(s, 400, "invalid_grant", "the client no longer gets tokens for this resource",
									ip, client.id, who, "the client no longer allows the " + kind + " resource");
            return;
        }
        String userId = conn.getProperty("user_id", "");
        String userName = conn.getProperty("user_name", "");
        String group = conn.getProperty("user_group", "");
        Properties user = account(group, userName, userId);
        Principal p = user == null ? null : Principal.forUser(group, userName, user);
        String why = p == null ? "the account no longer exists, or is another account now"
									: whoRefusal(client, p);
        if (why != null) {
            refuse(s, 400, "invalid_grant", "the account may not connect this client now",
									ip, client.id, who, why);
            return;
        }
        // a different resource than the connection's is refused, like at
        // the code exchange
        java.util.Vector sent = values(raw, "resource");
        if (sent.size() > 1 || (sent.size() == 1 && !sameResource(
									sent.elementAt(0).toString(), conn.getProperty("resource", "")))) {
            refuse(s, 400, "invalid_target", "a connection is for one resource for its whole life",
									ip, client.id, who, "another resource than the connection's");
            return;
        }
        // a scope may narrow a connection to read, never raise a read one
        String asked = f.containsKey("scope") ? askedLevel(f.getProperty("scope", "")) : null;
        if ("full".equals(asked) && conn.getProperty("level", "").equals("read")) {
            refuse(s, 400, "invalid_scope", "this connection may only read: ask for api:read",
									ip, client.id, who, "api asked on a read connection");
            return;
        }
        // The allowance is taken before OAuthGrants.refresh rotates the token, so a request turned
        // away with 429 leaves the presented refresh token usable.
        if (limited(s, client, userId, who, ip)) { return; }
        // A refresh token used a second time ends the connection, so a reused or stolen copy
        // cannot keep working.
        OAuthGrants.Refreshed r = OAuthGrants.refresh(presented, client.id, ip);
        if (r.token == null) {
            refuse(s, 400, "invalid_grant", "the refresh token is unknown, used or ended",
									ip, client.id, who, r.reused
									? "a refresh token was used twice: the connection ended" : r.refusal);
            return;
        }
        // the level of this connection may only fall, never rise above what
        // it was or what was just asked
        String level = lowest(conn.getProperty("level", ""), client.level, asked);
        issue(s, client, p, conn.getProperty("id", ""), conn.getProperty("resource", ""),
									kind, level, "refresh_token", r.token, ip, who);
    }

    /** RFC 6749 §4.4: the client acts as its own account, from its allowed
     * addresses, and gets no refresh token. */
    static void clientCredentialsGrant(ServerSessionHTTP s, OAuthClient client,
            Properties f, String raw, String ip) throws Exception {
        // The client's address rule is checked before the account and the resource are looked at.
        if (!addressAllowed(client, ip)) {
            refuseClient(s, ip, client.id, "", "the request came from "
									+ ip + ", which is not among the client's addresses");
            return;
        }
        serviceToken(s, client, f, raw, ip, "client_credentials", "");
    }

    /** RFC 7523 §2.1: a JWT of an outside issuer the service client trusts,
     * exchanged for a token. Client authentication, when the request carries
     * any, must name the same client. */
    static void jwtBearerGrant(ServerSessionHTTP s, Properties f,
            String raw, String ip) throws Exception {
        String id = f.getProperty("client_id", "");
        String auth = s.headerLookup.getProperty("AUTHORIZATION", "").trim();
        // Any form of client authentication in the request makes it a must; without any, the
        // client comes from client_id alone.
        boolean carries = auth.regionMatches(true, 0, "Basic ", 0, 6)
									|| f.containsKey("client_secret")
									|| f.containsKey("client_assertion")
									|| !f.getProperty("client_assertion_type", "").equals("");
        OAuthClient client;
        if (carries) {
            client = authenticate(s, f, ip, "oauth.token.refused");
            if (client == null) { return; }
            if (!id.equals("") && !id.equals(client.id)) {
                refuseClient(s, ip, id, "", "client_id names another client than the client authentication");
                return;
            }
        } else {
            client = client(id, false, false, ip, null);
        }
        // the issuer as sent rides every refusal below, masked and cut
        String sent = "issuer as sent " + cut(GatewayOidc.assertionIssuer(f.getProperty("assertion", "")), 100);
        String why = client == null ? "an unknown client"
									: (!client.enabled ? "the client is switched off" : null);
        // A sign-in client gets unauthorized_client; every other refusal in this grant is
        // invalid_client.
        if (why == null && !client.isService()) {
            refuse(s, 400, "unauthorized_client", "only a service client takes a JWT of an outside issuer",
									ip, client.id, sent, "a sign-in client asked for jwt-bearer");
            return;
        }
        if (why == null && client.federated.size() == 0) {
            why = "the client trusts no outside issuer";
        }
        if (why == null && !addressAllowed(client, ip)) {
            why = "the request came from " + ip + ", which is not among the client's addresses";
        }
        if (why != null) {
            refuseClient(s, ip, client == null ? id : client.id, sent, why);
            return;
        }
        OAuthIssuers.Result r = OAuthIssuers.check(client, f.getProperty("assertion", ""));
        // a listed issuer is named as it is; any other is shown as sent,
        // masked and cut
        String issuer = r.listed ? "issuer " + r.issuer : "no row, issuer as sent "
									+ cut(r.issuer, 100);
        // A null row means the assertion was refused; r.why holds the reason for the log.
        if (r.row == null) {
            refuse(s, 400, "invalid_grant", "the JWT was not accepted",
									ip, client.id, issuer, r.why);
            return;
        }
        serviceToken(s, client, f, raw, ip, "jwt-bearer (" + issuer + ")",
									", " + issuer);
    }

    /** The part of the two service grants below the questions they differ on:
     * the account the client acts for, and one token of the client's own
     * rights. */
    static void serviceToken(ServerSessionHTTP s, OAuthClient client,
            Properties f, String raw, String ip, String grantType,
            String via) throws Exception {
        String who = client.accountGroup + "/" + client.accountName + via;
        // the account stored under that name now must be the one the client
        // was made for, or a removed account's grants would walk with the
        // next account made under the same name
        Properties user = account(client.accountGroup, client.accountName, client.accountId);
        Principal p = user == null ? null
									: Principal.forUser(client.accountGroup, client.accountName, user);
        if (p == null) {
            refuse(s, 400, "invalid_grant",
									"the account this client acts as is gone, or is another account now",
									ip, client.id, who,
									"the account no longer exists, or was made again under its name (another user_id)");
            return;
        }
        String[] res = resourceFor(client, values(raw, "resource"));
        if (res == null) {
            refuse(s, 400, "invalid_target", "the resource is not one this "
									+ "client may ask for here", ip, client.id, who,
									"a resource that is not one of this server's, not one the client may have, or more than one");
            return;
        }
        // the allowance is taken before the token is made
        if (limited(s, client, client.accountId, who, ip)) { return; }
        issue(s, client, p, "", res[0], res[1],
									client.levelFor(f.getProperty("scope", "")), grantType, null, ip, who);
    }

    /** True when the client has no address rule, or the request's address
     * matches it. */
    static boolean addressAllowed(OAuthClient client, String ip) {
        // The && is evaluated before ||: an empty rule always passes, and otherwise the request
        // needs a non-empty address that matches.
        return client.ips.equals("") || !(ip == null || ip.equals(""))
									&& GrantSet.ipMatches(client.ips, ip);
    }

    /** invalid_client, one shape for every reason the client did not prove
     * itself: the difference between the rejections stays in the log only. */
    static void refuseClient(ServerSessionHTTP s, String ip, String clientId,
            String who, String why) throws Exception {
        // The actor is masked, because client_id comes from the request.
        AuditLog.write("oauth.token.refused", "client " + mask(clientId), "", who,
									"refused", "invalid_client: " + why, ip);
        if (slowed(s, ip)) { return; }
        boolean basic = s.headerLookup.getProperty("AUTHORIZATION", "").trim()
									.regionMatches(true, 0, "Basic ", 0, 6);
        error(s, 401, "invalid_client", "the client cannot get a token this way",
									basic ? "WWW-Authenticate: Basic realm=\"" + GatewayOidc.issuer() + "\"" : null);
    }

    /** Text that arrived, masked, freed of control characters and cut, for
     * quoting into the log: it cannot write its own second line there. */
    static String cut(String text, int max) {
        String m = mask(text == null ? "" : text);
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < m.length(); x++) {
            // Control characters are dropped before counting, and the result is cut at max.
            // Example: 150 printable characters with max 100 give 100 characters and "...".
            if (Character.isISOControl(m.charAt(x))) { continue; }
            if (sb.length() == max) { return sb + "..."; }
            sb.append(m.charAt(x));
        }
        return sb.toString();
    }

    /** An ECDSA signature from its raw R||S form to the DER one. */
    public static byte[] ecdsaDer(byte[] raw) throws Exception {
        return GatewayOidc.derOf(raw);
    }

    static void issue(ServerSessionHTTP s, OAuthClient client, Principal p,
            String grant, String resource, String kind, String level,
            String grantType, String refresh, String ip, String who) throws Exception {
        Properties t = new Properties();
        t.put("client", client.id); t.put("client_name", client.name);
        t.put("grant", grant); t.put("resource", resource);
        t.put("resource_kind", kind); t.put("level", level);
        t.put("only", join(client.only));
        t.put("minutes", String.valueOf(minutes(client)));
        // a service client's own address rule travels with its token
        t.put("ips", client.isService() ? client.ips : "");
        t.put("ip", ip);
        t.put("grant_type", grantType);
        String[] made;
        try { made = TokenStore.issueFor(p, t); } catch (Exception fail) {
            // a connection whose first token could not be made is ended at
            // once, so nothing unusable is left behind
            if (grantType.equals("authorization_code") && !grant.equals("")) {
                OAuthGrants.revoke(grant, "the server", "its first token could not be made");
            }
            refuse(s, 500, "server_error", "the token could not be made", ip,
									client.id, who, "the token could not be made: " + fail.getMessage());
            return;
        }
        Properties rec = TokenStore.find(made[1]);
        long expires = 0;
        // A missing or unreadable expiry gives 0, and expires_in then shows 0, never a negative
        // number.
        try { expires = Long.parseLong(rec == null ? "0" : rec.getProperty("expires", "0")); }
        catch (Exception nan) { expires = 0; }
        JSONObject json = new JSONObject();
        json.put("access_token", made[0]);
        json.put("token_type", "Bearer");
        // Milliseconds to seconds. Example: 3 600 500 ms left gives 3600.
        json.put("expires_in", Math.max(0, (expires - System.currentTimeMillis()) / 1000));
        // offline_access is named only when a refresh token is in this answer.
        json.put("scope", scopeGiven(level, refresh != null));
        if (refresh != null) { json.put("refresh_token", refresh); }
        java.util.Vector extra = GatewayOidc.cors(s);
        extra.addElement("Pragma: no-cache");
        GatewayHook.write(s, 200, "OK", "application/json", json.toJSONString(), extra);
    }

    /** One allowance per client and account, at the API's rate per minute.
     * True, and answered, when it is used up. */
    static boolean limited(ServerSessionHTTP s, OAuthClient client,
            String userId, String who, String ip) throws Exception {
        // The key joins the client id and user_id, so one account's requests do not use up
        // another's allowance.
        int wait = ApiLimits.take("oauth:" + client.id + ":" + userId,
									ApiSettings.ratePerMinute());
        if (wait <= 0) { return false; }
        AuditLog.write("oauth.token.refused", "client " + client.id, "", who, "refused",
									"too many token requests for this client and account", ip);
        slowDown(s, wait);
        return true;
    }

    /** One allowance per address across every client tried from it, so
     * guessing has to wait. True, and answered, when it is used up. */
    static boolean slowed(ServerSessionHTTP s, String ip) throws Exception {
        // The key is the address alone, shared across every client tried from it.
        int wait = ApiLimits.take("oauth-ip:" + ip, ApiSettings.ratePerMinute());
        if (wait <= 0) { return false; }
        slowDown(s, wait);
        return true;
    }

    static void refuse(ServerSessionHTTP s, int code, String error,
            String description, String ip, String clientId, String who,
            String why) throws Exception {
        AuditLog.write("oauth.token.refused", "client " + mask(clientId), "", who,
									"refused", error + ": " + why, ip);
        // only these two say something about an id or a grant: a request
        // naming neither has nothing to guess at, and waits for nothing
        if ((error.equals("invalid_client") || error.equals("invalid_grant"))
									&& slowed(s, ip)) { return; }
        error(s, code, error, description, null);
    }

    static void slowDown(ServerSessionHTTP s, int wait) throws Exception {
        java.util.Vector extra = GatewayOidc.cors(s);
        extra.addElement("Pragma: no-cache");
        extra.addElement("Retry-After: " + wait);
        JSONObject o = new JSONObject();
        o.put("error", "slow_down");
        o.put("error_description", "too many requests: try again in " + wait + " seconds");
        GatewayHook.write(s, 429, "Too Many Requests", "application/json", o.toJSONString(), extra);
    }

    static void error(ServerSessionHTTP s, int code, String error,
            String description, String header) throws Exception {
        // the CORS headers go on errors too, so a browser page can read why
        java.util.Vector extra = GatewayOidc.cors(s);
        extra.addElement("Pragma: no-cache");
        if (header != null) { extra.addElement(header); }
        JSONObject o = new JSONObject();
        o.put("error", error);
        if (description != null) { o.put("error_description", description); }
        // Codes that are not listed here get the reason phrase "Bad Request".
        String reason = code == 401 ? "Unauthorized"
									: (code == 405 ? "Method Not Allowed"
									: (code == 429 ? "Too Many Requests"
									: (code == 500 ? "Internal Server Error" : "Bad Request")));
        GatewayHook.write(s, code, reason, "application/json", o.toJSONString(), extra);
    }

    /** The client a line of the log is about, masked and cut: client_id is
     * user input, and logs must not carry token shapes in any part. */
    static String mask(String id) {
        String m = Secrets.maskTokens(id == null ? "" : id);
        return m.length() > 200 ? m.substring(0, 200) + "..." : m;
    }

    static String join(java.util.Vector v) {
        StringBuffer sb = new StringBuffer();
        // Elements are joined with newlines; an empty vector gives "".
        for (int x = 0; x < v.size(); x++) { sb.append(x == 0 ? "" : "\n").append(v.elementAt(x)); }
        return sb.toString();
    }

    // --- RFC 7009 token revocation ---

    /** 200 whether or not anything matched, so revocation cannot be used to
     * tell known tokens from unknown ones. Only a token the authenticated
     * client got, proven by its secret, is ended; the log says what happened. */
    public static void revoke(ServerSessionHTTP s, Properties f) throws Exception {
        String ip = s.thisSession == null ? "" : s.thisSession.uiSG("user_ip");
        if (!OAuthClients.enabled()) {
            GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
            return;
        }
        // Only a failed client authentication is answered otherwise, with 401 from authenticate;
        // every later outcome is 200 "{}".
        OAuthClient client = authenticate(s, f, ip, "oauth.revoke");
        if (client == null) { return; }
        String token = f.getProperty("token", "").trim();
        String what = "";
        String done = null;
        // Only the cfr_ and cft_ prefixes are handled; any other token changes nothing and is
        // logged as refused.
        if (token.startsWith("cfr_")) {
            String[] parts = OAuthGrants.parse(token);
            Properties c = parts == null ? null : OAuthGrants.find(parts[0]);
            if (c != null) {
                what = "connection " + parts[0];
                // ended only when the connection is this client's and the
                // refresh token is one it was given
                if (c.getProperty("client", "").equals(client.id)
									&& knownRefresh(c, parts[1])) {
                    OAuthGrants.revoke(parts[0], "client " + client.id, "revoked by its client");
                    done = "the connection and its tokens ended";
                }
            }
        } else if (token.startsWith("cft_")) {
            String[] parts = TokenCodec.parse(token);
            Properties t = parts == null ? null : TokenStore.find(parts[0]);
            if (t != null) {
                what = "token " + parts[0];
                // The token must have been issued to this client, and the secret part must match
                // the stored hash.
                if (client.id.equals(t.getProperty("oauth_client", ""))
									&& TokenCodec.sameHash(t.getProperty("hash", ""),
									TokenCodec.hash(parts[1]))) {
                    TokenStore.revoke(parts[0], "client " + client.id);
                    done = "the token ended";
                }
            }
        }
        AuditLog.write("oauth.revoke", "client " + client.id, "", what,
									done == null ? "refused" : "allowed",
									done == null ? "not a token this client got, or not known: left alone" : done, ip);
        java.util.Vector extra = GatewayOidc.cors(s);
        extra.addElement("Pragma: no-cache");   // RFC 7009 §2.2
        GatewayHook.write(s, 200, "OK", "application/json", "{}", extra);
    }

    /** True when the secret is the connection's current refresh token, its
     * grace one, or one of its previous ones. */
    static boolean knownRefresh(Properties c, String secret) {
        String h = TokenCodec.hash(secret);
        if (TokenCodec.sameHash(c.getProperty("refresh_hash", ""), h)) { return true; }
        if (!c.getProperty("grace_hash", "").equals("")
									&& TokenCodec.sameHash(c.getProperty("grace_hash", ""), h)) { return true; }
        // The previous hashes are kept newline-separated; blank lines are skipped.
        String[] prev = c.getProperty("refresh_prev", "").split("\n");
        for (int x = 0; x < prev.length; x++) {
            if (!prev[x].trim().equals("") && TokenCodec.sameHash(prev[x].trim(), h)) { return true; }
        }
        return false;
    }

    /** True when the origin is that of a redirect address of an enabled
     * client: the same scheme and authority, or for an http loopback
     * redirect, the same loopback host on any port. */
    static boolean corsAllows(java.util.Vector clients, String origin) {
        String o = origin == null ? "" : origin.trim();
		// only the plain shape of an origin: scheme, host and port
        if (!o.matches("(?i)https?://([a-z0-9.-]+|\\[[0-9a-f:.]+\\])(:[0-9]{1,5})?")) { return false; }
        String oh = hostOf(o);
        for (int x = 0; clients != null && x < clients.size(); x++) {
            OAuthClient c = (OAuthClient) clients.elementAt(x);
            // A switched-off client's addresses are skipped.
            if (!c.enabled) { continue; }
            for (int y = 0; y < c.redirectUris.size(); y++) {
                String r = c.redirectUris.elementAt(y).toString();
                String rl = r.toLowerCase();
                if (!rl.startsWith("http://") && !rl.startsWith("https://")) { continue; }
                String rh = hostOf(r);
                String rhl = rh.toLowerCase();
				// an http loopback redirect allows its host on any port;
				// every other address is held to its scheme and authority
                if (rl.startsWith("http://") && (rhl.equals("127.0.0.1")
									|| rhl.equals("[::1]") || rhl.equals("localhost"))) {
                    if (o.toLowerCase().startsWith("http://") && rh.equalsIgnoreCase(oh)) { return true; }
                } else {
                    String ro = r.substring(0, r.indexOf("://") + 3)
									+ authority(r.substring(r.indexOf("://") + 3));
                    if (ro.equalsIgnoreCase(o)) { return true; }
                }
            }
        }
        return false;
    }
}
