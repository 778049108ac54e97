package com.branevik.as2core.as4.wss;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.xml.IdIndex;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.GcmCipher;
import com.branevik.as2core.crypto.KeyTransport;
import com.branevik.as2core.crypto.KeyTransportAlg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/**
 * XML Encryption for AS4: parse the {@code xenc:EncryptedKey} and
 * {@code xenc:EncryptedData} elements, unwrap the content-encryption key,
 * and decrypt the SwA attachments.
 *
 * <p>The content is AES-GCM, the key is RSA-OAEP transported (mgf1p or
 * the xmlenc11 form) or wrapped under a key agreement, and only whole
 * attachments are encrypted (xenc:EncryptedData of type
 * Attachment-Content-Only with an Attachment-Ciphertext-Transform).
 *
 * <p>The plan is built entirely before anything is unwrapped or
 * decrypted, so a malformed encryption element is rejected before any
 * decryption.
 */
public final class Decryptor {

    private Decryptor() { }

    /**
     * One encrypted content-encryption key: a parsed xenc:EncryptedKey.
     * Exactly one of {@link #transport} and {@link #wrap} is set.
     *
     * @param id          the Id attribute (empty when there is none)
     * @param keyInfo     the recipient key reference (a ds:KeyInfo
     *                    element)
     * @param transport   the RSA key transport, when this is one
     * @param oaepDigest  the OAEP digest
     * @param mgf         the mask-generation function (used by
     *                    xmlenc11#rsa-oaep only)
     * @param cipherValue the wrapped content-encryption key
     * @param dataIds     the ReferenceList DataReference URIs (with the
     *                    leading '#' removed)
     * @param wrap        the key-wrap algorithm, when the key is agreed
     *                    rather than transported
     * @param agreement   the key agreement parameters, when {@code wrap}
     *                    is set
     */
    public record EncKey(String id, Element keyInfo, Algorithms.KeyTransport transport,
                         Algorithms.Digest oaepDigest, Algorithms.Mgf mgf, byte[] cipherValue,
                         List<String> dataIds, Agreement.KeyWrap wrap, Agreement.Params agreement) {
        public EncKey {
            // List.copyOf makes an unmodifiable copy that rejects null elements, so the plan
            // cannot change after validation.
            dataIds = List.copyOf(dataIds);
        }
    }

    /**
     * One encrypted attachment: a parsed xenc:EncryptedData.
     *
     * @param id       the Id attribute (empty when there is none)
     * @param cid      the content-id of the encrypted attachment
     * @param cipher   the content-encryption algorithm
     * @param mimeType the MimeType attribute (may be null)
     * @param keyId    the id of the xenc:EncryptedKey that wraps the
     *                 content key, when referenced explicitly; null means
     *                 the key is found through the key's ReferenceList
     */
    public record EncData(String id, String cid, Algorithms.BlockCipher cipher,
                          String mimeType, String keyId) {
    }

    /**
     * The validated encryption plan for one message: its keys and data,
     * cross-checked so every piece of ciphertext has a key.
     *
     * @param keys the xenc:EncryptedKey entries
     * @param data the xenc:EncryptedData entries (attachments)
     */
    public record Plan(List<EncKey> keys, List<EncData> data) {
        public Plan {
            // Both lists are copied unmodifiable, so lookups after plan() see exactly what was
            // validated.
            keys = List.copyOf(keys);
            data = List.copyOf(data);
        }

        /**
         * Find the encrypted attachment with the given content-id.
         *
         * @param cid the content-id
         * @return the attachment, or null when there is none
         */
        public EncData forCid(String cid) {
            for(EncData d : this.data) {
                // The content-id is compared exactly and case-sensitively. plan() rejects
                // duplicate content-ids, so at most one entry matches.
                if(d.cid().equals(cid))
                    return d;
            }
            return null;
        }

        /**
         * Find the key that wraps the given attachment's content key.
         *
         * @param d the attachment
         * @return the key, or null when there is none
         */
        public EncKey keyFor(EncData d) {
            for(EncKey k : this.keys) {
                // An explicit key reference takes precedence. Only when it is absent is the data
                // Id looked up in each key's ReferenceList. The first matching key wins.
                if(d.keyId() != null ? k.id().equals(d.keyId()) : k.dataIds().contains(d.id()))
                    return k;
            }
            return null;
        }
    }

