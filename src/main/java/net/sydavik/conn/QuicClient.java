/*
 * Runs one client QUIC connection over a connected, non-blocking UDP channel that a private daemon
 * thread drives. connect() builds the connection, queues its first flight as a task, starts the
 * loop, then waits on the state monitor until the Events handler reports handshake completion or a
 * close, or the deadline passes. Each loop turn drains queued tasks, runs hooks, fires a due timer
 * and writes outgoing datagrams, then sleeps in the selector until the next timer or incoming
 * data. close() queues a task that sends the close and clears running, so the loop exits after its
 * last write.
 */
package net.sydavik.conn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sydavik.QuicException;
import net.sydavik.packet.ConnectionId;
import net.sydavik.stream.QuicStream;

/**
 * A client connection on its own UDP socket and event-loop thread. Every call into the
 * connection runs on that thread: through {@link #execute}, the {@link #onEachLoop} hooks and
 * the handler's callbacks.
 */
public final class QuicClient {

    private final InetSocketAddress server;
    private final QuicConfig config;
    private final QuicConnection.Handler handler;
    /**
     * Any thread may add here, but only the loop drains it; the selector wakeup in execute cuts
     * the loop's sleep short so a task runs promptly.
     */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Runnable> hooks = new CopyOnWriteArrayList<>();
    /**
     * Monitor that connect() waits on; it is notified when the handshake completes, when the
     * connection closes and when the loop ends.
     */
    private final Object state = new Object();
    private volatile QuicConnection connection;
    private DatagramChannel channel;
    private Selector selector;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean closed;
    private volatile boolean handshakeComplete;
    private volatile String closeReason;

    public QuicClient(InetSocketAddress server, QuicConfig config, QuicConnection.Handler handler) {
        this.server = server;
        this.config = config;
        this.handler = handler;
    }

    /** Runs on every turn of the event loop, before the connection sends. */
    public void onEachLoop(Runnable hook) {
        hooks.add(hook);
    }

