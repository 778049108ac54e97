package com.branevik.client;

import com.branevik.utils.fips.Fips;
import com.branevik.xml.XmlStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The shared static helpers of the client library and of everything built on it: strings and
 * paths, the log queue, stored secrets, connections, streams and files, XML (through
 * XmlStreamHandler), job variables, and the operating system.
 */
public class Common {
	// ---- global state ----

	/** True on a DMZ server: it keeps no users, jobs or secrets of its own. */
	public static boolean dmz_mode = false;
	/** Process-wide values shared with the server: global and persistent job variables, licence level... */
	public static Properties System2 = new Properties();
	public static ClassLoader common_classLoader = Common.class.getClassLoader();
	/** GeoIP answers by IP: Properties with country_code and the rest of the lookup. */
	public static Properties ip_lookup_cache = new Properties();
	/** OAuth refresh tokens by key. */
	public static Properties refresh_tokens = new Properties();
	/** Where a job engine asks its host for what it does not have (what, key). */
	public static BiFunction<String, String, Object> host_fetch = null;
	/** MIME types by upper case extension with its dot (".PDF"), from WebInterface/mime_types.txt. */
	public static Properties mimes = new Properties();
	static long mimes_time = -1;
	/** The password of DES secrets, the old way of storing them. */
	public static char[] encryption_password = "branevik".toCharArray();
	public static final String DEFAULT_TLS_VERSION = "TLSv1.2,TLSv1.3";

	static final SecureRandom rn = new SecureRandom();

	// ---- logging ----

	/**
	 * The log queue a log writer drains: Properties with tag, level and data. While it is null the
	 * lines wait in others, for drainLogOthers.
	 */
	public static Vector log = null;
	static final Vector others = new Vector();

	public static int debugLevel() {
		try {
			return Integer.parseInt(System.getProperty("crushmft.debug", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Logs the line when the debug level reaches level, and says whether it does. An empty line
	 * only asks.
	 */
	public static boolean log(String tag, int level, String s) {
		if (level > debugLevel())
			return false;
		if (s == null || s.equals(""))
			return true;
		Properties p = new Properties();
		p.put("tag", tag);
		p.put("level", "" + level);
		p.put("data", s);
		p.put("time", "" + System.currentTimeMillis());
		Vector v = log;
		if (v != null)
			v.addElement(p);
		else {
			synchronized (others) {
				// Nothing drains them in a process without a log writer: the oldest go.
				while (others.size() >= 10000)
					others.remove(0);
				others.addElement(p);
			}
		}
		return true;
	}

	public static boolean log(String tag, int level, Throwable e) {
		if (level > debugLevel())
			return false;
		StringBuffer sb = new StringBuffer(String.valueOf(e));
		StackTraceElement[] st = e.getStackTrace();
		for (int x = 0; x < st.length && x < 50; x++)
			sb.append("\r\n\t").append(st[x]);
		return log(tag, level, sb.toString());
	}

	/** Moves the lines logged while there was no log queue into others. */
	public static void drainLogOthers(ArrayList list) {
		synchronized (others) {
			list.addAll(others);
			others.clear();
		}
	}

	public static void sockLog(Socket sock, String what) {
		log("SERVER", 2, what + ": " + sock.getLocalSocketAddress() + " <-> " + sock.getRemoteSocketAddress());
	}

	/** A dump of every thread's stack, headed by the header line. */
	public static String dumpStack(String header) {
		StringBuffer sb = new StringBuffer();
		sb.append(header).append("\r\n").append(new Date()).append("\r\n\r\n");
		ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
		for (int x = 0; x < infos.length; x++) {
			ThreadInfo t = infos[x];
			sb.append("\"").append(t.getThreadName()).append("\" id=").append(t.getThreadId()).append(" ").append(t.getThreadState());
			if (t.getLockName() != null)
				sb.append(" on ").append(t.getLockName());
			if (t.getLockOwnerName() != null)
				sb.append(" owned by \"").append(t.getLockOwnerName()).append("\"");
			sb.append("\r\n");
			StackTraceElement[] st = t.getStackTrace();
			for (int xx = 0; xx < st.length; xx++)
				sb.append("\tat ").append(st[xx]).append("\r\n");
			sb.append("\r\n");
		}
		return sb.toString();
	}

	// ---- strings and paths ----

	public static String replace_str(String master, String search, String replace) {
		if (master == null || search == null || search.equals("") || master.indexOf(search) < 0)
			return master;
		if (replace == null)
			replace = "";
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int loc;
		while ((loc = master.indexOf(search, start)) >= 0) {
			sb.append(master, start, loc).append(replace);
			start = loc + search.length();
		}
		sb.append(master.substring(start));
		return sb.toString();
	}

	/** Decodes %xx escapes as UTF-8. A '+' stays a '+', and a broken escape stays as it is. */
	public static String url_decode(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			if (b[x] == '%' && x + 2 < b.length && Character.digit(b[x + 1], 16) >= 0 && Character.digit(b[x + 2], 16) >= 0) {
				baos.write(Character.digit(b[x + 1], 16) * 16 + Character.digit(b[x + 2], 16));
				x += 2;
			} else
				baos.write(b[x]);
		}
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Encodes for a url, a space as %20, so url_decode gives the text back. */
	public static String url_encode(String s) {
		if (s == null)
			return "";
		try {
			return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	/** Everything up to the last name: "/a/b/c.txt" gives "/a/b/", "/a/b/" gives "/a/". */
	public static String all_but_last(String s) {
		if (s == null)
			return s;
		String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return t.substring(0, t.lastIndexOf("/") + 1);
	}

	/** The last name: "/a/b/c.txt" gives "c.txt", "/a/b/" gives "b/". */
	public static String last(String s) {
		if (s == null)
			return s;
		return s.substring(all_but_last(s).length());
	}

	/** Takes out "../" and "./" steps, so a path can not climb out of where it is put. */
	public static String dots(String s) {
		if (s == null)
			return s;
		String prev = null;
		while (!s.equals(prev)) {
			prev = s;
			s = replace_str(s, "../", "");
			s = replace_str(s, "..\\", "");
			s = replace_str(s, "/./", "/");
			s = replace_str(s, "\\.\\", "\\");
			if (s.endsWith("/..") || s.endsWith("\\.."))
				s = s.substring(0, s.length() - 2);
			if (s.startsWith("./"))
				s = s.substring(2);
			if (s.equals("..") || s.equals("."))
				s = "";
		}
		return s;
	}

	public static boolean do_search(String pattern, String text, boolean regex, int start) {
		return do_search(pattern, text, regex, start, false);
	}

	/**
	 * Whether text (from start on) matches the pattern: '*' is any run of characters and '?' any
	 * one, or a regular expression when regex is set or the pattern starts REGEX:.
	 */
	public static boolean do_search(String pattern, String text, boolean regex, int start, boolean case_sensitive) {
		if (pattern == null || text == null)
			return false;
		if (start > 0)
			text = start < text.length() ? text.substring(start) : "";
		if (pattern.startsWith("REGEX:")) {
			regex = true;
			pattern = pattern.substring("REGEX:".length());
		}
		if (regex)
			return java.util.regex.Pattern.compile(pattern, case_sensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
		if (!case_sensitive) {
			pattern = pattern.toLowerCase();
			text = text.toLowerCase();
		}
		// The usual wildcard walk: on a mismatch, '*' takes one more character.
		int p = 0, t = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star >= 0) {
				p = star + 1;
				t = ++mark;
			} else
				return false;
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}

	static final String BOUNDARY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** Random letters and digits, len of them. */
	public static String makeBoundary(int len) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < len; x++)
			sb.append(BOUNDARY_CHARS.charAt(rn.nextInt(BOUNDARY_CHARS.length())));
		return sb.toString();
	}

	/** The text without the characters that would let it act as markup. */
	public static String xss_strip(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if ("<>\"'`".indexOf(c) < 0)
				sb.append(c);
		}
		String r = sb.toString();
		r = r.replaceAll("(?i)%3c|%3e|%22|%27|%60", "");
		return r;
	}

	/** The user names trimmed and without markup characters. */
	public static String[] html_clean_usernames(String[] names) {
		String[] r = new String[names.length];
		for (int x = 0; x < names.length; x++)
			r[x] = xss_strip(names[x]).replace("&", "").trim();
		return r;
	}

	/** Letters, digits, '.', '_', '-' and spaces stay; anything else becomes '_'. */
	public static String safe_filename_characters(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == ' ' ? c : '_');
		}
		return sb.toString();
	}

	/** A value made into one name: no folder separators, and never "." or "..". */
	public static String singleNameComponent(String s) {
		if (s == null)
			return s;
		s = s.replace('/', '_').replace('\\', '_').replace('\0', '_');
		if (s.equals(".") || s.equals(".."))
			s = s.replace('.', '_');
		return s;
	}

	/** A path handed to a command line, without the characters a shell takes for its own. */
	public static String sanitizeDOSExec(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if ("&|<>^\"`;$%!\r\n".indexOf(c) < 0)
				sb.append(c);
		}
		return sb.toString();
	}

