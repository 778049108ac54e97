/*
 * Lets a Server Admin session scoped to one cluster member have that member run the command, and
 * runs such commands when another member sends them here. On the sending side, route either
 * returns null so the caller runs the command locally, returns a refusal, or sends the command
 * over Cluster.links as "node.read" and hands back the answer as a text and type pair. On the
 * receiving side, serve rebuilds a Properties request from the sent params and checks allowed
 * again. It then returns the troubleshoot bundle itself, or calls run, which dispatches to the
 * local command code. Both sides use the same lists, allowed and quiet, so which commands may
 * cross and which are logged as actions match on each end.
 */
package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;

import branevik.handlers.Log;
import branevik.handlers.ScanCommands;
import branevik.handlers.UserTools;
import branevik.licensing.LicenseCommands;
import branevik.rbac.RbacCommands;
import branevik.rbac.RbacFilter;
import branevik.reports.ReportCommands;
import branevik.server.ServerStatus;
import branevik.sessions.SessionCommands;
import branevik.troubleshoot.TroubleshootCommands;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Sends Server Admin commands that are scoped to another cluster member over
 * the cluster link, and runs such commands when another member sends them here.
 */
public class ClusterForward {

  /**
   * Commands that only read state; allowed accepts any of them whatever the request holds, and
   * every entry of AS_ADMIN is also listed here so those pass too.
   */
  static final String[] READ = {"getDashboardItems", "getDashboardHistory", "getStatHistory",
      "getDataFlowItems", "getJobsSummary", "getJobsSummaryDashboard", "getServerItem",
      "getServerInfoItems", "getLog", "getLogSnippet", "updateStatus", "javaRuntimeStatus",
      "getRestartShutdownIdleStatus", "clusterRollingUpdateStatus", "licenseStatus",
      "scanStatus", "gatewayStats", "watchStatus", "watchFindings", "watchDump", "watchSpend",
      "troubleshootDownload"};
  // Commands that run as the calling administrator's account on the receiving server.
  static final String[] AS_ADMIN = {"gatewayStats", "watchStatus", "watchFindings", "watchDump", "watchSpend"};
  /**
   * Commands that change something on the receiving server; they are sent with act true and logged
   * at level 0 on both ends, except troubleshoot reads that quiet picks out.
   */
  static final String[] ACT = {"adminAction", "stopLogins", "startLogins", "dumpStack", "troubleshoot"};
  /**
   * 64 MiB, that is 67,108,864 bytes; serve refuses a larger troubleshoot bundle, and the MB it
   * reports uses integer division, so 70,000,000 bytes is shown as 66 MB.
   */
  static final long DOWNLOAD_MAX = 64L * 1024L * 1024L;
  // The only adminAction actions that may be sent to another server.
  static final String[] ADMIN_ACTIONS = {"startServer", "stopServer", "restartServer"};

  // Always answered by the server the Server Admin is open on, whichever
  // server the scope names.
  static final String[] HERE = {"login", "logout", "getC2F", "whoami", "getUserInfo", "getUsername",
      "getCrushAuth", "getSessionTimeout", "getUiMap", "getFipsInfo", "getFipsUserMarks",
      "supportSession", "stepUp", "stepUpStatus", "getPublicKeys", "anonymize", "getJob"};

  /**
   * Case-insensitive linear search, so "GETLOG" matches "getLog"; a null command matches nothing
   * because equalsIgnoreCase(null) is false.
   */
  static boolean in(String[] list, String command) {
    for (int x = 0; x < list.length; x++)
      if (list[x].equalsIgnoreCase(command))
        return true;
    return false;
  }

