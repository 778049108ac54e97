package com.branevik.as2core.as4.wss;

import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.Strength;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The algorithm URI to library name mapping for WS-Security signing and
 * encryption. Digests reuse the AS2 {@link DigestAlg} enum so they carry
 * the same collision-strength class
 * ({@link com.branevik.as2core.crypto.Strength}).
 */
public final class Algorithms {

    private Algorithms() { }

    /** XML-DSig signature value algorithms. */
    public enum SignatureMethod {
        /**
         * The boolean marks ECDSA methods: their XML signature value is the raw r||s form, which
         * must be converted to and from the DER form that JCA signatures produce and verify.
         */
        RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA", false, Strength.MODERN), //$NON-NLS-1$
        RSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA", false, Strength.MODERN), //$NON-NLS-1$
        RSA_SHA512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA", false, Strength.MODERN), //$NON-NLS-1$
        ECDSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA", true, Strength.MODERN), //$NON-NLS-1$
        ECDSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA384withECDSA", true, Strength.MODERN), //$NON-NLS-1$
        ECDSA_SHA512("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA512withECDSA", true, Strength.MODERN), //$NON-NLS-1$
        /**
         * Ed25519 is not flagged as ECDSA, so its signature bytes are used as they are, with no
         * r||s conversion.
         */
        ED25519("http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519", "Ed25519", false, Strength.MODERN), //$NON-NLS-1$ //$NON-NLS-2$
        /** SHA-1 signing, of compatibility strength only. */
        RSA_SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", false, Strength.COMPAT); //$NON-NLS-1$ //$NON-NLS-2$

        private final String   uri;
        private final String   jca;
        private final boolean  ecdsa;
        private final Strength strength;

        SignatureMethod(String uri, String jca, boolean ecdsa, Strength strength) {
            this.uri = uri;
            this.jca = jca;
            this.ecdsa = ecdsa;
            this.strength = strength;
        }

        /** @return the XML algorithm URI */
        public String uri() {
            return this.uri;
        }

        /** @return the JCA signature algorithm name */
        public String jca() {
            return this.jca;
        }

        /** @return true when the signature value is the P1363 r||s form */
        public boolean ecdsa() {
            return this.ecdsa;
        }

        /** @return the collision-strength class of the signature hash */
        public Strength strength() {
            return this.strength;
        }

        /** @return the {@link SignatureMethod} for a URI, or null when unmapped */
        public static SignatureMethod of(String uri) {
            // A linear scan over the constants. An unknown URI, an empty one or null gives null,
            // so callers must treat null as an unsupported algorithm.
            for(SignatureMethod m : values()) {
                if(m.uri.equals(uri))
                    return m;
            }
            return null;
        }
    }

    /** XML-DSig / XML-ENC digest methods. */
    public enum Digest {
        SHA256("http://www.w3.org/2001/04/xmlenc#sha256", DigestAlg.SHA256), //$NON-NLS-1$
        SHA384("http://www.w3.org/2001/04/xmldsig-more#sha384", DigestAlg.SHA384), //$NON-NLS-1$
        SHA512("http://www.w3.org/2001/04/xmlenc#sha512", DigestAlg.SHA512), //$NON-NLS-1$
        SHA1("http://www.w3.org/2000/09/xmldsig#sha1", DigestAlg.SHA1); //$NON-NLS-1$

        private final String    uri;
        private final DigestAlg alg;

        Digest(String uri, DigestAlg alg) {
            this.uri = uri;
            this.alg = alg;
        }

        /** @return the XML algorithm URI */
        public String uri() {
            return this.uri;
        }

        /** @return the digest implementation */
        public DigestAlg alg() {
            return this.alg;
        }

        /** @return the collision-strength class */
        public Strength strength() {
            return this.alg.strength();
        }

        /** @return the {@link Digest} for a URI, or null when unmapped */
        public static Digest of(String uri) {
            for(Digest d : values()) {
                if(d.uri.equals(uri))
                    return d;
            }
            return null;
        }
    }

