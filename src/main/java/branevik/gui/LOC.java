package branevik.gui;

/**
 * Localised text. The text is its own key; $0, $1 ... in it are replaced by the values given.
 */
public class LOC {

	public static String G(String key, String... values) {
		String s = key;
		for (int x = values.length - 1; x >= 0; x--)
			s = s.replace("$" + x, values[x] == null ? "" : values[x]);
		return s;
	}
}
