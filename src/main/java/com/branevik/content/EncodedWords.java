package com.branevik.content;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decoder for RFC 2047 encoded words, so a non-ASCII subject, sender, or attachment name arrives as text.
 *
 * <p>
 * Only the word form is touched here. A value with no encoded words is returned unchanged, and so is one whose words are
 * malformed or label a charset this runtime cannot decode: decoding is best-effort and must never lose the raw value.
 */
public final class EncodedWords {

	private EncodedWords() {}

	/**
	 * The groups are the charset (any *language suffix is matched but dropped), then Q or B, then
	 * the data. For example, "=?UTF-8?Q?caf=C3=A9?=" gives utf-8, Q and "caf=C3=A9".
	 */
	private static final Pattern WORD = Pattern.compile("=\\?([^?\\s*]+)(?:\\*[^?\\s]*)?\\?([QqBb])\\?([^?\\s]*)\\?=");
	private static final Pattern SPACE_ONLY = Pattern.compile("[ \\t\\r\\n]*");

	/**
	 * Decodes every RFC 2047 encoded word in {@code text}. Whitespace between adjacent decodable words is not significant and
	 * is dropped.
	 *
	 * @return the decoded text, or {@code text} unchanged when it carries nothing decodable
	 */
	public static String decode(String text) {
		if (text == null || !text.contains("=?"))
			return text;
		Matcher m = WORD.matcher(text);
		var out = new StringBuilder(text.length());
		int last = 0;
		String runCharset = null;
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		String runRaw = "";
		while (m.find()) {
			String between = text.substring(last, m.start());
			// A word is adjacent only when a decoded run is open and nothing but spaces, tabs or
			// line breaks separates it from that run.
			boolean adjacent = runCharset != null && SPACE_ONLY.matcher(between).matches();
			byte[] bytes = bytes(m.group(2), m.group(3));
			String charset = m.group(1).toLowerCase(Locale.ROOT);
			// Bytes of same-charset neighbours are joined before decoding, so a multi-byte
			// character split across two words still decodes.
			if (adjacent && bytes != null && charset.equals(runCharset)) {
				run.writeBytes(bytes);
				runRaw = runRaw + between + m.group();
			} else {
				flush(out, runCharset, run, runRaw);
				// Whitespace between adjacent decodable words is dropped even when their charsets
				// differ; it is kept before an undecodable word.
				if (!adjacent || bytes == null)
					out.append(between); // text between runs is kept unless it only separates two decodable words
				run = new ByteArrayOutputStream();
				if (bytes == null) { // leave an undecodable word exactly as written
					out.append(m.group());
					runCharset = null;
					runRaw = "";
				} else {
					run.writeBytes(bytes);
					runCharset = charset;
					runRaw = m.group();
				}
			}
			last = m.end();
		}
		flush(out, runCharset, run, runRaw);
		out.append(text, last, text.length());
		return out.toString();
	}

	/**
	 * Appends the decoded text of a run of same-charset words, or their raw spelling when the run does not decode: one bad byte
	 * sequence must not take neighbouring words down with it.
	 */
	private static void flush(StringBuilder out, String charset, ByteArrayOutputStream run, String raw) {
		if (charset == null || raw.isEmpty())
			return;
		String decoded = toText(charset, run.toByteArray());
		out.append(decoded == null ? raw : decoded);
	}

	/**
	 * The bytes of one encoded word: base64 through the MIME decoder, or Q after turning {@code _} into a space, as RFC 2047
	 * defines. Returns {@code null} for malformed input.
	 */
	private static byte[] bytes(String encoding, String data) {
		if (encoding.equalsIgnoreCase("B")) {
			try {
				return Base64.getMimeDecoder().decode(data);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		var b = new ByteArrayOutputStream(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == '_')
				b.write(' ');
			else if (c == '=' && i + 2 < data.length()) {
				int hi = Character.digit(data.charAt(i + 1), 16);
				int lo = Character.digit(data.charAt(i + 2), 16);
				if (hi < 0 || lo < 0)
					return null;
				// For example, "=C3" gives 12 * 16 + 3 = 195.
				b.write(hi * 16 + lo);
				i += 2;
			} else if (c == '=')
				return null;
			else
				b.write(c);
		}
		return b.toByteArray();
	}

	/**
	 * Decodes the bytes under {@code charsetName} whole, or {@code null} when the runtime does not know the charset or the
	 * bytes are not valid in it: "unknown" and "malformed" are the same outcome here, a raw value kept as is, so the two share
	 * one answer.
	 */
	private static String toText(String charsetName, byte[] bytes) {
		Charset cs;
		try {
			// "utf8" is mapped to UTF-8 explicitly. Both an illegal and an unsupported charset
			// name are IllegalArgumentException subclasses.
			cs = charsetName.equals("utf8") ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
		} catch (IllegalArgumentException e) {
			return null;
		}
		try {
			// REPORT makes bad bytes throw rather than turn into replacement characters, so the
			// raw spelling is kept instead.
			return cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}
}
