package com.branevik.utils.pki;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** PKCS#8 private keys (BouncyCastle parses and writes them). */
public class Keys {
	/** Whether the bytes are an EC key in PKCS#8 that does not carry its public point. */
	public static boolean ecPkcs8LacksPublic(byte[] pkcs8) throws java.io.IOException {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		if (!X9ObjectIdentifiers.id_ecPublicKey.equals(info.getPrivateKeyAlgorithm().getAlgorithm()))
			return false;
		return ECPrivateKey.getInstance(info.parsePrivateKey()).getPublicKey() == null;
	}

	/** The same EC key in PKCS#8, now carrying its public point (see EcMath.publicKey). */
	public static byte[] ecPkcs8WithPublic(byte[] pkcs8, byte[] point) throws java.io.IOException {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		ECPrivateKey ec = ECPrivateKey.getInstance(info.parsePrivateKey());
		// an uncompressed point holds two coordinates of the curve's size
		ECPrivateKey with = new ECPrivateKey((point.length - 1) / 2 * 8, ec.getKey(), new DERBitString(point), ec.getParametersObject());
		return new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), with).getEncoded(ASN1Encoding.DER);
	}
}
