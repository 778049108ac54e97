/*
 * Writes values as compact JSON text and reads JSON text back into maps, lists, strings, numbers,
 * booleans and null. Writing recurses through write(StringBuilder, Object), which picks a form by
 * the value's type and sends every string and member name through string for escaping. Reading
 * runs through one Reader holding a cursor and a nesting depth: value looks at the next character
 * and hands off to object, array, string, number or a literal, each moving the cursor past what it
 * read. rawMember uses the same Reader only to find where a member's value starts and ends.
 */
package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The JSON of the licensing core, java.* only. Signatures are made over the text {@link #write}
 * gives, so the same value always writes the same text: no spaces, members in the map's own order
 * (insertion order for the maps this package makes and {@link #parse} returns; name order for a
 * map that keeps none), strings escaped one way. Whole numbers read as Long, others as Double.
 */
public final class Json {

    private Json() {
    }

    /** The value as JSON text. */
    public static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    /** The value as UTF-8 JSON. */
    public static byte[] bytes(Object o) {
        return write(o).getBytes(StandardCharsets.UTF_8);
    }

    /** An ordered map of name, value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Pairs are taken two by two: with an odd count the last name is dropped, and a name given
        // twice keeps its later value, so obj("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            string(sb, (String) o);
        } else if (o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Double || o instanceof Float) {
            // A Float is widened to double first, so 0.1f writes 0.10000000149011612 while 2.5
            // writes 2.5.
            double d = ((Number) o).doubleValue();
            // JSON has no NaN or infinity.
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else sb.append(Double.toString(d));
        } else if (o instanceof Number) {
            // Integer, Long and any other Number not caught above are appended by their own
            // toString, so Long 5 writes 5.
            sb.append(o);
        } else if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            // A map with no order of its own is written in name order.
            if (!(m instanceof LinkedHashMap) && !(m instanceof SortedMap)) {
                // Keys become strings through String.valueOf, so two keys with the same text
                // collapse into one, the later in the source map's iteration winning.
                TreeMap<String, Object> t = new TreeMap<String, Object>();
                for (Map.Entry<?, ?> e : m.entrySet()) t.put(String.valueOf(e.getKey()), e.getValue());
                m = t;
            }
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection || o instanceof Object[]) {
            // An Object[] is viewed as a list and written like any collection, in its own order.
            Collection<?> c = o instanceof Collection ? (Collection<?>) o : java.util.Arrays.asList((Object[]) o);
            sb.append('[');
            boolean first = true;
            for (Object x : c) {
                if (!first) sb.append(',');
                first = false;
                write(sb, x);
            }
            sb.append(']');
        } else {
            // Any other object is written as a JSON string of its toString text.
            string(sb, o.toString());
        }
    }

    static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- reading --------------------------------------------------------------------------------

    /** Reads one JSON value: Map (ordered), List, String, Long, Double, Boolean or null. Throws
     *  IllegalArgumentException on anything that is not exactly one JSON value. */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no text");
        Reader r = new Reader(text);
        Object o = r.value();
        r.space();
        // Only spaces may follow the value, so "1 2" or "{} x" is refused here.
        if (r.i < text.length()) throw r.bad("text after the value");
        return o;
    }

    /** Reads a JSON object from UTF-8. */
    public static Map<String, Object> object(byte[] utf8) {
        if (utf8 == null) throw new IllegalArgumentException("no text");
        return object(new String(utf8, StandardCharsets.UTF_8));
    }

    /** Reads a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        Object o = parse(text);
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) o;
    }

    /** The exact text of a member's value in a JSON object, as it stands in the document; null
     *  when the object has no such member. */
    public static String rawMember(String doc, String name) {
        Reader r = new Reader(doc);
        r.space();
        if (r.i >= doc.length() || doc.charAt(r.i) != '{') throw r.bad("not a JSON object");
        r.i++;
        r.space();
        if (r.peek() == '}') return null;
        while (true) {
            r.space();
            String n = r.string();
            r.space();
            r.expect(':');
            r.space();
            // The value is parsed only to find where it ends; spaces inside it are kept, so for
            // {"a": [1, 2]} the name a gives "[1, 2]".
            int start = r.i;
            r.value();
            // The first matching member wins and reading stops there, so the members after it are
            // not checked.
            if (n.equals(name)) return doc.substring(start, r.i);
            r.space();
            if (r.peek() == ',') { r.i++; continue; }
            r.expect('}');
            return null;
        }
    }

    static final class Reader {
        final String s;
        /**
         * Position of the next character to read; every error message reports it.
         */
        int i = 0;
        /**
         * Objects and arrays open around the cursor, counted up on entry and down on a clean exit.
         */
        int depth = 0;

        Reader(String s) {
            this.s = s;
        }

        IllegalArgumentException bad(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }

        char peek() {
            // Running off the end throws, so truncated text fails at whichever read came next.
            if (i >= s.length()) throw bad("end of text");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw bad("'" + c + "' expected");
            i++;
        }

        /**
         * Skips only the four JSON whitespace characters; other blanks such as a form feed stop
         * it.
         */
        void space() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\n' || s.charAt(i) == '\r')) i++;
        }

        Object value() {
            space();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            // Literals are matched by their letters alone, so in "trueX" the X is left for the
            // caller, which then refuses it as trailing text or a missing comma.
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            throw bad("not a JSON value");
        }

        Map<String, Object> object() {
            // More than 64 nested objects or arrays are refused, which bounds the recursion
            // through value.
            if (++depth > 64) throw bad("nested too deep");
            i++;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            space();
            if (peek() == '}') { i++; depth--; return m; }
            while (true) {
                space();
                String n = string();
                space();
                expect(':');
                // A name given twice could be read two ways, so it is refused.
                if (m.containsKey(n)) throw bad("the name " + n + " twice");
                m.put(n, value());
                space();
                if (peek() == ',') { i++; continue; }
                expect('}');
                depth--;
                return m;
            }
        }

        List<Object> array() {
            if (++depth > 64) throw bad("nested too deep");
            i++;
            List<Object> l = new ArrayList<Object>();
            space();
            if (peek() == ']') { i++; depth--; return l; }
            while (true) {
                l.add(value());
                space();
                if (peek() == ',') { i++; continue; }
                expect(']');
                depth--;
                return l;
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return sb.toString();
                // Raw characters below 0x20 must be escaped inside a string.
                if (c < 0x20) throw bad("a control character in a string");
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw bad("a short \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw bad("a bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: throw bad("a bad escape");
                }
            }
        }

        Object number() {
            int start = i;
            if (s.charAt(i) == '-') i++;
            digits();
            boolean whole = true;
            // A dot or an exponent needs at least one digit after it, so "1." and "1e" are refused
            // by digits.
            if (i < s.length() && s.charAt(i) == '.') { i++; digits(); whole = false; }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                digits();
                whole = false;
            }
            String t = s.substring(start, i);
            // Whole text becomes a Long: "12" gives 12L, while "12.0" and "1e2" give the Doubles
            // 12.0 and 100.0.
            if (whole) {
                try {
                    return Long.valueOf(t);
                } catch (NumberFormatException e) {
                    // past the range of a long: read as a double
                }
            }
            // A whole number past the long range, such as 9223372036854775808, arrives here and
            // becomes 9.223372036854776E18.
            return Double.valueOf(t);
        }

        void digits() {
            int start = i;
            while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
            // Each digit run needs at least one digit, so a lone "-" is refused.
            if (i == start) throw bad("a digit expected");
        }
    }
}
