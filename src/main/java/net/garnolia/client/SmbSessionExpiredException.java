package net.garnolia.client;

/** The session is gone on the server, or was never valid here. */
public class SmbSessionExpiredException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbSessionExpiredException(int status, String message) {
        super(status, message);
    }
}
