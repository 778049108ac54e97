/*
 * Carries the raw bytes of a QUERY_DIRECTORY answer without parsing the directory entries in them.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_DIRECTORY response (MS-SMB2 2.2.34): the output right after the 8 fixed bytes. */
public final class Smb2QueryDirectoryResponse extends Smb2Response {

    public byte[] output = new byte[0];

    public Smb2QueryDirectoryResponse() {
        super(Smb2Command.QUERY_DIRECTORY);
    }

    @Override
    public void encodeBody(Buf b) {
        // The output starts right after the 8 fixed body bytes; an empty output adds one pad byte
        // so the body matches StructureSize 9.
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
        // A length of 0 yields an empty output; otherwise field checks the offset and length
        // against the message.
        output = field(b, offset, length);
    }
}
