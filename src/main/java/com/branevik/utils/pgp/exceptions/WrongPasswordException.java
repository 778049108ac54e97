package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

/** The password does not open the key store or the key. */
public class WrongPasswordException extends PGPException {

	public WrongPasswordException(String message) {
		super(message);
	}

	public WrongPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
