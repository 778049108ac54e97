package branevik.handlers;

import com.branevik.client.File_B;
import com.branevik.utils.json.JSONValue;
import com.branevik.xml.XmlStreamHandler;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Driver;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The server's helpers: the client's (strings, paths, XML, secrets, connections) and the ones
 * only the server uses. ServerStatus holds an instance as common_code for the stored passwords
 * and the keystores.
 */
public class Common extends com.branevik.client.Common {

	public static SecureRandom rn = new SecureRandom();

	public static String makeBoundary() {
		return makeBoundary(20);
	}

	public static boolean machine_is_linux() {
		return System.getProperty("os.name", "").toLowerCase().indexOf("linux") >= 0;
	}

	public static boolean machine_is_solaris() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.indexOf("sunos") >= 0 || os.indexOf("solaris") >= 0;
	}

	/** The folder the log file and its rolled copies are in, with its trailing slash. */
	public static String logsFolderOf(String log) {
		File f = new File(log).getAbsoluteFile().getParentFile();
		return (f == null ? "./" : f.getPath()) + "/";
	}

	/** The name of the Windows service and its files. */
	public static String serviceBase() {
		return productName();
	}

	/** The launchd label of the macOS daemon. */
	public static String daemonLabel() {
		return "com." + productName().toLowerCase() + ".server";
	}

	/** Whether this copy may write its own folder (the prefs and the jar's folder). */
	public static boolean haveWriteAccess() {
		return new File(System.getProperty("crushmft.home", "./")).getAbsoluteFile().canWrite();
	}

	/** Decodes every value of a posted request in place. */
	public static Properties urlDecodePost(Properties request) {
		Enumeration keys = request.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (request.get(key) instanceof String)
				request.put(key, url_decode(request.getProperty(key.toString()).replace('+', ' ')));
		}
		return request;
	}

	public static StringBuffer addElementsJSON(StringBuffer sb, Object o) {
		return sb.append(JSONValue.toJSONString(o));
	}

	public static String getXMLString(Object o, String root, String xslt) throws Exception {
		return XmlStreamHandler.getXMLString(o, root, xslt, true);
	}

	/** Reads an XML file of the user's side (users, shares): null when it is missing or broken. */
	public static Object readXMLObject_U(String path) {
		return new File(path).exists() ? readXMLObject(path) : null;
	}

	/** The position of the protocol in the comma list allowed, or -1 when it is not in it. */
	public static int check_protocol(String protocol, String allowed) {
		String[] list = allowed.split(",");
		for (int x = 0; x < list.length; x++) {
			if (list[x].trim().equalsIgnoreCase(protocol.trim()))
				return x;
		}
		return -1;
	}

	/**
	 * Walks the IP records (start_ip, stop_ip, type A to allow or D to deny, timeout) in order: the
	 * first whose range holds the address decides. Answers "" when the address is allowed, else
	 * the reason. An address no record holds is refused only by a list that allows some.
	 */
	public static String check_ip(Vector records, String ip) {
		if (records == null)
			return "";
		boolean allows = false;
		for (int x = 0; x < records.size(); x++) {
			if (!(records.elementAt(x) instanceof Properties))
				continue;
			Properties p = (Properties) records.elementAt(x);
			long timeout = 0;
			try {
				timeout = Long.parseLong(p.getProperty("timeout", "0"));
			} catch (NumberFormatException e) {
			}
			if (timeout > 0 && timeout < System.currentTimeMillis())
				continue;
			boolean allow = p.getProperty("type", "A").equalsIgnoreCase("A");
			allows |= allow;
			if (ipInRange(ip, p.getProperty("start_ip", ""), p.getProperty("stop_ip", p.getProperty("start_ip", "")))) {
				if (allow)
					return "";
				return p.getProperty("reason", "").equals("") ? "denied by " + p.getProperty("start_ip", "") + "-" + p.getProperty("stop_ip", "") : p.getProperty("reason");
			}
		}
		return allows ? "not in the allowed addresses" : "";
	}

	static boolean ipInRange(String ip, String start, String stop) {
		if (ip.equals(start) || start.equals("*"))
			return true;
		try {
			BigInteger a = ipNumber(ip), s = ipNumber(start), e = ipNumber(stop);
			return a.compareTo(s) >= 0 && a.compareTo(e) <= 0;
		} catch (Exception ex) {
			return false;
		}
	}

	static BigInteger ipNumber(String ip) throws Exception {
		// only literal addresses: a name is never looked up
		if (!ip.matches("[0-9a-fA-F:.%]+"))
			throw new Exception("not an address " + ip);
		byte[] b = InetAddress.getByName(ip).getAddress();
		if (b.length == 4)
			b = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, b[0], b[1], b[2], b[3] };
		return new BigInteger(1, b);
	}

	/** A JDBC driver of the class, made without the DriverManager. */
	public static Driver newDriver(Class c) throws Exception {
		return (Driver) c.getDeclaredConstructor().newInstance();
	}

	/** A user name that can not be a file name of its own in the users folder. */
	public static boolean isUnsafeUsername(String name) {
		if (name == null || name.trim().equals("") || !name.equals(name.trim()) || name.startsWith("."))
			return true;
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0)
				return true;
		}
		return false;
	}

	/** The key a user name is kept under: user names differ by more than case. */
	public static String userKey(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	public static boolean usernameMatches(String name, String other) {
		return name != null && other != null && userKey(name).equals(userKey(other));
	}

	/** The name in Unicode's composed form (NFC). */
	public static String normalize2(String name) {
		return name == null ? null : Normalizer.normalize(name, Normalizer.Form.NFC);
	}

	/** Whether the day of date is among the days, digits 1 (Sunday) to 7 (Saturday). */
	public static boolean check_day_of_week(String days, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return days.indexOf("" + c.get(Calendar.DAY_OF_WEEK)) >= 0;
	}

	/** Hex SHA-256 of the stream. */
	public static String getSHA2(InputStream in) throws Exception {
		return bytesToHex(digest("SHA-256", in)).toLowerCase();
	}

	public static String getSHA1Base64(InputStream in) throws Exception {
		return Base64.getEncoder().encodeToString(digest("SHA-1", in));
	}

	static byte[] digest(String alg, InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg);
		byte[] b = new byte[32768];
		int bytesRead;
		try {
			while ((bytesRead = in.read(b)) > 0)
				md.update(b, 0, bytesRead);
		} finally {
			in.close();
		}
		return md.digest();
	}

	public static File_B[] convert_files_to_files_both(File[] files) {
		File_B[] out = new File_B[files.length];
		for (int x = 0; x < files.length; x++)
			out[x] = new File_B(files[x]);
		return out;
	}

	/** Bytes free on the disk of path. */
	public static long get_free_disk_space(String path) {
		return new File(path).getUsableSpace();
	}

	/**
	 * Installs and starts the launchd daemon that runs this copy's start script, kept alive when it
	 * stops on its own. Asks for the administrator password. Answers "" when done, else the reason.
	 */
	public static String install_osx_service() {
		String label = daemonLabel();
		String exec = new File(System.getProperty("crushmft.home", "./") + System.getProperty("crushmft.executable", "./" + System.getProperty("appname", "BraneVik") + ".command")).getAbsolutePath();
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>\n<key>Label</key><string>" + label + "</string>\n<key>ProgramArguments</key><array><string>" + exec.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string><string>-d</string></array>\n<key>WorkingDirectory</key><string>" + new File(exec).getParent() + "</string>\n<key>RunAtLoad</key><true/>\n<key>KeepAlive</key><dict><key>SuccessfulExit</key><false/></dict>\n</dict></plist>\n";
		try {
			File f = File.createTempFile("crushmft_daemon", ".plist");
			java.nio.file.Files.write(f.toPath(), plist.getBytes("UTF8"));
			String dest = "/Library/LaunchDaemons/" + label + ".plist";
			String r = macRoot("cp '" + f.getCanonicalPath() + "' " + dest + " && chown root:wheel " + dest + " && chmod 644 " + dest + " && launchctl bootstrap system " + dest);
			f.delete();
			return r;
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static void remove_osx_service() {
		String dest = "/Library/LaunchDaemons/" + daemonLabel() + ".plist";
		macRoot("launchctl bootout system/" + daemonLabel() + "; rm -f " + dest);
	}

	static String macRoot(String script) {
		try {
			check_exec();
			String[] cmd = "root".equals(System.getProperty("user.name")) ? new String[] { "/bin/sh", "-c", script } : new String[] { "osascript", "-e", "do shell script \"" + script.replace("\\", "\\\\").replace("\"", "\\\"") + "\" with administrator privileges" };
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), "UTF8");
			return p.waitFor() == 0 ? "" : out.trim().equals("") ? "exit code " + p.exitValue() : out.trim();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** A copied file keeps no Finder information of its own to refresh: nothing is done. */
	public static void updateOSXInfo(String path) {
	}
}
