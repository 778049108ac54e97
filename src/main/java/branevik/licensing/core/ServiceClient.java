package branevik.licensing.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The client of the license service: signed requests, mirror fallback, retry rules,
 * verification of the signed status and time sync. The transport can be injected; the default
 * uses java.net.http.HttpClient.
 */
public final class ServiceClient {

    /** The default endpoint, used when no other address is given. */
    public static final String DEFAULT_URL = "https://license.vendor.example/license-api/v1/";
    /**
     * This one cap applies to request bodies in post() and to answers read by the http()
     * transport.
     */
    public static final int MAX_BODY = 65536;
    public static final Duration MIN_CHECKIN_INTERVAL = Duration.ofMinutes(1);

    /**
     * Indexed by failures in a row. From the fourth failure on, the delay stays at one day.
     */
    static final Duration[] BACKOFF = {Duration.ofMinutes(15), Duration.ofHours(1), Duration.ofHours(4), Duration.ofDays(1)};

    /** The transport seam: one POST-or-GET exchange against one URL. IOException means "try the next mirror". */
    public interface Transport {
        /** Performs the method against url with headers; body is null for GET. An HTTP answer with any status is a reply; connection problems throw IOException. */
        Reply exchange(String method, URI url, Map<String, String> headers, byte[] body) throws IOException;
    }

    /** One HTTP answer; header names are lowercased. */
    public static final class Reply {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;

        public Reply(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            Map<String, String> h = new LinkedHashMap<String, String>();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    h.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
            this.headers = Collections.unmodifiableMap(h);
            this.body = body == null ? new byte[0] : body;
        }
    }

    /** A connection problem that names the proxy the request was sent through, so the message
     *  can say which proxy failed; the cause is the original connection problem. */
    public static final class NoAnswer extends IOException {
        private static final long serialVersionUID = 1L;
        public final InetSocketAddress proxy;
        public NoAnswer(InetSocketAddress proxy, IOException cause) {
            // The message is copied from the cause, so callers reading getMessage() see the
            // original text.
            super(cause.getMessage(), cause);
            this.proxy = proxy;
        }
    }

    /** A verified answer. status is null on trial answers without the field. */
    public static final class Answer {
        public final Status status;
        /** The license text, or null when a check-in or release answer has none. */
        public final String license;
        public final Map<String, Object> json;

        Answer(Status status, String license, Map<String, Object> json) {
            this.status = status;
            this.license = license;
            this.json = json;
        }
    }

    private final NodeSigner signer;
    private final LicenseVerifier verifier;
    private final TrustedClock clock;
    private final Transport transport;
    private final SecureRandom random = new SecureRandom();
    private volatile List<String> urls;
    /**
     * Long.MIN_VALUE means no check-in has happened yet. It is tested explicitly because
     * nanoTime() can take any value, negative ones too. Guarded by synchronized(this).
     */
    private long lastCheckinNanos = Long.MIN_VALUE;

    public ServiceClient(List<String> urls, NodeSigner signer, LicenseVerifier verifier, TrustedClock clock, Transport transport) {
        urls(urls);
        this.signer = signer;
        this.verifier = verifier;
        this.clock = clock;
        this.transport = transport == null ? http(defaultClient()) : transport;
    }

    /** Sets the mirror order: primary first, then mirrors; trailing slash normalized. */
    public void urls(List<String> list) {
        List<String> l = new ArrayList<String>();
        if (list != null) {
            for (String u : list) {
                if (u != null && !u.trim().isEmpty()) {
                    // The trailing slash matters because URI.resolve replaces the last path
                    // segment: ".../v1" with "checkin" resolves to ".../checkin", while ".../v1/"
                    // gives ".../v1/checkin".
                    l.add(u.trim().endsWith("/") ? u.trim() : u.trim() + "/");
                }
            }
        }
        if (l.isEmpty()) {
            l.add(DEFAULT_URL);
        }
        // The list is replaced as a whole, so a running call() keeps iterating the list it started
        // with.
        this.urls = Collections.unmodifiableList(l);
    }

    public List<String> urls() {
        return urls;
    }

