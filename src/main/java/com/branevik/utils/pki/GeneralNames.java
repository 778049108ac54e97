package com.branevik.utils.pki;

import org.bouncycastle.asn1.x509.GeneralName;

/** One encoded GeneralName each, for subject alternative names. */
public class GeneralNames {
	/** A URI name. */
	public static byte[] uri(String uri) throws java.io.IOException {
		return new GeneralName(GeneralName.uniformResourceIdentifier, uri).getEncoded();
	}
}
