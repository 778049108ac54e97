/*
 * Answers the passkey page's commands for a signed-in session. run checks the session, sends each
 * command to a helper and wraps the answer in a commandResult element. On a DMZ instance, relay
 * queues the command with the session's crushAuth and a fixed set of request fields, then waits
 * for the answer; on the server behind it, fromDmz finds the session and passes the fields to run.
 * Registration takes two calls: registerBegin leaves a challenge, its time and a user handle in
 * the session, and registerFinish consumes them. Edits to the stored passkey list go through
 * Passkeys.change with a callback that changes the vector and the user properties.
 */
package branevik.server;

import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.RememberedDevices;
import branevik.handlers.SessionCrush;
import branevik.handlers.WebAuthN;

import java.util.Properties;

/** The passkey page's commands: register, rename, remove, and the app. */
public class PasskeyCommands {

  /**
   * The names run dispatches itself; the StepUpCommands names that run also routes are not in this
   * list, so handles does not report them.
   */
  static final String[] COMMANDS = {"webauthnRegisterBegin", "webauthnRegisterFinish",
      "passkeysList", "passkeyRename", "passkeyDelete", "passkeyNudgeDecline",
      "appSetupBegin", "appSetupFinish", "appRemove", "rememberedForget"};

  /**
   * Matches case-insensitively by a linear scan, and a null command matches nothing, because
   * equalsIgnoreCase(null) is false.
   */
  public static boolean handles(String command) {
    for (int x = 0; x < COMMANDS.length; x++)
      if (COMMANDS[x].equalsIgnoreCase(command))
        return true;
    return false;
  }

  /** Answers one of the passkey page's commands as a <commandResult>. */
  public static String run(String command, Properties request, SessionCrush s) throws Exception {
    // Decoding runs before any branch, so every helper, StepUpCommands included, reads decoded
    // values.
    branevik.handlers.Common.urlDecodePost(request);
    String response;
    // A DMZ instance refuses every command here; relay is the method that forwards them instead.
    if (s == null || s.user == null || com.branevik.client.Common.dmz_mode)
      response = "FAILURE:Access Denied.";
    else if (command.equalsIgnoreCase("webauthnRegisterBegin"))
      response = registerBegin(request, s);
    else if (command.equalsIgnoreCase("webauthnRegisterFinish"))
      response = branevik.handlers.Common.url_encode(registerFinish(request, s));
    else if (command.equalsIgnoreCase("passkeysList"))
      response = branevik.handlers.Common.url_encode(list(s));
    else if (command.equalsIgnoreCase("passkeyRename"))
      response = branevik.handlers.Common.url_encode(rename(request, s));
    else if (command.equalsIgnoreCase("passkeyDelete"))
      response = delete(request, s);
    else if (command.equalsIgnoreCase("passkeyNudgeDecline"))
      response = nudgeDecline(s);
    else if (command.equalsIgnoreCase("appSetupBegin"))
      response = AppSetup.begin(request, s);
    else if (command.equalsIgnoreCase("appSetupFinish"))
      response = AppSetup.finish(request, s);
    else if (command.equalsIgnoreCase("appRemove"))
      response = AppSetup.remove(request, s);
    else if (command.equalsIgnoreCase("rememberedForget"))
      response = rememberedForget(s);
    else if (StepUpCommands.handles(command))
      return StepUpCommands.reply(command, request, s, null);
    else
      response = "FAILURE:Access Denied.";
    // Only registerFinish, list and rename are URL-encoded by run; registerBegin and delete encode
    // their own results, and StepUp commands have already returned StepUpCommands.reply's own
    // result.
    return "<commandResult><response>" + response + "</response></commandResult>";
  }

