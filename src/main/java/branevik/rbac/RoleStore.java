package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Grant;
import com.branevik.rbac.Scope;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/** The role store: rbac.XML written through a temporary file, replicated
 between the servers of a cluster, with the built-in roles served beside
 the filed ones.*/
public class RoleStore {

	/**
	 * Every change puts a new Properties here rather than editing the old one, and bumps the
	 * serial so callers can tell the set changed.
	 */
	static Properties data = new Properties();
	static long serial = 1;
	public static final String FILE = "rbac.XML";

	public static String path() {
		return ConfigFolder.path() + FILE;
	}

	/** Load from disk. A file that does not exist gives an empty store; the
	 file is written the first time a role is saved.*/
	public synchronized static void load() {
		Properties p = null;
		try {
			if (new File(path()).exists()) p = (Properties) Common.readXMLObject(path());
		} catch (Exception e) {
			Log.log("SERVER", 0, "RBAC: " + path() + " not read: " + e);
		}
		if (p == null) p = new Properties();
		if (!(p.get("roles") instanceof Vector)) p.put("roles", new Vector());
		data = p;
		// A missing or unreadable file still bumps the serial and leaves an empty role list, so
		// the code below never sees a store without "roles".
		serial++;
		// This runs after data is set, and it edits the same grants in place. Memory holds the
		// two-slash form even when the write back fails.
		twoSlashes(p);
	}

	/** Rewrites each grant's storage into the two-slash form given by
	 Scope.twoSlashes and, if any changed, writes the file back and logs the
	 roles touched. */
	static void twoSlashes(Properties p) {
		Vector roles = (Vector) p.get("roles");
		Vector changed = new Vector();
		for (int x = 0; x < roles.size(); x++) {
			if (!(roles.elementAt(x) instanceof Properties)) continue;
			Properties role = (Properties) roles.elementAt(x);
			Vector grants = role.get("grants") instanceof Vector ? (Vector) role.get("grants") : new Vector();
			for (int y = 0; y < grants.size(); y++) {
				if (!(grants.elementAt(y) instanceof Properties)) continue;
				Properties g = (Properties) grants.elementAt(y);
				String was = g.getProperty("storage");
				String now = Scope.twoSlashes(was);
				if (was != null && !was.equals(now)) {
					g.put("storage", now);
					if (!changed.contains(role.getProperty("id", ""))) changed.addElement(role.getProperty("id", ""));
				}
			}
		}
		if (changed.size() == 0) return;
		try {
			// This runs under the lock load holds.
			write(p);
			Log.log("SERVER", 0, "RBAC: the storage of role(s) " + Scope.join(changed).replace(";", ", ") + " is written with two slashes now (file://path/); it names the same folders.");
		} catch (Exception e) {
			Log.log("SERVER", 0, "RBAC: the storage of role(s) " + Scope.join(changed).replace(";", ", ") + " could not be written with two slashes: " + e + "; it is read so.");
		}
	}

	public synchronized static long serial() {
		return (serial);
	}

	/** True for the id of a built-in role from the catalog.*/
	public static boolean isBuiltin(String id) {
		return (Catalog.get().builtinRoles.containsKey(id));
	}

	/** "root" and "legacy" are reserved ids that no filed role may take.*/
	public static boolean reserved(String id) {
		return id != null && (id.trim().equalsIgnoreCase("root") || id.trim().equalsIgnoreCase("legacy"));
	}

	/** A role by id: a built-in one built from the catalog, a filed one as a
	 copy with builtin and tier filled in; null when there is none.*/
	public synchronized static Properties role(String id) {
		if (id == null) return (null);
		Catalog c = Catalog.get();
		// Built-ins are looked up first, so a filed role with a built-in id would never be served.
		// Save refuses such ids.
		Properties b = (Properties) c.builtinRoles.get(id);
		if (b != null) {
			Properties r = new Properties();
			r.put("id", id);
			r.put("name", b.getProperty("name"));
			r.put("description", b.getProperty("what"));
			r.put("builtin", "true");
			r.put("tier", b.getProperty("tier"));
			r.put("can_assign", "");
			Vector grants = new Vector();
			Vector g = resolveBuiltin(id);
			for (int x = 0; g != null && x < g.size(); x++)
				grants.addElement(((Grant) g.elementAt(x)).toProperties());
			r.put("grants", grants);
			if (id.equals("administrator")) r.put("root", "true");
			return (r);
		}
		Vector roles = (Vector) data.get("roles");
		for (int x = 0; x < roles.size(); x++) {
			Properties r = (Properties) roles.elementAt(x);
			if (r.getProperty("id", "").equals(id)) {
				// Callers get a copy; editing it does not reach the store.
				Properties copy = (Properties) com.branevik.client.Common.CLONE(r);
				copy.put("builtin", "false");
				copy.put("tier", tierOf(copy));
				return (copy);
			}
		}
		return (null);
	}

