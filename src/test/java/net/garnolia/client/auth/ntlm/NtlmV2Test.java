/*
 * Checks the NTLMv2 client code in two ways: against fixed expected bytes for the response key,
 * proof string, session base key and an RC4 output, and end to end against the server-side
 * authenticator with a one-user registry. The logon helper runs negotiate, challenge and
 * authenticate in that order on a fresh authenticator. It can flip one byte of the final token,
 * and it hands the client's exported key back through a one-slot array so a test can compare it
 * with the key the server derived.
 */
package net.garnolia.client.auth.ntlm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.server.auth.NtlmServerAuthenticator;
import net.garnolia.server.auth.SmbAuthResult;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;

public class NtlmV2Test {

    /**
     * Parses hex after dropping spaces, so expected values can be grouped for reading; any other
     * separator would make parseHex throw.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /** MS-NLMP 4.2.4: user "User", domain "Domain", password "Password". */
    @Test
    public void responseAndSessionKeyMatchTheNlmpExample() {
        // The NT hash is MD4 over the password in UTF-16LE; a different charset would change every
        // value checked below.
        byte[] ntHash = Md4.hash("Password".getBytes(StandardCharsets.UTF_16LE));
        // The response key is derived from domain, user and NT hash, and the three later checks
        // all depend on it matching first.
        byte[] key = NtlmV2.responseKey("Domain", "User", ntHash);
        assertArrayEquals(hex("0c868a403bfd7a93a3001ef22ef02e3f"), key);

        byte[] serverChallenge = hex("0123456789abcdef");
        // The blob goes into ntProofStr byte for byte; the spaces and the string concatenation
        // only group the hex.
        byte[] blob = hex("0101000000000000 0000000000000000 aaaaaaaaaaaaaaaa 00000000"
            + "02000c0044006f006d00610069006e00 01000c005300650072007600650072000000 0000"
            + "00000000");
        byte[] proof = NtlmV2.ntProofStr(key, serverChallenge, blob);
        assertArrayEquals(hex("68cd0ab851e51c96aabc927bebef6a1c"), proof);

        // The session base key is HMAC-MD5 keyed by the response key over the proof, so a wrong
        // proof changes it too.
        byte[] sessionBaseKey = Crypto.hmacMd5(key, proof);
        assertArrayEquals(hex("8de40ccadbc14a82f15cb0ad0de95ca3"), sessionBaseKey);
        // RC4 under the session base key over a fixed 16-byte value must give the expected
        // ciphertext, which pins Rc4.crypt to the same key.
        assertArrayEquals(hex("c5dad2544fc9799094ce1ce90bc9d03e"),
            Rc4.crypt(sessionBaseKey, hex("55555555555555555555555555555555")));
    }

    /**
     * Registry with one known user: ntHash returns a hash only for alice, whatever the domain, and
     * null for any other name; both anonymous and guest report false.
     */
    private static final class OneUser implements SmbUserRegistry {
        public byte[] ntHash(String domain, String username) {
            return username.equals("alice") ? Md4.hash("s3cret".getBytes(StandardCharsets.UTF_16LE)) : null;
        }

        public SmbPrincipal principal(String domain, String username) {
            return SmbPrincipal.authenticated(domain, username);
        }

        public SmbPrincipal kerberosPrincipal(String clientPrincipal) {
            return null;
        }

        public boolean allowAnonymous() {
            return false;
        }

        public boolean allowGuest() {
            return false;
        }
    }

    /**
     * Runs one complete logon against a new authenticator and returns the server's final result;
     * clientKey[0] receives the client's exported session key whether or not the logon succeeds.
     */
    private static SmbAuthResult logon(String password, boolean tamperMic, byte[][] clientKey) {
        NtlmServerAuthenticator server = new NtlmServerAuthenticator(new OneUser());
        NtlmNegotiateMessage negotiate = new NtlmNegotiateMessage(0xE2888235);
        // The first accept must ask to continue, and its token is decoded as the challenge below.
        SmbAuthResult challenge = server.accept(negotiate.encode());
        assertTrue(challenge.isContinue());
        NtlmV2.Parameters p = new NtlmV2.Parameters("WORKGROUP", "alice", password.toCharArray());
        // Asking for a MIC makes the authenticate message carry one, which the tamper case relies
        // on.
        p.sendMic = true;
        NtlmV2.Result r = NtlmV2.authenticate(negotiate, NtlmChallengeMessage.decode(challenge.token()), p);
        assertTrue(r.message.hasMic());
        // Cloning keeps r.token unchanged when a byte is flipped.
        byte[] token = r.token.clone();
        if (tamperMic) {
            // Flipping the low bit of byte 72 alters the MIC in the token, and the failure reason
            // is then expected to mention MIC.
            token[72] ^= 1;
        }
        clientKey[0] = r.exportedSessionKey;
        return server.accept(token);
    }

    @Test
    public void serverAcceptsTheRightPasswordAndAgreesOnTheKey() {
        byte[][] clientKey = new byte[1][];
        SmbAuthResult ok = logon("s3cret", false, clientKey);
        assertFalse(ok.isFailure());
        assertEquals("WORKGROUP\\alice", ok.principal().qualifiedName());
        // Equal keys show that client and server derived the same exported session key.
        assertArrayEquals(clientKey[0], ok.sessionKey());
    }

    @Test
    public void wrongPasswordAndAlteredMicAreRefused() {
        byte[][] clientKey = new byte[1][];
        SmbAuthResult wrong = logon("guess", false, clientKey);
        assertTrue(wrong.isFailure());
        // A wrong password must yield this specific status, not just any failure.
        assertEquals(0xC000006D, wrong.status());
        // The same clientKey array is reused; its slot is overwritten here and not checked.
        SmbAuthResult altered = logon("s3cret", true, clientKey);
        assertTrue(altered.isFailure());
        assertTrue(altered.reason().contains("MIC"));
    }
}
