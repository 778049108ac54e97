package branevik.update;

import com.branevik.client.Common;
import com.branevik.client.FileClient;
import com.branevik.client.GenericClient;

import branevik.handlers.QuotaWorker;
import branevik.server.Lifecycle;
import branevik.server.ServerStatus;

import java.io.ObjectInputFilter;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The Java hand-over: the site's temporary state is written to a file before the JVM
 * stops, and read back by the JVM that starts next.
 * The state is the temporary bans, the anti-hammer state, the login history and other
 * site-level values of server_info, and the quota, permission, PGP size and GeoIP caches.
 * <br> The file is used only within 15 minutes and by the same version, is read once and
 * is deleted.
 */
public class JavaHandover {

    /** The keys of server_info that are site-wide state, not configuration. */
    static final String[] INFO_KEYS = {
            "ip_restrictions_temp", "hammer_history", "hammer_history_http",
            "login_frequency", "login_attempt_frequency",
            "invalid_usernames", "last_logins", "last_login_user", "last_login_ip",
            "last_login_date_time", "user_login_num", "domain_cross_reference"};
    /** Older than this, the hand-over file is stale and is not used. */
    static final long MAX_AGE = 15 * 60 * 1000L;
    /**
     * The most plain values one top-level key may hold; a key over it is left out whole.
     */
    static final int MAX_VALUES = 2000000;

    /** Set when the hand-over should be written at the next writeIfAsked(). */
    static volatile boolean asked = false;
    /** The server values read from the hand-over file, for apply(). */
    static Properties pending = null;

    static java.io.File file() {
        // A single fixed name: a new hand-over replaces the one before.
        return new java.io.File(JavaRuntime.home(), "backup/updates/java_handover.bin");
    }

    /** Arms the hand-over. */
    public static void ask() {
        asked = true;
    }

    /** Writes the hand-over if it was asked for. */
    public static void writeIfAsked() {
        if (!asked)
            return;
        // Cleared before the write, so one ask gives one write even when the write fails.
        asked = false;
        write();
    }

    /**
     * A copy of the value made only of plain values, maps and collections; null when the
     * value is of another type, nested too deep, or over the value budget.
     */
    @SuppressWarnings("unchecked")
    static Object plain(Object value, int depth, int[] count) {
        // Only leaves are counted. Once the count passes MAX_VALUES every later value comes back
        // null, so the copy is cut short.
        if (value == null || depth > 8 || count[0] > MAX_VALUES)
            return null;
        if (value instanceof String || value instanceof Long || value instanceof Integer || value instanceof Double ||
                value instanceof Float || value instanceof Short || value instanceof Byte || value instanceof Boolean ||
                value instanceof Character || value instanceof byte[] || value.getClass() == java.util.Date.class) {
            count[0]++;
            return value;
        }
        if (value instanceof Map) {
            // A Properties stays a Properties; every other map becomes a LinkedHashMap, which
            // FILTER allows.
            Map out = value instanceof Properties ? new Properties() : new java.util.LinkedHashMap();
            Object[] entries;
            // The entries are copied out under the map's own monitor, so a Hashtable or
            // synchronized map does not change in the middle of the copy. The recursion then works
            // on that snapshot outside the lock.
            synchronized (value) {
                entries = ((Map) value).entrySet().toArray();
            }
            for (Object e : entries) {
                Object k = plain(((Map.Entry) e).getKey(), depth + 1, count);
                Object v = plain(((Map.Entry) e).getValue(), depth + 1, count);
                // An entry whose key or value cannot be copied is dropped, not the whole map.
                if (k != null && v != null)
                    out.put(k, v);
            }
            return out;
        }
        if (value instanceof Collection) {
            Vector out = new Vector();
            Object[] items;
            synchronized (value) {
                items = ((Collection) value).toArray();
            }
            for (Object i : items) {
                Object copied = plain(i, depth + 1, count);
                if (copied != null)
                    out.add(copied);
            }
            return out;
        }
        // Any other type returns null, which drops it from its map or collection.
        return null;
    }

    static void put(Map<String, Object> m, String key, Object value) {
        int[] count = {0};
        Object copy = plain(value, 0, count);
        if (copy == null)
            return;
        // A copy cut short by the budget is not put at all, rather than handed over in part.
        if (count[0] > MAX_VALUES) {
            JavaRuntime.log(0, "Java hand-over: " + key + " is left out (more than " + MAX_VALUES + " values).");
            return;
        }
        m.put(key, copy);
    }

