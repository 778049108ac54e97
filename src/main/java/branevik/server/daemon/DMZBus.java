package branevik.server.daemon;

import com.branevik.client.File_S;

import branevik.gateway.Gateway;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.licensing.ServerLicensing;
import branevik.server.PasskeySignin;
import branevik.server.ServerStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The internal server's DMZ ports by name, and the command messages they carry: a message goes to
 * the DMZ of the port of that name, and the DMZ's answer (a RESPONSE with the same id) is waited
 * for here.
 */
public class DMZBus {
	/** The DMZ's answers by id, until they are taken (or swept after a minute by their port). */
	public static final Properties dmzResponses = new Properties();
	/** Held while a port's settings are compared and sent. */
	public static final Object stop_send_prefs = new Object();
	/** The time of each port's prefs_<name>.XML when it was last sent. */
	public static final Properties last_prefs_time = new Properties();

	static final ConcurrentHashMap<String, DMZInstance> instances = new ConcurrentHashMap<String, DMZInstance>();
	/** Every name that has been linked, linked now or not. */
	static final Properties dmzInstanceNames = new Properties();
	static {
		com.branevik.client.Common.System2.put("branevik.dmz.dmzInstanceNames", dmzInstanceNames);
	}

	public static void register(String name, DMZInstance instance) {
		dmzInstanceNames.put(name, "");
		instances.put(name, instance);
	}

	/** Only the instance registered under the name takes its name off. */
	public static void unregister(String name, DMZInstance instance) {
		if (name != null) instances.remove(name, instance);
	}

	/** The port of that name while it is linked, else null. */
	public static DMZInstance get(String name) {
		return name == null ? null : instances.get(name);
	}

	public static Enumeration<?> instanceNames() {
		return dmzInstanceNames.keys();
	}

