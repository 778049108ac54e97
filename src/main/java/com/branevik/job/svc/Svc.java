package com.branevik.job.svc;

import com.branevik.job.link.CallClient;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The runner's way to the host's services (the table in {@link ServicePerms}): calls that wait
 * for an answer, and notices that do not, each on behalf of the run bound to the calling thread.
 */
public final class Svc {

    static volatile CallClient calls = null;
    static volatile Consumer<Map> notices = null;
    /** The variables the host last signalled: hostname, hash_algorithm, messages, server_info, customData. */
    static volatile Properties vars = new Properties();
    /** Settings asked of the host, kept until its next settings signal. */
    static final ConcurrentHashMap<String, Object> settings = new ConcurrentHashMap<String, Object>();
    static final Object NONE = new Object();

    private Svc() {}

    /** The calls go through calls and the notices to notice from now on. */
    public static void attach(final CallClient calls, final Consumer<Map> notice) {
        Svc.calls = calls;
        Svc.notices = notice;
    }

    public static boolean attached() {
        return calls != null;
    }

    public static Object call(final String service, final String method, final Map args) {
        return call(service, method, args, false, 0);
    }

    /**
     * @param changes the call changes something on the host and is never made twice
     * @param timeout how long the host may stay silent, in ms; 0 for the default
     * @throws IllegalStateException with the failure's code and text when no answer came
     */
    public static Object call(final String service, final String method, final Map args, final boolean changes, final long timeout) {
        final CallClient c = calls;
        if (c == null) throw new IllegalStateException("no_host: no host is attached for " + service + "." + method);
        try {
            return c.call(RunContext.get(), service, method, args, changes, null, timeout);
        } catch (final CallException e) {
            throw new IllegalStateException(e.code + ": " + e.getMessage(), e);
        }
    }

    /** A one-way notice; dropped when nothing is attached. */
    public static void notice(final String service, final String method, final Map args) {
        final Consumer<Map> n = notices;
        if (n != null) n.accept(Values.of("kind", "svc", "run", RunContext.get(), "s", service, "m", method, "a", args));
    }

    /**
     * The shapes the link carries: Properties and other maps as maps, Vectors and lists as lists,
     * text, whole numbers, booleans and bytes as they are, anything else as its text. The
     * reverse of Values.legacy.
     */
    public static Object plain(final Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof byte[]) return v;
        if (v instanceof Integer) return Long.valueOf(((Integer) v).longValue());
        if (v instanceof Map) {
            final Object[] entries;
            // Tasks write into items and trackers while they are sent.
            synchronized (v) {
                entries = ((Map) v).entrySet().toArray();
            }
            final LinkedHashMap m = new LinkedHashMap();
            for (final Object o : entries) {
                final Map.Entry e = (Map.Entry) o;
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            final Object[] items = ((List) v).toArray();
            final ArrayList l = new ArrayList(items.length);
            for (final Object o : items) l.add(plain(o));
            return l;
        }
        return String.valueOf(v);
    }

    /** The answer as Properties, or null when it is not a map. */
    public static Properties props(final Object v) {
        if (v instanceof Properties) return (Properties) v;
        return v instanceof Map ? (Properties) Values.legacy(v) : null;
    }

    /** The answer as a Vector, or null when it is not a list. */
    public static Vector vector(final Object v) {
        if (v instanceof Vector) return (Vector) v;
        return v instanceof List ? (Vector) Values.legacy(v) : null;
    }

    public static Properties vars() {
        return vars;
    }

    /**
     * One of the host's values: kind "settings" (a server setting), "bool" (one as true or false)
     * or "server_info". Asked once, then kept until the host signals new settings. Null when the
     * host has none.
     */
    public static Object setting(final String kind, final String name) {
        final String k = kind + ":" + name;
        Object v = settings.get(k);
        if (v == null) {
            v = call("settings", "get", Values.of("kind", kind, "name", name));
            v = v instanceof Map || v instanceof List ? Values.legacy(v) : v;
            settings.put(k, v == null ? NONE : v);
        }
        return v == NONE ? null : v;
    }

    public static Properties template(final String name) {
        return props(call("mail", "template", Values.of("name", name)));
    }

    /** The host's settings signal: its variables are taken, and the settings asked before are asked again. */
    public static void settingsSignal(final Map b) {
        if (b.get("vars") instanceof Map) vars = (Properties) Values.legacy(b.get("vars"));
        settings.clear();
    }
}