    /** Serializes the site's temporary state and caches as a flat map into the hand-over file. */
    public static void write() {
        try {
            Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();
            // "written" and "version" are the two checks load() makes before it uses anything.
            values.put("written", System.currentTimeMillis());
            values.put("version", ServerStatus.version_info_str + ServerStatus.sub_version_info_str);

            Properties info = new Properties();
            for (String k : INFO_KEYS) {
                Object v = ServerStatus.server_info.get(k);
                int[] count = {0};
                Object copy = plain(v, 0, count);
                if (copy != null && count[0] <= MAX_VALUES)
                    info.put(k, copy);
            }
            values.put("server_info", info);

            put(values, "quota_cache.memoryQuota", QuotaWorker.memoryQuota);
            put(values, "quota_cache.memoryQuota_count", QuotaWorker.memoryQuota_count);
            put(values, "quota_cache.memoryQuota_time", QuotaWorker.memoryQuota_time);
            put(values, "file_mem_cache.dirCachePerm", FileClient.dirCachePerm);
            put(values, "pgp_cloud_size_cache", GenericClient.pgp_cloud_size_cache);
            put(values, "geo_ip_cache", Common.ip_lookup_cache);

            java.io.File handover = file();
            handover.getParentFile().mkdirs();
            // The state is written to a temporary file and moved into place, so load() never reads
            // a half-written hand-over.
            java.io.File tmp = new java.io.File(handover.getPath() + ".tmp");
            // A temporary file left from an earlier try would make createFile fail.
            tmp.delete();
            try {
                // Only the owner may read or write the file. Without POSIX permissions, the stream
                // below creates the file with the default permissions.
                java.nio.file.Files.createFile(tmp.toPath(), java.nio.file.attribute.PosixFilePermissions.asFileAttribute(java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException e) {
                // No POSIX permissions on this file system.
            }
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(tmp.toPath())))) {
                out.writeObject(values);
            }
            java.nio.file.Files.move(tmp.toPath(), handover.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The 3 entries that are not caches are "written", "version" and "server_info"; six
            // caches make nine entries.
            JavaRuntime.log(0, "Java hand-over: " + info.size() + " server values and " + (values.size() - 3) + " cache(s) written for the JVM that starts next (" + (handover.length() / 1024) + " KB).");
        } catch (Throwable t) {
            // A failed write is only logged: the next JVM starts without the hand-over.
            JavaRuntime.log(0, "Java hand-over: not written: " + t);
        }
    }

    /** Only plain value classes and arrays of primitives, within size limits. */
    static final ObjectInputFilter FILTER = info -> {
        Class<?> c = info.serialClass();
        // The size limits apply to every call, also those that name no class.
        if (info.depth() > 40 || info.references() > 20000000L || info.arrayLength() > 100000000L)
            return ObjectInputFilter.Status.REJECTED;
        if (c == null)
            return ObjectInputFilter.Status.UNDECIDED;
        // An array is judged by its component type, so byte[] passes as a primitive array.
        while (c.isArray())
            c = c.getComponentType();
        if (c.isPrimitive())
            return ObjectInputFilter.Status.ALLOWED;
        String n = c.getName();
        // The classes that plain() produces, with the entry classes that maps write when
        // serialized.
        if (n.equals("java.util.Properties") || n.equals("java.util.Hashtable") || n.equals("java.util.Vector") ||
                n.equals("java.util.LinkedHashMap") || n.equals("java.util.HashMap") || n.equals("java.util.Date") ||
                n.equals("java.lang.String") || n.equals("java.lang.Object") ||
                n.equals("java.lang.Number") || n.equals("java.lang.Long") || n.equals("java.lang.Integer") ||
                n.equals("java.lang.Double") || n.equals("java.lang.Float") || n.equals("java.lang.Short") ||
                n.equals("java.lang.Byte") || n.equals("java.lang.Boolean") || n.equals("java.lang.Character") ||
                n.equals("java.util.Map$Entry") || n.equals("java.util.Hashtable$Entry"))
            return ObjectInputFilter.Status.ALLOWED;
        // A rejected class makes readObject throw, and load() then drops the whole file.
        return ObjectInputFilter.Status.REJECTED;
    };

    /** Reads the hand-over file if it exists, is young and matches the running version. */
    @SuppressWarnings("unchecked")
    public static void load() {
        java.io.File handover = file();
        if (!handover.isFile())
            return;
        try {
            Map<String, Object> values;
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(handover.toPath())))) {
                // The filter must be set before readObject to take effect.
                in.setObjectInputFilter(FILTER);
                values = (Map<String, Object>) in.readObject();
            } finally {
                // One-time hand-over: the file goes whether it is used or not.
                handover.delete();
            }
            // A file without "written" throws here and is not used.
            long age = System.currentTimeMillis() - (Long) values.get("written");
            String version = ServerStatus.version_info_str + ServerStatus.sub_version_info_str;
            // A negative age means the clock went back since the write; that file is not used
            // either.
            if (age < 0 || age > MAX_AGE || !version.equals(values.get("version"))) {
                System.out.println(new java.util.Date() + "|Java hand-over: not used (written " + (age / 1000) + " s ago by version " + values.get("version") + ").");
                return;
            }
            int caches = 0;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equals("written") || e.getKey().equals("version"))
                    continue;
                if (e.getKey().equals("server_info")) {
                    // Held until apply(), which runs once server_info exists.
                    pending = (Properties) e.getValue();
                    continue;
                }
                // Without the lifecycle map the caches are dropped and not counted.
                if (Lifecycle.map() != null) {
                    Lifecycle.give(e.getKey(), e.getValue());
                    caches++;
                }
            }
            System.out.println(new java.util.Date() + "|Java hand-over: read (" + (pending == null ? 0 : pending.size()) + " server values, " + caches + " cache(s), written " + (age / 1000) + " s ago).");
        } catch (Throwable t) {
            handover.delete();
            System.out.println(new java.util.Date() + "|Java hand-over: not used: " + t);
        }
    }

    /** Puts the server values read from the hand-over into server_info. */
    public static void apply(Properties server_info) {
        Properties saved = pending;
        // Cleared first, so the values are put in only once.
        pending = null;
        if (saved == null)
            return;
        // Only the keys in INFO_KEYS are taken; any other key in the file is ignored.
        for (String k : INFO_KEYS) {
            Object value = saved.get(k);
            // A key missing from the file leaves the current value in place.
            if (value != null)
                server_info.put(k, value);
        }
        JavaRuntime.log(0, "Java hand-over: the temporary bans, the anti-hammer state and the login history of the JVM before are in place (" + saved.size() + " values).");
    }

}
