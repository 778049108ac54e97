/*
 * Performs XML Encryption key agreement with X25519 or ECDH-ES and derives an AES key wrapping key
 * from the shared secret with HKDF. On receipt, read parses and checks an AgreementMethod into
 * Params. unwrap then takes the originator key, PRF, salt and info from those Params, combines
 * them with our private key and recovers the content key, so read has to run first. On sending,
 * write makes an ephemeral key pair that matches the recipient's key, wraps the content key and
 * emits the matching EncryptionMethod and KeyInfo elements. Both directions share shared and hkdf,
 * and wipe zeroes the secret and the key wrapping key in finally blocks.
 */
package com.branevik.as2core.as4.wss;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.xml.XmlOut;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/**
 * Key agreement for an XML Encryption header. The partner's agreement method arrives as
 * {@link Params}; {@link #unwrap} does the agreement and hands back the content key, and
 * {@link #write} does the same for the partner when we are the encryptor. Both ends derive the
 * key wrapping key with HKDF.
 */
public final class Agreement {

    /**
     * Holds only static members and is never instantiated.
     */
    private Agreement() {}

    public static final String HKDF = "http://www.w3.org/2021/04/xmldsig-more#hkdf";

    public static final String DSIG_MORE = "http://www.w3.org/2021/04/xmldsig-more#";
    public static final String DSIG11 = "http://www.w3.org/2009/xmldsig11#";

    /**
     * One shared generator supplies the random HKDF salt for each write call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The supported agreement methods: X25519 and ECDH-ES. */
    public enum Method {
        /**
         * Each constant pairs the XML Encryption algorithm URI with the JCA name that shared
         * passes to KeyAgreement.
         */
        X25519("http://www.w3.org/2021/04/xmldsig-more#x25519", "XDH"),
        ECDH_ES("http://www.w3.org/2009/xmlenc11#ECDH-ES", "ECDH");

        private final String uri;
        private final String jca;

        Method(String uri, String jca) {
            this.uri = uri;
            this.jca = jca;
        }

        public String uri() {
            return uri;
        }

        /**
         * Exact string match on the URI; an unknown or null URI gives null, which read turns into
         * an error.
         */
        public static Method of(String uri) {
            for (Method m : values()) {
                if (m.uri.equals(uri)) {
                    return m;
                }
            }
            return null;
        }

        /**
         * Picks the method from a certificate key's algorithm name: "XDH" or "X25519" gives
         * X25519, "EC" gives ECDH_ES, and anything else gives null so that write can reject the
         * certificate.
         */
        public static Method forKey(PublicKey k) {
            String a = k.getAlgorithm();
            if (a.equals("XDH") || a.equals("X25519")) {
                return X25519;
            }
            if (a.equals("EC")) {
                return ECDH_ES;
            }
            return null;
        }
    }

    /** The HKDF pseudo-random functions we accept. */
    public enum Prf {
        /**
         * The jca name selects the HMAC in hkdf, and that MAC's length (32, 48 or 64 bytes)
         * becomes HKDF's hash length.
         */
        HMAC_SHA256("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HmacSHA256"),
        HMAC_SHA384("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HmacSHA384"),
        HMAC_SHA512("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HmacSHA512");

        private final String uri;
        private final String jca;

        Prf(String uri, String jca) {
            this.uri = uri;
            this.jca = jca;
        }

        public String uri() {
            return uri;
        }

        public static Prf of(String uri) {
            for (Prf p : values()) {
                if (p.uri.equals(uri)) {
                    return p;
                }
            }
            return null;
        }
    }

    /** The AES key wraps, by the key size they expect. */
    public enum KeyWrap {
        /**
         * keyBytes is the key wrapping key size passed to hkdf and also the value written out as
         * KeyLength.
         */
        AES128("http://www.w3.org/2001/04/xmlenc#kw-aes128", 16),
        AES192("http://www.w3.org/2001/04/xmlenc#kw-aes192", 24),
        AES256("http://www.w3.org/2001/04/xmlenc#kw-aes256", 32);

