package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the server no longer knows the file. */
public class Nfs4StaleHandleException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4StaleHandleException(String message) {
        super(message);
    }
}
