/*
 * Runs a local agent. It loads its settings from an XML prefs file, then accepts HTTP connections
 * and serves each one on a worker thread, passing api/ paths to the API object and every other
 * path to the bundled UI files. The settings live in one shared Properties object. editPrefs
 * changes it under the instance lock and rewrites the file through a temporary copy, and the
 * static thisObj lets static helpers such as agentSetting read it. The agent also keeps a salted
 * password digest in the prefs, a known-hosts file, and a numbered in-memory log capped at 2000
 * lines.
 */
package com.branevik.client;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The client agent: its prefs (prefs.XML in its prefs folder) and its HTTP listener, which hands
 * api/... to AgentApi and every other path to the bundled UI files. It listens on
 * crushmft.agent.port (33333) at the bind_ip setting; other machines than this one reach it only
 * from the addresses of its remote_ips setting.
 */
public class AgentUI {
	/**
	 * This shared message list is also passed to clients and stack-trace printing; log() keeps it
	 * at 2000 entries at most.
	 */
	public static final Vector messages2 = new Vector();
	/**
	 * This points to the most recently constructed agent; the static settings lookups read prefs
	 * through it.
	 */
	static AgentUI thisObj = null;
	/**
	 * Each entry is {sequence number, line}, guarded by locking on this vector itself.
	 */
	static final Vector agent_log = new Vector();
	static long agent_log_seq = 0;

	public Properties prefs = new Properties();
	public final Hashtable clients = new Hashtable();
	public final Hashtable managed_status = new Hashtable();
	public long pong = System.currentTimeMillis();
	/**
	 * This stays empty when the prefs loaded or no file existed; otherwise it holds the message to
	 * show.
	 */
	String prefs_problem = "";
	AgentApi api;
	UiFiles ui;
	ServerSocket listener;

	/** A change to the prefs, written to disk once applied. */
	public interface PrefsEdit {
		void apply(Properties prefs) throws Exception;
	}

	public static void main(String[] args) {
		try {
			new AgentUI().start();
		} catch (Exception e) {
			Client.printStackTrace(e, 0, messages2);
		}
	}

	public AgentUI() {
		thisObj = this;
		Object o = null;
		try {
			// A missing file is not an error: prefs stay the empty defaults.
			if (new File(prefsFolder() + "prefs.XML").exists()) {
				o = Common.readXMLObject(prefsFolder() + "prefs.XML");
				if (!(o instanceof Properties))
					prefs_problem = "The prefs file " + prefsFolder() + "prefs.XML could not be read; the defaults are used.";
			}
		} catch (Exception e) {
			prefs_problem = "The prefs file could not be read: " + e.getMessage();
		}
		// Anything but a Properties object is ignored, so a damaged file leaves the defaults in
		// place.
		if (o instanceof Properties)
			prefs = (Properties) o;
		// The API and the UI file server are built only after prefs are loaded, since they read
		// them.
		api = new AgentApi(this);
		ui = new UiFiles("/crushui/", kitVersion());
	}

	/** Opens the listener and serves each connection on its own thread. */
	public void start() throws Exception {
		int port = Integer.parseInt(System.getProperty("crushmft.agent.port", "33333"));
		listener = new ServerSocket(port, 100, InetAddress.getByName(agentSetting("bind_ip", "0.0.0.0")));
		log("CrushClient agent listening on " + listener.getLocalSocketAddress());
		// Schedules start before the accept loop, which blocks from here on.
		AgentScheduler.start(this);
		// Closing the listener makes accept() throw, which ends start() with that exception.
		while (!listener.isClosed()) {
			final Socket sock = listener.accept();
			Worker.startWorker(new Runnable() {
				public void run() {
					serve(sock);
				}
			}, "CrushClient agent " + sock.getRemoteSocketAddress());
		}
	}

	boolean allowed(InetAddress peer) {
		// Loopback peers are always let in.
		if (peer.isLoopbackAddress())
			return true;
		String remote = agentSetting("remote_ips", "");
		String[] ips = remote.split("[,\\s]+");
		for (int x = 0; x < ips.length; x++)
			if (!ips[x].equals("") && Common.do_search(ips[x], peer.getHostAddress(), false, 0))
				return true;
		return false;
	}

