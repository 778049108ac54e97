package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text stream line by line for an ASCII transfer: each line, whatever it ended with
 * (CRLF, LF or CR), comes back ending with the line end given.
 */
public class LineReader {
	InputStream in = null;
	byte[] eol = null;
	byte[] buf = new byte[65536];
	int len = 0, at = 0;

	public LineReader(InputStream in, String eol) {
		this.in = in;
		this.eol = eol.getBytes();
	}

	int next() throws IOException {
		if (at >= len) {
			len = in.read(buf);
			at = 0;
			if (len <= 0)
				return -1;
		}
		return buf[at++] & 0xFF;
	}

	/** The next line with its line end, or null at the end of the stream; a last line with no end keeps none. */
	public byte[] readLineOS() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = next()) >= 0) {
			if (c == '\n') {
				line.write(eol);
				return line.toByteArray();
			}
			if (c == '\r') {
				int c2 = next();
				if (c2 >= 0 && c2 != '\n')
					at--;
				line.write(eol);
				return line.toByteArray();
			}
			line.write(c);
		}
		return line.size() == 0 ? null : line.toByteArray();
	}

	public void close() throws IOException {
		in.close();
	}
}
