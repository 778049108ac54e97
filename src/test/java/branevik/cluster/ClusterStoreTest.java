package branevik.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ClusterStoreTest {

	static Member member(NodeIdentity n, String name) throws Exception {
		Member m = new Member();
		m.node_id = n.id;
		m.name = name;
		m.pin = n.pin;
		m.cert = n.certBase64();
		m.addresses = "10.0.0.1:9500, web1:9500";
		m.joined = 1700000000000L;
		m.joined_by = n.id + ":code";
		return m;
	}

	/** The member list comes back from cluster.XML as it was saved, with the same hash; of two views of one member
	 *  the removal wins over a later revision, and a member found by its next pin is the same one. */
	@Test
	public void membersSurviveTheFileAndMergeByTheirRules(@TempDir Path dir) throws Exception {
		NodeIdentity a = NodeIdentity.open(dir.resolve("a").toString() + "/", true);
		NodeIdentity b = NodeIdentity.open(dir.resolve("b").toString() + "/", true);
		Properties rec = ClusterStore.with(ClusterStore.create("east\nwing", member(a, "a")), member(b, "b"));
		ClusterStore s = new ClusterStore(dir.toString() + "/", ClusterStore.FILE);
		s.save(rec);
		ClusterStore t = new ClusterStore(dir.toString() + "/", ClusterStore.FILE);
		t.load();
		assertEquals("", t.problem());
		assertEquals(s.hash(), t.hash());
		assertEquals("east wing", t.get("name", ""));
		Member got = t.byId(b.id);
		assertEquals(member(b, "b").canonical(), got.canonical());
		assertEquals("10.0.0.1:9500", got.firstAddress());
		assertTrue(got.active() && got.server() && got.verified);
		assertEquals(NodeIdentity.fingerprint(b.pin), got.fingerprint());

		Member removed = got.copy();
		removed.state = "removed";
		removed.removed = System.currentTimeMillis();
		Member later = got.copy();
		later.rev = 9;
		later.next_pin = "ABCDEF0123456789";
		Properties merged = ClusterStore.merge(ClusterStore.with(rec, later), ClusterStore.with(rec, removed), a.id);
		assertFalse(ClusterStore.byId(merged, b.id).active());
		t.save(ClusterStore.with(rec, later));
		assertEquals(b.id, t.byPin("abcdef0123456789").node_id);
	}

	/** A member server not heard from in this view's first 30 s shows unknown, with no "down" problem listed for it. */
	@Test
	public void aServerNotHeardFromYetIsUnknownAndNotDown(@TempDir Path dir) throws Exception {
		NodeIdentity a = NodeIdentity.open(dir.resolve("a").toString() + "/", true);
		NodeIdentity b = NodeIdentity.open(dir.resolve("b").toString() + "/", true);
		ClusterStore s = new ClusterStore(dir.toString() + "/", ClusterStore.FILE);
		s.save(ClusterStore.with(ClusterStore.create("east", member(a, "a")), member(b, "b")));
		Map snap = new ClusterView().snapshot(s, a.id);
		for (Object n : (List) snap.get("nodes"))
			if (b.id.equals(((Map) n).get("id")))
				assertEquals("unknown", ((Map) n).get("state"));
		assertEquals("[]", String.valueOf(((List) snap.get("problems")).stream().filter(p -> "down".equals(((Map) p).get("code"))).toList()));
	}
}
