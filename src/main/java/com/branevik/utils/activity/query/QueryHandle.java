package com.branevik.utils.activity.query;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One running query: its progress, its state, and a way to wait for its result.
 */
public final class QueryHandle implements LiveDataset.Context {
    public final Query query;
    /** Optional consumer told when the query ends; may be null. */
    final ResultSink sink;
    /** An object the caller attached to the query, handed back by {@link #attachment()}. */
    final Object attachment;
    /** Set by {@link #cancel()}, never unset. */
    volatile boolean cancelled = false;
    final AtomicLong done = new AtomicLong(), total = new AtomicLong(), rows = new AtomicLong();
    final AtomicLong damaged = new AtomicLong();
    volatile QueryResult result;
    volatile Throwable error;
    final CountDownLatch latch = new CountDownLatch(1);
    final long started = System.currentTimeMillis();

    /** The wall-clock instant the query gives up at. */
    volatile long deadline = Long.MAX_VALUE;
    /** Its {@code timeout}, 0 when unset. */
    long timeoutMs = 0;

    /** Submit order in its queue. */
    long seq = 0;
    /** A query whose cancellation this one follows, or null. */
    QueryHandle parent = null;

    /** When a worker started running it, 0 while still queued. */
    volatile long ranAt = 0;
    /** When {@link #cancel} was first called, 0 if never. */
    volatile long cancelledAt = 0;
    /** The thread running it now, so its stack can be shown. */
    volatile Thread thread = null;

    /** Set by whoever takes the query from the queue; at most one wins. */
    final java.util.concurrent.atomic.AtomicBoolean claimed = new java.util.concurrent.atomic.AtomicBoolean(false);
    /** Pulls the query out of its queue; run by {@link #cancel()}. */
    volatile Runnable dequeue = null;

    QueryHandle(Query q, ResultSink sink, Object attachment) { this.query = q; this.sink = sink; this.attachment = attachment; }

    /** Marks the query cancelled and pulls it out of its queue, if it is still queued. */
    public void cancel() {
        // Only the first cancel time is kept.
        if (cancelledAt == 0) cancelledAt = System.currentTimeMillis();
        cancelled = true;
        // Read once into a local, so the null check and the run see the same value.
        var d = dequeue;
        if (d != null) d.run();
    }
    /** Its own cancel time, or else its parent's. */
    public long cancelledAt() { var t = cancelledAt; return t == 0 && parent != null ? parent.cancelledAt() : t; }
    public long seq() { return seq; }
    public long timeoutMs() { return timeoutMs; }
    /** Where it stands now, or empty if no thread runs it. */
    public StackTraceElement[] stack() { var t = thread; return t == null ? new StackTraceElement[0] : t.getStackTrace(); }
    public String threadName() { var t = thread; return t == null ? "" : t.getName(); }
    /**
     * A cancelled parent cancels this query too, through any depth of parents.
     */
    @Override public boolean cancelled() { return cancelled || (parent != null && parent.cancelled()); }
    /** When a worker started running it, 0 while still queued. */
    public long ranAt() { return ranAt; }
    /** {@link LiveDataset.Context}: the engine reports its scan position here. */
    @Override public void progress(long d, long t) { done.set(d); total.set(t); }
    /** The attached object, or null. */
    @Override public Object attachment() { return attachment; }
    /**
     * Returned in the order done, total, rows.
     */
    public long[] progress() { return new long[] { done.get(), total.get(), rows.get() }; }
    public boolean isDone() { return latch.getCount() == 0; }
    public long startedAt() { return started; }
    public QueryResult result() { return result; }
    public Throwable error() { return error; }

    /** Blocks until the query finishes, or throws if it does not within {@code ms}. */
    public QueryResult await(long ms) throws QueryException {
        // Timing out throws, but the query itself keeps running.
        try { if (!latch.await(ms, java.util.concurrent.TimeUnit.MILLISECONDS)) throw new QueryException("the query is still running"); }
        catch (InterruptedException e) { throw new QueryException("interrupted"); }
        // An error that is not a QueryException is wrapped by its text.
        if (error != null) throw error instanceof QueryException ? (QueryException) error
                : new QueryException(String.valueOf(error));
        return result;
    }

    void finish(QueryResult r, Throwable t) {
        // Both are set before the latch opens, so a caller past await sees them.
        result = r; error = t;
        latch.countDown();
        // A sink that throws is ignored, and waiters are already released.
        if (sink != null) try { if (t == null) sink.done(r); else sink.failed(t); } catch (Throwable e) { }
    }
}
