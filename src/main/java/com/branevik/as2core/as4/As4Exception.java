package com.branevik.as2core.as4;

import java.io.IOException;

/**
 * AS4 processing error that carries the {@link EbmsError} to report plus a free-text detail.
 */
public class As4Exception extends IOException {
	private static final long serialVersionUID = 1L;

	private final EbmsError error;
	private final String detail;
	/** Message id of the referenced (failed) User Message, when known. */
	private final String refToMessageId;

	public As4Exception(EbmsError error, String detail) {
		this(error, detail, null, null);
	}

	public As4Exception(EbmsError error, String detail, Throwable cause) {
		this(error, detail, null, cause);
	}

	public As4Exception(EbmsError error, String detail, String refToMessageId, Throwable cause) {
		// A null error becomes OTHER and a null detail becomes empty, so the message reads like
		// "EBMS:0004 " followed by the detail.
		super((error == null ? EbmsError.OTHER : error).code() + " " + (detail == null ? "" : detail), cause);
		this.error = error == null ? EbmsError.OTHER : error;
		this.detail = detail == null ? "" : detail;
		this.refToMessageId = refToMessageId;
	}

	public EbmsError error() { return error; }
	public String detail() { return detail; }
	public String refToMessageId() { return refToMessageId; }

	/** A copy carrying {@code refToMessageId}. */
	public As4Exception withRefToMessageId(String id) {
		// Returns a new exception and leaves this one unchanged. The cause and stack trace are
		// carried over so the copy reports the original throw site.
		As4Exception x = new As4Exception(error, detail, id, getCause());
		x.setStackTrace(getStackTrace());
		return x;
	}
}
