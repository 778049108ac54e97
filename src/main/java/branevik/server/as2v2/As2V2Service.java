package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.asyncmdn.DispatchOptions;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.server.As2Endpoint;
import com.branevik.as2core.server.DeliveryHandler;
import com.branevik.as2core.server.ReceivedMessage;
import com.branevik.as2core.server.RecoveryReport;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Journal;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;
import com.branevik.client.As2Msg;
import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.server.As2V2Exchange;
import branevik.server.As2V2Hook;
import branevik.server.ServerSessionHTTP;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * The AS2 v2 service behind {@link As2V2Hook.Service}: it serves claimed HTTP
 * requests, applies settings changes on a worker thread, starts and stops the
 * runtime (store, spool, ledger, async receipt dispatcher, endpoint), runs the
 * periodic maintenance and shuts down.
 *
 * <p>State machine: OFF -> STARTING -> READY, with STORE_LOCKED (the store is
 * in use by another process or node) and FAILED (the start threw) retried
 * every minute; STOPPING while the runtime stops.</p>
 */
public final class As2V2Service implements As2V2Hook.Service {

	public static final String STATE_OFF = "OFF";
	public static final String STATE_STARTING = "STARTING";
	public static final String STATE_READY = "READY";
	public static final String STATE_STORE_LOCKED = "STORE_LOCKED";
	public static final String STATE_FAILED = "FAILED";
	public static final String STATE_STOPPING = "STOPPING";

	private static As2V2Service instance = null;

	public static synchronized As2V2Service instance() {
		if (instance == null) {
			instance = new As2V2Service();
		}
		return instance;
	}

	private As2V2Service() {
	}

	// === HTTP ===

	@Override
	public void handle(ServerSessionHTTP s, String claim) {
		// The active count makes busy() see this request, so a stop or a quiesce waits for it. The
		// finally below always undoes it.
		this.active.incrementAndGet();
		As2V2Exchange ex = null;
		try {
			As2V2Config cfg = this.config;
			As2Endpoint ep = this.endpoint;
			// Config and endpoint are read once into locals, so the whole request works with one
			// pair even while a settings pass replaces them.
			if (ep == null || !STATE_READY.equals(this.state) || !cfg.gate()) {
				int retry_after = retryAfter();
				// retryAfter can return 0 if the service turned READY right after the check above;
				// the header then falls back to 60 seconds.
				As2V2Exchange.writeStatus(s, 503, "Retry-After: " + (retry_after > 0 ? retry_after : 60) + "\r\n");
				return;
			}
			String ip = As2V2Exchange.trustedAddress(s, cfg.trusted_forwarders);
			String why = As2V2Exchange.ipRestrictions(s, ip);
			if (why != null && !why.equals("")) {
				As2V2Exchange.writeStatus(s, 429, "");
				denied("ip_restrictions", ip, claim, why);
				return;
			}
			// Both the IP restrictions and the throttle are checked before the exchange is
			// created, and both answer 429.
			if (throttle().blocked(ip)) {
				As2V2Exchange.writeStatus(s, 429, "");
				denied("throttle", ip, claim, "");
				return;
			}
			ex = new As2V2Exchange(s, ip, claim, cfg.read_timeout_secs, cfg.min_rate_bps);
			if ("alias".equals(claim)) {
				// The alias is verified again when the request is served; the claim
				// alone does not decide the AS2To used.
				String stand_in = aliasStandIn(ex.receivedAs2To());
				if (stand_in == null) {
					// A failed re-verification answers 503 with a 30 s Retry-After instead of
					// serving the request under the claimed AS2To.
					As2V2Exchange.writeStatus(s, 503, "Retry-After: 30\r\n");
					denied("alias_unverified", ip, claim, "the legacy alias could not be verified again");
					return;
				}
				ex.replaceAs2To(stand_in);
			}
			ep.handle(ex);
			// the connection goes back to the legacy HTTP handling with a 2 s read timeout
			try {
				if (s.sock != null) {
					s.sock.setSoTimeout(2000);
				}
			} catch (Throwable xx) {
			}
		} catch (Error e) {
			// after an Error the connection is not reused: close it
			As2V2Log.server("handle_error", "a request failed with " + e.getClass().getName()
					+ "; the connection was closed");
			As2V2Log.log(1, e);
			closeSocket(s);
		} catch (Throwable t) {
			As2V2Log.server("handle", "a request could not be served: " + t.getClass().getName());
			As2V2Log.log(1, t);
			// An exchange that may already have answered only gets its connection
			// closed; a failure before any answer gets a plain 500.
			boolean answered = true;
			try {
				answered = ex != null && ex.responded();
			} catch (Throwable ignored) {
			}
			if (answered) {
				closeSocket(s);
			} else {
				try {
					As2V2Exchange.writeStatus(s, 500, "");
				} catch (Throwable ignore) {
					closeSocket(s);
				}
			}
		} finally {
			this.active.decrementAndGet();
		}
	}

	@Override
	public int retryAfter() {
		try {
			As2V2Config c = this.config;
			// no settings read has run yet
			if (c.hash == null || c.hash.equals("")) {
				// Before the first settings read, 60 s is offered when the hook gate is on and 300
				// s when it is off.
				return As2V2Hook.gateOn() ? 60 : 300;
			}
			if (!c.gate()) {
				// The answers are 300 s while the gate is off, 60 s while not READY or without an
				// endpoint, and 0 only when serving.
				return 300;
			}
			if (!STATE_READY.equals(this.state) || this.endpoint == null) {
				return 60;
			}
			return 0;
		} catch (Throwable t) {
			return 60;
		}
	}

	@Override
	public String path() {
		String p = this.config.path;
		return p == null ? "/as2v2/" : p;
	}

