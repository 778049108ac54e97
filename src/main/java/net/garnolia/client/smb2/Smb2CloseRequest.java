/*
 * Encodes and decodes the 24-byte CLOSE request body: size, flags, four reserved bytes and the
 * 16-byte file id. Its reply decodes as Smb2CloseResponse.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CLOSE request (MS-SMB2 2.2.15). */
public final class Smb2CloseRequest extends Smb2Request {

    /** SMB2_CLOSE_FLAG_POSTQUERY_ATTRIB: answer with the file's attributes. */
    public static final int FLAG_POSTQUERY_ATTRIB = 0x0001;

    public int flags;
    /**
     * All zeros until set. Encoding always writes its first 16 bytes.
     */
    public byte[] fileId = new byte[16];

    public Smb2CloseRequest() {
        super(Smb2Command.CLOSE);
    }

    public Smb2CloseRequest(byte[] fileId) {
        this();
        // The caller's array is held, not copied.
        this.fileId = fileId;
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(24).writeShort(flags).writeInt(0).writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 24);
        flags = b.readUShort();
        // Reserved bytes, read only to move past them.
        b.readInt();
        fileId = b.readBytes(16);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2CloseResponse();
    }
}
