package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.Authenticators;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb2Signing;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.debug.SmbTrace;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CancelRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2ErrorResponse;
import net.garnolia.client.smb2.Smb2Header;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2NegotiateContext;
import net.garnolia.client.smb2.Smb2NegotiateRequest;
import net.garnolia.client.smb2.Smb2NegotiateResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SessionSetupRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2TransformHeader;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.transport.SmbTransports;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * One physical connection to an SMB server, which may carry many sessions.
 *
 * <p>The lifecycle is {@linkplain #connect() NEGOTIATE} then
 * {@linkplain #authenticate(SmbCredentials) SESSION_SETUP} then any number of requests.
 * {@link #close()} logs off every open session and closes the transport.</p>
 *
 * <h2>Threading</h2>
 *
 * <p>Any number of threads may issue requests concurrently. Each request allocates a
 * MessageId under {@code idLock} and records a {@link Pending} completion; the transport's
 * reader decodes responses and completes the matching {@code Pending}. A connection-fatal
 * error unblocks all pending waiters with an {@link SmbException}.</p>
 *
 * <h2>Credits</h2>
 *
 * <p>{@code credits} holds the credits the server has granted. The client starts with one
 * and asks for more on every request. Paths that keep several requests in flight consult
 * {@link #pipelineDepth} to size their window to the credits actually held.</p>
 *
 * <h2>Pre-authentication integrity</h2>
 *
 * <p>On SMB 3.1.1 the hash chain starts from the raw NEGOTIATE request and response, then
 * folds in every SESSION_SETUP pair, and its final value is used to derive the session keys.
 * The final SESSION_SETUP response must then be signed, unless unsigned session setups are
 * allowed, in which case an unsigned one is only warned about and the session continues.</p>
 */
public final class SmbConnection implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbConnection.class);

    /** MessageId carried by an unsolicited notification such as an oplock break. */
    static final long OPLOCK_BREAK_MESSAGE_ID = 0xFFFFFFFFFFFFFFFFL;

    /** Credits this client asks the server to let it hold. */
    private static final int CREDIT_WINDOW = 512;

    /** Credits left out when sizing a pipeline. */
    private static final int CREDIT_RESERVE = 32;

    /** Largest PDU body without LARGE_MTU; also the size of one credit's worth of payload. */
    private static final int SMALL_MTU_LIMIT = 64 * 1024;

    /** Bound on SESSION_SETUP exchanges, guarding against a server that never accepts. */
    private static final int MAX_SESSION_SETUP_LEGS = 16;

    /** How long the {@link #close() teardown} waits for each LOGOFF. */
    private static final long LOGOFF_TIMEOUT_MS = 5_000L;

    private final SmbConfig config;
    private final String host;
    private final int port;
    private final SmbTransport transport;

    /** Per-connection diagnostics. Disabled unless {@code SmbConfig.debug()} is on. */
    private final SmbTrace trace;

    /**
     * Whether the server accepted transport level security on a QUIC connection, in which
     * case sessions are not encrypted at the SMB level.
     */
    private boolean transportLevelSecurity;

    /** The SMB1 dispatch engine, or {@code null} in SMB2 operation. */
    private volatile Smb1Engine smb1;

    private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, SessionState> sessions = new ConcurrentHashMap<>();

    /** Guards MessageId allocation. */
    private final Object idLock = new Object();

    /** Server-granted request credits this client may spend. Starts at 1. */
    private final java.util.concurrent.Semaphore credits = new java.util.concurrent.Semaphore(1);

    /** High-water mark of credits held at once, for sizing pipelined I/O. */
    private volatile int creditHighWater = 1;

    /** Next MessageId to assign. */
    private long nextMessageId;

    /** Flips once in {@link #close}, so teardown runs exactly once. */
    private final AtomicBoolean closing = new AtomicBoolean();

    /** True once the transport is gone or the connection has failed fatally. */
    private volatile boolean dead;

    /** Why this connection is dead, if known. */
    private volatile Throwable deadCause;

    /** True after a successful NEGOTIATE. */
    private volatile boolean negotiated;

    /** Dialect the server selected. */
    private volatile Smb2Dialect dialect;

    /** Server GUID from the NEGOTIATE response, or 16 zero bytes before negotiate. */
    private volatile byte[] serverGuid = new byte[16];

    /** Server Capabilities bitfield. */
    private volatile int serverCapabilities;

    /** Server advertised SMB2_NEGOTIATE_SIGNING_ENABLED. */
    private volatile boolean serverSigningEnabled;

    /** Server advertised SMB2_NEGOTIATE_SIGNING_REQUIRED. */
    private volatile boolean serverSigningRequired;

    /** Cipher chosen during negotiation; 0 when none. */
    private volatile int cipherId;

    /** Byte ceilings agreed during negotiation, already clamped to our configuration. */
    private volatile int maxReadSize = SMALL_MTU_LIMIT;
    private volatile int maxWriteSize = SMALL_MTU_LIMIT;
    private volatile int maxTransactSize = SMALL_MTU_LIMIT;

    /** Security buffer from the NEGOTIATE response, handed to the authenticator. */
    private volatile byte[] negotiateToken = new byte[0];

    /**
     * Pre-auth integrity chain after the NEGOTIATE exchange (SMB 3.1.1). Each session setup
     * continues from a copy of it. Null for other dialects.
     */
    private volatile PreauthIntegrity connectionPreauth;

    /**
     * Create an unconnected connection.
     *
     * @param host   a host name or address; must not be empty
     * @param port   the port
     * @param config the behaviour to apply to every exchange
     * @throws java.io.IOException if the transport could not be created
     */
    SmbConnection(String host, int port, SmbConfig config) throws IOException { this(host, port, config, null); }

    /**
     * As the above, using {@code transport} when it is not {@code null} instead of creating one.
     */
    SmbConnection(String host, int port, SmbConfig config, SmbTransport transport) throws IOException {
        if (host == null || host.isEmpty()) throw new IllegalArgumentException("host is required");
        if (config == null) throw new IllegalArgumentException("config == null");
        this.host = host;
        this.port = port;
        this.config = config;
        this.transport = transport != null ? transport : SmbTransports.create(host, port, config);
        this.trace = SmbTrace.open(config.debug(), false, host, port);
    }

    /**
     * Create and connect a connection, retrying retryable failures as the configuration allows.
     */
    static SmbConnection open(String host, int port, SmbConfig config) throws java.io.IOException {
        // connectRetries counts extra attempts, so 2 retries give 3 attempts in all.
        int attempts = 1 + config.connectRetries();
        for (int attempt = 1; ; attempt++) {
            // Each attempt uses a new connection, because a failed connect leaves the old one dead
            // and closed.
            SmbConnection c = new SmbConnection(host, port, config);
            try {
                c.connect();
                return c;
            } catch (java.io.IOException e) {
                if (attempt >= attempts || !retryable(e)) throw e;
                LOG.info("connecting to {0}:{1} failed ({2}); trying again in {3} ms (attempt {4} of {5})",
                        host, port, String.valueOf(e), config.connectRetryDelayMs(), attempt + 1, attempts);
                try {
                    Thread.sleep(config.connectRetryDelayMs());
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // An interrupted wait ends the retries: the connection failure is rethrown and
                    // the interrupt flag is restored.
                    throw e;
                }
            }
        }
    }

    /**
     * Whether {@link #open} should make another attempt once this has failed.
     *
     * <p>Authentication failures and protocol violations are not retried, and neither is a
     * failure the server reported with a status.</p>
     */
    static boolean retryable(java.io.IOException e) {
        if (e instanceof SmbAuthException || e instanceof SmbProtocolException) return false;
        // An SmbException with a real status was answered by the server, so another attempt would
        // get the same answer.
        if (e instanceof SmbException) {
            int st = ((SmbException) e).status();
            // -1 and 0 mean no status was reported.
            if (st != -1 && st != 0) return false;
        }
        return true;
    }

    /** @return the host this connection was made to. */
    public String host() {
        return host;
    }

    /** @return the port this connection was made to. */
    public int port() {
        return port;
    }

    /** @return the dialect the server selected. */
    public Smb2Dialect dialect() {
        return dialect;
    }

    /** @return a copy of the server GUID; all zero before negotiation. */
    public byte[] serverGuid() {
        return serverGuid.clone();
    }

    /**
     * True when the server mandates signing, false when it merely enables it.
     *
     * @return the server's signing policy
     */
    public boolean serverSigningRequired() {
        return serverSigningRequired;
    }

    /** Whether the server advertised signing as enabled in its NEGOTIATE response. */
    boolean serverSigningEnabled() { return serverSigningEnabled; }

    /** True when a cipher was negotiated. */
    public boolean serverSupportsEncryption() {
        return cipherId != 0;
    }

    /** True when the server advertised DFS in its negotiate capabilities. */
    public boolean serverSupportsDfs() {
        return (serverCapabilities & Smb2Header.CAP_DFS) != 0; // SMB2_GLOBAL_CAP_DFS
    }

    /** @return the largest READ the server permits, in bytes. */
    public int maxReadSize() {
        return maxReadSize;
    }

    /** @return the largest WRITE the server permits, in bytes. */
    public int maxWriteSize() {
        return maxWriteSize;
    }

    /** @return the largest TRANSACT data the server permits, in bytes. */
    public int maxTransactSize() {
        return maxTransactSize;
    }

    /** True once negotiated and the transport is open; false after {@link #close()} or a transport death. */
    public boolean isConnected() {
        return !dead && negotiated && transport.isConnected();
    }

    /**
     * The identifier that correlates this connection across the debug log.
     *
     * @return this connection's debug id
     */
    public String debugId() {
        return trace.id();
    }

    /**
     * The diagnostics for this connection.
     *
     * @return the trace
     */
    SmbTrace trace() {
        return trace;
    }

    /**
     * The configuration this connection was opened with.
     *
     * @return the configuration
     */
    SmbConfig config() {
        return config;
    }

    /**
     * The negotiated cipher identifier, or {@code 0} when there is none.
     *
     * @return the cipher id
     */
    int cipherId() {
        return cipherId;
    }

    /* ---------------------------------------------------------------------
     * Connection and negotiation
     * ------------------------------------------------------------------ */

    /**
     * Open the transport, start the reader, and perform the NEGOTIATE exchange.
     *
     * @throws SmbProtocolException if the server answers with something this client cannot accept
     * @throws IOException          on a transport failure
     */
    void connect() throws java.io.IOException {
        // A connection negotiates only once; open() builds a fresh object for each attempt.
        if (negotiated) throw new SmbException("already connected to " + host + ":" + port);
        if (config.smb1()) {
            // Before the transport opens, so that a configuration which cannot work fails without making a connection first.
            if (config.transport() == SmbTransportType.QUIC) {
                throw new SmbException("SMB1 cannot run over QUIC, which MS-SMB2 2.1 defines for SMB 3.1.1 only");
            }
            // The SMB1 engine is set before the transport connects, so the Reader hands it the
            // very first frame.
            smb1 = new Smb1Engine(this, config, transport, host, port);
        }
        boolean ok = false;
        try (SmbTrace.Scope bound = trace.bind()) {
            if (trace.log()) {
                trace.log("connecting to " + host + ":" + port + " over " + config.transport()
                        + (config.smb1() ? " (SMB1)"
                        : ", dialects " + config.minDialect().label() + " to " + config.maxDialect().label())
                        + ", signing " + (config.signingRequired() ? "required" : "enabled")
                        + ", encryption " + (config.encryptionRequired() ? "required"
                        : config.encryptionEnabled() ? "enabled" : "off"));
            }
            try {
                transport.connect(new Reader());
            } catch (java.io.IOException | RuntimeException e) {
                trace.log("connecting to " + host + ":" + port + " failed: " + e);
                throw e;
            }
            trace.addresses(transport.localAddress(), transport.remoteAddress());
            try {
                if (smb1 != null) smb1.negotiate(); else negotiate();
                ok = true;
            } catch (java.io.IOException | RuntimeException e) {
                trace.log("negotiating with " + host + ":" + port + " failed: " + e);
                throw e;
            }
        } finally {
            // Any failure inside this block leaves the connection dead with its transport closed,
            // so the object cannot be connected again.
            if (!ok) {
                dead = true;
                transport.close();
                trace.closed();
            }
        }
    }

    private void negotiate() throws java.io.IOException {
        // SIGNING_ENABLED, plus SIGNING_REQUIRED when configured
        int securityMode = 1 | (config.signingRequired() ? 2 : 0);
        // DFS | LARGE_MTU
        int capabilities = 5;
        Smb2Dialect max = config.maxDialect();
        // The ENCRYPTION capability is advertised only when the highest offered dialect is SMB
        // 3.x.
        if (config.encryptionEnabled() && max.isSmb3()) {
            capabilities |= Smb2Header.CAP_ENCRYPTION; // ENCRYPTION
        }

        int[] revisions = Smb2NegotiateRequest.dialectRange(config.minDialect(), max);
        Smb2NegotiateRequest req = new Smb2NegotiateRequest(revisions, securityMode, capabilities, config.clientGuid());

        PreauthIntegrity preauth = null;
        int[] offeredCiphers = {};
        // Negotiate contexts, the pre-auth chain and the cipher list are only sent when 3.1.1 is
        // among the offered dialects. If the server then picks an older dialect,
        // applySecurityResult drops the chain.
        if (req.offersDialect(Smb2Dialect.SMB_3_1_1.value())) {
            // Pre-authentication integrity with a random 32-byte salt.
            req.contexts.add(Smb2NegotiateContext.preauthIntegrity(Crypto.random(32)));
            if (config.encryptionEnabled()) {
                offeredCiphers = Smb3Ciphers.preferred();
                req.contexts.add(Smb2NegotiateContext.encryption(offeredCiphers));
            }
            // Offer transport level security only over QUIC.
            if (config.transport() == SmbTransportType.QUIC) req.contexts.add(Smb2NegotiateContext.transportCapabilities(1));
            preauth = new PreauthIntegrity();
        }

        // NEGOTIATE may have a timeout of its own; otherwise the request timeout applies.
        Smb2NegotiateResponse resp = (Smb2NegotiateResponse) transceive(req,
                0L, 0, null, null, preauth, "NEGOTIATE",
                config.negotiateTimeoutMs() > 0 ? config.negotiateTimeoutMs() : config.requestTimeoutMs());

        // The NEGOTIATE request entered the chain when it was sent. The response is added here,
        // before any check, so the chain holds the exchange exactly as it crossed the wire.
        if (preauth != null) preauth.update(resp.raw, 0, resp.raw.length);

        Smb2Dialect selected = validateDialect(req, resp);
        // Over QUIC only 3.1.1 is accepted. Transport level security is recorded from the
        // response, and for each session it later turns SMB-level encryption off.
        if (config.transport() == SmbTransportType.QUIC) {
            if (selected != Smb2Dialect.SMB_3_1_1) {
                throw new SmbException(host + " selected dialect " + selected + " over QUIC, but QUIC is defined for SMB 3.1.1 only");
            }
            transportLevelSecurity = resp.acceptsTransportLevelSecurity();
            LOG.debug("QUIC transport level security was {0} by {1}",
                    transportLevelSecurity ? "accepted" : "declined", host);
        }

        applySecurityResult(selected, resp, offeredCiphers, preauth);
        applySizeLimits(selected, resp);

        serverGuid = resp.serverGuid.clone();
        serverCapabilities = resp.capabilities;
        serverSigningEnabled = resp.signingEnabled();
        serverSigningRequired = resp.signingRequired();
        negotiateToken = resp.securityBuffer.clone();
        dialect = selected;
        negotiated = true;

        LOG.debug("negotiated {0} with {1}:{2} guid={3} cipher={4} maxRead={5} maxWrite={6}",
                selected, host, port, Hex.guid(serverGuid), Smb3Ciphers.name(cipherId), maxReadSize, maxWriteSize);
    }

    private Smb2Dialect validateDialect(Smb2NegotiateRequest req, Smb2NegotiateResponse resp) throws SmbException {
        int revision = resp.dialectRevision;
        // The wildcard dialect asks for a renegotiation, which this client does not perform.
        if (revision == Smb2Dialect.SMB_2_WILDCARD.value()) {
            throw new SmbProtocolException(host + " answered with the multi-protocol wildcard dialect 0x02FF; "
                    + "this client only speaks SMB2 and cannot renegotiate");
        }
        // A dialect must have been offered before it is even looked up, so a known dialect that
        // was not offered is still refused.
        if (!req.offersDialect(revision)) {
            throw new SmbProtocolException(String.format(
                    "%s selected dialect 0x%04X, which was not among the %d dialects offered",
                    host, revision, req.dialects.length));
        }
        Smb2Dialect selected = Smb2Dialect.of(revision);
        if (selected == null) {
            throw new SmbProtocolException(String.format("%s selected unknown dialect 0x%04X", host, revision));
        }
        return selected;
    }

    private void applySecurityResult(Smb2Dialect selected, Smb2NegotiateResponse resp,
                                     int[] offeredCiphers, PreauthIntegrity preauth) throws SmbException {
        if (selected.supportsNegotiateContexts()) {
            // Only SHA-512 (1) is defined; any other value would derive keys that cannot match.
            int hash = resp.hashAlgorithm();
            if (hash != 1) {
                throw new SmbProtocolException(String.format(
                        "%s selected SMB 3.1.1 but named pre-auth hash algorithm 0x%04X; only SHA-512 is defined, "
                                + "and without an agreed hash the derived keys cannot match", host, hash));
            }
            // The chain is kept only on a dialect with negotiate contexts; every later session
            // setup starts from a copy of it.
            connectionPreauth = preauth;
            int chosen = resp.cipherId();
            if (chosen != 0) {
                // A chosen cipher must be one this client offered and one it can run. A value of 0
                // means the server chose none, and cipherId then stays 0.
                if (!contains(offeredCiphers, chosen)) {
                    throw new SmbProtocolException(String.format(
                            "%s selected cipher %s, which was not offered", host, Smb3Ciphers.name(chosen)));
                }
                if (Smb3Ciphers.forId(chosen) == null) {
                    throw new SmbProtocolException(host + " selected unsupported cipher " + Smb3Ciphers.name(chosen));
                }
                cipherId = chosen;
            }
        } else {
            connectionPreauth = null;
            // Older SMB 3 dialects have no encryption context, so a fixed cipher id is assumed
            // when the server advertises the capability.
            if (selected.isSmb3() && config.encryptionEnabled() && resp.supportsEncryptionCapability()) {
                cipherId = 1;
            }
        }

        // Either advertised flag counts as the server being able to sign.
        if (config.signingRequired() && !resp.signingEnabled() && !resp.signingRequired()) {
            throw new SmbException("signing is required by this configuration but " + host
                    + " did not advertise SIGNING_ENABLED");
        }
        // This runs after both branches, so it covers a 3.1.1 server that chose no cipher as well
        // as an older server without the capability.
        if (config.encryptionRequired() && cipherId == 0) {
            throw new SmbException("encryption is required by this configuration but " + host
                    + " negotiated no cipher on " + selected);
        }
    }

    private void applySizeLimits(Smb2Dialect selected, Smb2NegotiateResponse resp) {
        // LARGE_MTU counts only on dialects with multi-credit support, even when the server sets
        // the bit.
        boolean largeMtu = selected.supportsMultiCredit() && resp.supportsLargeMtu();
        // Without LARGE_MTU a PDU body cannot exceed 64 KiB.
        int ceiling = largeMtu ? Integer.MAX_VALUE : SMALL_MTU_LIMIT;
        // Each limit is the smallest of the server's offer, the configured size and the MTU
        // ceiling. A server offering 8 MiB, a 1 MiB setting and no LARGE_MTU give 65536.
        maxReadSize = clamp(resp.maxReadSize, Math.min(config.maxReadSize(), ceiling));
        maxWriteSize = clamp(resp.maxWriteSize, Math.min(config.maxWriteSize(), ceiling));
        maxTransactSize = clamp(resp.maxTransactSize, Math.min(config.transactBufferSize(), ceiling));
    }

    private static int clamp(long serverValue, int configValue) {
        long v = Math.min(serverValue, configValue);
        if (v <= 0) v = SMALL_MTU_LIMIT; // A zero must not become a zero-byte chunk size.
        return (int) Math.min(v, Integer.MAX_VALUE);
    }

    private static boolean contains(int[] values, int wanted) {
        for (int v : values) if (v == wanted) return true;
        return false;
    }

    /* ---------------------------------------------------------------------
     * Session setup
     * ------------------------------------------------------------------ */

    /**
     * Establish a session, and with it signing and, where negotiated, encryption.
     *
     * <p>A guest or anonymous result is accepted only when the configuration allows it and the
     * credentials did not name a user; see {@link #fallbackRefused}.</p>
     */
    public SmbSession authenticate(SmbCredentials credentials) throws java.io.IOException {
        if (credentials == null) throw new IllegalArgumentException("credentials == null");
        requireNegotiated();

        // An anonymous logon has no shared secret to sign with, so a signing requirement cannot be met.
        if (config.signingRequired() && unsignableIdentity(credentials)) {
            throw new SmbAuthException("signing is required but " + describe(credentials)
                    + " is an anonymous logon, which has no shared secret either side could sign with; "
                    + "supply real credentials or clear signingRequired");
        }

        try (SmbTrace.Scope bound = trace.bind()) {
            return authenticateBound(credentials);
        } catch (java.io.IOException | RuntimeException e) {
            trace.log("authentication as " + describe(credentials) + " failed: " + e);
            throw e;
        }
    }

    private SmbSession authenticateBound(SmbCredentials credentials) throws java.io.IOException {
        if (smb1 != null) return smb1.authenticate(credentials);
        Authenticator auth = Authenticators.create(config, credentials, host, negotiateToken);
        try {
            // Each session setup continues from a copy of the connection's chain.
            PreauthIntegrity chain = connectionPreauth == null ? null : connectionPreauth.copy();
            // SIGNING_ENABLED, plus SIGNING_REQUIRED when configured
            int sessionSecurityMode = 1 | (config.signingRequired() ? 2 : 0);
            // Capabilities: DFS when both sides use it
            int sessionCapabilities = config.dfsEnabled() && serverSupportsDfs() ? 1 : 0;

            byte[] serverToken = null;
            long sessionId = 0;
            // Only a mechanism that reports completion may send an empty token, and at most once
            // per logon.
            boolean sentEmptyLeg = false;

            // A server that keeps answering MORE_PROCESSING is given up on after 16 legs with an
            // SmbAuthException.
            for (int leg = 1; leg <= MAX_SESSION_SETUP_LEGS; leg++) {
                // On the first leg serverToken is null; after that it holds the security buffer of
                // the previous MORE_PROCESSING response.
                byte[] token = auth.nextToken(serverToken);
                if (token == null) {
                    // Only a finished mechanism may send an empty token, and only once.
                    if (!auth.isComplete() || sentEmptyLeg) {
                        throw new SmbAuthException(auth.mechanismName() + " produced no token on leg " + leg
                                + " but the exchange with " + host + " is not finished");
                    }
                    token = new byte[0];
                    sentEmptyLeg = true;
                }

                Smb2SessionSetupRequest req = new Smb2SessionSetupRequest(token, sessionSecurityMode, sessionCapabilities);

                // Each leg's request enters the chain when it is sent. The chain order is
                // therefore NEGOTIATE request and response, then request, response, and so on,
                // ending with the final request.
                Smb2SessionSetupResponse resp = (Smb2SessionSetupResponse) transceive(req,
                        sessionId, 0, null, null, chain, "SESSION_SETUP", config.requestTimeoutMs());

                // The server assigns the SessionId in its first response, and later legs are sent
                // with it. A later zero does not erase it.
                if (resp.header.sessionId != 0) sessionId = resp.header.sessionId;

                if (resp.status() == 0xC0000016) { // STATUS_MORE_PROCESSING_REQUIRED
                    // Only intermediate responses are folded in. The final success response stays
                    // out of the chain, because the keys are derived from the hash as it stands
                    // after the last request, and that response is then verified with those keys.
                    if (chain != null) chain.update(resp.raw, 0, resp.raw.length);
                    serverToken = resp.securityBuffer;
                    continue;
                }

                if (resp.securityBuffer != null && resp.securityBuffer.length > 0) {
                    auth.nextToken(resp.securityBuffer); // final mutual-auth token, if any
                }
                // The server may accept before the mechanism has finished. That is refused,
                // because there is no session key to derive from yet.
                if (!auth.isComplete()) {
                    throw new SmbAuthException(host + " completed SESSION_SETUP before " + auth.mechanismName()
                            + " had produced a session key");
                }
                if (sessionId == 0) {
                    throw new SmbProtocolException(host + " returned a successful SESSION_SETUP with a zero SessionId");
                }

                // The keys are derived from the chain's value at this point. The chain is null on
                // dialects without pre-auth integrity, and the keys are then derived without a
                // hash.
                SessionState st = deriveSession(auth, chain == null ? null : chain.value(), sessionId);
                st.sessionId = sessionId;
                // The server has already allocated the session, so log it off if it is rejected here.
                try {
                    finishSession(st, resp, credentials);
                } catch (java.io.IOException | RuntimeException e) {
                    discardSession(st);
                    throw e;
                }
                // The session enters the map only after it has passed every check. Until then,
                // sendAsync refuses it and incoming frames are not checked against it.
                sessions.put(sessionId, st);
                LOG.debug("session 0x{0} on {1}:{2} via {3}{4}{5}",
                        Long.toHexString(sessionId), host, port, auth.mechanismName(),
                        st.signing ? (st.signingRequired ? " signed (required)" : " signed") : "",
                        st.encrypt ? " encrypted" : "");
                return new SmbSession(this, sessionId, resp.sessionFlags);
            }
            throw new SmbAuthException(auth.mechanismName() + " did not converge after "
                    + MAX_SESSION_SETUP_LEGS + " SESSION_SETUP exchanges with " + host);
        } finally {
            // The authenticator is closed on every path, whether the logon succeeds or fails.
            auth.close();
        }
    }

    private SessionState deriveSession(Authenticator auth, byte[] frozenHash, long sessionId) throws SmbException {
        byte[] gss = auth.sessionKey();
        if (gss == null || gss.length == 0) {
            throw new SmbAuthException(auth.mechanismName() + " completed without a session key");
        }
        // The session key is fixed at 16 bytes: a 32-byte key keeps its first 16 bytes, and a
        // shorter one is padded with zeros.
        byte[] sessionKey = java.util.Arrays.copyOf(gss, 16);
        byte[] fullKey = auth.fullSessionKey();
        SessionState st = new SessionState(dialect, sessionId);
        st.sessionKey = sessionKey;
        st.cipherId = cipherId;
        st.keys = Smb3Keys.derive(dialect, sessionKey, fullKey, frozenHash, cipherId);
        st.preauthHash = frozenHash;
        return st;
    }

    private void finishSession(SessionState st, Smb2SessionSetupResponse resp,
                               SmbCredentials credentials) throws java.io.IOException {
        st.guest = resp.isGuest();
        st.anonymous = resp.isNull();
        if (st.guest || st.anonymous) {
            // A named user that lands on a guest or anonymous session is refused first, so its
            // message takes precedence over the configuration checks below.
            SmbAuthException refused = fallbackRefused(credentials, st.guest, st.anonymous, host);
            if (refused != null) throw refused;
            if (!config.allowGuestLogin()) {
                throw new SmbAuthException(host + " downgraded the logon for " + describe(credentials)
                        + " to " + (st.guest ? "guest" : "anonymous") + ", which this configuration does not allow");
            }
            if (config.signingRequired()) {
                throw new SmbAuthException("signing is required but " + host + " established a "
                        + (st.guest ? "guest" : "anonymous") + " session, which cannot be signed");
            }
            if (config.encryptionRequired()) {
                throw new SmbAuthException("encryption is required but " + host + " established a "
                        + (st.guest ? "guest" : "anonymous") + " session, which cannot be encrypted");
            }
            // An accepted guest or anonymous session carries no signing or encryption, and enforce
            // skips the signature check for it.
            st.signing = false;
            st.signingRequired = false;
            st.encrypt = false;
            st.cipher = null;
            st.established = true;
            LOG.warn("{0} mapped {1} to a {2} session; it will be neither signed nor encrypted",
                    host, describe(credentials), st.guest ? "guest" : "null");
            return;
        }

        // signingInForce can turn signing on against the configuration when the server requires
        // it; an anonymous logon never signs.
        st.signing = signingInForce(credentials);
        st.signingRequired = signingRequiredFor(credentials);

        // The final response must be signed when the configuration requires signing, or when signing
        // is required for the session or the dialect is SMB 3.1.1, and unsigned session setups are
        // not allowed.
        boolean mustBeSigned = config.signingRequired()
                || ((st.signingRequired || dialect == Smb2Dialect.SMB_3_1_1) && !config.allowUnsignedSessionSetup());
        // A signature that is present is verified whenever a key was derived, even when none was
        // required. OK can therefore mean either verified, or unsigned and not required.
        switch (checkSignature(dialect, st.signingKey(), mustBeSigned,
                resp.header.isSigned(), resp.raw, 0, resp.raw.length)) {
            case MISMATCH:
                throw new SmbProtocolException("the final SESSION_SETUP response from " + host
                        + " carries a signature that does not verify");
            case UNSIGNED:
                throw new SmbProtocolException("the final SESSION_SETUP response from " + host
                        + " was not signed; an authenticated session must be established with a signature the client can verify");
            case UNVERIFIABLE:
                throw new SmbProtocolException("the final SESSION_SETUP response from " + host
                        + " is signed with a key this client could not derive, so the signature cannot be verified");
            case OK:
                // OK without a signature means the exchange went unverified, so a warning is
                // logged in every such case and the session continues.
                if (!resp.header.isSigned()) {
                    if (st.signingRequired && config.allowUnsignedSessionSetup()) {
                        LOG.warn("{0} requires signing yet left the final SESSION_SETUP response unsigned, which MS-SMB2 3.3.5.5.3 obliges it to sign; allowUnsignedSessionSetup is set, so the session continues"
                                + (dialect == Smb2Dialect.SMB_3_1_1
                                ? " with its pre-authentication integrity chain unvalidated and a dialect or cipher downgrade undetectable"
                                : ""), host);
                    }
                    warnUnsignedSession();
                }
                break;
        }

        st.cipher = st.cipherId == 0 ? null : Smb3Ciphers.forId(st.cipherId);
        // A session encrypts only when all of these hold: it has a cipher and both keys, the
        // configuration enables encryption, and QUIC transport level security is not in force. The
        // server must also ask for encryption, or the configuration require it.
        boolean canEncrypt = st.cipher != null && st.keys != null
                && st.keys.encryptionKey != null && st.keys.decryptionKey != null;
        // With transport level security the session is not encrypted at the SMB level.
        st.encrypt = canEncrypt && config.encryptionEnabled() && !transportLevelSecurity
                && (resp.encryptData() || config.encryptionRequired());

        // Both checks below are skipped under QUIC transport level security, because such a
        // session does not encrypt at the SMB level.
        if (config.encryptionRequired() && !st.encrypt && !transportLevelSecurity) {
            throw new SmbException("encryption is required but no usable cipher was established for the session on " + host);
        }
        if (resp.encryptData() && !st.encrypt && !transportLevelSecurity) {
            throw new SmbException(host + " requires this session to be encrypted but no usable cipher was established"
                    + (config.encryptionEnabled() ? "" : "; encryption is disabled in this configuration"));
        }

        st.established = true;
    }

    /** Log off a session whose establishment was rejected, ignoring any failure. */
    private void discardSession(SessionState st) {
        // A session the server never numbered, or a transport that is already gone, leaves nothing
        // to log off.
        if (st.sessionId == 0 || !transport.isConnected()) return;
        try {
            // A guest or anonymous session is logged off unsigned.
            byte[] key = st.guest || st.anonymous ? null : st.signingKey();
            transceive(new Smb2LogoffRequest(), st.sessionId, 0, key, null, null, "LOGOFF", LOGOFF_TIMEOUT_MS);
        } catch (java.io.IOException | RuntimeException e) {
            LOG.debug("could not log off the rejected session 0x{0} on {1}: {2}",
                    Long.toHexString(st.sessionId), host, String.valueOf(e));
        }
    }

    /**
     * Whether this logon signs: never for an anonymous logon, otherwise when the configuration
     * enables signing or the server requires it.
     */
    private boolean signingInForce(SmbCredentials credentials) {
        if (unsignableIdentity(credentials)) return false;
        if (config.signingEnabled()) return true;
        if (!serverSigningRequired) return false;
        LOG.warn("{0} requires signing, so it is enabled for this session even though the configuration asked for it to be off", host);
        return true;
    }

    /** Whether responses on this logon must be signed. */
    private boolean signingRequiredFor(SmbCredentials credentials) {
        if (unsignableIdentity(credentials)) return false;
        return config.signingRequired() || serverSigningRequired;
    }

    /** The result of checking a response against the key its session should be signed with. */
    enum SignatureVerdict { OK, MISMATCH, UNSIGNED, UNVERIFIABLE }

    /**
     * Check a response's signature. A present signature is verified whenever a key is held; an
     * absent or unverifiable one is a failure only when the response was required to be signed.
     *
     * @param dialect  the negotiated dialect, which selects the MAC
     * @param key      the key the response should be signed with, or null when none exists
     * @param required whether the response is required to be signed
     * @param signed   whether a signature is present
     * @param pdu      a buffer holding the PDU
     * @param off      the offset of the PDU
     * @param len      the length of the PDU
     */
    static SignatureVerdict checkSignature(Smb2Dialect dialect, byte[] key, boolean required, boolean signed,
                                           byte[] pdu, int off, int len) {
        // With a signature and a key, the verdict is the verification result. Otherwise a response
        // that was not required to be signed is OK. A required one is UNVERIFIABLE when signed
        // without a key, and UNSIGNED when not signed.
        if (signed && key != null) {
            return Smb2Signing.verify(dialect, key, pdu, off, len)
                    ? SignatureVerdict.OK : SignatureVerdict.MISMATCH;
        }
        if (!required) return SignatureVerdict.OK;
        return signed ? SignatureVerdict.UNVERIFIABLE : SignatureVerdict.UNSIGNED;
    }

    /** Warn that nothing authenticated the NEGOTIATE exchange of this session. */
    private void warnUnsignedSession() {
        String remedy = " Set signingRequired(true) on the SmbConfig to refuse such a session.";
        if (dialect != null && dialect.supportsNegotiateContexts()) {
            LOG.warn("{0} left the final SESSION_SETUP response unsigned, and neither this configuration nor the server requires signing, "
                    + "so the SMB 3.1.1 pre-authentication integrity hash was never validated: the NEGOTIATE exchange that chose the dialect "
                    + "and the cipher is unauthenticated, and a downgrade of either would go undetected." + remedy, host);
        } else {
            LOG.warn("{0} left the final SESSION_SETUP response unsigned, and neither this configuration nor the server requires signing, "
                    + "so nothing authenticates the NEGOTIATE exchange that chose the dialect." + remedy, host);
        }
    }

    /** True when the credentials identify no user, and so can produce no signing key. */
    private static boolean unsignableIdentity(SmbCredentials c) {
        return c.isAnonymous();
    }

    /**
     * True when the credentials name an account that a guest or anonymous session can never
     * legitimately stand in for: not anonymous, not of type GUEST, and with a user name other
     * than "guest".
     *
     * @return whether a guest/anonymous result for these credentials is a fallback rather than an answer
     */
    static boolean namesAUser(SmbCredentials c) {
        // False for anonymous or GUEST credentials, and for an empty or missing user name or
        // "guest" in any case. Only a real, non-guest user name counts.
        if (c == null || c.isAnonymous() || c.type() == SmbCredentials.Type.GUEST) return false;
        String user = c.username();
        return user != null && !user.isEmpty() && !user.equalsIgnoreCase("guest");
    }

    /**
     * Decide whether a guest or anonymous answer to this logon must be refused, and build the
     * exception if so.
     *
     * @param c        the credentials presented
     * @param guest    whether the server assigned a guest session
     * @param nullUser whether the server assigned an anonymous session
     * @param host     the server's host, named in the message
     * @return {@code null} when acceptable, otherwise the failure to throw
     */
    static SmbAuthException fallbackRefused(SmbCredentials c, boolean guest, boolean nullUser, String host) {
        // Returns null for a normal session, and for credentials that name no user. Only a named
        // user falling back to guest or null is refused.
        if (!(guest || nullUser) || !namesAUser(c)) return null;
        return new SmbAuthException(host + " did not log " + describe(c) + " on: it gave a "
                + (guest ? "guest" : "null") + " session instead, which a named user is never allowed to fall back to. "
                + "Check the user name and password; on Samba, 'map to guest = Bad User' maps an unknown user name to guest, "
                + "and on Windows XP 'simple file sharing' maps every network logon to Guest");
    }

    /** Render the credentials for a message, without the password. */
    static String describe(SmbCredentials c) {
        // Renders domain/user, or just the user when the domain is empty; an empty or null user
        // shows as <anonymous>.
        String user = c.username() == null || c.username().isEmpty() ? "<anonymous>" : c.username();
        return c.domain() == null || c.domain().isEmpty() ? user : c.domain() + "/" + user;
    }

    /* ---------------------------------------------------------------------
     * Request send / receive
     * ------------------------------------------------------------------ */

    /**
     * Send a session-scoped request on {@code treeId} and wait for its response, named after
     * its command.
     *
     * @param req       the request to send
     * @param session   the session the request belongs to
     * @param treeId    the tree the request names
     * @return the response
     * @throws IOException on failure
     */
    Smb2Response send(Smb2Request req, SmbSession session, int treeId) throws java.io.IOException {
        return send(req, session, treeId, Smb2Command.name(req.header.command));
    }

    /**
     * Send a session-scoped request on {@code treeId} and wait for its response, with the
     * configured request timeout.
     *
     * @param req       the request to send
     * @param session   the session the request belongs to
     * @param treeId    the tree the request names
     * @param operation the operation reported in timeout and error messages
     * @return the response
     * @throws IOException on failure
     */
    Smb2Response send(Smb2Request req, SmbSession session, int treeId, String operation) throws java.io.IOException {
        return send(req, session, treeId, operation, config.requestTimeoutMs());
    }

    /** As the above, waiting at most the given time. */
    Smb2Response send(Smb2Request req, SmbSession session, int treeId, String operation, long timeoutMs) throws java.io.IOException {
        return sendAsync(req, session, treeId, operation, timeoutMs).await();
    }

    /**
     * Send without waiting: sign and write the request, then hand back the exchange.
     *
     * @param req       the request
     * @param session   the session, or {@code null} when there is none
     * @param treeId    the tree, or 0 when there is none
     * @param operation a short description for diagnostics and errors
     * @return the exchange, whose {@link Exchange#await()} collects the response
     * @throws java.io.IOException on an I/O failure while sending
     */
    Exchange sendAsync(Smb2Request req, SmbSession session, int treeId, String operation) throws java.io.IOException {
        return sendAsync(req, session, treeId, operation, config.requestTimeoutMs());
    }

    /**
     * As the above, with the reply deadline stated by the caller.
     *
     * @param req       the request
     * @param session   the session, or {@code null} when there is none
     * @param treeId    the tree, or 0 when there is none
     * @param operation a short description for diagnostics and errors
     * @param timeoutMs how long the reply may take
     * @return the exchange, whose {@link Exchange#await()} collects the response
     * @throws java.io.IOException on an I/O failure while sending
     */
    Exchange sendAsync(Smb2Request req, SmbSession session, int treeId, String operation, long timeoutMs) throws java.io.IOException {
        requireNegotiated();
        // CANCEL reuses another request's MessageId and gets no response, so it cannot go through
        // the pending map.
        if (req.header.command == 12) { // CANCEL
            throw new IllegalArgumentException("CANCEL has no response; use cancel(messageId)");
        }
        if (smb1 != null) return smb1.sendAsync(req, session, treeId, operation, timeoutMs);

        SessionState st = session == null ? null : sessions.get(session.sessionId());
        if (session != null && st == null) {
            // STATUS_USER_SESSION_DELETED
            throw new SmbSessionExpiredException(0xC0000203,
                    operation + " on a session that is no longer valid");
        }

        // A request is encrypted when its session encrypts everything or its tree is marked as
        // encrypting. In either case the session must hold a cipher and both keys.
        boolean encrypt = st != null && st.canEncrypt()
                && (st.encrypt || st.encryptedTrees.contains(treeId));
        // Encrypted requests are not signed.
        byte[] signingKey = encrypt || st == null || !st.signing ? null : st.signingKey();
        // Without a session the request goes out with SessionId 0, unsigned and unencrypted.
        long sessionId = st == null ? 0 : st.sessionId;

        return transceiveAsync(req, sessionId, treeId, signingKey, encrypt ? st : null, null, operation, timeoutMs);
    }

    /**
     * How many requests of {@code chunkSize} bytes a caller may keep in flight, given the
     * credits this connection has held, less a reserve.
     *
     * @param configuredDepth the number of requests the caller is prepared to have in flight
     * @param chunkSize       the number of bytes in one request
     * @return how many may be in flight at once, at least one
     */
    int pipelineDepth(int configuredDepth, int chunkSize) {
        if (smb1 != null) return smb1.pipelineDepth(configuredDepth);
        int ceiling = Math.max(1, configuredDepth);
        // A depth of 1, or a chunk size of zero or less, means no pipelining.
        if (ceiling == 1 || chunkSize <= 0) return 1;
        // Credits are counted per 64 KiB, rounding up. 65536 bytes cost 1 credit, 65537 bytes cost
        // 2, and 1 MiB costs 16.
        int perChunk = (chunkSize - 1) / SMALL_MTU_LIMIT + 1;
        // With a high-water mark of 512 and 1 MiB chunks this gives (512 - 32) / 16 = 30. A mark
        // at or below the reserve gives 0 or less, and the result is then raised to 1.
        int usable = (creditHighWater - CREDIT_RESERVE) / perChunk;
        return Math.max(1, Math.min(ceiling, usable));
    }

    /**
     * Send a request outside any session and tree, and wait for its response.
     *
     * @param req the request to send
     * @return the response
     * @throws IOException on failure
     */
    Smb2Response sendUnauthenticated(Smb2Request req) throws java.io.IOException {
        if (smb1 != null) throw new SmbException(Smb2Command.name(req.header.command) + " has no SMB1 form");
        if (req.header.command == 12) { // CANCEL
            throw new IllegalArgumentException("CANCEL has no response; use cancel(messageId)");
        }
        return transceive(req, 0L, 0, null, null, null,
                Smb2Command.name(req.header.command), config.requestTimeoutMs());
    }

    private Smb2Response transceive(Smb2Request req, long sessionId, int treeId, byte[] signingKey,
                                    SessionState encryptWith, PreauthIntegrity preauth,
                                    String operation, long timeoutMs) throws java.io.IOException {
        return transceiveAsync(req, sessionId, treeId, signingKey, encryptWith, preauth, operation, timeoutMs).await();
    }

    /**
     * Assign a MessageId and credits, sign, encrypt and write the PDU, and return the exchange
     * which will collect its response.
     */
    private Exchange transceiveAsync(Smb2Request req, long sessionId, int treeId, byte[] signingKey,
                                     SessionState encryptWith, PreauthIntegrity preauth,
                                     String operation, long timeoutMs) throws java.io.IOException {
        // Checked before credits are taken, so a dead connection fails at once instead of waiting
        // for credits.
        checkAlive(operation);

        Smb2Header h = req.header;
        h.sessionId = sessionId;
        h.treeId = treeId;
        // A request header carries no status; this clears any value left from an earlier use of
        // the header.
        h.status = 0;
        h.flags &= ~Smb2Header.FLAGS_SIGNED; // SMB2_FLAGS_SIGNED, set by the signer if it signs
        // The signature bytes are cleared as well, so a reused request object never goes out
        // carrying an earlier signature.
        java.util.Arrays.fill(h.signature, (byte) 0);
        if (req.isDfsOperation()) h.flags |= Smb2Header.FLAGS_DFS_OPERATIONS; // SMB2_FLAGS_DFS_OPERATIONS

        Smb2Dialect d = dialect;
        // Dialects without multi-credit send a CreditCharge of 0, but the request still spends one
        // credit and one MessageId.
        int charge = d != null && d.supportsMultiCredit() ? req.creditCharge() : 0;
        int units = Math.max(1, charge);

        // Credits are taken before idLock is entered, so a sender blocked here for up to timeoutMs
        // does not stop other threads from allocating ids.
        acquireCredits(units, operation, timeoutMs);

        long messageId;
        Pending p;
        boolean sent = false;
        synchronized (idLock) {
            messageId = nextMessageId;
            // A request charged N credits takes N consecutive MessageIds, so the counter moves on
            // by the charge. A request charged 4 at id 10 uses 10 to 13, and the next request
            // starts at 14. No other thread can be handed an id inside that range.
            nextMessageId += units;
            h.creditCharge = charge;
            // Asks for enough credits to bring the held count back up to CREDIT_WINDOW, and never
            // fewer than this request's own charge. With 100 permits free it asks for 412; with
            // 600 free it asks for the charge alone.
            h.credits = Math.max(units, CREDIT_WINDOW - credits.availablePermits());
            h.messageId = messageId;
            p = new Pending(messageId, req, operation, sessionId, treeId,
                    sessionId == 0 ? null : sessions.get(sessionId));
            // The entry is registered before the PDU is written, so a response that comes back at
            // once already finds its waiter.
            pending.put(messageId, p);
        }

        // A request that was not sent gives its credits back and is forgotten.
        try {
            Buf b = req.encode();
            byte[] wire = b.array();
            int len = b.limit();

            if (signingKey != null) Smb2Signing.sign(d, signingKey, wire, 0, len);
            // The chain hashes the request exactly as it goes on the wire: after signing and
            // before encryption. This is how the request side of NEGOTIATE and of every
            // SESSION_SETUP leg enters the chain.
            if (preauth != null) preauth.update(wire, 0, len);
            if (trace.packets()) trace.packet(true, wire, 0, len, operation, encryptWith != null);

            if (encryptWith != null) {
                byte[] wrapped = encrypt(encryptWith, wire, len);
                transport.send(wrapped, 0, wrapped.length);
            } else {
                transport.send(wire, 0, len);
            }
            sent = true;
        } finally {
            if (!sent) {
                // A PDU that never reached the transport drops its pending entry and returns its
                // credits. Its MessageId is not handed out again.
                pending.remove(messageId);
                credits.release(units);
            }
        }
        return new Exchange(this, p, timeoutMs);
    }

    private void acquireCredits(int units, String operation, long timeoutMs) throws java.io.IOException {
        try {
            // A timeout here leaves no MessageId allocated and no entry to clean up.
            if (!credits.tryAcquire(units, timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                throw new SmbTimeoutException(operation + " waited " + timeoutMs + " ms for " + units
                        + " credit(s) from " + host + ":" + port
                        + "; only " + credits.availablePermits() + " are available");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SmbException("interrupted while waiting for credits to send " + operation, e);
        }
    }

    /**
     * Wrap an outbound PDU in a transform header. The nonce is a per-session counter,
     * little-endian and zero-padded.
     */
    private byte[] encrypt(SessionState st, byte[] plaintext, int len) throws java.io.IOException {
        AeadCipher cipher = st.cipher;
        // getAndIncrement hands each PDU sealed for this session its own counter value, even when
        // senders run concurrently.
        long counter = st.nonceCounter.getAndIncrement();

        Smb2TransformHeader th = new Smb2TransformHeader();
        th.sessionId = st.sessionId;
        th.flags = 1; // encrypted
        th.originalMessageSize = len;
        th.nonce = new byte[16];
        // The per-session counter fills the first 8 bytes, least significant byte first, and the
        // remaining bytes stay zero. Counter 258 gives nonce bytes 02 01 00 00 and so on.
        for (int i = 0; i < 8; i++) th.nonce[i] = (byte) (counter >>> (8 * i));

        // The 52-byte transform header; from the nonce onward (offset 20) it is the associated data.
        byte[] out = new byte[Smb2TransformHeader.SIZE + len];
        Buf hb = new Buf(Smb2TransformHeader.SIZE);
        th.encode(hb);
        System.arraycopy(hb.array(), 0, out, 0, Smb2TransformHeader.SIZE);
        // The associated data is bytes 20 to 51 of the transform header: nonce,
        // OriginalMessageSize, reserved field, flags and SessionId. The Signature field at bytes 4
        // to 19 is excluded, because it receives the tag only after encryption.
        byte[] aad = java.util.Arrays.copyOfRange(out, 20, Smb2TransformHeader.SIZE);

        // Only the cipher's nonce length is used, taken from the front of the 16-byte field.
        byte[] nonce = java.util.Arrays.copyOf(th.nonce, cipher.nonceLength());
        byte[] tag = new byte[16];
        try {
            byte[] ciphertext = cipher.encrypt(st.keys.encryptionKey, nonce, aad, plaintext, 0, len, tag);
            System.arraycopy(ciphertext, 0, out, 52, len);
        } catch (GeneralSecurityException e) {
            throw new SmbException("failed to encrypt a PDU for " + host + " with " + cipher.name(), e);
        }
        // The 16-byte tag goes into the transform header's Signature field at offset 4.
        System.arraycopy(tag, 0, out, 4, tag.length);
        return out;
    }

    /**
     * Cancel an outstanding request. Does nothing when the request is no longer pending.
     *
     * @param messageId the message to cancel
     * @throws java.io.IOException on an I/O failure
     */
    void cancel(long messageId) throws java.io.IOException {
        Pending p = pending.get(messageId);
        if (p == null) return;
        if (smb1 != null) { smb1.abandon(p); return; }
        sendCancel(p);
    }

    /** Send a CANCEL for a pending request, in the async form once its async id is known. */
    private void sendCancel(Pending p) throws java.io.IOException {
        SessionState st = sessions.get(p.request.header.sessionId);
        Smb2CancelRequest cancel = new Smb2CancelRequest();
        Smb2Header h = cancel.header;
        h.messageId = p.messageId;
        h.sessionId = p.request.header.sessionId;
        // CANCEL reuses the MessageId of the request it cancels and neither spends nor asks for
        // credits. It therefore takes no permit and registers no pending entry.
        h.creditCharge = 0;
        h.credits = 0;

        long asyncId = p.asyncId();
        // In the async form the header carries the AsyncId in place of a TreeId, so the tree is
        // set only in the sync form.
        if (asyncId != 0) {
            h.flags |= Smb2Header.FLAGS_ASYNC_COMMAND; // SMB2_FLAGS_ASYNC_COMMAND
            h.asyncId = asyncId;
        } else {
            h.treeId = p.request.header.treeId;
        }

        // Protected the same way as the request it cancels.
        boolean wrap = st != null && st.canEncrypt()
                && (st.encrypt || st.encryptedTrees.contains(p.request.header.treeId));
        Buf b = cancel.encode();
        byte[] wire = b.array();
        int len = b.limit();
        // A wrapped CANCEL is not signed, matching how sendAsync treats encrypted requests.
        if (!wrap && st != null && st.signing && st.signingKey() != null)
            Smb2Signing.sign(dialect, st.signingKey(), wire, 0, len);

        if (trace.packets()) trace.packet(true, wire, 0, len, "CANCEL of " + p.operation, wrap);
        if (wrap) {
            byte[] wrapped = encrypt(st, wire, len);
            transport.send(wrapped, 0, wrapped.length);
        } else {
            transport.send(wire, 0, len);
        }
    }

    /** Cancel a request we have stopped waiting for, ignoring any failure of the attempt. */
    private void cancelQuietly(Pending p) {
        if (smb1 != null) { smb1.abandon(p); return; }
        if (!transport.isConnected()) return;
        try {
            sendCancel(p);
        } catch (java.io.IOException | RuntimeException e) {
            LOG.debug("could not cancel {0} on {1}:{2}: {3}", p.operation, host, port, String.valueOf(e));
        }
    }

    /** Receives every frame from the transport and hands it to the SMB1 engine or to {@link #receive}. */
    private final class Reader implements SmbTransport.Listener {
        @Override public void onPacket(byte[] pdu) {
            try (SmbTrace.Scope bound = trace.bind()) {
                Smb1Engine engine = smb1;
                // The engine is read once, so a frame goes wholly to one path.
                if (engine != null) engine.receive(pdu); else SmbConnection.this.receive(pdu);
            } catch (Throwable t) {
                // Any exception while handling a frame tears down the whole connection and fails
                // every pending request, including a protocol violation on a single response.
                fatal(t);
            }
        }
        @Override public void onDisconnect(Throwable cause) {
            transportDown(cause);
        }
    }

    /** Handle one PDU from the reader thread. */
    private void receive(byte[] pdu) throws java.io.IOException {
        // Decryption comes first, because the SMB2 header, MessageId and credit grant of an
        // encrypted frame can only be read from the plaintext.
        final boolean wasEncrypted = Smb2TransformHeader.isTransformed(pdu);
        final byte[] plain = wasEncrypted ? decrypt(pdu) : pdu;
        // decrypt returns null for a session that is no longer in the map, and the frame is then
        // dropped unread.
        if (plain == null) return; // session already gone

        if (!Smb2Header.looksLikeSmb2(plain)) {
            throw new SmbProtocolException("received a " + plain.length
                    + "-byte frame from " + host + " that is neither an SMB2 header nor a transform header");
        }

        Buf b = new Buf(plain);
        Smb2Header h = Smb2Header.decode(b);

        if (trace.packets()) {
            Pending answers = pending.get(h.messageId);
            trace.packet(false, plain, 0, plain.length, answers == null ? null : answers.operation, wasEncrypted);
        }

        // Unsolicited notifications are ignored.
        if (h.messageId == OPLOCK_BREAK_MESSAGE_ID) {
            LOG.debug("ignoring an unsolicited {0} notification from {1}:{2}", Smb2Command.name(h.command), host, port);
            return;
        }

        // An interim STATUS_PENDING response keeps the request pending.
        boolean interim = h.status == 0x103 && h.isAsync();
        Pending p = pending.get(h.messageId);
        if (p == null) {
            // Even an unmatched response must meet its session's signing and encryption rules; a
            // violation here is fatal to the connection.
            checkProtection(h, plain, wasEncrypted);
            // A response that nobody waits for still returns the credits it grants. The late
            // answer to a timed-out request is one such case.
            grantCredits(h.credits, false);
            LOG.debug("dropping an unmatched {0} response from {1}:{2} for message id {3}",
                    Smb2Command.name(h.command), host, port, h.messageId);
            return;
        }
        // The response must name the session of its request, and an encrypted one must be sealed by that session.
        long sealedBy = wasEncrypted ? Smb2TransformHeader.decode(new Buf(pdu)).sessionId : 0;
        // A response naming the wrong session is dropped rather than thrown, so only its own
        // waiter is affected, and that waiter times out.
        if (!answersItsRequest(p, h, sealedBy)) return;
        checkProtection(p, h, plain, wasEncrypted);
        // Interim responses leave the entry in place, because the final response arrives under the
        // same MessageId.
        if (interim || pending.remove(h.messageId, p)) {
            grantCredits(h.credits, true);
        } else {
            // Another thread removed the entry first; the credits are still taken.
            p = null;
            grantCredits(h.credits, false);
        }
        if (p == null) {
            LOG.debug("dropping an unmatched {0} response from {1}:{2} for message id {3}",
                    Smb2Command.name(h.command), host, port, h.messageId);
            return;
        }

        // An interim response only records the async id and restarts the waiter's deadline; the
        // request stays pending until its final response.
        if (interim) {
            p.interim(h.asyncId);
            return;
        }
        deliver(p, h, plain, b);
    }

    /** Check the protection of a frame that matches no pending request, against the session it names. */
    private void checkProtection(Smb2Header h, byte[] plain, boolean wasEncrypted) throws SmbException {
        if (h.sessionId == 0 || h.messageId == OPLOCK_BREAK_MESSAGE_ID) return;
        if (unprotectedStatus(h.status)) return;

        SessionState st = sessions.get(h.sessionId);
        if (st == null || !st.established) return;
        enforce(st, h.treeId, h, plain, wasEncrypted);
    }

    /**
     * Whether a response names the session its request went out on. A SESSION_SETUP sent
     * without a session may be answered with a new one.
     */
    private boolean answersItsRequest(Pending p, Smb2Header h, long sealedBy) {
        // The first SESSION_SETUP goes out with SessionId 0 and is answered with the new id. That
        // is the only case where a response may name a session its request did not.
        boolean newSession = p.sessionId == 0 && p.request.header.command == Smb2Command.SESSION_SETUP; // SESSION_SETUP
        boolean ok = h.sessionId == p.sessionId || newSession;
        // An encrypted response must be sealed by the same session its header names.
        if (ok && sealedBy != 0 && sealedBy != h.sessionId) ok = false;
        if (!ok) {
            LOG.warn("dropping a {0} response from {1}:{2} for message id {3}: it names session 0x{4}{5}, "
                            + "but the request went out on session 0x{6}",
                    Smb2Command.name(h.command), host, port, h.messageId, Long.toHexString(h.sessionId),
                    sealedBy != 0 ? " sealed by 0x" + Long.toHexString(sealedBy) : "", Long.toHexString(p.sessionId));
        }
        return ok;
    }

    /** Check the protection of a response against the session and tree of its request. */
    private void checkProtection(Pending p, Smb2Header h, byte[] plain, boolean wasEncrypted) throws SmbException {
        SessionState st = p.session;
        if (st == null || !st.established) return;
        if (unprotectedStatus(h.status)) return;
        enforce(st, p.treeId, h, plain, wasEncrypted);
    }

    /**
     * Require encryption where the session or tree encrypts, and otherwise check the signature
     * of a plaintext response on an authenticated session.
     */
    private void enforce(SessionState st, int treeId, Smb2Header h, byte[] plain, boolean wasEncrypted)
            throws SmbException {
        // A plaintext response on a session or tree that encrypts is refused, whatever its
        // signature.
        if (!wasEncrypted && (st.encrypt || st.encryptedTrees.contains(treeId))) {
            throw new SmbProtocolException(String.format(
                    "%s sent a plaintext %s response on session 0x%016X, which requires encryption",
                    host, Smb2Command.name(h.command), h.sessionId));
        }
        // Encrypted frames are already integrity-protected.
        if (!wasEncrypted && !st.guest && !st.anonymous) {
            // Interim responses are not checked.
            if (h.status == 0x103 && h.isAsync()) return;
            // A missing signature fails here only when the session's signingRequired is set. A
            // signature that is present is still verified whenever a key is held.
            switch (checkSignature(dialect, st.signingKey(), st.signingRequired,
                    h.isSigned(), plain, 0, plain.length)) {
                case MISMATCH:
                    throw new SmbProtocolException(String.format(
                            "signature mismatch on a %s response from %s (message id %d, session 0x%016X)",
                            Smb2Command.name(h.command), host, h.messageId, h.sessionId));
                case UNSIGNED:
                    throw new SmbProtocolException(String.format(
                            "%s sent an unsigned %s response on session 0x%016X, which requires signing (message id %d)",
                            host, Smb2Command.name(h.command), h.sessionId, h.messageId));
                case UNVERIFIABLE:
                    throw new SmbProtocolException(String.format(
                            "%s signed a %s response on session 0x%016X with a key this client does not hold (message id %d)",
                            host, Smb2Command.name(h.command), h.sessionId, h.messageId));
                case OK:
                    // Accepted, nothing to report.
            }
        }
    }

    /** Statuses whose responses are not held to the session's signing and encryption rules. */
    private static boolean unprotectedStatus(int status) {
        // These statuses report that the session or tree is gone, so such a response may lack the
        // protection the session would otherwise demand.
        return status == NtStatus.USER_SESSION_DELETED // STATUS_USER_SESSION_DELETED
                || status == NtStatus.NETWORK_NAME_DELETED // STATUS_NETWORK_NAME_DELETED
                || status == NtStatus.NETWORK_SESSION_EXPIRED; // STATUS_NETWORK_SESSION_EXPIRED
    }

    /** Take granted credits, and raise the high-water mark if a new high was reached. */
    private void grantCredits(int granted, boolean matched) {
        if (granted <= 0) {
            if (matched && credits.availablePermits() == 0) {
                LOG.warn("{0}:{1} granted 0 credits while none were left; the send window is stalled until the server grants more", host, port);
            }
            return;
        }
        credits.release(granted);
        int now = credits.availablePermits();
        // The high-water mark only ever rises. pipelineDepth sizes its windows from it.
        if (now > creditHighWater) creditHighWater = now;
    }

    /** Complete a pending request with a decoded response or a failure. */
    private void deliver(Pending p, Smb2Header h, byte[] plain, Buf b) {
        int status = h.status;
        Smb2Response resp = p.request.createResponse();
        if (resp == null) {
            LOG.warn("{0} expects no response but one arrived from {1}", p.operation, host);
            return;
        }
        copyHeader(h, resp.header);
        resp.raw = plain;

        // Some responses are decoded even on a non-zero status. The SESSION_SETUP loop, for one,
        // reads STATUS_MORE_PROCESSING_REQUIRED from a delivered response.
        if (status != 0 && !resp.decodesOnStatus(status)) {
            Smb2ErrorResponse error = new Smb2ErrorResponse(h.command);
            copyHeader(h, error.header);
            error.raw = plain;
            try {
                // The body starts after the fixed 64-byte SMB2 header.
                b.position(Smb2Header.HEADER_SIZE); // past the SMB2 header
                error.decodeBody(b);
                if (error.errorData.length > 0) {
                    LOG.debug("{0} failed on {1} with {2} and {3} bytes of error data",
                            p.operation, host, NtStatus.name(status), error.errorData.length);
                }
            } catch (RuntimeException e) {
                // The status alone is reported; an unreadable body is only noted.
                LOG.debug("ignoring an undecodable ERROR body from {0}: {1}", host, String.valueOf(e));
            }
            // The error data is only logged; the caller sees an exception built from the status
            // alone.
            p.fail(SmbException.forStatus(status, p.operation));
            return;
        }

        try {
            b.position(Smb2Header.HEADER_SIZE); // past the SMB2 header
            resp.decodeBody(b);
        } catch (RuntimeException e) {
            p.fail(new SmbProtocolException("could not decode the " + p.operation + " response from " + host, e));
            return;
        }

        p.complete(resp);
    }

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
        // The signature array is shared with the decoded header, not copied.
        to.signature = from.signature;
    }

    /**
     * Decrypt an inbound transform PDU, keyed by its SessionId. Returns {@code null} for a
     * session this client no longer knows.
     */
    private byte[] decrypt(byte[] pdu) throws java.io.IOException {
        // 52 bytes is the fixed transform header. Anything shorter cannot carry the nonce,
        // SessionId and tag.
        if (pdu.length < 52) {
            throw new SmbProtocolException("truncated transform header from " + host + ": " + pdu.length + " bytes");
        }
        Smb2TransformHeader th = Smb2TransformHeader.decode(new Buf(pdu));

        SessionState st = sessions.get(th.sessionId);
        if (st == null) {
            LOG.debug("discarding an encrypted PDU from {0}:{1} for session 0x{2}, which is gone",
                    host, port, Long.toHexString(th.sessionId));
            return null;
        }
        // A transform frame for a session without a cipher is a protocol violation and is fatal;
        // it is not simply dropped.
        if (!st.canEncrypt()) {
            throw new SmbProtocolException(String.format(
                    "%s sent an encrypted PDU for session 0x%016X, which negotiated no cipher", host, th.sessionId));
        }

        int cipherTextLength = pdu.length - 52;
        // The same 32 header bytes the sender authenticated are used as associated data here, and
        // the tag is read from the Signature field.
        byte[] aad = java.util.Arrays.copyOfRange(pdu, 20, 52);
        byte[] nonce = java.util.Arrays.copyOf(th.nonce, st.cipher.nonceLength());

        byte[] plain;
        try {
            plain = st.cipher.decrypt(st.keys.decryptionKey, nonce, aad,
                    pdu, 52, cipherTextLength, th.signature);
        } catch (GeneralSecurityException e) {
            throw new SmbProtocolException("the authentication tag on an encrypted PDU from " + host + " did not verify", e);
        }
        // The size declared in the transform header must equal the decrypted length exactly.
        if (th.originalMessageSize != plain.length) {
            throw new SmbProtocolException(host + " declared an OriginalMessageSize of "
                    + th.originalMessageSize + " but the plaintext is " + plain.length + " bytes");
        }
        return plain;
    }

    /* ---------------------------------------------------------------------
     * Session state accessors
     * ------------------------------------------------------------------ */

    /** Record whether a tree requires encryption. */
    void treeEncryption(long sessionId, int treeId, boolean required) {
        SessionState st = sessions.get(sessionId);
        if (st == null) return;
        // An unknown session is ignored. A tree marked here is encrypted by sendAsync and checked
        // by enforce from its next message on.
        if (required) st.encryptedTrees.add(treeId);
        else st.encryptedTrees.remove(treeId);
    }

    /** Forget a disconnected tree on the session. */
    void treeDisconnected(long sessionId, int treeId) {
        SessionState st = sessions.get(sessionId);
        if (st != null) st.encryptedTrees.remove(treeId);
    }

    /** True when the session has a cipher and keys to encrypt with. */
    boolean sessionCanEncrypt(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.canEncrypt();
    }

    /** Stop tracking a session. */
    void sessionClosed(long sessionId) {
        // Once removed, sendAsync on the session throws SmbSessionExpiredException, and encrypted
        // frames for it are dropped.
        sessions.remove(sessionId);
    }

    /**
     * Whether every message on a session is encrypted.
     *
     * @return true when the session encrypts everything
     */
    boolean sessionEncrypts(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.encrypt;
    }

    /** Whether the session signs. */
    boolean sessionSigns(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.signing;
    }

    /** Whether the session is a guest session. */
    boolean sessionIsGuest(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.guest;
    }

    /** Whether the session is an anonymous session. */
    boolean sessionIsAnonymous(long sessionId) {
        SessionState st = sessions.get(sessionId);
        return st != null && st.anonymous;
    }

    /**
     * The session's application key.
     *
     * @param sessionId the session to read
     * @return a copy of the key, or {@code null} when the session is unknown or has none
     */
    byte[] sessionApplicationKey(long sessionId) {
        SessionState st = sessions.get(sessionId);
        if (st == null || st.keys == null) return null;
        // A copy, so callers cannot alter the key held here.
        return st.keys.applicationKey == null ? null : st.keys.applicationKey.clone();
    }

    /** Allocate the next MessageId for the SMB1 engine. */
    long smb1NextMessageId() {
        synchronized (idLock) {
            // SMB1 MessageIds advance by one and share the counter with SMB2 allocation.
            return nextMessageId++;
        }
    }

    /** Create a pending entry for the SMB1 engine, registering it when {@code tracked}. */
    Pending smb1Pending(long messageId, Smb2Request req, String operation, boolean tracked) {
        Pending p = new Pending(messageId, req, operation);
        // An untracked entry is never in the map, so the reader cannot complete it and teardown
        // does not fail it.
        if (tracked) pending.put(messageId, p);
        return p;
    }

    /** Remove a pending entry for the SMB1 engine. */
    void smb1Forget(long messageId) {
        pending.remove(messageId);
    }

    /** Wrap an SMB1 pending entry in an exchange. */
    Exchange smb1Exchange(Pending p, long timeoutMs) {
        return new Exchange(this, p, timeoutMs);
    }

    /** Fail if the connection is dead. */
    void smb1CheckAlive(String operation) throws java.io.IOException {
        checkAlive(operation);
    }

    /** Whether the session is registered on this connection. */
    boolean hasSession(long sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** Record the result of an SMB1 negotiation. */
    void smb1Negotiated(byte[] guid, int smb2Capabilities, boolean signingEnabled,
                        boolean signingRequired, int readSize, int writeSize, int transactSize,
                        byte[] securityBlob) {
        // SMB1 is recorded as a dialect, so the accessors and toString behave as they do after an
        // SMB2 negotiate.
        dialect = Smb2Dialect.SMB_1;
        serverGuid = guid.clone();
        serverCapabilities = smb2Capabilities;
        serverSigningEnabled = signingEnabled;
        serverSigningRequired = signingRequired;
        // SMB1 has no encryption.
        cipherId = 0;
        maxReadSize = readSize;
        maxWriteSize = writeSize;
        maxTransactSize = transactSize;
        negotiateToken = securityBlob == null ? new byte[0] : securityBlob.clone();
        negotiated = true;
    }

    /**
     * Register a session the SMB1 engine established, and hand back its client facade.
     *
     * @param st           the established session state
     * @param sessionFlags the flags the server returned
     * @return the session facade
     */
    SmbSession smb1SessionEstablished(SessionState st, int sessionFlags) {
        sessions.put(st.sessionId, st);
        return new SmbSession(this, st.sessionId, sessionFlags);
    }

    @Override
    public void close() {
        // compareAndSet makes teardown run once even when several threads call close.
        if (!closing.compareAndSet(false, true)) return;
        try (SmbTrace.Scope bound = trace.bind()) {
            // LOGOFF goes out before dead is set, because transceive refuses to send once the
            // connection is dead.
            logoffAll();
            dead = true;
            transport.close();
            // Fails whatever is still waiting, with no cause, once the transport is closed.
            failAll(null);
            sessions.clear();
            trace.log("connection to " + host + ":" + port + " closed");
        } finally {
            trace.closed();
        }
    }

    /** LOGOFF every session before the transport goes away. */
    private void logoffAll() {
        // Nothing is logged off once the connection has died; those sessions are simply forgotten
        // by sessions.clear().
        if (dead || !transport.isConnected()) return;
        if (smb1 != null) {
            for (SessionState st : new ArrayList<>(sessions.values())) {
                smb1.logoffQuietly(st.sessionId);
                sessions.remove(st.sessionId);
            }
            return;
        }
        // Iterates over a snapshot so that sessions can be removed along the way. A session is
        // removed even when its LOGOFF failed.
        for (SessionState st : new ArrayList<>(sessions.values())) {
            try {
                // LOGOFF names no tree, so only session-wide encryption applies: it is sealed when
                // the session encrypts everything, and otherwise signed when the session signs.
                boolean encrypt = st.canEncrypt() && st.encrypt;
                byte[] key = encrypt || !st.signing ? null : st.signingKey();
                transceive(new Smb2LogoffRequest(), st.sessionId, 0, key,
                        encrypt ? st : null, null, "LOGOFF", LOGOFF_TIMEOUT_MS);
            } catch (java.io.IOException | RuntimeException e) {
                // Teardown must not throw.
                LOG.debug("LOGOFF of session 0x{0} on {1} failed during teardown: {2}",
                        Long.toHexString(st.sessionId), host, String.valueOf(e));
            }
            sessions.remove(st.sessionId);
        }
    }

    /** The time teardown allows each exchange. */
    static long teardownTimeoutMs() {
        return LOGOFF_TIMEOUT_MS;
    }

    /**
     * Treat the connection as dead after a teardown exchange timed out, so the rest of the
     * teardown does not wait as well.
     *
     * @param operation the exchange which timed out, for the log
     * @param cause     the timeout, recorded so that later callers see why the connection is dead
     */
    void teardownTimedOut(String operation, SmbTimeoutException cause) {
        // Once the connection is dead, the remaining LOGOFFs fail at checkAlive instead of each
        // waiting out LOGOFF_TIMEOUT_MS.
        if (dead) return;
        LOG.warn("{0} to {1}:{2} timed out; treating the connection as dead so the remaining teardown does not stall as well",
                operation, host, port);
        dead = true;
        deadCause = cause;
        failAll(cause);
        transport.close();
    }

    /** The transport went away: mark the connection dead and fail every pending request. */
    private void transportDown(Throwable cause) {
        // The transport is already gone here, so it is not closed again.
        dead = true;
        if (cause != null) deadCause = cause;
        failAll(cause);
    }

    /** Tear the connection down after a fatal error, failing every pending request. */
    private void fatal(Throwable cause) {
        // The dead check keeps a later fatal error from logging and tearing down a second time.
        if (dead) return;
        LOG.error("tearing down the connection to " + host + ":" + port, cause);
        dead = true;
        deadCause = cause;
        failAll(cause);
        transport.close();
    }

    private void failAll(Throwable cause) {
        // Iterates over a snapshot of ids. remove returns null for an entry a waiter or the reader
        // took first, so that entry is not failed twice.
        for (Long id : new ArrayList<>(pending.keySet())) {
            Pending p = pending.remove(id);
            if (p != null) p.fail(disconnected(p.operation, cause));
        }
        credits.release(CREDIT_WINDOW); // unblock any sender waiting for credits
        Smb1Engine engine = smb1;
        if (engine != null) engine.connectionFailed(cause);
    }

    private IOException disconnected(String operation, Throwable cause) {
        String base = operation + " failed: the connection to " + host + ":" + port + " closed";
        return cause == null ? new SmbException(base) : new SmbException(base, cause);
    }

    private void requireNegotiated() throws java.io.IOException {
        if (!negotiated) {
            throw new SmbException("the connection to " + host + ":" + port + " has not negotiated yet");
        }
        checkAlive("request");
    }

    /** Refuse work on a dead connection, reporting why it died. */
    private void checkAlive(String operation) throws java.io.IOException {
        // The recorded cause travels with the exception, so callers see why the connection died.
        if (!dead) return;
        throw disconnected(operation, deadCause);
    }

    @Override
    public String toString() {
        // The dialect is read once, so the null check and the printed value agree.
        Smb2Dialect d = dialect;
        return "SmbConnection[" + host + ":" + port + (d == null ? " unnegotiated" : " " + d) + (dead ? " closed" : "")
                + " sessions=" + sessions.size() + " credits=" + credits.availablePermits() + "]";
    }

    /* ---------------------------------------------------------------------
     * Per-session state
     * ------------------------------------------------------------------ */

    /** Keys, cipher and flags for one session. */
    static final class SessionState {
        final Smb2Dialect dialect;
        volatile long sessionId;
        byte[] sessionKey;
        Smb3Keys keys;
        AeadCipher cipher;
        int cipherId;
        byte[] preauthHash;

        /** Trees on which every message is encrypted. */
        final java.util.Set<Integer> encryptedTrees = ConcurrentHashMap.newKeySet();

        volatile boolean signing;
        volatile boolean signingRequired;
        volatile boolean encrypt;
        volatile boolean established;
        /** Server handed back a guest or anonymous session. */
        volatile boolean guest;
        volatile boolean anonymous;

        /** Source of the encryption nonces for this session. */
        final AtomicLong nonceCounter = new AtomicLong();

        SessionState(Smb2Dialect dialect, long sessionId) {
            this.dialect = dialect;
            this.sessionId = sessionId;
        }

        /** The derived signing key on SMB 3.x, the session key otherwise. */
        byte[] signingKey() {
            // Before SMB 3 the session key itself signs. On SMB 3.x the derived signing key does,
            // and it is null until the keys are derived.
            if (dialect == null || !dialect.isSmb3()) return sessionKey;
            return keys == null ? null : keys.signingKey;
        }

        /** True when the session has a cipher and both encryption keys. */
        boolean canEncrypt() {
            return cipher != null && keys != null
                    && keys.encryptionKey != null && keys.decryptionKey != null;
        }
    }

    /* ---------------------------------------------------------------------
     * Pending request
     * ------------------------------------------------------------------ */

    /** A sent request whose response is collected by {@link #await()}. */
    static final class Exchange {
        private final SmbConnection connection;
        private final Pending pending;
        private final long timeoutMs;
        private Smb2Response response;
        private Throwable failure;
        private boolean collected;

        Exchange(SmbConnection connection, Pending pending, long timeoutMs) {
            this.connection = connection;
            this.pending = pending;
            this.timeoutMs = timeoutMs;
        }

        /**
         * Wait for the response. The outcome is collected once and returned or rethrown on every
         * later call.
         *
         * @return the response
         * @throws java.io.IOException when no response came in time, or it reported a failure
         */
        Smb2Response await() throws java.io.IOException {
            // The outcome is fixed by the first call. A later call after a timeout rethrows that
            // same timeout instead of waiting again.
            if (!collected) {
                collected = true;
                try {
                    response = collect();
                } catch (java.io.IOException | RuntimeException e) {
                    failure = e;
                }
            }
            // Only IOException and RuntimeException are ever stored, so these two casts cover
            // every failure.
            if (failure instanceof IOException) throw (IOException) failure;
            if (failure != null) throw (RuntimeException) failure;
            return response;
        }

        /** Wait for the response; on timeout forget the request, cancel it and throw. */
        private Smb2Response collect() throws java.io.IOException {
            Smb2Response resp = pending.await(timeoutMs);
            if (resp != null) return resp;
            // The entry is removed before cancelling. A response that arrives later is then
            // treated as unmatched: its credits are counted, but nothing is delivered.
            connection.pending.remove(pending.messageId);
            // sendCancel reads the async id, so a request that already had an interim response is
            // cancelled in the async form.
            connection.cancelQuietly(pending);
            throw new SmbTimeoutException(pending.operation + " to " + connection.host + ":" + connection.port
                    + " did not complete within " + timeoutMs + " ms");
        }
    }

    /**
     * One outstanding request. Completed or failed at most once, by the reader thread or by
     * teardown.
     */
    static final class Pending {
        /** The request's MessageId. */
        final long messageId;

        /** SessionId and TreeId the request was sent with, and the session state at that time. */
        final long sessionId;
        final int treeId;
        final SessionState session;

        /** The request, which creates the response object. */
        final Smb2Request request;
        final String operation;

        /** Guards the completion state, the interim count and the async id. */
        private final Object monitor = new Object();
        private Smb2Response response;
        private IOException failure;
        private boolean done;
        private int interims;
        private long asyncId;

        Pending(long messageId, Smb2Request request, String operation) {
            this(messageId, request, operation, 0, 0, null);
        }

        Pending(long messageId, Smb2Request request, String operation, long sessionId, int treeId, SessionState session) {
            this.messageId = messageId;
            this.request = request;
            this.operation = operation;
            this.sessionId = sessionId;
            this.treeId = treeId;
            this.session = session;
        }

        /** The ASYNC_ID of an interim response if one arrived, else 0. */
        long asyncId() {
            synchronized (monitor) {
                return asyncId;
            }
        }

        void complete(Smb2Response r) {
            synchronized (monitor) {
                // Completion goes to whichever call comes first: a response after a failure, or a
                // failure after a response, is ignored.
                if (done) return;
                response = r;
                done = true;
                monitor.notifyAll();
            }
        }

        void fail(IOException e) {
            synchronized (monitor) {
                if (done) return;
                failure = e;
                done = true;
                monitor.notifyAll();
            }
        }

        /** Record an interim response and its async id, which restarts the waiter's deadline. */
        void interim(long asyncId) {
            synchronized (monitor) {
                // Once the request is done, a late interim no longer changes the async id or the
                // deadline.
                if (done) return;
                this.asyncId = asyncId;
                interims++;
                monitor.notifyAll();
            }
        }

        /** Wait for the response, returning null on timeout. */
        Smb2Response await(long timeoutMs) throws java.io.IOException {
            synchronized (monitor) {
                long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
                int seen = interims;
                while (!done) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) return null;
                    try {
                        // Math.max(1, ...) stops a remainder under one millisecond from becoming
                        // wait(0), which would wait with no limit.
                        monitor.wait(Math.max(1, left / 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SmbException("interrupted while waiting for " + operation, e);
                    }
                    // An interim response restarts the deadline.
                    if (interims != seen) {
                        // Each interim response grants a fresh full timeout. An operation the
                        // server keeps reporting as pending can therefore wait far longer than
                        // timeoutMs in total.
                        seen = interims;
                        deadline = System.nanoTime() + timeoutMs * 1_000_000L;
                    }
                }
                // The recorded failure is rethrown as the same exception object on the waiting
                // thread. It may have been set by teardown or by an error response.
                if (failure != null) throw failure;
                return response;
            }
        }
    }
}
