package com.branevik.as2core.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Writes a multipart body (RFC 2046) part by part: {@link #startPart} writes the delimiter and the
 * headers and hands out a stream for the part's body, {@link #finish} writes the close delimiter.
 * The caller's stream is never closed here.
 */
public final class MultipartWriter {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final OutputStream out;
	private final String boundary;
	private boolean first = true;

	public MultipartWriter(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	/** A fresh boundary that no part body is expected to contain. */
	public static String newBoundary() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return "----=_Part_" + HexFormat.of().formatHex(b);
	}

	/** Starts the next part; what is written to the returned stream is its body, and closing it does nothing. */
	public OutputStream startPart(MimeHeaders headers) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The line break ahead of a delimiter belongs to the delimiter, not to the body before it.
		sb.append(first ? "--" : "\r\n--").append(boundary).append("\r\n");
		first = false;
		for (MimeHeaders.Field f : headers.fields()) {
			sb.append(f.name()).append(": ").append(f.value()).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() {
				// the next delimiter ends the part
			}
		};
	}

	/** Writes the close delimiter. */
	public void finish() throws IOException {
		out.write(((first ? "--" : "\r\n--") + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
