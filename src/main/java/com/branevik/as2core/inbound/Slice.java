package com.branevik.as2core.inbound;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A byte range of a spooled file: a received message, or a part or layer of one. Parts are never
 * copied to be looked at; only a decrypted or decompressed layer makes a new file.
 */
record Slice(Path file, long start, long end) {

	static Slice of(Path file) throws IOException {
		return new Slice(file, 0, java.nio.file.Files.size(file));
	}

	long length() {
		return end - start;
	}

	/** The range as a stream. */
	InputStream open() throws IOException {
		FileChannel ch = FileChannel.open(file, StandardOpenOption.READ).position(start);
		InputStream in = Channels.newInputStream(ch);
		return new InputStream() {
			long left = end - start;

			@Override
			public int read() throws IOException {
				if (left <= 0) return -1;
				int b = in.read();
				if (b >= 0) left--;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (left <= 0) return -1;
				int n = in.read(b, off, (int) Math.min(len, left));
				if (n > 0) left -= n;
				return n;
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}

	/** Up to `n` bytes from `pos` (an offset in the file), fewer at the end of the range. */
	byte[] read(long pos, int n) throws IOException {
		int len = (int) Math.max(0, Math.min(n, end - pos));
		ByteBuffer b = ByteBuffer.allocate(len);
		try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
			while (b.hasRemaining() && ch.read(b, pos + b.position()) > 0) {
				// reads until the buffer is full or the file ends
			}
		}
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	Slice sub(long from, long to) {
		return new Slice(file, from, to);
	}
}
