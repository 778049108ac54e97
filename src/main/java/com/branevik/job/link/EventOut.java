package com.branevik.job.link;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sending side of the event stream: events go to the journal, and one
 * sender thread pushes them over the current connection.
 *
 * <p>The cursor advances on send; {@link #ack} prunes the journal and
 * releases window credit. Credit is counted in bytes: at most
 * {@link #WINDOW} bytes may be outstanding, sent in batches of at most
 * {@link #BATCH_BYTES}. On attach the cursor restarts from the resume point
 * the other side quoted.
 */
public final class EventOut {
    /** Bytes outstanding (sent, not yet released by an ack). */
    public static final int WINDOW = 4 << 20;
    /**
     * 256 KiB per batch against a 4 MiB window allows up to 16 full batches outstanding.
     */
    public static final int BATCH_BYTES = 256 << 10;

    final Journal j;
    final LinkLog log;
    final Object lock = new Object();
    Connection conn = null;
    long sent = 0;          // highest seq handed to the wire this generation
    /**
     * One entry per sent batch: its highest sequence and its body bytes.
     */
    final java.util.ArrayDeque<long[]> inflight = new java.util.ArrayDeque<>(); // {n, bytes}, ascending
    long inflight_bytes = 0;
    volatile boolean stop = false;
    final Thread sender;
    final Thread flusher;

    public EventOut(Journal j, LinkLog log) {
        this.j = j;
        this.log = log == null ? LinkLog.none() : log;
        sender = new Thread(this::sendLoop, "job-link-events");
        sender.setDaemon(true);
        sender.start();
        // Forces the journal to disk every 200 ms.
        flusher = new Thread(() -> {
            while (!stop) {
                Connection.sleep(200L);
                j.force();
            }
        }, "job-link-journal");
        flusher.setDaemon(true);
        flusher.start();
    }

    public Journal journal() {
        return j;
    }

    /** Append one event to the journal; the sender picks it up on its own. */
    public long add(java.util.Map ev) throws IOException {
        // Appends outside the lock so it never waits on the sender. The notify wakes a sender idle
        // for lack of records.
        long n = j.append(Values.encode(ev));
        synchronized (lock) {
            lock.notifyAll();
        }
        return n;
    }

    /**
     * A connection is up: restart the cursor from the resume point the other
     * side quoted. When it names this journal's generation, resend only what
     * follows it; any other generation is an unrelated numbering, so replay
     * from 0.
     */
    public void attach(Connection c, long acked_gen, long acked) {
        synchronized (lock) {
            if (acked_gen == j.gen()) {
                // Prunes up to the quoted point and resumes right after it.
                j.ack(acked);
                sent = acked;
            } else {
                sent = 0;
            }
            // Credit held by the old connection's batches is released. Those batches get resent
            // from the new cursor.
            inflight.clear();
            inflight_bytes = 0;
            conn = c;
            lock.notifyAll();
        }
    }

    public void detach(Connection c) {
        synchronized (lock) {
            // A late detach from an older connection leaves a newer one attached.
            if (conn == c) conn = null;
        }
    }

    /** Prune the journal up to {@code n} and release window credit. Only
     * acks for this journal's generation count. */
    public void ack(long gen, long n) {
        // An ack quoting another generation refers to an unrelated numbering and is ignored.
        if (gen != j.gen()) return;
        j.ack(n);
        synchronized (lock) {
            while (!inflight.isEmpty() && inflight.peek()[0] <= n) inflight_bytes -= inflight.poll()[1];
            lock.notifyAll();
        }
    }

    public long acked() {
        return j.acked();
    }

    public void stop() {
        stop = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        j.force();
    }

    void sendLoop() {
        while (!stop) {
            final Connection c;
            final long from;
            final int room;
            synchronized (lock) {
                // Waits for a connection, unsent records and window credit. The 500 ms timeout
                // makes the loop recheck stop.
                while (!stop && (conn == null || j.last() <= sent || inflight_bytes >= WINDOW)) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stop) return;
                c = conn;
                from = sent;
                // With 4,000,000 bytes in flight the room is 4,194,304 − 4,000,000 = 194,304
                // bytes, below one batch.
                room = (int) Math.min(BATCH_BYTES, WINDOW - inflight_bytes);
            }
            try {
                // Journal read and send happen outside the lock, so add, ack and attach are not
                // held up by I/O.
                java.util.List<Journal.Rec> recs = j.read(from, room);
                if (recs.isEmpty()) {
                    // Nothing left to read after the cursor: step it to last.
                    synchronized (lock) {
                        // An empty read means nothing follows the cursor. The guard keeps an
                        // attach that ran meanwhile from being overwritten.
                        if (conn == c && sent == from) sent = Math.max(sent, j.last());
                    }
                    continue;
                }
                java.util.ArrayList<java.util.Map> list = new java.util.ArrayList<>(recs.size());
                long bytes = 0;
                for (Journal.Rec r : recs) {
                    list.add(Values.of("n", r.n, "b", r.body));
                    bytes += r.body.length;
                }
                long last = recs.get(recs.size() - 1).n;
                c.send(Msg.EVENTS, Values.of("g", j.gen(), "l", list));
                synchronized (lock) {
                    // If the connection or cursor changed during the send, this batch is not
                    // counted. The new cursor decides what is resent.
                    if (conn == c && sent == from) {
                        sent = last;
                        inflight.add(new long[]{last, bytes});
                        inflight_bytes += bytes;
                    }
                }
            } catch (IOException e) {
                log.log(2, "Job link: events not sent: " + e.getMessage());
                synchronized (lock) {
                    // Dropping the connection parks the loop until the next attach sets a fresh
                    // cursor.
                    if (conn == c) conn = null;
                }
            }
        }
    }
}
