/*
 * Immutable value carrying one node's name, sizes, attribute bits, four timestamps and a numeric
 * id, in the shape a file system returns from stat or list. Whether the node is a directory is
 * read from the attribute bits rather than kept as a separate flag.
 */
package net.garnolia.server.share;

/** The metadata of one file or directory; times in epoch milliseconds. */
public final class SmbNodeInfo {

    /** FILE_ATTRIBUTE_DIRECTORY. */
    public static final int DIRECTORY = 0x10;

    private final String name;
    private final long size;
    private final long allocationSize;
    private final int attributes;
    private final long creationTime;
    private final long lastAccessTime;
    private final long lastWriteTime;
    private final long changeTime;
    private final long fileId;

    /**
     * Values are stored as given, with no checks: a null name or a negative size is kept.
     */
    public SmbNodeInfo(String name, long size, long allocationSize, int attributes, long creationTime,
            long lastAccessTime, long lastWriteTime, long changeTime, long fileId) {
        this.name = name;
        this.size = size;
        this.allocationSize = allocationSize;
        this.attributes = attributes;
        this.creationTime = creationTime;
        this.lastAccessTime = lastAccessTime;
        this.lastWriteTime = lastWriteTime;
        this.changeTime = changeTime;
        this.fileId = fileId;
    }

    public String name() {
        return name;
    }

    public long size() {
        return size;
    }

    public long allocationSize() {
        return allocationSize;
    }

    public int attributes() {
        return attributes;
    }

    public long creationTime() {
        return creationTime;
    }

    public long lastAccessTime() {
        return lastAccessTime;
    }

    public long lastWriteTime() {
        return lastWriteTime;
    }

    public long changeTime() {
        return changeTime;
    }

    public long fileId() {
        return fileId;
    }

    /**
     * Tests only the DIRECTORY bit. For example, attributes 0x11 give 0x11 & 0x10 = 0x10, so true;
     * attributes 0x01 give 0, so false.
     */
    public boolean isDirectory() {
        return (attributes & DIRECTORY) != 0;
    }
}
