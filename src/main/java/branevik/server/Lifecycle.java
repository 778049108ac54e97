package branevik.server;

import branevik.handlers.Log;
import branevik.server.daemon.GenericServer;
import branevik.update.Running;

import java.io.Closeable;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * The hand-over between two copies of the program on a live switch. The launcher starts the next
 * copy beside the running one and gives both the map of the system property crushmft.handover:
 * what a copy leaves for the next (its ports, a DMZ link's session id, the caches of the Java
 * hand-over) is given under a name and taken by the next; what nobody takes is closed. Once the
 * next copy has started (started.&lt;generation&gt; in the map) this one has handed over: it is
 * released, and its connections drain until they end or the next copy ends them.
 */
public class Lifecycle {
	/** Set once this copy has handed over; its SSH work then runs on threads that end by themselves. */
	public static volatile boolean released = false;

	/** The map the copies share, or null when no launcher started this program. */
	public static Map<String, Object> map() {
		Object h = System.getProperties().get("crushmft.handover");
		return h instanceof Map ? (Map<String, Object>) h : null;
	}

	/** Leaves a value for the next copy. */
	public static void give(String key, Object value) {
		Map<String, Object> m = map();
		if (m != null)
			m.put(key, value);
	}

	/** The value a copy before this one left under key, taken so no other takes it; null when none. */
	public static Object take(String key) {
		Map<String, Object> m = map();
		return m == null ? null : m.remove(key);
	}

	/** The generation in a key of the map such as started.3, or -1. */
	static int generation(String key, String prefix) {
		try {
			return key.startsWith(prefix) ? Integer.parseInt(key.substring(prefix.length())) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Whether a copy after this one has started, so this one has handed over. */
	public static boolean handedOver() {
		if (released)
			return true;
		Map<String, Object> m = map();
		if (m == null)
			return false;
		Running.init();
		Object[] keys = m.keySet().toArray();
		for (int x = 0; x < keys.length; x++)
			if (generation("" + keys[x], "started.") > Running.generation)
				return true;
		return false;
	}

	/** Closes what the copies before this one gave and nobody took: the ports it did not open again. */
	public static void closeUntaken() {
		Map<String, Object> m = map();
		if (m == null)
			return;
		Object[] keys = m.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			Object value = m.get(keys[x]);
			if (!(value instanceof Closeable))
				continue;
			m.remove(keys[x]);
			try {
				((Closeable) value).close();
				Log.log("UPDATE", 0, "Switch: " + keys[x] + " of the copy before this one was not taken, it is closed.");
			} catch (Exception e) {
				Log.log("UPDATE", 1, e);
			}
		}
	}

	/** Whether a copy before this one still finishes its connections. */
	public static boolean anyDraining() {
		Map<String, Object> m = map();
		if (m == null)
			return false;
		Running.init();
		Object[] keys = m.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			int g = generation("" + keys[x], "draining.");
			if (g >= 0 && g < Running.generation)
				return true;
		}
		return false;
	}

	/**
	 * Waits up to secs seconds for the copies before this one to finish their connections, then
	 * ends those left. Answers how many were ended.
	 */
	public static int endDrains(int secs) {
		for (int x = 0; x < secs * 10 && anyDraining(); x++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		Map<String, Object> m = map();
		int closed = 0;
		Object[] keys = m == null ? new Object[0] : m.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			int g = generation("" + keys[x], "draining.");
			if (g < 0 || g >= Running.generation || !(m.get(keys[x]) instanceof IntSupplier))
				continue;
			closed += ((IntSupplier) m.remove(keys[x])).getAsInt();
		}
		return closed;
	}

	/**
	 * The timer's look at the switch: once the next copy has started this copy is released and its
	 * open connections drain (draining.&lt;generation&gt; lets the next copy end them); the mark goes
	 * once they have ended.
	 */
	public static void tick() {
		if (!handedOver() || ServerStatus.thisObj == null)
			return;
		String key = "draining." + Running.generation;
		if (!released) {
			released = true;
			Log.log("UPDATE", 0, "Switch: the next copy has started; the connections of this one finish.");
			give(key, (IntSupplier) () -> endConnections());
		} else if (openConnections() == 0) {
			take(key);
		}
	}

	static int openConnections() {
		int n = 0;
		Object[] listeners = ServerStatus.thisObj.main_servers.toArray();
		for (int x = 0; x < listeners.length; x++)
			if (listeners[x] != null)
				n += ((GenericServer) listeners[x]).open_connections.size();
		return n;
	}

	/** Ends this copy's connections; answers how many there were. */
	static int endConnections() {
		int n = openConnections();
		Object[] listeners = ServerStatus.thisObj.main_servers.toArray();
		for (int x = 0; x < listeners.length; x++)
			if (listeners[x] != null)
				((GenericServer) listeners[x]).stop();
		return n;
	}
}
