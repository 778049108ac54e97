package com.branevik.as2core;

import java.io.IOException;

/**
 * A failed AS2 step, with the {@link Failure} that names it.
 */
public class As2Exception extends IOException {
	private static final long serialVersionUID = 1L;

	private final Failure failure;

	public As2Exception(Failure failure, String message) {
		this(failure, message, null);
	}

	public As2Exception(Failure failure, String message, Throwable cause) {
		super(message, cause);
		this.failure = failure == null ? Failure.UNEXPECTED_PROCESSING_ERROR : failure;
	}

	public Failure failure() {
		return failure;
	}
}
