package net.garnolia.server.engine;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb2Signing;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.debug.SmbTrace;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CancelRequest;
import net.garnolia.client.smb2.Smb2ChangeNotifyRequest;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoRequest;
import net.garnolia.client.smb2.Smb2EchoResponse;
import net.garnolia.client.smb2.Smb2ErrorResponse;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2LogoffResponse;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateRequest;
import net.garnolia.client.smb2.Smb2NegotiateResponse;
import net.garnolia.client.smb2.Smb2OplockBreakAcknowledgment;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SessionSetupRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.smb2.Smb2TreeDisconnectResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.SmbServerStats;
import net.garnolia.server.auth.KerberosServerAuthenticator;
import net.garnolia.server.auth.NtlmServerAuthenticator;
import net.garnolia.server.auth.SmbAuthResult;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbServerAuthenticator;
import net.garnolia.server.auth.SpnegoServerDispatcher;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;

/**
 * One accepted client connection.
 *
 * <p>A connection owns one {@link SmbTransport} (which delivers every received frame to
 * {@link #onPacket(byte[])}), the SMB2 sessions it has authenticated, and the connection-scoped
 * negotiation state: the dialect, the MTU clamps, the SMB 3.1.1 preauth chain, and the AEAD
 * cipher.</p>
 *
 * <p><b>Compounded requests.</b> One received frame can carry several SMB2 messages joined by the
 * {@code NextCommand} offsets of their headers. {@link #splitChain} walks that chain bounds-checked,
 * and each message is served in turn into a {@link Chain} that collects the responses.
 * {@link #flush} writes the responses back in one frame per sealing context — each non-final
 * message padded to a multiple of 8 with {@code NextCommand} set to the padded length, the final
 * message unpadded with {@code NextCommand 0} — each segment signed on its own. A message carrying
 * {@code SMB2_FLAGS_RELATED_OPERATIONS} runs against the session and tree of its predecessor, and
 * its all-ones FileId is replaced by the FileId the chain's CREATE produced; when the predecessor
 * failed, the related message is answered with the predecessor's status.</p>
 *
 * <p><b>Asynchronous requests.</b> A handler that cannot finish now returns the
 * {@link MiscHandlers#PENDING} marker: an interim {@code STATUS_PENDING} goes out with
 * {@code SMB2_FLAGS_ASYNC_COMMAND}, and the final answer is sent later under the same
 * {@code AsyncId} through {@link #completeAsync} — on a change notification, a CANCEL, the close
 * of the watched handle, a tree disconnect or a logoff.</p>
 *
 * <p><b>Threading.</b> Frames of quick commands are served on the receive thread; others are
 * handed to the server's request executor, bounded by {@code maxRequestsInFlight}. All sends are
 * serialized on one lock.</p>
 */
public final class ServerConnection implements SmbTransport.Listener, Closeable {

    private static final SmbLog LOG = SmbLog.of(ServerConnection.class);
    /** Largest single READ/WRITE/IOCTL a connection without multi-credit operation can move. */
    private static final int SMALL_MTU_LIMIT = 65_536;
    /** {@code MessageId}s with all bits set are reserved for unsolicited break notifications. */
    private static final long RESERVED_MESSAGE_ID = -1L;
    /** The SMB1 {@code COM_NEGOTIATE} opcode that may open an SMB2 multi-protocol negotiation. */
    private static final int SMB1_COM_NEGOTIATE = 0x72;
    /** The shortest accepted SMB1 frame: a 32-byte header, a word count, and a byte count. */
    private static final int SMB1_MIN_SIZE = 35;
    /** The dialect string a multi-protocol probe carries to ask for "any SMB2 revision". */
    private static final String SMB2_WILDCARD_DIALECT = "SMB 2.???";
    /** The dialect string naming {@link Smb2Dialect#SMB_2_0_2}. */
    private static final String SMB2_002_DIALECT = "SMB 2.002";
    /** Most {@code SESSION_SETUP} exchanges one session may take before it is discarded. */
    private static final int MAX_SESSION_SETUP_LEGS = 16;
    /** The 3.1.1 {@code PREAUTH_INTEGRITY_CAPABILITIES} salt length. */
    private static final int PREAUTH_SALT_LENGTH = 32;
    /** Byte offset of the {@code NextCommand} field inside an SMB2 header. */
    private static final int NEXT_COMMAND_OFFSET = 20;
    /**
     * The most asynchronous requests one connection may keep pending; a request past it is
     * refused with {@code STATUS_INSUFF_SERVER_RESOURCES}.
     */
    static final int MAX_PENDING_ASYNC = 1024;

    private final SmbServer server;
    private final SmbServerConfig config;
    private final SmbServerStats stats;
    private final SmbTransport transport;
    private final String peer;
    /** This connection's diagnostics run, bound while a frame is served. */
    private final SmbTrace trace;
    /** The lowest dialect this connection will negotiate: QUIC requires 3.1.1. */
    private final Smb2Dialect minDialect;

    private final Map<Long, ServerSession> sessions = new ConcurrentHashMap<>();
    /** Authenticators of sessions still mid-handshake, keyed by session id. */
    private final Map<Long, SmbServerAuthenticator> pendingAuth = new ConcurrentHashMap<>();
    /** Session-setup legs taken so far, per in-progress session id. */
    private final Map<Long, Integer> setupLegs = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    /** The response chain under construction on this thread — null between frames. */
    private final ThreadLocal<Chain> chain = new ThreadLocal<>();

    /** Bounds the frames served concurrently off the receive thread. */
    private final Semaphore inFlight;

    /** Wall-clock ms of the last inbound frame, seeded at accept time, for idle reaping. */
    private volatile long lastActivity = System.currentTimeMillis();

    private volatile Smb2Dialect dialect;      // null until NEGOTIATE completes
    private volatile boolean negotiated;
    /** The multi-protocol {@code SMB 2.???} reply was sent; only an SMB2 NEGOTIATE may follow. */
    private volatile boolean wildcardAnswered;
    private volatile int cipherId;             // 0 when no cipher was negotiated

    // --- values captured from the NEGOTIATE exchange, checked by VALIDATE_NEGOTIATE_INFO -----------
    private volatile byte[] clientGuid = new byte[16];
    private volatile int clientCapabilities;
    private volatile int clientSecurityMode;
    private volatile int[] clientDialects = new int[0];
    /** The SMB 3.1.1 connection-level preauth chain; null for pre-3.1.1 dialects. */
    private volatile PreauthIntegrity connectionPreauth;

    private volatile int maxReadSize = SMALL_MTU_LIMIT;
    private volatile int maxWriteSize = SMALL_MTU_LIMIT;
    private volatile int maxTransactSize = SMALL_MTU_LIMIT;

    /** Whether listing handlers fill the Apple readdir attribute fields of the records they emit. */
    private volatile boolean appleReaddirAttr;

    /** Parked asynchronous requests, keyed by their {@code AsyncId}. */
    private final Map<Long, AsyncOp> pendingAsync = new ConcurrentHashMap<>();
    private final AtomicLong nextAsyncId = new AtomicLong(1);
    /** Serializes every write to the transport. */
    private final Object sendLock = new Object();
    private final LeaseTable leases = new LeaseTable();

    public ServerConnection(SmbServer server, SmbTransport transport) {
        if (server == null) {
            throw new IllegalArgumentException("server == null");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport == null");
        }
        this.server = server;
        this.config = server.config();
        this.stats = server.stats();
        this.transport = transport;
        this.peer = transport.host() + ":" + transport.port();
        InetSocketAddress localEnd = transport.localAddress();
        this.trace = SmbTrace.open(config.debug(), true, transport.host(),
            localEnd != null ? localEnd.getPort() : config.port());
        this.trace.addresses(localEnd, transport.remoteAddress());
        // A QUIC connection only ever speaks 3.1.1, so its floor is raised to 3.1.1 while
        // config.minDialect() stays untouched for TCP connections.
        Smb2Dialect configured = config.minDialect();
        this.minDialect = transport.transportType() == SmbTransportType.QUIC
            && configured.value() < Smb2Dialect.SMB_3_1_1.value()
            ? Smb2Dialect.SMB_3_1_1 : configured;
        // Permits equal the in-flight limit; a barrier frame takes all of them at once.
        this.inFlight = new Semaphore(config.maxRequestsInFlight());
    }

    public SmbServer server() { return server; }

    public SmbServerConfig config() { return config; }

    public SmbServerStats stats() { return stats; }

    public String peer() { return peer; }

    /** The negotiated dialect, or null before NEGOTIATE completes. */
    public Smb2Dialect dialect() { return dialect; }

    /** The negotiated cipher id, or 0 when none was chosen. */
    public int cipherId() { return cipherId; }

    /** The client's {@code ClientGuid} from the NEGOTIATE (16 zero bytes when it sent none). */
    public byte[] clientGuid() { return clientGuid.clone(); }

    /** Whether listing responses on this connection carry the Apple readdir attribute fields. */
    public boolean appleReaddirAttr() { return appleReaddirAttr; }

    void appleReaddirAttr(boolean on) { this.appleReaddirAttr = on; }

    public int maxReadSize() { return maxReadSize; }

    public int maxWriteSize() { return maxWriteSize; }

    public int maxTransactSize() { return maxTransactSize; }

    /** A live session by id, or null; session id 0 never names a session. */
    public ServerSession session(long sessionId) {
        // The check on 0 lets callers pass an unset SessionId without a map lookup.
        return sessionId == 0L ? null : sessions.get(sessionId);
    }

    public Collection<ServerSession> sessions() {
        // A snapshot copy, so callers can iterate while sessions come and go.
        return Collections.unmodifiableList(new ArrayList<>(sessions.values()));
    }

    /** Wall-clock ms of the last inbound frame (and of accept, until the first frame). */
    public long lastActivity() { return lastActivity; }

    public boolean isOpen() {
        return !closed.get() && transport.isConnected();
    }

    // --- SmbTransport.Listener ------------------------------------------------------------------

    @Override
    public void onPacket(byte[] pdu) {
        // Updated before processing, so a frame that fails still counts as activity.
        lastActivity = System.currentTimeMillis();
        try (SmbTrace.Scope ignored = trace.bind()) {
            process(pdu);
        } catch (Throwable t) {
            failed(t);
        }
    }

    public String debugId() {
        return trace.id();
    }

    /**
     * Logs a failure that reached the receive loop and closes the connection. A
     * {@link ProtocolViolation} is a misbehaving client and is counted; an {@link IOException} is a
     * torn transport; anything else is logged with its stack trace.
     */
    private void failed(Throwable t) {
        if (t instanceof ProtocolViolation) {
            stats.protocolViolation();
            LOG.warn("dropping the connection from {0}: {1}", peer, t.getMessage());
        } else if (t instanceof IOException) {
            LOG.debug("connection from {0} failed while answering: {1}", peer, String.valueOf(t));
        } else {
            LOG.error("unexpected failure serving " + peer + "; dropping the connection", t);
        }
        close();
    }

    @Override
    public void onDisconnect(Throwable cause) {
        if (cause != null && !closed.get()) {
            LOG.debug("connection from {0} ended: {1}", peer, String.valueOf(cause));
        }
        close();
    }

    /**
     * Tears the connection down idempotently: closes every session and every mid-handshake
     * authenticator, drops pending asynchronous requests and leases, and closes the transport.
     */
    @Override
    public void close() {
        // Only the first caller tears down, so close is safe from the receive thread, executor
        // threads and onDisconnect at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Iterates a copy and removes each entry before closing it, so nothing else looks up a
        // session mid-close.
        for (ServerSession s : new ArrayList<>(sessions.values())) {
            sessions.remove(s.sessionId());
            closeQuietly(pendingAuth.remove(s.sessionId()));
            setupLegs.remove(s.sessionId());
            try {
                s.close();
            } catch (RuntimeException e) {
                LOG.warn("closing session 0x" + Long.toHexString(s.sessionId()) + " failed", e);
            }
            stats.sessionClosed();
        }
        for (SmbServerAuthenticator a : new ArrayList<>(pendingAuth.values())) {
            closeQuietly(a);
        }
        pendingAuth.clear();
        setupLegs.clear();
        pendingAsync.clear();
        leases.clear();
        // The transport closes after all sessions, so no session cleanup runs against an open
        // wire.
        transport.close();
        server.connectionClosed(this);
        trace.log("connection from " + peer + " closed");
        trace.closed();
    }

