package branevik.handlers;

import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The in-process session stores, found by name: "branevik.sessions" holds the web sessions by
 * their session key.
 */
public class SharedSession extends Hashtable {
	static final Hashtable stores = new Hashtable();
	/** Held while a session's objects are written out, so nothing changes them meanwhile. */
	public static final Object sessionLock = new Object();

	public static SharedSession find(String name) {
		synchronized (stores) {
			SharedSession s = (SharedSession) stores.get(name);
			if (s == null) {
				s = new SharedSession();
				stores.put(name, s);
			}
			return s;
		}
	}

	/** The name a session key is asked about by: the hex SHA-256 of the key, which does not give it away. */
	public static String lookupName(String key) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < h.length; x++)
				sb.append(Character.forDigit((h[x] >> 4) & 0xf, 16)).append(Character.forDigit(h[x] & 0xf, 16));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key of the web session whose lookup name this is, or null. */
	public static String keyByLookupName(String name) {
		Enumeration keys = find("branevik.sessions").keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (lookupName(key).equals(name))
				return key;
		}
		return null;
	}

	/** Logs each value, at any depth, that can not be written out as XML (and so is left out). */
	public static void findBadObjects2(Object o) {
		findBadObjects2(o, "");
	}

	static void findBadObjects2(Object o, String path) {
		if (o instanceof Properties) {
			Object[] keys = ((Properties) o).keySet().toArray();
			for (int x = 0; x < keys.length; x++)
				findBadObjects2(((Properties) o).get(keys[x]), path + "/" + keys[x]);
		} else if (o instanceof Vector) {
			Object[] items = ((Vector) o).toArray();
			for (int x = 0; x < items.length; x++)
				findBadObjects2(items[x], path + "/" + x);
		} else if (o != null && !(o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof byte[]))
			Log.log("SERVER", 0, "Not written: " + path + " is a " + o.getClass().getName());
	}

	/** At the server's stop: the sessions are dropped when the users are kicked. */
	public static void shutdown(boolean kick_users) {
		if (!kick_users)
			return;
		synchronized (stores) {
			Enumeration e = stores.elements();
			while (e.hasMoreElements())
				((SharedSession) e.nextElement()).clear();
		}
	}
}
