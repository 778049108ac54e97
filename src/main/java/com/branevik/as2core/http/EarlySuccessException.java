package com.branevik.as2core.http;

import java.io.IOException;

/**
 * The server answered 2xx to an Expect: 100-continue request before any body byte was sent, so the
 * request it answered was not the one the caller meant to make.
 */
public final class EarlySuccessException extends IOException {
	private static final long serialVersionUID = 1L;

	public EarlySuccessException(HttpResponse response) {
		super("the server answered " + response.status() + " before the request body was sent");
	}
}
