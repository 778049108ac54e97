package net.velledex.server;

import java.util.concurrent.atomic.AtomicLong;

import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.SessionId;
import net.velledex.util.NfsLog;

/// A session that the client has been given.
///
/// ## The invariant
///
/// For each slot, a request is handled by its sequence id:
///
///   - sequence == slot.last  → replay slot.cached, do not execute
///   - sequence == slot.last + 1 → execute
///
/// Anything else is refused as misordered, so one cached reply per slot is
/// all the duplicate cache needs.
final class ServerSession {

    private final SessionId id;
    private final ClientRecord client;
    private final ChannelAttrs foreChannel;

    private final Slot[] slots;

    /**
     * Starts at construction time, so a session that never sees a request still ages from
     * creation.
     */
    private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    /**
     * Read by begin without any slot lock.
     */
    private volatile boolean destroyed;

    ServerSession(SessionId id, ClientRecord client, ChannelAttrs foreChannel) {
        this.id = id;
        this.client = client;
        this.foreChannel = foreChannel;

        // One slot per request the client may have in flight, between 1 and 1024.
        int count = (int) Math.max(1, Math.min(foreChannel.maxRequests(), 1024));
        // For example, maxRequests of 0 gives 1 slot, and 5000 gives 1024. The cast happens after
        // clamping, so it cannot truncate.
        this.slots = new Slot[count];
        for (int i = 0; i < count; i++) this.slots[i] = new Slot(i);
    }

    /// One row of the session's slot table, guarded by its own monitor.
    static final class Slot {

        private final int id;

        /// The last sequence id accepted on this slot; starts at 0.
        private long sequence;

        /// The reply kept for a retransmit of the last request, or null.
        private byte[] cachedReply;

        /// True between accepting a request on this slot and completing it. A
        /// retransmit that beats its own original is told to back off rather
        /// than being granted the slot a second time.
        private boolean inFlight;

        /// Who sent the last request on this slot. A retransmit from a
        /// different caller is refused with NFS4ERR_SEQ_FALSE_RETRY.
        private String caller;

        Slot(int id) { this.id = id; }

        int id() { return id; }
    }

    /// What the session service should do with a request, decided
    /// atomically for the slot it arrived on.
    sealed interface SlotResult {
        /// Execute. complete or abandon must be called afterwards, or the slot
        /// stays in flight.
        record Proceed(Slot slot, long sequenceId) implements SlotResult {}

        /// This is a retransmit of something that already completed. Send these
        /// bytes and do not execute anything.
        record Replay(byte[] reply) implements SlotResult {}

        /// NFS4ERR_DEADSESSION, NFS4ERR_BADSLOT, NFS4ERR_SEQ_FALSE_RETRY,
        /// NFS4ERR_DELAY, NFS4ERR_RETRY_UNCACHED_REP or NFS4ERR_SEQ_MISORDERED.
        record Failed(int status) implements SlotResult {}
    }

    SessionId id() { return id; }
    ClientRecord client() { return client; }
    ChannelAttrs foreChannel() { return foreChannel; }
    /**
     * With 64 slots this is 63.
     */
    int highestSlotId() { return slots.length - 1; }

    long lastActivity() { return lastActivity.get(); }
    boolean isDestroyed() { return destroyed; }

