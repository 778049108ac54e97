/*
 * Parses a Content-Type value with a small left-to-right scanner that reads tokens, quoted strings
 * and white space. parse walks it through type, "/", subtype, then any number of ";name=value"
 * pairs, and throws MimeException, with the value clipped to 80 characters, on any missing piece
 * or leftover text. Parameter names are lower-cased when stored and again in parameter(), so
 * lookups ignore case while values keep theirs.
 */
package com.branevik.as2core.mime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed Content-Type value (RFC 2045): the type and subtype, lower-cased, and the parameters,
 * whose names compare without case and whose quoted values are unquoted.
 */
public final class ContentType {

	private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

	private final String mimeType;
	private final Map<String, String> parameters;

	private ContentType(String mimeType, Map<String, String> parameters) {
		this.mimeType = mimeType;
		this.parameters = parameters;
	}

	public static ContentType parse(String value) throws MimeException {
		if (value == null) throw new MimeException("no Content-Type");
		Scanner s = new Scanner(value);
		s.skipSpace();
		String type = s.token();
		// A bare "text" fails here because token() stops before "/" and nothing follows. A space
		// before the slash fails too, since token() stops at the space.
		if (!s.take('/')) throw new MimeException("a Content-Type without a subtype: " + clip(value));
		String subtype = s.token();
		Map<String, String> params = new LinkedHashMap<>();
		s.skipSpace();
		while (s.take(';')) {
			s.skipSpace();
			// A trailing semicolon is tolerated.
			if (s.atEnd()) break;
			String name = s.token().toLowerCase(Locale.ROOT);
			s.skipSpace();
			if (!s.take('=')) throw new MimeException("a Content-Type parameter without a value: " + clip(value));
			s.skipSpace();
			// A value may be quoted or a plain token. For boundary="a b" the scanner hands back a
			// b with the quotes removed.
			String v = s.peek() == '"' ? s.quoted() : s.token();
			// The first of two equal names wins.
			params.putIfAbsent(name, v);
			s.skipSpace();
		}
		if (!s.atEnd()) throw new MimeException("unexpected text in a Content-Type: " + clip(value));
		// Only the type is lower-cased here. For "Text/Plain; Charset=UTF-8", mimeType() is
		// "text/plain" and parameter("CHARSET") is "UTF-8".
		return new ContentType((type + "/" + subtype).toLowerCase(Locale.ROOT), params);
	}

	/** True when the type and subtype are `type`, compared without case. */
	public boolean is(String type) {
		return mimeType.equalsIgnoreCase(type);
	}

	/** The value of a parameter, or null. */
	public String parameter(String name) {
		return parameters.get(name.toLowerCase(Locale.ROOT));
	}

	/** "type/subtype", lower-cased. */
	public String mimeType() {
		return mimeType;
	}

	private static String clip(String s) {
		return s.length() > 80 ? s.substring(0, 80) + "..." : s;
	}

	private static final class Scanner {
		private final String s;
		private int i;

		Scanner(String s) {
			this.s = s;
		}

		boolean atEnd() {
			return i >= s.length();
		}

		char peek() {
			return atEnd() ? 0 : s.charAt(i);
		}

		boolean take(char c) {
			// peek() gives 0 at the end, so the atEnd test keeps take('\0') from matching past the
			// end.
			if (peek() != c || atEnd()) return false;
			i++;
			return true;
		}

		void skipSpace() {
			while (!atEnd() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\r' || s.charAt(i) == '\n')) i++;
		}

		String token() throws MimeException {
			int start = i;
			while (!atEnd()) {
				char c = s.charAt(i);
				// A token ends at a control character, a space, DEL or any non-ASCII character, or
				// a tspecial. Because "/" and "=" are tspecials, a type stops before its slash and
				// a name stops before its equals sign.
				if (c <= ' ' || c >= 127 || TSPECIALS.indexOf(c) >= 0) break;
				i++;
			}
			if (i == start) throw new MimeException("a Content-Type token is missing: " + clip(s));
			return s.substring(start, i);
		}

		String quoted() throws MimeException {
			StringBuilder b = new StringBuilder();
			// This skips the opening quote, which the caller has already seen through peek().
			i++;
			while (!atEnd()) {
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				// A backslash takes the next character literally. A backslash as the very last
				// character is kept as is, and the loop then ends with the unterminated-string
				// error.
				if (c == '\\' && !atEnd()) c = s.charAt(i++);
				b.append(c);
			}
			throw new MimeException("an unterminated quoted string in a Content-Type: " + clip(s));
		}
	}
}
