/*
 * Sets up a real MIT KDC in a temp directory and builds server settings that name its realm, KDC
 * address and one keytab credential. Constructing ServerStatus with those settings applies them:
 * the krb5.conf is written and made the one Java uses, and the keytab is kept under the config
 * directory. KerberosConfig.status then reports the source and any problems. KerberosCall.callAs
 * runs code as the credential's principal. A second call, after the principal is blanked, must
 * fail.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.utils.kerberos.MitKdc;

import branevik.handlers.Common;

/**
 * The server's Kerberos settings at its start: KerberosConfig writes the krb5.conf of the realm and makes Java use it, and
 * KerberosCall runs code as the principal of a saved credential, logged in with its keytab at MIT's KDC.
 */
public class KerberosCallTest {
    /**
     * These properties are process-wide, so they are cleared after all tests. Otherwise later
     * tests in the same JVM would pick up this test's config directory and krb5.conf paths.
     */
    @AfterAll
    static void clear() {
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("crushmft.config");
        System.clearProperty(KerberosConfig.SERVER_KRB5_CONF);
        System.clearProperty(KerberosConfig.BUILTIN_KRB5_CONF);
    }

    @Test
    public void aCredentialLogsInThroughTheWrittenKrb5Conf(@TempDir Path dir) throws Exception {
        Assumptions.assumeTrue(MitKdc.installed(), "krb5-kdc is installed by .ci/run");
        try (MitKdc kdc = new MitKdc(dir, "HTTP/localhost")) {
            // The greedy leading (?s).* lets the match span lines and capture the last "kdc = "
            // address, digits, dots and colon, from the KDC's own conf.
            String kdcAddress = Files.readString(kdc.conf).replaceAll("(?s).*kdc = ([0-9.:]+).*", "$1");
            // This config directory is where storeKeytab keeps uploaded keytabs, as the startsWith
            // check after the ServerStatus start confirms.
            System.setProperty("crushmft.config", dir.resolve("config").toString());
            // The defaults are cloned so the test's realm and credential entries never land in the
            // shared default settings.
            Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
            settings.put("server_list", new Vector());
            Properties realm = new Properties();
            realm.put("realm", MitKdc.REALM);
            realm.put("kdcs", kdcAddress);
            realm.put("domains", "localhost");
            settings.put("kerberos_realms", new Vector(java.util.List.of(realm)));
            // With DNS lookup off, the only KDC the written conf gives Java is the address parsed
            // above.
            settings.put("kerberos_dns_lookup_kdc", "false");
            Properties web = new Properties();
            web.put("name", "web");
            // the keytab as the panel uploads it: read before it is kept
            assertThrows(Exception.class, () -> KerberosConfig.storeKeytab("bad", new byte[] {5, 2, 0, 0, 0, 9}));
            web.put("keytab", KerberosConfig.storeKeytab("web", Files.readAllBytes(kdc.keytab)));
            web.put("principal", "HTTP/localhost@" + MitKdc.REALM);
            settings.put("kerberos_credentials", new Vector(java.util.List.of(web)));
            // The settings are applied here: the krb5.conf is written and the credential's keytab
            // path is rewritten in place.
            new ServerStatus(false, settings);
            // toRealPath resolves any symlinks in the temp path, so the prefix compares against
            // the same form the stored path uses.
            assertTrue(web.getProperty("keytab").startsWith(dir.resolve("config").toRealPath().toString()));

            Properties st = KerberosConfig.status();
            // A source of "written", with in_use equal to written_path, means Java reads the file
            // this server just wrote and not a system or built-in one.
            assertEquals("written", st.getProperty("source"), "" + st);
            assertEquals(st.getProperty("written_path"), st.getProperty("in_use"));
            assertTrue(((Vector) st.get("problems")).isEmpty(), "" + st.get("problems"));
            // Subject.current() inside the lambda returns the Subject that callAs logged in with
            // the keytab, so its Kerberos principal names who the code ran as.
            Object who = KerberosCall.callAs("web", () -> Subject.current().getPrincipals(KerberosPrincipal.class).iterator().next().getName());
            assertEquals("HTTP/localhost@TEST.LAN", who);

            // This is the same Properties object held in kerberos_credentials, so callAs sees the
            // blank principal and refuses before any login.
            web.put("principal", "");
            Exception e = assertThrows(Exception.class, () -> KerberosCall.callAs("web", () -> null));
            assertTrue(e.getMessage().contains("names no principal"), e.getMessage());
        }
    }
}
