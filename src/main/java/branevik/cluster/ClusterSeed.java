/*
 * Serves the two link calls a cloning server makes and runs the clone on the receiving side. run()
 * checks the source member and its link, resets the shared status map and starts a daemon thread
 * that calls seedKind() for each chosen kind in KINDS order. seedKind() fetches the other server's
 * names with "seed.list", compares their keys with this server's own list(), refuses names with
 * unsafeName(), fetches the wanted items in batches with "seed.get" and writes each one through
 * apply(). The status map and the count maps in it are shared by that thread and by readers,
 * always under the status monitor. preview() makes the same name comparison and writes nothing.
 */
package branevik.cluster;

import com.branevik.client.File_S;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;

import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.UserTools;
import branevik.rbac.RbacJobKey;
import branevik.rbac.RoleStore;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The clone: copies users, groups, inheritance, jobs, roles and the job key
 * from one active server of the cluster to this one, over a cluster link.
 *
 * Nothing that comes in over the link is trusted: every item's name is checked
 * before anything is asked for and again before it is written, and a name that
 * fails the checks is refused and counted in the run's status.
 */
public class ClusterSeed {

    /**
     * The background run seeds kinds in this order, and preview() reports them in this order;
     * serve() refuses any kind not listed here.
     */
    public static final String[] KINDS = {"users", "groups", "inheritance", "jobs", "roles", "job_key"};

    /** How many items one "seed.get" carries. */
    static final int BATCH = 50;

    /**
     * Guarded by its own monitor, as are the "errors" list, the "kinds" map and the count maps
     * inside it. status() hands out copies of all of them.
     */
    static final LinkedHashMap status = new LinkedHashMap();
    /**
     * The current or last seeding thread. run() is static synchronized, so the liveness check and
     * the new assignment happen under the class lock.
     */
    static volatile Thread running = null;

    /** The two methods the clone asks for, "seed.list" for the lists and "seed.get" for the items in them. */
    public static Object serve(ClusterLinks.Link link, String method, Map args) throws Exception {
        // The kind is checked before the method, so a call with method "seed.x" and kind "users"
        // gets unknown_method, while any call with kind "x" gets bad_request.
        String kind = Values.s(args, "kind");
        if (!known(kind)) {
            throw new CallException("bad_request", "unknown kind " + kind);
        }
        if (method.equals("seed.list")) {
            return Values.of("items", list(kind));
        }
        if (method.equals("seed.get")) {
            // get() reads at most BATCH entries of "items", so a caller sending 80 gets answers
            // for the first 50 only.
            return Values.of("items", get(kind, Values.list(args, "items")));
        }
        throw new CallException("unknown_method", method);
    }

