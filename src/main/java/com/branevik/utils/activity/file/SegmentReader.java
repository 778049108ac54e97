/*
 * Reads a segment file's 20-byte trailer, checks the footer's position, CRC and magic bytes, then
 * parses column metadata and per-block summaries in the constructor. Callers use the summary
 * methods (min/max, null counts, dictionary id lists, blooms) to skip blocks. They then call block
 * to decode only the columns they need into a Block, which serves one row at a time through
 * RowValues after at. Dictionaries, dictionary lookups and segment blooms load lazily and stay
 * cached per column position. The channel stays open until close.
 */
package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * Opens a segment file and decodes it back into records. Only the footer
 * is read at open time; every block and dictionary is pulled from the
 * channel on demand.
 */
public final class SegmentReader implements Closeable {

    /** Per-block facts: row range plus where each column's chunk lives. */
    public static final class BlockInfo {
        /**
         * Row count of the block; it sizes every decoded column array and is what blockAllNull
         * compares null counts against.
         */
        public int rows;
        public long minTs, maxTs, minId, maxId;
        /**
         * Indexed by column position, in the same order as cols; chunkOff and chunkLen locate the
         * chunk that block() reads.
         */
        long[] chunkOff, chunkLen;
        long[] min, max, nulls;       // number
        /**
         * An entry stays null when the footer listed zero ids for the block, and blockIds hands
         * that null on.
         */
        int[][] ids;                  // dictionary columns only
        /**
         * A zero length means no block bloom, which blockMightContain answers as might contain.
         */
        long[] bloomOff, bloomLen;    // text columns with a needle bloom only
    }

    /**
     * One footer entry per stored column, in footer order; its position is the index for every
     * per-column array in the reader and in BlockInfo.
     */
    static final class ColMeta {
        Col col;             // null for unknown columns or a type mismatch
        /**
         * The code as stored, kept even when col is null.
         */
        int code;
        /**
         * Type letter from the footer: 'L', 'S' and 'T' have their own decoders, and any other
         * letter is decoded as a map.
         */
        char type;
        /**
         * A zero dictLen makes dict() return only the empty value without reading the file.
         */
        long dictOff, dictLen;
        long bloomOff, bloomLen;
        long min, max, nulls;  // number columns only
    }

    public final File file;
    public final Stream stream;
    /** The level stored in the segment footer. */
    public final int level;
    /**
     * Segment-wide totals from the footer; rows is also the bar that allNull compares null counts
     * against.
     */
    public final long rows, minTs, maxTs, minId, maxId;

    /**
     * Opened in the constructor and used only with positional reads, which leave the channel
     * position unchanged.
     */
    final FileChannel ch;
    final ColMeta[] cols;
    /**
     * Holds only columns whose schema code and type both match; has() relies on it.
     */
    final Map<Col, Integer> index = new HashMap<>();
    final int[] byCode = new int[256];   // Col.code -> column position, -1 if absent
    public final BlockInfo[] blocks;

    // Lazy caches: filled on first use, kept for the life of the reader.
    final String[][] dictCache;    // dictionary columns: id = position, [0] = ""
    /**
     * Holds a Map<String,Integer> per column, built by dictId; keys are lowercased for caseless
     * columns.
     */
    final Object[] dictLookup;     // dictionary columns: value -> id
    /**
     * Filled by segmentMightContain; block blooms are not cached.
     */
    final Bloom[] segBloomCache;   // whole-segment bloom per column

