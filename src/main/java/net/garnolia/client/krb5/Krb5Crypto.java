package net.garnolia.client.krb5;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.garnolia.client.crypto.ApprovedMode;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;
import net.garnolia.client.crypto.Rc4;

/**
 * The {@code krb5} encryption types: AES-128/256 with SHA-1, AES-128/256 with
 * SHA-2, and RC4-HMAC.
 * <p>
 * The AES types derive their keys with PBKDF2 and DR (SHA-1) or an HMAC KDF
 * (SHA-2) and encrypt with CTS-mode AES built on {@code AES/ECB/NoPadding};
 * RC4-HMAC uses {@link Md4}, HMAC-MD5 and {@link Rc4}.
 */
public final class Krb5Crypto {

    private Krb5Crypto() {
    }

    /** One encryption type: how to turn a password into a key and how to use it. */
    public static abstract class EType {
        final int id;
        final String name;
        final int keyLength;     // protocol key length: 16, 32, or 16 for RC4
        final int checksumType;

        EType(int id, String name, int keyLength, int checksumType) {
            this.id = id;
            this.name = name;
            this.keyLength = keyLength;
            this.checksumType = checksumType;
        }

        public int id() {
            return id;
        }

        public String name() {
            return name;
        }

        /** The key length the protocol uses, not the length of an expanded key. */
        public int keyLength() {
            return keyLength;
        }

        /** The {@code Cksumtype} this eType's checksum is tagged with. */
        public int checksumType() {
            return checksumType;
        }

        /** True when this eType is not acceptable in an approved configuration. */
        public boolean weak() {
            return false;
        }

        /** The long-term key for this eType, from the user's password. */
        abstract byte[] stringToKey(char[] password, String saltString, byte[] params)
                throws GeneralSecurityException;

        /** Encrypt a plaintext for the given key usage. */
        abstract byte[] encrypt(byte[] key, int usage, byte[] plain)
                throws GeneralSecurityException;

        /** Decrypt and integrity-check a ciphertext. */
        abstract byte[] decrypt(byte[] key, int usage, byte[] ciphertext)
                throws GeneralSecurityException, Krb5Exception;

        /** The keyed checksum over a body. */
        abstract byte[] checksum(byte[] key, int usage, byte[] data)
                throws GeneralSecurityException;

        /** A fresh random protocol key. */
        byte[] randomKey() {
            return Crypto.random(keyLength);
        }

        @Override
        public String toString() {
            return name + "(" + id + ")";
        }
    }

    /** aes128-cts-hmac-sha1-96. */
    public static final EType AES128_SHA1 = new AesSha1(17, "aes128-cts-hmac-sha1-96", 16, 15);

    /** aes256-cts-hmac-sha1-96. */
    public static final EType AES256_SHA1 = new AesSha1(18, "aes256-cts-hmac-sha1-96", 32, 16);

    /** aes128-cts-hmac-sha256-128. */
    public static final EType AES128_SHA256 = new AesSha2(19, "aes128-cts-hmac-sha256-128", 16, 19);

    /** aes256-cts-hmac-sha384-192. */
    public static final EType AES256_SHA384 = new AesSha2(20, "aes256-cts-hmac-sha384-192", 32, 20);

    /** rc4-hmac. */
    public static final EType RC4_HMAC = new Rc4Hmac();

    /** Look up a supported eType by id, or null. */
    public static EType of(int id) {
        switch (id) {
            case 17:
                return AES128_SHA1;
            case 18:
                return AES256_SHA1;
            case 19:
                return AES128_SHA256;
            case 20:
                return AES256_SHA384;
            case 23:
                return RC4_HMAC;
            default:
                return null;
        }
    }

    /**
     * True when the given eType is supported and acceptable. A weak eType is
     * refused unless it is allowed and approved mode is off.
     */
    static boolean usable(int etype, boolean rc4Allowed) {
        EType e = of(etype);
        return e != null && !(e.weak() && (!rc4Allowed || ApprovedMode.on()));
    }

