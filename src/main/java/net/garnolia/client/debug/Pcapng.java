package net.garnolia.client.debug;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Minimal, dependency-free PCAPNG/TCP/IP serialization.  Supplies the PCAPNG framing (section header, interface description,
 * enhanced packet blocks) and builds TCP or UDP segments over IPv4 or IPv6 with correct checksums.  All of it is
 * package-private.
 */
final class Pcapng {
    /** "Raw IP" (DLT_RAW): each packet block carries a bare IP header with no link-layer frame. */
    static final int LINKTYPE_RAW = 101;

    /**
     * 65000 plus 40 bytes of IPv4 and TCP header is 65040, which fits the 16-bit total length
     * field that ip() writes.
     */
    static final int SEGMENT = 65000;

    // ---- TCP flags ----------------------------------------------------------

    static final int TCP_FIN = 0x01, TCP_SYN = 0x02, TCP_PSH = 0x08, TCP_ACK = 0x10;

    /**
     * Shared by all threads and read and incremented only under the class lock in ip(). Int
     * overflow is harmless because only the low 16 bits are written.
     */
    private static int ipId;

    private Pcapng() {
    }

    // ---- PCAPNG block emission ---------------------------------------------

    /**
     * Section Header Block + Interface Description Block (raw IP).
     */
    static byte[] header(String application) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(160);
        ByteArrayOutputStream shbOpts = new ByteArrayOutputStream();
        option(shbOpts, 4, application.getBytes(StandardCharsets.UTF_8)); // shb_userappl
        endOptions(shbOpts);
        byte[] so = shbOpts.toByteArray();
        // 28 fixed bytes: type, length, magic, two version halves, 8-byte section length and the
        // trailing length copy.
        int shbLen = 28 + so.length;
        le32(out, 0x0A0D0D0A);            // block type
        le32(out, shbLen);
        le32(out, 0x1A2B3C4D);            // byte-order magic
        le16(out, 1);                     // version major
        le16(out, 0);                     // version minor
        // -1 leaves the section length unspecified, so readers walk the blocks instead of skipping
        // the section.
        le64(out, -1L);                   // unknown section length
        out.write(so, 0, so.length);
        le32(out, shbLen);

