package net.garnolia.client.debug;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.format.DateTimeFormatter;

/**
 * A debug board: text log lines, pcapng packet captures and Kerberos events, each switched
 * separately. {@link #global()} is the process-wide board; {@link #channel} creates separate ones.
 * <p>
 * {@code -Dsmb3.trace=true} switches packets and log on for the global board and writes the text
 * to stderr; {@code -Dsmb3.debug.config=<file>} watches a properties file for the global board.
 * <p>
 * <b>Configuration keys:</b> {@code smb.debug.log},
 * {@code smb.debug.packets} (alias {@code enablecapturepackets}), {@code smb.debug.kerberos},
 * {@code smb.debug.log.file}, {@code smb.debug.capture.file}, {@code smb.debug.data.bytes} (default 64),
 * {@code smb.debug.max.file.mb} (default 50), {@code smb.debug.keep.files} (default 5),
 * {@code smb.debug.stderr}, {@code smb.debug.only}. Keys match case-insensitively, with
 * {@code _} or {@code -} accepted in place of dots.
 * <p>
 * Failures while writing debug output are caught and reported, never passed on to the caller.
 */
public final class SmbDebug {

    /**
     * xxx prints the zone offset with a colon, for example +01:00.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx");
    /**
     * This captures the stderr stream current at class load. A later System.setErr does not
     * redirect this output.
     */
    private static final PrintStream STDERR = System.err;

    /** The process-wide board; {@code -Dsmb3.trace} switches it on. */
    private static final SmbDebug GLOBAL = new SmbDebug("global");

    private static final java.util.List<Watched> WATCHED = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static volatile Thread watcher;

    /** Counts our own output failures for the process so an outage cannot flood the console. */
    private static final java.util.concurrent.atomic.AtomicLong ERRORS = new java.util.concurrent.atomic.AtomicLong();

