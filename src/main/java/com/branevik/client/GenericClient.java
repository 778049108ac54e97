package com.branevik.client;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import com.branevik.client.scan.CommitHold;
import com.branevik.client.scan.ScanSession;
import com.branevik.client.scan.ScanTee;
import com.branevik.client.scan.ScanTicket;
import com.branevik.client.scan.Scanners;

/**
 * The base of every protocol client. A caller logs in, works with paths from the root of the url
 * the client was made for, and logs out:
 * 
 * <pre>
 * GenericClient c = Common.getClient(Common.getBaseUrl(url), "Job", log);
 * c.login(user, pass, "");
 * OutputStream out = c.upload("/folder/file.txt", 0, true, true);
 * ...
 * c.logout();
 * </pre>
 * 
 * A protocol client overrides the template methods login2, download3 and upload3, and the file
 * operations (list, stat, delete, rename, makedir, makedirs, mdtm, doCommand) it supports. Its
 * settings are in config; setupConfig fills it from a job's or an item's settings, taking only the
 * names in fields when the client lists them. Lines for the caller's log go to logQueue; a line
 * that starts with "~" is a detail line.
 */
public abstract class GenericClient {
	/** Sizes of PGP files in the cloud, kept between restarts (the server hands it over). */
	public static Properties pgp_cloud_size_cache = new Properties();

	public String url = "";
	public Properties config = new Properties();
	/** The settings this client takes from setupConfig; null takes them all. */
	public String[] fields = null;
	public Vector logQueue = null;
	public String logHeader = "";
	/** The job run this client works for, when a job made it. */
	public Properties job_info = null;

	/** The streams of the transfer in progress, closed by close(). */
	public InputStream in = null;
	public OutputStream out = null;
	/** The streams under a protocol client's own wrapping, and the bytes it holds unsent. */
	public InputStream in3 = null;
	public OutputStream out3 = null;
	public long pending_buffer_bytes = 0;

	String lastMd5 = "";

