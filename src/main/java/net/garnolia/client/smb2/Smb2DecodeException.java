package net.garnolia.client.smb2;

/** A message or token that does not decode. */
public class Smb2DecodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Smb2DecodeException(String message) {
        super(message);
    }
}
