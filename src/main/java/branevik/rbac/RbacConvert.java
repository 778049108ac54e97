/*
 * Turns accounts whose merged "site" string holds legacy admin flags into role assignments with
 * user, job and storage scopes. The request path (handles, then handle) and the two migration
 * entry points share the same steps: accounts picks group/user pairs, plan builds a Properties row
 * for each, and convert writes that row into the user's own record. A report stops after planning
 * and adds dependents, which lists jobs with tier-0 tasks and file VFS roots inside protected
 * paths. Every attempted conversion is written to AuditLog with its roles on success or its reason
 * on failure.
 */
package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Grant;
import com.branevik.rbac.PathPolicy;
import com.branevik.rbac.Scope;

import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/** Converts custom-builder admin flags to authorization roles. */
public class RbacConvert
{
	/**
	 * handle treats any command other than getConversionReport as a conversion, so the two names
	 * here are the only ones it should get.
	 */
	static final String[] COMMANDS = {"getConversionReport", "convertAccounts"};

	/**
	 * The match ignores case, so "CONVERTACCOUNTS" is accepted; a null command gives false because
	 * equalsIgnoreCase(null) is false.
	 */
	public static boolean handles(String command)
	{
		for(int x = 0; x < COMMANDS.length; x++)
		{
			if(COMMANDS[x].equalsIgnoreCase(command))
				return true;
		}
		return false;
	}

	public static Object handle(String command, Properties request, Principal p, branevik.handlers.SessionCrush s) throws Exception
	{
		// The permission is required before any parameter is read, so even a read-only report
		// needs access.convert.
		RbacCommands.require(p, "access.convert", null);
		// An empty target_serverGroup becomes null below, which makes accounts scan every
		// configured group.
		String conn = RbacCommands.param(request, "target_serverGroup");
		// A non-blank accounts parameter overrides the group choice completely: only the named
		// entries are planned.
		Vector accounts = accounts(conn.equals("") ? null : conn, RbacCommands.param(request, "accounts"));
		Properties out = new Properties();
		Vector rows = new Vector();
		for(int x = 0; x < accounts.size(); x++)
			rows.addElement(plan((String[])accounts.elementAt(x)));
		out.put("accounts", rows);
		// The report path returns before anything is written.
		if(command.equalsIgnoreCase("getConversionReport"))
		{
			out.put("dependents", dependents(rows));
			return out;
		}
		Vector done = new Vector();
		for(int x = 0; x < rows.size(); x++)
		{
			Properties row = (Properties)rows.elementAt(x);
			// Rows without legacy flags are skipped and left out of "converted". This includes "no
			// such user" rows, which plan gives an empty legacy_flags.
			if(row.getProperty("legacy_flags", "").equals(""))
				continue;
			// convert returns null on success, otherwise the reason string that is shown and
			// audited.
			String why = convert(row, p);
			Properties d = new Properties();
			d.put("account", row.getProperty("serverGroup") + "/" + row.getProperty("username"));
			d.put("result", why == null ? "converted" : "not converted: " + why);
			done.addElement(d);
			AuditLog.write("convert", p.label(), "access.convert", row.getProperty("serverGroup") + "/" + row.getProperty("username"), why == null ? "allowed" : "failed", why == null ? row.getProperty("roles") : why, p.ip);
		}
		out.put("converted", done);
		return out;
	}

	/** Migration entry point: report the plan. */
	public static Properties migrationReport()
	{
		// Plans every account in every group. Unlike handle, no permission check runs here.
		Vector accounts = accounts(null, "");
		Vector rows = new Vector();
		for(int x = 0; x < accounts.size(); x++)
			rows.addElement(plan((String[])accounts.elementAt(x)));
		Properties out = new Properties();
		out.put("accounts", rows);
		return out;
	}

	/** Migration entry point: convert all (or named) accounts. */
	public static Vector migrationConvert(String named, boolean only_safe)
	{
		Vector accounts = accounts(null, named == null ? "" : named);
		// Conversions are attributed to a principal for the user "migration", and its label()
		// becomes the creator of any limited role made.
		Principal by = Principal.forUser("", "migration", new Properties());
		Vector done = new Vector();
		for(int x = 0; x < accounts.size(); x++)
		{
			Properties row = plan((String[])accounts.elementAt(x));
			// Accounts with no flags, and unknown named accounts, produce no output line at all.
			if(row.getProperty("legacy_flags", "").equals(""))
				continue;
			if(only_safe && !row.getProperty("takes_away", "").equals(""))
				continue; // only_safe skips conversions that take something away
			String why = convert(row, by);
			String account = row.getProperty("serverGroup") + "/" + row.getProperty("username");
			// Each line reads like "MainUsers/bob: converted to administrator", or ends with "not
			// converted: " and the reason.
			done.addElement(account + ": " + (why == null ? "converted to " + row.getProperty("roles") : "not converted: " + why));
			AuditLog.write("convert", "migration", "access.convert", account, why == null ? "allowed" : "failed", why == null ? row.getProperty("roles") : why, "");
		}
		return done;
	}

