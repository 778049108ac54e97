/*
 * Encodes and decodes the CREATE request body: fixed open parameters, then a UTF-16LE path, then a
 * chain of named create contexts. encodeBody writes the fixed part with zeroed context offset and
 * length fields, appends the name, and lets encodeContexts write the chain and back-fill those two
 * fields. decodeBody reads the fixed fields and then fetches the name and the contexts through
 * their offsets with Smb2Response.field. Smb2CreateResponse uses the same context layout, so it
 * calls the two static helpers here for its own body.
 */
package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.garnolia.client.util.Buf;

/** CREATE request (MS-SMB2 2.2.13), with its create contexts by name. */
public final class Smb2CreateRequest extends Smb2Request {

    public int requestedOplockLevel;
    public int impersonationLevel = 2;
    public int desiredAccess;
    public int fileAttributes;
    public int shareAccess;
    public int createDisposition;
    public int createOptions;
    /** The share-relative path, backslash separated. */
    public String name = "";
    /** Create contexts by their four-letter names, such as {@code MxAc} or {@code RqLs}. */
    public final Map<String, byte[]> contexts = new LinkedHashMap<>();
    /** Set by the client on a DFS share, for SMB2_FLAGS_DFS_OPERATIONS. */
    public boolean dfs;

    public Smb2CreateRequest() {
        super(Smb2Command.CREATE);
    }

    @Override
    public boolean isDfsOperation() {
        return dfs;
    }

    @Override
    public void encodeBody(Buf b) {
        // Each char becomes two bytes, so a five-char path gives 10 bytes, the NameLength written
        // below.
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        // 57 is the StructureSize; the zero byte after it and the two zeroed longs on the next
        // line fill the fixed layout.
        b.writeShort(57).writeByte(0).writeByte(requestedOplockLevel).writeInt(impersonationLevel);
        b.writeLong(0).writeLong(0);
        b.writeInt(desiredAccess).writeInt(fileAttributes).writeInt(shareAccess);
        b.writeInt(createDisposition).writeInt(createOptions);
        // The fixed part is 56 bytes, so the name always starts at message offset 64 + 56 = 120.
        b.writeShort(Smb2Header.HEADER_SIZE + 56).writeShort(n.length);
        // The position counts from the start of the message, as the fixed NameOffset assumes;
        // encodeContexts patches these two ints later, and they stay zero when there are no
        // contexts.
        int contextFields = b.position();
        b.writeInt(0).writeInt(0);
        b.writeBytes(n);
        // StructureSize 57 counts one byte of variable data, so an empty name still puts one pad
        // byte on the wire.
        if (n.length == 0) {
            b.writeByte(0);
        }
        encodeContexts(b, contexts, contextFields);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 57);
        // Skips the byte that encodeBody writes as zero.
        b.readUByte();
        requestedOplockLevel = b.readUByte();
        impersonationLevel = b.readInt();
        b.readLong();
        b.readLong();
        desiredAccess = b.readInt();
        fileAttributes = b.readInt();
        shareAccess = b.readInt();
        createDisposition = b.readInt();
        createOptions = b.readInt();
        int nameOffset = b.readUShort();
        int nameLength = b.readUShort();
        int contextOffset = b.readInt();
        int contextLength = b.readInt();
        // The name comes from its offset and length, not from the cursor, so padding between
        // fields does not matter.
        name = new String(Smb2Response.field(b, nameOffset, nameLength), StandardCharsets.UTF_16LE);
        // Cleared first so a reused object does not keep contexts from an earlier decode.
        contexts.clear();
        contexts.putAll(decodeContexts(b, contextOffset, contextLength));
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2CreateResponse();
    }

    /**
     * Writes the contexts on an 8-byte boundary and back-fills their offset and length into the
     * two 32-bit fields at {@code fields}.
     */
    static void encodeContexts(Buf b, Map<String, byte[]> contexts, int fields) {
        // With no contexts nothing is written, not even alignment padding, and the offset and
        // length fields keep their zeros.
        if (contexts.isEmpty()) {
            return;
        }
        // The first context sits on an 8-byte boundary, and start becomes CreateContextsOffset.
        b.align(8);
        int start = b.position();
        // Holds the start of the previous context, whose Next field can only be filled once the
        // next context's aligned start is known; the last context keeps Next = 0.
        int last = -1;
        for (Map.Entry<String, byte[]> e : contexts.entrySet()) {
            b.align(8);
            if (last >= 0) {
                // For example, a context at 120 that ends at 148 aligns the next one to 152, so
                // the context at 120 gets Next = 32.
                b.writeIntAt(last, b.position() - last);
            }
            last = b.position();
            byte[] name = e.getKey().getBytes(StandardCharsets.US_ASCII);
            byte[] data = e.getValue();
            // Data follows the 16-byte header and the name, rounded up to 8: a 4-byte name gives
            // (16 + 4 + 7) & ~7 = 24. Empty data gets DataOffset 0.
            int dataOffset = data.length == 0 ? 0 : (16 + name.length + 7) & ~7;
            // Next starts as 0, and NameOffset is always 16 because the name directly follows this
            // 16-byte header.
            b.writeInt(0).writeShort(16).writeShort(name.length).writeShort(0).writeShort(dataOffset).writeInt(data.length);
            b.writeBytes(name);
            if (data.length > 0) {
                // The context start is 8-aligned, so aligning the absolute position lands the data
                // exactly at the dataOffset computed above.
                b.align(8);
                b.writeBytes(data);
            }
        }
        b.writeIntAt(fields, start);
        // The length runs from the first context to the end of the last one's data, with no
        // trailing padding.
        b.writeIntAt(fields + 4, b.position() - start);
    }

    /** The contexts in {@code [offset, offset+length)} of the message, by name. */
    static Map<String, byte[]> decodeContexts(Buf b, int offset, int length) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        // An empty range gives an empty map without looking at the offset.
        if (length == 0) {
            return out;
        }
        // Its result is discarded; the whole range goes through field once before any single
        // context is read.
        Smb2Response.field(b, offset, length);
        int p = offset;
        // The walk stops after at most 64 contexts, even if the chain continues.
        for (int guard = 0; guard < 64; guard++) {
            // All fields are relative to the context start p: Next at 0, NameOffset at 4,
            // NameLength at 6, DataOffset at 10 and DataLength at 12.
            int next = b.readIntAt(p);
            int nameOffset = b.readUShortAt(p + 4);
            int nameLength = b.readUShortAt(p + 6);
            int dataOffset = b.readUShortAt(p + 10);
            int dataLength = b.readIntAt(p + 12);
            String name = new String(Smb2Response.field(b, p + nameOffset, nameLength), StandardCharsets.US_ASCII);
            // When a name repeats, the later data replaces the earlier one, but the key keeps its
            // first position in the LinkedHashMap.
            out.put(name, dataLength == 0 ? new byte[0] : Smb2Response.field(b, p + dataOffset, dataLength));
            if (next == 0) {
                break;
            }
            // Next must clear the 16-byte header and stay inside the range: with offset 120 and
            // length 40, a context at 120 with Next 48 reaches 168 > 160 and throws.
            if (next < 16 || p + next > offset + length) {
                throw new Smb2DecodeException("a create context chain that does not advance inside its buffer");
            }
            p += next;
        }
        return out;
    }
}
