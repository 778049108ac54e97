/*
 * Builds the DER bytes of four X.509 extension values (basic constraints, key usage, extended key
 * usage and subject alternative names) from BouncyCastle's ASN.1 types. Each static method is
 * independent, and its result is the value given with the extension's OID to an addExtension call.
 */
package com.branevik.utils.pki;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

/** The encoded values of certificate extensions. */
public class CertExtensions {
	public static byte[] basicConstraints(boolean ca) throws java.io.IOException {
		return new BasicConstraints(ca).getEncoded();
	}

	/** The key usage bits as X.509 numbers them: 128 digitalSignature, 32 keyEncipherment, ... */
	public static byte[] keyUsage(int bits) throws java.io.IOException {
		return new KeyUsage(bits).getEncoded();
	}

	public static byte[] extendedKeyUsage(String... oids) throws java.io.IOException {
		KeyPurposeId[] ids = new KeyPurposeId[oids.length];
		// Each dotted OID string is parsed in turn, so the usages keep the caller's order in the
		// encoded sequence.
		for (int x = 0; x < oids.length; x++)
			ids[x] = KeyPurposeId.getInstance(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oids[x]));
		return new ExtendedKeyUsage(ids).getEncoded();
	}

	/** The names, each an encoded GeneralName (see GeneralNames). */
	public static byte[] subjectAltName(byte[][] names) throws java.io.IOException {
		GeneralName[] n = new GeneralName[names.length];
		// Each entry must already be one whole encoded GeneralName; the array order becomes the
		// sequence order.
		for (int x = 0; x < names.length; x++)
			n[x] = GeneralName.getInstance(names[x]);
		return new org.bouncycastle.asn1.x509.GeneralNames(n).getEncoded();
	}
}
