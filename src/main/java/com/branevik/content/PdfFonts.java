package com.branevik.content;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 Font decoding for the pure-Java PDF text extractor. Builds a Font from a font
 dictionary so every show operand can be mapped byte-for-byte to its Unicode
 text, with /Widths and /W feeding the layout. Honours ToUnicode/Encoding CMaps,
 Differences, the standard base encodings, and predefined CJK CMaps; unknown or
 absent mappings degrade to no text rather than wrong text. An embedded Type1
 program's built-in /Encoding is used when the font dictionary has no /Encoding,
 and an embedded TrueType cmap is used for composite fonts without ToUnicode.
 */
final class PdfFonts {
	private PdfFonts() {
	}

	// Max length of expanded text for one glyph code; bounds pathological ToUnicode entries.
	static final int MAX_CODE_TEXT = 32;

	// Caps the total iterations spent inverting an embedded TrueType cmap.
	static final long MAX_CMAP_STEPS = 1_000_000L;

	/**
	 One decoded glyph: the text it maps to ("" when there is no Unicode mapping), its
	 horizontal advance in text-space units (1/1000 em), and whether it is the
	 word-spacing code (single-byte code 0x20).
	 */
	record Glyph(String text, double width, boolean space) {
	}

	interface GlyphSink {
		/** @return false to stop decoding (text-extraction budget reached) */
		boolean glyph(Glyph g);
	}

	static final class Font {
		// Simple (single-byte) font state
		String[] simple = new String[256];
		double[] widths = new double[256];
		double defaultWidth = 500;

		// Composite (Type0) font state – widths keyed by CID
		boolean composite;
		CMap encoding;          // non-Identity encoding CMap; null means code == CID
		int fixedBytes = 0;     // code length set by a predefined encoding (Identity H/V => 2); 0 when none
		boolean unicodeCodes;   // identity codes are direct UCS-2 (Adobe UCS2/UTF16 encodings)
		Charset cjk;            // byte charset for predefined legacy CJK Encoding CMaps (RKSJ/GBK/...)
		Map<Integer, Double> cidWidths = new HashMap<>();
		int[] cidToGid;          // /CIDToGIDMap为Stream时建立的CID->GID数组; null=Identity

		// Unicode map; consulted first so an explicit ToUnicode beats font internals
		CMap toUnicode;
		// Fully Embedded TrueType cmap (GID -> first Unicode codepoint), used when the
		// subset carries no ToUnicode and the text is keyed by plain (Identity) GIDs
		Map<Integer, String> gidToUnicode;

		/*
		 	Walk a show-operator string and hand each decoded glyph to the sink; the sink
		 	returning false stops the walk (text budget reached). For simple fonts byte →
		 	code; for composite fonts multi-byte codes go through the Encoding CMap
		 	codespace / identity width, or the legacy CJK charset when no ToUnicode
		 	exists. Unmapped glyphs come back as "" with their real advance
		 */
		void decode(byte[] s, GlyphSink out) {
			if (!composite) {
				for (byte x : s) {
					int c = x & 0xff;
					String t = toUnicode == null ? null : toUnicode.single(c, 1);
					if (t == null)
						t = simple[c] == null ? "" : simple[c];
					// A width of 0 or less counts as absent and takes defaultWidth.
					if (!out.glyph(new Glyph(t, widths[c] > 0 ? widths[c] : defaultWidth, c == 0x20)))
						return;
				}
				return;
			}
			// Predefined legacy CJK CMap without ToUnicode: the bytes are code points
			// of that code page. Decode the whole string and give each character a
			// full em of advance
			if (cjk != null && toUnicode == null) {
				// Invalid byte sequences come back as the charset's replacement character.
				String text = new String(s, cjk);
				for (int i = 0; i < text.length(); i++)
					if (!out.glyph(new Glyph(String.valueOf(text.charAt(i)), 1000, text.charAt(i) == 0x20)))
						return;
				return;
			}
			int i = 0;
			while (i < s.length) {
				// Code length: Encoding CMap wins; otherwise a codespace-bearing
				// ToUnicode drives variable-length byte splitting; otherwise
				// fixed width (2 for Identity-H)
				int len = encoding != null
						? encoding.codeLength(s, i)
						: (toUnicode != null && toUnicode.hasRanges() && fixedBytes == 0)
								? toUnicode.codeLength(s, i)
								: fixedBytes > 0 ? fixedBytes : 2;
				// Clamp to at least 1 so i always advances, and to the bytes left so a short tail
				// is still read. Example: 3 bytes with a 2-byte width give codes of 2 bytes, then
				// 1 byte.
				len = Math.max(1, Math.min(len, s.length - i));
				int code = 0;
				for (int k = 0; k < len; k++)
					code = (code << 8) | (s[i + k] & 0xff);
				i += len;
				int cid = (encoding != null && encoding.cids != null) ? encoding.cid(code) : code;
				String t = toUnicode == null ? null : toUnicode.single(code, len);
				if (t == null && unicodeCodes)       // Adobe-UCS2/UTF16 streams, ToUnicode absent
					t = new String(new char[]{(char) code});
				if (t == null && gidToUnicode != null) {  // CID = GID in Identity-H auto-subsets
					// A CID outside the CIDToGIDMap array becomes GID 0.
					int gid = cidToGid == null ? cid : (cid >= 0 && cid < cidToGid.length ? cidToGid[cid] : 0);
					t = gidToUnicode.get(gid);
				}
				Double w = cidWidths.get(cid);
				// Only the single-byte code 0x20 is word spacing; a 2-byte 0x0020 is not.
				if (!out.glyph(new Glyph(t == null ? "" : t, w == null ? defaultWidth : w, len == 1 && code == 0x20)))
					return;
			}
		}
	}

