package net.garnolia.client.util;

import java.text.MessageFormat;

import net.garnolia.client.debug.SmbDebug;
import net.garnolia.client.debug.SmbTrace;

/**
 * A logging facade. Each class obtains one via {@link #of(Class)}.
 *
 * <p>Debug, info, warn and error records go to the underlying {@link System.Logger}. Every record,
 * trace included, is also forwarded to the current {@link SmbTrace} (or the unbound trace outside
 * any tx) when that trace has logging enabled.
 *
 * <p>Use {@link #traceEnabled()} to guard building <em>expensive</em> values (hex dumps,
 * formatting) so that suppressed trace work is free.
 */
public final class SmbLog {

    private final System.Logger log;
    private final String shortName;

    private SmbLog(String name) {
        this.log = System.getLogger(name);
        int dot = name.lastIndexOf('.');
        // Keeps the text after the last dot, so a nested class stays "Outer$Inner".
        this.shortName = dot >= 0 ? name.substring(dot + 1) : name;
    }

    public static SmbLog of(Class<?> cls) {
        return new SmbLog(cls.getName());
    }

    /** Whether tracing is on for the active tx, or globally outside any tx. */
    public static boolean traceEnabled() {
        SmbTrace t = SmbTrace.current();
        return t != null ? t.log() : SmbDebug.global().log();
    }

    // Trace records go only to the trace log, never to the System.Logger.
    public void trace(String fmt, Object... args) {
        // Trace records never reach the System.Logger.
        board("trace", fmt, args);
    }

    // Replace Number args with their String.valueOf text; other args pass through untouched.
    private static Object[] plain(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] out = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number) {
                if (out == null) {
                    // The array is cloned only when a Number is found, so the caller's array is
                    // never changed.
                    out = args.clone();
                }
                // MessageFormat formats numbers with locale grouping, e.g. 1234567 as "1,234,567";
                // String.valueOf keeps "1234567".
                out[i] = String.valueOf(args[i]);
            }
        }
        return out != null ? out : args;
    }

    public void debug(String fmt, Object... args) {
        log.log(System.Logger.Level.DEBUG, fmt, plain(args));
        // The raw args are passed on because format() applies plain() itself.
        board("debug", fmt, args);
    }

    public void info(String fmt, Object... args) {
        log.log(System.Logger.Level.INFO, fmt, plain(args));
        board("info", fmt, args);
    }

    public void warn(String fmt, Object... args) {
        log.log(System.Logger.Level.WARNING, fmt, plain(args));
        board("warn", fmt, args);
    }

    /** Warn with a throwable; the trace log gets the message and the throwable's text. */
    public void warn(String msg, Throwable t) {
        log.log(System.Logger.Level.WARNING, msg, t);
        // Null args make format() return the text unchanged, so braces in the message or exception
        // text are not read as a pattern.
        board("warn", msg + ": " + t, (Object[]) null);
    }

    /** Error with a throwable; the trace log gets the message and the throwable's text. */
    public void error(String msg, Throwable t) {
        log.log(System.Logger.Level.ERROR, msg, t);
        board("error", msg + ": " + t, (Object[]) null);
    }

    // Forward to the current trace, or the unbound one outside any tx, if its log is enabled.
    private void board(String level, String fmt, Object... args) {
        SmbTrace t = SmbTrace.current();
        if (t == null) {
            t = SmbTrace.unbound();
        }
        if (!t.log()) {
            return;
        }
        // Formatting only runs when the trace log is enabled.
        t.log(level + " " + shortName + ": " + format(fmt, args));
    }

    // java.text.MessageFormat pattern; a malformed pattern is returned as is.
    private static String format(String fmt, Object[] args) {
        // With no args, MessageFormat is skipped, so quotes and braces come out literally.
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return MessageFormat.format(fmt, plain(args));
        } catch (IllegalArgumentException ignore) {
            return fmt;
        }
    }
}
