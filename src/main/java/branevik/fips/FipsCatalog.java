package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;
import com.branevik.utils.fips.FipsRestriction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The restriction catalog shipped inside CrushMFT.jar, tab-separated.
 *
 * Parsed and refused outright when malformed.
 */
public class FipsCatalog {

	public static final String RESOURCE = "/assets/fips/restrictions.tsv";

	/** Loads the catalog shipped inside the jar; a missing or broken table is fatal. */
	public static List<FipsRestriction> load() throws Exception {
		// The stream is closed in the finally block even when parse throws.
		InputStream in = FipsCatalog.class.getResourceAsStream(RESOURCE);
		if (in == null)
			throw new FipsException("FIPS mode can not start: its catalog " + RESOURCE + " is missing from CrushMFT.jar.");
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	/** Parses a tab-separated catalog: exact header, valid rows, unique ids. */
	public static List<FipsRestriction> parse(InputStream in) throws Exception {
		// The header must list the columns exactly, in order.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// The whole table is buffered so it can be read twice, once for the header and once by
		// readTsv.
		while ((n = in.read(b)) > 0)
			baos.write(b, 0, n);
		byte[] all = baos.toByteArray();
		// An exact UTF-8 comparison with no trimming, so a byte order mark, trailing space or
		// reordered column fails it.
		String header = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(all), StandardCharsets.UTF_8)).readLine();
		if (header == null || !header.equals(String.join("\t", FipsRestriction.COLUMNS)))
			throw new FipsException("FIPS mode can not start: the catalog " + RESOURCE + " does not start with the columns " + String.join(", ", FipsRestriction.COLUMNS) + ".");
		List<FipsRestriction> rows = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		int line = 1;
		for (Map<String, String> m : Fips.readTsv(new ByteArrayInputStream(all))) {
			line++;
			FipsRestriction r = new FipsRestriction(m);
			String problem = r.problem();
			if (problem != null)
				throw new FipsException("FIPS mode can not start: the catalog " + RESOURCE + " has a bad row (" + line + "): " + problem + ".");
			// The first row with an id is kept; a second with the same id is fatal. A table with
			// only a header yields an empty list.
			if (!ids.add(r.id))
				throw new FipsException("FIPS mode can not start: the catalog " + RESOURCE + " has the id " + r.id + " twice.");
			rows.add(r);
		}
		return rows;
	}
}
