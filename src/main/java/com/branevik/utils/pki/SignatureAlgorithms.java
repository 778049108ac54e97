package com.branevik.utils.pki;

import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.security.PrivateKey;

/** Signature algorithm identifiers by their JCA names (SHA256withRSA, SHA256withECDSA, ...). */
public class SignatureAlgorithms {
	/** The DER AlgorithmIdentifier of the algorithm that signs with this key. */
	public static byte[] identifier(String algorithm, PrivateKey key) throws java.io.IOException {
		if (key == null)
			throw new java.io.IOException("no key to sign " + algorithm + " with");
		return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm).getEncoded();
	}
}
