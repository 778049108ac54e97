package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the parts of a multipart body (RFC 2046) as byte ranges, each with its headers, exactly as they
 * stand in the file: a signature covers the first part of multipart/signed byte for byte.
 */
final class Parts {

	private Parts() {
	}

	static List<Slice> split(Slice body, String boundary, int maxParts) throws IOException {
		// The delimiter is CRLF "--" boundary; a line break is put in front of the body so that a
		// delimiter on the very first line is found the same way.
		byte[] d = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int[] fail = failure(d);
		List<Long> starts = new ArrayList<>();
		try (InputStream in = new BufferedInputStream(body.open(), 65536)) {
			int k = 0;
			long pos = -2;
			int b;
			int pending = 2;
			while (true) {
				b = pending == 2 ? '\r' : pending == 1 ? '\n' : in.read();
				if (pending > 0) pending--;
				if (b < 0) break;
				while (k > 0 && d[k] != (byte) b) k = fail[k - 1];
				if (d[k] == (byte) b) k++;
				if (k == d.length) {
					// the delimiter begins d.length - 1 bytes before this one
					starts.add(Math.max(0, pos - d.length + 1));
					k = fail[k - 1];
				}
				pos++;
			}
		}
		List<Slice> parts = new ArrayList<>();
		for (int i = 0; i < starts.size(); i++) {
			long delim = body.start() + starts.get(i);
			// A delimiter on the first line has no line break of its own before it.
			long after = delim + (starts.get(i) == 0 && !startsWithCrlf(body) ? d.length - 2 : d.length);
			byte[] tail = body.read(after, 2);
			if (tail.length == 2 && tail[0] == '-' && tail[1] == '-') {
				return parts;
			}
			if (i + 1 >= starts.size()) break;
			long lineEnd = lineEnd(body, after);
			if (parts.size() >= maxParts) throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "more than " + maxParts + " MIME parts");
			parts.add(body.sub(lineEnd, body.start() + starts.get(i + 1)));
		}
		throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a multipart body without its close delimiter");
	}

	private static boolean startsWithCrlf(Slice body) throws IOException {
		byte[] b = body.read(body.start(), 2);
		return b.length == 2 && b[0] == '\r' && b[1] == '\n';
	}

	/** The position after the line break that ends a boundary line (transport padding allowed). */
	private static long lineEnd(Slice body, long from) throws IOException {
		byte[] b = body.read(from, 256);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '\n') return from + i + 1;
			if (b[i] != ' ' && b[i] != '\t' && b[i] != '\r') break;
		}
		throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "text after a MIME boundary");
	}

	private static int[] failure(byte[] p) {
		int[] f = new int[p.length];
		for (int i = 1, k = 0; i < p.length; i++) {
			while (k > 0 && p[i] != p[k]) k = f[k - 1];
			if (p[i] == p[k]) k++;
			f[i] = k;
		}
		return f;
	}
}
