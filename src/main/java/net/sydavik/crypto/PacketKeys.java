/*
 * Derives QUIC packet protection keys from a TLS traffic secret with HKDF and applies them:
 * AES-GCM sealing and opening of payloads under a per-packet nonce, and AES-ECB header masks.
 * derive() creates the header key from the secret; nextGeneration() derives the next secret and
 * reuses that header key. Each instance holds one Cipher of each kind and re-initialises the AEAD
 * cipher for every packet, so calls on one instance must not overlap across threads.
 */
package net.sydavik.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.tls.CipherSuite;
import net.sydavik.util.ByteWriter;

/**
 * The packet protection keys of one direction at one encryption level, derived from a TLS
 * traffic secret (RFC 9001 §5): the AEAD key and IV, and the header protection key.
 */
public final class PacketKeys {

    /** A packet that fails authentication; it is dropped, never fatal (RFC 9000 §12.2). */
    public static final class AeadBadTag extends Exception {
        public AeadBadTag(String message) {
            super(message);
        }
    }

    private final CipherSuite suite;
    /**
     * Kept so nextGeneration() can derive the next key phase's secret from it.
     */
    private final byte[] secret;
    private final SecretKeySpec key;
    private final byte[] iv;
    private final SecretKeySpec headerKey;
    private final Cipher aead;
    private final Cipher headerCipher;

    private PacketKeys(CipherSuite suite, byte[] secret, SecretKeySpec headerKey) {
        this.suite = suite;
        this.secret = secret;
        // Key length comes from the suite, e.g. 16 bytes for AES-128; the IV is always 12 bytes,
        // the GCM nonce size.
        this.key = new SecretKeySpec(expandLabel(suite, secret, "quic key", suite.keyLength()), "AES");
        this.iv = expandLabel(suite, secret, "quic iv", 12);
        this.headerKey = headerKey;
        try {
            aead = Cipher.getInstance("AES/GCM/NoPadding");
            headerCipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Header protection only ever encrypts, so this cipher is initialised once here.
            headerCipher.init(Cipher.ENCRYPT_MODE, headerKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is not available", e);
        }
    }

    /** Keys from a traffic secret. */
    public static PacketKeys derive(CipherSuite suite, byte[] secret) {
        return new PacketKeys(suite, secret,
                new SecretKeySpec(expandLabel(suite, secret, "quic hp", suite.keyLength()), "AES"));
    }

    /** The next key phase (RFC 9001 §6): a new AEAD key and IV, the same header protection key. */
    public PacketKeys nextGeneration() {
        // The new secret has the suite's hash length, e.g. 32 bytes for SHA-256.
        return new PacketKeys(suite, expandLabel(suite, secret, "quic ku", suite.hashLength()), headerKey);
    }

    /** The five-byte header protection mask for a 16-byte sample (RFC 9001 §5.4.3). */
    public byte[] headerMask(byte[] sample) {
        try {
            // AES-ECB of one 16-byte sample yields one 16-byte block; its leading bytes form the
            // mask.
            return headerCipher.doFinal(sample);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts a payload, authenticating the header; the tag is appended. */
    public byte[] seal(long packetNumber, byte[] header, byte[] payload) {
        try {
            // A 128-bit tag is appended, so the output is 16 bytes longer than the payload.
            aead.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce(packetNumber)));
            aead.updateAAD(header);
            return aead.doFinal(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] open(long packetNumber, byte[] header, byte[] data, int offset, int length)
            throws AeadBadTag {
        try {
            aead.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce(packetNumber)));
            aead.updateAAD(header);
            return aead.doFinal(data, offset, length);
        } catch (AEADBadTagException e) {
            // Every decryption failure becomes AeadBadTag so the caller can drop the packet
            // instead of failing the connection.
            throw new AeadBadTag("packet " + packetNumber + " failed authentication");
        } catch (GeneralSecurityException e) {
            throw new AeadBadTag(e.toString());
        }
    }

    private byte[] nonce(long packetNumber) {
        byte[] nonce = iv.clone();
        // XORs the packet number big-endian into the last 8 bytes of the IV; e.g. packet 1 flips
        // only the lowest bit of the final byte.
        for (int i = 0; i < 8; i++) {
            nonce[nonce.length - 1 - i] ^= (byte) (packetNumber >>> (8 * i));
        }
        return nonce;
    }

    /** HKDF-Extract (RFC 5869). */
    public static byte[] extract(CipherSuite suite, byte[] salt, byte[] inputKey) {
        return hmac(suite, salt, inputKey);
    }

    /** HKDF-Expand-Label with an empty context (RFC 8446 §7.1). */
    public static byte[] expandLabel(CipherSuite suite, byte[] secret, String label, int length) {
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        // HkdfLabel layout: 2-byte output length, 1-byte label length, the label with "tls13 "
        // prefixed, and a zero-length context.
        byte[] info = new ByteWriter(4 + fullLabel.length).u16(length).u8(fullLabel.length)
                .bytes(fullLabel).u8(0).toByteArray();
        // Room for one extra hash block because the last block may overshoot; the result is cut to
        // length.
        ByteWriter out = new ByteWriter(length + suite.hashLength());
        byte[] block = new byte[0];
        for (int counter = 1; out.position() < length; counter++) {
            // T(n) = HMAC(secret, T(n-1) | info | n) with T(0) empty; e.g. 12 bytes from a 32-byte
            // hash need one block, then truncation.
            block = hmac(suite, secret, new ByteWriter(block.length + info.length + 1)
                    .bytes(block).bytes(info).u8(counter).toByteArray());
            out.bytes(block);
        }
        return java.util.Arrays.copyOf(out.array(), length);
    }

    private static byte[] hmac(CipherSuite suite, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(suite.hmac());
            // An empty key is replaced by hashLength zero bytes, the HKDF default for an absent
            // salt, since SecretKeySpec rejects an empty key.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[suite.hashLength()] : key, suite.hmac()));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