	static String format_bytes(long bytes, int decimals) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		double d = bytes;
		int u = 0;
		while (Math.abs(d) >= 1024 && u < units.length - 1) {
			d /= 1024;
			u++;
		}
		if (u == 0)
			return bytes + " B";
		return String.format(java.util.Locale.US, "%." + decimals + "f %s", d, units[u]);
	}

	/** 1536 gives "1.5 KB". */
	public static String format_bytes_short(long bytes) {
		return format_bytes(bytes, 1);
	}

	/** 1536 gives "1.50 KB". */
	public static String format_bytes_short2(long bytes) {
		return format_bytes(bytes, 2);
	}

	/** format_bytes_short2 of a number given as text; text that is no number comes back as it is. */
	public static String format_bytes2(String bytes) {
		try {
			return format_bytes_short2(Long.parseLong(bytes.trim()));
		} catch (Exception e) {
			return bytes;
		}
	}

	/** Seconds as "1 day, 2 hours, 3 minutes, 4 seconds", leaving out the leading zeros. */
	public static String format_time_pretty(long secs) {
		long[] n = { secs / 86400, (secs % 86400) / 3600, (secs % 3600) / 60, secs % 60 };
		String[] names = { "day", "hour", "minute", "second" };
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < n.length; x++) {
			if (n[x] == 0 && sb.length() == 0 && x < n.length - 1)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(n[x]).append(" ").append(names[x]).append(n[x] == 1 ? "" : "s");
		}
		return sb.toString();
	}

	/**
	 * The c2f (CSRF) value to send with a command in the session crushAuth: the one the server gave
	 * (config c2f), else the last four characters of crushAuth that older servers take.
	 */
	public static String c2f(String crushAuth, String base_url, Properties config) {
		if (config != null && !config.getProperty("c2f", "").equals(""))
			return config.getProperty("c2f");
		if (crushAuth == null || crushAuth.length() < 4)
			return "";
		return crushAuth.substring(crushAuth.length() - 4);
	}

	static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/** RFC 4648 Base32, without padding. */
	public static String encodeBase32(byte[] b) {
		StringBuffer sb = new StringBuffer();
		int buffer = 0, bits = 0;
		for (int x = 0; x < b.length; x++) {
			buffer = (buffer << 8) | (b[x] & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0)
			sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
		return sb.toString();
	}

	static byte[] decodeBase32(String s) {
		s = s.replace(" ", "").replace("=", "").toUpperCase();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (int x = 0; x < s.length(); x++) {
			int v = BASE32.indexOf(s.charAt(x));
			if (v < 0)
				throw new IllegalArgumentException("Not Base32: " + s.charAt(x));
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				baos.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return baos.toByteArray();
	}

	public static byte[] hexToBytes(String hex) {
		hex = hex.trim();
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Hex digits come in pairs.");
		byte[] b = new byte[hex.length() / 2];
		for (int x = 0; x < b.length; x++) {
			int hi = Character.digit(hex.charAt(x * 2), 16), lo = Character.digit(hex.charAt(x * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit in " + hex);
			b[x] = (byte) (hi * 16 + lo);
		}
		return b;
	}

	/** Upper case hex. */
	public static String bytesToHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02X", b[x] & 0xff));
		return sb.toString();
	}

	// ---- stored secrets ----

	static byte[] secret_key = null;
	static boolean secret_key_write = false;

	/**
	 * Loads the key stored secrets are sealed with. write says whether new secrets are sealed
	 * with it; without it the key only reads the ones already sealed.
	 */
	public static void setSecretKey(byte[] key, boolean write) {
		if (key != null && key.length != 32)
			throw new IllegalArgumentException("The key for stored secrets is 32 bytes.");
		secret_key = key == null ? null : key.clone();
		secret_key_write = key != null && write;
	}

	public static void setSecretKeyHex(String hex, boolean write) {
		setSecretKey(hexToBytes(hex), write);
	}

	public static boolean hasSecretKey() {
		return secret_key != null;
	}

	/** The key as 64 lower case hex digits, or "" when none is loaded. */
	public static String secretKeyHex() {
		return secret_key == null ? "" : bytesToHex(secret_key).toLowerCase();
	}

	static final String SEALED = "v2.";
	static final String SEALED_V3 = "v3.";

	/** A value sealed by sealSecret or sealSecretV3. */
	public static boolean isSealedSecret(String s) {
		return s != null && (s.startsWith(SEALED) || s.startsWith(SEALED_V3));
	}

	/** "v2." and the Base64 of a 12 byte nonce and the AES-256-GCM sealed UTF-8 text. */
	public static String sealSecret(String plain, byte[] key) throws Exception {
		return SEALED + seal(plain, key, null);
	}

	/**
	 * "v3." and the Base64 of a 12 byte nonce and the AES-256-GCM sealed UTF-8 text, under
	 * HMAC-SHA256(key, "BraneVik stored secret v3") and with "v3" as associated data.
	 */
	public static String sealSecretV3(String plain, byte[] key) throws Exception {
		return SEALED_V3 + seal(plain, v3Key(key), "v3".getBytes(StandardCharsets.US_ASCII));
	}

	/** Opens a value sealed by either sealSecret or sealSecretV3 with the same key. */
	public static String openSecret(String sealed, byte[] key) throws Exception {
		if (sealed.startsWith(SEALED))
			return open(sealed.substring(SEALED.length()), key, null);
		if (sealed.startsWith(SEALED_V3))
			return open(sealed.substring(SEALED_V3.length()), v3Key(key), "v3".getBytes(StandardCharsets.US_ASCII));
		throw new Exception("Not a sealed secret.");
	}

	static byte[] v3Key(byte[] key) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m.doFinal("BraneVik stored secret v3".getBytes(StandardCharsets.US_ASCII));
	}

	static String seal(String plain, byte[] key, byte[] aad) throws Exception {
		byte[] nonce = new byte[12];
		rn.nextBytes(nonce);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		if (aad != null)
			c.updateAAD(aad);
		byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[nonce.length + ct.length];
		System.arraycopy(nonce, 0, all, 0, nonce.length);
		System.arraycopy(ct, 0, all, nonce.length, ct.length);
		return Base64.getEncoder().encodeToString(all);
	}

	static String open(String b64, byte[] key, byte[] aad) throws Exception {
		byte[] all = Base64.getDecoder().decode(b64.trim());
		if (all.length < 28)
			throw new Exception("The sealed secret is cut short.");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
		if (aad != null)
			c.updateAAD(aad);
		return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
	}

	public static void set_encryption_password(String pass) {
		encryption_password = pass.toCharArray();
	}

	/**
	 * Encrypts a secret for storing, or decrypts a stored one. New secrets are sealed with this
	 * server's key when one is loaded for writing, else DES-encrypted with the encryption
	 * password (the old way). Decrypting reads either form. In FIPS mode new secrets are sealed
	 * v3 with the key, and DES is refused both ways.
	 */
	public static String encryptDecrypt(String s, boolean encrypt) throws Exception {
		if (s == null || s.equals(""))
			return "";
		if (encrypt) {
			// FIPS mode seals every new secret with this server's key, in the v3 form.
			if (Fips.on() && secret_key == null)
				Fips.refuse("secrets.builtin", "storing a secret");
			if (Fips.on())
				return sealSecretV3(s, secret_key);
			if (secret_key != null && secret_key_write)
				return sealSecret(s, secret_key);
			return encryptDecrypt(s, true, new String(encryption_password));
		}
		if (isSealedSecret(s)) {
			if (secret_key == null)
				throw new Exception("(a stored secret sealed with a key this process does not have)");
			return openSecret(s, secret_key);
		}
		return encryptDecrypt(s, false, new String(encryption_password));
	}

	/** DES (ECB, PKCS5 padding) under the first 8 bytes of key; the encrypted form is Base64. */
	public static String encryptDecrypt(String s, boolean encrypt, String key) throws Exception {
		if (s == null || s.equals(""))
			return "";
		Fips.refuse("secrets.des", encrypt ? "storing a secret with DES" : "reading a secret stored with DES");
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), Math.max(8, key.length())))));
		if (encrypt)
			return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		// Form decoding turns '+' into a space; it is put back.
		return new String(c.doFinal(Base64.getDecoder().decode(s.trim().replace(' ', '+'))), StandardCharsets.UTF_8);
	}

	/** The answer with every copy of the secret masked, at most max characters of it. */
	public static String maskedRefusal(String answer, String secret, int max) {
		if (answer == null)
			return "";
		if (secret != null && !secret.equals(""))
			answer = replace_str(answer, secret, "********");
		answer = answer.trim();
		return answer.length() > max ? answer.substring(0, max) + "..." : answer;
	}

	/**
	 * Checks a TOTP code (RFC 6238, HMAC-SHA1 unless the secret is written ALGORITHM:secret) at
	 * time, allowing one period of clock difference either way.
	 */
	public static boolean totp_checkCode(String secret, long code, long time, int period) throws Exception {
		String alg = "HmacSHA1";
		if (secret.indexOf(":") >= 0) {
			String a = secret.substring(0, secret.indexOf(":")).trim().toUpperCase().replace("-", "");
			if (a.equals("SHA256") || a.equals("SHA512") || a.equals("SHA1"))
				alg = "Hmac" + a;
			secret = secret.substring(secret.indexOf(":") + 1);
		}
		byte[] key = decodeBase32(secret);
		int digits = code >= 10000000 ? 8 : (code >= 1000000 ? 7 : 6);
		long step = time / 1000 / (period <= 0 ? 30 : period);
		for (long t = step - 1; t <= step + 1; t++) {
			Mac m = Mac.getInstance(alg);
			m.init(new SecretKeySpec(key, alg));
			byte[] h = m.doFinal(java.nio.ByteBuffer.allocate(8).putLong(t).array());
			int o = h[h.length - 1] & 15;
			long v = (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % (long) Math.pow(10, digits);
			if (v == code)
				return true;
		}
		return false;
	}

	/**
	 * Makes an RSA PGP key pair: the secret key, locked with pass, at priv_path, the public key
	 * beside it with .pub in place of .key. days 0 never expires.
	 */
	public static void generateKeyPair(String priv_path, int bits, int days, String pass, String name) throws Exception {
		Pgp.generate(priv_path, priv_path.endsWith(".key") ? priv_path.substring(0, priv_path.length() - 4) + ".pub" : priv_path + ".pub", bits, days, pass, name);
	}

	/** "alg=RSA; bits=2048; id=...; user=...; created=..." of the first key in a PGP key file. */
	public static String getPgpKeyInfo(String path) throws Exception {
		return Pgp.info(path);
	}

	// ---- connections ----

	/**
	 * The client for the url's protocol, not yet logged in. Log lines go to log when it is given.
	 */
	public static GenericClient getClient(String url, String header, Vector log) {
		VRL vrl = new VRL(url);
		String p = vrl.getProtocol().toUpperCase();
		if (vrl.getConfig().containsKey("protocol"))
			p = vrl.getConfig().getProperty("protocol").toUpperCase();
		if (p.equals("FILE"))
			return new FileClient(vrl.toString(), header, log);
		if (p.equals("SQLDB"))
			return new SQLDBClient(vrl.toString(), header, log);
		if (p.equals("VFS"))
			return new tasks.VFSTaskClient(vrl.toString(), header, log);
		if (p.equals("KEYVAULT"))
			return new KeyVaultClient(vrl.toString(), header, log);
		if (p.equals("NFS"))
			return new NFSClient(vrl.toString(), header, log);
		if (p.equals("FTP") || p.equals("FTPS") || p.equals("FTPES"))
			return new FTPClient(vrl.toString(), header, log);
		if (p.equals("SFTP"))
			return new SFTPClient(vrl.toString(), header, log);
		if (p.equals("HTTP") || p.equals("HTTPS"))
			return new HTTPClient(vrl.toString(), header, log);
		if (p.equals("WEBDAV") || p.equals("WEBDAVS"))
			return new WebDAVClient(vrl.toString(), header, log);
		if (p.equals("S3"))
			return new S3Client(vrl.toString(), header, log);
		if (p.startsWith("SMB") || p.equals("CIFS"))
			return new SMB1Client(vrl.toString(), header, log);
		if (p.equals("GLACIER"))
			return new GlacierClient(vrl.toString(), header, log);
		if (p.equals("OAUTH"))
			return new OAuthClient(vrl.toString(), header, log);
		if (p.equals("HADOOP"))
			return new HadoopClient(vrl.toString(), header, log);
		throw new IllegalArgumentException("No client for the protocol " + vrl.getProtocol() + ": " + vrl.safe());
	}

	/** As getClient; name is the task or job the client works for. */
	public static GenericClient getClientReplication(String url, String header, Vector log, String name) throws Exception {
		return getClient(url, header, log);
	}

	public static String getBaseUrl(String s) {
		return getBaseUrl(s, true);
	}

	/**
	 * The url up to the first slash of its path: protocol://user:pass@host:port/. Without
	 * user_info the user and password are left out. A local url gives file:///.
	 */
	public static String getBaseUrl(String s, boolean user_info) {
		VRL vrl = new VRL(s);
		if (vrl.getProtocol().equalsIgnoreCase("file"))
			return vrl.getProtocol() + ":///";
		String u = vrl.toString();
		int a = u.indexOf("://") + 3;
		String base = u.substring(0, a);
		if (user_info && vrl.getUserInfo() != null)
			base += vrl.getUserInfo() + "@";
		String host = vrl.getHost().indexOf(":") >= 0 ? "[" + vrl.getHost() + "]" : vrl.getHost();
		return base + host + (vrl.getPort() > 0 ? ":" + vrl.getPort() : "") + "/";
	}

	/** The connectionID of the job's first Find task, or "". */
	public static String getFirstFindInJobConnectionId(Properties job) {
		if (job == null || !(job.get("tasks") instanceof Vector))
			return "";
		Vector tasks = (Vector) job.get("tasks");
		for (int x = 0; x < tasks.size(); x++) {
			if (!(tasks.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) tasks.elementAt(x);
			if (t.getProperty("type", "").equalsIgnoreCase("Find"))
				return t.getProperty("connectionID", "");
		}
		return "";
	}

	public static Socket getSocket(String protocol, VRL vrl, String use_dmz, String sticky_token) throws Exception {
		return getSocket(protocol, vrl, use_dmz, sticky_token, Integer.parseInt(System.getProperty("crushmft.connect_timeout", "30000")));
	}

	/**
	 * A connected socket to the url's host and port: directly, or through the DMZ link when
	 * use_dmz names one.
	 */
	public static Socket getSocket(String protocol, VRL vrl, String use_dmz, String sticky_token, int timeout) throws Exception {
		if (use_dmz != null && !use_dmz.equals("") && !use_dmz.equalsIgnoreCase("false") && !use_dmz.equalsIgnoreCase("no")) {
			Properties d_item = new Properties();
			d_item.put("type", "GET:SOCKET");
			d_item.put("host", vrl.getHost());
			d_item.put("port", "" + vrl.getPort());
			d_item.put("protocol", protocol);
			d_item.put("use_dmz", use_dmz);
			d_item.put("sticky_token", sticky_token == null ? "" : sticky_token);
			d_item.put("id", makeBoundary(10) + new Date().getTime());
			d_item.put("need_response", "true");
			return grabDataSock(d_item);
		}
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(vrl.getHost(), vrl.getPort()), timeout);
		sock.setSoTimeout(timeout);
		return sock;
	}

	/**
	 * A socket over a channel of the DMZ link for the request in d_item: a DATA channel to the
	 * internal server's port, or with a host a REVERSE one to host:port (DMZ6Server.getSocket, its
	 * sticky_token the key a channel is kept by). Only a DMZ has the link.
	 */
	public static Socket grabDataSock(Properties d_item) throws Exception {
		if (!dmz_mode)
			throw new IOException("This process has no DMZ link to take a data socket from.");
		String host = d_item.getProperty("host", "");
		return branevik.server.daemon.DMZ6Server.getSocket((host.equals("") ? "" : (host.indexOf(":") >= 0 ? "[" + host + "]" : host) + ":") + d_item.getProperty("port", "0"), d_item.getProperty("sticky_token", ""));
	}

	/** Enables the TLS versions named (comma separated) that the socket supports. */
	public static void configureSSLTLSSocket(Object sock, String versions) {
		if (versions == null || versions.trim().equals(""))
			versions = DEFAULT_TLS_VERSION;
		String[] supported = sock instanceof SSLSocket ? ((SSLSocket) sock).getSupportedProtocols() : ((SSLServerSocket) sock).getSupportedProtocols();
		Vector want = new Vector();
		String[] v = versions.split(",");
		for (int x = 0; x < v.length; x++)
			if (Arrays.asList(supported).contains(v[x].trim()))
				want.addElement(v[x].trim());
		if (want.size() == 0)
			return;
		String[] protocols = (String[]) want.toArray(new String[want.size()]);
		if (sock instanceof SSLSocket)
			((SSLSocket) sock).setEnabledProtocols(protocols);
		else
			((SSLServerSocket) sock).setEnabledProtocols(protocols);
	}

	/** The rest of a response as UTF-8 text; the stream is closed. */
	public static String consumeResponse(InputStream in) throws IOException {
		if (in == null)
			return "";
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * The size of an item, or of its plain content when it is an encrypted file that ends with
	 * the ":::BRANEVIK#size" trailer. Answers are kept in pgp_cloud_size_cache.
	 */
	public static long getFileSize(String url) {
		GenericClient c = null;
		try {
			VRL vrl = new VRL(url);
			c = getClient(getBaseUrl(url), "SIZE", null);
			c.setConfig("checkEncryptedHeader", "false");
			c.login(vrl.getUsername(), vrl.getPassword(), "");
			Properties stat = c.stat(vrl.getPath());
			if (stat == null)
				return -1;
			long size = Long.parseLong(stat.getProperty("size", "0"));
			String key = url + ":" + size + ":" + stat.getProperty("modified", "");
			if (pgp_size(key) != null)
				return Long.parseLong(pgp_size(key));
			int tail = (int) Math.min(size, 64);
			byte[] b = new byte[tail];
			InputStream in = c.download(vrl.getPath(), size - tail, size, true);
			int n = readFully(in, b);
			in.close();
			String s = n < 0 ? "" : new String(b, StandardCharsets.ISO_8859_1);
			long result = size;
			if (s.lastIndexOf(":::BRANEVIK#") >= 0)
				result = Long.parseLong(s.substring(s.lastIndexOf(":::BRANEVIK#") + ":::BRANEVIK#".length()).trim());
			GenericClient.pgp_cloud_size_cache.put(key, "" + result);
			return result;
		} catch (Exception e) {
			log("SERVER", 1, e);
			return -1;
		} finally {
			try {
				if (c != null)
					c.logout();
			} catch (Exception e) {
			}
		}
	}

	static String pgp_size(String key) {
		return GenericClient.pgp_cloud_size_cache.getProperty(key);
	}

	// ---- streams and files ----

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws Exception {
		streamCopier(null, null, in, out, async, closeInput, closeOutput);
	}

	/**
	 * Copies in to out, in a worker when async is set. When the copy ends, the streams are closed
	 * as asked, and the two sockets given (either may be null) too, so the other direction of a
	 * relay ends with it.
	 */
	public static void streamCopier(final Socket sock1, final Socket sock2, final InputStream in, final OutputStream out, boolean async, final boolean closeInput, final boolean closeOutput) throws Exception {
		Runnable r = new Runnable() {
			public void run() {
				try {
					copyStreams(in, out, closeInput, closeOutput);
				} catch (Exception e) {
					log("SERVER", 2, e);
				} finally {
					try {
						if (closeInput)
							in.close();
					} catch (Exception e) {
					}
					try {
						if (closeOutput)
							out.close();
					} catch (Exception e) {
					}
					try {
						if (sock1 != null)
							sock1.close();
					} catch (Exception e) {
					}
					try {
						if (sock2 != null)
							sock2.close();
					} catch (Exception e) {
					}
				}
			}
		};
		if (!async) {
			copyStreams(in, out, closeInput, closeOutput);
			if (sock1 != null)
				sock1.close();
			if (sock2 != null)
				sock2.close();
		} else if (!Worker.startWorker(r, "streamCopier:" + (sock1 == null ? "" : sock1.toString())))
			throw new IOException("No thread available to copy the stream.");
	}

	public static void copyStreams(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput) throws IOException {
		try {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) >= 0)
				out.write(b, 0, n);
			out.flush();
		} finally {
			if (closeInput)
				in.close();
			if (closeOutput)
				out.close();
		}
	}

	/** Copies a file; false when the target exists and overwrite is not set. */
	public static boolean copy(String src, String dest, boolean overwrite) throws IOException {
		File f2 = new File(dest);
		if (f2.exists() && !overwrite)
			return false;
		if (f2.getParentFile() != null)
			f2.getParentFile().mkdirs();
		Files.copy(new File(src).toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/** Reads exactly b.length bytes; -1 when the stream ends first. */
	public static int readFully(InputStream in, byte[] b) throws IOException {
		int got = 0;
		while (got < b.length) {
			int n = in.read(b, got, b.length - got);
			if (n < 0)
				return -1;
			got += n;
		}
		return got;
	}

	/** A deep copy of Properties, Vectors, other maps and lists, and byte arrays. */
	public static Object CLONE(Object o) {
		if (o instanceof Properties) {
			Properties p = new Properties();
			for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				p.put(k, CLONE(((Properties) o).get(k)));
			}
			return p;
		}
		if (o instanceof Vector) {
			Vector v = new Vector();
			for (int x = 0; x < ((Vector) o).size(); x++)
				v.addElement(CLONE(((Vector) o).elementAt(x)));
			return v;
		}
		if (o instanceof Hashtable || o instanceof Map) {
			Map m = o instanceof Hashtable ? new Hashtable() : new java.util.LinkedHashMap();
			for (Object k : ((Map) o).keySet())
				m.put(k, CLONE(((Map) o).get(k)));
			return m;
		}
		if (o instanceof List) {
			ArrayList l = new ArrayList();
			for (Object x : (List) o)
				l.add(CLONE(x));
			return l;
		}
		if (o instanceof byte[])
			return ((byte[]) o).clone();
		return o;
	}

	/** Gives a file the mode (owner read and write only when null), where the file system has modes. */
	public static void restrictFileMode(String path, Set<PosixFilePermission> mode) throws IOException {
		try {
			Files.setPosixFilePermissions(new File(path).toPath(), mode == null ? PosixFilePermissions.fromString("rw-------") : mode);
		} catch (UnsupportedOperationException e) {
			// No POSIX modes on this file system.
		}
	}

	/** A file's mode, or null where the file system has none. */
	public static Set<PosixFilePermission> getFileMode(String path) throws IOException {
		try {
			return Files.getPosixFilePermissions(new File(path).toPath());
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	/**
	 * Copies the file into backup_dir under its name and the time, and keeps only the newest max
	 * copies of it there.
	 */
	public static void backupFileRotating(String path, String backup_dir, int max) throws IOException {
		File f = new File(path);
		if (!f.exists())
			return;
		new File(backup_dir).mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		Files.copy(f.toPath(), new File(backup_dir, f.getName() + "." + stamp).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File[] all = new File(backup_dir).listFiles();
		Vector mine = new Vector();
		for (int x = 0; all != null && x < all.length; x++)
			if (all[x].getName().startsWith(f.getName() + ".") && all[x].getName().length() == f.getName().length() + 1 + stamp.length())
				mine.addElement(all[x].getName());
		java.util.Collections.sort(mine);
		while (mine.size() > max)
			new File(backup_dir, mine.remove(0).toString()).delete();
	}

	public static void updateMimes() {
		File f = new File(System.getProperty("crushmft.web", "./") + "WebInterface/mime_types.txt");
		if (f.lastModified() == mimes_time)
			return;
		Properties p = new Properties();
		try {
			if (f.exists()) {
				String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\\r?\\n");
				for (int x = 0; x < lines.length; x++) {
					String s = lines[x].trim();
					// ".pdf application/pdf"
					if (s.startsWith(".") && s.indexOf(" ") > 0)
						p.put(s.substring(0, s.indexOf(" ")).toUpperCase(), s.substring(s.indexOf(" ") + 1).trim());
				}
			}
		} catch (IOException e) {
			log("SERVER", 1, e);
		}
		mimes = p;
		mimes_time = f.lastModified();
	}

	// ---- XML (through XmlStreamHandler) ----

	public static Object readXMLObject(String path) {
		File f = new File(path);
		if (!f.exists())
			return null;
		return readXMLObject(f);
	}

	public static Object readXMLObject(File f) {
		try {
			return XmlStreamHandler.readXMLObject(f.toURI().toURL());
		} catch (Exception e) {
			log("SERVER", 1, e);
			return null;
		}
	}

	public static Object readXMLObject(InputStream in) {
		try {
			return XmlStreamHandler.readXMLStAX(in);
		} catch (Exception e) {
			log("SERVER", 1, e);
			return null;
		}
	}

	public static String writeXMLObject(String path, Object o, String root) throws Exception {
		return XmlStreamHandler.writeXMLObject(new File_B(path), o, root);
	}

	public static String getXMLString(Object o, String root, boolean pretty) throws Exception {
		return XmlStreamHandler.getXMLString(o, root, pretty);
	}

	// ---- job variables ----

	/** The major version the job settings are written for. */
	public static int V() {
		return Integer.parseInt(System.getProperty("crushmft.version", "10"));
	}

	public static String taskBridgeClass() {
		return System.getProperty("crushmft.task_bridge", "branevik.handlers.TaskBridge");
	}

	static boolean setting(String name) {
		return System2.getProperty(name, System.getProperty("crushmft." + name, "false")).equals("true");
	}

	// The characters a template reads, and the private-use stand-ins an inert value holds instead.
	static final String INERT_FROM = "{}%<>";
	static final String INERT_TO = "\uE000\uE001\uE002\uE003\uE004";
	static final ThreadLocal pinned_inert = new ThreadLocal();

	/** Whether substituted values are made inert (qualalor_inert_variable_values); pinned per render. */
	public static boolean inertValuesEnabled() {
		Object o = pinned_inert.get();
		if (o != null)
			return ((Boolean) o).booleanValue();
		return setting("qualalor_inert_variable_values");
	}

	/** Holds this thread's inert mode as it is now, until unpinInertMode. */
	public static void pinInertMode() {
		pinned_inert.set(Boolean.valueOf(setting("qualalor_inert_variable_values")));
	}

	public static void unpinInertMode() {
		pinned_inert.remove();
	}

	/**
	 * A value put into a template that later passes must not read: its {, }, %, &lt; and &gt;
	 * become private-use characters until restoreInert. Unchanged while inert values are off.
	 */
	public static String inertValue(String s) {
		if (s == null || !inertValuesEnabled())
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int x = 0; x < s.length(); x++) {
			int i = INERT_FROM.indexOf(s.charAt(x));
			sb.append(i >= 0 ? INERT_TO.charAt(i) : s.charAt(x));
		}
		return sb.toString();
	}

	public static String restoreInert(String s) {
		if (s == null || !hasInert(s))
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int x = 0; x < s.length(); x++) {
			int i = INERT_TO.indexOf(s.charAt(x));
			sb.append(i >= 0 ? INERT_FROM.charAt(i) : s.charAt(x));
		}
		return sb.toString();
	}

	public static boolean hasInert(String s) {
		if (s == null)
			return false;
		for (int x = 0; x < s.length(); x++)
			if (INERT_TO.indexOf(s.charAt(x)) >= 0)
				return true;
		return false;
	}

	/** Whether the user's own upload values are read only by their META_ names (qualalor_user_values_meta_only). */
	public static boolean userValuesMetaOnly() {
		return setting("qualalor_user_values_meta_only");
	}

	/**
	 * Whether a session value came from the client: a META_ value, or one listed in the session's
	 * user_submitted_keys.
	 */
	public static boolean isUserSubmittedSessionKey(Properties user_info, String key) {
		if (key == null || user_info == null)
			return false;
		if (key.toUpperCase().startsWith("META_"))
			return true;
		Object o = user_info.get("user_submitted_keys");
		return o instanceof Properties && ((Properties) o).containsKey(key);
	}

	/** The names a metadata value is read by: META_name and meta_name. */
	public static String[] metaVariableNames(String key) {
		if (key.toUpperCase().startsWith("META_"))
			key = key.substring("META_".length());
		return new String[] { "META_" + key, "meta_" + key };
	}

	/** Loads persistent_job_variables.XML into System2's persistent_variables, with its file time. */
	public static void loadPersistentVariables() {
		File f = new File(System.getProperty("crushmft.config", System.getProperty("crushmft.prefs", "./")) + "persistent_job_variables.XML");
		Object o = f.exists() ? readXMLObject(f) : null;
		Properties p = o instanceof Properties ? (Properties) o : new Properties();
		p.put("time", "" + f.lastModified());
		System2.put("persistent_variables", p);
	}

	static final String[] NUMBER_FUNCTIONS = { "increment", "decrement", "add", "math" };
	static final String[] UNSAFE_FUNCTIONS = { "encrypt", "decrypt", "math", "log", "base64url" };
	static final String[] TEXT_FUNCTIONS = { "increment", "decrement", "add", "math", "encrypt", "decrypt", "log", "base64url", "geoip" };

	public static String textFunctions(String the_line, String r1, String r2, boolean allow_unsafe) throws Exception {
		return textFunctions(the_line, r1, r2, allow_unsafe, false, false);
	}

	public static String textFunctions(String the_line, String r1, String r2, boolean allow_unsafe, boolean inert) throws Exception {
		return textFunctions(the_line, r1, r2, allow_unsafe, inert, false);
	}

	/**
	 * Runs the text functions of a line, innermost first: {name_start}text{name_end} becomes the
	 * function's result. increment, decrement, add and math work on numbers; encrypt and decrypt
	 * on stored secrets; log writes the text to the server log; base64url gives the Base64 of the
	 * item at a url; geoip the country of an IP from the lookup cache. encrypt, decrypt, math, log
	 * and base64url run only when allow_unsafe is set (the job's own template holds them).
	 * numbers_only runs the number functions alone. With inert set the text is read restored and
	 * the result put back inert.
	 */
	public static String textFunctions(String the_line, String r1, String r2, boolean allow_unsafe, boolean inert, boolean numbers_only) throws Exception {
		if (the_line == null || the_line.indexOf("_end" + r2) < 0)
			return the_line;
		int from = 0;
		for (int loops = 0; loops < 1000; loops++) {
			// The first end marker belongs to an innermost function.
			int end = -1;
			String name = null;
			String[] names = numbers_only ? NUMBER_FUNCTIONS : TEXT_FUNCTIONS;
			for (int x = 0; x < names.length; x++) {
				int loc = the_line.indexOf(r1 + names[x] + "_end" + r2, from);
				if (loc >= 0 && (end < 0 || loc < end)) {
					end = loc;
					name = names[x];
				}
			}
			if (end < 0)
				return the_line;
			String start_tag = r1 + name + "_start" + r2;
			int start = the_line.lastIndexOf(start_tag, end);
			if (start < 0 || (!allow_unsafe && Arrays.asList(UNSAFE_FUNCTIONS).contains(name))) {
				from = end + 1;
				continue;
			}
			String text = the_line.substring(start + start_tag.length(), end);
			if (inert)
				text = restoreInert(text);
			String result = textFunction(name, text);
			if (inert)
				result = inertValue(result);
			the_line = the_line.substring(0, start) + result + the_line.substring(end + (r1 + name + "_end" + r2).length());
		}
		return the_line;
	}

	static String textFunction(String name, String text) throws Exception {
		if (name.equals("increment") || name.equals("decrement")) {
			String t = text.trim();
			BigDecimal n = new BigDecimal(t).add(BigDecimal.valueOf(name.equals("increment") ? 1 : -1));
			String s = n.toPlainString();
			// A zero padded number keeps its width: 007 gives 008.
			boolean negative = s.startsWith("-");
			if (negative)
				s = s.substring(1);
			while (t.startsWith("0") && s.length() < t.length())
				s = "0" + s;
			return (negative ? "-" : "") + s;
		}
		if (name.equals("add")) {
			String[] parts = text.split("[,:]");
			BigDecimal n = BigDecimal.ZERO;
			for (int x = 0; x < parts.length; x++)
				if (!parts[x].trim().equals(""))
					n = n.add(new BigDecimal(parts[x].trim()));
			return n.stripTrailingZeros().toPlainString();
		}
		if (name.equals("math")) {
			BigDecimal n = new MathExpression(text).parse();
			return n.stripTrailingZeros().toPlainString();
		}
		if (name.equals("encrypt"))
			return encryptDecrypt(text, true);
		if (name.equals("decrypt"))
			return encryptDecrypt(text, false);
		if (name.equals("log")) {
			log("SERVER", 0, text);
			return "";
		}
		if (name.equals("geoip")) {
			Object o = ip_lookup_cache.get(text.trim());
			return o instanceof Properties ? ((Properties) o).getProperty("country_code", "") : "";
		}
		if (name.equals("base64url")) {
			VRL vrl = new VRL(text.trim());
			GenericClient c = getClient(getBaseUrl(vrl.toString()), "base64url", null);
			try {
				c.login(vrl.getUsername(), vrl.getPassword(), "");
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) >= 0) {
					baos.write(b, 0, n);
					if (baos.size() > 10 * 1024 * 1024)
						throw new IOException("base64url reads at most 10 MB.");
				}
				in.close();
				return Base64.getEncoder().encodeToString(baos.toByteArray());
			} finally {
				c.logout();
			}
		}
		return text;
	}

	/** + - * / % and brackets over decimal numbers. */
	static class MathExpression {
		String s;
		int pos = 0;

		MathExpression(String s) {
			this.s = s.replace(" ", "");
		}

		BigDecimal parse() throws Exception {
			BigDecimal v = sum();
			if (pos < s.length())
				throw new Exception("math: cannot read '" + s.substring(pos) + "' in " + s);
			return v;
		}

		BigDecimal sum() throws Exception {
			BigDecimal v = product();
			while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
				char op = s.charAt(pos++);
				v = op == '+' ? v.add(product()) : v.subtract(product());
			}
			return v;
		}

		BigDecimal product() throws Exception {
			BigDecimal v = factor();
			while (pos < s.length() && "*/%".indexOf(s.charAt(pos)) >= 0) {
				char op = s.charAt(pos++);
				BigDecimal f = factor();
				if (op == '*')
					v = v.multiply(f);
				else if (f.signum() == 0)
					throw new Exception("math: division by zero in " + s);
				else if (op == '/')
					v = v.divide(f, MathContext.DECIMAL64);
				else
					v = v.remainder(f);
			}
			return v;
		}

		BigDecimal factor() throws Exception {
			if (pos < s.length() && s.charAt(pos) == '-') {
				pos++;
				return factor().negate();
			}
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				BigDecimal v = sum();
				if (pos >= s.length() || s.charAt(pos) != ')')
					throw new Exception("math: a bracket is not closed in " + s);
				pos++;
				return v;
			}
			int start = pos;
			while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
				pos++;
			if (start == pos)
				throw new Exception("math: a number is missing in " + s);
			return new BigDecimal(s.substring(start, pos));
		}
	}

	// ---- the operating system and the service ----

	public static String productName() {
		return "BraneVik";
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** macOS. */
	public static boolean machine_is_x() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.startsWith("mac") || os.startsWith("darwin");
	}

	public static int javaFeatureVersion() {
		return Runtime.version().feature();
	}

	/** Refuses when external commands are switched off (crushmft.security.exec=false). */
	public static void check_exec() throws Exception {
		if (System.getProperty("crushmft.security.exec", "true").equals("false"))
			throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
	}

	/** The process that started this one and that it lives by: crushmft.launcher.pid, else the parent. */
	static long launcherPid() {
		try {
			return Long.parseLong(System.getProperty("crushmft.launcher.pid", "").trim());
		} catch (NumberFormatException e) {
			return ProcessHandle.current().parent().map(p -> p.pid()).orElse(-1L);
		}
	}

	/** Ends this process when its launcher ends. */
	public static void exit_when_launcher_stops() {
		final long pid = launcherPid();
		if (pid < 0)
			return;
		System.setProperty("crushmft.launcher.pid", "" + pid);
		java.util.Optional<ProcessHandle> launcher = ProcessHandle.of(pid);
		if (!launcher.isPresent())
			System.exit(0);
		launcher.get().onExit().thenRun(() -> {
			log("SERVER", 0, "The launcher (" + pid + ") stopped, so this process stops.");
			System.exit(0);
		});
	}

	/** Passes this process's launcher on to a java command line, so the new process lives by it too. */
	public static List<String> launcher_copy(List<String> cmd) {
		String pid = System.getProperty("crushmft.launcher.pid", "");
		if (pid.equals("") || cmd.size() == 0)
			return cmd;
		for (int x = 0; x < cmd.size(); x++)
			if (cmd.get(x).startsWith("-Dcrushmft.launcher.pid="))
				return cmd;
		cmd.add(1, "-Dcrushmft.launcher.pid=" + pid);
		return cmd;
	}

	/** Drops the privileges a file screen has no use for: only read, write, view, delete and rename letters stay. */
	public static String stripNonUIRelatedPrivileges(String privs) {
		if (privs == null)
			return "";
		StringBuffer sb = new StringBuffer();
		String[] parts = privs.split("\\)");
		for (int x = 0; x < parts.length; x++) {
			String p = parts[x].trim();
			if (!p.startsWith("("))
				continue;
			String name = p.substring(1);
			if (name.equals("read") || name.equals("write") || name.equals("view") || name.equals("delete") || name.equals("deletedir") || name.equals("makedir") || name.equals("rename") || name.equals("resume") || name.equals("share"))
				sb.append("(").append(name).append(")");
		}
		return sb.toString();
	}

	/** The Windows service's settings file. */
	public static String windows_service_conf(String base) {
		return "./service/" + base + "Service.conf";
	}

	/** The Windows service's launcher. */
	public static String windows_service_exe(String base) {
		return "./service/" + base + "Service.exe";
	}

	/** Writes the service's settings: its memory in MB and the jar it starts (a file that cannot be written stays missing, which its readers report). */
	public static void write_service_conf(int memory_mb, String base, String main_jar) {
		File f = new File(windows_service_conf(base));
		f.getParentFile().mkdirs();
		String conf = "# " + base + " service\r\nmemory=" + memory_mb + "\r\njar=" + main_jar + "\r\njava_params=\r\nlaunch_params=\r\n";
		try {
			Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log("SERVER", 0, "" + f + " could not be written: " + e);
		}
	}

	/** Writes the service's settings and its launcher, which the build carries as an asset. */
	public static void write_wrapper_files(int memory_mb, String base, String main_jar) throws Exception {
		InputStream in = Common.class.getResourceAsStream("/assets/branevik/service/BraneVikService.exe");
		if (in == null)
			throw new IOException("This build has no service launcher (assets/branevik/service/BraneVikService.exe).");
		write_service_conf(memory_mb, base, main_jar);
		copyStreams(in, new FileOutputStream(windows_service_exe(base)), true, true);
	}

	public static boolean set_service_conf(String base, String key, String value) {
		return set_conf_value(windows_service_conf(base), key, value);
	}

	/** Sets key=value in a settings file, in place of the key's line or after the others. */
	public static boolean set_conf_value(String path, String key, String value) {
		try {
			File f = new File(path);
			Vector lines = new Vector();
			if (f.exists())
				lines.addAll(Arrays.asList(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\\r?\\n")));
			boolean found = false;
			for (int x = 0; x < lines.size(); x++) {
				String line = lines.elementAt(x).toString().trim();
				if (!line.startsWith("#") && line.indexOf('=') > 0 && line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key)) {
					lines.setElementAt(key + "=" + value, x);
					found = true;
				}
			}
			if (!found)
				lines.addElement(key + "=" + value);
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < lines.size(); x++)
				sb.append(lines.elementAt(x)).append("\r\n");
			Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			log("SERVER", 0, e);
			return false;
		}
	}

	/** Runs the service launcher with each command; the first failing exit code, else 0. */
	public static int windows_service_command(String base, String[] commands, StringBuffer out) {
		for (int x = 0; x < commands.length; x++) {
			try {
				check_exec();
				Process p = new ProcessBuilder(new File(windows_service_exe(base)).getCanonicalPath(), commands[x]).redirectErrorStream(true).start();
				out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				int rc = p.waitFor();
				if (rc != 0)
					return rc;
			} catch (Exception e) {
				out.append(e.getMessage());
				return 1;
			}
		}
		return 0;
	}

	/** Makes the service log on as account; "" when done, else what went wrong. */
	public static String install_windows_service_username(String account, String password, String base) {
		try {
			check_exec();
			Process p = new ProcessBuilder("sc", "config", base + "v27", "obj=", account, "password=", password).redirectErrorStream(true).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return p.waitFor() == 0 ? "" : text;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Sends a mail through the SMTP server (host:port; ssl for SMTPS). Returns "SUCCESS" or what
	 * went wrong.
	 */
	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html) {
		return send_mail(server_ip, to, cc, bcc, from, "", subject, body, smtp_server, smtp_user, smtp_pass, smtp_ssl, html, null, null, null);
	}

	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html, File_B[] files) {
		return send_mail(server_ip, to, cc, bcc, from, "", subject, body, smtp_server, smtp_user, smtp_pass, smtp_ssl, html, files, null, null);
	}

	/**
	 * With attachments: local files, their MIME types ("application/pdf pdf" lines) and remote
	 * files (Properties holding the item's vrl and its connection prefs).
	 */
	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String reply_to, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html, File_B[] files, Vector mime_types, Vector remote_files) {
		try {
			return Mail.send(server_ip, to, cc, bcc, from, reply_to, subject, body, smtp_server, smtp_user, smtp_pass, smtp_ssl, html, files, mime_types, remote_files);
		} catch (Exception e) {
			log("SERVER", 1, e);
			return "ERROR:" + e.getMessage();
		}
	}

	/** PGP keys on Bouncy Castle. */
	static class Pgp {
		static void generate(String priv_path, String pub_path, int bits, int days, String pass, String name) throws Exception {
			java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA");
			kpg.initialize(bits, rn);
			org.bouncycastle.openpgp.PGPKeyPair kp = new org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair(org.bouncycastle.bcpg.PublicKeyAlgorithmTags.RSA_GENERAL, kpg.generateKeyPair(), new Date());
			org.bouncycastle.openpgp.operator.PGPDigestCalculator sha1 = new org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder().build().get(org.bouncycastle.bcpg.HashAlgorithmTags.SHA1);
			org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator sub = new org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator();
			sub.setKeyFlags(false, org.bouncycastle.bcpg.sig.KeyFlags.SIGN_DATA | org.bouncycastle.bcpg.sig.KeyFlags.CERTIFY_OTHER | org.bouncycastle.bcpg.sig.KeyFlags.ENCRYPT_COMMS | org.bouncycastle.bcpg.sig.KeyFlags.ENCRYPT_STORAGE);
			if (days > 0)
				sub.setKeyExpirationTime(false, days * 86400L);
			org.bouncycastle.openpgp.PGPKeyRingGenerator gen = new org.bouncycastle.openpgp.PGPKeyRingGenerator(org.bouncycastle.openpgp.PGPSignature.POSITIVE_CERTIFICATION, kp, name, sha1, sub.generate(), null,
					new org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder(kp.getPublicKey().getAlgorithm(), org.bouncycastle.bcpg.HashAlgorithmTags.SHA256),
					new org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder(org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags.AES_256, sha1).build(pass.toCharArray()));
			armored(priv_path, gen.generateSecretKeyRing().getEncoded());
			armored(pub_path, gen.generatePublicKeyRing().getEncoded());
		}

		static void armored(String path, byte[] b) throws IOException {
			FileOutputStream fout = new FileOutputStream(path);
			org.bouncycastle.bcpg.ArmoredOutputStream out = new org.bouncycastle.bcpg.ArmoredOutputStream(fout);
			try {
				out.write(b);
			} finally {
				out.close();
				fout.close();
			}
		}

		static String info(String path) throws Exception {
			InputStream in = org.bouncycastle.openpgp.PGPUtil.getDecoderStream(new FileInputStream(path));
			try {
				org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory f = new org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory(in);
				for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
					org.bouncycastle.openpgp.PGPPublicKey k = null;
					if (o instanceof org.bouncycastle.openpgp.PGPPublicKeyRing)
						k = ((org.bouncycastle.openpgp.PGPPublicKeyRing) o).getPublicKey();
					else if (o instanceof org.bouncycastle.openpgp.PGPSecretKeyRing)
						k = ((org.bouncycastle.openpgp.PGPSecretKeyRing) o).getPublicKey();
					if (k == null)
						continue;
					java.util.Iterator ids = k.getUserIDs();
					return "alg=" + algorithm(k.getAlgorithm()) + "; bits=" + k.getBitStrength() + "; id=" + Long.toHexString(k.getKeyID()).toUpperCase() + "; user=" + (ids.hasNext() ? ids.next().toString().replace(';', ',').replace('=', ':') : "") + "; created=" + new SimpleDateFormat("yyyy-MM-dd").format(k.getCreationTime()) + ";";
				}
				return "";
			} finally {
				in.close();
			}
		}

		static String algorithm(int a) {
			switch (a) {
			case 1: case 2: case 3: return "RSA";
			case 16: case 20: return "ElGamal";
			case 17: return "DSA";
			case 18: return "ECDH";
			case 19: return "ECDSA";
			case 22: case 27: case 28: return "EdDSA";
			case 25: case 26: return "XDH";
			default: return "" + a;
			}
		}
	}

	/** Mail on Jakarta Mail. */
	static class Mail {
		static String send(String server_ip, String to, String cc, String bcc, String from, String reply_to, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html, File_B[] files, Vector mime_types, Vector remote_files) throws Exception {
			Properties props = new Properties();
			String host = smtp_server.trim();
			int port = smtp_ssl ? 465 : 25;
			if (host.lastIndexOf(":") > 0 && !host.endsWith("]")) {
				port = Integer.parseInt(host.substring(host.lastIndexOf(":") + 1).trim());
				host = host.substring(0, host.lastIndexOf(":"));
			}
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", "" + port);
			props.put("mail.smtp.connectiontimeout", "30000");
			props.put("mail.smtp.timeout", "60000");
			if (smtp_ssl)
				props.put("mail.smtp.ssl.enable", "true");
			else
				props.put("mail.smtp.starttls.enable", "true");
			// TLS, direct or by STARTTLS, verifies through the pin store's smtp scope; the pin is the identity check
			props.put("mail.smtp.ssl.socketFactory", CertPinStore.pinningSocketFactory("smtp", host));
			// The name this server greets with: its own address, when it knows one.
			if (server_ip != null && !server_ip.equals("") && !server_ip.equals("0.0.0.0") && !server_ip.startsWith("127."))
				props.put("mail.smtp.localhost", server_ip.matches("[0-9.]+") ? "[" + server_ip + "]" : server_ip);
			final String user = smtp_user == null ? "" : smtp_user;
			final String pass = smtp_pass == null ? "" : smtp_pass;
			jakarta.mail.Authenticator auth = null;
			if (!user.equals("")) {
				props.put("mail.smtp.auth", "true");
				auth = new jakarta.mail.Authenticator() {
					protected jakarta.mail.PasswordAuthentication getPasswordAuthentication() {
						return new jakarta.mail.PasswordAuthentication(user, pass);
					}
				};
			}
			jakarta.mail.Session session = jakarta.mail.Session.getInstance(props, auth);
			jakarta.mail.internet.MimeMessage msg = new jakarta.mail.internet.MimeMessage(session);
			msg.setFrom(new jakarta.mail.internet.InternetAddress(from));
			if (reply_to != null && !reply_to.trim().equals(""))
				msg.setReplyTo(addresses(reply_to));
			msg.setRecipients(jakarta.mail.Message.RecipientType.TO, addresses(to));
			if (cc != null && !cc.trim().equals(""))
				msg.setRecipients(jakarta.mail.Message.RecipientType.CC, addresses(cc));
			if (bcc != null && !bcc.trim().equals(""))
				msg.setRecipients(jakarta.mail.Message.RecipientType.BCC, addresses(bcc));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			Vector parts = new Vector();
			for (int x = 0; files != null && x < files.length; x++) {
				if (files[x] == null)
					continue;
				jakarta.mail.internet.MimeBodyPart p = new jakarta.mail.internet.MimeBodyPart();
				p.attachFile(files[x], mimeType(files[x].getName(), mime_types), null);
				parts.addElement(p);
			}
			for (int x = 0; remote_files != null && x < remote_files.size(); x++) {
				Properties rf = (Properties) remote_files.elementAt(x);
				VRL vrl = (VRL) rf.get("vrl");
				GenericClient c = getClient(getBaseUrl(vrl.toString()), "EMAIL", null);
				try {
					if (rf.get("prefs") instanceof Properties)
						c.setupConfig((Properties) rf.get("prefs"), null);
					c.login(vrl.getUsername(), vrl.getPassword(), "");
					InputStream in = c.download(vrl.getPath(), 0, -1, true);
					byte[] b = in.readAllBytes();
					in.close();
					jakarta.mail.internet.MimeBodyPart p = new jakarta.mail.internet.MimeBodyPart();
					p.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(b, mimeType(vrl.getName(), mime_types))));
					p.setFileName(vrl.getName());
					parts.addElement(p);
				} finally {
					c.logout();
				}
			}
			if (parts.size() == 0)
				msg.setText(body, "UTF-8", html ? "html" : "plain");
			else {
				jakarta.mail.internet.MimeMultipart mp = new jakarta.mail.internet.MimeMultipart();
				jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
				text.setText(body, "UTF-8", html ? "html" : "plain");
				mp.addBodyPart(text);
				for (int x = 0; x < parts.size(); x++)
					mp.addBodyPart((jakarta.mail.BodyPart) parts.elementAt(x));
				msg.setContent(mp);
			}
			jakarta.mail.Transport.send(msg);
			return "SUCCESS";
		}

		static jakarta.mail.internet.InternetAddress[] addresses(String s) throws Exception {
			return jakarta.mail.internet.InternetAddress.parse(s.replace(';', ','));
		}

		/** The type a "type ext" line of mime_types gives the file's extension, else application/octet-stream. */
		static String mimeType(String name, Vector mime_types) {
			String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
			for (int x = 0; mime_types != null && x < mime_types.size(); x++) {
				String line = mime_types.elementAt(x).toString().trim();
				if (line.indexOf(' ') > 0 && line.substring(line.lastIndexOf(' ') + 1).equalsIgnoreCase(ext))
					return line.substring(0, line.indexOf(' '));
			}
			return "application/octet-stream";
		}
	}
}
