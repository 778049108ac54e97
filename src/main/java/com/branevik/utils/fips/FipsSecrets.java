package com.branevik.utils.fips;

import com.branevik.client.Common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stored secrets in FIPS mode's form: "v3." values (Common.sealSecretV3), AES-256-GCM under a key derived from the server's key with
 * HMAC-SHA256, which the module opens as well as the JDK.
 */
public class FipsSecrets {

	/** Whether a sealed value is in the v3 form. */
	public static boolean is(String sealed) {
		return sealed != null && sealed.trim().startsWith("v3.");
	}

	/** Opens a v3 value under the key it was sealed with. */
	public static String open(String sealed, byte[] kek) throws Exception {
		if (!is(sealed))
			throw new FipsException("secrets.des", "FIPS mode: the value is not sealed in the v3 form.");
		return Common.openSecret(sealed.trim(), kek);
	}

	/** An HMAC key made from a shared secret of any length: its SHA-256, 256 bits, which FIPS mode takes whatever the secret's length. */
	public static byte[] hmacKey(byte[] secret) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(secret);
	}
}
