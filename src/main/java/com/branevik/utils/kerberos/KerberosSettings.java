package com.branevik.utils.kerberos;

/**
 * How one Kerberos login is made: as an acceptor from a keytab, as an initiator from a keytab, or as a user with a password,
 * with the krb5.conf the JVM is to read. KerberosLogin caches logins by the fingerprint of these settings.
 */
public final class KerberosSettings {
  /** acceptor, keytab or password; KerberosLogin also knows jaas_file, jaas_jvm, ticket_cache and subject. */
  public final String mode;

  /** The principal, or null for every principal of an acceptor's keytab. */
  public final String principal;

  public final char[] password;

  public final String keytab;

  /** The krb5.conf to use, or null for the one the JVM already reads. */
  public final String krb5Conf;

  /** The JAAS configuration, entry, ticket cache and Subject of the modes that use them; null in the modes made here. */
  public final javax.security.auth.login.Configuration jaas = null;

  public final String entry = null;

  public final String ticketCache = null;

  public final javax.security.auth.Subject subject = null;

  private KerberosSettings(String mode, String principal, char[] password, String keytab, String krb5Conf) {
    this.mode = mode;
    this.principal = principal;
    this.password = password;
    this.keytab = keytab;
    this.krb5Conf = krb5Conf;
  }

  /** Accepts tickets with the keys of a keytab; a null principal accepts for every principal in it. */
  public static KerberosSettings acceptor(String principal, String keytab) {
    return new KerberosSettings("acceptor", principal, null, keytab, null);
  }

  /** Logs in as a principal with its key from a keytab, to ask for tickets. */
  public static KerberosSettings keytab(String principal, String keytab) {
    return new KerberosSettings("keytab", principal, null, keytab, null);
  }

  /** Logs in as a user with a password, to ask for tickets. */
  public static KerberosSettings password(String principal, char[] password) {
    return new KerberosSettings("password", principal, password, null, null);
  }

  /** The same settings reading this krb5.conf; an empty path keeps the JVM's. */
  public KerberosSettings krb5Conf(String path) {
    return new KerberosSettings(mode, principal, password, keytab, path == null || path.trim().isEmpty() ? null : path.trim());
  }

  /**
   * Tells settings apart for the login cache. A password login is told apart by a hash of the password, so two passwords never
   * share one login and the password itself is not kept in the key.
   */
  public String fingerprint() {
    String secret = "";
    if (password != null) {
      try {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        md.update(String.valueOf(principal).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        md.update(new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        secret = java.util.HexFormat.of().formatHex(md.digest());
      } catch (java.security.NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
    return mode + "|" + principal + "|" + keytab + "|" + krb5Conf + "|" + secret;
  }

  /** The settings in words for log lines and messages, never with the password. */
  public String describe() {
    String who = principal == null ? "every principal" : principal;
    if (mode.equals("acceptor"))
      return "acceptor for " + who + " from the keytab " + keytab;
    if (mode.equals("keytab"))
      return who + " with the keytab " + keytab;
    return who + " with a password";
  }
}
