package com.branevik.utils.activity;

/**
 * A consumer that observes every event and keeps a durable state. The store restores the
 * listener state from a snapshot written at each flush and replays the journal range written
 * after the snapshot's watermark.
 */
public interface FlushListener {

    /** Short unique name - part of the state file name on disk. */
    String name();

    /** Once per event on the writer thread - should not block. */
    void event(ActivityEvent e);

    /** Serialize the durable state - the store writes it atomically into its state directory. */
    byte[] state();

    /** Restore the state from a snapshot written by {@link #state()}. */
    void restore(byte[] data);

    /** Whether the journal should be replayed for this state on restart - yes by default. */
    default boolean wantsRecovery() {
        // Returning false keeps the listener out of the journal replay and out of the replay
        // start; it still receives live events and has its state written at each flush.
        return true;
    }
}
