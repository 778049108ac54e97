package net.sydavik.tls;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.ConnectionId;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;

/**
 * QUIC transport parameters (RFC 9000 §18), carried in the TLS extension 0x39. Unset
 * parameters keep the RFC's defaults; unknown ones are skipped on decoding.
 */
public final class TransportParameters {

    /** The TLS extension type (RFC 9001 §8.2). */
    public static final int EXTENSION_TYPE = 0x39;

    private ConnectionId originalDestinationConnectionId;
    private long maxIdleTimeoutMs;
    private long maxUdpPayloadSize = 65527;
    private long initialMaxData;
    private long initialMaxStreamDataBidiLocal;
    private long initialMaxStreamDataBidiRemote;
    private long initialMaxStreamDataUni;
    private long initialMaxStreamsBidi;
    private long initialMaxStreamsUni;
    private int ackDelayExponent = 3;
    private long maxAckDelayMs = 25;
    private boolean disableActiveMigration;
    private long activeConnectionIdLimit = 2;
    private ConnectionId initialSourceConnectionId;

    public TransportParameters originalDestinationConnectionId(ConnectionId id) {
        this.originalDestinationConnectionId = id;
        return this;
    }

    public ConnectionId originalDestinationConnectionId() {
        return originalDestinationConnectionId;
    }

    public TransportParameters maxIdleTimeoutMs(long value) {
        this.maxIdleTimeoutMs = value;
        return this;
    }

    public long maxIdleTimeoutMs() {
        return maxIdleTimeoutMs;
    }

    public TransportParameters initialMaxData(long value) {
        this.initialMaxData = value;
        return this;
    }

    public long initialMaxData() {
        return initialMaxData;
    }

    public TransportParameters initialMaxStreamDataBidiLocal(long value) {
        this.initialMaxStreamDataBidiLocal = value;
        return this;
    }

    public long initialMaxStreamDataBidiLocal() {
        return initialMaxStreamDataBidiLocal;
    }

    public TransportParameters initialMaxStreamDataBidiRemote(long value) {
        this.initialMaxStreamDataBidiRemote = value;
        return this;
    }

    public long initialMaxStreamDataBidiRemote() {
        return initialMaxStreamDataBidiRemote;
    }

    public TransportParameters initialMaxStreamDataUni(long value) {
        this.initialMaxStreamDataUni = value;
        return this;
    }

    public long initialMaxStreamDataUni() {
        return initialMaxStreamDataUni;
    }

    public TransportParameters initialMaxStreamsBidi(long value) {
        this.initialMaxStreamsBidi = value;
        return this;
    }

    public long initialMaxStreamsBidi() {
        return initialMaxStreamsBidi;
    }

    public TransportParameters initialMaxStreamsUni(long value) {
        this.initialMaxStreamsUni = value;
        return this;
    }

    public long initialMaxStreamsUni() {
        return initialMaxStreamsUni;
    }

    public TransportParameters ackDelayExponent(int value) {
        this.ackDelayExponent = value;
        return this;
    }

    public int ackDelayExponent() {
        return ackDelayExponent;
    }

    public TransportParameters maxAckDelayMs(long value) {
        this.maxAckDelayMs = value;
        return this;
    }

    public long maxAckDelayMs() {
        return maxAckDelayMs;
    }

    public TransportParameters disableActiveMigration(boolean value) {
        this.disableActiveMigration = value;
        return this;
    }

    public boolean disableActiveMigration() {
        return disableActiveMigration;
    }

    public long activeConnectionIdLimit() {
        return activeConnectionIdLimit;
    }

    public TransportParameters initialSourceConnectionId(ConnectionId id) {
        this.initialSourceConnectionId = id;
        return this;
    }

    public ConnectionId initialSourceConnectionId() {
        return initialSourceConnectionId;
    }

    public byte[] encode() {
        ByteWriter out = new ByteWriter(128);
        if (originalDestinationConnectionId != null) {
            bytes(out, 0x00, originalDestinationConnectionId.bytes());
        }
        number(out, 0x01, maxIdleTimeoutMs);
        number(out, 0x03, maxUdpPayloadSize);
        number(out, 0x04, initialMaxData);
        number(out, 0x05, initialMaxStreamDataBidiLocal);
        number(out, 0x06, initialMaxStreamDataBidiRemote);
        number(out, 0x07, initialMaxStreamDataUni);
        number(out, 0x08, initialMaxStreamsBidi);
        number(out, 0x09, initialMaxStreamsUni);
        number(out, 0x0a, ackDelayExponent);
        number(out, 0x0b, maxAckDelayMs);
        if (disableActiveMigration) {
            out.varint(0x0c).varint(0);
        }
        number(out, 0x0e, activeConnectionIdLimit);
        if (initialSourceConnectionId != null) {
            bytes(out, 0x0f, initialSourceConnectionId.bytes());
        }
        return out.toByteArray();
    }

    private static void number(ByteWriter out, int id, long value) {
        out.varint(id).varint(ByteWriter.varintLength(value)).varint(value);
    }

    private static void bytes(ByteWriter out, int id, byte[] value) {
        out.varint(id).varint(value.length).bytes(value);
    }

    public static TransportParameters decode(byte[] encoded) throws QuicException {
        TransportParameters p = new TransportParameters();
        try {
            ByteReader in = new ByteReader(encoded);
            while (in.hasRemaining()) {
                long id = in.varint();
                byte[] value = in.bytes(in.varint());
                ByteReader v = new ByteReader(value);
                switch ((int) Math.min(id, Integer.MAX_VALUE)) {
                    case 0x00 -> p.originalDestinationConnectionId = ConnectionId.of(value);
                    case 0x01 -> p.maxIdleTimeoutMs = v.varint();
                    case 0x03 -> p.maxUdpPayloadSize = v.varint();
                    case 0x04 -> p.initialMaxData = v.varint();
                    case 0x05 -> p.initialMaxStreamDataBidiLocal = v.varint();
                    case 0x06 -> p.initialMaxStreamDataBidiRemote = v.varint();
                    case 0x07 -> p.initialMaxStreamDataUni = v.varint();
                    case 0x08 -> p.initialMaxStreamsBidi = v.varint();
                    case 0x09 -> p.initialMaxStreamsUni = v.varint();
                    case 0x0a -> p.ackDelayExponent = (int) Math.min(v.varint(), Integer.MAX_VALUE);
                    case 0x0b -> p.maxAckDelayMs = v.varint();
                    case 0x0c -> p.disableActiveMigration = true;
                    case 0x0e -> p.activeConnectionIdLimit = v.varint();
                    case 0x0f -> p.initialSourceConnectionId = ConnectionId.of(value);
                    default -> {
                    }
                }
            }
        } catch (QuicException | IllegalArgumentException e) {
            throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR, "malformed transport parameters: " + e.getMessage());
        }
        if (p.ackDelayExponent > 20 || p.maxAckDelayMs >= (1 << 14) || p.maxUdpPayloadSize < 1200
                || p.activeConnectionIdLimit < 2 || p.initialMaxStreamsBidi > (1L << 60)
                || p.initialMaxStreamsUni > (1L << 60)) {
            throw new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR, "transport parameter out of range");
        }
        return p;
    }
}
