package net.garnolia.client.debug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import net.garnolia.client.util.Hex;

/**
 * Debug tracing for a single SMB connection.
 * <p>
 * A trace has an id ({@code c1}, {@code c2}, ... for clients, {@code s1}, ... for servers), the
 * host it talks to, and the {@link SmbDebug} channel it publishes on in addition to the global
 * board. It writes text lines (log, Kerberos, packet dumps) and feeds packet captures.
 * <ul>
 *   <li>{@code try (SmbTrace.Scope ignored = trace.bind()) {...}} - make the trace current on
 *       this thread</li>
 *   <li>{@code trace.packet(true, message, off, len, operation, encrypted)} - dump one SMB2
 *       message</li>
 *   <li>{@code trace.log("anything")} - write a log line</li>
 * </ul>
 */
public final class SmbTrace {

    /** Event kinds. */
    static final int LOG = 0, PACKETS = 1, KERBEROS = 2;

    /** Largest hex dump written per message. */
    private static final int MAX_DUMP = 4096;

    private static final AtomicInteger CLIENT_IDS = new AtomicInteger();
    private static final AtomicInteger SERVER_IDS = new AtomicInteger();
    /** Kerberos exchanges get their own count, used for their client ports. */
    private static final AtomicInteger KDC_IDS = new AtomicInteger();

    /** Trace bound to this thread, null when none is. */
    private static final ThreadLocal<SmbTrace> CURRENT = new ThreadLocal<>();

    private final String id;
    private final int number;
    private final boolean server;
    private final String host;
    private final int port;
    /** The channel to publish on besides the global board; null when that is the global board only. */
    private final SmbDebug channel;

    private volatile InetSocketAddress local;
    private volatile InetSocketAddress remote;

    private SmbTrace(SmbDebug channel, boolean server, String host, int port) {
        // Clients and servers count separately, so c1 and s1 can exist together.
        this.number = (server ? SERVER_IDS : CLIENT_IDS).incrementAndGet();
        this.id = (server ? "s" : "c") + number;
        this.server = server;
        this.host = host == null ? "" : host;
        this.port = port;
        // A channel that is the global board is kept as null, so lines and captures reach the
        // global board once, not twice.
        this.channel = channel == SmbDebug.global() ? null : channel;
    }

    /** A trace on {@code channel} for one side of a connection to {@code host:port}. */
    public static SmbTrace open(SmbDebug channel, boolean server, String host, int port) {
        return new SmbTrace(channel, server, host, port);
    }

    /** A trace with no channel of its own; it publishes on the global board only. */
    public static SmbTrace detached(String what) {
        return new SmbTrace(null, false, what, 0);
    }

    /** The shared placeholder trace with the fixed id {@code "-"}. */
    private static final SmbTrace UNBOUND = new SmbTrace(null, false, "-", 0, "-");

    public static SmbTrace unbound() {
        return UNBOUND;
    }

    /**
     * This constructor takes no counter value. UNBOUND therefore has number 0 and consumes no
     * client id, and its host is used as given.
     */
    private SmbTrace(SmbDebug channel, boolean server, String host, int port, String fixedId) {
        this.number = 0;
        this.id = fixedId;
        this.server = server;
        this.host = host;
        this.port = port;
        this.channel = channel;
    }

