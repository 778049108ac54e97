package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import branevik.gateway.Gateway;
import branevik.gateway.GatewayApp;
import branevik.gateway.GatewayCluster;
import branevik.gateway.GatewayKeys;
import branevik.gateway.GatewaySessions;
import branevik.gateway.GatewayStats;
import branevik.gateway.GatewayUpstream;
import branevik.handlers.CertPins;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// The App Gateway's entry point on the HTTP or HTTPS port. The port
// calls handle() and, when it returns true, stops. Anything else is
// the normal site, untouched.

public class GatewayHook {

    // Cookies CrushMFT owns. They are stripped from the headers sent
    // upstream and from the Set-Cookie lines coming back.

    static final String[] OWN_COOKIES = {"CrushAuth", "currentAuth", "CrushC2F", "CrushMFTApp", "CrushMFTAppState"};

    // ---- Main entry from the port. ----

    // Returns true when the request was an App Gateway request and the
    // port must stop here.
    public static boolean handle(ServerSessionHTTP s, String domain) throws Exception {
        if (s.headers.size() == 0)
            return false;
        boolean dmz = Common.dmz_mode;
        String line = s.headers.elementAt(0).toString();
        // The request line needs at least two spaces: method, target, version. Example: "GET
        // /a?b=1 HTTP/1.1" gives method GET, target "/a?b=1", path "/a" and query "b=1".
        if (!(line.indexOf(32) >= 0 && line.lastIndexOf(32) > line.indexOf(32)))
            return false;
        String method = line.substring(0, line.indexOf(32));
        String target = line.substring(line.indexOf(32) + 1, line.lastIndexOf(32));
        String path = target.indexOf(63) >= 0 ? target.substring(0, target.indexOf(63)) : target;
        String query = target.indexOf(63) >= 0 ? target.substring(target.indexOf(63) + 1) : "";

        // A request relayed from the DMZ instance is handled on the
        // inside.
        if (!dmz && s.from_dmz && s.headerLookup.containsKey("X-PROXY_GATEWAY_RELAY")) {
            return GatewayRelay.inside(s, method, path, target, domain);
        }

        GatewayApp app = Gateway.forHost(domain, s.server_item);

        // A Host header that is not an app: only the gateway's own
        // endpoints are answered, everything else goes to the normal
        // site.
        if (app == null) {
            // A DMZ instance answers the sign-out, step-up and sign-in
            // start paths only.
            if (dmz) {
                // A DMZ instance without apps leaves every request to the normal site.
                if (Gateway.apps().size() == 0)
                    return false;
                if (path.equals("/.crushmft/signout")) {
                    signout(s, query);
                } else if (path.equals("/.crushmft/verify")) {
                    verify(s, method, query);
                } else if (path.equals("/.crushmft/start")) {
                    start(s, method, target, query);
                } else {
                    return false;
                }
                return true;
            }
            // The public half of the signing key, answered
            // cross-origin for any Host, and only on a licensed site
            // whose key is published.
            if (path.equals("/.well-known/crushmft-gateway/jwks.json") && (method.equals("GET") || method.equals("HEAD"))
                    && Gateway.licensed() && GatewayKeys.published()) {
                Vector extra = new Vector();
                extra.addElement("Access-Control-Allow-Origin: *");
                write(s, 200, "OK", "application/json", GatewayKeys.jwks().toJSONString(), extra);
                return true;
            }
            // The OpenID Connect provider endpoints.
            if (GatewayOidc.handle(s, method, path, query))
                return true;
            // The SAML identity provider endpoints.
            if (GatewaySaml.handle(s, method, path, query))
                return true;
            if (path.equals("/.crushmft/signout")) {
                // The confirmation leg of single sign-out.
                signout(s, query);
                return true;
            }
            // Verify and start are answered only once at least one app exists; without apps the
            // paths fall through to the normal site.
            if (path.equals("/.crushmft/verify") && Gateway.apps().size() > 0) {
                // The step-up code page, answered for any Host.
                verify(s, method, query);
                return true;
            }
            if (path.equals("/.crushmft/start") && Gateway.apps().size() != 0) {
                // The sign-in start, answered for any Host; the app
                // comes in the query.
                start(s, method, target, query);
                return true;
            }
            return false;
        }

        // ACME HTTP-01 challenges for an app host go to the normal
        // site.
        if (path.startsWith("/.well-known/acme-challenge/"))
            return false;

        String scheme = s.server_item.getProperty("serverType", "HTTP").equalsIgnoreCase("HTTPS") ? "https" : "http";
        if (scheme.equals("http") && s.server_item.getProperty("https_redirect", "false").equalsIgnoreCase("true")) {
            // The port is stripped from the host, so the redirect goes to the default HTTPS port
            // with the same target.
            redirect(s, "https://" + s.hostString.replaceAll(":[0-9]+$", "") + target, null, 301);
            return true;
        }

        String ip = s.thisSession.uiSG("user_ip");

        // No licence or switched off: the app is not available. No
        // audit on each request.
        if (!Gateway.licensed()) {
            Licensing.refused(Feature.APP_GATEWAY, "the App Gateway (" + app.id + ")");
            page(s, 503, "Service Unavailable", "This app is not available", Licensing.refusal(Feature.APP_GATEWAY), null,
                 null);
            return true;
        }
        if (!app.enabled) {
            page(s, 503, "Service Unavailable", "This app is not available", app.name + " is turned off at the moment.", null,
                 null);
            return true;
        }
        Properties cookies = cookies(s);
        if (path.equals("/.crushmft/callback")) {
            callback(s, app, scheme, query, cookies, ip);
            return true;
        }
        if (path.equals("/.crushmft/logout")) {
            logout(s, app, cookies, ip);
            return true;
        }
        proxy(s, app, scheme, method, target, cookies, ip);
        return true;
    }

