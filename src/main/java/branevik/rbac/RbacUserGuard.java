/*
 * Validates the user, group and inheritance changes that a role-based account sends through
 * setUserItem, and refuses a change by throwing an Exception whose message is the reason.
 * checkSetUserItem picks checkUsers, checkGroups or checkInheritance by xmlItem. checkLimitedAdmin
 * first prefixes group names with the admin group and limits inheritance to managed users, then
 * reuses the same checkers. For a user change, the keys that differ from the stored account (or
 * from the default user when creating) are mapped to Catalog field groups and authorised through
 * Authz. touch extends each such check to every account that inherits from the target. Some checks
 * rewrite the request in place: group names get their prefix, and user and vfs_items are
 * re-encoded as URL-encoded XML.
 */
package branevik.rbac;

import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.rbac.Grant;
import com.branevik.rbac.GrantSet;
import com.branevik.rbac.PathPolicy;
import com.branevik.rbac.Scope;
import com.branevik.rbac.Target;

import branevik.handlers.GroupOps;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** Checks the user, group and inheritance changes a role-based account sends
 * through setUserItem before the server applies them. */
public class RbacUserGuard {

    /**
     * Keys the server keeps up itself: checkUsers skips a change to any of them, so they need no
     * permission.
     */
    static final String[] SYSTEM_KEYS = { "user_name", "username", "userVersion", "version",
            "created_time", "created_by_username", "created_by_email", "updated_time",
            "updated_by_username", "updated_by_email", "ichain", "extra_vfs",
            "vfs_modified", "defaultsVersion", "real_path_to_user", "user_id", "userfile" };

    /**
     * A changed value for any of these keys is refused outright, because admin rights are given
     * only through roles.
     */
    static final String[] ADMIN_KEYS = { "site", "admin_group_name", "allowed_config" };

    /**
     * Role and scope settings. A change to any of them sets the rbac flag in checkUsers, which
     * sends it to checkRbac and checkHeirs instead of a field permission. ownRbac and mergedWith
     * use this list to pick out or replace an account's rbac part.
     */
    static final String[] RBAC_KEYS = { "rbac_roles", "rbac_exclude", "rbac_inherit",
            "rbac_scope_users", "rbac_scope_jobs", "rbac_scope_storage", "rbac_scope_apps" };

    /**
     * When a changed key is authorised through one of these field groups, touch runs with identity
     * true. touchOne then also requires the target's VFS URLs to pass checkUrl.
     */
    static final String[] IDENTITY_GROUPS = {
            "users.user.edit.credentials", "users.user.edit.contact", "users.user.edit.rename",
            "users.user.edit.vfs.link", "users.user.edit.events", "users.user.edit.webinterface.script",
            "users.user.edit.webinterface.buttons", "users.user.edit.tunnels", "users.user.edit.agent" };

    /**
     * When an account is created, a key in one of these groups passes without an Authz call. On a
     * rename it passes only if carriedOver shows the old account held the same value.
     */
    static final String[] CREATE_FREE_GROUPS = {
            "users.user.edit.credentials", "users.user.edit.contact", "users.user.edit.password-rules" };

    /**
     * Keys holding local paths: a non-blank new value must pass checkLocal against the protected
     * paths and the caller's storage scope.
     */
    static final String[] PATH_KEYS = { "user_log_path", "parent_quota_dir",
            "as2EncryptKeystorePath", "as2SignKeystorePath", "pgp_sign_private_key_path" };

    /**
     * Marks "keep the stored password". A masked or unchanged submitted password is set to this
     * value, and a changed password key equal to it is not counted as a change.
     */
    static final String PASSWORD_SENTINEL = "SHA3:XXXXXXXXXXXXXXXXXXXX";

    /**
     * Linear, case-sensitive membership test that returns false for an empty list. s may be null,
     * because equals is called on the list entry.
     */
    static boolean in(String[] list, String s) {
        for (int x = 0; x < list.length; x++)
            if (list[x].equals(s))
                return true;
        return false;
    }

    /**
     * Entry point for a role-based Principal. A serverGroup other than the caller's connection
     * group is refused first, and so is any non-empty instance. Then xmlItem picks the checker.
     * r.site and r.guard are set only after the checker returns; a refusal propagates as an
     * Exception and leaves r untouched.
     */
    public static void checkSetUserItem(Principal p, SessionCrush s, Properties request, RbacGate.Result r) throws Exception {
        String conn = RbacServer.connOf(s);
        String asked = RbacCommands.param(request, "serverGroup");
        // An empty serverGroup means the caller's own connection group, so only a different
        // non-empty value is refused.
        if (!asked.equals("") && !asked.equals(conn))
            throw new Exception("role-based accounts manage the users of the connection group they log in through (" + conn + ")");
        if (!request.getProperty("instance", "").equals(""))
            throw new Exception("instances (DMZ) are not open to role-based access");
        // The lower-case key xmlitem is read only when xmlItem is absent; with neither key present
        // the value is empty and gets refused below.
        String xmlItem = request.getProperty("xmlItem", request.getProperty("xmlitem", ""));
        if (xmlItem.equals("user"))
            checkUsers(p, conn, request);
        else if (xmlItem.equals("groups"))
            checkGroups(p, conn, request);
        else if (xmlItem.equals("inheritance"))
            checkInheritance(p, conn, request);
        else
            throw new Exception("xmlItem " + xmlItem + " is not open to role-based access");
        r.site = "(USER_EDIT)";
        r.guard = false;
    }

    /** group and inheritance changes of a limited admin (USER_ADMIN with an
     * admin group): group names get the admin group as prefix and inheritance
     * may only touch the managed users */
    public static void checkLimitedAdmin(SessionCrush s, String conn, String adminGroup, Vector managed, Properties request) throws Exception {
        // A null or blank admin group is refused before any Principal is built, so no later step
        // sees an empty prefix.
        if (adminGroup == null || adminGroup.trim().equals(""))
            throw new Exception("Access Denied.");
        // The Principal is built from the session's user record, then given the admin group, the
        // IP and the lower-cased protocol of the session before any check reads them.
        Principal p = Principal.forUser(conn, RbacServer.nameOf(s), s.user);
        p.adminGroupName = adminGroup;
        p.ip = s.uiSG("user_ip");
        p.protocol = s.uiSG("user_protocol").toLowerCase();
        // Only a holder of the legacy USER_ADMIN flag who is not root gets past here; a root
        // caller is refused on this path.
        if (!p.legacyFlags.contains("USER_ADMIN") || p.isRoot())
            throw new Exception("Access Denied.");
        String xmlItem = request.getProperty("xmlItem", "");
        if (xmlItem.equals("groups")) {
            // Both the current and the new group name are rewritten in the request with the admin
            // group and an underscore in front, before checkGroups runs. Example: admin group
            // sales with group_name east becomes sales_east.
            String[] keys = { "group_name", "new_group_name" };
            for (int x = 0; x < keys.length; x++) {
                String n = GroupOps.name(request, keys[x]);
                // Empty names stay empty, so no bare prefix such as sales_ is written into the
                // request.
                if (!n.equals(""))
                    request.put(keys[x], adminGroup + "_" + n);
            }
            checkGroups(p, conn, request);
        } else if (xmlItem.equals("inheritance")) {
            // delete with no usernames clears that parent from every child: the
            // reach is the users that would change, not the one named
            Vector names = new Vector(Arrays.asList(usernames(request)));
            if (request.getProperty("data_action", "").equals("delete") && GroupOps.noUsernames(request)) {
                Properties stored = UserTools.getInheritance(conn);
                String parent = GroupOps.name(request, "inheritance_name");
                Enumeration e = stored.keys();
                while (e.hasMoreElements()) {
                    String child = e.nextElement().toString();
                    // A child is added when its stored chain holds the parent. A child the request
                    // also names is then listed twice, which only repeats its check.
                    if (stored.get(child) instanceof Vector && GroupOps.indexOf((Vector) stored.get(child), parent) >= 0)
                        names.addElement(child);
                }
            }
            for (int x = 0; x < names.size(); x++) {
                String n = names.elementAt(x).toString();
                boolean listed = false;
                // A null managed list leaves every name unlisted, so the whole command is refused.
                for (int y = 0; y < (managed == null ? 0 : managed.size()) && !listed; y++)
                    listed = String.valueOf(managed.elementAt(y)).equalsIgnoreCase(n);
                // Even a listed name is refused when it is default or the admin group itself,
                // compared ignoring case.
                if (!listed || n.equalsIgnoreCase("default") || n.equalsIgnoreCase(adminGroup))
                    throw new Exception(n + ": not one of your users");
            }
            // Once every affected child is one of the managed users, the general inheritance
            // checks still run on top.
            checkInheritance(p, conn, request);
        } else
            throw new Exception("xmlItem " + xmlItem + " is not a group or inheritance command");
    }