	/**
	 * Returns String[]{group, user} pairs. Named entries use "group/user;group/user" and split at
	 * the first '/', so "g/a/b" gives user "a/b". Entries with no '/' or a leading '/' are
	 * dropped, and named users are not checked for flags.
	 */
	static Vector accounts(String conn, String named)
	{
		Vector out = new Vector();
		if(!named.trim().equals(""))
		{
			String[] parts = named.split(";");
			for(int x = 0; x < parts.length; x++)
			{
				String entry = parts[x].trim();
				if(entry.indexOf('/') > 0)
					out.addElement(new String[] {entry.substring(0, entry.indexOf('/')), entry.substring(entry.indexOf('/') + 1)});
			}
			return out;
		}
		// Without names, the group list is conn alone, or else the server_groups setting, falling
		// back to MainUsers when that is empty.
		Vector groups = new Vector();
		if(conn != null)
			groups.addElement(conn);
		else
		{
			Vector sg = ServerStatus.VG("server_groups");
			for(int x = 0; (sg != null) && (x < sg.size()); x++)
				groups.addElement(sg.elementAt(x).toString());
			if(groups.size() == 0)
				groups.addElement("MainUsers");
		}
		for(int g = 0; g < groups.size(); g++)
		{
			Vector users = new Vector();
			// A group whose user list fails is logged and contributes no users, and the scan goes
			// on.
			try { UserTools.refreshUserList(groups.elementAt(g).toString(), users); } catch(Exception e) { Log.log("SERVER", 1, e); }
			for(int x = 0; x < users.size(); x++)
			{
				String u = users.elementAt(x).toString();
				Properties merged = UserTools.ut.getUser(groups.elementAt(g).toString(), u, true);
				// Only users whose merged site has at least one catalog flag are kept.
				if((merged != null) && (adminFlags(merged.getProperty("site", ""))).size() > 0)
					out.addElement(new String[] {groups.elementAt(g).toString(), u});
			}
		}
		return out;
	}

	/**
	 * A flag counts when "(KEY)" appears in the uppercased site, e.g. "(CONNECT)(USER_ADMIN)"
	 * yields both when both are catalog keys. Result order follows Hashtable key enumeration.
	 */
	static Vector adminFlags(String site)
	{
		Vector v = new Vector();
		java.util.Enumeration e = Catalog.get().legacyFlags.keys();
		String s = site.toUpperCase();
		while(e.hasMoreElements())
		{
			String f = e.nextElement().toString();
			if(s.indexOf("(" + f + ")") >= 0)
				v.addElement(f);
		}
		return v;
	}

