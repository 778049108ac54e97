package com.branevik.utils.kerberos;

import java.util.Locale;

/** Reads what the JDK's Kerberos and GSS-API failures mean, in words an administrator can act on. */
public final class KerberosErrors {
  private KerberosErrors() {
  }

  /** Pieces of the JDK's messages, each with what it means. The first that a message in the cause chain holds wins. */
  private static final String[][] MEANINGS = {
      {"pre-authentication information was invalid", "the password or the keytab's key is wrong for this principal"},
      {"client not found in kerberos database", "the KDC does not know this user or principal"},
      {"server not found in kerberos database", "the KDC knows no such service principal: the name the client asked a ticket for is not registered (check the host name the client dials and the SPN)"},
      {"clock skew too great", "the clocks of this server and the KDC differ by more than five minutes"},
      {"cannot locate default realm", "this machine has no default Kerberos realm: name the realm in the principal, or give it a krb5.conf"},
      {"cannot get kdc for realm", "the krb5.conf names no KDC for this realm, and DNS gives none"},
      {"receive timed out", "the KDC did not answer"},
      {"connection refused", "nothing listens on the KDC's port"},
      {"portunreachable", "nothing listens on the KDC's port"},
      {"cannot find key of appropriate type", "the keytab has no key of the encryption type the ticket was made with: export the keytab again with the types the KDC uses"},
      {"specified version of key is not available", "the keytab's key version is older than the KDC's: the password changed after the keytab was exported; export it again"},
      {"checksum failed", "the key does not match: the password is wrong, or the keytab belongs to another password or key version of this principal"},
      {"integrity check on decrypted field failed", "the key does not match: the password is wrong, or the keytab belongs to another password or key version of this principal"},
      {"kdc has no support for encryption type", "the KDC and this server share no encryption type: allow AES for the principal, or export keys of a type both know"},
      {"client's credentials have been revoked", "the account is locked or disabled at the KDC"},
      {"password has expired", "the user's password has expired at the KDC"},
      {"unable to obtain password from user", "the keytab holds no key for this principal, or is not readable"},
      {"defective token", "the client's token is not a Kerberos token this server can read"},
      {"request is a replay", "the same ticket was presented twice"},
      {"no valid credentials provided", "there is no usable ticket: log in first"},
      {"message stream modified", "the KDC refused the request as changed on the way, which is how some KDCs answer a name in the wrong case or realm"}};

  /** The failure's message, with what it means when that is known. */
  public static String explain(Throwable t) {
    if (t == null)
      return "an unknown Kerberos failure";
    String said = t.getMessage() == null ? t.toString() : t.getMessage();
    String meaning = meaning(t);
    return meaning == null ? said : said + " (" + meaning + ")";
  }

  private static String meaning(Throwable t) {
    for (Throwable x = t; x != null; x = x.getCause()) {
      String m = (x.getClass().getSimpleName() + " " + x.getMessage()).toLowerCase(Locale.ROOT);
      for (String[] known : MEANINGS) {
        if (m.contains(known[0]))
          return known[1];
      }
      // A Throwable that is its own cause would loop forever.
      if (x.getCause() == x)
        break;
    }
    return null;
  }

  /** Tells if a login failed on its credentials (a wrong password or key, an unknown or locked user), not on the way to the KDC. */
  public static boolean isCredentialError(Throwable t) {
    for (Throwable x = t; x != null; x = x.getCause()) {
      String m = String.valueOf(x.getMessage()).toLowerCase(Locale.ROOT);
      if (m.contains("pre-authentication information was invalid") || m.contains("client not found in kerberos database") || m.contains("integrity check on decrypted field failed") || m.contains("checksum failed") || m.contains("client's credentials have been revoked") || m.contains("password has expired") || m.contains("unable to obtain password from user"))
        return true;
      if (x.getCause() == x)
        break;
    }
    return false;
  }

  /**
   * Tells if an HTTP answer refuses the Kerberos ticket that was sent, rather than the request: a 401, or a 403 whose status
   * line or body tells of the authentication.
   */
  public static boolean isRefusal(int code, String message, String body) {
    if (code == 401)
      return true;
    if (code != 403)
      return false;
    String m = (message + " " + body).toLowerCase(Locale.ROOT);
    return m.contains("gssexception") || m.contains("authenticationexception") || m.contains("kerberos") || m.contains("spnego") || m.contains("negotiate");
  }
}
