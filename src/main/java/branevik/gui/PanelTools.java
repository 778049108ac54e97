/*
 * Gathers what the control panel's tools show or write: the cluster name and node certificate
 * fingerprint, a capped list of user folders, kept versions with sizes and signing times, a
 * rollback that only verifies and records a version, and zip diagnostic captures. writeCapture
 * builds a capture by writing a README from the Capture fields, then text entries through put:
 * jars with SHA-256, the kept versions through backupsText (which reuses backups), Java
 * properties, log tails, and settings passed through redactXml or redactConf. Both redactors share
 * SECRET_NAME to find candidate settings and secretValue to decide whether a value is blanked.
 */
package branevik.gui;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.cluster.ClusterStore;
import branevik.cluster.NodeIdentity;
import branevik.handlers.Common;
import branevik.update.Manifest;
import branevik.update.UpdateException;
import branevik.update.UpdateKeys;
import branevik.update.VersionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for the control panel's tools: cluster info, the user list, kept
 * versions and rolling back to one, and the diagnostic capture.
 */
public class PanelTools {

	/**
	 * Used to name the main jar, the conf file, the fallback launcher log and each capture zip.
	 */
	static final String app = Common.productName();

	/** The folder the server runs from. */
	static File home() {

		// Taken from the crushmft.home property, falling back to the current working folder.
		return new File_S(System.getProperty("crushmft.home", "./"));
	}

	/**
	 * Returns an empty object when there is no cluster folder; otherwise it may hold name,
	 * fingerprint and problem, and a later problem replaces an earlier one under the same key.
	 */
	static JSONObject clusterInfo(File folder) {

		JSONObject o = new JSONObject();

		File dir = new File(folder, "cluster");

		if(!dir.isDirectory()) {

			return o;
		}

		// Without read and execute rights, no file inside can be opened, so it returns early and
		// no fingerprint is attempted.
		if(!dir.canRead() || !dir.canExecute()) {

			o.put("problem", "The cluster folder belongs to the account the server runs as. The web admin shows the fingerprint.");
			return o;
		}

		try {

			// The store is given the folder path with a trailing separator, plus a file name;
			// cluster.XML is tried first.
			ClusterStore store = new ClusterStore(dir.getPath() + File.separator, "cluster.XML");

			store.load();

			if(!store.exists()) {

				/** Fall back to the controllers list. */
				store = new ClusterStore(dir.getPath() + File.separator, "controllers.XML");

				store.load();
			}

			// The local "left" setting defaults to "false"; when it is "true" the node reports no
			// cluster name.
			if(store.exists() && !store.local("left", "false").equals("true")) {

				o.put("name", store.get("name", ""));
			}
		}
		catch(Throwable t) {

			// Throwable is caught here so a broken member list still lets the certificate step
			// run.
			o.put("problem", "The member list cannot be read: " + t.getMessage());
		}

		/** The fingerprint of this copy's node certificate. */
		File crt = new File(dir, "node.crt");

		if(crt.isFile()) {

			try(InputStream in = new FileInputStream(crt)) {

				X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
				// The fingerprint is derived from the certificate's pin, not from the raw
				// certificate bytes.
				o.put("fingerprint", NodeIdentity.fingerprint(NodeIdentity.pinOf(cert)));
			}
			catch(Throwable t) {

				o.put("problem", "This copy's certificate cannot be read: " + t.getMessage());
			}
		}

		return o;
	}

