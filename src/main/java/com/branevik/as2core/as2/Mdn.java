package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.signed.DetachedSignature;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MultipartWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * AS2 receipts (RFC 4130 7, RFC 3798): a multipart/report with a human part and a
 * message/disposition-notification part, signed as multipart/signed when a key is given.
 */
public final class Mdn {

	/** A built receipt: its Message-ID, the HTTP headers to send it with, and its body. */
	public record Built(String messageId, HttpHeaders headers, byte[] body) {
	}

	/**
	 * A receipt as read: whose message it answers, the disposition, the failure it names (null when
	 * the message was processed), the MIC it carries and who signed it (null when unsigned).
	 */
	public record Read(String originalMessageId, String disposition, Failure failure, byte[] mic, DigestAlg micAlg,
			X509Certificate signer) {
		public boolean processed() {
			return failure == null;
		}
	}

	private static final Map<Failure, String> MODIFIERS = new LinkedHashMap<>();

	static {
		MODIFIERS.put(Failure.AUTHENTICATION_FAILED, "authentication-failed");
		MODIFIERS.put(Failure.DECRYPTION_FAILED, "decryption-failed");
		MODIFIERS.put(Failure.INSUFFICIENT_MESSAGE_SECURITY, "insufficient-message-security");
		MODIFIERS.put(Failure.DECOMPRESSION_FAILED, "decompression-failed");
		MODIFIERS.put(Failure.UNSUPPORTED_FORMAT, "unsupported-format");
		MODIFIERS.put(Failure.UNEXPECTED_PROCESSING_ERROR, "unexpected-processing-error");
	}

	private Mdn() {
	}

	/**
	 * A receipt from `as2From` to `as2To` for the message `originalMessageId`: processed when `failure`
	 * is null, else processed/error with its modifier. `mic` may be null. Signed when `key` is given.
	 */
	public static Built build(String as2From, String as2To, String originalMessageId, Failure failure, String text, byte[] mic,
			DigestAlg micAlg, PrivateKey key, X509Certificate cert, SignOptions options, String reportingUa, String messageIdDomain,
			String as2Version) throws As2Exception {
		String boundary = MultipartWriter.newBoundary();
		StringBuilder r = new StringBuilder();
		r.append("--").append(boundary).append("\r\n");
		r.append("Content-Type: text/plain; charset=us-ascii\r\nContent-Transfer-Encoding: 7bit\r\n\r\n");
		r.append(failure == null ? "The message was received and processed." : "The message was not processed: " + ascii(text)).append("\r\n");
		r.append("--").append(boundary).append("\r\n");
		r.append("Content-Type: message/disposition-notification\r\nContent-Transfer-Encoding: 7bit\r\n\r\n");
		r.append("Reporting-UA: ").append(ascii(reportingUa)).append("\r\n");
		r.append("Original-Recipient: rfc822; ").append(ascii(as2From)).append("\r\n");
		r.append("Final-Recipient: rfc822; ").append(ascii(as2From)).append("\r\n");
		r.append("Original-Message-ID: ").append(ascii(originalMessageId)).append("\r\n");
		if (mic != null && micAlg != null) {
			r.append("Received-Content-MIC: ").append(Base64.getEncoder().encodeToString(mic)).append(", ").append(micAlg.micalg()).append("\r\n");
		}
		r.append("Disposition: automatic-action/MDN-sent-automatically; processed");
		if (failure != null) r.append("/error: ").append(MODIFIERS.getOrDefault(failure, "unexpected-processing-error"));
		r.append("\r\n\r\n--").append(boundary).append("--\r\n");
		String reportType = "multipart/report; report-type=disposition-notification; boundary=\"" + boundary + "\"";
		byte[] report = r.toString().getBytes(StandardCharsets.ISO_8859_1);
		String contentType = reportType;
		byte[] body = report;
		if (key != null) {
			byte[] entity = concat(("Content-Type: " + reportType + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1), report);
			byte[] sig = DetachedSignature.sign(new ByteArrayInputStream(entity), key, cert, options);
			String outer = MultipartWriter.newBoundary();
			StringBuilder s = new StringBuilder();
			s.append("--").append(outer).append("\r\n");
			StringBuilder tail = new StringBuilder("\r\n--").append(outer).append("\r\n");
			tail.append("Content-Type: application/pkcs7-signature; name=smime.p7s\r\nContent-Transfer-Encoding: base64\r\n");
			tail.append("Content-Disposition: attachment; filename=smime.p7s\r\n\r\n");
			tail.append(Base64.getMimeEncoder().encodeToString(sig)).append("\r\n--").append(outer).append("--\r\n");
			body = concat(concat(s.toString().getBytes(StandardCharsets.ISO_8859_1), entity), tail.toString().getBytes(StandardCharsets.ISO_8859_1));
			contentType = "multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + options.digest().micalg()
					+ "; boundary=\"" + outer + "\"";
		}
		String id = messageId(messageIdDomain);
		HttpHeaders h = new HttpHeaders()
				.set("AS2-Version", as2Version)
				.set("AS2-From", As2Ids.quote(as2From))
				.set("AS2-To", As2Ids.quote(as2To))
				.set("Message-ID", id)
				.set("Subject", "Message Disposition Notification")
				.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
				.set("MIME-Version", "1.0")
				.set("Content-Type", contentType);
		return new Built(id, h, body);
	}

