package branevik.troubleshoot;

import branevik.handlers.Common;
import branevik.handlers.Log;

import java.text.SimpleDateFormat;
import java.util.Properties;

import net.garnolia.client.debug.SmbDebug;

/**
 * SMB debug capture from the admin UI.
 *
 * A capture writes two files into smb_debug: the log (one line per SMB message,
 * Kerberos step or library decision) and a Wireshark capture (SMB2 and
 * Kerberos, TCP-shaped, plaintext even where the wire was encrypted). Logins
 * are always masked; files are size-capped and only a limited number are kept.
 *
 * A capture always ends: the timer stops it, and starting a new one replaces it.
 */
public class SmbCapture {
	/** The capture files live in smb_debug, next to the server's log. */
	static final String FOLDER = "smb_debug";
	/** One file of each kind keeps at most this many bytes. */
	static final long MAX_FILE = 50L * 1024 * 1024;
	/** Files kept per kind. */
	static final int KEEP = 10;

	/** The board for the SMB server ports. */
	private static final SmbDebug SERVER = SmbDebug.channel("SMB server ports").sides(false, true);

	/** The running capture, or the last one. */
	private static Properties state = new Properties();

	/**
	 * The timer thread, null while none runs.
	 */
	private static Thread stopper;

	/** The board for the SMB server ports. */
	public static SmbDebug serverBoard() {
		return SERVER;
	}

	/** smb_debug next to the server's log, created when missing. */
	static java.io.File folder() throws Exception {
		java.io.File folder = new java.io.File(Common.logsFolderOf(LogSearch.currentLog().getPath()) + FOLDER);
		if (!folder.isDirectory())
			folder.mkdirs();
		return folder;
	}

	/** Turn the captures on. */
	synchronized public static Properties start(Properties p, String by) throws Exception {
		String client = p.getProperty("client", "all");
		String server = p.getProperty("server", "off");
		if (!(client.equals("off") || client.equals("all") || client.equals("hosts")))
			throw new IllegalArgumentException("client is off, all or hosts.");
		if (!(server.equals("off") || server.equals("all") || server.equals("ports")))
			throw new IllegalArgumentException("server is off, all or ports.");
		if (client.equals("off") && server.equals("off"))
			throw new IllegalArgumentException("Choose outbound SMB connections, the SMB server ports, or both.");

		String hosts = list(p.getProperty("client_hosts", ""));
		String ports = list(p.getProperty("server_ports", ""));
		if (client.equals("hosts") && hosts.equals(""))
			throw new IllegalArgumentException("Name the hosts to capture, or choose all outbound connections.");
		if (server.equals("ports") && ports.equals(""))
			throw new IllegalArgumentException("Name the ports to capture, or choose all SMB ports.");
		// This runs after list(), so the input is already comma-joined. For example, "445 1445"
		// becomes "445,1445" and passes.
		if (!ports.equals("") && !ports.matches("[0-9]+(,[0-9]+)*"))
			throw new IllegalArgumentException("Ports are numbers, separated by commas.");

		// Any value except "false" counts as on, including a missing one.
		boolean packets = !p.getProperty("packets", "true").equals("false");
		boolean kerberos = !p.getProperty("kerberos", "true").equals("false");
		boolean log = !p.getProperty("log", "true").equals("false");
		if (!packets && !kerberos && !log)
			throw new IllegalArgumentException("Capture something: SMB messages, Kerberos or the library's decisions.");

		// A value that is not a number falls back to the default. A data_bytes of -1 means all
		// file data.
		int data = num(p.getProperty("data_bytes", "64"), 64);
		if (data < -1 || data > 1048576)
			throw new IllegalArgumentException("File data per message is -1 (all) to 1048576 bytes.");
		int minutes = num(p.getProperty("minutes", "60"), 60);
		if (minutes < 1 || minutes > 1440)
			throw new IllegalArgumentException("A capture runs 1 to 1440 minutes.");

		// The open boards hold their files: stop them, switch, start fresh.
		stopBoards();
		java.io.File folder = folder();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());

