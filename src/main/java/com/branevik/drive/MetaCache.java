package com.branevik.drive;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Remote folder knowledge for the filesystem driver.
 *
 * Every mutation flows through put / move / remove / installEmpty, which update the in-memory listing
 * synchronously, so a folder that has been read once knows everything done to it through this cache
 * since. A per-folder generation counter lets a separate listing thread adopt its result only when
 * nothing local happened meanwhile.
 *
 * Folders with more than big_folder entries are not listed whole on lookup; single items are stat'ed
 * and cached as singles instead. Cached folders expire after meta_ttl_ms and are listed again then.
 * Whenever a listing finds a folder whose contents differ from what was last seen, the affected files
 * are handed to file_changed.
 */
public class MetaCache {

    /**
     * A folder's cached contents. items is keyed by display name (NFC when enabled) and holds the
     * server's item, whose name may be spelled differently. lower maps a lowercased display name
     * to its stored spelling and is only filled when case_insensitive. at is when the listing was
     * built and drives freshness.
     */
    static class Listing {
        final LinkedHashMap<String, RemoteItem> items = new LinkedHashMap<String, RemoteItem>();
        final HashMap<String, String> lower = new HashMap<String, String>();
        final long at;
        Listing(long at) { this.at = at; }
        /**
         * Copies only the maps. The RemoteItems are shared, which is fine because they are
         * immutable.
         */
        Listing copy(long at) {
            Listing l = new Listing(at);
            l.items.putAll(items);
            l.lower.putAll(lower);
            return l;
        }
    }

    /**
     * One stat result. A null item records that the path was absent, so repeated lookups of a
     * missing path make no round trip while it stays fresh.
     */
    static class Single {
        final RemoteItem item;   // null = known not to exist
        final long at;
        Single(RemoteItem item, long at) { this.item = item; this.at = at; }
    }

