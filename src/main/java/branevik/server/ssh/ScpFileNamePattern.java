package branevik.server.ssh;

import branevik.handlers.Log;

import java.io.File;

public class ScpFileNamePattern {
	private static final char DIR_SEP1 = File.separatorChar;
	/**
	 * On Windows '/' is also a separator; otherwise both constants hold the same char.
	 */
	private static final char DIR_SEP2 = DIR_SEP1 == '\\' ? '/' : DIR_SEP1;

	private String pattern        = null;
	private char[] pat            = null;
	/**
	 * Case is ignored by default unless the platform separator is '/'.
	 */
	private boolean ignore_case   = DIR_SEP1 != '/';

    public static final int  max_stars    = 32;
	private        int[]      star_row     = null;
	private        int        stars        = 0;
	private        byte[]     memo         = null;

	/*
	* Compiles a filename pattern (*, ?, !, [, \ are special).
	* @param pattern Filename pattern; empty means "*"
	*/
	public    ScpFileNamePattern(String pattern) {
		if (pattern == null) {
			throw new NullPointerException("Null pattern");
		}

		this.pattern = pattern.length()==0 ? "*" : pattern;
		if (! isValidPattern(this.pattern)) {
			throw new IllegalArgumentException("Malformed pattern: \""+ this.pattern +"\"");
		}

		pat = this.pattern.toCharArray();
		star_row = new int[pat.length];
		// Escaped chars and set contents are skipped, so only a wildcard '*' gets a memo row.
		for (int x = 0; x < pat.length; x++) {
			if (pat[x] == '\\') {
				x++;
			} else if (pat[x] == '[') {
				x = setEnd(x);
			} else if (pat[x] == '*') {
				star_row[x] = stars++;
			}
		}

		if (stars > max_stars) {
			throw new IllegalArgumentException("Too many wildcards ("+ stars +", at most "+ max_stars +"): \""+ this.pattern +"\"");
		}

        Log.log("SSH_SERVER", 2, "SCP command : FNP pattern : " + pattern);
	}

	public String getPattern() {
	    return pattern;
    }

	/*
	* Searches for a pattern match in a filename
	* @param fname Filename to check
	* @return match or no match
	*/
	public boolean matches(String fname) {
		if (fname == null) {
			throw new NullPointerException("Null filename");
		}

		boolean mfname = false;
		if (fname.length() > 0) {
			// One memo row per star and one column per name position including the end: 2 stars
			// and "a.txt" take 2 * 6 = 12 bytes. memo is a field, so calls on one instance must
			// not overlap. An empty name never matches.
			memo = new byte[stars * (fname.length() + 1)];
			mfname = match(0, fname, 0, true);
			memo = null;
		}

        Log.log("SSH_SERVER", 2, "SCP command : FNP : Match : " + fname + " result : " + mfname);

		return mfname;
	}

	/*
	* Enables or disables case-insensitive pattern matching.
	* <p>Case-insensitivity has only limited support for Unicode.
	* @param flag True if matching is to be case-insensitive
	* @return True if matching was previously case-insensitive
	*/
	public boolean setIgnoreCase(boolean flag) {
        Log.log("SSH_SERVER", 2, "SCP command : FNP : Set ignore case : " + flag);

		boolean was = ignore_case;
		ignore_case = flag;
		return was;
	}

	// Matches name from position ni against the pattern from position pi.
	// 'start' is true at the start of a path segment.
	private boolean match(int pi, String name, int ni, boolean start) {
		while (pi < pat.length) {
			char c = pat[pi];
			if (c == '*') {
				// At a segment start '*' needs a non-separator char there, so it never matches an
				// empty segment, yet it may take zero chars: "*a" matches "a".
				if (start) {
					if (ni < name.length() && ! isSep(name.charAt(ni))) {
						return star(pi, name, ni);
					}
					return false;
				}
				return star(pi, name, ni);

			} else if (c == '!') {
				// Everything after '!' is negated: "!*.txt" matches "a.doc" but not "a.txt".
				return ! match(pi+1, name, ni, true);   // negation

			} else if (c == '/') {
				// A run of n slashes needs at least n separators in the name; any extra separators
				// are consumed.
				int want = 0;
				while (pi < pat.length && pat[pi] == '/') {
					pi++;
					want++;
				}

				int found = 0;
				while (ni < name.length() && isSep(name.charAt(ni))) {
					ni++;
					found++;
				}
				if (found < want) return false;

				return match(pi, name, ni, true);      // separator
			} else if (ni >= name.length()) {
				return false;                          // end of string
			}

			 if (c == '?') {                           // any char
				pi++;
				ni++;
             } else if (c == '[') {                     // character set
				int close = setEnd(pi);
				if (! inSet(pi+1, close, name.charAt(ni))) {
					return false;
				}
				pi = close + 1;
				ni++;
			} else {
				if (c == '\\') {                       // escaped char
					// Validation guarantees a char after '\', so this index stays in range.
					c = pat[++pi];
				}
				if (! inRange(name.charAt(ni), c, c)) {
					return false;
				}
				pi++;
				ni++;
			}
			start = false;
		}
		return ni >= name.length();
	}

