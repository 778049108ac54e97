/*
 * Buf collects bytes in a growable array, with len marking how many are written. Writers append
 * big-endian fixed-width ints, 7-bit varints, zigzag varints and length-prefixed UTF-8 strings.
 * Callers may read b directly up to len, and putInt rewrites bytes already written.
 */
package com.branevik.utils.activity.file;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A reusable byte buffer with the write side of the big-endian/varint codec. */
public final class Buf {
    public byte[] b;
    public int len = 0;

    public Buf() {
        this(256);
    }

    public Buf(int size) {
        b = new byte[Math.max(16, size)];
    }

    public void ensure(int n) {
        if (len + n > b.length) {
            // Growth takes double the array or the exact need, whichever is larger; e.g. a 16-byte
            // array at len 10 asked for 20 grows to 30.
            b = Arrays.copyOf(b, Math.max(b.length * 2, len + n));
        }
    }

    public void reset() {
        len = 0;
    }

    public void write(int v) {
        ensure(1);
        b[len++] = (byte) v;
    }

    public void write(byte[] src) {
        write(src, 0, src.length);
    }

    public void write(byte[] src, int off, int n) {
        ensure(n);
        System.arraycopy(src, off, b, len, n);
        len += n;
    }

    public void writeShort(int v) {
        ensure(2);
        b[len++] = (byte) (v >>> 8);
        b[len++] = (byte) v;
    }

    public void writeInt(int v) {
        ensure(4);
        b[len++] = (byte) (v >>> 24);
        b[len++] = (byte) (v >>> 16);
        b[len++] = (byte) (v >>> 8);
        b[len++] = (byte) v;
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    /** Patch an int in place at an earlier position. */
    public void putInt(int pos, int v) {
        // No ensure here and len is unchanged, so pos+4 must already lie within the array.
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    public void varint(long v) {
        // Ten bytes cover any 64-bit value at seven bits per byte.
        ensure(10);
        // Low seven bits go out first, with the high bit set on every byte but the last; e.g. 300
        // becomes 0xAC 0x02.
        while ((v & ~0x7fL) != 0) {
            b[len++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        b[len++] = (byte) v;
    }

    public void zvarint(long v) {
        // Zigzag maps -1 to 1 and 1 to 2, keeping small negatives short.
        varint((v << 1) ^ (v >> 63));
    }

    public void string(String s) {
        if (s == null) {
            // A null string is written exactly like an empty one.
            s = "";
        }
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        varint(u.length);
        write(u, 0, u.length);
    }

    public byte[] toBytes() {
        return Arrays.copyOf(b, len);
    }
}
