/*
 * Wraps a stream so reads pass through to it while an error recorded via setError surfaces as an
 * IOException on the next read, at end of stream, or on close; closing also closes a second
 * stream.
 */
package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamCloser extends InputStream {
	InputStream in = null;
	InputStream real_in = null;
	boolean closed = false;
	/**
	 * Volatile so an error set from another thread is seen by reads without locking.
	 */
	volatile Exception error_e = null;
	public InputStreamCloser(InputStream in, InputStream real_in) {
		this.error_e = null;
		this.in = in;
		this.real_in = real_in;
	}
	@Override
	public int read() throws IOException {
		if (error_e != null) {
			throw new IOException(error_e);
		}
		return ended(in.read());
	}
	@Override
	public int read(byte[] b)
			throws IOException {
		if (error_e != null) {
			throw new IOException(error_e);
		}
		return ended(in.read(b));
	}
	@Override
	public int read(byte[] b, int off, int len)
			throws IOException {
		if (error_e != null) {
			throw new IOException(error_e);
		}
		return ended(in.read(b, off, len));
	}
	/**
	 * Only end of stream (negative count) is checked, so bytes already read are still returned.
	 */
	int ended(int n) throws IOException {
		if (n < 0 && error_e != null) {
			throw new IOException(error_e);
		}
		return n;
	}
	@Override
	public void close() throws IOException {
		if (closed) {
			if (error_e != null) {
				throw new IOException(error_e);
			}
			return;
		}
		closed = true;
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			// Runs in finally, so the second stream closes even if the first throws.
			if (real_in != null) {
				real_in.close();
			}
		}
		// Raised only after both streams are closed.
		if (error_e != null) {
			throw new IOException(error_e);
		}
	}
	public void setError(Exception error_e) {
		this.error_e = error_e;
	}
}
