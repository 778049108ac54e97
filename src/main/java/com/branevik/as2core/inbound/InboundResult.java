package com.branevik.as2core.inbound;

import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.enveloped.EnvelopedContent;
import com.branevik.as2core.crypto.DigestAlg;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * What unwrapping a received message gave: its payloads and the digests a receipt MIC may take, or the
 * failure that a failed receipt names.
 *
 * @param envelope     how it was encrypted, or null when it was not
 * @param signer       who signed it, or null when it was not signed
 * @param signerDigest the digest of the signature, or null
 * @param micDigests   the digests of the MIC content, for every algorithm the partner's policy receives
 */
public record InboundResult(Failure failure, String detail, EnvelopedContent.Envelope envelope, X509Certificate signer,
		DigestAlg signerDigest, List<ReceivedPayload> payloads, Map<DigestAlg, byte[]> micDigests) {

	public InboundResult {
		payloads = payloads == null ? List.of() : List.copyOf(payloads);
		micDigests = micDigests == null ? Map.of() : Map.copyOf(micDigests);
	}

	static InboundResult failed(Failure failure, String detail) {
		return new InboundResult(failure, detail, null, null, null, null, null);
	}

	public boolean isSuccess() {
		return failure == null;
	}

	public boolean signed() {
		return signer != null;
	}
}
