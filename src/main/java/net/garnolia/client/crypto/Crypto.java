package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The small cryptographic helpers the SMB and authentication code shares. */
public final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** {@code n} bytes from a secure random source. */
    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** HMAC-MD5 of the concatenated {@code data} under {@code key}. */
    public static byte[] hmacMd5(byte[] key, byte[]... data) {
        return mac("HmacMD5", key, data);
    }

    /** HMAC-SHA256 of the concatenated {@code data} under {@code key}. */
    static byte[] hmacSha256(byte[] key, byte[]... data) {
        return mac("HmacSHA256", key, data);
    }

    /** MD5 of the concatenated {@code data}. */
    public static byte[] md5(byte[]... data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] d : data) {
                md.update(d);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("MD5 is not available in this JVM", e);
        }
    }

    /** Compares {@code len} bytes without stopping at the first difference. */
    public static boolean constantTimeEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff < 0 || bOff < 0 || a.length - aOff < len || b.length - bOff < len) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    private static byte[] mac(String algorithm, byte[] key, byte[]... data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            for (byte[] d : data) {
                mac.update(d);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " is not available in this JVM", e);
        }
    }
}
