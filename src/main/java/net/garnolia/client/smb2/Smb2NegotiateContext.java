package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/** One SMB 3.1.1 negotiate context (MS-SMB2 2.2.3.1): a type and its data. */
public final class Smb2NegotiateContext {

    public static final int PREAUTH_INTEGRITY = 0x0001;
    public static final int ENCRYPTION_CAPABILITIES = 0x0002;
    public static final int TRANSPORT_CAPABILITIES = 0x0006;

    public final int type;
    public final byte[] data;

    public Smb2NegotiateContext(int type, byte[] data) {
        this.type = type;
        this.data = data == null ? new byte[0] : data;
    }

    /** PREAUTH_INTEGRITY_CAPABILITIES offering SHA-512 with {@code salt}. */
    public static Smb2NegotiateContext preauthIntegrity(byte[] salt) {
        Buf b = new Buf(4 + 2 + salt.length);
        b.writeShort(1);            // HashAlgorithmCount
        b.writeShort(salt.length);  // SaltLength
        b.writeShort(1);            // SHA-512
        b.writeBytes(salt);
        return new Smb2NegotiateContext(PREAUTH_INTEGRITY, b.toBytes());
    }

    /** ENCRYPTION_CAPABILITIES listing {@code ciphers}, most preferred first. */
    public static Smb2NegotiateContext encryption(int[] ciphers) {
        Buf b = new Buf(2 + 2 * ciphers.length);
        b.writeShort(ciphers.length);
        for (int c : ciphers) {
            b.writeShort(c);
        }
        return new Smb2NegotiateContext(ENCRYPTION_CAPABILITIES, b.toBytes());
    }

    /** TRANSPORT_CAPABILITIES with {@code flags} (1: accept transport level security). */
    public static Smb2NegotiateContext transportCapabilities(int flags) {
        return new Smb2NegotiateContext(TRANSPORT_CAPABILITIES, new Buf(4).writeInt(flags).toBytes());
    }

    /** Writes {@code contexts} at the cursor, each one starting on an 8-byte boundary of the message. */
    static void encodeList(Buf b, List<Smb2NegotiateContext> contexts) {
        for (Smb2NegotiateContext c : contexts) {
            b.align(8);
            b.writeShort(c.type);
            b.writeShort(c.data.length);
            b.writeInt(0);
            b.writeBytes(c.data);
        }
    }

    /** Reads {@code count} contexts starting at message offset {@code offset}. */
    static List<Smb2NegotiateContext> decodeList(Buf b, int offset, int count) {
        List<Smb2NegotiateContext> out = new ArrayList<>(count);
        int p = offset;
        for (int i = 0; i < count; i++) {
            p = (p + 7) & ~7;
            if (p > b.limit() - 8) {
                throw new Smb2DecodeException("negotiate context " + (i + 1) + " of " + count
                    + " lies outside the message");
            }
            int type = b.readUShortAt(p);
            int length = b.readUShortAt(p + 2);
            out.add(new Smb2NegotiateContext(type, Smb2Response.field(b, p + 8, length)));
            p += 8 + length;
        }
        return out;
    }

    /** The first context of {@code type} in {@code list}, or null. */
    static Smb2NegotiateContext find(List<Smb2NegotiateContext> list, int type) {
        for (Smb2NegotiateContext c : list) {
            if (c.type == type) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "context " + type + " (" + data.length + " bytes)";
    }
}
