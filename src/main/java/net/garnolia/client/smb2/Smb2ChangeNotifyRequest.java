package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CHANGE_NOTIFY request (MS-SMB2 2.2.35). */
public final class Smb2ChangeNotifyRequest extends Smb2Request {

    /** SMB2_WATCH_TREE: changes anywhere below the directory count. */
    public static final int FLAG_WATCH_TREE = 0x0001;

    public int flags;
    public int outputBufferLength;
    public byte[] fileId = new byte[16];
    public int completionFilter;

    public Smb2ChangeNotifyRequest() {
        super(Smb2Command.CHANGE_NOTIFY);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(32).writeShort(flags).writeInt(outputBufferLength).writeBytes(fileId, 0, 16)
            .writeInt(completionFilter).writeInt(0);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 32);
        flags = b.readUShort();
        outputBufferLength = b.readInt();
        fileId = b.readBytes(16);
        completionFilter = b.readInt();
    }

    /** A watch completes with the records of the changes, or with a status alone. */
    @Override
    public Smb2Response createResponse() {
        return new Smb2ChangeNotifyResponse();
    }
}
