package com.branevik.client;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The address of a remote or local item: protocol://user:pass@host:port/path?key=value&key2=value2
 * <p>
 * The user and password are written vrlEncoded, so ':', '@' and '/' in them do not end them. A
 * local item is file: followed by its path, and the number of slashes does not change the path:
 * file://tmp/a, file:/tmp/a and file:///tmp/a are all /tmp/a. Four slashes or more are a UNC path.
 * A url that starts {connect_start}name{connect_end} is the connection profile of that name, with
 * the rest of the url added to the profile's own; the profile's settings are the VRL's config.
 */
public class VRL {
	String original_url = "";
	String url = "";
	String protocol = "";
	String username = "";
	String password = "";
	String user_info = null;
	String host = "";
	int port = -1;
	String path = "/";
	Properties config = new Properties();
	// Where the password stands in url, for safe().
	int pass_start = -1;
	int pass_end = -1;

	// An older url's DES password may hold '/' as it stands: user:DES:<base64>@host
	static final Pattern DES_USER_INFO = Pattern.compile("^([^:/@]*):(DES(?::|~|_|%3A|%3a|\\{colon\\})[A-Za-z0-9+/=%{}\\\\ ]+)@");

	public VRL(String url) {
		this(url, true);
	}

	VRL(String url, boolean profiles) {
		if (url == null)
			url = "";
		original_url = url;
		if (profiles && url.startsWith("{connect_start}") && url.indexOf("{connect_end}") > 0) {
			int end = url.indexOf("{connect_end}");
			String name = Common.dots(url.substring("{connect_start}".length(), end).trim());
			Properties item = loadConnectionProfile(name, false, url.substring(end + "{connect_end}".length()));
			if (item != null && !item.getProperty("url", "").equals("")) {
				url = item.getProperty("url");
				for (Enumeration e = item.keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					if (!k.equals("url") && item.get(k) instanceof String)
						config.put(k, item.get(k));
				}
			}
		}
		this.url = url;
		parse(url);
	}

	void parse(String u) {
		int a = u.indexOf("://");
		if (u.toLowerCase().startsWith("file:")) {
			protocol = u.substring(0, 4);
			String rest = u.substring(5).replace('\\', '/');
			int slashes = 0;
			while (slashes < rest.length() && rest.charAt(slashes) == '/')
				slashes++;
			rest = rest.substring(slashes);
			// A drive letter, or a relative path given with no slash, stays as it is.
			if (rest.matches("(?s)^[A-Za-z]:.*") || (slashes == 0 && rest.startsWith(".")))
				path = rest;
			else
				path = (slashes >= 4 ? "//" : "/") + rest;
			port = 0;
			return;
		}
		if (a <= 0) {
			// No protocol: a plain local path, relative ones included.
			protocol = "file";
			path = u;
			port = 0;
			return;
		}
		protocol = u.substring(0, a);
		String rest = u.substring(a + 3);
		int slash = rest.indexOf("/");
		int at = (slash < 0 ? rest : rest.substring(0, slash)).lastIndexOf("@");
		Matcher m = DES_USER_INFO.matcher(rest);
		if (at < 0 && m.find())
			at = m.end() - 1;
		if (at >= 0) {
			user_info = rest.substring(0, at);
			int colon = user_info.indexOf(":");
			username = vrlDecode(colon < 0 ? user_info : user_info.substring(0, colon));
			if (colon >= 0) {
				password = vrlDecode(user_info.substring(colon + 1));
				pass_start = a + 3 + colon + 1;
				pass_end = a + 3 + at;
			}
			rest = rest.substring(at + 1);
		}
		slash = rest.indexOf("/");
		String host_port = slash < 0 ? rest : rest.substring(0, slash);
		String p = slash < 0 ? "/" : rest.substring(slash);
		int q = host_port.indexOf("?");
		if (q >= 0) {
			p = "/" + host_port.substring(q);
			host_port = host_port.substring(0, q);
		}
		q = p.indexOf("?");
		if (q >= 0) {
			String[] pairs = p.substring(q + 1).split("&");
			for (int x = 0; x < pairs.length; x++) {
				int eq = pairs[x].indexOf("=");
				if (eq > 0)
					config.put(Common.url_decode(pairs[x].substring(0, eq)), Common.url_decode(pairs[x].substring(eq + 1)));
			}
			p = p.substring(0, q);
		}
		path = p;
		int colon = host_port.lastIndexOf(":");
		if (host_port.startsWith("[")) {
			int close = host_port.indexOf("]");
			host = host_port.substring(1, close < 0 ? host_port.length() : close);
			colon = close < 0 ? -1 : host_port.indexOf(":", close);
		} else
			host = colon < 0 ? host_port : host_port.substring(0, colon);
		port = defaultPort(protocol);
		if (colon >= 0 && colon < host_port.length() - 1) {
			try {
				port = Integer.parseInt(host_port.substring(colon + 1));
			} catch (NumberFormatException e) {
			}
		}
	}

