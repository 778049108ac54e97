/*
 * Immutable record of what a share's volume reports: label, serial number, file system name, case
 * sensitivity, block size and three byte counts. Every field is set once by the package-private
 * constructor and read back by plain accessors.
 */
package net.garnolia.client;

/** What a share's volume reports of itself. */
public final class SmbVolumeInfo {

    private final String label;
    private final long serialNumber;
    private final String fileSystemName;
    private final boolean caseSensitive;
    private final int blockSize;
    private final long totalBytes;
    private final long freeBytes;
    private final long availableBytes;

    /**
     * Stores every value as given, with no range check or conversion, so a zero or negative count
     * passed in comes back unchanged; freeBytes and availableBytes stay separate values.
     */
    SmbVolumeInfo(String label, long serialNumber, String fileSystemName, boolean caseSensitive, int blockSize,
            long totalBytes, long freeBytes, long availableBytes) {
        this.label = label;
        this.serialNumber = serialNumber;
        this.fileSystemName = fileSystemName;
        this.caseSensitive = caseSensitive;
        this.blockSize = blockSize;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.availableBytes = availableBytes;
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

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public int blockSize() {
        return blockSize;
    }

    public long totalBytes() {
        return totalBytes;
    }

    /** Free on the volume. */
    public long freeBytes() {
        return freeBytes;
    }

    /** Free for this user. */
    public long availableBytes() {
        return availableBytes;
    }
}
