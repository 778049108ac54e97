package com.branevik.as2core.as4;

/**
 * A SOAP 1.2 fault condition, reported with {@link EbmsError#INVALID_HEADER} and one of the SOAP 1.2 fault codes.
 */
public class SoapFaultException extends As4Exception {
	private static final long serialVersionUID = 1L;

	/** The four SOAP 1.2 {@code env:Code/env:Value} values. */
	public enum Code {
		VERSION_MISMATCH("VersionMismatch"), MUST_UNDERSTAND("MustUnderstand"), SENDER("Sender"), RECEIVER("Receiver");

		private final String local;

		Code(String local) { this.local = local; }

		/** The local name (without prefix) used in {@code env:Code/env:Value}. */
		public String local() { return local; }
	}

	private final Code code;

	public SoapFaultException(Code code, String detail) {
		// Every SOAP fault is reported as INVALID_HEADER whatever its Code. The SOAP fault code is
		// kept separately below.
		super(EbmsError.INVALID_HEADER, detail);
		// Nothing here rejects a null code.
		this.code = code;
	}

	public Code code() { return code; }
}
