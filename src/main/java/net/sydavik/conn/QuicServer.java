/*
 * Owns a UDP socket and one event-loop thread that drives every server-side connection. Each
 * incoming datagram is parsed far enough to read the first packet's destination connection id,
 * looked up in routes and handed to that connection; an unknown id opens a connection through
 * accept() when it arrives in a full-size Initial. After each delivery and each turn's timer pass,
 * flush() sends the connection's datagrams and, once it is closed, removes it from entries and
 * routes. Both are plain collections touched only on the loop thread, so other threads reach
 * connections through execute().
 */
package net.sydavik.conn;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.PacketShape;
import net.sydavik.packet.PacketType;
import net.sydavik.stream.QuicStream;

/**
 * A QUIC server on one UDP socket. Datagrams are routed to connections by destination
 * connection id; a client Initial with an unknown id starts a connection once the acceptor
 * admits the client. Every connection runs on the server's single event-loop thread, which also
 * runs {@link #execute} tasks and the connections' timers. A connection stays bound to the IP
 * address it was admitted from: datagrams for it from any other address are dropped.
 */
public final class QuicServer implements Closeable {

    /** Admits new clients. */
    public interface Acceptor {
        /** The handler of a new connection from {@code peer}, or null to refuse the client. */
        QuicConnection.Handler accept(QuicConnection connection, InetSocketAddress peer);
    }

    private static final boolean DEBUG = Boolean.getBoolean("net.sydavik.debug");
    /**
     * Taken at class load; nowMs() measures from this instant.
     */
    private static final long EPOCH = System.nanoTime();

    private final InetSocketAddress bindAddress;
    private final Acceptor acceptor;
    /**
     * Volatile so a config() call from another thread is seen by the next accept() on the loop.
     */
    private volatile QuicConfig config;
    private final SecureRandom random = new SecureRandom();
    /**
     * Several ids map to one entry: the client's original destination id, the server's own id and
     * any issued later.
     */
    private final Map<ConnectionId, Entry> routes = new HashMap<>();
    /**
     * Insertion order fixes the order in which the loop services connections each turn.
     */
    private final Set<Entry> entries = new LinkedHashSet<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private DatagramChannel channel;
    private Selector selector;
    private Thread thread;
    private volatile boolean running;

    /** One connection with its routes; the handler is attached once the acceptor answers. */
    private final class Entry implements QuicConnection.Handler {
        QuicConnection connection;
        QuicConnection.Handler handler;
        /**
         * Only the IP address is kept, so a datagram from a new port on the same host still
         * reaches the connection.
         */
        InetAddress admitted;
        final List<ConnectionId> ids = new ArrayList<>();

        void route(ConnectionId id) {
            ids.add(id);
            routes.put(id, this);
        }

        public void onStreamReadable(QuicStream stream) {
            handler.onStreamReadable(stream);
        }

        public void onStreamOpened(QuicStream stream) {
            handler.onStreamOpened(stream);
        }

        public void onHandshakeComplete() {
            handler.onHandshakeComplete();
        }

        public void onClosed(long errorCode, String reason) {
            if (handler != null) {
                handler.onClosed(errorCode, reason);
            }
        }

        /**
         * Ids the connection issues later are routed to this entry too, so packets addressed to
         * them are delivered.
         */
        public void onConnectionIdIssued(ConnectionId id) {
            route(id);
        }
    }

    public QuicServer(InetSocketAddress bindAddress, QuicConfig config, Acceptor acceptor) {
        this.bindAddress = bindAddress;
        this.config = config;
        this.acceptor = acceptor;
    }

    public static boolean debugEnabled() {
        return DEBUG;
    }

    public static void debug(String message) {
        System.err.println("[quic] " + message);
    }

    /** Milliseconds on a monotonic clock, always positive. */
    static long nowMs() {
        // Subtracting the class-load instant and adding 1 keeps results at 1 or more; e.g. 2.5 ms
        // after load gives 2 + 1 = 3.
        return (System.nanoTime() - EPOCH) / 1_000_000 + 1;
    }