    /**
     * Parses everything except chunk, dictionary and bloom bodies; on any failure the channel is
     * closed and the exception rethrown.
     */
    public SegmentReader(File file) throws IOException {
        this.file = file;
        this.ch = FileChannel.open(file.toPath(), StandardOpenOption.READ);
        try {
            long size = ch.size();
            // The footer offset must be at least 16 and the trailer takes 20 bytes, so files under
            // 36 bytes are rejected before the trailer is read.
            if (size < 36)
                throw new IOException("segment too short: " + file);
            // Trailer layout: 8-byte footer offset, 4-byte footer length, 4-byte CRC, then the
            // four magic bytes checked below.
            byte[] t = read(size - 20, 20);
            In ti = new In(t);
            long footerOff = ti.readLong();
            int footerLen = ti.readInt();
            int crc = ti.readInt();
            if (t[16] != 'C' || t[17] != 'A' || t[18] != 'S' || t[19] != '1')
                throw new IOException("not a segment: " + file);
            // The footer must lie after the first 16 bytes and end before the trailer; a 1000-byte
            // file with offset 900 allows a length of at most 80.
            if (footerOff < 16 || footerLen <= 0
                    || footerOff + footerLen > size - 20)
                throw new IOException("bad footer position: " + file);
            byte[] f = read(footerOff, footerLen);
            // The CRC covers only the footer bytes; chunks are not checked here.
            if (Codec.crc(f, 0, footerLen) != crc)
                throw new IOException("damaged footer: " + file);

            In in = new In(f);
            int format = in.varintInt();
            if (format != 1)
                throw new IOException("unknown segment format " + format + ": " + file);
            // A null from Schema.stream is rejected rather than stored.
            stream = Schema.stream(in.varintInt());
            if (stream == null) throw new IOException("unknown stream in " + file);
            level = in.varintInt();
            rows = in.varint();
            // Signed fields use zvarint and counts use varint; the reads must follow the writer's
            // field order exactly.
            minTs = in.zvarint();
            maxTs = in.zvarint();
            minId = in.zvarint();
            maxId = in.zvarint();

            int k = in.varintInt();
            cols = new ColMeta[k];
            // Codes absent from the segment stay -1, so idx reports them missing.
            Arrays.fill(byCode, -1);
            for (int x = 0; x < k; x++) {
                ColMeta m = new ColMeta();
                m.code = in.varintInt();
                // The type is one raw byte, not a varint.
                m.type = (char) in.read();
                m.dictOff = in.varint();
                m.dictLen = in.varint();
                m.bloomOff = in.varint();
                m.bloomLen = in.varint();
                // Only 'L' columns carry min, max and null count; reading them for other types
                // would shift every later field.
                if (m.type == 'L') {
                    m.min = in.zvarint();
                    m.max = in.zvarint();
                    m.nulls = in.varint();
                }
                m.col = Schema.col(m.code);
                if (m.col != null && m.col.type != m.type) m.col = null; // defensive
                cols[x] = m;
                // Unmatched columns stay in cols, so their block entries below are still parsed
                // and the footer stays aligned, but they are never indexed, so idx never returns
                // them.
                if (m.col != null) {
                    index.put(m.col, x);
                    byCode[m.col.code] = x;
                }
            }

            int nb = in.varintInt();
            blocks = new BlockInfo[nb];
            for (int b = 0; b < nb; b++) {
                BlockInfo bi = new BlockInfo();
                bi.rows = in.varintInt();
                bi.minTs = in.zvarint();
                bi.maxTs = in.zvarint();
                bi.minId = in.zvarint();
                bi.maxId = in.zvarint();
                // Arrays are sized for all k columns even though each type fills only some of
                // them.
                bi.chunkOff = new long[k];
                bi.chunkLen = new long[k];
                bi.min = new long[k];
                bi.max = new long[k];
                bi.nulls = new long[k];
                bi.ids = new int[k][];
                bi.bloomOff = new long[k];
                bi.bloomLen = new long[k];
                for (int x = 0; x < k; x++) {
                    ColMeta m = cols[x];
                    bi.chunkOff[x] = in.varint();
                    bi.chunkLen[x] = in.varint();
                    if (m.type == 'L') {
                        bi.min[x] = in.zvarint();
                        bi.max[x] = in.zvarint();
                        bi.nulls[x] = in.varint();
                    } else if (m.type == 'S') {
                        // A zero count leaves ids null rather than storing an empty array.
                        int n = in.varintInt();
                        if (n > 0) {
                            int[] ids = new int[n];
                            for (int i = 0; i < n; i++) ids[i] = in.varintInt();
                            bi.ids[x] = ids;
                        }
                    } else if (m.type == 'T' && m.bloomLen > 0) {
                        // The writer gives every needle column a segment bloom, so the stored
                        // bloom, not the schema, says whether block blooms follow.
                        bi.bloomOff[x] = in.varint();
                        bi.bloomLen[x] = in.varint();
                    }
                }
                blocks[b] = bi;
            }

            // Caches start empty and are indexed by column position.
            dictCache = new String[k][];
            dictLookup = new Object[k];
            segBloomCache = new Bloom[k];
        } catch (IOException | RuntimeException e) {
            ch.close();   // failed opens must not leak the channel
            throw e;
        }
    }