	/**
	 Build the Font for one Font-resource dictionary, resolving encodings, the
	 FirstChar/Widths pair, the embedded Type1 program's built-in table, and the /W ranges.
	 Failure degrades to an empty Font; callers never see an exception
	 @param r reader owning the dictionary's object graph
	 @param d resolved (or inline) font dictionary
	 @return populated font state; never null
	 */
	static Font load(PdfReader r, Map<String, Object> d) {
		Font f = new Font();
		try {
			String subtype = PdfReader.name(r.resolve(d.get("Subtype")));
			// ToUnicode is parsed before the subtype branch because composite() enables the
			// embedded-font fallback only when f.toUnicode is still null.
			Object tu = r.resolve(d.get("ToUnicode"));
			if (tu instanceof PdfReader.Stream s) {
				byte[] data = r.decode(s, true);
				if (data != null)
					f.toUnicode = CMap.parse(r, data);
			}
			if ("Type0".equals(subtype))
				composite(r, d, f);
			else
				simple(r, d, f, subtype);
		} catch (IOException ignored) {
		} catch (RuntimeException ignored) {
			// Fail-soft: a malformed font must not take the page down
		}
		return f;
	}

	private static void composite(PdfReader r, Map<String, Object> d, Font f) throws IOException {
		f.composite = true;
		// Composite fonts default to a full em until /DW says otherwise.
		f.defaultWidth = 1000;
		// Encoding: Identity-H/V == 2-byte codes equal to CIDs
		Object enc = r.resolve(d.get("Encoding"));
		if (enc instanceof PdfReader.Name n) {
			String name = n.name();
			// The prefix covers both Identity-H and Identity-V.
			if (name.startsWith("Identity")) {
				f.fixedBytes = 2;
			} else if (name.contains("UCS2") || name.contains("UTF16")) {
				// UCS-2 / UTF-16 predefined CMaps: 2-byte codes are Unicode itself
				f.unicodeCodes = true;
				f.fixedBytes = 2;
			} else if ((f.cjk = cjkCharset(name)) != null) {
				// Predefined legacy CJK CMap (RKSJ/GBK/Big5/EUC-JP): bytes of a
				// 2-byte group are a code point of that code page. Choosing the
				// charset fixes the byte grouping at 2
				f.fixedBytes = 2;
			}
		} else if (enc instanceof PdfReader.Stream s) {
			byte[] data = r.decode(s, true);
			if (data != null)
				f.encoding = CMap.parse(r, data);
		}
		List<Object> desc = PdfReader.list(r.resolve(d.get("DescendantFonts")));
		Map<String, Object> cid = desc.isEmpty() ? Map.of() : PdfReader.map(r.resolve(desc.get(0)));
		if (cid.get("DW") instanceof Number dw)
			f.defaultWidth = dw.doubleValue();
		// /W: [c [w1 w2 ...]] and [c1 c2 w] runs
		List<Object> w = PdfReader.list(r.resolve(cid.get("W")));
		int i = 0;
		// The size cap is checked between entries, so one final run can add up to 65,536 more.
		while (i < w.size() && f.cidWidths.size() < 100_000) {
			Object a = r.resolve(w.get(i));
			Object b = i + 1 < w.size() ? r.resolve(w.get(i + 1)) : null;
			// Example: [10 [500 600]] sets CID 10 to 500 and CID 11 to 600; [20 25 400] sets CIDs
			// 20 through 25 to 400.
			if (a instanceof Number first && b instanceof List<?> ws) {
				for (int k = 0; k < ws.size(); k++)
					f.cidWidths.put(first.intValue() + k, PdfReader.dbl(r.resolve(ws.get(k))));
				i += 2;
			} else if (a instanceof Number c1 && b instanceof Number c2 && i + 2 < w.size()) {
				double width = PdfReader.dbl(r.resolve(w.get(i + 2)));
				// Cap the expansion of a single range
				for (int c = c1.intValue(); c <= c2.intValue() && c - c1.intValue() < 65536; c++)
					f.cidWidths.put(c, width);
				i += 3;
			} else
				i++;
		}
		// The embedded-font fallback is only used when nothing else maps codes to
		// text: no ToUnicode, no predefined Adobe-UCS2/UTF16 (2-byte codes are
		// Unicode) and no predefined legacy CJK CMap (f.cjk bytes are code-page
		// code points)
		if (f.toUnicode == null && !f.unicodeCodes && f.cjk == null) {
			// /CIDToGIDMap: Stream => array of 2-byte big-endian GIDs indexed by CID
			Object c2g = r.resolve(cid.get("CIDToGIDMap"));
			if (c2g instanceof PdfReader.Stream s) {
				byte[] m = r.decode(s, true);
				if (m != null) {
					// A trailing odd byte is ignored.
					f.cidToGid = new int[m.length / 2];
					for (int k = 0; k < f.cidToGid.length; k++)
						f.cidToGid[k] = ((m[2 * k] & 0xff) << 8) | (m[2 * k + 1] & 0xff);
				}
			}
			// Identity-H subsets are keyed by raw GlyphID; the embedded cmap names
			// each GID's codepoint
			Map<String, Object> fd = PdfReader.map(r.resolve(cid.get("FontDescriptor")));
			Object ff = r.resolve(fd.get("FontFile2"));
			if (ff instanceof PdfReader.Stream s) {
				byte[] font = r.decode(s, true);
				if (font != null)
					f.gidToUnicode = trueTypeCmap(font);
			}
		}
	}

