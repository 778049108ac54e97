package com.branevik.as2core.http;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * The character classes of HTTP/1.1 (RFC 9110, RFC 9112) and the failure for a message that breaks them.
 */
public final class HttpSyntax {

	private HttpSyntax() {
	}

	/** The failure for a malformed HTTP message. */
	public static As2Exception malformed(String detail) {
		return new As2Exception(Failure.TRANSPORT, "malformed HTTP: " + detail);
	}

	/** Optional whitespace: space or horizontal tab. */
	public static boolean isOws(char c) {
		return c == ' ' || c == '\t';
	}

	/** A non-empty token of tchar. */
	public static boolean isToken(String s) {
		if (s == null || s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean alnum = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
			if (!alnum && "!#$%&'*+-.^_`|~".indexOf(c) < 0) return false;
		}
		return true;
	}

	/** Only visible US-ASCII, with no space or control character. */
	public static boolean isVisibleAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ' || c >= 127) return false;
		}
		return true;
	}

	/** Strips optional whitespace from both ends. */
	public static String trimOws(String s) {
		int a = 0;
		int b = s.length();
		while (a < b && isOws(s.charAt(a))) a++;
		while (b > a && isOws(s.charAt(b - 1))) b--;
		return s.substring(a, b);
	}

	/** Equal when only the case of ASCII letters differs. */
	public static boolean equalsIgnoreCaseAscii(String a, String b) {
		if (a.length() != b.length()) return false;
		for (int i = 0; i < a.length(); i++) {
			char x = a.charAt(i);
			char y = b.charAt(i);
			if (x >= 'A' && x <= 'Z') x += 32;
			if (y >= 'A' && y <= 'Z') y += 32;
			if (x != y) return false;
		}
		return true;
	}
}
