/*
 * Encodes and decodes the LOCK request body: a file id and an array of 24-byte lock elements. The
 * ranges are kept in three parallel arrays, index i across them forming one element.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** LOCK request (MS-SMB2 2.2.26): byte ranges, each with its SMB2_LOCKFLAG bits. */
public final class Smb2LockRequest extends Smb2Request {

    /**
     * Bits ORed into an entry of flags.
     */
    public static final int SHARED_LOCK = 0x1;
    public static final int EXCLUSIVE_LOCK = 0x2;
    public static final int UNLOCK = 0x4;
    public static final int FAIL_IMMEDIATELY = 0x10;

    /**
     * encodeBody writes offsets.length elements, so lengths and flags must be at least as long as
     * offsets.
     */
    public byte[] fileId = new byte[16];
    public long[] offsets = new long[0];
    public long[] lengths = new long[0];
    public int[] flags = new int[0];

    public Smb2LockRequest() {
        super(Smb2Command.LOCK);
    }

    @Override
    public void encodeBody(Buf b) {
        // StructureSize 48 counts one 24-byte element, although the count itself comes from
        // offsets.length.
        b.writeShort(48).writeShort(offsets.length).writeInt(0).writeBytes(fileId, 0, 16);
        for (int i = 0; i < offsets.length; i++) {
            // Each element: offset, length, flags and a zero reserved int, 24 bytes in all.
            b.writeLong(offsets[i]).writeLong(lengths[i]).writeInt(flags[i]).writeInt(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 48);
        int count = b.readUShort();
        b.readInt();
        fileId = b.readBytes(16);
        // The product is taken in long so that it cannot overflow; 3 ranges need 72 remaining
        // bytes. A count of zero is rejected.
        if (count == 0 || count * 24L > b.remaining()) {
            throw new Smb2DecodeException("a LOCK with " + count + " ranges in " + b.remaining() + " bytes");
        }
        offsets = new long[count];
        lengths = new long[count];
        flags = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = b.readLong();
            lengths[i] = b.readLong();
            flags[i] = b.readInt();
            b.readInt();
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2LockResponse();
    }
}
