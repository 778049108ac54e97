package branevik.reports.data;

import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.StoreHealth;
import com.branevik.utils.activity.query.LiveDataset;
import com.branevik.utils.activity.query.LiveRow;
import com.branevik.utils.activity.query.Query;

import branevik.activity.Activity;
import branevik.server.ServerStatus;
import branevik.tls.TlsCertificates;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** The settings audit: one row per security check. A check passes, warns or fails, always with what it found, what is expected and why; a check that cannot run is reported as a warning. */
public class SettingsAudit implements LiveDataset {
  /** Dataset name. */
  public String name() { return "settings_audit"; }
  /** One row per check. */
  public List<Col> columns() { return Arrays.asList(LiveData.s("check"), LiveData.s("area"), LiveData.s("status"), LiveData.t("found"), LiveData.t("expected"), LiveData.t("why")); }

  /** Emit one row per check, unless the consumer stops or the token is cancelled.
   * @param q Unused; evidence is gathered wherever it can be found.
   * @param ctx Cancellation.
   * @param out Row consumer. */
  public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
    LiveRow r = new LiveRow();
    Out o = (check, area, status, found, expected, why) -> {
      r.clear(); r.put("check", check).put("area", area).put("status", status).put("found", found).put("expected", expected).put("why", why);
      return out.row(r);
    };
    Vector listeners = vector("server_list");
    // Consumer I/O errors are rethrown. Any other exception, such as a port entry that is not a
    // Properties, ends the remaining checks and becomes one scorecard warning.
    try {
      // Checks run in this order and report rows in it; evaluation stops at the first one that
      // returns false.
      if (!plainPorts(o, listeners) || !tls(o) || !ssh(o, listeners) || !passwords(o) || !admins(o, ctx) || !banning(o) || !certificates(o, ctx) || !reporting(o) || !logTargets(o) || watchList(o)) return;
    } catch (IOException ex) { throw ex; }
    catch (Exception ex) { o.add("scorecard", "server", "warn", "a check failed: " + ex.getMessage(), "every check runs", "A check that cannot run proves nothing."); }
  }

  /** A server_settings vector; anything else is treated as absent. @param key The settings key. @return Always a list. */
  static Vector vector(String key) { Object v = ServerStatus.server_settings.get(key); return v instanceof Vector ? (Vector) v : new Vector(); }
  /** A server setting as text. @param key The setting. @return Its value, or empty. */
  static String sg(String key) { try { return ServerStatus.SG(key); } catch (Throwable t) { return ""; } }
  /** A server setting as a number. @param key The setting. @param d Value when absent or unparsable. @return The number. */
  static int ig(String key, int d) { try { return Integer.parseInt(sg(key).trim()); } catch (Exception x) { return d; } }
  /** A port's identity for findings. @param p Port. @return TYPE ip:port. */
  static String port(Properties p) { return p.getProperty("serverType", "") + " " + p.getProperty("ip", "") + ":" + p.getProperty("port", ""); }
  /** True when only this machine can reach the port, so plain logins there cannot cross a network. @param p Port. @return True for loopback. */
  static boolean loopback(Properties p) { String ip = p.getProperty("ip", ""); return ip.startsWith("127.") || ip.equals("localhost") || ip.equals("::1"); }

  /** Anything enabled accepting logins in clear text where someone else can reach it: an FTP port with require_encryption off, or an HTTP port that neither redirects to HTTPS nor requires encryption. Loopback ports are exempt. @param o Sink. @param ports The port list. @return False to stop. */
  boolean plainPorts(Out o, Vector ports) throws IOException {
    int bad = 0;
    for (Object x : ports) {
      Properties p = (Properties) x;
      // A port without an enabled key counts as enabled.
      if (p.getProperty("enabled", "true").equals("false") || loopback(p)) continue;
      // Locale.ROOT keeps the upper-casing independent of the server's locale.
      String type = p.getProperty("serverType", "").toUpperCase(java.util.Locale.ROOT);
      // FTP is plain unless it requires encryption, and HTTP is plain unless it redirects to HTTPS
      // or requires encryption. Other server types are never counted here.
      boolean plain = (type.equals("FTP") && !p.getProperty("require_encryption", "false").equals("true"))
                   || (type.equals("HTTP") && !p.getProperty("redirect_https", "false").equals("true") && !p.getProperty("require_encryption", "false").equals("true"));
      // Each port gets its own check id, for example plain_ftp_21.
      if (plain) { bad++; if (!o.add("plain_" + type.toLowerCase(java.util.Locale.ROOT) + "_" + p.getProperty("port", ""), "listeners", "fail", port(p) + " accepts logins without encryption", "encryption required, or the port bound to 127.0.0.1", "Passwords and files cross the network in clear text on this port.")) return false; }
    }
    // The pass row is written only when no port failed.
    if (bad == 0) return o.add("plain_ports", "listeners", "pass", "no port takes logins in clear text from outside", "encryption on every port", "Passwords and files are encrypted in transit.");
    return true;
  }

  /** TLS protocol versions and weak cipher suites. TLS 1.0, TLS 1.1 or SSL in the version list fail; supported weak suites that are not disabled warn. @param o Sink. @return False to stop. */
  boolean tls(Out o) throws IOException {
    String v = sg("tls_version");
    boolean old = false;
    // Versions are matched exactly, so TLSv1 does not also catch TLSv1.2 or TLSv1.3.
    for (String s : v.split(",")) { String t = s.trim(); if (t.equals("TLSv1") || t.equals("TLSv1.1") || t.startsWith("SSL")) old = true; }
    if (!o.add("tls_versions", "tls", old ? "fail" : "pass", v, "TLSv1.2,TLSv1.3", "TLS 1.0 and 1.1 have known weaknesses and are retired by RFC 8996.")) return false;
    // Supported weak suites that disabled_ciphers does not switch off.
    String disabled = sg("disabled_ciphers");
    // These are matched as substrings of suite names. "_DES_" needs its underscores, so it does
    // not match inside "_3DES_", which has its own pattern.
    String[] weak = { "_RC4_", "_DES_", "3DES", "_NULL_", "_anon_", "EXPORT" };
    StringBuilder allowed = new StringBuilder();
    try {
      // The suites come from the JVM's default SSL context and are not read per port.
      for (String c : javax.net.ssl.SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()) {
        // Disabled suites are stored as "(NAME)". The break lists a suite only once, even when it
        // matches several patterns.
        for (String w : weak) if (c.indexOf(w) >= 0 && disabled.indexOf("(" + c + ")") < 0) { allowed.append(allowed.length() > 0 ? ", " : "").append(c); break; }
      }
    } catch (Exception ex) { return o.add("tls_ciphers", "tls", "warn", "cipher suites could not be read: " + ex.getMessage(), "RC4, DES, 3DES, NULL, anonymous and export suites disabled", "A check that cannot run proves nothing."); }
    return o.add("tls_ciphers", "tls", allowed.length() > 0 ? "warn" : "pass", allowed.length() > 0 ? "weak suites not disabled: " + allowed : "no weak suite enabled", "RC4, DES, 3DES, NULL, anonymous and export suites disabled", "Weak suites can be broken or downgrade a connection.");
  }

  /** The SSH suite lists of every enabled SFTP port: a CBC mode, RC4, Blowfish or 3DES cipher; SHA-1 in a key exchange; MD5, RIPEMD or a truncated MAC. @param o Sink. @param ports The port list. @return False to stop. */
  boolean ssh(Out o, Vector ports) throws IOException {
    for (Object x : ports) {
      Properties p = (Properties) x;
      // Only enabled SFTP ports are checked. The type match ignores case, and a missing enabled
      // key counts as enabled.
      if (!p.getProperty("serverType", "").equalsIgnoreCase("SFTP") || p.getProperty("enabled", "true").equals("false")) continue;
      StringBuilder weak = new StringBuilder();
      for (String c : p.getProperty("ssh_cipher_list", "").split(",")) { String s = c.trim().toLowerCase(java.util.Locale.ROOT); if (s.startsWith("arcfour") || s.startsWith("blowfish") || s.startsWith("3des") || s.endsWith("-cbc")) weak.append(weak.length() > 0 ? ", " : "").append(s); }
      // The "-sha1" suffix already covers diffie-hellman-group1-sha1 and other SHA-1 exchanges.
      for (String c : p.getProperty("key_exchanges", "").split(",")) { String s = c.trim().toLowerCase(java.util.Locale.ROOT); if (s.endsWith("-sha1") || s.equals("rsa1024-sha1") || s.equals("diffie-hellman-group1-sha1")) weak.append(weak.length() > 0 ? ", " : "").append(s); }
      for (String c : p.getProperty("ssh_mac_list", "").split(",")) { String s = c.trim().toLowerCase(java.util.Locale.ROOT); if (s.startsWith("hmac-md5") || s.endsWith("-96") || s.startsWith("hmac-ripemd")) weak.append(weak.length() > 0 ? ", " : "").append(s); }
      // One row per SFTP port, with a check id made from its port number.
      if (!o.add("ssh_algorithms_" + p.getProperty("port", ""), "ssh", weak.length() > 0 ? "warn" : "pass", weak.length() > 0 ? port(p) + " allows " + weak : port(p) + ": no weak algorithm", "no CBC, RC4, Blowfish or 3DES ciphers; no SHA-1 key exchange; no MD5 or truncated MACs", "Old algorithms let an attacker weaken or read a session; the Weak encryption report shows who still uses them before you switch them off.")) return false;
    }
    return true;
  }

  /** Password policy: how new passwords are stored, minimum length, reuse history and the lockout threshold. PBKDF2 with 100000 rounds or more, or Argon2 with at least 2^14 KB of memory, passes; weaker PBKDF2 or Argon2 and other digests warn; DES, MD digests and an empty setting fail. @param o Sink. @return False to stop. */
  boolean passwords(Out o) throws IOException {
    // The defaults are a minimum length of 8 and no history when a setting is absent or not a
    // number.
    int min = ig("min_password_length", 8), hist = ig("password_history_count", 0);
    String hash = sg("password_encryption");
    hash = hash == null ? "" : hash.trim();
    int argon_memory = -1; // log2 KiB, -1 when not Argon2 or the parameter is unreadable
    // For "ARGOND:14:…" the second field gives 14, that is 2^14 KiB = 16 MB.
    try { if (hash.startsWith("ARGOND:")) argon_memory = Integer.parseInt(hash.split(":")[1].trim()); } catch (Exception ax) { /* malformed params: description only */ }
    boolean pbkdf2 = hash.equals("PBKDF2SHA256") || hash.startsWith("PBKDF2SHA256:");
    // Rounds are read only for PBKDF2. Anything else stays at 0 and cannot pass on rounds.
    int rounds = pbkdf2 ? branevik.handlers.PBKDF2WithHmacSHA256.rounds(hash) : 0;
    // Too little memory is as weak as too few rounds.
    String hash_status = (rounds >= 100000 || argon_memory >= 14) ? "pass"
                       : (pbkdf2 || hash.startsWith("ARGOND:")) ? "warn"
                       : (hash.equals("DES") || hash.startsWith("MD") || hash.equals("")) ? "fail" : "warn";
    // At 10 or more the memory is shown in MB: 14 gives 1<<4 = 16 MB. Below 10 it is shown in KB:
    // 9 gives 512 KB.
    String hash_found = pbkdf2 ? "PBKDF2 with " + rounds + " rounds"
                      : (argon_memory >= 0) ? "Argon2 with " + (argon_memory >= 10 ? (1 << (argon_memory - 10)) + " MB" : (1 << argon_memory) + " KB") + " of memory"
                      : (hash.equals("DES") || hash.equals("")) ? "stored so that the server can read them back (DES)" : "one round of " + hash;
    if (!o.add("password_hash", "passwords", hash_status, "new passwords are stored as " + hash_found, "PBKDF2 (PBKDF2SHA256) with 100000 rounds or more", "One round of a digest lets a stolen user file be guessed billions of times a second; every round of PBKDF2 makes each guess that much slower.")) return false;
    // 12 or more passes, 8 to 11 warns and anything below 8 fails.
    if (!o.add("password_length", "passwords", min >= 12 ? "pass" : (min >= 8 ? "warn" : "fail"), "minimum length " + min, "12 or more", "Short passwords fall to guessing.")) return false;
    if (!o.add("password_history", "passwords", hist >= 4 ? "pass" : "warn", hist == 0 ? "no history" : "the last " + hist + " are refused", "4 or more", "Without a history a user can set the old password again right away.")) return false;
    // The default of 100 attempts warns, because only 20 or fewer passes.
    int attempts = ig("hammer_attempts", 100);
    return o.add("login_lockout", "passwords", attempts <= 20 ? "pass" : "warn", attempts + " failed attempts within " + sg("hammer_banning") + " seconds ban an address for " + sg("ban_timeout") + " minutes", "20 attempts or fewer", "A high limit lets an address guess for longer before it is banned.");
  }

  /** Accounts: disabled accounts (max_logins=-1) are skipped, an enabled anonymous account warns, and administrators without a second factor fail. Default-named administrator accounts warn.
   * @param o Sink.
   * @param ctx Cancellation.
   * @return False to stop. */
  boolean admins(Out o, Context ctx) throws IOException {
    int admins = 0, noMfa = 0;
    StringBuilder noMfaWho = new StringBuilder(), defaults = new StringBuilder();
    boolean anonymous = false;
    for (String group : LiveData.groups()) {
      // A fresh list for each group is filled by refreshUserList.
      Vector users = new Vector();
      branevik.handlers.UserTools.refreshUserList(group, users);
      for (Object n : users) {
        // Cancelling returns false, which also skips every check after this one.
        if (ctx.cancelled()) return false;
        String name = String.valueOf(n);
        Properties u;
        // A user that cannot be read is skipped and is not counted.
        try { u = branevik.handlers.UserTools.ut.getUser(group, name, true); } catch (Exception ex) { continue; }
        if (u == null) continue;
        // Only max_logins of -1 marks a disabled account; when the property is absent it reads as
        // "0" and counts as enabled.
        boolean enabled = !branevik.handlers.UserTools.ut.getEndUserProperty(group, name, "max_logins", "0").equals("-1");
        if (name.equalsIgnoreCase("anonymous") && enabled) anonymous = true;
        String site = u.getProperty("site", "");
        // The role test is a case-insensitive substring match, so any role containing
        // "administrator" counts.
        boolean admin = site.indexOf("(CONNECT)") >= 0 || u.getProperty("rbac_roles", "").toLowerCase(java.util.Locale.ROOT).indexOf("administrator") >= 0;
        if (admin && enabled) {
          admins++;
          // A second factor is configured when a TOTP secret or the OTP authenticator is switched on; either satisfies the check.
          if (!u.getProperty("otp_auth", "").equals("true") && u.getProperty("twofactor_secret", "").isEmpty()) { noMfa++; if (noMfaWho.length() < 400) noMfaWho.append(noMfaWho.length() > 0 ? ", " : "").append(group).append('/').append(name); }
          if (name.equalsIgnoreCase("admin") || name.equalsIgnoreCase("crushadmin") || name.equalsIgnoreCase("administrator") || name.equalsIgnoreCase("root"))
            defaults.append(defaults.length() > 0 ? ", " : "").append(group).append('/').append(name);
        }
      }
    }
    if (!o.add("admin_mfa", "accounts", noMfa == 0 ? "pass" : "fail", noMfa == 0 ? admins + " full administrators, all with a second factor" : noMfa + " of " + admins + " full administrators without a second factor: " + noMfaWho, "a second factor on every administrator", "An administrator's password alone opens the whole server.")) return false;
    if (!o.add("admin_names", "accounts", defaults.length() == 0 ? "pass" : "warn", defaults.length() == 0 ? "no administrator has a default name" : "default names: " + defaults, "personal names for administrators", "A default name is the first one an attacker tries, and a shared account hides who did what.")) return false;
    return o.add("anonymous", "accounts", anonymous ? "warn" : "pass", anonymous ? "an enabled anonymous account exists" : "no enabled anonymous account", "no anonymous access unless it is meant", "Anyone can log in as anonymous.");
  }

  /** Brute-force banning must be on for every protocol. A zero count or duration disables banning.
   * @param o Sink.
   * @return False to stop. */
  boolean banning(Out o) throws IOException {
    // A zero or negative value for either protocol or for the ban duration fails the whole row.
    int ftp = ig("hammer_attempts", 100), http = ig("hammer_attempts_http", 100), dur = ig("ban_timeout", 5);
    boolean off = ftp <= 0 || http <= 0 || dur <= 0;
    return o.add("banning", "banning", off ? "fail" : "pass", off ? "hammering protection is off on some protocols" : "addresses are banned after repeated failures", "banning on for every protocol", "Without banning an address can try passwords without limit.");
  }

  /** Certificates in the key store, by TlsCertificates.nearEnd (last tenth of its life, or gone), or within 30 days of expiry when the start date is unknown. One finding for all certificates; any expired or expiring one fails it.
   * @param o Sink.
   * @param ctx Cancellation.
   * @return False to stop. */
  boolean certificates(Out o, Context ctx) throws IOException {
    long now = System.currentTimeMillis();
    // Array slots let the lambda update the counters: n[0] counts certificates with an end date
    // and n[1] counts expired or expiring ones.
    int[] n = { 0, 0 };
    StringBuilder what = new StringBuilder();
    new LiveData.Keys().rows(new Query(), ctx, r -> {
      LiveRow lr = (LiveRow) r;
      long until = lr.getLong(LiveData.l("not_after"));
      // Entries without an end date are skipped and not counted.
      if (until <= 0) return true;
      n[0]++;
      long from = lr.getLong(LiveData.l("not_before"));
      // The L matters because 30 × 86400000 = 2,592,000,000, which overflows an int.
      boolean bad = from > 0 ? TlsCertificates.nearEnd(from, until, now) : until < now + 30L * 86400000L;
      // Listed owners stop at about 400 characters; n[1] still counts every one.
      if (bad) { n[1]++; if (what.length() < 400) what.append(what.length() > 0 ? "; " : "").append(lr.getString(LiveData.t("owner"))).append(until < now ? " expired" : " expires soon"); }
      return true;
    });
    return o.add("certificates", "keys", n[1] == 0 ? "pass" : "fail", n[1] == 0 ? n[0] + " certificates, none in the last tenth of its life" : what.toString(), "no certificate expired or in the last tenth of its life", "An expired certificate stops clients from connecting or teaches users to ignore warnings.");
  }

  /** Recording must be on, the detail window at least 365 days, and no event dropped.
   * @param o Sink.
   * @return False to stop. */
  boolean reporting(Out o) throws IOException {
    boolean on = Activity.recording();
    if (!o.add("reporting_on", "reporting", on ? "pass" : "fail", on ? "activity is recorded" : "activity is not recorded: " + Activity.lastError(), "recording on", "Without a record there is no evidence of who did what.")) return false;
    // The default of 1095 days is three years.
    int days = ig("activity_detail_days", 1095);
    if (!o.add("retention", "reporting", days >= 365 ? "pass" : "warn", days + " days of detail", "365 days or more", "Many audits look back a year.")) return false;
    // Loss is read from the store's own counters.
    ActivityStore st = Activity.store();
    // Without a store the dropped-events row is left out, and the remaining checks still run.
    if (st == null) return true;
    StoreHealth h = st.health();
    return o.add("dropped_events", "reporting", h.dropped == 0 ? "pass" : "fail", h.dropped == 0 ? "no event dropped since the server started" : h.dropped + " events dropped since the server started (" + h.dropReasons + ")", "none dropped", "A dropped event is a gap in the record.");
  }

  /** A log target outside the server is what survives an attacker who cleans up on it; no target at all only warns.
   * @param o Sink.
   * @return False to stop. */
  boolean logTargets(Out o) throws IOException {
    // A setting that is not a Vector counts as no targets.
    int n = vector("logging_targets").size();
    return o.add("log_targets", "logging", n > 0 ? "pass" : "warn", n == 0 ? "no log target" : n + " log target(s)", "at least one target outside the server (syslog, a SIEM)", "A copy of the log outside the server survives an attacker who cleans up on it.");
  }

  /** Watch list presence: an empty watch list warns.
   * @param o Sink.
   * @return False to stop. */
  boolean watchList(Out o) throws IOException {
    // Only trimmed text counts, so a watch list of blanks warns.
    String folders = sg("activity_watched_folders");
    return o.add("watched_folders", "reporting", folders.trim().isEmpty() ? "warn" : "pass", folders.trim().isEmpty() ? "no folder is on the watch list" : folders, "sensitive folders on the watch list", "The Watched folders report shows every access to them.");
  }

  /** A finding sink: returns false to stop (the consumer said enough). */
  interface Out { boolean add(String check, String area, String status, String found, String expected, String why) throws IOException; }
}
