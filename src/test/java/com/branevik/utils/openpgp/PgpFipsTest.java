/*
 * Checks PgpFips.signRefusal on keys of several kinds, both with FIPS off and inside Fips.judge.
 * The helper generates a JCA key pair and wraps its public half as a version 4 OpenPGP key
 * carrying the given algorithm tag.
 */
package com.branevik.utils.openpgp;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.fips.Fips;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.Test;

public class PgpFipsTest {

	/**
	 * An Integer size sets the key length, a String names an EC curve, and null leaves the
	 * generator at its defaults, as for Ed25519.
	 */
	static PgpKey key(int tag, String alg, Object size) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
		if (size instanceof Integer)
			g.initialize((Integer) size);
		else if (size != null)
			g.initialize(new ECGenParameterSpec((String) size));
		return new PgpKey(new JcaPGPKeyPair(4, tag, g.generateKeyPair(), new Date()).getPublicKey());
	}

	/** The keys FIPS mode does not sign with, each under its row; nothing is refused with FIPS off. */
	@Test
	public void signRefusals() throws Exception {
		PgpKey dsa = key(PublicKeyAlgorithmTags.DSA, "DSA", 2048);
		assertNull(PgpFips.signRefusal(dsa));
		// The refusal is the id of the catalog row that applies. A 2048-bit DSA key gets the DSA
		// row, a 1024-bit RSA key gets the key-size row, and a P-256 ECDSA key gets none.
		assertEquals("pgp.sign.dsa", Fips.judge(() -> PgpFips.signRefusal(dsa)));
		PgpKey small = key(PublicKeyAlgorithmTags.RSA_GENERAL, "RSA", 1024);
		assertEquals("pgp.key.small", Fips.judge(() -> PgpFips.signRefusal(small)));
		PgpKey p256 = key(PublicKeyAlgorithmTags.ECDSA, "EC", "secp256r1");
		assertNull(Fips.judge(() -> PgpFips.signRefusal(p256)));
		PgpKey ed = key(PublicKeyAlgorithmTags.EDDSA_LEGACY, "Ed25519", null);
		assertEquals("pgp.curve", Fips.judge(() -> PgpFips.signRefusal(ed)));
		assertTrue(p256.canSign());
	}
}
