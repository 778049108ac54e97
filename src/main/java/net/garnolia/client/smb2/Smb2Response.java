package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * An SMB2 response: the header and a body. The server encodes responses; the client decodes their
 * bodies after it has read the header.
 */
public abstract class Smb2Response {

    public final Smb2Header header;
    /** The message as received, header included; null on the sending side. */
    public byte[] raw;

    public Smb2Response(int command) {
        this.header = new Smb2Header(command);
        this.header.flags = Smb2Header.FLAGS_SERVER_TO_REDIR;
    }

    /** The whole message, header and body, in a buffer whose limit is its length. */
    public Buf encode() {
        Buf b = new Buf(128);
        header.encode(b);
        encodeBody(b);
        return b;
    }

    public abstract void encodeBody(Buf b);

    /** Reads the body; the cursor stands just past the header, and offsets count from the header. */
    public abstract void decodeBody(Buf b);

    public int status() {
        return header.status;
    }

    /**
     * Whether a response with this non-success status still carries this command's body rather
     * than an ERROR body.
     */
    public boolean decodesOnStatus(int status) {
        return false;
    }

    /** Reads the StructureSize and refuses any other than {@code expected}. */
    static void structureSize(Buf b, int expected) {
        int size = b.readUShort();
        if (size != expected) {
            throw new Smb2DecodeException("StructureSize " + size + " where " + expected + " belongs");
        }
    }

    /** The {@code [offset, offset+length)} bytes of a buffer field, checked against the message. */
    protected static byte[] field(Buf b, int offset, int length) {
        if (length == 0) {
            return new byte[0];
        }
        if (offset < Smb2Header.HEADER_SIZE || length < 0 || offset > b.limit() - length) {
            throw new Smb2DecodeException("a buffer of " + length + " bytes at offset " + offset
                + " lies outside the " + b.limit() + "-byte message");
        }
        return b.toBytes(offset, offset + length);
    }
}
