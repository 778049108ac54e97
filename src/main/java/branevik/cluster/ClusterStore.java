package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.xml.XmlStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The cluster's member list, stored as XML in cluster.XML (controllers.XML in
 * dmz mode), kept as plain Properties.
 * 
 * Each member is listed under its node id and is either active or removed.
 * Two lists of the same cluster are joined member by member with merge().
 */
public class ClusterStore {
	public static final String FILE = "cluster.XML";
	/** the member list file used in dmz mode. */
	public static final String DMZ_FILE = "controllers.XML";
	public static final String LOCAL_FILE = "local.XML";
	/** how long the list carries a member that was taken out, so that that removal wins
	 * even when an older entry of the member arrives later. */
	public static final long KEEP_REMOVED_MS = 1000L * 60L * 60L * 24L * 400L;
	/** how long a removed member still counts towards the hash of the list. */
	static final long HASH_REMOVED_MS = 1000L * 60L * 60L * 24L * 390L;

	static final String[] BLOCK = { "name", "created", "rev", "replication_trust", "join_approval" };

	// thrown when a member list names another cluster than this node is in.
	public static class DifferentCluster extends Exception {
		private static final long serialVersionUID = 1L;

		public DifferentCluster(String msg) {
			super(msg);
		}
	}

	static ClusterStore own = null;

	final String folder;
	final String file;
	Properties record = null;
	// this node's own cluster settings, kept in local.XML.
	Properties local = new Properties();
	String problem = "";
	final Vector listeners = new Vector();

	public ClusterStore(String folder, String file) {
		this.folder = folder;
		this.file = file;
	}

	public static synchronized ClusterStore own() {
		if (own == null) {
			ClusterStore s = new ClusterStore(NodeIdentity.folder(), Common.dmz_mode ? DMZ_FILE : FILE);
			// The store is loaded before it is published, so no caller sees it unloaded.
			s.load();
			own = s;
		}
		return own;
	}

	// reads the files again. a member list that cannot be read is noted as the
	// problem rather than treated as if there were none.
	public synchronized void load() {
		problem = "";
		record = null;
		local = new Properties();
		File f = new File(folder + file);
		if (f.exists()) {
			try {
				Properties p = read(f);
				// A file without a cluster id is handled like an unreadable one: problem is set
				// and record stays null.
				if (p.getProperty("cluster_id", "").equals(""))
					throw new Exception("it names no cluster");
				record = normal(p);
			} catch (Exception e) {
				problem = f.getPath() + " cannot be read (" + (e.getMessage() == null ? e.toString() : e.getMessage()) + ")";
				Common.log("SERVER", 0, "Cluster: " + problem + ". This node acts as if it were in no cluster until the file is fixed or removed.");
			}
		}
		File lf = new File(folder + LOCAL_FILE);
		if (lf.exists()) {
			try {
				// local is only replaced once read() returns, so a failed read leaves the empty
				// Properties set above.
				local = read(lf);
			} catch (Exception e) {
				Common.log("SERVER", 0, "Cluster: " + lf.getPath() + " cannot be read (" + e + "); this node's own cluster settings start empty.");
			}
		}
	}

	public synchronized String problem() {
		return problem;
	}

	public synchronized boolean exists() {
		return record != null;
	}

	public synchronized Properties record() {
		// A copy, so that edits by the caller never reach the stored list.
		return record == null ? null : copy(record);
	}

	public synchronized String get(String key, String dflt) {
		return record == null ? dflt : record.getProperty(key, dflt);
	}

	public synchronized String clusterId() {
		return record == null ? "" : record.getProperty("cluster_id", "");
	}

	public synchronized String hash() {
		return record == null ? "" : hash(record);
	}

	// the member rows, removed and active
	public synchronized Vector members() {
		return record == null ? new Vector() : members(record);
	}

	public synchronized Member byId(String node_id) {
		return record == null ? null : byId(record, node_id);
	}

