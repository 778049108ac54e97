package net.velledex.server.vfs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.List;

/**
 * The storage an NFS server serves. Every operation receives the
 * {@link NfsFile} to work on.
 */
public interface NfsFileSystem extends Closeable {

    /** The directory that backs the export's root. */
    NfsFile root() throws IOException;

    /** Child of {@code parent}, or {@link java.nio.file.NoSuchFileException}. */
    NfsFile lookup(NfsFile parent, String name) throws IOException;

    /** The file with a previously issued {@link NfsFile#id()}, or {@code null}. */
    NfsFile resolveId(String id) throws IOException;

    /** The entries of a directory. */
    List<NfsFile> list(NfsFile directory) throws IOException;

    NfsFileAttributes attributes(NfsFile file) throws IOException;

    /**
     * The directory a file lives in, {@code null} for the root. The default
     * walks {@link NfsFile#path()} from {@link #root()}; one that can answer
     * cheaper overrides it.
     *
     * @throws java.nio.file.NoSuchFileException if a directory on the way no longer exists
     */
    default NfsFile parent(final NfsFile file) throws IOException {
        final String path = file.path();
        if (path.isEmpty()) {
            return null;
        }
        final int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return root();
        }
        NfsFile at = root();
        for (final String component : path.substring(0, slash).split("/")) {
            if (!component.isEmpty()) {
                at = lookup(at, component);
            }
        }
        return at;
    }

    /**
     * Creates the file and returns it.
     *
     * @param initial the attributes to set at creation, or {@code null}
     * @param linkTarget the symlink target, only when {@code type} is
     *        {@link NfsFileType#SYMLINK}
     */
    NfsFile create(NfsFile parent, String name, NfsFileType type,
                   NfsAttributeUpdate initial, String linkTarget) throws IOException;

    /** Removes the file or the empty directory. */
    void remove(NfsFile parent, String name) throws IOException;

    /** A rename onto an existing name replaces it. */
    void rename(NfsFile sourceDir, String sourceName, NfsFile targetDir, String targetName) throws IOException;

    default void link(final NfsFile target, final NfsFile directory, final String name) throws IOException {
        throw new NfsUnsupportedException("this filesystem does not support hard links");
    }

    /** The target of a symbolic link. */
    default String readLink(final NfsFile file) throws IOException {
        throw new FileSystemException(file.path(), null, "not a symbolic link");
    }

    /**
     * @return the number of bytes read, {@code -1} if {@code offset} is at or past
     *         the end of the file
     */
    int read(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) throws IOException;

    /** Writes fully (loops on partial writes internally). Extends the file if needed. */
    void write(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) throws IOException;

    void truncate(NfsFile file, long size) throws IOException;

    /** Makes earlier writes to the range durable. */
    default void commit(final NfsFile file, final long offset, final long count) throws IOException {
    }

    void setAttributes(NfsFile file, NfsAttributeUpdate update) throws IOException;

    /**
     * Invoked when the number of opens on a file changes.
     *
     * @param readers the remaining read-mode opens
     * @param writers the remaining write-mode opens
     */
    default void openCountChanged(final NfsFile file, final int readers, final int writers) {
    }

    /** Whether a file's {@link NfsFile#id()} stays the same across a rename. */
    default boolean idsSurviveRename() {
        return false;
    }

    /** A key identifying the file for byte-range locks, or {@code null} where there is none. */
    default String lockIdentity(final NfsFile file) throws IOException {
        return null;
    }

    /** Filesystem capacity. */
    default NfsSpace space(final NfsFile file) throws IOException {
        return NfsSpace.unknown();
    }

    default boolean isReadOnly() {
        return false;
    }

    /** Whether name lookups ignore case. */
    default boolean isCaseInsensitive() {
        return false;
    }

    /** Whether the filesystem keeps the case a name was created with. */
    default boolean isCasePreserving() {
        return true;
    }

    /** Longest file name the filesystem accepts. */
    default int maxNameLength() {
        return 255;
    }

    /** Largest file the filesystem can hold, in bytes. */
    default long maxFileSize() {
        return Long.MAX_VALUE;
    }

    @Override
    void close();
}
