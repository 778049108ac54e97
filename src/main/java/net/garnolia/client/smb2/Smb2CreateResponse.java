/*
 * Encodes and decodes the CREATE response body: 88 fixed bytes of open state, file id and sizes,
 * then create contexts in the same chained layout as the request. Both directions delegate the
 * context chain to the static helpers of Smb2CreateRequest. The four times go through the buffer's
 * file-time writer and reader.
 */
package net.garnolia.client.smb2;

import java.util.LinkedHashMap;
import java.util.Map;

import net.garnolia.client.util.Buf;

/** CREATE response (MS-SMB2 2.2.14); times in epoch milliseconds. */
public final class Smb2CreateResponse extends Smb2Response {

    public int oplockLevel;
    public int flags;
    public int createAction;
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    public int fileAttributes;
    public byte[] fileId = new byte[16];
    public final Map<String, byte[]> contexts = new LinkedHashMap<>();

    public Smb2CreateResponse() {
        super(Smb2Command.CREATE);
    }

    @Override
    public void encodeBody(Buf b) {
        // StructureSize 89: 88 fixed bytes plus one counted byte of variable data.
        b.writeShort(89).writeByte(oplockLevel).writeByte(flags).writeInt(createAction);
        b.writeFileTime(creationTime).writeFileTime(lastAccessTime).writeFileTime(lastWriteTime).writeFileTime(changeTime);
        // The zero after fileAttributes is a reserved int that decodeBody skips.
        b.writeLong(allocationSize).writeLong(endOfFile).writeInt(fileAttributes).writeInt(0);
        b.writeBytes(fileId, 0, 16);
        // At body offset 80, these two ints are back-filled by encodeContexts, or stay zero when
        // there are no contexts.
        int contextFields = b.position();
        b.writeInt(0).writeInt(0);
        // Without contexts, one pad byte satisfies the odd StructureSize; otherwise the context
        // chain supplies the variable data.
        if (contexts.isEmpty()) {
            b.writeByte(0);
        }
        Smb2CreateRequest.encodeContexts(b, contexts, contextFields);
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 89);
        oplockLevel = b.readUByte();
        flags = b.readUByte();
        createAction = b.readInt();
        creationTime = b.readFileTime();
        lastAccessTime = b.readFileTime();
        lastWriteTime = b.readFileTime();
        changeTime = b.readFileTime();
        allocationSize = b.readLong();
        endOfFile = b.readLong();
        fileAttributes = b.readInt();
        // Skips the reserved int.
        b.readInt();
        fileId = b.readBytes(16);
        int offset = b.readInt();
        int length = b.readInt();
        // Cleared so that a reused response does not keep contexts from an earlier decode.
        contexts.clear();
        contexts.putAll(Smb2CreateRequest.decodeContexts(b, offset, length));
    }
}
