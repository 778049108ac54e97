package branevik.server;

import com.branevik.client.CertPinStore;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.gateway.Gateway;
import branevik.gateway.GatewayApp;
import branevik.gateway.GatewayKeys;
import branevik.gateway.GatewaySessions;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.oauth.OAuthClients;
import branevik.oauth.OAuthResource;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OpenID Connect provider for Gateway apps, and the router that hands
 * the OAuth requests of API clients to OAuthServer.
 * <p>
 * Codes, access tokens, and the apps each CrushMFT session was issued an
 * ID token for are kept in memory only; sweep() and sessionEnded() clear
 * them, and the back-channel logout is sent when a session ends.
 */
public class GatewayOidc {
	static final java.security.SecureRandom random = new java.security.SecureRandom();

	// How long an authorization code may be redeemed.
	static final long CODE_MS = 60_000L;
	// The event a back-channel logout token carries.
	static final String BACKCHANNEL_EVENT = "http://schemas.openid.net/event/backchannel-logout";

	static final String OFF = "{\"error\":\"not_found\",\"error_description\":\"The OpenID Connect provider is off.\"}";

	static class Code {
		String client;
		String sid; // the CrushMFT session - the session the person signs in to
		String user;
		String redirect;
		String scope;
		String nonce;
		String challenge;
		long created;
	}

	static class Token {
		String client;
		String sid;
		String user;
		String scope;
		long expires;
	}

	static final ConcurrentHashMap<String, Code> codes = new ConcurrentHashMap<String, Code>();
	static final ConcurrentHashMap<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	/** CrushMFT sid -> the apps its ID token was issued for. */
	static final ConcurrentHashMap<String, Vector> clientsBySession = new ConcurrentHashMap<String, Vector>();
	/** The one-time tickets a prompt=login or max_age sign-in parks on. */
	static final ConcurrentHashMap<String, Long> reauthTickets = new ConcurrentHashMap<String, Long>();
	static void purgeAssertionIds(long now_seconds) {
		java.util.Iterator<java.util.Map.Entry<String, Long>> it = assertionIds.entrySet().iterator();
		while (it.hasNext()) if (it.next().getValue() < now_seconds) it.remove();
	}
	/** client_assertion jti replay guard: "client jti" -> the assertion's own expiry.
	 * The claims are read before the key is looked up, so the map is bounded by
	 * MAX_ASSERTION_IDS and swept once the entries expire. */
	static final ConcurrentHashMap<String, Long> assertionIds = new ConcurrentHashMap<String, Long>();
	static final int MAX_ASSERTION = 16 * 1024;
	static final int MAX_ASSERTION_IDS = 100000;
	static final ConcurrentHashMap<String, String[]> subjects = new ConcurrentHashMap<String, String[]>();

	/** The apps that were issued an ID token in this CrushMFT session. */
	public static Vector clientsOf(String sid) {
		// A copy is handed out, so callers never iterate the live list.
		Vector v = clientsBySession.get(sid);
		return v == null ? new Vector() : new Vector(v);
	}

	public static boolean enabled() {
		// All three conditions are needed: the setting, a licence and a login URL.
		return ServerStatus.SG("gateway_oidc_enabled").equals("true") && Gateway.licensed()
				&& !Gateway.loginUrl().equals("");
	}

	public static String issuer() {
		return Gateway.loginUrl();
	}

	static boolean ours(String path) {
		return path.equals("/.well-known/openid-configuration") || path.equals("/.well-known/oauth-authorization-server") || path.startsWith("/oidc/") || path.startsWith("/.well-known/oauth-protected-resource");
	}

	public static boolean handle(ServerSessionHTTP s, String method, String path, String query) throws Exception {
		if (!ours(path))
			return false;

		// The protected-resource document is served before the on/off checks, so it does not
		// depend on either feature being enabled.
		if (path.startsWith("/.well-known/oauth-protected-resource"))
			return resourceDocument(s, method, path);

		boolean apps = enabled();
		boolean api = OAuthClients.enabled();
		if (!apps && !api) {
			if (path.startsWith("/oidc/"))
				GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
			return path.startsWith("/oidc/");
		}

		// When the apps' provider is off, false leaves this path unanswered here.
		if (path.equals("/.well-known/openid-configuration") && !apps)
			return false;

		if (method.equals("OPTIONS")) {
			preflight(s);
			return true;
		}

		if (path.equals("/.well-known/openid-configuration") || path.equals("/.well-known/oauth-authorization-server"))
			GatewayHook.write(s, 200, "OK", "application/json", discovery(apps, api).toJSONString(), cors(s));

		else if (path.equals("/oidc/authorize")) {
			String form = method.equals("POST") ? body(s) : "";
			Properties q = GatewayHook.params(query);
			if (method.equals("POST"))
				q.putAll(GatewayHook.params(form));
			// API client ids go to OAuthServer whatever the method. A POST passes the raw query
			// and form joined with "&".
			if (OAuthServer.apiClientId(q.getProperty("client_id", "")))
				if (api)
					OAuthServer.authorize(s, method, method.equals("POST") ? query + "&" + form : query, q);
				else
					OAuthServer.unknownClient(s);
			else if (apps)
				authorize(s, method, q, path + (query.equals("") ? "" : "?" + query));
			else
				GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
		}

		else if (path.equals("/oidc/token")) {
			if (!method.equals("POST")) {
				error(s, 405, "invalid_request", "use POST", null);
				return true;
			}

			String form;
			try {
				form = body(s);
			} catch (Exception e) {
				error(s, 400, "invalid_request", e.getMessage(), null);
				return true;
			}
			Properties f = GatewayHook.params(form);
			String id = routingId(s, f);
			// The client is the one of client_id, of Basic client
			// authentication, or of the signed assertion. API clients, and
			// cfr_ refresh tokens sent without a client, go to the API's
			// token endpoint; everything else to the apps' one.
			if (OAuthServer.apiClientId(id) || (id.equals("") && f.getProperty("refresh_token", "").startsWith("cfr_"))) {
				if (api)
					OAuthServer.token(s, f, form);
				else
					error(s, 400, "invalid_client", "OAuth for the API is off", null);
			} else if (apps)
				token(s, f);
			else
				GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
		}
		else if (path.equals("/oidc/revoke") && api) {
			if (!method.equals("POST")) {
				error(s, 405, "invalid_request", "use POST", null);
				return true;
			}
			Properties f;
			try {
				f = GatewayHook.params(body(s));
			} catch (Exception e) {
				error(s, 400, "invalid_request", e.getMessage(), null);
				return true;
			}
			OAuthServer.revoke(s, f);
		}
		else if (path.equals("/oidc/consent") && api)
			OAuthServer.consent(s, method);
		else if (!apps)
			GatewayHook.write(s, 404, "Not Found", "application/json", OFF, null);
		else if (path.equals("/oidc/jwks"))
			GatewayHook.write(s, 200, "OK", "application/json", GatewayKeys.jwks().toJSONString(), cors(s));
		else if (path.equals("/oidc/userinfo"))
			userinfo(s);
		else if (path.equals("/oidc/logout"))
			logout(s, merged(s, method, query));
		else
			GatewayHook.write(s, 404, "Not Found", "application/json", "{\"error\":\"not_found\"}", null);
		return true;
	}

