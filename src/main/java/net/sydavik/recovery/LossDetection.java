/*
 * Tracks each sent packet per packet number space until an ACK removes it or loss detection
 * declares it lost, and drives the RTT estimate and the congestion window from those outcomes.
 * onPacketSent records a packet and charges its bytes. onAckReceived removes the acknowledged
 * ranges, takes an RTT sample, credits congestion control, notifies the listener, then scans the
 * rest of that space for losses. Lost packets release their bytes, cut the window at most once per
 * recovery period, and pass their retransmittable frames to the listener. The owner polls
 * nextTimerMs and calls onTimeout once it passes; a returned space needs a probe packet.
 */
package net.sydavik.recovery;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sydavik.frame.Frame;
import net.sydavik.packet.PacketNumberSpace;

/**
 * Loss detection and the probe timeout (RFC 9002 §6), with the RTT estimate (§5) and NewReno
 * congestion control (§7). Lost packets hand their frames back to the connection for sending
 * again; acknowledged ones are reported as such.
 */
public final class LossDetection {

    /** Receives the outcome of each tracked packet. */
    public interface Listener {
        /** The retransmittable frames of one lost packet. */
        void onFramesLost(PacketNumberSpace space, List<Frame> frames);

        /**
         * Called once per acknowledged packet, after its bytes have been credited to congestion
         * control.
         */
        void onPacketAcknowledged(SentPacket packet);
    }

    /**
     * With largest acknowledged 10, packets numbered 7 and below are lost.
     */
    static final int PACKET_THRESHOLD = 3;
    /**
     * Floor for the loss delay and for the variance term of the probe timeout.
     */
    static final long GRANULARITY_MS = 1;

    private final Congestion congestion;
    private final Rtt rtt = new Rtt();
    private final Listener listener;
    /**
     * Packets neither acknowledged nor lost, keyed by packet number; ACK ranges and loss scans
     * work on range views whose removals write through to the map.
     */
    private final Map<PacketNumberSpace, TreeMap<Long, SentPacket>> sent = new EnumMap<>(PacketNumberSpace.class);
    /**
     * Only grows; until an ACK sets it, loss detection does nothing for the space.
     */
    private final Map<PacketNumberSpace, Long> largestAcked = new EnumMap<>(PacketNumberSpace.class);
    /**
     * Time-threshold deadline for packets still too young to declare lost; absent when none is
     * pending.
     */
    private final Map<PacketNumberSpace, Long> lossTime = new EnumMap<>(PacketNumberSpace.class);
    private final Map<PacketNumberSpace, Long> lastAckElicitingSentMs = new EnumMap<>(PacketNumberSpace.class);
    /**
     * Consecutive probe timeouts; each doubles the next probe duration.
     */
    private int ptoCount;
    private boolean handshakeConfirmed;
    /**
     * Used until the peer's value is set.
     */
    private long peerMaxAckDelayMs = 25;

    public LossDetection(Congestion congestion, Listener listener) {
        this.congestion = congestion;
        this.listener = listener;
        // Every space gets its map up front, so sent.get never returns null.
        for (PacketNumberSpace space : PacketNumberSpace.values()) {
            sent.put(space, new TreeMap<>());
        }
    }

    public Congestion congestion() {
        return congestion;
    }

    public Rtt rtt() {
        return rtt;
    }

    public void setPeerMaxAckDelayMs(long maxAckDelayMs) {
        this.peerMaxAckDelayMs = maxAckDelayMs;
    }

    /**
     * Before this, the application space arms no probe timeout and ack delays are used uncapped.
     */
    public void onHandshakeConfirmed() {
        handshakeConfirmed = true;
    }

    public void onPacketSent(SentPacket packet) {
        sent.get(packet.space()).put(packet.packetNumber(), packet);
        // Packets not in flight are tracked but never charged to bytes in flight.
        if (packet.inFlight()) {
            congestion.onPacketSent(packet.size());
        }
        if (packet.ackEliciting()) {
            lastAckElicitingSentMs.put(packet.space(), packet.timeSentMs());
        }
    }

