package net.velledex.util;

import java.util.Locale;

/**
 * The library's log: one level and one sink for the whole process. Each line is tagged with the
 * class that wrote it, so a sink can tell the server's lines from the client's.
 */
public final class NfsLog {

    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR, OFF }

    /** Which half of the library a line came from. */
    public enum Side { SERVER, CLIENT }

    /** Where lines go. */
    @FunctionalInterface
    public interface Sink {
        void accept(Level level, String source, String message);
    }

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static volatile Level level = Level.WARN;
    private static volatile Sink sink = (l, source, message) -> System.err.println("[nfs4 " + l + "] " + message);

    private NfsLog() {
    }

    public static Level level() {
        return level;
    }

    public static void setLevel(Level l) {
        level = l;
    }

    public static void setSourceSink(Sink s) {
        sink = s;
    }

    /** A level by name, in any case, or {@code fallback} when the name is none. */
    public static Level parseLevel(String name, Level fallback) {
        try {
            return Level.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The client package and the RPC client's classes are the client; everything else is the server. */
    public static Side sideOf(String source) {
        return source != null && (source.startsWith("net.velledex.client.") || source.startsWith("net.velledex.rpc.RpcClient")
                || source.startsWith("net.velledex.rpc.gss.GssClientAuth")) ? Side.CLIENT : Side.SERVER;
    }

    private static boolean enabled(Level l) {
        return l.ordinal() >= level.ordinal() && l != Level.OFF;
    }

    public static void trace(String format, Object... args) {
        log(Level.TRACE, null, format, args);
    }

    public static void debug(String format, Object... args) {
        log(Level.DEBUG, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Level.WARN, null, format, args);
    }

    public static void error(Throwable t, String format, Object... args) {
        log(Level.ERROR, t, format, args);
    }

    private static void log(Level l, Throwable t, String format, Object... args) {
        if (!enabled(l)) {
            return;
        }
        String source = WALKER.walk(s -> s.map(f -> f.getDeclaringClass().getName())
                .filter(n -> !n.equals(NfsLog.class.getName())).findFirst().orElse(""));
        String message = args.length == 0 ? format : String.format(Locale.ROOT, format, args);
        if (t != null) {
            message = message + ": " + t;
        }
        try {
            sink.accept(l, source, message);
        } catch (RuntimeException e) {
            // a failing sink must not fail the protocol
        }
    }
}
