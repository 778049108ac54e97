package net.garnolia.client.smb2;

/** The values of a CREATE (MS-SMB2 2.2.13, MS-FSCC 2.6): access, share access, dispositions, options, attributes. */
public final class NtCreate {

    public static final int FILE_READ_DATA = 0x00000001;
    public static final int FILE_WRITE_DATA = 0x00000002;
    public static final int FILE_READ_ATTRIBUTES = 0x00000080;
    public static final int FILE_WRITE_ATTRIBUTES = 0x00000100;
    public static final int DELETE = 0x00010000;
    public static final int SYNCHRONIZE = 0x00100000;
    public static final int GENERIC_READ = 0x80000000;
    public static final int GENERIC_WRITE = 0x40000000;
    public static final int MAXIMUM_ALLOWED = 0x02000000;

    public static final int SHARE_ALL = 0x7;

    public static final int FILE_OPEN = 1;
    public static final int FILE_CREATE = 2;
    public static final int FILE_OPEN_IF = 3;
    public static final int FILE_OVERWRITE_IF = 5;

    public static final int FILE_DIRECTORY_FILE = 0x00000001;
    public static final int FILE_NON_DIRECTORY_FILE = 0x00000040;
    public static final int FILE_DELETE_ON_CLOSE = 0x00001000;

    private static final String LETTERS = "RHS?DA";

    private NtCreate() {
    }

    /**
     * The attributes as letters in the order R H S D A, a dash for each that is not set, with
     * {@code L} for a reparse point, {@code C} compressed and {@code E} encrypted after them.
     */
    public static String describeAttributes(int attributes) {
        StringBuilder sb = new StringBuilder(8);
        for (int bit : new int[] {0, 1, 2, 4, 5}) {
            sb.append((attributes & (1 << bit)) != 0 ? LETTERS.charAt(bit) : '-');
        }
        if ((attributes & 0x400) != 0) {
            sb.append('L');
        }
        if ((attributes & 0x800) != 0) {
            sb.append('C');
        }
        if ((attributes & 0x4000) != 0) {
            sb.append('E');
        }
        return sb.toString();
    }
}
