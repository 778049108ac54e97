/*
 * Models each QUIC frame as a record that knows its type code, how to encode itself into a
 * ByteWriter and whether it elicits an ACK. readAll() decodes a packet payload frame by frame
 * until no bytes remain, dispatching on the varint type in read(); an unknown type and several
 * out-of-range values become FRAME_ENCODING_ERROR. writeAll() concatenates frames into a payload,
 * and encodedSize() lets callers measure a frame before adding it to a packet.
 */
package net.sydavik.frame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.ConnectionId;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;

/** A QUIC frame (RFC 9000 §19, RFC 9221); each nested record is one frame type. */
public sealed interface Frame {

    long type();

    void write(ByteWriter out);

    default int encodedSize() {
        // By default the size is found by encoding into a scratch writer and counting; records
        // with a fixed layout override this to skip the encoding.
        ByteWriter out = new ByteWriter(32);
        write(out);
        return out.position();
    }

    /** RFC 9000 §13.2.1: everything but ACK, PADDING and CONNECTION_CLOSE asks for an ACK. */
    default boolean isAckEliciting() {
        return true;
    }

    static byte[] writeAll(List<Frame> frames) {
        // 1200 is only a starting capacity sized for a typical packet.
        ByteWriter out = new ByteWriter(1200);
        for (Frame frame : frames) {
            frame.write(out);
        }
        return out.toByteArray();
    }

    /** Parses a packet payload; an unknown or malformed frame is a FRAME_ENCODING_ERROR. */
    static List<Frame> readAll(byte[] payload) throws QuicException {
        List<Frame> frames = new ArrayList<>();
        ByteReader in = new ByteReader(payload);
        while (in.hasRemaining()) {
            frames.add(read(in));
        }
        return frames;
    }

