package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Wraps and unwraps a content key for a recipient's RSA key.
 */
public final class KeyTransport {

	private KeyTransport() {
	}

	/** The content key encrypted for `recipient`, with `oaep` as the OAEP hash and `mgf` as the MGF1 hash. */
	public static byte[] wrap(KeyTransportAlg alg, PublicKey recipient, byte[] contentKey, DigestAlg oaep, DigestAlg mgf,
			SecureRandom random) throws As2Exception {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(Cipher.ENCRYPT_MODE, recipient, spec(oaep, mgf), random);
			return c.doFinal(contentKey);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the content key cannot be wrapped with " + alg, e);
		}
	}

	/**
	 * The content key unwrapped with our private key; it must be `keyBytes` long. `provider` null takes
	 * the default JCA provider.
	 */
	public static byte[] unwrap(KeyTransportAlg alg, PrivateKey ours, byte[] wrapped, DigestAlg oaep, DigestAlg mgf,
			int keyBytes, Provider provider) throws As2Exception {
		byte[] key;
		try {
			Cipher c = provider == null ? Cipher.getInstance("RSA/ECB/OAEPPadding")
					: Cipher.getInstance("RSA/ECB/OAEPPadding", provider);
			c.init(Cipher.DECRYPT_MODE, ours, spec(oaep, mgf));
			key = c.doFinal(wrapped);
		} catch (GeneralSecurityException | RuntimeException e) {
			// One failure for every cause, so the sender learns nothing about the padding.
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the content key cannot be unwrapped with " + alg, e);
		}
		if (key.length != keyBytes) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the content key cannot be unwrapped with " + alg);
		}
		return key;
	}

	private static OAEPParameterSpec spec(DigestAlg oaep, DigestAlg mgf) {
		return new OAEPParameterSpec(oaep.jcaName(), "MGF1", new MGF1ParameterSpec(mgf.jcaName()), PSource.PSpecified.DEFAULT);
	}
}
