/*
 * Builds an AS2 message by wrapping the payload layer by layer in a fixed order: compress, sign,
 * encrypt. Each layer reads the previous entity, made of a header string, a blank line and a body
 * file, and writes a new file in dir. headers and body are then rebound to that new layer, so the
 * next step wraps it. The MIC is first taken over the raw payload file without headers. It is
 * replaced by the digest of the signed entity when signing, or by the digest of the encrypted
 * entity when only encrypting. Finally the outermost header lines are merged into the HTTP
 * headers.
 */
package com.branevik.as2core.outbound;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.cms.CompressedContent;
import com.branevik.as2core.cms.enveloped.ContentCipher;
import com.branevik.as2core.cms.enveloped.EnvelopedContent;
import com.branevik.as2core.cms.signed.DetachedSignature;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.MultipartWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * An AS2 message ready to post: the payload wrapped as RFC 4130 orders it (compressed, then signed as
 * multipart/signed, then encrypted), its HTTP headers, and the MIC its receipt must return.
 *
 * @param file the HTTP body
 */
public record OutboundMessage(String messageId, HttpHeaders headers, Path file, byte[] mic, DigestAlg micAlg) {

	/**
	 * What to send: `signKey` null sends unsigned, `encryptCert` null unencrypted; `receiptUrl` is where
	 * an async receipt goes.
	 */
	public record Request(String as2From, String as2To, String subject, Path payload, String contentType, String fileName,
			PrivateKey signKey, X509Certificate signCert, DigestAlg digest, X509Certificate encryptCert, ContentCipher cipher,
			boolean compress, MdnMode mdn, boolean signedReceipt, String receiptUrl, String messageIdDomain, String as2Version) {
	}

	/** Builds the message in `dir`, where its layers are written. */
	public static OutboundMessage build(Request r, Path dir) throws IOException {
		// One algorithm, SHA-256 when none is given, serves for the MIC, the signature and both
		// micalg values.
		DigestAlg micAlg = r.digest() == null ? DigestAlg.SHA256 : r.digest();
		String headers = "Content-Type: " + r.contentType() + "\r\nContent-Transfer-Encoding: binary\r\n"
				+ (r.fileName() == null ? "" : "Content-Disposition: attachment; filename=\"" + r.fileName().replace("\"", "") + "\"\r\n");
		Path body = r.payload();
		byte[] mic;
		// An unsigned, unencrypted message: the MIC covers the body as it is sent.
		try (InputStream in = Files.newInputStream(body)) {
			mic = DetachedSignature.digest(in, micAlg);
		}
		// Each layer gets the next number. With compression and signing, for example, the
		// compressed file is layer-0 and the multipart/signed file is layer-1.
		int n = 0;
		if (r.compress()) {
			Path out = dir.resolve("layer-" + n++);
			// The whole entity, headers included, is compressed. Resources close in reverse order,
			// so the compressor finishes before the file is closed.
			try (OutputStream o = Files.newOutputStream(out); OutputStream c = CompressedContent.compress(o); InputStream in = entity(headers, body)) {
				in.transferTo(c);
			}
			headers = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=smime.p7z\r\n"
					+ "Content-Transfer-Encoding: binary\r\nContent-Disposition: attachment; filename=smime.p7z\r\n";
			body = out;
		}
		if (r.signKey() != null) {
			try (InputStream in = entity(headers, body)) {
				// The MIC is taken over exactly the bytes that are signed, and these become the
				// first part of multipart/signed.
				mic = DetachedSignature.digest(in, micAlg);
			}
			byte[] sig;
			// The entity is opened again for each pass because each stream is used up once it has
			// been read.
			try (InputStream in = entity(headers, body)) {
				sig = DetachedSignature.sign(in, r.signKey(), r.signCert(), SignOptions.defaults(micAlg));
			}
			String boundary = MultipartWriter.newBoundary();
			Path out = dir.resolve("layer-" + n++);
			try (OutputStream o = Files.newOutputStream(out); InputStream in = entity(headers, body)) {
				// The opening delimiter has no line break before it. The CRLF before the second
				// delimiter belongs to that delimiter, so the first part is exactly the signed
				// entity.
				o.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				in.transferTo(o);
				o.write(("\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=smime.p7s\r\n"
						+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7s\r\n\r\n"
						+ Base64.getMimeEncoder().encodeToString(sig) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			headers = "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + micAlg.micalg()
					+ "; boundary=\"" + boundary + "\"\r\n";
			body = out;
		}
		if (r.encryptCert() != null) {
			// Without a signature the MIC covers the entity that is encrypted.
			if (r.signKey() == null) {
				try (InputStream in = entity(headers, body)) {
					mic = DetachedSignature.digest(in, micAlg);
				}
			}
			// With no cipher given, AES128 is used.
			Path out = dir.resolve("layer-" + n++);
			try (OutputStream o = Files.newOutputStream(out);
					OutputStream e = EnvelopedContent.encrypt(o, r.encryptCert(), r.cipher() == null ? ContentCipher.AES128 : r.cipher());
					InputStream in = entity(headers, body)) {
				in.transferTo(e);
			}
			headers = "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
					+ "Content-Transfer-Encoding: binary\r\nContent-Disposition: attachment; filename=smime.p7m\r\n";
			body = out;
		}
		String id = Mdn.messageId(r.messageIdDomain());
		HttpHeaders h = new HttpHeaders()
				.set("AS2-Version", r.as2Version() == null ? "1.2" : r.as2Version())
				.set("AS2-From", As2Ids.quote(r.as2From()))
				.set("AS2-To", As2Ids.quote(r.as2To()))
				.set("Message-ID", id)
				.set("Subject", r.subject() == null ? "AS2 Message" : r.subject())
				.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
				.set("MIME-Version", "1.0");
		// The entity headers of the outermost layer become HTTP headers: each "Name: value" line
		// is split at its first colon, and lines without a name are skipped.
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) h.set(line.substring(0, colon), line.substring(colon + 1).trim());
		}
		if (r.mdn() != MdnMode.NONE) {
			// The receipt URL is used when given, otherwise the sender's AS2 name.
			h.set("Disposition-Notification-To", r.receiptUrl() != null ? r.receiptUrl() : r.as2From());
			if (r.signedReceipt()) {
				h.set("Disposition-Notification-Options",
						"signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, " + micAlg.micalg());
			}
			// Only an async request adds the delivery URL. A sync request relies on the HTTP
			// response to carry the receipt.
			if (r.mdn() == MdnMode.ASYNC) h.set("Receipt-Delivery-Option", r.receiptUrl());
		}
		// The returned file is the last layer written, or the payload path itself when no layer
		// was made.
		return new OutboundMessage(id, h, body, mic, micAlg);
	}

	/** An entity: its header lines, the blank line, then the body. */
	private static InputStream entity(String headers, Path body) throws IOException {
		// Each header line already ends in CRLF, so the one extra CRLF makes the blank line. The
		// file's bytes then follow as the body.
		return new SequenceInputStream(new ByteArrayInputStream((headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1)),
				Files.newInputStream(body));
	}
}