	/** Sends type with data to the DMZ of the port; a port that is not linked sends nothing. */
	public static void sendCommand(String name, Properties data, String type, String id) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("id", id);
		p.put("data", data);
		send(name, p);
	}

	static void send(String name, Properties p) {
		DMZInstance instance = get(name);
		if (instance == null) {
			Log.log("DMZ", 1, "The DMZ " + name + " is not linked: " + p.getProperty("type") + " was not sent.");
			return;
		}
		try {
			instance.sendControl(p);
		}
		catch (Exception e) {
			Log.log("DMZ", 0, "The DMZ " + name + " could not be sent " + p.getProperty("type") + ": " + e);
			instance.noteSendError(e);
		}
	}

	/** The DMZ's answer to the message of that id, waited for up to seconds; null when none came. */
	public static Properties getResponse(String id, int seconds) {
		long until = System.currentTimeMillis() + seconds * 1000L;
		synchronized (dmzResponses) {
			while (true) {
				Object o = dmzResponses.remove(id);
				if (o != null) return (Properties) o;
				long left = until - System.currentTimeMillis();
				if (left <= 0) return null;
				try {
					dmzResponses.wait(Math.min(left, 1000));
				}
				catch (InterruptedException e) {
					return null;
				}
			}
		}
	}

	/** An answer arrived: kept for its waiter. */
	static void responseArrived(Properties p) {
		p.put("received", "" + System.currentTimeMillis());
		synchronized (dmzResponses) {
			dmzResponses.put(p.getProperty("id", ""), p);
			dmzResponses.notifyAll();
		}
	}

	/**
	 * Sends the DMZ of the port its settings: prefs_<name>.XML in the prefs folder (a first link
	 * writes it from a fresh install's settings, to be edited there), with the lists and the
	 * keystores the DMZ takes from this server. With wait, the DMZ's start is waited for.
	 */
	public static void load_and_send_prefs(boolean wait, Properties server_item) throws Exception {
		String name = server_item.getProperty("server_item_name", "");
		File_S f = new File_S(System.getProperty("crushmft.prefs", "./") + "prefs_" + name + ".XML");
		Object o = f.exists() ? Common.readXMLObject(f.getPath()) : null;
		Properties settings = null;
		if (o instanceof Properties) {
			settings = (Properties) o;
		}
		else {
			Log.log("DMZ", 0, "The DMZ " + name + " has no settings yet: " + f.getPath() + " is written with a fresh install's settings; the DMZ's ports are set there.");
			settings = (Properties) Common.CLONE(ServerStatus.default_settings);
			Common.writeXMLObject(f.getPath(), settings, "server_prefs");
		}
		last_prefs_time.put(name, "" + f.lastModified());
		if (ServerStatus.VG("tunnels") != null) settings.put("tunnels", ServerStatus.VG("tunnels"));
		if (ServerStatus.VG("miniURLs") != null) settings.put("miniURLs", ServerStatus.VG("miniURLs"));
		// the keystores the DMZ's ports name are read here and kept in the DMZ's memory
		Vector paths = new Vector();
		paths.addElement(settings.getProperty("cert_path", ""));
		Vector list = settings.get("server_list") instanceof Vector ? (Vector) settings.get("server_list") : new Vector();
		String[] keys = { "customKeystore", "ssh_rsa_key", "ssh_dsa_key", "ssh_ecdsa_key", "ssh_ed25519_key" };
		for (int x = 0; x < list.size(); x++) {
			for (int xx = 0; xx < keys.length; xx++) {
				paths.addElement(((Properties) list.elementAt(x)).getProperty(keys[xx], ""));
			}
		}
		for (int x = 0; x < paths.size(); x++) {
			String path = paths.elementAt(x).toString();
			for (int xx = 0; xx < 2; xx++) {
				File_S k = new File_S(xx == 0 ? path : path + "_trust");
				if (!path.equals("") && !path.equalsIgnoreCase("builtin") && k.isFile()) {
					sendBytesToMemory("branevik.keystores." + k.getPath().toUpperCase().replace('\\', '/'), Files.readAllBytes(k.toPath()), name);
				}
			}
		}
		ServerLicensing.dmzSettings(settings);
		PasskeySignin.dmzSettings(settings);
		settings.put("gateway_apps", Gateway.entrances());
		settings.put("gateway_login_url", ServerStatus.SG("gateway_login_url"));
		settings.put("gateway_max_connections_per_session", ServerStatus.SG("gateway_max_connections_per_session"));
		String id = Common.makeBoundary();
		sendCommand(name, settings, "PUT:SERVER_SETTINGS", id);
		Log.log("DMZ", 0, "The DMZ " + name + " was sent its settings.");
		if (wait && getResponse(id, 60) == null) throw new Exception("The DMZ " + name + " did not start with the settings it was sent.");
	}

	/** Keeps bytes in the DMZ's memory under key (keystores, staged or in use). */
	public static void sendBytesToMemory(String key, byte[] bytes, String name) {
		Properties val = new Properties();
		val.put("bytes", bytes);
		Properties system_prop = new Properties();
		system_prop.put("key", key);
		system_prop.put("val", val);
		sendCommand(name, system_prop, "PUT:SYSTEM.PROPERTIES", "");
	}

	/** The DMZ hosts this server reaches out through (published as branevik.dmz.hosts). */
	public static synchronized void addDmzHost(String host) {
		Vector v = (Vector) com.branevik.client.Common.System2.get("branevik.dmz.hosts");
		if (v == null) {
			v = new Vector();
			com.branevik.client.Common.System2.put("branevik.dmz.hosts", v);
		}
		if (!v.contains(host)) v.addElement(host);
	}

	public static synchronized void removeDmzHost(String host) {
		Vector v = (Vector) com.branevik.client.Common.System2.get("branevik.dmz.hosts");
		if (v != null) v.remove(host);
	}

	/** The socket's streams, kept under the socket. */
	public static void createInOutSockRef(Properties socks_in_out, Socket sock) throws Exception {
		Properties in_out = new Properties();
		in_out.put("in", new DataInputStream(sock.getInputStream()));
		in_out.put("out", new DataOutputStream(sock.getOutputStream()));
		socks_in_out.put(sock, in_out);
	}
}
