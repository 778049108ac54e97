package net.garnolia.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.TcpTransport;
import net.garnolia.client.util.SmbLog;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.engine.CommandHandler;
import net.garnolia.server.engine.FileIoHandlers;
import net.garnolia.server.engine.MiscHandlers;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.share.SmbShareRegistry;

/**
 * An SMB 2/3 file server: its settings, shares and accounts, the connections it serves, and the
 * handlers of their commands. It listens on its own port after {@link #start()}, or serves
 * sockets another listener accepted through {@link #serveSocket}.
 */
public final class SmbServer {

    private static final SmbLog LOG = SmbLog.of(SmbServer.class);
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final SmbServerConfig config;
    private final SmbShareRegistry shares;
    private final SmbUserRegistry users;
    private final SmbServerStats stats = new SmbServerStats();
    private final long startTime = System.currentTimeMillis();
    private final AtomicLong sessionIds = new AtomicLong(0x0000_4000_0000_0001L);
    private final Set<ServerConnection> connections = ConcurrentHashMap.newKeySet();
    private final MiscHandlers misc = new MiscHandlers();
    private final FileIoHandlers files = new FileIoHandlers();
    private ExecutorService requestExecutor;
    private ServerSocket listener;
    private Thread reaper;
    private volatile boolean stopped;

    public SmbServer(SmbServerConfig config, SmbShareRegistry shares, SmbUserRegistry users) {
        if (config == null || shares == null || users == null) {
            throw new IllegalArgumentException("a configuration, shares and users are required");
        }
        this.config = config;
        this.shares = shares;
        this.users = users;
    }

    /** Listens on the configured address and port, serving every connection it accepts. */
    public synchronized void start() throws IOException {
        if (listener != null) {
            return;
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        String bind = config.bindAddress();
        s.bind(bind == null ? new InetSocketAddress(config.port()) : new InetSocketAddress(bind, config.port()), 64);
        listener = s;
        Thread accept = new Thread(this::acceptLoop, "smb-accept " + s.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        LOG.info("SMB server listening on {0}", s.getLocalSocketAddress());
    }

    private void acceptLoop() {
        ServerSocket s = listener;
        while (!stopped && s != null && !s.isClosed()) {
            Socket sock;
            try {
                sock = s.accept();
            } catch (IOException e) {
                if (!stopped) {
                    LOG.warn("the SMB listener failed", e);
                }
                return;
            }
            try {
                serveSocket(sock);
            } catch (IOException | RuntimeException e) {
                LOG.debug("could not serve {0}: {1}", sock.getRemoteSocketAddress(), String.valueOf(e));
                try {
                    sock.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The port it listens on, or the configured one before {@link #start()}. */
    public int port() {
        ServerSocket s = listener;
        return s != null ? s.getLocalPort() : config.port();
    }

    /**
     * Serves an accepted socket until either side ends it. Returns null, with the socket closed,
     * when the server is stopped or full.
     */
    public ServerConnection serveSocket(Socket sock) throws IOException {
        if (stopped || connections.size() >= config.maxConnections()) {
            LOG.info("refusing the SMB connection from {0}: {1}", sock.getRemoteSocketAddress(),
                stopped ? "the server is stopping" : "it already serves " + connections.size() + " connections");
            sock.close();
            return null;
        }
        return serve(new TcpTransport(sock, config.tcpNoDelay()));
    }

    /** Serves a connection over {@code transport}, which delivers its messages once connected. */
    ServerConnection serve(SmbTransport transport) throws IOException {
        ServerConnection c = new ServerConnection(this, transport);
        connections.add(c);
        transport.connect(c);
        reapIdle();
        return c;
    }

    /** Stops listening and closes every connection. */
    public void stop() {
        stopped = true;
        ServerSocket s;
        Thread r;
        ExecutorService e;
        synchronized (this) {
            s = listener;
            r = reaper;
            e = requestExecutor;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (r != null) {
            r.interrupt();
        }
        for (ServerConnection c : connections()) {
            c.close();
        }
        if (e != null) {
            e.shutdown();
        }
    }

    /** Closes connections idle past the configured time, from one daemon thread. */
    private synchronized void reapIdle() {
        long idle = config.idleTimeoutMs();
        if (idle <= 0 || reaper != null) {
            return;
        }
        reaper = new Thread(() -> {
            while (!stopped) {
                try {
                    Thread.sleep(Math.max(1000, Math.min(idle / 4, 30_000)));
                } catch (InterruptedException ex) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (ServerConnection c : connections()) {
                    if (now - c.lastActivity() > idle) {
                        LOG.debug("closing the SMB connection from {0}, idle for {1} ms", c.peer(), now - c.lastActivity());
                        c.close();
                    }
                }
            }
        }, "smb-idle");
        reaper.setDaemon(true);
        reaper.start();
    }

    /** The handler of {@code command}, or null for those the connection serves itself. */
    public CommandHandler handler(int command) {
        switch (command) {
            case Smb2Command.ECHO:
            case Smb2Command.IOCTL:
            case Smb2Command.CANCEL:
            case Smb2Command.CHANGE_NOTIFY:
            case Smb2Command.OPLOCK_BREAK:
                return misc;
            case Smb2Command.CREATE:
            case Smb2Command.CLOSE:
            case Smb2Command.FLUSH:
            case Smb2Command.READ:
            case Smb2Command.WRITE:
            case Smb2Command.LOCK:
            case Smb2Command.QUERY_DIRECTORY:
            case Smb2Command.QUERY_INFO:
            case Smb2Command.SET_INFO:
                return files;
            default:
                return null;
        }
    }

    public SmbServerConfig config() {
        return config;
    }

    public SmbShareRegistry shares() {
        return shares;
    }

    public SmbUserRegistry users() {
        return users;
    }

    public SmbServerStats stats() {
        return stats;
    }

    public long startTime() {
        return startTime;
    }

    public long nextSessionId() {
        return sessionIds.getAndIncrement();
    }

    /** The threads frames are served on when they are not served on their receive thread. */
    public synchronized ExecutorService requestExecutor() {
        if (requestExecutor == null) {
            requestExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "smb-request-" + THREADS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        return requestExecutor;
    }

    public void connectionClosed(ServerConnection c) {
        connections.remove(c);
    }

    public Collection<ServerConnection> connections() {
        return new ArrayList<>(connections);
    }

    /** Breaks the leases on a path of a share that changed behind the server's back. */
    public int breakLeases(String share, String path) {
        int n = 0;
        for (ServerConnection c : connections()) {
            n += c.breakLeases(share, path);
        }
        return n;
    }

    /** Completes the watches on a directory whose entries changed. */
    public int notifyChanged(String share, String path) {
        int n = 0;
        for (ServerConnection c : connections()) {
            n += c.notifyChanged(share, path);
        }
        return n;
    }

    /** The directories of a share that clients watch, with the time the earliest watch on each began. */
    public Map<String, Long> watchedDirectories(String share) {
        Map<String, Long> out = new HashMap<>();
        for (ServerConnection c : connections()) {
            c.watchedDirectories(share, out);
        }
        return out;
    }

    @Override
    public String toString() {
        return "SmbServer[port " + port() + ", " + connections.size() + " connections, " + stats + "]";
    }
}
