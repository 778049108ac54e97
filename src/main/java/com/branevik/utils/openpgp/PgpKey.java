package com.branevik.utils.openpgp;

import java.util.Iterator;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;

/** One key of a ring: what it is and what it may do. */
public class PgpKey {

	final PGPPublicKey key;

	public PgpKey(PGPPublicKey key) {
		this.key = key;
	}

	/** Whether the key signs: its key flags say so, or, without flags, its algorithm is one that signs. */
	public boolean canSign() {
		Integer flags = null;
		for (Iterator<PGPSignature> i = key.getSignatures(); i.hasNext();) {
			PGPSignature s = i.next();
			if (s.getHashedSubPackets() != null && s.getHashedSubPackets().getKeyFlags() != 0)
				flags = s.getHashedSubPackets().getKeyFlags();
		}
		if (flags != null)
			return (flags & (KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER)) != 0;
		int a = key.getAlgorithm();
		return a == PublicKeyAlgorithmTags.RSA_GENERAL || a == PublicKeyAlgorithmTags.RSA_SIGN || a == PublicKeyAlgorithmTags.DSA || a == PublicKeyAlgorithmTags.ECDSA || a == PublicKeyAlgorithmTags.EDDSA_LEGACY || a == PublicKeyAlgorithmTags.Ed25519 || a == PublicKeyAlgorithmTags.Ed448;
	}

	/** The key of the bcpg library. */
	public PGPPublicKey key() {
		return key;
	}
}
