/*
 * Encodes and decodes the IOCTL request body, whose input sits right after the fixed part at
 * message offset 120. creditCharge sizes the request by the larger of the input and the output it
 * allows back.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** IOCTL request (MS-SMB2 2.2.31): the input right after the 56 fixed bytes. */
public final class Smb2IoctlRequest extends Smb2Request {

    public int ctlCode;
    public byte[] fileId = new byte[16];
    public byte[] input = new byte[0];
    public int maxInputResponse;
    public int maxOutputResponse;
    public int flags;

    public Smb2IoctlRequest() {
        super(Smb2Command.IOCTL);
    }

    @Override
    public int creditCharge() {
        // maxOutputResponse is read as unsigned 32-bit, so 0xFFFFFFFF counts as 4294967295 and not
        // as -1.
        return chargeFor(Math.max(input.length, (long) maxOutputResponse & 0xFFFFFFFFL));
    }

    @Override
    public void encodeBody(Buf b) {
        // 64 header bytes plus 56 fixed body bytes give 120.
        int in = Smb2Header.HEADER_SIZE + 56;
        b.writeShort(57).writeShort(0).writeInt(ctlCode).writeBytes(fileId, 0, 16);
        // InputOffset is 0 when there is no input.
        b.writeInt(input.length == 0 ? 0 : in).writeInt(input.length).writeInt(maxInputResponse);
        // OutputOffset points just past the input, for example 123 with 3 input bytes, while
        // OutputCount is 0.
        b.writeInt(in + input.length).writeInt(0).writeInt(maxOutputResponse).writeInt(flags).writeInt(0);
        b.writeBytes(input);
        // The one byte of variable data that StructureSize 57 counts.
        if (input.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 57);
        b.readUShort();
        ctlCode = b.readInt();
        fileId = b.readBytes(16);
        int inputOffset = b.readInt();
        int inputCount = b.readInt();
        maxInputResponse = b.readInt();
        // Skips OutputOffset and OutputCount.
        b.readInt();
        b.readInt();
        maxOutputResponse = b.readInt();
        flags = b.readInt();
        input = Smb2Response.field(b, inputOffset, inputCount);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2IoctlResponse();
    }
}