    /**
     * The n-fold operation: replicate the input, rotating each copy right by
     * 13 bits, add the pieces into an n-byte output with an end-around carry,
     * then propagate the remaining carry.
     */
    static byte[] nfold(byte[] input, int n) {
        int inBytes = input.length;
        int lcm = lcm(n, inBytes);
        byte[] out = new byte[n];
        int carry = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            // The most significant bit of output byte i within the rotated
            // replica; two adjacent input bytes give the byte's two halves.
            int msbit = ((inBytes << 3) - 1 + ((inBytes << 3) + 13) * (i / inBytes)
                    + (inBytes - (i % inBytes) << 3)) % (inBytes << 3);
            int first = input[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xFF;
            int second = input[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF;
            int value = ((first << 8) | second) >>> ((msbit & 0x07) + 1) & 0xFF;
            carry += value + (out[i % n] & 0xFF);
            out[i % n] = (byte) carry;
            carry >>>= 8;
        }
        if (carry != 0) {
            for (int i = n - 1; i >= 0; i--) {
                carry += out[i] & 0xFF;
                out[i] = (byte) carry;
                carry >>>= 8;
            }
        }
        return out;
    }

    private static int lcm(int a, int b) {
        int x = a;
        int y = b;
        while (y != 0) {
            int t = x % y;
            x = y;
            y = t;
        }
        return a / x * b;
    }

    /**
     * The DR function: repeatedly AES-encrypt the n-folded constant in ECB mode,
     * chaining each block into the next, until the requested number of bytes is
     * produced. With a 16-byte key this uses AES-128 and a 32-byte key AES-256.
     */
    static byte[] dr(byte[] key, byte[] constant, int toBytes) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] block = constant.length == 16 ? constant.clone() : nfold(constant, 16);
        byte[] out = new byte[toBytes];
        int done = 0;
        while (done < toBytes) {
            block = aes.doFinal(block);
            int n = Math.min(16, toBytes - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /** The 5-byte usage constant: the big-endian usage number and a marker byte. */
    static byte[] usageConstant(int usage, int marker) {
        return new byte[] {(byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8),
            (byte) usage, (byte) marker};
    }

    /**
     * AES-CBC with ciphertext stealing: encrypt the blocks as CBC would; for more
     * than one block swap the last two ciphertext blocks and truncate the final
     * one to the length of the final plaintext block. A single block is just
     * encrypted.
     * <p>
     * The IV is zero and is never prepended.
     */
    static byte[] ctsEncrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        if (plain.length < 16) {
            throw new GeneralSecurityException("CTS needs at least one block");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        if (plain.length == 16) {
            return aes.doFinal(plain);
        }
        int blocks = (plain.length + 15) / 16;
        byte[] padded = Arrays.copyOf(plain, blocks * 16);
        byte[] prev = new byte[16];
        byte[] cbc = new byte[blocks * 16];
        for (int i = 0; i < blocks; i++) {
            byte[] x = new byte[16];
            for (int j = 0; j < 16; j++) {
                x[j] = (byte) (padded[i * 16 + j] ^ prev[j]);
            }
            prev = aes.doFinal(x);
            System.arraycopy(prev, 0, cbc, i * 16, 16);
        }
        // The leading CBC blocks as they are, then the last two swapped, the
        // second-to-last cut to the length of the final plaintext block.
        int last = plain.length - (blocks - 1) * 16;
        byte[] out = new byte[plain.length];
        System.arraycopy(cbc, 0, out, 0, (blocks - 2) * 16);
        System.arraycopy(cbc, (blocks - 1) * 16, out, (blocks - 2) * 16, 16); // last CBC block
        System.arraycopy(cbc, (blocks - 2) * 16, out, (blocks - 1) * 16, last); // second-to-last, truncated
        return out;
    }

    /**
     * Inverse of {@link #ctsEncrypt}: decrypt the swapped block, rebuild the
     * truncated block from its tail, recover the last two plaintext blocks, and
     * undo ordinary CBC for the rest.
     */
    static byte[] ctsDecrypt(byte[] key, byte[] cipher) throws GeneralSecurityException {
        if (cipher.length < 16) {
            throw new GeneralSecurityException("CTS needs at least one block");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        if (cipher.length == 16) {
            return aes.doFinal(cipher);
        }
        int blocks = (cipher.length + 15) / 16;
        int last = cipher.length - (blocks - 1) * 16;
        byte[] cn = Arrays.copyOfRange(cipher, (blocks - 2) * 16, (blocks - 1) * 16);
        byte[] d = aes.doFinal(cn); // AES decryption of the swapped block
        byte[] cn1 = new byte[16]; // the truncated block rebuilt in full
        System.arraycopy(cipher, (blocks - 1) * 16, cn1, 0, last);
        System.arraycopy(d, last, cn1, last, 16 - last);
        byte[] out = new byte[cipher.length];
        for (int j = 0; j < last; j++) {
            out[(blocks - 1) * 16 + j] = (byte) (d[j] ^ cn1[j]);
        }
        byte[] prevC = blocks >= 3
                ? Arrays.copyOfRange(cipher, (blocks - 3) * 16, (blocks - 2) * 16) : new byte[16];
        byte[] pn1 = aes.doFinal(cn1);
        for (int j = 0; j < 16; j++) {
            out[(blocks - 2) * 16 + j] = (byte) (pn1[j] ^ prevC[j]);
        }
        for (int i = 0; i < blocks - 2; i++) { // ordinary CBC from here
            byte[] c = Arrays.copyOfRange(cipher, i * 16, i * 16 + 16);
            byte[] p = aes.doFinal(c);
            byte[] prev = i == 0 ? new byte[16]
                    : Arrays.copyOfRange(cipher, (i - 1) * 16, i * 16);
            for (int j = 0; j < 16; j++) {
                out[i * 16 + j] = (byte) (p[j] ^ prev[j]);
            }
        }
        return out;
    }

    /** HMAC with the named algorithm over byte[] parts. */
    static byte[] hmac(String algorithm, byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        for (byte[] p : parts) {
            mac.update(p);
        }
        return mac.doFinal();
    }

    /** PBKDF2 through the JDK; the password copy in the spec is cleared afterwards. */
    static byte[] pbkdf2(String algorithm, char[] password, byte[] salt, int iterations, int bytes)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    /** The iteration count in an {@code s2kparams} (4 big-endian octets), or the default. */
    private static int iterations(byte[] s2kparams, int dflt) throws GeneralSecurityException {
        if (s2kparams == null || s2kparams.length == 0) {
            return dflt;
        }
        if (s2kparams.length != 4) {
            throw new GeneralSecurityException("s2kparams of " + s2kparams.length + " bytes");
        }
        long n = ((s2kparams[0] & 0xFFL) << 24) | ((s2kparams[1] & 0xFFL) << 16)
                | ((s2kparams[2] & 0xFFL) << 8) | (s2kparams[3] & 0xFFL);
        if (n < 1 || n > 10_000_000) {
            throw new GeneralSecurityException("s2kparams ask for " + n + " iterations");
        }
        return (int) n;
    }

    /** The length the HMAC-SHA1 output is cut to for the integrity checksum. */
    private static final int SHA1_AES_CKSUM_LENGTH = 12;

    /** The AES-SHA1 eTypes: CTS-mode AES, a 96-bit HMAC-SHA1 checksum. */
    static final class AesSha1 extends EType {

        AesSha1(int id, String name, int keyLength, int checksumType) {
            super(id, name, keyLength, checksumType);
        }

        @Override
        byte[] stringToKey(char[] password, String saltString, byte[] s2kparams)
                throws GeneralSecurityException {
            byte[] tkey = pbkdf2("PBKDF2WithHmacSHA1", password, saltString.getBytes(StandardCharsets.UTF_8),
                    iterations(s2kparams, 4096), keyLength);
            try {
                return dr(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII), keyLength);
            } finally {
                Arrays.fill(tkey, (byte) 0);
            }
        }

        // The derived keys, from the usage constant with their own marker.
        private byte[] derive(byte[] key, int usage, int marker) throws GeneralSecurityException {
            return dr(key, usageConstant(usage, marker), keyLength);
        }

        @Override
        byte[] encrypt(byte[] key, int usage, byte[] plain) throws GeneralSecurityException {
            byte[] ke = derive(key, usage, 0xAA);
            byte[] ki = derive(key, usage, 0x55);

            // confounder(16) || plaintext, then the same in ciphertext form.
            byte[] data = new byte[16 + plain.length];
            System.arraycopy(Crypto.random(16), 0, data, 0, 16);
            System.arraycopy(plain, 0, data, 16, plain.length);

            byte[] c = ctsEncrypt(ke, data);
            byte[] h = Arrays.copyOf(hmac("HmacSHA1", ki, data), SHA1_AES_CKSUM_LENGTH);

            byte[] out = Arrays.copyOf(c, c.length + SHA1_AES_CKSUM_LENGTH);
            System.arraycopy(h, 0, out, c.length, SHA1_AES_CKSUM_LENGTH);
            return out;
        }

        @Override
        byte[] decrypt(byte[] key, int usage, byte[] ciphertext) throws GeneralSecurityException, Krb5Exception {
            if (ciphertext.length < 16 + SHA1_AES_CKSUM_LENGTH) {
                throw new Krb5Exception("a " + name + " ciphertext of " + ciphertext.length + " bytes is too short");
            }
            byte[] ke = derive(key, usage, 0xAA);
            byte[] ki = derive(key, usage, 0x55);

            byte[] c = Arrays.copyOf(ciphertext, ciphertext.length - SHA1_AES_CKSUM_LENGTH);
            byte[] data = ctsDecrypt(ke, c);

            byte[] h = Arrays.copyOf(hmac("HmacSHA1", ki, data), SHA1_AES_CKSUM_LENGTH);
            byte[] tag = Arrays.copyOfRange(ciphertext, ciphertext.length - SHA1_AES_CKSUM_LENGTH, ciphertext.length);
            if (!MessageDigest.isEqual(h, tag)) {
                throw new Krb5Exception(Krb5Exception.INTEGRITY, "the " + name + " integrity check failed (key usage "
                        + usage + "): the key is wrong (password, keytab or salt) or the message was changed");
            }
            return Arrays.copyOfRange(data, 16, data.length);
        }

        @Override
        byte[] checksum(byte[] key, int usage, byte[] data) throws GeneralSecurityException {
            byte[] kc = derive(key, usage, 0x99);
            return Arrays.copyOf(hmac("HmacSHA1", kc, data), SHA1_AES_CKSUM_LENGTH);
        }
    }

    /** The AES-SHA2 eTypes: the KDF is an HMAC-SHA-2 in counter mode. */
    static final class AesSha2 extends EType {
        private final String mac;
        private final int macLength;

        AesSha2(int id, String name, int keyLength, int checksumType) {
            super(id, name, keyLength, checksumType);
            this.mac = id == 19 ? "HmacSHA256" : "HmacSHA384";
            this.macLength = id == 19 ? 16 : 24;
        }

        /**
         * The KDF(K, label): one HMAC over
         * {@code i || label || 0x00 || outBits} with {@code i = 1}, truncated
         * to {@code outBits}.
         */
        private byte[] kdf(byte[] key, byte[] label, int outBits) throws GeneralSecurityException {
            byte[] input = new byte[4 + label.length + 1 + 4];
            input[3] = 1; // i, 32-bit big-endian
            System.arraycopy(label, 0, input, 4, label.length);
            int o = 4 + label.length + 1; // the separator is already zero
            input[o] = (byte) (outBits >>> 24);
            input[o + 1] = (byte) (outBits >>> 16);
            input[o + 2] = (byte) (outBits >>> 8);
            input[o + 3] = (byte) outBits;
            return Arrays.copyOf(hmac(mac, key, input), outBits / 8);
        }

        @Override
        byte[] stringToKey(char[] password, String saltString, byte[] s2kparams)
                throws GeneralSecurityException {
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            byte[] s = saltString.getBytes(StandardCharsets.UTF_8);
            byte[] salt = new byte[n.length + 1 + s.length];
            System.arraycopy(n, 0, salt, 0, n.length);
            System.arraycopy(s, 0, salt, n.length + 1, s.length);
            byte[] tkey = pbkdf2(id == 19 ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA384",
                    password, salt, iterations(s2kparams, 32768), keyLength);
            try {
                return kdf(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII), keyLength * 8);
            } finally {
                Arrays.fill(tkey, (byte) 0);
            }
        }

        @Override
        byte[] encrypt(byte[] key, int usage, byte[] plain) throws GeneralSecurityException {
            byte[] ke = kdf(key, usageConstant(usage, 0xAA), keyLength * 8);
            byte[] ki = kdf(key, usageConstant(usage, 0x55), macLength * 8);
            byte[] data = new byte[16 + plain.length];
            System.arraycopy(Crypto.random(16), 0, data, 0, 16);
            System.arraycopy(plain, 0, data, 16, plain.length);
            byte[] c = ctsEncrypt(ke, data);
            // The MAC covers the IV the CTS used, which is zero here.
            byte[] h = Arrays.copyOf(hmac(mac, ki, new byte[16], c), macLength);
            byte[] out = Arrays.copyOf(c, c.length + macLength);
            System.arraycopy(h, 0, out, c.length, macLength);
            return out;
        }

        @Override
        byte[] decrypt(byte[] key, int usage, byte[] ciphertext)
                throws GeneralSecurityException, Krb5Exception {
            if (ciphertext.length < 16 + macLength) {
                throw new Krb5Exception("a " + name + " ciphertext of " + ciphertext.length + " bytes is too short");
            }
            byte[] ke = kdf(key, usageConstant(usage, 0xAA), keyLength * 8);
            byte[] ki = kdf(key, usageConstant(usage, 0x55), macLength * 8);
            byte[] c = Arrays.copyOf(ciphertext, ciphertext.length - macLength);
            byte[] h = Arrays.copyOf(hmac(mac, ki, new byte[16], c), macLength);
            byte[] tag = Arrays.copyOfRange(ciphertext, ciphertext.length - macLength, ciphertext.length);
            if (!MessageDigest.isEqual(h, tag)) {
                throw new Krb5Exception(Krb5Exception.INTEGRITY,
                        "the " + name + " integrity check failed (key usage " + usage
                                + "): the key is wrong (password, keytab or salt) or the message was changed");
            }
            byte[] data = ctsDecrypt(ke, c);
            return Arrays.copyOfRange(data, 16, data.length);
        }

        @Override
        byte[] checksum(byte[] key, int usage, byte[] data) throws GeneralSecurityException {
            byte[] kc = kdf(key, usageConstant(usage, 0x99), macLength * 8);
            return Arrays.copyOf(hmac(mac, kc, data), macLength);
        }
    }

    /**
     * rc4-hmac. Weak: the key is an unsalted MD4 hash of the password, and the
     * checksum is MD5 (see {@link #usable}).
     */
    static final class Rc4Hmac extends EType {

        Rc4Hmac() {
            super(23, "rc4-hmac", 16, -138);
        }

        @Override
        public boolean weak() {
            return true;
        }

        /** The one usage-number remapping rc4-hmac applies. */
        private static int translate(int usage) {
            return usage == 3 ? 8 : usage;
        }

        private static byte[] le32(int v) {
            return new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
        }

        @Override
        byte[] stringToKey(char[] password, String saltString, byte[] s2kparams) {
            byte[] utf16 = new String(password).getBytes(StandardCharsets.UTF_16LE);
            try {
                return Md4.hash(utf16); // no salt, no iteration count
            } finally {
                Arrays.fill(utf16, (byte) 0);
            }
        }

        @Override
        byte[] encrypt(byte[] key, int usage, byte[] plain) {
            byte[] k1 = Crypto.hmacMd5(key, le32(translate(usage)));
            byte[] data = new byte[8 + plain.length];
            System.arraycopy(Crypto.random(8), 0, data, 0, 8);
            System.arraycopy(plain, 0, data, 8, plain.length);
            byte[] sum = Crypto.hmacMd5(k1, data);
            byte[] k3 = Crypto.hmacMd5(k1, sum);
            byte[] enc = Rc4.crypt(k3, data);
            byte[] out = Arrays.copyOf(sum, 16 + enc.length);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return out;
        }

        @Override
        byte[] decrypt(byte[] key, int usage, byte[] ciphertext) throws Krb5Exception {
            if (ciphertext.length < 24) {
                throw new Krb5Exception("an rc4-hmac ciphertext of " + ciphertext.length + " bytes is too short");
            }
            byte[] k1 = Crypto.hmacMd5(key, le32(translate(usage)));
            byte[] sum = Arrays.copyOf(ciphertext, 16);
            byte[] k3 = Crypto.hmacMd5(k1, sum);
            byte[] data = Rc4.crypt(k3, Arrays.copyOfRange(ciphertext, 16, ciphertext.length));
            if (!MessageDigest.isEqual(sum, Crypto.hmacMd5(k1, data))) {
                throw new Krb5Exception(Krb5Exception.INTEGRITY, "the rc4-hmac integrity check failed (key usage "
                        + usage + "): the key is wrong or the message was changed");
            }
            return Arrays.copyOfRange(data, 8, data.length);
        }

        @Override
        byte[] checksum(byte[] key, int usage, byte[] data) {
            byte[] ksign = Crypto.hmacMd5(key, "signaturekey\u0000".getBytes(StandardCharsets.US_ASCII));
            byte[] tmp = Crypto.md5(le32(translate(usage)), data);
            return Crypto.hmacMd5(ksign, tmp);
        }
    }
}
