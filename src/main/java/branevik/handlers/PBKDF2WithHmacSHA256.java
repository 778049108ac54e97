package branevik.handlers;

import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way stored passwords: PBKDF2SHA256:rounds:salt:hash, the salt and the 256 bit hash in
 * Base64.
 */
public class PBKDF2WithHmacSHA256 {
	public static final String PREFIX = "PBKDF2SHA256:";
	public static final int ROUNDS = 100000;

	/** The stored form of plain, with a new random salt. */
	public static String buildhash(String plain) {
		byte[] salt = new byte[16];
		Common.rn.nextBytes(salt);
		return buildhash(plain, salt, ROUNDS);
	}

	public static String buildhash(String plain, byte[] salt, int rounds) {
		try {
			PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, rounds, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			spec.clearPassword();
			return PREFIX + rounds + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (Exception | Error e) {
			// In FIPS mode the module refuses a password shorter than 14 characters with an Error.
			Log.log("SERVER", 0, "A password could not be hashed with PBKDF2: " + e);
			throw new IllegalStateException(e);
		}
	}

	/** The rounds a setting (PBKDF2SHA256:100000) or a stored hash names; ROUNDS when it names none. */
	public static int rounds(String s) {
		String[] f = s.split(":");
		try {
			return f.length > 1 ? Integer.parseInt(f[1].trim()) : ROUNDS;
		} catch (NumberFormatException e) {
			return ROUNDS;
		}
	}
}
