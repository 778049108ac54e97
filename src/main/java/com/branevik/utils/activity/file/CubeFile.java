package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Histogram;
import com.branevik.utils.activity.Hll;
import com.branevik.utils.activity.RowValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One cube file: the rows of one cube, with the cube's code and version in the header so a
 * definition change is never read as the old shape.
 *
 * <p>Layout: {@code MAGIC(4) rawVer(2) cubeCode(1) grain(1) version(2) reserved(6)}, then
 * {@code rawLen(4) storedLen(4) crc(4)} over a deflated body.</p>
 *
 * <p>Body, after inflation: per key column its dictionary (varint count, then strings); the
 * spec roster (column code and a flags byte per spec); the coverage map (string, varint count);
 * then the rows - zig-zag varint bucket delta (rows sorted by bucket then keys), key indices,
 * a count, and per spec the value count followed by the HLL sketch, or, when the count is not
 * zero, {@code [sum] min max [hist]}. The crc guards the stored bytes.</p>
 */
public final class CubeFile {
    /**
     * The first four bytes of every cube file; read rejects a file that does not start with them.
     */
    public static final byte[] MAGIC = {67, 65, 67, 49};

    private CubeFile() {
    }

    /**
     * Accumulates rows into buckets; {@link #write} emits them.
     */
    public static final class Builder {
        public final CubeDef def;
        final boolean monthBuckets;
        final HashMap<CubeRow.Key, CubeRow> rows = new HashMap<>();

        public Builder(CubeDef def) {
            this(def, false);
        }

        public Builder(CubeDef def, boolean monthBuckets) {
            this.def = def;
            this.monthBuckets = monthBuckets;
        }

        /**
         * Adds one event at its bucket.
         */
        public void add(RowValues r, long ts) {
            // With month buckets every event lands at the start of its UTC month.
            long b = monthBuckets ? DayKey.monthStart(DayKey.month(DayKey.of(ts))) : def.bucket(ts);
            String[] k = CubeRow.keysOf(def, r);
            // The key shares the array k, so k must not change while the row is in the map.
            CubeRow.Key key = new CubeRow.Key(b, k);
            CubeRow row = rows.get(key);
            if (row == null) {
                row = new CubeRow(def, b, k);
                rows.put(key, row);
            }
            row.add(r);
        }

        /**
         * Merges one aggregated row.
         */
        public void merge(CubeRow o) {
            // With month buckets every row lands at the start of its UTC month.
            long b = monthBuckets ? DayKey.monthStart(DayKey.month(DayKey.of(o.bucket))) : o.bucket;
            CubeRow.Key key = new CubeRow.Key(b, o.keys);
            CubeRow row = rows.get(key);
            if (row == null) {
                row = new CubeRow(def, b, o.keys);
                rows.put(key, row);
            }
            row.merge(o);
        }

        public int size() {
            return rows.size();
        }

        /**
         * The file rows, sorted. Capped cubes keep the top rows per day by count and fold the
         * rest into {@code "(other)"} rows.
         */
        public List<CubeRow> rows() {
            List<CubeRow> out = new ArrayList<>(rows.values());
            // No capping is done while the whole builder is within the cap, since no single day
            // can then be over it.
            if (def.cap > 0 && out.size() > def.cap)
                out = capped(out);
            out.sort(ORDER);
            return out;
        }

        List<CubeRow> capped(List<CubeRow> in) {
            Map<Long, List<CubeRow>> byDay = new HashMap<>();
            // Rows are grouped by UTC day, so on an hour grain the cap covers all hours of a day
            // together.
            for (CubeRow r : in) byDay.computeIfAbsent(DayKey.dayStart(r.bucket), d -> new ArrayList<>()).add(r);
            List<CubeRow> out = new ArrayList<>();
            // This needs capCol to be a key; a -1 index would fail at the key replacement below.
            int capIdx = def.keyIndex(def.capCol);
            for (List<CubeRow> day : byDay.values()) {
                if (day.size() <= def.cap) {
                    out.addAll(day);
                    continue;
                }
                // Highest count first, so the rows kept are the busiest ones.
                day.sort((a, b) -> Long.compare(b.count, a.count));
                // Rows past the cap are merged per bucket and remaining keys, with the cap
                // column replaced by "(other)".
                Map<CubeRow.Key, CubeRow> other = new HashMap<>();
                // For example, with a cap of 50,000 and a day of 50,003 rows, 50,000 are kept and
                // 3 are folded.
                out.addAll(day.subList(0, def.cap));
                for (CubeRow r : day.subList(def.cap, day.size())) {
                    // The array is cloned because the original is shared with the row and its map
                    // key.
                    String[] k = r.keys.clone();
                    k[capIdx] = "(other)";
                    // The bucket is kept, so each hour of a capped day gets its own "(other)"
                    // rows.
                    CubeRow.Key key = new CubeRow.Key(r.bucket, k);
                    CubeRow o = other.get(key);
                    if (o == null) {
                        o = new CubeRow(def, r.bucket, k);
                        other.put(key, o);
                    }
                    o.merge(r);
                }
                out.addAll(other.values());
            }
            return out;
        }
    }

