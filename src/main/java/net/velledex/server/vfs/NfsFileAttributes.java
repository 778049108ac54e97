package net.velledex.server.vfs;

/**
 * Attributes of a file as NFS reports them.
 *
 * @param type          the file type, required
 * @param size          the size in bytes
 * @param modifiedMillis the data-modification time
 * @param accessedMillis the access time
 * @param metadataMillis the attribute modification time
 * @param createdMillis the creation time
 * @param mode          the UNIX permission bits
 * @param owner         the owning user, {@code "0"} if null
 * @param group         the owning group, {@code "0"} if null
 * @param fileId        the file id
 * @param linkCount     the number of hard links, at least 1
 * @param changeId      a value that differs whenever the file changes
 * @param spaceUsed     the bytes of disk used
 */
public record NfsFileAttributes(
        NfsFileType type,
        long size,
        long modifiedMillis,
        long accessedMillis,
        long metadataMillis,
        long createdMillis,
        int mode,
        String owner,
        String group,
        long fileId,
        long linkCount,
        long changeId,
        long spaceUsed) {

    public NfsFileAttributes {
        if (type == null) {
            throw new IllegalArgumentException("type == null");
        }
        if (owner == null) {
            owner = "0";
        }
        if (group == null) {
            group = "0";
        }
        if (linkCount <= 0) {
            linkCount = 1;
        }
    }

    public static NfsFileAttributes ofFile(final long size, final long modifiedMillis, final int mode,
                                           final String owner, final String group, final long fileId) {
        return new NfsFileAttributes(NfsFileType.REGULAR, size, modifiedMillis, modifiedMillis,
                modifiedMillis, 0L, mode, owner, group, fileId, 1L, modifiedMillis, size);
    }

    public static NfsFileAttributes ofDirectory(final long modifiedMillis, final int mode,
                                                final String owner, final String group, final long fileId) {
        return new NfsFileAttributes(NfsFileType.DIRECTORY, 4096L, modifiedMillis, modifiedMillis,
                modifiedMillis, 0L, mode, owner, group, fileId, 2L, modifiedMillis, 4096L);
    }

    public boolean isDirectory() {
        return type == NfsFileType.DIRECTORY;
    }

    public boolean isRegular() {
        return type == NfsFileType.REGULAR;
    }

    public boolean isSymlink() {
        return type == NfsFileType.SYMLINK;
    }

    public NfsFileAttributes withFileId(final long newFileId) {
        return new NfsFileAttributes(type, size, modifiedMillis, accessedMillis, metadataMillis,
                createdMillis, mode, owner, group, newFileId, linkCount, changeId, spaceUsed);
    }

    public NfsFileAttributes withSize(final long newSize, final long newModifiedMillis) {
        return new NfsFileAttributes(type, newSize, newModifiedMillis, accessedMillis, newModifiedMillis,
                createdMillis, mode, owner, group, fileId, linkCount, newModifiedMillis, newSize);
    }
}
