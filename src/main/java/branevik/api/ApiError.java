package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.Vector;

/**
 * Everything the v1 API can refuse, as one value rendered into a Problem
 * Details body: a machine code, the HTTP status, and a human detail.
 * Handlers throw it; the edge writes it.
 */
public class ApiError extends Exception {

    /**
     * Declared because Exception is Serializable; the value has never changed.
     */
    private static final long serialVersionUID = 1L;

    public final int status;
    public final String code;
    public final String detail;

    /** Extra members folded into the problem body (eg "errors" for
     * validation). Flat name/value pairs. */
    public final Vector extra = new Vector();

    /** Headers to emit with the error (eg WWW-Authenticate on the 401). */
    public final Vector headers = new Vector();

    public ApiError(int status, String code, String detail) {
        // The message keeps the raw detail, so a null detail reads "code: null" here while the
        // detail field holds "".
        super(code + ": " + detail);
        this.status = status;
        this.code = code;
        this.detail = detail == null ? "" : detail;
    }

    /**
     * A null value adds nothing, so extra always holds whole name/value pairs: name at even
     * indexes, value at the next odd one.
     */
    public ApiError with(String name, Object value) {
        if (value != null) {
            extra.addElement(name);
            extra.addElement(value);
        }
        return this;
    }

    public ApiError header(String line) {
        headers.addElement(line);
        return this;
    }

    /* -- factories, named for the situation rather than the number --- */

    /** Parse-level failures. */
    public static ApiError badRequest(String detail) {
        return new ApiError(400, "bad_request", detail);
    }

    /** Semantic validation, with the list of failures. */
    public static ApiError validation(String detail, JSONArray errors) {
        return new ApiError(422, "validation_failed", detail).with("errors", errors);
    }

    public static ApiError unauthenticated(String detail) {
        return new ApiError(401, "unauthenticated", detail)
                .header("WWW-Authenticate: Bearer realm=\"CrushMFT API\"");
    }

    public static ApiError forbidden(String detail) {
        return new ApiError(403, "forbidden", detail);
    }

    public static ApiError notFound(String detail) {
        return new ApiError(404, "not_found", detail);
    }

    public static ApiError conflict(String detail) {
        return new ApiError(409, "conflict", detail);
    }

    /**
     * The cause stays out of the body; the request id is the only link to it in the log.
     */
    public static ApiError internal(String requestId) {
        return new ApiError(500, "internal_error", "The server could not complete the request. "
                + "The server log has the cause under request id " + requestId + ".");
    }

    /** Short title per status, carried in the body for display. */
    public static String title(int status) {
        switch (status) {
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 409:
                return "Conflict";
            case 412:
                return "Precondition Failed";
            case 413:
                return "Content Too Large";
            case 415:
                return "Unsupported Media Type";
            case 422:
                return "Unprocessable Content";
            case 429:
                return "Too Many Requests";
            case 501:
                return "Not Implemented";
            case 503:
                return "Service Unavailable";
            default:
                // Unlisted codes fall back by class: 502 gives "Internal Server Error", 418 gives
                // "Error".
                return status >= 500 ? "Internal Server Error" : "Error";
        }
    }

    /** Render the problem body; {@code type} points at the documentation
     * anchor for the code. */
    public JSONObject problem(String base, String operation, String requestId) {
        final JSONObject o = new JSONObject();
        // The code picks the anchor, so "not_found" gives base + "/docs#error-not_found".
        o.put("type", base + "/docs#error-" + code);
        o.put("title", title(status));
        o.put("status", (long) status);
        o.put("code", code);
        o.put("detail", detail);
        // An absent or empty operation leaves the member out rather than sending "".
        if (operation != null && !operation.equals(""))
            o.put("operation", operation);
        // Extras are put after the fixed members and can replace them; request_id goes in last, so
        // an extra cannot override it. A dangling final name without a value is skipped.
        for (int x = 0; x + 1 < extra.size(); x += 2)
            o.put(extra.elementAt(x).toString(), extra.elementAt(x + 1));
        o.put("request_id", requestId);
        return o;
    }
}
