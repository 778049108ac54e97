/*
 * Static helpers that copy, join and hex-print byte arrays; each returns a new array or string and
 * leaves its arguments unmodified.
 */
package net.sydavik.util;

import java.util.Arrays;

/** Small byte-array helpers. */
public final class Bytes {

    public static final byte[] EMPTY = new byte[0];

    private Bytes() {
    }

    /** A copy of {@code length} bytes of {@code data} from {@code offset}. */
    public static byte[] slice(byte[] data, int offset, int length) {
        // When offset + length exceeds the array, Arrays.copyOfRange pads the copy with zero
        // bytes.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Lowercase digits, high nibble first: 0xA5 gives a5.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
