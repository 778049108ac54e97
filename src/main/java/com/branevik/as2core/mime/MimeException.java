package com.branevik.as2core.mime;

import java.io.IOException;

/** A MIME structure or header that cannot be read. */
public class MimeException extends IOException {
	private static final long serialVersionUID = 1L;

	public MimeException(String message) {
		super(message);
	}
}
