package branevik.api;

import branevik.handlers.SessionCrush;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * What the API edge needs from the HTTP implementation: the branevik.api
 * classes speak HTTP through this interface.
 */
public interface ApiHttp {

    /** The request method, as received. */
    String method();

    /** The request target, path and query together. */
    String rawTarget();

    /** A request header by name. */
    String header(String name);

    /** The peer's address. */
    String remoteIp();

    /** True when the request came through a DMZ. */
    boolean fromDmz();

    /** The listener properties. */
    Properties listener();

    /** The prefix the request target is mounted under. */
    String proxyPrefix();

    /** True for an internal call; such calls skip the licence check. */
    default boolean internal() {
        // Implementations must override this for a call to skip the licence check.
        return false;
    }

    /** The authority to advertise in API links; the Host header by default. */
    default String authority() {
        return header("Host");
    }

    /** The session of this request. */
    SessionCrush session();

    /** Whether the request carries a session cookie. */
    boolean hasSessionCookie();

    /** Sign the request in. */
    boolean login() throws Exception;

    /** Read the request body, up to {@code maxBytes} bytes. */
    byte[] readBody(long maxBytes) throws Exception;

    /** Write a complete response. */
    void write(int status, String statusText, String contentType, Vector headers, byte[] body,
            boolean keepOpen) throws Exception;

    /**
     * Start a streamed response whose length is not known up front.
     *
     * @return a stream to write the body into
     */
    OutputStream openStream(int status, String contentType, Vector headers) throws Exception;

    /** Forget the session this request created, once the exchange is over. */
    void endAnonymousSession();

    /** The id of this request, for correlating it with the server log. */
    String requestId();

    /** Run one request through the legacy dispatcher and return its response. */
    String legacy(Properties params) throws Exception;

    /**
     * Whether the API may answer this request in this edition.
     *
     * @param op the operation being asked about, or null when none is known
     * @return null to proceed; else the 403 problem naming the feature,
     *         edition and licence state
     */
    static ApiError licenseRefusal(ApiHttp http, ApiOperation op) {
        // Checked in order: a licensed server, then an internal call, then the licence operations
        // themselves.
        if (Licensing.has(Feature.API))
            return null;
        if (http != null && http.internal())
            return null;
        /* The licence operations stay reachable so a licence can be installed. */
        if (op != null && (op.id.startsWith("server.license.") || op.path.equals("/server/license")
                || op.path.startsWith("/server/license/")))
            return null;
        // With no operation known the label is "API " with a trailing space.
        String problem =
                Licensing.refused(Feature.API, "API " + (op == null ? "" : op.id));
        // The feature, edition and licence state become members of the 403 body through with().
        return new ApiError(403, "license_feature", problem)
                .with("feature", Feature.API.id)
                .with("edition", Licensing.edition(Feature.API))
                .with("state", Licensing.state().id());
    }
}
