package com.branevik.utils.pki;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** An X.500 name built attribute by attribute, or read from its text (BouncyCastle does the encoding). */
public class DistinguishedName {
	private final X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);

	/** A name from text such as CN="a, b", O=c. */
	public static DistinguishedName parse(String text) {
		DistinguishedName d = new DistinguishedName();
		RDN[] rdns = new X500Name(BCStyle.INSTANCE, text).getRDNs();
		for (int x = 0; x < rdns.length; x++)
			d.b.addMultiValuedRDN(rdns[x].getTypesAndValues());
		return d;
	}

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
