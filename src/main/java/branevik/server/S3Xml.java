package branevik.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// An S3 XML answer built element by element: the declaration and the root
// element (in S3's namespace unless bare), then open/el/close. toString()
// closes whatever is still open without changing the builder.
public class S3Xml {
	public StringBuilder sb = new StringBuilder();
	public List<String> stack = new ArrayList<String>();

	public S3Xml(String root) {
		this(root, false);
	}

	// A bare root carries no namespace, as S3's Error documents do.
	public S3Xml(String root, boolean bare) {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<").append(root).append(bare ? "" : " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"").append(">");
		stack.add(root);
	}

	public S3Xml open(String name) {
		sb.append("<").append(name).append(">");
		stack.add(name);
		return this;
	}

	public S3Xml close() {
		sb.append("</").append(stack.remove(stack.size() - 1)).append(">");
		return this;
	}

	public S3Xml el(String name, String value) {
		sb.append("<").append(name).append(">").append(escape(value == null ? "" : value)).append("</").append(name).append(">");
		return this;
	}

	public S3Xml el(String name, long value) {
		return el(name, "" + value);
	}

	public S3Xml el(String name, boolean value) {
		return el(name, "" + value);
	}

	public String toString() {
		StringBuilder out = new StringBuilder(sb);
		for (int x = stack.size() - 1; x >= 0; x--) {
			out.append("</").append(stack.get(x)).append(">");
		}
		return out.toString();
	}

	// For example, 0 gives "1970-01-01T00:00:00.000Z".
	public static String isoDate(long ms) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
	}

	public static String httpDate(long ms) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
	}

	// Milliseconds of an RFC 1123 date, -1 when it does not parse.
	public static long parseHttpDate(String s) {
		try {
			return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception e) {
			return -1;
		}
	}

	// False when the text holds a character XML 1.0 cannot carry: a control
	// character other than tab, CR and LF, a lone surrogate, U+FFFE or U+FFFF.
	public static boolean isXmlSafe(String s) {
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c < 32 && c != '\t' && c != '\r' && c != '\n' || c == 0xfffe || c == 0xffff) {
				return false;
			}
			if (Character.isHighSurrogate(c) && x + 1 < s.length() && Character.isLowSurrogate(s.charAt(x + 1))) {
				x++;
			} else if (Character.isSurrogate(c)) {
				return false;
			}
		}
		return true;
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
