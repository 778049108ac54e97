/*
 * Holds the WRITE answer, whose only kept field is count, the number of bytes the server wrote.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** WRITE response (MS-SMB2 2.2.22). */
public final class Smb2WriteResponse extends Smb2Response {

    public int count;

    public Smb2WriteResponse() {
        super(Smb2Command.WRITE);
    }

    @Override
    public void encodeBody(Buf b) {
        // The fields after count are written as zeros, and the last byte is the one variable byte
        // that StructureSize 17 counts.
        b.writeShort(17).writeShort(0).writeInt(count).writeInt(0).writeShort(0).writeShort(0).writeByte(0);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 17);
        b.readUShort();
        count = b.readInt();
    }
}
