/*
 * Holds the settings that an SmbServer and its QUIC listener read, as fields with defaults and
 * fluent accessors. Each getter returns its field, and each setter stores its argument unchecked
 * and returns the same object so calls can be chained. validate() is the one place that rejects
 * combinations: it throws on the first conflict and otherwise returns this, so it can end a chain.
 * Each instance draws its own random server GUID when it is created.
 */
package net.garnolia.server;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.ietf.jgss.GSSCredential;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.debug.SmbDebug;
import net.garnolia.client.smb2.Smb2Dialect;

/** The settings of an {@link SmbServer}, each read by {@code name()} and set by {@code name(value)}. */
public final class SmbServerConfig {
    /**
     * 445 is the standard SMB-over-TCP port. SmbServer.start binds it on every address unless
     * bindAddress names one.
     */
    private int port = 445;
    private String bindAddress = null;
    /**
     * validate() requires this range to be ordered by each dialect's value().
     */
    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    private Smb2Dialect maxDialect = Smb2Dialect.SMB_3_1_1;
    private boolean smb1NegotiateEnabled = true;
    private boolean signingEnabled = true;
    private boolean signingRequired = false;
    private boolean encryptionEnabled = true;
    private boolean encryptionRequired = false;
    private boolean ntlmEnabled = true;
    private boolean kerberosEnabled = false;
    /**
     * Stays null unless set; without it, Kerberos counts as unavailable even when enabled.
     */
    private GSSCredential acceptorCredential = null;
    /**
     * SmbServer.serveSocket refuses a new socket once the server already holds this many
     * connections.
     */
    private int maxConnections = 256;
    private int maxSessionsPerConnection = 16;
    private int maxTreesPerSession = 64;
    private int maxOpenFilesPerSession = 4096;
    private int requestTimeoutMs = 60_000;
    /**
     * 900,000 ms is 15 minutes. SmbServer's idle reaper wakes every max(1000, min(idle / 4,
     * 30000)) ms, which is every 30 seconds at this default; 0 or less keeps the reaper from
     * starting.
     */
    private int idleTimeoutMs = 900_000;
    /**
     * 8 << 20 is 8,388,608 bytes, or 8 MiB, as for the write and transact sizes below.
     */
    private int maxReadSize = 8 << 20;
    private int maxWriteSize = 8 << 20;
    private int maxTransactSize = 8 << 20;
    private int maxRequestsInFlight = 8;
    private int maxCompoundRequests = 32;
    /**
     * 16 << 20 is 16 MiB.
     */
    private int maxCompoundResponseBytes = 16 << 20;
    private int creditCeiling = 512;
    private String netbiosName = "SMB3";
    private String netbiosDomain = "WORKGROUP";
    private String dnsName = "smb3";
    private String dnsDomain = "workgroup";
    /**
     * A fresh random 16-byte value for each instance, so two configurations built separately
     * advertise different GUIDs unless one is set.
     */
    private byte[] serverGuid = Crypto.random(16);
    private boolean tcpNoDelay = true;
    private boolean readLeases = false;
    private boolean appleExtensions = false;
    private boolean quicEnabled = false;
    /**
     * The QUIC listener's UDP port, separate from the TCP port above.
     */
    private int quicPort = 443;
    private String quicBindAddress = null;
    private List<X509Certificate> quicCertificateChain = null;
    private PrivateKey quicPrivateKey = null;
    private SmbDebug debug = null;

    /** The library's defaults: SMB 2.0.2 to 3.1.1, signing and encryption offered, NTLM only. */
    public static SmbServerConfig defaults() {
        return new SmbServerConfig();
    }

