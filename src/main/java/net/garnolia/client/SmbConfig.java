/*
 * Holds the settings a client is built from as mutable fields. Each field starts at the default
 * shown in its declaration, is read by a no-argument getter and is replaced by a one-argument
 * setter that returns this, so calls chain, as in
 * SmbConfig.defaults().transport(SmbTransportType.QUIC).connectTimeoutMs(5000). Setters store
 * their argument as given, with no range or null checks. Getters return the field itself, so an
 * array or list handed out is the one the config holds. SmbClient keeps one instance for all its
 * connections, reading transport() to pick a default port and dfsEnabled() before resolving a
 * share through DFS.
 */
package net.garnolia.client;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.debug.SmbDebug;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransportType;

/** How a client connects, authenticates and moves data; each setting read by {@code name()} and set by {@code name(value)}. */
public final class SmbConfig {

    /** A check of the server's certificate chain over QUIC; throwing refuses the server. */
    @FunctionalInterface
    public interface QuicCertificateCheck {
        /**
         * Receives the chain the server presented and the name the client expects; returning
         * normally accepts the chain.
         */
        void check(X509Certificate[] chain, String serverName) throws CertificateException;
    }
    /**
     * The two dialect bounds are stored independently; keeping minDialect at or below maxDialect
     * is left to whoever sets them.
     */
    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    private Smb2Dialect maxDialect = Smb2Dialect.SMB_3_1_1;
    /**
     * When false, the client speaks SMB2, within the dialect bounds above.
     */
    private boolean smb1 = false;
    private SmbTransportType transport = SmbTransportType.TCP;
    private boolean signingEnabled = true;
    /**
     * The required flags are separate booleans from the enabled flags, so nothing here stops
     * signingRequired being true while signingEnabled is false.
     */
    private boolean signingRequired = false;
    private boolean encryptionEnabled = true;
    private boolean encryptionRequired = false;
    private boolean ntlmEnabled = true;
    private boolean kerberosEnabled = true;
    /**
     * Null by default, which per the getter's comment leaves Kerberos to the JVM's GSS-API.
     */
    private Krb5Settings kerberos = null;
    private boolean useSpnego = true;
    private boolean sendNtlmMic = true;
    private boolean allowGuestLogin = false;
    private boolean allowUnsignedSessionSetup = false;
    private String servicePrincipalName = null;
    private String workstationName = "";
    /**
     * Sixteen random bytes drawn once when the config is built, so every connection made with this
     * config presents the same client GUID; a new config draws a fresh one.
     */
    private byte[] clientGuid = Crypto.random(16);
    private boolean dfsEnabled = true;
    private boolean dfsAnyTarget = false;
    /**
     * Starts as an empty mutable list; because the getter returns this very list, adding to the
     * returned list changes the config.
     */
    private List<String> dfsAllowedTargets = new ArrayList<>();
    /**
     * 300_000 ms is five minutes.
     */
    private long dfsCacheTtlMs = 300_000L;
    /**
     * 10_000 ms is ten seconds; the socket and request timeouts below are sixty seconds each.
     */
    private int connectTimeoutMs = 10_000;
    private int socketTimeoutMs = 60_000;
    private int requestTimeoutMs = 60_000;
    /**
     * Zero is the marker that makes the NEGOTIATE fall back to requestTimeoutMs.
     */
    private int negotiateTimeoutMs = 0;
    /**
     * Zero further attempts means one connection attempt in total; a value of 2 would allow up to
     * three.
     */
    private int connectRetries = 0;
    /**
     * The wait between attempts, one second by default; it only matters when connectRetries is
     * above zero.
     */
    private int connectRetryDelayMs = 1000;
    /**
     * 1 << 20 is 1,048,576 bytes (1 MiB), the same default as maxWriteSize.
     */
    private int maxReadSize = 1 << 20;
    private int maxWriteSize = 1 << 20;
    /**
     * 65536 bytes is 64 KiB.
     */
    private int transactBufferSize = 65536;
    /**
     * With a depth of 4 and a 1 MiB read size, up to 4 MiB of reads can be outstanding at once.
     */
    private int pipelineDepth = 4;
    private String quicServerName = null;
    /**
     * On by default; turning it off drops certificate verification over QUIC.
     */
    private boolean quicVerifyCertificate = true;
    private KeyStore quicTrustStore = null;
    private QuicCertificateCheck quicCertificateCheck = null;
    private SmbDebug debug = null;

    /** SMB 2.0.2 to 3.1.1, signing and encryption offered, NTLM and Kerberos. */
    public static SmbConfig defaults() {
        // Each call builds a new instance with its own client GUID and its own empty target list,
        // so changes to one config never reach another.
        return new SmbConfig();
    }

    public Smb2Dialect minDialect() {
        return minDialect;
    }

