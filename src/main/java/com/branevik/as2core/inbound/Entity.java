package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.mime.MimeHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * A MIME entity inside a slice: its headers, and where its body lies. `whole` is the entity with its
 * headers, exactly as it was received, which is what a signature and a receipt MIC cover.
 */
record Entity(MimeHeaders headers, Slice whole, Slice body) {

	private static final int MAX_HEADER_BYTES = 64 * 1024;

	/** Reads the header section at the start of `s`. */
	static Entity parse(Slice s) throws IOException {
		byte[] head = s.read(s.start(), MAX_HEADER_BYTES);
		int i = 0;
		List<String> lines = new ArrayList<>();
		for (;;) {
			int eol = indexOf(head, (byte) '\n', i);
			if (eol < 0) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a MIME header section without an end");
			int len = eol > i && head[eol - 1] == '\r' ? eol - 1 - i : eol - i;
			String line = new String(head, i, len, StandardCharsets.ISO_8859_1);
			i = eol + 1;
			if (line.isEmpty()) break;
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !lines.isEmpty()) {
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + line.trim());
			} else {
				lines.add(line);
			}
		}
		MimeHeaders h = new MimeHeaders();
		for (String l : lines) {
			int colon = l.indexOf(':');
			if (colon <= 0) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a MIME header line without a name");
			if (l.indexOf('\r') >= 0) throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "a MIME header line holds a bare line break");
			h.add(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
		}
		return new Entity(h, s, s.sub(s.start() + i, s.end()));
	}

	/** The body with its Content-Transfer-Encoding undone. */
	InputStream decoded() throws IOException {
		String cte = headers.get("Content-Transfer-Encoding");
		String e = cte == null ? "binary" : cte.trim().toLowerCase(Locale.ROOT);
		switch (e) {
			case "binary", "8bit", "7bit" -> {
				return body.open();
			}
			case "base64" -> {
				return Base64.getMimeDecoder().wrap(body.open());
			}
			default -> throw new As2Exception(Failure.UNSUPPORTED_FORMAT, "the transfer encoding " + cte + " is not read");
		}
	}

	private static int indexOf(byte[] b, byte c, int from) {
		for (int i = from; i < b.length; i++) {
			if (b[i] == c) return i;
		}
		return -1;
	}
}
