/*
 * Sends ONC RPC calls over one TCP socket and matches each reply to its caller by xid. connect
 * opens the socket, from a reserved port if configured, and the constructor starts a virtual
 * reader thread. That thread completes the future registered under each reply's first word.
 * callOnce builds the call header, lets the ClientAuth write the credential and verifier and seal
 * the arguments, registers a future in pending, writes the record and waits up to the call
 * timeout; it then decodes the reply header and hands the rest to the sealer. close, which the
 * reader also runs when the stream ends, fails every pending future, so waiting calls end at once
 * rather than at their timeout.
 */
package net.velledex.rpc;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.velledex.rpc.auth.ClientAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;

/**
 * An ONC RPC version 2 client over one TCP connection (RFC 5531). Calls may overlap: each waits
 * for the reply that carries its xid.
 */
public final class RpcClient implements Closeable {

    /**
     * Caps one reply record at 64 MiB; readRecord throws once the fragments add up past it, which
     * ends the reader and closes the client.
     */
    private static final int MAX_REPLY = 64 * 1024 * 1024;

    private final Socket socket;
    private final OutputStream out;
    private final RpcConfig config;
    /**
     * Futures of calls still awaiting a reply, keyed by xid: the reader removes an entry when a
     * reply arrives, and callOnce removes its own entry on every outcome.
     */
    private final Map<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    /**
     * Seeded from the low 32 bits of nanoTime so a new client is unlikely to start on xids an
     * earlier connection used; incrementAndGet wraps past Integer.MAX_VALUE into negatives, which
     * still serve as keys.
     */
    private final AtomicInteger xids = new AtomicInteger((int) System.nanoTime());
    /**
     * Volatile because the reader thread clears it in close while calling threads read it.
     */
    private volatile boolean open = true;

    private RpcClient(Socket socket, RpcConfig config) throws IOException {
        this.socket = socket;
        this.config = config;
        this.out = socket.getOutputStream();
        // The reader starts before connect returns; its name carries the local port, such as
        // rpc-client-1021.
        Thread.ofVirtual().name("rpc-client-" + socket.getLocalPort()).start(this::readLoop);
    }