    /** Binds the socket and starts the event loop. */
    public void start(String threadName, boolean daemon) throws IOException {
        channel = DatagramChannel.open();
        try {
            channel.bind(bindAddress);
            channel.configureBlocking(false);
            selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        running = true;
        thread = new Thread(this::loop, threadName);
        thread.setDaemon(daemon);
        thread.start();
    }

    public int localPort() {
        // Valid once start() has bound the socket; with port 0 in the bind address this reports
        // the port the system chose.
        return channel.socket().getLocalPort();
    }

    public boolean isRunning() {
        return running && thread.isAlive();
    }

    /** New connections use this configuration, open ones keep theirs. */
    public void config(QuicConfig config) {
        this.config = config;
    }

    /** Runs a task on the event loop, where the connections may be touched. */
    public void execute(Runnable task) {
        tasks.add(task);
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    public boolean inEventLoop() {
        return Thread.currentThread() == thread;
    }

    /** Closes every connection, stops the loop and releases the socket. */
    @Override
    public void close() {
        // The loop itself closes connections and the socket on its way out; this method only
        // signals it and waits up to 2 s.
        running = false;
        if (selector != null) {
            selector.wakeup();
        }
        // Called from the loop thread, it returns at once and the loop ends after its current
        // turn.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        try {
            while (running) {
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    // A failing task is logged and skipped so one bad task cannot end the loop.
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        debug("task failed: " + e);
                    }
                }
                long now = nowMs();
                long next = Long.MAX_VALUE;
                // Iterates over a copy because flush() removes closed entries from the set.
                for (Entry entry : new ArrayList<>(entries)) {
                    if (entry.connection.nextTimeoutMs() <= now) {
                        entry.connection.onTimeout(now);
                    }
                    flush(entry, now);
                    // The earliest timer across all connections bounds how long the selector may
                    // sleep.
                    next = Math.min(next, entry.connection.nextTimeoutMs());
                }
                // With no timer pending select(0) blocks until data or a wakeup; otherwise the
                // sleep is at least 1 ms, since 0 would mean forever.
                selector.select(next == Long.MAX_VALUE ? 0 : Math.max(1, next - now));
                selector.selectedKeys().clear();
                SocketAddress from;
                while ((from = channel.receive(buffer.clear())) != null) {
                    byte[] datagram = new byte[buffer.flip().remaining()];
                    buffer.get(datagram);
                    onDatagram(datagram, (InetSocketAddress) from, nowMs());
                }
            }
        } catch (IOException | RuntimeException e) {
            if (running) {
                debug("server loop on " + bindAddress + " ended: " + e);
            }
        } finally {
            // On exit each remaining connection is closed and flushed so its close datagrams leave
            // before the socket closes.
            running = false;
            long now = nowMs();
            for (Entry entry : new ArrayList<>(entries)) {
                entry.connection.close();
                flush(entry, now);
            }
            try {
                selector.close();
                channel.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void onDatagram(byte[] datagram, InetSocketAddress peer, long now) {
        // Short-header packets carry no id length, so the configured local id length is needed to
        // split the datagram.
        List<PacketShape> shapes = PacketShape.parseDatagram(datagram, config.localConnectionIdLength());
        if (shapes.isEmpty()) {
            return;
        }
        PacketShape first = shapes.get(0);
        // Only the first packet's id routes the whole datagram; coalesced packets behind it go to
        // the same connection.
        Entry entry = routes.get(first.destinationConnectionId());
        // An unknown id is accepted only from a client Initial in a datagram of at least 1200
        // bytes; anything else is dropped without reply.
        if (entry == null) {
            // RFC 9000 §14.1: a client's first datagram is at least 1200 bytes.
            if (first.type() != PacketType.INITIAL || datagram.length < 1200) {
                return;
            }
            entry = accept(first, peer);
            if (entry == null) {
                return;
            }
        } else if (!entry.admitted.equals(peer.getAddress())) {
            // An established connection drops datagrams from any other IP address.
            return;
        }
        entry.connection.onDatagram(datagram, peer, now);
        flush(entry, now);
    }

    private Entry accept(PacketShape initial, InetSocketAddress peer) {
        QuicConfig current = config;
        Entry entry = new Entry();
        // The server picks its own random id; the client's source id becomes the destination for
        // replies.
        ConnectionId local = ConnectionId.random(random, current.localConnectionIdLength());
        try {
            entry.connection = new QuicConnection(true, current, local, initial.sourceConnectionId(),
                    initial.destinationConnectionId(), entry, random);
            // The acceptor runs before any route exists, so a refusal or an exception leaves
            // nothing behind and a later Initial is judged afresh.
            entry.handler = acceptor.accept(entry.connection, peer);
        } catch (RuntimeException e) {
            debug("cannot accept a connection from " + peer + ": " + e);
            return null;
        }
        if (entry.handler == null) {
            return null;
        }
        entry.admitted = peer.getAddress();
        // The client's chosen destination id is routed so further packets the client sends to it
        // reach this entry.
        entry.route(initial.destinationConnectionId());
        entry.route(local);
        entries.add(entry);
        return entry;
    }

    private void flush(Entry entry, long now) {
        for (QuicConnection.Outgoing out : entry.connection.poll(now)) {
            try {
                // The destination is the packet's path; a path that is not a SocketAddress is
                // logged like a failed send.
                channel.send(ByteBuffer.wrap(out.datagram()), (SocketAddress) out.path());
            } catch (IOException | ClassCastException e) {
                debug("send failed: " + e);
            }
        }
        if (entry.connection.isClosed()) {
            entries.remove(entry);
            for (ConnectionId id : entry.ids) {
                // remove(id, entry) deletes only mappings that still point at this entry.
                routes.remove(id, entry);
            }
        }
    }
}
