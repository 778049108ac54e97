package branevik.update;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Orch;
import com.branevik.utils.fips.Fips;

import branevik.handlers.Log;
import branevik.handlers.log.AuditEvents;
import branevik.server.Lifecycle;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;

/**
 * Everything that moves a server between released versions: the check, the
 * fetch, the fetch ahead, the update window, rollback, and the
 * switch-or-restart decision.
 */
@SuppressWarnings("deprecation")
public class Updater {

    /** The fallback update address; the live one is the update_url setting. */
    public static final String DEFAULT_URL = "https://www.branevik.com/updates/27/";

    /** The offline bundle's name: a zip with this name in the install folder is installed instead of asking the update server. */
    public static final String OFFLINE_BUNDLE = "CrushMFT27.zip";

    /** Guards running, ahead_channel and the joined update. */
    static final Object running_lock = new Object();
    static volatile boolean running = false;
    static volatile boolean cancel = false;

    /** The channel a fetch ahead is fetching, else null. */
    static volatile String ahead_channel = null;

    /** An update that joined a running fetch ahead: the fetch switches to it once staged. Held under running_lock. */
    static String join_who = null;
    static boolean join_confirmed = false;
    /** Run instead of the switch when the joined update does not switch; null for nothing. */
    static Runnable join_after = null;

    public static final UpdateState state = new UpdateState();

    /** The newest manifest a check saw. */
    static volatile Manifest latest = null;

    static boolean startedLogged = false;

    static VersionStore store() {
        Running.init();
        return new VersionStore(Running.home).log(s -> Log.log("UPDATE", 0, s));
    }

    static Map<String, java.security.PublicKey> roots() { return UpdateKeys.roots(); }

    /** The update address, a trailing slash guaranteed. */
    public static String baseUrl() {
        String u = ServerStatus.SG("update_url").trim();
        if(u.equals("")) u = DEFAULT_URL;
        // A trailing slash is added so relative paths such as "objects/<sha256>" resolve under the
        // base.
        if(!u.endsWith("/")) u = u + "/";
        return u;
    }

    /** The channel the automatic checks follow: "build" when all builds are wanted, else "release". */
    public static String channel() {
        return ServerStatus.BG("daily_check_and_auto_update_on_idle_all_builds") ? "build" : "release";
    }

    /** The channel the last check was made on; null before any check. */
    static volatile String checked_channel = null;

    /** Normalize a channel name to its short form ("release" or "build"); null for anything that is not one, so the caller's default stands. */
    public static String channelOf(String s) {
        if(s == null) return null;
        // For example, " Builds " gives "build", "Releases" gives "release", and "nightly" gives
        // null.
        s = s.trim().toLowerCase(java.util.Locale.US);
        if(s.equals("release") || s.equals("releases")) return "release";
        if(s.equals("build") || s.equals("builds") || s.equals("daily")) return "build";
        return null;
    }

    /** The channel the last check was made on, else the one the automatic checks follow. */
    public static String checkedChannel() {
        String c = checked_channel;
        return c == null ? channel() : c;
    }

    /** The screen's name for a channel. */
    static String channelName(String ch) {
        return ch.equals("build") ? "daily build" : "release";
    }

    /** Whether the update window runs updates unattended: on for releases or for all builds. */
    public static boolean automatic() {
        return ServerStatus.BG("daily_check_and_auto_update_on_idle") || ServerStatus.BG("daily_check_and_auto_update_on_idle_all_builds");
    }

    // --- the settings --------------------------------------------------------

    /** How an update is applied: in-process (no restart) or via the launcher (restart). */
    public static String mode() {
        // Any value other than "restart", including blank, means live.
        if(ServerStatus.SG("update_mode").equals("restart")) return "restart";
        return "live";
    }

    /** The hours the copy being replaced keeps its connections open before it is shut. */
    public static int drainHours() {
        int h = ServerStatus.IG("update_drain_hours");
        // Zero or a negative setting falls back to 8 hours.
        return h <= 0 ? 8 : h;
    }

    /**
     * Marks this version as started: in backup/updates/start, when the launcher
     * wrote "starting" for it, and in the handover table of this process. Errors
     * are only logged.
     */
    public static void copyStarted() {
        Running.init();
        try {
            if(Running.version != null && !Running.unsigned && !"true".equals(System.getProperty("crushmft.version_pinned"))) {
                File f = new File(Running.home, "backup/updates/start");
                String s = f.isFile() ? VersionStore.read(f).trim() : "";
                // The start file is rewritten only when the launcher marked this exact version as
                // starting. The trailing space keeps a version from matching a longer one that
                // begins with it.
                if(s.startsWith("starting " + Running.version + " ")) VersionStore.writeAtomic(f, "started " + Running.version + "\n");
            }
            Object h = System.getProperties().get("crushmft.handover");
            // The key is "started.<generation>", one per copy in this process.
            if(h instanceof Map) ((Map<String, Object>)h).put("started." + Running.generation, Boolean.TRUE);
        } catch(Exception e) {
            Log.log("UPDATE", 0, "backup/updates/start could not be written: " + e);
        }
    }

    /**
     * After a switch in this process: waits up to three minutes for the local
     * job engine and restarts it when it still runs another version. Gives up
     * once this copy has handed over.
     */
    static void engineOnThisVersion() {
        long until = System.currentTimeMillis() + 180000L;
        // The engine is looked at every 5 seconds for 3 minutes, about 36 times.
        while(System.currentTimeMillis() < until && !Lifecycle.handedOver()) {
            try { Thread.sleep(5000L); } catch(InterruptedException e) { return; }
            if(Lifecycle.handedOver()) return;
            Orch o = JobBroker.orch;
            if(o == null) continue;
            try {
                for(EngineRef e : o.engineList()) {
                    if(!e.local || !e.ready()) continue;
                    Object version = e.hello.get("version");
                    // The first local engine that is ready decides. If its version is unknown or
                    // already this one, nothing is done.
                    if(version == null || version.toString().equals("") || version.toString().equals(String.valueOf(Running.version))) return;
                    Log.log("UPDATE", 0, "The local job engine runs version " + version + "; it is drained and started again on version " + Running.version + ".");
                    Map r = o.engineCommand(e.id, "restart", "", 15000L);
                    Log.log("UPDATE", 0, "Job engine: " + String.valueOf(r == null ? "" : r.get("text")));
                    return;
                }
            } catch(Throwable t) {
                Log.log("UPDATE", 1, t);
            }
        }
    }

    public static void serverStarted() {
        copyStarted();
        VersionStore vs = store();
        Log.log("UPDATE", 0, "CrushMFT runs " + Running.describe() + (Running.generation > 1 ? ", copy " + Running.generation + " in this process" : "") + ".");

        // sockets of the copy before this one that nobody has taken are closed after 30 seconds
        if(Running.generation > 1) {
            try {
                Worker.startWorker(() -> {
                    try { Thread.sleep(30000L); } catch(InterruptedException e) {}
                    Lifecycle.closeUntaken();
                }, "Switch: untaken sockets");
                // the local job engine is moved to this version
                Worker.startWorker(() -> engineOnThisVersion(), "Switch: job engine");
            } catch(Exception e) { Log.log("UPDATE", 1, e); }
        }

        state.load();

        // the outcome of the switch that led to this start, from the switch file
        // and the saved state
        try {
            File sw = new File(vs.updates, "switch");
            // The split stops at five fields, so a reason after the fourth field keeps its spaces.
            String[] s = sw.isFile() ? VersionStore.read(sw).trim().split(" ", 5) : new String[0];
            // A generation above 1 means the switch happened inside this process without a
            // restart.
            if(Running.generation > 1 && state.state.equals("switching")) {
                state.target = String.valueOf(Running.version);
                // The switch file is "switched <from> ..." on success and "failed <version> ..."
                // on failure; fields four and five hold the reason.
                state.set("done", "Now running version " + Running.version + " (switched from " + vs.previous() + " without a restart).");
            } else if(s.length >= 3 && s[0].equals("switched") && state.state.equals("switching")) {
                state.target = String.valueOf(Running.version);
                state.set("done", "Now running version " + Running.version + " (switched from " + s[1] + ").");
            } else if(s.length >= 2 && s[0].equals("failed") && state.state.equals("switching")) {
                state.failed(new UpdateException("switch", "the switch to version " + s[1] + " failed: "
                    + (s.length >= 4 ? s[3] + (s.length == 5 ? " " + s[4] : "") : "see the log")));
            } else if(state.state.equals("switching") && String.valueOf(Running.version).equals(state.target)) {
                state.set("done", "Now running version " + Running.version + ".");
            } else if(state.state.equals("switching") || state.state.equals("fetching") || state.state.equals("checking")) {
                // an update that was under way when the server went down is not
                // resumed; a staged state stays
                state.set("idle", "The update that ran before this start did not finish; it can be run again.");
            }
        } catch(Exception e) { Log.log("UPDATE", 1, e); }

        // the unsigned-plugins policy for the plugins
        vs.writePolicy(ServerStatus.BG("allow_unsigned_plugins"));

        // An unsigned build stops here: no root warnings, no highest version, no cleanup.
        if(!Running.signed()) return;

        try {
            Manifest m = vs.topManifest();
            String root = m.sigBlock.getOrDefault("root", "");
            if(root.startsWith("dev-"))
                Log.log("UPDATE", 0, "WARNING: version " + Running.version + " is signed under the development root key " + root
                    + ". A released build is signed under the owner's offline root keys (design/62 4.3).");
            // a revoked release key only warns: the version was installed before
            // the revocation list arrived
            Manifest.Revocation rev = vs.revoked();
            if(rev != null && rev.names.contains(m.keyName()))
                Log.log("UPDATE", 0, "WARNING: version " + Running.version + " is signed with the release key " + m.keyName()
                    + ", which revocation list " + rev.number + " revokes. It still starts because it was installed before that list arrived; update to a build signed with a newer key (design/64 9.1).");

            if(highest() == null || Manifest.compareVersions(Running.version, highest()) > 0)
                setHighest(Running.version);

            // old versions beyond old_update_backup_count are removed; the running one is kept
            Set<String> keep = new HashSet<>();
            keep.add(Running.version);
            // A negative count is treated as 0. The running version is always kept.
            List<String> removed = vs.cleanup(Math.max(0, ServerStatus.IG("old_update_backup_count")), keep);
            if(!removed.isEmpty()) Log.log("UPDATE", 0, "Old versions removed from " + vs.updates + ": " + removed);
        } catch(Exception e) {
            Log.log("UPDATE", 0, "After the start: " + e);
        }
    }

