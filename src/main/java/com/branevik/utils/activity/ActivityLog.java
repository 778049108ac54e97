/*
 * Receives engine error reports, each a level with a message or a throwable; STDERR prints only
 * level 0 to standard error, and NONE discards everything.
 */
package com.branevik.utils.activity;

/**
 * Where the engine reports substrate errors.
 */
public interface ActivityLog {
    void log(int level, String message);
    void log(int level, Throwable t);

    /** Default sink: stderr for level 0, silence otherwise. */
    ActivityLog STDERR = new ActivityLog() {
        @Override public void log(int level, String message) {
            if (level == 0) System.err.println(message);
        }
        @Override public void log(int level, Throwable t) {
            // Prints the stack trace to standard error; any other level is ignored, as for
            // messages.
            if (level == 0) t.printStackTrace();
        }
    };

    ActivityLog NONE = new ActivityLog() {
        @Override public void log(int level, String message) { }
        @Override public void log(int level, Throwable t) { }
    };
}