    public void onAckReceived(PacketNumberSpace space, Frame.AckRanges ranges, long ackDelayMs, long nowMs) {
        TreeMap<Long, SentPacket> packets = sent.get(space);
        // Raised before matching, so an ACK that acknowledges nothing new still moves the
        // largest-acked mark.
        largestAcked.merge(space, ranges.largest(), Math::max);
        List<SentPacket> acknowledged = new ArrayList<>();
        for (long[] range : ranges.ranges()) {
            // Each range is an inclusive low-high pair; clearing the view deletes the entries from
            // the map, so a repeated ACK finds nothing.
            Map<Long, SentPacket> hit = packets.subMap(range[0], true, range[1], true);
            acknowledged.addAll(hit.values());
            hit.clear();
        }
        // An ACK with nothing new gives no RTT sample, no congestion update, no loss scan and
        // leaves ptoCount as it was.
        if (acknowledged.isEmpty()) {
            return;
        }
        SentPacket newest = acknowledged.get(0);
        boolean anyEliciting = false;
        for (SentPacket packet : acknowledged) {
            anyEliciting |= packet.ackEliciting();
            if (packet.packetNumber() > newest.packetNumber()) {
                newest = packet;
            }
        }
        // RFC 9002 §5.1: a sample is taken when the largest acknowledged packet is newly acked.
        if (newest.packetNumber() == ranges.largest() && anyEliciting) {
            // Initial-space delay is ignored; before confirmation the reported delay is used as
            // is, after it is capped: 40 ms reported with a 25 ms maximum becomes 25.
            long delay = space == PacketNumberSpace.INITIAL ? 0
                    : handshakeConfirmed ? Math.min(ackDelayMs, peerMaxAckDelayMs) : ackDelayMs;
            rtt.update(nowMs - newest.timeSentMs(), delay);
        }
        for (SentPacket packet : acknowledged) {
            if (packet.inFlight()) {
                congestion.onPacketAcked(packet.size(), packet.timeSentMs());
            }
            listener.onPacketAcknowledged(packet);
        }
        // Runs after acknowledged packets are removed, so only still-outstanding packets are
        // scanned.
        detectLostPackets(space, nowMs);
        // Any ACK that acknowledges a new packet ends the probe backoff.
        ptoCount = 0;
    }

    /** RFC 9002 §6.1: lost by packet threshold or by time threshold. */
    private void detectLostPackets(PacketNumberSpace space, long nowMs) {
        // Cleared first; only packets that survive the scan re-arm it.
        lossTime.remove(space);
        Long largest = largestAcked.get(space);
        if (largest == null) {
            return;
        }
        // 9/8 of the larger of latest and smoothed RTT, rounded up: 100 ms gives 112.5, so 113.
        long lossDelay = Math.max(GRANULARITY_MS,
                (long) Math.ceil(9.0 / 8.0 * Math.max(rtt.latestRtt(), rtt.smoothedRtt())));
        long lostSendTime = nowMs - lossDelay;
        long lostBytes = 0;
        long largestLostSentMs = Long.MIN_VALUE;
        List<List<Frame>> lost = new ArrayList<>();
        // Only packets at or below the largest acknowledged can be lost; the iterator removes them
        // from the map.
        Iterator<SentPacket> it = sent.get(space).headMap(largest, true).values().iterator();
        while (it.hasNext()) {
            SentPacket packet = it.next();
            if (packet.timeSentMs() <= lostSendTime || largest >= packet.packetNumber() + PACKET_THRESHOLD) {
                it.remove();
                if (packet.inFlight()) {
                    lostBytes += packet.size();
                    // The newest lost send time decides whether this loss opens a new recovery
                    // period.
                    largestLostSentMs = Math.max(largestLostSentMs, packet.timeSentMs());
                }
                List<Frame> frames = retransmittable(packet.frames());
                if (!frames.isEmpty()) {
                    lost.add(frames);
                }
            } else {
                // The earliest deadline among surviving packets becomes the space's loss timer.
                lossTime.merge(space, packet.timeSentMs() + lossDelay, Math::min);
            }
        }
        // All losses of one scan reach congestion control as a single event, before the listener
        // gets frames.
        if (lostBytes > 0) {
            congestion.onPacketsLost(lostBytes, largestLostSentMs, nowMs);
        }
        for (List<Frame> frames : lost) {
            listener.onFramesLost(space, frames);
        }
    }

