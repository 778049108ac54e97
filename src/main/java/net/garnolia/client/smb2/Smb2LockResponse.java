package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** LOCK response: a StructureSize of 4 and two reserved bytes. */
public final class Smb2LockResponse extends Smb2Response {

    public Smb2LockResponse() {
        super(Smb2Command.LOCK);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 4);
        b.readUShort();
    }
}
