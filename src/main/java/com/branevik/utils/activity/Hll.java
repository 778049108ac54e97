package com.branevik.utils.activity;

import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.Hash64;
import com.branevik.utils.activity.file.In;

import java.io.IOException;

/**
 * HyperLogLog distinct-count sketch (precision p=12: 4096 1-byte registers). Merging takes the
 * register maximum, so re-merging the same data does not change the result. Small sets stay
 * exact (an open-addressing hash set of up to EXACT members) and convert to the register array
 * once that is exceeded. The 64-bit hash of an item is the register input.
 *
 * <p>Encoding ({@link #write}): a mode byte, then either the exact hashes as longs (mode 0),
 * the sparse varint (idx, rank) registers (mode 1), or the full 4096 dense register array
 * (mode 2).
 * </p>
 */
public final class Hll {

    static final int P = 12;                  // 2^12 = 4096 registers
    static final int M = 1 << P;
    /** Above this many exact members convert to the register array. */
    static final int EXACT = 512;

    /** Exact phase: an open-addressing long set (then null'd once registers take over). */
    long[] exact = new long[64];
    int exactN = 0;
    /** Register phase: null until EXACT is exceeded. */
    byte[] reg = null;

    public void add(String item) {
        if (item == null || item.isEmpty()) return;
        addHash(Hash64.of(item));
    }

    public void add(long numericId) { addHash(Hash64.of(numericId)); }

    public void addHash(long h) {
        if (h == 0) h = 1;                                    // 0 is the open-addressing empty marker
        if (reg == null) {
            // On refusal h is not stored. toRegisters moves the existing members, and put below
            // adds h.
            if (exactInsert(h)) return;
            toRegisters();                                    // exact set full -> go dense, then add
        }
        put(h);
    }

    // ---- exact phase (open-addressing set) ----
    boolean exactInsert(long h) {
        int mask = exact.length - 1;
        // Folds the high half into the low bits. The mask works because exact.length stays a power
        // of two (64, 128, ...).
        int i = ((int) (h ^ (h >>> 32))) & mask;
        // Load stays at or below one half, so an empty slot always ends the probe.
        while (true) {
            if (exact[i] == h) return true;                    // duplicate
            if (exact[i] == 0L) {
                if (exactN >= EXACT) return false;            // full -> caller goes dense
                exact[i] = h;
                exactN++;
                if (exactN * 2 > exact.length) grow();        // keep load <= 0.5
                return true;
            }
            i = (i + 1) & mask;
        }
    }

    void grow() {
        long[] old = exact;
        exact = new long[old.length * 2];
        // exactInsert counts every reinserted value. Zeroing first avoids doubling the count and
        // hitting EXACT early, and the count is then restored.
        int n = exactN; exactN = 0;
        for (long v : old) if (v != 0L) exactInsert(v);
        exactN = n;
    }

    // ---- register phase ----
    void put(long h) {
        int idx = (int) (h >>> (64 - P));                     // top p bits -> register
        // With the guard bit, rank tops out at 53 when the 52 low hash bits are all zero, well
        // inside a byte.
        long w = (h << P) | (1L << (P - 1));                  // low bits; guard bit stops all-zero
        int rank = Long.numberOfLeadingZeros(w) + 1;          // 1..(64-P+1)
        if (rank > reg[idx]) reg[idx] = (byte) rank;          // register-max => idempotent
    }

    void toRegisters() {
        reg = new byte[M];
        for (long v : exact) if (v != 0L) put(v);
        exact = null; exactN = 0;
    }

    public void merge(Hll o) {
        if (o == null) return;
        if (o.reg == null) {                                  // small: replay its exact hashes
            // Replaying through addHash may itself switch this sketch to registers.
            for (long v : o.exact) if (v != 0L) addHash(v);
            return;
        }
        if (reg == null) toRegisters();
        for (int i = 0; i < M; i++) if (o.reg[i] > reg[i]) reg[i] = o.reg[i];
    }

    /** Estimated distinct count (exact when in the exact phase). */
    public long estimate() {
        if (reg == null) return exactN;
        double sum = 0; int zeros = 0;
        for (int i = 0; i < M; i++) { sum += 1.0 / (1L << reg[i]); if (reg[i] == 0) zeros++; }
        double alpha = 0.7211100396160289;                    // 0.7213/(1+1.079/M) for M=4096
        double e = alpha * M * M / sum;
        // Linear counting replaces the raw estimate while few registers are set.
        if (e <= 2.5 * M && zeros > 0) e = M * Math.log((double) M / zeros);   // linear-counting
        return Math.round(e);
    }

    // ---- serialization ----
    public void write(Buf out) {
        if (reg == null) {                                    // exact phase: hashes as longs
            out.write(0);
            out.varint(exactN);
            for (long v : exact) if (v != 0L) out.writeLong(v);
            return;
        }
        // register phase: mode 2 = full dense array when warranted, else mode 1 = sparse varint.
        int nz = 0;
        for (byte b : reg) if (b != 0) nz++;
        // dense costs a flat M bytes; sparse costs up to ~3 bytes per non-zero register. Pick dense when it wins.
        if (nz > M / 3) { out.write(2); out.write(reg, 0, M); }
        else {
            out.write(1);
            out.varint(nz);
            for (int i = 0; i < M; i++) if (reg[i] != 0) { out.varint(i); out.write(reg[i]); }
        }
    }

    public static Hll read(In in) throws IOException {
        Hll h = new Hll();
        int mode = in.read();
        if (mode == 0) {
            int n = in.varintInt();
            // Replaying via addHash collapses duplicates and converts to registers if n exceeds
            // EXACT.
            for (int i = 0; i < n; i++) h.addHash(in.readLong());
        } else if (mode == 2) {
            h.reg = new byte[M];
            h.exact = null;
            for (int i = 0; i < M; i++) h.reg[i] = (byte) in.read();
        } else {
            h.reg = new byte[M];
            h.exact = null;
            int nz = in.varintInt();
            for (int i = 0; i < nz; i++) {
                int idx = in.varintInt();
                int rank = in.read();
                // Register indices outside 0..M-1 are skipped.
                if (idx >= 0 && idx < M) h.reg[idx] = (byte) rank;
            }
        }
        return h;
    }
}
