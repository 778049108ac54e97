/*
 * Reads and writes PEM text through BouncyCastle. read walks every block with PemReader and copies
 * its type, ordered headers and decoded content into this package's PemObject; write goes the
 * other way for a single block. readCertificates filters the blocks from read by type and parses
 * them with the JCA X.509 factory. readPrivateKey parses separately with PEMParser and returns the
 * first key object it recognises, decrypting with the shared provider when a password is given.
 */
package com.branevik.utils.pki;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/** PEM text: its blocks, certificates and private keys (BouncyCastle reads and writes it). */
public class Pem {
	/**
	 * One provider instance, handed directly to both decryptor builders in readPrivateKey instead
	 * of being looked up by name.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/** Every block of the text, in order; text around the blocks is skipped. */
	public static List<PemObject> read(String text) throws java.io.IOException {
		Vector<PemObject> v = new Vector<PemObject>();
		PemReader r = new PemReader(new StringReader(text));
		try {
			org.bouncycastle.util.io.pem.PemObject o;
			while ((o = r.readPemObject()) != null) {
				LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
				// The headers come as a raw list, hence the casts; a repeated header name keeps
				// its first position but only its last value.
				for (Object x : o.getHeaders())
					h.put(((PemHeader) x).getName(), ((PemHeader) x).getValue());
				v.addElement(new PemObject(o.getType(), h, o.getContent()));
			}
		} finally {
			// Closed in finally so the reader is released even when a malformed block throws
			// partway through the text.
			r.close();
		}
		return v;
	}

	/** One block of the given type, 64 characters a line. */
	public static String write(String type, byte[] content) throws java.io.IOException {
		StringWriter w = new StringWriter();
		PemWriter p = new PemWriter(w);
		p.writeObject(new org.bouncycastle.util.io.pem.PemObject(type, content));
		// Closing flushes the buffered PemWriter into the StringWriter; taking the string before
		// this could lose the end of the block.
		p.close();
		return w.toString();
	}

	/** The certificates of the text, in order. */
	public static List<X509Certificate> readCertificates(String text) throws Exception {
		Vector<X509Certificate> v = new Vector<X509Certificate>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<PemObject> blocks = read(text);
		// Types such as CERTIFICATE or TRUSTED CERTIFICATE pass the test, while CERTIFICATE
		// REQUEST and X509 CRL are skipped.
		for (int x = 0; x < blocks.size(); x++)
			if (blocks.get(x).getType().endsWith("CERTIFICATE") && blocks.get(x).getType().indexOf("REQUEST") < 0)
				v.addElement((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(blocks.get(x).getContent())));
		return v;
	}

	/** The first private key of the text: PKCS#8, PKCS#1 or SEC1, plain or encrypted (then with the password). */
	public static PrivateKey readPrivateKey(String text, char[] password) throws Exception {
		PEMParser p = new PEMParser(new StringReader(text));
		try {
			JcaPEMKeyConverter k = new JcaPEMKeyConverter();
			Object o;
			// Objects of any other kind, such as certificates or parameters, are passed over and
			// the loop goes on to the next one.
			while ((o = p.readObject()) != null) {
				if (o instanceof PrivateKeyInfo)
					return k.getPrivateKey((PrivateKeyInfo) o);
				if (o instanceof PEMKeyPair)
					return k.getKeyPair((PEMKeyPair) o).getPrivate();
				// Checked before the decrypting branches, so an encrypted key with no password
				// ends the search here, though a plain key earlier in the text is still returned
				// first.
				if (password == null && (o instanceof PKCS8EncryptedPrivateKeyInfo || o instanceof PEMEncryptedKeyPair))
					throw new Exception("the private key is encrypted: it needs its password");
				if (o instanceof PKCS8EncryptedPrivateKeyInfo)
					return k.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password)));
				if (o instanceof PEMEncryptedKeyPair)
					return k.getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(BC).build(password))).getPrivate();
			}
		} finally {
			p.close();
		}
		// Reached only when the text runs out without any object of the four key kinds.
		throw new Exception("there is no private key in it");
	}
}
