package com.branevik.utils.fips;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of the FIPS catalog (/assets/fips/restrictions.tsv): what FIPS mode turns off, limits, sets or wants known, and why. The
 * same row is the reason a refusal gives, a line of -FIPS_CHECK's report and a heading of the wiki page.
 */
public class FipsRestriction {

	/** The catalog's columns, in the order of its header line. */
	public static final String[] COLUMNS = { "id", "title", "area", "effect", "forced_to", "reason", "instead", "key", "values" };

	/** off, forced, limited or notice. */
	static final String[] EFFECTS = { "off", "forced", "limited", "notice" };

	public final String id;
	public final String title;
	public final String area;
	public final String effect;
	public final String forced_to;
	public final String reason;
	public final String instead;
	/** The setting or field the row is about: one name, or a comma list of names. */
	public final String key;
	/** The values of key the row is about, a comma list. */
	public final String values;

	/** What this server met of the row since its start, for the admin page (at most 20 lines). */
	final List<String> in_force = new ArrayList<String>();
	long in_force_count = 0;

	/** A missing column reads as an empty one. */
	public FipsRestriction(Map<String, String> m) {
		id = get(m, "id");
		title = get(m, "title");
		area = get(m, "area");
		effect = get(m, "effect");
		forced_to = get(m, "forced_to");
		reason = get(m, "reason");
		instead = get(m, "instead");
		key = get(m, "key");
		values = get(m, "values");
	}

	static String get(Map<String, String> m, String k) {
		String v = m.get(k);
		return v == null ? "" : v.trim();
	}

	/** What is wrong with this row, or null when it is one FIPS mode can refuse with. */
	public String problem() {
		if (!id.matches("[a-z0-9_]+(\\.[a-z0-9_]+)+"))
			return "the id '" + id + "' is not a dotted lower-case name";
		if (title.equals(""))
			return id + " has no title";
		if (area.equals(""))
			return id + " has no area";
		boolean known = false;
		for (String e : EFFECTS)
			if (e.equals(effect))
				known = true;
		if (!known)
			return id + " has the effect '" + effect + "', not one of off, forced, limited, notice";
		if (reason.equals(""))
			return id + " gives no reason";
		return null;
	}

	/** Notes that the row is in force here; the first 20 details are kept. */
	synchronized void met(String detail) {
		in_force_count++;
		if (detail != null && in_force.size() < 20 && !in_force.contains(detail))
			in_force.add(detail);
	}

	/** The columns by name, and what this server met of the row. */
	public synchronized Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.put("title", title);
		m.put("area", area);
		m.put("effect", effect);
		m.put("forced_to", forced_to);
		m.put("reason", reason);
		m.put("instead", instead);
		m.put("key", key);
		m.put("values", values);
		m.put("in_force_count", in_force_count);
		m.put("in_force", new ArrayList<String>(in_force));
		return m;
	}
}
