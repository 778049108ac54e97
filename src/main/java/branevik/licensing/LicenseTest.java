package branevik.licensing;

import branevik.licensing.core.ServiceException;
import branevik.licensing.core.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The step-by-step connectivity check of the license service: proxy, DNS,
 * TCP, TLS, the service, the clock and the check-in, each one named so a
 * failure says which hop broke.
 */
final class LicenseTest {
    /**
     * The clock step's messages quote 15 and 2 minutes in words, so changing either duration means
     * changing that text too.
     */
    static final Duration CLOCK_FAIL = Duration.ofMinutes(15);
    static final Duration CLOCK_WARN = Duration.ofMinutes(2);
    /**
     * This serves as both the connect timeout and the read timeout, so no single hop can hang the
     * test for longer than this.
     */
    static final int TIMEOUT_MS = 15_000;

    private final LicenseService service;
    private final List<Object> steps = new ArrayList<>();
    /**
     * This starts true and only ever turns false, when a step is recorded as not good; warnings
     * leave it alone.
     */
    private boolean ok = true;

    LicenseTest(LicenseService service) {
        this.service = service;
    }

    Map<String, Object> run() {
        Instant at = service.clock.systemNow();
        List<String> urls = service.client().urls();
        // Only the first URL is probed for TCP, TLS and the proxy tunnel; the rest are only
        // resolved. An empty list throws here.
        URI uri = URI.create(urls.get(0));
        String host = uri.getHost();
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        String proxy = service.config.proxy;

        // Whether a proxy is configured.
        step("proxy", true, false, 0, proxy != null && !proxy.isEmpty()
            ? "Through the proxy " + proxy + "."
            : "None: the server connects directly.");

        // DNS: every candidate host is resolved here and every failure is named.
        boolean reachable = true;
        for (String u : urls) {
            String h = URI.create(u).getHost();
            long t0 = System.nanoTime();
            try {
                InetAddress[] a = InetAddress.getAllByName(h);
                StringBuilder sb = new StringBuilder();
                for (InetAddress x : a) sb.append(sb.length() > 0 ? ", " : "").append(x.getHostAddress());
                step("dns", true, false, ms(t0), h + " resolves to " + sb + ".");
            } catch (Exception e) {
                // A proxy resolves for itself: a proxied failure is only a
                // warning, not counted against the path.
                boolean viaProxy = proxy != null && !proxy.isEmpty();
                // Only a failure of the first URL's host skips the direct TCP and TLS probes. A
                // failure of any other host is still recorded as a failed step, which fails the
                // whole run.
                if (!viaProxy && h.equals(host)) reachable = false;
                step("dns", viaProxy, viaProxy, ms(t0), h + " does not resolve here: " + e.getMessage()
                    + (viaProxy ? " (the proxy resolves it)." : "."));
            }
        }

        // TCP and TLS are probed directly only without a proxy; with one,
        // the connection goes through it and the tunnel step proves it.
        if (reachable && (proxy == null || proxy.isEmpty())) {
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                step("tcp", true, false, ms(t0), "Connected to " + host + " port " + port + ".");
            } catch (Exception e) {
                reachable = false;
                step("tcp", false, false, ms(t0), "No connection to " + host + " port " + port + ": "
                    + e.getMessage() + ". A firewall may block it.");
            }
            // TLS opens a second connection because the plain socket above is already closed. A
            // plain-HTTP address gets a TLS step that passes with a warning.
            if (reachable && https) {
                t0 = System.nanoTime();
                try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
                    s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                    tls(s, host, t0);
                } catch (Exception e) {
                    step("tls", false, false, ms(t0), "The TLS handshake with " + host + " failed: "
                        + e.getMessage() + ". A proxy that inspects TLS, or missing trust anchors, can cause this.");
                }
            } else if (reachable) step("tls", true, true, 0, "Not used: the address is plain HTTP (a test service).");
        } else if (proxy != null && !proxy.isEmpty()) {
            throughProxy(proxy, host, port, https);
        }

        // The service itself: its signed time status.
        Status time = null;
        long t0 = System.nanoTime();
        try {
            // This runs whatever the earlier steps found. Only a ServiceException becomes a step;
            // any other exception leaves run().
            time = service.client().time();
            step("service", true, false, ms(t0), "GET " + uri.resolve("time")
                + " answered with a status signed by " + time.keyName + " (root " + time.root + "), which verifies.");
        } catch (ServiceException e) {
            step("service", false, false, ms(t0), LicenseService.words(e)
                + (e.verifyReason != null ? " (" + e.verifyReason + ")" : ""));
        }

        // The clock, compared with the service's time.
        if (time != null) {
            Instant sys = service.clock.systemNow();
            // The absolute gap counts a clock that is ahead or behind alike. 130 seconds warns and
            // 901 fails, but exactly 900 only warns because both tests are strictly greater.
            Duration d = Duration.between(sys, time.serverTime).abs();
            boolean fail = d.compareTo(CLOCK_FAIL) > 0;
            boolean warn = !fail && d.compareTo(CLOCK_WARN) > 0;
            step("clock", !fail, warn, 0, "The service's time is " + time.serverTime
                + "; this server's clock is " + sys + ", " + d.getSeconds() + " seconds apart."
                + (fail ? " More than 15 minutes: the service would refuse this server's calls."
                    : warn ? " More than 2 minutes: set the clock (NTP)." : ""));
        }

        // A real check-in; "too_soon" counts as a warning, not a failure.
        if (service.held() != null) {
            t0 = System.nanoTime();
            // A "too_soon" answer is recorded as good with a warning, so it does not fail the run.
            LicenseService.Result r = service.checkin(true);
            if (r.ok)
                step("license", true, false, ms(t0), "Checked in: the service says "
                    + service.store.get("last_checkin_result") + ".");
            else step("license", "too_soon".equals(r.error()), "too_soon".equals(r.error()), ms(t0), r.message());
        }

        // Insertion order keeps "at", "ok" and "steps" in this order in the result.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("at", at.toString());
        m.put("ok", ok);
        m.put("steps", steps);
        return m;
    }

    void tls(SSLSocket s, String host, long t0) throws IOException {
        s.setSoTimeout(TIMEOUT_MS);
        SSLParameters p = s.getSSLParameters();
        // SNI and HTTPS endpoint identification are set before the handshake, so a certificate
        // that does not match host fails it and lands in the caller's catch.
        p.setServerNames(Collections.singletonList(new SNIHostName(host)));
        p.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(p);
        s.startHandshake();
        X509Certificate c = (X509Certificate) s.getSession().getPeerCertificates()[0];
        // These are whole days, truncated. Fewer than 14, including a negative count, marks the
        // step as a warning.
        long days = Duration.between(Instant.now(), c.getNotAfter().toInstant()).toDays();
        step("tls", true, days < 14, ms(t0), s.getSession().getProtocol() + ", "
            + c.getSubjectX500Principal().getName() + ", valid until " + c.getNotAfter().toInstant()
            + " (" + days + " days), trusted.");
    }

    /** The proxy path: connect to the proxy, ask it to CONNECT to the service's
     *  host and port, and (https only) run the TLS handshake end-to-end through
     *  the tunnel. This probe sends no proxy credentials, so a 407 is only a warning. */
    void throughProxy(String proxy, String host, int port, boolean https) {
        String hp = proxy.indexOf("://") >= 0 ? proxy.substring(proxy.indexOf("://") + 3) : proxy;
        int colon = hp.lastIndexOf(':');
        String ph = colon > 0 ? hp.substring(0, colon) : hp;
        int pp;
        try {
            pp = Integer.parseInt(hp.substring(colon + 1).trim());
            // A missing host, a bare number without a colon, or an unparsable or out-of-range port
            // all end in the same "no port number" step.
            if (colon <= 0 || pp < 1 || pp > 65535) throw new NumberFormatException();
        } catch (Exception e) {
            step("tcp", false, false, 0, "The proxy " + proxy + " has no port number.");
            return;
        }
        String name = ph + " port " + pp;
        long t0 = System.nanoTime();
        // This constructor resolves the name at once, so an unknown proxy name is reported before
        // any connect attempt.
        InetSocketAddress a = new InetSocketAddress(ph, pp);
        if (a.isUnresolved()) {
            step("tcp", false, false, ms(t0), "The proxy's name " + ph + " does not resolve here."
                + " Correct the proxy, or clear it to connect directly.");
            return;
        }
        // The finally closes this socket, which also covers the early returns below. The TLS
        // socket layered over it closes it as well.
        Socket s = new Socket();
        try {
            s.connect(a, TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            String target = host + ":" + port;
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                + "\r\nUser-Agent: crushmft-license-core/1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            // The reply is read byte by byte and reading stops at the blank line. That way no byte
            // of the tunnel is consumed before the TLS handshake starts on the same stream.
            String head = head(s.getInputStream());
            String line = head.indexOf("\r\n") >= 0 ? head.substring(0, head.indexOf("\r\n")) : head;
            // Splitting into at most three parts keeps a reason phrase with spaces whole:
            // "HTTP/1.1 200 Connection established" gives code 200.
            String[] p = line.split(" ", 3);
            int code = -1;
            if (p.length >= 2 && p[0].startsWith("HTTP/")) try {
                code = Integer.parseInt(p[1]);
            } catch (NumberFormatException ignore) {}
            // This is checked before the code, which is -1 here and would otherwise read as a
            // non-HTTP answer.
            if (head.isEmpty()) {
                step("tcp", false, false, ms(t0), "The proxy " + name + " took the connection but closed it"
                    + " without answering CONNECT " + target + ". Check what listens there, or clear the proxy"
                    + " to connect directly.");
                return;
            }
            // Only exactly 200 opens the tunnel; any other status, other 2xx codes included,
            // counts as a refusal.
            if (code == 200) {
                step("tcp", true, false, ms(t0), "Connected to " + host + " port " + port
                    + " through the proxy " + name + " (" + line + ").");
                if (https) {
                    // End-to-end TLS over the tunnel, SNI against the real host.
                    long t1 = System.nanoTime();
                    try (SSLSocket t = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(s, host, port, true)) {
                        tls(t, host, t1);
                    } catch (Exception e) {
                        step("tls", false, false, ms(t1), "The TLS handshake with " + host
                            + " through the proxy failed: " + e.getMessage()
                            + ". A proxy that inspects TLS, or missing trust anchors, can cause this.");
                    }
                }
            } else if (code == 407) {
                // A sign-in challenge is about credentials, not routing: the
                // check-in signs in, and the service step shows whether it gets in.
                step("tcp", true, true, ms(t0), "The proxy " + name + " asks for a sign-in (" + line
                    + "). The check-in signs in with the update proxy's user and"
                    + " password; the service step shows whether it gets in.");
            } else if (code > 0) {
                step("tcp", false, false, ms(t0), "The proxy " + name + " refused CONNECT " + target + ": " + line + ".");
            } else {
                step("tcp", false, false, ms(t0), "The proxy " + name + " did not answer like an HTTP proxy: "
                    + (line.length() > 80 ? line.substring(0, 80) + "..." : line) + ".");
            }
        } catch (Exception e) {
            step("tcp", false, false, ms(t0), "No connection to the proxy " + name + ": " + e
                + ". Check what listens there, or clear the proxy to connect directly.");
        } finally {
            try {
                s.close();
            } catch (Exception ignore) {}
        }
    }

    static String head(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // At most 8192 characters are read. A longer header, or an end of stream, returns what was
        // read without the blank line.
        while (sb.length() < 8192 && (c = in.read()) >= 0) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) break;
        }
        return sb.toString();
    }

    void step(String name, boolean good, boolean warn, long ms, String detail) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("step", name);
        s.put("ok", good);
        s.put("warn", warn);
        s.put("ms", ms);
        s.put("detail", detail);
        steps.add(s);
        // Any step that is not good fails the whole test; a warning does not.
        if (!good) ok = false;
    }

    static long ms(long t0) {
        return (System.nanoTime() - t0) / 1_000_000;
    }
}
