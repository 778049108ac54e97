package com.branevik.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The transfer engine of one client tab: a source (left, commands with the "l" prefix) and a
 * destination (right) connection, and a queue of transfer commands that its threads work through.
 * A command is a verb and two quoted literal paths: PUT copies left to right, GET right to left;
 * _OVERWRITE replaces, _SKIP keeps an existing target, RE resumes a shorter one, and the plain verb
 * skips a target of the same size (and modified time, with skip_modified_and_size).
 */
public class Client {
	public Properties prefs = new Properties();
	public Vector pending_transfer_queue = new Vector();
	public Vector pending_transfer_queue_inprogress = new Vector();
	public Vector success_transfer_queue = new Vector();
	public Vector failed_transfer_queue = new Vector();
	public Properties source_credentials = new Properties();
	public Properties destination_credentials = new Properties();
	public Properties source_config = new Properties();
	public Properties dest_config = new Properties();
	public boolean source_logged_in = false;
	public boolean destination_logged_in = false;
	public Vector source_used = new Vector();
	public Vector destination_used = new Vector();
	public String current_source_dir = "/";
	public String current_dest_dir = "/";
	public boolean dual_log = true;
	public boolean interactive = true;
	public String uid = "";
	public Properties stats = new Properties();
	final Vector log;
	final Vector messages;
	String source_url = null;
	String dest_url = null;
	String[] rename_from = { null, null };
	int threads = 0;
	final Vector running = new Vector();

	public Client(Vector log, Vector messages) {
		this.log = log == null ? new Vector() : log;
		this.messages = messages == null ? new Vector() : messages;
	}

	// ---- literals: a path in a command, quoted, with its quotes and percents escaped ----

	public static String lit(String path) {
		return "\"L:" + path.replace("%", "%25").replace("\"", "%22") + "\"";
	}

	public static boolean isLiteral(String s) {
		return s != null && s.startsWith("L:");
	}

	public static String unlit(String s) {
		return s.substring(2).replace("%22", "\"").replace("%25", "%");
	}

	/** Whether a listed item's name can be used as a file name. */
	public static boolean safeListName(Properties item) {
		String name = item.getProperty("name", "");
		if (name.equals("") || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return false;
		for (int x = 0; x < name.length(); x++)
			if (name.charAt(x) < 0x20)
				return false;
		return true;
	}

	public static void printStackTrace(Throwable t, int level, Vector messages) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		if (messages != null)
			messages.addElement(sw.toString());
		Common.log("CLIENT", level, sw.toString());
	}

	/** A line of this tab's log. */
	public void line(String s) {
		log.addElement(s);
		if (dual_log)
			System.out.println(s);
	}

	// ---- commands ----

	/** Runs one command; connect answers "true" or why not. */
	public Object process_command(String command, boolean wait) throws Exception {
		String c = command.trim();
		String verb = (c.indexOf(' ') > 0 ? c.substring(0, c.indexOf(' ')) : c).toUpperCase();
		String arg = c.indexOf(' ') > 0 ? c.substring(c.indexOf(' ') + 1).trim() : "";
		if (arg.startsWith("\"") && arg.endsWith("\"") && arg.length() > 1)
			arg = arg.substring(1, arg.length() - 1);
		if (verb.equals("CONNECT") || verb.equals("LCONNECT"))
			return connect(verb.startsWith("L"), arg);
		if (verb.equals("DIS") || verb.equals("LDIS")) {
			disconnect(verb.startsWith("L"));
			return "true";
		}
		if (verb.equals("ABOR")) {
			pending_transfer_queue.removeAllElements();
			Vector all = new Vector(source_used);
			all.addAll(destination_used);
			for (int x = 0; x < all.size(); x++)
				((GenericClient) all.elementAt(x)).setConfig("abort_obj", all.elementAt(x));
			return "true";
		}
		if (verb.equals("QUIT")) {
			process_command("ABOR", false);
			disconnect(true);
			disconnect(false);
			return "true";
		}
		if (verb.matches("(RE)?(PUT|GET)(_OVERWRITE|_SKIP)?")) {
			pending_transfer_queue.addElement(c);
			startupThreads();
			if (wait)
				while (pending_transfer_queue.size() > 0 || pending_transfer_queue_inprogress.size() > 0)
					Thread.sleep(100);
			return "true";
		}
		String base = FOLDER_VERBS.indexOf("," + verb + ",") < 0 && verb.startsWith("L") ? verb.substring(1) : verb;
		if (FOLDER_VERBS.indexOf("," + base + ",") >= 0)
			return folderCommand(base, !base.equals(verb), arg);
		line("Unknown command: " + c);
		return "Unknown command: " + c;
	}

