package net.garnolia.client;

/** Authentication failed, or would not be safe; never retried. */
public class SmbAuthException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbAuthException(String message) {
        super(message);
    }

    public SmbAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbAuthException(int status, String message) {
        super(status, message);
    }
}
