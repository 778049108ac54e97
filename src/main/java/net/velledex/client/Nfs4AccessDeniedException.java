package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the server refuses access. */
public class Nfs4AccessDeniedException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4AccessDeniedException(String message) {
        super(message);
    }
}
