/*
 * Starts one KDC for the whole class with a single HTTP/localhost service key, before any test
 * runs, and stops it after all have finished. The sign-in test reads the keytab and logs alice in
 * with her password. The initiator then builds the Authorization header, whose decoded token goes
 * to an acceptor working from the keytab. The accepted name is mapped to a username, and the
 * initiator verifies the acceptor's reply token. The other test checks how a wrong password is
 * classified and explained.
 */
package com.branevik.utils.kerberos;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP Negotiate against MIT's KDC on loopback: a client logged in with a password sends its SPNEGO token, the server's
 * acceptor takes it with the keytab the way HttpKerberos.accept does, and the client checks the server's answer.
 */
public class NegotiateTest {
    @TempDir
    static Path dir;

    static MitKdc kdc;

    @BeforeAll
    static void start() throws Exception {
        // Without the KDC binary the whole class is skipped rather than failed.
        Assumptions.assumeTrue(MitKdc.installed(), "krb5-kdc is installed by .ci/run");
        kdc = new MitKdc(dir, "HTTP/localhost");
    }

    @AfterAll
    static void stop() {
        if (kdc != null)
            kdc.close();
        // Clears the JVM-wide krb5.conf property so that any value left in it does not reach later
        // test classes.
        System.clearProperty("java.security.krb5.conf");
    }

    @Test
    public void negotiateSignInIsAccepted() throws Exception {
        // HttpKerberos reads the keytab first, to refuse one without an HTTP/ key
        java.util.Properties key = branevik.server.KeytabInfo.read(kdc.keytab.toString()).firstElement();
        assertEquals("HTTP/localhost@TEST.LAN", key.getProperty("principal"));
        assertEquals("aes256-cts-hmac-sha1-96(18)", key.getProperty("enctype"));
        // The keytab entry's timestamp must lie within 600000 ms, ten minutes, of now, because the
        // key was exported moments earlier.
        assertTrue(Math.abs(Long.parseLong(key.getProperty("timestamp")) - System.currentTimeMillis()) < 600000);
        KerberosSettings user = KerberosSettings.password("alice@TEST.LAN", "alicepw".toCharArray()).krb5Conf(kdc.conf.toString());
        KerberosLogin client = KerberosLogin.fresh(user);
        SpnegoInitiator sp = new SpnegoInitiator(client, ServicePrincipal.forHttp("localhost", 8080, "http", "", false, true), true, true);
        String header = sp.authorization();
        assertTrue(header.startsWith("Negotiate "));

        GssAcceptor a = new JdkGss().acceptor(KerberosLogin.get(KerberosSettings.acceptor(null, kdc.keytab.toString())));
        try {
            // The MIME decoder tolerates line breaks in the header value. The token the acceptor
            // returns is what the client verifies further down.
            byte[] answer = a.step(Base64.getMimeDecoder().decode(header.substring("Negotiate ".length())));
            assertTrue(a.isEstablished());
            assertEquals("alice@TEST.LAN", a.initiatorName());
            PrincipalMap.Result r = new PrincipalMap("TEST.LAN", Set.of(), false, Map.of(), PrincipalMap.Fold.NONE).map(a.initiatorName());
            assertEquals("alice", r.username());
            assertTrue(sp.verify(Base64.getEncoder().encodeToString(answer)), "the server proves itself");
        } finally {
            // Disposes both GSS sides and forgets alice's login, so a later login starts fresh.
            a.dispose();
            sp.dispose();
            KerberosLogin.forget(user);
        }
    }

    @Test
    public void wrongPasswordIsACredentialError() {
        // fresh() must throw for a wrong password. KerberosErrors must then both classify the
        // exception as a credential error and explain it in plain words.
        LoginException e = assertThrows(LoginException.class, () -> KerberosLogin.fresh(KerberosSettings.password("alice@TEST.LAN", "wrong".toCharArray()).krb5Conf(kdc.conf.toString())));
        assertTrue(KerberosErrors.isCredentialError(e), KerberosErrors.explain(e));
        assertTrue(KerberosErrors.explain(e).contains("the password is wrong"), KerberosErrors.explain(e));
    }
}
