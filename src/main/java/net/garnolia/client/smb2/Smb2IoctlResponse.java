/*
 * Encodes and decodes the IOCTL response body, whose output follows the 48 fixed bytes at message
 * offset 112. Through decodesOnStatus, it also asks to be decoded when the status is
 * BUFFER_OVERFLOW.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** IOCTL response (MS-SMB2 2.2.32): the output right after the 48 fixed bytes. */
public final class Smb2IoctlResponse extends Smb2Response {

    public int ctlCode;
    public byte[] fileId = new byte[16];
    public int flags;
    public byte[] output = new byte[0];

    public Smb2IoctlResponse() {
        super(Smb2Command.IOCTL);
    }

    /** A pipe's BUFFER_OVERFLOW still carries the output that fitted. */
    @Override
    public boolean decodesOnStatus(int status) {
        return status == NtStatus.BUFFER_OVERFLOW;
    }

    @Override
    public void encodeBody(Buf b) {
        // 64 header bytes plus 48 fixed bytes; the input and output offsets are both 112, and the
        // input count is 0.
        int out = Smb2Header.HEADER_SIZE + 48;
        b.writeShort(49).writeShort(0).writeInt(ctlCode).writeBytes(fileId, 0, 16);
        b.writeInt(out).writeInt(0).writeInt(out).writeInt(output.length).writeInt(flags).writeInt(0);
        b.writeBytes(output);
        if (output.length == 0) {
            // Keeps the one byte of variable data that StructureSize 49 counts.
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 49);
        b.readUShort();
        ctlCode = b.readInt();
        fileId = b.readBytes(16);
        // Skips InputOffset and InputCount.
        b.readInt();
        b.readInt();
        int outputOffset = b.readInt();
        int outputCount = b.readInt();
        flags = b.readInt();
        output = field(b, outputOffset, outputCount);
    }
}