    // --- the receive path -----------------------------------------------------------------------

    private void process(byte[] pdu) throws IOException {
        stats.bytesReceived(pdu.length);
        // Four bytes are the least needed to tell a transform header, an SMB1 frame and an SMB2
        // header apart below.
        if (pdu.length < 4) {
            throw new ProtocolViolation("a " + pdu.length + "-byte frame is too short to identify");
        }
        boolean encrypted = false;
        byte[] plain = pdu;
        // Transform detection comes first, so sealed frames are decrypted before the SMB1 and SMB2
        // checks look at them.
        if (Smb2TransformHeader.isTransformed(pdu)) {
            plain = decrypt(pdu);
            encrypted = true;
            stats.requestEncrypted();
        } else if ((pdu[0] & 0xFF) == 0xFF && pdu[1] == 'S' && pdu[2] == 'M' && pdu[3] == 'B') {
            if (trace.packets()) {
                trace.packet(false, pdu, 0, pdu.length, null, false);
            }
            // One SMB1 frame is one response chain, flushed as its own frame.
            Chain smb1 = begin();
            try {
                handleSmb1(pdu);
            } finally {
                chain.remove();
            }
            flush(smb1);
            return;
        }
        if (trace.packets()) {
            // The decrypted form, flagged when it arrived sealed.
            trace.packet(false, plain, 0, plain.length, null, encrypted);
        }
        // Guarantees a full header, so frameKind can read the Command field at bytes 12 and 13 of
        // a single-message frame.
        if (!Smb2Header.looksLikeSmb2(plain) || plain.length < Smb2Header.HEADER_SIZE) {
            throw new ProtocolViolation("a " + plain.length
                + "-byte frame is neither an SMB2 header nor a transform header");
        }

        int[] bounds = splitChain(plain, config.maxCompoundRequests());
        if (encrypted) {
            // Every unrelated message of a sealed frame must name the session whose keys sealed it.
            long sealedFor = Smb2TransformHeader.decode(new Buf(pdu)).sessionId;
            for (int i = 0; i < bounds.length; i += 2) {
                int off = bounds[i];
                if ((readIntLe(plain, off + 16) & Smb2Header.FLAGS_RELATED_OPERATIONS) != 0) {
                    continue;
                }
                long named = (readIntLe(plain, off + 40) & 0xFFFFFFFFL)
                    | ((long) readIntLe(plain, off + 44) << 32);
                if (named != sealedFor) {
                    throw new ProtocolViolation("a message sealed for session 0x"
                        + Long.toHexString(sealedFor) + " names session 0x" + Long.toHexString(named));
                }
            }
        }
        if (bounds.length > 2) {
            stats.compoundedRequest();
        }
        int limit = config.maxRequestsInFlight();
        // With a limit of 0 or 1, every frame is served on the receive thread. The semaphore is
        // then never acquired, so a zero-permit semaphore cannot block a frame forever.
        int kind = limit <= 1 ? FRAME_INLINE : frameKind(plain, bounds);
        // A barrier frame waits until every offloaded frame has finished.
        if (kind == FRAME_BARRIER) {
            // Taking every permit blocks until no offloaded frame holds one, and the permits are
            // then handed straight back. Nothing new can be offloaded in the meantime, because
            // offloading starts only from process on the receive thread, and that thread is busy
            // here.
            inFlight.acquireUninterruptibly(limit);
            inFlight.release(limit);
        }
        if (kind != FRAME_OFFLOAD) {
            serveFrame(plain, bounds, encrypted);
            return;
        }
        // The permit is taken on the receive thread before handing off. That bounds the queued
        // frames as well as the running ones, and lets a barrier frame see every frame still owed.
        inFlight.acquireUninterruptibly();
        byte[] frame = plain;
        boolean enc = encrypted;
        try {
            server.requestExecutor().execute(() -> {
                try (SmbTrace.Scope ignored = trace.bind()) {
                    serveFrame(frame, bounds, enc);
                } catch (Throwable t) {
                    failed(t);
                } finally {
                    inFlight.release();
                }
            });
        } catch (RuntimeException e) {
            // The executor refused the task, so the permit must be returned here; the task's
            // finally block will never run.
            inFlight.release();
            throw new IOException("no thread for a request: " + e, e);
        }
    }

    private static final int FRAME_INLINE = 0, FRAME_BARRIER = 1, FRAME_OFFLOAD = 2;

    /**
     * Sorts one frame: any NEGOTIATE, SESSION_SETUP, LOGOFF, TREE_CONNECT or TREE_DISCONNECT makes
     * it a barrier served inline; a frame of only CANCEL, ECHO and CHANGE_NOTIFY is served inline;
     * anything else is offloaded to the request executor.
     */
    private static int frameKind(byte[] plain, int[] bounds) {
        boolean quick = true;
        for (int i = 0; i < bounds.length; i += 2) {
            // Command is the little-endian 16-bit field at offset 12 of each message's header;
            // splitChain guarantees every message has 64 bytes.
            int command = (plain[bounds[i] + 12] & 0xFF) | ((plain[bounds[i] + 13] & 0xFF) << 8);
            switch (command) {
                case Smb2Command.NEGOTIATE:
                case Smb2Command.SESSION_SETUP:
                case Smb2Command.LOGOFF:
                case Smb2Command.TREE_CONNECT:
                case Smb2Command.TREE_DISCONNECT:
                    return FRAME_BARRIER;
                case Smb2Command.CANCEL:
                case Smb2Command.ECHO:
                case Smb2Command.CHANGE_NOTIFY:
                    break;
                default:
                    quick = false;
                    break;
            }
        }
        return quick ? FRAME_INLINE : FRAME_OFFLOAD;
    }

    /**
     * Serves every message of one received frame into one response chain, flushes it, and then
     * sends the finals of asynchronous requests that completed before their interim left.
     */
    private void serveFrame(byte[] plain, int[] bounds, boolean encrypted) throws IOException {
        Chain c = begin();
        try {
            for (int i = 0; i < bounds.length; i += 2) {
                int off = bounds[i];
                int len = bounds[i + 1];
                // The common single-message frame is served from the received array itself,
                // without a copy.
                byte[] message = (off == 0 && len == plain.length)
                    ? plain : Arrays.copyOfRange(plain, off, off + len);
                // Set before each message is served, because goPending refuses to go asynchronous
                // unless its message is the last of the frame.
                c.last = i + 2 >= bounds.length;
                serveMessage(message, encrypted, c, i == 0);
            }
        } finally {
            // The thread-local is cleared even when serving throws. Executor threads are reused,
            // and a stale Chain would otherwise capture the responses of an unrelated frame.
            chain.remove();
        }
        flush(c);

        // The interims are on the wire now; a final that was deferred behind one goes out after it.
        for (AsyncOp op : c.async) {
            // Pairs with the synchronized block in completeAsync. A completion that beats the
            // flush sees interimSent false and parks its status, so a final never reaches the wire
            // ahead of its interim.
            int deferred;
            synchronized (op) {
                op.interimSent = true;
                deferred = op.deferredStatus;
            }
            // A deferred status of 0 means none, so every completion status passed to
            // completeAsync must be non-zero.
            if (deferred != 0) {
                sendFinal(op, deferred);
            }
        }
    }

