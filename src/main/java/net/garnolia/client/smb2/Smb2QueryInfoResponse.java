package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_INFO response (MS-SMB2 2.2.38): the output right after the 8 fixed bytes. */
public final class Smb2QueryInfoResponse extends Smb2Response {

    public byte[] output = new byte[0];

    public Smb2QueryInfoResponse() {
        super(Smb2Command.QUERY_INFO);
    }

    /** A BUFFER_OVERFLOW still carries the part that fitted. */
    @Override
    public boolean decodesOnStatus(int status) {
        return status == NtStatus.BUFFER_OVERFLOW;
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(9).writeShort(Smb2Header.HEADER_SIZE + 8).writeInt(output.length).writeBytes(output);
        if (output.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 9);
        int offset = b.readUShort();
        int length = b.readInt();
        output = field(b, offset, length);
    }
}
