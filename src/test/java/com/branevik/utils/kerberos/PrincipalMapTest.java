/*
 * Checks how PrincipalMap turns Kerberos principal names into usernames. Users of the home realm
 * come out bare, while names from other trusted realms keep their realm. Untrusted realms, service
 * principals and names without a realm are refused. An explicit principal-to-user pair works from
 * any realm, and Fold.LOWER lowercases the result.
 */
package com.branevik.utils.kerberos;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PrincipalMapTest {
    @Test
    public void realmsDecideWhoIsLetInAndUnderWhichName() {
        PrincipalMap m = new PrincipalMap("CORP.LAN", Set.of("PARTNER.LAN"), false, Map.of("svc/batch@OTHER.LAN", "Batch"), PrincipalMap.Fold.LOWER);
        assertEquals("alice", m.map("Alice@CORP.LAN").username());
        assertEquals("bob@partner.lan", m.map("Bob@PARTNER.LAN").username());
        assertEquals("PARTNER.LAN", m.map("Bob@PARTNER.LAN").realm());
        assertFalse(m.map("eve@EVIL.LAN").accepted());
        assertTrue(m.map("eve@EVIL.LAN").refusal().contains("not trusted"));
        assertFalse(m.map("HTTP/web@CORP.LAN").accepted(), "a service principal is not a user");
        assertFalse(m.map("alice").accepted(), "no realm");
        assertEquals("batch", m.map("svc/batch@OTHER.LAN").username(), "an explicit pair needs no trusted realm");

        PrincipalMap strip = new PrincipalMap(null, Set.of("A.LAN", "B.LAN"), true, Map.of(), PrincipalMap.Fold.NONE);
        assertEquals("Carol", strip.map("Carol@B.LAN").username());
        assertFalse(new PrincipalMap(null, Set.of(), true, Map.of(), PrincipalMap.Fold.NONE).map("a@A.LAN").accepted(), "nothing trusted");
    }
}