    /**
     * Sorting by bucket first keeps the bucket deltas in the file small and never negative. Both
     * rows must come from the same cube so their key arrays have the same length.
     */
    static final Comparator<CubeRow> ORDER = (a, b) -> {
        int c = Long.compare(a.bucket, b.bucket);
        if (c != 0)
            return c;
        for (int x = 0; x < a.keys.length; x++) {
            c = a.keys[x].compareTo(b.keys[x]);
            if (c != 0)
                return c;
        }
        return 0;
    };

    /**
     * Writes the file through {@link Codec#writeAtomic}. {@code cover} is the coverage map
     * stored alongside the rows; it may be null.
     */
    public static void write(File f, CubeDef def, boolean dayGrain, Collection<CubeRow> rows,
                             Map<String, Integer> cover) throws IOException {
        Buf body = new Buf(64 * 1024);
        int nk = def.keys.size();
        List<CubeRow> sorted = new ArrayList<>(rows);
        sorted.sort(ORDER);
        // One dictionary per key column, in first-seen order over the sorted rows.
        List<Map<String, Integer>> dicts = new ArrayList<>();
        for (int x = 0; x < nk; x++) {
            LinkedHashMap<String, Integer> d = new LinkedHashMap<>();
            // Each row stores dictionary indexes into these lists, and the reader rebuilds the
            // same lists by position.
            for (CubeRow r : sorted) if (!d.containsKey(r.keys[x]))
                d.put(r.keys[x], d.size());
            dicts.add(d);
            body.varint(d.size());
            for (String s : d.keySet())
                body.string(s);
        }
        body.varint(def.specs.size());
        for (CubeDef.Spec s : def.specs) {
            body.varint(s.col.code);
            // The flag bits are hist 1, hll 2 and minMaxOnly 4. The current reader skips them.
            body.write((s.hist ? 1 : 0) | (s.hll ? 2 : 0) | (s.minMaxOnly ? 4 : 0));
        }
        // A null cover is written as an empty map, so read always returns a non-null cover.
        body.varint(cover == null ? 0 : cover.size());
        if (cover != null)
            for (Map.Entry<String, Integer> en : cover.entrySet()) {
                body.string(en.getKey());
                body.varint(en.getValue());
            }
        body.varint(sorted.size());
        // prev starts at 0, so the first delta is the absolute bucket. Zig-zag encoding keeps a
        // negative start cheap.
        long prev = 0;
        for (CubeRow r : sorted) {
            body.zvarint(r.bucket - prev);
            prev = r.bucket;
            for (int x = 0; x < nk; x++) body.varint(dicts.get(x).get(r.keys[x]));
            body.varint(r.count);
            for (int x = 0; x < def.specs.size(); x++) {
                CubeDef.Spec s = def.specs.get(x);
                // The value count is always written. For a non-HLL spec with a count of 0, nothing
                // else follows, which leaves the sentinel min and max out of the file.
                body.varint(r.n[x]);
                if (s.hll) {
                    // An HLL spec always carries a sketch; a missing one is written empty.
                    if (r.hll[x] == null) {
                        // An empty sketch is written so the reader can always read one after the
                        // count.
                        new Hll().write(body);
                    }
                    else {
                        r.hll[x].write(body);
                    }
                }
                else if (r.n[x] != 0) {
                    if (!s.minMaxOnly)
                        body.zvarint(r.sum[x]);
                    body.zvarint(r.min[x]);
                    body.zvarint(r.max[x]);
                    if (s.hist) {
                        if (r.hist[x] == null) {
                            new Histogram().write(body);
                        }
                        else {
                            r.hist[x].write(body);
                        }
                    }
                }
            }
        }
        // Level 6 deflate. The output buffer starts a little larger than the body and doubles
        // whenever it fills, until the stream is finished.
        Deflater deflater = new Deflater(6);
        byte[] stored;
        int storedLen;
        try {
            deflater.setInput(body.b, 0, body.len);
            deflater.finish();
            stored = new byte[body.len + 64];
            storedLen = 0;
            while (!deflater.finished()) {
                if (storedLen == stored.length)
                    stored = Arrays.copyOf(stored, stored.length * 2);
                storedLen += deflater.deflate(stored, storedLen, stored.length - storedLen);
            }
        } finally {
            // end releases the deflater's native memory even when deflate fails.
            deflater.end();
        }
        Buf out = new Buf(storedLen + 32);
        out.write(MAGIC);
        // The raw layout version.
        out.writeShort(1);
        out.write(def.code);
        // Grain byte: 3 for day files, 1 for hour-grained cubes, 2 otherwise. The reader does not
        // check it.
        out.write(dayGrain ? 3 : def.hourGrain ? 1 : 2);
        out.writeShort(def.version);
        out.write(new byte[6]);
        out.writeInt(body.len);
        out.writeInt(storedLen);
        // The crc covers the deflated bytes, so damage is caught before inflating.
        out.writeInt(Codec.crc(stored, 0, storedLen));
        out.write(stored, 0, storedLen);
        Codec.writeAtomic(f, out.b, 0, out.len);
    }

