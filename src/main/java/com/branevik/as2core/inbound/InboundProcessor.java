/*
 * Unwraps one received message in a loop. Each pass reads the current entity's Content-Type, then
 * either decrypts or decompresses into a layer file under dir, or verifies a multipart/signed, and
 * reparses what is left until plain content remains. The agreement's demands for encryption and
 * signing are then checked, the payloads are copied out with their SHA-256, and the receipt MIC is
 * computed. isReceipt separately sniffs the head of a body to tell an MDN from a message.
 */
package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.CompressedContent;
import com.branevik.as2core.cms.enveloped.EnvelopedContent;
import com.branevik.as2core.cms.signed.DetachedSignature;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.StationConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Unwraps a received AS2 message layer by layer: decrypts CMS enveloped data, expands compressed data,
 * checks a multipart/signed signature against the partner's certificates, and writes out the payloads.
 * The receipt MIC (RFC 4130 7.3.1) covers the signed entity, else the decrypted entity, else the body.
 */
public final class InboundProcessor {

	private static final int MAX_LAYERS = 8;
	private static final int MAX_PAYLOADS = 1000;
	/**
	 * Caps the signature part, which is read fully into memory.
	 */
	private static final int MAX_SIGNATURE_BYTES = 1024 * 1024;

	private InboundProcessor() {
	}