  /**
   * On a DMZ instance, queues the command for the server behind it and waits for that server's
   * answer.
   */
  public static String relay(String command, Properties request, SessionCrush s) throws Exception {
    // s.uVFS is needed because the crushAuth sent along is read from the client of the session's
    // root item.
    if (s == null || s.user == null || s.uVFS == null)
      return "<commandResult><response>FAILURE:Access Denied.</response></commandResult>";
    java.util.Vector queue = (java.util.Vector) com.branevik.client.Common.System2.get("branevik.dmz.queue");
    Properties action = new Properties();
    action.put("type", "PASSKEY:COMMAND");
    Properties root_item = s.uVFS.get_item(s.SG("root_dir"));
    com.branevik.client.GenericClient c = s.uVFS.getClient(root_item);
    // releaseClient sits in finally so the client is handed back even when getConfig throws.
    try {
      action.put("crushAuth", c.getConfig("crushAuth"));
    } finally {
      s.uVFS.releaseClient(c);
    }
    action.put("id", branevik.handlers.Common.makeBoundary());
    action.put("command", command);
    action.put("browser_host", s.passkey_host());
    Properties params = new Properties();
    // Only these request fields are forwarded, and each is copied only if it is present; any other
    // field stays on the DMZ instance.
    String[] keys =
        {"offer", "otp_token", "name", "id", "rawId", "clientDataJSON", "attestationObject",
            "authenticatorData", "transports", "code", "kind", "answer", "resend"};
    for (int x = 0; x < keys.length; x++)
      if (request.getProperty(keys[x]) != null)
        params.put(keys[x], request.getProperty(keys[x]));
    action.put("params", params);
    action.put("need_response", "true");
    queue.addElement(action);
    // The answer from the server behind is returned as it comes, because fromDmz already produces
    // a complete commandResult. A null action or an empty response becomes this wrapped, encoded
    // error.
    action = branevik.handlers.UserTools.waitResponse(action, 120);
    String response = action == null ? "" : action.getProperty("response", "");
    if (response.equals(""))
      response =
          "<commandResult><response>" + branevik.handlers.Common.url_encode(
              "ERROR:The server behind the DMZ did not answer.") + "</response></commandResult>";
    return response;
  }

  /** Runs a command relayed from the DMZ instance under the session its crushAuth names. */
  public static String fromDmz(Properties p) {
    try {
      // The session is looked up by the relayed crushAuth. A missing session gives an empty
      // string, which relay turns into its did-not-answer error.
      SessionCrush s = (SessionCrush) branevik.handlers.SharedSession.find("branevik.sessions")
          .get(p.getProperty("crushAuth"));
      if (s == null || s.uVFS == null)
        return "";
      String host = p.getProperty("browser_host", "").trim();
      // The host is kept only if it is 1 to 255 letters, digits, dots, hyphens, brackets or
      // colons. For example, "[::1]:8443" passes, while a value containing a space or a slash is
      // ignored.
      if (!host.equals("") && host.matches("[A-Za-z0-9.\\-\\[\\]:]{1,255}"))
        s.uiPUT("browser_host", host);
      Properties params = (Properties) p.get("params");
      // The params are cloned because run decodes its request in place; the queued action's own
      // map stays unchanged.
      return run(p.getProperty("command", ""), params == null ? new Properties() : (Properties) params.clone(), s);
    } catch (Exception e) {
      Log.log("DMZ", 1, e);
      return "<commandResult><response>"
          + branevik.handlers.Common.url_encode("ERROR:" + e.getMessage()) + "</response></commandResult>";
    }
  }

  /**
   * Returns true at the first web_customizations entry whose key matches and whose value is
   * exactly "true". A null user, a missing vector or any other value gives false.
   */
  static boolean customizationOn(Properties user, String key) {
    java.util.Vector customizations = user == null ? null : (java.util.Vector) user.get("web_customizations");
    for (int x = 0; customizations != null && x < customizations.size(); x++) {
      Properties pp = (Properties) customizations.elementAt(x);
      if (pp.getProperty("key", "").equals(key) && pp.getProperty("value", "").equals("true"))
        return true;
    }
    return false;
  }

  /** Why this session may not add a passkey, or null if it may. */
  static String refusal(SessionCrush s, boolean offer) {
    // Checks run in a fixed order: identity (anonymous, shared login, virtual user), then server
    // policy, then the offer conditions, then the cap. Only the cap reply starts with "ERROR:",
    // which is the one list shows the page as why_not.
    if (s.user == null || s.uiSG("user_name").equalsIgnoreCase("anonymous")
        || s.user.getProperty("share_login", "false").equals("true") || s.uiBG("virtual_user"))
      return "FAILURE:Access Denied.";
    if (!branevik.handlers.TwoFactorMode.mayAdd(s.user, "passkey"))
      return "FAILURE:Access Denied.";
    // An offer is only made when the prompt is turned on and the account has no passkey yet.
    if (offer && (!customizationOn(s.user, "webauthn_register_prompt") || Passkeys.has(s.user)))
      return "FAILURE:Access Denied.";
    // registerFinish checks the cap of 10 again inside its change callback, against the list being
    // edited.
    if (Passkeys.list(s.user).size() >= 10)
      return "ERROR:This account has 10 passkeys, the most it can have. Remove one first.";
    return null;
  }

