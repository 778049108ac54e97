package net.sydavik;

/** QUIC transport error codes (RFC 9000 §20.1). */
public enum TransportError {
    NO_ERROR(0x0),
    INTERNAL_ERROR(0x1),
    CONNECTION_REFUSED(0x2),
    FLOW_CONTROL_ERROR(0x3),
    STREAM_LIMIT_ERROR(0x4),
    STREAM_STATE_ERROR(0x5),
    FINAL_SIZE_ERROR(0x6),
    FRAME_ENCODING_ERROR(0x7),
    TRANSPORT_PARAMETER_ERROR(0x8),
    PROTOCOL_VIOLATION(0xa),
    CRYPTO_BUFFER_EXCEEDED(0xd),
    /** Base of the 0x100-0x1ff range; the TLS alert is added to it. */
    CRYPTO_ERROR(0x100);

    private final long code;

    TransportError(long code) {
        this.code = code;
    }

    public long code() {
        return code;
    }
}