		net.garnolia.client.debug.SmbDebug cbrd = net.garnolia.client.debug.SmbDebug.global();
		if (!client.equals("off")) {
			configure(cbrd, packets, kerberos, log, data, client.equals("hosts") ? hosts : "", new java.io.File(folder, "smb_client_" + stamp));
			// The global board carries only the client side here. The server side goes to SERVER,
			// and stopBoards() sets both sides again.
			cbrd.sides(true, false);
		}
		if (!server.equals("off")) {
			configure(SERVER, packets, kerberos, log, data, server.equals("ports") ? ports : "", new java.io.File(folder, "smb_server_" + stamp));
		}

		// The state is replaced whole, so a "stopped" time from the last capture does not carry
		// over.
		Properties st = new Properties();
		st.put("running", "true");
		st.put("client", client);
		st.put("client_hosts", hosts);
		st.put("server", server);
		st.put("server_ports", ports);
		st.put("packets", String.valueOf(packets));
		st.put("kerberos", String.valueOf(kerberos));
		st.put("log", String.valueOf(log));
		st.put("data_bytes", String.valueOf(data));
		st.put("started", String.valueOf(System.currentTimeMillis()));
		// The cast to long happens before the multiply. For example, 1440 minutes gives 86,400,000
		// ms.
		st.put("ends", String.valueOf(System.currentTimeMillis() + (long) minutes * 60000L));
		st.put("started_by", by == null ? "" : by);
		st.put("stamp", stamp);
		state = st;

		Log.log("SERVER", 0, "SMB debug capture started by " + by + ": outbound " + (client.equals("hosts") ? hosts : client)
				+ ", server ports " + (server.equals("ports") ? ports : server) + "; "
				+ (packets ? "messages " : "") + (kerberos ? "Kerberos " : "") + (log ? "decisions " : "")
				+ "for " + minutes + " minutes, into " + folder.getPath() + ". Login secrets are masked.");

