/*
 * Exposes the inherited NTRU Prime plus X25519 exchange under an OpenSSH-style algorithm name,
 * overriding no protocol methods; the nested factory returns a new instance on each create call.
 */
package com.sshtools.client.kex.bc;

import com.sshtools.client.SshKeyExchangeClientFactory;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * sntrup761x25519-sha512@openssh.com - NTRU Prime + X25519.
 * Thin wrapper providing the OpenSSH-compatible algorithm name.
 */
public class Sntrup761X25519SHA512DHatOpenSSHdotCOM extends Sntrup761X25519SHA512DH {

	public static class Sntrup761X25519SHA512DHatOpenSSHdotCOMFactory
			implements SshKeyExchangeClientFactory<Sntrup761X25519SHA512DHatOpenSSHdotCOM> {

		@Override
		public Sntrup761X25519SHA512DHatOpenSSHdotCOM create() throws NoSuchAlgorithmException, IOException {
			return new Sntrup761X25519SHA512DHatOpenSSHdotCOM();
		}

		@Override
		public String[] getKeys() {
			return new String[] { "sntrup761x25519-sha512@openssh.com" };
		}
	}

	public Sntrup761X25519SHA512DHatOpenSSHdotCOM() {
		// This string matches the one getKeys returns, so the factory key and the instance's
		// algorithm name agree.
		super("sntrup761x25519-sha512@openssh.com");
	}
}