    /**
     * A decoded cube file.
     */
    public static final class Content {
        public List<CubeRow> rows = new ArrayList<>();
        public Map<String, Integer> cover = new LinkedHashMap<>();
        public int version;
    }

    /**
     * Reads a cube file, or null when its version or spec count no longer matches the definition.
     */
    public static Content read(File f, CubeDef def) throws IOException {
        // Header size is 4+2+1+1+2+6 = 16 bytes plus 12 for the lengths and crc, which makes 28
        // bytes, the minimum checked below.
        byte[] b = Codec.readAll(f);
        In h = new In(b);
        if (b.length < 28 || b[0] != MAGIC[0] || b[1] != MAGIC[1] || b[2] != MAGIC[2] || b[3] != MAGIC[3])
            throw new IOException("not a cube file: " + f);
        h.skip(4);
        h.readShort();
        final int code = h.read();
        h.read();
        final int version = h.readShort();
        h.skip(6);
        // A file of another cube is an error, but an older version is reported as null.
        if (code != def.code)
            throw new IOException("cube file " + f + " is of cube " + code + ", not " + def.code);
        if (version != def.version)
            return null;
        int rawLen = h.readInt(), storedLen = h.readInt(), crc = h.readInt();
        // The stored length is checked against the file size before the crc is computed over that
        // range.
        if (h.pos + storedLen > b.length || Codec.crc(b, h.pos, storedLen) != crc)
            throw new IOException("damaged cube file " + f);
        byte[] raw = new byte[rawLen];
        Inflater inf = new Inflater();
        try {
            inf.setInput(b, h.pos, storedLen);
            int got = 0;
            // The loop stops early when the inflater needs input it cannot get, and the length
            // check that follows reports that as damage.
            while (got < rawLen && !inf.finished()) {
                int n = inf.inflate(raw, got, rawLen - got);
                if (n == 0 && inf.needsInput())
                    break;
                got += n;
            }
            if (got != rawLen)
                throw new IOException("damaged cube file " + f);
        } catch (DataFormatException e) {
            throw new IOException("damaged cube file " + f + ": " + e);
        } finally {
            inf.end();
        }
        In in = new In(raw);
        int nk = def.keys.size();
        String[][] dicts = new String[nk][];
        for (int x = 0; x < nk; x++) {
            int n = in.varintInt();
            dicts[x] = new String[n];
            for (int i = 0; i < n; i++) dicts[x][i] = in.string();
        }
        int ns = in.varintInt();
        // Only the spec count is compared. Codes and flags are skipped, so a change in shape must
        // come with a new version.
        if (ns != def.specs.size())
            return null;
        for (int x = 0; x < ns; x++) {
            in.varint();
            in.read();
        }
        Content c = new Content();
        c.version = version;
        int nc = in.varintInt();
        for (int x = 0; x < nc; x++) {
            String day = in.string();
            c.cover.put(day, in.varintInt());
        }
        int rows = in.varintInt();
        long prev = 0;
        for (int r = 0; r < rows; r++) {
            prev += in.zvarint();
            String[] k = new String[nk];
            for (int x = 0; x < nk; x++) k[x] = dicts[x][in.varintInt()];
            CubeRow row = new CubeRow(def, prev, k);
            row.count = in.varint();
            for (int x = 0; x < ns; x++) {
                CubeDef.Spec s = def.specs.get(x);
                row.n[x] = in.varint();
                if (s.hll) {
                    row.hll[x] = Hll.read(in);
                }
                else if (row.n[x] != 0) {
                    if (!s.minMaxOnly)
                        row.sum[x] = in.zvarint();
                    row.min[x] = in.zvarint();
                    row.max[x] = in.zvarint();
                    if (s.hist)
                        row.hist[x] = Histogram.read(in);
                }
            }
            c.rows.add(row);
        }
        return c;
    }
}
