/*
 * Carries an SMB failure together with the server's NT status, which is -1 when a constructor is
 * given no status. forStatus builds the message for a status and picks the subclass that fits it.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

/** An SMB operation failed; {@link #status()} is the server's NT status, or -1 when it sent none. */
public class SmbException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public SmbException(String message) {
        this(-1, message, null);
    }

    public SmbException(String message, Throwable cause) {
        this(-1, message, cause);
    }

    public SmbException(int status, String message) {
        this(status, message, null);
    }

    public SmbException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int status() {
        return status;
    }

    /** The exception a failed {@code operation} answered with {@code status} throws. */
    public static SmbException forStatus(int status, String operation) {
        // The message joins the operation with the status's name and description. Deleted or
        // expired sessions get SmbSessionExpiredException, the five logon and account failures get
        // SmbAuthException, and every other status gets a plain SmbException.
        String message = operation + " failed: " + NtStatus.name(status) + " (" + NtStatus.describe(status) + ")";
        switch (status) {
            case NtStatus.USER_SESSION_DELETED:
            case NtStatus.NETWORK_SESSION_EXPIRED:
                return new SmbSessionExpiredException(status, message);
            case NtStatus.LOGON_FAILURE:
            case NtStatus.WRONG_PASSWORD:
            case NtStatus.ACCOUNT_DISABLED:
            case NtStatus.ACCOUNT_LOCKED_OUT:
            case NtStatus.PASSWORD_EXPIRED:
                return new SmbAuthException(status, message);
            default:
                return new SmbException(status, message);
        }
    }
}