	/** The requests of one connection: api/ to AgentApi, the rest to the UI files. */
	void serve(Socket sock) {
		try {
			// A refused peer gets no reply; the finally block just closes the socket.
			if (!allowed(sock.getInetAddress()))
				return;
			// A two-minute read timeout makes an idle keep-alive connection throw, which ends the
			// loop and closes the socket.
			sock.setSoTimeout(120000);
			// This thread-local flag tells the handlers whether the request came from this
			// machine.
			HttpCommandHandler.local.set(Boolean.valueOf(sock.getInetAddress().isLoopbackAddress()));
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			// This is a keep-alive loop: requests on one connection are handled one after another
			// until EOF, a blank request line or "Connection: close".
			while (true) {
				String first = line(in);
				if (first == null || first.equals(""))
					return;
				Properties headers = new Properties();
				headers.put("0", first);
				String h;
				// Headers are read up to the blank line. Names are trimmed and lowercased, so
				// "Content-Length: 12" is stored as content-length=12; a line with no colon, or
				// one starting with a colon, is dropped. The body stays in the stream for the
				// handler to read.
				while ((h = line(in)) != null && !h.equals(""))
					if (h.indexOf(':') > 0)
						headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
				// For "GET /api/x HTTP/1.1" the path is "api/x" once every leading slash is
				// stripped.
				String[] parts = first.split(" ");
				String path = parts.length > 1 ? parts[1] : "/";
				while (path.startsWith("/"))
					path = path.substring(1);
				if (path.startsWith("api/"))
					api.handle(path, headers, out, in, sock.getInetAddress().getHostAddress());
				else
					ui.serve(path.equals("") ? "index.html" : path, headers, out);
				out.flush();
				if (headers.getProperty("connection", "").equalsIgnoreCase("close"))
					return;
			}
		} catch (Exception e) {
			// the page closed the connection
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This reads bytes up to LF and drops every CR. Only the first 16384 bytes are kept, but the
	 * rest of a longer line is still consumed. It returns null only at end of stream with nothing
	 * read, so a last line with no LF is still returned. The bytes are decoded as UTF-8.
	 */
	static String line(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r' && b.size() < 16384)
				b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString("UTF8");
	}

	// ---- settings and prefs ----

	/** An agent setting: the prefs' agent_<key>, else the system property crushmft.agent.<key>. */
	public static String agentSetting(String key, String def) {
		// Before any agent is constructed, only the system property or the default applies.
		String v = thisObj == null ? null : thisObj.prefs.getProperty("agent_" + key);
		return v != null ? v : System.getProperty("crushmft.agent." + key, def);
	}

	/** The prefs a client tab starts from. */
	public static Properties prefsForClient(Properties prefs) {
		Properties p = new Properties();
		// Only String values are copied, so nested values such as the bookmarks Vector do not
		// reach a client tab.
		for (Object k : prefs.keySet())
			if (prefs.get(k) instanceof String)
				p.put(k, prefs.get(k));
		return p;
	}

	public synchronized void editPrefs(PrefsEdit edit) throws Exception {
		// The change is applied before writing; if apply throws, the file is not rewritten.
		edit.apply(prefs);
		new File(prefsFolder()).mkdirs();
		// The prefs are written to a .new file first and then moved over prefs.XML, so a failed
		// write leaves the old file whole.
		File tmp = new File(prefsFolder() + "prefs.XML.new");
		Common.writeXMLObject(tmp.getPath(), prefs, "prefs");
		moveReplacing(tmp, new File(prefsFolder() + "prefs.XML"));
	}

	public static void moveReplacing(File tmp, File f) throws java.io.IOException {
		try {
			// The move replaces the file atomically where the file system allows it, and falls
			// back to a plain replacing move elsewhere.
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (java.nio.file.AtomicMoveNotSupportedException e) {
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public String prefsFolder() {
		String f = System.getProperty("crushclient.prefs", System.getProperty("user.home") + "/.crushclient/");
		// A trailing slash is ensured, since callers append file names directly.
		return f.endsWith("/") ? f : f + "/";
	}

	public String prefsFolderDisplay() {
		return new File(prefsFolder()).getAbsolutePath();
	}

	public String prefsProblem() {
		return prefs_problem;
	}

	public String userHome() {
		// Backslashes become slashes before the drive form is applied: "C:\Users\a" gives
		// "/C:/Users/a/".
		String h = toVfsPath(System.getProperty("user.home").replace('\\', '/'));
		return h.endsWith("/") ? h : h + "/";
	}

	public String logHome() {
		return prefsFolder() + "logs/";
	}

	public String kitVersion() {
		return UiFiles.kitVersion();
	}

	/** A local path as the file panels show it: C:/x is /C:/x. */
	public static String toVfsPath(String path) {
		return path.length() > 1 && path.charAt(1) == ':' ? "/" + path : path;
	}

	public static String fromVfsPath(String path) {
		// This reverses toVfsPath: "/C:/x" gives "C:/x", while "/x" and "/C" stay unchanged.
		return path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':' ? path.substring(1) : path;
	}

	// ---- the agent password ----

	public boolean passwordSet() {
		return !prefs.getProperty("agent_password", "").equals("");
	}

	static String hash(String salt, String password) throws Exception {
		// The salt is prepended to the password before SHA-256, and the digest is Base64-encoded.
		byte[] b = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF8"));
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	public boolean checkPassword(String password) {
		try {
			// The stored form is "salt:digest". An empty setting splits into one part and so fails
			// the length check.
			String[] stored = prefs.getProperty("agent_password", "").split(":");
			// MessageDigest.isEqual compares the recomputed digest with the stored one as byte
			// arrays.
			return stored.length == 2 && MessageDigest.isEqual(stored[1].getBytes("UTF8"), hash(stored[0], password).getBytes("UTF8"));
		} catch (Exception e) {
			return false;
		}
	}

	public void setPassword(final String password) throws Exception {
		// Each call draws a fresh salt, so setting the same password twice stores different
		// values.
		final String salt = Common.makeBoundary(16);
		// An empty password stores an empty value, which passwordSet() reads as no password.
		final String stored = password.equals("") ? "" : salt + ":" + hash(salt, password);
		editPrefs(new PrefsEdit() {
			public void apply(Properties p) {
				p.put("agent_password", stored);
			}
		});
	}

	public void saveSecuritySetting(final String key, final String value) throws Exception {
		editPrefs(new PrefsEdit() {
			public void apply(Properties p) {
				p.put(key, value);
			}
		});
	}

	public void rememberBookmarkPassword(final String id, final String pass) throws Exception {
		editPrefs(new PrefsEdit() {
			public void apply(Properties p) throws Exception {
				Object v = p.get("bookmarks");
				// Nothing changes unless bookmarks is a Vector. Every bookmark whose id matches
				// gets the pass run through Common.encryptDecrypt with true.
				for (int x = 0; v instanceof Vector && x < ((Vector) v).size(); x++) {
					Properties b = (Properties) ((Vector) v).elementAt(x);
					if (id.equals(b.getProperty("id")))
						b.put("pass", Common.encryptDecrypt(pass, true));
				}
			}
		});
	}

	public void sessionsChanged() {
		api.sessionsChanged();
	}

	// ---- known hosts ----

	public String knownHostsFile() {
		return prefsFolder() + "known_hosts";
	}

	/** Trusts a host's key from now on; replace drops the host's older lines first. */
	public synchronized void saveKnownHost(String file, String host, String algorithm, String fingerprint, boolean replace) throws Exception {
		File f = new File(file);
		f.getAbsoluteFile().getParentFile().mkdirs();
		Vector keep = new Vector();
		// Blank lines are dropped. With replace, lines whose first field equals host are dropped
		// too, so "h1 ssh-rsa A" goes away before "h1 ssh-rsa B" is added.
		if (f.exists())
			for (String l : new String(Files.readAllBytes(f.toPath()), "UTF8").split("\\r?\\n"))
				if (!l.trim().equals("") && !(replace && l.trim().split("\\s+")[0].equals(host)))
					keep.addElement(l);
		keep.addElement(host + " " + algorithm + " " + fingerprint);
		// The whole file is rewritten with the new host line last.
		Files.write(f.toPath(), (String.join("\n", keep) + "\n").getBytes("UTF8"));
	}

	public synchronized void removeKnownHostLines(JSONArray lines) throws Exception {
		File f = new File(knownHostsFile());
		if (!f.exists())
			return;
		Vector keep = new Vector();
		// A line is removed only when its trimmed text equals an entry of the array exactly.
		for (String l : new String(Files.readAllBytes(f.toPath()), "UTF8").split("\\r?\\n"))
			if (!l.trim().equals("") && !lines.contains(l.trim()))
				keep.addElement(l);
		// When every line is removed, an empty file is left instead of a lone newline.
		Files.write(f.toPath(), (keep.size() == 0 ? "" : String.join("\n", keep) + "\n").getBytes("UTF8"));
	}

	// ---- the agent's log ----

	public static void log(String s) {
		synchronized (agent_log) {
			// The number is taken under the log's lock, so sequence numbers strictly increase in
			// log order.
			agent_log.addElement(new Object[] { Long.valueOf(++agent_log_seq), s });
			// Only the newest 2000 lines are kept; the oldest is dropped first.
			if (agent_log.size() > 2000)
				agent_log.removeElementAt(0);
		}
		messages2.addElement(s);
		if (messages2.size() > 2000)
			messages2.removeElementAt(0);
		Common.log("AGENT", 0, s);
	}

	/** The log lines after seq, with their numbers. */
	public JSONArray recentAgentLog(long after) {
		JSONArray a = new JSONArray();
		synchronized (agent_log) {
			for (int x = 0; x < agent_log.size(); x++) {
				Object[] l = (Object[]) agent_log.elementAt(x);
				// Lines numbered at or below after were already seen by the caller.
				if (((Long) l[0]).longValue() <= after)
					continue;
				JSONObject o = new JSONObject();
				o.put("seq", l[0]);
				o.put("line", l[1]);
				a.add(o);
			}
		}
		return a;
	}

	/** Ends the agent once the reply to quit has gone out. */
	public void quitSoon() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The half-second pause gives the quit reply time to be sent before the JVM
					// exits.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				System.exit(0);
			}
		}, "CrushClient quit").start();
	}
}
