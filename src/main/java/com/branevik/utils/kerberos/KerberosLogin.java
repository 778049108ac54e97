package com.branevik.utils.kerberos;

import com.branevik.utils.fips.FipsKerberos;

import java.util.Map;

/**
 * Logs in to Kerberos for one KerberosSettings, caches the login by the fingerprint of the settings, and logs in again when the
 * ticket-granting ticket is gone or near its end.
 */
public final class KerberosLogin {
  public interface Log { void log(int level, String message); }

  public static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

  public static final String DEFAULT_ENTRY = "KrbLogin";

  private static volatile Log log = (l, m) -> {};

  private static volatile java.util.function.LongSupplier clock = System::currentTimeMillis;

  private static volatile long backoffMillis = 60_000L;

  /**
   * 3,600,000 ms is 1 h without use.
   */
  private static final long EVICT_MILLIS = 60L * 60L * 1000L;

  private static final int MAX_ENTRIES = 256;

  /**
   * 300,000 ms is 5 min.
   */
  private static final long MIN_MARGIN = 5L * 60L * 1000L;

  private static final java.util.Map<String, KerberosLogin> CACHE = new java.util.LinkedHashMap<String, KerberosLogin>();

  /**
   * This lock guards java.security.krb5.conf, which is one property for the whole JVM.
   */
  private static final Object KRB5_LOCK = new Object();

  private final KerberosSettings settings;

  private final Object lock = new Object();

  /**
   * subject is volatile so subject() can read it without the lock. The fields below it change only
   * under lock.
   */
  private volatile javax.security.auth.Subject subject;

  private javax.security.auth.login.LoginContext context;

  private javax.security.auth.login.LoginContext previous;

  private javax.security.auth.login.LoginException lastFailure;

  private long lastFailureAt;

  private volatile long lastUse;

  private boolean noTgt = false;

  /**
   * The time until which no new login is tried while the current ticket is still valid, or 0. Set when logging in again did not
   * give a longer ticket or failed while the old ticket was still valid.
   */
  private long suppressUntil = 0L;

  private KerberosLogin(KerberosSettings settings) {
    this.settings = settings;
    // A new entry starts as just used, so evict does not drop it at once.
    this.lastUse = clock.getAsLong();
  }

  /**
   * Gives the cached KerberosLogin of these settings, logged in, and throws a LoginException when the login fails. Settings with
   * the same fingerprint share one login.
   */
  public static KerberosLogin get(KerberosSettings s) throws javax.security.auth.login.LoginException {
    String fp = s.fingerprint();
    KerberosLogin k;
    synchronized (CACHE) {
      evict();
      k = CACHE.get(fp);
      if (k == null) {
        k = new KerberosLogin(s);
        CACHE.put(fp, k);
      }
    }
    // The login runs outside the CACHE lock, so a slow KDC blocks only callers of the same
    // settings. They wait on that instance's lock.
    k.subject();
    return k;
  }

  /**
   * Gives a new KerberosLogin of these settings, logged in now regardless of the back-off, and puts it in the cache in place of
   * the old one.
   */
  public static KerberosLogin fresh(KerberosSettings s) throws javax.security.auth.login.LoginException {
    KerberosLogin k = new KerberosLogin(s);
    // login() expects the instance lock, as subject() holds it when it calls login.
    synchronized (k.lock) {
      k.login(true);
    }
    synchronized (CACHE) {
      CACHE.put(s.fingerprint(), k);
    }
    return k;
  }

  /** Drops the cached login of these settings; the next get logs in again. */
  public static void forget(KerberosSettings s) {
    synchronized (CACHE) {
      CACHE.remove(s.fingerprint());
    }
  }

  /** Sets where the login messages go; null discards them. */
  public static void setLog(Log l) {
    // A null logger becomes one that discards every message.
    log = (l == null) ? (a, b) -> {} : l;
  }

  /** Sets how long the last failed login is reported again instead of a new attempt at the KDC. */
  public static void setBackoffMillis(long millis) {
    // A negative back-off becomes 0, and 0 never throws a stored failure again.
    backoffMillis = Math.max(0, millis);
  }

  /** Sets the clock of the ticket check, for tests of an expired ticket. */
  public static void setClockForTests(java.util.function.LongSupplier c) {
    // Null restores the system clock.
    clock = (c == null) ? System::currentTimeMillis : c;
  }

