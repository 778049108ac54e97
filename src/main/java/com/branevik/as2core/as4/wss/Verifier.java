/*
 * Checks a WS-Security XML signature in two steps. plan reads only the ds:Signature and turns it
 * into a Plan. That covers its shape, its algorithms checked against the crypto policy, and its
 * parsed references. verify then checks that Plan against the message. The caller goes between the
 * two: it uses Plan.attachmentDigests to learn which digest to compute for each attachment, and
 * passes those digests to verify. Broken structure and failed checks are reported as
 * FAILED_AUTHENTICATION through fail. Algorithms the policy refuses are reported as
 * POLICY_NONCOMPLIANCE instead.
 */
package com.branevik.as2core.as4.wss;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.xml.ExcC14n;
import com.branevik.as2core.as4.xml.IdIndex;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Checks the signature of the message: one ds:Signature in the security header, exclusive C14N,
 * one fixed transform per reference, and a signer that must be one of the partner's pinned
 * certificates. eb:Messaging, the body and the required attachments must each be signed.
 */
public final class Verifier {

    /**
     * The class has only static methods, so it is never instantiated.
     */
    private Verifier() {
    }

    /** A parsed reference, not yet checked against the message. */
    public record Ref(Element element, String uri, Algorithms.Digest digest, byte[] digestValue, List<String> prefixes) {
        public Ref {
            // Copying gives the record an unmodifiable list that later changes by the caller
            // cannot reach; List.copyOf also rejects null elements.
            prefixes = List.copyOf(prefixes);
        }

        public String cid() {
            // reference() rewrites any casing of the scheme to lower-case "cid:", so this test
            // also holds for a message that wrote "CID:". For example, "CID:part1" is stored as
            // "cid:part1", and this returns "part1"; a "#id" reference returns null.
            return uri.startsWith("cid:") ? uri.substring(4) : null;
        }
    }

    /** Everything of the signature that needs no message - its shape and its references. */
    public record Plan(Element signature, Element signedInfo, Algorithms.SignatureMethod method,
                       List<String> c14nPrefixes, List<Ref> references, Element keyInfo, byte[] signatureValue) {
        public Plan {
            c14nPrefixes = List.copyOf(c14nPrefixes);
            references = List.copyOf(references);
        }

        /** The digest methods of the attachment references, by content id. */
        public Map<String, Algorithms.Digest> attachmentDigests() {
            // Keyed by content id without the "cid:" scheme. If two references name the same
            // attachment, the later digest replaces the earlier, and verify rejects such a pair
            // anyway.
            Map<String, Algorithms.Digest> m = new HashMap<>();
            for (Ref r : references) {
                if (r.cid() != null) {
                    m.put(r.cid(), r.digest());
                }
            }
            return m;
        }
    }

    /** A verified signature: whose it is, and which elements a reference named. */
    public record Result(X509Certificate signer, List<Element> references) {
        public Result {
            // Copied like the other records' lists, so the result cannot be changed afterwards.
            references = List.copyOf(references);
        }
    }

