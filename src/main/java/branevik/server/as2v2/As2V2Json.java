package branevik.server.as2v2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/*
 * A small JSON object writer for this service's responses.
 *
 * Map keys are written sorted, so the output does not depend on a map's own key order.
 * Values that are not null, nested writers, booleans, integers, longs, lists or maps
 * are written as quoted strings of their toString().
 */
public class As2V2Json
{
	/**
	 * The closing brace is added only by toString, so put may still follow a toString call.
	 */
	private final StringBuffer sb = new StringBuffer("{");
	private boolean first = true;

	public As2V2Json put(String key, Object value) {
		if(!first) {
			sb.append(',');
		}
		first = false;
		// Keys are not deduplicated, and putting a key twice writes it twice.
		sb.append(quote(key)).append(':');
		value(sb, value);
		return(this);
	}

	public As2V2Json put(String key, long value) {
		return(put(key, Long.valueOf(value)));
	}

	public As2V2Json put(String key, boolean value) {
		return(put(key, Boolean.valueOf(value)));
	}

	public String toString() {
		return(sb.toString() + "}");
	}
	
	public static String ok(String message) {
		return(new As2V2Json().put("result", "ok").put("message", message).toString());
	}
	
	public static String error(String message) {
		return(new As2V2Json().put("result", "error").put("message", message).toString());
	}

	public static void value(StringBuffer out, Object value) {
		if(value == null) {
			out.append("null");
		} else if(value instanceof As2V2Json) {
			// A nested writer is embedded as raw JSON, not quoted.
			out.append(value.toString());
		} else if(value instanceof Boolean || value instanceof Integer || value instanceof Long) {
			// written bare, not quoted
			out.append(value.toString());
		} else if(value instanceof Vector || value instanceof List) {
			out.append('[');
			List v = (List)value;
			for(int x = 0; x < v.size(); x++) {
				if(x > 0) {
					out.append(',');
				}
				value(out, v.get(x));
			}
			out.append(']');
		} else if(value instanceof Map) {
			Map m = (Map)value;
			Vector keys = new Vector();
			if(m instanceof Properties) {
				// Properties keys come from keys(), so default entries are not written.
				Enumeration e = ((Properties)m).keys();
				while(e.hasMoreElements()) {
					keys.addElement(e.nextElement().toString());
				}
			} else {
				keys.addAll(m.keySet());
			}
			// Sorting uses toString and String order: keys "b", "a", "B" are written "B", "a",
			// "b".
			Collections.sort(keys, new Comparator() {
				public int compare(Object a, Object b) {
					return(a.toString().compareTo(b.toString()));
				}
			});
			out.append('{');
			for(int x = 0; x < keys.size(); x++) {
				if(x > 0) {
					out.append(',');
				}
				out.append(quote(keys.elementAt(x).toString())).append(':');
				value(out, m.get(keys.elementAt(x)));
			}
			out.append('}');
		} else {
			// Any other type, such as a Double 1.5, is written as the string "1.5".
			out.append(quote(value.toString()));
		}
	}

	/*
	 * Writes s as a quoted JSON string, or null for a null s.
	 */
	public static String quote(String s) {
		if(s == null) {
			return("null");
		}
		StringBuffer sb = new StringBuffer(s.length() + 2);
		sb.append('"');
		for(int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if(c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if(c == '\n') {
				sb.append("\\n");
			} else if(c == '\r') {
				sb.append("\\r");
			} else if(c == '\t') {
				sb.append("\\t");
			} else if(c < 0x20 || c == 0x2028 || c == 0x2029 || c == 0x7f) {
				// other control characters, DEL and the line/paragraph separators are
				// written as four-digit unicode escapes
				String h = Integer.toHexString(c);
				sb.append("\\u");
				for(int y = h.length(); y < 4; y++) {
					sb.append('0');
				}
				sb.append(h);
			} else {
				sb.append(c);
			}
		}
		return(sb.append('"').toString());
	}
}