    public SmbConfig minDialect(Smb2Dialect minDialect) {
        // No check is made here, so a null dialect is stored and only fails when a connection
        // reads it.
        this.minDialect = minDialect;
        return this;
    }

    public Smb2Dialect maxDialect() {
        return maxDialect;
    }

    public SmbConfig maxDialect(Smb2Dialect maxDialect) {
        this.maxDialect = maxDialect;
        return this;
    }

    /** Speak SMB1 (NT LM 0.12) instead of SMB2, for servers that know nothing newer. */
    public boolean smb1() {
        return smb1;
    }

    public SmbConfig smb1(boolean smb1) {
        this.smb1 = smb1;
        return this;
    }

    public SmbTransportType transport() {
        // SmbClient.connect reads this to choose its default port: 443 when it is QUIC, otherwise
        // 445.
        return transport;
    }

    public SmbConfig transport(SmbTransportType transport) {
        // Changing the transport does not change a port already written into a server string; the
        // default port is only taken when the string carries none.
        this.transport = transport;
        return this;
    }

    public boolean signingEnabled() {
        return signingEnabled;
    }

    public SmbConfig signingEnabled(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
        return this;
    }

    public boolean signingRequired() {
        return signingRequired;
    }

    public SmbConfig signingRequired(boolean signingRequired) {
        this.signingRequired = signingRequired;
        return this;
    }

    public boolean encryptionEnabled() {
        return encryptionEnabled;
    }