    /**
     * Loops because a positional read may return fewer bytes than asked; each pass resumes at pos
     * plus the bytes already read, and reaching end of file first raises an IOException.
     */
    byte[] read(long pos, int len) throws IOException {
        byte[] b = new byte[len];
        ByteBuffer bb = ByteBuffer.wrap(b);
        while (bb.hasRemaining()) {
            int n = ch.read(bb, pos + bb.position());
            if (n < 0) throw new IOException("short read in " + file);
        }
        return b;
    }

    @Override public void close() throws IOException { ch.close(); }

    /** Whether this column is stored in this segment. */
    public boolean has(Col c) { return index.containsKey(c); }

    /**
     * Codes outside 0..255 would index past byCode, so they are reported missing.
     */
    int idx(Col c) { return c.code >= 0 && c.code < 256 ? byCode[c.code] : -1; }

    /** A column's dictionary; id is the array position, id 0 is "". */
    public String[] dict(Col c) throws IOException {
        // Missing columns get a fresh one-element array on each call; it is not cached.
        int x = idx(c);
        if (x < 0) return new String[]{""};
        // The fast path reads the cache without the lock; the block below rechecks under the lock
        // so the dictionary is decoded once.
        String[] d = dictCache[x];
        if (d != null) return d;
        synchronized (this) {
            if (dictCache[x] != null) return dictCache[x];
            ColMeta m = cols[x];
            if (m.dictLen == 0) {
                d = new String[]{""};
            } else {
                // The dictionary is one chunk holding a varint count n and then n strings, giving
                // n+1 entries with ids 1..n; stored "a", "b" becomes ["", "a", "b"], so id 2 is
                // "b".
                byte[] b = read(m.dictOff, (int) m.dictLen);
                Inflater inf = new Inflater();
                try {
                    Seg.Chunk chk = Seg.readChunk(b, 0, b.length, inf);
                    In in = new In(chk.raw, 0, chk.rawLen);
                    int n = in.varintInt();
                    d = new String[n + 1];
                    d[0] = "";  // id 0 is the empty/missing value
                    for (int i = 1; i <= n; i++) d[i] = in.string();
                } finally {
                    // Inflater holds native memory, so end() runs even when decoding fails.
                    inf.end();
                }
            }
            dictCache[x] = d;
            return d;
        }
    }

    /** The id a value has in this column's dictionary; 0 means absent. */
    public int dictId(Col c, String value) throws IOException {
        int x = idx(c);
        // Null and empty values map to id 0, the same as values not in the dictionary.
        if (x < 0 || value == null || value.isEmpty()) return 0;
        @SuppressWarnings("unchecked")
        Map<String, Integer> m = (Map<String, Integer>) dictLookup[x];
        if (m == null) {
            String[] d = dict(c);
            // Id 0 is skipped because the empty value never reaches the lookup.
            m = new HashMap<>(d.length * 2);
            for (int i = 1; i < d.length; i++)
                m.put(c.caseless ? d[i].toLowerCase(Locale.ROOT) : d[i], i);
            synchronized (this) {
                dictLookup[x] = m;
            }
        }
        Integer i = m.get(c.caseless ? value.toLowerCase(Locale.ROOT) : value);
        return i == null ? 0 : i;
    }

