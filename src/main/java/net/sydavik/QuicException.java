package net.sydavik;

/** A connection error carrying its QUIC transport error code (RFC 9000 §20). */
public class QuicException extends Exception {

    private final long errorCode;

    public QuicException(TransportError error, String message) {
        this(error.code(), message);
    }

    /** For codes outside the enum, such as CRYPTO_ERROR plus a TLS alert. */
    public QuicException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long errorCode() {
        return errorCode;
    }
}
