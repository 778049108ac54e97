/*
 * Presents a chunked HTTP body as a plain byte stream. read hands out chunk data straight from the
 * underlying stream; nextChunk parses a size line whenever the current chunk is used up, and
 * endOfChunk consumes the line end after the chunk's data.
 */
package com.branevik.as2core.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a chunked body (RFC 9112 7.1) from the stream; chunk extensions and trailer fields are read
 * and dropped. Chunk-size lines and the trailer section share one byte budget.
 */
public final class ChunkedInputStream extends InputStream {

	private final InputStream in;
	private final LineInput lines;
	/**
	 * Data bytes still owed by the current chunk; 0 means the next read must parse a size line
	 * first.
	 */
	private long left;
	/**
	 * Set once the last chunk and its trailer are read, so later reads return -1 without touching
	 * the stream.
	 */
	private boolean done;

	public ChunkedInputStream(InputStream in, int maxLineBytes) {
		this.in = in;
		this.lines = new LineInput(in, maxLineBytes, "maxHttpHeaderBytes");
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (left == 0 && !nextChunk()) return -1;
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n < 0) throw HttpSyntax.malformed("the connection closed inside a chunk");
		left -= n;
		if (left == 0) endOfChunk();
		return n;
	}

	private boolean nextChunk() throws IOException {
		if (done) return false;
		int len = lines.readLine();
		if (len < 0) throw HttpSyntax.malformed("the connection closed before a chunk");
		String line = lines.text(len);
		int semi = line.indexOf(';');
		String hex = HttpSyntax.trimOws(semi >= 0 ? line.substring(0, semi) : line);
		// Fifteen hex digits reach at most 2^60 - 1, so parseLong cannot overflow; a minus sign,
		// which parseLong accepts, is caught below.
		if (hex.isEmpty() || hex.length() > 15) throw HttpSyntax.malformed("a bad chunk size");
		try {
			left = Long.parseLong(hex, 16);
		} catch (NumberFormatException e) {
			throw HttpSyntax.malformed("a bad chunk size");
		}
		if (left < 0) throw HttpSyntax.malformed("a bad chunk size");
		if (left == 0) {
			// the last chunk; the trailer section follows
			HttpHeaders.readFields(lines);
			done = true;
			return false;
		}
		return true;
	}

	private void endOfChunk() throws IOException {
		if (lines.readLine() != 0) throw HttpSyntax.malformed("chunk data longer than its size");
	}
}
