package net.velledex.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Small helpers for byte arrays: random bytes, joining, hex, and a key that compares arrays by content.
 */
public final class Bytes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Bytes() {
    }

    /** A byte array as a map key: equal when the contents are. The array is not copied. */
    public record Key(byte[] value) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && Arrays.equals(value, k.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return hex(value);
        }
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
