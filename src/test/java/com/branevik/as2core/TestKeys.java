/*
 * Gives tests RSA key material: keys() makes a fresh 2048-bit pair, and cert() makes a self-signed
 * certificate for such a pair. The DN is both issuer and subject, and the signature uses the
 * pair's own private key with SHA256withRSA. Callers combine them as cert(keys(), "CN=...").
 */
package com.branevik.as2core;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** RSA keys and self-signed certificates made for a test. */
public final class TestKeys {

	private TestKeys() {
	}

	public static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	public static X509Certificate cert(KeyPair k, String dn) throws Exception {
		Date now = new Date();
		// The serial is the current time in milliseconds, so certificates made in the same
		// millisecond share one; validity runs from 60000 ms back, so a clock slightly behind
		// already accepts it, to 86400000 ms (one day) ahead.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), new X500Name(dn), k.getPublic());
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
	}
}