    // ---- metadata ----

    /** Segment-wide value range of a number column; 0 when the column is missing. */
    public long colMin(Col c) { int x = idx(c); return x < 0 ? 0 : cols[x].min; }
    /**
     * A missing column reads as 0, the same as a real maximum of 0.
     */
    public long colMax(Col c) { int x = idx(c); return x < 0 ? 0 : cols[x].max; }
    /** True if the column is missing or null in every row. */
    public boolean allNull(Col c) { int x = idx(c); return x < 0 || cols[x].nulls >= rows; }

    /**
     * Block-level counterparts of colMin and colMax; b must be a valid block index or the array
     * access throws.
     */
    public long blockMin(int b, Col c) { int x = idx(c); return x < 0 ? 0 : blocks[b].min[x]; }
    public long blockMax(int b, Col c) { int x = idx(c); return x < 0 ? 0 : blocks[b].max[x]; }
    /**
     * True when the column is missing or its null count reaches the block's row count.
     */
    public boolean blockAllNull(int b, Col c) {
        int x = idx(c); return x < 0 || blocks[b].nulls[x] >= blocks[b].rows;
    }
    /** Dictionary ids listed for a block; null when none were stored, {0} when the column is missing. */
    public int[] blockIds(int b, Col c) { int x = idx(c); return x < 0 ? new int[]{0} : blocks[b].ids[x]; }

    /** False means the value is definitely absent from the segment (or the column is missing). */
    public boolean segmentMightContain(Col c, long[] key) throws IOException {
        // A missing column returns false, so the caller can drop the segment outright.
        int x = idx(c); if (x < 0) return false;
        ColMeta m = cols[x];
        // No stored bloom means nothing can be ruled out.
        if (m.bloomLen == 0) return true;
        Bloom bl = segBloomCache[x];
        if (bl == null) {
            // Read once per column and cached; later calls reuse it.
            bl = Bloom.read(new In(read(m.bloomOff, (int) m.bloomLen)));
            segBloomCache[x] = bl;
        }
        return bl.mightContain(key);
    }

    /** False means the value is definitely absent from the block (or the column is missing). */
    public boolean blockMightContain(int b, Col c, long[] key) throws IOException {
        int x = idx(c); if (x < 0) return false;
        BlockInfo bi = blocks[b];
        if (bi.bloomLen[x] == 0) return true;
        // Read and parsed again on every call.
        return Bloom.read(new In(read(bi.bloomOff[x], (int) bi.bloomLen[x]))).mightContain(key);
    }

    /** Decode one block's columns. Only the requested columns are decoded. */
    public Block block(int b, Collection<Col> want) throws IOException {
        // Each call builds a new Block and its own Inflater, so Blocks never share decoded arrays.
        BlockInfo bi = blocks[b];
        Block blk = new Block(this, b, bi.rows);
        Inflater inf = new Inflater();
        try {
            for (Col c : want) {
                int x = idx(c);
                // Skips missing columns and repeats in want; unrequested columns stay null in
                // data, so Block reports them as null.
                if (x < 0 || blk.data[x] != null) continue;
                byte[] raw = read(bi.chunkOff[x], (int) bi.chunkLen[x]);
                Seg.Chunk chk = Seg.readChunk(raw, 0, raw.length, inf);
                blk.data[x] = decode(chk, cols[x], bi.rows, c);
            }
        } finally {
            inf.end();
        }
        return blk;
    }

    /**
     * Dispatches on the footer type; dictionary and map columns both load the column dictionary,
     * which gives map columns their key names.
     */
    Object decode(Seg.Chunk chk, ColMeta m, int n, Col c) throws IOException {
        if (m.type == 'L') return decodeLong(chk, n);
        if (m.type == 'S') return new DictData(decodeIds(chk, n), dict(c));
        if (m.type == 'T') return decodeText(chk, n);
        return decodeMap(chk, n, dict(c));
    }

