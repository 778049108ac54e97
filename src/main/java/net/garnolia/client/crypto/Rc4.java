package net.garnolia.client.crypto;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** RC4, for NTLM key exchange and the RC4-HMAC Kerberos enctype. */
public final class Rc4 {

    private Rc4() {
    }

    /** Encrypts or decrypts {@code data} (the same operation) under {@code key}. */
    public static byte[] crypt(byte[] key, byte[] data) {
        RC4Engine rc4 = new RC4Engine();
        rc4.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        rc4.processBytes(data, 0, data.length, out, 0);
        return out;
    }
}
