package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One of the SMB 3 ciphers (MS-SMB2 3.1.4.3): AES in GCM mode, from the JDK, or in CCM mode, from
 * BouncyCastle, with a 16-byte tag that travels apart from the ciphertext.
 */
public final class AeadCipher {

    private static final int TAG_LENGTH = 16;

    private final String name;
    private final boolean gcm;

    AeadCipher(String name, boolean gcm) {
        this.name = name;
        this.gcm = gcm;
    }

    public String name() {
        return name;
    }

    /** 12 bytes for GCM, 11 for CCM, taken from the front of the transform header's nonce. */
    public int nonceLength() {
        return gcm ? 12 : 11;
    }

    /** Encrypts {@code in[off, off+len)}, returning the ciphertext and putting the tag in {@code tag}. */
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tag)
            throws GeneralSecurityException {
        byte[] sealed = gcm ? gcm(true, key, nonce, aad, in, off, len) : ccm(true, key, nonce, aad, in, off, len);
        System.arraycopy(sealed, len, tag, 0, TAG_LENGTH);
        return Arrays.copyOf(sealed, len);
    }

    /**
     * Decrypts {@code in[off, off+len)} under {@code tag}.
     *
     * @throws AEADBadTagException when the tag does not verify
     */
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len, byte[] tag)
            throws GeneralSecurityException {
        byte[] sealed = new byte[len + TAG_LENGTH];
        System.arraycopy(in, off, sealed, 0, len);
        System.arraycopy(tag, 0, sealed, len, TAG_LENGTH);
        return gcm ? gcm(false, key, nonce, aad, sealed, 0, sealed.length)
            : ccm(false, key, nonce, aad, sealed, 0, sealed.length);
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        c.updateAAD(aad);
        return c.doFinal(in, off, len);
    }

    private static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] in, int off, int len)
            throws GeneralSecurityException {
        CCMModeCipher c = CCMBlockCipher.newInstance(AESEngine.newInstance());
        c.init(encrypt, new AEADParameters(new KeyParameter(key), TAG_LENGTH * 8, nonce, aad));
        byte[] out = new byte[c.getOutputSize(len)];
        try {
            int n = c.processBytes(in, off, len, out, 0);
            c.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new AEADBadTagException("the AES-CCM tag does not verify");
        }
        return out;
    }

    @Override
    public String toString() {
        return name;
    }
}
