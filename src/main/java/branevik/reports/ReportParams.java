/*
 * Turns a report's parameter specs into typed values for one run, then builds a runnable query
 * from a query definition using those values. resolve() walks the "params" list of the report JSON
 * and fills a Resolved, using range() for timeranges and users() for user lists. apply() must run
 * after that: it copies a query definition and passes its range, filters and other values through
 * ref(), refersToEmpty(), filter(), fill() and relative(), all reading the same Resolved.
 * describe() uses the same Resolved to build a text summary of the chosen values.
 */
package branevik.reports;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
   Report parameter definitions, resolved into query values, with the
   substitution, filter pruning and preset date ranges. The spec has a
   light template language:
     * ${id} is replaced by the resolved value of a param
     * a filter with a "when" expression is kept only if the expression
       holds
     * users values are expanded into "in" and "not_in" filters
     * date ranges are turned into from/to epoch millis
 */
public class ReportParams {
	/** Date formats accepted, in order. */
	static final String[] DATE_FORMATS = { "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm", "MM/dd/yy",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd" };
	/**
	 * Type names that resolve() switches on; "text", "folder", "job" and any unknown type go to
	 * its default branch, which stores the text with a 4000 character cap.
	 */
	public static final String[] TYPES = new String[] { "timerange", "users", "text", "choice", "number", "bool",
			"folder", "job" };
	/**
	 * Every name here has a case in range(), which matches it after lower-casing and turning
	 * spaces into underscores.
	 */
	public static final String[] PRESETS = new String[] { "last_hour", "last_24_hours", "today", "yesterday",
			"last_7_days", "this_week", "last_week", "last_30_days", "this_month", "last_month", "last_90_days",
			"this_quarter", "last_quarter", "this_year", "last_year", "last_365_days", "all" };

	/** A date or number to epoch millis, default time zone. */
	public static long parseLooseDate(String s)  {
		return parseDate(s, TimeZone.getDefault());
	}

	/**
	 * Tries an epoch number, then an ISO instant, then each DATE_FORMATS pattern in tz, and
	 * returns the first that parses; 0 means null, blank or unparseable input, so callers must
	 * treat 0 as failure.
	 */
	public static long parseDate(String s, TimeZone tz)  {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.isEmpty())
			return 0;
		try  {
			long n = Long.parseLong(s);
			// A plain number counts as epoch millis only above this threshold; a smaller number
			// returns 0 at once and is not tried against the date patterns.
			return n > 100000000000L ? n : 0;
		}  catch (NumberFormatException ignored)  {
		}
		try  {
			return Instant.parse(s).toEpochMilli();
		}  catch (Exception ignored)  {
		}
		// Longer patterns come first because parse(String) may stop before the end of the text, so
		// "MM/dd/yy" would accept a date with a time and drop the time; non-lenient mode rejects
		// fields out of range, such as month 13.
		for (String f : DATE_FORMATS)
			try  {
				SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.US);
				fmt.setLenient(false);
				fmt.setTimeZone(tz);
				return fmt.parse(s).getTime();
			}  catch (Exception ignored)  {
			}
		return 0;
	}

	/**
	 * Epoch millis bounds of a time range; label is the text that describe() shows.
	 */
	public static class Range {
		public long from, to;
		public String label = "";
		Range(long f, long t, String l)  {
			from = f;
			to = t;
			label = l;
		}
	}

	/**
	 * Both sets keep insertion order and drop duplicates; filter() turns include into an "in"
	 * filter and exclude into a "not_in" filter.
	 */
	public static class Users {
		public final Set<String> include = new LinkedHashSet<>();
		public final Set<String> exclude = new LinkedHashSet<>();
		public boolean isEmpty()  {
			return include.isEmpty() && exclude.isEmpty();
		}
		@Override
		public String toString()  {
			// Example: include {a, b} and exclude {c} give "a, b, not c"; both sets empty give
			// "all users".
			StringBuilder sb = new StringBuilder();
			for (String u : include)
				sb.append(sb.length() > 0 ? ", " : "").append(u);
			for (String u : exclude)
				sb.append(sb.length() > 0 ? ", " : "").append("not ").append(u);
			return sb.length() == 0 ? "all users" : sb.toString();
		}
	}

	/** Parameter values resolved for one report run. */
	public static class Resolved {
		/**
		 * A Range for a timerange, a Users for a users param, a String for other types; an empty
		 * param holds "" or an empty Users.
		 */
		public final Map<String, Object> values = new LinkedHashMap<>();
		/**
		 * The trimmed request value, or the default when the request had none, recorded before
		 * type handling.
		 */
		public final Map<String, String> given = new LinkedHashMap<>();
		/**
		 * Ids with no value; filters and range refs that name them are dropped in apply().
		 */
		public final Set<String> empty = new LinkedHashSet<>();
		public String tz = "UTC";
		public long now;
		/** The first timerange value, or null. */
		public Range range()  {
			for (Object v : values.values())
				if (v instanceof Range)
					return (Range) v;
			return null;
		}
		public String describe(JSONObject q)  {
			return describe(q, false);
		}
		public String describe(JSONObject q, boolean skipRanges)  {
			StringBuilder sb = new StringBuilder();
			for (Object o : list(q.get("params")))  {
				if (!(o instanceof Map))
					continue;
				Map p = (Map) o;
				String id = str(p.get("id"));
				Object v = values.get(id);
				// Skips missing and empty values, and ranges too when skipRanges is set; output
				// looks like "Period: the last 7 days; Users: a, not b".
				if (v == null || empty.contains(id) || skipRanges && v instanceof Range)
					continue;
				String label = p.get("label") == null ? id : str(p.get("label"));
				String desc = v instanceof Range ? ((Range) v).label : v.toString();
				sb.append(sb.length() > 0 ? "; " : "").append(label).append(": ").append(desc);
			}
			return sb.toString();
		}
	}

	/**
	 * Maps null to "", so missing keys compare as empty instead of throwing.
	 */
	static String str(Object o)  {
		return o == null ? "" : o.toString();
	}

	/**
	 * A non-list, null included, becomes an empty list, so loops over a missing key run zero
	 * times.
	 */
	static List<?> list(Object o)  {
		return o instanceof List ? (List) o : new ArrayList<>();
	}

	/**
	 * Throws on an unknown zone, a missing required value, a bad number, a value not in the
	 * choices, text over 4000 characters, or a time range that range() rejects.
	 */
	public static Resolved resolve(JSONObject q, Map<String, String> req, String tz, long now) throws Exception  {
		Resolved out = new Resolved();
		out.tz = tz == null || tz.isEmpty() ? "UTC" : tz;
		try  {
			// Checks the zone once, before any param, so a bad zone gives one clear message.
			ZoneId.of(out.tz);
		} catch (Exception e)  {
			throw new Exception("unknown time zone: " + out.tz);
		}
		out.now = now;
		for (Object o : list(q.get("params")))  {
			if (!(o instanceof Map))
				continue;
			Map p = (Map) o;
			String id = str(p.get("id"));
			String type = str(p.get("type"));
			boolean optional = "true".equals(str(p.get("optional")));
			String raw = req == null ? null : req.get(id);
			// A blank request value counts as absent, so the default applies; with neither, v is
			// "".
			String v = raw == null || raw.trim().isEmpty() ? p.get("default") == null ? "" : str(p.get("default"))
					: raw;
			v = v.trim();
			out.given.put(id, v);
			String label = p.get("label") == null ? id : str(p.get("label"));
			if (v.isEmpty())  {
				// users and bool params may be empty even when not optional.
				if (!optional && !type.equals("users") && !type.equals("bool"))
					throw new Exception(label + " is needed");
				out.empty.add(id);
				// An empty users param still holds a Users, so ref() in filter() finds the right
				// type.
				out.values.put(id, type.equals("users") ? new Users() : "");
				continue;
			}
			switch (type)  {
			case "timerange":
				out.values.put(id, range(v, out.tz, now));
				break;
			case "users":
				Users users = users(v);
				out.values.put(id, users);
				// users() gives an empty result for input like "*" or "!", and the param is then
				// marked empty so its filters are dropped.
				if (users.isEmpty())
					out.empty.add(id);
				break;
			case "number":
				try  {
					Double.parseDouble(v);
				} catch (NumberFormatException e)  {
					throw new Exception(label + " is not a number: " + v);
				}
				out.values.put(id, v);
				break;
			case "bool":
				// "TRUE", "1" and "yes" become "true"; anything else, such as "no" or "2", becomes
				// "false".
				out.values.put(id, v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") ? "true"
						: "false");
				break;
			case "choice":
				// With no "choices" key any value passes; choices may be plain strings or maps
				// with a "value" key, and a non-list "choices" rejects every value.
				boolean found = p.get("choices") == null;
				for (Object c : list(p.get("choices")))
					if ((c instanceof Map ? str(((Map) c).get("value")) : str(c)).equals(v))
						found = true;
				if (!found)
					throw new Exception(label + ": " + v + " is not one of the choices");
				out.values.put(id, v);
				break;
			default:
				if (v.length() > 4000)
					throw new Exception(label + " is too long");
				out.values.put(id, v);
				break;
			}
		}
		return out;
	}

	/**
	 * atStartOfDay in the zone gives the earliest valid time on that date, which need not be
	 * midnight on a daylight-saving change day.
	 */
	static ZonedDateTime startOfDay(ZonedDateTime zdt)  {
		return zdt.toLocalDate().atStartOfDay(zdt.getZone());
	}

	/** A preset name like last_7_days or "last 7 days", a "last N units" text or a from..to range, to epoch millis. Open ends run to now plus a second. */
	public static Range range(String raw, String tz, long now) throws Exception  {
		ZoneId zones = ZoneId.of(tz);
		ZonedDateTime nows = Instant.ofEpochMilli(now).atZone(zones);
		// Open ranges end a second past now, so an event stamped exactly now still falls before
		// to.
		long to = now + 1000;
		// "Last 7 Days" and "last_7_days" both become the key "last_7_days".
		String k = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		ZonedDateTime day = startOfDay(nows);
		switch (k)  {
		case "last_hour":
			return new Range(now - 3600000L, to, "the last hour");
		case "last_24_hours":
			return new Range(now - 86400000L, to, "the last 24 hours");
		case "today":
			return new Range(day.toInstant().toEpochMilli(), to, "today");
		case "yesterday":
			// Yesterday ends at the start of today, not at now.
			return new Range(day.minusDays(1).toInstant().toEpochMilli(), day.toInstant().toEpochMilli(), "yesterday");
		case "last_7_days":
			return new Range(now - 7 * 86400000L, to, "the last 7 days");
		case "this_week":
			// Weeks start on Monday, and previousOrSame keeps today when today is a Monday.
			return new Range(day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toInstant().toEpochMilli(),
					to, "this week");
		case "last_week":
			ZonedDateTime week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			return new Range(week.minusWeeks(1).toInstant().toEpochMilli(), week.toInstant().toEpochMilli(),
					"last week");
		case "last_30_days":
			return new Range(now - 30 * 86400000L, to, "the last 30 days");
		case "last_90_days":
			return new Range(now - 90 * 86400000L, to, "the last 90 days");
		case "last_365_days":
			return new Range(now - 365 * 86400000L, to, "the last 365 days");
		case "this_month":
			return new Range(day.withDayOfMonth(1).toInstant().toEpochMilli(), to, "this month");
		case "last_month":
			ZonedDateTime month = day.withDayOfMonth(1);
			return new Range(month.minusMonths(1).toInstant().toEpochMilli(), month.toInstant().toEpochMilli(),
					month.minusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)));
		case "this_quarter":
			// First month of the current quarter: month 8 gives (8-1)/3*3+1 = 7, July.
			ZonedDateTime quarter = day.withDayOfMonth(1).withMonth((nows.getMonthValue() - 1) / 3 * 3 + 1);
			return new Range(quarter.toInstant().toEpochMilli(), to, "this quarter");
		case "last_quarter":
			// Last quarter ends where this quarter starts; in month 2 this quarter starts in
			// January, so last quarter starts in October of the year before.
			ZonedDateTime last = day.withDayOfMonth(1).withMonth((nows.getMonthValue() - 1) / 3 * 3 + 1);
			return new Range(last.minusMonths(3).toInstant().toEpochMilli(), last.toInstant().toEpochMilli(),
					"last quarter");
		case "this_year":
			return new Range(day.withDayOfYear(1).toInstant().toEpochMilli(), to, "this year");
		case "last_year":
			ZonedDateTime year = day.withDayOfYear(1);
			return new Range(year.minusYears(1).toInstant().toEpochMilli(), year.toInstant().toEpochMilli(),
					Integer.toString(year.getYear() - 1));
		case "all":
			return new Range(0, to, "all time");
		}
		// Free form "last [N] unit": "last day" gives n=1, "last 3 weeks" goes back 3*7 days, a
		// non-integer N throws NumberFormatException, and months use calendar months in the zone
		// instead of a fixed day count.
		String arb = raw.trim().toLowerCase(Locale.ROOT);
		if (arb.startsWith("last "))  {
			String[] w = arb.split("\\s+");
			int n = 1;
			String u = w[w.length - 1];
			if (w.length == 3)
				n = Integer.parseInt(w[1]);
			if (u.startsWith("hour"))
				return new Range(now - n * 3600000L, to, "the last " + (n == 1 ? "hour" : n + " hours"));
			if (u.startsWith("day"))
				return new Range(now - n * 86400000L, to, "the last " + (n == 1 ? "day" : n + " days"));
			if (u.startsWith("week"))
				return new Range(now - n * 7 * 86400000L, to, "the last " + n + " weeks");
			if (u.startsWith("month"))
				return new Range(nows.minusMonths(n).toInstant().toEpochMilli(), to, "the last " + n + " months");
		}
		// A "from..to" range: an empty start means 0 and an empty end means the open end; both
		// sides are read in the report's zone.
		int dd = raw.indexOf("..");
		if (dd >= 0)  {
			TimeZone tzobj = TimeZone.getTimeZone(zones);
			String sv = raw.substring(0, dd).trim();
			String ev = raw.substring(dd + 2).trim();
			long f = sv.isEmpty() ? 0 : parseDate(sv, tzobj);
			long t = ev.isEmpty() ? to : parseDate(ev, tzobj);
			// parseDate returns 0 on failure, so 0 with non-empty text means the text did not
			// parse.
			if (f == 0 && !sv.isEmpty())
				throw new Exception("not a date: " + sv);
			if (t == 0)
				throw new Exception("not a date: " + ev);
			// a date without a time includes that whole day
			if (ev.length() <= 10 && ev.indexOf(':') < 0 && !ev.isEmpty() && t < Long.MAX_VALUE / 2
					&& !ev.matches("\\d{12,}"))
				t = LocalDate.ofInstant(Instant.ofEpochMilli(t), zones).plusDays(1).atStartOfDay(zones).toInstant()
						.toEpochMilli();
			// Checked after the end is widened to a whole day, so "d..d" with the same date gives
			// one full day.
			if (t <= f)
				throw new Exception("the range ends before it starts");
			// Label shows both ends to the minute in the report's zone.
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
			return new Range(f, t, Instant.ofEpochMilli(f).atZone(zones).format(fmt) + " to "
					+ Instant.ofEpochMilli(t).atZone(zones).format(fmt));
		}
		throw new Exception("unknown time range: " + raw);
	}

	/** Parses a list of user names, ...group entries and !excludes. */
	public static Users users(String raw)  {
		Users u = new Users();
		Map<String, Vector> groups = null;
		// Entries split on commas and newlines: "a, !b, ...ops" includes a and the members of
		// group ops and excludes b; "*" and a bare "!" are skipped.
		for (String part : raw.split("[,\\n\\r]+"))  {
			String x = part.trim();
			if (x.isEmpty())
				continue;
			boolean ex = x.startsWith("!");
			if (ex)
				x = x.substring(1).trim();
			if (x.equals("*") || x.isEmpty())
				continue;
			if (x.startsWith("..."))  {
				// Groups load at most once per call, and only when a group entry appears.
				if (groups == null)
					groups = allGroups();
				// allGroups() stores names lower-cased, so group lookup ignores case.
				Vector members = groups.get(x.substring(3).toLowerCase(Locale.ROOT));
				// An unknown included group adds a placeholder starting with a NUL character, so
				// include stays non-empty and filter() still emits an "in" filter; an unknown
				// excluded group is ignored.
				if (members != null)  {
					for (Object m : members)
						(ex ? u.exclude : u.include).add(String.valueOf(m));
				}  else
					if (!ex)
						u.include.add("\0no members of " + x);
			}  else
				(ex ? u.exclude : u.include).add(x);
		}
		return u;
	}

	/** All configured groups, name key, lower case, member user list. */
	static Map<String, Vector> allGroups()  {
		// Merges every group set named in the "server_groups" setting; the same group name in
		// several sets has its members appended to one Vector, duplicates kept.
		Map<String, Vector> all = new LinkedHashMap<>();
		// On any Throwable the groups collected so far are returned.
		try  {
			Vector sets = (Vector) ServerStatus.server_settings.get("server_groups");
			for (int i = 0; sets != null && i < sets.size(); i++)  {
				Properties g = UserTools.getGroups(String.valueOf(sets.elementAt(i)));
				if (g == null)
					continue;
				for (Enumeration<?> e = g.keys(); e.hasMoreElements();)  {
					String n = String.valueOf(e.nextElement());
					Object v = g.get(n);
					if (!(v instanceof Vector))
						continue;
					Vector merged = all.computeIfAbsent(n.toLowerCase(Locale.ROOT), k -> new Vector());
					merged.addAll((Vector) v);
				}
			}
		} catch (Throwable ignored)  {
		}
		return all;
	}
	/**
      Fills a query definition with resolved parameter values: the range becomes from/to millis, filters are
      pruned and filled, the limit is made a number and the time zone is added if missing.
	 */
	public static JSONObject apply(Map<?, ?> qdef, Resolved res) throws Exception  {
		// Keys are copied in definition order; "range", "filters" and "limit" get special handling
		// and every other value is filled.
		JSONObject q = new JSONObject();
		for (Map.Entry<?, ?> e : qdef.entrySet())  {
			String k = str(e.getKey());
			Object v = e.getValue();
			if (k.equals("range"))  {
				// "${period}" that names a timerange gives its Range directly; other text, such as
				// "last_7_days" or text with refs, is filled and parsed, and a ref to an empty
				// param leaves out from and to.
				Object r = ref(v, res);
				Range rng = r instanceof Range ? (Range) r : null;
				if (rng == null && !str(v).isEmpty() && !refersToEmpty(v, res))
					rng = range(str(fill(v, res)), res.tz, res.now);
				if (rng != null)  {
					q.put("from", rng.from);
					q.put("to", rng.to);
				}
				continue;
			}
			if (k.equals("filters"))  {
				JSONArray fs = new JSONArray();
				// Each filter adds zero, one or two entries to the list.
				for (Object f : list(v))
					if (f instanceof Map)
						filter((Map) f, res, fs);
				q.put("filters", fs);
				continue;
			}
			if (k.equals("limit"))  {
				Object limit = fill(v, res);
				try  {
					// Parsing as double accepts "10.0" or "1e2" and truncates to a long; blank or
					// non-numeric text throws.
					q.put("limit", (long) Double.parseDouble(str(limit)));
				} catch (NumberFormatException ex)  {
					throw new Exception("the limit is not a number: " + limit);
				}
				continue;
			}
			q.put(k, fill(v, res));
		}
		// The report zone is added only when the definition has no "tz" of its own.
		if (q.get("tz") == null)
			q.put("tz", res.tz);
		return q;
	}

	/** A whole value ref returned as is for a timerange or users param. */
	static Object ref(Object v, Resolved res)  {
		String s = str(v);
		// Only a value that is exactly one "${id}" matches; "${a}${b}" and "${r.from}" give null,
		// the second because "r.from" is not a key.
		if (s.startsWith("${") && s.endsWith("}") && s.indexOf("${", 2) < 0)  {
			String id = s.substring(2, s.length() - 1);
			if (res.values.containsKey(id))
				return res.values.get(id);
		}
		return null;
	}

	/** True if the value refers to a param that was left empty. */
	static boolean refersToEmpty(Object v, Resolved res)  {
		String s = str(v);
		int end;
		// Checks the full text inside each "${...}" against the empty ids: "${a}-${b}" is true if
		// a or b is empty; an unclosed "${" ends the scan.
		for (int at = s.indexOf("${"); at >= 0; at = s.indexOf("${", end))  {
			end = s.indexOf('}', at);
			if (end < 0)
				break;
			if (res.empty.contains(s.substring(at + 2, end)))
				return true;
		}
		return false;
	}

	/** Adds the filled filter to out, unless it refers to an empty param or its "when" does not hold; users filters become in and not_in filters. */
	static void filter(Map<?, ?> f, Resolved res, JSONArray out) throws Exception  {
		String op = str(f.get("op"));
		String col = str(f.get("col"));
		// A filter whose value or any item of its values names an empty param is dropped, so
		// leaving an optional param blank removes its filter.
		if (refersToEmpty(f.get("value"), res))
			return;
		for (Object iv : list(f.get("values")))
			if (refersToEmpty(iv, res))
				return;
		// Users filters skip the "when" check and add nothing when both sets are empty.
		if (op.equals("users"))  {
			Object u = ref(f.get("value"), res);
			Users users = u instanceof Users ? (Users) u : users(str(fill(f.get("value"), res)));
			if (!users.include.isEmpty())  {
				JSONObject inj = new JSONObject();
				inj.put("col", col);
				inj.put("op", "in");
				JSONArray vv = new JSONArray();
				vv.addAll(users.include);
				inj.put("values", vv);
				out.add(inj);
			}
			if (!users.exclude.isEmpty())  {
				JSONObject exj = new JSONObject();
				exj.put("col", col);
				exj.put("op", "not_in");
				JSONArray vv = new JSONArray();
				vv.addAll(users.exclude);
				exj.put("values", vv);
				out.add(exj);
			}
			return;
		}
		// The filled "when" must be exactly "true"; a leading "!" inverts it, so "!${flag}" keeps
		// the filter unless flag is "true".
		if (f.get("when") != null)  {
			String when = str(fill(f.get("when"), res));
			boolean keep = when.equals("true");
			if (str(f.get("when")).startsWith("!"))
				keep = !str(fill(str(f.get("when")).substring(1), res)).equals("true");
			if (!keep)
				return;
		}
		JSONObject o = new JSONObject();
		for (Map.Entry<?, ?> e : f.entrySet())  {
			if (str(e.getKey()).equals("when"))
				continue;
			Object v = fill(e.getValue(), res);
			// After filling, every string field and string list item goes through relative(), so
			// "@now-7d" works in any field.
			if (v instanceof String)
				v = relative((String) v, res.now);
			else
				if (v instanceof List)  {
					JSONArray a = new JSONArray();
					for (Object x : (List) v)
						a.add(x instanceof String ? relative((String) x, res.now) : x);
					v = a;
				}
			o.put(str(e.getKey()), v);
		}
		// a comma separated value for in or not_in becomes a values list
		if ((op.equals("in") || op.equals("not_in")) && o.get("value") instanceof String
				&& ((String) o.get("value")).indexOf(',') >= 0)  {
			// "a, ,b" becomes ["a", "b"], and the "value" key is replaced by "values".
			JSONArray a = new JSONArray();
			for (String x : ((String) o.remove("value")).split(","))
				if (!x.trim().isEmpty())
					a.add(x.trim());
			o.put("values", a);
		}
		out.add(o);
	}

	/** An "@now" or "@now-7d" style value to epoch millis; other values are returned as is. */
	static String relative(String v, long now)  {
		// "@now" gives now; "@now-7d" gives now - 7*86400000; unparseable text such as "@now-x" is
		// returned unchanged.
		if (!v.startsWith("@now"))
			return v;
		String rest = v.substring(4).trim();
		if (rest.isEmpty())
			return Long.toString(now);
		try  {
			char unit = rest.charAt(rest.length() - 1);
			double n = Double.parseDouble(rest.substring(0, rest.length() - 1).trim());
			// Suffixes d, h, m and w are days, hours, minutes and weeks; any other final letter
			// counts as seconds, so "@now-30s" is now - 30000.
			long mult = unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : unit == 'm' ? 60000L : unit == 'w' ? 7 * 86400000L
					: 1000L;
			return Long.toString(now + (long) (n * mult));
		} catch (Exception e)  {
			return v;
		}
	}

	/** A copy of the object tree with ${id} replaced by values; ${id.from} and ${id.to} give the ends of a timerange. */
	static Object fill(Object v, Resolved res)  {
		// Refs to unknown ids are replaced by nothing, and an unclosed "${" is copied as is; maps
		// and lists are rebuilt as JSONObject and JSONArray, and other values are returned
		// unchanged.
		if (v instanceof String)  {
			String s = (String) v;
			if (s.indexOf("${") < 0)
				return s;
			StringBuilder sb = new StringBuilder();
			int at = 0;
			while (at < s.length())  {
				int st = s.indexOf("${", at);
				int end = st < 0 ? -1 : s.indexOf('}', st);
				if (st < 0 || end < 0)  {
					sb.append(s, at, s.length());
					break;
				}
				sb.append(s, at, st);
				String key = s.substring(st + 2, end);
				String field = "";
				// Splits at the first dot only: "${r.from}" gives key r and field from; a field on
				// a value that is not a Range is ignored.
				if (key.indexOf('.') > 0)  {
					field = key.substring(key.indexOf('.') + 1);
					key = key.substring(0, key.indexOf('.'));
				}
				Object val = res.values.get(key);
				if (val instanceof Range && field.equals("from"))
					sb.append(((Range) val).from);
				else if (val instanceof Range && field.equals("to"))
					sb.append(((Range) val).to);
				else if (val instanceof Range)
					sb.append(((Range) val).from).append("..").append(((Range) val).to);
				else
					if (val != null)
						sb.append(val);
				// Scanning resumes after the closing brace, so filled values are never scanned
				// again for refs.
				at = end + 1;
			}
			return sb.toString();
		}
		if (v instanceof Map)  {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				o.put(str(e.getKey()), fill(e.getValue(), res));
			return o;
		}
		if (v instanceof List)  {
			JSONArray a = new JSONArray();
			Iterator<?> it = ((List<?>) v).iterator();
			while (it.hasNext())
				a.add(fill(it.next(), res));
			return a;
		}
		return v;
	}
}
