/*
 * Tests how stored password forms and users' SSH public keys fare under FIPS rules. Fips.judge
 * runs a call in FIPS mode; the catalog is loaded inside it first, and each refusal comes back as
 * the catalog row that applies, read through its id. Outside judge, the MD5 form passes and method
 * keeps SHA512.
 */
package branevik.fips;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class FipsPasswordsTest {

	/** Which stored passwords still log in in FIPS mode, and under which row the others are refused. */
	@Test
	public void storedPasswordsInFipsMode() throws Exception {
		// Loads the catalog inside judge before any check, so the rows that the refusals below
		// name are present.
		Fips.judge(() -> {
			Fips.catalog(FipsCatalog.load());
			return null;
		});
		assertNull(FipsPasswords.loginRefusal("MD5:abc"));
		assertEquals("password.form.weak", Fips.judge(() -> FipsPasswords.loginRefusal("MD5:abc")).id);
		assertEquals("password.form.weak", Fips.judge(() -> FipsPasswords.loginRefusal("BCRYPT:$2a$10$x")).id);
		assertEquals("secrets.des", Fips.judge(() -> FipsPasswords.loginRefusal("GHJ7Lx0sAbc=")).id);
		assertNull(Fips.judge(() -> FipsPasswords.loginRefusal("v3.AAAA")));
		assertNull(Fips.judge(() -> FipsPasswords.loginRefusal("SHA512:abcd")));
		assertEquals("digest", FipsPasswords.form("SHA512:abcd"));
		// The same PBKDF2 form is refused at 1000 iterations and accepted at 100000 with a longer
		// salt.
		assertEquals("password.import", Fips.judge(() -> FipsPasswords.loginRefusal("PBKDF2SHA256:1000:c2FsdA==:aGFzaA==")).id);
		assertNull(Fips.judge(() -> FipsPasswords.loginRefusal("PBKDF2SHA256:100000:00112233445566778899aabbccddeeff:aGFzaA==")));
		// In FIPS mode a request for SHA512 becomes PBKDF2 at 100000 iterations.
		assertEquals("PBKDF2SHA256:100000", Fips.judge(() -> FipsPasswords.method("SHA512")));
		assertEquals("SHA512", FipsPasswords.method("SHA512"));
	}

	@Test
	public void weakUserKeys() throws Exception {
		assertTrue(FipsPasswords.weakSshKeys("ssh-ed25519 AAAA a\nssh-dss AAAAB3Nz b"));
		// Options before the key type are allowed for, and a 1024-bit RSA key counts as weak while
		// a 2048-bit one does not.
		assertTrue(FipsPasswords.weakSshKeys("from=\"10.0.0.1\" ssh-rsa " + rsa(1024) + " old"));
		assertFalse(FipsPasswords.weakSshKeys("ssh-rsa " + rsa(2048) + " new"));
	}

	/**
	 * Builds an ssh-rsa public key blob in SSH wire form, each field a 4-byte big-endian length
	 * followed by its bytes. The fields are the type name, the exponent and the modulus.
	 * BigInteger.toByteArray gives two's-complement bytes with a leading zero when the top bit is
	 * set, which is the form SSH integers take. The result is Base64, as in an authorized_keys
	 * line.
	 */
	static String rsa(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		RSAPublicKey k = (RSAPublicKey) g.generateKeyPair().getPublic();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (byte[] f : new byte[][] { "ssh-rsa".getBytes("UTF8"), k.getPublicExponent().toByteArray(), k.getModulus().toByteArray() }) {
			d.writeInt(f.length);
			d.write(f);
		}
		return Base64.getEncoder().encodeToString(b.toByteArray());
	}
}