    /**
     * The mask-generation functions (XML-ENC 1.1).
     */
    public enum Mgf {
        MGF1_SHA1("http://www.w3.org/2009/xmlenc11#mgf1sha1", DigestAlg.SHA1), //$NON-NLS-1$
        MGF1_SHA256("http://www.w3.org/2009/xmlenc11#mgf1sha256", DigestAlg.SHA256), //$NON-NLS-1$
        MGF1_SHA384("http://www.w3.org/2009/xmlenc11#mgf1sha384", DigestAlg.SHA384), //$NON-NLS-1$
        MGF1_SHA512("http://www.w3.org/2009/xmlenc11#mgf1sha512", DigestAlg.SHA512); //$NON-NLS-1$

        private final String    uri;
        private final DigestAlg alg;

        Mgf(String uri, DigestAlg alg) {
            this.uri = uri;
            this.alg = alg;
        }

        /** @return the XML algorithm URI */
        public String uri() {
            return this.uri;
        }

        /** @return the mask digest implementation */
        public DigestAlg alg() {
            return this.alg;
        }

        /** @return the {@link Mgf} for a URI, or null when unmapped */
        public static Mgf of(String uri) {
            for(Mgf m : values()) {
                if(m.uri.equals(uri))
                    return m;
            }
            return null;
        }
    }

    /** RSA key transport (content-encryption key wrap) algorithms. */
    public enum KeyTransport {
        /** xmlenc11#rsa-oaep: digest and MGF are parameterised in the message */
        RSA_OAEP("http://www.w3.org/2009/xmlenc11#rsa-oaep"), //$NON-NLS-1$
        /** xmlenc#rsa-oaep-mgf1p: digest in the element, MGF fixed to MGF1-SHA1 */
        RSA_OAEP_MGF1P("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"); //$NON-NLS-1$

        private final String uri;

        KeyTransport(String uri) {
            this.uri = uri;
        }

        /** @return the XML algorithm URI */
        public String uri() {
            return this.uri;
        }

        /** @return the {@link KeyTransport} for a URI, or null when unmapped */
        public static KeyTransport of(String uri) {
            for(KeyTransport t : values()) {
                if(t.uri.equals(uri))
                    return t;
            }
            return null;
        }
    }

    /**
     * The xmlenc11 GCM content-encryption algorithms. The 12-byte IV
     * precedes the ciphertext and the 16-byte authentication tag follows it.
     */
    public enum BlockCipher {
        /**
         * The second value is the AES key length in bytes: 16 for AES-128 and 32 for AES-256. A
         * content key of any other length does not match.
         */
        AES128_GCM("http://www.w3.org/2009/xmlenc11#aes128-gcm", 16), //$NON-NLS-1$
        AES256_GCM("http://www.w3.org/2009/xmlenc11#aes256-gcm", 32); //$NON-NLS-1$

        /** The GCM initialisation vector (nonce) length in bytes. */
        public static final int IV_BYTES  = 12;
        /** The GCM authentication tag length in bytes. */
        public static final int TAG_BYTES = 16;

        private final String uri;
        private final int    keyBytes;

        BlockCipher(String uri, int keyBytes) {
            this.uri = uri;
            this.keyBytes = keyBytes;
        }

        /** @return the XML algorithm URI */
        public String uri() {
            return this.uri;
        }

        /** @return the content-encryption key length in bytes */
        public int keyBytes() {
            return this.keyBytes;
        }

        /** @return the {@link BlockCipher} for a URI, or null when unmapped */
        public static BlockCipher of(String uri) {
            for(BlockCipher c : values()) {
                if(c.uri.equals(uri))
                    return c;
            }
            return null;
        }
    }

