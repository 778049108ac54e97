package net.velledex.server;

import java.io.IOException;

import net.velledex.proto.FileHandle;
import net.velledex.proto.FsId;
import net.velledex.proto.Stateid;
import net.velledex.rpc.RpcConnection;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileAttributes;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.server.vfs.NfsFileType;

/**
 * Server-side per-COMPOUND state - the current and saved filehandles, the "current stateid",
 * the bound session, and the common lookup helpers ({@link #resolve(FileHandle)},
 * {@link #requireDirectory}, and so on). One is made for each COMPOUND, so anything cached
 * here lives for a single request.
 */
final class CompoundContext {

    /** The single fsid of the export: "nfs4". */
    private static final FsId EXPORT_FSID = new FsId(0x6e667334L, 1L);

    /** Pinned file-id of the export root. */
    private static final long ROOT_FILE_ID = 0x4e465334524f4f54L; // "NFS4ROOT"

    private final RpcPrincipal principal;
    private final RpcConnection connection;
    private final Nfs4ServerConfig config;
    private final ClientRegistry registry;
    private final String tag;

    /** The client of the bound session. */
    private ClientRecord client;
    private ServerSession session;

    /** The caller's view of the export, resolved lazily and at most once per COMPOUND. */
    private ClientRecord.View view;

    // The current and saved filehandles.
    private NfsFile currentFile;
    private FileHandle currentHandle;
    private NfsFile savedFile;
    private FileHandle savedHandle;

    /** The "current stateid", used when an op quotes the special current stateid. */
    private Stateid currentStateid = Stateid.ANONYMOUS;

    CompoundContext(RpcPrincipal principal, RpcConnection connection, Nfs4ServerConfig config,
                    ClientRegistry registry, String tag) {
        this.principal = principal;
        this.connection = connection;
        this.config = config;
        this.registry = registry;
        this.tag = tag;
    }

    RpcPrincipal principal() {
        return principal;
    }

    RpcConnection connection() {
        return connection;
    }

    Nfs4ServerConfig config() {
        return config;
    }

    String tag() {
        return tag;
    }

    FsId fsid() {
        return EXPORT_FSID;
    }

    ClientRecord client() {
        return client;
    }

    /** Installed once SEQUENCE binds the session; stateful ops then have a client. */
    void bind(ServerSession boundSession) {
        this.session = boundSession;
        this.client = boundSession.client();
    }

    ServerSession session() {
        return session;
    }

    /**
     * The view is looked up once and reused for the rest of the COMPOUND. Everything that goes
     * through here (filesystem, state, handles, forgetHandle, requireWritable) fails with
     * NFS4ERR_OP_NOT_IN_SESSION until bind has run.
     */
    private ClientRecord.View view() throws NfsStatusException {
        if (client == null) {
            throw new NfsStatusException(10071 /* NFS4ERR_OP_NOT_IN_SESSION */,
                    "this operation needs a session, and the COMPOUND has no SEQUENCE");
        }
        if (view == null) {
            view = registry.viewFor(client, principal);
        }
        return view;
    }

    /** The export this COMPOUND works in, as the {@link #view} resolved for the principal. */
    NfsFileSystem filesystem() throws NfsStatusException {
        return view().filesystem();
    }

    /** The {@link StateManager} of the caller's view. */
    StateManager state() throws NfsStatusException {
        return view().state();
    }

    /** The filehandle for {@code f}, minting (or fetching) it in the caller's own view. */
    FileHandle handleFor(NfsFile f) throws NfsStatusException {
        ClientRecord.View v = view();
        // The root handle comes from the client, not from the view's store, so it keeps resolving
        // even after the store trims or clears its entries.
        return f.isRoot() ? client.rootHandle() : v.handles().handleFor(f);
    }

    /** Resolve a filehandle from an arg into the file it names. */
    NfsFile resolve(FileHandle fh) throws IOException {
        ClientRecord.View v = view();
        // This is checked before the store lookup because the store never mints the root handle.
        if (client.rootHandle().equals(fh)) {
            return v.filesystem().root();
        }
        String id = v.handles().idFor(fh);
        if (id == null) {
            // A handle this client was given under another caller is STALE; an unknown one is STALE
            // where file ids survive renames, and FHEXPIRED otherwise.
            if (client.knowsHandle(fh)) {
                throw new NfsStatusException(70 /* NFS4ERR_STALE */,
                        "that filehandle was issued to a different caller of this client");
            }
            throw new NfsStatusException(v.filesystem().idsSurviveRename()
                    ? 70 /* NFS4ERR_STALE */ : 10014 /* NFS4ERR_FHEXPIRED */,
                    "this server has no record of that filehandle");
        }
        NfsFile f = v.filesystem().resolveId(id);
        // The store still maps the handle, but the file behind its id is gone. That is always
        // STALE, whatever the filesystem's rename behaviour.
        if (f == null) {
            throw new NfsStatusException(70 /* NFS4ERR_STALE */, "the file behind that handle no longer exists");
        }
        return f;
    }

