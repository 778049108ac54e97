package branevik.cluster;

import static com.branevik.job.link.Values.b;
import static com.branevik.job.link.Values.list;
import static com.branevik.job.link.Values.map;
import static com.branevik.job.link.Values.n;
import static com.branevik.job.link.Values.of;
import static com.branevik.job.link.Values.s;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/** Everything a server knows about the whole cluster, rebuilt on demand for
    the page. Every number comes from a status record heard of a moment ago,
    either measured here, polled from a neighbour or carried by the gossip.

    "Known" is age -- the time since the newest copy of a record was received
    by any route. Each link is listed with the server that reported it,
    because two servers can disagree about one link for a moment. */
public class ClusterView {
	/**
	 * STALE_MS < DOWN_MS < PASS_ON_MS: a status goes stale at 15 s, a silent server counts as down
	 * at 30 s, and the gossip stops carrying it at 60 s.
	 */
	public static final long PASS_ON_MS=60000L;
	public static final long STALE_MS=15000L;
	public static final long DOWN_MS=30000L;
	/** Two nodes' clocks are compared through the gossip: this much apart is
	    worth a warning. */
	static final long CLOCK_MS=30000L;
	/** How long a node may carry another member list than us before it is a
	    problem. */
	static final long LIST_BEHIND_MS=60000L;

	/**
	 * One per node id in entries. received is on this server's clock, even for a relayed copy.
	 */
	static class Entry {
		String id;
		Map record;
		long received;        // local clock, for the age
		ArrayList via=new ArrayList();
		boolean direct;
		String boot="";       // the process it came from
		long seq;
		String polled_by="";  // which server polled it
	}
	final HashMap entries=new HashMap();
	final HashMap behind_since=new HashMap();
	final HashMap flips=new HashMap();        // node -> times its boot changed
	final HashMap cloned_until=new HashMap(); // node -> until (ms)
	final long started=System.currentTimeMillis();

	static long now() { return System.currentTimeMillis(); };
	static String idOf(Map record) {
		return s(map(record, "node"), "id");
	}

	/** What this server measured about itself. */
	public synchronized void local(Map record) {
		String id=idOf(record);
		if (id.equals("")) return;
		Entry e=new Entry();
		e.id=id;
		e.record=record;
		// The age of this server's own record runs from when it was measured ("at"), not from when
		// it was stored.
		e.received=n(record, "at", now());
		e.direct=true;
		e.boot=s(map(record, "node"), "boot");
		e.seq=n(record, "seq", 0);
		entries.put(id, e);
	}

	/** This server asked a neighbour for its record and got an answer: a
	    measurement like any other, received now, owned by the asker. */
	public synchronized void polled(String key, String server_id, Map record) {
		Entry e=new Entry();
		e.id=key;
		e.record=record;
		e.received=now();
		e.direct=true;
		e.via.add(server_id);
		e.polled_by=server_id;
		e.boot=s(map(record, "node"), "boot");
		e.seq=n(record, "seq", 0L);
		Entry old=(Entry)entries.get(key);
		// Unlike receive(), a poll always replaces the entry, whatever its seq. A boot change is
		// counted when the new boot is known, even if the old one was empty.
		if (old!=null&&!old.boot.equals(e.boot)&&!e.boot.equals("")) flipped(key);
		entries.put(key, e);
	}

	/** What a neighbour carried in its beacon. Each record comes with its age,
	    which is counted back from now here. A record older than the pass-on
	    window is dropped. */
	public synchronized void receive(String sender, List records, String me) {
		long now=now();
		for(int x=0;records!=null&&x<records.size();x++) {
			if (!(records.get(x) instanceof Map)) continue;
			Map item=(Map)records.get(x);
			Map record=map(item, "record");
			String key=s(item, "key");
			String id=idOf(record);
			if (key.equals("")) key=id;
			// A record about this server itself is never taken from the gossip; only local() sets
			// it.
			if (key.equals("")||key.equals(me)) continue;
			// A negative age counts as just received. Past PASS_ON_MS (60 s) the record is neither
			// kept nor passed on.
			long age=Math.max(0, n(item, "age_ms", 0));
			if (age>PASS_ON_MS) continue;
			Entry e=new Entry();
			e.id=key;
			e.record=record;
			// The age is turned back into a local receive time, so it keeps growing while the
			// record is held and passed on. Example: age_ms 20000 arriving at 100000 gives
			// received 80000; passed on 10 s later it leaves with age 30000.
			e.received=now-age;
			e.via=new ArrayList(list(item, "via"));
			// The sender goes onto the route, so outgoing() never sends the record back along it.
			e.via.add(sender);
			e.direct=key.equals(sender);
			e.boot=s(map(record, "node"), "boot");
			e.seq=n(record, "seq", 0L);
			e.polled_by=s(item, "polled_by");
			Entry old=(Entry)entries.get(key);
			// Which copy wins: within one boot, the higher seq, and on a tie a copy straight from
			// the node beats a relayed one. Across boots, the one received later wins, since the
			// seq numbers of two processes cannot be compared.
			boolean take;
			if (old==null) take=true;
			else if (old.boot.equals(e.boot)) take=e.seq>old.seq||
				(e.seq==old.seq&&e.direct&&!old.direct);
			else take=e.received>old.received;
			if (take) {
				// A boot change counts only when both boots are known, so an empty boot in an
				// older copy does not raise the clone count.
				if (old!=null&&!old.boot.equals(e.boot)&&
					!e.boot.equals("")&&!old.boot.equals("")) flipped(key);
				entries.put(key, e);
			}
		}
	}

