package com.branevik.utils.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

/** DER elements built from whole elements (BouncyCastle does the encoding). */
public class Der {
	/** A SEQUENCE of the given encoded elements. */
	public static byte[] sequence(byte[]... elements) throws java.io.IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int x = 0; x < elements.length; x++)
			v.add(ASN1Primitive.fromByteArray(elements[x]));
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	/** A BIT STRING of whole bytes. */
	public static byte[] bitString(byte[] bits) throws java.io.IOException {
		return new DERBitString(bits).getEncoded(ASN1Encoding.DER);
	}
}