    // A connection is closing: give its app session's connection
    // count back.
    public static void closed(ServerSessionHTTP s) {
        if (s.gateway_session_key == null)
            return;
        // The key is cleared afterwards, so a second call for the same connection gives nothing
        // back.
        GatewaySessions.AppSession a = GatewaySessions.get(s.gateway_session_key);
        if (a != null)
            a.connections.decrementAndGet();
        s.gateway_session_key = null;
    }

    // ---- The proxy. ----

    static void proxy(ServerSessionHTTP s, GatewayApp app, String scheme, String method, String target, Properties cookies,
            String ip) throws Exception {
        boolean navigation = navigation(s, method);
        GatewaySessions.AppSession a = GatewaySessions.get(cookies.getProperty("CrushMFTApp", ""));
        long now = System.currentTimeMillis();
        // A session of another app is only ignored, not ended, since it still belongs to that
        // app's host.
        if (a != null && (!a.app.equals(app.id) || GatewaySessions.over(a, app, now))) {
            // A session of another app is ignored; one of this app
            // that is over is ended.
            if (a.app.equals(app.id)) {
                GatewaySessions.end(a.key);
                Gateway.audit("end", a.user, a.app, ip, "timed out or signed out");
            }
            a = null;
        }
        String cookie = cookies.getProperty("CrushMFTApp", "");
        // The node prefix is the part of the cookie before the first dot. A well-formed key from
        // another node is sent to that node. This is not done on a DMZ instance, nor for requests
        // relayed from one.
        if (a == null && !s.from_dmz && !Common.dmz_mode && GatewaySessions.wellFormed(cookie)
                && !cookie.startsWith(GatewaySessions.node() + ".")) {
            // The cookie names a session of another cluster node: hop
            // there instead of asking again.
            String peer = GatewayCluster.peerHost(cookie.substring(0, cookie.indexOf('.')));
            if (peer != null) {
                hop(s, app, scheme, peer, navigation, ip);
                return;
            }
        }
        SessionCrush crush = a == null ? null : GatewaySessions.crushSession(a.sid);
        if (crush == null) {
            // No session: sign in for a navigation, a JSON 401
            // otherwise.
            if (navigation)
                toSignIn(s, app, scheme, target, ip);
            else
                json(s, 401, "Unauthorized", "sign_in_required", "Your session has ended. Reload the page to sign in again.",
                     "WWW-Authenticate: CrushMFT realm=\"" + app.id + "\"");
            return;
        }

        // A DMZ instance does not run the access checks here.
        String refusal = Common.dmz_mode ? null : Gateway.refusal(app, crush, ip);
        if (refusal != null) {
            // The session may no longer be used: end it.
            GatewaySessions.end(a.key);
            Gateway.audit("deny", a.user, app.id, ip, refusal);
            // No detail in the browser: the reason is in the audit
            // entry, the user only learns that there is no access.
            if (navigation)
                page(s, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.",
                     "Back to the portal", portalLink());
            else
                json(s, 403, "Forbidden", "forbidden", "You may not use this app.", null);
            return;
        }
        // An empty method list allows every method. Methods are compared in upper case.
        if (app.methods.size() > 0 && !app.methods.contains(method.toUpperCase())) {
            json(s, 405, "Method Not Allowed", "method_not_allowed", method + " is not allowed for this app.",
                 "Allow: " + String.join(", ", app.methods));
            return;
        }
        if (app.maxBodyMb > 0) {
            long len = -1;
            try {
                len = Long.parseLong(s.headerLookup.getProperty("CONTENT-LENGTH", "-1").trim());
            } catch (Exception ignore) {
            }
            // maxBodyMb is in MiB: 10 allows 10485760 bytes.
            if (len > app.maxBodyMb * 1024L * 1024L) {
                json(s, 413, "Content Too Large", "too_large", "The request is larger than this app accepts.", null);
                return;
            }
        }
        if (!app.websockets && s.headerLookup.getProperty("UPGRADE", "").toLowerCase().indexOf("websocket") >= 0) {
            json(s, 403, "Forbidden", "websockets_off", "This app does not accept WebSockets.", null);
            return;
        }
        // Count this connection once per app session and enforce the
        // per-session connection limit.
        if (!a.key.equals(s.gateway_session_key)) {
            closed(s);
            int n = a.connections.incrementAndGet();
            // The key is set before the limit check so that closed() returns this count when the
            // refused connection closes; otherwise a 429 would leave the counter one too high.
            s.gateway_session_key = a.key;
            long max = ServerStatus.LG("gateway_max_connections_per_session");
            if (max > 0 && n > max) {
                json(s, 429, "Too Many Requests", "too_many_connections",
                     "This browser has too many connections open to the app.", null);
                // The connection closes after the 429.
                s.done = true;
                return;
            }
        }
        // This runs once per socket and never for a connection relayed from the DMZ.
        if (!s.ip_slot_released && !s.from_dmz) {
            // The connection no longer counts against the per-IP
            // limit; given back once per socket.
            QuickConnect.remove_ip_count(s.connection_ip);
            s.ip_slot_released = true;
        }

        // The app's login lifetime is over: end the app session and
        // sign in again.
        if (app.reauthMinutes > 0 && "reauth".equals(Gateway.stepUp(app, crush))) {
            GatewaySessions.end(a.key);
            if (navigation)
                toSignIn(s, app, scheme, target, ip);
            else
                signInAgain(s, app, scheme, target);
            return;
        }

        a.requests.incrementAndGet();
        // Only navigations and requests other than GET or HEAD count
        // as activity.
        if (navigation || !method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
            crush.active();
            a.last = now;
        }

        // In DMZ mode the request is relayed to the inside.
        if (Common.dmz_mode) {
            GatewayRelay.forward(s, app, crush, a, scheme, method, target, ip);
            return;
        }
        upstream(s, app, Gateway.Who.of(crush), scheme, a.key, navigation, method, target, ip, a.user);
    }

