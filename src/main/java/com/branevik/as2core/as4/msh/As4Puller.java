package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.ResponseTooLargeException;
import com.branevik.as2core.http.SocketSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The pulling MSH (Message Service Handler): picks up messages waiting in
 * an MPC (Message Partition Channel) — the one asked for, the P-Mode's
 * own, or the default — by POSTing a PullRequest Signal to the partner.
 *
 * <p>What comes back is read through the same receiver as a pushed
 * message. An empty MPC comes back as an Error Signal.
 */
public final class As4Puller {
    private final SocketSupplier sockets;
    private final DestinationGuard guard;
    private final Http11Client http;
    private final As4Limits limits;
    private final int connectTimeoutMillis;
    private final long maxMessageBytes;

    /** Nothing waiting is not a failure. */
    public enum Status { EMPTY, RECEIVED, DUPLICATE, FAILED, RETRYABLE }

    /**
     * @param status what {@link As4Endpoint#accept} decided, or why
     *               nothing is there
     * @param error the ebMS Error code, if there was one
     * @param received the message picked up, or null
     * @param answerStatus the HTTP status of the last answer from the partner
     */
    public record Result(
        Status status,
        EbmsError error,
        String detail,
        As4Receiver.Received received,
        String messageId,
        int answerStatus
    ) {}

    /**
     * @param limits the ceilings the pulled envelope is read under
     * @param connectTimeoutMillis how long a connection is waited for
     * @param maxMessageBytes the largest pulled message that is read
     */
    public As4Puller(
        SocketSupplier sockets,
        DestinationGuard guard,
        Http11Client.Options options,
        As4Limits limits,
        int connectTimeoutMillis,
        long maxMessageBytes
    ) {
        this.sockets = sockets;
        this.guard = guard;
        // the client's own response ceiling is no more than a receipt's;
        // the pull itself passes the message ceiling.
        this.http = new Http11Client(options.withMaxResponseBytes(Math.min(options.maxResponseBytes(),
            limits.maxReceiptBytes())));
        this.limits = limits;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.maxMessageBytes = maxMessageBytes;
    }

