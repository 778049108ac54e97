package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.ShareNotify;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 Share links as documented objects.
 
 A share link is a temp account: a folder under accounts, an INFO.XML
 with the settings and a VFS.XML with the paths and privileges.
 
 The operations themselves are the existing AdminControls calls.
 Updating settings rewrites the whole set through addTempAccount, under
 the lock of the share.
 */
public class ApiShares {
    // The formats of a share's end (EX) and creation time in its INFO.
    static final DateTimeFormatter EX = DateTimeFormatter.ofPattern("MMddyyyyHHmm", Locale.US);
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.US);

    /** A share id from the request. Anything not shaped like one is
		plainly not a share, so the call answers 404. */
    static String id(ApiRequest rq) throws ApiError {
        String id = rq.str("id", "");
        if (!id.matches("[0-9A-Za-z_\\-]{1,128}"))
            throw ApiError.notFound("There is no share " + ApiJson.clean(id) + ".");
        return id;
    }

    /** Every share this server keeps, as getTempAccounts answers them. */
    static Vector all(ApiRequest rq) throws Exception {
        Properties lr = new Properties();
        lr.put("instance", "");
        ApiAuth.Call call = ApiAuth.open(rq, lr, "getTempAccounts");
        try {
            String xml = AdminControls.getTempAccounts(lr, call.site);
            if (xml == null) throw new Exception("getTempAccounts answered nothing");
            Object parsed = Common.readXMLObject(new ByteArrayInputStream(xml.getBytes("UTF8")));
            return parsed instanceof Vector ? (Vector) parsed : new Vector();
        } finally {
            call.close();
        }
    }

    /** The row for one share id from the list, or null. */
    static Properties find(Vector all, String id) {
        for (int x = 0; x < all.size(); x++) {
            Properties p = ApiOps.props(all.elementAt(x));
            if (p.getProperty("tempaccount_user", "").equals(id)) return p;
        }
        return null;
    }

    /** The row for one share id, or the 404 for it. */
    static Properties found(ApiRequest rq, String id) throws Exception {
        Properties p = find(all(rq), id);
        if (p == null) throw ApiError.notFound("There is no share " + id + ".");
        return p;
    }

    /** A value with the share's password masked out of it. */
    static String clean(String s, String pass) {
        if (s == null) return "";
        if (pass != null && pass.length() > 0) s = s.replace(pass, "********");
        return s;
    }

    /** A time in the given format as an ISO instant, or null when it
		does not read. */
    static Object time(String text, DateTimeFormatter f) {
        try {
            return LocalDateTime.parse(text, f).atZone(ZoneId.systemDefault()).toInstant().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The comma, semicolon or line separated list of the INFO file, as its entries. */
    static JSONArray list(String text, String pass) {
        JSONArray l = new JSONArray();
        String[] parts = text == null ? new String[0] : text.split("[\\r\\n,;]+");
        for (int x = 0; x < parts.length; x++) {
            if (!parts[x].trim().equals("")) l.add(clean(parts[x].trim(), pass));
        }
        return l;
    }

    /** A share's email notifications: whether it mails on downloads and
		on uploads, and to whom. */
    static JSONObject notifyOf(Properties p, String pass) {
        JSONObject n = new JSONObject();
        n.put("downloads", p.getProperty("share_notify_downloads", "").equals("true"));
        n.put("uploads", p.getProperty("share_notify_uploads", "").equals("true"));
        n.put("to", list(p.getProperty("share_notify_to", ""), pass));
        return n;
    }

    /** The {"notify": {...}} a write sends, as the INFO.XML keys, or null
		when the request names none. */
    static Properties notifyRequest(ApiRequest rq, Properties user) throws ApiError {
        Object o = rq.body == null ? null : rq.body.get("notify");
        if (o == null) return null;
        if (!(o instanceof Map))
            throw ApiTools.invalid("notify", "type", "An object, such as {\"downloads\": true, \"uploads\": false, \"to\": [\"alex@example.com\"]}.");
        Map m = (Map) o;
        Iterator keys = m.keySet().iterator();
        while (keys.hasNext()) {
            String k = String.valueOf(keys.next());
            if (!k.equals("downloads") && !k.equals("uploads") && !k.equals("to"))
                throw ApiTools.invalid("notify." + k, "unknown", "notify takes downloads, uploads and to.");
        }
        boolean[] flags = new boolean[2];
        String[] names = {"downloads", "uploads"};
        for (int x = 0; x < names.length; x++) {
            Object b = m.get(names[x]);
            if (b != null && !(b instanceof Boolean)) throw ApiTools.invalid("notify." + names[x], "type", "true or false.");
            flags[x] = b != null && (Boolean) b;
        }
        String to = "";
        Object t = m.get("to");
        if (t != null) {
            if (!(t instanceof List)) throw ApiTools.invalid("notify.to", "type", "A list of addresses, such as [\"alex@example.com\"].");
            StringBuffer sb = new StringBuffer();
            for (int x = 0; x < ((List) t).size(); x++)
                sb.append(sb.length() > 0 ? "," : "").append(String.valueOf(((List) t).get(x)).trim());
            to = sb.toString();
        }
        String checked = ShareNotify.addresses(to);
        if (checked == null)
            throw ApiTools.invalid("notify.to", "format", "Plain email addresses, at most 10, such as alex@example.com: no name part.");
        boolean on = flags[0] || flags[1];
        if (user != null && on) {
            Vector wc = (Vector) user.get("web_customizations");
            if (!ShareNotify.offered(wc))
                throw ApiTools.invalid("notify", "not_offered", "This account does not have share notifications: its customization shareWindowNotifyVisible is off.");
            if ((checked.equals("") || ShareNotify.ownEmailOnly(wc)) && ShareNotify.ownAddress(user).equals(""))
                throw ApiTools.invalid("notify.to", "required", "The account has no email address of its own: name the addresses.");
        }
        if (user == null && on && checked.equals(""))
            throw ApiTools.invalid("notify.to", "required", "Name the addresses: an administrator's change has no own address to fall back on.");
        Properties p = new Properties();
        p.put("share_notify_downloads", String.valueOf(flags[0]));
        p.put("share_notify_uploads", String.valueOf(flags[1]));
        p.put("share_notify_to", checked);
        return p;
    }

    /** A share as documented. paths, usernames, limits and the email
		template, the privileges it grants, the link it is taken at,
		never the secret itself, only whether one is set. */
    static JSONObject share(Properties p) {
        Properties info = ApiOps.props(p.get("info"));
        String pass = p.getProperty("tempaccount_pass", info.getProperty("P", ""));
        JSONObject o = new JSONObject();
        o.put("id", p.getProperty("tempaccount_user", ""));
        o.put("owner", clean(info.getProperty("M", info.getProperty("master", "")), pass));
        o.put("connection_group", info.getProperty("shareGroup", info.getProperty("serverGroup", "")));
        o.put("type", info.getProperty("publishType", ""));
        o.put("paths", list(info.getProperty("paths", ""), pass));
        o.put("created", time(info.getProperty("created", ""), CREATED));
        o.put("expires", time(info.getProperty("EX", ""), EX));
        String logins = info.getProperty("logins", "").trim();
        o.put("max_logins", ApiMapper.wholeNumber(logins));
        o.put("allow_uploads", info.getProperty("allowUploads", "false").equals("true"));
        o.put("attach", info.getProperty("attach", "false").equals("true"));
        o.put("direct_link", info.getProperty("direct_link", "false").equals("true"));
        o.put("shared_with_users", info.getProperty("shareUsername", "false").equals("true"));
        o.put("usernames", list(info.getProperty("shareUsernames", ""), pass));
        o.put("usernames_privs", ApiMapper.privs(info.getProperty("shareUsernamePermissions", "")));
        JSONObject mail = new JSONObject();
        String[] parts = {"to", "emailTo", "cc", "emailCc", "bcc", "emailBcc", "from", "emailFrom", "subject", "emailSubject"};
        for (int x = 0; x < parts.length; x += 2) mail.put(parts[x], clean(info.getProperty(parts[x + 1], ""), pass));
        o.put("email", mail);
        o.put("link", info.getProperty("web_link", "").equals("") ? null : clean(info.getProperty("web_link"), pass));
        JSONObject secret = new JSONObject();
        secret.put("set", !pass.equals(""));
        o.put("password", secret);
        o.put("notify", notifyOf(info, pass));
        JSONArray privileges = new JSONArray();
        Properties perms = ApiOps.props(p.get("permissions"));
        TreeMap sorted = new TreeMap();
        Enumeration e = perms.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            sorted.put(k, perms.getProperty(k, ""));
        }
        Iterator i = sorted.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next().toString();
            JSONObject one = new JSONObject();
            one.put("path", clean(k, pass));
            one.put("privs", ApiMapper.privs(sorted.get(k).toString()));
            privileges.add(one);
        }
        o.put("privileges", privileges);
        return o;
    }

    /** The request naming one share for the AdminControls calls: user, pass and folder. */
    static Properties request(Properties share) {
        Properties lr = new Properties();
        lr.put("instance", "");
        lr.put("tempaccount_user", share.getProperty("tempaccount_user", ""));
        lr.put("tempaccount_pass", share.getProperty("tempaccount_pass", ""));
        lr.put("tempaccount_folder", share.getProperty("tempaccount_folder", ""));
        return lr;
    }

    /** The file answer of a share as a Properties, row vectors kept. */
    static Properties files(ApiRequest rq, Properties share) throws Exception {
        Properties lr = request(share);
        ApiAuth.Call call = ApiAuth.open(rq, lr, "getTempAccountFiles");
        try {
            String xml = AdminControls.getTempAccountFiles(lr, call.site);
            if (xml.indexOf("<temp_accounts_files") < 0)
                throw new Exception("getTempAccountFiles: " + ApiJson.clean(xml));
            return ApiOps.props(Common.readXMLObject(new ByteArrayInputStream(xml.getBytes("UTF8"))));
        } finally {
            call.close();
        }
    }

    /** The response answer of the share writes, as their XML. */
    static String done(String xml) {
        return xml != null && xml.indexOf("Success.") >= 0 ? "OK" : ApiControl.tag(xml == null ? "" : xml, "response");
    }

    static void register() {
        // All shares, optionally of one owner, ordered by id.
        ApiOps.register("shares.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Vector all = all(rq);
                String owner = rq.str("owner", "");
                TreeMap sorted = new TreeMap();
                for (int x = 0; x < all.size(); x++) {
                    JSONObject o = share(ApiOps.props(all.elementAt(x)));
                    if (owner.equals("") || owner.equalsIgnoreCase(String.valueOf(o.get("owner"))))
                        sorted.put(String.valueOf(o.get("id")).toLowerCase() + "\u0000" + x, o);
                }
                JSONArray items = new JSONArray();
                items.addAll(sorted.values());
                return ApiOps.pageOfObjects(rq, items);
            }
        });
        // The items of one share.
        ApiOps.register("shares.files.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties share = found(rq, id(rq));
                Properties f = files(rq, share);
                Vector names = ApiOps.vector(f.get("fileNames"));
                Vector urls = ApiOps.vector(f.get("realUrls"));
                String pass = share.getProperty("tempaccount_pass", "");
                JSONArray items = new JSONArray();
                for (int x = 0; x < names.size(); x++) {
                    JSONObject o = new JSONObject();
                    o.put("name", clean(names.elementAt(x).toString(), pass));
                    // The real url of each item, masked.
                    o.put("url", x < urls.size() ? clean(Secrets.maskUrl(urls.elementAt(x).toString()), pass) : "");
                    items.add(o);
                }
                JSONObject out = ApiOps.pageOfObjects(rq, items);
                out.put("share", share.getProperty("tempaccount_user", ""));
                return out;
            }
        });
        // The settings that can be changed: the end of the share and its
        // notifications. The write rewrites the whole share through
        // addTempAccount.
        ApiOps.register("shares.update", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                final String id = id(rq);
                Object v = rq.body == null ? null : rq.body.get("expires");
                Properties notify = notifyRequest(rq, null);
                if (v == null && notify == null)
                    throw ApiError.validation("Send what changes.", new JSONArray() {{
                        add(ApiWrites.fieldError("expires", "required", "The time the share ends, such as 2026-12-31T23:00:00Z, or notify."));
                    }});
                Date when = null;
                if (v != null) {
                    try {
                        when = Date.from(Instant.parse((String) v));
                    } catch (Exception e) {
                        throw ApiError.validation("The settings have fields that cannot be used.", new JSONArray() {{
                            add(ApiWrites.fieldError("expires", "type", "Must be a time such as 2026-12-31T23:00:00Z."));
                        }});
                    }
                }
                synchronized (ApiWrites.lock("share:" + id)) {
                    Properties share = found(rq, id);
                    String folder = ServerStatus.SG("temp_accounts_path") + "accounts/" + share.getProperty("tempaccount_folder", "") + "/";
                    Object info = Common.readXMLObject_U(folder + "INFO.XML");
                    Object perms = new File(folder + "VFS.XML").exists() ? Common.readXMLObject_U(folder + "VFS.XML") : new Properties();
                    if (!(info instanceof Properties)) throw new Exception("the share " + id + " has no INFO.XML that can be read");
                    JSONObject before = share(share);
                    JSONArray changes = new JSONArray();
                    if (when != null) {
                        String expire = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US).format(when);
                        JSONObject c = new JSONObject();
                        c.put("field", "expires");
                        c.put("old", before.get("expires"));
                        c.put("new", LocalDateTime.ofInstant(when.toInstant(), ZoneId.systemDefault()).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toString());
                        changes.add(c);
                        ((Properties) info).put("expire", expire);
                    }
                    if (notify != null) {
                        ((Properties) info).putAll(notify);
                        JSONObject c = new JSONObject();
                        c.put("field", "notify");
                        c.put("old", before.get("notify"));
                        // Notifications switched off show as an empty set.
                        c.put("new", notifyOf(notify.getProperty("share_notify_downloads").equals("true") || notify.getProperty("share_notify_uploads").equals("true") ? notify : new Properties(), ""));
                        changes.add(c);
                    }
                    if (when == null) {
                        // Without a new end, the current one is kept, read from
                        // the ex= token of the share's folder name.
                        String ex = "";
                        String[] tokens = share.getProperty("tempaccount_folder", "").split(",,");
                        for (int x = 0; x < tokens.length; x++) {
                            if (tokens[x].startsWith("ex=")) ex = tokens[x].substring(3);
                        }
                        try {
                            ((Properties) info).put("expire", new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US).format(new SimpleDateFormat("MMddyyyyHHmm", Locale.US).parse(ex)));
                        } catch (Exception e) {
                            throw new Exception("the share " + id + " has no end that can be read (" + ex + ")");
                        }
                    }
                    Properties lr = request(share);
                    lr.put("permissions", ApiWrites.xml(perms, "VFS"));
                    lr.put("info", ApiWrites.xml(info, "INFO"));
                    ApiAuth.Call call = ApiAuth.open(rq, lr, "addTempAccount");
                    try {
                        if (rq.bool("dry_run")) {
                            JSONObject dry = ApiUsers.dry(changes);
                            dry.put("id", id);
                            return dry;
                        }
                        ApiWrites.record(rq, "addTempAccount", lr, "expires of share " + id);
                        ApiWrites.done(done(AdminControls.addTempAccount(lr, call.site)), "addTempAccount");
                    } finally {
                        call.close();
                    }
                    JSONObject out = share(found(rq, id));
                    out.put("changes", changes);
                    return out;
                }
            }
        });
        ApiOps.register("shares.delete", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                final String id = id(rq);
                synchronized (ApiWrites.lock("share:" + id)) {
                    Properties share = found(rq, id);
                    Properties lr = request(share);
                    ApiAuth.Call call = ApiAuth.open(rq, lr, "removeTempAccount");
                    try {
                        if (rq.bool("dry_run")) {
                            JSONObject o = new JSONObject();
                            o.put("dry_run", Boolean.TRUE);
                            o.put("would_delete", id);
                            return o;
                        }
                        ApiWrites.record(rq, "removeTempAccount", lr, "share " + id);
                        ApiWrites.done(done(AdminControls.removeTempAccount(lr, call.site)), "removeTempAccount");
                    } finally {
                        call.close();
                    }
                }
                rq.status = 204;
                return null;
            }
        });
        ApiOps.register("shares.files.remove", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                final String id = id(rq);
                final String name = ApiOps.name(rq.str("name"), "item name");
                synchronized (ApiWrites.lock("share:" + id)) {
                    Properties share = found(rq, id);
                    if (!ApiOps.vector(files(rq, share).get("fileNames")).contains(name))
                        throw ApiError.notFound("The share " + id + " has no item " + ApiJson.clean(name) + ".");
                    Properties lr = request(share);
                    lr.put("tempaccount_file", name);
                    ApiAuth.Call call = ApiAuth.open(rq, lr, "removeTempAccountFile");
                    try {
                        if (rq.bool("dry_run")) {
                            JSONObject dry = new JSONObject();
                            dry.put("dry_run", Boolean.TRUE);
                            dry.put("would_remove", name);
                            return dry;
                        }
                        ApiWrites.record(rq, "removeTempAccountFile", lr, "item " + name + " of share " + id);
                        ApiWrites.done(done(AdminControls.removeTempAccountFile(lr, call.site)), "removeTempAccountFile");
                    } finally {
                        call.close();
                    }
                }
                rq.status = 204;
                return null;
            }
        });
    }
}
