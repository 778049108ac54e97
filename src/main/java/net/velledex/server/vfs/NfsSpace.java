package net.velledex.server.vfs;

/**
 * The capacity of a filesystem, in bytes and in files.
 *
 * @param totalBytes     the size of the filesystem
 * @param freeBytes      the bytes not in use
 * @param availableBytes the bytes this caller may still use
 * @param totalFiles     the files the filesystem can hold
 * @param freeFiles      the files it can still hold
 * @param availableFiles the files this caller may still make
 */
public record NfsSpace(long totalBytes, long freeBytes, long availableBytes,
                       long totalFiles, long freeFiles, long availableFiles) {

    /** A filesystem that cannot say. */
    public static NfsSpace unknown() {
        return new NfsSpace(0L, 0L, 0L, 0L, 0L, 0L);
    }

    /** Byte counts alone; the file counts are unknown. */
    public static NfsSpace ofBytes(final long total, final long free, final long available) {
        return new NfsSpace(total, free, available, 0L, 0L, 0L);
    }
}