	/*
	 	Map a predefined legacy CJK Encoding CMap name to the byte charset used by a 2-byte
	 	code space group. Names not covered with confidence return null (left unmapped)
	 	rather than guess wrong. Match is on the family name so variants (-RKSJ-H/-V,
	 	-B5pc, -GBK2K-H, ...) resolve
	 */
	static Charset cjkCharset(String cmap) {
		// Locale.ROOT keeps the uppercasing independent of the default locale.
		String n = cmap.toUpperCase(java.util.Locale.ROOT);
		// HKSCS is tested before B5 because HKSCS CMap names can also contain "B5".
		String cs = n.contains("RKSJ") ? "windows-31j"
				: (n.startsWith("GBK") || n.contains("GB-EUC") || n.contains("GBPC-EUC")) ? "GBK"
				: n.contains("HKSCS") ? "Big5-HKSCS"
				: n.contains("B5") ? "Big5"
				: n.startsWith("KSC") ? "x-windows-949"
				: n.startsWith("EUC") ? "EUC-JP"
				: null;
		try {
			// An unsupported charset name throws IllegalArgumentException, which maps to null.
			return cs == null ? null : Charset.forName(cs);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void simple(PdfReader r, Map<String, Object> d, Font f, String subtype) throws IOException {
		String base = PdfReader.name(r.resolve(d.get("BaseFont")));
		// Strips a subset prefix such as "ABCDEF+"; with no '+', indexOf gives -1 and the whole
		// name is kept.
		String baseName = base == null ? "" : base.substring(base.indexOf('+') + 1);
		boolean symbolic = baseName.startsWith("Symbol") || baseName.startsWith("ZapfDingbats");
		// TrueType fonts default to WinAnsi; all other simple fonts default to StandardEncoding.
		String[] table = "TrueType".equals(subtype) ? WIN_ANSI : STANDARD;
		Object enc = r.resolve(d.get("Encoding"));
		Map<String, Object> fd = PdfReader.map(r.resolve(d.get("FontDescriptor")));
		// Embedded Type1 without /Encoding: the font program's own built-in
		// encoding maps byte → glyph name directly, so codes reach text even when no
		// base encoding name or Differences array is present
		String[] builtin = null;
		if (enc == null && fd.get("FontFile") != null) {
			Object ff = r.resolve(fd.get("FontFile"));
			if (ff instanceof PdfReader.Stream s) {
				byte[] font = r.decode(s, true);
				builtin = font == null ? null : type1Encoding(font);
			}
		}
		if (enc instanceof PdfReader.Name n)
			table = byName(n.name(), table);
		else if (enc instanceof Map<?, ?> m) {
			Map<String, Object> em = PdfReader.map(m);
			String be = PdfReader.name(r.resolve(em.get("BaseEncoding")));
			if (be != null)
				table = byName(be, table);
			// Clone before applying Differences; the base tables are shared static arrays, and
			// writing into them would change every later font.
			String[] t = table.clone();
			List<Object> diff = PdfReader.list(r.resolve(em.get("Differences")));
			// Differences codes start at 0 until a number appears, and each name takes the next
			// code. Example: [39 /quotesingle /grave] sets 39 and 40.
			int code = 0;
			for (int k = 0; k < diff.size(); k++) {
				Object v = r.resolve(diff.get(k));
				if (v instanceof Number num)
					code = num.intValue();
				else if (v instanceof PdfReader.Name gn) {
					// Names outside 0..255 are ignored but still advance the code.
					if (code >= 0 && code < 256)
						t[code] = glyph(gn.name());
					code++;
				}
			}
			table = t;
		}
		// builtin is non-null only when the dictionary has no /Encoding, so it replaces the
		// default base table.
		if (builtin != null)
			table = builtin;
		// Symbol/ZapfDingbats without a built-in table or Differences: printable
		// ASCII codes map to themselves, everything else stays unmapped
		for (int c = 0; c < 256; c++) {
			// Symbol and ZapfDingbats get printable-ASCII identity unless a Differences dictionary
			// or a built-in table exists; a named /Encoding does not lift this.
			f.simple[c] = (symbolic && builtin == null && !(enc instanceof Map))
					? (c >= 0x20 && c < 0x7f ? String.valueOf((char) c) : null)
					: table[c];
		}
		// FirstChar/Widths; the descriptor's MissingWidth covers absent entries
		int first = PdfReader.num(r.resolve(d.get("FirstChar")));
		List<Object> widths = PdfReader.list(r.resolve(d.get("Widths")));
		for (int k = 0; k < widths.size() && first + k < 256; k++)
			if (first + k >= 0)
				f.widths[first + k] = PdfReader.dbl(r.resolve(widths.get(k)));
		// Only a positive MissingWidth replaces the default of 500.
		if (fd.get("MissingWidth") instanceof Number mw && mw.doubleValue() > 0)
			f.defaultWidth = mw.doubleValue();
	}

	private static String[] byName(String name, String[] fallback) {
		return switch (name) {
			case "WinAnsiEncoding" -> WIN_ANSI;
			case "MacRomanEncoding" -> MAC_ROMAN;
			case "StandardEncoding" -> STANDARD;
			case "PDFDocEncoding" -> PDF_DOC;
			default -> fallback;   // unrecognized name: use document default
		};
	}

	/*
	 	Read the Type1 program's built-in Encoding procedure (/Encoding N def ...
	 	dup c /name put ...) and return its byte-to-glyph-name table. Returns null when
	 	the program declares StandardEncoding (so the document default applies) or has
	 	no recognizable Encoding. The stream is the decoded font file; the search window
	 	is bounded to the head of the program where these definitions live
	 */
	static String[] type1Encoding(byte[] font) {
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets; only the
		// first 64 KiB is scanned.
		String head = new String(font, 0, Math.min(font.length, 65536), StandardCharsets.ISO_8859_1);
		int at = head.indexOf("/Encoding");
		if (at < 0 || head.startsWith("/Encoding StandardEncoding", at))
			return null;
		String[] t = new String[256];
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("dup\\s+(\\d+)\\s*/([^\\s/\\[\\]{}()<>]+)\\s+put").matcher(head);
		// Matching starts at /Encoding, so dup/put pairs earlier in the program are not taken.
		m.region(at, head.length());
		int found = 0;
		while (m.find()) {
			int code = Integer.parseInt(m.group(1));
			if (code >= 0 && code < 256) {
				t[code] = glyph(m.group(2));
				found++;
			}
		}
		// A program with no usable dup/put entries yields null, and the document table stays in
		// force.
		return found == 0 ? null : t;
	}

	/*
	 	ToUnicode / Encoding / Identity CMap: codespace ranges for multi-byte byte
	 	grouping, single- and range-level bfchar/bfrange for Unicode mapping, and
	 	cidrange/cidchar for code → CID. Keys pack (byteLength << 32) | code so 1-, 2-
	 	and mixed-length codes never collide.
	 */
	static final class CMap {
		// {lo, hi, nbytes} with nbytes up to 4; empty means fixed 2-byte (Identity)
		final List<int[]> space = new ArrayList<>();
		// (nbytes << 32) | code → text
		final Map<Long, String> chars = new HashMap<>();
		// {lo, hi, nbytes, textOrList} — bounded range storage
		final List<Object[]> ranges = new ArrayList<>();
		// start → entry for floor lookup
		final TreeMap<Integer, Object[]> rangeIndex = new TreeMap<>();
		static final int MAX_RANGES = 65536;
		/**
		 * null cids means decode passes codes through as CIDs without calling cid().
		 */
		Map<Integer, Integer> cids;
		List<int[]> cidRanges;

		/**
		 * A non-empty codespace lets decode split ToUnicode codes by variable length.
		 */
		boolean hasRanges() {
			return !space.isEmpty();
		}

		/** Byte length of the next code starting at at: codespace ranges win, else 2 */
		int codeLength(byte[] s, int at) {
			if (space.isEmpty())
				return 2;
			// Grow the candidate width one byte at a time; the first length whose bytes
			// fall inside a codespace range of that length is the code boundary
			for (int len = 1; len <= 4 && at + len <= s.length; len++) {
				int code = 0;
				for (int k = 0; k < len; k++)
					code = (code << 8) | (s[at + k] & 0xff);
				for (int[] r : space)
					if (r[2] == len && code >= r[0] && code <= r[1])
						return len;
			}
			// Unmatched bytes: fall back to the shortest declared code length
			int min = 4;
			for (int[] r : space)
				min = Math.min(min, r[2]);
			return min;
		}

		/** Text mapped to one code given its byte width; null when unmapped */
		String single(int code, int len) {
			// Key is (byteLength << 32) | unsigned code, matching how endbfchar stores it; the
			// mask keeps a 4-byte code with its high bit set from sign-extending. Example: 1-byte
			// <41> and 2-byte <0041> are separate keys.
			String t = chars.get(((long) len << 32) | (code & 0xffffffffL));
			// No entry for this exact length: try the same numeric code at the other lengths
			// before the range tables.
			for (int other = 1; t == null && other <= 4 && !chars.isEmpty(); other++)
				if (other != len)
					t = chars.get(((long) other << 32) | (code & 0xffffffffL));
			// Range forms: per-code offset or per-entry list (bfrange array form)
			if (t != null)
				return t;
			// Start at the nearest range beginning at or below code and walk to lower starts, so a
			// wide range that starts earlier can still cover code. The walk stops after 64 entries
			// or once code is 1,048,576 or more past the start, the same span cap endbfrange
			// applies.
			Map.Entry<Integer, Object[]> e = rangeIndex.floorEntry(code);
			for (int steps = 0; e != null && steps < 64 && (long) code - e.getKey() < 1_048_576L; steps++, e = rangeIndex.lowerEntry(e.getKey())) {
				Object[] r = e.getValue();
				int lo = (int) r[0];
				int hi = (int) r[1];
				if (code >= lo && code <= hi) {
					if (r[3] instanceof String base) {
						if (base.isEmpty())
							return "";
						// Offset the last code point, keeping any text before it
						int last = base.codePointBefore(base.length());
						String head = base.substring(0, base.length() - Character.charCount(last));
						int cp = last + (code - lo);
						return Character.isValidCodePoint(cp) ? head + new String(Character.toChars(cp)) : "";
					}
					List<?> l = (List<?>) r[3];
					int k = code - lo;
					// Array-form bfrange: codes past the end of the list map to "".
					return k < l.size() ? (String) l.get(k) : "";
				}
			}
			return null;
		}

		/** CID for a code via the Encoding CMap's cidchar/cidrange tables; the code itself otherwise */
		int cid(int code) {
			Integer c = cids == null ? null : cids.get(code);
			if (c != null)
				return c;
			if (cidRanges != null)
				for (int[] r : cidRanges)
					if (code >= r[0] && code <= r[1])
						return r[2] + (code - r[0]);
			return code;
		}

		static CMap parse(PdfReader r, byte[] data) throws IOException {
			CMap m = new CMap();
			PdfReader.Lexer lx = r.new Lexer(data, 0);
			List<Object> ops = new ArrayList<>();
			String section = "";
			int guard = 0;
			// The guard caps the token count at 2,000,000 however the stream is shaped.
			for (Object o; lx.pos < data.length && guard++ < 2_000_000;) {
				int before = lx.pos;
				try {
					o = lx.token();
				} catch (IOException e) {
					break;
				}
				// A token that does not move the lexer would repeat forever, so it ends the parse.
				if (o == null || lx.pos == before)
					break;
				if (o instanceof PdfReader.Keyword k) {
					switch (k.word()) {
						case "begincodespacerange", "beginbfchar", "beginbfrange", "begincidchar", "begincidrange" -> {
							// "begin" is stripped to give the section name; operands are collected
							// only while a section is open and are cleared at each begin.
							section = k.word().substring(5);
							ops.clear();
						}
						case "endcodespacerange" -> {
							for (int i = 0; i + 1 < ops.size(); i += 2)
								if (ops.get(i) instanceof PdfReader.PdfString lo && ops.get(i + 1) instanceof PdfReader.PdfString hi)
									m.space.add(new int[]{code(lo.bytes()), code(hi.bytes()), Math.max(1, Math.min(4, lo.bytes().length))});
							section = "";
						}
						case "endbfchar" -> {
							for (int i = 0; i + 1 < ops.size(); i += 2)
								if (ops.get(i) instanceof PdfReader.PdfString src)
									m.chars.put(((long) src.bytes().length << 32) | (code(src.bytes()) & 0xffffffffL), utf16(ops.get(i + 1)));
							section = "";
						}
						case "endbfrange" -> {
							for (int i = 0; i + 2 < ops.size(); i += 3) {
								if (ops.get(i) instanceof PdfReader.PdfString lo && ops.get(i + 1) instanceof PdfReader.PdfString hi) {
									Object dst = ops.get(i + 2);
									Object v = dst instanceof List<?> l ? (Object) l.stream().map(CMap::utf16).toList() : utf16(dst);
									// Guard the range size: a crafted <0000><FFFFFFFF> must not
									// blow up storage or lookup cost. Cap each entry's span and
									// the number of ranges per CMap; truncation only loses text
									int start = code(lo.bytes());
									int end = code(hi.bytes());
									// Reversed bounds, spans of 1,048,576 codes or more, and
									// ranges beyond MAX_RANGES are dropped; the affected codes
									// then decode as unmapped.
									if (end >= start && end - start < 1_048_576 && m.ranges.size() < MAX_RANGES) {
										Object[] obj = new Object[]{start, end, lo.bytes().length, v};
										m.ranges.add(obj);
										// Only the first range declared for a given start goes
										// into the floor index.
										m.rangeIndex.putIfAbsent(start, obj);
									}
								}
								// Entries whose bounds are not strings are skipped
							}
							section = "";
						}
						case "endcidchar" -> {
							if (m.cids == null)
								m.cids = new HashMap<>();
							for (int i = 0; i + 1 < ops.size(); i += 2)
								if (ops.get(i) instanceof PdfReader.PdfString src && ops.get(i + 1) instanceof Number n)
									m.cids.put(code(src.bytes()), n.intValue());
							section = "";
						}
						case "endcidrange" -> {
							if (m.cidRanges == null)
								m.cidRanges = new ArrayList<>();
							for (int i = 0; i + 2 < ops.size(); i += 3)
								if (ops.get(i) instanceof PdfReader.PdfString lo && ops.get(i + 1) instanceof PdfReader.PdfString hi && ops.get(i + 2) instanceof Number n)
									m.cidRanges.add(new int[]{code(lo.bytes()), code(hi.bytes()), n.intValue()});
							// cids is created even when only cidrange entries exist, because
							// decode calls cid() only when cids is non-null; without this a
							// cidrange-only Encoding CMap would never map codes to CIDs.
							if (m.cids == null)
								m.cids = new HashMap<>();
							section = "";
						}
						default -> {
						}
					}
					continue;
				}
				if (!section.isEmpty())
					ops.add(o);
			}
			return m;
		}

		/** Big-endian byte code up to 4 bytes */
		private static int code(byte[] b) {
			int c = 0;
			for (int i = 0; i < Math.min(4, b.length); i++)
				c = (c << 8) | (b[i] & 0xff);
			return c;
		}

		/** bfchar/bfrange dst to text: UTF-16BE strings capped at MAX_CODE_TEXT units, single-byte strings map directly, names via the glyph list */
		private static String utf16(Object o) {
			if (o instanceof PdfReader.PdfString s) {
				byte[] b = s.bytes();
				// A 1-byte destination is taken as a Latin-1 character, not UTF-16.
				if (b.length == 1)
					return String.valueOf((char) (b[0] & 0xff));
				// An odd trailing byte is dropped, and text is capped at MAX_CODE_TEXT UTF-16
				// units (64 bytes).
				int n = Math.min(b.length & ~1, MAX_CODE_TEXT * 2);
				// Keep the cap from splitting a surrogate pair: an unpaired high
				// surrogate is dropped by the decoder and silently loses a character
				if (n < (b.length & ~1) && n >= 2 && Character.isHighSurrogate((char) (((b[n - 2] & 0xff) << 8) | (b[n - 1] & 0xff))))
					n -= 2;
				return new String(b, 0, n, StandardCharsets.UTF_16BE);
			}
			if (o instanceof PdfReader.Name n) {
				String g = PdfFonts.glyph(n.name());
				return g != null && g.length() > MAX_CODE_TEXT ? g.substring(0, MAX_CODE_TEXT) : g;
			}
			return "";
		}
	}

	/*
	 	Unicode mapping from an embedded TrueType program: the best Unicode cmap
	 	subtable (format 4 or 12) inverted into GID to first codepoint. This serves
	 	subsets whose text is keyed by raw GlyphIDs and which ship no ToUnicode CMap.
	 	Fail-soft: malformed fonts yield a partial or empty map
	 */
	static Map<Integer, String> trueTypeCmap(byte[] f) {
		Map<Integer, String> out = new HashMap<>();
		// Walk every decoded codepoint but bound the total work so a crafted
		// segment (huge range, or entries that map to no GID) cannot burn time
		// without producing output
		long steps = 0;
		try {
			int tables = u16(f, 4);
			int cmap = -1;
			// Table directory records start at byte 12 and are 16 bytes each; the cmap offset sits
			// at +8, and a later cmap record wins.
			for (int i = 0; i < tables && 12 + i * 16 + 16 <= f.length; i++) {
				int rec = 12 + i * 16;
				if (f[rec] == 'c' && f[rec + 1] == 'm' && f[rec + 2] == 'a' && f[rec + 3] == 'p')
					cmap = (int) u32(f, rec + 8);
			}
			if (cmap < 0 || cmap + 4 > f.length)
				return out;
			int n = u16(f, cmap + 2);
			// Prefer (3,10), then (3,1), then any Unicode-platform subtable
			int best = -1;
			int bestScore = 0;
			for (int i = 0; i < n; i++) {
				int rec = cmap + 4 + i * 8;
				int platform = u16(f, rec);
				int encoding = u16(f, rec + 2);
				int off = cmap + (int) u32(f, rec + 4);
				// Higher score wins and ties keep the first subtable; platforms other than 3 or 0
				// are never chosen.
				int score = platform == 3 && encoding == 10 ? 4
						: platform == 3 && encoding == 1 ? 3
						: platform == 0 ? 2 : 0;
				if (score > bestScore && off + 4 <= f.length) {
					best = off;
					bestScore = score;
				}
			}
			if (best < 0)
				return out;
			int format = u16(f, best);
			if (format == 4) {           // segment mapping
				int segs = u16(f, best + 6) / 2;
				int ends = best + 14;
				// The +2 skips the reserved pad after the endCode array.
				int starts = ends + segs * 2 + 2;
				int deltas = starts + segs * 2;
				int offsets = deltas + segs * 2;
				for (int s = 0; s < segs; s++) {
					int end = u16(f, ends + s * 2);
					int start = u16(f, starts + s * 2);
					int delta = u16(f, deltas + s * 2);
					int ro = u16(f, offsets + s * 2);
					// 0xFFFF is the closing sentinel and is never mapped; the steps budget is
					// shared by all segments.
					for (int c = start; c <= end && c != 0xffff && out.size() < 70_000; c++) {
						if (steps++ >= MAX_CMAP_STEPS)
							return out;
						int gid;
						// Example: c 0x41 with delta 0xFFE3 gives (0x41 + 0xFFE3) & 0xFFFF = 0x24.
						if (ro == 0)
							gid = (c + delta) & 0xffff;
						else {
							// idRangeOffset counts from the address of its own slot in the offsets
							// array.
							int at = offsets + s * 2 + ro + (c - start) * 2;
							gid = at + 2 > f.length ? 0 : u16(f, at);
							if (gid != 0)
								gid = (gid + delta) & 0xffff;
						}
						if (gid != 0)
							out.putIfAbsent(gid, new String(Character.toChars(c)));
					}
				}
			} else if (format == 12) {   // segmented coverage groups
				long groups = u32(f, best + 12);
				for (long g = 0; g < groups && g < 100_000; g++) {
					// Format 12 groups are 12 bytes each, starting 16 bytes into the subtable.
					int rec = best + 16 + (int) g * 12;
					long start = u32(f, rec);
					long end = u32(f, rec + 4);
					long gid = u32(f, rec + 8);
					if (start > 0x10FFFF)
						continue;
					end = Math.min(end, 0x10FFFF);
					// Each group is capped at 70,000 code points and the whole map at 200,000
					// entries.
					for (long c = start; c <= end && c - start < 70_000 && out.size() < 200_000; c++) {
						if (steps++ >= MAX_CMAP_STEPS)
							return out;
						if (Character.isValidCodePoint((int) c))
							out.putIfAbsent((int) (gid + (c - start)), new String(Character.toChars((int) c)));
					}
				}
			}
		} catch (RuntimeException ignored) {
			// Partial map is acceptable; text degrades gracefully
		}
		return out;
	}

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	private static long u32(byte[] b, int i) {
		return (((long) u16(b, i)) << 16) | u16(b, i + 2);
	}

	// PDFDoc differs from Latin-1 in 0x18-0x1F, 0x80-0xA0
	static char pdfDoc(int c) {
		if (c >= 0x18 && c <= 0x1f)
			return "\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC".charAt(c - 0x18);
		if (c >= 0x80 && c <= 0x9E)
			return "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E".charAt(c - 0x80);
		if (c == 0xA0)
			return '\u20AC';
		return (char) c;
	}

	// Base encodings are decoded from their byte→codepoint definition by transcoding
	// single bytes through the matching JDK charset. This keeps the 256-row tables
	// out of source and uses JDK data as ground truth. Codes the charset leaves
	// undefined map to null (unmapped glyph)
	static final String[] WIN_ANSI = charset("windows-1252");
	static final String[] MAC_ROMAN = charset("x-MacRoman");
	// PDFDoc is off Latin-1 in only a few runs and not any JDK charset; keep inline
	static final String[] PDF_DOC = new String[256];
	// StandardEncoding = US-ASCII printables + the high special-glyph block.
	// Entries of the high block: two hex digits of the byte, then its character
	static final String[] STANDARD = new String[256];
	static {
		for (int c = 0; c < 256; c++)
			PDF_DOC[c] = c < 0x20 && (c < 0x18) ? null : String.valueOf(pdfDoc(c));
		for (int c = 0x20; c < 0x7f; c++)
			STANDARD[c] = String.valueOf((char) c);
		STANDARD[0x27] = "\u2019"; // quoteright
		STANDARD[0x60] = "\u2018"; // quoteleft
		String high = "A1\u00A1A2\u00A2A3\u00A3A4\u2044A5\u00A5A6\u0192A7\u00A7A8\u00A4A9'AA\u201CAB\u00ABAC\u2039AD\u203AAE\uFB01AF\uFB02"
				+ "B1\u2013B2\u2020B3\u2021B4\u00B7B6\u00B6B7\u2022B8\u201AB9\u201EBA\u201DBB\u00BBBC\u2026BD\u2030BF\u00BF"
				+ "C1`C2\u00B4C3\u02C6C4\u02DCC5\u00AFC6\u02D8C7\u02D9C8\u00A8CA\u02DACB\u00B8CD\u02DDCE\u02DBCF\u02C7"
				+ "D0\u2014E1\u00C6E3\u00AAE8\u0141E9\u00D8EA\u0152EB\u00BA"
				+ "F1\u00E6F5\u0131F8\u0142F9\u00F8FA\u0153FB\u00DF";
		// The string is read in steps of three characters: two hex digits for the index, then the
		// character.
		for (int i = 0; i + 2 < high.length(); i += 3)
			STANDARD[Integer.parseInt(high.substring(i, i + 2), 16)] = high.substring(i + 2, i + 3);
	}

	private static String[] charset(String name) {
		String[] t = new String[256];
		try {
			java.nio.charset.Charset cs = java.nio.charset.Charset.forName(name);
			// Control codes below 0x20 stay null; without the charset, only printable ASCII is
			// filled.
			for (int c = 0x20; c < 256; c++) {
				String s = new String(new byte[]{(byte) c}, cs);
				t[c] = s.equals("\uFFFD") ? null : s;
			}
		} catch (IllegalArgumentException e) {
			for (int c = 0x20; c < 127; c++)
				t[c] = String.valueOf((char) c);
		}
		return t;
	}

	/*
	 	Glyph name → text: a curated subset of the Adobe Glyph List by name directly,
	 	"uniXXXX" / "uXXXX" by hex, component composition ("f_i"), then accent
	 	recomposition for "eacute" / "Cacute" style names (base + combining mark,
	 	NFC-composed). null/unknown → ""
	 */
	private static final Map<String, String> NAMES = new HashMap<>();
	// suffix → combining mark for the Adobe Glyph List accent family
	// (base glyph with the suffix's combining character composes via NFC)
	private static final Map<String, String> ACCENTS = new HashMap<>();
	static {
		String[] pairs = {
				"space", " ", "exclam", "!", "quotedbl", "\"", "numbersign", "#", "dollar", "$", "percent", "%",
				"ampersand", "&", "quotesingle", "'", "quoteright", "\u2019", "parenleft", "(", "parenright", ")",
				"asterisk", "*", "plus", "+", "comma", ",", "hyphen", "-", "period", ".", "slash", "/",
				"colon", ":", "semicolon", ";", "less", "<", "equal", "=", "greater", ">", "question", "?",
				"at", "@", "bracketleft", "[", "backslash", "\\", "bracketright", "]", "asciicircum", "^",
				"underscore", "_", "grave", "`", "quoteleft", "\u2018", "braceleft", "{", "bar", "|", "braceright", "}", "asciitilde", "~",
				// Latin-1 supplement and typographic names
				"exclamdown", "\u00A1", "cent", "\u00A2", "sterling", "\u00A3", "fraction", "\u2044",
				"yen", "\u00A5", "florin", "\u0192", "section", "\u00A7", "currency", "\u00A4",
				"quotedblleft", "\u201C", "guillemotleft", "\u00AB", "guilsinglleft", "\u2039", "guilsinglright", "\u203A",
				"fi", "fi", "fl", "fl", "ff", "ff", "ffi", "ffi", "ffl", "ffl",
				"endash", "\u2013", "dagger", "\u2020", "daggerdbl", "\u2021",
				"periodcentered", "\u00B7", "paragraph", "\u00B6", "bullet", "\u2022", "quotesinglbase", "\u201A",
				"quotedblbase", "\u201E", "quotedblright", "\u201D", "guillemotright", "\u00BB", "ellipsis", "\u2026",
				"perthousand", "\u2030", "questiondown", "\u00BF", "acute", "\u00B4",
				"circumflex", "\u02C6", "tilde", "\u02DC", "macron", "\u00AF", "breve", "\u02D8",
				"dotaccent", "\u02D9", "dieresis", "\u00A8", "ring", "\u02DA", "cedilla", "\u00B8",
				"hungarumlaut", "\u02DD", "ogonek", "\u02DB", "caron", "\u02C7", "emdash", "\u2014",
				"AE", "\u00C6", "ae", "\u00E6", "ordfeminine", "\u00AA", "ordmasculine", "\u00BA",
				"Lslash", "\u0141", "lslash", "\u0142", "Oslash", "\u00D8", "oslash", "\u00F8",
				"OE", "\u0152", "oe", "\u0153", "dotlessi", "\u0131", "germandbls", "\u00DF",
				"Eth", "\u00D0", "eth", "\u00F0", "Thorn", "\u00DE", "thorn", "\u00FE",
				"trademark", "\u2122", "copyright", "\u00A9", "registered", "\u00AE", "degree", "\u00B0",
				"plusminus", "\u00B1", "multiply", "\u00D7", "divide", "\u00F7", "mu", "\u00B5",
				"logicalnot", "\u00AC", "brokenbar", "\u00A6", "minus", "\u2212", "onesuperior", "\u00B9",
				"twosuperior", "\u00B2", "threesuperior", "\u00B3", "onequarter", "\u00BC", "onehalf", "\u00BD",
				"threequarters", "\u00BE", "Euro", "\u20AC", "nbspace", " ",
				// Other frequently used names
				"sfthyphen", "-", "zero", "0", "one", "1", "two", "2", "three", "3", "four", "4",
				"five", "5", "six", "6", "seven", "7", "eight", "8", "nine", "9",
				"Delta", "\u0394", "Omega", "\u03A9", "pi", "\u03C0",
				"lozenge", "\u25CA", "notequal", "\u2260", "lessequal", "\u2264", "greaterequal", "\u2265",
				"infinity", "\u221E", "partialdiff", "\u2202", "summation", "\u2211", "product", "\u220F",
				"integral", "\u222B", "radical", "\u221A", "approxequal", "\u2248", "apple", "",
				"dotlessj", "\u0237", "Dcroat", "\u0110", "dcroat", "\u0111", "Hbar", "\u0126",
				"hbar", "\u0127", "IJ", "\u0132", "ij", "\u0133", "Ldot", "\u013F", "ldot", "\u0140",
				"napostrophe", "\u0149", "Eng", "\u014A", "eng", "\u014B", "Tbar", "\u0166", "tbar", "\u0167",
				"kgreenlandic", "\u0138", "longs", "\u017F",
				"commaaccent", "\u0326", "ellipsis.alt", "\u2026"};
		for (int i = 0; i + 1 < pairs.length; i += 2)
			NAMES.put(pairs[i], pairs[i + 1]);
		// Accent suffix → combining diacritic (acute/grave/circumflex/dieresis/tilde/ring/
		// cedilla/caron/macron/breve/ogonek/dotaccent/hungarumlaut/commaaccent)
		String[] acc = {
				"acute", "\u0301", "grave", "\u0300", "circumflex", "\u0302", "dieresis", "\u0308",
				"tilde", "\u0303", "ring", "\u030A", "cedilla", "\u0327", "caron", "\u030C",
				"macron", "\u0304", "breve", "\u0306", "ogonek", "\u0328",
				"dotaccent", "\u0307", "hungarumlaut", "\u030B", "commaaccent", "\u0326"};
		for (int i = 0; i + 1 < acc.length; i += 2)
			ACCENTS.put(acc[i], acc[i + 1]);
	}

	static String glyph(String name) {
		if (name == null || name.isEmpty())
			return "";
		String n = name;
		// Strip variant suffix ".alt", ".sc", ...
		int dot = n.indexOf('.');
		// The dot must come after the first character, so a name that starts with '.' is kept
		// whole.
		if (dot > 0)
			n = n.substring(0, dot);
		// Component glyph composition: "f_i" → "fi", "C_H" → "CH"
		if (n.indexOf('_') > 0) {
			StringBuilder sb = new StringBuilder();
			// Each part resolves on its own, and parts with no mapping add nothing.
			for (String part : n.split("_"))
				sb.append(glyph(part));
			return sb.toString();
		}
		String known = NAMES.get(n);
		if (known != null)
			return known;
		// "uniXXXX" / "uXXXX": enough groups after the prefix, and length parity
		// matching the name's own convention (uni = 4-hex groups, u = 4-6 hex digits)
		// so odd-length remainders and overlong groups are rejected instead of parsed
		if (n.startsWith("uni") && n.length() >= 7 && (n.length() - 3) % 4 == 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 3; i + 4 <= n.length(); i += 4) {
				try {
					sb.append((char) Integer.parseInt(n.substring(i, i + 4), 16));
				} catch (NumberFormatException e) {
					return "";
				}
			}
			return sb.toString();
		}
		// Example: "u1F600" gives one supplementary code point; non-hex digits fall through to the
		// checks below.
		if (n.length() >= 5 && n.length() <= 7 && n.charAt(0) == 'u') {
			try {
				int cp = Integer.parseInt(n.substring(1), 16);
				return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : "";
			} catch (NumberFormatException ignored) {
			}
		}
		// Single-character glyph names (A–Z, a–z, 0–9) are their own text
		if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0)))
			return n;
		// Accent-suffixed glyph names (Adobe Glyph List accent family, e.g. "eacute",
		// "Ccaron", "agrave"): strip a known suffix, resolve the base glyph,
		// and compose with the suffix's combining diacritic (NFC). Best-effort — a base
		// that does not resolve to one character yields no text
		for (Map.Entry<String, String> accent : ACCENTS.entrySet()) {
			if (n.length() > accent.getKey().length() && n.endsWith(accent.getKey())) {
				String base = glyph(n.substring(0, n.length() - accent.getKey().length()));
				// Example: "eacute" resolves base "e" and composes e plus U+0301 into one
				// precomposed character.
				if (base.length() == 1)
					return java.text.Normalizer.normalize(base + accent.getValue(), java.text.Normalizer.Form.NFC);
			}
		}
		return "";  // unknown glyph name: no mapping
	}
}
