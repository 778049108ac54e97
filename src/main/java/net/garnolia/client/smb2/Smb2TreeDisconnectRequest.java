/*
 * Encodes and checks the 4-byte TREE_DISCONNECT request, which holds no fields, and pairs it with
 * an Smb2TreeDisconnectResponse.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_DISCONNECT request: a StructureSize of 4 and two reserved bytes. */
public final class Smb2TreeDisconnectRequest extends Smb2Request {

    public Smb2TreeDisconnectRequest() {
        super(Smb2Command.TREE_DISCONNECT);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 4);
        // The reserved short is read and dropped.
        b.readUShort();
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2TreeDisconnectResponse();
    }
}
