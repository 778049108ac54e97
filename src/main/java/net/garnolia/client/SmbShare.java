package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.util.SmbLog;

/** A tree connection on a session: a disk share or IPC$. Closing it disconnects the tree. */
public abstract class SmbShare implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbShare.class);

    /** The FileId of an IOCTL that names no file: all ones. */
    public static final byte[] NO_FILE_ID = filled();

    final SmbSession session;
    final int treeId;
    final String shareName;
    final int shareFlags;
    private boolean closed;

    SmbShare(SmbSession session, int treeId, String shareName, int shareFlags) {
        this.session = session;
        this.treeId = treeId;
        this.shareName = shareName;
        this.shareFlags = shareFlags;
    }

    private static byte[] filled() {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    public SmbSession session() {
        return session;
    }

    public String shareName() {
        return shareName;
    }

    /** Whether the server seals everything on this share. */
    public boolean isEncrypted() {
        return (shareFlags & Smb2TreeConnectResponse.SHAREFLAG_ENCRYPT_DATA) != 0;
    }

    /** Whether the share is part of a DFS namespace. */
    public boolean isDfs() {
        return (shareFlags & (Smb2TreeConnectResponse.SHAREFLAG_DFS | 0x2)) != 0;
    }

    Smb2Response send(Smb2Request req) throws IOException {
        return session.connection().send(req, session, treeId);
    }

    /** Closes a handle, ignoring a failure: the handle is forgotten either way. */
    void closeQuietly(byte[] fileId) {
        try {
            send(new Smb2CloseRequest(fileId));
        } catch (IOException e) {
            LOG.debug("closing a handle on {0} failed: {1}", shareName, String.valueOf(e));
        }
    }

    /**
     * An IOCTL (or FSCTL when {@code fsctl}) on {@code fileId} with {@code input}, answered by at
     * most {@code maxOutput} bytes.
     */
    public byte[] ioctl(int ctlCode, byte[] fileId, byte[] input, int maxOutput, boolean fsctl) throws IOException {
        Smb2IoctlRequest req = new Smb2IoctlRequest();
        req.ctlCode = ctlCode;
        req.fileId = fileId;
        req.input = input == null ? new byte[0] : input;
        req.maxOutputResponse = maxOutput;
        req.flags = fsctl ? 1 : 0;
        return ((Smb2IoctlResponse) send(req)).output;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        SmbConnection c = session.connection();
        try {
            if (c.isConnected() && c.hasSession(session.sessionId())) {
                send(new Smb2TreeDisconnectRequest());
            }
        } finally {
            c.treeDisconnected(session.sessionId(), treeId);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + shareName + " tid=0x" + Integer.toHexString(treeId) + "]";
    }
}
