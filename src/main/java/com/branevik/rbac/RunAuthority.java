/*
 * Holds a limited job's role-based authority and checks job tasks and bridge calls against it. The
 * authority covers its label, grants, storage, protected paths, profile mounts and the path and
 * endpoint modes. of and fromProperties rebuild it from the Properties nested under KEY in a job's
 * info, and toProperties writes the same keys back. checkTask and checkTasks walk task definitions
 * and return either a refusal reason or null. bridge and need read the current actor and throw
 * SecurityException when its RunAuthority principal lacks the permission. actor() builds one Actor
 * lazily and caches it for this authority.
 */
package com.branevik.rbac;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RunAuthority {
    /**
     * The entry in a job's info Properties that holds the nested authority Properties; of reads
     * only this entry.
     */
    public static final String KEY = "rbac_authority";
    
    static final String CACHE = "rbac_run_object";

    public String label = "";
    public GrantSet grants = new GrantSet();
    public String storage = "";
    /**
     * Elements are copied as-is from the "protected" vector without type checks, then handed to
     * PathPolicy when actor() first runs.
     */
    public Vector protectedPaths = new Vector();
    public Vector profileMounts = new Vector();
    /**
     * Both modes default to "report" here and in fromProperties; checkTask copies them into
     * Current before it checks anything.
     */
    public String pathMode = "report";
    public String endpointMode = "report";
    /**
     * Null until actor() first runs; after that the same Actor is returned each time.
     */
    Actor actor = null;

    /**
     * A null result means no authority applies: missing info, a missing KEY entry or a
     * non-Properties value all give null, and checkTask then returns without checking.
     */
    public static RunAuthority of(Properties info) {
        if (info == null) {
            return null;
        }
        Object o = info.get(KEY);
        if (!(o instanceof Properties)) {
            return null;
        }
        return fromProperties((Properties) o);
    }

    /**
     * Missing keys fall back to "" or "report". Grant entries that are not Properties are skipped
     * silently, and each Grant is built with this authority's label.
     */
    public static RunAuthority fromProperties(Properties p) {
        RunAuthority a = new RunAuthority();
        a.label = p.getProperty("label", "");
        a.storage = p.getProperty("storage", "");
        a.pathMode = p.getProperty("path_mode", "report");
        a.endpointMode = p.getProperty("endpoint_mode", "report");
        Object g = p.get("grants");
        if (g instanceof Vector) {
            Vector v = (Vector) g;
            for (int x = 0; x < v.size(); x++) {
                if (v.elementAt(x) instanceof Properties) {
                    a.grants.add(Grant.fromProperties((Properties) v.elementAt(x), a.label));
                }
            }
        }
        Object pp = p.get("protected");
        if (pp instanceof Vector) {
            a.protectedPaths.addAll((Vector) pp);
        }
        Object pm = p.get("profile_mounts");
        if (pm instanceof Vector) {
            a.profileMounts.addAll((Vector) pm);
        }
        // The set's label is assigned last, after every grant has been added with the same label.
        a.grants.label = a.label;
        return a;
    }

    /**
     * This writes the same keys that fromProperties reads. A null storage becomes "", because
     * Properties rejects null values. The protected and profile_mounts vectors are stored by
     * reference, so changing them through the result changes this authority.
     */
    public Properties toProperties() {
        Properties p = new Properties();
        p.put("label", label);
        p.put("storage", (storage == null ? "" : storage));
        p.put("path_mode", pathMode);
        p.put("endpoint_mode", endpointMode);
        Vector v = new Vector();
        for (int x = 0; x < grants.grants.size(); x++) {
            v.addElement(((Grant) grants.grants.elementAt(x)).toProperties());
        }
        p.put("grants", v);
        p.put("protected", protectedPaths);
        p.put("profile_mounts", profileMounts);
        return p;
    }

    /**
     * Synchronized so that concurrent first calls build a single Actor. Changes to protectedPaths,
     * storage or profileMounts made after the first call are not picked up.
     */
    public synchronized Actor actor() {
        if (actor != null) {
            return actor;
        }
        PathPolicy paths = new PathPolicy(protectedPaths, storage, null);
        EndpointPolicy endpoints = new EndpointPolicy(storage, null);
        actor = new Actor("job", label, false, paths, endpoints, this);
        actor.profiles = ProfileRule.role(label, storage, profileMounts);
        return actor;
    }

    /**
     * The modes and a default reporter are set before the skip property is read, so they change
     * even when local checks are skipped. The default reporter prints "refused" or "would refuse"
     * and is installed only when none exists. The instance check runs with a null resolver.
     */
    public static void checkTask(Properties info, Properties task) throws Exception {
        RunAuthority a = of(info);
        if (a == null) {
            return;
        }
        Current.pathMode = a.pathMode;
        Current.endpointMode = a.endpointMode;
        if (Current.reporter == null) {
            Current.reporter = new Current.Reporter() {
                public void report(String event, Actor actor, String detail, String reason, boolean refused) {
                    System.out.println("RBAC " + event + " " + (refused ? "refused" : "would refuse") + " for " + actor
                            + ": " + reason);
                }
            };
        }
        // Only the exact value "true" skips the grant checks.
        if (System.getProperty("crushmft.job_skip_local_checks", "false").equals("true")) {
            return;
        }
        String why = checkTask(a.grants, task, null);
        if (why != null) {
            throw new Exception("Access denied (" + a.label + "): " + why);
        }
    }

    /**
     * The first failing check wins. Lifecycle types pass first. Then come catalog errors, the
     * catalog lookup, tier 0, the sql/jms/kafka special cases and the base permission. After those
     * come dmz, protected item keys, link and jump targets, the UsersList scope and user
     * variables. Last, every String value is scanned for function tokens.
     */
    public static String checkTask(GrantSet g, Properties task, Resolver r) {
        String type = task.getProperty("type", "").trim();
        String lower = type.toLowerCase();
        // These type names pass without a catalog lookup; the match ignores case and surrounding
        // spaces.
        if (lower.equals("start") || lower.equals("success") || lower.equals("failure") || lower.equals("end")
                || lower.equals("error")) {
            return null;
        }
        Catalog c = Catalog.get();
        if (c.error != null) {
            return c.error;
        }
        Properties row = c.task(type);
        if (row == null) {
            return "task type " + type + " is not in the catalog (only the Administrator runs it)";
        }
        String perm = row.getProperty("permission");
        // A permission whose catalog tier is "0" is refused outright, whatever the grants say.
        if ("0".equals(c.tier(perm))) {
            return "task type " + type + " is tier 0: only the Administrator runs it";
        }
        // For example, an SQL task with db_driver_file set to any non-blank name is refused even
        // if its permission is granted.
        if (lower.equals("sql") && !task.getProperty("db_driver_file", "").trim().equals("")) {
            return "an SQL task that loads its own driver is tier 0";
        }
        if ((lower.equals("jms") || lower.equals("kafka"))
                && task.getProperty("connection_profile", "").trim().equals("")) {
            return type + " outside a named profile is tier 0";
        }
        Decision d = g.allows(perm, null, null, null, r);
        if (!d.allowed) {
            return d.reason;
        }
        String dmz = task.getProperty("use_dmz", "false").trim();
        // Any value other than blank, "false" or "no" (case ignored), such as "true" or "yes",
        // also requires jobs.dmz.run.
        if (!dmz.equals("") && !dmz.equalsIgnoreCase("false") && !dmz.equalsIgnoreCase("no")) {
            d = g.allows("jobs.dmz.run", null, null, null, r);
            if (!d.allowed) {
                return "use_dmz: " + d.reason;
            }
        }
        // Only the exact, case-sensitive "true" is refused; "TRUE" passes this check.
        if (task.getProperty("allow_protected_item_keys", "false").equals("true")) {
            return "allow_protected_item_keys is for the Administrator only";
        }
        String target;
        if (lower.equals("link")) {
            // The link property falls back to run_job. An empty target passes unchecked, and any
            // target containing "{" is refused because its job name is only known at run time.
            target = task.getProperty("link", task.getProperty("run_job", "")).trim();
            if (!target.equals("") && target.indexOf('{') < 0) {
                d = g.allows("jobs.job.run", Target.job(target), null, null, r);
                if (!d.allowed) {
                    return "Link to " + target + ": " + d.reason;
                }
            } else if (target.indexOf('{') >= 0) {
                return "a Link target built from variables cannot be checked: name the job";
            }
        }
        if (lower.equals("jump")) {
            target = task.getProperty("jump_job", "").trim();
            // An empty target or "(This Job)" stays inside the current job and needs no
            // jobs.job.run check.
            if (!target.equals("") && !target.equals("(This Job)")) {
                if (target.indexOf('{') >= 0) {
                    return "a Jump into a job named by variables cannot be checked";
                }
                d = g.allows("jobs.job.run", Target.job(target), null, null, r);
                if (!d.allowed) {
                    return "Jump into " + target + ": " + d.reason;
                }
            }
        }
        if (lower.equals("userslist")) {
            String conn = task.getProperty("userConnectionGroup", "").trim();
            if (conn.indexOf('{') >= 0) {
                return "UsersList on a connection group named by variables cannot be checked";
            }
            // The check passes if any grant for the task's permission has no users scope, or has a
            // scope containing "conn:" plus the group. A blank group tests "conn:", and an empty
            // grant list refuses.
            Vector grants = g.grantsFor(perm);
            boolean ok = false;
            for (int x = 0; x < grants.size() && !ok; x++) {
                String u = ((Grant) grants.elementAt(x)).users;
                ok = (u == null || Scope.contains(u, "conn:" + conn, r));
            }
            if (!ok) {
                return "UsersList walks the whole connection group " + conn
                        + ", which is outside the users scope";
            }
        }
        if (lower.equals("uservariable")) {
            Enumeration names = task.keys();
            while (names.hasMoreElements()) {
                String k = names.nextElement().toString();
                // Only keys starting with varName are checked, on their uppercased value. For
                // example, varName3 = "global_count" becomes GLOBAL_COUNT and needs
                // jobs.variables.global.set; other prefixes need nothing.
                if (!k.startsWith("varName")) {
                    continue;
                }
                String vn = task.getProperty(k, "").trim().toUpperCase();
                String need = vn.startsWith("GLOBAL_") ? "jobs.variables.global.set"
                        : (vn.startsWith("PERSIST_") ? "jobs.variables.persist" : null);
                if (need == null) {
                    continue;
                }
                d = g.allows(need, null, null, null, r);
                if (!d.allowed) {
                    return k + " " + vn + ": " + d.reason;
                }
            }
        }
        // Every String value, under any key, is lowercased and searched for "{" or "%" followed by
        // each token, and non-String values are skipped. Properties enumeration order is
        // unspecified, so which key gets reported can vary.
        Enumeration keys = task.keys();
        while (keys.hasMoreElements()) {
            String k = keys.nextElement().toString();
            Object v = task.get(k);
            if (!(v instanceof String)) {
                continue;
            }
            String s = v.toString().toLowerCase();
            for (int x = 0; x < FUNCTIONS.length; x++) {
                String token = FUNCTIONS[x][0];
                if (s.indexOf("{" + token) >= 0 || s.indexOf("%" + token) >= 0) {
                    if (FUNCTIONS[x][1] == null) {
                        return k + ": {" + token
                                + "...} changes users, groups or shares, which a limited job cannot do";
                    }
                    d = g.allows(FUNCTIONS[x][1], null, null, null, r);
                    if (!d.allowed) {
                        return k + ": {" + token + "...} needs " + FUNCTIONS[x][1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each entry pairs a lowercase token with the permission it needs; null means always refused.
     * Matching is by substring in table order, so "{server_working_dir" first needs
     * server.files.paths.view. If that is granted, the value also matches "server_" and needs
     * server.status.view.
     */
    static final String[][] FUNCTIONS = { { "working_dir", "server.files.paths.view" },
            { "server_working_dir", "server.files.paths.view" }, { "real_path", "server.files.paths.view" },
            { "real_parent_path", "server.files.paths.view" }, { "preview_index", "server.files.paths.view" },
            { "session_log", "server.files.paths.view" }, { "full_log", "server.files.paths.view" },
            { "log_file", "server.files.paths.view" }, { "user_log_path", "server.files.paths.view" },
            { "geoip_start", "prefs.geoip.use" }, { "base64url_start", "connections.fetch" },
            { "encrypt_start", "keys.file.use" }, { "decrypt_start", "keys.file.use" },
            { "load_list_start", "jobs.variables.persist" }, { "save_list_start", "jobs.variables.persist" },
            { "add_list_start", "jobs.variables.persist" }, { "group_start", "users.user.view" },
            { "customdata_", "prefs.custom-data.view" }, { "server_", "server.status.view" },
            { "thread_dump", "server.diagnostics.threads" }, { "reload_start", null },
            { "group_add_start", null }, { "group_remove_user_start", null }, { "newuser", null },
            { "share_", null }, { "share:", null } };

    /**
     * These method names are refused before the catalog is consulted, whatever the grants.
     */
    static final String[] BRIDGE_NEVER = { "createUser", "convertUserManager", "doShareJob" };

    /**
     * Only an actor whose principal is a RunAuthority and which is not root-equivalent is checked.
     * A refusal is reported, when a reporter is set, before the exception is thrown.
     */
    public static void bridge(String method) {
        Actor a = Current.get();
        if (a == null || a.rootEquivalent || !(a.principal instanceof RunAuthority)) {
            return;
        }
        RunAuthority r = (RunAuthority) a.principal;
        String why = r.bridgeRefusal(method);
        if (why == null) {
            return;
        }
        if (Current.reporter != null) {
            Current.reporter.report("guard.bridge", a, method, why, true);
        }
        throw new SecurityException("Access denied (" + r.label + "): " + why);
    }

    /**
     * Uses the same gate as bridge, but tests one named permission with no targets and a null
     * resolver.
     */
    public static void need(String permission, String what) {
        Actor a = Current.get();
        if (a == null || a.rootEquivalent || !(a.principal instanceof RunAuthority)) {
            return;
        }
        RunAuthority r = (RunAuthority) a.principal;
        Decision d = r.grants.allows(permission, null, null, null, null);
        if (d.allowed) {
            return;
        }
        if (Current.reporter != null) {
            Current.reporter.report("guard.bridge", a, what, d.reason, true);
        }
        throw new SecurityException("Access denied (" + r.label + "): " + what + " needs " + permission);
    }

    /**
     * The catalog maps a bridge method to a permission. An unknown method is refused, and "system"
     * is allowed without any grant.
     */
    public String bridgeRefusal(String method) {
        for (int x = 0; x < BRIDGE_NEVER.length; x++) {
            if (BRIDGE_NEVER[x].equals(method)) {
                return method + " changes users, groups or shares, which a limited job cannot do";
            }
        }
        Catalog c = Catalog.get();
        if (c.error != null) {
            return c.error;
        }
        String perm = c.bridge.getProperty(method);
        if (perm == null) {
            return "bridge method " + method + " is not in the catalog";
        }
        if (perm.equals("system")) {
            return null;
        }
        Decision d = grants.allows(perm, null, null, null, null);
        return d.allowed ? null : (method + " needs " + perm);
    }

    /**
     * A non-Vector argument means nothing to check. Non-Properties elements are skipped, and the
     * first refusal is prefixed with the task's name, or its type when it has no name.
     */
    public static String checkTasks(GrantSet g, Object tasks, Resolver r) {
        if (!(tasks instanceof Vector)) {
            return null;
        }
        Vector v = (Vector) tasks;
        for (int x = 0; x < v.size(); x++) {
            if (!(v.elementAt(x) instanceof Properties)) {
                continue;
            }
            Properties t = (Properties) v.elementAt(x);
            String why = checkTask(g, t, r);
            if (why != null) {
                return "task " + t.getProperty("name", t.getProperty("type", "")) + ": " + why;
            }
        }
        return null;
    }
}
