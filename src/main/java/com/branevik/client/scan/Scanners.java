/*
 * Builds the list of malware scan engines from a settings supplier and runs each upload through
 * stacked scan sessions. open() puts RulesSession over PolicySession over LaterSession.
 * LaterSession holds the bytes until SCAN_LATER before openEngine picks an engine, so a small file
 * can be settled by the SHA-256 block and allow lists or by the verdict cache. PolicySession
 * enforces the size limit and turns error, oversize, unscannable and modified verdicts into clean
 * ones where the settings allow it. RulesSession adds content rules on top. All sessions share
 * static state: the engine list keyed by its config signature, a rotation counter, the set of down
 * engines that drives Listener, a cache of parsed hash lists and an LRU verdict cache.
 */
package com.branevik.client.scan;

import com.branevik.client.GenericClient;
import com.branevik.client.ICAPProxyClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class Scanners {

	/**
	 * While this is null, configured() is false. prefs() falls back to empty Properties when the
	 * supplier or its result is null.
	 */
	public volatile static Supplier<Properties> settings = null;
	/**
	 * Byte count at which LaterSession stops gathering and connects to an engine. Smaller uploads
	 * reach an engine only from finish(), and only if the hash lists or the cache did not settle
	 * them.
	 */
	public volatile static int SCAN_LATER = 1024 * 1024;
	public volatile static Listener listener = null;
	/**
	 * Names of engines now marked down. add() and remove() report a real change, so Listener hears
	 * once per transition and not once per failure.
	 */
	static final Set<String> down_now = Collections.synchronizedSet(new HashSet<String>());

	static void noteDown(String engine, String why) {
		Listener l = listener;
		if (down_now.add(engine) && l != null) {
			try {
				// Listener exceptions are swallowed so a faulty listener cannot break a scan.
				l.down(engine, why);
			} catch (Throwable e) {
			}
		}
	}

	static void noteUp(String engine) {
		Listener l = listener;
		if (down_now.remove(engine) && l != null) {
			try {
				l.back(engine);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Signature of the config the current engines were built from. It starts as null, so the first
	 * refresh always builds, even an empty list for a signature of "".
	 */
	volatile static String signature = null;
	volatile static List<ScanEngine> engines = Collections.emptyList();
	/**
	 * Rotation counter for round-robin engine choice.
	 */
	final static AtomicInteger next = new AtomicInteger();

	public static boolean configured() {
		return settings != null;
	}

	static Properties prefs() {
		Supplier<Properties> s = settings;
		Properties p = s == null ? null : s.get();
		return p == null ? new Properties() : p;
	}

	public static boolean uploadsOn() {
		return configured() && prefs().getProperty("scan_uploads", "false").equals("true");
	}

	public static boolean jobsOn() {
		return uploadsOn() && prefs().getProperty("scan_jobs", "false").equals("true");
	}

	public static List<ScanEngine> engines() {
		refresh();
		return engines;
	}

	static void refresh() {
		Properties p = prefs();
		// Converts scan_ram_mb to bytes, for example 8 becomes 8388608. Text that does not parse
		// falls back to 8, and a negative number leaves Spool.ram_limit unchanged.
		long ram = (long) (num(p.getProperty("scan_ram_mb", "8"), 8) * 1048576);
		if (ram >= 0)
			Spool.ram_limit = ram;
		Object v = p.get("scan_engines");
		String sig = signatureOf(v);
		// Double-checked: an unchanged config returns without locking, and the check is repeated
		// under the lock so only one thread rebuilds.
		if (sig.equals(signature))
			return;
		synchronized (Scanners.class) {
			if (sig.equals(signature))
				return;
			List<ScanEngine> old = engines;
			engines = Collections.unmodifiableList(build(v));
			signature = sig;
			// The old engines are closed only after the new list and signature are published.
			for (ScanEngine e : old)
				e.close();
		}
	}

	static double num(String s, double d) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	/**
	 * Each Properties entry becomes a key-sorted map of its String values, one per line, so key
	 * order does not cause a rebuild. Non-String values and non-Properties elements are ignored.
	 */
	static String signatureOf(Object v) {
		if (!(v instanceof Vector))
			return "";
		StringBuilder b = new StringBuilder();
		Vector list = (Vector) v;
		for (int x = 0; x < list.size(); x++) {
			Object o = list.elementAt(x);
			if (o instanceof Properties) {
				TreeMap<String, String> sorted = new TreeMap<String, String>();
				Properties p = (Properties) o;
				Enumeration keys = p.keys();
				while (keys.hasMoreElements()) {
					Object k = keys.nextElement();
					Object val = p.get(k);
					if (val instanceof String)
						sorted.put(k.toString(), (String) val);
				}
				b.append(sorted.toString()).append('\n');
			}
		}
		return b.toString();
	}

	static List<ScanEngine> build(Object v) {
		List<ScanEngine> list = new ArrayList<ScanEngine>();
		if (!(v instanceof Vector))
			return list;
		Vector configs = (Vector) v;
		for (int x = 0; x < configs.size(); x++) {
			Object o = configs.elementAt(x);
			if (!(o instanceof Properties))
				continue;
			Properties cfg = (Properties) o;
			// Only the exact text "false" disables an engine.
			if (cfg.getProperty("enabled", "true").equals("false"))
				continue;
			ScanEngine e = engine(cfg);
			if (e != null)
				list.add(e);
		}
		return list;
	}

	public static String typeOf(Properties cfg) {
		// The engine type, lower-cased; icap when not set.
		return cfg == null ? "icap" : typeOf(cfg.getProperty("type", "icap"));
	}

	public static String typeOf(String value) {
		return value == null ? "icap" : value.trim().toLowerCase(Locale.ROOT);
	}

	public static ScanEngine engine(Properties cfg) {
		String type = typeOf(cfg);
		if (type.equals("icap") || type.equals("icaps"))
			return new IcapEngine(cfg);
		if (type.equals("clamd") || type.equals("clamav"))
			return new ClamdEngine(cfg);
		if (type.equals("command"))
			return new CommandEngine(cfg);
		// An unknown type gives null, and build() skips it.
		return null;
	}

	public static ScanEngine named(String name) {
		// Goes through engines(), so the config is refreshed before the lookup.
		for (ScanEngine e : engines())
			if (e.name().equals(name))
				return e;
		return null;
	}

	static class Policy {
		boolean fail_open, oversize_reject, unscannable_reject, modified_store, roundrobin;
		long max_bytes, cache_ms;
		Set<String> block, allow;

		static Policy from(Properties p) {
			Policy x = new Policy();
			// Fail mode is closed unless the setting says "open". Oversize rejects unless it says
			// "allow". A scan_max_mb of 0 means no limit, and the default of 24 cache hours gives
			// 86400000 ms.
			x.fail_open = p.getProperty("scan_fail_mode", "closed").equalsIgnoreCase("open");
			x.max_bytes = (long) (num(p.getProperty("scan_max_mb", "0"), 0) * 1048576);
			x.oversize_reject = !p.getProperty("scan_oversize", "reject").equalsIgnoreCase("allow");
			x.unscannable_reject = p.getProperty("scan_unscannable", "allow").equalsIgnoreCase("reject");
			x.modified_store = p.getProperty("scan_modified", "reject").equalsIgnoreCase("store");
			x.roundrobin = p.getProperty("scan_balance", "failover").equalsIgnoreCase("roundrobin");
			x.cache_ms = (long) (num(p.getProperty("scan_cache_hours", "24"), 24) * 3600000);
			x.block = hashes(p.getProperty("scan_hash_block", ""));
			x.allow = hashes(p.getProperty("scan_hash_allow", ""));
			return x;
		}
	}

	// Opens a scan session for an upload, or null when uploads are not scanned
	public static ScanSession forUpload(GenericClient c, String path, com.branevik.client.scan.ScanTicket ticket) throws IOException {
		// DMZ mode returns before any config is read.
		if (com.branevik.client.Common.dmz_mode) return null;

		// scan_uploads uses the configured engines, icap_scanning the
		// legacy ICAP client.
		boolean on = c.getConfig("scan_uploads", "false").equals("true");
		boolean legacy = c.getConfig("icap_scanning", "false").equals("true");
		if (!on && !legacy)
			return null;

		// The engine path needs both scan_uploads and a settings supplier. Without the supplier
		// even scan_uploads falls back to the legacy ICAP client, which alone gets the ticket.
		if (on && com.branevik.client.scan.Scanners.configured())
			return com.branevik.client.scan.Scanners.open(com.branevik.client.scan.ScanContext.from(c.getConfig("scan_context"), path));

		ICAPProxyClient icap = ICAPProxyClient.fromConfig(c, path, null);
		if (icap != null)
			return new IcapSession(icap).ticket(ticket);
		// A scan was asked for but nothing here can do it.
		throw new ScanRejectedException(
				ScanVerdict.error("", "uploads are scanned but no scanner settings reach this process"));
	}

	public static boolean scans(GenericClient c) {
		// Nothing is scanned in DMZ mode
		if (com.branevik.client.Common.dmz_mode)
			return false;
		return c.getConfig("scan_uploads", "false").equals("true") || c.getConfig("icap_scanning", "false").equals("true");
	}

	public static ScanSession open(ScanContext ctx) {
		refresh();
		Policy pol = Policy.from(prefs());
		// Order matters: PolicySession must see LaterSession's raw verdicts to apply the size and
		// fail-mode rules.
		ScanSession s = new PolicySession(new LaterSession(ctx, pol), pol);
		Properties rules = ContentRules.actions(prefs());
		// A null from ContentRules.actions means no content rules, so no RulesSession is added.
		return rules == null ? s : new RulesSession(s, ctx, rules);
	}

	/**
	 * Content rules beside the antivirus. The same bytes meet both: the
	 * antivirus through the inner session, ContentRules through this
	 * one. The file lands only when both say it may.
	 */
	static class RulesSession implements ScanSession {
		final ScanSession inner;
		final Properties rules;
		final ContentRules.Watcher watcher;

		RulesSession(ScanSession inner, ScanContext ctx, Properties rules) {
			this.inner = inner;
			this.rules = rules;
			watcher = new ContentRules.Watcher(ctx == null ? "" : ctx.extension());
		}

		public void write(byte[] b, int off, int len) throws ScanRejectedException {
			// The watcher sees each chunk before the antivirus. If inner throws, the watcher has
			// still seen it.
			watcher.write(b, off, len);
			inner.write(b, off, len);
		}

		public ScanVerdict early() {
			return inner.early();
		}

		public ScanVerdict finish() {
			ScanVerdict v = inner.finish();
			// A non-clean antivirus verdict wins and the content rules are not judged.
			if (!v.isClean())
				return v;
			ScanVerdict r = ContentRules.judge(watcher.findings(), rules);
			if (r == null)
				return v;
			if (!r.isClean()) {
				// A replacement from the engine is thrown away when the content rules reject the
				// file.
				if (v.replacement != null)
					v.replacement.discard();
				return r;
			}
			// Both notes are kept and joined with "; ".
			ScanVerdict both = new ScanVerdict(v.kind, v.threat, v.engine, v.detail).note(v.note.equals("") ? r.note : v.note + "; " + r.note);
			both.replacement = v.replacement;
			return both;
		}

		public void abort() {
			inner.abort();
		}
	}

	// Parsed hash lists keyed by their text, so each distinct list is
	// parsed once.
	static final Map<String, Set<String>> parsed = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	/**
	 * Upper bound on entries in the verdict cache.
	 */
	static final int CACHE_MAX = 50000;

	// SHA-256 hex values from text; '#' starts a comment, commas or
	// whitespace separate values
	public static Set<String> hashes(String text) {
		// For example, a line with two 64-digit hex values separated by a comma, followed by "#
		// note", gives two lower-cased entries. Any token that is not 64 hex digits is dropped.
		if (text == null || text.trim().equals(""))
			return Collections.emptySet();
		Set<String> s = parsed.get(text);
		if (s != null)
			return s;
		s = new HashSet<String>();
		String[] lines = text.split("\r?\n");
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x];
			if (line.indexOf('#') >= 0)
				line = line.substring(0, line.indexOf('#'));
			String[] parts = line.split("[,\\s]+");
			for (int y = 0; y < parts.length; y++) {
				String h = parts[y].trim().toLowerCase(Locale.ROOT);
				if (h.matches("[0-9a-f]{64}"))
					s.add(h);
			}
		}
		// Once more than 20 distinct lists are held, the whole parse cache is cleared rather than
		// trimmed.
		if (parsed.size() > 20)
			parsed.clear();
		parsed.put(text, s);
		return s;
	}

	/**
	 * Recently seen files, remembered by their SHA-256, with the engine
	 * that answered and its signature tag. An entry is not used when
	 * that engine is down or its tag has changed. Only clean and
	 * infected answers are remembered.
	 */
	static class Cached {
		String kind, threat, engine, tag;
		long time;
	}

	/**
	 * Access order plus removeEldestEntry makes this an LRU capped at CACHE_MAX. Every get() moves
	 * an entry to the recent end.
	 */
	static final Map<String, Cached> cache = Collections.synchronizedMap(new LinkedHashMap<String, Cached>(1024, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		protected boolean removeEldestEntry(Map.Entry<String, Cached> e) {
			return size() > CACHE_MAX; // eldest = least recently used
		}
	});
	public final static AtomicLong cache_hits = new AtomicLong();

	static ScanVerdict cached(String sha, long max_ms) {
		if (max_ms <= 0 || sha == null)
			return null;
		Cached c = cache.get(sha);
		if (c == null)
			return null;
		// With cache_ms of 86400000, an entry 25 hours old is removed and the file is scanned
		// again.
		if (System.currentTimeMillis() - c.time > max_ms) {
			cache.remove(sha);
			return null;
		}
		ScanEngine e = named(c.engine);
		// An empty stored tag matches any current tag of the engine.
		if (e == null || !e.isUp() || (!c.tag.equals("") && !c.tag.equals(e.signatureTag())))
			return null; // gone or behind: the file is scanned
		cache_hits.incrementAndGet();
		if (c.kind.equals("infected"))
			return ScanVerdict.infected(c.engine, c.threat, "cached").note("the same file was found infected before");
		return ScanVerdict.clean(c.engine).note("cached: the same file was clean before");
	}

	static void remember(String sha, ScanVerdict v, long max_ms) {
		// Only plain engine answers are stored. A non-empty note marks cached, allowlisted or
		// not-scanned verdicts, and those are never stored.
		if (max_ms <= 0 || sha == null || v == null || v.engine.equals("") || !v.note.equals(""))
			return;
		if (!(v.kind.equals("clean") || v.kind.equals("infected")))
			return;
		ScanEngine e = named(v.engine);
		if (e == null)
			return;
		Cached c = new Cached();
		c.kind = v.kind;
		c.threat = v.threat;
		c.engine = v.engine;
		c.tag = e.signatureTag();
		c.time = System.currentTimeMillis();
		cache.put(sha, c);
	}

	public static void clearCache() {
		cache.clear();
	}

	// Pick the next engine that answers at all, in rotation when roundrobin
	static ScanSession openEngine(ScanContext ctx, boolean roundrobin) throws ScanRejectedException {
		List<ScanEngine> list = engines();
		if (list.isEmpty())
			throw new ScanRejectedException(ScanVerdict.error("", "no malware scanner is set up"));
		// Math.abs keeps start non-negative once the counter wraps. For example, with 3 engines
		// and a counter of 7, start is 1 and the order tried is 1, 2, 0.
		int start = roundrobin ? Math.abs(next.getAndIncrement() % list.size()) : 0;
		StringBuilder why = new StringBuilder();
		// Engines that are up first, then the ones marked down.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < list.size(); i++) {
				ScanEngine e = (list.get((start + i) % list.size()));
				// Pass 0 tries engines that are up and pass 1 those marked down. Every failure is
				// added to why and marks that engine down.
				if (pass == 0 && !e.isUp())
					continue;
				if (pass == 1 && e.isUp())
					continue;
				try {
					ScanSession s = e.open(ctx);
					noteUp(e.name());
					return s;
				} catch (IOException ex) {
					if (why.length() > 0)
						why.append("; ");
					why.append(e.name()).append(": ").append(ex.getMessage());
					noteDown(e.name(), ex.getMessage());
				}
			}
		}
		// Reached only when every engine failed. The detail lists each engine's message.
		throw new ScanRejectedException(ScanVerdict.error("", why.toString()));
	}

	// Connect late: bytes are gathered until SCAN_LATER, so a small file
	// can be settled by its hash or a cached answer without an engine
	static class LaterSession implements ScanSession {
		final ScanContext ctx;
		final Policy pol;
		boolean roundrobin = false;
		/**
		 * Holds the bytes until an engine is opened, and is set to null once they are handed over
		 * or the session ends.
		 */
		java.io.ByteArrayOutputStream gathered = new java.io.ByteArrayOutputStream();
		ScanSession inner = null;
		/**
		 * An open that failed once is remembered, so later writes rethrow without trying the
		 * engines again.
		 */
		ScanVerdict failed = null;
		java.security.MessageDigest sha = null;
		String sha_hex = null;

		LaterSession(ScanContext ctx, Policy pol) {
			this.ctx = ctx;
			this.pol = pol;
			try {
				// If SHA-256 is unavailable, sha stays null and the hash lists and cache are
				// skipped.
				sha = java.security.MessageDigest.getInstance("SHA-256");
			} catch (Exception e) {
			}
		}

		String sha() {
			// digest() is taken once and kept. Bytes hashed after the first sha() call no longer
			// change the result, so it must come after the last write.
			if (sha_hex == null && sha != null)
				sha_hex = ScanTee.hex(sha.digest());
			return sha_hex;
		}

		// bytes that follow the budget: digested, never delivered
		void hashOnly(byte[] b, int off, int len) {
			if (sha != null && len > 0)
				sha.update(b, off, len);
		}

		ScanVerdict known() {
			String h = sha();
			if (h == null)
				return null;
			// The block list is checked before the allow list. A fresh context skips the cache but
			// not the lists.
			if (pol.block.contains(h))
				return ScanVerdict.infected("", "listed by its SHA-256", "scan_hash_block");
			if (pol.allow.contains(h))
				return ScanVerdict.clean("").note("allowed by its SHA-256 (scan_hash_allow)");
			return ctx.fresh ? null : cached(h, pol.cache_ms);
		}

		void openNow() throws ScanRejectedException {
			if (inner != null)
				return;
			if (failed != null)
				throw new ScanRejectedException(failed);
			try {
				inner = openEngine(ctx, roundrobin);
			} catch (ScanRejectedException e) {
				failed = e.verdict;
				// Marking the session settled makes further writes only hash the bytes.
				settled = e.verdict;
				throw e;
			}
			// The gathered bytes are replayed into the engine in a single write.
			byte[] b = gathered.toByteArray();
			gathered = null;
			try {
				if (b.length > 0)
					inner.write(b, 0, b.length);
			} catch (ScanRejectedException e) {
				settled = e.verdict;
				inner.abort();
				throw e;
			}
		}

		ScanVerdict settled = null;

		public void write(byte[] b, int off, int len) throws ScanRejectedException {
			if (sha != null)
				sha.update(b, off, len); // the whole upload is hashed
			// Hashing happens before this check, so the digest covers the whole upload even after
			// a verdict.
			if (settled != null)
				return; // a verdict is already in; the rest is only hashed
			if (inner != null) {
				try {
					inner.write(b, off, len);
				} catch (ScanRejectedException e) {
					settled = e.verdict;
					inner.abort();
					throw e;
				}
			} else {
				if (failed != null)
					throw new ScanRejectedException(failed);
				gathered.write(b, off, len);
				if (gathered.size() >= SCAN_LATER)
					openNow();
			}
		}

		public ScanVerdict early() {
			if (failed != null)
				return failed;
			return inner == null ? null : inner.early();
		}

		public ScanVerdict finish() {
			// An early verdict from a failed open or write still passes through the hash lists.
			if (settled != null)
				return lists(settled);
			// With no engine open yet, the lists or the cache may settle the file without any
			// connection.
			if (inner == null) {
				ScanVerdict v = known();
				if (v != null) {
					gathered = null;
					return v;
				}
			}
			try {
				openNow();
				ScanVerdict v = inner.finish();
				v = lists(v);
				// A verdict changed by the lists carries a note, so it is not cached.
				if (v.note.equals(""))
					remember(sha(), v, pol.cache_ms);
				return v;
			} catch (ScanRejectedException e) {
				return lists(e.verdict);
			}
		}

		/**
		 * A listed hash overrides the engine. Block wins, and allow turns any verdict clean while
		 * the note keeps what the engine said.
		 */
		ScanVerdict lists(ScanVerdict v) {
			String h = sha();
			if (h == null)
				return v;
			if (pol.block.contains(h))
				return ScanVerdict.infected(v.engine, "listed by its SHA-256", "scan_hash_block");
			if (pol.allow.contains(h))
				return ScanVerdict.clean(v.engine).note("allowed by its SHA-256 (scan_hash_allow)" + (v.isClean() ? "" : "; the engine said " + v.kind + (v.threat.equals("") ? "" : " " + v.threat)));
			return v;
		}

		public void abort() {
			if (inner != null)
				inner.abort();
			gathered = null;
		}
	}

	static class PolicySession implements ScanSession {
		final LaterSession inner;
		final Policy pol;
		/**
		 * Bytes offered so far, counted before the size check.
		 */
		long n = 0;
		boolean over = false;

		PolicySession(LaterSession inner, Policy pol) {
			this.inner = inner;
			this.pol = pol;
			inner.roundrobin = pol.roundrobin;
		}

		public void write(byte[] b, int off, int len) throws ScanRejectedException {
			if (over) {
				inner.hashOnly(b, off, len);
				return;
			}
			long before = n;
			n += len;
			// For example, with a limit of 10485760, before = 10485000 and len = 2000, fit is 760
			// bytes scanned and the other 1240 are only hashed.
			if (pol.max_bytes > 0 && n > pol.max_bytes) {
				if (pol.oversize_reject) {
					inner.abort();
					throw new ScanRejectedException(new ScanVerdict("oversize", "", "", "over " + mb(pol.max_bytes)));
				}
				// Only the first max_bytes are scanned; the rest is only hashed.
				int fit = (int) Math.max(0, pol.max_bytes - before);
				over = true;
				if (fit > 0)
					pass(b, off, fit);
				inner.hashOnly(b, off + fit, len - fit);
				return;
			}
			pass(b, off, len);
		}

		void pass(byte[] b, int off, int len) throws ScanRejectedException {
			// Once a rejection has been held back, later chunks go straight to inner, where
			// settled makes them hash-only.
			if (deferred) {
				inner.write(b, off, len);
				return;
			}
			try {
				inner.write(b, off, len);
			} catch (ScanRejectedException e) {
				// An allowlist hash can still stand: keep reading so
				// finish() can see the whole stream. Without one the
				// verdict is final.
				if (!apply(e.verdict).isClean() && pol.allow.isEmpty())
					throw e;
				deferred = true;
			}
		}

		boolean deferred = false;

		static String mb(long bytes) {
			// Integer division, so a limit of 1.5 MB shows as "1 MB".
			return (bytes / 1048576) + " MB";
		}

		public ScanVerdict early() {
			ScanVerdict v = inner.early();
			if (v == null)
				return null;
			// A non-clean early answer goes through the policy.
			return v.isClean() ? v : apply(v);
		}

		public ScanVerdict finish() {
			ScanVerdict v = apply(inner.finish());
			if (over && v.isClean())
				v.note("only the first " + mb(pol.max_bytes) + " scanned" + (v.note.equals("") ? "" : "; " + v.note));
			return v;
		}

		ScanVerdict apply(ScanVerdict v) {
			// Each tolerated failure kind becomes clean with a "not scanned" note. A modified file
			// is kept only when store mode is on and a replacement exists.
			if (v.kind.equals("error") && pol.fail_open)
				return new ScanVerdict("clean", "", v.engine, v.detail).note("not scanned: " + (v.detail.equals("") ? "no scanner answered" : v.detail));
			if (v.kind.equals("oversize") && !pol.oversize_reject)
				return new ScanVerdict("clean", "", v.engine, v.detail).note("not scanned: " + (v.detail.equals("") ? "too large for the scanner" : v.detail));
			if (v.kind.equals("not_scannable") && !pol.unscannable_reject)
				return new ScanVerdict("clean", "", v.engine, v.detail).note("not scanned: " + (v.detail.equals("") ? "the scanner could not read it" : v.detail));
			if (v.kind.equals("modified") && pol.modified_store && v.replacement != null)
				return new ScanVerdict("clean", "", v.engine, v.detail).note("stored as the scanner returned it").replacement(v.replacement);
			// A replacement that is not kept is discarded
			if (v.kind.equals("modified") && v.replacement != null) {
				v.replacement.discard();
				v.replacement = null;
			}
			return v;
		}

		public void abort() {
			inner.abort();
		}
	}

	public interface Listener {
		/**
		 * Called through noteDown and noteUp, only on a change of state.
		 */
		void down(String engine, String why); // an engine just fell

		void back(String engine); // one just answered again
	}

}
