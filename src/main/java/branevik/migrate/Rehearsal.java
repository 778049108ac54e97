/*
 * Supports a migration rehearsal mode, switched on by a system property, in which listeners bind
 * to loopback (unless the ip property is "keep") and to substitute ports. port() remembers each
 * assignment in a shared map keyed by server type, ip and legacy port, so repeat calls return the
 * same port. It rewrites a text listing of every assignment after each new one. held() reports
 * held actions with throttled logging.
 */
package branevik.migrate;

import branevik.handlers.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Properties;

public class Rehearsal {
    static final LinkedHashMap<String, Integer> ports = new LinkedHashMap<String, Integer>();

    public static boolean on() {
        return "true".equals(System.getProperty("crushmft.migration.rehearsal"));
    }

    public static String ip(String configured) {
        return System.getProperty("crushmft.migration.rehearsal_ip", "").equals("keep")? configured : "127.0.0.1";
    }

    public static synchronized int port(int legacy, Properties server_item) {
        String key = server_item.getProperty("serverType", "") + " " + server_item.getProperty("ip", "") + ":" + legacy;
        Integer have = ports.get(key);
        if (have != null)
            return have;
        int base = Integer.getInteger("crushmft.migration.port_base", 40000);
        int p = base + (legacy % 10000);
        while ((ports.containsValue(p) || !free(p)) && p < 65535)
            p++;
        ports.put(key, p);
        save();
        Log.log("SERVER", 0, "Migration rehearsal: " + key + " listens on " + ip(server_item.getProperty("ip", "")) + ":" + p + ".");
        return p;
    }

    static boolean free(int p) {
        try(ServerSocket s = new ServerSocket()) {
            // With reuse off, a port still held by a recent connection counts as busy.
            s.setReuseAddress(false);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p));
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    static void save() {
        try {
            StringBuilder b = new StringBuilder("# the rehearsal's listeners, " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
            for (String k : ports.keySet())
                b.append(k).append(" -> ").append(ip(k.substring(k.lastIndexOf(' ') + 1, k.lastIndexOf(':')))).append(":").append(ports.get(k)).append('\n');
            File f = new File(System.getProperty("crushmft.home", "./"), "migration/rehearsal_ports.txt");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch(Exception e) {
        }
    }

    // a held action is logged at most once a minute
    static volatile long last_alert_log = 0;

    public static void held(String what) {
        long now = System.currentTimeMillis();
        // Calls within 60000 ms of the last logged one are dropped, not queued.
        if (now - last_alert_log < 60000)
            return;
        last_alert_log = now;
        Log.log("SERVER", 0, "Migration rehearsal: " + what + " held.");
    }
}
