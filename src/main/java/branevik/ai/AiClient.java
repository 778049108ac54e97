/*
 * Sends JSON requests to a configured AI service and turns each answer into a Reply, while Answer
 * holds a finished result with its token counts. Every address first passes checkUrl, which
 * accepts https, plain http to a loopback name, or plain http to hosts that resolve only to
 * private ranges when AiSettings allows it. send then retries connection failures and 429/5xx
 * answers, reads each body through read with a 64 MB cap, and builds refusal text with message.
 * certificateRefused stops retries when a certificate problem appears anywhere in the cause chain.
 */
package branevik.ai;

import com.branevik.client.CertPinException;
import com.branevik.client.CertPinStore;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Vector;

public class AiClient {
    /**
     * Milliseconds: 20 s to connect and 10 minutes to read; static and non-final, so every send
     * call shares whatever value they hold.
     */
    static int connect_timeout = 20000;
    static int read_timeout = 600000;

    public static class Reply {
        public int status = 0;
        public Map body = null;
        public String raw = "";
        public String error = null;

        /**
         * A 2xx answer with an empty body is not ok, because body stays null when nothing was
         * read.
         */
        public boolean ok() {
            return error == null && status >= 200 && status < 300 && body != null;
        }
        public String errorText() {
            return (error == null ? "" : error).toLowerCase();
        }
    }

    public static class Answer {
        public String error = null;
        public String stop = "end";
        public String text = "";
        public JSONArray calls = new JSONArray(); // tool calls of this reply
        public JSONObject message = null; // the full assistant message
        public long input = 0, output = 0, cacheRead = 0, cacheWrite = 0;
        public String model = "";
        public boolean ok() {
            return error == null;
        }
        /**
         * For example input 100, output 50, cacheRead 1000 and cacheWrite 0 give 1150.
         */
        public long tokens() {
            return input + output + cacheRead + cacheWrite;
        }
    }

    // True when the host names this machine.
    static boolean local(String host) {
        String h = host.toLowerCase();
        // Brackets are stripped so "[::1]" compares as "::1"; only these literal names match and
        // nothing is resolved.
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1");
    }