	/**
	 * Builds the conversion row for one account from its merged record: roles, scopes, what the
	 * conversion removes, and whether the account is root-equivalent now.
	 */
	static Properties plan(String[] account)
	{
		String conn = account[0];
		String user = account[1];
		Properties row = new Properties();
		row.put("serverGroup", conn);
		row.put("username", user);
		Properties merged = UserTools.ut.getUser(conn, user, true);
		if(merged == null)
		{
			row.put("error", "no such user");
			row.put("legacy_flags", "");
			return row;
		}
		Vector flags = adminFlags(merged.getProperty("site", ""));
		Catalog c = Catalog.get();
		Vector roles = new Vector();
		Vector takes = new Vector();
		boolean rootEq = false;
		String scopeUsers = "all", scopeJobs = "all", scopeStorage = "all", limitedRole = null;
		for(int x = 0; x < flags.size(); x++)
		{
			String f = flags.elementAt(x).toString();
			Properties lf = (Properties)c.legacyFlags.get(f);
			// CONNECT maps straight to administrator, which later replaces everything else.
			if(f.equals("CONNECT"))
				roles.addElement("administrator");
			else if(f.equals("USER_ADMIN"))
			{
				// A limited admin is its folder plus folder-capped permissions.
				String agn = merged.getProperty("admin_group_name", "").split(",")[0].trim();
				// Scopes use only the first admin_group_name. For conn MainUsers and "sales, ops"
				// the result is "group:MainUsers/sales;user:MainUsers/sales", jobs "folder:sales/"
				// and storage "vfs:MainUsers/sales".
				scopeUsers = "group:" + conn + "/" + agn + ";user:" + conn + "/" + agn;
				scopeJobs = "folder:" + agn + "/";
				scopeStorage = "vfs:" + conn + "/" + agn;
				limitedRole = limitedRoleId(merged.getProperty("allowed_config", ""));
				if(!roles.contains(limitedRole))
					roles.addElement(limitedRole);
				takes.addElement("USER_ADMIN: " + lf.getProperty("conversion_takes_away"));
			}
			else
			{
				// stands_for is a comma list. Each item is cut at its first space ("abc def"
				// becomes "abc") and kept only if it names a builtin role not already added.
				String[] parts = lf.getProperty("stands_for").split(",");
				for(int y = 0; y < parts.length; y++)
				{
					String w = parts[y].trim();
					if(w.indexOf(' ') > 0)
						w = w.substring(0, w.indexOf(' '));
					if(RoleStore.isBuiltin(w) && !roles.contains(w))
						roles.addElement(w);
				}
				// JOB_EDIT counts as root-equivalent unless the account also has USER_ADMIN, whose
				// folder scope then limits jobs.
				if(lf.getProperty("root_equivalent").equals("yes") || (f.equals("JOB_EDIT") && !flags.contains("USER_ADMIN")))
					rootEq = true;
				// Only flags whose catalog text is not exactly "Nothing." are reported as taking
				// something away.
				if(!lf.getProperty("conversion_takes_away").equals("Nothing."))
					takes.addElement(f + ": " + lf.getProperty("conversion_takes_away"));
			}
		}
		// administrator subsumes everything else.
		if(roles.contains("administrator"))
		{
			// Dropping the takes-away list means administrator conversions pass migrationConvert's
			// only_safe filter.
			roles.removeAllElements();
			roles.addElement("administrator");
			takes.removeAllElements();
		}
		row.put("legacy_flags", Scope(flags));
		row.put("site", merged.getProperty("site", ""));
		// Roles are stored comma-separated, because convert splits them on commas.
		row.put("roles", Scope(roles).replace(';', ','));
		row.put("scope_users", roles.contains("administrator") ? "" : scopeUsers);
		row.put("scope_jobs", roles.contains("administrator") ? "" : scopeJobs);
		row.put("scope_storage", roles.contains("administrator") ? "" : scopeStorage);
		row.put("root_equivalent_now", String.valueOf(rootEq || roles.contains("administrator")));
		row.put("takes_away", Scope(takes).replace(";", " | "));
		// limited_role and its raw allowed_config are present only for USER_ADMIN accounts.
		// convert uses both to create the role.
		if(limitedRole != null)
			row.put("limited_role", limitedRole);
		if(limitedRole != null)
			row.put("limited_allowed_config", merged.getProperty("allowed_config", ""));
		return row;
	}

	static String Scope(Vector v)
	{
		// The single join point for lists that this class stores or compares.
		return Scope.join(v);
	}

	/** A stable id for one limited-admin exact-permission set. */
	static String limitedRoleId(String allowedConfig)
	{
		// A blank allowed_config shares the "user-manager" role, and so does a failed digest.
		if(allowedConfig.trim().equals(""))
			return "user-manager";
		try
		{
			// The id is the first 4 bytes of SHA-256 over the normalized config, as 8 hex digits.
			// "| 0x100" then substring(1) pads each byte, so 0x0a becomes "10a", then "0a".
			// Reordered or repeated items give the same id.
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(normalize(allowedConfig).getBytes("UTF8"));
			String h = "";
			for(int x = 0; x < 4; x++)
				h += Integer.toHexString(digest[x] & 0xff | 0x100).substring(1);
			return "legacy-limited-" + h;
		}
		catch(Exception e)
		{
			return "user-manager";
		}
	}

	/**
	 * Trims items, drops blanks and duplicates, and sorts them, e.g. " b,a,,b" becomes a and b
	 * joined in that order.
	 */
	static String normalize(String allowedConfig)
	{
		Vector v = new Vector();
		String[] parts = allowedConfig.split(",");
		for(int x = 0; x < parts.length; x++)
		{
			if(!parts[x].trim().equals("") && !v.contains(parts[x].trim()))
				v.addElement(parts[x].trim());
		}
		java.util.Collections.sort(v);
		return Scope(v);
	}

