package net.sydavik.tls;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for the embedded TLS 1.3 stack: certificate material, ALPN and peer
 * verification.
 */
public final class TlsConfig {

    /**
     * Inspects the peer certificate chain together with the server name. Throwing rejects
     * the peer.
     */
    @FunctionalInterface
    public interface PeerCertificateCheck {
        /**
         * Throwing CertificateException rejects the peer; returning normally accepts this check.
         */
        void check(List<X509Certificate> chain, String serverName) throws CertificateException;
    }

    private final List<String> alpnProtocols = new ArrayList<>();
    private List<X509Certificate> certificateChain = List.of();
    private PrivateKey privateKey;

    /** The server name (SNI). */
    private String serverName;

    /** Whether the peer's certificate chain is verified. */
    private boolean verifyPeerCertificate = true;

    /** The root store the peer is verified against. */
    private KeyStore trustStore;

    /** An additional check of the peer chain; it may throw to deny the peer. */
    private PeerCertificateCheck peerCertificateCheck;

    /** The named group preferred for key exchange; 29 is x25519. */
    private int preferredGroup = 29;

    /** Advertise (clients) / select (server) these ALPN protocol ids, most preferred first. */
    public TlsConfig alpn(String... protocols) {
        // Each call replaces the list rather than appending to it.
        alpnProtocols.clear();
        // List.of rejects a null array or null protocol with NullPointerException.
        alpnProtocols.addAll(List.of(protocols));
        return this;
    }

    public List<String> alpnProtocols() {
        // A copy, so callers cannot change the configured protocols through it.
        return List.copyOf(alpnProtocols);
    }

    public TlsConfig certificateChain(List<X509Certificate> chain) {
        // Snapshots the chain: later changes to the caller's list have no effect, and null
        // elements are rejected.
        this.certificateChain = List.copyOf(chain);
        return this;
    }

    public List<X509Certificate> certificateChain() {
        return certificateChain;
    }

    public TlsConfig privateKey(PrivateKey key) {
        this.privateKey = key;
        return this;
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    public TlsConfig serverName(String name) {
        this.serverName = name;
        return this;
    }

    public String serverName() {
        return serverName;
    }

    /**
     * @see #verifyPeerCertificate
     */
    public TlsConfig verifyPeerCertificate(boolean verify) {
        // Defaults to true; only an explicit false turns verification off.
        this.verifyPeerCertificate = verify;
        return this;
    }

    public boolean verifyPeerCertificate() {
        return verifyPeerCertificate;
    }

    /**
     * @see #trustStore
     */
    public TlsConfig trustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
        return this;
    }

    public KeyStore trustStore() {
        return trustStore;
    }

    /**
     * @see #peerCertificateCheck
     */
    public TlsConfig peerCertificateCheck(PeerCertificateCheck check) {
        this.peerCertificateCheck = check;
        return this;
    }

    public PeerCertificateCheck peerCertificateCheck() {
        return peerCertificateCheck;
    }

    /**
     * @see #preferredGroup
     */
    public TlsConfig preferredGroup(int namedGroup) {
        // Stored as given, with no check that the group is known.
        this.preferredGroup = namedGroup;
        return this;
    }

    public int preferredGroup() {
        return preferredGroup;
    }

    /**
     * Checks run in this order, so only the first missing item is reported. A server needs a
     * chain, a key and ALPN.
     */
    void requireServerCredentials() {
        if (certificateChain.isEmpty()) {
            throw new IllegalStateException("a server needs a certificate chain");
        }
        if (privateKey == null) {
            throw new IllegalStateException("a server needs a private key");
        }
        if (alpnProtocols.isEmpty()) {
            throw new IllegalStateException("ALPN is mandatory in QUIC (RFC 9001 section 8.1)");
        }
    }

    /**
     * A client needs only ALPN; no certificate or key is required here.
     */
    void requireClientCredentials() {
        if (alpnProtocols.isEmpty()) {
            throw new IllegalStateException("ALPN is mandatory in QUIC (RFC 9001 section 8.1)");
        }
    }
}
