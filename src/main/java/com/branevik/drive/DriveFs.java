/*
 * Serves filesystem calls (attributes, listings, open, read, write, create, delete, mkdir, rename,
 * times and extended attributes) by combining the server's folder picture held in MetaCache with
 * per-file FileState objects whose content lives in the ContentStore cache. The path-level tables
 * (files by key(path), the local_children overlay of files the server does not list, open handles,
 * upload and rename claims on names, and xattrs) are changed under the single lock object, while
 * per-file fields use the FileState's own monitor. Writes make a state dirty; release, flush or
 * fsync hands it to the Uploader, whose thread calls uploadOne to check for a conflict, send the
 * content, verify its size and then follow renames or deletes made during the upload.
 * holdName/releaseName and uploading_paths keep a rename and an upload from claiming the same name
 * at the same time.
 */
package com.branevik.drive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The virtual file system. All filesystem operations are implemented against a cached
    picture of the remote folders plus the local cache files.

    Lock order inside a single call: DriveFs lock first, FileState lock last. */
public class DriveFs {

	public static final class Attr {
		public boolean dir;
		public long size;
		public long modified;   // milliseconds
		public long created;

		public Attr(boolean dir, long size, long modified, long created){
			this.dir = dir;
			this.size = size;
			this.modified = modified;
			// A caller passing zero or a negative creation time gets the modification time
			// instead, so an item without a creation time still reports one.
			this.created = created > 0 ? created : modified;
		}
	}

	/**
	 * One open descriptor: id is the number handed out and looked up in handles, and write decides
	 * whether write, ftruncate, flush and fsync act. last_end starts at -1, so at first only a
	 * read at offset 0 counts as sequential.
	 */
	static final class Handle {
		final long id;
		final FileState f;
		final boolean write;
		long last_end = -1;   // for read-ahead pattern detection

		Handle(long id, FileState f, boolean write){
			this.id = id;
			this.f = f;
			this.write = write;
		}
	}

	/**
	 * Kept-local names: never sent to the server, skipped in server listings and held only as
	 * local state. The constructor adds cfg.local_only_names, and isJunk also matches any name
	 * starting with "._".
	 */
	static final String[] JUNK = {
			".DS_Store", ".Spotlight-V100", ".Trashes", ".fseventsd", ".TemporaryItems", ".VolumeIcon.icns", "Icon\r",
			".metadata_never_index", ".metadata_never_index_unless_rootfs", ".hidden", ".localized",
			"desktop.ini", "Desktop.ini", "Thumbs.db", "thumbs.db", "ehthumbs.db", "autorun.inf",
			"$RECYCLE.BIN", "System Volume Information", ".com.apple.timemachine.donotpresent", ".apdisk"
	};

	final DriveConfig cfg;
	final RemoteApi api;
	final Connectivity net;
	final DriveLog log;
	final MetaCache meta;
	final ContentStore store;
	final Uploader uploader;

	final Object lock = new Object();
	/**
	 * Keyed by key(path), so on a case-insensitive drive paths differing only in case share one
	 * entry. A detached state is removed from here but may live on while a handle or an upload
	 * still references it.
	 */
	final HashMap<String, FileState> files = new HashMap<String, FileState>();          // key(path) -> state
	/**
	 * Children that server listings lack (kept-local files and files not yet uploaded), keyed by
	 * key(parent) and then key(name); readdir merges them in and rmdir checks them. A folder with
	 * no such children has no entry.
	 */
	final HashMap<String, LinkedHashMap<String, FileState>> local_children = new HashMap<String, LinkedHashMap<String, FileState>>();
	final HashMap<Long, Handle> handles = new HashMap<Long, Handle>();
	final HashSet<String> junk = new HashSet<String>();
	final HashSet<String> junk_lower = new HashSet<String>();
	/**
	 * Root's creation time, the lower bound of its modification time, and the time given to the
	 * .metadata_never_index marker.
	 */
	final long mount_time = System.currentTimeMillis();
	final ThreadPoolExecutor readahead;
	/**
	 * Incremented under lock for each new handle, so ids start at 1 and are not reused during a
	 * run.
	 */
	long next_handle = 1;
	final HashMap<String, FileState> uploading_paths = new HashMap<String, FileState>();   // key(path) -> the state whose upload is running there

	/**
	 * True when f's current path is claimed by someone else: an upload of a different state, or a
	 * running rename. An upload of f itself does not count.
	 */
	boolean pathBusy(FileState f){
		synchronized (lock){
			FileState other = uploading_paths.get(key(f.path));
			if(other != null && other != f) return true;           // a different file is uploading to this path
			return held.containsKey(key(f.path));                  // a rename is about to take this path
		}
	}
	/**
	 * A count per key(path), because two renames may target the same name; the name stays held
	 * until every holder has released it.
	 */
	final HashMap<String, Integer> held = new HashMap<String, Integer>();   // paths held by a running rename

	/**
	 * Waits up to 120 seconds for an upload to that name to finish, waking at least every 500 ms
	 * and on the notifyAll from releaseName or the end of uploadOne; wait gives up the lock
	 * meanwhile. Only then is the hold counted, so on a timeout or interrupt nothing is held and
	 * the caller must not call releaseName.
	 */
	void holdName(String path) throws DriveError {
		String k = key(path);
		long end = System.currentTimeMillis() + 120000;
		synchronized (lock){
			while(uploading_paths.containsKey(k)){
				long left = end - System.currentTimeMillis();
				if(left <= 0) throw new DriveError(3, "An upload to " + path + " is still running; try again");
				try{ lock.wait(Math.min(left, 500)); }catch(InterruptedException ie){
					throw new DriveError(3, "interrupted");
				}
			}
			Integer n = held.get(k);
			held.put(k, n == null ? 1 : n + 1);
		}
	}

	/**
	 * Decrements the count and removes the key once it would reach zero, so two holds of one name
	 * need two releases. notifyAll wakes other holdName callers; hurry runs after the lock is
	 * left.
	 */
	void releaseName(String path){
		String k = key(path);
		synchronized (lock){
			Integer n = held.get(k);
			if(n != null && n > 1) held.put(k, n - 1);
			else held.remove(k);
			lock.notifyAll();
		}
		uploader.hurry();   // uploads skipped while the name was held may run now
	}
	/**
	 * Last quota and the time it was last asked for; statfs refreshes them at most once a minute.
	 * volatile because statfs reads and writes them without the lock.
	 */
	volatile long[] quota = null;
	volatile long quota_at = 0;

	/**
	 * Builds the caches, the junk sets, the read-ahead pool and the uploader, then adopts the
	 * states the store loaded. The pool has download_threads threads that may time out when idle,
	 * a queue of 64 and DiscardPolicy, so read-ahead requests beyond that are dropped silently
	 * instead of blocking a reader.
	 */
	public DriveFs(DriveConfig cfg, RemoteApi api, Connectivity net, DriveLog log) throws IOException {
		this.cfg = cfg;
		this.api = api;
		this.net = net;
		this.log = log;
		this.meta = new MetaCache(api, cfg, net);
		this.store = new ContentStore(cfg, api, net, log);
		this.store.fs = this;
		for(int x = 0; x < JUNK.length; x++) junk.add(JUNK[x]);
		String[] extra = cfg.local_only_names.split(",");
		// Entries are trimmed and empty ones, such as one after a trailing comma, are ignored.
		for(int x = 0; x < extra.length; x++) if(!extra[x].trim().equals("")) junk.add(extra[x].trim());
		// Built after the extras are added, so isJunk matches those case-insensitively as well.
		for(String j : junk) junk_lower.add(j.toLowerCase(Locale.ROOT));
		readahead = new ThreadPoolExecutor(cfg.download_threads, cfg.download_threads, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(64), new ThreadPoolExecutor.DiscardPolicy());
		readahead.allowCoreThreadTimeOut(true);
		uploader = new Uploader(this);
		// adopt cached files from the last run
		List<FileState> loaded = store.load();
		int dirty = 0;
		synchronized (lock){
			for(int x = 0; x < loaded.size(); x++){
				FileState f = loaded.get(x);
				files.put(key(f.path), f);
				// A kept-local state, or one the server has no file for yet, can only be listed
				// through the overlay.
				if(f.local_only || !f.remote_exists) addLocalChild(f);
				if(f.dirty) dirty++;
			}
		}
		if(dirty > 0) log.info(dirty + " file(s) with unsent changes from the last run will be uploaded.");
		for(int x = 0; x < loaded.size(); x++){   // scheduled once every state is registered
			if(loaded.get(x).dirty) uploader.schedule(loaded.get(x));
		}
	}

