/*
 * Encodes and checks the 2-byte SET_INFO answer, which carries nothing beyond its StructureSize.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SET_INFO response: a StructureSize of 2 and nothing else. */
public final class Smb2SetInfoResponse extends Smb2Response {

    public Smb2SetInfoResponse() {
        super(Smb2Command.SET_INFO);
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(2);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 2);
    }
}
