package net.sydavik.packet;

import java.util.ArrayList;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.util.ByteReader;

/**
 * Where one packet of a datagram lies and what its unprotected header says, read without keys
 * (RFC 9000 §12.2, §17).
 */
public final class PacketShape {

    /** QUIC version 1. */
    public static final int VERSION_1 = 1;

    private final PacketType type;
    private final int offset;
    private final int length;
    private final int packetNumberOffset;
    private final int version;
    private final ConnectionId destinationConnectionId;
    private final ConnectionId sourceConnectionId;

    private PacketShape(PacketType type, int offset, int length, int packetNumberOffset, int version,
            ConnectionId destination, ConnectionId source) {
        this.type = type;
        this.offset = offset;
        this.length = length;
        this.packetNumberOffset = packetNumberOffset;
        this.version = version;
        this.destinationConnectionId = destination;
        this.sourceConnectionId = source;
    }

    /**
     * Splits a datagram into its coalesced packets. Parsing stops at the first packet that cannot
     * be read or that is not QUIC version 1; the packets before it are kept. A short header runs
     * to the end of the datagram and carries a destination id of {@code shortHeaderIdLength}.
     */
    public static List<PacketShape> parseDatagram(byte[] datagram, int shortHeaderIdLength) {
        List<PacketShape> shapes = new ArrayList<>();
        int offset = 0;
        while (offset < datagram.length) {
            PacketShape shape;
            try {
                shape = parse(datagram, offset, shortHeaderIdLength);
            } catch (QuicException e) {
                break;
            }
            if (shape == null) {
                break;
            }
            shapes.add(shape);
            // Version negotiation, Retry and short-header packets run to the end of the datagram.
            offset += shape.length;
        }
        return shapes;
    }

    private static PacketShape parse(byte[] datagram, int offset, int shortHeaderIdLength)
            throws QuicException {
        ByteReader reader = new ByteReader(datagram, offset, datagram.length - offset);
        int first = reader.u8();
        if ((first & 0x80) == 0) {
            if ((first & 0x40) == 0) {
                return null; // fixed bit unset
            }
            ConnectionId destination = ConnectionId.of(reader.bytes(shortHeaderIdLength));
            return new PacketShape(PacketType.ONE_RTT, offset, datagram.length - offset,
                    reader.position(), VERSION_1, destination, null);
        }
        int version = (int) reader.u32();
        int destinationLength = reader.u8();
        if (destinationLength > 20) {
            return null;
        }
        ConnectionId destination = ConnectionId.of(reader.bytes(destinationLength));
        int sourceLength = reader.u8();
        if (sourceLength > 20) {
            return null;
        }
        ConnectionId source = ConnectionId.of(reader.bytes(sourceLength));
        if (version == 0) {
            return new PacketShape(PacketType.VERSION_NEGOTIATION, offset, datagram.length - offset,
                    reader.position(), version, destination, source);
        }
        if (version != VERSION_1 || (first & 0x40) == 0) {
            return null;
        }
        PacketType type = switch ((first & 0x30) >> 4) {
            case 0 -> PacketType.INITIAL;
            case 1 -> PacketType.ZERO_RTT;
            case 2 -> PacketType.HANDSHAKE;
            default -> PacketType.RETRY;
        };
        if (type == PacketType.RETRY) {
            return new PacketShape(type, offset, datagram.length - offset, reader.position(),
                    version, destination, source);
        }
        if (type == PacketType.INITIAL) {
            reader.bytes(reader.varint()); // token
        }
        long length = reader.varint();
        if (length > reader.remaining()) {
            return null;
        }
        int packetNumberOffset = reader.position();
        return new PacketShape(type, offset, (int) (packetNumberOffset - offset + length),
                packetNumberOffset, version, destination, source);
    }

    public PacketType type() {
        return type;
    }

    public EncryptionLevel encryptionLevel() {
        return type.level;
    }

    /** Start of the packet within the datagram. */
    public int offset() {
        return offset;
    }

    /** Bytes of the packet, header included. */
    public int length() {
        return length;
    }

    /** Where the (protected) packet number starts within the datagram. */
    public int packetNumberOffset() {
        return packetNumberOffset;
    }

    public int version() {
        return version;
    }

    public ConnectionId destinationConnectionId() {
        return destinationConnectionId;
    }

    /** The source id of a long header; null for a short header. */
    public ConnectionId sourceConnectionId() {
        return sourceConnectionId;
    }
}
