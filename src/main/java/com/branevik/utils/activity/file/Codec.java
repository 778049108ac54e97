package com.branevik.utils.activity.file;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The event record wire format and the file framing.
 * <p>
 * An event is a version byte, the stream code, the sequence number and time, then a list of field
 * pairs. Each pair starts with a varint that holds the column number shifted left by two plus the
 * value type. Values are a zigzag long, a length-prefixed string, or a small map of string pairs.
 * Columns marked siemOnly are not written. A reader skips a column number it does not know by
 * consuming exactly the type it was given.
 * <p>
 * Frames are {@code [len][crc32][payload]} with a big-endian header.
 */
public final class Codec {
    public static final int EVENT_VERSION = 1;
    /**
     * A frame larger than this is treated as corruption rather than trusted.
     */
    public static final int MAX_FRAME = 8 << 20;

    /**
     * The wire type occupies the two low bits of the field key; 3 is rejected on decode.
     */
    static final int WIRE_LONG = 0, WIRE_STRING = 1, WIRE_MAP = 2;

    private Codec() {
    }

    public static void encode(ActivityEvent e, Buf out) {
        out.write(EVENT_VERSION);
        out.write(e.stream.code);
        out.writeLong(e.id);
        out.writeLong(e.ts);
        // The count is written before the pairs, so it must use the same siemOnly filter as the
        // loop below.
        int n = 0;
        for (int x = 0; x < e.size(); x++) {
            if (!e.colAt(x).siemOnly) {
                n++;
            }
        }
        out.varint(n);
        for (int x = 0; x < e.size(); x++) {
            Col c = e.colAt(x);
            if (c.siemOnly) {
                continue;
            }
            if (c.type == 'L') {
                // Key = column code << 2 | wire type; for example, column 5 as a long gives key
                // 20, and as a string it gives 21.
                out.varint(c.code << 2 | WIRE_LONG);
                out.zvarint(e.getLong(c));
            } else if (c.type == 'M') {
                out.varint(c.code << 2 | WIRE_MAP);
                Map<String, String> m = e.getMap(c);
                out.varint(m.size());
                for (Map.Entry<String, String> en : m.entrySet()) {
                    out.string(en.getKey());
                    out.string(en.getValue());
                }
            } else {
                out.varint(c.code << 2 | WIRE_STRING);
                out.string(e.getString(c));
            }
        }
    }

    public static ActivityEvent decode(byte[] b, int off, int len) throws IOException {
        In in = new In(b, off, len);
        int version = in.read();
        if (version != EVENT_VERSION) {
            throw new IOException("unknown event version " + version);
        }
        // An unknown stream gives a null event, but every field is still consumed and decode
        // returns null.
        Stream st = Schema.stream(in.read());
        long id = in.readLong();
        long ts = in.readLong();
        int n = in.varintInt();
        ActivityEvent e = st == null ? null : new ActivityEvent(st, ts);
        if (e != null) {
            e.id = id;
        }
        for (int x = 0; x < n; x++) {
            long key = in.varint();
            int wire = (int) (key & 3);
            // An unknown column is skipped by reading its value according to its wire type.
            Col c = Schema.col((int) (key >>> 2));
            if (wire == WIRE_LONG) {
                long v = in.zvarint();
                if (e != null && c != null) {
                    e.set(c, v);
                }
            } else if (wire == WIRE_STRING) {
                String v = in.string();
                if (e != null && c != null) {
                    e.set(c, v);
                }
            } else if (wire == WIRE_MAP) {
                int pairs = in.varintInt();
                for (int p = 0; p < pairs; p++) {
                    String k = in.string(), v = in.string();
                    if (e != null && c != null) {
                        e.put(c, k, v);
                    }
                }
            } else {
                throw new IOException("bad wire type " + wire);
            }
        }
        return e;
    }

    /**
     * Wrap a payload in a frame: {@code [len][crc32][payload]}.
     */
    public static void frame(Buf payload, Buf dest) {
        CRC32 crc = new CRC32();
        crc.update(payload.b, 0, payload.len);
        // The header is length then CRC, both big-endian. The CRC covers only the payload.
        dest.writeInt(payload.len);
        dest.writeInt((int) crc.getValue());
        dest.write(payload.b, 0, payload.len);
    }

    /**
     * Returns the 32-bit CRC as a signed int, matching the header field.
     */
    public static int crc(byte[] b, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, off, len);
        return (int) crc.getValue();
    }

    /**
     * Reads frames from a stream until the first one that ends early or fails the length or checksum
     * test. {@link #good} is the byte offset just past the last intact frame, and {@link #corrupt}
     * says whether reading stopped on damage (a bad length, a bad checksum or a partial frame) rather
     * than a clean end.
     */
    public static final class FrameReader {
        final InputStream in;
        byte[] buf = new byte[4096];
        long good;
        final byte[] head = new byte[8];
        public boolean corrupt = false;

        public FrameReader(InputStream in, long startOffset) {
            this.in = in;
            this.good = startOffset;
        }

        /**
         * Reads the next frame into the internal buffer and returns its length, or -1 at the first
         * thing that is not an intact frame.
         */
        public int next() throws IOException {
            // A clean end of stream before any header byte returns -1 with corrupt left false.
            if (!readFully(head, 8)) {
                return -1;
            }
            int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
            int sum = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
            // Length 0 is treated as damage, so an empty payload can never be read back. The upper
            // limit is 8 << 20 = 8,388,608 bytes.
            if (len <= 0 || len > MAX_FRAME) {
                corrupt = true;
                return -1;
            }
            // The buffer only grows. Its contents are valid only until the next call.
            if (buf.length < len) {
                buf = new byte[Math.max(len, buf.length * 2)];
            }
            if (!readFully(buf, len)) {
                corrupt = true;
                return -1;
            }
            if (crc(buf, 0, len) != sum) {
                corrupt = true;
                return -1;
            }
            // Advanced only after the checksum passes, so good marks where a torn tail begins. For
            // example, start 0 plus a 100-byte frame gives 108.
            good += 8 + len;
            return len;
        }

        public byte[] buffer() {
            return buf;
        }

        public long good() {
            return good;
        }

        boolean readFully(byte[] b, int len) throws IOException {
            int got = 0;
            while (got < len) {
                int n = in.read(b, got, len - got);
                if (n < 0) {
                    // Bytes read and then an early end mean a partial frame; no bytes means a
                    // clean end.
                    if (got > 0) {
                        corrupt = true;
                    }
                    return false;
                }
                got += n;
            }
            return true;
        }
    }

    /**
     * Write a file all at once, by writing it to a temporary name, syncing it, and renaming it into
     * place. The name either points at the old file or the complete new one, never a half-written file.
     */
    public static void writeAtomic(File f, byte[] b, int off, int len) throws IOException {
        // The temporary name is fixed, so two writers of the same file share one temporary file.
        File tmp = new File(f.getPath() + ".tmp");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(b, off, len);
            out.getFD().sync();
        }
        replace(tmp, f);
    }

    public static void replace(File tmp, File dest) throws IOException {
        try {
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where an atomic move is unsupported, the replacement is a plain move, without the
            // all-or-nothing guarantee.
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static byte[] readAll(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Read exactly {@code len} bytes at an offset.
     */
    public static void readFully(RandomAccessFile raf, long pos, byte[] b, int off, int len) throws IOException {
        raf.seek(pos);
        raf.readFully(b, off, len);
    }

    public static String day(long ts) {
        return DayKey.of(ts);
    }
}
