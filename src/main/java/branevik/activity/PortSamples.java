package branevik.activity;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Schema;

import branevik.server.ServerStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-listener port samples. At each minute sample one port row is written
 * per listener with the live session count (`sessions`), the highest
 * concurrency seen since the last sample (`sessions_peak`), connection
 * starts (`connections`) and refusals (`refused`), plus one row per refusal
 * reason. The counters are only fed while recording.
 * <p>
 * Counters are keyed by "ip_port" and drained once per minute; a listener
 * with no sessions, peak, connections or refusals gets no row.
 */
public final class PortSamples {
    // refusal reasons for port rows
    public static final String BANNED = "banned";
    public static final String COUNTRY = "country";
    public static final String PER_IP_LIMIT = "per_ip_limit";
    public static final String SERVER_FULL = "server_full";
    public static final String PORT_FULL = "port_full";
    public static final String LICENSE = "license";

    // cap so the maps cannot grow without bound before the next drain
    static final int MAX_KEYS = 10000;

    static final AtomicLong totalPeak = new AtomicLong();
    static final ConcurrentHashMap<String, AtomicLong> peaks = new ConcurrentHashMap<String, AtomicLong>();
    static final ConcurrentHashMap<String, AtomicLong> connections = new ConcurrentHashMap<String, AtomicLong>();
    static final ConcurrentHashMap<String, AtomicLong> refused = new ConcurrentHashMap<String, AtomicLong>();

    private PortSamples() {}

    /** "ip_port" of a listener's configured bind address */
    public static String listener(Properties server_item) {
        // This key must match the bind_ip_config + "_" + bind_port key built in count().
        return server_item == null ? "" : server_item.getProperty("ip", "") + "_" + server_item.getProperty("port", "");
    }

    // ==================== feeds ====================

    /** current logged-in session count */
    public static void loggedIn(long sessions) {
        if (!Activity.recording()) return;
        max(totalPeak, sessions);
    }

    /** an accepted connection on a listener */
    public static void connection(Properties server_item) {
        if (!Activity.recording() || server_item == null) return;
        add(connections, listener(server_item));
    }

    /** an inbound connection was refused on a listener */
    public static void refused(Properties server_item, String reason) {
        if (!Activity.recording() || server_item == null) return;
        // The reason follows a '\n'. minute() splits the key at the first '\n' to get the listener
        // back.
        add(refused, listener(server_item) + "\n" + reason);
    }

    /** maps a connect refusal to its reason */
    public static String connectReason(boolean max_single_ip, String reason) {
        if (max_single_ip) return PER_IP_LIMIT;
        // The per-IP limit wins over any reason text. Text containing "by country" maps to
        // COUNTRY, and anything else maps to BANNED.
        return (reason != null && reason.indexOf("by country") >= 0) ? COUNTRY : BANNED;
    }

    /** once-per-second sense: per-port peak concurrency plus the total */
    public static void second(java.util.Vector user_list) {
        if (!Activity.recording() || user_list == null) return;

        Map<String, long[]> now = count(user_list);

        for (Map.Entry<String, long[]> e : now.entrySet()) {
            AtomicLong p = peaks.get(e.getKey());

            // At MAX_KEYS, new ports are no longer tracked, but existing ones keep updating.
            if (p == null && peaks.size() < MAX_KEYS) p = peaks.computeIfAbsent(e.getKey(), k -> new AtomicLong());

            if (p != null) max(p, e.getValue()[0]);
        }
        // The total uses the whole list, including sessions that count() skips for lacking a bind
        // port.
        max(totalPeak, user_list.size());
    }

    // ==================== sampling ====================

    static void reset() {
        // Values are zeroed but keys stay, so later feeds need no new map entries.
        totalPeak.set(0);
        for (AtomicLong a : peaks.values()) a.set(0);
        for (AtomicLong a : connections.values()) a.set(0);
        for (AtomicLong a : refused.values()) a.set(0);
    }

