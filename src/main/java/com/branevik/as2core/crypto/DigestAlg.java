package com.branevik.as2core.crypto;

import java.util.Locale;

/**
 * The message digests, with their JCA names and strength classes.
 */
public enum DigestAlg {
	MD5("MD5", "md5", Strength.LEGACY),
	SHA1("SHA-1", "sha1", Strength.COMPAT),
	SHA256("SHA-256", "sha-256", Strength.MODERN),
	SHA384("SHA-384", "sha-384", Strength.MODERN),
	SHA512("SHA-512", "sha-512", Strength.MODERN);

	private final String jcaName;
	private final String micalg;
	private final Strength strength;

	DigestAlg(String jcaName, String micalg, Strength strength) {
		this.jcaName = jcaName;
		this.micalg = micalg;
		this.strength = strength;
	}

	/** The S/MIME name (RFC 5751 micalg), as AS2 writes it in receipts and options. */
	public String micalg() {
		return micalg;
	}

	public String jcaName() {
		return jcaName;
	}

	public Strength strength() {
		return strength;
	}

	/**
	 * The digest a name stands for, or null when unknown. Case, dashes and underscores are ignored, so
	 * "sha-256", "SHA256" and "sha_256" are all SHA256.
	 */
	public static DigestAlg fromName(String name) {
		if (name == null) return null;
		String n = name.trim().toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
		for (DigestAlg d : values()) {
			if (d.name().equals(n)) return d;
		}
		return null;
	}
}
