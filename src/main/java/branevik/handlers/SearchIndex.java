package branevik.handlers;

import com.branevik.client.FileClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.content.Words;

import branevik.activity.Activity;
import branevik.db.SearchHandler;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** Wires the local search index into BraneVik: decides what gets indexed,
 *  walks it, and keeps it in sync with the server's own actions. Disabled
 *  unless search_index_usernames is filled. */
public class SearchIndex {

	static SearchCatalog catalog = null;
	static String catalogSig = "";
	static long catalogChecked = 0;
	/** Every base address of the index users' folders, longest first. */
	static volatile String[] roots = null;
	static long rootsLoaded = 0;
	static volatile boolean walking = false;
	/** The configuration the last walk was made for. */
	static String walked = null;
	static final Object lock = new Object();
	static volatile long statusWritten = 0;

	static final SearchCatalog.Logger LOG = new SearchCatalog.Logger() {
		public void log(int level, String message) {
			Log.log((level == 0 ? "SERVER" : "SEARCH"), level, message);
		}
		public void log(int level, Throwable t) {
			Log.log((level == 0 ? "SERVER" : "SEARCH"), level, t);
		}
	};

	public static void setDefaults(Properties p) {
		p.put("search_index_usernames", "");
		p.put("search_index_interval", "60");
		p.put("search_index_path", "");
		p.put("search_index_rebuild", "");
	}

	public static File catalogRoot() {
		String p = ServerStatus.SG("search_index_path").trim();
		File root = (p.equals("") ? new File(Activity.root(), "search") : new File(p));
		return root.toPath().toAbsolutePath().normalize().toFile();
	}

	/** Opens the catalog lazily. Re-checks its folder and the writer name every five
	 *  seconds and reopens the catalog when either changed. */
	static synchronized SearchCatalog catalog() {
		long now = System.currentTimeMillis();
		// With a live catalog, the folder and writer checks run at most every 5000 ms.
		if(catalog != null && !catalog.closed() && now - catalogChecked < 5000)
			return catalog;
		catalogChecked = now;
		File root = catalogRoot();
		String writer = SyncTools.journalWriter();
		String sig = root.getAbsolutePath() + "|" + writer;
		if(catalog == null || catalog.closed() || !sig.equals(catalogSig)) {
			if(catalog != null)
				catalog.close();
			catalog = new SearchCatalog(root, writer, LOG);
			catalogSig = sig;
			Log.log("SERVER", 0, "Search index: " + root.getAbsolutePath() + ", this server writes as " + catalog.writer() + (SyncTools.clustered() ? ". Every server of the cluster must reach this folder (activity_path or search_index_path)." : ""));
			// Runs on every reopen, so locations stored in the older form are renamed before use.
			rekeyTwoSlashes(catalog);
		}
		return catalog;
	}

	/** Stored locations written as file:/path are renamed to the file://path form that
	 *  address() writes, so their catalog is kept. When that fails, the location is
	 *  walked again under its new address. */
	static void rekeyTwoSlashes(SearchCatalog c) {
		List<Properties> stored = c.stored();
		for(int x = 0; x < stored.size(); x++) {
			String from = stored.get(x).getProperty("url", "");
			if(!from.startsWith("file:/") || from.startsWith("file://"))
				continue;
			String to = "file:/" + from.substring("file:".length());
			if(c.rekey(from, to))
				Log.log("SERVER", 0, "Search index: the location " + from + " is written " + to + " now; its catalog is kept.");
			else
				Log.log("SERVER", 0, "Search index: the location " + from + " could not be renamed to " + to + "; it is walked again under its new address.");
		}
	}

	public static synchronized void close() {
		if(catalog != null)
			catalog.close();
		catalog = null;
	}

	/** The feature has its users explicitly named. An empty list switches it off. */
	public static boolean indexing() {
		return !ServerStatus.SG("search_index_usernames").trim().equals("");
	}

