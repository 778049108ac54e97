package net.velledex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;

/**
 * Byte-range lock arbitration: which owner may lock which bytes.
 *
 * Two owners conflict when their byte ranges overlap and at least one of them wants
 * write; shared (read) locks overlap freely.
 *
 *   - locking a range that overlaps the owner's own locks replaces them there;
 *   - unlocking a range carves it out of the owner's locks, splitting any lock that
 *     stuck out either side;
 *   - touching ranges of one owner with the same type and lock state are joined again.
 *
 * Every change is planned on a copy and committed whole, so a denied or refused lock
 * changes nothing.
 */
final class LockTable {

    /** {start, end} half-open, {@code end == Long.MAX_VALUE} meaning "to end of file". */
    record Span(long start, long end) {
        /** The span {@code [offset, offset + length)}: a length of zero is invalid, one of all-ones
         * means "to the end of the file", and a range that wraps past the largest offset is invalid.
         * A range beyond the offsets a signed long can index is a bad range. */
        static Span of(long offset, long length) throws NfsStatusException {
            if (length == 0) {
                throw new NfsStatusException(22 /* NFS4ERR_INVAL */, "a lock range of no bytes");
            }
            boolean runsToEnd = length == -1L;
            // Overflow here is expected, and the checks below read end as unsigned. Example:
            // offset 10 with length -5 (all-ones minus 4) gives end 5, below the offset, so the
            // range wraps and is INVAL.
            long end = offset + length;
            if (!runsToEnd && end != 0 && Long.compareUnsigned(end, offset) < 0) {
                throw new NfsStatusException(22 /* NFS4ERR_INVAL */,
                        "a lock range that runs past the largest offset there is");
            }
            // An end of 0 means offset+length is exactly 2^64, and Long.MIN_VALUE means exactly
            // 2^63. Both reach past every signed offset and become "to end of file". Example:
            // offset 10 with length -10 gives end 0 and the span [10, Long.MAX_VALUE).
            boolean toEof = runsToEnd || end == 0 || end == Long.MIN_VALUE;
            // An offset of 2^63 or more reads as negative and is BAD_RANGE. So is an end landing
            // between 2^63 and 2^64, e.g. offset Long.MAX_VALUE - 5 with length 10.
            if (offset < 0 || (!toEof && end < 0)) {
                throw new NfsStatusException(10042 /* NFS4ERR_BAD_RANGE */,
                        "a lock range beyond the offsets this server handles");
            }
            return new Span(offset, toEof ? TO_END : end);
        }
    }

    /** Whoever may own a byte range: the client's state plus the owner's name. */
    record Owner(StateManager client, Bytes.Key name) {}

    /**
     * Key of a file in a table used across filesystems: the filesystem, compared by identity,
     * plus the file's id within it.
     */
    record Local(Object filesystem, String id) {
        @Override
        public boolean equals(Object o) {
            // Filesystems are compared by identity, so two equal but distinct filesystem objects
            // never share locks. hashCode uses identityHashCode to match.
            return o instanceof Local l && l.filesystem == filesystem && l.id.equals(id);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(filesystem) * 31 + id.hashCode();
        }
    }

    /** One granted lock: who holds which bytes, with which lock state, and whether for write. */
    record Held(Owner owner, StateManager.LockState state, long start, long end, boolean write) {

        boolean overlaps(long start, long end) {
            // Ranges are half-open, so [0,10) and [10,20) do not overlap.
            return this.start < end && start < this.end;
        }

        /** The same lock, on a (smaller) range - a split keeps who and how. */
        Held over(long start, long end) {
            return new Held(owner, state, start, end, write);
        }

        long length() {
            // A length of -1 stands for "to end of file", the all-ones length of a lock request.
            return end == TO_END ? -1 : end - start;
        }

        /** WRITE_LT (2) or READ_LT (1). */
        int type() {
            return write ? 2 : 1;
        }
    }

    /** A process-wide table. */
    static final LockTable SHARED = new LockTable();

