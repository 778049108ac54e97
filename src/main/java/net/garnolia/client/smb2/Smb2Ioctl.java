/*
 * Holds the IOCTL control codes and flag used by the package, and maps a code to a readable name.
 * name returns the constant's name for the four known codes, and any other code in a hex form.
 */
package net.garnolia.client.smb2;

/** IOCTL control codes this library sends or serves (MS-SMB2 2.2.31). */
public final class Smb2Ioctl {

    public static final int FSCTL_DFS_GET_REFERRALS = 0x00060194;
    public static final int FSCTL_PIPE_TRANSCEIVE = 0x0011C017;
    public static final int FSCTL_VALIDATE_NEGOTIATE_INFO = 0x00140204;
    public static final int FSCTL_QUERY_NETWORK_INTERFACE_INFO = 0x001401FC;
    /** Flags: the code is an FSCTL, not a device IOCTL. */
    public static final int IS_FSCTL = 0x1;

    /**
     * Only holds constants, so it is never instantiated.
     */
    private Smb2Ioctl() {
    }

    public static String name(int ctlCode) {
        switch (ctlCode) {
            case FSCTL_DFS_GET_REFERRALS:
                return "FSCTL_DFS_GET_REFERRALS";
            case FSCTL_PIPE_TRANSCEIVE:
                return "FSCTL_PIPE_TRANSCEIVE";
            case FSCTL_VALIDATE_NEGOTIATE_INFO:
                return "FSCTL_VALIDATE_NEGOTIATE_INFO";
            case FSCTL_QUERY_NETWORK_INTERFACE_INFO:
                return "FSCTL_QUERY_NETWORK_INTERFACE_INFO";
            default:
                // %08X pads to eight upper-case hex digits, so 0x1234 prints as IOCTL 0x00001234.
                return String.format("IOCTL 0x%08X", ctlCode);
        }
    }
}
