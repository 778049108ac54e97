package com.branevik.as2core.as4;

/**
 * Configurable receive-side resource limits.
 *
 * @param soapEnvelopeMaxBytes cap on the SOAP Envelope part of a received multipart/related message
 * @param maxParts             cap on MIME parts per message
 * @param maxXmlDepth          XML nesting depth cap
 * @param maxXmlElements       total element count cap per message
 * @param maxReferences        cap on ds:Reference digests per signature
 * @param maxDecompressedBytes decompression-bomb cap; a single part that inflates past this is rejected
 * @param maxCompressionRatio  decompressed:compressed ratio cap (bomb detection even under the absolute byte cap)
 * @param messageIdMaxChars    cap on eb:MessageId / RefToMessageId length
 * @param maxReceiptBytes      cap on a received signal-message part
 */
public record As4Limits(int soapEnvelopeMaxBytes,
                        int maxParts,
                        int maxXmlDepth,
                        int maxXmlElements,
                        int maxReferences,
                        long maxDecompressedBytes,
                        int maxCompressionRatio,
                        int messageIdMaxChars,
                        int maxReceiptBytes) {

	/** Defaults: 1MB envelope, 1000 parts, depth 64, 50k elements, 1004 references, 100GiB / 200:1. */
	private static final As4Limits DEFAULTS = new As4Limits(1048576, 1000, 64, 50000, 1004, 107374182400L, 200, 255, 1048576);

	/**
	 * Every limit must be above zero. The with* copies go through here too, so passing zero or a
	 * negative value throws IllegalArgumentException.
	 */
	public As4Limits {
		positive("soapEnvelopeMaxBytes", soapEnvelopeMaxBytes);
		positive("maxParts", maxParts);
		positive("maxXmlDepth", maxXmlDepth);
		positive("maxXmlElements", maxXmlElements);
		positive("maxReferences", maxReferences);
		positive("maxDecompressedBytes", maxDecompressedBytes);
		positive("maxCompressionRatio", maxCompressionRatio);
		positive("messageIdMaxChars", messageIdMaxChars);
		positive("maxReceiptBytes", maxReceiptBytes);
	}

	public static As4Limits defaults() {
		// Records are immutable, so the single default instance is shared by all callers.
		return DEFAULTS;
	}

	/** A copy with {@code soapEnvelopeMaxBytes} replaced. */
	public As4Limits withSoapEnvelopeMaxBytes(int v) {
		return new As4Limits(v, maxParts, maxXmlDepth, maxXmlElements, maxReferences, maxDecompressedBytes, maxCompressionRatio, messageIdMaxChars, maxReceiptBytes);
	}

	public As4Limits withMaxParts(int v) {
		// Also raises maxReferences to at least v+4 and never lowers it. For example, v=2000 gives
		// 2004 references. This keeps the default pairing of 1000 parts and 1004 references. The
		// other with* methods adjust nothing else.
		return new As4Limits(soapEnvelopeMaxBytes, v, maxXmlDepth, maxXmlElements, Math.max(maxReferences, v + 4), maxDecompressedBytes, maxCompressionRatio, messageIdMaxChars, maxReceiptBytes);
	}

	public As4Limits withMaxXmlDepth(int v) {
		return new As4Limits(soapEnvelopeMaxBytes, maxParts, v, maxXmlElements, maxReferences, maxDecompressedBytes, maxCompressionRatio, messageIdMaxChars, maxReceiptBytes);
	}

	public As4Limits withMaxXmlElements(int v) {
		return new As4Limits(soapEnvelopeMaxBytes, maxParts, maxXmlDepth, v, maxReferences, maxDecompressedBytes, maxCompressionRatio, messageIdMaxChars, maxReceiptBytes);
	}

	public As4Limits withMaxDecompressedBytes(long v) {
		return new As4Limits(soapEnvelopeMaxBytes, maxParts, maxXmlDepth, maxXmlElements, maxReferences, v, maxCompressionRatio, messageIdMaxChars, maxReceiptBytes);
	}

	public As4Limits withMaxCompressionRatio(int v) {
		return new As4Limits(soapEnvelopeMaxBytes, maxParts, maxXmlDepth, maxXmlElements, maxReferences, maxDecompressedBytes, v, messageIdMaxChars, maxReceiptBytes);
	}

	/**
	 * Takes a long so the one long field and the int fields share one check.
	 */
	private static void positive(String name, long v) {
		if (v <= 0)
			throw new IllegalArgumentException(name + " must be positive: " + v);
	}
}