    public static RpcClient connect(String host, int port, RpcConfig config) throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        // A reserved port has to be bound before connect, so that socket is made and bound here.
        Socket socket = config.privilegedPort() ? reservedPortSocket() : new Socket();
        try {
            socket.connect(address, config.connectTimeoutMs());
            socket.setTcpNoDelay(true);
            return new RpcClient(socket, config);
        } catch (IOException e) {
            // Closing on a failed connect or constructor releases the bound port as well as the
            // socket.
            socket.close();
            throw e;
        }
    }

    /** A socket bound to a port below 1024; where none can be had (not root), an ordinary one. */
    private static Socket reservedPortSocket() throws IOException {
        // Tries each port from 1023 down to 665. A port in use throws BindException and the loop
        // goes on, but a message containing "ermission", in either case of its first letter, ends
        // the search, since no other port in the range will bind either.
        for (int port = 1023; port >= 665; port--) {
            Socket s = new Socket();
            try {
                s.bind(new InetSocketAddress(port));
                return s;
            } catch (BindException e) {
                s.close();
                if (e.getMessage() != null && e.getMessage().contains("ermission")) {
                    break;
                }
            }
        }
        // Reached when every port in the range is taken or binding is refused; the socket then
        // connects from an ephemeral port.
        return new Socket();
    }

    private void readLoop() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            byte[] record;
            while ((record = RpcConnection.readRecord(in, MAX_REPLY)) != null) {
                // A reply's first word is its xid; a reply with no waiting future, because its
                // call already timed out or the xid is unknown, is dropped.
                CompletableFuture<byte[]> waiting = pending.remove(new Xdr(record).getInt());
                if (waiting != null) {
                    waiting.complete(record);
                }
            }
        } catch (IOException e) {
            if (open) {
                NfsLog.debug("connection to %s ends: %s", socket.getRemoteSocketAddress(), e.getMessage());
            }
        } finally {
            // End of stream, an oversized record or a socket error all close the client, which
            // fails every pending call.
            close();
        }
    }

    /**
     * Makes a call and waits for its results. Where the server no longer knows the flavor's
     * context (RPCSEC_GSS_CREDPROBLEM or CTXPROBLEM), the context is made anew and the call sent once more.
     *
     * @throws RpcException.Auth     when the server refuses the credentials
     * @throws RpcException.Accept   when it accepts the call but does not carry it out
     */
    public Xdr call(int program, int version, int procedure, ClientAuth auth, byte[] args) throws IOException {
        try {
            return callOnce(program, version, procedure, auth, args);
        } catch (RpcException.Auth e) {
            // The retry happens only where refresh returns true, and only once. The default
            // refresh returns false, so AUTH_NONE and AUTH_SYS rethrow at once, and a second
            // refusal from the retry propagates.
            if ((e.authStat() == 13 || e.authStat() == 14) && auth.refresh()) {
                return callOnce(program, version, procedure, auth, args);
            }
            throw e;
        }
    }

    private Xdr callOnce(int program, int version, int procedure, ClientAuth auth, byte[] args) throws IOException {
        if (!open) {
            throw new IOException("the connection to " + socket.getRemoteSocketAddress() + " is closed");
        }
        int xid = xids.incrementAndGet();
        Xdr call = new Xdr(args.length + 256);
        // msg_type 0 is CALL and 2 the RPC version; the 256 spare bytes leave room for this
        // header, credential and verifier.
        call.putInt(xid).putInt(0).putInt(2).putInt(program).putInt(version).putInt(procedure);
        // The flavor may make calls of its own on this client before returning, as GssClientAuth
        // does to set up its context.
        ClientAuth.Sealer sealer = auth.writeAuth(call, this);
        byte[] sealed = sealer.wrapArgs(args);
        call.putRaw(sealed, 0, sealed.length);

        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        // Registered before the write, so a reply that arrives before get is reached still finds
        // its future.
        pending.put(xid, reply);
        byte[] record;
        try {
            // The lock keeps concurrent calls' records from interleaving on the stream.
            synchronized (out) {
                RpcConnection.writeRecord(out, call.toByteArray());
            }
            record = reply.get(config.callTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("no reply from " + socket.getRemoteSocketAddress() + " within " + config.callTimeoutMs() + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for a reply");
        } catch (ExecutionException e) {
            // The future fails this way only when close completed it exceptionally.
            throw new IOException("the connection to " + socket.getRemoteSocketAddress() + " closed", e.getCause());
        } finally {
            // Removed on every path, so a timed-out xid does not linger; a late reply for it is
            // then dropped by the reader.
            pending.remove(xid);
        }

        Xdr r = new Xdr(record);
        r.getInt();
        // msg_type 1 is REPLY.
        if (r.getInt() != 1) {
            throw new RpcException("a reply that is not a reply");
        }
        if (r.getInt() == 1) { // MSG_DENIED
            // reject_stat 0 is RPC_MISMATCH, followed by the lowest and highest versions; any
            // other reject_stat is AUTH_ERROR, followed by an auth_stat.
            if (r.getInt() == 0) {
                throw new RpcException("the server speaks RPC versions " + r.getInt() + " to " + r.getInt() + " only");
            }
            int stat = r.getInt();
            throw new RpcException.Auth(stat, "the server refused the credentials (auth_stat " + stat + ")");
        }
        int verfFlavor = r.getInt();
        // The verifier body is read with a 400-byte limit.
        byte[] verf = r.getOpaque(400);
        int stat = r.getInt();
        // accept_stat 0 is SUCCESS; any other value has no results to read.
        if (stat != 0) {
            throw new RpcException.Accept(stat, "the server did not carry out the call (accept_stat " + stat + ")");
        }
        return sealer.unwrapResults(verfFlavor, verf, r);
    }

    public String host() {
        return socket.getInetAddress().getHostName();
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Cleared before the socket closes, so readLoop's catch sees it false and logs nothing for
        // a close this end asked for.
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        // close can run twice, from a caller and then from the reader's finally; completing a
        // future that is already done has no effect.
        for (CompletableFuture<byte[]> f : pending.values()) {
            f.completeExceptionally(new IOException("connection closed"));
        }
    }
}
