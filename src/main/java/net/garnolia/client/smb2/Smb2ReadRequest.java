/*
 * Builds and parses a READ request, which is a 48-byte fixed part plus one byte. It asks for
 * length bytes at a file offset, and an Smb2ReadResponse answers it.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** READ request (MS-SMB2 2.2.19). */
public final class Smb2ReadRequest extends Smb2Request {

    public int length;
    public long offset;
    public byte[] fileId = new byte[16];
    public int minimumCount;

    public Smb2ReadRequest() {
        super(Smb2Command.READ);
    }

    @Override
    public int creditCharge() {
        // Charged by the requested length; for example, 65536 bytes cost 1 credit.
        return chargeFor(length);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(49).writeByte(0x50).writeByte(0).writeInt(length).writeLong(offset).writeBytes(fileId, 0, 16);
        // Channel, remaining bytes, and the channel info offset and length are all zero; the last
        // zero byte is the one variable byte that StructureSize 49 counts.
        b.writeInt(minimumCount).writeInt(0).writeInt(0).writeShort(0).writeShort(0).writeByte(0);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 49);
        b.readUByte();
        b.readUByte();
        length = b.readInt();
        offset = b.readLong();
        fileId = b.readBytes(16);
        // Decoding stops after minimumCount and leaves the channel fields unread.
        minimumCount = b.readInt();
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2ReadResponse();
    }
}