    /// Runs the slot sequencing checks and takes the slot.
    ///
    /// @param caller principal name of whoever sent this, used only to refuse to
    ///               serve one caller another one's reply out of the slot table
    SlotResult begin(int slotId, long sequenceId, boolean cacheThis, String caller) {
        // NFS4ERR_DEADSESSION
        if (destroyed) return new SlotResult.Failed(10078);
        // NFS4ERR_BADSLOT
        if (slotId < 0 || slotId >= slots.length) return new SlotResult.Failed(10053);

        // Refreshed before the slot checks, so even a misordered or refused retry keeps the
        // session and client alive. A dead session or bad slot id does not.
        lastActivity.set(System.currentTimeMillis());
        client.touch();

        Slot slot = slots[slotId];
        // All Slot fields are read and written only under this monitor, here and in complete,
        // abandon and destroy.
        synchronized (slot) {
            // A fresh slot has sequence 0, so its first request must carry 1. A 0 lands here and
            // gets NFS4ERR_RETRY_UNCACHED_REP.
            if (sequenceId == slot.sequence) {
                // A retransmit.

                if (slot.caller != null && !slot.caller.equals(caller)) {
                    // Replaying this would hand somebody a reply that was
                    // computed for somebody else. NFS4ERR_SEQ_FALSE_RETRY.
                    NfsLog.debug("session %s slot %d sequence %d: a retry by a different caller", id, slotId, sequenceId);
                    return new SlotResult.Failed(10076);
                }
                // This comes after the caller check, so a different caller gets FALSE_RETRY rather
                // than DELAY.
                if (slot.inFlight) {
                    // Its original is still executing. NFS4ERR_DELAY.
                    return new SlotResult.Failed(10008);
                }
                if (slot.cachedReply != null) {
                    NfsLog.debug("session %s slot %d sequence %d: replaying the cached reply", id, slotId, sequenceId);
                    return new SlotResult.Replay(slot.cachedReply);
                }
                // The reply was not cached, so there is nothing to replay.
                // NFS4ERR_RETRY_UNCACHED_REP.
                return new SlotResult.Failed(10068);
            }
            if (sequenceId != slot.sequence + 1) {
                // Neither a retransmit nor the next request. NFS4ERR_SEQ_MISORDERED.
                NfsLog.debug("session %s slot %d: sequence %d but the last was %d", id, slotId, sequenceId, slot.sequence);
                return new SlotResult.Failed(10063);
            }
            // The original of sequence N is still running while N+1 arrives.
            if (slot.inFlight) {
                // NFS4ERR_DELAY
                return new SlotResult.Failed(10008);
            }

            // The slot state is set together under the lock, so a retransmit of this id sees
            // inFlight and gets DELAY instead of a stale reply.
            slot.inFlight = true;
            // A new sequence id invalidates whatever was cached on this slot,
            // whether or not the client has collected it.
            slot.cachedReply = null;
            slot.sequence = sequenceId;
            slot.caller = caller;
            return new SlotResult.Proceed(slot, sequenceId);
        }
    }

    /// Records that the request on slot has been answered.
    ///
    /// @param encodedReply   the reply to keep for a retransmit, or null
    /// @param maxCachedBytes replies larger than this are not kept
    void complete(Slot slot, byte[] encodedReply, boolean cacheThis, long maxCachedBytes) {
        // The sequence id stays advanced either way. An uncached reply makes a later retransmit of
        // it get NFS4ERR_RETRY_UNCACHED_REP.
        synchronized (slot) {
            slot.inFlight = false;
            // With the default limit of 8192, a 9000-byte reply is not kept.
            if (cacheThis && encodedReply != null && encodedReply.length <= maxCachedBytes) {
                slot.cachedReply = encodedReply;
            }
            else {
                slot.cachedReply = null;
            }
        }
    }

    /// Releases a slot and drops its cached reply.
    void abandon(Slot slot) {
        // The sequence is not rolled back. The next request must still use sequence+1, and a
        // retransmit gets NFS4ERR_RETRY_UNCACHED_REP.
        synchronized (slot) {
            slot.inFlight = false;
            slot.cachedReply = null;
        }
    }

    void destroy() {
        // Set before the caches are cleared, so begin refuses with NFS4ERR_DEADSESSION from here
        // on.
        destroyed = true;
        // Free the reply caches now; the session no longer serves requests.
        for (Slot slot : slots) {
            synchronized (slot) {
                slot.cachedReply = null;
                slot.inFlight = false;
            }
        }
    }

    @Override
    public String toString() {
        return "ServerSession[" + id + " " + slots.length + " slots]";
    }
}