        private final String uri;
        private final int keyBytes;

        KeyWrap(String uri, int keyBytes) {
            this.uri = uri;
            this.keyBytes = keyBytes;
        }

        public String uri() {
            return uri;
        }

        public int keyBytes() {
            return keyBytes;
        }

        public static KeyWrap of(String uri) {
            for (KeyWrap k : values()) {
                if (k.uri.equals(uri)) {
                    return k;
                }
            }
            return null;
        }

        /**
         * Chooses the wrap whose key size equals the content key length, so a 32-byte CEK gets
         * AES256 and a 16-byte one gets AES128; any other length falls back to AES128.
         */
        public static KeyWrap forBytes(int n) {
            for (KeyWrap k : values()) {
                if (k.keyBytes == n) {
                    return k;
                }
            }
            return AES128;
        }
    }

    /** Everything an AgreementMethod wants us to do, checked before any key is touched. */
    public record Params(Method method, Prf prf, byte[] salt, byte[] info, int keyLength,
            PublicKey originator, Element recipientKeyInfo) {}

    /**
     * Read the agreement method out of a {@code KeyInfo}. Null when it holds no agreement method.
     */
    public static Params read(Element keyInfo) throws As4Exception {
        // Only one AgreementMethod may appear among the KeyInfo's direct children; a second one
        // fails rather than either one being picked.
        Element am = null;
        for (Element c : EbmsReader.children(keyInfo)) {
            if (EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "AgreementMethod")) {
                if (am != null) {
                    throw fail("two agreement methods");
                }
                am = c;
            }
        }
        if (am == null) {
            return null;
        }

        // The algorithm is resolved first because the originator key below is parsed with the key
        // type it names.
        Method method = Method.of(am.getAttributeNS(null, "Algorithm"));
        if (method == null) {
            throw fail("key agreement not supported: " + am.getAttributeNS(null, "Algorithm"));
        }

