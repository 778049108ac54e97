/*
 * Carries the bytes returned by a READ, placed after a 16-byte fixed part.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** READ response (MS-SMB2 2.2.20): the data right after the 16 fixed bytes. */
public final class Smb2ReadResponse extends Smb2Response {

    public byte[] data = new byte[0];

    public Smb2ReadResponse() {
        super(Smb2Command.READ);
    }

    @Override
    public void encodeBody(Buf b) {
        // DataOffset is a single byte in this body, so it goes through writeByte; DataRemaining
        // and the reserved int follow as zeros.
        b.writeShort(17).writeByte(Smb2Header.HEADER_SIZE + 16).writeByte(0).writeInt(data.length).writeInt(0).writeInt(0);
        b.writeBytes(data);
        if (data.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 17);
        // The offset is read as an unsigned byte and then checked, together with the length,
        // against the message size by field.
        int offset = b.readUByte();
        b.readUByte();
        int length = b.readInt();
        data = field(b, offset, length);
    }
}
