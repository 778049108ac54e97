/*
 * Token bucket recomputed from the window and RTT passed to each call. availableBytes refills for
 * elapsed time and reports sendable bytes; onPacketSent spends them.
 */
package net.sydavik.recovery;

/**
 * Spreads sends over the round trip (RFC 9002 §7.7): a token bucket refilled at 1.25 times the
 * congestion window per smoothed RTT, holding at most ten datagrams.
 */
public final class Pacer {

    private final int maxDatagramSize;
    private double tokens;
    private long lastRefillMs = -1;

    public Pacer(int maxDatagramSize) {
        this.maxDatagramSize = maxDatagramSize;
    }

    private long burst(long congestionWindow) {
        return Math.max(2L * maxDatagramSize, Math.min(10L * maxDatagramSize, congestionWindow));
    }

    /** Bytes per millisecond. */
    private static double rate(long congestionWindow, LossDetection.Rtt rtt) {
        // A 12000-byte window over 100 ms gives 150 bytes per ms.
        return 1.25 * congestionWindow / Math.max(1, rtt.smoothedRtt());
    }

    public long availableBytes(long nowMs, long congestionWindow, LossDetection.Rtt rtt) {
        long burst = burst(congestionWindow);
        if (lastRefillMs < 0) {
            tokens = burst;
        } else if (nowMs > lastRefillMs) {
            tokens = Math.min(burst, tokens + rate(congestionWindow, rtt) * (nowMs - lastRefillMs));
        }
        lastRefillMs = Math.max(lastRefillMs, nowMs);
        return (long) Math.max(0, tokens);
    }

    public void onPacketSent(int size) {
        // A send may overdraw by at most one datagram, repaid by later refills.
        tokens = Math.max(-maxDatagramSize, tokens - size);
    }

    public long millisUntilNextSend(long congestionWindow, LossDetection.Rtt rtt) {
        if (tokens >= maxDatagramSize) {
            return 0;
        }
        // With 0 tokens, 1200-byte datagrams and 150 bytes per ms: ceil(1200 / 150) = 8 ms.
        return (long) Math.ceil((maxDatagramSize - tokens) / rate(congestionWindow, rtt));
    }
}
