package net.garnolia.client;

/** No answer came in time. */
public class SmbTimeoutException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbTimeoutException(String message) {
        super(message);
    }
}
