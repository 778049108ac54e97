package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The 52-byte SMB2 TRANSFORM_HEADER (MS-SMB2 2.2.41) in front of an encrypted message. Bytes 20
 * to 52, from the nonce on, are the associated data; the tag goes into the signature.
 */
public final class Smb2TransformHeader {

    public static final int SIZE = 52;

    public byte[] signature = new byte[16];
    public byte[] nonce = new byte[16];
    public int originalMessageSize;
    /** 1: encrypted. */
    public int flags;
    public long sessionId;

    /** Whether {@code b} opens with the transform protocol id {@code FD 'S' 'M' 'B'}. */
    public static boolean isTransformed(byte[] b) {
        return b != null && b.length >= 4 && (b[0] & 0xFF) == 0xFD && b[1] == 'S' && b[2] == 'M' && b[3] == 'B';
    }

    public static Smb2TransformHeader decode(Buf b) {
        if (!isTransformed(b.readBytes(4))) {
            throw new Smb2DecodeException("no transform protocol id");
        }
        Smb2TransformHeader th = new Smb2TransformHeader();
        th.signature = b.readBytes(16);
        th.nonce = b.readBytes(16);
        th.originalMessageSize = b.readInt();
        b.readUShort();
        th.flags = b.readUShort();
        th.sessionId = b.readLong();
        return th;
    }

    public void encode(Buf b) {
        b.writeByte(0xFD).writeByte('S').writeByte('M').writeByte('B');
        b.writeBytes(signature, 0, 16);
        b.writeBytes(nonce, 0, 16);
        b.writeInt(originalMessageSize);
        b.writeShort(0);
        b.writeShort(flags);
        b.writeLong(sessionId);
    }
}
