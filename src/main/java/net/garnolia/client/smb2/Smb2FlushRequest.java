/*
 * Encodes and decodes the FLUSH request body, which names the open only by its 16-byte file id,
 * and supplies an Smb2FlushResponse for the answer.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** FLUSH request (MS-SMB2 2.2.17). */
public final class Smb2FlushRequest extends Smb2Request {

    public byte[] fileId = new byte[16];

    public Smb2FlushRequest() {
        super(Smb2Command.FLUSH);
    }

    @Override
    public void encodeBody(Buf b) {
        // StructureSize 24 covers 2 + 2 + 4 bytes of size and reserved fields plus exactly 16
        // bytes of fileId.
        b.writeShort(24).writeShort(0).writeInt(0).writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 24);
        b.readUShort();
        b.readInt();
        fileId = b.readBytes(16);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2FlushResponse();
    }
}
