package branevik.reports;

import com.branevik.rbac.Decision;
import com.branevik.rbac.RunAuthority;
import com.branevik.rbac.Target;
import com.branevik.utils.activity.query.Query;

import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;

import java.util.Properties;

/**
 * Who is running a report, the permission they run it with, and what
 * they can see.
 *
 * An ordinary user's reports are filtered by their group. A user with
 * roles, a token user or root is not: the permission is checked against
 * each row's user instead.
 */
public class ReportScope implements Query.RowScope {
    public final Principal principal;
    /** The permission that filters a source's rows. */
    public String permission = "reports.report.run";
    /** An ordinary user's group, or null when they are not group scoped.
     * Never blank: a user with no group is @none. */
    public final String legacyGroup;
    Boolean unscoped;

    ReportScope(Principal p, String legacyGroup) {
        this.principal = p;
        this.legacyGroup = (legacyGroup == null || legacyGroup.isEmpty()) ? null : legacyGroup;
    }

    public static ReportScope of(SessionCrush s) {
        RbacServer.init();
        Principal p = Principal.forSession(s);
        return new ReportScope(p, legacyGroupOf(p, s));
    }

    static String legacyGroupOf(Principal p, SessionCrush s) {
        // Root, role holders and token users are not group scoped.
        if (p.isRoot() || p.hasRoles() || p.token != null)
            return null;
        String g = p.conn == null ? "" : p.conn.trim();
        return g.equals("") ? "@none" : g;
    }

    /**
     * A report run as someone else, named as "group/user". Null when the
     * name has no group or the user does not exist.
     */
    public static ReportScope runAs(String runAs, String legacyGroup) {
        if (runAs == null || runAs.indexOf('/') <= 0)
            return null;
        String conn = runAs.substring(0, runAs.indexOf('/'));
        String name = runAs.substring(runAs.indexOf('/') + 1);
        RbacServer.init();
        Properties u = UserTools.ut.getUser(conn, name, true);
        if (u == null)
            return null;
        Principal p = Principal.forUser(conn, name, u);
        // An administrator's scope is their role, not a group row.
        String group = (p.isRoot() || p.hasRoles()) ? null : legacyGroup;
        return new ReportScope(p, group);
    }

    /**
     * The scope of an automated run: a job identity holding the grants
     * it was authorized with.
     */
    public static ReportScope forRun(RunAuthority r) {
        Principal p = new Principal();
        p.kind = "job";
        p.conn = "";
        p.name = "@job " + r.label;
        p.roleGrants.label = r.grants.label;
        p.roleGrants.root = r.grants.root;
        p.roleGrants.grants.addAll(r.grants.grants);
        return new ReportScope(p, null);
    }

    /** The scope of the internal scheduled checks, with root grants. */
    public static ReportScope system() {
        Principal p = new Principal();
        p.conn = "";
        p.name = "@system";
        p.adminRole = true;
        p.roleGrants.root = true;
        return new ReportScope(p, null);
    }

    /** The same scope under a different permission. */
    public ReportScope with(String permission) {
        ReportScope s = new ReportScope(principal, legacyGroup);
        s.permission = permission;
        return s;
    }

    public String owner() {
        return principal.conn + "/" + principal.name;
    }

    public boolean root() {
        return principal.token == null && principal.isRoot();
    }

    public Decision can(String permission) {
        return Authz.can(principal, permission, null);
    }

    public boolean holds(String permission) {
        return can(permission).allowed;
    }

    /**
     * Whether the scope covers every user, and so also rows that name no
     * user. Decided once and remembered.
     */
    @Override
    public synchronized boolean unscoped() {
        if (unscoped == null) {
            if (root()) {
                unscoped = true;
            } else if (legacyGroup != null) {
                // A group scoped user only ever sees their own group.
                unscoped = false;
            } else {
                // Checked against a user that matches no real group or name.
                unscoped = Authz.can(principal, permission, Target.user("\u0001", "\u0001")).allowed;
            }
        }
        return unscoped;
    }

    @Override
    public boolean allows(String connGroup, String user) {
        if (root())
            return true;
        if (user == null || user.isEmpty())
            return unscoped();
        if (legacyGroup != null && !legacyGroup.equalsIgnoreCase(connGroup))
            return false;
        return Authz.can(principal, permission, Target.user(connGroup, user)).allowed;
    }

    public Properties runAsInfo() {
        Properties p = new Properties();
        p.put("run_as", owner());
        if (legacyGroup != null)
            p.put("run_as_group", legacyGroup);
        return p;
    }
}