    /**
     * Refuses settings that cannot work together.
     *
     * @throws IllegalArgumentException naming the first one that is wrong
     */
    public SmbServerConfig validate() {
        // Checks run in this order and the first that fails throws, so a configuration with
        // several problems reports only one of them.
        if (minDialect.value() > maxDialect.value()) {
            throw new IllegalArgumentException("the lowest dialect " + minDialect + " is above the highest " + maxDialect);
        }
        if (signingRequired && !signingEnabled) {
            throw new IllegalArgumentException("signing is required but not enabled");
        }
        if (encryptionRequired && !encryptionEnabled) {
            throw new IllegalArgumentException("encryption is required but not enabled");
        }
        // Encryption belongs to the SMB 3 dialects, so requiring it needs a highest dialect for
        // which isSmb3() holds.
        if (encryptionRequired && !maxDialect.isSmb3()) {
            throw new IllegalArgumentException("encryption is required but the highest dialect, " + maxDialect + ", has none");
        }
        // Uses kerberosAvailable(), so turning NTLM off while Kerberos is enabled but has no
        // acceptor credential still fails here.
        if (!ntlmEnabled && !kerberosAvailable()) {
            throw new IllegalArgumentException("neither NTLM nor Kerberos is available, so nobody can log on");
        }
        // 65,536 bytes is the floor for each of the three sizes; the 8 MiB defaults pass.
        if (maxReadSize < 65536 || maxWriteSize < 65536 || maxTransactSize < 65536) {
            throw new IllegalArgumentException("the read, write and transact sizes are at least 64 KiB");
        }
        // 0 is allowed and lets the system pick a free port.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port " + port);
        }
        return this;
    }

    /** Kerberos is enabled and has an acceptor credential. */
    public boolean kerberosAvailable() {
        // Both conditions must hold: a credential set while kerberosEnabled is false still leaves
        // Kerberos unavailable.
        return kerberosEnabled && acceptorCredential != null;
    }

    /** Responses are signed whenever signing is enabled. */
    public boolean signResponses() {
        // Depends only on signingEnabled; signingRequired does not change the result.
        return signingEnabled;
    }

    /** The TCP port; 0 lets the system choose. */
    public int port() {
        return port;
    }

    /**
     * Stored without a range check; validate() rejects values outside 0 to 65535.
     */
    public SmbServerConfig port(int port) {
        this.port = port;
        return this;
    }

    /** The address to listen on; null for all. */
    public String bindAddress() {
        return bindAddress;
    }

    /**
     * With null, SmbServer.start binds the wildcard address.
     */
    public SmbServerConfig bindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
        return this;
    }

    public Smb2Dialect minDialect() {
        return minDialect;
    }

    /**
     * Setting only one end of the range can leave it inverted until validate() reports it.
     */
    public SmbServerConfig minDialect(Smb2Dialect minDialect) {
        this.minDialect = minDialect;
        return this;
    }

    public Smb2Dialect maxDialect() {
        return maxDialect;
    }

    public SmbServerConfig maxDialect(Smb2Dialect maxDialect) {
        this.maxDialect = maxDialect;
        return this;
    }

    /** Whether an SMB1 multi-protocol NEGOTIATE that offers SMB2 is answered. */
    public boolean smb1NegotiateEnabled() {
        return smb1NegotiateEnabled;
    }

    public SmbServerConfig smb1NegotiateEnabled(boolean smb1NegotiateEnabled) {
        this.smb1NegotiateEnabled = smb1NegotiateEnabled;
        return this;
    }

    public boolean signingEnabled() {
        return signingEnabled;
    }

    public SmbServerConfig signingEnabled(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
        return this;
    }

    public boolean signingRequired() {
        return signingRequired;
    }

    /**
     * True combined with signingEnabled false is accepted here and rejected by validate().
     */
    public SmbServerConfig signingRequired(boolean signingRequired) {
        this.signingRequired = signingRequired;
        return this;
    }

    public boolean encryptionEnabled() {
        return encryptionEnabled;
    }

    public SmbServerConfig encryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }

    public boolean encryptionRequired() {
        return encryptionRequired;
    }

    /**
     * Once this is true, validate() also needs encryptionEnabled and an SMB 3 highest dialect.
     */
    public SmbServerConfig encryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
        return this;
    }

    public boolean ntlmEnabled() {
        return ntlmEnabled;
    }

    /**
     * Turning NTLM off passes validate() only when Kerberos is enabled and has a credential.
     */
    public SmbServerConfig ntlmEnabled(boolean ntlmEnabled) {
        this.ntlmEnabled = ntlmEnabled;
        return this;
    }

    public boolean kerberosEnabled() {
        return kerberosEnabled;
    }

    public SmbServerConfig kerberosEnabled(boolean kerberosEnabled) {
        this.kerberosEnabled = kerberosEnabled;
        return this;
    }

    /** The Kerberos acceptor's credential, from its keytab. */
    public GSSCredential acceptorCredential() {
        return acceptorCredential;
    }

    public SmbServerConfig acceptorCredential(GSSCredential acceptorCredential) {
        this.acceptorCredential = acceptorCredential;
        return this;
    }

    public int maxConnections() {
        return maxConnections;
    }

    /**
     * Compared with the server's current connection count each time a socket arrives, so a new
     * value applies to later sockets.
     */
    public SmbServerConfig maxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    public int maxSessionsPerConnection() {
        return maxSessionsPerConnection;
    }

    public SmbServerConfig maxSessionsPerConnection(int maxSessionsPerConnection) {
        this.maxSessionsPerConnection = maxSessionsPerConnection;
        return this;
    }

    public int maxTreesPerSession() {
        return maxTreesPerSession;
    }

    public SmbServerConfig maxTreesPerSession(int maxTreesPerSession) {
        this.maxTreesPerSession = maxTreesPerSession;
        return this;
    }

    public int maxOpenFilesPerSession() {
        return maxOpenFilesPerSession;
    }

    public SmbServerConfig maxOpenFilesPerSession(int maxOpenFilesPerSession) {
        this.maxOpenFilesPerSession = maxOpenFilesPerSession;
        return this;
    }

    public int requestTimeoutMs() {
        return requestTimeoutMs;
    }

    public SmbServerConfig requestTimeoutMs(int requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
        return this;
    }

    /** Closes a connection idle this long; 0 never does. */
    public int idleTimeoutMs() {
        return idleTimeoutMs;
    }

    /**
     * SmbServer's idle reaper captures this value once, when the first connection is served, and
     * the QUIC listener reads it in start(). Later changes reach neither of them.
     */
    public SmbServerConfig idleTimeoutMs(int idleTimeoutMs) {
        this.idleTimeoutMs = idleTimeoutMs;
        return this;
    }

    public int maxReadSize() {
        return maxReadSize;
    }

    /**
     * Together with maxWriteSize, this sets the QUIC flow-control window to min(64 MiB, 4 ×
     * (larger size + 65,536)).
     */
    public SmbServerConfig maxReadSize(int maxReadSize) {
        this.maxReadSize = maxReadSize;
        return this;
    }

    public int maxWriteSize() {
        return maxWriteSize;
    }

    public SmbServerConfig maxWriteSize(int maxWriteSize) {
        this.maxWriteSize = maxWriteSize;
        return this;
    }

    public int maxTransactSize() {
        return maxTransactSize;
    }

    /**
     * validate() requires at least 65,536, like the read and write sizes.
     */
    public SmbServerConfig maxTransactSize(int maxTransactSize) {
        this.maxTransactSize = maxTransactSize;
        return this;
    }

    /** Frames served at once off a connection's receive thread; 0 or 1 serves them all on it. */
    public int maxRequestsInFlight() {
        return maxRequestsInFlight;
    }

    public SmbServerConfig maxRequestsInFlight(int maxRequestsInFlight) {
        this.maxRequestsInFlight = maxRequestsInFlight;
        return this;
    }

    public int maxCompoundRequests() {
        return maxCompoundRequests;
    }

    public SmbServerConfig maxCompoundRequests(int maxCompoundRequests) {
        this.maxCompoundRequests = maxCompoundRequests;
        return this;
    }

    public int maxCompoundResponseBytes() {
        return maxCompoundResponseBytes;
    }

    public SmbServerConfig maxCompoundResponseBytes(int maxCompoundResponseBytes) {
        this.maxCompoundResponseBytes = maxCompoundResponseBytes;
        return this;
    }

    /** The most credits one response grants. */
    public int creditCeiling() {
        return creditCeiling;
    }

    public SmbServerConfig creditCeiling(int creditCeiling) {
        this.creditCeiling = creditCeiling;
        return this;
    }

    public String netbiosName() {
        return netbiosName;
    }

    public SmbServerConfig netbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
        return this;
    }

    public String netbiosDomain() {
        return netbiosDomain;
    }

    public SmbServerConfig netbiosDomain(String netbiosDomain) {
        this.netbiosDomain = netbiosDomain;
        return this;
    }

    public String dnsName() {
        return dnsName;
    }

    public SmbServerConfig dnsName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }

    public String dnsDomain() {
        return dnsDomain;
    }

    public SmbServerConfig dnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain;
        return this;
    }

    public byte[] serverGuid() {
        return serverGuid;
    }

    /**
     * Keeps the given array itself, and the getter returns that same array, so later changes to it
     * show through.
     */
    public SmbServerConfig serverGuid(byte[] serverGuid) {
        this.serverGuid = serverGuid;
        return this;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * Passed to each TcpTransport that SmbServer.serveSocket creates.
     */
    public SmbServerConfig tcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }

    /** Whether read-caching leases are granted, and broken when a file changes. */
    public boolean readLeases() {
        return readLeases;
    }

    public SmbServerConfig readLeases(boolean readLeases) {
        this.readLeases = readLeases;
        return this;
    }

    /** Whether the AAPL create context of macOS clients is answered. */
    public boolean appleExtensions() {
        return appleExtensions;
    }

    public SmbServerConfig appleExtensions(boolean appleExtensions) {
        this.appleExtensions = appleExtensions;
        return this;
    }

    public boolean quicEnabled() {
        return quicEnabled;
    }

    public SmbServerConfig quicEnabled(boolean quicEnabled) {
        this.quicEnabled = quicEnabled;
        return this;
    }

    public int quicPort() {
        return quicPort;
    }

    /**
     * The QUIC listener binds this UDP port, on quicBindAddress when that is set and on all
     * addresses otherwise. Once the listener has started, its port() reports the bound port
     * instead.
     */
    public SmbServerConfig quicPort(int quicPort) {
        this.quicPort = quicPort;
        return this;
    }

    public String quicBindAddress() {
        return quicBindAddress;
    }

    public SmbServerConfig quicBindAddress(String quicBindAddress) {
        this.quicBindAddress = quicBindAddress;
        return this;
    }

    public List<X509Certificate> quicCertificateChain() {
        return quicCertificateChain;
    }

    /**
     * SmbQuicListener.start throws an IOException unless both this chain and quicPrivateKey are
     * set.
     */
    public SmbServerConfig quicCertificateChain(List<X509Certificate> quicCertificateChain) {
        this.quicCertificateChain = quicCertificateChain;
        return this;
    }

    public PrivateKey quicPrivateKey() {
        return quicPrivateKey;
    }

    public SmbServerConfig quicPrivateKey(PrivateKey quicPrivateKey) {
        this.quicPrivateKey = quicPrivateKey;
        return this;
    }

    /** The diagnostics channel; null publishes on the global board only. */
    public SmbDebug debug() {
        return debug;
    }

    public SmbServerConfig debug(SmbDebug debug) {
        this.debug = debug;
        return this;
    }
}
