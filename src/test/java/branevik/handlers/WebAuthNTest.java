package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.webauthn4j.converter.AttestationObjectConverter;
import com.webauthn4j.converter.AuthenticatorDataConverter;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.COSEKey;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.authenticator.RSACOSEKey;
import com.webauthn4j.data.attestation.statement.AttestationStatement;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.attestation.statement.PackedAttestationStatement;

/** Passkeys made by the test: registered with attestation packed (ES256) and none (RS256), then used to sign in. */
public class WebAuthNTest {
    public static final String RP = "files.example.com", ORIGIN = "https://files.example.com";

    public static final WebAuthN.Origins ORIGINS = new WebAuthN.Origins() {
        public boolean allows(String scheme, String host, int port) {
            return scheme.equals("https") && host.equals(RP) && port == 443;
        }

        public String describe() {
            return ORIGIN;
        }
    };

    /** A software authenticator with one credential. */
    public static class Authenticator {
        final KeyPair keys;
        final boolean ec;
        public final byte[] id = new byte[16];
        public int count = 0;

        public Authenticator(boolean ec) throws Exception {
            this.ec = ec;
            KeyPairGenerator g = KeyPairGenerator.getInstance(ec ? "EC" : "RSA");
            if (ec)
                g.initialize(new ECGenParameterSpec("secp256r1"));
            else
                g.initialize(2048);
            keys = g.generateKeyPair();
            new java.security.SecureRandom().nextBytes(id);
        }

        byte[] sign(byte[] authData, byte[] clientData) throws Exception {
            Signature s = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
            s.initSign(keys.getPrivate());
            s.update(authData);
            s.update(MessageDigest.getInstance("SHA-256").digest(clientData));
            return s.sign();
        }

        static byte[] clientData(String type, String challenge, String origin) {
            return ("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\",\"crossOrigin\":false}").getBytes(StandardCharsets.UTF_8);
        }

        public Properties create(String challenge, boolean packed) throws Exception {
            COSEAlgorithmIdentifier alg = ec ? COSEAlgorithmIdentifier.ES256 : COSEAlgorithmIdentifier.RS256;
            COSEKey key = ec ? EC2COSEKey.create((ECPublicKey) keys.getPublic(), alg) : RSACOSEKey.create((RSAPublicKey) keys.getPublic(), alg);
            byte flags = (byte) (AuthenticatorData.BIT_UP | AuthenticatorData.BIT_UV | AuthenticatorData.BIT_AT);
            AuthenticatorData authData = new AuthenticatorData(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), flags, 0, new AttestedCredentialData(AAGUID.ZERO, id, key));
            byte[] client = clientData("webauthn.create", challenge, ORIGIN);
            AttestationStatement st = packed ? new PackedAttestationStatement(alg, sign(new AuthenticatorDataConverter(WebAuthN.CONVERTER).convert(authData), client), null) : new NoneAttestationStatement();
            Properties request = new Properties();
            request.put("rawId", WebAuthN.b64urlEncode(id));
            request.put("clientDataJSON", WebAuthN.b64urlEncode(client));
            request.put("attestationObject", WebAuthN.b64urlEncode(new AttestationObjectConverter(WebAuthN.CONVERTER).convertToBytes(new AttestationObject(authData, st))));
            request.put("transports", "internal,hybrid");
            return request;
        }

        /** The packed answer rawId,clientDataJSON,authenticatorData,signature of a sign-in. */
        public String get(String challenge, String origin, boolean verified) throws Exception {
            byte[] authData = ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(RP.getBytes())).put((byte) (AuthenticatorData.BIT_UP | (verified ? AuthenticatorData.BIT_UV : 0))).putInt(++count).array();
            byte[] client = clientData("webauthn.get", challenge, origin);
            return WebAuthN.b64urlEncode(id) + "," + WebAuthN.b64urlEncode(client) + "," + WebAuthN.b64urlEncode(authData) + "," + WebAuthN.b64urlEncode(sign(authData, client));
        }
    }

    @Test
    public void passkeysRegisterAndSignIn() throws Exception {
        for (boolean ec : new boolean[] {true, false}) {
            Authenticator a = new Authenticator(ec);
            String challenge = WebAuthN.generateChallenge();
            assertTrue(WebAuthN.registerOptions("alice", "aGFuZGxl", RP, challenge, new Vector()).contains("\"challenge\":\"" + challenge + "\""));
            Properties pk = WebAuthN.registerFinish(a.create(challenge, ec), challenge, RP, ORIGINS);
            assertEquals(ec ? "ES256" : "RS256", WebAuthN.algName(Integer.parseInt(pk.getProperty("alg"))));
            assertEquals(WebAuthN.b64urlEncode(a.id), pk.getProperty("id"));

            challenge = WebAuthN.generateChallenge();
            String answer = a.get(challenge, ORIGIN, true);
            assertEquals(pk.getProperty("id"), WebAuthN.answerId(answer));
            assertEquals(1, WebAuthN.assertFinish(answer, pk, challenge, RP, ORIGINS));
            assertTrue(WebAuthN.userVerified(answer));
        }
    }

    @Test
    public void forgedOrReplayedAnswersAreRefused() throws Exception {
        Authenticator a = new Authenticator(true);
        String challenge = WebAuthN.generateChallenge();
        Properties pk = WebAuthN.registerFinish(a.create(challenge, false), challenge, RP, ORIGINS);
        assertThrows(Exception.class, () -> WebAuthN.registerFinish(a.create(WebAuthN.generateChallenge(), false), challenge, RP, ORIGINS), "another challenge");

        String answer = a.get(challenge, ORIGIN, false);
        assertFalse(WebAuthN.userVerified(answer));
        assertEquals(1, WebAuthN.assertFinish(answer, pk, challenge, RP, ORIGINS));
        pk.put("sign_count", "1");
        Exception replay = assertThrows(Exception.class, () -> WebAuthN.assertFinish(answer, pk, challenge, RP, ORIGINS));
        assertTrue(replay.getMessage().contains("could not be verified"), replay.getMessage());
        Exception elsewhere = assertThrows(Exception.class, () -> WebAuthN.assertFinish(a.get(challenge, "https://evil.example.com", true), pk, challenge, RP, ORIGINS));
        assertTrue(elsewhere.getMessage().contains("may not use passkeys here"), elsewhere.getMessage());
        String[] parts = a.get(challenge, ORIGIN, true).split(",");
        parts[3] = WebAuthN.b64urlEncode(new byte[70]);
        assertThrows(Exception.class, () -> WebAuthN.assertFinish(String.join(",", parts), pk, challenge, RP, ORIGINS), "a bad signature");
    }
}
