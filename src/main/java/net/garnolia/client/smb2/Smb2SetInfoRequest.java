/*
 * Builds and parses a SET_INFO request: a 32-byte fixed part followed by the buffer of information
 * to set. An Smb2SetInfoResponse answers it.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SET_INFO request (MS-SMB2 2.2.39). */
public final class Smb2SetInfoRequest extends Smb2Request {

    public int infoType;
    public int fileInfoClass;
    public byte[] buffer = new byte[0];
    public int additionalInformation;
    public byte[] fileId = new byte[16];

    public Smb2SetInfoRequest() {
        super(Smb2Command.SET_INFO);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(33).writeByte(infoType).writeByte(fileInfoClass).writeInt(buffer.length);
        // The buffer offset is always the header size plus 32, even for an empty buffer, which
        // gets one pad byte below.
        b.writeShort(Smb2Header.HEADER_SIZE + 32).writeShort(0).writeInt(additionalInformation).writeBytes(fileId, 0, 16);
        b.writeBytes(buffer);
        if (buffer.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 33);
        infoType = b.readUByte();
        fileInfoClass = b.readUByte();
        // In this body BufferLength comes before BufferOffset, the reverse of the other requests
        // here, and a reserved short follows.
        int length = b.readInt();
        int offset = b.readUShort();
        b.readUShort();
        additionalInformation = b.readInt();
        fileId = b.readBytes(16);
        buffer = Smb2Response.field(b, offset, length);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2SetInfoResponse();
    }
}
