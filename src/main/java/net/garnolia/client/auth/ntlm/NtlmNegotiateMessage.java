/*
 * Builds and parses the NTLM NEGOTIATE token, keeping its exact bytes in raw for the MIC that
 * NtlmV2 computes later.
 */
package net.garnolia.client.auth.ntlm;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** NEGOTIATE_MESSAGE (MS-NLMP 2.2.1.1), sent with no domain or workstation. */
public final class NtlmNegotiateMessage {

    public final int flags;
    /** The message as sent or received; the MIC covers these bytes. */
    public byte[] raw;

    public NtlmNegotiateMessage(int flags) {
        this.flags = flags;
    }

    public byte[] encode() {
        Buf b = new Buf(40);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(1).writeInt(flags);
        // With no domain or workstation, both descriptors are empty and point at offset 40, the
        // end of the fixed part.
        b.writeShort(0).writeShort(0).writeInt(40); // DomainNameFields
        b.writeShort(0).writeShort(0).writeInt(40); // WorkstationFields
        b.writeBytes(NtlmFlags.defaultVersion());
        // raw keeps the sent bytes and the caller gets a copy; encode must run before a MIC is
        // computed from raw.
        raw = b.toBytes();
        return raw.clone();
    }

    public static NtlmNegotiateMessage decode(byte[] token) {
        if (NtlmFlags.messageType(token) != 1 || token.length < 16) {
            throw new Smb2DecodeException("not an NTLM NEGOTIATE message");
        }
        NtlmNegotiateMessage m = new NtlmNegotiateMessage(new Buf(token).readIntAt(12));
        m.raw = token.clone();
        return m;
    }

    @Override
    public String toString() {
        return "NEGOTIATE " + NtlmFlags.describe(flags);
    }
}
