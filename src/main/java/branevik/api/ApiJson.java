package branevik.api;

import com.branevik.utils.json.JSONValue;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The API's JSON: strict reading of request bodies, writing of replies,
 *  and client text made safe to echo in a message. */
public class ApiJson {

    /** The most of a client's text a message repeats. */
    static final int CLEAN_MAX = 200;

    /** Client text for a message: control characters become "?", and a
     *  long text is cut short. */
    public static String clean(String s) {
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < s.length() && x < CLEAN_MAX; x++) {
            char c = s.charAt(x);
            sb.append(c < 0x20 || (c >= 0x7f && c <= 0x9f) || c == 0x2028 || c == 0x2029 ? '?' : c);
        }
        if (s.length() > CLEAN_MAX) sb.append("...");
        return sb.toString();
    }

    /** The JSON text of a Map, List or scalar. */
    public static String write(Object o) {
        return JSONValue.toJSONString(o);
    }

    /** A body that has to be one JSON object: UTF-8, no key twice, no
     *  stray text. Anything else is a 400. */
    public static Map parseObject(byte[] b) throws ApiError {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception e) {
            throw ApiError.badRequest("The body is not UTF-8.");
        }
        Object o;
        try {
            o = JSONValue.parseStrict(text);
        } catch (Exception e) {
            throw ApiError.badRequest("The body is not JSON: " + clean(e.getMessage()));
        }
        if (!(o instanceof Map)) throw ApiError.badRequest("The body must be a JSON object.");
        return (Map) o;
    }

    /** Refuses a key or string longer than max characters anywhere in the
     *  tree; where names the part for the message. */
    public static void checkLengths(Map m, int max, String where) throws ApiError {
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String k = String.valueOf(e.getKey());
            if (k.length() > max) throw ApiError.badRequest("A key in " + where + " is longer than " + max + " characters.");
            checkValue(e.getValue(), max, where + "." + clean(k));
        }
    }

    static void checkValue(Object v, int max, String where) throws ApiError {
        if (v instanceof String && ((String) v).length() > max)
            throw ApiError.badRequest(where + " is longer than " + max + " characters.");
        if (v instanceof Map) checkLengths((Map) v, max, where);
        if (v instanceof List)
            for (int x = 0; x < ((List) v).size(); x++) checkValue(((List) v).get(x), max, where + "[" + x + "]");
    }
}
