package branevik.handlers;

import branevik.server.VFS;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * The users on disk, one folder a connection group under the users folder (crushmft.users):
 * groups.XML (group name to its member names) and inheritance.XML (user name to the users he
 * inherits from, in order); one folder a user with user.XML (his settings), VFS.XML (the
 * privileges by folder) and VFS/ (one file an item, a list of the urls it stands for, in folders
 * as the items are nested). A user read flattened is default, then each user of his inheritance,
 * then his own settings.
 */
public class UserTools {
	public static UserTools ut = new UserTools();
	/** Passwords that stand for a login another server (a DMZ) has verified: one made at each start. */
	public static Vector anyPassTokens = new Vector(Arrays.asList(new String[] { Common.makeBoundary(32) }));

	/** Changes waiting for put_in_user_flush: group/user to the changed keys. */
	Properties pending = new Properties();

	public static String usersFolder() {
		String path = System.getProperty("crushmft.users", "./users/");
		return path.endsWith("/") ? path : path + "/";
	}

	static String groupFolder(String group) {
		return usersFolder() + Common.dots(linkedGroup(group)) + "/";
	}

	/** The group a port links to, where a caller names the group by the port's listen_ip_port (ip_port); else the group itself. */
	static String linkedGroup(String group) {
		if (group == null || group.indexOf('_') < 0 || new File(usersFolder() + Common.dots(group)).isDirectory())
			return group;
		String ip = group.substring(0, group.lastIndexOf('_')), port = group.substring(group.lastIndexOf('_') + 1);
		Vector list = branevik.server.ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			String listen = p.getProperty("ip", "lookup");
			if (p.getProperty("port", "").equals(port) && (listen.equals(ip) || listen.equals("lookup") || listen.equals("0.0.0.0")))
				return p.getProperty("linkedServer", group);
		}
		return group;
	}

	/** The user's folder: names are matched without case. Null when there is none. */
	static String userFolder(String group, String name) {
		if (name == null || Common.isUnsafeUsername(name))
			return null;
		File f = new File(groupFolder(group) + name);
		if (new File(f, "user.XML").isFile())
			return f.getPath() + "/";
		File[] list = new File(groupFolder(group)).listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			if (list[x].getName().equalsIgnoreCase(name) && new File(list[x], "user.XML").isFile())
				return list[x].getPath() + "/";
		return null;
	}

	static Properties read(String path) {
		Object o = Common.readXMLObject(path);
		return o instanceof Properties ? (Properties) o : null;
	}

	/**
	 * Turns two factor on per protocol for an account that just got its first factor: on every
	 * protocol for the app's code, on the browser ones (http, https) only for a passkey.
	 */
	public static void setAutoOtpProtocols(Properties u) {
		setAutoOtpProtocols(u, false);
	}

	public static void setAutoOtpProtocols(Properties u, boolean passkey) {
		String[] protocols = { "ftp", "ftps", "http", "https", "sftp", "webdav" };
		for (int x = 0; x < protocols.length; x++)
			u.put("otp_auth_" + protocols[x], "" + (!passkey || protocols[x].startsWith("http")));
	}

	public Properties getUser(String group, String name) {
		return getUser(group, name, true);
	}

	/** The stored user, or with flatten the settings he ends up with. Null when he does not exist. */
	public Properties getUser(String group, String name, boolean flatten) {
		String folder = userFolder(group, name);
		if (folder == null)
			return null;
		Properties own = read(folder + "user.XML");
		if (own == null || !flatten)
			return own;
		Properties user = new Properties();
		Vector chain = chain(group, name, true);
		for (int x = 0; x < chain.size(); x++) {
			String parent_folder = userFolder(group, chain.elementAt(x).toString());
			Properties parent = parent_folder == null ? null : read(parent_folder + "user.XML");
			if (parent != null)
				user.putAll(parent);
		}
		user.putAll(own);
		return user;
	}

	/** default (when asked and it exists) then the users name inherits from, himself left out. */
	static Vector chain(String group, String name, boolean with_default) {
		Vector chain = new Vector();
		if (with_default && !name.equalsIgnoreCase("default"))
			chain.addElement("default");
		Properties inheritance = getInheritance(group);
		for (Enumeration e = inheritance.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.equalsIgnoreCase(name) && inheritance.get(k) instanceof Vector) {
				Vector v = (Vector) inheritance.get(k);
				for (int x = 0; x < v.size(); x++)
					if (!v.elementAt(x).toString().equalsIgnoreCase(name) && chain.indexOf(v.elementAt(x).toString()) < 0)
						chain.addElement(v.elementAt(x).toString());
			}
		}
		return chain;
	}

	/** One setting of the user as he ends up with it. */
	public String getEndUserProperty(String group, String name, String key, String def) {
		Properties user = getUser(group, name, true);
		return user == null ? def : user.getProperty(key, def);
	}

	/** Empties the names Vector and fills it with the users of the group. */
	public static void refreshUserList(String group, Vector names) {
		names.removeAllElements();
		File[] list = new File(groupFolder(group)).listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			if (!list[x].getName().startsWith(".") && new File(list[x], "user.XML").isFile())
				names.addElement(list[x].getName());
	}

	public static Properties getGroups(String group) {
		Properties p = read(groupFolder(group) + "groups.XML");
		return p == null ? new Properties() : p;
	}

	public static Properties getInheritance(String group) {
		Properties p = read(groupFolder(group) + "inheritance.XML");
		return p == null ? new Properties() : p;
	}

	public static void writeGroups(String group, Properties groups) {
		writeGroups(group, groups, true);
	}

	public static void writeGroups(String group, Properties groups, boolean replicate) {
		writeGroups(group, groups, replicate, null);
	}

	public static void writeGroups(String group, Properties groups, boolean replicate, Properties request) {
		new File(groupFolder(group)).mkdirs();
		write(groupFolder(group) + "groups.XML", groups, "groups");
	}

	public static void writeInheritance(String group, Properties inheritance) {
		writeInheritance(group, inheritance, true);
	}

	public static void writeInheritance(String group, Properties inheritance, boolean replicate) {
		writeInheritance(group, inheritance, replicate, null);
	}

	public static void writeInheritance(String group, Properties inheritance, boolean replicate, Properties request) {
		new File(groupFolder(group)).mkdirs();
		write(groupFolder(group) + "inheritance.XML", inheritance, "inheritance");
	}

	/** Writes a group file; a failed write is logged, as the callers go on. */
	static void write(String path, Properties o, String root) {
		try {
			Common.writeXMLObject(path, o, root);
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	public static void writeUser(String group, String name, Properties user) throws Exception {
		writeUser(group, name, user, true, true);
	}

	/** Writes user.XML, in the user's folder when he has one, else in a new one of his name. */
	public static void writeUser(String group, String name, Properties user, boolean replicate, boolean backup) throws Exception {
		if (Common.isUnsafeUsername(name) || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf("..") >= 0)
			throw new Exception("\"" + name + "\" can't be used as a username.");
		String folder = userFolder(group, name);
		if (folder == null)
			folder = groupFolder(group) + name + "/";
		if (backup && new File(folder + "user.XML").exists())
			backupUser(group, name, folder);
		new File(folder).mkdirs();
		if (user.getProperty("username", "").equals(""))
			user.put("username", name);
		Common.writeXMLObject(folder + "user.XML", user, "user");
	}

	/** The folder of a group's user versions: a zip of each user's folder as it was before a change. */
	public static String backupFolder(String group) {
		return System.getProperty("crushmft.backup", "./") + "backup/users/" + Common.dots(group) + "/";
	}

	/** Keeps the user's folder as it is now as backup/users/<group>/<name>-MMddyyyy_HHmmss.zip. */
	static void backupUser(String group, String name, String folder) {
		try {
			new File(backupFolder(group)).mkdirs();
			String stamp = new java.text.SimpleDateFormat("MMddyyyy_HHmmss", java.util.Locale.US).format(new java.util.Date());
			try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(backupFolder(group) + name + "-" + stamp + ".zip"));
					java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(new File(folder).toPath())) {
				java.nio.file.Path root = new File(folder).toPath();
				for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) walk::iterator)
					if (java.nio.file.Files.isRegularFile(f)) {
						zip.putNextEntry(new java.util.zip.ZipEntry(root.relativize(f).toString().replace('\\', '/')));
						zip.write(java.nio.file.Files.readAllBytes(f));
					}
			}
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
	}

	/** The user items that only the web interface sets (web_...), kept out of an API write. */
	public static void removeWebUIRelatedPermissions(Properties request) {
		for (Object k : new Vector(request.keySet()))
			if (k.toString().startsWith("web_"))
				request.remove(k);
	}

	/** Whether the account's web buttons include Manage Subscribed Events. */
	public static boolean isManageSubscribedEventsPermitted(Vector buttons) {
		for (int x = 0; buttons != null && x < buttons.size(); x++)
			if (buttons.elementAt(x) instanceof Properties && ((Properties) buttons.elementAt(x)).getProperty("key", "").toLowerCase().indexOf("managesubscribedevents") >= 0)
				return true;
		return false;
	}

	/** The folders the user watches (reverse_events of his own settings): path and privs (the actions told about). */
	public static Vector getAllSubscribeReverseNotificationEvents(String group, String name, Properties filter) {
		Properties u = ut.getUser(group, name, false);
		Object o = u == null ? null : u.get("reverse_events");
		return o instanceof Vector ? (Vector) o : new Vector();
	}

	/** Adds or replaces the watch of path (with empty privs, removes it): "" when saved. */
	public static String saveSubscribeReverseNotificationEvents(String group, String name, Properties event) throws Exception {
		Properties u = ut.getUser(group, name, false);
		if (u == null)
			throw new Exception("Error : there is no user " + name + ".");
		Vector events = getAllSubscribeReverseNotificationEvents(group, name, null);
		for (int x = events.size() - 1; x >= 0; x--)
			if (((Properties) events.elementAt(x)).getProperty("path", "").equals(event.getProperty("path", "")))
				events.removeElementAt(x);
		if (!event.getProperty("privs", "").equals(""))
			events.addElement(event);
		u.put("reverse_events", events);
		writeUser(group, name, u);
		return "";
	}

	/** The items of a folder of the VFS with each one's privileges; an error's text as its only element. */
	public Vector get_virtual_list_fake(VFS vfs, String path, String group, Properties filter) {
		Vector v = new Vector();
		try {
			vfs.getListing(v, path.endsWith("/") ? path : path + "/");
			for (int x = 0; x < v.size(); x++) {
				Properties p = (Properties) v.elementAt(x);
				p.put("privs", vfs.getPriv(Common.dots(path + "/" + p.getProperty("name", ""))));
			}
		} catch (Exception e) {
			v.removeAllElements();
			v.addElement("" + e.getMessage());
		}
		return v;
	}

	/**
	 * Writes the user's VFS from its virtual map (as getVirtualVFS gives it): each item to its file
	 * under VFS/, each folder of its own to a folder there, the privileges to VFS.XML. The items
	 * written before are replaced.
	 */
	public static void writeVFS(String group, String name, Properties virtual, boolean replicate) throws Exception {
		String folder = userFolder(group, name);
		if (folder == null)
			throw new Exception("There is no user " + name + " in " + group + ".");
		File vfs = new File(folder + "VFS");
		deleteTree(vfs);
		vfs.mkdirs();
		for (Enumeration e = virtual.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			if (!(virtual.get(key) instanceof Properties))
				continue;
			Properties item = (Properties) virtual.get(key);
			String path = Common.dots(item.getProperty("virtualPath", key));
			if (path.equals("/") || path.equals(""))
				continue;
			File f = new File(vfs, path);
			if (item.get("vItems") instanceof Vector) {
				f.getParentFile().mkdirs();
				Common.writeXMLObject(f.getPath(), item.get("vItems"), "VFS");
			} else
				f.mkdirs();
		}
		Object permissions = virtual.get("vfs_permissions_object");
		if (permissions instanceof Vector && ((Vector) permissions).size() > 0)
			permissions = ((Vector) permissions).elementAt(0);
		Common.writeXMLObject(folder + "VFS.XML", permissions instanceof Properties ? permissions : new Properties(), "VFS");
	}

	/** Deletes the user's folder: his settings and his VFS. */
	public static void deleteUser(String group, String name) {
		String folder = userFolder(group, name);
		if (folder != null)
			deleteTree(new File(folder));
	}

	public static void deleteTree(File f) {
		File[] list = f.listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			deleteTree(list[x]);
		f.delete();
	}

	/**
	 * The user's own virtual map: the path of each item (lower case, no trailing slash) to its
	 * virtualPath, name, type (DIR for a folder of its own) and vItems, and vfs_permissions_object
	 * to his privileges. Null when he does not exist.
	 */
	public Properties getVirtualVFS(String group, String name) {
		String folder = userFolder(group, name);
		return folder == null ? null : virtualVFS(folder);
	}

	/** The virtual map of a folder laid out as a user's (VFS/ and VFS.XML): a user's, or a share's. */
	public static Properties virtualVFS(String folder) {
		Properties virtual = new Properties();
		addItems(virtual, new File(folder + "VFS"), "/");
		Properties permissions = read(folder + "VFS.XML");
		Vector v = new Vector();
		v.addElement(permissions == null ? new Properties() : permissions);
		virtual.put("vfs_permissions_object", v);
		return virtual;
	}

	static void addItems(Properties virtual, File dir, String path) {
		File[] list = dir.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			if (list[x].getName().startsWith("."))
				continue;
			Properties item = new Properties();
			item.put("virtualPath", path + list[x].getName());
			item.put("name", list[x].getName());
			if (list[x].isDirectory()) {
				item.put("type", "DIR");
				addItems(virtual, list[x], path + list[x].getName() + "/");
			} else {
				Object o = Common.readXMLObject(list[x].getPath());
				item.put("type", "FILE");
				item.put("vItems", o instanceof Vector ? o : new Vector());
			}
			virtual.put((path + list[x].getName()).toLowerCase(), item);
		}
	}

	public VFS getVFS(String group, String name) throws Exception {
		return getVFS(group, name, false);
	}

	/**
	 * The user's VFS: his own items first, then those of the users he inherits from, unless only
	 * the stored ones are asked for.
	 */
	public VFS getVFS(String group, String name, boolean stored_only) throws Exception {
		Properties own = getVirtualVFS(group, name);
		if (own == null)
			return null;
		Vector homes = new Vector();
		homes.addElement(own);
		Vector chain = stored_only ? new Vector() : chain(group, name, false);
		for (int x = 0; x < chain.size(); x++) {
			Properties parent = getVirtualVFS(group, chain.elementAt(x).toString());
			if (parent != null)
				homes.addElement(parent);
		}
		return new VFS(homes);
	}

	/** The user is read from disk each time: nothing is kept to forget. */
	public void forceMemoryReload(String name) {
	}

	/** The urls of the user's own VFS items. */
	public static Vector vfsTopUrls(String group, String name) {
		Vector urls = new Vector();
		Properties virtual = ut.getVirtualVFS(group, name);
		for (Enumeration e = virtual == null ? new Properties().keys() : virtual.keys(); e.hasMoreElements();) {
			Object o = virtual.get(e.nextElement());
			Vector vItems = o instanceof Properties && ((Properties) o).get("vItems") instanceof Vector ? (Vector) ((Properties) o).get("vItems") : new Vector();
			for (int x = 0; x < vItems.size(); x++)
				urls.addElement(((Properties) vItems.elementAt(x)).getProperty("url", ""));
		}
		return urls;
	}

	/** Waits up to secs seconds for the answer to a request sent to a DMZ (status done or failed); null when none came. */
	public static Properties waitResponse(Properties action, int secs) throws InterruptedException {
		long end = System.currentTimeMillis() + secs * 1000L;
		synchronized (action) {
			while (!action.getProperty("status", "").equals("done") && !action.getProperty("status", "").equals("failed") && System.currentTimeMillis() < end)
				action.wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return action.getProperty("status", "").equals("done") || action.getProperty("status", "").equals("failed") ? action : null;
	}

	/** Wakes waitResponse for the request p answers. */
	public static void responseArrived(Properties p) {
		synchronized (p) {
			p.notifyAll();
		}
	}

	/** Reads the stored user, lets change alter him, and writes him back when it answers true; false when nothing was written. */
	public boolean change_user(String group, String name, Predicate<Properties> change) {
		return change_user(group, name, change, true, true);
	}

	public boolean change_user(String group, String name, Predicate<Properties> change, boolean replicate, boolean backup) {
		synchronized (this) {
			Properties user = getUser(group, name, false);
			if (user == null || !change.test(user))
				return false;
			try {
				writeUser(group, name, user, replicate, backup);
			} catch (Exception e) {
				Log.log("SERVER", 0, e);
				return false;
			}
			return true;
		}
	}

	/** Puts the changed keys into the stored user at once. */
	public void put_in_user_now(String group, String name, Properties changed, boolean replicate, boolean backup) throws Exception {
		change_user(group, name, user -> {
			user.putAll(changed);
			return true;
		}, replicate, backup);
	}

	/** Puts one key into the stored user on the next put_in_user_flush. */
	public void put_in_user(String group, String name, String key, String value, boolean replicate, boolean backup) {
		synchronized (pending) {
			Properties changed = (Properties) pending.get(group + "/" + name);
			if (changed == null)
				pending.put(group + "/" + name, changed = new Properties());
			changed.put(key, value);
		}
	}

	public void put_in_user_flush() {
		Properties all;
		synchronized (pending) {
			all = (Properties) pending.clone();
			pending.clear();
		}
		for (Enumeration e = all.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			try {
				put_in_user_now(k.substring(0, k.indexOf('/')), k.substring(k.indexOf('/') + 1), (Properties) all.get(k), true, true);
			} catch (Exception ex) {
				Log.log("SERVER", 0, ex);
			}
		}
	}

	public void force_put_in_user_flush() throws Exception {
		put_in_user_flush();
	}

	/**
	 * Whether the password given is the stored one: PBKDF2 is made again with the stored salt and
	 * rounds, another one-way password (METHOD:hash) is made again with the user's salt, any other
	 * is decoded. The stored hash itself is never taken for the password.
	 */
	public static boolean check_pass_variants(String stored, String given, String salt) {
		if (stored == null || given == null || stored.equals(""))
			return false;
		try {
			String[] f = stored.split(":");
			if (stored.startsWith(PBKDF2WithHmacSHA256.PREFIX))
				return f.length == 4 && stored.equals(PBKDF2WithHmacSHA256.buildhash(given, java.util.Base64.getDecoder().decode(f[2]), PBKDF2WithHmacSHA256.rounds(stored)));
			Common common = branevik.server.ServerStatus.thisObj.common_code;
			if (!Common.isSealedSecret(stored) && stored.matches("[A-Za-z][A-Za-z0-9-]{1,18}:[\\s\\S]*"))
				return stored.equals(common.encode_pass(given, stored.substring(0, stored.lastIndexOf(':')), salt));
			return given.equals(common.decode_pass(stored));
		} catch (Exception e) {
			Log.log("SERVER", 2, e);
			return false;
		}
	}

	/** The access settings of an account in the inheritance chain, merged over those before it as getUser flattens them. */
	public static void mergeRbac(Properties merged, Properties parent) {
		merged.putAll(parent);
	}

	/** The account's own settings, merged last. */
	public static void mergeRbacUser(Properties merged, Properties own) {
		merged.putAll(own);
	}

	/** Whether a line of ssh_public_keys is a key itself (algorithm and base64), not a file or url naming keys. */
	public static boolean isPublicKeyLine(String line) {
		return line.trim().matches("(ssh-|ecdsa-|sk-)[A-Za-z0-9@.-]+\\s+[A-Za-z0-9+/]+=*(\\s.*)?");
	}

	/** Whether a value names a connection profile ({connect_start}), however it is url or vrl encoded. */
	public static boolean spellsConnectionProfile(String value) {
		String t = value;
		for (int x = 0; x < 32; x++) {
			if (t.toLowerCase().indexOf("{connect_start}") >= 0)
				return true;
			String decoded = Common.url_decode(com.branevik.client.VRL.vrlDecode(t));
			if (decoded.equals(t))
				return false;
			t = decoded;
		}
		return true;
	}

	/** The profile's name when the value starts with {connect_start}NAME{connect_end} with NAME typed out; else null. */
	public static String literalProfileName(String value) {
		if (!value.startsWith("{connect_start}") || value.indexOf("{connect_end}") < 0)
			return null;
		String name = value.substring("{connect_start}".length(), value.indexOf("{connect_end}"));
		return name.matches("[^{}%\\\\]*") ? name : null;
	}
}
