package net.garnolia.server.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.SmbLog;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;

/** One open of a file or directory, as its FileId names it. */
public final class OpenHandle {

    private static final SmbLog LOG = SmbLog.of(OpenHandle.class);

    private final byte[] fileId;
    private final ServerTree tree;
    private final SmbOpenFile file;
    private final boolean directory;
    private final int access;
    private volatile String path;
    private volatile boolean closed;
    private volatile boolean deleteOnClose;

    /** The lease key of the CREATE that opened it, or null. */
    byte[] leaseKey;
    /** The directory listing a QUERY_DIRECTORY walks, and the index of its next entry. */
    List<SmbNodeInfo> listing;
    int listingNext;
    /** Byte-range locks held through this open: offset, length, 1 when exclusive. */
    final List<long[]> locks = new ArrayList<>();

    OpenHandle(byte[] fileId, ServerTree tree, SmbOpenFile file, String path, boolean directory, int access) {
        this.fileId = fileId;
        this.tree = tree;
        this.file = file;
        this.path = path;
        this.directory = directory;
        this.access = access;
    }

    public byte[] fileId() {
        return fileId.clone();
    }

    /** The share-relative path, which follows a rename. */
    public String path() {
        return path;
    }

    void path(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isClosed() {
        return closed;
    }

    public SmbOpenFile file() {
        return file;
    }

    public ServerTree tree() {
        return tree;
    }

    /** The access the CREATE asked for. */
    int access() {
        return access;
    }

    void deleteOnClose(boolean delete) {
        this.deleteOnClose = delete;
    }

    boolean deleteOnClose() {
        return deleteOnClose;
    }

    /**
     * Closes the file. A delete-on-close the file does not carry out itself is done here; nobody
     * is left to tell when it fails, so that is logged.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (locks) {
            locks.clear();
        }
        file.close();
        if (deleteOnClose && !file.deletesOnClose()) {
            try {
                tree.fileSystem().delete(path, directory);
            } catch (IOException | RuntimeException e) {
                LOG.debug("delete-on-close of {0} failed: {1}", path, String.valueOf(e));
            }
        }
    }

    @Override
    public String toString() {
        return "OpenHandle[" + path + (directory ? " dir" : "") + (closed ? " closed" : "") + "]";
    }
}
