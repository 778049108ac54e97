/*
 * Tests FipsKeyStores' handling of keystore files and certificate chains. Keystores are built in
 * memory with the JDK and checked by their bytes: format detection, reading certificates from JKS
 * content, and mapping paths to the store FIPS mode uses. Certificates are self-signed ones made
 * with Bouncy Castle's builders, so key size and signature algorithm can be chosen per chain.
 */
package com.branevik.utils.fips;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

public class FipsKeyStoresTest {

	/**
	 * Issuer and subject are the same name, so the certificate is self-signed; serial 1, valid
	 * from now for one day (86,400,000 ms).
	 */
	static X509Certificate cert(KeyPair kp, String sig, String cn) throws Exception {
		X500Name n = new X500Name("CN=" + cn);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), n, kp.getPublic()).build(new JcaContentSignerBuilder(sig).build(kp.getPrivate())));
	}

	static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		return g.generateKeyPair();
	}

	static byte[] store(KeyStore ks, char[] pass) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pass);
		return out.toByteArray();
	}

	/** A JKS store's certificates are read without the JDK's JKS, from key entries and trusted entries alike; the kinds are told apart. */
	@Test
	public void jksCertificatesAndKinds() throws Exception {
		KeyPair strong = rsa(2048);
		X509Certificate good = cert(strong, "SHA256withRSA", "good");
		X509Certificate ca = cert(rsa(2048), "SHA256withRSA", "ca");
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("key", strong.getPrivate(), "a password of length".toCharArray(), new Certificate[] { good });
		jks.setCertificateEntry("ca", ca);
		byte[] b = store(jks, "a password of length".toCharArray());
		assertEquals("JKS", FipsKeyStores.sniff(b));
		// Two certificates: the single one in the key entry's chain and the trusted "ca" entry.
		List<X509Certificate> certs = FipsKeyStores.jksCertificates(new ByteArrayInputStream(b));
		assertEquals(2, certs.size());
		assertTrue(certs.contains(good) && certs.contains(ca));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setCertificateEntry("ca", ca);
		assertEquals("PKCS12", FipsKeyStores.sniff(store(p12, "a password of length".toCharArray())));
		assertEquals("PEM", FipsKeyStores.sniff("\n-----BEGIN CERTIFICATE-----\n".getBytes()));
		// Content of no known format gives an empty string, not null.
		assertEquals("", FipsKeyStores.sniff("plain text".getBytes()));
		// copyOf maps a .jks path to a .bcfks path whatever its case, and leaves a .pem path as it
		// is; path leaves this .jks path unchanged.
		assertEquals("/k/server.bcfks", FipsKeyStores.copyOf("/k/server.JKS"));
		assertEquals("/k/server.pem", FipsKeyStores.copyOf("/k/server.pem"));
		assertEquals("/k/server.jks", FipsKeyStores.path("/k/server.jks"));
	}

	/** A chain FIPS mode would not offer: a short key, a SHA-1 signature; a root's signature over itself is not held against it. */
	@Test
	public void weakChains() throws Exception {
		KeyPair root = rsa(2048);
		// The root is signed with SHA1withRSA, but over itself, so the chain counts as not weak
		// and null is returned.
		assertNull(FipsKeyStores.weakness(new Certificate[] { cert(rsa(2048), "SHA256withRSA", "leaf"), cert(root, "SHA1withRSA", "root") }));
		String w = FipsKeyStores.weakness(new Certificate[] { cert(rsa(1024), "SHA1withRSA", "old") });
		// The message names both faults: the 1024-bit key and the SHA1withRSA signature.
		assertTrue(w.contains("1024 bits") && w.contains("SHA1withRSA"), w);
	}
}
