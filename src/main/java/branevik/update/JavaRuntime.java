package branevik.update;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Java runtime the server runs on: asks Adoptium (java_update_url) for the newest Temurin JRE of
 * this Java's feature release, and fetches a newer one into backup/updates/java/ once its checksum
 * matches. Checked once a day from the update window's tick when updates run unattended.
 */
public class JavaRuntime {

    public static final String DEFAULT_URL = "https://api.adoptium.net/v3/assets/latest/";

    static final Map<String, Object> state = new LinkedHashMap<>();
    static volatile long last_check = 0;
    static volatile boolean checking = false;

    static {
        state.put("state", "idle");
        state.put("message", "Not checked yet.");
    }

    /** The install folder */
    public static File home() {
        Running.init();
        return Running.home;
    }

    public static void log(int level, String line) {
        Log.log("UPDATE", level, line);
    }

    static synchronized void set(String st, String message) {
        state.put("state", st);
        state.put("message", message);
        state.put("since", System.currentTimeMillis());
    }

    public static synchronized Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>(state);
        m.put("running", Runtime.version().toString());
        m.put("java_home", System.getProperty("java.home"));
        m.put("last_check", last_check);
        return m;
    }

    /** From the update window's tick, so fast: a daily check in the background */
    public static void tick() {
        if (checking || !Updater.automatic() || System.currentTimeMillis() - last_check < 24L * 3600000L) return;
        checking = true;
        Thread t = new Thread(() -> { try { checkAndStage("the daily check"); } finally { checking = false; } }, "JavaRuntime check");
        t.setDaemon(true);
        t.start();
    }

    static String os() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.US);
        return n.startsWith("windows") ? "windows" : n.startsWith("mac") ? "mac" : "linux";
    }

    static String arch() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        return a.equals("amd64") || a.equals("x86_64") ? "x64" : a.equals("arm64") ? "aarch64" : a;
    }

    /** Asks for the newest runtime and fetches it when it is newer than the one running */
    public static void checkAndStage(String who) {
        last_check = System.currentTimeMillis();
        synchronized (JavaRuntime.class) { state.remove("check_error"); }
        String base = ServerStatus.SG("java_update_url").trim();
        if (base.equals("")) base = DEFAULT_URL;
        if (!base.endsWith("/")) base += "/";
        String url = base + Runtime.version().feature() + "/hotspot?image_type=jre&os=" + os() + "&architecture=" + arch();
        try {
            set("checking", "Asking for the newest Java " + Runtime.version().feature() + " (" + who + ").");
            HttpClient c = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<String> r = c.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) throw new Exception("HTTP " + r.statusCode() + " from " + url);
            Object o = JSONValue.parseWithException(r.body());
            if (!(o instanceof JSONArray) || ((JSONArray) o).isEmpty()) throw new Exception("no runtime offered at " + url);
            JSONObject a = (JSONObject) ((JSONArray) o).get(0);
            String release = "" + a.get("release_name");
            JSONObject pkg = (JSONObject) ((JSONObject) a.get("binary")).get("package");
            String semver = "" + ((JSONObject) a.get("version")).get("semver");
            synchronized (JavaRuntime.class) { state.put("newest", release); }
            if (Runtime.Version.parse(semver.replaceFirst("\\.LTS$", "").replaceFirst("(\\+\\d+)\\.[0-9.]+$", "$1").replaceFirst("(\\.0)+(?=\\+|$)", "")).compareToIgnoreOptional(Runtime.version()) <= 0) {
                set("current", "Java " + Runtime.version() + " is the newest (" + release + ").");
                return;
            }
            File dir = new File(home(), "backup/updates/java");
            dir.mkdirs();
            String name = "" + pkg.get("name");
            if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) throw new Exception("a package name that is no file name: " + name);
            File done = new File(dir, name), part = new File(dir, name + ".part");
            if (!done.isFile()) {
                set("fetching", "Fetching " + release + ".");
                HttpResponse<InputStream> f = c.send(HttpRequest.newBuilder(URI.create("" + pkg.get("link"))).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                if (f.statusCode() != 200) { f.body().close(); throw new Exception("HTTP " + f.statusCode() + " for " + name); }
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = f.body(); OutputStream out = Files.newOutputStream(part.toPath())) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) >= 0; ) { md.update(b, 0, n); out.write(b, 0, n); }
                }
                String sha = HexFormat.of().formatHex(md.digest());
                if (!sha.equalsIgnoreCase("" + pkg.get("checksum"))) {
                    part.delete();
                    throw new Exception(name + " does not match its checksum");
                }
                Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (JavaRuntime.class) { state.put("staged", done.getPath()); }
            set("staged", release + " is ready in " + dir.getPath() + ".");
            log(0, "Java " + release + " is ready (" + who + ").");
        } catch (Exception e) {
            synchronized (JavaRuntime.class) { state.put("check_error", "" + e.getMessage()); }
            set("failed", "The Java check failed: " + e.getMessage());
            log(1, "Java runtime check (" + who + "): " + e);
        }
    }
}