    /** The most lock ranges one file may carry at once. */
    static final int MAX_RANGES = 10_000;

    /** End of a range that runs to the end of the file. */
    static final long TO_END = Long.MAX_VALUE;

    /** file key -> its granted locks; each list is immutable and replaced whole. */
    private final Map<Object, List<Held>> files = new ConcurrentHashMap<>();
    private final int maxRanges;

    LockTable() {
        this(MAX_RANGES);
    }

    LockTable(int maxRanges) {
        this.maxRanges = maxRanges;
    }

    /**
     * All-or-nothing: take {@code wanted} or return the conflict with the lowest start and
     * change nothing. Nothing is queued.
     */
    Held lock(Object dataSet, Held wanted) throws NfsStatusException {
        Held[] conflict = new Held[1];
        boolean[] tooMany = new boolean[1];
        // ConcurrentHashMap.compute runs the whole plan atomically for this file. The lambda
        // cannot throw a checked exception or assign locals, so outcomes leave through one-element
        // arrays and the exception is thrown afterwards. Returning current unchanged (a null keeps
        // the key absent) is what makes a refusal change nothing.
        files.compute(dataSet, (ds, current) -> {
            List<Held> held = current == null ? List.of() : current;
            // The conflict test runs before the owner's own locks are carved, since an owner never
            // conflicts with itself.
            conflict[0] = conflictIn(held, wanted.owner(), wanted.write(), wanted.start(), wanted.end());
            if (conflict[0] != null) {
                return current;
            }
            // Carving first makes the new lock replace the owner's old ones where they overlap.
            // Example: holding read [0,100) and taking write [40,60) leaves read [0,40), write
            // [40,60), read [60,100).
            List<Held> replanned = without(held, wanted.owner(), wanted.start(), wanted.end());
            replanned.add(wanted);
            // Joining happens after adding, so a new lock touching the owner's neighbours merges
            // with them. The limit is checked on the joined count.
            replanned = joined(replanned, wanted.owner());
            if (replanned.size() <= maxRanges) {
                return List.copyOf(replanned);
            }
            tooMany[0] = true;
            return current;
        });
        if (tooMany[0]) {
            throw tooMany(dataSet);
        }
        return conflict[0]; // null = granted
    }

    /** LOCKU: forget the owner's bytes in [start, end). A range with nothing of the owner's succeeds silently. */
    void unlock(Object dataSet, Owner owner, long start, long end) throws NfsStatusException {
        boolean[] tooMany = new boolean[1];
        // A file with no entry is left alone. Returning null removes the file's entry, so
        // fileCount counts only files that still carry locks.
        files.computeIfPresent(dataSet, (ds, held) -> {
            // Unlocking [40,60) out of [0,100) leaves [0,40) and [60,100): one range in, two out.
            List<Held> carved = without(held, owner, start, end);
            if (carved.size() > maxRanges) {
                // Carving splits locks: more pieces can come out than went in.
                tooMany[0] = true;
                return held;
            }
            return carved.isEmpty() ? null : List.copyOf(carved);
        });
        if (tooMany[0]) {
            throw tooMany(dataSet);
        }
    }

    /** Would {@code owner}'s proposed lock collide with someone else's? null otherwise. */
    Held conflict(Object dataSet, Owner owner, boolean write, long start, long end) {
        List<Held> held = files.get(dataSet);
        return held == null ? null : conflictIn(held, owner, write, start, end);
    }

    /** Whether any lock in {@code dataSet} is still held under {@code lockState}. */
    boolean holds(Object dataSet, StateManager.LockState lockState) {
        List<Held> held = files.get(dataSet);
        if (held == null) {
            return false;
        }
        for (Held h : held) {
            if (h.state() == lockState) {
                return true;
            }
        }
        return false;
    }

    /** Release everything one lock state held in {@code dataSet}. */
    void release(Object dataSet, StateManager.LockState lockState) {
        files.computeIfPresent(dataSet, (ds, held) -> keeping(held, h -> h.state() != lockState));
    }

