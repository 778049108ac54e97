package branevik.handlers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The keys the TLS ports serve: which keystore a port's setting names, the chain a port sends
 * (its root left out) and the certificates the server makes itself.
 */
public class SSLKeyManager {

	/** The keystore a port's setting names: an empty setting is the builtin one. */
	public static String keyStoreForPort(String setting) {
		return setting == null || setting.trim().equals("") ? "builtin" : setting.trim();
	}

	/**
	 * The chain as a port sends it: a self-signed root at its end is left out, since a client that
	 * trusts it has it already. A chain of the leaf alone stays as it is.
	 */
	public static Certificate[] servedChain(Certificate[] chain) {
		if (chain == null || chain.length < 2 || !(chain[chain.length - 1] instanceof X509Certificate))
			return chain;
		X509Certificate last = (X509Certificate) chain[chain.length - 1];
		if (!last.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
			return chain;
		Certificate[] served = new Certificate[chain.length - 1];
		System.arraycopy(chain, 0, served, 0, served.length);
		return served;
	}

	/** Puts each key entry of the store (in memory) with its served chain. */
	public static void trimServedChains(KeyStore ks, String keystore, char[] keyPass, char[] storePass) throws Exception {
		Enumeration aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement().toString();
			if (!ks.isKeyEntry(alias))
				continue;
			Certificate[] chain = ks.getCertificateChain(alias);
			Certificate[] served = servedChain(chain);
			if (served == chain)
				continue;
			char[] pass = keyPass;
			java.security.Key key;
			try {
				key = ks.getKey(alias, keyPass);
			} catch (Exception e) {
				key = ks.getKey(alias, storePass);
				pass = storePass;
			}
			ks.setKeyEntry(alias, key, pass, served);
			Log.log("SERVER", 2, "Keystore " + keystore + " entry " + alias + ": its root is not served.");
		}
	}

	/**
	 * A certificate for the public key, signed with the private key (self-signed), valid for days
	 * from now; names is a comma list of DNS names (an address for one that is an IP).
	 */
	public static X509Certificate generateCert(String cn, String ou, String o, String l, String st, String c, String email, int days, PublicKey pub, PrivateKey priv, String sigAlg, String names) throws Exception {
		X500NameBuilder dn = new X500NameBuilder(BCStyle.INSTANCE);
		String[][] parts = { { "CN", cn }, { "OU", ou }, { "O", o }, { "L", l }, { "ST", st }, { "C", c }, { "E", email } };
		for (int x = 0; x < parts.length; x++)
			if (parts[x][1] != null && !parts[x][1].equals(""))
				dn.addRDN(BCStyle.INSTANCE.attrNameToOID(parts[x][0]), parts[x][1]);
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn.build(), new BigInteger(64, Common.rn), new Date(now - 60000L), new Date(now + days * 86400000L), dn.build(), pub);
		Vector sans = new Vector();
		String[] list = names == null ? new String[0] : names.split(",");
		for (int x = 0; x < list.length; x++)
			if (!list[x].trim().equals(""))
				sans.addElement(new GeneralName(list[x].trim().matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*") ? GeneralName.iPAddress : GeneralName.dNSName, list[x].trim()));
		if (sans.size() > 0)
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames((GeneralName[]) sans.toArray(new GeneralName[0])));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).build(priv)));
	}

	/**
	 * The certificate an ACME tls-alpn-01 challenge is answered with (RFC 8737): self-signed for
	 * name, with the SHA-256 of the key authorization in the critical acmeIdentifier extension.
	 */
	public static X509Certificate createTlsAlpn01Certificate(KeyPair kp, String name, byte[] digest) throws Exception {
		X500NameBuilder dn = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name);
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn.build(), new BigInteger(64, Common.rn), new Date(now - 60000L), new Date(now + 7 * 86400000L), dn.build(), kp.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, name)));
		b.addExtension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.31"), true, new DEROctetString(digest));
		String alg = kp.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(alg).build(kp.getPrivate())));
	}
}