    public String id() {
        return id;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public boolean isServer() {
        return server;
    }

    /** Record the local and remote ends for captures; without them synthetic addresses are used. */
    public void addresses(InetSocketAddress localEnd, InetSocketAddress remoteEnd) {
        this.local = localEnd;
        this.remote = remoteEnd;
    }

    /** The client end: the recorded one, or a synthetic client address. */
    InetSocketAddress clientAddress() {
        // On a server trace the remote end is the client; on a client trace it is the local end.
        InetSocketAddress a = server ? remote : local;
        // An unresolved recorded address counts as missing and falls back to the synthetic one,
        // built from this trace's number.
        return (a != null && a.getAddress() != null) ? a : Pcapng.synthetic(false, number);
    }

    /** The server end on port 445: the recorded address, or a synthetic server address. */
    InetSocketAddress serverAddress() {
        InetSocketAddress a = server ? local : remote;
        InetAddress ip = (a != null && a.getAddress() != null)
                ? a.getAddress() : Pcapng.synthetic(true, number).getAddress();
        // The server end always shows port 445, whatever port was recorded.
        return new InetSocketAddress(ip, 445);
    }

    // --------------------------------------------------------------------- bound scope

    /** Bind this trace to the current thread until the returned scope is closed. */
    public Scope bind() {
        // The previous binding is kept so a nested bind restores the outer trace when its scope
        // closes.
        SmbTrace previous = CURRENT.get();
        CURRENT.set(this);
        return new Scope(previous);
    }

    /** The trace bound to the current thread, or null. */
    public static SmbTrace current() {
        return CURRENT.get();
    }

    /** Restores the binding that was there before, scopes nest and unbind in order. */
    public static final class Scope implements AutoCloseable {
        private final SmbTrace previous;

        private Scope(SmbTrace previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Scopes must close in reverse order of binding. Each one restores exactly the trace
            // it saw, and removing the entry leaves no thread-local value on pooled threads.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    // --------------------------------------------------------------------- gating

    private boolean on(int kind) {
        SmbDebug c = channel;
        return (c != null && c.wants(this, kind)) || SmbDebug.global().wants(this, kind);
    }

    public boolean packets() {
        return on(PACKETS);
    }

    public boolean log() {
        return on(LOG);
    }

    public boolean kerberos() {
        return on(KERBEROS);
    }

    // --------------------------------------------------------------------- packets

    /**
     * Dump one SMB2 message, masked for the log. When the board is capturing, the same masked
     * bytes go to the capture together with the original length.
     *
     * @param outbound true when this side sends the message
     * @param operation what ran, shown alongside the message
     * @param encrypted the wire frame was encrypted and this shows the decrypted message
     */
    public void packet(boolean outbound, byte[] pdu, int off, int len,
                       String operation, boolean encrypted) {
        // Any failure is reported and swallowed so tracing cannot fail the SMB exchange.
        try {
            SmbDebug c = channel;
            boolean toChannel = c != null && c.wants(this, PACKETS);
            boolean toGlobal = SmbDebug.global().wants(this, PACKETS);
            if (!toChannel && !toGlobal) {
                return;
            }
            // each board masks by its own data byte setting; one result is shared when they agree
            SmbDebugMask.Result viaChannel = toChannel ? SmbDebugMask.message(pdu, off, len, c.dataBytes()) : null;
            SmbDebugMask.Result viaGlobal = null;
            if (toGlobal) {
                int db = SmbDebug.global().dataBytes();
                // Masking is shared only when both boards keep the same number of data bytes.
                // Otherwise each board gets its own masked copy, so neither board sees more than
                // its setting allows.
                viaGlobal = (viaChannel != null && c.dataBytes() == db)
                        ? viaChannel : SmbDebugMask.message(pdu, off, len, db);
            }
            if (toChannel) {
                packetTo(c, outbound, viaChannel, operation, encrypted);
            }
            if (toGlobal) {
                packetTo(SmbDebug.global(), outbound, viaGlobal, operation, encrypted);
            }
        } catch (RuntimeException | Error e) {
            // tracing must never break the caller
            SmbDebug.internalError("capturing a message on " + id, e);
        }
    }

    private void packetTo(SmbDebug board, boolean outbound, SmbDebugMask.Result r,
                          String operation, boolean encrypted) {
        String summary = SmbDecode.summary(r.bytes);
        String masked = r.describe();

        // The capacity is a hint of 256 characters plus four per dumped byte, capped at MAX_DUMP:
        // a 100-byte message reserves 656.
        StringBuilder line = new StringBuilder(256 + Math.min(r.bytes.length, MAX_DUMP) * 4);
        line.append(prefix()).append(outbound ? ">> " : "<< ").append(summary);
        if (operation != null && !operation.isEmpty()) {
            line.append("  [").append(operation).append(']');
        }
        // The reported length is the message's original length, which the masked bytes need not
        // match.
        line.append("  (").append(r.originalLength).append(" bytes")
                .append(encrypted ? ", encrypted on the wire" : "")
                .append(')');
        if (!masked.isEmpty()) {
            line.append("  {").append(masked).append('}');
        }
        line.append('\n').append(Hex.dump(r.bytes, 0, r.bytes.length, MAX_DUMP));
        // drop the dump's trailing newline
        if (line.charAt(line.length() - 1) == '\n') {
            line.setLength(line.length() - 1);
        }
        board.text(line.toString());

        if (board.capturing()) {
            // outbound leaves the client unless we are the server
            boolean fromClient = server != outbound;
            // A null operation becomes empty, and trim drops the space left when nothing follows
            // it.
            String comment = id + " " + host + ":" + port + " " + (operation == null ? "" : operation)
                    + (encrypted ? " [encrypted on the wire, shown decrypted]" : "")
                    + (masked.isEmpty() ? "" : " {" + masked + "}");
            board.captureSmb(this, fromClient, r.bytes, r.originalLength, comment.trim());
        }
    }

    // --------------------------------------------------------------------- log / kerberos

    /** Write a log line where logging is on for this trace. */
    public void log(String message) {
        event(LOG, "LOG ", message);
    }

    /** {@link MessageFormat} pattern, formatted only when logging is on. */
    public void log(String fmt, Object... args) {
        // Checking first skips MessageFormat work entirely when logging is off.
        if (!log()) {
            return;
        }
        event(LOG, "LOG ", format(fmt, args));
    }

    public void kerberos(String message) {
        event(KERBEROS, "KRB ", message);
    }

    public void kerberos(String fmt, Object... args) {
        if (!kerberos()) {
            return;
        }
        event(KERBEROS, "KRB ", format(fmt, args));
    }

    /** Writes to the channel and the global board, building the line once if both want it. */
    private void event(int kind, String tag, String message) {
        try {
            SmbDebug c = channel;
            String line = null;
            if (c != null && c.wants(this, kind)) {
                // The line is built at most once and only when some board wants it, so both boards
                // get the same time stamp.
                line = prefix() + tag + message;
                c.text(line);
            }
            if (SmbDebug.global().wants(this, kind)) {
                if (line == null) {
                    line = prefix() + tag + message;
                }
                SmbDebug.global().text(line);
            }
        } catch (RuntimeException | Error e) {
            SmbDebug.internalError("writing a debug line on " + id, e);
        }
    }

    // --------------------------------------------------------------------- capture

    /** This trace closed: ends its capture on its channel and on the global board. */
    public void closed() {
        try {
            SmbDebug c = channel;
            if (c != null) {
                c.captureClose(this);
            }
            // The global board is closed even when the trace has its own channel, since captures
            // may exist on both.
            SmbDebug.global().captureClose(this);
        } catch (RuntimeException | Error e) {
            SmbDebug.internalError("closing the capture of " + id, e);
        }
    }

    /**
     * One exchange with a KDC, to be closed when done:
     * {@code try (SmbTrace.KdcExchange kdc = trace.kdc(kdcAddress, false)) {...}}.
     */
    public KdcExchange kdc(InetSocketAddress kdc, boolean tcp) {
        return new KdcExchange(kdc, tcp);
    }

    /** The trace of one Kerberos exchange with its own client port. */
    public final class KdcExchange implements AutoCloseable {

        private final InetSocketAddress kdc;
        private final boolean tcp;
        private final InetSocketAddress client;

        private KdcExchange(InetSocketAddress kdc, boolean tcp) {
            this.kdc = kdc;
            this.tcp = tcp;
            // the SMB client's address with a port of this exchange's own
            InetSocketAddress mine = clientAddress();
            int n = KDC_IDS.incrementAndGet();
            // Each exchange gets a port from 30000 to 49999 on the client's address: exchange 1
            // uses 30001, and exchange 20000 wraps to 30000. Ports repeat after 20000 exchanges. A
            // counter that overflows to negative gives ports from 10001 to 30000.
            client = new InetSocketAddress(mine.getAddress(), 30000 + (n % 20000));
        }

        /**
         * One Kerberos message, dumped as a KDC line and captured when the KDC address is known.
         *
         * @param toKdc true for requests, false for replies
         */
        public void message(boolean toKdc, byte[] msg, String note) {
            try {
                SmbDebug c = channel;
                boolean toChannel = c != null && c.wants(SmbTrace.this, KERBEROS);
                boolean toGlobal = SmbDebug.global().wants(SmbTrace.this, KERBEROS);
                if (!toChannel && !toGlobal) {
                    return;
                }
                // mask the message before it is logged or captured
                SmbDebugMask.Result r = SmbDebugMask.kerberos(msg, 0, msg.length);
                String summary = Krb5Read.summary(r.bytes);
                String masked = r.describe();
                // A resolved KDC shows its address string without a reverse lookup. An unresolved
                // one shows the name it was given.
                String where = (kdc.getAddress() != null ? kdc.getHostString() : kdc.getHostName())
                        + ":" + kdc.getPort() + (tcp ? " tcp" : " udp");

                StringBuilder line = new StringBuilder(prefix())
                        .append("KDC ").append(toKdc ? ">> " : "<< ").append(where).append(' ').append(summary);
                if (note != null && !note.isEmpty()) {
                    line.append("  [").append(note).append(']');
                }
                // The length is the unmasked message length, while the dump and capture use the
                // masked bytes.
                line.append("  (").append(msg.length).append(" bytes)");
                if (!masked.isEmpty()) {
                    line.append("  {").append(masked).append('}');
                }
                line.append('\n').append(Hex.dump(r.bytes, 0, r.bytes.length, MAX_DUMP));
                if (line.charAt(line.length() - 1) == '\n') {
                    line.setLength(line.length() - 1);
                }
                String text = line.toString();
                String comment = id + " Kerberos with " + where + " "
                        + (note == null ? "" : note)
                        + (masked.isEmpty() ? "" : " {" + masked + "}");
                // only a resolved KDC address is captured, shown on port 88
                if (toChannel) {
                    c.text(text);
                    // An unresolved KDC is logged but not captured, since kdc88 would have no
                    // address.
                    if (kdc.getAddress() != null) {
                        c.captureKdc(this, client, kdc88(), tcp, toKdc, r.bytes, comment.trim());
                    }
                }
                if (toGlobal) {
                    SmbDebug.global().text(text);
                    if (kdc.getAddress() != null) {
                        SmbDebug.global().captureKdc(this, client, kdc88(), tcp, toKdc, r.bytes, comment.trim());
                    }
                }
            } catch (RuntimeException | Error e) {
                SmbDebug.internalError("capturing a KDC message on " + id, e);
            }
        }

        /** The KDC endpoint shown in a capture: its address on port 88. */
        private InetSocketAddress kdc88() {
            return new InetSocketAddress(kdc.getAddress(), 88);
        }

        /** This exchange is over: ends its capture on the channel and the global board. */
        @Override
        public void close() {
            try {
                SmbDebug c = channel;
                if (c != null) {
                    c.captureClose(this);
                }
                SmbDebug.global().captureClose(this);
            } catch (RuntimeException | Error e) {
                SmbDebug.internalError("closing a KDC exchange on " + id, e);
            }
        }
    }

    // --------------------------------------------------------------------- formatting

    /** Time stamp, thread name, trace id and host (with port when known). */
    private String prefix() {
        // The port is left out when it is 0, as for detached and unbound traces.
        return SmbDebug.stamp() + " [" + Thread.currentThread().getName() + "] " + id + " " + host
                + (port > 0 ? ":" + port : "") + " ";
    }

    // MessageFormat pattern; an invalid pattern yields the pattern itself
    static String format(String fmt, Object... args) {
        // Without arguments the text is returned unformatted, so braces and quotes appear as
        // written.
        if (args == null || args.length == 0) {
            return fmt;
        }
        // The array is cloned so the caller's arguments are not replaced.
        Object[] a = args.clone();
        for (int i = 0; i < a.length; i++) {
            // Numbers are passed as strings so MessageFormat applies no locale grouping: 12345
            // prints as 12345, not 12,345.
            if (a[i] instanceof Number) {
                // bypass grouping, 445 is a port not a population
                a[i] = String.valueOf(a[i]);
            }
        }
        try {
            return MessageFormat.format(fmt, a);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unmatched brace, logs the raw pattern instead of
            // throwing.
            return fmt;
        }
    }
}
