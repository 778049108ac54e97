package com.branevik.as2core.server;

import com.branevik.as2core.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** One HTTP request to the AS2 receiver, and its one response. */
public interface Exchange {

	String method();

	/** The request headers; AS2-To is the one the receiver is to use. */
	HttpHeaders headers();

	/** The request body, within the server's read timeout and minimum rate. */
	InputStream body() throws IOException;

	/** The sender's address as the server trusts it. */
	String remoteAddress();

	void respond(int status, HttpHeaders headers, byte[] body) throws IOException;

	void respondFile(int status, HttpHeaders headers, Path file) throws IOException;

	/** Drops the connection without an answer. */
	void abort();

	boolean responded();
}
