package net.sydavik.packet;

/** The levels packets are protected at (RFC 9001 §4), each in its packet number space. */
public enum EncryptionLevel {
    INITIAL(PacketNumberSpace.INITIAL),
    ZERO_RTT(PacketNumberSpace.APPLICATION),
    HANDSHAKE(PacketNumberSpace.HANDSHAKE),
    ONE_RTT(PacketNumberSpace.APPLICATION);

    private final PacketNumberSpace space;

    EncryptionLevel(PacketNumberSpace space) {
        this.space = space;
    }

    public PacketNumberSpace space() {
        return space;
    }
}
