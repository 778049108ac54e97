package com.branevik.utils.pgp;

import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpFips;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.util.encoders.Hex;

/** One key of a key store: its public ring, and its secret ring when the store holds it. */
public class KeyPairInformation {

	PGPPublicKeyRing public_ring;
	PGPSecretKeyRing secret_ring;

	KeyPairInformation(PGPPublicKeyRing public_ring, PGPSecretKeyRing secret_ring) {
		this.public_ring = public_ring;
		this.secret_ring = secret_ring;
	}

	PGPPublicKey key() {
		return public_ring.getPublicKey();
	}

	/** The primary key's fingerprint, in upper-case hex without spaces. */
	public String getFingerprint() {
		return Hex.toHexString(key().getFingerprint()).toUpperCase();
	}

	/** The primary key's 64-bit id, in 16 upper-case hex digits. */
	public String getKeyIDHex() {
		return String.format("%016X", key().getKeyID());
	}

	/** The first user id, or null when the key has none. */
	public String getUserID() {
		Iterator<String> ids = key().getUserIDs();
		return ids.hasNext() ? ids.next() : null;
	}

	/** RSA, DSA, ElGamal, ECDH, ECDSA or EdDSA; the number for others. */
	public String getAlgorithm() {
		switch (key().getAlgorithm()) {
		case PublicKeyAlgorithmTags.RSA_GENERAL: case PublicKeyAlgorithmTags.RSA_ENCRYPT: case PublicKeyAlgorithmTags.RSA_SIGN: return "RSA";
		case PublicKeyAlgorithmTags.DSA: return "DSA";
		case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT: case PublicKeyAlgorithmTags.ELGAMAL_GENERAL: return "ElGamal";
		case PublicKeyAlgorithmTags.ECDH: return "ECDH";
		case PublicKeyAlgorithmTags.ECDSA: return "ECDSA";
		case PublicKeyAlgorithmTags.EDDSA_LEGACY: case PublicKeyAlgorithmTags.Ed25519: case PublicKeyAlgorithmTags.Ed448: return "EdDSA";
		default: return "" + key().getAlgorithm();
		}
	}

	public int getKeySize() {
		return key().getBitStrength();
	}

	/** The public ring, ASCII armored. */
	public String getPublicKeyAsString() throws IOException {
		return armored(public_ring.getEncoded());
	}

	/** The secret ring, ASCII armored; its keys keep their own passphrase. */
	public String getPrivateKeyAsString() throws IOException {
		if (secret_ring == null)
			throw new IOException("The key " + getUserID() + " has no private key in this key store.");
		return armored(secret_ring.getEncoded());
	}

	public KeyRing getPublicKeyRing() {
		return new KeyRing(public_ring);
	}

	/** The secret ring, or null when the store holds only the public key. */
	public KeyRing getSecretKeyRing() {
		return secret_ring == null ? null : new KeyRing(secret_ring);
	}

	/** The FIPS catalog row that refuses encrypting to this key, or null. */
	public String getFipsEncryptRefusal() {
		return PgpFips.encryptRefusal(getPublicKeyRing());
	}

	static String armored(byte[] b) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArmoredOutputStream out = new ArmoredOutputStream(baos);
		out.write(b);
		out.close();
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}
}