        // Defaults: salt stays null until HKDFParams supplies one, info is empty, and a length of
        // -1 marks that no KeyLength was given, since unwrap checks only a positive length.
        Prf prf = null;
        byte[] salt = null;
        byte[] info = new byte[0];
        int length = -1;
        PublicKey originator = null;
        Element recipient = null;
        // kdf records that a KeyDerivationMethod was seen at all, because HKDFParams and its
        // children may be absent.
        boolean kdf = false;
        for (Element c : EbmsReader.children(am)) {
            if (EbmsReader.is(c, "http://www.w3.org/2009/xmlenc11#", "KeyDerivationMethod")) {
                if (!HKDF.equals(c.getAttributeNS(null, "Algorithm"))) {
                    throw fail("key derivation not supported: "
                            + c.getAttributeNS(null, "Algorithm"));
                }
                kdf = true;
                // Every child of the KeyDerivationMethod must be HKDFParams; several are allowed,
                // and later values overwrite earlier ones.
                for (Element hp : EbmsReader.children(c)) {
                    if (!EbmsReader.is(hp, DSIG_MORE, "HKDFParams")) {
                        throw fail("unexpected element in the key derivation method");
                    }
                    for (Element p : EbmsReader.children(hp)) {
                        if (EbmsReader.is(p, DSIG_MORE, "PRF")) {
                            prf = Prf.of(p.getAttributeNS(null, "Algorithm"));
                            if (prf == null) {
                                throw fail("HKDF PRF not supported: "
                                        + p.getAttributeNS(null, "Algorithm"));
                            }
                        } else if (EbmsReader.is(p, DSIG_MORE, "Salt")) {
                            salt = b64(p);
                        } else if (EbmsReader.is(p, DSIG_MORE, "Info")) {
                            info = b64(p);
                        } else if (EbmsReader.is(p, DSIG_MORE, "KeyLength")) {
                            try {
                                // The text is trimmed, so " 32 " reads as 32; no range is checked
                                // here, and unwrap compares the value with the wrap.
                                length = Integer.parseInt(p.getTextContent().trim());
                            } catch (NumberFormatException e) {
                                throw fail("an HKDF key length that is not a number");
                            }
                        } else {
                            throw fail("unexpected HKDF parameter " + p.getLocalName());
                        }
                    }
                }
            } else if (EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "OriginatorKeyInfo")) {
                // A DEREncodedKeyValue holds an X.509 SubjectPublicKeyInfo, and a KeyValue is read
                // only for ECDH_ES; when several keys appear, the last one read is kept, and
                // unknown children are ignored here.
                for (Element k : EbmsReader.children(c)) {
                    if (EbmsReader.is(k, DSIG11, "DEREncodedKeyValue")) {
                        originator = publicKey(method, b64(k));
                    } else if (EbmsReader.is(k, "http://www.w3.org/2000/09/xmldsig#", "KeyValue")) {
                        for (Element v : EbmsReader.children(k)) {
                            if (EbmsReader.is(v, DSIG11, "ECKeyValue") && method == Method.ECDH_ES) {
                                originator = ecKeyValue(v);
                            }
                        }
                    }
                }
            } else if (EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "RecipientKeyInfo")) {
                // The recipient element is kept unparsed for the caller to match against its own
                // keys.
                recipient = c;
            } else if (EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "KA-Nonce")) {
                throw fail("a key agreement nonce is not supported");
            } else {
                throw fail("unexpected element in the agreement method");
            }
        }
        // The order of children is free, but all four must have been seen once the loop ends; for
        // example, HKDF with no PRF element still fails here.
        if (!kdf || prf == null || originator == null || recipient == null) {
            throw fail("the agreement method needs HKDF with a PRF, the originator's key "
                    + "and the recipient");
        }
        // An absent salt becomes empty, which hkdf then treats as no salt.
        if (salt == null) {
            salt = new byte[0];
        }
        return new Params(method, prf, salt, info, length, originator, recipient);
    }

    /**
     * Derive the key wrapping key and unwrap the content key. HKDF turns the shared secret into a
     * {@code wrap} sized key, which then unwraps the CEK itself.
     */
    public static SecretKey unwrap(Params p, PrivateKey ours, KeyWrap wrap, byte[] wrapped,
            int cekBytes) throws As4Exception {
        // A stated key length must be the one the wrap uses.
        if (p.keyLength() > 0 && p.keyLength() != wrap.keyBytes()
                && p.keyLength() != wrap.keyBytes() * 8) {
            // For AES256 a stated length of 32 (bytes) or 256 (bits) passes, while 16 or 128 ends
            // here.
            throw fail("the HKDF key length does not match the key wrap");
        }
        // Both buffers start null so that the finally block can wipe whatever was created before a
        // failure.
        byte[] shared = null;
        byte[] kek = null;
        try {
            // shared first checks that our key fits the method and, for ECDH-ES, that both keys
            // lie on one curve.
            shared = shared(p.method(), ours, p.originator());
            // HKDF yields exactly the wrap's key size, such as 32 bytes for kw-aes256, whatever
            // KeyLength was stated.
            kek = hkdf(p.prf(), p.salt(), shared, p.info(), wrap.keyBytes());
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
            // AES key unwrap checks the integrity value inside the wrapped data, so a wrong key
            // wrapping key fails here instead of yielding a wrong content key.
            SecretKey cek = (SecretKey) c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
            // cekBytes is the length the caller expects for its content cipher, such as 16 for
            // AES-128, so a key that unwraps correctly but has another size is still refused.
            if (cek.getEncoded().length != cekBytes) {
                throw fail("the content key has the wrong length");
            }
            return cek;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new As4Exception(EbmsError.FAILED_DECRYPTION,
                    "the content key cannot be unwrapped", e);
        } finally {
            // Runs on success and on failure alike, so neither the shared secret nor the key
            // wrapping key stays in these arrays.
            wipe(shared);
            wipe(kek);
        }
    }

    /**
     * Wrap {@code cek} for {@code recipient}, writing the {@code EncryptionMethod} and
     * {@code KeyInfo} with its {@code AgreementMethod} into the open {@code EncryptedKey}, and
     * return the wrapped key. Fails for a certificate that is neither an X25519 nor an EC key.
     * The ephemeral side of the agreement is ours.
     */
    public static byte[] write(XmlOut x, SecretKey cek, X509Certificate recipient,
            KeyRef.Style style, String tokenId, String strId) throws IOException {
        PublicKey theirs = recipient.getPublicKey();
        Method method = Method.forKey(theirs);
        if (method == null) {
            throw new IOException("the partner's encryption certificate is not an X25519 "
                    + "or EC key");
        }
        // The wrap follows the CEK size; for a 16-byte key, kw-aes128 is chosen and a 16-byte key
        // wrapping key is derived.
        KeyWrap wrap = KeyWrap.forBytes(cek.getEncoded().length);
        // 16 random bytes become the HKDF salt, and they are sent in the Salt element so the
        // recipient derives the same key wrapping key.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        KeyPair eph;
        byte[] wrapped;
        byte[] shared = null;
        byte[] kek = null;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(
                    method == Method.X25519 ? "XDH" : "EC");
            if (method == Method.X25519) {
                g.initialize(NamedParameterSpec.X25519);
            } else {
                // The ephemeral EC key is generated with the recipient key's own curve parameters,
                // which keeps it on the curve that shared checks on the receiving side.
                g.initialize(((ECPublicKey) theirs).getParams());
            }
            eph = g.generateKeyPair();
            shared = shared(method, eph.getPrivate(), theirs);
            // The PRF is fixed to HMAC-SHA256 and no Info is sent, which matches the PRF written
            // below and read's empty Info default.
            kek = hkdf(Prf.HMAC_SHA256, salt, shared, new byte[0], wrap.keyBytes());
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
            wrapped = c.wrap(cek);
        } catch (GeneralSecurityException | As4Exception e) {
            throw new IOException("the content key cannot be wrapped for the partner's "
                    + "certificate", e);
        } finally {
            wipe(shared);
            wipe(kek);
        }

        // EncryptionMethod is closed at once, while KeyInfo stays open to the end of the method.
        x.start("xenc:EncryptionMethod").attr("Algorithm", wrap.uri()).end();
        x.start("ds:KeyInfo");
        x.start("xenc:AgreementMethod").attr("Algorithm", method.uri());
        x.start("xenc11:KeyDerivationMethod").attr("Algorithm", HKDF);
        x.start("rfc9231:HKDFParams").attr("xmlns:rfc9231", DSIG_MORE);
        x.start("rfc9231:PRF").attr("Algorithm", Prf.HMAC_SHA256.uri()).end();
        x.element("rfc9231:Salt", Base64.getEncoder().encodeToString(salt));
        x.element("rfc9231:KeyLength", Integer.toString(wrap.keyBytes()));
        // Closes HKDFParams, then KeyDerivationMethod.
        x.end().end();
        x.start("xenc:OriginatorKeyInfo");
        if (method == Method.X25519) {
            // The X25519 ephemeral public key goes out as its X.509 DER encoding, which read
            // parses back with an XDH KeyFactory.
            x.start("dsig11:DEREncodedKeyValue").attr("xmlns:dsig11", DSIG11)
                    .text(Base64.getEncoder().encodeToString(eph.getPublic().getEncoded())).end();
        } else {
            ECPublicKey ek = (ECPublicKey) eph.getPublic();
            // Each coordinate takes the field size rounded up to whole bytes: 256 bits gives 32
            // and 521 bits gives 66, so the point is 65 or 133 bytes.
            int size = (ek.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            byte[] point = new byte[1 + 2 * size];
            point[0] = 0x04; // the uncompressed form
            fixed(ek.getW().getAffineX(), point, 1, size);
            fixed(ek.getW().getAffineY(), point, 1 + size, size);
            x.start("ds:KeyValue").start("dsig11:ECKeyValue")
                    .attr("xmlns:dsig11", DSIG11);
            // The curve is named by its field size through curveOid, so the OID agrees with the
            // one curveName maps back when the message is read.
            x.start("dsig11:NamedCurve").attr("URI", "urn:oid:"
                    + curveOid(ek.getParams().getCurve().getField().getFieldSize())).end();
            x.element("dsig11:PublicKey", Base64.getEncoder().encodeToString(point));
            x.end().end();
        }
        // Closes OriginatorKeyInfo.
        x.end();
        x.start("xenc:RecipientKeyInfo");
        KeyRef.writeReference(x, style, tokenId, recipient, strId);
        x.end();
        // This line closes AgreementMethod and the next closes KeyInfo; the EncryptedKey itself is
        // left open for the caller.
        x.end();
        x.end();
        return wrapped;
    }

    /** The raw shared secret of our private key and their public key. */
    static byte[] shared(Method method, PrivateKey ours, PublicKey theirs)
            throws GeneralSecurityException, As4Exception {
        // Our key must fit the method before it reaches KeyAgreement, so a mismatched decryption
        // key gives a named error rather than a provider exception.
        if (method == Method.X25519
                && !ours.getAlgorithm().equals("XDH") && !ours.getAlgorithm().equals("X25519")) {
            throw fail("our decryption key is not an X25519 key");
        }
        if (method == Method.ECDH_ES && !ours.getAlgorithm().equals("EC")) {
            throw fail("our decryption key is not an EC key");
        }
        // The sender chose this curve, so the two keys have to sit on one.
        if (method == Method.ECDH_ES && !((ECPrivateKey) ours).getParams().getCurve()
                .equals(((ECPublicKey) theirs).getParams().getCurve())) {
            throw fail("the originator's key is on another curve");
        }
        // Single-phase agreement: init with our private key, then one doPhase with their key
        // marked as the last phase, then the raw secret.
        KeyAgreement ka = KeyAgreement.getInstance(method.jca);
        ka.init(ours);
        ka.doPhase(theirs, true);
        byte[] s = ka.generateSecret();
        // Reject an all-zero secret.
        boolean zero = true;
        for (byte b : s) {
            zero &= b == 0;
        }
        if (zero) {
            throw fail("the key agreement gave no secret");
        }
        return s;
    }

    /**
     * RFC 5869 extract and expand.
     */
    public static byte[] hkdf(Prf prf, byte[] salt, byte[] ikm, byte[] info, int length)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(prf.jca);
        int hashLen = mac.getMacLength();
        // Bound from RFC 5869 of at most 255 blocks, which is 8160 bytes for HMAC-SHA256; it also
        // keeps the counter byte below from going past 255.
        if (length <= 0 || length > 255 * hashLen) {
            throw new GeneralSecurityException("HKDF length out of range: " + length);
        }
        // Extract step: the salt is the HMAC key over the input keying material, and a null or
        // empty salt is replaced by hashLen zero bytes.
        mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[hashLen] : salt,
                prf.jca));
        byte[] prk = mac.doFinal(ikm);
        // Expand step, keyed with the pseudo-random key from the extract step.
        mac.init(new SecretKeySpec(prk, prf.jca));
        byte[] out = new byte[length];
        byte[] t = new byte[0];
        int done = 0;
        // Each block T(i) is the HMAC of T(i-1), info and the counter i; for 32 bytes with
        // HMAC-SHA512, one 64-byte block is made and its first 32 bytes are kept.
        for (int i = 1; done < length; i++) {
            mac.update(t);
            mac.update(info == null ? new byte[0] : info);
            mac.update((byte) i);
            t = mac.doFinal();
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, out, done, n);
            done += n;
        }
        // The pseudo-random key does not outlive the call.
        wipe(prk);
        return out;
    }

    private static PublicKey publicKey(Method method, byte[] der) throws As4Exception {
        // The DER bytes are parsed with the key type the method names, and a failure becomes a
        // decryption error.
        try {
            return KeyFactory.getInstance(method == Method.X25519 ? "XDH" : "EC")
                    .generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new As4Exception(EbmsError.FAILED_DECRYPTION,
                    "the originator's key cannot be read", e);
        }
    }

    /**
     * Maps field sizes 384 and 521 to the OIDs that curveName knows as secp384r1 and secp521r1;
     * any other size gets the secp256r1 OID.
     */
    static String curveOid(int fieldBits) {
        return switch (fieldBits) {
            case 384 -> "1.3.132.0.34";
            case 521 -> "1.3.132.0.35";
            default -> "1.2.840.10045.3.1.7";
        };
    }

    /**
     * Only these three curves are accepted for an ECKeyValue; any other OID gives null, which
     * ecKeyValue rejects.
     */
    private static String curveName(String oid) {
        return switch (oid) {
            case "1.2.840.10045.3.1.7" -> "secp256r1";
            case "1.3.132.0.34" -> "secp384r1";
            case "1.3.132.0.35" -> "secp521r1";
            default -> null;
        };
    }

    private static PublicKey ecKeyValue(Element v) throws As4Exception {
        String name = null;
        byte[] point = null;
        for (Element c : EbmsReader.children(v)) {
            if (EbmsReader.is(c, DSIG11, "NamedCurve")) {
                String uri = c.getAttributeNS(null, "URI");
                // Strips the 8-character "urn:oid:" prefix so that both the URN form and a bare
                // OID resolve.
                name = curveName(uri.startsWith("urn:oid:") ? uri.substring(8) : uri);
            } else if (EbmsReader.is(c, DSIG11, "PublicKey")) {
                point = b64(c);
            }
        }
        if (name == null || point == null) {
            throw fail("an EC key value needs a supported named curve and a public key");
        }
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(name));
            ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
            // The point must be uncompressed: for secp384r1, size is 48 and the point is 97 bytes
            // beginning with 0x04.
            int size = (spec.getCurve().getField().getFieldSize() + 7) / 8;
            if (point.length != 1 + 2 * size || point[0] != 0x04) {
                throw fail("the EC public key is not an uncompressed point");
            }
            // Sign flag 1 makes both coordinates nonnegative, so only the upper bound against p
            // needs checking.
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length));
            BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
            BigInteger a = spec.getCurve().getA();
            BigInteger b = spec.getCurve().getB();
            // Only points that are on the curve are accepted.
            if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0
                    || !y.multiply(y).subtract(x.pow(3).add(a.multiply(x)).add(b)).mod(p)
                            .equals(BigInteger.ZERO)) {
                throw fail("the EC public key is not on its curve");
            }
            return KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
        } catch (GeneralSecurityException e) {
            throw new As4Exception(EbmsError.FAILED_DECRYPTION,
                    "the originator's key cannot be read", e);
        }
    }

    /**
     * Writes v big-endian into exactly size bytes at off, right-aligned. A leading sign byte from
     * toByteArray, such as a 33rd byte for a 32-byte value whose top bit is set, is dropped
     * through skip, and a 31-byte array is placed one byte in.
     */
    private static void fixed(BigInteger v, byte[] out, int off, int size) {
        byte[] b = v.toByteArray();
        int skip = b.length > size ? b.length - size : 0;
        int n = b.length - skip;
        System.arraycopy(b, skip, out, off + size - n, n);
    }

    /**
     * The MIME decoder tolerates line breaks in the element text, and malformed input becomes a
     * FAILED_DECRYPTION error.
     */
    private static byte[] b64(Element e) throws As4Exception {
        try {
            return Base64.getMimeDecoder().decode(e.getTextContent().trim());
        } catch (IllegalArgumentException x) {
            throw fail("a value that is not base64");
        }
    }

    /** Zero key material; the JCA objects may hold copies of their own. */
    static void wipe(byte[] b) {
        // Null is allowed because callers wipe buffers that may not have been created before a
        // failure.
        if (b != null) {
            Arrays.fill(b, (byte) 0);
        }
    }

    /**
     * Builds the exception without throwing it, so callers write throw fail(...).
     */
    private static As4Exception fail(String detail) {
        return new As4Exception(EbmsError.FAILED_DECRYPTION, detail);
    }
}
