package com.branevik.content;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Word bags for substring search. Tokens are set-membership only.
 */
public final class Words {

	/** Cap on the words of one bag. */
	public static final int MAX_WORDS = 20_000;
	/** Minimum word length that enters a bag. */
	static final int MIN = 2;
	/**
	 * Longer words are dropped, not truncated; lengths count UTF-16 chars.
	 */
	static final int MAX = 40;

	private Words() {
	}

	/** Visible text → search tokens: Latin/token words plus overlapping CJK bigrams. */
	public static String of(String text, int maxWords) {
		// Insertion order keeps the bag reproducible, and the cap counts distinct tokens only.
		var out = new LinkedHashSet<String>();
		tokens(text, out, maxWords);
		return String.join(" ", out);
	}

	/** Query words, from the same tokenizer the bags were built with. */
	public static List<String> query(String q) {
		var out = new LinkedHashSet<String>();
		// Queries keep at most 100 distinct tokens.
		tokens(q, out, 100);
		return new ArrayList<>(out);
	}

	/** Every query word present in the bag; false for an empty query. */
	public static boolean matchesAll(String words, List<String> queryWords) {
		if (queryWords.isEmpty()) return false;
		for (String q : queryWords) if (!has(words, q)) return false;
		return true;
	}

	/**
	 * True when {@code q} occurs in the space-separated bag at the start of a word,
	 * where a word may also start right after '='.
	 */
	public static boolean has(String words, String q) {
		if (words == null || words.isEmpty() || q.isEmpty()) return false;
		int from = 0;
		// Matching is by word prefix, so "foo" finds "foobar" and "x=foo"; retrying from at + 1
		// finds a later word start after a mid-word hit.
		for (int at; (at = words.indexOf(q, from)) >= 0; from = at + 1)
			if (at == 0 || words.charAt(at - 1) == ' ' || words.charAt(at - 1) == '=')
				return true;
		return false;
	}

	/**
	 * NFKD with combining marks stripped, lower-cased.
	 */
	public static String normalize(String s) {
		String n = Normalizer.normalize(s, Normalizer.Form.NFKD);
		var b = new StringBuilder(n.length());
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			int t = Character.getType(c);
			if (t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
					|| t == Character.COMBINING_SPACING_MARK) continue;
			b.append(c);
		}
		// Locale.ROOT keeps lower-casing independent of the default locale, so bags and queries
		// fold alike.
		return b.toString().toLowerCase(Locale.ROOT);
	}

	// Shared tokenizer. CJK (ideograph/kana/hangul) folds to overlapping bigrams so
	// non-segmenting scripts become findable.
	private static void tokens(String text, Set<String> out, int maxWords) {
		if (text == null) return;
		String n = normalize(text);
		int i = 0, len = n.length();
		// The cap is checked per token, so a bag ends at exactly maxWords.
		while (i < len && out.size() < maxWords) {
			int cp = n.codePointAt(i);
			if (cjk(cp)) {
				int start = i;
				while (i < len && cjk(n.codePointAt(i))) i += Character.charCount(n.codePointAt(i));
				String run = n.substring(start, i);
				var cps = run.codePoints().toArray();
				// A lone CJK char still gets its own token; runs add overlapping bigrams.
				if (cps.length == 1) out.add(run);
				for (int k = 0; k + 1 < cps.length && out.size() < maxWords; k++)
					out.add(new String(cps, k, 2));
				// A run's last char starts no bigram, so it also gets its own token.
				if (cps.length > 1 && out.size() < maxWords) out.add(new String(cps, cps.length - 1, 1));
				continue;
			}
			if (Character.isLetterOrDigit(cp)) {
				int start = i;
				// Stopping at CJK splits mixed runs so each part is tokenized by its own rule.
				while (i < len && Character.isLetterOrDigit(n.codePointAt(i)) && !cjk(n.codePointAt(i)))
					i += Character.charCount(n.codePointAt(i));
				String w = n.substring(start, i);
				// Single letters and digits never enter a bag.
				if (w.length() >= MIN && w.length() <= MAX) out.add(w);
			} else i += Character.charCount(cp);
		}
	}

	static boolean cjk(int cp) {
		var s = Character.UnicodeScript.of(cp);
		return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
				|| s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
	}
}