	/**
	 * Elements of groups are turned into folder names with toString and looked up under
	 * crushmft.users (default ./users/); each group's entries are sorted case-insensitively by
	 * name.
	 */
	static JSONObject users(java.util.Vector groups) {

		JSONObject o = new JSONObject();
		JSONArray list = new JSONArray();
		boolean partial = false;

		// Setting partial also ends the outer loop, so the list holds at most 5000 entries.
		// Example: group A with 4999 users and group B with 10 gives one from B, then
		// partial=true; a total of exactly 5000 leaves partial false.
		for(int g = 0; g < groups.size() && !partial; g++) {

			String group = groups.elementAt(g).toString();

			File[] dirs = new File_S(System.getProperty("crushmft.users", "./users/") + group + "/").listFiles();

			// listFiles gives null for a missing or unreadable group folder, and that group is
			// skipped without a message.
			if(dirs == null) {

				continue;
			}

			java.util.Arrays.sort(dirs, new Comparator<File>() {

				@Override
				public int compare(File a, File b) {

					return a.getName().compareToIgnoreCase(b.getName());
				}
			});

			for(int x = 0; x < dirs.length; x++) {

				File d = dirs[x];

				// Only folders that hold a user.XML file count; hidden names and the default and
				// template folders are left out.
				if(d.isDirectory() && !d.getName().startsWith(".") && new File(d, "user.XML").isFile() && !d.getName().equalsIgnoreCase("default") && !d.getName().equalsIgnoreCase("template")) {

					/** Stop at 5000 users and mark the list as partial. */
					if(list.size() >= 5000) {

						partial = true;

						break;
					}

					JSONObject u = new JSONObject();
					u.put("group", group);
					u.put("name", d.getName());
					list.add(u);
				}
			}
		}

		o.put("users", list);
		o.put("partial", partial);

		return o;
	}

	/** Where the kept versions live. */
	static File backupFolder() {

		return new File(home(), "versions");
	}

