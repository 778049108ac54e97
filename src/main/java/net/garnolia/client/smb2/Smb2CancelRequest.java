package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CANCEL request: a StructureSize of 4 and two reserved bytes. It is never answered. */
public final class Smb2CancelRequest extends Smb2Request {

    public Smb2CancelRequest() {
        super(Smb2Command.CANCEL);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 4);
        b.readUShort();
    }

    @Override
    public Smb2Response createResponse() {
        return null;
    }
}
