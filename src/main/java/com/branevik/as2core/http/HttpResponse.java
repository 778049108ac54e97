package com.branevik.as2core.http;

/**
 * A final HTTP response with its body in memory (empty when it went to a sink).
 */
public record HttpResponse(int status, String reason, HttpHeaders headers, byte[] body) {

	/** The first value of a header field, or null. */
	public String header(String name) {
		return headers.get(name);
	}
}
