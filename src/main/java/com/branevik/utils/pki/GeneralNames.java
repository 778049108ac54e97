package com.branevik.utils.pki;

import org.bouncycastle.asn1.x509.GeneralName;

/** One encoded GeneralName each, for subject alternative names. */
public class GeneralNames {
	/** A URI name. */
	public static byte[] uri(String uri) throws java.io.IOException {
		return new GeneralName(GeneralName.uniformResourceIdentifier, uri).getEncoded();
	}

	/** A DNS name. */
	public static byte[] dns(String host) throws java.io.IOException {
		return new GeneralName(GeneralName.dNSName, host).getEncoded();
	}

	/** An IP address, v4 or v6, in its text form. */
	public static byte[] ip(String address) throws java.io.IOException {
		return new GeneralName(GeneralName.iPAddress, address).getEncoded();
	}
}
