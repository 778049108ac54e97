/*
 * Converts OBJECT IDENTIFIERs between dotted text and DER. encoded packs the first two arcs into
 * one subidentifier and writes every subidentifier in base 128 through base128. dotted reverses
 * that, taking content octets only, without the 0x06 tag and length. The constants are the
 * mechanism OIDs that the SPNEGO classes compare against.
 */
package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;

/** OBJECT IDENTIFIERs between their dotted and their DER forms. */
public final class Oids {

    public static final String SPNEGO = "1.3.6.1.5.5.2";
    public static final String KERBEROS = "1.2.840.113554.1.2.2";
    public static final String MS_KERBEROS = "1.2.840.48018.1.2.2";
    public static final String NTLMSSP = "1.3.6.1.4.1.311.2.2.10";

    private Oids() {
    }

    /** The whole DER element, tag 0x06 included. */
    public static byte[] encoded(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Needs at least two arcs. The first two become one value, a*40+b, so "1.2.840..." begins
        // with 42.
        base128(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            base128(out, Long.parseLong(arcs[i]));
        }
        return Der.element(0x06, out.toByteArray());
    }

    /** The dotted form of an OID's content octets. */
    public static String dotted(byte[] content) {
        StringBuilder sb = new StringBuilder();
        long v = 0;
        boolean first = true;
        for (byte x : content) {
            v = (v << 7) | (x & 0x7F);
            if ((x & 0x80) == 0) {
                if (first) {
                    // The first subidentifier splits back into two arcs, the first capped at 2: 42
                    // gives 1.2, and 88 gives 2.8.
                    long a = Math.min(v / 40, 2);
                    sb.append(a).append('.').append(v - 40 * a);
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                v = 0;
            }
        }
        return sb.toString();
    }

    private static void base128(ByteArrayOutputStream out, long v) {
        int n = 1;
        // Counts the 7-bit groups. 840 needs two, written as 0x86 0x48, with the high bit set on
        // every group but the last; 0 writes one zero byte.
        while ((v >>> (7 * n)) != 0) {
            n++;
        }
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) ((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }
}
