package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because there is no room left. */
public class Nfs4OutOfSpaceException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4OutOfSpaceException(String message) {
        super(message);
    }
}