		armStopper();
		return status();
	}

	/** Point a board at this capture's files with the requested sections and filters. */
	private static void configure(net.garnolia.client.debug.SmbDebug d, boolean packets, boolean kerberos, boolean log, int data, String only, java.io.File base) {
		d.close();
		// "".split(",") yields one empty entry, so an empty filter is passed as an empty array,
		// meaning no filter.
		d.maxFileBytes(MAX_FILE).keepFiles(KEEP).dataBytes(data).only(only.equals("") ? new String[0] : only.split(","));
		d.logFile(base.getPath() + ".log").captureFile(base.getPath() + ".pcapng").stderr(false).sink(null);
		d.packets(packets).kerberos(kerberos).log(log);
	}

	/** Stop now (the timer, or the admin's hand). Closes the files. */
	synchronized public static Properties stop(String by, String why) throws Exception {
		// The boards are closed even when nothing was running. Only a real stop is logged.
		boolean was = state.getProperty("running", "false").equals("true");
		stopBoards();
		state.put("running", "false");
		state.put("stopped", String.valueOf(System.currentTimeMillis()));
		if (was)
			Log.log("SERVER", 0, "SMB debug capture stopped" + (by == null ? "" : " by " + by) + (why == null ? "" : " (" + why + ")") + ".");
		return status();
	}

	/** Close both boards and reset the global board to both sides with no filter. */
	private static void stopBoards() {
		net.garnolia.client.debug.SmbDebug.global().close();
		net.garnolia.client.debug.SmbDebug.global().sides(true, true).only();
		SERVER.close();
	}

	/** One timer, on demand: a capture still running past its time stops itself. */
	private static void armStopper() {
		// Only one timer runs at a time. If a live one is found, it picks up the new "ends" from
		// state.
		if (stopper != null && stopper.isAlive())
			return;
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(15000);
					// The timer wakes every 15 seconds, so a capture can outlive its end by up to
					// about that long.
					synchronized (SmbCapture.class) {
						long ends = Long.parseLong(state.getProperty("ends", "0"));
						if (state.getProperty("running", "false").equals("true") && ends > 0 && System.currentTimeMillis() >= ends) {
							stop(null, "its time ran out");
						}
						// The thread ends once nothing is running. The next start() finds no timer and
						// arms a new one.
						if (!state.getProperty("running", "false").equals("true")) {
							stopper = null;
							return;
						}
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					// Errors other than an interrupt are logged and the loop keeps polling.
					Log.log("SERVER", 1, e);
				}
			}
		}, "SMB debug capture timer");
		t.setDaemon(true);
		t.start();
		stopper = t;
	}

	/** The capture state and its files (newest first). */
	synchronized public static Properties status() throws Exception {
		Properties out = new Properties();
		// This works on a copy, so left_ms is shown but never stored in the live state.
		Properties st = (Properties) state.clone();
		long ends = Long.parseLong(st.getProperty("ends", "0"));
		if (st.getProperty("running", "false").equals("true"))
			st.put("left_ms", String.valueOf(Math.max(0, ends - System.currentTimeMillis())));
		out.put("capture", st);
		java.util.Vector files = new java.util.Vector();
		java.io.File[] files2 = folder().listFiles();
		if (files2 != null) {
			java.util.Arrays.sort(files2, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					// Newest first; recent() sorts the other way.
					return Long.compare(((java.io.File) o2).lastModified(), ((java.io.File) o1).lastModified());
				}
			});
			for (int i = 0; i < files2.length; i++) {
				if (!captureName(files2[i].getName()))
					continue;
				Properties f = new Properties();
				f.put("name", files2[i].getName());
				f.put("size", String.valueOf(files2[i].length()));
				f.put("modified", String.valueOf(files2[i].lastModified()));
				files.addElement(f);
			}
		}
		out.put("files", files);
		out.put("folder", folder().getPath());
		return out;
	}

	/** Capture files written within the last ms milliseconds, oldest first. */
	public static java.io.File[] recent(long ms) throws Exception {
		java.util.Vector out = new java.util.Vector();
		java.io.File[] files = folder().listFiles();
		// A file counts as recent when it was modified at or after now minus ms.
		long since = System.currentTimeMillis() - ms;
		if (files != null) {
			java.util.Arrays.sort(files, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					return Long.compare(((java.io.File) o1).lastModified(), ((java.io.File) o2).lastModified());
				}
			});
			for (int i = 0; i < files.length; i++) {
				if (captureName(files[i].getName()) && files[i].lastModified() >= since)
					out.addElement(files[i]);
			}
		}
		java.io.File[] r = new java.io.File[out.size()];
		out.copyInto(r);
		return r;
	}

	/** The file-name shape this class writes, nothing else: a download or delete
	    names a file by this pattern or not at all. */
	static boolean captureName(String name) {
		// The pattern admits only the stamp form start writes (smb_client_ or smb_server_, eight
		// digits, underscore, six digits), an optional one- or two-digit number, then .log or
		// .pcapng. It allows no path separators and no "..", so file() always resolves inside the
		// folder.
		return name.matches("smb_(client|server)_[0-9]{8}_[0-9]{6}(\\.[0-9]{1,2})?\\.(log|pcapng)");
	}

	/** Resolve a capture file name to a real file inside the folder. */
	static java.io.File file(String name) throws Exception {
		if (name == null || !captureName(name))
			throw new IllegalArgumentException("No such capture file.");
		java.io.File f = new java.io.File(folder(), name);
		if (!f.isFile())
			throw new IllegalArgumentException("No such capture file: " + name + ".");
		return f;
	}

	/** Delete capture files by name (comma list). */
	synchronized public static Properties delete(String names, String by) throws Exception {
		// Files carrying the running capture's stamp are refused. When nothing runs, nothing is
		// protected.
		String running = state.getProperty("running", "false").equals("true") ? state.getProperty("stamp", "") : "";
		int n = 0;
		String[] parts = names.split(",");
		for (int i = 0; i < parts.length; i++) {
			String name = parts[i].trim();
			if (name.equals(""))
				continue;
			// An unknown or invalid name throws here. Files deleted earlier in the list stay
			// deleted, and no log line is written.
			java.io.File f = file(name);
			if (!running.equals("") && name.indexOf(running) >= 0)
				throw new IllegalArgumentException(name + " belongs to the capture that is running: stop it first.");
			if (f.delete())
				n++;
		}
		Log.log("SERVER", 0, "SMB debug capture: " + n + " file(s) deleted by " + by + ".");
		return status();
	}

	/** Build a zip from the named files (comma list; all when empty). */
	public static java.io.File zip(String names) throws Exception {
		java.util.Vector files = new java.util.Vector();
		// With no names, every file status() lists is zipped, newest first.
		if (names == null || names.trim().equals("")) {
			java.util.Vector all = (java.util.Vector) status().get("files");
			for (int i = 0; i < all.size(); i++)
				files.addElement(file(((Properties) all.elementAt(i)).getProperty("name")));
		} else {
			String[] parts = names.split(",");
			for (int i = 0; i < parts.length; i++) {
				if (!parts[i].trim().equals(""))
					files.addElement(file(parts[i].trim()));
			}
		}
		if (files.isEmpty())
			throw new IllegalArgumentException("There are no capture files yet.");

		// Every call writes to the same download.zip, replacing the last one. Its name fails
		// captureName, so it is never listed, served or deleted as a capture.
		java.io.File zip = new java.io.File(folder(), "download.zip");
		java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
		try {
			for (int i = 0; i < files.size(); i++) {
				java.io.File f = (java.io.File) files.elementAt(i);
				zo.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
				java.io.InputStream in = new java.io.FileInputStream(f);
				try {
					byte[] b = new byte[65536];
					int n;
					while ((n = in.read(b)) > 0)
						zo.write(b, 0, n);
				} finally {
					in.close();
				}
				zo.closeEntry();
			}
			// The README goes last, after the capture files.
			zo.putNextEntry(new java.util.zip.ZipEntry("README.txt"));
			zo.write(readme().getBytes("UTF-8"));
			zo.closeEntry();
		} finally {
			zo.close();
		}
		return zip;
	}

	static String readme() {
		return "CrushMFT SMB debug capture (design/116)\r\n\r\n"
				+ "smb_client_*: outbound SMB connections (VFS items, jobs); smb_server_*: the SMB server ports.\r\n"
				+ "*.log: one line per SMB message, Kerberos step and library decision, decoded, followed by the message in hex.\r\n"
				+ "*.pcapng: the same messages for Wireshark: SMB2 on TCP port 445 and Kerberos on port 88, each connection its own stream,\r\n"
				+ "  shown as plaintext even where the session was encrypted (captured before encryption and after decryption).\r\n"
				+ "  The real port of a connection is in each packet's comment.\r\n\r\n"
				+ "Login secrets were masked before anything was written: passwords, NTLM responses, session keys, MICs and every\r\n"
				+ "Kerberos ciphertext are zeros. User names, domains, realms and host names are kept. File contents are cut.\r\n";
	}

	/** Host names, addresses and ports as a comma list: no spaces, no shell metacharacters. */
	static String list(String s) {
		StringBuilder sb = new StringBuilder();
		// Both commas and whitespace split. For example, " a, b c" gives "a,b,c". A leading
		// separator leaves an empty first part, which is skipped.
		String[] parts = s.split("[,\\s]+");
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.equals(""))
				continue;
			// Colons and brackets are allowed so IPv6 addresses pass.
			if (!p.matches("[A-Za-z0-9._:\\-\\[\\]]+"))
				throw new IllegalArgumentException("\"" + p + "\" is not a host name, address or port.");
			sb.append(sb.length() == 0 ? "" : ",").append(p);
		}
		return sb.toString();
	}

	/**
	 * Every caller here passes a non-null string.
	 */
	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
