/*
 * Exercises PGPLib and CrushKeyStore together, with two RSA key pairs generated once into the
 * class's temporary directory. One test saves a ring holding both keys under a password and
 * reloads it. It then signs and encrypts to a key found by its display name, and decrypts and
 * verifies both through the ring and through key files. Another test encrypts with a passphrase
 * into ASCII armour carrying a custom Version header. The last shows that a saved ring opens only
 * under the password it was saved with, an empty one included.
 */
package com.branevik.utils.pgp;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.branevik.client.CrushKeyStore;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PGP files as PgpTask writes and reads them, with keys from files and from the server's key ring. */
public class PGPLibTest {

	@TempDir
	static Path dir;

	/**
	 * The line is 19 bytes and is repeated 500 times, giving 9,500 bytes.
	 */
	static byte[] data = "ISA*00*pgp payload\n".repeat(500).getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void keys() throws Exception {
		// the key ring keeps its keys under the passphrase PgpTask uses for pgp:// keys
		Common.generateKeyPair(dir.resolve("alice.key").toString(), 2048, 0, "branevik", "Alice <alice@test>");
		Common.generateKeyPair(dir.resolve("bob.key").toString(), 2048, 0, "branevik", "Bob <bob@test>");
	}

	/**
	 * Returns a new stream on each call, so the same key file can be handed to several reads in
	 * one test.
	 */
	static FileInputStream key(String name) throws Exception {
		return new FileInputStream(dir.resolve(name).toFile());
	}

	@Test
	public void signedFileDecryptsAndVerifiesThroughTheKeyRing() throws Exception {
		CrushKeyStore ring = new CrushKeyStore();
		ring.importKeyRing(key("alice.key"));
		ring.importKeyRing(key("bob.key"));
		// The name is attached to the fingerprint found by user id. It is the name that find
		// matches later, after the ring has been saved and loaded again.
		ring.setName(CrushKeyStore.find(ring, "Bob").getFingerprint(), "Partner Bob");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Everything after this point works on the reloaded store, so it uses only what survived
		// the password-protected round trip.
		ring.saveToStream(saved, "ring pass");
		CrushKeyStore loaded = new CrushKeyStore();
		loaded.loadFromStream(new ByteArrayInputStream(saved.toByteArray()), "ring pass");
		assertEquals(2, loaded.listKeys().length);

		// encrypt to the key the ring names "Partner Bob", signed by Alice, as PgpTask's load_key hands them on
		KeyPairInformation bob = CrushKeyStore.find(loaded, "Partner Bob");
		KeyPairInformation alice = CrushKeyStore.find(loaded, "Alice");
		PGPLib pgp = new PGPLib();
		pgp.setUseExpiredKeys(true);
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// Alice's private key is opened with the same passphrase the key files were generated
		// with.
		pgp.signAndEncryptStream(new ByteArrayInputStream(data), "invoice.edi", new ByteArrayInputStream(alice.getPrivateKeyAsString().getBytes("UTF8")), "branevik",
				new ByteArrayInputStream(bob.getPublicKeyAsString().getBytes("UTF8")), enc, false, true);
		// PgpTask appends the size hint to binary output
		enc.write((":::BRANEVIK#" + data.length).getBytes());

		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		// The loaded ring supplies both the private key that decrypts and the public key that
		// checks the signature; true means the signature verified.
		assertTrue(pgp.decryptAndVerifyStream(new ByteArrayInputStream(enc.toByteArray()), loaded, "branevik", dec));
		assertArrayEquals(data, dec.toByteArray());
		// decryptStream returns the file name stored in the message, here the one passed when
		// encrypting.
		assertEquals("invoice.edi", pgp.decryptStream(new ByteArrayInputStream(enc.toByteArray()), key("bob.key"), "branevik", new ByteArrayOutputStream()));

		// a signer outside the public keys given does not verify, and a wrong passphrase does not open the key
		assertFalse(pgp.decryptAndVerifyStream(new ByteArrayInputStream(enc.toByteArray()), key("bob.key"), "branevik", key("bob.key"), new ByteArrayOutputStream()));
		assertThrows(WrongPasswordException.class, () -> pgp.decryptStream(new ByteArrayInputStream(enc.toByteArray()), key("bob.key"), "wrong", new ByteArrayOutputStream()));
		// Alice's key does not decrypt what was encrypted to Bob
		assertThrows(PGPException.class, () -> pgp.decryptStream(new ByteArrayInputStream(enc.toByteArray()), key("alice.key"), "branevik", new ByteArrayOutputStream()));
	}

	@Test
	public void passwordEncryptedArmoredFileKeepsThePaddedHeader() throws Exception {
		PGPLib pgp = new PGPLib();
		// The header ends in trailing spaces. The armoured text must keep them after "Version: ",
		// whichever line ending the writer uses.
		String header = "BRANEVIK#                                        ";
		pgp.setAsciiVersionHeader(header);
		pgp.setOverrideKeyAlgorithmPreferences(true);
		pgp.setCypher("CAST5");
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		pgp.encryptStreamPBE(new ByteArrayInputStream(data), "a.txt", "secret", enc, true, false);
		String armored = enc.toString("UTF8");
		assertTrue(armored.startsWith("-----BEGIN PGP MESSAGE-----"), armored);
		assertTrue(armored.contains("Version: " + header + "\n") || armored.contains("Version: " + header + "\r\n"), armored);
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		assertEquals("a.txt", pgp.decryptStreamPBE(new ByteArrayInputStream(enc.toByteArray()), "secret", dec));
		assertArrayEquals(data, dec.toByteArray());
		assertThrows(PGPException.class, () -> pgp.decryptStreamPBE(new ByteArrayInputStream(enc.toByteArray()), "not it", new ByteArrayOutputStream()));
	}

	@Test
	public void keyRingOpensOnlyWithItsOwnPassword() throws Exception {
		CrushKeyStore ring = new CrushKeyStore();
		// Only a public key is imported, so the ring has no secret key ring for it, as the last
		// checks confirm.
		ring.importPublicKey(key("alice.pub"));
		ring.setName(ring.listKeys()[0].getFingerprint(), "Alice at the bank");
		ByteArrayOutputStream with = new ByteArrayOutputStream();
		// The same ring is saved twice, once under "mine" and once under an empty password.
		ring.saveToStream(with, "mine");
		ByteArrayOutputStream without = new ByteArrayOutputStream();
		ring.saveToStream(without, "");

		CrushKeyStore back = new CrushKeyStore();
		// Neither the passphrase used for keys nor a password given for a ring saved without one
		// will open it; the password must match the one used to save.
		assertThrows(WrongPasswordException.class, () -> back.loadFromStream(new ByteArrayInputStream(with.toByteArray()), "branevik"));
		assertThrows(WrongPasswordException.class, () -> back.loadFromStream(new ByteArrayInputStream(without.toByteArray()), "mine"));
		// The empty password opens the ring saved with it, and the display name set before saving
		// comes back.
		back.loadFromStream(new ByteArrayInputStream(without.toByteArray()), "");
		assertEquals("Alice at the bank", CrushKeyStore.displayName(back, back.listKeys()[0]));
		// the public key alone has no private key to hand on
		assertNull(back.listKeys()[0].getSecretKeyRing());
		// Decrypting against a ring that holds no private key fails with PGPException, even on
		// empty input.
		assertThrows(PGPException.class, () -> new PGPLib().decryptStream(new ByteArrayInputStream(new byte[0]), back, "branevik", new ByteArrayOutputStream()));
	}
}