	/**
	 * the member that matches this pin. an active member always wins over a
	 * removed one that shares the pin. null when no member matches.
	 */
	public synchronized Member byPin(String pin) {
		if (record == null || pin == null || pin.equals(""))
			return null;
		Vector v = members(record);
		Member removed = null;
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			if (m.hasPin(pin)) {
				if (m.active())
					return m;
				// When several removed members share the pin, the last one listed is returned.
				removed = m;
			}
		}
		return removed;
	}

	// the active members that are servers.
	public synchronized Vector servers() {
		Vector out = new Vector();
		Vector v = members();
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			if (m.active() && m.server())
				out.addElement(m);
		}
		return out;
	}

	/**
	 * the addresses of the other servers of the list. a locally set address of
	 * a node comes before the first address that the list gives for it.
	 */
	public synchronized Vector replicationPeers(String own_node_id) {
		Vector out = new Vector();
		Vector v = servers();
		for (int x = 0; x < v.size(); x++) {
			Member m = (Member) v.elementAt(x);
			if (m.node_id.equals(own_node_id))
				continue;
			String address = local.getProperty("address." + m.node_id, m.firstAddress());
			// Nodes with no local or listed address are skipped.
			if (!address.equals(""))
				out.addElement(address);
		}
		return out;
	}

	public synchronized String local(String key, String dflt) {
		return local.getProperty(key, dflt);
	}

	/**
	 * sets one of this node's own cluster settings and writes them into the folder.
	 * a null value removes the setting.
	 */
	public synchronized void setLocal(String key, String value) throws Exception {
		if (value == null)
			local.remove(key);
		else
			local.put(key, value);
		write(new File(folder + LOCAL_FILE), local, "cluster_local");
	}

	public void onChange(Runnable r) {
		listeners.addElement(r);
	}

	/**
	 * stores a new member list. refused while the current file cannot be read
	 * or when the list names no cluster.
	 */
	public void save(Properties next) throws Exception {
		// record is only replaced after write() returned, so a failed write keeps the old list in
		// memory.
		synchronized (this) {
			if (!problem.equals(""))
				throw new Exception(problem + ": fix or remove that file first");
			if (next.getProperty("cluster_id", "").equals(""))
				throw new Exception("a member list needs a cluster id");
			Properties p = normal(next);
			write(new File(folder + file), p, "cluster");
			record = p;
		}
		// Listeners run outside the lock and on the caller's thread, so a listener can call back
		// into this store.
		fire();
	}

	// removes the member list, the node is back in no cluster.
	public void clear() throws Exception {
		synchronized (this) {
			File f = new File(folder + file);
			if (f.exists() && !f.delete())
				throw new Exception(f.getPath() + " cannot be removed");
			record = null;
			// Clearing the problem lets save() accept a new list after a broken file was removed.
			problem = "";
		}
		fire();
	}

	void fire() {
		// Iterating a snapshot means a listener added during fire() does not disturb this run. A
		// failing listener does not stop the ones after it.
		Object[] l = listeners.toArray();
		for (int x = 0; x < l.length; x++) {
			try {
				((Runnable) l[x]).run();
			} catch (Throwable t) {
				Common.log("SERVER", 1, "Cluster: a listener of the member list failed: " + t);
			}
		}
	}

	/**
	 * makes a new list for a new cluster with one first member.
	 */
	public static Properties create(String name, Member first) {
		Properties p = new Properties();
		p.put("cluster_id", NodeIdentity.newId());
		p.put("name", Member.oneLine(name));
		p.put("created", String.valueOf(System.currentTimeMillis()));
		p.put("rev", "1");
		p.put("replication_trust", "legacy");
		p.put("join_approval", "false");
		Vector v = new Vector();
		v.addElement(first.toProperties());
		p.put("members", v);
		return normal(p);
	}

	/** the nodes that the record names, in the order they are named. */
	public static Vector members(Properties record) {
		Vector out = new Vector();
		Object o = record.get("members");
		// A missing or malformed member value gives an empty list, not an error. Items that are
		// not Properties are skipped.
		if (!(o instanceof Vector)) {
			return out;
		}
		Vector v = (Vector) o;
		for (int x = 0; x < v.size(); x++) {
			if (v.elementAt(x) instanceof Properties) {
				out.addElement(Member.from((Properties) v.elementAt(x)));
			}
		}
		return out;
	}

	public static Member byId(Properties record, String node_id) {
		Vector v = members(record);
		for (int x = 0; x < v.size(); x++) {
			if (((Member) v.elementAt(x)).node_id.equals(node_id))
				return (Member) v.elementAt(x);
		}
		return null;
	}

	/**
	 * a list with one member put in or replaced under its node id.
	 */
	public static Properties with(Properties record, Member m) {
		TreeMap all = index(record);
		all.put(m.node_id, m);
		// The list revision is not raised here, unlike withField().
		return build(record, record, all);
	}

	/**
	 * a new list with one of the list values set and the list revision raised
	 * by one.
	 */
	public static Properties withField(Properties record, String key, String value) {
		Properties p = copy(record);
		p.put(key, Member.oneLine(value));
		p.put("rev", String.valueOf(Member.number(record.getProperty("rev", "1"), 1L) + 1L));
		return normal(p);
	}

	/**
	 * joins two lists that belong to the same cluster, member by member.
	 * throws DifferentCluster when the lists name different clusters.
	 */
	public static Properties merge(Properties mine, Properties theirs, String own_node_id) throws DifferentCluster {
		// The other list's missing id defaults to "-" rather than "", so two lists that both lack
		// a cluster id never count as the same cluster.
		if (!mine.getProperty("cluster_id", "").equals(theirs.getProperty("cluster_id", "-"))) {
			throw new DifferentCluster("this node is in the cluster " + mine.getProperty("name", "") + " (" + mine.getProperty("cluster_id", "") + ")" + ", the other list is of " + theirs.getProperty("name", "") + " (" + theirs.getProperty("cluster_id", "") + ")");
		}
		TreeMap a = index(mine);
		TreeMap b = index(theirs);
		TreeSet ids = new TreeSet();
		ids.addAll(a.keySet());
		ids.addAll(b.keySet());
		TreeMap out = new TreeMap();
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			String id = it.next().toString();
			Member x = (Member) a.get(id);
			Member y = (Member) b.get(id);
			Member r;
			if (x == null) {
				r = y;
			} else if (y == null) {
				r = x;
			} else if (id.equals(own_node_id)) {
				r = own(x, y);
			} else {
				r = pick(x, y);
			}
			out.put(id, r);
		}
		return build(mine, pickBlock(mine, theirs), out);
	}

	/** of two views of one node, the one that lives on: removed wins, then the later revision */
	static Member pick(Member x, Member y) {
		boolean x_removed = !x.active();
		boolean y_removed = !y.active();
		if (x_removed && y_removed) {
			// Of two removals, the earlier removal time is kept.
			return x.removed != y.removed ? (x.removed < y.removed ? x : y)
					: (x.canonical().compareTo(y.canonical()) >= 0 ? x : y);
		}
		if (x_removed)
			return x;
		if (y_removed)
			return y;
		return x.rev != y.rev ? (x.rev > y.rev ? x : y)
				: (x.canonical().compareTo(y.canonical()) >= 0 ? x : y);
	}

	/**
	 * this node's own entry: the picked view keeps this node's pins,
	 * certificates and role, and its revision is raised when they differed.
	 */
	static Member own(Member mine, Member theirs) {
		// A copy, so that setting this node's fields never alters either input.
		Member r = pick(mine, theirs).copy();
		// A removed entry of this node is returned as it came; its own values are not put back.
		if (!r.active())
			return r;
		if (!r.pin.equals(mine.pin) || !r.cert.equals(mine.cert)
				|| !r.next_pin.equals(mine.next_pin) || !r.next_cert.equals(mine.next_cert)
				|| !r.role.equals(mine.role)) {
			r.pin = mine.pin;
			r.cert = mine.cert;
			r.next_pin = mine.next_pin;
			r.next_cert = mine.next_cert;
			r.role = mine.role;
			// Raising past both revisions lets this node's values outrank either view when another
			// node merges next. For example, revisions 4 and 6 give 7.
			r.rev = Math.max(mine.rev, theirs.rev) + 1;
		}
		return r;
	}

	static Properties pickBlock(Properties x, Properties y) {
		long xr = Member.number(x.getProperty("rev", "1"), 1L);
		long yr = Member.number(y.getProperty("rev", "1"), 1L);
		if (xr != yr) {
			return xr > yr ? x : y;
		}
		// On equal revisions the larger settings text wins, so both sides settle on the same
		// settings.
		return block(x).compareTo(block(y)) >= 0 ? x : y;
	}

	// the shared settings of the list as text.
	static String block(Properties record) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("cluster_id=").append(record.getProperty("cluster_id", "")).append('\n');
		for (int x = 0; x < BLOCK.length; x++)
			sb.append(BLOCK[x]).append('=').append(Member.oneLine(record.getProperty(BLOCK[x], ""))).append('\n');
		return sb.toString();
	}

	static TreeMap index(Properties record) {
		TreeMap m = new TreeMap();
		Vector v = members(record);
		for (int x = 0; x < v.size(); x++) {
			Member mem = (Member) v.elementAt(x);
			// Entries without a node id are left out, so build() and normal() drop them. Of two
			// entries with the same id, the later one in the list is kept.
			if (!mem.node_id.equals(""))
				m.put(mem.node_id, mem);
		}
		return m;
	}

	static Properties build(Properties id_from, Properties block_from, TreeMap members) {
		Properties p = new Properties();
		// After the check in merge() both lists share the id, so taking it from the first argument
		// loses nothing.
		p.put("cluster_id", id_from.getProperty("cluster_id", ""));
		for (int x = 0; x < BLOCK.length; x++)
			p.put(BLOCK[x], Member.oneLine(block_from.getProperty(BLOCK[x], "")));
		Vector v = new Vector();
		// TreeMap values come in node id order, so the stored list is always sorted by id whatever
		// order it came in.
		Iterator it = members.values().iterator();
		while (it.hasNext())
			v.addElement(((Member) it.next()).toProperties());
		p.put("members", v);
		return p;
	}

	// a list forgets the removed entrys that have run out of time.
	static Properties normal(Properties record) {
		TreeMap all = index(record);
		long now = System.currentTimeMillis();
		Iterator it = all.values().iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			// An entry with no removal time (removed 0 or less) is never dropped here.
			if (!m.active() && m.removed > 0 && now - m.removed > KEEP_REMOVED_MS)
				it.remove();
		}
		return build(record, record, all);
	}

	// the text that a list hashes from -- the members and the shared settings.
	// removed entrys older than HASH_REMOVED_MS are left out.
	public static String canonical(Properties record) {
		StringBuilder sb = new StringBuilder(2048);
		long now = System.currentTimeMillis();
		Iterator it = index(record).values().iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			// Same rule as normal(), with the shorter age. A list still holding an entry 390 to
			// 400 days old hashes like one that has already dropped it.
			if (!m.active() && m.removed > 0 && now - m.removed > HASH_REMOVED_MS)
				continue;
			sb.append(m.canonical()).append('\n');
		}
		sb.append(block(record));
		return sb.toString();
	}

	public static String hash(Properties record) {
		try {
			return NodeIdentity.hex(MessageDigest.getInstance("SHA-256").digest(canonical(record).getBytes("UTF8")));
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256: " + e);
		}
	}

	/** a deep copy, so that an edit into a in-store list is out of the question */
	public static Properties copy(Properties p) {
		Properties out = new Properties();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = p.get(key);
			if (val instanceof Properties) {
				out.put(key, copy((Properties) val));
			} else if (val instanceof Vector) {
				Vector v = (Vector) val;
				Vector v2 = new Vector();
				for (int x = 0; x < v.size(); x++)
					v2.addElement(v.elementAt(x) instanceof Properties ? copy((Properties) v.elementAt(x)) : v.elementAt(x));
				out.put(key, v2);
			} else {
				out.put(key, val);
			}
		}
		return out;
	}

	static Properties read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			Object o = XmlStreamHandler.readXMLStAX(in);
			if (!(o instanceof Properties)) {
				throw new Exception("it is not a settings file");
			}
			return (Properties) o;
		} finally {
			in.close();
		}
	}

	static void write(File f, Properties p, String root) throws Exception {
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			// Checking exists() again covers the folder being made by someone else between the two
			// checks.
			if (!dir.mkdirs() && !dir.exists())
				throw new Exception("the folder " + dir.getPath() + " cannot be made");
			NodeIdentity.ownerOnly(dir, true);
		}
		// The whole XML is built in memory first, so a failure while writing it leaves f
		// untouched.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlStreamHandler.writeXMLObject(out, p, root);
		File tmp = new File(f.getPath() + ".new");
		Files.write(tmp.toPath(), out.toByteArray());
		// Permissions are set on the temporary file before it takes the place of f.
		NodeIdentity.ownerOnly(tmp, false);
		NodeIdentity.move(tmp, f);
	}
}
