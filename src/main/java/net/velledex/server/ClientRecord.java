package net.velledex.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.proto.ClientOwner;
import net.velledex.proto.FileHandle;
import net.velledex.proto.SessionId;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.util.NfsLog;

/**
 * The server's memory of one NFSv4.1 client: the id it was assigned by EXCHANGE_ID, the sessions
 * created for it, and the per-caller views into the file system it holds.
 */
final class ClientRecord {

    /**
     * The most views, and the most distinct callers, one client may have at once.
     */
    static final int MAX_VIEWS = 1024;

    /**
     * The resources that serving one of a client's callers requires: a view into a file system of
     * that caller's, a cache of the file handles issued through it, and the state taken out
     * against it.
     */
    static final class View {
        private final NfsFileSystem filesystem;            //the file system the caller talks to
        private final FileHandleStore handles;             //the file handles issued through it
        private final StateManager state;                  //the opens and locks taken out against it

        View(final NfsFileSystem filesystem, final int handleCacheSize) {
            this.filesystem = filesystem;
            this.state = new StateManager(filesystem);
            this.handles = new FileHandleStore(handleCacheSize);
        }

        NfsFileSystem filesystem() {
            return filesystem;
        }

        FileHandleStore handles() {
            return handles;
        }

        StateManager state() {
            return state;
        }

        /**
         * Releases the state taken out through this view, clears its handles and closes the file
         * system.
         */
        private void release() {
            state.releaseAll();
            handles.clear();
            if (filesystem == null) {
                return;
            }
            try {
                filesystem.close();
            } catch (RuntimeException e) {
                NfsLog.warn("closing a client's filesystem failed: %s", e);
            }
        }
    }

    private final long clientId;                           //the id EXCHANGE_ID assigned to the client
    private final ClientOwner owner;                       //as it described itself then
    private final RpcPrincipal principal;                  //the caller that created it
    private final String ownerIdentity;                    //that caller's identity, in the form views are keyed by
    private final int handleCacheSize;                     //how many file handles each of its views is given
    private final FileHandle rootHandle;                   //the root file handle
    //guards the making and unmaking of views
    private final Object viewLock = new Object();
    //read without the lock, changed only under it
    private final Map<String, View> viewsByIdentity = new ConcurrentHashMap<>();
    //callers given the same file system share its view
    private final Map<NfsFileSystem, View> viewsByFilesystem = new IdentityHashMap<>();
    private final Map<SessionId, ServerSession> sessions = new ConcurrentHashMap<>();
    private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    private volatile boolean confirmed;                    //a session has been created for this client
    private volatile boolean reclaimComplete;              //the client has finished reclaiming its state
    private long createSessionSequence = 1L;               //the CREATE_SESSION sequence this client is at
    private NfsOpRes.CreateSession cachedCreateSession;    //the answer its last one was given

    ClientRecord(long clientId, ClientOwner owner, RpcPrincipal principal, NfsFileSystem filesystem,
                 int handleCacheSize, FileHandle rootHandle) {
        this.rootHandle = rootHandle;
        this.clientId = clientId;
        this.owner = owner;
        this.principal = principal;
        this.ownerIdentity = identityOf(principal);
        this.handleCacheSize = handleCacheSize;
        //the creating caller's file system becomes the client's first view
        View ownerView = new View(filesystem, handleCacheSize);
        viewsByFilesystem.put(filesystem, ownerView);
        viewsByIdentity.put(ownerIdentity, ownerView);
    }

    long clientId() {
        return clientId;
    }

    ClientOwner owner() {
        return owner;
    }

    RpcPrincipal principal() {
        return principal;
    }

    /**
     * The stable form of a caller's identity which views are keyed by.
     *
     * @param caller the identity to reduce
     * @return that identity, in the form by which it may be compared against another
     */
    static String identityOf(RpcPrincipal caller) {
        if (caller.gssName() != null) {
            return "gss:" + caller.gssName();
        }
        if (caller.flavor() == 1) {
            return "sys:" + caller.uid() + "@" + caller.peerAddress();  //uid not unique between hosts
        }
        return "none@" + caller.peerAddress();
    }

    /**
     * Whether the caller is the one that created this client.
     *
     * @param caller the caller making this request
     * @return whether that caller created this client
     */
    boolean isOwnedBy(RpcPrincipal caller) {
        return ownerIdentity.equals(identityOf(caller));
    }

    /**
     * Whether the caller may use this client's sessions. If the creator was authenticated, any
     * authenticated caller may; otherwise any authenticated caller may, and an unauthenticated one
     * only from the creator's address.
     *
     * @param caller the caller which would use the id
     * @return whether that caller may do so
     */
    boolean admits(RpcPrincipal caller) {
        if (principal.isAuthenticated()) {
            return caller.isAuthenticated();
        }
        if (caller.isAuthenticated()) {
            return true;
        }
        return Objects.equals(principal.peerAddress(), caller.peerAddress());
    }

    FileHandle rootHandle() {
        return rootHandle;
    }

    /**
     * The lock under which views are made and unmade.
     */
    Object viewLock() {
        return viewLock;
    }