	/** Creates the limited role only when no role with this id exists yet. */
	static String ensureLimitedRole(String id, String allowedConfig, String by)
	{
		// An existing role is reused unchanged and null means no error. Otherwise the result of
		// RoleStore.save is returned, and convert treats anything non-null as a failure reason.
		if(RoleStore.role(id) != null)
			return null;
		Catalog c = Catalog.get();
		Vector allowed = new Vector();
		String[] parts = allowedConfig.split(",");
		for(int x = 0; x < parts.length; x++)
			allowed.addElement(parts[x].trim());
		Vector grants = new Vector();
		// These grants are given to every limited role whatever allowed_config says.
		String[] base = {"users.user.list", "users.user.view", "users.vfs.browse", "users.vfs.test", "users.versions.view", "users.user.refresh", "users.groups.edit", "users.groups.create", "users.groups.rename", "users.groups.delete", "users.user.block"};
		for(int x = 0; x < base.length; x++)
			grants.addElement(grant(base[x]));
		if(allowed.contains("create_user"))
			grants.addElement(grant("users.user.create"));
		if(allowed.contains("delete_user"))
			grants.addElement(grant("users.user.delete"));
		if(allowed.contains("modify_inheritance"))
			grants.addElement(grant("users.inheritance.edit"));
		// Each non-tier-0 permission gets one grant listing the fields that map to it and are
		// allowed. Permissions with no such field get no grant.
		java.util.Enumeration e = c.fieldGroups.keys();
		while(e.hasMoreElements())
		{
			String perm = e.nextElement().toString();
			if("0".equals(c.tier(perm)))
				continue;
			Vector keys = new Vector();
			java.util.Enumeration k = c.fieldPermission.keys();
			while(k.hasMoreElements())
			{
				String key = k.nextElement().toString();
				// Comma-wrapping makes this an exact element match, so "a.b" does not match
				// "a.bc". Some fields are enabled by differently named items, such as root_dir by
				// VFS.
				if((("," + c.fieldPermission.getProperty(key) + ",").indexOf("," + perm + ",") >= 0)
					&& (allowed.contains(key) || (key.equals("root_dir") && allowed.contains("VFS")) || (key.equals("linked_vfs") && allowed.contains("VFS_LINKING")) || (key.equals("allowed_protocols") && allowed.contains("CONNECTIONS_PER_PROTOCOL")) || (key.equals("max_logins") && allowed.contains("account_enabled"))))
					keys.addElement(key);
			}
			if(keys.size() == 0)
				continue;
			Properties g = grant(perm);
			g.put("fields", Scope(keys).replace(';', ','));
			// VFS edit and path grants are limited to managed storage.
			if(perm.equals("users.user.edit.vfs") || perm.endsWith(".paths"))
				g.put("storage", "managed");
			grants.addElement(g);
		}
		Properties role = new Properties();
		role.put("id", id);
		// The name shows the hex suffix after the last '-', e.g. "legacy-limited-0a1b2c3d" gives
		// "0a1b2c3d".
		role.put("name", "Legacy limited admin " + id.substring(id.lastIndexOf('-') + 1));
		role.put("description", "Converted from a limited admin with allowed_config: " + normalize(allowedConfig).replace(';', ','));
		role.put("can_assign", "");
		role.put("grants", grants);
		return RoleStore.save(role, by);
	}

	static Properties grant(String perm)
	{
		// Only the permission is set, and the catalog fills the remaining dimensions.
		Grant g = new Grant(perm, null, null, null, "");
		g.applyDimensions(Catalog.get());
		return g.toProperties();
	}

