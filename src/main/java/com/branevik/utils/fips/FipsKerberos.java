package com.branevik.utils.fips;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kerberos in FIPS mode takes AES encryption types only. A krb5.conf that names others is read as a copy of it that allows AES alone;
 * the file itself is never changed.
 */
public class FipsKerberos {

	static final String AES = "aes256-cts-hmac-sha384-192 aes128-cts-hmac-sha256-128 aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96";

	static final Pattern ENCTYPES = Pattern.compile("(?m)^(\\s*(default_tkt_enctypes|default_tgs_enctypes|permitted_enctypes)\\s*=\\s*)(.*)$");
	static final Pattern WEAK_CRYPTO = Pattern.compile("(?m)^(\\s*allow_weak_crypto\\s*=\\s*)(\\S+)(.*)$");
	/** The copies this JVM wrote, by their text, so every login reads the same one. */
	static final Map<String, File> copies = new ConcurrentHashMap<String, File>();

	/** What of a krb5.conf's text is not AES: one line a setting. */
	public static List<String> weakness(String krb5conf) {
		List<String> l = new ArrayList<String>();
		Matcher m = ENCTYPES.matcher(krb5conf);
		while (m.find()) {
			List<String> weak = new ArrayList<String>();
			for (String t : m.group(3).split("[,\\s]+"))
				if (!t.equals("") && !t.startsWith("#") && !t.toLowerCase().startsWith("aes"))
					weak.add(t);
			if (!weak.isEmpty())
				l.add(m.group(2).trim() + " names " + String.join(", ", weak));
		}
		m = WEAK_CRYPTO.matcher(krb5conf);
		while (m.find())
			if (m.group(2).equalsIgnoreCase("true") || m.group(2).equalsIgnoreCase("yes"))
				l.add("allow_weak_crypto is " + m.group(2));
		return l;
	}

	/** The krb5.conf to read for this one: the file itself, or in FIPS mode its AES-only copy when it names other types. */
	public static String effective(String path) {
		if (!Fips.on() || path == null)
			return path;
		try {
			File f = new File(path);
			if (!f.isFile())
				return path;
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (weakness(text).isEmpty())
				return path;
			StringBuffer sb = new StringBuffer();
			Matcher m = ENCTYPES.matcher(text);
			while (m.find()) {
				List<String> aes = new ArrayList<String>();
				for (String t : m.group(3).split("[,\\s]+"))
					if (t.toLowerCase().startsWith("aes"))
						aes.add(t);
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + (aes.isEmpty() ? AES : String.join(" ", aes))));
			}
			m.appendTail(sb);
			String copy = WEAK_CRYPTO.matcher(sb.toString()).replaceAll("$1false$3");
			byte[] b = copy.getBytes(StandardCharsets.UTF_8);
			String name = "krb5-fips-" + Fips.hex(MessageDigest.getInstance("SHA-256").digest(b)).substring(0, 16);
			File out = copies.get(name);
			if (out == null || !out.isFile()) {
				out = Files.createTempFile(name + "-", ".conf").toFile();
				out.deleteOnExit();
				Files.write(out.toPath(), b);
				copies.put(name, out);
			}
			Fips.inForce("kerberos.enctype", path + " is read as " + out.getPath() + ", which allows AES encryption types only");
			return out.getPath();
		} catch (Exception e) {
			return path;
		}
	}

	/** The JDK's default krb5.conf when it names types other than AES, else null. */
	public static String weakDefault() {
		String os = System.getProperty("os.name", "").toLowerCase();
		String[] places = { System.getProperty("java.home") + File.separator + "conf" + File.separator + "security" + File.separator + "krb5.conf", os.startsWith("windows") ? System.getenv().getOrDefault("WINDIR", "C:\\Windows") + "\\krb5.ini" : "/etc/krb5.conf" };
		for (String p : places) {
			File f = new File(p);
			if (!f.isFile())
				continue;
			try {
				return weakness(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).isEmpty() ? null : p;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
