/*
 * Encodes and decodes the 24-byte oplock break acknowledgment body: StructureSize, the new oplock
 * level, a reserved byte and int, and the 16-byte file id. Its answer is an
 * Smb2OplockBreakResponse.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** The client's acknowledgment of an oplock break (MS-SMB2 2.2.24.1). */
public final class Smb2OplockBreakAcknowledgment extends Smb2Request {

    public int oplockLevel;
    public byte[] fileId = new byte[16];

    public Smb2OplockBreakAcknowledgment() {
        super(Smb2Command.OPLOCK_BREAK);
    }

    @Override
    public void encodeBody(Buf b) {
        // The body is 2+1+1+4+16 = 24 bytes, which matches the StructureSize written first.
        b.writeShort(24).writeByte(oplockLevel).writeByte(0).writeInt(0).writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 24);
        oplockLevel = b.readUByte();
        b.readUByte();
        b.readInt();
        fileId = b.readBytes(16);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2OplockBreakResponse();
    }
}
