package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.SocketSupplier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers a packaged message and judges the receipt.
 *
 * <p>One connection per attempt: connect, write the packaged file, read the
 * receipt, close. The destination guard, when set, vets every target and the
 * connection is made to the vetted address. Receipt bodies are bounded at the
 * receipt size cap, so a partner cannot make this node buffer an arbitrarily
 * large reply.
 *
 * <p>Every transport condition comes back as an {@link ReceiptCheck.Outcome} — the
 * retry policy lives in {@link #sendWithRetries}, nowhere else.
 */
public final class As4Client {

    /** Waits between retry attempts. */
    public interface Sleeper {
        void sleep(java.time.Duration d) throws InterruptedException;

        /**
         * The wait is taken in whole milliseconds; any finer part of the duration is dropped.
         */
        Sleeper REAL = d -> Thread.sleep(d.toMillis());
    }

    private final SocketSupplier sockets;
    private final DestinationGuard guard;
    private final Http11Client http;
    private final As4Limits limits;
    private final int connectTimeoutMillis;

    public As4Client(
            SocketSupplier sockets,
            DestinationGuard guard,
            Http11Client.Options options,
            As4Limits limits,
            int connectTimeoutMillis) {
        this.sockets = sockets;
        this.guard = guard;
        // The effective cap is the smaller of the two, e.g. a 10 MB response option with a 1 MB
        // receipt cap reads at most 1 MB.
        this.http = new Http11Client(
                options.withMaxResponseBytes(Math.min(options.maxResponseBytes(), limits.maxReceiptBytes())));
        this.limits = limits;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /** One attempt; every failure is an outcome, never an exception. */
    public ReceiptCheck.Outcome send(As4Packager.Packaged p, As4Parties.Partner partner) {
        URI url;
        try {
            // A malformed or null address fails at once, not as a retry, since retrying cannot
            // change it.
            url = URI.create(partner.pmode().address());
        } catch (RuntimeException e) {
            return ReceiptCheck.Outcome.failed(
                    EbmsError.VALUE_INCONSISTENT, "the partner's address is not a URL", 0);
        }
        InetAddress pinned = null;
        if (guard != null) {
            // Vet before connecting, pin what was vetted.
            DestinationGuard.Decision d = guard.check(url);
            if (!d.allowed()) {
                return ReceiptCheck.Outcome.failed(
                        EbmsError.CONNECTION_FAILURE,
                        "the destination is not allowed: " + d.reason(),
                        0);
            }
            // Stays null when no guard is set.
            pinned = d.address();
        }
        try (Socket s = sockets.connect(url, pinned, connectTimeoutMillis)) {
            HttpHeaders h = new HttpHeaders()
                    .set("Content-Type", p.contentType())
                    .set("MIME-Version", "1.0")
                    .set("Accept", "application/soap+xml, multipart/related, text/xml");
            String target =
                    url.getRawPath() == null || url.getRawPath().isEmpty()
                            ? "/"
                            : url.getRawPath();
            if (url.getRawQuery() != null) target = target + "?" + url.getRawQuery();
            HttpResponse r = http.send(s, "POST", hostHeader(url), target, h, BodySource.of(p.file()));
            // The reply is judged inside the try, before the socket closes.
            return ReceiptCheck.evaluate(r, p, partner, limits);
        } catch (IOException e) {
            // Transport failures are exactly what retries are for.
            return ReceiptCheck.Outcome.retry(
                    EbmsError.CONNECTION_FAILURE, "transport: " + oneLine(e), 0);
        }
    }

    /**
     * Bounded retries of the same bytes. Retriability is decided by the receipt
     * check ({@link ReceiptCheck.Status#RETRYABLE}); retries stop when the PMode's
     * {@code retry} block is exhausted, its {@code maxTotal} budget would be
     * exceeded, or the wait is interrupted. Every attempt's outcome is kept.
     */
    public List<ReceiptCheck.Outcome> sendWithRetries(
            As4Packager.Packaged p, As4Parties.Partner partner, Sleeper sleeper) throws InterruptedException {
        PMode.Retry retry = partner.pmode().retry();
        List<ReceiptCheck.Outcome> attempts = new ArrayList<>();
        // Example: retries 3, interval 10s, backoff on, maxTotal 60s. After attempt 1 it waits 10s
        // (spent 10). After attempt 2 it waits 20s (spent 30). After attempt 3 the next 40s wait
        // would reach 70s, which is over 60s, so it stops after three sends.
        java.time.Duration wait = retry.interval();
        java.time.Duration spent = java.time.Duration.ZERO;
        for (int attempt = 0; ; attempt++) {
            ReceiptCheck.Outcome o = send(p, partner);
            attempts.add(o);
            // Success or a final failure ends the loop at once; only RETRYABLE goes on.
            if (o.status() != ReceiptCheck.Status.RETRYABLE) return attempts;
            boolean more = attempt < retry.retries()
                    && spent.plus(wait).compareTo(retry.maxTotal()) <= 0;
            if (!more) {
                // Retries are exhausted: the final outcome is a missing receipt.
                attempts.add(ReceiptCheck.Outcome.failed(
                        EbmsError.MISSING_RECEIPT,
                        "no receipt after " + (attempt + 1) + " attempts; last: " + o.detail(),
                        o.httpStatus()));
                return attempts;
            }
            sleeper.sleep(wait);
            spent = spent.plus(wait);
            if (retry.backoff()) wait = wait.multipliedBy(2);
        }
    }

    private static String hostHeader(URI u) {
        String host = u.getHost();
        // An IPv6 literal is put in brackets unless it already has them, e.g. host ::1 on port
        // 8443 gives "[::1]:8443".
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        int port = u.getPort();
        // The port is left out only when it is the scheme's default, e.g. https on 443 gives "h",
        // but http on 443 gives "h:443".
        boolean dflt = port < 0
                || "http".equalsIgnoreCase(u.getScheme()) && port == 80
                || "https".equalsIgnoreCase(u.getScheme()) && port == 443;
        return dflt ? host : host + ":" + port;
    }

    private static String oneLine(Throwable t) {
        // Tabs and line breaks become single spaces, and the text is cut to 200 characters so it
        // fits in one detail line.
        String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        m = m.replaceAll("[\\r\\n\\t]+", " ");
        return m.length() > 200 ? m.substring(0, 200) : m;
    }
}