    /** Number columns: values; where present is false, v is 0. */
    public static final class LongData {
        public final long[] v;
        public final boolean[] present;   // null if the chunk has no presence bitmap
        LongData(long[] v, boolean[] p) { this.v = v; this.present = p; }
    }

    /** Dictionary columns: ids into dict; id 0 is the empty/missing value. */
    public static final class DictData {
        public final int[] ids;
        public final String[] dict;
        DictData(int[] ids, String[] dict) { this.ids = ids; this.dict = dict; }
    }

    /**
     * The bitmap takes (n+7)/8 bytes and bit r&7 of byte r/8 is set when row r has a value; n=10
     * uses 2 bytes and row 9 is bit 1 of the second byte.
     */
    static boolean[] presence(In in, int n) throws IOException {
        boolean[] p = new boolean[n];
        int bytes = (n + 7) >>> 3;
        in.need(bytes);
        for (int r = 0; r < n; r++)
            p[r] = (in.b[in.pos + (r >>> 3)] & (1 << (r & 7))) != 0;
        in.pos += bytes;
        return p;
    }

    static LongData decodeLong(Seg.Chunk chk, int n) throws IOException {
        long[] v = new long[n];
        // Encoding 7 has no payload: every value is 0 and every row is marked absent.
        if (chk.encoding == 7) return new LongData(v, new boolean[n]);
        In in = new In(chk.raw, 0, chk.rawLen);
        // Flag bit 2 means a presence bitmap comes before the values; without it every row is
        // present.
        boolean[] p = (chk.flags & 2) != 0 ? presence(in, n) : null;
        if (chk.encoding == 0) {
            // One value repeated in every present row.
            long c = in.zvarint();
            for (int r = 0; r < n; r++) if (p == null || p[r]) v[r] = c;
        } else if (chk.encoding == 1) {
            // Runs across present rows only: the first stored value is absolute and each later one
            // adds to the previous, so stored 100, 3, -2 gives 100, 103, 101; absent rows read
            // nothing and stay 0.
            long prev = 0;
            boolean first = true;
            for (int r = 0; r < n; r++) {
                if (p != null && !p[r]) continue;
                long d = in.zvarint();
                prev = first ? d : prev + d;
                first = false;
                v[r] = prev;
            }
        } else if (chk.encoding == 2) {
            // One value per present row.
            for (int r = 0; r < n; r++) if (p == null || p[r]) v[r] = in.zvarint();
        } else {
            throw new IOException("bad encoding " + chk.encoding + " for a number column");
        }
        return new LongData(v, p);
    }

    static int[] decodeIds(Seg.Chunk chk, int n) throws IOException {
        int[] ids = new int[n];
        In in = new In(chk.raw, 0, chk.rawLen);
        // Encoding 4 fills all rows with one id, encoding 3 stores one id per row with no bitmap
        // since id 0 marks missing, and encoding 7 leaves every id 0.
        if (chk.encoding == 4) {
            int id = in.varintInt();
            Arrays.fill(ids, id);
        } else if (chk.encoding == 3) {
            for (int r = 0; r < n; r++) ids[r] = in.varintInt();
        } else if (chk.encoding != 7) {
            throw new IOException("bad encoding " + chk.encoding + " for a dictionary column");
        }
        return ids;
    }

    static String[] decodeText(Seg.Chunk chk, int n) throws IOException {
        String[] v = new String[n];
        // Encoding 7 leaves every row null.
        if (chk.encoding == 7) return v;
        if (chk.encoding != 5)
            throw new IOException("bad encoding " + chk.encoding + " for a text column");
        In in = new In(chk.raw, 0, chk.rawLen);
        boolean[] p = (chk.flags & 2) != 0 ? presence(in, n) : null;
        for (int r = 0; r < n; r++)
            if (p == null || p[r]) v[r] = in.string();
        return v;
    }