    /** Release everything {@code client} held, wherever. */
    void releaseAll(StateManager client) {
        for (Object dataSet : files.keySet()) {
            files.computeIfPresent(dataSet, (ds, held) -> keeping(held, h -> h.owner().client() != client));
        }
    }

    /** How many files carry locks. */
    int fileCount() {
        return files.size();
    }

    /** The locks held on a file, in ascending start order. */
    List<Held> heldOn(Object dataSet) {
        List<Held> held = files.get(dataSet);
        if (held == null) {
            return List.of();
        }
        List<Held> ordered = new ArrayList<>(held);
        ordered.sort(Comparator.comparingLong(Held::start));
        return ordered;
    }

    //----- plan-building helpers -----

    /** The conflicting held lock with the lowest start if {@code owner} wanting {@code [start, end)} would collide; null if free. */
    private static Held conflictIn(List<Held> held, Owner owner, boolean write, long start, long end) {
        Held earliest = null;
        for (Held h : held) {
            // Own locks and read-against-read never conflict. The lowest start is tracked because
            // stored lists are not kept in start order.
            if (!h.owner().equals(owner) && h.overlaps(start, end) && (write || h.write())
                    && (earliest == null || h.start() < earliest.start())) {
                earliest = h;
            }
        }
        return earliest;
    }

    /** {@code held} with {@code owner}'s bytes in [start, end) carved out; splits stick-out pieces. */
    private static List<Held> without(List<Held> held, Owner owner, long start, long end) {
        // The two extra slots cover one lock splitting into two pieces.
        List<Held> out = new ArrayList<>(held.size() + 2);
        for (Held h : held) {
            if (!h.owner().equals(owner) || !h.overlaps(start, end)) {
                out.add(h);
                continue;
            }
            if (h.start() < start) {
                out.add(h.over(h.start(), start));
            }
            if (h.end() > end) {
                out.add(h.over(end, h.end()));
            }
        }
        return out;
    }

    /** {@code held} with every touching pair of {@code owner}'s ranges of the same type and state rejoined. */
    private static List<Held> joined(List<Held> held, Owner owner) {
        List<Held> others = new ArrayList<>(held.size());
        List<Held> mine = new ArrayList<>();
        for (Held h : held) {
            (h.owner().equals(owner) ? mine : others).add(h);
        }
        mine.sort(Comparator.comparingLong(Held::start));
        Held run = null;
        for (Held h : mine) {
            // After carving, an owner's ranges never overlap each other, so only exact touching is
            // joined. Example: [0,10) and [10,20) of the same type and state become [0,20).
            if (run != null && run.end() == h.start() && run.write() == h.write() && run.state() == h.state()) {
                run = run.over(run.start(), h.end());
            } else {
                if (run != null) {
                    others.add(run);
                }
                run = h;
            }
        }
        if (run != null) {
            others.add(run);
        }
        // Other owners' locks keep their order, and the owner's joined runs are appended at the
        // end.
        return others;
    }

    private static List<Held> keeping(List<Held> held, Predicate<Held> keep) {
        List<Held> out = new ArrayList<>(held.size());
        for (Held h : held) {
            if (keep.test(h)) {
                out.add(h);
            }
        }
        if (out.size() == held.size()) {
            // With nothing removed, the existing list instance stays in the map. A null result
            // removes the file's entry.
            return held; // nothing to release: keep the old list untouched
        }
        return out.isEmpty() ? null : List.copyOf(out);
    }

    private NfsStatusException tooMany(Object dataSet) {
        NfsLog.warn("a lock on %s was refused: the file already carries %d separate lock ranges",
                dataSet instanceof Local l ? l.id() : "a shared file", maxRanges);
        return new NfsStatusException(10006 /* NFS4ERR_SERVERFAULT */,
                "this file already carries as many separate lock ranges as it may");
    }
}
