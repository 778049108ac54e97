/*
 * Binds the hybrid exchange to ML-KEM-1024, the secp384r1 curve and SHA-384; the base class does
 * all key work, and the nested factory returns a new instance on each create call.
 */
package com.sshtools.client.kex.bc;

import com.sshtools.client.SshKeyExchangeClientFactory;
import com.sshtools.common.ssh.SecurityLevel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;

/**
 * Hybrid key exchange combining ML-KEM-1024 (FIPS 203, NIST Level 5) with
 * NIST P-384 ECDH and SHA-384.
 */
public class Mlkem1024Nistp384SHA384 extends AbstractMlkemNistpKex {

	public static class Mlkem1024Nistp384SHA384Factory
			implements SshKeyExchangeClientFactory<Mlkem1024Nistp384SHA384> {

		@Override
		public Mlkem1024Nistp384SHA384 create() throws NoSuchAlgorithmException, IOException {
			return new Mlkem1024Nistp384SHA384();
		}

		@Override
		public String[] getKeys() {
			return new String[] { "mlkem1024nistp384-sha384" };
		}
	}

	public Mlkem1024Nistp384SHA384() {
		// 1568 is where the base class splits a client key, so it must equal the encoded
		// ml_kem_1024 public key length.
		super("mlkem1024nistp384-sha384", "secp384r1", "SHA-384", SecurityLevel.PARANOID, 99996,
				MLKEMParameters.ml_kem_1024, 1568);
	}
}
