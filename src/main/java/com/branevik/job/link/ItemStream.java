/*
 * Turns lists of job items (maps whose values are strings, nested maps or lists) into compact
 * binary pieces and back, and stores them in a file. encode interns every key and string value in
 * a per-piece table and writes the table ahead of the item bodies, so decode can resolve each
 * index while it reads. writeFile splits a list into pieces of up to PIECE_ITEMS items, each
 * behind a 4-byte big-endian length, and readFile reads them back in order and joins the results.
 * Decoded maps come back as Properties and lists as Vectors.
 */
package com.branevik.job.link;

import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.In;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Compact item pieces: key/value strings are interned once per piece in a
 * string table and referred to by index.
 */
public final class ItemStream {
    /**
     * Items per piece in writeFile: 4500 items become pieces of 2000, 2000 and 500.
     */
    public static final int PIECE_ITEMS = 2000;

    private ItemStream() {
    }

    public static byte[] encode(List items, int from, int to) throws IOException {
        HashMap index = new HashMap();
        ArrayList strings = new ArrayList();
        // The body is built first because the string table, which must come ahead of it, is only
        // complete after every item has been walked.
        Buf body = new Buf(64 << 10);
        body.varint(to - from);
        for (int x = from; x < to; x++) {
            Object o = items.get(x);
            if (!(o instanceof Map)) throw new IOException("job item " + x + " is not a map: " + (o == null ? "null" : o.getClass().getName()));
            writeMap(body, (Map) o, index, strings, 0);
        }
        Buf out = new Buf(body.len + strings.size() * 16 + 16);
        out.varint(strings.size());
        for (int x = 0; x < strings.size(); x++) out.string((String) strings.get(x));
        out.write(body.b, 0, body.len);
        return out.toBytes();
    }

    /**
     * Returns a string's table index, adding it on first sight, so repeats in a piece cost one
     * varint: "a", "b", "a" get 0, 1, 0.
     */
    static int ref(String s, HashMap index, ArrayList strings) {
        Integer i = (Integer) index.get(s);
        if (i == null) {
            i = strings.size();
            strings.add(s);
            index.put(s, i);
        }
        return i;
    }

    static void writeMap(Buf b, Map m, HashMap index, ArrayList strings, int depth) throws IOException {
        if (depth > 64) throw new IOException("job item nested deeper than 64");
        Object[] entries;
        // The entries are copied while holding the map's monitor, so a map that synchronizes on
        // itself, such as a Hashtable or Properties, cannot change halfway through the walk.
        synchronized (m) {
            entries = m.entrySet().toArray();
        }
        b.varint(entries.length);
        for (int x = 0; x < entries.length; x++) {
            Map.Entry e = (Map.Entry) entries[x];
            // Non-string keys are stored as their String.valueOf text, so they come back as
            // strings.
            b.varint(ref(String.valueOf(e.getKey()), index, strings));
            writeValue(b, e.getValue(), index, strings, depth + 1);
        }
    }

    /**
     * Tag 0 is a string index, 1 a map and 2 a list; null and any other type fail the whole piece.
     */
    static void writeValue(Buf b, Object v, HashMap index, ArrayList strings, int depth) throws IOException {
        if (v instanceof String) {
            b.write(0);
            b.varint(ref((String) v, index, strings));
        } else if (v instanceof Map) {
            b.write(1);
            writeMap(b, (Map) v, index, strings, depth);
        } else if (v instanceof List) {
            Object[] items = ((List) v).toArray();
            b.write(2);
            b.varint(items.length);
            for (int x = 0; x < items.length; x++) writeValue(b, items[x], index, strings, depth + 1);
        } else {
            throw new IOException("a job item value the link does not carry: " + (v == null ? "null" : v.getClass().getName()));
        }
    }

    public static void writeFile(File f, List items) throws IOException {
        // Writing to a ".new" file and moving it over the target means a failed write leaves the
        // old file in place.
        File tmp = new File(f.getPath() + ".new");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 64 << 10)) {
            for (int x = 0; x < items.size(); x += PIECE_ITEMS) {
                byte[] p = encode(items, x, Math.min(items.size(), x + PIECE_ITEMS));
                // The length goes out big-endian, which is what DataInputStream.readInt expects in
                // readFile.
                out.write(new byte[]{(byte) (p.length >>> 24), (byte) (p.length >>> 16), (byte) (p.length >>> 8), (byte) p.length});
                out.write(p);
            }
        }
        java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @SuppressWarnings("unchecked")
    public static Vector readFile(File f) throws IOException {
        Vector all = new Vector();
        try (java.io.DataInputStream in = new java.io.DataInputStream(new BufferedInputStream(new FileInputStream(f), 64 << 10))) {
            while (true) {
                int n;
                try {
                    n = in.readInt();
                } catch (EOFException e) {
                    // An end of file where a length is expected ends the read; an empty item list
                    // gives an empty file and reads back as an empty Vector.
                    return all;
                }
                // Caps a single piece at 256 MiB before allocating its buffer.
                if (n < 0 || n > (256 << 20)) throw new IOException("item file " + f + " has a piece of " + n + " bytes");
                byte[] p = new byte[n];
                in.readFully(p);
                all.addAll(decode(p));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Vector decode(byte[] b) throws IOException {
        In in = new In(b);
        int n = in.varintInt();
        // Each count is checked against the bytes left before anything is allocated, so a corrupt
        // count fails fast instead of reserving huge arrays.
        if (n > in.end - in.pos) throw new IOException("item table longer than the piece");
        String[] strings = new String[n];
        for (int x = 0; x < n; x++) strings[x] = in.string();
        int count = in.varintInt();
        if (count > in.end - in.pos) throw new IOException("item count larger than the piece");
        // The initial capacity is capped at 4000, twice PIECE_ITEMS, so a large but plausible
        // count still grows the Vector only as items actually decode.
        Vector out = new Vector(Math.min(count, 4000));
        for (int x = 0; x < count; x++) out.addElement(readMap(in, strings, 0));
        if (in.more()) throw new IOException("item piece followed by stray bytes");
        return out;
    }

    static Properties readMap(In in, String[] strings, int depth) throws IOException {
        if (depth > 64) throw new IOException("job item nested deeper than 64");
        int n = in.varintInt();
        // Every entry needs at least one byte for its key index and one for its value tag, hence
        // half the remaining bytes as the bound.
        if (n > (in.end - in.pos) / 2) throw new IOException("item longer than the piece");
        Properties p = new Properties();
        for (int x = 0; x < n; x++) {
            String k = str(in, strings);
            p.put(k, readValue(in, strings, depth + 1));
        }
        return p;
    }

    static Object readValue(In in, String[] strings, int depth) throws IOException {
        int tag = in.read();
        if (tag == 0) return str(in, strings);
        if (tag == 1) return readMap(in, strings, depth);
        if (tag == 2) {
            // Lists are depth-checked here because, unlike maps, they do not pass through readMap.
            if (depth > 64) throw new IOException("job item nested deeper than 64");
            int n = in.varintInt();
            if (n > in.end - in.pos) throw new IOException("item list longer than the piece");
            Vector v = new Vector(Math.min(n, 1024));
            for (int x = 0; x < n; x++) v.addElement(readValue(in, strings, depth + 1));
            return v;
        }
        throw new IOException("unknown item value tag " + tag);
    }

    static String str(In in, String[] strings) throws IOException {
        int i = in.varintInt();
        if (i >= strings.length) throw new IOException("item string index " + i + " outside the table");
        return strings[i];
    }
}
