package com.branevik.content;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Byte→string decisions for the content converters. */
final class TextBytes {

	static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

	private TextBytes() {
	}

	/**
	 * Decode bytes: a BOM picks UTF-8 or UTF-16; otherwise strict UTF-8, tolerating a
	 * character cut off in the last three bytes; otherwise windows-1252.
	 */
	static String decode(byte[] b) {
		return decode(b, 0, b.length);
	}

	static String decode(byte[] b, int off, int len) {
		// BOMs are checked before any UTF-8 attempt and stripped from the result.
		if (len >= 3 && (b[off] & 0xFF) == 0xEF && (b[off + 1] & 0xFF) == 0xBB && (b[off + 2] & 0xFF) == 0xBF)
			return new String(b, off + 3, len - 3, StandardCharsets.UTF_8);
		if (len >= 2 && (b[off] & 0xFF) == 0xFF && (b[off + 1] & 0xFF) == 0xFE)
			return new String(b, off + 2, len - 2, StandardCharsets.UTF_16LE);
		if (len >= 2 && (b[off] & 0xFF) == 0xFE && (b[off + 1] & 0xFF) == 0xFF)
			return new String(b, off + 2, len - 2, StandardCharsets.UTF_16BE);
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString();
		} catch (CharacterCodingException e) {
			// If the head is clean UTF-8 and only the last three bytes (the most a cut
			// UTF-8 sequence can leave) fail, keep the head strict and decode the tail
			// leniently.
			if (len > 3) {
				// Move the split back onto a character boundary so the head never ends
				// partway through a complete character.
				int cut = len - 3;
				while (cut > 0 && cut > len - 6 && (b[off + cut] & 0xC0) == 0x80)
					cut--;
				try {
					String head = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, cut))
							.toString();
					// The tail goes through the lenient decoder, so a cut sequence becomes
					// replacement characters rather than failing.
					return head + new String(b, off + cut, len - cut, StandardCharsets.UTF_8);
				} catch (CharacterCodingException ignored) {
				}
			}
			// Reached when the head itself is not valid UTF-8.
			return new String(b, off, len, WINDOWS_1252);
		}
	}

	/**
	 * Is this plausibly text rather than a binary blob? A UTF-16 BOM counts as text,
	 * since real UTF-16 is full of NUL bytes; otherwise no NUL in the first 8 KiB.
	 */
	static boolean looksLikeText(byte[] b) {
		// Only the first 8 KiB is scanned; an empty array counts as text.
		int n = Math.min(b.length, 8192);
		if (n >= 2 && ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE
				|| (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF))
			return true;
		for (int i = 0; i < n; i++)
			if (b[i] == 0) return false;
		return true;
	}
}
