/*
 * Binds the hybrid exchange to ML-KEM-768, the secp256r1 curve and SHA-256; the base class does
 * all key work, and the nested factory returns a new instance on each create call.
 */
package com.sshtools.client.kex.bc;

import com.sshtools.client.SshKeyExchangeClientFactory;
import com.sshtools.common.ssh.SecurityLevel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;

/**
 * Hybrid key exchange combining ML-KEM-768 (FIPS 203) with NIST P-256 ECDH
 * and SHA-256.
 */
public class Mlkem768Nistp256SHA256 extends AbstractMlkemNistpKex {

	public static class Mlkem768Nistp256SHA256Factory
			implements SshKeyExchangeClientFactory<Mlkem768Nistp256SHA256> {

		@Override
		public Mlkem768Nistp256SHA256 create() throws NoSuchAlgorithmException, IOException {
			return new Mlkem768Nistp256SHA256();
		}

		@Override
		public String[] getKeys() {
			return new String[] { "mlkem768nistp256-sha256" };
		}
	}

	public Mlkem768Nistp256SHA256() {
		// 1184 is where the base class splits a client key, so it must equal the encoded
		// ml_kem_768 public key length.
		super("mlkem768nistp256-sha256", "secp256r1", "SHA-256", SecurityLevel.PARANOID, 99997,
				MLKEMParameters.ml_kem_768, 1184);
	}
}