    /**
     * Reads usernames, a semicolon-separated list, or the single username when that key is absent.
     * Each part is cleaned with html_clean_usernames and dots. Blank, "/", "." and "./" entries
     * are dropped. Exact repeats are dropped while first order is kept, but names that differ only
     * in case are both kept.
     */
    static String[] usernames(Properties request) {
        String u = request.containsKey("usernames") ? RbacCommands.param(request, "usernames")
                : RbacCommands.param(request, "username");
        String[] parts = Common.html_clean_usernames(u.split(";"));
        Vector v = new Vector();
        for (int x = 0; x < parts.length; x++) {
            String n = branevik.handlers.Common.dots(parts[x].trim());
            if (n.equals("") || n.equals("/") || n.equals(".") || n.equals("./"))
                continue;
            if (!v.contains(n))
                v.addElement(n);
        }
        return (String[]) v.toArray(new String[0]);
    }

    /** the account itself, not merged with default or inheritance */
    static Properties existing(String conn, String name) {
        // Reads the account without merging. It returns null unless the record's username (or
        // user_name) equals the requested name ignoring case, so a lookup that yields some other
        // record counts as no account.
        Properties u = UserTools.ut.getUser(conn, name, false);
        if (u == null)
            return null;
        String n = u.getProperty("username", u.getProperty("user_name", ""));
        if (!n.equalsIgnoreCase(name))
            return null;
        return u;
    }

    /**
     * Checks a user command for every name in the request, and any refusal aborts the whole
     * request. For each name it builds the account as it would be after the command and lists the
     * keys that change. It requires a field permission for each key, then runs the role, heir and
     * VFS checks. Only when all names pass is the possibly rewritten submitted user put back into
     * the request.
     */
    static void checkUsers(Principal p, String conn, Properties request) throws Exception {
        String action = request.getProperty("data_action", "");
        String[] actions = { "delete", "new", "replace", "update", "update_vfs", "update_vfs_remove", "update_remove" };
        // Any other data_action, including a missing one, is refused before any name is looked at.
        if (!in(actions, action))
            throw new Exception("data_action " + action + " is not open to role-based access");
        String[] names = usernames(request);
        if (names.length == 0)
            throw new Exception("no username");
        // The user object is optional, but when present it must decode to Properties.
        Object o = RbacCommands.xmlParam(request, "user");
        if (o != null && !(o instanceof Properties))
            throw new Exception("user is not a user object");
        Properties submitted = (Properties) o;
        // user_id is dropped from the submitted user, so it is neither compared nor written back
        // with the request.
        if (submitted != null)
            submitted.remove("user_id");
        // old_username is accepted only when this command creates the account, where it marks a
        // rename from that account.
        String oldName = branevik.handlers.Common.dots(RbacCommands.param(request, "old_username")).trim();
        Catalog c = Catalog.get();
        // Groups joined for names already checked, as {group, name}. They are left again unless
        // every name of the request passes.
        Vector kept = new Vector();
        try {

        for (int n = 0; n < names.length; n++) {
            String name = names[n];
            // default, template and TempAccount are refused by name, ignoring case, before any
            // lookup.
            if (name.equalsIgnoreCase("default"))
                throw new Exception("the default user is for the Administrator only: changing it changes everyone");
            if (name.equalsIgnoreCase("template") || name.equalsIgnoreCase("TempAccount"))
                throw new Exception(name + " is for the Administrator only");
            Properties stored = existing(conn, name);

            // Delete needs users.user.delete on the account and on every heir, with the identity
            // VFS checks only when expire_user is true. The heirs are then re-checked as if this
            // account had left their chains.
            if (action.equals("delete")) {
                if (stored == null)
                    throw new Exception("no such user: " + name);
                String why = touch(p, conn, name, "users.user.delete",
                        request.getProperty("expire_user", "false").equals("true"));
                if (why != null)
                    throw new Exception(why);
                // the heirs lose what they inherited from the deleted user
                checkHeirs(p, conn, name, null);
                // A deleted account has no field changes, so the loop moves to the next name
                // before any groups are joined.
                continue;
            }

            // Only new or replace on a missing name creates an account. For example, replace on a
            // missing name creates it, while update on a missing name is refused as no such user.
            boolean creating = stored == null && (action.equals("new") || action.equals("replace"));
            if (stored == null && !creating)
                throw new Exception("no such user: " + name);
            if (stored != null && action.equals("new")) {
                // without create or view rights the refusal does not tell that the account exists
                if (!mayLearnExists(p, conn, name))
                    throw new Exception(Authz.can(p, "users.user.create", Target.user(conn, name)).reason);
                throw new Exception("user " + name + " exists already");
            }
            // Groups that requireCreate joins for this name alone; the list is cleared once the
            // name passes, so the inner finally leaves nothing.
            Vector joined = new Vector();
            try {

            if (creating) {
                // May join the new user to groups of the caller's create grants until create is
                // allowed, and records each group in joined.
                requireCreate(p, conn, name, joined);
                if (!oldName.equals("")) {
                    if (existing(conn, oldName) == null)
                        throw new Exception("no such user: " + oldName);
                    // a rename needs the rename permission on the old account
                    String why = touch(p, conn, oldName, "users.user.rename", true);
                    if (why != null)
                        throw new Exception(why);
                }
            } else if (!oldName.equals(""))
                throw new Exception("old_username is for a rename, which creates the new name");

            if (submitted != null) {
                // A new account, or several accounts at once, has no single stored record to take
                // masked secrets from, so masks are refused there. A single existing account gets
                // them back from its stored copy.
                if (creating || names.length > 1)
                    Secrets.refuseMasks(submitted);
                else
                    // masked secrets are restored only for a single existing account
                    Secrets.restore(submitted, stored);
                // a masked or unchanged password stands for the stored one
                if (stored != null && "********".equals(submitted.getProperty("password")))
                    submitted.put("password", PASSWORD_SENTINEL);
                // With no stored password the default is "\0". The submitted default is "", so the
                // two never match and no sentinel is set.
                if (stored != null && submitted.getProperty("password", "").equals(stored.getProperty("password", "\0")))
                    submitted.put("password", PASSWORD_SENTINEL);
            }

            // A new account is compared with the default user, so values equal to default's count
            // as unchanged; an existing account is compared with its own stored record.
            Properties baseline = creating ? defaults(conn) : stored;
            // The old account of a rename; carriedOver uses it so that values taken over unchanged
            // can pass the create-free groups.
            Properties renamedFrom = (creating && !oldName.equals("")) ? existing(conn, oldName) : null;
            Properties next = next(action, stored, submitted, request);
            // For an existing account the sentinel in next becomes the stored password again, so
            // changed does not report the password.
            if (!creating && next.getProperty("password", "").equals(PASSWORD_SENTINEL))
                next.put("password", stored.getProperty("password", ""));

            // Keys that differ from the baseline; when not creating, this includes keys that next
            // no longer holds.
            Vector changed = changed(baseline, next, creating);
            Vector perms = new Vector();
            boolean identity = false;
            boolean rbac = false;
            // Each changed key is handled in this order: system keys are skipped, admin keys
            // refused, and rbac keys left for checkRbac. Next, inherited values sent back are
            // dropped. Everything else needs a field permission.
            for (int x = 0; x < changed.size(); x++) {
                String key = changed.elementAt(x).toString();
                if (in(SYSTEM_KEYS, key))
                    continue;
                if (key.equals("password") && next.getProperty("password", "").equals(PASSWORD_SENTINEL))
                    continue;
                if (in(ADMIN_KEYS, key))
                    throw new Exception(key + ": admin rights are given by roles");
                if (in(RBAC_KEYS, key)) {
                    rbac = true;
                    continue;
                }
                // an inherited value sent back unchanged is not saved as the account's own
                if (!creating && stored != null && submitted != null && !stored.containsKey(key)
                        && inheritsSame(conn, name, key, next.get(key))) {
                    submitted.remove(key);
                    continue;
                }
                if (key.equals("events")) {
                    // Whatever next holds for events after this check is copied into submitted, so
                    // the request carries the checked value.
                    RbacJobs.checkUserEvents(p, conn, name, next.get("events"));
                    if (submitted != null && next.get("events") != null)
                        submitted.put("events", next.get("events"));
                }
                // The Catalog lists the field groups that can grant the key; a key in none is
                // refused, since no role can cover it.
                String[] fp = c.fieldPermissions(key);
                if (fp.length == 0)
                    throw new Exception(key + " is in no field group, so no role gives it");
                String used = null;
                String why = null;
                // The first group the caller may use wins, and the reason of the first refusal is
                // kept for the message. Example: with groups A then B, A refused and B allowed,
                // used is B and nothing is thrown.
                for (int y = 0; y < fp.length && used == null; y++) {
                    // On create, a create-free group is taken without Authz. On a rename that
                    // holds only while the value equals the old account's own or inherited one.
                    if (creating && in(CREATE_FREE_GROUPS, fp[y]) && (renamedFrom == null || carriedOver(conn, oldName, renamedFrom, key, next.get(key)))) {
                        used = fp[y];
                        continue;
                    }
                    Decision d = Authz.can(p, fp[y], Target.user(conn, name).withField(key));
                    if (d.allowed)
                        used = fp[y];
                    else if (why == null)
                        why = d.reason;
                }
                if (used == null)
                    throw new Exception(key + ": " + why);
                // One identity group is enough to make every touch call below also check the
                // account's VFS URLs.
                if (in(IDENTITY_GROUPS, used))
                    identity = true;
                if (!perms.contains(used))
                    perms.addElement(used);
                // A path key cleared to blank needs only its field permission; a non-blank value
                // must also pass checkLocal.
                if (in(PATH_KEYS, key) && !next.getProperty(key, "").trim().equals("")) {
                    why = checkLocal(p, next.getProperty(key).trim());
                    if (why != null)
                        throw new Exception(key + ": " + why);
                }
                // Key files or URLs named among the public keys must lie within the caller's
                // storage scope.
                if (key.equals("ssh_public_keys"))
                    checkKeyPaths(p, next.getProperty(key, ""));
                // Every linked user must be viewable, and its VFS must stay within the caller's
                // storage scope.
                if (key.equals("linked_vfs"))
                    checkLinked(p, conn, next.get("linked_vfs"));
            }

            // The license check runs first. checkRbac then judges the account's own rbac keys
            // merged over default and its chain. checkHeirs judges every heir with those new
            // settings in place of this account's.
            if (rbac) {
                String unlicensed = RbacUsers.licenseRefusal(next, stored);
                if (unlicensed != null)
                    throw new Exception(unlicensed);
                checkRbac(p, conn, name, ownRbac(next), creating);
                // the heirs are part of this change: what they inherit changed
                checkHeirs(p, conn, name, ownRbac(next));
            }
            // For an existing account every permission used, plus users.user.view, goes through
            // touch, so the caller must hold each one on the account and on every heir.
            if (!creating) {
                if (!perms.contains("users.user.view"))
                    perms.addElement("users.user.view");
                for (int x = 0; x < perms.size(); x++) {
                    String why = touch(p, conn, name, perms.elementAt(x).toString(), identity);
                    if (why != null)
                        throw new Exception(why);
                }
            }
            // A request carrying vfs_items or permissions needs users.user.edit.vfs on the
            // account. checkVfsItems then checks each item URL.
            if (request.containsKey("vfs_items") || request.containsKey("permissions")) {
                Decision d = Authz.can(p, "users.user.edit.vfs", Target.user(conn, name));
                if (!d.allowed)
                    throw new Exception("VFS: " + d.reason);
                checkVfsItems(p, conn, name, request, creating);
            }
            // Every check of this name has passed, so the joined groups move to kept, which keeps
            // them once the whole request passes. From here on the finally block only undoes a refusal.
            for (int x = 0; x < joined.size(); x++)
                kept.addElement(new String[] { joined.elementAt(x).toString(), name });
            joined.clear();
            } finally {
                // groups joined for the create check are left again when the change is refused
                for (int x = 0; x < joined.size(); x++)
                    leaveGroup(conn, joined.elementAt(x).toString(), name);
            }
        }
        // The submitted user, after secret restoring, inherited-key removal and the events copy,
        // replaces the request's user. This is written only after every name has passed.
        if (submitted != null)
            request.put("user", branevik.handlers.Common.url_encode(xml(submitted, "user")));
        // Clearing kept stops the outer finally from leaving the groups, so the new accounts stay
        // in the groups that let them be created.
        kept.clear();
        } finally {
            // groups joined for earlier names are left again when a later name is refused
            for (int x = 0; x < kept.size(); x++) {
                String[] k = (String[]) kept.elementAt(x);
                leaveGroup(conn, k[0], k[1]);
            }
        }
    }

