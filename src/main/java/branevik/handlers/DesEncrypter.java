package branevik.handlers;

/**
 * The stored forms of passwords (Common.encode_pass): DES and the sealed form can be read back,
 * the others are one way, METHOD:hash.
 */
public class DesEncrypter {

	/** Whether the stored text is a one-way hash, so no password can be had back from it. */
	public static boolean isHashed(String s) {
		return s != null && !Common.isSealedSecret(s) && s.matches("(?i)(PBKDF2SHA256|MD4|MD5|SHA[A-Z0-9-]*|BCRYPT|CRYPT|MD5CRYPT|SHA512CRYPT):[\\s\\S]+");
	}
}
