package com.branevik.utils.fips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SSH algorithms FIPS mode offers, whatever a port's or an item's own lists say, and the keys it does not take. */
public class FipsSsh {

	/** Offered after AES-CTR when sftp_allow_cbc_ciphers is on. */
	public static final List<String> CBC_CIPHERS = Arrays.asList("aes256-cbc", "aes192-cbc", "aes128-cbc");

	public static List<String> kex() {
		return Arrays.asList("ecdh-sha2-nistp521", "ecdh-sha2-nistp384", "ecdh-sha2-nistp256", "diffie-hellman-group18-sha512", "diffie-hellman-group16-sha512", "diffie-hellman-group14-sha256", "diffie-hellman-group-exchange-sha256");
	}

	public static List<String> publicKeys() {
		return Arrays.asList("ecdsa-sha2-nistp521", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp256", "ssh-ed25519", "rsa-sha2-512", "rsa-sha2-256");
	}

	public static List<String> ciphers(boolean allowCbc) {
		List<String> l = new ArrayList<String>(Arrays.asList("aes256-gcm@openssh.com", "aes128-gcm@openssh.com", "aes256-ctr", "aes192-ctr", "aes128-ctr"));
		if (allowCbc)
			l.addAll(CBC_CIPHERS);
		return l;
	}

	public static List<String> macs() {
		return Arrays.asList("hmac-sha2-512-etm@openssh.com", "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512", "hmac-sha2-256");
	}

	/** The names of a list as a setting holds it: commas or spaces between them. */
	public static String[] names(String list) {
		List<String> l = new ArrayList<String>();
		for (String s : (list == null ? "" : list).split("[,\\s]+"))
			if (!s.trim().equals(""))
				l.add(s.trim());
		return l.toArray(new String[0]);
	}

	/** The names FIPS mode does not offer, in their order. */
	public static List<String> dropped(String[] names, List<String> allowed) {
		List<String> l = new ArrayList<String>();
		if (names != null)
			for (String n : names)
				if (n != null && !n.trim().equals("") && !allowed.contains(n.trim().toLowerCase()) && !l.contains(n.trim()))
					l.add(n.trim());
		return l;
	}

	/** Why FIPS mode does not take a key of this algorithm and size, or null when it does. */
	public static String weakKey(String alg, int bits) {
		String a = alg == null ? "" : alg.toLowerCase();
		if (a.contains("dss") || a.contains("dsa") && !a.contains("ecdsa"))
			return "a DSA key";
		if (a.contains("rsa") && bits < 2048)
			return "an RSA key of " + bits + " bits (2048 at least)";
		return null;
	}

	/** A Diffie-Hellman group exchange size as FIPS mode uses it: 2048 bits at least. */
	public static int dhBits(int bits) {
		return Math.max(2048, bits);
	}
}
