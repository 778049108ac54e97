package branevik.licensing.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class JsonTest {

	/** Signatures are over the written text: a document reads and writes back to the same text, a map with no order
	 *  writes in name order, whole numbers read as Long (License.integer needs them), others as Double. */
	@Test
	public void writesTheSameTextEveryTime() {
		String doc = "{\"z\":1,\"a\":[true,null,-2.5,\"t\\\"ab\\tq\\u0001\"],\"m\":{\"y\":9007199254740993,\"b\":{}}}";
		Map<String, Object> m = Json.object(doc);
		assertEquals(doc, Json.write(m));
		assertEquals(Long.valueOf(1), m.get("z"));
		assertEquals(Long.valueOf(9007199254740993L), ((Map<?, ?>) m.get("m")).get("y"));
		assertEquals(Double.valueOf(-2.5), ((List<?>) m.get("a")).get(2));
		Map<String, Object> h = new HashMap<String, Object>();
		for (String k : new String[] {"q", "b", "x", "a", "m"}) h.put(k, k);
		assertEquals("{\"a\":\"a\",\"b\":\"b\",\"m\":\"m\",\"q\":\"q\",\"x\":\"x\"}", Json.write(h));
	}

	/** The signed member is taken as it stands in the document, spaces and all. */
	@Test
	public void rawMemberIsTheTextAsWritten() {
		String doc = "{ \"other\" : \"}\" , \"request\" :{\"b\" :1, \"a\":[ 1,2 ]} ,\"sig\":\"x\"}";
		assertEquals("{\"b\" :1, \"a\":[ 1,2 ]}", Json.rawMember(doc, "request"));
		assertNull(Json.rawMember(doc, "none"));
	}

	/** What could be read two ways, or is not one whole value, is refused. */
	@Test
	public void refusesWhatIsNotOneValue() {
		for (String bad : new String[] {"{\"a\":1,\"a\":2}", "{\"a\":1} x", "{\"a\":\"x\ny\"}", "{\"a\":", "[1,]", "01x", ""})
			assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
		assertThrows(IllegalArgumentException.class, () -> Json.object("[1]"));
	}
}