    /** whether a renamed account's value for key is the one the old account
     * held, itself or by inheritance */
    static boolean carriedOver(String conn, String oldName, Properties old, String key, Object value) {
        // A value the old account held itself must be equal. Otherwise a non-empty value must
        // match the old account's merged value, and a null or empty value passes. Example: the old
        // account lacks the key and next holds "", so it passes.
        Object o = old.get(key);
        if (o != null)
            return o.equals(value);
        if (value != null && !value.toString().equals(""))
            return inheritsSame(conn, oldName, key, value);
        return true;
    }

    /** whether an account, merged with default and its inheritance, holds
     * exactly this string value for a key */
    static boolean inheritsSame(String conn, String name, String key, Object value) {
        // Only strings are compared; a Vector or any other object never counts as the same, so
        // such a key goes on to a permission check.
        if (!(value instanceof String))
            return false;
        // The merged view includes default and the inheritance chain; a missing account or a
        // non-string value there gives false.
        Properties merged = UserTools.ut.getUser(conn, name, true);
        if (merged == null || !(merged.get(key) instanceof String))
            return false;
        return merged.getProperty(key).equals(value);
    }

    /** the default user, which a new user is compared against */
    static Properties defaults(String conn) {
        // With no default account the baseline is empty, so every non-empty key of a new account
        // counts as changed.
        Properties d = existing(conn, "default");
        return d == null ? new Properties() : d;
    }

    /** the account as it would be after the command: new and replace take the
     * submitted user, update_remove removes keys, the others apply the
     * submitted changes to what is stored */
    static Properties next(String action, Properties stored, Properties submitted, Properties request) {
        Properties next = new Properties();
        // new or replace without a submitted user falls back to the stored account; when creating,
        // that leaves next empty.
        if (action.equals("new") || action.equals("replace")) {
            if (submitted != null)
                next.putAll(submitted);
            else if (stored != null)
                next.putAll(stored);
            // keepAccessKeys gets the stored account, which is null when replace creates.
            if (action.equals("replace") && submitted != null)
                RbacUsers.keepAccessKeys(next, stored);
        } else if (action.equals("update_remove")) {
            // An update_remove on a missing account is refused in checkUsers before it reaches
            // here, so stored is set.
            next.putAll(stored);
            // Keys to remove are separated by semicolons, so "a;b" removes both a and b.
            String[] keys = RbacCommands.param(request, "update_remove_key").split(";");
            for (int x = 0; x < keys.length; x++)
                next.remove(keys[x]);
        } else {
            // The other updates apply a copy of the submitted changes onto a copy of the stored
            // account through updateObjectLog.
            next = (Properties) Common.CLONE(stored);
            if (submitted != null)
                branevik.handlers.Common.updateObjectLog(Common.CLONE(submitted), next, "", new Vector(), true, null, null);
        }
        return next;
    }

