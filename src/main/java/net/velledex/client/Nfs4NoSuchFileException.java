package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because there is no such file. */
public class Nfs4NoSuchFileException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4NoSuchFileException(String message) {
        super(message);
    }
}
