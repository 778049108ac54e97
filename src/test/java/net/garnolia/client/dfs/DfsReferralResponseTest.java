/*
 * Builds a version 3 referral response by hand and decodes it. It then checks the storage target,
 * its time to live, and how the resolver splits a UNC path into the consumed referral prefix and
 * the remainder.
 */
package net.garnolia.client.dfs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.garnolia.client.util.Buf;

public class DfsReferralResponseTest {

    /** A version 3 referral laid out as MS-DFSC 2.2.5.3 gives it, its strings after the entry. */
    @Test
    public void version3ReferralSplitsThePath() {
        String dfsPath = "\\ns\\dfs\\dir";
        String target = "\\srv\\sh";
        Buf b = new Buf(128);
        // Header fields: the consumed path length in bytes, two per character, then a referral
        // count of one, then 3.
        b.writeShort(dfsPath.length() * 2).writeShort(1).writeInt(3);
        int entry = b.position();
        int strings = 34;
        int dfsPathAt = strings;
        // Offsets count from the entry start. The DFS path follows the 34-byte entry twice, each
        // copy (length + 1) * 2 bytes with its terminator, so for 11 characters the target sits at
        // 34 + 2 * 24 = 82.
        int targetAt = dfsPathAt + (dfsPath.length() + 1) * 2 * 2;
        b.writeShort(3).writeShort(34).writeShort(1).writeShort(0).writeInt(300)
            .writeShort(dfsPathAt).writeShort(dfsPathAt + (dfsPath.length() + 1) * 2).writeShort(targetAt).writeZero(16);
        // The entry must be exactly 34 bytes, matching its size field, or the string offsets would
        // point at the wrong bytes.
        assertEquals(entry + 34, b.position());
        b.writeUnicodeZ(dfsPath).writeUnicodeZ(dfsPath).writeUnicodeZ(target);

        DfsReferralResponse r = DfsReferralResponse.decode(b.toBytes());
        DfsReferral first = r.firstStorageTarget();
        assertEquals(target, first.networkAddress());
        assertEquals(300, first.timeToLive());
        String[] split = DfsResolver.splitConsumed("\\\\ns\\dfs\\dir\\f.txt", r);
        assertArrayEquals(new String[] {"\\\\ns\\dfs\\dir", "\\f.txt"}, split);
    }
}
