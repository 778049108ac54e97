package com.branevik.as2core.as4.msh;

import com.branevik.as2core.Limits;
import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.as4.wss.Algorithms;
import com.branevik.as2core.as4.wss.Decryptor;
import com.branevik.as2core.as4.wss.Verifier;
import com.branevik.as2core.as4.xml.IdIndex;
import com.branevik.as2core.as4.xml.SecureXml;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeException;
import com.branevik.as2core.mime.MultipartReader;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

/** The receiving side: one HTTP request in, one accepted message out.
 *
 *  The request is read whole first: the SOAP part is kept in memory and the attachments are
 *  written to the quarantine directory. Only then are the attachments decrypted, hashed and the
 *  signature checked, so no payload is handed on before the whole message has been verified. */
public final class As4Receiver {

	/** Finds the agreement for a message. Returning null means no such agreement. */
	public interface PartnerLookup {
		As4Parties.Partner find(Ebms.UserMessage m);
	}

	/** A payload at rest in the quarantine directory: decrypted and, when the header names gzip,
	 *  already decompressed. */
	public record Payload(String cid, Path file, long size,
			String mimeType, String characterSet, Ebms.PartInfo partInfo) {
	}

	/**
	 * Both lists are copied, so later changes to the caller's lists do not show through.
	 * List.copyOf also rejects null elements.
	 */
	public record Received(Ebms.UserMessage message, As4Parties.Partner partner,
			List<Payload> payloads, boolean signed,
			List<Element> signedReferences, java.security.cert.X509Certificate signer) {
		public Received {
			payloads = List.copyOf(payloads);
			signedReferences = List.copyOf(signedReferences);
		}
	}

	/** A request that has been read whole, with its attachments written to disk and its SOAP
	 *  part parsed, and nothing more. */
	public record Incoming(EbmsReader.SoapEnvelope envelope, byte[] envelopeBytes,
			Map<String, Path> parts, Path quarantine) {
		/**
		 * The copy keeps the order in which the MIME parts arrived, and the resulting map cannot
		 * be changed.
		 */
		public Incoming {
			parts = Collections.unmodifiableMap(new LinkedHashMap<>(parts));
		}
	}

	private final As4Parties.Station station;
	private final PartnerLookup lookup;
	private final As4Limits limits;
	private final Limits mimeLimits;

	public As4Receiver(As4Parties.Station station, PartnerLookup lookup,
			As4Limits limits, Limits mimeLimits) {
		this.station = station;
		this.lookup = lookup;
		this.limits = limits;
		// the MIME reader has to allow the SOAP part on top of the attachments
		this.mimeLimits = mimeLimits.withMaxMultipartParts(Math.max(mimeLimits.maxMultipartParts(),
				limits.maxParts() + 1));
	}

	/**
	 * Reads the whole request into the quarantine directory first and only then processes it. The
	 * directory has to exist, because the attachment files are created directly inside it.
	 */
	public Received receive(InputStream body, String contentType, Path quarantine)
			throws As4Exception, IOException {
		return receive(spool(body, contentType, quarantine));
	}

	/** Processes a request that has already been read whole and written to disk.
	 *  Only user messages are accepted; an error that does not yet refer to a message is made
	 *  to refer to this one. */
	public Received receive(Incoming in) throws As4Exception, IOException {
		// Only user messages are accepted; a request that carries only signals is refused before
		// any agreement is looked up.
		Ebms.UserMessage m = in.envelope().messaging().userMessage();
		if (m == null) {
			throw new As4Exception(EbmsError.FEATURE_NOT_SUPPORTED, "only user messages are received here");
		}
		String id = m.info().messageId();
		try {
			return process(in.envelope(), m, new LinkedHashMap<>(in.parts()), in.quarantine());
		} catch (As4Exception e) {
			// An error that already names a message keeps that reference; any other error is made
			// to refer to this message's id.
			throw e.refToMessageId() == null ? e.withRefToMessageId(id) : e;
		}
	}

	/** Reads and parses, keeping the envelope bytes and writing the raw parts to disk. Nothing is
	 *  decrypted or verified here, only the MIME structure and the XML are checked. */
	public Incoming spool(InputStream body, String contentType, Path quarantine)
			throws As4Exception, IOException {
		Map<String, Path> raw = new LinkedHashMap<>();
		ContentType ct;
		// A missing header is parsed as an empty one rather than passed on as null.
		try { ct = ContentType.parse(contentType == null ? "" : contentType); }
		catch (MimeException e) {
			throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "an unreadable Content-Type");
		}
		byte[] envelope;

