package com.branevik.as2core.as4;

/**
 * ebMS 3.0 errorCode vocabulary carried in {@code eb:Errors/eb:Error/@errorCode} of signal messages. Each entry carries
 * its category band (ebMS / security / reliability) and default severity (failure / warning).
 */
public enum EbmsError {

	// --- ebMS core (EBMS:0001-0011) ---
	VALUE_NOT_RECOGNIZED            ("EBMS:0001", "ValueNotRecognized",        Severity.FAILURE, "Content",       "ebMS"),
	/**
	 * Has the same short description as FEATURE_NOT_SUPPORTED but a different code, severity and
	 * category. Entries are told apart only by code.
	 */
	FEATURE_NOT_SUPPORTED_CONTENT  ("EBMS:0002", "FeatureNotSupported",       Severity.WARNING, "Content",       "ebMS"),
	VALUE_INCONSISTENT              ("EBMS:0003", "ValueInconsistent",         Severity.FAILURE, "Content",       "ebMS"),
	OTHER                            ("EBMS:0004", "Other",                     Severity.FAILURE, "Content",       "ebMS"),
	CONNECTION_FAILURE               ("EBMS:0005", "ConnectionFailure",      Severity.FAILURE, "Communication", "ebMS"),
	EMPTY_MPC                         ("EBMS:0006", "EmptyMessagePartitionChannel",  Severity.WARNING, "Communication", "ebMS"),
	MIME_INCONSISTENCY                ("EBMS:0007", "MimeInconsistency",         Severity.FAILURE, "Unpackaging",   "ebMS"),
	FEATURE_NOT_SUPPORTED            ("EBMS:0008", "FeatureNotSupported",       Severity.FAILURE, "Unpackaging",   "ebMS"),
	INVALID_HEADER                    ("EBMS:0009", "InvalidHeader",             Severity.FAILURE, "Unpackaging",   "ebMS"),
	PMODE_MISMATCH                    ("EBMS:0010", "ProcessingModeMismatch",     Severity.FAILURE, "Processing",    "ebMS"),
	EXTERNAL_PAYLOAD_ERROR              ("EBMS:0011", "ExternalPayloadError",   Severity.FAILURE, "Content",	   "ebMS"),

	// --- security (EBMS:0101-0103) ---
	FAILED_AUTHENTICATION            ("EBMS:0101", "FailedAuthentication",     Severity.FAILURE, "Processing",    "security"),
	FAILED_DECRYPTION                ("EBMS:0102", "FailedDecryption",         Severity.FAILURE, "Processing",    "security"),
	POLICY_NONCOMPLIANCE            ("EBMS:0103", "PolicyNoncompliance",     Severity.FAILURE, "Processing",    "security"),

	// --- reliability (EBMS:0201-0202) ---
	DYSFUNCTIONAL_RELIABILITY    ("EBMS:0201", "DysfunctionalReliability", Severity.FAILURE, "Processing",    "reliability"),
	DELIVERY_FAILURE                ("EBMS:0202", "DeliveryFailure",         Severity.FAILURE, "Communication", "reliability"),

	// --- ebMS extended (EBMS:0301-0303) ---
	MISSING_RECEIPT                    ("EBMS:0301", "MissingReceipt",          Severity.FAILURE, "Communication", "ebMS"),
	/**
	 * EBMS:0302 is not in the catalogue, so of("EBMS:0302") returns null.
	 */
	DECOMPRESSION_FAILURE          ("EBMS:0303", "DecompressionFailure",  Severity.FAILURE, "Communication", "ebMS");

	/** {@code failure} or {@code warning}. */
	public enum Severity {
		FAILURE("failure"), WARNING("warning");

		private final String wire;

		Severity(String wire) { this.wire = wire; }

		/** The lowercase wire token for the {@code @severity} attribute. */
		public String wire() { return wire; }

		public static Severity parse(String s) {
			// Anything other than "warning", including null, blank or unknown text, parses as
			// FAILURE. This makes it the default for malformed input.
			return s != null && s.trim().equalsIgnoreCase("warning") ? WARNING : FAILURE;
		}
	}

	private final String code;
	private final String shortDescription;
	private final Severity severity;
	private final String category;
	private final String origin;

	EbmsError(String code, String shortDescription, Severity severity, String category, String origin) {
		this.code = code;
		this.shortDescription = shortDescription;
		this.severity = severity;
		this.category = category;
		this.origin = origin;
	}

	/** The wire code, e.g. {@code EBMS:0301}. */
	public String code() { return code; }

	public String shortDescription() { return shortDescription; }

	public Severity severity() { return severity; }

	public String category() { return category; }

	/** The {@code eb:Origin} of this code ({@code ebMS}, {@code security} or {@code reliability}). */
	public String origin() { return origin; }

	/**
	 * Resolve a wire code (case-insensitive, tolerates a missing {@code EBMS:} prefix) to the catalogue entry, or
	 * {@code null} when the code is not in the vocabulary.
	 */
	public static EbmsError of(String code) {
		if (code == null)
			return null;
		String c = code.trim();
		// Adds the prefix only when it is absent in any case. For example, "0301" becomes
		// "EBMS:0301", while "ebms:0301" is kept and matched by equalsIgnoreCase below.
		if (!c.regionMatches(true, 0, "EBMS:", 0, 5))
			c = "EBMS:" + c;
		// A linear scan over all entries. Unknown codes, and empty or blank input, fall through to
		// null.
		for (EbmsError e : values()) {
			if (e.code.equalsIgnoreCase(c))
				return e;
		}
		return null;
	}
}
