/*
 * Encrypts a stream into an OpenPGP message and reads one back. The public entry points load keys
 * into temporary KeyStores and pass them to write or read. write unlocks the signer first, then
 * nests armor, encryption to each recipient key and an optional password, ZIP compression, an
 * optional one-pass signature, the literal data and the final signature, closing them innermost
 * first. read finds the encrypted-data list, opens the first packet that the given password or a
 * secret key can open, and hands the plaintext to content. content unwraps compression, writes the
 * literal data to out and checks signatures against the keys of a signer store. The fields hold
 * settings that each later call reads.
 */
package com.branevik.utils.pgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.openpgp.PgpKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP messages: a file encrypted to public keys or to a password, signed on the way, and
 * decrypted and verified back. Key streams are key files, armored or binary.
 */
public class PGPLib {

	/**
	 * write puts this in the Version armor header when armor is on.
	 */
	String ascii_version_header = ArmoredOutputStream.DEFAULT_VERSION;
	/**
	 * Read by recipients; when false, a chosen key past its validity period makes the call fail.
	 */
	boolean use_expired_keys = false;
	boolean override_key_algorithm_preferences = false;
	/**
	 * Symmetric algorithm tag, AES-256 by default; used when preferences are overridden or no
	 * recipient states one.
	 */
	int cypher = SymmetricKeyAlgorithmTags.AES_256;

	public String getAsciiVersionHeader() {
		return ascii_version_header;
	}

	/** The Version header of armored output. */
	public void setAsciiVersionHeader(String header) {
		ascii_version_header = header;
	}

	/** Whether an expired key may still be encrypted to. */
	public void setUseExpiredKeys(boolean use) {
		use_expired_keys = use;
	}

	/** Whether the cypher set here wins over the one the recipient's key prefers. */
	public void setOverrideKeyAlgorithmPreferences(boolean override) {
		override_key_algorithm_preferences = override;
	}

	/** AES_128, AES_192, AES_256, CAST5, TRIPLE_DES (3DES), BLOWFISH, IDEA, TWOFISH or CAMELLIA_128/192/256. */
	public void setCypher(String name) throws PGPException {
		// Case, underscores and hyphens are ignored: "aes-256" and "Aes_256" both become "AES256",
		// and "triple-des" becomes "TRIPLEDES".
		String n = name.trim().toUpperCase().replace("_", "").replace("-", "");
		// names and tags are parallel arrays; plain "AES" maps to AES-256, and "3DES" maps to the
		// same tag as TRIPLEDES.
		String[] names = { "AES128", "AES192", "AES256", "AES", "CAST5", "TRIPLEDES", "3DES", "BLOWFISH", "IDEA", "TWOFISH", "CAMELLIA128", "CAMELLIA192", "CAMELLIA256" };
		int[] tags = { SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.TRIPLE_DES,
				SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.BLOWFISH, SymmetricKeyAlgorithmTags.IDEA, SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.CAMELLIA_128, SymmetricKeyAlgorithmTags.CAMELLIA_192,
				SymmetricKeyAlgorithmTags.CAMELLIA_256 };
		for (int x = 0; x < names.length; x++) {
			if (names[x].equals(n)) {
				cypher = tags[x];
				return;
			}
		}
		// An unknown name leaves the cypher set before unchanged.
		throw new PGPException("Unknown PGP cypher: " + name);
	}

	public void encryptStream(InputStream in, String file_name, InputStream public_key, OutputStream out, boolean armor, boolean integrity_protect) throws IOException, PGPException {
		// There is no signer and no password, so only the public keys of the key stream can open
		// the message.
		write(in, file_name, null, null, recipients(public_key), null, out, armor, integrity_protect);
	}

	public void signAndEncryptStream(InputStream in, String file_name, InputStream private_key, String private_pass, InputStream public_key, OutputStream out, boolean armor, boolean integrity_protect) throws IOException, PGPException {
		KeyStore ks = new KeyStore();
		// importPrivateKey keeps only keys whose secret key the stream holds, and throws when
		// there is none.
		ks.importPrivateKey(private_key);
		write(in, file_name, signingKey(ks), private_pass, recipients(public_key), null, out, armor, integrity_protect);
	}

	/** Encrypts to a password alone. */
	public void encryptStreamPBE(InputStream in, String file_name, String password, OutputStream out, boolean armor, boolean integrity_protect) throws IOException, PGPException {
		// With no recipients, cypherFor returns the cypher set here, since there are no key
		// preferences to read.
		write(in, file_name, null, null, new ArrayList<PGPPublicKey>(), password, out, armor, integrity_protect);
	}

	/** Decrypts with a private key; the file name the message carries. */
	public String decryptStream(InputStream in, InputStream private_key, String private_pass, OutputStream out) throws IOException, PGPException {
		KeyStore ks = new KeyStore();
		ks.importPrivateKey(private_key);
		// The name comes from the literal packet that content found; a message without one fails
		// inside content.
		return read(in, ks, private_pass, null, null, out).getFileName();
	}