    static boolean known(String kind) {
        for (int x = 0; x < KINDS.length; x++) {
            if (KINDS[x].equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** The user groups in use: MainUsers, and the group linked to each server in the server list. */
    static List userGroups() {
        // MainUsers comes first, then each server's linked group in server-list order; blank
        // names, names starting with "@" and repeats are skipped.
        ArrayList out = new ArrayList();
        out.add("MainUsers");
        ServerStatus thisObj = ServerStatus.thisObj;
        Vector list = ServerStatus.VG("server_list");
        for (int x = 0; list != null && x < list.size(); x++) {
            String g = ((Properties) list.elementAt(x)).getProperty("linkedServer", "").trim();
            if (!g.equals("") && !g.startsWith("@") && !out.contains(g)) {
                out.add(g);
            }
        }
        return out;
    }

    static String jobsRoot() {
        // Adds a separator only when one is missing, then "jobs/": "/data" gives "/data/jobs/",
        // and "C:\x\" gives "C:\x\jobs/".
        String jobs = ServerStatus.SG("jobs_location");
        if (!jobs.endsWith("/") && !jobs.endsWith("\\")) {
            jobs += "/";
        }
        return jobs + "jobs/";
    }

    /** The names of one list, no body until they are asked for. */
    public static List list(String kind) throws Exception {
        ArrayList out = new ArrayList();
        if (kind.equals("users")) {
            List groups = userGroups();
            for (int g = 0; g < groups.size(); g++) {
                Vector names = new Vector();
                UserTools.refreshUserList((String) groups.get(g), names);
                for (int x = 0; x < names.size(); x++) {
                    out.add(Values.of("group", groups.get(g), "name", names.elementAt(x).toString()));
                }
            }
        } else if (kind.equals("groups") || kind.equals("inheritance")) {
            List groups = userGroups();
            for (int g = 0; g < groups.size(); g++) {
                Properties p = kind.equals("groups") ? UserTools.getGroups((String) groups.get(g)) : UserTools.getInheritance((String) groups.get(g));
                if (p != null) {
                    Enumeration keys = p.keys();
                    while (keys.hasMoreElements()) {
                        out.add(Values.of("group", groups.get(g), "name", keys.nextElement().toString()));
                    }
                }
            }
        } else if (kind.equals("jobs")) {
            // Both paths are canonical, so a job whose real path lies outside the root is left
            // out. The name is the path below the root with forward slashes: root /data/jobs and
            // job /data/jobs/a/b give "a/b". A folder without job.XML is left out as well.
            String root = new File(jobsRoot()).getCanonicalPath();
            Vector jobs = JobScheduler.getJobList(false);
            for (int x = 0; jobs != null && x < jobs.size(); x++) {
                File f = (File) jobs.elementAt(x);
                String path = f.getCanonicalPath();
                if (path.startsWith(root) && new File(f, "job.XML").exists()) {
                    out.add(Values.of("group", "", "name", path.substring(root.length() + 1).replace('\\', '/')));
                }
            }
        } else if (kind.equals("roles")) {
            Vector ids = RoleStore.ids();
            for (int x = 0; x < ids.size(); x++) {
                // Built-in roles are never listed, so a clone never asks for them or writes them.
                if (!RoleStore.isBuiltin(ids.elementAt(x).toString())) {
                    out.add(Values.of("group", "", "name", ids.elementAt(x).toString()));
                }
            }
        } else if (kind.equals("job_key")) {
            // The job key appears as one item with the fixed name "job_key", and only when its
            // file exists.
            if (new File(RbacJobKey.path()).exists()) {
                out.add(Values.of("group", "", "name", "job_key"));
            }
        }
        return out;
    }

    /** The items themselves, at most BATCH per call; a failed item carries an "error". */
    public static List get(String kind, List items) throws Exception {
        ArrayList out = new ArrayList();
        // Entries past BATCH are dropped without an error entry; seedKind() never sends more than
        // BATCH at once.
        for (int x = 0; x < items.size() && x < BATCH; x++) {
            Map it = (Map) items.get(x);
            String group = Values.s(it, "group");
            String name = Values.s(it, "name");
            LinkedHashMap r = new LinkedHashMap();
            r.put("group", group);
            r.put("name", name);
            // Each item's failure is caught and stored under "error", so one missing user does not
            // fail the whole batch; the receiving side counts it as failed.
            try {
                if (kind.equals("users")) {
                    Properties user = UserTools.ut.getUser(group, name, false);
                    if (user == null) {
                        throw new Exception("no such user");
                    }
                    r.put("user", Common.getXMLString(user, "user", null));
                    Properties vfs = UserTools.ut.getVirtualVFS(group, name);
                    if (vfs != null) {
                        r.put("vfs", Common.getXMLString(vfs, "virtual", null));
                    }
                } else if (kind.equals("groups") || kind.equals("inheritance")) {
                    Properties p = kind.equals("groups") ? UserTools.getGroups(group) : UserTools.getInheritance(group);
                    Object value = p == null ? null : p.get(name);
                    if (value == null) {
                        throw new Exception("no such entry");
                    }
                    Properties one = new Properties();
                    one.put(name, value);
                    r.put("data", Common.getXMLString(one, kind, null));
                } else if (kind.equals("jobs")) {
                    // The job is read from jobsRoot() plus the name; a name containing ".." is
                    // refused before the file is opened.
                    if (name.indexOf("..") >= 0) {
                        throw new Exception("bad job name");
                    }
                    File f = new File(jobsRoot() + name + "/job.XML");
                    r.put("data", new String(Files.readAllBytes(f.toPath()), "UTF8"));
                } else if (kind.equals("roles")) {
                    Properties role = RoleStore.role(name);
                    if (role == null) {
                        throw new Exception("no such role");
                    }
                    r.put("data", Common.getXMLString(role, "role", null));
                } else if (kind.equals("job_key")) {
                    // Group and name are ignored here; the raw key bytes go out as Base64, and
                    // apply() hands that text to RbacJobKey.receive().
                    r.put("data", Base64.getEncoder().encodeToString(RbacJobKey.key()));
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into "null" rather than an empty string,
                // which matters because seedKind() treats an empty "error" as success.
                r.put("error", String.valueOf(e.getMessage()));
            }
            out.add(r);
        }
        return out;
    }

    /**
     * Keys let items from two servers be matched. The group is always lowercased; users go through
     * Common.userKey, jobs through dots() and safeName() and then lowercase, and the rest are just
     * lowercased. Group "MainUsers" with role "Ops" gives "mainusers/ops".
     */
    static String key(String kind, Map it) {
        String group = Values.s(it, "group").toLowerCase(Locale.ROOT);
        String name = Values.s(it, "name");
        if (kind.equals("users")) {
            return group + "/" + Common.userKey(name);
        }
        if (kind.equals("jobs")) {
            return group + "/" + JobScheduler.safeName(com.branevik.client.Common.dots(name)).toLowerCase(Locale.ROOT);
        }
        return group + "/" + name.toLowerCase(Locale.ROOT);
    }

    /** The item keys of one list, so the ones this server already has are known before anything is asked for. */
    static HashSet keys(String kind, List items) {
        // Two items with the same key collapse into one entry of the set.
        HashSet s = new HashSet();
        for (int x = 0; x < items.size(); x++) {
            s.add(key(kind, (Map) items.get(x)));
        }
        return s;
    }

    /**
     * What a name has to answer to before it is written anywhere: a user group
     * that is a plain name, a user name the user rules allow and a job name
     * that is one plain job name. Returns why it is refused, or null.
     */
    static String unsafeName(String kind, Map it) {
        String group = Values.s(it, "group");
        String name = Values.s(it, "name");
        if (kind.equals("users") || kind.equals("groups") || kind.equals("inheritance")) {
            // Refuses a blank group, one containing "/", "\", ":", NUL or "..", and one starting
            // with a dot: "../x" and ".hidden" fail, "Sales" passes.
            if (group.trim().equals("") || group.indexOf('/') >= 0 || group.indexOf('\\') >= 0 || group.indexOf(':') >= 0
                    || group.indexOf('\0') >= 0 || group.indexOf("..") >= 0 || group.startsWith(".")) {
                return "the user group name " + group + " is not one plain name";
            }
        }
        if (kind.equals("users") && Common.isUnsafeUsername(name)) {
            return "the user name " + name + " is not one the user rules allow";
        }
        if (kind.equals("jobs")) {
            // Only a name that safeName() leaves as it is passes.
            String stored = JobScheduler.safeName(com.branevik.client.Common.dots(name));
            // A name passes only if dots() plus safeName() leaves it unchanged, so any name those
            // would alter is refused rather than stored under another name.
            if (name.trim().equals("") || !stored.equals(name)) {
                return "the job name " + name + " is not one plain job name";
            }
            // The -1 limit keeps trailing empty parts, so "a/" splits into "a" and "" and is
            // refused, as is "/a". "a/b" passes; "a./b" and "a /b" fail on the trailing dot or
            // space.
            String[] parts = name.split("/", -1);
            for (int x = 0; x < parts.length; x++) {
                if (parts[x].trim().equals("") || parts[x].equals(".") || parts[x].equals("..")
                        || parts[x].endsWith(".") || parts[x].endsWith(" ")) {
                    return "the job name " + name + " is not one plain job name";
                }
            }
        }
        return null;
    }

    /**
     * A refused name, or an item whose copy failed, counts as failed. The error list stops growing at 200 entries, but the counts
     * keep going.
     */
    static void refusedByName(String kind, Map it, Map counts, String why) {
        // The counts map lives inside status under "kinds", so it is changed only under the status
        // monitor, like every other count update in the run.
        synchronized (status) {
            counts.put("failed", Values.n(counts, "failed", 0L) + 1L);
            List errors = (List) status.get("errors");
            // Past 200 entries errors are no longer recorded, but "failed" still goes up, so the
            // count can exceed the length of the list.
            if (errors.size() < 200) {
                errors.add(Values.of("kind", kind, "group", Values.s(it, "group"), "name", Values.s(it, "name"),
                        "error", why));
            }
        }
    }

    /** Read-only: per kind, how many items the other server has, this one has, both have and only it has. */
    public static Map preview(String from) throws Exception {
        LinkedHashMap out = new LinkedHashMap();
        for (int k = 0; k < KINDS.length; k++) {
            // One "seed.list" call per kind with a 60 second limit; nothing here catches, so one
            // failed call ends the whole preview. With 10 of theirs, 7 of mine and 4 matching
            // keys, the result is both 4 and new 6.
            Object o = Cluster.links.call(from, "seed.list", Values.of("kind", KINDS[k]), false, 60000L);
            List theirs = Values.list((Map) o, "items");
            List mine = list(KINDS[k]);
            HashSet mk = keys(KINDS[k], mine);
            int both = 0;
            for (int x = 0; x < theirs.size(); x++) {
                if (mk.contains(key(KINDS[k], (Map) theirs.get(x)))) {
                    both++;
                }
            }
            out.put(KINDS[k], Values.of("theirs", (long) theirs.size(), "mine", (long) mine.size(),
                    "both", (long) both, "new", (long) (theirs.size() - both)));
        }
        return out;
    }

    public static Map status() {
        synchronized (status) {
            // A copy of the top map, the "errors" list, the "kinds" map and each count map in it.
            LinkedHashMap out = new LinkedHashMap(status);
            if (status.get("errors") != null) {
                out.put("errors", new ArrayList((List) status.get("errors")));
            }
            if (status.get("kinds") != null) {
                LinkedHashMap kinds = new LinkedHashMap();
                for (Object e : ((Map) status.get("kinds")).entrySet()) {
                    kinds.put(((Map.Entry) e).getKey(), new LinkedHashMap((Map) ((Map.Entry) e).getValue()));
                }
                out.put("kinds", kinds);
            }
            return out;
        }
    }

    static void set(String key, Object value) {
        synchronized (status) {
            status.put(key, value);
        }
    }

    /** Start a seeding run from one active server of the cluster, in the background. One run at a time. */
    public static synchronized void run(String from, List kinds, boolean replace, String by) throws Exception {
        // All three checks come before the status reset, so a refused start leaves the last run's
        // status as it was.
        if (running != null && running.isAlive()) {
            throw new Exception("A seeding run is under way already.");
        }
        Member m = ClusterStore.own().byId(from);
        if (m == null || !m.active() || !m.server()) {
            throw new Exception("No active server of the cluster has the id " + from + ".");
        }
        if (Cluster.links == null || !Cluster.links.up(from)) {
            throw new Exception("This server has no link with " + m.name + " right now.");
        }
        // The errors list and kinds map are in place before the thread starts, so seedKind() and
        // refusedByName() can cast them without a null check.
        synchronized (status) {
            status.clear();
            status.put("state", "running");
            status.put("from", m.name);
            status.put("replace", replace);
            status.put("started", System.currentTimeMillis());
            status.put("errors", new ArrayList());
            status.put("kinds", new LinkedHashMap());
        }
        running = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int k = 0; k < KINDS.length; k++) {
                        // A null or empty kinds list means every kind. Otherwise only the named
                        // ones run, always in KINDS order whatever order they were given in, and
                        // unknown names are ignored.
                        if (kinds != null && kinds.size() > 0 && !kinds.contains(KINDS[k])) {
                            continue;
                        }
                        seedKind(from, KINDS[k], replace);
                    }
                    set("state", "done");
                } catch (Throwable t) {
                    set("state", "failed");
                    set("error", String.valueOf(t.getMessage() == null ? t.toString() : t.getMessage()));
                }
                set("finished", System.currentTimeMillis());
                // Each status() call here makes a new copy; the run has already ended, so all
                // three read the same final values.
                Cluster.log(0, "seeding from " + status().get("from") + " ended: " + status().get("state")
                        + ", " + ((List) status().get("errors")).size() + " error(s), by " + by + ".");
            }
        }, "Cluster seed from " + m.name);
        // A daemon thread, so a run still under way does not keep the JVM from exiting.
        running.setDaemon(true);
        running.start();
    }

    static void seedKind(String from, String kind, boolean replace) throws Exception {
        // The counts are registered before the list is fetched, so if "seed.list" throws, the kind
        // still shows with zeros; the exception reaches run()'s thread, which marks the run failed
        // and seeds no later kind.
        Map counts = Values.of("listed", 0L, "copied", 0L, "skipped", 0L, "failed", 0L);
        synchronized (status) {
            ((Map) status.get("kinds")).put(kind, counts);
        }
        Object listed = Cluster.links.call(from, "seed.list", Values.of("kind", kind), false, 60000L);
        List theirs = Values.list((Map) listed, "items");
        // This server's keys are taken once, before any writes, and are not updated as items
        // arrive.
        HashSet mine = keys(kind, list(kind));
        ArrayList wanted = new ArrayList();
        for (int x = 0; x < theirs.size(); x++) {
            Map it = (Map) theirs.get(x);
            String why = unsafeName(kind, it);
            if (why != null) {
                // Refused before anything is asked for: the names come from
                // the other server and are not trusted.
                refusedByName(kind, it, counts, why);
            } else if (replace || !mine.contains(key(kind, it))) {
                // With replace, every allowed name is wanted. Without it, only keys missing here:
                // theirs a, b, c and mine b give wanted a and c, and skipped 1.
                wanted.add(it);
            } else {
                synchronized (status) {
                    counts.put("skipped", Values.n(counts, "skipped", 0L) + 1L);
                }
            }
        }
        synchronized (status) {
            // "listed" is the full count from the other server, refused names included.
            counts.put("listed", (long) theirs.size());
        }
        // 120 wanted items make three calls, of 50, 50 and 20.
        for (int x = 0; x < wanted.size(); x += BATCH) {
            List batch = wanted.subList(x, Math.min(wanted.size(), x + BATCH));
            // The keys of this batch alone, so an item answered in the wrong batch is refused as
            // well.
            HashSet asked = keys(kind, batch);
            Object got = Cluster.links.call(from, "seed.get", Values.of("kind", kind, "items", new ArrayList(batch)), false, 120000L);
            List items = Values.list((Map) got, "items");
            for (int y = 0; y < items.size(); y++) {
                Map it = (Map) items.get(y);
                try {
                    // An empty "error" means the other server read the item; anything else is
                    // counted as failed with that text.
                    if (!Values.s(it, "error").equals("")) {
                        throw new Exception(Values.s(it, "error"));
                    }
                    String why = unsafeName(kind, it);
                    if (why != null) {
                        throw new Exception(why);
                    }
                    // Only items that were asked for are written.
                    if (!asked.contains(key(kind, it))) {
                        throw new Exception("the other server sent an item that was not asked for");
                    }
                    // Checks again against the snapshot of this server's keys, in case one answer
                    // repeats a key that was already wanted.
                    if (!replace && mine.contains(key(kind, it))) {
                        synchronized (status) {
                            counts.put("skipped", Values.n(counts, "skipped", 0L) + 1L);
                        }
                        continue;
                    }
                    apply(kind, it, replace);
                    synchronized (status) {
                        counts.put("copied", Values.n(counts, "copied", 0L) + 1L);
                    }
                } catch (Exception e) {
                    // Every reason a single item fails ends up here, counted as failed with its
                    // message, and the loop goes on with the next item.
                    refusedByName(kind, it, counts, String.valueOf(e.getMessage()));
                }
            }
        }
    }

    static Object xml(String text) throws Exception {
        // The text is encoded as UTF-8 and parsed by Common.readXMLObject; each caller checks that
        // the result is a Properties.
        return Common.readXMLObject(new ByteArrayInputStream(text.getBytes("UTF8")));
    }

    /** Writes one item on this server, its name checked once more first. */
    static void apply(String kind, Map it, boolean replace) throws Exception {
        // The name is checked a third time here, so apply() refuses bad names even when called on
        // its own.
        String why = unsafeName(kind, it);
        if (why != null) {
            throw new Exception(why);
        }
        String group = Values.s(it, "group");
        String name = Values.s(it, "name");
        if (kind.equals("users")) {
            Object user = xml(Values.s(it, "user"));
            if (!(user instanceof Properties)) {
                throw new Exception("the user could not be read");
            }
            UserTools.writeUser(group, name, (Properties) user, false, false);
            if (!Values.s(it, "vfs").equals("")) {
                Object vfs = xml(Values.s(it, "vfs"));
                if (vfs instanceof Properties) {
                    UserTools.writeVFS(group, name, (Properties) vfs, false);
                }
            }
            return;
        }
        if (kind.equals("groups") || kind.equals("inheritance")) {
            Object one = xml(Values.s(it, "data"));
            if (!(one instanceof Properties)) {
                throw new Exception("the entry could not be read");
            }
            Properties now = kind.equals("groups") ? UserTools.getGroups(group) : UserTools.getInheritance(group);
            if (now == null) {
                now = new Properties();
            }
            // The merge is done on a clone rather than on the object getGroups() or
            // getInheritance() returned, then the merged whole is written back.
            now = (Properties) now.clone();
            for (Object k : ((Properties) one).keySet()) {
                // Without replace an entry already present stays as it is; with replace it is
                // overwritten. Other entries of the group are kept either way.
                if (!replace && now.containsKey(k)) {
                    continue;
                }
                now.put(k, ((Properties) one).get(k));
            }
            if (kind.equals("groups")) {
                UserTools.writeGroups(group, now, false);
            } else {
                UserTools.writeInheritance(group, now, false);
            }
            return;
        }
        if (kind.equals("jobs")) {
            if (name.indexOf("..") >= 0) {
                throw new Exception("bad job name");
            }
            Properties request = new Properties();
            request.put("name", name);
            // The job XML is URL-encoded into "data" next to the checked name and passed to
            // AdminControls.addJob; a String reply starting with "FAILURE" becomes this item's
            // error.
            request.put("data", URLEncoder.encode(Values.s(it, "data"), "UTF-8"));
            Object r = AdminControls.addJob(request, "(CONNECT)", false);
            if (r instanceof String && r.toString().startsWith("FAILURE")) {
                throw new Exception(r.toString());
            }
            return;
        }
        if (kind.equals("roles")) {
            Object role = xml(Values.s(it, "data"));
            if (!(role instanceof Properties)) {
                throw new Exception("the role could not be read");
            }
            String id = ((Properties) role).getProperty("id", "").trim();
            // Compared trimmed and ignoring case, so "ops" matches a role whose id is "Ops".
            if (!id.equalsIgnoreCase(name.trim())) {
                // What came back is not the role that was asked for.
                throw new Exception("the other server sent role " + id + " for " + name);
            }
            // An existing role is left alone without replace; apply() returns normally, so
            // seedKind() still counts the item as copied.
            if (!replace && RoleStore.role(id) != null) {
                return;
            }
            String r = RoleStore.save((Properties) role, "cluster seed");
            if (r != null) {
                throw new Exception(r);
            }
            return;
        }
        if (kind.equals("job_key")) {
            // The same rule for the job key: without replace, an existing key file is kept and the
            // item still counts as copied.
            if (!replace && new File_S(RbacJobKey.path()).exists()) {
                return;
            }
            RbacJobKey.receive(Values.s(it, "data"));
        }
    }
}
