package com.branevik.utils.kerberos;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/** GSS-API contexts on the JDK's Kerberos, with the credentials of a KerberosLogin. */
public final class JdkGss {
  public static final Oid KRB5 = oid("1.2.840.113554.1.2.2");

  public static final Oid SPNEGO = oid("1.3.6.1.5.5.2");

  /** The JDK's name type of a Kerberos principal, as HTTP/host@REALM. */
  static final Oid KRB5_NAME = oid("1.2.840.113554.1.2.2.1");

  private static Oid oid(String s) {
    try {
      return new Oid(s);
    } catch (GSSException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The accepting credential of an acceptor login, for Kerberos and SPNEGO tokens alike. It is made as the login's Subject, and
   * keeps the keys it needs, so contexts made from it accept outside that Subject too.
   */
  public static GSSCredential acceptorCredential(KerberosLogin login) throws Exception {
    return login.callAs(() -> GSSManager.getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid[] {KRB5, SPNEGO}, GSSCredential.ACCEPT_ONLY));
  }

  /** A fresh context that accepts one client's token with the login's keys. */
  public GssAcceptor acceptor(KerberosLogin login) throws Exception {
    final GSSContext c = GSSManager.getInstance().createContext(acceptorCredential(login));
    return new GssAcceptor() {
      public byte[] step(byte[] token) throws GSSException {
        return c.acceptSecContext(token, 0, token.length);
      }

      public boolean isEstablished() {
        return c.isEstablished();
      }

      public String initiatorName() throws GSSException {
        return c.getSrcName().toString();
      }

      public void dispose() {
        try {
          c.dispose();
        } catch (GSSException ignored) {
        }
      }
    };
  }

  /**
   * A context that asks the KDC for a ticket to the target as the login's principal. spnego wraps the Kerberos token in SPNEGO
   * as browsers send it; mutual asks the server to prove itself with an answer token. Each step runs as the login's Subject,
   * where the service ticket is kept.
   */
  public GssInitiator initiator(final KerberosLogin login, ServicePrincipal target, boolean spnego, boolean mutual) throws Exception {
    final Oid mech = spnego ? SPNEGO : KRB5;
    final GSSManager m = GSSManager.getInstance();
    final GSSContext c = login.callAs(() -> {
      GSSCredential own = m.createCredential(null, GSSCredential.DEFAULT_LIFETIME, mech, GSSCredential.INITIATE_ONLY);
      return m.createContext(m.createName(target.name, KRB5_NAME), mech, own, GSSContext.DEFAULT_LIFETIME);
    });
    c.requestMutualAuth(mutual);
    c.requestCredDeleg(false);
    return new GssInitiator() {
      public byte[] step(final byte[] token) throws Exception {
        return login.callAs(() -> c.initSecContext(token, 0, token.length));
      }

      public boolean isEstablished() {
        return c.isEstablished();
      }

      public void dispose() {
        try {
          c.dispose();
        } catch (GSSException ignored) {
        }
      }
    };
  }
}
