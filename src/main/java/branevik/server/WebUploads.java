/*
 * Takes small html5 uploads sent whole in one multipart request, reads the form with a streaming
 * parser, and runs each file through the AJAX uploadFile command, which stores it through store
 * and storeInLane. handleRequest admits a request by size, login, boundary, c2f token and server
 * body memory, then handleOne or handlePack read the parts and call dispatch; muxFile does the
 * same for one file of a muxed upload. Static tables shared by all requests hold per-session quota
 * reservations, lane semaphores that cap uploads to one back end, in-flight counts that
 * waitForUploads polls, and Results keyed by session and upload_id so a resent upload gets the
 * first outcome. storeInLane undoes every claim it made (quota, writer slot, path) in its finally
 * block, and store releases any lane still held.
 */
package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import branevik.gui.LOC;
import branevik.handlers.C2FToken;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.WebTransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small files of the html5 uploader, sent whole as one multipart request (one file or a pack of files),
 * and the lanes, quota reservations and results that go with them.
 */
public class WebUploads {
	/**
	 * Prefixed to every xml answer built here: single, handlePack's reply and cancelUpload.
	 */
	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n";
	/**
	 * Prefix of a retryable status; uploadFile removes the Result of any status starting with it,
	 * so the same upload_id can be sent again.
	 */
	public static final String RETRY = "ERROR:RETRY:";
	/**
	 * Bytes reserved against quota by admitted uploads, per session id; storeInLane subtracts them
	 * from the remaining quota, so two uploads of a session admitted one after the other cannot
	 * both count the same free bytes.
	 */
	static final ConcurrentHashMap<String, AtomicLong> reservations = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * How long meta info waits to be taken: 120000 ms.
	 */
	static final long META_KEEP_MS = 1000L * 120;
	/**
	 * Cap on waiting meta entries per session, counted after expired ones are removed.
	 */
	static final int META_MAX = 1000;

	/**
	 * Creation and addition run inside one compute call, so two concurrent reservations for a new
	 * session cannot each create a counter; a null id or n of zero or less is ignored.
	 */
	public static void reserve(String session_id, long n) {
		if (session_id == null || n <= 0)
			return;
		reservations.compute(session_id, (k, v) -> {
			if (v == null)
				v = new AtomicLong();
			v.addAndGet(n);
			return v;
		});
	}

	public static void release(String session_id, long n) {
		if (session_id == null || n <= 0)
			return;
		// Subtracts n and drops the entry once it reaches zero or below, so a session with nothing
		// reserved leaves no key; example: reserve 500 then release 500 gives 0 and the key is
		// removed. A missing key is left alone.
		reservations.computeIfPresent(session_id, (k, v) -> v.addAndGet(-n) <= 0 ? null : v);
	}

	/**
	 * 0 for a null id or a session with no entry.
	 */
	public static long reserved(String session_id) {
		AtomicLong l = session_id == null ? null : reservations.get(session_id);
		return l == null ? 0 : l.get();
	}

	// meta info sent ahead of an upload waits here by meta_id until it is taken
	public static void putMetaInfo(SessionCrush s, String meta_id, Properties metaInfo) {
		// A null session, empty id or id over 100 chars is ignored without any answer to the
		// caller.
		if (s == null || meta_id == null || meta_id.equals("") || meta_id.length() > 100)
			return;
		// The session lock guards the per-session map that takeMetaInfo also reads and changes.
		synchronized (s) {
			Properties by_id = (Properties) s.get("metaInfo_by_id");
			if (by_id == null) {
				by_id = new Properties();
				s.put("metaInfo_by_id", by_id);
			}
			long now = System.currentTimeMillis();
			// Each put sweeps out entries older than META_KEEP_MS; an entry without a time parses
			// as 0 and so counts as expired.
			for (Enumeration e = by_id.keys(); e.hasMoreElements();) {
				String k = e.nextElement().toString();
				Properties p = (Properties) by_id.get(k);
				if (p == null || now - Long.parseLong(p.getProperty("time", "0")) > META_KEEP_MS)
					by_id.remove(k); // expired, nobody took it
			}
			// The caller is not told the entry was dropped.
			if (by_id.size() >= META_MAX)
				return; // full: the new entry is dropped
			Properties p = new Properties();
			p.put("time", "" + now);
			p.put("meta", metaInfo);
			by_id.put(meta_id, p);
		}
	}

	/**
	 * Removes the entry whatever its age, so a meta_id can be taken only once; an expired entry is
	 * removed and null returned.
	 */
	public static Properties takeMetaInfo(SessionCrush s, String meta_id) {
		if (s == null || meta_id == null || meta_id.trim().equals(""))
			return null;
		synchronized (s) {
			Properties by_id = (Properties) s.get("metaInfo_by_id");
			if (by_id == null)
				return null;
			Properties p = (Properties) by_id.remove(meta_id.trim());
			if (p == null || System.currentTimeMillis() - Long.parseLong(p.getProperty("time", "0")) > META_KEEP_MS)
				return null;
			return (Properties) p.get("meta");
		}
	}

