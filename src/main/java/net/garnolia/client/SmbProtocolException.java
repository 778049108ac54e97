package net.garnolia.client;

/** The peer broke the protocol; the connection cannot be trusted any further. */
public class SmbProtocolException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbProtocolException(String message) {
        super(message);
    }

    public SmbProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
