package com.branevik.as2core.crypto;

/** The key transport schemes that carry a content key to a recipient's public key. */
public enum KeyTransportAlg {
	/** RSAES-OAEP, with the hash and MGF1 hash given per call. */
	RSA_OAEP
}
