/*
 * Builds the DFS referral request and parses the server's reply into a consumed-path count and a
 * list of referral entries. decode walks the entries one after another, starting right after the
 * 8-byte header and stepping by each entry's own size field. Fixed fields and string offsets are
 * all read relative to the start of the current entry. Strings are read by scanning for a two-byte
 * NUL. firstStorageTarget then picks the first decoded entry that names a target.
 */
package net.garnolia.client.dfs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** RESP_GET_DFS_REFERRAL (MS-DFSC 2.2.4), and the request it answers. */
public final class DfsReferralResponse {

    private final int pathConsumed;
    private final List<DfsReferral> referrals;

    private DfsReferralResponse(int pathConsumed, List<DfsReferral> referrals) {
        this.pathConsumed = pathConsumed;
        this.referrals = referrals;
    }

    /** REQ_GET_DFS_REFERRAL for {@code fileName}, asking for referrals up to version 4. */
    public static byte[] encodeRequest(String fileName) {
        // The maximum referral level 4 goes first as a short, then the name as written by
        // writeUnicodeZ.
        return new Buf(64).writeShort(4).writeUnicodeZ(fileName).toBytes();
    }

    public static DfsReferralResponse decode(byte[] b) {
        Buf in = new Buf(b);
        int consumed = in.readUShort();
        int count = in.readUShort();
        // A 4-byte header field is skipped, so the entries begin at byte 8 (2 + 2 + 4).
        in.readInt();
        List<DfsReferral> out = new ArrayList<>(count);
        int at = 8;
        // Stops early when fewer than 8 bytes remain for an entry's fixed fields. A count larger
        // than the data then yields fewer referrals rather than an error.
        for (int i = 0; i < count && at + 8 <= b.length; i++) {
            int version = in.readUShortAt(at);
            int size = in.readUShortAt(at + 2);
            int serverType = in.readUShortAt(at + 4);
            int flags = in.readUShortAt(at + 6);
            // A size under 8 would not move past the fixed fields, and a size of 0 would decode
            // the same entry again. An entry running past the end is refused: at 8 with size 34 in
            // a 40-byte reply gives 42 > 40, which throws.
            if (size < 8 || at + size > b.length) {
                throw new Smb2DecodeException("a DFS referral of " + size + " bytes at " + at);
            }
            if (version == 1) {
                // Version 1 carries the share name inline right after its 8 fixed bytes and has no
                // TTL or path. Those become 0 and "".
                String share = string(b, at + 8);
                out.add(new DfsReferral(1, serverType, flags, 0, "", share));
            } else if (version == 2) {
                // In version 2 the TTL is at +12, and the offsets of the path and the network
                // address are at +16 and +20. All of them are counted from the entry's start.
                int ttl = in.readIntAt(at + 12);
                out.add(new DfsReferral(2, serverType, flags, ttl, string(b, at + in.readUShortAt(at + 16)),
                    string(b, at + in.readUShortAt(at + 20))));
            } else {
                int ttl = in.readIntAt(at + 8);
                // Version 3, 4 or any other value takes this layout. Name-list entries get empty
                // path and target, which makes firstStorageTarget pass over them.
                String path = (flags & 0x0002) != 0 ? "" : string(b, at + in.readUShortAt(at + 12));
                String target = (flags & 0x0002) != 0 ? "" : string(b, at + in.readUShortAt(at + 16));
                out.add(new DfsReferral(version, serverType, flags, ttl, path, target));
            }
            // Moves by the declared size, not by what was read, so any padding or trailing data
            // inside an entry is skipped.
            at += size;
        }
        return new DfsReferralResponse(consumed, out);
    }

    /** A NUL-terminated UTF-16 string at {@code at}. */
    private static String string(byte[] b, int at) {
        int end = at;
        // Steps two bytes at a time until a 00 00 pair. With no terminator it stops at the end,
        // dropping a lone trailing byte. For example, 41 00 00 00 at 0 ends at 2 and gives "A".
        while (end + 1 < b.length && (b[end] != 0 || b[end + 1] != 0)) {
            end += 2;
        }
        return new String(b, at, end - at, StandardCharsets.UTF_16LE);
    }

    /** Bytes of the request's path the referral consumed. */
    public int pathConsumed() {
        return pathConsumed;
    }

    /** Characters of the request's path the referral consumed. */
    public int pathConsumedChars() {
        // UTF-16 uses two bytes per character here, so 24 consumed bytes are 12 characters.
        return pathConsumed / 2;
    }

    /** The first entry that names a target, or null. */
    public DfsReferral firstStorageTarget() {
        for (DfsReferral r : referrals) {
            // Entries with an empty address, such as name-list entries, are not storage targets.
            if (!r.isNameList() && !r.networkAddress().isEmpty()) {
                return r;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DFS referral, " + pathConsumed + " bytes consumed, " + referrals;
    }
}
