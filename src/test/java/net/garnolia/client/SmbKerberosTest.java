package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.debug.SmbDebugMask;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.server.LocalShare;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;

/**
 * Kerberos end to end: the built-in client gets its tickets from Debian's MIT KDC (installed by
 * .ci/run, started here on a free port), and the server accepts them with the JDK's GSS-API.
 */
public class SmbKerberosTest {

    @TempDir
    Path krb;

    private static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException ex) {
            return false;
        }
    }

    @Test
    public void builtInClientLogsOnToTheJdkAcceptor() throws Exception {
        Assumptions.assumeTrue(new File("/usr/sbin/krb5kdc").canExecute(), "krb5-kdc is installed by .ci/run");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path conf = krb.resolve("krb5.conf");
        Files.writeString(conf, "[libdefaults]\n default_realm = TEST.LAN\n dns_lookup_kdc = false\n udp_preference_limit = 1\n"
            + "[realms]\n TEST.LAN = {\n  kdc = 127.0.0.1:" + port + "\n }\n[domain_realm]\n localhost = TEST.LAN\n");
        Files.writeString(krb.resolve("kdc.conf"), "[kdcdefaults]\n kdc_ports = " + port + "\n kdc_tcp_ports = " + port
            + "\n[realms]\n TEST.LAN = {\n  database_name = " + krb.resolve("db") + "\n  key_stash_file = "
            + krb.resolve("stash") + "\n  supported_enctypes = aes256-cts:normal\n }\n");
        Map<String, String> e = Map.of("KRB5_CONFIG", conf.toString(), "KRB5_KDC_PROFILE", krb.resolve("kdc.conf").toString());
        String keytab = krb.resolve("cifs.keytab").toString();
        for (String[] cmd : new String[][] {{"kdb5_util", "create", "-s", "-r", "TEST.LAN", "-P", "master"},
                {"kadmin.local", "-q", "addprinc -pw alicepw alice"}, {"kadmin.local", "-q", "addprinc -randkey cifs/localhost"},
                {"kadmin.local", "-q", "ktadd -k " + keytab + " cifs/localhost"}}) {
            ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
            b.environment().putAll(e);
            Process p = b.start();
            p.getInputStream().readAllBytes();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", cmd));
        }
        ProcessBuilder kdcCommand = new ProcessBuilder("krb5kdc", "-n").redirectErrorStream(true);
        kdcCommand.environment().putAll(e);
        Process kdc = kdcCommand.start();
        SmbServer server = null;
        Configuration jaas = Configuration.getConfiguration();
        String krb5conf = System.getProperty("java.security.krb5.conf");
        try {
            for (int i = 0; i < 50 && !listening(port); i++) {
                Thread.sleep(100);
            }
            Configuration.setConfiguration(new Configuration() {
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("useKeyTab", "true", "keyTab", keytab,
                            "principal", "cifs/localhost@TEST.LAN", "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true"))};
                }
            });
            System.setProperty("java.security.krb5.conf", conf.toString());
            LoginContext login = new LoginContext("smb");
            login.login();
            GSSCredential acceptor = Subject.callAs(login.getSubject(), () -> GSSManager.getInstance()
                .createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
            StaticShareRegistry shares = new StaticShareRegistry();
            shares.add("data", () -> new LocalShare(krb));
            String[] accepted = new String[1];
            server = new SmbServer(SmbServerConfig.defaults().bindAddress("127.0.0.1").port(0).ntlmEnabled(false)
                .kerberosEnabled(true).acceptorCredential(acceptor).signingRequired(true), shares, new SmbUserRegistry() {
                    public byte[] ntHash(String d, String u) {
                        return null;
                    }

                    public SmbPrincipal principal(String d, String u) {
                        return null;
                    }

                    public SmbPrincipal kerberosPrincipal(String p) {
                        accepted[0] = p;
                        return SmbPrincipal.authenticated("TEST.LAN", "alice");
                    }

                    public boolean allowAnonymous() {
                        return false;
                    }

                    public boolean allowGuest() {
                        return false;
                    }
                });
            server.start();
            try (SmbClient client = new SmbClient(SmbConfig.defaults().kerberos(Krb5Settings.file(conf.toString()))
                    .encryptionRequired(true))) {
                SmbDiskShare share = client.openShare("localhost:" + server.port(), "data",
                    SmbCredentials.kerberos("alice@TEST.LAN", "alicepw".toCharArray()));
                assertTrue(share.session().isEncrypted());
                assertFalse(share.list("").isEmpty());
            }
            assertEquals("alice@TEST.LAN", accepted[0]);
        } finally {
            if (server != null) {
                server.stop();
            }
            kdc.destroy();
            Configuration.setConfiguration(jaas);
            if (krb5conf == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", krb5conf);
            }
        }
    }

    /** A traced AP-REQ is masked to its end: its authenticator's cipher is blanked. */
    @Test
    public void tracingMasksAKerberosMessage() {
        byte[] apReq = {0x6e, 0x1d, 0x30, 0x1b, (byte) 0xa0, 3, 2, 1, 5, (byte) 0xa1, 3, 2, 1, 14, (byte) 0xa4, 0x0f, 0x30, 0x0d,
            (byte) 0xa0, 3, 2, 1, 18, (byte) 0xa2, 6, 4, 4, 1, 2, 3, 4};
        SmbDebugMask.Result r = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SmbDebugMask.kerberos(apReq, 0, apReq.length));
        assertEquals(List.of("Kerberos AP-REQ: 1 secret field"), r.masked);
    }
}
