/*
 * Runs the admin JSON commands for OAuth: an overview, saving settings, creating, changing and
 * deleting clients, issuing a client secret, testing a service client's outside issuer, and
 * listing or ending users' connections. handle checks that a user is signed in, builds a
 * Principal, and passes it to run, which matches the command name and checks the permission before
 * calling one worker. Each worker that writes takes the lock on OAuthClients.class, puts its
 * values into ServerStatus.server_settings, saves and calls OAuthClients.replicate, and most then
 * call endWhatChanged with a snapshot taken under the same lock. Audit entries are written after
 * the lock is released, and each reply is a JSON object whose ok is true or false.
 */
package branevik.oauth;

import com.branevik.rbac.Decision;
import com.branevik.rbac.Target;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.api.ApiSettings;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RoleStore;
import branevik.rbac.Secrets;
import branevik.server.GatewayOidc;
import branevik.server.ServerStatus;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class OAuthCommands {
  /**
   * The command names handles accepts, matched without regard to case; run has a branch for each
   * of these eight.
   */
  static final String[] COMMANDS = {
    "oauthOverview",
    "oauthSettingsSave",
    "oauthClientSave",
    "oauthClientDelete",
    "oauthClientSecret",
    "listOAuthGrants",
    "revokeOAuthGrant",
    "oauthClientTest",
  };
  /**
   * The two commands that change nothing; even so, listOAuthGrants with all=true still needs the
   * view-all permission.
   */
  static final String[] READ_ONLY = {"oauthOverview", "listOAuthGrants"};
  /**
   * VIEW guards only the overview; EDIT guards the five commands that change settings or clients
   * and is the permission named in their audit entries.
   */
  static final String VIEW = "access.oauth.view";
  static final String EDIT = "access.oauth.edit";

  /**
   * A linear scan; a null command matches nothing, since equalsIgnoreCase(null) is false.
   */
  public static boolean handles(String command) {
    for (int x = 0; x < COMMANDS.length; x++) {
      if (COMMANDS[x].equalsIgnoreCase(command)) {
        return true;
      }
    }
    return false;
  }

  public static boolean readOnly(String command) {
    for (int x = 0; x < READ_ONLY.length; x++) {
      if (READ_ONLY[x].equalsIgnoreCase(command)) {
        return true;
      }
    }
    return false;
  }

  /**
   * handle turns Refused into the error code access_denied, and Invalid below into failed, and
   * logs neither.
   */
  static class Refused extends Exception {
    Refused(String message) {
      super(message);
    }
  }

  static class Invalid extends Exception {
    Invalid(String message) {
      super(message);
    }
  }

  /**
   * Every call in this file passes a null target; the decision's reason is carried into the
   * refusal message.
   */
  static void require(Principal principal, String perm, Target target) throws Refused {
    Decision decision = Authz.can(principal, perm, target);
    if (!decision.allowed) {
      throw new Refused("Access denied (" + decision.reason + ")");
    }
  }

  /**
   * The sign-in check comes first, so a Principal is only built for a session with a logged-in
   * user; any other exception is logged and its message returned, or its toString when the message
   * is null.
   */
  public static String handle(String command, Properties request, SessionCrush session) {
    try {
      if (session == null || session.user == null || !session.uiBG("user_logged_in")) {
        throw new Refused("Sign in first.");
      }
      Principal principal = Principal.forSession(session);
      return run(command, request, session, principal).toJSONString();
    } catch (Refused e) {
      return error("access_denied", e.getMessage());
    } catch (Invalid e) {
      return error("failed", e.getMessage());
    } catch (Exception e) {
      Log.log("SERVER", 1, e);
      return error("failed", e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /**
   * Error replies have ok false, a short code and a readable message.
   */
  public static String error(String code, String message) {
    JSONObject o = new JSONObject();
    o.put("ok", Boolean.FALSE);
    o.put("error", code);
    o.put("message", message);
    return o.toJSONString();
  }

  static JSONObject ok() {
    JSONObject o = new JSONObject();
    o.put("ok", Boolean.TRUE);
    return o;
  }

  /**
   * A missing key gives an empty string, so callers compare with equals and need no null checks;
   * the value is decoded before it is trimmed.
   */
  static String param(Properties request, String key) {
    return Common.url_decode(request.getProperty(key, "")).trim();
  }

  /**
   * The caller's address is read once for the audit entries. The two connection commands have no
   * check up front because they decide per case, and an unknown name is Refused, so it reports as
   * access_denied.
   */
  static JSONObject run(String command, Properties request, SessionCrush session, Principal principal) throws Exception {
    String ip = session.uiSG("user_ip");
    if (command.equalsIgnoreCase("oauthOverview")) {
      require(principal, VIEW, null);
      return overview();
    } else if (command.equalsIgnoreCase("oauthSettingsSave")) {
      require(principal, EDIT, null);
      return saveSettings(request, principal, ip);
    } else if (command.equalsIgnoreCase("oauthClientSave")) {
      require(principal, EDIT, null);
      return saveClient(param(request, "client"), principal, ip);
    } else if (command.equalsIgnoreCase("oauthClientDelete")) {
      require(principal, EDIT, null);
      return deleteClient(param(request, "id"), principal, ip);
    } else if (command.equalsIgnoreCase("oauthClientSecret")) {
      require(principal, EDIT, null);
      return newSecret(param(request, "id"), principal, ip);
    } else if (command.equalsIgnoreCase("oauthClientTest")) {
      require(principal, EDIT, null);
      return testClient(param(request, "id"), param(request, "row"), principal, ip);
    } else if (command.equalsIgnoreCase("listOAuthGrants")) {
      return listGrants(request, principal);
    } else if (command.equalsIgnoreCase("revokeOAuthGrant")) {
      return revokeGrant(param(request, "id"), principal);
    }
    throw new Refused("Unknown command.");
  }

  // Tokens and the connections they hold.

  static JSONObject listGrants(Properties request, Principal principal) throws Exception {
    // Your own connections are yours to look at; everyone's needs view-all.
    Vector grants;
    // Only the exact value true asks for every user's connections, which needs view-all and lists
    // with a null user; otherwise only the caller's own are listed, and a caller with an empty
    // userId gets an empty list without a lookup.
    if (param(request, "all").equals("true")) {
      require(principal, "access.tokens.view-all", null);
      grants = OAuthGrants.list(null);
    } else {
      grants = principal.userId.equals("") ? new Vector() : OAuthGrants.list(principal.userId);
    }
    JSONArray list = new JSONArray();
    // Each connection's properties are copied key by key, so every value in the reply is a string
    // and no field is filtered out.
    for (int x = 0; x < grants.size(); x++) {
      Properties c = (Properties) grants.elementAt(x);
      JSONObject one = new JSONObject();
      Enumeration e = c.keys();
      while (e.hasMoreElements()) {
        String k = e.nextElement().toString();
        one.put(k, c.getProperty(k));
      }
      list.add(one);
    }
    JSONObject o = ok();
    o.put("connections", list);
    return o;
  }

  static JSONObject revokeGrant(String id, Principal principal) throws Exception {
    // One id ends one connection. A token cannot end one; a user ends their own,
    // and anyone else's needs revoke-all.
    if (principal.token != null) {
      // The token check comes before the lookup, so a token is refused even for an id that does
      // not exist.
      throw new Refused("A token cannot end connections.");
    }
    Properties c = OAuthGrants.find(id);
    if (c == null) {
      throw new Invalid("There is no connection " + Secrets.maskTokens(id) + ".");
    }
    // own needs a non-empty userId, so a caller with no userId never matches a connection whose
    // user_id is missing, though both would read as an empty string.
    boolean own = !principal.userId.equals("") && c.getProperty("user_id", "").equals(principal.userId);
    if (!own) {
      require(principal, "access.tokens.revoke-all", null);
    }
    // A null result means the connection was ended; any other result is reported with the same
    // not-found message as a missing id.
    String why = OAuthGrants.revoke(id, principal.label(), "ended by " + principal.label());
    if (why != null) {
      throw new Invalid("There is no connection " + Secrets.maskTokens(id) + ".");
    }
    return ok();
  }

  // Overview

  static JSONObject overview() {
    JSONObject o = ok();
    JSONObject set = new JSONObject();
    set.put("enabled", OAuthClients.switchedOn());
    set.put("on", OAuthClients.enabled());
    set.put("api_enabled", ApiSettings.enabled());
    set.put("licensed", Licensing.has(Feature.API));
    set.put("mcp", OAuthClients.setting("api_mcp").equals("true"));
    // Where users sign in: the scheme and host.
    String issuer = OAuthClients.issuer();
    set.put("login_url", issuer);
    JSONArray lines = new JSONArray();
    lines.addAll(OAuthClient.list(OAuthClients.setting("api_oauth_addresses"), false));
    set.put("addresses", lines);
    set.put("access_minutes", OAuthClients.accessMinutes());
    set.put("refresh_days", OAuthClients.refreshDays());
    set.put("refresh_idle_days", OAuthClients.refreshIdleDays());
    set.put("outside", OAuthClients.outside());
    set.put("outside_refresh", OAuthClients.outsideRefresh());
    set.put("outside_hosts", OAuthClients.outsideHosts());
    set.put("outside_level", OAuthClients.outsideLevel());
    set.put("outside_who", OAuthClients.outsideWho());
    set.put("outside_roles", OAuthClients.outsideRoles());
    o.put("settings", set);
    JSONArray list = new JSONArray();
    Vector v = OAuthClients.clients();
    for (int x = 0; x < v.size(); x++) {
      JSONObject view = ((OAuthClient) v.elementAt(x)).view();
      // Each client's view gets its count of live connections, looked up by client id.
      view.put("connections", OAuthGrants.countLive(((OAuthClient) v.elementAt(x)).id));
      list.add(view);
    }
    o.put("clients", list);
    JSONObject ep = new JSONObject();
    boolean has = !issuer.equals("");
    ep.put("issuer", issuer);
    ep.put("authorization_endpoint", has ? issuer + "/oidc/authorize" : "");
    ep.put("token_endpoint", has ? issuer + "/oidc/token" : "");
    ep.put("revocation_endpoint", has ? issuer + "/oidc/revoke" : "");
    ep.put("metadata", has ? issuer + "/.well-known/oauth-authorization-server" : "");
    ep.put("mcp", has ? issuer + "/WebInterface/api/v1/mcp" : "");
    o.put("endpoints", ep);
    return o;
  }

  // Settings

  static boolean sent(Properties request, String key) {
    // A key present with an empty value counts as sent, so an empty login_url clears the address
    // while an absent one leaves it alone.
    return request.containsKey(key);
  }

  static String bool(String value) {
    // Anything but the exact text true is stored as false, including TRUE or 1.
    return value.equals("true") ? "true" : "false";
  }

  static String range(String value, int max, String why) throws Invalid {
    // The pattern allows one to six digits only, so parseInt cannot overflow and signs are
    // refused; 0060 with max 1440 is stored as 60, while 0 or 1441 is refused.
    if (!value.matches("[0-9]{1,6}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > max) {
      throw new Invalid(why);
    }
    return String.valueOf(Integer.parseInt(value));
  }

  static JSONObject saveSettings(Properties request, Principal principal, String ip) throws Exception {
    // Only the keys that were sent are collected here, and all are checked before the lock is
    // taken, so one bad field saves nothing.
    Properties next = new Properties();
    if (sent(request, "enabled")) {
      next.put("api_oauth_enabled", bool(param(request, "enabled")));
    }
    if (sent(request, "login_url")) {
      // Where users sign in: the scheme and host only. Trailing slashes are dropped;
      // a path is refused.
      String login = param(request, "login_url");
      while (login.endsWith("/")) {
        login = login.substring(0, login.length() - 1);
      }
      if (!login.equals("") && !login.toLowerCase().matches("https?://[^/\\s?#@]+")) {
        throw new Invalid("The sign-in address is the scheme and host where users sign in, such as https://files.example.com.");
      }
      next.put("gateway_login_url", login);
    }
    if (sent(request, "addresses")) {
      // Each address line is checked in turn and the first problem refuses the whole save; the
      // lines are stored one per line.
      Vector lines = OAuthClient.list(param(request, "addresses"), false);
      for (int x = 0; x < lines.size(); x++) {
        String why = OAuthClients.addressProblem(lines.elementAt(x).toString());
        if (why != null) {
          throw new Invalid(why);
        }
      }
      next.put("api_oauth_addresses", join(lines));
    }
    if (sent(request, "access_minutes")) {
      next.put("api_oauth_access_minutes", range(param(request, "access_minutes"), 1440, "A token lasts 1 to 1440 minutes."));
    }
    if (sent(request, "refresh_days")) {
      next.put("api_oauth_refresh_days", range(param(request, "refresh_days"), 3650, "A connection lasts 1 to 3650 days."));
    }
    if (sent(request, "refresh_idle_days")) {
      next.put("api_oauth_refresh_idle_days", range(param(request, "refresh_idle_days"), 3650, "A connection nobody uses ends after 1 to 3650 days."));
    }
    if (sent(request, "outside")) {
      next.put("api_oauth_outside", bool(param(request, "outside")));
    }
    if (sent(request, "outside_hosts")) {
      // Outside hosts follow the same rule as the addresses: every line must pass hostLineProblem.
      Vector hosts = OAuthClient.list(param(request, "outside_hosts"), false);
      for (int x = 0; x < hosts.size(); x++) {
        String why = OAuthOutside.hostLineProblem(hosts.elementAt(x).toString());
        if (why != null) {
          throw new Invalid(why);
        }
      }
      next.put("api_oauth_outside_hosts", join(hosts));
    }
    if (sent(request, "outside_level")) {
      String value = param(request, "outside_level");
      if (!value.equals("full") && !value.equals("read")) {
        throw new Invalid("The level is full or read.");
      }
      next.put("api_oauth_outside_level", value);
    }
    if (sent(request, "outside_who")) {
      // Anyone may connect, or only those who hold one of the roles below.
      String value = param(request, "outside_who");
      if (!value.equals("anyone") && !value.equals("roles")) {
        throw new Invalid("Who may connect is anyone or roles.");
      }
      next.put("api_oauth_outside_who", value);
    }
    if (sent(request, "outside_roles")) {
      // Each role named must be one of the roles that exist.
      Vector roles = OAuthClient.list(param(request, "outside_roles").replace(' ', '\n'), true);
      for (int x = 0; x < roles.size(); x++) {
        if (RoleStore.role(roles.elementAt(x).toString()) == null) {
          throw new Invalid("There is no role " + roles.elementAt(x) + ".");
        }
      }
      next.put("api_oauth_outside_roles", join(roles));
    }
    if (sent(request, "outside_refresh")) {
      next.put("api_oauth_outside_refresh", bool(param(request, "outside_refresh")));
    }
    // Saving and ending what the change no longer allows happen under one lock.
    StringBuffer changed = new StringBuffer();
    int rightsEnded = 0;
    // Each key is compared with its stored value before it is overwritten, so changed names only
    // real changes, though every sent key is written. The before snapshot and the current settings
    // let endWhatChanged end tokens of outside clients, and only its outsideRights count is kept.
    synchronized (OAuthClients.class) {
      Properties before = OAuthClients.current();
      Enumeration e = next.keys();
      while (e.hasMoreElements()) {
        String k = e.nextElement().toString();
        if (!next.getProperty(k).equals(OAuthClients.setting(k))) {
          changed.append(changed.length() == 0 ? "" : ", ").append(k);
        }
        ServerStatus.server_settings.put(k, next.getProperty(k));
      }
      ServerStatus.thisObj.save_server_settings(false);
      OAuthClients.replicate();
      rightsEnded = OAuthClients.endWhatChanged(before, OAuthClients.current(), principal.label()).outsideRights;
    }
    // The audit names the settings that changed, not their values.
    AuditLog.write("oauth.settings", principal.label(), EDIT, "OAuth settings", "allowed",
      (changed.length() == 0 ? "nothing changed" : "changed " + changed)
        + (rightsEnded > 0 ? "; " + rightsEnded + " tokens of outside clients ended, since what they may do changed" : ""), ip);
    return ok();
  }

  /**
   * Joins with line breaks and no trailing one; an empty vector gives an empty string.
   */
  static String join(Vector v) {
    StringBuffer sb = new StringBuffer();
    for (int x = 0; x < v.size(); x++) {
      sb.append(x == 0 ? "" : "\n").append(v.elementAt(x));
    }
    return sb.toString();
  }

  // One client.

  // Every field on the form, as the form sends it. A field left out of the body is
  // not set.
  static final String[] LIST_KEYS = {"only", "resources", "redirect_uris", "who_roles"};
  /**
   * Plain fields are copied with toString. account_id is not among them, so a request never sets
   * it, and federated is read apart from these.
   */
  static final String[] TEXT_KEYS = {"name", "enabled", "kind", "level", "access_minutes", "jwks", "public", "consent", "who", "refresh", "refresh_days", "account_group", "account_name", "ips"};
  /**
   * When a client is saved, a service client has these sign-in fields blanked, and a sign-in
   * client has the service fields below blanked.
   */
  static final String[] SIGN_IN_KEYS = {"public", "redirect_uris", "consent", "who", "who_roles", "refresh", "refresh_days"};
  static final String[] SERVICE_KEYS = {"account_group", "account_name", "account_id", "ips", "federated"};

  /**
   * Parses the client JSON sent by the form. The id is handed back in id[0], trimmed, and is empty
   * when absent, which saveClient takes as a new client; text that is not a JSON object is
   * refused.
   */
  static Properties record(String text, String[] id) throws Invalid {
    Object parsed;
    try {
      parsed = JSONValue.parseWithException(text);
    } catch (Exception e) {
      throw new Invalid("The client could not be read: " + e.getMessage());
    }
    if (!(parsed instanceof Map)) {
      throw new Invalid("The client could not be read.");
    }
    Map m = (Map) parsed;
    id[0] = m.get("id") == null ? "" : m.get("id").toString().trim();
    Properties rec = new Properties();
    for (int x = 0; x < TEXT_KEYS.length; x++) {
      Object v = m.get(TEXT_KEYS[x]);
      if (v != null) {
        rec.put(TEXT_KEYS[x], v.toString());
      }
    }
    for (int x = 0; x < LIST_KEYS.length; x++) {
      Object v = m.get(LIST_KEYS[x]);
      if (v instanceof List) {
        StringBuffer sb = new StringBuffer();
        List items = (List) v;
        for (int y = 0; y < items.size(); y++) {
          // Null items are skipped, so ["a", null, "b"] is stored as a and b on two lines; a plain
          // string is kept as it is.
          if (items.get(y) != null) {
            sb.append(sb.length() == 0 ? "" : "\n").append(items.get(y).toString());
          }
        }
        rec.put(LIST_KEYS[x], sb.toString());
      } else if (v != null) {
        rec.put(LIST_KEYS[x], v.toString());
      }
    }
    // The outside issuers arrive as a list of rows; a string is kept as it is.
    Object fed = m.get("federated");
    if (fed instanceof List) {
      JSONArray rows = new JSONArray();
      List items = (List) fed;
      // Each row must be an object; only its issuer, subject, audience and jwks_uri are kept,
      // trimmed, with a missing one stored as empty, and an empty list stores an empty string.
      for (int y = 0; y < items.size(); y++) {
        if (!(items.get(y) instanceof Map)) {
          throw new Invalid("The outside issuers cannot be read: each is an issuer, a subject, an audience and a keys address.");
        }
        Map row = (Map) items.get(y);
        JSONObject keep = new JSONObject();
        String[] keys = {"issuer", "subject", "audience", "jwks_uri"};
        for (int k = 0; k < keys.length; k++) {
          keep.put(keys[k], row.get(keys[k]) == null ? "" : row.get(keys[k]).toString().trim());
        }
        rows.add(keep);
      }
      rec.put("federated", rows.size() == 0 ? "" : rows.toJSONString());
    } else if (fed != null) {
      rec.put("federated", fed.toString());
    }
    return rec;
  }

  /**
   * A missing setting, or one that is not a Vector, reads as no clients.
   */
  static Vector stored() {
    Object o = ServerStatus.server_settings.get("api_oauth_clients");
    return o instanceof Vector ? (Vector) o : new Vector();
  }

  static String target(OAuthClient client) {
    return "client " + client.id + " (" + client.name + ")";
  }

  /**
   * The body is parsed and checked for shape before the lock; everything that depends on the
   * stored clients happens inside it.
   */
  static JSONObject saveClient(String text, Principal principal, String ip) throws Exception {
    String[] sentId = {""};
    Properties rec = record(text, sentId);
    String secret = null;
    boolean created;
    OAuthClient client;
    int ended = 0;
    synchronized (OAuthClients.class) {
      // The state before the save is read under the same lock as the save.
      Properties before = OAuthClients.current();
      Vector list = stored();
      Properties old = null;
      // A later record with the same id overwrites an earlier match, so the last one found is
      // treated as the client being changed.
      for (int x = 0; x < list.size(); x++) {
        if (!(list.elementAt(x) instanceof Properties)) {
          continue;
        }
        if (((Properties) list.elementAt(x)).getProperty("id", "").equals(sentId[0])) {
          old = (Properties) list.elementAt(x);
        }
      }
      created = sentId[0].equals("");
      if (!created && old == null) {
        throw new Invalid("There is no client " + sentId[0] + ".");
      }
      // A new client gets a fresh id from newId; a changed client keeps the one it was sent with.
      String id = created ? OAuthClients.newId() : sentId[0];
      rec.put("id", id);
      OAuthClient draft = new OAuthClient(rec);
      // The kind cannot be changed: make a new client instead.
      if (old != null && !new OAuthClient(old).kind.equals(draft.kind)) {
        throw new Invalid("A client's kind cannot be changed: make a new client.");
      }
      // What the kind does not use is not kept.
      String[] blank = draft.isService() ? SIGN_IN_KEYS : SERVICE_KEYS;
      for (int x = 0; x < blank.length; x++) {
        rec.put(blank[x], "");
      }
      rec.put("account_id", "");
      // The draft is rebuilt so that problem() checks the record after the blanking.
      draft = new OAuthClient(rec);
      String why = draft.problem();
      if (why != null) {
        throw new Invalid(why);
      }
      // Each role named must exist.
      for (int x = 0; x < draft.whoRoles.size(); x++) {
        if (RoleStore.role(draft.whoRoles.elementAt(x).toString()) == null) {
          throw new Invalid("There is no role " + draft.whoRoles.elementAt(x) + ".");
        }
      }
      // A service client's account must exist and have a user_id.
      if (draft.isService()) {
        String who = draft.accountGroup + "/" + draft.accountName;
        Properties user = null;
        try {
          // A failed lookup is treated the same as a missing account.
          user = UserTools.ut.getUser(draft.accountGroup, draft.accountName, true);
        } catch (Exception e) {
          user = null;
        }
        if (user == null) {
          throw new Invalid("There is no account " + who + ".");
        }
        String userId = user.getProperty("user_id", "").trim();
        if (userId.equals("")) {
          throw new Invalid("The account " + who + " has no user_id yet: save it once in the User Manager.");
        }
        // The account's stable id is kept on the client.
        rec.put("account_id", userId);
      }
      // The stored secret hash carries over only to an existing client that stays confidential; a
      // sign-in client made public loses it.
      String hash = old != null && (draft.isService() || !draft.isPublic) ? old.getProperty("secret_sha256", "").trim() : "";
      if (!hash.equals("")) {
        rec.put("secret_sha256", hash);
      }
      rec.put("saved_by", principal.label());
      rec.put("saved_time", String.valueOf(System.currentTimeMillis()));
      client = new OAuthClient(rec);
      // A confidential client with no secret, keys or outside issuers gets a first
      // secret; only its hash is stored.
      boolean confidential = client.isService() || !client.isPublic;
      // Only when there is no carried hash, no keys and no outside issuers; the first part of the
      // pair is returned once in the reply and only the second, the hash, is stored.
      if (confidential && hash.equals("") && client.jwks.equals("") && client.federated.size() == 0) {
        String[] pair = GatewayOidc.newSecret();
        secret = pair[0];
        rec.put("secret_sha256", pair[1]);
        client = new OAuthClient(rec);
      }
      // The saved record replaces the old one, or is added.
      Vector next = new Vector();
      // The list is rebuilt in its old order, with the old record swapped for the new one by
      // identity and entries that are not Properties dropped.
      for (int x = 0; x < list.size(); x++) {
        if (list.elementAt(x) instanceof Properties) {
          Properties other = (Properties) list.elementAt(x);
          next.addElement(other == old ? rec : other);
        }
      }
      if (old == null) {
        next.addElement(rec);
      }
      ServerStatus.server_settings.put("api_oauth_clients", next);
      ServerStatus.thisObj.save_server_settings(false);
      // End the tokens the saved client no longer allows.
      OAuthClients.replicate();
      // Only the count of ended client tokens goes into the audit entry.
      ended = OAuthClients.endWhatChanged(before, OAuthClients.current(), principal.label()).clients;
    }
    AuditLog.write("oauth.client.save", principal.label(), EDIT, target(client), "allowed",
      (created ? "new " : "changed ") + client.kind + " client"
        + (secret != null ? ", its first secret made" : "")
        + (ended > 0 ? ", " + ended + " of its tokens ended" : ""), ip);
    // The reply carries the client's view, plus the plain secret only when one was made by this
    // save.
    JSONObject o = ok();
    o.put("client", client.view());
    if (secret != null) {
      o.put("client_secret", secret);
    }
    return o;
  }

  static JSONObject deleteClient(String id, Principal principal, String ip) throws Exception {
    OAuthClient gone = null;
    synchronized (OAuthClients.class) {
      Properties before = OAuthClients.current();
      Vector list = stored();
      Vector next = new Vector();
      for (int x = 0; x < list.size(); x++) {
        if (!(list.elementAt(x) instanceof Properties)) {
          continue;
        }
        Properties rec = (Properties) list.elementAt(x);
        // Only the first record with the id is removed, and an empty id never matches; entries
        // that are not Properties are dropped from the saved list.
        if (gone == null && !id.equals("") && rec.getProperty("id", "").equals(id)) {
          gone = new OAuthClient(rec);
          continue;
        }
        next.addElement(rec);
      }
      if (gone == null) {
        throw new Invalid("There is no client " + id + ".");
      }
      ServerStatus.server_settings.put("api_oauth_clients", next);
      ServerStatus.thisObj.save_server_settings(false);
      OAuthClients.replicate();
      // Tokens the deleted client no longer allows are ended, but the count is not reported.
      OAuthClients.endWhatChanged(before, OAuthClients.current(), principal.label());
    }
    AuditLog.write("oauth.client.delete", principal.label(), EDIT, target(gone), "allowed", "deleted", ip);
    return ok();
  }

  // A new secret replaces the old one.

  static JSONObject newSecret(String id, Principal principal, String ip) throws Exception {
    // The secret pair is made before the lock, keeping that work out of it.
    String[] pair = GatewayOidc.newSecret();
    OAuthClient client = null;
    synchronized (OAuthClients.class) {
      Vector list = stored();
      Vector next = new Vector();
      for (int x = 0; x < list.size(); x++) {
        if (!(list.elementAt(x) instanceof Properties)) {
          continue;
        }
        Properties rec = (Properties) list.elementAt(x);
        if (client == null && !id.equals("") && rec.getProperty("id", "").equals(id)) {
          OAuthClient c = new OAuthClient(rec);
          // A public sign-in client is refused, while a service client always has a secret.
          if (!c.isService() && c.isPublic) {
            throw new Invalid("A public client has no secret.");
          }
          // The record is cloned so the object in the stored list is not changed in place before
          // the new list is saved.
          rec = (Properties) rec.clone();
          rec.put("secret_sha256", pair[1]);
          client = new OAuthClient(rec);
        }
        next.addElement(rec);
      }
      if (client == null) {
        throw new Invalid("There is no client " + id + ".");
      }
      ServerStatus.server_settings.put("api_oauth_clients", next);
      ServerStatus.thisObj.save_server_settings(false);
      OAuthClients.replicate();
    }
    AuditLog.write("oauth.client.secret", principal.label(), EDIT, target(client), "allowed", "new client secret", ip);
    JSONObject o = ok();
    o.put("client_id", client.id);
    // The plain secret appears only in this reply; only its hash is stored.
    o.put("client_secret", pair[0]);
    return o;
  }

  // Test one outside issuer of a service client.

  static JSONObject testClient(String id, String rowText, Principal principal, String ip) throws Exception {
    // The client is looked up through OAuthClients.find rather than the stored list read above.
    OAuthClient client = OAuthClients.find(id);
    if (client == null) {
      throw new Invalid("There is no client " + cut(id, 100) + ".");
    }
    if (!client.isService()) {
      throw new Invalid("Only a service client trusts outside issuers, and " + client.id + " is a sign-in client.");
    }
    // The issuer is picked by row, counted from 0. A row that is not there is refused.
    int row = rowText.matches("[0-9]{1,3}") ? Integer.parseInt(rowText) : -1;
    if (row < 0 || row >= client.federated.size()) {
      // The echoed row text is cut to 20 characters in the message.
      throw new Invalid("The client has no outside issuer " + (rowText.length() > 20 ? rowText.substring(0, 20) + "..." : rowText) + ": its outside issuers are counted from 0.");
    }
    JSONObject result = OAuthIssuers.testRow(client, row);
    String outcome;
    if (Boolean.TRUE.equals(result.get("passed"))) {
      // On a pass the audit summary gives the keys address, the number of keys and the one used,
      // and, when a certificate was seen, its subject, hash and whether a trusted CA vouches for
      // it.
      Map cert = result.get("certificate") instanceof Map ? (Map) result.get("certificate") : new JSONObject();
      int n = ((List) result.get("keys")).size();
      outcome = "keys fetched from " + cut(String.valueOf(result.get("keys_address")), 200) + ": " + n + (n == 1 ? " key, " : " keys, ") + String.valueOf(result.get("keys_used")) + " used";
      if (Boolean.TRUE.equals(cert.get("seen"))) {
        outcome = outcome + "; its certificate " + cut(String.valueOf(cert.get("subject")), 200)
          + ", sha256 " + cert.get("sha256") + ", " + (Boolean.TRUE.equals(cert.get("trusted_ca")) ? "a trusted CA vouches for it" : "no trusted CA vouches for it")
          + (Boolean.TRUE.equals(cert.get("pinned_now")) ? ", recorded in cert_pins.txt now" : "");
      }
    } else {
      outcome = "refused: " + String.valueOf(result.get("refusal"));
    }
    // The audit names the issuer of the tested row; the reply is ok plus every field of the test
    // result.
    AuditLog.write("oauth.client.test", principal.label(), EDIT, target(client), "allowed",
      "issuer " + ((Properties) client.federated.elementAt(row)).getProperty("issuer", "") + " (row " + row + "): " + outcome, ip);
    JSONObject o = ok();
    o.putAll(result);
    return o;
  }

  /**
   * The text is masked first and then cut, so a 250-character value becomes its first 200
   * characters followed by three dots; null gives an empty string.
   */
  static String cut(String text, int max) {
    String masked = Secrets.maskTokens(text == null ? "" : text);
    return masked.length() > max ? masked.substring(0, max) + "..." : masked;
  }
}
