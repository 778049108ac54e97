package com.branevik.job.link;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The receiving side of the event stream: generation-aware and ordered.
 * Events numbered at or below the last one applied are skipped.
 *
 * <p>A frame with a different generation resets the stream: the sink's
 * {@code reset} fires, then events apply as if {@code last} were 0.
 *
 * <p>Acks go out through {@link Sink#confirm}, so a sink can hold them back
 * until it has committed what was received. {@code confirmed} /
 * {@code confirmed_gen} record the committed line.
 */
public final class EventIn {
    public interface Sink {
        void event(long n, Map ev) throws Exception;

        /** The sender moved to generation {@code g}: its numbering starts
         * over. */
        void reset(long g) throws Exception;

        /** Runs {@code persisted} (which sends the ack) once the sink has
         * committed what it received. The default runs it at once. */
        default void confirm(Runnable persisted) {
            persisted.run();
        }
    }

    long gen, last;
    long confirmed, confirmed_gen;
    /**
     * A separate lock lets the deferred confirm runnable move the committed line without the
     * EventIn monitor. Lock order is always monitor, then confirm_lock, never the reverse.
     */
    final Object confirm_lock = new Object();
    final Sink sink;

    public EventIn(long gen, long last, Sink sink) {
        this.gen = gen;
        this.last = last;
        this.confirmed = last;
        this.confirmed_gen = gen;
        this.sink = sink;
    }

    public synchronized long gen() {
        return gen;
    }

    public synchronized long last() {
        return last;
    }

    /** The committed number. */
    public long confirmed() {
        synchronized (confirm_lock) {
            return confirmed;
        }
    }

    /** The resume point: the current generation and its committed number. */
    public synchronized java.util.Map ackValue() {
        synchronized (confirm_lock) {
            // A committed line from another generation does not apply, so the resume point falls
            // back to 0.
            return Values.of("g", gen, "n", confirmed_gen == gen ? confirmed : 0L);
        }
    }

    public synchronized void frame(final Connection c, java.util.Map body) throws Exception {
        long g = Values.n(body, "g", 0);
        if (g != gen) {
            // Reset runs before the fields change. If it throws, gen stays old and the next frame
            // tries the reset again.
            sink.reset(g);
            gen = g;
            last = 0;
            synchronized (confirm_lock) {
                confirmed_gen = g;
                confirmed = 0;
            }
        }
        java.util.List l = Values.list(body, "l");
        for (int x = 0; x < l.size(); x++) {
            java.util.Map m = (java.util.Map) l.get(x);
            long n = Values.n(m, "n", 0);
            // Resent events after a reconnect land here and are dropped.
            if (n <= last) continue; // already applied
            byte[] b = Values.bytes(m, "b");
            // A missing body, or one that does not decode to a Map, is still counted in last, so
            // it is skipped rather than retried.
            Object ev = b == null ? null : Values.decode(b);
            if (ev instanceof Map) sink.event(n, (java.util.Map) ev);
            last = n;
        }
        // Captured now, so a deferred confirm acks exactly this frame's point even after later
        // frames arrive.
        final long cg = gen, cn = last;
        sink.confirm(() -> {
            synchronized (confirm_lock) {
                // The committed line only moves forward within its own generation. A late confirm
                // from an older generation cannot change it.
                if (cg == confirmed_gen && cn > confirmed) confirmed = cn;
            }
            if (c != null) c.sendQuiet(Msg.ACK, Values.of("g", cg, "n", cn));
        });
    }
}
