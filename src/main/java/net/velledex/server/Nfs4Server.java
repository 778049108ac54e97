package net.velledex.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velledex.proto.Verifier;
import net.velledex.proto.op.ServerOwner;
import net.velledex.rpc.RpcConnection;
import net.velledex.rpc.RpcServer;
import net.velledex.util.NfsLog;

/**
 * The NFSv4.1 server front door: start, serve, close. It either listens itself or serves
 * connections a host has accepted.
 */
public final class Nfs4Server implements Closeable {

    private final Nfs4ServerConfig config;
    private final ClientRegistry registry;
    private final net.velledex.rpc.RpcServer rpc;

    private final ScheduledExecutorService leaseSweeper;
    private final AtomicBoolean running = new AtomicBoolean();

    public Nfs4Server(Nfs4ServerConfig config) {
        // This is checked before the registry, RPC server or sweeper thread are created.
        if (config.authenticator() == null) {
            throw new IllegalArgumentException("Nfs4ServerConfig needs an authenticator");
        }

        this.config = config;
        this.registry = new ClientRegistry(config, config.authenticator());
        this.rpc = new RpcServer(config.rpc());

        // One random verifier is made per server instance, so a newly constructed server presents
        // a different write verifier to clients.
        Verifier writeVerifier = Verifier.random();
        ServerOwner serverOwner = ServerOwner.of(config.serverOwnerId() != null
                ? config.serverOwnerId() : defaultOwnerId());
        rpc.register(new Nfs4Program(config, registry, serverOwner, writeVerifier));

        // the sweeper runs every third of a lease (at least every 5 s), so a dead client is
        // reaped about one lease after its last word
        this.leaseSweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nfs4-lease-sweeper");
            // The thread is a daemon so it does not keep the JVM alive if close is never called.
            t.setDaemon(true);
            return t;
        });
    }

    //----- construction helpers -----

    private static String defaultOwnerId() {
        try {
            return "nfs4-server/" + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "nfs4-server";
        }
    }

    //----- lifecycle -----

    public void start() throws IOException {
        // compareAndSet lets only one of start or startWithoutListener ever succeed on an
        // instance.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        rpc.start();
        startSweeper();
        NfsLog.info("NFSv4.1 server listening on %s, lease %ds", rpc.boundAddress(), config.leaseSeconds());
    }

    /** Start serving WITHOUT a listener - for a host that accepts connections itself and
     * hands them over via {@link #serveSocket}. */
    public void startWithoutListener() {
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        rpc.startWithoutListener();
        startSweeper();
        NfsLog.info("NFSv4.1 server started for a host's own listener, lease %ds", config.leaseSeconds());
    }

    /** Serve one already-accepted TCP stream as an NFS connection - the host's accept seam. */
    public RpcConnection serveSocket(Socket accepted) throws IOException {
        return rpc.serveSocket(accepted);
    }

    private void startSweeper() {
        // Example: a 90 s lease gives 30 000 ms. A 9 s lease gives 3 000, which is raised to 5
        // 000, so sweeps never come more often than every 5 s.
        long period = Math.max(5_000L, config.leaseMillis() / 3L);
        // With a fixed delay the next sweep waits for the previous one to finish, so sweeps never
        // overlap.
        leaseSweeper.scheduleWithFixedDelay(this::sweepLeases, period, period, TimeUnit.MILLISECONDS);
    }

    private void sweepLeases() {
        try {
            int expired = registry.expireStaleClients(config.leaseMillis());
            if (expired > 0) {
                NfsLog.info("released the state of %d client(s) whose lease expired", expired);
            }
        } catch (RuntimeException e) {
            NfsLog.error(e, "the lease sweeper failed");
        }
    }

    /** The port actually bound (useful when configured with port 0). */
    public int port() {
        return rpc.boundPort();
    }

    public SocketAddress address() {
        return rpc.boundAddress();
    }

    public boolean isRunning() {
        // Both must hold: started and not closed, and the RPC layer still up.
        return running.get() && rpc.isRunning();
    }

    /** The number of client leases currently on record. */
    public int clientCount() {
        return registry.clientCount();
    }

    /** The number of live sessions. */
    public int sessionCount() {
        return registry.sessionCount();
    }

    /** The number of client connections currently being served. */
    public int connectionCount() {
        return rpc.connectionCount();
    }

    public Nfs4ServerConfig config() {
        return config;
    }

    @Override
    public void close() {
        // Only the first close after a start does anything. Closing an unstarted or already closed
        // server is a no-op.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Further sweeps are stopped before connections close and the registry shuts down.
        leaseSweeper.shutdownNow();
        rpc.close();
        registry.shutdown();
        NfsLog.info("NFSv4.1 server stopped");
    }

    @Override
    public String toString() {
        return running.get() ? "Nfs4Server[" + (rpc.hasListener() ? rpc.boundAddress() : "hosted") + "]" : "Nfs4Server[stopped]";
    }
}
