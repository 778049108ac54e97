package branevik.server.ssh;

/**
 * Uniform view of a key; raw() gives the backing object for anything else.
 */
public interface SshKeyView {
    String getFingerprint() throws Exception;

    String getAlgorithm();

    // -1 when unknown
    default int getBitLength() {
        return -1;
    }

    byte[] getEncoded() throws Exception;

    // Whether the given public key string is this key
    boolean matches(String pubkeystring) throws Exception;

    // The underlying key object.
    Object raw();
}
