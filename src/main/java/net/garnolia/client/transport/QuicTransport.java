package net.garnolia.client.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.sydavik.conn.QuicClient;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.SmbLog;

/**
 * {@link SmbTransport} over QUIC: SMB PDUs ride one bidirectional stream of a
 * TLS-secured QUIC connection negotiated with the {@code smb} ALPN.
 *
 * <p>Every SMB PDU is preceded by a 4-byte transport header: a zero type byte
 * followed by a 24-bit big-endian length. The QUIC stream is an ordered byte
 * stream, so PDU boundaries do not line up with reads and a PDU can arrive
 * split across reads (or packed together with the next one); inbound PDUs are
 * reassembled accordingly.
 *
 * <p>The QUIC connection itself &mdash; handshake, congestion control, loss
 * recovery &mdash; is delegated to {@link net.sydavik.conn.QuicClient}. The client
 * opens a single bidirectional stream, which stays up for the connection's life.
 *
 * <h2>Threading</h2>
 * The QUIC connection is single-threaded: every connection call runs on the
 * client's event-loop thread. {@link #send} copies the PDU, queues it and wakes
 * that thread; the pending bytes are moved into the stream there, so SMB
 * callers never touch the connection directly. Received bytes are reassembled
 * on that same thread (it is the client's {@link QuicConnection.Handler}) and
 * complete PDUs are handed to {@link Listener#onPacket(byte[])} from a private
 * delivery thread, off the event loop.
 *
 * <h2>Backpressure and limits</h2>
 * Both directions are bounded. The outbound queue caps how much is buffered
 * ahead of the stream and blocks {@link #send} once full; when the delivery
 * thread falls behind and the inbound queue reaches its watermark, reading from
 * the stream stops, which lets QUIC's own flow control pause the server's
 * writes. The QUIC flow-control windows are sized from the per-message limits
 * in {@link SmbConfig}.
 */
public final class QuicTransport implements SmbTransport {

    private static final SmbLog LOG = SmbLog.of(QuicTransport.class);

    /** ALPN token for SMB over QUIC. */
    public static final String ALPN = "smb";

    /** Sentinel that wakes the delivery thread and ends its loop. */
    private static final byte[] POISON = new byte[0];

    private final String host;
    private final int port;
    private final SmbConfig config;

    /** Pending wire bytes: held while the event loop writes them into the stream in order. */
    private final long sendWatermark;
    /**
     * Guards outbound and outboundBytes. send() waits on it while the queue is over the watermark,
     * and pumpOutbound() and stop() notify it.
     */
    private final Object sendLock = new Object();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    /**
     * Counts framing plus payload bytes queued but not yet handed to the stream. Guarded by
     * sendLock.
     */
    private long outboundBytes;

    /** Reassembled, delivery-ready PDUs. */
    private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    /**
     * Payload bytes sitting in inbound. They are added on the event loop and subtracted on the
     * delivery thread, hence atomic.
     */
    private final AtomicLong inboundBytes = new AtomicLong();
    private final long inboundWatermark;

    /** Set while the delivery thread owes the stream a {@code resumeReading()}. */
    private final AtomicBoolean readPaused = new AtomicBoolean();

    /**
     * Lies between 1 MiB and 0xFFFFFF. With an 8 MiB max read it is 8,388,608 + 65,536 = 8,454,144
     * bytes.
     */
    private final int maxInboundPdu;

    /** At most one {@link Listener#onDisconnect} per connection. */
    private final AtomicBoolean disconnected = new AtomicBoolean();
    /** Set once the stream (or connection) is known dead, or on {@link #close()}. */
    private final AtomicBoolean closed = new AtomicBoolean();

    /** The connection and stream; set once during {@link #connect}. */
    private volatile QuicClient client;
    /**
     * Written on the event loop in openStream() and polled by the connecting thread, so it must be
     * volatile.
     */
    private volatile QuicStream stream;
    /** Receives the packets and the disconnect. */
    private volatile SmbTransport.Listener listener;
    private volatile Thread delivery;

