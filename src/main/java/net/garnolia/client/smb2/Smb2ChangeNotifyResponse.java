package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CHANGE_NOTIFY response (MS-SMB2 2.2.36): the FILE_NOTIFY_INFORMATION records of the changes. */
public final class Smb2ChangeNotifyResponse extends Smb2Response {

    public byte[] output = new byte[0];

    public Smb2ChangeNotifyResponse() {
        super(Smb2Command.CHANGE_NOTIFY);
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
