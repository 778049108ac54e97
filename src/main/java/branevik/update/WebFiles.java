package branevik.update;

import com.branevik.client.File_S;

import java.io.File;

/** Paths the update web reads files from. */
public class WebFiles {
	/**
	 * The File_S spelling of base + rel: a plain concatenation, never resolved against a
	 * working directory.
	 */
	public static String path(String base, String rel) {
		// No separator is inserted. "a/" + "b.txt" gives "a/b.txt", but "a" + "b.txt" gives
		// "ab.txt". A null part counts as empty.
		return (base == null ? "" : base) + (rel == null ? "" : rel);
	}

	/** The served file, as the web reads it: base + rel spelling. */
	public static File_S file(String base, String rel) {
		return new File_S(path(base, rel));
	}

	public static File signedRoot() {
		return null;
	}
}
