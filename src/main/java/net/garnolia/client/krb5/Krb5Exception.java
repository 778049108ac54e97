package net.garnolia.client.krb5;

/** A failure in the Kerberos client. */
public class Krb5Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /** The exception is about something local, with no Kerberos code. */
    public static final int LOCAL = -1;

    /** The ciphertext did not verify: the key is wrong, or the message changed. */
    public static final int INTEGRITY = -2;

    /**
     * Local codes are negative, so they never clash with a KDC error-code.
     */
    private final int code;

    /**
     * A message with no code counts as a local failure and is tagged LOCAL.
     */
    public Krb5Exception(String message) {
        this(LOCAL, message);
    }

    public Krb5Exception(int code, String message) {
        super(message);
        this.code = code;
    }

    public Krb5Exception(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The {@code error-code} of a KDC error, or a local code such as {@link #LOCAL} or {@link #INTEGRITY}. */
    public int code() {
        return code;
    }
}