    /** The first failure, reported to later senders. */
    private volatile Throwable failure;

    /**
     * Reassembly buffer, touched only on the event-loop thread. Grown on demand
     * and compacted in place, so steady-state reassembly allocates nothing.
     */
    private byte[] accumulator = new byte[64 * 1024];
    /**
     * Number of valid bytes at the front of accumulator. Any partial PDU always starts at index 0.
     */
    private int accumulated;
    /** Total bytes (with framing) the next PDU needs, or {@code 4} while folding the length prefix. */
    private int pduNeeds;

    /** Build a QUIC transport to {@code host:port}; the connection is made in {@link #connect}. */
    public QuicTransport(String host, int port, SmbConfig config) {
        if (host == null || host.isEmpty())
            throw new IllegalArgumentException("host is required");
        // Accepts only ports 1 to 65535.
        if (port <= 0 || port > 0xFFFF)
            throw new IllegalArgumentException("bad port " + port);
        if (config == null)
            throw new IllegalArgumentException("config == null");
        this.host = host;
        this.port = port;
        this.config = config;

        // Allow two of the largest messages (at least 4 MiB) to wait ahead of the stream.
        sendWatermark = Math.max(4L * 1024 * 1024, 2 * largestMessage(config));
        // Both directions share one watermark. With a 1 MiB max read the largest message is
        // 1,114,112 bytes; doubled that is 2,228,224, so the 4 MiB floor applies.
        inboundWatermark = sendWatermark;

        // Inbound PDU limit: the largest message, clamped to the 24-bit length
        // field's reach and to at least 1 MiB.
        maxInboundPdu = (int) Math.max(1024L * 1024, Math.min(largestMessage(config), 0xFF_FFFF));
    }

    /**
     * Bytes one exchange can move: the larger of {@code max_read}/{@code max_write}
     * and the transact buffer size, plus 64 KiB of headroom.
     */
    private static long largestMessage(SmbConfig c) {
        // With max read 8 MiB, max write 1 MiB and transact 64 KiB, this is 8,388,608 + 65,536 =
        // 8,454,144.
        return Math.max(Math.max(c.maxReadSize(), c.maxWriteSize()), c.transactBufferSize())
                + 65536L;
    }

    // --- connecting ---

    /**
     * {@inheritDoc}
     *
     * <p>Blocks for the QUIC and TLS handshakes and for the stream open. On any
     * failure the client is closed and the original I/O error is rethrown, so
     * the caller may retry on a fresh {@code QuicTransport}.
     */
    @Override
    public void connect(Listener l) throws IOException {
        if (l == null)
            throw new IllegalArgumentException("listener == null");
        // The client stays set even after a failed attempt, so each instance connects at most
        // once.
        if (client != null)
            throw new IOException("transport to " + host + ":" + port + " is already connected");
        // Set before the client exists so that disconnects raised during the handshake find a
        // listener.
        this.listener = l;

        QuicClient c = new QuicClient(new InetSocketAddress(host, port), quicConfig(), new Events());
        // Published before connecting so that fail() or stop() from a handshake callback can close
        // it.
        client = c;
        // This per-iteration hook is the only path from the outbound queue into the stream.
        c.onEachLoop(this::pumpOutbound);

        // Any throwable, runtime ones included, leaves this false. The client is then closed and
        // send() is rejected.
        boolean done = false;
        try {
            // Clamped so a negative configured timeout is never passed on.
            c.connect(Math.max(0, config.connectTimeoutMs()));
            openStream(c);

            // Started only after the stream is open. PDUs reassembled before then wait in inbound.
            Thread t = new Thread(this::deliveryLoop, "smb3-quic-recv-" + host + ":" + port);
            // A daemon thread never keeps the JVM alive on its own.
            t.setDaemon(true);
            delivery = t;
            t.start();

            LOG.debug("SMB over QUIC established to {0}:{1} (ALPN {2})",
                    host, port, String.valueOf(c.connection().negotiatedAlpn()));
            done = true;
        } finally {
            if (!done) {
                closed.set(true);
                c.close();
            }
        }
    }