	/**
	 * Processes the spooled body `body` of a request with the headers `http`, writing every layer and
	 * payload into `dir`. A message that fails comes back as a failed result; only local faults throw.
	 */
	public static InboundResult process(Path body, HttpHeaders http, StationConfig station, PartnerConfig partner, long maxBytes,
			Path dir) throws IOException {
		// Only these three HTTP fields describe the outer entity; they become its MIME headers,
		// since the HTTP body has no header section of its own.
		MimeHeaders top = new MimeHeaders();
		for (String n : new String[] {"Content-Type", "Content-Transfer-Encoding", "Content-Disposition"}) {
			if (http.get(n) != null) top.add(n, http.get(n));
		}
		if (top.get("Content-Type") == null) return InboundResult.failed(Failure.UNSUPPORTED_FORMAT, "the request has no Content-Type");
		// The outer entity has no whole slice, because its headers never lay in the body; the MIC
		// of a bare message is rebuilt by bare instead.
		Entity e = new Entity(top, null, Slice.of(body));
		Slice micSource = null;
		EnvelopedContent.Envelope env = null;
		DetachedSignature.Verified sig = null;
		int layer = 0;
		try {
			for (;; layer++) {
				// layer counts earlier passes: a message wrapped eight times passes, while a ninth
				// layer is still unwrapped and then refused on the next pass.
				if (layer > MAX_LAYERS) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "more than " + MAX_LAYERS + " S/MIME layers");
				ContentType ct = type(e);
				if (ct.is("application/pkcs7-mime") || ct.is("application/x-pkcs7-mime")) {
					boolean compressed = "compressed-data".equalsIgnoreCase(ct.parameter("smime-type"));
					// Compressed layers may repeat, but a second enveloped layer is refused.
					if (!compressed && env != null) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a message encrypted twice");
					// Each layer lands in its own file, layer-0, layer-1 and so on, which the next
					// pass reads back as a slice.
					Path out = dir.resolve("layer-" + layer);
					try (InputStream in = e.decoded(); OutputStream o = Files.newOutputStream(out)) {
						if (compressed) CompressedContent.decompress(in, maxBytes, o);
						else env = EnvelopedContent.decrypt(in, station.decryptionKeys(), partner.lenientRecipientMatch(), partner.policy(), o);
					}
					// The decrypted or expanded bytes begin with their own MIME header section.
					e = Entity.parse(Slice.of(out));
					// Without a signature the receipt MIC covers what was decrypted.
					if (!compressed && sig == null) micSource = e.whole();
					continue;
				}
				if (ct.is("multipart/signed")) {
					if (sig != null) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a message signed twice");
					List<Slice> parts = Parts.split(e.body(), boundary(ct), 2);
					if (parts.size() != 2) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "multipart/signed needs the content and the signature");
					byte[] signature;
					try (InputStream in = Entity.parse(parts.get(1)).decoded()) {
						// One byte past the cap is read, so an over-long signature shows up as
						// MAX_SIGNATURE_BYTES + 1 bytes instead of being cut short silently.
						signature = in.readNBytes(MAX_SIGNATURE_BYTES + 1);
					}
					if (signature.length > MAX_SIGNATURE_BYTES) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "the signature is too large");
					// The signed part is verified as received, with its headers and transfer
					// encoding, not decoded.
					try (InputStream in = parts.get(0).open()) {
						sig = DetachedSignature.verify(in, signature, partner.signingCertificates(), partner.pinByKey(), partner.policy());
					}
					// A signature makes the signed part the MIC source, replacing any decrypted
					// entity recorded earlier.
					micSource = parts.get(0);
					e = Entity.parse(parts.get(0));
					continue;
				}
				break;
			}
			// These agreement checks run after unwrapping, so a refusal still reports the envelope
			// and signer that were found.
			if (partner.requireEncrypted() && env == null) {
				throw new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, "the agreement requires encrypted messages");
			}
			if (partner.requireSigned() && sig == null) {
				throw new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, "the agreement requires signed messages");
			}
			ContentType ct = type(e);
			if (ct.is("multipart/report")) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a receipt where a message was expected");
			List<ReceivedPayload> payloads = new ArrayList<>();
			// && binds tighter than ||, so multipart/related is always split and multipart/mixed
			// only with unwrapLegacyMixed.
			if (ct.is("multipart/related") || ct.is("multipart/mixed") && partner.unwrapLegacyMixed()) {
				for (Slice s : Parts.split(e.body(), boundary(ct), MAX_PAYLOADS)) {
					// The running list size numbers the payload files in part order.
					payloads.add(payload(Entity.parse(s), dir, payloads.size()));
				}
			} else {
				payloads.add(payload(e, dir, 0));
			}
			if (payloads.isEmpty()) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "the message carries no payload");
			Map<DigestAlg, byte[]> mic;
			// The MIC source goes by precedence: the signed part, else the decrypted entity, else
			// the body as rebuilt by bare.
			try (InputStream in = micSource != null ? micSource.open() : bare(top, Slice.of(body), partner.micIncludeHeadersBare())) {
				mic = digests(in, partner);
			}
			return new InboundResult(null, null, env, sig == null ? null : sig.signer(), sig == null ? null : sig.digest(), payloads, mic);
		} catch (As2Exception x) {
			// Only As2Exception becomes a failed result, keeping the envelope and signer learnt
			// before it; other exceptions propagate.
			return new InboundResult(x.failure(), x.getMessage(), env, sig == null ? null : sig.signer(), sig == null ? null : sig.digest(), null, null);
		}
	}

	/**
	 * True when the body is a receipt (an MDN for a message we sent) rather than a message: a
	 * multipart/report, or a multipart/signed whose signed part is one.
	 */
	public static boolean isReceipt(Path body, HttpHeaders http) throws IOException {
		ContentType ct;
		try {
			// A missing header parses as the empty string; any parse failure means not a receipt.
			ct = ContentType.parse(http.get("Content-Type") == null ? "" : http.get("Content-Type"));
		} catch (MimeException e) {
			return false;
		}
		if (ct.is("multipart/report")) return true;
		if (!ct.is("multipart/signed") || ct.parameter("boundary") == null) return false;
		// Only the head of the body is looked at: the first part's headers follow the first boundary.
		Slice all = Slice.of(body);
		// The first boundary line must lie within the first 64 KiB; the first part starts on the
		// byte after its LF.
		String head = new String(all.read(0, 65536), StandardCharsets.ISO_8859_1);
		int b = head.indexOf("--" + ct.parameter("boundary"));
		int eol = b < 0 ? -1 : head.indexOf('\n', b);
		if (eol < 0) return false;
		try {
			return type(Entity.parse(all.sub(eol + 1, all.end()))).is("multipart/report");
		} catch (As2Exception notMime) {
			return false;
		}
	}

	/**
	 * A missing Content-Type is taken as text/plain; a parse failure becomes UNSUPPORTED_FORMAT.
	 */
	private static ContentType type(Entity e) throws As2Exception {
		try {
			return ContentType.parse(e.headers().get("Content-Type") == null ? "text/plain" : e.headers().get("Content-Type"));
		} catch (MimeException x) {
			throw new As2Exception(Failure.UNSUPPORTED_FORMAT, x.getMessage());
		}
	}

	private static String boundary(ContentType ct) throws As2Exception {
		String b = ct.parameter("boundary");
		if (b == null || b.isEmpty()) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, ct.mimeType() + " without a boundary");
		return b;
	}

	/**
	 * Copies one payload to payload-n and takes its name from the Content-Type name parameter,
	 * which a Content-Disposition filename overrides.
	 */
	private static ReceivedPayload payload(Entity e, Path dir, int n) throws IOException {
		String type;
		String name = null;
		try {
			ContentType ct = type(e);
			type = ct.mimeType();
			name = ct.parameter("name");
			String d = e.headers().get("Content-Disposition");
			// A disposition is "type; parameters", so it parses with a stand-in media type in front.
			if (d != null && ContentType.parse("disposition/" + d).parameter("filename") != null) {
				name = ContentType.parse("disposition/" + d).parameter("filename");
			}
		} catch (MimeException x) {
			// An unparsable type falls back to application/octet-stream; a name read before the
			// failure is kept.
			type = "application/octet-stream";
		}
		if (name != null) {
			// only the last path segment: a name never chooses a folder
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
			if (name.isEmpty() || name.equals(".") || name.equals("..")) name = null;
		}
		// The file name comes from the index alone, so the sender's name is only reported.
		Path f = dir.resolve("payload-" + n);
		MessageDigest md = sha256();
		long size = 0;
		try (InputStream in = e.decoded(); OutputStream o = Files.newOutputStream(f)) {
			byte[] buf = new byte[65536];
			int r;
			while ((r = in.read(buf)) > 0) {
				md.update(buf, 0, r);
				o.write(buf, 0, r);
				size += r;
			}
		}
		return new ReceivedPayload(f, name, type, size, md.digest());
	}

	/** An unsigned, unencrypted message: its MIC covers the body, or with the option the entity with its headers. */
	private static InputStream bare(MimeHeaders top, Slice body, boolean withHeaders) throws IOException {
		if (!withHeaders) return body.open();
		// With the option, the three fields are rebuilt in fixed order with CRLF ends and a blank
		// line before the body; fields the request lacked are left out.
		StringBuilder sb = new StringBuilder();
		for (String n : new String[] {"Content-Type", "Content-Transfer-Encoding", "Content-Disposition"}) {
			if (top.get(n) != null) sb.append(n).append(": ").append(top.get(n)).append("\r\n");
		}
		sb.append("\r\n");
		return new SequenceInputStream(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)), body.open());
	}

	/**
	 * Feeds the stream once into one digest for each algorithm whose strength the partner policy
	 * receives; the EnumMap keeps declaration order.
	 */
	private static Map<DigestAlg, byte[]> digests(InputStream in, PartnerConfig partner) throws IOException {
		Map<DigestAlg, MessageDigest> mds = new EnumMap<>(DigestAlg.class);
		try {
			for (DigestAlg d : DigestAlg.values()) {
				if (partner.policy().receives(d.strength())) mds.put(d, MessageDigest.getInstance(d.jcaName()));
			}
		} catch (java.security.NoSuchAlgorithmException x) {
			// A missing JCA algorithm is a local fault, so it is thrown as an IOException rather
			// than turned into a failed result.
			throw new IOException(x);
		}
		byte[] buf = new byte[65536];
		int r;
		while ((r = in.read(buf)) > 0) {
			for (MessageDigest md : mds.values()) md.update(buf, 0, r);
		}
		Map<DigestAlg, byte[]> out = new EnumMap<>(DigestAlg.class);
		mds.forEach((d, md) -> out.put(d, md.digest()));
		return out;
	}

	private static MessageDigest sha256() throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (java.security.NoSuchAlgorithmException x) {
			throw new IOException(x);
		}
	}
}
