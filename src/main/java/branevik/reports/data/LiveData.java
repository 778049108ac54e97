package branevik.reports.data;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.query.Filter;
import com.branevik.utils.activity.query.LiveDataset;
import com.branevik.utils.activity.query.LiveRow;
import com.branevik.utils.activity.query.Query;

import branevik.handlers.Common;
import branevik.handlers.ExpireDate;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** The datasets read live from the server's own settings: users, their access, shares, keys and folders on disk, with the
 * app access log and the settings audit. */
public class LiveData {

  public static List<LiveDataset> all() {
    return Arrays.asList(new Users(), new Access(), new Shares(), new Keys(), new Folders(), new AppAccessData(), new SettingsAudit());
  }

  /** A string column. */
  public static Col s(String name) { return Col.adhoc(name, 'S', ""); }
  /** A free text column. */
  public static Col t(String name) { return Col.adhoc(name, 'T', ""); }
  /** A number column. */
  public static Col l(String name) { return Col.adhoc(name, 'L', ""); }
  /** A string column compared without case. */
  public static Col c(String name) { return Col.adhoc(name, 'S', "c"); }

  /** The user connection groups: the folders of the users folder. */
  public static List<String> groups() {
    List<String> l = new ArrayList<String>();
    File[] list = new File(UserTools.usersFolder()).listFiles();
    for (int x = 0; list != null && x < list.length; x++)
      if (list[x].isDirectory() && !list[x].getName().startsWith(".")) l.add(list[x].getName());
    java.util.Collections.sort(l);
    return l;
  }

  /** A date setting as unix ms, 0 when it is unset or does not read as a date. */
  static long time(String v) {
    if (v == null || v.trim().isEmpty() || ExpireDate.never(v)) return 0;
    try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { }
    Date d = ExpireDate.read(v);
    return d == null ? 0 : d.getTime();
  }

  /** Each user of each group with his settings as he ends up with them; false from the visitor stops. */
  interface UserVisitor { boolean user(String group, String name, Properties u) throws IOException; }

  static void users(LiveDataset.Context ctx, UserVisitor v) throws IOException {
    List<String> groups = groups();
    for (int g = 0; g < groups.size(); g++) {
      Vector names = new Vector();
      UserTools.refreshUserList(groups.get(g), names);
      for (int x = 0; x < names.size(); x++) {
        if (ctx.cancelled()) return;
        Properties u = UserTools.ut.getUser(groups.get(g), names.elementAt(x).toString(), true);
        if (u != null && !v.user(groups.get(g), names.elementAt(x).toString(), u)) return;
      }
      ctx.progress(g + 1, groups.size());
    }
  }

