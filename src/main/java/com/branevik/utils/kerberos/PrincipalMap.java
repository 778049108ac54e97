package com.branevik.utils.kerberos;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns an authenticated Kerberos principal into an account name. A principal listed in the explicit map gets the account
 * named there. Any other must come from a trusted realm (the realms given, and the default realm; with no realms given, the
 * default realm alone) and name a user, not a service. Users of the default realm are named without their realm; users of
 * other realms keep @REALM unless the realm is stripped. The name is then folded to the server's case.
 */
public final class PrincipalMap {
  public enum Fold { NONE, LOWER, UPPER }

  /** What a principal maps to: an account and its realm, or why it is refused. */
  public static final class Result {
    private final String username;

    private final String realm;

    private final String refusal;

    private Result(String username, String realm, String refusal) {
      this.username = username;
      this.realm = realm;
      this.refusal = refusal;
    }

    public boolean accepted() {
      return refusal == null;
    }

    public String username() {
      return username;
    }

    public String realm() {
      return realm;
    }

    public String refusal() {
      return refusal;
    }
  }

  private final String defaultRealm;

  private final Set<String> realms;

  private final boolean strip;

  private final Map<String, String> explicit;

  private final Fold fold;

  public PrincipalMap(String defaultRealm, Set<String> realms, boolean strip, Map<String, String> explicit, Fold fold) {
    this.defaultRealm = defaultRealm == null || defaultRealm.trim().isEmpty() ? null : defaultRealm.trim();
    this.realms = new java.util.LinkedHashSet<String>(realms == null ? java.util.Collections.<String>emptySet() : realms);
    this.strip = strip;
    this.explicit = explicit == null ? java.util.Collections.<String, String>emptyMap() : explicit;
    this.fold = fold == null ? Fold.NONE : fold;
  }

  public Result map(String principal) {
    String p = principal == null ? "" : principal.trim();
    int at = p.lastIndexOf('@');
    if (at <= 0 || at == p.length() - 1)
      return new Result(null, null, "the principal '" + p + "' names no realm");
    String name = p.substring(0, at);
    String realm = p.substring(at + 1);
    // An explicit pair is the administrator's own choice, so it needs no trusted realm.
    for (Map.Entry<String, String> e : explicit.entrySet()) {
      if (e.getKey().equalsIgnoreCase(p) && !e.getValue().trim().isEmpty())
        return new Result(folded(e.getValue().trim()), realm, null);
    }
    if (!trusted(realm))
      return new Result(null, realm, "the realm " + realm + " of " + p + " is not trusted here (" + trust() + ")");
    if (name.indexOf('/') >= 0)
      return new Result(null, realm, p + " is a service principal, not a user; map it to an account explicitly to let it in");
    boolean own = realm.equals(defaultRealm);
    return new Result(folded(strip || own ? name : name + "@" + realm), realm, null);
  }

  private boolean trusted(String realm) {
    return realm.equals(defaultRealm) || realms.contains(realm);
  }

  private String folded(String s) {
    if (fold == Fold.LOWER)
      return s.toLowerCase(Locale.ROOT);
    if (fold == Fold.UPPER)
      return s.toUpperCase(Locale.ROOT);
    return s;
  }

  private String trust() {
    java.util.Set<String> all = new java.util.LinkedHashSet<String>();
    if (defaultRealm != null)
      all.add(defaultRealm);
    all.addAll(realms);
    return all.isEmpty() ? "no realm is trusted" : "trusted: " + String.join(", ", all);
  }

  @Override
  public String toString() {
    return trust() + (defaultRealm == null ? "" : ", default realm " + defaultRealm) + (strip ? ", realms stripped" : "") + (explicit.isEmpty() ? "" : ", " + explicit.size() + " explicit mapping(s)") + (fold == Fold.NONE ? "" : ", names folded to " + fold.name().toLowerCase(Locale.ROOT) + " case");
  }
}