    /**
     * The view already serving the caller, if any.
     *
     * @param identity the stable form of the caller's identity
     * @return its view, or null
     */
    View viewOf(String identity) {
        return viewsByIdentity.get(identity);
    }

    /**
     * Binds the caller to the view of the file system, making one if there is none yet. A view
     * that no caller is bound to any longer is released.
     *
     * @param identity   the stable form of the caller's identity
     * @param filesystem the file system the caller was given
     * @return the view serving the caller
     * @throws NfsStatusException if the client already has as many views or callers as it may
     */
    View bind(String identity, NfsFileSystem filesystem) throws NfsStatusException {
        synchronized (viewLock) {
            View filesystemView = viewsByFilesystem.get(filesystem);
            boolean newCaller = !viewsByIdentity.containsKey(identity);
            if ((filesystemView == null && viewsByFilesystem.size() >= MAX_VIEWS)
                    || (newCaller && viewsByIdentity.size() >= MAX_VIEWS)) {
                NfsLog.warn("clientid %x already holds %d views for %d callers; refusing another",
                        clientId, viewsByFilesystem.size(), viewsByIdentity.size());
                throw new NfsStatusException(10008,
                        "this client is already serving as many distinct callers as it may");
            }
            if (filesystemView == null) {
                filesystemView = new View(filesystem, handleCacheSize);
                viewsByFilesystem.put(filesystem, filesystemView);
            }
            View previous = viewsByIdentity.put(identity, filesystemView);
            if (previous != null && previous != filesystemView && !viewsByIdentity.containsValue(previous)) {
                //the caller's former view has no callers left: release what was taken out through it
                viewsByFilesystem.remove(previous.filesystem());
                previous.release();
            }
            return filesystemView;
        }
    }

    /**
     * Whether any of the client's views has issued the file handle.
     *
     * @param handle the handle to check
     * @return whether it has been issued
     */
    boolean knowsHandle(FileHandle handle) {
        synchronized (viewLock) {
            for (View v : viewsByFilesystem.values()) {
                if (v.handles().idFor(handle) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The sequence id the next CREATE_SESSION of this client must carry.
     */
    synchronized long expectedCreateSequence() {
        return createSessionSequence;
    }

    /**
     * The reply given to the last CREATE_SESSION, if the sequence is that of the last one.
     *
     * @param sequence the sequence the retried request carries
     * @return the cached reply, or null
     */
    synchronized NfsOpRes.CreateSession replayedCreateSession(long sequence) {
        return sequence == createSessionSequence - 1 ? cachedCreateSession : null;
    }

    /**
     * Caches the reply to a CREATE_SESSION and advances the expected sequence.
     */
    synchronized void recordCreateSession(NfsOpRes.CreateSession reply) {
        this.cachedCreateSession = reply;
        this.createSessionSequence++;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Tells whether the client has announced that it has finished reclaiming its state.
     *
     * @return whether reclaims have been completed on the client
     */
    boolean isReclaimComplete() {
        return reclaimComplete;
    }

    /**
     * Records that the client has finished reclaiming its state.
     */
    void setReclaimComplete() {
        this.reclaimComplete = true;
    }

    long lastActivity() {
        return lastActivity.get();
    }

    /**
     * Renews the client's lease.
     */
    void touch() {
        lastActivity.set(System.currentTimeMillis());
    }

    /**
     * Tells whether more than the lease interval has passed since the client's last activity.
     *
     * @param leaseMillis the lease interval in milliseconds
     * @param now         the time against which the lease is to be measured
     * @return whether the lease has expired
     */
    boolean isExpired(long leaseMillis, long now) {
        return now - lastActivity.get() > leaseMillis;
    }

    void addSession(ServerSession session) {
        sessions.put(session.id(), session);
        confirmed = true;                 //creating a session confirms the client
        touch();
    }

    /**
     * Removes and destroys a session of this client.
     *
     * @param id the id of the session to remove
     * @return the session, or null if the client had none by that id
     */
    ServerSession removeSession(SessionId id) {
        ServerSession session = sessions.remove(id);
        if (session != null) {
            session.destroy();
        }
        return session;
    }

    ServerSession session(SessionId id) {
        return sessions.get(id);
    }

    int sessionCount() {
        return sessions.size();
    }

    boolean hasNoSessions() {
        return sessions.isEmpty();
    }

    /**
     * Destroys all of this client's sessions and releases all of its views.
     */
    void release() {
        for (ServerSession session : sessions.values()) {
            session.destroy();
        }
        sessions.clear();
        List<View> views;
        synchronized (viewLock) {
            //the views are released outside the lock
            views = new ArrayList<>(viewsByFilesystem.values());
            viewsByFilesystem.clear();
            viewsByIdentity.clear();
        }
        for (View v : views) {
            v.release();
        }
    }

    @Override
    public String toString() {
        return "ClientRecord[" + Long.toHexString(clientId) + " " + principal.displayName()
                + (confirmed ? " confirmed " : " unconfirmed ") + sessions.size() + " sessions]";
    }
}
