package com.branevik.as2core.http;

import com.branevik.as2core.LimitExceededException;

/**
 * A response body above the limit; the exchange is given up. The status is the one the response carried.
 */
public final class ResponseTooLargeException extends LimitExceededException {
	private static final long serialVersionUID = 1L;

	private final int status;

	public ResponseTooLargeException(int status, String reason, HttpHeaders headers, int max, boolean requestSent) {
		super(Http11Client.LIMIT_RESPONSE, max);
		this.status = status;
	}

	public int status() {
		return status;
	}
}