    /** ACK, PADDING, PING and CONNECTION_CLOSE are never sent again by value. */
    private static List<Frame> retransmittable(List<Frame> frames) {
        List<Frame> out = new ArrayList<>();
        for (Frame frame : frames) {
            // PING only elicits an ACK, so it is dropped; a packet left with no frames is not
            // reported.
            if (frame.isAckEliciting() && !(frame instanceof Frame.Ping)) {
                out.add(frame);
            }
        }
        return out;
    }

    /**
     * Acknowledged and lost packets are already gone from the map, so any ack-eliciting entry is
     * still outstanding.
     */
    private boolean hasAckElicitingInFlight(PacketNumberSpace space) {
        for (SentPacket packet : sent.get(space).values()) {
            if (packet.ackEliciting()) {
                return true;
            }
        }
        return false;
    }

    /** RFC 9002 §6.2.1: the earliest probe timeout, or Long.MAX_VALUE; the space in ptoSpace. */
    private long ptoTime(PacketNumberSpace[] ptoSpace) {
        long earliest = Long.MAX_VALUE;
        for (PacketNumberSpace space : PacketNumberSpace.values()) {
            if (!hasAckElicitingInFlight(space)) {
                continue;
            }
            if (space == PacketNumberSpace.APPLICATION && !handshakeConfirmed) {
                continue;
            }
            // Only the application space adds max_ack_delay; the shift doubles per timeout, capped
            // at 16. Smoothed 100, variation 25, max delay 25, ptoCount 2 give (100 + 100 + 25) <<
            // 2 = 900 ms.
            long duration = rtt.probeTimeoutMs(space == PacketNumberSpace.APPLICATION ? peerMaxAckDelayMs : 0)
                    << Math.min(ptoCount, 16);
            // Counted from the space's newest ack-eliciting send; the earliest space wins and is
            // written to ptoSpace[0].
            long time = lastAckElicitingSentMs.getOrDefault(space, 0L) + duration;
            if (time < earliest) {
                earliest = time;
                ptoSpace[0] = space;
            }
        }
        return earliest;
    }

    /** The loss timer if one is set, else the probe timeout; Long.MAX_VALUE when neither. */
    public long nextTimerMs() {
        // A pending loss timer takes precedence over the probe timeout even if it is later.
        long earliestLoss = Long.MAX_VALUE;
        for (long time : lossTime.values()) {
            earliestLoss = Math.min(earliestLoss, time);
        }
        if (earliestLoss != Long.MAX_VALUE) {
            return earliestLoss;
        }
        return ptoTime(new PacketNumberSpace[1]);
    }

    /**
     * Runs whichever timer has expired. Returns the space that needs a probe packet when the
     * probe timeout fired, else null.
     */
    public PacketNumberSpace onTimeout(long nowMs) {
        boolean lossTimer = false;
        // Every space whose loss timer has passed is scanned, not just the earliest.
        for (PacketNumberSpace space : PacketNumberSpace.values()) {
            Long time = lossTime.get(space);
            if (time != null && time <= nowMs) {
                detectLostPackets(space, nowMs);
                lossTimer = true;
            }
        }
        // As in nextTimerMs, a fired or still pending loss timer suppresses the probe timeout.
        if (lossTimer || !lossTime.isEmpty()) {
            return null;
        }
        PacketNumberSpace[] space = new PacketNumberSpace[1];
        if (ptoTime(space) > nowMs) {
            return null;
        }
        // The caller must send a probe in the returned space.
        ptoCount++;
        return space[0];
    }

    /** A new path has its own round trip and capacity (RFC 9000 §9.4). */
    public void resetForPathChange() {
        // Bytes in flight and tracked packets are kept; only the estimates return to their initial
        // values.
        rtt.reset();
        congestion.reset();
    }

    /** The space's keys are gone: its packets no longer count as in flight (RFC 9002 §6.4). */
    public void discardSpace(PacketNumberSpace space) {
        // Their bytes are released without counting as a loss, so the window is not cut.
        for (SentPacket packet : sent.get(space).values()) {
            if (packet.inFlight()) {
                congestion.onPacketDiscarded(packet.size());
            }
        }
        sent.get(space).clear();
        lossTime.remove(space);
        lastAckElicitingSentMs.remove(space);
        ptoCount = 0;
    }

