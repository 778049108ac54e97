package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.branevik.utils.fips.Fips;

public class CommonTest {
	@Test
	public void pathsAndPatterns() {
		assertEquals("/a/b/", Common.all_but_last("/a/b/c.txt"));
		assertEquals("/a/", Common.all_but_last("/a/b/"));
		assertEquals("b/", Common.last("/a/b/"));
		assertEquals("c.txt", Common.last("/a/b/c.txt"));
		assertEquals("/a/etc/passwd", Common.dots("/a/../../etc/passwd"));
		assertFalse(Common.dots("....//x/..././y/..").contains(".."));
		assertEquals("a+b c/é", Common.url_decode("a+b%20c%2F%C3%A9"));
		assertEquals("50%zz", Common.url_decode("50%zz"));
		assertEquals("a+b c/é?", Common.url_decode(Common.url_encode("a+b c/é?")));
		assertEquals("x", Common.replace_str("x", "", "y"));
		assertEquals("a-b-c", Common.replace_str("a.b.c", ".", "-"));

		assertTrue(Common.do_search("*.txt", "/In/Report.TXT", false, 0));
		assertFalse(Common.do_search("*.txt", "/In/Report.TXT", false, 0, true));
		assertTrue(Common.do_search("a*b*c?", "axxbyybcz", false, 0));
		assertFalse(Common.do_search("a*b*c?", "axxbyybc", false, 0));
		assertTrue(Common.do_search("10.0.*", "10.0.3.4", false, 0));
		assertFalse(Common.do_search("10.0.*", "110.0.3.4", false, 0));
		assertTrue(Common.do_search("REGEX:.*\\.(csv|txt)", "a.csv", false, 0));
		assertEquals("a_b_", Common.singleNameComponent("a/b\\"));
		assertEquals("__", Common.singleNameComponent(".."));
	}

	@Test
	public void storedSecrets() throws Exception {
		try {
			String des = Common.encryptDecrypt("pass word", true);
			assertFalse(Common.isSealedSecret(des));
			assertEquals("pass word", Common.encryptDecrypt(des, false));
			// form decoding turns '+' into a space; the value still opens
			String plus = Common.encryptDecrypt("abcdefghij", true);
			assertEquals("abcdefghij", Common.encryptDecrypt(plus.replace('+', ' '), false));
			assertEquals(plus, Common.encryptDecrypt("abcdefghij", true, "branevik"));
			assertThrows(Exception.class, () -> Common.encryptDecrypt(plus, false, "another!"));

			byte[] key = new byte[32];
			key[0] = 7;
			Common.setSecretKey(key, true);
			String sealed = Common.encryptDecrypt("pass word", true);
			assertTrue(Common.isSealedSecret(sealed));
			assertFalse(sealed.equals(Common.encryptDecrypt("pass word", true)));
			assertEquals("pass word", Common.encryptDecrypt(sealed, false));
			assertEquals("pass word", Common.encryptDecrypt(des, false));
			String v3 = Common.sealSecretV3("hex", key);
			assertTrue(Common.isSealedSecret(v3));
			assertEquals("hex", Common.openSecret(v3, key));
			byte[] b = java.util.Base64.getDecoder().decode(sealed.substring(3));
			b[b.length - 1] ^= 1;
			String tampered = "v2." + java.util.Base64.getEncoder().encodeToString(b);
			assertThrows(Exception.class, () -> Common.encryptDecrypt(tampered, false));
			assertThrows(Exception.class, () -> Common.openSecret(sealed, new byte[32]));

			// a key kept for reading only: new secrets go the old way, sealed ones still open
			Common.setSecretKeyHex(Common.secretKeyHex(), false);
			assertFalse(Common.isSealedSecret(Common.encryptDecrypt("x", true)));
			assertEquals("pass word", Common.encryptDecrypt(sealed, false));

			// FIPS mode seals v3 even with a key kept for reading, and reads no DES
			String fips = Fips.judge(() -> Common.encryptDecrypt("x", true));
			assertTrue(fips.startsWith("v3."));
			assertEquals("x", Fips.judge(() -> Common.encryptDecrypt(fips, false)));
			assertThrows(Exception.class, () -> Fips.judge(() -> Common.encryptDecrypt(des, false)));

			Common.setSecretKey(null, false);
			assertThrows(Exception.class, () -> Common.encryptDecrypt(sealed, false));
			assertThrows(Exception.class, () -> Fips.judge(() -> Common.encryptDecrypt("x", true)));
		} finally {
			Common.setSecretKey(null, false);
		}
	}