    /**
     * Build the QUIC/TLS configuration for SMB: the {@code smb} ALPN, the server
     * name, the trust policy from {@link SmbConfig}, and stream windows sized
     * from the configured message limits.
     */
    private QuicConfig quicConfig() {
        TlsConfig tls = new TlsConfig()
                .alpn(ALPN)
                .serverName(config.quicServerName() == null ? host : config.quicServerName())
                .verifyPeerCertificate(config.quicVerifyCertificate());
        if (config.quicTrustStore() != null) {
            tls.trustStore(config.quicTrustStore());
        }

        // Adapt the configured check to the TLS layer's list-based chain.
        SmbConfig.QuicCertificateCheck check = config.quicCertificateCheck();
        if (check != null) {
            tls.peerCertificateCheck((chain, sn) ->
                    check.check(chain.toArray(new X509Certificate[0]), sn));
        }

        // With 8,454,144 bytes per message and a pipeline depth of 4, the window is 33,816,576. A
        // depth of 16 hits the 64 MiB cap.
        long perMessage = largestMessage(config);
        // Room for the pipeline (at least four messages), capped at 64 MiB.
        long window = Math.min(64L * 1024 * 1024,
                perMessage * (long) Math.max(4, config.pipelineDepth()));
        return new QuicConfig()
                .tls(tls)
                .idleTimeoutMs(Math.max(30_000L, (long) config.socketTimeoutMs()))
                .initialMaxData(window)
                .initialMaxStreamData(window)
                // One bidirectional stream carries the whole connection.
                .initialMaxStreamsBidi(1)
                .initialMaxStreamsUni(0);
    }