  /** This server's own id in its cluster, or "" when it is not in one. */
  static String thisNode() {
    try {
      NodeIdentity me = NodeIdentity.existing();
      // An id is given only when this server has an identity and its own cluster store exists; any
      // Throwable from either lookup also gives "", which route reads as not being in a cluster.
      return me != null && ClusterStore.own().exists() ? me.id : "";
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Example: adminAction with action=restartServer is allowed, while adminAction with no action
   * checks "" against ADMIN_ACTIONS and is refused; a command in neither READ nor ACT is always
   * refused.
   */
  static boolean allowed(String command, java.util.Properties request) {
    if (in(READ, command))
      return true;
    if (!in(ACT, command))
      return false;
    if (command.equalsIgnoreCase("adminAction"))
      return in(ADMIN_ACTIONS, request.getProperty("action", ""));
    return true;
  }

  static String[] xml(String text) {
    return new String[] {text, "xml"};
  }

  // A failure answer carrying the message in response, response_status and error.
  static String failure(String message) {
    // The message is passed through xss_strip once, and the stripped text is placed in all three
    // elements so any reader of the answer finds it.
    String m = Common.xss_strip(message);
    return "<commandResult><response>FAILURE:" + m + "</response><response_status>FAILURE:" + m
        + "</response_status><error>" + m + "</error></commandResult>";
  }

  static String memberName(String id) {
    try {
      // Falls back to the raw id when the member is unknown or the lookup throws, so messages
      // still name the server somehow.
      Member m = ClusterStore.own().byId(id);
      return m == null ? id : m.name;
    } catch (Throwable t) {
      return id;
    }
  }

  /**
   * Returns the answer when the command is sent to another member or refused,
   * or null when this server runs the command itself.
   */
  public static String[] route(String command, java.util.Properties request, branevik.handlers.SessionCrush s,
      String site) {
    // No scope means the whole-cluster or plain view, and the caller runs the command as usual.
    String node = request.getProperty("scope_node", "");
    if (node.equals(""))
      return null;
    String me = thisNode();
    // A scope is set but this server has no cluster id, so the scope can no longer be honoured and
    // is refused rather than run locally.
    if (me.equals(""))
      return xml(failure("This server is not in a cluster any more. Open Server Admin again."));
    // The scope names this server; only the instance is carried over, and the caller then runs the
    // command itself.
    if (node.equals(me)) {
      // The chosen member is this server: run it here.
      if (!request.getProperty("scope_instance", "").equals(""))
        request.put("instance", request.getProperty("scope_instance", ""));
      return null;
    }
    // Commands listed in HERE, and the cluster, RBAC and report commands, are answered here even
    // when another member is scoped.
    if (in(HERE, command) || ClusterCommands.handles(command) || RbacCommands.handles(command) || ReportCommands.handles(command))
      return null;
    // Session commands name the member in their own node parameter.
    if (SessionCommands.handles(command)) {
      // An explicit node parameter already in the request wins over the scope.
      if (request.getProperty("node", "").equals(""))
        request.put("node", node);
      return null;
    }
    String name = memberName(node);
    // Checked before the RBAC and role checks, so a command that may never cross gets this
    // explanation rather than Access Denied.
    if (!allowed(command, request))
      return xml(failure(command + " runs on the server itself. Open Server Admin on " + name + ", or go back to the whole cluster."));
    // A role limited by RBAC is not forwarded to single servers.
    if (RbacFilter.limited() != null)
      return xml(failure("Your role sees the servers of the cluster in the cluster view. Open Server Admin on " + name + " to see its own pages."));
    // The caller's role must allow the command; getServerItem also needs full
    // server administration rights.
    if (!command.equalsIgnoreCase("adminAction") && !branevik.server.AdminControls.checkRole(command, site, s.user_info))
      return xml("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
    // adminAction skips the checkRole call just above; getServerItem must also pass fullAdmin on
    // the site string.
    if (command.equalsIgnoreCase("getServerItem") && !fullAdmin(site))
      return xml("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
    if (Cluster.links == null)
      return xml(failure("This server has no cluster link."));
    // The sender's session and scope keys are dropped, so the receiver sees only the command's own
    // parameters plus instance.
    java.util.Properties carried = carried(request);
    // These commands arrive URL-encoded; they are sent on decoded.
    if (command.equalsIgnoreCase("getLog") || command.equalsIgnoreCase("getLogSnippet")
        || command.equalsIgnoreCase("adminAction"))
      carried = branevik.handlers.Common.urlDecodePost(carried);
    // Troubleshoot reads count as not acting, so they are logged at level 2 and sent with act
    // false, both in args and as the call's fourth argument.
    boolean act = in(ACT, command) && !quiet(command, request);
    // Only the user and this cluster's name go in "by"; serve appends the sending member's name
    // from its own store.
    String by = s.uiSG("user_name") + " on " + Cluster.name();
    Map args = Values.of("command", command, "params", new java.util.LinkedHashMap<>(carried), "site", site,
        "by", by, "user_name", s.uiSG("user_name"),
        "act", act, "rbac_conn", branevik.rbac.RbacServer.connOf(s), "rbac_user", branevik.rbac.RbacServer.nameOf(s));
    // Actions are logged at level 0, reads at level 2.
    if (act)
      Log.log("SERVER", 0, "Server Admin: sent " + command
          + (command.equalsIgnoreCase("adminAction") ? " " + request.getProperty("action", "") : "") + " to " + name
          + " for " + s.uiSG("user_name") + " (" + s.uiSG("user_ip") + ").");
    else
      Log.log("SERVER", 2, "Server Admin: sent " + command + " to " + name + " for " + s.uiSG("user_name") + ".");
    // The timeout is 60000 ms for dumpStack and 25000 ms for every other command.
    try {
      // dumpStack gets a longer timeout than the other commands.
      Object o = Cluster.links.call(node, "node.read", args, act,
          command.equalsIgnoreCase("dumpStack") ? 60000L : 25000L);
      // A non-Map answer, including null, is reported as no answer rather than being cast.
      if (!(o instanceof Map))
        return xml(failure(name + " did not answer."));
      // The bundle goes to download so it is returned as a local file, not as text.
      if (command.equalsIgnoreCase("troubleshootDownload"))
        return download((Map) o, name);
      // A Map that lacks text still yields a failure message, and a missing type defaults to xml.
      return new String[] {Values.s((Map) o, "text", failure(name + " did not answer.")),
          Values.s((Map) o, "type", "xml")};
    } catch (CallException e) {
      String why = e.getMessage() == null ? "no answer" : e.getMessage();
      // A member without the node.read method reports it as unknown; this is turned into advice to
      // update that member.
      if (why.indexOf("unknown_method") >= 0 || why.indexOf("node.read is not known") >= 0)
        why = name + " runs a version without this; update it first";
      // The message from the call goes into failure, where it is stripped before being placed in
      // the XML.
      return xml(failure(name + " could not be asked: " + why + "."));
    }
  }

  // The bundle comes back Base64 encoded; it is written to a temp file here.
  static String[] download(Map o, String server) {
    // A non-empty error from serve, such as the size limit, is passed on as a JSON "invalid"
    // error, with no file written.
    String error = Values.s(o, "error");
    if (!error.equals(""))
      return new String[] {TroubleshootCommands.error("invalid", error), "json"};
    try {
      // The whole bundle is decoded in memory; serve only sends bundles up to DOWNLOAD_MAX.
      byte[] b = java.util.Base64.getDecoder().decode(Values.s(o, "data"));
      // deleteOnExit removes the temp file when the JVM exits if nothing has removed it before.
      File f = File.createTempFile("troubleshoot_", ".part");
      f.deleteOnExit();
      Files.write(f.toPath(), b);
      // The first element is the local path, and the type "file:" plus the download name, which
      // defaults to troubleshoot.zip.
      return new String[] {f.getPath(), "file:" + Values.s(o, "name", "troubleshoot.zip")};
    } catch (Exception e) {
      // Any exception, including malformed Base64 or a failed write, becomes a JSON "failed" error
      // naming the sending server.
      return new String[] {TroubleshootCommands.error("failed", "The file from " + server
          + " could not be kept here: " + e.getMessage()), "json"};
    }
  }

  // Troubleshoot actions that only read are not logged as actions.
  static boolean quiet(String command, java.util.Properties request) {
    // A missing action counts as "list", so a bare troubleshoot is quiet; action=run, for example,
    // is not, and is logged as an action.
    String action = request.getProperty("action", "list");
    return command.equalsIgnoreCase("troubleshoot")
        && (action.equals("list") || action.equals("status") || action.equals("get")
            || action.equals("find") || action.equals("groups")
            || action.equals("jobs") || action.equals("live") || action.equals("preview"));
  }

  // Whether the site string grants full server administration.
  static boolean fullAdmin(String site) {
    // Plain substring tests: a site holding CONNECT anywhere, or any of the three bracketed
    // rights, counts as full administration.
    return site.indexOf("CONNECT") >= 0 || site.indexOf("(SERVER_EDIT)") >= 0
        || site.indexOf("(SERVER_VIEW)") >= 0 || site.indexOf("(PREF_EDIT)") >= 0;
  }

  // The request parameters sent on, without this server's own session and scope
  // keys; scope_instance is sent as instance.
  static java.util.Properties carried(java.util.Properties request) {
    // Only entries whose key and value are both Strings are copied; anything else in the
    // Properties is dropped.
    java.util.Properties out = new java.util.Properties();
    Enumeration<?> e = request.keys();
    while (e.hasMoreElements()) {
      Object k = e.nextElement();
      Object v = request.get(k);
      if (k instanceof String && v instanceof String) {
        String key = (String) k;
        // Example: {path=/, c2f=x, scope_node=n2, scope_instance=i1, serverGroup_x=g} becomes
        // {path=/, instance=i1}.
        if (key.equals("c2f") || key.equals("instance") || key.equals("scope_node")
            || key.equals("scope_instance") || key.startsWith("serverGroup")
            || key.equals("admin_group_name") || key.equals("random") || key.equals("calling_user"))
          continue;
        out.put(key, v);
      }
    }
    // The instance key is always skipped in the loop, so scope_instance is the only source of
    // instance in what is sent.
    if (!request.getProperty("scope_instance", "").equals(""))
      out.put("instance", request.getProperty("scope_instance", ""));
    return out;
  }

  @SuppressWarnings("unchecked")
  public static Object serve(ClusterLinks.Link link, Map args) throws Exception {
    String command = Values.s(args, "command");
    java.util.Properties request = new java.util.Properties();
    Map params = Values.map(args, "params");
    Iterator it = params.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      if (e.getKey() == null || e.getValue() == null)
        continue;
      // Entries with a null key or value are skipped, and each other value is turned into a
      // String, since the request is a Properties.
      request.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
    }
    // The command is set after the params are copied, so a "command" param in them cannot replace
    // it.
    request.put("command", command);
    // Checked again here, on the side that runs the command.
    if (!allowed(command, request))
      throw new CallException("refused", command + " is not run for another server");
    String site = Values.s(args, "site");
    // The sender is looked up by the link's node; if this store does not know it, who carries no
    // member name.
    Member from = ClusterStore.own().byId(link.node);
    String who = Values.s(args, "by") + (from == null ? "" : " (" + from.name + ")");
    // Actions sent from another server are logged here as well.
    if (in(ACT, command) && !quiet(command, request))
      Log.log("SERVER", 0, "Server Admin of another server: " + command
          + (command.equalsIgnoreCase("adminAction") ? " " + request.getProperty("action", "") : "")
          + " for " + who + ".");
    // calling_user is removed from the params by the sender, so the value here always comes from
    // the sent user_name.
    request.put("calling_user", Values.s(args, "user_name"));
    // The bundle itself is sent back, Base64 encoded, up to DOWNLOAD_MAX.
    if (command.equalsIgnoreCase("troubleshootDownload")) {
      java.io.File f = TroubleshootCommands.downloadFile(request);
      // The size is checked before the file is read, so a bundle over DOWNLOAD_MAX is never loaded
      // into memory here.
      if (f.length() > DOWNLOAD_MAX)
        return Values.of("error", "This file is " + (f.length() / (1024L * 1024L))
            + " MB: download it in the Server Admin of " + Cluster.name() + " itself.");
      Log.log("SERVER", 0, "Troubleshoot: " + TroubleshootCommands.downloadName(request) + " downloaded for " + who + ".");
      return Values.of("name", TroubleshootCommands.downloadName(request), "data",
          java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
    }
    // Watch and gateway pages run as this server's account of the same administrator.
    branevik.rbac.Principal p = null;
    // The Principal is built from the RBAC connection and user name sent by the calling server, so
    // the command is decided for this server's account of that administrator.
    if (in(AS_ADMIN, command)) {
      String conn = Values.s(args, "rbac_conn");
      String user = Values.s(args, "rbac_user");
      p = branevik.rbac.Principal.forUser(conn, user, UserTools.ut.getUser(conn, user, true));
    }
    String text = run(command, request, site, who, p);
    // The type is guessed from the first character: text starting with { or [ is json, anything
    // else xml.
    return Values.of("text", text, "type",
        text.startsWith("{") || text.startsWith("[") ? "json" : "xml");
  }

  static String run(String command, java.util.Properties request, String site, String who, branevik.rbac.Principal p)
      throws Exception {
    // Stands in for the session user_info; only adminAction is given it, with a fixed local IP and
    // who as the user name.
    java.util.Properties user_info = new java.util.Properties();
    user_info.put("user_ip", "127.0.0.1");
    user_info.put("user_name", who);
    if (command.equalsIgnoreCase("getDashboardItems"))
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getDashboardItems(request, site),
          "result_value", "OK");
    if (command.equalsIgnoreCase("getDashboardHistory"))
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getDashboardHistory(request, site),
          "result_value", "OK");
    if (command.equalsIgnoreCase("getStatHistory"))
      return branevik.server.AdminControls.getStatHistory(request);
    if (command.equalsIgnoreCase("getDataFlowItems"))
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getDataFlowItems(request, site),
          "result_value", "OK");
    if (command.equalsIgnoreCase("getServerInfoItems")) {
      if (request.getProperty("json", "").equals("true"))
        return branevik.handlers.Common.addElementsJSON(new StringBuffer(),
            branevik.server.AdminControls.getServerInfoItems(request, site)).toString();
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getServerInfoItems(request, site),
          "result_value", "OK");
    }
    if (command.equalsIgnoreCase("getServerItem")) {
      Object o2 = branevik.server.AdminControls.getServerItem("", request, site, new java.util.Properties());
      if (request.getProperty("json", "").equals("true"))
        return branevik.handlers.Common.addElementsJSON(new StringBuffer(), o2).toString();
      return branevik.server.AdminControls.buildXML(o2, "result_value", "OK");
    }
    // getJobsSummaryDashboard returns an empty list unless job_summary_on_dashboard is set on this
    // server.
    if (command.equalsIgnoreCase("getJobsSummary") || command.equalsIgnoreCase("getJobsSummaryDashboard")) {
      Vector v = new Vector();
      if (command.equalsIgnoreCase("getJobsSummary"))
        v = branevik.server.AdminControls.getJobsSummary(request, site);
      else if (ServerStatus.thisObj.BG("job_summary_on_dashboard"))
        v = branevik.server.AdminControls.getJobsSummary(request, site);
      // Keeps only jobs whose settings name the requested schedule; jobs without settings are
      // dropped.
      if (!request.getProperty("scheduleName", "").equals("")) {
        Vector vv = new Vector();
        for (int x = 0; x < v.size(); x++) {
          java.util.Properties settings = (java.util.Properties) ((java.util.Properties) v.get(x)).get("settings");
          if (settings != null && settings.getProperty("scheduleName", "").equals(request.getProperty("scheduleName", "")))
            vv.add(v.get(x));
        }
        v = vv;
      }
      return branevik.server.AdminControls.buildXML(v, "running_tasks", "OK");
    }
    if (command.equalsIgnoreCase("getLog"))
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getLog(request, site), "log_data", "OK");
    if (command.equalsIgnoreCase("getLogSnippet"))
      return branevik.server.AdminControls.buildXML(branevik.server.AdminControls.getLogSnippet(request, site), "log_data", "OK");
    // These results are turned into text with "" +, so a null result is sent on as the text
    // "null".
    if (command.equalsIgnoreCase("updateStatus"))
      return "" + branevik.server.AdminControls.updateStatus(request, site);
    if (command.equalsIgnoreCase("javaRuntimeStatus"))
      return "" + branevik.server.AdminControls.javaRuntimeStatus(request, site);
    if (command.equalsIgnoreCase("getRestartShutdownIdleStatus"))
      return "" + branevik.server.AdminControls.getRestartShutdownIdleStatus(request, site);
    if (command.equalsIgnoreCase("clusterRollingUpdateStatus"))
      return "" + branevik.server.AdminControls.clusterRollingUpdateStatus(request, site);
    if (command.equalsIgnoreCase("licenseStatus"))
      return LicenseCommands.run(command, request, site);
    if (command.equalsIgnoreCase("scanStatus"))
      return ScanCommands.run(command, request, site, who);
    if (command.equalsIgnoreCase("troubleshoot"))
      return TroubleshootCommands.run(command, request, site, who);
    // Without a Principal, or without gateway.app.view for it, the answer is an access_denied
    // error naming this server.
    if (command.equalsIgnoreCase("gatewayStats")) {
      if (p != null && branevik.rbac.Authz.can(p, "gateway.app.view", null).allowed) {
        com.branevik.utils.json.JSONObject o2 = new com.branevik.utils.json.JSONObject();
        o2.put("ok", Boolean.TRUE);
        o2.put("card", branevik.gateway.GatewayStats.card());
        o2.put("licensed", branevik.gateway.Gateway.licensed());
        return o2.toJSONString();
      }
      return branevik.gateway.GatewayCommands.error("access_denied",
          "Access denied on " + branevik.cluster.Cluster.name() + ".");
    }
    // The case-insensitive prefix catches every watch command; the sending side never forwards one
    // that is not in READ.
    if (command.toLowerCase().startsWith("watch")) {
      // Watch commands need an administrator to run as.
      if (p == null)
        return "{\"ok\":false,\"error\":\"No administrator to decide for.\"}";
      String text = branevik.watch.WatchCommands.handle(command, request, null, p);
      // Status of another server can't be acknowledged or configured from there.
      if (command.equalsIgnoreCase("watchStatus")) {
        // Only a JSON object gets the three flags; any other parse result leaves the text as
        // WatchCommands returned it.
        Object o2 = com.branevik.utils.json.JSONValue.parse(text);
        if (o2 instanceof java.util.Map) {
          ((java.util.Map) o2).put("may_ack", Boolean.FALSE);
          ((java.util.Map) o2).put("may_configure", Boolean.FALSE);
          ((java.util.Map) o2).put("elsewhere", branevik.cluster.Cluster.name());
          return com.branevik.utils.json.JSONValue.toJSONString(o2);
        }
      }
      return text;
    }
    if (command.equalsIgnoreCase("stopLogins"))
      return "" + branevik.server.AdminControls.stopLogins(request, site);
    if (command.equalsIgnoreCase("startLogins"))
      return "" + branevik.server.AdminControls.startLogins(request, site);
    if (command.equalsIgnoreCase("dumpStack"))
      return "" + branevik.server.AdminControls.dumpStack(request, site);
    if (command.equalsIgnoreCase("adminAction")) {
      Object result = branevik.server.AdminControls.adminAction(request, site, user_info);
      // An empty String result is reported as Access Denied in the same form route uses.
      if (result instanceof String && result.toString().equals(""))
        return "<commandResult><response>FAILURE:Access Denied.</response></commandResult>";
      return branevik.server.AdminControls.buildXML(result, "result_item", "OK");
    }
    // Any command not matched above is refused with the same error code serve uses for commands
    // that are not allowed.
    throw new CallException("refused", command + " is not run for another server");
  }
}
