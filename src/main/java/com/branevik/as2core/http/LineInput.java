package com.branevik.as2core.http;

import com.branevik.as2core.LimitExceededException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads CRLF-ended lines byte by byte, so nothing past the last line is consumed. All lines read
 * through one instance share a byte budget; past it the read fails with the named limit.
 */
public final class LineInput {

	private final InputStream in;
	private final int max;
	private final String limitName;
	private byte[] line = new byte[256];
	private int total;

	public LineInput(InputStream in, int max, String limitName) {
		this.in = in;
		this.max = max;
		this.limitName = limitName;
	}

	/**
	 * Reads the next line and returns its length without the line end (a bare LF is taken too), or -1
	 * when the stream ends before the line's first byte.
	 */
	public int readLine() throws IOException {
		int n = 0;
		for (;;) {
			int b = in.read();
			if (b < 0) {
				if (n == 0) return -1;
				throw HttpSyntax.malformed("the connection closed inside a line");
			}
			if (++total > max) {
				throw new LimitExceededException(limitName, max);
			}
			if (b == '\n') {
				return n > 0 && line[n - 1] == '\r' ? n - 1 : n;
			}
			if (n == line.length) line = Arrays.copyOf(line, n * 2);
			line[n++] = (byte) b;
		}
	}

	/** The first `len` bytes of the line just read, as ISO-8859-1 text. */
	public String text(int len) {
		return new String(line, 0, len, StandardCharsets.ISO_8859_1);
	}
}
