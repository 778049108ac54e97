package branevik.ai;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.watch.Spend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/** Everything the assistant keeps: the usage counters and the
 *  history on disk in the prefs folder, and the in-memory copies of
 *  scenarios that are being prepared (Prepared below). Questions and
 *  answers in the history are stored encrypted.
 */
public class AiStore {
	/**
	 * Lives only in memory and is handed out once by take; created marks the start of its
	 * PREPARED_LIFE.
	 */
	public static class Prepared {
		public String id;
		public String owner;
		public String scenario;
		public String text;
		public String note = "";
		public Properties counts = new Properties();
		/** What was replaced, for the confirmation view. */
		public AiCleaner.Names names = new AiCleaner.Names();
		public long created = System.currentTimeMillis();
		public boolean truncated = false;
		public int originalBytes = 0;
		/** Which source this came from. */
		public String source;
	}

	public static synchronized long questionsToday() {
		return Long.parseLong(usage().getProperty("questions_" + today(), "0"));
	}

	/**
	 * 30 minutes, that is 1,800,000 ms, counted from Prepared.created.
	 */
	static final long PREPARED_LIFE = 30 * 60 * 1000;

	static String prefsFolder() {
		return ConfigFolder.path();
	}

	/**
	 * Local-time date key. The fixed yyyy-MM-dd form sorts as text in date order, which the 90-day
	 * sweep in addTokens relies on.
	 */
	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// ---------------------------------------------------------- usage

	static Properties usage = null;

	/**
	 * Loaded once. A missing or unreadable file gives empty counters rather than an error to the
	 * caller.
	 */
	static synchronized Properties usage() {
		if (usage == null) {
			Object o = null;
			try {
				File_S f = new File_S(prefsFolder() + "ai_usage.XML");
				if (f.exists()) {
					o = Common.readXMLObject(f.getPath());
				}
			} catch (Exception e) {
				Log.log("SERVER", 0, "AI assistant: usage file: " + e);
			}
			usage = o instanceof Properties ? (Properties) o : new Properties();
		}
		return usage;
	}

	/** Tokens used today, across everyone. */
	public static synchronized long tokensToday() {
		return Long.parseLong(usage().getProperty("tokens_" + today(), "0"));
	}

