/*
 * Holds the raw disposition, create-options and desired-access numbers of a CREATE. It answers
 * yes/no questions about them by comparing the disposition with fixed values and testing option
 * and access bits, so a file system need not read the wire fields.
 */
package net.garnolia.server.share;

/** What a CREATE asks of the file system: the path, the disposition, the options and the access. */
public final class SmbOpenRequest {

    /**
     * Disposition 1 has no constant here. For it, mustCreate, createsIfMissing and truncates all
     * return false.
     */
    private static final int SUPERSEDE = 0;
    private static final int CREATE = 2;
    private static final int OPEN_IF = 3;
    private static final int OVERWRITE = 4;
    private static final int OVERWRITE_IF = 5;
    private static final int FILE_DIRECTORY_FILE = 0x01;
    private static final int FILE_NON_DIRECTORY_FILE = 0x40;
    /**
     * Each mask matches when any one of its bits is set. 0x10000000 is in both, so an access of
     * only that bit makes both wantsRead and wantsWrite true.
     */
    private static final int READ = 0x1 | 0x80000000 | 0x10000000 | 0x02000000;
    private static final int WRITE = 0x2 | 0x4 | 0x40000000 | 0x10000000;

    private final String path;
    private final int disposition;
    private final int options;
    private final int desiredAccess;

    public SmbOpenRequest(String path, int disposition, int options, int desiredAccess) {
        this.path = path;
        this.disposition = disposition;
        this.options = options;
        this.desiredAccess = desiredAccess;
    }

    public String path() {
        return path;
    }

    /**
     * Both option bits may be set at once. Then wantsDirectory and wantsFile both return true;
     * nothing here rejects that.
     */
    public boolean wantsDirectory() {
        return (options & FILE_DIRECTORY_FILE) != 0;
    }

    public boolean wantsFile() {
        return (options & FILE_NON_DIRECTORY_FILE) != 0;
    }

    /** FILE_CREATE: an existing node is a collision. */
    public boolean mustCreate() {
        return disposition == CREATE;
    }

    /**
     * OVERWRITE (4) is left out, so a missing node is not created for it. CREATE counts both here
     * and in mustCreate.
     */
    public boolean createsIfMissing() {
        return disposition == SUPERSEDE || disposition == CREATE || disposition == OPEN_IF || disposition == OVERWRITE_IF;
    }

    /** An existing file is emptied. */
    public boolean truncates() {
        return disposition == SUPERSEDE || disposition == OVERWRITE || disposition == OVERWRITE_IF;
    }

    public boolean wantsRead() {
        return (desiredAccess & READ) != 0;
    }

    public boolean wantsWrite() {
        return (desiredAccess & WRITE) != 0;
    }

    @Override
    public String toString() {
        return "open " + path + String.format(" disposition %d options 0x%x access 0x%x", disposition, options, desiredAccess);
    }
}
