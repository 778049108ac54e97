/*
 * Builds and parses a QUERY_INFO request: a 40-byte fixed part with info type, class, output size,
 * additional information, flags and file id, followed by an optional input buffer. Its answer is
 * an Smb2QueryInfoResponse.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_INFO request (MS-SMB2 2.2.37). */
public final class Smb2QueryInfoRequest extends Smb2Request {

    /**
     * Values of infoType, which is written as one byte.
     */
    public static final int INFO_FILE = 1;
    public static final int INFO_FILESYSTEM = 2;
    public static final int INFO_SECURITY = 3;

    public int infoType;
    public int fileInfoClass;
    public int outputBufferLength;
    public byte[] input = new byte[0];
    public int additionalInformation;
    public int flags;
    public byte[] fileId = new byte[16];

    public Smb2QueryInfoRequest() {
        super(Smb2Command.QUERY_INFO);
    }

    @Override
    public int creditCharge() {
        // outputBufferLength is read as unsigned 32-bit, so -1 counts as 4294967295 bytes and
        // costs 65536 credits; whichever of input or output is larger sets the charge.
        return chargeFor(Math.max(input.length, (long) outputBufferLength & 0xFFFFFFFFL));
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(41).writeByte(infoType).writeByte(fileInfoClass).writeInt(outputBufferLength);
        // The input offset is the header size plus the 40 fixed bytes, or 0 when there is no
        // input; the short after it is reserved.
        b.writeShort(input.length == 0 ? 0 : Smb2Header.HEADER_SIZE + 40).writeShort(0).writeInt(input.length);
        b.writeInt(additionalInformation).writeInt(flags).writeBytes(fileId, 0, 16).writeBytes(input);
        if (input.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 41);
        infoType = b.readUByte();
        fileInfoClass = b.readUByte();
        outputBufferLength = b.readInt();
        int offset = b.readUShort();
        // This is the reserved short between InputBufferOffset and InputBufferLength.
        b.readUShort();
        int length = b.readInt();
        additionalInformation = b.readInt();
        flags = b.readInt();
        fileId = b.readBytes(16);
        input = Smb2Response.field(b, offset, length);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2QueryInfoResponse();
    }
}
