/*
 * Converts trees of Properties, Vector, byte[] and scalar values to and from a simple XML form,
 * and saves such trees to files. Reading runs readXMLObject → readXMLStAX → recursive
 * parseElement. parseElement picks Properties, Vector, byte[] or String from each element's type
 * attribute and children. One XmlReadContext per document keeps running totals that cap the whole
 * input. Writing walks the tree depth-first in writeObject into a TextXml buffer, which
 * writeXMLObject sends to a stream or file and getXMLString returns, optionally passed through a
 * stylesheet. Scalars come back as Strings, so a round trip keeps structure and text but not
 * Number or Boolean types.
 */
package com.branevik.xml;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XmlStreamHandler {

	/**
	 * indents[d] is a newline followed by d tabs, e.g. indents[2] is "\n\t\t"; writeObject's depth
	 * check keeps its index within 0..100.
	 */
	private static final String[] indents = new String[101]; // Allowed up to 100 indent levels
	static {
		indents[0]="\n";
		for(int i=1; i<=100; i++) {
			indents[i]=indents[i - 1]+"\t";
		}
	}
	/**
	 * Any failure opening or parsing is logged and turned into a null return, so callers get null
	 * instead of an exception.
	 */
	public static Object readXMLObject(URL vfsDat) {
		Object dat = null;
		InputStream in = null;
		try {
			in = vfsDat.openStream();
			dat = readXMLStAX(in);
		} catch (Exception e) {
			Common.log("SERVER", 0, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Common.log("SERVER", 2, e);
				}
			}
		}
		return dat;
	}

	public static Object readXMLStAX(InputStream in) throws Exception {
		// Initialize the XMLStreamReader using StAX
		XMLInputFactory factory = XMLInputFactory.newDefaultFactory(); // the JDK's, whose limits are set below; another on the classpath (Woodstox, with xmlsec) refuses them
		// Strict configuration to prevent external entities and DTD processing at the
		// parser level
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
		factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxGeneralEntitySizeLimit", 0);
		factory.setProperty("http://www.oracle.com/xml/jaxp/properties/totalEntitySizeLimit", 0);
		// Resolve all entities to empty content
		factory.setXMLResolver(new XMLResolver() {
			public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
				return new ByteArrayInputStream(new byte[0]);
			}
		});
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		Object result = null;

		// The factory settings already disallow external entities and DTDs,
		// the DTD event check below rejects any DTD that still shows up.

		// Track state of the streaming document
		XmlReadContext ctx = new XmlReadContext();

		// Each top-level START_ELEMENT hands the reader to parseElement, which returns with the
		// reader on that element's END_ELEMENT, so this loop only sees events outside the root.
		while (reader.hasNext()) {
			int eventType = reader.next();
			if (eventType == XMLStreamConstants.DTD) {
				throw new Exception("Error: XML syntax (DTD/ENTITY) not allowed.");
			}
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				result = parseElement(reader, 0, ctx);
			}
		}

		reader.close();
		return result;
	}

	/**
	 * Precondition: the reader sits on this element's START_ELEMENT; on return it sits on the
	 * matching END_ELEMENT, which lets each parent loop treat the next END_ELEMENT it sees as its
	 * own. The same ctx is passed down, so its counts add up across the whole document.
	 */
	public static Object parseElement(XMLStreamReader reader, int depth, XmlReadContext ctx) throws Exception {
		/* Global node count limit guard (Heap Exhaustion) */
		if (++ctx.globalNodeCount > 10000000) {
			throw new Exception("Error: Global XML node limit exceeded:" + 10000000 + " nodes.");
		}

		/* Memory exhaustion / max recursion depth guard */
		if (depth > 100) {
			// The root is depth 0, so an element at depth 100 is still accepted and one at depth
			// 101 throws.
			throw new Exception("Error: XML structure too deep. Potential Billion Laughs or recursion attack:" + depth + " depth");
		}

		String type = reader.getAttributeValue(null, "type");

		if (type != null && type.equals("properties")) {
			Properties p = new Properties();
			int count = 0;
			while (reader.hasNext()) {
				int next = reader.next();
				if (next == XMLStreamConstants.START_ELEMENT) {
					/* Limit element count inside properties (Heap Exhaustion) */
					if (++count > 10000) {
						throw new Exception("Error: XML properties limit exceeded. Potential DoS attack:10000");
					}
					String tagName = reader.getLocalName();
					// The key is the name attribute when non-empty, else the tag name, e.g. <item
					// name="a b"> gives key "a b" and <port> gives "port"; a repeated key
					// overwrites the earlier value.
					String name = reader.getAttributeValue(null, "name");
					if (name == null || name.isEmpty()) {
						name = tagName;
					}
					p.put(name, parseElement(reader, depth + 1, ctx));
				} else if (next == XMLStreamConstants.END_ELEMENT) {

					break;
				}
			}
			return p;
		} else if (type != null && type.equals("vector")) {
			Vector v = new Vector<>();
			int count = 0;
			while (reader.hasNext()) {
				int next = reader.next();
				if (next == XMLStreamConstants.START_ELEMENT) {
					if (++count > 10000) {
						throw new Exception("Error: XML properties limit exceeded. Potential DoS attack.");
					}
					// Child tag names and name attributes are ignored here, so only the order of
					// children is kept.
					v.add(parseElement(reader, depth + 1, ctx));
				} else if (next == XMLStreamConstants.END_ELEMENT) {

					break;
				}
			}
			return v;
		} else if (type != null && type.equals("base64")) {
			/* Base64 payload encoded string bytes limit guard */
			StringBuilder base64Sb = new StringBuilder();
			while (reader.hasNext()) {
				int next = reader.next();
				if (next == XMLStreamConstants.CHARACTERS || next == XMLStreamConstants.CDATA) {
					String text = reader.getText();
					// The total is document-wide, so two 60,000,000-char base64 elements throw on
					// the second although each fits alone.
					ctx.currentBase64Bytes += text.length();
					if (ctx.currentBase64Bytes > 104857600L) {
						throw new Exception("Error: Global Base64 payload exceeds character limit:" + 104857600L);
					}
					base64Sb.append(text);
				} else if (next == XMLStreamConstants.END_ELEMENT) {
					break;
				}
			}
			// The estimate uses the document-wide total, not this element's text; e.g. 1,000 chars
			// so far gives 750.
			long estimatedDecoded = (ctx.currentBase64Bytes * 3) / 4;
			if (estimatedDecoded > 524288000L) {
				throw new Exception("Error: Base64 payload exceeds " + 524288000L + "bytes decoded limit.");
			}
			// Outer whitespace is trimmed first. The MIME decoder then skips characters outside
			// the base64 alphabet such as line breaks, e.g. "AAEC\nAw==" decodes to the bytes 0,
			// 1, 2, 3.
			return Base64.getMimeDecoder().decode(base64Sb.toString().trim());
		} else {
			/* Plain text characters payload limits guard (Heap Exhaustion) */
			StringBuilder text = new StringBuilder();
			// An element with no type, or an unrecognised one, becomes a String if it holds only
			// text, else a Vector or Properties built from its children.
			boolean hasChildren = false;
			Vector keys = new Vector();
			Vector vals = new Vector();

			while (reader.hasNext()) {
				int next = reader.next();
				if (next == XMLStreamConstants.START_ELEMENT) {
					hasChildren = true;
					String tagName = reader.getLocalName();
					String name = reader.getAttributeValue(null, "name");
					if (name == null || name.isEmpty()) {
						name = tagName;
					}
					keys.addElement(name);
					vals.addElement(parseElement(reader, depth + 1, ctx));
				} else if (next == XMLStreamConstants.CHARACTERS || next == XMLStreamConstants.CDATA) {
					// Text is gathered only until the first child appears, and hasChildren then
					// discards it, so mixed content keeps only its children.
					if (!hasChildren) {
						String txt = reader.getText();
						// The per-element check runs before the global total grows, so a rejected
						// chunk is not counted; both measure String length in UTF-16 units.
						if (text.length() + txt.length() > 1073741824L) {
							throw new Exception("Error: Standard text payload exceeds " + 1073741824L + "bytes local limit.");
						}
						ctx.currentTextBytes += txt.length();
						if (ctx.currentTextBytes > 1073741824L) {
							throw new Exception("Error: Global text payload exceeds " + 1073741824L + "bytes limit. Potential DoS.");
						}
						text.append(txt);
					}
				} else if (next == XMLStreamConstants.END_ELEMENT) {

					break;
				}
			}

			if (hasChildren) {
				boolean isVec = false;
				for (int i = 0; i < keys.size(); i++) {
					// A child keyed "type" whose text is "vector" marks a list, e.g.
					// <a><type>vector</type><x>1</x><y>2</y></a> gives the Vector ["1", "2"].
					if (keys.elementAt(i).equals("type") && vals.elementAt(i) != null && vals.elementAt(i).equals("vector")) {
						isVec = true;
						break;
					}
				}
				if (isVec) {
					Vector v = new Vector();
					for (int j = 0; j < keys.size(); j++) {
						if (!keys.elementAt(j).equals("type")) {
							v.addElement(vals.elementAt(j));
						}
					}
					return v;
				} else {
					Properties p = new Properties();
					for (int j = 0; j < keys.size(); j++) {
						// Only a "type" child equal to "properties" is dropped; any other, e.g.
						// <type>abc</type>, stays as key "type" with value "abc".
						if (!keys.elementAt(j).equals("type") || vals.elementAt(j) == null || !vals.elementAt(j).equals("properties")) {
							p.put(keys.elementAt(j), vals.elementAt(j));
						}
					}
					return p;
				}
			} else {
				return text.toString();
			}
		}
	}

	/**
	 * Keeps the part after the last slash or backslash, drops undefined and ISO control
	 * characters, and turns '*', ':' and '?' into '_'. It then prefixes reserved device names and
	 * caps the length. E.g. "C:\dir\CON.txt" becomes "CON.txt", then "_CON.txt".
	 */
	public static String safe_xss_filename(String file_name) {
		if (file_name == null || file_name.trim().isEmpty()) {
			return "unnamed";
		}

		// 1. Remove all path directory separators ("/" and "\")
		file_name = file_name.replace('\\', '/');
		// Backslashes were turned into slashes so one lastIndexOf covers both; a path ending in a
		// slash leaves an empty name, which ends up as "unnamed".
		int lastSlash = file_name.lastIndexOf('/');
		if (lastSlash != -1) {
			file_name = file_name.substring(lastSlash + 1);
		}

		// 2. Sanitize for crossplatform and XSS (disallow illegal filename characters)
		StringBuilder sb = new StringBuilder(file_name.length());
		for (int i = 0; i < file_name.length(); i++) {
			char c = file_name.charAt(i);
			if (Character.isDefined(c) && !Character.isISOControl(c)) {
				switch (c) {
				case '\\':
				case '/':
				case '*':
				case ':':
				case '?':
					sb.append('_');
					break;
				default:
					sb.append(c);
				}
			}
		}
		file_name = sb.toString();

		// 3. Guard against reserved Windows filenames
		String upper = file_name.toUpperCase();
		String[] reserved = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4",
				"LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };
		for (String r : reserved) {
			// The match ignores case and needs the whole name or the name plus a dot, so "nul.log"
			// becomes "_nul.log" while "CONFIG" is kept.
			if (upper.equals(r) || upper.startsWith(r + ".")) {
				file_name = "_" + file_name;
				break;
			}
		}

		// Ensure filename has some length and isn't empty after sanitization
		if (file_name.trim().isEmpty()) {
			return "unnamed";
		}

		// Keep size limits safe
		if (file_name.length() > 200) {
			// Truncation comes after the underscore prefix, so a long reserved name keeps its
			// underscore and loses its last character instead.
			file_name = file_name.substring(0, 200);
		}

		return file_name;
	}

	/**
	 * Writes next to the canonical location of vfsDat under the sanitised form of its own name,
	 * with up to ten attempts. error_message holds the last exception's text and is reset to empty
	 * on a verified write.
	 */
	public static String writeXMLObject(File_B vfsDat, Object o, String root) throws Exception {
		/*
		 * Canonicalize and protect the file path using safe_xss_filename.
		 */
		String canonical = vfsDat.getCanonicalPath();
		File_B validatedParent = new File_B(new File_B(canonical).getParentFile());
		String sanitizedName = safe_xss_filename(vfsDat.getName());
		String parentPath = validatedParent.getCanonicalPath();
		if (!parentPath.endsWith(File.separator))
			parentPath += File.separator;
		String file_path = parentPath + sanitizedName;

		long bytesWrote = 0;
		String error_message = "";

		// Try up to 10 times with increasing delays
		for (int x = 0; x < 10; x++) {

			try {
				FileOutputStream fout = new FileOutputStream(file_path);
				// Closing in finally releases the file even when serialising throws; the exception
				// then reaches the catch and the loop tries again.
				CountingOutputStream cos = new CountingOutputStream(new BufferedOutputStream(fout));
				try {
					writeXMLObject(cos, o, root);
					cos.flush();
					bytesWrote = cos.getCount();
				} finally {
					cos.close();
				}
				// Verify the file size on disk matches the bytes written
				if (new File_B(file_path).exists() && new File_B(file_path).length() == bytesWrote && bytesWrote > 0) {
					// Wrote OK, no error_message
					error_message = "";
					// Success needs the file to exist with exactly bytesWrote bytes, more than
					// zero, checked after close.
					break;
				}
			} catch (Exception er) {
				error_message = er.toString();
				Common.log("SERVER", 1, "XML write attempt " + (x + 1) + " failed: " + error_message);
			}
			// The pause grows by 100 ms per attempt, from 0 after the first to 900 after the
			// tenth, which also sleeps before returning.
			Thread.sleep(x * 100);
		}
		return error_message;
	}

	/**
	 * Builds the whole document in memory, then writes it as UTF-8 and flushes, leaving the stream
	 * open for the caller.
	 */
	public static void writeXMLObject(OutputStream out, Object o, String root) throws Exception {
		TextXml xmlOut = new TextXml();
		xmlOut.sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writeObject(xmlOut, root, o, 0);
		xmlOut.characters("\n");
		xmlOut.endDocument();
		out.write(xmlOut.sb.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Accepts only ASCII names starting with a letter or '_', followed by letters, digits, '_',
	 * '-' or '.'; e.g. "my-key.2" passes while "2key" and "a b" fail.
	 */
	private static boolean isValidXmlTagName(String name) {
		if (name == null || name.isEmpty())
			return false;
		char first = name.charAt(0);
		if (!((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z') || first == '_')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the string only at the first invalid char and otherwise returns the same instance.
	 * Each UTF-16 unit is tested alone, so both halves of a surrogate pair fail and a character
	 * outside the BMP becomes "__".
	 */
	public static String replaceInvalidXmlChars(String in) {
		if (in == null)
			return "";
		char[] arr = null;
		int len = in.length();
		for (int i = 0; i < len; i++) {
			char c = in.charAt(i);
			/*
			 * XML 1.0 allows: #x9 (9), #xA (10), #xD (13), #x20-#xD7FF,
			 * #xE000-#xFFFD
			 */
			boolean isValid = (c == '\t') || (c == '\n') || (c == '\r') || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
			if (!isValid) {
				if (arr == null) {
					arr = in.toCharArray();
				}
				arr[i] = '_';
			}
		}
		return arr == null ? in : new String(arr);
	}

	public static String getXMLString(Object o, String root, boolean pretty) throws Exception {
		return getXMLString(o, root, null, pretty);
	}

	/**
	 * start leaves the tag open so attribute can append to it, and the next content call closes it
	 * with '>'. stack keeps open tag names so end and endDocument close them innermost first.
	 */
	static final class TextXml {

		final StringBuilder sb = new StringBuilder(8192);

		final ArrayList stack = new ArrayList();

		boolean open = false;

		void close() {

			if (open) {

				sb.append('>');

				open = false;

			}

		}

		void start(String name) {

			close();

			sb.append('<').append(name);

			open = true;

			stack.add(name);

		}

		void attribute(String name, String value) throws Exception {

			if (!open) {

				throw new Exception("Attribute not associated with any element");

			}

			sb.append(' ').append(name).append("=\"");

			escape(value, true);

			sb.append('\"');

		}

		void characters(String s) {

			close();

			if (s != null && s.length() > 0) {

				escape(s, false);

			}

		}

		void indent(String s) {

			close();

			sb.append(s);

		}

		void value(String s) {

			close();

			int n = s.length();

			for (int x = 0; x < n; x++) {

				char c = s.charAt(x);

				if (c == '<')
					sb.append("&lt;");

				else if (c == '&')
					sb.append("&amp;");

				else if (c == '>')
					sb.append("&gt;");

				else if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD))
					sb.append(c);

				else
					sb.append('_');

			}

		}

		void end() throws Exception {

			close();

			if (stack.isEmpty()) {

				throw new Exception("No element was found to write");

			}

			sb.append("</").append((String) stack.remove(stack.size() - 1)).append('>');

		}

		void endDocument() {

			close();

			while (!stack.isEmpty()) {

				sb.append("</").append((String) stack.remove(stack.size() - 1)).append('>');

			}

		}

		/**
		 * Appends unchanged runs in one call, e.g. "a<b" appends "a", "&lt;", then "b". Quotes are
		 * escaped only in attributes.
		 */
		void escape(String s, boolean attr) {

			int b = 0;

			int n = s.length();

			for (int x = 0; x < n; x++) {

				char c = s.charAt(x);

				String rep = c == '<' ? "&lt;"

						: c == '&' ? "&amp;"

								: c == '>' ? "&gt;" :

										(c == '"' && attr ? "&quot;" : null);

				if (rep != null) {

					sb.append(s, b, x).append(rep);

					b = x + 1;

				}

			}

			sb.append(s, b, n);

		}

	}

	/**
	 * Null values and unlisted types produce no element, only an indent. Exceptions from this
	 * element's body are logged and rethrown.
	 */
	private static void writeObject(TextXml xmlOut, String name, Object o, int depth) throws Exception {
		// A null value returns before the indent, so it leaves nothing in the output.
		if (o == null)
			return;
		if (depth > 100) {
			throw new Exception("Error: Structure too deep for XML write.");
		}
		xmlOut.indent(indents[depth]);
		String safeName = replaceInvalidXmlChars(name);
		String tagName = safeName;
		boolean addNameAttribute = false;
		// An invalid name keeps its text in a name attribute, which parseElement reads back as the
		// key, e.g. key "a b" becomes <item name="a b">.
		if (!isValidXmlTagName(tagName)) {
			tagName = "item";
			addNameAttribute = true;
		}
		try {
			if (o instanceof Properties) {
				xmlOut.start(tagName);
				if (addNameAttribute) {
					xmlOut.attribute("name", safeName);
				}
				xmlOut.attribute("type", "properties");
				Properties p = (Properties) o;
				Iterator it = p.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					writeObject(xmlOut, entry.getKey().toString(), entry.getValue(), depth + 1);
				}
				xmlOut.indent(indents[depth]);
				xmlOut.end();
			} else if (o instanceof Vector) {
				xmlOut.start(tagName);
				if (addNameAttribute) {
					xmlOut.attribute("name", safeName);
				}
				xmlOut.attribute("type", "vector");
				Vector v = (Vector) o;
				// Items are tagged like "users_subitem"; null items write nothing, so the list
				// read back is shorter.
				String subItemName = tagName + "_subitem";
				for (int x = 0; x < v.size(); x++) {
					Object item = v.get(x);
					writeObject(xmlOut, subItemName, item, depth + 1);
				}
				xmlOut.indent(indents[depth]);
				xmlOut.end();
			} else if (o instanceof byte[]) {
				xmlOut.start(tagName);
				if (addNameAttribute) {
					xmlOut.attribute("name", safeName);
				}
				xmlOut.attribute("type", "base64");
				String base64String = Base64.getEncoder().encodeToString((byte[]) o);
				xmlOut.characters(base64String);
				xmlOut.end();
			} else if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
				xmlOut.start(tagName);
				if (addNameAttribute) {
					xmlOut.attribute("name", safeName);
				}
				// Scalars are trimmed and lose their type, e.g. Integer 5 is written as 5 and read
				// back as the String "5".
				xmlOut.value(o.toString().trim());
				xmlOut.end();
			}
		} catch (Exception e) {
			// The exception is rethrown, so each enclosing level logs it again with its own name.
			Common.log("SERVER", 1, "Error writing " + name + ": " + e.toString());
			throw e;
		}
	}

	public static String getXMLString(Object o, String root, String xslt, boolean pretty) throws Exception {
		// A Properties tree keeps its stylesheet only when its "export" property is "true"; other
		// object types keep the given stylesheet.
		if (o instanceof Properties) {
			if (!((Properties) o).getProperty("export", "").equals("true")) {
				// check if we can export safely.
				xslt = null;
			}
		}
		// We only allow a xslt if it is located with the BraneVik web dir
		if (xslt != null && xslt.length() > 0) {
			// The path is joined to a directory from a system property after Common.dots processes
			// the given name; a missing file drops the stylesheet and plain XML is returned.
			xslt = System.getProperty("crushmft.web") + Common.dots(xslt);
			if (new File_S(xslt).exists()) {
				xslt = new File_S(xslt).getAbsolutePath();
			} else {
				xslt = null;
			}
		}
		TextXml xmlOut = new TextXml();
		xmlOut.sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writeObject(xmlOut, root, o, 0);
		xmlOut.characters("\n");
		xmlOut.endDocument();
		String xmlContent = xmlOut.sb.toString();
		if (xslt != null && xslt.length() > 0) {
			InputStream in = null;
			try {
				in = new FileInputStream(new File_S(xslt));
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// Strict configuration to prevent external DTD and Stylesheet access during
				// XSLT transform
				try {
					tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
					tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
					tFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
				} catch (Exception e) {
					// If the factory rejects these settings, the transform is refused instead of
					// run without them.
					Common.log("SERVER", 0, "Error: Unable to secure XSLT Transformer. Aborting to prevent RCE.");
					throw new Exception("Insecure XML Transformer environment.", e);
				}
				StreamSource stylesheet = new StreamSource(in);
				Transformer transformer = tFactory.newTransformer(stylesheet);
				// pretty affects only this transform path; the plain result is always tab-indented
				// by writeObject.
				if (pretty) {
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				}
				StringWriter transformed = new StringWriter();
				transformer.transform(new StreamSource(new StringReader(xmlContent)), new StreamResult(transformed));
				return transformed.toString();
			} finally {
				if (in != null)
					in.close();
			}
		}
		return xmlContent;
	}

}
