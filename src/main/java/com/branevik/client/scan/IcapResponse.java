package com.branevik.client.scan;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ICAP answer reader. An answer is status line, headers, a blank line and,
 * when Encapsulated names them, an embedded HTTP head and a body in chunked
 * format. 204 means clean; a 200 is judged by its infection headers and its
 * embedded HTTP status; anything else is an error.
 */
public class IcapResponse {

	/**
	 * Cap on one head in bytes, counted with its final CRLF CRLF. readHead throws once it is
	 * passed, so a server that never sends the blank line cannot grow the buffer without limit.
	 */
	public static final int MAX_HEADER = 65536;

	public String statusLine = "";
	public int status = 0;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	/** the embedded HTTP status line, when the answer carried one */
	public String httpStatusLine = "";
	public int httpStatus = 0;
	/** an encapsulated body was read */
	public boolean hasBody = false;
	/** length of that body */
	public long bodyBytes = 0;

	public String header(String name) {
		String v = headers.get(name.toLowerCase(Locale.ROOT));
		return v == null ? "" : v;
	}

	/**
	 * This answer's body bytes, when it carried one, are copied into
	 * bodySink.
	 */
	public static IcapResponse read(InputStream in, OutputStream bodySink) throws IOException {
		IcapResponse r = new IcapResponse();
		String head = readHead(in);
		int eol = head.indexOf("\r\n");
		r.statusLine = (eol < 0 ? head : head.substring(0, eol)).trim();
		// The line is split on single spaces, so "ICAP/1.0 204 No Content" gives 204 from
		// parts[1]. A head with no CRLF is a status line with no headers.
		String[] parts = r.statusLine.split(" ");
		if (parts.length < 2 || !parts[0].toUpperCase(Locale.ROOT).startsWith("ICAP/"))
			throw new IOException("not an ICAP answer: " + clip(r.statusLine));
		try {
			r.status = Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException e) {
			throw new IOException("not an ICAP status: " + clip(r.statusLine));
		}
		parseHeaders(eol < 0 ? "" : head.substring(eol + 2), r.headers);
		// A 100 returns before the Encapsulated check, so nothing past the head is read from the
		// stream.
		if (r.status == 100)
			return r;
		String enc = r.header("Encapsulated").toLowerCase(Locale.ROOT);
		// Encapsulated is only searched for these names. Its offsets are ignored, and the HTTP
		// head is read up to its own blank line, not by length.
		if (enc.indexOf("res-hdr") >= 0 || enc.indexOf("req-hdr") >= 0) {
			String http = readHead(in);
			eol = http.indexOf("\r\n");
			if (enc.indexOf("req-hdr") >= 0 && enc.indexOf("res-hdr") < 0) {
				// an encapsulated request header carries no HTTP status
				r.httpStatusLine = "";
			} else {
				r.httpStatusLine = (eol < 0 ? http : http.substring(0, eol)).trim();
				String[] hp = r.httpStatusLine.split(" ");
				// An embedded status that will not parse leaves httpStatus at 0, which verdict()
				// turns into an error for an ICAP 200.
				try {
					if (hp.length >= 2)
						r.httpStatus = Integer.parseInt(hp[1].trim());
				} catch (NumberFormatException e) {
				}
			}
		}
		if (enc.indexOf("res-body") >= 0 || enc.indexOf("req-body") >= 0) {
			r.hasBody = true;
			r.bodyBytes = readChunked(in, bodySink);
		}
		return r;
	}

