package branevik.licensing.core;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

/**
 * A failed call to the license service: the HTTP status, the error code, a Retry-After in
 * seconds, the JSON answer and, when a signed status did not verify, the verifier's reason.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /** No mirror could be reached, or the request could not be signed. */
    public static final String UNREACHABLE = "unreachable";
    /** The answer is not a JSON object or lacks a required field, or the request is too large. */
    public static final String ANSWER_BAD = "answer_bad";
    /** The answer's signed status does not verify (see verifyReason). */
    public static final String STATUS_BAD = "status_bad";
    /** Client-side refusal of a check-in less than a minute after the last one. */
    public static final String TOO_SOON = "too_soon";

    /**
     * 0 when no HTTP answer was involved: unreachable, too soon, too large a request, or a failed
     * signing.
     */
    public final int httpStatus;
    /** The service's error code (such as clock_skew), "http_" plus the status, or one of the constants above. */
    public final String error;
    /** Seconds from a Retry-After header, 0 when absent. */
    public final long retryAfterSeconds;
    /** The JSON answer for diagnosis, empty when there was none. */
    public final transient Map<String, Object> answer;
    /** The verifier's reason when a signed status did not verify, else null. */
    public final String verifyReason;

    public ServiceException(int httpStatus, String error, String message, long retryAfterSeconds,
            Map<String, Object> answer, String verifyReason, Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.error = error;
        this.retryAfterSeconds = retryAfterSeconds;
        // Never null as constructed. Being transient, it is left out of the serialized form.
        this.answer = answer == null ? Collections.<String, Object>emptyMap() : answer;
        this.verifyReason = verifyReason;
    }

    /** The answer's server_time field ("service_time"/"time" accepted too) as an instant, or null. */
    public Instant serviceTime() {
        // server_time is preferred, then the other two names in this order.
        for (String n : new String[] {"server_time", "service_time", "time"}) {
            Object v = answer.get(n);
            if (v instanceof String) {
                try {
                    // A value that is not an ISO-8601 instant is skipped and the next name is
                    // tried.
                    return Instant.parse((String) v);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // With httpStatus 0, the HTTP part is left out, e.g. "too_soon: The last check-in was less
        // than a minute ago; ...".
        return error + (httpStatus > 0 ? " (HTTP " + httpStatus + ")" : "") + ": " + getMessage();
    }
}
