/*
 * Installs per-exchange guards around the server's key exchange algorithms. install goes through a
 * fixed list of algorithm names and, for each name the context already offers, registers a Factory
 * under that name; each create() call builds a new wrapper subclass, and each wrapper holds its
 * own SSHSynergyKexGuard. Each incoming key exchange message goes first to that guard (allowGex
 * for group exchange, allowInit or allowOnce for the others), which tracks request and init
 * messages in its three flags. The library's processMessage sees a message only when the guard
 * allows it; otherwise refuse has already logged the client and disconnected.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.components.SshKeyExchangeServerFactory;
import com.sshtools.server.components.jce.Curve25519SHA256LibSshServer;
import com.sshtools.server.components.jce.Curve25519SHA256Server;
import com.sshtools.server.components.jce.DiffieHellmanEcdhNistp256;
import com.sshtools.server.components.jce.DiffieHellmanEcdhNistp384;
import com.sshtools.server.components.jce.DiffieHellmanEcdhNistp521;
import com.sshtools.server.components.jce.DiffieHellmanGroup14Sha1JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup14Sha256JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup15Sha512JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup16Sha512JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup17Sha512JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup18Sha512JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroup1Sha1JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroupExchangeSha1JCE;
import com.sshtools.server.components.jce.DiffieHellmanGroupExchangeSha256JCE;
import com.sshtools.server.components.jce.Rsa1024SHA1KeyExchange;
import com.sshtools.server.components.jce.Rsa2048SHA2KeyExchange;
import com.sshtools.synergy.ssh.SshTransport;
import com.sshtools.synergy.ssh.TransportProtocol;

import branevik.handlers.Log;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Wraps the key exchange implementations offered by the server context. Each wrapper refuses a repeated
 * request or init message of a kind within one exchange; a refusal logs the client and disconnects it,
 * and the message is not passed on to the wrapped implementation.
 */
public class SSHSynergyKexGuard {

	/**
	 * These are the standard SSH message numbers. 30 is shared by KEXDH_INIT, KEX_ECDH_INIT and
	 * the old group exchange request because SSH reuses the numbers 30 to 49 for each key exchange
	 * method, so a number only has meaning together with the algorithm whose wrapper checks it.
	 */
	static final int SSH_MSG_KEXDH_INIT = 30;
	static final int SSH_MSG_KEX_ECDH_INIT = 30;
	static final int SSH_MSG_KEXRSA_SECRET = 31;
	static final int SSH_MSG_KEY_DH_GEX_REQUEST_OLD = 30;
	static final int SSH_MSG_KEY_DH_GEX_INIT = 32;
	static final int SSH_MSG_KEY_DH_GEX_REQUEST = 34;

	static final String ECDH_SHA2_NISTP256 = "ecdh-sha2-nistp256";
	static final String ECDH_SHA2_NISTP384 = "ecdh-sha2-nistp384";
	static final String ECDH_SHA2_NISTP521 = "ecdh-sha2-nistp521";

	/**
	 * This is the state for one exchange. requested marks that a group request was seen.
	 * init_received marks that the counted init or secret message was seen, and both allowGex and
	 * allowOnce use it. refused latches after the first refusal, so every later message is blocked
	 * without another log line or disconnect.
	 */
	boolean requested = false;
	boolean init_received = false;
	boolean refused = false;

	/** Put the guarded wrappers into the server context. */
	public static void install(SshServerContext ctx) {
		// Only the names listed here are wrapped; an algorithm offered under any other name keeps
		// its original implementation.
		replace(ctx, "diffie-hellman-group-exchange-sha256", GexSha256.class);
		replace(ctx, "diffie-hellman-group-exchange-sha1", GexSha1.class);
		replace(ctx, "diffie-hellman-group1-sha1", Group1Sha1.class);
		replace(ctx, "diffie-hellman-group14-sha1", Group14Sha1.class);
		replace(ctx, "diffie-hellman-group14-sha256", Group14Sha256.class);
		replace(ctx, "diffie-hellman-group15-sha512", Group15Sha512.class);
		replace(ctx, "diffie-hellman-group16-sha512", Group16Sha512.class);
		replace(ctx, "diffie-hellman-group17-sha512", Group17Sha512.class);
		replace(ctx, "diffie-hellman-group18-sha512", Group18Sha512.class);
		replace(ctx, "curve25519-sha256", Curve25519Sha256.class);
		replace(ctx, "curve25519-sha256@libssh.org", Curve25519Sha256LibSsh.class);
		replace(ctx, "ecdh-sha2-nistp256", EcdhNistp256.class);
		replace(ctx, "ecdh-sha2-nistp384", EcdhNistp384.class);
		replace(ctx, "ecdh-sha2-nistp521", EcdhNistp521.class);
		replace(ctx, "rsa2048-sha256", Rsa2048Sha256.class);
		replace(ctx, "rsa1024-sha1", Rsa1024Sha1.class);
	}