    /**
     * One pull. The MPC is the argument, else the P-Mode's own, else the
     * standard default.
     *
     * @return EMPTY when nothing was waiting; otherwise what came back
     */
    public Result pull(As4Endpoint endpoint, As4Parties.Partner partner, String mpc, Path quarantineRoot) {
        // Empty strings count as absent. For example, mpc "" with a P-Mode MPC of null gives the
        // default MPC.
        String channel = mpc != null && !mpc.isEmpty() ? mpc
            : partner.pmode().mpc() != null && !partner.pmode().mpc().isEmpty() ? partner.pmode().mpc()
            : "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";

        Path q;
        // The quarantine directory is removed in finally unless this is set, which happens only
        // once a decision has an afterwards step.
        boolean keep = false;
        try {
            // Each pull gets a fresh random directory, so concurrent pulls share no files.
            q = Files.createDirectories(quarantineRoot.resolve(UUID.randomUUID().toString()));
        } catch (IOException e) {
            // Nothing has been sent yet, so this is retryable.
            return new Result(Status.RETRYABLE, EbmsError.OTHER, "no quarantine: " + oneLine(e), null, null, 0);
        }
        try {
            SignalBuilder.Signal request;
            try {
                request = SignalBuilder.pullRequest(endpoint.station(), partner.pmode().security(), channel);
            } catch (IOException e) {
                return new Result(Status.FAILED, EbmsError.OTHER,
                    "the pull request could not be built: " + oneLine(e), null, null, 0);
            }

            Path answer = q.resolve("answer.bin");
            HttpResponse r;
            try (OutputStream o = Files.newOutputStream(answer)) {
                // The answer is spooled to a file under the message ceiling, not the client's
                // receipt-sized one.
                r = post(partner, "application/soap+xml; charset=UTF-8", request.envelope(), o, maxMessageBytes);
            } catch (ResponseTooLargeException e) {
                return new Result(Status.FAILED, EbmsError.OTHER,
                    "the pulled message is larger than " + maxMessageBytes + " bytes", null, null, e.status());
            } catch (IOException e) {
                // A bad address, a refused destination and a connection failure all land here as
                // retryable.
                return new Result(Status.RETRYABLE, EbmsError.CONNECTION_FAILURE,
                    "transport: " + oneLine(e), null, null, 0);
            }
            String ct = r.header("Content-Type");

            // An empty body counts as no answer, whatever the status. For example, 503 is
            // retryable and 400 is failed.
            if (Files.size(answer) == 0L) {
                // a 5xx or 429 with nothing to read is a partner problem to retry.
                return new Result(r.status() >= 500 || r.status() == 429 ? Status.RETRYABLE : Status.FAILED,
                    EbmsError.OTHER, "HTTP " + r.status() + " with no answer", null, null, 0);
            }
            As4Receiver.Incoming in;
            try (InputStream body = Files.newInputStream(answer)) {
                in = endpoint.receiver().spool(body, ct, q);
            } catch (As4Exception e) {
                // Only 5xx makes an unreadable answer retryable; 429 does not here.
                return new Result(r.status() >= 500 ? Status.RETRYABLE : Status.FAILED, e.error(),
                    "an unreadable answer: " + e.detail(), null, null, 0);
            }
            // The spooled copy in q replaces the raw answer.
            Files.deleteIfExists(answer);

            Ebms.UserMessage um = in.envelope().messaging().userMessage();
            if (um == null) {
                // EmptyMpc, or another Error Signal instead of a message.
                return signalAnswer(in, request.messageId(), r.status());
            }

            // only a message from this partner and for this channel is accepted.
            As4Receiver.Received got;
            try {
                got = endpoint.receiver().receive(in);
                // The party and MPC checks run after receive. Any failure in the three sends one
                // signed Error referencing the pulled message id.
                if (!sameParty(got.partner(), partner)) {
                    throw new As4Exception(EbmsError.PMODE_MISMATCH,
                        "the pulled message is from another party", um.info().messageId(), null);
                }
                // A message carrying no MPC is compared as the default MPC.
                if (!channel.equals(um.mpcOrDefault())) {
                    throw new As4Exception(EbmsError.VALUE_INCONSISTENT,
                        "the pulled message is for another MPC", um.info().messageId(), null);
                }
            } catch (As4Exception e) {
                if (endpoint.listener() != null) endpoint.listener().refused(e);
                // sent is 0 when the Error could not be built or sent.
                int sent = sendError(endpoint, partner, e, um.info().messageId());
                return new Result(Status.FAILED, e.error(), e.detail(), null,
                    um.info().messageId(), sent);
            }

            As4Endpoint.Decision d = endpoint.accept(got, q);
            As4Endpoint.Response decision = d.response();
            if (d.refusal() != null) {
                // a refused message is answered with a signed Error.
                int sent = sendError(endpoint, partner, d.refusal(), um.info().messageId());
                return new Result(Status.FAILED, d.refusal().error(), d.refusal().detail(), got,
                    um.info().messageId(), sent);
            }
            // q is still removed, because keep stays false.
            if (decision.status() == 503) {
                // another request is receiving this message: defer, send
                // nothing and finish nothing.
                return new Result(Status.RETRYABLE, EbmsError.OTHER,
                    "the message is being received by another request", got,
                    um.info().messageId(), 0);
            }
            // With no body, sent is 0 and the detail reads "could not be sent (HTTP 0)".
            int sent = decision.body() == null ? 0 : sendBack(partner, decision.body());
            // keep is set before finish(), so q survives if finish() throws.
            keep = decision.afterwards() != null;
            decision.finish();
            // A decision with no afterwards step is a duplicate.
            return new Result(decision.afterwards() == null ? Status.DUPLICATE : Status.RECEIVED,
                null, sent >= 200 && sent < 300 ? "receipted" : "the receipt could not be sent (HTTP " + sent + ")",
                got, um.info().messageId(), sent);
        } catch (IOException e) {
            return new Result(Status.RETRYABLE, EbmsError.OTHER, "receiving the pulled message: " + oneLine(e),
                null, null, 0);
        } finally {
            if (!keep) remove(q);
        }
    }

