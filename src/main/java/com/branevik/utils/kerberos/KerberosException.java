package com.branevik.utils.kerberos;

/** A Kerberos step that failed, with the reason in words an administrator can act on. */
public class KerberosException extends Exception {
  public KerberosException(String message, Throwable cause) {
    super(message, cause);
  }
}
