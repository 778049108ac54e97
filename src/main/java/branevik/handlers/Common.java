package branevik.handlers;

import branevik.fips.FipsPrepare;
import branevik.tls.TlsKeyManager;
import branevik.tls.TlsLastGood;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.TrustManagerCustom;
import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONValue;
import com.branevik.xml.XmlStreamHandler;

import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Driver;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server's helpers: the client's (strings, paths, XML, secrets, connections) and the ones
 * only the server uses. ServerStatus holds an instance as common_code for the stored passwords
 * and the keystores.
 */
public class Common extends com.branevik.client.Common {

	/** The settings of a fresh install. */
	public void set_defaults(Properties d) {
		String[][] values = { { "log_location", "./logs/server.log" }, { "user_log_location", "./logs/session_logs/" }, { "log_date_format", "MM/dd/yyyy hh:mm:ss aa" }, { "log_debug_level", "0" }, { "write_to_log", "true" }, { "write_session_logs", "true" }, { "logging_provider", "" }, { "filter_log_text", "" }, { "log_allow_str", "(SERVER)(ERROR)(START)(STOP)(QUIT_SERVER)(RUN_SERVER)(KICK)(BAN)(DENIAL)(ACCEPT)(DISCONNECT)(QUIT)(LOGIN)(ALERT)(GENERAL)(HTTP_SERVER)(SSH_SERVER)(SMB_SERVER)(NFS_SERVER)(DMZ)(UPDATE)(REPORT)(STATISTICS)(OIDC_SERVER)(SEARCH)(JOB_SCHEDULER)(KERBEROS)(HTTP3)(AS2_SERVER)(AS2V2)(AS4)(PREVIEW)(STOR)(RETR)(DELE)(RNTO)(MKD)(RMD)" }, { "jobs_location", "./" }, { "password_encryption", "PBKDF2SHA256:100000" }, { "hban_timeout", "30" }, { "hammer_attempts", "15" }, { "max_idle_time", "10" }, { "max_url_length", "4096" }, { "http_session_timeout", "60" }, { "max_ftp_auth_secs", "60" }, { "active_jobs_shutdown_wait_secs", "300" }, { "tls_version", DEFAULT_TLS_VERSION }, { "tls_version_client", DEFAULT_TLS_VERSION }, { "char_encoding", "UTF8" }, { "csrf", "true" }, { "keystore_auto_reload", "true" }, { "banned_ip_message", "Your IP is banned, no further connections allowed. " }, { "smtp_server", "" }, { "smtp_user", "" }, { "smtp_pass", "" }, { "smtp_from", "" }, { "smtp_ssl", "false" }, { "smtp_html", "true" }, { "ws_download_ack_timeout", "20000" }, { "ws_old_timeout_secs", "60" }, { "activity_backend", "file" }, { "ssh_header", com.branevik.client.Common.productName() } };
		for (int x = 0; x < values.length; x++)
			d.put(values[x][0], values[x][1]);
		Vector servers = new Vector();
		String[][] ports = { { "HTTP", "8080" }, { "HTTP", "9090" }, { "HTTPS", "443" }, { "SFTP", "2222" } };
		for (int x = 0; x < ports.length; x++) {
			Properties item = new Properties();
			item.put("serverType", ports[x][0]);
			item.put("ip", "lookup");
			item.put("port", ports[x][1]);
			item.put("server_item_name", "");
			item.put("linkedServer", "MainUsers");
			item.put("enabled", "true");
			servers.addElement(item);
		}
		d.put("server_list", servers);
		d.put("server_groups", new Vector(Arrays.asList(new String[] { "MainUsers" })));
		Vector ips = new Vector();
		String[][] all = { { "0.0.0.0", "255.255.255.255" }, { "::", "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff" } };
		for (int x = 0; x < all.length; x++) {
			Properties p = new Properties();
			p.put("type", "A");
			p.put("start_ip", all[x][0]);
			p.put("stop_ip", all[x][1]);
			ips.addElement(p);
		}
		d.put("ip_restrictions", ips);
		d.put("alerts", new Vector());
		d.put("logging_targets", new Vector());
		d.put("tunnels", new Vector());
		d.put("miniURLs", new Vector());
		d.put("dmz_pong_timeout", "30");
	}

	/**
	 * A password for storing: DES (sealed with the server's key when one is loaded) keeps it
	 * readable, the other methods store it one way as METHOD:hash.
	 */
	public String encode_pass(String pass, String method) {
		return encode_pass(pass, method, "");
	}