  /** Prove control of the account to change its passkeys. */
  static String proof(SessionCrush s, Properties request) throws Exception {
    // No proof is asked when the account has no second factor and is not both required to have one
    // and able to get a code.
    if (!branevik.handlers.SessionCrush.has_second_factor(s.user)
        && !(branevik.handlers.TwoFactorMode.required(s.user) && branevik.handlers.TwoFactorMode.canGetCode(s.user)))
      return null;
    if (s.otp_recently_proven())
      return null;
    // The owner is read before the token check, so the proof is marked for the same owner that
    // StepUp later uses.
    String owner = s.otp_proof_owner();
    if (!request.getProperty("otp_token", "").equals("") && s.check_otp_token(request.getProperty("otp_token", ""))) {
      s.mark_otp_proven(owner);
      return null;
    }
    // When no recent proof exists and no valid otp_token was sent, a challenge is sent. The
    // non-null reply makes the caller return it instead of acting.
    s.send_otp_challenge_token(s.uiSG("user_name"));
    return s.otp_challenge_response();
  }

  static String registerBegin(Properties request, SessionCrush s) throws Exception {
    // Only the exact string "true" makes this an offer, which adds the prompt and no-passkey
    // conditions to refusal.
    boolean offer = request.getProperty("offer", "").equals("true");
    String response = refusal(s, offer);
    if (response == null)
      response = proof(s, request);
    if (response != null)
      return response;
    // An existing handle is reused. A new one lives only in the session until registerFinish
    // stores it on the first passkey.
    String handle = s.user.getProperty("webauthn_user_handle", "");
    if (handle.equals(""))
      handle = Passkeys.newHandle();
    String webauthn_challenge = WebAuthN.generateChallenge();
    // The challenge, its time and the handle are what registerFinish reads back, so registerBegin
    // must run first in the same session.
    s.uiPUT("webauthn_register_challenge", webauthn_challenge);
    s.uiPUT("webauthn_register_challenge_time", "" + System.currentTimeMillis());
    s.uiPUT("webauthn_register_handle", handle);
    boolean remember = customizationOn(s.user, "webauthn_register_prompt_remember");
    // The options are built with the account's current passkey list and the relying-party id
    // derived from the session's passkey host.
    return branevik.handlers.Common.url_encode("{\"remember\":" + remember + ",\"publicKey\":"
        + WebAuthN.registerOptions(s.uiSG("user_name"), handle, Passkeys.rpId(s.passkey_host()),
            webauthn_challenge, Passkeys.list(s.user))
        + "}");
  }

  static String registerFinish(Properties request, SessionCrush s) {
    String response = refusal(s, false);
    String webauthn_challenge = s.uiSG("webauthn_register_challenge");
    // A missing time parses as 0, so the age is huge and the request counts as expired. Otherwise
    // anything older than 300000 ms (five minutes) is refused.
    long webauthn_challenge_time = Long.parseLong(
        s.uiSG("webauthn_register_challenge_time").equals("") ? "0" : s.uiSG("webauthn_register_challenge_time"));
    if (response == null && (webauthn_challenge.equals("")
        || System.currentTimeMillis() - webauthn_challenge_time > 5 * 60 * 1000L))
      response = "ERROR:The passkey request expired, try again.";
    if (response != null)
      return response;
    // One ceremony per challenge.
    s.uiPUT("webauthn_register_challenge", "");
    try {
      String rp = Passkeys.rpId(s.passkey_host());
      // Verification takes the stored challenge, the relying-party id and the origins allowed for
      // the browser's ports. The challenge was already cleared above, so a failed verification
      // also uses it up.
      final Properties pk = WebAuthN.registerFinish(request, webauthn_challenge, rp,
          Passkeys.origins(rp, Passkeys.browserPorts(s)));
      String name = Passkeys.cleanName(request.getProperty("name", ""));
      pk.put("name", name.equals("") ? Passkeys.defaultName() : name);
      pk.put("created", "" + System.currentTimeMillis());
      final String handle = s.uiSG("webauthn_register_handle");
      // The auto-OTP setting is read once, before the callback, and captured as a final local.
      final boolean auto = ServerStatus.BG("twofactor_secret_auto_otp_enable");
      String r = Passkeys.change(s.uiSG("listen_ip_port"), s.uiSG("user_name"), s.user,
          new Passkeys.Change() {
            public boolean apply(java.util.Vector v, Properties u) throws Exception {
              if (Passkeys.find(v, pk.getProperty("id")) != null)
                throw new Exception("This passkey is registered already.");
              if (v.size() >= 10)
                throw new Exception("This account has 10 passkeys, the most it can have. Remove one first.");
              v.addElement(pk);
              // The first passkey sets the account's user handle.
              if (u.getProperty("webauthn_user_handle", "").equals("") && !handle.equals(""))
                u.put("webauthn_user_handle", handle);
              // Turn on OTP for the account when the server is set to do so automatically.
              if (auto && !u.getProperty("otp_auth", "").equals("true")) {
                u.put("otp_auth", "true");
                branevik.handlers.UserTools.setAutoOtpProtocols(u, true);
                u.put("otp_token_timeout", ServerStatus.SG("otp_token_timeout"));
              }
              return true;
            }
          });
      // A null result here is reported as the account not being in the server's own user store; an
      // empty string means the callback's change succeeded.
      if (r == null)
        return "ERROR:This account can't keep passkeys here: it is not in the server's own user store.";
      if (!r.equals(""))
        return "ERROR:" + r;
      // Let passkey sign-in find the account by its handle.
      PasskeySignin.remember(s.server_item.getProperty("linkedServer", ""),
          s.user.getProperty("webauthn_user_handle", handle), s.uiSG("user_name"));
      Log.log("SERVER", 0,
          "Passkey added to " + s.uiSG("user_name") + ": " + pk.getProperty("name") + " ("
              + WebAuthN.algName(Integer.parseInt(pk.getProperty("alg"))) + ", "
              + pk.getProperty("rp_id") + ")");
      ServerStatus.thisObj.runAlerts("twofactor_secret_change", s);
      // Marking StepUp for the same owner as the OTP proof lets a fresh registration count as a
      // passkey step-up.
      branevik.rbac.StepUp.mark(s, s.otp_proof_owner(), "passkey");
      return "Success";
    } catch (Exception e) {
      Log.log("SERVER", 1, e);
      return "ERROR:" + e.getMessage();
    }
  }

