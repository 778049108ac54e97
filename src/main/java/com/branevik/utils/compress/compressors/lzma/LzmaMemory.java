package com.branevik.utils.compress.compressors.lzma;

import org.apache.commons.compress.compressors.CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

/** The memory limit of LZMA and XZ decoding: a stream that would need more fails with MemoryLimitException. */
public class LzmaMemory {
	public static class MemoryLimitException extends IOException {
		public MemoryLimitException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The limit reached, as a MemoryLimitException; any other failure as it is. */
	public static Throwable limit(Throwable t) {
		if (t instanceof org.apache.commons.compress.MemoryLimitException)
			return new MemoryLimitException(t.getMessage(), t);
		return t;
	}

	/** The stream, whose reads throw MemoryLimitException when the limit is reached. */
	public static CompressorInputStream limited(final InputStream in) {
		return new CompressorInputStream() {
			public int read() throws IOException {
				try {
					return in.read();
				} catch (org.apache.commons.compress.MemoryLimitException e) {
					throw (MemoryLimitException) limit(e);
				}
			}

			public int read(byte[] b, int off, int len) throws IOException {
				try {
					return in.read(b, off, len);
				} catch (org.apache.commons.compress.MemoryLimitException e) {
					throw (MemoryLimitException) limit(e);
				}
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				in.close();
			}
		};
	}
}
