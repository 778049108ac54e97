/*
 * Builds an IpRangeSet from three parsed entries and checks its counts and its lookups for IPv4
 * and IPv6.
 */
package branevik.iplists;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class IpRangeSetTest {

	@Test
	public void rangesMergeAndMatchPerFamily() {
		ArrayList<IpRangeSet.Entry> list = new ArrayList<IpRangeSet.Entry>();
		list.add(IpRangeSet.parse("10.0.0.0/24"));
		// This /25 is the upper half of the /24 above. The three entries therefore give two
		// ranges: the merged IPv4 pair and the IPv6 /64.
		list.add(IpRangeSet.parse("10.0.0.128/25"));
		list.add(IpRangeSet.parse("2001:db8::/64"));
		IpRangeSet set = IpRangeSet.of(list);
		assertEquals(3, set.entries());
		assertEquals(2, set.ranges());
		assertTrue(set.contains("10.0.0.200"));
		assertFalse(set.contains("10.0.1.1"));
		assertTrue(set.contains("2001:db8::5"));
		// 2001:db9:: differs in the second group, so it falls outside the /64.
		assertFalse(set.contains("2001:db9::5"));
	}
}
