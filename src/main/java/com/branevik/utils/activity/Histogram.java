package com.branevik.utils.activity;

import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.In;

import java.io.IOException;
import java.util.Arrays;

/**
 * Log-bucketed duration histogram with 8 buckets per doubling. Values &lt;16 ms are exact
 * buckets 0..15; larger values land in 16 + (8*(e-4) + sub). Quantiles use the bucket
 * midpoint. Stored as a sparse varint list of occupied buckets. Merging adds the counts
 * of the other histogram.
 */
public final class Histogram {
    /** Number of buckets: 16 exact + 8 per doubling up to the largest long. */
    static final int BUCKETS = 496;

    /** lazy counts array; null until the first value is recorded. */
    long[] counts = null;
    long total = 0;

    /** Bucket index for a duration in ms (negative clamps to 0). */
    public static int bucket(long ms) {
        // Example: ms=24 has e=4 and 24>>>1=12, whose low 3 bits are 4, so bucket 16+0+4=20. ms=16
        // lands in bucket 16.
        if (ms < 16) return ms < 0 ? 0 : (int) ms;
        // e = floor(log2(ms)), grounded in ms=16 at bucket 16.
        int e = 63 - Long.numberOfLeadingZeros(ms);
        int sub = (int) ((ms >>> (e - 3)) & 7);     // 0..7 based on the next 3 bits
        // The largest long has e=62 and sub 7, giving 16+58*8+7=495, the last of BUCKETS.
        return 16 + (e - 4) * 8 + sub;
    }

    /** Lower edge (ms) of a bucket. */
    public static long low(int b) {
        if (b < 16) return b;
        int e = (b - 16) / 8 + 4, sub = (b - 16) % 8;
        // Inverse of bucket: b=20 gives e=4 and sub=4, so (8+4)<<1 = 24.
        return ((long) (8 + sub)) << (e - 3);
    }

    /** Midpoint (ms) of a bucket -- the value we report for a quantile in that bucket. */
    public static long mid(int b) {
        if (b < 16) return b;
        // The last bucket has no successor, so Long.MAX_VALUE caps its upper edge.
        long lo = low(b), hi = (b + 1 < BUCKETS) ? low(b + 1) : Long.MAX_VALUE;
        return lo + (hi - lo) / 2;
    }

    public void add(long ms) { add(ms, 1); }

    public void add(long ms, long count) {
        if (counts == null) counts = new long[BUCKETS];
        counts[bucket(ms)] += count;
        total += count;
    }

    /** Add by bucket index directly (used when reading to preserve exact bucket identity). */
    public void addBucket(int b, long count) {
        // Indices outside 0..BUCKETS-1 are dropped without touching total.
        if (b < 0 || b >= BUCKETS) return;
        if (counts == null) counts = new long[BUCKETS];
        counts[b] += count;
        total += count;
    }

    /** Adds the other histogram's counts into this one. */
    public void merge(Histogram o) {
        if (o == null || o.counts == null) return;
        if (counts == null) counts = new long[BUCKETS];
        // Both arrays have BUCKETS entries, since every allocation here uses that length.
        for (int i = 0; i < BUCKETS; i++) counts[i] += o.counts[i];
        total += o.total;
    }

    public long total() { return total; }

    /** Quantile in ms (the midpoint of the bucket whose cumulative count reaches q). 0 when empty. */
    public long quantile(double q) {
        if (total == 0 || counts == null) return 0;
        // Example: total=10 and q=0.5 give target 5. q<=0 is raised to 1, so the lowest occupied
        // bucket is reported.
        long target = (long) Math.ceil(q * total);
        if (target < 1) target = 1;
        long cum = 0;
        for (int b = 0; b < BUCKETS; b++) {
            cum += counts[b];
            if (cum >= target) return mid(b);
        }
        // Reached only when q>1 makes the target exceed total.
        return mid(BUCKETS - 1);
    }

    /** Serialize as a sparse varint list of (index, count) pairs. */
    public void write(Buf out) {
        if (counts == null) { out.varint(0); return; }
        int nz = 0;
        for (long c : counts) if (c != 0) nz++;
        // The pair count comes first so read knows how many pairs follow.
        out.varint(nz);
        for (int b = 0; b < BUCKETS; b++) {
            if (counts[b] != 0) { out.varint(b); out.varint(counts[b]); }
        }
    }

    public static Histogram read(In in) throws IOException {
        Histogram h = new Histogram();
        int nz = in.varintInt();
        for (int i = 0; i < nz; i++) {
            int b = in.varintInt();
            long c = in.varint();
            // Going through addBucket rebuilds total from the stored counts.
            h.addBucket(b, c);
        }
        return h;
    }

    public Histogram copy() {
        Histogram h = new Histogram();
        if (counts != null) h.counts = Arrays.copyOf(counts, counts.length);
        h.total = total;
        return h;
    }
}
