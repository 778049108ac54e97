/*
 * Keeps a fixed set of counters that the server bumps as bytes, requests, sessions and trees come
 * and go, and renders them as one space-separated name=value line. Each counting method adds to
 * its own slot of an atomic array, so callers on any thread may count without locking. toString
 * reads the slots one at a time, so the line is not a single consistent snapshot of all counters
 * at one instant.
 */
package net.garnolia.server;

import java.util.concurrent.atomic.AtomicLongArray;

/** Counters of what a server has seen, for its status line. */
public final class SmbServerStats {

    /**
     * The position of each name here is its slot. Each counting method uses the index of its own
     * name, so a new counter needs a name appended here and a method that uses the next index.
     */
    private static final String[] NAMES = {
        "bytesReceived", "bytesSent", "requests", "compounded", "signed", "encrypted", "encryptedResponses",
        "errors", "signatureFailures", "protocolViolations", "smb1Negotiates", "sessionsStarted",
        "sessionsEstablished", "sessionsClosed", "authFailures", "guestLogons", "anonymousLogons",
        "treesConnected", "treesDisconnected"
    };

    /**
     * One atomic slot per name, all starting at zero and only ever added to.
     */
    private final AtomicLongArray counts = new AtomicLongArray(NAMES.length);

    public void bytesReceived(long n) {
        counts.addAndGet(0, n);
    }

    public void bytesSent(long n) {
        counts.addAndGet(1, n);
    }

    public void requestHandled() {
        counts.incrementAndGet(2);
    }

    public void compoundedRequest() {
        counts.incrementAndGet(3);
    }

    public void requestSigned() {
        counts.incrementAndGet(4);
    }

    public void requestEncrypted() {
        counts.incrementAndGet(5);
    }

    public void responseEncrypted() {
        counts.incrementAndGet(6);
    }

    public void errorReturned() {
        counts.incrementAndGet(7);
    }

    public void signatureFailed() {
        counts.incrementAndGet(8);
    }

    public void protocolViolation() {
        counts.incrementAndGet(9);
    }

    public void smb1Negotiate() {
        counts.incrementAndGet(10);
    }

    public void sessionStarted() {
        counts.incrementAndGet(11);
    }

    public void sessionEstablished() {
        counts.incrementAndGet(12);
    }

    public void sessionClosed() {
        counts.incrementAndGet(13);
    }

    public void authFailed() {
        counts.incrementAndGet(14);
    }

    public void guestLogon() {
        counts.incrementAndGet(15);
    }

    public void anonymousLogon() {
        counts.incrementAndGet(16);
    }

    public void treeConnected() {
        counts.incrementAndGet(17);
    }

    public void treeDisconnected() {
        counts.incrementAndGet(18);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            // A space goes before every pair but the first, giving for example "bytesReceived=0
            // bytesSent=0 ..." with no leading or trailing space.
            sb.append(i == 0 ? "" : " ").append(NAMES[i]).append('=').append(counts.get(i));
        }
        return sb.toString();
    }
}