	/** The logical address of a vfs url: file: locations become file:/ followed by their
	 *  path, others protocol://user@host:port/path with the host in lower case. */
	public static String address(String url) {
		VRL v = new VRL(url);
		String protocol = ("" + v.getProtocol()).toLowerCase();
		String path = "" + v.getPath();
		if(!path.startsWith("/"))
			path = "/" + path;
		if(protocol.equals("file"))
			return "file:" + "/" + path;
		String user = v.getUsername();
		// Other protocols keep the user only when one is set, and the host is lowered so addresses
		// match whatever case was typed.
		return protocol + "://" + (user != null && !user.equals("") ? user + "@" : "") + ("" + v.getHost()).toLowerCase() + ":" + v.getPort() + path;
	}

	/** The base addresses one index user can browse: every folder of every one of his
	 *  vfs items. Bases nested in other bases are kept. */
	static List<String> rootsOf(VFS uVFS) {
		ArrayList<String> found = new ArrayList<String>();
		for(int x = 0; x < uVFS.homes.size(); x++) {
			// Each home maps names to Properties with a vItems Vector. The permissions entry and
			// other values are skipped.
			Properties virtual = (Properties)uVFS.homes.elementAt(x);
			Enumeration keys = virtual.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if(key.equals("vfs_permissions_object") || !(virtual.get(key) instanceof Properties))
					continue;
				Properties home = (Properties)virtual.get(key);
				if(!(home.get("vItems") instanceof Vector))
					continue;
				Vector vItems = (Vector)home.get("vItems");
				for(int xx = 0; xx < vItems.size(); xx++) {
					try {
						String url = ((Properties)vItems.elementAt(xx)).getProperty("url", "");
						// Virtual items have no storage of their own and are never indexed.
						if(url.equals("") || new VRL(url).getProtocol().equalsIgnoreCase("virtual"))
							continue;
						String root = address(url);
						// The trailing slash makes below() match whole folder names only.
						if(!root.endsWith("/"))
							root += "/";
						if(!found.contains(root))
							found.add(root);
					} catch (Exception e) {
						Log.log("SEARCH", 1, e);
					}
				}
			}
		}
		return found;
	}

	/** The vfs users the index covers, as [server_group,username] pairs. Users that no
	 *  longer exist (deleted, other server group) are skipped. */
	static List<String[]> indexUsers() {
		ArrayList<String[]> users = new ArrayList<String[]>();
		String[] usernames = ServerStatus.SG("search_index_usernames").split(",");
		Vector server_groups = (Vector)ServerStatus.server_settings.get("server_groups");
		for(int x = 0; x < usernames.length; x++) {
			if(usernames[x].trim().equals("") || server_groups == null)
				continue;
			for(int xx = 0; xx < server_groups.size(); xx++) {
				try {
					// A username that exists in several server groups gives one pair per group.
					if(UserTools.ut.getUser(server_groups.elementAt(xx).toString(), usernames[x].trim()) != null)
						users.add(new String[] { server_groups.elementAt(xx).toString(), usernames[x].trim() });
				} catch (Exception e) {
					Log.log("SEARCH", 1, e);
				}
			}
		}
		return users;
	}

	static void setRoots(Collection<String> found) {
		ArrayList<String> sorted = new ArrayList<String>(found);
		Collections.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				// Longest first, so the most specific base is tried first. Equal lengths sort
				// alphabetically for a fixed order.
				return (b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
			}
		});
		roots = sorted.toArray(new String[0]);
		rootsLoaded = System.currentTimeMillis();
	}

	/** Re-reads the index users' vfs at most once a minute. */
	static String[] roots() {
		// The volatile array is read once. The lock is taken only when it is missing or older than
		// 60000 ms, and the age is checked again inside the lock.
		String[] r = roots;
		if(r != null && System.currentTimeMillis() - rootsLoaded < 60000)
			return r;
		synchronized(lock) {
			if(roots != null && System.currentTimeMillis() - rootsLoaded < 60000)
				return roots;
			LinkedHashSet<String> found = new LinkedHashSet<String>();
			if(indexing()) {
				List<String[]> users = indexUsers();
				for(int x = 0; x < users.size(); x++) {
					VFS uVFS = null;
					try {
						uVFS = UserTools.ut.getVFS(users.get(x)[0], users.get(x)[1]);
						found.addAll(rootsOf(uVFS));
					} catch (Exception e) {
						Log.log("SEARCH", 1, e);
					} finally {
						// Each VFS is disconnected and freed even when reading its roots failed.
						free(uVFS);
					}
				}
			}
			setRoots(found);
			return roots;
		}
	}

	static void free(VFS uVFS) {
		try {
			if(uVFS != null) {
				uVFS.disconnect();
				uVFS.free();
			}
		} catch (Exception e) {
		}
	}

	/** True when the url lies inside an indexed base. */
	public static boolean covers(String url) {
		try {
			if(!indexing() || url == null || url.equals(""))
				return false;
			String[] all = roots();
			String address = address(url);
			for(int x = 0; x < all.length; x++)
				if(below(address, all[x]) != null)
					return true;
			return false;
		} catch (Exception e) {
			Log.log("SEARCH", 1, e);
			return false;
		}
	}

	/** address relative to a base, or null when it is not below it. */
	static String below(String address, String root) {
		if(address.startsWith(root))
			return "/" + address.substring(root.length());
		if((address + "/").equals(root))
			return "/";
		return null;
	}

	static SearchCatalog.Item item(Properties pp, String path) {
		long size = 0L;
		long modified = 0L;
		try {
			// An unparsable size or date becomes 0, and any type other than DIR is stored as FILE.
			size = Long.parseLong(pp.getProperty("size", "0").trim());
		} catch (Exception e) {
		}
		try {
			modified = Long.parseLong(pp.getProperty("modified", "0").trim());
		} catch (Exception e) {
		}
		return new SearchCatalog.Item(path, (pp.getProperty("type", "FILE").equalsIgnoreCase("DIR") ? "DIR" : "FILE"), size, modified, SearchHandler.getKeywords(pp.getProperty("url")));
	}

	/** The sync between walks: a rename whose source is indexed but whose destination is
	 *  not (or in another index) becomes deletes in the old location and the whole
	 *  destination in the new one. */
	public static void changed(Properties pp, VFS uVFS, String action, Properties dest_item) {
		try {
			if(!indexing() || pp == null || pp.getProperty("url", "").equals(""))
				return;
			if(new VRL(pp.getProperty("url")).getProtocol().equalsIgnoreCase("virtual"))
				return;
			String[] all = roots();
			if(all.length == 0)
				return;
			String from = address(pp.getProperty("url"));
			// to is only set for a rename whose destination has a url.
			String to = (action.equals("rename") && dest_item != null && !dest_item.getProperty("url", "").equals("") ? address(dest_item.getProperty("url")) : null);
			boolean dir = pp.getProperty("type", "FILE").equalsIgnoreCase("DIR");
			boolean list = false;
			// Every base is checked, since nested bases each hold their own copy of the item.
			for(int x = 0; x < all.length; x++) {
				String path = below(from, all[x]);
				String dest = (to == null ? null : below(to, all[x]));
				if(path == null && dest == null)
					continue;
				SearchCatalog.Location l = catalog().location(all[x]);
				if(action.equals("delete")) {
					if(path != null)
						l.delete(path);
				} else if(action.equals("rename")) {
					if(path != null && dest != null) {
						l.rename(path, dest);
					} else if(path != null) {
						l.delete(path);
					} else {
						// Coming in from another index.
						Properties d = (Properties)dest_item.clone();
						if(!d.containsKey("type"))
							d.put("type", pp.getProperty("type", "FILE"));
						l.add(item(d, dest));
						if(d.getProperty("type", "").equalsIgnoreCase("DIR"))
							addFolder(dest_item, uVFS, new String[] { all[x] });
					}
				} else {
					if(path != null) {
						// The base itself is never stored as an item, but when it is a folder its
						// contents are still listed.
						if(!path.equals("/")) {
							SearchCatalog.Item it = item(pp, path);
							l.add(it);
							if(!it.dir())
								SearchText.queue(all[x], it.path, pp.getProperty("url"), it.size, it.modified);
						}
						if(dir)
							list = true;
					}
				}
			}
			// Listing happens once after the loop and feeds every base the folder lies in.
			if(list)
				addFolder(pp, uVFS, all);
			// The dashboard export is refreshed at most every two seconds from here.
			if(System.currentTimeMillis() - statusWritten > 2000)
				status();
		} catch (Throwable t) {
			Log.log("SEARCH", 1, t);
		}
	}

	/** Makes sure new folders do not lack their contents until the next walk. */
	static void addFolder(Properties pp, VFS uVFS, final String[] all) throws Exception {
		if(uVFS == null)
			return;
		// The folder's vfs path is root_dir followed by name, with a trailing slash added.
		String dir = pp.getProperty("root_dir", "/") + pp.getProperty("name", "");
		if(!dir.endsWith("/"))
			dir += "/";
		final String the_dir = dir;
		list(uVFS, the_dir, new SearchCatalog.Visitor() {
			// Nothing reports progress here.
			public boolean item(SearchCatalog.Item it) {
				return true;
			}
		}, new Each() {
			public void item(Properties ppp, String address) throws Exception {
				for(int x = 0; x < all.length; x++) {
					String path = below(address, all[x]);
					if(path != null && !path.equals("/"))
						catalog().location(all[x]).add(SearchIndex.item(ppp, path));
				}
			}
		});
	}

	/** Lists one folder and everything below it in a worker, calling each(ppp, address)
	 *  for every entry that is not virtual and tick(null) after it. Throws when the
	 *  listing ended in an error. */
	static boolean list(final VFS uVFS, final String the_dir, SearchCatalog.Visitor tick, Each each) throws Exception {
		Vector listing = new Vector();
		final StringBuffer status = new StringBuffer();
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					uVFS.getListing(listing, the_dir, 20, 50000, true, null, null, true);
					status.append("done");
				} catch (Throwable e) {
					Log.log("SEARCH", 1, e);
					status.append("error:" + e);
				}
			}
		}, Thread.currentThread().getName() + ":lister:");
		// The worker fills the listing while this thread drains it. The loop ends only when the
		// worker has recorded an outcome and nothing is left. A Vector and a StringBuffer are used
		// because both threads touch them.
		while(listing.size() > 0 || status.length() == 0) {
			if(listing.size() == 0) {
				Thread.sleep(100);
				continue;
			}
			Properties ppp = (Properties)listing.remove(0);
			try {
				String url = ppp.getProperty("url", "");
				if(url.equals("") || new VRL(url).getProtocol().equalsIgnoreCase("virtual"))
					continue;
				each.item(ppp, address(url));
				// The visitor gets null here. It only serves as a progress tick.
				tick.item(null);
			} catch (Exception e) {
				Log.log("SEARCH", 1, e);
			}
		}
		if(!status.toString().equals("done"))
			throw new Exception("the folders could not be listed (" + status.toString().substring(Math.min("error:".length(), status.length())) + ")");
		return true;
	}

	interface Each {
		void item(Properties ppp, String address) throws Exception;
	}

	/** Bumping search_index_rebuild forces a walk even when nothing else changed. */
	static String what() {
		return ServerStatus.SG("search_index_usernames").trim() + "|" + ServerStatus.SG("search_index_rebuild").trim();
	}

	/** Whether the schedule should wake this server up for a walk that is due. The first
	 *  pass over an installation with the feature switched off costs a file check only. */
	public static boolean wantsWalkNow() {
		// No walk starts while one runs or while FileClient.memCache is set.
		if(walking || FileClient.memCache)
			return false;
		// Only when the feature is off and nothing was ever opened or stored.
		if(!indexing() && walked == null && catalog == null && !catalogRoot().exists()) {
			// Remember that nothing was here, so switching the feature on is noticed.
			walked = what();
			return false;
		}
		if(!what().equals(walked))
			return true;
		// a rename too large to move kept only its top entries until a walk fills in the rest
		List<SearchCatalog.Location> opened = indexing() && catalog != null ? catalog.opened() : new ArrayList<SearchCatalog.Location>();
		for(int x = 0; x < opened.size(); x++)
			if(opened.get(x).needsWalk())
				return true;
		return false;
	}

	/** Walks every index user's space and merges it into the catalog. */
	public static void walk() {
		synchronized(lock) {
			if(walking)
				return;
			walking = true;
		}
		String what = what();
		long start = System.currentTimeMillis();
		try {
			List<String[]> users = (indexing() ? indexUsers() : new ArrayList<String[]>());
			LinkedHashMap<String, VFS> open = new LinkedHashMap<String, VFS>();
			LinkedHashSet<String> all = new LinkedHashSet<String>();
			boolean complete = true;
			for(int x = 0; x < users.size(); x++) {
				try {
					VFS uVFS = UserTools.ut.getVFS(users.get(x)[0], users.get(x)[1]);
					open.put(users.get(x)[0] + "/" + users.get(x)[1], uVFS);
					all.addAll(rootsOf(uVFS));
				} catch (Exception e) {
					complete = false;
					Log.log("SERVER", 0, "Search index: the VFS of the index user " + users.get(x)[1] + " could not be loaded: " + e);
				}
			}
			setRoots(all);
			LinkedHashSet<String> done = new LinkedHashSet<String>();
			long items = 0L;
			Iterator<Map.Entry<String, VFS>> i = open.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<String, VFS> e = i.next();
				try {
					items += walkUser(e.getKey(), e.getValue(), done);
				} catch (Throwable t) {
					complete = false;
					Log.log("SERVER", 0, "Search index: the walk for the index user " + e.getKey() + " failed, its locations keep their last base: " + t);
					Log.log("SEARCH", 1, t);
				} finally {
					free(e.getValue());
				}
			}
			// Compact the opened catalogs of current locations that ask for it.
			SearchCatalog c = catalog();
			List<SearchCatalog.Location> opened = c.opened();
			for(int x = 0; x < opened.size(); x++) {
				try {
					// Only locations that are still index bases are compacted.
					if(all.contains(opened.get(x).key) && opened.get(x).wantsCompact())
						opened.get(x).compact();
				} catch (Exception e) {
					Log.log("SEARCH", 1, e);
				}
			}
			// Locations of dropped index users are removed, but only after every walked
			// user could list - a dead VFS is not proof that its folders are gone.
			if(complete) {
				List<Properties> stored = c.stored();
				for(int x = 0; x < stored.size(); x++) {
					String url = stored.get(x).getProperty("url", "");
					if(url.equals("") || all.contains(url))
						continue;
					c.remove(url);
					Log.log("SERVER", 0, "Search index: " + url + " is no index user's folder any more, its catalog was removed.");
				}
			}
			walked = what;
			if(users.size() > 0)
				Log.log("SERVER", 0, "Search index: " + done.size() + " of " + all.size() + " locations walked, " + items + " items, " + ((System.currentTimeMillis() - start) / 1000) + " seconds.");
		} catch (Throwable t) {
			Log.log("SERVER", 0, "Search index: the walk failed: " + t);
			Log.log("SEARCH", 1, t);
		} finally {
			// Even a failed walk records the configuration, so wantsWalkNow() only asks again
			// after the users or the search_index_rebuild setting change.
			walked = what;
			walking = false;
			status();
		}
	}

	static long walkUser(String who, VFS uVFS, LinkedHashSet<String> done) throws Exception {
		final List<String> mine = rootsOf(uVFS);
		final HashMap<String, SearchCatalog.Location.Builder> builders = new HashMap<String, SearchCatalog.Location.Builder>();
		for(int x = 0; x < mine.size(); x++) {
			// A base shared by several index users is walked once per walk, by the first user that
			// finished it.
			if(done.contains(mine.get(x)))
				continue;
			SearchCatalog.Location l = catalog().location(mine.get(x));
			SearchCatalog.Location.Builder b = l.startWalk();
			// startWalk() returns null while another server holds the walk. That base keeps its
			// catalog as it is.
			if(b == null)
				Log.log("SEARCH", 0, "Search index: " + mine.get(x) + " is being walked by another server.");
			else
				builders.put(mine.get(x), b);
		}
		if(builders.size() == 0)
			return 0L;
		final long[] last = new long[] { System.currentTimeMillis() };
		final HashMap<String, String> remote = new HashMap<String, String>();
		final boolean remoteText = SearchText.enabled() && SearchText.remoteAllowed();
		boolean ended = false;
		try {
			Thread.currentThread().setName("SearchIndex:walking " + who);
			ended = list(uVFS, "/", new SearchCatalog.Visitor() {
				public boolean item(SearchCatalog.Item it) {
					if(System.currentTimeMillis() - last[0] > 2000) {
						last[0] = System.currentTimeMillis();
						status();
					}
					return true;
				}
			}, new Each() {
				public void item(Properties ppp, String address) throws Exception {
					for(int x = 0; x < mine.size(); x++) {
						SearchCatalog.Location.Builder b = builders.get(mine.get(x));
						String path = (b == null ? null : below(address, mine.get(x)));
						// The base folder itself is not an item of its own catalog.
						if(path == null || path.equals("/"))
							continue;
						b.add(SearchIndex.item(ppp, path));
						// Text of non-file locations is queued from the walk. The map is capped at
						// 200000 entries and keyed by base, a newline and path.
						if(remoteText && !mine.get(x).startsWith("file:") && remote.size() < 200000 && !ppp.getProperty("type", "FILE").equalsIgnoreCase("DIR"))
							remote.put(mine.get(x) + "\n" + path, ppp.getProperty("url"));
					}
				}
			});
		} finally {
			// Whatever ends the walk, half-written catalogs must never end up active.
			if(!ended) {
				Iterator<SearchCatalog.Location.Builder> i = builders.values().iterator();
				while(i.hasNext()) {
					i.next().abort();
				}
			}
		}
		if(!ended)
			throw new Exception("the listing did not come to its end");
		long items = 0L;
		Iterator<Map.Entry<String, SearchCatalog.Location.Builder>> i = builders.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<String, SearchCatalog.Location.Builder> e = i.next();
			SearchCatalog.Location l = catalog().location(e.getKey());
			long before = 0L;
			try {
				before = Long.parseLong(l.status().getProperty("items", "0"));
			} catch (Exception e2) {
			}
			// The check runs against the item count before the walk, because an unreachable folder
			// lists as empty.
			if(e.getValue().count() == 0L && before > 0L) {
				// A walk that found nothing where items were before keeps the last base and
				// records an error for the location.
				e.getValue().abort();
				l.error("The last walk found nothing here (is the folder reachable?). The base of the walk before it is kept.");
				Log.log("SERVER", 0, "Search index: the walk found nothing in " + e.getKey() + ", which had " + before + " items. Its last base is kept.");
				continue;
			}
			items += e.getValue().finish();
			done.add(e.getKey());
			SearchText.pending(l, remote);
		}
		return items;
	}

	/** Exports everything the dashboard shows. Failures must not reach the walk. */
	public static void status() {
		// The time is set before the export so that a failing export is not retried at once.
		statusWritten = System.currentTimeMillis();
		try {
			StringBuilder sb = new StringBuilder("[");
			String[] all = roots;
			if(all != null && indexing()) {
				for(int x = 0; x < all.length; x++) {
					Properties p = catalog().location(all[x]).status();
					String state = (!p.getProperty("walking", "").equals("") ? "walking, " + p.getProperty("walking") + " items so far" : (p.getProperty("generation", "0").equals("0") ? "waiting for its first walk" : "ready"));
					if(x > 0)
						sb.append(",");
					sb.append("{\"url\":").append(json(all[x])).append(",\"state\":").append(json(state)).append(",\"items\":").append(json(p.getProperty("items", "0"))).append(",\"built\":").append(json(p.getProperty("built", ""))).append(",\"took_ms\":").append(json(p.getProperty("took_ms", ""))).append(",\"changes\":").append(json(p.getProperty("changes", "0"))).append(",\"error\":").append(json(p.getProperty("error", ""))).append("}");
				}
			}
			sb.append("]");
			ServerStatus.thisObj.server_info.put("search_index_status", sb.toString());
			ServerStatus.thisObj.server_info.put("search_index_walking", "" + walking);
		} catch (Throwable t) {
			Log.log("SEARCH", 1, t);
		}
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for(int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if(c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c > 0x7e)
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.append("\"").toString();
	}

	/** Fills the search listing from the indexed locations. Returns true when the search
	 *  was answered from the index. */
	public static boolean search(final Vector listing, final String the_dir, String url, final int depth, Properties filters, final SearchHandler handler) throws Exception {
		if(!indexing())
			return false;
		String[] all = roots();
		String address = address(url);
		// Only the first ready base that holds the url answers. One that is not ready yet lets a
		// shorter base answer instead, and with none ready the search is not answered from the
		// index.
		for(int x = 0; x < all.length; x++) {
			final String path = below(address, all[x]);
			if(path == null)
				continue;
			SearchCatalog.Location l = catalog().location(all[x]);
			if(!l.ready())
				continue;
			final String prefix = (path.endsWith("/") ? path : path + "/");
			final String vfs_dir = (the_dir.endsWith("/") ? the_dir : the_dir + "/");
			final String url_dir = (url.endsWith("/") ? url : url + "/");
			// An empty keyword splits into one empty word, which every name contains, so it
			// matches every item.
			final String[] words = Common.url_decode(filters.getProperty("keyword", "").replace('+', ' ')).trim().toUpperCase().split(" +");
			final boolean keywords_also = ServerStatus.BG("search_keywords_also");
			final boolean everything = ServerStatus.BG("search_file_contents_also");
			final List<String> query = Words.query(Common.url_decode(filters.getProperty("keyword", "").replace('+', ' ')));
			l.scan(prefix, new SearchCatalog.Visitor() {
				public boolean item(SearchCatalog.Item it) throws Exception {
					if(!handler.isActive())
						return false;
					// The searched folder itself is not listed.
					if(it.path.length() <= prefix.length())
						return true;
					String below = it.path.substring(prefix.length());
					// Folder paths carry a trailing slash. Example: prefix /docs/ and item
					// /docs/a/b/ give below "a/b/", bare "a/b", two levels, name "b" and root_dir
					// vfs_dir + "a/".
					String bare = (it.dir() ? below.substring(0, below.length() - 1) : below);
					// One level per folder.
					int levels = 1;
					for(int i = bare.indexOf('/'); i >= 0; i = bare.indexOf('/', i + 1))
						levels++;
					if(levels > depth)
						return true;
					String name = bare.substring(bare.lastIndexOf('/') + 1);
					boolean maybe = false;
					String upper = name.toUpperCase();
					// Keywords are compared only when search_keywords_also or
					// search_file_contents_also is set.
					String kw = (keywords_also || everything ? it.keywords.toUpperCase() : "");
					for(int i = 0; i < words.length && !maybe; i++)
						maybe = (upper.indexOf(words[i].trim()) >= 0 || ((keywords_also || everything) && kw.indexOf(words[i].trim()) >= 0));
					// Items the contents have not been read yet (or never will be) cannot be
					// rejected by their name alone while file contents are searched.
					boolean unread = (it.words == null || it.words.equals(""));
					if(!maybe && everything && !it.dir()) {
						if(unread)
							maybe = true;
						else
							for(int i = 0; i < query.size() && !maybe; i++)
								maybe = Words.has(it.words, query.get(i));
					}
					if(!maybe)
						return true;
					Properties pp = new Properties();
					pp.put("name", name);
					pp.put("type", it.type);
					pp.put("size", "" + it.size);
					pp.put("modified", "" + it.modified);
					pp.put("keywords", it.keywords);
					// The content words go with the item.
					if(it.words != null && it.words.startsWith("="))
						pp.put("content_words", it.words.substring(1));
					pp.put("root_dir", vfs_dir + bare.substring(0, bare.lastIndexOf('/') + 1));
					pp.put("vfs_path", vfs_dir + below);
					pp.put("url", url_dir + below);
					pp.put("db", "true");
					// Waits while the listing is full; gives up after a minute.
					long waited = 0L;
					while(listing.size() > 2000 && handler.isActive() && waited < 60000) {
						Thread.sleep(20);
						waited += 20;
					}
					// Returning false stops the scan. Whatever was listed before stays in the
					// listing.
					if(waited >= 60000)
						return false;
					listing.addElement(pp);
					return true;
				}
			});
			return true;
		}
		return false;
	}
}
