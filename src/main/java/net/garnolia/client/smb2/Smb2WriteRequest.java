/*
 * Builds and parses a WRITE request: a 48-byte fixed part followed by the data. An
 * Smb2WriteResponse with the count of bytes written answers it.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** WRITE request (MS-SMB2 2.2.21): the data right after the 48 fixed bytes. */
public final class Smb2WriteRequest extends Smb2Request {

    /**
     * This is the position in the file, not the data's offset within the message.
     */
    public long offset;
    public byte[] fileId = new byte[16];
    public int flags;
    public byte[] data = new byte[0];

    public Smb2WriteRequest() {
        super(Smb2Command.WRITE);
    }

    @Override
    public int creditCharge() {
        // Charged by the data size; for example, 131072 bytes cost 2 credits.
        return chargeFor(data.length);
    }

    @Override
    public void encodeBody(Buf b) {
        // The data offset is the header size plus the 48 fixed bytes; the channel, remaining
        // bytes, and channel info offset and length are zero.
        b.writeShort(49).writeShort(Smb2Header.HEADER_SIZE + 48).writeInt(data.length).writeLong(offset);
        b.writeBytes(fileId, 0, 16).writeInt(0).writeInt(0).writeShort(0).writeShort(0).writeInt(flags);
        b.writeBytes(data);
        if (data.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 49);
        int dataOffset = b.readUShort();
        int length = b.readInt();
        offset = b.readLong();
        fileId = b.readBytes(16);
        b.readInt();
        b.readInt();
        b.readUShort();
        b.readUShort();
        flags = b.readInt();
        // A length of 0 yields empty data whatever dataOffset holds.
        data = Smb2Response.field(b, dataOffset, length);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2WriteResponse();
    }
}
