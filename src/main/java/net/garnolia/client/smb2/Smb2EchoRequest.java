/*
 * Encodes and checks the four-byte ECHO request body, and pairs the request with an
 * Smb2EchoResponse through createResponse.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** ECHO request: a StructureSize of 4 and two reserved bytes. */
public final class Smb2EchoRequest extends Smb2Request {

    public Smb2EchoRequest() {
        super(Smb2Command.ECHO);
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
        return new Smb2EchoResponse();
    }
}