	public String encode_pass(String pass, String method, String salt) {
		if (pass == null)
			pass = "";
		String m = method == null || method.trim().equals("") ? "DES" : method.trim();
		String u = m.toUpperCase(Locale.ROOT);
		try {
			if (u.equals("DES"))
				return encryptDecrypt(pass, true);
			if (u.startsWith("PBKDF2SHA256")) {
				byte[] s = salt == null || salt.equals("") ? null : salt.getBytes("UTF8");
				if (s == null) {
					s = new byte[16];
					rn.nextBytes(s);
				}
				return PBKDF2WithHmacSHA256.buildhash(pass, s, PBKDF2WithHmacSHA256.rounds(m));
			}
			if (u.equals("MD4")) {
				org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
				byte[] b = pass.getBytes("UTF-16LE");
				md4.update(b, 0, b.length);
				byte[] out = new byte[16];
				md4.doFinal(out, 0);
				return "MD4:" + Base64.getEncoder().encodeToString(out);
			}
			String alg = u.equals("SHA") ? "SHA-1" : u.startsWith("SHA3") && !u.startsWith("SHA384") ? "SHA3-" + (u.length() > 4 ? u.substring(4).replace("-", "") : "512") : u.startsWith("SHA") ? "SHA-" + u.substring(3).replace("-", "") : u;
			return u + ":" + Base64.getEncoder().encodeToString(MessageDigest.getInstance(alg).digest(((salt == null ? "" : salt) + pass).getBytes("UTF8")));
		} catch (Exception e) {
			Log.log("SERVER", 0, "A password could not be stored with " + m + ": " + e);
			return "";
		}
	}

	/**
	 * The readable form of a stored password or secret. A one-way form (METHOD:hash) and text that
	 * was never encrypted (not DES text that encrypts back into it, FipsPrepare.des) come back as they are.
	 */
	public String decode_pass(String stored) {
		if (stored == null || stored.equals(""))
			return "";
		if (!isSealedSecret(stored)) {
			// DES text is read by the check that it encrypts back into itself, once
			String plain = stored.matches("[A-Za-z][A-Za-z0-9-]{1,18}:[\\s\\S]*") ? null : FipsPrepare.des(stored);
			return plain == null ? stored : plain;
		}
		try {
			return encryptDecrypt(stored, false);
		} catch (Exception e) {
			return stored;
		}
	}

	public SSLContext getSSLContext(String keystore, String truststore, String keystorePass, String certPass, String secureType, boolean needClientAuth, boolean acceptAnyCert, boolean allowBuiltin) throws Exception {
		return getSSLContext(keystore, truststore, keystorePass, certPass, keystorePass, certPass, secureType, needClientAuth, acceptAnyCert, allowBuiltin);
	}

