package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** FLUSH response: a StructureSize of 4 and two reserved bytes. */
public final class Smb2FlushResponse extends Smb2Response {

    public Smb2FlushResponse() {
        super(Smb2Command.FLUSH);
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