	static int defaultPort(String protocol) {
		String p = protocol.toLowerCase();
		if (p.equals("ftp") || p.equals("ftpes"))
			return 21;
		if (p.equals("ftps"))
			return 990;
		if (p.equals("sftp") || p.equals("ssh") || p.equals("scp"))
			return 22;
		if (p.equals("http") || p.equals("webdav"))
			return 80;
		if (p.equals("https") || p.equals("webdavs") || p.equals("s3") || p.equals("as2") || p.equals("as4"))
			return 443;
		if (p.startsWith("smb") || p.equals("cifs"))
			return 445;
		if (p.equals("nfs"))
			return 2049;
		return -1;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The password; one written DES:&lt;encrypted&gt; (or DES~, DES_, DES{colon}) is decrypted first.
	 */
	public String getPassword() {
		Matcher m = Pattern.compile("^DES(?::|~|_|%3A|%3a|\\{colon\\})").matcher(password);
		if (m.find()) {
			try {
				return Common.encryptDecrypt(password.substring(m.end()), false);
			} catch (Exception e) {
				return password;
			}
		}
		return password;
	}

	/** The user and password as written in the url, or null when it has none. */
	public String getUserInfo() {
		return user_info;
	}

	/** The last name of the path, without a trailing slash; "" for the root. */
	public String getName() {
		String p = path;
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf("/") + 1);
	}

	public Properties getConfig() {
		return config;
	}

	public String getOriginalUrl() {
		return original_url;
	}

	public String getCanonicalPath() throws IOException {
		return new File(path).getCanonicalPath();
	}

	public String toString() {
		return url;
	}

	/** The url with its password masked, for logs and screens. */
	public String safe() {
		if (pass_start < 0 || password.equals(""))
			return url;
		return url.substring(0, pass_start) + "********" + url.substring(pass_end);
	}

	/** A copy of the item with its urls made safe and its passwords masked. */
	public static Properties safe(Properties item) {
		Properties p = new Properties();
		for (Enumeration e = item.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			Object v = item.get(k);
			if (v instanceof String && k.toString().toLowerCase().indexOf("pass") >= 0 && !v.equals(""))
				v = "********";
			else if (v instanceof String && ((String) v).indexOf("://") > 0)
				v = new VRL((String) v, false).safe();
			p.put(k, v);
		}
		return p;
	}

	/** A VRL read only for what a log line shows: no connection profile is loaded. */
	public static VRL forLogMasking(String url) {
		return new VRL(url, false);
	}

	static final String ENCODED = "%:@/\\?#&=+ {}";