	static boolean resourceDocument(ServerSessionHTTP s, String method, String path) throws Exception {
		if (!method.equals("GET") && !method.equals("HEAD"))
			return false;

		String[] kind = OAuthResource.resourceOfPath(path.substring("/.well-known/oauth-protected-resource".length()));

		if (kind == null || !OAuthResource.answers(kind[1]))
			return false;

		// The resource this document names is the address it was requested at.
		// An unknown host gets nothing.
		String host = s.requestAuthority();
		String address = OAuthResource.addressFor(host);
		if (address == null) {
			OAuthResource.unknownHost(host);
			return false;
		}

		java.util.Vector extra = new java.util.Vector();
		extra.addElement("Access-Control-Allow-Origin: *");
		GatewayHook.write(s, 200, "OK", "application/json", OAuthResource.document(address, kind[0], kind[1]).toJSONString(), extra);
		return true;
	}

	/**
	 * Which client a token request intends: its client_id, its Basic client
	 * authentication, the assertion's issuer - whichever is present first.
	 * "" for none.
	 */
	static String routingId(ServerSessionHTTP s, Properties f) {
		String id = f.getProperty("client_id", "");
		if (!id.equals(""))
			return id;
		// Unreadable Basic credentials are ignored for routing. The token endpoint reads them
		// again and refuses them there.
		try {
			String[] pair = basic(s);
			if (pair != null)
				return pair[0];
		} catch (Exception e) {
		}
		return assertionIssuer(f.getProperty("client_assertion", ""));
	}

