package branevik.licensing.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A signed report from the service. The payload is kept as read.
 *
 * <ul>
 * <li>{@code kind}: {@link #KIND_STATUS} (the license state) or {@link #KIND_TIME}
 * (the signed server clock).</li>
 * <li>{@code license_id}: the license the status is about (if given).</li>
 * <li>{@code node_id}: the node the status is about (if given).</li>
 * <li>{@code state}: {@link #ACTIVE}, {@link #RELEASED}, {@link #REVOKED}, or
 * {@link #SUSPENDED}; required for {@link #KIND_STATUS}.</li>
 * <li>{@code server_time}: the service's clock when it signed.</li>
 * <li>{@code next_checkin_seconds}: how long to wait before the next check
 * (a day by default).</li>
 * <li>{@code serial}: a counter, -1 when not given.</li>
 * <li>{@code notices}: notices with id, level, text and until.</li>
 * </ul>
 */
public final class Status {

    /** {@code kind} for the license state. **/
    public static final String KIND_STATUS = "status";

    /** {@code kind} for the clock. **/
    public static final String KIND_TIME = "time";

    /** {@code state}: working. **/
    public static final String ACTIVE = "active";

    /** {@code state}: released. **/
    public static final String RELEASED = "released";

    /** {@code state}: revoked. **/
    public static final String REVOKED = "revoked";

    /** {@code state}: suspended. **/
    public static final String SUSPENDED = "suspended";

    /** {@code next_checkin_seconds} when the status omits it: one day. **/
    public static final long DEFAULT_NEXT_CHECKIN_SECONDS = 86400;

    public final Map<String, Object> payload;
    public final String kind;
    public final String licenseId;
    public final String nodeId;
    public final String state;
    public final Instant serverTime;
    public final long nextCheckinSeconds;
    public final long serial;
    public final List<License.Notice> notices;
    public final String keyName;
    public final String root;

    Status(Map<String, Object> fields, Vouch vouch) throws LicenseException {
        payload = fields;
        // The key name and root come from the vouch that signed this status, not from the payload.
        keyName = vouch.key;
        root = vouch.root;
        kind = License.string(fields, "kind", true);
        serverTime = License.instant(fields, "server_time", true);
        licenseId = License.string(fields, "license_id", false);
        nodeId = License.string(fields, "node_id", false);
        // The state is required only for a status report; a time report may omit it and leave it
        // null.
        state = License.string(fields, "state", KIND_STATUS.equals(kind));
        // Only an absent or null value takes the one-day default; any value that is present must
        // pass License.integer.
        nextCheckinSeconds = fields.get("next_checkin_seconds") == null ? DEFAULT_NEXT_CHECKIN_SECONDS : License.integer(fields, "next_checkin_seconds");
        // -1 marks a serial the payload does not give.
        serial = fields.get("serial") == null ? -1 : License.integer(fields, "serial");
        List<License.Notice> parsed = new ArrayList<License.Notice>();
        for (Object item : License.list(fields, "notices", false)) {
            // A single entry that is not an object rejects the whole status instead of being
            // skipped.
            if (!(item instanceof Map<?, ?> notice)) {
                throw License.format("a notice is not an object");
            }
            parsed.add(new License.Notice(License.string(notice, "id", false), License.string(notice, "level", false), License.string(notice, "text", false), License.instant(notice, "until", false)));
        }
        // A read-only view, so holders of a Status cannot change the notice list.
        notices = Collections.unmodifiableList(parsed);
    }

    @Override
    public String toString() {
        return kind + (state == null ? "" : " " + state) + " at " + serverTime + (licenseId == null ? "" : " for " + licenseId);
    }
}
