package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the directory is not empty. */
public class Nfs4NotEmptyException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4NotEmptyException(String message) {
        super(message);
    }
}