  /**
   * A logger that throws must not fail a login.
   */
  static void log(int level, String message) {
    try {
      log.log(level, message);
    } catch (RuntimeException ignored) {
    }
  }

  private static void evict() {
    long now = clock.getAsLong();
    java.util.Iterator<KerberosLogin> it = CACHE.values().iterator();
    while (it.hasNext()) {
      // lastUse does not reorder the LinkedHashMap. The loop below drops the entries put in
      // earliest, not the ones used least lately.
      if (now - it.next().lastUse > EVICT_MILLIS)
        it.remove();
    }
    while (CACHE.size() > MAX_ENTRIES) {
      java.util.Iterator<KerberosLogin> oldest = CACHE.values().iterator();
      oldest.next();
      oldest.remove();
    }
  }

  public KerberosSettings settings() {
    return settings;
  }

  /**
   * Gives the Subject, logged in first when there is none, and logged in again when the ticket-granting ticket of the Subject is
   * gone or near its end.
   */
  public javax.security.auth.Subject subject() throws javax.security.auth.login.LoginException {
    lastUse = clock.getAsLong();
    javax.security.auth.Subject s = subject;
    if (s == null || reloginDue(s)) {
      synchronized (lock) {
        // The Subject is read again under the lock, because another thread may have logged in
        // while this one waited.
        s = subject;
        if (s == null) {
          login(false);
          return subject;
        }
        if (!reloginDue(s))
          return s;
        javax.security.auth.kerberos.KerberosTicket old = tgt(s);
        // This is taken before login, because login replaces subject and its ticket.
        boolean stillValid = old != null && !old.isDestroyed() && old.getEndTime().getTime() > clock.getAsLong();
        try {
          log(1, "Kerberos: the ticket for " + principal() + (old == null ? " is gone" : " ends " + old.getEndTime()) + "; logging in again");
          login(false);
        } catch (javax.security.auth.login.LoginException e) {
          if (stillValid) {
            // keep using the current ticket and wait at least the back-off before the next attempt
            suppressUntil = clock.getAsLong() + Math.max(backoffMillis, 1000L);
            log(0, "Kerberos: logging in again as " + principal() + " failed (" + KerberosErrors.explain(e) + "); the current ticket is used until " + old.getEndTime());
            return s;
          }
          throw e;
        }
        javax.security.auth.kerberos.KerberosTicket now = tgt(subject);
        // When the new login gave no longer ticket, new logins are held off until the old ticket
        // ends. Otherwise every call inside the margin would log in again.
        if (old != null && now != null && now.getEndTime().getTime() <= old.getEndTime().getTime()) {
          suppressUntil = old.getEndTime().getTime();
          log(0, "Kerberos: logging in again as " + principal() + " did not give a longer ticket (ends " + now.getEndTime() + "); renew the ticket cache or use a keytab");
        }
        return subject;
      }
    } else
      return s;
  }

  /** Tells if the ticket-granting ticket of this Subject asks for a new login. */
  private boolean reloginDue(javax.security.auth.Subject s) {
    // A Subject handed in by the caller is never replaced. Without a TGT there is nothing to
    // check.
    if (settings.mode.equals("subject") || noTgt)
      return false;
    long now = clock.getAsLong();
    javax.security.auth.kerberos.KerberosTicket t = tgt(s);
    // The hold-off on new logins lasts only while the current ticket is valid. After it ends,
    // reloginDue decides as usual.
    if (t != null && !t.isDestroyed() && now < suppressUntil && t.getEndTime().getTime() > now)
      return false;
    return reloginDue(t, now);
  }

  /** Tells if a ticket-granting ticket asks for a new login at the time now. */
  public static boolean reloginDue(javax.security.auth.kerberos.KerberosTicket t, long now) {
    if (t == null || t.isDestroyed())
      return true;
    long end = t.getEndTime().getTime();
    if (end <= now)
      return true;
    // Without a start or auth time the start is taken as the end. The lifetime and margin are then
    // 0, so a new login is due only once the ticket has ended.
    long start = (t.getStartTime() != null) ? t.getStartTime().getTime() : (t.getAuthTime() != null ? t.getAuthTime().getTime() : end);
    // A start after the end gives a lifetime of 0, not a negative margin.
    long life = Math.max(0, end - start);
    // a fifth of the lifetime, at least five minutes, but never more than half the lifetime
    long margin = Math.min(Math.max(MIN_MARGIN, life / 5), life / 2);
    // With a 10 h ticket the margin is min(max(5 min, 2 h), 5 h) = 2 h, so a new login is due 8 h
    // in. With a 6 min ticket it is min(max(5 min, 72 s), 3 min) = 3 min.
    return end - now < margin;
  }