	@Override
	public boolean pairClaimed(String as2_from, String as2_to) {
		try {
			String from = unquote(as2_from);
			String to = unquote(as2_to);
			// An AS2To carrying the alias marker is never claimed as a plain pair; only
			// aliasClaimed can claim it.
			if (to.indexOf("-_-") >= 0) {
				return false;
			}
			As2V2Registry reg = this.registry;
			As2V2Registry.Station st = reg.stationByAs2Id(to);
			if (st == null || !st.enabled) {
				return false;
			}
			As2V2Registry.Partner p = reg.partnerForSender(st.id, from);
			return p != null && p.enabled && p.claim_on_shared_url;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public boolean aliasClaimed(String as2_from, String as2_to) {
		try {
			// cheap checks first, before any password verification
			if (!aliasCandidate(unquote(as2_from), unquote(as2_to))) {
				return false;
			}
			String station_id = aliasStation(as2_to);
			if (station_id == null) {
				return false;
			}
			As2V2Registry.Partner p = this.registry.partnerForSender(station_id, unquote(as2_from));
			return p != null && p.enabled && p.claim_on_shared_url;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Screen for alias-pair claims without a password check: a non-empty user
	 * ahead of the "-_-" marker, an enabled station with an unexpired alias for
	 * that user, and an enabled, claiming partner for the sender.
	 */
	boolean aliasCandidate(String from, String to) {
		int dash = to.indexOf("-_-");
		// -1 means there is no marker and 0 means an empty user; neither is an alias form.
		if (dash <= 0) {
			return false;
		}
		String user = to.substring(0, dash);
		As2V2Registry reg = this.registry;
		long now = System.currentTimeMillis();
		Vector stations = reg.stations();
		for (int x = 0; x < stations.size(); x++) {
			As2V2Registry.Station st = (As2V2Registry.Station) stations.elementAt(x);
			if (!st.enabled) {
				continue;
			}
			boolean has = false;
			for (int y = 0; y < st.aliases.size() && !has; y++) {
				As2V2Registry.Alias a = (As2V2Registry.Alias) st.aliases.elementAt(y);
				// An expires value of 0 or below means the alias does not expire. Otherwise it is
				// a millisecond time compared with the current clock.
				if (a.alias_user.equalsIgnoreCase(user) && (a.expires <= 0 || a.expires >= now)) {
					has = true;
				}
			}
			if (has) {
				As2V2Registry.Partner p = reg.partnerForSender(st.id, from);
				if (p != null && p.enabled && p.claim_on_shared_url) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The AS2To that replaces a verified legacy alias: the station AS2 id that
	 * equals the alias user (exactly, else ignoring case), otherwise the
	 * station's own AS2 id. Null when the alias does not verify.
	 */
	String aliasStandIn(String as2_to) {
		String station_id = aliasStation(as2_to);
		if (station_id == null) {
			return null;
		}
		As2V2Registry.Station st = this.registry.station(station_id);
		if (st == null) {
			return null;
		}
		String to = unquote(as2_to);
		int dash = to.indexOf("-_-");
		// dash is positive here, because aliasStation returned a station only for a non-empty user
		// ahead of "-_-".
		String user = to.substring(0, dash);
		Vector ids = st.allAs2Ids();
		for (int x = 0; x < ids.size(); x++) {
			// An exact match is preferred. The second loop returns the station's own spelling of a
			// case-insensitive match, so user "ACME" against id "Acme" gives "Acme".
			if (ids.elementAt(x).toString().equals(user)) {
				return user;
			}
		}
		for (int x = 0; x < ids.size(); x++) {
			if (ids.elementAt(x).toString().equalsIgnoreCase(user)) {
				return ids.elementAt(x).toString();
			}
		}
		return st.as2_id;
	}

	/**
	 * The station whose alias the AS2To names: user + "-_-" + password, where
	 * the user matches an unexpired alias of an enabled station and the password
	 * verifies against that alias. Null for anything else.
	 *
	 * <p>Results, found or not, are cached for ten minutes per AS2To hash and
	 * registry.</p>
	 */
	String aliasStation(String as2_to) {
		try {
			String to = unquote(as2_to);
			int dash = to.indexOf("-_-");
			if (dash <= 0) {
				return null;
			}
			String user = to.substring(0, dash);
			As2V2Registry reg = this.registry;
			// candidates are (station id, verifier) pairs, taken before any password check
			java.util.Vector candidates = new java.util.Vector();
			long now = System.currentTimeMillis();
			Vector stations = reg.stations();
			for (int x = 0; x < stations.size(); x++) {
				As2V2Registry.Station st = (As2V2Registry.Station) stations.elementAt(x);
				if (!st.enabled) {
					continue;
				}
				for (int y = 0; y < st.aliases.size(); y++) {
					As2V2Registry.Alias a = (As2V2Registry.Alias) st.aliases.elementAt(y);
					if (a.alias_user.equalsIgnoreCase(user) && (a.expires <= 0 || a.expires >= now)) {
						candidates.addElement(new Object[] {st.id, a.verifier});
					}
				}
			}
			// Candidates are gathered before the cache is read. A station now disabled, or an
			// alias expired or removed, therefore returns null even while an older cached result
			// still exists.
			if (candidates.size() == 0) {
				return null;
			}
			// The key holds a SHA-256 of the AS2To, not the AS2To itself, so the password is not
			// kept as a map key. A registry with a different hashCode does not hit entries made
			// under the previous one.
			String key = sha256Hex(to) + "|" + reg.hashCode();
			synchronized (this.alias_cache) {
				Object[] c = (Object[]) this.alias_cache.get(key);
				// An entry past its expiry is ignored here and overwritten below; it is not
				// removed on its own.
				if (c != null && ((Long) c[0]).longValue() > now) {
					return (String) c[1];
				}
			}
			String found = null;
			// The user ends at the first "-_-", so the password keeps any later marker:
			// "bob-_-pa-_-ss" gives user "bob" and password "pa-_-ss".
			String password = to.substring(dash + 3);
			// Candidates are tried in station and alias order, and the first password that
			// verifies wins.
			for (int x = 0; x < candidates.size() && found == null; x++) {
				Object[] c = (Object[]) candidates.elementAt(x);
				Boolean ok = As2V2PreBodyAuth.verifyPassword(password, (String) c[1]);
				// A null from verifyPassword ends the whole check, even when later candidates
				// remain untried.
				if (ok == null) {
					// no answer from the verification: not cached
					return null;
				}
				if (ok.booleanValue()) {
					found = (String) c[0];
				}
			}
			synchronized (this.alias_cache) {
				// A miss (found == null) is cached too. The same AS2To then gets null without any
				// password check for ALIAS_CACHE_MS, 600_000 ms, which is ten minutes.
				this.alias_cache.put(key, new Object[] { Long.valueOf(now + ALIAS_CACHE_MS), found });
				return found;
			}
		} catch (Throwable t) {
			// never log the AS2To: it carries a password
			As2V2Log.log(1, "AS2 v2 alias check failed: " + t.getClass().getName());
			return null;
		}
	}

	/** LRU-bounded alias result cache; touched only under its own lock. */
	private final java.util.LinkedHashMap alias_cache = new java.util.LinkedHashMap(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry e) {
			return size() > 1000;
		}
	};
	static final long ALIAS_CACHE_MS = 600_000L;

	static String sha256Hex(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF8"));
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < d.length; x++) {
			// OR-ing 0x100 forces three hex digits and substring(1) drops the first, so every byte
			// gives exactly two digits. For example, 0x0a becomes "10a", then "0a".
			sb.append(Integer.toHexString((d[x] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	static String unquote(String header) {
		if (header == null) {
			return "";
		}
		try {
			return As2Ids.parseLenient(header);
		} catch (Throwable t) {
			return header.trim();
		}
	}

	// === Hook calls ===

	@Override
	public void configChanged() {
		try {
			synchronized (this.lock) {
				if (!liveAfterShutdownLocked()) {
					return;
				}
				// Clearing pending_hash drops a half-counted debounce. The forced request applies
				// the settings on the worker without waiting out the window.
				this.pending_hash = null;
				requestLocked(REQ_FORCED);
			}
		} catch (Throwable t) {
			As2V2Log.server("config_changed", "a settings change could not be applied: " + t);
		}
	}

	@Override
	public String admin(String command, Properties request, String site, Properties user_info, String admin_user) {
		try {
			String result = adminObj().run(command, request, site, user_info, admin_user);
			return result == null ? As2V2Json.error("no answer") : result;
		} catch (Throwable t) {
			As2V2Log.log(1, t);
			return As2V2Json.error("AS2 v2 admin command failed: " + t.getClass().getName());
		}
	}

	@Override
	public Properties rpc(Properties request) {
		Properties p = null;
		String why = "AS2 v2 RPC failed";
		this.active.incrementAndGet();
		try {
			p = outbound().rpc(request);
		} catch (Throwable t) {
			As2V2Log.log(1, t);
			why = "AS2 v2 RPC failed: " + t.getClass().getName();
			p = null;
		} finally {
			this.active.decrementAndGet();
		}
		// A failure and a null result both come back as ok=false with a reason.
		if (p == null) {
			p = new Properties();
			p.put("ok", "false");
			p.put("error", why);
		}
		return p;
	}

	@Override
	public void shadow(Properties job) {
		try {
			shadowWorker().offer(job);
		} catch (Throwable t) {
			As2V2Log.log(1, "shadow: " + t.getClass().getName());
		}
	}

	private As2V2Shadow shadow_worker = null;

	/** The shadow worker; a stopped one is replaced unless the service is shut down. */
	synchronized As2V2Shadow shadowWorker() {
		// && binds tighter than ||, so a stopped worker is replaced only while not shut down.
		// After a shutdown, the stopped worker is returned and offers go to it.
		if (this.shadow_worker == null || this.shadow_worker.stopped() && !shutDown()) {
			this.shadow_worker = new As2V2Shadow(this);
		}
		return this.shadow_worker;
	}

	private boolean shutDown() {
		boolean shut_down;
		// shut_down is not volatile, so it is read under the same lock it is written under.
		synchronized (this.lock) {
			shut_down = this.shut_down;
		}
		return shut_down;
	}

	@Override
	public String prometheus() {
		try {
			// Metrics are exported only while READY; every other state yields an empty text.
			if (!STATE_READY.equals(this.state)) {
				return "";
			}
			String s = metrics().prometheus();
			return s == null ? "" : s;
		} catch (Throwable t) {
			As2V2Log.log(1, "prometheus failed: " + t);
			return "";
		}
	}

	// === Runtime objects ===

	private volatile As2V2Config config = As2V2Config.defaults();
	private volatile As2V2Registry registry = As2V2Registry.empty();
	private final As2V2Keys keys = new As2V2Keys();
	private volatile MessageStore store = null;
	private volatile Spool spool = null;
	private volatile DiskLedger ledger = null;
	private volatile AsyncMdnDispatcher dispatcher = null;
	private volatile As2Endpoint endpoint = null;

	// === Lifecycle ===

	private final Object lock = new Object();
	private final ReentrantLock runtime = new ReentrantLock();
	private final Object lazy_lock = new Object();
	private final AtomicInteger active = new AtomicInteger();
	/** Deliveries in flight (counted by CountingDelivery only). */
	private final AtomicInteger deliveries = new AtomicInteger();
	private final AtomicLong applies = new AtomicLong();
	private String pending_hash = null;
	private long pending_since = 0L;
	private String debounced_hash = null;
	private boolean worker_running = false;
	private boolean req_forced = false;
	private boolean req_debounced = false;
	/** The runtime needs another reconcile (start retry, previous-run wait, store move). */
	private boolean req_retry = false;
	private boolean req_reparse = false;
	/** A journal failure was seen: the storage must be stopped and started again. */
	private boolean req_restart = false;
	/** Earliest time of the next start attempt. */
	private long next_start_attempt = 0L;
	/** Hash that was last written to the settings mirror. */
	private String mirrored_hash = null;
	/** The server_settings object the installed settings were last matched against. */
	private Properties settled_settings = null;
	/** A thread waits for the previous run to finish before the next start. */
	private boolean start_waiter = false;
	/**
	 * Set by shutdown; cleared only once the server is seen starting again in
	 * this JVM. See {@link #liveAfterShutdownLocked()}.
	 */
	private boolean shut_down = false;
	/** The server was seen starting again after the shutdown. */
	private boolean restart_seen = false;
	/** The ServerStatus at the time of the shutdown; a different object is a new server. */
	private Object shutdown_owner = null;
	/** Cancellation of the start in progress and of further settings passes. */
	private volatile boolean stop_requested = false;
	private volatile String state = STATE_OFF;
	private volatile String state_reason = "not started yet";
	private volatile RecoveryReport last_recovery = null;
	/** What the running runtime was built from (null while none is running). */
	private volatile As2V2Config running_cfg = null;
	/** Replaced endpoints still waiting for their in-flight exchanges. */
	private final Vector retired = new Vector();
	private As2V2Directory c_directory = null;
	private As2V2PreBodyAuth c_auth = null;
	private volatile CountingDelivery c_delivery = null;
	private As2V2Receipts c_receipts = null;
	/**
	 * The {@code store_dir|spool_dir} a refused store move was last reported
	 * for; the warning is logged once per pair.
	 */
	private volatile String storage_kept_for = null;
	/** Storage the next start must run on, kept across a storage restart. */
	private volatile As2V2Config storage_pin = null;
	/** Cached {@code store_dir|spool_dir} of the kept-storage marker file. */
	private volatile String marker_names = null;
	/** Generation of the installed store; bumped when a different store is installed. */
	private long store_gen = 0L;
	/** Store generation whose journal failure is being handled. */
	private long journal_failed = 0L;
	/** When the last journal-failure alert was sent. */
	private volatile long journal_alerted = 0L;
	private final Object maint_lock = new Object();
	private Thread maint_thread = null;
	/** Generation of the maintenance worker; only the current one keeps running. */
	private long maint_gen = 0L;
	/** Stop the maintenance worker at its next wait. */
	private volatile boolean maint_stopping = false;

	/** Created on first use. */
	private volatile As2V2Metrics metrics_obj = null;
	private volatile As2V2Throttle throttle_obj = null;
	private volatile As2V2Outbound outbound_obj = null;
	private volatile As2V2Admin admin_obj = null;

	private As2V2Admin adminObj() {
		As2V2Admin a = this.admin_obj;
		if (a != null) {
			return a;
		}
		synchronized (this.lazy_lock) {
			if (this.admin_obj == null) {
				this.admin_obj = new As2V2Admin(this);
			}
			return this.admin_obj;
		}
	}

	/** Settings changes within this window settle into one pass. */
	static final long DEBOUNCE_MS = 1_000L;
	/** Retry interval while the runtime cannot start. */
	static final long RETRY_MS = 60_000L;
	/** Longest a stop waits for in-flight work before closing the stores. */
	static final long STOP_WAIT_MS = 30_000L;

	// === Introspection ===

	As2V2Config config() {
		return this.config;
	}

	As2V2Registry registry() {
		return this.registry;
	}

	As2V2Keys keys() {
		return this.keys;
	}

	MessageStore store() {
		return this.store;
	}

	As2Endpoint endpoint() {
		return this.endpoint;
	}

	AsyncMdnDispatcher dispatcher() {
		return this.dispatcher;
	}

	DiskLedger ledger() {
		return this.ledger;
	}

	Spool spool() {
		return this.spool;
	}

	void install(As2V2Config c, As2V2Registry r) {
		if (c == null || r == null) {
			throw new IllegalArgumentException("config and registry are required");
		}
		this.config = c;
		this.registry = r;
	}

	/** Installs the runtime objects (all null uninstalls them). */
	void installRuntime(MessageStore store, Spool spool, DiskLedger ledger, AsyncMdnDispatcher dispatcher,
			As2Endpoint endpoint) {
		synchronized (this.lock) {
			// The generation moves only for a non-null store other than the installed one.
			// Uninstalling (null) or reinstalling the same store keeps it, so journalFailed
			// reports once per store actually opened.
			if (store != null && store != this.store) {
				this.store_gen++; // a different store than before
			}
			this.store = store;
		}
		this.spool = spool;
		this.ledger = ledger;
		this.dispatcher = dispatcher;
		this.endpoint = endpoint;
	}

	As2V2Metrics metrics() {
		As2V2Metrics m = this.metrics_obj;
		if (m != null) {
			return m;
		}
		synchronized (this.lazy_lock) {
			if (this.metrics_obj == null) {
				this.metrics_obj = new As2V2Metrics(this);
			}
			return this.metrics_obj;
		}
	}

	As2V2Throttle throttle() {
		As2V2Throttle t = this.throttle_obj;
		if (t != null) {
			return t;
		}
		synchronized (this.lazy_lock) {
			if (this.throttle_obj == null) {
				this.throttle_obj = new As2V2Throttle();
			}
			return this.throttle_obj;
		}
	}

	As2V2Outbound outbound() {
		As2V2Outbound o = this.outbound_obj;
		if (o != null) {
			return o;
		}
		synchronized (this.lazy_lock) {
			if (this.outbound_obj == null) {
				this.outbound_obj = new As2V2Outbound(this);
			}
			return this.outbound_obj;
		}
	}

	String state() {
		return this.state;
	}

	/** Empty while READY; the reason text otherwise. */
	String stateReason() {
		if (STATE_READY.equals(this.state)) {
			return "";
		}
		String r = this.state_reason;
		return r == null ? "" : r;
	}

	/** The report of the last startup recovery. */
	RecoveryReport lastRecovery() {
		return this.last_recovery;
	}

	/** How many times settings were applied. */
	long applies() {
		return this.applies.get();
	}

	static boolean serverReady() {
		ServerStatus so = ServerStatus.thisObj;
		return so != null && !so.starting && !ServerStatus.shutting_down;
	}

	private boolean running() {
		return this.endpoint != null || this.store != null || this.dispatcher != null;
	}

	@Override
	public void reconcile() {
		try {
			Properties live = ServerStatus.server_settings;
			String h = As2V2Config.hashOf(live);
			long now = System.currentTimeMillis();
			synchronized (this.lock) {
				if (!liveAfterShutdownLocked()) {
					return;
				}
				if (h.equals(this.config.hash)) {
					// the installed settings match this snapshot
					this.settled_settings = live;
					this.pending_hash = null;
					// A start retry is requested only when one is due (see startDueLocked), so
					// matching settings do not restart a running or recently failed runtime.
					if (startDueLocked(now)) {
						requestLocked(REQ_RETRY);
					}
					return;
				}
				// A new hash is recorded with its time, and only a later call that sees the same
				// hash at least DEBOUNCE_MS later requests a pass. For example, a change seen at
				// t=0 and again at t=400 waits, and is applied when seen at t=1200; a different
				// hash at t=600 starts the window over.
				if (!h.equals(this.pending_hash)) {
					this.pending_hash = h; // the settings changed: wait one debounce window
					this.pending_since = now;
					return;
				}
				if (now - this.pending_since < DEBOUNCE_MS) {
					return;
				}
				this.pending_hash = null;
				// debounced_hash lets applySettings drop the pass if the settings move on while
				// they are being read.
				this.debounced_hash = h;
				requestLocked(REQ_DEBOUNCED);
			}
		} catch (Throwable t) {
			As2V2Log.server("reconcile", "settings check failed: " + t);
		}
	}

	/**
	 * After a shutdown, no settings pass runs until the server is seen starting
	 * again: a different ServerStatus object, or the same one that went through
	 * starting again, and has finished starting.
	 */
	private boolean liveAfterShutdownLocked() {
		if (!this.shut_down) {
			return true;
		}
		ServerStatus so = ServerStatus.thisObj;
		if (so == null || ServerStatus.shutting_down) {
			return false;
		}
		// Either a different ServerStatus object, or the same one seen in its starting phase,
		// counts as a restart.
		if (so != this.shutdown_owner || so.starting) {
			this.restart_seen = true;
		}
		// The shutdown flags are cleared only once that restarted server has finished starting;
		// until then every settings pass is refused.
		if (this.restart_seen && !so.starting) {
			this.shut_down = false;
			this.restart_seen = false;
			this.shutdown_owner = null;
			// Clearing stop_requested and next_start_attempt lets the next check start the runtime
			// at once.
			this.stop_requested = false;
			this.next_start_attempt = 0L;
			As2V2Log.log(1, "the server started again in this JVM; AS2 v2 may start again");
			return true;
		}
		return false;
	}

	/** A start attempt is due and could run now. */
	private boolean startDueLocked(long now) {
		// No retry is requested while a worker runs (it would pick it up anyway) or after a stop.
		if (this.worker_running || this.stop_requested) {
			return false;
		}
		// startRuntime sets next_start_attempt one RETRY_MS ahead, so a failing start is retried
		// from here at most once a minute.
		if (this.endpoint != null || now < this.next_start_attempt) {
			return false;
		}
		if (!this.config.gate()) {
			return false;
		}
		return serverReady();
	}

	/** Request kinds for the settings worker (coalesced). */
	private static final int REQ_FORCED = 1;
	private static final int REQ_DEBOUNCED = 2;
	private static final int REQ_RETRY = 3;
	private static final int REQ_REPARSE = 4;
	private static final int REQ_RESTART = 5;

	/**
	 * Requests are flags, so repeats coalesce into one pass. At most one worker thread runs, and a
	 * request made while it runs is picked up by its next loop.
	 */
	private void requestLocked(int kind) {
		if (kind == REQ_FORCED) {
			this.req_forced = true;
		} else if (kind == REQ_DEBOUNCED) {
			this.req_debounced = true;
		} else if (kind == REQ_RETRY) {
			this.req_retry = true;
		} else if (kind == REQ_RESTART) {
			this.req_restart = true;
		} else {
			this.req_reparse = true;
		}
		if (this.worker_running) {
			return;
		}
		this.worker_running = true;
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					As2V2Service.this.workLoop();
				}
			}, "AS2V2-apply");
			t.setDaemon(true);
			t.start();
		} catch (Throwable t) {
			// The request flag stays set, so the next request that starts a worker serves it too.
			this.worker_running = false;
			As2V2Log.server("worker", "the settings worker could not be started: " + t);
		}
	}

	/** A station keystore file changed on disk: re-read the registry on the worker. */
	private void requestReparse() {
		synchronized (this.lock) {
			if (this.stop_requested) {
				return;
			}
			requestLocked(REQ_REPARSE);
		}
	}

	/** The runtime needs another reconcile; it runs on the worker. */
	private void requestRetry() {
		synchronized (this.lock) {
			if (this.stop_requested) {
				return;
			}
			requestLocked(REQ_RETRY);
		}
	}

	private void workLoop() {
		boolean exited = false;
		try {
			exited = workLoopInner();
		} finally {
			// exited is false only when something escaped the inner loop. worker_running is
			// released then, so a later request starts a new worker.
			if (!exited) {
				// the loop ended abnormally: release the flag so later requests start a worker
				synchronized (this.lock) {
					this.worker_running = false;
					this.lock.notifyAll();
				}
			}
		}
	}

	private boolean workLoopInner() {
		while (true) {
			boolean forced = false;
			boolean debounced = false;
			boolean retry = false;
			boolean reparse = false;
			boolean restart = false;
			String dh = null;
			synchronized (this.lock) {
				forced = this.req_forced;
				debounced = this.req_debounced;
				retry = this.req_retry;
				reparse = this.req_reparse;
				restart = this.req_restart;
				dh = this.debounced_hash;
				this.req_forced = false;
				this.req_debounced = false;
				this.req_retry = false;
				this.req_reparse = false;
				this.req_restart = false;
				// The worker ends only here, under the lock and with every flag clear. A request
				// set after the flags were taken is therefore either seen on the next loop or
				// starts a new worker.
				if (!forced && !debounced && !retry && !reparse && !restart) {
					this.worker_running = false;
					this.lock.notifyAll(); // wake awaitIdle waiters
					return true;
				}
			}
			// A storage restart runs before the settings pass of the same loop.
			if (restart) {
				try {
					restartStorage();
				} catch (Throwable t) {
					As2V2Log.server("restart", "the storage could not be restarted: " + t);
					As2V2Log.log(1, t);
				}
			}
			try {
				// apply itself re-parses the registry and reconciles the runtime, so reparse and
				// retry flags taken together with a forced or debounced pass need no separate run.
				if (forced || debounced) {
					applySettings(forced, dh);
				} else {
					if (reparse) {
						reparseKeys();
					}
					if (retry) {
						// A retry reconciles with the installed config and does not read the
						// settings again.
						reconcileRuntime(this.config);
					}
				}
			} catch (Throwable t) {
				As2V2Log.server("apply", "the settings could not be applied: " + t);
				As2V2Log.log(1, t);
			}
		}
	}

	/** Waits until the worker is idle and no request is pending. */
	boolean awaitIdle(long timeout_ms) {
		long deadline = System.currentTimeMillis() + timeout_ms;
		synchronized (this.lock) {
			while (this.worker_running || this.req_forced || this.req_debounced || this.req_retry || this.req_reparse
					|| this.req_restart) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					this.lock.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return true;
		}
	}

	private void applySettings(boolean forced, String debounced) {
		Properties live = ServerStatus.server_settings;
		As2V2Config cfg = As2V2Config.read(live);
		// A forced pass skips this check. A debounced pass is dropped when the settings now hash
		// differently from the debounced hash, and reconcile then debounces the new hash.
		if (!forced && debounced != null && !debounced.equals(cfg.hash)) {
			// the settings changed again while they were being read
			As2V2Log.log(2,
					"the settings changed again while being read; waiting for them to settle");
			return;
		}
		if (forced && !settledForForced(live, cfg)) {
			// a forced pass waits until the live settings are the settled snapshot
			As2V2Log.log(1,
					"a settings change was not applied at once (prefs are being reloaded); "
					+ "it is applied when they settle");
			return;
		}
		apply(cfg);
		synchronized (this.lock) {
			// Only an object that is still server_settings becomes the settled snapshot, so a
			// replacement made during apply is not marked settled.
			if (ServerStatus.server_settings == live) {
				this.settled_settings = live; // config.hash now describes this object
			}
		}
	}

	/**
	 * True only when the live settings are the last settled snapshot (if any),
	 * are still server_settings, and hash to what the read config records.
	 */
	private boolean settledForForced(Properties live, As2V2Config cfg) {
		Properties settled = null;
		synchronized (this.lock) {
			settled = this.settled_settings;
		}
		// With no settled snapshot yet, any live object passes this first check.
		if (settled != null && live != settled) {
			return false;
		}
		if (ServerStatus.server_settings != live) {
			return false;
		}
		return As2V2Config.hashOf(live).equals(cfg.hash);
	}

	void apply(As2V2Config cfg) {
		// The old hash is taken before install, so the settings are logged only when they changed.
		String old_hash = this.config.hash;
		As2V2Registry reg = parseRegistry(cfg);
		install(cfg, reg);
		this.applies.incrementAndGet();
		try {
			throttle().configure(cfg.auth_fail_limit, cfg.auth_fail_window_secs, cfg.auth_fail_block_mins,
					cfg.trusted_forwarders);
		} catch (Throwable t) {
			As2V2Log.server("throttle", "the failure throttle could not be configured: " + t);
		}
		if (!cfg.hash.equals(old_hash)) {
			logSettings(cfg, reg);
		}
		reconcileRuntime(cfg);
		refreshMirror();
	}

	/** Parses the station/partner registry; a failure yields the empty registry. */
	private As2V2Registry parseRegistry(As2V2Config cfg) {
		As2V2Keys k = null;
		// Keys are loaded only while the gate is on; with the gate off, the registry is parsed
		// with null keys.
		if (cfg.gate()) {
			try {
				this.keys.forgetFiles();
				k = this.keys;
			} catch (Throwable t) {
				As2V2Log.server("keys", "station keys cannot be loaded: " + t);
			}
		}
		try {
			As2V2Registry r = As2V2Registry.parse(cfg.stations, cfg.partners, k);
			if (r == null) {
				throw new IllegalStateException("no registry");
			}
			As2V2Log.cleared("registry");
			return r;
		} catch (Throwable t) {
			As2V2Log.server("registry", "the station/partner registry could not be read, no partner is served: " + t);
			As2V2Log.log(1, t);
			return As2V2Registry.empty();
		}
	}

	private void logSettings(As2V2Config cfg, As2V2Registry reg) {
		try {
			As2V2Log.log(1,
					"settings in force: gate=" + (cfg.gate() ? "on" : "off (" + cfg.gateReason() + ")")
							+ " path=" + cfg.path + " store=" + cfg.store_dir
							+ " stations=" + reg.stations().size() + " partners=" + reg.partners().size());
			Vector problems = new Vector(cfg.problems);
			problems.addAll(reg.problems());
			if (problems.size() == 0) {
				As2V2Log.cleared("settings");
			} else {
				StringBuffer sb = new StringBuffer();
				// At most the first 20 problems are joined into the message.
				for (int x = 0; x < problems.size() && x < 20; x++) {
					sb.append(x == 0 ? "" : "; ").append(problems.elementAt(x));
				}
				As2V2Log.server("settings", "settings problems: " + As2V2Log.clean(sb.toString()));
			}
		} catch (Throwable t) {
			As2V2Log.log(1, t);
		}
	}

	/** A station keystore file changed: re-read the registry. */
	private void reparseKeys() {
		As2V2Config cfg = this.config;
		if (!cfg.gate()) {
			return;
		}
		As2V2Registry reg = parseRegistry(cfg);
		install(cfg, reg);
		As2V2Log.log(1, "a station keystore changed on disk; the registry was read again");
	}

	/**
	 * Brings the runtime in line with the config: stops it when the gate is
	 * off, starts it when the gate is on and nothing runs, restarts it when the
	 * storage changed (unless the old store still holds unfinished work), and
	 * rebuilds the endpoint when only endpoint settings changed.
	 */
	private void reconcileRuntime(As2V2Config cfg) {
		// The runtime lock serializes this with restartStorage and with shutdown, which waits for
		// the lock only until its deadline.
		this.runtime.lock();
		try {
			if (this.stop_requested) {
				return; // a shutdown owns the runtime now
			}
			if (!cfg.gate()) {
				this.storage_pin = null;
				if (running()) {
					// The refused move is looked at while the store is still open, before the stop
					// closes it.
					forgetKeptIfDone();
					stopRuntime(STOP_WAIT_MS, cfg.gateReason());
				}
				setState(STATE_OFF, cfg.gateReason());
				return;
			}
			if (this.endpoint == null) {
				if (!serverReady()) {
					setState(STATE_OFF, "waiting for the server to finish starting");
					return;
				}
				this.dropFailingPin(cfg);
				startRuntime(cfg);
				return;
			}
			As2V2Config running_with = this.running_cfg;
			if (cfg.storageDiffers(running_with)) {
				// The plain count runs first. Only when it would allow the move does
				// keptAfterQuiesce drain in-flight work and count again.
				if (keepStorage(cfg, running_with) || keptAfterQuiesce(cfg, running_with)) {
					// keep the storage in use; apply the other settings
					As2V2Config kept = cfg.withStorageOf(running_with);
					// The kept config is compared for endpoint changes, so a change to the storage
					// alone rebuilds nothing.
					if (kept.endpointDiffers(running_with)) {
						rebuildEndpoint(kept);
					}
					return;
				}
				stopRuntime(STOP_WAIT_MS, "the storage settings changed");
				// A shutdown that arrived during the stop's wait leaves the runtime stopped.
				if (!this.stop_requested) {
					startRuntime(cfg);
				}
				return;
			}
			// The configured storage matches the running one, so any remembered refused move is
			// settled.
			storageMoveSettled();
			if (cfg.endpointDiffers(running_with)) {
				rebuildEndpoint(cfg);
			}
		} finally {
			this.runtime.unlock();
		}
	}

	/**
	 * True when the settings move the storage but the store in use still holds
	 * unfinished inbound messages, open outbound messages or pending async
	 * receipts: the store in use is kept, the refusal is remembered in the
	 * marker file, and the operator is told once per target.
	 */
	private boolean keepStorage(As2V2Config cfg, As2V2Config running_with) {
		if (running_with == null || !cfg.storageMoves(running_with)) {
			return false;
		}
		MessageStore st = this.store;
		if (st == null) {
			return false;
		}
		int[] n = unfinished(st);
		AsyncMdnDispatcher d = this.dispatcher;
		int receipts = d == null ? 0 : d.pending();
		// n[0] to n[3] are inbound counts and n[4] is the open outbound count; see unfinished.
		int records = n[0] + n[1] + n[2] + n[3];
		int outbound = n[4];
		// With nothing unfinished, the marker is removed, and false lets the caller move the
		// storage.
		if (records == 0 && receipts == 0 && outbound == 0) {
			if (this.storage_kept_for != null) {
				As2V2Log.server("storage_move",
						"the store " + As2V2Log.clean(running_with.store_dir)
						+ " has no unfinished work left; moving to " + As2V2Log.clean(cfg.store_dir) + " (spool "
						+ As2V2Log.clean(cfg.spool_dir) + ")");
			}
			this.storage_kept_for = null;
			forgetMarker();
			return false;
		}
		// The marker is offered on every refusal; rememberKept skips the write when the file
		// already names this storage.
		rememberKept(running_with, cfg);
		String target = cfg.store_dir + "|" + cfg.spool_dir;
		// The warning and alert go out once per target pair; a changed target reports again.
		if (!target.equals(this.storage_kept_for)) {
			this.storage_kept_for = target;
			As2V2Log.server("storage_move",
					"as2v2_store_path/as2v2_spool_path now name " + As2V2Log.clean(cfg.store_dir) + " (spool "
					+ As2V2Log.clean(cfg.spool_dir) + "), but the store in use "
					+ As2V2Log.clean(running_with.store_dir) + " (spool " + As2V2Log.clean(running_with.spool_dir)
					+ ") still holds " + records + " unfinished inbound message(s) (RECEIVING " + n[0]
					+ ", VERIFIED " + n[1] + ", DELIVERY_FAILED " + n[2] + ", HELD " + n[3] + "), " + outbound
					+ " open outbound message(s) that tasks wait for (SENDING, RETRYABLE, ASYNC_PENDING) and "
					+ receipts
					+ " pending async receipt(s); AS2 v2 keeps using it. To move the store: pause AS2 v2 (as2v2_paused=true), move the directory, then change the path and resume.");
			As2V2Log.alert("AS2 v2 did not move its store to " + cfg.store_dir + ": " + running_with.store_dir
					+ " still holds " + records + " unfinished inbound message(s), " + outbound
					+ " open outbound message(s) and " + receipts
					+ " pending async receipt(s). Pause AS2 v2, move the directory, then change the path.");
		}
		return true;
	}

	/**
	 * Second look before a storage move: the runtime is set STOPPING, in-flight
	 * work gets up to the stop wait to finish, and the store is checked again.
	 *
	 * @return true when the store in use still holds unfinished work and is
	 * kept (the state goes back to READY unless a stop was requested).
	 */
	private boolean keptAfterQuiesce(As2V2Config cfg, As2V2Config running_cfg) {
		if (running_cfg == null || !cfg.storageMoves(running_cfg) || this.store == null) {
			return false;
		}
		// Because the state is no longer READY, handle answers 503 to new requests while the wait
		// below lets running ones finish.
		setState(STATE_STOPPING, "the storage settings changed");
		waitIdle(System.currentTimeMillis() + STOP_WAIT_MS);
		if (!keepStorage(cfg, running_cfg)) {
			return false;
		}
		synchronized (this.lock) {
			if (this.stop_requested) {
				return true;
			}
			// READY is set under the lock because shutdown sets STOPPING under it, so a stop
			// requested meanwhile keeps its own state.
			setState(STATE_READY, "");
		}
		return true;
	}

	/** The configured storage is the one in use again: forget the refused move. */
	private void storageMoveSettled() {
		if (this.storage_kept_for == null) {
			return;
		}
		this.storage_kept_for = null;
		forgetMarker();
		As2V2Log.server("storage_move", "the store path in force is the store in use again");
	}

	/**
	 * Before a stop: forgets a refused store move whose store no longer holds
	 * any unfinished work or pending receipt.
	 */
	private void forgetKeptIfDone() {
		try {
			if (this.storage_kept_for == null) {
				return;
			}
			MessageStore st = this.store;
			if (st == null) {
				return;
			}
			int[] n = unfinished(st);
			AsyncMdnDispatcher d = this.dispatcher;
			int receipts = d == null ? 0 : d.pending();
			if (n[0] + n[1] + n[2] + n[3] + n[4] + receipts > 0) {
				return;
			}
			this.storage_kept_for = null;
			forgetMarker();
		} catch (Throwable t) {
			As2V2Log.log(1, "the refused store move could not be looked at before the stop: "
					+ t.getClass().getName());
		}
	}

	/**
	 * Drops the storage pin when the pinned store failed to start (FAILED or
	 * STORE_LOCKED) and the settings do not name the refused move target; if
	 * the settings name other storage, the operator is told that the unfinished
	 * messages stay behind.
	 */
	private void dropFailingPin(As2V2Config cfg) {
		As2V2Config pin = this.storage_pin;
		if (pin == null) {
			return;
		}
		// The pin is dropped only after the pinned start failed; while it is starting or READY, it
		// stays.
		if (!STATE_FAILED.equals(this.state) && !STATE_STORE_LOCKED.equals(this.state)) {
			return;
		}
		// Settings that still name the refused target keep the pin, so starts keep retrying the
		// store that holds unfinished work.
		if ((cfg.store_dir + "|" + cfg.spool_dir).equals(this.storage_kept_for)) {
			return;
		}
		this.storage_pin = null;
		this.storage_kept_for = null;
		forgetMarker();
		// No warning is given when the settings name the pinned storage itself.
		if (!cfg.storageMoves(pin)) {
			return;
		}
		As2V2Log.server("storage_move",
				"the store " + As2V2Log.clean(pin.store_dir) + " (spool " + As2V2Log.clean(pin.spool_dir)
				+ ") kept in use for its unfinished messages could not be restarted, and the settings now name "
				+ As2V2Log.clean(cfg.store_dir) + " (spool " + As2V2Log.clean(cfg.spool_dir)
				+ "): AS2 v2 starts there; the unfinished messages stay in " + As2V2Log.clean(pin.store_dir)
				+ " and are not processed until AS2 v2 runs on it again");
		As2V2Log.alert("AS2 v2 gave up restarting its store " + pin.store_dir + " ("
				+ As2V2Log.clean(this.state_reason) + ") and starts on " + cfg.store_dir
				+ " as the settings now name it; the unfinished messages stay in " + pin.store_dir
				+ " and are not processed until AS2 v2 runs on it again.");
	}

	static String keptMarkerPath() {
		return ConfigFolder.path() + "as2v2_store_kept.XML";
	}

	/** Writes the marker file that remembers the refused store move (atomically where possible). */
	private void rememberKept(As2V2Config in_use, As2V2Config wanted) {
		String names = in_use.store_dir + "|" + in_use.spool_dir;
		// marker_names holds what the file already names, so repeated refusals do not rewrite it.
		if (names.equals(this.marker_names)) {
			return;
		}
		try {
			Properties p = new Properties();
			p.put("store_dir", in_use.store_dir);
			p.put("spool_dir", in_use.spool_dir);
			p.put("refused_store_dir", wanted.store_dir);
			p.put("refused_spool_dir", wanted.spool_dir);
			p.put("since", String.valueOf(System.currentTimeMillis()));
			String xml = Common.getXMLString(p, "as2v2_store_kept", null);
			Path f = new File_S(keptMarkerPath()).toPath();
			Path tmp = new File_S(keptMarkerPath() + ".tmp").toPath();
			// The XML goes to a temp file and is synced before it is renamed over the marker, so a
			// reader sees either the old or the new content. Where an atomic rename is not
			// supported, a plain replace is used.
			FileOutputStream out = new FileOutputStream(tmp.toFile());
			try {
				out.write(xml.getBytes("UTF8"));
				out.getFD().sync();
			} finally {
				out.close();
			}
			try {
				Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
			}
			// marker_names is set only after a successful write, so a failed write is tried again
			// on the next refusal.
			this.marker_names = names;
			As2V2Log.cleared("storage_marker");
			As2V2Log.log(1, "the refused store move is remembered in " + keptMarkerPath() + " (store in use "
					+ As2V2Log.clean(in_use.store_dir) + ")");
		} catch (Throwable t) {
			As2V2Log.server("storage_marker",
					"the refused store move could not be written to " + keptMarkerPath() + " (" + t.getClass().getName()
					+ "); a restart of the server would start on " + As2V2Log.clean(wanted.store_dir)
					+ " and leave the unfinished messages of " + As2V2Log.clean(in_use.store_dir) + " behind");
		}
	}

	private void forgetMarker() {
		try {
			Path f = new File_S(keptMarkerPath()).toPath();
			if (Files.deleteIfExists(f)) {
				As2V2Log.log(1, "the refused store move is no longer remembered (" + keptMarkerPath() + " removed)");
			}
			this.marker_names = null;
			As2V2Log.cleared("storage_marker");
		} catch (Throwable t) {
			As2V2Log.server("storage_marker",
					"the store move marker " + keptMarkerPath() + " could not be removed (" + t.getClass().getName()
					+ "); a restart of the server would start on the storage it names");
		}
	}

	/** The store and spool directories the marker file names, or null. */
	private static String[] readMarker() {
		File_S f = new File_S(keptMarkerPath());
		if (!f.exists()) {
			return null;
		}
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			Object o = Common.readXMLObject(new ByteArrayInputStream(b));
			if (o instanceof Properties) {
				String store = ((Properties) o).getProperty("store_dir", "").trim();
				String spool = ((Properties) o).getProperty("spool_dir", "").trim();
				if (!store.equals("") && !spool.equals("")) {
					return new String[] { As2V2Config.dir(store), As2V2Config.dir(spool) };
				}
			}
			// A marker without both names counts as unreadable: it is logged and alerted, and the
			// configured storage is used.
			throw new IOException("no store_dir/spool_dir");
		} catch (Throwable t) {
			As2V2Log.server("storage_marker",
					"the store move marker " + keptMarkerPath() + " could not be read (" + t.getClass().getName()
					+ "); AS2 v2 starts on the settings in force");
			As2V2Log.alert("AS2 v2: the store move marker " + keptMarkerPath()
					+ " could not be read, so AS2 v2 starts on the store path in force; if a store move was refused before, the unfinished messages of the old store are not processed.");
			return null;
		}
	}

	/**
	 * The storage a start must run on because a store move was refused before
	 * (from the marker file), or null when the configured storage is used.
	 */
	private String[] keptStorage(As2V2Config cfg) {
		String[] m = readMarker();
		if (m == null) {
			return null;
		}
		// Remembering the names lets rememberKept skip rewriting a marker that already names this
		// storage.
		this.marker_names = m[0] + "|" + m[1];
		if (m[0].equals(cfg.store_dir) && m[1].equals(cfg.spool_dir)) {
			return null;
		}
		// The kept store counts as usable only if its "journal" subdirectory exists; m[0] is
		// joined to "journal" without a separator.
		if (new File_S(m[0] + "journal").isDirectory()) {
			As2V2Log.log(1, "a store move was refused before this start (" + keptMarkerPath()
					+ "): starting on the store kept in use, " + As2V2Log.clean(m[0]));
			return m;
		}
		keptStoreUnusable(m[0], cfg, "it is no longer there (moved?)");
		return null;
	}

	/** Tells the operator that the kept store cannot be used and the configured storage is used instead. */
	private void keptStoreUnusable(String kept_store, As2V2Config cfg, String why) {
		As2V2Log.server("storage_move",
				"the store " + As2V2Log.clean(kept_store) + " that a refused store move kept in use cannot be used: "
				+ As2V2Log.clean(why) + "; AS2 v2 starts on " + As2V2Log.clean(cfg.store_dir) + " (spool "
				+ As2V2Log.clean(cfg.spool_dir) + ") as the settings name it. Unfinished messages "
				+ "left in " + As2V2Log.clean(kept_store) + " are not processed.");
		As2V2Log.alert("AS2 v2 starts on " + cfg.store_dir + ": the store " + kept_store
				+ " it kept in use for unfinished messages cannot be used ("
				+ As2V2Log.clean(why) + "). If its messages were not moved into " + cfg.store_dir
				+ ", they are not processed.");
	}

	/**
	 * Counts of unfinished work: inbound RECEIVING, VERIFIED, DELIVERY_FAILED,
	 * HELD (indexes 0 to 3) and open outbound messages (index 4).
	 */
	static int[] unfinished(MessageStore st) {
		List<MessageStore.Message> all = st.list(new Predicate<MessageStore.Message>() {
			@Override
			public boolean test(MessageStore.Message m) {
				if (m.direction() == MessageStore.Direction.OUTBOUND) {
					return OutboundRecords.isOpen(m.state());
				}
				return m.direction() == MessageStore.Direction.INBOUND && unfinishedIndex(m.state()) >= 0;
			}
		}, 0);
		int[] n = new int[5];
		for (int x = 0; x < all.size(); x++) {
			MessageStore.Message m = all.get(x);
			// The filter above already matched; i >= 0 skips any inbound state that is not
			// counted.
			int i = m.direction() == MessageStore.Direction.OUTBOUND ? 4 : unfinishedIndex(m.state());
			if (i >= 0) {
				n[i]++;
			}
		}
		return n;
	}

	private static int unfinishedIndex(String state) {
		if ("RECEIVING".equals(state)) {
			return 0;
		}
		if ("VERIFIED".equals(state)) {
			return 1;
		}
		if ("DELIVERY_FAILED".equals(state)) {
			return 2;
		}
		if ("HELD".equals(state)) {
			return 3;
		}
		return -1;
	}

	/** Thrown (internally) when a stop interrupts a start in progress. */
	private static final class StopRequested extends Exception {
		private static final long serialVersionUID = 1L;

		StopRequested() {
			super("stop requested");
		}
	}

	/** Aborts a start in progress when a stop was requested. */
	private void checkStop() throws StopRequested {
		if (this.stop_requested) {
			throw new StopRequested();
		}
	}

	/**
	 * Attempts to start the runtime. While deliveries or exchanges of a
	 * previous run are still going, the start waits for them instead. A start
	 * runs on the pinned storage, else on the storage the marker file keeps,
	 * else on the configured storage; a kept store that cannot be opened falls
	 * back to the configured one. A failed start sets STORE_LOCKED or FAILED
	 * and is retried every minute.
	 */
	private void startRuntime(As2V2Config cfg) {
		synchronized (this.lock) {
			// The next attempt is set before anything else, so a start that waits or fails is not
			// retried by reconcile for RETRY_MS (60 s).
			this.next_start_attempt = System.currentTimeMillis() + RETRY_MS;
		}
		String before = this.state;
		// A start after STORE_LOCKED or FAILED is a retry. Its state change and stack trace are
		// not logged again unless the failure kind changes.
		boolean retrying = STATE_STORE_LOCKED.equals(before) || STATE_FAILED.equals(before);
		int[] prev = previousRun();
		// While work of the previous run is still going, no store is opened; the waiter thread
		// requests the retry once that work ends.
		if (prev[0] > 0 || prev[1] > 0) {
			String why = "waiting for " + prev[0] + " deliveries"
					+ (prev[1] > 0 ? " and " + prev[1] + " exchanges" : "") + " of the previous run to finish";
			setState(STATE_STARTING, why);
			As2V2Log.log(1, why);
			awaitPreviousRun();
			return;
		}
		As2V2Config run = cfg;
		String[] kept = null;
		As2V2Config pin = this.storage_pin;
		// A pin from a storage restart takes precedence over the marker file.
		if (pin != null) {
			run = cfg.withStorageOf(pin);
		} else {
			kept = keptStorage(cfg);
			if (kept != null) {
				run = cfg.withStorageDirs(kept[0], kept[1]);
			}
		}
		setState(STATE_STARTING, "starting", !retrying);
		Throwable t = openRuntime(run);
		// Only storage named by the marker falls back to the configured storage. A lock held by
		// another process or node keeps retrying the kept store, and a stop is never retried.
		if (t != null && kept != null && !(t instanceof StopRequested) && !isLockHeld(t)) {
			keptStoreUnusable(run.store_dir, cfg, "it could not be opened: " + message(t));
			if (!retrying) {
				As2V2Log.log(1, t);
			}
			run = cfg;
			t = openRuntime(run);
		}
		if (t == null) {
			// cfg is the storage the settings name and run is the storage opened; started compares
			// the two.
			started(cfg, run, kept != null);
			return;
		}
		if (t instanceof StopRequested) {
			setState(STATE_OFF, "shut down");
			return;
		}
		String why = message(t);
		if (isLockHeld(t)) {
			setState(STATE_STORE_LOCKED,
					"the store is in use by another process or node (" + run.store_dir + "); retrying every minute",
					!retrying || !STATE_STORE_LOCKED.equals(before));
			As2V2Log.server("start",
					"the store " + run.store_dir + " is in use by another process or node; retrying every minute ("
					+ As2V2Log.clean(why) + ")");
		} else {
			setState(STATE_FAILED, "could not start: " + As2V2Log.clean(why) + "; retrying every minute",
					!retrying || !STATE_FAILED.equals(before));
			As2V2Log.server("start", "could not start, retrying every minute: " + As2V2Log.clean(why));
		}
		if (!retrying) {
			As2V2Log.log(1, t);
		}
	}

	/**
	 * Opens the store, spool, ledger and async receipt dispatcher, builds and
	 * installs the endpoint, runs the startup recovery and redelivery, and sets
	 * READY. Returns null on success, else the failure after the partial
	 * runtime was closed.
	 */
	private Throwable openRuntime(As2V2Config cfg) {
		MessageStore st = null;
		AsyncMdnDispatcher d = null;
		CountingDelivery counting = null;
		try {
			Path store_path = new File_S(cfg.store_dir).toPath();
			Path spool_path = new File_S(cfg.spool_dir).toPath();
			st = MessageStore.open(store_path, Journal.Options.defaults());
			Spool sp = new Spool(spool_path);
			DiskLedger lg = new DiskLedger(spool_path, spoolFloor(spool_path, cfg), 0);
			// async receipts connect only to the target As2Msg.asyncMdnTarget allows
			SocketSupplier direct = SocketSupplier.direct(null);
			// The addr argument is not used; connect gets the target again from
			// As2Msg.asyncMdnTarget on the URI.
			SocketSupplier checked = (uri, addr, timeout) -> direct.connect(uri,
					As2Msg.asyncMdnTarget(uri.toString()), timeout);
			d = new AsyncMdnDispatcher(store_path.resolve("amdn"), checked,
					DispatchOptions.defaults().withThreads(cfg.async_threads), Clock.systemUTC(), metrics());
			d.start();
			// A stop seen here unwinds through the catch, which closes the started dispatcher and
			// the store.
			checkStop();
			this.c_directory = new As2V2Directory(this);
			this.c_auth = new As2V2PreBodyAuth(this);
			counting = new CountingDelivery(new As2V2Delivery(this));
			this.c_delivery = counting;
			this.c_receipts = new As2V2Receipts(this);
			As2Endpoint ep = newEndpoint(cfg, st, sp, lg, d);
			// The runtime is installed before recovery, but handle keeps answering 503 until the
			// state becomes READY below.
			installRuntime(st, sp, lg, d, ep);
			this.running_cfg = cfg;
			RecoveryReport r = ep.recover();
			this.last_recovery = r;
			logRecovery(r);
			shadowWorker().sweep(sp.root());
			// Messages the recovery left VERIFIED are delivered again before READY is set.
			redeliverAll(ep, r.verified(), "after a restart");
			checkStop();
			try {
				outbound().rebuildIndex();
			} catch (Throwable t) {
				As2V2Log.server("outbound_index", "the outbound index could not be rebuilt: " + t);
			}
			checkStop();
			startMaintenance();
			synchronized (this.lock) {
				checkStop(); // a stop requested meanwhile owns the state
				setState(STATE_READY, "");
			}
			return null;
		} catch (Throwable t) {
			// stop the maintenance worker before closing the store under it, and release the partial runtime
			signalMaintenanceStop();
			// The endpoint is read before the uninstall so that its in-flight exchanges stay
			// counted once it is retired.
			As2Endpoint ep = this.endpoint;
			closeQuietly(d);
			closeQuietly(st);
			if (counting != null) {
				counting.close();
			}
			// Installing nulls does not move store_gen.
			installRuntime(null, null, null, null, null);
			this.running_cfg = null;
			retire(ep);
			return t;
		}
	}

	/** A runtime is up: settle or re-check the refused store move and log the start. */
	private void started(As2V2Config cfg, As2V2Config effective_cfg, boolean from_kept) {
		// A pin serves one start only.
		this.storage_pin = null;
		try {
			if (!cfg.storageMoves(effective_cfg)) {
				// the storage in use is the configured one
				this.storage_kept_for = null;
				forgetMarker();
			} else {
				// started on kept storage: report the refusal again
				if (from_kept) {
					// Clearing storage_kept_for makes keepStorage log and alert the refusal again
					// for this start.
					this.storage_kept_for = null;
				}
				if (!keepStorage(cfg, effective_cfg)) {
					// nothing unfinished is left: reconcile again to move to the configured storage
					requestRetry();
				}
			}
		} catch (Throwable t) {
			As2V2Log.log(1, "the store move check after the start failed: " + t.getClass().getName());
		}
		As2V2Log.cleared("start");
		As2V2Log.server("lifecycle",
				"started (store " + effective_cfg.store_dir + ", spool " + effective_cfg.spool_dir + ")");
	}

	/** Deliveries in flight and exchanges still running on retired endpoints. */
	private int[] previousRun() {
		pruneRetired();
		return new int[] { this.deliveries.get(), retiredInFlight() };
	}

	/**
	 * Starts one thread that waits for the previous run to finish and then
	 * requests a retry of the start.
	 */
	private void awaitPreviousRun() {
		synchronized (this.lock) {
			// Only one waiter runs at a time, and none starts after a stop.
			if (this.start_waiter || this.stop_requested) {
				return;
			}
			this.start_waiter = true;
		}
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					As2V2Service.this.previousRunWaiter();
				}
			}, "AS2V2-start-wait");
			t.setDaemon(true);
			t.start();
		} catch (Throwable t) {
			synchronized (this.lock) {
				this.start_waiter = false;
			}
			As2V2Log.server("start_wait",
					"the start cannot wait for the previous run (retried every minute): " + t);
		}
	}

	private void previousRunWaiter() {
		try {
			// The wait ends when the work drains, a stop is requested, a runtime was started
			// meanwhile, or the gate turned off. Unless stopped, each case requests a retry, and
			// the reconcile sorts out the result.
			while (!this.stop_requested && this.endpoint == null && this.config.gate()) {
				int[] n = previousRun();
				if (n[0] == 0 && n[1] == 0) {
					break;
				}
				try {
					Thread.sleep(PREVIOUS_RUN_POLL_MS);
				} catch (InterruptedException e) {
					break;
				}
			}
		} catch (Throwable t) {
			As2V2Log.log(1, t);
		} finally {
			synchronized (this.lock) {
				this.start_waiter = false;
				if (!this.stop_requested) {
					requestLocked(REQ_RETRY);
				}
			}
		}
	}

	/**
	 * True when the failure, or one of its first ten causes, says that the
	 * journal or the async receipt queue is locked by another holder.
	 */
	static boolean isLockHeld(Throwable t) {
		int x = 0;
		// At most ten throwables are looked at, t itself and nine causes, which also ends a cyclic
		// cause chain.
		while (t != null && x++ < 10) {
			String m = t.getMessage();
			if (m != null && (m.startsWith("journal locked") || m.startsWith("async MDN queue locked"))) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	private static String message(Throwable t) {
		String m = t.getMessage();
		// A blank message gives the full class name; otherwise the simple name and message, e.g.
		// "IOException: disk full".
		return m == null || m.trim().equals("") ? t.getClass().getName() : t.getClass().getSimpleName() + ": " + m;
	}

	private As2Endpoint newEndpoint(As2V2Config cfg, MessageStore st, Spool sp, DiskLedger lg,
			AsyncMdnDispatcher d) {
		As2Endpoint ep = new As2Endpoint(cfg.endpointConfig(), this.c_directory, this.c_auth, st, sp, lg, this.c_delivery, d,
				this.c_receipts, Clock.systemUTC(), new SecureRandom());
		ep.exchangeListener(metrics());
		ep.payloadCheck(new As2V2Scan());
		return ep;
	}

	/**
	 * Counts deliveries in flight, so a stop can wait for them and a new
	 * runtime waits before it opens; refuses deliveries once closed.
	 */
	private final class CountingDelivery implements DeliveryHandler {

		final As2V2Delivery raw;
		private volatile boolean open = true;

		CountingDelivery(As2V2Delivery raw) {
			this.raw = raw;
		}

		@Override
		public void deliver(ReceivedMessage message) throws IOException {
			// The count rises before the open check, so a stop waiting on deliveries also sees one
			// that is being refused.
			deliveries.incrementAndGet();
			boolean ran = false;
			boolean ok = false;
			try {
				if (!open) {
					throw new IOException("AS2 v2 stopped before this delivery began; it is delivered after the "
							+ "next start");
				}
				// ran keeps refused deliveries out of the metrics; only attempted deliveries are
				// counted, as success or failure.
				ran = true;
				raw.deliver(message);
				ok = true;
			} finally {
				deliveries.decrementAndGet();
				if (ran) {
					countDelivery(ok);
				}
			}
		}

		void close() {
			open = false;
		}
	}

	/** Counts one delivery in the metrics; a metrics failure is ignored. */
	private void countDelivery(boolean ok) {
		try {
			metrics().delivery(ok);
		} catch (Throwable ignored) {
		}
	}

	private As2V2Delivery rawDelivery() {
		CountingDelivery c = this.c_delivery;
		// The raw handler bypasses the in-flight count; without a runtime, a new one is built.
		return c != null ? c.raw : new As2V2Delivery(this);
	}

	/**
	 * Rebuilds the endpoint without touching the store/spool/ledger/dispatcher;
	 * in-flight requests stay on the old endpoint. A refused rebuild leaves the
	 * previous endpoint in force.
	 */
	private void rebuildEndpoint(As2V2Config cfg) {
		try {
			As2Endpoint old = this.endpoint;
			// Store, spool, ledger and dispatcher are reused, so store_gen does not change.
			As2Endpoint ep = newEndpoint(cfg, this.store, this.spool, this.ledger, this.dispatcher);
			installRuntime(this.store, this.spool, this.ledger, this.dispatcher, ep);
			this.running_cfg = cfg;
			// The old endpoint is retired after the new one is installed. New requests go to the
			// new endpoint, while the old one's in-flight exchanges keep busy() true.
			retire(old);
			As2V2Log.cleared("endpoint");
			As2V2Log.log(1, "the endpoint settings changed; new exchanges use them");
		} catch (Throwable t) {
			// running_cfg stays the old one, so the next reconcile sees the endpoint difference
			// and tries again.
			As2V2Log.server("endpoint", "the new endpoint settings were refused, the previous ones stay in force: "
					+ As2V2Log.clean(message(t)));
		}
	}

	private void logRecovery(RecoveryReport r) {
		try {
			As2V2Log.log(1, "recovered: aborted_receiving=" + r.abortedReceiving()
					+ " lost_committed=" + r.lostCommitted()
					+ " removed_directories=" + r.removedDirectories()
					+ " verified=" + r.verified().size()
					+ " delivery_failed=" + r.deliveryFailed().size()
					+ " held=" + r.held().size());
			if (r.lostCommitted() > 0) {
				As2V2Log.alert(r.lostCommitted() + " received message(s) were answered but their files "
						+ "are gone and can never be delivered (see the AS2V2 log)");
			}
			if (r.held().size() > 0) {
				As2V2Log.alert(r.held().size() + " received message(s) are held and wait for an operator "
						+ "(as2v2_release or as2v2_discard)");
			}
		} catch (Throwable t) {
			As2V2Log.log(1, t);
		}
	}

	/**
	 * Redelivers the given uuids and returns how many succeeded; failures are
	 * logged and the loop stops when a stop is requested.
	 */
	private int redeliverAll(As2Endpoint ep, List uuids, String why) {
		int ok = 0;
		// The stop flag is checked before each uuid, and a single failure does not end the loop.
		for (int x = 0; uuids != null && x < uuids.size() && !this.stop_requested; x++) {
			String uuid = String.valueOf(uuids.get(x));
			try {
				ep.redeliver(uuid);
				ok++;
				As2V2Log.log(1, "redelivered " + uuid + " (" + why + ")");
			} catch (Throwable t) {
				As2V2Log.log(1,
						"redelivery of " + uuid + " (" + why + ") failed: " + As2V2Log.clean(message(t)));
			}
		}
		return ok;
	}

	// === Shutdown ===

	/**
	 * Stops the shadow worker, requests a stop, then stops the runtime under
	 * the runtime lock within the remaining budget; if the lock cannot be had
	 * in time, the stores are closed directly.
	 */
	@Override
	public void shutdown(long max_wait_ms) {
		try {
			As2V2Shadow sw;
			synchronized (this) {
				sw = this.shadow_worker;
			}
			if (sw != null) {
				// bounded separately from the store budget below
				sw.stop(Math.max(0L, Math.min(5_000L, max_wait_ms)));
			}
			// The store budget is capped at 30 s and is counted after the shadow stop.
			long deadline = System.currentTimeMillis() + Math.max(0L, Math.min(STOP_WAIT_MS, max_wait_ms));
			synchronized (this.lock) {
				this.shut_down = true;
				this.restart_seen = false;
				// The current ServerStatus is kept so liveAfterShutdownLocked can tell a new
				// server from this one.
				this.shutdown_owner = ServerStatus.thisObj;
				// stop_requested makes a start in progress throw StopRequested at its next
				// checkStop; the pending requests are dropped below.
				this.stop_requested = true;
				this.pending_hash = null;
				this.req_forced = false;
				this.req_debounced = false;
				this.req_retry = false;
				this.req_reparse = false;
				this.req_restart = false;
				if (!STATE_OFF.equals(this.state)) {
					setState(STATE_STOPPING, "shutting down");
				}
			}
			signalMaintenanceStop();
			boolean locked = false;
			try {
				// A start or storage restart may hold the runtime lock, so the wait for it is
				// bounded by the deadline.
				locked = this.runtime.tryLock(Math.max(0, deadline - System.currentTimeMillis()),
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				locked = false;
			}
			if (locked) {
				try {
					if (running()) {
						stopRuntime(Math.max(0, deadline - System.currentTimeMillis()), "shutting down");
					} else {
						setState(STATE_OFF, "shut down");
					}
				} finally {
					this.runtime.unlock();
				}
			} else {
				As2V2Log.server("shutdown",
						"the start in progress did not finish in time; closing the store now");
				AsyncMdnDispatcher d = this.dispatcher;
				MessageStore st = this.store;
				// captured before installRuntime(null, ...) so it can still be retired
				As2Endpoint ep = this.endpoint;
				CountingDelivery c = this.c_delivery;
				closeQuietly(d);
				closeQuietly(st);
				if (c != null) {
					c.close();
				}
				installRuntime(null, null, null, null, null);
				retire(ep);
				setState(STATE_OFF, "shut down");
			}
		} catch (Throwable t) {
			As2V2Log.server("shutdown", "shutdown failed: " + t);
		}
	}

	/**
	 * Stops the runtime: waits (bounded) for in-flight work and the maintenance
	 * worker, closes the dispatcher and store, refuses further deliveries and
	 * retires the endpoint.
	 */
	private void stopRuntime(long max_wait_ms, String why) {
		// The wait is never longer than STOP_WAIT_MS.
		long deadline = System.currentTimeMillis() + Math.max(0L, Math.min(STOP_WAIT_MS, max_wait_ms));
		// This is taken before anything is closed, so only a stop of a running runtime is logged.
		boolean was_running = running();
		setState(STATE_STOPPING, why);
		// The stop is signalled before the wait, so the maintenance loop leaves at its next wait
		// instead of starting a tick.
		signalMaintenanceStop();
		waitIdle(deadline);
		joinMaintenance(deadline);
		AsyncMdnDispatcher d = this.dispatcher;
		MessageStore st = this.store;
		As2Endpoint ep = this.endpoint;
		CountingDelivery c = this.c_delivery;
		closeQuietly(d);
		closeQuietly(st);
		if (c != null) {
			c.close();
		}
		installRuntime(null, null, null, null, null);
		this.running_cfg = null;
		retire(ep);
		if (was_running) {
			As2V2Log.server("lifecycle", "stopped (" + As2V2Log.clean(why) + ")");
		}
		setState(STATE_OFF, why);
	}

	private void waitIdle(long deadline) {
		// Polls every 50 ms until idle or the deadline; an interrupt ends the wait early.
		while (busy() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Work still running past the deadline is left behind, and the next start waits for it
		// through previousRun.
		if (busy()) {
			As2Endpoint ep = this.endpoint;
			int exchanges = retiredInFlight() + (ep == null ? 0 : ep.inFlight());
			As2V2Log.log(1, "stopping with " + this.deliveries.get() + " deliveries and " + exchanges
					+ " exchanges still running (the wait limit was reached); the next start waits for them");
		}
	}

	private boolean busy() {
		// active covers handle and rpc calls; deliveries covers CountingDelivery.
		if (this.active.get() > 0 || this.deliveries.get() > 0) {
			return true;
		}
		As2Endpoint ep = this.endpoint;
		if (ep != null && ep.inFlight() > 0) {
			return true;
		}
		return retiredInFlight() > 0;
	}

	private int retiredInFlight() {
		int n = 0;
		synchronized (this.retired) {
			for (int x = 0; x < this.retired.size(); x++) {
				n += ((As2Endpoint) this.retired.elementAt(x)).inFlight();
			}
		}
		return n;
	}

	private void retire(As2Endpoint ep) {
		if (ep == null) {
			return;
		}
		synchronized (this.retired) {
			if (!this.retired.contains(ep)) {
				this.retired.addElement(ep);
			}
		}
		// An endpoint with nothing in flight is dropped at once, including the one just added.
		pruneRetired();
	}

	private void pruneRetired() {
		synchronized (this.retired) {
			for (int x = this.retired.size() - 1; x >= 0; x--) {
				if (((As2Endpoint) this.retired.elementAt(x)).inFlight() == 0) {
					this.retired.removeElementAt(x);
				}
			}
		}
	}

	private void setState(String s, String reason) {
		setState(s, reason, true);
	}

	private void setState(String s, String reason, boolean log) {
		String old = this.state;
		// The reason is written before the state, so a reader that sees the new state also sees
		// its reason.
		this.state_reason = reason == null ? "" : reason;
		this.state = s;
		// Only real changes are logged.
		if (log && !s.equals(old)) {
			As2V2Log.log(1, "state " + old + " -> " + s
					+ (reason != null && !reason.equals("") ? " (" + As2V2Log.clean(reason) + ")" : ""));
		}
	}

	// === Periodic tick ===

	/** Writes the settings mirror when the installed settings are the live ones and not yet mirrored. */
	private void refreshMirror() {
		try {
			String h = this.config.hash;
			if (h == null || h.equals("")) {
				return;
			}
			synchronized (this.lock) {
				if (h.equals(this.mirrored_hash)) {
					return; // already mirrored
				}
			}
			if (!As2V2Hook.mirrorChecked()) {
				return;
			}
			Properties live = ServerStatus.server_settings;
			// The mirror is written only when the installed hash is the hash of the live settings
			// right now.
			if (live == null || !h.equals(As2V2Config.hashOf(live))) {
				return;
			}
			if (As2V2Mirror.write(live, true)) {
				synchronized (this.lock) {
					// The hash is recorded only after a successful write, so a failed write is
					// tried again by the next apply or hourly tick.
					this.mirrored_hash = h;
				}
			}
		} catch (Throwable t) {
			As2V2Log.server("mirror", "the settings mirror could not be written: " + t);
		}
	}

	/** Starts a new maintenance worker generation. */
	private void startMaintenance() {
		synchronized (this.maint_lock) {
			// Cleared so that a start after a stop runs maintenance again.
			this.maint_stopping = false;
			// Bumping the generation makes an older loop exit at its next check, and notifyAll
			// wakes it now.
			long gen = ++this.maint_gen;
			this.maint_lock.notifyAll();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					As2V2Service.this.maintenanceLoop(gen);
				}
			}, "AS2V2-maintenance");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			this.maint_thread = t;
			t.start();
		}
	}

	/** Asks the maintenance worker to stop and wakes its wait. */
	private void signalMaintenanceStop() {
		synchronized (this.maint_lock) {
			this.maint_stopping = true;
			this.maint_lock.notifyAll();
		}
	}

	/** Waits for the maintenance worker to leave, bounded by the deadline. */
	private void joinMaintenance(long deadline) {
		Thread t = null;
		synchronized (this.maint_lock) {
			t = this.maint_thread;
		}
		// A thread joining itself would only wait out the deadline.
		if (t == null || t == Thread.currentThread()) {
			return;
		}
		long left = deadline - System.currentTimeMillis();
		if (left <= 0) {
			return;
		}
		try {
			t.join(left);
		} catch (InterruptedException e) {
			// best effort only
		}
	}

	/**
	 * Runs a maintenance tick every TICK_MS, with the hourly part once an
	 * hour, until stopped or replaced by a newer generation.
	 */
	private void maintenanceLoop(long gen) {
		long last_hourly = 0L;
		while (true) {
			synchronized (this.maint_lock) {
				long until = System.currentTimeMillis() + TICK_MS;
				// The loop re-checks after spurious wake-ups and ends on a stop, a newer
				// generation, or TICK_MS elapsed.
				while (!this.maint_stopping && gen == this.maint_gen) {
					long left = until - System.currentTimeMillis();
					if (left <= 0) {
						break;
					}
					try {
						this.maint_lock.wait(left);
					} catch (InterruptedException e) {
						// An interrupt is taken as a stop.
						this.maint_stopping = true;
					}
				}
				if (this.maint_stopping || gen != this.maint_gen) {
					// A newer generation may have replaced maint_thread, so only this loop's own
					// entry is cleared.
					if (this.maint_thread == Thread.currentThread()) {
						this.maint_thread = null;
					}
					return;
				}
			}
			long now = System.currentTimeMillis();
			// last_hourly starts at 0, so the first tick after a start (60 s in) runs the hourly
			// part; after that it runs roughly every 60th tick.
			boolean hourly = now - last_hourly >= HOUR_MS;
			if (hourly) {
				last_hourly = now;
			}
			try {
				maintenanceTick(now, hourly);
			} catch (Throwable t) {
				As2V2Log.server("maintenance", "maintenance failed: " + t);
			}
		}
	}

	/**
	 * One maintenance pass. Each item catches its own failures. The hourly part
	 * (purge, strip, outbound maintenance, journal prune, mirror) runs only when
	 * the endpoint and store are still the ones seen at the start of the pass.
	 */
	void maintenanceTick(long now, boolean hourly) {
		As2Endpoint ep = this.endpoint;
		MessageStore st = this.store;
		// A failing journal sync skips the whole tick, and journalFailed requests a storage
		// restart.
		if (st != null && !journalWorks(st)) {
			return;
		}
		try {
			// The reparse runs on the settings worker, not on this thread.
			if (this.config.gate() && this.keys.filesChanged()) {
				requestReparse();
			}
		} catch (Throwable t) {
			As2V2Log.server("keys_changed", "the keystore change check failed: " + t);
		}
		try {
			redeliverDue(now);
		} catch (Throwable t) {
			As2V2Log.server("redeliver", "the delivery retry pass failed: " + t);
		}
		try {
			AsyncMdnDispatcher d = this.dispatcher;
			// Only a dispatcher configured with zero threads is driven from here, once per tick.
			if (d != null && d.options().threads() == 0) {
				d.runOnce();
			}
		} catch (Throwable t) {
			As2V2Log.server("async_run", "the async receipt pass failed: " + t);
		}
		try {
			throttle().prune();
		} catch (Throwable t) {
			As2V2Log.server("throttle_prune", "the throttle prune failed: " + t);
		}
		try {
			pruneRetired();
		} catch (Throwable ignored) {
		}
		// While a store move is refused, every tick asks for a reconcile, so the move follows
		// within a minute of the store emptying.
		if (this.storage_kept_for != null) {
			requestRetry();
		}
		if (!hourly) {
			return;
		}
		// If the runtime changed during the tick, the hourly part is skipped; last_hourly is
		// already set, so it next runs an hour later.
		if (ep != this.endpoint || st != this.store) {
			return;
		}
		As2V2Config cfg = this.config;
		try {
			if (ep != null) {
				// The cutoff is now minus retention_days; with 30 days, inbound records older than
				// 30 days are purged.
				int n = ep.purge(Instant.ofEpochMilli(now).minus(Duration.ofDays(cfg.retention_days)));
				if (n > 0) {
					As2V2Log.log(1,
							"purged " + n + " finished inbound record(s) older than " + cfg.retention_days + " days");
				}
			}
		} catch (Throwable t) {
			As2V2Log.server("purge", "the purge of old records failed: " + t);
		}
		try {
			if (st != null) {
				int n = stripDelivered(st);
				if (n > 0) {
					As2V2Log.log(2, "removed the retry attributes of " + n + " delivered record(s)");
				}
			}
		} catch (Throwable t) {
			As2V2Log.server("strip_delivered", "removing retry attributes from delivered records failed: " + t);
		}
		try {
			outbound().maintenance(now);
		} catch (Throwable t) {
			As2V2Log.server("outbound_maintenance", "the outbound maintenance failed: " + t);
		}
		try {
			if (st != null) {
				// Journal day files dated before today's UTC date minus retention_days are pruned.
				LocalDate before = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
						.minusDays(cfg.retention_days);
				int n = st.pruneJournal(before);
				if (n > 0) {
					As2V2Log.log(1, "pruned " + n + " journal day file(s) before " + before);
				}
			}
		} catch (Throwable t) {
			As2V2Log.server("prune_journal", "the journal prune failed: " + t);
		}
		refreshMirror();
	}

	private boolean journalWorks(MessageStore st) {
		try {
			st.journal().sync();
			return true;
		} catch (Throwable t) {
			journalFailed(st, t);
			return false;
		}
	}

	/**
	 * The journal of the installed, READY store failed: request a storage
	 * restart, and report it once per store generation (alert at most hourly).
	 */
	private void journalFailed(MessageStore st, Throwable t) {
		// Only a failure of the installed store while READY counts; failures during a start or
		// stop are ignored.
		if (st != this.store || !STATE_READY.equals(this.state)) {
			return;
		}
		boolean first = false;
		synchronized (this.lock) {
			if (this.stop_requested || st != this.store) {
				return;
			}
			// store_gen is at least 1 once a store was installed, which leaves 0 to mean "none" in
			// restartStorage. Each generation is reported once.
			first = this.journal_failed != this.store_gen;
			this.journal_failed = this.store_gen;
			// The restart is requested on every failure; the request flags coalesce.
			requestLocked(REQ_RESTART);
		}
		if (!first) {
			return;
		}
		String dir = "";
		try {
			dir = String.valueOf(st.journal().directory());
		} catch (Throwable ignored) {
		}
		As2V2Log.server("journal",
				"the message store journal in " + As2V2Log.clean(dir) + " failed (" + As2V2Log.clean(message(t))
				+ "); restarting the storage");
		As2V2Log.log(1, t);
		long now = System.currentTimeMillis();
		// The alert is limited to one per hour across store generations.
		if (now - this.journal_alerted >= HOUR_MS) {
			this.journal_alerted = now;
			As2V2Log.alert("AS2 v2: the message store journal in " + dir + " failed (" + t.getClass().getName()
					+ "); the storage is being restarted. If this repeats, check that disk (space, errors).");
		}
	}

	/**
	 * Stops and starts the storage after a journal failure of the current
	 * store; the storage in use is pinned when a refused move keeps it.
	 */
	private void restartStorage() {
		this.runtime.lock();
		try {
			synchronized (this.lock) {
				// There is nothing to do when the failure was for an older store generation, no
				// failure is pending, or no store is installed.
				if (this.stop_requested || this.journal_failed == 0L || this.journal_failed != this.store_gen
						|| this.store == null) {
					return;
				}
			}
			As2V2Config cfg = this.config;
			As2V2Config running_with = this.running_cfg;
			this.storage_pin = null;
			// If the refused move still holds work, the restart is pinned to the running storage
			// so that it reopens the store holding the unfinished messages.
			if (running_with != null && cfg.storageMoves(running_with) && keepStorage(cfg, running_with)) {
				this.storage_pin = running_with;
			}
			stopRuntime(STOP_WAIT_MS, "the message store journal failed; restarting the storage");
			synchronized (this.lock) {
				// Cleared after the stop, so a failure of the new store counts as a new one.
				this.journal_failed = 0L;
			}
			if (this.stop_requested || !this.config.gate()) {
				return;
			}
			if (!serverReady()) {
				setState(STATE_OFF, "waiting for the server to finish starting");
				return;
			}
			startRuntime(cfg);
		} finally {
			this.runtime.unlock();
		}
	}

	/** Retries the due failed deliveries (one batch) on the installed endpoint. */
	private void redeliverDue(long now) {
		As2Endpoint ep = this.endpoint;
		MessageStore st = this.store;
		if (ep == null || st == null) {
			return;
		}
		List<MessageStore.Message> due = dueBatch(st, now);
		for (int x = 0; x < due.size(); x++) {
			// The batch stops when maintenance or the service stops, or when the endpoint was
			// replaced.
			if (this.maint_stopping || this.stop_requested || ep != this.endpoint) {
				return;
			}
			MessageStore.Message m = due.get(x);
			String uuid = m.uuid();
			try {
				ep.redeliver(uuid);
				As2V2Log.log(1, "redelivered " + uuid + " (retry)");
			} catch (Throwable t) {
				As2V2Log.log(1, "redelivery of " + uuid + " (retry) failed: " + As2V2Log.clean(message(t)));
				// An IllegalStateException is not recorded, and nothing is recorded when the
				// runtime changed during the call.
				if (!(t instanceof IllegalStateException) && ep == this.endpoint && st == this.store) {
					recordRefusedAttempt(st, m, t);
				}
			}
		}
	}

	/**
	 * A redelivery refused before the delivery ran left the retry time as it
	 * was: record it as a delivery failure so the retry schedule moves on.
	 */
	private void recordRefusedAttempt(MessageStore st, MessageStore.Message m, Throwable t) {
		try {
			MessageStore.Message cur = st.get(m.uuid());
			if (cur == null || !"DELIVERY_FAILED".equals(cur.state())) {
				return;
			}
			String before = m.attributes().get("as2v2.retry_at");
			String after = cur.attributes().get("as2v2.retry_at");
			// An unchanged retry_at means the refused call left no failure record of its own; a
			// changed one was already recorded by the delivery.
			if (before == null || !before.equals(after)) {
				return;
			}
			rawDelivery().recordFailure(cur.uuid(), cur.partnerId() == null ? "" : cur.partnerId(), refusedDetail(t));
		} catch (Throwable t2) {
			As2V2Log.log(1,
					"the refused redelivery of " + m.uuid() + " could not be recorded: " + t2.getClass().getName());
		}
	}

	static String refusedDetail(Throwable t) {
		String head = "the redelivery was refused before the delivery ran: ";
		if (t instanceof As2Exception) {
			String f = String.valueOf(((As2Exception) t).failure());
			if (f.equals("UNKNOWN_TRADING_RELATIONSHIP")) {
				return head + f + " (the message's AS2 names no longer resolve to its partner and station)";
			}
			if (f.equals("UNEXPECTED_PROCESSING_ERROR")) {
				return head + f + " (the spooled message or its manifest is gone)";
			}
			return head + f;
		}
		return head + t.getClass().getName();
	}

	/** The due messages ordered by retry time, creation time and uuid, at most one batch. */
	static List<MessageStore.Message> dueBatch(MessageStore st, long now) {
		List<MessageStore.Message> all = st.list(new Predicate<MessageStore.Message>() {
			@Override
			public boolean test(MessageStore.Message m) {
				return isDue(m, now);
			}
		}, 0);
		Vector<MessageStore.Message> v = new Vector<>(all);
		Collections.sort(v, new Comparator<MessageStore.Message>() {
			@Override
			public int compare(MessageStore.Message a, MessageStore.Message b) {
				long ra = retryAt(a);
				long rb = retryAt(b);
				// Earliest retry comes first, then oldest, then uuid, for a stable order; an
				// unreadable retry_at sorts last.
				if (ra != rb) {
					return ra < rb ? -1 : 1;
				}
				if (a.created() != b.created()) {
					return a.created() < b.created() ? -1 : 1;
				}
				return a.uuid().compareTo(b.uuid());
			}
		});
		// The whole due list is sorted before the cut, so the batch holds the REDELIVER_BATCH
		// (100) earliest.
		if (v.size() > REDELIVER_BATCH) {
			v.setSize(REDELIVER_BATCH);
		}
		return v;
	}

	private static long retryAt(MessageStore.Message m) {
		try {
			return Long.parseLong(m.attributes().get("as2v2.retry_at").trim());
		} catch (Throwable t) {
			return Long.MAX_VALUE;
		}
	}

	/** An inbound DELIVERY_FAILED message, not held, whose retry time has come. */
	static boolean isDue(MessageStore.Message m, long now) {
		if (m == null || m.direction() != MessageStore.Direction.INBOUND) {
			return false;
		}
		if (!"DELIVERY_FAILED".equals(m.state())) {
			return false;
		}
		Map<String, String> a = m.attributes();
		if (a == null) {
			return false;
		}
		// A held message is never retried here, even when it has a retry time.
		if ("true".equalsIgnoreCase(a.get("as2v2.held"))) {
			return false;
		}
		String at = a.get("as2v2.retry_at");
		if (at == null || at.trim().equals("")) {
			return false;
		}
		try {
			// A retry time equal to now is already due, e.g. retry_at 1000 with now at 1000.
			return Long.parseLong(at.trim()) <= now;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Removes the retry attributes from delivered inbound records (one batch). */
	int stripDelivered(MessageStore st) throws IOException {
		List<MessageStore.Message> done = st.list(new Predicate<MessageStore.Message>() {
			@Override
			public boolean test(MessageStore.Message m) {
				if (m.direction() == MessageStore.Direction.INBOUND && "DELIVERED".equals(m.state())) {
					Map<String, String> a = m.attributes();
					return a != null && (a.containsKey("as2v2.retry_at") || a.containsKey("as2v2.retry_count")
							|| a.containsKey("as2v2.first_failure"));
				}
				return false;
			}
		}, STRIP_BATCH);
		int n = 0;
		// The loop ends as soon as the store is replaced; at most STRIP_BATCH records are handled
		// per hourly pass.
		for (int x = 0; x < done.size() && st == this.store; x++) {
			Map<String, String> a = new LinkedHashMap<>();
			a.put("as2v2.retry_at", null);
			a.put("as2v2.retry_count", null);
			a.put("as2v2.first_failure", null);
			try {
				// A record the store refuses to transition is skipped and not counted.
				st.transition(done.get(x).uuid(), null, a, false);
				n++;
			} catch (IllegalStateException ignored) {
			}
		}
		return n;
	}

	private void denied(String kind, String ip, String claim, String why) {
		try {
			metrics().denied(kind, ip, claim, why);
		} catch (Throwable ignored) {
		}
	}

	private static void closeSocket(ServerSessionHTTP s) {
		try {
			if (s != null && s.sock != null) {
				s.sock.close();
			}
		} catch (Throwable ignored) {
		}
	}

	private static void closeQuietly(AsyncMdnDispatcher d) {
		try {
			if (d != null) {
				d.close();
			}
		} catch (Throwable t) {
			As2V2Log.log(1, "closing the async receipt queue failed: " + t);
		}
	}

	private static void closeQuietly(MessageStore st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (Throwable t) {
			As2V2Log.log(1, "closing the store failed: " + t);
		}
	}

	static final long HOUR_MS = 3_600_000L;
	static final long TICK_MS = 60_000L;
	/** Redeliveries per tick. */
	static final int REDELIVER_BATCH = 100;
	/** Delivered records stripped per hourly pass. */
	static final int STRIP_BATCH = 10_000;
	/** How often a start waiting for the previous run checks again. */
	static final long PREVIOUS_RUN_POLL_MS = 250L;
	/** Upper bound of the percentage part of the spool free-space floor (1 GiB). */
	static final long SPOOL_PERCENT_CAP = 1L << 30;

	static long spoolFloor(java.nio.file.Path spool_path, As2V2Config cfg) {
		long total;
		try {
			// File.getTotalSpace returns 0 for a path that names no partition. A total of 0 makes
			// the percentage part 0, so only the byte floor applies.
			total = Math.max(0, spool_path.toFile().getTotalSpace());
		} catch (Exception e) {
			total = 0L;
		}
		return spoolFloor(total, cfg.spool_min_free_bytes, cfg.spool_min_free_percent);
	}

	/** The larger of the byte floor and the capped percentage of the volume size. */
	static long spoolFloor(long total, long min_free_bytes, int min_free_percent) {
		// split into quotient and remainder to avoid overflow
		long percent = total / 100 * min_free_percent + (total % 100) * min_free_percent / 100;
		// A negative byte floor counts as 0, and the percentage part is capped at
		// SPOOL_PERCENT_CAP. With the numbers above and 500_000_000 bytes, the floor is
		// max(500_000_000, min(100_000_000_000, 1_073_741_824)) = 1_073_741_824.
		return Math.max(Math.max(0, min_free_bytes), Math.min(percent, SPOOL_PERCENT_CAP));
	}
}
