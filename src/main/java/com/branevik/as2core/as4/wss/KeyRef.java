package com.branevik.as2core.as4.wss;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.xml.IdIndex;
import com.branevik.as2core.as4.xml.XmlOut;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Element;

/**
 * A reference to the key that secured part of the message, in whichever KeyInfo shape the
 * producer chose: a wsse:KeyIdentifier by subject key identifier, a wsse:Reference to a
 * wsse:BinarySecurityToken, or a ds:X509Data carrying the certificate, issuer/serial or SKI.
 * References are matched against the trusted partner certificates, never treated as the key
 * itself.
 */
public final class KeyRef {

	/** The reference shape to write on the outbound side. */
	public enum Style {
		/** wsse:SecurityTokenReference pointing at an embedded wsse:BinarySecurityToken. */
		BST,
		/** wsse:SecurityTokenReference holding ds:X509Data/ds:X509IssuerSerial. */
		ISSUER_SERIAL
	}

	private final X509Certificate token;

	private final X500Principal issuer;

	private final BigInteger serial;

	private final byte[] ski;

	private KeyRef(X509Certificate token, X500Principal issuer, BigInteger serial, byte[] ski) {
		this.token = token;
		this.issuer = issuer;
		this.serial = serial;
		this.ski = ski;
	}

	/** For diagnostics: are we matching by token, by subject key identifier, or by issuer/serial? */
	public String describe() {
		// Exactly one of token, issuer or ski is set, as the constructor calls below show, so this
		// order picks that one.
		if (token != null) {
			return "token " + token.getSubjectX500Principal().getName();
		}
		if (issuer != null) {
			return "issuer " + issuer.getName() + " serial " + serial;
		}
		return "subject key identifier";
	}

