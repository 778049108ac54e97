package com.branevik.as2core.as2;

/**
 * AS2 names (RFC 4130 6.2): 1 to 128 printable US-ASCII characters, written as a quoted string when
 * they hold a space or a special character.
 */
public final class As2Ids {

	private As2Ids() {
	}

	/** True for 1 to 128 printable US-ASCII characters. */
	public static boolean isValid(String id) {
		if (id == null || id.isEmpty() || id.length() > 128) return false;
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c < 0x20 || c > 0x7e) return false;
		}
		return true;
	}

	/**
	 * The name an AS2-From or AS2-To header carries: trimmed, and unquoted when it is a quoted string.
	 * A name that is not valid throws IllegalArgumentException.
	 */
	public static String parseLenient(String header) {
		String v = header == null ? "" : header.trim();
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < v.length() - 1; i++) {
				char c = v.charAt(i);
				if (c == '\\' && i + 1 < v.length() - 1) c = v.charAt(++i);
				sb.append(c);
			}
			v = sb.toString();
		}
		if (!isValid(v)) throw new IllegalArgumentException("not an AS2 name");
		return v;
	}

	/** The header form of a name: quoted when it holds a space, a quote or a backslash. */
	public static String quote(String id) {
		if (id.indexOf(' ') < 0 && id.indexOf('"') < 0 && id.indexOf('\\') < 0) return id;
		return "\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
