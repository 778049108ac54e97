package com.branevik.utils.kerberos;

/** The service principal a client asks the KDC a ticket for, as HTTP/host.example.com or HTTP/host.example.com@REALM. */
public final class ServicePrincipal {
  /** The Kerberos name; without a realm the krb5.conf's default realm is meant. */
  public final String name;

  private ServicePrincipal(String name) {
    this.name = name;
  }

  /**
   * The principal of a web server: the configured name when one is given, else HTTP/ and the host, canonicalized through DNS
   * when asked, with :port after it unless the port is stripped, missing, or the scheme's own (80 for http, 443 for https).
   */
  public static ServicePrincipal forHttp(String host, int port, String scheme, String configured, boolean canonicalize, boolean stripPort) {
    if (configured != null && !configured.trim().isEmpty())
      return new ServicePrincipal(configured.trim());
    String h = host == null ? "" : host.trim();
    // A bracketed IPv6 address is named without its brackets.
    if (h.startsWith("[") && h.endsWith("]"))
      h = h.substring(1, h.length() - 1);
    if (canonicalize && !h.isEmpty()) {
      try {
        h = java.net.InetAddress.getByName(h).getCanonicalHostName();
      } catch (java.io.IOException e) {
        // A name that does not resolve is asked for as it was dialled.
      }
    }
    h = h.toLowerCase(java.util.Locale.ROOT);
    boolean own = port == ("https".equalsIgnoreCase(scheme) ? 443 : 80);
    return new ServicePrincipal("HTTP/" + h + (stripPort || port <= 0 || own ? "" : ":" + port));
  }

  /** The name for messages. */
  public String display() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
