package net.velledex.server.vfs;

import java.io.IOException;
import java.io.Serial;

/** Something this filesystem does not do at all. */
public class NfsUnsupportedException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public NfsUnsupportedException(final String message) {
        super(message);
    }
}
