package com.branevik.as2core.as4.wss;

import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.xml.ExcC14n;
import com.branevik.as2core.as4.xml.SecureXml;
import com.branevik.as2core.as4.xml.XmlOut;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Outbound WS-Security signing for the AS4 profile: a ds:Signature whose element references
 * are transformed by exclusive canonicalization, the SignedInfo then canonicalized and
 * signed. Attachments are referenced by cid: under the SwA content signature transform,
 * carrying a digest the caller computed.
 */
public final class Signer {

	private Signer() {
	}

	/** One signed item: an Id URI over a DOM element, or a cid: URI with a SwA content digest. */
	public record Target(String uri, Element element, byte[] attachmentDigest) {
		/** A signed element, referenced by its fragment `id`. */
		public static Target element(String id, Element e) {
			return new Target("#" + id, e, null);
		}

		/** A signed attachment body, referenced by `cid` under the SwA content signature transform. */
		public static Target attachment(String cid, byte[] digest) {
			return new Target("cid:" + cid, null, digest);
		}
	}

	/**
	 * Append the ds:Signature to `out`. The KeyInfo reference is written by {@link KeyRef}; this
	 * class owns the canonicalization, digests, and signature arithmetic.
	 */
	public static void writeSignature(XmlOut out, String signatureId, List<Target> targets, Algorithms.SignatureMethod method,
			Algorithms.Digest digest, PrivateKey key, X509Certificate cert, KeyRef.Style style, String tokenId, String keyInfoId,
			String strId) throws IOException {
		// SignedInfo is built as its own fragment and captured verbatim: the bytes written must
		// equal the bytes canonicalized and signed, byte for byte
		String signedInfo = signedInfo(targets, method, digest);
		// The same string is canonicalized here and written raw below, so nothing may change it in
		// between.
		byte[] canonical = canonicalSignedInfo(signedInfo);
		byte[] value;
		try {
			Signature s = Signature.getInstance(method.jca());
			s.initSign(key);
			s.update(canonical);
			value = s.sign();
			// The JCA returns a DER SEQUENCE of r and s, which has to be converted.
			if (method.ecdsa()) {
				// XML DSig carries ECDSA as the concatenated r||s, each field-size bytes
				int field = (((ECKey) cert.getPublicKey()).getParams().getCurve().getField()
						.getFieldSize() + 7) / 8;
				value = Algorithms.ecdsaDerToConcat(value, field);
			}
		} catch (Exception e) {
			throw new IOException("the message cannot be signed with this key and method", e);
		}
		// The namespace declared here matches the wrapper used in canonicalSignedInfo, so the
		// signed bytes and the sent bytes agree.
		out.start("ds:Signature").attr("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#").attr("Id", signatureId);
		out.raw(signedInfo);
		out.element("ds:SignatureValue", Base64.getEncoder().encodeToString(value));
		out.start("ds:KeyInfo").attr("Id", keyInfoId);
		KeyRef.writeReference(out, style, tokenId, cert, strId);
		out.end();
		out.end();
	}

	/** The ds:SignedInfo fragment, hashing each target under exclusive c14n (or the SwA content transform). */
	static String signedInfo(List<Target> targets, Algorithms.SignatureMethod method, Algorithms.Digest digest) throws IOException {
		XmlOut x = new XmlOut();
		x.start("ds:SignedInfo");
		x.start("ds:CanonicalizationMethod").attr("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#").end();
		x.start("ds:SignatureMethod").attr("Algorithm", method.uri()).end();
		for (Target t : targets) {
			byte[] dv;
			String transform;
			// Targets from the factories carry either an element or a digest, never both.
			if (t.element() != null) {
				try {
					// The empty prefix list matches the transform written below, which carries no
					// InclusiveNamespaces.
					dv = MessageDigest.getInstance(digest.alg().jcaName()).digest(ExcC14n.canonicalize(t.element(), List.of()));
				} catch (Exception e) {
					throw new IOException(e);
				}
				transform = "http://www.w3.org/2001/10/xml-exc-c14n#";
			} else {
				// This digest must already have been computed with the algorithm that the
				// DigestMethod below names for every reference.
				dv = t.attachmentDigest();
				transform = "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform";
			}
			x.start("ds:Reference").attr("URI", t.uri());
			x.start("ds:Transforms").start("ds:Transform").attr("Algorithm", transform).end().end();
			x.start("ds:DigestMethod").attr("Algorithm", digest.uri()).end();
			x.element("ds:DigestValue", Base64.getEncoder().encodeToString(dv));
			x.end();
		}
		x.end();
		return x.toString();
	}

	/** Canonicalize SignedInfo as the signer must: with its inherited ds namespace in scope. */
	static byte[] canonicalSignedInfo(String signedInfo) throws IOException {
		// The wrapper lets the ds: prefix resolve when parsing; exclusive c14n then renders it on
		// SignedInfo itself.
		String wrapped = "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo + "</ds:Signature>";
		As4Limits l = As4Limits.defaults();
		Document d = SecureXml.parse(wrapped.getBytes(StandardCharsets.UTF_8), l.maxXmlDepth(), l.maxXmlElements());
		// Nothing may precede the fragment inside the wrapper, not even whitespace, or the first
		// child is not the SignedInfo element.
		Element si = (Element) d.getDocumentElement().getFirstChild();
		return ExcC14n.canonicalize(si, List.of());
	}
}
