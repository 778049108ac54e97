package net.garnolia.client.util;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable, little-endian byte buffer with a single cursor.
 *
 * <p>The same cursor serves both serialization ({@code write*}) and parsing ({@code read*}).
 * The absolute {@code writeXAt(offset, ...)} and {@code readXAt(offset)} accessors work at a
 * fixed offset without moving the cursor, e.g. to back-fill lengths and offsets after the fact.
 *
 * <p>Buffers created from an existing array are fixed: they never grow and the cursor cannot
 * move past their limit.
 */
public final class Buf {

    private static final byte[] EMPTY = new byte[0];

    private byte[] bytes;
    private int pos;
    private int limit;

    /** Fixed (wrapped) buffers must not grow or move the write cursor past {@link #limit}. */
    private final boolean fixed;

    public Buf() {
        this(256);
    }

    public Buf(int initialCapacity) {
        // A non-positive capacity shares the empty array, so the first write grows it to at least
        // 64 bytes.
        this.bytes = initialCapacity > 0 ? new byte[initialCapacity] : EMPTY;
        this.pos = 0;
        this.limit = 0;
        this.fixed = false;
    }

    /** Wrap an existing array for reading (whole array). */
    public Buf(byte[] data) {
        this(data, 0, data.length);
    }

    /** Wrap a window of an existing array for reading: {@code [off, off+len)} → {@code [0, len)}. */
    public Buf(byte[] data, int off, int len) {
        if (data == null) {
            throw new IllegalArgumentException("data == null");
        }
        if (off < 0 || len < 0 || len > data.length - off) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        // No copy when the window starts at offset 0: the caller's array is shared.
        this.bytes = (off == 0) ? data : Arrays.copyOfRange(data, off, off + len);
        this.pos = 0;
        // The logical size is the window length, so reads stop at len even when the shared array
        // is longer.
        this.limit = len;
        this.fixed = true;
    }

    // ===================================================================================
    // Cursor
    // ===================================================================================

    public int position() {
        return pos;
    }

    public Buf position(int newPos) {
        if (newPos < 0) {
            throw new IndexOutOfBoundsException("position " + newPos);
        }
        if (newPos > limit) {
            // A fixed buffer must not move the cursor past its bounds. Growing buffers reserve
            // capacity and extend the logical size.
            if (fixed) {
                throw new IndexOutOfBoundsException("position " + newPos + " > limit " + limit);
            }
            ensure(newPos - pos < 0 ? newPos : newPos); // capacity headroom to newPos
            if (newPos > limit) {
                limit = newPos;
            }
        }
        this.pos = newPos;
        return this;
    }

    public int limit() {
        return limit;
    }

    /** Bytes written so far (logical size). */
    public int size() {
        return limit;
    }

    public int remaining() {
        return limit - pos;
    }

    public boolean hasRemaining() {
        return pos < limit;
    }

    public Buf skip(int n) {
        // A negative n moves the cursor back; position() rejects a result below zero.
        return position(pos + n);
    }

    /**
     * Move the cursor to the next multiple of {@code boundary}, zero-padding on a growable buffer.
     * No-op when already aligned. On a fixed buffer only the already-allocated region can be
     * skipped.
     */
    public Buf align(int boundary) {
        // boundary must be positive; zero throws ArithmeticException. Example: pos 13, boundary 8
        // gives m 5, pad 3, pos 16.
        int m = pos % boundary;
        if (m != 0) {
            int pad = boundary - m;
            if (fixed) {
                // Throws if pos + pad goes past the limit, since a fixed buffer cannot extend.
                position(pos + pad);
            } else {
                writeZero(pad);
            }
        }
        return this;
    }

    /** Backing array (may be longer than {@link #size()}). */
    public byte[] array() {
        // For a buffer wrapped at offset 0 this is the caller's array, so writes through it show
        // up on both sides.
        return bytes;
    }

    /** Copy of the written content, [0, size). */
    public byte[] toBytes() {
        return Arrays.copyOf(bytes, limit);
    }

    /** Copy of the written content in [from, to). */
    public byte[] toBytes(int from, int to) {
        if (from < 0 || to < from || to > limit) {
            throw new IndexOutOfBoundsException("from=" + from + " to=" + to + " limit=" + limit);
        }
        return Arrays.copyOfRange(bytes, from, to);
    }

