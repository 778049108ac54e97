package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A user's virtual file system. homes holds the virtual maps of the user and of the users he
 * inherits from (see UserTools.getVirtualVFS), permissions their privileges by folder. A path is
 * held by the deepest virtual item it starts with: a folder of its own (type DIR), or an item whose
 * first vItem's url the rest of the path is looked up under, through that url's client.
 */
public class VFS {
	/** Why the last call of a storage backend on this thread failed, or nothing. */
	public static ThreadLocal backend_failed = new ThreadLocal();

	public Vector homes = new Vector();
	public Vector permissions = new Vector();
	/** Logged in clients not in use, by their item's url and login settings; client_keys holds each client's. */
	Properties free_clients = new Properties();
	Properties client_keys = new Properties();
	Properties cache = new Properties();

	public VFS(Vector homes) {
		this.homes = homes;
		for (int x = 0; x < homes.size(); x++) {
			Object o = ((Properties) homes.elementAt(x)).get("vfs_permissions_object");
			if (o instanceof Vector && ((Vector) o).size() > 0)
				o = ((Vector) o).elementAt(0);
			Properties p = new Properties();
			if (o instanceof Properties)
				for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
					String k = e.nextElement().toString();
					p.put(k.toLowerCase(), ((Properties) o).get(k));
				}
			permissions.addElement(p);
		}
	}

	/** The user's own privileges by folder. */
	public Properties getPermission0() {
		return permissions.size() == 0 ? null : (Properties) permissions.elementAt(0);
	}

	/** The privileges of a path: those of the deepest folder (or the item itself) that has any set. */
	public String getPriv(String path) {
		String p = fix(path).toLowerCase();
		while (true) {
			for (int x = 0; x < permissions.size(); x++) {
				Properties perms = (Properties) permissions.elementAt(x);
				if (perms.get(p) != null)
					return perms.getProperty(p);
				if (!p.endsWith("/") && perms.get(p + "/") != null)
					return perms.getProperty(p + "/");
			}
			if (p.equals("/"))
				return "";
			p = Common.all_but_last(p);
		}
	}

	static String fix(String path) {
		path = Common.dots(path == null ? "/" : path.replace('\\', '/'));
		return path.startsWith("/") ? path : "/" + path;
	}

	/** {the virtual item, its path} of the deepest virtual item that holds path, or null. */
	Object[] find(String path) {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		while (!p.equals("")) {
			for (int x = 0; x < homes.size(); x++) {
				Object o = ((Properties) homes.elementAt(x)).get(p.toLowerCase());
				if (o instanceof Properties)
					return new Object[] { o, p };
			}
			p = p.substring(0, p.lastIndexOf('/'));
		}
		return null;
	}

	/** The item at path (its name and root_dir virtual, its url the real one, privs), or null. */
	public Properties get_item(String path) throws Exception {
		path = fix(path);
		Properties item = (Properties) cache.get(path);
		if (item != null)
			return item;
		Object[] found = find(path);
		String rest = found == null ? path : path.substring(found[1].toString().length());
		if (found == null || ((Properties) found[0]).get("vItems") == null) {
			if (!rest.equals("") && !rest.equals("/"))
				return null;
			item = virtualItem(path);
		} else {
			Properties vItem = vItem((Properties) found[0]);
			if (vItem == null)
				return null;
			String url = url(vItem, rest);
			GenericClient c = getClient(vItem);
			try {
				item = c.stat(new VRL(url).getPath());
			} finally {
				releaseClient(c);
			}
			if (item == null)
				return null;
			item.put("url", url);
			item.put("vItem", vItem);
		}
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		item.put("name", p.equals("/") ? "" : Common.last(p));
		item.put("root_dir", p.equals("/") ? "/" : Common.all_but_last(p));
		item.put("privs", getPriv(path));
		cache.put(path, item);
		return item;
	}

	/** The item at path; quiet, a back end that fails answers null. */
	public Properties get_item(String path, int depth, boolean quiet) throws Exception {
		try {
			return get_item(path);
		} catch (Exception e) {
			if (!quiet)
				throw e;
			return null;
		}
	}

	static Properties virtualItem(String path) {
		Properties item = new Properties();
		item.put("type", "DIR");
		item.put("url", "virtual://" + (path.endsWith("/") ? path : path + "/"));
		item.put("size", "0");
		item.put("modified", "" + System.currentTimeMillis());
		return item;
	}

	static Properties vItem(Properties virtual_item) {
		Vector vItems = (Vector) virtual_item.get("vItems");
		return vItems.size() == 0 ? null : (Properties) vItems.elementAt(0);
	}

	static String url(Properties vItem, String rest) {
		String url = vItem.getProperty("url", "");
		if (url.endsWith("/") && rest.startsWith("/"))
			rest = rest.substring(1);
		return url + rest;
	}

	/**
	 * The item a new file at path would be: the existing one, or one in its folder with the url
	 * the file would get there. Null when the folder does not exist.
	 */
	public Properties get_item_parent(String path) throws Exception {
		Properties item = get_item(path);
		if (item != null)
			return item;
		path = fix(path);
		Properties parent = get_item(Common.all_but_last(path));
		if (parent == null || parent.get("vItem") == null)
			return null;
		String name = Common.last(path);
		item = new Properties();
		item.put("type", name.endsWith("/") ? "DIR" : "FILE");
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		String url = parent.getProperty("url");
		item.put("url", url + (url.endsWith("/") ? "" : "/") + name + (item.getProperty("type").equals("DIR") ? "/" : ""));
		item.put("vItem", parent.get("vItem"));
		item.put("name", name);
		item.put("root_dir", Common.all_but_last(path));
		item.put("privs", getPriv(path));
		item.put("size", "0");
		return item;
	}

	/** Adds the items of the folder at path to list: the virtual ones, then those its url holds. */
	/**
	 * The listing of a folder and, when recursive, of the folders below it down to depth levels, at
	 * most max items in all; each item goes into list as it is found (the search index drains it
	 * meanwhile). filters and exclude are not used here.
	 */
	public Vector getListing(Vector list, String path, int depth, int max, boolean recursive, Properties filters, Vector exclude, boolean withFolders) throws Exception {
		int[] n = { 0 };
		walk(list, path, depth, max, recursive, withFolders, n);
		return list;
	}

	void walk(Vector list, String path, int depth, int max, boolean recursive, boolean withFolders, int[] n) throws Exception {
		path = path.endsWith("/") ? path : path + "/";
		Vector here = getListing(new Vector(), path);
		for (int x = 0; x < here.size() && n[0] < max; x++) {
			Properties item = (Properties) here.elementAt(x);
			boolean dir = item.getProperty("type", "").equalsIgnoreCase("DIR");
			if (!dir || withFolders) {
				list.addElement(item);
				n[0]++;
			}
			if (dir && recursive && depth > 1)
				walk(list, path + item.getProperty("name", "") + "/", depth - 1, max, recursive, withFolders, n);
		}
	}

	public Vector getListing(Vector list, String path) throws Exception {
		path = fix(path);
		if (!path.endsWith("/"))
			path += "/";
		Vector names = new Vector();
		for (int x = 0; x < homes.size(); x++) {
			for (Enumeration e = ((Properties) homes.elementAt(x)).keys(); e.hasMoreElements();) {
				String k = e.nextElement().toString();
				if (!k.startsWith("/") || !Common.all_but_last(k).equalsIgnoreCase(path))
					continue;
				Properties v = (Properties) ((Properties) homes.elementAt(x)).get(k);
				String name = v.getProperty("name", Common.last(k));
				if (names.indexOf(name.toLowerCase()) >= 0)
					continue;
				Properties item;
				try {
					item = get_item(path + name);
				} catch (Exception ex) {
					// a refused item is listed as a folder; what is asked of it answers its error
					Log.log("SERVER", 0, "VFS item " + path + name + ": " + ex.getMessage());
					item = virtualItem(path + name);
					item.put("name", name);
					item.put("root_dir", path);
					item.put("privs", getPriv(path + name));
				}
				if (item != null) {
					names.addElement(name.toLowerCase());
					list.addElement(item);
				}
			}
		}
		Properties folder = path.equals("/") ? null : get_item(path);
		if (folder == null || folder.get("vItem") == null)
			return list;
		GenericClient c = getClient(folder);
		try {
			Vector found = c.list(new VRL(folder.getProperty("url")).getPath(), new Vector());
			for (int x = 0; x < found.size(); x++) {
				Properties item = (Properties) found.elementAt(x);
				String name = item.getProperty("name", "");
				if (names.indexOf(name.toLowerCase()) >= 0)
					continue;
				item.put("url", url(folder, "/" + name + (item.getProperty("type", "").equalsIgnoreCase("DIR") ? "/" : "")));
				item.put("vItem", folder.get("vItem"));
				item.put("root_dir", path);
				item.put("privs", getPriv(path + name));
				list.addElement(item);
			}
		} finally {
			releaseClient(c);
		}
		return list;
	}

	/** A logged in client for the item's url (or its vItem's), taken from those released when one is free. */
	public GenericClient getClient(Properties item) throws Exception {
		Properties vItem = item.get("vItem") instanceof Properties ? (Properties) item.get("vItem") : item;
		Properties settings = GenericClient.copyConnectionItems(vItem);
		String key = new java.util.TreeMap(settings).toString();
		synchronized (free_clients) {
			Vector free = (Vector) free_clients.get(key);
			if (free != null && free.size() > 0)
				return (GenericClient) free.remove(0);
		}
		VRL vrl = new VRL(vItem.getProperty("url", ""));
		// NFSClient reads each path under the url it is made with, which the tasks make of the server's own
		GenericClient c = Common.getClient(GenericClient.itemProtocol(vItem).equals("nfs") ? Common.getBaseUrl(vrl.toString()) : vItem.getProperty("url", ""), "VFS:", null);
		c.setupConfig(settings, vItem);
		try {
			c.login(vrl.getUsername(), vrl.getPassword(), null);
		} catch (Exception e) {
			backend_failed.set(e.getMessage() == null ? e.toString() : e.getMessage());
			throw e;
		}
		client_keys.put(c, key);
		return c;
	}

	/** Gives the client back for the next getClient; answers null for the caller's variable. */
	public GenericClient releaseClient(GenericClient c) {
		if (c == null)
			return null;
		synchronized (free_clients) {
			String key = (String) client_keys.get(c);
			Vector free = (Vector) free_clients.get(key);
			if (free == null)
				free_clients.put(key, free = new Vector());
			free.addElement(c);
		}
		return null;
	}

	/** Forgets the items looked up, so the next look sees changes. */
	public void reset() {
		cache.clear();
	}

	/** Logs out the clients; a session signed in for an item (its crushAuth, a DMZ user's) ends though no client was made for it yet. */
	public void disconnect() {
		for (int x = 0; x < homes.size(); x++)
			for (Object o : ((Properties) homes.elementAt(x)).values())
				if (o instanceof Properties && ((Properties) o).get("vItems") instanceof Vector && vItem((Properties) o) != null && !vItem((Properties) o).getProperty("crushAuth", "").equals(""))
					try {
						releaseClient(getClient(vItem((Properties) o)));
					} catch (Exception e) {
						Log.log("SERVER", 2, e);
					}
		synchronized (free_clients) {
			for (Enumeration e = free_clients.elements(); e.hasMoreElements();) {
				Vector free = (Vector) e.nextElement();
				for (int x = 0; x < free.size(); x++)
					try {
						((GenericClient) free.elementAt(x)).logout();
					} catch (Exception ex) {
						Log.log("SERVER", 2, ex);
					}
			}
			free_clients.clear();
		}
	}

	public void free() {
		reset();
		homes = new Vector();
		permissions = new Vector();
	}
}
