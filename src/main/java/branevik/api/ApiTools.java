/*
 * Registers the administration API's test operations and the helpers they share: each handler
 * checks its body fields, opens a call with ApiAuth.open, runs a check through server code and
 * answers the object built by result. The settings helper turns a body object into Properties,
 * response and succeeded read a test's XML reply, and ipLiteral and listener check inputs before
 * any call is opened. Stored entries such as log targets, SNMP receivers and connection profiles
 * are read from ServerStatus.server_settings and cloned before use. Every handler closes its call
 * in a finally block, so the call stays open exactly while the test runs. The operations exist
 * only after register has been called.
 */
package branevik.api;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.TestTaskConnection;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.log.LogTargets;
import branevik.handlers.snmp.SnmpTrap;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.ServerBeat;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** The administration API's test operations: each checks a setting or a
 *  connection and answers {@code {ok, result}} (plus the detail of the test). */
public class ApiTools {

  /** The shared {@code {ok, result}} shape. {@code <br/>} markup and CRLF in the
   *  text become plain newlines, and secrets in it are masked. */
  static JSONObject result(boolean ok, String text) {
    // The "\r\n<br/>" pair is replaced first, so a CRLF followed by markup gives one newline, not
    // two: "a\r\n<br/>b" becomes "a\nb". A null text gives an empty result, and masking runs on
    // the trimmed text.
    JSONObject o = new JSONObject();
    o.put("ok", ok);
    String t = text == null ? "" :
      text.replace("\r\n<br/>", "\n").replace("<br/>", "\n").replace("\r\n", "\n").trim();
    o.put("result", Secrets.maskText(t));
    return o;
  }
  /**
   * Builds, but does not throw, a validation error holding a single field error; callers throw
   * what it returns.
   */
  static ApiError invalid(String field, String rule, String message) {
    JSONArray e = new JSONArray(); e.add(ApiWrites.fieldError(field, rule, message));
    return ApiError.validation("The body has fields that cannot be used.", e);
  }
  /** A body field as settings: an object of text, numbers or true/false; anything
   *  else is a field-named error. Values are stored as strings; nulls are skipped. */
  @SuppressWarnings("unchecked")
  static Properties settings(ApiRequest rq, String field) throws ApiError {
    // A missing body or a missing field returns null, which callers read as "not sent". An empty
    // object gives empty Properties instead.
    Object o = rq.body == null ? null : rq.body.get(field);
    if (o == null) return null;
    if (!(o instanceof Map)) {
      throw invalid(field, "type", "Must be an object of settings.");
    }
    Properties p = new Properties();
    // Keys and values are both stored through String.valueOf, so {"port": 21, "tls": true} becomes
    // port=21 and tls=true. An error names the path field.key, for example target.port.
    for (Iterator i = ((Map<Object, Object>) o).entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      Object v = e.getValue();
      if (v == null) continue;
      if (!(v instanceof String) && !(v instanceof Number) && !(v instanceof Boolean)) {
        throw invalid(field + "." + e.getKey(), "type", "A setting is text, a number or true/false.");
      }
      // The limit is checked on the string form of the value, so a long number is measured by its
      // digits.
      if (String.valueOf(v).length() > 65536) {
        throw invalid(field + "." + e.getKey(), "length", "Longer than 65536 characters.");
      }
      p.put(String.valueOf(e.getKey()), String.valueOf(v));
    }
    return p;
  }

