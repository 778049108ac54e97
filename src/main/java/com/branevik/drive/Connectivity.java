/*
 * Tracks one shared offline flag for the whole drive. `call` refuses to run work while the flag is
 * set, and flips the flag on when the wrapped work throws `OfflineException`. `probe` runs even
 * while offline and clears the flag when the work succeeds. It then runs the `on_online` callback
 * outside the lock. Any other `IOException` passes through both methods without changing the
 * state.
 */
package com.branevik.drive;

import java.io.IOException;

/**
 * Tracks whether the server is reachable.
 */
public class Connectivity {
    final DriveLog log;
    volatile boolean offline = false;
    volatile long offline_since = 0;
    volatile String reason = "";

    public interface Call<T> {
        T run() throws IOException;
    }

    public Connectivity(DriveLog log) {
        this.log = log;
    }

    public boolean offline() {
        return offline;
    }

    public String reason() {
        return reason;
    }

    /**
     * Throws straight away without running c while offline. Only an `OfflineException` from c
     * marks the connection offline; other exceptions propagate unchanged.
     */
    public <T> T call(Call<T> c) throws IOException {
        if (offline) {
            throw new OfflineException("Offline: " + reason);
        }
        try {
            return c.run();
        } catch (OfflineException e) {
            goOffline(e.getMessage());
            throw e;
        }
    }

    /**
     * Unlike `call`, this ignores the current flag and always runs c, so a successful result is
     * the way back online.
     */
    public <T> T probe(Call<T> c) throws IOException {
        try {
            T r = c.run();
            goOnline();
            return r;
        } catch (OfflineException e) {
            goOffline(e.getMessage());
            throw e;
        }
    }

    public void goOffline(String why) {
        synchronized (this) {
            // A repeated failure keeps the first reason and timestamp and does not log again.
            if (offline) {
                return;
            }
            offline = true;
            offline_since = System.currentTimeMillis();
            reason = why == null ? "" : why;
        }
        log.warn("Server unreachable, working offline: " + why);
    }

    public void goOnline() {
        Runnable r = null;
        synchronized (this) {
            if (!offline) {
                return;
            }
            offline = false;
            reason = "";
            // The callback is read under the lock but run after leaving it, so it never executes
            // while this monitor is held.
            r = on_online;
        }
        log.info("Server reachable again, back online.");
        if (r != null) {
            r.run();
        }
    }

    /**
     * Set by `Drive.connect` after construction; while it is null, going online only logs.
     */
    Runnable on_online = null;
}
