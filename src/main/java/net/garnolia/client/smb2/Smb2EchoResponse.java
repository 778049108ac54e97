package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** ECHO response: a StructureSize of 4 and two reserved bytes. */
public final class Smb2EchoResponse extends Smb2Response {

    public Smb2EchoResponse() {
        super(Smb2Command.ECHO);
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
