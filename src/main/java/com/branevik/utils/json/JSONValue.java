/*
 * Turns JSON text into Java values and back. The parse methods each build a Parser over the whole
 * text; its methods share one cursor, pos, and recurse from value() into object, array, string and
 * number. toJSONString goes the other way by type test, handing maps and collections to JSONObject
 * and JSONArray and escaping strings through escape. The strict flag is fixed when the Parser is
 * made and adds checks on duplicate keys, control characters and number shape.
 */
package com.branevik.utils.json;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/**
 * Reads and writes JSON text. Objects come back as JSONObject (key order kept), arrays as
 * JSONArray, numbers as Long (BigInteger past its range) or Double, true/false as Boolean.
 */
public class JSONValue {

	/** The value of the text, or null when it is not JSON. */
	public static Object parse(String s) {
		try {
			return parseWithException(s);
		} catch (Exception e) {
			// Any failure, a ParseException or a runtime error alike, ends as null, which is also
			// the value of the text null.
			return null;
		}
	}

	public static Object parseWithException(String s) throws ParseException {
		return new Parser(s, false).all();
	}

	/**
	 * As parseWithException, but also refuses what RFC 8259 does not allow: a key twice in one
	 * object, control characters inside strings and numbers such as 01, 1. or .5.
	 */
	public static Object parseStrict(String s) throws ParseException {
		return new Parser(s, true).all();
	}

	public static String toJSONString(Object value) {
		if (value == null)
			return "null";
		if (value instanceof String)
			return "\"" + escape((String) value) + "\"";
		// This is checked before the general Number case, so NaN and infinities, which JSON cannot
		// hold, become null rather than text such as NaN.
		if (value instanceof Double)
			return ((Double) value).isInfinite() || ((Double) value).isNaN() ? "null" : value.toString();
		if (value instanceof Float)
			return ((Float) value).isInfinite() || ((Float) value).isNaN() ? "null" : value.toString();
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof Map)
			return JSONObject.toJSONString((Map) value);
		if (value instanceof Collection)
			return JSONArray.toJSONString((Collection) value);
		return "\"" + escape(value.toString()) + "\"";
	}

	/** Escapes quotes, backslashes, slashes and control characters for use inside a JSON string. */
	public static String escape(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char ch = s.charAt(x);
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '/':
				sb.append("\\/");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (ch < 0x20 || (ch >= 0x7F && ch <= 0x9F) || (ch >= 0x2000 && ch <= 0x20FF)) {
					String hex = Integer.toHexString(ch).toUpperCase();
					sb.append("\\u");
					for (int k = hex.length(); k < 4; k++)
						sb.append('0');
					sb.append(hex);
				} else
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	static class Parser {
		final String s;
		final boolean strict;
		/**
		 * Index of the next unread character; each parse method leaves it just past what it read.
		 */
		int pos = 0;

		Parser(String s, boolean strict) throws ParseException {
			if (s == null)
				throw new ParseException(0, "no text");
			this.s = s;
			this.strict = strict;
		}

		Object all() throws ParseException {
			Object o = value();
			space();
			// Only whitespace may follow the value, so [1] 2 fails here at the 2.
			if (pos < s.length())
				throw new ParseException(pos, "unexpected text after the value");
			return o;
		}

		void space() {
			while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0)
				pos++;
		}

		/**
		 * Skips whitespace and peeks at the next character without consuming it; callers advance
		 * pos themselves.
		 */
		char next(String what) throws ParseException {
			space();
			if (pos >= s.length())
				throw new ParseException(pos, "unexpected end, " + what + " expected");
			return s.charAt(pos);
		}

		Object value() throws ParseException {
			char ch = next("a value");
			if (ch == '{')
				return object();
			if (ch == '[')
				return array();
			if (ch == '"')
				return string();
			if (ch == '-' || (ch >= '0' && ch <= '9'))
				return number();
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			throw new ParseException(pos, "unexpected character '" + ch + "'");
		}

		JSONObject object() throws ParseException {
			JSONObject o = new JSONObject();
			pos++;
			if (next("a key or }") == '}') {
				pos++;
				return o;
			}
			while (true) {
				if (next("a key") != '"')
					throw new ParseException(pos, "a key expected");
				int at = pos;
				String key = string();
				if (next(":") != ':')
					throw new ParseException(pos, ": expected");
				pos++;
				Object v = value();
				// The duplicate check runs after the value is read, and the error points at the
				// start of the repeated key.
				if (strict && o.containsKey(key))
					throw new ParseException(at, "duplicate key " + key);
				o.put(key, v);
				char ch = next(", or }");
				// The separator is consumed before it is checked, so the error position is pos -
				// 1.
				pos++;
				if (ch == '}')
					return o;
				if (ch != ',')
					throw new ParseException(pos - 1, ", or } expected");
			}
		}

		JSONArray array() throws ParseException {
			JSONArray a = new JSONArray();
			pos++;
			if (next("a value or ]") == ']') {
				pos++;
				return a;
			}
			while (true) {
				a.add(value());
				char ch = next(", or ]");
				pos++;
				if (ch == ']')
					return a;
				if (ch != ',')
					throw new ParseException(pos - 1, ", or ] expected");
			}
		}

		String string() throws ParseException {
			StringBuffer sb = new StringBuffer();
			pos++;
			while (pos < s.length()) {
				char ch = s.charAt(pos++);
				if (ch == '"')
					return sb.toString();
				if (ch < 0x20 && strict)
					throw new ParseException(pos - 1, "control character in a string");
				if (ch != '\\') {
					sb.append(ch);
					continue;
				}
				// A backslash as the last character leaves the loop and is reported as an
				// unterminated string.
				if (pos >= s.length())
					break;
				ch = s.charAt(pos++);
				int i = "\"\\/bfnrt".indexOf(ch);
				if (i >= 0)
					sb.append("\"\\/\b\f\n\r\t".charAt(i));
				else if (ch == 'u' && pos + 4 <= s.length()) {
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw new ParseException(pos, "bad \\u escape");
					}
					pos += 4;
				} else
					throw new ParseException(pos - 1, "bad escape \\" + ch);
			}
			throw new ParseException(pos, "unterminated string");
		}

		Object number() throws ParseException {
			int start = pos;
			// The scan takes any run of sign, digit, point and exponent characters; the checks
			// below decide whether that run is a number.
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
				pos++;
			String n = s.substring(start, pos);
			// Without strict, 01 still parses as the Long 1 and 1. as the Double 1.0.
			if (strict && !n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
				throw new ParseException(start, "bad number " + n);
			try {
				if (n.matches("-?[0-9]+")) {
					BigInteger b = new BigInteger(n);
					// Integers that fit a long become Long. 9223372036854775807 has bitLength 63
					// and fits, while 9223372036854775808 has 64 and stays a BigInteger.
					// -9223372036854775808 has bitLength 63, so it is a Long too.
					return b.bitLength() < 64 ? (Object) Long.valueOf(b.longValue()) : b;
				}
				return Double.valueOf(n);
			} catch (NumberFormatException e) {
				// A scanned run such as 1-2 or 1e fails here in either mode.
				throw new ParseException(start, "bad number " + n);
			}
		}
	}
}
