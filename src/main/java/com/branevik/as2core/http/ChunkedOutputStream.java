/*
 * Buffers written bytes and sends each full buffer as one chunk of exactly chunkSize bytes; flush
 * and close send whatever is buffered as a shorter chunk.
 */
package com.branevik.as2core.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a chunked body (RFC 9112 7.1) in chunks of at most the given size; close writes the last
 * chunk but leaves the underlying stream open.
 */
public final class ChunkedOutputStream extends OutputStream {

	private final OutputStream out;
	private final byte[] buf;
	private int n;
	private boolean closed;

	public ChunkedOutputStream(OutputStream out, int chunkSize) {
		this.out = out;
		this.buf = new byte[chunkSize];
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed) throw new IOException("closed");
		while (len > 0) {
			int k = Math.min(len, buf.length - n);
			System.arraycopy(b, off, buf, n, k);
			n += k;
			off += k;
			len -= k;
			if (n == buf.length) chunk();
		}
	}

	@Override
	public void flush() throws IOException {
		chunk();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		// Buffered data goes out before the last chunk, whose 0 line and empty line end the body
		// with no trailer fields.
		chunk();
		closed = true;
		out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	private void chunk() throws IOException {
		// An empty chunk is skipped because a size line of 0 would end the body.
		if (n == 0) return;
		// The size line is hex: 4096 buffered bytes go out as 1000 followed by CRLF.
		out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(buf, 0, n);
		out.write('\r');
		out.write('\n');
		n = 0;
	}
}