    /** The round-trip estimate in milliseconds (RFC 9002 §5). */
    public static final class Rtt {
        /**
         * Smoothed RTT until the first sample, with half of it as the variation.
         */
        static final long INITIAL_RTT_MS = 333;

        private long latest;
        private long smoothed;
        private long variation;
        private long min;
        private boolean sampled;

        Rtt() {
            reset();
        }

        void reset() {
            latest = 0;
            smoothed = INITIAL_RTT_MS;
            variation = INITIAL_RTT_MS / 2;
            // So the first sample always becomes the minimum.
            min = Long.MAX_VALUE;
            sampled = false;
        }

        void update(long latestMs, long ackDelayMs) {
            latest = Math.max(0, latestMs);
            min = Math.min(min, latest);
            if (!sampled) {
                sampled = true;
                smoothed = latest;
                // A first sample of 80 ms gives smoothed 80 and variation 40.
                variation = latest / 2;
                return;
            }
            // The delay is subtracted only if the result stays at or above the minimum: latest 50,
            // min 40, delay 15 keeps 50.
            long adjusted = latest >= min + ackDelayMs ? latest - ackDelayMs : latest;
            // Uses the old smoothed value, so it must come before smoothed changes; both truncate
            // to whole milliseconds.
            variation = (3 * variation + Math.abs(smoothed - adjusted)) / 4;
            smoothed = (7 * smoothed + adjusted) / 8;
        }

        public long latestRtt() {
            return latest;
        }

        public long smoothedRtt() {
            return smoothed;
        }

        /** smoothed_rtt + max(4 * rttvar, granularity) + the given max_ack_delay. */
        public long probeTimeoutMs(long maxAckDelayMs) {
            return smoothed + Math.max(4 * variation, GRANULARITY_MS) + maxAckDelayMs;
        }
    }

    /** NewReno congestion control (RFC 9002 §7, Appendix B). */
    public static final class Congestion {
        private final int maxDatagramSize;
        private long window;
        private long bytesInFlight;
        private long slowStartThreshold;
        /**
         * Long.MIN_VALUE means no recovery yet, so the first loss always starts one.
         */
        private long recoveryStartMs;

        public Congestion(int maxDatagramSize) {
            this.maxDatagramSize = maxDatagramSize;
            reset();
        }

        void reset() {
            // A 1200-byte datagram gives min(12000, 14720) = 12000; bytes in flight are left as
            // they are.
            window = Math.min(10L * maxDatagramSize, Math.max(14720L, 2L * maxDatagramSize));
            slowStartThreshold = Long.MAX_VALUE;
            recoveryStartMs = Long.MIN_VALUE;
        }

        public long congestionWindow() {
            return window;
        }

        public long bytesInFlight() {
            return bytesInFlight;
        }

        public long slowStartThreshold() {
            return slowStartThreshold;
        }

        public boolean canSend(int bytes) {
            return bytesInFlight + bytes <= window;
        }

        void onPacketSent(int size) {
            bytesInFlight += size;
        }

        void onPacketAcked(int size, long timeSentMs) {
            // Clamped at zero so the count never goes negative.
            bytesInFlight = Math.max(0, bytesInFlight - size);
            if (timeSentMs <= recoveryStartMs) {
                return; // acknowledged from before the recovery period began
            }
            // Slow start adds each acknowledged byte; afterwards 1200 bytes acked with 1200-byte
            // datagrams and a 24000-byte window add 60.
            if (window < slowStartThreshold) {
                window += size;
            } else {
                window += (long) maxDatagramSize * size / window;
            }
        }

        void onPacketsLost(long bytes, long largestLostSentMs, long nowMs) {
            bytesInFlight = Math.max(0, bytesInFlight - bytes);
            if (largestLostSentMs <= recoveryStartMs) {
                return; // one reduction per round trip
            }
            recoveryStartMs = nowMs;
            // Half the window but at least two datagrams, applied at once: 12000 becomes 6000.
            slowStartThreshold = Math.max(window / 2, 2L * maxDatagramSize);
            window = slowStartThreshold;
        }

        void onPacketDiscarded(int size) {
            bytesInFlight = Math.max(0, bytesInFlight - size);
        }
    }
}
