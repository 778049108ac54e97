package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The DER subset SPNEGO and Kerberos need (X.690): one-byte tags, definite lengths, builders that
 * return whole elements, and a {@link Reader} that walks them.
 */
public final class Der {

    private Der() {
    }

    /** A whole element: the tag, the length and {@code content}. */
    public static byte[] element(int tag, byte[] content) {
        int n = content.length;
        byte[] len;
        if (n < 0x80) {
            len = new byte[] {(byte) n};
        } else if (n < 0x100) {
            len = new byte[] {(byte) 0x81, (byte) n};
        } else if (n < 0x10000) {
            len = new byte[] {(byte) 0x82, (byte) (n >>> 8), (byte) n};
        } else if (n < 0x1000000) {
            len = new byte[] {(byte) 0x83, (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
        } else {
            len = new byte[] {(byte) 0x84, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
        }
        byte[] out = new byte[1 + len.length + n];
        out[0] = (byte) tag;
        System.arraycopy(len, 0, out, 1, len.length);
        System.arraycopy(content, 0, out, 1 + len.length, n);
        return out;
    }

    public static byte[] sequence(byte[]... elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] e : elements) {
            out.writeBytes(e);
        }
        return element(0x30, out.toByteArray());
    }

    /** A context-specific, constructed {@code [n]} around {@code inner}. */
    public static byte[] explicit(int n, byte[] inner) {
        return element(0xA0 | n, inner);
    }

    /** The application-class, constructed tag {@code [APPLICATION n]}. */
    public static int applicationTag(int n) {
        return 0x60 | n;
    }

    /** An INTEGER in the fewest octets of two's complement. */
    public static byte[] integer(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >>> (56 - 8 * i));
        }
        int start = 0;
        while (start < 7 && ((b[start] == 0 && (b[start + 1] & 0x80) == 0)
                || (b[start] == (byte) 0xFF && (b[start + 1] & 0x80) != 0))) {
            start++;
        }
        return element(0x02, Arrays.copyOfRange(b, start, 8));
    }

    public static byte[] octetString(byte[] value) {
        return element(0x04, value);
    }

    /** A BIT STRING of {@code bits}, whose last {@code unused} bits do not count. */
    public static byte[] bitString(byte[] bits, int unused) {
        byte[] content = new byte[bits.length + 1];
        content[0] = (byte) unused;
        System.arraycopy(bits, 0, content, 1, bits.length);
        return element(0x03, content);
    }

    /**
     * Reads the elements of one level in turn. A malformed or unexpected element throws
     * {@link IllegalArgumentException}.
     */
    public static final class Reader {
        private final byte[] b;
        private int pos;
        private final int end;

        public Reader(byte[] der) {
            this(der, 0, der.length);
        }

        private Reader(byte[] b, int start, int end) {
            this.b = b;
            this.pos = start;
            this.end = end;
        }

        public boolean hasMore() {
            return pos < end;
        }

        /** The tag of the next element, which stays unread. */
        public int peekTag() {
            if (pos >= end) {
                throw new IllegalArgumentException("DER: no element left");
            }
            return b[pos] & 0xFF;
        }

        /** The content of the next element, which must carry {@code tag}, as a reader of its own. */
        public Reader enter(int tag) {
            int[] h = header(tag);
            pos = h[1];
            return new Reader(b, h[0], h[1]);
        }

        /** The content octets of the next element, which must carry {@code tag}. */
        public byte[] readContent(int tag) {
            int[] h = header(tag);
            pos = h[1];
            return Arrays.copyOfRange(b, h[0], h[1]);
        }

        public byte[] readOctetString() {
            return readContent(0x04);
        }

        /** The bits of a BIT STRING, its unused-bits octet dropped. */
        public byte[] readBitString() {
            byte[] c = readContent(0x03);
            if (c.length == 0) {
                throw new IllegalArgumentException("DER: an empty BIT STRING");
            }
            return Arrays.copyOfRange(c, 1, c.length);
        }

        /** The next element whole, tag and length included. */
        public byte[] readElement() {
            int start = pos;
            int[] h = header(peekTag());
            pos = h[1];
            return Arrays.copyOfRange(b, start, h[1]);
        }

        /** {content start, content end} of the next element, checked against {@code tag}. */
        private int[] header(int tag) {
            int t = peekTag();
            if (t != tag) {
                throw new IllegalArgumentException(String.format("DER: tag 0x%02X where 0x%02X belongs", t, tag));
            }
            int p = pos + 1;
            if (p >= end) {
                throw new IllegalArgumentException("DER: no length");
            }
            int first = b[p++] & 0xFF;
            long len = first;
            if (first >= 0x80) {
                int n = first & 0x7F;
                if (n == 0 || n > 4 || p + n > end) {
                    throw new IllegalArgumentException("DER: a length of " + n + " octets");
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (b[p++] & 0xFF);
                }
            }
            if (len > end - p) {
                throw new IllegalArgumentException("DER: an element of " + len + " bytes runs past its end");
            }
            return new int[] {p, p + (int) len};
        }
    }
}
