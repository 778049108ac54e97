package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.msh.As4Receiver.Incoming;
import com.branevik.as2core.as4.msh.As4Receiver.Received;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inbound endpoint state machine: POST in, status + body out. This decides
 * the status code and which bytes are the response.
 *
 * <p>Anything whose envelope carries an {@code eb:UserMessage} takes the receive
 * pipeline; everything else is handled as signals. The receipt is written and
 * {@link Listener#received} fires before {@link Delivery#deliver} is told to go.
 */
public final class As4Endpoint {

    /** Receipt bytes kept per partner and message. */
    public interface ReceiptStore {
        /** The written receipt bytes for this message from this partner, if stored. */
        byte[] receiptFor(String partnerId, String messageId);

        /** Claim the message; false when another writer already holds the claim. */
        boolean begin(String partnerId, String messageId);

        /**
         * Stores the receipt for a claimed message; from then on receiptFor returns these bytes.
         */
        void commit(String partnerId, String messageId, byte[] receiptBytes);

        /** Release a claim whose receive failed, so a redelivery can be processed. */
        void abort(String partnerId, String messageId);
    }

    /** The operator's payload check; a null result accepts, anything else is the refusal reason. */
    public interface PayloadCheck {
        /**
         * A thrown exception leads to a 503, and the claim is released.
         */
        String check(As4Receiver.Received r) throws Exception;
    }

    /** Delivery runs after the response, through {@link Response#finish}. */
    public interface Delivery {
        /**
         * Failures are only reported to Listener.deliveryFailed, because the partner's response
         * was fixed before delivery starts.
         */
        void deliver(As4Receiver.Received r, java.nio.file.Path quarantineDir) throws Exception;
    }

    public interface Listener {
        void received(As4Receiver.Received r, boolean duplicate);

        void refused(As4Exception e);

        void deliveryFailed(As4Receiver.Received r, Exception e);

        /**
         * A partner pulled a message — every pull, answered or empty, is reported
         * before anything is sent.
         */
        default void pulled(As4Parties.Partner partner, String mpc, Waiting answered) {}

        /** The receipt (or terminal failure) for a message this receiver handed out. */
        default void answered(Waiting waiting, ReceiptCheck.Outcome outcome) {}
    }

    /**
     * A message handed out over a pull, remembered so the signal that answers it can
     * be judged against it.
     */
    public record Waiting(As4Parties.Partner partner, String mpc, As4Packager.Packaged message) {}

    /** Where pulled messages come from and where their receipts are filed. */
    public interface PullSource {
        /** The partners authorized to pull from this mpc. */
        List<As4Parties.Partner> pullers(String mpc);

        /** The next waiting message for this partner/mpc, or null when the backlog is empty. */
        Waiting next(As4Parties.Partner partner, String mpc) throws java.io.IOException;

        /** The pulled message a received signal refers to, or null. */
        Waiting pulled(String messageId);

        /** File the outcome of the signal on the message it answers. */
        void answered(Waiting waiting, ReceiptCheck.Outcome outcome);
    }

    /**
     * An owned result: the {@link #finish} hook runs what must follow the response,
     * and the {@link #file}, when set, is streamed as the body.
     */
    public record Response(
            int status, String contentType, byte[] body, Map<String, String> headers,
            Runnable afterwards, java.nio.file.Path file) {
        /**
         * No deferred work and no file body.
         */
        Response(int status, String contentType, byte[] body, Map<String, String> headers) {
            this(status, contentType, body, headers, null, null);
        }

        Response(int status, String contentType, byte[] body, Map<String, String> headers,
                 Runnable afterwards) {
            this(status, contentType, body, headers, afterwards, null);
        }

        /**
         * A null body gets no content type.
         */
        static Response of(int status, byte[] body) {
            return new Response(status, body == null ? null : "application/soap+xml; charset=UTF-8",
                    body, Map.of(), null, null);
        }

        /** Runs the deferred work, if any. */
        public void finish() {
            // The caller must call this after the response is sent; if it does not, the message is
            // never delivered.
            if (afterwards != null) afterwards.run();
        }
    }

    private final As4Receiver receiver;
    private final As4Parties.Station station;
    private final ReceiptStore store;
    private final PayloadCheck check;
    private final Delivery delivery;
    private final Listener listener;
    private final PullSource pulls;
    private final As4Limits limits;

    public As4Endpoint(
            As4Receiver receiver,
            As4Parties.Station station,
            ReceiptStore store,
            PayloadCheck check,
            Delivery delivery,
            Listener listener) {
        // With no pull source, every signal message is refused as not supported.
        this(receiver, station, store, check, delivery, listener, null, As4Limits.defaults());
    }

    public As4Endpoint(
            As4Receiver receiver,
            As4Parties.Station station,
            ReceiptStore store,
            PayloadCheck check,
            Delivery delivery,
            Listener listener,
            PullSource pulls,
            As4Limits limits) {
        this.receiver = receiver;
        this.station = station;
        this.store = store;
        this.check = check;
        this.delivery = delivery;
        this.listener = listener;
        this.pulls = pulls;
        this.limits = limits;
    }

    /** The station used to build this endpoint's signals. */
    As4Parties.Station station() {
        return station;
    }

    /** The receiver that spools and verifies inbound messages. */
    As4Receiver receiver() {
        return receiver;
    }

    /** The listener, or null. */
    Listener listener() {
        return listener;
    }

    /**
     * One inbound request, end to end. The quarantine root is owned by the caller;
     * the checks on the way in are ordered so resources are claimed only once the
     * message is plausible.
     */
    public Response handle(String method, String contentType, InputStream body, Path quarantineRoot) {
        // The method is rejected before any body is read.
        if (!"POST".equals(method)) {
            return new Response(405, null, null, Map.of("Allow", "POST"));
        }
        try {
            // A missing Content-Type is parsed as empty; an unparsable or other type gets 415.
            ContentType ct = ContentType.parse(contentType == null ? "" : contentType);
            if (!ct.is("multipart/related") && !ct.is("application/soap+xml")) {
                return new Response(415, null, null, Map.of());
            }
        } catch (MimeException e) {
            return new Response(415, null, null, Map.of());
        }

        Path q;
        try {
            // A fresh quarantine directory per request.
            q = Files.createDirectories(quarantineRoot.resolve(UUID.randomUUID().toString()));
        } catch (IOException e) {
            // A 503 with Retry-After tells the partner the failure is transient.
            return new Response(503, null, null, Map.of("Retry-After", "60"));
        }
        Received r;
        try {
            Incoming in = receiver.spool(body, contentType, q);
            // Signal messages keep no spooled files, so the directory is removed here.
            if (in.envelope().messaging().userMessage() == null) {
                Response pulled = signals(in);
                remove(q);
                return pulled;
            }
            r = receiver.receive(in);
        } catch (As4Exception e) {
            remove(q);
            if (listener != null) listener.refused(e);
            // No MessageId is known at this point, so the error signal refers to none.
            return Response.of(SignalBuilder.httpStatus(e.error()), SignalBuilder.error(station, e, null));
        } catch (IOException e) {
            remove(q);
            return new Response(503, null, null, Map.of("Retry-After", "60"));
        }
        // From here accept owns q: it either removes it or hands it to delivery.
        return accept(r, q).response();
    }

    /** The response together with the refusal, if any, for callers that need the outcome. */
    record Decision(Response response, As4Exception refusal) {}

    /**
     * The write-once discipline: a message seen again answers with the receipt
     * already sent, byte for byte, and nothing is delivered twice. Dedup is by
     * {@code MessageId} (with the partner), never by payload hash.
     */
    Decision accept(Received r, Path q) {
        String pid = r.partner().id();
        String mid = r.message().info().messageId();
        // A stored receipt is resent byte for byte; the duplicate is reported and not delivered
        // again.
        byte[] prior = store.receiptFor(pid, mid);
        if (prior != null) {
            remove(q);
            if (listener != null) listener.received(r, true);
            return new Decision(Response.of(200, prior), null);
        }
        // Only the holder of the claim may write a receipt for this message.
        if (!store.begin(pid, mid)) {
            // Another writer holds the claim: answer like a transient.
            remove(q);
            return new Decision(new Response(503, null, null, Map.of("Retry-After", "30")), null);
        }
        // A writer that finished between the lookup and the claim has stored its receipt by now.
        prior = store.receiptFor(pid, mid);
        if (prior != null) {
            store.abort(pid, mid);
            remove(q);
            if (listener != null) listener.received(r, true);
            return new Decision(Response.of(200, prior), null);
        }

        byte[] receipt;
        try {
            // With no check set, every payload is accepted.
            String problem = check == null ? null : check.check(r);
            if (problem != null) {
                throw new As4Exception(EbmsError.OTHER, "the receiver refused the payload: " + problem,
                        mid, null);
            }
            // A signed message is answered with a signed Receipt carrying its signed
            // references; anything else with the unsigned Receipt naming its parts.
            receipt = r.signed()
                    ? SignalBuilder.signedReceipt(station, r.partner().pmode().security(), mid, r.signedReferences())
                    : SignalBuilder.partReceipt(station, r.partner().pmode().security(), mid, partIds(r));
        } catch (As4Exception e) {
            // Releasing the claim lets a corrected resend be processed. The refusal is made to
            // point at this MessageId if it did not already.
            store.abort(pid, mid);
            remove(q);
            if (listener != null) listener.refused(e);
            return new Decision(Response.of(SignalBuilder.httpStatus(e.error()),
                    SignalBuilder.error(station, e, mid)), e.refToMessageId() == null ? e.withRefToMessageId(mid) : e);
        } catch (Exception e) {
            // The claim is released so the redelivery is actually processed.
            store.abort(pid, mid);
            remove(q);
            As4Exception x = new As4Exception(EbmsError.OTHER, "the receiver could not take the message", mid, e);
            if (listener != null) listener.refused(x);
            return new Decision(new Response(503, null, null, Map.of("Retry-After", "60")), null);
        }
        // The receipt is committed before delivery, so a redelivery gets this same receipt even if
        // delivery later fails.
        store.commit(pid, mid, receipt);
        if (listener != null) listener.received(r, false);

        Received received = r;
        // Delivery runs only when Response.finish is called, and it takes over q, so q is not
        // removed here.
        Runnable deliver = () -> {
            try {
                delivery.deliver(received, q);
            } catch (Exception failure) {
                if (listener != null) listener.deliveryFailed(received, failure);
            }
        };
        return new Decision(new Response(200, "application/soap+xml; charset=UTF-8", receipt, Map.of(), deliver), null);
    }

    /**
     * Signals are answered, not parsed into files. A pull request is served from the
     * waiting backlog (or a typed {@code EMPTY_MPC} when nothing waits); any other
     * signal is judged against the message it answers and filed with it.
     */
    private Response signals(Incoming in) throws As4Exception {
        // A signal message must carry no attachments.
        if (!in.parts().isEmpty()) {
            throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "a signal message with attachments");
        }
        if (pulls == null) {
            throw new As4Exception(EbmsError.FEATURE_NOT_SUPPORTED, "this receiver takes user messages only");
        }
        Ebms.PullRequest pull = null;
        String pullId = null;
        // Non-pull signals are answered in order, and any failure refuses the whole request. If
        // there are several pull requests, only the last one is served.
        for (Ebms.SignalMessage s : in.envelope().messaging().signals()) {
            if (s.pullRequest() != null) {
                pull = s.pullRequest();
                pullId = s.info().messageId();
            } else {
                answer(in, s);
            }
        }
        // A request holding only answering signals gets 200 with no body.
        return pull == null ? new Response(200, null, null, Map.of()) : pull(in, pull, pullId);
    }

    /**
     * A received signal is judged against the message it answers, with that message's
     * partner and this endpoint's limits. A failure signal is an answer too: the
     * outcome tells why the message was rejected.
     */
    private void answer(Incoming in, Ebms.SignalMessage s) throws As4Exception {
        String ref = s.info().refToMessageId();
        // A signal with no RefToMessageId, or one naming an unknown message, is refused.
        Waiting w = ref == null ? null : pulls.pulled(ref);
        if (w == null) {
            throw new As4Exception(EbmsError.VALUE_INCONSISTENT, "a signal for no message this receiver handed out");
        }
        // The signal's signature is verified against the partner before anything is judged.
        As4Receiver.verifySignal(in.envelope(), w.partner(), limits);
        ReceiptCheck.Outcome o = ReceiptCheck.judge(in.envelope(), in.envelopeBytes(), w.message(), w.partner(), limits, 200);
        // A retryable outcome is not filed.
        if (o.status() == ReceiptCheck.Status.RETRYABLE) return;
        pulls.answered(w, o);
        if (listener != null) listener.answered(w, o);
    }

    private Response pull(Incoming in, Ebms.PullRequest pr, String pullId) throws As4Exception {
        // A missing or empty mpc falls back to the default MPC.
        String mpc = pr.mpc() != null && !pr.mpc().isEmpty() ? pr.mpc()
                : "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
        Waiting hit = null;
        As4Parties.Partner partner = null;
        // A pull request is answered only for a partner whose signature this
        // request actually carries.
        for (As4Parties.Partner p : pulls.pullers(mpc)) {
            try {
                As4Receiver.verifySignal(in.envelope(), p, limits);
                partner = p;
                break;
            } catch (As4Exception ignored) {
                // next candidate
            }
        }
        if (partner == null) {
            throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, "the pull request is not authorized",
                    pullId, null);
        }
        try {
            hit = pulls.next(partner, mpc);
        } catch (IOException e) {
            // A failure to read the backlog gets a transient 503, not an error signal.
            return new Response(503, null, null, Map.of("Retry-After", "60"));
        }
        // Every pull is reported (answered or empty) before anything is sent.
        if (listener != null) listener.pulled(partner, mpc, hit);
        if (hit == null) {
            As4Exception empty = new As4Exception(EbmsError.EMPTY_MPC, "no message is waiting", pullId, null);
            // An empty backlog is still a 200; the EMPTY_MPC error signal is the body.
            return Response.of(200, SignalBuilder.error(station, empty, pullId));
        }
        // The waiting message's packaged file is the response entity, served as it
        // was packaged, without re-signing.
        return new Response(200, hit.message().contentType(), null, Map.of(), null, hit.message().file());
    }

    private static List<String> partIds(Received r) {
        // Each payload is named by its content id with a "cid:" prefix, e.g. "a@b" becomes
        // "cid:a@b".
        return r.payloads().stream().map(p -> "cid:" + p.cid()).toList();
    }

    private static void remove(Path q) {
        try (java.util.stream.Stream<Path> w = Files.walk(q)) {
            // Reverse order deletes children before their directories. Any failure just leaves the
            // remaining files in place.
            for (Path p : w.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** In-memory write-once store with a replay window. */
    public static final class MemoryReceiptStore implements ReceiptStore {
        /**
         * Receipts older than the window are dropped; after that, a resent message is processed
         * again as new.
         */
        private record Entry(byte[] receipt, Instant at) {}

        private final Map<String, Entry> done = new ConcurrentHashMap<>();
        private final Map<String, Boolean> busy = new ConcurrentHashMap<>();
        private final java.time.Duration window;
        private final Clock clock;

        public MemoryReceiptStore(java.time.Duration window, Clock clock) {
            this.window = window;
            this.clock = clock;
        }

        private static String key(String partner, String id) {
            // Joined with a newline, e.g. ("p1", "m1") gives "p1\nm1".
            return partner + "\n" + id;
        }

        @Override
        public byte[] receiptFor(String partnerId, String messageId) {
            // Expired entries are swept only when a receipt is looked up.
            sweep();
            Entry e = done.get(key(partnerId, messageId));
            return e == null ? null : e.receipt();
        }

        @Override
        public boolean begin(String partnerId, String messageId) {
            // putIfAbsent is atomic, so of two concurrent claims exactly one gets true.
            return busy.putIfAbsent(key(partnerId, messageId), Boolean.TRUE) == null;
        }

        @Override
        public void commit(String partnerId, String messageId, byte[] receipt) {
            // The receipt is stored before the claim is dropped, so there is no moment when the
            // message is neither claimed nor answered.
            done.put(key(partnerId, messageId), new Entry(receipt, clock.instant()));
            busy.remove(key(partnerId, messageId));
        }

        @Override
        public void abort(String partnerId, String messageId) {
            busy.remove(key(partnerId, messageId));
        }

        private void sweep() {
            // Example: with a 24h window at 10:00, entries stored before 10:00 the day before are
            // removed.
            Instant cutoff = clock.instant().minus(window);
            Iterator<Entry> it = done.values().iterator();
            while (it.hasNext()) {
                if (it.next().at().isBefore(cutoff)) it.remove();
            }
        }
    }
}