	/** the head up to the blank line, without the final CRLF CRLF */
	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(512);
		// state counts the matched bytes of CRLF CRLF. A stray '\r' restarts at 1, so "\r\r\n\r\n"
		// still ends the head.
		int state = 0; // expecting \r \n \r \n
		while (true) {
			int c = in.read();
			if (c < 0) {
				if (b.size() == 0)
					throw new EOFException("the ICAP server closed the connection");
				throw new EOFException("the ICAP answer ended early: " + clip(b.toString("UTF-8")));
			}
			b.write(c);
			if (b.size() > MAX_HEADER)
				throw new IOException("ICAP answer head larger than " + MAX_HEADER + " bytes");
			if (c == '\r' && (state == 0 || state == 2))
				state++;
			else if (c == '\n' && (state == 1 || state == 3))
				state++;
			else
				state = (c == '\r') ? 1 : 0;
			if (state == 4) {
				String s = b.toString("UTF-8");
				// Drops the four terminator bytes. They are ASCII, so four chars match four bytes.
				return s.substring(0, s.length() - 4);
			}
		}
	}

	static void parseHeaders(String block, Map<String, String> into) {
		String last = null;
		for (String line : block.split("\r\n")) {
			if (line.length() == 0)
				continue;
			// A continuation line is joined with "\n", the same as a repeated header, so firstLine
			// and the third-line lookup in threatName see one entry per line.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
				// folded line
				into.put(last, into.get(last) + "\n" + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			// Lines with no name before the colon are skipped.
			if (colon <= 0)
				continue;
			String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (into.containsKey(name))
				into.put(name, into.get(name) + "\n" + value);
			else
				into.put(name, value);
			last = name;
		}
	}

	/** chunked read: returns the total body length and copies the body to sink when not null */
	static long readChunked(InputStream in, OutputStream sink) throws IOException {
		long total = 0;
		byte[] buf = new byte[65536];
		while (true) {
			// the chunk size line may carry chunk-ext after a ';'
			String size_line = readLine(in);
			int semi = size_line.indexOf(';');
			String hex = (semi >= 0 ? size_line.substring(0, semi) : size_line).trim();
			long size;
			try {
				// The size is hex, so "1a" means 26 bytes. A 0 chunk ends the body, and the
				// trailer is then read up to the empty line.
				size = Long.parseLong(hex, 16);
			} catch (NumberFormatException e) {
				throw new IOException("bad chunk size in the ICAP answer: " + clip(size_line));
			}
			if (size == 0)
				break;
			long left = size;
			while (left > 0) {
				// min keeps the count at or below 65536, so the int cast never truncates.
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					throw new EOFException("the ICAP answer's body ended early");
				if (sink != null)
					sink.write(buf, 0, n);
				left -= n;
				total += n;
			}
			// readLine drops '\r', so the CRLF after chunk data reads as an empty line. Anything
			// else there means the size line and the data disagree.
			String crlf = readLine(in);
			if (crlf.length() != 0)
				throw new IOException("bad chunk end in the ICAP answer");
		}
		// swallow the trailer and final CRLF
		while (true) {
			String line = readLine(in);
			if (line.length() == 0)
				break;
		}
		return total;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(32);
		while (true) {
			int c = in.read();
			if (c < 0)
				throw new EOFException("the ICAP answer ended early");
			if (c == '\n')
				break;
			if (c == '\r')
				continue;
			b.write(c);
			// Limit of 8192 bytes per line, not counting the dropped '\r'.
			if (b.size() > 8192)
				throw new IOException("ICAP answer line too long");
		}
		return b.toString("UTF-8");
	}

	/** the threat name from the answer's headers; "" when none found */
	public String threatName() {
		String v = header("X-Infection-Found");
		if (!v.equals("")) {
			int i = v.toLowerCase(Locale.ROOT).indexOf("threat=");
			if (i >= 0) {
				// 7 is the length of "threat=". The search ignores case, and the value runs to the
				// next ';' or the end: "Threat=Eicar; Type=0" gives "Eicar".
				String t = v.substring(i + 7);
				int end = t.indexOf(';');
				if (end >= 0) t = t.substring(0, end);
				if (!t.trim().equals("")) return t.trim();
			}
		}
		v = header("X-Virus-ID");
		if (!v.equals("")) return firstLine(v);
		v = header("X-Virus-Name");
		if (!v.equals("")) return firstLine(v);
		v = header("X-Violations-Found");
		if (!v.equals("")) {
			// the violation name is on the third line
			String[] lines = v.split("\n");
			if (lines.length >= 3 && !lines[2].trim().equals("")) return lines[2].trim();
		}
		v = header("X-Block-Reason");
		if (!v.equals("")) return firstLine(v);
		return "";
	}

	/** True when a positive verdict header is present */
	public boolean flagsInfection() {
		if (!header("X-Infection-Found").equals("")) return true;
		if (!header("X-Virus-ID").equals("")) return true;
		if (!header("X-Virus-Name").equals("")) return true;
		String v = header("X-Violations-Found");
		// A first line of "0" in X-Violations-Found counts as no violation.
		if (!v.equals("") && !firstLine(v).equals("0")) return true;
		v = header("X-Blocked").toLowerCase(Locale.ROOT);
		// Compared lowercase: any value other than empty, "no", "false" or "0" counts as blocked.
		if (!v.equals("") && !v.equals("no") && !v.equals("false") && !v.equals("0")) return true;
		if (!header("X-Block-Reason").equals("")) return true;
		return false;
	}

	public ScanVerdict verdict(String engine) {
		// 204 is clean. A 200 is judged by its infection headers first, then by the embedded
		// status. Any other code is an error.
		if (status == 204) {
			return ScanVerdict.clean(engine);
		}
		if (status == 200) {
			if (flagsInfection())
				return ScanVerdict.infected(engine, threatName(),
						"ICAP " + clip(statusLine) + (httpStatusLine.equals("") ? "" : ", " + clip(httpStatusLine)));
			// a 3xx or 4xx embedded HTTP status means the scanner blocked the content
			if (httpStatus >= 300 && httpStatus < 500)
				return ScanVerdict.infected(engine, threatName().equals("") ? "blocked by the scanner (" + clip(httpStatusLine) + ")" : threatName(),
						"ICAP " + clip(statusLine) + ", " + clip(httpStatusLine));
			if (httpStatus >= 200 && httpStatus < 300)
				return ScanVerdict.clean(engine);
			if (httpStatus >= 500)
				return ScanVerdict.error(engine, "the scanner answered " + clip(httpStatusLine));
			// Reached when httpStatus is 0 (absent or unparsable) or 1xx.
			return ScanVerdict.error(engine, "ICAP 200 without an HTTP status");
		}
		if (status == 404)
			return ScanVerdict.error(engine, "ICAP service not found (" + clip(statusLine) + ")");
		return ScanVerdict.error(engine, "ICAP " + clip(statusLine));
	}

	static String firstLine(String v) {
		int nl = v.indexOf('\n');
		return (nl >= 0 ? v.substring(0, nl) : v).trim();
	}

	/**
	 * Line breaks become spaces, and the text is cut to 200 chars plus "...", so messages stay on
	 * one line.
	 */
	static String clip(String s) {
		if (s == null) return "";
		s = s.replace('\r', ' ').replace('\n', ' ');
		return s.length() > 200 ? s.substring(0, 200) + "..." : s;
	}
}
