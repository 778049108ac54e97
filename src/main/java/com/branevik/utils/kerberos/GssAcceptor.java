package com.branevik.utils.kerberos;

/** The accepting side of one GSS-API security context. */
public interface GssAcceptor {
  /** Takes the client's token and gives the answer token, or null when there is none to send. */
  byte[] step(byte[] token) throws Exception;

  boolean isEstablished();

  /** The client's principal, once the context is established. */
  String initiatorName() throws Exception;

  /** Frees the context; never throws. */
  void dispose();
}