    /**
     * Parse every encryption element in the security header and validate
     * the structure. Nothing is unwrapped or decrypted. Only attachments
     * may be encrypted.
     *
     * @param security the wsse:Security element
     * @param ids      the Id resolution of the whole document
     * @param limits   the message limits ({@code maxParts})
     * @return the validated plan
     * @throws As4Exception when an element is not supported or the limits
     *                       are exceeded
     */
    public static Plan plan(Element security, IdIndex ids, As4Limits limits) throws As4Exception {
        List<EncKey>  keys = new ArrayList<>();
        List<EncData> data = new ArrayList<>();
        // Only EncryptedKey and EncryptedData children are read. Every other element of the
        // security header is skipped here.
        for(Element c : EbmsReader.children(security)) {
            if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey")) //$NON-NLS-1$ //$NON-NLS-2$
                keys.add(encryptedKey(c));
            else if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "EncryptedData")) { //$NON-NLS-1$ //$NON-NLS-2$
                // The check runs before the add, so at most maxParts EncryptedData elements are
                // parsed.
                if(data.size() >= limits.maxParts())
                    throw fail("too many xenc:EncryptedData elements"); //$NON-NLS-1$
                data.add(encryptedData(c));
            }
        }

        // Each attachment may be encrypted only once
        Map<String, EncData> byCid = new HashMap<>();
        for(EncData d : data) {
            // put returns the previous entry for the same content-id, so a non-null result means
            // the attachment is listed twice.
            if(byCid.put(d.cid(), d) != null)
                throw fail("an attachment is encrypted twice"); //$NON-NLS-1$
        }

        // Every attachment must have a key in this message (the key
        // matching to our certificate happens at decryption time)
        Plan p = new Plan(keys, data);
        for(EncData d : data) {
            // This is checked for every attachment before any key is unwrapped, so a missing key
            // fails the whole message up front.
            if(p.keyFor(d) == null)
                throw fail("an xenc:EncryptedData whose key is not in the message"); //$NON-NLS-1$
        }
        return p;
    }

    /** Parse one xenc:EncryptedKey. */
    private static EncKey encryptedKey(Element k) throws As4Exception {
        String         id = k.getAttributeNS(null, "Id"); //$NON-NLS-1$
        Algorithms.KeyTransport transport = null;
        Agreement.KeyWrap wrap = null;
        Algorithms.Digest     digest = null;
        Algorithms.Mgf        mgf = null;
        Element        keyInfo = null;
        byte[]         value = null;
        List<String>   refs = new ArrayList<>();

        for(Element c : EbmsReader.children(k)) {
            if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod")) { //$NON-NLS-1$ //$NON-NLS-2$
                transport = Algorithms.KeyTransport.of(c.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$
                // A key-wrap algorithm is looked up only when the URI is not an RSA key transport,
                // so at most one of the two is ever set.
                wrap = transport == null ? Agreement.KeyWrap.of(c.getAttributeNS(null, "Algorithm")) : null; //$NON-NLS-1$
                if(transport == null && wrap == null)
                    throw fail("key transport not supported: " + c.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$ //$NON-NLS-2$
                // Only DigestMethod and MGF are accepted under the method. Any other child,
                // including an OAEP label, rejects the key.
                for(Element p : EbmsReader.children(c)) {
                    if(EbmsReader.is(p, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod")) { //$NON-NLS-1$ //$NON-NLS-2$
                        digest = Algorithms.Digest.of(p.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$
                        if(digest == null)
                            throw fail("OAEP digest not supported"); //$NON-NLS-1$
                    }
                    else if(EbmsReader.is(p, "http://www.w3.org/2009/xmlenc11#", "MGF")) { //$NON-NLS-1$ //$NON-NLS-2$
                        mgf = Algorithms.Mgf.of(p.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$
                        // An MGF element is allowed only with xmlenc11#rsa-oaep, because mgf1p
                        // fixes the MGF to MGF1-SHA1. An MGF placed before the EncryptionMethod
                        // sets the transport is rejected as well.
                        if(mgf == null || transport != Algorithms.KeyTransport.RSA_OAEP)
                            throw fail("MGF not supported here"); //$NON-NLS-1$
                    }
                    else if(EbmsReader.is(p, "http://www.w3.org/2001/04/xmlenc#", "OAEPparams")) //$NON-NLS-1$ //$NON-NLS-2$
                        throw fail("OAEP parameters (a label) are not supported"); //$NON-NLS-1$
                    else
                        throw fail("unexpected element in the key transport method"); //$NON-NLS-1$
                }
            }
            else if(EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo")) //$NON-NLS-1$ //$NON-NLS-2$
                keyInfo = c;
            else if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "CipherData")) { //$NON-NLS-1$ //$NON-NLS-2$
                for(Element p : EbmsReader.children(c)) {
                    if(EbmsReader.is(p, "http://www.w3.org/2001/04/xmlenc#", "CipherValue")) { //$NON-NLS-1$ //$NON-NLS-2$
                        try {
                            // The MIME decoder tolerates line breaks inside the base64 text. When
                            // there are several CipherValue elements, the last one wins.
                            value = Base64.getMimeDecoder().decode(p.getTextContent().trim());
                        }
                        catch(IllegalArgumentException e) {
                            throw fail("the encrypted key is not base64"); //$NON-NLS-1$
                        }
                    }
                }
            }
            else if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "ReferenceList")) { //$NON-NLS-1$ //$NON-NLS-2$
                for(Element p : EbmsReader.children(c)) {
                    if(EbmsReader.is(p, "http://www.w3.org/2001/04/xmlenc#", "DataReference")) { //$NON-NLS-1$ //$NON-NLS-2$
                        String uri = p.getAttributeNS(null, "URI"); //$NON-NLS-1$
                        // A same-document reference "#x" is stored as "x" so that it matches a
                        // data Id attribute.
                        refs.add(uri.startsWith("#") ? uri.substring(1) : uri); //$NON-NLS-1$
                    }
                }
            }
        }
        if((transport == null && wrap == null) || keyInfo == null || value == null)
            throw fail("xenc:EncryptedKey needs an encryption method, key info and a cipher value"); //$NON-NLS-1$

        if(wrap != null) {
            // A wrapped key is only usable together with key-agreement parameters read from its
            // KeyInfo. The OAEP digest and MGF do not apply and are not kept.
            Agreement.Params ap = Agreement.read(keyInfo);
            if(ap == null)
                throw fail("a key wrap without a key agreement"); //$NON-NLS-1$
            return new EncKey(id, keyInfo, null, null, null, value, refs, wrap, ap);
        }

        // Without a DigestMethod or MGF element, OAEP uses SHA-1 and
        // MGF1 with SHA-1
        if(digest == null)
            digest = Algorithms.Digest.SHA1;
        if(mgf == null)
            mgf = Algorithms.Mgf.MGF1_SHA1;
        return new EncKey(id, keyInfo, transport, digest, mgf, value, refs, null, null);
    }

    /** Parse one xenc:EncryptedData (an attachment). */
    private static EncData encryptedData(Element d) throws As4Exception {
        String id = d.getAttributeNS(null, "Id"); //$NON-NLS-1$
        // The Type attribute must match exactly. A missing Type gives an empty string and is
        // rejected.
        if(!"http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only" //$NON-NLS-1$
                .equals(d.getAttributeNS(null, "Type"))) //$NON-NLS-1$
            throw fail("only attachments (Attachment-Content-Only) may be encrypted: " //$NON-NLS-1$
                    + d.getAttributeNS(null, "Type")); //$NON-NLS-1$
        Algorithms.BlockCipher cipher = null;
        String       cid = null;
        String       keyId = null;
        for(Element c : EbmsReader.children(d)) {
            if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod")) { //$NON-NLS-1$ //$NON-NLS-2$
                cipher = Algorithms.BlockCipher.of(c.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$
                if(cipher == null)
                    throw fail("content encryption not supported: " //$NON-NLS-1$
                            + c.getAttributeNS(null, "Algorithm")); //$NON-NLS-1$
            }
            else if(EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo")) { //$NON-NLS-1$ //$NON-NLS-2$
                // The key is either referenced (a Reference to the key's
                // Id) or the key's ReferenceList is used
                for(Element token : EbmsReader.children(c)) {
                    if(EbmsReader.is(token,
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
                            "SecurityTokenReference")) { //$NON-NLS-1$
                        for(Element r : EbmsReader.children(token)) {
                            if(EbmsReader.is(r,
                                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
                                    "Reference")) { //$NON-NLS-1$
                                String uri = r.getAttributeNS(null, "URI"); //$NON-NLS-1$
                                // When there are several References, the last one becomes the key
                                // id.
                                keyId = uri.startsWith("#") ? uri.substring(1) : uri; //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
            else if(EbmsReader.is(c, "http://www.w3.org/2001/04/xmlenc#", "CipherData")) { //$NON-NLS-1$ //$NON-NLS-2$
                for(Element cr : EbmsReader.children(c)) {
                    if(EbmsReader.is(cr, "http://www.w3.org/2001/04/xmlenc#", "CipherReference")) { //$NON-NLS-1$ //$NON-NLS-2$
                        String uri = cr.getAttributeNS(null, "URI"); //$NON-NLS-1$
                        // The "cid:" prefix is matched case-insensitively. The rest of the URI is
                        // kept unchanged as the content-id.
                        if(!uri.regionMatches(true, 0, "cid:", 0, 4)) //$NON-NLS-1$
                            throw fail("a cipher reference that is not an attachment"); //$NON-NLS-1$
                        cid = uri.substring(4);
                        // The SwA ciphertext transform is mandatory
                        for(Element t : EbmsReader.children(cr))
                            for(Element tr : EbmsReader.children(t))
                                if(!"http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Ciphertext-Transform" //$NON-NLS-1$
                                        .equals(tr.getAttributeNS(null, "Algorithm"))) //$NON-NLS-1$
                                    throw fail("a cipher reference transform other" //$NON-NLS-1$
                                            + " than Attachment-Ciphertext-Transform"); //$NON-NLS-1$
                    }
                    else
                        // Inline cipher values are not accepted, only
                        // attachments
                        throw fail("only attachments may be encrypted" //$NON-NLS-1$
                                + " (no xenc:CipherValue data)"); //$NON-NLS-1$
                }
            }
        }
        // A missing KeyInfo is allowed here. The key is then found through a ReferenceList, which
        // plan() checks.
        if(cipher == null || cid == null)
            throw fail("xenc:EncryptedData needs an encryption method and a cipher reference"); //$NON-NLS-1$
        return new EncData(id, cid, cipher,
                d.hasAttributeNS(null, "MimeType") ? d.getAttributeNS(null, "MimeType") : null, keyId); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Unwrap a key entry's content-encryption key with our private key: a
     * key wrap is matched to our certificate through the agreement's
     * recipient key reference and unwrapped under the key agreement, while
     * a key transport is matched through its key info and RSA-OAEP
     * decrypted.
     *
     * @param k          the key entry
     * @param ids        the Id resolution
     * @param ours       our certificates
     * @param ourKey     the private key matching one of {@code ours}
     * @param cipher     the content algorithm (the wrapped key must have its
     *                   size)
     * @return the content-encryption key
     * @throws As4Exception when no key is ours or the unwrap fails
     */
    public static SecretKey unwrap(EncKey k, IdIndex ids, List<X509Certificate> ours, PrivateKey ourKey, Algorithms.BlockCipher cipher) throws As4Exception {
        if(k.wrap() != null) {
            // Key wrap: the message is ours when the agreement names one
            // of our certificates
            if(KeyRef.read(k.agreement().recipientKeyInfo(), ids, EbmsError.FAILED_DECRYPTION).match(ours) == null)
                throw fail("the message is encrypted for a key that is not ours"); //$NON-NLS-1$

            // The unwrapped key is expected to have the content algorithm's key size, 16 or 32
            // bytes.
            return Agreement.unwrap(k.agreement(), ourKey, k.wrap(), k.cipherValue(), cipher.keyBytes());
        }

        if(KeyRef.read(k.keyInfo(), ids, EbmsError.FAILED_DECRYPTION).match(ours) == null)
            throw fail("the message is encrypted for a key that is not ours"); //$NON-NLS-1$

        DigestAlg oaep = k.oaepDigest().alg();
        // mgf1p always uses MGF1 with SHA-1, whatever MGF the key entry holds.
        DigestAlg mgf = k.transport() == Algorithms.KeyTransport.RSA_OAEP_MGF1P ? DigestAlg.SHA1 : k.mgf().alg();
        try {
            byte[] cek = KeyTransport.unwrap(KeyTransportAlg.RSA_OAEP, ourKey, k.cipherValue(), oaep, mgf, cipher.keyBytes(), null);
            return new SecretKeySpec(cek, "AES"); //$NON-NLS-1$
        }
        catch(As2Exception e) {
            // The same failure whatever the cause
            throw new As4Exception(EbmsError.FAILED_DECRYPTION, "the content key cannot be unwrapped", e); //$NON-NLS-1$
        }
        catch(RuntimeException e) {
            // Runtime failures map to the same error and text as library failures, so the cause is
            // not distinguished to the sender.
            throw new As4Exception(EbmsError.FAILED_DECRYPTION, "the content key cannot be unwrapped", e); //$NON-NLS-1$
        }
    }

    /**
     * Decrypt an SwA attachment: the stream is {@code IV(12) || ciphertext
     * || tag(16)}. The IV and tag stay in the WSS layer; only the plaintext
     * goes on. A single streaming pass decrypts the ciphertext, holding
     * back the last 16 bytes as the tag, which is verified at the end of
     * the stream; the registered digests see plaintext only.
     *
     * @param ciphertext   the attachment ciphertext
     * @param plaintext    the sink for the attachment plaintext (written
     *                     before the tag is verified)
     * @param contentKey   the content-encryption key
     * @param cipher       the algorithm
     * @param plainDigests the digests over the plaintext
     * @return the plaintext length
     * @throws As4Exception on a short stream, a wrong tag or IV
     */
    public static long decrypt(InputStream ciphertext, OutputStream plaintext, SecretKey contentKey, Algorithms.BlockCipher cipher, List<MessageDigest> plainDigests) throws As4Exception, IOException {
        // readNBytes keeps reading until it has 12 bytes or reaches end of stream. A shorter
        // result means the stream ended inside the IV.
        byte[] iv = ciphertext.readNBytes(Algorithms.BlockCipher.IV_BYTES);
        if(iv.length != Algorithms.BlockCipher.IV_BYTES)
            throw fail("the encrypted attachment is shorter than its IV"); //$NON-NLS-1$

        GcmCipher gcm;
        try {
            gcm = GcmCipher.decryptor(contentKey, iv, Algorithms.BlockCipher.TAG_BYTES, null);
        }
        catch(As2Exception e) {
            throw new As4Exception(EbmsError.FAILED_DECRYPTION, "the content key is not usable", e); //$NON-NLS-1$
        }

        final int tagLen = Algorithms.BlockCipher.TAG_BYTES;
        // This holds one 64 KiB read plus the 16 tag bytes carried between reads, so each read has
        // room for 64 KiB.
        byte[]    buf = new byte[65536 + tagLen];
        // This leaves 64 bytes over the largest update input, which is 65536 bytes.
        byte[]    outBuf = new byte[65536 + 64];
        int       held = 0;
        long      total = 0;
        try {
            while(true) {
                // Each read appends after the bytes already held, which at that point are the
                // carried possible tag.
                int n = ciphertext.read(buf, held, buf.length - held);
                if(n < 0)
                    break;
                held += n;
                // The last 16 bytes seen may be the tag, so nothing is released until more than 16
                // bytes are held.
                if(held <= tagLen)
                    continue;

                // Everything but the trailing 16 bytes is decrypted. For example, a first read of
                // 100 bytes releases 84 bytes and carries 16.
                int produced = gcm.update(buf, 0, held - tagLen, outBuf, 0);
                emit(plaintext, outBuf, produced, plainDigests);
                total += produced;
                // The trailing 16 bytes move to the front of the buffer and become the start of
                // the next round.
                System.arraycopy(buf, held - tagLen, buf, 0, tagLen);
                held = tagLen;
            }
            // After the loop, held is always 16 or less. Anything other than 16 means fewer than
            // 16 bytes followed the IV.
            if(held != tagLen)
                throw fail("the encrypted attachment is shorter than its tag"); //$NON-NLS-1$

            byte[] tag = new byte[tagLen];
            System.arraycopy(buf, 0, tag, 0, tagLen);
            // The tag is verified only here. On failure, plaintext has already been written and
            // digested and must be discarded by the caller.
            gcm.finishDecrypt(tag);
            // The total excludes the IV and tag. For example, a 1000-byte stream yields 1000 - 12
            // - 16 = 972 bytes of plaintext.
            return total;
        }
        catch(As2Exception e) {
            // The generic failure: a wrong key, IV or tag are all one error
            throw new As4Exception(EbmsError.FAILED_DECRYPTION, "the attachment does not decrypt", e); //$NON-NLS-1$
        }
    }

    /**
     * Write and digest the released plaintext.
     *
     * @param plaintext    the sink
     * @param buf          the buffer
     * @param len          the valid length
     * @param plainDigests the digests
     * @throws IOException when the sink fails
     */
    private static void emit(OutputStream plaintext, byte[] buf, int len, List<MessageDigest> plainDigests) throws IOException {
        // An update that releases no bytes writes nothing and leaves the digests untouched.
        if(len <= 0)
            return;

        plaintext.write(buf, 0, len);
        for(MessageDigest d : plainDigests)
            d.update(buf, 0, len);
    }

    /** Shortcut for a decryption failure. */
    private static As4Exception fail(String detail) {
        // Every parse and decrypt failure in this class is reported as FAILED_DECRYPTION.
        return new As4Exception(EbmsError.FAILED_DECRYPTION, detail);
    }
}