    /**
     * Opens the socket and blocks until the handshake completes, the connection fails, or
     * {@code timeoutMs} passes (0: the configured idle timeout).
     */
    public void connect(long timeoutMs) throws IOException {
        channel = DatagramChannel.open();
        try {
            // Connecting the channel limits it to the server's datagrams, which is why the loop
            // hands every received datagram the fixed server address.
            channel.connect(server);
            channel.configureBlocking(false);
            selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
        } catch (IOException e) {
            // On setup failure the channel is closed before rethrowing; thread is still null then,
            // so a later close() only sets the flag.
            channel.close();
            throw e;
        }
        SecureRandom random = new SecureRandom();
        // The same random 8-byte id is passed as both the destination and the original destination
        // id.
        ConnectionId destination = ConnectionId.random(random, 8);
        connection = new QuicConnection(false, config, ConnectionId.random(random, config.localConnectionIdLength()),
                destination, destination, new Events(), random);
        // Queued before the thread starts, so connection.connect() runs on the loop thread as the
        // first task of the first turn.
        execute(() -> {
            try {
                connection.connect();
            } catch (QuicException e) {
                connection.closeWithError(e.errorCode(), e.getMessage());
            }
        });
        running = true;
        thread = new Thread(this::loop, "QUIC client " + server);
        thread.setDaemon(true);
        thread.start();
        // A zero or negative timeout falls back to the idle timeout; e.g. 0 with the default
        // config waits up to 30 000 ms.
        long deadline = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : config.idleTimeoutMs());
        synchronized (state) {
            while (!handshakeComplete && !isClosed() && System.currentTimeMillis() < deadline) {
                try {
                    // Waits between 1 and 100 ms per round, since wait(0) would block until
                    // notified; the while condition then rechecks both flags and the clock.
                    state.wait(Math.max(1, Math.min(100, deadline - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // isClosed is checked too because the wait can end on a close; closeReason is read before
        // close() so the message gives the cause, or says timed out when nothing closed the
        // connection.
        if (!handshakeComplete || isClosed()) {
            String why = closeReason;
            close();
            throw new IOException("QUIC handshake with " + server + " "
                    + (why != null ? "failed: " + why : "timed out"));
        }
    }

    public QuicConnection connection() {
        return connection;
    }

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

    public boolean isClosed() {
        QuicConnection c = connection;
        return closed || c != null && c.isClosed();
    }

    /** Sends CONNECTION_CLOSE and stops the loop; waits for it unless called from the loop. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Before connect() has started the loop there is no thread to stop, so only the flag is
        // set.
        if (thread == null) {
            return;
        }
        // The close runs on the loop thread; the loop still runs this task and writes the
        // resulting datagrams before breaking on !running.
        execute(() -> {
            connection.close();
            running = false;
        });
        // Joining from the loop thread would wait on itself for the full 2 s, so the call returns
        // at once there.
        if (!inEventLoop()) {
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
            // Continuing while tasks remain lets tasks queued after running was cleared still run.
            while (running || !tasks.isEmpty()) {
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    task.run();
                }
                for (Runnable hook : hooks) {
                    hook.run();
                }
                QuicConnection c = connection;
                long now = QuicServer.nowMs();
                // The timer fires before polling so whatever the timeout queues goes out in this
                // same turn.
                if (c.nextTimeoutMs() <= now) {
                    c.onTimeout(now);
                }
                for (QuicConnection.Outgoing out : c.poll(now)) {
                    channel.write(ByteBuffer.wrap(out.datagram()));
                }
                if (c.isClosed() || !running) {
                    break;
                }
                long next = c.nextTimeoutMs();
                // No pending timer (Long.MAX_VALUE) means select(0), which blocks until data or a
                // wakeup; otherwise the wait is at least 1 ms, since 0 would mean forever.
                selector.select(next == Long.MAX_VALUE ? 0 : Math.max(1, next - now));
                selector.selectedKeys().clear();
                // Drains every datagram the non-blocking channel holds; each is copied out because
                // the one buffer is reused.
                while (channel.receive(buffer.clear()) != null) {
                    byte[] datagram = new byte[buffer.flip().remaining()];
                    buffer.get(datagram);
                    c.onDatagram(datagram, server, QuicServer.nowMs());
                }
            }
        } catch (IOException | RuntimeException e) {
            // An I/O or runtime failure in the loop closes the connection with INTERNAL_ERROR and
            // records the exception text as the reason connect() reports.
            QuicConnection c = connection;
            if (c != null && !c.isClosed()) {
                closeReason = e.toString();
                c.closeWithError(net.sydavik.TransportError.INTERNAL_ERROR.code(), e.toString());
            }
        } finally {
            running = false;
            try {
                selector.close();
                channel.close();
            } catch (IOException e) {
                // closing anyway
            }
            // Wakes connect() whenever the loop ends, so it does not sit until its deadline.
            synchronized (state) {
                state.notifyAll();
            }
        }
    }

    /** Tracks the handshake and the close for {@link #connect}, and passes everything on. */
    private final class Events implements QuicConnection.Handler {
        public void onStreamReadable(QuicStream stream) {
            handler.onStreamReadable(stream);
        }

        public void onStreamOpened(QuicStream stream) {
            handler.onStreamOpened(stream);
        }

        public void onHandshakeComplete() {
            handshakeComplete = true;
            synchronized (state) {
                state.notifyAll();
            }
            handler.onHandshakeComplete();
        }

        public void onClosed(long errorCode, String reason) {
            // Keeps an earlier reason, such as the loop's exception text; otherwise builds "error
            // <code>" plus the reason when non-empty, e.g. "error 10: bad frame".
            if (closeReason == null) {
                closeReason = "error " + errorCode + (reason == null || reason.isEmpty() ? "" : ": " + reason);
            }
            synchronized (state) {
                state.notifyAll();
            }
            handler.onClosed(errorCode, reason);
        }
    }
}
