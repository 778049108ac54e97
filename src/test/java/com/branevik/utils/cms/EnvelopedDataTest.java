/*
 * Encrypts a file as CMS enveloped data for a certificate from a PKCS12 keystore, then reads it
 * back. The encrypting stream wraps a file stream and the plaintext is copied through it;
 * decryption first picks the recipient entry matching the certificate, then finds the entry by the
 * private key alone, and a foreign key is shown to fail.
 */
package com.branevik.utils.cms;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A .cms file written and read back the way CMSTask does it, with the certificate and key of a PKCS12 keystore. */
public class EnvelopedDataTest {

	@TempDir
	Path dir;

	@Test
	public void fileEncryptedForTheCertificateDecryptsWithItsKey() throws Exception {
		KeyPair k = keys();
		java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
		// Loading with nulls gives an empty keystore to add the entry to.
		p12.load(null, null);
		p12.setKeyEntry("partner", k.getPrivate(), "keypass".toCharArray(), new X509Certificate[] { cert(k, "CN=partner") });
		X509Certificate c = (X509Certificate) p12.getCertificate("partner");
		PrivateKey key = (PrivateKey) p12.getKey("partner", "keypass".toCharArray());
		// 20000 lines of 12 bytes make 240,000 bytes of plaintext.
		byte[] data = "report line\n".repeat(20000).getBytes(StandardCharsets.UTF_8);

		Path cms = dir.resolve("report.csv.cmsencrypting.cms");
		// With setCloseTarget(true), closing the encrypting stream also closes the file stream
		// beneath it.
		OutputStream enc = new EnvelopedDataGenerator().addRecipient(c).setCloseTarget(true).open(new FileOutputStream(cms.toFile()));
		Common.streamCopier(null, null, new java.io.ByteArrayInputStream(data), enc, false, true, true);
		assertTrue(Files.size(cms) > 0);
		// ISO-8859-1 maps every byte to one char, so this searches the raw file bytes for the
		// plaintext.
		assertFalse(new String(Files.readAllBytes(cms), StandardCharsets.ISO_8859_1).contains("report line"));

		EnvelopedDataParser parser = new EnvelopedDataParser(new FileInputStream(cms.toFile()));
		CmsRecipient r = parser.getRecipients().get(0);
		assertTrue(r.matches(c));
		assertFalse(r.matches(cert(keys(), "CN=other")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Common.streamCopier(null, null, parser.getContentStream(r, key), out, false, true, true);
		parser.close();
		assertArrayEquals(data, out.toByteArray());

		// without a matching certificate the key alone finds its entry, and another key finds none
		EnvelopedDataParser again = new EnvelopedDataParser(new FileInputStream(cms.toFile()));
		try (InputStream in = again.getContentStream(key)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		// A key that matches no recipient entry cannot decrypt, so this throws.
		assertThrows(Exception.class, () -> new EnvelopedDataParser(new FileInputStream(cms.toFile())).getContentStream(keys().getPrivate()).readAllBytes());
	}
}
