package branevik.ai;

import java.util.Properties;
import java.util.Vector;

/** A small, tolerant HTML parser: it turns a page into a tree that
 *  can be queried by tag, attribute and class, and gives the text of
 *  an element with its whitespace collapsed.
 *
 *  Not a general parser: it does not repair markup beyond closing a
 *  few self-nesting tags. Tag and attribute names are lower-cased;
 *  comments, doctypes, script and style content are skipped.
 */
public class UiHtml {

	/**
	 * The root returned by parse has an empty tag and no parent.
	 */
	public static class Node {
		/** Lower-cased tag name, or "#text" for a text node whose
		 *  content is in text. */
		public String tag = "";
		public Properties attrs = new Properties();
		public Vector children = new Vector();
		public String text = ""; // for text nodes only
		public Node parent = null;

		public boolean isText() {
			return tag.equals("#text");
		}

		public String attr(String name) {
			return attrs.getProperty(name, "");
		}

		public boolean hasAttr(String name) {
			return attrs.containsKey(name);
		}

		/** True when this element carries the given CSS class - the
		 *  class attribute is split on whitespace, so a multi-class
		 *  element matches each of its names. */
		public boolean hasClass(String name) {
			// Each name is matched between spaces, so "btn" does not match "btn-primary".
			String c = " " + attr("class").replace('\n', ' ').replace('\t', ' ').replace('\r', ' ') + " ";
			return c.indexOf(" " + name + " ") >= 0;
		}

		public String[] classes() {
			String c = attr("class").trim();
			return c.equals("") ? new String[0] : c.split("\\s+");
		}

		/** Every text descendant, in document order, with whitespace
		 *  collapsed and nbsp as a space. */
		public String allText() {
			// A space follows every child, so "<b>a</b><b>b</b>" gives "a b", not "ab".
			StringBuilder sb = new StringBuilder();
			collect(this, sb, null);
			return fold(sb.toString());
		}

		/** The same, but only the element's own caption: the text of
		 *  inputs, selects, textareas, buttons, icons and options
		 *  inside it is left out. */
		public String captionText() {
			StringBuilder sb = new StringBuilder();
			// Only the children are tested against CAPTION_SKIP, so a button still returns its own
			// caption.
			for (int x = 0; x < children.size(); x++) {
				collect((Node) children.elementAt(x), sb, CAPTION_SKIP);
				sb.append(' ');
			}
			return fold(sb.toString());
		}

		/** The first node matching the test below this one, in
		 *  document order, or null. */
		public Node first(Test t) {
			// Depth-first in document order, never the node itself. Text nodes are not tested.
			for (int x = 0; x < children.size(); x++) {
				Node n = (Node) children.elementAt(x);
				if (n.isText()) {
					continue;
				}
				if (t.accept(n)) {
					return n;
				}
				Node deeper = n.first(t);
				if (deeper != null) {
					return deeper;
				}
			}
			return null;
		}

		public void all(Test t, Vector into) {
			for (int x = 0; x < children.size(); x++) {
				Node n = (Node) children.elementAt(x);
				if (n.isText()) {
					continue;
				}
				if (t.accept(n)) {
					into.addElement(n);
				}
				n.all(t, into);
			}
		}

		/** Nearest ancestor-or-self matching the test. */
		public Node closest(Test t) {
			// Starts with this node itself.
			Node n = this;
			while (n != null) {
				if (!n.isText() && t.accept(n)) {
					return n;
				}
				n = n.parent;
			}
			return null;
		}
	}

	public interface Test {
		boolean accept(Node n);
	}

	/**
	 * Space-padded lists searched for " tag ", so both outer spaces are needed.
	 */
	static final String CAPTION_SKIP = " input select textarea button i svg option ";
	static final String VOID = " area base br col embed hr img input link meta param source track wbr ";
	static final String SELF_NESTING = " li option tr td th dt dd p ";

	static void collect(Node n, StringBuilder sb, String skip) {
		if (n.isText()) {
			sb.append(n.text);
			return;
		}
		if (skip != null && skip.indexOf(" " + n.tag + " ") >= 0) {
			return;
		}
		for (int x = 0; x < n.children.size(); x++) {
			collect((Node) n.children.elementAt(x), sb, skip);
			sb.append(' ');
		}
	}

