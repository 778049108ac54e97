package com.branevik.utils.pgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * PGP keys kept together: key pairs and public keys, with named extra packets, saved as one file. The
 * file is the rings and then the extra packets (literal data named by their key), one after another;
 * with a password they are encrypted with it (AES-256 and the integrity packet).
 */
public class KeyStore {

	Vector<KeyPairInformation> keys = new Vector<KeyPairInformation>();
	Map<String, byte[]> extra_packets = new LinkedHashMap<String, byte[]>();
	String password = "";

	public KeyStore() {
	}

	/** The store saved at path, under password; a store that is not there yet is empty. */
	public KeyStore(String path, String password) throws IOException, PGPException {
		setKeystorePassword(password);
		if (new File(path).exists()) {
			InputStream in = new FileInputStream(path);
			try {
				loadFromStream(in, this.password);
			} finally {
				in.close();
			}
		}
	}

	/** The password saveToStream(out) and loadFromStream(in) use. */
	public void setKeystorePassword(String password) {
		this.password = password == null ? "" : password;
	}

	public KeyPairInformation[] listKeys() {
		return keys.toArray(new KeyPairInformation[keys.size()]);
	}

	/** Named packets saved with the keys: their name to their bytes. */
	public Map<String, byte[]> getExtraPackets() {
		return extra_packets;
	}

	public void loadFromStream(InputStream in) throws IOException, PGPException {
		loadFromStream(in, password);
	}

	/**
	 * Replaces the keys and extra packets with the store read from in. A store saved with a password
	 * opens only with it, and one saved without opens only with none: else WrongPasswordException.
	 */
	public void loadFromStream(InputStream in, String password) throws IOException, PGPException {
		password = password == null ? "" : password;
		PGPObjectFactory f = new BcPGPObjectFactory(new BufferedInputStream(in));
		Object o = f.nextObject();
		Vector<KeyPairInformation> found = new Vector<KeyPairInformation>();
		Map<String, byte[]> packets = new LinkedHashMap<String, byte[]>();
		if (o instanceof PGPEncryptedDataList) {
			if (password.equals(""))
				throw new WrongPasswordException("The key store has a password.");
			PGPPBEEncryptedData data = (PGPPBEEncryptedData) ((PGPEncryptedDataList) o).get(0);
			try {
				PGPObjectFactory clear = new BcPGPObjectFactory(data.getDataStream(new BcPBEDataDecryptorFactory(password.toCharArray(), new BcPGPDigestCalculatorProvider())));
				read(clear, clear.nextObject(), found, packets);
			} catch (org.bouncycastle.openpgp.PGPException e) {
				throw new WrongPasswordException("The password does not open the key store.", e);
			}
			try {
				if (data.isIntegrityProtected() && !data.verify())
					throw new PGPException("The key store is damaged.");
			} catch (org.bouncycastle.openpgp.PGPException e) {
				throw new PGPException("The key store is damaged.", e);
			}
		} else {
			if (o != null && !password.equals(""))
				throw new WrongPasswordException("The key store has no password.");
			read(f, o, found, packets);
		}
		keys = found;
		extra_packets = packets;
		this.password = password;
	}

	public void saveToStream(OutputStream out) throws IOException {
		try {
			saveToStream(out, password);
		} catch (PGPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Writes the store, encrypted with password unless it is empty. */
	public void saveToStream(OutputStream out, String password) throws IOException, PGPException {
		ByteArrayOutputStream clear = new ByteArrayOutputStream();
		for (KeyPairInformation k : keys) {
			k.public_ring.encode(clear);
			if (k.secret_ring != null)
				k.secret_ring.encode(clear);
		}
		for (Map.Entry<String, byte[]> e : extra_packets.entrySet()) {
			PGPLiteralDataGenerator g = new PGPLiteralDataGenerator();
			g.open(clear, PGPLiteralData.BINARY, e.getKey(), e.getValue().length, new Date(0)).write(e.getValue());
			g.close();
		}
		if (password == null || password.equals("")) {
			out.write(clear.toByteArray());
			return;
		}
		PGPEncryptedDataGenerator g = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(Fips.random()));
		g.addMethod(new BcPBEKeyEncryptionMethodGenerator(password.toCharArray()));
		try {
			OutputStream o = g.open(out, clear.size());
			o.write(clear.toByteArray());
			o.close();
		} catch (org.bouncycastle.openpgp.PGPException e) {
			throw new PGPException("The key store could not be encrypted: " + e.getMessage(), e);
		}
	}

	/** Adds the keys of a key file (armored or binary, public or secret rings); the keys it held. */
	public KeyPairInformation[] importKeyRing(InputStream in) throws IOException, PGPException {
		return importKeys(in, true, false);
	}

	/** As importKeyRing, taking only keys whose secret key the file holds. */
	public KeyPairInformation[] importPrivateKey(InputStream in) throws IOException, PGPException {
		return importKeys(in, true, true);
	}

	/** As importKeyRing, keeping only the public part of what the file holds. */
	public KeyPairInformation[] importPublicKey(InputStream in) throws IOException, PGPException {
		return importKeys(in, false, false);
	}

	KeyPairInformation[] importKeys(InputStream in, boolean keep_secret, boolean need_secret) throws IOException, PGPException {
		Vector<KeyPairInformation> read = new Vector<KeyPairInformation>();
		read(new BcPGPObjectFactory(PGPUtil.getDecoderStream(in)), null, read, new LinkedHashMap<String, byte[]>());
		ArrayList<KeyPairInformation> added = new ArrayList<KeyPairInformation>();
		for (KeyPairInformation k : read) {
			if (!keep_secret)
				k.secret_ring = null;
			else if (need_secret && k.secret_ring == null)
				continue;
			KeyPairInformation into = add(keys, k.public_ring, k.secret_ring);
			if (!added.contains(into))
				added.add(into);
		}
		if (added.isEmpty())
			throw new PGPException(need_secret ? "No private key was found." : "No key was found.");
		return added.toArray(new KeyPairInformation[added.size()]);
	}

	/** The rings and literal packets from first on. */
	static void read(PGPObjectFactory f, Object first, Vector<KeyPairInformation> keys, Map<String, byte[]> packets) throws IOException {
		for (Object o = first != null ? first : f.nextObject(); o != null; o = f.nextObject()) {
			if (o instanceof PGPPublicKeyRing)
				add(keys, (PGPPublicKeyRing) o, null);
			else if (o instanceof PGPSecretKeyRing)
				add(keys, null, (PGPSecretKeyRing) o);
			else if (o instanceof PGPLiteralData)
				packets.put(((PGPLiteralData) o).getFileName(), ((PGPLiteralData) o).getInputStream().readAllBytes());
		}
	}

	/** Puts the rings in the entry of their primary key, or a new one. */
	static KeyPairInformation add(Vector<KeyPairInformation> keys, PGPPublicKeyRing pub, PGPSecretKeyRing sec) {
		long id = pub != null ? pub.getPublicKey().getKeyID() : sec.getPublicKey().getKeyID();
		if (pub == null) {
			ArrayList<PGPPublicKey> l = new ArrayList<PGPPublicKey>();
			for (Iterator<PGPPublicKey> i = sec.getPublicKeys(); i.hasNext();)
				l.add(i.next());
			pub = new PGPPublicKeyRing(l);
		}
		for (KeyPairInformation k : keys) {
			if (k.key().getKeyID() == id) {
				if (sec != null)
					k.secret_ring = sec;
				else
					k.public_ring = pub;
				return k;
			}
		}
		KeyPairInformation k = new KeyPairInformation(pub, sec);
		keys.add(k);
		return k;
	}
}
