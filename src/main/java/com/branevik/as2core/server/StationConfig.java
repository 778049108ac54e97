/*
 * Describes one of our AS2 identities and checks, on demand, that it can be used. The compact
 * constructor only normalises the key list and the sign options. validate() is called separately
 * because it throws the checked As2Exception; it checks the AS2 name and proves the receipt key
 * and certificate are a matching pair by signing a one-byte probe and verifying it.
 */
package com.branevik.as2core.server;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.DigestAlg;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One of our own AS2 identities: the keys partners encrypt for, and the key receipts are signed with
 * (none: receipts go out unsigned).
 */
public record StationConfig(String id, String as2Id, List<DecryptionKey> decryptionKeys, PrivateKey mdnSignKey,
		X509Certificate mdnSignCert, SignOptions mdnSignOptions, String reportingUa, String messageIdDomain) {

	public StationConfig {
		// A null key list becomes an empty immutable list; List.copyOf makes an immutable copy and
		// rejects null elements.
		decryptionKeys = decryptionKeys == null ? List.of() : List.copyOf(decryptionKeys);
		// Receipts sign with SHA-256 defaults when no options are given.
		if (mdnSignOptions == null) mdnSignOptions = SignOptions.defaults(DigestAlg.SHA256);
	}

	/** Checks the identity and that the receipt key belongs to its certificate. */
	public void validate() throws As2Exception {
		if (!As2Ids.isValid(as2Id)) throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "as2_id must be 1 to 128 printable US-ASCII characters");
		// The key and the certificate must both be present or both absent: a key with no
		// certificate fails here, and so does a certificate with no key.
		if ((mdnSignKey == null) != (mdnSignCert == null)) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the receipt key needs both its private key and its certificate");
		}
		// Neither is set, so receipts go out unsigned and there is nothing to probe.
		if (mdnSignKey == null) return;
		try {
			// JCA names the EC signature ECDSA, so "EC" gives SHA256withECDSA while "RSA" gives
			// SHA256withRSA.
			String alg = "EC".equals(mdnSignKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + mdnSignKey.getAlgorithm();
			Signature s = Signature.getInstance(alg);
			s.initSign(mdnSignKey);
			s.update(new byte[] {1});
			byte[] v = s.sign();
			s.initVerify(mdnSignCert.getPublicKey());
			// The same single byte is fed on both sides, so verification fails only when the
			// certificate's public key does not pair with the private key.
			s.update(new byte[] {1});
			if (!s.verify(v)) throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the receipt key does not belong to its certificate");
		} catch (As2Exception e) {
			// Our own verdict is rethrown as is, so the generic catch below does not wrap it
			// again.
			throw e;
		} catch (Exception e) {
			// Provider errors, such as an unknown algorithm or a key of the wrong type, are
			// reported as a key that cannot sign.
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the receipt key cannot sign: " + e.getMessage(), e);
		}
	}
}