    static Map<String, String>[] decodeMap(Seg.Chunk chk, int n, String[] keys) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, String>[] v = new Map[n];
        if (chk.encoding == 7) return v;
        if (chk.encoding != 6)
            throw new IOException("bad encoding " + chk.encoding + " for a map column");
        In in = new In(chk.raw, 0, chk.rawLen);
        for (int r = 0; r < n; r++) {
            // Each row stores a pair count and then key-id and value pairs; a count of 0 reads
            // back as a null row, so an empty map looks the same as a missing one.
            int pairs = in.varintInt();
            if (pairs == 0) continue;   // null row
            LinkedHashMap<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i < pairs; i++) {
                int k = in.varintInt();
                String val = in.string();
                // Key ids outside the dictionary become "k" plus the id, so id 9 with a 5-entry
                // dictionary gives "k9"; LinkedHashMap keeps the stored pair order.
                m.put(k > 0 && k < keys.length ? keys[k] : "k" + k, val);
            }
            v[r] = m;
        }
        return v;
    }

    /** A decoded block. Implements {@link RowValues}, so it can be filtered
     *  without building row objects: {@link #at(int)} points it at one row. */
    public static final class Block implements RowValues {
        /**
         * Column lookups go through this reader's idx.
         */
        public final SegmentReader seg;
        public final int index;
        public final int rows;
        /**
         * Indexed by column position; null for columns not requested in block().
         */
        final Object[] data;   // LongData | DictData | String[] | Map[]
        /**
         * One cursor shared by all getters, so a Block serves one row at a time and threads
         * sharing it would move each other's row.
         */
        public int row = 0;

        Block(SegmentReader seg, int index, int rows) {
            this.seg = seg;
            this.index = index;
            this.rows = rows;
            this.data = new Object[seg.cols.length];
        }

        public Object data(Col c) { int x = seg.idx(c); return x < 0 ? null : data[x]; }

        /**
         * Returns this for chaining; r is not range-checked here, so an out-of-range row fails
         * later in a getter.
         */
        public Block at(int r) { row = r; return this; }

        @Override public boolean isNull(Col c) {
            Object d = data(c);
            if (d == null) return true;
            // Without a presence bitmap every number row counts as present.
            if (d instanceof LongData l) return l.present != null && !l.present[row];
            if (d instanceof DictData dd) return dd.ids[row] == 0;
            if (d instanceof String[] s) return s[row] == null;
            return ((Map<?, ?>[]) d)[row] == null;
        }
        @Override public long getLong(Col c) {
            Object d = data(c);
            // Missing and non-number columns read as 0.
            return d instanceof LongData l ? l.v[row] : 0;
        }
        @Override public String getString(Col c) {
            Object d = data(c);
            if (d == null) return "";
            if (d instanceof DictData dd) {
                int id = dd.ids[row];
                // Id 0 and ids outside the dictionary both read as "".
                return id > 0 && id < dd.dict.length ? dd.dict[id] : "";
            }
            if (d instanceof String[] s) {
                String v = s[row];
                return v == null ? "" : v;
            }
            if (d instanceof LongData l)
                return l.present != null && !l.present[row] ? "" : Long.toString(l.v[row]);
            Map<?, ?> m = ((Map<?, ?>[]) d)[row];
            // Map rows render with Map.toString, such as {a=1, b=2}.
            return m == null ? "" : m.toString();
        }
        @Override public Map<String, String> getMap(Col c) {
            Object d = data(c);
            // Anything but a map column, unrequested columns included, gives an empty map.
            if (!(d instanceof Map[])) return Collections.emptyMap();
            @SuppressWarnings("unchecked")
            Map<String, String> m = ((Map<String, String>[]) d)[row];
            return m == null ? Collections.emptyMap() : m;
        }
    }
}
