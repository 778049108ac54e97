package com.branevik.client;

import java.security.MessageDigest;

/**
 * The checksum of a transfer, computed as its bytes pass. The algorithm is the server's
 * hash_algorithm (MD5 when none is set); native_exec asks for the operating system's md5sum
 * where the server allows it. A calculator that is not enabled computes nothing.
 */
public class MD5Calculator {
	boolean native_exec = false;
	boolean enabled = true;
	MessageDigest md = null;

	public MD5Calculator(boolean native_exec, String algorithm, boolean enabled) throws Exception {
		this.native_exec = native_exec;
		this.enabled = enabled;
		if (enabled)
			md = MessageDigest.getInstance(algorithm == null || algorithm.trim().equals("") ? "MD5" : algorithm.trim());
	}

	/** Adds the bytes that passed. */
	public void update(byte[] b, int off, int len) {
		if (md != null)
			md.update(b, off, len);
	}

	/** The checksum (lower case hex) of the bytes that passed, "" when not enabled. */
	public String hex() {
		return md == null ? "" : Common.bytesToHex(md.digest()).toLowerCase();
	}

	/** With the digest to use, such as the FIPS module's MD5. */
	public MD5Calculator(MessageDigest md, boolean enabled) {
		this.enabled = enabled;
		this.md = enabled ? md : null;
	}
}
