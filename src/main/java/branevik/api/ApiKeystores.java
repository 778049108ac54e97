package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.ServerStatus;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

/** The key stores registered through the API (api_keystores): a name for a
 *  key store file with its passwords, kept encoded, which tests and other
 *  operations name instead of sending the path and passwords each time. */
public class ApiKeystores {

    static final String PREF = "api_keystores";
    static final String NAME = "[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}";
    static final SecureRandom random = new SecureRandom();

    /** One registered key store; row holds its passwords decoded. */
    public static class Store {
        public String name = "";
        public String path = "";
        public Properties row = new Properties();
    }

    static void register() {
        ApiOps.register("keystores.stores.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Vector v = stored();
                JSONArray items = new JSONArray();
                for (int x = 0; x < v.size(); x++) items.add(json((Properties) v.elementAt(x)));
                return ApiOps.pageOfObjects(rq, items);
            }
        });
        ApiOps.register("keystores.stores.save", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = rq.str("store", "");
                if (!name.matches(NAME)) throw invalid("store", "format", "1 to 64 letters, digits, _ and -.");
                Properties before = row(name);
                String path = rq.str("path", before == null ? "" : before.getProperty("path", "")).trim();
                if (path.equals("")) throw invalid("path", "required", "The key store file on the server.");
                // a file on the server is named by the root login only
                if (!ApiOps.root(rq)) throw ApiError.forbidden("A key store file on the server is registered by an administrator's own login only.");
                if (!new File(path).isFile()) throw invalid("path", "missing", "There is no file " + ApiJson.clean(path) + ".");
                if (rq.bool("dry_run")) {
                    JSONObject o = new JSONObject();
                    o.put("dry_run", Boolean.TRUE);
                    o.put("would", (before == null ? "register" : "change") + " the key store " + name);
                    return o;
                }
                synchronized (ApiWrites.lock(PREF)) {
                    Vector v = (Vector) stored().clone();
                    before = row(name);
                    Properties p = before == null ? new Properties() : before;
                    p.put("name", name);
                    p.put("path", path);
                    if (rq.has("password")) p.put("password", ServerStatus.thisObj.common_code.encode_pass(rq.str("password"), "DES"));
                    if (rq.has("key_password")) p.put("key_password", ServerStatus.thisObj.common_code.encode_pass(rq.str("key_password"), "DES"));
                    if (before == null) v.addElement(p);
                    ApiWrites.record(rq, "keystores.stores.save", new Properties(), "key store " + name);
                    save(v);
                }
                if (before == null) rq.status = 201;
                return json(row(name));
            }
        });
        ApiOps.register("keystores.stores.delete", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = rq.str("store", "");
                if (row(name) == null) throw ApiError.notFound("There is no key store " + ApiJson.clean(name) + ".");
                synchronized (ApiWrites.lock(PREF)) {
                    Vector v = (Vector) stored().clone();
                    v.remove(row(name));
                    ApiWrites.record(rq, "keystores.stores.delete", new Properties(), "key store " + name);
                    save(v);
                }
                rq.status = 204;
                return null;
            }
        });
    }

    static ApiError invalid(String field, String rule, String message) {
        JSONArray errors = new JSONArray();
        errors.add(ApiWrites.fieldError(field, rule, message));
        return ApiError.validation(message, errors);
    }

    static Vector stored() {
        Object o = ServerStatus.server_settings.get(PREF);
        return o instanceof Vector ? (Vector) o : new Vector();
    }

    static void save(Vector v) {
        ServerStatus.server_settings.put(PREF, v);
        ServerStatus.thisObj.save_server_settings(false);
    }

    static Properties row(String name) {
        Vector v = stored();
        for (int x = 0; x < v.size(); x++)
            if (v.elementAt(x) instanceof Properties && ((Properties) v.elementAt(x)).getProperty("name", "").equals(name)) return (Properties) v.elementAt(x);
        return null;
    }

    /** A registered key store as the API shows it: its passwords only as set or not. */
    static JSONObject json(Properties p) {
        JSONObject o = new JSONObject();
        o.put("name", p.getProperty("name", ""));
        o.put("path", p.getProperty("path", ""));
        o.put("password", ApiMapper.secret(p.getProperty("password", "")));
        o.put("key_password", ApiMapper.secret(p.getProperty("key_password", "")));
        return o;
    }

    /** The key store the request names (store), with its passwords decoded; 404 when none. */
    public static Store found(ApiRequest rq) throws ApiError {
        Properties p = row(rq.str("store", ""));
        if (p == null) throw ApiError.notFound("There is no key store " + ApiJson.clean(rq.str("store", "")) + ".");
        Store s = new Store();
        s.name = p.getProperty("name", "");
        s.path = p.getProperty("path", "");
        s.row.put("password", ServerStatus.thisObj.common_code.decode_pass(p.getProperty("password", "")));
        s.row.put("key_password", ServerStatus.thisObj.common_code.decode_pass(p.getProperty("key_password", "")));
        return s;
    }

    /** A new random password: 24 characters of url-safe base64. */
    public static String newPassword() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