	public String decryptStream(InputStream in, KeyStore ks, String private_pass, OutputStream out) throws IOException, PGPException {
		return read(in, ks, private_pass, null, null, out).getFileName();
	}

	public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws IOException, PGPException {
		// keys is null, so public-key packets are skipped and only password packets are tried.
		return read(in, null, null, password, null, out).getFileName();
	}

	/** Decrypts, and tells whether a signature of one of the public keys covers the content. */
	public boolean decryptAndVerifyStream(InputStream in, InputStream private_key, String private_pass, InputStream public_key, OutputStream out) throws IOException, PGPException {
		KeyStore ks = new KeyStore();
		ks.importPrivateKey(private_key);
		KeyStore signers = new KeyStore();
		// Signers are imported as public keys only; verified is true when any signature from one
		// of them checks.
		signers.importPublicKey(public_key);
		return read(in, ks, private_pass, null, signers, out).verified;
	}

	/** As above, with the keys of a key store for both. */
	public boolean decryptAndVerifyStream(InputStream in, KeyStore ks, String private_pass, OutputStream out) throws IOException, PGPException {
		// The same store supplies secret keys for decryption and public keys for verification, so
		// a message signed by a key absent from it still decrypts, with verified false.
		return read(in, ks, private_pass, null, ks, out).verified;
	}

	/** The encryption key of each ring in the key stream: a subkey for encryption first, else the primary key. */
	List<PGPPublicKey> recipients(InputStream public_key) throws IOException, PGPException {
		KeyStore ks = new KeyStore();
		ks.importPublicKey(public_key);
		List<PGPPublicKey> l = new ArrayList<PGPPublicKey>();
		// One key is taken per ring; the first ring with no encryption key fails the whole call.
		for (KeyPairInformation k : ks.keys) {
			PGPPublicKey found = null;
			for (Iterator<PGPPublicKey> i = k.public_ring.getPublicKeys(); i.hasNext();) {
				PGPPublicKey key = i.next();
				// found is replaced while it is empty or while it is the primary key, so the first
				// encryption subkey wins over an encrypting primary and later subkeys never
				// replace it: for a primary, A and B that all encrypt, the result is A.
				if (key.isEncryptionKey() && (found == null || found.isMasterKey()))
					found = key;
			}
			if (found == null)
				throw new PGPException("The key " + k.getUserID() + " has no key for encryption.");
			// A validity of 0 seconds means no expiry, and only the chosen key is checked, in
			// milliseconds: a key created at t with 86400 valid seconds expires at t + 86,400,000
			// ms.
			if (!use_expired_keys && found.getValidSeconds() > 0 && found.getCreationTime().getTime() + found.getValidSeconds() * 1000 < System.currentTimeMillis())
				throw new PGPException("The key " + k.getUserID() + " has expired.");
			l.add(found);
		}
		return l;
	}

	/** The first secret key of the store that signs. */
	static PGPSecretKey signingKey(KeyStore ks) throws PGPException {
		// Walks the keys in store order and takes the first secret key with private material whose
		// flags or algorithm allow signing; the callers shown fill the store with
		// importPrivateKey, so each entry has a secret ring.
		for (KeyPairInformation k : ks.keys) {
			for (Iterator<PGPSecretKey> i = k.secret_ring.getSecretKeys(); i.hasNext();) {
				PGPSecretKey key = i.next();
				if (!key.isPrivateKeyEmpty() && new PgpKey(key.getPublicKey()).canSign())
					return key;
			}
		}
		throw new PGPException("The private key has no key for signing.");
	}

