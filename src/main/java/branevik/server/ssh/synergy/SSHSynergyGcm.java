/*
 * Swaps the AES-128 and AES-256 GCM ciphers offered by an SSH server context for subclasses whose
 * packet transform runs through one reused JCE cipher per direction. install checks each cipher
 * list and registers Factory128 or Factory256 only under names already offered. Each factory
 * builds an Aes128 or Aes256. Their init runs the base class init and then loads a Kept with the
 * key, nonce and cipher, and their transform delegates entirely to that Kept.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.ssh.components.ComponentFactory;
import com.sshtools.common.ssh.components.SshCipher;
import com.sshtools.common.ssh.components.SshCipherFactory;
import com.sshtools.common.ssh.components.jce.AES128Gcm;
import com.sshtools.common.ssh.components.jce.AES256Gcm;
import com.sshtools.server.SshServerContext;

import branevik.handlers.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES128/256-GCM@openssh.com implemented as {@link GCMParameterSpec} +
 * {@link Cipher#updateAAD(byte[])} on top of Synergy's AES-128/256-GCM,
 * keeping one cipher instance per direction and reusing it across packets.
 */
public class SSHSynergyGcm {

	static final String AES128_GCM = "aes128-gcm@openssh.com"; //$NON-NLS-1$
	static final String AES256_GCM = "aes256-gcm@openssh.com"; //$NON-NLS-1$
	static final String SPEC = "AES/GCM/NoPadding"; //$NON-NLS-1$

