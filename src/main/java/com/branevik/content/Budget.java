package com.branevik.content;

/** Caps the bytes decoded while extracting from one file at {@link #bytes}.
 *  Decoders running on the same thread inside an open budget share one
 *  allowance, however deep they nest. */
final class Budget {

    /** The configured total. */
    static long bytes = 256L * 1024L * 1024L;

    /** The budget currently open on this thread, if any. */
    private static final ThreadLocal<Budget> OPEN = new ThreadLocal<>();

    /**
     * Read once when the budget is created, so later changes to bytes only affect budgets opened
     * afterwards.
     */
    final long max;
    private long used;
    private int opened;

    private Budget(long max) {
        this.max = max;
    }

    /** Opens the thread's budget, or joins the one already open. Every call
     *  must be matched by a {@link #close()}. */
    static Budget open() {
        Budget b = OPEN.get();
        if (b == null) {
            b = new Budget(bytes);
            OPEN.set(b);
        }
        // Counts nested opens: open, open, close leaves opened at 1, and the budget stays shared
        // until the last close.
        b.opened++;
        return b;
    }

    /** Leaves the budget. Only the outermost close lets it go. */
    void close() {
        // A budget closed again after this thread has opened a newer one leaves the newer one in
        // place.
        if (--opened <= 0 && OPEN.get() == this) {
            OPEN.remove();
        }
    }

    /** The budget a decoder running now should spend, or a private one when it
     *  is called outside an extraction job so it can be used on its own. */
    static Budget current() {
        Budget b = OPEN.get();
        // Not stored in OPEN, so nothing else shares it and it needs no close.
        return b != null ? b : new Budget(bytes);
    }

    /** Spends {@code n} bytes, returning true while the total is still within
     *  the limit. */
    boolean take(long n) {
        // Zero or negative amounts charge nothing, and used never decreases, so once over max the
        // budget stays spent.
        if (n > 0) used += n;
        return used <= max;
    }

    /** Whether the allowance is gone. */
    boolean spent() {
        return used > max;
    }

    /** The reason a report gives when this runs out. */
    String why() {
        return "more than " + max + " bytes decoded from one file";
    }
}
