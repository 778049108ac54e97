package net.sydavik.packet;

/** The three packet number spaces (RFC 9000 §12.3). */
public enum PacketNumberSpace {
    INITIAL,
    HANDSHAKE,
    APPLICATION
}
