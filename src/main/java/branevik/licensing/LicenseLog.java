package branevik.licensing;

import branevik.handlers.Log;

import java.util.function.BiConsumer;

/**
 * Every licensing log line goes through here. A bound sink takes the lines;
 * otherwise they go to {@code branevik.handlers.Log}, or to standard output when
 * that fails.
 */
public final class LicenseLog {

    public static final String TAG = "LICENSE";

    /** Optional receiver of level and text. */
    static volatile BiConsumer<Integer, String> sink = null;

    private LicenseLog() {}

    /**
     * Null unbinds the sink and restores the Log path.
     */
    public static void sink(BiConsumer<Integer, String> s) { sink = s; }

    /**
     * @param lvl a {@code Log} level.
     */
    public static void log(int lvl, String s) {
        BiConsumer<Integer, String> k = sink;
        // A bound sink takes the line instead of Log, not as well as it.
        if (k != null) { k.accept(Integer.valueOf(lvl), s); return; }
        // Catching Throwable means logging never throws, even when Log itself cannot be loaded.
        try { Log.log(TAG, lvl, TAG + ": " + s); } catch (Throwable t) { System.out.println(TAG + ": " + s); }
    }
}
