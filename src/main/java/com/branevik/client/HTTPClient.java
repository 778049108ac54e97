package com.branevik.client;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The client for http:// and https:// urls: this product's own server, through its web
 * interface. Commands are posted to /WebInterface/function/ with the session's CrushAuth cookie
 * and its c2f token; files go by GET (with a Range) and PUT on their own paths.
 */
public class HTTPClient extends GenericClient {
	String auth = "";
	String c2f = "";

	public HTTPClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "HTTP");
	}

	String base() {
		return Common.getBaseUrl(url, false);
	}

	URLConnection open(String path, String method) throws IOException {
		URLConnection urlc = URLConnection.openConnection(new VRL(base() + path), URLConnection.requestConfig(config));
		urlc.setRequestMethod(method);
		if (!auth.equals(""))
			urlc.setRequestProperty("Cookie", "CrushAuth=" + auth + (method.equals("PUT") ? ";RandomAccess=false" : ""));
		return urlc;
	}

	/** Posts a command and gives the answer's text. */
	String post(String body) throws IOException {
		URLConnection urlc = open("WebInterface/function/", "POST");
		urlc.setDoOutput(true);
		byte[] b = (body + (c2f.equals("") ? "" : "&c2f=" + Common.url_encode(c2f))).getBytes("UTF-8");
		urlc.setLength(b.length);
		OutputStream o = urlc.getOutputStream();
		o.write(b);
		o.close();
		int code = urlc.getResponseCode();
		String text = URLConnection.consumeResponse(urlc.getInputStream());
		String fresh = cookie(urlc, "CrushAuth");
		if (!body.startsWith("command=login") && (code == 401 || fresh != null && !fresh.equals(auth) && code >= 300))
			throw new IOException("The server ended the session (HTTP " + code + ").");
		if (code >= 500)
			throw new IOException("HTTP " + code + " " + urlc.getResponseMessage());
		if (body.startsWith("command=login") && fresh != null)
			auth = fresh;
		return text;
	}

	static String cookie(URLConnection urlc, String name) {
		Vector v = urlc.getHeaderFields("Set-Cookie");
		for (int x = 0; x < v.size(); x++) {
			String c = v.elementAt(x).toString();
			if (c.startsWith(name + "="))
				return c.substring(name.length() + 1, c.indexOf(";") < 0 ? c.length() : c.indexOf(";"));
		}
		return null;
	}

	static String between(String s, String a, String b) {
		int i = s.indexOf(a);
		int j = i < 0 ? -1 : s.indexOf(b, i + a.length());
		return j < 0 ? null : s.substring(i + a.length(), j);
	}

	public String login2(String username, String password, String clientid) throws Exception {
		auth = getConfig("crushAuth", "");
		c2f = "";
		// a session the server signed in for this client (a DMZ's user) is taken as it is
		String text = !auth.equals("") ? "<response>success</response>" : post("command=login&username=" + Common.url_encode(username) + "&password=" + Common.url_encode(password) + "&clientid=" + Common.url_encode(clientid == null || clientid.equals("") ? "CrushClient" : clientid));
		String response = between(text, "<response>", "</response>");
		if (auth.equals("") || response == null || response.toLowerCase().indexOf("success") < 0) {
			auth = "";
			String message = between(text, "<message>", "</message>");
			throw new IOException("Login refused" + (message != null ? ": " + message.trim() : response != null ? ": " + response : "."));
		}
		String token = between(text, "<c2f>", "</c2f>");
		if (token == null || token.trim().equals(""))
			token = between(post("command=getC2F"), "<c2f>", "</c2f>");
		// Without a c2f answer, the last four characters of the session id are the token.
		c2f = token != null && !token.trim().equals("") ? token.trim() : auth.length() > 4 ? auth.substring(auth.length() - 4) : auth;
		log("Logged in:" + base());
		return response;
	}

	/** Runs a web interface command with its parameters ("&name=value..."), on a path when one is given; gives the answer. */
	public String doAction(String command, String params, String path) throws Exception {
		String text = post("command=" + Common.url_encode(command) + (path == null || path.equals("") ? "" : "&path=" + Common.url_encode(path)) + (params == null ? "" : params));
		String response = between(text, "<response>", "</response>");
		if (response != null && response.startsWith("FAILURE:"))
			throw new IOException(Common.url_decode(response.substring(8)));
		return response == null ? text : Common.url_decode(response);
	}

	public String doCommand(String command) throws Exception {
		return doAction(command, "", "");
	}

	// A command whose answer is empty when it worked.
	boolean quiet(String body) throws IOException {
		String response = between(post(body), "<response>", "</response>");
		if (response == null || Common.url_decode(response).trim().equals(""))
			return true;
		log("~" + Common.url_decode(response));
		return false;
	}

	public Vector list(String path, Vector list) throws Exception {
		list2(path, list);
		return list;
	}

	/** Lists a folder into list, and gives the folder's own facts the server sends with it (privs, quota). */
	public Properties list2(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String dir = path.endsWith("/") ? path : path + "/";
		String text = post("command=getXMLListing&format=stat_dmz&path=" + Common.url_encode(dir));
		String body = between(text, "<listing>", "</listing>");
		if (body == null) {
			String response = between(text, "<response>", "</response>");
			throw new IOException("No listing of " + dir + ": " + Common.url_decode(response == null ? text : response));
		}
		String[] lines = body.split("\r?\n");
		for (int x = 0; x < lines.length; x++) {
			Properties p = parseItem(lines[x], dir);
			if (p != null && !p.getProperty("name").equals(".") && !p.getProperty("name").equals("..") && p.getProperty("name").indexOf("/") < 0)
				list.addElement(p);
		}
		Properties listing = new Properties();
		String[] keys = { "privs", "quota", "path" };
		for (int x = 0; x < keys.length; x++) {
			String v = between(text, "<" + keys[x] + ">", "</" + keys[x] + ">");
			if (v != null)
				listing.put(keys[x], Common.url_decode(v.trim()));
		}
		return listing;
	}

	/** An item from a stat_dmz line: "name=a.txt;type=FILE;size=10;modified=1500000000000;..." */
	Properties parseItem(String line, String dir) {
		line = line.trim();
		if (line.indexOf("=") < 0)
			return null;
		Properties f = new Properties();
		String[] items = line.split(";");
		for (int x = 0; x < items.length; x++)
			if (items[x].indexOf("=") > 0)
				f.put(items[x].substring(0, items[x].indexOf("=")).trim(), Common.url_decode(items[x].substring(items[x].indexOf("=") + 1)));
		if (!f.containsKey("name"))
			return null;
		boolean d = f.getProperty("type", "FILE").equalsIgnoreCase("DIR");
		Properties p = new Properties();
		p.put("name", f.getProperty("name"));
		p.put("type", d ? "DIR" : "FILE");
		p.put("size", f.getProperty("size", "0"));
		p.put("permissions", f.getProperty("permissions", d ? "drwxrwxrwx" : "-rwxrwxrwx"));
		p.put("link", "false");
		p.put("num_items", "1");
		p.put("owner", f.getProperty("owner", "user"));
		p.put("group", f.getProperty("group", "group"));
		p.put("protocol", new VRL(url).getProtocol().toLowerCase());
		p.put("root_dir", dir);
		p.put("url", base() + (dir + f.getProperty("name")).substring(1) + (d ? "/" : ""));
		setFileDateInfo(p, new Date(Long.parseLong(f.getProperty("modified", "0").trim())));
		return p;
	}

	public Properties stat(String path) throws Exception {
		String text = post("command=stat&format=stat_dmz&path=" + Common.url_encode(path));
		String response = between(text, "<response>", "</response>");
		if (response == null || response.trim().equals("") || response.trim().startsWith("ERROR:"))
			return null;
		Properties p = parseItem(response, path.equals("/") ? "/" : Common.all_but_last(path));
		if (p != null && !path.equals("/"))
			p.put("name", Common.last(path).endsWith("/") ? Common.last(path).substring(0, Common.last(path).length() - 1) : Common.last(path));
		return p;
	}

	/** Each folder of a path, its own names encoded. */
	static String encPath(String path) {
		String[] parts = path.split("/");
		String s = "";
		for (int x = 0; x < parts.length; x++)
			if (!parts[x].equals(""))
				s += (s.equals("") ? "" : "/") + Common.url_encode(parts[x]).replace("*", "%2A");
		return s + (path.endsWith("/") && !s.equals("") ? "/" : "");
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		final URLConnection urlc = open(encPath(path), "GET");
		if (startPos > 0 || endPos > 0)
			urlc.setRequestProperty("Range", "bytes=" + (startPos > 0 ? startPos : 0) + "-" + (endPos > 0 ? "" + (endPos - 1) : ""));
		int code = urlc.getResponseCode();
		String message = code >= 300 ? urlc.getResponseMessage() : "";
		if (code >= 300)
			urlc.disconnect();
		if (code == 404)
			throw new FileNotFoundException("Item not found:" + path);
		if (code >= 300)
			throw new IOException("Download of " + path + " failed: HTTP " + code + " " + message);
		InputStream fin = urlc.getInputStream();
		// A server that sends the whole file for a Range: skip to the start here.
		if (code == 200 && startPos > 0)
			fin.skipNBytes(startPos);
		if (code == 200 && endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return new FilterInputStream(fin) {
			public void close() throws IOException {
				super.close();
				urlc.disconnect();
			}
		};
	}

	protected OutputStream upload3(final String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("The web interface takes whole files only: " + path);
		final URLConnection urlc = open(encPath(path), "PUT");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("Content-Type", "application/octet-stream");
		urlc.setUseChunkedStreaming(true);
		return closing(urlc.getOutputStream(), () -> {
			int code = urlc.getResponseCode();
			String text = URLConnection.consumeResponse(urlc.getInputStream());
			if (code != 200 && code != 201 && code != 204)
				throw new IOException("Upload of " + path + " failed: HTTP " + code + " " + text.trim());
		});
	}

	public boolean delete(String path) throws Exception {
		return quiet("command=delete&names=" + Common.url_encode(path));
	}

	public boolean makedir(String path) throws Exception {
		return quiet("command=makedir&path=" + Common.url_encode(path));
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		// the folder both are in, and the names below it, as the web interface's own rename sends them
		String dir = Common.all_but_last(from);
		while (!to.startsWith(dir))
			dir = Common.all_but_last(dir);
		return quiet("command=rename&path=" + Common.url_encode(dir) + "&name1=" + Common.url_encode(from.substring(dir.length())) + "&name2=" + Common.url_encode(to.substring(dir.length())) + "&overwrite=" + overwrite);
	}

	public boolean mdtm(String path, long modified) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return quiet("command=mdtm&path=" + Common.url_encode(path) + "&date=" + sdf.format(new Date(modified)));
	}

	public void logout() throws Exception {
		try {
			close();
			if (!auth.equals(""))
				post("command=logout");
		} catch (IOException e) {
		} finally {
			auth = "";
		}
	}
}