	/** The verbs on a side's files; an "L" before one works on the left (local) side. */
	static final String FOLDER_VERBS = ",LIST,CWD,PWD,MKD,RMD,DELE,RNFR,RNTO,";

	/** A path of a command, from the side's current folder when it is relative. */
	String path(boolean source, String arg) {
		String dir = source ? current_source_dir : current_dest_dir;
		String p = isLiteral(arg) ? unlit(arg) : arg;
		if (p.equals(""))
			return dir;
		return p.startsWith("/") ? p : (dir.endsWith("/") ? dir : dir + "/") + p;
	}

	/** LIST answers a listing, PWD and CWD the folder, the others "true" or why not. */
	Object folderCommand(String verb, boolean source, String arg) {
		String path = path(source, arg);
		if (verb.equals("PWD"))
			return source ? current_source_dir : current_dest_dir;
		GenericClient c = null;
		try {
			c = getClient(source);
			if (verb.equals("LIST")) {
				Properties result = new Properties();
				result.put("listing", c.list(path.endsWith("/") ? path : path + "/", new Vector()));
				line("Listed " + path);
				return result;
			}
			if (verb.equals("CWD")) {
				Properties stat = path.equals("/") ? null : c.stat(path);
				if (!path.equals("/") && (stat == null || !stat.getProperty("type", "").equalsIgnoreCase("DIR")))
					throw new Exception("Not a folder: " + path);
				path = path.endsWith("/") ? path : path + "/";
				if (source)
					current_source_dir = path;
				else
					current_dest_dir = path;
				return path;
			}
			if (verb.equals("RNFR")) {
				if (c.stat(path) == null)
					throw new Exception("Not found: " + path);
				rename_from[source ? 0 : 1] = path;
				return "true";
			}
			boolean ok;
			if (verb.equals("MKD"))
				ok = c.makedir(path);
			else if (verb.equals("RNTO")) {
				String from = rename_from[source ? 0 : 1];
				rename_from[source ? 0 : 1] = null;
				if (from == null)
					throw new Exception("RNFR first.");
				ok = c.rename(from, path, false);
			} else
				ok = c.delete(path);
			line((source ? "L" : "") + verb + " " + path + (ok ? " done" : " failed"));
			return ok ? "true" : verb + " failed: " + path;
		} catch (Exception e) {
			String why = e.getMessage() == null ? e.toString() : e.getMessage();
			line((source ? "L" : "") + verb + " " + path + " failed: " + why);
			return why;
		} finally {
			freeClient(c);
		}
	}

