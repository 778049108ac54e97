package com.branevik.utils.http;

import java.util.ArrayList;
import java.util.List;

/** The challenges of WWW-Authenticate headers (RFC 7235): several may share
 *  one header, each a scheme with a token68 or with parameters. */
public final class AuthChallenges {
	private AuthChallenges() {
	}

	public static final class Challenge {
		public final String scheme;
		/** The token after the scheme ("Negotiate oYH..."), or null when there is none. */
		public String token68 = null;

		Challenge(String scheme) {
			this.scheme = scheme;
		}
	}

	/** Every challenge of the header values, in order; null or blank values give none. */
	public static List<Challenge> parse(List<?> headers) {
		List<Challenge> out = new ArrayList<Challenge>();
		for (int x = 0; headers != null && x < headers.size(); x++)
			if (headers.get(x) != null)
				parse(headers.get(x).toString(), out);
		return out;
	}

	static void parse(String s, List<Challenge> out) {
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\t' || c == ',') {
				i++;
				continue;
			}
			int start = i;
			while (i < n && tchar(s.charAt(i)))
				i++;
			if (i == start) {
				i++; // not a token: skipped
				continue;
			}
			String token = s.substring(start, i);
			int j = spaces(s, i);
			if (j < n && s.charAt(j) == '=') {
				// a parameter of the challenge before it: its value is passed over
				j = spaces(s, j + 1);
				if (j < n && s.charAt(j) == '"') {
					for (j++; j < n && s.charAt(j) != '"'; j++)
						if (s.charAt(j) == '\\')
							j++;
					j++;
				} else {
					while (j < n && tchar(s.charAt(j)))
						j++;
				}
				i = j;
				continue;
			}
			Challenge ch = new Challenge(token);
			out.add(ch);
			// a token68 is a run of its characters with '=' padding, ending the challenge
			int k = j;
			while (k < n && (Character.isLetterOrDigit(s.charAt(k)) || "-._~+/".indexOf(s.charAt(k)) >= 0))
				k++;
			int end = k;
			while (end < n && s.charAt(end) == '=')
				end++;
			int after = spaces(s, end);
			if (k > j && (after == n || s.charAt(after) == ',')) {
				ch.token68 = s.substring(j, end);
				i = after;
			} else {
				i = j;
			}
		}
	}

	/** The first challenge of the scheme, in any case, or null. */
	public static Challenge find(List<Challenge> challenges, String scheme) {
		for (int x = 0; x < challenges.size(); x++)
			if (challenges.get(x).scheme.equalsIgnoreCase(scheme))
				return challenges.get(x);
		return null;
	}

	static int spaces(String s, int i) {
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
			i++;
		return i;
	}

	static boolean tchar(char c) {
		return c < 128 && (Character.isLetterOrDigit(c) || "!#$%&'*+-.^_`|~".indexOf(c) >= 0);
	}
}
