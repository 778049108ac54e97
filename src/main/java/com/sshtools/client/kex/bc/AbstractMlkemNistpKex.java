package com.sshtools.client.kex.bc;

import com.sshtools.client.components.DiffieHellmanEcdh;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.Digest;
import com.sshtools.common.ssh.components.jce.ECUtils;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * Hybrid post-quantum key exchange combining ML-KEM (FIPS 203) with classical ECDH.
 * <ul>
 *   <li>Client sends concat(mlkem_pub, ecdh_client_pub) as {@code Q_C}</li>
 *   <li>Server sends concat(mlkem_ciphertext, ecdh_server_pub) as {@code Q_S}</li>
 *   <li>Shared secret: {@code K = HASH(mlkem_shared_secret || ecdh_shared_secret)}</li>
 * </ul>
 * <p>
 * Subclasses configure the specific ML-KEM parameters, NIST curve, and hash algorithm.
 */
public abstract class AbstractMlkemNistpKex extends DiffieHellmanEcdh {

	private final MLKEMParameters kemParameters;
	private final int kemPublicKeyBytes;
	private final String ecCurve;

	/**
	 * Set only by encodeQC. decodeQS and generateSecret dereference it, so encodeQC must run
	 * first.
	 */
	protected MLKEMExtractor extractor;
	protected byte[] ecPublicClient;
	protected byte[] ecPublicServer;

	protected AbstractMlkemNistpKex(String algorithmName, String ecCurve, String hashAlgorithm,
			SecurityLevel securityLevel, int priority, MLKEMParameters kemParameters, int kemPublicKeyBytes) {
		super(algorithmName, ecCurve, hashAlgorithm, securityLevel, priority);
		this.ecCurve = ecCurve;
		this.kemParameters = kemParameters;
		this.kemPublicKeyBytes = kemPublicKeyBytes;
	}

	@Override
	protected byte[] encodeQC() {
		// The superclass supplies the encoded EC public key. It is kept because it forms the tail
		// of Q_C.
		ecPublicClient = super.encodeQC();

		// Generate ML-KEM keypair (client)
		MLKEMKeyPairGenerator generator = new MLKEMKeyPairGenerator();
		generator.init(new MLKEMKeyGenerationParameters(JCEComponentManager.getSecureRandom(), kemParameters));
		AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
		// The extractor holds the ML-KEM private key so generateSecret can decapsulate the
		// server's ciphertext.
		extractor = new MLKEMExtractor((MLKEMPrivateKeyParameters) keyPair.getPrivate());
		MLKEMPublicKeyParameters publicKey = (MLKEMPublicKeyParameters) keyPair.getPublic();

		// Hybrid wire format: concat(mlkem_pub, ecdh_client_pub)
		byte[] kemPub = publicKey.getEncoded();
		// copyOf zero-pads to the full length, then arraycopy overwrites the tail. A 1184-byte
		// ML-KEM-768 key plus an n-byte EC key gives 1184 + n bytes.
		byte[] combined = Arrays.copyOf(kemPub, kemPub.length + ecPublicClient.length);
		System.arraycopy(ecPublicClient, 0, combined, kemPub.length, ecPublicClient.length);
		return combined;
	}

	@Override
	protected byte[] decodeQS(byte[] Q_S) {
		int encapLen = extractor.getEncapsulationLength();
		// A Q_S shorter than the ciphertext is rejected. A Q_S of exactly ciphertext length passes
		// and leaves ecPublicServer empty.
		if (Q_S.length < encapLen) {
			throw new IllegalArgumentException("ML-KEM+NISTP Q_S too short: " + Q_S.length);
		}
		// Extract the EC public key from the end of Q_S (after the ML-KEM ciphertext)
		ecPublicServer = Arrays.copyOfRange(Q_S, encapLen, Q_S.length);
		// The whole hybrid value is returned, since generateSecret slices the ciphertext from the
		// start of Q_S.
		return Q_S;
	}

	@Override
	protected byte[] generateSecret()
			throws InvalidKeyException, IllegalStateException, InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, IOException {
		// Classical ECDH shared secret
		keyAgreement.doPhase(ECUtils.decodeKey(ecPublicServer, ecCurve), true);
		byte[] ecdhSecret = keyAgreement.generateSecret();

		// ML-KEM shared secret from the ciphertext portion of Q_S
		byte[] ciphertext = Arrays.copyOfRange(Q_S, 0, extractor.getEncapsulationLength());
		try {
			// K = HASH(mlkem_shared_secret || ecdh_shared_secret)
			Digest digest = (Digest) JCEComponentManager.getInstance().supportedDigests().getInstance(hashAlgorithm);
			// The ML-KEM secret must go in before the ECDH secret to match K. Swapping them
			// changes K, and the peers disagree.
			digest.putBytes(extractor.extractSecret(ciphertext));
			digest.putBytes(ecdhSecret);
			return digest.doFinal();
		} catch (SshException e) {
			// The throws clause has no SshException, so a failed digest lookup surfaces unchecked.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Extract the ML-KEM public key portion from the client's hybrid key.
	 *
	 * @param Q_C the hybrid client key
	 * @return the ML-KEM public key bytes
	 */
	protected byte[] getKemPublicKeyFromClient(byte[] Q_C) {
		// Only a lower bound is checked. Anything past kemPublicKeyBytes belongs to the EC key.
		if (Q_C.length < kemPublicKeyBytes) {
			throw new IllegalArgumentException("ML-KEM+NISTP Q_C too short: " + Q_C.length);
		}
		return Arrays.copyOf(Q_C, kemPublicKeyBytes);
	}

	/**
	 * Extract the EC public key portion from the client's hybrid key.
	 *
	 * @param Q_C the hybrid client key
	 * @return the EC public key bytes
	 */
	protected byte[] getEcPublicKeyFromClient(byte[] Q_C) {
		// A Q_C of exactly kemPublicKeyBytes passes here and yields an empty EC key.
		if (Q_C.length < kemPublicKeyBytes) {
			throw new IllegalArgumentException("ML-KEM+NISTP Q_C too short: " + Q_C.length);
		}
		return Arrays.copyOfRange(Q_C, kemPublicKeyBytes, Q_C.length);
	}
}