  /** The url-decoded {@code <response>} text of a test's XML reply. */
  static String response(String xml) {
    // Takes the text inside the response tag of the reply and url-decodes it.
    return Common.url_decode(ApiControl.tag(xml, "response"));
  }
  /** Whether a reply led with a success word ({@code success} / {@code OK}). */
  static boolean succeeded(String text) {
    // The check is case-blind but strict: "Success: sent" and "SUCCESS" pass, while "OK" passes
    // only as the whole text, so "OK, sent" fails.
    text = text.trim().toLowerCase();
    return text.startsWith("success") || text.equals("ok");
  }
  /** An IPv4 or IPv6 literal; host names are refused. */
  static boolean ipLiteral(String ip) {
    if (ip.matches("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}")) return true;
    if (ip.indexOf(':') >= 0 && ip.matches("[0-9A-Fa-f:.]{2,45}")) {
      try {
        return InetAddress.getByName(ip) instanceof Inet6Address;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }
  /** A server_settings/server_list listener by its list index. */
  static Properties listener(String id) throws ApiError {
    // The id must be a whole number within the list's range, and the entry at that index must be
    // Properties. A negative number, an index past the end, text or a non-Properties entry all end
    // in not-found.
    Long i = ApiMapper.wholeNumber(id);
    Vector list = ApiOps.vector(ServerStatus.server_settings.get("server_list"));
    if (i != null && i.longValue() >= 0 && i.longValue() < list.size() && (list.elementAt(i.intValue()) instanceof Properties)) {
      return (Properties) list.elementAt(i.intValue());
    }
    throw ApiError.notFound("There is no listener " + ApiJson.clean(id) + ".");
  }

  /**
   * Adds each handler under its operation name; nothing is registered until this method is called.
   */
  static void register() {

    // --- TESTS ----------------------------------------------------------------
    ApiOps.register("tests.smtp", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // The recipient is the only field that must always be sent.
        String to = rq.str("to", "").trim();
        if (to.equals("")) throw invalid("to", "required", "Name who gets the test mail.");
        String sSrv = ServerStatus.SG("smtp_server").trim();
        String sUser = ServerStatus.SG("smtp_user");
        // A sent server replaces smtp_server for this test only. The sender check below uses
        // smtp_from when from is not sent.
        String srv = rq.has("server") ? rq.str("server").trim() : sSrv;
        if (srv.equals("")) throw invalid("server", "required", "The server has no mail server set (smtp_server): send server.");
        if (rq.str("from", ServerStatus.SG("smtp_from")).trim().equals("")) {
          throw invalid("from", "required", "The server has no sender set (smtp_from): send from.");
        }
        // The stored login and password go only to the stored mail server.
        boolean userIsServers = srv.equalsIgnoreCase(sSrv);
        // A sent user is used as given. Without one, the stored user applies only when the target
        // matches the stored server (case-blind); otherwise the user is empty.
        String user = rq.has("user") ? rq.str("user") : userIsServers ? sUser : "";
        String pass = "";
        String passSrc = "none";
        // A sent password is encoded with the DES scheme. The stored password is used only for the
        // stored server and the stored user, so naming another user or server never sends it.
        // passSrc records the source of the password, never the password itself.
        if (rq.has("password")) {
          pass = ServerStatus.thisObj.common_code.encode_pass(rq.str("password"), "DES");
          passSrc = "sent";
        } else if (userIsServers && user.equals(sUser) && !ServerStatus.SG("smtp_pass").equals("")) {
          pass = ServerStatus.SG("smtp_pass");
          passSrc = "stored";
        }
        // A sent ssl value overrides smtp_ssl; html defaults to false through rq.bool.
        boolean ssl = rq.has("ssl") ? rq.bool("ssl") : ServerStatus.BG("smtp_ssl");
        Properties lr = ApiControl.base();
        lr.put("to", to);
        lr.put("cc", rq.str("cc", ""));
        lr.put("bcc", rq.str("bcc", ""));
        lr.put("from", rq.str("from", ServerStatus.SG("smtp_from")));
        lr.put("subject", rq.str("subject", "Mail test"));
        lr.put("body", rq.str("body", "A test mail, sent through the API (POST /tests/smtp)."));
        lr.put("server", srv);
        lr.put("user", user);
        lr.put("pass", pass);
        lr.put("ssl", String.valueOf(ssl));
        lr.put("html", String.valueOf(rq.bool("html")));
        // The call is opened before the dry_run check, so a dry run also passes through
        // ApiAuth.open for testSMTP.
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testSMTP");
        try {
          // A dry run answers the resolved server, user, sender, ssl and password source, and
          // neither records nor sends a mail.
          if (rq.bool("dry_run")) {
            JSONObject dry = new JSONObject();
            dry.put("dry_run", Boolean.TRUE);
            dry.put("server", srv);
            dry.put("user", user);
            dry.put("from", lr.getProperty("from"));
            dry.put("ssl", ssl);
            dry.put("password", passSrc);
            return dry;
          }
          // ApiWrites.record is called before the mail is sent.
          ApiWrites.record(rq, "testSMTP", lr, "to " + to);
          String r = response(AdminControls.testSMTP(lr, call.site));
          return result(succeeded(r), r);
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.otp", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        String to = rq.str("to", "").trim();
        // An optional +, a digit, then 4 to 30 digits, spaces, parentheses or hyphens. "+44 (20)
        // 7946-0000" and "12345" pass; "1234" fails because it is too short.
        if (!to.matches("\\+?[0-9][0-9 ()\\-]{4,30}")) {
          throw invalid("to", "format", "A phone number: digits, spaces, (), - and a leading +.");
        }
        Properties lr = ApiControl.base();
        lr.put("otp_to", to);
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testOTP");
        try {
          ApiWrites.record(rq, "testOTP", lr, "to " + to);
          String r = response(AdminControls.testOTP(lr, call.site));
          // The reply may also begin "Sent the test code ", which succeeded alone does not accept.
          return result(succeeded(r) || r.startsWith("Sent the test code "), r);
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.geoip", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // Without ip, the test runs on 8.8.8.8. The address that was tested is echoed in the
        // answer.
        String ip = rq.str("ip", "8.8.8.8").trim();
        if (!ipLiteral(ip)) {
          throw invalid("ip", "format", "An IPv4 or IPv6 address, not a name.");
        }
        Properties lr = ApiControl.base();
        lr.put("ip", ip);
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testGeoIP");
        try {
          String r = response(AdminControls.testGeoIP(lr, call.site));
          JSONObject o = result(succeeded(r), r);
          o.put("ip", ip);
          return o;
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.serverbeat", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // The listener must exist and have the serverType ServerBeat (case-blind) before the call
        // is opened.
        Properties item = listener(rq.str("listener", ""));
        if (!item.getProperty("serverType", "").equalsIgnoreCase("ServerBeat")) {
          throw invalid("listener", "type", "The listener is not a ServerBeat listener.");
        }
        Properties lr = ApiControl.base();
        lr.put("server_item_port", item.getProperty("port", ""));
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testServerBeatConnection");
        try {
          // The listener's own settings are checked, and each host reports its own status.
          Properties r = ServerBeat.checkClusterTokens(item);
          Vector hosts = ApiOps.vector(r.get("server_hosts"));
          JSONArray per = new JSONArray();
          // ok starts false when no hosts come back, so an empty host list counts as a failure.
          // Any host whose status is not exactly SUCCESS also makes it false.
          boolean ok = hosts.size() > 0;
          for (int i = 0; i < hosts.size(); i++) {
            Properties h = ApiOps.props(hosts.elementAt(i));
            JSONObject o = new JSONObject();
            o.put("host", h.getProperty("server_host", ""));
            o.put("status", Secrets.maskText(h.getProperty("status", "")));
            if (!h.getProperty("status", "").equals("SUCCESS")) ok = false;
            per.add(o);
          }
          // The text is the reply's error if present, else its status, else SUCCESS when ok or
          // empty otherwise. Two hosts both at SUCCESS with no error or status give "SUCCESS".
          JSONObject o = result(ok, r.getProperty("error", r.getProperty("status", ok ? "SUCCESS" : "")));
          o.put("hosts", per);
          return o;
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.replication", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        Properties lr = ApiControl.base();
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testReplicationConnection");
        try {
          Properties r = SharedSessionReplicated.checkReplicationTokens();
          // The detail is masked before it is mapped to JSON.
          Object detail = ApiMapper.generic(Secrets.mask(r));
          String status = r.getProperty("status", "");
          // With no status, ok means that neither FAIL nor ERROR appears anywhere in the reply's
          // string form; with a status, it means the status begins with a success word.
          boolean ok = status.equals("") ? r.toString().indexOf("FAIL") < 0 && r.toString().indexOf("ERROR") < 0
              : succeeded(status);
          JSONObject o = result(ok, status);
          o.put("detail", detail);
          return o;
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.log-target", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        Properties target = settings(rq, "target");
        String id = rq.str("id", "");
        // True when both are missing or both are sent, so exactly one of id and target is
        // required.
        if ((target == null) == id.equals("")) {
          throw ApiError.badRequest("Send either id (a configured log target) or target (the settings of one).");
        }
        if (target == null) {
          Vector list = ApiOps.vector(ServerStatus.server_settings.get("logging_targets"));
          // The first entry with a matching id wins. It is cloned so that the test works on a
          // copy, not on the stored entry.
          for (int i = 0; i < list.size() && target == null; i++) {
            if ((list.elementAt(i) instanceof Properties) && ((Properties) list.elementAt(i)).getProperty("id", "").equals(id)) {
              target = (Properties) ((Properties) list.elementAt(i)).clone();
            }
          }
          // The call is opened only after the target is found, so an unknown id fails without
          // opening one.
          if (target == null) throw ApiError.notFound("There is no log target " + ApiJson.clean(id) + ".");
        }
        ApiAuth.Call call = ApiAuth.open(rq, ApiControl.base(), "testLogTarget");
        try {
          String r = LogTargets.test(target);
          return result(succeeded(r), r);
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.snmp-trap", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // When receiver is sent it is used, and index is ignored.
        Properties receiver = settings(rq, "receiver");
        if (receiver == null) {
          if (!rq.has("index")) {
            throw ApiError.badRequest("Send either index (a configured receiver, from 0) or receiver (the settings of one).");
          }
          Vector list = ApiOps.vector(ServerStatus.server_settings.get("snmp_receivers"));
          // A missing index has already been refused; a default of -1 falls into the not-found
          // branch.
          int i = rq.integer("index", -1);
          if (i < 0 || i >= list.size() || !(list.elementAt(i) instanceof Properties)) {
            throw ApiError.notFound("There is no SNMP receiver " + rq.str("index") + ".");
          }
          // Cloned so that the trap test works on a copy of the stored receiver.
          receiver = (Properties) ((Properties) list.elementAt(i)).clone();
        }
        ApiAuth.Call call = ApiAuth.open(rq, ApiControl.base(), "testSnmpTrap");
        try {
          String r = SnmpTrap.test(receiver);
          return result(succeeded(r), r);
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.keystore", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // One key store per call: one the API registered, a listener's own, or the server's.
        int sel = (rq.has("store") ? 1 : 0) + (rq.has("listener") ? 1 : 0) + (rq.bool("server") ? 1 : 0);
        // Counts the selectors that were sent; server counts only when true, so store with server:
        // false is one choice. Anything other than exactly one is refused.
        if (sel != 1) {
          throw ApiError.badRequest("Name one key store: store (one the API registered), listener (a listener's own), or server: true (the server's).");
        }
        String path, pass, ca, what;
        if (rq.has("store")) {
          ApiKeystores.Store s = ApiKeystores.found(rq);
          path = s.path; pass = s.row.getProperty("password", "");
          // An empty key_password falls back to the store password.
          ca = s.row.getProperty("key_password", "").equals("") ? pass : s.row.getProperty("key_password", "");
          what = "store " + s.name;
        } else if (rq.has("listener")) {
          Properties item = listener(rq.str("listener"));
          // A listener whose customKeystore is blank is refused and pointed to server: true.
          if (item.getProperty("customKeystore", "").trim().equals("")) {
            throw invalid("listener", "none", "The listener has no key store of its own; it uses the server's (server: true).");
          }
          path = item.getProperty("customKeystore", "");
          pass = item.getProperty("customKeystorePass", "");
          ca = item.getProperty("customKeystoreCertPass", "");
          what = "listener " + rq.str("listener");
        } else {
          path = ServerStatus.SG("cert_path");
          pass = ServerStatus.SG("globalKeystorePass");
          ca = ServerStatus.SG("globalKeystoreCertPass");
          what = "server";
        }
        // With no path set, the test uses the path "builtin".
        if (path.trim().equals("")) path = "builtin";
        Properties lr = ApiControl.base();
        lr.put("keystorePath", path);
        lr.put("alias", rq.str("alias", ""));
        // The passwords are put into lr only after ApiAuth.open has run, so the open sees just the
        // path and alias.
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testKeystore");
        try {
          lr.put("keystorePass", pass);
          lr.put("keyPass", ca);
          lr.remove("dump_pass");
          String r = Common.url_decode(ApiControl.tag(AdminControls.testKeystore(lr, call.site), "testResult")).trim();
          // Success must appear, and Failure, Exception and "not found" must not. "Success ...
          // alias not found" therefore fails.
          boolean ok = r.indexOf("Success") >= 0 && r.indexOf("Failure") < 0
              && r.indexOf("Exception") < 0 && r.indexOf("not found") < 0;
          JSONObject o = result(ok, r);
          // key_store tells which store was tested: store name, listener index or server.
          o.put("key_store", what);
          return o;
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("tests.pgp", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        String pub, priv, privPass = "";
        if (rq.has("key")) {
          // a key of the key ring, by its id, tested through its PGP:// name
          String key = rq.str("key").trim().toUpperCase();
          // Key ids are 8 to 40 hex digits after upper-casing. Other ids are answered as not
          // found, not as a format error.
          if (!key.matches("[0-9A-F]{8,40}")) {
            throw ApiError.notFound("There is no PGP key " + ApiJson.clean(key) + ".");
          }
          String name = null;
          Vector all = ApiPgp.all(rq);
          // The first key with a matching id wins, unless its display name ends in " (DELETED)".
          for (int i = 0; i < all.size() && name == null; i++) {
            Properties k = ApiOps.props(all.elementAt(i));
            if (k.getProperty("id", "").equalsIgnoreCase(key) && !k.getProperty("display_name", "").endsWith(" (DELETED)")) name = k.getProperty("name", "");
          }
          if (name == null) throw ApiError.notFound("There is no PGP key " + key + ".");
          pub = priv = "PGP://" + VRL.vrlEncode(name);
        } else if (rq.has("password")) {
          // a passphrase, encoded, on both sides
          String name = "password:" + com.branevik.client.Common.encryptDecrypt(rq.str("password"), true);
          pub = priv = name;
        } else if (rq.has("public_key") && rq.has("private_key")) {
          // key files by path: administrators only
          if (!ApiOps.root(rq)) {
            throw ApiError.forbidden("Key files by path are tested by an administrator's own login only. Name a key of the key ring (key) instead.");
          }
          pub = rq.str("public_key");
          priv = rq.str("private_key");
          // The private key password is encrypted the same way; when not sent it defaults to an
          // empty string before encryption.
          privPass = com.branevik.client.Common.encryptDecrypt(rq.str("private_key_password", ""), true);
        } else {
          throw ApiError.badRequest("Send key (a key of the key ring), password (a passphrase), or public_key and private_key.");
        }
        Properties lr = ApiControl.base();
        ApiAuth.Call call = ApiAuth.open(rq, lr, "testPGP");
        try {
          // Both key names go through ApiAuth.enc after the call is opened.
          lr.put("publicKey", ApiAuth.enc(pub));
          lr.put("privateKey", ApiAuth.enc(priv));
          lr.put("privateKeyPass", privPass);
          String r = ApiControl.tag(AdminControls.testPGP(lr, call.site), "response");
          // On success the reply is replaced by a fixed sentence; on failure the raw response text
          // is returned, without url-decoding.
          boolean ok = r.startsWith("SUCCESS");
          return result(ok, ok ? "SUCCESS: a test text was encrypted and decrypted again." : r);
        } finally {
          call.close();
        }
      }
    });

    ApiOps.register("connections.test", new ApiOps.Handler() {
      public Object run(ApiRequest rq) throws Exception {
        // The type defaults to url and is lower-cased with Locale.ROOT, so "IMAP" becomes imap in
        // any locale.
        String type = rq.str("type", "url").trim().toLowerCase(Locale.ROOT);
        if (!type.equals("url") && !type.equals("imap") && !type.equals("microsoft_mail")
            && !type.equals("jms") && !type.equals("kafka")) {
          throw invalid("type", "enum", "One of url, imap, microsoft_mail, jms, kafka.");
        }
        // A url test has its own fields (url or profile) and does not need settings here.
        if (type.equals("url")) {
          return testUrl(rq);
        }
        Properties conn = settings(rq, "settings");
        if (conn == null) throw invalid("settings", "required", "The settings of the " + type + " connection.");
        // JMS and Kafka tests are for administrators only.
        if ((type.equals("jms") || type.equals("kafka")) && !ApiOps.root(rq)) {
          throw ApiError.forbidden("A JMS or Kafka test makes the server look names up in a directory the caller names; an administrator's own login only.");
        }
        Properties lr = ApiControl.base();
        // The command given to ApiAuth.open depends on the type: testIMAP, testMicrosoftMail, or
        // testTaskConnection for JMS and Kafka.
        String cmd = type.equals("imap") ? "testIMAP" : type.equals("microsoft_mail") ? "testMicrosoftMail" : "testTaskConnection";
        ApiAuth.Call call = ApiAuth.open(rq, lr, cmd);
        try {
          if (type.equals("imap")) {
            String out;
            try {
              // The task's messages are joined one per line. ok means neither ERROR nor Exception
              // appears in them, and a thrown exception is answered as ok:false.
              Vector msgs = TestTaskConnection.testPopImapTask(conn);
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < msgs.size(); i++) sb.append(msgs.elementAt(i)).append("\n");
              out = sb.toString();
            } catch (Exception e) {
              return result(false, "ERROR: " + e);
            }
            return result(out.indexOf("ERROR") < 0 && out.indexOf("Exception") < 0, out);
          }
          // The type names that TestTaskConnection.test reads: MicrosoftMails, JMS or Kafka.
          conn.put("type", type.equals("microsoft_mail") ? "MicrosoftMails" : type.equals("jms") ? "JMS" : "Kafka");
          // a failed test throws; it is answered as ok:false
          String r;
          try {
            r = TestTaskConnection.test(conn);
          } catch (Exception e) {
            return result(false, "ERROR: " + e);
          }
          // When the reply has a response tag, its url-decoded content is used; otherwise the raw
          // reply is kept.
          String body = ApiControl.tag(r, "response");
          if (!body.equals("")) r = Common.url_decode(body);
          // ok when the reply begins with a success word, or when it contains "success" in any
          // case but no upper-case ERROR.
          return result(succeeded(r) || (r.toLowerCase().indexOf("success") >= 0 && r.indexOf("ERROR") < 0), r);
        } finally {
          call.close();
        }
      }
    });
  }

  // Tests a URL, or a stored connection profile by name: builds a client for it,
  // applies the settings, logs in, lists the path and logs out.
  static Object testUrl(ApiRequest rq) throws Exception {
    // settings is optional; when not sent, an empty set is used.
    Properties settings = settings(rq, "settings");
    if (settings == null) settings = new Properties();
    String url = rq.str("url", "");
    String profile = rq.str("profile", "");
    // Exactly one of url and profile is required, in the same way as id and target for log
    // targets.
    if (url.equals("") == profile.equals("")) {
      throw ApiError.badRequest("Send either url (with its settings) or profile (a connection profile by name).");
    }
    Properties lr = ApiControl.base();
    if (!profile.equals("")) {
      // Profiles are read through their own call, which closes before the test call opens. The
      // first Properties item of the first profile with an exactly matching name is cloned.
      ApiAuth.Call get = ApiAuth.open(rq, lr, "getConnectionProfiles");
      Properties profileItem = null;
      try {
        Object r = AdminControls.getConnectionProfiles(lr, get.site);
        Vector profiles = (r instanceof Vector) ? (Vector) r : new Vector();
        for (int i = 0; i < profiles.size() && profileItem == null; i++) {
          Properties p = ApiOps.props(profiles.elementAt(i));
          if (p.getProperty("name", "").equals(profile)) {
            Vector items = ApiOps.vector(p.get("vfs_items"));
            for (int j = 0; j < items.size() && profileItem == null; j++) {
              if (items.elementAt(j) instanceof Properties) profileItem = (Properties) ((Properties) items.elementAt(j)).clone();
            }
          }
        }
      } finally {
        get.close();
      }
      if (profileItem == null) throw ApiError.notFound("There is no connection profile " + ApiJson.clean(profile) + ".");
      // Settings sent along with a profile are dropped, and a line is logged. CR and LF in the
      // name become '_', so the name stays on one log line.
      if (!settings.isEmpty()) {
        Log.log("SERVER", 1, "API testUrl: the settings sent with profile "
          + profile.replace('\r', '_').replace('\n', '_') + " are ignored; the profile is tested as it is stored.");
      }
      settings = new Properties();
      url = profileItem.getProperty("url", "");
      // a profile stored encrypted holds its url encoded
      if (profileItem.getProperty("encrypted", "").equals("true") && url.indexOf("://") < 0 && url.indexOf(":/") < 0) url = com.branevik.client.Common.encryptDecrypt(url, false);
      // Only string-valued entries of the profile are copied as client settings.
      Enumeration pe = profileItem.keys();
      while (pe.hasMoreElements()) {
        String k = pe.nextElement().toString();
        if (profileItem.get(k) instanceof String) settings.put(k, profileItem.getProperty(k));
      }
      // A fresh lr is built, because the earlier one was passed to the getConnectionProfiles call.
      lr = ApiControl.base();
    }
    // For a profile, lr holds "profile:" plus the name rather than the url.
    lr.put("url", profile.equals("") ? url : "profile:" + profile);
    ApiAuth.Call call = ApiAuth.open(rq, lr, "testURL");
    // marks this thread as running a connection test while it lasts
    String tkey = "crushmft.isTestCall" + Thread.currentThread().getId();
    // The key includes the thread id, so tests running at the same time on other threads use
    // separate keys. The finally block removes it.
    System.getProperties().put(tkey, "true");
    try {
      String msg;
      try {
        // The client is built for the url's base and closed in finally, even when login or listing
        // throws.
        GenericClient c = Common.getClient(Common.getBaseUrl(url), "test", null);
        try {
          Enumeration keys = settings.keys();
          while (keys.hasMoreElements()) {
            String k = keys.nextElement().toString();
            // The keys url, command, c2f, type and encrypted are skipped (case-blind); every other
            // setting goes to the client.
            if (k.equalsIgnoreCase("url") || k.equalsIgnoreCase("command") || k.equalsIgnoreCase("c2f")
              || k.equalsIgnoreCase("type") || k.equalsIgnoreCase("encrypted")) continue;
            c.setConfig(k, settings.getProperty(k));
          }
          VRL vrl = new VRL(url);
          // The user and password come from the url itself. The path is listed into a throwaway
          // Vector, and the listing only has to succeed.
          c.login(vrl.getUsername(), vrl.getPassword(), null);
          c.list((vrl.getPath()), new Vector());
          c.logout();
        } finally {
          c.close();
        }
        // "Success" is set only when login, listing and logout all ran without throwing. Any
        // exception becomes "ERROR: " followed by the exception, which result then masks.
        msg = "Success";
      } catch (Exception e) {
        msg = "ERROR: " + e;
      }
      JSONObject o = result(msg.equals("Success"), msg);
      if (!profile.equals("")) o.put("profile", profile);
      return o;
    } finally {
      // The thread's marker is removed before the call is closed, whatever the outcome.
      System.getProperties().remove(tkey);
      call.close();
    }
  }
}
