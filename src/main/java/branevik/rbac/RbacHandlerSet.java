/*
 * Fills the command table in RbacHandlers with per-command checks for role-based accounts, and
 * runs once from that class's static initializer. Each handler validates the request, calls Authz
 * through require, and sets r.site and r.guard when it accepts. It refuses by throwing an
 * Exception with the reason, whereas the unscoped catalog handlers it wraps refuse by setting
 * r.refused. Keys are lower-cased and a later register call replaces an earlier one. So the named
 * handlers registered after registerLegacy and the admin-action loop take over any catalog row of
 * the same name.
 */
package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Target;

import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;
import branevik.sessions.SessionCommands;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Registers the handlers for the admin commands that work differently under role-based access.
 * <p>
 * Changes check the target named in the request, and job commands check every job name
 * they are given.
 */
class RbacHandlerSet {

	/**
	 * The order matters: catalog-driven legacy handlers go in first, so every explicit
	 * registration that follows wins over a same-named row.
	 */
	static void registerAll() {
		registerLegacy();
		registerJobs();
		RbacPrefs.register();
		registerControl();

		// Hands the whole decision to RbacUserGuard.checkSetUserItem, and this handler sets no
		// field of r itself.
		RbacHandlers.register("setUserItem", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				RbacUserGuard.checkSetUserItem(p, s, request, r);
			}
		});
		RbacHandlers.register("getUser", viewUser());
		// With identity false and readOnly true, target takes the plain Authz path against the
		// named user, and r.guard ends false.
		RbacHandlers.register("getUserVersions", target("users.versions.view", "(USER_VIEW)", false, true));
		RbacHandlers.register("refreshUser", target("users.user.refresh", "(USER_ADMIN)", false, true));
		// With identity true, target goes through RbacUserGuard.touch and leaves r.guard true.
		RbacHandlers.register("getUserXMLListing", target("users.vfs.browse", "(USER_VIEW)", true, false));
		RbacHandlers.register("testVFS", target("users.vfs.test", "(USER_VIEW)", true, false));
		RbacHandlers.register("getUserList", holds("users.user.list", "(USER_VIEW)"));

		// Only the group and inheritance listings are open to role-based access.
		RbacHandlers.register("getUserXML", new RbacHandlers.Handler() {

			{
				// An anonymous class takes no constructor arguments, so readOnly is set in an
				// instance initializer.
				this.readOnly = true;
			}

			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				// A missing xmlItem reads as "", so the request is refused with an empty item
				// name.
				String item = request.getProperty("xmlItem", "");
				if (!item.equals("group") && !item.equals("inheritance")) throw new Exception("xmlItem " + item + " is not open to role-based access");

				sameGroup(s, request);
				// The target is null, so the permission is checked without naming a particular
				// user.
				require(p, "users.user.view", null);
				r.site = "(USER_VIEW)";
				r.guard = false;
			}
		});
		RbacHandlers.register("getDeletedUsers", holds("users.deleted.view", "(USER_VIEW)"));
		RbacHandlers.register("sendPassEmail", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				sameGroup(s, request);

				// Custom e-mail fields are refused; the template is sent as it is.
				String[] fields = new String[] { "emailSubject", "emailBody", "emailFrom", "emailCC", "emailBCC", "emailReplyTo", "emailTo" };
				// All seven fields are checked, and any non-empty value refuses the whole request,
				// even a single space.
				for (int x = 0; x < fields.length; x++)
					if (!request.getProperty(fields[x], "").equals("")) throw new Exception(fields[x] + ": a role-based account sends the template as it is");

				// '+' becomes a space before decoding, as in form encoding, so "jo+smith" names
				// "jo smith".
				String user = Common.url_decode(request.getProperty("user_name", "").replace('+', ' '));
				// touch returns null to allow, or else the refusal reason; identity is passed as
				// true here.
				String why = RbacUserGuard.touch(p, RbacServer.connOf(s), user, "users.user.password.email", true);
				if (why != null) throw new Exception(why);
				r.site = "(USER_EDIT)";
				r.guard = false;
			}
		});
	}

	/** Registers a handler for every legacy row of the catalog's commands. */
	static void registerLegacy() {
		Catalog c = Catalog.get();
		// If the catalog failed to load, no catalog rows are registered, but registerAll still
		// adds the named handlers.
		if (c.error != null) return;
		Enumeration e = c.commands.elements();
		while (e.hasMoreElements()) {
			Catalog.Command row = (Catalog.Command) e.nextElement();
			if (!row.implKind().equals("legacy")) continue;

			// base needs every permission in the row, checked against Target.none(). A denial sets
			// r.refused instead of throwing.
			final RbacHandlers.Handler base = RbacHandlers.unscoped(row.implFlag(), RbacGate.readOnlyRow(row));
			// detectCloudVmIdentity runs without the guard
			final boolean fixedEndpoint = row.name.equalsIgnoreCase("detectCloudVmIdentity");
			RbacHandlers.Handler h = new RbacHandlers.Handler() {
				@Override
				public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
					noInstance(request);
					// base reads its permissions from the row passed in at check time, which
					// shadows the loop's row.
					base.check(p, s, request, row, r);
					// Runs even when base refused, so the guard is off for that endpoint either
					// way.
					if (fixedEndpoint) r.guard = false;
				}
			};
			// The wrapper reports the same read-only status as the catalog row it wraps.
			h.readOnly = base.readOnly;
			RbacHandlers.register(row.name, h);
		}
	}

	/**
	 * Job commands, each checked against the job names it is given.
	 */
	static void registerJobs() {
		RbacHandlers.register("getJob", new RbacHandlers.Handler() {

			{
				this.readOnly = true;
			}

			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				// An absent or empty name means a listing, which needs jobs.job.list rather than a
				// per-job view grant.
				String name = jobParam(request, "name");
				if (name.equals(""))
					require(p, "jobs.job.list", null);
				else
					require(p, "jobs.job.view", Target.job(name));
				r.site = "(JOB_VIEW)";
				r.guard = false;
				// r.actor carries the caller so RbacFilter and RbacJobs can tell whom the job runs
				// for.
				r.actor = unguarded(p);
			}
		});
		RbacHandlers.register("addJob", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				String name = com.branevik.client.Common.dots(jobParam(request, "name"));
				name = JobScheduler.safeName(name);
				// An empty name after dots and safeName is refused before the job data is parsed.
				if (name.equals("")) throw new Exception("name is missing");
				Object o = RbacCommands.xmlParam(request, "data");
				// Any value of data that is not a Properties, null included, is refused.
				if (!(o instanceof Properties)) throw new Exception("data is not a job");
				// The Properties object checked and stamped here is the same one written back
				// below.
				RbacJobs.checkAndStampRole(p, (Properties) o, decoded(request, "run_as"), name);

				// The stamped job replaces the one in the request.
				request.put("data", Common.url_encode(RbacUserGuard.xml((Properties) o, "job")));
				r.site = "(JOB_EDIT)";
				r.guard = false;
				r.actor = unguarded(p);
			}
		});
		RbacHandlers.register("removeJob", jobChange("jobs.job.delete", "name"));
		RbacHandlers.register("schedulePlanList", new RbacHandlers.Handler() {

			{
				this.readOnly = true;
			}

			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				require(p, "jobs.job.list", null);
				r.site = "(JOB_VIEW)";
				r.guard = false;
			}
		});
		// Both the old and the new name are checked.
		RbacHandlers.register("renameJob", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				String prior = jobParam(request, "priorName");
				String name = jobParam(request, "name");
				if (prior.equals("") || name.equals("")) throw new Exception("priorName and name are needed");
				// Checking both names keeps a job from being renamed into a name outside the
				// caller's scope. mayChange below checks only the prior name.
				require(p, "jobs.job.rename", Target.job(prior));
				require(p, "jobs.job.rename", Target.job(name));
				String why = RbacJobs.mayChange(p, prior);
				if (why != null) throw new Exception(why);
				r.site = "(JOB_EDIT)";
				r.guard = false;
			}
		});
		RbacHandlers.register("changeJobStatus", jobList("jobs.run.control", "scheduleName", "(JOB_RUN)"));
		RbacHandlers.register("testJobSchedule", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				// For example "a; b;" splits to "a" and " b", because split drops trailing empty
				// pieces, and each piece is trimmed below.
				String[] names = jobParam(request, "scheduleName").split(";");
				// Any key beyond the plain ones counts as run parameters
				boolean params = false;
				Enumeration e = request.keys();
				while (e.hasMoreElements()) {
					String k = e.nextElement().toString();
					// For example, a request carrying command, scheduleName and also "folder" sets
					// params, so every job also needs jobs.job.run-with-params.
					if (!k.equals("command") && !k.equals("c2f") && !k.equals("scheduleName") && !k.equals("job_id") && !k.equals("async") && !k.equals("response_type") && !k.equals("json") && !k.equals("restore_job")) params = true;
				}
				int named = 0;
				for (int x = 0; x < names.length; x++) {
					if (names[x].trim().equals("")) continue;
					named++;
					require(p, "jobs.job.run", Target.job(names[x].trim()));
					if (params) require(p, "jobs.job.run-with-params", Target.job(names[x].trim()));
				}
				// Refuses when every piece was blank, for example a scheduleName of ";;".
				if (named == 0) throw new Exception("scheduleName is missing");
				r.site = "(JOB_RUN)";
				r.guard = false;
			}
		});
		RbacHandlers.register("makedirJob", jobList("jobs.folder.manage", "item_name", "(JOB_EDIT)"));
		RbacHandlers.register("deletedirJob", jobList("jobs.folder.manage", "item_name", "(JOB_EDIT)"));
		RbacHandlers.register("renamedirJob", new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				// Both the source folder and the destination folder need jobs.folder.manage.
				require(p, "jobs.folder.manage", Target.job(jobParam(request, "item_name1")));
				require(p, "jobs.folder.manage", Target.job(jobParam(request, "item_name2")));
				r.site = "(JOB_EDIT)";
				r.guard = false;
			}
		});
	}
	

	/** The caller without the path and endpoint guards, so RbacFilter and RbacJobs see whom the job command runs for. */
	static com.branevik.rbac.Actor unguarded(Principal p) {
		// The third argument is true only when the principal is root-equivalent and p.token is
		// null.
		return new com.branevik.rbac.Actor("user", p.label(), p.isRootEquivalent() && p.token == null, null, null, p);
	}

	/** A Properties holding only the decoded value of key, when the request has it. */
	static Properties decoded(Properties request, String key) {
		Properties p = new Properties();
		// When run_as is absent, the returned Properties is empty rather than holding an empty
		// value.
		if (request.containsKey(key)) p.put(key, RbacCommands.param(request, key));
		return p;
	}

	/** The decoded job name in the request, with leading slashes stripped. */
	static String jobParam(Properties request, String key) {
		String v = Common.url_decode(request.getProperty(key, "").replace('+', ' '));
		v = Common.dots(v.trim());
		// The value was already trimmed, so " //a/b" comes out as "a/b".
		while (v.startsWith("/"))
			v = v.substring(1);
		return v;
	}

	/**
	 * Refuses requests aimed at an instance (DMZ).
	 */
	static void noInstance(Properties request) throws Exception {
		// Any non-empty instance value refuses the request, whatever the command.
		if (!request.getProperty("instance", "").equals("")) throw new Exception("instances (DMZ) are not open to role-based access");
	}

	static RbacHandlers.Handler jobChange(final String permission, final String key) {
		return new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				String name = jobParam(request, key);
				if (name.equals("")) throw new Exception(key + " is missing");
				require(p, permission, Target.job(name));
				// The permission check comes first, so mayChange runs only for callers already
				// granted the permission on that job.
				String why = RbacJobs.mayChange(p, name);
				if (why != null) throw new Exception(why);
				r.site = "(JOB_EDIT)";
				r.guard = false;
			}
		};
	}

	/**
	 * Checks a ';'-separated list of job or folder names, and each non-blank name must pass the
	 * permission. flag becomes r.site.
	 */
	static RbacHandlers.Handler jobList(final String permission, final String key, final String flag) {
		return new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				String[] names = jobParam(request, key).split(";");
				boolean any = false;
				for (int x = 0; x < names.length; x++) {
					String n = names[x].trim();
					// jobParam strips slashes only from the whole value, so each piece is stripped
					// again, and "a;/b" checks "a" and "b".
					while (n.startsWith("/"))
						n = n.substring(1);
					if (n.equals("")) continue;
					require(p, permission, Target.job(n));
					any = true;
				}
				if (!any) throw new Exception(key + " is missing");
				r.site = flag;
				r.guard = false;
			}
		};
	}

	/**
	 * Turns a denial into an Exception carrying the Authz reason, so the callers abort before
	 * setting any r field.
	 */
	static void require(Principal p, String permission, Target t) throws Exception {
		Decision d = Authz.can(p, permission, t);
		if (!d.allowed) throw new Exception(d.reason);
	}

	/**
	 * The caller works in the connection group it logged in through, and may not reach
	 * restored backups, zipped users, extra VFS or instances.
	 */
	static void sameGroup(SessionCrush s, Properties request) throws Exception {
		String asked = Common.url_decode(request.getProperty("serverGroup", "").replace('+', ' '));
		// An empty serverGroup is accepted. Any other value must equal the caller's connection
		// group exactly.
		if (!asked.equals("") && !asked.equals(RbacServer.connOf(s)))
			throw new Exception("role-based accounts work in the connection group they log in through (" + RbacServer.connOf(s) + ")");
		// Refuses an extra_vfs original group, a group name ending in "_restored_backup", any
		// user_zip_file, and any instance.
		if (request.getProperty("serverGroup_original", "").equals("extra_vfs") || asked.endsWith("_restored_backup") || !request.getProperty("user_zip_file", "").equals("") || !request.getProperty("instance", "").equals("")) throw new Exception("backups, extra VFS and instances are not open to role-based access");
	}

	/**
	 * A command on one user's account, named by username in the request.
	 */
	static RbacHandlers.Handler target(final String permission, final String flag, final boolean identity, boolean readOnly) {
		RbacHandlers.Handler h = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				sameGroup(s, request);
				String user = Common.dots(Common.url_decode(request.getProperty("username", "").replace('+', ' ')).trim());
				if (user.equals("")) throw new Exception("username is missing");
				// this.readOnly is the field set after construction. For example getUserVersions
				// (read-only, no identity) takes require, while testVFS (identity) goes through
				// touch.
				if (this.readOnly && !identity) {
					require(p, permission, Target.user(RbacServer.connOf(s), user));
				} else {
					String why = RbacUserGuard.touch(p, RbacServer.connOf(s), user, permission, identity);
					if (why != null) throw new Exception(why);
				}
				r.site = flag;
				r.guard = identity;
			}
		};
		h.readOnly = readOnly;
		return h;
	}

	/**
	 * Viewing one account: allowed on a direct grant, or when an account the caller may
	 * view inherits from it.
	 */
	static RbacHandlers.Handler viewUser() {
		RbacHandlers.Handler h = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				sameGroup(s, request);
				String user = Common.dots(Common.url_decode(request.getProperty("username", "").replace('+', ' ')).trim());
				if (user.equals("")) throw new Exception("username is missing");
				String conn = RbacServer.connOf(s);
				Decision d = Authz.can(p, "users.user.view", Target.user(conn, user));
				// The inheritance walk runs only when the direct grant fails, and a refusal
				// reports the reason from the direct check.
				if (!d.allowed && !inheritedInScope(p, conn, user)) throw new Exception(d.reason);
				r.site = "(USER_VIEW)";
				r.guard = false;
			}
		};
		h.readOnly = true;
		return h;
	}

	/**
	 * Whether an account the caller may view inherits, directly or through others, from
	 * name. Anyone holding users.user.view may see "default".
	 */
	static boolean inheritedInScope(Principal p, String conn, String name) {
		// Without users.user.view in some scope nothing can match, so the walk is skipped.
		if (!Authz.holds(p, "users.user.view")) return false;
		if (name.equalsIgnoreCase("default")) return true;
		Vector next = new Vector();
		Vector seen = new Vector();
		next.addElement(name);
		// A breadth-first walk down the inheritors, capped at 1000 distinct names. Hitting the cap
		// ends the loop and returns false.
		while (next.size() > 0 && seen.size() < 1000) {
			String parent = next.remove(0).toString();
			// Names are compared lower-cased, so a cycle such as a→b→a is walked only once.
			if (seen.contains(parent.toLowerCase())) continue;
			seen.addElement(parent.toLowerCase());
			Vector kids = RbacUserGuard.inheritors(conn, parent);
			for (int x = 0; x < kids.size(); x++) {
				String kid = kids.elementAt(x).toString();
				// Returns on the first inheritor the caller may view. Otherwise that inheritor is
				// queued so its own inheritors are tried.
				if (Authz.can(p, "users.user.view", Target.user(conn, kid)).allowed) return true;
				next.addElement(kid);
			}
		}
		return false;
	}

	/**
	 * Registers the admin actions and the session, log and session monitor commands.
	 */
	static void registerControl() {
		Catalog c = Catalog.get();
		if (c.error != null) return;
		Enumeration e = c.adminActions.elements();
		while (e.hasMoreElements()) {
			Catalog.Command row = (Catalog.Command) e.nextElement();
			if (!row.implKind().equals("legacy")) continue;
			// Admin actions are never marked read-only, whatever the row says.
			final RbacHandlers.Handler base = RbacHandlers.unscoped(row.implFlag(), false);
			RbacHandlers.register("adminaction:" + row.name, new RbacHandlers.Handler() {
				@Override
				public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
					noInstance(request);
					base.check(p, s, request, row, r);
				}
			});
		}

		// For kick: current sessions only, not read-only, and every named session in a match must
		// pass.
		RbacHandlers.register("adminaction:kick", session("server.sessions.kick", "(SERVER_EDIT)", false, false, false));
		RbacHandlers.register("adminaction:msgUser", session("server.sessions.message", "(SERVER_VIEW)", true, false, false));
		// getUserInfo also searches recent sessions and checks only the first matching session.
		RbacHandlers.register("adminaction:getUserInfo", session("server.sessions.view", "(SERVER_VIEW)", true, true, true));

		
		RbacHandlers.Handler list = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				String which = request.getProperty("session_list", "");
				// Only the three named lists are allowed, and any other value, including an absent
				// one, is refused.
				if (!which.equals("all") && !which.equals("user_list") && !which.equals("recent_user_list")) throw new Exception("session_list is all, user_list or recent_user_list");
				require(p, "server.sessions.view", null);
				r.site = "(SERVER_VIEW)";
				r.guard = false;
			}
		};
		list.readOnly = true;
		RbacHandlers.register("getSessionList", list);
		
		RbacHandlers.Handler log = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				// Any non-blank log_file is refused, so only the server log can be read.
				if (!Common.url_decode(request.getProperty("log_file", "").replace('+', ' ')).trim().equals("")) throw new Exception("job and session logs are not open to role-based access yet");
				require(p, "logs.server.read", null);
				r.site = "(LOG_ACCESS)";
				r.guard = false;
			}
		};
		log.readOnly = true;
		RbacHandlers.register("getLog", log);
		String[] sessionCommands = new String[] { "sessionMonitor", "sessionMonitorAct", "screenShare" };
		for (int x = 0; x < sessionCommands.length; x++) {
			// Copied into a final local so each anonymous handler keeps its own command name.
			final String cmd=sessionCommands[x];
			RbacHandlers.Handler h = new RbacHandlers.Handler() {
				@Override
				public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
					noInstance(request);
					// The permission depends on both the command and the request, as computed by
					// SessionCommands.permissionFor.
					require(p, SessionCommands.permissionFor(cmd, request), null);
					r.site = cmd.equals("sessionMonitor") ? "(SERVER_VIEW)" : "(SERVER_EDIT)";
					r.guard = false;
				}
			};
			h.readOnly = cmd.equals("sessionMonitor");
			RbacHandlers.register(cmd, h);
		}
	}

	static RbacHandlers.Handler session(final String permission, final String flag, final boolean recent, boolean readOnly, final boolean firstOnly) {
		RbacHandlers.Handler h = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				noInstance(request);
				Vector v = new Vector();
				v.addAll(ServerStatus.siVG("user_list"));
				// recent adds the recently ended sessions to the ones searched.
				if (recent) v.addAll(ServerStatus.siVG("recent_user_list"));
				// index is a comma-separated list of session numbers, each matched against
				// user_number.
				String[] ids = Common.url_decode(request.getProperty("index", "").replace('+', ' ')).split(",");
				int named = 0;
				for (int x = 0; x < ids.length; x++) {
					String id = ids[x].trim();
					if (id.equals("")) continue;
					named++;
					boolean found = false;
					for (int xx = 0; xx < v.size(); xx++) {
						Object o = v.elementAt(xx);
						if (o instanceof Properties && ((Properties) o).getProperty("user_number", "").equals(id)) {
							String[] who = RbacFilter.sessionUser((Properties) o);
							// Sessions with no user name are skipped unless only the first match is checked.
							if (who[1].equals("") && !firstOnly) continue;
							found = true;
							// who[0] is used as the connection group and who[1] as the user name
							// of the target.
							require(p, permission, Target.user(who[0], who[1]));
							if (firstOnly) break;
						}
					}
					if (!found) throw new Exception("no such session");
				}
				// Refuses an index that is empty or holds only commas.
				if (named == 0) throw new Exception("no such session");
				r.site = flag;
				r.guard = false;
			}
		};
		h.readOnly = readOnly;
		return h;
	}

	static RbacHandlers.Handler holds(final String permission, final String flag) {
		RbacHandlers.Handler h = new RbacHandlers.Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception {
				// Even a plain permission check first confines the caller to its own connection
				// group.
				sameGroup(s, request);
				require(p, permission, null);
				r.site = flag;
				r.guard = false;
			}
		};
		h.readOnly = true;
		return h;
	}
}
