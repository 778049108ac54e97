package net.garnolia.client.util;

/**
 * Hex renderings for logs and traces.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * A hex dump of at most {@code max} bytes of {@code b[off, off+len)}: sixteen bytes a line,
     * the offset, the bytes and their printable characters, each line ending in a newline.
     */
    public static String dump(byte[] b, int off, int len, int max) {
        int n = Math.min(len, max);
        StringBuilder sb = new StringBuilder(n * 4 + 64);
        for (int line = 0; line < n; line += 16) {
            sb.append(String.format("%04x  ", line));
            for (int i = 0; i < 16; i++) {
                if (line + i < n) {
                    int v = b[off + line + i] & 0xFF;
                    sb.append(DIGITS[v >>> 4]).append(DIGITS[v & 0xF]).append(' ');
                } else {
                    sb.append("   ");
                }
                if (i == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = 0; i < 16 && line + i < n; i++) {
                int v = b[off + line + i] & 0xFF;
                sb.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
            }
            sb.append('\n');
        }
        if (len > n) {
            sb.append("... ").append(len - n).append(" more bytes\n");
        }
        return sb.toString();
    }

    /**
     * A 16-byte GUID in its registry form, the first three groups little-endian as Windows
     * stores them: {@code 00112233-4455-6677-8899-aabbccddeeff}.
     */
    public static String guid(byte[] g) {
        if (g == null || g.length != 16) {
            return "?";
        }
        StringBuilder sb = new StringBuilder(36);
        int[] order = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};
        for (int i : order) {
            if (i < 0) {
                sb.append('-');
            } else {
                sb.append(DIGITS[(g[i] >>> 4) & 0xF]).append(DIGITS[g[i] & 0xF]);
            }
        }
        return sb.toString();
    }
}