	/** Who an assertion names as its issuer, read before anything checks
	 * it - and used to decide where to LOOK, never to decide anything. */
	static String assertionIssuer(String jwt) {
		try {
			String[] parts = jwt.split("\\.");
			if (parts.length != 3)
				return "";
			Object c = JSONValue.parse(new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8"));
			return c instanceof java.util.Map && ((java.util.Map) c).get("iss") != null ? String.valueOf(((java.util.Map) c).get("iss")) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A decoded pair with no ':' throws, because indexOf gives -1 and substring then fails.
	 */
	static String[] basic(ServerSessionHTTP s) throws Exception {
		String auth = s.headerLookup.getProperty("AUTHORIZATION", "").trim();
		if (!auth.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
		// Both halves are form-decoded, so a ':' or '%' inside the id or secret must arrive
		// percent-encoded.
		return new String[] {URLDecoder.decode(pair.substring(0, pair.indexOf(':')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf(':') + 1), "UTF-8")};
	}

	@SuppressWarnings("unchecked")
	static JSONObject discovery() {
		String i = issuer();
		JSONObject o = new JSONObject();
		o.put("issuer", i);
		o.put("authorization_endpoint", i + "/oidc/authorize");
		o.put("token_endpoint", i + "/oidc/token");
		o.put("userinfo_endpoint", i + "/oidc/userinfo");
		o.put("jwks_uri", i + "/oidc/jwks");
		o.put("end_session_endpoint", i + "/oidc/logout");
		o.put("response_types_supported", list("code"));
		o.put("response_modes_supported", list("query"));
		o.put("grant_types_supported", list("authorization_code"));
		o.put("subject_types_supported", list("public"));
		o.put("id_token_signing_alg_values_supported", list("ES256"));
		o.put("scopes_supported", list("openid", "profile", "email", "groups", "roles"));
		o.put("token_endpoint_auth_methods_supported", list("client_secret_basic", "client_secret_post", "private_key_jwt", "none"));
		o.put("token_endpoint_auth_signing_alg_values_supported", list("RS256", "ES256"));
		o.put("code_challenge_methods_supported", list("S256"));
		o.put("claims_supported", list("sub", "iss", "aud", "exp", "iat", "auth_time", "nonce", "sid", "preferred_username", "name", "given_name", "family_name", "email", "groups", "roles"));
		o.put("backchannel_logout_supported", Boolean.TRUE);
		o.put("backchannel_logout_session_supported", Boolean.TRUE);
		o.put("authorization_response_iss_parameter_supported", Boolean.TRUE);
		return o;
	}

	/** The document a client discovers, for whichever of the two features
	 * this server holds: the apps' OpenID Connect document, or a bare OAuth
	 * one, topped up with the grants, scopes and revocation endpoint of the
	 * API when OAuth for the API is on. */
	@SuppressWarnings("unchecked")
	static JSONObject discovery(boolean apps, boolean api) {
		JSONObject o;
		if (apps)
			o = discovery();
		else {
			String i = issuer();
			o = new JSONObject();
			o.put("issuer", i);
			o.put("authorization_endpoint", i + "/oidc/authorize");
			o.put("token_endpoint", i + "/oidc/token");
			o.put("response_types_supported", list("code"));
			o.put("response_modes_supported", list("query"));
			o.put("grant_types_supported", list("authorization_code"));
			// The scope list is empty when only the API is on, and the API's scopes are added
			// below.
			o.put("scopes_supported", list());
			o.put("token_endpoint_auth_methods_supported", list("client_secret_basic", "client_secret_post", "private_key_jwt", "none"));
			o.put("token_endpoint_auth_signing_alg_values_supported", list("RS256", "ES256"));
			o.put("code_challenge_methods_supported", list("S256"));
			o.put("authorization_response_iss_parameter_supported", Boolean.TRUE);
		}
		// list() builds new arrays on every call. Appending the API's grants and scopes here
		// therefore changes only this document.
		if (api) {
			((JSONArray) o.get("grant_types_supported")).add("refresh_token");
			((JSONArray) o.get("grant_types_supported")).add("client_credentials");
			((JSONArray) o.get("grant_types_supported")).add("urn:ietf:params:oauth:grant-type:jwt-bearer");
			JSONArray scopes = (JSONArray) o.get("scopes_supported");
			scopes.add("api");
			scopes.add("api:read");
			scopes.add("offline_access");
			o.put("revocation_endpoint", issuer() + "/oidc/revoke");
			o.put("revocation_endpoint_auth_methods_supported", list("client_secret_basic", "client_secret_post", "private_key_jwt", "none"));
			o.put("revocation_endpoint_auth_signing_alg_values_supported", list("RS256", "ES256"));
			if (OAuthClients.outside())
				// A client this server never heard of, named by the
				// metadata document its client_id points at.
				o.put("client_id_metadata_document_supported", Boolean.TRUE);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	static JSONArray list(String... items) {
		JSONArray a = new JSONArray();
		for (int x = 0; x < items.length; x++)
			a.add(items[x]);
		return a;
	}

	static GatewayApp client(String id) {
		// Ids are looked up in lower case, and an app counts as a client only while oidc is set on
		// it.
		GatewayApp app = id == null || id.equals("") ? null : Gateway.app(id.toLowerCase());
		return app != null && app.oidc ? app : null;
	}

	static void authorize(ServerSessionHTTP s, String method, Properties q, String self) throws Exception {
		String ip = s.thisSession.uiSG("user_ip");
		GatewayApp app = client(q.getProperty("client_id", ""));
		String redirect = q.getProperty("redirect_uri", "");
		// The redirect must equal a registered address exactly. Until it does, errors go to a page
		// and never to the redirect.
		if (app == null || !app.oidcRedirects.contains(redirect)) {
			// A request is never sent back to an address the app did not register.
			Gateway.audit("deny", "", app == null ? q.getProperty("client_id", "") : app.id, ip, app == null ? "OpenID Connect: an unknown client" : "OpenID Connect: a redirect address the app did not register");
			GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used", app == null ? "The app that sent you here is not known to this server." : "The app sent you here with an address it did not register.", null, null);
			return;
		}

		String state = q.getProperty("state", "");
		if (!q.getProperty("response_type", "").equals("code")) {
			back(s, redirect, "unsupported_response_type", "only the authorization code flow", state);
			return;
		}

		String scope = q.getProperty("scope", "");
		// Spaces are added on both sides so that only the whole word matches. "openid profile"
		// holds it, but "openidx" does not.
		if ((" " + scope + " ").indexOf(" openid ") < 0) {
			back(s, redirect, "invalid_scope", "the scope must hold openid", state);
			return;
		}

		String challenge = q.getProperty("code_challenge", "");
		// A challenge sent without a method defaults to "plain", which is then refused. Only S256
		// is accepted.
		String cm = q.getProperty("code_challenge_method", challenge.equals("") ? "" : "plain");
		if (!challenge.equals("") && (!cm.equals("S256") || !challenge.matches("[A-Za-z0-9._~-]{43,128}"))) {
			back(s, redirect, "invalid_request", "PKCE: only code_challenge_method S256", state);
			return;
		}
		if (challenge.equals("") && app.oidcPublic) {
			back(s, redirect, "invalid_request", "PKCE is required of this client", state);
			return;
		}

		if (!Gateway.licensed() || !app.enabled) {
			back(s, redirect, "temporarily_unavailable", app.name + " is not available", state);
			return;
		}

		// The session the person signs in to - there is no second one.
		SessionCrush crush = s.thisSession;
		boolean signedIn = crush != null && crush.user != null && crush.uiBG("user_logged_in") && GatewaySessions.remainingSeconds(crush) > 0;
		String prompt = q.getProperty("prompt", "");
		if (!signedIn) {
			if ((" " + prompt + " ").indexOf(" none ") >= 0) {
				back(s, redirect, "login_required", "sign in at CrushMFT first", state);
				return;
			}
			// They return here once they are in. A POST's form has been
			// read by now, so it returns as the query.
			String again = method.equals("GET") ? self : "/oidc/authorize?" + query(q);
			GatewayHook.redirect(s, "/WebInterface/login.html?link=" + GatewayHook.enc(again) + "&app=" + GatewayHook.enc(app.id), null, 302);
			return;
		}

		// prompt=login and max_age ask for a fresh sign-in; a one-time
		// ticket lets the sign-in made for it through once.
		long now = System.currentTimeMillis();
		boolean fresh = (" " + prompt + " ").indexOf(" login ") >= 0;
		long maxAge = -1;
		try {
			if (!q.getProperty("max_age", "").equals(""))
				maxAge = Long.parseLong(q.getProperty("max_age"));
		} catch (Exception e) {
			back(s, redirect, "invalid_request", "max_age is a number of seconds", state);
			return;
		}
		// The ticket is removed as it is read, so it works at most once. It counts only if the
		// sign-in happened at or after the moment the ticket was made, which means the old session
		// cannot use it.
		Long ticketMade = reauthTickets.remove(q.getProperty("crushmft_reauth", ""));
		boolean reauthed = ticketMade != null && Gateway.signedInAt(crush) >= ticketMade;
		// max_age is in seconds, and the sign-in time is in milliseconds. With max_age=300 and a
		// sign-in 400 s ago, 400000 > 300000, so a fresh sign-in is asked for. With max_age=0,
		// almost any session is older than allowed.
		if (!reauthed && (fresh || (maxAge >= 0 && now - Gateway.signedInAt(crush) > maxAge * 1000))) {
			if ((" " + prompt + " ").indexOf(" none ") >= 0) {
				back(s, redirect, "login_required", "the sign-in is older than the app allows", state);
				return;
			}
			String ticket = value(18);
			reauthTickets.put(ticket, now);
			Properties again = (Properties) q.clone();
			again.remove("crushmft_reauth");
			again.put("crushmft_reauth", ticket);
			Gateway.audit("end", crush.uiSG("user_name"), app.id, ip, fresh ? "OpenID Connect prompt=login: sign in again" : "OpenID Connect max_age: sign in again");
			// The current session is ended before the redirect, so the login page has to make a
			// new sign-in. The ticket rides along in the returned link and expires in sweep()
			// after 10 minutes.
			GatewayHook.endCrushSession(crush.getId());
			GatewayHook.redirect(s, "/WebInterface/login.html?link=" + GatewayHook.enc("/oidc/authorize?" + query(again)) + "&app=" + GatewayHook.enc(app.id), null, 302);
			return;
		}

		// The app's access rules are checked on every sign-in, SSO included.
		String refusal = Gateway.refusal(app, crush, ip);
		if (refusal != null) {
			Gateway.audit("deny", crush.uiSG("user_name"), app.id, ip, "OpenID Connect: " + refusal);
			GatewayHook.page(s, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.", "Back to the portal", GatewayHook.portalLink());
			return;
		}
		// The redirect target for a step-up is built the same way as the login return above, so a
		// POST authorization survives it.
		if (GatewayHook.stepUp(s, app, crush, method.equals("GET") ? self : "/oidc/authorize?" + query(q), ip))
			return;

		Code c = new Code();
		c.client = app.id;
		c.sid = crush.getId();
		c.user = crush.uiSG("user_name");
		c.redirect = redirect;
		c.scope = scope;
		c.nonce = q.getProperty("nonce", "");
		c.challenge = challenge;
		c.created = System.currentTimeMillis();
		String code = value(32);
		codes.put(code, c);
		crush.active();
		// This value always holds 32 random bytes, which is 43 base64url characters. iss is added
		// so that the app can tell which provider answered.
		String to = redirect + (redirect.indexOf('?') >= 0 ? "&" : "?") + "code=" + GatewayHook.enc(code) + (state.equals("") ? "" : "&state=" + GatewayHook.enc(state)) + "&iss=" + GatewayHook.enc(issuer());
		GatewayHook.redirect(s, to, null, 302);
	}

	static void back(ServerSessionHTTP s, String redirect, String error, String description, String state) throws Exception {
		GatewayHook.redirect(s, redirect + (redirect.indexOf('?') >= 0 ? "&" : "?") + "error=" + error + "&error_description=" + GatewayHook.enc(description) + (state.equals("") ? "" : "&state=" + GatewayHook.enc(state)) + "&iss=" + GatewayHook.enc(issuer()), null, 302);
	}

	static String query(Properties q) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Object k : q.keySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(GatewayHook.enc(k.toString())).append('=').append(GatewayHook.enc(q.getProperty(k.toString())));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	static void token(ServerSessionHTTP s, Properties f) throws Exception {
		String ip = s.thisSession.uiSG("user_ip");
		String clientId = f.getProperty("client_id", "");
		String secret = null;
		String auth = s.headerLookup.getProperty("AUTHORIZATION", "").trim();
		if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
				String id = URLDecoder.decode(pair.substring(0, pair.indexOf(':')), "UTF-8");
				// A Basic id that differs from client_id is refused as unreadable, so one request
				// cannot name two clients.
				if (!clientId.equals("") && !clientId.equals(id))
					throw new Exception("two client ids");
				clientId = id;
				secret = URLDecoder.decode(pair.substring(pair.indexOf(':') + 1), "UTF-8");
			} catch (Exception e) {
				error(s, 401, "invalid_client", "the Basic client authentication cannot be read", "WWW-Authenticate: Basic realm=\"" + issuer() + "\"");
				return;
			}
		} else if (f.containsKey("client_secret"))
			secret = f.getProperty("client_secret");

		// A signed assertion authenticates the client; it may fill an empty
		// client id, but must match one named by client_id or Basic, and
		// never comes together with a secret.
		String assertionType = f.getProperty("client_assertion_type", "");
		boolean keyJwt = false;
		if (!assertionType.equals("")) {
			String who = assertionType.equals("urn:ietf:params:oauth:client-assertion-type:jwt-bearer") ? clientAssertion(f.getProperty("client_assertion", ""), clientId) : null;
			if (who == null || secret != null) {
				Gateway.audit("deny", "", clientId, ip, "OpenID Connect: a client assertion that does not check");
				error(s, 401, "invalid_client", "the client assertion does not check", null);
				return;
			}
			clientId = who;
			keyJwt = true;
		}

		GatewayApp app = client(clientId);
		// A verified assertion authenticates any app. Otherwise a public app must send no secret,
		// and a confidential one must send a secret that matches.
		boolean authenticated = app != null && (keyJwt || (app.oidcPublic ? secret == null : secret != null && secretMatches(app, secret)));
		if (!authenticated) {
			Gateway.audit("deny", "", clientId, ip, "OpenID Connect: a token request whose client did not authenticate");
			error(s, 401, "invalid_client", "the client did not authenticate", auth.equals("") ? null : "WWW-Authenticate: Basic realm=\"" + issuer() + "\"");
			return;
		}
		if (!f.getProperty("grant_type", "").equals("authorization_code")) {
			error(s, 400, "unsupported_grant_type", "only authorization_code", null);
			return;
		}

		// The code is removed before it is checked. A failed attempt therefore uses it up too, and
		// two concurrent redemptions cannot both get it.
		Code c = codes.remove(f.getProperty("code", ""));
		if (c == null || System.currentTimeMillis() - c.created > CODE_MS || !c.client.equals(app.id) || !c.redirect.equals(f.getProperty("redirect_uri", ""))) {
			// Codes are single use, and a code that fails to redeem is gone for good too.
			Gateway.audit("deny", c == null ? "" : c.user, app.id, ip, "OpenID Connect: an unknown, used, expired or misdirected code");
			error(s, 400, "invalid_grant", "the code is unknown, used, expired, or for another client or address", null);
			return;
		}
		String verifier = f.getProperty("code_verifier", "");
		// A verifier sent for a code that was made without a challenge fails as well. PKCE is
		// checked whenever either side has it.
		if (!c.challenge.equals("") || !verifier.equals("")) {
			boolean ok = !c.challenge.equals("") && pkceMatches(c.challenge, verifier);
			if (!ok) {
				Gateway.audit("deny", c.user, app.id, ip, "OpenID Connect: the PKCE verifier does not match");
				error(s, 400, "invalid_grant", "the code_verifier does not match the code_challenge", null);
				return;
			}
		}

		// The session must still be live, and the app's access rules are
		// checked again against it before any token is issued.
		SessionCrush crush = GatewaySessions.crushSession(c.sid);
		// The session is looked up again at redemption. A session that ended, or whose access
		// rules no longer admit it, gets no tokens even with a valid code.
		String refusal = crush == null ? "the CrushMFT session ended" : Gateway.refusal(app, crush, crush.uiSG("user_ip"));
		if (refusal != null) {
			Gateway.audit("deny", c.user, app.id, ip, "OpenID Connect: " + refusal);
			error(s, 400, "invalid_grant", refusal, null);
			return;
		}

		long now = System.currentTimeMillis() / 1000;
		long life = app.oidcMinutes * 60L;
		Token t = new Token();
		t.client = app.id;
		t.sid = c.sid;
		t.user = c.user;
		t.scope = c.scope;
		// life is in seconds and expires in milliseconds. With oidcMinutes = 60, life is 3600,
		// expires_in is 3600 and expires is now*1000 + 3600000.
		t.expires = (now + life) * 1000;
		String access = value(32);
		tokens.put(access, t);

		JSONObject id = claims(app, crush, c.scope, true);
		id.put("iss", issuer());
		id.put("aud", app.id);
		id.put("azp", app.id);
		id.put("iat", now);
		id.put("exp", now + life);
		id.put("auth_time", Gateway.signedInAt(crush) / 1000);
		if (!c.nonce.equals(""))
			id.put("nonce", c.nonce);
		// The token names the session by a hash, never the CrushMFT session id;
		// the back-channel logout names it the same way.
		id.put("sid", sessionId(c.sid));
		// These records let sessionEnded() send back-channel logouts and drop tokens. The sub and
		// user kept come from the most recent token issued in the session.
		Vector clients = clientsBySession.computeIfAbsent(c.sid, (k) -> new Vector());
		if (!clients.contains(app.id))
			clients.addElement(app.id);
		// The stored sub is the one the ID token carried, so the logout token names the subject
		// the same way.
		subjects.put(c.sid, new String[] {String.valueOf(id.get("sub")), c.user});

		JSONObject response = new JSONObject();
		response.put("access_token", access);
		response.put("token_type", "Bearer");
		response.put("expires_in", life);
		response.put("id_token", GatewayKeys.sign(id));
		response.put("scope", c.scope);
		Gateway.audit("start", c.user, app.id, ip, "OpenID Connect sign-in");
		java.util.Vector extra = cors(s);
		extra.addElement("Pragma: no-cache");
		GatewayHook.write(s, 200, "OK", "application/json", response.toJSONString(), extra);
	}

	/** The client a signed client assertion authenticates, or null: iss must
	 * equal sub, aud must name this token endpoint or the issuer, exp must lie
	 * within the next five minutes, the jti is spent once, and the signature
	 * must check against one of the client's RS256 or ES256 keys. */
	static String clientAssertion(String jwt, String claimedId) {
		return clientAssertion(jwt, claimedId, false);
	}

	static String clientAssertion(String jwt, String claimedId, boolean apiClient) {
		try {
			if (jwt == null || jwt.length() > MAX_ASSERTION)
				return null;
			String[] parts = jwt.split("\\.");
			if (parts.length != 3)
				return null;
			java.util.Map header = (java.util.Map) JSONValue.parse(new String(Base64.getUrlDecoder().decode(parts[0]), "UTF-8"));
			java.util.Map c = (java.util.Map) JSONValue.parse(new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8"));
			String iss = String.valueOf(c.get("iss"));
			String sub = String.valueOf(c.get("sub"));
			if (!iss.equals(sub))
				return null; // a client assertion is issued by the client about itself
			if (!claimedId.equals("") && !claimedId.equals(iss))
				return null;

			// The keys come only from the client that iss names, and iss must equal sub and any
			// claimed id. An assertion can therefore never authenticate a client other than the
			// one whose keys signed it.
			String jwks = apiClient ? OAuthServer.clientJwks(iss) : appJwks(iss);
			if (jwks == null || jwks.equals(""))
				return null; // only the listed keys of THIS client convince it
			Object aud = c.get("aud");
			String endpoint = issuer() + "/oidc/token";
			boolean audOk = aud instanceof java.util.List ? ((java.util.List) aud).contains(endpoint) || ((java.util.List) aud).contains(issuer()) : endpoint.equals(String.valueOf(aud)) || issuer().equals(String.valueOf(aud));
			long now = System.currentTimeMillis() / 1000;
			long exp = c.get("exp") instanceof Number ? ((Number) c.get("exp")).longValue() : 0;
			String jti = c.get("jti") == null ? "" : String.valueOf(c.get("jti"));
			// exp must lie between now and five minutes from now. At now = 1000, exp 1000 through
			// 1300 pass, while 999 or 1301 fail. The bound keeps each stored jti short-lived,
			// because the jti is held only until its own exp.
			if (!audOk || exp < now || exp > now + 300 || jti.equals("") || jti.length() > 256)
				return null;
			// This runs after the claim checks and before any signature work. A full map is swept
			// first, and is refused only if it is still full once the expired entries are gone.
			if (assertionIds.size() >= MAX_ASSERTION_IDS) {
				// Reclaim the entries whose assertions have expired.
				purgeAssertionIds(now);
				if (assertionIds.size() >= MAX_ASSERTION_IDS)
					return null; // fail closed rather than let the replay guard grow
			}

			String alg = String.valueOf(header.get("alg"));
			if (!alg.equals("RS256") && !alg.equals("ES256"))
				return null;
			String kid = header.get("kid") == null ? null : String.valueOf(header.get("kid"));
			byte[] sig = Base64.getUrlDecoder().decode(parts[2]);
			byte[] input = (parts[0] + "." + parts[1]).getBytes("US-ASCII");
			java.util.Vector keys = clientKeys(jwks);
			for (int x = 0; x < keys.size(); x++) {
				Object[] k = (Object[]) keys.elementAt(x);
				// A kid narrows the search only when both the assertion and the key carry one. If
				// either has none, every key of the matching type is tried.
				if (kid != null && k[0] != null && !kid.equals(k[0]))
					continue;
				// The alg and the KEY must agree: an ES256 signature is
				// never checked against an RSA key, or any other mix.
				java.security.PublicKey pk = (java.security.PublicKey) k[1];
				boolean rsa = pk instanceof java.security.interfaces.RSAPublicKey;
				if (rsa != alg.equals("RS256"))
					continue;
				java.security.Signature verifier = java.security.Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
				verifier.initVerify(pk);
				verifier.update(input);
				// Only a signature that verifies spends the jti, so unsigned or wrongly signed
				// assertions never add to the replay guard. putIfAbsent makes the check and the
				// record one step: of two requests with the same "client jti", only one is
				// accepted.
				if (verifier.verify(rsa ? sig : derOf(sig))) {
					if (assertionIds.putIfAbsent(iss + " " + jti, exp) != null)
						return null; // spent once, like a code
					return iss;
				}
			}
			return null;
		} catch (Exception e) {
			Log.log("SERVER", 2, "OpenID Connect: client assertion: " + e);
			return null;
		}
	}

	/** The JWKS a per-app client named in its config, or null. */
	static String appJwks(String id) {
		GatewayApp app = client(id);
		return app == null ? null : app.oidcJwks;
	}

	/** The keys a client's JWKS publishes, as {kid, PublicKey} - EC P-256
	 * and RSA only; enough to verify ES256 and RS256. */
	public static java.util.Vector clientKeys(String jwks) throws Exception {
		java.util.Vector out = new java.util.Vector();
		Object o = JSONValue.parseWithException(jwks);
		// A JWKS that is not shaped like {"keys": [...]} throws. Entries of another kty or curve
		// are skipped.
		java.util.List list = o instanceof java.util.Map && ((java.util.Map) o).get("keys") instanceof java.util.List ? (java.util.List) ((java.util.Map) o).get("keys") : null;
		if (list == null)
			throw new Exception("a JWKS is {\"keys\": [...]}");
		for (int x = 0; x < list.size(); x++) {
			if (!(list.get(x) instanceof java.util.Map))
				continue;
			java.util.Map k = (java.util.Map) list.get(x);
			String kty = String.valueOf(k.get("kty"));
			java.security.PublicKey pk = null;
			if (kty.equals("RSA")) {
				java.math.BigInteger n = new java.math.BigInteger(1, Base64.getUrlDecoder().decode(String.valueOf(k.get("n"))));
				java.math.BigInteger e = new java.math.BigInteger(1, Base64.getUrlDecoder().decode(String.valueOf(k.get("e"))));
				pk = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(n, e));
			} else if (kty.equals("EC") && "P-256".equals(String.valueOf(k.get("crv")))) {
				java.security.AlgorithmParameters ap = java.security.AlgorithmParameters.getInstance("EC");
				ap.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
				java.security.spec.ECParameterSpec spec = ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
				java.security.spec.ECPoint w = new java.security.spec.ECPoint(new java.math.BigInteger(1, Base64.getUrlDecoder().decode(String.valueOf(k.get("x")))), new java.math.BigInteger(1, Base64.getUrlDecoder().decode(String.valueOf(k.get("y")))));
				pk = java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.ECPublicKeySpec(w, spec));
			}
			if (pk != null)
				out.addElement(new Object[] {k.get("kid") == null ? null : String.valueOf(k.get("kid")), pk});
		}
		return out;
	}

	/** A raw R||S 64-byte ES256 signature as the DER the EC verifier wants. */
	static byte[] derOf(byte[] raw) throws Exception {
		if (raw.length != 64)
			throw new Exception("not an ES256 signature");
		byte[] rInt = derInt(Arrays.copyOfRange(raw, 0, 32));
		byte[] sInt = derInt(Arrays.copyOfRange(raw, 32, 64));
		byte[] out = new byte[2 + rInt.length + sInt.length];
		out[0] = 0x30; // a SEQUENCE
		// DER short-form length, which is valid below 128. Each INTEGER is at most 35 bytes (02,
		// 21, 00 and 32 bytes), so the body is at most 70 bytes. For example, an r with its high
		// bit set and an s of 31 significant bytes give 35 + 33 = 68 in the length byte and 70
		// bytes in all.
		out[1] = (byte) (rInt.length + sInt.length);
		System.arraycopy(rInt, 0, out, 2, rInt.length);
		System.arraycopy(sInt, 0, out, 2 + rInt.length, sInt.length);
		return out;
	}

	static byte[] derInt(byte[] raw) {
		int i = 0;
		// Leading zero bytes are dropped, but the last byte is always kept, so an all-zero half
		// still encodes as 02 01 00.
		while (i < raw.length - 1 && raw[i] == 0)
			i++;
		// A set high bit would read as negative in DER, so one 00 byte is put in front. The new
		// array starts zeroed, which is what leaves that byte in place.
		boolean pad = (raw[i] & 0x80) != 0;
		byte[] out = new byte[2 + (pad ? 1 : 0) + (raw.length - i)];
		out[0] = 0x02;
		out[1] = (byte) (out.length - 2);
		System.arraycopy(raw, i, out, 2 + (pad ? 1 : 0), raw.length - i);
		return out;
	}

	/**
	 * A client's secret is kept as the hex SHA-256 hash of the secret, never
	 * the secret itself. The presented secret is hashed and compared in
	 * constant time, as ASCII bytes, against the stored hex hash.
	 */
	static boolean secretMatches(GatewayApp app, String secret) throws Exception {
		return secretMatches(app.oidcSecretHash, secret);
	}

	static boolean secretMatches(String hash, String secret) throws Exception {
		// An app with no stored hash never matches, whatever secret is sent.
		if (hash.equals(""))
			return false;
		// The presented secret hashes to 64 lowercase hex characters. The stored hash is
		// lowercased before comparing, so uppercase hex is accepted too.
		String h = hex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")));
		return MessageDigest.isEqual(h.getBytes("US-ASCII"), hash.toLowerCase().getBytes("US-ASCII"));
	}

	static boolean pkceMatches(String challenge, String verifier) throws Exception {
		// RFC 7636: the verifier is 43..128 unreserved characters, no more.
		return verifier.matches("[A-Za-z0-9._~-]{43,128}") && MessageDigest.isEqual(challenge.getBytes("US-ASCII"), b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"))).getBytes("US-ASCII"));
	}

	/** [secret, stored hash] for a new OIDC client - the hash is kept, never
	 * the secret. */
	public static String[] newSecret() {
		try {
			String v = value(32);
			return new String[] {v, hex(MessageDigest.getInstance("SHA-256").digest(v.getBytes("UTF-8")))};
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static JSONObject claims(GatewayApp app, SessionCrush crush, String scope, boolean idToken) {
		Properties user = crush.user == null ? new Properties() : crush.user;
		String name = crush.uiSG("user_name");
		String sc = " " + scope + " ";
		JSONObject o = new JSONObject();
		String sub = user.getProperty("user_id", "");
		// sub falls back to the user name when the user has no user_id.
		o.put("sub", sub.equals("") ? name : sub);
		// A claim group is included only if the request asked for the scope and the app allows it.
		if (sc.indexOf(" profile ") >= 0 && app.oidcScopes.contains("profile")) {
			o.put("preferred_username", name);
			String first = user.getProperty("first_name", "").trim();
			String last = user.getProperty("last_name", "").trim();
			String full = (first + " " + last).trim();
			o.put("name", full.equals("") ? name : full);
			if (!first.equals(""))
				o.put("given_name", first);
			if (!last.equals(""))
				o.put("family_name", last);
		}
		if (sc.indexOf(" email ") >= 0 && app.oidcScopes.contains("email") && !user.getProperty("email", "").equals("")) {
			o.put("email", user.getProperty("email", ""));
			// email_verified is always reported as false.
			o.put("email_verified", Boolean.FALSE);
		}
		if (sc.indexOf(" groups ") >= 0 && app.oidcScopes.contains("groups")) {
			JSONArray g = new JSONArray();
			g.addAll(Gateway.groupsOf(RbacServer.connOf(crush), name));
			o.put("groups", g);
		}
		if (sc.indexOf(" roles ") >= 0 && app.oidcScopes.contains("roles")) {
			JSONArray r = new JSONArray();
			r.addAll(Principal.forSession(crush).roles);
			o.put("roles", r);
		}
		return o;
	}

	static void userinfo(ServerSessionHTTP s) throws Exception {
		String auth = s.headerLookup.getProperty("AUTHORIZATION", "").trim();
		String access = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
		Token t = access.equals("") ? null : tokens.get(access);
		SessionCrush crush = t == null ? null : GatewaySessions.crushSession(t.sid);
		GatewayApp app = t == null ? null : client(t.client);
		// A token that is expired, whose session has ended, or whose app is no longer an OIDC
		// client is refused. Any such token that was found is also dropped from the map.
		if (t == null || t.expires < System.currentTimeMillis() || crush == null || app == null) {
			if (t != null)
				tokens.remove(access);
			java.util.Vector extra = cors(s);
			extra.addElement("WWW-Authenticate: Bearer error=\"invalid_token\"");
			GatewayHook.write(s, 401, "Unauthorized", "application/json", "{\"error\":\"invalid_token\"}", extra);
			return;
		}
		GatewayHook.write(s, 200, "OK", "application/json", claims(app, crush, t.scope, false).toJSONString(), cors(s));
	}

	/**
	 * End the session, then send the browser to the address the app
	 * registered for after the logout, or to the sign-out link, or show
	 * the signed-out page.
	 */
	static void logout(ServerSessionHTTP s, Properties q) throws Exception {
		String ip = s.thisSession.uiSG("user_ip");
		String hint = q.getProperty("id_token_hint", "");
		String clientId = q.getProperty("client_id", "");
		if (clientId.equals("") && !hint.equals(""))
			try {
				// The hint's aud is read without checking its signature. It only picks the app
				// whose registered post-logout addresses are consulted.
				java.util.Map claims = (java.util.Map) JSONValue.parse(new String(Base64.getUrlDecoder().decode(hint.split("\\.")[1]), "UTF-8"));
				clientId = String.valueOf(claims.get("aud"));
			} catch (Exception e) {
			}
		GatewayApp app = client(clientId);
		SessionCrush crush = s.thisSession;
		String signout = "";
		if (crush != null && crush.user != null && crush.uiBG("user_logged_in")) {
			Gateway.audit("end", crush.uiSG("user_name"), app == null ? "" : app.id, ip, "OpenID Connect logout");
			signout = GatewayHook.signoutLink(crush.getId());
			GatewayHook.endCrushSession(crush.getId());
		}
		String after = q.getProperty("post_logout_redirect_uri", "");
		// Only a post-logout address the app registered is followed. Otherwise the flow falls back
		// to the sign-out link and then the signed-out page.
		if (app != null && !after.equals("") && app.oidcPostLogout.contains(after)) {
			String state = q.getProperty("state", "");
			GatewayHook.redirect(s, after + (state.equals("") ? "" : (after.indexOf('?') >= 0 ? "&" : "?") + "state=" + GatewayHook.enc(state)), null, 302);
		} else if (!signout.equals(""))
			GatewayHook.redirect(s, signout, null, 302);
		else
			GatewayHook.page(s, 200, "OK", "Signed out", "You are signed out of CrushMFT and its apps.", "Sign in again", "/WebInterface/login.html");
	}

	/**
	 * The CrushMFT session is gone: forget its apps, its subject and its access
	 * tokens, and send a back-channel logout to every app that registered an
	 * address for it.
	 */
	public static void sessionEnded(String sid) {
		// The session's tokens are removed even when no app was recorded for it.
		Vector clients = clientsBySession.remove(sid);
		String[] subject = subjects.remove(sid);
		java.util.Iterator<java.util.Map.Entry<String, Token>> it = tokens.entrySet().iterator();
		while (it.hasNext())
			if (it.next().getValue().sid.equals(sid))
				it.remove();
		// A logout token needs a subject, so without one none is sent.
		if (clients == null || subject == null)
			return;
		for (int x = 0; x < clients.size(); x++) {
			GatewayApp app = client(clients.elementAt(x).toString());
			if (app == null || app.oidcBackchannel.equals(""))
				continue;

			// Delivered in the background - a slow or dead app must not stall either the signing-out user or the sweep.
			String sub = subject[0], user = subject[1], sidHash = sessionId(sid);
			Thread t = new Thread(new Runnable() {
				public void run() {
					sendLogout(app, sub, user, sidHash);
				}
			}, "OpenID Connect back-channel logout " + app.id);
			// Daemon threads do not keep the JVM alive at shutdown.
			t.setDaemon(true);
			t.start();
		}
	}

	static void sendLogout(GatewayApp app, String sub, String user, String sidHash) {
		try {
			URL url = new URL(app.oidcBackchannel);
			InetAddress a = InetAddress.getByName(url.getHost());
			// The back-channel address may not be a closed address unless the app was saved by root.
			if (!app.savedByRoot
					&& EndpointPolicy.closedAddress(a.getHostAddress()) != null)
				throw new Exception("rule G7: " + EndpointPolicy.closedAddress(a.getHostAddress()));
			long now = System.currentTimeMillis() / 1000;
			JSONObject c = new JSONObject();
			c.put("iss", issuer());
			c.put("aud", app.id);
			c.put("iat", now);
			// The logout token is valid for two minutes.
			c.put("exp", now + 120);
			c.put("jti", value(16));
			c.put("sub", sub);
			c.put("sid", sidHash);
			JSONObject events = new JSONObject();
			events.put(BACKCHANNEL_EVENT, new JSONObject());
			c.put("events", events);
			byte[] body = ("logout_token=" + GatewayHook.enc(GatewayKeys.sign(c))).getBytes("UTF-8");
			// The address checked above is the one posted to, so a second lookup of the name cannot
			// turn the post to a closed address.
			if (!app.savedByRoot) {
				Gateway.audit("end", user, app.id, "", "OpenID Connect back-channel logout sent: " + branevik.api.ApiEvents.postTo(a, url, new String[][] { { "Content-Type", "application/x-www-form-urlencoded" } }, body, "oidc"));
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			CertPinStore.pinHttps(connection, "oidc");
			// Redirects are not followed, so the logout token is posted only to the registered
			// address. The timeouts cap each attempt at about 15 seconds.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(body);
			int response = connection.getResponseCode();
			connection.disconnect();
			Gateway.audit("end", user, app.id, "", "OpenID Connect back-channel logout sent: " + response);
		} catch (Exception e) {
			Gateway.audit("end", user, app.id, "", "OpenID Connect back-channel logout failed: " + e.getMessage());
		}
	}

	/** Drops expired codes, tokens, re-authentication tickets and assertion ids,
	 * and ends the OIDC state of every CrushMFT session that is gone. */
	public static void sweep() {
		long now = System.currentTimeMillis();
		java.util.Iterator<java.util.Map.Entry<String, Code>> codeIt = codes.entrySet().iterator();
		while (codeIt.hasNext())
			if (now - codeIt.next().getValue().created > CODE_MS)
				codeIt.remove();
		java.util.Iterator<java.util.Map.Entry<String, Token>> tokenIt = tokens.entrySet().iterator();
		while (tokenIt.hasNext())
			if (tokenIt.next().getValue().expires < now)
				tokenIt.remove();
		java.util.Iterator<java.util.Map.Entry<String, Long>> ticketIt = reauthTickets.entrySet().iterator();
		while (ticketIt.hasNext())
			if (now - ticketIt.next().getValue() > 10 * 60_000L)
				ticketIt.remove();
		java.util.Iterator<java.util.Map.Entry<String, Long>> assertionIt = assertionIds.entrySet().iterator();
		while (assertionIt.hasNext())
			if (assertionIt.next().getValue() * 1000 < now)
				assertionIt.remove();
		// The key set is copied because sessionEnded() removes entries from the same map.
		for (String sid : new Vector<String>(clientsBySession.keySet()))
			if (GatewaySessions.crushSession(sid) == null)
				sessionEnded(sid);
		OAuthServer.sweep();
	}

	/** What an ID token names its session as: the first 18 bytes of sha256("oidc-sid:" + CrushMFT id), base64url. */
	static String sessionId(String sid) {
		try {
			// 18 bytes encode to exactly 24 base64url characters with no padding.
			return b64(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(("oidc-sid:" + sid).getBytes("UTF-8")), 18));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The output runs to about 4/3 of the byte count: 16 bytes give 22 characters, 18 give 24 and
	 * 32 give 43.
	 */
	static String value(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return b64(b);
	}

	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02x", b[x] & 0xff));
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	static void error(ServerSessionHTTP s, int code, String error, String description, String header) throws Exception {
		java.util.Vector extra = cors(s);
		extra.addElement("Pragma: no-cache");
		if (header != null)
			extra.addElement(header);
		JSONObject o = new JSONObject();
		o.put("error", error);
		if (description != null)
			o.put("error_description", description);
		GatewayHook.write(s, code, code == 401 ? "Unauthorized" : code == 405 ? "Method Not Allowed" : "Bad Request", "application/json", o.toJSONString(), extra);
	}

	static Properties merged(ServerSessionHTTP s, String method, String query) throws Exception {
		Properties p = GatewayHook.params(query);
		if (method.equals("POST"))
			p.putAll(GatewayHook.params(body(s)));
		return p;
	}

	static String body(ServerSessionHTTP s) throws Exception {
		// A form body is a plain POST of known length, at most 16 KB.
		if (s.chunked || s.headerLookup.containsKey("CONTENT-ENCODING"))
			throw new Exception("send the form with a Content-Length and no Content-Encoding");
		long len = s.getRequestContentLength();
		if (len <= 0)
			return "";
		// The cast to int below is safe, because len is at most 16384 here.
		if (len > 16 * 1024)
			throw new Exception("the form is larger than 16 KB");
		InputStream in = s.original_is;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[(int) len];
		int read = 0;
		// read() may return fewer bytes than asked for, so the loop continues until all len bytes
		// have arrived.
		while (read < len) {
			int n = in.read(b, read, (int) len - read);
			if (n < 0)
				throw new Exception("the form ended early");
			read += n;
		}
		out.write(b, 0, read);
		s.http_len_max = 0;
		return new String(out.toByteArray(), "UTF-8");
	}

	@SuppressWarnings("unchecked")
	static java.util.Vector cors(ServerSessionHTTP s) {
		java.util.Vector extra = new java.util.Vector();
		String origin = s.headerLookup.getProperty("ORIGIN", "").trim();
		if (origin.equals(""))
			return extra;
		java.util.Vector apps = Gateway.apps();
		for (int x = 0; x < apps.size(); x++) {
			GatewayApp a = (GatewayApp) apps.elementAt(x);
			if (!a.oidc)
				continue;
			for (int y = 0; y < a.oidcRedirects.size(); y++) {
				String r = a.oidcRedirects.elementAt(y).toString();
				int slash = r.indexOf('/', r.indexOf("://") + 3);
				if ((slash < 0 ? r : r.substring(0, slash)).equalsIgnoreCase(origin)) {
					extra.addElement("Access-Control-Allow-Origin: " + origin);
					extra.addElement("Vary: Origin");
					return extra;
				}
			}
		}
		// An origin a registered API client declared is answered too - and no other is.
		if (OAuthClients.enabled() && OAuthServer.corsAllows(OAuthClients.clients(), origin)) {
			extra.addElement("Access-Control-Allow-Origin: " + origin);
			extra.addElement("Vary: Origin");
		}
		return extra;
	}

	static void preflight(ServerSessionHTTP s) throws Exception {
		java.util.Vector extra = cors(s);
		// The allow headers are added only for an allowed origin. Every preflight still gets a
		// 204.
		if (extra.size() > 0) {
			extra.addElement("Access-Control-Allow-Methods: GET, POST");
			extra.addElement("Access-Control-Allow-Headers: Authorization, Content-Type");
			extra.addElement("Access-Control-Max-Age: 600");
		}
		GatewayHook.write(s, 204, "No Content", "text/plain", "", extra);
	}
}