	/** Collapse whitespace, trim, and map nbsp (0xA0) to a space -
	 *  the string a test should compare against. */
	public static String fold(String s) {
		StringBuilder sb = new StringBuilder();
		boolean space = false;
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 160) {
				// Leading whitespace never sets a pending space and trailing whitespace is never
				// emitted, so the result comes out trimmed.
				space = sb.length() > 0;
			} else {
				if (space) {
					sb.append(' ');
				}
				space = false;
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static Node parse(String html) {
		Node root = new Node();
		Node at = root;
		int len = html.length();
		int i = 0;
		while (i < len) {
			int lt = html.indexOf('<', i);
			if (lt < 0) {
				text(at, html.substring(i));
				break;
			}
			if (lt > i) {
				text(at, html.substring(i, lt));
			}
			if (html.startsWith("<!--", lt)) {
				// An unterminated comment swallows the rest of the input.
				int end = html.indexOf("-->", lt + 4);
				i = end < 0 ? len : end + 3;
				continue;
			}
			// Doctypes and processing instructions are skipped up to the next '>'.
			if (lt + 1 < len && (html.charAt(lt + 1) == '!' || html.charAt(lt + 1) == '?')) {
				int end = html.indexOf('>', lt);
				i = end < 0 ? len : end + 1;
				continue;
			}
			if (lt + 1 < len && html.charAt(lt + 1) == '/') {
				int end = html.indexOf('>', lt);
				// A close tag without '>' ends parsing there.
				if (end < 0) {
					break;
				}
				String name = html.substring(lt + 2, end).trim().toLowerCase();
				// close back to the matching open tag; an unmatched
				// close tag is simply ignored.
				Node open = at;
				// Closing an outer tag also closes everything still open inside it.
				while (open != root && !open.tag.equals(name)) {
					open = open.parent;
				}
				if (open != root) {
					at = open.parent;
				}
				i = end + 1;
				continue;
			}
			// A "<" not followed by a letter, as in "a < b", stays text.
			if (lt + 1 >= len || !Character.isLetter(html.charAt(lt + 1))) {
				// a stray "<", kept as text
				text(at, "<");
				i = lt + 1;
				continue;
			}
			// an open tag
			int p = lt + 1;
			while (p < len && !Character.isWhitespace(html.charAt(p)) && html.charAt(p) != '>' && html.charAt(p) != '/') {
				p++;
			}
			Node n = new Node();
			n.tag = html.substring(lt + 1, p).toLowerCase();
			boolean selfClosed = false;
			while (p < len) {
				while (p < len && Character.isWhitespace(html.charAt(p))) {
					p++;
				}
				if (p >= len) {
					break;
				}
				char c = html.charAt(p);
				if (c == '>') {
					p++;
					break;
				}
				// A '/' anywhere among the attributes marks the tag self-closed.
				if (c == '/') {
					selfClosed = true;
					p++;
					continue;
				}
				int ns = p;
				while (p < len && !Character.isWhitespace(html.charAt(p)) && html.charAt(p) != '=' && html.charAt(p) != '>' && html.charAt(p) != '/') {
					p++;
				}
				String name = html.substring(ns, p).toLowerCase();
				while (p < len && Character.isWhitespace(html.charAt(p))) {
					p++;
				}
				String value = "";
				if (p < len && html.charAt(p) == '=') {
					p++;
					while (p < len && Character.isWhitespace(html.charAt(p))) {
						p++;
					}
					if (p < len && (html.charAt(p) == '"' || html.charAt(p) == '\'')) {
						char q = html.charAt(p);
						// An unterminated quote takes the value to the end of input.
						int end = html.indexOf(q, p + 1);
						if (end < 0) {
							end = len;
						}
						value = html.substring(p + 1, end);
						p = Math.min(len, end + 1);
					} else {
						int vs = p;
						while (p < len && !Character.isWhitespace(html.charAt(p)) && html.charAt(p) != '>') {
							p++;
						}
						value = html.substring(vs, p);
					}
				}
				// Of duplicate attributes, the first wins.
				if (!name.equals("") && !n.attrs.containsKey(name)) {
					n.attrs.put(name, decode(value));
				} else if (name.equals("")) {
					p++;
				}
			}
			i = p;
			// Script and style elements are left out of the tree together with their content. An
			// unclosed one swallows the rest of the input.
			if (n.tag.equals("script") || n.tag.equals("style")) {
				// skip the content up to the closing tag
				int end = html.toLowerCase().indexOf("</" + n.tag, i);
				int gt = end < 0 ? -1 : html.indexOf('>', end);
				i = gt < 0 ? len : gt + 1;
				continue;
			}
			// auto-close the common cases people break in real world
			// markup (a new <li> closes the open <li>, and so on).
			if (at != root && at.tag.equals(n.tag) && SELF_NESTING.indexOf(" " + n.tag + " ") >= 0) {
				// Only when the current element has the same tag: "<li>a<li>b" gives two sibling
				// items, but an li opened inside an open a is nested, not closed.
				at = at.parent;
			}
			n.parent = at;
			at.children.addElement(n);
			// Void and self-closed elements take no children.
			if (!selfClosed && VOID.indexOf(" " + n.tag + " ") < 0) {
				at = n;
			}
		}
		return root;
	}

	static void text(Node at, String raw) {
		// Whitespace-only text makes no node.
		if (raw.trim().equals("")) {
			return;
		}
		Node t = new Node();
		t.tag = "#text";
		t.text = decode(raw);
		t.parent = at;
		at.children.addElement(t);
	}

	/**
	 * Some map to ASCII approximations, such as times to "x" and mdash to "-".
	 */
	static final String[][] ENTITIES = {
			{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"},
			{"nbsp", " "}, {"middot", "\u00b7"}, {"hellip", "..."}, {"ndash", "-"},
			{"mdash", "-"}, {"rarr", "\u2192"}, {"larr", "\u2190"}, {"laquo", "\u00ab"},
			{"raquo", "\u00bb"}, {"copy", "\u00a9"}, {"times", "x"}, {"le", "<="},
			{"ge", ">="}};

	public static String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			// At most nine characters between '&' and ';'. Names are case-sensitive, so "&AMP;"
			// stays as written; "&#65;" and "&#x41;" both give "A".
			if (semi > i && semi - i <= 10) {
				String name = s.substring(i + 1, semi);
				String out = null;
				try {
					if (name.startsWith("#x") || name.startsWith("#X")) {
						out = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
					} else if (name.startsWith("#")) {
						out = new String(Character.toChars(Integer.parseInt(name.substring(1))));
					}
				} catch (Exception e) {
					// a bad code is left as written
				}
				if (out == null) {
					for (int x = 0; x < ENTITIES.length; x++) {
						if (ENTITIES[x][0].equals(name)) {
							out = ENTITIES[x][1];
							break;
						}
					}
				}
				if (out != null) {
					sb.append(out);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
