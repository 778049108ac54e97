package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.wss.Verifier;
import com.branevik.as2core.as4.xml.IdIndex;
import com.branevik.as2core.as4.xml.SecureXml;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MultipartReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** Evaluates an <b>HTTP response</b> to a sent user message.
 *
 *  The response body is read whole, its SOAP part parsed, and only then judged:
 *  <ul>
 *  <li>An empty or unreadable answer carries no receipt; it is retried, or fails when a
 *      non-5xx answer cannot be read.</li>
 *  <li>An error signal of severity failure ends the exchange; connection and delivery failures
 *      are retried.</li>
 *  <li>A receipt for the sent message completes it, after its signature and references have
 *      been checked when non-repudiation is agreed.</li>
 *  </ul> */
public final class ReceiptCheck {

	/**
	 * Only static methods; no instances.
	 */
	private ReceiptCheck() {}

	public enum Status { DONE, FAILED, RETRYABLE }

	/** What the attempt did to the transaction.
	 *
	 *  <ul>
	 *  <li><b>DONE</b> — the receipt has been accepted.</li>
	 *  <li><b>FAILED</b> — a permanent error: the message is not to be retransmitted.</li>
	 *  <li><b>RETRYABLE</b> — a missing receipt, a 5xx without a usable answer, or a connection
	 *      or delivery failure.</li>
	 *  </ul> */
	public record Outcome(Status status, EbmsError error, String detail,
			int httpStatus, byte[] receipt, String receiptMessageId) {
		static Outcome done(int http, byte[] receipt, String id) {
			return new Outcome(Status.DONE, null, "receipt accepted", http, receipt, id);
		}
		/**
		 * Failed and retryable outcomes never carry a receipt.
		 */
		static Outcome failed(EbmsError e, String detail, int http) {
			return new Outcome(Status.FAILED, e, detail, http, null, null);
		}
		static Outcome retry(EbmsError e, String detail, int http) {
			return new Outcome(Status.RETRYABLE, e, detail, http, null, null);
		}
	}

	public static Outcome evaluate(HttpResponse r, As4Packager.Packaged sent,
			As4Parties.Partner partner, As4Limits limits) {
		int http = r.status();
		// A missing body is treated like an empty one.
		byte[] body = r.body() == null ? new byte[0] : r.body();

		// an empty answer carries no receipt
		if (body.length == 0) {
			// This holds whatever the status, 200 included.
			return Outcome.retry(EbmsError.MISSING_RECEIPT, "HTTP " + http + " without a receipt", http);
		}

		byte[] xml;
		try { xml = rootPart(r.header("Content-Type"), body); }
		catch (IOException e) {
			// an unreadable answer cannot prove that the message arrived; a 5xx one is retried
			return http >= 500 ? Outcome.retry(EbmsError.OTHER, "an unreadable answer, HTTP " + http, http)
					: Outcome.failed(EbmsError.MIME_INCONSISTENCY, "an unreadable answer: " + e.getMessage(), http);
		}
		EbmsReader.SoapEnvelope env;
		try { env = EbmsReader.read(SecureXml.parse(xml, limits.maxXmlDepth(), limits.maxXmlElements()), limits); }
		catch (IOException e) {
			// a 5xx without an ebMS answer is treated as transient
			if (http >= 500) {
				return Outcome.retry(EbmsError.OTHER, "HTTP " + http + " without an ebMS answer", http);
			}
			return Outcome.failed(EbmsError.INVALID_HEADER, "the answer is not an ebMS signal: " + e.getMessage(), http);
		}
		return judge(env, xml, sent, partner, limits, http);
	}

	public static Outcome judge(EbmsReader.SoapEnvelope env, byte[] xml, As4Packager.Packaged sent,
			As4Parties.Partner partner, As4Limits limits, int http) {
		Ebms.Receipt receipt = null;
		Ebms.SignalMessage receiptSignal = null;
		// Errors are checked first, signal by signal. The first error of severity failure decides,
		// even when an earlier signal carried a receipt. Warnings are ignored.
		for (Ebms.SignalMessage s : env.messaging().signals()) {
			for (Ebms.ErrorSignal e : s.errors()) {
				if (e.severity() == EbmsError.Severity.FAILURE) {
					EbmsError known = e.known();
					String text = e.errorCode() + " " + (e.shortDescription() == null ? "" : e.shortDescription())
							+ (e.detail() == null || e.detail().isEmpty() ? "" : ": " + clip(e.detail()));
					if (known == EbmsError.CONNECTION_FAILURE || known == EbmsError.DELIVERY_FAILURE) {
						return Outcome.retry(known, text, http);
					}
					// Codes this side does not know are reported as OTHER.
					return Outcome.failed(known == null ? EbmsError.OTHER : known, text, http);
				}
			}
			// When several signals carry receipts, the last one is used.
			if (s.receipt() != null) {
				receipt = s.receipt();
				receiptSignal = s;
			}
		}
		if (receipt == null) {
			return Outcome.retry(EbmsError.MISSING_RECEIPT, "the answer carries no receipt", http);
		}
		// A receipt without a RefToMessageId never matches and fails the exchange.
		if (!sent.messageId().equals(receiptSignal.info().refToMessageId())) {
			return Outcome.failed(EbmsError.VALUE_INCONSISTENT, "the receipt refers to another message", http);
		}
		// Without our own signature or an agreed non-repudiation, an unsigned receipt is accepted.
		if (sent.signed() && partner.pmode().security().nonRepudiation()) {
			// with non-repudiation the receipt has to be signed and name what we signed
			try { checkSigned(env, partner, limits); }
			catch (As4Exception e) {
				return Outcome.failed(e.error(), "the receipt cannot be trusted: " + e.detail(), http);
			}
			String mismatch = compare(receipt, sent.signedReferences());
			if (mismatch != null) {
				return Outcome.failed(EbmsError.VALUE_INCONSISTENT,
						"the receipt does not name what we signed: " + mismatch, http);
			}
		}
		// The whole SOAP part is kept as the receipt, together with the receipt signal's own id.
		return Outcome.done(http, xml, receiptSignal.info().messageId());
	}