    public SmbConfig encryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }

    public boolean encryptionRequired() {
        return encryptionRequired;
    }

    public SmbConfig encryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
        return this;
    }

    public boolean ntlmEnabled() {
        return ntlmEnabled;
    }

    public SmbConfig ntlmEnabled(boolean ntlmEnabled) {
        this.ntlmEnabled = ntlmEnabled;
        return this;
    }

    public boolean kerberosEnabled() {
        return kerberosEnabled;
    }

    public SmbConfig kerberosEnabled(boolean kerberosEnabled) {
        this.kerberosEnabled = kerberosEnabled;
        return this;
    }

    /** How Kerberos credentials are used: the built-in client's settings, or null for the JVM's GSS-API. */
    public Krb5Settings kerberos() {
        return kerberos;
    }

    public SmbConfig kerberos(Krb5Settings kerberos) {
        this.kerberos = kerberos;
        return this;
    }

    /** Wrap NTLM in SPNEGO when the server offers SPNEGO. */
    public boolean useSpnego() {
        return useSpnego;
    }

    public SmbConfig useSpnego(boolean useSpnego) {
        this.useSpnego = useSpnego;
        return this;
    }

    /** Send, and insist on being able to send, the NTLM MIC. */
    public boolean sendNtlmMic() {
        return sendNtlmMic;
    }

    public SmbConfig sendNtlmMic(boolean sendNtlmMic) {
        this.sendNtlmMic = sendNtlmMic;
        return this;
    }

    /** Accept a guest or anonymous session for credentials that name no user. */
    public boolean allowGuestLogin() {
        return allowGuestLogin;
    }

    public SmbConfig allowGuestLogin(boolean allowGuestLogin) {
        this.allowGuestLogin = allowGuestLogin;
        return this;
    }

    /** Accept an unsigned final SESSION_SETUP from a server that requires signing. */
    public boolean allowUnsignedSessionSetup() {
        return allowUnsignedSessionSetup;
    }

    public SmbConfig allowUnsignedSessionSetup(boolean allowUnsignedSessionSetup) {
        this.allowUnsignedSessionSetup = allowUnsignedSessionSetup;
        return this;
    }

    /** The Kerberos service principal instead of cifs/<host>. */
    public String servicePrincipalName() {
        return servicePrincipalName;
    }

    public SmbConfig servicePrincipalName(String servicePrincipalName) {
        this.servicePrincipalName = servicePrincipalName;
        return this;
    }

    public String workstationName() {
        return workstationName;
    }

    public SmbConfig workstationName(String workstationName) {
        this.workstationName = workstationName;
        return this;
    }

    public byte[] clientGuid() {
        // The array itself is returned, so a caller that writes into it changes the GUID every
        // later connection from this config sends.
        return clientGuid;
    }

    public SmbConfig clientGuid(byte[] clientGuid) {
        // The caller's array is stored without copying or a length check; its length should match
        // the 16 bytes the default uses.
        this.clientGuid = clientGuid;
        return this;
    }

    public boolean dfsEnabled() {
        // SmbClient.openShare asks the DFS resolver for a referral only when this is true and the
        // connection reports that the server supports DFS.
        return dfsEnabled;
    }

    public SmbConfig dfsEnabled(boolean dfsEnabled) {
        this.dfsEnabled = dfsEnabled;
        return this;
    }

    /** Follow a DFS referral to any host, not only to the namespace server's domain. */
    public boolean dfsAnyTarget() {
        return dfsAnyTarget;
    }

    public SmbConfig dfsAnyTarget(boolean dfsAnyTarget) {
        this.dfsAnyTarget = dfsAnyTarget;
        return this;
    }

    /** Domains and hosts a DFS referral may point to besides the namespace server's own. */
    public List<String> dfsAllowedTargets() {
        return dfsAllowedTargets;
    }

    public SmbConfig dfsAllowedTargets(List<String> dfsAllowedTargets) {
        // The list is kept by reference, so later changes the caller makes to it are seen by the
        // config.
        this.dfsAllowedTargets = dfsAllowedTargets;
        return this;
    }

    public long dfsCacheTtlMs() {
        // Milliseconds, held as a long unlike the int timeouts.
        return dfsCacheTtlMs;
    }

    public SmbConfig dfsCacheTtlMs(long dfsCacheTtlMs) {
        this.dfsCacheTtlMs = dfsCacheTtlMs;
        return this;
    }

    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public SmbConfig connectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        return this;
    }

    public int socketTimeoutMs() {
        return socketTimeoutMs;
    }

    public SmbConfig socketTimeoutMs(int socketTimeoutMs) {
        this.socketTimeoutMs = socketTimeoutMs;
        return this;
    }

    public int requestTimeoutMs() {
        // Applies to each request; the NEGOTIATE uses it too while negotiateTimeoutMs is zero.
        return requestTimeoutMs;
    }

    public SmbConfig requestTimeoutMs(int requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
        return this;
    }

    /** The NEGOTIATE's own timeout; 0 takes the request timeout. */
    public int negotiateTimeoutMs() {
        return negotiateTimeoutMs;
    }

    public SmbConfig negotiateTimeoutMs(int negotiateTimeoutMs) {
        this.negotiateTimeoutMs = negotiateTimeoutMs;
        return this;
    }

    /** Further attempts after a connection attempt fails for a reason worth retrying. */
    public int connectRetries() {
        return connectRetries;
    }

    public SmbConfig connectRetries(int connectRetries) {
        this.connectRetries = connectRetries;
        return this;
    }

    public int connectRetryDelayMs() {
        return connectRetryDelayMs;
    }

    public SmbConfig connectRetryDelayMs(int connectRetryDelayMs) {
        this.connectRetryDelayMs = connectRetryDelayMs;
        return this;
    }

    public int maxReadSize() {
        return maxReadSize;
    }

    public SmbConfig maxReadSize(int maxReadSize) {
        // Stored unchecked; a zero or negative size is kept as given.
        this.maxReadSize = maxReadSize;
        return this;
    }

    public int maxWriteSize() {
        return maxWriteSize;
    }

    public SmbConfig maxWriteSize(int maxWriteSize) {
        this.maxWriteSize = maxWriteSize;
        return this;
    }

    public int transactBufferSize() {
        return transactBufferSize;
    }

    public SmbConfig transactBufferSize(int transactBufferSize) {
        this.transactBufferSize = transactBufferSize;
        return this;
    }

    /** Reads or writes kept in flight at once by a transfer. */
    public int pipelineDepth() {
        // A depth of 1 sends one read or write and waits for its reply before the next.
        return pipelineDepth;
    }

    public SmbConfig pipelineDepth(int pipelineDepth) {
        this.pipelineDepth = pipelineDepth;
        return this;
    }

    /** The TLS server name over QUIC; null takes the host. */
    public String quicServerName() {
        // Only consulted when transport() is QUIC.
        return quicServerName;
    }

    public SmbConfig quicServerName(String quicServerName) {
        this.quicServerName = quicServerName;
        return this;
    }

    public boolean quicVerifyCertificate() {
        return quicVerifyCertificate;
    }

    public SmbConfig quicVerifyCertificate(boolean quicVerifyCertificate) {
        this.quicVerifyCertificate = quicVerifyCertificate;
        return this;
    }

    public KeyStore quicTrustStore() {
        // Null by default; the getter returns the key store object held here.
        return quicTrustStore;
    }

    public SmbConfig quicTrustStore(KeyStore quicTrustStore) {
        this.quicTrustStore = quicTrustStore;
        return this;
    }

    /** A further check of the server's certificate over QUIC. */
    public QuicCertificateCheck quicCertificateCheck() {
        // Null by default, in which case no further check is run.
        return quicCertificateCheck;
    }

    public SmbConfig quicCertificateCheck(QuicCertificateCheck quicCertificateCheck) {
        this.quicCertificateCheck = quicCertificateCheck;
        return this;
    }

    /** The diagnostics channel; null publishes on the global board only. */
    public SmbDebug debug() {
        return debug;
    }

    public SmbConfig debug(SmbDebug debug) {
        // Passing null puts back the default behaviour described on the getter.
        this.debug = debug;
        return this;
    }
}
