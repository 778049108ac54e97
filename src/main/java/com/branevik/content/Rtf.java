package com.branevik.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/** RTF helpers: compressed encapsulation, the fromhtml escape hatch, and plain text. */
final class Rtf {

	/**
	 * Seed for the decompression dictionary; its byte length also sets the first write position,
	 * so any edit changes how every compressed blob decodes.
	 */
	static final String PREFIX = "{\\rtf1\\ansi\\mac\\deff0\\deftab720{\\fonttbl;}{\\f0\\fnil \\froman \\fswiss "
			+ "\\fmodern \\fscript \\fdecor MS Sans SerifSymbolArialTimes New RomanCourier{\\colortbl\\red0"
			+ "\\green0\\blue0\r\n\\par \\pard\\plain\\f0\\fs20\\b\\i\\u\\tab\\tx";

	private static final int COMPRESSED = 0x75465a4c; // "LZFu"
	private static final int UNCOMPRESSED = 0x414c454d; // "MELA"
	private static final int MAX_RAW = 32 * 1024 * 1024;
	/**
	 * Control words that hide the rest of their group; because new groups inherit skip, nested
	 * groups stay hidden too.
	 */
	private static final Set<String> SKIPPED = Set.of("fonttbl", "colortbl", "stylesheet", "info", "pict",
			"object", "header", "footer", "listtable", "listoverridetable", "rsidtbl", "generator", "themedata",
			"colorschememapping", "latentstyles", "datastore", "xmlnstbl", "mmathPr", "filetbl", "revtbl",
			"pgdsctbl", "fldinst");
	/**
	 * A '{' at this depth ends walk, which returns the text gathered so far.
	 */
	static final int MAX_DEPTH = 1000;

	private Rtf() {
	}