    // Forward the request to a chosen upstream and account for it.
    // The in-flight counter is held for the whole forward.
    static void upstream(ServerSessionHTTP s, GatewayApp app, Gateway.Who who, String scheme, String sessionKey,
            boolean navigation, String method, String target, String ip, String userLabel) throws Exception {
        String upstream = GatewayUpstream.pick(app);
        if (upstream == null) {
            // No upstream available.
            GatewayStats.request(app.id, 503);
            unavailable(s, app, navigation);
            return;
        }
        rewriteHeaders(s, app, who, scheme, upstream, sessionKey);
        GatewayUpstream.State st = GatewayUpstream.state(app, upstream);
        st.inFlight.incrementAndGet();
        s.gateway_app = app;
        // Reset so that a forward recording no status is logged and counted as 0, a broken-off
        // forward.
        s.gateway_status = 0;
        s.gateway_navigation = navigation;
        // Per-request logging is quiet below debug level 2.
        s.gateway_quiet = ServerStatus.IG("log_debug_level") < 2;
        // doReverseProxy may throw. The finally block still gives back the in-flight count and
        // clears gateway_app, so upstreamFailed() only answers while a forward is in progress.
        try {
            s.doReverseProxy(upstream, false, null);
        } finally {
            st.inFlight.decrementAndGet();
            s.gateway_app = null;
            s.gateway_quiet = false;
        }
        int status = s.gateway_status;
        GatewayStats.request(app.id, status);
        // Logged for every request at level "all", otherwise only
        // when the app answered 4xx/5xx or the forward broke off
        // (status 0). Never the query string, it may carry tokens.
        if (!app.logLevel.equals("off") && (app.logLevel.equals("all") || status >= 400 || status == 0))
            Log.log("SERVER", 0,
                    "App Gateway: " + app.id + " " + userLabel + " " + ip + " " + method + " " + safePath(target) + " -> "
                            + status);
    }

    // No upstream to answer: a page for a navigation, a JSON error
    // with a retry hint for anything else.
    static void unavailable(ServerSessionHTTP s, GatewayApp app, boolean navigation) throws Exception {
        if (navigation)
            page(s, 503, "Service Unavailable", "This app is not available", app.name + " cannot be reached at the moment. Try again in a minute.",
                 "Back to the portal", portalLink());
        else
            json(s, 503, "Service Unavailable", "unavailable", app.name + " cannot be reached at the moment.", "Retry-After: 30");
    }

    // A failed forward: answered with an error page, or JSON for
    // anything but a navigation. Returns false when nothing was
    // answered.
    public static boolean upstreamFailed(ServerSessionHTTP s, Exception e) {
        try {
            GatewayApp app = s.gateway_app;
            // When no gateway forward is running, false leaves the failure to the caller.
            if (app == null)
                return false;
            boolean navigation = s.gateway_navigation;
            if (e instanceof GatewayUpstream.Unreachable) {
                // Nothing forwarded at all.
                unavailable(s, app, navigation);
            } else {
                Log.log("SERVER", 0, "App Gateway: " + app.id + " the upstream failed: " + GatewayUpstream.reason(e));
                if (navigation)
                    page(s, 502, "Bad Gateway", app.name + " did not answer", "The app broke off the request. Try again; if it goes on, tell your administrator.",
                         "Back to the portal", portalLink());
                else
                    json(s, 502, "Bad Gateway", "upstream_failed", app.name + " did not answer.", null);
            }
            return true;
        } catch (Exception e2) {
            // If even the error answer cannot be written, false tells the caller that nothing was
            // answered.
            return false;
        }
    }

    // The session lives on another node of the cluster: proxy the
    // request there, checking the peer's certificate names.
    static void hop(ServerSessionHTTP s, GatewayApp app, String scheme, String peer, boolean navigation, String ip)
            throws Exception {
        // The app's network limits still apply on this node.
        if (!app.networkAllows(ip)) {
            Gateway.audit("deny", "", app.id, ip, "the address " + ip + " is not in the app's networks");
            if (navigation)
                page(s, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.",
                     "Back to the portal", portalLink());
            else
                json(s, 403, "Forbidden", "forbidden", "You may not use this app.", null);
            return;
        }
        // The peer is reached on the same port as this server item.
        String url = scheme + "://" + peer + ":" + s.server_item.getProperty("port", "") + "/";
        Log.log("HTTP_SERVER", 2, "App Gateway: " + app.id + " session of another server, hop to " + url);
        // Per-request logging only from debug level 2 on.
        s.gateway_quiet = ServerStatus.IG("log_debug_level") < 2;
        try {
            s.doReverseProxy(url, true, CertPins.sessionHopVerifyNames(s.sock, s.server_item.getProperty("sni_enabled", "false").equals("true")));
        } finally {
            s.gateway_quiet = false;
        }
    }

    // ---- Identity headers. ----