  /** The ticket-granting ticket of a Subject, the ticket on krbtgt, or null. */
  static javax.security.auth.kerberos.KerberosTicket tgt(javax.security.auth.Subject s) {
    if (s == null)
      return null;
    java.util.Set<javax.security.auth.kerberos.KerberosTicket> tickets = s.getPrivateCredentials(javax.security.auth.kerberos.KerberosTicket.class);
    for (javax.security.auth.kerberos.KerberosTicket t : tickets) {
      javax.security.auth.kerberos.KerberosPrincipal server = t.getServer();
      // The first krbtgt/ ticket in the Set is taken. This may be a cross-realm TGT.
      if (server != null && server.getName().startsWith("krbtgt/"))
        return t;
    }
    return null;
  }

  /**
   * Does the login. Within the back-off after a failed login the last failure is thrown again instead of asking the KDC, unless
   * forced.
   */
  private void login(boolean forced) throws javax.security.auth.login.LoginException {
    long now = clock.getAsLong();
    // Example: with a 60 s back-off and a failure 12.3 s ago, the message says 12 s ago and 48 s
    // to go. (47,700 + 999) / 1000 rounds up.
    if (!forced && lastFailure != null && now - lastFailureAt < backoffMillis) {
      javax.security.auth.login.LoginException e = new javax.security.auth.login.LoginException(lastFailure.getMessage() + " (the last Kerberos login as " + settings.describe() + " failed " + (now - lastFailureAt) / 1000 + " s ago; BraneVik asks the KDC again in " + (backoffMillis - (now - lastFailureAt) + 999) / 1000 + " s)");
      e.initCause(lastFailure);
      throw e;
    }
    if (settings.mode.equals("subject")) {
      subject = settings.subject;
      return;
    }
    // Both steps always run, since |= does not short-circuit. The krb5.conf of the settings is set
    // first, so the FIPS step works on that file.
    boolean refresh = useKrb5Conf(settings.krb5Conf);
    refresh |= fipsKrb5Conf();
    try {
      javax.security.auth.Subject s;
      javax.security.auth.login.LoginContext lc = null;
      try {
        lc = newContext(refresh);
        lc.login();
        s = lc.getSubject();
      } catch (javax.security.auth.login.LoginException noDefault) {
        // an acceptor on a machine without a default realm falls back to an unbound keytab, anything else fails
        s = withoutDefaultRealm(noDefault);
        // The Subject of an unbound keytab has no LoginContext, so nothing is logged out for it
        // later.
        lc = null;
      }
      javax.security.auth.kerberos.KerberosTicket t = tgt(s);
      // An acceptor login usually stores no TGT. Without this flag, reloginDue would find no
      // ticket and log in again on every call.
      noTgt = (t == null);
      if (noTgt)
        log(0, "Kerberos: the login as " + settings.describe() + " stored no ticket-granting ticket, so it is never renewed");
      // Only the context from two logins ago is logged out. The one just replaced is kept, so a
      // Subject handed out before this login keeps its credentials.
      if (previous != null) {
        try { previous.logout(); } catch (javax.security.auth.login.LoginException ignored) {}
      }
      previous = context;
      context = lc;
      subject = s;
      // A successful login clears the reused failure and the hold-off on new logins.
      lastFailure = null;
      suppressUntil = 0L;
      String who = principal();
      log(1, "Kerberos login OK " + (who == null ? "(" + settings.describe() + ")" : "for " + who + " (" + settings.mode + ")") + (t == null ? "" : ", ticket valid until " + t.getEndTime()));
    } catch (javax.security.auth.login.LoginException e) {
      // only a credential error is reused as a failure, a KDC that is unreachable is asked again
      if (KerberosErrors.isCredentialError(e)) {
        lastFailure = e;
        lastFailureAt = now;
      }
      throw e;
    } catch (NoClassDefFoundError e) {
      // a runtime without jdk.security.auth has no com.sun.security.auth.module.Krb5LoginModule
      javax.security.auth.login.LoginException le = new javax.security.auth.login.LoginException("this Java runtime lacks " + KRB5_LOGIN_MODULE + ": add the jdk.security.auth module to use Kerberos");
      le.initCause(e);
      throw le;
    }
  }

