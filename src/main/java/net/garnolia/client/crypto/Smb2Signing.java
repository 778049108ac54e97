package net.garnolia.client.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * SMB2 message signing (MS-SMB2 3.1.4.1): HMAC-SHA256 truncated to 16 bytes on 2.0.2 and 2.1,
 * AES-128-CMAC on the SMB 3 dialects, computed over the message with SMB2_FLAGS_SIGNED set and
 * the 16-byte signature field at offset 48 zeroed.
 */
public final class Smb2Signing {

    private static final int FLAGS_OFFSET = 16;
    private static final int SIGNATURE_OFFSET = 48;
    private static final int FLAGS_SIGNED = 0x08;

    private Smb2Signing() {
    }

    /** Signs the message at {@code buf[off, off+len)} in place. */
    public static void sign(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        buf[off + FLAGS_OFFSET] |= FLAGS_SIGNED;
        Arrays.fill(buf, off + SIGNATURE_OFFSET, off + SIGNATURE_OFFSET + 16, (byte) 0);
        byte[] mac = mac(dialect, key, buf, off, len);
        System.arraycopy(mac, 0, buf, off + SIGNATURE_OFFSET, 16);
    }

    /** Whether the signature of the message at {@code buf[off, off+len)} verifies; the buffer is left as it is. */
    public static boolean verify(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        if (key == null || len < 64) {
            return false;
        }
        byte[] copy = Arrays.copyOfRange(buf, off, off + len);
        Arrays.fill(copy, SIGNATURE_OFFSET, SIGNATURE_OFFSET + 16, (byte) 0);
        byte[] mac = mac(dialect, key, copy, 0, len);
        return Crypto.constantTimeEquals(mac, 0, buf, off + SIGNATURE_OFFSET, 16);
    }

    private static byte[] mac(Smb2Dialect dialect, byte[] key, byte[] buf, int off, int len) {
        if (dialect != null && dialect.isSmb3()) {
            CMac cmac = new CMac(AESEngine.newInstance());
            cmac.init(new KeyParameter(key));
            cmac.update(buf, off, len);
            byte[] out = new byte[16];
            cmac.doFinal(out, 0);
            return out;
        }
        return Crypto.hmacSha256(key, Arrays.copyOfRange(buf, off, off + len));
    }
}
