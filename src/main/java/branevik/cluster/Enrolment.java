/*
 * Lets a node join a cluster by proving, through a TLS link, that it holds either a one-time
 * enrolment code or the shared replication secret. On the issuing side, open() makes codes kept in
 * the node's folder, and serve() answers a "hello" then a "prove" call. It consumes a matching
 * code through take() and counts failures in wrongProof() or wrongTakeover(). On the claiming
 * side, claim() dials the issuer, checks its key pin against the code, and runs the same two
 * calls. It then checks the issuer's counter-proof. Both sides build their proofs with mac(), and
 * a static table caps how many enrolment connections serve() handles at once.
 */
package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.client.EnrolCode;
import com.branevik.job.link.CallClient;
import com.branevik.job.link.CallException;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsSecrets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Enrolment {
	/**
	 * Appended to the node folder for storage; store() deletes the file instead of writing it when
	 * no code is open.
	 */
	public static final String FILE = "enrol.XML";

	/**
	 * The only kinds hello accepts: SERVER and DMZ are checked against stored codes, TAKEOVER
	 * against the issuer's replication key.
	 */
	public static final String SERVER = "server", DMZ = "dmz", TAKEOVER = "takeover";

	// "ENR1"
	public static final byte[] MAGIC = { 69, 78, 82, 49 };

	/**
	 * open() refuses a new code while this many unexpired codes exist.
	 */
	public static final int MAX_OPEN = 5;

	/**
	 * Together with WRONG_WINDOW_MS (600,000 ms): the fifth wrong proof inside ten minutes trips
	 * wrongProof or wrongTakeover.
	 */
	public static final int MAX_WRONG = 5;

	public static final long WRONG_WINDOW_MS = 10 * 60 * 1000;

	/**
	 * 65 minutes, 3,900,000 ms: how long serve keeps waiting for the link to close once a proof
	 * was accepted.
	 */
	static final long SERVE_LIMIT_MS = 65L * 60 * 1000;

	/**
	 * enter() refuses any connection past this total, and past MAX_SERVING_PER_ADDRESS from one
	 * address.
	 */
	public static final int MAX_SERVING = 32;

	public static final int MAX_SERVING_PER_ADDRESS = 4;

	/**
	 * How long serve waits for the link to close before it checks whether a proof was accepted;
	 * not final, so it can be changed at run time.
	 */
	static volatile long unproven_ms = 60000;

	/**
	 * 30 minutes of refusing every take-over after wrongTakeover trips.
	 */
	public static final long TAKEOVER_LOCK_MS = 30 * 60 * 1000;

	/**
	 * Length in bytes of both nonces; hello and claim each reject any other length.
	 */
	static final int NONCE = 32;
	/**
	 * First field of every mac, which ties each proof to this exchange.
	 */
	static final String LABEL = "BraneVik enrolment 1";

	/**
	 * Sleep before each refusal in prove, which slows repeated guessing.
	 */
	static volatile long wrong_delay_ms = 2000;

	/**
	 * When true, claim skips its check that the code was made by the key it dialled.
	 */
	static volatile boolean test_skip_pin_check = false;

	static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Told when wrong proofs void all codes or close take-over; anything it throws is caught and
	 * dropped.
	 */
	public static interface FailureListener {
		public void voided(String from, int codes);

		default public void takeoverClosed(String from, long minutes) {
		}
	}
	/**
	 * Read once into a local before each use, so a concurrent change cannot null it between the
	 * check and the call.
	 */
	public static volatile FailureListener failure_listener = null;

	/**
	 * Returned by claim: the issuer's certificate and pin, plus the grant, node and cluster maps
	 * it sent back.
	 */
	public static class Result {
		public X509Certificate cert;
		public String pin = "";
		public Map node = new LinkedHashMap();
		public Map cluster = new LinkedHashMap();
		public Map grant = new LinkedHashMap();
	}

	/**
	 * Supplied to serve by the issuing node; it decides on take-overs and builds the grant.
	 */
	public static interface Issuer {

		Map node();

		Map cluster();

		byte[] takeoverKey();

		/**
		 * The default admits a take-over from any address.
		 */
		default boolean takeoverFrom(String from) {
			return true;
		}

		/**
		 * Called only after the proof matched. For a take-over the code argument is null; a null
		 * return is sent as an empty grant.
		 */
		Map accepted(String kind, Properties code, Map node, Map offer, X509Certificate cert) throws Exception;
	}

	/**
	 * Carries a short code such as "not_a_node" or "wrong_issuer" beside the text; a
	 * CallException's own code is passed through unchanged.
	 */
	public static class Failed extends Exception {
		private static final long serialVersionUID = 1L;
		public final String code;

		public Failed(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	static final LinkLog LOG = new LinkLog() {
		public void log(int number, String text) {
			Common.log("SERVER", number, "Cluster: " + text);
		}

		public void log(int number, Throwable thrown) {
			Common.log("SERVER", number, "Cluster: " + thrown);
		}
	};

	/**
	 * Cached instance; own() replaces it whenever NodeIdentity.get() returns a different object.
	 */
	static Enrolment own = null;
	final String folder;
	final NodeIdentity me;

	/**
	 * Each element is a Properties with id, kind, secret, label, made, made_by and ends; it is
	 * only touched inside synchronized methods.
	 */
	final Vector codes = new Vector();

	/**
	 * Times of recent wrong code proofs; wrong_takeover below keeps the same for take-overs.
	 */
	final Vector wrong = new Vector();

	final Vector wrong_takeover = new Vector();

	/**
	 * Volatile because takeoverClosedMinutes reads it without the lock.
	 */
	volatile long takeover_closed_until = 0;

	/**
	 * Maps an address to an int[1] count, shared by all instances; it and serving_total change
	 * only while holding this map's lock.
	 */
	final static HashMap serving = new HashMap();
	static int serving_total = 0;

	public Enrolment(String folder, NodeIdentity me) {
		this.folder = folder;
		this.me = me;
		load();
	}

	/**
	 * Clearing the codes before store() makes store() delete the file.
	 */
	public static synchronized void reset() {
		if (own != null) {
			own.codes.clear();
			own.store();
		}
		own = null;
	}

	public static synchronized Enrolment own() {
		NodeIdentity me = NodeIdentity.get();
		if (me == null)
			return null;
		if (own == null || own.me != me)
			own = new Enrolment(NodeIdentity.folder(), me);
		return own;
	}

	/**
	 * Expires old codes first, so they do not count toward MAX_OPEN. The code text is returned
	 * only here; the stored copy keeps just its secret.
	 */
	public synchronized Properties open(String kind, String label, String by, int minutes_of_life) throws Exception {
		expire();
		if (codes.size() >= MAX_OPEN)
			throw new Exception("There are " + MAX_OPEN + " open codes already. Cancel one first.");
		// The code is made from this node's pin, which later lets claim check it dialled the right
		// machine.
		EnrolCode code = EnrolCode.make(NodeIdentity.pinBytes(me.pin));
		long now = System.currentTimeMillis();
		Properties stored = new Properties();
		// Eight random bytes give a 16-character lowercase hex id.
		stored.put("id", NodeIdentity.hex(random(8)).toLowerCase());
		stored.put("kind", kind);
		stored.put("secret", Base64.getEncoder().encodeToString(code.secret()));
		stored.put("label", Member.oneLine(label));
		stored.put("made", String.valueOf(now));
		stored.put("made_by", Member.oneLine(by));
		// Multiplying by 60000L keeps the arithmetic in long: 30 minutes gives ends = made +
		// 1,800,000.
		stored.put("ends", String.valueOf(now + minutes_of_life * 60000L));
		codes.addElement(stored);
		store();
		Properties shown = shown(stored);
		shown.put("code", code.text());
		shown.put("fingerprint", me.fingerprint());
		return shown;
	}

	/**
	 * Goes through shown(), so the secret never leaves in a listing.
	 */
	public synchronized Vector list() {
		expire();
		Vector out = new Vector();
		for (int x = 0; x < codes.size(); x++)
			out.addElement(shown((Properties) codes.elementAt(x)));
		return out;
	}

	/**
	 * Removes the first code whose id matches and saves at once.
	 */
	public synchronized boolean cancel(String id) {
		for (int x = codes.size() - 1; x >= 0; x--) {
			if (((Properties) codes.elementAt(x)).getProperty("id", "").equals(id)) {
				codes.removeElementAt(x);
				store();
				return true;
			}
		}
		return false;
	}

	public synchronized void cancelKind(String kind) {
		boolean changed = false;
		// Walks backwards so removeElementAt does not skip the next element.
		for (int x = codes.size() - 1; x >= 0; x--) {
			if (((Properties) codes.elementAt(x)).getProperty("kind", "").equals(kind)) {
				codes.removeElementAt(x);
				changed = true;
			}
		}
		if (changed)
			store();
	}

	/**
	 * Copies only these six fields, so the secret is dropped; a missing field becomes "".
	 */
	static Properties shown(Properties stored) {
		Properties out = new Properties();
		String keep[] = { "id", "kind", "label", "made", "made_by", "ends" };
		for (int x = 0; x < keep.length; x++)
			out.put(keep[x], stored.getProperty(keep[x], ""));
		return out;
	}

	/**
	 * Callers must hold the instance lock, and open, list and take all do. A code without ends is
	 * read as "0" and so removed.
	 */
	void expire() {
		long now = System.currentTimeMillis();
		boolean changed = false;
		for (int x = codes.size() - 1; x >= 0; x--) {
			if (Member.number(((Properties) codes.elementAt(x)).getProperty("ends", "0"), 0L) < now) {
				codes.removeElementAt(x);
				changed = true;
			}
		}
		if (changed)
			store();
	}

	/**
	 * Keeps only Properties entries; a file that cannot be read leaves the node with no open
	 * codes.
	 */
	void load() {
		codes.clear();
		File file = new File(folder + FILE);
		if (!file.exists())
			return;
		try {
			Object stored = ClusterStore.read(file).get("codes");
			if (stored instanceof Vector) {
				Vector saved = (Vector) stored;
				for (int x = 0; x < saved.size(); x++)
					if (saved.elementAt(x) instanceof Properties)
						codes.addElement(saved.elementAt(x));
			}
		} catch (Exception e) {
			Common.log("SERVER", 0, "Cluster: " + file.getPath() + " cannot be read (" + e + "); this node has no open enrolment codes.");
		}
	}

	/**
	 * Writes a clone of the list, so the writer works on a snapshot of the current codes.
	 */
	void store() {
		File file = new File(folder + FILE);
		try {
			if (codes.size() == 0) {
				file.delete();
				return;
			}
			Properties all = new Properties();
			all.put("codes", codes.clone());
			ClusterStore.write(file, all, "cluster_enrol");
		} catch (Exception e) {
			Common.log("SERVER", 0, "Cluster: the open enrolment codes could not be saved to " + file.getPath() + " (" + e + "); they are lost when this process ends.");
		}
	}

	/**
	 * Recomputes the claimer's mac with each stored secret of that kind. The first match is
	 * removed and saved before returning, so a code works only once. A wrong or ended code returns
	 * null.
	 */
	synchronized Properties take(String kind, byte[] mac_c, byte[] claimer_pin, byte[] nonce_c, byte[] nonce_i) {
		expire();
		byte[] my_pin = NodeIdentity.pinBytes(me.pin);
		for (int x = 0; x < codes.size(); x++) {
			Properties stored = (Properties) codes.elementAt(x);
			if (!stored.getProperty("kind", "").equals(kind))
				continue;
			byte[] secret = Base64.getDecoder().decode(stored.getProperty("secret", ""));
			if (same(mac(secret, "C", claimer_pin, my_pin, nonce_c, nonce_i), mac_c)) {
				codes.removeElementAt(x);
				store();
				return stored;
			}
		}
		return null;
	}

	/**
	 * Drops timestamps older than the window, then adds this one: four failures in ten minutes
	 * plus this one make five, which voids every open code. Returns true only then.
	 */
	synchronized boolean wrongProof(String from) {
		long now = System.currentTimeMillis();
		for (int x = wrong.size() - 1; x >= 0; x--)
			if (now - ((Long) wrong.elementAt(x)).longValue() > WRONG_WINDOW_MS)
				wrong.removeElementAt(x);
		wrong.addElement(Long.valueOf(now));
		if (wrong.size() < MAX_WRONG)
			return false;
		int had = codes.size();
		codes.clear();
		store();
		wrong.clear();
		Common.log("SERVER", 0, "Cluster: " + MAX_WRONG + " wrong enrolment proofs within ten minutes, the last from " + from + ". " + had + " open code(s) of this node are void; make a new one.");
		FailureListener listener = failure_listener;
		if (listener != null) {
			try {
				listener.voided(from, had);
			} catch (Throwable t) {
			}
		}
		return true;
	}

	/**
	 * Same counting as wrongProof, but on five failures it refuses take-overs for TAKEOVER_LOCK_MS
	 * and keeps the codes.
	 */
	synchronized boolean wrongTakeover(String from) {
		long now = System.currentTimeMillis();
		for (int x = wrong_takeover.size() - 1; x >= 0; x--)
			if (now - ((Long) wrong_takeover.elementAt(x)).longValue() > WRONG_WINDOW_MS)
				wrong_takeover.removeElementAt(x);
		wrong_takeover.addElement(Long.valueOf(now));
		if (wrong_takeover.size() < MAX_WRONG)
			return false;
		wrong_takeover.clear();
		takeover_closed_until = now + TAKEOVER_LOCK_MS;
		long minutes = TAKEOVER_LOCK_MS / 60000;
		Common.log("SERVER", 0, "Cluster: " + MAX_WRONG + " wrong take-over proofs within ten minutes, the last from " + from + ". This server takes no take-over for " + minutes + " minutes. Do the two servers hold the same replication secret? A code joins them without it.");
		FailureListener listener = failure_listener;
		if (listener != null) {
			try {
				listener.takeoverClosed(from, minutes);
			} catch (Throwable t) {
			}
		}
		return true;
	}

	/**
	 * Rounds up to whole minutes: 61 s left gives (61000 + 59999) / 60000 = 2.
	 */
	long takeoverClosedMinutes() {
		long left = takeover_closed_until - System.currentTimeMillis();
		if (left <= 0)
			return 0;
		return (left + 59999) / 60000;
	}

	/**
	 * Each true return must be matched by one leave(from), which the public serve does in its
	 * finally block.
	 */
	static boolean enter(String from) {
		synchronized (serving) {
			int[] count = (int[]) serving.get(from);
			if (serving_total >= MAX_SERVING || (count != null && count[0] >= MAX_SERVING_PER_ADDRESS))
				return false;
			if (count == null) {
				count = new int[1];
				serving.put(from, count);
			}
			count[0]++;
			serving_total++;
			return true;
		}
	}

	/**
	 * An address with no entry is ignored, so an extra call does not push the counts negative.
	 */
	static void leave(String from) {
		synchronized (serving) {
			int[] count = (int[]) serving.get(from);
			if (count == null)
				return;
			serving_total--;
			if (--count[0] <= 0)
				serving.remove(from);
		}
	}

	/**
	 * Maps a message key to when it was last logged; it is cleared outright past 1000 keys to
	 * bound its size.
	 */
	static final HashMap last_said = new HashMap();

	/**
	 * Logs a given key at most once per 60 s; the log call runs outside the lock.
	 */
	static void sayOnce(String what, String text) {
		long now = System.currentTimeMillis();
		synchronized (last_said) {
			Long last = (Long) last_said.get(what);
			if (last != null && now - last.longValue() < 60000)
				return;
			if (last_said.size() > 1000)
				last_said.clear();
			last_said.put(what, Long.valueOf(now));
		}
		Common.log("SERVER", 0, text);
	}

	// HMAC over length-prefixed fields: label, side, both pins, both nonces
	static byte[] mac(byte[] secret, String from_who, byte[] pin_of_claimer, byte[] pin_of_issuer, byte[] nonce_c, byte[] nonce_i) {
		// Every field is written with a four-byte length, so moving bytes between fields changes
		// the input. The claimer signs "C" with its own pin and nonce first. The issuer signs "I"
		// in the mirrored order, so one side's proof can never pass as the other's.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
			DataOutputStream out = new DataOutputStream(bytes);
			byte[][] tied = { LABEL.getBytes("UTF8"), from_who.getBytes("UTF8"), pin_of_claimer, pin_of_issuer, nonce_c, nonce_i };
			for (int x = 0; x < tied.length; x++) {
				out.writeInt(tied[x].length);
				out.write(tied[x]);
			}
			out.flush();
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(FipsSecrets.hmacKey(secret), "HmacSHA256"));
			return hmac.doFinal(bytes.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException("HmacSHA256: " + e);
		}
	}

	/**
	 * Null on either side is never equal; MessageDigest.isEqual compares without stopping at the
	 * first difference.
	 */
	static boolean same(byte[] a, byte[] b) {
		return a != null && b != null && MessageDigest.isEqual(a, b);
	}

	static byte[] random(int size) {
		byte[] bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Per-connection progress shared by call threads and the waiting thread; guarded by
	 * synchronizing on the object itself.
	 */
	static class Served {
		byte[] nonce_c = null;
		String kind = "";
		boolean proved = false;
		boolean accepted = false;
	}

	/**
	 * Refused connections are closed at once; accepted ones always release their slot in finally.
	 */
	public void serve(SSLSocket sock, Issuer issuer) throws IOException {
		String from = sock.getInetAddress() == null ? "" : sock.getInetAddress().getHostAddress();
		if (!enter(from)) {
			ClusterTrust.close(sock);
			throw new IOException("Cluster: enrolment from " + from + " not served: " + MAX_SERVING + " enrolment connections are open already, or " + MAX_SERVING_PER_ADDRESS + " from that address");
		}
		try {
			serve(sock, issuer, from);
		} finally {
			leave(from);
		}
	}

	private void serve(SSLSocket sock, final Issuer issuer, final String from) throws IOException {
		X509Certificate their_cert = ClusterTls.peerCertificate(sock);
		X509Certificate local = ClusterTls.localCertificate(sock);
		byte[] my_pin = NodeIdentity.pinBytes(me.pin);
		byte[] their_pin;
		try {
			// The caller must have asked for this node's own certificate, and must show a node
			// certificate other than the built-in one and other than this node's key.
			if (local == null || !NodeIdentity.pinOf(local).equals(me.pin))
				throw new IOException("the caller did not ask for this node's own certificate");
			if (their_cert == null || ClusterTls.isBuiltin(their_cert) || NodeIdentity.nodeIdOf(their_cert).equals(""))
				throw new IOException("the caller showed no node certificate");
			if (!ClusterTls.nodeProtocol(sock.getSession().getProtocol()))
				throw new IOException("the connection is not TLS 1.3" + (Fips.on() ? " or 1.2" : ""));
			their_pin = NodeIdentity.pinBytes(NodeIdentity.pinOf(their_cert));
			if (same(their_pin, my_pin))
				throw new IOException("the caller showed this node's own key");
		} catch (IOException e) {
			ClusterTrust.close(sock);
			throw new IOException("Cluster: enrolment from " + from + " not served: " + e.getMessage());
		} catch (Exception e) {
			ClusterTrust.close(sock);
			throw new IOException("Cluster: enrolment from " + from + " not served: " + e);
		}

		// Made before any call, and handed out by hello.
		final byte[] nonce_i = random(NONCE);
		final Served state = new Served();
		final CountDownLatch done = new CountDownLatch(1);
		final Connection c = Connection.trusted(Transport.socket(sock), "enrolment from " + from, LOG);
		c.silence_ms = 60000;
		// Frames are capped at 1,048,576 bytes, 1024 × 1024.
		c.limitFrames(1048576);
		final CallServer calls = new CallServer(new CallServer.Service() {
			public Object call(Map one_call) throws Exception {
				String method = Values.s(one_call, "m");
				Map args = Values.map(one_call, "a");
				// Every call must name the service "enrol".
				if (!Values.s(one_call, "s").equals("enrol"))
					throw new CallException("unknown_method", "this connection only serves an enrolment");

				if (method.equals("hello")) {
					byte[] nc = Values.bytes(args, "nonce_c");
					String kind = Values.s(args, "kind");
					if (nc == null || nc.length != NONCE || (!kind.equals(SERVER) && !kind.equals(DMZ) && !kind.equals(TAKEOVER)))
						throw new CallException("bad_request", "not a proper enrolment hello");
					// Only the first hello sets the nonce and kind; a second is refused.
					synchronized (state) {
						if (state.nonce_c != null)
							throw new CallException("bad_request", "hello was said already");
						state.nonce_c = nc;
						state.kind = kind;
					}
					return Values.of("nonce_i", nonce_i);
				}

				if (method.equals("prove")) {
					byte[] nonce_c;
					String kind;
					synchronized (state) {
						// proved is set before the proof is checked, so a failed proof cannot be
						// retried on the same connection.
						if (state.nonce_c == null || state.proved)
							throw new CallException("bad_request", "prove comes once, after hello");
						state.proved = true;
						nonce_c = state.nonce_c;
						kind = state.kind;
					}
					byte[] mac_c = Values.bytes(args, "mac_c");
					byte[] key = null;
					Properties stored = null;
					if (kind.equals(TAKEOVER)) {
						// A take-over is checked in order: the address must be allowed, the lock
						// must be open, and the mac must match the replication key.
						if (!issuer.takeoverFrom(from)) {
							Thread.sleep(wrong_delay_ms);
							sayOnce("takeover_address|" + from, "Cluster: a take-over from " + from + " was refused: that address is not one of this server's replication peers (fingerprint " + NodeIdentity.fingerprint(NodeIdentity.hex(their_pin)) + ")");
							throw new CallException("refused", "This server takes a take-over only from a server it replicates with, and the address this one called from (" + from + ") is not one of them (its replication peers, or its list of allowed replication addresses when that is set). Join it with a code instead.");
						}
						long closed = takeoverClosedMinutes();
						if (closed > 0) {
							Thread.sleep(wrong_delay_ms);
							throw new CallException("refused", "Wrong take-over proofs reached this server, and it takes no take-over for " + closed + " more minute(s). Join it with a code instead.");
						}
						byte[] replication_key = issuer.takeoverKey();
						// An empty or null replication key leaves key null, which makes the proof
						// fail.
						if (replication_key != null && replication_key.length > 0 && same(mac(replication_key, "C", their_pin, my_pin, nonce_c, nonce_i), mac_c))
							key = replication_key;
					} else {
						stored = take(kind, mac_c, their_pin, nonce_c, nonce_i);
						if (stored != null)
							key = Base64.getDecoder().decode(stored.getProperty("secret", ""));
					}
					// Any failed proof sleeps, counts toward the matching limit, logs at most once
					// a minute per kind and address, then refuses.
					if (key == null) {
						Thread.sleep(wrong_delay_ms);
						if (kind.equals(TAKEOVER))
							wrongTakeover(from);
						else
							wrongProof(from);
						sayOnce("wrong|" + kind + "|" + from, "Cluster: a wrong enrolment proof (" + kind + ") from " + from + ", fingerprint " + NodeIdentity.fingerprint(NodeIdentity.hex(their_pin)));
						throw new CallException("refused", kind.equals(TAKEOVER) ? "The two servers do not share the same replication secret, or this server does not offer a take-over." : "The code is wrong, was used already, or has ended. Make a new one.");
					}
					// Set once the proof holds, before the node description is checked; from then
					// on the waiting thread allows SERVE_LIMIT_MS.
					synchronized (state) {
						state.accepted = true;
					}
					Map described = Values.map(args, "node");
					// The described node id must be the one in the connection's certificate.
					if (!Values.s(described, "id").equals(NodeIdentity.nodeIdOf(their_cert)))
						throw new CallException("bad_request", "the node described is not the node of this connection's certificate");
					Map offer = new LinkedHashMap(Values.map(args, "offer"));
					// Overwrites any seen_from the claimer put in its offer with the address
					// actually seen.
					offer.put("seen_from", from);
					Map grant = issuer.accepted(kind, stored == null ? null : shown(stored), described, offer, their_cert);
					// Mirrors the check in claim: "I", issuer pin first, nonce_i first.
					return Values.of("mac_i", mac(key, "I", my_pin, their_pin, nonce_i, nonce_c), "grant", grant == null ? new LinkedHashMap() : grant, "node", issuer.node(), "cluster", issuer.cluster());
				}

				throw new CallException("unknown_method", "enrol." + method + " is not known");
			}
		}, 2, LOG);
		calls.attach(c);
		c.start(new Connection.Handler() {
			// Frame type 512 goes to the call server as a call and 515 as a cancel; other types
			// are ignored.
			public void frame(Connection conn, int type, Map body) {
				if (type == 512)
					calls.call(body);
				else if (type == 515)
					calls.cancel(body);
			}

			public void closed(Connection conn, String reason) {
				done.countDown();
			}
		});
		String why = "the enrolment ended";
		try {
			// First waits unproven_ms (60 s by default). If the link is still open, an accepted
			// proof earns up to 65 more minutes; otherwise it logs why and closes.
			if (!done.await(Enrolment.unproven_ms, TimeUnit.MILLISECONDS)) {
				boolean accepted;
				synchronized (state) {
					accepted = state.accepted;
				}
				if (accepted)
					done.await(SERVE_LIMIT_MS, TimeUnit.MILLISECONDS);
				else {
					why = "no proof within " + (Enrolment.unproven_ms / 1000) + " s";
					Common.log("SERVER", 1, "Cluster: enrolment from " + from + " closed: " + why);
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the caller can still see it.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every path, so calls stop and the link closes with the reason found.
			calls.stop();
			c.close(why);
		}
	}
	/**
	 * A code's secret is preferred; the replication key is used only when code is null.
	 */
	public static Result claim(SSLContext ctx, String host, int port, byte[] first, String kind, EnrolCode code, byte[] takeover_key, Map node, Map offer) throws Failed {
		byte[] key = code != null ? code.secret() : takeover_key;
		if (key == null || key.length == 0)
			throw new Failed("no_key", "An enrolment needs a code, or for a take-over the replication secret.");

		SSLSocket sock;
		try {
			sock = ClusterTls.dial(ctx, host, port, 10000);
		} catch (ClusterTls.NotANode e) {
			throw new Failed("not_a_node", "The server at " + host + ":" + port + " has not been updated to a version with clusters, or that port is not its cluster port. (" + e.getMessage() + ")");
		} catch (IOException e) {
			throw new Failed("unreachable", "Could not connect to " + host + ":" + port + " (" + e + "). Is that port open between the two machines?");
		}
		Connection c = null;
		Thread beats = null;
		try {
			Result r = new Result();
			r.cert = ClusterTls.peerCertificate(sock);
			final X509Certificate mine = ClusterTls.localCertificate(sock);
			if (r.cert == null || mine == null)
				throw new Failed("not_a_node", "The connection to " + host + ":" + port + " carries no node certificates.");
			r.pin = NodeIdentity.pinOf(r.cert);
			byte[] their_pin = NodeIdentity.pinBytes(r.pin);
			byte[] my_pin = NodeIdentity.pinBytes(NodeIdentity.pinOf(mine));

			// Done before anything is sent, so a code is never proven to a machine that did not
			// make it.
			if (code != null && !test_skip_pin_check && !code.issuedBy(their_pin))
				throw new Failed("wrong_issuer", "The machine at " + host + ":" + port + " is not the one that made this code (it shows the fingerprint " + NodeIdentity.fingerprint(r.pin) + ", the code is of " + code.issuerFingerprint() + "). Nothing was sent to it.");

			// These bytes go out raw, before the framed connection starts.
			sock.getOutputStream().write(first);
			sock.getOutputStream().flush();
			c = Connection.trusted(Transport.socket(sock), "enrolment at " + host + ":" + port, LOG);
			c.silence_ms = 60000;
			c.limitFrames(1048576);
			final CallClient calls = new CallClient(LOG);
			calls.attach(c);
			final Connection conn = c;
			c.start(new Connection.Handler() {
				public void frame(Connection x, int type, Map body) {
					// Type 514 carries replies and 513 keeps pending calls alive.
					if (type == 514)
						calls.reply(body);
					else if (type == 513)
						calls.alive(body);
				}

				public void closed(Connection x, String why) {
					calls.detach(x);
				}
			});

			// keeps the link alive while the other side waits on its issuer
			beats = new Thread(new Runnable() {
				// Every 5 s it sends frame type 18 with an empty body until the link closes or the
				// finally block interrupts it.
				public void run() {
					try {
						while (conn.isOpen()) {
							Thread.sleep(5000);
							conn.sendQuiet(18, new LinkedHashMap());
						}
					} catch (InterruptedException e) {
					}
				}
			}, "cluster-enrolment-beat");
			beats.setDaemon(true);
			beats.start();

			byte[] nonce_c = random(NONCE);
			Object answer = calls.call("", "enrol", "hello", Values.of("v", 1, "kind", kind, "nonce_c", nonce_c), false, null, 20000);
			if (!(answer instanceof Map))
				throw new Failed("failed", "The other side answered the enrolment with nothing.");
			Map their = (Map) answer;
			byte[] nonce_i = Values.bytes(their, "nonce_i");
			// A missing or wrong-length nonce_i stops the exchange before any proof is sent.
			if (nonce_i == null || nonce_i.length != NONCE)
				throw new Failed("failed", "The other side's answer has no proper random value.");

			// The claimer's pin comes first, matching the order take() uses on the issuing side.
			answer = calls.call("", "enrol", "prove", Values.of("mac_c", mac(key, "C", my_pin, their_pin, nonce_c, nonce_i), "node", node, "offer", offer == null ? new LinkedHashMap() : offer), false, null, 30000);
			if (!(answer instanceof Map))
				throw new Failed("failed", "The other side answered the proof with nothing.");
			Map proved = (Map) answer;
			// The issuer must prove the same key back; otherwise nothing from its answer is used.
			if (!same(Values.bytes(proved, "mac_i"), mac(key, "I", their_pin, my_pin, nonce_i, nonce_c)))
				throw new Failed("issuer_unproven", "The other side could not prove that it holds the " + (code != null ? "code" : "replication secret") + ". Nothing was stored here.");

			r.grant = Values.map(proved, "grant");
			// Prefers node and cluster from the prove answer, falling back to the hello answer.
			r.node = Values.map(proved.containsKey("node") ? proved : their, "node");
			r.cluster = Values.map(proved.containsKey("cluster") ? proved : their, "cluster");
			c.bye("the enrolment is done");
			return r;
		} catch (CallException e) {
			throw new Failed(e.code, e.getMessage());
		} catch (Failed e) {
			throw e;
		} catch (Exception e) {
			throw new Failed("failed", "The enrolment with " + host + ":" + port + " failed: " + e);
		} finally {
			// Stops the beat thread. It closes the raw socket if no connection was built, and
			// otherwise says bye if the link is still open.
			if (beats != null)
				beats.interrupt();
			if (c == null)
				ClusterTrust.close(sock);
			else if (c.isOpen())
				closeLater(c);
		}
	}

	/**
	 * Sends bye only while closeReason() is still empty, so a link already closing is left alone.
	 */
	static void closeLater(Connection c) {
		if (c.closeReason().equals(""))
			c.bye("the enrolment ended");
	}
}
