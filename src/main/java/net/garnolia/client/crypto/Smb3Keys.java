package net.garnolia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * The keys of one session (MS-SMB2 3.2.5.3), as the client sees them: {@code encryptionKey}
 * seals what the client sends, {@code decryptionKey} what the server sends. On 2.0.2 and 2.1 the
 * session key itself signs and there is nothing to encrypt with.
 */
public final class Smb3Keys {

    public final byte[] signingKey;
    public final byte[] encryptionKey;
    public final byte[] decryptionKey;
    public final byte[] applicationKey;

    private Smb3Keys(byte[] signingKey, byte[] encryptionKey, byte[] decryptionKey, byte[] applicationKey) {
        this.signingKey = signingKey;
        this.encryptionKey = encryptionKey;
        this.decryptionKey = decryptionKey;
        this.applicationKey = applicationKey;
    }

    /**
     * Derives the session's keys.
     *
     * @param sessionKey the 16-byte session key
     * @param fullKey    the mechanism's whole key, which keys the 256-bit ciphers on 3.1.1
     * @param preauth    the frozen preauth integrity hash on 3.1.1, else null
     * @param cipherId   the negotiated cipher, 0 for none
     */
    public static Smb3Keys derive(Smb2Dialect dialect, byte[] sessionKey, byte[] fullKey, byte[] preauth, int cipherId) {
        if (dialect == null || !dialect.isSmb3()) {
            return new Smb3Keys(sessionKey.clone(), null, null, sessionKey.clone());
        }
        if (dialect == Smb2Dialect.SMB_3_1_1) {
            byte[] ctx = preauth == null ? new byte[64] : preauth;
            boolean wide = Smb3Ciphers.is256(cipherId);
            byte[] cipherKey = wide && fullKey != null ? fullKey : sessionKey;
            int length = wide ? 32 : 16;
            return new Smb3Keys(
                kdf(sessionKey, "SMBSigningKey", ctx, 16),
                kdf(cipherKey, "SMBC2SCipherKey", ctx, length),
                kdf(cipherKey, "SMBS2CCipherKey", ctx, length),
                kdf(sessionKey, "SMBAppKey", ctx, 16));
        }
        return new Smb3Keys(
            kdf(sessionKey, "SMB2AESCMAC", text("SmbSign"), 16),
            kdf(sessionKey, "SMB2AESCCM", text("ServerIn "), 16),
            kdf(sessionKey, "SMB2AESCCM", text("ServerOut"), 16),
            kdf(sessionKey, "SMB2APP", text("SmbRpc"), 16));
    }

    /**
     * SP800-108 in counter mode with HMAC-SHA256, one block: the label and context as MS-SMB2
     * gives them, each label ending in its NUL.
     */
    static byte[] kdf(byte[] key, String label, byte[] context, int length) {
        int bits = length * 8;
        byte[] out = Crypto.hmacSha256(key, new byte[] {0, 0, 0, 1}, text(label), new byte[] {0}, context,
            new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits});
        return Arrays.copyOf(out, length);
    }

    /** ASCII with a terminating NUL. */
    private static byte[] text(String s) {
        return (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }
}
