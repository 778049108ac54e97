package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because a lock or another open stands in the way. */
public class Nfs4LockedException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4LockedException(String message) {
        super(message);
    }
}
