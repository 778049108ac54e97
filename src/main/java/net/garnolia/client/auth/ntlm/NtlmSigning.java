package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;

/**
 * NTLM session security for one direction (MS-NLMP 3.4.4.2, extended session security): the
 * signature that SPNEGO's mechListMIC carries, the first message of that direction.
 */
public final class NtlmSigning {

    private final int flags;
    private final byte[] signingKey;
    private final byte[] sealingKey;

    /**
     * @param fromClient whether this is the client-to-server direction; the server-to-client one
     *                   otherwise
     */
    public NtlmSigning(int flags, byte[] exportedSessionKey, boolean fromClient) {
        this.flags = flags;
        String dir = fromClient ? "client-to-server" : "server-to-client";
        this.signingKey = Crypto.md5(exportedSessionKey,
            ("session key to " + dir + " signing key magic constant\0").getBytes(StandardCharsets.US_ASCII));
        int n = (flags & NtlmFlags.NEGOTIATE_128) != 0 ? 16 : (flags & NtlmFlags.NEGOTIATE_56) != 0 ? 7 : 5;
        this.sealingKey = Crypto.md5(Arrays.copyOf(exportedSessionKey, n),
            ("session key to " + dir + " sealing key magic constant\0").getBytes(StandardCharsets.US_ASCII));
    }

    /** The client's mechListMIC over the DER mechanism list. */
    public static byte[] mechListMic(int flags, byte[] exportedSessionKey, byte[] mechTypes) {
        return new NtlmSigning(flags, exportedSessionKey, true).sign(mechTypes, 0, mechTypes.length);
    }

    /** The 16-byte signature of the first message: version 1, checksum, sequence number 0. */
    public byte[] sign(byte[] data, int off, int len) {
        byte[] checksum = Arrays.copyOf(Crypto.hmacMd5(signingKey, new byte[4],
            Arrays.copyOfRange(data, off, off + len)), 8);
        if ((flags & NtlmFlags.KEY_EXCH) != 0) {
            checksum = Rc4.crypt(sealingKey, checksum);
        }
        return new Buf(16).writeInt(1).writeBytes(checksum).writeInt(0).toBytes();
    }

    public boolean verify(byte[] data, int off, int len, byte[] signature) {
        return signature != null && signature.length == 16
            && Crypto.constantTimeEquals(sign(data, off, len), 0, signature, 0, 16);
    }
}
