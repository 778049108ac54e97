/*
 * Tracks one SSH key exchange as a small state machine. start moves it from IDLE to waiting for
 * KEXINIT, and beginAlgorithm loads the ordered steps of message ids that the chosen method
 * expects this side to receive. acceptAlgorithmMessage walks those steps, and after the last one
 * the state waits for NEWKEYS. It returns to IDLE only when complete sees both the peer's NEWKEYS
 * through acceptNewKeys and our own through sentNewKeys. Every method that reads or changes state
 * is synchronized, so threads can share one instance.
 */
package com.sshtools.synergy.ssh;

/**
 * Tracks the SSH key exchange phases and the algorithm messages expected in
 * each of them.
 */
final class KeyExchangeState {

    enum Phase {
        IDLE, EXPECT_KEX_INIT, EXPECT_ALGORITHM_MESSAGE, EXPECT_NEWKEYS
    }

    private Phase phase = Phase.IDLE;
    /**
     * Each row is one step, and any id in the row is accepted there; expectedIndex is the current
     * row.
     */
    private int[][] expectedMessages = new int[0][];
    private int expectedIndex;
    private boolean discardFirstPacket;
    private boolean remoteNewKeys;
    private boolean localNewKeys;

    synchronized boolean start() {
        if (phase == Phase.IDLE) {
            phase = Phase.EXPECT_KEX_INIT;
            return true;
        }
        // A repeated call while already waiting for KEXINIT still returns true, while a later
        // phase returns false.
        return phase == Phase.EXPECT_KEX_INIT;
    }

    synchronized boolean acceptKexInit() {
        return phase == Phase.IDLE || phase == Phase.EXPECT_KEX_INIT;
    }

    synchronized void beginAlgorithm(String algorithm, boolean server, boolean discardFirstPacket) {
        expectedMessages = expectedMessages(algorithm, server);
        expectedIndex = 0;
        this.discardFirstPacket = discardFirstPacket;
        remoteNewKeys = false;
        localNewKeys = false;
        phase = Phase.EXPECT_ALGORITHM_MESSAGE;
    }

    synchronized boolean acceptAlgorithmMessage(int messageId) {
        if (phase != Phase.EXPECT_ALGORITHM_MESSAGE || expectedIndex >= expectedMessages.length
                || !contains(expectedMessages[expectedIndex], messageId))
            return false;

        expectedIndex++;
        // For example, the group-exchange server rows {30,34},{32} are satisfied by 34 and then
        // 32; the index reaches 2, which equals the length, so NEWKEYS is awaited next.
        if (expectedIndex == expectedMessages.length)
            phase = Phase.EXPECT_NEWKEYS;
        return true;
    }

    synchronized boolean discardAlgorithmMessage(int messageId) {
        if (!discardFirstPacket || phase != Phase.EXPECT_ALGORITHM_MESSAGE || !isKexAlgorithmMessage(messageId))
            return false;

        // Cleared so that only one message in the 30 to 49 range is ever dropped.
        discardFirstPacket = false;
        return true;
    }

    synchronized boolean acceptNewKeys() {
        // A second NEWKEYS from the peer in the same exchange is refused.
        if (phase != Phase.EXPECT_NEWKEYS || remoteNewKeys)
            return false;
        remoteNewKeys = true;
        return true;
    }

    synchronized void sentNewKeys() {
        localNewKeys = true;
    }

    synchronized boolean complete() {
        if (remoteNewKeys && localNewKeys) {
            phase = Phase.IDLE;
            remoteNewKeys = false;
            localNewKeys = false;
            return true;
        }
        return false;
    }

    synchronized Phase phase() {
        return phase;
    }

    // Message ids 30 to 49 are reserved for the key exchange method.
    static boolean isKexAlgorithmMessage(int messageId) {
        return messageId >= 30 && messageId <= 49;
    }

    private static int[][] expectedMessages(String algorithm, boolean server) {
        // Names are matched by substring, and group-exchange is tested before rsa; any other name
        // expects a single message, 30 on the server and 31 on the client.
        if (algorithm.contains("group-exchange"))
            return server
                    ? new int[][] { new int[] { 30, 34 },
                            new int[] { 32 } }
                    : new int[][] { new int[] { 31 },
                            new int[] { 33 } };
        if (algorithm.contains("rsa"))
            return server
                    ? new int[][] { new int[] { 31 } }
                    : new int[][] { new int[] { 30 },
                            new int[] { 32 } };
        return new int[][] { new int[] { server ? 30 : 31 } };
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values)
            if (candidate == value)
                return true;
        return false;
    }
}
