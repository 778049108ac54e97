package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.util.Arrays;
import java.util.List;

import org.bouncycastle.bcpg.ECPublicBCPGKey;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;

/** What FIPS mode refuses of a PGP key, as the catalog row's id: null with FIPS off, or when the key may be used. */
public class PgpFips {

	/** P-256, P-384 and P-521. */
	static final List<String> NIST = Arrays.asList("1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35");

	/** Why FIPS mode does not sign with this key. */
	public static String signRefusal(PgpKey k) {
		if (!Fips.on())
			return null;
		PGPPublicKey key = k.key();
		String common = common(key);
		if (common != null)
			return common;
		if (key.getAlgorithm() == PublicKeyAlgorithmTags.DSA)
			return "pgp.sign.dsa";
		return null;
	}

	/** Why FIPS mode does not encrypt to this ring: the first refusal of its encryption keys, none when one of them may be used. */
	public static String encryptRefusal(KeyRing ring) {
		if (!Fips.on())
			return null;
		String first = null;
		for (PgpKey k : ring.keys()) {
			PGPPublicKey key = k.key();
			if (key.getVersion() <= 3)
				return "pgp.key.v3";
			if (!key.isEncryptionKey())
				continue;
			String why = common(key);
			int a = key.getAlgorithm();
			if (why == null && (a == PublicKeyAlgorithmTags.RSA_GENERAL || a == PublicKeyAlgorithmTags.RSA_ENCRYPT))
				why = "pgp.encrypt.rsa";
			else if (why == null && a != PublicKeyAlgorithmTags.ECDH)
				why = "pgp.encrypt.other";
			if (why == null)
				return null;
			if (first == null)
				first = why;
		}
		return first == null ? "pgp.encrypt.other" : first;
	}

	/** What refuses a key whatever its use: its version, its size, its curve. */
	static String common(PGPPublicKey key) {
		if (key.getVersion() <= 3)
			return "pgp.key.v3";
		int a = key.getAlgorithm();
		if ((a == PublicKeyAlgorithmTags.RSA_GENERAL || a == PublicKeyAlgorithmTags.RSA_SIGN || a == PublicKeyAlgorithmTags.RSA_ENCRYPT || a == PublicKeyAlgorithmTags.DSA) && key.getBitStrength() < 2048)
			return "pgp.key.small";
		if (a == PublicKeyAlgorithmTags.ECDSA || a == PublicKeyAlgorithmTags.ECDH)
			return NIST.contains(((ECPublicBCPGKey) key.getPublicKeyPacket().getKey()).getCurveOID().getId()) ? null : "pgp.curve";
		if (a == PublicKeyAlgorithmTags.EDDSA_LEGACY || a == PublicKeyAlgorithmTags.Ed25519 || a == PublicKeyAlgorithmTags.Ed448 || a == PublicKeyAlgorithmTags.X25519 || a == PublicKeyAlgorithmTags.X448)
			return "pgp.curve";
		return null;
	}
}