	private static void checkSigned(EbmsReader.SoapEnvelope env, As4Parties.Partner partner, As4Limits limits)
			throws As4Exception {
		if (env.securityHeaders().isEmpty()) {
			throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE, "the receipt is not signed");
		}
		IdIndex ids;
		try { ids = IdIndex.of(env.document()); }
		catch (IdIndex.DuplicateIdException e) {
			throw new As4Exception(EbmsError.FAILED_AUTHENTICATION, e.getMessage());
		}
		// Unlike the receiver side, role attributes are not looked at here. The first header that
		// yields a plan is verified, and its result is not used.
		for (Element sec : env.securityHeaders()) {
			Verifier.Plan plan = Verifier.plan(sec, partner.pmode().policy(), limits);
			if (plan == null) continue;
			Verifier.verify(plan, ids, env.messagingElement(), env.body(), sec,
					Map.of(), java.util.Set.of(), partner.signingCertificates());
			return;
		}
		throw new As4Exception(EbmsError.POLICY_NONCOMPLIANCE, "the receipt is not signed");
	}

	/** Compares the receipt's references, by URI and digest value, with what was signed.
	 *  Returns null when they are the same set, otherwise a short description of the
	 *  difference. */
	static String compare(Ebms.Receipt receipt, List<As4Packager.SignedRef> ours) {
		java.util.Set<String> want = new java.util.HashSet<>();
		for (As4Packager.SignedRef r : ours) {
			// Each entry is the URI, a space and the Base64 digest. As sets, order and duplicates
			// are ignored.
			want.add(r.uri() + " " + Base64.getEncoder().encodeToString(r.digestValue()));
		}
		java.util.Set<String> got = new java.util.HashSet<>();
		for (Element ref : receipt.nrReferences()) {
			String uri = ref.getAttributeNS(null, "URI");
			String dv = "";
			for (org.w3c.dom.Node c = ref.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element e && "http://www.w3.org/2000/09/xmldsig#".equals(e.getNamespaceURI()) && "DigestValue".equals(e.getLocalName())) {
					// Decoding with the MIME decoder accepts wrapped lines, and re-encoding puts
					// both sides into the same form. An undecodable value becomes "?", and a
					// missing DigestValue stays empty; neither matches a real digest.
					try { dv = Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(e.getTextContent().trim())); }
					catch (IllegalArgumentException x) { dv = "?"; }
				}
			}
			got.add(uri + " " + dv);
		}
		if (got.equals(want)) return null;
		List<String> missing = new ArrayList<>(want); missing.removeAll(got);
		// Only missing entries are counted; when none are missing, the receipt must name extra
		// ones.
		return missing.isEmpty() ? "it names parts we did not sign" : "missing " + missing.size() + " of " + want.size();
	}

	/** A non-multipart answer is the SOAP document itself; of a multipart one, the part named by
	 *  "start" or else the first part. */
	static byte[] rootPart(String contentType, byte[] body) throws IOException {
		// A non-multipart answer is returned unchanged.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return body;
		ContentType ct = ContentType.parse(contentType);
		String boundary = ct.parameter("boundary");
		if (boundary == null) throw new IOException("a multipart answer without a boundary");
		// The answer is already in memory, so the default MIME limits are used.
		MultipartReader r = new MultipartReader(new ByteArrayInputStream(body), boundary, com.branevik.as2core.Limits.defaults());
		String start = ct.parameter("start");
		byte[] first = null;
		while (r.next(null)) {
			byte[] b = r.body().readAllBytes();
			if (first == null) first = b;
			String cid = r.headers().get("Content-ID");
			// Content-ID and start are compared after trimming only, angle brackets included.
			if (start != null && cid != null && cid.trim().equals(start.trim())) return b;
		}
		if (first == null) throw new IOException("an empty multipart answer");
		return first;
	}

	private static String clip(String s) {
		// the other side's detail text is flattened to one line and cut to 300 characters
		String t = s.replaceAll("[\\r\\n\\t]+", " ");
		// The cut counts characters, not bytes.
		return t.length() > 300 ? t.substring(0, 300) : t;
	}

	static boolean same(byte[] a, byte[] b) { return MessageDigest.isEqual(a, b); }
}