	/** Decompress an LZFu (or MELA) RTF blob. */
	static byte[] decompress(byte[] in) throws IOException {
		if (in.length < 16) throw new IOException("compressed RTF too short");
		var h = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
		// Masking reads the unsigned 32-bit fields without going negative; the field at offset 12
		// is never read.
		long compSize = h.getInt(0) & 0xFFFFFFFFL;
		long rawSize = h.getInt(4) & 0xFFFFFFFFL;
		int type = h.getInt(8);
		if (rawSize > MAX_RAW) throw new IOException("RTF too large");
		// The compressed size counts from after its own field, so data ends at compSize + 4,
		// clipped to the array; e.g. compSize 100 in a 200-byte array gives end 104.
		int end = (int) Math.min(in.length, compSize + 4);
		Budget budget = Budget.current();
		if (type == UNCOMPRESSED) {
			// The stored copy is clipped to what follows the header: rawSize 50 with end 40 gives
			// n = 24.
			int n = (int) Math.min(rawSize, Math.max(0, end - 16));
			if (!budget.take(n)) throw new IOException(budget.why());
			var out = new byte[n];
			System.arraycopy(in, 16, out, 0, n);
			return out;
		}
		if (type != COMPRESSED) throw new IOException("unknown RTF compression");
		var dict = new byte[4096];
		byte[] prefix = PREFIX.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(prefix, 0, dict, 0, prefix.length);
		int write = prefix.length;
		// Reserve up front the smaller of the declared raw size and a 9:1 expansion
		// guess plus slack.
		int ready = (int) Math.min(Math.min(rawSize, MAX_RAW), in.length * 9L + 64);
		if (!budget.take(ready)) throw new IOException(budget.why());
		var out = new ByteArrayOutputStream(ready);
		int pos = 16;
		while (pos < end) {
			// Each control byte's bits, low to high, mark a literal (0) or a two-byte reference
			// (1).
			int control = in[pos++] & 0xFF;
			for (int bit = 0; bit < 8 && pos < end; bit++) {
				if ((control & (1 << bit)) == 0) {
					byte b = in[pos++];
					out.write(b);
					dict[write] = b;
					write = (write + 1) & 0xFFF;
				} else {
					if (pos + 2 > end) throw new IOException("truncated reference");
					// References are big-endian: 12 bits of dictionary offset, 4 bits of length
					// minus 2. For example, 0x1234 gives offset 0x123 and length 6.
					int ref = ((in[pos] & 0xFF) << 8) | (in[pos + 1] & 0xFF);
					pos += 2;
					int offset = ref >>> 4;
					int length = (ref & 0xF) + 2;
					// A reference to the current write position ends the stream early, even if
					// fewer than rawSize bytes were produced.
					if (offset == write) return out.toByteArray(); // end marker
					for (int i = 0; i < length; i++) {
						// Copying one byte at a time through the ring lets a reference overlap its
						// own output, repeating a short run.
						byte b = dict[(offset + i) & 0xFFF];
						out.write(b);
						dict[write] = b;
						write = (write + 1) & 0xFFF;
					}
				}
				// The size is checked after each token, so output passes MAX_RAW by at most 17
				// bytes before the failure.
				if (out.size() > MAX_RAW) throw new IOException("RTF too large");
				// Charge the budget every time the real output outgrows the reservation,
				// so the budget binds on the blob's actual inflation.
				if (out.size() > ready) {
					if (!budget.take(out.size() - ready)) throw new IOException(budget.why());
					ready = out.size();
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * HTML encapsulated in RTF marked {@code \fromhtml}, or null when it isn't marked.
	 * Text under {@code \htmlrtf} is dropped except inside {@code \*\htmltag} groups.
	 */
	static String html(byte[] rtf) {
		// ISO-8859-1 maps each byte to exactly one char, so no byte is lost before parsing.
		String s = new String(rtf, StandardCharsets.ISO_8859_1);
		if (!s.contains("\\fromhtml")) return null;
		return walk(s, true);
	}

	/** Visible plain text of an RTF body. */
	static String text(byte[] rtf) {
		return walk(new String(rtf, StandardCharsets.ISO_8859_1), false);
	}

	private record Group(boolean skip, boolean htmlTag, boolean htmlRtf, int uc) {
	}

	private static String walk(String s, boolean fromHtml) {
		var out = new StringBuilder(s.length() / 2);
		var pending = new ByteArrayOutputStream();
		Charset cs = Charset.forName("windows-1252");
		Deque<Group> stack = new ArrayDeque<>();
		var g = new Group(false, false, false, 1);
		int skipChars = 0;
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			// Only another \' keeps the byte run open, so a pair like \'hh\'hh decodes as one
			// double-byte character.
			if (c != '\\' || i + 1 >= n || s.charAt(i + 1) != '\'') flush(pending, out, cs);
			if (c == '{') {
				if (stack.size() >= Rtf.MAX_DEPTH) break;
				stack.push(g);
				// Nested groups inherit skip, htmlRtf and uc, but never htmlTag.
				g = new Group(g.skip, false, g.htmlRtf, g.uc);
				i++;
				if (s.startsWith("\\*", i)) {
					i += 2;
					while (i < n && s.charAt(i) == ' ') i++;
					boolean tag = fromHtml && s.startsWith("\\htmltag", i) && !g.skip;
					// A \* destination is hidden unless it is \htmltag in fromhtml mode inside
					// visible content; htmlRtf is cleared so the tag text shows.
					g = new Group(g.skip || !tag, tag, false, g.uc);
				}
			} else if (c == '}') {
				// A stray '}' at top level keeps the current state instead of failing.
				g = stack.isEmpty() ? g : stack.pop();
				i++;
			} else if (c == '\r' || c == '\n') {
				i++;
			} else if (c == '\\' && i + 1 < n) {
				char d = s.charAt(i + 1);
				boolean emit = !g.skip && (!fromHtml || g.htmlTag || !g.htmlRtf);
				if (d == '\'' && i + 4 <= n) {
					int v = hex(s.charAt(i + 2), s.charAt(i + 3));
					i += 4;
					if (skipChars > 0) {
						skipChars--;
						continue;
					}
					if (emit && v >= 0) pending.write(v);
					continue;
				}
				if (d == '\\' || d == '{' || d == '}') {
					if (emit) out.append(d);
					i += 2;
					continue;
				}
				// Control symbols: \~ becomes a no-break space and a backslash before a line break
				// becomes a newline; any other symbol is dropped.
				if (!Character.isLetter(d)) {
					if (emit && d == '~') out.append('\u00A0');
					else if (emit && (d == '\n' || d == '\r')) out.append('\n');
					i += 2;
					continue;
				}
				int j = i + 1;
				while (j < n && Character.isLetter(s.charAt(j))) j++;
				String word = s.substring(i + 1, j);
				int k = j;
				// An optional minus then digits; a lone "-" yields no number.
				if (k < n && (s.charAt(k) == '-' || Character.isDigit(s.charAt(k)))) {
					k++;
					while (k < n && Character.isDigit(s.charAt(k))) k++;
				}
				String arg = s.substring(j, k);
				if (k < n && s.charAt(k) == ' ') k++; // delimiter
				i = k;
				switch (word) {
				case "htmlrtf" -> {
					// A bare \htmlrtf or a nonzero or unparseable argument turns suppression on;
					// only \htmlrtf0 turns it off.
					Integer v = arg.isEmpty() || arg.equals("-") ? null : parse(arg);
					g = new Group(g.skip, g.htmlTag, v == null || v != 0, g.uc);
				}
				case "ansicpg" -> cs = Rtf.charset(arg.isEmpty() ? null : parse(arg), cs);
				case "uc" -> {
					Integer uc = arg.isEmpty() || arg.equals("-") ? null : parse(arg);
					g = new Group(g.skip, g.htmlTag, g.htmlRtf, uc == null ? 1 : Math.max(0, uc));
				}
				case "u" -> {
					Integer code = arg.isEmpty() || arg.equals("-") ? null : parse(arg);
					if (emit && code != null) out.append((char) (code < 0 ? code + 65536 : code));
					// The next uc plain characters or hex escapes are fallback text and are
					// skipped.
					skipChars = g.uc;
				}
				case "par", "line" -> {
					if (emit) out.append(fromHtml ? "\r\n" : "\n");
				}
				case "tab" -> {
					if (emit) out.append('\t');
				}
				case "lquote" -> appendIf(emit, out, '\u2018');
				case "rquote" -> appendIf(emit, out, '\u2019');
				case "ldblquote" -> appendIf(emit, out, '\u201C');
				case "rdblquote" -> appendIf(emit, out, '\u201D');
				case "bullet" -> appendIf(emit, out, '\u2022');
				case "endash" -> appendIf(emit, out, '\u2013');
				case "emdash" -> appendIf(emit, out, '\u2014');
				default -> {
					// Unknown words are ignored; a listed word hides the rest of the current
					// group.
					if (SKIPPED.contains(word)) g = new Group(true, false, g.htmlRtf, g.uc);
				}
				}
			} else {
				boolean emit = !g.skip && (!fromHtml || g.htmlTag || !g.htmlRtf);
				if (skipChars > 0) skipChars--;
				else if (emit) out.append(c);
				i++;
			}
		}
		// A byte run can end the input, so it is flushed here.
		flush(pending, out, cs);
		return out.toString();
	}

	private static void appendIf(boolean emit, StringBuilder out, char c) {
		if (emit) out.append(c);
	}

	private static void flush(ByteArrayOutputStream pending, StringBuilder out, Charset cs) {
		if (pending.size() > 0) {
			// Bytes decode with the charset current at flush time, so an \ansicpg inside a run
			// only affects later runs.
			out.append(new String(pending.toByteArray(), cs));
			pending.reset();
		}
	}

	private static Integer parse(String arg) {
		try {
			return Integer.parseInt(arg);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int hex(char a, char b) {
		int x = Character.digit(a, 16), y = Character.digit(b, 16);
		// Returns -1 for a non-hex digit, and walk then drops that byte.
		return x < 0 || y < 0 ? -1 : x * 16 + y;
	}

	/** {@code \ansicpg} code page → charset. */
	static Charset charset(Integer codePage, Charset fallback) {
		// 65001 maps to UTF-8; otherwise names are tried in order, e.g. 1251 resolves as
		// windows-1251, and an unknown page keeps the fallback.
		if (codePage == null || codePage <= 0) return fallback;
		if (codePage == 65001) return StandardCharsets.UTF_8;
		for (String name : new String[]{"windows-" + codePage, "cp" + codePage, "x-windows-" + codePage})
			try {
				return Charset.forName(name);
			} catch (IllegalArgumentException ignored) {
			}
		return fallback;
	}
}