	public synchronized static Vector ids() {
		Vector v = new Vector();
		v.addAll(Catalog.get().builtinRoleIds);
		Vector roles = (Vector) data.get("roles");
		for (int x = 0; x < roles.size(); x++)
			v.addElement(((Properties) roles.elementAt(x)).getProperty("id"));
		return (v);
	}

	/** A role resolved to its grants. Grants of unknown or tier-0
	 permissions are skipped. Returns null for a null id, for
	 "administrator" and for a role that is not there. */
	public synchronized static Vector resolve(String id) {
		if (id == null) return (null);
		// A null here does not tell "administrator" from a missing role, so callers must check the
		// id themselves.
		if (id.equals("administrator")) return (null);
		if (isBuiltin(id)) return (resolveBuiltin(id));
		Properties r = role(id);
		if (r == null) return (null);
		Vector out = new Vector();
		Vector grants = (Vector) r.get("grants");
		Catalog c = Catalog.get();
		for (int x = 0; grants != null && x < grants.size(); x++) {
			Grant g = Grant.fromProperties((Properties) grants.elementAt(x), r.getProperty("name", id));
			// Grants whose permission is gone from the catalog, or is tier 0, are dropped silently
			// here. Save would refuse them instead.
			if (!c.exists(g.permission) || "0".equals(c.tier(g.permission))) continue;
			g.applyDimensions(c);
			out.addElement(g);
		}
		return (out);
	}

	/** The grants of a built-in role, read from its space-separated grant
	 list; "@U", "@J" and "@S" scope that dimension to "managed". */
	static Vector resolveBuiltin(String id) {
		Properties b = (Properties) Catalog.get().builtinRoles.get(id);
		if (b == null) return (null);
		Vector out = new Vector();
		String[] parts = b.getProperty("grants").split(" ");
		for (int x = 0; x < parts.length; x++) {
			String s = parts[x].trim();
			// "ROOT" is not a grant. Root standing comes from the "root" flag that role() sets for
			// administrator.
			if (s.equals("") || s.equals("ROOT")) continue;
			// Example: "P@U@S" gives permission "P" with users and storage scoped to "managed" and
			// jobs left null.
			String perm = s.indexOf('@') >= 0 ? s.substring(0, s.indexOf('@')) : s;
			Grant g = new Grant(
					perm,
					s.indexOf("@U") >= 0 ? "managed" : null,
					s.indexOf("@J") >= 0 ? "managed" : null,
					s.indexOf("@S") >= 0 ? "managed" : null,
					b.getProperty("name"));
			out.addElement(g);
		}
		return (out);
	}

	/** The role's tier: "0" for administrator or any tier-0 grant, "1" for
	 any tier-1 or "c" grant, else "2". */
	public static String tierOf(Properties r) {
		if (r.getProperty("id", "").equals("administrator")) return ("0");
		Catalog c = Catalog.get();
		String tier = "2";
		Vector grants = (Vector) r.get("grants");
		for (int x = 0; grants != null && x < grants.size(); x++) {
			String t = c.tier(((Properties) grants.elementAt(x)).getProperty("permission", ""));
			// One tier-0 grant ends the scan. Tiers "2" and "c" together give "1".
			if ("0".equals(t)) return ("0");
			if ("1".equals(t) || "c".equals(t)) tier = "1";
		}
		return (tier);
	}

	public synchronized static Vector canAssign(String id) {
		Vector v = new Vector();
		Properties r = role(id);
		if (r == null) return (v);
		String[] parts = r.getProperty("can_assign", "").split(",");
		for (int x = 0; x < parts.length; x++) {
			String s = parts[x].trim();
			// "administrator" is filtered even if it sits in a stored can_assign list.
			if (!s.equals("") && !s.equals("administrator") && !v.contains(s)) v.addElement(s);
		}
		return (v);
	}

