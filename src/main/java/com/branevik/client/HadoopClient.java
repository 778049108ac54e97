/*
 * Reaches HDFS over WebHDFS. call builds each request URL from base(), the path with each segment
 * encoded, and the op. request and json send it through the HadoopHttp made in login2, turn
 * answers other than 200 into exceptions, and parse JSON bodies. item maps each FileStatus to the
 * same listing properties the other clients fill. http is null until login2 runs, so login2 must
 * come first; with auth_security it also sets http.kerberos, which stops call adding user.name.
 * logout sets http back to null.
 */
package com.branevik.client;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The client for hadoop:// urls: HDFS through its WebHDFS REST API on the name node (port 9870
 * unless the url says another). LISTSTATUS and GETFILESTATUS list and stat, OPEN reads through
 * the data node it redirects to, CREATE writes in two steps (the name node names the data node,
 * the bytes go there), MKDIRS, DELETE, RENAME and SETTIMES change the tree. With auth_security it
 * signs in with Kerberos (SPNEGO, through HadoopHttp), as the user (with user_realm) and its
 * password or as the keytab of kerberos_credential; else the user is named in user.name.
 * gateway_url_prefix puts the calls behind a gateway: a path before /webhdfs/v1, or a whole
 * https://host:port/path base.
 */
public class HadoopClient extends GenericClient {
	/** The settings of a hadoop item that say how it signs in with Kerberos and checks the server. */
	public static final String[] KERBEROS_KEYS = { "kerberos_credential", "kerberos_principal", "kerberos_service_principal", "kerberos_mutual_auth", "kerberos_preemptive", "kerberos_mech",
			"kerberos_canonicalize_host", "kerberos_strip_port" };

	/**
	 * Created by login2 and cleared by logout; call and every request dereference it.
	 */
	HadoopHttp http = null;

