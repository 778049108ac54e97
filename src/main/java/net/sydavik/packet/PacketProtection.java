/*
 * Applies and removes QUIC version 1 packet protection. Builder writes the header, seals the
 * padded payload with PacketKeys, then masks the first byte's low bits and the packet number with
 * a mask taken from a 16-byte ciphertext sample. unprotect reverses that order: it must unmask the
 * header from the same sample before it knows the packet number length, and only then opens the
 * payload. KeySelector keeps header keys apart from AEAD keys, so the 1-RTT key phase bit,
 * readable only after unmasking, can choose the AEAD keys.
 */
package net.sydavik.packet;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/** Builds protected packets and removes protection from received ones (RFC 9001 §5). */
public final class PacketProtection {

    private PacketProtection() {
    }

    /** Chooses the keys for a received packet; 1-RTT packets pick the AEAD keys by key phase. */
    public interface KeySelector {
        PacketKeys headerProtectionKeys();

        PacketKeys aeadKeys(boolean keyPhase);

        /**
         * Serves the same keys for header protection and for both key phases.
         */
        static KeySelector of(PacketKeys keys) {
            return new KeySelector() {
                public PacketKeys headerProtectionKeys() {
                    return keys;
                }

                public PacketKeys aeadKeys(boolean keyPhase) {
                    return keys;
                }
            };
        }
    }

    /** A packet with protection removed. */
    public record Decrypted(long packetNumber, boolean keyPhase, byte[] payload) {
    }

    /**
     * Removes header and packet protection from the packet {@code shape} locates in
     * {@code datagram}. {@code largestPacketNumber} (or -1) expands the truncated packet number
     * (RFC 9000 §17.1). A packet that is too short or fails authentication throws AeadBadTag.
     */
    public static Decrypted unprotect(byte[] datagram, PacketShape shape, KeySelector keys,
            long largestPacketNumber) throws PacketKeys.AeadBadTag, QuicException {
        int start = shape.offset();
        int end = start + shape.length();
        int pnOffset = shape.packetNumberOffset();
        PacketKeys headerKeys = keys.headerProtectionKeys();
        // The sample is taken as if the packet number had the maximum 4 bytes, so pnOffset + 20
        // bytes must exist before the real length is known; a shortfall is reported like an
        // authentication failure.
        if (headerKeys == null || pnOffset + 4 + 16 > end) {
            throw new PacketKeys.AeadBadTag("packet too short or no keys");
        }
        byte[] mask = headerKeys.headerMask(Bytes.slice(datagram, pnOffset + 4, 16));
        boolean longHeader = shape.type().isLongHeader();
        // Long headers mask 4 low bits, short headers 5 (key phase included); the unmasked 0x03
        // bits give the length minus one, e.g. 0x01 means 2 bytes.
        int first = (datagram[start] ^ (mask[0] & (longHeader ? 0x0F : 0x1F))) & 0xFF;
        int pnLength = (first & 0x03) + 1;
        // A copy up to the end of the packet number, unmasked in place to serve as the AEAD
        // associated data while the datagram stays untouched.
        byte[] header = Bytes.slice(datagram, start, pnOffset + pnLength - start);
        header[0] = (byte) first;
        long truncated = 0;
        for (int i = 0; i < pnLength; i++) {
            int index = pnOffset - start + i;
            header[index] ^= mask[1 + i];
            truncated = (truncated << 8) | (header[index] & 0xFF);
        }
        long packetNumber = decodePacketNumber(largestPacketNumber, truncated, pnLength * 8);
        // Long headers have no key phase bit, so they always ask for phase false.
        boolean keyPhase = !longHeader && (first & 0x04) != 0;
        PacketKeys aeadKeys = keys.aeadKeys(keyPhase);
        if (aeadKeys == null) {
            throw new PacketKeys.AeadBadTag("no keys for key phase " + keyPhase);
        }
        int payloadOffset = pnOffset + pnLength;
        byte[] payload = aeadKeys.open(packetNumber, header, datagram, payloadOffset, end - payloadOffset);
        // Reserved bits are checked only once the packet is authentic (RFC 9000 §17.2, §17.3.1).
        if ((first & (longHeader ? 0x0C : 0x18)) != 0) {
            throw new QuicException(TransportError.PROTOCOL_VIOLATION, "reserved header bits set");
        }
        return new Decrypted(packetNumber, keyPhase, payload);
    }

    /** RFC 9000 Appendix A.3. */
    static long decodePacketNumber(long largest, long truncated, int bits) {
        // Example with 8 bits: largest 300 and truncated 0xF0 give expected 301 and candidate 496;
        // 496 exceeds 301 + 128, so 240 is returned. With largest -1 the truncated value comes
        // back unchanged.
        long expected = largest + 1;
        long window = 1L << bits;
        long halfWindow = window / 2;
        long candidate = (expected & ~(window - 1)) | truncated;
        // The second test keeps the result below 2^62, the largest packet number.
        if (candidate <= expected - halfWindow && candidate < (1L << 62) - window) {
            return candidate + window;
        }
        // candidate >= window stops the result from going negative.
        if (candidate > expected + halfWindow && candidate >= window) {
            return candidate - window;
        }
        return candidate;
    }

