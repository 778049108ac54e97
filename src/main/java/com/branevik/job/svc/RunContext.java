package com.branevik.job.svc;

/**
 * The run a thread is working for, kept per thread. An empty string means
 * none.
 */
public final class RunContext {

    /**
     * Holds the run guid as a String. Nothing set means no run.
     */
    static final ThreadLocal holder = new ThreadLocal();

    static public String get() {
        Object o = RunContext.holder.get();
        return (o == null ? "" : (String) o);
    }

    /**
     * Null or "" removes the binding rather than storing an empty value. The previous value is
     * returned for restore.
     */
    static public String bind(final String guid) {
        final String prev = RunContext.get();
        if (guid != null && !guid.equals(""))
            RunContext.holder.set(guid);
        else RunContext.holder.remove();
        return prev;
    }

    static public void restore(final String prev) {
        // A previous "" removes the binding again.
        RunContext.bind(prev);
    }

    /**
     * A runnable that runs the wrapped one bound to the caller's run, and
     * restores whatever the running thread had before. Returned unwrapped
     * when there is no run bound or nothing to wrap.
     */
    static public Runnable wrap(final Runnable work) {
        final String guid = RunContext.get();
        // The guid is captured when wrap is called, not when the runnable runs.
        if (guid.equals("") || work == null) return work;
        return () -> {
            final String prev = RunContext.bind(guid);
            try {
                work.run();
            } finally {
                RunContext.restore(prev);
            }
        };
    }

    private RunContext() { }
}