    /** The highest version this server has run (backup/updates/highest), else the running version. */
    public static String highest() {
        try {
            String v = VersionStore.read(new File(Running.home, "backup/updates/highest")).trim();
            // A missing, unreadable or malformed file gives the running version, which may be
            // null.
            if(Manifest.safeVersion(v)) return v;
        } catch(Exception e) {}
        return Running.version;
    }

    static void setHighest(String version) {
        try {
            VersionStore.writeAtomic(new File(Running.home, "backup/updates/highest"), version + "\n");
        } catch(Exception e) { Log.log("UPDATE", 1, e); }
    }

    /** True when the version is older than the highest this server has run. */
    static boolean olderThanHighest(String version) {
        String h = highest();
        return h != null && Manifest.compareVersions(version, h) < 0;
    }

    // --- the routes -----------------------------------------------------------

    /**
     * The use_dmz value of the first route: the update proxy setting wins over
     * the JVM's proxy properties, which win over this DMZ's own server. A
     * password that cannot be decrypted leaves the update proxy out; that is
     * logged.
     */
    static String useDmz() {
        String use_dmz = "false";
        if(Common.dmz_mode)
            use_dmz = "(current_server)";
        // Proxy precedence follows the order of assignment: the DMZ default, then the JVM's https
        // proxy over its http proxy, then the update proxy setting over all.
        if(!(System.getProperty("https.proxyHost", "").equals("")))
            use_dmz = "http://lookup:lookup@" + System.getProperty("https.proxyHost", "") + ":"
                + System.getProperty("https.proxyPort", "");
        else if(!(System.getProperty("http.proxyHost", "").equals("")))
            use_dmz = "http://lookup:lookup@" + System.getProperty("http.proxyHost", "") + ":"
                + System.getProperty("http.proxyPort", "");
        try {
            if(!ServerStatus.SG("update_proxy_host").equals(""))
                use_dmz = ServerStatus.SG("update_proxy_type") + "://" + ServerStatus.SG("update_proxy_user") + ":"
                    + Common.encryptDecrypt(ServerStatus.SG("update_proxy_pass"), false) + "@"
                    + ServerStatus.SG("update_proxy_host") + ":" + ServerStatus.SG("update_proxy_port");
        } catch(Exception e) {
            Log.log("UPDATE", 0, "The update proxy's password could not be read; the update goes without the update proxy: " + e);
        }
        return use_dmz;
    }

    /**
     * The routes to try, in order: the one of useDmz, then this DMZ's internal
     * route or, when DMZs are configured, the route through a DMZ.
     */
    static List<String> routes() {
        List<String> v = new ArrayList<String>();
        v.add(useDmz());
        // A DMZ's second route is its internal link. A server with DMZs configured goes through a
        // DMZ instead.
        if(Common.dmz_mode) v.add("internal://");
        else {
            Vector dmzs = (Vector)Common.System2.get("branevik.dmz.hosts");
            if(dmzs != null && dmzs.size() > 0) v.add("true");
        }
        return v;
    }

    /**
     * Whether a DMZ may relay an update fetch to host:port: only to one of the
     * update addresses of updateAddresses, host and port both.
     */
    public static boolean dmzMayReach(String target) {
        try {
            String[] b = target.trim().split(":");
            // Exactly "host:port" is required, so a target with more colons is refused.
            if(b.length != 2) return false;
            String host = b[0].trim();
            int port = Integer.parseInt(b[1].trim());
            for(String u : updateAddresses()) {
                URL url = new URL(u);
                // A URL without a port uses its scheme's default, for example 443 for https.
                int p = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
                if(url.getHost().equalsIgnoreCase(host) && p == port) return true;
            }
        } catch(Exception e) {}
        return false;
    }

    /** The update addresses this server knows of: the default one, its own update_url, and the update_url in the prefs of each DMZ server item. */
    static Set<String> updateAddresses() {
        Set<String> v = new HashSet<String>();
        v.add(DEFAULT_URL);
        try { v.add(baseUrl()); } catch(Throwable e) {}
        try {
            ServerStatus thisObj = ServerStatus.thisObj;
            Vector list = ServerStatus.VG("server_list");
            for(int x = 0; list != null && x < list.size(); x++) {
                Properties item = (Properties)list.elementAt(x);
                if(!item.getProperty("serverType", "").equalsIgnoreCase("DMZ")) continue;
                Object prefs = branevik.handlers.Common.readXMLObject(System.getProperty("crushmft.prefs", "./") + "prefs_" + item.getProperty("server_item_name", "") + ".XML");
                if(prefs instanceof Properties) {
                    String u = ((Properties)prefs).getProperty("update_url", "").trim();
                    if(!u.equals("")) v.add(u);
                }
            }
        } catch(Throwable e) { Log.log("UPDATE", 1, "The DMZs' update addresses: " + e); }
        return v;
    }

