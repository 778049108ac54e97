package branevik.rbac;

import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** Role and license checks on saving a user record, and the role layers of a user. */
public class RbacUsers {

	// the role keys a user record may carry
	public static final String[] RBAC_KEYS = { "rbac_roles", "rbac_exclude", "rbac_inherit", "rbac_scope_users", "rbac_scope_jobs",
			"rbac_scope_storage" };

	/** Copies the role keys (and "rbac_site_before") that the next record
	 lacks from the stored record.*/
	public static void keepAccessKeys(Properties next, Properties stored) {
		// Either record missing leaves the next record as it is.
		if (next == null || stored == null) return;
		// The bound is "<=" on purpose: the extra pass past the last role key handles
		// "rbac_site_before".
		for (int x = 0; x <= RBAC_KEYS.length; x++) {
			String k = x < RBAC_KEYS.length ? RBAC_KEYS[x] : "rbac_site_before";
			// Only keys absent from the next record are copied. A key present with an empty value
			// stays empty, so a save can clear a key but not drop it by leaving it out.
			if (!next.containsKey(k) && stored.containsKey(k)) next.put(k, stored.get(k));
		}
	}

	/** If this install carries no PGP license, refuses a save that sets a
	 PGP key other than the stored one. Returns a refusal sentence, or null
	 when the save may proceed.*/
	static String pgpRefusal(Properties new_props, Properties old) {
		if (new_props == null || Licensing.has(Feature.PGP)) return null;
		String[] keys = { "filePublicEncryptionKey", "fileDecryptionKey" };
		for (int x = 0; x < keys.length; x++) {
			// A key left out of the save passes. A key that is sent but empty passes too, so
			// clearing a PGP key is allowed without the license.
			if (!new_props.containsKey(keys[x])) continue;
			String v = new_props.getProperty(keys[x], "").trim();
			// Both sides are trimmed before comparing, so a value that differs only by surrounding
			// spaces counts as unchanged.
			String old_v = (old == null ? "" : old.getProperty(keys[x], "")).trim();
			if (v.equals("") || v.equals(old_v)) continue;
			return "The PGP key cannot be set: " + Licensing.refused(Feature.PGP, "a user's PGP key");
		}
		return null;
	}

	/** If saving this record may GIVE a role that is not in the role store,
	 say so plainly. A user can be given only an existing role; taking roles
	 away is always fine. Compared against the stored record, like the
	 licensing refusal. Returns a complete message, or null when every given
	 role exists. */
	public static String unknownRoleRefusal(Properties new_props, Properties old) {
		if (new_props == null || !new_props.containsKey("rbac_roles")) return null;
		// The commas around the list make the lookup below match whole ids only. Stored "ops,
		// audit" becomes ",ops,audit,", which matches "audit" but not "aud".
		String has = "," + (old == null ? "" : old.getProperty("rbac_roles", "")).replace(" ", "").toLowerCase() + ",";
		Vector unknown = new Vector();
		String[] given = new_props.getProperty("rbac_roles", "").split(",");
		for (int x = 0; x < given.length; x++) {
			String id = given[x].trim().toLowerCase();
			// A role the stored record already holds is not looked up, so a user keeps a role even
			// after it leaves the store.
			if (id.equals("") || has.indexOf("," + id + ",") >= 0) continue;
			// Each unknown id is named once, even if it is given twice.
			if (unknown.contains(id)) continue;
			if (RoleStore.role(id) == null) unknown.addElement(id);
		}
		if (unknown.size() == 0) return null;
		StringBuffer s = new StringBuffer();
		for (int x = 0; x < unknown.size(); x++) s.append(x == 0 ? "" : ", ").append(unknown.elementAt(x));
		return (unknown.size() == 1 ? "There is no role " : "There are no roles ") + s + ": a user can be given only a role that exists.";
	}

	/** The PGP refusal first; then, if saving this record may GIVE a role this
	 install's license does not cover, say so plainly. Without a license every
	 role but "administrator" is refused. Roles already in the stored record
	 are never stopped. Returns a complete message, or null when everything
	 may be given.*/
	public static String licenseRefusal(Properties new_props, Properties old) {
		String pgp = pgpRefusal(new_props, old);
		if (pgp != null) return pgp;
		if (new_props == null || !new_props.containsKey("rbac_roles")) return null;
		// With the license, nothing on roles is refused here. Without it, only roles the user
		// already had and "administrator" pass.
		if (Licensing.has(Feature.RBAC)) return null;
		String had = "," + (old == null ? "" : old.getProperty("rbac_roles", "")).replace(" ", "").toLowerCase() + ",";
		String[] given = new_props.getProperty("rbac_roles", "").split(",");
		for (int x = 0; x < given.length; x++) {
			String id = given[x].trim().toLowerCase();
			if (id.equals("") || id.equals("administrator")) continue;
			if (had.indexOf("," + id + ",") < 0)
				return "The role " + id + " cannot be given: " + Licensing.refused(Feature.RBAC, "giving a role");
		}
		return null;
	}

	/** The inheritance chain of a user: default first, then the inherited
	 parents, the user itself last, each with its stored role keys and site. */
	public static Vector layers(String connection, String username) {
		Vector out = new Vector();
		Vector names = new Vector();
		names.addElement("default");
		Properties inheritance = UserTools.getInheritance(connection);
		Vector my_layers = null;
		// The username is matched ignoring case. If several keys match, the last one enumerated
		// wins.
		for (Enumeration e = inheritance.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.equalsIgnoreCase(username) && inheritance.get(k) instanceof Vector) my_layers = (Vector) inheritance.get(k);
		}
		// With inherited parents [a, b] for user u, the names are default, a, b, u and the kinds
		// are default, parent, parent, user.
		for (int x = 0; my_layers != null && x < my_layers.size(); x++)
			names.addElement(my_layers.elementAt(x).toString());
		names.addElement(username);
		for (int x = 0; x < names.size(); x++) {
			String name = names.elementAt(x).toString();
			// A user that cannot be read still gives a layer, with every key and the site empty.
			Properties u = UserTools.ut.getUser(connection, name, false);
			Properties layer = new Properties();
			layer.put("layer", name);
			layer.put("kind", x == 0 ? "default" : (x == names.size() - 1 ? "user" : "parent"));
			for (int xx = 0; xx < RBAC_KEYS.length; xx++)
				layer.put(RBAC_KEYS[xx], u == null ? "" : u.getProperty(RBAC_KEYS[xx], ""));
			layer.put("site", u == null ? "" : u.getProperty("site", ""));
			out.addElement(layer);
		}
		return out;
	}
}
