package branevik.watch;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

/** The log check: every error line the server logs is reduced to its template (numbers, ids,
 *  addresses, paths, quoted and bracketed values become #), and each template is counted as
 *  first|last|count. A template never seen before, once a day has been learned, and a template
 *  that comes 50 times in 10 minutes are findings of the "logs" family. The last error lines are
 *  kept for the incident material. */
public class LogCheck {

	static Properties templates = null;
	static long since = 0;
	static long lastSave = 0;
	/** The last error lines, each "time|line". */
	static final ArrayDeque<String> recent = new ArrayDeque<String>();
	/** The times of each template's lines of the last 10 minutes. */
	static final HashMap<String, ArrayDeque<Long>> bursts = new HashMap<String, ArrayDeque<Long>>();

	static final long LEARN = 24 * 3600 * 1000L;
	static final long BURST_WINDOW = 10 * 60 * 1000L;
	static final int MAX_TEMPLATES = 2000;

	static long test_now = 0;

	static long now() {
		return test_now > 0 ? test_now : System.currentTimeMillis();
	}

	static final Pattern ERROR = Pattern.compile("(?i:\\b(?:error|exception|failed|failure|fatal|severe)\\b)|[a-z](?:Exception|Error)\\b");
	static final Pattern[] VARIABLE = {
			Pattern.compile("\\[[^\\]]*\\]"),
			Pattern.compile("\"[^\"]*\"|'[^']*'"),
			Pattern.compile("[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+"),
			Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://\\S*"),
			Pattern.compile("(?<![\\w.])(?:[A-Za-z]:)?[/\\\\][^\\s,;)]*"),
			Pattern.compile("\\b[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}\\b"),
			Pattern.compile("\\b[0-9A-Fa-f]*\\d[0-9A-Fa-f]*\\b|\\d+"),
			Pattern.compile("#(?:[\\s.:,/-]*#)+")};

	/** Loads the templates and starts learning on a first start. */
	static synchronized void start() {
		templates();
	}

	/** The templates, each first|last|count; walk them holding the LogCheck class lock. */
	public static synchronized Properties templates() {
		if (templates == null) {
			Object o = WatchStore.read("logs.XML");
			Properties p = o instanceof Properties ? (Properties) o : new Properties();
			templates = p.get("templates") instanceof Properties ? (Properties) p.get("templates") : new Properties();
			since = Long.parseLong(p.getProperty("since", "0"));
			if (since == 0)
				since = now();
		}
		return templates;
	}

	public static synchronized void save() {
		if (templates == null)
			return;
		Properties p = new Properties();
		p.put("templates", templates);
		p.put("since", String.valueOf(since));
		WatchStore.write("logs.XML", p, "aiwatch_logs");
	}

	/** A line as the log wrote it: date|text. Only error lines count, and not AI Watch's own. */
	public static void line(String tag, String s) {
		if (s == null || !ERROR.matcher(s).find())
			return;
		String text = s.indexOf('|') >= 0 ? s.substring(s.indexOf('|') + 1) : s;
		if (text.startsWith("AI Watch:"))
			return;
		if (text.indexOf('\n') >= 0)
			text = text.substring(0, text.indexOf('\n')).trim();
		if (text.length() > 1000)
			text = text.substring(0, 1000);
		String tpl = template(text);
		long t = now();
		boolean fresh = false;
		int burst = 0;
		synchronized (LogCheck.class) {
			templates();
			recent.addLast(t + "|" + text);
			while (recent.size() > 2000)
				recent.pollFirst();
			String[] had = templates.getProperty(tpl, "").split("\\|");
			fresh = had.length < 3;
			templates.put(tpl, (fresh ? String.valueOf(t) : had[0]) + "|" + t + "|" + (fresh ? 1 : Long.parseLong(had[2]) + 1));
			ArrayDeque<Long> times = bursts.get(tpl);
			if (times == null) {
				times = new ArrayDeque<Long>();
				bursts.put(tpl, times);
			}
			times.addLast(t);
			while (times.peekFirst() < t - BURST_WINDOW)
				times.pollFirst();
			burst = times.size();
			if (fresh && templates.size() > MAX_TEMPLATES)
				trim();
			if (t - lastSave > BURST_WINDOW) {
				lastSave = t;
				save();
			}
		}
		if (!WatchSettings.enabled() || !WatchSettings.family("logs"))
			return;
		Properties ev = new Properties();
		ev.put("template", tpl);
		ev.put("line", text);
		if (fresh && t - since > LEARN)
			Findings.raise("logs", "new:" + tpl, "warn", "A new kind of error in the log", "The server logged an error it had not logged before: " + text, ev, false);
		long many = WatchSettings.scaled(50);
		if (burst >= many) {
			ev.put("in_10_minutes", String.valueOf(burst));
			if (Findings.isOpen("logs", "burst:" + tpl))
				Findings.stillThere("logs", "burst:" + tpl);
			else
				Findings.raise("logs", "burst:" + tpl, burst >= many * 4 ? "bad" : "warn", "An error repeats in the log", "The server logged this error " + burst + " times in 10 minutes: " + text, ev, true);
		}
	}

	/** The line with what changes from one line to the next replaced by #. */
	static String template(String text) {
		String s = text;
		for (int x = 0; x < VARIABLE.length; x++)
			s = VARIABLE[x].matcher(s).replaceAll(x == 0 ? "[#]" : "#");
		return s.length() > 300 ? s.substring(0, 300) : s;
	}

	/* Drops the templates seen least recently, down to nine tenths of the cap. */
	static void trim() {
		while (templates.size() > MAX_TEMPLATES * 9 / 10) {
			String oldest = null;
			long at = Long.MAX_VALUE;
			Enumeration<?> e = templates.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				long last = Long.parseLong(templates.getProperty(k).split("\\|")[1]);
				if (last < at) {
					at = last;
					oldest = k;
				}
			}
			templates.remove(oldest);
			bursts.remove(oldest);
		}
	}

	/** The recent error lines, newest last, that hold one of the words or have it as their template. */
	static synchronized String linesMatching(Collection<?> words, int max) {
		StringBuilder sb = new StringBuilder();
		if (words.isEmpty())
			return "";
		int n = 0;
		for (Iterator<String> i = recent.descendingIterator(); i.hasNext() && n < max;) {
			String l = i.next();
			String text = l.substring(l.indexOf('|') + 1);
			String tpl = template(text);
			for (Object w : words) {
				String word = String.valueOf(w);
				if (!word.equals("") && (text.toLowerCase().indexOf(word.toLowerCase()) >= 0 || tpl.equals(word))) {
					sb.insert(0, new java.text.SimpleDateFormat("MM-dd HH:mm:ss").format(new java.util.Date(Long.parseLong(l.substring(0, l.indexOf('|'))))) + " " + text + "\n");
					n++;
					break;
				}
			}
		}
		return sb.toString();
	}
}