    /** every key whose value differs from the baseline, plus, when not
     * creating, every key that goes away */
    static Vector changed(Properties baseline, Properties next, boolean creating) {
        // Example: baseline {a=1, b=2} and next {a=1, b=3, c=""} give b only. c is new but empty,
        // and no key is missing. With next {a=1} and not creating, b is reported as gone.
        Vector v = new Vector();
        Enumeration e = next.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            Object a = baseline.get(k);
            Object b = next.get(k);
            // A key missing from the baseline counts only when its new value is non-empty; a
            // present value is compared with equals.
            if (a == null ? (b != null && !b.toString().equals("")) : !a.equals(b))
                v.addElement(k);
        }
        // A new account is compared with default, whose extra keys are not the account's, so
        // missing keys count only on an edit.
        if (!creating) {
            e = baseline.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                if (!next.containsKey(k) && !v.contains(k))
                    v.addElement(k);
            }
        }
        return v;
    }

    /** whether the caller may be told that an account exists: it may create
     * or view it, or holds a create grant for a group of this connection */
    static boolean mayLearnExists(Principal p, String conn, String name) {
        // Create or view rights on this very name are enough, and any create grant with a group
        // selector of this connection also counts, whatever the group.
        if (Authz.can(p, "users.user.create", Target.user(conn, name)).allowed)
            return true;
        if (Authz.can(p, "users.user.view", Target.user(conn, name)).allowed)
            return true;
        Vector grants = p.effective().grantsFor("users.user.create");
        for (int x = 0; x < grants.size(); x++) {
            String[] sel = Scope.split(((Grant) grants.elementAt(x)).users);
            for (int y = 0; y < sel.length; y++) {
                if (sel[y].toLowerCase().startsWith(("group:" + conn + "/").toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    /** a create grant scoped to a group is met by joining the new user to
     * that group; the groups joined are recorded so they can be left again */
    static void requireCreate(Principal p, String conn, String name, Vector joined) throws Exception {
        // Tries each group selector of this connection from the caller's create grants, in order.
        // It joins the user and clears RbacServer.resolver before asking Authz again, and stops
        // once create is allowed. Groups that did not help stay in joined too, so they are left on
        // refusal and kept with the others when the request passes. With no group helping, the
        // first reason is thrown.
        Decision d = Authz.can(p, "users.user.create", Target.user(conn, name));
        if (d.allowed)
            return;
        Vector grants = p.effective().grantsFor("users.user.create");
        for (int x = 0; x < grants.size(); x++) {
            String[] sel = Scope.split(((Grant) grants.elementAt(x)).users);
            for (int y = 0; y < sel.length; y++) {
                if (!sel[y].toLowerCase().startsWith(("group:" + conn + "/").toLowerCase()))
                    continue;
                // Example: selector group:main/sales on connection main gives group sales. The
                // prefix is matched ignoring case and cut off by length.
                String group = sel[y].substring(("group:" + conn + "/").length());
                joinGroup(conn, group, name);
                joined.addElement(group);
                RbacServer.resolver.clear();
                if (Authz.can(p, "users.user.create", Target.user(conn, name)).allowed)
                    return;
            }
        }
        throw new Exception(d.reason);
    }

    /**
     * Adds the name to the group, creating the group when it is absent, and writes the whole
     * groups map back. An existing member is not added twice.
     */
    static void joinGroup(String conn, String group, String name) throws Exception {
        Properties groups = UserTools.getGroups(conn);
        Vector members = (groups.get(group) instanceof Vector) ? (Vector) groups.get(group) : new Vector();
        if (!members.contains(name))
            members.addElement(name);
        groups.put(group, members);
        UserTools.writeGroups(conn, groups);
    }

    /**
     * Removes the name when the group holds a Vector and writes the map back; a group left empty
     * stays. It catches and logs any Exception, because it runs in finally blocks where a throw
     * would replace the refusal being reported.
     */
    static void leaveGroup(String conn, String group, String name) {
        try {
            Properties groups = UserTools.getGroups(conn);
            if (groups.get(group) instanceof Vector) {
                ((Vector) groups.get(group)).remove(name);
                UserTools.writeGroups(conn, groups);
            }
            RbacServer.resolver.clear();
        } catch (Exception e) {
            Log.log("SERVER", 0, e);
        }
    }

    /**
     * Checks the permission on the account, then on every account that inherits from it, since
     * changing a parent changes what heirs hold. It returns null when all pass; otherwise it
     * returns the first refusal, naming the heir when the heir was refused.
     */
    public static String touch(Principal p, String conn, String name, String permission, boolean identity) {
        if (name.equalsIgnoreCase("default"))
            return "the default user is for the Administrator only";
        String why = touchOne(p, conn, name, permission, identity);
        if (why != null)
            return why;
        // every account that inherits from it changes too
        Vector heirs = inheritors(conn, name);
        for (int x = 0; x < heirs.size(); x++) {
            why = touchOne(p, conn, heirs.elementAt(x).toString(), permission, identity);
            if (why != null)
                return "changing " + name + " changes " + heirs.elementAt(x) + ", which inherits from it: " + why;
        }
        return null;
    }

    /**
     * Besides the Authz decision, an existing account is refused when it is root-equivalent, or
     * when it holds a grant the caller's effective grants do not cover. With identity true, each
     * of its VFS URLs must also pass checkUrl.
     */
    static String touchOne(Principal p, String conn, String name, String permission, boolean identity) {
        Decision d = Authz.can(p, permission, Target.user(conn, name));
        if (!d.allowed)
            return d.reason;
        Properties merged = UserTools.ut.getUser(conn, name, true);
        // A missing account, such as one being created, passes once Authz allows.
        if (merged == null || existing(conn, name) == null)
            return null;
        Principal t = Principal.forUser(conn, name, merged);
        if (t.isRootEquivalent())
            return name + " can administer the server ("
                    + (t.adminRole ? "Administrator role" : "legacy " + Scope.join(t.legacyFlags))
                    + "): only such an account may change it";
        // uncovered gives one grant of the target that the caller's grants do not cover, or null,
        // and the message names it.
        Grant g = p.effective().uncovered(t.effective(), RbacServer.resolver);
        if (g != null)
            return name + " holds " + g.permission + (g.users != null ? " on " + g.users : "") + ", which you do not";
        if (identity) {
            Vector urls = RbacServer.resolver.vfsUrls(conn, name);
            for (int x = 0; x < urls.size(); x++) {
                String why = checkUrl(p, urls.elementAt(x).toString());
                if (why != null)
                    return name + "'s VFS reaches outside your storage scope: " + why;
            }
        }
        return null;
    }

    /**
     * Lists each child whose inheritance chain names this account, ignoring case. An account that
     * names itself is not its own heir. The break stops scanning a chain at the first match.
     */
    static Vector inheritors(String conn, String name) {
        Vector out = new Vector();
        Properties inh = UserTools.getInheritance(conn);
        Enumeration e = inh.keys();
        while (e.hasMoreElements()) {
            String child = e.nextElement().toString();
            Object o = inh.get(child);
            if (!(o instanceof Vector))
                continue;
            Vector chain = (Vector) o;
            for (int x = 0; x < chain.size(); x++)
                if (chain.elementAt(x).toString().equalsIgnoreCase(name) && !child.equalsIgnoreCase(name)) {
                    out.addElement(child);
                    break;
                }
        }
        return out;
    }

    /**
     * Copies only the rbac keys that hold a value; absent keys stay absent rather than empty, so
     * the merge keeps the inherited ones.
     */
    static Properties ownRbac(Properties next) {
        Properties own = new Properties();
        for (int x = 0; x < RBAC_KEYS.length; x++)
            if (next.get(RBAC_KEYS[x]) != null)
                own.put(RBAC_KEYS[x], next.get(RBAC_KEYS[x]));
        return own;
    }

    /** the account's rbac settings merged over default and its inheritance chain */
    static Properties mergedWith(String conn, String name, Properties own, Vector chain) {
        // No changed parent is passed, so every parent comes from its stored record.
        return mergedWith(conn, name, own, chain, null, null);
    }

    /** same, with changedRbac standing in for the rbac keys of the parent
     * named changed */
    static Properties mergedWith(String conn, String name, Properties own, Vector chain, String changed, Properties changedRbac) {
        // Order matters: default first, then each parent in chain order, then the account's own
        // settings through mergeRbacUser. Each merge is given a clone of the record, and a parent
        // that does not exist is skipped.
        Properties merged = new Properties();
        Properties d = existing(conn, "default");
        if (d != null)
            UserTools.mergeRbac(merged, (Properties) d.clone());
        for (int x = 0; chain != null && x < chain.size(); x++) {
            Properties parent = existing(conn, chain.elementAt(x).toString());
            // For the parent named changed, a clone has its rbac keys replaced by changedRbac, so
            // the heir is judged as if the pending change were saved.
            if (parent != null && changed != null && chain.elementAt(x).toString().equalsIgnoreCase(changed)) {
                parent = (Properties) parent.clone();
                for (int y = 0; y < RBAC_KEYS.length; y++)
                    parent.remove(RBAC_KEYS[y]);
                parent.putAll(changedRbac);
            }
            if (parent != null)
                UserTools.mergeRbac(merged, (Properties) parent.clone());
        }
        UserTools.mergeRbacUser(merged, (Properties) own.clone());
        return merged;
    }

    /**
     * Finds the chain by a case-insensitive key match and returns the stored Vector itself, so
     * callers clone it before changing it. A name with no entry gives an empty Vector.
     */
    static Vector chainOf(String conn, String name) {
        Properties inh = UserTools.getInheritance(conn);
        Enumeration e = inh.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            if (k.equalsIgnoreCase(name) && inh.get(k) instanceof Vector)
                return (Vector) inh.get(k);
        }
        return new Vector();
    }

    /**
     * Union of the can_assign lists of all the caller's roles, without repeats.
     */
    static Vector assignable(Principal p) {
        Vector v = new Vector();
        for (int x = 0; x < p.roles.size(); x++) {
            Vector a = RoleStore.canAssign(p.roles.elementAt(x).toString());
            for (int y = 0; y < a.size(); y++)
                if (!v.contains(a.elementAt(y)))
                    v.addElement(a.elementAt(y));
        }
        return v;
    }

    /**
     * Requires access.roles.assign and validates the users, jobs and storage scopes. It then
     * compares the roles the account would hold, with its own settings merged over default and its
     * chain, with the roles it holds now; a new account starts with none. Every role added or
     * removed must be assignable by the caller. The grants of the resulting roles must be covered
     * by the caller's.
     */
    static void checkRbac(Principal p, String conn, String name, Properties own, boolean creating) throws Exception {
        Decision d = Authz.can(p, "access.roles.assign", Target.user(conn, name));
        if (!d.allowed)
            throw new Exception("roles: " + d.reason);
        // Each scope is validated with its own kind letter, and the first error found is thrown.
        String why = Scope.validate(own.getProperty("rbac_scope_users", ""), 'U');
        if (why == null)
            why = Scope.validate(own.getProperty("rbac_scope_jobs", ""), 'J');
        if (why == null)
            why = Scope.validate(own.getProperty("rbac_scope_storage", ""), 'S');
        if (why != null)
            throw new Exception(why);

        Vector chain = chainOf(conn, name);
        Principal after = Principal.forUser(conn, name, mergedWith(conn, name, own, chain));
        Principal before = creating ? Principal.forUser(conn, name, new Properties())
                : Principal.forUser(conn, name, UserTools.ut.getUser(conn, name, true));
        // The Administrator role is refused whether or not the account held it before.
        if (after.adminRole)
            throw new Exception("only the Administrator gives the Administrator role");
        if (after.unknownRoles.size() > 0)
            throw new Exception("no such role: " + Scope.join(after.unknownRoles));
        Vector can = assignable(p);
        // Example: roles {A} before and {A, B} after means B must be in can, while A needs
        // nothing. From {A, B} to {A}, B must be in can to be taken away.
        for (int x = 0; x < after.roles.size(); x++) {
            String role = after.roles.elementAt(x).toString();
            if (!before.roles.contains(role) && !can.contains(role))
                throw new Exception("you cannot give the role " + role + " (it is not in the can_assign of your roles)");
        }
        for (int x = 0; x < before.roles.size(); x++) {
            String role = before.roles.elementAt(x).toString();
            if (!after.roles.contains(role) && !can.contains(role))
                throw new Exception("you cannot take away the role " + role + " (it is not in the can_assign of your roles)");
        }
        // the roles given may hold nothing the caller does not
        Grant g = p.effective().uncovered(after.roleGrants, RbacServer.resolver);
        // The message names the uncovered permission together with its users and storage
        // selectors, when these are set.
        if (g != null)
            throw new Exception("the user would hold " + g.permission
                    + (g.users != null ? " on " + g.users : "") + (g.storage != null ? " storage " + g.storage : "")
                    + ", which you do not");
    }

    /**
     * A root-equivalent caller without a token skips the check. Any other caller, root with a
     * token included, has the path checked by PathPolicy against the protected paths and its
     * storage scope. The result is null or a reason.
     */
    public static String checkLocal(Principal p, String path) {
        if (p.isRootEquivalent() && p.token == null)
            return null;
        return new PathPolicy(RbacServer.protectedPaths(), p.storageScope(), RbacServer.resolver).check(path);
    }

    /**
     * Returns null when the URL is blank or allowed, and a reason otherwise. A connection profile
     * is judged by the URL it expands to. A URL with a variable is cut back to its last folder
     * before the first brace. file URLs go to PathPolicy and all others to EndpointPolicy with the
     * parsed host.
     */
    public static String checkUrl(Principal p, String url) {
        if (url == null || url.trim().equals(""))
            return null;
        if (p.isRootEquivalent() && p.token == null)
            return null;
        String u = url.trim();
        String storage = p.storageScope();
        // a connection profile is checked by the URL it expands to
        if (u.startsWith("{connect_start}") && u.indexOf("{connect_end}") > 0) {
            String rest = u.substring(u.indexOf("{connect_end}") + "{connect_end}".length());
            // After {connect_end} no brace and no ".." may follow, so the suffix can add neither
            // variables nor parent steps.
            if (rest.indexOf('{') >= 0 || rest.indexOf("..") >= 0)
                return "only a plain path may follow a connection profile: " + Scope.stripCredentials(u);
            String expanded = RbacServer.resolver.profileUrl(Scope.profileName(u));
            String host = null;
            try {
                // A URL that VRL cannot parse leaves host null, and the policy judges it without a
                // host.
                host = (expanded == null) ? null : new VRL(expanded).getHost();
            } catch (Exception e) {
            }
            // A profile that expands to a file URL is checked as a local path with the suffix
            // appended. Any other profile is checked by EndpointPolicy on the profile URL with the
            // expanded host.
            if (expanded != null && expanded.toLowerCase().startsWith("file:"))
                return new PathPolicy(RbacServer.protectedPaths(), storage, RbacServer.resolver)
                        .check(Scope.fileRoot(expanded + rest));
            return new EndpointPolicy(storage, RbacServer.resolver).check(u, host);
        }
        // only {username} may follow the fixed part; the URL is checked up to
        // its last folder before the variable
        int brace = u.indexOf('{');
        if (brace >= 0) {
            if (!u.substring(brace).replace("{username}", "").replace("{user_name}", "").matches("[^{}]*"))
                return "a URL may hold no variable but {username}: " + Scope.stripCredentials(u);
            u = u.substring(0, brace);
            if (!u.endsWith("/"))
                u = u.substring(0, u.lastIndexOf('/') + 1);
        }
        // After the cut, a file URL is checked as a local path; every other scheme goes to
        // EndpointPolicy below.
        if (Scope.scheme(u).equals("file"))
            return new PathPolicy(RbacServer.protectedPaths(), storage, RbacServer.resolver)
                    .check(Scope.fileRoot(u));
        String host = null;
        try {
            host = new VRL(u).getHost();
        } catch (Exception e) {
        }
        return new EndpointPolicy(storage, RbacServer.resolver).check(u, host);
    }

    /** ssh_public_keys lines that are not keys name files or URLs to read keys
     * from: those must be within the caller's storage scope */
    static void checkKeyPaths(Principal p, String value) throws Exception {
        // A value that holds an SSH2 PUBLIC KEY block is taken as key text and not checked
        // further.
        if (value == null || value.trim().equals("") || value.toUpperCase().indexOf("SSH2 PUBLIC KEY") >= 0)
            return;
        // Lines are split on ";;;" when that appears, and on line breaks otherwise.
        String[] lines = value.split(value.indexOf(";;;") >= 0 ? ";;;" : "[\\r\\n]+");
        for (int x = 0; x < lines.length; x++) {
            String l = lines[x].trim();
            // Blank lines and DMZ lines are passed over without a check.
            if (l.equals("") || l.equalsIgnoreCase("DMZ") || l.toUpperCase().startsWith("DMZ:"))
                continue;
            if (UserTools.isPublicKeyLine(l))
                continue;
            // A URL with a scheme other than file goes through checkUrl. A file URL or plain path
            // is made absolute against the working directory, with backslashes turned into
            // slashes, and checked by checkLocal.
            if (l.indexOf("://") > 0 && !l.toLowerCase().startsWith("file:")) {
                String why = checkUrl(p, l);
                if (why != null)
                    throw new Exception("ssh_public_keys: " + why);
                continue;
            }
            String path = l.toLowerCase().startsWith("file:") ? l : new File(l).getAbsolutePath().replace('\\', '/');
            String why = checkLocal(p, Scope.fileRoot(path));
            if (why != null)
                throw new Exception("ssh_public_keys: " + why);
        }
    }

    /** linked_vfs names other users whose VFS is linked in: each must be
     * viewable and its VFS within the caller's storage scope */
    static void checkLinked(Principal p, String conn, Object o) throws Exception {
        // Accepts a Vector or a comma-separated string, skips blank and "null" entries, and
        // refuses the first linked user that is not viewable or whose VFS URL fails checkUrl.
        Vector v = new Vector();
        if (o instanceof Vector)
            v = (Vector) o;
        else if (o != null) {
            String[] parts = o.toString().split(",");
            for (int x = 0; x < parts.length; x++)
                v.addElement(parts[x]);
        }
        for (int x = 0; x < v.size(); x++) {
            String l = v.elementAt(x).toString().trim();
            if (l.equals("") || l.equals("null"))
                continue;
            Decision d = Authz.can(p, "users.user.view", Target.user(conn, l));
            if (!d.allowed)
                throw new Exception("linked_vfs " + l + ": " + d.reason);
            Vector urls = RbacServer.resolver.vfsUrls(conn, l);
            for (int y = 0; y < urls.size(); y++) {
                String why = checkUrl(p, urls.elementAt(y).toString());
                if (why != null)
                    throw new Exception("linked_vfs " + l + ": " + why);
            }
        }
    }

    /** checks every url of the submitted vfs_items, restoring masked urls
     * from the stored VFS */
    static void checkVfsItems(Principal p, String conn, String name, Properties request, boolean creating) throws Exception {
        // Only a Vector of items is walked. A missing key, null or a single Properties returns at
        // once, and any other type is refused.
        if (!request.containsKey("vfs_items"))
            return;
        Object o = RbacCommands.xmlParam(request, "vfs_items");
        if (o == null || o instanceof Properties)
            return;
        if (!(o instanceof Vector))
            throw new Exception("vfs_items is not a list");
        // The stored VFS is read only for an existing account. A failure is logged and leaves
        // storedVirtual null, so masked URLs are restored against an empty stored URL.
        Properties storedVirtual = null;
        if (!creating) {
            try {
                VFS v = UserTools.ut.getVFS(conn, name);
                storedVirtual = (Properties) v.homes.elementAt(0);
            } catch (Exception e) {
                Log.log("SERVER", 1, e);
            }
        }
        Vector items = (Vector) o;
        for (int x = 0; x < items.size(); x++) {
            if (!(items.elementAt(x) instanceof Properties))
                continue;
            Properties item = (Properties) items.elementAt(x);
            if (!(item.get("vfs_item") instanceof Vector))
                continue;
            Vector vItems = (Vector) item.get("vfs_item");
            // The virtual path is path plus name, passed through dots; storedUrl matches it
            // against the stored keys.
            String vpath = branevik.handlers.Common.dots(item.getProperty("path", "") + item.getProperty("name", ""));
            for (int y = 0; y < vItems.size(); y++) {
                if (!(vItems.elementAt(y) instanceof Properties))
                    continue;
                Properties vi = (Properties) vItems.elementAt(y);
                String url = vi.getProperty("url", "");
                // A URL holding the mask has its secret restored from the stored item at the same
                // index before it is checked, and the restored URL goes back into the item.
                if (url.indexOf("********") >= 0) {
                    String storedUrl = storedUrl(storedVirtual, vpath, y);
                    url = Secrets.restoreUrl(url, storedUrl);
                    vi.put("url", url);
                }
                String why = checkUrl(p, url);
                if (why != null)
                    throw new Exception("VFS item " + vpath + ": " + why);
                // other masked secrets cannot be restored here and are refused
                Enumeration ks = vi.keys();
                while (ks.hasMoreElements()) {
                    String k = ks.nextElement().toString();
                    if (Secrets.isSecretKey(k) && "********".equals(vi.getProperty(k)))
                        throw new Exception("VFS item " + vpath + ": a masked " + k
                                + " cannot be saved; type it");
                }
            }
        }
        // The items, now holding restored URLs, replace the request's vfs_items as URL-encoded
        // XML.
        request.put("vfs_items", branevik.handlers.Common.url_encode(xml(items, "vfs_items")));
    }

    /** the stored url of the item at (vpath, index) */
    static String storedUrl(Properties virtual, String vpath, int index) {
        // A stored key matches vpath ignoring case, with or without a trailing slash on either
        // side. The item is taken by its index in the list, and an empty string means nothing
        // matched.
        if (virtual == null)
            return "";
        Enumeration e = virtual.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            if (!(virtual.get(k) instanceof Properties))
                continue;
            if (!(branevik.handlers.Common.dots(k).equalsIgnoreCase(vpath)
                    || branevik.handlers.Common.dots(k + "/").equalsIgnoreCase(vpath)
                    || branevik.handlers.Common.dots(k).equalsIgnoreCase(vpath + "/")))
                continue;
            Object vi = ((Properties) virtual.get(k)).get("vItems");
            if (vi instanceof Vector && ((Vector) vi).size() > index)
                return ((Properties) ((Vector) vi).elementAt(index)).getProperty("url", "");
        }
        return "";
    }

    /** o as XML under root */
    static String xml(Object o, String root) throws Exception {
        branevik.handlers.Common common_code = ServerStatus.thisObj.common_code;
        // Serialises o under the given root element; callers URL-encode the result before putting
        // it into the request.
        return branevik.handlers.Common.getXMLString(o, root, null);
    }

    /** only single group commands; each is checked against the caller's group
     * namespace and users scope */
    static void checkGroups(Principal p, String conn, Properties request) throws Exception {
        String action = request.getProperty("data_action", "");
        Properties stored = UserTools.getGroups(conn);
        // Only the single commands GroupOps accepts for groups get through; a whole-map save is
        // refused here.
        if (!GroupOps.isCommand("groups", action))
            throw new Exception("the whole groups map is saved by the Administrator only: "
                    + "send one change at a time (data_action create, rename, delete or add)");

        String asked = GroupOps.name(request, "group_name");
        // The stored key for the asked name, or null when the group does not exist.
        String group = GroupOps.findKey(stored, asked);
        String[] names = usernames(request);
        // whole means the request names no users, so the command is about the group itself. When
        // usernames are given, at least one must survive cleaning.
        boolean whole = GroupOps.noUsernames(request);
        if (!whole && names.length == 0)
            throw new Exception("No valid usernames.");

        if (action.equals("create")) {
            requireGroup(p, conn, asked, "users.groups.create");
        } else if (action.equals("rename")) {
            // Renaming a missing group, or deleting one as a whole, returns with nothing to check.
            if (group == null)
                return;
            requireGroup(p, conn, group, "users.groups.rename");
            // The new name must fall in the caller's rename namespace too, so a group cannot be
            // renamed out of it.
            requireGroup(p, conn, GroupOps.name(request, "new_group_name"), "users.groups.rename");
            // every member must be within the caller's users scope
            requireAllMembers(p, conn, stored, group);
            // a group named by a scope stays as it is
            requireNoScopeNames(conn, group);
        } else if (action.equals("delete") && whole) {
            if (group == null)
                return;
            requireGroup(p, conn, group, "users.groups.delete");
            requireAllMembers(p, conn, stored, group);
            requireNoScopeNames(conn, group);
        } else {
            // Removing users from pendingSelfRegistration needs no namespace for that group, only
            // users.groups.edit on each named user.
            boolean approving = action.equals("delete") && asked.equalsIgnoreCase("pendingSelfRegistration");
            if (!approving)
                requireGroup(p, conn, group == null ? asked : group, "users.groups.edit");
            // adding to a group that does not exist creates it
            if (group == null && action.equals("add"))
                requireGroup(p, conn, asked, "users.groups.create");
            for (int x = 0; x < names.length; x++)
                requireUser(p, conn, names[x], "users.groups.edit");
        }
    }

    static void requireUser(Principal p, String conn, String user, String permission) throws Exception {
        Decision d = Authz.can(p, permission, Target.user(conn, user));
        if (!d.allowed)
            throw new Exception(user + ": " + d.reason);
    }

    /**
     * Every group permission; ownsGroup and namespaced accept a group that any one of them covers.
     */
    static final String[] GROUP_PERMISSIONS = { "users.groups.create", "users.groups.rename",
            "users.groups.delete", "users.groups.edit" };

    static String[] selectors(String users) {
        return (users == null) ? new String[0] : Scope.split(users);
    }

    /** whether group g falls under a group prefix that the caller's grants for
     * permission name (and the token's, if there is one); prefixOnly ignores
     * the all and conn: selectors */
    static boolean inNamespace(Principal p, String conn, String g, String permission, boolean prefixOnly) {
        if (g == null || g.equals(""))
            return false;
        // Root without a token is covered everywhere, except in prefixOnly mode, where it gets no
        // pass.
        if (p.token == null && p.isRoot())
            return !prefixOnly;
        if (!namespaceOf(p.effective().grantsFor(permission), conn, g, prefixOnly))
            return false;
        // With a token, both the caller's grants and the token's grants must cover the group.
        return p.token == null || (p.tokenGrants != null && namespaceOf(p.tokenGrants.grantsFor(permission), conn, g, prefixOnly));
    }

    static boolean namespaceOf(Vector grants, String conn, String g, boolean prefixOnly) {
        for (int x = 0; grants != null && x < grants.size(); x++) {
            String[] sel = selectors(((Grant) grants.elementAt(x)).users);
            for (int y = 0; y < sel.length; y++) {
                String s = sel[y].trim();
                // all and conn: selectors cover any group of the connection, unless prefixOnly
                // asks for explicit group prefixes.
                if (!prefixOnly && (s.equalsIgnoreCase("all") || s.equalsIgnoreCase("conn:" + conn)))
                    return true;
                if (s.toLowerCase().startsWith(("group:" + conn + "/").toLowerCase())) {
                    String a = s.substring(("group:" + conn + "/").length());
                    // A selector with an empty group part covers nothing.
                    if (a.equals(""))
                        continue;
                    // Example: selector group:main/sales covers sales_east on connection main. It
                    // covers neither sales nor sales_, because something must follow the
                    // underscore.
                    if (g.length() > a.length() + 1 && g.toLowerCase().startsWith(a.toLowerCase() + "_"))
                        return true;
                }
            }
        }
        return false;
    }

    /** the group prefixes the caller holds for permission, for refusals */
    static String namespaceText(Principal p, String conn, String permission) {
        // Example: selectors group:main/sales and group:main/hr give "your groups for ... are the
        // ones named sales_..., hr_...".
        Vector grants = p.effective().grantsFor(permission);
        Vector out = new Vector();
        for (int x = 0; grants != null && x < grants.size(); x++) {
            String[] sel = selectors(((Grant) grants.elementAt(x)).users);
            for (int y = 0; y < sel.length; y++) {
                String s = sel[y].trim();
                if (!s.toLowerCase().startsWith(("group:" + conn + "/").toLowerCase()))
                    continue;
                String a = s.substring(("group:" + conn + "/").length()) + "_...";
                if (!out.contains(a))
                    out.addElement(a);
            }
        }
        if (out.size() == 0)
            return "you have no groups of " + conn + " for " + permission;
        return "your groups for " + permission + " are the ones named "
                + out.toString().replace("[", "").replace("]", "");
    }

    /** whether the caller holds any group permission whose namespace covers g */
    public static boolean ownsGroup(Principal p, String conn, String g) {
        // Authz is asked without a target and the namespace is checked after it, so the permission
        // and a covering grant must both hold.
        for (int x = 0; x < GROUP_PERMISSIONS.length; x++) {
            if (Authz.can(p, GROUP_PERMISSIONS[x], null).allowed && inNamespace(p, conn, g, GROUP_PERMISSIONS[x], false))
                return true;
        }
        return false;
    }

    /** the caller needs the permission and a grant whose group prefix covers g */
    static void requireGroup(Principal p, String conn, String g, String permission) throws Exception {
        // The permission itself is checked first, and only then the namespace, so the refusal
        // names whichever part failed.
        Decision d = Authz.can(p, permission, null);
        if (!d.allowed)
            throw new Exception(d.reason);
        if (!inNamespace(p, conn, g, permission, false))
            throw new Exception("group " + g + " is not one of yours: " + namespaceText(p, conn, permission));
    }

    /** whether the group prefixes of the limited caller of this thread cover g */
    public static boolean namespaced(String conn, String g) {
        // With no limited caller on this thread the answer is false. prefixOnly mode counts only
        // explicit group prefixes and gives root no pass.
        Principal p = RbacFilter.limited();
        if (p == null)
            return false;
        for (int x = 0; x < GROUP_PERMISSIONS.length; x++) {
            if (inNamespace(p, conn, g, GROUP_PERMISSIONS[x], true))
                return true;
        }
        return false;
    }

    /** every member of the group must be within the caller's users scope */
    static void requireAllMembers(Principal p, String conn, Properties stored, String group) throws Exception {
        // Counts the members the caller may not edit, so one refusal tells how many. Two outside
        // give "2 members of group g are outside your users scope". A group with no member list
        // passes.
        Vector members = (stored.get(group) instanceof Vector) ? (Vector) stored.get(group) : new Vector();
        int out = 0;
        for (int x = 0; x < members.size(); x++)
            if (!Authz.can(p, "users.groups.edit", Target.user(conn, members.elementAt(x).toString())).allowed)
                out++;
        if (out > 0)
            throw new Exception(out + (out == 1 ? " member" : " members") + " of group " + group
                    + (out == 1 ? " is" : " are") + " outside your users scope");
    }

    /** how many accounts or roles name the group in a scope, or accounts in
     * admin_group_name */
    public static int scopeDependents(String conn, String group) {
        // Scans every account from refreshUserList, counting each once when a scope key names
        // group:conn/group or admin_group_name lists the group, comma-separated and ignoring case.
        // Then it counts every role whose grants name that selector.
        String sel = "group:" + conn + "/" + group;
        String[] keys = { "rbac_scope_users", "rbac_scope_jobs", "rbac_scope_storage" };
        int n = 0;
        Vector names = new Vector();
        UserTools.refreshUserList(conn, names);
        for (int x = 0; x < names.size(); x++) {
            Properties u = UserTools.ut.getUser(conn, names.elementAt(x).toString(), false);
            if (u == null)
                continue;
            boolean named = false;
            for (int k = 0; k < keys.length && !named; k++) {
                String[] s = Scope.split(u.getProperty(keys[k], ""));
                for (int y = 0; y < s.length && !named; y++)
                    if (s[y].trim().equalsIgnoreCase(sel))
                        named = true;
            }
            String[] agn = u.getProperty("admin_group_name", "").split(",");
            for (int y = 0; y < agn.length && !named; y++)
                if (agn[y].trim().equalsIgnoreCase(group))
                    named = true;
            if (named)
                n++;
        }
        Vector roles = RoleStore.all();
        for (int x = 0; roles != null && x < roles.size(); x++) {
            Object o = roles.elementAt(x);
            Vector grants = (o instanceof Properties && ((Properties) o).get("grants") instanceof Vector) ? (Vector) ((Properties) o).get("grants") : null;
            boolean named = false;
            for (int y = 0; grants != null && y < grants.size() && !named; y++) {
                if (!(grants.elementAt(y) instanceof Properties))
                    continue;
                String[] s = selectors(Grant.fromProperties((Properties) grants.elementAt(y), "").users);
                for (int z = 0; z < s.length && !named; z++)
                    if (s[z].trim().equalsIgnoreCase(sel))
                        named = true;
            }
            if (named)
                n++;
        }
        return n;
    }

    static void requireNoScopeNames(String conn, String group) throws Exception {
        // A single dependent account or role is enough to block the rename or delete.
        int n = scopeDependents(conn, group);
        if (n > 0)
            throw new Exception("group " + group + " is named by the scope of " + n
                    + (n == 1 ? " account or role" : " accounts or roles")
                    + ": only the Administrator may rename or delete it");
    }

    /** only single add, delete or move commands; every child touched must be
     * editable and gain no role or grant the caller could not give */
    static void checkInheritance(Principal p, String conn, Properties request) throws Exception {
        // Handles add, delete and move; every child touched must pass requireChild, and its new
        // chain must pass checkRolesReach.
        String action = request.getProperty("data_action", "");
        Properties stored = UserTools.getInheritance(conn);
        if (action.equals("move")) {
            String parent = GroupOps.name(request, "inheritance_name");
            String[] names = usernames(request);
            // Every child named is checked. A non-numeric position returns without a check, and a
            // parent missing from a child's chain skips that child.
            for (int n = 0; n < names.length; n++) {
            // The child must be editable before its chain is looked at.
            requireChild(p, conn, names[n]);
            Vector chain = (Vector) chainOf(conn, names[n]).clone();
            int from = GroupOps.indexOf(chain, parent);
            int at;
            try {
                // A negative position becomes 0, and a position past the end is capped when the
                // parent is inserted.
                at = Math.max(0, Integer.parseInt(request.getProperty("position", "").trim()));
            } catch (NumberFormatException e) {
                return;
            }
            if (from < 0)
                continue;
            // Example: chain [a, b, c], parent a and position 5 give [b, c, a], because a is
            // removed and inserted at min(5, 2).
            Object moved = chain.remove(from);
            chain.insertElementAt(moved, Math.min(at, chain.size()));
            checkRolesReach(p, conn, names[n], chain);
            }
            return;
        }
        // Any action other than add, delete or move is refused.
        if (!action.equals("add") && !action.equals("delete"))
            throw new Exception("the whole inheritance map is saved by the Administrator only: "
                    + "send one change at a time (data_action add, delete or move)");
        String parent = GroupOps.name(request, "inheritance_name");
        String[] names = usernames(request);
        // The new parent must exist and pass touchOne with view and identity checks before any
        // child is checked.
        if (action.equals("add"))
            checkParent(p, conn, parent);
        // A delete that names no users removes the parent from every chain that holds it, so each
        // such child is checked with that chain.
        if (action.equals("delete") && names.length == 0) {
            Enumeration e = stored.keys();
            while (e.hasMoreElements()) {
                String child = e.nextElement().toString();
                if (stored.get(child) instanceof Vector && GroupOps.indexOf((Vector) stored.get(child), parent) >= 0) {
                    requireChild(p, conn, child);
                    checkRolesReach(p, conn, child, without(chainOf(conn, child), parent));
                }
            }
        }
        for (int x = 0; x < names.length; x++) {
            requireChild(p, conn, names[x]);
            if (action.equals("add")) {
                Vector chain = (Vector) chainOf(conn, names[x]).clone();
                // A parent already in the chain keeps its place; otherwise it is appended at the
                // end.
                if (GroupOps.indexOf(chain, parent) < 0)
                    chain.addElement(parent);
                checkRolesReach(p, conn, names[x], chain);
            }
            if (action.equals("delete"))
                checkRolesReach(p, conn, names[x], without(chainOf(conn, names[x]), parent));
        }
    }

    /**
     * Needs users.inheritance.edit on the child and on its heirs, without the identity VFS checks.
     */
    static void requireChild(Principal p, String conn, String child) throws Exception {
        String why = touch(p, conn, child, "users.inheritance.edit", false);
        if (why != null)
            throw new Exception(why);
    }

    static void checkParent(Principal p, String conn, String parent) throws Exception {
        if (parent == null || parent.equals(""))
            throw new Exception("no parent named");
        if (existing(conn, parent) == null)
            throw new Exception("no such user: " + parent);
        // what the parent holds reaches the child
        String why = touchOne(p, conn, parent, "users.user.view", true);
        if (why != null)
            throw new Exception("parent " + why);
    }

    /**
     * Returns a copy of the chain with every occurrence of the name removed, so [a, b, a] without
     * a gives [b]; the given chain stays as it is.
     */
    static Vector without(Vector chain, String name) {
        Vector v = (Vector) chain.clone();
        for (int i = GroupOps.indexOf(v, name); i >= 0; i = GroupOps.indexOf(v, name))
            v.removeElementAt(i);
        return v;
    }

    /** re-checks the heirs of parent with its rbac settings replaced by own,
     * or with parent gone from their chain when own is null */
    static void checkHeirs(Principal p, String conn, String parent, Properties own) throws Exception {
        // Each heir keeps its own rbac settings and its chain; only the parent's part of the merge
        // changes.
        Vector heirs = inheritors(conn, parent);
        for (int x = 0; x < heirs.size(); x++) {
            String heir = heirs.elementAt(x).toString();
            if (own == null)
                checkRolesReach(p, conn, heir, without(chainOf(conn, heir), parent));
            else
                checkRolesReach(p, conn, heir, chainOf(conn, heir), parent, own);
        }
    }

    static void checkRolesReach(Principal p, String conn, String child, Vector chain) throws Exception {
        // Judges the child with the given chain, with no parent's settings replaced.
        checkRolesReach(p, conn, child, chain, null, null);
    }

    /** the child must gain no Administrator role, no role the caller cannot
     * give and no grant the caller lacks */
    static void checkRolesReach(Principal p, String conn, String child, Vector chain, String changed, Properties changedRbac) throws Exception {
        // Both views use the child's own stored rbac keys. before uses its stored chain, and after
        // uses the proposed chain with the pending parent change.
        Properties own = existing(conn, child);
        Properties ownRbac = (own == null) ? new Properties() : ownRbac(own);
        Principal after = Principal.forUser(conn, child, mergedWith(conn, child, ownRbac, chain, changed, changedRbac));
        Principal before = Principal.forUser(conn, child, mergedWith(conn, child, ownRbac, chainOf(conn, child)));
        // Only a newly gained Administrator role is refused here, whereas checkRbac refuses it
        // even when already held.
        if (after.adminRole && !before.adminRole)
            throw new Exception(child + " would inherit the Administrator role");
        Vector can = assignable(p);
        for (int x = 0; x < after.roles.size(); x++) {
            String role = after.roles.elementAt(x).toString();
            if (!before.roles.contains(role) && !can.contains(role))
                throw new Exception(child + " would inherit the role " + role + ", which you cannot give");
        }
        // All the grants the child would hold through roles, not only the new ones, are copied
        // into a fresh GrantSet and must be covered by the caller's.
        GrantSet added = new GrantSet();
        added.grants.addAll(after.roleGrants.grants);
        Grant g = p.effective().uncovered(added, RbacServer.resolver);
        if (g != null)
            throw new Exception(child + " would hold " + g.permission + ", which you do not");
    }
}