    /** Assembles one packet: header, packet number, encrypted payload, header protection. */
    public static final class Builder {
        private final PacketType type;
        private ConnectionId destination = ConnectionId.of(Bytes.EMPTY);
        private ConnectionId source = ConnectionId.of(Bytes.EMPTY);
        private long packetNumber;
        /**
         * -1 means nothing acknowledged yet, which forces a 4-byte packet number.
         */
        private long largestAcked = -1;
        private boolean keyPhase;
        /**
         * 0 by default, which adds no padding.
         */
        private int padTo;

        public Builder(PacketType type) {
            this.type = type;
        }

        public Builder destinationConnectionId(ConnectionId id) {
            this.destination = id;
            return this;
        }

        public Builder sourceConnectionId(ConnectionId id) {
            this.source = id;
            return this;
        }

        public Builder packetNumber(long packetNumber) {
            this.packetNumber = packetNumber;
            return this;
        }

        /** The largest packet number the peer acknowledged, or -1: sets the encoded length. */
        public Builder largestAcked(long largestAcked) {
            this.largestAcked = largestAcked;
            return this;
        }

        public Builder keyPhase(boolean keyPhase) {
            this.keyPhase = keyPhase;
            return this;
        }

        /** Pads the payload with PADDING so the packet is at least this long. */
        public Builder padTo(int size) {
            this.padTo = size;
            return this;
        }

        /** RFC 9000 §17.1: twice the unacknowledged range must fit; 4 bytes when none was acked. */
        private int packetNumberLength() {
            if (largestAcked < 0) {
                return 4;
            }
            // Example: packetNumber 1000 with largestAcked 900 gives range 200, 8 bits, 1 byte;
            // with largestAcked 0, range 2000 needs 11 bits, 2 bytes.
            long range = 2 * (packetNumber - largestAcked);
            int bits = 64 - Long.numberOfLeadingZeros(Math.max(1, range));
            return Math.min(4, Math.max(1, (bits + 7) / 8));
        }

        public byte[] build(byte[] payload, PacketKeys keys) throws QuicException {
            if (keys == null) {
                throw new QuicException(TransportError.INTERNAL_ERROR, "no keys to protect a " + type + " packet");
            }
            int pnLength = packetNumberLength();
            // The header protection sample starts 4 bytes after the packet number (RFC 9001 §5.4.2).
            int payloadLength = Math.max(payload.length, 4 - pnLength);
            ByteWriter header = new ByteWriter(64);
            if (type.isLongHeader()) {
                // 0xC0 sets the header form and fixed bits, the type bits go in 0x30 and the
                // packet number length minus one in 0x03.
                header.u8(0xC0 | (type.longTypeBits << 4) | (pnLength - 1)).u32(PacketShape.VERSION_1)
                        .u8(destination.length()).bytes(destination.bytes())
                        .u8(source.length()).bytes(source.bytes());
                if (type == PacketType.INITIAL) {
                    header.varint(0); // no token
                }
            } else {
                // 0x40 is the fixed bit; a short header has no version, source id or Length field.
                header.u8(0x40 | (keyPhase ? 0x04 : 0) | (pnLength - 1)).bytes(destination.bytes());
            }
            // The Length varint is budgeted at 2 bytes here, matching the width written below for
            // lengths under 16384.
            int lengthWidth = type.isLongHeader() ? 2 : 0;
            // The 16 is the AEAD tag.
            int total = header.position() + lengthWidth + pnLength + payloadLength + 16;
            if (total < padTo) {
                // Grows the payload so the packet reaches padTo, e.g. padTo 1200 with total 150
                // adds 1050 bytes.
                payloadLength += padTo - total;
            }
            if (type.isLongHeader()) {
                // Length counts packet number, payload and tag, but not the header before it.
                long length = pnLength + payloadLength + 16;
                header.varint(length, length < 16384 ? 2 : 4);
            }
            int pnOffset = header.position();
            // Writes only the low pnLength bytes of the packet number, most significant first.
            for (int i = pnLength - 1; i >= 0; i--) {
                header.u8((int) (packetNumber >>> (8 * i)));
            }
            byte[] headerBytes = header.toByteArray();
            // The payload is used as is when no padding was added; otherwise it is copied and
            // extended to payloadLength.
            byte[] plaintext = payloadLength == payload.length ? payload
                    : new ByteWriter(payloadLength).bytes(payload).padTo(payloadLength).toByteArray();
            // The header is still unmasked here because it is the associated data, so header
            // protection must come after sealing.
            byte[] packet = Bytes.concat(headerBytes, keys.seal(packetNumber, headerBytes, plaintext));
            // Same sample position that unprotect reads.
            byte[] mask = keys.headerMask(Bytes.slice(packet, pnOffset + 4, 16));
            packet[0] ^= mask[0] & (type.isLongHeader() ? 0x0F : 0x1F);
            for (int i = 0; i < pnLength; i++) {
                packet[pnOffset + i] ^= mask[1 + i];
            }
            return packet;
        }
    }
}