        ByteArrayOutputStream idbOpts = new ByteArrayOutputStream();
        option(idbOpts, 2, "smb-debug".getBytes(StandardCharsets.UTF_8)); // if_name
        option(idbOpts, 9, new byte[]{6});                                // if_tsresol = 10^-6 (microseconds)
        endOptions(idbOpts);
        byte[] io = idbOpts.toByteArray();
        // 20 fixed bytes: type, length, link type, reserved, snaplen and the trailing length copy.
        int idbLen = 20 + io.length;
        le32(out, 0x00000001);            // block type
        le32(out, idbLen);
        le16(out, LINKTYPE_RAW);
        le16(out, 0);
        le32(out, 0);                     // snaplen = no limit
        out.write(io, 0, io.length);
        le32(out, idbLen);
        return out.toByteArray();
    }

    /**
     * Enhanced Packet Block holding an IP packet captured at <code>micros</code> microseconds since the epoch, with an
     * optional comment option.  The recorded original length is never less than <code>packet.length</code>.
     */
    static byte[] packet(long micros, byte[] packet, int originalLength, String comment) {
        ByteArrayOutputStream opts = new ByteArrayOutputStream();
        // The end-of-options marker goes out only with at least one option. With none, the options
        // field is absent.
        if (comment != null && !comment.isEmpty()) {
            option(opts, 1, comment.getBytes(StandardCharsets.UTF_8)); // opt_comment
            endOptions(opts);
        }
        byte[] o = opts.toByteArray();
        // Packet data is padded to a 4-byte boundary, e.g. 41 bytes become 44.
        int padded = (packet.length + 3) & ~3;
        // 32 fixed bytes: type, length, interface id, two timestamp halves, captured and original
        // lengths, and the trailing length copy.
        int len = 32 + padded + o.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        le32(out, 0x00000006);            // block type
        le32(out, len);
        // Interface 0 is the single interface description block that header() writes.
        le32(out, 0);                     // interface id
        // Timestamp units follow if_tsresol in header(), so micros must stay in microseconds.
        le32(out, (int) (micros >>> 32)); // timestamp high
        le32(out, (int) micros);          // timestamp low
        le32(out, packet.length);         // captured
        le32(out, Math.max(packet.length, originalLength)); // original, never less than what is stored
        out.write(packet, 0, packet.length);
        for (int i = packet.length; i < padded; i++) {
            out.write(0);
        }
        out.write(o, 0, o.length);
        le32(out, len);
        return out.toByteArray();
    }

    // ---- packet synthesis ---------------------------------------------------

    /**
     * An IP packet with a TCP segment carrying <code>payload[off..off+len)</code>.
     */
    static byte[] tcp(InetAddress src, int srcPort, InetAddress dst, int dstPort,
            long seq, long ack, int flags, byte[] payload, int off, int len) {
        // Fixed 20-byte header with no options. An off or len outside payload makes arraycopy
        // throw.
        byte[] t = new byte[20 + len];
        be16(t, 0, srcPort);
        be16(t, 2, dstPort);
        be32(t, 4, seq);
        be32(t, 8, ack);
        t[12] = (byte) (5 << 4);          // data offset = 20 bytes
        t[13] = (byte) flags;
        be16(t, 14, 0xFFFF);              // window
        System.arraycopy(payload, off, t, 20, len);
        // The checksum is taken while its field still holds zero, after the payload is copied in,
        // because it covers the payload.
        be16(t, 16, checksum(src, dst, 6, t));
        return ip(src, dst, 6, t);
    }

    /**
     * An IP packet with a UDP datagram carrying <code>payload</code>.
     */
    static byte[] udp(InetAddress src, int srcPort, InetAddress dst, int dstPort, byte[] payload) {
        byte[] u = new byte[8 + payload.length];
        be16(u, 0, srcPort);
        be16(u, 2, dstPort);
        // Only the low 16 bits are written, so a payload over 65527 bytes gives a wrong length.
        be16(u, 4, u.length);             // length (header + payload)
        System.arraycopy(payload, 0, u, 8, payload.length);
        int c = checksum(src, dst, 17, u);
        be16(u, 6, c == 0 ? 0xFFFF : c); // RFC 768: a computed checksum of zero is transmitted as all ones
        return ip(src, dst, 17, u);
    }

    private static byte[] ip(InetAddress src, InetAddress dst, int proto, byte[] l4) {
        // IPv4 is used only when both ends are IPv4. A mixed pair goes out as IPv6 with the IPv4
        // end mapped. checksum() must keep the same test so its pseudo-header matches.
        if (src instanceof Inet4Address && dst instanceof Inet4Address) {
            byte[] p = new byte[20 + l4.length];
            p[0] = 0x45;                  // IPv4, IHL = 5
            be16(p, 2, p.length);
            synchronized (Pcapng.class) {
                be16(p, 4, ipId++ & 0xFFFF);
            }
            p[6] = 0x40;                  // don't fragment
            p[8] = 64;                    // TTL
            p[9] = (byte) proto;
            System.arraycopy(src.getAddress(), 0, p, 12, 4);
            System.arraycopy(dst.getAddress(), 0, p, 16, 4);
            // Runs after every header field is set, over the 20 header bytes only, with the
            // checksum field still zero.
            be16(p, 10, sum(p, 0, 20, 0L));
            System.arraycopy(l4, 0, p, 20, l4.length);
            return p;
        }
        // IPv6 has no header checksum. Traffic class and flow label stay zero.
        byte[] s = v6(src);
        byte[] d = v6(dst);
        byte[] p = new byte[40 + l4.length];
        p[0] = 0x60;                      // IPv6
        // The IPv6 payload length excludes the 40-byte fixed header.
        be16(p, 4, l4.length);
        p[6] = (byte) proto;
        p[7] = 64;                        // hop limit
        System.arraycopy(s, 0, p, 8, 16);
        System.arraycopy(d, 0, p, 24, 16);
        System.arraycopy(l4, 0, p, 40, l4.length);
        return p;
    }

    private static byte[] v6(InetAddress a) {
        if (a instanceof Inet6Address) {
            return a.getAddress();
        }
        byte[] m = new byte[16];          // map an IPv4 endpoint into ::ffff:a.b.c.d
        m[10] = (byte) 0xFF;
        m[11] = (byte) 0xFF;
        System.arraycopy(a.getAddress(), 0, m, 12, 4);
        return m;
    }

    private static int checksum(InetAddress src, InetAddress dst, int proto, byte[] l4) {
        long acc;
        if (src instanceof Inet4Address && dst instanceof Inet4Address) {
            // IPv4 pseudo-header: source, destination, zero byte, protocol, 16-bit transport
            // length.
            byte[] ph = new byte[12];
            System.arraycopy(src.getAddress(), 0, ph, 0, 4);
            System.arraycopy(dst.getAddress(), 0, ph, 4, 4);
            ph[9] = (byte) proto;
            be16(ph, 10, l4.length);
            acc = partial(ph, 0, ph.length, 0L);
        } else {
            // IPv6 pseudo-header: source, destination, 32-bit transport length, three zero bytes,
            // next header.
            byte[] ph = new byte[40];
            System.arraycopy(v6(src), 0, ph, 0, 16);
            System.arraycopy(v6(dst), 0, ph, 16, 16);
            be32(ph, 32, l4.length);
            ph[39] = (byte) proto;
            acc = partial(ph, 0, ph.length, 0L);
        }
        // The pseudo-header sum is carried into the transport sum, and only then folded.
        return finish(partial(l4, 0, l4.length, acc));
    }

    private static int sum(byte[] b, int off, int len, long acc) {
        return finish(partial(b, off, len, acc));
    }

    /**
     * Adds big-endian 16-bit words without folding; the long leaves room for the carries. An odd
     * final byte counts as the high half of a zero-padded word.
     */
    private static long partial(byte[] b, int off, int len, long acc) {
        int i = off;
        for (; i + 1 < off + len; i += 2) {
            acc += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
        }
        if (i < off + len) {
            acc += (b[i] & 0xFF) << 8;
        }
        return acc;
    }

    private static int finish(long acc) {
        // Carries are folded until 16 bits remain, e.g. 0x1FFFF becomes 0x10000, then 0x0001, so
        // the result is 0xFFFE.
        while (acc >>> 16 != 0) {
            acc = (acc & 0xFFFF) + (acc >>> 16);
        }
        return (int) (~acc & 0xFFFF);
    }

    /**
     * Deterministic, ephemeral-ish endpoint for stream <code>n</code>.
     */
    static InetSocketAddress synthetic(boolean server, int n) {
        try {
            // Addresses come from the IPv4 documentation ranges. For non-negative n the last octet
            // is 1..250, repeating every 250 streams.
            byte[] a = server
                    ? new byte[]{(byte) 198, 51, 100, (byte) (1 + n % 250)}
                    : new byte[]{(byte) 192, 0, 2, (byte) (1 + n % 250)};
            // The client port is 40000..59999. Since 20000 is a multiple of 250, a client address
            // and port pair repeats only every 20000 streams.
            return new InetSocketAddress(InetAddress.getByAddress(a), server ? 445 : 40000 + (n % 20000));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // not reachable: the literal addresses are valid IPv4
        }
    }

    // ---- little-endian / big-endian encoding -------------------------------

    private static void option(ByteArrayOutputStream out, int code, byte[] value) {
        le16(out, code);
        le16(out, value.length);
        out.write(value, 0, value.length);
        // The length field keeps the unpadded size. The value is then zero-padded to 4 bytes, e.g.
        // "smb-debug" is 9 bytes plus 3.
        for (int i = value.length; (i & 3) != 0; i++) {
            out.write(0);
        }
    }

    /**
     * End-of-options marker: code 0, length 0.
     */
    private static void endOptions(ByteArrayOutputStream out) {
        le16(out, 0);
        le16(out, 0);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, (v >>> 16) & 0xFFFF);
    }

    private static void le64(ByteArrayOutputStream out, long v) {
        le32(out, (int) v);
        le32(out, (int) (v >>> 32));
    }

    private static void be16(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    /**
     * Takes a long so TCP sequence numbers of 2^31 and above pass through. Only the low 32 bits
     * are stored.
     */
    private static void be32(byte[] b, int off, long v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
