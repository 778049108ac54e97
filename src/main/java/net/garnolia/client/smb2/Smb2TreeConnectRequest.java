/*
 * Builds and parses a TREE_CONNECT request: flags and the share path in UTF-16LE, after an 8-byte
 * fixed part. An Smb2TreeConnectResponse answers it.
 */
package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/** TREE_CONNECT request (MS-SMB2 2.2.9): the UNC path of the share. */
public final class Smb2TreeConnectRequest extends Smb2Request {

    public static final int FLAG_TREE_CONNECT_EXTENSION_PRESENT = 0x0004;

    public int flags;
    public String path = "";

    public Smb2TreeConnectRequest() {
        super(Smb2Command.TREE_CONNECT);
    }

    public Smb2TreeConnectRequest(String path) {
        this();
        this.path = path;
    }

    @Override
    public void encodeBody(Buf b) {
        byte[] p = path.getBytes(StandardCharsets.UTF_16LE);
        // The path length is in bytes, so a 12-character path becomes 24 bytes; an empty path gets
        // one pad byte for StructureSize 9.
        b.writeShort(9).writeShort(flags).writeShort(Smb2Header.HEADER_SIZE + 8).writeShort(p.length).writeBytes(p);
        if (p.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 9);
        flags = b.readUShort();
        int offset = b.readUShort();
        int length = b.readUShort();
        // The flags are stored but no extension is parsed; the path is taken straight from the
        // offset and length.
        path = new String(Smb2Response.field(b, offset, length), StandardCharsets.UTF_16LE);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2TreeConnectResponse();
    }
}
