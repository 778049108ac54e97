package net.velledex.server.vfs;

/** The kinds of file NFSv4 knows, with their nfs_ftype4 numbers. */
public enum NfsFileType {
    REGULAR(1),
    DIRECTORY(2),
    BLOCK(3),
    CHARACTER(4),
    SYMLINK(5),
    SOCKET(6),
    FIFO(7);

    private final int wireValue;

    NfsFileType(final int wireValue) {
        this.wireValue = wireValue;
    }

    public int wireValue() {
        return wireValue;
    }

    /** The type of an nfs_ftype4 number, or {@code null} for one this enum does not hold. */
    public static NfsFileType fromWire(final int value) {
        for (final NfsFileType t : values()) {
            if (t.wireValue == value) {
                return t;
            }
        }
        return null;
    }
}