    private static Frame read(ByteReader in) throws QuicException {
        long type = in.varint();
        // STREAM types span 0x08 to 0x0f: bit 0x04 means an Offset field, 0x02 a Length field,
        // 0x01 FIN; e.g. 0x0e carries offset and length without FIN.
        if (type >= FrameType.STREAM && type <= 0x0f) {
            long streamId = in.varint();
            long offset = (type & 0x04) != 0 ? in.varint() : 0;
            boolean explicitLength = (type & 0x02) != 0;
            // Without a Length field the data runs to the end of the payload, so such a frame must
            // come last.
            byte[] data = in.bytes(explicitLength ? in.varint() : in.remaining());
            // A stream's data may not end past 2^62-1; e.g. offset 2^62-2 with 2 bytes ends at
            // 2^62 and is rejected.
            if (offset + data.length > 4611686018427387903L) {
                throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "STREAM data ends beyond 2^62-1");
            }
            return new Stream(streamId, offset, data, (type & 0x01) != 0, explicitLength);
        }
        if (type == FrameType.PADDING) {
            int length = 1;
            // A run of zero bytes folds into one Padding frame whose length counts the type byte
            // too, so 5 zero bytes give Padding(5).
            while (in.hasRemaining() && in.peek() == 0) {
                in.u8();
                length++;
            }
            return new Padding(length);
        }
        if (type == FrameType.PING) {
            return new Ping();
        }
        if (type == FrameType.ACK || type == FrameType.ACK_ECN) {
            long largest = in.varint();
            long ackDelay = in.varint();
            long rangeCount = in.varint();
            // The first range extends First ACK Range below the largest; e.g. largest 10 with
            // range 2 acknowledges 8 to 10.
            long smallest = largest - in.varint();
            if (smallest < 0) {
                throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "ACK range below zero");
            }
            List<long[]> ranges = new ArrayList<>();
            ranges.add(new long[]{smallest, largest});
            for (long i = 0; i < rangeCount; i++) {
                // Each later range ends Gap+2 below the previous smallest; continuing the example,
                // gap 1 and length 0 give high = 8-1-2 = 5, so packet 5 alone.
                long high = smallest - in.varint() - 2;
                long low = high - in.varint();
                if (low < 0) {
                    throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "ACK range below zero");
                }
                ranges.add(new long[]{low, high});
                smallest = low;
            }
            // ECN counts are read only to stay aligned with the next frame, then discarded.
            if (type == FrameType.ACK_ECN) {
                in.varint();
                in.varint();
                in.varint();
            }
            return new Ack(ackDelay, new AckRanges(ranges));
        }
        if (type == FrameType.RESET_STREAM) {
            // Java evaluates arguments left to right, which matches the wire order: stream id,
            // error code, final size.
            return new ResetStream(in.varint(), in.varint(), in.varint());
        }
        if (type == FrameType.STOP_SENDING) {
            return new StopSending(in.varint(), in.varint());
        }
        if (type == FrameType.CRYPTO) {
            long offset = in.varint();
            return new Crypto(offset, in.bytes(in.varint()));
        }
        if (type == FrameType.NEW_TOKEN) {
            return new NewToken(in.bytes(in.varint()));
        }
        if (type == FrameType.MAX_DATA) {
            return new MaxData(in.varint());
        }
        if (type == FrameType.MAX_STREAM_DATA) {
            return new MaxStreamData(in.varint(), in.varint());
        }
        if (type == FrameType.MAX_STREAMS_BIDI || type == FrameType.MAX_STREAMS_UNI) {
            long maximum = in.varint();
            // A stream count above 2^60 could never be reached with 62-bit stream ids, so it is
            // rejected.
            if (maximum > (1L << 60)) {
                throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "MAX_STREAMS above 2^60");
            }
            return new MaxStreams(type == FrameType.MAX_STREAMS_BIDI, maximum);
        }
        if (type == FrameType.DATA_BLOCKED) {
            return new DataBlocked(in.varint());
        }
        if (type == FrameType.STREAM_DATA_BLOCKED) {
            return new StreamDataBlocked(in.varint(), in.varint());
        }
        if (type == FrameType.STREAMS_BLOCKED_BIDI || type == FrameType.STREAMS_BLOCKED_UNI) {
            return new StreamsBlocked(type == FrameType.STREAMS_BLOCKED_BIDI, in.varint());
        }
        if (type == FrameType.NEW_CONNECTION_ID) {
            long sequence = in.varint();
            long retirePriorTo = in.varint();
            int length = in.u8();
            // Connection ids must be 1 to 20 bytes, and retirePriorTo may not exceed the frame's
            // own sequence number; the 16-byte reset token follows the id.
            if (length < 1 || length > 20 || retirePriorTo > sequence) {
                throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "bad NEW_CONNECTION_ID");
            }
            return new NewConnectionId(sequence, retirePriorTo, ConnectionId.of(in.bytes(length)), in.bytes(16));
        }
        if (type == FrameType.RETIRE_CONNECTION_ID) {
            return new RetireConnectionId(in.varint());
        }
        if (type == FrameType.PATH_CHALLENGE) {
            return new PathChallenge(in.bytes(8));
        }
        if (type == FrameType.PATH_RESPONSE) {
            return new PathResponse(in.bytes(8));
        }
        if (type == FrameType.CONNECTION_CLOSE || type == FrameType.CONNECTION_CLOSE_APPLICATION) {
            boolean application = type == FrameType.CONNECTION_CLOSE_APPLICATION;
            long errorCode = in.varint();
            // The application variant has no Frame Type field, so frameType is recorded as 0.
            long frameType = application ? 0 : in.varint();
            String reason = new String(in.bytes(in.varint()), StandardCharsets.UTF_8);
            return new ConnectionClose(application, errorCode, frameType, reason);
        }
        if (type == FrameType.HANDSHAKE_DONE) {
            return new HandshakeDone();
        }
        if (type == FrameType.DATAGRAM || type == FrameType.DATAGRAM_WITH_LENGTH) {
            // The form without a length runs to the end of the payload.
            return new Datagram(in.bytes(type == FrameType.DATAGRAM ? in.remaining() : in.varint()));
        }
        throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "unknown frame type " + FrameType.name(type));
    }

    /** Acknowledged packet numbers as disjoint {smallest, largest} ranges, largest first. */
    record AckRanges(List<long[]> ranges) {
        /**
         * The first range's upper end is the largest acknowledged packet number.
         */
        public long largest() {
            return ranges.get(0)[1];
        }

        /**
         * Linear scan over every range, relying on no ordering.
         */
        public boolean contains(long packetNumber) {
            for (long[] range : ranges) {
                if (packetNumber >= range[0] && packetNumber <= range[1]) {
                    return true;
                }
            }
            return false;
        }
    }

    record Padding(int length) implements Frame {
        public long type() {
            return FrameType.PADDING;
        }

        public void write(ByteWriter out) {
            // Pads length bytes past the current position, which covers the type byte as well.
            out.padTo(out.position() + length);
        }

        public int encodedSize() {
            return length;
        }

        public boolean isAckEliciting() {
            return false;
        }
    }

    record Ping() implements Frame {
        public long type() {
            return FrameType.PING;
        }

        public void write(ByteWriter out) {
            out.u8((int) FrameType.PING);
        }

        public int encodedSize() {
            return 1;
        }
    }

    /** ackDelay is in units of 2^ack_delay_exponent microseconds. */
    record Ack(long ackDelay, AckRanges ranges) implements Frame {
        public long type() {
            return FrameType.ACK;
        }

        public void write(ByteWriter out) {
            List<long[]> list = ranges.ranges();
            long[] first = list.get(0);
            // Always written as plain ACK without ECN counts; ranges are turned back into gaps by
            // inverting the reader's arithmetic, e.g. {8,10} then {5,5} give first range 2, gap
            // 8-5-2 = 1 and length 0.
            out.varint(FrameType.ACK).varint(first[1]).varint(ackDelay).varint(list.size() - 1)
                    .varint(first[1] - first[0]);
            long smallest = first[0];
            for (int i = 1; i < list.size(); i++) {
                long[] range = list.get(i);
                out.varint(smallest - range[1] - 2).varint(range[1] - range[0]);
                smallest = range[0];
            }
        }

        public boolean isAckEliciting() {
            return false;
        }
    }

    record ResetStream(long streamId, long errorCode, long finalSize) implements Frame {
        public long type() {
            return FrameType.RESET_STREAM;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.RESET_STREAM).varint(streamId).varint(errorCode).varint(finalSize);
        }
    }

    record StopSending(long streamId, long errorCode) implements Frame {
        public long type() {
            return FrameType.STOP_SENDING;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.STOP_SENDING).varint(streamId).varint(errorCode);
        }
    }

    record Crypto(long offset, byte[] data) implements Frame {
        public long type() {
            return FrameType.CRYPTO;
        }

        public long endOffset() {
            return offset + data.length;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.CRYPTO).varint(offset).varint(data.length).bytes(data);
        }

        /**
         * Counts the type as a single byte.
         */
        public int encodedSize() {
            return 1 + ByteWriter.varintLength(offset) + ByteWriter.varintLength(data.length) + data.length;
        }
    }

    record NewToken(byte[] token) implements Frame {
        public long type() {
            return FrameType.NEW_TOKEN;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.NEW_TOKEN).varint(token.length).bytes(token);
        }
    }

    /** explicitLength: the frame carries a Length field instead of running to the packet's end. */
    record Stream(long streamId, long offset, byte[] data, boolean fin, boolean explicitLength) implements Frame {
        public long type() {
            // Offset 0 is left implicit because the reader defaults it to 0; e.g. offset 0 with a
            // length and FIN gives STREAM|0x03.
            return FrameType.STREAM | (offset > 0 ? 0x04 : 0) | (explicitLength ? 0x02 : 0) | (fin ? 0x01 : 0);
        }

        public long endOffset() {
            return offset + data.length;
        }

        public void write(ByteWriter out) {
            out.varint(type()).varint(streamId);
            if (offset > 0) {
                out.varint(offset);
            }
            if (explicitLength) {
                out.varint(data.length);
            }
            out.bytes(data);
        }

        public int encodedSize() {
            // Mirrors write(): one type byte, the stream id, then offset and length only when
            // present.
            return 1 + ByteWriter.varintLength(streamId) + (offset > 0 ? ByteWriter.varintLength(offset) : 0)
                    + (explicitLength ? ByteWriter.varintLength(data.length) : 0) + data.length;
        }
    }

    record MaxData(long maximumData) implements Frame {
        public long type() {
            return FrameType.MAX_DATA;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.MAX_DATA).varint(maximumData);
        }
    }

    record MaxStreamData(long streamId, long maximumStreamData) implements Frame {
        public long type() {
            return FrameType.MAX_STREAM_DATA;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.MAX_STREAM_DATA).varint(streamId).varint(maximumStreamData);
        }
    }

    record MaxStreams(boolean bidirectional, long maximumStreams) implements Frame {
        public long type() {
            return bidirectional ? FrameType.MAX_STREAMS_BIDI : FrameType.MAX_STREAMS_UNI;
        }

        public void write(ByteWriter out) {
            out.varint(type()).varint(maximumStreams);
        }
    }

    record DataBlocked(long maximumData) implements Frame {
        public long type() {
            return FrameType.DATA_BLOCKED;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.DATA_BLOCKED).varint(maximumData);
        }
    }

    record StreamDataBlocked(long streamId, long maximumStreamData) implements Frame {
        public long type() {
            return FrameType.STREAM_DATA_BLOCKED;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.STREAM_DATA_BLOCKED).varint(streamId).varint(maximumStreamData);
        }
    }

    record StreamsBlocked(boolean bidirectional, long maximumStreams) implements Frame {
        public long type() {
            return bidirectional ? FrameType.STREAMS_BLOCKED_BIDI : FrameType.STREAMS_BLOCKED_UNI;
        }

        public void write(ByteWriter out) {
            out.varint(type()).varint(maximumStreams);
        }
    }

    record NewConnectionId(long sequence, long retirePriorTo, ConnectionId connectionId, byte[] resetToken)
            implements Frame {
        public long type() {
            return FrameType.NEW_CONNECTION_ID;
        }

        public void write(ByteWriter out) {
            // The id length goes out as a single byte, matching the reader's 1-to-20 check; the
            // reset token follows with no length prefix.
            out.varint(FrameType.NEW_CONNECTION_ID).varint(sequence).varint(retirePriorTo)
                    .u8(connectionId.length()).bytes(connectionId.bytes()).bytes(resetToken);
        }
    }

    record RetireConnectionId(long sequence) implements Frame {
        public long type() {
            return FrameType.RETIRE_CONNECTION_ID;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.RETIRE_CONNECTION_ID).varint(sequence);
        }
    }

    record PathChallenge(byte[] data) implements Frame {
        public long type() {
            return FrameType.PATH_CHALLENGE;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.PATH_CHALLENGE).bytes(data);
        }
    }

    record PathResponse(byte[] data) implements Frame {
        public long type() {
            return FrameType.PATH_RESPONSE;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.PATH_RESPONSE).bytes(data);
        }
    }

    /** application selects type 0x1d, which has no frame type field. */
    record ConnectionClose(boolean application, long errorCode, long frameType, String reasonPhrase)
            implements Frame {
        public long type() {
            return application ? FrameType.CONNECTION_CLOSE_APPLICATION : FrameType.CONNECTION_CLOSE;
        }

        public void write(ByteWriter out) {
            // The reason goes out as UTF-8 behind a byte-count prefix, so multi-byte characters
            // count by their bytes.
            byte[] reason = reasonPhrase.getBytes(StandardCharsets.UTF_8);
            out.varint(type()).varint(errorCode);
            if (!application) {
                out.varint(frameType);
            }
            out.varint(reason.length).bytes(reason);
        }

        public boolean isAckEliciting() {
            return false;
        }
    }

    record HandshakeDone() implements Frame {
        public long type() {
            return FrameType.HANDSHAKE_DONE;
        }

        public void write(ByteWriter out) {
            out.varint(FrameType.HANDSHAKE_DONE);
        }
    }

    record Datagram(byte[] data) implements Frame {
        public long type() {
            // Reports the with-length type even for a frame parsed from the form without one.
            return FrameType.DATAGRAM_WITH_LENGTH;
        }

        public void write(ByteWriter out) {
            // Always written in the with-length form, so the frame may sit anywhere in a packet.
            out.varint(FrameType.DATAGRAM_WITH_LENGTH).varint(data.length).bytes(data);
        }
    }
}
