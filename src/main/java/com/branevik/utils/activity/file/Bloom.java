package com.branevik.utils.activity.file;

import java.io.IOException;
import java.util.Collection;

/**
 * A bloom filter over string keys. It answers "is this key definitely absent?". The K probes are
 * derived from a two-part hash by stepping h1 + i*h2, so each key is hashed once.
 */
public final class Bloom {
    /**
     * Number of probe bits set per key; add and mightContain must use the same K or existing
     * filters stop matching.
     */
    static final int K = 6;
    final int log2m;
    final long mask;
    final long[] bits;

    /**
     * Size the filter for the number of distinct keys it will hold, rounded up to a power of two
     * bits (at least 64, at most 2^28).
     */
    public Bloom(long expectedKeys, int bitsPerKey) {
        long want = Math.max(64, expectedKeys * bitsPerKey);
        int l = 6;
        // Rounds up to a power of two so a mask can replace a modulo, e.g. 1000 keys at 10 bits
        // per key want 10000 bits, giving l = 14 (16384 bits, 256 longs). Capped at 2^28 bits.
        while ((1L << l) < want && l < 28) {
            l++;
        }
        log2m = l;
        mask = (1L << l) - 1;
        bits = new long[(int) ((1L << l) >>> 6)];
    }

    private Bloom(int log2m, long[] bits) {
        this.log2m = log2m;
        this.mask = (1L << log2m) - 1;
        this.bits = bits;
    }

    /** Add a key given its precomputed hash. */
    public void add(long[] h) {
        // Forcing h2 odd makes the stride invertible modulo the power-of-two size, so the K probes
        // land on K distinct bits.
        long h1 = h[0], h2 = h[1] | 1;
        for (int i = 0; i < K; i++) {
            long bit = (h1 + i * h2) & mask;
            bits[(int) (bit >>> 6)] |= 1L << (int) (bit & 63);
        }
    }

    public void add(String key) {
        add(Hash64.key(key));
    }

    /** False means the key is definitely not present. True means it might be (small false-positive rate). */
    public boolean mightContain(long[] h) {
        long h1 = h[0], h2 = h[1] | 1;
        for (int i = 0; i < K; i++) {
            long bit = (h1 + i * h2) & mask;
            if ((bits[(int) (bit >>> 6)] & (1L << (int) (bit & 63))) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Layout is varint log2m, then each word big-endian; read() relies on exactly this order.
     */
    public void write(Buf out) {
        out.varint(log2m);
        for (long w : bits) {
            out.writeLong(w);
        }
    }

    public int byteSize() {
        return bits.length * 8;
    }

    public static Bloom read(In in) throws IOException {
        int l = in.varintInt();
        // log2m below 6 would give fewer than one 64-bit word.
        if (l < 6 || l > 31) {
            throw new IOException("bad bloom size " + l);
        }
        long[] bits = new long[(int) ((1L << l) >>> 6)];
        for (int x = 0; x < bits.length; x++) {
            bits[x] = in.readLong();
        }
        return new Bloom(l, bits);
    }

    /**
     * The keys a value contributes to the filter: the value itself, and for a folder also every
     * ancestor folder prefix ending in '/'.
     */
    public static void keys(String value, boolean folder, Collection<String> out) {
        if (value == null || value.isEmpty()) {
            return;
        }
        out.add(value);
        if (!folder) {
            return;
        }
        // Starts after the first character and stops before the last, so a lone leading "/" and
        // the full value are not added again; "/a/b/" adds "/a/b/" and "/a/".
        for (int x = 1; x < value.length() - 1; x++) {
            if (value.charAt(x) == '/') {
                out.add(value.substring(0, x + 1));
            }
        }
    }
}