    /** Activates this node with a token. */
    public Answer activate(String token, String product, String seat, NodeInfo node) throws ServiceException {
        return activate(token, product, null, seat, node);
    }

    /** Activates this node with a token, also sending the accepts list when one is given. */
    public Answer activate(String token, String product, List<String> accepts, String seat, NodeInfo node)
            throws ServiceException {
        Map<String, Object> b = new LinkedHashMap<String, Object>();
        b.put("token", token);
        b.put("product", product);
        if (accepts != null && !accepts.isEmpty()) {
            b.put("accepts", new ArrayList<String>(accepts));
        }
        b.put("seat", seat == null ? "production" : seat);
        b.put("node", node.forActivate(signer));
        Map<String, Object> a = post("activate", b);
        return new Answer(status(a, null, true), license(a, true), a);
    }

    /** One check-in, at least a minute after the last one. usage is handed through as-is. */
    public Answer checkin(String licenseId, long serial, String product, NodeInfo node, Map<String, Object> usage)
            throws ServiceException {
        synchronized (this) {
            long now = System.nanoTime();
            if (lastCheckinNanos != Long.MIN_VALUE && now - lastCheckinNanos < MIN_CHECKIN_INTERVAL.toNanos()) {
                // Integer division rounds the wait up. After 20 s it gives 40 + 1 = 41, and after
                // 20.5 s it gives 39 + 1 = 40.
                long wait = (MIN_CHECKIN_INTERVAL.toNanos() - (now - lastCheckinNanos)) / 1000000000L + 1L;
                throw new ServiceException(0, ServiceException.TOO_SOON,
                        "The last check-in was less than a minute ago; try again in " + wait + " seconds.", wait, null, null, null);
            }
            // The time is stored before the request is sent, so a failed check-in still blocks the
            // next one for a minute.
            lastCheckinNanos = now;
        }
        Map<String, Object> b = new LinkedHashMap<String, Object>();
        b.put("license_id", licenseId);
        b.put("serial", serial);
        b.put("product", product);
        b.put("node", node.forCheckin());
        b.put("usage", usage == null ? new LinkedHashMap<String, Object>() : usage);
        Map<String, Object> a = post("checkin", b);
        return new Answer(status(a, licenseId, true), license(a, false), a);
    }

    /** Starts a trial of a feature for a license; the answer carries the license. */
    public Answer trial(String licenseId, String feature) throws ServiceException {
        Map<String, Object> a = post("trial", Json.obj("license_id", licenseId, "feature", feature));
        return new Answer(status(a, licenseId, false), license(a, true), a);
    }

    /** Releases this node's seat of the license. */
    public Answer release(String licenseId) throws ServiceException {
        Map<String, Object> a = post("release", Json.obj("license_id", licenseId));
        return new Answer(status(a, licenseId, true), license(a, false), a);
    }

    /** The service time (public endpoint). A trusted clock, when set, learns the service time from it. */
    public Status time() throws ServiceException {
        Reply r = call("GET", "time", null);
        Map<String, Object> a = json(r);
        // The status may be nested under "status" or be the whole answer.
        Object s = a.containsKey("status") ? a.get("status") : a;
        try {
            Status st = verifier.verifyStatus(s, "time", null, null);
            if (clock != null) {
                clock.serviceTime(st.serverTime);
            }
            return st;
        } catch (LicenseException e) {
            throw new ServiceException(r.status, "status_bad",
                    "The service's time answer does not verify: " + e.getMessage(), 0L, a, e.reason, e);
        }
    }

    /** The current revocation list from the service (public), as the verifier settles it. */
    public Revocations revocations() throws ServiceException {
        Reply r = call("GET", "revocations", null);
        return verifier.revocations(Revocations.fromAnswer(new String(r.body, StandardCharsets.UTF_8), verifier.roots));
    }