    /**
     * Converts an ASN.1 DER ECDSA signature (the JCA output, {@code
     * SEQUENCE { INTEGER r, INTEGER s }}) to the raw {@code r||s} form that
     * XML-DSig uses, each half left-padded to the curve's field size.
     *
     * @param der       the DER signature
     * @param fieldByte the field size in octets (32 for P-256, 48 for
     *                  P-384, 66 for P-521)
     * @return the {@code 2 * fieldByte}-octet r||s value
     */
    public static byte[] ecdsaDerToConcat(byte[] der, int fieldByte) {
        // A DER SEQUENCE starts with tag 0x30. Eight octets is the shortest signature with two
        // one-octet INTEGERs: 30 06 02 01 r 02 01 s.
        if(der.length < 8 || der[0] != 0x30)
            throw new IllegalArgumentException("not a DER ECDSA signature"); //$NON-NLS-1$
        int    off = 2;
        // With a short-form length, the first INTEGER starts at offset 2. With a long form such as
        // 0x81, the low seven bits count the extra length octets, so 0x81 moves the start to
        // offset 3.
        if((der[1] & 0x80) != 0)
            off += der[1] & 0x7F;
        if(der[off] != 0x02)
            throw new IllegalArgumentException("not a DER ECDSA signature"); //$NON-NLS-1$
        // An INTEGER length is read as one unsigned octet. BigInteger(1, ...) reads the content as
        // an unsigned magnitude, so the 0x00 octet that DER adds before a high-bit value is
        // ignored.
        int        rLen = der[off + 1] & 0xFF;
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, off + 2, off + 2 + rLen));
        off += 2 + rLen;
        if(der[off] != 0x02)
            throw new IllegalArgumentException("not a DER ECDSA signature"); //$NON-NLS-1$
        int        sLen = der[off + 1] & 0xFF;
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, off + 2, off + 2 + sLen));

        // The output is two fields of fieldByte octets each: 64 octets for P-256 and 132 for
        // P-521.
        byte[] out = new byte[2 * fieldByte];
        fixed(r, out, 0, fieldByte);
        fixed(s, out, fieldByte, fieldByte);
        return out;
    }

    /**
     * Converts a raw {@code r||s} ECDSA value to the ASN.1 DER signature
     * that the JCA verifier expects.
     *
     * @param concat the {@code r||s} value (even length, at most 264 octets)
     * @return the DER signature
     */
    public static byte[] ecdsaConcatToDer(byte[] concat) {
        // Each half becomes one INTEGER. Even-length input splits evenly into r and s, and 264
        // octets allows two halves of up to 132 octets.
        if(concat.length == 0 || (concat.length % 2) != 0 || concat.length > 264)
            throw new IllegalArgumentException("an ECDSA r||s value has an even length up to 264 bytes"); //$NON-NLS-1$
        int    half = concat.length / 2;
        // toByteArray gives minimal two's complement, so it adds a 0x00 octet when the high bit is
        // set. This keeps each DER INTEGER positive, and a 32-octet half can become 33 octets.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(concat, 0, half)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(concat, half, concat.length)).toByteArray();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        body.write(r.length);
        body.write(r, 0, r.length);
        body.write(0x02);
        body.write(s.length);
        body.write(s, 0, s.length);
        byte[]                b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For P-256 with both high bits set, the body is 2+33+2+33 = 70 octets and uses the short
        // form 0x30 0x46. For P-521 the body can reach 2+67+2+67 = 138 octets and is written as
        // 0x30 0x81 0x8A.
        out.write(0x30);
        // Long-form length with one length octet
        if(b.length >= 0x80)
            out.write(0x81);
        out.write(b.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** Write a non-negative {@link BigInteger} to a fixed-width unsigned field. */
    private static void fixed(BigInteger v, byte[] out, int off, int len) {
        // toByteArray adds a leading sign octet when the high bit is set. Taking only the last len
        // octets removes it.
        byte[] b = v.toByteArray();
        int    start = b.length > len ? b.length - len : 0;
        int    n = b.length - start;
        if(n > len)
            throw new IllegalArgumentException("ECDSA value longer than the field"); //$NON-NLS-1$
        // The value is right-aligned in the field. For example, a 31-octet r in a 32-octet field
        // is copied to off+1, and out[off] stays zero as left padding.
        System.arraycopy(b, start, out, off + len - n, n);
    }
}