    // The request headers as the app gets them: client-sent trusted
    // headers dropped, CrushMFT's cookies removed, then the
    // forwarding and identity headers added.
    static void rewriteHeaders(ServerSessionHTTP s, GatewayApp app, Gateway.Who who, String scheme, String upstream,
            String appSessionKey) {
        Vector h = s.headers;
        String prefix = app.headerPrefix.toUpperCase(java.util.Locale.ROOT);
        // 1. Drop whatever the client sent in the namespaces that are
        // trusted downstream: the app's prefix, X-CrushMFT-, the
        // proxy and forwarding headers.
        for (int x = h.size() - 1; x > 0; x--) {
            String l = h.elementAt(x).toString();
            int colon = l.indexOf(':');
            if (colon <= 0)
                continue;
            String name = l.substring(0, colon).trim().toUpperCase(java.util.Locale.ROOT);
            if (name.startsWith(prefix) || name.startsWith("X-CRUSHMFT-") || name.startsWith("X-PROXY_") || name.startsWith("X-PROXY-")
                    || name.startsWith("X-FORWARDED-") || name.equals("FORWARDED") || name.equals("X-REAL-IP")) {
                h.removeElementAt(x);
                continue;
            }
            if (name.equals("COOKIE")) {
                // The app gets its own cookies, not CrushMFT's.
                String kept = stripCookies(l.substring(colon + 1));
                // When only CrushMFT cookies were sent, the Cookie header is removed rather than
                // left empty.
                if (kept.equals(""))
                    h.removeElementAt(x);
                else
                    h.setElementAt("Cookie: " + kept, x);
                continue;
            }
            if (name.equals("HOST") && app.hostHeader.equals("upstream")) {
                // The upstream's own address as Host, when the app
                // asks for it.
                try {
                    VRL vrl = new VRL(upstream);
                    // The result is host:port of the upstream. An unparsable upstream leaves the
                    // client's Host in place.
                    h.setElementAt("Host: " + vrl.getHost() + ":" + vrl.getPort(), x);
                } catch (Exception ignore) {
                }
            }
        }
        // The app's basic auth replaces whatever the client sent.
        if (!app.basicUser.equals("")) {
            // Index 0, the request line, is never looked at. Every Authorization line from the
            // client is dropped before the app's own one is added.
            for (int x = h.size() - 1; x > 0; x--)
                if (h.elementAt(x).toString().toUpperCase().startsWith("AUTHORIZATION:"))
                    h.removeElementAt(x);
            String pass = app.basicPassword.equals("") ? "" : ServerStatus.thisObj.common_code.decode_pass(app.basicPassword);
            h.addElement("Authorization: Basic "
                    + Base64.getEncoder().encodeToString((app.basicUser + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        }
        // 2. The forwarding headers.
        h.addElement("X-Forwarded-Proto: " + scheme);
        h.addElement("X-Forwarded-Host: " + Gateway.clean(s.hostString));
        // 3. Who is in it, if the app asks for it.
        if (app.headersMode) {
            // These identity headers are added only after step 1 has dropped every client-sent
            // header in the same namespaces, so a header of this name that reaches the app always
            // comes from here.
            Properties id = Gateway.identity(app, who);
            Enumeration e = id.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                h.addElement(k + ": " + id.getProperty(k));
            }
        }
        // The signed assertion, if the app asks for it.
        if (app.assertion) {
            try {
                // If signing fails, the request still goes upstream, only without the assertion.
                h.addElement("X-CrushMFT-Assertion: " + GatewayKeys.assertion(app, who, appSessionKey));
            } catch (Exception e) {
                Log.log("SERVER", 0, "App Gateway: " + app.id + " the assertion could not be signed: " + e);
            }
        }
    }

    // The cookie header without CrushMFT's own cookies. Order and the
    // rest of the cookies are untouched.
    static String stripCookies(String value) {
        StringBuffer out = new StringBuffer();
        // Empty parts are skipped and the kept cookies are rejoined with "; ". Example: "a=1;
        // CrushAuth=x; b=2" gives "a=1; b=2".
        String[] parts = value.split(";");
        for (int x = 0; x < parts.length; x++) {
            String c = parts[x].trim();
            if (c.equals(""))
                continue;
            String n = c.indexOf('=') >= 0 ? c.substring(0, c.indexOf('=')).trim() : c;
            boolean own = false;
            for (int y = 0; y < OWN_COOKIES.length; y++) {
                if (OWN_COOKIES[y].equalsIgnoreCase(n))
                    own = true;
            }
            if (!own) {
                if (out.length() > 0)
                    out.append("; ");
                out.append(c);
            }
        }
        return out.toString();
    }

    // Which Set-Cookie lines go out to the browser: CrushMFT's own
    // cookies not at all, the app's with any Domain attribute dropped
    // when the app asks for it.
    public static String responseCookie(GatewayApp app, String line) {
        // A null result drops the line entirely. The name is compared the same way as in
        // stripCookies().
        String v = line.substring(line.indexOf(':') + 1).trim();
        String n = v.indexOf('=') >= 0 ? v.substring(0, v.indexOf('=')).trim() : v;
        for (int y = 0; y < OWN_COOKIES.length; y++) {
            if (OWN_COOKIES[y].equalsIgnoreCase(n))
                return null;
        }
        if (!app.rewriteCookies)
            return line;
        // Case-insensitive removal of "; Domain=..." leaves the cookie host-only. Example: "a=1;
        // Domain=x; Path=/" becomes "a=1; Path=/".
        return line.replaceAll("(?i);\\s*domain\\s*=[^;]*", "");
    }

    // ---- Sign-in handshake. ----

    // No session and a navigation: forward to the portal's sign-in,
    // carrying the app and the requested path.
    static void toSignIn(ServerSessionHTTP s, GatewayApp app, String scheme, String target, String ip) throws Exception {
        String login = Gateway.loginUrl();
        if (login.equals("")) {
            page(s, 503, "Service Unavailable", "Sign-in is not set up", "The App Gateway has no sign-in address yet (Preferences, App Gateway, Portal).", null,
                 null);
            return;
        }
        String[] start = signInStart(s, app, scheme, target, login);
        redirect(s, start[0], start[1], 302);
    }

    // The sign-in start, as url and the state cookie.
    static String[] signInStart(ServerSessionHTTP s, GatewayApp app, String scheme, String target, String login) throws Exception {
        String state = GatewaySessions.newState();
        String url = login + "/.crushmft/start?app=" + enc(app.id) + "&h=" + enc(s.hostString) + "&sc=" + scheme
                + "&p=" + enc(safeReturn(target)) + "&st=" + state;
        // Path=/.crushmft/ limits the state cookie to the gateway's own paths. Max-Age=600 keeps
        // it for 10 minutes.
        String cookie = "CrushMFTAppState=" + state + "; Path=/.crushmft/; Max-Age=600; HttpOnly; SameSite=Lax"
                + (scheme.equals("https") ? "; Secure" : "");
        return new String[] {url, cookie};
    }

    // The login lifetime is over on a request that is not a
    // navigation: a 401 with the sign-in link in the body.
    static void signInAgain(ServerSessionHTTP s, GatewayApp app, String scheme, String target) throws Exception {
        Vector extra = new Vector();
        extra.addElement("WWW-Authenticate: CrushMFT realm=\"" + app.id + "\"");
        String login = Gateway.loginUrl();
        String url = "";
        if (!login.equals("")) {
            String[] start = signInStart(s, app, scheme, target, login);
            url = start[0];
            extra.addElement("Set-Cookie: " + start[1]);
        }
        String message = "This app asks for a new sign-in every " + (app.reauthMinutes == 1 ? "minute" : app.reauthMinutes + " minutes") + ". Reload the page to sign in again.";
        // Backslashes and quotes in the URL are percent-encoded so the JSON string cannot be
        // broken out of. The message is built only from reauthMinutes, for example 1 gives
        // "minute" and 30 gives "30 minutes".
        write(s, 401, "Unauthorized", "application/json", "{\"error\":\"sign_in_again\",\"message\":\"" + message + "\",\"sign_in\":\"" + url.replace("\\", "%5C").replace("\"", "%22")
                + "\"}", extra);
    }

    // /.crushmft/callback?code=&p=: the portal brings the user back
    // with a code, matched to this app and to the state cookie of
    // this browser, used once.
    static void callback(ServerSessionHTTP s, GatewayApp app, String scheme, String query, Properties cookies, String ip)
            throws Exception {
        Properties q = params(query);
        String back = safeReturn(q.getProperty("p", "/"));
        GatewaySessions.Code c = GatewaySessions.redeem(q.getProperty("code", ""));
        String state = cookies.getProperty("CrushMFTAppState", "");
        // A code for another app, a state cookie from another
        // browser, an expired or unknown code: all of them the same
        // reaction. The distinction only exists in the audit entry.
        if (c == null || !c.app.equals(app.id) || state.equals("") || !state.equals(c.state)) {
            // Each of these cases gets the same page; only the audit entry tells them apart.
            Gateway.audit("deny", "", app.id, ip, c == null ? "an unknown or used sign-in code" : "a sign-in code from another browser or app");
            page(s, 400, "Bad Request", "This sign-in link cannot be used", "It has expired, was used already, or was started in another browser.", "Sign in again",
                 "/");
            return;
        }
        SessionCrush crush = GatewaySessions.crushSession(c.sid);
        // The app's access checks must still hold.
        String refusal = crush == null ? "the CrushMFT session ended" : Gateway.refusal(app, crush, ip);
        if (refusal != null) {
            Gateway.audit("deny", crush == null ? "" : crush.uiSG("user_name"), app.id, ip, refusal);
            page(s, 403, "Forbidden", "You may not use " + app.name, refusal.equals("the CrushMFT session ended") ? "Your session has ended." : "Ask your administrator for access.",
                 "Back to the portal", portalLink());
            return;
        }
        GatewaySessions.AppSession a = GatewaySessions.create(app.id, c.sid, crush.uiSG("user_name"), ip);
        Gateway.audit("start", a.user, app.id, ip, "");
        Vector extra = new Vector();
        // Path=/ makes the browser send the key with every request to the app host. Secure is
        // added only on HTTPS.
        extra.addElement("Set-Cookie: CrushMFTApp=" + a.key + "; Path=/; HttpOnly; SameSite=Lax" + (scheme.equals("https") ? "; Secure" : ""));
        // The state cookie is used up.
        extra.addElement("Set-Cookie: CrushMFTAppState=; Path=/.crushmft/; Max-Age=0; HttpOnly; SameSite=Lax" + (scheme.equals("https") ? "; Secure" : ""));
        redirect(s, back, extra, 302);
    }

    // /.crushmft/logout: end the session and send the user to the
    // portal's sign-out, or to its login page.
    static void logout(ServerSessionHTTP s, GatewayApp app, Properties cookies, String ip) throws Exception {
        GatewaySessions.AppSession a = GatewaySessions.get(cookies.getProperty("CrushMFTApp", ""));
        String signout = "";
        // Single logout across apps: end the whole BraneVik session
        // with every app session on it.
        if (a != null && a.app.equals(app.id)) {
            signout = signoutLink(a.sid);
            endCrushSession(a.sid);
            Gateway.audit("end", a.user, app.id, ip, "signed out in the app");
        }
        String login = Gateway.loginUrl();
        Vector extra = new Vector();
        extra.addElement("Set-Cookie: CrushMFTApp=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax");
        if (login.equals(""))
            page(s, 200, "OK", "Signed out", "You are signed out.", null, null);
        else
            redirect(s, login + (signout.equals("") ? "/WebInterface/login.html" : signout), extra, 302);
    }

    // ---- Single logout across apps (front-channel). ----

    // One-time handles from a sign-out to its confirmation leg.
    // Entries past 5 minutes are swept on each new one.

    static final java.util.concurrent.ConcurrentHashMap<String, Object[]> signouts = new java.util.concurrent.ConcurrentHashMap();

    // The front-channel sign-out URLs of the apps and OpenID Connect
    // clients a BraneVik session used.
    public static Vector signoutUrls(String sid) {
        Vector ids = GatewaySessions.appsOf(sid);
        Vector clients = GatewayOidc.clientsOf(sid);
        // Ids of clients already in the list are not added twice, and each sign-out URL appears
        // once in the result.
        for (int x = 0; x < clients.size(); x++)
            if (!ids.contains(clients.elementAt(x)))
                ids.addElement(clients.elementAt(x));
        Vector out = new Vector();
        for (int x = 0; x < ids.size(); x++) {
            GatewayApp app = Gateway.app(ids.elementAt(x).toString());
            if (app != null && !app.signoutUrl.equals("") && !out.contains(app.signoutUrl))
                out.addElement(app.signoutUrl);
        }
        return out;
    }

    // The confirmation leg URL of a session's sign-out, or "" when no
    // app or SAML participant needs signing out.
    public static String signoutLink(String sid) {
        // A null sid, or a site without apps, has nothing to sign out.
        if (sid == null || Gateway.apps().size() == 0)
            return "";
        Vector urls = signoutUrls(sid);
        Vector saml = GatewaySaml.takeParticipants(sid);
        if (urls.size() == 0 && saml.size() == 0)
            return "";
        long now = System.currentTimeMillis();
        java.util.Iterator<java.util.Map.Entry<String, Object[]>> it = signouts.entrySet().iterator();
        // Entries older than 300000 ms (5 minutes) are dropped. Each entry holds {urls, SAML
        // participants, creation time as Long}, and signout() reads it in that layout.
        while (it.hasNext())
            if (now - (Long) it.next().getValue()[2] > 300000)
                it.remove();
        String h = GatewayOidc.value(18);
        signouts.put(h, new Object[] {urls, saml, now});
        return "/.crushmft/signout?h=" + h;
    }

    // /.crushmft/signout?h=: the confirmation leg of a sign-out. With
    // SAML participants waiting it chains into SAML single logout,
    // otherwise it shows the sign-out page. The handle is used once.
    static void signout(ServerSessionHTTP s, String query) throws Exception {
        // remove() makes the handle one-time, even when it has expired. An unknown or stale handle
        // gets the plain sign-out page with no app images.
        Object[] o = signouts.remove(params(query).getProperty("h", ""));
        if (o != null && System.currentTimeMillis() - (Long) o[2] <= 300000) {
            Vector saml = (Vector) o[1];
            if (saml.size() > 0 && GatewaySaml.enabled())
                GatewaySaml.startChain(s, saml, (Vector) o[0]);
            else
                signedOut(s, (Vector) o[0]);
        } else {
            signedOut(s, new Vector());
        }
    }

    // The sign-out page with each app's sign-out URL loading as a
    // hidden image. The img-src allows exactly the origins of those
    // URLs.
    public static void signedOut(ServerSessionHTTP s, Vector urls) throws Exception {
        StringBuffer imgs = new StringBuffer();
        StringBuffer origins = new StringBuffer();
        for (int x = 0; x < urls.size(); x++) {
            String u = urls.elementAt(x).toString();
            imgs.append("<img src=\"").append(Gateway.esc(u)).append("\" alt=\"\" width=\"1\" height=\"1\" style=\"position:absolute;left:-9999px\">");
            int slash = u.indexOf('/', u.indexOf("://") + 3);
            origins.append(' ').append(slash < 0 ? u : u.substring(0, slash));
        }
        String html = Gateway.page("Signed out", "You are signed out of CrushMFT and its apps.", "Sign in again", "/WebInterface/login.html");
        html = html.replace("</main>", imgs + "</main>");
        Vector extra = new Vector();
        // With no app URLs, img-src is 'none'.
        extra.addElement("Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; img-src"
                + (origins.length() == 0 ? " 'none'" : origins.toString()) + "; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
        write(s, 200, "OK", "text/html", html, extra);
    }

    // End a BraneVik session: its app sessions, its OpenID Connect
    // state, and its login entry.
    public static void endCrushSession(String sid) {
        GatewaySessions.endForSession(sid);
        GatewayOidc.sessionEnded(sid);
        Object o = SharedSession.find("branevik.sessions").get(sid);
        if (o instanceof SessionCrush c) {
            c.uiPUT("user_logged_in", "false");
            // The login entry leaves the table, as for a log out.
            SharedSession.find("branevik.sessions").remove(sid);
            try {
                ServerStatus.thisObj.remove_user(c.user_info);
            } catch (Exception ignore) {
            }
        }
    }

    // /.crushmft/start: the portal side of the sign-in, with the app
    // and the app host. Everything is checked before a code is
    // issued; without a session the user goes to the login first.
    static void start(ServerSessionHTTP s, String method, String target, String query) throws Exception {
        String ip = s.thisSession.uiSG("user_ip");
        Properties q = params(query);
        GatewayApp app = Gateway.app(q.getProperty("app", "").toLowerCase());
        String hostport = q.getProperty("h", "");
        // The port is cut off and the host lowercased before it is compared to app.hosts.
        String host = hostport.replaceAll(":[0-9]{1,5}$", "").toLowerCase();
        String sc = q.getProperty("sc", "https");
        String state = q.getProperty("st", "");
        // The app host must be one of the app's hosts and the raw h value must be lowercase
        // host[:port]; an uppercase host is refused. The state must be exactly 32 characters of
        // A-Z, a-z, 0-9, '_' or '-'. Only GET starts a sign-in.
        if (!method.equalsIgnoreCase("GET") || app == null || !app.hosts.contains(host) || !hostport.matches("[a-z0-9.-]+(:[0-9]{1,5})?")
                || !(sc.equals("http") || sc.equals("https")) || !state.matches("[A-Za-z0-9_-]{32}")) {
            page(s, 400, "Bad Request", "This link cannot be used", "Open the app from the portal, or from its own address.", "Go to the portal",
                 portalLink());
            return;
        }
        if (!Gateway.licensed() || !app.enabled) {
            page(s, 503, "Service Unavailable", "This app is not available", app.name + " cannot be opened at the moment.", "Back to the portal",
                 portalLink());
            return;
        }
        SessionCrush crush = s.thisSession;
        // Signed in means a user, the logged-in flag set and time left on the session.
        boolean signedIn = crush != null && crush.user != null && crush.uiBG("user_logged_in") && GatewaySessions.remainingSeconds(crush) > 0;
        if (!signedIn) {
            // The whole start URL is kept as the link, so after login the user comes back to this
            // same start with the same query.
            redirect(s, "/WebInterface/login.html?link=" + enc(target) + "&app=" + enc(app.id), null, 302);
            return;
        }
        String refusal = Gateway.refusal(app, crush, ip);
        if (refusal != null) {
            Gateway.audit("deny", crush.uiSG("user_name"), app.id, ip, refusal);
            // The reason stays in the audit entry, the browser only
            // learns that there is no access.
            page(s, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.", "Back to the portal",
                 portalLink());
            return;
        }
        if (stepUp(s, app, crush, target, ip))
            return;
        String code = GatewaySessions.newCode(app.id, crush.getId(), state, ip);
        // The code goes only to a host checked above against app.hosts, with the scheme limited to
        // http or https.
        redirect(s, sc + "://" + hostport + "/.crushmft/callback?code=" + enc(code) + "&p=" + enc(safeReturn(q.getProperty("p", "/"))), null, 302);
    }

    // The app's second factor or fresh login, when asked for. Returns
    // true when something was answered.
    static boolean stepUp(ServerSessionHTTP s, GatewayApp app, SessionCrush crush, String back, String ip) throws Exception {
        String need = Gateway.stepUp(app, crush);
        if (need == null)
            return false;
        if (need.equals("reauth")) {
            // The login is too old: end the CrushMFT session and sign
            // in again.
            Gateway.audit("end", crush.uiSG("user_name"), app.id, ip, "the login is older than " + app.reauthMinutes + " minutes: sign in again");
            endCrushSession(crush.getId());
            // The session ends before the redirect, so the login page starts a fresh login.
            redirect(s, "/WebInterface/login.html?link=" + enc(back) + "&app=" + enc(app.id), null, 302);
            return true;
        }
        redirect(s, "/.crushmft/verify?app=" + enc(app.id) + "&link=" + enc(back), null, 302);
        return true;
    }

    // /.crushmft/verify: the second-factor code page. GET shows the
    // code page, POST checks the code. Without a session or a known
    // app the user goes to the login.
    static void verify(ServerSessionHTTP s, String method, String query) throws Exception {
        String ip = s.thisSession.uiSG("user_ip");
        // A POST takes its fields from the body, a GET from the query.
        Properties q = params(method.equals("POST") ? GatewayOidc.body(s) : query);
        GatewayApp app = Gateway.app(q.getProperty("app", "").toLowerCase());
        String link = safeReturn(q.getProperty("link", "/"));
        SessionCrush crush = s.thisSession;
        boolean signedIn = crush != null && crush.user != null && crush.uiBG("user_logged_in") && GatewaySessions.remainingSeconds(crush) > 0;
        if (!signedIn || app == null) {
            redirect(s, "/WebInterface/login.html?link=" + enc(link), null, 302);
            return;
        }
        // An account without an authenticator cannot give the code.
        if (!Gateway.hasAuthenticator(app, crush, ip)) {
            Gateway.audit("deny", crush.uiSG("user_name"), app.id, ip, "the app needs a second factor and the account has no authenticator");
            page(s, 403, "Forbidden", app.name + " needs a second factor",
                 "Your account has no authenticator app set up. Set one up under your account's two-factor settings, or ask your administrator.", "Back to the portal",
                 portalLink());
            return;
        }
        String error = "";
        if (method.equals("POST")) {
            // The form must carry the nonce issued with the page.
            String nonce = crush.uiSG("gateway_verify_nonce");
            // The nonce is compared in constant time. A session that never got a code page has an
            // empty nonce and is always refused.
            if (nonce.equals("") || !MessageDigest.isEqual(nonce.getBytes("UTF8"), q.getProperty("nonce", "").getBytes("UTF8"))) {
                page(s, 400, "Bad Request", "This form cannot be used", "Open the app again.", "Back to the portal", portalLink());
                return;
            }
            // The count of tries is kept on the session.
            int tries = 0;
            // Reading and raising the count under the session's lock lets concurrent POSTs each
            // count as a try.
            synchronized (crush.user_info) {
                try {
                    tries = Integer.parseInt(crush.uiSG("gateway_verify_tries"));
                } catch (Exception ignore) {
                }
                tries++;
                crush.uiPUT("gateway_verify_tries", "" + tries);
            }
            // Tries are counted before the code is checked. From the sixth try on, the code is not
            // checked at all and the session ends.
            if (tries > 5) {
                // Too many tries end the session.
                endCrushSession(crush.getId());
                page(s, 403, "Forbidden", "Too many wrong codes", "You are signed out. Sign in again to go on.", "Sign in", "/WebInterface/login.html");
                return;
            }
            if (Gateway.checkCode(app, crush, ip, q.getProperty("code", "").trim())) {
                crush.uiPUT("gateway_second_factor_at", "" + System.currentTimeMillis());
                crush.uiPUT("gateway_verify_tries", "0");
                Gateway.audit("second_factor", crush.uiSG("user_name"), app.id, ip, "second factor given");
                redirect(s, link, null, 302);
                return;
            }
            Gateway.audit("deny", crush.uiSG("user_name"), app.id, ip, "a wrong second factor code (" + tries + ")");
            // The fifth wrong code ends the session, so at most five codes are ever checked on one
            // session.
            if (tries >= 5) {
                endCrushSession(crush.getId());
                page(s, 403, "Forbidden", "Too many wrong codes", "You are signed out. Sign in again to go on.", "Sign in", "/WebInterface/login.html");
                return;
            }
            error = "That code is not right. Try the one your authenticator shows now.";
        }
        // A fresh nonce for each form.
        String nonce = GatewayOidc.value(18);
        crush.uiPUT("gateway_verify_nonce", nonce);
        String html = Gateway.codePage(app.name, error, nonce, app.id, link);
        Vector extra = new Vector();
        extra.addElement("Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'self'; frame-ancestors 'none'");
        // The page after a wrong code is answered with 401; the first showing with 200.
        write(s, error.equals("") ? 200 : 401, error.equals("") ? "OK" : "Unauthorized", "text/html", html, extra);
    }

    // ---- Helpers. ----

    static String portalLink() {
        String login = Gateway.loginUrl();
        return login.equals("") ? "/" : login + "/WebInterface/Apps/index.html";
    }

    // Sec-Fetch-Mode decides whether a request is a navigation.
    // Without the header: a GET or HEAD whose Accept asks for HTML.
    // Everything else gets JSON answers.
    static boolean navigation(ServerSessionHTTP s, String method) {
        // When the header is present it alone decides.
        String mode = s.headerLookup.getProperty("SEC-FETCH-MODE", "").trim().toLowerCase();
        if (!mode.equals(""))
            return mode.equals("navigate");
        return (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD")) && s.headerLookup.getProperty("ACCEPT", "").toLowerCase().indexOf("text/html") >= 0;
    }

    // The return path must be local: never an outside target, never a
    // control character or backslash.
    static String safeReturn(String p) {
        // "//host" and "/\host" are refused because browsers read them as another host. Example:
        // "/docs?x=1" is kept, and "//other/x" becomes "/".
        if (p == null || p.length() > 4096 || !p.startsWith("/") || p.startsWith("//") || p.startsWith("/\\"))
            return "/";
        for (int x = 0; x < p.length(); x++) {
            if (p.charAt(x) < 32 || p.charAt(x) == 127 || p.charAt(x) == '\\')
                return "/";
        }
        return p;
    }

    static String safePath(String target) {
        String p = target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target;
        // The query is cut off and the path capped at 200 characters plus "...".
        return p.length() > 200 ? p.substring(0, 200) + "..." : p;
    }

    // First occurrence of each cookie name, as sent by the browser.
    static Properties cookies(ServerSessionHTTP s) {
        Properties out = new Properties();
        for (int x = 1; x < s.headers.size(); x++) {
            String l = s.headers.elementAt(x).toString();
            if (l.toUpperCase().startsWith("COOKIE:")) {
                String[] parts = l.substring(7).split(";");
                for (int y = 0; y < parts.length; y++) {
                    String c = parts[y].trim();
                    // A part needs a non-empty name before '='. The first cookie of a name wins,
                    // so a later duplicate cannot replace it.
                    if (c.indexOf('=') > 0) {
                        String n = c.substring(0, c.indexOf('=')).trim();
                        if (!out.containsKey(n))
                            out.put(n, c.substring(c.indexOf('=') + 1).trim());
                    }
                }
            }
        }
        return out;
    }

    // The query parameters, decoded; the first occurrence of a key
    // wins.
    static Properties params(String query) {
        Properties p = new Properties();
        String[] parts = query.split("&");
        for (int x = 0; x < parts.length; x++) {
            // A pair that fails to decode is skipped. The first value of a key is kept.
            if (parts[x].indexOf('=') > 0) {
                try {
                    String k = URLDecoder.decode(parts[x].substring(0, parts[x].indexOf('=')), "UTF-8");
                    if (!p.containsKey(k))
                        p.put(k, URLDecoder.decode(parts[x].substring(parts[x].indexOf('=') + 1), "UTF-8"));
                } catch (Exception ignore) {
                }
            }
        }
        return p;
    }

    /**
     * URLEncoder encodes a space as '+'.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // ---- Responses. Every answer carries Cache-Control: no-store. ----

    static void redirect(ServerSessionHTTP s, String location, Object cookies, int code) throws Exception {
        Vector extra = new Vector();
        // CR and LF are removed so that a location cannot end the header and add lines of its own.
        extra.addElement("Location: " + location.replace("\r", "").replace("\n", ""));
        if (cookies instanceof String)
            extra.addElement("Set-Cookie: " + cookies);
        else if (cookies instanceof Vector)
            extra.addAll((Vector) cookies);
        // Only 301 and 302 are used here; every code other than 301 gets the reason "Found".
        write(s, code, code == 301 ? "Moved Permanently" : "Found", "text/plain", "", extra);
    }

    static void page(ServerSessionHTTP s, int code, String reason, String title, String text, String linkText, String link) throws Exception {
        Vector extra = new Vector();
        extra.addElement("Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
        write(s, code, reason, "text/html", Gateway.page(title, text, linkText, link), extra);
    }

    static void json(ServerSessionHTTP s, int code, String reason, String error, String message, String header) throws Exception {
        Vector extra = new Vector();
        if (header != null)
            extra.addElement(header);
        // Double quotes in the message become single quotes to keep the JSON string closed. The
        // error codes passed in are fixed words.
        write(s, code, reason, "application/json", "{\"error\":\"" + error + "\",\"message\":\"" + message.replace("\"", "'") + "\"}", extra);
    }

    static void write(ServerSessionHTTP s, int code, String reason, String type, String body, Vector extra) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters.
        byte[] b = body.getBytes("UTF8");
        StringBuffer h = new StringBuffer();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        h.append("Content-Type: ").append(type).append("; charset=utf-8\r\n");
        h.append("Content-Length: ").append(b.length).append("\r\n");
        // These headers are sent on every answer written here.
        h.append("Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nX-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\n");
        for (int x = 0; extra != null && x < extra.size(); x++)
            h.append(extra.elementAt(x)).append("\r\n");
        // An unread request body must not be taken for the next
        // request: close the connection after such an answer.
        boolean body_sent = s.headerLookup.containsKey("TRANSFER-ENCODING") || !s.headerLookup.getProperty("CONTENT-LENGTH", "0").trim().equals("0");
        if (body_sent) {
            h.append("Connection: close\r\n");
            s.done = true;
        }
        h.append("\r\n");
        s.original_os.write(h.toString().getBytes("UTF8"));
        // HEAD gets the headers, including the Content-Length of the body, but not the body
        // itself.
        if (s.headers.size() == 0 || !s.headers.elementAt(0).toString().startsWith("HEAD "))
            s.original_os.write(b);
        s.original_os.flush();
    }
}