	public HadoopClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "HADOOP");
	}

	/** scheme://host:port[/prefix]/webhdfs/v1 */
	String base() {
		String prefix = config.getProperty("gateway_url_prefix", "").trim();
		if (prefix.endsWith("/"))
			prefix = prefix.substring(0, prefix.length() - 1);
		if (prefix.indexOf("://") > 0)
			return prefix + "/webhdfs/v1";
		VRL vrl = new VRL(url);
		// An IPv6 literal host is bracketed so that the port can follow it.
		String host = vrl.getHost().indexOf(":") >= 0 ? "[" + vrl.getHost() + "]" : vrl.getHost();
		return "http://" + host + ":" + (vrl.getPort() > 0 ? vrl.getPort() : 9870) + (prefix.equals("") || prefix.startsWith("/") ? prefix : "/" + prefix) + "/webhdfs/v1";
	}

	String call(String path, String op, String params) {
		// Empty segments are skipped, so "/d//e/" becomes "/d/e", and a path with no segments
		// becomes "/".
		String[] parts = path.split("/", -1);
		String p = "";
		for (int x = 0; x < parts.length; x++)
			if (!parts[x].equals(""))
				p += "/" + Common.url_encode(parts[x]);
		// params are appended raw and must start with "&". user.name goes only when Kerberos is
		// off and a username is set.
		String user = http.kerberos == null && !config.getProperty("username", "").equals("") ? "&user.name=" + Common.url_encode(config.getProperty("username")) : "";
		return base() + (p.equals("") ? "/" : p) + "?op=" + op + user + params;
	}

	public String login2(String username, String password, String clientid) throws Exception {
		http = new HadoopHttp(config, (category, level, msg) -> Common.log(category, level, msg));
		if (config.getProperty("auth_security", "false").equals("true")) {
			if (config.getProperty("kerberos_principal", "").equals("") && config.getProperty("kerberos_credential", "").equals(""))
				config.put("kerberos_principal", username.indexOf("@") < 0 && !config.getProperty("user_realm", "").equals("") ? username + "@" + config.getProperty("user_realm") : username);
			HttpNegotiate negotiate = new HttpNegotiate(config, url, "Hadoop", (category, level, msg) -> Common.log(category, level, msg));
			// With a credential configured, an empty password is passed, which makes HttpNegotiate
			// use that credential's keytab.
			negotiate.login(config.getProperty("kerberos_credential", "").equals("") ? password : "");
			http.kerberos = negotiate.kerberos;
		}
		// Stat of the root serves as the login check; a missing root gives null through
		// missing_ok.
		if (stat("/") == null)
			throw new IOException("Hadoop: no root folder at " + base());
		log("Logged in:" + base());
		return "Success";
	}

	/** The answer of a call, refused with the server's reason unless it is 200 (or a 404 when allowed). */
	URLConnection request(String method, String path, String op, String params, boolean missing_ok) throws Exception {
		URLConnection urlc = http.send(method, call(path, op, params), true);
		int code = urlc.getResponseCode();
		// && binds first, so a 404 passes only when missing_ok is true.
		if (code == 200 || missing_ok && code == 404)
			return urlc;
		String why = "Hadoop: " + op + " " + path + " - " + HadoopHttp.statusLine(urlc) + http.detail(urlc, code);
		urlc.disconnect();
		// A 404 becomes FileNotFoundException so that callers can tell a missing item from other
		// failures.
		throw code == 404 ? new FileNotFoundException(why) : new IOException(why);
	}

	JSONObject json(String method, String path, String op, String params, boolean missing_ok) throws Exception {
		URLConnection urlc = request(method, path, op, params, missing_ok);
		try {
			// A 404 reaches this point only when missing_ok allowed it, and it gives null.
			if (urlc.getResponseCode() == 404)
				return null;
			Object o = JSONValue.parse(http.body(urlc));
			if (!(o instanceof JSONObject))
				throw new IOException("Hadoop: " + op + " " + path + " - the answer is not JSON");
			return (JSONObject) o;
		} finally {
			urlc.disconnect();
		}
	}

	/** A listed item from a WebHDFS FileStatus. */
	Properties item(JSONObject s, String dir, String name) {
		// A SYMLINK is neither DIRECTORY nor a folder here, so it is listed as a file with link
		// true.
		boolean d = "DIRECTORY".equals(s.get("type"));
		Properties p = new Properties();
		p.put("name", name);
		p.put("type", d ? "DIR" : "FILE");
		// A folder's size is "0"; a file's length is turned into text as the server sent it.
		p.put("size", d ? "0" : "" + s.get("length"));
		p.put("permissions", (d ? "d" : "-") + rwx("" + s.get("permission")));
		p.put("link", "SYMLINK".equals(s.get("type")) ? "true" : "false");
		// A folder without childrenNum counts as 1.
		p.put("num_items", d ? "" + (s.get("childrenNum") == null ? 1 : s.get("childrenNum")) : "1");
		p.put("owner", "" + s.get("owner"));
		p.put("group", "" + s.get("group"));
		p.put("protocol", "hadoop");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url, false) + (dir + name).substring(1) + (d ? "/" : ""));
		// modificationTime is in milliseconds; a missing or non-number value gives epoch 0.
		setFileDateInfo(p, new Date(s.get("modificationTime") instanceof Number ? ((Number) s.get("modificationTime")).longValue() : 0));
		return p;
	}

	/** "755" as rwxr-xr-x */
	static String rwx(String octal) {
		String s = "";
		// Pads to at least three digits and keeps the last three: "755" gives rwxr-xr-x, "1777"
		// loses its leading digit, and "0" gives "---------".
		String m = ("000" + octal).substring(("000" + octal).length() - 3);
		for (int x = 0; x < 3; x++) {
			int v = Character.digit(m.charAt(x), 8);
			s += ((v & 4) != 0 ? "r" : "-") + ((v & 2) != 0 ? "w" : "-") + ((v & 1) != 0 ? "x" : "-");
		}
		return s;
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		// The trailing slash lets item join dir and pathSuffix into the url and root_dir.
		String dir = path.endsWith("/") ? path : path + "/";
		JSONObject o = json("GET", dir, "LISTSTATUS", "", false);
		JSONArray a = (JSONArray) ((JSONObject) o.get("FileStatuses")).get("FileStatus");
		for (int x = 0; x < a.size(); x++) {
			JSONObject s = (JSONObject) a.get(x);
			list.addElement(item(s, dir, "" + s.get("pathSuffix")));
		}
		return list;
	}

	public Properties stat(String path) throws Exception {
		JSONObject o = json("GET", path, "GETFILESTATUS", "", true);
		if (o == null)
			return null;
		// The trailing slash is dropped, except for "/", so that last and all_but_last split off
		// the name.
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		return item((JSONObject) o.get("FileStatus"), Common.all_but_last(p), Common.last(p));
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		// Start 100 and end 300 give "&offset=100&length=200". A negative endPos sends no length,
		// and the read goes to the end.
		String range = (startPos > 0 ? "&offset=" + startPos : "") + (endPos >= 0 ? "&length=" + (endPos - Math.max(0, startPos)) : "");
		String u = call(path, "OPEN", range);
		// OPEN answers with a redirect to the data node, and follow takes the read there.
		URLConnection urlc = http.follow(http.send("GET", u, true), u);
		int code = urlc.getResponseCode();
		if (code != 200) {
			String why = "Hadoop: Download - " + HadoopHttp.statusLine(urlc) + http.detail(urlc, code);
			urlc.disconnect();
			throw code == 404 ? new FileNotFoundException("Item not found:" + path) : new IOException(why);
		}
		// The stream is returned unwrapped, so the caller must close it.
		return urlc.getInputStream();
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("Hadoop takes whole files only: " + path);
		// overwrite=true replaces an existing file; truncate and binary are not consulted.
		String u = call(path, "CREATE", "&overwrite=true");
		URLConnection urlc = http.send("PUT", u, true);
		int code = urlc.getResponseCode();
		String location = urlc.getHeaderField("Location");
		// Step one must answer 307 with a Location; any other answer fails before any bytes are
		// sent.
		if (code != 307 || location == null) {
			String why = "Hadoop: Upload - " + HadoopHttp.statusLine(urlc) + http.detail(urlc, code);
			urlc.disconnect();
			throw new IOException(why);
		}
		urlc.disconnect();
		// The Location is resolved against the first URL, and the returned stream writes the bytes
		// to the data node.
		return http.put(HadoopHttp.resolve(u, location.trim()), u);
	}

	boolean done(String method, String path, String op, String params) throws Exception {
		// An answer of false gives false rather than an exception; only failed requests throw.
		return Boolean.TRUE.equals(json(method, path, op, params, false).get("boolean"));
	}

	public boolean delete(String path) throws Exception {
		// recursive=true removes a folder together with everything in it.
		return done("DELETE", path, "DELETE", "&recursive=true");
	}

	public boolean makedir(String path) throws Exception {
		return done("PUT", path, "MKDIRS", "");
	}

	/** MKDIRS makes the missing parents too. */
	public boolean makedirs(String path) throws Exception {
		return makedir(path);
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		// The destination is one encoded path with its trailing slash dropped, except for "/".
		return done("PUT", from, "RENAME", "&destination=" + Common.url_encode(to.endsWith("/") && to.length() > 1 ? to.substring(0, to.length() - 1) : to));
	}

	public boolean mdtm(String path, long modified) throws Exception {
		// SETTIMES answers with no boolean, so success is the 200 that request checks, and any
		// failure throws.
		request("PUT", path, "SETTIMES", "&modificationtime=" + modified, false).disconnect();
		return true;
	}

	public void logout() throws Exception {
		// After this, every call fails until login2 runs again.
		close();
		http = null;
	}
}