    /**
     * Drain one minute, appending the port and refusal rows to {@code out}.
     * @param sessions the current logged-in session count
     * @return [sessions_peak, connections, refused] over all listeners
     */
    static long[] minute(long ts, long sessions, List<ActivityEvent> out) {
        Map<String, long[]> now = count(ServerStatus.siVG("user_list"));
        // The stored peak is reseeded with the current count for the next minute. Example: peak 7
        // and sessions 3 give peakAll 7, and the next minute starts at 3.
        long peakAll = Math.max(sessions, totalPeak.getAndSet(sessions));
        // protocol labels per listener, looked up once for all rows
        Map<String, String> protocols = protocols();
        String node = Activity.nodeName();
        long connAll = 0;
        long refAll = 0;

        // drain refusals first so refusal-only ports still get rows
        Map<String, Long> refusedByPort = new HashMap<String, Long>();

        for (Map.Entry<String, AtomicLong> e : refused.entrySet()) {
            long n = e.getValue().getAndSet(0);
            if (n <= 0) continue;
            int nl = e.getKey().indexOf('\n');
            String l = e.getKey().substring(0, nl);

            refAll += n;

            Long had = refusedByPort.get(l);
            refusedByPort.put(l, (had == null ? 0 : had) + n);

            ActivityEvent r = row(ts, node, "refused", "fail", l, protocols);
            r.set(Schema.REASON, e.getKey().substring(nl + 1));
            r.set(Schema.REFUSED, n);
            out.add(r);
        }

        // the union of ports seen this minute by any source
        TreeSet<String> ports = new TreeSet<String>(now.keySet());
        ports.addAll(peaks.keySet());
        ports.addAll(connections.keySet());
        ports.addAll(refusedByPort.keySet());

        for (String l : ports) {
            long cur = now.containsKey(l) ? now.get(l)[0] : 0;
            AtomicLong p = peaks.get(l);
            // As with the total, the peak is reseeded with the current count rather than 0.
            long peak = Math.max(cur, p == null ? 0 : p.getAndSet(cur));
            AtomicLong c = connections.get(l);
            long conns = c == null ? 0 : c.getAndSet(0);
            Long rf = refusedByPort.get(l);
            long ref = rf == null ? 0 : rf;

            connAll += conns;

            // an entirely quiet listener gets no row
            if (cur == 0 && peak == 0 && conns == 0 && ref == 0) continue;

            ActivityEvent r = row(ts, node, "port", "ok", l, protocols);
            r.set(Schema.SESSIONS, cur);
            r.set(Schema.SESSIONS_PEAK, peak);
            r.set(Schema.CONNECTIONS, conns);
            r.set(Schema.REFUSED, ref);
            out.add(r);
        }

        return new long[] { peakAll, connAll, refAll };
    }

    static ActivityEvent row(long ts, String node, String action, String outcome, String listener,
                             Map<String, String> protocols) {
        ActivityEvent r = new ActivityEvent(Schema.PORTS, ts);
        r.set(Schema.NODE, node);
        r.set(Schema.ACTION, action);
        r.set(Schema.OUTCOME, outcome);
        r.set(Schema.LISTENER, listener);

        // protocol label derived from the listener's serverType
        String protocol = protocols.get(listener);
        if (protocol != null) r.set(Schema.PROTOCOL, protocol);

        // bind_port is numeric: only set it when the part after the last '_' parses
        try {
            r.set(Schema.BIND_PORT, Long.parseLong(listener.substring(listener.lastIndexOf('_') + 1)));
        } catch (NumberFormatException e) {
            // the listener column still carries the full label
        }
        return r;
    }

    static Map<String, String> protocols() {
        Map<String, String> out = new HashMap<String, String>();

        try {
            java.util.Vector list = ServerStatus.VG("server_list");
            Object[] items = list == null ? new Object[0] : list.toArray();

            for (Object o : items)
                if (o instanceof Properties) out.put(listener((Properties) o), branevik.handlers.log.ActivityHub.protocol(((Properties) o).getProperty("serverType", "")));
        } catch (Throwable t) {}
        return out;
    }

    static Map<String, long[]> count(java.util.Vector user_list) {
        Map<String, long[]> out = new HashMap<String, long[]>();
        if (user_list == null) return out;
        Object[] list = user_list.toArray();

        for (Object o : list) {
            if (!(o instanceof Properties)) continue;
            Properties ui = (Properties) o;

            // sessions without a bound listener port are not counted
            String port = ui.getProperty("bind_port", "");

            // Sessions whose bind_port is missing or "0" are skipped.
            if (port.isEmpty() || port.equals("0")) continue;

            String l = ui.getProperty("bind_ip_config", "") + "_" + port;
            long[] n = out.get(l);
            if (n == null) out.put(l, n = new long[1]);
            n[0]++;
        }
        return out;
    }

    static void add(ConcurrentHashMap<String, AtomicLong> map, String key) {
        AtomicLong a = map.get(key);

        if (a == null) {
            // Once MAX_KEYS keys exist, a new key's event is dropped, while existing keys keep
            // counting.
            if (map.size() >= MAX_KEYS) return;
            a = map.computeIfAbsent(key, k -> new AtomicLong());
        }
        a.incrementAndGet();
    }

    static void max(AtomicLong a, long v) {
        long had;
        // Retries until v is stored or the stored value is already at least v, so the value only
        // ever rises.
        while (v > (had = a.get()) && !a.compareAndSet(had, v)) {}
    }
}
