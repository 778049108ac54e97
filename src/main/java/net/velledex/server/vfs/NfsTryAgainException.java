package net.velledex.server.vfs;

import java.io.IOException;
import java.io.Serial;

/** A failure that passes: the client is told to try again later (NFS4ERR_DELAY). */
public class NfsTryAgainException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public NfsTryAgainException(final String message) {
        super(message);
    }
}