	/** Replaces Synergy's AES*-GCM with a reused-cipher version, unless crushmft.ssh_gcm_reuse is false. */
	public static void install(SshServerContext ctx) {
		// Only the exact lowercase value false skips the replacement; an unset property or any
		// other value proceeds.
		if (System.getProperty("crushmft.ssh_gcm_reuse", "true").equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		// The client-to-server and server-to-client lists are handled separately, four
		// registrations in all. An exception in any of them is logged and stops the rest, leaving
		// earlier registrations in place.
		try {
			replace(ctx.supportedCiphersCS(), AES128_GCM, new Factory128());
			replace(ctx.supportedCiphersSC(), AES128_GCM, new Factory128());
			replace(ctx.supportedCiphersCS(), AES256_GCM, new Factory256());
			replace(ctx.supportedCiphersSC(), AES256_GCM, new Factory256());
		} catch (Exception e) {
			Log.log("SSH_SERVER", 1, e); //$NON-NLS-1$
		}
	}

	static void replace(ComponentFactory<SshCipher> ciphers, String name, SshCipherFactory<?> factory) {
		// Registering only names already present keeps this from enabling a cipher the context was
		// not configured to offer.
		if (offered(ciphers, name)) {
			ciphers.add(factory);
		}
	}

	static boolean offered(ComponentFactory<SshCipher> ciphers, String name) {
		if (!ciphers.contains(name)) {
			return false;
		}
		String[] order = ciphers.toArray();
		for (int x = 0; x < order.length; x++) {
			if (order[x].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The per-direction cipher state: one key, one GCM cipher instance reused across packets. */
	static final class Kept {

		/**
		 * Holds the mode passed to init: 0 selects encryption and any other value selects
		 * decryption.
		 */
		int mode;
		SecretKeySpec key;
		/** The 12-byte GCM nonce. */
		byte[] nonce;
		Cipher cipher;

		void init(int mode, byte[] iv, byte[] keydata, int keylength, Cipher cipher) {
			this.mode = mode;
			// Only the first keylength bytes of keydata become the key, and only the first 12
			// bytes of iv become the nonce; shorter arrays make arraycopy throw
			// IndexOutOfBoundsException.
			byte[] k = new byte[keylength];
			System.arraycopy(keydata, 0, k, 0, k.length);
			key = new SecretKeySpec(k, "AES"); //$NON-NLS-1$
			nonce = new byte[12];
			System.arraycopy(iv, 0, nonce, 0, nonce.length);
			this.cipher = cipher;
		}

		/**
		 * The first four bytes (the packet length) are authenticated as
		 * additional data and copied as they are; the rest is encrypted or
		 * decrypted.
		 */
		void transform(byte[] src, int start, byte[] dest, int offset, int len) throws IOException {
			// A zero or negative length does nothing and leaves the nonce unchanged.
			if (len <= 0) {
				return;
			}
			if (src.length - start < len) {
				throw new IllegalStateException("Input buffer of " + src.length + " bytes is too small for requested transform length " + len);
			}
			if (dest.length - offset < len) {
				throw new IllegalStateException("Output buffer of " + dest.length + " bytes is too small for requested transform length " + len);
			}
			try {
				// The cipher is re-initialised before every packet with the current nonce and a
				// 128-bit tag. Each packet needs its own nonce, and a JCE GCM cipher will not
				// encrypt twice with the same key and nonce.
				cipher.init((mode == 0) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
				cipher.updateAAD(src, start, 4);
				System.arraycopy(src, start, dest, offset, 4);
				// The payload starts four bytes in, so a len of 4 + n processes n bytes. When
				// encrypting, doFinal also writes the 16-byte tag after them; when decrypting, the
				// tag is expected at the end of the input.
				cipher.doFinal(src, start + 4, len - 4, dest, offset + 4);
				// The nonce advances only after doFinal succeeds, so a failed packet leaves it
				// where it was.
				incrementIv();
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		/** Increments the invocation counter portion of the nonce. */
		void incrementIv() {
			// Bytes 4 to 11 form a big-endian counter with carry, and bytes 0 to 3 never change.
			// For example, a counter ending 00 FF becomes 01 00, and a counter of all FF bytes
			// wraps to zero.
			for (int x = 11; x >= 4; x--) {
				nonce[x]++;
				if (nonce[x] != 0) {
					break;
				}
			}
		}
	}

	public static class Aes128 extends AES128Gcm {

		final Kept kept = new Kept();

		public Aes128() throws IOException {
			super();
		}

		@Override
		public void init(int mode, byte[] iv, byte[] keydata) throws IOException {
			// The base init runs first, so the inherited state is set before the kept cipher
			// obtained from createCipher(SPEC) is loaded with the base class key length.
			super.init(mode, iv, keydata);
			try {
				kept.init(mode, iv, keydata, getKeyLength(), createCipher(SPEC));
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public void transform(byte[] src, int start, byte[] dest, int offset, int len) throws IOException {
			// Packets bypass the base class transform and go only through the kept cipher.
			kept.transform(src, start, dest, offset, len);
		}

	}

	public static class Aes256 extends AES256Gcm {

		final Kept kept = new Kept();

		public Aes256() throws IOException {
			super();
		}

		@Override
		public void init(int mode, byte[] iv, byte[] keydata) throws IOException {
			super.init(mode, iv, keydata);
			try {
				kept.init(mode, iv, keydata, getKeyLength(), createCipher(SPEC));
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public void transform(byte[] src, int start, byte[] dest, int offset, int len) throws IOException {
			kept.transform(src, start, dest, offset, len);
		}
	}

	static class Factory128 implements SshCipherFactory<AES128Gcm> {
		@Override
		public AES128Gcm create() throws NoSuchAlgorithmException, IOException {
			// Each call returns a fresh Aes128 with its own Kept, so no cipher state is shared
			// between the objects created.
			return new Aes128();
		}

		@Override
		public String[] getKeys() {
			return new String[] { AES128_GCM };
		}
	}

	static class Factory256 implements SshCipherFactory<AES256Gcm> {
		@Override
		public AES256Gcm create() throws NoSuchAlgorithmException, IOException {
			// Each call returns a fresh Aes256 with its own Kept.
			return new Aes256();
		}

		@Override
		public String[] getKeys() {
			return new String[] { AES256_GCM };
		}
	}
}
