/*
 * Encodes and checks the 4-byte TREE_DISCONNECT answer, which holds no fields.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_DISCONNECT response: a StructureSize of 4 and two reserved bytes. */
public final class Smb2TreeDisconnectResponse extends Smb2Response {

    public Smb2TreeDisconnectResponse() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }

    @Override
    public void decodeBody(Buf b) {
        // Throws Smb2DecodeException unless StructureSize is 4.
        structureSize(b, 4);
        b.readUShort();
    }
}
