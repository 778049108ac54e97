/*
 * Accepts TCP connections, reads ONC RPC calls from each and answers them through the program
 * registered under the call's program number. start binds the port and runs an accept thread;
 * serveSocket, also usable alone after startWithoutListener, gives each socket a virtual reader
 * thread. That thread hands each record to a virtual-thread-per-task executor running handle.
 * handle decodes the call header, answers version mismatches and unknown programs or versions
 * itself, has the configured ServerAuth check the credentials, and run calls the program and
 * writes the accepted reply. Failures become AUTH_ERROR, GARBAGE_ARGS or SYSTEM_ERR replies; close
 * stops accepting, closes every connection and interrupts running calls.
 */
package net.velledex.rpc;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * An ONC RPC version 2 server over TCP (RFC 5531). Each connection has a reader; each call runs
 * on a thread of its own, so a slow call holds up no other, and its reply goes out when it is done.
 */
public final class RpcServer implements Closeable {

    /** The largest record taken: a megabyte of WRITE data and its headers fit many times over. */
    static final int MAX_RECORD = 4 * 1024 * 1024;

    private final RpcServerConfig config;
    /**
     * One program per program number; registering a second with the same number replaces the
     * first.
     */
    private final Map<Integer, RpcProgram> programs = new ConcurrentHashMap<>();
    /**
     * Live connections; each removes itself through the onClose given in serveSocket.
     */
    private final Set<RpcConnection> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    private volatile ServerSocket listener;
    /**
     * Volatile because the accept thread and serveSocket read it while close clears it.
     */
    private volatile boolean running;

    public RpcServer(RpcServerConfig config) {
        this.config = config;
    }

    public void register(RpcProgram program) {
        programs.put(program.program(), program);
    }

