package com.branevik.utils.pki;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** An X.500 name built attribute by attribute (BouncyCastle does the encoding). */
public class DistinguishedName {
	private final X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);

	/** Adds an attribute by its short name (CN, O, OU, C, ...). */
	public DistinguishedName add(String attribute, String value) {
		b.addRDN(BCStyle.INSTANCE.attrNameToOID(attribute), value);
		return this;
	}

	/** The name's DER encoding. */
	public byte[] getEncoded() throws java.io.IOException {
		return b.build().getEncoded();
	}
}
