package com.branevik.utils.kerberos;

/** Answers the Kerberos login module's name and password questions from the settings. */
final class PasswordHandler implements javax.security.auth.callback.CallbackHandler {
  private final String principal;

  private final char[] password;

  PasswordHandler(String principal, char[] password) {
    this.principal = principal;
    this.password = password;
  }

  @Override
  public void handle(javax.security.auth.callback.Callback[] callbacks) throws javax.security.auth.callback.UnsupportedCallbackException {
    for (javax.security.auth.callback.Callback c : callbacks) {
      if (c instanceof javax.security.auth.callback.NameCallback)
        ((javax.security.auth.callback.NameCallback) c).setName(principal);
      else if (c instanceof javax.security.auth.callback.PasswordCallback && password != null)
        // The module clears its copy after use; ours stays with the settings.
        ((javax.security.auth.callback.PasswordCallback) c).setPassword(password);
      else if (!(c instanceof javax.security.auth.callback.TextOutputCallback))
        throw new javax.security.auth.callback.UnsupportedCallbackException(c, "no answer for " + c.getClass().getSimpleName());
    }
  }
}