	// a short hex name for a session's folder, from the SHA-256 of the session id
	public static String sessionFolder(String session_id) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			// "" + session_id turns a null id into the text "null" before hashing.
			byte[] b = md.digest(("" + session_id).getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			// The first 12 bytes of the 32-byte digest give 24 hex characters.
			for (int x = 0; x < 12; x++)
				sb.append(String.format("%02x", 255 & b[x]));
			return sb.toString();
		} catch (Exception e) {
			// Used when the digest or the UTF8 charset is unavailable.
			return "s" + Math.abs(("" + session_id).hashCode());
		}
	}

	// an upload holds one of the session's lanes to its back end; further uploads wait for one to come free
	static final class Lane {
		final java.util.concurrent.Semaphore sem;
		Lane(java.util.concurrent.Semaphore sem) {
			this.sem = sem;
		}
	}
	/**
	 * Keyed by session id, base URL key and permit count joined by "|"; each value is a fair
	 * semaphore created in laneSemaphore.
	 */
	static final ConcurrentHashMap<String, java.util.concurrent.Semaphore> lanes = new ConcurrentHashMap<>();
	/**
	 * Time of the last pruneLanes scan, read and set under the lock on lanes.
	 */
	static long last_lane_prune = System.currentTimeMillis();
	static long lane_wait_ms = 1000L * 60; // an upload that finds no free lane in this time is sent back to be retried
	/**
	 * The protocol lists are wrapped in commas and searched for ",PROTO,", so only whole names
	 * match.
	 */
	static final String NO_LANE = ",FILE,MEMORY,";
	static final String OBJECT_STORES = ",S3,S3CRUSH,GSTORAGE,AZURE,B2,HADOOP,GLACIER,";
	static final String API_BACKENDS = ",GDRIVE,ONEDRIVE,SHAREPOINT,SHAREPOINT2,DROPBOX,BOX,CITRIX,MSGRAPH,";

	static int lanePermits(Properties item) {
		int own = itemLanes(item);
		if (own > 0)
			return own;
		String url = item.getProperty("url", "");
		// The upper-cased text before the first colon; a colon at index 0 or none at all yields
		// FILE.
		String proto = url.indexOf(":") > 0 ? url.substring(0, url.indexOf(":")).toUpperCase() : "FILE";
		if (NO_LANE.indexOf("," + proto + ",") >= 0)
			return 0;
		if (OBJECT_STORES.indexOf("," + proto + ",") >= 0)
			return clamp(ServerStatus.IG("html5_upload_lanes"), 1, 16);
		if (API_BACKENDS.indexOf("," + proto + ",") >= 0)
			return clamp(ServerStatus.IG("html5_upload_lanes_api"), 1, 16);
		return clamp(ServerStatus.IG("html5_upload_lanes_connection"), 1, 16);
	}

	// the item's own lane count: (upload_lanes=n) in its privs or its vItem's, or an upload_lanes property
	static int itemLanes(Properties item) {
		// The item's own privs are read first, its vItem's privs only if the item's lack the
		// token. Example: privs "(upload_lanes=4)" returns 4. Any parse error returns 0, and
		// lanePermits falls back to the protocol count for 0 or a negative value.
		try {
			String privs = item.getProperty("privs", "");
			if (privs.indexOf("(upload_lanes=") < 0 && item.get("vItem") instanceof Properties)
				privs = ((Properties) item.get("vItem")).getProperty("privs", "");
			int i = privs.indexOf("(upload_lanes=");
			if (i >= 0)
				return Integer.parseInt(privs.substring(i + "(upload_lanes=".length(), privs.indexOf(")", i)).trim());
			if (item.get("vItem") instanceof Properties) {
				String v = ((Properties) item.get("vItem")).getProperty("upload_lanes", "");
				if (!v.trim().equals(""))
					return Integer.parseInt(v.trim());
			}
			if (item.getProperty("upload_lanes", "").trim().equals(""))
				return 0;
			return Integer.parseInt(item.getProperty("upload_lanes", "").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Example: clamp(40, 1, 16) is 16 and clamp(0, 1, 16) is 1.
	 */
	static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	// null = no lane needed, new Lane = one taken the caller must release
	public static Object acquireLane(SessionCrush s, String path) throws Exception {
		// A one-slot array lets laneSemaphore hand back the item, used only for the timeout
		// message.
		Properties[] item_out = new Properties[1];
		java.util.concurrent.Semaphore sem = laneSemaphore(s, path, item_out);
		if (sem == null)
			return null;
		if (!sem.tryAcquire(lane_wait_ms, java.util.concurrent.TimeUnit.MILLISECONDS)) {
			int permits = lanePermits(item_out[0]);
			Log.log("HTTP_SERVER", 1, "Upload waited " + (WebUploads.lane_wait_ms / 1000) + " seconds for one of the " + permits + " uploads at once this session may have to " + new VRL(item_out[0].getProperty("url", "")).getProtocol() + ": " + path);
			throw new IOException(RETRY + "This session already has " + permits + " uploads to that location in progress. The upload is sent again shortly.");
		}
		return new Lane(sem);
	}

	public static long look_lane_wait_ms = 1000L * 10;

	/**
	 * Unlike acquireLane this gives up after wait_ms and returns null so the caller goes ahead
	 * without a lane; an interrupt restores the thread's flag and also returns null. A non-null
	 * result must be passed to releaseLane.
	 */
	public static Object tryLane(SessionCrush s, String path, long wait_ms) {
		try {
			java.util.concurrent.Semaphore sem = laneSemaphore(s, path, null);
			if (sem == null)
				return null;
			if (sem.tryAcquire(wait_ms, java.util.concurrent.TimeUnit.MILLISECONDS))
				return new Lane(sem);
			Log.log("HTTP_SERVER", 2, "No lane came free in " + (wait_ms / 1000) + " seconds, going ahead without one: " + path);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			Log.log("HTTP_SERVER", 2, ex);
		}
		return null;
	}

	// one semaphore per session, back end and lane count, created on first use; none in DMZ mode
	static java.util.concurrent.Semaphore laneSemaphore(SessionCrush s, String path, Properties[] item_out) {
		// No lane in DMZ mode or without a session or its VFS.
		if (Common.dmz_mode || s == null || s.uVFS == null)
			return null;
		Properties item = laneItem(s, path);
		if (item == null)
			return null;
		int permits = lanePermits(item);
		if (permits <= 0)
			return null; // no lane needed

		// The base key groups every path on the same back end under one semaphore; if computing it
		// throws, the item's full url is the key part instead.
		String base = "";
		try {
			base = branevik.handlers.Common.getBaseURLCommonKey(item);
		} catch (Exception ex) {
			base = item.getProperty("url", "");
		}
		// Pruning before the lookup keeps the table from growing with ended sessions.
		pruneLanes();
		if (item_out != null)
			item_out[0] = item;
		final int p = permits;
		// The permit count is part of the key, so a changed setting gets a new semaphore of the
		// new size instead of one sized for the old count; fairness hands permits out in arrival
		// order.
		return lanes.computeIfAbsent(s.getId() + "|" + base + "|" + permits, k -> new java.util.concurrent.Semaphore(p, true));
	}

	// the nearest item up the path that has a url, so names that do not exist yet share their folder's lane
	static Properties laneItem(SessionCrush s, String path) {
		// A null path is treated as the root.
		String p = path == null ? "/" : path;
		// Climbs one level at a time until an item with a url is found or the root is passed;
		// lookup errors are logged and the walk goes on to the parent.
		while (true) {
			try {
				Properties item = s.uVFS.get_item(p, -1, true);
				if (item != null && !item.getProperty("url", "").equals(""))
					return item;
			} catch (Exception ex) {
				Log.log("HTTP_SERVER", 2, ex);
			}
			// Reaching the root without a url means no lane.
			if (p.equals("/") || p.equals(""))
				return null;
			if (p.endsWith("/"))
				p = p.substring(0, p.length() - 1);
			p = branevik.handlers.Common.all_but_last(p);
		}
	}

	// answered instead of thrown, so the client sends the upload again
	static Properties backEndRefused(SessionCrush s, String upload_path, String what) {
		// Logged on the session so the refusal shows in its STOR log.
		s.add_log_formatted("STOR " + upload_path + ": the back end of this folder refused a login or could not be reached, the upload is sent again: " + what, "STOR");
		return statusOnly(RETRY + "The storage behind this folder did not accept a connection. The upload is sent again shortly.");
	}

	/**
	 * Reads and clears stor.lane under the lock on stor, so two callers cannot both release the
	 * same permit; the release itself runs outside the lock.
	 */
	public static void releaseLane(STOR_handler stor) {
		if (stor == null)
			return;
		Object l;
		synchronized (stor) {
			l = stor.lane;
			stor.lane = null;
		}
		releaseLane(l);
	}

	/**
	 * Anything other than a Lane, such as the null from acquireLane or tryLane, is ignored, so
	 * their results can be passed straight in.
	 */
	public static void releaseLane(Object l) {
		if (l instanceof Lane)
			((Lane) l).sem.release();
	}

	/**
	 * Scans at most every 10 minutes; the lock guards only the timestamp, and the scan runs
	 * unlocked over the concurrent map.
	 */
	static void pruneLanes() {
		synchronized (lanes) {
			if (System.currentTimeMillis() - last_lane_prune < 1000L * 60 * 10)
				return;
			last_lane_prune = System.currentTimeMillis();
		}
		for (Enumeration<String> e = lanes.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			// The session id is the key text before the first "|", the permit count the text after
			// the last one.
			String sid = key.substring(0, key.indexOf("|"));
			java.util.concurrent.Semaphore sem = lanes.get(key);
			int permits = Integer.parseInt(key.substring(key.lastIndexOf("|") + 1));
			// no lane taken, nobody waiting for one, and the session is gone
			if (sem != null && sem.availablePermits() >= permits && !sem.hasQueuedThreads() && SharedSession.find("branevik.sessions").get(sid) == null)
				lanes.remove(key, sem);
		}
	}

	// uploads of a session between admission and their answer, so batchComplete can wait for them
	static final ConcurrentHashMap<String, AtomicInteger> in_flight = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * 0 for a null id or a session with nothing in flight.
	 */
	public static int inFlight(String session_id) {
		AtomicInteger i = session_id == null ? null : in_flight.get(session_id);
		return i == null ? 0 : i.get();
	}

	/**
	 * Atomic create-and-increment; with flightEnd removing the key at zero, an absent key means
	 * nothing in flight.
	 */
	static void flightStart(String session_id) {
		in_flight.compute(session_id, (k, v) -> {
			if (v == null)
				v = new AtomicInteger();
			v.incrementAndGet();
			return v;
		});
	}

	/**
	 * Decrements and removes the key once the count reaches zero.
	 */
	static void flightEnd(String session_id) {
		in_flight.computeIfPresent(session_id, (k, v) -> v.decrementAndGet() <= 0 ? null : v);
	}

	// batchComplete waits up to ms for the session's open upload writers and in-flight uploads to end
	public static void waitForUploads(SessionCrush s, long ms) throws InterruptedException {
		// Polls every 50 ms and logs once; on timeout it returns without error, so the caller
		// cannot tell whether the uploads ended. Example: ms of 5000 allows about 100 polls.
		if (s == null)
			return;
		String sid = s.getId();
		long until = System.currentTimeMillis() + ms;
		boolean logged = false;
		while ((WebTransfer.getUploadWriters(sid) > 0 || inFlight(sid) > 0) && System.currentTimeMillis() < until) {
			if (!logged)
				Log.log("HTTP_SERVER", 2, "batchComplete waits for " + (WebTransfer.getUploadWriters(sid) + inFlight(sid)) + " uploads of the session to end.");
			logged = true;
			Thread.sleep(50);
		}
	}

	// results of uploads by session and upload_id, so a re-sent upload gets the first one's result
	static final ConcurrentHashMap<String, Result> results = new ConcurrentHashMap<String, Result>();
	/**
	 * A finished Result is kept 120000 ms so a resend within that time gets its outcome.
	 */
	static final long RESULT_KEEP_MS = 1000L * 120;
	static long last_result_prune = System.currentTimeMillis();
	/**
	 * handlePack allows one part more than this.
	 */
	static final int MAX_PARTS = 200;
	/**
	 * 64 KB per text part; MAX_TEXT_TOTAL caps all text parts of one request at 1 MB.
	 */
	static final int MAX_TEXT_PART = 1024 * 64;
	static final int MAX_TEXT_TOTAL = 1024 * 1024; // all text parts of one request
	/**
	 * How long handleRequest waits for room in the server's upload body memory: 25 s.
	 */
	static final long BODY_WAIT_MS = 1000 * 25;

	/**
	 * Put into results before storing; a resend of the same upload waits on it with await, and
	 * finish sets the outcome, marks it done and wakes every waiter.
	 */
	static final class Result {
		final String path;
		final long size;
		final long started = System.currentTimeMillis();
		/**
		 * Null until finish; otherwise an error text.
		 */
		volatile String status = null; // "" when stored
		volatile String md5 = "";
		volatile boolean done = false;
		volatile boolean cancelled = false;
		volatile long finished = 0;
		volatile STOR_handler stor = null; // the open upload, so a cancelUpload can stop it
		Result(String path, long size) {
			this.path = path;
			this.size = size;
		}
		/**
		 * Synchronized with await so notifyAll reaches its waiters; a null md5 is kept as "".
		 */
		synchronized void finish(String status, String md5) {
			this.status = status;
			this.md5 = (md5 == null ? "" : md5);
			this.finished = System.currentTimeMillis();
			this.done = true;
			notifyAll();
		}
		/**
		 * Waits in slices of 1 ms to 1 s; the lower bound of 1 matters because wait(0) would wait
		 * with no time limit. It can return with done still false, so callers check done.
		 */
		synchronized void await(long ms) throws InterruptedException {
			long until = System.currentTimeMillis() + ms;
			while (!done && System.currentTimeMillis() < until)
				wait(Math.max(1, Math.min(1000, until - System.currentTimeMillis())));
		}
	}

	/**
	 * Only finished Results are removed; unfinished ones stay whatever their age.
	 */
	static void pruneResults() {
		long now = System.currentTimeMillis();
		synchronized (results) {
			// scanned at most every 30 seconds, unless the table has grown large
			if (now - last_result_prune < 1000L * 30 && results.size() < 100000)
				return;
			last_result_prune = now;
		}
		long keep = results.size() >= 100000 ? 1000L * 10 : RESULT_KEEP_MS;
		for (Enumeration<String> e = results.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Result r = results.get(key);
			if (r != null && r.done && now - r.finished > keep)
				results.remove(key, r);
		}
	}

	// the trimmed value of the last customization with this key
	static String customization(Vector customizations, String key) {
		if (customizations == null)
			return "";
		String found = "";
		for (int x = 0; x < customizations.size(); x++) {
			Object o = customizations.elementAt(x);
			if (o instanceof Properties && key.equalsIgnoreCase(((Properties) o).getProperty("key", "")))
				found = ((Properties) o).getProperty("value", "");
		}
		return found.trim();
	}

	/**
	 * Returns def for null or non-numeric text, as the NullPointerException is caught too.
	 */
	static int number(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// the upload settings offered to the client
	public static void putUploadOffer(Properties responseProp, Vector customizations) {
		// Example: html5_upload_lanes 8 and uploadMaxConcurrentFiles 3 give 3; a per-session cap
		// of 4 then gives min(3, max(1, 2)) = 2, and a cap of 2 gives 1.
		int lanes_n = clamp(ServerStatus.IG("html5_upload_lanes"), 1, 16);
		int own = number(customization(customizations, "uploadMaxConcurrentFiles"), 0);
		if (own > 0)
			lanes_n = Math.min(lanes_n, own);

		// lanes stay below the per-session upload cap
		int cap = ServerStatus.IG("html5_max_uploads_per_session");
		if (cap > 0)
			lanes_n = Math.min(lanes_n, Math.max(1, cap - 2));

		// The server's 0..10 MB limit, which a customization can only lower; -1 stands for no
		// customization.
		int small = clamp(ServerStatus.IG("html5_small_upload_mb"), 0, 10);
		int own_small = number(customization(customizations, "uploadSmallFileLimitMB"), -1);
		if (own_small >= 0)
			small = Math.min(small, own_small);

		responseProp.put("upload_api", "2");
		responseProp.put("upload_lanes", "" + lanes_n);
		responseProp.put("upload_small_mb", "" + small);
		responseProp.put("upload_pack_files", "" + clamp(ServerStatus.IG("html5_pack_files"), 0, 200));
		responseProp.put("upload_mux", "" + ServerStatus.BG("html5_upload_mux"));
	}

	/**
	 * The limit in bytes; example: 5 gives 5242880. At 0 only an empty upload passes
	 * handleRequest's size check.
	 */
	public static long smallLimit() {
		return (long) clamp(ServerStatus.IG("html5_small_upload_mb"), 0, 10) * 1024 * 1024;
	}

	/**
	 * kind "F" is one file; any other kind is read as a pack. size_text is the body size the
	 * request names, and an unparseable value becomes -1, which is refused.
	 */
	public static void handleRequest(ServerSessionHTTP http, String id, String kind, String size_text, String boundary, String req_id) throws Exception {
		SessionCrush s = http.thisSession;

		long size = -1;
		try {
			size = Long.parseLong(size_text.trim());
		} catch (Exception ex) {
		}
		long limit = smallLimit();
		// Refused before any of the body is read, with Connection: close so the unread body is not
		// taken as a next request.
		if (size < 0 || size > limit || id == null || id.trim().equals("") || id.length() > 200) {
			http.done = true;
			http.write_command_http("HTTP/1.1 413 Payload Too Large");
			http.write_command_http("Connection: close");
			http.write_standard_headers();
			http.write_command_http("Content-Length: 0");
			http.write_command_http("");
			return;
		}

		// The session must be logged in and be the very object registered under its id, so a
		// removed or replaced session is refused.
		if (s == null || !s.uiBG("user_logged_in") || s.user == null || SharedSession.find("branevik.sessions").get(s.getId()) != s) {
			http.done = true;
			writeReply(http, single("ERROR:Not logged in.", ""));
			return;
		}

		if (boundary == null || boundary.equals("")) {
			http.done = true;
			writeReply(http, single("ERROR:The upload is not a multipart form.", ""));
			return;
		}

		if (kind.equals("P") && ServerStatus.IG("html5_pack_files") <= 0) {
			http.done = true;
			writeReply(http, single("ERROR:This server takes no packs.", ""));
			return;
		}

		// The form is read straight from the raw input stream.
		Multipart mp = new Multipart(http.original_is, boundary);
		String first, c2f;
		// Stays 0 until the reservation succeeds, so the finally block releases nothing when none
		// was made.
		long reserved_body = 0;
		try {
			mp.start();
			// The token must come first so it is checked before any file bytes are read.
			first = mp.nextPart();
			if (first == null || !first.equals("c2f"))
				throw new IOException("ERROR:The token (c2f) must be the first part of the form.");
			c2f = mp.readText(MAX_TEXT_PART);
			// The token is checked only when csrf is on and the session did not log in with an
			// authorization header.
			if (ServerStatus.BG("csrf") && s.user_info.getProperty("authorization_header", "false").equals("false") && !C2FToken.accepts(s, c2f, ServerStatus.SG("csrf_legacy_users"))) {
				s.uiVG("failed_commands").addElement("" + System.currentTimeMillis());
				http.done = true;
				writeReply(http, single("FAILURE:Access Denied. (c2f)", ""));
				return;
			}

			// waits a while for room in the server's memory for upload bodies
			long until = System.currentTimeMillis() + BODY_WAIT_MS;
			// Retried every 100 ms for up to BODY_WAIT_MS, reserving the size the request names
			// since the body is not read yet.
			while (!WebTransfer.reserveUploadBody(s.getId(), size)) {
				if (System.currentTimeMillis() > until) {
					Log.log("HTTP_SERVER", 1, "Upload of " + size + " bytes waits: the server's memory for uploads is full (html5_max_upload_pending_mb).");
					http.done = true;
					writeReply(http, single(RETRY + "The server is busy. The upload is sent again shortly.", ""));
					return;
				}
				Thread.sleep(100);
			}
			reserved_body = size;
			if (kind.equals("F"))
				handleOne(http, mp, id, size, c2f, req_id);
			else
				handlePack(http, mp, id, size, c2f, req_id);
		} catch (Exception ex) {
			Log.log("HTTP_SERVER", 1, "Upload request " + id + " failed: " + ex.getMessage());
			http.done = true;
			// processItems already answered on the connection, so a second answer is not written.
			if (http.ssa != null && http.ssa.response_written)
				return; // an answer already went out
			String msg = "" + ex.getMessage();
			// Every error answer starts with ERROR: or FAILURE: for the client.
			if (!msg.startsWith("ERROR:") && !msg.startsWith("FAILURE:"))
				msg = "ERROR:" + msg;
			try {
				writeReply(http, single(msg, ""));
			} catch (Exception ex2) {
				// the connection is gone or unusable, there is nothing left to answer
			}
		} finally {
			// Runs for every exit, including the returns inside the try.
			WebTransfer.releaseUploadBody(s.getId(), reserved_body);
		}
	}

	// one file: its text fields, then its bytes in the CFCD part
	static void handleOne(ServerSessionHTTP http, Multipart mp, String id, long size, String c2f, String req_id) throws Exception {
		Properties request = new Properties();
		request.put("command", "uploadFile");
		request.put("c2f", c2f);
		request.put("upload_id", id);
		byte[] data = null;
		String name;
		while ((name = mp.nextPart()) != null) {
			if (mp.parts > MAX_PARTS)
				throw new IOException("ERROR:Too many parts in the form.");
			if (name.equals("CFCD")) {
				// upload_size must come before CFCD and equal the named size; a missing one is -1,
				// a mismatch, and a non-numeric one throws and is answered by handleRequest's
				// catch.
				long declared = Long.parseLong(request.getProperty("upload_size", "-1"));
				if (declared != size)
					throw new IOException("ERROR:Size mismatch: the request names " + size + " bytes, the form " + declared + ".");
				// size is at most smallLimit, 10 MB, so it fits an int.
				data = new byte[(int) size];
				mp.readExact(data);
				break;
			} else {
				String value = mp.readText(MAX_TEXT_PART);
				if (name.equals("upload_path") || name.equals("upload_size") || name.equals("lastModified") || name.toUpperCase().startsWith("META_"))
					request.put(name, value);
			}
		}
		if (data == null)
			throw new IOException("ERROR:The form has no file part (CFCD).");
		// Reads any parts after CFCD as text, then drains what is left.
		mp.finish();

		request.put("file_bytes", data);
		Properties answer = dispatch(http, request, req_id);
		// Null means processItems wrote its own answer.
		if (answer == null)
			return;

		writeReply(http, single(answer.getProperty("status", ""), answer.getProperty("md5", "")));
	}

	// each file is a FILE part with its url-encoded fields and a CFCD part with its bytes; the outcomes go back as one xml body
	static void handlePack(ServerSessionHTTP http, Multipart mp, String pack_id, long total, String c2f, String req_id) throws Exception {
		// At least 1 here, though handleRequest refuses packs when the setting is 0 or less.
		int max_files = clamp(ServerStatus.IG("html5_pack_files"), 1, 200);
		StringBuffer reply = new StringBuffer();
		reply.append(XML_HEAD).append("<commandResult>");

		Properties request = null;
		long sum = 0;
		int files = 0;
		String name;
		while ((name = mp.nextPart()) != null) {
			if (mp.parts > MAX_PARTS + 1)
				throw new IOException("ERROR:Too many parts in the form.");

			// one header part, then its file part
			if (name.equals("FILE")) {
				if (request != null)
					throw new IOException("ERROR:A FILE part without its CFCD part.");
				// Example: with max_files 3 the fourth FILE throws; files already dispatched stay
				// stored, but the client gets one error answer instead of the reply.
				if (++files > max_files)
					throw new IOException("ERROR:A pack holds at most " + max_files + " files (html5_pack_files).");
				request = new Properties();
				request.put("command", "uploadFile");
				request.put("c2f", c2f);

				// Url-encoded fields; a field without "=" or starting with "=" is skipped, and
				// upload_id comes from here for each file.
				String[] fields = mp.readText(MAX_TEXT_PART).split("&");
				for (int x = 0; x < fields.length; x++) {
					if (fields[x].indexOf("=") > 0) {
						String k = branevik.handlers.Common.url_decode(fields[x].substring(0, fields[x].indexOf("=")));
						String v = branevik.handlers.Common.url_decode(fields[x].substring(fields[x].indexOf("=") + 1));
						if (k.equals("upload_id") || k.equals("upload_path") || k.equals("upload_size") || k.equals("lastModified") || k.toUpperCase().startsWith("META_"))
							request.put(k, v);
					}
				}
			} else if (name.equals("CFCD")) {
				if (request == null)
					throw new IOException("ERROR:A CFCD part without its FILE part.");
				long size = Long.parseLong(request.getProperty("upload_size", "-1"));
				// A running sum against the named total; example: total 100 with files of 60 and
				// 50 fails on the second, as 110 > 100. A sum below the total is only logged.
				if (size < 0 || sum + size > total)
					throw new IOException("ERROR:Size mismatch: the files of the pack are larger than the " + total + " bytes it names.");
				sum += size;
				byte[] data = new byte[(int) size];
				mp.readExact(data);
				request.put("file_bytes", data);

				String upload_id = request.getProperty("upload_id", "");
				// An empty upload_id skips dispatch but its bytes were already read, so the stream
				// stays at the next part.
				Properties answer = upload_id.equals("") ? null : dispatch(http, request, req_id);

				if (upload_id.equals(""))
					answer = statusOnly("ERROR:The file has no upload_id.");

				if (answer == null)
					return; // an answer was already written on the connection

				reply.append("<file><upload_id>").append(xml(upload_id)).append("</upload_id><response>")
					.append(xml(answer.getProperty("status", ""))).append("</response><md5>")
					.append(xml(answer.getProperty("md5", ""))).append("</md5></file>");
				// Closes the FILE/CFCD pair so the next FILE is accepted.
				request = null;
			} else {
				// Parts of any other name are read as text and ignored, still counting toward the
				// text limits.
				mp.readText(MAX_TEXT_PART);
			}
		}
		if (request != null)
			throw new IOException("ERROR:A FILE part without its CFCD part.");
		// Reads away what follows the closing delimiter, up to about 64 KB.
		mp.drain();
		if (sum != total)
			Log.log("HTTP_SERVER", 1, "Pack " + pack_id + " named " + total + " bytes and held " + sum + ".");
		reply.append("</commandResult>");

		writeReply(http, reply.toString());
	}

	/**
	 * The same shape as dispatch's answer, for statuses decided without running the command.
	 */
	static Properties statusOnly(String status) {
		Properties p = new Properties();
		p.put("status", status);
		p.put("md5", "");
		return p;
	}

	// runs the request through the AJAX handler and collects its internal response; null if a response was written instead
	static Properties dispatch(ServerSessionHTTP http, Properties request, String req_id) throws Exception {
		if (http.ssa == null)
			http.ssa = new ServerSessionAJAX(http);
		request.put("internal_response", "");
		http.ssa.processItems(request, new Vector(), req_id);
		if (http.ssa.response_written) {
			http.done = true;
			return null;
		}
		Properties answer = new Properties();
		answer.put("status", request.getProperty("internal_response", ""));
		answer.put("md5", request.getProperty("upload_md5", ""));
		return answer;
	}

	// anything written while dispatching is kept off the real output stream
	static Properties muxDispatch(ServerSessionHTTP http, Properties request, String req_id) throws Exception {
		java.io.OutputStream real = http.original_os;
		http.original_os = new java.io.ByteArrayOutputStream();
		try {
			return dispatch(http, request, req_id);
		} finally {
			http.original_os = real;
		}
	}

	/**
	 * Status and md5 are escaped as element text.
	 */
	static String single(String status, String md5) {
		return XML_HEAD + "<commandResult><response>" + xml(status) + "</response><md5>" + xml(md5) + "</md5></commandResult>";
	}

	/**
	 * & is replaced first so the entities added next are not escaped again.
	 */
	static String xml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void writeReply(ServerSessionHTTP http, String xml) throws Exception {
		if (http.ssa == null)
			http.ssa = new ServerSessionAJAX(http);

		// Upload answers carry no auth cookie.
		http.writeCookieAuth = false; // no auth cookie on upload answers
		http.ssa.writeResponse(xml, true, 200, false, false, false);
	}

	/**
	 * Stores a file whose bytes came with the request in file_bytes. With internal_response set the result
	 * goes back in the request, otherwise a refusal is written out.
	 */
	public static boolean uploadFile(ServerSessionAJAX ssa, Properties request) throws Exception {
		// Removed from the request whether or not it is accepted.
		Object bytes = request.remove("file_bytes");
		boolean is_internal = bytes instanceof byte[] && request.containsKey("internal_response");

		// The bytes and internal_response must both be present, which only dispatch sets up.
		if (!(bytes instanceof byte[]) || !is_internal) {
			// only the upload route hands over the file's bytes
			String msg = "ERROR:uploadFile is sent by the WebInterface's upload route only.";
			// Not internal: the refusal is written as a response.
			if (!request.containsKey("internal_response"))
				return ssa.writeResponse(single(msg, ""));
			request.put("internal_response", msg);
			return true;
		}

		byte[] data = (byte[]) bytes;
		SessionCrush s = ssa.thisSessionHTTP.thisSession;
		String sid = s.getId();
		String upload_id = request.getProperty("upload_id", "");
		// The standardized path is what the Result and the in-progress path claim compare.
		String upload_path = s.getStandardizedDir(request.getProperty("upload_path", ""));

		// The same key cancelUpload looks up.
		String key = sid + "_" + upload_id;
		pruneResults();
		Result r = new Result(upload_path, data.length);
		// putIfAbsent lets only the first upload with this key claim it.
		Result prior = results.putIfAbsent(key, r);
		if (prior != null) {
			// the same file sent again gets the first upload's result
			if (prior.path.equals(upload_path) && prior.size == data.length) {
				prior.await(1000L * 60 * 10);
				// Still running after the wait: the client is told to retry.
				request.put("internal_response", prior.done ? prior.status : RETRY + "The same upload is still in progress.");
				request.put("upload_md5", prior.md5);
				return true;
			}
			request.put("internal_response", "ERROR:Duplicate upload id");
			return true;
		}

		String status = null, md5 = "";
		// Counted before storing and uncounted in finally, so waitForUploads sees the upload for
		// its whole run.
		flightStart(sid);
		try {
			Properties answer = store(ssa, s, r, request, upload_path, data);
			status = answer.getProperty("status", "");
			md5 = answer.getProperty("md5", "");
		} catch (Exception ex) {
			Log.log("HTTP_SERVER", 1, ex);
			// Exceptions become statuses; a lane timeout's message already starts with RETRY and
			// keeps its prefix.
			status = "" + ex.getMessage();
			if (!status.startsWith("ERROR:"))
				status = "ERROR:" + status;
		} finally {
			flightEnd(sid);
			// Null here only when store threw an Error, which still propagates after the Result is
			// finished so waiters wake.
			if (status == null)
				status = "ERROR:The upload failed.";
			r.finish(status, md5);
			// a retryable refusal frees the id so the upload can be sent again
			if (status.startsWith(RETRY) || status.equals("ERROR:Too many uploads are open for this session. Please wait for one to finish."))
				results.remove(key, r);
		}
		request.put("internal_response", status);
		request.put("upload_md5", md5);
		return true;
	}

	/**
	 * The lane is taken before storing; the finally block releases whatever is left in lane[0],
	 * which is null once storeInLane hands it over.
	 */
	static Properties store(ServerSessionAJAX ssa, SessionCrush s, Result r, Properties request, String upload_path, byte[] data) throws Exception {
		final Object[] lane = new Object[] { acquireLane(s, upload_path) };
		try {
			return storeInLane(ssa, s, r, request, upload_path, data, lane);
		} finally {
			WebUploads.releaseLane(lane[0]);
		}
	}

	// lane[0] is handed to the store once its stream is opened; whatever is left there the caller releases
	static Properties storeInLane(ServerSessionAJAX ssa, SessionCrush s, Result r, Properties request, String upload_path, byte[] data, Object[] lane) throws Exception {
		final String sid = s.getId();

		// a back end that refused the login or the listing makes the upload retry
		VFS.backend_failed.remove();
		long quota_remaining;
		try {
			String refusal = preflight(s, upload_path, data.length);
			if (refusal != null && VFS.backend_failed.get() != null)
				return backEndRefused(s, upload_path, refusal);
			if (refusal != null)
				return statusOnly(refusal);
			// Remaining quota for the path, before this session's reservations are taken off.
			quota_remaining = STOR_handler.quota_remaining_bytes(s, upload_path, upload_path, 0);
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, e);
			if (VFS.backend_failed.get() != null)
				return backEndRefused(s, upload_path, "" + e);
			throw e;
		} finally {
			VFS.backend_failed.remove();
		}

		String path_key = upload_path;
		boolean admitted = false;
		long quota_reserved = 0;
		String refused = null;
		// The session lock makes the quota check, path claim and writer count one step against
		// other uploads of the session.
		synchronized (s) {
			// When quota_remaining_bytes returns -12345L, the quota check and reservation are both
			// skipped. Example: 1000 bytes remaining and 600 reserved leaves 400, so a 500-byte
			// file is refused.
			if (quota_remaining != -12345L) {
				quota_remaining -= reserved(sid);
				if (data.length > quota_remaining) {
					s.add_log_formatted("552 STOR error: " + STOR_handler.quota_exceeded_msg_ftp(quota_remaining) + " path:" + upload_path, "STOR");
					s.doErrorEvent(new Exception(STOR_handler.quota_exceeded_msg_ftp(quota_remaining)), "STOR", upload_path);
					return statusOnly(STOR_handler.quota_exceeded_msg_http(quota_remaining));
				}
			}
			Properties html5_transfers_session = (Properties) s.get("html5_transfers_session");
			if (html5_transfers_session == null)
				html5_transfers_session = new Properties();
			s.put("html5_transfers_session", html5_transfers_session);
			// A second upload to the same path at once is told to retry.
			if (html5_transfers_session.containsKey(path_key)) {
				refused = RETRY + "Another upload of " + branevik.handlers.Common.last(upload_path) + " is still in progress.";
			} else if (!WebTransfer.startUploadWriter(sid, ServerStatus.IG("html5_max_uploads_per_session"))) {
				refused = "ERROR:Too many uploads are open for this session. Please wait for one to finish.";
			} else {
				html5_transfers_session.put(path_key, "" + System.currentTimeMillis());
				admitted = true;
				// the bytes count against the quota until this upload ends
				if (quota_remaining != -12345L) {
					quota_reserved = data.length;
					// Released again in the finally block below.
					reserve(sid, quota_reserved);
				}
			}
		}
		// Returning before the try matters: nothing was claimed, and the finally block would
		// otherwise end a writer that never started.
		if (!admitted)
			return statusOnly(refused);

		STOR_handler stor = null;
		try {

			// A cancel that arrived before the stream opens.
			if (r.cancelled)
				return statusOnly("ERROR:Cancelled");

			Properties metaInfo = new Properties();
			for (Enumeration<?> e = request.keys(); e.hasMoreElements();) {
				String name = "" + e.nextElement();
				if (!name.toUpperCase().startsWith("META_"))
					continue;
				// The 5-char META_ prefix is stripped, and names that then collide are joined:
				// META_a and meta_a both become a with their values comma-separated.
				String value = ServerSessionAJAX.sanitizeMetaValue(request.getProperty(name));
				String meta_name = name.substring(5);
				if (metaInfo.containsKey(meta_name))
					metaInfo.put(meta_name, metaInfo.getProperty(meta_name) + "," + value);
				else
					metaInfo.put(meta_name, value);
			}

			Properties result;
			java.io.OutputStream out;
			Properties active;
			{
				// The permit leaves lane[0] before the call, so store's finally does not release a
				// permit the opened stream now holds.
				final Object permit = lane[0];
				lane[0] = null; // handed over to the upload from here on
				VFS.backend_failed.remove();
				try {
					result = ServerSessionHTTP.getStorOutputStreamInLane(s, upload_path, 0, false, metaInfo, data.length, data.length, permit);
				} catch (Exception e) {
					// Only failures flagged by the back end turn into a retry; others propagate.
					if (VFS.backend_failed.get() == null)
						throw e;
					Log.log("HTTP_SERVER", 1, e);
					return backEndRefused(s, upload_path, "" + e);
				} finally {
					VFS.backend_failed.remove();
				}
			}
			// out and stor are taken out of the result; active stays, as its flag is polled below.
			out = (java.io.OutputStream) result.remove("out");
			stor = (STOR_handler) result.remove("stor");
			active = (Properties) result.get("active");

			// Lets cancelUpload stop this upload.
			r.stor = stor;
			try {
				// A non-numeric value is ignored, and 0 or less keeps the default date.
				long modified = Long.parseLong(request.getProperty("lastModified", "0"));
				if (modified > 0)
					stor.fileModifiedDate = modified;
			} catch (NumberFormatException nfe) {
			}

			// A write error is only logged; the failure shows later through stor.inError.
			if (!stor.inError && !r.cancelled) {
				try {
					out.write(data);
				} catch (IOException ex) {
					Log.log("HTTP_SERVER", 1, ex);
				}
			}
			// A cancel during the write stops the stored file.
			if (r.cancelled)
				stor.stopFromOutside("Cancelled");
			// Closed whatever happened so the writer finishes.
			try {
				out.close();
			} catch (IOException ioe) {
			}

			// wait for the writer to finish with the file
			int loops = 0;
			// Sleeps 0, 1, 2 .. 49 ms and then 50 ms per poll, with no time limit.
			while (active.getProperty("active", "").equals("true")) {
				Thread.sleep(loops < 50 ? loops++ : 50);
			}

			String status = "";
			String md5 = "";
			// A back end that failed during the write gets a retry instead of an error.
			if (stor.inError && !r.cancelled && stor.backend_failed)
				return backEndRefused(s, upload_path, stor.stop_message);
			if (!stor.inError && !r.cancelled) {
				// md5 is lower-cased, and placeholder error or waiting texts become "".
				md5 = stor.getLastMd5Path(upload_path).toLowerCase();
				if (md5.startsWith("error:") || md5.startsWith("waiting for md5"))
					md5 = "";
				if (stor.last_stat != null) {
					// Records the meta info against the transfer's id.
					ServerStatus.thisObj.statTools.insertMetaInfo(s.uiSG("SESSION_RID"), metaInfo, stor.last_stat.getProperty("TRANSFER_RID"));
				}
			} else {
				status = "ERROR:" + (stor.stop_message == null || stor.stop_message.equals("") ? "The upload failed." : stor.stop_message);
			}

			Properties answer = new Properties();
			answer.put("status", status);
			answer.put("md5", md5);
			return answer;
		} finally {
			// Runs for every exit after admission, undoing each claim made under the session lock:
			// stor freed, Result unlinked, quota released, writer ended, path unclaimed.
			if (stor != null)
				stor.freeStor();
			r.stor = null;
			release(sid, quota_reserved);
			// ended in every exit once started
			WebTransfer.endUploadWriter(sid);
			synchronized (s) {
				Properties html5_transfers_session = (Properties) s.get("html5_transfers_session");
				if (html5_transfers_session != null)
					html5_transfers_session.remove(path_key);
			}
		}
	}

	// the name, filters and rights of the upload checked before its bytes are stored; a refusal is answered, not thrown
	static String preflight(SessionCrush s, String upload_path, long size) throws Exception {
		String invalid_name = ServerSessionAJAX.invalidNameRefusal(s, upload_path, true);
		if (invalid_name != null)
			return "ERROR:" + branevik.handlers.Common.url_encode(invalid_name);

		Properties dir_item = s.uVFS.get_item(upload_path);
		boolean file_filter = true;
		// An existing item is checked by its name, with "/" added for a DIR not already ending in
		// one; otherwise the last path element is, unless it ends in "/".
		if (dir_item != null && !branevik.handlers.Common.filter_check("F", dir_item.getProperty("name") + (dir_item.getProperty("type").equalsIgnoreCase("DIR") && !dir_item.getProperty("name").endsWith("/") ? "/" : ""), ServerStatus.SG("filename_filters_str") + "\r\n" + s.SG("file_filter"))) {
			file_filter = false;
		} else if (!branevik.handlers.Common.last(upload_path).endsWith("/") && !branevik.handlers.Common.filter_check("F", branevik.handlers.Common.last(upload_path), ServerStatus.SG("filename_filters_str") + "\r\n" + s.SG("file_filter"))) {
			file_filter = false;
		}
		// Refused without STOR rights, on a failed upload filter or filename filter, or when an
		// existing item is neither a file nor marked simple.
		if (!s.check_access_privs(upload_path, "STOR") || !s.filter_check("U", branevik.handlers.Common.last(upload_path)) || !file_filter || (dir_item != null && !dir_item.getProperty("type").equalsIgnoreCase("file") && !dir_item.getProperty("simple", "").equalsIgnoreCase("true"))) {
			// Only filter failures are logged here; the error event is raised for every refusal.
			if (!s.filter_check("U", branevik.handlers.Common.last(upload_path)) || !file_filter)
				s.add_log_formatted("550 STOR error: Upload attempt was rejected because the block matching names! File name :" + branevik.handlers.Common.last(upload_path) + " Filters :" + ServerStatus.SG("filename_filters_str"), "STOR");
			s.doErrorEvent(new Exception("Upload attempt was rejected because the block matching names! File name :" + branevik.handlers.Common.last(upload_path) + " Filters :" + ServerStatus.SG("filename_filters_str") + s.SG("file_filter")), "STOR", upload_path);
			return LOC_ERROR() + ": " + LOC.G("Access denied. (You do not have permission or the file extension is not allowed.)");
		}
		return null;
	}

	static String LOC_ERROR() {
		return branevik.gui.LOC.G("ERROR");
	}

	/**
	 * Cancels the session's upload with this upload_id and answers OPEN, CLOSED or DONE.
	 */
	public static boolean cancelUpload(ServerSessionAJAX ssa, Properties request) throws Exception {
		SessionCrush s = ssa.thisSessionHTTP.thisSession;
		String upload_id = request.getProperty("upload_id", "");
		String key = s.getId() + "_" + upload_id;
		String answer = "CLOSED";
		ServerStatus thisObj = ServerStatus.thisObj;
		Properties html5_transfers = ServerStatus.siPG("html5_transfers");
		Object t = html5_transfers.get(key);
		if (t instanceof WebTransfer && "upload".equals(((WebTransfer) t).getDirection())) {
			WebTransfer w = (WebTransfer) t;
			w.cancelUpload();
			w.putObj("close_response_seen", "true");
			Object stor = w.getObj("stor");
			if (stor instanceof STOR_handler)
				((STOR_handler) stor).cancel_requested = true;
			// wait for the transfer to leave the table
			long until = System.currentTimeMillis() + 10000;
			// Polls every 50 ms for up to 10 s.
			while (html5_transfers.get(key) == w && System.currentTimeMillis() < until)
				Thread.sleep(50);
			answer = html5_transfers.get(key) == w ? "OPEN" : "CLOSED";
		} else {
			Result r = results.get(key);
			if (r != null) {
				// storeInLane reads this flag before opening the stream and before writing.
				if (!r.done) {
					r.cancelled = true;
					STOR_handler stor = r.stor;
					if (stor != null)
						stor.stopFromOutside("Cancelled");
					r.await(10000);
				}
				// done with status "" means the upload was stored
				answer = (!r.done ? "OPEN" : (r.status != null && r.status.equals("") ? "DONE" : "CLOSED"));
			}
		}
		s.add_log_formatted("cancelUpload " + upload_id + ": " + answer, "STOR");

		return ssa.writeResponse(XML_HEAD + "<commandResult><response>" + answer + "</response></commandResult>");
	}

	/**
	 * One file of a muxed upload: header holds its url-encoded fields, data its bytes.
	 * Answers R \t upload_id \t md5 (or -) \t url-encoded status.
	 */
	public static String muxFile(ServerSessionHTTP http, String c2f, String header, byte[] data, String req_id) throws Exception {
		Properties request = new Properties();
		request.put("command", "uploadFile");
		request.put("c2f", c2f == null ? "" : c2f);

		String[] fields = header.split("&");
		for (int x = 0; x < fields.length; x++) {
			if (fields[x].indexOf("=") > 0) {
				String k = branevik.handlers.Common.url_decode(fields[x].substring(0, fields[x].indexOf("=")));
				String v = branevik.handlers.Common.url_decode(fields[x].substring(fields[x].indexOf("=") + 1));
				if (k.equals("upload_id") || k.equals("upload_path") || k.equals("upload_size") || k.equals("lastModified") || k.toUpperCase().startsWith("META_"))
					request.put(k, v);
			}
		}
		String upload_id = request.getProperty("upload_id", "");
		String status, md5 = "";
		long declared = -1;
		try {
			declared = Long.parseLong(request.getProperty("upload_size", "-1"));
		} catch (NumberFormatException ignore) {
		}
		if (upload_id.equals(""))
			status = "ERROR:The file has no upload_id.";
		else if (declared != data.length)
			status = "ERROR:Size mismatch: the header names " + declared + " bytes, the message holds " + data.length + ".";
		else {
			request.put("file_bytes", data);
			Properties answer = muxDispatch(http, request, req_id);
			if (answer == null)
				status = "FAILURE:Access Denied.";
			else {
				status = answer.getProperty("status", "");
				md5 = answer.getProperty("md5", "");
			}
		}
		// md5 is written as - when empty.
		return "R\t" + upload_id + "\t" + (md5.equals("") ? "-" : md5) + "\t" + branevik.handlers.Common.url_encode(status);
	}

	/**
	 * A streaming multipart/form-data reader.
	 */
	static final class Multipart {
		final InputStream in;
		final String boundary;
		final byte[] delim; // CRLF + "--" + boundary: CRLF binds the delimiter to the part
		boolean ended = false;
		/**
		 * Incremented by every nextPart call, so it includes the c2f part.
		 */
		int parts = 0;
		long text_total = 0;

		Multipart(InputStream in, String boundary) throws IOException {
			this.in = in;
			this.boundary = boundary;
			this.delim = ("\r\n--" + boundary).getBytes("UTF8");
		}

		/**
		 * End of stream throws with an ERROR: prefix, which handleRequest passes to the client
		 * unchanged.
		 */
		int read() throws IOException {
			int b = in.read();
			if (b < 0)
				throw new IOException("ERROR:The upload ended before its form did.");
			return b;
		}

		// one header line, CRLF already stripped
		String readLine(int max) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (true) {
				int b = read();
				if (b == '\r') {
					int b2 = read();
					if (b2 == '\n')
						return new String(line.toByteArray(), "UTF8");
					line.write(b);
					line.write(b2);
				} else {
					line.write(b);
				}
				if (line.size() > max)
					throw new IOException("ERROR:A line of the form is too long.");
			}
		}

		// may skip a short preamble before the first boundary
		void start() throws IOException {
			// Allows up to 20 preamble lines; a closing "--boundary--" right away ends the form,
			// and nextPart then returns null.
			for (int x = 0; x < 20; x++) {
				String line = readLine(4096);
				if (line.trim().equals("--" + boundary))
					return;
				if (line.equals("--" + boundary + "--")) {
					ended = true;
					return;
				}
			}
			throw new IOException("ERROR:The form does not start with its boundary.");
		}

		// right after a delimiter has been read: "--" ends the body, CRLF or linear white space
		// (RFC 2046 allows transport padding there) starts the next part's headers
		void afterDelimiter() throws IOException {
			// a is the byte right after the boundary text.
			int a = read();
			if (a == '-') {
				if (read() != '-')
					throw new IOException("ERROR:Bad multipart delimiter.");
				ended = true;
			} else {
				while (a == ' ' || a == '\t')
					a = read();
				if (a != '\r' || read() != '\n')
					throw new IOException("ERROR:Bad multipart delimiter.");
			}
		}

		// reads a part's headers: null once the body has ended, "" for a part without a name
		String nextPart() throws IOException {
			// Once ended, every call returns null.
			if (ended)
				return null;
			parts++;
			String name = null;
			int lines = 0;
			while (true) {
				String line = readLine(8192);
				// A blank line ends the headers.
				if (line.length() == 0)
					return name == null ? "" : name;
				// More than 21 header lines are refused.
				if (lines++ > 20)
					throw new IOException("ERROR:Too many headers in a part of the form.");
				// A later Content-Disposition line overrides an earlier one's name.
				if (line.toLowerCase().startsWith("content-disposition:"))
					name = param(line, "name");
			}
		}

		/**
		 * Tries a quoted value first, then an unquoted one. The [;\s] before the name keeps "name"
		 * from matching inside "; filename=", where "e" precedes it.
		 */
		static String param(String header, String param) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(header);
			if (m.find())
				return m.group(1);
			m = java.util.regex.Pattern.compile("(?i)[;\\s]" + param + "=([^;\\s]*)").matcher(header);
			if (m.find())
				return m.group(1);
			return null;
		}

		/**
		 * Matches the delimiter byte by byte; on a mismatch the matched prefix is written as text
		 * and matching restarts, at 1 if the byte begins the delimiter. Example with delimiter
		 * "\r\n--b": input "\r\r\n--b" writes one "\r", then matches the rest.
		 */
		String readText(int max) throws IOException {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int matched = 0;
			while (true) {
				int b = read();
				if (b == delim[matched]) {
					matched++;
					if (matched == delim.length) {
						// The total is checked only when a part completes; the per-part limit is
						// checked as bytes arrive.
						text_total += text.size();
						if (text_total > MAX_TEXT_TOTAL)
							throw new IOException("ERROR:The text of the form is over " + MAX_TEXT_TOTAL + " bytes.");
						afterDelimiter();
						return new String(text.toByteArray(), "UTF8");
					}
					continue;
				}
				if (matched > 0) {
					text.write(delim, 0, matched);
					matched = 0;
					if (b == delim[0]) {
						matched = 1;
						continue;
					}
				}
				text.write(b);
				if (text.size() > max)
					throw new IOException("ERROR:A text part of the form is over " + max + " bytes.");
			}
		}

		/**
		 * Reads exactly buf.length bytes, then requires the delimiter immediately; a part whose
		 * bytes do not end there fails the delimiter check below.
		 */
		void readExact(byte[] buf) throws IOException {
			for (int off = 0; off < buf.length;) {
				int n = in.read(buf, off, buf.length - off);
				if (n < 0)
					throw new IOException("ERROR:The upload ended before the file's last byte.");
				off += n;
			}
			// the delimiter must follow the file's last byte at once
			for (int x = 0; x < delim.length; x++) {
				// read returns 0..255, so the signed delimiter byte is masked to compare.
				if (read() != (delim[x] & 0xff))
					throw new IOException("ERROR:Size mismatch: the file part is longer than the size it names.");
			}
			afterDelimiter();
		}

		/**
		 * Reads any remaining parts as text under the usual limits, then drains.
		 */
		void finish() throws IOException {
			while (nextPart() != null)
				readText(MAX_TEXT_PART);
			drain();
		}

		// reads away up to 64 KB of whatever is left of the body
		void drain() {
			try {
				byte[] b = new byte[4096];
				int total = 0, n;
				while (total < 64 * 1024 && (n = in.read(b)) >= 0)
					total += n;
			} catch (IOException ignore) {
			}
		}
	}
}