	/** Read the reference out of `keyInfo`, or fail `failure` for a shape this stack does not do. */
	public static KeyRef read(Element keyInfo, IdIndex ids, EbmsError failure) throws As4Exception {
		// A missing KeyInfo fails with the caller's error code, like every other rejection here.
		if (keyInfo == null) {
			throw new As4Exception(failure, "no ds:KeyInfo");
		}
		// KeyInfo may carry an STR and an X509Data together: remember the STR but read the
		// self-contained X509Data in preference to resolving the token
		Element str = null;
		// A ds:X509Data directly under KeyInfo returns at once, even when an STR was seen before
		// it. Among several STRs, the last one seen is kept.
		for (Element c : EbmsReader.children(keyInfo)) {
			if (EbmsReader.is(c, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
					"SecurityTokenReference")) {
				str = c;
			} else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "X509Data")) {
				return x509Data(c, failure);
			}
		}
		if (str == null) {
			throw new As4Exception(failure, "ds:KeyInfo holds no supported key reference");
		}
		// The first supported child of the STR decides the reference; any later children are not
		// read.
		for (Element c : EbmsReader.children(str)) {
			if (EbmsReader.is(c, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
					"Reference")) {
				String uri = c.getAttributeNS(null, "URI");
				// An absent URI reads as "" and is rejected here too, so only same-document
				// fragments resolve.
				if (!uri.startsWith("#")) {
					throw new As4Exception(failure, "a token reference outside the message");
				}
				Element bst = ids.get(uri.substring(1));
				if (bst == null || !EbmsReader.is(bst,
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"BinarySecurityToken")) {
					throw new As4Exception(failure, "the token reference names no wsse:BinarySecurityToken");
				}
				// an unspecified ValueType is accepted; anything else names a token profile this
				// receiver cannot read as a certificate
				String vt = bst.getAttributeNS(null, "ValueType");
				// An absent ValueType reads as "" and is accepted as a plain certificate token.
				if (!vt.isEmpty()
						&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(vt)) {
					throw new As4Exception(failure, "a binary security token that is not an X.509 v3 certificate");
				}
				try {
					// The MIME decoder lets the base64 text carry line breaks.
					byte[] der = Base64.getMimeDecoder().decode(bst.getTextContent().trim());
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(der));
					return new KeyRef(cert, null, null, null);
				} catch (Exception e) {
					throw new As4Exception(failure, "the binary security token is not a certificate", e);
				}
			} else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "X509Data")) {
				return x509Data(c, failure);
			} else if (EbmsReader.is(c,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "KeyIdentifier")) {
				// Only the subject key identifier form is read; thumbprint and other identifier
				// types fail here.
				if (!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier"
						.equals(c.getAttributeNS(null, "ValueType"))) {
					throw new As4Exception(failure, "a key identifier that is not a subject key identifier");
				}
				try {
					return new KeyRef(null, null, null, Base64.getMimeDecoder().decode(c.getTextContent().trim()));
				} catch (IllegalArgumentException e) {
					throw new As4Exception(failure, "a subject key identifier that is not base64", e);
				}
			}
		}
		throw new As4Exception(failure, "the security token reference holds no supported reference");
	}

	/** The reference carried by a ds:X509Data: a certificate, an issuer/serial pair, or an SKI. */
	private static KeyRef x509Data(Element data, EbmsError failure) throws As4Exception {
		for (Element c : EbmsReader.children(data)) {
			if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial")) {
				// If either part is absent, its null makes the constructor throw, and that
				// surfaces below as an unreadable pair.
				String name = null;
				String serial = null;
				for (Element p : EbmsReader.children(c)) {
					if (EbmsReader.is(p, "http://www.w3.org/2000/09/xmldsig#", "X509IssuerName")) {
						name = p.getTextContent().trim();
					} else if (EbmsReader.is(p, "http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber")) {
						serial = p.getTextContent().trim();
					}
				}
				try {
					// X500Principal compares names in canonical form, so spacing or case
					// differences in the issuer name still match in match().
					return new KeyRef(null, new X500Principal(name), new BigInteger(serial), null);
				} catch (RuntimeException e) {
					throw new As4Exception(failure, "an unreadable ds:X509IssuerSerial", e);
				}
			} else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate")) {
				try {
					byte[] der = Base64.getMimeDecoder().decode(c.getTextContent().trim());
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(der));
					return new KeyRef(cert, null, null, null);
				} catch (Exception e) {
					throw new As4Exception(failure, "ds:X509Certificate is not a certificate", e);
				}
			} else if (EbmsReader.is(c, "http://www.w3.org/2000/09/xmldsig#", "X509SKI")) {
				try {
					return new KeyRef(null, null, null, Base64.getMimeDecoder().decode(c.getTextContent().trim()));
				} catch (IllegalArgumentException e) {
					throw new As4Exception(failure, "ds:X509SKI is not base64", e);
				}
			}
		}
		throw new As4Exception(failure, "ds:X509Data holds no supported entry");
	}

	/**
	 * The pinned certificate this reference points at, compared by full certificate, by
	 * issuer plus serial, or by subject key identifier when that is what the producer chose;
	 * null when none matches.
	 */
	public X509Certificate match(List<X509Certificate> pinned) {
		for (X509Certificate c : pinned) {
			// Null entries in the pinned list are skipped, and the first certificate that matches
			// wins.
			if (c == null) {
				continue;
			}
			try {
				if (token != null && Arrays.equals(token.getEncoded(), c.getEncoded())) {
					return c;
				}
				if (issuer != null && issuer.equals(c.getIssuerX500Principal())
						&& serial.equals(c.getSerialNumber())) {
					return c;
				}
				// An SKI matches either the certificate's own extension or the SHA-1 of its key
				// bits, since producers use either.
				if (ski != null && (Arrays.equals(ski, extensionSki(c)) || Arrays.equals(ski, sha1Ski(c)))) {
					return c;
				}
			} catch (Exception ignored) {
				// an unreadable pinned certificate simply does not match
			}
		}
		return null;
	}

	/**
	 * Write `cert` as a wsse:BinarySecurityToken with wsu:Id `wsuId`, DER base64'd under the
	 * X509v3 value type with Base64Binary encoding.
	 */
	public static void writeToken(XmlOut x, String wsuId, X509Certificate cert) {
		try {
			x.start("wsse:BinarySecurityToken")
					.attr("EncodingType",
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")
					.attr("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3")
					.attr("wsu:Id", wsuId)
					.text(Base64.getEncoder().encodeToString(cert.getEncoded())).end();
		} catch (Exception e) {
			// This is unchecked because callers write tokens only for certificates they already
			// hold.
			throw new IllegalArgumentException("the certificate cannot be encoded", e);
		}
	}

	/**
	 * Write a wsse:SecurityTokenReference (wsu:Id `strId`) pointing at the token `tokenId`, or
	 * naming `cert` by issuer and serial -- both the signature KeyInfo and the
	 * xenc:EncryptedKey use this shape.
	 */
	public static void writeReference(XmlOut x, Style style, String tokenId, X509Certificate cert, String strId) {
		x.start("wsse:SecurityTokenReference").attr("wsu:Id", strId);
		// The BST style uses only tokenId and the issuer/serial style uses only cert; the other
		// argument is ignored.
		if (style == Style.BST) {
			x.start("wsse:Reference").attr("URI", "#" + tokenId)
					.attr("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3")
					.end();
		} else {
			x.start("ds:X509Data").start("ds:X509IssuerSerial");
			// The issuer is written in RFC 2253 form, which read() parses back through
			// X500Principal.
			x.element("ds:X509IssuerName", cert.getIssuerX500Principal().getName());
			x.element("ds:X509SerialNumber", cert.getSerialNumber().toString());
			x.end().end();
		}
		x.end();
	}

	/** The subject key identifier carried by the certificate's X.509v3 extension, or null. */
	private static byte[] extensionSki(X509Certificate c) {
		// OID 2.5.29.14 -- an OCTET STRING wrapping the keyIdentifier's own OCTET STRING
		byte[] ext = c.getExtensionValue("2.5.29.14");
		// The value needs at least the outer tag and length plus the inner tag and length.
		if (ext == null || ext.length < 4) {
			return null;
		}
		// A short-form outer length puts the inner OCTET STRING at offset 2, and a long form adds
		// its count of length bytes. For 04 16 04 14 followed by 20 bytes, off = 2, len = 20, and
		// the result is bytes 4 to 23.
		int off = 2;
		if ((ext[1] & 0x80) != 0) {
			off += ext[1] & 0x7f;
		}
		if (ext[off] != 0x04) {
			return null;
		}
		int len = ext[off + 1] & 0xff;
		return Arrays.copyOfRange(ext, off + 2, off + 2 + len);
	}

	/** SHA-1 over the public key bits -- the derived subject key identifier. */
	private static byte[] sha1Ski(X509Certificate c) throws Exception {
		byte[] spki = c.getPublicKey().getEncoded();
		// SubjectPublicKeyInfo SEQUENCE { AlgorithmIdentifier, BIT STRING }
		int[] bitString = findBitString(spki);
		if (bitString == null) {
			return null;
		}
		// The copy skips the BIT STRING's leading unused-bits byte, and its end is start plus
		// length. For RSA-2048, a content length of 271 hashes 270 bytes.
		return MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(spki, bitString[0] + 1, bitString[0] + bitString[1]));
	}

	/** {valueOffset, valueLength} of the SPKI's BIT STRING, or null when it is not found. */
	private static int[] findBitString(byte[] spki) {
		// This steps inside the outer SEQUENCE to its first child, the AlgorithmIdentifier, and
		// then skips that child whole.
		int[] p = header(spki, 0);
		int pos = p[0];
		int[] alg = header(spki, pos);
		pos = alg[0] + alg[1];
		if (spki[pos] != 0x03) {
			return null;
		}
		int[] bs = header(spki, pos);
		return new int[] { bs[0], bs[1] };
	}

	/** {valueOffset, contentLength} of the DER element whose header starts at off. */
	private static int[] header(byte[] b, int off) {
		int lenByte = b[off + 1] & 0xff;
		// Short form: the length is the byte itself.
		if (lenByte < 0x80) {
			return new int[] { off + 2, lenByte };
		}
		// Long form: the low bits count the length bytes, so 82 01 22 gives n = 2, len = 290 and a
		// value offset of off + 4.
		int n = lenByte & 0x7f;
		int len = 0;
		for (int i = 0; i < n; i++) {
			len = (len << 8) | (b[off + 2 + i] & 0xff);
		}
		return new int[] { off + 2 + n, len };
	}
}
