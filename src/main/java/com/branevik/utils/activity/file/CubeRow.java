/*
 * Holds one aggregated row of a cube, identified by a bucket start plus one key string per key
 * column of its definition. The parallel arrays n, sum, min, max, hist and hll are indexed by the
 * spec's position in the definition's spec list, so a row only makes sense with the definition it
 * was built for. Events are folded in through add, and partial rows through merge. Because it also
 * implements RowValues, a finished row can itself be read back as an event, with TS answering with
 * the bucket. Key lets hash maps find the row for a bucket and key tuple.
 */
package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Histogram;
import com.branevik.utils.activity.Hll;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * One aggregated cube row: a bucket, its key values, a count, and per spec the value count,
 * sum, min, max and an optional histogram or HLL sketch.
 *
 * <p>Keys are the string forms of the key columns ("" for null), ready for the file
 * dictionaries.</p>
 */
public final class CubeRow implements RowValues {
    public final CubeDef def;
    public long bucket;
    public final String[] keys;
    public long count;
    public final long[] n, sum, min, max;
    public final Histogram[] hist;
    public final Hll[] hll;

    public CubeRow(CubeDef def, long bucket, String[] keys) {
        this.def = def;
        this.bucket = bucket;
        this.keys = keys;
        int s = def.specs.size();
        n = new long[s];
        sum = new long[s];
        min = new long[s];
        max = new long[s];
        // These sentinels let the first value replace both bounds; a spec that never gets a value
        // (n stays 0) keeps them, so merging such a row changes no bounds.
        Arrays.fill(min, Long.MAX_VALUE);
        Arrays.fill(max, Long.MIN_VALUE);
        hist = new Histogram[s];
        hll = new Hll[s];
    }

    /**
     * The key string forms of a row (caseless columns lowercased).
     */
    public static String[] keysOf(CubeDef def, RowValues r) {
        String[] k = new String[def.keys.size()];
        for (int x = 0; x < k.length; x++) {
            Col c = def.keys.get(x);
            String v = r.getString(c);
            // Lowercasing with the root locale folds keys that differ only in case into one row,
            // for example "Alice" and "alice".
            k[x] = c.caseless ? v.toLowerCase(Locale.ROOT) : v;
        }
        return k;
    }

    /**
     * Adds one event.
     */
    public void add(RowValues r) {
        count++;
        for (int x = 0; x < def.specs.size(); x++) {
            CubeDef.Spec s = def.specs.get(x);
            // For a distinct-count spec, n counts the non-empty values added to the sketch; sum,
            // min and max stay untouched.
            if (s.hll) {
                // Distinct count of a string column; empty values are skipped.
                String v = r.getString(s.col);
                if (!v.isEmpty()) {
                    if (hll[x] == null)
                        hll[x] = new Hll();
                    hll[x].add(s.col.caseless ? v.toLowerCase(Locale.ROOT) : v);
                    n[x]++;
                }
                continue;
            }
            // Null values are skipped, so n can fall below count, for example three events with
            // one null byte value give count 3 and n 2.
            if (r.isNull(s.col))
                continue;
            long v = r.getLong(s.col);
            n[x]++;
            // A min/max-only spec keeps sum at 0, which is why its sum need not be stored.
            if (!s.minMaxOnly)
                sum[x] += v;
            if (v < min[x])
                min[x] = v;
            if (v > max[x])
                max[x] = v;
            if (s.hist) {
                if (hist[x] == null)
                    hist[x] = new Histogram();
                hist[x].add(v);
            }
        }
    }

    /**
     * Folds another row of the same cube in.
     */
    public void merge(CubeRow o) {
        count += o.count;
        for (int x = 0; x < n.length; x++) {
            n[x] += o.n[x];
            sum[x] += o.sum[x];
            if (o.min[x] < min[x])
                min[x] = o.min[x];
            if (o.max[x] > max[x])
                max[x] = o.max[x];
            if (o.hist[x] != null) {
                if (hist[x] == null)
                    hist[x] = new Histogram();
                hist[x].merge(o.hist[x]);
            }
            if (o.hll[x] != null) {
                if (hll[x] == null)
                    hll[x] = new Hll();
                hll[x].merge(o.hll[x]);
            }
        }
    }

    /**
     * The spec index for a column, or -1.
     */
    public int spec(Col c) {
        for (int x = 0; x < def.specs.size(); x++) if (def.specs.get(x).col == c)
            return x;
        return -1;
    }

    @Override
    public boolean isNull(Col c) {
        // TS reads back as the bucket start and is never null, so a rolled-up row lands in the
        // bucket of the same or a coarser grain when it is fed on.
        if (c == Schema.TS)
            return false;
        int k = def.keyIndex(c);
        // A column that is not a key, or a key stored as "", reads as null.
        return k < 0 || keys[k].isEmpty();
    }

    @Override
    public long getLong(Col c) {
        if (c == Schema.TS)
            return bucket;
        int k = def.keyIndex(c);
        // A non-key column, or a key string that is not a number, reads as 0.
        if (k < 0)
            return 0;
        try {
            return Long.parseLong(keys[k]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getString(Col c) {
        if (c == Schema.TS)
            return Long.toString(bucket);
        int k = def.keyIndex(c);
        return k < 0 ? "" : keys[k];
    }

    @Override
    public Map<String, String> getMap(Col c) {
        return Collections.emptyMap();
    }

    /**
     * Map key of a bucket and its key values.
     */
    public static final class Key {
        final long bucket;
        final String[] keys;
        final int hash;

        public Key(long bucket, String[] keys) {
            this.bucket = bucket;
            this.keys = keys;
            // The hash is computed once, so the keys array must not be changed after a Key is
            // made.
            this.hash = Long.hashCode(bucket) * 31 + Arrays.hashCode(keys);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key k))
                return false;
            // Keys compare by content, so two separately built arrays with equal values find the
            // same row.
            return k.bucket == bucket && Arrays.equals(k.keys, keys);
        }
    }
}
