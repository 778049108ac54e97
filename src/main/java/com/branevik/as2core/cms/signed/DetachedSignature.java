package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Detached CMS signatures (application/pkcs7-signature) over a MIME entity, as S/MIME multipart/signed
 * carries them. The signer is trusted only when it is one of the partner's pinned certificates.
 */
public final class DetachedSignature {

	/** Who signed and with which digest. */
	public record Verified(X509Certificate signer, DigestAlg digest) {
	}

	private DetachedSignature() {
	}

	/** The DER signature over everything read from `content`. */
	public static byte[] sign(InputStream content, PrivateKey key, X509Certificate cert, SignOptions options) throws As2Exception {
		DigestAlg d = options.digest();
		String refused = FipsProfile.refusal("as2.sign." + d.micalg(), "signing with " + d.micalg());
		if (refused != null) throw new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, refused);
		try {
			CMSSignedDataStreamGenerator g = new CMSSignedDataStreamGenerator();
			String alg = d.jcaName().replace("-", "") + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
			g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(alg, key, cert));
			g.addCertificates(new JcaCertStore(List.of(cert)));
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			try (OutputStream o = g.open(der, false)) {
				content.transferTo(o);
			}
			return der.toByteArray();
		} catch (Exception e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the content cannot be signed with this key", e);
		}
	}

	/**
	 * Verifies a detached signature over `content`. The signer must be one of `trusted`: the same
	 * certificate, or with `byKey` any certificate with the same public key. Its digest must be one the
	 * policy receives.
	 */
	public static Verified verify(InputStream content, byte[] signature, List<X509Certificate> trusted, boolean byKey,
			CryptoPolicy policy) throws As2Exception {
		try {
			CMSSignedDataParser p = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(),
					new CMSTypedStream(content), signature);
			p.getSignedContent().drain();
			As2Exception last = null;
			for (SignerInformation si : p.getSignerInfos().getSigners()) {
				DigestAlg d = digestOf(si.getDigestAlgorithmID());
				if (d == null || !policy.receives(d.strength())) {
					last = new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, "the signature digest is not accepted: "
							+ (d == null ? si.getDigestAlgOID() : d.micalg()));
					continue;
				}
				for (X509Certificate c : trusted) {
					if (!matches(si, c, byKey)) continue;
					if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c.getPublicKey()))) {
						return new Verified(c, d);
					}
				}
				if (last == null) last = new As2Exception(Failure.AUTHENTICATION_FAILED, "the signature does not verify with a certificate of the partner");
			}
			throw last != null ? last : new As2Exception(Failure.AUTHENTICATION_FAILED, "the signature has no signer");
		} catch (As2Exception e) {
			throw e;
		} catch (Exception e) {
			throw new As2Exception(Failure.AUTHENTICATION_FAILED, "the signature cannot be read or checked", e);
		}
	}

	private static boolean matches(SignerInformation si, X509Certificate c, boolean byKey) {
		// Pinned by key: a renewed certificate of the same key pair is accepted, since the check
		// that follows is made with the pinned key itself.
		if (byKey) return true;
		try {
			return si.getSID().match(new JcaX509CertificateHolder(c));
		} catch (Exception e) {
			return false;
		}
	}

	private static DigestAlg digestOf(AlgorithmIdentifier id) {
		String name = new DefaultAlgorithmNameFinder().getAlgorithmName(id);
		return DigestAlg.fromName(name);
	}

	/** The digest of everything read from `in`. */
	public static byte[] digest(InputStream in, DigestAlg d) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance(d.jcaName());
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
