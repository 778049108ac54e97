package net.sydavik.stream;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/**
 * One credit limit (RFC 9000 §4). On the sending side it is the peer's limit and the bytes
 * consumed against it; on the receiving side the limit we advertised, the bytes the peer used
 * of it, and when to advertise a new one: once less than half of the window is left.
 */
public final class FlowController {

    private final String name;
    private final long window;
    private long limit;
    private long used;

    public FlowController(String name, long limit) {
        this.name = name;
        this.window = limit;
        this.limit = limit;
    }

    /** A peer's MAX_* frame; limits never shrink. */
    public void raiseLimit(long newLimit) {
        limit = Math.max(limit, newLimit);
    }

    public long limit() {
        return limit;
    }

    public long available() {
        return Math.max(0, limit - used);
    }

    /** Sending: takes credit that {@link #available()} offered. */
    public void consume(long bytes) {
        used += bytes;
    }

    /** Receiving: the peer used this much more credit; beyond the limit is a FLOW_CONTROL_ERROR. */
    public void onReceived(long bytes) throws QuicException {
        used += bytes;
        if (used > limit) {
            throw new QuicException(TransportError.FLOW_CONTROL_ERROR,
                    name + " limit of " + limit + " exceeded by " + (used - limit) + " bytes");
        }
    }

    /** The new limit to advertise once the reader has taken {@code consumed} bytes, or 0. */
    public long limitToAdvertise(long consumed) {
        if (limit - consumed >= window / 2) {
            return 0;
        }
        return consumed + window;
    }

    public void advertised(long newLimit) {
        limit = Math.max(limit, newLimit);
    }
}
