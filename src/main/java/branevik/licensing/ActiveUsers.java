package branevik.licensing;

import branevik.licensing.core.Json;
import branevik.licensing.core.Limit;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The users who signed in over the last 30 days, for the active-users limit and the check-in's
 * usage. Kept in the license store under {@code active_users}: each user's last sign-in.
 */
public final class ActiveUsers {

    public static final Duration WINDOW = Duration.ofDays(30);

    private final LicenseStore store;
    /** User name (lower case) to the last sign-in, in epoch milliseconds. */
    private final Map<String, Long> last = new LinkedHashMap<String, Long>();

    public ActiveUsers(LicenseStore store) {
        this.store = store;
        String s = store.get("active_users");
        if (s != null) {
            try {
                for (Map.Entry<String, Object> e : Json.object(s).entrySet())
                    if (e.getValue() instanceof Number) last.put(e.getKey(), ((Number) e.getValue()).longValue());
            } catch (IllegalArgumentException e) {
                LicenseLog.log(0, "The active users in the license state could not be read (" + e.getMessage() + "); the count starts again.");
            }
        }
    }

    static String key(String user) {
        return user == null ? "" : user.toLowerCase(Locale.ROOT);
    }

    /** Whether the user may sign in: one already counted always may, a new one while the limit
     *  has room for one more. */
    public synchronized boolean allows(String user, Instant now) {
        Long t = last.get(key(user));
        if (t != null && t >= now.minus(WINDOW).toEpochMilli()) return true;
        return Licensing.allows(Limit.ACTIVE_USERS, count(now) + 1);
    }

    public synchronized void signedIn(String user, Instant now) {
        String k = key(user);
        last.remove(k);
        last.put(k, now.toEpochMilli());
    }

    /** The users who signed in within the last 30 days. */
    public synchronized int count(Instant now) {
        long from = now.minus(WINDOW).toEpochMilli();
        int n = 0;
        for (Long t : last.values()) if (t >= from) n++;
        return n;
    }

    /** After a check-in reported the count: users past the 30 days are forgotten. */
    public synchronized void checkedIn() {
        long from = Instant.now().minus(WINDOW).toEpochMilli();
        for (Iterator<Long> it = last.values().iterator(); it.hasNext();) if (it.next() < from) it.remove();
    }

    /** Puts the users into the store; the store's own save writes them. */
    public synchronized void save() {
        store.put("active_users", Json.write(last));
    }
}