  /** The state the passkey page draws, as JSON. */
  static String list(SessionCrush s) {
    // A LinkedHashMap keeps the keys in insertion order in the written JSON.
    java.util.LinkedHashMap out = new java.util.LinkedHashMap();
    out.put("passkeys", branevik.licensing.core.Json.parse(Passkeys.publicJson(s.user)));
    out.put("rp_id", Passkeys.rpId(s.passkey_host()));
    // max repeats the cap of 10 used by refusal and registerFinish.
    out.put("max", 10L);
    String refused = refusal(s, false);
    out.put("may_add", refused == null);
    // substring(6) strips the "ERROR:" prefix, leaving only the message.
    if (refused != null && refused.startsWith("ERROR:"))
      out.put("why_not", refused.substring(6));
    // Whether the server lets this account add passkeys at all.
    out.put("server_allows", branevik.handlers.TwoFactorMode.mayAdd(s.user, "passkey"));
    out.put("app", !Passkeys.totpSecret(s.user).equals(""));
    out.put("app_may_add", AppSetup.refusal(s) == null);
    out.put("mode", branevik.handlers.TwoFactorMode.mode(s.user));
    out.put("required_from", s.user.getProperty("otp_auth_from", ""));
    // The devices and addresses this account has stopped being asked for.
    out.put("remembered", branevik.licensing.core.Json.parse(RememberedDevices.publicJson(s.user, thisBrowser(s))));
    out.put("remember_days", RememberedDevices.days(s.user));
    // Whether a code can be sent to the account by email or phone.
    out.put("code", !s.user.getProperty("email", "").equals("") || !s.user.getProperty("phone", "").equals(""));
    out.put("required", branevik.handlers.TwoFactorMode.required(s.user));
    out.put("required_later", branevik.handlers.TwoFactorMode.requiredLater(s.user));
    // A declined nudge stays declined for good when the prompt remembers, otherwise for a week.
    boolean declined = false;
    try {
      // Example: a decline 3 days ago is 259200000 ms, which is under 604800000 (one week), so no
      // offer is made. After 8 days it is offered again unless the prompt remembers. A non-numeric
      // value counts as not declined.
      long at = Long.parseLong(s.user.getProperty("passkey_nudge_declined", "0"));
      declined = at > 0 && (customizationOn(s.user, "webauthn_register_prompt_remember")
          || System.currentTimeMillis() - at < 604800000L);
    } catch (NumberFormatException ignored) {
    }
    // The offer also needs refusal to pass with offer set to true.
    out.put("offer", refusal(s, true) == null && !declined);
    out.put("remember", customizationOn(s.user, "webauthn_register_prompt_remember"));
    return branevik.licensing.core.Json.write(out);
  }

