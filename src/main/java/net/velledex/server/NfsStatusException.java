package net.velledex.server;

import java.io.IOException;
import java.io.Serial;

import net.velledex.proto.Nfs4Errors;
import net.velledex.server.vfs.NfsTryAgainException;
import net.velledex.server.vfs.NfsUnsupportedException;

/// A failure that already knows which NFSv4 status it is.
class NfsStatusException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    private final int status;

    /**
     * The message is just the status's name.
     */
    NfsStatusException(int status) {
        this(status, Nfs4Errors.name(status));
    }

    NfsStatusException(int status, String message) {
        super(message);
        this.status = status;
    }

    NfsStatusException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    int status() { return status; }

    /// Wraps a failure in an exception carrying the NFS status it maps to.
    static NfsStatusException from(Throwable cause, String what) {
        // The message joins the description with the cause's toString(), and the cause is kept for
        // its stack trace.
        return new NfsStatusException(statusOf(cause), what + ": " + cause, cause);
    }

    /**
     * Only the exception itself is tested, not its cause chain. These two checks come first so
     * they always win over the general mapping.
     */
    static int statusOf(Throwable cause) {
        // NFS4ERR_DELAY
        if (cause instanceof NfsTryAgainException) return 10008;

        // NFS4ERR_NOTSUPP
        if (cause instanceof NfsUnsupportedException) {
            return 10004;
        }

        return Nfs4Errors.fromException(cause);
    }
}
