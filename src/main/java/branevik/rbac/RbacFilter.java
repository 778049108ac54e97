package branevik.rbac;

import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.rbac.Target;

import java.util.Properties;
import java.util.Vector;

/** Response filtering for limited admins. */
public class RbacFilter
{
	/** The session's principal when it needs filtering, else null (unlimited). */
	public static Principal limited()
	{
		Actor actor = Current.get();
		// A null return means no filtering. This covers no actor, a root-equivalent actor, or an
		// actor whose principal is not a Principal.
		if((actor == null) || actor.rootEquivalent || !(actor.principal instanceof Principal))
			return null;
		return (Principal)actor.principal;
	}

	/** Masks secrets for a limited session. */
	public static Object mask(Object o)
	{
		return limited() == null ? o : Secrets.mask(o);
	}

	/** May the session act on this user (true when the session is not limited)? */
	public static boolean allows(String conn, String user, String permission)
	{
		Principal p = limited();
		return (p == null) || Authz.can(p, permission, Target.user(conn, user)).allowed;
	}

	/** The session's server group and user name; @AutoDomain sessions take the group from after the last '@' of the user name. */
	public static String[] sessionUser(Properties user_info)
	{
		String user = user_info.getProperty("user_name", "");
		// the connection group is the session's listener's (its linkedServer), not the listener's address
		branevik.handlers.SessionCrush s = branevik.handlers.SessionCrush.of(user_info.get("session"));
		String conn = (s == null) ? user_info.getProperty("listen_ip_port", "") : s.group();
		// For example, "a@b@grp" on @AutoDomain gives group "grp" and user "a@b".
		if(conn.equals("@AutoDomain") && (user.indexOf('@') >= 0))
		{
			conn = user.substring(user.lastIndexOf('@') + 1);
			user = user.substring(0, user.lastIndexOf('@'));
		}
		return new String[] {conn, user};
	}

	/** May the session see this session row? */
	public static boolean seesSession(Properties user_info)
	{
		Principal p = limited();
		if(p == null)
			return true;
		String[] who = sessionUser(user_info);
		// Session rows with an empty user name are always hidden from limited sessions.
		return (!who[1].equals("")) && Authz.can(p, "server.sessions.view", Target.user(who[0], who[1])).allowed;
	}

	/** Drop denied account names from a Vector of them. */
	public static Vector users(String conn, Vector names, String permission)
	{
		Principal p = limited();
		// Null input is returned unchanged.
		if((p == null) || (names == null))
			return names;
		Vector out = new Vector();
		for(int x = 0; x < names.size(); x++)
		{
			String n = names.elementAt(x).toString();
			if(Authz.can(p, permission, Target.user(conn, n)).allowed)
				out.addElement(n);
		}
		return out;
	}

	/** Drop denied members (and emptied groups the actor does not own) from a groups Properties. */
	public static Properties groups(String conn, Properties groups)
	{
		Principal p = limited();
		if((p == null) || (groups == null))
			return groups;
		Properties out = new Properties();
		java.util.Enumeration e = groups.keys();
		while(e.hasMoreElements())
		{
			String g = e.nextElement().toString();
			Object o = groups.get(g);
			// Entries that are not a Vector are dropped from limited output.
			if(!(o instanceof Vector))
				continue;
			Vector members = users(conn, (Vector)o, "users.user.view");
			// A group is kept when visible members remain, or when the actor owns it even if it is
			// empty.
			if((members.size() > 0) || RbacUserGuard.ownsGroup(p, conn, g))
				out.put(g, members);
		}
		return out;
	}

	/** Drop denied entries from the inheritance map (keys are account names). */
	public static Properties inheritance(String conn, Properties inheritance)
	{
		Principal p = limited();
		if((p == null) || (inheritance == null))
			return inheritance;
		Properties out = new Properties();
		java.util.Enumeration e = inheritance.keys();
		while(e.hasMoreElements())
		{
			String u = e.nextElement().toString();
			if(Authz.can(p, "users.user.view", Target.user(conn, u)).allowed)
				out.put(u, inheritance.get(u));
		}
		return out;
	}

	/** Drop denied job names from the listing Vector. */
	public static Vector jobs(Vector all)
	{
		Principal p = limited();
		if((p == null) || (all == null))
			return all;
		Vector out = new Vector();
		for(int x = 0; x < all.size(); x++)
		{
			Object o = all.elementAt(x);
			// Entries may be Properties carrying a name, or anything else, which is checked by its
			// string value.
			String name = (o instanceof Properties) ? ((Properties)o).getProperty("name", "") : String.valueOf(o);
			if(Authz.can(p, "jobs.job.list", Target.job(name)).allowed)
				out.addElement(o);
		}
		return out;
	}

	/** A job without view-secrets has its secret fields blanked. */
	public static Object job(Object job, String name)
	{
		Principal p = limited();
		if((p == null) || !(job instanceof Properties))
			return job;
		return Authz.can(p, "jobs.job.view-secrets", Target.job(name)).allowed ? job : Secrets.mask(job);
	}

	/** Drop denied rows from a Vector of Properties, naming each one's identity property. */
	public static Vector rows(String conn, Vector rows, String key, String permission)
	{
		Principal p = limited();
		if((p == null) || (rows == null))
			return rows;
		Vector out = new Vector();
		for(int x = 0; x < rows.size(); x++)
		{
			Object o = rows.elementAt(x);
			// Non-Properties rows are dropped. A row missing key is checked against an empty user
			// name.
			if(!(o instanceof Properties))
				continue;
			String n = ((Properties)o).getProperty(key, "");
			if(Authz.can(p, permission, Target.user(conn, n)).allowed)
				out.addElement(o);
		}
		return out;
	}
}