	/**
	 * The constructor only schedules uploads; this starts the uploader.
	 */
	public void start(){
		uploader.start();
	}

	// ===================== path handling =====================

	String norm(String path) throws DriveError {
		// Canonical form: root for null, empty or "/", NFC when cfg.nfc is set, backslashes turned
		// into slashes, trailing slashes stripped and a leading slash added; "docs\a.txt/" becomes
		// "/docs/a.txt". NUL, any "." or ".." segment and any segment over 255 UTF-8 bytes are
		// refused, so a name of 100 three-byte characters (300 bytes) fails.
		if(path == null || path.equals("") || path.equals("/")) return "/";
		if(path.indexOf(0) >= 0) throw new DriveError(9, "NUL in a name");
		if(cfg.nfc && !Normalizer.isNormalized(path, Normalizer.Form.NFC))
			path = Normalizer.normalize(path, Normalizer.Form.NFC);
		path = path.replace('\\', '/');
		while(path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
		if(!path.startsWith("/")) path = "/" + path;
		String[] parts = path.split("/");
		for(int x = 0; x < parts.length; x++){
			if(parts[x].equals(".") || parts[x].equals(".."))
				throw new DriveError(9, "relative name");
			if(parts[x].getBytes(StandardCharsets.UTF_8).length > 255)
				throw new DriveError(15, parts[x]);
		}
		return path;
	}

	/**
	 * Searched anywhere in the last name, so "a%2Fb" is refused while "100%" and "%zz" pass.
	 */
	static final java.util.regex.Pattern PERCENT_ESCAPE = java.util.regex.Pattern.compile("%[0-9A-Fa-f]{2}");

	/** norm() plus the server's name rule: no % followed by two hex digits. */
	String newName(String path) throws DriveError {
		// Only the last segment is checked against the pattern.
		path = norm(path);
		if(PERCENT_ESCAPE.matcher(name(path)).find())
			throw new DriveError(9, "The server cannot store a name with % followed by two hex digits: " + name(path));
		return path;
	}

	/**
	 * Key for files, local_children, uploading_paths, held and xattrs; with case_insensitive
	 * "/A/B.txt" and "/a/b.txt" map to one entry. The paths stored in states keep their case.
	 */
	String key(String path){
		return cfg.case_insensitive ? path.toLowerCase(Locale.ROOT) : path;
	}

	boolean isJunk(String name){
		if(name.startsWith("._")) return true;   // AppleDouble twins
		// On a case-insensitive drive "THUMBS.DB" is junk; on a case-sensitive one only the listed
		// spellings are.
		return cfg.case_insensitive ? junk_lower.contains(name.toLowerCase(Locale.ROOT)) : junk.contains(name);
	}

	static String parent(String path){
		return MetaCache.parent(path);
	}

	static String name(String path){
		return MetaCache.name(path);
	}

	/**
	 * While an upload runs the server name is the path the upload pinned, not f.path, which a
	 * rename may already have moved; the lock guards both fields.
	 */
	String remoteOf(FileState f){
		String p;
		synchronized (lock){
			p = f.uploading && f.upload_path != null ? f.upload_path : f.path;
		}
		return meta.toRemote(p);
	}

	FileState live(String path){   // caller holds lock
		FileState f = files.get(key(path));
		// A detached state counts as absent.
		return f == null || f.detached ? null : f;
	}

	void addLocalChild(FileState f){   // caller holds lock
		String pk = key(parent(f.path));
		LinkedHashMap<String, FileState> m = local_children.get(pk);
		if(m == null) local_children.put(pk, m = new LinkedHashMap<String, FileState>());
		// Replaces any earlier overlay entry with the same key in that folder.
		m.put(key(name(f.path)), f);
	}

	void removeLocalChild(FileState f){   // caller holds lock
		String pk = key(parent(f.path));
		LinkedHashMap<String, FileState> m = local_children.get(pk);
		if(m == null) return;
		// Removes the entry only if it is this state, so a stale state cannot drop a newer one
		// that took the same name; the folder's map goes when empty.
		if(m.get(key(name(f.path))) == f) m.remove(key(name(f.path)));
		if(m.isEmpty()) local_children.remove(pk);
	}

	/**
	 * Clearing dirty under the state's monitor stops it counting as unsent. With a handle open or
	 * an upload running the cache is kept; release() or the end of uploadOne deletes it later.
	 */
	void detach(FileState f){   // caller holds lock; drops the state, and its cache once nothing uses it
		if(files.get(key(f.path)) == f) files.remove(key(f.path));
		removeLocalChild(f);
		f.detached = true;
		synchronized (f){
			f.dirty = false;
		}
		if(f.open_count == 0 && !f.uploading) store.delete(f);
	}

	/** Move a file's state to a new path. Caller holds lock. Used on rename. */
	void rekey(FileState f, String to){
		if(files.get(key(f.path)) == f) files.remove(key(f.path));
		// Overlay membership is decided before the path changes, so the state leaves the old
		// folder's overlay and joins the new folder's.
		boolean local = f.local_only || !f.remote_exists;
		if(local) removeLocalChild(f);
		f.path = to;
		files.put(key(to), f);
		if(local) addLocalChild(f);
		// Persists the new path so a restart finds the state under it.
		store.writeJournal(f);
	}

	// ===================== attributes =====================

	Attr attrOf(FileState f){
		synchronized (f){
			// A local state never reports a folder, and its creation time equals its modification
			// time.
			return new Attr(false, f.size, f.modified, f.modified);
		}
	}

	static Attr attrOf(RemoteItem item){
		return new Attr(item.dir, item.size, item.modified, item.created);
	}

	/** True when local content must be served instead of fetching the server's copy. */
	static boolean localWins(FileState f){
		synchronized (f){
			// Any one condition suffices: a kept-local or never-uploaded file has no server copy,
			// and a dirty, open-for-write or uploading one has content the server lacks.
			return f.local_only || f.dirty || !f.remote_exists || f.open_write > 0 || f.uploading;
		}
	}

	public Attr getattr(String path) throws IOException {
		path = norm(path);
		// Root is never looked up; its time is the later of the mount time and the root's change
		// time from refreshIfStale.
		if(path.equals("/")) return new Attr(true, 0, Math.max(mount_time, meta.refreshIfStale("/")), mount_time);
		FileState f;
		synchronized (lock){
			f = live(path);
		}
		// A state whose local content wins answers before junk names are refused and before the
		// server is asked, so a just-created or kept-local file is visible without any server
		// call.
		if(f != null && localWins(f)) return attrOf(f);
		String name = name(path);
		if(isJunk(name)){
			// this marker is always reported as an empty file
			if(name.equals(".metadata_never_index")) return new Attr(false, 0, mount_time, mount_time);
			throw new DriveError(2, path);
		}
		RemoteItem item = meta.lookup(path);
		if(item == null){
			// The server no longer has the file, so a clean cached state is dropped; forgetDeleted
			// leaves one whose local content wins alone.
			if(f != null) forgetDeleted(f, path);
			throw new DriveError(2, path);
		}
		return folderAttr(path, item, true);
	}

	/** A folder's modification time is the later of the server's time and its cache's newest change. */
	Attr folderAttr(String path, RemoteItem item, boolean refresh){
		Attr attr = attrOf(item);
		if(!item.dir) return attr;
		// refresh may fetch a listing; readdir passes false and uses the cached change time, so
		// listing a folder does not refresh every subfolder. A folder with server time 1000 and
		// cache change 1500 reports 1500.
		long changed = refresh ? meta.refreshIfStale(path) : meta.changedAt(path);
		return changed > attr.modified ? new Attr(true, attr.size, changed, attr.created) : attr;
	}

	public long folderChanged(String path) throws IOException {
		return meta.refreshIfStale(norm(path));
	}

	/** Drops a clean state whose file is gone from the server. */
	void forgetDeleted(FileState f, String path){
		synchronized (lock){
			// Rechecked under the lock because the state may have been dirtied, opened for writing
			// or replaced since the caller looked it up.
			if(live(path) == f && !localWins(f)) detach(f);
		}
	}

	public Attr fgetattr(long fh) throws IOException {
		// Answers from the handle's state without asking the server.
		return attrOf(handle(fh).f);
	}

	// ===================== directories =====================

	public LinkedHashMap<String, Attr> readdir(String path) throws IOException {
		path = norm(path);
		// Any other folder must exist on the server and be a folder before it is listed.
		if(!path.equals("/")){   // root always exists
			if(isJunk(name(path))) throw new DriveError(2, path);
			RemoteItem d = meta.lookup(path);
			if(d == null) throw new DriveError(2, path);
			if(!d.dir) throw new DriveError(7, path);
		}
		// A possibly cached listing; rmdir and renameHeld pass true for a fresh one.
		LinkedHashMap<String, RemoteItem> items = meta.listing(path, false);
		LinkedHashMap<String, Attr> out = new LinkedHashMap<String, Attr>();
		synchronized (lock){
			for(Map.Entry<String, RemoteItem> e : items.entrySet()){
				String n = e.getKey();
				if(isJunk(n)) continue;
				FileState f = live(MetaCache.child(path, n));
				// A server file with a live state whose local content wins shows the local size
				// and time, such as a file being written; folders use server attributes.
				out.put(n, f != null && !e.getValue().dir && localWins(f) ? attrOf(f) : folderAttr(MetaCache.child(path, n), e.getValue(), false));
			}
			LinkedHashMap<String, FileState> locals = local_children.get(key(path));
			// Overlay entries not already listed are added. On a case-insensitive drive a server
			// name differing only in case counts as listed, so the server's spelling is kept and
			// no near-duplicate appears.
			if(locals != null) for(FileState f : locals.values()){
				if(f.detached) continue;
				String n = name(f.path);
				boolean listed = out.containsKey(n);
				if(!listed && cfg.case_insensitive) for(String k : out.keySet()) if(k.equalsIgnoreCase(n)) listed = true;
				if(!listed) out.put(n, attrOf(f));
			}
		}
		return out;
	}

	// ===================== files =====================

	public long open(String path, boolean write, boolean truncate) throws IOException {
		path = norm(path);
		FileState f;
		synchronized (lock){
			f = live(path);
		}
		// Three paths: no state yet, so the server item is looked up and a new state attached to
		// it; a clean state with no open handle, checked against the server first; or a state
		// whose content wins or that is already open, used as it is.
		if(f == null){
			if(isJunk(name(path))) throw new DriveError(2, path);
			RemoteItem item = meta.lookup(path);
			if(item == null) throw new DriveError(2, path);
			if(item.dir) throw new DriveError(8, path);
			synchronized (lock){
				// Looked up again under the lock because another open may have created the state
				// while the server was asked; the first one is kept.
				f = live(path);
				if(f == null){
					f = store.newState();
					f.path = path;
					f.attachRemote(item);
					files.put(key(path), f);
				}
			}
		}else if(!localWins(f) && f.open_count == 0){
			// a clean cached copy is checked against the server before the first handle opens
			RemoteItem item = null;
			boolean tolerated = false;
			try{
				item = meta.lookup(path);
			}catch(OfflineException oe){
				// the cache serves it if already present
			}catch(DriveError e){
				if(e.errno != 3) throw e;
				// errno 3 is treated like being offline: the cached copy is kept and opened.
				tolerated = true;
			}
			// Only a definite "gone" while online drops the cached state; offline or errno 3
			// leaves item null and falls through to open the cached copy.
			if(item == null && !tolerated && !net.offline()){
				synchronized (lock){
					if(live(path) == f && !localWins(f)) detach(f);
				}
				throw new DriveError(2, path);
			}
			if(item != null){
				if(item.dir) throw new DriveError(8, path);
				synchronized (f){
					// dirty is rechecked under the monitor because a writer may have started
					// meanwhile; a server item of another size or time replaces the cached base.
					if(!f.dirty && !item.sameVersion(f.base_size, f.base_modified)) f.resetTo(item);   // picks up changes made elsewhere
				}
			}
		}
		synchronized (lock){
			// A delete that raced the lookups detached the state; a handle on it would point at a
			// dropped file.
			if(f.detached) throw new DriveError(2, path);
			if(truncate) f.truncate(0);
			// open_count and open_write change only under lock, and release() undoes both.
			f.open_count++;
			if(write) f.open_write++;
			f.last_access = System.currentTimeMillis();
			Handle h = new Handle(next_handle++, f, write);
			handles.put(h.id, h);
			return h.id;
		}
	}

	public long create(String path) throws IOException {
		boolean junk_name = isJunk(name(norm(path)));   // kept-local names skip the server's name rule
		path = junk_name ? norm(path) : newName(path);
		String name = name(path);
		String parent = parent(path);
		FileState old;
		synchronized (lock){
			// A kept-local name conflicts with any live state; a server name only with one whose
			// local content wins.
			old = live(path);
			if(old != null && (junk_name || localWins(old)))    // a clean server file is a normal create
				throw new DriveError(6, path);
		}
		if(!junk_name){
			// A name the server already has is refused even when no state exists for it.
			RemoteItem existing = meta.lookup(path);
			if(existing != null) throw new DriveError(6, path);
			if(old != null) forgetDeleted(old, path);   // a clean state of a file gone from the server
		}
		if(!parent.equals("/")){
			RemoteItem p = meta.lookup(parent);
			if(p == null) throw new DriveError(2, parent);
			if(!p.dir) throw new DriveError(7, parent);
		}
		long id;
		synchronized (lock){
			// Rechecked under the lock because another create may have taken the name while the
			// server was asked.
			if(live(path) != null) throw new DriveError(6, path);
			FileState f = store.newState();
			f.path = path;
			f.local_only = junk_name;
			f.attachNew(System.currentTimeMillis());
			files.put(key(path), f);
			// Listed through the overlay until an upload makes the server list it.
			addLocalChild(f);
			f.open_count++;
			f.open_write++;
			f.last_access = System.currentTimeMillis();
			store.writeJournal(f);   // survives a crash right after create
			Handle h = new Handle(next_handle++, f, true);
			handles.put(h.id, h);
			id = h.id;
		}
		// Records a local change on the parent folder; kept-local files leave it alone.
		if(!junk_name) meta.localChange(parent);
		return id;
	}

	Handle handle(long fh) throws DriveError {
		// An unknown or already released id fails with error 4.
		synchronized (lock){
			Handle h = handles.get(fh);
			if(h == null) throw new DriveError(4, "handle " + fh);
			return h;
		}
	}

	public int read(long fh, ByteBuffer dst, long offset) throws IOException {
		Handle h = handle(fh);
		FileState f = h.f;
		int n;
		try{
			// The state may fetch missing parts; offline and uncached becomes error 3.
			n = f.read(dst, offset);
		}catch(OfflineException oe){
			throw new DriveError(3, "Offline: " + f.path + " is not cached", oe);
		}
		f.last_access = System.currentTimeMillis();
		// A read at offset 0 or exactly where this handle's last read ended is sequential. Reads
		// at 0 returning 65536 and then at 65536 both qualify; a jump to 1000000 does not, but it
		// moves last_end, so the next contiguous read qualifies again.
		boolean sequential = offset == h.last_end || offset == 0;
		h.last_end = offset + n;
		if(sequential && n > 0 && cfg.readahead_chunks > 0 && !net.offline()){
			// read ahead the next part so sequential readers rarely wait
			final long from = offset + n;
			// Covers readahead_chunks chunks past the data just returned; 4 chunks of 1048576
			// bytes ask for 4194304 bytes starting at offset + n.
			final long len = (long)cfg.readahead_chunks * cfg.chunk_size;
			boolean needed;
			synchronized (f){
				// Skipped when from is at or past fetch_limit, leaving nothing to fetch, or when
				// the range, capped at fetch_limit, is already present.
				needed = from < f.fetch_limit && !f.present(from, Math.min(len, f.fetch_limit - from));
			}
			// The pool may drop the task when full and failures are only logged, so read-ahead
			// never delays or fails the read itself.
			if(needed) readahead.execute(new Runnable(){
				public void run(){
					try{
						f.ensure(from, len);
					}catch(Exception e){
						log.debug("read-ahead of " + f.path + " stopped: " + e);
					}
				}
			});
		}
		return n;
	}

	public int write(long fh, ByteBuffer src, long offset) throws IOException {
		Handle h = handle(fh);
		if(!h.write) throw new DriveError(4, "not open for writing");
		try{
			return h.f.write(src, offset);
		}catch(OfflineException oe){
			throw new DriveError(3, "Offline: the part of " + h.f.path + " this write changes is not cached", oe);
		}catch(IOException ioe){
			// A local IOException whose message mentions "space" in any case becomes error 10 with
			// the message kept; other IOExceptions pass unchanged.
			if(ioe.getMessage() != null && ioe.getMessage().toLowerCase().indexOf("space") >= 0)
				throw new DriveError(10, "The local disk is full: " + ioe.getMessage(), ioe);
			throw ioe;
		}
	}

	public void flush(long fh) throws IOException {
		Handle h = handle(fh);
		// Uploads synchronously on flush only with upload_on_close; otherwise release() schedules
		// the upload.
		if(h.write && cfg.upload_on_close) syncUpload(h.f);
	}

	public void fsync(long fh) throws IOException {
		Handle h = handle(fh);
		if(!h.write) return;
		// fsync waits for the upload of a dirty file from a write handle regardless of
		// upload_on_close.
		syncUpload(h.f);
	}

	void syncUpload(FileState f) throws IOException {
		synchronized (f){
			// Nothing to do for a clean or kept-local file; the journal is written first so the
			// dirty state survives a crash during the upload.
			if(!f.dirty || f.local_only) return;
		}
		store.writeJournal(f);
		uploader.uploadNow(f);
	}

	public void release(long fh) throws IOException {
		Handle h;
		synchronized (lock){
			// Removing the handle first makes a second release of the same id a no-op.
			h = handles.remove(fh);
			if(h == null) return;
			FileState f = h.f;
			f.open_count--;
			if(h.write){
				f.open_write--;
				f.last_close = System.currentTimeMillis();
			}
			if(f.detached){   // last handle for a deleted file
				if(f.open_count == 0 && !f.uploading) store.delete(f);
				return;
			}
		}
		FileState f = h.f;
		boolean dirty;
		synchronized (f){
			dirty = f.dirty;
		}
		// A closing write handle saves the journal and hands a dirty server file to the uploader;
		// a read-only close only flushes pending journals. Afterwards the store is asked to make
		// room.
		if(h.write){
			store.writeJournal(f);
			if(dirty && !f.local_only){
				uploader.schedule(f);
				meta.localChange(parent(f.path));
			}
		}else{
			store.flushJournals();
		}
		store.makeRoom(f, 0);
	}

	public void truncate(String path, long len) throws IOException {
		path = norm(path);
		// Opens a write handle without truncating, so open's server check and the open_write count
		// apply, and the handle is released even if truncation fails.
		long fh = open(path, true, false);
		try{
			handle(fh).f.truncate(len);
		}finally{
			release(fh);
		}
	}

	public void ftruncate(long fh, long len) throws IOException {
		Handle h = handle(fh);
		if(!h.write) throw new DriveError(4, "not open for writing");
		h.f.truncate(len);
	}

	public void unlink(String path) throws IOException {
		path = norm(path);
		String name = name(path);
		// Two cases finish locally under the lock: a junk name, which exists only as local state,
		// and a file created here that the server never got.
		synchronized (lock){
			FileState f = live(path);
			if(isJunk(name)){   // junk files are local only
				if(f == null) throw new DriveError(2, path);
				detach(f);
				return;
			}
			if(f != null && !f.remote_exists){   // created here, never uploaded
				if(f.uploading) f.pending_delete = true;   // the running upload deletes itself when it ends
				detach(f);
				return;
			}
		}
		RemoteItem item = meta.lookup(path);
		if(item == null) throw new DriveError(2, path);
		if(item.dir) throw new DriveError(8, path);
		FileState f;
		synchronized (lock){
			// Rechecked after the server lookup because an upload may have started meanwhile.
			f = live(path);
			if(f != null && f.uploading){
				// the name goes now; the upload deletes its file on the server when it ends
				f.pending_delete = true;
				detach(f);
				meta.remove(path);
				return;
			}
		}
		// The server delete comes first; the cache and the state change only after it succeeds, so
		// a failed call leaves the file visible.
		final String remote = meta.toRemote(path);
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.delete(remote);
				return null;
			}
		});
		synchronized (lock){
			meta.remove(path);
			f = live(path);
			if(f != null) detach(f);
			// Extended attributes of the path go with the file.
			xattrDrop(path);
		}
	}

	public void mkdir(String path) throws IOException {
		path = newName(path);
		if(path.equals("/")) throw new DriveError(6, path);
		// Kept-local names cannot be folders.
		if(isJunk(name(path))) throw new DriveError(5, "kept local, not made on the server: " + path);
		synchronized (lock){
			if(live(path) != null) throw new DriveError(6, path);
		}
		if(meta.lookup(path) != null) throw new DriveError(6, path);
		String parent = parent(path);
		if(!parent.equals("/")){
			RemoteItem p = meta.lookup(parent);
			if(p == null) throw new DriveError(2, parent);
			if(!p.dir) throw new DriveError(7, parent);
		}
		final String remote = meta.toRemote(path);
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.mkdir(remote);
				return null;
			}
		});
		// The folder is cached with the current time as both times, and an empty listing is
		// installed for it.
		long now = System.currentTimeMillis();
		meta.put(path, new RemoteItem(name(remote), true, 0, now, now));
		meta.installEmpty(path);
	}

	public void rmdir(String path) throws IOException {
		path = norm(path);
		if(path.equals("/")) throw new DriveError(1, "the drive's root");
		RemoteItem item = meta.lookup(path);
		if(item == null) throw new DriveError(2, path);
		if(!item.dir) throw new DriveError(7, path);
		// check a fresh listing - the cache may miss a file another client created
		LinkedHashMap<String, RemoteItem> children = meta.listing(path, true);
		// Junk names on the server do not keep the folder from being removed.
		for(String n : children.keySet()) if(!isJunk(n)) throw new DriveError(11, path);
		List<FileState> overlay = new ArrayList<FileState>();
		synchronized (lock){
			LinkedHashMap<String, FileState> locals = local_children.get(key(path));
			if(locals != null) for(FileState f : locals.values()){
				if(f.detached) continue;
				if(f.local_only) overlay.add(f);   // keep-local file - removed along with the folder
				else throw new DriveError(11, path);   // created here but not uploaded yet
			}
		}
		// The server delete comes before any local change; kept-local files inside are detached
		// only after it succeeds.
		final String remote = meta.toRemote(path);
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.delete(remote);
				return null;
			}
		});
		synchronized (lock){
			for(int x = 0; x < overlay.size(); x++) detach(overlay.get(x));      // gone along with the server's rmdir
			meta.remove(path);
			xattrDrop(path);
		}
	}

	public void rename(String from, String to) throws IOException {
		from = norm(from);
		boolean to_junk = isJunk(name(norm(to)));   // see create()
		to = to_junk ? norm(to) : newName(to);
		if(from.equals(to)) return;
		if(from.equals("/") || to.equals("/")) throw new DriveError(9, "the drive's root");
		// Keys are compared with a trailing slash, so moving /a to /ab is allowed but /a to /a/b
		// is refused.
		if(key(to).startsWith(key(from) + "/")) throw new DriveError(9, "a folder cannot move into itself");
		// On a case-insensitive drive a case-only rename such as /Notes.txt to /notes.txt keeps
		// the same key, and its destination is not treated as an existing file.
		boolean case_only = cfg.case_insensitive && key(from).equals(key(to));
		String from_name = name(from);
		String to_name = name(to);
		{
		FileState f;
		synchronized (lock){
			f = live(from);
		}
		boolean junk_from = isJunk(from_name);
		boolean junk_to = isJunk(to_name);
		// A rename that touches a kept-local name is handled locally and takes no name hold.
		if(junk_from || junk_to){
			renameOverlay(from, to, f, junk_from, junk_to);
			return;
		}
		holdName(to);   // held until the rename lands, so this name cannot start uploading underneath
		try{
			renameHeld(from, to, case_only, to_name);
		}finally{
			releaseName(to);
		}
		return;
		}
	}
	/**
	 * Does the rename while `to` is held. A file created here and never uploaded has no server
	 * item to look up. An existing destination must be of the same kind, and a destination folder
	 * must be empty apart from junk and kept-local files; it is deleted on the server first.
	 * Folders go to renameFolder, a never-uploaded file is only rekeyed, an uploading file is
	 * moved locally and followMoves renames it once its upload ends; otherwise the server rename
	 * runs and the cache follows it.
	 */
	void renameHeld(String from, String to, boolean case_only, String to_name) throws IOException {
		FileState f;
		synchronized (lock){
			f = live(from);
		}
		boolean local_new = f != null && !f.remote_exists;
		RemoteItem src = null;
		if(!local_new){
			src = meta.lookup(from);
			if(src == null) throw new DriveError(2, from);
		}
		boolean src_dir = src != null && src.dir;
		String to_parent = parent(to);
		if(!to_parent.equals("/")){
			RemoteItem p = meta.lookup(to_parent);
			if(p == null) throw new DriveError(2, to_parent);
			if(!p.dir) throw new DriveError(7, to_parent);
		}
		FileState tf;
		synchronized (lock){
			// A case-only rename's destination is the source itself, so no destination state or
			// item is taken.
			tf = case_only ? null : live(to);
		}
		RemoteItem dst = case_only ? null : meta.lookup(to);
		boolean dst_dir = dst != null && dst.dir;
		if(dst != null || tf != null){
			if(src_dir && !dst_dir) throw new DriveError(7, to);
			if(!src_dir && dst_dir) throw new DriveError(8, to);
			if(dst_dir){
				LinkedHashMap<String, RemoteItem> children = meta.listing(to, true);
				for(String n : children.keySet()) if(!isJunk(n)) throw new DriveError(11, to);
				synchronized (lock){
					LinkedHashMap<String, FileState> locals = local_children.get(key(to));
					if(locals != null) for(FileState c : locals.values()) if(!c.detached && !c.local_only) throw new DriveError(11, to);   // keep-local files do not count
				}
				final String rto = meta.toRemote(to);   // the empty destination folder goes first
				net.call(new Connectivity.Call<Void>(){
					@Override
					public Void run() throws IOException {
						api.delete(rto);
						return null;
					}
				});
				meta.remove(to);
				dst = null;
			}
		}
		if(src_dir){
			renameFolder(from, to, src);
			return;
		}
		if(local_new){
			synchronized (lock){
				if(f.detached) throw new DriveError(2, from);
				if(tf != null && tf != f) detach(tf);
				rekey(f, to);
				if(dst != null && !dst.dir){   // overwriting a server file: adopt its version as the base
					synchronized (f){
						f.remote_exists = true;
						f.base_size = dst.size;
						f.base_modified = dst.modified;
					}
					removeLocalChild(f);   // name exists remotely - it appears in remote listings now
				}
				xattrMove(from, to);
			}
			store.writeJournal(f);
			// A closed dirty file is scheduled now; one still open for writing is scheduled when
			// its writer releases it.
			if(f.open_write == 0 && f.dirty) uploader.schedule(f);
			return;
		}
		synchronized (lock){
			f = live(from);
			if(f != null && f.uploading){
				// Rename it while the upload runs. The upload keeps sending under the old path's name.
				if(tf != null && tf != f) detach(tf);
				rekey(f, to);
				meta.move(from, to, src);
				xattrMove(from, to);
				return;
			}
		}
		final String rfrom = meta.toRemote(from);
		final String rto = MetaCache.child(meta.toRemote(to_parent), to_name);
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.rename(rfrom, rto, true);
				return null;
			}
		});
		synchronized (lock){
			meta.move(from, to, src.withName(to_name));
			if(tf != null && tf != f && !tf.detached) detach(tf);   // overwritten file
			// Looked up again after the server call, since another call may have replaced the
			// state meanwhile.
			f = live(from);
			if(f != null) rekey(f, to);
			xattrMove(from, to);
		}
	}

	/** Move from or to a kept-local name. */
	void renameOverlay(String from, String to, FileState f, boolean junk_from, boolean junk_to) throws IOException {
		// A kept-local source must be a live kept-local state, and a server file may not take a
		// kept-local name.
		if(junk_from && (f == null || !f.local_only))
			throw new DriveError(2, from);
		if(!junk_from && junk_to)
			throw new DriveError(5, "a server file cannot take a name that is kept local: " + to);
		synchronized (lock){
			FileState tf = live(to);
			if(junk_to){   // keep-local to keep-local: nothing on the server changes
				if(tf != null && tf != f) detach(tf);
				rekey(f, to);
				xattrMove(from, to);
				return;
			}
		}
		// keep-local -> server name: the destination may hold a server file
		RemoteItem dst = meta.lookup(to);
		// A folder at the destination refuses the move; a server file there becomes the base of
		// the upload.
		if(dst != null && dst.dir) throw new DriveError(8, to);
		synchronized (lock){
			FileState tf = live(to);
			if(tf != null && tf != f) detach(tf);
			// Taken out of the old overlay while local_only is still set; rekey then puts it in
			// the new folder's overlay only if the server has no file there, so "Thumbs.db"
			// renamed to a new name "notes.txt" stays listed until its upload.
			removeLocalChild(f);
			f.local_only = false;
			synchronized (f){
				f.dirty = true;   // the server has never seen this content
				f.version++;
				// an overwritten server file is the base of the upload
				f.remote_exists = dst != null;
				f.base_size = dst == null ? 0 : dst.size;
				f.base_modified = dst == null ? 0 : dst.modified;
				f.fetch_limit = 0;   // nothing to fetch from the server
			}
			rekey(f, to);   // an open handle writes through to the new name from here on
			xattrMove(from, to);
		}
		if(f.open_write == 0) uploader.schedule(f);   // an open file uploads when its writer closes
	}

	/**
	 * Renames the folder on the server, then moves its cache entry, every state whose key lies
	 * under the old folder, and the xattrs of the folder and everything below it. States are
	 * collected first and rekeyed afterwards because rekey changes files while it would be
	 * iterated. With from /a and to /b, /a/x/y.txt becomes /b/x/y.txt by replacing the first
	 * from.length() characters.
	 */
	void renameFolder(String from, String to, RemoteItem src) throws IOException {
		final String rfrom = meta.toRemote(from);
		final String rto = MetaCache.child(meta.toRemote(parent(to)), name(to));
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.rename(rfrom, rto, false);
				return null;
			}
		});
		synchronized (lock){
			meta.move(from, to, src.withName(name(to)));
			// The trailing slash keeps a state under /ab from matching a rename of /a.
			String fk = key(from) + "/";
			List<FileState> moved = new ArrayList<FileState>();
			for(Iterator<Map.Entry<String, FileState>> it = files.entrySet().iterator(); it.hasNext();){
				Map.Entry<String, FileState> e = it.next();
				if(e.getKey().startsWith(fk)) moved.add(e.getValue());
			}
			for(int x = 0; x < moved.size(); x++){
				FileState f = moved.get(x);
				rekey(f, to + f.path.substring(from.length()));
			}
			// xattrs of the folder and everything under it follow the move
			HashMap<String, HashMap<String, byte[]>> xs = new HashMap<String, HashMap<String, byte[]>>();
			for(Iterator<Map.Entry<String, HashMap<String, byte[]>>> it = xattrs.entrySet().iterator(); it.hasNext();){
				Map.Entry<String, HashMap<String, byte[]>> e = it.next();
				if(!e.getKey().equals(key(from)) && !e.getKey().startsWith(fk)) continue;
				xs.put(key(to) + e.getKey().substring(key(from).length()), e.getValue());
				it.remove();
			}
			// Collected separately and added after the loop so the new keys are not met again
			// while iterating.
			xattrs.putAll(xs);
		}
	}

	public void utimens(String path, long mtime_ms) throws IOException {
		path = norm(path);
		if(mtime_ms < 0) return;   // no time given
		final long when = mtime_ms;
		FileState f;
		synchronized (lock){
			f = live(path);
			if(f != null){
				boolean local;
				synchronized (f){
					// The localWins test without open_write: a clean file open for writing still
					// has its time set on the server.
					local = f.local_only || f.dirty || !f.remote_exists || f.uploading;
					if(local) f.modified = when;
				}
				if(local){
					if(f.uploading) f.mtime_dirty = true;   // applied to the server once the upload ends
					store.writeJournal(f);
					return;
				}
			}
		}
		if(isJunk(name(path))) throw new DriveError(2, path);
		RemoteItem item = meta.lookup(path);
		if(item == null) throw new DriveError(2, path);
		final String remote = meta.toRemote(path);
		net.call(new Connectivity.Call<Void>(){
			@Override
			public Void run() throws IOException {
				api.setModified(remote, when);
				return null;
			}
		});
		// The cache and the state take the new time only after the server accepted it.
		meta.put(path, item.withSizeAndModified(item.size, when));
		synchronized (lock){
			f = live(path);
		}
		if(f != null) synchronized (f){
			// The base time follows only for a clean state whose base size still matches the
			// server, so the next open's version check does not mistake this time change for a
			// change made elsewhere.
			if(!f.dirty && f.base_size == item.size) f.base_modified = when;
			f.modified = when;
		}
		if(f != null) store.writeJournal(f);
	}

	// ===================== filesystem info =====================

	public long[] statfs() throws IOException {   // {block size, total blocks, free blocks} in 4 KB units
		long block = 4096;
		long now = System.currentTimeMillis();
		// quota_at is set before the call, so a failing quota call is retried only after a minute
		// while the last good quota stays in use.
		if(now - quota_at > 60000 && !net.offline()){
			quota_at = now;
			try{
				quota = net.call(new Connectivity.Call<long[]>(){
					@Override
					public long[] run() throws IOException {
						return api.quota();
					}
				});
			}catch(IOException ioe){
				log.debug("quota: " + ioe);
			}
		}
		long[] q = quota;
		// Fixed values are reported until any quota has been obtained.
		if(q == null) return new long[]{block, 27487790694400L / block, 26388279066624L / block};
		// q[0] is taken as total and q[1] as free bytes; total is at least one block and free
		// never negative, so 10000000 total bytes give 2441 blocks.
		return new long[]{block, Math.max(1, q[0] / block), Math.max(0, q[1] / block)};
	}

	// ===================== xattrs (metadata overlay) =====================

	final HashMap<String, HashMap<String, byte[]>> xattrs = new HashMap<String, HashMap<String, byte[]>>();
	/**
	 * Limits per value and per path; a path's values together may not exceed MAX_XATTR_TOTAL.
	 */
	static final long MAX_XATTR_VALUE = 256 * 1024;
	static final long MAX_XATTR_TOTAL = 1024 * 1024;

	/**
	 * getattr makes the call fail for a path that does not exist. The total counts the new value
	 * in place of an old one of the same name: four values of 250000 bytes (1000000) with one
	 * replaced by 260000 give 1010000 and pass, while a fifth of 100000 gives 1100000 and is
	 * refused.
	 */
	public void setxattr(String path, String name, byte[] value, boolean create_only, boolean replace_only) throws IOException {
		path = norm(path);
		getattr(path);
		if(value.length > MAX_XATTR_VALUE) throw new DriveError(10, "attribute too large");
		synchronized (lock){
			HashMap<String, byte[]> m = xattrs.get(key(path));
			if(create_only && m != null && m.containsKey(name)) throw new DriveError(6, name);
			if(replace_only && (m == null || !m.containsKey(name))) throw new DriveError(13, name);
			long total = value.length;
			if(m != null) for(Map.Entry<String, byte[]> e : m.entrySet())
				if(!e.getKey().equals(name)) total += e.getValue().length;
			if(total > MAX_XATTR_TOTAL) throw new DriveError(10, "attributes too large");
			if(m == null) xattrs.put(key(path), m = new HashMap<String, byte[]>());
			// Stored as a copy, so later changes to the caller's array do not alter it.
			m.put(name, value.clone());
		}
	}

	public byte[] getxattr(String path, String name) throws IOException {
		path = norm(path);
		getattr(path);
		synchronized (lock){
			HashMap<String, byte[]> m = xattrs.get(key(path));
			byte[] v = m == null ? null : m.get(name);
			if(v == null) throw new DriveError(13, name);
			return v;
		}
	}

	public java.util.List<String> listxattr(String path) throws IOException {
		path = norm(path);
		getattr(path);
		synchronized (lock){
			HashMap<String, byte[]> m = xattrs.get(key(path));
			return m == null ? new ArrayList<String>() : new ArrayList<String>(m.keySet());
		}
	}

	public void removexattr(String path, String name) throws IOException {
		path = norm(path);
		// Unlike the other xattr calls this does not check that the path exists; the path's map
		// goes when its last name is removed.
		synchronized (lock){
			HashMap<String, byte[]> m = xattrs.get(key(path));
			if(m == null || m.remove(name) == null) throw new DriveError(13, name);
			if(m.isEmpty()) xattrs.remove(key(path));
		}
	}

	void xattrMove(String from, String to){   // caller holds lock; follows a rename
		HashMap<String, byte[]> m = xattrs.remove(key(from));
		// When the source has no attributes the destination's are discarded too, so a renamed file
		// never inherits those of the file it overwrote.
		if(m != null) xattrs.put(key(to), m); else xattrs.remove(key(to));
	}

	void xattrDrop(String path){
		xattrs.remove(key(path));
	}

	// ===================== upload (called by the Uploader thread) =====================

	void uploadOne(FileState f) throws IOException {
		// Runs on the uploader thread. Under lock it snapshots version and base and claims the
		// path in uploading_paths, returning at once for a state that is detached, kept-local,
		// clean or already uploading, or whose path another upload or a rename has claimed. Once
		// claimed, the finally block gives the claim back.
		String path;
		long version;
		boolean base_exists;
		long bsize, bmod;
		synchronized (lock){
			if(f.detached || f.local_only || f.uploading) return;
			synchronized (f){
				if(!f.dirty) return;
				// version shows whether edits arrived during the upload; the base is the server's
				// file as it was when this copy was based on it.
				version = f.version;
				base_exists = f.remote_exists;
				bsize = f.base_size;
				bmod = f.base_modified;
			}
			if(uploading_paths.containsKey(key(f.path))) return;   // another upload already sends a file with this name
			if(held.containsKey(key(f.path))) return;             // a rename claims this path
			f.uploading = true;
			f.upload_path = f.path;                // pinned while renames move f.path
			path = f.upload_path;
			// Cleared so only time changes made during this upload are sent afterwards by
			// followMoves.
			f.mtime_dirty = false;
			uploading_paths.put(key(path), f);
		}
		try{
			long size;
			synchronized (f){
				size = f.size;
			}
			f.ensure(0, size);   // the whole content must be local
			final String remote = meta.toRemote(path);
			// conflict check: has the server's file changed since we got it?
			RemoteItem cur = net.call(new Connectivity.Call<RemoteItem>(){
				@Override
				public RemoteItem run() throws IOException {
					return api.stat(remote);
				}
			});
			if(cur != null && cur.dir) throw new DriveError(8, "a folder now has the name " + path + " on the server");
			// A conflict is a server file where none was expected, or one whose size or time
			// differs from the base: a base of 100 bytes against a server file of 120 bytes is
			// one.
			boolean conflict = cur != null && (!base_exists || !cur.sameVersion(bsize, bmod));
			String target = remote;
			String target_display = path;
			// With keep_both_on_conflict the content goes up under a conflict name in the same
			// folder and the server's copy stays; otherwise the upload replaces it.
			if(conflict && cfg.keep_both_on_conflict){
				target = conflictName(remote);
				target_display = MetaCache.child(parent(path), meta.display(name(target)));
				log.warn("Conflict: " + path + " changed on the server since it was opened here (expected "
						+ (base_exists ? bsize + " bytes, modified " + bmod : "no file") + "; the server has "
						+ cur.size + " bytes, modified " + cur.modified + "). The server's copy is kept; this one is uploaded as " + target_display);
			}else if(conflict){
				log.warn("Conflict: " + path + " changed on the server; overwriting it (drive_conflict=overwrite).");
			}
			final long mtime;
			final long length;
			// Length and time are read once; the stream sends exactly length bytes even if writes
			// continue, and version tells whether they did.
			synchronized (f){
				mtime = f.modified;
				length = f.size;
			}
			final String final_target = target;
			RemoteApi.UploadSource source = new RemoteApi.UploadSource(){
				@Override
				public InputStream open() throws IOException {
					return new BoundedChannelStream(f, length);
				}

				@Override
				public long length(){
					return length;
				}
			};
			if(cfg.atomic_upload){
				// The content first goes to a hidden temporary name beside the target that
				// includes the state's id, and is then renamed onto the target, so the target name
				// is only touched after the whole content has been sent.
				final String tmp = MetaCache.child(parent(target), "." + name(target) + ".crushdrive-" + f.id + ".tmp");
				net.call(new Connectivity.Call<Void>(){
					@Override
					public Void run() throws IOException {
						api.upload(tmp, source, mtime);
						return null;
					}
				});
				net.call(new Connectivity.Call<Void>(){
					@Override
					public Void run() throws IOException {
						api.rename(tmp, final_target, true);
						return null;
					}
				});
			}else{
				net.call(new Connectivity.Call<Void>(){
					@Override
					public Void run() throws IOException {
						api.upload(final_target, source, mtime);
						return null;
					}
				});
			}
			RemoteItem after = net.call(new Connectivity.Call<RemoteItem>(){
				@Override
				public RemoteItem run() throws IOException {
					return api.stat(final_target);
				}
			});
			// The server must show exactly length bytes; otherwise an IOException ends the upload
			// before the state is marked uploaded, and it stays dirty.
			if(after == null)
				throw new IOException("The upload of " + path + " finished but the server does not show the file");
			if(after.size != length)
				throw new IOException("The upload of " + path + " finished but the server shows " + after.size + " bytes, not " + length);
			after = after.withName(name(final_target));
			log.info("Uploaded " + target_display + " (" + length + " bytes)");
			if(conflict && cfg.keep_both_on_conflict){
				meta.put(target_display, after);   // the conflict copy is a real file in its directory now
				synchronized (lock){
					synchronized (f){
						if(f.version == version){
							// nothing changed while the copy was sent - the server's content is current
							f.dirty = false;
							f.resetTo(cur);
						}else{
							// edited again after the copy was sent - only the base is current
							f.remote_exists = true;
							f.base_size = cur.size;
							f.base_modified = cur.modified;
						}
					}
				}
				meta.invalidate(parent(path));   // the folder gained the conflict copy
			}else{
				f.uploaded(version, after, mtime);
				meta.put(path, after);
			}
			// Runs while uploading is still set, so renames and deletes made meanwhile keep
			// deferring to this upload.
			followMoves(f, path, final_target, after);
		}finally{
			synchronized (lock){
				// Removes the claim only if it is still this state's.
				if(uploading_paths.get(key(path)) == f) uploading_paths.remove(key(path));
				f.uploading = false;
				f.upload_path = null;
				lock.notifyAll();   // renames wait for the upload to free its path
				// A state deleted during the upload with no handles left loses its cache now;
				// detach skipped that while uploading was set.
				if(f.detached && f.open_count == 0) store.delete(f);
				else if(!f.detached){
					// a file that now exists remotely appears in remote listings
					if(f.remote_exists && !f.local_only) removeLocalChild(f);
					else addLocalChild(f);
				}
			}
			if(!f.detached) store.writeJournal(f);
		}
	}

	/** After an upload: if the file was renamed or deleted while it went up, follow up. */
	void followMoves(FileState f, String uploaded_display, String uploaded_remote, RemoteItem after) throws IOException {
		boolean delete;
		String now_path;
		boolean send_mtime;
		synchronized (lock){
			delete = f.detached && f.pending_delete;
			now_path = f.path;
			send_mtime = f.mtime_dirty;
			f.mtime_dirty = false;
		}
		if(f.detached){
			// A newer file at the uploaded path takes the uploaded file as its base and is sent
			// again; otherwise a pending delete removes the uploaded file.
			FileState newer;
			synchronized (lock){
				newer = live(uploaded_display);
			}
			// The version bump and the new base make the newer state upload against the file just
			// sent.
			if(newer != null && newer != f){
				synchronized (newer){
					newer.dirty = true;
					newer.version++;
					newer.remote_exists = true;
					newer.base_size = after.size;
					newer.base_modified = after.modified;
				}
				uploader.schedule(newer);
				return;
			}
			if(!delete) return;
			net.call(new Connectivity.Call<Void>(){
				@Override
				public Void run() throws IOException {
					api.delete(uploaded_remote);
					return null;
				}
			});
			meta.remove(uploaded_display);
			return;
		}
		// Compared by key, so on a case-insensitive drive a case-only rename made during the
		// upload does not lead to a server rename.
		if(!f.detached && !key(now_path).equals(key(uploaded_display))){
			// renamed while uploading
			final String rto = MetaCache.child(meta.toRemote(parent(now_path)), name(now_path));
			net.call(new Connectivity.Call<Void>(){
				@Override
				public Void run() throws IOException {
					api.rename(uploaded_remote, rto, true);
					return null;
				}
			});
			meta.move(uploaded_display, now_path, after);
		}
		if(send_mtime && !f.detached){
			final long when;
			boolean dirty_again;
			synchronized (f){
				when = f.modified;
				dirty_again = f.dirty;
			}
			if(dirty_again) return;   // the follow-up upload sends the new time anyway
			final String r = meta.toRemote(now_path);
			net.call(new Connectivity.Call<Void>(){
				@Override
				public Void run() throws IOException {
					api.setModified(r, when);
					return null;
				}
			});
			synchronized (f){
				// Keeps the base in step with the time now on the server, so the next open sees no
				// change.
				f.base_modified = when;
			}
			meta.put(now_path, after.withSizeAndModified(after.size, when));
		}
	}

	/**
	 * Inserts " (conflict <stamp>)" before the last extension, the stamp being local time to the
	 * second: "report.pdf" becomes "report (conflict <stamp>).pdf". A name whose only dot is its
	 * first character, such as ".profile", gets the stamp at the end.
	 */
	static String conflictName(String remote){
		String dir = parent(remote);
		String n = name(remote);
		String stamp = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(new Date());
		int dot = n.lastIndexOf('.');
		String base = dot > 0 ? n.substring(0, dot) : n;
		String ext = dot > 0 ? n.substring(dot) : "";
		return MetaCache.child(dir, base + " (conflict " + stamp + ")" + ext);
	}

	/**
	 * Feeds an upload from the local cache and ends at len even if the file has grown since. Each
	 * read is capped at the bytes left, so with len 10 and pos 8 a 4096-byte request reads 2. A
	 * read returning zero or less ends the stream early; uploadOne's size check then fails the
	 * upload.
	 */
	static class BoundedChannelStream extends InputStream {
		final FileState f;
		final long len;
		long pos = 0;

		BoundedChannelStream(FileState f, long len){
			this.f = f;
			this.len = len;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n <= 0 ? -1 : b[0] & 255;
		}

		@Override
		public int read(byte[] b, int off, int n) throws IOException {
			if(pos >= len) return -1;
			ByteBuffer bb = ByteBuffer.wrap(b, off, (int)Math.min(n, len - pos));
			int r = f.readLocalForUpload(bb, pos);
			if(r <= 0) return -1;
			pos += r;
			return r;
		}

		/**
		 * Closing the stream leaves the state's own file open.
		 */
		@Override
		public void close(){
		}
	}

	// ===================== housekeeping surfaced to the cleaner =====================

	List<FileState> evictable(){
		// Candidates for the cleaner: clean, server-backed, closed, not uploading and holding
		// cached bytes. The list is a snapshot; dropIfIdle rechecks each state before dropping it.
		List<FileState> list = new ArrayList<FileState>();
		synchronized (lock){
			for(FileState f : files.values()){
				synchronized (f){
					if(!f.dirty && !f.local_only && f.open_count == 0 && !f.uploading && f.present_bytes > 0)
						list.add(f);
				}
			}
		}
		return list;
	}

	boolean dropIfIdle(FileState f){
		synchronized (lock){
			// Rechecked under both locks, since the state may have been opened, dirtied or
			// detached after evictable listed it; the next open then builds a new state from the
			// server.
			synchronized (f){
				if(f.dirty || f.local_only || f.open_count > 0 || f.uploading || f.detached) return false;
			}
			if(files.get(key(f.path)) == f) files.remove(key(f.path));
			f.detached = true;
			store.delete(f);
			return true;
		}
	}

	// ===================== drain, status, shutdown =====================

	public LinkedHashMap<String, String> status(){
		LinkedHashMap<String, String> s = new LinkedHashMap<String, String>();
		int dirty = 0;
		int blocked = 0;
		int uploading = 0;
		StringBuilder errors = new StringBuilder();
		synchronized (lock){
			for(FileState f : files.values()){
				// Kept-local states are not counted. Error text stops growing once it reaches 2000
				// characters, though the last entry added may carry it past that.
				if(f.local_only) continue;
				if(f.dirty) dirty++;
				if(f.uploading) uploading++;
				if(f.blocked){
					blocked++;
					if(errors.length() < 2000) errors.append(f.path).append(": ").append(f.error).append("\r\n");
				}
			}
			s.put("open_files", "" + handles.size());
		}
		s.put("offline", "" + net.offline());
		s.put("offline_reason", net.reason());
		s.put("pending_uploads", "" + dirty);
		s.put("uploading", "" + uploading);
		s.put("failed_uploads", "" + blocked);
		s.put("upload_errors", errors.toString());
		s.put("cache_bytes", "" + store.used());
		s.put("cache_limit", "" + cfg.cache_bytes);
		s.put("cached_folders", "" + meta.cachedFolders());
		return s;
	}

	public int pendingUploads(){
		int n = 0;
		synchronized (lock){
			// Blocked states are not counted, so drain does not wait for uploads that keep
			// failing.
			for(FileState f : files.values()) if(!f.local_only && f.dirty && !f.blocked) n++;
		}
		return n;
	}

	public int drain(long wait_ms){
		// Wakes the uploader, then polls every 200 ms until nothing is pending, the time is up,
		// the drive goes offline or the thread is interrupted; returns what is still pending, 0
		// when everything went up.
		uploader.hurry();
		long end = System.currentTimeMillis() + wait_ms;
		int n = pendingUploads();
		while(n > 0 && System.currentTimeMillis() < end && !net.offline()){
			try{
				Thread.sleep(200);
			}catch(InterruptedException ie){
				break;
			}
			n = pendingUploads();
		}
		return n;
	}

	public void shutdown(){
		// The uploader and the read-ahead pool stop first so no worker changes states while their
		// journals are written and their channels closed.
		uploader.stop();
		readahead.shutdownNow();
		store.flushJournals();
		synchronized (lock){
			for(FileState f : files.values()){
				store.writeJournal(f);
				f.closeChannel();
			}
		}
	}
}
