package com.branevik.as2core.as4.wss;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as4.xml.XmlOut;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.GcmCipher;
import com.branevik.as2core.crypto.KeyTransport;
import com.branevik.as2core.crypto.KeyTransportAlg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Outbound AES-GCM body encryption and content-key wrapping for WS-Security Encryption.
 * The body travels as one GCM stream under a fresh content key, and that key is carried by
 * xenc:EncryptedKey wrapped for the partner's certificate -- by key agreement when the
 * partner's key supports it, otherwise by RSA-OAEP key transport.
 */
public final class Encryptor {

	/**
	 * One generator supplies the content keys, the GCM nonces and the randomness for the OAEP
	 * wrap.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Encryptor() {
	}

	/** A fresh AES content-encryption key sized to the configured algorithm. */
	public static SecretKey newKey(Algorithms.BlockCipher cipher) {
		// The key length comes from the configured cipher, so the key always fits the cipher's AES
		// variant.
		byte[] k = new byte[cipher.keyBytes()];
		RANDOM.nextBytes(k);
		return new SecretKeySpec(k, "AES");
	}

	/**
	 * Encrypt the body from `in` to `out` in GCM order (nonce, ciphertext, tag); each plaintext
	 * chunk also feeds `plainDigests` so the caller can build the attachment Reference.
	 *
	 * @return the number of bytes written to `out`
	 */
	public static long encrypt(InputStream in, OutputStream out, SecretKey key, List<MessageDigest> plainDigests)
			throws IOException {
		// Each body gets a fresh 12-byte nonce, because reusing a nonce under the same key breaks
		// GCM.
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		GcmCipher gcm;
		try {
			gcm = GcmCipher.encryptor(key, iv, 16, null);
		} catch (As2Exception e) {
			throw new IOException("the content key is not usable", e);
		}
		// The nonce goes out ahead of any ciphertext, matching the nonce, ciphertext, tag order a
		// reader expects.
		out.write(iv);
		long total = iv.length;
		byte[] buf = new byte[65536];
		// The 64 spare bytes give room in case one update emits a little more than the chunk it
		// was fed.
		byte[] ob = new byte[buf.length + 64];
		int n;
		// read returns -1 at end of stream and never 0 for a non-empty buffer, so this loop stops
		// only at the end.
		while ((n = in.read(buf)) > 0) {
			// The digests take the plaintext, not the ciphertext, because the attachment Reference
			// is built over the plain body.
			for (MessageDigest d : plainDigests) {
				d.update(buf, 0, n);
			}
			int produced = gcm.update(buf, 0, n, ob, 0);
			out.write(ob, 0, produced);
			total += produced;
		}
		// finishEncrypt returns whatever the cipher still holds, followed by the tag.
		byte[] tail = gcm.finishEncrypt();
		out.write(tail);
		// GCM ciphertext is as long as the plaintext, so a 100-byte body with a 16-byte tag
		// returns 12 + 100 + 16 = 128.
		return total + tail.length;
	}