	/** The kept versions other than the current one, newest first. */
	static JSONArray backups() {

		List<JSONObject> list = new ArrayList<>();

		VersionStore vs = new VersionStore(home());
		String cur = vs.current();
		java.util.Set<String> bad = vs.bad();

		for(String v : vs.kept()) {

			// The running version is not offered as a backup.
			if(v.equals(cur)) {

				continue;
			}

			JSONObject b = new JSONObject();
			// The id is the version with a "v" prefix, e.g. "2.1.0" becomes "v2.1.0".
			b.put("id", "v" + v);
			b.put("version", v);

			/** When the version was signed; 0 if unknown. */
			long when = 0;

			try {

				// If the manifest cannot be read or signedAt is not an ISO-8601 instant, time
				// stays 0, which backupsText prints as the epoch date.
				when = java.time.Instant.parse(vs.manifest(v).signedAt()).toEpochMilli();
			}
			catch(Exception ignore) {
			}

			b.put("time", when);

			List<File> files = new ArrayList<>();
			// The size counts regular files only; list skips symbolic links, so linked content is
			// not counted.
			list(vs.dir(v), files);

			long size = 0;

			for(File f : files) {

				size += f.length();
			}

			b.put("size", size);

			/** This version failed to start before. */
			b.put("bad", bad.contains(v));

			b.put("path", ControlPanel.canonical(vs.dir(v)));

			list.add(b);
		}

		Collections.sort(list, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject a, JSONObject b) {

				// Comparing b before a sorts in descending order with Manifest.compareVersions
				// instead of plain string order.
				return Manifest.compareVersions((String)b.get("version"), (String)a.get("version"));
			}
		});

		JSONArray a = new JSONArray();
		a.addAll(list);

		return a;
	}

	/**
	 * Adds regular files under dir to out, depth first; it returns at once if dir itself is a
	 * symbolic link, never follows or adds links, and an unreadable folder adds nothing.
	 */
	static void list(File dir, List<File> out) {

		if(java.nio.file.Files.isSymbolicLink(dir.toPath())) {

			return;
		}

		File[] list = dir.listFiles();

		for(int x = 0; list != null && x < list.length; x++) {

			if(java.nio.file.Files.isSymbolicLink(list[x].toPath())) {

				continue;
			}

			if(list[x].isDirectory()) {

				list(list[x], out);
			}
			else if(list[x].isFile()) {

				out.add(list[x]);
			}
		}
	}

	/**
	 * Returns null, or the reason this will not be done.
	 */
	static String rollbackTo(String version, java.util.function.Consumer<String> progress) throws Exception {

		// Nothing is copied or started here: the version is checked, its failed mark is cleared,
		// and it is recorded as next. A null result means it was recorded.
		VersionStore vs = new VersionStore(home());

		progress.accept("Checking version " + version + " against its signed list of files");

		try {

			// Only UpdateException becomes a returned reason; any other exception reaches the
			// caller, since the method throws Exception.
			vs.verify(version, UpdateKeys.roots());
		}
		catch(UpdateException e) {

			return "Version " + version + " failed its check: " + e.getMessage();
		}

		/** Clear the failed mark so the version is tried again. */
		if(vs.bad().contains(version)) {

			vs.clearBad(version);
		}

		/** Recorded as the next version; nothing is started here. */
		vs.setNext(version);

		return null;
	}

	/** Where the captures are put. */
	static File diagnosticsFolder() {

		// Relative to the working folder, unlike backupFolder, which sits under home().
		return new File_S("./diagnostics/");
	}

	/** Newest first, up to 50. */
	static JSONArray captures() {

		JSONArray a = new JSONArray();

		File[] list = diagnosticsFolder().listFiles();

		if(list == null) {

			return a;
		}

		// Sorting by modification time comes before filtering, so the cap of 50 keeps the newest
		// zip files; directories and other files are skipped without counting.
		java.util.Arrays.sort(list, new Comparator<File>() {

			@Override
			public int compare(File x, File y) {

				return Long.compare(y.lastModified(), x.lastModified());
			}
		});

		for(int x = 0; x < list.length && a.size() < 50; x++) {

			if(!list[x].isFile() || !list[x].getName().endsWith(".zip")) {

				continue;
			}

			JSONObject c = new JSONObject();
			c.put("name", list[x].getName());
			c.put("size", list[x].length());
			c.put("time", list[x].lastModified());
			c.put("path", ControlPanel.canonical(list[x]));
			a.add(c);
		}

		return a;
	}

	/** Null unless the name is a plain .zip file name that exists in the diagnostics folder. */
	static File capture(String name) {

		// Only letters, digits, underscore, dot and hyphen may come before ".zip", so no slash or
		// backslash can appear and the name cannot point outside the diagnostics folder.
		if(!name.matches("[A-Za-z0-9_.\\-]+\\.zip")) {

			return null;
		}

		File f = new File(diagnosticsFolder(), name);

		return (f.isFile() ? f : null);
	}

	/** What goes into a capture; fields left null are not included. */
	static class Capture {
		/**
		 * summary and state default to empty, so their entries are always written.
		 */
		String summary = "";
		String state = "";
		String stats = null;
		String thread_dump = null;
		/**
		 * Names a file in thread_dumps that is not added again among the recent dumps.
		 */
		String thread_dump_file = "";
		String bans = null;
		List<String> engine_output = null;
		/**
		 * logs and settings switch whole sections of the zip and of the README.
		 */
		boolean logs = true;
		boolean settings = true;
		List<String> notes = new ArrayList<>();
	}

	static File writeCapture(Capture c, File log, File service_log, java.util.function.Consumer<String> progress) throws Exception {

		File dir = diagnosticsFolder();
		dir.mkdirs();

		// The name carries the local time to the second in the form yyyyMMdd-HHmmss.
		File zip = new File(dir, app + "_diagnostics_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));

		try {

			StringBuffer readme = new StringBuffer();
			readme.append(Common.productName() + " diagnostic capture, made by the control panel on " + new Date() + ".\n\n");
			readme.append("summary.txt        this copy, its service, memory, ports and license\n");
			readme.append("state.json         everything the control panel showed\n");

			// Each optional README line uses the same condition as the entry written later, so the
			// README lists only what the zip holds.
			if(c.stats != null) {
				readme.append("server_stats.json  CPU, memory, threads and sessions of the running server\n");
			}
			
			if(c.thread_dump != null) {
				readme.append("thread_dump.txt    what every thread of the running server was doing\n");
			}
			
			if(c.bans != null) {
				readme.append("bans.json          banned addresses\n");
			}
			
			readme.append("files.txt          the program's jars, with sizes, dates and SHA-256\n");
			readme.append("backups.txt        the versions kept in backup/\n");
			readme.append("java.txt           Java's properties (none whose name suggests a secret)\n");
			
			if(c.logs) {

				readme.append("logs/              the end of the logs\n");
			}
			
			if(c.settings) {

				readme.append("settings/          prefs.XML and the memory settings, with every password, key, token and license code blanked\n");
			}
			
			readme.append("\nNo user files and no user list are included.\n");

			for(String note : c.notes) {

				readme.append("\nNote: " + note + '\n');
			}

			// The README is the first entry of the zip.
			put(out, "README.txt", readme.toString());

			put(out, "summary.txt", c.summary);
			put(out, "state.json", c.state);

			if(c.stats != null) {
				put(out, "server_stats.json", c.stats);
			}

			if(c.thread_dump != null) {
				put(out, "thread_dump.txt", c.thread_dump);
			}

			if(c.bans != null) {
				put(out, "bans.json", c.bans);
			}

			// Progress messages are sent only before the slower steps: listing files, adding logs
			// and adding settings.
			progress.accept("Listing the program's files");
			put(out, "files.txt", filesText());
			put(out, "backups.txt", backupsText());
			put(out, "java.txt", javaText());

			if(c.logs) {

				progress.accept("Adding the logs");

				if(log.isFile()) {
					// Byte limits passed to tailText: 25 MB for the main log, 5 MB for the service
					// wrapper log, 1 MB for the launcher log.
					put(out, "logs/" + log.getName(), ControlPanel.tailText(log, 25 * 1024 * 1024));
				}

				if(service_log.isFile()) {
					put(out, "logs/service_wrapper.log", ControlPanel.tailText(service_log, 5 * 1024 * 1024));
				}

				// The launcher log is looked for in ./logs first, then as a product-named file in
				// the working folder.
				File launcher = new File_S("./logs/launcher.log");

				if(!launcher.isFile()) {

					launcher = new File_S("./" + app + "_launcher.log");
				}

				if(launcher.isFile()) {

					put(out, "logs/" + launcher.getName(), ControlPanel.tailText(launcher, 1024 * 1024));
				}

				if(c.engine_output != null && c.engine_output.size() > 0) {
					// The engine output lines are joined with newlines into one entry.
					put(out, "logs/temporary_server_output.log", String.join("\n", c.engine_output));
				}

				/** Newest first, five at most, up to 20 MB each, skipping the dump already included. */
				File[] dumps = new File_S("./thread_dumps/").listFiles();

				if(dumps != null) {

					java.util.Arrays.sort(dumps, new Comparator<File>() {

						@Override
						public int compare(File x, File y) {

							return Long.compare(y.lastModified(), x.lastModified());
						}
					});

					int added = 0;

					for(int x = 0; x < dumps.length && added < 5; x++) {

						// A dump over 20 MB is skipped rather than cut, and only dumps actually
						// added count toward the five.
						if(dumps[x].isFile() && dumps[x].length() <= 20 * 1024 * 1024 && !dumps[x].getName().equals(c.thread_dump_file)) {

							put(out, "thread_dumps/" + dumps[x].getName(), ControlPanel.tailText(dumps[x], 20 * 1024 * 1024));
							added++;
						}
					}
				}
			}

			if(c.settings) {

				progress.accept("Adding the settings, with secrets blanked");

				File prefs = new File_S(System.getProperty("crushmft.prefs", "./") + "prefs.XML");

				// prefs.XML is read whole as UTF-8 only when under 50 MB; the conf files below
				// must be under 1 MB.
				if(prefs.isFile() && prefs.length() < 50 * 1024 * 1024) {
					put(out, "settings/prefs.XML", redactXml(new String(java.nio.file.Files.readAllBytes(prefs.toPath()), "UTF8")));
				}

				// Two candidates: the product conf in the working folder and the Windows service
				// conf path built from the service base; each goes in under its own file name.
				for(String conf : new String[] { "./" + app + ".conf", com.branevik.client.Common.windows_service_conf(Common.serviceBase()) }) {

					File f = new File_S(conf);

					if(f.isFile() && f.length() < 1024 * 1024) {
						put(out, "settings/" + f.getName(), redactConf(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8")));
					}
				}
			}
		}
		finally {

			// The finally block closes the stream even when a step throws, and the exception still
			// reaches the caller.
			out.close();
		}

		return zip;
	}

	/**
	 * A null text becomes an empty entry; text is written as UTF-8.
	 */
	static void put(ZipOutputStream out, String name, String text) throws Exception {

		out.putNextEntry(new ZipEntry(name));
		out.write((text == null ? "" : text).getBytes("UTF8"));
		out.closeEntry();
	}

	/** Names that suggest a secret: passwords, keys, tokens, cookies and the like. */
	static final String SECRET_NAME = "[A-Za-z0-9_.\\-]*(?:pass|secret|token|credential|private|api_?key|access_?key|_key|key_?id|cookie|session_id)[A-Za-z0-9_.\\-]*";

	/**
	 * Matches an element whose tag name fits SECRET_NAME, with the closing tag repeated through
	 * the backreference and a text-only body; e.g. <user_pass>abc</user_pass> gives group 1
	 * "user_pass" and group 2 "abc". Elements holding child elements do not match.
	 */
	static final Pattern SECRET_ELEMENT = Pattern.compile("<(" + SECRET_NAME + ")>([^<]+)</\\1>", Pattern.CASE_INSENSITIVE);

	/** user:password@ in a URL. */
	static final Pattern URL_USERINFO = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*://)([^:/@\\s<>\"]*):([^@\\s<>\"/]+)@");

	/** Name endings of settings that hold no secret. */
	static final Pattern NOT_SECRET_NAME = Pattern.compile(".*(_timeout|_minutes|_seconds|_secs|_days|_hours|_length|_rule|_rules|_chars|_enable|_enabled|_protocols|_size|_keysize|_supported|_location|_url|_path|_file|_list|_count|_attempts|_needed|_exchanges|_also|_mode|_type|_method|_methods|_algorithm|_algorithms|_format|_keywords|_field|_fields|_blacklist|_history|_uppers|_lowers|_numbers|_specials|_encryption|_message|_subject|_browser|_body|_text)$", Pattern.CASE_INSENSITIVE);

	/** Values that are booleans or numbers. */
	static final Pattern PLAIN_VALUE = Pattern.compile("(?i)true|false|yes|no|-?\\d+(\\.\\d+)?");

	/**
	 * Order matters: empty, true and false are never blanked; a name ending in a surely secret
	 * word is blanked even for numbers; then numbers and booleans are kept; then names ending like
	 * a count, size or path are kept; anything else is blanked. Example: "token_length"="32" is
	 * kept, "ftp_password"="1234" is blanked.
	 */
	static boolean secretValue(String name, String value) {

		value = value.trim();

		if(value.equals("") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {

			return false;
		}

		/** The name alone says it is a secret. */
		if(SURELY_SECRET_NAME.matcher(name).matches()) {

			return true;
		}

		/** Booleans and numbers are not secrets. */
		if(PLAIN_VALUE.matcher(value).matches()) {

			return false;
		}

		/** Settings whose name ends like a count, size, path or the like are kept. */
		if(NOT_SECRET_NAME.matcher(name).matches()) {

			return false;
		}

		return true;
	}

	/** Names that are surely a secret, whatever the value. */
	static final Pattern SURELY_SECRET_NAME = Pattern.compile("(?i).*(pass|passwd|password|secret|token|api_?key|access_?key|secret_?key|private_?key|pass_?phrase)");

	static String redactXml(String xml) {

		Matcher m = SECRET_ELEMENT.matcher(xml);
		StringBuffer sb = new StringBuffer();

		while(m.find()) {

			if(secretValue(m.group(1), m.group(2))) {

				// quoteReplacement keeps any $ or \ in the text from being read as group
				// references.
				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("<" + m.group(1) + ">*** blanked ***</" + m.group(1) + ">"));
			}
			else {

				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(0)));
			}
		}

		m.appendTail(sb);

		/** Then blank passwords in URLs. */
		return URL_USERINFO.matcher(sb.toString()).replaceAll("$1$2:***@");
	}

	/** Conf files use key=value or key:value; other lines pass through with only URL passwords blanked. */
	static String redactConf(String text) {

		StringBuffer sb = new StringBuffer();
		// Group 2 is everything after the first = or : on the line; secretValue trims it. A
		// blanked line keeps its name and separator.
		Pattern secret = Pattern.compile("^\\s*(" + SECRET_NAME + ")\\s*[=:](.*)$", Pattern.CASE_INSENSITIVE);

		// The -1 limit keeps trailing empty pieces, and every piece is rejoined with '\n', so CRLF
		// line breaks become LF.
		for(String line : text.split("\\r?\\n", -1)) {

			Matcher m = secret.matcher(line);

			if(m.matches() && secretValue(m.group(1), m.group(2))) {

				line = line.substring(0, m.start(2)) + "*** blanked ***";
			}

			sb.append(URL_USERINFO.matcher(line).replaceAll("$1$2:***@")).append('\n');
		}

		return sb.toString();
	}

	/** The program's jar and the plugin jars, one per line, with size, date and SHA-256. */
	static String filesText() {

		StringBuffer sb = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		List<File> files = new ArrayList<>();
		// The main jar comes first, then the jars of plugins and plugins/lib, each folder sorted
		// by File's natural path order.
		File jar = new File(home(), app + ".jar");

		if(jar.isFile()) {

			files.add(jar);
		}

		for(String d : new String[] { "plugins", "plugins/lib" }) {

			File[] list = new File(home(), d).listFiles();

			if(list == null) {

				continue;
			}

			java.util.Arrays.sort(list);

			for(File f : list) {

				if(f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {

					files.add(f);
				}
			}
		}

		for(File f : files) {

			// Paths are shown relative to home() with forward slashes, e.g. "plugins/lib/x.jar".
			String name = home().toPath().relativize(f.toPath()).toString().replace('\\', '/');

			sb.append(name + "  " + f.length() + " bytes  " + sdf.format(new Date(f.lastModified())) + "  sha256 " + sha256(f) + '\n');
		}

		return sb.toString();
	}

	/**
	 * Reads the file in 64 KB chunks and returns the digest as 64 lowercase hex digits; any
	 * failure returns "?" so one unreadable jar does not stop the listing.
	 */
	static String sha256(File f) {

		try {

			MessageDigest md = MessageDigest.getInstance("SHA-256");

			InputStream in = new FileInputStream(f);

			try {

				byte[] b = new byte[65536];

				int r;

				while((r = in.read(b)) >= 0) {

					md.update(b, 0, r);
				}
			}
			finally {

				in.close();
			}

			StringBuffer sb = new StringBuffer();

			for(byte x : md.digest()) {

				sb.append(String.format("%02x", x & 0xff));
			}

			return sb.toString();
		}
		catch(Exception e) {

			return "?";
		}
	}

	static String backupsText() {

		StringBuffer sb = new StringBuffer();

		// Reusing backups() gives the same newest-first order and leaves out the current version.
		JSONArray b = backups();

		if(b.size() == 0) {

			sb.append("No versions in " + ControlPanel.canonical(backupFolder()) + '\n');
		}

		for(int x = 0; x < b.size(); x++) {

			JSONObject o = (JSONObject)b.get(x);

			// time is read as a Long, and a time of 0 prints as the epoch date.
			sb.append((String)o.get("version") + "  signed " + new Date(((Long)o.get("time")).longValue()) + "  " + o.get("size") + " bytes  " + o.get("id") + (Boolean.TRUE.equals(o.get("bad")) ? "  (failed to start before)" : "") + '\n');
		}

		return sb.toString();
	}

	/** Java's properties, leaving out those whose name suggests a secret, and the JVM arguments with such -D values blanked. */
	static String javaText() {

		// The TreeMap sorts the properties by name.
		Map<String, String> sorted = new TreeMap<>();

		Pattern secret = Pattern.compile(SECRET_NAME, Pattern.CASE_INSENSITIVE);

		Properties p = System.getProperties();

		for(String k : p.stringPropertyNames()) {

			// Properties whose whole name fits SECRET_NAME are left out entirely, not blanked.
			if(secret.matcher(k).matches()) {

				continue;
			}

			sorted.put(k, p.getProperty(k));
		}

		StringBuffer sb = new StringBuffer();

		for(Map.Entry<String, String> e : sorted.entrySet()) {

			// Newlines are escaped so each property stays on one line.
			sb.append(e.getKey() + "=" + e.getValue().replace("\n", "\\n").replace("\r", "\\r") + '\n');
		}

		List<String> args = new ArrayList<>();

		for(String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {

			// indexOf('=') > 2 requires a name between -D and '='; e.g. "-Ddb.password=x" becomes
			// "-Ddb.password=*** blanked ***", while arguments such as -Xmx pass unchanged.
			if(a.startsWith("-D") && a.indexOf('=') > 2 && secret.matcher(a.substring(2, a.indexOf('='))).matches()) {

				a = a.substring(0, a.indexOf('=') + 1) + "*** blanked ***";
			}

			args.add(a);
		}

		sb.append("\nJVM arguments: " + String.join(" ", args) + '\n');

		return sb.toString();
	}

}
