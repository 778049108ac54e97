package net.sydavik.conn;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.frame.Frame;
import net.sydavik.frame.FrameType;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.packet.PacketNumberSpace;
import net.sydavik.packet.PacketProtection;
import net.sydavik.packet.PacketShape;
import net.sydavik.packet.PacketType;
import net.sydavik.recovery.AckTracker;
import net.sydavik.recovery.LossDetection;
import net.sydavik.recovery.Pacer;
import net.sydavik.recovery.SentPacket;
import net.sydavik.stream.FlowController;
import net.sydavik.stream.QuicStream;
import net.sydavik.stream.StreamId;
import net.sydavik.tls.CipherSuite;
import net.sydavik.tls.TlsEngine;
import net.sydavik.tls.TransportParameters;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * QUIC (RFC 9000) client and server logic.
 *
 * <p>This class performs no I/O itself: it consumes UDP payloads
 * ({@link #onDatagram}), produces datagrams to send ({@link #poll}) and
 * reports its next timer ({@link #nextTimeoutMs()} / {@link #onTimeout}).
 * Lost frames are kept in a per-space ordered queue that is drained before
 * new data is sent.
 *
 * <p>Coalesced Initial/Handshake/1-RTT packets are assembled up to the
 * configured datagram size; a datagram starting with an Initial packet is
 * padded to 1200 bytes. Until a server has validated the client's address it
 * sends at most three times the bytes it received (RFC 9000 §8). Flow control
 * covers the connection (MAX_DATA, MAX_STREAMS) and each stream. Streams are
 * reaped once both directions are fully closed, while stream-credit
 * accounting survives the reap.
 *
 * <p>A PATH_CHALLENGE is answered on the path it arrived on (RFC 9000 §8.2),
 * and a packet with non-probing frames from a new address starts probing that
 * path (RFC 9000 §9.1); the connection migrates once the probing path answers
 * a challenge.
 *
 * @see QuicServer
 */
public final class QuicConnection {

    /**
     * The surface the application (or server) sees.
     *
     * <p>{@link #onStreamReadable} fires when a stream has data, a FIN or an
     * error and its acceptor should drain it. {@link #onConnectionIdIssued}
     * fires for each fresh id this endpoint issues, so a server can route new
     * ids to the right connection state.
     */
    public interface Handler {
        void onStreamReadable(QuicStream stream);

        void onStreamOpened(QuicStream stream);

        void onHandshakeComplete();

        void onClosed(long errorCode, String reason);

        default void onConnectionIdIssued(ConnectionId id) {
        }

        /** Called when the active path migrates to {@code newPeerAddress}. */
        default void onPathMigrated(Object newPeerAddress) {
        }
    }

    /** A datagram to transmit and the peer address it must be sent to. */
    public record Outgoing(byte[] datagram, Object path) {
    }

    private final boolean isServer;
    private final QuicConfig config;
    private final Handler handler;
    private final SecureRandom random;
    private final KeyStore keys;
    private final TlsEngine tls;
    private final Pacer pacer;
    private final LossDetection recovery;
    private final Map<PacketNumberSpace, AckTracker> ackTrackers = new EnumMap<>(PacketNumberSpace.class);
    private final Map<PacketNumberSpace, Long> nextPacketNumber = new EnumMap<>(PacketNumberSpace.class);
    private final Map<PacketNumberSpace, Long> largestProcessed = new EnumMap<>(PacketNumberSpace.class);
    private ConnectionId localConnectionId;
    private ConnectionId peerConnectionId;
    /** The Destination Connection ID of the first Initial packet (RFC 9000 §7.3). */
    private final ConnectionId originalDestinationConnectionId;
    private TransportParameters peerParameters;
    private final FlowController sendFlow;
    private final FlowController receiveFlow;
    private final Map<Long, QuicStream> streams = new HashMap<>();
    /** Control frames waiting for the application space (MAX_*, HANDSHAKE_DONE, ...). */
    private final ArrayDeque<Frame> controlQueue = new ArrayDeque<>();
    /** A PATH_CHALLENGE response, answered from the path it arrived on. */
    private record PendingResponse(Frame.PathResponse frame, Object path) {
    }

    private final ArrayDeque<PendingResponse> pendingPathResponses = new ArrayDeque<>();
    /**
     * At most this many PATH_RESPONSE frames go in one probe packet.
     */
    private static final int RESPONSES_PER_PACKET = 100;
    /** Cap on queued path-response frames; excess is shed oldest first. */
    private static final int MAX_PENDING_RESPONSES = 512;
    private long nextLocalBidiStream;
    private long nextLocalUniStream;
    private long peerMaxStreamsBidi; // peer's limit on streams WE may open
    private long peerMaxStreamsUni;
    private long localMaxStreamsBidi; // limit we granted -- never shrinks
    private long localMaxStreamsUni;
    /**
     * Peer-opened streams reaped so far in each direction; each one returns one unit of stream
     * credit.
     */
    private long closedPeerBidi;
    private long closedPeerUni;
    private long retiredBytesRead;
    // Peer-opened stream ids below this index (and above it, individually) are
    // reaped; a frame for one is stale, or lost retransmission of a finished
    // stream, and must be ignored, not treated as illegal.
    private long reapedBidiBelow;
    private long reapedUniBelow;
    private final Set<Long> reapedBidiAbove = new HashSet<>();
    private final Set<Long> reapedUniAbove = new HashSet<>();
    private boolean peerConnectionIdConfirmed; // client adopted the server's source id
    private boolean handshakeComplete;
    private boolean handshakeConfirmed;
    private boolean closed;
    private boolean draining;
    private long closeErrorCode;
    private String closeReason = "";
    private boolean closeFrameQueued;
    private long lastActivityMs;
    private long idleTimeoutMs;
    private long bytesReceivedFromPeer;
    private long bytesSentToPeer;
    private boolean addressValidated; // false on a server until the client's address is validated
    // The path in use and a candidate path being validated.
    private PathState activePath;
    private PathState probingPath;
    // Connection ids this endpoint issued: sequence -> id (RFC 9000 §5.1.1).
    private final Map<Long, ConnectionId> issuedConnectionIds = new HashMap<>();
    private long nextConnectionIdSequence = 1; // sequence 0 is the handshake-era id
    // The peer's connection ids not yet retired: sequence -> id, the one in use included.
    private final Map<Long, ConnectionId> peerConnectionIds = new HashMap<>();
    private long peerConnectionIdSequence; // the sequence of peerConnectionId
    private long peerRetirePriorTo; // the highest retirePriorTo the peer has sent
    private boolean peerForbidsMigration;
    // The path the datagram being processed arrived on.
    private PathState datagramPath;

    /**
     * originalDestinationConnectionId derives the Initial secrets on both sides. A server also
     * advertises it in its transport parameters so the client can check it.
     */
    public QuicConnection(boolean isServer, QuicConfig config,
            ConnectionId source, ConnectionId initialDestination,
            ConnectionId originalDestinationConnectionId, Handler handler,
            SecureRandom random) {
        this.isServer = isServer;
        this.config = config;
        this.handler = handler;
        this.random = random;
        this.localConnectionId = source;
        this.peerConnectionId = initialDestination;
        this.originalDestinationConnectionId = originalDestinationConnectionId;

        keys = new KeyStore(isServer);
        // RFC 9001 §5.2: initial secrets are derived from the destination
        // connection id the first Initial packet carried.
        keys.installInitialKeys(originalDestinationConnectionId);
        recovery = new LossDetection(config.newCongestionControl(), new RecoveryListener());
        pacer = new Pacer(config.maxDatagramSize());
        for (PacketNumberSpace space : PacketNumberSpace.values()) {
            nextPacketNumber.put(space, 0L);
            // -1 means no packet has been processed in this space yet.
            largestProcessed.put(space, -1L);
            ackTrackers.put(space, new AckTracker(
                    space != PacketNumberSpace.APPLICATION, config.maxAckDelayMs()));
        }
        // The send limit starts at zero, so no stream data is sent before the peer's
        // initial_max_data arrives.
        sendFlow = new FlowController("connection send", 0L); // peer grants later
        receiveFlow = new FlowController("connection receive", config.initialMaxData());
        localMaxStreamsBidi = config.initialMaxStreamsBidi();
        localMaxStreamsUni = config.initialMaxStreamsUni();
        idleTimeoutMs = config.idleTimeoutMs();

        TransportParameters local = config.toTransportParameters()
                // Our own source connection id (RFC 9000 §18.2).
                .initialSourceConnectionId(source);
        if (isServer) {
            local.originalDestinationConnectionId(originalDestinationConnectionId);
        }
        if (isServer) {
            // RFC 9000 §8: the client's address is unvalidated until it proves
            // ownership; the server keeps a 3x anti-amplification budget until then.
            addressValidated = false;
        } else {
            addressValidated = true;
        }
        tls = new TlsEngine(isServer, config.tls(), local, new TlsHandler(), random);
    }

    /** Starts the client TLS handshake; call once, then exchange datagrams. */
    public void connect() throws QuicException {
        tls.startHandshake();
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    public boolean isClosed() {
        return closed;
    }

    public ConnectionId localConnectionId() {
        return localConnectionId;
    }

    public ConnectionId peerConnectionId() {
        return peerConnectionId;
    }

    public String negotiatedAlpn() {
        return tls.selectedAlpn();
    }

    /** Feeds a received UDP payload, assumed to come from the known peer address. */
    public void onDatagram(byte[] datagram, long nowMs) {
        // Without a known path, the first datagram's sender is recorded as DEFAULT_PATH, and later
        // datagrams from this overload match it.
        onDatagram(datagram, activePath == null ? DEFAULT_PATH : activePath.peerAddress(), nowMs);
    }

    private static final Object DEFAULT_PATH = new Object() {
        @Override
        public String toString() {
            return "default";
        }
    };

    private static final int MAX_DATAGRAMS_PER_POLL = 64;
    private long lastPollMs;
    private long lastCwndLogMs;
    private long lostPacketCount;
    private long sentPacketCount;

    /**
     * Feeds a received UDP payload together with the sender's address.
     *
     * <p>A packet from a new address goes to probing state (RFC 9000 §9.1) and
     * only migrates the path on a matching PATH_RESPONSE. The sender of a
     * PATH_CHALLENGE is answered on its own path (RFC 9000 §8.2).
     */
    public void onDatagram(byte[] datagram, Object sender, long nowMs) {
        if (closed) {
            return;
        }
        lastActivityMs = nowMs;
        // Every received byte counts toward the anti-amplification budget, including packets later
        // dropped for missing keys or a bad tag.
        bytesReceivedFromPeer += datagram.length;
        // The sender of the first datagram becomes the active path.
        if (activePath == null) {
            activePath = new PathState(sender, false);
        }
        PathState arrivedOn = pathFor(sender);
        arrivedOn.onBytesReceived(datagram.length);
        datagramPath = arrivedOn;
        // Short headers do not encode the destination connection id length, so the local id length
        // is needed to parse them.
        for (PacketShape shape : PacketShape.parseDatagram(datagram, config.localConnectionIdLength())) {
            try {
                processPacket(datagram, shape, nowMs);
            } catch (QuicException e) {
                // An illegal packet is connection-fatal; the rest of the
                // datagram is not processed.
                closeWithError(e.errorCode(), e.getMessage());
                return;
            }
        }
    }

    /** The known path a datagram from {@code sender} belongs to. */
    private PathState pathFor(Object sender) {
        if (activePath != null && activePath.peerAddress().equals(sender)) {
            return activePath;
        }

        if (probingPath != null && probingPath.peerAddress().equals(sender)) {
            return probingPath;
        }
        // A fresh path is not stored here. It is kept only if onPacketFromNewPath adopts it as the
        // probing path, so a datagram from some other address leaves no lasting state.
        return new PathState(sender, false); // a fresh, unvalidated path
    }

    /** A new peer address was seen with non-probing frames (RFC 9000 §9.1). */
    private void onPacketFromNewPath(PathState path, long nowMs) {
        // If the peer set disable_active_migration, packets from a new address never start
        // probing.
        if (peerForbidsMigration) {
            return;
        }
        // A repeated packet from the address already being probed keeps the existing challenge
        // state.
        if (probingPath != null && probingPath.peerAddress().equals(path.peerAddress())) {
            return;
        }
        probingPath = path;
        // A PATH_CHALLENGE probe is emitted from poll() in this unvalidated
        // state; migrate only when the peer proves address ownership.
    }

    /** Completes migration once the probing path is validated (RFC 9000 §9.3). */
    private void migrateTo(PathState path) {
        activePath = path;
        probingPath = null;
        // RTT and congestion state describe the old path (RFC 9000 §9.4), so recovery is reset
        // when the path changes.
        recovery.resetForPathChange();
        handler.onPathMigrated(path.peerAddress());
    }

    private void processPacket(byte[] datagram, PacketShape shape, long nowMs)
            throws QuicException {
        PacketType type = shape.type();
        if (type == PacketType.VERSION_NEGOTIATION || type == PacketType.RETRY) {
            // Not handled per connection.
            return;
        }

        EncryptionLevel level = shape.encryptionLevel();
        if (!isServer && !peerConnectionIdConfirmed && type.isLongHeader()) {
            // Adopt the server's chosen connection id; it is later checked
            // against the server's initial_source_connection_id.
            peerConnectionId = shape.sourceConnectionId();
            peerConnectionIdConfirmed = true;
        }

        PacketKeys readKeys = keys.readKeys(level);
        if (readKeys == null) {
            return; // keys for this space were already discarded
        }
        // 1-RTT packets remove header protection with the current keys and
        // pick the AEAD keys by the packet's key phase.
        PacketProtection.KeySelector selector = level == EncryptionLevel.ONE_RTT
                ? new PacketProtection.KeySelector() {
                    public PacketKeys headerProtectionKeys() {
                        return keys.readKeys(EncryptionLevel.ONE_RTT);
                    }
                    public PacketKeys aeadKeys(boolean phase) {
                        return keys.readKeysForPhase(phase);
                    }
                }
                : PacketProtection.KeySelector.of(readKeys);

        PacketProtection.Decrypted decrypted;
        try {
            // The largest packet number processed in this space is the reference for expanding the
            // truncated packet number (RFC 9000 §17.1). It starts at -1.
            decrypted = PacketProtection.unprotect(
                    datagram, shape, selector, largestProcessed.get(level.space()));
        } catch (PacketKeys.AeadBadTag e) {
            // RFC 9000 §12.2: a packet that fails authentication is silently
            // dropped, never connection-fatal.
            return;
        }
        if (level == EncryptionLevel.ONE_RTT) {
            if (decrypted.keyPhase() != keys.currentKeyPhase()) {
                // The peer moved to the next key phase.
                keys.onPeerKeyUpdate();
            } else {
                keys.onPacketReceivedInCurrentPhase();
            }
        }

        long packetNumber = decrypted.packetNumber();
        if (packetNumber > largestProcessed.get(level.space())) {
            largestProcessed.put(level.space(), packetNumber);
        }

        List<Frame> frames = Frame.readAll(decrypted.payload());
        // RFC 9000 §12.4: a packet with no frames is a PROTOCOL_VIOLATION.
        if (frames.isEmpty()) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                    "packet contains no frames");
        }
        // RFC 9000 §9.1: a packet with non-probing frames from a new address
        // starts probing that path; migration waits for PATH_RESPONSE.
        boolean newPath = datagramPath != null && activePath != null
                && !datagramPath.peerAddress().equals(activePath.peerAddress());
        // largestProcessed was raised just above, so this condition holds only for the
        // highest-numbered packet seen in the space. A reordered older packet from another address
        // does not start probing (RFC 9000 §9.3).
        if (newPath && level == EncryptionLevel.ONE_RTT
                && packetNumber >= largestProcessed.get(level.space())
                && containsNonProbing(frames)) {
            onPacketFromNewPath(datagramPath, nowMs);
        }
        boolean ackEliciting = false;
        for (Frame frame : frames) {
            // RFC 9000 §12.4: a packet may only contain frame types allowed at
            // its encryption level.
            if (!FrameType.isPermittedAt(frame.type(), level)) {
                throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                        FrameType.name(frame.type()) + " is not permitted at " + level);
            }
            if (frame.isAckEliciting()) {
                ackEliciting = true;
            }
            handleFrame(frame, level, nowMs);
        }
        // The packet is recorded for acknowledgement only after all its frames were handled. A
        // frame that throws closes the connection, and the packet is never acknowledged.
        ackTrackers.get(level.space()).onPacketReceived(packetNumber, ackEliciting, nowMs);
        if (isServer && level == EncryptionLevel.HANDSHAKE) {
            // The client decrypted a Handshake packet, so its address is valid.
            addressValidated = true;
        }
    }

    /** True iff the packet carries anything but probing frames. */
    private static boolean containsNonProbing(List<Frame> frames) {
        for (Frame frame : frames) {
            if (!(frame instanceof Frame.PathChallenge)
                    && !(frame instanceof Frame.PathResponse)
                    && !(frame instanceof Frame.NewConnectionId)
                    && !(frame instanceof Frame.Padding)) {
                return true;
            }
        }
        return false;
    }

    private void handleFrame(Frame frame, EncryptionLevel level, long nowMs)
            throws QuicException {
        if (frame instanceof Frame.Padding || frame instanceof Frame.Ping) {
            return;
        }
        if (frame instanceof Frame.Ack ack) {
            // ACK Delay is encoded in units of 2^exponent microseconds, so the shift restores
            // microseconds and dividing by 1000 gives whole milliseconds. With exponent 3, an
            // encoded 125 becomes 1000 µs, which is 1 ms. Sub-millisecond parts are truncated.
            long delayMs = (ack.ackDelay() << peerAckDelayExponent()) / 1000;
            recovery.onAckReceived(level.space(), ack.ranges(), delayMs, nowMs);
            return;
        }
        if (frame instanceof Frame.Crypto crypto) {
            tls.receiveCryptoData(level, crypto.offset(), crypto.data());
            return;
        }
        if (frame instanceof Frame.Stream stream) {
            handleStreamFrame(stream);
            return;
        }
        if (frame instanceof Frame.ResetStream reset) {
            QuicStream target = streamFor(reset.streamId(), true);
            if (target != null) {
                target.onResetStream(reset);
                handler.onStreamReadable(target);
            }
            return;
        }
        if (frame instanceof Frame.StopSending stop) {
            QuicStream target = streamFor(stop.streamId(), true);
            if (target != null) {
                Frame.ResetStream queuedReset = target.onStopSending(stop);
                if (queuedReset != null) {
                    controlQueue.addLast(queuedReset);
                }
                handler.onStreamReadable(target); // let the application see the stop
            }
            return;
        }
        if (frame instanceof Frame.MaxData maxData) {
            sendFlow.raiseLimit(maxData.maximumData());
            return;
        }
        if (frame instanceof Frame.MaxStreamData msd) {
            QuicStream target = streams.get(msd.streamId());
            if (target != null) {
                target.onMaxStreamData(msd.maximumStreamData());
            }
            return;
        }
        if (frame instanceof Frame.MaxStreams maxStreams) {
            if (maxStreams.bidirectional()) {
                peerMaxStreamsBidi = Math.max(peerMaxStreamsBidi, maxStreams.maximumStreams());
            } else {
                peerMaxStreamsUni = Math.max(peerMaxStreamsUni, maxStreams.maximumStreams());
            }
            return;
        }
        if (frame instanceof Frame.DataBlocked || frame instanceof Frame.StreamDataBlocked
                || frame instanceof Frame.StreamsBlocked) {
            // Informational; the peer is already answered by our MAX updates.
            return;
        }
        if (frame instanceof Frame.NewConnectionId newCid) {
            // Every known id below the highest retirePriorTo is retired once (RFC 9000 §5.1.2): a
            // retirePriorTo of 3 queues RETIRE_CONNECTION_ID for sequences 0, 1 and 2. An id in use
            // among them gives way to this frame's id.
            peerConnectionIds.putIfAbsent(peerConnectionIdSequence, peerConnectionId);
            peerConnectionIds.put(newCid.sequence(), newCid.connectionId());
            peerRetirePriorTo = Math.max(peerRetirePriorTo, newCid.retirePriorTo());
            for (Iterator<Long> it = peerConnectionIds.keySet().iterator(); it.hasNext();) {
                long sequence = it.next();
                if (sequence < peerRetirePriorTo) {
                    controlQueue.addLast(new Frame.RetireConnectionId(sequence));
                    it.remove();
                }
            }
            if (peerConnectionIdSequence < peerRetirePriorTo && peerConnectionIds.containsKey(newCid.sequence())) {
                peerConnectionIdSequence = newCid.sequence();
                peerConnectionId = newCid.connectionId();
            }
            return;
        }
        if (frame instanceof Frame.RetireConnectionId) {
            return;
        }
        if (frame instanceof Frame.PathChallenge challenge) {
            // If no datagram path is known, the response is later sent on the active path.
            pendingPathResponses.addLast(new PendingResponse(
                    new Frame.PathResponse(challenge.data()),
                    datagramPath == null ? null : datagramPath.peerAddress()));
            // The queue is capped at 512; once it is full, each new challenge drops the oldest
            // pending response.
            while (pendingPathResponses.size() > MAX_PENDING_RESPONSES) {
                pendingPathResponses.pollFirst(); // shed oldest, not newest
            }
            return;
        }
        if (frame instanceof Frame.PathResponse response) {
            // A response that validates the probing path completes migration. Any other response
            // goes to the active path's own challenge state.
            if (probingPath != null && probingPath.onPathResponse(response.data())) {
                migrateTo(probingPath);
            } else if (activePath != null) {
                activePath.onPathResponse(response.data());
            }
            return;
        }
        if (frame instanceof Frame.NewToken) {
            return; // tokens are not stored
        }
        if (frame instanceof Frame.HandshakeDone) {
            if (isServer) {
                // RFC 9000 §19.20: only servers may send HANDSHAKE_DONE, so a
                // server receiving one closes with PROTOCOL_VIOLATION.
                throw new QuicException(TransportError.PROTOCOL_VIOLATION,
                        "a client must not send HANDSHAKE_DONE");
            }
            confirmHandshake();
            return;
        }
        if (frame instanceof Frame.ConnectionClose close) {
            draining = true;
            closed = true;
            handler.onClosed(close.errorCode(), close.reasonPhrase());
            return;
        }
        if (frame instanceof Frame.Datagram) {
            return; // DATAGRAM frames are ignored
        }
    }

    private void handleStreamFrame(Frame.Stream frame) throws QuicException {
        QuicStream stream = streamFor(frame.streamId(), true);
        if (stream == null) {
            return; // stale frame for a finished or peer-closed stream
        }
        stream.onStreamFrame(frame, receiveFlow);
        handler.onStreamReadable(stream);
    }

    /**
     * Finds a stream, creating peer-initiated ones as needed.
     *
     * @return the stream, or {@code null} for a stream that was already reaped,
     *     or for an unknown peer stream when {@code peerMayOpen} is false
     */
    private QuicStream streamFor(long streamId, boolean peerMayOpen) throws QuicException {
        QuicStream existing = streams.get(streamId);
        if (existing != null) {
            return existing;
        }
        boolean locallyInitiated = StreamId.isLocallyInitiated(streamId, isServer);
        if (locallyInitiated) {
            long allocated = StreamId.isUnidirectional(streamId)
                    ? nextLocalUniStream : nextLocalBidiStream;
            // A locally initiated id at or past the next unallocated index names a stream this
            // endpoint never opened. Below that index the stream existed and was reaped, so the
            // frame is ignored.
            if (StreamId.index(streamId) >= allocated) {
                throw new QuicException(TransportError.STREAM_STATE_ERROR,
                        "peer referenced unopened local stream " + StreamId.describe(streamId));
            }
            return null; // reaped locally once both directions finished
        }
        if (!peerMayOpen) {
            return null;
        }
        // A frame for a reaped stream is a stale or retransmitted duplicate;
        // check this before the limit so it is ignored rather than fatal.
        if (wasReaped(streamId)) {
            return null;
        }
        long index = StreamId.index(streamId);
        long limit = StreamId.isUnidirectional(streamId) ? localMaxStreamsUni : localMaxStreamsBidi;
        // Indices start at 0, so a limit of 100 allows indices 0 to 99.
        if (index >= limit) {
            throw new QuicException(TransportError.STREAM_LIMIT_ERROR,
                    "peer opened stream " + StreamId.describe(streamId)
                            + " beyond its limit of " + limit);
        }
        QuicStream stream = createStream(streamId);
        handler.onStreamOpened(stream);
        return stream;
    }

    private QuicStream createStream(long streamId) {
        // Before the peer's transport parameters arrive, a stream may send nothing.
        // onPeerTransportParameters later raises the limit of every stream created by then.
        long sendLimit = peerParameters == null ? 0 : streamSendLimit(streamId);
        QuicStream stream = new QuicStream(streamId, isServer, sendLimit,
                config.initialMaxStreamData());
        streams.put(streamId, stream);
        return stream;
    }

    /** Our send limit for a stream -- decided by the peer's stream-data params. */
    private long streamSendLimit(long streamId) {
        if (StreamId.isUnidirectional(streamId)) {
            return peerParameters.initialMaxStreamDataUni();
        }
        // Transport parameters are named from the sender's view: the peer's bidi_remote limit
        // applies to streams this endpoint opens, and its bidi_local limit to streams the peer
        // opened.
        return StreamId.isLocallyInitiated(streamId, isServer)
                ? peerParameters.initialMaxStreamDataBidiRemote()
                : peerParameters.initialMaxStreamDataBidiLocal();
    }

    private int peerAckDelayExponent() {
        // 3 is the ack_delay_exponent default when the peer sends none (RFC 9000 §18.2).
        return peerParameters == null ? 3 : peerParameters.ackDelayExponent();
    }

    /** True iff any data, control frame or retransmission is waiting to go out. */
    private boolean hasDataWaiting() {
        if (!lostBySpace.isEmpty()) {
            for (ArrayDeque<Frame> queue : lostBySpace.values()) {
                if (!queue.isEmpty()) {
                    return true;
                }
            }
        }
        if (!controlQueue.isEmpty()) {
            return true;
        }
        for (QuicStream stream : streams.values()) {
            if (stream.hasDataToSend()) {
                return true;
            }
        }
        for (EncryptionLevel level : EncryptionLevel.values()) {
            if (hasUnsentCrypto(level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces datagrams to send now, at most {@value #MAX_DATAGRAMS_PER_POLL}
     * per call; stops at the first empty datagram.
     */
    public List<Outgoing> poll(long nowMs) {
        lastPollMs = nowMs;
        List<Outgoing> datagrams = new ArrayList<>();
        // A closed connection keeps building datagrams until its CONNECTION_CLOSE has been placed
        // in one; after that, poll returns nothing.
        if (closed && closeFrameQueued) {
            return datagrams;
        }
        // Reaping first lets the MAX_STREAMS update built in this poll count the streams that just
        // closed.
        reapClosedStreams();
        // Path frames go out before the regular flight and do not draw on the pacer's allowance.
        emitPathProbes(nowMs, datagrams);
        long pacingAllowance = pacer.availableBytes(nowMs,
                recovery.congestion().congestionWindow(), recovery.rtt());
        // Each iteration needs a full datagram's worth of pacing allowance, but datagrams are
        // built regardless while nothing is in flight. The loop ends on the first null datagram or
        // after 64 datagrams.
        while (pacingAllowance >= config.maxDatagramSize()
                // With nothing in flight, send regardless of the pacer.
                || recovery.congestion().bytesInFlight() <= 0) {
            byte[] datagram = buildDatagram(nowMs);
            if (datagram == null) {
                break;
            }
            // Regular traffic always goes to the active path; the probing path only receives
            // PATH_CHALLENGE packets.
            Object destination = activePath == null ? DEFAULT_PATH : activePath.peerAddress();

            datagrams.add(new Outgoing(datagram, destination));
            bytesSentToPeer += datagram.length;
            if (activePath != null) {
                activePath.onBytesSent(datagram.length); // anti-amplification accounting
            }

            pacer.onPacketSent(datagram.length);
            pacingAllowance -= datagram.length;
            if (datagrams.size() >= MAX_DATAGRAMS_PER_POLL) {
                break;
            }
        }

        // Logging happens at most every 100 ms, and only in polls that sent something.
        if (QuicServer.debugEnabled() && !datagrams.isEmpty()
                && nowMs - lastCwndLogMs >= 100) {
            lastCwndLogMs = nowMs;
            QuicServer.debug(String.format(
                    "t=%d cwnd=%d inflight=%d ssthresh=%s rtt=%d/%d lost=%d sent=%d",
                    nowMs % 100000,
                    recovery.congestion().congestionWindow(),
                    recovery.congestion().bytesInFlight(),
                    recovery.congestion().slowStartThreshold() == Long.MAX_VALUE ? "inf"
                            : Long.toString(recovery.congestion().slowStartThreshold()),
                    recovery.rtt().smoothedRtt(), recovery.rtt().latestRtt(),
                    lostPacketCount, sentPacketCount));
        }
        return datagrams;
    }

    /**
     * Emits path frames (PATH_RESPONSE / PATH_CHALLENGE, RFC 9000 §9) apart
     * from the congestion-controlled flight. A packet can hold many responses,
     * and each response is sent on the path its challenge arrived on
     * (RFC 9000 §8.2); a challenge for the probing path goes in its own packet.
     */
    private void emitPathProbes(long nowMs, List<Outgoing> out) {
        if (!keys.hasWriteKeys(EncryptionLevel.ONE_RTT)) {
            return; // path probing needs the 1-RTT keys
        }

        // PATH_RESPONSEs, routed back to the path each challenge came from.
        Map<Object, List<Frame>> byPath = new LinkedHashMap<>();
        while (!pendingPathResponses.isEmpty()) {
            PendingResponse pending = pendingPathResponses.pollFirst();
            // Responses recorded without a path go to the active path.
            Object destination = pending.path() == null
                    ? (activePath == null ? DEFAULT_PATH : activePath.peerAddress())
                    : pending.path();
            byPath.computeIfAbsent(destination, k -> new ArrayList<>()).add(pending.frame());
        }
        Object mainPath = activePath == null ? DEFAULT_PATH : activePath.peerAddress();
        for (Map.Entry<Object, List<Frame>> e : byPath.entrySet()) {
            List<Frame> frames = e.getValue();
            // Only bytes sent to the active path are charged to the connection's
            // anti-amplification budget here; responses to other addresses are not counted.
            boolean onMain = e.getKey().equals(mainPath);
            // Responses are packed 100 per packet, so 250 pending responses for one address make
            // packets of 100, 100 and 50.
            for (int i = 0; i < frames.size(); i += RESPONSES_PER_PACKET) {
                byte[] packet = buildProbePacket(
                        new ArrayList<>(frames.subList(i, Math.min(frames.size(), i + RESPONSES_PER_PACKET))),
                        nowMs, false);
                // The queue was already drained, so when a packet cannot be built or does not fit
                // the budget, the remaining responses for that address are dropped.
                if (packet == null) {
                    break;
                }
                if (onMain) {
                    if (amplificationBudget() < packet.length) {
                        break; // over the anti-amplification budget
                    }
                    bytesSentToPeer += packet.length;
                    if (activePath != null) {
                        activePath.onBytesSent(packet.length);
                    }
                }
                out.add(new Outgoing(packet, e.getKey()));
            }
        }

        // PATH_CHALLENGE on a probing path. A new one is sent only when none
        // is outstanding or the outstanding one is older than a probe timeout.
        // It is padded to 1200 bytes when the path's send allowance permits.
        if (probingPath == null) {
            return;
        }
        // An exhausted probing path is abandoned, and the connection stays on the active path.
        if (probingPath.isExhausted()) {
            probingPath = null;
            return;
        }
        if (probingPath.hasOutstandingChallenge()
                && nowMs - probingPath.lastChallengeSentMs()
                        < recovery.rtt().probeTimeoutMs(0)) {
            return;
        }

        byte[] challenge = probingPath.newChallenge(random, nowMs);
        if (challenge == null) {
            return;
        }
        long allowance = probingPath.sendAllowance();
        // Padding is requested only when the allowance covers 1200 bytes. Otherwise an unpadded
        // packet is sent, and nothing is sent when the allowance is zero or the built packet
        // exceeds it.
        boolean pad = allowance >= 1200;
        if (allowance <= 0) {
            return;
        }
        byte[] packet = buildProbePacket(
                List.of((Frame) new Frame.PathChallenge(challenge)), nowMs, pad);
        if (packet == null || packet.length > allowance) {
            return;
        }
        probingPath.onBytesSent(packet.length);
        out.add(new Outgoing(packet, probingPath.peerAddress()));
    }

    /**
     * Builds a 1-RTT packet carrying only the given path frames and registers
     * it with loss detection.
     */
    private byte[] buildProbePacket(List<Frame> frames, long nowMs, boolean pad) {
        // merge stores the incremented value and returns it, so subtracting one yields the number
        // this packet uses: a stored 7 becomes 8 and the packet takes 7. Probe packets share the
        // APPLICATION counter with regular 1-RTT packets.
        long packetNumber = nextPacketNumber.merge(PacketNumberSpace.APPLICATION, 1L, Long::sum) - 1;
        try {
            PacketProtection.Builder builder = new PacketProtection.Builder(PacketType.ONE_RTT)
                    .destinationConnectionId(peerConnectionId)
                    .packetNumber(packetNumber)
                    .keyPhase(keys.currentKeyPhase());
            if (pad) {
                builder.padTo(1200);
            }
            byte[] packet = builder.build(Frame.writeAll(frames),
                    keys.writeKeys(EncryptionLevel.ONE_RTT));

            // Probe packets are registered as ack-eliciting and in flight, so their loss is
            // reported. The recovery listener drops lost path frames instead of requeueing them.
            recovery.onPacketSent(new SentPacket(packetNumber, PacketNumberSpace.APPLICATION,
                    nowMs, packet.length, frames, true, true));
            return packet;
        } catch (QuicException e) {
            return null;
        }
    }

    private void issueConnectionIds() {
        long limit = peerParameters == null ? 2 : peerParameters.activeConnectionIdLimit();
        // The +1 counts the handshake-era id (sequence 0) against the peer's
        // active_connection_id_limit, and at most 8 further ids are issued. A limit of 2 issues
        // one new id; a limit of 20 issues eight.
        while (issuedConnectionIds.size() + 1 < limit && issuedConnectionIds.size() < 8) {
            ConnectionId cid = ConnectionId.random(random, config.localConnectionIdLength());
            long sequence = nextConnectionIdSequence++;
            byte[] token = new byte[16];
            random.nextBytes(token);
            issuedConnectionIds.put(sequence, cid); // track our own issued ids
            controlQueue.addLast(new Frame.NewConnectionId(sequence, 0, cid, token));
            handler.onConnectionIdIssued(cid);
        }
    }

    /** Builds one coalesced datagram, or null if there is nothing to send. */
    private byte[] buildDatagram(long nowMs) {
        long amplificationBudget = amplificationBudget();
        if (amplificationBudget <= 0) {
            return null;
        }
        // The datagram is bounded by both the configured size and the anti-amplification budget;
        // taking the minimum keeps the int cast within the configured size.
        int budget = (int) Math.min(config.maxDatagramSize(), amplificationBudget);
        ByteWriter datagram = new ByteWriter(budget);
        for (EncryptionLevel level : new EncryptionLevel[]{
                EncryptionLevel.INITIAL, EncryptionLevel.HANDSHAKE, EncryptionLevel.ONE_RTT}) {
            if (keys.hasWriteKeys(level)) {
                int remaining = budget - datagram.position();
                if (remaining < 64) {
                    break; // not worth another packet
                }
                byte[] packet = buildPacket(level, remaining, nowMs,
                        datagram.position() == 0 && level == EncryptionLevel.INITIAL);
                if (packet != null) {
                    datagram.bytes(packet);
                }
            }
        }
        if (datagram.position() == 0) {
            return null;
        }
        byte[] out = datagram.toByteArray();
        // Padding is also bounded by the amplification budget, so a server with only 900 bytes of
        // budget pads to 900, not 1200.
        int padTo = (int) Math.min(1200, amplificationBudget);
        if (needsInitialPadding && out.length < padTo) {
            out = new ByteWriter(padTo).bytes(out).padTo(padTo).toByteArray();
        }
        // The flag is reset after every datagram, so only a datagram that started with an Initial
        // packet is padded.
        needsInitialPadding = false;
        return out;
    }

    /** Bytes we may still send under the anti-amplification limit (unbounded if validated). */
    private long amplificationBudget() {
        if (isServer && !addressValidated) {
            // Before validation the server may send three times what it received, minus what it
            // has already sent. After receiving 1200 bytes and sending 2000, 1600 remain. The
            // result is zero or negative once the limit is reached, and callers treat that as
            // nothing to send.
            return 3 * bytesReceivedFromPeer - bytesSentToPeer;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Set when a datagram starts with an Initial packet; buildDatagram clears it after every
     * datagram.
     */
    private boolean needsInitialPadding;

    /** Conservative per-packet overhead for a fixed 4-byte packet number. */
    private int packetOverhead(EncryptionLevel level) {
        // With 8-byte connection ids, a long-header packet costs 1+4+1+8+1+8+1+4+4+16 = 48 bytes
        // before any frame, and a 1-RTT packet costs 1+8+4+16 = 29. The figures assume an empty
        // token, a 4-byte length field and a 4-byte packet number.
        int tag = 16;
        int packetNumber = 4;
        if (!level.equals(EncryptionLevel.ONE_RTT)) {
            // flags + version + dcid len byte + dcid + scid len byte + scid +
            // token length varint (0, width 1) + length varint (width 4).
            return 1 + 4 + 1 + peerConnectionId.length() + 1 + localConnectionId.length() + 1 + 4
                    + packetNumber + tag;
        }
        return 1 + peerConnectionId.length() + packetNumber + tag;
    }

    /** Builds one packet at {@code level}, or null if nothing fits. */
    private byte[] buildPacket(
            EncryptionLevel level, int size, long nowMs, boolean isFirstInitial) {
        PacketNumberSpace space = level.space();
        List<Frame> frames = new ArrayList<>();
        int used = 0;
        // While congestion-blocked only ACKs are sent -- no retransmission or
        // new data -- unless a probe is due in this space (RFC 9002 §7.5).
        boolean congestionBlocked = !probeNeeded.contains(space)
                && !recovery.congestion().canSend(config.maxDatagramSize());
        int payloadBudget = size - packetOverhead(level);
        if (payloadBudget <= 0) {
            return null;
        }

        AckTracker tracker = ackTrackers.get(space);
        if (tracker.shouldSendAck(nowMs)) {
            Frame.Ack ack = tracker.buildAck(nowMs, config.ackDelayExponent());
            // An ACK that does not fit is left for a later packet.
            if (ack != null && ack.encodedSize() <= payloadBudget - used) {
                frames.add(ack);
                used += ack.encodedSize();
            }
        }
        // Retransmissions take precedence over fresh data. A stream frame
        // that no longer fits as one unit is split in two; other frames are
        // held for the next packet.
        ArrayDeque<Frame> lost = congestionBlocked ? null : lostBySpace.get(space);
        while (lost != null && !lost.isEmpty() && used < payloadBudget) {
            Frame frame = lost.peekFirst();
            int room = payloadBudget - used;
            if (frame.encodedSize() <= room) {
                lost.pollFirst();
                // A lost CRYPTO frame is not re-added as a frame, so its size is not counted in
                // used. Instead the send position moves back to the lost offset, never forward,
                // and addCryptoFrame re-emits from the buffer.
                if (frame instanceof Frame.Crypto crypto) {
                    // Lost CRYPTO data is resent from the crypto stream: pull
                    // the send position back to the lost range.
                    long position = cryptoSendPosition.getOrDefault(level, 0L);
                    if (crypto.offset() < position) {
                        cryptoSendPosition.put(level, crypto.offset());
                    }
                } else {
                    frames.add(frame);
                    used += frame.encodedSize();
                }
                continue;
            }
            // Only STREAM frames can be split. Any other lost frame that does not fit ends the
            // loop, so queue order is kept for the next packet.
            Frame.Stream split = frame instanceof Frame.Stream s
                    ? splitToFit(s, room) : null;
            if (split == null) {
                break;
            }
            lost.pollFirst();
            Frame.Stream tail = remainderOf((Frame.Stream) frame, split.data().length);
            // The tail goes back to the front of the queue, so it is resent before later lost
            // frames.
            lost.addFirst(tail); // sent next
            frames.add(split);
            used += split.encodedSize();
        }
        if (!congestionBlocked) {
            used += addCryptoFrame(frames, level, payloadBudget - used);
        }

        // RFC 9002 §6.2.2: a PTO sends an ack-eliciting probe even when there
        // is nothing unacknowledged to retransmit -- a lone PING does.
        if (!congestionBlocked && probeNeeded.remove(space) && frames.stream().noneMatch(Frame::isAckEliciting)
                && used < payloadBudget) {
            frames.add(new Frame.Ping());
            used++;
        }

        if (level == EncryptionLevel.ONE_RTT && !congestionBlocked) {
            used += addApplicationFrames(frames, payloadBudget - used, nowMs);
        }
        if (closed && !closeFrameQueued && keys.hasWriteKeys(level)) {
            // CONNECTION_CLOSE goes out once, in the first packet built after closing.
            Frame.ConnectionClose close = new Frame.ConnectionClose(
                    false, closeErrorCode, 0, closeReason);
            frames.add(close);
            closeFrameQueued = true;
        }
        if (frames.isEmpty()) {
            return null;
        }

        boolean ackEliciting = frames.stream().anyMatch(Frame::isAckEliciting);
        // The number is taken only once the packet has frames, so an attempt that builds nothing
        // consumes no packet number.
        long packetNumber = nextPacketNumber.merge(space, 1L, Long::sum) - 1;
        PacketType type = switch (level) {
            case INITIAL -> PacketType.INITIAL;
            case HANDSHAKE -> PacketType.HANDSHAKE;
            case ZERO_RTT -> PacketType.ZERO_RTT;
            case ONE_RTT -> PacketType.ONE_RTT;
        };
        try {
            PacketProtection.Builder builder = new PacketProtection.Builder(type)
                    .destinationConnectionId(peerConnectionId)
                    .packetNumber(packetNumber)
                    .largestAcked(-1);
            if (type.isLongHeader()) {
                builder.sourceConnectionId(localConnectionId);
            }
            if (type == PacketType.ONE_RTT) {
                builder.keyPhase(keys.currentKeyPhase());
            }
            if (isFirstInitial) {
                needsInitialPadding = true;
            }
            byte[] packet = builder.build(Frame.writeAll(frames), keys.writeKeys(level));
            recovery.onPacketSent(new SentPacket(packetNumber, space, nowMs, packet.length,
                    frames, ackEliciting, ackEliciting));
            sentPacketCount++;
            // Discard Initial keys once a Handshake packet is sent and no
            // Initial CRYPTO data is left to send.
            if (level == EncryptionLevel.HANDSHAKE
                    && keys.hasWriteKeys(EncryptionLevel.INITIAL)
                    && !hasUnsentCrypto(EncryptionLevel.INITIAL)
                    && !tls.hasCryptoToSend(EncryptionLevel.INITIAL)) {
                keys.discard(EncryptionLevel.INITIAL);
                recovery.discardSpace(PacketNumberSpace.INITIAL);
                ackTrackers.get(PacketNumberSpace.INITIAL).discard();
            }
            return packet;
        } catch (QuicException e) {
            return null;
        }
    }

    // --- CRYPTO stream buffering per encryption level -----------------------

    private final Map<EncryptionLevel, byte[]> cryptoStream = new EnumMap<>(EncryptionLevel.class);
    private final Map<EncryptionLevel, Long> cryptoSendPosition = new EnumMap<>(EncryptionLevel.class);
    private final Map<EncryptionLevel, Long> cryptoAckedEnd = new EnumMap<>(EncryptionLevel.class);
    private final Map<PacketNumberSpace, ArrayDeque<Frame>> lostBySpace = new EnumMap<>(PacketNumberSpace.class);
    private final EnumSet<PacketNumberSpace> probeNeeded = EnumSet.noneOf(PacketNumberSpace.class);

    private int addCryptoFrame(List<Frame> frames, EncryptionLevel level, int room) {
        byte[] produced = tls.pollCryptoToSend(level);
        byte[] stream = cryptoStream.getOrDefault(level, Bytes.EMPTY);
        // New handshake bytes are appended to the level's buffer, which is kept whole so that
        // rewinds and retransmissions can re-slice from any offset.
        if (produced.length > 0) {
            stream = stream.length == 0 ? produced : Bytes.concat(stream, produced);
            cryptoStream.put(level, stream);
        }
        long position = cryptoSendPosition.getOrDefault(level, 0L);
        if (position >= stream.length) {
            return 0;
        }
        // 24 bytes of the room are held back for the CRYPTO frame's type, offset and length
        // fields. With 100 bytes of room, at most 76 bytes of data go in; a room of 24 or less
        // adds nothing.
        int take = (int) Math.min(stream.length - position, Math.max(0, room - 24));
        if (take <= 0) {
            return 0;
        }
        Frame.Crypto crypto = new Frame.Crypto(position, Bytes.slice(stream, (int) position, take));
        frames.add(crypto);
        cryptoSendPosition.put(level, position + take);
        return crypto.encodedSize();
    }

    /**
     * True while buffered CRYPTO bytes at this level lie past the send position.
     */
    private boolean hasUnsentCrypto(EncryptionLevel level) {
        return cryptoSendPosition.getOrDefault(level, 0L)
                < cryptoStream.getOrDefault(level, Bytes.EMPTY).length;
    }

    /**
     * On a PTO, rewind the CRYPTO offset so every not-yet-acknowledged byte is
     * re-emitted (RFC 9002 §6.2.4). The repeated and original bytes overlap;
     * the receiver reassembles by offset, so this is safe and is what recovers
     * a CRYPTO stream whose middle segment was lost.
     */
    private void rewindCryptoForProbe(EncryptionLevel level) {
        long acked = cryptoAckedEnd.getOrDefault(level, 0L);
        // The position moves back only to the acknowledged prefix, and a position already at or
        // behind it stays put. For example, with 3000 bytes sent and the first 1200 acknowledged,
        // the position becomes 1200 and the next packets resend from there.
        if (cryptoSendPosition.getOrDefault(level, 0L) > acked) {
            cryptoSendPosition.put(level, acked);
        }
    }

    private static Frame.Stream splitToFit(Frame.Stream frame, int room) {
        // The slice shrinks one byte at a time because encodedSize includes the offset and length
        // varints; the first slice whose whole encoding fits is returned. The head never carries
        // FIN. The result is null when not even one byte fits.
        for (int take = Math.min(frame.data().length, room); take > 0; take--) {
            Frame.Stream candidate = new Frame.Stream(frame.streamId(), frame.offset(),
                    Bytes.slice(frame.data(), 0, take), false, true);
            if (candidate.encodedSize() <= room) {
                return candidate;
            }
        }
        return null;
    }

    /** The rest of a partially-split frame -- FIN stays with it. */
    private static Frame.Stream remainderOf(Frame.Stream frame, int consumed) {
        // The tail starts where the head ended. With 1000 bytes at offset 5000 and 600 taken, the
        // tail covers offset 5600 with 400 bytes and keeps the original FIN.
        return new Frame.Stream(frame.streamId(), frame.offset() + consumed,
                Bytes.slice(frame.data(), consumed, frame.data().length - consumed),
                frame.fin(), true);
    }

    private int addApplicationFrames(List<Frame> frames, int budget, long nowMs) {
        int used = 0;
        // Queued control frames first.
        while (!controlQueue.isEmpty() && used < budget) {
            Frame frame = controlQueue.pollFirst();
            // A control frame that does not fit goes back to the front, so queue order is kept.
            if (frame.encodedSize() > budget - used) {
                controlQueue.addFirst(frame); // too big to split: wait for room
                break;
            }
            frames.add(frame);
            used += frame.encodedSize();
        }

        // Connection-level flow control: advertise a new limit when one is due.
        long newLimit = receiveFlow.limitToAdvertise(totalBytesRead());
        if (newLimit > 0 && used + 16 <= budget) {
            receiveFlow.advertised(newLimit);
            Frame.MaxData maxData = new Frame.MaxData(newLimit);
            frames.add(maxData);
            used += maxData.encodedSize();
        }
        for (boolean bidirectional : new boolean[]{true, false}) {
            Frame.MaxStreams update = maxStreamsUpdate(bidirectional);
            if (update != null && used + update.encodedSize() <= budget) {
                // The local limit is raised as soon as the update is packed, so streamFor admits
                // the new streams at once.
                if (bidirectional) {
                    localMaxStreamsBidi = update.maximumStreams();
                } else {
                    localMaxStreamsUni = update.maximumStreams();
                }
                frames.add(update);
                used += update.encodedSize();
            }
        }

        for (QuicStream stream : streams.values()) {
            if (used >= budget) {
                break;
            }
            Frame.MaxStreamData update = stream.maxStreamDataUpdate();
            if (update != null && update.encodedSize() <= budget - used) {
                frames.add(update);
                used += update.encodedSize();
            }
            // Each stream fills the packet before the next stream is visited; the visiting order
            // is the HashMap's.
            while (stream.hasDataToSend() && used < budget) {
                Frame.Stream streamFrame = stream.nextStreamFrame(budget - used, sendFlow);
                if (streamFrame == null) {
                    break; // blocked by flow control; MAX_DATA can unblock it
                }
                frames.add(streamFrame);
                used += streamFrame.encodedSize();
            }
        }
        return used;
    }

    // --- Accounting, streams, recovery reactions -----------------------------

    private long totalBytesRead() {
        // retiredBytesRead keeps the bytes of reaped streams in the total, so the total never
        // drops when a stream is removed.
        long total = retiredBytesRead;
        for (QuicStream stream : streams.values()) {
            total += stream.bytesRead();
        }
        return total;
    }

    /** Reaps streams with both directions finished, banking stream credit. */
    private void reapClosedStreams() {
        if (streams.isEmpty()) {
            return;
        }
        var it = streams.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            QuicStream stream = entry.getValue();
            if (!stream.isFullyClosed()) {
                continue;
            }
            long streamId = entry.getKey();
            it.remove();
            retiredBytesRead += stream.bytesRead();
            // Locally opened streams return no credit, because MAX_STREAMS only covers streams the
            // peer opens.
            if (StreamId.isLocallyInitiated(streamId, isServer)) {
                continue;
            }
            if (StreamId.isUnidirectional(streamId)) {
                closedPeerUni++;
                reapedUniBelow = noteReaped(StreamId.index(streamId), reapedUniBelow, reapedUniAbove);
            } else {
                closedPeerBidi++;
                reapedBidiBelow = noteReaped(StreamId.index(streamId), reapedBidiBelow, reapedBidiAbove);
            }
        }
    }

    /** Records that stream {@code index} is reaped, compacting the watermark. */
    private static long noteReaped(long index, long below, Set<Long> above) {
        // below counts the contiguous reaped indices 0..below-1, and above holds reaped indices
        // past a gap. For example, with below 3 and above {4, 5}, reaping 3 returns 6 and empties
        // the set. Reaping an index already under the watermark changes nothing.
        if (index < below) {
            return below;
        }
        if (index > below) {
            above.add(index);
            return below;
        }
        long next = below + 1;
        // Each index taken from the set extends the contiguous run, so the set only ever holds
        // indices past the first gap.
        while (above.remove(next)) {
            next++;
        }
        return next;
    }

    /** True iff the peer opened this stream and we already reaped it. */
    private boolean wasReaped(long streamId) {
        long index = StreamId.index(streamId);
        return StreamId.isUnidirectional(streamId)
                ? index < reapedUniBelow || reapedUniAbove.contains(index)
                : index < reapedBidiBelow || reapedBidiAbove.contains(index);
    }

    /** A MAX_STREAMS update once at least an eighth of the initial credit can be returned. */
    private Frame.MaxStreams maxStreamsUpdate(boolean bidirectional) {
        long initial = bidirectional
                ? config.initialMaxStreamsBidi() : config.initialMaxStreamsUni();
        long current = bidirectional ? localMaxStreamsBidi : localMaxStreamsUni;
        // Each reaped peer stream returns one unit of credit on top of the initial limit.
        long proposed = initial + (bidirectional ? closedPeerBidi : closedPeerUni);
        // An update waits until it would raise the limit by at least an eighth of the initial
        // credit, and by at least one. With an initial credit of 100, 12 reaped peer streams make
        // the proposal 112, which is sent; 11 reaped streams are held back. With an initial credit
        // of 4, every reaped stream qualifies.
        if (proposed - current < Math.max(1, initial / 8)) {
            return null;
        }
        // 2^60 is the largest stream count a MAX_STREAMS frame may carry (RFC 9000 §19.11).
        if (proposed > (1L << 60)) {
            proposed = 1L << 60; // the largest value MAX_STREAMS may carry
        }
        // After capping, the proposal can be at or below what was already granted, and the granted
        // limit never decreases.
        if (proposed <= current) {
            return null;
        }
        return new Frame.MaxStreams(bidirectional, proposed);
    }

    /** The next instant this connection needs {@link #onTimeout}; Long.MAX_VALUE once closed. */
    public long nextTimeoutMs() {
        if (closed) {
            return Long.MAX_VALUE;
        }
        long next = recovery.nextTimerMs();
        // A pacing delay is a timer too: once data waits and the window has
        // room, the loop must wake when the pacer allows the next send.
        if (hasDataWaiting() && recovery.congestion().canSend(config.maxDatagramSize())) {
            long pacingWait = pacer.millisUntilNextSend(
                    recovery.congestion().congestionWindow(), recovery.rtt());
            // The pacing wait is measured from the last poll.
            next = Math.min(next, lastPollMs + pacingWait);
        }
        for (AckTracker tracker : ackTrackers.values()) {
            next = Math.min(next, tracker.ackDueAtMs());
        }
        // A zero lastActivityMs means nothing has been received yet, so there is no idle deadline.
        if (lastActivityMs > 0) {
            next = Math.min(next, lastActivityMs + idleTimeoutMs);
        }
        return next;
    }

    public void onTimeout(long nowMs) {
        if (closed) {
            return;
        }
        if (lastActivityMs > 0 && nowMs >= lastActivityMs + idleTimeoutMs) {
            // RFC 9000 §10.1: the connection silently times out.
            closed = true;
            closeFrameQueued = true;
            handler.onClosed(TransportError.NO_ERROR.code(), "idle timeout");
            return;
        }
        PacketNumberSpace probeSpace = recovery.onTimeout(nowMs);
        if (probeSpace == null) {
            return;
        }
        probeNeeded.add(probeSpace);
        // RFC 9002 §6.2.4: the probe repeats unacknowledged CRYPTO too.
        for (EncryptionLevel level : EncryptionLevel.values()) {
            if (level.space() == probeSpace) {
                rewindCryptoForProbe(level);
            }
        }
    }

    /** @return a new locally-opened stream, or null when the stream limit is reached */
    public QuicStream openStream(boolean bidirectional) {
        long index = bidirectional ? nextLocalBidiStream : nextLocalUniStream;
        long limit = bidirectional ? peerMaxStreamsBidi : peerMaxStreamsUni;
        // Indices are bounded by the peer's MAX_STREAMS. With a limit of 10, indices 0 to 9 are
        // allowed, and openStream returns null until a higher MAX_STREAMS arrives.
        if (index >= limit) {
            return null;
        }
        long streamId = StreamId.of(index, isServer, !bidirectional);
        if (bidirectional) {
            nextLocalBidiStream++;
        } else {
            nextLocalUniStream++;
        }
        return createStream(streamId);
    }

    public QuicStream stream(long streamId) {
        return streams.get(streamId);
    }

    public void closeWithError(long errorCode, String reason) {
        // Only the first close records the code and notifies the handler; later calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        closeErrorCode = errorCode;
        closeReason = reason == null ? "" : reason;
        // With the flag cleared, the next poll places CONNECTION_CLOSE in a packet.
        closeFrameQueued = false;
        handler.onClosed(errorCode, closeReason);
    }

    public void close() {
        closeWithError(TransportError.NO_ERROR.code(), "");
    }

    private void confirmHandshake() {
        // Confirmation runs once, and later HANDSHAKE_DONE frames change nothing.
        if (handshakeConfirmed) {
            return;
        }
        handshakeConfirmed = true;
        recovery.onHandshakeConfirmed();
        keys.discard(EncryptionLevel.HANDSHAKE);
        recovery.discardSpace(PacketNumberSpace.HANDSHAKE);
        ackTrackers.get(PacketNumberSpace.HANDSHAKE).discard();
    }

    // --- callbacks from the TLS engine --------------------------------------

    private final class TlsHandler implements TlsEngine.Handler {
        @Override
        public void onSecrets(
                EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite cipher) {
            keys.installSecrets(level, readSecret, writeSecret, cipher);
        }

        @Override
        public void onPeerTransportParameters(TransportParameters parameters)
                throws QuicException {
            // Validation runs before any parameter is applied, so a mismatch leaves every limit
            // unchanged.
            validatePeerConnectionIds(parameters);
            peerParameters = parameters;
            sendFlow.raiseLimit(parameters.initialMaxData());
            peerMaxStreamsBidi = parameters.initialMaxStreamsBidi();
            peerMaxStreamsUni = parameters.initialMaxStreamsUni();
            recovery.setPeerMaxAckDelayMs(parameters.maxAckDelayMs());
            peerForbidsMigration = parameters.disableActiveMigration();
            if (parameters.maxIdleTimeoutMs() > 0) {
                // If our configured timeout is zero, the peer's value is used; otherwise the
                // smaller of the two wins, so 30000 and 10000 give 10000 ms. A peer value of 0
                // leaves ours unchanged.
                idleTimeoutMs = config.idleTimeoutMs() == 0
                        ? parameters.maxIdleTimeoutMs()
                        : Math.min(config.idleTimeoutMs(), parameters.maxIdleTimeoutMs());
            }
            // Streams created before the parameters arrived had a send limit of zero.
            for (QuicStream stream : streams.values()) {
                stream.onMaxStreamData(streamSendLimit(stream.id()));
            }
        }

        /**
         * RFC 9000 §7.3: the transport parameters must confirm the connection
         * ids that were actually used. A mismatch is fatal.
         */
        private void validatePeerConnectionIds(TransportParameters parameters)
                throws QuicException {
            ConnectionId claimed = parameters.initialSourceConnectionId();
            // peerConnectionId is the id adopted from the packet header, which on a client is the
            // server's source id.
            if (claimed == null || !claimed.equals(peerConnectionId)) {
                throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR,
                        "initial_source_connection_id " + claimed
                                + " does not match the " + peerConnectionId + " seen in the packet header");
            }
            // As a client, the server's original_destination_connection_id must
            // echo the destination id of our first Initial packet.
            if (!isServer) {
                ConnectionId original = parameters.originalDestinationConnectionId();
                if (original == null
                        || !original.equals(QuicConnection.this.originalDestinationConnectionId)) {
                    throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR,
                            "original_destination_connection_id does not match the"
                                    + " id this connection was started with");
                }
            }
        }

        @Override
        public void onAlpnSelected(String protocol) {
            // nothing to do; see negotiatedAlpn()
        }

        @Override
        public void onHandshakeComplete() {
            handshakeComplete = true;
            if (activePath != null) {
                activePath.markValidated();
            }
            issueConnectionIds();
            if (isServer) {
                // The server confirms the handshake to the client with HANDSHAKE_DONE.
                controlQueue.addLast(new Frame.HandshakeDone());
                // A server confirms the handshake as soon as TLS completes and from then on treats
                // the client's address as validated.
                confirmHandshake();
                addressValidated = true;
            }
            handler.onHandshakeComplete();
        }
    }

    private final class RecoveryListener implements LossDetection.Listener {
        @Override
        public void onFramesLost(PacketNumberSpace space, List<Frame> frames) {
            lostPacketCount++;
            ArrayDeque<Frame> queue =
                    lostBySpace.computeIfAbsent(space, key -> new ArrayDeque<>());
            for (Frame frame : frames) {
                if (frame instanceof Frame.PathChallenge
                        || frame instanceof Frame.PathResponse) {
                    continue; // path probes are regenerated, never replayed by value
                }
                queue.addLast(frame);
            }
        }

        @Override
        public void onPacketAcknowledged(SentPacket packet) {
            for (Frame frame : packet.frames()) {
                if (frame instanceof Frame.Crypto crypto) {
                    for (EncryptionLevel level : EncryptionLevel.values()) {
                        if (level.space() == packet.space()) {
                            long acked = cryptoAckedEnd.getOrDefault(level, 0L);
                            // cryptoAckedEnd is the end of the acknowledged prefix of the CRYPTO
                            // stream. An acknowledged frame extends it only if the frame starts at
                            // or before that end; frames acknowledged beyond a gap do not advance
                            // it.
                            if (crypto.offset() <= acked) {
                                cryptoAckedEnd.put(level, Math.max(acked, crypto.endOffset()));
                            }
                        }
                    }
                } else if (frame instanceof Frame.Stream stream) {
                    QuicStream s = streams.get(stream.streamId());
                    if (s != null) {
                        s.onDataAcknowledged(stream.offset(), stream.endOffset());
                    }
                } else if (frame instanceof Frame.ResetStream reset) {
                    QuicStream s = streams.get(reset.streamId());
                    if (s != null) {
                        s.onResetAcknowledged();
                    }
                } else if (frame instanceof Frame.Ack sentAck) {
                    // The peer received our ACK; its largest acknowledged is known to it.
                    ackTrackers.get(packet.space()).onAckAcknowledged(sentAck.ranges().largest());
                }
            }
        }
    }
}
