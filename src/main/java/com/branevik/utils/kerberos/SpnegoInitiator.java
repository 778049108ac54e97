package com.branevik.utils.kerberos;

/**
 * The client side of HTTP Negotiate (RFC 4559): the Authorization header for one request, and the check of the server's
 * answer token when mutual authentication was asked for. The context is made on the first header asked for.
 */
public final class SpnegoInitiator {
  private final KerberosLogin login;

  private final ServicePrincipal target;

  private final boolean spnego;

  private final boolean mutual;

  private GssInitiator context = null;

  public SpnegoInitiator(KerberosLogin login, ServicePrincipal target, boolean spnego, boolean mutual) {
    this.login = login;
    this.target = target;
    this.spnego = spnego;
    this.mutual = mutual;
  }

  public ServicePrincipal target() {
    return target;
  }

  /** "Negotiate " and the first token, base64. */
  public synchronized String authorization() throws KerberosException {
    try {
      dispose();
      context = new JdkGss().initiator(login, target, spnego, mutual);
      byte[] token = context.step(new byte[0]);
      return "Negotiate " + java.util.Base64.getEncoder().encodeToString(token);
    } catch (Exception e) {
      throw new KerberosException("no Kerberos ticket for " + target.display() + " as " + login.principal() + ": " + KerberosErrors.explain(e), e);
    }
  }

  /**
   * Checks the server's answer token of a WWW-Authenticate: Negotiate header. Returns false when there is none to check (none
   * sent, or no mutual authentication asked for), true when it proves the server, and throws when it does not.
   */
  public synchronized boolean verify(String token68) throws KerberosException {
    if (!mutual || context == null || token68 == null || token68.trim().isEmpty())
      return false;
    try {
      context.step(java.util.Base64.getMimeDecoder().decode(token68.trim()));
    } catch (Exception e) {
      throw new KerberosException("the answer of " + target.display() + " does not verify: " + KerberosErrors.explain(e), e);
    }
    if (!context.isEstablished())
      throw new KerberosException("the answer of " + target.display() + " did not complete the Kerberos exchange", null);
    return true;
  }

  public synchronized void dispose() {
    if (context != null)
      context.dispose();
    context = null;
  }
}
