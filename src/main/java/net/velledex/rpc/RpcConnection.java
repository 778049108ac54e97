/*
 * Reads ONC RPC record-marked messages from one server-side socket and writes the replies back on
 * it. readLoop reads records with readRecord until the stream ends or fails and hands each to the
 * server's handler; send writes a reply through writeRecord while locking the stream, so
 * concurrent workers cannot interleave. readRecord and writeRecord are static and are also used by
 * RpcClient on its side. close runs onClose, which the server uses to drop the connection from its
 * set.
 */
package net.velledex.rpc;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Consumer;

import net.velledex.util.NfsLog;

/**
 * One TCP connection of an {@link RpcServer}: it reads record-marked calls (RFC 5531 section 11)
 * and hands each on, and writes the replies, each as one last fragment.
 */
public final class RpcConnection implements Closeable {

    private final Socket socket;
    private final OutputStream out;
    private final String peer;
    private final Runnable onClose;
    /**
     * Volatile because the reader, reply senders and the server all read or clear it.
     */
    private volatile boolean open = true;

    RpcConnection(Socket socket, Runnable onClose) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        this.onClose = onClose;
    }

    String peer() {
        return peer;
    }

    String peerAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    /** Reads records until the stream ends, passing each to {@code handler}. */
    void readLoop(Consumer<byte[]> handler) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            // Checked before each record, so a close from send or from the server stops the loop
            // after the current record.
            while (open) {
                byte[] record = readRecord(in, RpcServer.MAX_RECORD);
                if (record == null) {
                    break;
                }
                handler.accept(record);
            }
        } catch (IOException e) {
            if (open) {
                NfsLog.debug("connection from %s ends: %s", peer, e.getMessage());
            }
        } finally {
            // The finally runs close, and so onClose, however the loop ended.
            close();
        }
    }

    /** One record of up to {@code max} bytes, or null where the stream ends before a record starts. */
    static byte[] readRecord(DataInputStream in, int max) throws IOException {
        // Grows by one copy per fragment until the last fragment arrives.
        byte[] record = new byte[0];
        boolean first = true;
        while (true) {
            int header;
            try {
                header = in.readInt();
            } catch (EOFException e) {
                // End of stream before any header is a clean end; end of stream after a non-last
                // fragment is a cut-off record and is rethrown.
                if (first) {
                    return null;
                }
                throw e;
            }
            first = false;
            // The low 31 bits are the fragment length; the top bit marks the last fragment, which
            // makes the header negative.
            int length = header & 0x7fffffff;
            // Comparing against max minus the bytes so far cannot overflow an int: with max 4 MiB
            // and 3 MiB already read, a 2 MiB fragment is refused.
            if (length > max - record.length) {
                throw new IOException("a record of more than " + max + " bytes");
            }
            int at = record.length;
            record = Arrays.copyOf(record, at + length);
            in.readFully(record, at, length);
            if (header < 0) { // the last fragment
                return record;
            }
        }
    }

    /** Writes one record as a single last fragment. */
    static void writeRecord(OutputStream out, byte[] record) throws IOException {
        int length = record.length;
        byte[] framed = new byte[length + 4];
        // Sets the top bit to mark the sole fragment as last: a 100-byte record gets the header
        // 0x80000064.
        framed[0] = (byte) ((length >>> 24) | 0x80);
        framed[1] = (byte) (length >>> 16);
        framed[2] = (byte) (length >>> 8);
        framed[3] = (byte) length;
        System.arraycopy(record, 0, framed, 4, length);
        // Header and body go out in one write, then flush so the reply is not left in a buffer.
        out.write(framed);
        out.flush();
    }

    void send(byte[] reply) {
        try {
            synchronized (out) {
                writeRecord(out, reply);
            }
        } catch (IOException e) {
            NfsLog.debug("a reply to %s was lost: %s", peer, e.getMessage());
            // A reply that cannot be written closes the connection, and the reader loop ends with
            // it.
            close();
        }
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // After a close has finished, a later call returns here without closing the socket or
        // running onClose again.
        if (!open) {
            return;
        }
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
        onClose.run();
    }

    @Override
    public String toString() {
        return "RpcConnection[" + peer + (open ? "]" : " closed]");
    }
}