	// ls style dates: "Jan 31 12:00" this year, "Jan 31 2020" in other years.
	public SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.US);
	public SimpleDateFormat mm = new SimpleDateFormat("MM", Locale.US);
	public SimpleDateFormat dd = new SimpleDateFormat("dd", Locale.US);
	public SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
	public String[] months = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	public GenericClient(String header, Vector log) {
		this.logHeader = header == null ? "" : header;
		this.logQueue = log;
	}

	// ---- settings ----

	/** The connection settings of a job item: its nested vItem's, then its own, as Strings. */
	public static Properties copyConnectionItems(Properties item) {
		Properties p = new Properties();
		if (item == null)
			return p;
		if (item.get("vItem") instanceof Properties)
			putStrings(p, (Properties) item.get("vItem"));
		putStrings(p, item);
		return p;
	}

	static void putStrings(Properties to, Properties from) {
		for (Enumeration e = from.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (from.get(k) instanceof String)
				to.put(k, from.get(k));
		}
	}

	/** The protocol of an item's url, lower case; a url's ?protocol= setting overrides it. */
	public static String itemProtocol(Properties item) {
		VRL vrl = new VRL(item.getProperty("url", ""));
		return vrl.getConfig().getProperty("protocol", vrl.getProtocol()).toLowerCase();
	}

	/** A SHA-256 hex key over a client's values of the named settings, each length-prefixed; an unset one counts as "". */
	public static String identityKey(String[] keys, GenericClient client) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (int x = 0; x < keys.length; x++) {
				byte[] v = client.getConfig(keys[x], "").trim().getBytes("UTF-8");
				digest.update((keys[x] + "=" + v.length + ":").getBytes("UTF-8"));
				digest.update(v);
			}
			return Common.bytesToHex(digest.digest()).toLowerCase();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to identify the connection settings", e);
		}
	}

	/** The named settings found in the given properties, under their plain and their config_ names. */
	public static Properties identitySettings(String[] keys, Properties settings) {
		Properties who = new Properties();
		for (int x = 0; x < keys.length; x++) {
			if (settings.get(keys[x]) != null)
				who.put(keys[x], settings.get(keys[x]));
			if (settings.get("config_" + keys[x]) != null)
				who.put("config_" + keys[x], settings.get("config_" + keys[x]));
		}
		return who;
	}

	/**
	 * Takes the settings into config: all of them, or those named in fields. The item is the one
	 * the settings were copied from.
	 */
	public void setupConfig(Properties prefs, Properties item) {
		if (prefs == null)
			return;
		for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (!(prefs.get(k) instanceof String))
				continue;
			if (fields != null && !named(k))
				continue;
			config.put(k, prefs.get(k));
		}
	}

	boolean named(String k) {
		for (int x = 0; x < fields.length; x++)
			if (fields[x].equals(k))
				return true;
		return false;
	}

	public void setConfigObj(Properties p) {
		if (p != null)
			config.putAll(p);
	}

	public void setConfig(String key, Object val) {
		if (val == null)
			config.remove(key);
		else
			config.put(key, val);
	}

	public Properties getConfig() {
		return config;
	}

	public Object getConfig(String key) {
		return config.get(key);
	}

	public String getConfig(String key, String def) {
		Object o = config.get(key);
		return o == null ? def : o.toString();
	}

	// ---- the template ----

	/**
	 * Logs in and returns the server's answer. The protocol's own login is login2. Where the settings
	 * name a keyvault_profile, the password is the secret it serves.
	 */
	public String login(String username, String password, String clientid) throws Exception {
		if (!config.getProperty("keyvault_profile", "").trim().equals(""))
			password = KeyVaultClient.secretFor(config.getProperty("keyvault_profile"), this);
		config.put("username", username == null ? "" : username);
		config.put("password", password == null ? "" : password);
		config.put("clientid", clientid == null ? "" : clientid);
		return login2(username == null ? "" : username, password == null ? "" : password, clientid);
	}

	public String login2(String username, String password, String clientid) throws Exception {
		return "";
	}

	public void logout() throws Exception {
		close();
	}

	/** Closes the transfer streams that are still open. */
	public void close() throws Exception {
		Exception error = null;
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
			error = e;
		}
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
			if (error == null)
				error = e;
		}
		in = null;
		out = null;
		if (error != null)
			throw error;
	}

	/** The item's bytes from startPos up to endPos (-1: to its end). */
	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		in = download3(path, startPos, endPos, binary);
		return in;
	}

	/** As download; the last flag is taken by protocols that read it and changes nothing here. */
	public InputStream download(String path, long startPos, long endPos, boolean binary, boolean flag) throws Exception {
		return download(path, startPos, endPos, binary);
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		throw new IOException(getClass().getSimpleName() + " does not download.");
	}

	/**
	 * A stream that writes the item from startPos on, cutting it there first when truncate is
	 * set. When it is closed, getLastMd5 gives the MD5 of what was written.
	 */
	public OutputStream upload(final String path, final long startPos, final boolean truncate, final boolean binary) throws Exception {
		OutputStream o = null;
		ScanTicket t = new ScanTicket();
		ScanSession scan = Scanners.scans(this) ? Scanners.forUpload(this, path, t) : null;
		if (scan != null) {
			// The upload is held until the scan finds it clean; only then is the item written.
			o = new ScanTee(scan, t, new CommitHold(t, () -> upload3(path, startPos, truncate, binary), path), path);
		} else
			o = upload3(path, startPos, truncate, binary);
		if (o == null)
			return null;
		lastMd5 = "";
		out = new Md5Out(o);
		return out;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		throw new IOException(getClass().getSimpleName() + " does not upload.");
	}

	/** Makes an empty file. */
	public boolean upload_0_byte(String path) throws Exception {
		OutputStream o = upload(path, 0, true, true);
		if (o == null)
			return false;
		o.close();
		return true;
	}

	/** The MD5 (lower case hex) of the last upload, once its stream is closed. */
	public String getLastMd5() {
		return lastMd5;
	}

	class Md5Out extends FilterOutputStream {
		MessageDigest md = null;
		boolean closed = false;

		Md5Out(OutputStream o) throws Exception {
			super(o);
			md = MessageDigest.getInstance("MD5");
		}

		public void write(int b) throws IOException {
			out.write(b);
			md.update((byte) b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			md.update(b, off, len);
		}

		public void close() throws IOException {
			if (closed)
				return;
			closed = true;
			out.close();
			lastMd5 = Common.bytesToHex(md.digest()).toLowerCase();
		}
	}

	/** Runs after a stream's close: reads a transfer's answer, or waits for its end. */
	public interface AfterClose {
		void run() throws IOException;
	}

	/** A stream over o whose close, once, closes o and then runs after. */
	public static OutputStream closing(OutputStream o, final AfterClose after) {
		return new FilterOutputStream(o) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				out.close();
				after.run();
			}
		};
	}

	public Properties stat(String path) throws Exception {
		return null;
	}

	public Vector list(String path, Vector list) throws Exception {
		return list;
	}

	public boolean delete(String path) throws Exception {
		return false;
	}

	public boolean makedir(String path) throws Exception {
		return false;
	}

	/** Makes each missing folder along the path. */
	public boolean makedirs(String path) throws Exception {
		String[] parts = path.split("/");
		String p = "/";
		boolean ok = true;
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals(""))
				continue;
			p += parts[x] + "/";
			if (stat(p) == null)
				ok = makedir(p);
		}
		return ok;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		return false;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return false;
	}

	/** Sets the permissions (an octal mode such as 644) of a path; false where the protocol has none. */
	public boolean setMod(String path, String mode, String owner) throws Exception {
		return false;
	}

	public String doCommand(String command) throws Exception {
		return "";
	}

	public long getLength(String path) throws Exception {
		Properties p = stat(path);
		if (p == null)
			throw new FileNotFoundException("Item not found:" + path);
		return Long.parseLong(p.getProperty("size", "0"));
	}

	public long getLastModified(String path) throws Exception {
		Properties p = stat(path);
		if (p == null)
			throw new FileNotFoundException("Item not found:" + path);
		return Long.parseLong(p.getProperty("modified", "0"));
	}

	// ---- for the protocol clients ----

	public void log(String s) {
		if (logQueue != null)
			logQueue.addElement(s);
		else
			Common.log("SERVER", 2, logHeader + ":" + s);
	}

	public void log(Exception e) {
		log("~" + e);
		Common.log("SERVER", 2, e);
	}

	/** The stream from startPos up to endPos; its reader has already skipped to startPos. */
	public InputStream getLimitedInputStream(InputStream in, long startPos, long endPos) {
		final long[] left = { endPos - (startPos > 0 ? startPos : 0) };
		return new FilterInputStream(in) {
			public int read() throws IOException {
				if (left[0] <= 0)
					return -1;
				int b = super.read();
				if (b >= 0)
					left[0]--;
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (left[0] <= 0)
					return -1;
				int n = super.read(b, off, (int) Math.min(len, left[0]));
				if (n > 0)
					left[0] -= n;
				return n;
			}
		};
	}

	/** The modified time and its ls form (month, day, time_or_year) of a listed item. */
	public void setFileDateInfo(Properties dir_item, Date itemDate) {
		dir_item.put("modified", "" + itemDate.getTime());
		dir_item.put("month", months[Integer.parseInt(mm.format(itemDate))]);
		dir_item.put("day", dd.format(itemDate));
		String time_or_year = hhmm.format(itemDate);
		if (!yyyy.format(itemDate).equals(yyyy.format(new Date())) || System.getProperty("crushmft.ls.year", "false").equals("true"))
			time_or_year = yyyy.format(itemDate);
		dir_item.put("time_or_year", time_or_year);
	}

	/**
	 * A listed item from a stat line: permissions, items, owner, group, size, modified as
	 * yyyyMMddHHmmss, day, time or year, then the name after a slash.
	 */
	public Properties parseStat(String line) throws Exception {
		String[] f = line.trim().split("\\s+", 9);
		Properties p = new Properties();
		p.put("permissions", f[0]);
		p.put("type", f[0].startsWith("d") ? "DIR" : "FILE");
		p.put("link", f[0].startsWith("l") ? "true" : "false");
		p.put("num_items", f[1]);
		p.put("owner", f[2]);
		p.put("group", f[3]);
		p.put("size", f[4]);
		setFileDateInfo(p, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(f[5]));
		String name = f.length > 8 ? f[8] : "";
		p.put("name", name.startsWith("/") ? name.substring(1) : name);
		return p;
	}

	/**
	 * Signs in with the OAuth connection profile the settings name (oauth_profile) and keeps the
	 * access token it gives. False when no profile is named.
	 */
	public boolean loginWithOAuthProfile() throws Exception {
		String ref = VRL.vrlDecode(config.getProperty("oauth_profile", "").trim());
		if (ref.equals(""))
			return false;
		VRL vrl = new VRL(ref.startsWith("{connect_start}") ? ref : "{connect_start}" + ref + "{connect_end}");
		GenericClient c = Common.getClient(vrl.toString(), "OAuth", logQueue);
		try {
			c.setConfigObj(vrl.getConfig());
			c.login(vrl.getUsername(), vrl.getPassword(), "");
			Properties info = c.stat("");
			config.put("oauth_access_token", info == null ? "" : info.getProperty("access_token", ""));
		} finally {
			c.logout();
		}
		return true;
	}

	/** The access token loginWithOAuthProfile got, or "". */
	public String oauthBearer() {
		return config.getProperty("oauth_access_token", "");
	}
}
