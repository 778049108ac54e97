package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES-GCM over a stream, with a 12-byte IV.
 *
 * <p>Encryption is the JCA's own AES/GCM, which hands out ciphertext as it goes. JCA GCM decryption
 * holds back all plaintext until the tag is checked, so decryption runs AES/CTR from the GCM counter
 * and keeps the GHASH itself: plaintext flows at once, and {@link #finishDecrypt} checks the tag at the
 * end. A caller that sees the tag fail must discard what it was given.</p>
 */
public final class GcmCipher {

	/** GCM's limit on one message: 2^32 - 2 blocks. */
	private static final long MAX_TEXT_BYTES = ((1L << 32) - 2) * 16;

	/** The reduction of the four bits shifted out of the 128-bit value, for the 4-bit table method. */
	private static final long[] LAST4 = {
			0x0000, 0x1c20, 0x3840, 0x2460, 0x7080, 0x6ca0, 0x48c0, 0x54e0,
			0xe100, 0xfd20, 0xd940, 0xc560, 0x9180, 0x8da0, 0xa9c0, 0xb5e0};

	private final Cipher cipher;
	private final boolean encrypt;
	private final int tagBytes;

	// decryption: the GHASH key table, the running hash, the partial block and the lengths
	private final long[] hh = new long[16];
	private final long[] hl = new long[16];
	private long yh;
	private long yl;
	private final byte[] block = new byte[16];
	private int held;
	private long aadBytes;
	private long textBytes;
	private byte[] tagMask;

	private GcmCipher(Cipher cipher, boolean encrypt, int tagBytes) {
		this.cipher = cipher;
		this.encrypt = encrypt;
		this.tagBytes = tagBytes;
	}

	/** An encrypting instance; `provider` null takes the default JCA provider. */
	public static GcmCipher encryptor(SecretKey key, byte[] iv, int tagBytes, Provider provider) throws As2Exception {
		check(iv, tagBytes, Failure.UNEXPECTED_PROCESSING_ERROR);
		try {
			Cipher c = cipher("AES/GCM/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(tagBytes * 8, iv));
			return new GcmCipher(c, true, tagBytes);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "AES-GCM cannot encrypt with this key", e);
		}
	}

	/** A decrypting instance; `provider` null takes the default JCA provider. */
	public static GcmCipher decryptor(SecretKey key, byte[] iv, int tagBytes, Provider provider) throws As2Exception {
		check(iv, tagBytes, Failure.DECRYPTION_FAILED);
		try {
			Cipher ecb = cipher("AES/ECB/NoPadding", provider);
			ecb.init(Cipher.ENCRYPT_MODE, key);
			byte[] h = ecb.doFinal(new byte[16]);
			// J0 is the IV followed by the 32-bit counter 1; its encryption masks the tag, and the
			// text is keyed from counter 2 on.
			byte[] j0 = Arrays.copyOf(iv, 16);
			j0[15] = 1;
			byte[] mask = ecb.doFinal(j0);
			j0[15] = 2;
			Cipher ctr = cipher("AES/CTR/NoPadding", provider);
			ctr.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(j0));
			GcmCipher g = new GcmCipher(ctr, false, tagBytes);
			g.table(h);
			g.tagMask = mask;
			return g;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "AES-GCM cannot decrypt with this key", e);
		}
	}

	/** Transforms `len` bytes into `out`, returning how many were written. */
	public int update(byte[] in, int off, int len, byte[] out, int outOff) throws As2Exception {
		if (!encrypt) {
			textBytes += len;
			// Past this length the 32-bit GCM counter would wrap, which CTR mode does not do.
			if (textBytes > MAX_TEXT_BYTES) {
				throw new As2Exception(Failure.DECRYPTION_FAILED, "the ciphertext is longer than AES-GCM allows");
			}
			hash(in, off, len);
		}
		try {
			return cipher.update(in, off, len, out, outOff);
		} catch (ShortBufferException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the output buffer is too small", e);
		}
	}

	/** The ciphertext still held, followed by the tag. */
	public byte[] finishEncrypt() throws As2Exception {
		try {
			return cipher.doFinal();
		} catch (GeneralSecurityException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "AES-GCM cannot finish", e);
		}
	}

	/** Checks the tag over everything decrypted; a mismatch means the plaintext must be discarded. */
	public void finishDecrypt(byte[] tag) throws As2Exception {
		pad();
		// The length block: the AAD bits (none here) and the ciphertext bits.
		multiply(aadBytes * 8, textBytes * 8);
		byte[] s = new byte[16];
		put(s, 0, yh);
		put(s, 8, yl);
		for (int i = 0; i < 16; i++) {
			s[i] ^= tagMask[i];
		}
		if (tag == null || tag.length != tagBytes || !MessageDigest.isEqual(Arrays.copyOf(s, tagBytes), tag)) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the AES-GCM tag does not match");
		}
	}

	private static void check(byte[] iv, int tagBytes, Failure failure) throws As2Exception {
		if (iv == null || iv.length != 12) throw new As2Exception(failure, "AES-GCM takes a 12-byte IV");
		if (tagBytes < 12 || tagBytes > 16) throw new As2Exception(failure, "an AES-GCM tag has 12 to 16 bytes: " + tagBytes);
	}

	private static Cipher cipher(String name, Provider provider) throws GeneralSecurityException {
		return provider == null ? Cipher.getInstance(name) : Cipher.getInstance(name, provider);
	}

	/** The 4-bit multiplication table of the hash key H. */
	private void table(byte[] h) {
		long vh = get(h, 0);
		long vl = get(h, 8);
		hh[8] = vh;
		hl[8] = vl;
		for (int i = 4; i > 0; i >>= 1) {
			long t = (vl & 1) * 0xe1000000L;
			vl = (vh << 63) | (vl >>> 1);
			vh = (vh >>> 1) ^ (t << 32);
			hh[i] = vh;
			hl[i] = vl;
		}
		for (int i = 2; i <= 8; i *= 2) {
			for (int j = 1; j < i; j++) {
				hh[i + j] = hh[i] ^ hh[j];
				hl[i + j] = hl[i] ^ hl[j];
			}
		}
	}

	private void hash(byte[] in, int off, int len) {
		while (len > 0) {
			int n = Math.min(len, 16 - held);
			System.arraycopy(in, off, block, held, n);
			held += n;
			off += n;
			len -= n;
			if (held == 16) {
				multiply(get(block, 0), get(block, 8));
				held = 0;
			}
		}
	}

	/** Hashes a last partial block, zero-padded. */
	private void pad() {
		if (held > 0) {
			Arrays.fill(block, held, 16, (byte) 0);
			multiply(get(block, 0), get(block, 8));
			held = 0;
		}
	}

	/** Y = (Y xor X) * H in GF(2^128). */
	private void multiply(long xh, long xl) {
		byte[] x = new byte[16];
		put(x, 0, yh ^ xh);
		put(x, 8, yl ^ xl);
		int lo = x[15] & 0xf;
		long zh = hh[lo];
		long zl = hl[lo];
		for (int i = 15; i >= 0; i--) {
			lo = x[i] & 0xf;
			int hi = (x[i] >> 4) & 0xf;
			if (i != 15) {
				int rem = (int) (zl & 0xf);
				zl = (zh << 60) | (zl >>> 4);
				zh = (zh >>> 4) ^ (LAST4[rem] << 48);
				zh ^= hh[lo];
				zl ^= hl[lo];
			}
			int rem = (int) (zl & 0xf);
			zl = (zh << 60) | (zl >>> 4);
			zh = (zh >>> 4) ^ (LAST4[rem] << 48);
			zh ^= hh[hi];
			zl ^= hl[hi];
		}
		yh = zh;
		yl = zl;
	}

	private static long get(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	private static void put(byte[] b, int off, long v) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}
}