    /**
     * The time until the next check-in: the signed status's interval (one day without a
     * status), kept between a minute and seven days, with a random spread of up to a twelfth
     * of it (at most two hours) so that fleets do not check in all at once.
     */
    public static Duration nextCheckin(Status s, Random r) {
        long base = s == null ? 86400L : s.nextCheckinSeconds;
        // The interval is clamped to between 60 s and 7 days before jitter.
        base = Math.max(60L, Math.min(base, Duration.ofDays(7).getSeconds()));
        long jitter = Math.min(7200L, base / 12L);
        // nextDouble() is in [0,1), so the spread is [-jitter, +jitter). With a one-day base,
        // jitter is 7200 and the result falls between 79200 and 93600 s. With a 60 s base, jitter
        // is 5, and the lower bound below raises results to 60 s.
        long d = base + (long) ((r.nextDouble() * 2.0 - 1.0) * jitter);
        return Duration.ofSeconds(Math.max(60L, d));
    }

    /**
     * The retry time after a failed check-in: a service-given Retry-After (kept between a
     * minute and a day), otherwise a growing backoff (15 min, then 1 h, 4 h, 1 day).
     */
    public static Duration retryAfterFailure(int failuresInARow, ServiceException e) {
        if (e != null && e.retryAfterSeconds > 0) {
            return Duration.ofSeconds(Math.max(60L, Math.min(e.retryAfterSeconds, Duration.ofDays(1).getSeconds())));
        }
        // Zero or one failure gives 15 minutes, two give 1 hour, three give 4 hours, and four or
        // more give 1 day.
        int i = Math.max(1, failuresInARow) - 1;
        return BACKOFF[Math.min(i, BACKOFF.length - 1)];
    }

    // ---------- the calls ----------

    Map<String, Object> post(String name, Map<String, Object> body) throws ServiceException {
        byte[] b = Json.bytes(body);
        if (b.length > MAX_BODY) {
            throw new ServiceException(0, "answer_bad", "The request is larger than 64 KB.", 0L, null, null, null);
        }
        try {
            return json(call("POST", name, b));
        } catch (ServiceException e) {
            if ("clock_skew".equals(e.error) && clock != null) {
                // Only one retry is made. call() builds fresh headers, so the retry carries the
                // synced time and a new nonce. A second refusal, or a failing time(), propagates.
                time();                                     // after a clock_skew refusal, sync the time and retry once
                return json(call("POST", name, b));
            }
            throw e;
        }
    }

    /** One request with fallback rules: 2xx returns, 5xx and transport problems try the next mirror, everything else throws. */
    Reply call(String method, String name, byte[] body) throws ServiceException {
        ServiceException last = null;
        for (String base : urls) {
            URI uri;
            try {
                // The base always ends in "/", so the name is appended as the last segment.
                uri = URI.create(base).resolve(name);
            } catch (IllegalArgumentException e) {
                last = new ServiceException(0, ServiceException.UNREACHABLE, "Not an address: " + base, 0L, null, null, e);
                continue;
            }
            Reply r;
            try {
                // Headers are built per mirror because the signed text includes the path and a
                // fresh nonce.
                r = transport.exchange(method, uri, headers(method, uri, body), body);
            } catch (IOException e) {
                InetSocketAddress proxy = e instanceof NoAnswer ? ((NoAnswer) e).proxy : null;
                Throwable cause = e instanceof NoAnswer && e.getCause() != null ? e.getCause() : e;
                String via = proxy == null ? "" : " through the proxy " + proxy.getHostString() + ":" + proxy.getPort();
                last = new ServiceException(0, ServiceException.UNREACHABLE,
                        "No answer from " + uri.getHost() + via + ": "
                        + reason(cause, proxy == null ? uri.getHost() : proxy.getHostString()), 0L, null, null, e);
                continue;
            } catch (GeneralSecurityException e) {
                throw new ServiceException(0, ServiceException.UNREACHABLE,
                        "The request could not be signed with the node key: " + e.getMessage(), 0L, null, null, e);
            }
            if (r.status >= 200 && r.status < 300) {
                return r;
            }
            last = error(r);
            // Non-2xx codes below 500, including 3xx, which the default client does not follow,
            // throw here without trying other mirrors.
            if (r.status < 500) {
                throw last;                                 // 4xx is an answer, not an outage
            }
        }
        // last is never null here, because urls() always keeps at least one address.
        throw last;
    }

