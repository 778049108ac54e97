package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The 64-byte SMB2 packet header (MS-SMB2 2.2.1), in its sync and async forms. The status field
 * of a request holds its ChannelSequence and reserved bytes.
 */
public final class Smb2Header {

    public static final int HEADER_SIZE = 64;

    public static final int FLAGS_SERVER_TO_REDIR = 0x00000001;
    public static final int FLAGS_ASYNC_COMMAND = 0x00000002;
    public static final int FLAGS_RELATED_OPERATIONS = 0x00000004;
    public static final int FLAGS_SIGNED = 0x00000008;
    public static final int FLAGS_DFS_OPERATIONS = 0x10000000;

    /** Global capabilities of the NEGOTIATE exchange (MS-SMB2 2.2.3). */
    public static final int CAP_DFS = 0x01;
    public static final int CAP_LEASING = 0x02;
    public static final int CAP_LARGE_MTU = 0x04;
    public static final int CAP_ENCRYPTION = 0x40;

    public int creditCharge;
    public int status;
    public int command;
    /** CreditRequest on a request, CreditResponse on a response. */
    public int credits;
    public int flags;
    public int nextCommand;
    public long messageId;
    /** Only in the async form. */
    public long asyncId;
    /** Only in the sync form. */
    public int treeId;
    public long sessionId;
    public byte[] signature = new byte[16];

    public Smb2Header(int command) {
        this.command = command;
    }

    /** Whether {@code b} opens with the SMB2 protocol id {@code FE 'S' 'M' 'B'}. */
    public static boolean looksLikeSmb2(byte[] b) {
        return b != null && b.length >= 4 && (b[0] & 0xFF) == 0xFE && b[1] == 'S' && b[2] == 'M' && b[3] == 'B';
    }

    /** Reads a header at the cursor. */
    public static Smb2Header decode(Buf b) {
        byte[] id = b.readBytes(4);
        if (!looksLikeSmb2(id)) {
            throw new Smb2DecodeException("no SMB2 protocol id");
        }
        int size = b.readUShort();
        if (size != HEADER_SIZE) {
            throw new Smb2DecodeException("SMB2 header StructureSize " + size);
        }
        Smb2Header h = new Smb2Header(0);
        h.creditCharge = b.readUShort();
        h.status = b.readInt();
        h.command = b.readUShort();
        h.credits = b.readUShort();
        h.flags = b.readInt();
        h.nextCommand = b.readInt();
        h.messageId = b.readLong();
        if ((h.flags & FLAGS_ASYNC_COMMAND) != 0) {
            h.asyncId = b.readLong();
        } else {
            b.readInt(); // Reserved (ProcessId)
            h.treeId = b.readInt();
        }
        h.sessionId = b.readLong();
        h.signature = b.readBytes(16);
        return h;
    }

    /** Writes the header at the cursor. */
    public void encode(Buf b) {
        b.writeByte(0xFE).writeByte('S').writeByte('M').writeByte('B');
        b.writeShort(HEADER_SIZE);
        b.writeShort(creditCharge);
        b.writeInt(status);
        b.writeShort(command);
        b.writeShort(credits);
        b.writeInt(flags);
        b.writeInt(nextCommand);
        b.writeLong(messageId);
        if (isAsync()) {
            b.writeLong(asyncId);
        } else {
            b.writeInt(0);
            b.writeInt(treeId);
        }
        b.writeLong(sessionId);
        b.writeBytes(signature == null ? new byte[16] : signature, 0, 16);
    }

    public boolean isAsync() {
        return (flags & FLAGS_ASYNC_COMMAND) != 0;
    }

    public boolean isResponse() {
        return (flags & FLAGS_SERVER_TO_REDIR) != 0;
    }

    public boolean isSigned() {
        return (flags & FLAGS_SIGNED) != 0;
    }

    @Override
    public String toString() {
        return Smb2Command.name(command) + (isResponse() ? " response " + NtStatus.name(status) : " request")
            + " mid=" + messageId + " sid=0x" + Long.toHexString(sessionId)
            + (isAsync() ? " async=0x" + Long.toHexString(asyncId) : " tid=0x" + Integer.toHexString(treeId));
    }
}
