package com.branevik.as2core.mime;

import com.branevik.as2core.Limits;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a multipart body (RFC 2046) part by part as it streams in: {@link #next} moves to the next
 * part, {@link #headers()} and {@link #body()} give that part. A body is never held whole; the reader
 * keeps back only enough bytes to recognize the next delimiter.
 */
public final class MultipartReader {

	private final InputStream in;
	private final byte[] delimiter;
	private final Limits limits;
	private final byte[] buf = new byte[64 * 1024];
	private int pos;
	private int lim;
	private boolean eof;
	/** True while the bytes at pos belong to a part body (or, before the first part, to the preamble). */
	private boolean inBody = true;
	private boolean done;
	private int parts;
	/** No delimiter (or, in headers, no line break) starts before this index. */
	private int clean;
	private MimeHeaders headers;
	private final InputStream body = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return readBody(b, off, len);
		}
	};

	public MultipartReader(InputStream in, String boundary, Limits limits) {
		this.in = in;
		this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		this.limits = limits;
		// The first delimiter may open the stream without a line break before it; a line break is
		// put in front so that one search finds both forms.
		buf[0] = '\r';
		buf[1] = '\n';
		lim = 2;
	}

	/**
	 * Moves to the next part: what is left of the current body goes to `rest`, or is skipped when
	 * `rest` is null. False after the last part.
	 */
	public boolean next(OutputStream rest) throws IOException {
		if (done) return false;
		byte[] b = new byte[8192];
		int n;
		// Before the first part this skips the preamble, which is never handed out.
		while ((n = readBody(b, 0, b.length)) >= 0) {
			if (rest != null && parts > 0) rest.write(b, 0, n);
		}
		pos += delimiter.length;
		if (ensure(2) && buf[pos] == '-' && buf[pos + 1] == '-') {
			// The close delimiter; the epilogue is not read.
			done = true;
			headers = null;
			return false;
		}
		// Transport padding may follow the boundary before its line break.
		while (ensure(1) && (buf[pos] == ' ' || buf[pos] == '\t')) pos++;
		if (!ensure(2) || buf[pos] != '\r' || buf[pos + 1] != '\n') {
			throw new MimeException(eof && lim - pos < 2 ? "the multipart body ends inside a boundary line" : "text after a boundary");
		}
		pos += 2;
		if (++parts > limits.maxMultipartParts()) {
			throw new MimeException("more than " + limits.maxMultipartParts() + " parts");
		}
		headers = readHeaders();
		inBody = true;
		return true;
	}

	/** The current part's headers. */
	public MimeHeaders headers() {
		return headers;
	}

	/** The current part's body, which ends where the next delimiter begins. */
	public InputStream body() {
		return body;
	}

	private int readBody(byte[] b, int off, int len) throws IOException {
		if (!inBody) return -1;
		if (len == 0) return 0;
		for (;;) {
			int at = indexOf(delimiter, Math.max(pos, clean), lim);
			if (at == pos) {
				inBody = false;
				return -1;
			}
			// Without a delimiter in view, the last bytes could still start one and are kept back
			// until more input decides.
			int end = at >= 0 ? at : lim - (delimiter.length - 1);
			clean = Math.max(clean, end);
			if (end > pos) {
				int n = Math.min(len, end - pos);
				System.arraycopy(buf, pos, b, off, n);
				pos += n;
				return n;
			}
			if (!fill()) throw new MimeException("the multipart body ends without a close delimiter");
		}
	}

	private MimeHeaders readHeaders() throws IOException {
		MimeHeaders h = new MimeHeaders();
		StringBuilder field = null;
		int total = 0;
		for (;;) {
			String line = readLine();
			total += line.length() + 2;
			if (total > limits.maxHeaderBytes()) {
				throw new MimeException("a part's headers are longer than " + limits.maxHeaderBytes() + " bytes");
			}
			if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				// A folded line continues the field before it.
				if (field == null) throw new MimeException("a part's headers start with a continuation line");
				field.append(' ').append(line.trim());
				continue;
			}
			if (field != null) addField(h, field.toString());
			if (line.isEmpty()) return h;
			field = new StringBuilder(line);
		}
	}

	private static void addField(MimeHeaders h, String field) throws MimeException {
		int colon = field.indexOf(':');
		if (colon <= 0) throw new MimeException("a part header without a name");
		if (field.indexOf('\r') >= 0 || field.indexOf('\n') >= 0) throw new MimeException("a part header line holds a bare line break");
		h.add(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
	}

	private String readLine() throws IOException {
		for (;;) {
			int at = indexOf(CRLF, Math.max(pos, clean), lim);
			if (at >= 0) {
				String line = new String(buf, pos, at - pos, StandardCharsets.ISO_8859_1);
				pos = at + 2;
				return line;
			}
			clean = Math.max(pos, lim - 1);
			if (lim - pos >= buf.length || !fill()) {
				throw new MimeException("a part header line is too long or unterminated");
			}
		}
	}

	private static final byte[] CRLF = {'\r', '\n'};

	/** Makes at least `n` bytes available at pos when the input has them; false when it ends first. */
	private boolean ensure(int n) throws IOException {
		while (lim - pos < n) {
			if (!fill()) return false;
		}
		return true;
	}

	/** Moves the unread bytes to the front and reads more; false at the end of the input. */
	private boolean fill() throws IOException {
		if (pos > 0) {
			System.arraycopy(buf, pos, buf, 0, lim - pos);
			lim -= pos;
			clean = Math.max(0, clean - pos);
			pos = 0;
		}
		while (!eof && lim < buf.length) {
			int r = in.read(buf, lim, buf.length - lim);
			if (r < 0) eof = true;
			else if (r > 0) {
				lim += r;
				return true;
			}
		}
		return false;
	}

	private int indexOf(byte[] what, int from, int to) {
		outer:
		for (int i = from; i <= to - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (buf[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