	static void replace(SshServerContext ctx, String name, Class<? extends SshKeyExchangeServer> guarded) {
		// A name the context does not already offer is skipped, so install never enables an
		// algorithm that was not supported before.
		if (offered(ctx, name)) {
			ctx.supportedKeyExchanges().add(new Factory(name, guarded));
		}
	}

	static boolean offered(SshServerContext ctx, String name) {
		if (!ctx.supportedKeyExchanges().contains(name)) {
			return false;
		}
		// Returns true only when the name passes contains and is also found by exact equals in the
		// array form of the list; an empty list gives false.
		String order[] = ctx.supportedKeyExchanges().toArray();
		for (int x = 0; x < order.length; x++) {
			if (order[x].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** True when the message may be processed. */
	boolean allowGex(byte[] msg, boolean skipped_guess, SshTransport transport) {
		// Once refused, every later message is blocked, even one that would otherwise pass.
		if (refused) {
			return false;
		}
		// Null or empty messages pass unchecked. So does any message that arrives while a guessed
		// first packet is being skipped, and it is not counted, so an ignored guess does not use
		// up the single allowed request.
		if (msg == null || msg.length == 0 || skipped_guess) {
			return true;
		}
		// The first byte is the message number; masking with 0xff turns (byte)200, which is -56,
		// back into 200.
		int type = msg[0] & 0xff;
		// Example: 34 then 32 both pass. A later 34 or 30 is refused as a second request, a 32
		// sent before any 34 or 30 is refused, and a second 32 is refused. Other message types
		// pass without changing state.
		if (type == SSH_MSG_KEY_DH_GEX_REQUEST || type == SSH_MSG_KEY_DH_GEX_REQUEST_OLD) {
			if (requested) {
				return refuse("a second SSH_MSG_KEY_DH_GEX_REQUEST", type, transport);
			}
			requested = true;
		} else if (type == SSH_MSG_KEY_DH_GEX_INIT) {
			if (!requested) {
				return refuse("SSH_MSG_KEY_DH_GEX_INIT before any group request", type, transport);
			}
			if (init_received) {
				return refuse("a second SSH_MSG_KEY_DH_GEX_INIT", type, transport);
			}
			init_received = true;
		}
		return true;
	}

	/**
	 * The fixed-group wrappers use this to count SSH_MSG_KEXDH_INIT (30); the first one passes and
	 * a second is refused.
	 */
	boolean allowInit(byte[] msg, boolean guess_pending, SshTransport transport) {
		return allowOnce(msg, SSH_MSG_KEXDH_INIT, "SSH_MSG_KEXDH_INIT", guess_pending, transport);
	}

	/**
	 * The first message of counted_type passes and any later one is refused; other types always
	 * pass and set nothing. While guess_pending is true, even the counted type passes without
	 * being counted.
	 */
	boolean allowOnce(byte[] msg, int counted_type, String counted_name, boolean guess_pending, SshTransport transport) {
		if (refused) {
			return false;
		}
		// Null or empty input carries no type, so it goes on to the wrapped implementation
		// unchecked.
		if (msg == null || msg.length == 0) {
			return true;
		}
		int type = msg[0] & 0xff;
		if (type != counted_type || guess_pending) {
			return true;
		}
		if (init_received) {
			return refuse("a second " + counted_name, type, transport);
		}
		init_received = true;
		return true;
	}

	/**
	 * refused is set before logging, so every later message stops at the top of allowGex or
	 * allowOnce. The client's identification is added to the log line only when the transport is a
	 * TransportProtocol. Disconnect reason 2 is SSH_DISCONNECT_PROTOCOL_ERROR. The method always
	 * returns false, so callers return its result as their allow decision.
	 */
	boolean refuse(String problem, int type, SshTransport transport) {
		refused = true;
		String client = "";
		if (transport instanceof TransportProtocol) {
			client = " (" + ((TransportProtocol)transport).getRemoteIdentification() + ")";
		}
		Log.log("SERVER", 0, "SFTP: the client" + client + " sent " + problem + " in one key exchange, disconnecting.");
		transport.disconnect(2, "Unexpected key exchange message " + type);
		return false;
	}

	/** Creates a fresh guard and algorithm object per negotiated exchange. */
	static class Factory implements SshKeyExchangeServerFactory<SshKeyExchangeServer> {
		/**
		 * name is both the single key that getKeys returns and the algorithm named in error text;
		 * guarded needs a no-argument constructor that reflection can call.
		 */
		final String name;
		final Class<? extends SshKeyExchangeServer> guarded;

		Factory(String name, Class<? extends SshKeyExchangeServer> guarded) {
			this.name = name;
			this.guarded = guarded;
		}

		/**
		 * Each call reflects a new instance, so each exchange gets a fresh guard with all three
		 * flags false. A missing or failing constructor surfaces as an IOException that names the
		 * algorithm.
		 */
		public SshKeyExchangeServer create() throws NoSuchAlgorithmException, IOException {
			try {
				return guarded.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IOException("Key exchange " + name + ":" + e, e);
			}
		}

		public String[] getKeys() {
			return new String[] { name };
		}
	}

	/**
	 * The group exchange wrappers use allowGex. The second argument is true while a guessed first
	 * packet is announced but not used. Returning true without calling super drops a blocked
	 * message, after refuse has run.
	 */
	public static class GexSha256 extends DiffieHellmanGroupExchangeSha256JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowGex(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	/**
	 * Same check as GexSha256, for the SHA-1 group exchange.
	 */
	public static class GexSha1 extends DiffieHellmanGroupExchangeSha1JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowGex(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	/**
	 * The wrappers from here through Group18Sha512 count SSH_MSG_KEXDH_INIT through allowInit and
	 * otherwise behave like the group exchange wrappers.
	 */
	public static class Group1Sha1 extends DiffieHellmanGroup1Sha1JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group14Sha1 extends DiffieHellmanGroup14Sha1JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group14Sha256 extends DiffieHellmanGroup14Sha256JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group15Sha512 extends DiffieHellmanGroup15Sha512JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group16Sha512 extends DiffieHellmanGroup16Sha512JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group17Sha512 extends DiffieHellmanGroup17Sha512JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Group18Sha512 extends DiffieHellmanGroup18Sha512JCE {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowInit(msg, this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	/**
	 * The curve25519 and NIST ECDH wrappers count SSH_MSG_KEX_ECDH_INIT through allowOnce with the
	 * same guessed-packet rule.
	 */
	public static class Curve25519Sha256 extends Curve25519SHA256Server {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Curve25519Sha256LibSsh extends Curve25519SHA256LibSshServer {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class EcdhNistp256 extends DiffieHellmanEcdhNistp256 {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class EcdhNistp384 extends DiffieHellmanEcdhNistp384 {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class EcdhNistp521 extends DiffieHellmanEcdhNistp521 {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", this.firstPacketFollows && !this.useFirstPacket, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	/**
	 * The RSA wrappers pass false for guess_pending, so every SSH_MSG_KEXRSA_SECRET is counted and
	 * only the first reaches the exchange.
	 */
	public static class Rsa2048Sha256 extends Rsa2048SHA2KeyExchange {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEXRSA_SECRET, "SSH_MSG_KEXRSA_SECRET", false, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}

	public static class Rsa1024Sha1 extends Rsa1024SHA1KeyExchange {
		final SSHSynergyKexGuard guard = new SSHSynergyKexGuard();

		public boolean processMessage(byte[] msg) throws SshException, java.io.IOException {
			if (!guard.allowOnce(msg, SSH_MSG_KEXRSA_SECRET, "SSH_MSG_KEXRSA_SECRET", false, this.transport)) {
				return true;
			}
			return super.processMessage(msg);
		}
	}
}
