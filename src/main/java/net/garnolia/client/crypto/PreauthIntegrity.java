package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The SMB 3.1.1 pre-authentication integrity hash (MS-SMB2 3.2.5.2): starting from 64 zero bytes,
 * each message folds in as {@code H = SHA-512(H || message)}.
 */
public final class PreauthIntegrity {

    /** The HashAlgorithm id of SHA-512, the only one defined. */
    public static final int HASH_SHA512 = 0x0001;

    private byte[] value = new byte[64];

    public PreauthIntegrity() {
    }

    private PreauthIntegrity(byte[] value) {
        this.value = value.clone();
    }

    /** An independent chain that starts from this one's current value. */
    public synchronized PreauthIntegrity copy() {
        return new PreauthIntegrity(value);
    }

    public synchronized void update(byte[] message, int off, int len) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            sha.update(value);
            sha.update(message, off, len);
            value = sha.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-512 is not available in this JVM", e);
        }
    }

    /** A copy of the current hash value. */
    public synchronized byte[] value() {
        return value.clone();
    }
}
