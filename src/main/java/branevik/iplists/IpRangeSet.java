package branevik.iplists;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One immutable set of IPv4 and IPv6 ranges, built once from a parsed
 * list: ranges are merged per family and contains is a binary search.
 * Addresses are parsed as literals only, zone IDs stripped.
 */
public final class IpRangeSet {

	// a dotted quad of exactly four parts 0-255, without leading zeros
	static final Pattern V4 = Pattern.compile("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}");

	// a v6 literal only: hex, colons, and dots for an embedded dotted
	// quad such as ::ffff:1.2.3.4, so no host name reaches the resolver
	static final Pattern V6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");

	/** the widest prefix a stored range may have, per family */
	public static final int WIDEST_V4 = 8;
	public static final int WIDEST_V6 = 16;

	static final BigInteger MAX_V4 = BigInteger.ONE.shiftLeft(24);
	static final BigInteger MAX_V6 = BigInteger.ONE.shiftLeft(112);

	/**
	 * One parsed entry as literal range, in the family's own numeric
	 * space. text is what went in, for the import report.
	 */
	public static final class Entry {
		public final int family;
		public final BigInteger start;
		public final BigInteger end;
		public final String text;

		Entry(int family, BigInteger start, BigInteger end, String text) {
			this.family = family;
			this.start = start;
			this.end = end;
			this.text = text;
		}

		/** whether the range holds more addresses than the widest prefix allows */
		public boolean tooWide() {
			// Inclusive size: start equal to end is one address.
			BigInteger size = end.subtract(start).add(BigInteger.ONE);
			return (size.compareTo(family == 4 ? MAX_V4 : MAX_V6) > 0);
		}

		public String key() {
			return family + ":" + start + ":" + end;
		}
	}

	// per family, merged: touching and overlapping inputs are the same
	// network, and binary search wants one range per gap
	final BigInteger[] s4, e4, s6, e6;
	public final int v4, v6;

	private IpRangeSet(BigInteger[][] four, BigInteger[][] six, int v4, int v6) {
		s4 = four[0];
		e4 = four[1];
		s6 = six[0];
		e6 = six[1];
		this.v4 = v4;
		this.v6 = v6;
	}

	public int entries() {
		return v4 + v6;
	}

	public int ranges() {
		return s4.length + s6.length;
	}

	/**
	 * Builds a set from parsed entries, v4 and v6 apart.
	 */
	public static IpRangeSet of(List<Entry> entries) {
		ArrayList<Entry> four = new ArrayList<Entry>();
		ArrayList<Entry> six = new ArrayList<Entry>();
		for (int x = 0; x < entries.size(); x++) {
			Entry e = entries.get(x);
			if (e.family == 4)
				four.add(e);
			else
				six.add(e);
		}
		// v4 and v6 count entries before merging; ranges() counts merged ranges.
		return new IpRangeSet(merge(four), merge(six), four.size(), six.size());
	}

	static BigInteger[][] merge(ArrayList<Entry> list) {
		Entry[] a = list.toArray(new Entry[0]);
		Arrays.sort(a, new Comparator<Entry>() {
			public int compare(Entry x, Entry y) {
				return x.start.compareTo(y.start);
			}
		});

		ArrayList<BigInteger> s = new ArrayList<BigInteger>();
		ArrayList<BigInteger> e = new ArrayList<BigInteger>();

		for (int x = 0; x < a.length; x++) {
			int last = s.size() - 1;
			// Merges when the start is at or below the last end plus one, so adjacent ranges join.
			// The end only grows, so starts stay increasing and ranges stay disjoint, which in()
			// relies on.
			if (last >= 0 && a[x].start.compareTo(e.get(last).add(BigInteger.ONE)) <= 0) {
				if (a[x].end.compareTo(e.get(last)) > 0)
					e.set(last, a[x].end);
			} else {
				s.add(a[x].start);
				e.add(a[x].end);
			}
		}

		return new BigInteger[][]{s.toArray(new BigInteger[0]), e.toArray(new BigInteger[0])};
	}

	/**
	 * Whether ip is inside the set, in its own family's space - a v4
	 * literal is not in v6 ranges. A literal that does not parse is in
	 * nothing.
	 */
	public boolean contains(String ip) {
		byte[] b = literal(ip);
		if (b == null)
			return false;
		BigInteger n = new BigInteger(1, b);
		// A v4-mapped v6 literal comes back as 4 bytes and is looked up in v4 space.
		return (b.length == 4 ? in(s4, e4, n) : in(s6, e6, n));
	}

