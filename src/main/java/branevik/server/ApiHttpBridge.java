package branevik.server;

import branevik.api.ApiError;
import branevik.api.ApiHttp;
import branevik.api.ApiRouter;
import branevik.handlers.C2FToken;
import branevik.handlers.SessionCrush;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/** The admin API's HTTP transport: hands a request to ApiRouter.handle and
 *  writes its replies through ServerSessionHTTP. */
public class ApiHttpBridge implements ApiHttp {

    final ServerSessionHTTP http;
    final String requestLine, req_id, domain;
    final boolean own_anonymous_session;

    ApiHttpBridge(ServerSessionHTTP http, String requestLine, String req_id, String domain) {
        this.http = http;
        this.requestLine = requestLine;
        this.req_id = req_id;
        this.domain = domain;
        // Snapshot of writeCookieAuth before the router runs: set when this
        // request started a session of its own.
        this.own_anonymous_session = http.writeCookieAuth;
    }

    static String target(String requestLine) {
        int first = requestLine.indexOf(' '), last = requestLine.lastIndexOf(' ');
        return first >= 0 && last > first ? requestLine.substring(first + 1, last) : "";
    }

    public static boolean matches(String requestLine, String proxy) {
        return ApiRouter.matches(target(requestLine), proxy);
    }

    public static void handle(ServerSessionHTTP http, String requestLine, String req_id, String domain) {
        ApiHttpBridge bridge = new ApiHttpBridge(http, requestLine, req_id, domain);
        // Never a crush auth cookie on these routes.
        http.writeCookieAuth = false;
        ApiRouter.handle(bridge);
    }

    public String method() {
        int space = requestLine.indexOf(' ');
        return space < 0 ? "" : requestLine.substring(0, space).toUpperCase();
    }

    public String rawTarget() { return target(requestLine); }

    public String header(String name) {
        String v = http.headerLookup.getProperty(name.toUpperCase());
        return v == null ? null : v.trim();
    }

    public String remoteIp() { return http.thisSession.uiSG("user_ip"); }
    public String authority() { return http.requestAuthority(); }
    public boolean fromDmz() { return http.from_dmz; }
    public Properties listener() { return http.server_item; }
    public String proxyPrefix() { return http.proxy; }
    public SessionCrush session() { return http.thisSession; }
    public boolean hasSessionCookie() { return !http.request_crushauth.equals(""); }

    /** Client-IP auto-login plus header auth through the shared implementation.
     *  Returns whether a user is logged in; not being logged in is no error. */
    public boolean login() throws Exception {
        http.applyAutoHostHttp(domain);
        http.loginCheckHeaderAuth();
        SessionCrush session = http.thisSession;
        http.writeCookieAuth = false;
        return session.uiBG("user_logged_in") && session.user != null;
    }

    public byte[] readBody(long max) throws Exception {
        if(http.http_len_max <= 0 && http.chunked == false) return null;
        if(http.http_len_max > max) throw new ApiError(413, "payload_too_large", "The body is larger than " + max / 1024 + " KB.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[8192];
        int n;
        while((n = http.original_is.read(buf)) >= 0) {
            out.write(buf, 0, n);
            if(out.size() > max) throw new ApiError(413, "payload_too_large", "The body is larger than " + max / 1024 + " KB.");
            if(http.http_len_max > 0 && out.size() >= http.http_len_max) break;
        }
        return out.toByteArray();
    }

    public void write(int status, String reason, String contentType, Vector headers, byte[] body, boolean close) throws Exception {
        if(close) http.done = true;
        // Never a crush auth cookie with an API reply.
        http.writeCookieAuth = false;
        http.write_command_http("HTTP/1.1 " + status + " " + reason);
        if(contentType != null) http.write_command_http("Content-Type: " + contentType);
        for(int x = 0; headers != null && x < headers.size(); x++)
            if(configured(headers.elementAt(x).toString()) == false)
                http.write_command_http(ServerSessionHTTP.headerSafe(headers.elementAt(x).toString()));
        http.write_standard_headers();
        http.write_command_http("Content-Length: " + (body == null ? 0 : body.length));
        http.write_command_http("");
        if(http.head_request == false && body != null && body.length > 0)
            http.original_os.write(body);
        http.original_os.flush();
    }

    /** Extra-header lines configured by the http_header1..20 keys must ride
     *  out exactly once, so a route header naming the same key is dropped. */
    static boolean configured(String line) {
        int colon = line.indexOf(':');
        if(colon <= 0) return false;
        String name = line.substring(0, colon + 1).toLowerCase();
        for(int x = 1; x <= 20; x++)
            if(ServerStatus.SG("http_header" + x).trim().toLowerCase().startsWith(name))
                return true;
        return false;
    }

    /** The legacy action: requests still run through the shared ServerSessionAJAX, captured
     *  so the response body can be returned instead of written straight to the socket. */
    public String legacy(Properties request) throws Exception {
        OutputStream os = http.original_os;
        int part = http.response_part;
        boolean done = http.done;
        boolean writeCookieAuth = http.writeCookieAuth;
        boolean deleteCookieAuth = http.deleteCookieAuth;
        StringBuilder held_headers = http.held_headers;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        http.original_os = baos;
        http.response_part = 0;
        // No auth cookies while the captured action runs; the previous state is restored afterwards.
        http.writeCookieAuth = false;
        http.deleteCookieAuth = false;
        http.held_headers = null;
        try {
            if(http.thisSession.user_info.getProperty("authorization_header", "false").equals("true") == false)
                request.put("c2f", C2FToken.get(http.thisSession));
            new ServerSessionAJAX(http).processItems(request, new Vector(), req_id);
        } finally {
            http.original_os = os;
            http.response_part = part;
            http.done = done;
            http.writeCookieAuth = writeCookieAuth;
            http.deleteCookieAuth = deleteCookieAuth;
            http.held_headers = held_headers;
        }
        byte[] body = baos.toByteArray();
        int start = 0;
        // Skip the captured HTTP headers: the body starts after the first blank line.
        for(int x = 0; x + 3 < body.length; x++)
            if(body[x] == 13 && body[x + 1] == 10 && body[x + 2] == 13 && body[x + 3] == 10) {
                start = x + 4;
                break;
            }
        return new String(body, start, body.length - start, "UTF8").trim();
    }

    /** Headers, then the raw stream: the caller writes bytes directly after this. */
    public OutputStream openStream(int status, String contentType, Vector headers) throws Exception {
        http.done = true;
        // No crush auth cookie with a download (see write()).
        http.writeCookieAuth = false;
        http.write_command_http("HTTP/1.1 " + status + " OK");
        if(contentType != null) http.write_command_http("Content-Type: " + contentType);
        for(int x = 0; headers != null && x < headers.size(); x++)
            if(configured(headers.elementAt(x).toString()) == false)
                http.write_command_http(ServerSessionHTTP.headerSafe(headers.elementAt(x).toString()));
        http.write_standard_headers();
        http.write_command_http("Connection: close");
        http.write_command_http("");
        http.original_os.flush();
        return http.original_os;
    }

    /** A session this request started that never logged in is ended. */
    public void endAnonymousSession() {
        if(own_anonymous_session && http.thisSession.uiBG("user_logged_in") == false)
            http.thisSession.killSession();
    }

    public String requestId() {
        return "r" + (req_id.startsWith("_") ? req_id.substring(1) : req_id) +
            Long.toString(System.nanoTime() & 0xffffffL, 36);
    }
}