    Map<String, String> headers(String method, URI uri, byte[] body) throws GeneralSecurityException {
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Accept", "application/json");
        h.put("User-Agent", "crushmft-license-core/1");
        // Requests without a body (GET) carry no signature headers.
        if (body == null) {
            return h;
        }
        h.put("Content-Type", "application/json; charset=utf-8");
        // The signed time comes from the trusted clock when it is online, else the system time.
        Instant t = (clock == null ? Instant.now()
                : clock.online() ? clock.now() : clock.systemNow()).truncatedTo(ChronoUnit.SECONDS);
        byte[] n = new byte[16];
        random.nextBytes(n);
        // 16 random bytes encode to 22 base64url characters without padding.
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(n);
        // Only the raw path is signed, not the host or the query, e.g. "/license-api/v1/checkin".
        String text = signedText(method, uri.getRawPath(), t.toString(), nonce, body);
        h.put("X-CrushMFT-Node", signer.nodeId());
        h.put("X-CrushMFT-Time", t.toString());
        h.put("X-CrushMFT-Nonce", nonce);
        h.put("X-CrushMFT-Signature", Base64.getEncoder().encodeToString(
                signer.sign(text.getBytes(StandardCharsets.UTF_8))));
        return h;
    }

    /** The signed text: "METHOD\npath\ntime\nnonce\nsha256(body)-hex". */
    public static String signedText(String method, String path, String time, String nonce, byte[] body)
            throws GeneralSecurityException {
        return method + "\n" + path + "\n" + time + "\n" + nonce + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Lowercase hex, two digits per byte, e.g. 0x0a gives "0a".
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    static Map<String, Object> json(Reply r) throws ServiceException {
        try {
            return Json.object(r.body);
        } catch (IllegalArgumentException e) {
            throw new ServiceException(r.status, ServiceException.ANSWER_BAD,
                    "The answer is not a JSON object (HTTP " + r.status + ").", 0L, null, null, e);
        }
    }

    static ServiceException error(Reply r) {
        Map<String, Object> a;
        try {
            a = Json.object(r.body);
        } catch (IllegalArgumentException e) {
            // A non-JSON error body still yields an exception, with an empty answer.
            a = Collections.emptyMap();
        }
        long retry = 0L;
        String ra = r.headers.get("retry-after");
        if (ra != null) {
            try {
                // Only the seconds form is read. A date form fails and falls back to 3600. Zero or
                // negative values pass through and are ignored by retryAfterFailure().
                retry = Long.parseLong(ra.trim());
            } catch (NumberFormatException e) {
                retry = 3600L;                             // an unreadable Retry-After gets a full hour
            }
        }
        // Without an error field, the code is "http_" plus the status, e.g. "http_503".
        String code = a.get("error") instanceof String ? (String) a.get("error") : "http_" + r.status;
        String msg = a.get("message") instanceof String ? (String) a.get("message")
                : "The license service answered HTTP " + r.status + ".";
        return new ServiceException(r.status, code, msg, retry, a, null, null);
    }

    Status status(Map<String, Object> a, String licenseId, boolean required) throws ServiceException {
        Object s = a.get("status");
        if (s == null) {
            if (required) {
                // HTTP 200 is used because status() is only reached on 2xx answers.
                throw new ServiceException(200, ServiceException.ANSWER_BAD, "The answer has no status.", 0L, a, null, null);
            }
            return null;
        }
        try {
            // The status is checked against this license id and this node's id. time() passes
            // neither.
            Status st = verifier.verifyStatus(s, "status", licenseId, signer.nodeId());
            if (clock != null) {
                clock.serviceTime(st.serverTime);
            }
            return st;
        } catch (LicenseException e) {
            throw new ServiceException(200, ServiceException.STATUS_BAD,
                    "The service's status does not verify: " + e.getMessage(), 0L, a, e.reason, e);
        }
    }

    static String license(Map<String, Object> a, boolean required) throws ServiceException {
        Object l = a.get("license");
        // A blank license string counts as missing.
        if (l instanceof String && !((String) l).trim().isEmpty()) {
            return (String) l;
        }
        if (required) {
            throw new ServiceException(200, ServiceException.ANSWER_BAD, "The answer has no license.", 0L, a, null, null);
        }
        return null;
    }

    /** The default HTTP client: a 20 second connect timeout and no redirects. */
    public static HttpClient defaultClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Names what went wrong: the exception and each cause (up to eight deep) that adds a new
     * message, or a new type when it has no message. When the root cause carries no text, a
     * plain explanation of known channel errors is put in front.
     */
    public static String reason(Throwable e, String name) {
        // Example: an IOException "x" caused by a ConnectException "x" adds nothing, because the
        // message repeats.
        StringBuilder sb = new StringBuilder(String.valueOf(e));
        List<String> said = new ArrayList<String>();
        if (e.getMessage() != null) {
            said.add(e.getMessage());
        }
        Class<?> shown = e.getClass();
        Throwable root = e;
        int depth = 0;
        // Stopping at t == root only catches a cause that points to itself. The depth limit bounds
        // longer cycles.
        for (Throwable t = e.getCause(); t != null && t != root && depth < 8; t = t.getCause(), depth++) {
            root = t;
            String m = t.getMessage();
            // A cause with a message counts only if the message is new. A cause without one counts
            // only if its class differs from the last one shown.
            boolean informative = m != null && !m.isEmpty() ? !said.contains(m) : t.getClass() != shown;
            if (informative) {
                sb.append(" <- ").append(m == null || m.isEmpty() ? t.getClass().getName() : t.toString());
                if (m != null) {
                    said.add(m);
                }
                shown = t.getClass();
            }
        }
        String m = root.getMessage();
        if (m != null && !m.isEmpty()) {
            return sb.toString();
        }
        // The root cause carries no text: say what the error means.
        String words = null;
        if (root instanceof UnresolvedAddressException) {
            words = name + " does not resolve on this server";
        } else if (root instanceof ClosedByInterruptException) {
            words = "the call was interrupted";
        } else if (root instanceof AsynchronousCloseException
                || root instanceof ClosedChannelException) {
            words = "the connection was closed before it was made";
        } else if (root instanceof UnsupportedAddressTypeException) {
            words = "this server's network stack does not take that kind of address (IPv4 or IPv6 only)";
        }
        return words == null ? sb.toString() : words + " (" + sb + ")";
    }

    /** The HTTP proxy the selector picks for the URI, or null when the request goes direct. */
    static InetSocketAddress proxy(HttpClient client, URI uri) {
        try {
            // The client's own selector is used first, otherwise the JVM default.
            ProxySelector ps = client.proxy().orElse(ProxySelector.getDefault());
            if (ps != null) {
                for (Proxy p : ps.select(uri)) {
                    // Only HTTP proxies are named. SOCKS or direct routes give null.
                    if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
                        return (InetSocketAddress) p.address();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // a selector that fails is treated as going direct
        }
        return null;
    }

    /** A java.net.http-backed transport sharing the given client; the answer is capped at 64 KB. */
    public static Transport http(HttpClient client) {
        return (method, uri, headers, body) -> {
            // This 60 s limit for the whole exchange comes on top of the client's 20 s connect
            // timeout.
            HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60));
            for (Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
            if (body == null) {
                b.GET();
            } else {
                b.POST(HttpRequest.BodyPublishers.ofByteArray(body));
            }
            HttpResponse<InputStream> r;
            try {
                r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is turned into an
                // IOException, which moves on to the next mirror.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            } catch (IOException e) {
                InetSocketAddress p = proxy(client, uri);
                if (p == null) {
                    throw e;
                }
                throw new NoAnswer(p, e);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = r.body()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    // The size is checked after each write, so up to 8192 bytes past the cap may
                    // be buffered before the abort, and exactly 65536 bytes are accepted. The
                    // IOException makes call() try the next mirror.
                    if (out.size() > MAX_BODY) {
                        throw new IOException("the answer is larger than 64 KB");
                    }
                }
            }
            Map<String, String> h = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> e : r.headers().map().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    // Only the first value of each header is kept. Reply lowercases the names.
                    h.put(e.getKey(), e.getValue().get(0));
                }
            }
            return new Reply(r.statusCode(), h, out.toByteArray());
        };
    }
}