    final RemoteApi api;
    final DriveConfig cfg;
    final Connectivity net;
    /**
     * Access-ordered (third argument true), so removeEldestEntry drops the least recently used
     * folder. In this mode even get() reorders the map, so reads need the object's lock as much as
     * writes do.
     */
    final LinkedHashMap<String, Listing> dirs = new LinkedHashMap<String, Listing>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        protected boolean removeEldestEntry(Map.Entry<String, Listing> e) { return size() > MAX_DIRS; }
    };
    final LinkedHashMap<String, Single> singles = new LinkedHashMap<String, Single>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        protected boolean removeEldestEntry(Map.Entry<String, Single> e) { return size() > MAX_SINGLES; }
    };

    static final int MAX_DIRS = 4000;
    static final int MAX_SINGLES = 20000;
    // Last change time per folder (bounded by eviction).
    final LinkedHashMap<String, Long> changed = new LinkedHashMap<String, Long>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        protected boolean removeEldestEntry(Map.Entry<String, Long> e) { return size() > MAX_DIRS; }
    };
    // Called with the path of each file a fresh listing shows as changed or gone; fired outside this
    // object's lock.
    volatile Consumer<String> file_changed;
    /**
     * Entry count from the last server listing per folder key. It is filled even when that listing
     * is discarded, and only clear() empties it.
     */
    final HashMap<String, Integer> sizes = new HashMap<String, Integer>();
    /**
     * Last gen_counter value given to a folder key. Values come from one ever-increasing counter,
     * so a folder never gets back an earlier value, even after its entry was replaced.
     */
    final HashMap<String, Long> generation = new HashMap<String, Long>();
    /**
     * One monitor per folder key, so a folder is listed by at most one thread at a time. Lock
     * order is always the folder monitor first, then this.
     */
    final ConcurrentHashMap<String, Object> fetch_locks = new ConcurrentHashMap<String, Object>();
    long gen_counter = 0;

    /**
     * Its modified time is fixed when the class loads.
     */
    static final RemoteItem ROOT = new RemoteItem("", true, 0, System.currentTimeMillis(), 0);

    public MetaCache(RemoteApi api, DriveConfig config, Connectivity connectivity) {
        this.api = api;
        cfg = config;
        net = connectivity;
    }

    // --- small helpers

    String key(String path) {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
        // dotted and dotless i.
        return cfg.case_insensitive ? path.toLowerCase(Locale.ROOT) : path;
    }

    String display(String server_name) {
        return cfg.nfc ? Normalizer.normalize(server_name, Normalizer.Form.NFC) : server_name;
    }

    /**
     * "/a/b" gives "/a"; both "/a" and "/" give "/".
     */
    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    /**
     * "/a/b" gives "b"; "/" gives "".
     */
    static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String child(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    /**
     * Tries the exact name first, then any case variant through lower.
     */
    RemoteItem get(Listing l, String name) {
        RemoteItem item = l.items.get(name);
        if(item == null && cfg.case_insensitive) {
            String d = l.lower.get(name.toLowerCase(Locale.ROOT));
            if(d != null) item = l.items.get(d);
        }
        return item;
    }

    /**
     * Returns the spelling an entry is stored under, or null when absent.
     */
    String listedName(Listing l, String name) {
        if(l.items.containsKey(name)) return name;
        if(cfg.case_insensitive) return l.lower.get(name.toLowerCase(Locale.ROOT));
        return null;
    }

    /**
     * Translate a display-space path into the path the server knows.
     *
     * Each part is looked up in the cached listing of its parent, or in the cached single when the
     * parent is not listed, and replaced by the server's name found there. Parts that are not cached
     * are kept as given. No round trip is made.
     */
    public String toRemote(String path) {
        if(path.equals("/")) return "/";
        // The path must start with "/". "/a/b" splits into ["a", "b"].
        String[] parts = path.substring(1).split("/");
        StringBuilder remote = new StringBuilder();
        String display_dir = "/";
        synchronized(this) {
            for(int x = 0; x < parts.length; x++) {
                String part = parts[x];
                Listing l = dirs.get(key(display_dir));
                String server = part;
                if(l != null) {
                    RemoteItem item = get(l, part);
                    // An empty server name keeps the part as given.
                    if(item != null && !item.name.equals("")) server = item.name;
                }else {
                    Single s = singles.get(key(child(display_dir, part)));
                    if(s != null && s.item != null && !s.item.name.equals("")) server = s.item.name;
                }
                remote.append('/').append(server);
                display_dir = child(display_dir, part);
            }
        }
        return remote.toString();
    }

    boolean fresh(long at) {
        // While offline, every cached entry counts as fresh, so the cache keeps answering.
        return net.offline() || System.currentTimeMillis() - at < cfg.meta_ttl_ms;
    }

    // --- lookups

    /**
     * Item for an absolute path, or null if it does not exist. Answer order: fresh parent listing,
     * fresh single, fresh own listing (we know it is a folder), otherwise stat on big folders or
     * fetch the parent.
     */
    public RemoteItem lookup(String path) throws IOException {
        if(path.equals("/")) return ROOT;
        String parent = parent(path), name = name(path);
        synchronized(this) {
            Listing l = dirs.get(key(parent));
            // A fresh parent listing is authoritative: a name missing from it yields null without
            // a round trip.
            if(l != null && fresh(l.at)) return get(l, name);
            Single s = singles.get(key(path));
            if(s != null && fresh(s.at)) return s.item;
            Listing own = dirs.get(key(path));
            // A cached listing of the path proves it is a folder. Without a parent entry, an item
            // is made up with modified set to the listing's time.
            if(own != null && fresh(own.at)) {
                Listing pl = dirs.get(key(parent));
                RemoteItem known = (pl == null ? null : get(pl, name));
                return (known != null && known.dir) ? known : new RemoteItem(name, true, 0, own.at, 0);
            }
        }
        if(net.offline()) throw new DriveError(3, "Offline, and " + path + " is not cached");
        boolean big;
        synchronized(this) {
            Integer n = sizes.get(key(parent));
            // Unknown size counts as not big, so the first lookup in a folder lists it whole.
            big = (n != null && n > cfg.big_folder);
        }
        if(big) return statOne(path);
        Listing l;
        try {
            l = fetch(parent, false);
        }catch(DriveError e) {
            // The parent itself being absent (errno 2 or 7) means the path is absent too.
            if(e.errno == 2 || e.errno == 7) return null;
            throw e;
        }
        synchronized(this) {
            // Read under the lock because put and remove change installed listings in place.
            return get(l, name);
        }
    }

    RemoteItem statOne(final String path) throws IOException {
        String remote = toRemote(path);
        RemoteItem item = net.call(new Connectivity.Call<RemoteItem>() {
			@Override
			public RemoteItem run() throws IOException {
				return api.stat(remote);
			}
		});
        // Name the item after the translated remote path.
        item = item == null ? null : item.withName(name(remote));
        synchronized(this) {
            // A null result is cached as well, as a known absence.
            singles.put(key(path), new Single(item, System.currentTimeMillis()));
        }
        return item;
    }

    /**
     * Displayed listing of a folder. A fresh cached listing is returned without a round trip; a
     * stale or missing one is fetched again. Force always reaches the server unless offline.
     */
    public LinkedHashMap<String, RemoteItem> listing(String dir, boolean force) throws IOException {
        Listing l = fetch(dir, force);
        synchronized(this) {
            // Returns a copy so callers can iterate without the lock while mutations edit the
            // installed listing.
            return new LinkedHashMap<String, RemoteItem>(l.items);
        }
    }

    Listing fetch(final String dir, boolean force) throws IOException {
        String k = key(dir);
        Object lock = fetch_locks.computeIfAbsent(k, key -> new Object());
        synchronized(lock) {
            for(int attempt = 0; attempt < 3; attempt++) {
                long gen;
                synchronized(this) {
                    Listing l = dirs.get(k);
                    if(l != null && (net.offline() || (!force && fresh(l.at)))) return l;
                    // Snapshot of the folder's generation taken before the round trip, compared
                    // again when installing.
                    gen = generation.containsKey(k) ? generation.get(k) : 0;
                }
                if(net.offline()) throw new DriveError(3, "Offline, and " + dir + " is not cached");
                // toRemote translates this folder's name from the parent's cached listing; list the
                // parent first when nothing about it is cached.
                if(!dir.equals("/")) {
                    boolean known;
                    synchronized(this) {
                        known = dirs.containsKey(key(parent(dir))) || singles.containsKey(k);
                    }
                    // Server and display names only differ with case folding or NFC, so otherwise
                    // the parent is not needed. The recursion climbs up to the first ancestor that
                    // is known, or to the root.
                    if(!known && (cfg.case_insensitive || cfg.nfc)) fetch(parent(dir), false);
                }
                String remote = toRemote(dir);
                List<RemoteItem> items = net.call(new Connectivity.Call<List<RemoteItem>>() {
					@Override
					public List<RemoteItem> run() throws IOException {
						return api.list(remote);
					}
				});
                Listing l = new Listing(System.currentTimeMillis());
                for(int x = 0; x < items.size(); x++) {
                    RemoteItem item = items.get(x);
                    // Two server names that map to the same display name keep only the later one.
                    String d = display(item.name);
                    l.items.put(d, item);
                    if(cfg.case_insensitive) l.lower.put(d.toLowerCase(Locale.ROOT), d);
                }
                List<String> touched = null;
                boolean installed = false;
                synchronized(this) {
                    long now_gen = generation.containsKey(k) ? generation.get(k) : 0;
                    sizes.put(k, items.size());
                    // An unchanged generation means no put, remove, move or invalidate touched
                    // this folder while it was being listed.
                    if(now_gen == gen) {
                        Listing old = dirs.put(k, l);
                        // Record the change time and the affected files when the new listing differs
                        // from the one it replaces.
                        if(old != null && differs(old, l)) {
                            changed.put(k, l.at);
                            touched = changedFiles(old, l);
                        }
                        // The new listing answers for direct children, so their singles are
                        // dropped. Deeper singles are kept.
                        if(singles.size() > 0) dropSinglesUnder(dir, false);
                        installed = true;
                    }
                }
                if(installed) {
                    // The volatile is read once. Callbacks run outside this object's lock, and a
                    // failing one does not stop the rest.
                    Consumer<String> tell = file_changed;
                    if(tell != null && touched != null)
                        for(String name : touched) try{ tell.accept(child(dir, name)); }catch(RuntimeException ignore){}
                    return l;
                }
                // a local mutation raced us: fetch again rather than adopting a map with a gap
                force = true;
            }
            throw new DriveError(3, "Folder " + dir + " kept changing while it was listed");
        }
    }

    /**
     * Folders count only by presence and type. Files also compare size, and modified times within
     * 2000 ms are taken as equal (10000 against 11999 is equal, against 12001 is not). With equal
     * sizes, and every new key found in the old listing, the two key sets are the same.
     */
    static boolean differs(Listing before, Listing now) {
        if(before.items.size() != now.items.size()) return true;
        for(Map.Entry<String, RemoteItem> e : now.items.entrySet()) {
            RemoteItem o = before.items.get(e.getKey()), n = e.getValue();
            if(o == null || o.dir != n.dir) return true;
            if(!n.dir && (o.size != n.size || Math.abs(o.modified - n.modified) > 2000)) return true;
        }
        return false;
    }

    /** Names of the files that changed, vanished or turned into folders between two listings. */
    static List<String> changedFiles(Listing before, Listing now) {
        List<String> out = new ArrayList<String>();
        for(Map.Entry<String, RemoteItem> e : before.items.entrySet()) {
            RemoteItem o = e.getValue();
            if(o.dir) continue;
            RemoteItem n = now.items.get(e.getKey());
            if(n != null && !n.dir && n.size == o.size && Math.abs(n.modified - o.modified) <= 2000) continue;
            out.add(e.getKey());
        }
        return out;
    }

    /** Timestamp (ms) of the last change recorded for this folder (0 = none yet). */
    public synchronized long changedAt(String dir) {
        Long c = changed.get(key(dir));
        return c == null ? 0 : c;
    }

    /**
     * Reload a folder at once if its cached listing has expired and it is not a big folder. Errors
     * are ignored. Returns the folder's change stamp.
     */
    public long refreshIfStale(String dir) {
        boolean due;
        synchronized(this) {
            Listing l = dirs.get(key(dir));
            Integer n = sizes.get(key(dir));
            due = (l != null && !fresh(l.at) && (n == null || n <= cfg.big_folder));
        }
        if(due) try{ fetch(dir, false); }catch(IOException ignore){}
        return changedAt(dir);
    }

    // --- local mutations

    void bump(String dir) { generation.put(key(dir), ++gen_counter); }

    /** Folder contents are known to differ from before (e.g. after our own upload). */
    public synchronized void localChange(String dir) {
        // The stamp only moves forward.
        Long had = changed.get(key(dir));
        long now = System.currentTimeMillis();
        if(had == null || had < now) changed.put(key(dir), now);
    }

    /**
     * The bump makes any fetch of the parent that is in flight discard its result instead of
     * losing this entry.
     */
    public synchronized void put(String path, RemoteItem item) {
        String parent = parent(path), name = name(path);
        bump(parent);
        localChange(parent);
        Listing l = dirs.get(key(parent));
        if(l != null) {
            String old = listedName(l, name);
            if(old != null && !old.equals(name)) remove(l, old); // case change: drop the old spelling
            l.items.put(name, item);
            if(cfg.case_insensitive) l.lower.put(name.toLowerCase(Locale.ROOT), name);
        }
        singles.put(key(path), new Single(item, System.currentTimeMillis()));
    }

    void remove(Listing l, String name) {
        String d = listedName(l, name);
        if(d == null) return;
        l.items.remove(d);
        if(cfg.case_insensitive) l.lower.remove(d.toLowerCase(Locale.ROOT));
    }

    public synchronized void remove(String path) {
        String parent = parent(path);
        bump(parent);
        localChange(parent);
        Listing l = dirs.get(key(parent));
        if(l != null) remove(l, name(path));
        // The bumps make any fetch of the folder or a subfolder that is in flight discard its result.
        bump(path);
        String pk = key(path) + "/";
        for(String f : fetch_locks.keySet()) if(f.startsWith(pk)) bump(f);
        // Records the path as known absent.
        singles.put(key(path), new Single(null, System.currentTimeMillis()));
        dropTree(path);
    }

    /** A folder was created. No listing is fetched: we know the folder is empty. */
    public synchronized void installEmpty(String dir) {
        // An empty listing stays fresh for meta_ttl_ms, so the new folder is not listed before
        // then.
        bump(dir);
        dirs.put(key(dir), new Listing(System.currentTimeMillis()));
    }

    public synchronized void move(String from, String to, RemoteItem item) {
        String fp = parent(from), tp = parent(to);
        bump(fp);
        bump(tp);
        localChange(fp);
        localChange(tp);
        Listing fl = dirs.get(key(fp));
        if(fl != null) remove(fl, name(from));
        singles.put(key(from), new Single(null, System.currentTimeMillis()));
        Listing tl = dirs.get(key(tp));
        // the entry is stored under the destination's name
        RemoteItem moved = item.withName(name(to));
        if(tl != null) {
            // Removes an existing destination under any case spelling before the new entry is
            // added.
            remove(tl, name(to));
            tl.items.put(name(to), moved);
            if(cfg.case_insensitive) tl.lower.put(name(to).toLowerCase(Locale.ROOT), name(to));
        }
        singles.put(key(to), new Single(moved, System.currentTimeMillis()));
        if(item.dir) {
            // fix cached listings of the folder itself and everything under it 
            String fk = key(from), fk_slash = fk + "/";
            // The keys are copied because the loop removes entries from dirs.
            List<String> keys = new ArrayList<String>(dirs.keySet());
            HashMap<String, Listing> moved_dirs = new HashMap<String, Listing>();
            for(int x = 0; x < keys.size(); x++) {
                String k = keys.get(x);
                if(k.equals(fk) || k.startsWith(fk_slash)) {
                    // Moving "/a" to "/c" re-keys "/a/x" as "/c/x". Keys are collected first, so a
                    // re-keyed entry cannot be matched again.
                    moved_dirs.put(key(to) + k.substring(fk.length()), dirs.remove(k));
                    // The bump on the old key makes a fetch of the old path that is in flight
                    // discard its result.
                    bump(k);
                }
            }
            dirs.putAll(moved_dirs);
            dropSinglesUnder(from, true);
            generation.put(key(to), ++gen_counter);
        }
    }

    /** Forget one folder's listing so the next access fetches it from the server. */
    public synchronized void invalidate(String dir) {
        // Without the bump, a fetch that is in flight would install the listing again.
        bump(dir);
        dirs.remove(key(dir));
    }

    public synchronized void clear() {
        dirs.clear();
        singles.clear();
        sizes.clear();
        changed.clear();
    }

    void dropTree(String path) {
        String k = key(path), prefix = k + "/";
        Iterator<String> it = dirs.keySet().iterator();
        while(it.hasNext()) {
            String d = it.next();
            if(d.equals(k) || d.startsWith(prefix)) it.remove();
        }
        dropSinglesUnder(path, true);
    }

    void dropSinglesUnder(String dir, boolean deep) {
        // The prefix is "/" for the root, otherwise for example "/a/". Non-deep removes "/a/x" but
        // keeps "/a/x/y" and "/a" itself.
        String k = key(dir), prefix = k.equals("/") ? "/" : k + "/";
        Iterator<String> it = singles.keySet().iterator();
        while(it.hasNext()) {
            String s = it.next();
            if(!s.startsWith(prefix) || s.length() == prefix.length()) continue;
            if(deep || s.indexOf('/', prefix.length()) < 0) it.remove(); // direct children are replaced by a fresh listing
        }
    }

    public synchronized int cachedFolders() {
        return dirs.size();
    }
}
