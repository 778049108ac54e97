package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the name is taken. */
public class Nfs4FileExistsException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4FileExistsException(String message) {
        super(message);
    }
}
