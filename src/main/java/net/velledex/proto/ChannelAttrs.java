/*
 * Holds the per-direction limits of a session and moves them to and from XDR: of builds one with
 * no header padding, clampTo lowers a requested set to another set's limits, and encode and decode
 * handle the channel_attrs4 layout, including its rdma_ird array, which is always written empty
 * and skipped on read.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A channel_attrs4: the sizes and counts one direction of a session keeps to. RDMA is not offered. */
public record ChannelAttrs(long headerPadSize, long maxRequestSize, long maxResponseSize,
                           long maxResponseSizeCached, long maxOperations, long maxRequests) {

    public static ChannelAttrs of(long maxRequestSize, long maxResponseSize, long maxResponseSizeCached,
                                  long maxOperations, long maxRequests) {
        return new ChannelAttrs(0L, maxRequestSize, maxResponseSize, maxResponseSizeCached, maxOperations, maxRequests);
    }

    /** Each value no larger than the one in {@code limits}. */
    public ChannelAttrs clampTo(ChannelAttrs limits) {
        // headerPadSize is forced to 0 rather than taken from either side; each other field takes
        // the smaller value, so a request of maxOperations 64 against a limit of 16 gives 16.
        return new ChannelAttrs(0L, Math.min(maxRequestSize, limits.maxRequestSize),
                Math.min(maxResponseSize, limits.maxResponseSize),
                Math.min(maxResponseSizeCached, limits.maxResponseSizeCached),
                Math.min(maxOperations, limits.maxOperations), Math.min(maxRequests, limits.maxRequests));
    }

    public void encode(Xdr x) {
        // Each long is narrowed to a 32-bit word by a cast, so only its low 32 bits reach the
        // wire.
        x.putInt((int) headerPadSize).putInt((int) maxRequestSize).putInt((int) maxResponseSize)
                .putInt((int) maxResponseSizeCached).putInt((int) maxOperations).putInt((int) maxRequests);
        x.putInt(0); // no rdma_ird
    }

    public static ChannelAttrs decode(Xdr x) throws XdrException {
        ChannelAttrs a = new ChannelAttrs(x.getUInt(), x.getUInt(), x.getUInt(), x.getUInt(), x.getUInt(), x.getUInt());
        // The rdma_ird array is read with a limit of one entry; any entry is read and dropped so
        // the cursor ends past the whole structure.
        int ird = x.getCount(1);
        for (int i = 0; i < ird; i++) {
            x.getInt();
        }
        return a;
    }
}
