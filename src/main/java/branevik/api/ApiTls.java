package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.tls.TlsLastGood;
import branevik.tls.TlsScan;
import branevik.tls.TlsServed;

import java.time.Instant;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 The TLS certificates the server serves, as API objects, and the
 versions it keeps of the key stores it has served. Reads only.
 */
public class ApiTls {
    /** One certificate or one version, with the same cleanups every time:
		the pass fields are gone and the timestamps become ISO times. */
    static JSONObject object(Properties p, String[] numbers, String[] booleans) {
        JSONObject o = new JSONObject();
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            // Raw copies, passwords and not_before are left out.
            if (k.equals("raw") || k.equals("keystore_pass") || k.equals("key_pass") || k.equals("passwords") || k.equals("not_before")) continue;
            String v = p.getProperty(k);
            Object value = v;
            // The checks run in order and a later match wins: a key named both as a number and a
            // boolean ends up boolean, and the time and uses keys override both.
            for (int x = 0; x < numbers.length; x++) if (numbers[x].equals(k)) value = number(v);
            for (int x = 0; x < booleans.length; x++) if (booleans[x].equals(k)) value = "true".equals(v);
            // Timestamps are epoch milliseconds; zero or unreadable ones become null.
            if (k.equals("not_after") || k.equals("time") || k.equals("since")) {
                Object n = number(v);
                // number only ever answers a Long or null, so a zero, negative, missing or
                // unreadable time becomes JSON null.
                value = n instanceof Long && (Long) n > 0 ? Instant.ofEpochMilli((Long) n).toString() : null;
            }
            if (k.equals("uses")) value = list(v);
            o.put(k, value);
        }
        return o;
    }

    static Object number(String v) {
        try {
            // Numbers go through a double and are cut toward zero, so "12.9" gives 12 and "1e3"
            // gives 1000; null or unreadable text gives null, not an error.
            return (long) Double.parseDouble(v);
        } catch (Exception e) {
            return null;
        }
    }

    static JSONArray list(String v) {
        JSONArray a = new JSONArray();
        // Null or empty gives an empty list; trailing newlines add no entries, but a blank line in
        // the middle stays as an empty string.
        String[] s = v == null || v.equals("") ? new String[0] : v.split("\n");
        for (int x = 0; x < s.length; x++) a.add(s[x]);
        return a;
    }

    static JSONObject items(Vector<Properties> rows, String[] numbers, String[] booleans) {
        JSONArray items = new JSONArray();
        for (int x = 0; x < rows.size(); x++) items.add(object(rows.elementAt(x), numbers, booleans));
        JSONObject out = new JSONObject();
        out.put("items", items);
        return out;
    }

    public static void register() {
        // What the server serves, optionally for one host, with the
        // notices beside them.
        ApiOps.register("tls.served", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String host = rq.str("host", "").trim();
                // An empty host means every host; any other value must be 1 to 253 letters,
                // digits, dots or hyphens.
                if (!host.equals("") && !host.matches("[A-Za-z0-9.\\-]{1,253}"))
                    throw new ApiError(422, "validation_failed", "host is a DNS name, such as files.example.com.");
                JSONObject out = items(TlsServed.all(host), new String[0], new String[0]);
                JSONArray notices = new JSONArray();
                Vector<Properties> n = TlsLastGood.notices();
                // Notices get no number or boolean conversions, but their time keys still become
                // ISO times.
                for (int x = 0; x < n.size(); x++) notices.add(object(n.elementAt(x), new String[0], new String[0]));
                out.put("notices", notices);
                return out;
            }
        });

        // The results of a scan of the key stores.
        ApiOps.register("tls.scan", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                return items(TlsScan.run(), new String[] {"days_left", "versions"}, new String[] {"last_good"});
            }
        });

        // The versions kept for one configured key store path.
        ApiOps.register("tls.versions.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String path = rq.str("path", "").trim();
                if (path.equals(""))
                    throw new ApiError(422, "validation_failed", "path is a key store path as the settings name it (cert_path, a port's customKeystore).");
                return items(TlsLastGood.versions(path), new String[] {"n"}, new String[] {"served"});
            }
        });
    }
}
