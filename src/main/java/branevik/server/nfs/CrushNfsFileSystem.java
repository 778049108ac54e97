package branevik.server.nfs;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.LIST_handler;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.server.vfs.NfsAttributeUpdate;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileAttributes;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.server.vfs.NfsFileType;
import net.velledex.server.vfs.NfsSpace;
import net.velledex.server.vfs.NfsUnsupportedException;

/**
 * Presents one BraneVik login to the NFS server as a file system. Every operation on a path goes
 * through the login's <code>SessionCrush</code>: its VFS, its permission and filter checks, and its
 * command handlers (<code>do_MKD</code>, <code>do_DELE</code>, <code>do_RMD</code>,
 * <code>do_RNFR</code>/<code>do_RNTO</code>).
 * <p>
 * Only ordinary files and directories can be created; any other type is refused with
 * <code>NfsUnsupportedException</code>.
 * <p>
 * File ids are kept in a size-bounded, access-ordered registry of canonical paths. A rename moves
 * the ids of the renamed item and of everything below it to the new paths.
 */
public class CrushNfsFileSystem implements NfsFileSystem {
	// Percent-escape sequences; names and paths containing one are refused.
	private static final java.util.regex.Pattern PCT_ESCAPE = java.util.regex.Pattern
			.compile("%[0-9A-Fa-f]{2}");
	// Upper bound on how long cached listings and items are believed.
	private static final long CACHE_MS = 1500;
	private static final long CACHE_FACTOR = 20; // entries are believed this many times their measured lookup cost, up to CACHE_MS
	private static final AtomicLong NAME_CHANGES = new AtomicLong(); // bumped by every namespace change; seeds directory change attributes

	private static final AtomicLong GENERATION = new AtomicLong(); // bumped by changed() and stored(); cached entries validate against it
	private static final int CACHE_MAX = 5000; // entries in the item cache before it is cleared
	// Directory change attributes move at least once per this interval.
	private static final long DIR_CHANGE_MS = 5000;
	// A transfer the client no longer holds open is finished by the sweep after this much idle time.
	private static final long TRANSFER_IDLE_MS = 30 * 1000;
	// A transfer the client still holds open is finished by the sweep after this much idle time.
	private static final long TRANSFER_HELD_IDLE_MS = 5 * 60 * 1000;

	// Random key XORed into directory change attributes.
	private final long change_salt = new java.security.SecureRandom().nextLong();
	// Live views in this process; creates are only serialized across views when there is more than one.
	private static final AtomicInteger VIEWS = new AtomicInteger();
	private static final Object[] CREATING = new Object[64];
	static {
		// Creates are serialized by lock striping: 64 locks shared by all views, picked by the
		// hash of the backend identity.
		for (int x = 0; x < CREATING.length; x++)
			CREATING[x] = new Object();
	}

	NfsUserSession login = null; // the login this view serves
	Object sessionLock = null; // the login's lock, held around all session work
	private boolean read_only = false;
	private String owner = ""; // the single owner presented in attributes
	private boolean log_dir_listings = false; // "write_session_logs" && (DIR_LIST) in log_allow_str
	private volatile boolean closed = false; // set by close()

	private java.util.LinkedHashMap item_cache = new java.util.LinkedHashMap(); // canonical path -> Object[]{Properties, expiresAtMillis, generation}
	private java.util.LinkedHashMap list_cache = new java.util.LinkedHashMap(); // canonical dir -> Object[]{sorted names, expiresAtMillis, generation}
	private java.util.Hashtable open_files = new java.util.Hashtable(); // canonical path -> open file; only files with a transfer in flight
	static final int MAX_IDS = 100000; // path registry is LRU-capped (see node())
	private java.util.LinkedHashMap id_paths = new java.util.LinkedHashMap(1024, 0.75f, true); // access-ordered LRU: file id String -> canonical path
	private java.util.Hashtable path_ids = new java.util.Hashtable(); // canonical path -> file id String
	/**
	 * The counter starts at 1000, so issued ids never collide with the root's id 1.
	 */
	private long next_id = 1000; // ids below 1000 are never issued; the root reports id 1
	private volatile NfsSpace space_cache = null; // answer to the last space() measurement
	private volatile long space_cache_stamp = 0; // when space_cache was measured

	/**
	 * Build a view over the given login's session.
	 */
	public CrushNfsFileSystem(NfsUserSession login) {
		this.login = login;
		this.sessionLock = login.lock;
		this.read_only = login.bridge.read_only;
		this.owner = login.ownerName();
		try {
			// The logging setting is read once, when the view is built.
			log_dir_listings = ServerStatus.BG("write_session_logs") && ServerStatus.SG("log_allow_str").indexOf("(DIR_LIST)") >= 0;
		} catch (Exception ex) {
			log_dir_listings = false;
		}
		login.attach(this);
		VIEWS.incrementAndGet();
	}

	/**
	 * Fetch the login's session, or fail once this view has been closed.
	 */
	SessionCrush live() throws IOException {
		if (closed)
			throw new AccessDeniedException(login.account, null, "this NFS view has been closed");
		return login.session();
	}

	@Override
	public NfsFile root() {
		return NfsFile.Default.ROOT;
	}

	@Override
	public NfsFile lookup(NfsFile parent, String name) throws IOException {
		SessionCrush s = live();
		// child() rejects empty names, '.', '..' and names containing '/'.
		String path = child(pathOf(parent), name);
		if (itemOf(s, path) == null)
			throw new NoSuchFileException(path);
		return node(path);
	}

	@Override
	public NfsFile resolveId(String id) throws IOException {
		// An empty or null id means the root.
		if (id == null || id.equals(""))
			return NfsFile.Default.ROOT;
		String path = null;
		synchronized (id_paths) {
			path = (String) id_paths.get(id);
		}
		if (path == null)
			return null; // id unknown to this view
		SessionCrush s = live();
		if (itemOf(s, path) == null) {
			// The id of a path that no longer resolves is dropped, so it is not handed out again.
			forget(path);
			return null;
		}
		return new Node(id, path);
	}

