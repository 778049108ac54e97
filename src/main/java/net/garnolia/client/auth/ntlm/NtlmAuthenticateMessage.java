/*
 * Builds and parses the NTLM AUTHENTICATE token. encode lays out the 88-byte fixed part, with six
 * Len/MaxLen/Offset descriptors pointing into a payload written in the same order. decode reads
 * those descriptors back and keeps the received bytes in raw. computeMic and verifyMic hash the
 * message with its MIC field zeroed, which is why the exact sent or received bytes must be kept.
 */
package net.garnolia.client.auth.ntlm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** AUTHENTICATE_MESSAGE (MS-NLMP 2.2.1.3), with its VERSION and MIC fields. */
public final class NtlmAuthenticateMessage {

    /**
     * The MIC occupies bytes 72 to 87, after the 64-byte descriptor-and-flags part and the 8-byte
     * VERSION; HEADER is where the payload starts.
     */
    private static final int MIC_OFFSET = 72;
    private static final int HEADER = 88;

    public int flags;
    public byte[] lmChallengeResponse = new byte[0];
    public byte[] ntChallengeResponse = new byte[0];
    public String domainName = "";
    public String userName = "";
    public String workstation = "";
    public byte[] encryptedRandomSessionKey = new byte[0];
    public byte[] version = new byte[8];
    /** 16 bytes, all zero when the message carries no MIC. */
    public byte[] mic = new byte[16];
    /** The message as received. */
    public byte[] raw;

    public byte[] encode() {
        Charset cs = charset(flags);
        byte[][] payload = {lmChallengeResponse, ntChallengeResponse, domainName.getBytes(cs),
            userName.getBytes(cs), workstation.getBytes(cs), encryptedRandomSessionKey};
        Buf b = new Buf(HEADER + 256);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(3);
        // Offsets run on from 88 in payload order; for example, a 24-byte LM response sits at 88
        // and the NT response then starts at 112.
        int offset = HEADER;
        for (byte[] p : payload) {
            b.writeShort(p.length).writeShort(p.length).writeInt(offset);
            offset += p.length;
        }
        b.writeInt(flags);
        b.writeBytes(version, 0, 8);
        b.writeBytes(mic, 0, 16);
        for (byte[] p : payload) {
            b.writeBytes(p);
        }
        return b.toBytes();
    }

    public static NtlmAuthenticateMessage decode(byte[] token) {
        // A token shorter than 64 bytes cannot hold the six descriptors and the flags read at
        // offset 60.
        if (NtlmFlags.messageType(token) != 3 || token.length < 64) {
            throw new Smb2DecodeException("not an NTLM AUTHENTICATE message");
        }
        Buf b = new Buf(token);
        NtlmAuthenticateMessage m = new NtlmAuthenticateMessage();
        m.flags = b.readIntAt(60);
        Charset cs = charset(m.flags);
        m.lmChallengeResponse = payload(b, 12);
        m.ntChallengeResponse = payload(b, 20);
        m.domainName = new String(payload(b, 28), cs);
        m.userName = new String(payload(b, 36), cs);
        m.workstation = new String(payload(b, 44), cs);
        m.encryptedRandomSessionKey = payload(b, 52);
        // The VERSION and MIC fields are there only when the payload starts after them.
        int first = token.length;
        // Scans the six descriptors at 12, 20, ..., 52 for the lowest offset of a non-empty field.
        // Empty fields are skipped because their offsets need not point anywhere.
        for (int at = 12; at <= 52; at += 8) {
            if (b.readUShortAt(at) > 0) {
                first = Math.min(first, b.readIntAt(at + 4));
            }
        }
        // For example, a payload starting at 72 yields a VERSION but no MIC, so mic stays all zero
        // and hasMic returns false.
        if (first >= 72) {
            m.version = b.toBytes(64, 72);
        }
        if (first >= HEADER) {
            m.mic = b.toBytes(MIC_OFFSET, HEADER);
        }
        m.raw = token.clone();
        return m;
    }

    /** Whether the message carries a MIC. */
    public boolean hasMic() {
        for (byte x : mic) {
            if (x != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the MIC is the HMAC-MD5 of the three messages under the exported session key. */
    public boolean verifyMic(byte[] exportedSessionKey, byte[] negotiate, byte[] challenge) {
        // A raw shorter than 88 bytes has no MIC field to zero, and a missing earlier message
        // leaves nothing to recompute over, so either case reports no match.
        if (raw == null || raw.length < HEADER || negotiate == null || challenge == null) {
            return false;
        }
        byte[] expected = computeMic(exportedSessionKey, negotiate, challenge, raw);
        return Crypto.constantTimeEquals(expected, 0, mic, 0, 16);
    }

    /** HMAC-MD5(key, NEGOTIATE || CHALLENGE || AUTHENTICATE with its MIC zeroed). */
    static byte[] computeMic(byte[] key, byte[] negotiate, byte[] challenge, byte[] authenticate) {
        byte[] zeroed = authenticate.clone();
        // Zeroes bytes 72 to 87 of a copy, so the MIC is hashed as if it were absent and the
        // caller's array is left untouched.
        Arrays.fill(zeroed, MIC_OFFSET, HEADER, (byte) 0);
        return Crypto.hmacMd5(key, negotiate, challenge, zeroed);
    }

    /** The payload bytes a Len/MaxLen/Offset field at {@code at} describes. */
    static byte[] payload(Buf b, int at) {
        int length = b.readUShortAt(at);
        long offset = b.readUIntAt(at + 4);
        if (length == 0) {
            return new byte[0];
        }
        // The offset is read unsigned into a long, so the sum cannot overflow. A 24-byte field at
        // offset 80 in a 100-byte message would end at 104 and is refused.
        if (offset + length > b.limit()) {
            throw new Smb2DecodeException("an NTLM field of " + length + " bytes at " + offset
                + " runs past the " + b.limit() + "-byte message");
        }
        return b.toBytes((int) offset, (int) offset + length);
    }

    private static Charset charset(int flags) {
        return (flags & NtlmFlags.UNICODE) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
    }

    @Override
    public String toString() {
        return "AUTHENTICATE " + NtlmFlags.describe(flags) + " user "
            + (domainName.isEmpty() ? "" : domainName + "\\") + userName
            + (workstation.isEmpty() ? "" : " from " + workstation)
            + " nt " + ntChallengeResponse.length + " bytes" + (hasMic() ? ", MIC" : "");
    }
}
