/*
 * Holds the metadata that list or stat parsed for one file or directory, in final fields. Each
 * attribute test checks one bit of the raw attributes word.
 */
package net.garnolia.client;

/** A file or directory as the server described it; times in epoch milliseconds. */
public final class SmbFileInfo {

    private final String name;
    private final String path;
    private final long size;
    private final long allocationSize;
    private final int attributes;
    private final long createTime;
    private final long lastAccessTime;
    private final long lastWriteTime;
    private final long changeTime;
    private final long fileId;
    private final String shortName;

    /**
     * path is share-relative, and shortName is empty when stat built the object.
     */
    SmbFileInfo(String name, String path, long size, long allocationSize, int attributes, long createTime,
            long lastAccessTime, long lastWriteTime, long changeTime, long fileId, String shortName) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.allocationSize = allocationSize;
        this.attributes = attributes;
        this.createTime = createTime;
        this.lastAccessTime = lastAccessTime;
        this.lastWriteTime = lastWriteTime;
        this.changeTime = changeTime;
        this.fileId = fileId;
        this.shortName = shortName;
    }

    public String name() {
        return name;
    }

    /** The share-relative path. */
    public String path() {
        return path;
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

    /**
     * Each test checks a single bit, so several can hold at once: with 0x10 and 0x2 set, an entry
     * is both a directory and hidden.
     */
    public boolean isDirectory() {
        return (attributes & 0x10) != 0;
    }

    public boolean isReadOnly() {
        return (attributes & 0x1) != 0;
    }

    public boolean isHidden() {
        return (attributes & 0x2) != 0;
    }

    public boolean isSystem() {
        return (attributes & 0x4) != 0;
    }

    public boolean isArchive() {
        return (attributes & 0x20) != 0;
    }

    /** A reparse point, which is how SMB shows a symbolic link. */
    public boolean isSymlink() {
        return (attributes & 0x400) != 0;
    }

    public boolean isCompressed() {
        return (attributes & 0x800) != 0;
    }

    public boolean isEncrypted() {
        return (attributes & 0x4000) != 0;
    }

    public long createTime() {
        return createTime;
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

    public String shortName() {
        return shortName;
    }

    @Override
    public String toString() {
        // Directories print as their path with a trailing backslash, and files as their path and
        // size, such as a\b.txt 12 bytes.
        return path + (isDirectory() ? "\\" : " " + size + " bytes");
    }
}
