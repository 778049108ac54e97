/*
 * Checks how link values are encoded and decoded. The first test round-trips every supported kind
 * through a compressed Frame and checks that key order, numeric types, nulls, bytes and nested
 * values survive. The other tests cover the lenient accessors, the legacy conversion to Properties
 * and Vectors of text, rejection of damaged or over-deep bodies, and Java objects, which need the
 * sender's permission and a decode filter that lets their class through.
 */
package com.branevik.job.link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class ValuesTest {

	/** Every kind the link carries comes back through a frame as it went in:
	 *  order kept, whole numbers as Long, bytes as bytes. */
	@Test
	public void everyKindRoundTripsThroughAFrame() throws Exception {
		Properties legacy = new Properties();
		legacy.put("k", "v");
		// 3000 identical bytes, so the body compresses and the frame comes out DEFLATED.
		byte[] blob = new byte[3000];
		Arrays.fill(blob, (byte) 7);
		// The first key is "z", so an output that sorted its keys would fail the key-order check.
		Map in = Values.of("z", "last key first", "i", 5, "l", -1L << 40, "d", 2.5, "t", true, "f", false, "null", null,
				"b", blob, "list", new ArrayList(Arrays.asList("x", 1, Values.of())), "props", legacy, "text", "é\n");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		Frame f = Frame.of(Msg.CALL, in, false);
		assertEquals(Frame.DEFLATED, f.flags);
		f.write(wire);
		Frame back = Frame.read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
		byte[] plain = back.plain();
		// A null filter: the body holds no Java objects.
		Map out = (Map) Values.decode(plain, 0, plain.length, null);

		assertEquals(new ArrayList(in.keySet()), new ArrayList(out.keySet()));
		// An int goes in and a Long comes out; 1 inside the list comes back as 1L too.
		assertEquals(5L, out.get("i"));
		assertEquals(-1L << 40, out.get("l"));
		assertEquals(2.5, out.get("d"));
		assertEquals(Boolean.TRUE, out.get("t"));
		assertEquals(Boolean.FALSE, out.get("f"));
		assertTrue(out.containsKey("null") && out.get("null") == null);
		assertArrayEquals(blob, Values.bytes(out, "b"));
		assertEquals(Arrays.asList("x", 1L, Values.of()), out.get("list"));
		// Properties decode as a plain map equal to the same key/value map.
		assertEquals(Values.of("k", "v"), out.get("props"));
		assertEquals("é\n", out.get("text"));
	}

	@Test
	public void accessorsReadLooseValues() {
		Map m = Values.of("n", " 42 ", "bad", "4x", "d", 9.9, "b", "TRUE", "list", "not a list");
		// " 42 " is trimmed to 42, "4x" gives the default -1, and 9.9 truncates to 9.
		assertEquals(42, Values.n(m, "n", -1));
		assertEquals(-1, Values.n(m, "bad", -1));
		assertEquals(9, Values.n(m, "d", -1));
		// "TRUE" reads as true regardless of case; " 42 " is not a boolean, so it gives false.
		assertTrue(Values.b(m, "b"));
		assertFalse(Values.b(m, "n"));
		assertEquals("dflt", Values.s(m, "missing", "dflt"));
		assertEquals("9.9", Values.s(m, "d"));
		// A value that is not a list gives an empty list, not an error.
		assertTrue(Values.list(m, "list").isEmpty());
		assertNull(Values.bytes(m, "n"));
		// An odd number of arguments leaves a key without a value and is rejected.
		assertThrows(IllegalArgumentException.class, () -> Values.of("key without value"));
	}

	@Test
	public void legacyGivesPropertiesAndVectorsOfText() {
		// Long 3 becomes "3", the null entry is dropped, the list becomes a Vector of Properties
		// with true as "true", and the byte array is kept as bytes.
		Object o = Values.legacy(Values.of("n", 3L, "gone", null, "rows", Arrays.asList(Values.of("t", true)), "b", new byte[]{ 1 }));
		Properties p = (Properties) o;
		assertEquals("3", p.getProperty("n"));
		assertFalse(p.containsKey("gone"));
		Vector rows = (Vector) p.get("rows");
		assertEquals("true", ((Properties) rows.get(0)).getProperty("t"));
		assertTrue(p.get("b") instanceof byte[]);

		Properties tracker = new Properties();
		tracker.put("status", "running");
		tracker.put("items", new Vector());
		// strings() keeps only the String entries; the Vector under "items" is left out.
		assertEquals(Values.of("status", "running"), Values.strings(tracker));
	}

	@Test
	public void damagedBodiesAreRefused() throws IOException {
		byte[] good = Values.encode(Values.of("a", "b"));
		// One extra trailing byte is enough to refuse the body, as is one byte too few.
		byte[] stray = Arrays.copyOf(good, good.length + 1);
		assertThrows(IOException.class, () -> Values.decode(stray));
		assertThrows(IOException.class, () -> Values.decode(Arrays.copyOf(good, good.length - 1)));
		// A body made of a single unknown leading byte is refused.
		assertThrows(IOException.class, () -> Values.decode(new byte[]{ 42 }));
		// A map claiming 2^31-1 entries in a few bytes fails before anything is allocated for them.
		assertThrows(IOException.class, () -> Values.decode(new byte[]{ 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 7 }));
		assertThrows(IOException.class, () -> Values.decode(new byte[]{ 8, (byte) 0xff, (byte) 0xff, (byte) 0xff, 7 }));

		List deep = new ArrayList();
		// Wraps the list 70 times; encode refuses at this depth instead of recursing.
		for (int x = 0; x < 70; x++) deep = new ArrayList(Arrays.asList(deep));
		List too_deep = deep;
		assertThrows(IOException.class, () -> Values.encode(too_deep));
		// 70 repeated byte pairs and one final byte, which decode refuses just as encode refused
		// the deep list.
		byte[] nested = new byte[70 * 2 + 1];
		for (int x = 0; x < 70; x++) { nested[x * 2] = 2; nested[x * 2 + 1] = 1; }
		nested[140] = 3;
		assertThrows(IOException.class, () -> Values.decode(nested));
	}

	/** Java values go only where the sender allows them and the reader's filter passes them. */
	@Test
	public void javaValuesNeedLeaveAndAFilter() throws Exception {
		Map m = Values.of("when", new Date(5));
		// A Date is not a link kind, so plain encode refuses it; encode(m, true) lets it through.
		assertThrows(IOException.class, () -> Values.encode(m));
		byte[] b = Values.encode(m, true);
		assertThrows(IOException.class, () -> Values.decode(b, 0, b.length, null));
		// A filter that lets only java.lang classes pass and then "!*" rejects everything else
		// refuses the Date; naming java.util.Date lets it decode.
		assertThrows(IOException.class, () -> Values.decode(b, 0, b.length, "java.lang.*;!*"));
		assertEquals(new Date(5), ((Map) Values.decode(b, 0, b.length, "java.util.Date;!*")).get("when"));
	}
}
