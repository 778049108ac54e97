/*
 * Writes and reads the CLOSE response body, with encodeBody and decodeBody using one field order.
 * Size, flags and four reserved bytes come first. Then come four file times, allocation size, end
 * of file and attributes. A change to one method must be mirrored in the other.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CLOSE response (MS-SMB2 2.2.16); the attributes only with FLAG_POSTQUERY_ATTRIB. */
public final class Smb2CloseResponse extends Smb2Response {

    public int flags;
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    public int fileAttributes;

    public Smb2CloseResponse() {
        super(Smb2Command.CLOSE);
    }

    @Override
    public void encodeBody(Buf b) {
        // 60 is the fixed body size: 2 + 2 + 4 reserved + 4 × 8 times + 2 × 8 sizes + 4
        // attributes.
        b.writeShort(60).writeShort(flags).writeInt(0);
        b.writeFileTime(creationTime).writeFileTime(lastAccessTime).writeFileTime(lastWriteTime).writeFileTime(changeTime);
        b.writeLong(allocationSize).writeLong(endOfFile).writeInt(fileAttributes);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 60);
        flags = b.readUShort();
        // The reserved field is read only to keep the following offsets right.
        b.readInt();
        creationTime = b.readFileTime();
        lastAccessTime = b.readFileTime();
        lastWriteTime = b.readFileTime();
        changeTime = b.readFileTime();
        allocationSize = b.readLong();
        endOfFile = b.readLong();
        fileAttributes = b.readInt();
    }
}