	public static synchronized void addTokens(long n, String who) {
		Properties u = usage();
		String d = today();
		u.put("tokens_" + d, String.valueOf(Long.parseLong(u.getProperty("tokens_" + d, "0")) + n));
		// Puts today's question count in place, unchanged, so it is written out with the tokens.
		u.put("questions_" + d, u.getProperty("questions_" + d, "0"));
		// drop counters older than 90 days, so the file does not grow forever
		Vector old = new Vector();
		Enumeration e = u.keys();
		String cutoff = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 90L * 24 * 3600 * 1000));
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			int us = k.indexOf('_');
			// Keys are "tokens_" or "questions_" plus a date. The part after the first underscore
			// is compared as text against the cutoff.
			if (us > 0 && k.substring(us + 1).compareTo(cutoff) < 0) {
				old.addElement(k);
			}
		}
		for (int x = 0; x < old.size(); x++) {
			u.remove(old.elementAt(x));
		}
		// The only place the usage file is written, so the increments from countQuestion reach
		// disk on the next addTokens.
		try {
			Common.writeXMLObject(prefsFolder() + "ai_usage.XML", u, "ai_usage");
		} catch (Exception ex) {
			Log.log("SERVER", 0, "AI assistant: usage file: " + ex);
		}
	}

	/**
	 * Memory only; see addTokens for when it is saved.
	 */
	public static synchronized void countQuestion() {
		Properties u = usage();
		String d = today();
		u.put("questions_" + d, String.valueOf(Long.parseLong(u.getProperty("questions_" + d, "0")) + 1));
	}

	/** The refusal from the daily token budget, otherwise the one from
	 *  the shared spend check. */
	public static String budgetRefusal() {
		// A budget of zero or less means no daily cap, and only the shared spend check decides.
		long budget = AiSettings.dailyBudget();
		if (budget > 0 && tokensToday() >= budget) {
			return "The AI assistant's daily budget of " + budget + " tokens is spent (ai_daily_budget). It opens again tomorrow, or raise the budget.";
		}
		return Spend.refusal("assistant", 0.0);
	}

	// -------------------------------------------- per-user question rate

	static final Properties asked = new Properties();

	/**
	 * @return a refusal text when this user has asked too often in
	 *         the last hour, otherwise null (the question counts).
	 */
	public static String askRefusal(String who) {
		int limit = AiSettings.questionsPerHour();
		if (limit <= 0) {
			return null;
		}
		long now = System.currentTimeMillis();
		synchronized (asked) {
			Vector v = (Vector) asked.get(who);
			if (v == null) {
				v = new Vector();
				asked.put(who, v);
			}
			// Timestamps are appended in order, so the oldest is at the front; drop those more
			// than an hour old.
			while (v.size() > 0 && now - ((Long) v.elementAt(0)).longValue() > 3600000L) {
				v.removeElementAt(0);
			}
			// A refused question is not recorded, so retrying does not push the wait further out.
			if (v.size() >= limit) {
				return "You asked " + v.size() + " questions in the last hour, the limit of ai_questions_per_hour. Try again later.";
			}
			v.addElement(now);
			return null;
		}
	}

	// ---------------------------------------------- prepared scenarios

	static final Properties prepared = new Properties();

	/** Stores a prepared scenario and gives it its id. Expired ones
	 *  are swept here. */
	public static Prepared keep(Prepared p) {
		synchronized (prepared) {
			long now = System.currentTimeMillis();
			// Expired entries are removed only here; take just refuses them.
			Iterator i = prepared.values().iterator();
			while (i.hasNext()) {
				if (now - ((Prepared) i.next()).created > PREPARED_LIFE) {
					i.remove();
				}
			}
			// The time in base 36 plus an 8-character part from makeBoundary.
			p.id = "prep-" + Long.toString(now, 36) + "-" + Common.makeBoundary(8);
			prepared.put(p.id, p);
		}
		return p;
	}

	/**
	 * One-shot: a scenario is sent once, then it is gone.
	 * @return null when the id is unknown, expired, or belongs to
	 *         someone else.
	 */
	public static Prepared take(String id, String owner) {
		synchronized (prepared) {
			Prepared p = (Prepared) prepared.get(id);
			// A wrong owner or an expired entry leaves it in the map, so its owner can still take
			// it until it expires.
			if (p == null || !p.owner.equals(owner) || System.currentTimeMillis() - p.created > PREPARED_LIFE) {
				return null;
			}
			prepared.remove(id);
			return p;
		}
	}

	// -------------------------------------------------------- history

	static Vector history = null;

	static synchronized Vector history() {
		if (history == null) {
			Object o = null;
			try {
				File_S f = new File_S(prefsFolder() + "ai_history.XML");
				if (f.exists()) {
					o = Common.readXMLObject(f.getPath());
				}
			} catch (Exception e) {
				Log.log("SERVER", 0, "AI assistant: history file: " + e);
			}
			history = o instanceof Vector ? (Vector) o : new Vector();
		}
		// prune entries older than the retention
		long keep = AiSettings.historyDays() * 24L * 3600 * 1000;
		long now = System.currentTimeMillis();
		// Backwards, so a removal does not skip the next entry.
		for (int x = history.size() - 1; x >= 0; x--) {
			// Zero days clears everything. An entry without a time counts as time 0 and is
			// dropped.
			if (keep == 0 || now - Long.parseLong(((Properties) history.elementAt(x)).getProperty("time", "0")) > keep) {
				history.removeElementAt(x);
			}
		}
		return history;
	}

	public static synchronized void record(Properties entry, String question, String answer) {
		// Zero or fewer days keeps no history at all.
		if (AiSettings.historyDays() <= 0) {
			return;
		}
		try {
			// The caller's entry is changed in place and receives the encrypted texts.
			entry.put("question", com.branevik.client.Common.encryptDecrypt(question, true));
			entry.put("answer", com.branevik.client.Common.encryptDecrypt(answer, true));
			Vector h = history();
			h.addElement(entry);
			// Entries are appended, so the oldest are at the front; at most 2000 are kept.
			while (h.size() > 2000) {
				h.removeElementAt(0);
			}
			Common.writeXMLObject(prefsFolder() + "ai_history.XML", h, "ai_history");
		} catch (Exception e) {
			Log.log("SERVER", 0, "AI assistant: history file: " + e);
		}
	}

	/** Newest first. Only the caller's own, unless it is the root. */
	public static synchronized Vector historyFor(String who, boolean root, int limit) {
		Vector out = new Vector();
		Vector h = history();
		// Walking from the end gives newest first. A limit of zero or less returns nothing.
		for (int x = h.size() - 1; x >= 0 && out.size() < limit; x--) {
			Properties p = (Properties) h.elementAt(x);
			if (root || p.getProperty("who", "").equals(who)) {
				// A clone, so decrypted text never replaces the encrypted text held in history.
				Properties c = (Properties) p.clone();
				try {
					c.put("question", com.branevik.client.Common.encryptDecrypt(p.getProperty("question", ""), false));
					c.put("answer", com.branevik.client.Common.encryptDecrypt(p.getProperty("answer", ""), false));
				} catch (Exception e) {
					// A failed decrypt still lists the entry, with the error in place of the
					// answer.
					c.put("question", "");
					c.put("answer", "(cannot be read on this server: " + e.getMessage() + ")");
				}
				out.addElement(c);
			}
		}
		return out;
	}

}