  /**
   * For an acceptor whose login failed because this machine has no default realm: serves every principal of the keytab through an
   * unbound KeyTab, or explains that a principal without a realm needs one. Any other failure is thrown as it is.
   */
  private javax.security.auth.Subject withoutDefaultRealm(javax.security.auth.login.LoginException e) throws javax.security.auth.login.LoginException {
    if (!settings.mode.equals("acceptor") || !noDefaultRealm(e))
      throw e;
    String p = settings.principal;
    if (p == null || p.equals("*")) {
      javax.security.auth.Subject s = new javax.security.auth.Subject();
      // An unbound KeyTab accepts for any principal in the file. The Subject holds no principal,
      // so principal() reports the one from the settings.
      s.getPrivateCredentials().add(javax.security.auth.kerberos.KeyTab.getUnboundInstance(new java.io.File(settings.keytab)));
      log(1, "Kerberos: this machine has no default realm, so the keytab " + settings.keytab + " serves every principal in it without the JDK's login module, which needs one for that where accepting a ticket does not");
      return s;
    }
    if (p.indexOf('@') >= 0)
      // the principal names its realm, so the original failure stands
      throw e;
    // a principal without a realm needs the default realm this machine lacks
    javax.security.auth.login.LoginException le = new javax.security.auth.login.LoginException("the principal " + p + " names no realm, and this machine has no default Kerberos realm, as one without a krb5.conf (krb5.ini on Windows) has none. Write the principal with its realm, as " + p + "@EXAMPLE.COM, leave it empty for every principal in the keytab, or name a krb5.conf.");
    le.initCause(e);
    throw le;
  }

  /** Tells if a login failure, in its message or the messages of its causes, is the missing default realm. */
  static boolean noDefaultRealm(Throwable t) {
    for (Throwable x = t; x != null; x = x.getCause()) {
      // String.valueOf turns a null message into "null". The ROOT locale keeps lowercasing
      // independent of the default locale.
      if (String.valueOf(x.getMessage()).toLowerCase(java.util.Locale.ROOT).contains("cannot locate default realm"))
        return true;
      // A Throwable that is its own cause would loop forever.
      if (x.getCause() == x)
        break;
    }
    return false;
  }

  /** Builds the LoginContext of one login. refresh asks the module to load the krb5.conf again. */
  private javax.security.auth.login.LoginContext newContext(boolean refresh) throws javax.security.auth.login.LoginException {
    String mode = settings.mode;
    if (mode.equals("jaas_file") || mode.equals("jaas_jvm")) {
      javax.security.auth.login.Configuration c = mode.equals("jaas_file") ? settings.jaas : jvmConfiguration();
      String entry = (settings.entry == null) ? DEFAULT_ENTRY : settings.entry;
      return new javax.security.auth.login.LoginContext(entry, new javax.security.auth.Subject(), new PasswordHandler(settings.principal, settings.password), refresh ? withRefresh(c) : c);
    }
    java.util.Map<String, String> o = new java.util.HashMap<String, String>();
    o.put("isInitiator", mode.equals("acceptor") ? "false" : "true");
    if (refresh)
      o.put("refreshKrb5Config", "true");
    if (settings.principal != null)
      o.put("principal", settings.principal);
    if (mode.equals("acceptor")) {
      o.put("useKeyTab", "true");
      o.put("keyTab", settings.keytab);
      // An acceptor keeps its keys in the Subject to decrypt incoming service tickets. A keytab
      // initiator does not.
      o.put("storeKey", "true");
      o.put("doNotPrompt", "true");
      if (settings.principal == null)
        o.put("principal", "*");
      return new javax.security.auth.login.LoginContext("branevik-kerberos", new javax.security.auth.Subject(), null, single(o));
    }
    if (mode.equals("keytab")) {
      o.put("useKeyTab", "true");
      o.put("keyTab", settings.keytab);
      o.put("storeKey", "false");
      o.put("doNotPrompt", "true");
      return new javax.security.auth.login.LoginContext("branevik-kerberos", new javax.security.auth.Subject(), null, single(o));
    }
    if (mode.equals("ticket_cache")) {
      o.put("useTicketCache", "true");
      o.put("renewTGT", "true");
      o.put("doNotPrompt", "true");
      if (settings.ticketCache != null)
        o.put("ticketCache", settings.ticketCache);
      return new javax.security.auth.login.LoginContext("branevik-kerberos", new javax.security.auth.Subject(), null, single(o));
    }
    // any other mode logs in with the principal and password through the callback handler
    return new javax.security.auth.login.LoginContext("branevik-kerberos", new javax.security.auth.Subject(), new PasswordHandler(settings.principal, settings.password), single(o));
  }

