package com.branevik.utils.fips;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.List;

/**
 * The key stores of FIPS mode. It reads BCFKS, and PEM: a JKS or PKCS#12 store named .jks, .p12 or .pfx is read from the BCFKS copy
 * beside it (X.jks from X.bcfks), which -FIPS_PREPARE writes.
 */
public class FipsKeyStores {

	static final String[] COPIED = { ".jks", ".p12", ".pfx" };

	/** The file a key store setting is read from: the setting itself, or its BCFKS copy in FIPS mode. */
	public static String path(String path) {
		return Fips.on() ? copyOf(path) : path;
	}

	/** The BCFKS copy FIPS mode reads in place of a store; the same path for a name it reads as it is. */
	public static String copyOf(String path) {
		if (path == null)
			return null;
		for (String e : COPIED)
			if (path.toLowerCase().endsWith(e))
				return path.substring(0, path.length() - e.length()) + ".bcfks";
		return path;
	}

	/** What a key store file holds, from its first bytes: JKS, JCEKS, PKCS12, BCFKS, PEM, or "" for none of these. */
	public static String sniff(byte[] b) {
		if (b == null || b.length < 4)
			return "";
		int magic = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
		if (magic == 0xFEEDFEED)
			return "JKS";
		if (magic == 0xCECECECE)
			return "JCEKS";
		String head = new String(b, 0, Math.min(b.length, 200), StandardCharsets.ISO_8859_1).trim();
		if (head.startsWith("-----BEGIN"))
			return "PEM";
		if ((b[0] & 0xff) != 0x30)
			return "";
		// A DER SEQUENCE: PKCS#12 goes on with its version, INTEGER 3; a BCFKS store with a SEQUENCE of its data.
		int at = 1;
		int len = b[at] & 0xff;
		at += (len & 0x80) == 0 ? 1 : 1 + (len & 0x7f);
		if (at + 2 >= b.length)
			return "";
		if ((b[at] & 0xff) == 0x02 && (b[at + 1] & 0xff) == 0x01 && (b[at + 2] & 0xff) == 0x03)
			return "PKCS12";
		if ((b[at] & 0xff) == 0x30)
			return "BCFKS";
		return "";
	}

	/** Why FIPS mode would not offer a key with this chain (a weak key, a signature by SHA-1 or MD5), or null. */
	public static String weakness(Certificate[] chain) {
		if (chain == null || chain.length == 0)
			return null;
		List<String> why = new ArrayList<String>();
		if (chain[0].getPublicKey() instanceof RSAKey && ((RSAKey) chain[0].getPublicKey()).getModulus().bitLength() < 2048)
			why.add("an RSA key of " + ((RSAKey) chain[0].getPublicKey()).getModulus().bitLength() + " bits");
		if (chain[0].getPublicKey() instanceof DSAKey)
			why.add("a DSA key");
		for (int x = 0; x < chain.length; x++) {
			if (!(chain[x] instanceof X509Certificate))
				continue;
			X509Certificate c = (X509Certificate) chain[x];
			// a root's signature over itself is not checked by anyone
			if (x > 0 && x == chain.length - 1 && c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
				continue;
			String alg = c.getSigAlgName().toUpperCase();
			if (alg.startsWith("SHA1") || alg.startsWith("MD5") || alg.startsWith("MD2"))
				why.add((x == 0 ? "the certificate" : "the certificate of " + c.getSubjectX500Principal().getName()) + " is signed with " + c.getSigAlgName());
		}
		return why.isEmpty() ? null : String.join(", ", why);
	}

	/** The certificates of a JKS store, read without the JDK's JKS (its integrity check is SHA-1 under the password). */
	public static List<X509Certificate> jksCertificates(InputStream in) throws Exception {
		List<X509Certificate> l = new ArrayList<X509Certificate>();
		DataInputStream d = new DataInputStream(in);
		if (d.readInt() != 0xFEEDFEED)
			throw new java.io.IOException("not a JKS key store");
		int version = d.readInt();
		int count = d.readInt();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int x = 0; x < count; x++) {
			int tag = d.readInt();
			d.readUTF(); // the alias
			d.readLong(); // its date
			if (tag == 1) {
				d.skipNBytes(d.readInt()); // the protected private key
				int chain = d.readInt();
				for (int y = 0; y < chain; y++)
					l.add(cert(d, cf, version));
			} else if (tag == 2) {
				l.add(cert(d, cf, version));
			} else {
				throw new java.io.IOException("a JKS entry of the kind " + tag + " is not one this reads");
			}
		}
		return l;
	}

	static X509Certificate cert(DataInputStream d, CertificateFactory cf, int version) throws Exception {
		if (version == 2)
			d.readUTF(); // the certificate type, X.509
		byte[] b = new byte[d.readInt()];
		d.readFully(b);
		return (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(b));
	}
}
