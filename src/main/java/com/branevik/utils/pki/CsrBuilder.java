package com.branevik.utils.pki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.security.PrivateKey;
import java.security.PublicKey;

/** A PKCS#10 certificate request: subject, key and requested extensions, signed by its own key. */
public class CsrBuilder {
	private final PKCS10CertificationRequestBuilder b;
	private final ExtensionsGenerator extensions = new ExtensionsGenerator();

	/** subject is a DER-encoded name (an empty SEQUENCE for none). */
	public CsrBuilder(byte[] subject, PublicKey key) {
		b = new PKCS10CertificationRequestBuilder(X500Name.getInstance(subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
	}

	/** Asks for an extension by its OID with its encoded value (see CertExtensions). */
	public void addExtension(String oid, boolean critical, byte[] value) throws java.io.IOException {
		extensions.addExtension(new ASN1ObjectIdentifier(oid), critical, value);
	}

	/** The request in DER. */
	public byte[] sign(PrivateKey key, String algorithm) throws Exception {
		if (!extensions.isEmpty())
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		return b.build(new JcaContentSignerBuilder(algorithm).build(key)).getEncoded();
	}
}
