/*
 * Checks the JSON parser's three entry points against one another. The lenient parse returns null
 * on bad input, while parseStrict and parseWithException throw ParseException instead. A parse
 * followed by toJSONString must give back the exact text, with key order, escapes and the slash
 * written as \/ all kept. Strict parsing also refuses input that the lenient parse accepts.
 */
package com.branevik.utils.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class JSONValueTest {

	@Test
	public void roundTripKeepsKeyOrder() throws Exception {
		String text = "{\"openapi\":\"3.1.0\",\"info\":{\"title\":\"a \\\"b\\\"\\/c\\n\",\"version\":2},\"servers\":[{\"url\":\"\\/x\"},true,null,-1.5,12345678901]}";
		Object o = JSONValue.parseWithException(text);
		assertTrue(o instanceof Map);
		assertEquals("[openapi, info, servers]", ((Map) o).keySet().toString());
		List servers = (List) ((Map) o).get("servers");
		// 12345678901 is beyond the int range, so it must come back as a Long holding its full
		// value.
		assertEquals(Long.valueOf(12345678901L), servers.get(4));
		assertEquals("a \"b\"/c\n", ((Map) ((Map) o).get("info")).get("title"));
		assertEquals(text, JSONValue.toJSONString(o));
		assertEquals(text, JSONValue.toJSONString(JSONValue.parseStrict(text)));
	}

	@Test
	public void strictRefusesWhatLenientTakes() throws Exception {
		// Each of these parses leniently but is refused strictly: a repeated key, a leading zero,
		// a fraction with no digits after the dot, and a literal tab inside a string.
		String[] lenientOnly = { "{\"a\":1,\"a\":2}", "[01]", "[1.]", "[\"tab\there\"]" };
		for (int x = 0; x < lenientOnly.length; x++) {
			assertNotNull(JSONValue.parse(lenientOnly[x]), lenientOnly[x]);
			String s = lenientOnly[x];
			// The element is copied into a local that is effectively final, so the lambda can
			// capture it.
			assertThrows(ParseException.class, () -> JSONValue.parseStrict(s), s);
		}
		String[] bad = { "", "{", "{\"a\" 1}", "[1,]", "[1] x", "{\"a\":tru}", "\"\\q\"", "'a'" };
		for (int x = 0; x < bad.length; x++) {
			assertNull(JSONValue.parse(bad[x]), bad[x]);
			String s = bad[x];
			assertThrows(ParseException.class, () -> JSONValue.parseStrict(s), s);
			assertThrows(ParseException.class, () -> JSONValue.parseWithException(s), s);
		}
	}
}
