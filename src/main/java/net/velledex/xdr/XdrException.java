package net.velledex.xdr;

import java.io.IOException;
import java.io.Serial;

/** Bytes that do not decode as the XDR they should be. */
public class XdrException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public XdrException(String message) {
        super(message);
    }
}