    /**
     * The first EMPTY_MPC wins. Only FAILURE-severity errors end the search, and an unknown code
     * maps to OTHER.
     */
    private static Result signalAnswer(As4Receiver.Incoming in, String pullId, int http) {
        for (Ebms.SignalMessage s : in.envelope().messaging().signals()) {
            for (Ebms.ErrorSignal e : s.errors()) {
                EbmsError known = e.known();
                if (known == EbmsError.EMPTY_MPC) {
                    return new Result(Status.EMPTY, known, "nothing waiting", null, null, http);
                }
                if (e.severity() == EbmsError.Severity.FAILURE) {
                    String text = e.errorCode() + " "
                        + (e.shortDescription() == null ? "" : e.shortDescription())
                        + (e.detail() == null || e.detail().isEmpty() ? "" : ": " + oneLine(e.detail()));
                    // Only these two codes are retried; every other failure code is final.
                    boolean transientCode = known == EbmsError.CONNECTION_FAILURE
                        || known == EbmsError.DELIVERY_FAILURE;
                    return new Result(transientCode ? Status.RETRYABLE : Status.FAILED,
                        known == null ? EbmsError.OTHER : known, text, null, null, http);
                }
            }
        }
        // A 5xx with neither a message nor a failure is retried.
        return new Result(http >= 500 ? Status.RETRYABLE : Status.FAILED, EbmsError.OTHER,
            "the partner answered the pull request with neither a message nor an error", null, null, http);
    }

    /**
     * The partner the message came from is the one pulled from when the
     * ids match, or when any of their party id values is the same.
     */
    private static boolean sameParty(As4Parties.Partner found, As4Parties.Partner pulled) {
        // Partners match on the same id or on any shared PartyId value; PartyId types are not
        // compared.
        if (found.id().equals(pulled.id())) return true;
        for (Ebms.PartyId a : found.pmode().theirParty()) {
            for (Ebms.PartyId b : pulled.pmode().theirParty()) {
                if (a.value().equals(b.value())) return true;
            }
        }
        return false;
    }

    private int sendError(As4Endpoint endpoint, As4Parties.Partner partner, As4Exception e, String ref) {
        try {
            return sendBack(partner, SignalBuilder.signedError(endpoint.station(),
                partner.pmode().security(), e, ref));
        } catch (IOException x) {
            // A failure is reported as status 0, never as an exception.
            return 0;
        }
    }

    private int sendBack(As4Parties.Partner partner, byte[] envelope) {
        try {
            return post(partner, "application/soap+xml; charset=UTF-8", envelope, null, 0L).status();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * One POST to the partner's address, through the destination guard.
     *
     * @param sink where the answer's body goes; null when none is wanted
     */
    private HttpResponse post(As4Parties.Partner partner, String contentType, byte[] body,
                              OutputStream sink, long max) throws IOException {
        URI url;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; it becomes an IOException
            // like any transport failure.
            url = URI.create(partner.pmode().address());
        } catch (RuntimeException e) {
            throw new IOException("the partner's address is not a URL");
        }
        InetAddress pinned = null;
        if (guard != null) {
            // The address the guard returns is handed to connect; with no guard, connect gets
            // null.
            DestinationGuard.Decision d = guard.check(url);
            if (!d.allowed()) throw new IOException("the destination is not allowed: " + d.reason());
            pinned = d.address();
        }
        try (Socket s = sockets.connect(url, pinned, connectTimeoutMillis)) {
            HttpHeaders h = new HttpHeaders()
                .set("Content-Type", contentType)
                .set("MIME-Version", "1.0")
                .set("Accept", "application/soap+xml, multipart/related, text/xml");
            // An empty path becomes "/". Path and query stay in their raw, encoded form.
            String target = url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath();
            if (url.getRawQuery() != null) target += "?" + url.getRawQuery();
            return http.send(s, "POST", hostHeader(url), target, h, BodySource.of(body), sink, max);
        }
    }

    private static String hostHeader(URI u) {
        String host = u.getHost();
        // An IPv6 literal is bracketed once, so the port separator stays unambiguous.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        int port = u.getPort();
        boolean dflt = port < 0
            || ("http".equalsIgnoreCase(u.getScheme()) && port == 80)
            || ("https".equalsIgnoreCase(u.getScheme()) && port == 443);
        return dflt ? host : host + ":" + port;
    }

    private static void remove(Path q) {
        try (Stream<Path> w = Files.walk(q)) {
            // Reverse order deletes files before their directories. Errors are ignored and leave
            // whatever remains.
            for (Path p : w.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    private static String oneLine(Object o) {
        // A null message falls back to the class's simple name. CR, LF and tab runs become one
        // space, and the text is cut to 200 characters.
        String m = o instanceof Throwable t ? t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()
            : String.valueOf(o);
        m = m.replaceAll("[\\r\\n\\t]+", " ");
        return m.length() > 200 ? m.substring(0, 200) : m;
    }
}
