package net.sydavik.recovery;

import java.util.ArrayList;
import java.util.List;

import net.sydavik.frame.Frame;

/**
 * The packets received in one packet number space and when to acknowledge them
 * (RFC 9000 §13.2): at once in the Initial and Handshake spaces, otherwise after every second
 * ack-eliciting packet, on a gap, or after max_ack_delay.
 */
public final class AckTracker {

    /** Oldest ranges beyond this many are no longer reported. */
    private static final int MAX_RANGES = 32;

    private final boolean immediate;
    private final long maxAckDelayMs;
    /** Disjoint {smallest, largest} ranges, largest first. */
    private final List<long[]> ranges = new ArrayList<>();
    private long largestReceivedAtMs;
    private int unacknowledgedEliciting;
    private long ackDueAtMs = Long.MAX_VALUE;
    private boolean discarded;

    public AckTracker(boolean immediate, long maxAckDelayMs) {
        this.immediate = immediate;
        this.maxAckDelayMs = maxAckDelayMs;
    }

    public void onPacketReceived(long packetNumber, boolean ackEliciting, long nowMs) {
        if (discarded) {
            return;
        }
        long largest = ranges.isEmpty() ? -1 : ranges.get(0)[1];
        boolean outOfOrder = largest >= 0 && packetNumber != largest + 1;
        insert(packetNumber);
        if (packetNumber > largest) {
            largestReceivedAtMs = nowMs;
        }
        if (!ackEliciting) {
            return;
        }
        unacknowledgedEliciting++;
        if (immediate || outOfOrder || unacknowledgedEliciting >= 2) {
            ackDueAtMs = nowMs;
        } else {
            ackDueAtMs = Math.min(ackDueAtMs, nowMs + maxAckDelayMs);
        }
    }

    private void insert(long packetNumber) {
        int i = 0;
        while (i < ranges.size() && ranges.get(i)[0] > packetNumber + 1) {
            i++;
        }
        if (i == ranges.size() || ranges.get(i)[1] < packetNumber - 1) {
            ranges.add(i, new long[]{packetNumber, packetNumber});
        } else {
            long[] range = ranges.get(i);
            range[0] = Math.min(range[0], packetNumber);
            range[1] = Math.max(range[1], packetNumber);
            // The packet may close the gap to the next lower range.
            if (i + 1 < ranges.size() && ranges.get(i + 1)[1] >= range[0] - 1) {
                range[0] = ranges.remove(i + 1)[0];
            }
            // or to the next higher one.
            if (i > 0 && ranges.get(i - 1)[0] <= range[1] + 1) {
                ranges.get(i - 1)[0] = range[0];
                ranges.remove(i);
            }
        }
        while (ranges.size() > MAX_RANGES) {
            ranges.remove(ranges.size() - 1);
        }
    }

    public boolean shouldSendAck(long nowMs) {
        return !discarded && !ranges.isEmpty() && nowMs >= ackDueAtMs;
    }

    /** An ACK of everything tracked; the delay is encoded with {@code ackDelayExponent}. */
    public Frame.Ack buildAck(long nowMs, int ackDelayExponent) {
        if (ranges.isEmpty()) {
            return null;
        }
        unacknowledgedEliciting = 0;
        ackDueAtMs = Long.MAX_VALUE;
        long delayMicros = Math.max(0, nowMs - largestReceivedAtMs) * 1000;
        List<long[]> copy = new ArrayList<>();
        for (long[] range : ranges) {
            copy.add(range.clone());
        }
        return new Frame.Ack(delayMicros >> ackDelayExponent, new Frame.AckRanges(copy));
    }

    /** The peer has our ACK up to {@code largest}: older packets need not be reported again. */
    public void onAckAcknowledged(long largest) {
        // The largest range is kept, so an ACK can still be built for it.
        for (int i = ranges.size() - 1; i > 0; i--) {
            if (ranges.get(i)[1] <= largest) {
                ranges.remove(i);
            }
        }
    }

    public long ackDueAtMs() {
        return discarded ? Long.MAX_VALUE : ackDueAtMs;
    }

    /** The space's keys are gone: nothing more is received or acknowledged here. */
    public void discard() {
        discarded = true;
        ranges.clear();
        ackDueAtMs = Long.MAX_VALUE;
    }
}
