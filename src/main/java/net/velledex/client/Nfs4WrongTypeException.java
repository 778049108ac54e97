package net.velledex.client;

import java.io.IOException;
import java.io.Serial;

/** An NFS operation failed because the file is not of the type the operation needs. */
public class Nfs4WrongTypeException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public Nfs4WrongTypeException(String message) {
        super(message);
    }
}
