/*
 * Tests the FIPS restriction catalog parser. The shipped catalog is loaded and indexed by row id
 * to check the fields the FIPS check reads. Hand-built tab-separated text, headed by the COLUMNS
 * names, is then fed through parse to show which layouts are refused.
 */
package branevik.fips;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.fips.FipsException;
import com.branevik.utils.fips.FipsRestriction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class FipsCatalogTest {

	/**
	 * The header the parser expects: the column names tab-joined in COLUMNS order, ending in a
	 * newline.
	 */
	static final String HEAD = String.join("\t", FipsRestriction.COLUMNS) + "\n";

	/**
	 * parse takes a stream, so the text is handed over as its UTF-8 bytes.
	 */
	static List<FipsRestriction> parse(String text) throws Exception {
		return FipsCatalog.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The shipped catalog loads, and holds the settings and values that -FIPS_CHECK reads off its rows. */
	@Test
	public void shippedCatalogHoldsWhatTheCheckReads() throws Exception {
		Map<String, FipsRestriction> rows = new HashMap<String, FipsRestriction>();
		for (FipsRestriction r : FipsCatalog.load())
			rows.put(r.id, r);
		for (String id : new String[] { "port.plain", "port.tls.version", "vfs.plain", "pgp.cipher", "task.driver", "ldap.digest", "plugin.saml", "saml.keytransport.in", "snmp.auth", "snmp.priv", "as2.sign", "as2.encrypt", "as2.mic" })
			assertFalse(rows.get(id).values.equals(""), id);
		for (String id : new String[] { "vfs.sftp.custom", "pgp.cipher", "plugin.saml", "as2.sign", "as2.encrypt", "as2.mic" })
			assertFalse(rows.get(id).key.equals(""), id);
		assertTrue(rows.get("port.tls.version").values.contains("TLSv1.1"));
		assertTrue(FipsWiki.changes(FipsCatalog.load()).contains("### " + rows.get("port.http3").title));
	}

	@Test
	public void malformedCatalogIsRefused() throws Exception {
		// One well-formed row. Its fourth field, off, is the one the last case replaces with a
		// value the parser does not accept.
		String row = "a.b\tTitle\tports\toff\t\tWhy.\t\t\t\n";
		assertEquals(1, parse(HEAD + row).size());
		// The same columns in a different order are refused, so the header must match COLUMNS
		// exactly.
		assertThrows(FipsException.class, () -> parse(HEAD.replace("title\tarea", "area\ttitle") + row));
		// A leading byte order mark makes the header differ, and the parse is refused.
		assertThrows(FipsException.class, () -> parse("\uFEFF" + HEAD + row));
		// The same row twice, and so the same id twice, is refused.
		assertThrows(FipsException.class, () -> parse(HEAD + row + row));
		FipsException e = assertThrows(FipsException.class, () -> parse(HEAD + row + "c.d\tTitle\tports\tmaybe\t\tWhy.\t\t\t\n"));
		assertTrue(e.getMessage().contains("(3)") && e.getMessage().contains("maybe"), e.getMessage());
	}
}