    /** Drop the remembered filehandle of a file id in the caller's view. */
    void forgetHandle(String id) throws NfsStatusException {
        view().handles().forget(id);
    }

    NfsFile currentFile() throws NfsStatusException {
        if (currentFile == null) {
            throw new NfsStatusException(10020 /* NFS4ERR_NOFILEHANDLE */, "there is no current filehandle");
        }
        return currentFile;
    }

    FileHandle currentHandle() throws NfsStatusException {
        if (currentHandle == null) {
            throw new NfsStatusException(10020 /* NFS4ERR_NOFILEHANDLE */, "there is no current filehandle");
        }
        return currentHandle;
    }

    boolean hasCurrent() {
        return currentFile != null;
    }

    /**
     * Minting the handle needs a view, so this form fails without a session. The two-argument form
     * below takes a handle already in hand and never throws.
     */
    void setCurrent(NfsFile f) throws NfsStatusException {
        this.currentFile = f;
        this.currentHandle = handleFor(f);
    }

    void setCurrent(NfsFile f, FileHandle fh) {
        this.currentFile = f;
        this.currentHandle = fh;
    }

    /** SAVEFH. */
    void save() throws NfsStatusException {
        // If there is no current filehandle this throws NFS4ERR_NOFILEHANDLE before either field
        // is assigned, so an earlier saved pair is left as it was.
        savedFile = currentFile();
        savedHandle = currentHandle();
    }

    /** RESTOREFH. */
    void restore() throws NfsStatusException {
        // An empty saved slot gives NFS4ERR_RESTOREFH here, but NFS4ERR_NOFILEHANDLE from
        // savedFile().
        if (savedFile == null) {
            throw new NfsStatusException(10030 /* NFS4ERR_RESTOREFH */, "there is no saved filehandle to restore");
        }
        this.currentFile = savedFile;
        this.currentHandle = savedHandle;
    }

    NfsFile savedFile() throws NfsStatusException {
        if (savedFile == null) {
            throw new NfsStatusException(10020 /* NFS4ERR_NOFILEHANDLE */, "there is no saved filehandle");
        }
        return savedFile;
    }

    /** Replace a quoted "current stateid" in op args with the actual current stateid. */
    Stateid resolveStateid(Stateid s) {
        // A null stateid passes through unchanged. Only the special current stateid is swapped.
        return s != null && s.isCurrent() ? currentStateid : s;
    }

    void setCurrentStateid(Stateid s) {
        // A null leaves the previous current stateid in place.
        if (s != null) {
            currentStateid = s;
        }
    }

    /** Read the attributes of {@code f}, stamping the pinned root file-id if it is the export root. */
    NfsFileAttributes attributesOf(NfsFile f) throws NfsStatusException {
        try {
            NfsFileAttributes a = filesystem().attributes(f);
            // The root's file id is overwritten with the fixed value, so it stays the same
            // whatever the filesystem reports for the root.
            return f.isRoot() ? a.withFileId(ROOT_FILE_ID) : a;
        } catch (IOException e) {
            // An IOException becomes an NFS status, so callers deal only with NfsStatusException.
            throw NfsStatusException.from(e, "reading attributes of " + f.path());
        }
    }

    void requireDirectory(NfsFile f) throws NfsStatusException {
        // This reads the full attributes, so it fails without a session and can fail with an I/O
        // status as well as NOTDIR.
        if (attributesOf(f).type() != NfsFileType.DIRECTORY) {
            throw new NfsStatusException(20 /* NFS4ERR_NOTDIR */, f.path() + " is not a directory");
        }
    }

    void requireRegularFile(NfsFile f) throws NfsStatusException {
        NfsFileType type = attributesOf(f).type();
        // Directories get NFS4ERR_ISDIR. Any other non-regular type gets NFS4ERR_WRONG_TYPE.
        if (type == NfsFileType.DIRECTORY) {
            throw new NfsStatusException(21 /* NFS4ERR_ISDIR */, f.path() + " is a directory");
        }
        if (type != NfsFileType.REGULAR) {
            throw new NfsStatusException(10083 /* NFS4ERR_WRONG_TYPE */,
                    f.path() + " is a " + type + ", not a regular file");
        }
    }

    void requireWritable() throws NfsStatusException {
        if (filesystem().isReadOnly()) {
            throw new NfsStatusException(30 /* NFS4ERR_ROFS */, "this export is read-only");
        }
    }
}
