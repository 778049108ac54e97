package net.sydavik.packet;

/** QUIC version 1 packet types (RFC 9000 §17); the long-header ones carry their type bits. */
public enum PacketType {
    INITIAL(0, EncryptionLevel.INITIAL),
    ZERO_RTT(1, EncryptionLevel.ZERO_RTT),
    HANDSHAKE(2, EncryptionLevel.HANDSHAKE),
    RETRY(3, null),
    VERSION_NEGOTIATION(-1, null),
    ONE_RTT(-1, EncryptionLevel.ONE_RTT);

    /** The two type bits of a long header, or -1. */
    final int longTypeBits;
    final EncryptionLevel level;

    PacketType(int longTypeBits, EncryptionLevel level) {
        this.longTypeBits = longTypeBits;
        this.level = level;
    }

    public boolean isLongHeader() {
        return this != ONE_RTT;
    }
}
