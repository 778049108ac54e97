/*
 * Holds the server's SESSION_SETUP answer, which is the session flags and the next security token
 * after an 8-byte fixed part. The flag accessors each test one bit of sessionFlags. The body is
 * decoded on MORE_PROCESSING_REQUIRED as well as on success, so the token can drive the next
 * round.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SESSION_SETUP response (MS-SMB2 2.2.6). */
public final class Smb2SessionSetupResponse extends Smb2Response {

    /**
     * Bits of sessionFlags, which is read as an unsigned 16-bit value.
     */
    public static final int FLAG_IS_GUEST = 0x0001;
    public static final int FLAG_IS_NULL = 0x0002;
    public static final int FLAG_ENCRYPT_DATA = 0x0004;

    public int sessionFlags;
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupResponse() {
        super(Smb2Command.SESSION_SETUP);
    }

    public boolean isGuest() {
        return (sessionFlags & FLAG_IS_GUEST) != 0;
    }

    public boolean isNull() {
        return (sessionFlags & FLAG_IS_NULL) != 0;
    }

    public boolean encryptData() {
        return (sessionFlags & FLAG_ENCRYPT_DATA) != 0;
    }

    /** A MORE_PROCESSING_REQUIRED answer carries the next security token in this body. */
    @Override
    public boolean decodesOnStatus(int status) {
        // Any other non-success status is left to the ERROR body.
        return status == NtStatus.MORE_PROCESSING_REQUIRED;
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(9);
        b.writeShort(sessionFlags);
        // The token starts right after the 8 fixed body bytes.
        b.writeShort(Smb2Header.HEADER_SIZE + 8);
        b.writeShort(securityBuffer.length);
        b.writeBytes(securityBuffer);
        // An empty token is padded to one byte so the body matches StructureSize 9.
        if (securityBuffer.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 9);
        sessionFlags = b.readUShort();
        int offset = b.readUShort();
        int length = b.readUShort();
        securityBuffer = field(b, offset, length);
    }
}
