/*
 * Encodes and decodes the 16-byte TREE_CONNECT answer: share type, share flags, capabilities and
 * the maximal access mask.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_CONNECT response (MS-SMB2 2.2.10). */
public final class Smb2TreeConnectResponse extends Smb2Response {

    /**
     * Values for shareType, which is a single byte, and bits of shareFlags.
     */
    public static final int SHARE_TYPE_DISK = 1;
    public static final int SHARE_TYPE_PIPE = 2;
    public static final int SHAREFLAG_DFS = 0x0001;
    public static final int SHAREFLAG_ENCRYPT_DATA = 0x8000;

    public int shareType;
    public int shareFlags;
    public int capabilities;
    public int maximalAccess;

    public Smb2TreeConnectResponse() {
        super(Smb2Command.TREE_CONNECT);
    }

    @Override
    public void encodeBody(Buf b) {
        // The body is 2+1+1+4+4+4 = 16 bytes, and the byte after shareType is reserved.
        b.writeShort(16).writeByte(shareType).writeByte(0).writeInt(shareFlags).writeInt(capabilities).writeInt(maximalAccess);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 16);
        shareType = b.readUByte();
        b.readUByte();
        shareFlags = b.readInt();
        capabilities = b.readInt();
        maximalAccess = b.readInt();
    }
}
