package net.garnolia.server.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The read-caching leases granted on one connection: by share, path and lease key, with the
 * opens that hold each one.
 */
final class LeaseTable {

    /** LEASE_READ_CACHING, the only state granted. */
    static final int READ = 0x1;

    /** A lease as it stood when it was broken. */
    static final class Snapshot {
        final byte[] key;
        final int state;
        final int epoch;
        final boolean v2;

        Snapshot(byte[] key, int state, int epoch, boolean v2) {
            this.key = key;
            this.state = state;
            this.epoch = epoch;
            this.v2 = v2;
        }
    }

    private static final class Lease {
        final String share;
        final String path;
        final byte[] key;
        final boolean v2;
        int state;
        int epoch;
        final List<OpenHandle> holders = new ArrayList<>(1);

        Lease(String share, String path, byte[] key, boolean v2) {
            this.share = share;
            this.path = path;
            this.key = key;
            this.v2 = v2;
        }
    }

    private final List<Lease> leases = new ArrayList<>();

    /**
     * Grants read caching on {@code path} to {@code holder} when {@code requested} asks for it,
     * and returns the state and epoch now held under {@code key}.
     */
    synchronized int[] grant(String share, String path, byte[] key, int requested, boolean v2, OpenHandle holder) {
        Lease l = find(key);
        if (l == null || !l.share.equalsIgnoreCase(share) || !l.path.equalsIgnoreCase(path)) {
            l = new Lease(share, path, key.clone(), v2);
            leases.add(l);
        }
        l.holders.add(holder);
        int want = requested & READ;
        if (want != 0 && l.state == 0) {
            l.state = want;
            l.epoch++;
        }
        return new int[] {l.state, l.epoch};
    }

    /** Breaks to none every lease on {@code path} but the one keyed {@code exceptKey}. */
    synchronized List<Snapshot> breakOthers(String share, String path, byte[] exceptKey) {
        List<Snapshot> out = new ArrayList<>();
        for (Lease l : leases) {
            if (l.state != 0 && l.share.equalsIgnoreCase(share) && l.path.equalsIgnoreCase(path)
                    && (exceptKey == null || !Arrays.equals(exceptKey, l.key))) {
                out.add(new Snapshot(l.key.clone(), l.state, l.epoch, l.v2));
                l.state = 0;
                l.epoch++;
            }
        }
        return out;
    }

    /** Forgets the leases whose opens are all closed. */
    synchronized void sweepClosed() {
        for (Iterator<Lease> it = leases.iterator(); it.hasNext();) {
            Lease l = it.next();
            l.holders.removeIf(OpenHandle::isClosed);
            if (l.holders.isEmpty()) {
                it.remove();
            }
        }
    }

    synchronized void clear() {
        leases.clear();
    }

    /** The epoch a break notification carries: the lease's next one for a v2 lease, else 0. */
    static int newEpoch(Snapshot s) {
        return s.v2 ? s.epoch + 1 : 0;
    }

    private Lease find(byte[] key) {
        for (Lease l : leases) {
            if (Arrays.equals(l.key, key)) {
                return l;
            }
        }
        return null;
    }
}
