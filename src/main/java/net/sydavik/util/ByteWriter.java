package net.sydavik.util;

import java.util.Arrays;

/** A growable big-endian output buffer with QUIC variable-length integers (RFC 9000 §16). */
public final class ByteWriter {

    private byte[] buffer;
    private int position;

    public ByteWriter(int capacity) {
        buffer = new byte[Math.max(16, capacity)];
    }

    private void ensure(int extra) {
        if (position + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + extra));
        }
    }

    public ByteWriter u8(int value) {
        ensure(1);
        buffer[position++] = (byte) value;
        return this;
    }

    public ByteWriter u16(int value) {
        return u8(value >>> 8).u8(value);
    }

    public ByteWriter u24(int value) {
        return u8(value >>> 16).u16(value);
    }

    public ByteWriter u32(long value) {
        return u16((int) (value >>> 16)).u16((int) value);
    }

    /** Writes {@code value} as a variable-length integer of its smallest width. */
    public ByteWriter varint(long value) {
        return varint(value, varintLength(value));
    }

    /** Writes {@code value} as a variable-length integer of exactly {@code width} bytes (1, 2, 4 or 8). */
    public ByteWriter varint(long value, int width) {
        int prefix = Integer.numberOfTrailingZeros(width) << 6;
        ensure(width);
        for (int i = width - 1; i >= 0; i--) {
            buffer[position + i] = (byte) value;
            value >>>= 8;
        }
        buffer[position] = (byte) ((buffer[position] & 0x3F) | prefix);
        position += width;
        return this;
    }

    public static int varintLength(long value) {
        if (value < 0 || value > 4611686018427387903L) {
            throw new IllegalArgumentException("not a variable-length integer: " + value);
        }
        return value < 64 ? 1 : value < 16384 ? 2 : value < 1073741824 ? 4 : 8;
    }

    public ByteWriter bytes(byte[] data) {
        return bytes(data, 0, data.length);
    }

    public ByteWriter bytes(byte[] data, int offset, int length) {
        ensure(length);
        System.arraycopy(data, offset, buffer, position, length);
        position += length;
        return this;
    }

    /** Appends zero bytes until the buffer holds {@code size} bytes. */
    public ByteWriter padTo(int size) {
        if (size > position) {
            ensure(size - position);
            Arrays.fill(buffer, position, size, (byte) 0);
            position = size;
        }
        return this;
    }

    public int position() {
        return position;
    }

    /** The backing array; only the first {@link #position()} bytes are written. */
    public byte[] array() {
        return buffer;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, position);
    }
}
