/*
 * Stands for one session id on a shared connection. It sends TREE_CONNECT for disk or IPC$ trees,
 * turns on sealing per tree when a share asks for it, and sends LOGOFF on close. Its guest and
 * encryption answers come from the setup flags and from what the connection records for the
 * session.
 */
package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.util.SmbLog;

/** An authenticated session on a connection. Closing it logs off. */
public final class SmbSession implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbSession.class);

    private final SmbConnection connection;
    private final long sessionId;
    private final int sessionFlags;
    private boolean closed;

    SmbSession(SmbConnection connection, long sessionId, int sessionFlags) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.sessionFlags = sessionFlags;
    }

    public SmbConnection connection() {
        return connection;
    }

    public long sessionId() {
        return sessionId;
    }

    public boolean isGuest() {
        // True if the setup response flagged guest or the connection records the session as guest.
        return (sessionFlags & Smb2SessionSetupResponse.FLAG_IS_GUEST) != 0 || connection.sessionIsGuest(sessionId);
    }


    /** Whether every message of the session is sealed. */
    public boolean isEncrypted() {
        return connection.sessionEncrypts(sessionId);
    }

    private Smb2TreeConnectResponse treeConnect(String share) throws IOException {
        String unc = "\\\\" + connection.host() + "\\" + share;
        // Tree connects carry tree id 0; the new tree id comes back in the answer's header.
        return (Smb2TreeConnectResponse) connection.send(new Smb2TreeConnectRequest(unc), this, 0, "TREE_CONNECT to " + unc);
    }

    /** Connects a disk share. */
    public SmbDiskShare connectShare(String share) throws IOException {
        Smb2TreeConnectResponse r = treeConnect(share);
        int treeId = r.header.treeId;
        SmbDiskShare d = new SmbDiskShare(this, treeId, share, r.shareFlags);
        // A tree of the wrong type is closed before the error is thrown.
        if (r.shareType != Smb2TreeConnectResponse.SHARE_TYPE_DISK) {
            d.close();
            throw new SmbException(share + " on " + connection.host() + " is not a disk share (type " + r.shareType + ")");
        }
        // A share that requires encryption fails if the session cannot encrypt; otherwise the
        // connection is told to seal this tree.
        if (d.isEncrypted()) {
            if (!connection.sessionCanEncrypt(sessionId)) {
                d.close();
                throw new SmbException(share + " requires encryption, which this session cannot do");
            }
            connection.treeEncryption(sessionId, treeId, true);
        }
        return d;
    }

    /** Connects IPC$, where the named pipes are. */
    public SmbPipeShare connectIpc() throws IOException {
        Smb2TreeConnectResponse r = treeConnect("IPC$");
        SmbPipeShare p = new SmbPipeShare(this, r.header.treeId, r.shareFlags);
        // IPC$ is sealed only when possible; without encryption the tree stays unsealed rather
        // than failing.
        if (p.isEncrypted() && connection.sessionCanEncrypt(sessionId)) {
            connection.treeEncryption(sessionId, r.header.treeId, true);
        }
        return p;
    }

    /** The shares the server lists for this session. */
    public List<SmbShareInfo> listShares() throws IOException {
        // The IPC$ tree is closed once the list is read, and also on failure.
        try (SmbPipeShare ipc = connectIpc()) {
            return ipc.shareEnum(connection.host());
        }
    }

    @Override
    public void close() {
        // A second close does nothing. LOGOFF is sent only while the connection is up and still
        // knows the session. A timeout goes to the connection's handler, other failures are only
        // logged, and the connection forgets the session in every case.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (connection.isConnected() && connection.hasSession(sessionId)) {
                connection.send(new Smb2LogoffRequest(), this, 0, "LOGOFF", SmbConnection.teardownTimeoutMs());
            }
        } catch (SmbTimeoutException e) {
            connection.teardownTimedOut("LOGOFF", e);
        } catch (IOException e) {
            LOG.debug("LOGOFF of session 0x{0} failed: {1}", Long.toHexString(sessionId), String.valueOf(e));
        } finally {
            connection.sessionClosed(sessionId);
        }
    }

    @Override
    public String toString() {
        return "SmbSession[0x" + Long.toHexString(sessionId) + " on " + connection.host() + "]";
    }
}