    /** Parses and inspects the signature, reads nothing of the message; null if there is none. */
    public static Plan plan(Element security, CryptoPolicy policy, As4Limits limits) throws As4Exception {
        Element sig = null;
        // Only direct children of the security header are searched, and a second ds:Signature
        // fails at once rather than being ignored.
        for (Element c : EbmsReader.children(security)) {
            if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "Signature")) {
                if (sig != null) {
                    throw fail("more than one ds:Signature");
                }
                sig = c;
            }
        }
        if (sig == null) {
            // A header without any signature yields null rather than an error; whether that is
            // acceptable is left to the caller.
            return null;
        }
        Element signedInfo = null;
        Element value = null;
        Element keyInfo = null;
        // Each of the three parts is taken once. A second copy of the same kind falls through to
        // the else branch and fails, as does any other element such as ds:Object.
        for (Element c : EbmsReader.children(sig)) {
            if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo") && signedInfo == null) {
                signedInfo = c;
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue") && value == null) {
                value = c;
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo") && keyInfo == null) {
                keyInfo = c;
            } else {
                throw fail("unexpected element " + EbmsReader.name(c) + " in ds:Signature");
            }
        }
        if (signedInfo == null || value == null || keyInfo == null) {
            throw fail("ds:Signature needs ds:SignedInfo, ds:SignatureValue and ds:KeyInfo");
        }

        // Stays an empty prefix list if ds:SignedInfo has no CanonicalizationMethod; SignedInfo is
        // still canonicalized with exclusive C14N in verify.
        List<String> c14nPrefixes = List.of();
        Algorithms.SignatureMethod method = null;
        List<Ref> refs = new ArrayList<>();
        for (Element c : EbmsReader.children(signedInfo)) {
            if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod")) {
                c14nPrefixes = exclusiveC14n(c);
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod")) {
                // Algorithms.SignatureMethod.of gives null for a URI it does not know, which is
                // then reported with the URI.
                method = Algorithms.SignatureMethod.of(c.getAttributeNS(null, "Algorithm"));
                if (method == null) {
                    throw fail("signature method not supported: " + c.getAttributeNS(null, "Algorithm"));
                }
                // The strength is checked against the receiving policy before any parameters are
                // looked at, so a refused algorithm is always reported as a policy error.
                if (!policy.receives(method.strength())) {
                    throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE,
                            "signature method " + method.uri() + " is not accepted");
                }
                // No HMAC output-length parameter is accepted.
                if (!EbmsReader.children(c).isEmpty()) {
                    throw fail("parameters on the signature method (HMAC output length) are not supported");
                }
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                // The count is checked before adding, so at most maxReferences references pass;
                // with a limit of 10, the eleventh ds:Reference fails.
                if (refs.size() >= limits.maxReferences()) {
                    throw fail("too many ds:Reference elements");
                }
                refs.add(reference(c, policy));
            } else {
                throw fail("unexpected element " + EbmsReader.name(c) + " in ds:SignedInfo");
            }
        }
        if (method == null || refs.isEmpty()) {
            throw fail("ds:SignedInfo needs a signature method and references");
        }

        byte[] sv;
        try {
            // The MIME decoder accepts line breaks inside the base64 text, and trim drops the
            // whitespace around it; malformed input throws IllegalArgumentException.
            sv = Base64.getMimeDecoder().decode(value.getTextContent().trim());
        } catch (IllegalArgumentException e) {
            throw fail("ds:SignatureValue is not base64");
        }
        return new Plan(sig, signedInfo, method, c14nPrefixes, refs, keyInfo, sv);
    }

    /**
     * Used both for the SignedInfo CanonicalizationMethod and for a same-document reference's
     * Transform. It accepts only the exclusive C14N URI and returns the InclusiveNamespaces
     * prefixes, or an empty list if there are none.
     */
    private static List<String> exclusiveC14n(Element method) throws As4Exception {
        if (!"http://www.w3.org/2001/10/xml-exc-c14n#".equals(method.getAttributeNS(null, "Algorithm"))) {
            // Only exclusive C14N without comments is accepted.
            throw fail("canonicalization other than exclusive C14N without comments: "
                    + method.getAttributeNS(null, "Algorithm"));
        }
        List<String> prefixes = List.of();
        for (Element c : EbmsReader.children(method)) {
            if (EbmsReader.is(c, "http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces")) {
                // If there are several InclusiveNamespaces children, the last one wins.
                prefixes = ExcC14n.prefixList(c.getAttributeNS(null, "PrefixList"));
            } else {
                throw fail("unexpected element " + EbmsReader.name(c) + " in a canonicalization method");
            }
        }
        return prefixes;
    }

    private static Ref reference(Element r, CryptoPolicy policy) throws As4Exception {
        // A missing URI attribute becomes null, which fails the next check along with an empty
        // URI.
        String uri = r.hasAttributeNS(null, "URI") ? r.getAttributeNS(null, "URI") : null;
        // A bare "#" does not count as a fragment, because an id needs at least one character.
        boolean fragment = uri != null && uri.startsWith("#") && uri.length() > 1;
        // The scheme is compared without regard to case, so "cid:", "CID:" and "Cid:" are all
        // accepted.
        boolean cid = uri != null && uri.regionMatches(true, 0, "cid:", 0, 4);
        if (!fragment && !cid) {
            throw fail("a reference URI that is neither #id nor cid:");
        }
        if (cid) {
            uri = "cid:" + uri.substring(4);
        }

        Element transforms = null;
        Element dm = null;
        Element dv = null;
        // As in ds:Signature, each child kind is accepted once, and anything else, or a repeat,
        // fails.
        for (Element c : EbmsReader.children(r)) {
            if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "Transforms") && transforms == null) {
                transforms = c;
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod") && dm == null) {
                dm = c;
            } else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "DigestValue") && dv == null) {
                dv = c;
            } else {
                throw fail("unexpected element " + EbmsReader.name(c) + " in ds:Reference");
            }
        }
        if (dm == null || dv == null || transforms == null) {
            throw fail("ds:Reference needs ds:Transforms, ds:DigestMethod and ds:DigestValue");
        }
        Algorithms.Digest digest = Algorithms.Digest.of(dm.getAttributeNS(null, "Algorithm"));
        if (digest == null) {
            throw fail("digest method not supported: " + dm.getAttributeNS(null, "Algorithm"));
        }
        if (!policy.receives(digest.strength())) {
            throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE,
                    "digest method " + digest.uri() + " is not accepted");
        }
        // Exactly one ds:Transform is allowed. That rules out chains such as enveloped-signature
        // plus C14N, so what is digested is just the canonical element or the attachment digest.
        List<Element> ts = EbmsReader.children(transforms);
        if (ts.size() != 1 || !EbmsReader.is(ts.get(0), "http://www.w3.org/2000/09/xmldsig#", "Transform")) {
            throw fail("a reference must have exactly one transform");
        }
        String alg = ts.get(0).getAttributeNS(null, "Algorithm");
        List<String> prefixes = List.of();
        // An element reference must use exclusive C14N with its own prefixes. An attachment
        // reference keeps an empty prefix list, because its digest is computed outside this class.
        if (fragment) {
            if (!"http://www.w3.org/2001/10/xml-exc-c14n#".equals(alg)) {
                throw fail("a same-document reference must use exclusive C14N: " + alg);
            }
            prefixes = exclusiveC14n(ts.get(0));
        } else {
            if (!"http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform"
                    .equals(alg)) {
                throw fail("an attachment reference must use the Attachment-Content-Signature-Transform: " + alg);
            }
            if (!EbmsReader.children(ts.get(0)).isEmpty()) {
                throw fail("unexpected content in the attachment transform");
            }
        }
        byte[] value;
        try {
            // The value is decoded the same way as ds:SignatureValue; its length is not checked
            // here, and a wrong length simply fails the digest comparison in verify.
            value = Base64.getMimeDecoder().decode(dv.getTextContent().trim());
        } catch (IllegalArgumentException e) {
            throw fail("ds:DigestValue is not base64");
        }
        return new Ref(r, uri, digest, value, prefixes);
    }

    /**
     * Checks a planned signature against the message: the SignedInfo value with the signer's key,
     * and each reference's digest - an element's from its canonical form, an attachment's from the
     * given digests. The references must sign eb:Messaging, the body and every required attachment.
     * The signer key must be one of the partner's pinned certificates.
     */
    public static Result verify(Plan plan, IdIndex ids, Element messaging, Element body,
                                Element security,
                                Map<String, byte[]> attachmentDigests, Set<String> requiredCids,
                                List<X509Certificate> pinned) throws As4Exception {
        // KeyRef.read resolves ds:KeyInfo, using ids for references inside the document, and match
        // picks the certificate from pinned; null means none of the partner's certificates
        // matched.
        X509Certificate signer = KeyRef.read(plan.keyInfo(), ids, EbmsError.FAILED_AUTHENTICATION).match(pinned);
        if (signer == null) {
            throw fail("the signing certificate is not one of the partner's");
        }

        // The SignedInfo signature is checked before any reference is digested. Only after the
        // signature holds are the digest values it contains compared with the message.
        try {
            Signature s = Signature.getInstance(plan.method().jca());
            s.initVerify(signer.getPublicKey());
            // SignedInfo is canonicalized with the prefixes from its CanonicalizationMethod, not
            // with any reference's prefixes.
            s.update(ExcC14n.canonicalize(plan.signedInfo(), plan.c14nPrefixes()));
            byte[] value = plan.signatureValue();
            // XML signatures carry ECDSA values as r and s joined together, while the JCA verifier
            // expects DER. So the value is converted, but only after checking the key really is an
            // EC key.
            if (plan.method().ecdsa()) {
                if (!(signer.getPublicKey() instanceof ECKey)) {
                    throw fail("an ECDSA signature with a key that is not EC");
                }
                value = Algorithms.ecdsaConcatToDer(value);
            }
            if (!s.verify(value)) {
                throw fail("the signature value does not verify");
            }
        } catch (As4Exception e) {
            // Rethrown as is so its detail text survives. Other exceptions, such as an unknown JCA
            // algorithm, an invalid key or a malformed signature, become one generic
            // authentication failure.
            throw e;
        } catch (Exception e) {
            throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, "the signature cannot be checked", e);
        }

        // These flags and the set record what the references cover, so duplicates can be refused
        // and required coverage checked after the loop.
        boolean messagingCovered = false;
        boolean bodyCovered = false;
        Set<String> cids = new HashSet<>();
        List<Element> refElements = new ArrayList<>();
        for (Ref r : plan.references()) {
            byte[] actual;
            if (r.cid() != null) {
                // Set.add returns false for a content id already seen, so one attachment cannot be
                // referenced twice.
                if (!cids.add(r.cid())) {
                    throw fail("an attachment is referenced twice");
                }
                // Looked up by content id without "cid:". A reference "cid:part1" reads the entry
                // "part1", which the caller computed with the digest named in
                // Plan.attachmentDigests.
                actual = attachmentDigests.get(r.cid());
                if (actual == null) {
                    throw fail("a reference to an attachment the message does not carry");
                }
            } else {
                // substring(1) drops the leading "#"; the id lookup is only as good as the index
                // the caller built.
                Element target = ids.get(r.uri().substring(1));
                if (target == null) {
                    throw fail("a reference to an id that does not exist");
                }
                // The comparison is by identity, so messaging and body must be the very nodes that
                // ids indexes. An equal copy of them elsewhere counts as some other element.
                if (target == messaging) {
                    if (messagingCovered) {
                        throw fail("eb:Messaging is referenced twice");
                    }
                    messagingCovered = true;
                } else if (target == body) {
                    if (bodyCovered) {
                        throw fail("the Body is referenced twice");
                    }
                    bodyCovered = true;
                } else if (target.getParentNode() != security) {
                    // Element references are confined: the messaging header, the body, and the
                    // direct children of the security header.
                    throw fail("a reference to an element that is neither eb:Messaging, the Body nor in the security header");
                }
                try {
                    // The digest is of the exclusive C14N form of the target, using the prefixes
                    // from the reference's own transform.
                    MessageDigest md = MessageDigest.getInstance(r.digest().alg().jcaName());
                    actual = md.digest(ExcC14n.canonicalize(target, r.prefixes()));
                } catch (Exception e) {
                    throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, "a reference cannot be digested", e);
                }
            }
            // MessageDigest.isEqual compares the two arrays without stopping at the first
            // differing byte. Arrays of different lengths are simply unequal.
            if (!MessageDigest.isEqual(actual, r.digestValue())) {
                throw fail("the digest of " + (r.cid() != null ? "an attachment" : "a signed element")
                        + " does not match");
            }
            // The ds:Reference elements are kept in the order SignedInfo lists them, and only
            // after their digest matched.
            refElements.add(r.element());
        }
        if (!messagingCovered) {
            throw fail("eb:Messaging is not signed");
        }
        if (!bodyCovered) {
            throw fail("the Body is not signed");
        }
        // Every required attachment must be signed. Other signed attachments are allowed too, as
        // long as the message carries them.
        for (String cid : requiredCids) {
            if (!cids.contains(cid)) {
                throw fail("an attachment is not signed");
            }
        }
        return new Result(signer, refElements);
    }

    /**
     * The exception is returned, not thrown, so that callers write throw fail(...) and the
     * compiler sees that the branch ends there.
     */
    private static As4Exception fail(String detail) {
        return new As4Exception(EbmsError.FAILED_AUTHENTICATION, detail);
    }
}
