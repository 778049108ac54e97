/*
 * Enforces resource limits for parsing one MIME message: nesting depth, part count, decoded bytes,
 * header size and a wall-clock deadline. An instance holds the deadline and running totals.
 * enterPart and countParts count parts. guard wraps body streams so that each read checks the
 * clock and adds its bytes to the totals. checkHeaders is static and needs no instance. Every
 * breach throws LimitExceeded, an IOException, so it passes through the stream-reading callers.
 */
package com.branevik.content;

/** Shared parser resource limits and deadlines. */
final class MimeLimits {
    static final int MAX_DEPTH = 20;
    static final int MAX_PARTS = 200;
    /**
     * 50 << 20 = 52,428,800 bytes; the long literal keeps the shift out of int arithmetic.
     */
    static final long MAX_DECODED_BYTES = 50L << 20;
    static final int MAX_HEADER_BYTES = 256 << 10;
    static final java.time.Duration DEADLINE = java.time.Duration.ofSeconds(30);

    static final class LimitExceeded extends java.io.IOException {
        private static final long serialVersionUID = 1L;
        LimitExceeded(String msg) {
            super(msg);
        }
    }

    private final long deadlineNanos;
    private int parts;
    private long decoded;
    private final Budget budget = Budget.current();

    MimeLimits(java.time.Duration deadline) {
        // The clock starts at construction, so one instance should cover exactly one parse.
        deadlineNanos = System.nanoTime() + deadline.toNanos();
    }

    static void checkHeaders(byte[] raw) throws LimitExceeded {
        // If no blank line appears in the first 262,148 bytes and the input is longer than 262,144
        // bytes, this throws; shorter input without a blank line passes.
        int end = Math.min(raw.length, MAX_HEADER_BYTES + 4);
        for (int i = 0; i + 1 < end; i++) {
            if (raw[i] == '\n'
                    && (raw[i + 1] == '\n' || (raw[i + 1] == '\r' && i + 2 < raw.length && raw[i + 2] == '\n')))
                return;
        }
        if (raw.length > MAX_HEADER_BYTES)
            throw new LimitExceeded("headers over " + MAX_HEADER_BYTES + " bytes");
    }

    void enterPart(int depth) throws LimitExceeded {
        checkTime();
        if (depth > MAX_DEPTH)
            throw new LimitExceeded("MIME depth over " + MAX_DEPTH);
        // Pre-increment means the 201st call throws.
        if (++parts > MAX_PARTS)
            throw new LimitExceeded("more than " + MAX_PARTS + " MIME parts");
    }

    /**
     * Pre-scans the body for lines starting with "--boundary", closing delimiter included, and
     * fails early if they would push past MAX_PARTS; parts itself is not updated. matched is -1
     * once a line can no longer match, until the next newline.
     */
    void countParts(java.io.InputStream raw, String boundary) throws java.io.IOException {
        byte[] marker = ("--" + boundary).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] buf = new byte[64 << 10];
        int matched = 0;
        int found = 0;
        for (int n; (n = raw.read(buf)) > 0;) {
            checkTime();
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                if (b == '\n') {
                    matched = 0;
                    continue;
                }
                if (matched < 0) continue;
                if (b == marker[matched]) {
                    if (++matched == marker.length) {
                        matched = -1;
                        found++;
                        if (parts + found > MAX_PARTS)
                            throw new LimitExceeded("more than " + MAX_PARTS + " MIME parts");
                    }
                } else {
                    matched = -1;
                }
            }
        }
    }

    void checkTime() throws LimitExceeded {
        // Comparing the difference stays correct even if nanoTime wraps.
        if (System.nanoTime() - deadlineNanos > 0)
            throw new LimitExceeded("parse took longer than " + DEADLINE.toSeconds() + " s");
    }

    /**
     * decoded accumulates across every stream this instance guards; the Budget is charged only
     * after the local cap passes.
     */
    private void count(long n) throws LimitExceeded {
        decoded += n;
        if (decoded > MAX_DECODED_BYTES)
            throw new LimitExceeded("more than " + MAX_DECODED_BYTES + " decoded bytes");
        if (!budget.take(n)) throw new LimitExceeded(budget.why());
    }

    java.io.InputStream guard(java.io.InputStream in) {
        return new java.io.FilterInputStream(in) {
            @Override
            public int read() throws java.io.IOException {
                checkTime();
                int b = super.read();
                // End-of-stream (-1) is not charged.
                if (b >= 0) count(1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws java.io.IOException {
                checkTime();
                int n = super.read(buf, off, len);
                if (n > 0) count(n);
                return n;
            }
        };
    }

}
