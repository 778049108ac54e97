package com.branevik.utils.pki;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

import java.security.interfaces.ECPrivateKey;

/** Elliptic-curve arithmetic on keys (BouncyCastle's curves). */
public class EcMath {
	/** The public point of a private key, d times the generator, uncompressed (04 x y). */
	public static byte[] publicKey(ECPrivateKey priv) {
		return EC5Util.convertSpec(priv.getParams()).getG().multiply(priv.getS()).normalize().getEncoded(false);
	}
}
