/*
 * Answers the admin troubleshooting and anonymizer commands, each as a JSON string. run refuses on
 * a DMZ server, URL-decodes the free-text fields named in TEXT, and hands the request to
 * troubleshoot or anonymize. It turns the Properties and Vector tree they return into JSON through
 * json, and the exception type picks the error code. troubleshoot works on saved cases through
 * Cases, LogSearch, Checks, DebugWindow and Bundle. anonymize writes an output, a key and a name
 * file under one new id, which downloadFile and downloadName later find again by that id.
 */
package branevik.troubleshoot;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.ai.AiCleaner;
import branevik.handlers.Common;
import branevik.handlers.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class TroubleshootCommands {

	/**
	 * handles accepts all three names, but run itself dispatches only troubleshoot and anonymize
	 * and answers any other name with an "unknown" error.
	 */
	public static final String[] COMMANDS = {"troubleshoot", "troubleshootDownload", "anonymize"};

	/**
	 * Request keys that decoded URL-decodes; every other key is passed on exactly as it arrived.
	 */
	static final String[] TEXT = {"title", "description", "notes", "username", "ip", "job", "protocol",
		"words", "keep", "text", "data", "name", "serverGroup", "file", "range", "since", "until", "problem"};

	public static boolean handles(String command) {
		for(int x = 0; x < COMMANDS.length; x++) {
			if(COMMANDS[x].equalsIgnoreCase(command)) {
				return true;
			}
		}
		return false;	

	}
	/**
	 * The command is not looked at: only a non-null site string containing "(CONNECT)" is allowed.
	 */
	public static boolean allowed(String command, String site) {
		return site != null && site.indexOf("(CONNECT)") >= 0;

	}

	public static String error(String code, String message) {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();

	}

	/**
	 * Works on a clone, so the caller's request keeps its encoded values; keys that are absent
	 * stay absent.
	 */
	static Properties decoded(Properties request) {
		Properties r = (Properties)request.clone();
		for(int x = 0; x < TEXT.length; x++) {
			if(r.containsKey(TEXT[x])) {
				r.put(TEXT[x], Common.url_decode(r.getProperty(TEXT[x])));
			}
		}
		return r;

	}
	/**
	 * The error code comes from the exception type: IllegalArgumentException gives "invalid",
	 * which includes a NumberFormatException from Long.parseLong in the live action.
	 * IllegalStateException gives "busy". Anything else is logged and gives "failed", with the
	 * message or, when that is null, the throwable's own string.
	 */
	public static String run(String command, Properties request, String site, String by) {
		try {
			if(com.branevik.client.Common.dmz_mode) {
				return error("dmz", "A DMZ server is troubleshot from its internal server.");
			}
			Properties r = decoded(request);
			Object o;
			if(command.equalsIgnoreCase("troubleshoot")) {
				o = troubleshoot(r, by);
			} else if(command.equalsIgnoreCase("anonymize")) {
				o = anonymize(r, by);
			} else {
				return error("unknown", "Unknown command " + command + ".");
			}
			// Both handlers return Properties, so json always yields a JSONObject here.
			return ((JSONObject)json(o)).toJSONString();
		} catch(IllegalArgumentException e) {
			return error("invalid", e.getMessage());
		} catch(IllegalStateException e) {
			return error("busy", e.getMessage());
		} catch(Throwable e) {
			Log.log("SERVER", 1, e);
			return error("failed", String.valueOf(e.getMessage() == null ? e : e.getMessage()));
		}
	}

	/**
	 * A missing key falls back to def, and so does unparsable text, while whitespace is trimmed
	 * first: " 5 " gives 5 and "abc" gives def.
	 */
	static int num(Properties r, String key, int def) {
		try {
			return Integer.parseInt(r.getProperty(key, String.valueOf(def)).trim());
		} catch(NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Actions that need no case are answered first. Every other action loads the case by id and
	 * lets DebugWindow settle it before acting. Whatever the action, the current debug window
	 * status is added to the reply when there is one.
	 */
	static Object troubleshoot(Properties r, String by) throws Exception {
		String action = r.getProperty("action", "list");
		Properties out = new Properties();
		if(action.equals("list")) {
			out.put("cases", Cases.list());

		} else if(action.equals("status")) {

		} else if(action.equals("jobs")) {
			// Job names are returned as Jobs.names() gives them, with no decoding or sorting here.
			out.put("jobs", Jobs.names());

		} else if(action.equals("groups")) {
			out.put("groups", new Vector(Checks.serverGroups()));

		} else if(action.equals("smb_status")) {
			out.put("smb", SmbCapture.status());

		} else if(action.equals("smb_start")) {
			out.put("smb", SmbCapture.start(r, by));

		} else if(action.equals("smb_stop")) {
			out.put("smb", SmbCapture.stop(by, null));

		} else if(action.equals("smb_delete")) {
			out.put("smb", SmbCapture.delete(r.getProperty("files", ""), by));

		} else if(action.equals("save")) {
			Properties c = Cases.put(r, by);
			// A save with no id makes a new case, so only that creation is logged.
			if(r.getProperty("id", "").equals("")) {
				Log.log("SERVER", 0, "Troubleshoot: case " + c.getProperty("id") + " made by " + by + ".");
			}
			out.put("case", c);

		} else {
			String id = r.getProperty("id", "");
			Properties c = Cases.load(id);
			DebugWindow.settle(c);

			if(action.equals("get")) {
				out.put("case", c);
				out.put("files", Bundle.list(id));
				out.put("has_key", String.valueOf(new File(Cases.folder(id) + "key.txt").exists()));

			} else if(action.equals("delete")) {
				Cases.delete(id);
				Log.log("SERVER", 0, "Troubleshoot: case " + id + " deleted by " + by + ".");
				out.put("deleted", id);

			} else if(action.equals("find")) {
				// The start time is kept only to report the search's duration in the log line
				// below.
				long t = System.currentTimeMillis();
				LogSearch.Result res = LogSearch.run(c);
				Vector checks = Checks.run(c);

				// Reloaded under the cases' lock, so what was saved during the search is kept.
				synchronized (Cases.lock) {
				c = Cases.load(id);
				c.put("found_lines", String.valueOf(res.lines));
				c.put("found_sessions", String.valueOf(res.sessions.size()));
				c.put("found_errors", String.valueOf(res.errors));
				c.put("found_server_errors", String.valueOf(res.serverErrors));
				c.put("found_at", String.valueOf(System.currentTimeMillis()));
				c.put("found_summary", res.toProperties());
				c.put("checks", checks);
				Cases.save(c);
				}

				Log.log("SERVER", 0, "Troubleshoot: case " + id + " searched by " + by + ": " +
						res.lines + " line(s) in " + res.files + " log(s), " + (System.currentTimeMillis() - t) + " ms.");

				// The reply carries the case as reloaded under the lock, the summary, the checks,
				// the error samples and at most the last 256 KB of found.log.
				out.put("case", c);
				out.put("summary", res.toProperties());
				out.put("checks", checks);
				out.put("errors", new Vector(res.errorSamples));
				out.put("text", tail(new File(Cases.folder(id) + "found.log"), 256 * 1024));

			} else if(action.equals("capture")) {
				DebugWindow.capture(c, num(r, "minutes", 3), num(r, "level", 2), by);
				// The case is loaded again after capture, watch or stop, so the reply shows what
				// those calls stored in it.
				out.put("case", Cases.load(id));

			} else if(action.equals("watch")) {
				DebugWindow.watch(c, num(r, "hours", 4), num(r, "burst", 2),
						num(r, "bursts", 5), num(r, "level", 2), by);
				out.put("case", Cases.load(id));

			} else if(action.equals("stop")) {
				out.put("stopped", String.valueOf(DebugWindow.stop(id, by)));
				out.put("case", Cases.load(id));

			} else if(action.equals("live")) {
				// The screen asks for the bytes written since the last answer.
				String which = r.getProperty("which", "matched");
				// Any other value falls back to "matched", so only these four fixed names can
				// become part of the path.
				if(!which.equals("matched") && !which.equals("capture") &&
						!which.equals("found") && !which.equals("errors")) {
					which = "matched";
				}
				File f = new File(Cases.folder(id) + which + ".log");
				long offset = Long.parseLong(r.getProperty("offset", "-1"));
				long size = f.exists() ? f.length() : 0L;
				// The default offset of -1, or one past the end, starts the reply at the last 64
				// KB: for a 100000-byte file that is offset 34464, and 65536 bytes are read.
				if(offset < 0 || offset > size) {
					offset = Math.max(0, size - (64 * 1024));
				}
				long[] used = new long[1];
				// At most 256 KB are sent per answer. The next offset adds only the bytes kept, so
				// a UTF-8 character split at the end is read again next time.
				out.put("text", read(f, offset, (int)Math.min(256 * 1024, size - offset), used));
				out.put("offset", String.valueOf(offset + used[0]));
				out.put("size", String.valueOf(size));
				out.put("case", c);

			} else if(action.equals("build")) {
				out.putAll(Bundle.build(c, r, by));
				out.put("case", Cases.load(id));

			} else if(action.equals("preview")) {
				out.put("file", Bundle.preview(id, r.getProperty("file", "README.txt")));

			} else if(action.equals("key")) {
				File k = new File(Cases.folder(id) + "key.txt");
				// Only the first 1 MB of the key file is returned; an empty string means the case
				// has no key.
				out.put("key", k.exists() ? Anonymizer.head(k, 1024 * 1024) : "");

			} else {
				throw new IllegalArgumentException("Unknown action " + action + ".");
			}
		}

		// DebugWindow.status() may be null, and then the reply has no "window" entry.
		Properties w = DebugWindow.status();
		if(w != null) {
			out.put("window", w);
		}
		return out;

	}

	/** The last max bytes of a file, starting at the first whole line after the cut. */
	static String tail(File f, int max) throws Exception {
		// Example: for a 300 KB file and max 256 KB, start is 45056. The text before the first
		// newline is dropped, since it is most likely a partial line.
		if(!f.exists()) { return ""; }
		long start = Math.max(0, f.length() - max);
		String s = read(f, start, (int)(f.length() - start), new long[1]);
		if(start > 0 && s.indexOf('\n') >= 0) {
			s = s.substring(s.indexOf('\n') + 1);
		}
		return s;
	}

	/**
	 * Reads len bytes from an offset and drops a UTF-8 character cut off at the end.
	 * used[0] gets the number of bytes kept.
	 */
	static String read(File f, long offset, int len, long[] used) throws Exception {
		// used[0] is set to zero first, so the early return reports that no bytes were kept.
		used[0] = 0;
		if(!f.exists() || len <= 0) { return ""; }
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			raf.seek(offset);
			byte[] b = new byte[len];
			raf.readFully(b);
			int end = b.length;
			int i = end - 1;
			int cont = 0;
			// Steps back over at most three trailing continuation bytes (10xxxxxx) to reach the
			// lead byte of the last character.
			while(i >= 0 && (b[i] & 0xC0) == 0x80 && cont < 3) {
				i--;
				cont++;
			}
			// The lead byte gives the character's length: 110xxxxx needs 1 more byte, 1110xxxx
			// needs 2, and anything else needs 3. Example: ending in E2 82, cont is 1 and need is
			// 2, so both bytes are dropped. Ending in E2 82 AC, cont is 2, so the character is
			// kept.
			if(i >= 0 && (b[i] & 0xC0) == 0xC0) {
				int need = (b[i] & 0xE0) == 0xC0 ? 1 : ((b[i] & 0xF0) == 0xE0 ? 2 : 3);
				if(cont < need) {
					end = i;
				}
			}
			used[0] = end;
			return new String(b, 0, end, "UTF8");
		} finally {
			raf.close();
		}
	}

	/**
	 * Every log this server has: the one it is writing, the rolled ones, and the job logs.
	 */
	static Vector serverLogs() throws Exception {
		// The current log comes first, then up to 100 rolled logs (the current one is passed to
		// addFolder as the file to skip), then up to 100 job logs.
		Vector out = new Vector();

		File cur = LogSearch.currentLog();
		if(cur.exists()) { out.addElement(logRow("current", cur)); }

		addFolder(out, "rolled", LogSearch.rolledFolder(), 100, cur);
		addFolder(out, "jobs", LogSearch.jobLogFolder(), 100, null);
		return out;
	}
	static void addFolder(Vector out, String where, File dir, int max, File skip) throws Exception {
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// added.
		File[] all = dir.listFiles();
		if(all == null) { return; }
		// Sorted newest first, so the max cap keeps the most recently modified logs.
		Arrays.sort(all, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		int n = 0;
		for(int x = 0; x < all.length && n < max; x++) {
			if(all[x].isFile() && all[x].getName().toLowerCase().endsWith(".log") &&
					(skip == null || !all[x].getCanonicalPath().equals(skip.getCanonicalPath()))) {
				out.addElement(logRow(where, all[x]));
				n++;
			}
		}
	}
	static Properties logRow(String where, File f) {
		Properties p = new Properties();
		p.put("where", where);
		p.put("file", f.getName());
		p.put("size", String.valueOf(f.length()));
		p.put("modified", String.valueOf(f.lastModified()));
		return p;
	}
	/** A log by name, and nothing more than that: no path the caller handed us is ever trusted. */
	static File serverLog(String where, String file) throws Exception {
		// The name must be a bare file name: any separator or ".." is refused before a path is
		// built.
		if(file == null || file.equals("") || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0 || file.indexOf("..") >= 0) {
			throw new IllegalArgumentException("No such log.");
		}
		File f;
		if(where.equals("current")) {
			f = LogSearch.currentLog();
			// For the current log the name only confirms the choice: it must equal the live log's
			// own name.
			if(!f.getName().equals(file)) { throw new IllegalArgumentException("No such log."); }
		} else if(where.equals("rolled")) {
			f = new File(LogSearch.rolledFolder(), file);
		} else if(where.equals("jobs")) {
			f = new File(LogSearch.jobLogFolder(), file);
		} else {
			throw new IllegalArgumentException("No such log.");
		}
		// Whichever folder was chosen, the result must be an existing regular file.
		if(!f.isFile()) { throw new IllegalArgumentException("No such log: " + file + "."); }
		return f;
	}

	/**
	 * "files" and "piece" return early and write no output. Every other kind shares one rules
	 * object, one Names table and one Counts. The table's placeholder-to-value pairs become the
	 * key file, and the counts become the reply's statistics.
	 */
	static Object anonymize(Properties r, String by) throws Exception {
		String kind = r.getProperty("kind", "log");
		Properties out = new Properties();

		if(kind.equals("files")) {
			out.put("logs", serverLogs());
			out.put("groups", new Vector(Checks.serverGroups()));
			return out;

		} else if(kind.equals("piece")) {
			String id = r.getProperty("upload_id", "");
			// The first piece of an upload comes without an id and gets a fresh one. The client
			// sends that id with later pieces, and the reply reports the size appendPiece returns.
			if(id.equals("")) { id = Anonymizer.newId(); }
			out.put("upload_id", id);
			out.put("size", String.valueOf(Anonymizer.appendPiece(id, r.getProperty("data", ""))));
			return out;
		}

		// Only the exact value "false" turns names off; a missing key or any other value keeps
		// them on.
		boolean names = !r.getProperty("names", "true").equals("false");
		AiCleaner.Rules rules = Anonymizer.rules(r, names);
		AiCleaner.Names table = new AiCleaner.Names();
		Anonymizer.Counts counts = new Anonymizer.Counts();

		String id = Anonymizer.newId();
		File dir = new File(Anonymizer.outFolder());
		dir.mkdirs();
		File result = Anonymizer.output(id, "out");
		long t = System.currentTimeMillis();
		String fileName;

		if(kind.equals("log")) {
			String source = r.getProperty("source", "text");

			if(source.equals("text")) {
				String text = r.getProperty("text", "");
				// The limit is counted in characters of the decoded text, 5242880 of them.
				if(text.length() > 5 * 1024 * 1024) {
					throw new IllegalArgumentException("Pasted text may be 5 MB at most. Drop the file instead, or pick the server's own log.");
				}
				Bundle.writeText(result, Anonymizer.text(text, rules, table, counts));
				fileName = "log_anonymized.txt";

			} else if(source.equals("upload")) {
				File in = Anonymizer.output(r.getProperty("upload_id", ""), "in");
				if(!in.exists()) {
					throw new IllegalArgumentException("The dropped file did not arrive. Drop it again.");
				}
				Anonymizer.file(in, result, 0, rules, table, counts);
				// The uploaded input is deleted once it has been anonymized, so the same upload_id
				// cannot be used twice.
				in.delete();
				// Example: "my log.txt" becomes "my_log.txt" and then "my_log_anonymized.txt".
				// "report" gets ".txt". ".bashrc" has its dot at index 0, so it becomes
				// ".bashrc_anonymized.txt".
				String n = r.getProperty("name", "log.txt").replaceAll("[^A-Za-z0-9._-]", "_");
				fileName = (n.indexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n) +
						"_anonymized" + (n.indexOf('.') > 0 ? n.substring(n.lastIndexOf('.')) : ".txt");

			} else if(source.equals("server")) {
				File f = serverLog(r.getProperty("where", ""), r.getProperty("file", ""));
				Anonymizer.file(f, result, 50L * 1024 * 1024, rules, table, counts);
				String n = f.getName();
				fileName = n.substring(0, n.lastIndexOf('.')) + "_anonymized.log";

			} else {
				throw new IllegalArgumentException("Unknown source " + source + ".");
			}

		} else if(kind.equals("user")) {
			String user = r.getProperty("username", "").trim();
			String group = r.getProperty("serverGroup", "").trim();
			if(user.equals("")) { throw new IllegalArgumentException("Pick a user."); }
			// An empty server group defaults to MainUsers.
			if(group.equals("")) { group = "MainUsers"; }
			Bundle.writeText(result, Anonymizer.userXml(group, user, rules, table, counts));
			fileName = "user_anonymized.xml";

		} else if(kind.equals("job")) {
			// The job name comes from "job" or, when that is missing, from "name".
			String job = r.getProperty("job", r.getProperty("name", "")).trim();
			if(job.equals("")) { throw new IllegalArgumentException("Pick a job."); }
			StringBuilder sb = new StringBuilder(Anonymizer.jobXml(job, rules, table, counts));

			if(r.getProperty("include_runs", "false").equals("true")) {
				File jf = Jobs.find(job);
				// Up to three run logs are added. Each is anonymized with the same table into a
				// temporary file, and the first 10 MB of it is appended under a numbered header.
				// Then the file is deleted.
				File[] runs = Jobs.runLogs(Jobs.settings(jf), job, 3);
				for(int x = 0; x < runs.length; x++) {
					File tmp = new File(Anonymizer.outFolder() + id + ".run" + x);
					Anonymizer.file(runs[x], tmp, 10L * 1024 * 1024, rules, table, counts);
					sb.append("\r\n\r\n==== run log ").append(x + 1).append(" (")
					.append(Bundle.when(String.valueOf(runs[x].lastModified()))).append(") ====\r\n");
					sb.append(Anonymizer.head(tmp, 10 * 1024 * 1024));
					tmp.delete();
				}
			}
			Bundle.writeText(result, sb.toString());
			fileName = "job_anonymized" + (r.getProperty("include_runs", "false").equals("true") ? ".txt" : ".xml");

		} else {
			throw new IllegalArgumentException("Unknown kind " + kind + ".");
		}

		// The key and the chosen download name are stored next to the output under the same id,
		// and downloadFile and downloadName read them back from there.
		Bundle.writeText(Anonymizer.output(id, "key"), Anonymizer.key(table));
		Bundle.writeText(Anonymizer.output(id, "name"), fileName);

		Log.log("SERVER", 0, "Troubleshoot: a " + kind + " was anonymized by " + by +
				" (" + counts.lines + " line(s), " + (System.currentTimeMillis() - t) + " ms).");

		out.put("id", id);
		out.put("file_name", fileName);
		out.put("size", String.valueOf(result.length()));
		out.put("text", Anonymizer.head(result, 512 * 1024));
		// "cut" is true when the output is larger than the 512 KB head sent in "text".
		out.put("cut", String.valueOf(result.length() > 512L * 1024));
		out.put("counts", counts.counts);

		Vector key = new Vector();
		Map m = table.table();
		for(Object k : m.keySet()) {
			Properties p = new Properties();
			p.put("placeholder", String.valueOf(k));
			p.put("value", String.valueOf(m.get(k)));
			key.addElement(p);
			// The listed key stops at 2000 entries, while key_size still reports the full table
			// size.
			if(key.size() >= 2000) { break; }
		}
		out.put("key", key);
		out.put("key_size", String.valueOf(m.size()));
		return out;
	}

	/** The file a download asks for: an SMB capture zip, an anonymizer output or key, or a case's zip or key. */
	public static File downloadFile(Properties request) throws Exception {
		// Three sources are checked in order: an SMB capture when kind is "smb", then an
		// anonymizer output when "out" is set, and otherwise a case folder chosen by id.
		if(request.getProperty("kind", "").equals("smb")) {
			return SmbCapture.zip(request.getProperty("files", ""));
		}
		String out = request.getProperty("out", "");
		if(!out.equals("")) {
			// Any part other than "key" means the anonymized output itself.
			File f = Anonymizer.output(out, request.getProperty("part", "out").equals("key") ? "key" : "out");
			if(!f.exists()) { throw new IllegalArgumentException("That output is gone (outputs are kept a day). Run the anonymizer again."); }
			return f;
		}
		String id = request.getProperty("id", "");
		String part = request.getProperty("part", "zip");
		File f = new File(Cases.folder(id) + (part.equals("key") ? "key.txt" : "bundle.zip"));
		if(!f.exists()) {
			throw new IllegalArgumentException(part.equals("key") ?
					"The case has no key: its zip was not anonymized." : "Build the zip first.");
		}
		return f;
	}

	/** A name that says what is inside the download. */
	public static String downloadName(Properties request) throws Exception {
		if(request.getProperty("kind", "").equals("smb")) {
			// The host name comes from a system property, and every character outside letters,
			// digits, dot and hyphen becomes an underscore.
			String host = System.getProperty("crushmft.hostname", "server").replaceAll("[^A-Za-z0-9.-]", "_");
			return "crushmft_smb_capture_" + host + "_" +
					new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date()) + ".zip";
		}
		String out = request.getProperty("out", "");
		if(!out.equals("")) {
			if(request.getProperty("part", "out").equals("key")) {
				return "anonymizer_key_keep_private.txt";
			}
			File n = Anonymizer.output(out, "name");
			// The name saved by anonymize is used when it is present, read from at most 200 bytes.
			return n.exists() ? Anonymizer.head(n, 200).trim() : "anonymized.txt";
		}
		String id = request.getProperty("id", "");
		if(request.getProperty("part", "zip").equals("key")) {
			return "troubleshoot_" + id + "_key_keep_private.txt";
		}
		String host = System.getProperty("crushmft.hostname", "server").replaceAll("[^A-Za-z0-9.-]", "_");
		Properties c = Cases.load(id);
		// The host name is left out of an anonymized bundle's file name.
		if(c.getProperty("bundle_anonymized", "false").equals("true")) { host = "server"; }

		return "crushmft_troubleshoot_" + host + "_" +
				new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date()) + "_" + id + ".zip";
	}

	/** Turns nested Properties and Vectors into JSON; anything else becomes a string. */
	static Object json(Object o) {
		// Keys become strings. Values are converted recursively, so Properties nested inside
		// Vectors, or Vectors inside Properties, become objects and arrays at any depth.
		if(o instanceof Properties) {
			JSONObject j = new JSONObject();
			Enumeration e = ((Properties)o).keys();
			while(e.hasMoreElements()) {
				String k = e.nextElement().toString();
				j.put(k, json(((Properties)o).get(k)));
			}
			return j;
		}
		if(o instanceof Vector) {
			JSONArray a = new JSONArray();
			for(int x = 0; x < ((Vector)o).size(); x++) {
				a.add(json(((Vector)o).elementAt(x)));
			}
			return a;
		}
		return o == null ? null : String.valueOf(o);
	}
}
