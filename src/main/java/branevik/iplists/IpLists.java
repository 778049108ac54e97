package branevik.iplists;

import com.branevik.client.Common;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.rbac.EndpointPolicy;

import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.rbac.TokenStore;
import branevik.server.ServerStatus;
import branevik.tls.acme.AcmeHttp;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Published IP lists, referenced from server IP lists as
 * <code>list:&lt;name&gt;</code>. Each list is fetched over https, parsed and
 * kept with a copy on disk.
 * <p>
 * A refresh that would drop more than half of the entries in use is held back
 * unless forced, and the set in use stays. A failed fetch keeps the last good
 * set and pushes the next attempt out with a growing backoff.
 */
public class IpLists {
	/** The token in a start IP that names a list: <code>list:&lt;name&gt;</code>. */
	public static final String PREFIX = "list:";
	/**
	 * One to 64 characters starting with a letter or digit. The name is also used as a file name,
	 * so it cannot hold a slash or start with a dot.
	 */
	public static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.\\-]{0,63}");
	/** The largest body a fetch reads. */
	public static final int MAX_BYTES = 32 * 1024 * 1024;
	static final String AGENT = "CrushMFT/27 (published IP lists)";
	static final String ACCEPT = "application/json, text/plain, */*";
	static final long MINUTE = 60 * 1000L;
	static final long HOUR = 60 * MINUTE;
	/** Backoff after 1, 2, 3, then every further failure: 5, 15, 30 and 60 minutes. */
	static final long[] BACKOFF = {5 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR};
	/** How long a list removed from the settings keeps its addresses before it is dropped. */
	static final long GONE_AFTER = Long.getLong("crushmft.iplists.gone_ms", 60 * 1000L);
	/** How often the settings are reconciled and due fetches looked for. */
	static final long TICK = Long.getLong("crushmft.iplists.tick_ms", 5000L);

	/**
	 * One published list as the server keeps it. The set and its texts are
	 * read without locking, so they are only ever replaced, never changed in
	 * place: a reader always holds a complete set or the one before it.
	 */
	public static class State {
		public String name = "";
		public String url = "";
		public String filter = "";
		public int hours = 6;
		// The saver identity kept with the settings.
		public String note = "";
		public String saved_by = "";
		public String saved_scope = "";
		public String saved_guard = "";
		public volatile IpRangeSet set = null;
		public volatile ArrayList<String> texts = new ArrayList<>();
		// When the source last answered: a full body, a 304 or a held-back refresh.
		public long fetched = 0;
		// When the last full body was taken in.
		public long full = 0;
		// When the entry text itself last changed.
		public long changed = 0;
		public long checked = 0;
		public long next = 0;
		public int failures = 0;
		public String error = "";
		public String held = "";
		public int skipped = 0;
		public String etag = "";
		public String last_modified = "";
		// The route that answered: proxy, dmz or direct.
		public String route = "";
		public volatile boolean fetching = false;
		// When this list last disappeared from the settings (0 while present).
		long gone_since = 0;

		public String state() {
			if (fetching)
				return "fetching";
			if (!held.equals(""))
				return "held";
			if (!error.equals(""))
				return "failed";
			if (set == null)
				return "never";
			return "ok";
		}
	}

	static final ConcurrentHashMap<String, State> lists = new ConcurrentHashMap<String, State>();
	static volatile boolean started = false;
	static volatile boolean busy = false;
	static long last_tick = 0;

	public static boolean isRef(String start_ip) {
		// The name must have at least one character after the prefix, so "list:" alone is not a
		// reference. The prefix matches in any case, for example "LIST:foo".
		return start_ip != null && start_ip.length() > PREFIX.length()
				&& start_ip.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	/** The name in a <code>list:</code> start IP. */
	public static String refName(String start_ip) {
		return start_ip.substring(PREFIX.length()).trim();
	}

	/**
	 * Evaluation entry point for the reference: a list that has never
	 * succeeded matches nothing, and held and failed lists match from their
	 * last good set.
	 */
	public static boolean contains(String start_ip, String ip) {
		ensureStarted();
		State s = lists.get(refName(start_ip).toLowerCase());
		IpRangeSet set = s == null ? null : s.set;
		return set != null && set.contains(ip);
	}

	static void ensureStarted() {
		if (started)
			return;
		// Double-checked: started is volatile, and the second test under the lock keeps two first
		// callers from reconciling twice.
		synchronized (lists) {
			if (started)
				return;
			// Read the settings before marking the lists as started.
			reconcile(System.currentTimeMillis());
			started = true;
		}
	}

	/** A copy of the ip_lists setting, or an empty Vector when there is none. */
	public static Vector settingsCopy() {
		return (Vector) Common.CLONE(settings());
	}

	static Vector settings() {
		try {
			Object o = ServerStatus.server_settings == null ? null
					: ServerStatus.server_settings.get("ip_lists");
			if (o instanceof Vector)
				return (Vector) o;
		} catch (Throwable e) {
		}
		return new Vector();
	}

	/**
	 * Why an address is unacceptable, or null when it may be used: it needs a
	 * host and no user info, and must be https, or http to this machine only.
	 */
	public static String urlProblem(String url) {
		if (url == null || url.trim().equals(""))
			return "Give the address of the file.";
		try {
			URI u = new URI(url.trim());
			String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
			String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
			if (host.equals(""))
				return "The address has no host name.";
			if (u.getUserInfo() != null)
				return "Put no user name or password in the address.";
			if (scheme.equals("https"))
				return null;
			if (scheme.equals("http")
					&& (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]") || host.equals("::1")))
				return null;
			if (!scheme.equals("http"))
				return "The address must start with https://.";
			return "Use https: a list read without encryption could be changed on the way. http is accepted only from this machine (localhost).";
		} catch (Exception e) {
			return "That is not a web address.";
		}
	}

	/** Pick up created, renamed, edited and deleted lists from the settings. */
	static void reconcile(long now) {
		Vector v = settings();
		HashSet<String> seen = new HashSet<String>();
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties p = (Properties) v.elementAt(x);
			String name = p.getProperty("name", "").trim();
			if (!NAME.matcher(name).matches())
				continue;
			String key = name.toLowerCase();
			// Keys are lower-cased, so "Foo" and "foo" are one list, and evaluation looks up the
			// lower-cased name too.
			if (!seen.add(key))
				continue; // a duplicate name is one list; the first wins
			String url = p.getProperty("url", "").trim();
			String filter = p.getProperty("filter", "").trim();
			int hours;
			try {
				hours = Integer.parseInt(p.getProperty("refresh_hours", "6").trim());
			} catch (Exception e) {
				hours = 6;
			}
			// An unreadable value gives 6, and out-of-range values are clamped: 0 becomes 1, and
			// 500 becomes 168.
			hours = Math.max(1, Math.min(7 * 24, hours)); // 1 to 168 hours
			State s = lists.get(key);
			if (s == null) {
				s = new State();
				s.name = name;
				s.url = url;
				s.filter = filter;
				s.hours = hours;
				s.note = p.getProperty("note", "");
				s.saved_by = p.getProperty("saved_by", "").trim();
				s.saved_scope = p.getProperty("saved_scope", "");
				s.saved_guard = p.getProperty("saved_guard", "");
				// Load the copy left by the last fetch; the list is due again
				// only once its refresh interval has passed since then.
				readCopy(s);
				// For example, with a copy fetched 2 hours ago and hours 6, the list is next due 4
				// hours from now. With no copy, or a copy older than the interval, it is due now.
				s.next = s.fetched > 0 && now - s.fetched < hours * HOUR ? s.fetched + hours * HOUR : now;
				lists.put(key, s);
				continue;
			}
			s.gone_since = 0;
			s.name = name;
			s.note = p.getProperty("note", "");
			s.saved_by = p.getProperty("saved_by", "").trim();
			s.saved_scope = p.getProperty("saved_scope", "");
			s.saved_guard = p.getProperty("saved_guard", "");
			if (!s.url.equals(url) || !s.filter.equals(filter)) {
				// Changing the address or the filter is replacing the source: its
				// addresses are gone with it.
				synchronized (s) {
					s.url = url;
					s.filter = filter;
					s.set = null;
					s.texts = new ArrayList<String>();
					s.fetched = 0;
					s.full = 0;
					s.changed = 0;
					s.failures = 0;
					s.error = "";
					s.held = "";
					s.skipped = 0;
					s.etag = "";
					s.last_modified = "";
					s.next = now;
				}
				file(name).delete();
				Log.log("SERVER", 0, "IP list " + name
						+ ": its address or filter changed; the old addresses are dropped and the list is fetched again.");
			}
			if (s.hours != hours) {
				s.hours = hours;
				// The new interval is counted from the last answer. After failures, the backoff
				// time is kept instead.
				if (s.fetched > 0 && s.failures == 0)
					s.next = s.fetched + hours * HOUR;
			}
		}
		Enumeration<String> keys = lists.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (seen.contains(key))
				continue;
			State s = lists.get(key);
			if (s == null)
				continue;
			// The first reconcile without the list only marks it. Its addresses stay in use until
			// GONE_AFTER has passed, and a list that comes back before then keeps its state.
			if (s.gone_since == 0) {
				s.gone_since = now;
				continue;
			}
			if (now - s.gone_since >= GONE_AFTER) {
				lists.remove(key);
				file(s.name).delete();
				Log.log("SERVER", 0, "IP list " + s.name + " was deleted; its addresses are dropped.");
			}
		}
	}

	/** One scheduler step: reconcile the settings and spawn a fetch for anything due. */
	public static void tick() {
		long now = System.currentTimeMillis();
		// last_tick throttles calls to one pass per TICK, however often the scheduler calls.
		if (now - last_tick < TICK)
			return;
		last_tick = now;
		try {
			synchronized (lists) {
				reconcile(now);
				// Once the settings have been reconciled here, the lists count as started.
				started = true;
			}
			if (busy)
				return; // one batch at a time; the rest wait for the next tick
			final ArrayList<State> due = new ArrayList<State>();
			for (State s : lists.values()) {
				// Lists marked gone and lists with a fetch running are never queued.
				if (s.gone_since == 0 && !s.fetching && now >= s.next)
					due.add(s);
			}
			if (due.isEmpty())
				return;
			// busy is set here and cleared only by the thread's finally block, so a second batch
			// cannot start while one runs.
			busy = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						for (int x = 0; x < due.size(); x++)
							refresh(due.get(x), false);
					} catch (Throwable e) {
						Log.log("SERVER", 0, "IP lists: " + e);
					} finally {
						busy = false;
					}
				}
			}, "Published IP lists");
			t.setDaemon(true);
			t.start();
		} catch (Throwable e) {
			Log.log("SERVER", 1, e);
		}
	}

	/** One answer from a source, whichever route provided it. */
	public static class Fetched {
		public int code;
		public byte[] body = new byte[0];
		public String etag = "";
		public String last_modified = "";
		public String route = "";
		public String content_type = "";
	}

	/** Fetch without a saver identity. */
	public static Fetched fetch(String url, String etag, String last_modified, String prefer) throws Exception {
		return fetch(url, etag, last_modified, prefer, null);
	}

	/**
	 * The endpoint guard for a list read. A snapshot saver's saved rules are
	 * checked under its mode (off, report or enforce) and a refusal is
	 * reported; otherwise the current actor's guard is checked, and then the
	 * saver's, bound in its place.
	 */
	static void guard(String url, Actor saver) throws IpListParser.Refused {
		String host = "";
		try {
			host = new URI(url.trim()).getHost();
		} catch (Exception e) {
		}
		host = host == null ? "" : host;
		if (saver instanceof Snapshot) {
			String mode = ((Snapshot) saver).mode;
			// Mode "off" skips the saved rules, "report" reports a refusal and goes on, and
			// "enforce" reports it and refuses.
			String why = mode.equals("off") ? null : saver.endpoints.check(url.trim(), host);
			if (why != null) {
				Current.Reporter r = Current.reporter;
				if (r != null)
					r.report("guard.endpoint", saver, url.trim(), why, mode.equals("enforce"));
				if (mode.equals("enforce"))
					throw new IpListParser.Refused("The address " + url.trim()
							+ " is refused by the endpoint guard: " + why);
			}
			// The snapshot's rules were checked above; only the current actor's guard follows.
			saver = null;
		}
		try {
			Current.checkUrl(url.trim(), host);
			if (saver != null) {
				Actor prev = Current.bind(saver);
				try {
					Current.checkUrl(url.trim(), host);
				} finally {
					Current.restore(prev);
				}
			}
		} catch (SecurityException e) {
			String why = String.valueOf(e.getMessage());
			if (why.startsWith("Access denied: "))
				why = why.substring("Access denied: ".length());
			throw new IpListParser.Refused("The address " + url.trim() + " is refused by the endpoint guard: " + why);
		}
	}

	/** An actor rebuilt from the endpoint rules saved with a list. */
	static class Snapshot extends Actor {
		final String mode;

		Snapshot(String name, String storage, String mode) {
			super(name.indexOf('#') >= 0 ? "token" : "user", name, false, null,
					new EndpointPolicy(storage, null), null);
			this.mode = mode == null || mode.equals("") ? "report" : mode;
		}
	}

	/**
	 * The identity a list's source is read under: a snapshot of the saved
	 * rules when a scope was saved, otherwise the saver's current user or
	 * token; null when no saver was recorded. A saver that no longer resolves
	 * -- deleted user, ended or revoked token -- is refused.
	 */
	static Actor saver(String saved_by, String saved_scope, String saved_guard) throws IpListParser.Refused {
		if (saved_by == null || saved_by.equals(""))
			return null;
		if (saved_scope != null && saved_scope.startsWith("=")) {
			// Only a scope written as "=<scope>" carries stored rules. Any other scope, such as
			// the "-" that scopeOf gives an unscoped saver, resolves the saver below.
			return new Snapshot(saved_by, saved_scope.startsWith("=") ? saved_scope.substring(1) : null,
					saved_guard);
		}
		RbacServer.init();
		RbacServer.refreshSettings();
		String who = saved_by;
		String token_id = "";
		// saved_by is "<conn>/<user>" with an optional "#<token>". Without a slash, conn is "" and
		// the whole text is the user name.
		if (who.indexOf('#') >= 0) {
			token_id = who.substring(who.indexOf('#') + 1);
			who = who.substring(0, who.indexOf('#'));
		}
		int slash = who.indexOf('/');
		String conn = slash < 0 ? "" : who.substring(0, slash);
		String name = who.substring(slash + 1);
		Properties u = null;
		try {
			u = UserTools.ut.getUser(conn, name, true);
		} catch (Exception e) {
		}
		if (u == null)
			throw new IpListParser.Refused("The user who set this list's address (" + who
					+ ") no longer exists: an administrator must save the list again.");
		Principal p = Principal.forUser(conn, name, u);
		if (!token_id.equals("")) {
			// A revoked or ended token fails closed.
			Properties t = TokenStore.find(token_id);
			// A null or no-longer-valid token throws instead of falling back to the user, so a
			// list is never read with more rights than the token had.
			if (t == null || !TokenStore.stillValid(t))
				throw new IpListParser.Refused("The API token that set this list's address (" + token_id
						+ ") is revoked or has ended: an administrator must save the list again.");
			p.kind = "token";
			p.token = t;
			p.tokenGrants = TokenStore.grantsOf(t, p);
		}
		return RbacServer.actorFor(p);
	}

	/** The saver identity of a saved list: "&lt;conn&gt;/&lt;user&gt;" or "&lt;conn&gt;/&lt;user&gt;#&lt;token&gt;", "" for root-equivalent callers. */
	public static String saverOf(Actor a) {
		if (a == null || a.rootEquivalent || !(a.principal instanceof Principal))
			return "";
		Principal p = (Principal) a.principal;
		return p.conn + "/" + p.name + (p.token != null ? "#" + p.token.getProperty("id", "") : "");
	}

	/** The scope a saver is constrained with: "=&lt;scope&gt;" for a scoped saver, otherwise "-". */
	public static String scopeOf(Actor a) {
		if (a == null || a.rootEquivalent || !(a.principal instanceof Principal))
			return "-";
		String s = ((Principal) a.principal).storageScope();
		return s == null ? "-" : "=" + s;
	}

	/**
	 * Record who saved each list: a list whose name and address are unchanged
	 * from before keeps its recorded saver, scope and guard; any other gets
	 * the given ones.
	 */
	public static void stampSavers(Vector before, String by) {
		stampSavers(before, by, null, null);
	}

	public static void stampSavers(Vector before, String by, String scope, String guard) {
		Vector now = settings();
		for (int x = 0; x < now.size(); x++) {
			if (!(now.elementAt(x) instanceof Properties))
				continue;
			Properties p = (Properties) now.elementAt(x);
			String name = p.getProperty("name", "").trim();
			String url = p.getProperty("url", "").trim();
			String value = by == null ? "" : by;
			// A scope and guard are only recorded together with a saver, and a scope without a
			// guard mode defaults to "report".
			String sc = value.equals("") || scope == null ? "" : scope;
			String gd = sc.equals("") ? "" : (guard == null ? "report" : guard);
			for (int y = 0; before != null && y < before.size(); y++) {
				if (!(before.elementAt(y) instanceof Properties))
					continue;
				Properties o = (Properties) before.elementAt(y);
				// Names match case-insensitively and addresses exactly. An address edit therefore
				// restamps the list with the current saver, even if the old one was kept before.
				if (o.getProperty("name", "").trim().equalsIgnoreCase(name)
						&& o.getProperty("url", "").trim().equals(url)) {
					value = o.getProperty("saved_by", "");
					sc = o.getProperty("saved_scope", "");
					gd = o.getProperty("saved_guard", "");
					break;
				}
			}
			String[] keys = {"saved_by", "saved_scope", "saved_guard"};
			String[] vals = {value, sc, gd};
			for (int k = 0; k < keys.length; k++) {
				// Empty values are removed rather than stored, so an unstamped list has none of
				// the three keys.
				if (vals[k].equals(""))
					p.remove(keys[k]);
				else
					p.put(keys[k], vals[k]);
			}
		}
	}

	/**
	 * Fetch over the server's outbound proxy or directly, and over its DMZ
	 * when one is linked; the preferred route is tried first. Redirects are
	 * followed up to five times, and only to https addresses that pass the
	 * same checks.
	 */
	public static Fetched fetch(String url, String etag, String last_modified, String prefer, Actor saver)
			throws Exception {
		String problem = urlProblem(url);
		if (problem != null)
			throw new IpListParser.Refused(problem);
		guard(url, saver);
		ArrayList<String> routes = new ArrayList<String>();
		routes.add(AcmeHttp.proxy() != null ? "proxy" : "direct");
		if (!Common.dmz_mode && AcmeHttp.dmzLinked())
			routes.add("dmz");
		if (prefer != null && routes.remove(prefer))
			routes.add(0, prefer);
		Properties headers = new Properties();
		headers.put("User-Agent", AGENT);
		if (etag != null && !etag.equals(""))
			headers.put("If-None-Match", etag);
		if (last_modified != null && !last_modified.equals(""))
			headers.put("If-Modified-Since", last_modified);
		Exception last = null;
		for (int x = 0; x < routes.size(); x++) {
			try {
				String at = url.trim();
				for (int hop = 0;; hop++) {
					AcmeHttp.Resp r = AcmeHttp.request(routes.get(x), "GET", at, null, null, ACCEPT, headers,
							MAX_BYTES, 20000, 60000, false);
					boolean redirect = r.code == 301 || r.code == 302 || r.code == 303 || r.code == 307
							|| r.code == 308;
					// A redirect code without a Location header is handled as a final answer, so
					// it ends up refused as a non-2xx code.
					if (!redirect || r.header("Location") == null) {
						Fetched f = new Fetched();
						f.code = r.code;
						f.body = r.body;
						f.route = routes.get(x);
						f.etag = r.header("ETag") == null ? "" : r.header("ETag");
						f.last_modified = r.header("Last-Modified") == null ? "" : r.header("Last-Modified");
						f.content_type = r.header("Content-Type") == null ? "" : r.header("Content-Type");
						if (f.code == 304)
							return f;
						if (f.code >= 200 && f.code <= 299)
							return f;
						throw new IpListParser.Refused("The server answered HTTP " + f.code
								+ (f.route.equals("direct") ? "" : " (" + f.route + ")") + ".");
					}
					// hop counts the answers already followed: hops 0 to 4 may redirect, and the
					// sixth redirect answer is refused. That allows at most five redirects.
					if (hop >= 5)
						throw new IpListParser.Refused("The server redirects more than five times.");
					// A relative Location is resolved against the address that answered, not the
					// first one. The conditional headers go out again on every hop.
					String next = new URL(new URL(at), r.header("Location").trim()).toString();
					// This is stricter than urlProblem: a redirect may not go to http even on
					// localhost.
					if (!next.toLowerCase().startsWith("https://"))
						throw new IpListParser.Refused("The server redirects to " + next
								+ ": a list follows a redirect only to https.");
					String why = urlProblem(next);
					if (why != null)
						throw new IpListParser.Refused("The server redirects to " + next + ": " + why);
					guard(next, saver);
					at = next;
				}
			} catch (IpListParser.Refused e) {
				// A Refused answer (bad address, guard refusal, HTTP error, bad redirect) ends the
				// whole fetch. Only connection-level exceptions let the next route be tried, and
				// the last of them becomes the reported reason.
				throw e; // an unusable source is reported as itself, not as a route error
			} catch (Exception e) {
				last = e;
			}
		}
		throw new IpListParser.Refused(reason(last, url));
	}

	/** One plain reason out of whatever an attempt threw. */
	public static String reason(Throwable e, String url) {
		if (e == null)
			return "No answer.";
		if (e instanceof IpListParser.Refused)
			return e.getMessage();
		String host = url;
		try {
			host = new URI(url.trim()).getHost();
		} catch (Exception e1) {
		}
		// Unwrap to the cause that carries a message, going through nested
		// IOExceptions as well.
		Throwable c = e;
		// The loop steps inward while the current level has no message, or while one IOException
		// wraps another. For example, an IOException wrapping an SSLException stops at the
		// SSLException, so the TLS wording below applies.
		while (c.getCause() != null && c.getCause() != c
				&& (c.getMessage() == null || (c instanceof IOException && c.getCause() instanceof IOException)))
			c = c.getCause();
		String m = c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage();
		if (c instanceof UnknownHostException)
			return "The name " + host + " does not resolve.";
		if (c instanceof SocketTimeoutException)
			return "No answer from " + host + " in time.";
		if (c instanceof ConnectException)
			return "No connection to " + host + ": " + m;
		if (c instanceof SSLException || c instanceof CertificateException)
			return "TLS with " + host + " failed: " + m;
		return m;
	}

	/** Fetch, parse and replace one list. Holding back is a successful fetch that keeps the old set. */
	public static void refresh(State s, boolean force) {
		long now = System.currentTimeMillis();
		String url;
		String filter;
		String saved_by;
		String saved_scope;
		String saved_guard;
		synchronized (s) {
			// The check and the set happen under the same lock, so only one fetch per list runs at
			// a time.
			if (s.fetching)
				return;
			s.fetching = true;
			url = s.url;
			filter = s.filter;
			saved_by = s.saved_by;
			saved_scope = s.saved_scope;
			saved_guard = s.saved_guard;
		}
		try {
			s.checked = now;
			// Ask for a conditional answer only while the last full body is less than a day old.
			boolean conditional = s.set != null && now - s.full < 24 * HOUR;
			Fetched f = fetch(url, conditional ? s.etag : "", conditional ? s.last_modified : "", s.route,
					saver(saved_by, saved_scope, saved_guard));
			synchronized (s) {
				// The source may have been edited while the fetch was in flight;
				// its result describes a list that no longer exists.
				if (!s.url.equals(url) || !s.filter.equals(filter))
					return;
				s.route = f.route;
				if (f.code == 304) {
					s.fetched = now;
					s.failures = 0;
					s.error = "";
					s.held = "";
					s.next = now + s.hours * HOUR;
					writeCopy(s); // the copy records the new fetch time
					return;
				}
				IpListParser.Result r = IpListParser.parse(f.body, filter);
				if (r.entries.isEmpty())
					throw new IpListParser.Refused(
							"The file holds no address"
									+ (r.filtered > 0
											? " that the filter lets through (" + r.filtered + " left out by it)" : "")
									+ (r.wide.size() > 0 ? " narrower than a /8 (IPv6: /16)" : "") + ".");
				IpRangeSet set = IpRangeSet.of(r.entries);
				int before = s.set == null ? 0 : s.set.entries();
				// Holding back needs the new count to be under half: with 100 entries in use, 49
				// new ones are held (98 < 100) and 50 are taken (100 is not < 100). A list with
				// nothing in use is never held.
				if (!force && before > 0 && set.entries() * 2 < before) {
					// More than half would go: keep the set in use unless forced.
					s.held = "The file now has " + set.entries() + " entries against " + before
							+ " in use: more than half would go. The list in use is kept; Refresh now takes the new one.";
					s.error = "";
					s.failures = 0;
					// The ETag and Last-Modified of a held body are not stored, so the next
					// conditional request still names the last accepted body and the source sends
					// the whole file again, which is held again until it grows or Refresh now
					// forces it.
					s.fetched = now;
					s.next = now + s.hours * HOUR;
					Log.log("SERVER", 0, "IP list " + s.name + ": " + s.held);
					return;
				}
				ArrayList<String> texts = new ArrayList<String>();
				for (int x = 0; x < r.entries.size(); x++)
					texts.add(r.entries.get(x).text);
				// Compared as sets, so a reordered file or one with repeated lines does not count
				// as a change.
				boolean changed = s.set == null || !new HashSet<String>(texts).equals(new HashSet<String>(s.texts));
				int added = 0;
				int removed = 0;
				if (changed && s.set != null) {
					HashSet<String> old = new HashSet<String>(s.texts);
					HashSet<String> neu = new HashSet<String>(texts);
					for (String t : neu)
						if (!old.contains(t))
							added++;
					for (String t : old)
						if (!neu.contains(t))
							removed++;
				}
				s.set = set;
				s.texts = texts;
				s.skipped = r.wide.size();
				s.etag = f.etag;
				s.last_modified = f.last_modified;
				s.fetched = now;
				s.full = now;
				if (changed)
					s.changed = now;
				s.failures = 0;
				s.error = "";
				s.held = "";
				s.next = now + s.hours * HOUR;
				writeCopy(s);
				if (changed)
					Log.log("SERVER", 0,
							"IP list " + s.name + ": " + set.entries() + " entries (" + set.v4 + " IPv4, " + set.v6
									+ " IPv6)" + (before > 0 ? ", " + added + " added and " + removed + " removed" : "")
									+ (s.skipped > 0 ? "; " + s.skipped + " left out as wider than /8 or /16" : "")
									+ ".");
			}
		} catch (Throwable e) {
			synchronized (s) {
				// A failure of a source that has since been edited says nothing about the new one.
				if (!s.url.equals(url) || !s.filter.equals(filter))
					return;
				s.failures++;
				s.error = reason(e, url);
				// The failure count picks the gap: 1 gives 5 minutes, 2 gives 15, 3 gives 30, and
				// 4 or more give 60. Math.min keeps the index at 3 however many failures pile up.
				long gap = BACKOFF[Math.min(s.failures, BACKOFF.length) - 1];
				s.next = now + Math.min(gap, s.hours * HOUR);
			}
			Log.log("SERVER", 0, "IP list " + s.name + ": the fetch failed (" + s.error + ")"
					+ (s.set != null ? "; the addresses in use are kept" : "; its rules match nothing until a fetch works") + ".");
		} finally {
			s.fetching = false;
		}
	}

	/** Refresh one list now, overriding the hold-back, and hand back its state. null when it does not exist. */
	public static State refreshNow(String name) {
		ensureStarted();
		synchronized (lists) {
			reconcile(System.currentTimeMillis());
		}
		State s = lists.get(name.trim().toLowerCase());
		if (s == null || s.gone_since != 0)
			return null;
		if (s.fetching) {
			// Wait up to 90 seconds for a running fetch to end.
			for (int x = 0; x < 900 && s.fetching; x++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// If a fetch is still running after the wait, this returns at once without forcing. The
		// caller then gets the state as it stands.
		refresh(s, true);
		return s;
	}

	/** The lists the server knows, reconciled against the settings and sorted by name. */
	public static Collection<State> all() {
		ensureStarted();
		synchronized (lists) {
			reconcile(System.currentTimeMillis());
		}
		ArrayList<State> v = new ArrayList<State>();
		for (State s : lists.values())
			if (s.gone_since == 0)
				v.add(s);
		Collections.sort(v, new Comparator<State>() {
			public int compare(State a, State b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return v;
	}

	/** Whether a list of that name exists. */
	public static boolean known(String name) {
		ensureStarted();
		State s = lists.get(name.trim().toLowerCase());
		return s != null && s.gone_since == 0;
	}

	// ======================================================================
	// The copy: one file per list in the ip_lists folder of the config folder
	// (or the crushmft.iplists.dir property); read at startup and written
	// after every fetch.
	// ======================================================================

	static File dir() {
		return new File(System.getProperty("crushmft.iplists.dir", ConfigFolder.path() + "ip_lists"));
	}

	static File file(String name) {
		return new File(dir(), name + ".list");
	}

	static void writeCopy(State s) {
		try {
			File d = dir();
			if (!d.isDirectory())
				d.mkdirs();
			StringBuffer sb = new StringBuffer();
			sb.append("# CrushMFT published IP list (design/96). Written by the server; edits are lost at the next fetch.\n");
			sb.append("# name: ").append(s.name).append('\n');
			sb.append("# url: ").append(oneLine(s.url)).append('\n');
			// Line breaks in a multi-line filter become ';' so the filter fits one header line.
			// readCopy applies the same change before comparing.
			sb.append("# filter: ").append(oneLine(s.filter.replace('\n', ';').replace('\r', ' '))).append('\n');
			sb.append("# fetched: ").append(s.fetched).append('\n');
			sb.append("# full: ").append(s.full).append('\n');
			sb.append("# changed: ").append(s.changed).append('\n');
			sb.append("# etag: ").append(oneLine(s.etag)).append('\n');
			sb.append("# last-modified: ").append(oneLine(s.last_modified)).append('\n');
			sb.append("# skipped: ").append(s.skipped).append('\n');
			ArrayList<String> t = s.texts;
			for (int x = 0; x < t.size(); x++)
				sb.append(t.get(x)).append('\n');
			File tmp = new File(d, s.name + ".list.tmp");
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			// Written to a temporary file first, then moved over the copy.
			Files.move(tmp.toPath(), file(s.name).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Throwable e) {
			Log.log("SERVER", 0, "IP list " + s.name + ": its copy could not be written to " + file(s.name).getPath()
					+ ": " + e);
		}
	}

	static String oneLine(String s) {
		return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Read one list's copy at startup. It is used only when it was written for
	 * the address and filter now in the settings and holds at least one entry.
	 */
	static void readCopy(State s) {
		File f = file(s.name);
		if (!f.isFile())
			return;
		try {
			String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
			Properties h = new Properties();
			ArrayList<IpRangeSet.Entry> entries = new ArrayList<IpRangeSet.Entry>();
			ArrayList<String> texts = new ArrayList<String>();
			for (int x = 0; x < lines.length; x++) {
				String line = lines[x].trim();
				if (line.startsWith("#")) {
					int c = line.indexOf(':');
					// The split is at the first colon, so values that contain colons, such as a
					// Last-Modified time, keep the rest of the line.
					if (c > 0)
						h.put(line.substring(1, c).trim(), line.substring(c + 1).trim());
					continue;
				}
				IpRangeSet.Entry e = IpRangeSet.parse(line);
				// Entries wider than the limit are dropped on reading, as they are when fetched.
				if (e != null && !e.tooWide()) {
					entries.add(e);
					texts.add(e.text);
				}
			}
			if (!h.getProperty("url", "").equals(oneLine(s.url))
					|| !h.getProperty("filter", "").equals(oneLine(s.filter.replace('\n', ';').replace('\r', ' ')).trim())) {
				// A copy written for another address or filter.
				return;
			}
			// An empty copy is ignored, so fetched stays 0 and reconcile makes the list due at
			// once.
			if (entries.isEmpty())
				return;
			s.set = IpRangeSet.of(entries);
			s.texts = texts;
			s.fetched = Long.parseLong(h.getProperty("fetched", "0"));
			s.full = Long.parseLong(h.getProperty("full", "0"));
			s.changed = Long.parseLong(h.getProperty("changed", "0"));
			s.etag = h.getProperty("etag", "");
			s.last_modified = h.getProperty("last-modified", "");
			s.skipped = Integer.parseInt(h.getProperty("skipped", "0"));
			Log.log("SERVER", 1, "IP list " + s.name + ": " + s.set.entries() + " entries read from " + f.getPath()
					+ ".");
		} catch (Throwable e) {
			Log.log("SERVER", 0, "IP list " + s.name + ": its copy " + f.getPath() + " could not be read: " + e);
		}
	}
}