    public Buf clear() {
        // Capacity and old bytes are kept; nothing is zeroed, only the cursor and size reset.
        this.pos = 0;
        this.limit = 0;
        return this;
    }

    // ===================================================================================
    // Read helpers (bounds-checked; all multi-byte values little-endian)
    // ===================================================================================

    /**
     * Reject a request that cannot fit in the {@code remaining()} unread bytes, throwing
     * {@link BufferUnderflowException} rather than an opaque {@link ArrayIndexOutOfBoundsException}
     * or a {@code NegativeArraySizeException}.
     */
    private void need(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("negative length " + n);
        }
        // Written as limit - pos rather than pos + n so a large n cannot overflow int and pass the
        // check.
        if (n > limit - pos) {
            throw new BufferUnderflowException();
        }
    }

    public byte readByte() {
        need(1);
        return bytes[pos++];
    }

    public int readUByte() {
        return readByte() & 0xFF;
    }

    public short readShort() {
        need(2);
        // Masking with 0xFF stops sign extension of each byte before the bytes are combined.
        int v = (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8);
        pos += 2;
        return (short) v;
    }

    public int readUShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        need(4);
        int v = (bytes[pos] & 0xFF)
                | ((bytes[pos + 1] & 0xFF) << 8)
                | ((bytes[pos + 2] & 0xFF) << 16)
                | ((bytes[pos + 3] & 0xFF) << 24);
        pos += 4;
        return v;
    }

    public long readUInt() {
        // The long mask keeps the value unsigned: bytes FF FF FF FF read as int -1 become
        // 4294967295.
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        need(8);
        long v = 0;
        // Walks from the highest byte down, so the byte at pos ends up in the low 8 bits
        // (little-endian).
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (bytes[pos + i] & 0xFFL);
        }
        pos += 8;
        return v;
    }

    public byte[] readBytes(int n) {
        need(n);
        byte[] out = Arrays.copyOfRange(bytes, pos, pos + n);
        pos += n;
        return out;
    }

    public Buf readBytes(byte[] dst, int off, int len) {
        need(len);
        System.arraycopy(bytes, pos, dst, off, len);
        pos += len;
        return this;
    }

    // -- Absolute-offset reads (do NOT move the cursor). --

    /** Read a byte at absolute offset {@code idx} without moving the cursor. */
    public int readUByteAt(int idx) {
        checkAbs(idx, 1);
        return bytes[idx] & 0xFF;
    }

    /** Read a 16-bit LE value at absolute offset {@code idx} without moving the cursor. */
    public int readUShortAt(int idx) {
        checkAbs(idx, 2);
        return (bytes[idx] & 0xFF) | ((bytes[idx + 1] & 0xFF) << 8);
    }

    /** Read a 32-bit LE value at absolute offset {@code idx} without moving the cursor. */
    public int readIntAt(int idx) {
        checkAbs(idx, 4);
        return (bytes[idx] & 0xFF)
                | ((bytes[idx + 1] & 0xFF) << 8)
                | ((bytes[idx + 2] & 0xFF) << 16)
                | ((bytes[idx + 3] & 0xFF) << 24);
    }

    /** Read a 32-bit LE value as an unsigned int at absolute offset {@code idx}, cursor untouched. */
    public long readUIntAt(int idx) {
        return readIntAt(idx) & 0xFFFFFFFFL;
    }

    /** Read a 64-bit LE value at absolute offset {@code idx} without moving the cursor. */
    public long readLongAt(int idx) {
        checkAbs(idx, 8);
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (bytes[idx + i] & 0xFFL);
        }
        return v;
    }

    /** Bounds-check an absolute access of {@code n} bytes at {@code idx} within the logical size. */
    private void checkAbs(int idx, int n) {
        // Bounded by the logical size, not the capacity, so absolute access only touches written
        // bytes. It is written as limit - idx to avoid int overflow.
        if (idx < 0 || n < 0 || n > limit - idx) {
            throw new IndexOutOfBoundsException("idx=" + idx + " n=" + n + " limit=" + limit);
        }
    }

    /** Raw 16 bytes, taken as-is (no byte reordering). */
    public byte[] readRaw16() {
        return readBytes(16);
    }

    /** Fixed-length UTF-16LE string of {@code byteLen} bytes (no terminator). */
    public String readUnicode(int byteLen) {
        need(byteLen);
        String s = new String(bytes, pos, byteLen, StandardCharsets.UTF_16LE);
        pos += byteLen;
        return s;
    }

    /** UTF-16LE string terminated by a 0x0000 code unit; consumes the terminator. */
    public String readUnicodeZ() {
        int start = pos;
        // Steps two bytes from the start. Without a terminator it consumes up to the end and does
        // not throw. An odd trailing byte is left unread.
        while (pos + 1 < limit && !(bytes[pos] == 0 && bytes[pos + 1] == 0)) {
            pos += 2;
        }
        String s = new String(bytes, start, pos - start, StandardCharsets.UTF_16LE);
        // The cursor only skips the terminator when one was found.
        if (pos + 1 < limit) {
            pos += 2; // skip NUL terminator
        }
        return s;
    }

    /** Fixed-length ASCII field; the text ends at the first NUL, the whole field is consumed. */
    public String readAscii(int byteLen) {
        need(byteLen);
        int end = pos + byteLen;
        int z = pos;
        // The text stops at the first NUL, but the cursor still moves past the whole field.
        while (z < end && bytes[z] != 0) {
            z++;
        }
        String s = new String(bytes, pos, z - pos, StandardCharsets.US_ASCII);
        pos = end;
        return s;
    }

    /** 64-bit Windows FILETIME at the cursor → epoch millis. */
    public long readFileTime() {
        return FileTimes.toEpochMillis(readLong());
    }

    // ===================================================================================
    // Write helpers (append + cursor; ensure capacity)
    // ===================================================================================

    private void ensure(int extra) {
        // Capacity is held to Integer.MAX_VALUE - 8. The check is written against pos so pos +
        // extra cannot overflow.
        if (extra < 0 || extra > Integer.MAX_VALUE - 8 - pos) {
            throw new IndexOutOfBoundsException("buffer overflow: " + pos + " + " + extra);
        }
        int needed = pos + extra;
        if (needed <= (fixed ? limit : bytes.length)) {
            return;
        }
        if (fixed) {
            // Fixed (wrapped) buffers must never grow.
            throw new IndexOutOfBoundsException(
                    "fixed buffer overflow: need " + needed + " cap " + bytes.length);
        }
        // The floor of 64 lets the empty array and tiny buffers grow by doubling.
        int cap = Math.max(64, bytes.length);
        while (cap < needed) {
            // 1073741819 * 2 = 2147483638, still under MAX_VALUE - 8. Any larger cap would
            // overshoot, so it is clamped. The loop ends because needed never exceeds MAX_VALUE -
            // 8.
            cap = cap > 1073741819 ? Integer.MAX_VALUE - 8 : cap << 1;
        }
        bytes = Arrays.copyOf(bytes, cap);
    }

    private void advanced(int n) {
        pos += n;
        // Size only grows, so overwriting after moving the cursor back never shrinks it.
        if (pos > limit) {
            limit = pos;
        }
    }

    public Buf writeByte(int v) {
        ensure(1);
        bytes[pos] = (byte) v;
        advanced(1);
        return this;
    }

    public Buf writeShort(int v) {
        ensure(2);
        // The (byte) cast keeps the low 8 bits, and >>> shifts without sign fill, so negative
        // values write correctly.
        bytes[pos] = (byte) v;
        bytes[pos + 1] = (byte) (v >>> 8);
        advanced(2);
        return this;
    }

    public Buf writeInt(int v) {
        ensure(4);
        bytes[pos] = (byte) v;
        bytes[pos + 1] = (byte) (v >>> 8);
        bytes[pos + 2] = (byte) (v >>> 16);
        bytes[pos + 3] = (byte) (v >>> 24);
        advanced(4);
        return this;
    }

    /** Write the low 32 bits of {@code v} as an unsigned int. */
    public Buf writeUInt(long v) {
        // Bits above 32 are dropped, e.g. 0x1_0000_0001 writes 1.
        return writeInt((int) v);
    }

    public Buf writeLong(long v) {
        ensure(8);
        for (int i = 0; i < 8; i++) {
            bytes[pos + i] = (byte) (v >>> (8 * i));
        }
        advanced(8);
        return this;
    }

    public Buf writeBytes(byte[] b) {
        return b == null ? this : writeBytes(b, 0, b.length);
    }

    public Buf writeBytes(byte[] b, int off, int len) {
        // This returns before ensure(), so an empty write succeeds even on a full fixed buffer.
        if (len == 0) {
            return this;
        }
        ensure(len);
        System.arraycopy(b, off, bytes, pos, len);
        advanced(len);
        return this;
    }

    /** Append the written content of another Buf. */
    public Buf writeBuf(Buf other) {
        // Copies [0, other.limit) whatever other's cursor is.
        return writeBytes(other.bytes, 0, other.limit);
    }

    /** Zero {@code n} bytes and advance. */
    public Buf writeZero(int n) {
        // A negative n is a no-op here, whereas ensure() would throw.
        if (n <= 0) {
            return this;
        }
        ensure(n);
        Arrays.fill(bytes, pos, pos + n, (byte) 0);
        advanced(n);
        return this;
    }

    /** UTF-16LE string, no terminator. */
    public Buf writeUnicode(String s) {
        if (s == null || s.isEmpty()) {
            return this;
        }
        return writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** UTF-16LE string followed by a 0x0000 terminator. */
    public Buf writeUnicodeZ(String s) {
        writeUnicode(s);
        // The terminator is written even for null or empty input, giving just two zero bytes.
        return writeShort(0);
    }

    /** Single-byte characters, no terminator. */
    public Buf writeAscii(String s) {
        if (s == null || s.isEmpty()) {
            return this;
        }
        // Characters outside ASCII are replaced by '?' during encoding.
        return writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Convert epoch millis to a FILETIME and append. */
    public Buf writeFileTime(long epochMillis) {
        return writeLong(FileTimes.toFileTime(epochMillis));
    }

    // -- Absolute-offset writes (do NOT move the cursor), within the already written size. --

    /** Patch a single byte at absolute offset {@code idx} (cursor untouched). */
    public Buf writeByteAt(int idx, int v) {
        // Only patches bytes already written; it cannot extend the size.
        checkAbs(idx, 1);
        bytes[idx] = (byte) v;
        return this;
    }

    /** Patch a 16-bit LE value at absolute offset {@code idx} (cursor untouched). */
    public Buf writeShortAt(int idx, int v) {
        checkAbs(idx, 2);
        bytes[idx] = (byte) v;
        bytes[idx + 1] = (byte) (v >>> 8);
        return this;
    }

    /** Patch a 32-bit LE value at absolute offset {@code idx} (cursor untouched). */
    public Buf writeIntAt(int idx, int v) {
        checkAbs(idx, 4);
        bytes[idx] = (byte) v;
        bytes[idx + 1] = (byte) (v >>> 8);
        bytes[idx + 2] = (byte) (v >>> 16);
        bytes[idx + 3] = (byte) (v >>> 24);
        return this;
    }

    /** Patch a 64-bit LE value at absolute offset {@code idx} (cursor untouched). */
    public Buf writeLongAt(int idx, long v) {
        checkAbs(idx, 8);
        for (int i = 0; i < 8; i++) {
            bytes[idx + i] = (byte) (v >>> (8 * i));
        }
        return this;
    }

    /** Patch raw bytes at absolute offset {@code idx} (cursor untouched). */
    public Buf writeBytesAt(int idx, byte[] b) {
        checkAbs(idx, b.length);
        System.arraycopy(b, 0, bytes, idx, b.length);
        return this;
    }

    /** Zero {@code len} bytes at absolute offset {@code from} (cursor untouched). */
    public Buf zeroAt(int from, int len) {
        checkAbs(from, len);
        Arrays.fill(bytes, from, from + len, (byte) 0);
        return this;
    }

    @Override
    public String toString() {
        return "Buf[pos=" + pos + " limit=" + limit + " cap=" + bytes.length + "]";
    }
}