	/**
	 * An {@link OutputStream} that GCM-encrypts the body as it writes it through to `out`, with
	 * the 12 nonce bytes written on creation and the tag on close, so the body is never buffered
	 * whole -- the streamed counterpart of {@link #encrypt(InputStream, OutputStream, SecretKey,
	 * List)}. Close it once the body is written.
	 */
	public static OutputStream outputStream(OutputStream out, SecretKey key, List<MessageDigest> plainDigests)
			throws IOException {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		GcmCipher gcm;
		try {
			gcm = GcmCipher.encryptor(key, iv, 16, null);
		} catch (As2Exception e) {
			throw new IOException("the content key is not usable", e);
		}
		// The nonce is written at creation, so a stream closed with no body still yields a nonce
		// and a tag.
		out.write(iv);
		return new OutputStream() {
			private final byte[] ob = new byte[65536 + 64];
			private boolean closed;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes after close are refused because the tag has already been written.
				if (closed) {
					throw new IOException("closed");
				}
				while (len > 0) {
					// Chunks of at most 65536 bytes keep each update within ob.
					int n = Math.min(len, 65536);
					for (MessageDigest d : plainDigests) {
						d.update(b, off, n);
					}
					int produced = gcm.update(b, off, n, ob, 0);
					out.write(ob, 0, produced);
					off += n;
					len -= n;
				}
			}

			@Override
			public void close() throws IOException {
				// A second close writes nothing. out itself is never closed here.
				if (!closed) {
					closed = true;
					out.write(gcm.finishEncrypt());
				}
			}
		};
	}

	/**
	 * Write the xenc:EncryptedKey carrying `cek` for the partner. A recipient key that supports
	 * key agreement has its method and key reference written by {@link Agreement}; anything else
	 * takes RSA-OAEP with a ds:DigestMethod and xenc11:MGF of its own and a KeyRef reference.
	 * Both carry the same DataReference list.
	 */
	public static void writeEncryptedKey(XmlOut x, String id, SecretKey cek, X509Certificate recipient, KeyRef.Style style,
			String tokenId, String strId, Algorithms.Digest oaepDigest, List<String> dataIds) throws IOException {
		// A recipient key that supports agreement never reaches the RSA-OAEP path below.
		if (Agreement.Method.forKey(recipient.getPublicKey()) != null) {
			x.start("xenc:EncryptedKey").attr("Id", id);
			// Agreement writes the EncryptionMethod and KeyInfo itself; the bytes it returns are
			// the wrapped key.
			byte[] agreed = Agreement.write(x, cek, recipient, style, tokenId, strId);
			x.start("xenc:CipherData").element("xenc:CipherValue", Base64.getEncoder().encodeToString(agreed)).end();
			// This list must stay the same as the one in the RSA-OAEP branch below.
			x.start("xenc:ReferenceList");
			for (String d : dataIds) {
				x.start("xenc:DataReference").attr("URI", "#" + d).end();
			}
			x.end();
			x.end();
			return;
		}
		byte[] wrapped;
		try {
			// oaepDigest is the OAEP hash and SHA-256 is the MGF1 hash, and both are also named in
			// the XML below.
			wrapped = KeyTransport.wrap(KeyTransportAlg.RSA_OAEP, recipient.getPublicKey(), cek.getEncoded(),
					oaepDigest.alg(), DigestAlg.SHA256, RANDOM);
		} catch (As2Exception e) {
			throw new IOException("the content key cannot be wrapped for the partner's certificate", e);
		}
		x.start("xenc:EncryptedKey").attr("Id", id);
		x.start("xenc:EncryptionMethod").attr("Algorithm", Algorithms.KeyTransport.RSA_OAEP.uri());
		x.start("ds:DigestMethod").attr("Algorithm", oaepDigest.uri()).end();
		// Keep this at SHA-256 to match the DigestAlg.SHA256 passed to the wrap, since the partner
		// unwraps with what these elements name.
		x.start("xenc11:MGF").attr("Algorithm", Algorithms.Mgf.MGF1_SHA256.uri()).end();
		x.end();
		x.start("ds:KeyInfo");
		KeyRef.writeReference(x, style, tokenId, recipient, strId);
		x.end();
		x.start("xenc:CipherData").element("xenc:CipherValue", Base64.getEncoder().encodeToString(wrapped)).end();
		x.start("xenc:ReferenceList");
		for (String d : dataIds) {
			x.start("xenc:DataReference").attr("URI", "#" + d).end();
		}
		x.end();
		x.end();
	}

	/** Write the xenc:EncryptedData carrying the attachment's GCM ciphertext by cid reference. */
	public static void writeEncryptedData(XmlOut x, String id, String encryptedKeyId, String cid, Algorithms.BlockCipher cipher,
			String mimeType) {
		// Attachment-Content-Only means the ciphertext covers the attachment body, not its MIME
		// headers.
		x.start("xenc:EncryptedData").attr("Id", id).attr("MimeType", mimeType).attr("Type",
				"http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only");
		x.start("xenc:EncryptionMethod").attr("Algorithm", cipher.uri()).end();
		x.start("ds:KeyInfo").start("wsse:SecurityTokenReference")
				.attr("wsse11:TokenType", "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#EncryptedKey");
		x.start("wsse:Reference").attr("URI", "#" + encryptedKeyId).end();
		x.end().end();
		// The ciphertext is not inline; it is the MIME part named by this cid.
		x.start("xenc:CipherData").start("xenc:CipherReference").attr("URI", "cid:" + cid);
		x.start("xenc:Transforms").start("ds:Transform")
				.attr("Algorithm", "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Ciphertext-Transform").end().end();
		// These two ends close xenc:CipherReference and xenc:CipherData; the next end closes
		// xenc:EncryptedData.
		x.end().end();
		x.end();
	}
}