	/** Escapes the characters that would end a user name or password in a url. */
	public static String vrlEncode(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (ENCODED.indexOf(c) >= 0)
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Undoes vrlEncode. A '%' that is not followed by two hex digits stays as it is. */
	public static String vrlDecode(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '%' && x + 2 < s.length() && Character.digit(s.charAt(x + 1), 16) >= 0 && Character.digit(s.charAt(x + 2), 16) >= 0) {
				char d = (char) Integer.parseInt(s.substring(x + 1, x + 3), 16);
				if (ENCODED.indexOf(d) >= 0) {
					sb.append(d);
					x += 2;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * After variables were put into a url, a password may hold a raw '@' or a lone '%'. Those are
	 * escaped again, so the url still reads as the user, password and host it names. A line that
	 * is not a url is returned as it is.
	 */
	public static String vrlEncodeRepair(String line) {
		if (line == null || !line.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*://.*"))
			return line;
		int a = line.indexOf("://") + 3;
		int slash = line.indexOf("/", a);
		int at = (slash < 0 ? line : line.substring(0, slash)).lastIndexOf("@");
		if (at < a)
			return line;
		String ui = line.substring(a, at);
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < ui.length(); x++) {
			char c = ui.charAt(x);
			if (c == '@')
				sb.append("%40");
			else if (c == '%' && !(x + 2 < ui.length() && Character.digit(ui.charAt(x + 1), 16) >= 0 && Character.digit(ui.charAt(x + 2), 16) >= 0))
				sb.append("%25");
			else
				sb.append(c);
		}
		return line.substring(0, a) + sb + line.substring(at);
	}

	/** A file: url written the two-slash way, file://path, with backslashes made slashes. */
	public static String fileFix(String url) {
		return twoSlashes(url.replace('\\', '/'));
	}

	/**
	 * A file: url written file://path. Four slashes or more stay file://// (a UNC path), and a
	 * drive letter form file:C:/ gains the two slashes. Anything else is returned as it is.
	 */
	public static String twoSlashes(String s) {
		if (s == null || s.length() < 5 || !s.substring(0, 5).equalsIgnoreCase("file:"))
			return s;
		String rest = s.substring(5);
		int slashes = 0;
		while (slashes < rest.length() && rest.charAt(slashes) == '/')
			slashes++;
		if (slashes == 0)
			return rest.length() >= 2 && rest.charAt(1) == ':' && Character.isLetter(rest.charAt(0)) ? s.substring(0, 5) + "//" + rest : s;
		return s.substring(0, 5) + (slashes >= 4 ? "////" : "//") + rest.substring(slashes);
	}

	public static Properties loadConnectionProfile(String name, boolean user) {
		return loadConnectionProfile(name, user, null);
	}

	/**
	 * A connection profile as the server keeps it: users/ConnectionProfiles/name/VFS/server holds
	 * its item and user.XML its user settings. With user false the item comes back, its url
	 * decrypted and the rest added to it; with user true the user settings. A profile that is not
	 * there gives empty Properties.
	 */
	public static Properties loadConnectionProfile(String name, boolean user, String rest) {
		String dir = System.getProperty("crushmft.users", "./users/") + "ConnectionProfiles/" + Common.dots(name) + "/";
		try {
			if (user) {
				Object o = Common.readXMLObject(dir + "user.XML");
				return o instanceof Properties ? (Properties) o : new Properties();
			}
			Object o = Common.readXMLObject(dir + "VFS/server");
			if (!(o instanceof Vector) || ((Vector) o).size() == 0 || !(((Vector) o).elementAt(0) instanceof Properties))
				return new Properties();
			Properties item = (Properties) ((Properties) ((Vector) o).elementAt(0)).clone();
			String u = item.getProperty("url", "");
			if (item.getProperty("encrypted", "").equals("true") && u.indexOf("://") < 0 && u.indexOf(":/") < 0)
				u = Common.encryptDecrypt(u, false);
			item.remove("encrypted");
			if (rest != null && !rest.equals(""))
				u = (u.endsWith("/") && rest.startsWith("/")) ? u + rest.substring(1) : u + rest;
			item.put("url", u);
			return item;
		} catch (Exception e) {
			Common.log("SERVER", 1, "Connection profile " + name + " could not be read: " + e);
			return new Properties();
		}
	}
}