    /**
     * Splits a received PDU into its messages by walking the {@code NextCommand} chain,
     * bounds-checked. Returns {@code {offset, length}} pairs in chain order; a PDU with no chain is
     * a single pair spanning the whole frame. Every message must carry a full 64-byte SMB2 header
     * that fits in the frame, chain forward, keep 8-byte alignment, and number no more than
     * {@code limit}.
     */
    static int[] splitChain(byte[] plain, int limit) throws ProtocolViolation {
        // A zero NextCommand in the first header means one message spans the whole frame,
        // including any trailing bytes.
        if ((readIntLe(plain, NEXT_COMMAND_OFFSET) & 0xFFFFFFFFL) == 0L) {
            return new int[] { 0, plain.length };
        }
        // Pairs of offset and length; the array grows by doubling. Example: a 200-byte frame with
        // NextCommand values 72, 72, 0 yields {0, 72, 72, 72, 144, 56}.
        int[] bounds = new int[16];
        int n = 0;
        int off = 0;
        int count = 0;
        while (true) {
            if (plain.length - off < Smb2Header.HEADER_SIZE) {
                throw new ProtocolViolation("compounded message " + (count + 1)
                    + " at offset " + off + " is truncated: " + (plain.length - off)
                    + " bytes remain and an SMB2 header is " + Smb2Header.HEADER_SIZE);
            }
            ++count;
            if (count > limit) {
                throw new ProtocolViolation("a compounded request chained more than the " + limit
                    + " messages this server accepts");
            }
            long next = readIntLe(plain, off + NEXT_COMMAND_OFFSET) & 0xFFFFFFFFL;
            final int len;
            if (next == 0L) {
                len = plain.length - off;
            } else {
                // A NextCommand below the header size would point back into this message, and zero
                // ends the chain. Together with the check below, every step advances by at least
                // 64 bytes, so the walk always ends.
                if (next < Smb2Header.HEADER_SIZE) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + off
                        + " does not advance past this message's own " + Smb2Header.HEADER_SIZE
                        + "-byte header");
                }
                if ((next & 7L) != 0L) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + off
                        + " is not 8-byte aligned");
                }
                // off + next is computed in long, so a NextCommand near 4 GiB cannot wrap past the
                // bounds check.
                if (off + next > plain.length) {
                    throw new ProtocolViolation("NextCommand " + next + " at offset " + off
                        + " points past the end of a " + plain.length + "-byte PDU");
                }
                len = (int) next;
            }
            if (n + 2 > bounds.length) {
                bounds = Arrays.copyOf(bounds, bounds.length * 2);
            }
            bounds[n++] = off;
            bounds[n++] = len;
            if (next == 0L) {
                return Arrays.copyOf(bounds, n);
            }
            // The message's own bytes run up to the next header, so the body length of a non-final
            // message is its NextCommand minus 64, including any padding.
            off += len;
        }
    }

    /** Serves one message of a (possibly compounded) request, appending its response to {@code c}. */
    private void serveMessage(byte[] message, boolean encrypted, Chain c, boolean first) throws IOException {
        Buf b = new Buf(message);
        final Smb2Header h;
        try {
            h = Smb2Header.decode(b);
        } catch (RuntimeException e) {
            throw new ProtocolViolation("undecodable SMB2 header: " + e.getMessage());
        }
        if (h.isResponse()) {
            throw new ProtocolViolation("client sent a message with SMB2_FLAGS_SERVER_TO_REDIR set");
        }
        if (h.messageId == RESERVED_MESSAGE_ID) {
            throw new ProtocolViolation("client used the MessageId reserved for oplock breaks");
        }

        boolean related = (h.flags & Smb2Header.FLAGS_RELATED_OPERATIONS) != 0;
        if (related) {
            // A related message runs against the session and tree of its predecessor; a chain that
            // opens with one has no predecessor.
            if (first) {
                sendError(h, null, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
                return;
            }
            // A related message inherits the identifiers even when its own header names others.
            h.sessionId = c.sessionId;
            h.treeId = c.treeId;
            if (NtStatus.isError(c.lastStatus)) {
                // The predecessor failed, so this message is answered with the same status.
                LOG.debug("skipping a related {0} from {1}: its predecessor returned {2}",
                    Smb2Command.name(h.command), peer, NtStatus.name(c.lastStatus));
                skip(h, c.lastStatus, encrypted);
                return;
            }
        } else {
            // An unrelated message establishes the context for the related ones that follow.
            c.sessionId = h.sessionId;
            c.treeId = h.treeId;
        }
        // Once the chain's answers reach the configured ceiling, the rest of it is refused.
        if (c.responseBytes >= config.maxCompoundResponseBytes()) {
            LOG.debug("refusing the rest of a chain from {0}: its answers already total {1} bytes",
                peer, c.responseBytes);
            skip(h, -1073741307 /* STATUS_INSUFF_SERVER_RESOURCES */, encrypted);
            return;
        }
        stats.requestHandled();

        if (h.command == Smb2Command.NEGOTIATE) {
            doNegotiate(h, b, message);
            return;
        }
        // Order matters: NEGOTIATE must be handled before this check, and CANCEL and SESSION_SETUP
        // after it, since neither needs an established session.
        if (!negotiated) {
            throw new ProtocolViolation(Smb2Command.name(h.command)
                + " arrived before NEGOTIATE");
        }
        if (h.command == Smb2Command.CANCEL) {
            // CANCEL is never answered itself; the cancelled request gets its final instead.
            doCancel(h, message, encrypted);
            return;
        }
        if (h.command == Smb2Command.SESSION_SETUP) {
            doSessionSetup(h, b, message, encrypted);
            return;
        }

        // Every other command needs an established session; a mid-handshake session is treated as
        // deleted.
        ServerSession session = session(h.sessionId);
        if (session == null || !session.isEstablished()) {
            sendError(h, null, h.sessionId, NtStatus.USER_SESSION_DELETED, encrypted);
            return;
        }
        if (!checkProtection(h, session, message, encrypted)) {
            return;
        }
        // Only messages that passed the protection gate reach touch.
        session.touch();

        switch (h.command) {
            case Smb2Command.LOGOFF:
                doLogoff(h, b, session, encrypted);
                return;
            case Smb2Command.TREE_CONNECT:
                // A failed connect returns 0 and an error status, so related messages after it are
                // answered with that status rather than run on tree 0.
                c.treeId = doTreeConnect(h, b, message, session, encrypted);
                return;
            case Smb2Command.TREE_DISCONNECT:
                doTreeDisconnect(h, b, session, encrypted);
                return;
            default:
                break;
        }

        dispatch(h, b, message, session, encrypted, c);
    }

    /** Answers a message that is not served with {@code status}; a CANCEL is never answered. */
    private void skip(Smb2Header h, int status, boolean encrypted) throws IOException {
        if (h.command == Smb2Command.CANCEL) {
            return;
        }
        sendError(h, session(h.sessionId), h.sessionId, status, encrypted);
    }

    // --- SMB1 on-ramp: multi-protocol negotiate -------------------------------------------------

    /**
     * Answers an SMB1 {@code COM_NEGOTIATE} that offers an SMB2 dialect, or refuses the frame. An
     * offer of {@code SMB 2.???} is answered with the wildcard dialect {@code 0x02FF}, so the client
     * follows with an SMB2 NEGOTIATE; an offer of only {@code SMB 2.002} completes the negotiation
     * at SMB 2.0.2. Any other SMB1 frame, and any SMB1 frame after the SMB2 handshake began, is a
     * protocol violation.
     */
    private void handleSmb1(byte[] pdu) throws IOException {
        if (!config.smb1NegotiateEnabled()) {
            throw new ProtocolViolation("SMB1 frame received but SMB1 negotiation is disabled");
        }
        if (negotiated || wildcardAnswered) {
            throw new ProtocolViolation("SMB1 frame after the SMB2 handshake had begun");
        }
        if (pdu.length < SMB1_MIN_SIZE) {
            throw new ProtocolViolation("truncated SMB1 frame of " + pdu.length + " bytes");
        }
        int command = pdu[4] & 0xFF;
        if (command != SMB1_COM_NEGOTIATE) {
            throw new ProtocolViolation(String.format(
                "SMB1 command 0x%02X received; this server never speaks SMB1", command));
        }
        boolean wildcard = false;
        boolean smb2002 = false;
        // WordCount (1 byte) and its words, then ByteCount (2 bytes LE), then the dialect strings,
        // each a 0x02 marker followed by a NUL-terminated name.
        int wordCount = pdu[32] & 0xFF;
        // ByteCount follows the WordCount byte and its 16-bit words. Example: a WordCount of 0
        // puts ByteCount at bytes 33 and 34 and the dialects from 35, which is why 35 bytes is the
        // minimum.
        int p = 33 + 2 * wordCount;
        if (p + 2 > pdu.length) {
            throw new ProtocolViolation("SMB1 NEGOTIATE truncated before its ByteCount");
        }
        int byteCount = (pdu[p] & 0xFF) | ((pdu[p + 1] & 0xFF) << 8);
        p += 2;
        // Capped by the frame, so a ByteCount larger than the frame can never read past it.
        int end = (int) Math.min(pdu.length, (long) p + byteCount);
        // The walk stops at the first entry that does not open with 0x02. A final name with no NUL
        // ends at the ByteCount limit.
        while (p < end && (pdu[p] & 0xFF) == 0x02) {
            p += 1;
            int start = p;
            while (p < end && pdu[p] != 0x00) {
                p += 1;
            }
            String name = new String(pdu, start, p - start, StandardCharsets.US_ASCII);
            if (p < end) {
                p += 1; // step past the NUL
            }
            if (SMB2_WILDCARD_DIALECT.equals(name)) {
                wildcard = true;
            } else if (SMB2_002_DIALECT.equals(name)) {
                smb2002 = true;
            }
        }
        // The wildcard wins when both dialect strings are offered, leaving the final choice to the
        // following SMB2 NEGOTIATE.
        if (wildcard) {
            stats.smb1Negotiate();
            Smb2NegotiateResponse resp = buildNegotiateResponse(Smb2Dialect.SMB_2_WILDCARD.value());
            sendResponse(resp, syntheticNegotiateHeader(), 0L, 0, 0, null /* signing key */,
                null /* encrypt */);
            // The wildcard reply leaves the connection unnegotiated; this flag only bars any
            // further SMB1 frame.
            wildcardAnswered = true;
            LOG.debug("answered an SMB1 multi-protocol NEGOTIATE from {0} with dialect 0x02FF", peer);
            return;
        }
        // 2.002 completes negotiation here only when the connection's dialect range admits it, and
        // a later SMB2 NEGOTIATE is then a protocol violation.
        if (smb2002 && inRange(Smb2Dialect.SMB_2_0_2)) {
            stats.smb1Negotiate();
            // The SMB1 path records no ClientGuid, SecurityMode, capabilities or dialect list, so
            // those keep their initial values.
            applyNegotiated(Smb2Dialect.SMB_2_0_2, 0, null);
            Smb2NegotiateResponse resp = buildNegotiateResponse(Smb2Dialect.SMB_2_0_2.value());
            sendResponse(resp, syntheticNegotiateHeader(), 0L, 0, 0, null, null);
            LOG.debug("completed an SMB1 multi-protocol NEGOTIATE from {0} at SMB 2.0.2", peer);
            return;
        }
        throw new ProtocolViolation("SMB1 NEGOTIATE offered no SMB2 dialect this server accepts");
    }

    /** The SMB2 request header an answer to an SMB1 NEGOTIATE is built from: MessageId 0, one credit. */
    private static Smb2Header syntheticNegotiateHeader() {
        Smb2Header h = new Smb2Header(Smb2Command.NEGOTIATE);
        h.messageId = 0;
        h.credits = 1;
        h.creditCharge = 0;
        return h;
    }

    // --- NEGOTIATE --------------------------------------------------------------------------------

    private void doNegotiate(Smb2Header h, Buf b, byte[] plain) throws IOException {
        if (negotiated) {
            throw new ProtocolViolation("a second NEGOTIATE arrived on an already-negotiated connection");
        }
        Smb2NegotiateRequest req = new Smb2NegotiateRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, null, 0, NtStatus.INVALID_PARAMETER, false);
            return;
        }
        Smb2Dialect selected = selectDialect(req.dialects);
        if (selected == null) {
            LOG.debug("no acceptable dialect from {0}; offered {1}, this connection accepts {2} to {3}",
                peer, Arrays.toString(req.dialects), minDialect, config.maxDialect());
            sendError(h, null, 0, NtStatus.NOT_SUPPORTED, false);
            return;
        }

        PreauthIntegrity preauth = null;
        int chosenCipher = 0;
        Smb2NegotiateResponse resp = buildNegotiateResponse(selected.value());

        if (selected.supportsNegotiateContexts()) {
            Smb2NegotiateContext pre = context(req, Smb2NegotiateContext.PREAUTH_INTEGRITY);
            if (pre == null) {
                sendError(h, null, 0, NtStatus.INVALID_PARAMETER, false);
                return;
            }
            if (!offersHash(pre.data, PreauthIntegrity.HASH_SHA512)) {
                sendError(h, null, 0, NtStatus.NOT_SUPPORTED, false);
                return;
            }
            // The preauth chain starts with the NEGOTIATE request as received.
            preauth = new PreauthIntegrity();
            // The chain starts with the NEGOTIATE request exactly as received, header included,
            // and is extended with the response bytes after the response is queued.
            preauth.update(plain, 0, plain.length);
            resp.contexts.add(Smb2NegotiateContext.preauthIntegrity(
                Crypto.random(PREAUTH_SALT_LENGTH)));

            Smb2NegotiateContext enc = context(req, Smb2NegotiateContext.ENCRYPTION_CAPABILITIES);
            if (enc != null && config.encryptionEnabled()) {
                chosenCipher = chooseCipher(enc.data);
                resp.contexts.add(Smb2NegotiateContext.encryption(new int[] { chosenCipher }));
            }
        } else if (selected.isSmb3() && config.encryptionEnabled()
                && (req.capabilities & Smb2Header.CAP_ENCRYPTION) != 0) {
            // 3.0 and 3.0.2 carry no negotiate contexts, so a cipher is chosen from the
            // CAP_ENCRYPTION capability alone.
            chosenCipher = 1;
        }

        // Kept for FSCTL_VALIDATE_NEGOTIATE_INFO.
        clientGuid = (req.clientGuid != null && req.clientGuid.length == 16)
            ? req.clientGuid.clone() : new byte[16];
        clientCapabilities = req.capabilities;
        clientSecurityMode = req.securityMode;
        clientDialects = req.dialects == null ? new int[0] : req.dialects.clone();

        applyNegotiated(selected, chosenCipher, preauth);
        byte[] wire = sendResponse(resp, h, 0, 0, 0, null /* signing key */, null /* encrypt */);
        if (preauth != null) {
            // The hashed bytes are the encoded response with a zero NextCommand and no signature,
            // as returned by sendResponse.
            preauth.update(wire, 0, wire.length);
        }
        LOG.debug("negotiated {0} with {1} cipher={2} maxRead={3} maxWrite={4}",
            selected, peer, Smb3Ciphers.name(chosenCipher), maxReadSize, maxWriteSize);
    }

    private void applyNegotiated(Smb2Dialect selected, int chosenCipher, PreauthIntegrity preauth) {
        // Without multi-credit operation no single transfer may exceed 64 KiB.
        boolean largeMtu = selected.supportsMultiCredit();
        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        // Example: a configured 8 MiB read size on SMB 2.0.2 is clamped to 65,536; on a
        // multi-credit dialect it stays 8 MiB.
        maxReadSize = Math.min(config.maxReadSize(), ceiling);
        maxWriteSize = Math.min(config.maxWriteSize(), ceiling);
        maxTransactSize = Math.min(config.maxTransactSize(), ceiling);
        cipherId = chosenCipher;
        connectionPreauth = preauth;
        dialect = selected;
        // negotiated is written last among these volatile fields. A thread that reads negotiated
        // as true therefore also sees the dialect, the cipher, the preauth chain and the size
        // clamps.
        negotiated = true;
    }

    private Smb2NegotiateResponse buildNegotiateResponse(int dialectRevision) {
        Smb2NegotiateResponse resp = new Smb2NegotiateResponse();
        resp.dialectRevision = dialectRevision;
        // SecurityMode: signing enabled (1), and required (2) when configured.
        resp.securityMode = 1 | (config.signingRequired() ? 2 : 0);
        resp.serverGuid = config.serverGuid();

        Smb2Dialect d = Smb2Dialect.of(dialectRevision);
        boolean largeMtu = d != null && d.supportsMultiCredit();
        int capabilities = largeMtu ? Smb2Header.CAP_LARGE_MTU : 0;
        // Only 3.0 and 3.0.2 advertise encryption by capability; 3.1.1 uses the encryption context
        // instead.
        if (d != null && (d == Smb2Dialect.SMB_3_0 || d == Smb2Dialect.SMB_3_0_2)
                && config.encryptionEnabled()) {
            capabilities |= Smb2Header.CAP_ENCRYPTION;
        }
        // Leasing is not advertised for SMB 2.0.2.
        if (config.readLeases() && d != null && d != Smb2Dialect.SMB_2_0_2) {
            capabilities |= Smb2Header.CAP_LEASING;
        }
        resp.capabilities = capabilities;

        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        resp.maxReadSize = Math.min(config.maxReadSize(), ceiling);
        resp.maxWriteSize = Math.min(config.maxWriteSize(), ceiling);
        resp.maxTransactSize = Math.min(config.maxTransactSize(), ceiling);
        resp.systemTime = System.currentTimeMillis();
        resp.serverStartTime = server.startTime();
        resp.securityBuffer = advertisedMechanisms();
        return resp;
    }

    /**
     * The SPNEGO NegTokenInit advertising the configured mechanisms, Kerberos first and NTLM last,
     * or an empty buffer when none is configured.
     */
    private byte[] advertisedMechanisms() {
        List<String> mechs = new ArrayList<>(3);
        if (config.kerberosAvailable()) {
            // The Microsoft Kerberos OID, then the standard Kerberos OID.
            mechs.add("1.2.840.48018.1.2.2");
            mechs.add("1.2.840.113554.1.2.2");
        }
        if (config.ntlmEnabled()) {
            mechs.add("1.3.6.1.4.1.311.2.2.10");
        }
        if (mechs.isEmpty()) {
            return new byte[0];
        }
        return new SpnegoNegTokenInit(mechs).toGssToken();
    }

    /** The highest offered dialect this connection is configured to speak, or null. */
    private Smb2Dialect selectDialect(int[] offered) {
        Smb2Dialect best = null;
        if (offered == null) {
            return null;
        }
        for (int revision : offered) {
            Smb2Dialect d = Smb2Dialect.of(revision);
            // The wildcard revision only answers an SMB1 probe and is never chosen as a dialect.
            // Example: an offer of 2.0.2 and 3.1.1 with a 3.0 floor selects 3.1.1.
            if (d == null || d == Smb2Dialect.SMB_2_WILDCARD || !inRange(d)) {
                continue;
            }
            if (best == null || d.value() > best.value()) {
                best = d;
            }
        }
        return best;
    }

    private boolean inRange(Smb2Dialect d) {
        return d.value() >= minDialect.value() && d.value() <= config.maxDialect().value();
    }

    /**
     * Checks the values of an {@code FSCTL_VALIDATE_NEGOTIATE_INFO} against those of the NEGOTIATE.
     *
     * @throws ProtocolViolation on any mismatch
     */
    void validateNegotiate(int capabilities, byte[] guid, int securityMode, int[] dialects)
            throws ProtocolViolation {
        Smb2Dialect d = dialect;
        if (inRange(Smb2Dialect.SMB_3_1_1) && !Arrays.equals(dialects, clientDialects)) {
            throw new ProtocolViolation(
                "FSCTL_VALIDATE_NEGOTIATE_INFO dialects " + dialectList(dialects)
                + " differ from the NEGOTIATE's " + dialectList(clientDialects));
        }
        // The re-sent dialect list must select the same dialect this connection negotiated; any
        // mismatch below throws, and the connection is dropped.
        Smb2Dialect selected = selectDialect(dialects);
        if (selected == null || selected != d) {
            throw new ProtocolViolation(
                "FSCTL_VALIDATE_NEGOTIATE_INFO dialects "
                + dialectList(dialects)
                + " select " + selected + ", but this connection negotiated " + d);
        }
        if (!Arrays.equals(guid, clientGuid)) {
            throw new ProtocolViolation(
                "FSCTL_VALIDATE_NEGOTIATE_INFO ClientGuid differs from the NEGOTIATE's");
        }
        if (securityMode != clientSecurityMode) {
            throw new ProtocolViolation(
                String.format("FSCTL_VALIDATE_NEGOTIATE_INFO SecurityMode 0x%04X differs from the NEGOTIATE's 0x%04X",
                    securityMode, clientSecurityMode));
        }
        if (capabilities != clientCapabilities) {
            throw new ProtocolViolation(
                String.format("FSCTL_VALIDATE_NEGOTIATE_INFO Capabilities 0x%08X differ from the NEGOTIATE's 0x%08X",
                    capabilities, clientCapabilities));
        }
    }

    private static String dialectList(int[] dialects) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; dialects != null && i < dialects.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(String.format("0x%04X", dialects[i]));
        }
        return sb.append(']').toString();
    }

    private static Smb2NegotiateContext context(Smb2NegotiateRequest req, int type) {
        for (Smb2NegotiateContext c : req.contexts) {
            if (c.type == type) {
                return c;
            }
        }
        return null;
    }

    /** Whether a {@code PREAUTH_INTEGRITY_CAPABILITIES} context offers {@code wanted}. */
    private static boolean offersHash(byte[] data, int wanted) {
        if (data == null || data.length < 6) {
            return false;
        }
        Buf b = new Buf(data);
        int count = b.readUShort();
        b.readUShort(); // salt length
        // Layout is HashAlgorithmCount, SaltLength, then two bytes per hash. The count must fit
        // the remaining bytes, so at least 6 bytes are needed for one hash.
        if (count < 1 || count * 2L > b.remaining()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (b.readUShort() == wanted) {
                return true;
            }
        }
        return false;
    }

    /** The first of our cipher preferences the client offered, else 0. */
    private static int chooseCipher(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        Buf b = new Buf(data);
        int count = b.readUShort();
        if (count < 1 || count * 2L > b.remaining()) {
            return 0;
        }
        int[] offered = new int[count];
        for (int i = 0; i < count; i++) {
            offered[i] = b.readUShort();
        }
        // The server's preference order wins over the client's order, and an id with no local
        // implementation is passed over. 0 means no common cipher.
        for (int preferred : Smb3Ciphers.preferred()) {
            for (int id : offered) {
                if (id == preferred && Smb3Ciphers.forId(preferred) != null) {
                    return preferred;
                }
            }
        }
        return 0;
    }

    // --- SESSION_SETUP ----------------------------------------------------------------------------

    private void doSessionSetup(Smb2Header h, Buf b, byte[] plain, boolean encrypted) throws IOException {
        Smb2SessionSetupRequest req = new Smb2SessionSetupRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, null, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
            return;
        }
        if ((req.flags & Smb2SessionSetupRequest.FLAG_BINDING) != 0) {
            // Channel binding is not supported.
            sendError(h, null, h.sessionId, NtStatus.REQUEST_NOT_ACCEPTED, encrypted);
            return;
        }

        ServerSession session;
        if (h.sessionId == 0) {
            // The per-connection session limit counts sessions still mid-handshake as well as
            // established ones.
            if (sessions.size() >= config.maxSessionsPerConnection()) {
                sendError(h, null, 0, -1073741618 /* STATUS_TOO_MANY_SESSIONS */, encrypted);
                return;
            }
            session = new ServerSession(this, server.nextSessionId(), dialect, config);
            // Each session forks its own copy of the connection's preauth chain as it stands after
            // NEGOTIATE, so concurrent handshakes on one connection do not mix their hashes.
            session.preauth(connectionPreauth == null ? null : connectionPreauth.copy());
            session.clientSigningRequired((req.securityMode & 2) != 0);
            sessions.put(session.sessionId(), session);
            pendingAuth.put(session.sessionId(), newAuthenticator());
            setupLegs.put(session.sessionId(), 0);
            stats.sessionStarted();
        } else {
            session = session(h.sessionId);
            if (session == null) {
                sendError(h, null, h.sessionId, NtStatus.USER_SESSION_DELETED, encrypted);
                return;
            }
            // A SESSION_SETUP on an established session is refused, so re-authentication is not
            // accepted.
            if (session.isEstablished()) {
                sendError(h, session, h.sessionId, NtStatus.REQUEST_NOT_ACCEPTED, encrypted);
                return;
            }
        }

        final long sessionId = session.sessionId();
        // Counts this leg before anything else, so a client that keeps answering with continue
        // tokens is cut off at the 17th SESSION_SETUP of one session.
        final int leg = setupLegs.merge(sessionId, 1, Integer::sum);
        if (leg > MAX_SESSION_SETUP_LEGS) {
            LOG.warn("{0} did not finish authentication in {1} SESSION_SETUP exchanges",
                peer, MAX_SESSION_SETUP_LEGS);
            discardSession(session);
            sendError(h, null, sessionId, NtStatus.LOGON_FAILURE, encrypted);
            return;
        }

        // 3.1.1: every SESSION_SETUP request goes into the session's preauth chain.
        PreauthIntegrity chain = session.preauth();
        // The request is hashed before the authenticator runs, so the chain holds it whether the
        // leg succeeds, continues or fails.
        if (chain != null) {
            chain.update(plain, 0, plain.length);
        }

        SmbServerAuthenticator auth = pendingAuth.get(sessionId);
        // A session whose authenticator is gone is treated as deleted.
        if (auth == null) {
            sendError(h, null, sessionId, NtStatus.USER_SESSION_DELETED, encrypted);
            return;
        }
        SmbAuthResult result = auth.accept(req.securityBuffer);

        // Any failure discards the session, so a client cannot retry on the same session id.
        if (result.isFailure()) {
            stats.authFailed();
            LOG.debug("authentication from {0} failed: {1}", peer, result.reason());
            discardSession(session);
            sendError(h, null, sessionId, result.status(), encrypted);
            return;
        }

        if (result.isContinue()) {
            Smb2SessionSetupResponse resp = new Smb2SessionSetupResponse();
            byte[] token = result.token();
            resp.securityBuffer = token == null ? new byte[0] : token;
            // Intermediate responses go out unsigned and are hashed into the preauth chain.
            byte[] wire = sendResponse(resp, h, sessionId, 0,
                NtStatus.MORE_PROCESSING_REQUIRED, null, null);
            // The continue response is hashed after the request that produced it, keeping
            // request/response order in the chain. The final SUCCESS response is never hashed:
            // keys come from the chain as it stands after the last request.
            if (chain != null) {
                chain.update(wire, 0, wire.length);
            }
            return;
        }

        finishSession(h, session, result, encrypted);
    }

    /** Completes a session whose authentication succeeded: derives its keys and answers. */
    private void finishSession(Smb2Header h, ServerSession session, SmbAuthResult result,
            boolean encrypted) throws IOException {
        final long sessionId = session.sessionId();
        SmbPrincipal p = result.principal();
        // Success without a principal is treated as a logon failure.
        if (p == null) {
            stats.authFailed();
            discardSession(session);
            sendError(h, null, sessionId, NtStatus.LOGON_FAILURE, encrypted);
            return;
        }

        byte[] gss = result.sessionKey();
        boolean unkeyed = gss == null || gss.length == 0;
        byte[] sessionKey = null;
        Smb3Keys keys = null;
        boolean encrypt = false;

        if (unkeyed) {
            // Guest and anonymous logons have no key to sign or seal with.
            if (config.signingRequired() || config.encryptionRequired()) {
                LOG.debug("refusing the {0} logon from {1}: this server requires a keyed session",
                    p.isGuest() ? "guest" : "anonymous", peer);
                stats.authFailed();
                discardSession(session);
                sendError(h, null, sessionId, NtStatus.ACCESS_DENIED, encrypted);
                return;
            }
            if (p.isAnonymous()) {
                stats.anonymousLogon();
            } else {
                stats.guestLogon();
            }
        } else {
            // Arrays.copyOf truncates a longer GSS key to 16 bytes and zero-pads a shorter one.
            // Example: an 8-byte key becomes 16 bytes ending in 8 zeros.
            sessionKey = Arrays.copyOf(gss, 16);
            PreauthIntegrity chain = session.preauth();
            byte[] frozen = chain == null ? null : chain.value();
            // derive reads gss, so it must run before the result is wiped below.
            keys = Smb3Keys.derive(dialect, sessionKey, gss, frozen, cipherId);
            // The GSS key is no longer needed once the keys are derived.
            result.wipe();
            boolean canEncrypt = cipherId != 0 && keys != null
                && keys.encryptionKey != null && keys.decryptionKey != null;
            // The session seals everything only when the server requires encryption. Otherwise a
            // response is sealed per request or per share by encryptWith.
            encrypt = canEncrypt && config.encryptionRequired();
            if (config.encryptionRequired() && !canEncrypt) {
                LOG.debug("refusing the logon from {0}: encryption is required but no cipher was negotiated",
                    peer);
                stats.authFailed();
                discardSession(session);
                sendError(h, null, sessionId, NtStatus.ACCESS_DENIED, encrypted);
                return;
            }
        }

        // Inbound signatures are enforced when either side requires signing, and never on a guest
        // or anonymous session, which has no key to check against.
        boolean verifyInbound = !unkeyed && (config.signingRequired() || session.clientSigningRequired());
        session.establish(p, sessionKey, keys, unkeyed ? 0 : cipherId, verifyInbound, encrypt);
        setupLegs.remove(sessionId);
        closeQuietly(pendingAuth.remove(sessionId));
        stats.sessionEstablished();

        Smb2SessionSetupResponse resp = new Smb2SessionSetupResponse();
        resp.sessionFlags = session.sessionFlags();
        byte[] token = result.token();
        resp.securityBuffer = token == null ? new byte[0] : token;
        // The final SESSION_SETUP response is never sealed, and it is signed only on a keyed
        // session when response signing is enabled.
        boolean signIt = !unkeyed && config.signResponses();
        sendResponse(resp, h, sessionId, 0, NtStatus.SUCCESS,
            signIt ? session.signingKey() : null, null /* encrypt */);
        LOG.debug("session 0x{0} on {1} authenticated as {2}{3}{4}",
            Long.toHexString(sessionId), peer, p.qualifiedName(),
            session.signingRequired() ? " signed" : "",
            session.encryptData() ? " encrypted" : "");
    }

    private SmbServerAuthenticator newAuthenticator() {
        NtlmServerAuthenticator ntlm = config.ntlmEnabled()
            ? new NtlmServerAuthenticator(server.users(), config.netbiosDomain(),
                config.netbiosName(), config.dnsDomain(), config.dnsName())
            : null;
        KerberosServerAuthenticator krb5 = config.kerberosAvailable()
            ? new KerberosServerAuthenticator(config.acceptorCredential(), server.users())
            : null;
        // Either mechanism may be null when it is not configured.
        return new SpnegoServerDispatcher(ntlm, krb5);
    }

    /** Removes a session whose handshake will not complete, closing everything attached to it. */
    private void discardSession(ServerSession session) {
        // Removes every trace of the session from the connection's maps before closing it; callers
        // then answer without the session, so the error goes out unsigned and in the clear.
        long id = session.sessionId();
        sessions.remove(id);
        setupLegs.remove(id);
        closeQuietly(pendingAuth.remove(id));
        try {
            session.close();
        } catch (RuntimeException e) {
            LOG.warn("closing a rejected session failed", e);
        }
        stats.sessionClosed();
    }

    private static void closeQuietly(SmbServerAuthenticator auth) {
        if (auth == null) {
            return;
        }
        try {
            auth.close();
        } catch (RuntimeException ignored) {
        }
    }

    // --- TREE_CONNECT / TREE_DISCONNECT / LOGOFF --------------------------------------------------

    /** @return the new tree id, or 0 when the connect failed (the error is already sent). */
    private int doTreeConnect(Smb2Header h, Buf b, byte[] plain, ServerSession session,
            boolean encrypted) throws IOException {
        Smb2TreeConnectRequest req = new Smb2TreeConnectRequest();
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, session, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
            return 0;
        }
        // Tree connect extensions are refused outright.
        if ((req.flags & Smb2TreeConnectRequest.FLAG_TREE_CONNECT_EXTENSION_PRESENT) != 0) {
            sendError(h, session, h.sessionId, NtStatus.NOT_SUPPORTED, encrypted);
            return 0;
        }
        if (session.treeLimitReached()) {
            sendError(h, session, h.sessionId, -1073741307 /* STATUS_INSUFF_SERVER_RESOURCES */, encrypted);
            return 0;
        }
        final String shareName;
        try {
            shareName = SmbPaths.parseUnc(req.path)[1];
        } catch (RuntimeException e) {
            sendError(h, session, h.sessionId, -1073741767 /* STATUS_OBJECT_PATH_INVALID */, encrypted);
            return 0;
        }

        final SmbShareDef def;
        try {
            def = server.shares().lookup(shareName, session.principal());
        } catch (RuntimeException e) {
            LOG.warn("the share registry failed while resolving " + shareName + " for " + peer, e);
            sendError(h, session, h.sessionId, NtStatus.BAD_NETWORK_NAME, encrypted);
            return 0;
        }
        if (def == null) {
            LOG.debug("{0} asked for share {1}, which is not exported to {2}",
                peer, shareName, session.principal().qualifiedName());
            sendError(h, session, h.sessionId, NtStatus.BAD_NETWORK_NAME, encrypted);
            return 0;
        }
        // Shares that require encryption are refused to sessions that cannot seal, before any file
        // system is opened.
        if (def.encryptionRequired() && !session.canEncrypt()) {
            LOG.debug("share {0} requires encryption but the session from {1} negotiated no cipher",
                shareName, peer);
            sendError(h, session, h.sessionId, NtStatus.ACCESS_DENIED, encrypted);
            return 0;
        }

        final SmbFileSystem fs;
        try {
            fs = def.newFileSystem();
        } catch (RuntimeException e) {
            LOG.warn("could not open the file system of share " + shareName + " for " + peer, e);
            sendError(h, session, h.sessionId, StatusMapper.statusFor(e), encrypted);
            return 0;
        }
        if (fs == null) {
            sendError(h, session, h.sessionId, NtStatus.BAD_NETWORK_NAME, encrypted);
            return 0;
        }
        // A reserved tree id of 0 means none was available.
        int treeId = session.reserveTreeId();
        ServerTree tree = treeId == 0 ? null : new ServerTree(session, treeId, def, fs);
        if (tree == null || !session.addTree(treeId, tree)) {
            // The file system opened above is closed on this path, so a refused connect holds
            // nothing open.
            fs.close();
            sendError(h, session, h.sessionId, -1073741307 /* STATUS_INSUFF_SERVER_RESOURCES */, encrypted);
            return 0;
        }
        stats.treeConnected();

        Smb2TreeConnectResponse resp = new Smb2TreeConnectResponse();
        resp.shareType = tree.shareType();
        resp.shareFlags = tree.shareFlags();
        resp.capabilities = 0;
        resp.maximalAccess = tree.maximalAccess();
        sendResponse(resp, h, session.sessionId(), treeId, NtStatus.SUCCESS,
            signingKeyFor(session, h, false),
            encryptWith(session, tree, encrypted));
        LOG.debug("{0} connected to share {1} as tree {2}", peer, shareName, treeId);
        return treeId;
    }

    private void doTreeDisconnect(Smb2Header h, Buf b, ServerSession session, boolean encrypted)
            throws IOException {
        Smb2TreeDisconnectRequest req = new Smb2TreeDisconnectRequest();
        if (!decodeRequest(req, h, b, null)) {
            sendError(h, session, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
            return;
        }
        ServerTree tree = session.tree(h.treeId);
        if (tree == null) {
            sendError(h, session, h.sessionId, NtStatus.NETWORK_NAME_DELETED, encrypted);
            return;
        }
        // Pending requests on this tree end with NOTIFY_CLEANUP.
        completePending(session.sessionId(), h.treeId, NtStatus.NOTIFY_CLEANUP);
        // The protection of the answer is decided while the tree still exists.
        ServerSession enc = encryptWith(session, tree, encrypted);
        byte[] key = signingKeyFor(session, h, false);
        // The tree is removed only after its pending finals went out, because sendFinal looks the
        // tree up to decide whether to seal.
        session.removeTree(h.treeId);
        leases.sweepClosed();
        stats.treeDisconnected();
        sendResponse(new Smb2TreeDisconnectResponse(), h, session.sessionId(), h.treeId,
            NtStatus.SUCCESS, key, enc);
    }

    private void doLogoff(Smb2Header h, Buf b, ServerSession session, boolean encrypted) throws IOException {
        Smb2LogoffRequest req = new Smb2LogoffRequest();
        if (!decodeRequest(req, h, b, null)) {
            sendError(h, session, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
            return;
        }
        // Finals go out while the session is still in the map and established; once it is removed,
        // sendFinal drops them silently.
        completePending(session.sessionId(), -1, NtStatus.NOTIFY_CLEANUP);
        ServerSession enc = encryptWith(session, null, encrypted);
        byte[] key = signingKeyFor(session, h, false);
        sendResponse(new Smb2LogoffResponse(), h, session.sessionId(), 0, NtStatus.SUCCESS, key, enc);
        // The response is already queued with copies of the key and a reserved sealer, so closing
        // the session below does not change how it is sent.
        sessions.remove(session.sessionId());
        pendingAuth.remove(session.sessionId());
        setupLegs.remove(session.sessionId());
        session.close();
        leases.sweepClosed();
        stats.sessionClosed();
        LOG.debug("session 0x{0} on {1} logged off", Long.toHexString(session.sessionId()), peer);
    }

    // --- per-command file operations --------------------------------------------------------------

    private void dispatch(Smb2Header h, Buf b, byte[] plain, ServerSession session, boolean encrypted,
            Chain c) throws IOException {
        Smb2Request req = newRequest(h.command);
        if (req == null) {
            // An unknown command is answered, not treated as a protocol violation.
            sendError(h, session, h.sessionId, NtStatus.NOT_SUPPORTED, encrypted);
            return;
        }
        ServerTree tree = session.tree(h.treeId);
        // The tree is checked before the body is decoded, so a message on a missing tree is
        // answered NETWORK_NAME_DELETED even when its body is malformed.
        if (tree == null && requiresTree(h.command)) {
            sendError(h, session, h.sessionId, NtStatus.NETWORK_NAME_DELETED, encrypted);
            return;
        }
        if (!decodeRequest(req, h, b, plain)) {
            sendError(h, session, h.sessionId, NtStatus.INVALID_PARAMETER, encrypted);
            return;
        }
        if ((h.flags & Smb2Header.FLAGS_RELATED_OPERATIONS) != 0) {
            if (!resolveRelatedFileId(req, c)) {
                LOG.debug("a related {0} from {1} named the chain's FileId, but no CREATE in the chain produced one",
                    Smb2Command.name(h.command), peer);
                sendError(h, session, h.sessionId, NtStatus.FILE_CLOSED, encrypted);
                return;
            }
        }
        CommandHandler handler = server.handler(h.command);
        if (handler == null) {
            // ECHO is answered here when no handler is registered for it; it needs no tree.
            if (h.command == Smb2Command.ECHO) {
                sendResponse(new Smb2EchoResponse(), h, session.sessionId(), h.treeId, NtStatus.SUCCESS,
                    signingKeyFor(session, h, false),
                    encryptWith(session, tree, encrypted));
                return;
            }
            sendError(h, session, h.sessionId, NtStatus.NOT_SUPPORTED, encrypted);
            return;
        }

        ServerContext ctx = new ServerContext(this, session, tree);
        Smb2Response resp;
        try {
            resp = handler.handle(ctx, req);
        } catch (ProtocolViolation t) {
            // Reaches the receive loop, which drops the connection.
            throw t;
        } catch (Throwable t) {
            int status = StatusMapper.statusFor(t);
            // An Error is answered like any failure; the connection stays open.
            if (t instanceof Error) {
                LOG.error("handler for " + Smb2Command.name(h.command) + " from " + peer + " threw an Error", t);
            } else if (!(t instanceof SmbServerException)) {
                // An expected SmbServerException is not logged; anything else is.
                LOG.debug("{0} from {1} failed: {2}", Smb2Command.name(h.command), peer, String.valueOf(t));
            }
            sendError(h, session, h.sessionId, status, encrypted);
            return;
        }
        if (resp == null) {
            LOG.warn("the handler for {0} returned no response", Smb2Command.name(h.command));
            sendError(h, session, h.sessionId, -1073741823 /* STATUS_UNSUCCESSFUL */, encrypted);
            return;
        }
        if (resp == MiscHandlers.PENDING) {
            // This cast holds only while CHANGE_NOTIFY is the sole command whose handler returns
            // PENDING. Any other would throw ClassCastException, which reaches the receive loop
            // and drops the connection.
            goPending(h, session, tree, encrypted, c, (Smb2ChangeNotifyRequest) req);
            return;
        }

        if (h.command == Smb2Command.CLOSE && !pendingAsync.isEmpty()) {
            // A close may have ended the handle a CHANGE_NOTIFY was waiting on.
            completeClosedHandles();
        }
        if (h.command == Smb2Command.CLOSE) {
            leases.sweepClosed();
        }
        if (resp.header.status != NtStatus.SUCCESS) {
            stats.errorReturned();
        }
        // A successful CREATE provides the FileId that related messages later in the chain use.
        if (resp instanceof Smb2CreateResponse && NtStatus.isSuccess(resp.header.status)) {
            // Only a successful CREATE updates the chain's FileId; a failed one leaves the
            // previous value.
            c.fileId = ((Smb2CreateResponse) resp).fileId;
        }
        sendResponse(resp, h, session.sessionId(), h.treeId, resp.header.status,
            signingKeyFor(session, h, false),
            encryptWith(session, tree, encrypted));
    }

    /**
     * Replaces the all-ones FileId of a related request with the FileId the chain's CREATE
     * produced. Returns false when the request names the chained FileId but the chain has none.
     */
    static boolean resolveRelatedFileId(Smb2Request req, Chain c) {
        byte[] asked = fileIdOf(req);
        if (!isChainedFileId(asked)) {
            return true;
        }
        // The chain's FileId is cloned, so a handler changing the request's FileId cannot alter
        // it.
        if (c.fileId != null && c.fileId.length == 16) {
            setFileIdOf(req, c.fileId.clone());
            return true;
        }
        return false;
    }

    /** Whether {@code fileId} is the all-ones value naming the chain's FileId. */
    private static boolean isChainedFileId(byte[] fileId) {
        if (fileId == null || fileId.length != 16) {
            return false;
        }
        for (byte v : fileId) {
            if (v != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    private static byte[] fileIdOf(Smb2Request req) {
        switch (req.header.command) {
            case Smb2Command.CLOSE: return ((Smb2CloseRequest) req).fileId;
            case Smb2Command.FLUSH: return ((Smb2FlushRequest) req).fileId;
            case Smb2Command.READ: return ((Smb2ReadRequest) req).fileId;
            case Smb2Command.WRITE: return ((Smb2WriteRequest) req).fileId;
            case Smb2Command.LOCK: return ((Smb2LockRequest) req).fileId;
            case Smb2Command.IOCTL: return ((Smb2IoctlRequest) req).fileId;
            case Smb2Command.QUERY_DIRECTORY: return ((Smb2QueryDirectoryRequest) req).fileId;
            case Smb2Command.CHANGE_NOTIFY: return ((Smb2ChangeNotifyRequest) req).fileId;
            case Smb2Command.QUERY_INFO: return ((Smb2QueryInfoRequest) req).fileId;
            case Smb2Command.SET_INFO: return ((Smb2SetInfoRequest) req).fileId;
            case Smb2Command.OPLOCK_BREAK: return ((Smb2OplockBreakAcknowledgment) req).fileId;
            default:
                return null;
        }
    }

    private static void setFileIdOf(Smb2Request req, byte[] fileId) {
        switch (req.header.command) {
            case Smb2Command.CLOSE: ((Smb2CloseRequest) req).fileId = fileId; break;
            case Smb2Command.FLUSH: ((Smb2FlushRequest) req).fileId = fileId; break;
            case Smb2Command.READ: ((Smb2ReadRequest) req).fileId = fileId; break;
            case Smb2Command.WRITE: ((Smb2WriteRequest) req).fileId = fileId; break;
            case Smb2Command.LOCK: ((Smb2LockRequest) req).fileId = fileId; break;
            case Smb2Command.IOCTL: ((Smb2IoctlRequest) req).fileId = fileId; break;
            case Smb2Command.QUERY_DIRECTORY: ((Smb2QueryDirectoryRequest) req).fileId = fileId; break;
            case Smb2Command.CHANGE_NOTIFY: ((Smb2ChangeNotifyRequest) req).fileId = fileId; break;
            case Smb2Command.QUERY_INFO: ((Smb2QueryInfoRequest) req).fileId = fileId; break;
            case Smb2Command.SET_INFO: ((Smb2SetInfoRequest) req).fileId = fileId; break;
            case Smb2Command.OPLOCK_BREAK: ((Smb2OplockBreakAcknowledgment) req).fileId = fileId; break;
            default:
                break;
        }
    }

    private static boolean requiresTree(int command) {
        return command != Smb2Command.ECHO;
    }

    private static Smb2Request newRequest(int command) {
        switch (command) {
            case Smb2Command.NEGOTIATE: return new Smb2NegotiateRequest();
            case Smb2Command.SESSION_SETUP: return new Smb2SessionSetupRequest();
            case Smb2Command.LOGOFF: return new Smb2LogoffRequest();
            case Smb2Command.TREE_CONNECT: return new Smb2TreeConnectRequest();
            case Smb2Command.TREE_DISCONNECT: return new Smb2TreeDisconnectRequest();
            case Smb2Command.CREATE: return new Smb2CreateRequest();
            case Smb2Command.CLOSE: return new Smb2CloseRequest();
            case Smb2Command.FLUSH: return new Smb2FlushRequest();
            case Smb2Command.READ: return new Smb2ReadRequest();
            case Smb2Command.WRITE: return new Smb2WriteRequest();
            case Smb2Command.LOCK: return new Smb2LockRequest();
            case Smb2Command.IOCTL: return new Smb2IoctlRequest();
            case Smb2Command.CANCEL: return new Smb2CancelRequest();
            case Smb2Command.ECHO: return new Smb2EchoRequest();
            case Smb2Command.QUERY_DIRECTORY: return new Smb2QueryDirectoryRequest();
            case Smb2Command.CHANGE_NOTIFY: return new Smb2ChangeNotifyRequest();
            case Smb2Command.QUERY_INFO: return new Smb2QueryInfoRequest();
            case Smb2Command.SET_INFO: return new Smb2SetInfoRequest();
            case Smb2Command.OPLOCK_BREAK: return new Smb2OplockBreakAcknowledgment();
            default:
                return null;
        }
    }

    /**
     * Installs the raw PDU bytes and the parsed header into a fresh message and decodes its body.
     * Returns false on a malformed body — the caller answers with INVALID_PARAMETER.
     */
    private boolean decodeRequest(Smb2Request req, Smb2Header h, Buf b, byte[] plain) {
        copyHeader(h, req.header);
        // plain may be null for TREE_DISCONNECT and LOGOFF, whose handlers do not read raw bytes.
        req.raw = plain;
        try {
            // The header was already decoded, so body decoding starts just past it.
            b.position(Smb2Header.HEADER_SIZE);
            req.decodeBody(b);
            return true;
        } catch (RuntimeException e) {
            LOG.debug("malformed {0} from {1}: {2}", Smb2Command.name(h.command), peer, String.valueOf(e));
            return false;
        }
    }

    // --- framing: protection checks, responses, encryption ----------------------------------------

    /**
     * The protection gate for one request: a plaintext message on a session or tree that requires
     * encryption is refused with ACCESS_DENIED, a signed message must verify, and on a
     * signing-required session an unsigned message is refused with ACCESS_DENIED. Returns false
     * when the message was answered and must not be dispatched.
     *
     * @throws ProtocolViolation when a signature does not verify
     */
    private boolean checkProtection(Smb2Header h, ServerSession session, byte[] plain, boolean encrypted)
            throws IOException {
        ServerTree tree = session.tree(h.treeId);
        boolean mustEncrypt = session.encryptData() || (tree != null && tree.encryptionRequired());
        if (mustEncrypt && !encrypted) {
            LOG.debug("plaintext {0} from {1} on a session or tree that requires encryption",
                Smb2Command.name(h.command), peer);
            sendError(h, session, h.sessionId, NtStatus.ACCESS_DENIED, encrypted);
            return false;
        }
        if (encrypted) {
            // Sealed by the transform; there is no signature to verify.
            return true;
        }
        byte[] key = session.signingKey();
        // On a signing-required session an unsigned message is answered ACCESS_DENIED, while a bad
        // signature drops the connection.
        if (session.signingRequired()) {
            if (h.isSigned() && key != null) {
                if (!Smb2Signing.verify(dialect, key, plain, 0, plain.length)) {
                    stats.signatureFailed();
                    throw new ProtocolViolation("signature mismatch on a required-signed "
                        + Smb2Command.name(h.command) + " (message id " + h.messageId + ")");
                }
                stats.requestSigned();
            } else {
                LOG.debug("unsigned {0} from {1} on a session that requires signing",
                    Smb2Command.name(h.command), peer);
                sendError(h, session, h.sessionId, NtStatus.ACCESS_DENIED, encrypted);
                return false;
            }
        } else if (h.isSigned() && key != null) {
            if (!Smb2Signing.verify(dialect, key, plain, 0, plain.length)) {
                stats.signatureFailed();
                throw new ProtocolViolation("signature mismatch on a signed "
                    + Smb2Command.name(h.command) + " (message id " + h.messageId + ")");
            }
            stats.requestSigned();
        }
        return true;
    }

    /**
     * The signing key to send a response under, or null when it goes out unsigned: responses are
     * signed when the configuration allows it and the session requires signing, the request was
     * signed, or {@code force} is set.
     */
    private byte[] signingKeyFor(ServerSession session, Smb2Header req, boolean force) {
        if (session == null) {
            return null;
        }
        byte[] key = session.signingKey();
        if (key == null) {
            return null;
        }
        if (!config.signResponses()) {
            return null;
        }
        // Example: with response signing enabled and a keyed session, an unsigned request on a
        // session that does not require signing gets an unsigned answer.
        return !force && !session.signingRequired() && !req.isSigned() ? null : key;
    }

    /** The session to encrypt a response with, or null when it goes out plain. */
    private ServerSession encryptWith(ServerSession session, ServerTree tree, boolean requestEncrypted) {
        if (session == null || !session.canEncrypt()) {
            return null;
        }
        boolean required = session.encryptData() || (tree != null && tree.encryptionRequired());
        if (!required && !requestEncrypted) {
            return null;
        }
        return session;
    }

    /**
     * Builds a response from the request it answers and appends it, with its signing key and
     * sealing material, to the current chain; the chain is sent when the frame is flushed.
     *
     * @return the encoded response (unsigned), so a caller can hash it into a preauth chain
     */
    private byte[] sendResponse(Smb2Response resp, Smb2Header req, long sessionId,
            int treeId, int status, byte[] signingKey, ServerSession encryptWith) throws IOException {
        return sendResponse(resp, req, sessionId, treeId, status, signingKey, encryptWith,
            0 /* no async id */, grantCredits(req.credits));
    }

    private byte[] sendResponse(Smb2Response resp, Smb2Header req, long sessionId,
            int treeId, int status, byte[] signingKey, ServerSession encryptWith,
            long asyncId, int credits) throws IOException {
        byte[] pdu = encodeResponse(resp, req, sessionId, treeId, status, asyncId, credits,
            encryptWith != null);
        // Every response is built while a frame is served, and begin() must have bound a chain to
        // this thread; sendFinal and sendLeaseBreak bypass the chain.
        Chain c = chain.get();
        if (c == null) {
            throw new IllegalStateException("a response was built outside a received PDU");
        }

        // Signing and sealing material is copied now, so later changes to the session do not
        // affect responses already queued.
        c.add(pdu, signingKey == null ? null : signingKey.clone(), sealerFor(encryptWith), status);
        return pdu;
    }

    private byte[] encodeResponse(Smb2Response resp, Smb2Header req, long sessionId,
            int treeId, int status, long asyncId, int credits, boolean encrypted) {
        Smb2Header h = resp.header;
        h.command = req.command;
        h.messageId = req.messageId;
        h.creditCharge = req.creditCharge;
        h.credits = credits;
        h.flags = Smb2Header.FLAGS_SERVER_TO_REDIR
            | (asyncId != 0 ? Smb2Header.FLAGS_ASYNC_COMMAND : 0);
        h.nextCommand = 0;
        h.status = status;
        h.sessionId = sessionId;
        h.treeId = asyncId != 0 ? 0 : treeId;   // an async message carries no tree id
        h.asyncId = asyncId;
        // The signature is zeroed because signing at send time computes it over a zeroed Signature
        // field.
        Arrays.fill(h.signature, (byte) 0);

        Buf b = resp.encode();
        byte[] pdu = Arrays.copyOf(b.array(), b.limit());

        return pdu;
    }

    /**
     * Parks a {@code CHANGE_NOTIFY} that could not finish: sends the interim
     * {@code STATUS_PENDING} response under a fresh {@code AsyncId} and records the operation so
     * {@link #completeAsync} can send its final answer later.
     */
    private void goPending(Smb2Header h, ServerSession session, ServerTree tree,
            boolean encrypted, Chain c, Smb2ChangeNotifyRequest req) throws IOException {
        // Only the last message of a chain may go asynchronous.
        if (!c.last) {
            // A non-final message cannot park, because its response must sit inside this frame's
            // chain; it is answered CANCELLED.
            sendError(h, session, h.sessionId, NtStatus.CANCELLED, encrypted);
            return;
        }
        // Bounds parked requests per connection; the table's size may run slightly past the limit
        // under concurrent callers.
        if (pendingAsync.size() >= MAX_PENDING_ASYNC) {
            LOG.debug("{0} already has {1} pending requests; refusing another CHANGE_NOTIFY",
                peer, pendingAsync.size());
            sendError(h, session, h.sessionId, -1073741307 /* STATUS_INSUFF_SERVER_RESOURCES */, encrypted);
            return;
        }
        OpenHandle handle = session.handles().get(req.fileId);
        if (handle == null) {
            sendError(h, session, h.sessionId, NtStatus.FILE_CLOSED, encrypted);
            return;
        }
        // A copy of the request header; the final answer is built from it.
        Smb2Header kept = new Smb2Header(h.command);
        copyHeader(h, kept);
        long asyncId = nextAsyncId.getAndIncrement();
        AsyncOp op = new AsyncOp(asyncId, kept, session.sessionId(), h.treeId, handle, encrypted,
            (req.flags & Smb2ChangeNotifyRequest.FLAG_WATCH_TREE) != 0);
        // The op goes into the table before the interim is queued. A completion racing ahead
        // therefore finds it and parks its status until serveFrame flushes.
        c.async.add(op);
        pendingAsync.put(asyncId, op);
        sendResponse(new Smb2ErrorResponse(h.command), h, session.sessionId(), h.treeId,
            259 /* STATUS_PENDING */, signingKeyFor(session, h, false),
            encryptWith(session, tree, encrypted), asyncId, grantCredits(h.credits));
    }

    /**
     * Completes a parked operation with {@code status}. Only the caller that removes it from the
     * pending table answers it; if its interim has not been sent yet, the final is deferred to the
     * thread that sends the interim.
     */
    private void completeAsync(AsyncOp op, int status) throws IOException {
        // Removing the entry claims the operation. Of concurrent completers (CANCEL, notify,
        // close, tree disconnect, logoff) only the one whose remove returns the op answers it; the
        // rest return here.
        if (pendingAsync.remove(op.asyncId) == null) {
            return;
        }
        // Pairs with serveFrame. If the frame carrying the interim has not been flushed yet, the
        // status is parked for that thread to send.
        synchronized (op) {
            if (!op.interimSent) {
                op.deferredStatus = status;
                return;
            }
        }
        sendFinal(op, status);
    }

    /** Sends the final answer of a parked operation, unless its session or the connection is gone. */
    private void sendFinal(AsyncOp op, int status) throws IOException {
        // The session must still exist and be established, and the connection open; otherwise the
        // final is dropped without an answer.
        ServerSession session = sessions.get(op.sessionId);
        if (session == null || !session.isEstablished() || closed.get()) {
            return;
        }
        ServerTree tree = session.tree(op.treeId);
        // The final is signed and sealed under the rules in force now, with the same tree and
        // encryption choice the interim used.
        byte[] key = signingKeyFor(session, op.request, false);
        ServerSession enc = encryptWith(session, tree, op.encrypted);
        byte[] pdu = encodeResponse(new Smb2ErrorResponse(op.request.command), op.request,
            op.sessionId, op.treeId, status, op.asyncId, 0, enc != null);
        synchronized (sendLock) {
            Sealer sealer = sealerFor(enc);
            List<Pending> one = Collections.singletonList(
                new Pending(pdu, key == null ? null : key.clone(), sealer));
            sendFrame(one, 0, 1, sealer);
        }
    }

    /**
     * Records, for every pending watch on {@code share}, its directory and the earliest time a
     * watch on it began.
     */
    public void watchedDirectories(String share, Map<String, Long> into) {
        for (AsyncOp op : pendingAsync.values()) {
            if (!onShare(op, share)) {
                continue;
            }
            Long had = into.get(op.handle.path());
            // Keeps the earliest start per directory. Example: watches on one path started at 1000
            // and 900 record 900.
            if (had != null && had <= op.startedAt) {
                continue;
            }
            into.put(op.handle.path(), op.startedAt);
        }
    }

    /**
     * Completes every pending watch on {@code share} that covers {@code path} with
     * {@code STATUS_NOTIFY_ENUM_DIR}.
     *
     * @return the number of watches completed
     */
    public int notifyChanged(String share, String path) {
        int n = 0;
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            if (!onShare(op, share) || !covers(op, path)) {
                continue;
            }
            try {
                completeAsync(op, 268 /* STATUS_NOTIFY_ENUM_DIR */);
                n++;
            } catch (IOException e) {
                LOG.debug("connection from {0} failed while answering a watch: {1}", peer, String.valueOf(e));
                close();
                break;
            }
        }
        return n;
    }

    LeaseTable leases() {
        return leases;
    }

    /**
     * Breaks the leases on {@code path} of {@code share} other than the one keyed
     * {@code exceptKey} and sends their break notifications.
     *
     * @return the number of leases broken
     */
    int breakLeases(String share, String path, byte[] exceptKey) {
        List<LeaseTable.Snapshot> broken = leases.breakOthers(share, path, exceptKey);
        for (LeaseTable.Snapshot s : broken) {
            try {
                sendLeaseBreak(s);
            } catch (IOException e) {
                LOG.debug("connection from {0} failed while breaking a lease: {1}", peer, String.valueOf(e));
                close();
                break;
            }
        }
        return broken.size();
    }

    public int breakLeases(String share, String path) {
        return breakLeases(share, path, null);
    }

    /** Sends an unsolicited lease break notification, unsigned and in the clear. */
    private void sendLeaseBreak(LeaseTable.Snapshot s) throws IOException {
        // 64 header bytes plus a 44-byte break body (2 + 2 + 4 + 16 + 5 × 4) make 108.
        Buf b = new Buf(108);
        Smb2Header h = new Smb2Header(Smb2Command.OPLOCK_BREAK);
        h.flags = Smb2Header.FLAGS_SERVER_TO_REDIR;
        // The all-ones MessageId marks the break as unsolicited; serveMessage refuses it from
        // clients, so it can never collide with a request.
        h.messageId = RESERVED_MESSAGE_ID;
        h.sessionId = 0;
        h.treeId = 0;
        h.credits = 0;
        h.encode(b);
        b.writeShort(44);                       // StructureSize
        b.writeShort(LeaseTable.newEpoch(s));   // NewEpoch
        b.writeInt(0);                          // Flags
        b.writeBytes(s.key);                    // LeaseKey
        b.writeInt(s.state);                    // CurrentLeaseState
        b.writeInt(0);                          // NewLeaseState
        b.writeInt(0);                          // BreakReason
        b.writeInt(0);                          // AccessMaskHint
        b.writeInt(0);                          // ShareMaskHint
        byte[] pdu = Arrays.copyOf(b.array(), b.limit());
        synchronized (sendLock) {
            sendFrame(Collections.singletonList(new Pending(pdu, null, null)), 0, 1, null);
        }
    }

    /** Whether the tree of {@code op} is a connection to {@code share}. */
    private boolean onShare(AsyncOp op, String share) {
        ServerSession s = sessions.get(op.sessionId);
        ServerTree t = s == null ? null : s.tree(op.treeId);
        return t != null && t.shareName().equalsIgnoreCase(share);
    }

    /** Whether a change of {@code path} concerns the directory watched by {@code op}. */
    private static boolean covers(AsyncOp op, String path) {
        String watched = op.handle.path();
        if (watched.equalsIgnoreCase(path)) {
            return true;
        }
        if (!op.watchTree) {
            return false;
        }
        // Subtree match at a path-separator boundary, case-insensitive. Example: a watch on "docs"
        // covers "docs\a\b" but not "docsx"; an empty watched path, the share root, covers every
        // path.
        return watched.isEmpty() || path.regionMatches(true, 0, watched + "\\", 0, watched.length() + 1);
    }

    /** Completes the pending operations of a session, or of one of its trees ({@code treeId != -1}). */
    private void completePending(long sessionId, int treeId, int status) throws IOException {
        // Iterates a copy because completeAsync removes entries from the live table.
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            // A treeId of -1 selects every tree of the session.
            if (op.sessionId != sessionId || (treeId != -1 && op.treeId != treeId)) {
                continue;
            }
            completeAsync(op, status);
        }
    }

    /** Completes the pending operations whose handle has been closed. */
    private void completeClosedHandles() throws IOException {
        for (AsyncOp op : new ArrayList<>(pendingAsync.values())) {
            if (op.handle.isClosed()) {
                completeAsync(op, NtStatus.NOTIFY_CLEANUP);
            }
        }
    }

    /**
     * Cancels a pending operation, addressed by {@code AsyncId} or by the {@code MessageId} of its
     * request. CANCEL itself is never answered; the cancelled operation gets its final answer.
     */
    private void doCancel(Smb2Header h, byte[] message, boolean encrypted) throws IOException {
        if (pendingAsync.isEmpty()) {
            return;
        }
        AsyncOp op = null;
        if (h.isAsync()) {
            op = pendingAsync.get(h.asyncId);
        } else {
            // A synchronous CANCEL names the request by MessageId; the first parked op with that
            // MessageId is taken.
            for (AsyncOp o : pendingAsync.values()) {
                if (o.request.messageId == h.messageId) {
                    op = o;
                    break;
                }
            }
        }
        // An operation is only cancellable from the session that started it. A mismatched or
        // unknown target is ignored, and CANCEL is never answered.
        if (op == null || op.sessionId != h.sessionId) {
            return;
        }
        ServerSession session = session(h.sessionId);
        if (session == null || !session.isEstablished()) {
            return;
        }
        // The CANCEL itself must pass the session's protection rules before it may end an operation.
        if (!encrypted) {
            ServerTree tree = session.tree(op.treeId);
            if (session.encryptData() || (tree != null && tree.encryptionRequired())) {
                LOG.debug("dropping a plaintext CANCEL from {0} on an encrypted session", peer);
                return;
            }
            byte[] key = session.signingKey();
            // A signed CANCEL must verify, and a bad signature ends the connection just as it does
            // for other commands.
            if (h.isSigned() && key != null) {
                if (!Smb2Signing.verify(dialect, key, message, 0, message.length)) {
                    stats.signatureFailed();
                    throw new ProtocolViolation(
                        "signature mismatch on a CANCEL (message id " + h.messageId + ")");
                }
                stats.requestSigned();
            }
        }
        completeAsync(op, NtStatus.CANCELLED);
    }

    /** One pending asynchronous request, kept with its original request header for the final answer. */
    private static final class AsyncOp {
        final long asyncId;
        /** Copy of the request header; the final answer is built from it. */
        final Smb2Header request;
        final long sessionId;
        final int treeId;
        final OpenHandle handle;
        final boolean encrypted;
        /** Whether the request asked for changes in the whole subtree. */
        final boolean watchTree;
        /** Wall-clock ms the request went pending. */
        final long startedAt = System.currentTimeMillis();
        /** Set once the interim response has been sent. */
        boolean interimSent;
        /** A final status that arrived before the interim was sent; 0 when none. */
        int deferredStatus;

        AsyncOp(long asyncId, Smb2Header request, long sessionId, int treeId, OpenHandle handle,
                boolean encrypted, boolean watchTree) {
            this.asyncId = asyncId;
            this.request = request;
            this.sessionId = sessionId;
            this.treeId = treeId;
            this.handle = handle;
            this.encrypted = encrypted;
            this.watchTree = watchTree;
        }
    }

    // --- the response chain and its flush -------------------------------------------------------

    /**
     * Writes a chain of responses to the transport. Consecutive responses with the same sealing
     * context share one frame; a change of context starts a new frame.
     */
    private void flush(Chain c) throws IOException {
        final List<Pending> all = c.responses;
        synchronized (sendLock) {
            for (int from = 0; from < all.size();) {
                // A frame is sealed with the Sealer of its first response, and later ones join it
                // only when sameSeal matches. Example: responses sealed for S1, S1, then plain go
                // out as two frames.
                final Sealer enc = all.get(from).sealer;
                int to = from + 1;
                while (to < all.size() && sameSeal(enc, all.get(to).sealer)) {
                    to++;
                }
                sendFrame(all, from, to, enc);
                from = to;
            }
        }
    }

    /**
     * Two sealers match when they seal for the same session; two plain responses match each other;
     * plain and sealed never share a frame.
     */
    private static boolean sameSeal(Sealer a, Sealer b) {
        if (a != null && b != null) {
            return a.sessionId == b.sessionId;
        }
        return a == b;
    }

    /**
     * Frames and sends responses {@code [from, to)} under one sealing context (null = plaintext)
     * as one transport frame: each non-final PDU padded to an 8-byte multiple with
     * {@code NextCommand} linking it to the next, each segment signed independently.
     */
    private void sendFrame(List<Pending> all, int from, int to, Sealer enc) throws IOException {
        // Frame size: non-final responses round up to 8 and the last keeps its own length.
        // Example: responses of 89 and 70 bytes make a 96 + 70 = 166-byte frame.
        int total = 0;
        for (int i = from; i < to; i++) {
            total += (i == to - 1) ? all.get(i).pdu.length : align8(all.get(i).pdu.length);
        }
        byte[] frame = new byte[total];
        int off = 0;
        for (int i = from; i < to; i++) {
            Pending p = all.get(i);
            boolean last = i == to - 1;
            int span = last ? p.pdu.length : align8(p.pdu.length);
            System.arraycopy(p.pdu, 0, frame, off, p.pdu.length);
            // NextCommand is written into the frame before the segment is signed, because the
            // signature covers the header. Writing it after signing would break every non-final
            // signature.
            writeIntLe(frame, off + NEXT_COMMAND_OFFSET, last ? 0 : span);
            if (p.signingKey != null) {
                // Each segment is signed over its padded span, padding included. Example: an
                // 89-byte response in front of another is signed over 96 bytes, and its
                // NextCommand reads 96.
                Smb2Signing.sign(dialect, p.signingKey, frame, off, span);
            }
            off += span;
        }
        if (trace.packets()) {
            // The frame as it is before sealing.
            trace.packet(true, frame, 0, total, null, enc != null);
        }
        if (enc != null) {
            byte[] wrapped = encrypt(enc, frame, total);
            transport.send(wrapped, 0, wrapped.length);
            stats.bytesSent(wrapped.length);
            stats.responseEncrypted();
        } else {
            transport.send(frame, 0, total);
            stats.bytesSent(total);
        }
    }

    private static int align8(int n) {
        // Rounds up to a multiple of 8. Example: 89 becomes 96 and 96 stays 96.
        return (n + 7) & ~7;
    }

    private static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xFF)
            | ((b[off + 1] & 0xFF) << 8)
            | ((b[off + 2] & 0xFF) << 16)
            | ((b[off + 3] & 0xFF) << 24);
    }

    private static void writeIntLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    private void sendError(Smb2Header req, ServerSession session, long sessionId, int status,
            boolean requestEncrypted) throws IOException {
        stats.errorReturned();
        Smb2ErrorResponse err = new Smb2ErrorResponse(req.command);

        byte[] key = null;
        ServerSession enc = null;
        // Errors outside an established session, and those of isUnprotectedStatus, go out
        // unsigned and in the clear.
        if (session != null && session.isEstablished() && !isUnprotectedStatus(status)) {
            ServerTree tree = session.tree(req.treeId);
            // A sealed error carries no signing key; the transform's tag protects it.
            enc = encryptWith(session, tree, requestEncrypted);
            if (enc == null) {
                key = signingKeyFor(session, req, false);
            }
        }
        sendResponse(err, req, sessionId, req.treeId, status, key, enc);
    }

    /** Statuses that are sent unsigned and unencrypted even on an established session. */
    private static boolean isUnprotectedStatus(int status) {
        return status == NtStatus.USER_SESSION_DELETED
            || status == NtStatus.NETWORK_NAME_DELETED
            || status == -1073740964 /* STATUS_NETWORK_SESSION_EXPIRED */;
    }

    // --- credit accounting ------------------------------------------------------------------------

    /**
     * Grants the credits the client asked for, capped at {@link SmbServerConfig#creditCeiling()}
     * and never below 1.
     */
    private int grantCredits(int requested) {
        int want = requested <= 0 ? 1 : requested;
        // Example: a request for 0 credits grants 1; a request for 500 with a ceiling of 128
        // grants 128; a ceiling below 1 still grants 1.
        return Math.max(1, Math.min(want, config.creditCeiling()));
    }

    // --- small helpers ----------------------------------------------------------------------------

    private static void copyHeader(Smb2Header from, Smb2Header to) {
        to.creditCharge = from.creditCharge;
        to.status = from.status;
        to.command = from.command;
        to.credits = from.credits;
        to.flags = from.flags;
        to.nextCommand = from.nextCommand;
        to.messageId = from.messageId;
        to.asyncId = from.asyncId;
        to.treeId = from.treeId;
        to.sessionId = from.sessionId;
        to.signature = from.signature;
    }

    /** Decrypts a PDU carrying a transform header and returns the plaintext SMB2 message(s). */
    private byte[] decrypt(byte[] pdu) throws IOException {
        // 52 bytes is the transform header alone; anything shorter cannot hold one.
        if (pdu.length < Smb2TransformHeader.SIZE) {
            throw new ProtocolViolation("truncated transform header of " + pdu.length + " bytes");
        }
        Smb2TransformHeader th;
        try {
            th = Smb2TransformHeader.decode(new Buf(pdu));
        } catch (RuntimeException e) {
            throw new ProtocolViolation("undecodable transform header: " + e.getMessage());
        }
        // Only Flags 1, encrypted, is accepted; every other value drops the connection.
        if (th.flags != 1) {
            throw new ProtocolViolation(String.format(
                "transform header with Flags 0x%04X; only 0x0001 (encrypted) is defined", th.flags));
        }
        ServerSession st = session(th.sessionId);
        if (st == null) {
            throw new ProtocolViolation("encrypted PDU for session 0x" + Long.toHexString(th.sessionId)
                + ", which does not exist here");
        }
        if (!st.canEncrypt()) {
            throw new ProtocolViolation("encrypted PDU for session 0x" + Long.toHexString(th.sessionId)
                + ", which negotiated no cipher");
        }
        int cipherTextLength = pdu.length - Smb2TransformHeader.SIZE;
        // OriginalMessageSize must equal the bytes after the header exactly, so no trailing data
        // can ride along unauthenticated.
        if (th.originalMessageSize != cipherTextLength) {
            throw new ProtocolViolation("transform header declares an OriginalMessageSize of "
                + th.originalMessageSize + " for " + cipherTextLength + " bytes of ciphertext");
        }
        AeadCipher cipher = st.cipher();
        // The authenticated data is the transform header from the Nonce field on.
        byte[] aad = Arrays.copyOfRange(pdu, 20, Smb2TransformHeader.SIZE);
        // The nonce is cut to the cipher's own length, matching how encrypt builds it.
        byte[] nonce = Arrays.copyOf(th.nonce, cipher.nonceLength());
        try {
            // A tag that fails to verify surfaces as GeneralSecurityException, which is counted as
            // a signature failure and ends the connection.
            return cipher.decrypt(st.inboundKey(), nonce, aad, pdu, Smb2TransformHeader.SIZE, cipherTextLength, th.signature);
        } catch (GeneralSecurityException e) {
            stats.signatureFailed();
            throw new ProtocolViolation("the authentication tag on an encrypted PDU did not verify");
        }
    }

    /** Seals {@code len} bytes of {@code plaintext} behind a transform header. */
    private byte[] encrypt(Sealer st, byte[] plaintext, int len) throws IOException {
        AeadCipher cipher = st.cipher;
        long counter = st.nonce;
        Smb2TransformHeader th = new Smb2TransformHeader();
        th.sessionId = st.sessionId;
        th.flags = 1;
        th.originalMessageSize = len;
        th.nonce = new byte[16];
        // The 16-byte Nonce field carries the 8-byte counter little-endian in its low bytes, with
        // the rest zero. Example: counter 0x0102 gives 02 01 00 00 .... Only nonceLength() bytes
        // of it feed the cipher.
        for (int i = 0; i < 8; i++) {
            th.nonce[i] = (byte) (counter >>> (8 * i));
        }
        // The output is the 52-byte transform header followed by ciphertext of the same length as
        // the plaintext.
        byte[] out = new byte[Smb2TransformHeader.SIZE + len];
        Buf hb = new Buf(Smb2TransformHeader.SIZE);
        th.encode(hb);
        System.arraycopy(hb.array(), 0, out, 0, Smb2TransformHeader.SIZE);
        // The AAD is bytes 20 to 52 of the encoded transform header. The tag lands at offset 4,
        // outside that range, so writing it after encryption leaves the AAD unchanged.
        byte[] aad = Arrays.copyOfRange(out, 20, Smb2TransformHeader.SIZE);
        byte[] nonce = Arrays.copyOf(th.nonce, cipher.nonceLength());
        byte[] tag = new byte[16];
        try {
            byte[] ciphertext = cipher.encrypt(st.key, nonce, aad, plaintext, 0, len, tag);
            System.arraycopy(ciphertext, 0, out, Smb2TransformHeader.SIZE, len);
        } catch (GeneralSecurityException e) {
            throw new IOException("failed to encrypt a response with " + cipher.name(), e);
        }
        // The tag goes into the Signature field of the transform header.
        System.arraycopy(tag, 0, out, 4, tag.length);
        return out;
    }

    @Override
    public String toString() {
        Smb2Dialect d = dialect;
        return "ServerConnection[" + peer + (d == null ? " unnegotiated" : " " + d)
            + " sessions=" + sessions.size() + (closed.get() ? " closed" : "") + "]";
    }

    /** Starts a new response chain bound to this thread. */
    private Chain begin() {
        Chain c = new Chain();
        chain.set(c);
        return c;
    }

    /**
     * The responses to one received frame, collected while it is served and sent when it is
     * flushed, together with the context its related messages run in.
     */
    static final class Chain {
        final List<Pending> responses = new ArrayList<>(4);
        long sessionId;
        int treeId;
        /** The FileId of the chain's last successful CREATE; null until one succeeds. */
        byte[] fileId;
        /** Status of the most recent response. */
        int lastStatus = NtStatus.SUCCESS;
        /** Bytes the chain's responses take, each padded to 8. */
        int responseBytes;
        /** Whether the message being served is the last of its frame. */
        boolean last = true;
        final List<AsyncOp> async = new ArrayList<>(1);

        void add(byte[] pdu, byte[] signingKey, Sealer sealer, int status) {
            responses.add(new Pending(pdu, signingKey, sealer));
            // Counts padded sizes, matching the span each response will take in a frame.
            responseBytes += align8(pdu.length);
            lastStatus = status;
        }
    }

    /** One response plus the signing and sealing material copied when it was built. */
    private static final class Pending {
        final byte[] pdu;
        final byte[] signingKey;   // null → emitted unsigned
        final Sealer sealer;       // null → emitted in the clear

        Pending(byte[] pdu, byte[] signingKey, Sealer sealer) {
            this.pdu = pdu;
            this.signingKey = signingKey;
            this.sealer = sealer;
        }
    }

    /** The cipher, key and nonce counter a response is sealed with, copied off the session. */
    private static final class Sealer {
        final long sessionId;
        final AeadCipher cipher;
        final byte[] key;
        final long nonce;

        Sealer(long sessionId, AeadCipher cipher, byte[] key, long nonce) {
            this.sessionId = sessionId;
            this.cipher = cipher;
            this.key = key;
            this.nonce = nonce;
        }
    }

    private static Sealer sealerFor(ServerSession st) {
        if (st == null) {
            return null;
        }
        AeadCipher cipher = st.cipher();
        byte[] key = st.outboundKey();
        if (cipher == null || key == null) {
            return null;
        }
        // The nonce is reserved from the session when the response is queued, and the key is
        // copied, so a later change to the session cannot alter a queued response.
        return new Sealer(st.sessionId(), cipher, key.clone(), st.nextNonce());
    }

    /** A protocol violation by the client; the connection is closed when one reaches the receive loop. */
    static final class ProtocolViolation extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolViolation(String message) {
            super(message);
        }
    }

    List<String> describeSessions() {
        final List<String> out = new ArrayList<String>();
        for (ServerSession s : sessions.values()) {
            out.add(s.toString());
        }
        return out;
    }

}
