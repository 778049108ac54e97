package net.sydavik.conn;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * One network path to the peer (RFC 9000 §8.2, §9): its validation by PATH_CHALLENGE and the
 * anti-amplification allowance while it is unvalidated.
 */
final class PathState {

    /** Challenges sent before the path is given up. */
    private static final int MAX_CHALLENGES = 3;

    private final Object peerAddress;
    private boolean validated;
    private long bytesReceived;
    private long bytesSent;
    private byte[] challenge;
    private final byte[][] sentChallenges = new byte[MAX_CHALLENGES][];
    private long lastChallengeSentMs;
    private int challengesSent;
    private boolean exhausted;

    PathState(Object peerAddress, boolean validated) {
        this.peerAddress = peerAddress;
        this.validated = validated;
    }

    Object peerAddress() {
        return peerAddress;
    }

    void onBytesReceived(int bytes) {
        bytesReceived += bytes;
    }

    void onBytesSent(int bytes) {
        bytesSent += bytes;
    }

    /** Three times what arrived on an unvalidated path, less what was sent (RFC 9000 §8). */
    long sendAllowance() {
        return validated ? Long.MAX_VALUE : Math.max(0, 3 * bytesReceived - bytesSent);
    }

    void markValidated() {
        validated = true;
    }

    boolean hasOutstandingChallenge() {
        return challenge != null;
    }

    long lastChallengeSentMs() {
        return lastChallengeSentMs;
    }

    boolean isExhausted() {
        return exhausted;
    }

    /** Fresh challenge data, or null once the path has had its challenges. */
    byte[] newChallenge(SecureRandom random, long nowMs) {
        if (challengesSent >= MAX_CHALLENGES) {
            exhausted = true;
            return null;
        }
        challenge = new byte[8];
        random.nextBytes(challenge);
        sentChallenges[challengesSent] = challenge;
        challengesSent++;
        lastChallengeSentMs = nowMs;
        return challenge.clone();
    }

    /** True when the response answers this path's challenge, which validates the path. */
    boolean onPathResponse(byte[] data) {
        if (challenge == null || !matchesSentChallenge(data)) {
            return false;
        }
        challenge = null;
        validated = true;
        return true;
    }

    private boolean matchesSentChallenge(byte[] data) {
        for (byte[] sent : sentChallenges) {
            if (sent != null && Arrays.equals(sent, data)) {
                return true;
            }
        }
        return false;
    }
}