	// Tries every length of a '*' within the current path segment, memoized per star and name position:
	//
	//    0 - not yet memoized
	//    1 - memoized but did not match
	//    2 - memoized and did match
	private boolean star(int pi, String name, int ni) {
		int row = star_row[pi] * (name.length()+1);
		if (memo[row + ni] != 0) {
			return memo[row + ni] == 2;
		}
		int end = ni;
		while (end < name.length() && ! isSep(name.charAt(end))) {
			end++;
		}
		boolean found = false;
		// memo[row + x] records whether this '*' starting at x can succeed, that is, whether the
		// rest matches from some y in x..end. Walking down from end makes this a running OR, so
		// once an entry is 2 every smaller x is 2 without matching. Example: "*.c" on "a.c" gives
		// 1 at x=3 and x=2, and 2 at x=1 and x=0.
		for (int x = end; x >= ni; x--) {
			if (memo[row + x] == 0) {
				memo[row + x] = (byte)(found || match(pi+1, name, x, false) ? 2 : 1);
			}
			found = memo[row + x] == 2;
		}
		return found;
	}

	// Test if an incoming char is a path separator.
	private boolean isSep(char c) {
		return (c == DIR_SEP1 || c == DIR_SEP2);
	}

	// Set of chars [ ]. Find end of set (respects escapes and negation).
	private int setEnd(int pi) {
		int x = pi + 1;
		// Relies on a validated pattern, so a closing ']' is always found.
		if (pat[x] == '^') x++;

		while (pat[x] != ']') {
			x += pat[x] == '\\' ? 2 : 1;
		}
		return x;
	}

	// Set of chars [ ]. Match char against set (respects escapes and negation).
	private boolean inSet(int from, int close, char c) {
		boolean negate = pat[from] == '^';
		if (negate) from++;
		boolean found = false;
		int x = from;
		while (x < close && ! found) {
			if (pat[x] == '\\') {
				found = inRange(c, pat[x+1], pat[x+1]);
				x += 2;
			} else if (pat[x+1] == '-' && x+2 < close) {
				char hi = pat[x+2];
				int next = x + 3;
				if (hi == '\\') {
					hi = pat[x + 3];
					next++;
				}
				found = inRange(c, pat[x], hi);
				x = next;
			} else {
				found = inRange(c, pat[x], pat[x]);
				x++;
			}
		}
		return found != negate;
	}

    // Test if an incoming char is within the given range (inclusive), ignoring case when enabled.
    private boolean  inRange(char c, char lo, char hi) {
        if (! ignore_case) {
			return c >= lo && c <= hi;
		}

		char u = Character.toUpperCase(c);
		// Both case forms are compared because upper-casing and lower-casing are not inverse for
		// every character.
		if (u >= Character.toUpperCase(lo) && u <= Character.toUpperCase(hi)) {
			return true;
		}
		char l = Character.toLowerCase(c);
		return l >= Character.toLowerCase(lo) && l <= Character.toLowerCase(hi);
	}

	// Test if a pattern is valid.
	private static boolean  isValidPattern(String p) {
		int x = 0;
		while (x < p.length()) {
			char c = p.charAt(x++);
			if (c == '\\' || c == '!') {               // \ and ! need one more char
				if (x >= p.length()) return false;

				if (c == '\\') x++;                    // skip escaped char
			} else if (c == '[') {
				boolean plain = false;
				boolean dash  = false;
				for (;;) {
					if (x >= p.length()) return false; // unclosed set
					c = p.charAt(x++);
					// "[a-]" fails here, while "[-a]" passes with a literal '-'.
					if (c == ']') {                    // set needs a plain char and no trailing range dash
						if (plain && ! dash) break;
						return false;
                    }
					if (c == '\\') {
						x++;                           // skip escaped char
						plain = true;
						dash = false;
					} else if (c == '-') {
						dash = plain;                  // range
					} else if (c == '^' || c == 0) {
						// ignore
					} else {
						plain = true;                  // all other chars are plain and reset the range
						dash  = false;
                    }
				}
			}
		}
		return true;
	}
}
