package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.GrantSet;
import com.branevik.rbac.Target;

/** Access decisions for a principal, a permission and an optional target.
 *
 * <p>For a token, the token's grants must allow the permission and, unless the principal is root or
 * the permission is one of the token's own data plane, the issuer's live grants must allow it too.</p> */
public class Authz {
    /** Decides whether the principal may use the permission on the target, with the reason. */
    public static Decision can(Principal p, String permission, Target t) {
        Catalog c = Catalog.get();
        // When the catalog could not be loaded, every permission is denied.
        if (c.error != null) return Decision.deny(c.error);
        if (p == null) return Decision.deny("no principal");
        if (!c.exists(permission)) return Decision.deny("unknown permission " + permission);

        // A root session without a token is allowed everything.
        if (p.token == null && p.isRoot()) return Decision.allow(p.adminRole ? "Administrator" : "legacy CONNECT");

        // Tier 0 permissions are held by the Administrator role only.
        if ("0".equals(c.tier(permission))) return Decision.deny(permission + " is tier 0: only the Administrator role holds it");

        if (p.token != null) {
            // The never list is checked before the token's validity, so it applies to every token.
            if (TokenStore.never(permission)) return Decision.deny("a token can never use " + permission);
            // Some permissions may not be used by a token on the user that issued it.
            if (t != null && t.user != null && TokenStore.neverOnIssuer(permission) && t.user.equalsIgnoreCase(p.name) && t.conn != null && t.conn.equalsIgnoreCase(p.conn)) {
                return Decision.deny("a token cannot use " + permission + " on its own issuer");
            }
            // Token validity is checked again on every decision, not only at sign-in.
            String why = TokenStore.refusal(p.token, p.ip, true);
            if (why != null) return Decision.deny(why);

            Decision d = p.tokenGrants == null
                    ? Decision.deny("the token has no grants")
                    : p.tokenGrants.allows(permission, t, p.ip, p.protocol, RbacServer.resolver);
            if (!d.allowed) return Decision.deny("the token does not give it: " + d.reason);

            // For a root token, or a permission of the token's own data plane, the token's grants
            // alone are enough.
            if (p.isRoot()) return Decision.allow(d.source);
            if (TokenStore.ownDataPlane(permission)) return Decision.allow(d.source);
        }

        // The live grants of the principal, for a token those of its issuer.
        GrantSet g = p.effective();
        Decision d = g.allows(permission, t, p.ip, p.protocol, RbacServer.resolver);
        if (!d.allowed && p.token != null) return Decision.deny("the token's issuer does not hold it: " + d.reason);
        return d;
    }

    /** Whether the principal holds the permission, with no target. */
    public static boolean holds(Principal p, String permission) {
        // With no target, the rule against using a permission on the issuer never applies.
        return can(p, permission, null).allowed;
    }
}
