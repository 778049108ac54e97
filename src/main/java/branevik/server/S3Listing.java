package branevik.server;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

// Flattens the VFS into the key sequence S3 clients expect: a recursive
// directory walk that descends lazily, stays in key order, and stops as soon
// as more than max-keys entries have been collected. The delimiter case never
// descends into folders it rolls up as prefixes.
public class S3Listing {
	public static class Entry {
		public String key;
		public boolean prefix = false;
		public long size = 0;
		public long modified = 0;
		public String etag;
	}

	public List<Entry> entries = new ArrayList<Entry>();
	int max;
	SessionCrush session = null;
	String base = "";
	String prefix = "";
	String delimiter = "";
	String after = "";
	String last_prefix = null;
	int listed_folders = 0;

	public S3Listing(SessionCrush s, String vfs_base, String prefix, String delimiter, String after, int max) {
		this.session = s;
		this.base = vfs_base;
		this.prefix = prefix == null ? "" : prefix;
		this.delimiter = delimiter == null ? "" : delimiter;
		this.after = after == null ? "" : after;
		this.max = max;
	}

	// Compares by Unicode code point, which gives the same order as comparing
	// the UTF-8 bytes of the keys.
	public static int compareKeys(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			int ca = a.codePointAt(i);
			int cb = b.codePointAt(j);
			if (ca != cb) {
				return ca < cb ? -1 : 1;
			}
			i += Character.charCount(ca);
			j += Character.charCount(cb);
		}
		if (i < a.length()) {
			return 1;
		}
		if (j < b.length()) {
			return -1;
		}
		return 0;
	}

	/**
	 * Collection stops at max + 1 entries, one past the page. With max 1000 it stops at 1001.
	 */
	boolean full() {
		return entries.size() > max;
	}

	public void run() throws Exception {
		// max 0 leaves entries empty without reading any folder.
		if (max == 0) {
			return;
		}

		// Resolve the deepest directory implied by the prefix and walk it. Objects
		// directly inside that directory and everything below them under the prefix
		// are candidate results, in lexicographic order.
		String dir_key = prefix.lastIndexOf('/') >= 0 ? prefix.substring(0, prefix.lastIndexOf('/') + 1) : "";
		// A prefix of "photos/2020/ja" gives dir_key "photos/2020/", so the walk starts in that
		// folder; a prefix without a slash starts at the base.
		String dir_path = base + dir_key;

		if (!dir_key.equals("")) {
			Properties item = session.uVFS.get_item(dir_path);
			// A missing prefix folder, or one that is a file, gives an empty listing rather than
			// an error.
			if (item == null || !item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				return;
			}

			// The prefix folder itself as a key
			if (prefix.equals(dir_key) && !delimiter.equals("") && compareKeys(dir_key, after) > 0) {
				add(dir_key, item, false);
			}
		}
		walk(dir_path, dir_key);
	}

	void add(String key, Properties item, boolean is_prefix) {
		Entry e = new Entry();
		e.key = key;
		e.prefix = is_prefix;
		if (item != null) {
			e.size = item.getProperty("type", "").equalsIgnoreCase("DIR") ? 0 : ServerSessionS3.size(item);
			e.modified = ServerSessionS3.modified(item);
			e.etag = ServerSessionS3.etag(item);
		}
		entries.add(e);
	}

	// The common-prefix rollup: if the key has the delimiter at or after the
	// prefix, everything through the delimiter becomes one collapsed entry.
	String rollUp(String key) {
		if (delimiter.equals("") || !key.startsWith(prefix)) {
			return null;
		}
		// The delimiter is searched only past the prefix. With prefix "photos/", delimiter "/" and
		// key "photos/2020/a.jpg", this gives "photos/2020/". A folder key "photos/2020/" rolls up
		// to itself, so folders are never descended while a delimiter is set.
		int d = key.indexOf(delimiter, prefix.length());
		if (d < 0) {
			return null;
		}
		return key.substring(0, d + delimiter.length());
	}

	void addPrefix(String cp) {
		// Children are sorted, so equal rollups arrive one after another and only the previous one
		// needs checking.
		if (cp.equals(last_prefix)) {
			return;
		}
		// Recorded even when the prefix falls at or before startAfter, so later keys under it are
		// dropped as well.
		last_prefix = cp;
		if (compareKeys(cp, after) <= 0) {
			return;
		}
		add(cp, null, true);
	}

	// Short-lived cache of large directory listings (more than 1000 children),
	// consulted only when resuming from startAfter. Entries expire after 60
	// seconds; at most 16 are kept, least recently used evicted first.
	static final LinkedHashMap<String, Object[]> page_cache = new LinkedHashMap<String, Object[]>(16, 0.75f, true);

	// Children of a directory, served from page_cache on resumed pages when fresh.
	@SuppressWarnings("unchecked")
	List<Object[]> children(String dir_path, String dir_key) {
		// The session id and user name are in the key, so a listing cached for one session is
		// never returned to another.
		String cache_key = session.getId() + "\0" + session.uiSG("user_name") + "\0" + dir_path + "\0" + dir_key;
		if (!after.equals("")) {
			synchronized (page_cache) {
				Object[] hit = page_cache.get(cache_key);
				if (hit != null && System.currentTimeMillis() - (Long) hit[0] < 60000L) {
					// The cached list is returned as is and shared, so callers must not modify it.
					return (List<Object[]>) hit[1];
				}
			}
		}
		List<Object[]> out = list(dir_path, dir_key);
		// Stored whenever the listing is large, even on a first page, so the resumed page that
		// follows can reuse it.
		if (out != null && out.size() > 1000) {
			synchronized (page_cache) {
				page_cache.put(cache_key, new Object[] { System.currentTimeMillis(), out });
				while (page_cache.size() > 16) {
					// The map is in access order, so the first key is the least recently used one.
					page_cache.remove(page_cache.keySet().iterator().next());
				}
			}
		}
		return out;
	}

	// One directory's children: {key, properties}, lexicographically sorted,
	// through the VFS listing, the list plugin and the name checks. Returns null
	// when the directory can't be read, distinguishing that from genuinely empty.
	List<Object[]> list(String dir_path, String dir_key) {
		Vector items = new Vector();
		try {
			// Counted before the listing is read, so failed reads are included.
			listed_folders++;
			session.uVFS.getListing(items, dir_path);
			Properties p = new Properties();
			p.put("listing", items);
			session.runPlugin("list", p);
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, "S3: listing " + dir_path + " failed: " + e);
			return null;
		}

		List<Object[]> out = new ArrayList<Object[]>();
		for (int x = 0; x < items.size(); x++) {
			Properties item = (Properties) items.elementAt(x);
			try {
				if (!LIST_handler.checkName(item, session, false, false)) {
					continue;
				}
			} catch (Exception e) {
				// A name check that throws hides the item, the same as one that fails.
				continue;
			}

			String name = SessionCrush.listName(item);
			if (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			// A name that still holds a slash would break the key hierarchy, so it is dropped.
			if (name.equals("") || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0) {
				continue;
			}

			boolean dir = item.getProperty("type", "").equalsIgnoreCase("DIR");
			// Folder keys carry a trailing slash. Their sort position depends on it, and
			// walkChildren uses it to tell folders from files.
			out.add(new Object[] { dir_key + name + (dir ? "/" : ""), item });
		}
		out.sort((a, b) -> compareKeys((String) a[0], (String) b[0]));
		return out;
	}

	void walk(String dir_path, String dir_key) throws Exception {
		List<Object[]> kids = children(dir_path, dir_key);
		if (kids != null) {
			walkChildren(dir_path, dir_key, kids);
		}
	}

	void walkChildren(String dir_path, String dir_key, List<Object[]> kids) throws Exception {
		// kids is in ascending order, so entries are collected in key order
		for (int x = 0; x < kids.size() && !full(); x++) {
			String key = (String) kids.get(x)[0];
			Properties item = (Properties) kids.get(x)[1];
			boolean dir = key.endsWith("/");

			// Only keys under the prefix can match; folders above it are descended
			// to reach it
			if (!key.startsWith(prefix) && !(dir && prefix.startsWith(key))) {
				continue;
			}

			String cp = rollUp(key);
			if (cp != null) {
				addPrefix(cp);
				continue;
			}

			if (!dir) {
				if (compareKeys(key, after) > 0) {
					add(key, item, false);
				}
				continue;
			}

			// A folder that could hold keys past startAfter, or that startAfter is inside
			if (compareKeys(key, after) <= 0 && !after.startsWith(key)) {
				continue;
			}
			String sub_path = dir_path + key.substring(dir_key.length());
			List<Object[]> sub = children(sub_path, key);
			if (sub == null) {
				// An unreadable subfolder is skipped without failing the listing.
				continue;
			}
			if (sub.size() == 0) {
				// An empty folder is a zero-length key ending in a slash
				if (delimiter.equals("") && key.startsWith(prefix) && compareKeys(key, after) > 0) {
					add(key, item, false);
				}
				continue;
			}
			walkChildren(sub_path, key, sub);
		}
	}
}
