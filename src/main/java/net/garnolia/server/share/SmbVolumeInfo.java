/*
 * Immutable description of a share's volume for QUERY_INFO. The constructor fills defaults for
 * missing values, so readers never get a null label, a null file system name or a non-positive
 * block size.
 */
package net.garnolia.server.share;

/** What QUERY_INFO reports about a share's volume. */
public final class SmbVolumeInfo {

    private final String label;
    private final long serialNumber;
    private final String fileSystemName;
    private final long totalBytes;
    private final long freeBytes;
    private final int blockSize;
    private final boolean caseSensitive;

    public SmbVolumeInfo(String label, long serialNumber, String fileSystemName, long totalBytes, long freeBytes,
            int blockSize, boolean caseSensitive) {
        // A null label becomes the empty string.
        this.label = label == null ? "" : label;
        this.serialNumber = serialNumber;
        // A null file system name becomes "NTFS".
        this.fileSystemName = fileSystemName == null ? "NTFS" : fileSystemName;
        // Totals are not checked against each other: free bytes above total, or negative counts,
        // are stored as given.
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        // For example, 0 or -512 become 4096, while 512 is kept.
        this.blockSize = blockSize <= 0 ? 4096 : blockSize;
        this.caseSensitive = caseSensitive;
    }

    public String label() {
        return label;
    }

    public long serialNumber() {
        return serialNumber;
    }

    public String fileSystemName() {
        return fileSystemName;
    }

    public long totalBytes() {
        return totalBytes;
    }

    public long freeBytes() {
        return freeBytes;
    }

    public int blockSize() {
        return blockSize;
    }

    public boolean caseSensitive() {
        return caseSensitive;
    }
}
