package com.branevik.utils.kerberos;

/** The initiating side of one GSS-API security context. */
public interface GssInitiator {
  /** Takes the server's token (empty for the first step) and gives the token to send, or null when there is none. */
  byte[] step(byte[] token) throws Exception;

  boolean isEstablished();

  /** Frees the context; never throws. */
  void dispose();
}
