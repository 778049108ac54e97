package com.branevik.utils.activity.file;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** small fixed 64 bit hash: FNV style mixing of the bytes with a final avalanche step.
 * it is deterministic by design, so the same input always gives the same key. */
public final class Hash64 {
	static final long SEED1 = -3750763034362895579L;
	static final long SEED2 = -8925532866252464924L;
	static final long FNV_PRIME = 0x100_0000_01b3L;

	private Hash64() { }

	public static long fmix(long h) {
		h ^= h >>> 33;
		h *= -0xae502812aa7333L;
		h ^= h >>> 33;
		h *= -0x3b314601e57a13adL;
		h ^= h >>> 33;
		return h;
	}

	public static long hash(byte[] b, int off, int len, long seed) {
		long h = seed;
		for (int x = off; x < off + len; x++) {
			// Masked to 0xff so a negative byte does not sign extend into the upper bits.
			h ^= b[x] & 0xffL;
			h *= FNV_PRIME;
		}
		// The length is folded in before the final mix.
		return fmix(h ^ len);
	}

	public static long[] key(String s) {
		// Lower case is taken with Locale.ROOT so the key does not change with the default locale.
		// Two seeds give two separate 64 bit hashes of the same bytes.
		byte[] b = s.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		return new long[] { hash(b, 0, b.length, SEED1), hash(b, 0, b.length, SEED2) };
	}

	public static long of(String s) {
		// Case is kept here, so this equals key(s)[0] only when s is already lower case.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return hash(b, 0, b.length, SEED1);
	}

	public static long of(long v) {
		return fmix(v ^ 0xcbf29ce484222325L);
	}
}
