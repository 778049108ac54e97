package com.sshtools.client.kex.bc;

import com.sshtools.client.SshClientContext;
import com.sshtools.client.SshKeyExchangeClient;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.ComponentManager;
import com.sshtools.common.ssh.components.Digest;
import com.sshtools.common.ssh.components.SshPrivateKey;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.Curve25519;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;
import com.sshtools.common.sshd.SshMessage;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.synergy.ssh.SshTransport;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters;
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters;

/**
 * Streamlined NTRU Prime 761 (Bouncy Castle) joined with X25519, the client side.
 * <ul>
 *   <li>The client sends {@code Q_C = concat(sntrup761_pub, x25519_client_pub)}</li>
 *   <li>The server answers {@code Q_S = concat(sntrup761_ciphertext, x25519_server_pub)}</li>
 *   <li>{@code K = SHA-512(sntrup761_key || x25519_secret)}, taken into the hashes as a string</li>
 * </ul>
 */
public class Sntrup761X25519SHA512DH extends SshKeyExchangeClient {

	public static final int SSH_MSG_KEX_ECDH_INIT = 30;
	public static final int SSH_MSG_KEX_ECDH_REPLY = 31;

	final String name;
	SNTRUPrimeKEMExtractor extractor;
	byte[] x25519Private;
	byte[] Q_C;
	byte[] Q_S;

	/**
	 * A shared secret that the library's hashes take as it is, a string of its bytes, where they
	 * take a BigInteger's bytes.
	 */
	static class StringSecret extends BigInteger {
		final byte[] bytes;

		StringSecret(byte[] bytes) {
			super(1, bytes);
			this.bytes = bytes.clone();
		}

		@Override
		public byte[] toByteArray() {
			return bytes.clone();
		}
	}

	protected Sntrup761X25519SHA512DH(String name) {
		super("SHA-512", SecurityLevel.PARANOID, 6000);
		this.name = name;
	}

	@Override
	public String getAlgorithm() {
		return name;
	}

	public String getProvider() {
		return "BC";
	}

	/** The client's keys and Q_C. */
	void initCrypto() {
		SNTRUPrimeKeyPairGenerator generator = new SNTRUPrimeKeyPairGenerator();
		generator.init(new SNTRUPrimeKeyGenerationParameters(JCEComponentManager.getSecureRandom(), SNTRUPrimeParameters.sntrup761));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		extractor = new SNTRUPrimeKEMExtractor((SNTRUPrimePrivateKeyParameters) pair.getPrivate());
		byte[] kemPublic = ((SNTRUPrimePublicKeyParameters) pair.getPublic()).getEncoded();
		byte[] x25519Public = new byte[32];
		x25519Private = new byte[32];
		JCEComponentManager.getSecureRandom().nextBytes(x25519Private);
		Curve25519.keygen(x25519Public, null, x25519Private);
		Q_C = Arrays.copyOf(kemPublic, kemPublic.length + x25519Public.length);
		System.arraycopy(x25519Public, 0, Q_C, kemPublic.length, x25519Public.length);
	}

	public void test() {
		initCrypto();
	}

	@Override
	public void init(SshTransport<SshClientContext> transport, String clientId, String serverId, byte[] clientKexInit, byte[] serverKexInit,
			SshPrivateKey prvkey, SshPublicKey pubkey, boolean firstPacketFollows, boolean useFirstPacket) throws IOException, SshException {
		this.transport = transport;
		this.clientId = clientId;
		this.serverId = serverId;
		this.clientKexInit = clientKexInit;
		this.serverKexInit = serverKexInit;
		try {
			initCrypto();
		} catch (Exception e) {
			throw new SshException(e, SshException.KEY_EXCHANGE_FAILED);
		}
		transport.postMessage(new SshMessage() {
			public boolean writeMessageIntoBuffer(ByteBuffer buf) {
				buf.put((byte) SSH_MSG_KEX_ECDH_INIT);
				buf.putInt(Q_C.length);
				buf.put(Q_C);
				return true;
			}

			public void messageSent(Long sequenceNo) {
				if (Log.isDebugEnabled())
					Log.debug("Sent SSH_MSG_KEX_ECDH_INIT");
			}
		}, true);
	}

	@Override
	public boolean processMessage(byte[] resp) throws SshException, IOException {
		if (resp[0] != SSH_MSG_KEX_ECDH_REPLY)
			return false;
		try (ByteArrayReader reply = new ByteArrayReader(resp, 1, resp.length - 1)) {
			hostKey = reply.readBinaryString();
			Q_S = reply.readBinaryString();
			signature = reply.readBinaryString();
			int encapsulation = extractor.getEncapsulationLength();
			if (Q_S.length != encapsulation + 32)
				throw new SshException("sntrup761x25519 Q_S has " + Q_S.length + " bytes", SshException.KEY_EXCHANGE_FAILED);
			byte[] kemSecret = extractor.extractSecret(Arrays.copyOf(Q_S, encapsulation));
			byte[] x25519Secret = new byte[32];
			Curve25519.curve(x25519Secret, x25519Private, Arrays.copyOfRange(Q_S, encapsulation, Q_S.length));
			Digest digest = ComponentManager.getInstance().supportedDigests().getInstance(getHashAlgorithm());
			digest.putBytes(kemSecret);
			digest.putBytes(x25519Secret);
			secret = new StringSecret(digest.doFinal());
			calculateExchangeHash();
			transport.sendNewKeys();
		} catch (SshException e) {
			throw e;
		} catch (Exception e) {
			throw new SshException("Failed to process key exchange", SshException.INTERNAL_ERROR, e);
		}
		return true;
	}

	protected void calculateExchangeHash() throws SshException {
		Digest hash = ComponentManager.getInstance().supportedDigests().getInstance(getHashAlgorithm());
		hash.putString(clientId);
		hash.putString(serverId);
		hash.putInt(clientKexInit.length);
		hash.putBytes(clientKexInit);
		hash.putInt(serverKexInit.length);
		hash.putBytes(serverKexInit);
		hash.putInt(hostKey.length);
		hash.putBytes(hostKey);
		hash.putInt(Q_C.length);
		hash.putBytes(Q_C);
		hash.putInt(Q_S.length);
		hash.putBytes(Q_S);
		hash.putBigInteger(secret);
		exchangeHash = hash.doFinal();
	}
}