  /**
   * Asks for no OTP proof, unlike delete. A name that cleans to empty is refused before the stored
   * list is touched.
   */
  static String rename(Properties request, SessionCrush s) {
    final String id = request.getProperty("id", "");
    final String name = Passkeys.cleanName(request.getProperty("name", ""));
    if (name.equals(""))
      return "ERROR:Give the passkey a name.";
    String r = Passkeys.change(s.uiSG("listen_ip_port"), s.uiSG("user_name"), s.user,
        new Passkeys.Change() {
          public boolean apply(java.util.Vector v, Properties u) throws Exception {
            Properties pk = Passkeys.find(v, id);
            if (pk == null)
              throw new Exception("No such passkey.");
            pk.put("name", name);
            return true;
          }
        });
    // Both a null result and a missing id give "No such passkey"; the reply is left for run to
    // encode.
    return r == null ? "ERROR:No such passkey." : r.equals("") ? "Success" : "ERROR:" + r;
  }

  /**
   * Removes a passkey; the last one is refused when the account must have a second factor and
   * has no other way to provide one.
   */
  static String delete(Properties request, SessionCrush s) throws Exception {
    final String id = request.getProperty("id", "");
    String response = proof(s, request);
    if (response != null)
      return response;
    // must and other are computed before the callback, from the user as it was when delete was
    // called.
    final boolean must = branevik.handlers.TwoFactorMode.required(s.user);
    final boolean other = branevik.handlers.TwoFactorMode.hasApp(s.user)
        || branevik.handlers.TwoFactorMode.canGetCode(s.user);
    // A one-element array lets the anonymous callback hand the removed passkey's name back for the
    // log line.
    final String[] name = {""};
    String r = Passkeys.change(s.uiSG("listen_ip_port"), s.uiSG("user_name"), s.user,
        new Passkeys.Change() {
          public boolean apply(java.util.Vector v, Properties u) throws Exception {
            Properties pk = Passkeys.find(v, id);
            if (pk == null)
              throw new Exception("No such passkey.");
            // Example: required is true, no app or code is available, and one passkey remains, so
            // the removal is refused. With two passkeys, or with an app, it goes ahead.
            if (must && !other && v.size() == 1)
              throw new Exception("This is your last second factor, and your account must have one."
                  + " Add another passkey or an authenticator app first.");
            name[0] = pk.getProperty("name", "Passkey");
            v.removeElement(pk);
            return true;
          }
        });
    if (r == null)
      return branevik.handlers.Common.url_encode("ERROR:No such passkey.");
    if (!r.equals(""))
      return branevik.handlers.Common.url_encode("ERROR:" + r);
    // Forget every remembered browser and address of the account.
    RememberedDevices.forgetAll(s.server_item.getProperty("linkedServer", ""),
        s.uiSG("user_name"), s.user, null);
    Log.log("SERVER", 0, "Passkey removed by " + s.uiSG("user_name") + ": " + name[0]);
    ServerStatus.thisObj.runAlerts("twofactor_secret_change", s);
    return branevik.handlers.Common.url_encode("Success");
  }

  /** This browser's, under its kept or its live token. */
  static String thisBrowser(SessionCrush s) {
    // The kept token is preferred; the live remember token is used only when no kept one is set.
    return !s.uiSG("remember_2fa_set_kept").equals("") ? s.uiSG("remember_2fa_set_kept")
        : s.uiSG("remember_2fa_token");
  }

  /** Forgets the account's remembered browsers and addresses, keeping this browser. */
  static String rememberedForget(SessionCrush s) {
    // run has already refused a session without a user, so only anonymous is checked here.
    if (s.uiSG("user_name").equalsIgnoreCase("anonymous"))
      return "FAILURE:Access Denied.";
    boolean ok = RememberedDevices.forgetAll(s.server_item.getProperty("linkedServer", ""),
        s.uiSG("user_name"), s.user, thisBrowser(s));
    // The log line is written whether or not forgetAll reported success.
    Log.log("SERVER", 0, "Remembered browsers and addresses forgotten by "
        + s.uiSG("user_name") + " (this browser kept).");
    return ok ? "Success"
        : branevik.handlers.Common.url_encode("ERROR:This account is not in the server's own user store.");
  }

  /** Records that the passkey nudge was declined. */
  static String nudgeDecline(SessionCrush s) {
    if (s.uiSG("user_name").equalsIgnoreCase("anonymous"))
      return "FAILURE:Access Denied.";
    String now = "" + System.currentTimeMillis();
    // The timestamp is written to the stored user and flushed, then copied onto s.user so list
    // sees the decline without reloading the user.
    branevik.handlers.UserTools.ut.put_in_user(s.uiSG("listen_ip_port"), s.uiSG("user_name"),
        "passkey_nudge_declined", now, false, true);
    branevik.handlers.UserTools.ut.put_in_user_flush();
    s.user.put("passkey_nudge_declined", now);
    return "Success";
  }
}