		if (ct.is("application/soap+xml")) {
			// A bare SOAP message has no attachments, so raw stays empty.
			envelope = readBounded(body, limits.soapEnvelopeMaxBytes());
		} else if (ct.is("multipart/related")) {
			String boundary = ct.parameter("boundary");
			if (boundary == null || boundary.isEmpty()) {
				throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "a multipart message without a boundary");
			}
			String start = ct.parameter("start");
			envelope = null;
			try {
				MultipartReader r = new MultipartReader(body, boundary, mimeLimits);
				int n = 0;
				while (r.next(null)) {
					// Keys are stored without angle brackets, and every later lookup by cid goes
					// through these keys.
					String cid = stripAngles(r.headers().get("Content-ID"));
					// the root is the part named by "start", or else the first one
					boolean isRoot = start != null ? stripAngles(start).equals(cid) : (n == 0);
					if (isRoot) {
						// This can only be reached when two parts carry the Content-ID that
						// "start" names.
						if (envelope != null) throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "two root parts");
						envelope = readBounded(r.body(), limits.soapEnvelopeMaxBytes());
					} else {
						if (cid == null || cid.isEmpty()) {
							throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "an attachment without a Content-ID");
						}
						if (raw.containsKey(cid)) {
							throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "two parts with the same Content-ID");
						}
						// The check runs before the file is written, so at most maxParts
						// attachment files are created. The root part is not counted.
						if (raw.size() >= limits.maxParts()) {
							throw new As4Exception(EbmsError.MIME_INCONSISTENCY,
									"more than " + limits.maxParts() + " parts");
						}
						// The file name comes from a counter and never from the sender's
						// Content-ID. For example, the third attachment becomes raw-2.bin.
						Path f = quarantine.resolve("raw-" + raw.size() + ".bin");
						// The attachment is streamed to disk and is not held in memory.
						try (var o = Files.newOutputStream(f)) { r.body().transferTo(o); }
						raw.put(cid, f);
					}
					n++;
				}
			} catch (MimeException e) {
				throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "a broken MIME message: " + e.getMessage());
			}
			if (envelope == null) {
				throw new As4Exception(EbmsError.MIME_INCONSISTENCY,
						start != null ? "no part has the start Content-ID" : "no SOAP part");
			}
		} else {
			// neither a bare SOAP message nor a multipart one
			throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "not an AS4 message: " + ct.mimeType());
		}

		EbmsReader.SoapEnvelope env;
		try {
			// The parse is capped in depth and element count. Any XML problem is reported as
			// INVALID_HEADER, not MIME_INCONSISTENCY.
			env = EbmsReader.read(SecureXml.parse(envelope, limits.maxXmlDepth(), limits.maxXmlElements()),
					limits);
		} catch (SecureXml.XmlException e) {
			throw new As4Exception(EbmsError.INVALID_HEADER,
					"the SOAP part is not acceptable XML: " + e.getMessage());
		}
		return new Incoming(env, envelope, raw, quarantine);
	}

	/** Verifies a received signal, a receipt or an error, against the partner's signing
	 *  certificates and returns who signed it. */
	public static java.security.cert.X509Certificate verifySignal(EbmsReader.SoapEnvelope env,
			As4Parties.Partner partner, As4Limits limits) throws As4Exception {
		if (env.securityHeaders().isEmpty()) {
			throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE, "the signal is not signed");
		}
		IdIndex ids;
		try { ids = IdIndex.of(env.document()); }
		catch (IdIndex.DuplicateIdException e) {
			throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, e.getMessage());
		}
		// The first role-less header that yields a plan is verified. If none yields one, the
		// signal counts as unsigned.
		for (Element sec : env.securityHeaders()) {
			// only the header meant for the ultimate receiver counts
			if (sec.hasAttributeNS("http://www.w3.org/2003/05/soap-envelope", "role")) continue;
			Verifier.Plan plan = Verifier.plan(sec, partner.pmode().policy(), limits);
			if (plan == null) continue;
			// Signals carry no attachments, so no attachment digests or part ids are passed.
			Verifier.Result vr = Verifier.verify(plan, ids, env.messagingElement(), env.body(), sec,
					Map.of(), java.util.Set.of(), partner.signingCertificates());
			return vr.signer();
		}
		throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE, "the signal is not signed");
	}

	private Received process(EbmsReader.SoapEnvelope env, Ebms.UserMessage m,
			Map<String, Path> raw, Path quarantine) throws As4Exception, IOException {
		As4Parties.Partner partner = lookup.find(m);
		if (partner == null) {
			throw new As4Exception(EbmsError.PMODE_MISMATCH,
					"no agreement for this sender, receiver, service and action");
		}
		PMode pm = partner.pmode();

		IdIndex ids;
		// Duplicate ids are refused so that every reference by id resolves to exactly one element.
		try { ids = IdIndex.of(env.document()); }
		catch (IdIndex.DuplicateIdException e) {
			throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, e.getMessage());
		}

		Element security = null;
		// Exactly one header may lack a role attribute; a second one is rejected rather than one
		// of them being picked.
		for (Element s : env.securityHeaders()) {
			if (s.hasAttributeNS("http://www.w3.org/2003/05/soap-envelope", "role")) continue;
			if (security != null) {
				throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, "two security headers for the same role");
			}
			security = s;
		}
		// With no security header nothing decrypts. An agreement requiring encryption then fails
		// on the first attachment, while a message with no attachments passes that check.
		Decryptor.Plan dp = security == null ? new Decryptor.Plan(List.of(), List.of())
				: Decryptor.plan(security, ids, limits);
		Verifier.Plan vp = security == null ? null : Verifier.plan(security, pm.policy(), limits);

		// the agreement decides whether a signature and encrypted payloads are required
		if (pm.security().sign() && vp == null) {
			throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE, "the agreement requires a signed message");
		}
		if (pm.security().encrypt()) {
			for (String cid : raw.keySet()) {
				if (dp.forCid(cid) == null) {
					throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE,
							"the agreement requires every payload encrypted");
				}
			}
		}
		// every encrypted reference has to point at a part the message carries
		for (Decryptor.EncData d : dp.data()) {
			if (!raw.containsKey(d.cid())) {
				throw new As4Exception(EbmsError.FAILED_DECRYPTION,
						"encrypted data for a part the message does not carry");
			}
		}

		// each attachment is read once, decrypted where needed, and hashed for the signature
		// check; the signature is checked after all parts are hashed and before any payload
		// is handed on
		Map<String, Algorithms.Digest> need = vp == null ? Map.of() : vp.attachmentDigests();
		Map<String, byte[]> digests = new HashMap<>();
		Map<String, Path> plain = new LinkedHashMap<>();
		// A key shared by several parts is unwrapped only once.
		Map<Decryptor.EncKey, SecretKey> keys = new HashMap<>();
		int n = 0;
		for (var e : raw.entrySet()) {
			Algorithms.Digest alg = need.getOrDefault(e.getKey(), Algorithms.Digest.SHA256);
			java.security.MessageDigest md = digest(alg);
			Decryptor.EncData d = dp.forCid(e.getKey());
			if (d != null) {
				Decryptor.EncKey k = dp.keyFor(d);
				SecretKey key = keys.get(k);
				if (key == null) {
					key = Decryptor.unwrap(k, ids, List.of(station.decryptionCertificate()),
							station.decryptionKey(), d.cipher());
					keys.put(k, key);
				}
				// Plaintext files are numbered separately from the raw ones.
				Path out = quarantine.resolve("plain-" + (n++) + ".bin");
				try (var in = new BufferedInputStream(Files.newInputStream(e.getValue()));
						var o = Files.newOutputStream(out)) {
					Decryptor.decrypt(in, o, key, d.cipher(), List.of(md));
				} catch (As4Exception x) {
					// A failed decryption leaves no partial plaintext behind.
					Files.deleteIfExists(out);
					throw x;
				}
				// The ciphertext is removed once the plaintext has been written, and from here on
				// the plaintext file stands for the part.
				Files.deleteIfExists(e.getValue());
				plain.put(e.getKey(), out);
			} else {
				try (var in = Files.newInputStream(e.getValue())) {
					byte[] buf = new byte[65536]; int r;
					while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
				}
				plain.put(e.getKey(), e.getValue());
			}
			digests.put(e.getKey(), md.digest());
		}

		Verifier.Result sig = null;
		// The signature is checked against the digests of every carried part before any Payload is
		// built.
		if (vp != null) {
			sig = Verifier.verify(vp, ids, env.messagingElement(), env.body(), security,
					digests, raw.keySet(), partner.signingCertificates());
		}

		// the PartInfo entries list the payloads; each listed part has to be in the message
		List<Payload> payloads = new ArrayList<>();
		Set<String> named = new HashSet<>();
		int k = 0;
		for (Ebms.PartInfo pi : m.parts()) {
			String cid = pi.cid();
			// A PartInfo without a cid refers to the SOAP body.
			if (cid == null) {
				throw new As4Exception(EbmsError.FEATURE_NOT_SUPPORTED, "payloads in the SOAP body are not supported");
			}
			Path p = plain.get(cid);
			if (p == null) {
				throw new As4Exception(EbmsError.EXTERNAL_PAYLOAD_ERROR,
						"a payload the header names is not in the message");
			}
			named.add(cid);
			// the header, not the Content-Type, says whether the payload is compressed
			Path fin = p;
			if (pi.gzip()) {
				fin = quarantine.resolve("payload-" + (k++) + ".bin");
				gunzip(p, fin);
				// The compressed input is removed; only the decompressed file is kept.
				Files.deleteIfExists(p);
			} else if (pi.property("CompressionType") != null) {
				throw new As4Exception(EbmsError.FEATURE_NOT_SUPPORTED,
						"compression other than gzip");
			}
			// The size is taken after decompression.
			payloads.add(new Payload(cid, fin, Files.size(fin),
					pi.property("MimeType"), pi.property("CharacterSet"), pi));
		}
		// a part nobody named is not a payload; it has no place in the message at all
		for (String cid : raw.keySet()) {
			if (!named.contains(cid)) {
				throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "a part the header does not name");
			}
		}
		// signed is true only when a signature was actually verified.
		return new Received(m, partner, payloads, sig != null,
				sig == null ? List.of() : sig.references(),
				sig == null ? null : sig.signer());
	}

	private void gunzip(Path in, Path out) throws As4Exception, IOException {
		long compressed = Files.size(in);
		// the bound is the part's own size times the allowed ratio, limited by the absolute
		// ceiling and with a floor of 1 MiB for very small parts
		long max = Math.min(limits.maxDecompressedBytes(), Math.max(1024 * 1024, compressed * limits.maxCompressionRatio()));
		try {
			try (var z = new java.util.zip.GZIPInputStream(
					new BufferedInputStream(Files.newInputStream(in)), 64 * 1024);
					var o = Files.newOutputStream(out)) {
				byte[] buf = new byte[65536];
				long total = 0; int r;
				while ((r = z.read(buf)) > 0) {
					total += r;
					// A chunk that crosses the bound is never written, so the output file stays at
					// or below max.
					if (total > max) {
						throw new As4Exception(EbmsError.DECOMPRESSION_FAILURE, "a payload decompresses beyond the limits");
					}
					o.write(buf, 0, r);
				}
			}
		} catch (java.util.zip.ZipException | EOFException e) {
			Files.deleteIfExists(out);
			throw new As4Exception(EbmsError.DECOMPRESSION_FAILURE, "a payload is not valid gzip");
		} catch (As4Exception e) {
			Files.deleteIfExists(out);
			throw e;
		}
	}

	private static java.security.MessageDigest digest(Algorithms.Digest alg) throws As4Exception {
		try { return java.security.MessageDigest.getInstance(alg.alg().jcaName()); }
		catch (Exception e) {
			// Any failure to obtain the digest is reported as an authentication failure.
			throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, "digest not available: " + alg.uri());
		}
	}

	private static byte[] readBounded(InputStream in, int max) throws As4Exception, IOException {
		// Reads one byte past the bound to tell "exactly max" from "more". With max 1000, a
		// 1001-byte result means the part is too large. The rest of the stream is not read.
		byte[] b = in.readNBytes(max + 1);
		if (b.length > max) {
			throw new As4Exception(EbmsError.MIME_INCONSISTENCY, "the SOAP part is larger than " + max + " bytes");
		}
		return b;
	}

	/**
	 * Trims the value, then removes one pair of angle brackets only when both are present: "<a@b>"
	 * becomes "a@b". Null stays null.
	 */
	static String stripAngles(String cid) {
		if (cid == null) return null;
		String c = cid.trim();
		if (c.startsWith("<") && c.endsWith(">")) c = c.substring(1, c.length() - 1);
		return c;
	}
}
