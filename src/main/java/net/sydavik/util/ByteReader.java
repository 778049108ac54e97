/*
 * Reads big-endian integers, QUIC varints and byte copies from a window of an array through a
 * single advancing cursor. Every read calls need first, so reading past the window throws a
 * QuicException instead of an index error.
 */
package net.sydavik.util;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/** A big-endian reader over part of an array; reading past the end is a FRAME_ENCODING_ERROR. */
public final class ByteReader {

    private final byte[] data;
    /**
     * Exclusive end of the window.
     */
    private final int end;
    private int position;

    public ByteReader(byte[] data) {
        this(data, 0, data.length);
    }

    public ByteReader(byte[] data, int offset, int length) {
        this.data = data;
        this.position = offset;
        this.end = offset + length;
    }

    private void need(int count) throws QuicException {
        // A negative count fails as well as one larger than what remains.
        if (count < 0 || end - position < count) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "needs " + count + " bytes, " + remaining() + " left");
        }
    }

    public int u8() throws QuicException {
        need(1);
        return data[position++] & 0xFF;
    }

    /** The next byte without consuming it, or -1 at the end. */
    public int peek() {
        return position < end ? data[position] & 0xFF : -1;
    }

    public int u16() throws QuicException {
        // Java evaluates the operands left to right, so the first byte read becomes the high byte.
        return (u8() << 8) | u8();
    }

    public int u24() throws QuicException {
        return (u16() << 8) | u8();
    }

    public long u32() throws QuicException {
        return ((long) u16() << 16) | u16();
    }

    public long varint() throws QuicException {
        need(1);
        // The top two bits pick the width 1, 2, 4 or 8; e.g. 0x41 0x00 has bits 01, width 2, and
        // value 0x0100 = 256 once the prefix is masked off.
        int width = 1 << ((data[position] & 0xC0) >> 6);
        need(width);
        long value = data[position++] & 0x3F;
        for (int i = 1; i < width; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }

    public byte[] bytes(int count) throws QuicException {
        need(count);
        byte[] out = Bytes.slice(data, position, count);
        position += count;
        return out;
    }

    /** Reads a length taken from the wire; it must fit the rest of the buffer. */
    public byte[] bytes(long count) throws QuicException {
        // Compared before the cast, so a wire length beyond int range fails here instead of
        // wrapping.
        if (count > remaining()) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                    "length " + count + " runs past the end");
        }
        return bytes((int) count);
    }

    public int remaining() {
        return end - position;
    }

    public boolean hasRemaining() {
        return position < end;
    }

    public int position() {
        return position;
    }
}