	static boolean in(BigInteger[] s, BigInteger[] e, BigInteger n) {
		int lo = 0, hi = s.length - 1;
		while (lo <= hi) {
			// The unsigned shift keeps the midpoint from overflowing.
			int mid = (lo + hi) >>> 1;
			if (s[mid].compareTo(n) > 0)
				hi = mid - 1;
			else if (e[mid].compareTo(n) < 0)
				lo = mid + 1;
			else
				return true;
		}
		return false;
	}

	/**
	 * A literal address as 4 or 16 bytes, zone ID and brackets
	 * stripped, names and the rest refused with null.
	 */
	public static byte[] literal(String ip) {
		if (ip == null)
			return null;
		String s = ip.trim();
		if (s.startsWith("[") && s.endsWith("]"))
			s = s.substring(1, s.length() - 1);
		// Only a % after the first character cuts a zone. A leading % stays and fails the checks
		// below.
		if (s.indexOf('%') > 0)
			s = s.substring(0, s.indexOf('%'));
		if (s.equals(""))
			return null;

		if (s.indexOf(':') < 0) {
			if (!V4.matcher(s).matches())
				return null;
			String[] p = s.split("\\.");
			byte[] b = new byte[4];
			// The pattern guarantees four parts of 0-255. The byte cast wraps 200 to -56, but
			// BigInteger(1, b) reads the bytes as unsigned.
			for (int x = 0; x < 4; x++)
				b[x] = (byte) Integer.parseInt(p[x]);
			return b;
		}

		// literal validation before the resolver is called, so nothing
		// that is not an address can trigger a lookup
		if (!V6_CHARS.matcher(s).matches())
			return null;
		try {
			InetAddress a = InetAddress.getByName(s);
			// getByName returns an Inet4Address for a v4-mapped literal such as ::ffff:1.2.3.4.
			if (a instanceof Inet4Address)
				return a.getAddress();
			byte[] b = a.getAddress();
			return (b.length == 16 ? b : null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One entry as literal range, or null. Accepted forms: an address,
	 * CIDR or dashed range; a v4-mapped v6 address becomes v4 space.
	 */
	public static Entry parse(String text) {
		if (text == null)
			return null;
		String t = text.trim();
		// Anything shorter than 2 or longer than 100 characters is not an entry.
		if (t.length() < 2 || t.length() > 100)
			return null;

		try {
			int slash = t.indexOf('/');
			int dash = t.indexOf('-');

			// The slash is checked first, so text holding both / and - goes down the CIDR path.
			if (slash > 0) {
				byte[] b = literal(t.substring(0, slash));
				String bits = t.substring(slash + 1).trim();
				// Up to three digits only; the loop rejects the + sign that parseInt would accept.
				if (b == null || bits.equals("") || bits.length() > 3)
					return null;
				for (int x = 0; x < bits.length(); x++)
					if (!Character.isDigit(bits.charAt(x)))
						return null;
				int n = Integer.parseInt(bits);
				int width = b.length * 8;

				if (t.substring(0, slash).indexOf(':') >= 0 && b.length == 4) {
					// a v4-mapped prefix counts its bits over all 128;
					// under 96 it would reach past the v4 part
					if (n < 96)
						return null;
					n -= 96;
					width = 32;
				}
				if (n < 0 || n > width)
					return null;

				BigInteger mask = BigInteger.ONE.shiftLeft(width - n).subtract(BigInteger.ONE);
				BigInteger start = new BigInteger(1, b).andNot(mask);
				return new Entry(b.length == 4 ? 4 : 6, start, start.or(mask), t);
			}

			if (dash > 0) {
				byte[] a = literal(t.substring(0, dash));
				byte[] b = literal(t.substring(dash + 1));
				// Both ends must be the same family, and a reversed range is rejected.
				if (a == null || b == null || a.length != b.length)
					return null;
				BigInteger start = new BigInteger(1, a), end = new BigInteger(1, b);
				if (start.compareTo(end) > 0)
					return null;
				return new Entry(a.length == 4 ? 4 : 6, start, end, t);
			}

			byte[] b = literal(t);
			if (b == null)
				return null;
			BigInteger n = new BigInteger(1, b);
			return new Entry(b.length == 4 ? 4 : 6, n, n, t);
		} catch (Exception e) {
			return null;
		}
	}
}
