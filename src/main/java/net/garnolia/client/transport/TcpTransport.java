/*
 * Moves SMB2 PDUs over a TCP socket, either as a client that dials out or as a server over an
 * accepted socket. connect sets up buffered streams, marks the transport connected and starts a
 * daemon reader thread that parses frames and hands each PDU to the listener. send frames each PDU
 * and writes it under a lock, and it fails until connect has run. close shuts the socket once; the
 * reader then ends and reports the disconnect to the listener once, with a cause only when the
 * stream failed while the transport was still open.
 */
package net.garnolia.client.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.SmbProtocolException;

/**
 * SMB2 over direct TCP (MS-SMB2 2.1): each PDU behind a 4-byte header, a zero byte and a 24-bit
 * big-endian length. One daemon thread reads and delivers; sends are serialized.
 */
public final class TcpTransport implements SmbTransport {

    private final String host;
    private final int port;
    private final int connectTimeoutMs;
    private final boolean tcpNoDelay;
    /**
     * This is null on a client until connect succeeds and is set from the start on a server.
     */
    private volatile Socket socket;
    /**
     * Assigned in connect and used only under writeLock.
     */
    private OutputStream out;
    private final Object writeLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Makes sure onDisconnect is called only once.
     */
    private final AtomicBoolean told = new AtomicBoolean();
    private volatile boolean connected;

    /** A client transport that connects to {@code host:port}. */
    public TcpTransport(String host, int port, int connectTimeoutMs, boolean tcpNoDelay) {
        this.host = host;
        this.port = port;
        this.connectTimeoutMs = connectTimeoutMs;
        this.tcpNoDelay = tcpNoDelay;
    }

    /** A server transport over an accepted socket; host and port are the peer's. */
    public TcpTransport(Socket accepted, boolean tcpNoDelay) {
        this.socket = accepted;
        this.host = accepted.getInetAddress().getHostAddress();
        this.port = accepted.getPort();
        this.connectTimeoutMs = 0;
        this.tcpNoDelay = tcpNoDelay;
    }

    @Override
    public void connect(Listener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        Socket s = socket;
        if (s == null) {
            s = new Socket();
            try {
                // A timeout of 0 waits without limit, and Math.max turns a negative value into 0.
                // On failure the socket is closed before the error is rethrown.
                s.connect(new InetSocketAddress(host, port), Math.max(0, connectTimeoutMs));
            } catch (IOException e) {
                s.close();
                throw e;
            }
            socket = s;
        }
        s.setTcpNoDelay(tcpNoDelay);
        s.setKeepAlive(true);
        // The streams are set before connected turns true, so a send that sees connected as true
        // also sees out.
        out = new BufferedOutputStream(s.getOutputStream(), 65536);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
        connected = true;
        Thread reader = new Thread(() -> read(in, listener), "smb-tcp " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(DataInputStream in, Listener listener) {
        Throwable cause = null;
        try {
            while (true) {
                // A clean end of stream between frames leaves the loop with no cause.
                int type = in.read();
                if (type < 0) {
                    break;
                }
                // The three bytes form a big-endian length: 00 01 00 gives 256 and 01 00 00 gives
                // 65536.
                int length = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
                if (type != 0) {
                    // 0x85 is a NetBIOS keepalive with no payload; nothing else belongs on port 445.
                    if (type == 0x85 && length == 0) {
                        continue;
                    }
                    throw new SmbProtocolException(String.format("a transport frame of type 0x%02X", type));
                }
                byte[] pdu = new byte[length];
                // An end of stream inside a frame throws EOFException, which also ends the loop
                // with no cause.
                in.readFully(pdu);
                listener.onPacket(pdu);
            }
        } catch (EOFException e) {
            cause = null;
        } catch (IOException | RuntimeException e) {
            // An error raised after close, such as the socket closed by this side, is not reported
            // as a cause.
            cause = closed.get() ? null : e;
        } finally {
            // Closing here makes every later send fail with an IOException.
            close();
            if (told.compareAndSet(false, true)) {
                listener.onDisconnect(cause);
            }
        }
    }

    @Override
    public void send(byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    @Override
    public void send(byte[] pdu, int off, int len) throws IOException {
        // A PDU larger than MAX_PDU_SIZE is rejected before the lock is taken.
        if (len > MAX_PDU_SIZE) {
            throw new SmbProtocolException("a PDU of " + len + " bytes is more than the transport can frame");
        }
        // The lock keeps each frame header next to its PDU when several threads send at once.
        synchronized (writeLock) {
            if (!connected) {
                throw new IOException("the connection to " + host + ":" + port + " is closed");
            }
            try {
                // The frame header is a zero type byte followed by the length in 24 bits
                // big-endian; 70000 becomes 00 01 11 70.
                out.write(new byte[] {0, (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
                out.write(pdu, off, len);
                out.flush();
            } catch (IOException e) {
                // A failed write closes the transport. The reader then sees the socket fail while
                // closed and reports no cause, so the error reaches only this caller.
                close();
                throw e;
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public InetSocketAddress localAddress() {
        Socket s = socket;
        return s == null ? null : (InetSocketAddress) s.getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress remoteAddress() {
        Socket s = socket;
        return s == null ? null : (InetSocketAddress) s.getRemoteSocketAddress();
    }

    @Override
    public void close() {
        // connected turns false on every call, but only the first call closes the socket.
        connected = false;
        if (closed.compareAndSet(false, true)) {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