    private static final java.util.Set<String> DEBUG_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "smb.debug.log", "smb.debug.packets", "enablecapturepackets", "smb.debug.kerberos", "smb.debug.log.file", "smb.debug.capture.file",
            "smb.debug.data.bytes", "smb.debug.max.file.mb", "smb.debug.keep.files", "smb.debug.stderr", "smb.debug.only"));

    static {
        if (Boolean.getBoolean("smb3.trace")) {
            GLOBAL.packets(true).log(true).stderr(true);
        }
        String config = System.getProperty("smb3.debug.config");
        if (config != null && !config.trim().isEmpty()) {
            watch(java.nio.file.Paths.get(config.trim()));
        }
    }

    private final String name;
    private volatile boolean log;
    private volatile boolean packets;
    private volatile boolean kerberos;
    private volatile boolean stderr;
    private volatile int dataBytes = 64;
    private volatile long maxFileBytes = 50L * 1024 * 1024;
    private volatile int keepFiles = 5;
    private volatile java.util.List<String> only = java.util.Collections.emptyList();
    private volatile boolean clientSide = true;
    private volatile boolean serverSide = true;
    private volatile String logFile;
    private volatile String captureFile;
    private volatile SmbDebugSink sink;
    private RotatingFile textOut;
    private RotatingFile pcapOut;
    /** Open TCP streams in the capture, keyed by trace or Kerberos exchange. Synchronized on the board. */
    private final java.util.Map<Object, Stream> streams = new java.util.WeakHashMap<>();

    private SmbDebug(String name) {
        this.name = name;
    }

    /** The process-wide board. */
    public static SmbDebug global() {
        return GLOBAL;
    }

    /**
     * A separate board with its own switches and files; a blank or null name becomes {@code "channel"}.
     */
    public static SmbDebug channel(String name) {
        return new SmbDebug(name != null && !name.trim().isEmpty() ? name.trim() : "channel");
    }

    /** The board's name, used in file headers and configuration messages. */
    public String name() {
        return name;
    }

    public boolean log() {
        return log;
    }

    /** Switches text log lines. */
    public SmbDebug log(boolean on) {
        log = on;
        return this;
    }

    public boolean packets() {
        return packets;
    }

    /** Switches packet capture; packets are written to {@link #captureFile} when one is named. */
    public SmbDebug packets(boolean on) {
        packets = on;
        return this;
    }

    public boolean kerberos() {
        return kerberos;
    }

    /** Switches Kerberos exchange events. */
    public SmbDebug kerberos(boolean on) {
        kerberos = on;
        return this;
    }

    public boolean any() {
        return log || packets || kerberos;
    }

    /** Switches log, packets and kerberos together. */
    public SmbDebug all(boolean on) {
        return log(on).packets(on).kerberos(on);
    }

    public int dataBytes() {
        return dataBytes;
    }

    /** Bytes of message data to keep; any negative value means all. Default 64. */
    public SmbDebug dataBytes(int bytes) {
        // Every negative value is stored as -1. Example: -5 reads back as -1, which means "all".
        dataBytes = bytes < 0 ? -1 : bytes;
        return this;
    }

    public java.util.List<String> only() {
        return only;
    }

    /**
     * Restricts output to the given hosts, ports or {@code host:port} entries, comma-separated or
     * repeated; matched case-insensitively. Empty means everything.
     */
    public SmbDebug only(String... entries) {
        java.util.List<String> l = new java.util.ArrayList<String>();
        if (entries != null) {
            for (String e : entries) {
                if (e == null) {
                    continue;
                }
                // Blank pieces and null entries are skipped. A single null from apply leaves the
                // list empty, which means everything passes.
                for (String part : e.split(",")) {
                    String t = part.trim().toLowerCase(java.util.Locale.ROOT);
                    if (!t.isEmpty()) {
                        l.add(t);
                    }
                }
            }
        }
        only = java.util.Collections.unmodifiableList(l);
        return this;
    }

    /** Which ends of a conversation to record. Default both. */
    public SmbDebug sides(boolean client, boolean server) {
        clientSide = client;
        serverSide = server;
        return this;
    }

    public boolean clientSide() {
        return clientSide;
    }

    public boolean serverSide() {
        return serverSide;
    }

    /** The file text lines are written to, or null. */
    public String logFile() {
        return logFile;
    }

    public SmbDebug logFile(String path) {
        synchronized (this) {
            String p = path == null || path.trim().isEmpty() ? null : path.trim();
            // Naming the file already open keeps its writer. Any other path, or none, closes it,
            // and the next text line opens the new file.
            if (textOut != null && (p == null || !java.nio.file.Paths.get(p).toAbsolutePath().toString().equals(textOut.path()))) {
                textOut.close();
                textOut = null; // the next line opens the new file
            }
            logFile = p;
        }
        return this;
    }

    /** The pcapng file packets are written to, or null. */
    public String captureFile() {
        return captureFile;
    }

    public SmbDebug captureFile(String path) {
        synchronized (this) {
            String p = path == null || path.trim().isEmpty() ? null : path.trim();
            if (pcapOut != null && (p == null || !java.nio.file.Paths.get(p).toAbsolutePath().toString().equals(pcapOut.path()))) {
                pcapOut.close();
                pcapOut = null;
                // Existing streams had their handshakes written to the old file. Clearing them
                // makes the next data start a fresh SYN exchange in the new one.
                streams.clear(); // future data opens its streams anew in the new file
            }
            captureFile = p;
        }
        return this;
    }

    public long maxFileBytes() {
        return maxFileBytes;
    }

    /** Rotation size per output file; negative values become 0. Default 50 MB. */
    public SmbDebug maxFileBytes(long bytes) {
        maxFileBytes = Math.max(0, bytes);
        // Already-open files get the new limits at once. Files opened later read the fields.
        synchronized (this) {
            if (textOut != null) {
                textOut.limits(maxFileBytes, keepFiles);
            }
            if (pcapOut != null) {
                pcapOut.limits(maxFileBytes, keepFiles);
            }
        }
        return this;
    }

    public int keepFiles() {
        return keepFiles;
    }

    /** Rotated generations kept per file; negative values become 0. Default 5. */
    public SmbDebug keepFiles(int n) {
        keepFiles = Math.max(0, n);
        synchronized (this) {
            if (textOut != null) {
                textOut.limits(maxFileBytes, keepFiles);
            }
            if (pcapOut != null) {
                pcapOut.limits(maxFileBytes, keepFiles);
            }
        }
        return this;
    }

    public boolean stderr() {
        return stderr;
    }

    /** Also write the text lines to stderr. */
    public SmbDebug stderr(boolean on) {
        stderr = on;
        return this;
    }

    public SmbDebugSink sink() {
        return sink;
    }

    /** A sink that receives every text line as well. */
    public SmbDebug sink(SmbDebugSink s) {
        sink = s;
        return this;
    }

    /**
     * Switches everything off, closes the log and capture files and forgets the open streams.
     */
    public SmbDebug close() {
        // The switches go off before the lock is taken, so other threads stop asking for output
        // while the files close.
        all(false);
        synchronized (this) {
            if (textOut != null) {
                textOut.close();
            }
            if (pcapOut != null) {
                pcapOut.close();
            }
            textOut = null;
            pcapOut = null;
            streams.clear();
        }
        return this;
    }

    /**
     * A one-line summary of the switches, destinations, filters and the data slice size.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("packets ").append(packets ? "on" : "off").append(", kerberos ").append(kerberos ? "on" : "off").append(", log ").append(log ? "on" : "off");
        if (logFile != null) {
            sb.append("; log file ").append(logFile);
        }
        if (captureFile != null) {
            sb.append("; capture ").append(captureFile);
        }
        if (stderr) {
            sb.append("; stderr");
        }
        if (!only.isEmpty()) {
            sb.append("; only ").append(String.join(",", only));
        }
        if (!clientSide || !serverSide) {
            // With both sides off this reads "no side".
            sb.append("; ").append(clientSide ? "client" : serverSide ? "server" : "no").append(" side");
        }
        sb.append("; data ").append(dataBytes < 0 ? "all" : dataBytes + " bytes");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "SmbDebug[" + name + ": " + describe() + "]";
    }

    // ---------------------------------------------------------------- properties

    /**
     * Applies the debug keys found in {@code p}; settings whose keys are missing return to their
     * defaults. Returns the property names consumed, so callers can leave other properties untouched.
     */
    public java.util.Set<String> apply(java.util.Properties p) {
        java.util.Set<String> used = new java.util.HashSet<String>();
        java.util.Map<String, String> v = new java.util.LinkedHashMap<String, String>();
        for (String k : p.stringPropertyNames()) {
            String n = normalize(k);
            if (DEBUG_KEYS.contains(n)) {
                // Values are stored under the normalized key. The consumed set keeps the caller's
                // original spelling.
                v.put(n, p.getProperty(k).trim());
                used.add(k);
            }
        }
        // Either key switches packets on. Any key missing from the properties puts its setting
        // back to the default, and the path keys close their files.
        boolean packetsOn = bool(v.get("smb.debug.packets"), false) || bool(v.get("enablecapturepackets"), false);
        log(bool(v.get("smb.debug.log"), false));
        packets(packetsOn);
        kerberos(bool(v.get("smb.debug.kerberos"), false));
        stderr(bool(v.get("smb.debug.stderr"), false));
        dataBytes((int) number(v.get("smb.debug.data.bytes"), 64));
        // The value is in megabytes. Example: 50 gives 52428800 bytes.
        maxFileBytes(number(v.get("smb.debug.max.file.mb"), 50) * 1024 * 1024);
        keepFiles((int) number(v.get("smb.debug.keep.files"), 5));
        logFile(v.get("smb.debug.log.file"));
        captureFile(v.get("smb.debug.capture.file"));
        only(v.get("smb.debug.only"));
        return used;
    }

    /** Whether the key, once normalized, is one of the debug keys. */
    public static boolean isDebugKey(String key) {
        return DEBUG_KEYS.contains(normalize(key));
    }

    static String normalize(String key) {
        // Example: "SMB_Debug-Log" becomes "smb.debug.log".
        return key.trim().toLowerCase(java.util.Locale.ROOT).replace('_', '.').replace('-', '.');
    }

    static boolean bool(String s, boolean dflt) {
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        String t = s.trim().toLowerCase(java.util.Locale.ROOT);
        // Any value other than true, yes, on or 1 (such as "off" or "2") means false. Only a
        // missing or empty value takes the default.
        return t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1");
    }

    static long number(String s, long dflt) {
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        try {
            // Unparsable text falls back to the default rather than failing the whole apply.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- watching

    /**
     * Watches {@code file} for the {@link #global()} board: the file is polled every two seconds and
     * applied when it changes; a deleted file resets the settings. Idempotent per file and board.
     */
    public static void watch(java.nio.file.Path file) {
        watch(file, GLOBAL);
    }

    public static void watch(java.nio.file.Path file, SmbDebug board) {
        java.nio.file.Path abs = file.toAbsolutePath();
        // WATCHED is copy-on-write, so the poller can iterate it while watch and unwatch change
        // it.
        for (Watched w : WATCHED) {
            if (w.file.equals(abs) && w.board == board) {
                return;
            }
        }
        Watched w = new Watched(abs, board);
        WATCHED.add(w);
        // The first check runs on the caller's thread, so the file's settings are in force before
        // watch returns.
        w.check();
        startWatcher();
    }

    /** Stops watching {@code file} for every board. */
    public static void unwatch(java.nio.file.Path file) {
        java.nio.file.Path abs = file.toAbsolutePath();
        WATCHED.removeIf(w -> w.file.equals(abs));
    }

    /**
     * Synchronized so only one poller thread is ever started. It is a daemon so it never keeps the
     * process alive.
     */
    private static synchronized void startWatcher() {
        if (watcher != null) {
            return;
        }
        Thread t = new Thread(() -> {
            for (;;) {
                try {
                    // An interrupt ends the poller.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                for (Watched w : WATCHED) {
                    w.check();
                }
            }
        }, "smb3-debug-config");
        t.setDaemon(true);
        t.start();
        watcher = t;
    }

    private static final class Watched {
        final java.nio.file.Path file;
        final SmbDebug board;
        long modified = Long.MIN_VALUE, size = -1;

        Watched(java.nio.file.Path file, SmbDebug board) {
            this.file = file;
            this.board = board;
        }

        void check() {
            try {
                if (!java.nio.file.Files.exists(file)) {
                    // MIN_VALUE means "nothing applied". The reset to defaults runs once per
                    // disappearance, and it also closes any open log and capture files, because
                    // the path keys are then missing.
                    if (modified != Long.MIN_VALUE) {
                        modified = Long.MIN_VALUE;
                        board.apply(new java.util.Properties());
                    }
                    return;
                }
                long m = java.nio.file.Files.getLastModifiedTime(file).toMillis();
                long s = java.nio.file.Files.size(file);
                if (m == modified && s == size) {
                    return;
                }
                java.util.Properties p = new java.util.Properties();
                try (Reader r = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                // The change stamp is recorded only after a successful load and apply path, so a
                // failed read is retried on the next poll. A rewrite that keeps both the mtime and
                // the size is not noticed.
                modified = m;
                size = s;
                board.apply(p);
                if (board.any()) {
                    board.text(stamp() + " [smb3-debug-config] " + board.name + " set from " + file + ": " + board.describe());
                }
            } catch (IOException | RuntimeException e) {
                internalError("reading " + file, e); // reported; the watcher keeps running
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** Whether an event of {@code kind} (1 packets, 2 kerberos, otherwise log) for the trace should be recorded. */
    boolean wants(SmbTrace t, int kind) {
        // Kind codes: 1 is packets, 2 is kerberos, and anything else is log.
        boolean on = kind == 1 ? packets : kind == 2 ? kerberos : log;
        return on && accepts(t);
    }

    private boolean accepts(SmbTrace t) {
        // The side filter applies only to traces with a known port. A null trace passes it.
        if (t != null && t.port() > 0 && (t.isServer() ? !serverSide : !clientSide)) {
            return false;
        }
        if (t == SmbTrace.unbound() && (!clientSide || !serverSide)) {
            return false; // unbound traffic has no side to match against
        }
        java.util.List<String> o = only;
        if (o.isEmpty()) {
            return true;
        }
        // With a filter set, events that have no trace are dropped.
        if (t == null) {
            return false;
        }
        String host = t.host().toLowerCase(java.util.Locale.ROOT);
        String port = String.valueOf(t.port());
        for (String e : o) {
            // An entry matches the host, the port, or "host:port". Example: "fs1:445" matches only
            // port 445 on fs1, while "445" matches any host.
            if (e.equals(host) || e.equals(port) || e.equals(host + ":" + port)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a text line (timestamp expected at the call site) to the log file and the sink, and to
     * stderr when asked to or when the board has no log file, sink or capture file.
     */
    void text(String line) {
        // The volatile fields are read once so one line is handled under one consistent set of
        // outputs.
        String lf = logFile;
        SmbDebugSink s = sink;
        boolean err = stderr;
        // The text always reaches some output. With no log file, sink or capture file it falls
        // back to stderr. A capture file counts as an output here even though text lines are not
        // written to it.
        if (lf == null && s == null && captureFile == null) {
            err = true;
        }
        if (lf != null) {
            synchronized (this) {
                try {
                    if (textOut == null && logFile != null) { // re-check under the lock
                        textOut = new RotatingFile(logFile, maxFileBytes, keepFiles,
                                () -> ("# smb3 debug log opened " + stamp() + " (" + name + ")\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    if (textOut != null) {
                        textOut.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    internalError("writing " + logFile, e);
                }
            }
        }
        if (s != null) {
            try {
                s.line(line);
            } catch (RuntimeException e) {
                internalError("the debug sink", e);
            }
        }
        if (err) {
            STDERR.println(line);
        }
    }

    // ---------------------------------------------------------------- capture

    boolean capturing() {
        return captureFile != null;
    }

    // ---------------------------------------------------------------- SMB capture

    /**
     * Appends one masked SMB2/3 message to the TCP stream of its trace, prefixed with a 4-byte
     * NetBIOS-style length; a new stream starts with a handshake.
     */
    void captureSmb(SmbTrace t, boolean fromClient, byte[] masked, int originalLength, String comment) {
        if (captureFile == null) {
            return;
        }
        synchronized (this) {
            try {
                Stream st = streams.get(t);
                if (st == null) {
                    st = new Stream(t.clientAddress(), t.serverAddress());
                    streams.put(t, st);
                }
                byte[] framed = new byte[4 + masked.length];
                // Byte 0 stays zero as the NetBIOS session-message type, so the length only gets
                // the low 24 bits. Example: a 70000-byte message is framed as 00 01 11 70.
                framed[1] = (byte) (masked.length >>> 16);
                framed[2] = (byte) (masked.length >>> 8);
                framed[3] = (byte) masked.length;
                System.arraycopy(masked, 0, framed, 4, masked.length);
                st.data(this, fromClient, framed, comment);
            } catch (IOException e) {
                internalError("writing " + captureFile, e);
            }
        }
    }

    /** Ends the stream of {@code key} with a FIN exchange and forgets it. */
    void captureClose(Object key) {
        if (captureFile == null) {
            return;
        }
        synchronized (this) {
            Stream st = streams.remove(key);
            if (st == null) {
                return;
            }
            try {
                st.fin(this);
            } catch (IOException e) {
                internalError("writing " + captureFile, e);
            }
        }
    }

    // ---------------------------------------------------------------- Kerberos capture

    /**
     * Appends a masked Kerberos message to the capture: over UDP as a single datagram, over TCP
     * in the exchange's own stream with a 4-byte length prefix.
     */
    void captureKdc(Object exchange, InetSocketAddress client, InetSocketAddress kdc, boolean tcp, boolean toKdc, byte[] masked, String comment) {
        if (captureFile == null) {
            return;
        }
        synchronized (this) {
            try {
                if (!tcp) {
                    InetSocketAddress src = toKdc ? client : kdc;
                    InetSocketAddress dst = toKdc ? kdc : client;
                    byte[] pkt = Pcapng.udp(src.getAddress(), src.getPort(), dst.getAddress(), dst.getPort(), masked);
                    writePcap(Pcapng.packet(micros(), pkt, pkt.length, comment));
                    return;
                }
                Stream st = streams.get(exchange);
                if (st == null) {
                    st = new Stream(client, kdc);
                    streams.put(exchange, st);
                }
                byte[] framed = new byte[4 + masked.length];
                // Kerberos over TCP uses a full 32-bit big-endian length, so unlike the SMB
                // framing above, byte 0 carries the top bits too.
                framed[0] = (byte) (masked.length >>> 24);
                framed[1] = (byte) (masked.length >>> 16);
                framed[2] = (byte) (masked.length >>> 8);
                framed[3] = (byte) masked.length;
                System.arraycopy(masked, 0, framed, 4, masked.length);
                st.data(this, toKdc, framed, comment);
            } catch (IOException e) {
                internalError("writing " + captureFile, e);
            }
        }
    }

    /**
     * The caller must hold the board's lock. The file is opened on the first block and gets its
     * pcapng header from the supplier.
     */
    private void writePcap(byte[] block) throws IOException {
        if (pcapOut == null) {
            pcapOut = new RotatingFile(captureFile, maxFileBytes, keepFiles,
                    () -> Pcapng.header("smb3 debug capture (" + name + "), login secrets masked"));
        }
        pcapOut.write(block);
    }

    /** Minimal TCP reconstruction: one sequence space per direction. */
    private static final class Stream {
        final InetAddress clientIp, serverIp;
        final int clientPort, serverPort;
        long clientSeq = 1000, serverSeq = 5000; // arbitrary initial sequence numbers
        boolean opened;

        Stream(InetSocketAddress client, InetSocketAddress server) {
            clientIp = client.getAddress();
            serverIp = server.getAddress();
            clientPort = client.getPort();
            serverPort = server.getPort();
        }

        void data(SmbDebug board, boolean fromClient, byte[] payload, String comment) throws IOException {
            if (!opened) {
                // SYN and FIN each use up one sequence number, which is why the counters are
                // bumped after them. With the start values, the client SYN has seq 1000, the
                // SYN|ACK has seq 5000 ack 1001, and the ACK has seq 1001 ack 5001.
                segment(board, true, Pcapng.TCP_SYN, null, 0, 0, null); // SYN
                clientSeq += 1;
                segment(board, false, Pcapng.TCP_SYN | Pcapng.TCP_ACK, null, 0, 0, null); // SYN|ACK
                serverSeq += 1;
                segment(board, true, Pcapng.TCP_ACK, null, 0, 0, null); // ACK
                opened = true;
            }
            // Payload is cut into segments of at most 65000 bytes so each packet plus its IP and
            // TCP headers stays under the 65535-byte IP length field. Example: 150000 bytes gives
            // 65000, 65000 and 20000, and only the first carries the comment.
            for (int off = 0; off < payload.length; ) {
                int len = Math.min(Pcapng.SEGMENT, payload.length - off);
                segment(board, fromClient, Pcapng.TCP_PSH | Pcapng.TCP_ACK, payload, off, len, off == 0 ? comment : null); // PSH|ACK
                if (fromClient) {
                    clientSeq += len;
                } else {
                    serverSeq += len;
                }
                off += len;
            }
        }

        void fin(SmbDebug board) throws IOException {
            // A stream that never carried data wrote no handshake, so it gets no FIN either.
            if (!opened) {
                return;
            }
            // The client closes first. Each FIN bumps its sender's sequence number, so the
            // server's FIN|ACK acks the client FIN and the last ACK acks the server FIN.
            segment(board, true, Pcapng.TCP_FIN | Pcapng.TCP_ACK, null, 0, 0, null); // FIN|ACK
            clientSeq += 1;
            segment(board, false, Pcapng.TCP_FIN | Pcapng.TCP_ACK, null, 0, 0, null); // FIN|ACK
            serverSeq += 1;
            segment(board, true, Pcapng.TCP_ACK, null, 0, 0, null); // ACK
        }

        private void segment(SmbDebug board, boolean fromClient, int flags, byte[] b, int off, int len, String comment)
                throws IOException {
            byte[] payload = b == null ? new byte[0] : b;
            long seq = fromClient ? clientSeq : serverSeq;
            // Only segments with the ACK bit set carry an acknowledgement number, namely the
            // peer's next sequence number. The PSH|ACK (24), FIN|ACK (17) and ACK (16) segments
            // all have it; a bare SYN (2) has 0.
            long ack = (flags & Pcapng.TCP_ACK) != 0 ? (fromClient ? serverSeq : clientSeq) : 0; // 0x10 = ACK
            byte[] pkt = fromClient
                    ? Pcapng.tcp(clientIp, clientPort, serverIp, serverPort, seq, ack, flags, payload, off, len)
                    : Pcapng.tcp(serverIp, serverPort, clientIp, clientPort, seq, ack, flags, payload, off, len);
            board.writePcap(Pcapng.packet(SmbDebug.micros(), pkt, pkt.length, comment));
        }
    }

    // ---------------------------------------------------------------- utilities

    static String stamp() {
        return STAMP.format(java.time.ZonedDateTime.now());
    }

    static long micros() {
        java.time.Instant now = java.time.Instant.now();
        // This gives microseconds since the epoch. Example: 10 s and 123456789 ns give 10000123.
        return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
    }

    /** Reports our own output failure on stderr, at most five per process. */
    static void internalError(String what, Throwable t) {
        long n = ERRORS.incrementAndGet();
        // The counter is shared by all boards. The fifth report carries the notice, and later
        // failures are still counted but not printed.
        if (n <= 5) {
            STDERR.println(stamp() + " smb3 debug: " + what + " failed: " + t
                    + (n == 5 ? " (further debug output failures are not reported)" : ""));
        }
    }
}