    static URLConnection open(String path, String route, long from) throws Exception {
        Properties config = URLConnection.caOnly();
        config.put("use_dmz", route);
        config.put("acceptAnyCert", "false");
        // A full http(s) URL is used as given. Any other path is taken relative to baseUrl().
        URLConnection urlc = URLConnection.openConnection(new VRL((path.matches("(?i)https?://.*") ? "" : baseUrl()) + path), config);
        urlc.setRequestMethod("GET");
        urlc.setUseCaches(false);
        urlc.setRequestProperty("Accept", "*/*");
        urlc.setRequestProperty("User-Agent", "CrushMFTUpdate_" + ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
        // A Range header is sent only when resuming from a byte past zero.
        if(from > 0) urlc.setRequestProperty("Range", "bytes=" + from + "-");
        urlc.setLength(0);
        urlc.setReadTimeout(60000);
        if(branevik.handlers.Common.machine_is_windows())
            urlc.enableHighLatencyBuffer();
        return urlc;
    }

    /**
     * Reads the change log from the root of the update server's host into the
     * "update_changelog_html" slot. Best effort: a failure is only logged.
     */
    static void fetchChangelog() {
        try {
            String url = java.net.URI.create(baseUrl()).resolve("/" + CHANGELOG).toString();
            ServerStatus.siPUT("update_changelog_html", new String(getSmall(url, 2097152), "UTF-8"));
        } catch(Exception e) {
            Log.log("UPDATE", 1, "Change log: " + e);
        }
    }

    /** The change log's file name at the root of the update server. */
    public static final String CHANGELOG = "version27_build.html";

    /** GET a small file whole (manifests, the change log) - two tries on each route. */
    static byte[] getSmall(String path, int max) throws UpdateException {
        Exception last = null;
        for(String route : routes()) {
            for(int attempt = 0; attempt < 2; attempt++) {
                URLConnection urlc = null;
                try {
                    urlc = open(path, route, 0);
                    int code = urlc.getResponseCode();
                    // check() relies on this message starting with "HTTP <code> " to tell a
                    // missing channel (404) from other failures.
                    if(code != 200) throw new Exception("HTTP " + code + " for " + baseUrl() + path);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try(InputStream in = urlc.getInputStream()) {
                        byte[] b = new byte[65536];
                        int n;
                        while((n = in.read(b)) >= 0) {
                            out.write(b, 0, n);
                            // The size is tested after each write, so a file of exactly max bytes
                            // is accepted and a larger one fails.
                            if(out.size() > max) throw new Exception(baseUrl() + path + " is larger than " + max + " bytes");
                        }
                    }
                    return out.toByteArray();
                } catch(Exception e) {
                    last = e;
                    // the route may carry the proxy's credentials
                    Log.log("UPDATE", 1, "GET " + path + " (route " + route.replaceAll("://[^@/]*@", "://") + "): " + e);
                } finally {
                    try { if(urlc != null) urlc.disconnect(); } catch(Exception e) {}
                }
            }
        }
        throw new UpdateException("fetch", "the update server could not be read (" + baseUrl() + path + "): " + last, last);
    }

    /**
     * Fetch one object to downloads()/<sha256> (verified, resumable by byte
     * ranges). Returns the file. Throws UpdateException with step "fetch", or
     * "cancelled" on cancel.
     */
    static File fetchObject(VersionStore vs, Manifest.Entry e) throws UpdateException {
        File done = new File(vs.downloads(), e.sha256);
        try {
            // An object left by an earlier run is checked again. One that fails is deleted and
            // fetched anew.
            if(done.isFile()) {
                Manifest.checkFile(e, done);
                state.addDone(e.size);
                return done;
            }
        } catch(UpdateException ex) {
            done.delete();
        }
        vs.downloads().mkdirs();
        File part = new File(vs.downloads(), e.sha256 + ".part");
        Exception last = null;
        List<String> routes = routes();
        for(int attempt = 0; attempt < 5 && !cancel; attempt++) {
            // The route for each try: with two routes, tries 1-2 use the first and tries 3-5 the
            // second. With one route, all five use it.
            String route = routes.get(Math.min(routes.size() - 1, attempt / 2));
            URLConnection urlc = null;
            long have = part.isFile() ? part.length() : 0;
            // A part longer than the object cannot be resumed, so it is started again from byte
            // zero.
            if(have > e.size) { part.delete(); have = 0; }
            try {
                urlc = open("objects/" + e.sha256, route, have);
                int code = urlc.getResponseCode();
                if(code == 200) {
                    // A 200 means the server ignored the Range header and sends the whole object.
                    // setLength(0) below then truncates the part so it is not appended twice.
                    have = 0;
                } else if(code == 206) {
                    // resuming: these bytes are already on disk
                } else {
                    throw new Exception("HTTP " + code + " for objects/" + e.sha256 + " (" + e.path + ")");
                }
                state.addDone(have);
                try(RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = urlc.getInputStream()) {
                    // This truncates anything past have, so the file always matches what the
                    // server sends from that offset on.
                    out.setLength(have);
                    out.seek(have);
                    byte[] b = new byte[262144];
                    int n;
                    while(!cancel && (n = in.read(b)) >= 0) {
                        out.write(b, 0, n);
                        state.addDone(n);
                        // The download stops as soon as it grows past the manifest size, before
                        // the rest is read.
                        if(out.length() > e.size) throw new Exception(e.path + " is longer than its manifest says");
                    }
                }
                if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
                // the object is only kept once its bytes match the manifest
                Manifest.checkFile(e, part);
                // The atomic move means an object under its sha256 name is only ever complete and
                // verified. That is what the isFile() tests elsewhere rely on.
                Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return done;
            } catch(UpdateException ex) {
                if(ex.step.equals("cancelled")) throw ex;
                last = ex;
                part.delete();
                // A part that failed the manifest check is dropped, and the progress counted for
                // this object is taken back. It is capped at bytesDone so the counter never goes
                // below zero.
                state.addDone(-Math.min(state.bytesDone, e.size));
            } catch(Exception ex) {
                last = ex;
                // On an I/O error the part file stays for a ranged resume. Its bytes are taken
                // back from the progress because the next try counts them again at the
                // state.addDone(have) below.
                state.addDone(-Math.min(state.bytesDone, part.isFile() ? part.length() : 0));
                Log.log("UPDATE", 1, "Fetch " + e.path + " try " + (attempt + 1) + ": " + ex);
            } finally {
                try { if(urlc != null) urlc.disconnect(); } catch(Exception e2) {}
            }
            // The waits between tries grow to 1, 2, 3, 4, 5 seconds. The wait also follows the
            // last try.
            try { Thread.sleep(1000L * (attempt + 1)); } catch(InterruptedException e3) {}
        }
        if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
        throw new UpdateException("fetch", e.path + " could not be fetched: " + last, last);
    }

    // --- check ----------------------------------------------------------------

    /** Fetch and fully verify the latest manifest of the channel the automatic checks follow; null when there is nothing newer than the version running. */
    public static Manifest check() throws UpdateException {
        return check(channel());
    }

    /**
     * Fetch and fully verify the newest manifest of a channel -
     * "latest-release.txt" or "latest-build.txt" - and publish what it offers.
     * A channel that has nothing published yet is a failed check naming the
     * channel. Returns null when there is nothing newer than the version running.
     */
    public static Manifest check(String ch) throws UpdateException {
        fetchChangelog();
        VersionStore vs = store();
        byte[] raw;
        try {
            raw = getSmall("latest-" + ch + ".txt", 4194304);
        } catch(UpdateException e) {
            // A 404 on the channel file means nothing is published on this channel yet. Every
            // other failure is rethrown unchanged.
            if(e.getCause() != null && String.valueOf(e.getCause().getMessage()).startsWith("HTTP 404 "))
                throw new UpdateException("fetch", "no " + channelName(ch) + " is published on " + baseUrl() + " yet", e.getCause());
            throw e;
        }
        Manifest m = Manifest.parse(raw);
        vs.checkManifest(m, roots());
        latest = m;
        checked_channel = ch;
        ServerStatus.siPUT("update_available_channel", ch);
        String cur = Running.version != null ? Running.version : vs.current();
        // With no version known, any manifest counts as newer.
        boolean newer = cur == null || Manifest.compareVersions(m.version(), cur) > 0;
        ServerStatus.siPUT("update_available", "" + newer);
        ServerStatus.siPUT("update_available_version", m.version());
        ServerStatus.siPUT("update_available_html", m.notes());
        ServerStatus.siPUT("update_check_error_message", "");
        // The renewal check is made only for a newer version. For anything else the renewal flags
        // are cleared.
        String renewal = newer ? licenseRefusal(m) : null;
        ServerStatus.siPUT("update_needs_renewal", "" + (renewal != null));
        ServerStatus.siPUT("update_renewal_message", renewal == null ? "" : renewal);
        if(renewal != null)
            Log.log("UPDATE", 0, "Version " + m.version() + " needs an updates renewal: " + renewal);
        Log.log("UPDATE", 0, "Update check (" + ch + "): version " + m.version() + " is out; this server runs "
            + Running.describe() + (newer ? ": an update is available." : ": no update."));
        return newer ? m : null;
    }

    // --- fetch + stage --------------------------------------------------------

    /**
     * Download what is missing for the manifest, stage the version, verify it -
     * resumable and by byte ranges; safe to start again after any failure.
     * Progress and phase are recorded in the state object.
     *
     * @throws UpdateException "disk" (will not fit), "fetch" (a file would not
     * come), or whatever the staging's checks throw, or "cancelled".
     */
    public static void fetchAndStage(Manifest m) throws UpdateException {
        VersionStore vs = store();
        if(vs.complete(m.version())) {
            state.target = m.version();
            state.set("checking", "Version " + m.version() + " is already here; checking its files.");
            vs.verify(m.version(), roots(), true);
            return;
        }
        // the FIPS pack's jars are not part of an update
        if(Fips.on()) Fips.inForce("update.pack", "the FIPS pack's jars in plugins/lib/ are not part of an update: an update writes only the files its signed list names");
        state.target = m.version();
        state.set("fetching", "Looking for the files of version " + m.version() + " already here.");
        List<Manifest.Entry> need = vs.missing(m);
        long total = 0, all = 0;
        for(Manifest.Entry e : need) total += e.size;
        for(Manifest.Entry e : m.files) all += e.size;
        vs.updates.mkdirs();
        long free = vs.updates.getUsableSpace();
        // A free space of 0 means unknown and skips the check. Otherwise there must be room for
        // the missing bytes, the whole version, and 50 MB. For example, 30 MB missing of a 200 MB
        // version needs 280 MB.
        if(free > 0 && free < total + all + 50L * 1048576L)
            throw new UpdateException("disk", "the update needs about " + ((total + all) / 1048576 + 50) + " MB free in " + vs.updates + ", there are " + (free / 1048576) + " MB");
        // fewer round trips first: the delta pack from the running version, then
        // one whole zip when much is still needed. Both leave verified object
        // files behind, so whatever they did not cover is fetched one by one below.
        List<Manifest.Entry> wanted = need;
        if(fetchDelta(vs, m, need) > 0) {
            need = new ArrayList<Manifest.Entry>();
            total = 0;
            // After the delta pack, the need list is rebuilt from the original list: only objects
            // still absent in downloads() remain.
            for(Manifest.Entry e : wanted) if(!new File(vs.downloads(), e.sha256).isFile()) { need.add(e); total += e.size; }
        }
        // The whole zip is asked for only when more than 4 MB or more than 20 files are still
        // needed. Smaller remainders go object by object.
        if(!need.isEmpty() && (total > BUNDLE_OVER || need.size() > 20)) {
            if(fetchBundle(vs, m, need) > 0) {
                List<Manifest.Entry> rest = new ArrayList<Manifest.Entry>();
                total = 0;
                for(Manifest.Entry e : need) if(!new File(vs.downloads(), e.sha256).isFile()) { rest.add(e); total += e.size; }
                need = rest;
            }
        }
        state.progress(0, total);
        state.set("fetching", need.isEmpty() ? "Nothing to fetch for version " + m.version() + "."
            : "Fetching " + need.size() + " file(s), " + (total / 1024) + " KB, for version " + m.version() + ".");
        AtomicReference<UpdateException> failed = new AtomicReference<UpdateException>();
        // The latch counts one per file, not one per lane. Every file counts down in the finally,
        // whether it was fetched, skipped after a failure or cancel, or failed. So await returns
        // only after all lanes have walked their whole list.
        CountDownLatch latch = new CountDownLatch(need.size());
        int lanes = Math.min(4, Math.max(1, need.size()));
        List<List<Manifest.Entry>> work = new ArrayList<List<Manifest.Entry>>();
        for(int x = 0; x < lanes; x++) work.add(new ArrayList<Manifest.Entry>());
        // Files are dealt round robin. For example, 10 files on 4 lanes give lanes of 0,4,8 /
        // 1,5,9 / 2,6 / 3,7. With nothing needed there is one empty lane and a zero latch.
        for(int x = 0; x < need.size(); x++) work.get(x % lanes).add(need.get(x));
        for(List<Manifest.Entry> lane : work) {
            // after the first failure or a cancel the rest of a lane is only counted down
            try { Worker.startWorker(() -> {
                for(Manifest.Entry e1 : lane) {
                    try {
                        if(failed.get() == null && !cancel) fetchObject(vs, e1);
                    } catch(UpdateException ex) {
                        failed.compareAndSet(null, ex);
                    } catch(Throwable t) {
                        failed.compareAndSet(null, new UpdateException("fetch", e1.path + ": " + t, t));
                    } finally {
                        latch.countDown();
                    }
                }
            }, "Update fetch " + m.version()); } catch(Exception e) {
                // A lane whose thread could not start counts down all of its files, so await
                // cannot hang on it.
                for(int x = 0; x < lane.size(); x++) latch.countDown();
                failed.compareAndSet(null, new UpdateException("fetch", "no thread for the fetch: " + e, e));
            }
        }
        try { latch.await(); } catch(InterruptedException e) { throw new UpdateException("fetch", "interrupted"); }
        if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
        if(failed.get() != null) throw failed.get();
        state.set("fetching", "Putting version " + m.version() + " together.");
        // Each manifest entry resolves to its downloaded object, or null where none was
        // downloaded.
        vs.stage(m, e1 -> {
            File f = new File(vs.downloads(), e1.sha256);
            return f.isFile() ? f : null;
        }, roots());
        // the downloaded objects are not kept once the version is staged
        for(Manifest.Entry e : wanted) new File(vs.downloads(), e.sha256).delete();
        state.set("staged", "Version " + m.version() + " is ready.");
    }

    /**
     * Fetch the delta pack from the running version to the manifest's version
     * and make from it every needed file it gives, each under its sha256 in
     * downloads(). Returns how many files it gave; 0 when there is no pack or it
     * cannot be used, and the caller then fetches the files one by one. Only a
     * cancel is thrown.
     */
    static int fetchDelta(VersionStore vs, Manifest m, List<Manifest.Entry> need) throws UpdateException {
        String from = Running.version;
        // There is no delta pack for an unknown or unsafe running version, for a reinstall of the
        // same version, or when nothing is needed.
        if(need.isEmpty() || from == null || !Manifest.safeVersion(from) || from.equals(m.version())) return 0;
        // crushmft.update_delta=false turns the delta packs off
        if(System.getProperty("crushmft.update_delta", "true").equals("false")) return 0;
        String path = "deltas/" + m.version() + "/from-" + from + ".zip";
        File pack = new File(vs.downloads(), "delta_" + m.version() + "_from_" + from + ".zip");
        try {
            state.set("fetching", "Asking for the changes from version " + from + " to version " + m.version() + " in one file.");
            if(!fetchPack(path, pack, "the changes to version " + m.version() + " in one file")) {
                Log.log("UPDATE", 0, "No delta pack from version " + from + " to version " + m.version() + " (" + path + "); the files are fetched one by one.");
                return 0;
            }
            int n = 0;
            // the files of the kept versions and of the top one are the base the changes apply to
            Map<String, Manifest> keptM = vs.keptManifests();
            Manifest top = vs.topOrNull();
            try(Delta.Pack p = Delta.readPack(pack)) {
                // the pack must be the one from this version to that one
                if(!from.equals(p.from) || !m.version().equals(p.to)) throw new Exception("it is the pack from version " + p.from + " to version " + p.to);
                state.set("fetching", "Putting " + need.size() + " file(s) of version " + m.version() + " together from the changes since version " + from + ".");
                for(Manifest.Entry e : need) {
                    if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
                    File done = new File(vs.downloads(), e.sha256);
                    // Only files not yet present that the pack offers are made. A file that fails
                    // is logged and left to the object fetch, and the loop goes on.
                    if(!done.isFile() && p.gives(e.sha256))
                        try { if(p.make(e, b -> vs.local(b, keptM, top), done)) n++; }
                        catch(Exception ex) { Log.log("UPDATE", 0, "The delta pack's " + e.path + " could not be used (" + ex.getMessage() + "); it is fetched whole."); }
                }
            }
            Log.log("UPDATE", 0, "The delta pack from version " + from + " (" + (pack.length() / 1024) + " KB) gave " + n + " of the " + need.size() + " file(s) version " + m.version() + " needs.");
            return n;
        } catch(UpdateException e) {
            if(e.step.equals("cancelled")) throw e;
            Log.log("UPDATE", 0, "The delta pack " + path + " could not be used (" + e.getMessage() + "); the files are fetched one by one.");
            return 0;
        } catch(Exception e) {
            Log.log("UPDATE", 0, "The delta pack " + path + " could not be used (" + e + "); the files are fetched one by one.");
            return 0;
        } finally {
            // the pack is only needed for this fetch
            pack.delete();
            new File(pack.getPath() + ".part").delete();
        }
    }

    /**
     * Fetch the whole zip of the version and take from it every needed file
     * that matches the manifest, each under its sha256 in downloads(). Returns
     * how many files it gave; 0 when there is no zip or it cannot be used, and
     * the caller then fetches the files one by one. Only a cancel is thrown.
     */
    static int fetchBundle(VersionStore vs, Manifest m, List<Manifest.Entry> need) throws UpdateException {
        String path = "bundles/CrushMFT27_" + m.version() + ".zip";
        File zip = new File(vs.downloads(), "bundle_" + m.version() + ".zip");
        try {
            if(!fetchPack(path, zip, "version " + m.version() + " whole in one file")) {
                Log.log("UPDATE", 0, "No whole zip of version " + m.version() + " (" + path + "); the files are fetched one by one.");
                return 0;
            }
            int n = 0;
            try(java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
                for(Manifest.Entry e : need) {
                    if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
                    File done = new File(vs.downloads(), e.sha256);
                    if(done.isFile()) continue;
                    // the file at the zip's root, else under a CrushMFT27 folder
                    ZipEntry ze = z.getEntry(e.path);
                    // The file is looked up at the zip's root first, then under a top folder.
                    if(ze == null) ze = z.getEntry("CrushMFT27/" + e.path);
                    if(ze == null) continue;
                    File part = new File(vs.downloads(), e.sha256 + ".part");
                    try(InputStream in = z.getInputStream(ze); OutputStream out = new FileOutputStream(part)) {
                        byte[] b = new byte[262144];
                        long left = e.size;
                        int r;
                        while((r = in.read(b)) >= 0) {
                            // The length is tested before writing, so the part never holds more
                            // than the manifest size.
                            if(r > left) throw new UpdateException("file", e.path + " in the whole zip is longer than its manifest says");
                            out.write(b, 0, r);
                            left -= r;
                        }
                    }
                    try {
                        // Only a file whose bytes match the manifest is kept. A mismatch is logged
                        // and the file is left to the object fetch.
                        Manifest.checkFile(e, part);
                        Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        n++;
                    } catch(UpdateException ex) {
                        Log.log("UPDATE", 0, "The whole zip's " + e.path + " is not the signed one (" + ex.getMessage() + "); it is fetched as an object.");
                    } finally {
                        part.delete();
                    }
                }
            }
            Log.log("UPDATE", 0, "The whole zip of version " + m.version() + " (" + (zip.length() / 1024) + " KB) gave " + n + " of the " + need.size() + " file(s) still needed.");
            return n;
        } catch(UpdateException e) {
            if(e.step.equals("cancelled")) throw e;
            Log.log("UPDATE", 0, "The whole zip " + path + " could not be used (" + e.getMessage() + "); the files are fetched one by one.");
            return 0;
        } catch(Exception e) {
            Log.log("UPDATE", 0, "The whole zip " + path + " could not be used (" + e + "); the files are fetched one by one.");
            return 0;
        } finally {
            // the zip is only needed for this fetch
            zip.delete();
            new File(zip.getPath() + ".part").delete();
        }
    }

    /** The biggest pack fetchPack accepts. */
    static final long MAX_PACK = 2147483648L;

    /** The size of the files still needed above which the whole zip is asked for. */
    static final long BUNDLE_OVER = 4194304L;

    /**
     * Download a pack to a file, resumable by byte ranges over up to five
     * tries. Returns false on a 404 (no such pack); throws UpdateException when
     * the pack would not come at all.
     */
    static boolean fetchPack(String path, File to, String what) throws UpdateException {
        to.getAbsoluteFile().getParentFile().mkdirs();
        File part = new File(to.getPath() + ".part");
        Exception last = null;
        List<String> routes = routes();
        for(int attempt = 0; attempt < 5 && !cancel; attempt++) {
            String route = routes.get(Math.min(routes.size() - 1, attempt / 2));
            URLConnection urlc = null;
            long have = part.isFile() ? part.length() : 0;
            try {
                urlc = open(path, route, have);
                int code = urlc.getResponseCode();
                // A 404 means there is no such pack. It returns false at once, without retrying.
                if(code == 404) return false;
                if(code == 200) have = 0;
                else if(code != 206) throw new Exception("HTTP " + code + " for " + path);
                long total = have;
                try {
                    String cl = urlc.getHeaderField("Content-Length");
                    // On a 206 the Content-Length is the rest of the file, so the total adds what
                    // is already on disk. For example, 10 MB held plus 90 MB sent gives 100 MB.
                    if(cl != null) total = have + Long.parseLong(cl.trim());
                } catch(Exception e2) {}
                // A size over MAX_PACK ends every try: UpdateException is rethrown below, not
                // retried.
                if(total > MAX_PACK) throw new UpdateException("fetch", path + " is larger than " + (MAX_PACK / 1048576) + " MB");
                state.progress(have, total);
                state.set("fetching", "Fetching " + what + (total > 0 ? ", " + (total / 1024) + " KB" : "") + ".");
                try(RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = urlc.getInputStream()) {
                    out.setLength(have);
                    out.seek(have);
                    byte[] b = new byte[262144];
                    int n;
                    while(!cancel && (n = in.read(b)) >= 0) {
                        out.write(b, 0, n);
                        state.addDone(n);
                        if(out.length() > MAX_PACK) throw new UpdateException("fetch", path + " is larger than " + (MAX_PACK / 1048576) + " MB");
                    }
                }
                if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
                // The pack is not hashed here. Each file taken from it is checked against the
                // manifest by its user.
                Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch(UpdateException ex) {
                throw ex;
            } catch(Exception ex) {
                last = ex;
                Log.log("UPDATE", 1, "Fetch " + path + " try " + (attempt + 1) + ": " + ex);
            } finally {
                try { if(urlc != null) urlc.disconnect(); } catch(Exception e2) {}
            }
            try { Thread.sleep(1000L * (attempt + 1)); } catch(InterruptedException e3) {}
        }
        if(cancel) throw new UpdateException("cancelled", "the update was cancelled");
        throw new UpdateException("fetch", path + " could not be fetched: " + last, last);
    }

    // --- switch + rollback ---------------------------------------------------

    /**
     * Make a verified kept version current: by a restart, or without one when
     * the mode and the launcher allow it.
     */
    public static void switchTo(String version, boolean rollback, String who) throws UpdateException {
        switchTo(version, rollback, who, false);
    }

    static void switchTo(String version, boolean rollback, String who, boolean cancellable) throws UpdateException {
        VersionStore vs = store();
        Manifest m = vs.verify(version, roots());
        // Going below the highest version this server has run is allowed only as a rollback.
        if(!rollback && olderThanHighest(version))
            throw new UpdateException("version", "version " + version + " is older than version " + highest()
                + ", the highest this server has run; only a rollback goes back");
        if(vs.bad().contains(version))
            throw new UpdateException("version", "version " + version + " failed to start before (backup/updates/bad); clear it on the update screen to try it again");
        AuditEvents.server("update_switch", (rollback ? "Rollback" : "Update") + " from version " + Running.version + " to " + version + " by " + who
            + ", mode " + mode() + ", release key " + m.keyName() + " under " + m.sigBlock.get("root") + ", manifest SHA-256 " + manifestSha(m), "", "");
        state.target = version;
        // a restart when the mode asks for one or the launcher cannot switch
        // to this version without one
        boolean restart = mode().equals("restart") || Running.launcherLevel < 3
            || m.minLauncher() > Running.launcherLevel;
        // a cancel before anything was changed
        if(cancellable && cancel) throw new UpdateException("cancelled", "the update was cancelled");
        try {
            // The next-version pointer is set before either path, so the next start comes up on
            // this version.
            vs.setNext(version);
            if(restart) {
                state.set("switching", "Restarting on version " + version
                    + (m.minLauncher() > Running.launcherLevel ? " (it needs a newer launcher)" : "") + ".");
                boolean dmz = Common.dmz_mode;
                Worker.startWorker(() -> {
                    try { Thread.sleep(1000); } catch(InterruptedException e) {}
                    // A restart is skipped only outside a DMZ and only when
                    // crushmft.security.stop_start is set to something other than "true". By
                    // default the restart happens.
                    if(!dmz && !System.getProperty("crushmft.security.stop_start", "true").equals("true")) {
                        // the pointer stands: the next manual restart comes up on the version
                        Log.log("UPDATE", 0, "Version " + version + " is put at the top at the next start; restarts are blocked (branevik.security.stop_start), so that is the next manual restart.");
                    } else {
                        ServerStatus.thisObj.restart_branevik();
                    }
                }, "Update restart");
            } else {
                if(Lifecycle.anyDraining())
                    state.set("switching", "The copy before this one still finishes its connections; ending them (up to 60 seconds), then switching to version " + version + ".");
                // connections the copy before this one still drains are ended first
                int closed = Lifecycle.endDrains(60);
                if(closed > 0) Log.log("UPDATE", 0, "The copy before this one still had " + closed + " connection(s) open; its drain was ended for this switch.");
                // the last place a switch is backed out of: the launcher has not been asked yet
                if(cancellable && cancel) {
                    vs.clearNext();
                    Log.log("UPDATE", 0, "The switch to version " + version + " was cancelled before the launcher was asked.");
                    throw new UpdateException("cancelled", "the update was cancelled");
                }
                state.set("switching", "Switching to version " + version + " without a restart.");
                // the launcher takes the switch from this marker
                new File(Running.home, "update_now").mkdir();
            }
        } catch(UpdateException e) {
            throw e;
        } catch(Exception e) {
            throw new UpdateException("switch", "the switch could not be asked for: " + e, e);
        }
    }

    /** SHA-256 of a manifest's bytes, for the audit line; "?" when it cannot be computed. */
    static String manifestSha(Manifest m) {
        try { return Manifest.sha256(m.bytes()); } catch(Exception e) { return "?"; }
    }

    /**
     * A reason an update needs an updates renewal, or null: the license is
     * perpetual with an updates-until date, and the version was signed after
     * the end of that day.
     */
    public static String licenseRefusal(Manifest m) {
        return licenseRefusal(m.version(), m.signedAt());
    }

    /** The same for a version and its signed-at time; null also when the check cannot be made. */
    public static String licenseRefusal(String version, String signedAt) {
        try {
            branevik.licensing.core.License l = branevik.licensing.Licensing.snapshot().license;
            // There is no refusal for a license that is not perpetual, has no updates-until date,
            // or whose check throws.
            if(l == null || !"perpetual".equals(l.type) || l.updatesUntil == null) return null;
            java.time.Instant at = java.time.Instant.parse(signedAt);
            // A version signed before the end of the updates-until day is allowed.
            if(at.isBefore(branevik.licensing.core.License.endOfDay(l.updatesUntil))) return null;
            return "version " + version + " was released after this server's license's updates ended (updates until " + l.updatesUntil
                + "). Renew updates in the portal; installed anyway, the server runs in limited mode (Free limits, nothing deleted)";
        } catch(Exception e) { return null; }
    }

    // --- running an update ---------------------------------------------------

    /** Set when the owner confirmed installing past the end of the updates; the next update takes and clears it. */
    static volatile boolean confirmed_limited = false;
    /**
     * The offline bundle may hold up to 2 GiB, 2048 MB, and each uploaded piece up to 4 MiB.
     */
    public static final long MAX_BUNDLE_BYTES = 2147483648L;
    public static final int MAX_BUNDLE_PIECE = 4194304;

    /** Confirm the renewal refusal for the next update. */
    public static void confirmLimitedOnce() { confirmed_limited = true; }

    /**
     * Check, fetch, stage and switch - one update at a time. With the offline
     * bundle in the install folder, it is installed instead of asking the
     * update server.
     * @param wait true runs the update in the calling thread.
     * @return false when an update is already running and cannot be joined, or on a DMZ.
     */
    public static boolean runUpdate(String who, boolean wait) {
        return runUpdate(who, wait, channel());
    }

    /** @param ch the channel to update from. */
    public static boolean runUpdate(String who, boolean wait, String ch) {
        return runUpdate(who, wait, ch, null);
    }

    public static boolean runUpdate(String who, boolean wait, String ch, Runnable noSwitch) {
        // a DMZ runs its server's version
        if(Common.dmz_mode) {
            Log.log("UPDATE", 0, "The update by " + who + " is refused: A DMZ runs its server's version: update or roll back its server, which brings this DMZ to the same version first.");
            return false;
        }
        // one update at a time, decided in one section
        boolean joined = false;
        synchronized(running_lock) {
            if(running) {
                // an update on the channel a fetch ahead is fetching joins it:
                // the fetch switches to it once staged
                if(ahead_channel == null || !ahead_channel.equals(ch) || cancel) return false;
                join_who = who;
                // The owner's renewal confirmation moves to the joined update and is cleared, so
                // one confirmation covers one update only.
                join_confirmed = confirmed_limited;
                join_after = noSwitch;
                confirmed_limited = false;
                joined = true;
            } else {
                running = true;
                cancel = false;
            }
        }
        if(joined) {
            Log.log("UPDATE", 0, "The update by " + who + " came while version " + state.target
                + " is fetched ahead; it switches to it once staged.");
            int x = 0;
            // Waits at most 14400 * 500 ms = 7200 s, two hours, for the fetch ahead and its switch
            // to clear running. After that it returns true anyway.
            while(wait && running && x < 14400) {
                try { Thread.sleep(500); } catch(InterruptedException e) { break; }
                x++;
            }
            return true;
        }
        // the owner's confirmation is taken for this run and cleared
        boolean confirmed = confirmed_limited;
        confirmed_limited = false;
        Runnable r = () -> {
            try {
                // the offline bundle, when there is one, instead of the update server;
                // a refused bundle is moved aside so the next run asks the server
                File bundle = new File(Running.home, OFFLINE_BUNDLE);
                Manifest m;
                if(bundle.isFile()) {
                    state.set("checking", "Using the offline bundle " + bundle.getName() + ".");
                    try {
                        m = installBundle(bundle, false);
                    } catch(UpdateException e) {
                        // "running": the bundle holds the version running - nothing to do
                        if(e.step.equals("running")) {
                            bundle.delete();
                            state.set("done", "COMPLETE: " + e.getMessage() + "; nothing was changed, and " + OFFLINE_BUNDLE + " was removed.");
                            return;
                        }
                        // a cancel is not a refusal: the bundle stays for the next run
                        if(e.step.equals("cancelled")) throw e;
                        // Any other refusal renames the bundle aside, so the next run asks the
                        // update server. The rename's outcome is added to the message.
                        throw new UpdateException(e.step, e.getMessage() + "." + moveAside(bundle), e);
                    }
                    bundle.delete();
                } else {
                    state.progress(0, 0);
                    state.set("checking", "Asking " + baseUrl() + " for the newest " + channelName(ch) + ".");
                    m = check(ch);
                    if(m == null) {
                        state.set("done", "COMPLETE: no newer version than the one running.");
                        return;
                    }
                    // a version past the license's updates end is only installed when confirmed
                    String renewal = licenseRefusal(m);
                    if(renewal != null && !confirmed) {
                        state.set("done", "COMPLETE: not installed: " + renewal + ".");
                        return;
                    }
                    fetchAndStage(m);
                }
                // the DMZs first, then the switch
                DmzSync.beforeSwitch(m.version(), checkedChannel(), who, false);
                switchTo(m.version(), false, who, true);
                // "COMPLETE: " is prefixed only when the switch was handed on. A failure has
                // already set another state.
                if(state.state.equals("switching")) state.message = "COMPLETE: " + state.message;
            } catch(UpdateException e) {
                // the operator's cancel is not a failed update
                if(e.step.equals("cancelled")) state.set("idle", "The update was cancelled.");
                else state.failed(e);
            } catch(Throwable t) {
                Log.log("UPDATE", 0, t);
                state.failed(new UpdateException("update", String.valueOf(t), t));
            } finally {
                // running and cancel are cleared before noSwitch runs, so the noSwitch callback
                // can start another update.
                running = false;
                cancel = false;
                ended(noSwitch);
            }
        };
        if(wait) r.run();
        else {
            try { Worker.startWorker(r, "Update by " + who); }
            catch(Exception e) {
                running = false;
                state.failed(new UpdateException("update", "no thread for the update: " + e, e));
                return false;
            }
        }
        return true;
    }

    /** Tell the DMZs, then switch to the staged version. */
    static void install(Manifest m, String who) throws UpdateException {
        DmzSync.beforeSwitch(m.version(), checkedChannel(), who, false);
        switchTo(m.version(), false, who, true);
        if(state.state.equals("switching")) state.message = "COMPLETE: " + state.message;
    }

    /** Install for an update that joined a fetch ahead, once that fetch has staged the version. */
    static void switchJoined(Manifest m, String who, boolean confirmed, Runnable noSwitch) {
        try {
            String renewal = licenseRefusal(m);
            if(renewal != null && !confirmed) state.set("done", "COMPLETE: not installed: " + renewal + ".");
            else install(m, who);
        } catch(UpdateException e) {
            if(e.step.equals("cancelled")) state.set("idle", "The update was cancelled.");
            else state.failed(e);
        } catch(Throwable t) {
            Log.log("UPDATE", 0, t);
            state.failed(new UpdateException("update", String.valueOf(t), t));
        } finally {
            running = false;
            cancel = false;
            ended(noSwitch);
        }
    }

    /** The update is over: noSwitch runs unless a switch is under way. */
    static void ended(Runnable noSwitch) {
        // noSwitch runs only when no switch is under way. A failure in it is logged and does not
        // stop the update's cleanup.
        if(noSwitch == null || state.state.equals("switching")) return;
        try { noSwitch.run(); } catch(Throwable t) { Log.log("UPDATE", 0, t); }
    }

    /**
     * Cancel the running update: a fetch stops, and a switch the launcher has
     * not taken yet is backed out by removing its update_now marker.
     */
    public static void cancel() {
        cancel = true;
        File un = new File(Running.home, "update_now");
        // The next-version pointer is cleared only when this call removed the update_now marker
        // itself. If the marker is already gone, the pointer stays.
        if(un.exists() && un.delete()) store().clearNext();
        if(state.state.equals("switching") && !un.exists())
            state.set("idle", "The update was cancelled.");
    }

    public static boolean isRunning() { return running; }

    // --- the offline bundle ----------------------------------------------------

    /** One upload of the offline bundle at a time. */
    static final Object upload_lock = new Object();
    static final String FIRED_KEY = "last_auto_update_check_time";

    /**
     * Append one piece of the uploaded zip and, when it was the last, put the
     * file in place as the offline bundle and start an update.
     * @return a status line for the uploader (the final one is "Success").
     * @throws UpdateException when the piece does not fit, is not the next one in order, or the assembled file is not the size announced.
     */
    public static String receiveBundle(long offset, byte[] data, long total, boolean last, String who) throws UpdateException {
        synchronized(upload_lock) {
            // An upload is refused while an update runs, so a running update never reads a
            // half-written bundle.
            if(running) throw new UpdateException("upload", "an update is running; send the zip once it has ended");
            if(total <= 0 || total > MAX_BUNDLE_BYTES)
                throw new UpdateException("upload", "the zip must have between 1 byte and " + (MAX_BUNDLE_BYTES / 1048576) + " MB");
            if(data.length > MAX_BUNDLE_PIECE) throw new UpdateException("upload", "a piece may have at most 4 MB");
            Running.init();
            File part = new File(Running.home, OFFLINE_BUNDLE + ".part");
            try {
                // a transfer starts from byte zero; a stale part file is dropped
                if(offset == 0) part.delete();
                long have = part.isFile() ? part.length() : 0;
                // Pieces must arrive in order. For example, a 10 MB zip in 4 MB pieces comes at
                // offsets 0, 4194304 and 8388608, and any gap or repeat is refused.
                if(offset != have) throw new UpdateException("upload", "the piece at byte " + offset + " does not follow the " + have + " bytes received; send the zip again");
                if(offset + data.length > total) throw new UpdateException("upload", "the pieces add up to more than the " + total + " bytes announced; send the zip again");
                try(RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                    out.seek(offset);
                    out.write(data);
                }
                if(!last) return "Received " + (offset + data.length) + " of " + total + " bytes.";
                // The last piece must bring the file to exactly the announced size. Every refusal
                // deletes the part, so the whole zip must be sent again.
                if(part.length() != total) throw new UpdateException("upload", "received " + part.length() + " of the " + total + " bytes announced; send the zip again");
                Files.move(part.toPath(), new File(Running.home, OFFLINE_BUNDLE).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Log.log("UPDATE", 0, "The offline bundle " + OFFLINE_BUNDLE + " (" + total + " bytes) was sent from the About page by " + who + ".");
            } catch(UpdateException e) {
                part.delete();
                throw e;
            } catch(Exception e) {
                part.delete();
                throw new UpdateException("upload", "the zip could not be written to " + part.getName() + ": " + e, e);
            }
        }
        // never waits: when an update already runs, the zip stays for the next one
        if(!runUpdate(who, false)) throw new UpdateException("upload", "the zip is in place as " + OFFLINE_BUNDLE + ", but an update is already running; the next update takes it");
        return "Success";
    }

    /** Rename a refused bundle to <name>.refused, so the next update asks the update server; returns the sentence telling what happened. */
    static String moveAside(File bundle) {
        File refused = new File(bundle.getParentFile(), bundle.getName() + ".refused");
        // Any earlier refused copy is deleted first, so the rename is not blocked by it.
        refused.delete();
        return bundle.renameTo(refused)
            ? " It was renamed " + refused.getName() + ", so the next update asks the update server; place the zip again to try it again."
            : " Remove " + bundle.getName() + " to update from the update server.";
    }

    /**
     * Stage the version an offline bundle holds, after the same manifest checks
     * as a download: no version older than the highest run and, unless
     * rollback, none that is not newer than the one running (step "running").
     * The bundle is unpacked into a temporary folder that is removed afterwards.
     */
    public static Manifest installBundle(File zip, boolean rollback) throws UpdateException {
        VersionStore vs = store();
        File tmp = null;
        try {
            vs.updates.mkdirs();
            // The temporary folder sits under the updates folder and is always removed in the
            // finally.
            tmp = Files.createTempDirectory(vs.updates.toPath(), ".bundle").toFile();
            File unpacked = tmp;
            Manifest m = Sign.unzipBundle(zip, tmp, found -> {
                vs.checkManifest(found, roots());
                if(!rollback && olderThanHighest(found.version()))
                    throw new UpdateException("version", "the bundle " + zip.getName() + " is version " + found.version() + ", older than version "
                        + highest() + ", the highest this server has run");
                String cur = Running.version != null ? Running.version : vs.current();
                // Without rollback, a version equal to or older than the running one is refused
                // with step "running". runUpdate treats that step as nothing to do.
                if(!rollback && cur != null && Manifest.compareVersions(found.version(), cur) <= 0)
                    throw new UpdateException("running", zip.getName() + " holds version " + found.version() + ", the one running");
            });
            state.target = m.version();
            state.set("fetching", "Putting version " + m.version() + " together from " + zip.getName() + ".");
            vs.stage(m, e1 -> new File(unpacked, e1.path).isFile() ? new File(unpacked, e1.path) : null, roots());
            state.set("staged", "Version " + m.version() + " is ready.");
            return m;
        } catch(UpdateException e) {
            throw e;
        } catch(Exception e) {
            throw new UpdateException("stage", "the bundle " + zip.getName() + " could not be read: " + e, e);
        } finally {
            if(tmp != null) VersionStore.recurseDelete(tmp);
        }
    }

    /**
     * A DMZ's part in its server's switch: bring this DMZ to its server's
     * version from the offline bundle, a fetch, or a kept version, then switch.
     * Left out when an update already runs; failures go to the update state.
     */
    static void syncTo(String version, String ch, String who) {
        synchronized(running_lock) {
            if(running) {
                Log.log("UPDATE", 0, "The switch to version " + version + " for this DMZ's server is left out: an update already runs.");
                return;
            }
            running = true;
            cancel = false;
        }
        try {
            state.target = version;
            VersionStore vs = store();
            File bundle = new File(Running.home, OFFLINE_BUNDLE);
            // Plan values used below are "none", "refuse: <reason>", "bundle", "fetch" and
            // "rollback". Anything else switches to a version already kept here.
            String plan = DmzSync.plan(version, Running.version, vs.complete(version), olderThanHighest(version), bundle.isFile());
            if(plan.equals("none")) {
                state.set("done", "COMPLETE: this DMZ runs version " + version + ", its server's.");
                return;
            }
            if(plan.startsWith("refuse:")) throw new UpdateException("version", plan.substring("refuse:".length()).trim());
            if(plan.equals("bundle")) {
                state.set("checking", "Using the offline bundle " + bundle.getName() + " for version " + version + ", its server's.");
                Manifest m = installBundle(bundle, false);
                // A bundle must hold exactly the server's version. One that does not is refused
                // and stays in the folder.
                if(!m.version().equals(version))
                    throw new UpdateException("version", bundle.getName() + " holds version " + m.version() + ", but its server runs version " + version + ": put that version's bundle into this DMZ's folder");
                bundle.delete();
            } else if(plan.equals("fetch")) {
                // from this DMZ's own update address
                state.progress(0, 0);
                state.set("checking", "Asking " + baseUrl() + " for version " + version + ", its server's (" + channelName(ch) + ").");
                Manifest m = check(ch);
                // check returns null when nothing is newer than the running version. latest still
                // names what the channel offered.
                if(m == null || !m.version().equals(version))
                    throw new UpdateException("version", "the " + channelName(ch) + " offers version " + (latest == null ? "none" : latest.version()) + ", not version " + version + " that its server runs");
                fetchAndStage(m);
            } // otherwise every file is here already
            switchTo(version, plan.equals("rollback"), who, true);
        } catch(UpdateException e) {
            if(e.step.equals("cancelled")) state.set("idle", "The switch was cancelled.");
            else state.failed(e);
        } catch(Throwable t) {
            Log.log("UPDATE", 0, t);
            state.failed(new UpdateException("update", String.valueOf(t), t));
        } finally {
            running = false;
            cancel = false;
        }
    }

    /** Switch back to a kept version other than the one running. */
    public static void rollback(String version, String who) throws UpdateException {
        VersionStore vs = store();
        if(!vs.complete(version))
            throw new UpdateException("version", "version " + version + " is not kept here (" + vs.kept() + ")");
        // Rolling back to the running version is refused.
        if(version.equals(Running.version))
            throw new UpdateException("version", "version " + version + " is the one running");
        // the DMZs first, then the switch
        DmzSync.beforeSwitch(version, channel(), who, true);
        switchTo(version, true, who);
        if(state.state.equals("switching")) state.message = "Rolling back to version " + version + ".";
    }

    // --- the window -----------------------------------------------------------

    /** The unsigned-plugins policy windowTick last wrote; null before the first tick. */
    static Boolean policyWritten = null;

    /**
     * Called by the reminders tick - must be fast. Runs the automatic update
     * when the window is open on a day it has not run yet.
     */
    public static void windowTick() {
        Lifecycle.tick();
        // the unsigned-plugins policy follows the setting
        boolean allow = ServerStatus.BG("allow_unsigned_plugins");
        // The policy file is written only when the setting changed since the last tick, and always
        // on the first tick.
        if(policyWritten == null || policyWritten != allow) {
            store().writePolicy(allow);
            policyWritten = allow;
        }
        try { JavaRuntime.tick(); } catch(Throwable t) { Log.log("UPDATE", 1, t); }
        if(Common.dmz_mode) return;
        try { DmzSync.tick(); } catch(Throwable t) { Log.log("UPDATE", 1, t); }
        if(!automatic()) return;
        String start = ServerStatus.SG("daily_check_and_auto_update_hours").trim();
        if(!start.matches("\\d{1,2}:\\d{2}")) return;

        // the window's end; blank means one hour after the start
        String end = ServerStatus.SG("update_window_end").trim();
        int s = minutes(start);
        // A blank or malformed end gives a one-hour window. For example, a start of 23:30 ends at
        // 00:30.
        int e = end.matches("\\d{1,2}:\\d{2}") ? minutes(end) : (s + 60) % 1440;
        // the days (Calendar's day-of-week digits; blank means every day)
        String days = ServerStatus.SG("daily_check_and_auto_update_days").trim();
        java.util.Calendar c = java.util.Calendar.getInstance();
        int now = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        // A window whose end is before its start crosses midnight. It is open from the start until
        // midnight and from midnight until the end.
        boolean inside = s <= e ? now >= s && now < e : now >= s || now < e;
        if(!inside) return;
        // a window crossing midnight belongs to the day it opened on
        if(s > e && now < e) c.add(java.util.Calendar.DATE, -1);
        // Days are Calendar digits, 1 for Sunday through 7 for Saturday. For example, "23456"
        // means Monday to Friday.
        if(!days.equals("") && days.indexOf("" + c.get(java.util.Calendar.DAY_OF_WEEK)) < 0) return;
        // the date the window opened on
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(c.getTime());
        // last_auto_update_check_time begins with the date, yyyyMMdd, followed by the time HHmm.
        if(ServerStatus.SG("last_auto_update_check_time").startsWith(today)) return;
        if(running || Lifecycle.anyDraining()) return;
        String window = start + (end.equals("") ? "" : "-" + end);
        // the window runs once a day: the mark is saved before the check
        ServerStatus.siPUT2("last_auto_update_check_time", today);
        ServerStatus.server_settings.put("last_auto_update_check_time", today + new java.text.SimpleDateFormat("HHmm", java.util.Locale.US).format(new java.util.Date()));
        ServerStatus.thisObj.save_server_settings(true);
        try {
            Worker.startWorker(() -> {
                try {
                    Manifest m = check();
                    // nothing above the highest version this server ran starts no run
                    if(m == null || (highest() != null && Manifest.compareVersions(m.version(), highest()) <= 0)) {
                        Log.log("UPDATE", 0, "AUTO UPDATE: the window is open, nothing newer than version " + highest() + ".");
                        return;
                    }
                    Log.log("UPDATE", 0, "AUTO UPDATE: version " + m.version() + " in the window " + window + ".");
                    runUpdate("the update window", false);
                } catch(UpdateException ex1) {
                    state.failed(ex1);
                }
            }, "Update window");
        } catch(Exception ex) {
            Log.log("UPDATE", 0, ex);
        }
    }

    /** Minutes since midnight for "H:mm" or "HH:mm". */
    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        // The result wraps at a full day. For example, "24:00" gives 0 and "7:05" gives 425.
        return (Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) % 1440;
    }

    // --- the fetch ahead -------------------------------------------------------

    /**
     * Check and, unless update_predownload is "false", fetch and stage a newer
     * version ahead, so an update only has to switch.
     */
    public static void periodicCheck() {
        periodicCheck(channel());
    }

    /** @param ch the channel to check and fetch from. */
    public static void periodicCheck(String ch) {
        try {
            Manifest m = check(ch);
            if(m == null || ServerStatus.SG("update_predownload").equals("false")) return;
            // This unlocked test is only an early exit. The test under running_lock below decides.
            if(running || store().complete(m.version())) return;
            synchronized(running_lock) {
                if(running) return;
                running = true;
                cancel = false;
                ahead_channel = ch;
            }
            try {
                Worker.startWorker(() -> {
                    boolean staged = false;
                    try {
                        fetchAndStage(m);
                        staged = true;
                    } catch(UpdateException e) {
                        if(e.step.equals("cancelled")) state.set("idle", "The fetch was cancelled.");
                        else state.failed(e);
                    } catch(Throwable t) {
                        Log.log("UPDATE", 0, t);
                        state.failed(new UpdateException("fetch", String.valueOf(t), t));
                    }
                    // an update that joined the fetch switches now; otherwise the run ends here
                    String who = null;
                    boolean confirmed = false;
                    Runnable after = null;
                    synchronized(running_lock) {
                        ahead_channel = null;
                        // A joined update switches only when this fetch staged the version and no
                        // cancel came. Otherwise the joined update's noSwitch runs through
                        // ended(after) below, and no switch happens.
                        if(staged && !cancel) who = join_who;
                        confirmed = join_confirmed;
                        // The joined update's noSwitch is taken only when an update joined. With
                        // no join, ended(null) below does nothing.
                        after = join_who == null ? null : join_after;
                        join_who = null;
                        join_confirmed = false;
                        join_after = null;
                        // running stays true when a joined update takes over: switchJoined clears
                        // it in its finally. Clearing it here would let a second update start
                        // during that switch.
                        if(who == null) running = false;
                    }
                    if(who != null) switchJoined(m, who, confirmed, after);
                    else ended(after);
                }, "Update fetch ahead " + m.version());
            } catch(Exception e) {
                // No worker thread could start, so the fetch ahead is undone and waiting joiners
                // are dropped.
                synchronized(running_lock) {
                    ahead_channel = null;
                    join_who = null;
                    join_after = null;
                    running = false;
                }
            }
        } catch(UpdateException e) {
            ServerStatus.siPUT2("update_check_error_message", e.getMessage());
            Log.log("UPDATE", 0, "Update check: " + e);
        }
    }

    // --- verification and status ------------------------------------------------

    /**
     * The installed version's integrity check: verifyTop checks the signed list
     * and the files at the top; the web files and starters are hashed here and
     * named when they changed, which is not a problem.
     */
    public static Map<String, Object> verifyInstall() {
        VersionStore vs = store();
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        List<String> problems = new ArrayList<String>(), changed = new ArrayList<String>();
        int checked = 0, webChecked = 0;
        String version = vs.current();
        r.put("how", Running.describe());
        if(version != null) r.put("version", version);
        try {
            Manifest m = vs.verifyTop(roots(), false);
            version = m.version();
            r.put("version", version);
            r.put("key", m.keyName());
            r.put("root", m.sigBlock.getOrDefault("root", ""));
            r.put("dev_root", m.sigBlock.getOrDefault("root", "").startsWith("dev-"));
            for(Manifest.Entry e : m.files) {
                File f = new File(vs.home, e.path);
                // Jars and launchers are counted without hashing here because verifyTop has
                // already checked them. Optional files count only when present.
                if(e.kind.equals("jar") || e.kind.equals("launcher") || (e.kind.equals("optional") && f.exists())) {
                    checked++;
                } else if(e.kind.equals("web") || e.kind.equals("starter")) {
                    // A changed web file or starter is listed under changed, not problems, and
                    // does not make the result fail.
                    try { Manifest.checkFile(e, f); if(e.kind.equals("web")) webChecked++; else checked++; }
                    catch(UpdateException ex) { changed.add(ex.getMessage()); }
                }
            }
            // a running version other than the one at the top is a problem
            if(Running.version != null && !Running.version.equals(version))
                problems.add("this copy runs version " + Running.version + ", the files at the top are version " + version
                    + " (a switch did not finish; see the log)");
        } catch(UpdateException e) {
            problems.add((version == null ? "release.txt" : "version " + version) + ": " + e.getMessage());
        } catch(Exception e) {
            problems.add((version == null ? "release.txt" : "version " + version) + ": " + e);
        }
        r.put("checked", checked);
        r.put("web_checked", webChecked);
        r.put("problems", problems);
        r.put("changed", changed);
        r.put("unsigned", unsignedJars());
        r.put("allow_unsigned_plugins", ServerStatus.BG("allow_unsigned_plugins"));
        // ok: a version and no problems; changed web files and starters do not count
        r.put("ok", problems.isEmpty() && version != null);
        return r;
    }

    /** The jars in plugins/ and plugins/lib/ that the signed manifest at the top does not name. */
    public static List<String> unsignedJars() {
        List<String> unsigned = new ArrayList<String>();
        VersionStore vs = store();
        Manifest m = null;
        try { m = vs.topManifest(); } catch(Exception e) {}
        for(String d : new String[]{"plugins", "plugins/lib"}) {
            File[] list = new File(vs.home, d).listFiles();
            for(int x = 0; list != null && x < list.length; x++)
                if(list[x].isFile() && list[x].getName().toLowerCase().endsWith(".jar") && (m == null || m.entry(d + "/" + list[x].getName()) == null))
                    unsigned.add(d + "/" + list[x].getName());
        }
        return unsigned;
    }

    /** The text the verify button shows: one SUCCESS/FAILURE summary line, then the details worth reading. */
    @SuppressWarnings("unchecked")
    public static String verifyInstallText() {
        Map<String, Object> r = verifyInstall();
        StringBuilder sb = new StringBuilder();
        boolean ok = Boolean.TRUE.equals(r.get("ok"));
        sb.append(ok ? "SUCCESS: " : "FAILURE: ").append(r.get("checked")).append(" files and ").append(r.get("web_checked"))
            .append(" web files checked against the signed release.txt of version ").append(r.get("version") == null ? "(none)" : r.get("version")).append(".\r\n");
        sb.append("Runs: ").append(r.get("how")).append("\r\n");
        if(r.get("key") != null) sb.append("Signed with the release key ").append(r.get("key"))
            .append(" under the root ").append(r.get("root")).append(Boolean.TRUE.equals(r.get("dev_root")) ? " (a DEVELOPMENT root)" : "").append(".\r\n");
        List<String> problems = (List<String>)r.get("problems");
        if(!problems.isEmpty()) {
            sb.append("\r\nPROBLEMS:\r\n");
            for(String p : problems) sb.append(p).append("\r\n");
        }
        List<String> changed = (List<String>)r.get("changed");
        if(!changed.isEmpty()) {
            sb.append("\r\nCHANGED SINCE THE BUILD (web files and starters; the next update puts ours back, but not a changed starter):\r\n");
            for(String p : changed) sb.append(p).append("\r\n");
        }
        List<String> unsigned = (List<String>)r.get("unsigned");
        if(!unsigned.isEmpty()) {
            sb.append("\r\nNOT SIGNED (").append(Boolean.TRUE.equals(r.get("allow_unsigned_plugins")) ? "loaded: allow_unsigned_plugins is on" : "not loaded: allow_unsigned_plugins is off").append("):\r\n");
            for(String p : unsigned) sb.append(p).append("\r\n");
        }
        return sb.toString();
    }

    /** The update screen's data: state, versions and settings. */
    public static Map<String, Object> status() {
        VersionStore vs = store();
        Map<String, Object> o = new LinkedHashMap<String, Object>(state.map());
        o.put("running", Running.describe());
        o.put("version", Running.version == null ? "" : Running.version);
        o.put("unsigned", Running.unsigned);
        o.put("current", nz(vs.current()));
        o.put("previous", nz(vs.previous()));
        o.put("highest", nz(highest()));
        List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
        for(String v : vs.kept()) {
            Map<String, Object> k = new LinkedHashMap<String, Object>();
            k.put("version", v);
            try { k.put("signed_at", vs.manifest(v).signedAt()); }
            catch(Exception e) { k.put("error", e.getMessage()); }
            k.put("bad", vs.bad().contains(v));
            kept.add(k);
        }
        o.put("versions", kept);
        o.put("bad", new ArrayList<String>(vs.bad()));
        o.put("channel", channel());
        // the channel the last check was made on
        o.put("checked_channel", checkedChannel());
        o.put("mode", mode());
        // whether an update runs now
        o.put("update_running", running);
        Manifest l = latest;
        if(l != null) o.put("latest_version", l.version());
        return o;
    }

    static String nz(String s) { return s == null ? "" : s; }

    public static void clearBad(String version) throws UpdateException {
        try { store().clearBad(version); }
        catch(Exception e) { throw new UpdateException("bad", "backup/updates/bad could not be written: " + e); }
    }
}