	@Test
	public void totpCodes() throws Exception {
		// RFC 6238's SHA1 secret, at 59 s: 94287082
		String secret = Common.encodeBase32("12345678901234567890".getBytes(StandardCharsets.US_ASCII));
		assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", secret);
		assertTrue(Common.totp_checkCode(secret, 287082, 59000, 30));
		assertTrue(Common.totp_checkCode(secret, 94287082, 59000, 30));
		assertTrue(Common.totp_checkCode(secret, 287082, 59000 + 30000, 30));
		assertFalse(Common.totp_checkCode(secret, 287082, 59000 + 90000, 30));
		assertFalse(Common.totp_checkCode(secret, 287083, 59000, 30));
	}

	@Test
	public void inertValuesAndTextFunctions() throws Exception {
		Object old = Common.System2.get("qualalor_inert_variable_values");
		try {
			Common.System2.put("qualalor_inert_variable_values", "true");
			String v = Common.inertValue("{increment_start}1{increment_end} 5%");
			assertFalse(v.contains("{") || v.contains("%"));
			assertTrue(Common.hasInert(v));
			assertEquals("{increment_start}1{increment_end} 5%", Common.restoreInert(v));
			// a value put into a line is not run as a function
			String line = "n={increment_start}7{increment_end} v=" + v;
			String done = Common.textFunctions(line, "{", "}", false, true);
			assertEquals("n=8 v={increment_start}1{increment_end} 5%", Common.restoreInert(done));

			// the mode is held for a render while the setting changes
			Common.pinInertMode();
			Common.System2.put("qualalor_inert_variable_values", "false");
			assertTrue(Common.inertValuesEnabled());
			Common.unpinInertMode();
			assertFalse(Common.inertValuesEnabled());
			assertEquals("{a}", Common.inertValue("{a}"));
		} finally {
			Common.unpinInertMode();
			if (old == null)
				Common.System2.remove("qualalor_inert_variable_values");
			else
				Common.System2.put("qualalor_inert_variable_values", old);
		}
		assertEquals("008", Common.textFunctions("{increment_start}007{increment_end}", "{", "}", false));
		assertEquals("-1", Common.textFunctions("{decrement_start}0{decrement_end}", "{", "}", false));
		assertEquals("6", Common.textFunctions("{increment_start}{add_start}2,3{add_end}{increment_end}", "{", "}", false));
		// math runs only where the job's own template holds it
		assertEquals("{math_start}2*(3+4){math_end}", Common.textFunctions("{math_start}2*(3+4){math_end}", "{", "}", false));
		assertEquals("14 and 2.5", Common.textFunctions("%math_start%2*(3+4)%math_end% and %math_start%10/4%math_end%", "%", "%", true));
		assertThrows(Exception.class, () -> Common.textFunctions("{math_start}1/0{math_end}", "{", "}", true));
		assertEquals("x", Common.textFunctions("{decrypt_start}" + Common.encryptDecrypt("x", true) + "{decrypt_end}", "{", "}", true));
	}

	@Test
	public void deepCloneIsIndependent() {
		Properties inner = new Properties();
		inner.put("k", "v");
		Vector v = new Vector();
		v.addElement(inner);
		Properties p = new Properties();
		p.put("list", v);
		Properties copy = (Properties) Common.CLONE(p);
		((Properties) ((Vector) copy.get("list")).elementAt(0)).put("k", "changed");
		assertEquals("v", inner.getProperty("k"));
	}
}
