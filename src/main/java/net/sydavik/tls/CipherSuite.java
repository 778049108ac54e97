/*
 * Lists the two AES-GCM cipher suites with the key length, HMAC algorithm name and hash output
 * length that packet protection and key derivation take from each.
 */
package net.sydavik.tls;

/** The TLS 1.3 cipher suites QUIC packets are protected with here (RFC 9001 §5.3). */
public enum CipherSuite {
    /**
     * Constant names must match agent15's TlsConstants.CipherSuite names, because TlsEngine maps
     * one to the other with valueOf.
     */
    TLS_AES_128_GCM_SHA256(16, "HmacSHA256", 32),
    TLS_AES_256_GCM_SHA384(32, "HmacSHA384", 48);

    private final int keyLength;
    private final String hmac;
    private final int hashLength;

    CipherSuite(int keyLength, String hmac, int hashLength) {
        this.keyLength = keyLength;
        this.hmac = hmac;
        this.hashLength = hashLength;
    }

    public int keyLength() {
        return keyLength;
    }

    public String hmac() {
        return hmac;
    }

    public int hashLength() {
        return hashLength;
    }
}