	/**
	 * The SSL context of a listener: its keystore (a file, a url, or "builtin"; a name with PKCS12,
	 * PFX or P12 in it is PKCS12, else JKS) and, when clients must show a certificate, the trust
	 * store beside it. A keystore that can not be loaded falls back to the builtin one when that is
	 * allowed. The passwords are stored ones (decode_pass).
	 */
	public SSLContext getSSLContext(String keystore, String truststore, String keystorePass, String certPass, String trustPass, String trustCertPass, String secureType, boolean needClientAuth, boolean acceptAnyCert, boolean allowBuiltin) throws Exception {
		KeyStore ks;
		String[] passes = { decode_pass(certPass), decode_pass(keystorePass) };
		try {
			ks = loadKeyStore(keystore, passes[1]);
		} catch (Exception e) {
			// the last version kept of it that opened stands in (TlsLastGood), before the builtin one
			String[] kept = TlsLastGood.standIn(keystore, keystorePass, certPass);
			if (kept != null) {
				passes = new String[] { decode_pass(kept[1]), decode_pass(kept[0]) };
				ks = loadKeyStore(keystore, passes[1]);
			} else {
				if (!allowBuiltin)
					throw e;
				if (!keystore.equalsIgnoreCase("builtin")) {
					Log.log("SERVER", 0, "The keystore " + keystore + " could not be loaded, the builtin certificate is used: " + e);
					TlsLastGood.builtin(keystore, "" + e.getMessage());
				}
				passes = new String[] { Fips.on() ? FipsPrepare.builtinPassword() : "branevik" };
				ks = loadKeyStore("builtin", passes[0]);
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key's own password first, then the store's, for keys that share it.
		for (int x = 0; x < passes.length; x++) {
			try {
				kmf.init(ks, passes[x].toCharArray());
				break;
			} catch (Exception e) {
				if (x == passes.length - 1)
					throw e;
			}
		}
		TrustManager[] trust = null;
		if (acceptAnyCert)
			trust = new TrustManager[] { new TrustManagerCustom() };
		else if (needClientAuth && truststore != null && !truststore.equals("") && !truststore.equalsIgnoreCase("builtin_trust")) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadKeyStore(truststore, decode_pass(trustPass)));
			trust = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance(secureType == null || secureType.equals("") ? "TLS" : secureType);
		KeyManager[] kms = kmf.getKeyManagers();
		if (kms.length > 0 && kms[0] instanceof X509KeyManager)
			kms[0] = TlsKeyManager.wrap((X509KeyManager) kms[0]);
		ctx.init(kms, trust, rn);
		return ctx;
	}

	public static KeyStore loadKeyStore(String path, String pass) throws Exception {
		// In FIPS mode this server's own certificate (-FIPS_PREPARE) stands in for the built-in one; without it the port does not start.
		if (Fips.on() && path.equalsIgnoreCase("builtin"))
			path = FipsPrepare.builtinStore();
		String u = path.toUpperCase();
		KeyStore ks = u.endsWith(".BCFKS") ? Fips.keyStore("BCFKS") : KeyStore.getInstance(u.indexOf("PKCS12") >= 0 || u.indexOf("PFX") >= 0 || u.indexOf("P12") >= 0 ? "pkcs12" : "JKS");
		InputStream in;
		Object cached = System2.get("branevik.keystores." + u.replace('\\', '/'));
		// the bytes in use where the file's later change was refused
		byte[] kept = branevik.server.daemon.TlsKeystoreWatch.keptBytes(path);
		if (path.equalsIgnoreCase("builtin"))
			in = Common.class.getResourceAsStream("/assets/builtin");
		else if (cached instanceof Properties)
			in = new ByteArrayInputStream((byte[]) ((Properties) cached).get("bytes"));
		else if (kept != null)
			in = new ByteArrayInputStream(kept);
		else if (u.startsWith("FILE:") || path.indexOf("://") < 0)
			in = new FileInputStream(new File_S(u.startsWith("FILE:") ? new VRL(path).getPath() : path));
		else {
			VRL vrl = new VRL(path);
			GenericClient c = getClient(getBaseUrl(vrl.toString()), "SSL Key store load", new Vector());
			try {
				c.login(vrl.getUsername(), vrl.getPassword(), null);
				try (InputStream dl = c.download(vrl.getPath(), 0L, -1L, true)) {
					in = new ByteArrayInputStream(dl.readAllBytes());
				}
			} finally {
				c.logout();
			}
		}
		try {
			ks.load(in, pass.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/** Whether an account expiry date (any form ExpireDate reads) has passed. */
	public boolean check_date_expired_roll(String expire) {
		Date d = ExpireDate.read(expire);
		return d != null && d.getTime() < System.currentTimeMillis();
	}

	/**
	 * Writes an administrator of the group (the full admin site, the password stored the way the
	 * server stores them, PBKDF2 when that is unset or DES). A new one gets an empty VFS.
	 */
	public void writeAdminUser(String username, String password, String group, boolean replicate) throws Exception {
		String method = ServerStatus.SG("password_encryption");
		Properties user = new Properties();
		user.put("username", username);
		user.put("password", encode_pass(password, method.trim().equals("") || method.equals("DES") ? "PBKDF2SHA256:100000" : method, ""));
		if (user.getProperty("password").equals(""))
			throw new Exception("The server cannot store a password as " + method + ".");
		user.put("site", "(CONNECT)");
		user.put("max_logins", "0");
		boolean fresh = UserTools.ut.getVirtualVFS(group, username) == null;
		UserTools.writeUser(group, username, user, replicate, true);
		if (fresh)
			UserTools.writeVFS(group, username, new Properties(), replicate);
	}

	/** Starts the upload of path into the session's VFS; what is written to the socket answered is stored. */
	public static java.net.Socket getSTORSocket(SessionCrush s, branevik.server.STOR_handler stor, String quote, boolean random_access, String path, boolean local, long start_loc, Properties metaInfo, boolean wait) throws Exception {
		return stor.start(s, path, start_loc);
	}

	/** Starts the download of the session's current_dir; its bytes come from the socket answered. */
	public static java.net.Socket getRETRSocket(SessionCrush s, branevik.server.RETR_handler retr, long start_loc, String quote, boolean zip, boolean local) throws Exception {
		return retr.start(s, s.uiSG("current_dir"), start_loc);
	}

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
		if (branevik.iplists.IpLists.isRef(start))
			return branevik.iplists.IpLists.contains(start, ip);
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

	/** The folder of the server log and its rolled copies. */
	public static String logsFolder() {
		return logsFolderOf(ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null));
	}

	/** The saved e-mail template of that name (email_templates), or null. */
	public static Properties get_email_template(String name) {
		Vector v = ServerStatus.VG("email_templates");
		for (int x = 0; v != null && x < v.size(); x++) {
			if (v.elementAt(x) instanceof Properties && ((Properties) v.elementAt(x)).getProperty("name", "").equals(name))
				return (Properties) v.elementAt(x);
		}
		return null;
	}

	/** The key items on the same server share: the item's url without its user and path. */
	public static String getBaseURLCommonKey(Properties item) {
		return getBaseUrl(item.getProperty("url", ""), false);
	}

	/**
	 * Whether name passes the filters: one pattern a line (* and ?, or REGEX:), which applies to
	 * every kind or, written KIND:pattern, to one kind (F files, D folders, U uploads). A name a
	 * pattern matches is refused.
	 */
	public static boolean filter_check(String kind, String name, String filters) {
		String[] lines = filters == null ? new String[0] : filters.split("[\\r\\n]+");
		for (int x = 0; x < lines.length; x++) {
			String f = lines[x].trim();
			if (f.length() > 2 && f.charAt(1) == ':' && !f.startsWith("REGEX:")) {
				if (!f.substring(0, 1).equalsIgnoreCase(kind))
					continue;
				f = f.substring(2);
			}
			if (!f.equals("") && do_search(f, name, false, 0))
				return false;
		}
		return true;
	}

	public static void updateObjectLog(Object src, Object dest, StringBuffer log_summary, Vector log_lines) {
		updateObjectLog(src, dest, "", true, log_summary, log_lines);
	}

	public static void updateObjectLog(Object src, Object dest, StringBuffer log_summary, boolean trim, Vector log_lines) {
		updateObjectLog(src, dest, "", trim, log_summary, log_lines);
	}

	public static void updateObjectLog(Object src, Object dest, String path, Vector log, boolean trim, StringBuffer log_summary, Vector log_lines) {
		updateObjectLog(src, dest, path, trim, log_summary, log_lines);
	}

	/**
	 * Merges src into dest in place, key by key and item by item, and logs each change. With trim a
	 * list is cut to the length of the new one. A value of another shape than the one it replaces
	 * inside a list or map is put as it is; two tops of other shapes throw.
	 */
	public static void updateObjectLog(Object src, Object dest, String path, boolean trim, StringBuffer log_summary, Vector log_lines) {
		if (path == null)
			path = "";
		if (src instanceof Properties && dest instanceof Properties) {
			Properties s = (Properties) src, d = (Properties) dest;
			Object[] keys = s.keySet().toArray();
			for (int x = 0; x < keys.length; x++) {
				Object sv = s.get(keys[x]), dv = d.get(keys[x]);
				if (sameShape(sv, dv))
					updateObjectLog(sv, dv, path + "/" + keys[x], trim, log_summary, log_lines);
				else if (dv == null || !dv.equals(sv)) {
					d.put(keys[x], sv);
					updateObjectLogOnly(sv, path + "/" + keys[x] + "=", log_summary, log_lines);
				}
			}
		} else if (src instanceof Vector && dest instanceof Vector) {
			Vector s = (Vector) src, d = (Vector) dest;
			for (int x = 0; x < s.size(); x++) {
				Object sv = s.elementAt(x), dv = x < d.size() ? d.elementAt(x) : null;
				if (sameShape(sv, dv))
					updateObjectLog(sv, dv, path + "/" + x, trim, log_summary, log_lines);
				else if (dv == null || !dv.equals(sv)) {
					if (x < d.size())
						d.setElementAt(sv, x);
					else
						d.addElement(sv);
					updateObjectLogOnly(sv, path + "/" + x + "=", log_summary, log_lines);
				}
			}
			while (trim && d.size() > s.size()) {
				updateObjectLogOnly(d.elementAt(d.size() - 1), path + ":remove " + (d.size() - 1) + "=", log_summary, log_lines);
				d.removeElementAt(d.size() - 1);
			}
		} else
			throw new IllegalArgumentException("A " + (src == null ? "null" : src.getClass().getSimpleName()) + " can not be merged into a " + (dest == null ? "null" : dest.getClass().getSimpleName()) + " at " + path + ".");
	}

	static boolean secret(String key) {
		return key.toLowerCase().indexOf("pass") >= 0 || key.toLowerCase().indexOf("secret") >= 0;
	}

	/** A copy with the values of secret keys masked, at any depth. */
	static Object masked(Object o) {
		if (o instanceof Properties) {
			Properties p = new Properties();
			Object[] keys = ((Properties) o).keySet().toArray();
			for (int x = 0; x < keys.length; x++)
				p.put(keys[x], secret(keys[x].toString()) ? "********" : masked(((Properties) o).get(keys[x])));
			return p;
		}
		if (o instanceof Vector) {
			Vector v = new Vector();
			for (int x = 0; x < ((Vector) o).size(); x++)
				v.addElement(masked(((Vector) o).elementAt(x)));
			return v;
		}
		return o;
	}

	static boolean sameShape(Object a, Object b) {
		return (a instanceof Properties && b instanceof Properties) || (a instanceof Vector && b instanceof Vector);
	}

	/**
	 * Logs a settings change: path and the new value (secrets masked) as a SETTINGS line, into the
	 * summary and the lines when given, and as an update_object alert.
	 */
	public static void updateObjectLogOnly(Object o, String path, StringBuffer log_summary, Vector log_lines) {
		String value = secret(path) ? "********" : o instanceof String ? (String) o : JSONValue.toJSONString(masked(o));
		String line = path + value;
		if (log_summary != null)
			log_summary.append(line).append("\r\n");
		if (log_lines != null)
			log_lines.addElement(line);
		Log.log("SERVER", 0, "SETTINGS:" + line);
		if (ServerStatus.thisObj != null) {
			Properties info = new Properties();
			info.put("alert_msg", line);
			ServerStatus.thisObj.runAlerts("update_object", info, null, null);
		}
	}

	/** The plugins started so far, by name and sub item. */
	static final Properties plugins_running = new Properties();

	/**
	 * The plugin of that name and sub item ("" the first one) that the plugins setting lists and
	 * does not disable: its Start class, from plugins/<name>.jar or the server's own classes, given
	 * its settings once. Null when it is not listed or can not be loaded.
	 */
	public static Object getPlugin(String name, Properties settings, String subItem) {
		Vector plugins = ServerStatus.VG("plugins");
		for (int x = 0; plugins != null && x < plugins.size(); x++) {
			Vector v = plugins.elementAt(x) instanceof Vector ? (Vector) plugins.elementAt(x) : new Vector(java.util.Collections.singletonList(plugins.elementAt(x)));
			for (int xx = 0; xx < v.size(); xx++) {
				if (!(v.elementAt(xx) instanceof Properties))
					continue;
				Properties p = (Properties) v.elementAt(xx);
				if (!p.getProperty("pluginName", "").equals(name) || p.getProperty("enabled", "true").equals("false"))
					continue;
				if (subItem != null && !subItem.equals("") && !p.getProperty("subItem", "").equals(subItem))
					continue;
				synchronized (plugins_running) {
					String key = name + "/" + p.getProperty("subItem", "");
					if (plugins_running.get(key) != null)
						return plugins_running.get(key);
					try {
						File jar = new File(System.getProperty("crushmft.plugins", "./") + "plugins/" + name + ".jar");
						ClassLoader loader = jar.exists() ? new java.net.URLClassLoader(new java.net.URL[] { jar.toURI().toURL() }, ServerStatus.classLoader) : ServerStatus.classLoader;
						Object plugin = Class.forName(name + ".Start", true, loader).getDeclaredConstructor().newInstance();
						plugin.getClass().getMethod("setSettings", Properties.class).invoke(plugin, settings == null ? p : settings);
						plugins_running.put(key, plugin);
						return plugin;
					} catch (Throwable e) {
						Log.log("SERVER", 1, "The plugin " + name + " could not be started: " + e);
						return null;
					}
				}
			}
		}
		return null;
	}
}