	static PGPPrivateKey unlock(PGPSecretKey key, String pass) throws PGPException {
		try {
			// A null passphrase is treated as empty; a passphrase that does not decrypt the key
			// surfaces as WrongPasswordException instead of the library's exception.
			return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build((pass == null ? "" : pass).toCharArray()));
		} catch (org.bouncycastle.openpgp.PGPException e) {
			throw new com.branevik.utils.pgp.exceptions.WrongPasswordException("The password does not open the private key.", e);
		}
	}

	/** The cypher: the one set here when it overrides, else the first the first recipient prefers. */
	int cypherFor(List<PGPPublicKey> to) {
		// Only the first recipient's preferences count.
		if (override_key_algorithm_preferences || to.isEmpty())
			return cypher;
		// Walks the key's signatures in order and returns the first non-NULL entry of the first
		// preference list found: a list of AES-256 then AES-128 gives AES-256.
		for (Iterator<PGPSignature> i = to.get(0).getSignatures(); i.hasNext();) {
			PGPSignature s = i.next();
			int[] prefs = s.getHashedSubPackets() == null ? null : s.getHashedSubPackets().getPreferredSymmetricAlgorithms();
			for (int x = 0; prefs != null && x < prefs.length; x++)
				if (prefs[x] != SymmetricKeyAlgorithmTags.NULL)
					return prefs[x];
		}
		return cypher;
	}

	void write(InputStream in, String file_name, PGPSecretKey signer, String private_pass, List<PGPPublicKey> to, String password, OutputStream out, boolean armor, boolean integrity_protect) throws IOException, PGPException {
		// The signer is unlocked before any output is written, so a wrong passphrase fails with
		// out untouched.
		PGPPrivateKey private_key = signer == null ? null : unlock(signer, private_pass);
		OutputStream target = out;
		if (armor) {
			ArmoredOutputStream a = new ArmoredOutputStream(out);
			a.setHeader(ArmoredOutputStream.VERSION_HDR, ascii_version_header);
			target = a;
		}
		try {
			// Each recipient key, and the password when given, gets a method that wraps the same
			// session key, so any one of them opens the message.
			PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(cypherFor(to)).setWithIntegrityPacket(integrity_protect).setSecureRandom(Fips.random()));
			for (PGPPublicKey k : to)
				enc.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(k).setSecureRandom(Fips.random()));
			if (password != null)
				enc.addMethod(new BcPBEKeyEncryptionMethodGenerator(password.toCharArray()).setSecureRandom(Fips.random()));
			// Opening with a buffer writes partial-length packets, so the input size need not be
			// known in advance; the literal packet is opened the same way.
			OutputStream encrypted = enc.open(target, new byte[65536]);
			PGPCompressedDataGenerator comp = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
			OutputStream compressed = comp.open(encrypted);
			PGPSignatureGenerator sig = null;
			if (private_key != null) {
				// The hash is SHA-256 with the signer's own public-key algorithm; the signer's
				// first user id, when the key has one, goes into the hashed subpackets.
				sig = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(signer.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), signer.getPublicKey());
				sig.init(PGPSignature.BINARY_DOCUMENT, private_key);
				Iterator<String> ids = signer.getUserIDs();
				if (ids.hasNext()) {
					PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
					sub.addSignerUserID(false, ids.next());
					sig.setHashedSubpackets(sub.generate());
				}
				// The one-pass packet goes before the literal data so a reader can hash the
				// content as it streams by.
				sig.generateOnePassVersion(false).encode(compressed);
			}
			PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
			OutputStream literal = lit.open(compressed, PGPLiteralData.BINARY, file_name == null ? "" : file_name, new Date(), new byte[65536]);
			byte[] b = new byte[65536];
			int n;
			// The signature is fed exactly the bytes written to the literal packet.
			while ((n = in.read(b)) > 0) {
				literal.write(b, 0, n);
				if (sig != null)
					sig.update(b, 0, n);
			}
			// Closing innermost first matters: the literal packet must end before the final
			// signature is written inside the compressed stream, and compression must end before
			// encryption finishes and writes its integrity packet when one was asked for.
			lit.close();
			if (sig != null)
				sig.generate().encode(compressed);
			comp.close();
			enc.close();
		} catch (org.bouncycastle.openpgp.PGPException e) {
			throw new PGPException("PGP encryption failed: " + e.getMessage(), e);
		}
		// Closing the armored stream writes the armor footer.
		if (armor)
			target.close();
	}

	/** What a message gave: the file name it carried and whether its signature verified. */
	static class Result {
		/**
		 * Set by content from the literal packet; null means none was read.
		 */
		PGPLiteralData literal;
		/**
		 * True once any signature from a known signer has verified.
		 */
		boolean verified = false;

		String getFileName() {
			return literal == null ? null : literal.getFileName();
		}
	}

	/** Decrypts with a secret key of keys or with password, verifying with the public keys of signers when given. */
	Result read(InputStream in, KeyStore keys, String private_pass, String password, KeyStore signers, OutputStream out) throws IOException, PGPException {
		try {
			PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
			Object o = f.nextObject();
			// Skips packets ahead of the encrypted-data list, such as a marker packet.
			while (o != null && !(o instanceof PGPEncryptedDataList))
				o = f.nextObject();
			if (o == null)
				throw new PGPException("The data is not PGP encrypted.");
			PGPEncryptedData used = null;
			InputStream clear = null;
			org.bouncycastle.openpgp.PGPException failed = null;
			// Packets are tried in order and the first one that opens wins; a password failure is
			// kept for the error message and the loop moves on.
			for (PGPEncryptedData e : (PGPEncryptedDataList) o) {
				if (e instanceof PGPPBEEncryptedData && password != null) {
					try {
						clear = ((PGPPBEEncryptedData) e).getDataStream(new BcPBEDataDecryptorFactory(password.toCharArray(), new BcPGPDigestCalculatorProvider()));
					} catch (org.bouncycastle.openpgp.PGPException x) {
						failed = x;
					}
				} else if (e instanceof PGPPublicKeyEncryptedData && keys != null) {
					// The secret key is found by the packet's key id, which may be a subkey's; an
					// unlock failure is thrown at once, without trying later packets.
					PGPSecretKey key = secretKey(keys, ((PGPPublicKeyEncryptedData) e).getKeyID());
					if (key != null)
						clear = ((PGPPublicKeyEncryptedData) e).getDataStream(new BcPublicKeyDataDecryptorFactory(unlock(key, private_pass)));
				}
				if (clear != null) {
					used = e;
					break;
				}
			}
			if (clear == null)
				throw new PGPException(failed != null ? "The password does not decrypt the data." : "No private key here decrypts the data.", failed);
			Result r = new Result();
			content(new BcPGPObjectFactory(clear), signers, out, r);
			// The integrity check can run only after content has read the whole decrypted stream,
			// so by then out already holds the plaintext.
			if (used.isIntegrityProtected() && !used.verify())
				throw new PGPException("The data failed its integrity check.");
			return r;
		} catch (org.bouncycastle.openpgp.PGPException e) {
			// Library exceptions from any step are rewrapped in this package's PGPException.
			throw new PGPException("PGP decryption failed: " + e.getMessage(), e);
		}
	}

	/** Writes the literal data of a decrypted message to out, expanding and checking signatures on the way. */
	void content(PGPObjectFactory f, KeyStore signers, OutputStream out, Result r) throws IOException, org.bouncycastle.openpgp.PGPException {
		// one_pass holds one-pass signatures that come before the data and are checked against the
		// signature list after it; before holds full signatures placed ahead of the data.
		Vector<PGPOnePassSignature> one_pass = new Vector<PGPOnePassSignature>();
		Vector<PGPSignature> before = new Vector<PGPSignature>();
		for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
			if (o instanceof PGPCompressedData) {
				// Continues the loop inside the decompressed stream.
				f = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
			} else if (o instanceof PGPOnePassSignatureList) {
				for (PGPOnePassSignature s : (PGPOnePassSignatureList) o) {
					// Signatures from keys not in signers are ignored and cannot make verified
					// true.
					PGPPublicKey k = publicKey(signers, s.getKeyID());
					if (k != null) {
						s.init(new BcPGPContentVerifierBuilderProvider(), k);
						one_pass.add(s);
					}
				}
			} else if (o instanceof PGPSignatureList && r.literal == null) {
				for (PGPSignature s : (PGPSignatureList) o) {
					PGPPublicKey k = publicKey(signers, s.getKeyID());
					if (k != null) {
						s.init(new BcPGPContentVerifierBuilderProvider(), k);
						before.add(s);
					}
				}
			} else if (o instanceof PGPLiteralData) {
				// Each chunk goes to out and to every initialised signature together, so the
				// content is read only once.
				r.literal = (PGPLiteralData) o;
				InputStream in = r.literal.getInputStream();
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) > 0) {
					out.write(b, 0, n);
					for (PGPOnePassSignature s : one_pass)
						s.update(b, 0, n);
					for (PGPSignature s : before)
						s.update(b, 0, n);
				}
				// Signatures that came before the data are checked as soon as it ends; any good
				// one sets verified.
				for (PGPSignature s : before)
					r.verified |= s.verify();
			} else if (o instanceof PGPSignatureList) {
				// A signature list after the data is matched to the one-pass signatures by key id.
				for (PGPSignature s : (PGPSignatureList) o)
					for (PGPOnePassSignature p : one_pass)
						if (p.getKeyID() == s.getKeyID())
							r.verified |= p.verify(s);
			}
		}
		// A message with no literal data fails even when it decrypted.
		if (r.literal == null)
			throw new org.bouncycastle.openpgp.PGPException("The message holds no data.");
	}

	static PGPSecretKey secretKey(KeyStore keys, long id) {
		for (KeyPairInformation k : keys.keys) {
			// getSecretKey(id) finds subkeys as well as primary keys; entries with no secret ring
			// are skipped.
			PGPSecretKey key = k.secret_ring == null ? null : k.secret_ring.getSecretKey(id);
			// Keys with no private material are passed over, so the search can go on to another
			// entry that holds a usable key.
			if (key != null && !key.isPrivateKeyEmpty())
				return key;
		}
		return null;
	}

	static PGPPublicKey publicKey(KeyStore keys, long id) {
		// A null store gives null for every id, so without signers no signature is checked.
		for (int x = 0; keys != null && x < keys.keys.size(); x++) {
			PGPPublicKey key = keys.keys.get(x).public_ring.getPublicKey(id);
			if (key != null)
				return key;
		}
		return null;
	}
}