	/**
	 * Order matters: the license check and limited-role creation both run before the user record
	 * is written, so a refusal leaves the account untouched.
	 */
	static String convert(Properties row, Principal by)
	{
		try
		{
			String conn = row.getProperty("serverGroup");
			String user = row.getProperty("username");
			Properties planned = new Properties();
			planned.put("rbac_roles", row.getProperty("roles", ""));
			String unlicensed = RbacUsers.licenseRefusal(planned, UserTools.ut.getUser(conn, user, false));
			if(unlicensed != null)
				return unlicensed;
			if(row.containsKey("limited_role") && !row.getProperty("limited_role").equals("user-manager"))
			{
				String why = ensureLimitedRole(row.getProperty("limited_role"), row.getProperty("limited_allowed_config", ""), by.label());
				if(why != null)
					return why;
			}
			// The own record, not the merged one, is rewritten so inherited values are not copied
			// into it.
			Properties own = UserTools.ut.getUser(conn, user, false);
			if(own == null)
				return "no such user";
			// The merged site is saved as rbac_site_before. The flags are removed from it, and
			// once any flag is removed the kept string is uppercased.
			String site = row.getProperty("site", "");
			String kept = site;
			Vector flags = adminFlags(site);
			for(int x = 0; x < flags.size(); x++)
				kept = branevik.handlers.Common.replace_str(kept.toUpperCase(), "(" + flags.elementAt(x) + ")", "");
			own.put("rbac_site_before", site);
			own.put("site", kept);
			String roles = own.getProperty("rbac_roles", "");
			// Roles are appended without duplicates: existing "a" plus planned "a,b" gives "a,b".
			String[] add = row.getProperty("roles", "").split(",");
			for(int x = 0; x < add.length; x++)
				if(!add[x].trim().equals("") && (("," + roles + ",").indexOf("," + add[x].trim() + ",") < 0))
					roles = roles + (roles.equals("") ? "" : ",") + add[x].trim();
			own.put("rbac_roles", roles);
			// Empty scopes, as for administrator, leave any existing scope fields as they are.
			if(!row.getProperty("scope_users", "").equals(""))
				own.put("rbac_scope_users", row.getProperty("scope_users"));
			if(!row.getProperty("scope_jobs", "").equals(""))
				own.put("rbac_scope_jobs", row.getProperty("scope_jobs"));
			if(!row.getProperty("scope_storage", "").equals(""))
				own.put("rbac_scope_storage", row.getProperty("scope_storage"));
			UserTools.writeUser(conn, user, own);
			// Reloads the in-memory copy so the new roles apply without a restart.
			UserTools.ut.forceMemoryReload(user);
			return null;
		}
		catch(Exception e)
		{
			// Any exception becomes the failure reason returned to the caller.
			Log.log("SERVER", 0, e);
			return e.toString();
		}
	}

	/** Reports jobs with tier-0 tasks and VFS file destinations inside protected paths. */
	static Properties dependents(Vector rows)
	{
		Properties out = new Properties();
		// Jobs whose task lists include tier-0 work.
		Vector jobs = new Vector();
		try
		{
			// Job folders are read from the jobs/ folder under jobs_location. A scan failure is
			// logged and gives an empty list.
			java.io.File root = new java.io.File(ServerStatus.SG("jobs_location") + "jobs/");
			scanJobs(root, root, jobs);
		}
		catch(Exception e) { Log.log("SERVER", 1, e); }
		out.put("jobs_with_tier0_tasks", jobs);
		// File VFS destinations inside protected paths, for the reported server groups.
		Vector vfs = new Vector();
		PathPolicy pp = new PathPolicy(branevik.rbac.RbacServer.protectedPaths(), null, branevik.rbac.RbacServer.resolver);
		Vector seen = new Vector();
		for(int x = 0; x < rows.size(); x++)
		{
			String conn = ((Properties)rows.elementAt(x)).getProperty("serverGroup");
			// Each server group is checked once, however many rows name it.
			if(seen.contains(conn))
				continue;
			seen.addElement(conn);
			Vector users = new Vector();
			// A group whose user list fails is logged and reported as not checked.
			try { UserTools.refreshUserList(conn, users); } catch(Exception e) { Log.log("SERVER", 1, e); vfs.addElement(conn + ": user list could not be read, not checked"); }
			for(int y = 0; y < users.size(); y++)
			{
				Vector urls = UserTools.vfsTopUrls(conn, users.elementAt(y).toString());
				for(int z = 0; z < urls.size(); z++)
				{
					String u = urls.elementAt(z).toString();
					// Only file: roots can fall inside protected server paths, so other URL
					// schemes are skipped.
					if(!u.toLowerCase().startsWith("file:"))
						continue;
					// check returns a reason for a protected path and null otherwise.
					String why = pp.check(Scope.fileRoot(u));
					if(why != null)
						vfs.addElement(conn + "/" + users.elementAt(y) + ": " + why);
				}
			}
		}
		out.put("vfs_in_server_files", vfs);
		return out;
	}

	static void scanJobs(java.io.File root, java.io.File dir, Vector out)
	{
		// Recurses into every subdirectory, including job folders. A job.XML that cannot be read
		// is skipped silently, and hits are reported relative to root, e.g. "team/nightly/".
		java.io.File[] list = dir.listFiles();
		for(int x = 0; (list != null) && (x < list.length); x++)
		{
			if(list[x].isDirectory())
			{
				java.io.File jx = new java.io.File(list[x], "job.XML");
				if(jx.exists())
				{
					try
					{
						Properties job = (Properties)com.branevik.job.JobFilesHandler.readXMLObject(jx.getPath());
						Vector types = RbacJobs.tier0Tasks(job);
						if(types.size() > 0)
							out.addElement(root.toURI().relativize(list[x].toURI()).getPath() + ": " + Scope(types).replace(';', ','));
					}
					catch(Exception e) { }
				}
				scanJobs(root, list[x], out);
			}
		}
	}
}
