/*
 * Builds and parses the NTLM CHALLENGE token. decode reads the flags, the 8-byte server challenge,
 * the target name and the TargetInfo, keeping the received bytes in raw because the MIC is
 * computed over them. encode writes the same 56-byte fixed layout, with the name and TargetInfo
 * after it.
 */
package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** CHALLENGE_MESSAGE (MS-NLMP 2.2.1.2). */
public final class NtlmChallengeMessage {

    private static final int HEADER = 56;

    public int flags;
    public byte[] serverChallenge = new byte[8];
    public String targetName = "";
    public byte[] targetInfo = new byte[0];
    public byte[] version = new byte[8];
    /** The message as received; the MIC covers these bytes. */
    public byte[] raw;

    /**
     * Parsed afresh from targetInfo on each call.
     */
    public List<NtlmAvPair> avPairs() {
        return NtlmAvPair.decode(targetInfo);
    }

    public byte[] encode() {
        byte[] name = targetName == null ? new byte[0] : targetName.getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(HEADER + name.length + targetInfo.length);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(2);
        // The name always starts at HEADER, offset 56, and the TargetInfo follows it; a 10-byte
        // name puts the TargetInfo at 66.
        b.writeShort(name.length).writeShort(name.length).writeInt(HEADER);
        b.writeInt(flags);
        b.writeBytes(serverChallenge, 0, 8);
        b.writeLong(0);
        b.writeShort(targetInfo.length).writeShort(targetInfo.length).writeInt(HEADER + name.length);
        b.writeBytes(version, 0, 8);
        b.writeBytes(name).writeBytes(targetInfo);
        return b.toBytes();
    }

    /** @throws Smb2DecodeException when the token is not a well-formed CHALLENGE */
    public static NtlmChallengeMessage decode(byte[] token) {
        // 48 bytes reach the end of the TargetInfo descriptor; the VERSION at bytes 48 to 55 is
        // read only when the token has all 56.
        if (NtlmFlags.messageType(token) != 2 || token.length < 48) {
            throw new Smb2DecodeException("not an NTLM CHALLENGE message");
        }
        try {
            Buf b = new Buf(token);
            NtlmChallengeMessage m = new NtlmChallengeMessage();
            m.flags = b.readIntAt(20);
            m.serverChallenge = b.toBytes(24, 32);
            byte[] name = NtlmAuthenticateMessage.payload(b, 12);
            m.targetName = new String(name, (m.flags & NtlmFlags.UNICODE) != 0
                ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            m.targetInfo = NtlmAuthenticateMessage.payload(b, 40);
            if (token.length >= HEADER) {
                m.version = b.toBytes(48, 56);
            }
            // Kept as a copy, so later changes to the caller's token cannot alter the bytes the
            // MIC covers.
            m.raw = token.clone();
            return m;
        } catch (RuntimeException e) {
            throw new Smb2DecodeException("a malformed NTLM CHALLENGE: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "CHALLENGE " + NtlmFlags.describe(flags) + " target " + targetName + " " + avPairs();
    }
}
