/*
 * Logging base class: subclasses implement only `write`, and the level helpers pass it a level
 * tag. `NONE` discards every message, and `CONSOLE` prints date|level|message lines to standard
 * output.
 */
package com.branevik.drive;

import java.util.Date;

/**
 * Tiny logging facade.
 */
public abstract class DriveLog {
    public static final DriveLog NONE = new DriveLog() {
        public void write(String level, String message) {
        }
    };

    public static final DriveLog CONSOLE = new DriveLog() {
        public void write(String level, String message) {
            System.out.println(new Date() + "|" + level + "|" + message);
        }
    };

    /**
     * Off by default, so debug messages are dropped before `write`; since `NONE` and `CONSOLE` are
     * shared instances, setting it on one affects every user of that instance.
     */
    public boolean debug = false;

    public abstract void write(String level, String message);

    public void info(String message) {
        write("INFO", message);
    }

    public void warn(String message) {
        write("WARN", message);
    }

    public void error(String message, Throwable t) {
        // The throwable's `toString` is appended after ": ", and nothing is appended when it is
        // null.
        write("ERROR", message + (t == null ? "" : ": " + t));
    }

    public void debug(String message) {
        if (debug) {
            write("DEBUG", message);
        }
    }
}
