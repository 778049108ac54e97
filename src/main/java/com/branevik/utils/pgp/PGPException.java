package com.branevik.utils.pgp;

/** A PGP operation that could not be done: a key, a password or the data did not fit. */
public class PGPException extends Exception {

	public PGPException(String message) {
		super(message);
	}

	public PGPException(String message, Throwable cause) {
		super(message, cause);
	}
}