    // True only when the host resolves exclusively to loopback, private,
    // link-local or unique-local addresses.
    static boolean privateHost(String host) {
        try {
            // A failed lookup lands in the catch and returns false, so an unresolvable host counts
            // as not private.
            InetAddress[] all = InetAddress.getAllByName(host.startsWith("[") ? host.substring(1, host.length() - 1) : host);
            if (all.length == 0) {
                return false;
            }
            for (int x = 0; x < all.length; x++) {
                InetAddress a = all[x];
                // Unique-local IPv6 is fc00::/7: masking the low bit of the first byte catches
                // both fc and fd, e.g. 0xfd & 0xfe = 0xfc.
                boolean ula = a.getAddress().length == 16 && ((a.getAddress()[0] & 0xfe) == 0xfc);
                // One public address among all resolved ones is enough to reject the host.
                if (!a.isLoopbackAddress() && !a.isSiteLocalAddress() && !a.isLinkLocalAddress() && !ula) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void checkUrl(String base) throws Exception {
        if (base == null || base.trim().equals("")) {
            throw new Exception("The AI service has no address: set it in Preferences, AI Assistant, Service.");
        }
        // An unparsable address or unknown protocol throws here and propagates to the caller.
        URL u = new URL(base);
        String p = u.getProtocol();
        if (p.equals("https")) {
            return;
        }
        if (p.equals("http") && local(u.getHost())) {
            return;
        }
        // The setting is checked before privateHost, so DNS is only queried when private http is
        // allowed.
        if (p.equals("http") && AiSettings.allowHttpPrivate() && privateHost(u.getHost())) {
            return;
        }
        throw new Exception("The AI service address must be https (plain http only to this machine, or to a private network when allowed): " + base);
    }

    public static String endpoint(String base, String path) {
        String b = base.trim();
        String q = "";
        int i = b.indexOf('?');
        if (i >= 0) {
            q = b.substring(i);
            b = b.substring(0, i);
        }
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b + path + q;
    }

    // Sends one request and parses the JSON answer. Connection failures and
    // status 429/5xx are retried a few times; the answer body is capped at 64 MB in memory.
    public static Reply send(String method, String url, byte[] body, Vector headers) throws Exception {
        checkUrl(url);
        Reply r = new Reply();
        int[] waits = {2, 6, 15};
        // Four attempts in all; on the last one attempt equals waits.length, so no branch can
        // continue and the result is returned as it stands.
        for (int attempt = 0; attempt <= waits.length; attempt++) {
            HttpURLConnection c = null;
            int retryAfter = -1;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                CertPinStore.pinHttps(c, "ai");
                c.setConnectTimeout(connect_timeout);
                c.setReadTimeout(read_timeout);
                // Redirects are not followed, so a 3xx comes back as its own status.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setRequestMethod(method);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "CrushMFT-AI-Assistant");
                for (int x = 0; headers != null && x < headers.size(); x++) {
                    // Each entry is split at its first colon, so values may contain colons:
                    // "x-key: a:b" sets x-key to "a:b".
                    String h = String.valueOf(headers.elementAt(x));
                    int colon = h.indexOf(':');
                    c.setRequestProperty(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setFixedLengthStreamingMode(body.length);
                    OutputStream os = c.getOutputStream();
                    os.write(body);
                    os.close();
                }
                r.status = c.getResponseCode();
                // Only whole seconds are understood; a date form fails to parse and leaves
                // retryAfter at -1, so the wait table is used.
                String ra = c.getHeaderField("retry-after");
                if (ra != null) {
                    try {
                        retryAfter = Integer.parseInt(ra.trim());
                    } catch (Exception e2) {
                    }
                }
                InputStream in = (r.status >= 400) ? c.getErrorStream() : c.getInputStream();
                byte[] b = read(in, 64 * 1024 * 1024);
                r.raw = new String(b, "UTF8");
                // The same Reply is reused across attempts, so fields from an earlier attempt must
                // be cleared.
                r.body = null;
                r.error = null;
                if (b.length > 0) {
                    try {
                        r.body = ApiJson.parseObject(b);
                    } catch (Exception e) {
                        // On an error status a non-JSON body is tolerated, and message falls back
                        // to the raw text.
                        if (r.status < 400) {
                            r.error = "The AI service answered something that is not JSON (status " + r.status + ").";
                        }
                    }
                }
                if (r.status >= 400) {
                    r.error = "The AI service refused the request (" + r.status + "): " + message(r);
                }
                if ((r.status == 429 || r.status >= 500) && attempt < waits.length) {
                    // The wait is capped at 30 s: Retry-After 120 waits 30 s, while no header on
                    // the second attempt waits waits[1] = 6 s.
                    Thread.sleep(1000L * Math.min(30, retryAfter > 0 ? retryAfter : waits[attempt]));
                    continue;
                }
                return r;
            } catch (IOException e) {
                r.status = 0;
                r.body = null;
                // Certificate refusals are returned at once, since repeating the handshake would
                // give the same result; an oversized body from read also arrives here and is
                // retried like a network failure.
                boolean refused = certificateRefused(e);
                r.error = (refused ? "The AI service's certificate was refused: " : "The AI service could not be reached: ") + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage());
                if (attempt < waits.length && !refused) {
                    Thread.sleep(1000L * waits[attempt]);
                    continue;
                }
                return r;
            } finally {
                // Runs on every path, including before continue, so each attempt releases its own
                // connection.
                if (c != null) {
                    c.disconnect();
                }
            }
        }
        // Each pass returns or continues and the last cannot continue, so this only satisfies
        // Java's definite-return rule.
        return r;
    }

    static boolean certificateRefused(Throwable e) {
        // The walk stops after 10 causes, so a cyclic cause chain cannot loop forever.
        for (int depth = 0; e != null && depth < 10; depth++, e = e.getCause()) {
            if (e instanceof CertPinException || e instanceof CertificateException) {
                return true;
            }
            if (e.getMessage() != null && e.getMessage().indexOf("CertPin:") >= 0) {
                return true;
            }
        }
        return false;
    }

    static String message(Reply r) {
        // {"error":{"type":"rate_limit","message":"slow down"}} gives "rate_limit: slow down";
        // code stands in for a missing type, a plain string error is used as is, otherwise the raw
        // body is cut to 400 characters, or "status N" when empty.
        Object err = (r.body == null ? null : r.body.get("error"));
        if (err instanceof Map) {
            Map m = (Map) err;
            String type = (m.get("type") != null ? String.valueOf(m.get("type")) : (m.get("code") != null ? String.valueOf(m.get("code")) : ""));
            return (type.equals("") || type.equals("null") ? "" : type + ": ") +
                    (m.get("message") == null ? "" : String.valueOf(m.get("message")));
        }
        if (err instanceof String) {
            return (String) err;
        }
        String t = r.raw.trim();
        return t.equals("") ? "status " + r.status : (t.length() > 400 ? t.substring(0, 400) + "..." : t);
    }

    /**
     * A null stream gives an empty array; the size is checked after each 16 KB chunk, so up to max
     * plus one chunk is held before the throw, and the stream is closed either way.
     */
    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) >= 0) {
                out.write(b, 0, n);
                if (out.size() > max) {
                    throw new IOException("the answer is larger than " + (max / 1024 / 1024) + " MB");
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static long num(Object o) {
        // Null and non-numeric values count as 0.
        return (o instanceof Number ? ((Number) o).longValue() : 0);
    }

    /**
     * Already-parsed maps pass through, null or blank gives an empty object, and anything else is
     * parsed as JSON text, with parse errors thrown to the caller.
     */
    static Map arguments(Object o) throws Exception {
        if (o instanceof Map) {
            return (Map) o;
        }
        if (o == null || String.valueOf(o).trim().equals("")) {
            return new JSONObject();
        }
        return ApiJson.parseObject(String.valueOf(o).getBytes("UTF8"));
    }
}