	/**
	 * Reads a receipt. A signed one must verify with one of `trusted` (or, with `byKey`, their keys)
	 * under `policy`; an unsigned one is read as it is.
	 */
	public static Read read(HttpHeaders headers, byte[] body, List<X509Certificate> trusted, boolean byKey, CryptoPolicy policy)
			throws As2Exception {
		ContentType ct = type(headers.get("Content-Type"));
		X509Certificate signer = null;
		if (ct.is("multipart/signed")) {
			List<byte[]> parts = parts(body, boundary(ct));
			if (parts.size() != 2) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a signed receipt needs the report and the signature");
			byte[][] sig = split(parts.get(1));
			byte[] der = "base64".equalsIgnoreCase(header(sig[0], "Content-Transfer-Encoding"))
					? Base64.getMimeDecoder().decode(sig[1]) : sig[1];
			signer = DetachedSignature.verify(new ByteArrayInputStream(parts.get(0)), der, trusted, byKey, policy).signer();
			byte[][] entity = split(parts.get(0));
			ct = type(header(entity[0], "Content-Type"));
			body = entity[1];
		}
		if (!ct.is("multipart/report")) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "not a receipt: " + ct.mimeType());
		for (byte[] p : parts(body, boundary(ct))) {
			byte[][] e = split(p);
			String t = header(e[0], "Content-Type");
			if (t == null || !type(t).is("message/disposition-notification")) continue;
			Map<String, String> f = new LinkedHashMap<>();
			for (String line : new String(e[1], StandardCharsets.ISO_8859_1).split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) f.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			String disposition = f.getOrDefault("disposition", "");
			byte[] mic = null;
			DigestAlg alg = null;
			String m = f.get("received-content-mic");
			if (m != null && m.lastIndexOf(',') > 0) {
				alg = DigestAlg.fromName(m.substring(m.lastIndexOf(',') + 1));
				try {
					mic = Base64.getMimeDecoder().decode(m.substring(0, m.lastIndexOf(',')).trim());
				} catch (IllegalArgumentException bad) {
					mic = null;
				}
			}
			return new Read(f.get("original-message-id"), disposition, failure(disposition), mic, alg, signer);
		}
		throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "the receipt has no disposition notification");
	}

	/** A fresh Message-ID in angle brackets; the domain keeps letters, digits, dots and dashes. */
	public static String messageId(String domain) {
		String d = domain == null ? "" : domain.replaceAll("[^A-Za-z0-9.\\-]", "");
		return "<" + UUID.randomUUID() + "@" + (d.isEmpty() ? "as2.branevik" : d) + ">";
	}

	/** The failure a Disposition names; null for processed without an error. */
	private static Failure failure(String disposition) {
		String d = disposition.toLowerCase(Locale.ROOT);
		int semi = d.indexOf(';');
		String type = semi < 0 ? d : d.substring(semi + 1).trim();
		if (type.startsWith("processed") && !type.contains("/error") && !type.contains("/failure")) return null;
		for (Map.Entry<Failure, String> e : MODIFIERS.entrySet()) {
			if (type.contains(e.getValue())) return e.getKey();
		}
		return Failure.UNEXPECTED_PROCESSING_ERROR;
	}

	private static ContentType type(String value) throws As2Exception {
		try {
			return ContentType.parse(value == null ? "" : value);
		} catch (MimeException e) {
			throw new As2Exception(Failure.UNSUPPORTED_FORMAT, e.getMessage());
		}
	}

	private static String boundary(ContentType ct) throws As2Exception {
		String b = ct.parameter("boundary");
		if (b == null || b.isEmpty()) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, ct.mimeType() + " without a boundary");
		return b;
	}

	/** The parts of a multipart body, each with its headers, exactly as they stand. */
	private static List<byte[]> parts(byte[] body, String boundary) throws As2Exception {
		byte[] d = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = concat(new byte[] {'\r', '\n'}, body);
		List<Integer> at = new ArrayList<>();
		for (int i = indexOf(b, d, 0); i >= 0; i = indexOf(b, d, i + d.length)) at.add(i);
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; i + 1 < at.size(); i++) {
			int start = at.get(i) + d.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') return out;
			int eol = indexOf(b, new byte[] {'\n'}, start);
			if (eol < 0) break;
			out.add(java.util.Arrays.copyOfRange(b, eol + 1, at.get(i + 1)));
		}
		if (!at.isEmpty()) {
			int last = at.get(at.size() - 1) + d.length;
			if (last + 1 < b.length && b[last] == '-' && b[last + 1] == '-') return out;
		}
		throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a multipart body without its close delimiter");
	}

	/** Header section and body of an entity. */
	private static byte[][] split(byte[] entity) {
		byte[] crlf = {'\r', '\n', '\r', '\n'};
		int i = indexOf(entity, crlf, 0);
		if (i < 0) {
			i = indexOf(entity, new byte[] {'\n', '\n'}, 0);
			return i < 0 ? new byte[][] {entity, new byte[0]}
					: new byte[][] {java.util.Arrays.copyOf(entity, i), java.util.Arrays.copyOfRange(entity, i + 2, entity.length)};
		}
		return new byte[][] {java.util.Arrays.copyOf(entity, i), java.util.Arrays.copyOfRange(entity, i + 4, entity.length)};
	}

	private static String header(byte[] head, String name) {
		for (String line : new String(head, StandardCharsets.ISO_8859_1).replace("\r\n ", " ").replace("\r\n\t", " ").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
		}
		return null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream(a.length + b.length);
		o.writeBytes(a);
		o.writeBytes(b);
		return o.toByteArray();
	}

	/** Header-safe text: printable US-ASCII only. */
	private static String ascii(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c >= 0x20 && c < 0x7f ? c : ' ');
		}
		return b.toString();
	}
}