	void flipped(String id) {
		long now=now();
		Vector v=(Vector)flips.get(id);
		if (v==null) flips.put(id, v=new Vector());
		v.addElement(now);
		// Only changes inside the last PASS_ON_MS are kept. Example: changes at 0, 20 and 50 s
		// leave three entries and mark the node cloned until 10 minutes after the third; at 70 s
		// the first has dropped out.
		while(v.size()>0&&now-((Long)v.elementAt(0)).longValue()>PASS_ON_MS)
			v.removeElementAt(0);
		// three boot changes within the window: more than one process reports as this node
		if (v.size()>=3) cloned_until.put(id, now+10*60000L);
	}

	/** Everything to say to one neighbour: every record it has not carried
	    itself and whose age is still inside the pass-on window. */
	public synchronized List outgoing(String receiver) {
		ArrayList out=new ArrayList();
		long now=now();
		Iterator it=entries.values().iterator();
		while(it.hasNext()) {
			Entry e=(Entry)it.next();
			// Nothing goes back to the node it describes, nor to any server already on its route.
			if (e.id.equals(receiver)||e.via.contains(receiver)) continue;
			long age=now-e.received;
			if (age>PASS_ON_MS) continue;
			out.add(of(
				"key", e.id,
				"record", e.record,
				"age_ms", Math.max(0, age),
				"via", new ArrayList(e.via),
				"polled_by", e.polled_by
			));
		}
		return out;
	}

	/** The record this view holds about one node, or null. */
	public synchronized Map record(String id) {
		Entry e=(Entry)entries.get(id);
		return e==null?null:e.record;
	}

	public synchronized long age(String id) {
		Entry e=(Entry)entries.get(id);
		// -1 means no record is held.
		return e==null?-1:now()-e.received;
	}

	public synchronized void forget(String id) {entries.remove(id);}

	/** Records received within the stale window: id, record and time received. */
	public synchronized List fresh() {
		ArrayList out=new ArrayList();
		long now=now();
		Iterator it=entries.values().iterator();
		while(it.hasNext()) {
			Entry e=(Entry)it.next();
			// Exactly STALE_MS old still counts as fresh.
			if (now-e.received<=STALE_MS)
				out.add(new Object[] {e.id, e.record, new Long(e.received)});
		}
		return out;
	}

	public synchronized void prune() {
		long now=now();
		for(Iterator it=entries.values().iterator();it.hasNext();)
			if (now-((Entry)it.next()).received>300000L) it.remove();
	}

	/** The speaker: the smallest node id among this server and the active
	    servers with a fresh status. Nodes that cannot see each other may pick
	    different speakers. */
	public synchronized String speaker(List members, String me) {
		String best=me;
		long now=now();
		for(int x=0;members!=null&&x<members.size();x++) {
			Member m=(Member)members.get(x);
			if (!m.active()||!m.server()) continue;
			Entry e=(Entry)entries.get(m.node_id);
			// This server always counts as fresh; the others only within STALE_MS. With no
			// members, the answer is me.
			boolean fresh=m.node_id.equals(me)||(e!=null&&now-e.received<=STALE_MS);
			// Plain string order, so "n10" comes before "n9".
			if (fresh&&m.node_id.compareTo(best)<0) best=m.node_id;
		}
		return best;
	}

	/** One node on the page. The member, the status and the reachability are
	    seen separately: a node with a fresh status need not be a member, and
	    "never heard" is not "long gone". */
	static class Node {
		String id, name, role, state="ok", reason="Healthy", fingerprint="";
		String parent="", port="";
		boolean verified=true, member=false;
		long age=-1;
		ArrayList via=new ArrayList();
		ArrayList warnings=new ArrayList();
		ArrayList problems=new ArrayList();
		Map record=null;
		Member m=null;
		LinkedHashMap extra=new LinkedHashMap();

		Map toMap() {
			LinkedHashMap o=new LinkedHashMap();
			o.put("id", id);
			o.put("name", name);
			o.put("role", role);
			o.put("state", state);
			o.put("reason", reason);
			o.put("fingerprint", fingerprint);
			o.put("verified", Boolean.valueOf(verified));
			o.put("member", Boolean.valueOf(member));
			o.put("age_ms", new Long(age));
			o.put("via", via);
			o.put("warnings", warnings);
			if (!parent.equals("")) o.put("parent", parent);
			if (!port.equals("")) o.put("port", port);
			if (m!=null) {
				o.put("addresses", m.addresses);
				o.put("joined", m.joined);
				o.put("joined_by", m.joined_by);
				o.put("note", m.note);
				// True while a next pin is set.
				o.put("key_change", Boolean.valueOf(!m.next_pin.equals("")));
			}
			// extra is written after the fixed keys and can replace them, except status, written
			// last. A node without a record shows an empty status.
			o.putAll(extra);
			o.put("status", record==null?new LinkedHashMap():record);
			return o;
		}
	}

