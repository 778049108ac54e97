package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The ERROR response body (MS-SMB2 2.2.2) any command is answered with when it fails, and the
 * interim STATUS_PENDING answer.
 */
public final class Smb2ErrorResponse extends Smb2Response {

    public int errorContextCount;
    public byte[] errorData = new byte[0];

    public Smb2ErrorResponse(int command) {
        super(command);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(9);
        b.writeByte(errorContextCount);
        b.writeByte(0);
        b.writeInt(errorData.length);
        b.writeBytes(errorData);
        if (errorData.length == 0) {
            b.writeByte(0); // an empty ErrorData is still one byte on the wire
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 9);
        errorContextCount = b.readUByte();
        b.readUByte();
        long count = b.readUInt();
        errorData = count == 0 ? new byte[0] : b.readBytes((int) Math.min(count, b.remaining()));
    }
}
