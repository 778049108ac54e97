package branevik.ai;

import branevik.api.ApiJson;
import branevik.handlers.SessionCrush;
import branevik.rbac.Principal;

import java.util.Date;
import java.util.Map;

/** Reads the server's log, thread dump and status over the web API, or takes pasted text, and cleans and condenses it. */
public class AiMaterial {
	/** Pulls the "detail" text out of an error answer. */
	static String problem(AiHttp h) {
		try {
			Map m = ApiJson.parseObject(h.answer);
			if (m.get("detail") != null)
				return String.valueOf(m.get("detail"));
		} catch (Exception e) {
		}
		return "status " + h.status;
	}

	/** One read from the server's own web API. */
	static AiHttp read(SessionCrush s, String path) throws Exception {
		AiHttp h = AiHttp.run(s, "GET", "/WebInterface/api/v1" + path, null, null, null, "aim" + Long.toString(System.nanoTime(), 36));
		if (h.status < 200 || h.status >= 300)
			throw new Exception("The server would not give you " + path + ": " + problem(h));
		return h;
	}

	/** Gathers the material, condenses it, and keeps the prepared text. */
	public static AiStore.Prepared prepare(SessionCrush s, Principal p, String scenario, String source, int lines, String text) throws Exception {
		AiStore.Prepared m = new AiStore.Prepared();
		m.owner = AiAssistant.who(p);
		m.scenario = scenario;
		m.source = source;
		String raw;
		boolean keepEnd = false;
		if (source.equals("log")) {
			// Asking for 0 or fewer lines means the maximum, and the count never drops below 10.
			// With a maximum of 5000, asking for 0 gives 5000 and asking for 3 gives 10.
			int n = Math.max(10, Math.min(lines <= 0 ? AiSettings.maxLogLines() : lines, AiSettings.maxLogLines()));
			// about 400 bytes a line, between 64 KB and 1 MB
			int bytes = Math.max(65536, Math.min(1048576, n * 400));
			AiHttp h = read(s, "/logs/server?length=" + bytes);
			Map log = ApiJson.parseObject(h.answer);
			String all = (log.get("text") == null) ? "" : String.valueOf(log.get("text"));
			String[] parts = all.replace("\r", "").split("\n");
			int from = Math.max(0, parts.length - n);
			// A start past 0 means the text begins inside the file. This check only matters when
			// every line read fits in n.
			if (from == 0 && parts.length > 1 && log.get("start") instanceof Number && ((Number) log.get("start")).longValue() > 0)
				from = 1; // the first line may have been cut, it is not a whole line
			StringBuilder sb = new StringBuilder();
			for (int x = from; x < parts.length; x++)
				sb.append(parts[x]).append('\n');
			raw = sb.toString();
			m.note = "the last " + (parts.length - from) + " lines of the server log" + ((log.get("first_time") == null) ? "" : ", " + log.get("first_time") + " to " + log.get("last_time"));
			// the server's live values go along with the log
			try {
				AiHttp st = read(s, "/server/status");
				String status = st.text();
				if (status.length() > 20000)
					status = status.substring(0, 20000);
				raw += "\n--- live values of the server now (/server/status) ---\n" + status + "\n";
				m.note += ", and the server's live values now";
			} catch (Exception e) {
				// without the rights, the log alone is sent
				m.note += " (the live values were not readable with your rights)";
			}
			keepEnd = true; // when cut, the newest part of the log is kept
		} else if (source.equals("threads")) {
			AiHttp h = read(s, "/server/diagnostics/threads");
			String dump = h.text();
			raw = AiThreads.condense(dump, 30, 150);
			m.note = "a thread dump taken " + new Date() + ", " + dump.length() + " characters condensed to " + raw.length();
		} else if (source.equals("text")) {
			raw = (text == null) ? "" : text;
			// Pasted text is capped at 4194304 characters before any other work.
			if (raw.length() > 4194304)
				raw = raw.substring(0, 4194304);
			// A guess that the text is a thread dump. The condensed form is used only when it is
			// shorter.
			if (raw.indexOf("java.lang.Thread.State") >= 0 || (raw.indexOf("\tat ") >= 0 && raw.indexOf("\" ") >= 0)) {
				String c = AiThreads.condense(raw, 30, 150);
				if (c.length() < raw.length())
					raw = c;
			}
			m.note = "text you pasted";
		} else {
			throw new Exception("There is no material " + source + ".");
		}
		// This is the character length of the text before cleaning.
		m.originalBytes = raw.length();
		// the cleaning rules, with the server's real user names when that option is on
		AiCleaner.Rules rules = AiKnown.rules(s);
		// A bad replace pattern stops everything before any text is sent.
		if (rules.patternError != null)
			throw new Exception(rules.patternError + " (Preferences, AI Assistant, patterns to replace).");
		AiCleaner.Result r = AiCleaner.clean(raw, rules, m.names);
		String cleaned = r.text;
		m.counts = r.counts;
		int max = AiSettings.maxSendBytes();
		if (cleaned.length() > max) {
			m.truncated = true;
			if (keepEnd) {
				cleaned = cleaned.substring(cleaned.length() - max);
				// drop the partial first line
				int nl = cleaned.indexOf('\n');
				// Only a break within the first 2000 characters is used, so one very long first
				// line is not thrown away whole.
				if (nl >= 0 && nl < 2000)
					cleaned = cleaned.substring(nl + 1);
				m.note += "; cut to the newest " + (max / 1024) + " KB (ai_max_send_kb)";
			} else {
				cleaned = cleaned.substring(0, max);
				m.note += "; cut to the first " + (max / 1024) + " KB (ai_max_send_kb)";
			}
		}
		m.text = cleaned;
		return AiStore.keep(m);
	}
}
