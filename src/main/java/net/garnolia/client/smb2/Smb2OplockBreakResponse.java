/*
 * Holds the server's oplock break answer, which has the same 24-byte layout as the acknowledgment:
 * StructureSize, oplock level, a reserved byte and int, then the file id.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** The server's answer to an oplock break acknowledgment (MS-SMB2 2.2.25.1). */
public final class Smb2OplockBreakResponse extends Smb2Response {

    public int oplockLevel;
    public byte[] fileId = new byte[16];

    public Smb2OplockBreakResponse() {
        super(Smb2Command.OPLOCK_BREAK);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(24).writeByte(oplockLevel).writeByte(0).writeInt(0).writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        // Decoding throws Smb2DecodeException unless StructureSize is 24; the reserved fields are
        // read and dropped.
        structureSize(b, 24);
        oplockLevel = b.readUByte();
        b.readUByte();
        b.readInt();
        fileId = b.readBytes(16);
    }
}
