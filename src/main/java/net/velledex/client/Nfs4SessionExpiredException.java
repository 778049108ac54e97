package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the server no longer knows the session. */
public class Nfs4SessionExpiredException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4SessionExpiredException(String message) {
        super(message);
    }
}