	Object connect(boolean source, String url) {
		disconnect(source);
		if (source)
			source_url = url;
		else
			dest_url = url;
		try {
			GenericClient c = getClient(source);
			freeClient(c);
		} catch (Exception e) {
			if (source)
				source_url = null;
			else
				dest_url = null;
			line("Connect failed: " + e.getMessage());
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
		if (source)
			source_logged_in = true;
		else
			destination_logged_in = true;
		line("Connected " + (source ? "left" : "right") + " side to " + new VRL(url).safe());
		return "true";
	}

	void disconnect(boolean source) {
		if (source) {
			source_logged_in = false;
			source_url = null;
		} else {
			destination_logged_in = false;
			dest_url = null;
		}
	}

	/** A logged in client of a side; give it back with freeClient. */
	public GenericClient getClient(boolean source) throws Exception {
		String url = source ? source_url : dest_url;
		if (url == null)
			throw new Exception("The " + (source ? "left" : "right") + " side is not connected.");
		GenericClient c = Common.getClient(url, "CLIENT:", messages);
		Properties config = source ? source_config : dest_config;
		Properties credentials = source ? source_credentials : destination_credentials;
		for (Object k : config.keySet())
			c.setConfig("" + k, config.get(k));
		for (Object k : credentials.keySet())
			c.setConfig("" + k, credentials.get(k));
		VRL vrl = new VRL(url);
		String answer;
		try {
			answer = c.login(vrl.getUsername(), vrl.getPassword(), uid);
		} catch (Exception e) {
			freeClient(c);
			throw e;
		} finally {
			// a refused host key is described for the side, which asks the user about it
			for (Object k : c.getConfig().keySet())
				if (("" + k).startsWith("host_key_"))
					config.put(k, c.getConfig().get(k));
		}
		if (answer != null && answer.toUpperCase().startsWith("FAIL")) {
			freeClient(c);
			throw new Exception(answer);
		}
		c.setConfig("client_side", source ? "source" : "destination");
		(source ? source_used : destination_used).addElement(c);
		return c;
	}

	public void freeClient(GenericClient c) {
		if (c == null)
			return;
		source_used.removeElement(c);
		destination_used.removeElement(c);
		try {
			c.logout();
		} catch (Exception e) {
		}
	}

	// ---- the transfer threads ----

	/** Starts threads for the waiting commands, up to max_threads. */
	public synchronized void startupThreads() throws Exception {
		int max = Integer.parseInt(prefs.getProperty("max_threads", "5"));
		while (threads < Math.min(max, pending_transfer_queue.size())) {
			threads++;
			Worker.startWorker(new Runnable() {
				public void run() {
					Thread.currentThread().setName("Client transfers " + uid);
					try {
						while (true) {
							String cmd;
							synchronized (pending_transfer_queue) {
								if (pending_transfer_queue.size() == 0)
									break;
								cmd = "" + pending_transfer_queue.remove(0);
								pending_transfer_queue_inprogress.addElement(cmd);
							}
							transfer(cmd);
							pending_transfer_queue_inprogress.removeElement(cmd);
						}
					} finally {
						synchronized (Client.this) {
							threads--;
							if (pending_transfer_queue.size() > 0)
								try {
									startupThreads();
								} catch (Exception e) {
								}
						}
					}
				}
			}, "Client transfers " + uid);
		}
	}

	static String[] parts(String cmd) {
		Vector v = new Vector();
		int i = cmd.indexOf('"');
		while (i >= 0) {
			int e = cmd.indexOf('"', i + 1);
			if (e < 0)
				break;
			String p = cmd.substring(i + 1, e);
			v.addElement(isLiteral(p) ? unlit(p) : p);
			i = cmd.indexOf('"', e + 1);
		}
		return (String[]) v.toArray(new String[0]);
	}

	void add(String key, long n) {
		synchronized (stats) {
			stats.put(key, "" + (Long.parseLong(stats.getProperty(key, "0")) + n));
		}
	}

	void transfer(String cmd) {
		String verb = (cmd.indexOf(' ') > 0 ? cmd.substring(0, cmd.indexOf(' ')) : cmd).toUpperCase();
		String[] p = parts(cmd);
		boolean put = verb.indexOf("PUT") >= 0;
		String kind = put ? "upload" : "download";
		long start = System.currentTimeMillis();
		GenericClient from = null, to = null;
		long[] row = { 0, 0 };
		String[] live = null;
		try {
			if (p.length < 2)
				throw new Exception("A transfer needs a source and a target.");
			from = getClient(put);
			to = getClient(!put);
			from.setConfig("transfer_path_src", p[0]);
			to.setConfig("transfer_path_dst", p[1]);
			if (p[0].endsWith("/")) {
				to.makedirs(p[1]);
				Vector list = new Vector();
				from.list(p[0], list);
				for (int x = 0; x < list.size(); x++) {
					Properties item = (Properties) list.elementAt(x);
					if (!safeListName(item))
						continue;
					String dir = item.getProperty("type", "FILE").equalsIgnoreCase("DIR") ? "/" : "";
					pending_transfer_queue.addElement(verb + " " + lit(p[0] + item.getProperty("name") + dir) + " " + lit((p[1].endsWith("/") ? p[1] : p[1] + "/") + item.getProperty("name") + dir));
				}
				add(kind + "_folders", 1);
				success_transfer_queue.addElement(cmd);
				startupThreads();
				return;
			}
			Properties src = from.stat(p[0]);
			if (src == null)
				throw new Exception("Not found: " + p[0]);
			long size = Long.parseLong(src.getProperty("size", "0"));
			Properties dst = to.stat(p[1]);
			long startPos = 0;
			if (dst != null && !verb.endsWith("_OVERWRITE")) {
				long dstSize = Long.parseLong(dst.getProperty("size", "0"));
				boolean sameTime = !prefs.getProperty("skip_modified_and_size", "true").equals("true") || src.getProperty("modified", "").equals(dst.getProperty("modified", ""));
				if (verb.endsWith("_SKIP") || (!verb.startsWith("RE") && dstSize == size && sameTime) || (verb.startsWith("RE") && dstSize >= size)) {
					add(kind + "_skipped_count", 1);
					add(kind + "_skipped_bytes", size);
					success_transfer_queue.addElement(cmd);
					return;
				}
				if (verb.startsWith("RE"))
					startPos = dstSize;
			}
			live = new String[] { uid, p[0], p[1], "" + start, put ? "GET" : "PUT" };
			Object[] entry = { live, row };
			row[1] = size;
			running.addElement(entry);
			try (InputStream in = from.download(p[0], startPos, -1, true); OutputStream out = to.upload(p[1], startPos, startPos == 0, true)) {
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) >= 0) {
					if (from.getConfig("abort_obj") != null || to.getConfig("abort_obj") != null)
						throw new Exception("Cancelled");
					out.write(b, 0, n);
					row[0] += n;
				}
			} finally {
				running.removeElement(entry);
			}
			if (!src.getProperty("modified", "").equals(""))
				to.mdtm(p[1], Long.parseLong(src.getProperty("modified")));
			long ms = System.currentTimeMillis() - start;
			add(kind + "_count", 1);
			add(kind + "_bytes", row[0]);
			success_transfer_queue.addElement(cmd + " : " + ms + "ms,size=" + size + ",speed=" + (row[0] * 1000 / Math.max(1, ms)) + "B/s");
			line((put ? "Uploaded " : "Downloaded ") + p[0] + " to " + p[1] + " (" + row[0] + " bytes)");
		} catch (Throwable t) {
			String why = t.getMessage() == null ? t.toString() : t.getMessage();
			line("Failed " + cmd + ": " + why);
			failed_transfer_queue.addElement(cmd + "###:" + why + ":" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS").format(new Date()));
		} finally {
			freeClient(from);
			freeClient(to);
		}
	}

	/** The transfers under way: "uid;src;dst;seconds;bytes;total;GET|PUT;speed" */
	public Vector getStats() {
		Vector v = new Vector();
		Object[] all = running.toArray();
		for (int x = 0; x < all.length; x++) {
			String[] live = (String[]) ((Object[]) all[x])[0];
			long[] row = (long[]) ((Object[]) all[x])[1];
			long secs = Math.max(1, (System.currentTimeMillis() - Long.parseLong(live[3])) / 1000);
			v.addElement(live[0] + ";" + live[1] + ";" + live[2] + ";" + secs + ";" + row[0] + ";" + row[1] + ";" + live[4] + ";" + (row[0] / secs));
		}
		return v;
	}
}