    /** Open the single bidirectional stream on the event loop and wait for it to appear. */
    private void openStream(QuicClient c) throws IOException {
        Object done = new Object();
        // A one-element array lets the event-loop lambda hand an error back to this thread.
        IOException[] error = new IOException[1];
        c.execute(() -> {
            try {
                stream = c.connection().openStream(true);
            } catch (RuntimeException e) {
                error[0] = new IOException("could not open the SMB stream to " + host + ":" + port, e);
            }
            synchronized (done) {
                done.notifyAll();
            }
        });
        // The wait lasts at least 5 s, whatever the connect timeout.
        long deadline = System.currentTimeMillis() + Math.max(5000, config.connectTimeoutMs());
        synchronized (done) {
            // The lambda sets stream outside the lock, so its notify can come before this wait
            // starts. The 100 ms wait bounds that gap, and the condition is rechecked each time.
            while (stream == null && error[0] == null && System.currentTimeMillis() < deadline) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while opening the SMB stream to " + host);
                }
            }
        }
        // A recorded error takes precedence over the timeout message.
        if (error[0] != null)
            throw error[0];
        if (stream == null)
            throw new IOException("timed out opening the SMB stream to " + host + ":" + port);
    }

    // --- send ---

    @Override
    public void send(byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    /**
     * {@inheritDoc}
     *
     * <p>The bytes are copied behind a 4-byte transport header (1-byte type plus
     * 3-byte big-endian length), queued, and the QUIC loop is woken. Blocks while
     * more than the send watermark is already queued and unsent, so a fast
     * writer is paced by the network instead of growing the heap.
     */
    @Override
    public void send(byte[] pdu, int off, int len) throws IOException {
        if (pdu == null)
            throw new IllegalArgumentException("pdu == null");
        // (off | len) is negative whenever either value is negative.
        if ((off | len) < 0 || off + len > pdu.length)
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
        if (len > MAX_PDU_SIZE)
            throw new SmbProtocolException("PDU of " + len + " bytes exceeds the 24-bit transport length prefix; split the request");
        QuicClient c = client;
        if (c == null || closed.get())
            throw new IOException("transport to " + host + ":" + port + " is not connected");

        // Framing and payload are queued as two arrays and written back to back.
        byte[] framing = new byte[4];
        framing[0] = 0x00; // session message
        framing[1] = (byte) (len >>> 16);
        framing[2] = (byte) (len >>> 8);
        framing[3] = (byte) len;
        // The copy lets the caller reuse its buffer as soon as send returns.
        byte[] payload = new byte[len];
        System.arraycopy(pdu, off, payload, 0, len);
        synchronized (sendLock) {
            // Blocks only while already over the watermark, so one PDU can overshoot it. The 250
            // ms wait rechecks closed and failure.
            while (outboundBytes > sendWatermark && !closed.get() && failure == null) {
                try {
                    sendLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while sending to " + host + ":" + port);
                }
            }
            // Rechecked after waiting, so nothing is queued once the transport has died.
            failIfDead();
            // Both arrays are added under one lock hold, so PDUs from concurrent senders never
            // interleave.
            outbound.addLast(framing);
            outbound.addLast(payload);
            outboundBytes += framing.length + payload.length;
        }
        // Wake the loop so its onEachLoop hook (set in connect) moves the bytes
        // into the stream.
        c.execute(() -> {});
    }

    /** Report death instead of queuing bytes no loop will ever write. Caller holds {@code sendLock}. */
    private void failIfDead() throws IOException {
        Throwable t = failure;
        if (t != null) {
            if (t instanceof IOException)
                throw (IOException) t;
            throw new IOException("the QUIC connection to " + host + ":" + port + " failed", t);
        }
        if (closed.get())
            throw new IOException("transport to " + host + ":" + port + " is closed");
    }

    /**
     * Move queued outbound bytes into the stream; runs on the event loop. Stops
     * once the stream already holds a send watermark, so the rest waits in the
     * bounded queue instead of growing the connection's send buffer.
     */
    private void pumpOutbound() {
        // The hook is installed before the stream exists, so early iterations find null.
        QuicStream s = stream;
        if (s == null)
            return;
        try {
            // Caps the bytes buffered inside the stream. The last write can exceed it by one
            // array.
            while (s.bytesQueuedToSend() < sendWatermark) {
                byte[] job;
                synchronized (sendLock) {
                    job = outbound.pollFirst();
                    if (job == null)
                        return;
                    // Decremented and notified before the write so blocked senders wake as soon as
                    // the queue shrinks.
                    outboundBytes -= job.length;
                    sendLock.notifyAll();
                }
                // Written outside the lock so senders are not held up by the stream.
                s.write(job);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    // --- receive ---

    /** {@link QuicClient} handler: reassembles inbound PDUs and reacts to the connection closing. */
    private final class Events implements QuicConnection.Handler {

        @Override
        public void onStreamReadable(QuicStream s) {
            try {
                // Any reassembly error, protocol violations included, fails the whole connection.
                drain(s);
            } catch (Exception e) {
                fail(e);
            }
        }

        @Override
        public void onStreamOpened(QuicStream s) {
            // The server never opens streams on an SMB connection.
        }

        @Override
        public void onHandshakeComplete() {
            // Completion is reported by connect(); the ALPN is logged there too.
        }

        @Override
        public void onClosed(long errorCode, String reason) {
            // An error close that this side did not start is a failure; anything
            // else is a clean shutdown.
            if (errorCode != 0 && !closed.get()) {
                fail(new IOException("the QUIC connection to " + host + ":" + port
                        + " closed with error " + errorCode
                        + (reason == null || reason.isEmpty() ? "" : ": " + reason)));
            } else {
                stop(null);
            }
        }
    }

    /**
     * Move every buffered byte out of the stream, fold them into the
     * accumulator, and pull out as many complete PDUs as that yields. Runs on
     * the event loop only.
     */
    private void drain(QuicStream s) throws Exception {
        // Reading stops once the delivery queue holds a watermark of payload.
        while (inboundBytes.get() < inboundWatermark) {
            int available = s.available();
            if (available <= 0)
                break;
            // A full buffer holds an incomplete PDU: grow it so that PDU fits.
            if (accumulated == accumulator.length)
                ensureCapacity(pduNeeds);
            int room = accumulator.length - accumulated;
            // Reading zero bytes here would loop forever, so the connection fails instead.
            if (room <= 0)
                throw new SmbProtocolException("no room to reassemble a PDU from " + host + ":" + port);
            int n = s.read(accumulator, accumulated, Math.min(available, room));
            if (n <= 0)
                break;
            accumulated += n;
            extractPdus();
        }
        // Pauses only when unread data remains. With nothing pending there is nothing to resume.
        if (inboundBytes.get() >= inboundWatermark && s.available() > 0) {
            // Pause stream reads so QUIC flow control can slow the sender.
            readPaused.set(true);
            // If the consumer drained the queue meanwhile, resume here; the
            // compareAndSet keeps this and resumeReading() from both resuming.
            if (inboundBytes.get() < inboundWatermark / 2L
                    && readPaused.compareAndSet(true, false)) {
                // The consumer may have drained below half before readPaused was set. Without this
                // retry no one would resume reading.
                drain(s);
            }
            return;
        }
        // When the consumer drains below half-full and reading has paused, the
        // delivery thread resumes it (see resumeReading).
        if (s.isFinReceived() && accumulated == 0 && s.available() <= 0) {
            // Clean end of stream (the server closed its side).
            stop(null);
        }
    }

    /**
     * Continue reading after the consumer drains the queue. Invoked from the
     * delivery thread; schedules a drain on the event loop.
     */
    private void resumeReading() {
        // Resumes only below half the watermark. The compareAndSet lets exactly one side clear the
        // flag and schedule the drain.
        if (inboundBytes.get() >= inboundWatermark / 2L
                || !readPaused.compareAndSet(true, false))
            return;
        QuicClient c = client;
        QuicStream s = stream;
        if (c == null || s == null || closed.get())
            return;
        // drain() touches the accumulator, so it must run on the event loop.
        c.execute(() -> {
            try {
                drain(s);
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * Grow the accumulator by doubling so the PDU that needs {@code needed}
     * bytes fits, keeping the bytes already gathered.
     */
    private void ensureCapacity(int needed) {
        if (needed <= accumulator.length)
            return;
        int size = accumulator.length;
        // Growing 65,536 bytes for a 200,000-byte PDU gives 262,144. needed is at most 0xFFFFFF +
        // 4, so doubling cannot overflow.
        while (size < needed)
            size <<= 1;
        byte[] bigger = new byte[size];
        // Only the gathered prefix is worth copying.
        System.arraycopy(accumulator, 0, bigger, 0, accumulated);
        accumulator = bigger;
    }

    /**
     * Split every complete PDU off the front of the accumulator, enqueue it for
     * {@link #deliveryLoop}, and compact the remainder. Zero-length PDUs are
     * skipped.
     */
    private void extractPdus() throws IOException {
        int offset = 0;
        while (accumulated - offset >= 4) {
            // Only type 0x00 is valid. Anything else means the framing is out of step.
            int type = accumulator[offset] & 0xFF;
            if (type != 0x00)
                throw new SmbProtocolException(String.format(
                        "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
            // The bytes 00 01 00 00 give a length of 65,536.
            int length = ((accumulator[offset + 1] & 0xFF) << 16)
                    | ((accumulator[offset + 2] & 0xFF) << 8)
                    | (accumulator[offset + 3] & 0xFF);
            // Checked before the body arrives, so an oversized announcement fails at once rather
            // than growing the buffer.
            if (length > maxInboundPdu) {
                throw new SmbProtocolException(String.format(
                        "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
                        host, port, length, maxInboundPdu));
            }
            // Set before the incomplete-body break, so drain() knows how far to grow.
            pduNeeds = 4 + length;
            if (accumulated - offset - 4 < length)
                break;
            offset += 4;
            // A zero-length PDU consumes only its header and is never queued.
            if (length > 0) {
                byte[] pdu = new byte[length];
                System.arraycopy(accumulator, offset, pdu, 0, length);
                // Counted before enqueueing, so the delivery thread's subtraction cannot run first
                // and go negative.
                inboundBytes.addAndGet(length);
                inbound.add(pdu);
                offset += length;
            }
            pduNeeds = 4;
        }
        if (offset > 0) {
            // Shifts any partial PDU to the front, where the next read continues it.
            System.arraycopy(accumulator, offset, accumulator, 0, accumulated - offset);
            accumulated -= offset;
        }
    }

    /** Deliver queued PDUs to the listener until the poison arrives. */
    private void deliveryLoop() {
        try {
            while (true) {
                byte[] pdu = inbound.take();
                // Identity check. POISON is the only empty array ever queued, because empty PDUs
                // are skipped.
                if (pdu == POISON)
                    return;
                // Released before resuming, so resumeReading() sees the freed space.
                inboundBytes.addAndGet(-pdu.length);
                // Space freed: let the event loop read again if it paused.
                resumeReading();
                SmbTransport.Listener l = listener;
                if (l == null)
                    return;
                try {
                    // A slow listener backs up inbound and, at the watermark, pauses stream reads.
                    l.onPacket(pdu);
                } catch (RuntimeException e) {
                    // A listener exception must not kill the only thread
                    // delivering packets.
                    LOG.warn("listener threw while handling a packet from " + host + ":" + port, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- state ---

    @Override
    public boolean isConnected() {
        QuicClient c = client;
        return c != null && !c.isClosed() && stream != null
                && !closed.get() && failure == null;
    }

    @Override
    public SmbTransportType transportType() {
        return SmbTransportType.QUIC;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    /** Hang up cleanly. */
    @Override
    public void close() {
        stop(null);
    }

    /** Shut down with a cause, remembering the first failure. */
    private void fail(Throwable cause) {
        // Only the first cause is kept and reported to later senders.
        if (failure == null)
            failure = cause;
        LOG.debug("QUIC transport to {0}:{1} failing: {2}", host, port, String.valueOf(cause));
        stop(cause);
    }

    /**
     * Shut down once: stop accepting writes, close the connection, retire the
     * delivery thread (waiting briefly so already-received PDUs can be
     * delivered first), and notify the listener.
     */
    private void stop(Throwable cause) {
        // Only the first caller tears down. Later calls still clear the queue and reach
        // notifyDisconnect(), which is once-only itself.
        boolean first = closed.compareAndSet(false, true);
        synchronized (sendLock) {
            // Unsent bytes are dropped, and blocked senders wake to see closed.
            outbound.clear();
            outboundBytes = 0;
            sendLock.notifyAll();
        }
        if (first) {
            QuicClient c = client;
            if (c != null) {
                if (c.inEventLoop()) {
                    // On the loop's own thread, defer the close to a later
                    // iteration, outside the current callback.
                    c.execute(c::close);
                } else {
                    c.close();
                }
            }
            // Queued after PDUs already received, so those are delivered before the loop ends.
            inbound.add(POISON);
            Thread d = delivery;
            // stop() can run on the delivery thread through a listener's close(), and a thread
            // cannot join itself.
            if (d != null && d != Thread.currentThread()) {
                try {
                    // Bounded, so a stuck listener delays shutdown by at most 2 s.
                    d.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Runs after the join, so onDisconnect follows delivered packets whenever the delivery
        // thread finished in time.
        notifyDisconnect(cause);
    }

    /** Fire {@link Listener#onDisconnect} at most once. */
    private void notifyDisconnect(Throwable cause) {
        if (!disconnected.compareAndSet(false, true))
            return;
        Listener l = listener;
        if (l == null)
            return;
        try {
            l.onDisconnect(cause);
        } catch (RuntimeException e) {
            LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
        }
    }

    @Override
    public String toString() {
        return "QuicTransport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
    }
}
