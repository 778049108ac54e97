package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.crypto.Strength;

import java.util.Locale;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

/**
 * The content ciphers of CMS EnvelopedData that AS2 partners use, with the names AS2 settings give them.
 */
public enum ContentCipher {
	AES128("aes128", CMSAlgorithm.AES128_CBC, Strength.MODERN),
	AES192("aes192", CMSAlgorithm.AES192_CBC, Strength.MODERN),
	AES256("aes256", CMSAlgorithm.AES256_CBC, Strength.MODERN),
	TRIPLE_DES("3des", CMSAlgorithm.DES_EDE3_CBC, Strength.LEGACY),
	RC2("rc2", CMSAlgorithm.RC2_CBC, Strength.LEGACY),
	DES("des", new ASN1ObjectIdentifier("1.3.14.3.2.7"), Strength.LEGACY);

	private final String setting;
	private final ASN1ObjectIdentifier oid;
	private final Strength strength;

	ContentCipher(String setting, ASN1ObjectIdentifier oid, Strength strength) {
		this.setting = setting;
		this.oid = oid;
		this.strength = strength;
	}

	/** The name in task and partner settings, e.g. "aes128" or "3des". */
	public String setting() {
		return setting;
	}

	ASN1ObjectIdentifier oid() {
		return oid;
	}

	public Strength strength() {
		return strength;
	}

	/** The cipher a setting names, or null. */
	public static ContentCipher fromSetting(String s) {
		String n = s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
		for (ContentCipher c : values()) {
			if (c.setting.equals(n)) return c;
		}
		return null;
	}

	static ContentCipher of(String oid) {
		for (ContentCipher c : values()) {
			if (c.oid.getId().equals(oid)) return c;
		}
		return null;
	}
}
