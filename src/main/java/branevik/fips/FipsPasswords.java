package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsRestriction;
import com.branevik.utils.fips.FipsSecrets;

import java.math.BigInteger;
import java.util.Base64;
import java.util.Locale;

/**
 * Users' passwords as FIPS mode sees them: how a new one is stored, and whether a stored one can still log in. A stored password is
 * the method's name, a colon and its hash (MD5:..., SHA512:..., PBKDF2SHA256:...), or a reversible value without a name.
 */
public class FipsPasswords {

	/** What password_encryption stores with in FIPS mode: PBKDF2 for every one-way method the module does not check. */
	public static String method(String setting) {
		String s = setting == null ? "" : setting.trim();
		if (!Fips.on())
			return s;
		String u = s.toUpperCase(Locale.ROOT);
		if (u.equals("") || u.equals("DES") || u.startsWith("PBKDF2SHA256"))
			return s;
		return "PBKDF2SHA256:100000";
	}

	/** The kind of a stored password: empty, sealed, reversible, digest (SHA-1, SHA-2 or SHA-3), pbkdf2, or weak. */
	public static String form(String stored) {
		String s = stored == null ? "" : stored.trim();
		if (s.equals(""))
			return "empty";
		if (FipsSecrets.is(s))
			return "sealed";
		String m = name(s);
		if (m == null)
			return "reversible";
		if (m.startsWith("PBKDF2"))
			return "pbkdf2";
		if (m.matches("SHA(-?(1|224|256|384|512))?|SHA3(-?(224|256|384|512))?"))
			return "digest";
		return "weak";
	}

	/** The method a stored password names, in words. */
	public static String formName(String stored) {
		String f = form(stored);
		if (f.equals("reversible"))
			return "DES, reversible";
		if (f.equals("sealed"))
			return "reversible, sealed";
		if (f.equals("empty"))
			return "no password";
		return name(stored.trim());
	}

	/** The row a login with this stored password is refused under in FIPS mode, or null when it logs in. */
	public static FipsRestriction loginRefusal(String stored) {
		if (!Fips.on())
			return null;
		String f = form(stored);
		if (f.equals("weak"))
			return Fips.row("password.form.weak");
		if (f.equals("reversible"))
			return Fips.row("secrets.des");
		if (f.equals("pbkdf2") && shortSalt(stored.trim()))
			return Fips.row("password.import");
		return null;
	}

	/** True when any key of an authorized_keys text is DSA, or RSA under 2048 bits. */
	public static boolean weakSshKeys(String text) {
		for (String line : (text == null ? "" : text).split("[\r\n]+")) {
			String[] w = line.trim().split("\\s+");
			for (int x = 0; x + 1 < w.length; x++) {
				if (w[x].equals("ssh-dss"))
					return true;
				if (w[x].equals("ssh-rsa")) {
					try {
						if (rsaBits(Base64.getDecoder().decode(w[x + 1])) < 2048)
							return true;
					} catch (Exception e) {
						// not a key: nothing to judge
					}
				}
			}
		}
		return false;
	}

	/** The modulus size of an ssh-rsa key blob: its name, e, then n, each behind a 4-byte length. */
	static int rsaBits(byte[] b) {
		int at = 0;
		byte[] n = null;
		for (int x = 0; x < 3; x++) {
			int len = (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
			at += 4;
			n = java.util.Arrays.copyOfRange(b, at, at + len);
			at += len;
		}
		return new BigInteger(1, n).bitLength();
	}

	static String name(String s) {
		int c = s.indexOf(':');
		// A name is short and upper case, as a method's is; a reversible value holds no colon.
		if (c <= 0 || c > 20 || !s.substring(0, c).matches("[A-Za-z0-9_-]+"))
			return null;
		return s.substring(0, c).toUpperCase(Locale.ROOT);
	}

	/** A PBKDF2 hash brought in from elsewhere, with its salt among its fields, when that salt is under 16 bytes. */
	static boolean shortSalt(String s) {
		String[] f = s.split("[:$]");
		if (f.length < 4)
			return false;
		String salt = f[f.length - 2];
		try {
			return (salt.matches("([0-9a-fA-F]{2})+") ? salt.length() / 2 : Base64.getDecoder().decode(salt).length) < 16;
		} catch (IllegalArgumentException e) {
			return salt.length() < 16;
		}
	}
}
