/*
 * Holds one id/value pair of an NTLM TargetInfo and turns a list of pairs into bytes and back.
 * Each pair is a 2-byte id and a 2-byte length followed by the value. encode writes the pairs and
 * closes the list with an all-zero 4-byte end marker, while decode stops at the first end marker.
 * NtlmV2 decodes the server's list, edits it with find, ofInt and ofString, and encodes it into
 * the NTLMv2 blob.
 */
package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** One AV_PAIR of an NTLM TargetInfo (MS-NLMP 2.2.2.1). */
public final class NtlmAvPair {

    public static final int EOL = 0;
    public static final int FLAGS = 6;
    public static final int TIMESTAMP = 7;
    public static final int TARGET_NAME = 9;

    public final int id;
    public final byte[] value;

    public NtlmAvPair(int id, byte[] value) {
        this.id = id;
        // A null value is stored as empty, so value is never null.
        this.value = value == null ? new byte[0] : value;
    }

    public static NtlmAvPair ofString(int id, String s) {
        return new NtlmAvPair(id, s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** MsvAvTimestamp with a FILETIME. */
    public static NtlmAvPair ofTimestamp(long fileTime) {
        return new NtlmAvPair(TIMESTAMP, new Buf(8).writeLong(fileTime).toBytes());
    }

    public static NtlmAvPair ofInt(int id, int v) {
        return new NtlmAvPair(id, new Buf(4).writeInt(v).toBytes());
    }

    /** The value as a little-endian 32-bit integer (MsvAvFlags), 0 when it is shorter. */
    public int asInt() {
        return value.length < 4 ? 0 : new Buf(value).readInt();
    }

    /** The pairs, then MsvAvEOL. */
    public static byte[] encode(List<NtlmAvPair> pairs) {
        Buf b = new Buf(64);
        for (NtlmAvPair p : pairs) {
            // Any EOL pair in the list is dropped, because the single terminator is added after
            // the loop.
            if (p.id != EOL) {
                b.writeShort(p.id).writeShort(p.value.length).writeBytes(p.value);
            }
        }
        return b.writeInt(0).toBytes();
    }

    /** The pairs up to MsvAvEOL, or to the end of {@code info} when it has none. */
    public static List<NtlmAvPair> decode(byte[] info) {
        if (info == null) {
            return Collections.emptyList();
        }
        List<NtlmAvPair> out = new ArrayList<>();
        Buf b = new Buf(info);
        // Stops when fewer than 4 bytes remain, so a list without a terminator ends at its last
        // whole pair and stray trailing bytes are ignored.
        while (b.remaining() >= 4) {
            int id = b.readUShort();
            int length = b.readUShort();
            if (id == EOL) {
                break;
            }
            if (length > b.remaining()) {
                throw new Smb2DecodeException("an AV_PAIR of " + length + " bytes runs past the TargetInfo");
            }
            out.add(new NtlmAvPair(id, b.readBytes(length)));
        }
        return out;
    }

    /** The first pair with {@code id}, or null. */
    public static NtlmAvPair find(List<NtlmAvPair> pairs, int id) {
        for (NtlmAvPair p : pairs) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Ids 1 to 5 and TARGET_NAME are shown as UTF-16LE text; all other ids are shown only by
        // length.
        if (id >= 1 && id <= 5 || id == TARGET_NAME) {
            return id + "=" + new String(value, StandardCharsets.UTF_16LE);
        }
        return id + "=(" + value.length + " bytes)";
    }
}