    /** Listens on the configured port and serves whoever connects. */
    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        // Reuse lets a restarted server bind the port while the last run's connections still
        // linger in TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(config.port()));
        listener = socket;
        // Set before the accept thread starts, so its loop runs from the start.
        running = true;
        Thread.ofPlatform().daemon().name("rpc-accept-" + socket.getLocalPort()).start(() -> {
            while (running) {
                try {
                    serveSocket(socket.accept());
                } catch (IOException e) {
                    // close clears running and closes the socket, which makes accept throw; that
                    // ends the loop silently, while other failures are logged and accepting goes
                    // on.
                    if (running && !socket.isClosed()) {
                        NfsLog.warn("accepting a connection failed: %s", e);
                    }
                }
            }
        });
    }

    /** Serves only the connections handed to {@link #serveSocket}. */
    public void startWithoutListener() {
        running = true;
    }

    /** Serves an accepted connection until it closes. */
    public RpcConnection serveSocket(Socket socket) throws IOException {
        if (!running) {
            socket.close();
            throw new IOException("the RPC server is not running");
        }
        // At maxConnections, the new socket is closed and the caller gets an IOException.
        if (connections.size() >= config.maxConnections()) {
            socket.close();
            throw new IOException("already serving " + connections.size() + " connections, the most allowed");
        }
        socket.setTcpNoDelay(true);
        // The onClose lambda must name the connection before it exists, so a one-element array
        // holds it until the next line fills it.
        RpcConnection[] self = new RpcConnection[1];
        RpcConnection connection = new RpcConnection(socket, () -> connections.remove(self[0]));
        self[0] = connection;
        connections.add(connection);
        Thread.ofVirtual().name("rpc-" + connection.peer()).start(
                () -> connection.readLoop(record -> workers.execute(() -> handle(connection, record))));
        return connection;
    }

    private void handle(RpcConnection connection, byte[] record) {
        Xdr in = new Xdr(record);
        int xid;
        try {
            // A record too short to hold an xid and msg_type is dropped, since there is no xid to
            // answer.
            xid = in.getInt();
            if (in.getInt() != 0) {
                return; // a reply: this end sends none of its own calls
            }
        } catch (XdrException e) {
            return;
        }
        Xdr reply = new Xdr(256);
        // Every reply begins with the call's xid and msg_type 1, REPLY.
        reply.putInt(xid).putInt(1);
        try {
            // Only RPC version 2 is spoken; any other is denied with RPC_MISMATCH, naming 2 as
            // both the lowest and highest version.
            if (in.getInt() != 2) {
                reply.putInt(1).putInt(0).putInt(2).putInt(2); // MSG_DENIED, RPC_MISMATCH, 2..2
                connection.send(reply.toByteArray());
                return;
            }
            int prog = in.getInt();
            int vers = in.getInt();
            int proc = in.getInt();
            int credFlavor = in.getInt();
            byte[] cred = in.getOpaque(400);
            // Captures the bytes from the xid through the credential before the verifier is read,
            // since an RPCSEC_GSS verifier is a signature over exactly these.
            byte[] header = in.bytes(0, in.position());
            int verfFlavor = in.getInt();
            byte[] verf = in.getOpaque(400);

            RpcProgram program = programs.get(prog);
            if (program == null) {
                // Accepted with an empty AUTH_NONE verifier.
                accepted(reply, 0, new byte[0], 1); // PROG_UNAVAIL
            } else if (vers < program.lowVersion() || vers > program.highVersion()) {
                // accept_stat 2 is PROG_MISMATCH, followed by the versions this program serves.
                accepted(reply, 0, new byte[0], 2).putInt(program.lowVersion()).putInt(program.highVersion());
            } else {
                ServerAuth.Verdict verdict = config.auth().accept(new ServerAuth.Call(proc, credFlavor, cred,
                        verfFlavor, verf, header, in, connection.peerAddress()));
                if (verdict == null) {
                    return; // dropped, as RPCSEC_GSS drops a call outside its window
                }
                run(connection, program, proc, verdict, reply);
            }
        } catch (RpcException.Auth e) {
            NfsLog.debug("refused a call from %s: %s", connection.peer(), e.getMessage());
            // Built anew because the partial reply may already hold accepted-reply fields; an Auth
            // thrown anywhere in the call, the program included, ends here.
            reply = new Xdr(32).putInt(xid).putInt(1).putInt(1).putInt(1).putInt(e.authStat()); // MSG_DENIED, AUTH_ERROR
        } catch (XdrException e) {
            // An XdrException from the call header or the flavor's checks ends here; one from the
            // program is caught in run.
            reply = accepted(new Xdr(32).putInt(xid).putInt(1), 0, new byte[0], 4); // GARBAGE_ARGS
        } catch (IOException | RuntimeException e) {
            NfsLog.error(e, "a call from %s failed", connection.peer());
            // Any other failure, a RuntimeException in a program included, is logged and answered
            // with accept_stat 5.
            reply = accepted(new Xdr(32).putInt(xid).putInt(1), 0, new byte[0], 5); // SYSTEM_ERR
        }
        connection.send(reply.toByteArray());
    }

    private void run(RpcConnection connection, RpcProgram program, int proc, ServerAuth.Verdict verdict, Xdr reply)
            throws IOException {
        int stat = 0;
        // A non-null control means the flavor answered the call itself, so no program runs.
        byte[] results = verdict.control();
        if (results == null) {
            results = new byte[0];
            // Procedure 0, NULL, returns empty results without reaching the program.
            if (proc != 0) {
                Xdr out = new Xdr(512);
                try {
                    program.dispatch(new RpcRequest(proc, verdict.args(), connection.peer(), verdict.principal(),
                            connection), out);
                    results = out.toByteArray();
                } catch (RpcException.Accept e) {
                    // The program's accept_stat replaces SUCCESS, and no results follow it.
                    stat = e.acceptStat();
                } catch (XdrException e) {
                    NfsLog.debug("call from %s does not decode: %s", connection.peer(), e.getMessage());
                    stat = 4; // GARBAGE_ARGS
                }
            }
        }
        accepted(reply, verdict.verfFlavor(), verdict.verfBody(), stat);
        // Results follow only on SUCCESS, wrapped by the flavor; for AUTH_SYS the wrap returns
        // them as they are.
        if (stat == 0) {
            byte[] wrapped = verdict.wrap().apply(results);
            reply.putRaw(wrapped, 0, wrapped.length);
        }
    }

    private static Xdr accepted(Xdr reply, int verfFlavor, byte[] verf, int acceptStat) {
        // reply_stat 0 is MSG_ACCEPTED, then the verifier as flavor and opaque body, then the
        // accept_stat.
        return reply.putInt(0).putInt(verfFlavor).putOpaque(verf).putInt(acceptStat);
    }

    public SocketAddress boundAddress() {
        ServerSocket s = listener;
        // Null until start has bound a listener.
        return s == null ? null : s.getLocalSocketAddress();
    }

    public int boundPort() {
        ServerSocket s = listener;
        // -1 until start has bound a listener.
        return s == null ? -1 : s.getLocalPort();
    }

    public int connectionCount() {
        return connections.size();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasListener() {
        return listener != null;
    }

    @Override
    public void close() {
        running = false;
        ServerSocket s = listener;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        // Iterates over a copy, since each close removes its connection from the set.
        for (RpcConnection c : connections.toArray(new RpcConnection[0])) {
            c.close();
        }
        // shutdownNow interrupts calls still running.
        workers.shutdownNow();
    }
}