  private static javax.security.auth.login.Configuration jvmConfiguration() throws javax.security.auth.login.LoginException {
    try {
      return javax.security.auth.login.Configuration.getConfiguration();
    } catch (SecurityException e) {
      javax.security.auth.login.LoginException le = new javax.security.auth.login.LoginException("the JVM's JAAS configuration could not be loaded: " + e.getMessage());
      le.initCause(e);
      throw le;
    }
  }

  /** Gives a Configuration of one required Krb5LoginModule entry with these options. */
  private static javax.security.auth.login.Configuration single(final java.util.Map<String, String> options) {
    final javax.security.auth.login.AppConfigurationEntry entry = new javax.security.auth.login.AppConfigurationEntry(KRB5_LOGIN_MODULE, javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    return new javax.security.auth.login.Configuration() {
      @Override
      public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new javax.security.auth.login.AppConfigurationEntry[] { entry };
      }
    };
  }

  /** Gives a Configuration whose Krb5LoginModule entries ask the module to load the krb5.conf again. */
  static javax.security.auth.login.Configuration withRefresh(final javax.security.auth.login.Configuration c) {
    return new javax.security.auth.login.Configuration() {
      @Override
      public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        javax.security.auth.login.AppConfigurationEntry[] e = c.getAppConfigurationEntry(name);
        // A missing entry stays null, and LoginContext then fails for that name.
        if (e == null)
          return null;
        javax.security.auth.login.AppConfigurationEntry[] out = new javax.security.auth.login.AppConfigurationEntry[e.length];
        for (int x = 0; x < e.length; x++) {
          // An entry that already sets refreshKrb5Config keeps its own value. The options are
          // copied into a new map, because the entry's own map is not changed.
          if (e[x].getLoginModuleName().equals(KRB5_LOGIN_MODULE) && !e[x].getOptions().containsKey("refreshKrb5Config")) {
            Map<String, Object> o = new java.util.HashMap<String, Object>(e[x].getOptions());
            o.put("refreshKrb5Config", "true");
            out[x] = new javax.security.auth.login.AppConfigurationEntry(e[x].getLoginModuleName(), e[x].getControlFlag(), o);
          } else
            out[x] = e[x];
        }
        return out;
      }
    };
  }

  /**
   * Points the JVM at one krb5.conf, and refuses a different one when another is already in use. Returns if the property was set.
   */
  public static boolean useKrb5Conf(String path) throws javax.security.auth.login.LoginException {
    if (path == null || path.trim().isEmpty())
      return false;
    path = FipsKerberos.effective(path.trim());
    synchronized (KRB5_LOCK) {
      String current = System.getProperty("java.security.krb5.conf");
      // A FIPS copy made for the JDK default counts as unset, so a krb5.conf named later replaces
      // it.
      if (current != null && current.equals(fips_default_copy))
        // the copy this class wrote for the JDK default, a later krb5.conf replaces it without a conflict
        current = null;
      if (current == null || current.trim().isEmpty()) {
        System.setProperty("java.security.krb5.conf", path);
        log(1, "Kerberos: java.security.krb5.conf is now " + path);
        return true;
      }
      // Two paths with the same canonical path or the same bytes are not a conflict.
      if (!sameFile(current.trim(), path))
        throw new javax.security.auth.login.LoginException("Kerberos: this item's krb5.conf " + path + " differs from the one this JVM already uses (" + current + "). The JVM has one Kerberos configuration for every Kerberos user in it, so put every realm in one krb5.conf and use that file everywhere.");
      // The file is already in use, so the module has no reason to reload it.
      return false;
    }
  }

  private static volatile String fips_default_copy = null;

  /**
   * In FIPS mode, points the JVM at a copy of its krb5.conf, or of the JDK default one, that allows AES encryption types only.
   * Returns if the configuration was replaced.
   */
  static boolean fipsKrb5Conf() {
    if (!com.branevik.utils.fips.Fips.on())
      return false;
    synchronized (KRB5_LOCK) {
      String current = System.getProperty("java.security.krb5.conf");
      if (current == null || current.trim().isEmpty()) {
        // no krb5.conf set, so the JDK default is read; use a copy of that
        String weak = FipsKerberos.weakDefault();
        if (weak == null)
          return false;
        String eff = FipsKerberos.effective(weak);
        System.setProperty("java.security.krb5.conf", eff);
        fips_default_copy = eff;
        log(0, "Kerberos: in FIPS mode the JDK's default " + weak + " is read as " + eff + ", which allows AES encryption types only");
        return true;
      }
      String eff = FipsKerberos.effective(current.trim());
      // The effective path equals the current one, so nothing is replaced and no reload is asked
      // for.
      if (eff.equals(current.trim()))
        return false;
      System.setProperty("java.security.krb5.conf", eff);
      log(0, "Kerberos: in FIPS mode " + current.trim() + " is read as " + eff + ", which allows AES encryption types only");
      return true;
    }
  }

  /** Sets javax.security.auth.useSubjectCredsOnly to false for the whole JVM, unless it already is. */
  public static synchronized void allowSubjectCredsFallback(String why) {
    // The property is set and logged only once.
    if ("false".equals(System.getProperty("javax.security.auth.useSubjectCredsOnly")))
      return;
    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
    log(0, "Kerberos: javax.security.auth.useSubjectCredsOnly=false, set for " + why + ". This is JVM-wide and is not set back; BraneVik's own GSS credentials name their principal, so they cannot fall back to another identity.");
  }

  /** The krb5.conf this JVM currently reads, which may be a copy made in FIPS mode. */
  public static String activeKrb5Conf() {
    return System.getProperty("java.security.krb5.conf");
  }

  /** Tells if two paths are one file, by their canonical paths or, for files up to 1 MiB of equal length, by their bytes. */
  static boolean sameFile(String a, String b) {
    try {
      java.io.File fa = new java.io.File(a);
      java.io.File fb = new java.io.File(b);
      if (fa.getCanonicalPath().equals(fb.getCanonicalPath()))
        return true;
      // A file over 1 MiB is not compared by content. Equal lengths are checked before any bytes
      // are read.
      if (!fa.isFile() || !fb.isFile() || fa.length() != fb.length() || fa.length() > 1024 * 1024)
        return false;
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      return java.util.Arrays.equals(md.digest(java.nio.file.Files.readAllBytes(fa.toPath())), md.digest(java.nio.file.Files.readAllBytes(fb.toPath())));
    } catch (Exception e) {
      return false;
    }
  }

  /** The Kerberos principal of the Subject, or the principal of the settings. */
  public String principal() {
    javax.security.auth.Subject s = subject;
    if (s != null) {
      java.util.Set<javax.security.auth.kerberos.KerberosPrincipal> p = s.getPrincipals(javax.security.auth.kerberos.KerberosPrincipal.class);
      if (!p.isEmpty())
        return p.iterator().next().getName();
    }
    return settings.principal;
  }

  /** Tells if the last login left a ticket-granting ticket that is not expired, or stored none to check. */
  public boolean hasCurrentTgt() {
    // When the login stored no TGT, there is nothing to check, so this returns true.
    if (noTgt)
      return true;
    javax.security.auth.kerberos.KerberosTicket t = tgt(subject);
    return t != null && !t.isDestroyed() && t.getEndTime().getTime() > clock.getAsLong();
  }

  /** The end time of the ticket-granting ticket, or 0. */
  public long ticketEndTime() {
    javax.security.auth.kerberos.KerberosTicket t = tgt(subject);
    return (t == null) ? 0 : t.getEndTime().getTime();
  }

  /** Runs an action as the Subject, and throws the cause of a CompletionException in its place. */
  public <T> T callAs(java.util.concurrent.Callable<T> action) throws Exception {
    javax.security.auth.Subject s = subject();
    try {
      // Subject.callAs wraps a checked exception of the action in a CompletionException. The catch
      // below throws the original again.
      return javax.security.auth.Subject.callAs(s, action);
    } catch (java.util.concurrent.CompletionException e) {
      Throwable c = e.getCause();
      if (c instanceof Exception)
        throw (Exception) c;
      if (c instanceof Error)
        throw (Error) c;
      throw e;
    }
  }

  /** Logs out the current and the previous login context and drops the Subject. */
  public void logout() {
    synchronized (lock) {
      try {
        if (context != null)
          context.logout();
        if (previous != null)
          previous.logout();
      } catch (javax.security.auth.login.LoginException ignored) {
      }
      // The fields are cleared even when a logout fails, so the next subject() logs in again.
      context = null;
      previous = null;
      subject = null;
    }
  }
}
