package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * An SMB2 request: the header and a body. The client encodes requests; the server decodes their
 * bodies after it has read the header.
 */
public abstract class Smb2Request {

    public final Smb2Header header;
    /** The message as received, header included; null on the sending side. */
    public byte[] raw;

    protected Smb2Request(int command) {
        this.header = new Smb2Header(command);
    }

    /** The whole message, header and body, in a buffer whose limit is its length. */
    public Buf encode() {
        Buf b = new Buf(128);
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /** Writes the body after the header. */
    public abstract void encodeBody(Buf b);

    /** Reads the body; the cursor stands just past the header, and offsets count from the header. */
    public abstract void decodeBody(Buf b);

    /** A new, empty response of the kind that answers this request; null when none comes. */
    public abstract Smb2Response createResponse();

    /** The credits this request costs on a multi-credit dialect: one per 64 KiB moved. */
    public int creditCharge() {
        return 1;
    }

    /** Whether the request names a path that DFS resolves, so the header carries DFS_OPERATIONS. */
    public boolean isDfsOperation() {
        return false;
    }

    /** One credit per 64 KiB, at least one. */
    protected static int chargeFor(long bytes) {
        return bytes <= 0 ? 1 : (int) ((bytes - 1) / 65536 + 1);
    }
}