	/** Save one role: validation, then the write to disk and the send to the
	 cluster. Returns null on success, else the reason it was refused.*/
	public synchronized static String save(Properties role, String by) {
		String id = role.getProperty("id", "").trim();
		// 1 to 64 characters, lower case letters, digits and "-", not starting with "-".
		if (!id.matches("[a-z0-9][a-z0-9-]{0,63}")) return ("role id must be lower case letters, digits and \"-\" (at most 64)");
		if (isBuiltin(id)) return ("built-in roles cannot be changed: " + id);
		if (reserved(id)) return ("role id " + id + " is reserved: a job's record uses it for a job that runs without role limits");
		if (role.getProperty("name", "").trim().equals("")) return ("role name is empty");
		Catalog c = Catalog.get();
		// A catalog that failed to load refuses every save, since permissions cannot be checked
		// against it.
		if (c.error != null) return (c.error);
		Vector grants = role.get("grants") instanceof Vector ? (Vector) role.get("grants") : new Vector();
		Vector clean = new Vector();
		for (int x = 0; x < grants.size(); x++) {
			if (!(grants.elementAt(x) instanceof Properties)) return ("grant " + (x + 1) + " is not a grant");
			Grant g = Grant.fromProperties((Properties) grants.elementAt(x), id);
			if (!c.exists(g.permission)) return ("unknown permission: " + g.permission);
			if ("0".equals(c.tier(g.permission))) return (g.permission + " is tier 0: only the Administrator role holds it");
			String why = Scope.validate(g.users, 'U');
			if (why == null) why = Scope.validate(g.jobs, 'J');
			if (why == null) why = Scope.validate(g.storage, 'S');
			if (why != null) return (g.permission + ": " + why);
			clean.addElement(g.toProperties());
		}
		String[] canAssign = role.getProperty("can_assign", "").split(",");
		Vector ca = new Vector();
		for (int x = 0; x < canAssign.length; x++) {
			String s = canAssign[x].trim();
			if (s.equals("")) continue;
			if (s.equals("administrator")) return ("no role can hand out the Administrator role");
			if (!s.matches("[a-z0-9][a-z0-9-]{0,63}")) return ("invalid role id in can_assign: " + s);
			if (!ca.contains(s)) ca.addElement(s);
		}
		// The record is rebuilt from the vetted fields only, so any other keys sent with the role
		// are dropped.
		Properties r = new Properties();
		r.put("id", id);
		r.put("name", role.getProperty("name").trim());
		r.put("description", role.getProperty("description", "").trim());
		r.put("grants", clean);
		// Scope.join output gets its ';' turned into ',', giving a comma list.
		r.put("can_assign", Scope.join(ca).replace(';', ','));
		r.put("modified_by", by == null ? "" : by);
		r.put("modified_time", String.valueOf(System.currentTimeMillis()));
		Vector roles = (Vector) data.get("roles");
		Vector next = new Vector();
		boolean replaced = false;
		// An existing role keeps its place in the list; a new one goes last.
		for (int x = 0; x < roles.size(); x++) {
			Properties old = (Properties) roles.elementAt(x);
			if (old.getProperty("id", "").equals(id)) {
				next.addElement(r);
				replaced = true;
			} else
				next.addElement(old);
		}
		if (!replaced) next.addElement(r);
		return (store(next, true));
	}

	public synchronized static String delete(String id) {
		if (isBuiltin(id)) return ("built-in roles cannot be deleted: " + id);
		Vector roles = (Vector) data.get("roles");
		Vector next = new Vector();
		boolean found = false;
		for (int x = 0; x < roles.size(); x++) {
			Properties old = (Properties) roles.elementAt(x);
			if (old.getProperty("id", "").equals(id)) found = true;
			else
				next.addElement(old);
		}
		if (!found) return ("no such role: " + id);
		return (store(next, true));
	}

	/** Write a new role set with the next serial; once written it becomes the
	 store and, if asked, is sent to the cluster. A failed write is logged
	 and returned, and the store stays as it was.*/
	static String store(Vector roles, boolean replicate) {
		Properties next = new Properties();
		next.put("version", "1");
		// The file serial counts up from the stored set's own "serial", which is separate from the
		// in-memory serial field.
		next.put("serial", String.valueOf(Long.parseLong(data.getProperty("serial", "0")) + 1));
		next.put("roles", roles);
		try {
			write(next);
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
			return ("rbac.XML not written: " + e.getMessage());
		}
		// The store is swapped only after the write succeeds, so a failed write leaves data and
		// serial unchanged.
		data = next;
		serial++;
		if (replicate) {
			// the replicated form: an independent copy, so the hop never shares a Vector with the store
			SharedSessionReplicated.send(Common.makeBoundary(), "branevik.rbac.roles", "info", com.branevik.client.Common.CLONE(next));
		}
		return (null);
	}

	/** Writes to a temporary file, moves the old file aside and puts the new
	 one in its place.*/
	static void write(Properties p) throws Exception {
		String path = path();
		// A ".new" left behind by an earlier failed write is removed first.
		new File(path + ".new").delete();
		Common.writeXMLObject(path + ".new", p, "rbac");
		File f = new File(path);
		if (f.exists()) new File(path + ".old").delete();
		if (f.exists() && !f.renameTo(new File(path + ".old"))) throw new Exception("could not move the old rbac.XML aside");
		// If this rename fails, the previous content stays under ".old" and the file path is empty
		// until the next write.
		if (!new File(path + ".new").renameTo(f)) throw new Exception("could not put the new rbac.XML in place");
		new File(path + ".old").delete();
	}

	/** A role set that arrives from another server replaces this one's in
	 full, once it is written to disk.*/
	public synchronized static void receive(Object o) {
		if (!(o instanceof Properties)) return;
		Properties p = (Properties) o;
		// There is no serial comparison: whatever set arrives last replaces this one. It is not
		// sent on again.
		if (!(p.get("roles") instanceof Vector)) return;
		try {
			write(p);
			data = p;
			serial++;
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	/** The roles for the API and the UI: built-ins first, filed roles after.*/
	public synchronized static Vector all() {
		Vector v = new Vector();
		Vector ids = ids();
		for (int x = 0; x < ids.size(); x++) {
			Properties r = role(ids.elementAt(x).toString());
			if (r != null) v.addElement(r);
		}
		return (v);
	}
}
