package com.branevik.job.link;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One message on the wire: an 8-byte header and a body.
 *
 * <pre>
 *   u32 body_len | u8 channel | u8 flags | u16 type
 * </pre>
 */
public final class Frame {
    public static final int HEADER = 8;
    /** Generic body cap. */
    public static final int MAX_BODY = 100 << 20;
    /**
     * Smaller caps for callers to pass to read: 64 KiB for the handshake and 1 MiB before the peer
     * is proven.
     */
    public static final int HANDSHAKE_BODY = 64 << 10;
    public static final int UNPROVEN_BODY = 1 << 20;
    public static final int BULK_PIECE = 256 << 10;

    /** Bodies above this are deflated when that makes them smaller. */
    static final int COMPRESS_OVER = 1024;
    /** The one flag bit defined so far: the body is raw deflate. */
    public static final int DEFLATED = 1;

    public final int channel, flags, type;
    public final byte[] body;

    public Frame(int channel, int flags, int type, byte[] body) {
        this.channel = channel;
        this.flags = flags;
        this.type = type;
        this.body = body;
    }

    /** A frame for one of {@link Msg}'s registered types: encodes the body
     * and applies the channel. Type 769 is never deflated; other bodies
     * over {@link #COMPRESS_OVER} are. */
    public static Frame of(int type, Object value, boolean allow_java) throws IOException {
        byte[] plain = Values.encode(value, allow_java);
        if (plain.length > MAX_BODY)
            throw new IOException("link message " + Msg.name(type) + " is " + plain.length + " bytes, over " + MAX_BODY);
        int flags = 0;
        byte[] body = plain;
        if (plain.length > COMPRESS_OVER && type != Msg.DATA) {
            byte[] packed = deflate(plain);
            // Keep it only when it is at least ~10 percent smaller.
            if (packed.length < plain.length - plain.length / 10) {
                body = packed;
                flags = DEFLATED;
            }
        }
        return new Frame(Msg.channel(type), flags, type, body);
    }

    /** The body's bytes as encoded, inflated up to {@link #MAX_BODY}. */
    public byte[] plain() throws IOException {
        return plain(MAX_BODY);
    }

    /** The body's bytes as encoded, inflated only if the frame is marked
     * deflated; more than {@code max} inflated bytes is an IOException. */
    public byte[] plain(int max) throws IOException {
        // An undeflated body is returned as is, not copied.
        if ((flags & DEFLATED) == 0) return body;
        return inflate(body, max);
    }

    public int size() {
        return HEADER + body.length;
    }

    /** Writes the header, then the body; does not flush. */
    public void write(OutputStream out) throws IOException {
        byte[] h = new byte[HEADER];
        int n = body.length;
        // The length and type go out big-endian, as read reassembles them.
        h[0] = (byte) (n >>> 24);
        h[1] = (byte) (n >>> 16);
        h[2] = (byte) (n >>> 8);
        h[3] = (byte) n;
        h[4] = (byte) channel;
        h[5] = (byte) flags;
        h[6] = (byte) (type >>> 8);
        h[7] = (byte) type;
        out.write(h);
        out.write(body);
    }

    /** @return the frame, or null on a clean EOF at a frame boundary. A
     * stream cut mid-frame is an IOException. Bodies are capped at
     * {@link #MAX_BODY}. */
    public static Frame read(DataInputStream in) throws IOException {
        return read(in, MAX_BODY);
    }

    /** @param max body cap; a longer body is an IOException. */
    public static Frame read(DataInputStream in, int max) throws IOException {
        byte[] h = new byte[HEADER];
        // One byte is read first to tell a clean end between frames (null) from an end inside the
        // header (EOFException from readFully).
        int first = in.read();
        if (first < 0) return null;
        h[0] = (byte) first;
        in.readFully(h, 1, HEADER - 1);
        int n = (h[0] & 0xff) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff);
        // A length with its top bit set reads as negative. The cap is checked before the body is
        // allocated, so a length field alone cannot allocate more than max.
        if (n < 0 || n > max) throw new IOException("link frame of " + n + " bytes, over " + max);
        int channel = h[4] & 0xff;
        int flags = h[5] & 0xff;
        // Only channels 0–3 and flag bit 0 are accepted. Anything else fails the stream rather
        // than being skipped.
        if (channel > 3) throw new IOException("link frame on unknown channel " + channel);
        if ((flags & ~DEFLATED) != 0) throw new IOException("link frame with unknown flags " + flags);
        int type = (h[6] & 0xff) << 8 | (h[7] & 0xff);
        byte[] body = new byte[n];
        try {
            in.readFully(body);
        } catch (EOFException e) {
            throw new EOFException("link frame cut off after its header");
        }
        return new Frame(channel, flags, type, body);
    }

    /** Raw deflate (nowrap) at the fastest level. */
    static byte[] deflate(byte[] b) {
        // Raw deflate has no zlib header or checksum, so inflate must be set to nowrap as well.
        Deflater d = new Deflater(Deflater.BEST_SPEED, true);
        try {
            d.setInput(b);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(b.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    /** The other half, bounded: more than {@code max} inflated bytes is an
     * error. */
    static byte[] inflate(byte[] b, int max) throws IOException {
        Inflater i = new Inflater(true);
        try {
            i.setInput(b);
            // The initial buffer never exceeds max, whatever the compressed length.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, b.length * 4 + 64));
            byte[] buf = new byte[8192];
            while (!i.finished()) {
                int k = i.inflate(buf);
                // No output while input or a dictionary is wanted means the stream is cut short.
                // Without this the loop would spin forever.
                if (k == 0 && (i.needsInput() || i.needsDictionary()))
                    throw new IOException("link frame body does not inflate");
                out.write(buf, 0, k);
                // Checked after each chunk of up to 8 KiB, so at most 8 KiB past max is buffered
                // before failing.
                if (out.size() > max)
                    throw new IOException("link frame body inflates past " + max + " bytes");
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("link frame body does not inflate: " + e.getMessage());
        } finally {
            i.end();
        }
    }
}
