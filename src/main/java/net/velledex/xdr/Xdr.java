package net.velledex.xdr;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An XDR buffer (RFC 4506): big-endian 4-byte units, variable data carrying its length and padded
 * to a multiple of four. Written from the front and read from {@link #position()} up to
 * {@link #limit()}.
 */
public final class Xdr {

    private byte[] buf;
    private int position;
    private int limit;

    /** An empty buffer to write into, growing as needed. */
    public Xdr(int capacity) {
        this.buf = new byte[Math.max(16, capacity)];
    }

    /** A buffer holding {@code data} to read. The array is not copied. */
    public Xdr(byte[] data) {
        this(data, 0, data.length);
    }

    public Xdr(byte[] data, int offset, int length) {
        this.buf = data;
        this.position = offset;
        this.limit = offset + length;
    }

    /** The end of the data: the bytes written so far, or the end of what is read. */
    public int limit() {
        return limit;
    }

    public int position() {
        return position;
    }

    public int remaining() {
        return limit - position;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, limit);
    }

    /** A copy of the bytes from {@code from} up to {@code to}. */
    public byte[] bytes(int from, int to) {
        return Arrays.copyOfRange(buf, from, to);
    }

    //----- writing -----

    private void ensure(int more) {
        if (limit + more > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, limit + more));
        }
    }

    public Xdr putInt(int v) {
        ensure(4);
        buf[limit++] = (byte) (v >>> 24);
        buf[limit++] = (byte) (v >>> 16);
        buf[limit++] = (byte) (v >>> 8);
        buf[limit++] = (byte) v;
        return this;
    }

    public Xdr putLong(long v) {
        putInt((int) (v >>> 32));
        return putInt((int) v);
    }

    public Xdr putBool(boolean v) {
        return putInt(v ? 1 : 0);
    }

    /** Bytes as they are: no length, no padding. */
    public Xdr putRaw(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, limit, len);
        limit += len;
        return this;
    }

    /** Fixed-length opaque: the bytes, padded. */
    public Xdr putFixed(byte[] b) {
        putRaw(b, 0, b.length);
        return pad(b.length);
    }

    /** Variable-length opaque: the length, the bytes, padded. */
    public Xdr putOpaque(byte[] b) {
        return putOpaque(b, 0, b.length);
    }

    public Xdr putOpaque(byte[] b, int off, int len) {
        putInt(len);
        putRaw(b, off, len);
        return pad(len);
    }

    public Xdr putString(String s) {
        return putOpaque(s.getBytes(StandardCharsets.UTF_8));
    }

    private Xdr pad(int len) {
        int pad = (4 - (len & 3)) & 3;
        ensure(pad);
        for (int i = 0; i < pad; i++) {
            buf[limit++] = 0;
        }
        return this;
    }

    //----- reading -----

    private void need(int n) throws XdrException {
        if (n < 0 || n > limit - position) {
            throw new XdrException("the data ends after " + (limit - position) + " more bytes, " + n + " were needed");
        }
    }

    public int getInt() throws XdrException {
        need(4);
        int v = (buf[position] & 0xff) << 24 | (buf[position + 1] & 0xff) << 16
                | (buf[position + 2] & 0xff) << 8 | (buf[position + 3] & 0xff);
        position += 4;
        return v;
    }

    /** An unsigned int, as a long. */
    public long getUInt() throws XdrException {
        return getInt() & 0xffffffffL;
    }

    public long getLong() throws XdrException {
        return ((long) getInt() << 32) | (getInt() & 0xffffffffL);
    }

    public boolean getBool() throws XdrException {
        int v = getInt();
        if (v != 0 && v != 1) {
            throw new XdrException("a boolean of " + v);
        }
        return v == 1;
    }

    /** Fixed-length opaque of {@code n} bytes, padded. */
    public byte[] getFixed(int n) throws XdrException {
        need(n);
        byte[] b = Arrays.copyOfRange(buf, position, position + n);
        position += n;
        skipPad(n);
        return b;
    }

    /** Variable-length opaque of at most {@code max} bytes. */
    public byte[] getOpaque(int max) throws XdrException {
        int n = getInt();
        if (n < 0 || n > max) {
            throw new XdrException("an opaque of " + Integer.toUnsignedString(n) + " bytes, at most " + max + " allowed");
        }
        return getFixed(n);
    }

    /** A string of at most {@code max} bytes, which must be UTF-8. */
    public String getString(int max) throws XdrException {
        byte[] b = getOpaque(max);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            throw new XdrException("a string that is not UTF-8");
        }
    }

    /** A count of array elements, each taking at least four bytes, so a count larger than the data is refused. */
    public int getCount(int max) throws XdrException {
        int n = getInt();
        if (n < 0 || n > max || n > remaining() / 4) {
            throw new XdrException("an array of " + Integer.toUnsignedString(n) + " elements");
        }
        return n;
    }

    private void skipPad(int len) throws XdrException {
        int pad = (4 - (len & 3)) & 3;
        need(pad);
        position += pad;
    }
}
