package com.branevik.job.link;

import com.branevik.client.EnrolCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The agent side of {@link com.branevik.client.EnrolCode}: dials the
 * orchestrator with an identity derived from a one-time enrolment code and
 * opens the engine key it answers with, sealed under AES-GCM.
 *
 * <p>The identity id, the identity key and the seal key are each derived
 * from the code's secret through SHA-256 with a different prefix.
 */
public final class EnrolClient {
    private EnrolClient() {
    }

    /** The identity id the enrolment connection presents: "enrol:" and the
     * first 12 bytes of a SHA-256 over the secret, in hex. */
    public static String codeId(byte[] secret) {
        try {
            // Each of the three derivations hashes under its own prefix, so the id, the identity
            // key and the seal key differ for the same secret. Here the secret goes in as Base64
            // text after the prefix.
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("branevik job engine enrolment " + Base64.getEncoder().encodeToString(secret)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("enrol:");
            // Twelve digest bytes give 24 hex digits, so an id is always 30 characters: "enrol:"
            // plus 24.
            for (int x = 0; x < 12; x++) sb.append(String.format("%02x", d[x] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The identity key the enrolment connection proves itself with. */
    public static byte[] codeKey(byte[] secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("branevik job engine enrolment key".getBytes(StandardCharsets.UTF_8));
            // Hashes the prefix followed by the raw secret. The 32-byte result is the identity
            // key.
            return md.digest(secret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The AES key the engine key is sealed under. */
    static byte[] sealKey(byte[] secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("branevik job engine enrolled seal".getBytes(StandardCharsets.UTF_8));
            // The 32-byte SHA-256 result makes this an AES-256 key.
            return md.digest(secret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The associated data binds the sealed key to the id, pin and orchestrator named beside it. A
     * null field counts as "", so null and empty seal alike.
     */
    static byte[] aad(String id, String pin, String orch) {
        return ((id == null ? "" : id) + "\n" + (pin == null ? "" : pin) + "\n" + (orch == null ? "" : orch)).getBytes(StandardCharsets.UTF_8);
    }

    /** iv ++ ciphertext: what rides as the {@code key_sealed} map value. */
    public static byte[] seal(byte[] secret, byte[] key, String id, String pin, String orch) {
        try {
            // A fresh random 12-byte IV on every seal. GCM must never reuse an IV under the same
            // key.
            byte[] iv = new byte[12];
            new java.security.SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealKey(secret), "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(aad(id, pin, orch));
            // The ciphertext carries the 16-byte tag at its end. A 32-byte key therefore seals to
            // 12 + 32 + 16 = 60 bytes.
            byte[] ct = c.doFinal(key);
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Open the sealed answer. A GCM tag failure means the answer was
     * altered or was sealed under another code. */
    public static byte[] open(byte[] secret, byte[] sealed, String id, String pin, String orch) throws IOException {
        // Anything under 28 bytes cannot hold the 12-byte IV plus the 16-byte tag.
        if (sealed == null || sealed.length < 12 + 16) throw new IOException("the orchestrator's answer has no sealed engine key");
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes, as seal writes it.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sealKey(secret), "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            c.updateAAD(aad(id, pin, orch));
            // Tag checking happens here. A changed id, pin or orch in the answer fails just as a
            // changed ciphertext does.
            return c.doFinal(sealed, 12, sealed.length - 12);
        } catch (GeneralSecurityException e) {
            throw new IOException("the orchestrator's answer was changed on the way, or it does not hold this enrolment code");
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * The enrolment conversation itself: dial the server (pinning the code's
     * certificate prefix on a raw address), read its answer and return it
     * with {@code key} set to the opened engine key. Nothing is written to
     * disk. Throws an {@link IOException} for an unreadable code, a refused
     * {@code ws://} address, an answer that does not open or a certificate
     * mismatch.
     */
    @SuppressWarnings("unchecked")
    public static java.util.Map enrol(String address, String code_text, LinkLog log) throws IOException {
        EnrolCode code;
        try {
            code = EnrolCode.parse(code_text);
        } catch (IllegalArgumentException e) {
            throw new IOException("The enrolment code cannot be read: " + e.getMessage());
        }
        // A plain ws:// address is only allowed with the system property set.
        boolean web = WsLink.is(address);
        // The scheme check ignores case and surrounding blanks. Boolean.getBoolean reads a JVM
        // system property, not an environment variable.
        if (web && address.trim().toLowerCase().startsWith("ws://")
                && !Boolean.getBoolean("crushmft.joblink.ws_enrol")) {
            throw new IOException("Enrolment through a plain ws:// address is refused: use the server's https web address (wss://).");
        }
        // Only the raw wire pins the code's certificate prefix. The web wire dials with an empty
        // pin.
        Tls.Dialed d = web ? WsLink.dial(address, "", 10000) : Tls.dial(address, hex(code.pinPrefix()), 10000);
        // The connection authenticates with the id and key derived from the code, not with a
        // stored identity.
        Connection c = Connection.dial(d.transport, new Identity(codeId(code.secret()), codeKey(code.secret())), log);
        try {
            java.util.Map m = c.readNow(Msg.ENROLLED);
            // The AAD is rebuilt from the answer's own fields, so it opens only if the sender
            // sealed with exactly the id, pin and orch it sent.
            m.put("key", open(code.secret(), Values.bytes(m, "key_sealed"), Values.s(m, "id"), Values.s(m, "pin"), Values.s(m, "orch")));
            // The sealed form is dropped, so the returned map holds only the opened key.
            m.remove("key_sealed");
            // On a raw wire the pin named in the answer must be the
            // certificate actually shown; on the web wire the shown
            // fingerprint is kept separately.
            if (!web && !Values.s(m, "pin").equalsIgnoreCase(d.fingerprint)) {
                throw new IOException("the orchestrator named another certificate than the one it showed");
            } else if (web && d.fingerprint != null && !d.fingerprint.equals("")) {
                m.put("web_pin", d.fingerprint);
            }
            return m;
        } finally {
            // Closes the enrolment connection whether the answer opened or not.
            c.close("enrolled");
        }
    }
}
