/*
 * Stands in for an HTTP exchange so assistant commands can call the API router in process. run
 * builds an exchange, hands it to ApiRouter.handle, and returns it after the router has stored its
 * answer through write into status, contentType and answer. The headers the router asks for are
 * supplied from the fields and the session, such as the session's C2F token and the assistant's
 * mode and areas. Streams and legacy operations are refused with ApiError, and readBody applies
 * the router's size limit.
 */
package branevik.ai;

import branevik.api.ApiError;
import branevik.api.ApiHttp;
import branevik.api.ApiRouter;
import branevik.handlers.C2FToken;
import branevik.handlers.SessionCrush;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/** An in-process exchange through which the assistant calls the server's API. It carries the
    session the call comes from and keeps what the API writes back. */
public class AiHttp implements ApiHttp {
    final SessionCrush session;
    final String method;
    final String target;
    final String mode;
    final String areas;
    final String rid;
    final byte[] body;
    /**
     * status stays 0 and answer stays empty if the router never calls write.
     */
    public int status = 0;
    public String contentType = null;
    public byte[] answer = new byte[0];

    public AiHttp(SessionCrush session, String method, String target, byte[] body,
                  String mode, String areas, String rid) {
        this.session = session;
        this.method = method;
        this.target = target;
        this.body = body;
        this.mode = mode;
        this.areas = areas;
        this.rid = rid;
    }

    /** Make a call and return the exchange it answered through; the caller reads status and
        answer. */
    public static AiHttp run(SessionCrush session, String method, String target, byte[] body,
                             String mode, String areas, String rid) {
        AiHttp h = new AiHttp(session, method, target, body, mode, areas, rid);
        // The exchange is returned after handle returns, and the caller reads what write stored.
        ApiRouter.handle(h);
        return h;
    }

    /** The answer, as text. */
    public String text() {
        // Decodes the bytes as UTF-8, and any decoding failure gives empty text.
        try {return new String(answer, "UTF8");} catch (Exception e) {return "";}
    }

    @Override public boolean internal() {return true;}
    @Override public String method() {return method;}
    @Override public String rawTarget() {return target;}

    @Override
    public String header(String name) {
        // Header names are matched after lowercasing. Any header not listed is absent, which is
        // null.
        String n = name.toLowerCase();
        // A content type is given only when there is a body.
        if (n.equals("content-type"))
            return body == null ? null : "application/json";
        if (n.equals("x-crushmft-c2f"))
            return C2FToken.get(session);
        if (n.equals("x-crushmft-assistant"))
            return mode;
        if (n.equals("x-crushmft-assistant-areas"))
            return areas;
        if (n.equals("mcp-protocol-version"))
            return "2025-11-25";
        return null;
    }

    @Override public String remoteIp() {return session.uiSG("user_ip");}
    @Override public boolean fromDmz() {return false;}
    /** The listener of the session the call comes from. */
    @Override public Properties listener() {return session.server_item;}
    @Override public String proxyPrefix() {return "/";}
    @Override public SessionCrush session() {return session;}
    @Override public boolean hasSessionCookie() {return true;}
    /**
     * Counts as logged in only when the session has a user and its logged-in flag is set.
     */
    @Override public boolean login() {return session.user != null && session.uiBG("user_logged_in");}

    @Override
    public byte[] readBody(long max) throws Exception {
        // A null body passes and is returned as null, and a body over max raises 413.
        if (body != null && body.length > max)
            throw new ApiError(413, "payload_too_large", "The request is larger than the API takes.");
        return body;
    }

    @Override
    public void write(int status, String reason, String contentType, Vector headers, byte[] body, boolean close) {
        // Only the status, content type and body are kept. The reason, headers and close flag are
        // ignored, and a null body is stored as an empty array.
        this.status = status;
        this.contentType = contentType;
        this.answer = body == null ? new byte[0] : body;
    }

    @Override public void endAnonymousSession() {}

    @Override public String requestId() {return rid;}

    @Override
    public String legacy(Properties request) throws Exception {
        throw new ApiError(501, "not_implemented",
                "This operation needs the browser's own connection and is not open to the AI assistant.");
    }

    @Override
    public OutputStream openStream(int status, String contentType, Vector headers) throws Exception {
        throw new ApiError(400, "bad_request", "A stream is not open to the AI assistant.");
    }
}