	@Override
	public NfsFile parent(NfsFile file) {
		String path = pathOf(file);
		if (path.equals(""))
			return null; // root has no parent
		int slash = path.lastIndexOf('/');
		// A path without a slash sits directly under the root.
		return slash < 0 ? NfsFile.Default.ROOT : node(path.substring(0, slash));
	}

	@Override
	public java.util.List<NfsFile> list(NfsFile directory) throws IOException {
		SessionCrush s = live();
		String dir = pathOf(directory);
		java.util.Vector names = cachedListing(dir);
		if (names == null)
			names = listing(s, dir);
		java.util.ArrayList<NfsFile> out = new java.util.ArrayList<NfsFile>();
		for (int x = 0; x < names.size(); x++)
			out.add(node(dir.equals("") ? "" + names.elementAt(x) : dir + "/" + names.elementAt(x)));
		return out;
	}

	/** Enumerate a directory through the VFS + listing filters, cache it, and remember the items. */
	private java.util.Vector listing(SessionCrush s, String dir) throws IOException {
		s.count_command("NFS");
		java.util.Vector raw = new java.util.Vector();
		java.util.Vector names = new java.util.Vector();
		java.util.Vector items = new java.util.Vector();
		String vfsDir = null;
		long generation = GENERATION.get(); // taken before the build: a change during it voids the result
		long took = 0;
		try {
			synchronized (sessionLock) {
				long started = System.nanoTime();
				vfsDir = toVfsPath(s, dir, true);
				if (!dir.equals("")) {
					// The root is not checked here. Any other directory must exist, be visible and
					// be a directory before it is listed.
					java.util.Properties d = s.uVFS.get_item(toVfsPath(s, dir, false));
					if (d == null || !visible(s, d))
						throw new NoSuchFileException(dir);
					if (!isDir(d))
						throw new NotDirectoryException(dir);
				}
				s.uiPUT("the_command", "LIST"); // plugins key on the_command; "NFS" is only the stats name
				s.uiPUT("the_command_data", vfsDir);
				s.uiPUT("current_dir", vfsDir);

				s.uVFS.getListing(raw, vfsDir);
				// Let listing plugins filter the raw listing.
				java.util.Properties p = new java.util.Properties();
				p.put("listing", raw);
				s.runPlugin("list", p);

				for (int x = 0; x < raw.size(); x++) {
					java.util.Properties item = (java.util.Properties) raw.elementAt(x);
					String name = item.getProperty("name", "");
					// These are the same names child() and toVfsPath() refuse. Every name listed
					// here can be looked up again.
					if (name.equals("") || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || PCT_ESCAPE.matcher(name).find())
						continue;
					if (!LIST_handler.checkName(item, s, false, false))
						continue;
					// With invalid names blocked, an invalid item is left out of the listing and not logged.
					if (SessionCrush.blockInvalidNames() && s.invalidNameRefusal(vfsDir + name, false) != null)
						continue;
					if (log_dir_listings)
						s.add_log_formatted(vfsDir + name, "DIR_LIST");
					names.addElement(name);
					items.addElement(item);
				}
				took = System.nanoTime() - started;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Listing failed: " + dir);
		}
		// Only the copy is sorted. names and items must keep the same order, because the item
		// cache pairs them by index.
		java.util.Vector sorted = new java.util.Vector(names);
		java.util.Collections.sort(sorted);
		Long until = System.currentTimeMillis() + believedFor(took);
		Long g = generation;
		synchronized (item_cache) {
			// The item cache is emptied whole rather than trimmed when this listing would push it
			// past CACHE_MAX.
			if (item_cache.size() + names.size() > CACHE_MAX)
				item_cache.clear();
			for (int x = 0; x < names.size(); x++)
				item_cache.put(dir.equals("") ? "" + names.elementAt(x) : dir + "/" + names.elementAt(x),
						new Object[] { items.elementAt(x), until, g });
			if (list_cache.size() > 64)
				list_cache.clear();
			list_cache.put(dir, new Object[] { sorted, until, g });
		}
		return sorted;
	}

	private java.util.Vector cachedListing(String dir) {
		synchronized (item_cache) {
			Object[] e = (Object[]) list_cache.get(dir);
			if (e == null)
				return null;
			if (!believed(e)) {
				list_cache.remove(dir);
				return null;
			}
			return (java.util.Vector) e[0];
		}
	}

	@Override
	public NfsFileAttributes attributes(NfsFile file) throws IOException {
		SessionCrush s = live();
		String path = pathOf(file);
		java.util.Properties item = itemOf(s, path);
		if (item == null) {
			// The root always answers, as a directory.
			if (path.equals(""))
				return NfsFileAttributes.ofDirectory(System.currentTimeMillis(), read_only ? 00500 : 00700, owner, owner, 1);
			throw new NoSuchFileException(path);
		}
		// The root reports id 1. A handle whose id is not numeric falls back to the stableId()
		// hash of its path.
		return toAttributes(item, path, file.isRoot() ? 1 : parseLong(file.id(), stableId(path)));
	}

	/**
	 * Build NFS attributes from a VFS item, folding in any transfer in flight for the file.
	 */
	private NfsFileAttributes toAttributes(java.util.Properties item, String path, long fileId) {
		boolean dir = isDir(item);
		long now = System.currentTimeMillis();
		long modified = parseLong(item.getProperty("modified", "0"), 0);
		if (modified <= 0)
			modified = now; // no known mtime: report the current time
		long created = parseLong(item.getProperty("created", "0"), 0); // 0 leaves creation unknown in the reply
		// Directories always report 4096 bytes, whatever the item says.
		long size = dir ? 4096 : parseLong(item.getProperty("size", "0"), 0);
		String privs = item.getProperty("privs", "");
		int mode = 0; // owner bits only, derived from the item's privs
		long change = 0;
		if (dir) {
			// Example: privs "(view)(write)" on a writable view give 0700; on a read-only view
			// they give 0500.
			mode = 00100; // owner can traverse a directory
			if (privs.indexOf("(view)") >= 0)
				mode |= 00400;
			if (!read_only && (privs.indexOf("(write)") >= 0 || privs.indexOf("(makedir)") >= 0 || privs.indexOf("(delete)") >= 0
					|| privs.indexOf("(deletedir)") >= 0 || privs.indexOf("(rename)") >= 0))
				mode |= 00200;
			// Directory change attribute: the later of mtime and the current DIR_CHANGE_MS mark,
			// shifted left and combined with the low 20 bits of the namespace change counter,
			// then XORed with the salt.
			long moving = Math.max(modified, now - (now % DIR_CHANGE_MS));
			// Example: with moving = 12,345,000 and NAME_CHANGES at 3, the value before the XOR is
			// (12,345,000 << 20) | 3. Only the low 20 bits of the counter are kept, so it wraps
			// every 1,048,576 changes.
			change = (moving << 20 | (NAME_CHANGES.get() & 0xFFFFFL)) ^ change_salt;
		} else {
			if (privs.indexOf("(read)") >= 0)
				mode |= 00400;
			if (!read_only && privs.indexOf("(write)") >= 0)
				mode |= 00200;
			// A transfer in flight on this view is newer than the item's metadata: report its
			// high-water size and its pending or last write time.
			long writes = 0;
			long wanted = 0;
			CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(path);
			if (open != null) {
				long high = open.highWater();
				if (high > size)
					size = high;
				wanted = open.pendingModified();
				long written = open.lastWrite();
				// A deferred time set by setAttributes wins over the time of the last write.
				if (wanted > 0)
					modified = wanted;
				else if (written > modified)
					modified = written;
				writes = open.writeCount();
			}
			// The same for transfers of the same backend file through other views.
			CrushNfsSharedFile everyone = CrushNfsSharedFile.none() ? null : CrushNfsSharedFile.find(identityOf(item));
			if (everyone != null) {
				if (everyone.inFlight()) {
					if (everyone.highWater() > size)
						size = everyone.highWater();
					// A time already deferred on this view is not overridden by another view's
					// writes.
					if (wanted == 0 && everyone.lastWrite() > modified)
						modified = everyone.lastWrite();
				}
				writes += everyone.writes.get();
			}
			// File change attribute: mixes mtime, size and the write count.
			change = (modified << 12) ^ (size << 1) ^ (writes & 0xFFFL);
		}
		// Directories report a link count of 2 and files 1. A negative creation time is reported
		// as 0.
		return new NfsFileAttributes(dir ? NfsFileType.DIRECTORY : NfsFileType.REGULAR, size, modified, modified, modified,
				created > 0 ? created : 0, mode, owner, owner, fileId, dir ? 2 : 1, change, size);
	}

	@Override
	public void setAttributes(NfsFile file, NfsAttributeUpdate update) throws IOException {
		if (update == null || update.isEmpty())
			return;
		// Size is applied before the modified time.
		if (update.hasSize())
			truncate(file, update.size());
		if (update.hasModifiedTime())
			setModified(file, update.modifiedMillis());
		// Other attributes are fixed and are not changed here.
	}

	/** Set a file's modified time (ms). No-op for directories. */
	private void setModified(NfsFile file, long millis) throws IOException {
		SessionCrush s = live();
		String path = pathOf(file);
		java.util.Properties item = itemOf(s, path);
		if (item == null)
			throw new NoSuchFileException(path);
		// A zero or negative time is ignored, as are directories.
		if (isDir(item) || millis <= 0)
			return;
		// With a transfer in flight, the open file may hold the time and apply it itself.
		CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(path);
		// When the open file accepts the time, no backend call is made here.
		if (open != null && open.deferModified(millis))
			return;
		try {
			synchronized (sessionLock) {
				String vfs = toVfsPath(s, path, false);
				if (!checkWrite(s, vfs, item))
					throw new AccessDeniedException(path);
				applyModified(s, item, millis);
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Set time failed: " + path);
		}
		changed(path);
	}

	/**
	 * Set the modified time on the item's backend through its client.
	 */
	void applyModified(SessionCrush s, java.util.Properties item, long millis) throws Exception {
		GenericClient c = s.uVFS.getClient(item);
		try {
			c.mdtm(new VRL(item.getProperty("url")).getPath(), millis);
		} finally {
			c = s.uVFS.releaseClient(c);
		}
	}

	@Override
	public NfsFile create(NfsFile parent, String name, NfsFileType type, NfsAttributeUpdate initial, String linkTarget)
			throws IOException {
		SessionCrush s = live();
		s.count_command("NFS");
		String parentPath = pathOf(parent);
		String path = child(parentPath, name);
		// Only ordinary files and directories can be created through this view.
		if (type != NfsFileType.DIRECTORY && type != NfsFileType.REGULAR)
			throw new NfsUnsupportedException("only files and directories can be created in a CrushMFT folder: " + path);
		// Names with NUL or a percent escape are refused.
		if (name.indexOf('\0') >= 0 || PCT_ESCAPE.matcher(name).find())
			throw new AccessDeniedException(path, null, "this name cannot be stored");
		try {
			synchronized (sessionLock) {
				String vfs = toVfsPath(s, path, false);
				java.util.Properties existing = s.uVFS.get_item(vfs);
				if (existing != null && visible(s, existing))
					throw new FileAlreadyExistsException(path);
				// An item hidden from this user is refused without revealing it.
				if (existing != null)
					throw new AccessDeniedException(path, null, "an item of this name exists and is not shown to this user");
				refuseInvalidNew(s, path, type == NfsFileType.DIRECTORY);
				String parentVfs = toVfsPath(s, parentPath, true);
				if (type == NfsFileType.DIRECTORY) {
					String vfsDir = toVfsPath(s, path, true);
					s.uiPUT("the_command_data", vfsDir);
					s.uiPUT("current_dir", parentVfs);
					String err = s.do_MKD(false, vfsDir);
					if (!err.equals(""))
						throw mapError(err, path);
				} else {
					java.util.Properties target = s.uVFS.get_item_parent(vfs);
					if (target == null)
						throw new NoSuchFileException(parentPath);
					// The limit applies to the backend url of the new file, not to the NFS name.
					if (target.getProperty("url", "").length() > ServerStatus.IG("max_url_length"))
						throw new AccessDeniedException(path, null, "the name is too long");
					s.uiPUT("current_dir", parentVfs);
					if (!checkWrite(s, vfs, target))
						throw new AccessDeniedException(path);
					checkQuota(s, vfs);
					GenericClient c = s.uVFS.getClient(target);
					try {
						// With more than one view live, the existence probe and the create are
						// serialized per backend file so two views cannot both create it.
						if (VIEWS.get() > 1) {
							// Masking with 0x7FFFFFFF clears the sign bit, so a negative hashCode
							// still picks a lock in 0..63. For example, a hashCode of -7 becomes
							// 2147483641, which lands on lock 57. Files whose identities share a
							// stripe also wait on each other.
							synchronized (CREATING[(identityOf(target).hashCode() & 0x7FFFFFFF) % CREATING.length]) {
								java.util.Properties there = null;
								// A stat that throws is treated the same as "not there", and the
								// 0-byte create then goes ahead.
								try { there = c.stat(new VRL(target.getProperty("url")).getPath()); } catch (Exception ex) {}
								if (there != null) throw new FileAlreadyExistsException(path);
								if (!c.upload_0_byte(new VRL(target.getProperty("url")).getPath()))
									throw new IOException("Could not create: " + path);
							}
						} else if (!c.upload_0_byte(new VRL(target.getProperty("url")).getPath()))
							throw new IOException("Could not create: " + path);
					} finally {
						c = s.uVFS.releaseClient(c);
					}
				}
				s.uVFS.reset();
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Create failed: " + path);
		}
		changed(path);
		forget(path); // the new item gets a fresh id, not a previously issued one
		return node(path);
	}

	@Override
	public void remove(NfsFile parent, String name) throws IOException {
		SessionCrush s = live();
		s.count_command("NFS");
		String parentPath = pathOf(parent);
		String path = child(parentPath, name);
		boolean removed = false;
		// The open instance is taken out of open_files before the item is removed. A later read or
		// write then starts a new instance.
		CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.remove(path);
		if (open != null)
			open.finish(); // end any transfer in flight before the item goes
		try {
			synchronized (sessionLock) {
				String vfs = toVfsPath(s, path, false);
				java.util.Properties item = s.uVFS.get_item(vfs);
				if (item != null && !visible(s, item))
					item = null;
				refuseInvalid(s, path, item != null);
				if (item == null)
					throw new NoSuchFileException(path);
				s.uiPUT("current_dir", toVfsPath(s, parentPath, true));
				String err;
				if (isDir(item)) {
					java.util.Vector inside = new java.util.Vector();
					s.uVFS.getListing(inside, toVfsPath(s, path, true));
					if (inside.size() > 0)
						throw new DirectoryNotEmptyException(path);
					s.uiPUT("the_command_data", "");
					err = s.do_RMD(toVfsPath(s, path, true));
				} else {
					s.uiPUT("the_command_data", vfs);
					err = s.do_DELE(false, vfs);
				}
				if (!err.equals(""))
					throw mapError(err, path);
				s.uVFS.reset();
				removed = true;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Remove failed: " + path);
		} finally {
			// Caches are dropped even when the removal fails. The id is dropped only on success.
			changed(path);
			if (removed)
				forget(path);
		}
	}

	@Override
	public void rename(NfsFile sourceDir, String sourceName, NfsFile targetDir, String targetName) throws IOException {
		SessionCrush s = live();
		s.count_command("NFS");
		String sourceDirPath = pathOf(sourceDir);
		String src = child(sourceDirPath, sourceName);
		String dst = child(pathOf(targetDir), targetName);
		// Renaming onto itself returns before any check, so it succeeds even if the item does not
		// exist.
		if (src.equals(dst))
			return;
		boolean moved = false;
		boolean movedDir = false;
		// Target names with NUL or a percent escape are refused.
		if (targetName.indexOf('\0') >= 0 || PCT_ESCAPE.matcher(targetName).find())
			throw new AccessDeniedException(dst, null, "this name cannot be stored");
		// End transfers in flight on both the source and the target.
		CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.remove(src);
		if (open != null)
			open.finish();
		open = (CrushNfsOpenFile) open_files.remove(dst);
		if (open != null)
			open.finish();
		try {
			synchronized (sessionLock) {
				String srcVfs = toVfsPath(s, src, false);
				java.util.Properties item = s.uVFS.get_item(srcVfs);
				if (item != null && !visible(s, item))
					item = null;
				refuseInvalid(s, src, item != null);
				if (item == null)
					throw new NoSuchFileException(src);
				boolean dir = isDir(item);
				movedDir = dir; // a moved directory also moves the ids below it
				if (dir)
					srcVfs = toVfsPath(s, src, true);
				String dstVfs = toVfsPath(s, dst, dir);
				refuseInvalidNew(s, dst, dir);
				java.util.Properties existing = s.uVFS.get_item(toVfsPath(s, dst, false));
				if (existing != null && !visible(s, existing))
					existing = null;
				if (existing != null) {
					// A file cannot replace a directory or the other way round. A directory may
					// only replace an empty directory.
					if (isDir(existing) != dir)
						throw new FileAlreadyExistsException(dst);
					if (dir) {
						java.util.Vector v = new java.util.Vector();
						s.uVFS.getListing(v, dstVfs);
						if (v.size() > 0)
							throw new DirectoryNotEmptyException(dst);
					}
				}
				// Rename is the session's two-step RNFR/RNTO.
				s.uiPUT("current_dir", toVfsPath(s, sourceDirPath, true));
				s.uiPUT("the_command_data", srcVfs);
				String err = s.do_RNFR(srcVfs);
				if (!err.equals(""))
					throw mapError(err, src);
				s.uiPUT("the_command_data", dstVfs);
				// The first argument is true only when a visible target exists.
				err = s.do_RNTO(existing != null, srcVfs, dstVfs);
				if (!err.equals(""))
					throw mapError(err, dst);
				s.uVFS.reset();
				moved = true;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Rename failed: " + src);
		} finally {
			// Caches are dropped whether or not the rename succeeded.
			changed(src);
			if (moved)
				moved(src, dst, movedDir); // ids are remapped only on success
		}
	}

	@Override
	public void truncate(NfsFile file, long size) throws IOException {
		SessionCrush s = live();
		String path = pathOf(file);
		if (size < 0)
			throw new IOException("negative length: " + path);
		// Finish this file's transfers before resizing it.
		CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(path);
		if (open != null)
			open.finish();
		// Transfers of the same backend file in other views are also finished before the resize.
		CrushNfsSharedFile everyone = CrushNfsSharedFile.none() ? null : CrushNfsSharedFile.find(identityOf(itemOf(s, path)));
		if (everyone != null)
			everyone.finishElsewhere(open);
		try {
			synchronized (sessionLock) {
				String vfs = toVfsPath(s, path, false);
				java.util.Properties item = s.uVFS.get_item(vfs);
				if (item != null && !visible(s, item))
					item = null;
				if (item == null)
					throw new NoSuchFileException(path);
				if (isDir(item))
					throw new AccessDeniedException(path, null, "a directory has no length to set");
				if (!checkWrite(s, vfs, item))
					throw new AccessDeniedException(path);
				long current = parseLong(item.getProperty("size", "0"), 0);
				// When the size already matches, only the checks run and nothing is written.
				if (current != size) {
					// Shrinking also needs delete rights.
					if (size < current && !checkDelete(s, vfs, item, false))
						throw new AccessDeniedException(path);
					checkQuota(s, vfs);
					GenericClient c = s.uVFS.getClient(item);
					try {
						OutputStream o = c.upload(new VRL(item.getProperty("url")).getPath(), size, true, true);
						o.close();
					} finally {
						c = s.uVFS.releaseClient(c);
					}
					s.uVFS.reset();
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Set length failed: " + path);
		}
		// Open instances are told the new length only after the resize has succeeded.
		if (open != null)
			open.lengthSet(size);
		if (everyone != null)
			everyone.lengthSet(size);
		changed(path);
	}

	/** Return up to <code>length</code> bytes of the file at <code>offset</code>. */
	@Override
	public int read(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) throws IOException {
		CrushNfsOpenFile open = openFile(pathOf(file));
		// Transfers of this file in other views are finished before the read, so it sees their
		// data.
		CrushNfsSharedFile everyone = open.shared();
		if (everyone != null)
			everyone.finishElsewhere(open);
		return open.read(offset, buffer, bufferOffset, length);
	}

	/**
	 * Hand <code>length</code> bytes at <code>offset</code> to the file's open instance.
	 */
	@Override
	public void write(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) throws IOException {
		if (read_only)
			throw new ReadOnlyFileSystemException();
		CrushNfsOpenFile open = openFile(pathOf(file));
		CrushNfsSharedFile everyone = open.shared();
		if (everyone != null)
			everyone.finishElsewhere(open);
		open.write(offset, buffer, bufferOffset, length);
	}

	/** Finish the file's upload, if one is in flight. */
	@Override
	public void commit(NfsFile file, long offset, long count) throws IOException {
		// The offset and count are ignored; the whole pending upload is finished.
		CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(pathOf(file));
		if (open != null)
			open.finishUpload();
	}

	@Override
	public void openCountChanged(NfsFile file, int readers, int writers) {
		// Failures here are only logged: the client's close has already been answered.
		String path = pathOf(file);
		try {
			// A file never opened here has nothing to release.
			CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(path);
			if (open == null) {
				// With no instance and nothing open, no instance is created just to be closed.
				if (readers + writers == 0)
					return;
				open = openFile(path);
			}
			open.opens(readers, writers);
			// Each direction is finished independently. Closing all writers ends the upload even
			// while readers remain.
			if (writers == 0)
				open.finishUpload();
			if (readers == 0)
				open.finishDownload();
			// The two-argument remove only drops the entry while it still maps to this instance. A
			// newer instance registered for the path meanwhile is kept.
			if (readers + writers == 0)
				open_files.remove(path, open);
		} catch (Throwable t) {
			Log.log("SERVER", 1, "NFS: finishing " + path + " for " + login.account
					+ " failed, after the client's close was answered: " + t);
		}
	}

	@Override
	public String lockIdentity(NfsFile file) throws IOException {
		SessionCrush s = live();
		String path = pathOf(file);
		java.util.Properties item = itemOf(s, path);
		if (item == null)
			throw new NoSuchFileException(path);
		return identityOf(item);
	}

	/**
	 * Canonical identity of an item's backend file: lower-cased protocol and host, port and path,
	 * or the raw url if it cannot be parsed.
	 */
	static String identityOf(java.util.Properties item) {
		if (item == null)
			return null;
		String url = item.getProperty("url", "");
		try {
			VRL vrl = new VRL(url);
			String protocol = vrl.getProtocol().toLowerCase();
			if (protocol.equals("file"))
				return "file:/" + vrl.getPath();
			return protocol + "://" + vrl.getHost().toLowerCase() + ":" + vrl.getPort() + vrl.getPath();
		} catch (RuntimeException vex) {
			return url;
		}
	}

	/**
	 * Return the file's open instance, creating and registering it if needed.
	 */
	private CrushNfsOpenFile openFile(String path) throws IOException {
		if (closed)
			throw new AccessDeniedException(login.account, null, "this NFS view has been closed");
		synchronized (open_files) {
			CrushNfsOpenFile open = (CrushNfsOpenFile) open_files.get(path);
			if (open == null) {
				// A view keeps at most 4096 open instances at once.
				if (open_files.size() >= 4096)
					throw new IOException("too many files in use at once");
				open = new CrushNfsOpenFile(this, path);
				open_files.put(path, open);
			}
			return open;
		}
	}

	/**
	 * Report capacity from the session's quota. With no usable quota, or if the lookup fails, 1 TiB
	 * free is reported. The answer is reused for a short while.
	 */
	@Override
	public NfsSpace space(NfsFile file) throws IOException {
		long now = System.currentTimeMillis();
		NfsSpace kept = space_cache;
		// The cached answer lasts DIR_CHANGE_MS (5 s) unless changed() or contentChanged() clear
		// it first.
		if (kept != null && (now - space_cache_stamp) < DIR_CHANGE_MS)
			return kept;
		SessionCrush s = live();
		long total = 0;
		long free = 0;
		try {
			synchronized (sessionLock) {
				String root = toVfsPath(s, "", true);
				long available_kb = s.get_quota(root);
				long total_kb = s.get_total_quota(root);
				long used_kb = s.get_quota_used(root);
				// -12345 is the "no quota" value. With no quota, 1 TiB (2^40 bytes) is reported
				// free, and usage is added on top for the total. Example: used_kb 2048 gives total
				// = 1 TiB + 2 MiB.
				if (available_kb == -12345 || total_kb <= 0) {
					// no usable quota
					free = 1099511627776L;
					total = free + (used_kb > 0 ? (long) used_kb * 1024 : 0);
				} else {
					total = (long) total_kb * 1024;
					// A negative remaining quota is reported as 0 free.
					free = available_kb < 0 ? 0 : (long) available_kb * 1024;
				}
			}
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			free = 1099511627776L;
			total = free;
		}
		kept = NfsSpace.ofBytes(total, free, free);
		space_cache = kept;
		space_cache_stamp = now;
		return kept;
	}

	@Override
	public boolean isReadOnly() {
		return read_only;
	}

	/**
	 * Ids follow their items across rename (see moved()).
	 */
	@Override
	public boolean idsSurviveRename() {
		return true;
	}

	/**
	 * Abandon every open transfer, clear caches and id mappings, and detach from the login.
	 * Idempotent.
	 */
	@Override
	public void close() {
		if (closed)
			return;
		// Set before anything else, so live() and openFile() refuse new work while the rest shuts
		// down.
		closed = true;
		VIEWS.decrementAndGet();
		// The map is copied and emptied first. Each abandon is then tried on its own, and failures
		// are only logged.
		Object[] all = open_files.values().toArray();
		open_files.clear();
		for (int x = 0; x < all.length; x++) {
			try {
				((CrushNfsOpenFile)all[x]).abandon();
			}
			catch (Throwable t) {
				Log.log("NFS_SERVER", 1, "" + t);
			}
		}
		synchronized (item_cache) {
			item_cache.clear();
			list_cache.clear();
		}
		synchronized (id_paths) {
			id_paths.clear();
			path_ids.clear();
		}
		login.detach(this);
		login.release();
	}

	/**
	 * Finish idle transfers. A transfer the client still holds open is finished after
	 * TRANSFER_HELD_IDLE_MS and stays registered; any other is finished and dropped after
	 * TRANSFER_IDLE_MS.
	 */
	void sweep(long now) {
		// Shared records for all views are purged on each sweep, before this view's transfers are
		// checked.
		CrushNfsSharedFile.purge();
		Object[] all = open_files.values().toArray();
		for (int x = 0; x < all.length; x++) {
			CrushNfsOpenFile open = (CrushNfsOpenFile) all[x];
			try {
				long idle = now - open.lastUsed();
				// A held transfer is finished but stays registered, since the client still has it
				// open.
				if (open.isHeld()) {
					if (idle > TRANSFER_HELD_IDLE_MS)
						open.finish();
				} else if (idle > TRANSFER_IDLE_MS) {
					open.finish();
					// Removed only if still mapped to this instance, as in openCountChanged().
					open_files.remove(open.path(), open);
				}
			} catch (Throwable t) {
				Log.log("NFS_SERVER", 1, "NFS: finishing an idle transfer of " + open.path() + " failed: " + t);
			}
		}
	}

	/**
	 * Finish every open transfer synchronously.
	 */
	void quiesce() {
		Object[] all = open_files.values().toArray();
		for (int x = 0; x < all.length; x++) {
			// Unlike sweep(), finished instances stay in open_files.
			try {
				((CrushNfsOpenFile) all[x]).finish();
			} catch (Throwable t) {
				Log.log("NFS_SERVER", 1, "" + t);
			}
		}
	}

	// ------------------------------------------------------------------
	//                        path <-> id registry
	// ------------------------------------------------------------------

	// Join one validated name component onto a parent path.
	private static String child(String parentPath, String name) throws IOException {
		if (name == null || name.equals("") || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0)
			throw new NoSuchFileException(name);
		return parentPath.equals("") ? name : parentPath + "/" + name;
	}

	/** Handle for <code>path</code>, with its registered id, registering a new one if needed. */
	NfsFile node(String path) {
		if (path.equals(""))
			return NfsFile.Default.ROOT;
		synchronized (id_paths) {
			String id = (String) path_ids.get(path);
			if (id == null) {
				// next_id only grows, so an id is never issued twice within a view, even after
				// forget() or eviction.
				id = "" + next_id++;
				path_ids.put(path, id);
				id_paths.put(id, path);
				// id_paths is access-ordered, so the first entry is the one least recently read
				// through get(). That includes reads in pathOf() and resolveId(). Both maps lose
				// the entry, so they stay exact inverses.
				if (id_paths.size() > MAX_IDS) {
					// Evict the least recently used id.
					Map.Entry eldest = (Map.Entry) id_paths.entrySet().iterator().next();
					path_ids.remove(eldest.getValue());
					id_paths.remove(eldest.getKey());
				}
			} else {
				// Touch the entry so it counts as recently used.
				id_paths.get(id);
			}
			return new Node(id, path);
		}
	}

	/** Canonical path the given file is currently bound to. */
	String pathOf(NfsFile file) {
		String id = file.id();
		if (id == null || id.equals(""))
			return "";
		synchronized (id_paths) {
			String path = (String) id_paths.get(id);
			if (path != null)
				return path;
		}
		// An id this view never issued, or one that was evicted, still resolves by the handle's
		// own path.
		return file.path(); // unknown id: fall back to the handle's own path
	}

	/** Drop a path's id. */
	private void forget(String path) {
		synchronized (id_paths) {
			Object id = path_ids.remove(path);
			if (id != null)
				id_paths.remove(id);
		}
	}

	/** Remap ids after a successful rename. */
	private void moved(String src, String dst, boolean dir) {
		synchronized (id_paths) {
			// The destination's old id is dropped first. Otherwise it would stay bound to the path
			// that now holds the moved item.
			forget(dst);
			Object id = path_ids.remove(src);
			if (id != null) {
				path_ids.put(dst, id);
				id_paths.put(id, dst);
			}
			if (!dir)
				return;
			// For a directory: drop ids registered below the old destination, then move ids below
			// the source to the matching paths below the destination.
			Object[] all = path_ids.keySet().toArray();
			for (int x = 0; x < all.length; x++) {
				String p = "" + all[x];
				// Matching on dst + "/" keeps "b/cd" from counting as inside "b/c".
				if (p.startsWith(dst + "/")) {
					id = path_ids.remove(p);
					if (id != null)
						id_paths.remove(id);
				}
			}
			for (int x = 0; x < all.length; x++) {
				String p = "" + all[x];
				if (p.startsWith(src + "/")) {
					id = path_ids.remove(p);
					if (id != null) {
						// The suffix keeps its leading slash. For example, src "a" and dst "b/c"
						// turn "a/x/y" into "b/c/x/y".
						String now = dst + p.substring(src.length());
						path_ids.put(now, id);
						id_paths.put(id, now);
					}
				}
			}
		}
	}

	/** Thin {@link NfsFile} handle. */
	private static final class Node implements NfsFile {
		private final String id;
		private final String path;

		Node(String id, String path) {
			this.id = id;
			this.path = path;
		}

		@Override
		public String id() {
			return id;
		}

		@Override
		public String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public String path() {
			return path;
		}

		@Override
		public boolean isRoot() {
			return false;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	// ------------------------------------------------------------------
	//                       VFS + permission helpers
	// ------------------------------------------------------------------

	/**
	 * VFS path of a canonical path under the session's root_dir, with a trailing slash for
	 * directories and the root. ".." segments are resolved by <code>Common.dots</code>; a result
	 * outside the root is refused.
	 */
	String toVfsPath(SessionCrush s, String path, boolean isDir) throws IOException {
		// NUL and percent escapes are refused outright.
		if (path.indexOf('\0') >= 0 || PCT_ESCAPE.matcher(path).find())
			throw new NoSuchFileException(path);
		String root = s.SG("root_dir");
		if (root == null || root.equals(""))
			root = "/";
		if (!root.endsWith("/"))
			root += '/';
		String vfs = Common.dots(root + path);
		// The root "" always gets the trailing slash, whatever isDir says.
		if ((isDir || path.equals("")) && !vfs.endsWith("/"))
			vfs += '/';
		// The prefix test ignores case and runs after Common.dots has resolved "..". A path that
		// climbs above root_dir is refused here.
		if (!vfs.toUpperCase().startsWith(root.toUpperCase()))
			throw new AccessDeniedException(path);
		return vfs;
	}

	/**
	 * The visible VFS item for a canonical path, or null. Found items are cached for a time
	 * proportional to the lookup's cost (see believedFor()).
	 */
	Properties itemOf(SessionCrush s, String path) throws IOException {
		long now = System.currentTimeMillis();
		synchronized (item_cache) {
			Object[] e = (Object[]) item_cache.get(path);
			if (e != null) {
				if (believed(e))
					return (Properties) e[0];
				item_cache.remove(path);
			}
		}
		java.util.Properties item = null;
		long generation = GENERATION.get(); // taken before the lookup: a change during it voids the result
		long took = 0;
		try {
			synchronized (sessionLock) {
				long started = System.nanoTime();
				item = itemLocked(s, path);
				took = System.nanoTime() - started;
			}
		} catch (NoSuchFileException nsfe) {
			return null;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			throw new IOException("Lookup failed: " + path);
		}
		if (item != null) {
			synchronized (item_cache) {
				if (item_cache.size() >= CACHE_MAX)
					item_cache.clear();
				item_cache.put(path, new Object[] { item, now + believedFor(took), generation });
			}
		}
		return item;
	}

	/**
	 * Resolve one canonical path to its visible item; the caller holds sessionLock.
	 */
	java.util.Properties itemLocked(SessionCrush s, String path) throws Exception {
		java.util.Properties item;
		String vfs = toVfsPath(s, path, false);
		item = s.uVFS.get_item(vfs);
		if (item == null)
			return null;
		// The root skips the visibility and name checks.
		if (path.equals("")) // the root is always shown
			return item;
		if (!visible(s, item))
			return null;
		// With invalid names blocked, an invalid item is treated as absent.
		if (SessionCrush.blockInvalidNames() && s.invalidNameRefusal(vfs, false) != null)
			return null;
		return item;
	}

	/**
	 * How long (ms) an entry is believed: CACHE_FACTOR times the measured lookup time, at least
	 * 1 ms and at most CACHE_MS.
	 */
	private static long believedFor(long nanos) {
		// Example: a 2 ms lookup (2,000,000 ns) is believed for 40 ms. A 100 ms lookup would give
		// 2000 ms and is capped at 1500. Anything under 50 µs rounds to 0 and is raised to 1 ms.
		long ms = nanos * CACHE_FACTOR / 1000000L;
		if (ms < 1)
			ms = 1;
		return ms > CACHE_MS ? CACHE_MS : ms;
	}

	/**
	 * True while a cache entry is from the current generation and not yet expired.
	 */
	private static boolean believed(Object[] e) {
		// Both tests must hold. An entry from an older generation is refused even before it
		// expires.
		return ((Long) e[2]).longValue() == GENERATION.get() && System.currentTimeMillis() <= ((Long) e[1]).longValue();
	}

	/**
	 * A namespace change: bump the change counters and drop all cached metadata.
	 */
	void changed(String path) {
		NAME_CHANGES.incrementAndGet();
		// GENERATION is static, so this voids cached entries in every view in the process. Only
		// this view's maps are emptied here; other views drop their stale entries when they next
		// read them.
		GENERATION.incrementAndGet();
		synchronized (item_cache) {
			item_cache.clear();
			list_cache.clear();
		}
		space_cache = null;
	}

	/**
	 * A file's content was stored: invalidate cached entries and drop the file's item.
	 */
	void stored(String path) {
		// This bumps GENERATION but not NAME_CHANGES. Storing content voids cached items
		// everywhere but does not move directory change attributes.
		GENERATION.incrementAndGet();
		contentChanged(path);
	}

	/** A file's content changed: drop its cached item and the space answer. */
	void contentChanged(String path) {
		synchronized (item_cache) {
			item_cache.remove(path);
		}
		space_cache = null;
	}

	/** True if the item is a directory. */
	static boolean isDir(java.util.Properties item) {
		return item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
	}

	/**
	 * Whether the session may see the item: it must have a root_dir and pass the listing name check.
	 */
	private boolean visible(SessionCrush s, java.util.Properties item) {
		try {
			// An item without a root_dir is never visible.
			if (item.getProperty("root_dir", "").equals(""))
				return false;
			return LIST_handler.checkName(item, s, false, false);
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
			return false;
		}
	}

	/** Refuse a path the session's name gates reject. */
	private void refuseInvalid(SessionCrush s, String path, boolean exists) throws IOException {
		if (!SessionCrush.pathGates() || path.equals(""))
			return;
		String refusal = s.invalidNameRefusal(toVfsPath(s, path, false), !exists);
		if (refusal != null)
			throw new AccessDeniedException(path, null, refusal);
	}

	/**
	 * Refuse a path for a new item: the name gates, and with invalid names blocked, a name that
	 * would be changed when stored.
	 */
	private void refuseInvalidNew(SessionCrush s, String path, boolean dir) throws IOException {
		refuseInvalid(s, path, false);
		if (!SessionCrush.blockInvalidNames() || path.equals(""))
			return;
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!SessionCrush.newItemName(name, dir).equals(branevik.handlers.Common.normalize2(name)))
			throw new AccessDeniedException(path, null, name + ": invalid name, not allowed.");
	}

	/** Whether the session may download the item (RETR privs, not virtual, download filters). */
	boolean checkRead(SessionCrush s, String vfsPath, java.util.Properties item, long offset) throws Exception {
		s.uiPUT("the_command", "RETR");
		s.uiPUT("the_command_data", vfsPath);
		s.uiPUT("start_resume_loc", "" + offset);
		boolean allowed = s.check_access_privs(vfsPath, "RETR", item);
		if (allowed && item != null && new VRL(item.getProperty("url", "virtual://")).getProtocol().equalsIgnoreCase("VIRTUAL"))
			allowed = false;
		if (!allowed)
			return false;
		String name = branevik.handlers.Common.last(vfsPath);
		return s.filter_check("D", name) && s.filter_check("F", name);
	}


	/** Whether the session may upload to the path (STOR privs, upload filters, not virtual). */
	boolean checkWrite(SessionCrush s, String vfsPath, Properties item) throws Exception {
		// A read-only view is refused before privileges are consulted.
		if (read_only)
			return false;
		s.uiPUT("the_command", "STOR");
		s.uiPUT("the_command_data", vfsPath);
		if (!s.check_access_privs(vfsPath, "STOR", item))
			return false;
		String name = branevik.handlers.Common.last(vfsPath);
		if (s.filter_check("U", name) && s.filter_check("F", name)) {
			// Virtual items cannot be written.
			if (item != null && new VRL(item.getProperty("url", "virtual://")).getProtocol().equalsIgnoreCase("VIRTUAL"))
				return false;
			return true;
		}
		return false;
	}

	/** Whether the session may delete the path (RMD/DELE privs and delete filter). */
	boolean checkDelete(SessionCrush s, String vfsPath, Properties item, boolean dir) throws Exception {
		if (read_only)
			return false;
		String cmd = dir ? "RMD" : "DELE";
		s.uiPUT("the_command", cmd);
		s.uiPUT("the_command_data", vfsPath);
		if (!s.check_access_privs(vfsPath, cmd, item))
			return false;
		return s.filter_check("X", branevik.handlers.Common.last(vfsPath));
	}

	/**
	 * Fail if the path's quota is exhausted. -12345 means no quota; a failed lookup is only logged.
	 */
	void checkQuota(SessionCrush s, String vfsPath) throws IOException {
		long quota = -12345L;
		try {
			quota = s.get_quota(vfsPath);
		} catch (Exception e) {
			Log.log("NFS_SERVER", 1, e);
		}
		// Zero or more passes, and -12345 (no quota) passes. Any other negative value fails. A
		// failed lookup leaves -12345, so it passes.
		if (quota >= 0L || quota == -12345L)
			return;
		throw new IOException("quota exceeded: " + vfsPath);
	}

	/**
	 * Translate a session command error into the matching file system exception.
	 */
	IOException mapError(String err, String path) {
		String invalid = SessionCrush.invalidNameText(err);
		if (invalid != null)
			return new AccessDeniedException(path, null, invalid);
		String e = err.toLowerCase();
		// The first match wins. A message containing both "not found" and "exists" maps to
		// NoSuchFileException.
		if (e.indexOf("not found") >= 0 || e.indexOf("not_found") >= 0)
			return new NoSuchFileException(path);
		if (e.indexOf("exists") >= 0)
			return new FileAlreadyExistsException(path);
		if (e.indexOf("not_empty") >= 0)
			return new DirectoryNotEmptyException(path);
		if (e.indexOf("bad") >= 0)
			return new AccessDeniedException(path);
		return new IOException(err + " " + path);
	}

	// ------------------------------------------------------------------
	//                              misc
	// ------------------------------------------------------------------

	/** Parse a long, returning the default on missing or malformed numbers. */
	static long parseLong(String s, long def) {
		try {
			// Leading and trailing spaces are accepted. A null string also yields the default.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Deterministic fallback id used when no registered id is available. */
	static long stableId(String s) {
		// This is a 31-multiplier string hash like String.hashCode, but in 64 bits from a fixed
		// seed. The same path always gives the same id.
		long h = 1125899906842597L;
		for (int x = 0; x < s.length(); x++)
			h = 31 * h + s.charAt(x);
		// The hash never returns 0; a 0 result is reported as 1.
		return h == 0 ? 1 : h;
	}

	@Override
	public String toString() {
		return "CrushNfsFileSystem[" + login.account + " from " + login.ip + "]";
	}
}
