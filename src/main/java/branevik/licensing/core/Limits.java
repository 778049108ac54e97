package branevik.licensing.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The numbers of a license. A limit the license does not state takes its free value. 0 is
 * unlimited on every limit except project_hours.
 */
public final class Limits {

    /** The limits when nothing is stated: every free value. */
    public static final Limits FREE = new Limits(Collections.emptyMap());

    public final Map<String, Object> raw;

    public Limits(Map<String, Object> raw) {
        this.raw = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(
            raw == null ? Collections.<String, Object>emptyMap() : raw));
    }

    /** The value of a limit, the stated one rounded down, or its free value. */
    public long get(Limit l) {
        Object value = raw.get(l.id);
        if (value instanceof Number)
            return (long) Math.floor(((Number) value).doubleValue());
        return l.freeValue;
    }

    public boolean has(Limit l) {
        return raw.get(l.id) instanceof Number;
    }

    /** 0 means no cap, except for the hours. */
    public boolean unlimited(Limit l) {
        // For project hours, 0 means none are left, not no cap.
        return l != Limit.PROJECT_HOURS && get(l) == 0;
    }

    /** Whether n is inside the limit. */
    public boolean allows(Limit l, long n) {
        // The limit itself is allowed: with seats at 1, n = 1 passes and n = 2 does not.
        return unlimited(l) || n <= get(l);
    }

    /** The project hours as stated, -1 when none are. */
    public double projectHours() {
        Object value = raw.get(Limit.PROJECT_HOURS.id);
        // Not rounded, unlike get.
        return value instanceof Number ? ((Number) value).doubleValue() : -1.0;
    }

    public String toString() {
        return Json.write(raw);
    }
}