  public static class Users implements LiveDataset {
    public String name() { return "users"; }
    public List<Col> columns() {
      return Arrays.asList(c("user"), c("conn_group"), l("enabled"), l("expires"), l("last_login"), l("created"), l("password_changed"), s("mfa"),
          l("key_count"), t("groups"), t("roles"), t("home"), l("quota_bytes"), l("used_bytes"));
    }
    public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
      LiveRow r = new LiveRow();
      users(ctx, (group, name, u) -> {
        r.clear();
        r.put("user", name).put("conn_group", group).put("enabled", u.getProperty("max_logins", "0").equals("-1") ? 0L : 1L);
        r.put("expires", time(u.getProperty("account_expire", ""))).put("last_login", time(u.getProperty("last_login_date_time", "")));
        r.put("created", time(u.getProperty("created_time", ""))).put("password_changed", time(u.getProperty("password_changed", "")));
        r.put("mfa", u.getProperty("twofactor_secret", "").trim().isEmpty() ? "none" : "totp");
        String keys = u.getProperty("ssh_public_keys", "").trim();
        r.put("key_count", keys.isEmpty() ? 0L : (long) keys.split("[\r\n;]+").length);
        StringBuilder member = new StringBuilder();
        Properties groups = UserTools.getGroups(group);
        for (Enumeration e = groups.keys(); e.hasMoreElements();) {
          String k = e.nextElement().toString();
          if (groups.get(k) instanceof Vector && indexOfIgnoreCase((Vector) groups.get(k), name)) member.append(member.length() > 0 ? "," : "").append(k);
        }
        r.put("groups", member.toString()).put("roles", u.getProperty("rbac_roles", "")).put("home", home(group, name));
        String quota = u.getProperty("quota_bytes", u.getProperty("max_upload_amount", "")).trim();
        try { r.put("quota_bytes", Long.parseLong(quota)); } catch (NumberFormatException e) { }
        return out.row(r);
      });
    }
  }

  static boolean indexOfIgnoreCase(Vector v, String s) {
    for (int x = 0; x < v.size(); x++) if (v.elementAt(x).toString().equalsIgnoreCase(s)) return true;
    return false;
  }

  /** The url of the user's first own VFS item. */
  static String home(String group, String name) {
    Vector urls = UserTools.vfsTopUrls(group, name);
    return urls.isEmpty() ? "" : urls.elementAt(0).toString();
  }

  /** What each user may do in each folder of his own VFS permissions. */
  public static class Access implements LiveDataset {
    public String name() { return "access"; }
    public List<Col> columns() { return Arrays.asList(c("user"), c("conn_group"), t("dir"), s("privs"), s("source")); }
    public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
      LiveRow r = new LiveRow();
      users(ctx, (group, name, u) -> {
        Properties virtual = UserTools.ut.getVirtualVFS(group, name);
        Object o = virtual == null ? null : virtual.get("vfs_permissions_object");
        Properties perms = o instanceof Vector && !((Vector) o).isEmpty() && ((Vector) o).elementAt(0) instanceof Properties ? (Properties) ((Vector) o).elementAt(0) : new Properties();
        for (Enumeration e = perms.keys(); e.hasMoreElements();) {
          String dir = e.nextElement().toString();
          r.clear();
          r.put("user", name).put("conn_group", group).put("dir", dir).put("privs", perms.getProperty(dir, "")).put("source", "user");
          if (!out.row(r)) return false;
        }
        return true;
      });
    }
  }

  /** Share links: the temp accounts with their INFO.XML. */
  public static class Shares implements LiveDataset {
    public String name() { return "shares"; }
    public List<Col> columns() {
      return Arrays.asList(s("share_id"), c("user"), c("conn_group"), t("dir"), t("name"), l("expires"), l("has_password"), t("recipients"), l("created"));
    }
    public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
      File[] list = new File(ServerStatus.SG("temp_accounts_path") + "accounts/").listFiles();
      LiveRow r = new LiveRow();
      for (int x = 0; list != null && x < list.length; x++) {
        if (ctx.cancelled()) return;
        Object o = Common.readXMLObject(new File(list[x], "INFO.XML").getPath());
        if (!(o instanceof Properties)) continue;
        Properties info = (Properties) o;
        String paths = info.getProperty("paths", "").split("\r?\n")[0].trim();
        String dir = paths.endsWith("/") || paths.lastIndexOf('/') < 0 ? paths : paths.substring(0, paths.lastIndexOf('/') + 1);
        r.clear();
        r.put("share_id", info.getProperty("U", list[x].getName())).put("user", info.getProperty("M", info.getProperty("master", "")));
        r.put("conn_group", info.getProperty("shareGroup", info.getProperty("serverGroup", ""))).put("dir", dir).put("name", paths.substring(dir.length()));
        r.put("expires", date(info.getProperty("EX", ""), "MMddyyyyHHmm")).put("has_password", info.getProperty("P", "").isEmpty() ? 0L : 1L);
        r.put("recipients", info.getProperty("emailTo", "")).put("created", date(info.getProperty("created", ""), "MM/dd/yyyy HH:mm"));
        if (!out.row(r)) return;
        ctx.progress(x + 1, list.length);
      }
    }
  }

  static long date(String v, String fmt) {
    try { return v.trim().isEmpty() ? 0 : new SimpleDateFormat(fmt).parse(v.trim()).getTime(); } catch (Exception e) { return 0; }
  }

  /** Certificates of the server's keystore and of each port's own. */
  public static class Keys implements LiveDataset {
    public String name() { return "keys"; }
    public List<Col> columns() { return Arrays.asList(t("owner"), t("keystore"), s("alias"), t("subject"), t("issuer"), l("not_before"), l("not_after")); }
    public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
      List<String[]> stores = new ArrayList<String[]>();
      stores.add(new String[] { ServerStatus.SG("cert_path"), ServerStatus.SG("globalKeystorePass"), "server" });
      Object o = ServerStatus.server_settings.get("server_list");
      if (o instanceof Vector) for (Object x : (Vector) o)
        if (x instanceof Properties && !((Properties) x).getProperty("customKeystore", "").isEmpty())
          stores.add(new String[] { ((Properties) x).getProperty("customKeystore"), ((Properties) x).getProperty("customKeystorePass", ""), ((Properties) x).getProperty("port", "") });
      LiveRow r = new LiveRow();
      for (String[] s : stores) {
        if (ctx.cancelled() || s[0] == null || !new File(s[0]).isFile()) continue;
        KeyStore ks;
        try (InputStream in = new FileInputStream(s[0])) {
          ks = KeyStore.getInstance(s[0].toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
          String pass = ServerStatus.thisObj == null ? s[1] : ServerStatus.thisObj.common_code.decode_pass(s[1]);
          ks.load(in, pass.toCharArray());
        } catch (Exception e) { continue; }
        try {
          for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Certificate c = ks.getCertificate(alias);
            if (!(c instanceof X509Certificate)) continue;
            X509Certificate x = (X509Certificate) c;
            r.clear();
            r.put("owner", alias + " (" + s[2] + ")").put("keystore", s[0]).put("alias", alias).put("subject", x.getSubjectX500Principal().getName());
            r.put("issuer", x.getIssuerX500Principal().getName()).put("not_before", x.getNotBefore().getTime()).put("not_after", x.getNotAfter().getTime());
            if (!out.row(r)) return;
          }
        } catch (java.security.KeyStoreException e) { }
      }
    }
  }

  /** Folders on disk under the query's "dir under" paths, down to its "depth le" (2 when it names none), with the size of
   * what lies beneath each. */
  public static class Folders implements LiveDataset {
    public String name() { return "folders"; }
    public List<Col> columns() { return Arrays.asList(t("dir"), t("name"), s("item_type"), l("depth"), l("bytes"), l("files"), l("dirs")); }
    public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
      List<String> roots = new ArrayList<String>();
      int depth = 2;
      for (Filter f : q.filters) {
        if (f.col.equals("dir") && f.op.equals("under")) roots.addAll(f.values);
        if (f.col.equals("depth") && (f.op.equals("le") || f.op.equals("lt")) && !f.values.isEmpty())
          try { depth = Integer.parseInt(f.values.get(0).trim()) - (f.op.equals("lt") ? 1 : 0); } catch (NumberFormatException e) { }
      }
      for (String root : roots) {
        File f = new File(root);
        if (f.isDirectory() && !walk(f, 0, depth, ctx, out, new LiveRow())[3].equals(Boolean.TRUE)) return;
      }
    }

    /** {bytes, files, dirs, stopped} of what lies under the folder; rows for it and its folders down to max. */
    Object[] walk(File dir, int level, int max, Context ctx, RowConsumer out, LiveRow r) throws IOException {
      long bytes = 0, files = 0, dirs = 0;
      File[] list = dir.listFiles();
      List<Object[]> below = new ArrayList<Object[]>();
      for (int x = 0; list != null && x < list.length; x++) {
        if (ctx.cancelled()) return new Object[] { 0L, 0L, 0L, Boolean.FALSE };
        if (list[x].isDirectory() && !java.nio.file.Files.isSymbolicLink(list[x].toPath())) {
          Object[] s = walk(list[x], level + 1, max, ctx, out, r);
          if (s[3] == Boolean.FALSE) return s;
          bytes += (Long) s[0]; files += (Long) s[1]; dirs += (Long) s[2] + 1;
        } else { bytes += list[x].length(); files++; }
      }
      if (level <= max) {
        String parent = dir.getParent() == null ? "" : dir.getParentFile().getPath().replace('\\', '/');
        r.clear();
        r.put("dir", parent.endsWith("/") ? parent : parent + "/").put("name", dir.getName()).put("item_type", "DIR").put("depth", (long) level);
        r.put("bytes", bytes).put("files", files).put("dirs", dirs);
        if (!out.row(r)) return new Object[] { bytes, files, dirs, Boolean.FALSE };
      }
      return new Object[] { bytes, files, dirs, Boolean.TRUE };
    }
  }
}
