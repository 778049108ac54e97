package com.branevik.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The date and URL variables of a template line. Date variables are SimpleDateFormat patterns
 * between the markers ({yyyy}{MM}{dd}, %HH%...), written with the date given to setDate. URL
 * variables are taken from the item's url: {path}, {parent_path}, {name}, {host} and {port}.
 * With inert set, the values put in are marked inert (see Common.inertValue).
 */
public class Variables {
	public boolean use_safe_url = false;
	public boolean inert = false;
	Date d = new Date();

	// Longer patterns first, so {yyyy} is not taken for {yy} twice.
	static final String[] date_patterns = { "yyyy", "yy", "MMMM", "MMM", "MM", "M", "dd", "d", "HH", "H", "hh", "h", "mm", "m", "ss", "s", "SSS", "a", "EEEE", "EEE", "E", "D", "w", "u", "z", "Z", "X" };

	public static String uid() {
		return Long.toString(System.currentTimeMillis(), 36) + Common.makeBoundary(6);
	}

	public void setDate(Date d) {
		this.d = d;
	}

	String value(String s) {
		return inert ? Common.inertValue(s) : s;
	}

	public String replace_vars_line_date(String the_line, Properties item, String r1, String r2) {
		if (the_line == null || the_line.indexOf(r1) < 0)
			return the_line;
		for (int x = 0; x < date_patterns.length; x++) {
			String tag = r1 + date_patterns[x] + r2;
			if (the_line.indexOf(tag) >= 0)
				the_line = Common.replace_str(the_line, tag, value(new SimpleDateFormat(date_patterns[x], Locale.US).format(d)));
		}
		return the_line;
	}

	public String replace_vars_line_url(String the_line, Properties item, String r1, String r2) {
		if (the_line == null || item == null || the_line.indexOf(r1) < 0 || item.getProperty("url", "").equals(""))
			return the_line;
		VRL vrl = new VRL(item.getProperty("url"));
		String path = vrl.getPath();
		the_line = Common.replace_str(the_line, r1 + "path" + r2, value(path));
		the_line = Common.replace_str(the_line, r1 + "parent_path" + r2, value(Common.all_but_last(path)));
		the_line = Common.replace_str(the_line, r1 + "name" + r2, value(Common.last(path)));
		the_line = Common.replace_str(the_line, r1 + "host" + r2, value(vrl.getHost()));
		the_line = Common.replace_str(the_line, r1 + "port" + r2, value("" + vrl.getPort()));
		return the_line;
	}
}
