/*
 * Feeds krb5.conf text to Krb5ConfCheck.check with a Context that holds credential realms and a
 * FIPS flag. It reads the findings: each is a Properties with severity and message, which describe
 * turns into a line-numbered sentence. A well-formed file must yield no errors. A broken one must
 * yield four specific errors, and enabling FIPS must flag a disallowed encryption type.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class Krb5ConfCheckTest {
    /**
     * Returns the description of the first finding with this exact severity whose message contains
     * the words, or null if none matches. The asserts can then check either the full text or just
     * its presence.
     */
    static String find(Vector<Properties> findings, String severity, String words) {
        for (Properties f : findings)
            if (f.getProperty("severity").equals(severity) && f.getProperty("message").contains(words))
                return Krb5ConfCheck.describe(f);
        return null;
    }

    @Test
    public void errorsThatStopLoginsAreFoundWithTheirLine() {
        Krb5ConfCheck.Context c = new Krb5ConfCheck.Context();
        // PARTNER.LAN is tied to the credential "partner". The good text gives that realm a KDC;
        // the broken text omits it, which produces the credential error.
        c.credential_realms.put("PARTNER.LAN", "partner");
        String good = "[libdefaults]\n default_realm = CORP.LAN\n dns_lookup_kdc = false\n[realms]\n CORP.LAN = {\n  kdc = kdc.corp.lan\n }\n PARTNER.LAN = {\n  kdc = kdc.partner.lan\n }\n";
        assertFalse(Krb5ConfCheck.hasErrors(Krb5ConfCheck.check(good, "", c)), "" + Krb5ConfCheck.check(good, "", c));

        Vector<Properties> f = Krb5ConfCheck.check("default_realm = CORP.LAN\n[libdefaults]\n dns_lookup_kdc = false\n default_realm CORP.LAN\n[realms]\n CORP.LAN = {\n  kdc = kdc.corp.lan\n", "", c);
        assertTrue(Krb5ConfCheck.hasErrors(f));
        assertEquals("line 1: \"default_realm = CORP.LAN\" stands before the first [section], and Java refuses such a file.", find(f, "error", "before the first"));
        assertEquals("line 4 in [libdefaults]: \"default_realm CORP.LAN\" is not key = value, and Java refuses the whole file for it.", find(f, "error", "key = value"));
        assertNotNull(find(f, "error", "never closed"));
        assertNotNull(find(f, "error", "credential 'partner'"), "the credential's realm has no KDC");

        c.fips = true;
        // The good text gains a permitted_enctypes line that includes rc4-hmac. With fips set, the
        // check reports it as not allowed.
        f = Krb5ConfCheck.check(good.replace(" dns_lookup_kdc", " permitted_enctypes = aes256-cts rc4-hmac\n dns_lookup_kdc"), "", c);
        assertNotNull(find(f, "error", "FIPS mode does not allow"));
        assertNull(Krb5ConfCheck.decode(new byte[] {(byte) 0xc3, 0x28}));
    }
}