	/** When the servers of a group report more than one license edition,
	    every server with an edition gets a warning. A server without an
	    edition is left out of the reckoning. */
	static void licenses(Map nodes) {
		LinkedHashMap editions=new LinkedHashMap(); // editions seen
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			if (n.record==null||!"server".equals(n.role)) continue;
			String e=s(n.record, "license_edition");
			// Used as a set of edition names; the values mean nothing.
			if (!e.equals("")) editions.put(e, "");
		}
		// One edition is not a problem.
		if (editions.size()<2) return;
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			if (n.record==null||!"server".equals(n.role)) continue;
			String e=s(n.record, "license_edition");
			if (e.equals("")) continue; // no edition: left out
			problem(n, "warn", "license_differs", "Its license is "+e+
				" ("+s(n.record, "license_id")+
				"); other servers of the group have another edition.");
			finish(n);
		}
	}

	/** Every server and DMZ of a cluster should run in FIPS mode, or none; and
	    those in FIPS mode should carry the same key for stored secrets.
	    Disagreement is a warning shown on the cluster page, not a refusal.
	    Engine nodes are shown what they report about FIPS, and not judged. */
	static void fips(TreeMap nodes) {
		ArrayList on=new ArrayList();
		ArrayList off=new ArrayList();
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			// Engines and nodes without a status are neither on nor off.
			if (n.record==null||n.role.equals("engine")) continue;
			if (FipsPeer.on(n.record.get("fips"))) on.add(n);
			else off.add(n);
		}
		// Nothing said when no node runs in FIPS mode.
		if (on.isEmpty()) return;
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			if (n.role.equals("engine")) {
				if (n.record!=null&&n.record.containsKey("fips"))
					n.extra.put("fips", b(n.record, "fips")?"on":"off");
				continue;
			}
			if (n.record==null) continue;
			n.extra.put("fips", on.contains(n)?"on":"off");
		}
		if (!off.isEmpty()) {
			Fips.inForce("links.cluster",
				names(off)+(off.size()==1?" is":" are")+
				" not in FIPS mode: shown on the cluster page, not refused");
			for(int x=0;x<on.size();x++) {
				Node n=(Node)on.get(x);
				problem(n, "warn", "fips_differs", "Runs in FIPS mode; "+
					names(off)+(off.size()==1?" does":" do")+" not. Every "+
					"server and DMZ of a cluster runs in FIPS mode, or none does.");
				finish(n);
			}
			for(int x=0;x<off.size();x++) {
				Node n=(Node)off.get(x);
				problem(n, "warn", "fips_differs", "Not in FIPS mode; "+
					names(on)+(on.size()==1?" runs":" run")+" in FIPS mode. "+
					"Every server and DMZ of a cluster runs in FIPS mode, or none does.");
				finish(n);
			}
		}
		// The nodes in FIPS mode, grouped by the id of their key for stored
		// secrets; "none" is a node without such a key.
		HashMap by_key=new HashMap();
		for(int x=0;x<on.size();x++) {
			Node n=(Node)on.get(x);
			Map f=map(n.record, "fips");
			String key=s(f, "secrets_key");
			// A node in FIPS mode reporting no key id is neither grouped nor warned.
			if (key.equals("")) continue;
			ArrayList l=(ArrayList)by_key.get(key);
			if (l==null) by_key.put(key, l=new ArrayList());
			l.add(n);
		}
		// "none" nodes get their own warning and do not count as a differing key.
		ArrayList none=(ArrayList)by_key.remove("none");
		for(int x=0;none!=null&&x<none.size();x++) {
			Node n=(Node)none.get(x);
			problem(n, "warn", "secrets_key_differs", n.role.equals("dmz")?
				"Has no key for stored secrets: its server has not handed "+
				"one over, so it can read none of the secrets in the "+
				"settings it is sent."
				:"Has no key for stored secrets, so it can store none and "+
				"read none of what the other servers sealed. Copy "+
				"secret.key from another server of the cluster.");
			finish(n);
		}
		// Reported when more than one key is in use, or any node has none.
		if (by_key.size()>1||none!=null)
			Fips.inForce("links.secrets",
				"the servers and DMZs in FIPS mode do not all have the same "+
				"key for stored secrets");
		if (by_key.size()>1) {
			for(Iterator kit=by_key.keySet().iterator();kit.hasNext();) {
				String key=(String)kit.next();
				ArrayList mine=(ArrayList)by_key.get(key);
				// The nodes carrying any other key.
				ArrayList others=new ArrayList();
				for(Iterator oit=by_key.keySet().iterator();oit.hasNext();) {
					String k2=(String)oit.next();
					if (!k2.equals(key)) others.addAll((ArrayList)by_key.get(k2));
				}
				for(int x=0;x<mine.size();x++) {
					Node n=(Node)mine.get(x);
					problem(n, "warn", "secrets_key_differs",
						"Its key for stored secrets (id "+key+") is not the "+
						"one "+names(others)+(others.size()==1?" has":" have")+
						": what one seals the other can not read. Every "+
						"server of a cluster needs a copy of the same "+
						"secret.key.");
					finish(n);
				}
			}
		}
	}

	static String names(ArrayList l) {
		StringBuilder sb=new StringBuilder();
		for(int x=0;x<l.size();x++) {
			// ", " between names and " and " before the last: "a, b and c".
			if (x>0) sb.append(x==l.size()-1?" and ":", ");
			Node n=(Node)l.get(x);
			sb.append(n.name!=null&&!n.name.equals("")?n.name:n.id).
				append(n.role.equals("dmz")?" (DMZ)":"");
		}
		return sb.toString();
	}

	static void problem(Node n, String level, String code, String text) {
		n.problems.add(of(
			"level", level,
			"node", n.id,
			"name", n.name,
			"code", code,
			"text", text
		));
		// A code appears once in warnings, but every call adds to problems.
		if (level.equals("warn")&&!n.warnings.contains(code)) n.warnings.add(code);
	}

	/** The whole cluster, ready for the page. Nodes are built from the union
	    of what the group declares and what was seen; an unverified member is
	    never displayed as a plain member. */
	public synchronized Map snapshot(ClusterStore store, String me) {
		long now=now();
		LinkedHashMap out=new LinkedHashMap();
		// A server that left the cluster shows alone.
		boolean left=store.local("left", "false").equals("true");
		// A server that has left reads no members, so it shows only itself.
		Vector members=left?new Vector():store.members();
		String my_hash=store.hash();
		TreeMap nodes=new TreeMap();
		HashMap member_by_id=new HashMap();
		for(int x=0;x<members.size();x++) {
			Member m=(Member)members.elementAt(x);
			member_by_id.put(m.node_id, m);
		}
		ArrayList server_ids=new ArrayList();
		for(int x=0;x<members.size();x++) {
			Member m=(Member)members.elementAt(x);
			if (m.active()&&m.server()) server_ids.add(m.node_id);
		}
		// This server is always listed, even when it is not an active member.
		if (!server_ids.contains(me)) server_ids.add(me);
		// Links from those statuses that can be trusted right now.
		HashMap link_up=new HashMap();   // target -> who sees it up
		HashMap link_down=new HashMap();
		ArrayList link_list=new ArrayList();
		for(int x=0;x<server_ids.size();x++) {
			String sid=(String)server_ids.get(x);
			Entry e=(Entry)entries.get(sid);
			// Links come only from statuses within STALE_MS, so an old status cannot mark a server
			// up or down.
			if (e==null||now-e.received>STALE_MS) continue;
			List links=list(e.record, "links");
			for(int y=0;y<links.size();y++) {
				Map l=(Map)links.get(y);
				String to=s(l, "node");
				String st=s(l, "state");
				HashMap into=st.equals("up")?link_up:link_down;
				ArrayList who=(ArrayList)into.get(to);
				if (who==null) into.put(to, who=new ArrayList());
				who.add(sid);
				link_list.add(of(
					"from", sid, "to", to, "kind", "server",
					"state", st, "rtt_ms", new Long(n(l, "rtt_ms", -1)),
					"since_ms", new Long(n(l, "since_ms", -1)),
					"error", s(l, "error"),
					"dialled", Boolean.valueOf(b(l, "dialled_by_me"))
				));
			}
		}
		// Server nodes.
		for(int x=0;x<server_ids.size();x++) {
			String sid=(String)server_ids.get(x);
			Member m=(Member)member_by_id.get(sid);
			Entry e=(Entry)entries.get(sid);
			Node n=new Node();
			n.id=sid;
			n.role="server";
			n.m=m;
			n.member=m!=null;
			n.name=m!=null?m.name:(e!=null?s(map(e.record, "node"), "name"):sid);
			n.fingerprint=m!=null?m.fingerprint():
				(e!=null?s(map(e.record, "node"), "fingerprint"):"");
			n.verified=m==null||m.verified;
			if (e!=null) {
				n.record=e.record;
				n.age=now-e.received;
				n.via=new ArrayList(e.via);
			}
			ArrayList ups=(ArrayList)link_up.get(sid);
			ArrayList downs=(ArrayList)link_down.get(sid);
			// Reachable if some server reports its link to it up, even when
			// its own status is old.
			boolean reachable=sid.equals(me)||(ups!=null&&ups.size()>0);
			// Down needs all three: not this server, no status within DOWN_MS, and no server
			// reporting its link to it up.
			if (!sid.equals(me)&&(e==null||n.age>DOWN_MS)&&!reachable) {
				// In the first DOWN_MS after this view was created, a server never heard from is
				// "unknown" rather than down, so a restart does not flag the whole cluster.
				if (e==null&&((now-started))<DOWN_MS) {
					n.state="unknown";
					n.reason="No status yet";
				} else {
					n.state="down";
					n.reason=(e==null?"Never heard from since this server started":
						"No status for "+(n.age/1000)+" s and no server can reach it");
					problem(n, "bad", "down", n.reason);
				}
			} else if (e==null) {
				n.state="unknown";
				n.reason="No status yet";
			} else {
				judge(n, e, now);
				if (!sid.equals(me)&&downs!=null&&downs.size()>0&&reachable) {
					// Reachable, but not from everywhere: a blocked route, not
					// a dead server.
					String text="Reachable from "+names(ups, member_by_id, me)+
						", not from "+names(downs, member_by_id, me);
					problem(n, "warn", "partly_reachable", text);
				}
				String their_hash=s(map(e.record, "members"), "hash");
				if (store.exists()&&!their_hash.equals(my_hash)&&!sid.equals(me)) {
					Long since=(Long)behind_since.get(sid);
					// The first mismatch only starts the clock. list_behind is raised after
					// LIST_BEHIND_MS of mismatch without a break, and a matching hash clears it.
					if (since==null) behind_since.put(sid, new Long(now));
					else if (now-since.longValue()>LIST_BEHIND_MS)
						problem(n, "warn", "list_behind",
							"Has another member list than this server for "+
							((now-since.longValue())/1000)+" s");
				} else behind_since.remove(sid);
				// Only a record received straight from the node tells its clock.
				if (e.direct&&!sid.equals(me)) {
					// Receive time minus the node's own "at"; a positive value means its clock
					// lags. Example: received 100000, at 60000 gives diff 40000, "40 s behind". A
					// relayed copy's receive time is rebuilt from its age and could not be
					// compared this way.
					long diff=e.received-n(e.record, "at", e.received);
					if (Math.abs(diff)>CLOCK_MS)
						problem(n, "warn", "clock_differs",
							"Its clock is "+(Math.abs(diff/1000))+" s "+
							(diff>0?"behind":"ahead of")+" this server's");
				}
				// Replication that still accepts the legacy trust is not
				// shown as pinned.
				String mode=s(map(e.record, "replication"), "mode");
				if (mode.equals("legacy"))
					problem(n, "warn", "not_pinned",
						"Replicates the old way: by address and shared secret, not by the servers' keys");
				else if (mode.equals("members_and_legacy"))
					problem(n, "warn", "not_pinned",
						"Also replicates the old way, by address and shared secret, with the servers of Peer servers");
			}
			if (m!=null&&!m.verified)
				problem(n, "warn", "unverified",
					"Added by taking over an old link; nobody has compared its fingerprint yet");
			Long cl=(Long)cloned_until.get(sid);
			if (cl!=null&&cl.longValue()>now)
				problem(n, "bad", "cloned",
					"Two processes report as this node: a copy of its machine is running");
			if (sid.equals(me)) n.extra.put("self", Boolean.TRUE);
			finish(n);
			// The key prefix orders the page: "0:" DMZs, "1:" servers, "2:" engines, each by
			// lower-case name, then id.
			nodes.put("1:"+n.name.toLowerCase()+":"+n.id, n);
		}
		// DMZ nodes: the DMZ members, and every DMZ port a server reports.
		HashMap dmz_nodes=new HashMap();
		for(int x=0;x<members.size();x++) {
			Member m=(Member)members.elementAt(x);
			if (!m.active()||!m.dmz()) continue;
			Node n=new Node();
			n.id=m.node_id;
			n.role="dmz";
			n.m=m;
			n.member=true;
			n.name=m.name;
			n.fingerprint=m.fingerprint();
			n.verified=m.verified;
			dmz_nodes.put(n.id, n);
		}
		for(int x=0;x<server_ids.size();x++) {
			String sid=(String)server_ids.get(x);
			Entry se=(Entry)entries.get(sid);
			// DMZ and engine lists are read from statuses up to DOWN_MS old, a longer window than
			// the links above.
			if (se==null||now-se.received>DOWN_MS) continue;
			List dmzs=list(se.record, "dmz");
			for(int y=0;y<dmzs.size();y++) {
				Map d=(Map)dmzs.get(y);
				String node=s(d, "node");
				// A port reported without a node id becomes a node of its own, keyed by server and
				// port, so two such ports never merge.
				String key=node.equals("")?"port:"+sid+":"+s(d, "port"):node;
				Node n=(Node)dmz_nodes.get(key);
				if (n==null) {
					n=new Node();
					n.id=key;
					n.role="dmz";
					n.name=s(d, "port");   // named after its port
					dmz_nodes.put(key, n);
				}
				ArrayList ports=(ArrayList)n.extra.get("ports");
				if (ports==null) n.extra.put("ports", ports=new ArrayList());
				LinkedHashMap p=new LinkedHashMap(d);
				p.put("server", sid);
				ports.add(p);
				link_list.add(of(
					"from", sid, "to", key, "kind", "dmz",
					"state", s(d, "state"),
					"trust", s(d, "trust"),
					"error", s(d, "error"),
					"links_up", new Long(n(d, "links_up", -1))
				));
			}
		}
		// Each DMZ: the servers feeding it, and its own status if heard.
		for(Iterator dit=dmz_nodes.values().iterator();dit.hasNext();) {
			Node n=(Node)dit.next();
			Entry e=(Entry)entries.get(n.id);
			ArrayList ports=(ArrayList)n.extra.get("ports");
			String feeding="";
			boolean pinned=false;
			int standing_by=0;
			ArrayList fed_by=new ArrayList();
			for(int y=0;ports!=null&&y<ports.size();y++) {
				Map p=(Map)ports.get(y);
				if (s(p, "state").equals("up")) {
					if (feeding.equals("")) {
						feeding=s(p, "server");
						// Pinning is read from the first up port only; the other up servers only
						// go into fed_by.
						pinned=s(p, "trust").equals("pinned");
					}
					// One server reporting several up ports is listed once.
					if (!fed_by.contains(s(p, "server"))) fed_by.add(s(p, "server"));
				} else standing_by++;
			}
			// The servers whose link to this DMZ is up.
			n.extra.put("fed_by", fed_by);
			// With no link up, the first reported port names the parent.
			if (!feeding.equals("")) {
				n.parent=feeding;
				n.port=portOf(ports, feeding);
			} else if (ports!=null&&ports.size()>0) {
				n.parent=s((Map)ports.get(0), "server");
				n.port=s((Map)ports.get(0), "port");
			}
			n.extra.put("standing_by", new Long(Math.max(0, standing_by)));
			if (e!=null) {
				n.record=e.record;
				n.age=now-e.received;
				n.via=new ArrayList(e.via);
				if (n.fingerprint.equals("")) n.fingerprint=
					s(map(e.record, "node"), "fingerprint");
			}
			// Three outcomes: no link up is down; a link up with a status within STALE_MS is
			// judged; a link up with an older or no status is a warning.
			if (feeding.equals("")) {
				n.state="down";
				n.reason=(ports==null||ports.size()==0?
					"No server reports a link to it":
					"The link from "+names(serversOf(ports), member_by_id, me)+
					" is down");
				// A port refused for FIPS says why.
				String fips_refused="";
				// The first port carrying a FIPS refusal gives the reason, and the code becomes
				// fips_refused instead of down.
				for(int y=0;ports!=null&&y<ports.size()&&fips_refused.equals("");y++)
					fips_refused=s((Map)ports.get(y), "fips_refused");
				if (!fips_refused.equals("")) n.reason+=": "+fips_refused;
				problem(n, "bad", fips_refused.equals("")?"down":"fips_refused", n.reason);
			} else if (e!=null&&n.age<=STALE_MS) judge(n, e, now);
			else {
				n.state="warn";
				n.reason="Linked, no status from it";
				problem(n, "warn", "no_status", n.reason);
			}
			if (!feeding.equals("")&&!pinned)
				problem(n, "warn", "not_pinned",
					"The link from "+name(feeding, member_by_id, me)+
					" is not pinned to this DMZ's key");
			if (n.m!=null&&!n.m.verified)
				problem(n, "warn", "unverified",
					"Added by taking over an old link; nobody has compared its fingerprint yet");
			finish(n);
			nodes.put("0:"+n.name.toLowerCase()+":"+n.id, n);
		}
		// Engine nodes, out of the member list: they appear and disappear with
		// their engine on the server that runs them.
		for(int x=0;x<server_ids.size();x++) {
			String sid=(String)server_ids.get(x);
			Entry se=(Entry)entries.get(sid);
			if (se==null||now-se.received>DOWN_MS) continue;
			List engines=list(se.record, "engines");
			for(int y=0;y<engines.size();y++) {
				Map en=(Map)engines.get(y);
				Node n=new Node();
				n.id="engine:"+sid+":"+s(en, "id");
				n.role="engine";
				n.name=s(en, "name");
				n.parent=sid;
				n.age=now-se.received;
				n.record=en;
				String st=s(en, "state").toLowerCase();
				long max=n(en, "heap_max", 0), used=n(en, "heap_used", 0);
				// The first matching condition sets the engine's state: a FIPS refusal, then any
				// reported state other than online (an empty state passes), then the heap.
				if (!s(en, "fips_refused").equals("")) {
					n.state="bad";
					n.reason=s(en, "fips_refused");
					problem(n, "bad", "fips_refused", n.reason);
				} else if (!st.equals("online")&&!st.equals("")) {
					n.state="bad";
					n.reason="Engine "+st;
					problem(n, "bad", "engine_"+st, n.reason);
				} else if (max>0&&used*100/max>90) {
					n.state="warn";
					n.reason="Heap above 90 %";
					problem(n, "warn", "memory", n.reason);
				}
				nodes.put("2:"+name(sid, member_by_id, me).toLowerCase()+":"+
					n.name.toLowerCase()+":"+n.id, n);
			}
		}
		// Version skew: whatever most nodes run is the common one.
		HashMap versions=new HashMap();
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			if (n.record==null||n.role.equals("engine")) continue;
			String v=s(map(n.record, "node"), "version");
			if (v.equals("")) continue;
			versions.put(v, new Long((versions.containsKey(v)?
				((Long)versions.get(v)).longValue():0)+1));
		}
		String common=""; long most=-1;
		for(Iterator it=versions.keySet().iterator();it.hasNext();) {
			String v=(String)it.next();
			long c=((Long)versions.get(v)).longValue();
			// Ties go to the version that sorts last. Example: two nodes on "A" and two on "B"
			// make "B" the common one.
			if (c>most||(c==most&&v.compareTo(common)>0)) { most=c; common=v; }
		}
		// With one version, or none reported, no node is warned.
		if (versions.size()>1)
			for(Iterator it=nodes.values().iterator();it.hasNext();) {
				Node n=(Node)it.next();
				if (n.record==null||n.role.equals("engine")) continue;
				String v=s(map(n.record, "node"), "version");
				if (!v.equals("")&&!v.equals(common)) {
					problem(n, "warn", "version_differs",
						"Runs "+v+"; most nodes run "+common);
					finish(n);
				}
			}
		// FIPS mode and license editions that differ between nodes.
		fips(nodes);
		licenses((TreeMap)nodes);
		// Totals, only from fresh statuses.
		LinkedHashMap totals=new LinkedHashMap();
		String[] sums=new String[] {"sessions", "unique_ips",
			"transfers_in", "transfers_out", "speed_in", "speed_out",
			"logins_ok", "logins_failed", "files_in", "files_out",
			"bytes_in", "bytes_out"};
		long[] t=new long[sums.length];
		long jobs=0, servers=0, dmzs=0, engines=0;
		long[] dmz_t=new long[] {0, 0, 0};     // sessions, speed in/out
		long cpu_sum=0, cpu_count=0, cpu_max=-1, heap_used=0, heap_max=0;
		long memory_max=-1;                    // busiest server, by share of heap in use
		String cpu_max_node="", memory_max_node="";
		ArrayList shares=new ArrayList();
		HashMap per_server=new HashMap();      // node -> {sessions, traffic}
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			if (n.role.equals("engine")) { engines++; continue; }
			if (n.role.equals("dmz")) dmzs++; else servers++;
			// Servers and DMZs are counted whatever their age; their numbers are summed only
			// within STALE_MS.
			if (n.record==null||n.age>STALE_MS) continue;
			Map load=map(n.record, "load");
			if (n.role.equals("dmz")) {
				// what passes through a DMZ is counted apart, never added to
				// the server totals
				dmz_t[0]+=n(load, "sessions", 0);
				dmz_t[1]+=n(load, "speed_in", 0);
				dmz_t[2]+=n(load, "speed_out", 0);
				continue;
			}
			for(int x=0;x<sums.length;x++) t[x]+=n(load, sums[x], 0);
			Map res=map(n.record, "res");
			jobs+=n(res, "jobs_running", 0);
			long cpu=n(res, "cpu", -1);
			if (cpu>=0) {
				cpu_sum+=cpu; cpu_count++;
				if (cpu>cpu_max) { cpu_max=cpu; cpu_max_node=n.id; }
			}
			long used=n(res, "heap_used", 0), max=n(res, "heap_max", 0);
			if (max>0) {
				heap_used+=used; heap_max+=max;
				// as a share, so the comparison reads alike on every server,
				// whatever the configured heap size
				long pct=Math.round(used*100.0/max);
				if (pct>memory_max) { memory_max=pct; memory_max_node=n.id; }
			}
			per_server.put(n.id, new long[] {n(load, "sessions", 0),
				n(load, "speed_in", 0)+n(load, "speed_out", 0)});
		}
		for(int x=0;x<sums.length;x++) totals.put(sums[x], new Long(t[x]));
		totals.put("jobs_running", new Long(jobs));
		// -1 when no fresh server reports its cpu.
		totals.put("cpu_avg", new Long(cpu_count>0?Math.round(cpu_sum*1.0/cpu_count):-1));
		totals.put("cpu_max", new Long(cpu_max));
		totals.put("cpu_max_node", cpu_max_node);
		totals.put("heap_used", new Long(heap_used));
		totals.put("heap_max", new Long(heap_max));
		totals.put("memory_max", new Long(memory_max));
		totals.put("memory_max_node", memory_max_node);
		totals.put("servers", new Long(servers));
		totals.put("dmzs", new Long(dmzs));
		totals.put("engines", new Long(engines));
		totals.put("through_dmz", of(
			"sessions", new Long(dmz_t[0]),
			"speed_in", new Long(dmz_t[1]),
			"speed_out", new Long(dmz_t[2])
		));
		// Who holds how much of the cluster, by its own counters.
		{
			// t[0] is sessions and t[4]+t[5] is speed in plus out, the same sums per_server holds,
			// so shares add up to about 100 %. Example: 30 of 120 sessions gives 25.
			long all_sessions=t[0], all_traffic=t[4]+t[5];
			for(Iterator it=per_server.keySet().iterator();it.hasNext();) {
				String id=(String)it.next();
				long[] v=(long[])per_server.get(id);
				shares.add(of(
					"node", id, "name", name(id, member_by_id, me),
					"sessions", new Long(v[0]), "traffic", new Long(v[1]),
					"sessions_pct", new Long(all_sessions>0?Math.round(v[0]*100.0/all_sessions):0),
					"traffic_pct", new Long(all_traffic>0?Math.round(v[1]*100.0/all_traffic):0)
				));
			}
		}
		// Problems, bad ones first, then by node name.
		ArrayList problems=new ArrayList();
		ArrayList node_list=new ArrayList();
		int bad=0, warn=0, ok=0;
		for(Iterator it=nodes.values().iterator();it.hasNext();) {
			Node n=(Node)it.next();
			node_list.add(n.toMap());
			problems.addAll(n.problems);
			// "down" counts as bad. "unknown" is in none of the three, so ok, warn and bad can add
			// up to less than the total. Example: 5 nodes with one unknown, 3 ok and 1 warn give
			// "5 nodes: 3 healthy, 1 needs a look".
			if (n.state.equals("bad")||n.state.equals("down")) bad++;
			else if (n.state.equals("warn")) warn++;
			else if (n.state.equals("ok")) ok++;
		}
		// Bad before everything else, then by node name. The sort is stable, so one node's
		// problems keep their order.
		Collections.sort(problems, new Comparator() {
			public int compare(Object a, Object b) {
				int la="bad".equals(s((Map)a, "level"))?0:1;
				int lb="bad".equals(s((Map)b, "level"))?0:1;
				if (la!=lb) return la-lb;
				return s((Map)a, "name").compareTo(s((Map)b, "name"));
			}
		});
		// Cluster block.
		LinkedHashMap cluster=new LinkedHashMap();
		cluster.put("exists", Boolean.valueOf(store.exists()));
		cluster.put("id", store.clusterId());
		cluster.put("name", store.exists()?store.get("name", ""):Cluster.name());
		String state=bad>0?"bad":(warn>0?"warn":"ok");
		cluster.put("state", state);
		int total=node_list.size();
		String summary=total+" node"+(total==1?"":"s")+": "+ok+" healthy";
		if (warn>0) summary+=", "+warn+" need"+(warn==1?"s":"")+" a look";
		if (bad>0) summary+=", "+bad+" need"+(bad==1?"s":"")+" attention";
		cluster.put("summary", summary);
		cluster.put("members_hash", my_hash);
		cluster.put("replication_trust", store.get("replication_trust", "legacy"));
		cluster.put("join_approval", store.get("join_approval", "false").equals("true"));
		out.put("cluster", cluster);
		out.put("self", me);
		out.put("generated", new Long(now));
		out.put("nodes", node_list);
		out.put("links", link_list);
		out.put("totals", totals);
		out.put("shares", shares);
		out.put("problems", problems);
		out.put("versions", new ArrayList(new TreeSet(versions.keySet())));
		return out;
	}

	/** Turns one status into judgements on the node itself. */
	static void judge(Node n, Entry e, long now) {
		long age=now-e.received;
		// not_reporting is bad, so the node ends bad once finish() runs, even when reachable.
		if (age>STALE_MS)
			problem(n, "bad", "not_reporting", "No status for "+(age/1000)+" s");
		Map health=map(e.record, "health");
		List checks=list(health, "checks");
		for(int x=0;x<checks.size();x++) {
			Map c=(Map)checks.get(x);
			String st=s(c, "state");
			// Checks in any other state add nothing. An empty text falls back to the check's id.
			if (st.equals("bad")||st.equals("warn"))
				problem(n, st, s(c, "id"), s(c, "text").equals("")?
					s(c, "id"):s(c, "text"));
		}
		List flags=list(e.record, "flags");
		if (flags.contains("logins_stopped")) n.extra.put("logins_stopped", Boolean.TRUE);
		if (flags.contains("left")) problem(n, "warn", "left", "Says it was removed from the cluster");
	}

	static void finish(Node n) {
		// down and unknown are kept as set. Otherwise the first bad problem gives the state and
		// reason, failing that the first warn. Calling it again after more problems recomputes
		// both.
		if (n.state.equals("down")||n.state.equals("unknown")) return;
		String worst="ok", reason="Healthy";
		for(int x=0;x<n.problems.size();x++) {
			Map p=(Map)n.problems.get(x);
			String sev=s(p, "level");
			if (sev.equals("bad")&&!worst.equals("bad")) { worst="bad"; reason=s(p, "text"); }
			else if (sev.equals("warn")&&worst.equals("ok")) { worst="warn"; reason=s(p, "text"); }
		}
		n.state=worst;
		n.reason=reason;
	}

	static String portOf(List ports, String server) {
		for(int y=0;ports!=null&&y<ports.size();y++) {
			Map p=(Map)ports.get(y);
			if (s(p, "server").equals(server)) return s(p, "port");
		}
		return "";
	}

	static ArrayList serversOf(List ports) {
		ArrayList out=new ArrayList();
		for(int y=0;ports!=null&&y<ports.size();y++)
			out.add(s((Map)ports.get(y), "server"));
		return out;
	}

	static String name(String id, Map members, String me) {
		Member m=(Member)members.get(id);
		if (m!=null) return m.name;
		// This server is named by Cluster.name() when it is not a member.
		if (id.equals(me)) return Cluster.name();
		return id;
	}

	static String names(List ids, Map members, String me) {
		StringBuilder sb=new StringBuilder();
		for(int x=0;ids!=null&&x<ids.size();x++) {
			if (sb.length()>0) sb.append(", ");
			sb.append(name(String.valueOf(ids.get(x)), members, me));
		}
		return sb.toString();
	}
}
