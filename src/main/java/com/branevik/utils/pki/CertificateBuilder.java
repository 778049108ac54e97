package com.branevik.utils.pki;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/** An X.509 v3 certificate: names, serial, dates, key and extensions, signed by the issuer's key
 *  (BouncyCastle does the encoding; the JCA providers sign). */
public class CertificateBuilder {
	private final X509v3CertificateBuilder b;

	/** subject and issuer are DER-encoded names (see DistinguishedName). */
	public CertificateBuilder(byte[] subject, BigInteger serial, Date notBefore, Date notAfter, byte[] issuer, PublicKey key) {
		b = new X509v3CertificateBuilder(X500Name.getInstance(issuer), serial, notBefore, notAfter, X500Name.getInstance(subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
	}

	/** Adds an extension by its OID with its encoded value (see CertExtensions). */
	public void addExtension(String oid, boolean critical, byte[] value) throws java.io.IOException {
		b.addExtension(new ASN1ObjectIdentifier(oid), critical, value);
	}

	/** The to-be-signed part under the given DER AlgorithmIdentifier (see SignatureAlgorithms), for a
	 *  signer outside the JCA providers; the signature goes around it as Der.sequence(tbs, alg, bits). */
	public byte[] tbsCertificate(byte[] algorithm) throws java.io.IOException {
		final AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(algorithm);
		X509CertificateHolder h = b.build(new ContentSigner() {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return id;
			}

			public OutputStream getOutputStream() {
				return out;
			}

			public byte[] getSignature() {
				return new byte[0];
			}
		});
		return h.toASN1Structure().getTBSCertificate().getEncoded(ASN1Encoding.DER);
	}

	public X509Certificate sign(PrivateKey key, String algorithm) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(algorithm).build(key)));
	}
}
