package branevik.server.as2v2;

import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.Spool;
import com.branevik.client.File_S;

import branevik.handlers.ConfigFolder;
import branevik.server.ServerStatus;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Shadow mode: checks a copy of each message the v1 listener received against the draft v2
 * configuration in the background, and records whether v2 would have handled it the same way.
 * v2 never answers the partner; v1 answered the real message.
 */
public class As2V2Shadow {
	// This is a correctness check for v2, not a throughput pipeline: when the queue is full a
	// message is skipped rather than waited for.
	static final int QUEUE = 16;
	/**
	 * KEEP is the number of recent results kept per partner for the report and the readiness
	 * counts.
	 */
	static final int KEEP = 20;
	/**
	 * The most SKIPPED results waiting to be recorded. Beyond this, only a count is kept.
	 */
	static final int PENDING_MAX = 1000;
	static final long MIB = 1048576L;

	// Verdicts. BLOCKING lists the ones that keep a partner from being ready to switch.
	static final String IDENTICAL = "IDENTICAL";
	static final String BOTH_REFUSED = "BOTH_REFUSED";
	static final String V2_WOULD_REFUSE = "V2_WOULD_REFUSE";
	static final String V2_FIXES_V1 = "V2_FIXES_V1";
	static final String KNOWN_DIFFERENCE = "KNOWN_DIFFERENCE";
	static final String MIC_DIFFERS = "MIC_DIFFERS";
	static final String PAYLOAD_DIFFERS = "PAYLOAD_DIFFERS";
	static final String RECEIPT_MIC_DIFFERS = "RECEIPT_MIC_DIFFERS";
	static final String TRUST_DIFFERS = "TRUST_DIFFERS";
	static final String SKIPPED = "SKIPPED";

	static final String[] BLOCKING =
			new String[] { V2_WOULD_REFUSE, MIC_DIFFERS, PAYLOAD_DIFFERS, RECEIPT_MIC_DIFFERS, TRUST_DIFFERS };
	static final String[] ALL =
			new String[] { IDENTICAL, BOTH_REFUSED, V2_WOULD_REFUSE, V2_FIXES_V1, KNOWN_DIFFERENCE,
					MIC_DIFFERS, PAYLOAD_DIFFERS, RECEIPT_MIC_DIFFERS, TRUST_DIFFERS, SKIPPED };

	private final As2V2Service svc;
	private final java.util.concurrent.ArrayBlockingQueue queue =
			new java.util.concurrent.ArrayBlockingQueue(QUEUE);
	private final java.util.concurrent.atomic.AtomicLong queued_bytes = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.ConcurrentLinkedQueue pending = new java.util.concurrent.ConcurrentLinkedQueue();
	private final java.util.concurrent.atomic.AtomicLong pending_count = new java.util.concurrent.atomic.AtomicLong();
	private final java.util.concurrent.atomic.AtomicLong pending_dropped = new java.util.concurrent.atomic.AtomicLong();
	private Thread worker = null;
	private volatile boolean stopping = false;
	private boolean swept = false;

	// The scratch folder of the job being checked; the sweep must not remove it.
	private volatile Path current_dir = null;

	// The results file: short locks, and the flush rewrites the whole file from a snapshot so that a
	// crash never leaves half a results file behind.
	private final Object results_lock = new Object();
	private final Object write_lock = new Object();
	private Properties results = null;
	/**
	 * generation counts changes to results and written is the last generation on disk. Both are
	 * guarded by results_lock.
	 */
	private long generation = 0L;
	private long written = 0L;
	private long last_flush = 0L;

	As2V2Shadow(As2V2Service svc) {
		this.svc = svc;
	}

	// ---------------------------------------------------------------------------------- admission

	/**
	 * Called on the v1 handler and returns immediately: the worker does the check. A message refused
	 * here for its size or a full queue is recorded as SKIPPED with its cause.
	 */
	void offer(Properties job) {
		try {
			if (stopping)
				return;
			String as2_from = job.getProperty("as2_from", "");
			String as2_to = job.getProperty("as2_to", "");
			As2V2Registry reg = svc.registry();
			As2V2Registry.Partner p = draftFor(reg, as2_from, as2_to);
			if (p == null)
				return;
			job.put("partner_id", p.id);
			byte[] body = (byte[]) job.get("body");
			long max = Math.max(1, ServerStatus.IG("as2v2_shadow_max_mb")) * MIB;
			long budget = Math.max(1, ServerStatus.IG("as2v2_shadow_queue_mb")) * MIB;
			// A body over either limit can never be admitted, so it is recorded as too_large
			// rather than as queue_full. A setting of 0 or less counts as 1 MiB.
			if (body.length > max || body.length > budget) {
				skipLater(p.id, job, "too_large");
				return;
			}
			long cost = body.length;
			Vector arrays = (Vector) job.get("v1_payloads");
			if (arrays != null) {
				long payloads = 0;
				for (int x = 0; x < arrays.size(); x++)
					payloads = payloads + ((byte[]) arrays.elementAt(x)).length;
				// When the body plus v1's decoded payloads would exceed the smaller limit, only
				// the body is charged. For example, a 3 MiB body with 4 MiB of payloads under a 5
				// MiB limit keeps cost at 3 MiB and drops the payloads.
				if (body.length + payloads > Math.min(max, budget)) {
					// The MIC is enough to compare; skip only the payload comparison for this one.
					job.remove("v1_payloads");
					job.put("v1_payloads_dropped", "true");
				} else
					cost = cost + payloads;
			}
			// Bytes are reserved before the job enters the queue, so the sum over queued jobs
			// never exceeds budget, even with several v1 handlers offering at once.
			if (!reserve(cost, budget)) {
				skipLater(p.id, job, "queue_full");
				return;
			}
			// The cost travels with the job so that whoever removes it from the queue returns
			// exactly what was reserved.
			job.put("cost", "" + cost);
			// The queue can be full even when the bytes fit. The reservation is returned here
			// because the worker's finally only ever sees jobs that were queued.
			if (!queue.offer(job)) {
				queued_bytes.addAndGet(-cost);
				skipLater(p.id, job, "queue_full");
				return;
			}
			start();
		} catch (Throwable t) {
			// Nothing from the check may reach the v1 handler; the real message has already been
			// answered.
			As2V2Log.log(1, "shadow: offer failed: " + t.getClass().getName());
		}
	}

	/** The station/partner this message would use under v2, or null when there is no active draft. */
	static As2V2Registry.Partner draftFor(As2V2Registry reg, String as2_from, String as2_to) {
		if (reg == null)
			return null;
		As2V2Registry.Station st = reg.stationByAs2Id(as2_to);
		As2V2Registry.Partner p = st == null ? null : reg.partnerForSender(st.id, as2_from);
		if (p == null || (p.claim_on_shared_url && p.enabled))
			return null; // the partner already answers on v2; there is nothing to shadow
		return p;
	}

	private boolean reserve(long cost, long budget) {
		// Compare-and-set loop. A failed set means another thread changed the total, so the budget
		// check is repeated against the new value.
		while (true) {
			long cur = queued_bytes.get();
			if (cur + cost > budget)
				return false;
			if (queued_bytes.compareAndSet(cur, cur + cost))
				return true;
		}
	}

	/**
	 * A missing or unparsable cost returns 0, so nothing is subtracted from queued_bytes for that
	 * job.
	 */
	static long cost(Properties job) {
		try {
			return Long.parseLong(job.getProperty("cost", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void skipLater(String partner_id, Properties job, String why) {
		// Increment first and check after, so concurrent callers never push the backlog past
		// PENDING_MAX. The excess is only counted, and drainPending logs it as one line.
		if (pending_count.incrementAndGet() > PENDING_MAX) {
			pending_count.decrementAndGet();
			pending_dropped.incrementAndGet();
		} else
			pending.add(new Object[] { partner_id, verdict(SKIPPED, why, job, System.currentTimeMillis()) });
		start(); // a skip happens on the v1 handler's thread; record it even if nothing else does
	}

	/**
	 * Synchronized so that two threads offering at once start at most one worker. A worker that
	 * has died is replaced on the next offer or skip.
	 */
	private synchronized void start() {
		if (stopping)
			return;
		if (worker != null && worker.isAlive())
			return;
		worker = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "AS2V2-shadow");
		// A daemon thread does not keep the JVM alive, and minimum priority keeps the check behind
		// the real traffic.
		worker.setDaemon(true);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	/** Bytes reserved for offered-but-unfinished jobs. */
	long queuedBytes() {
		return queued_bytes.get();
	}

	/** True once stop() was called. */
	boolean stopped() {
		return stopping;
	}

	/**
	 * Stops the worker, records the jobs still queued as skipped and flushes the results.
	 */
	void stop(long wait_ms) {
		Thread t;
		synchronized (this) {
			stopping = true;
			t = worker;
		}
		// stop() may be called on the worker itself; joining its own thread would just sleep until
		// the timeout.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				// join(0) would wait forever, so the wait is at least 1 ms.
				t.join(Math.max(1, wait_ms));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// If the join timed out, the worker may still be polling. Each queued job is still taken
		// by exactly one of the two, so none is counted twice.
		releaseQueued("stopped");
		drainPending();
		flush();
	}

	// ---------------------------------------------------------------------------------- the worker

	private void loop() {
		sweepOnce();
		while (!stopping) {
			try {
				drainPending();
				// The 5-second poll lets the loop notice stopping and reach the 60-second flush
				// even when no messages arrive.
				Properties job = (Properties) queue.poll(5, java.util.concurrent.TimeUnit.SECONDS);
				if (job != null) {
					// run() returns for every outcome; the finally is the single place the byte
					// accounting is returned, so a missed path cannot over-count the queue forever.
					try {
						// A job taken just as stop() begins is recorded as stopped rather than
						// checked.
						if (stopping)
							record(job.getProperty("partner_id", ""), verdict(SKIPPED, "stopped", job, System.currentTimeMillis()));
						else if (!"READY".equals(svc.state()))
							// v2 is not running: record the job as skipped rather than compare against it.
							record(job.getProperty("partner_id", ""), verdict(SKIPPED, "v2_not_running", job, System.currentTimeMillis()));
						else
							run(job);
					} finally {
						queued_bytes.addAndGet(-cost(job));
					}
				}
				drainPending();
				if (System.currentTimeMillis() - last_flush > 60000)
					flush();
			} catch (InterruptedException ie) {
				// stop() interrupts this thread to leave the poll promptly; the loop then observes
				// the stopping flag, so the interrupt only ends the wait.
			} catch (Throwable t) {
				// A worker that dies silently leaves the queue filling forever.
				As2V2Log.log(1, "shadow: " + t.getClass().getName() + " " + As2V2Log.clean(t.getMessage()));
			}
		}
	}

	// Records every job still queued as skipped and returns its reserved bytes.
	private void releaseQueued(String why) {
		Properties job;
		while ((job = (Properties) queue.poll()) != null) {
			queued_bytes.addAndGet(-cost(job));
			record(job.getProperty("partner_id", ""), verdict(SKIPPED, why, job, System.currentTimeMillis()));
		}
	}

	private void drainPending() {
		Object o;
		while ((o = pending.poll()) != null) {
			// Kept in step with skipLater's increment, so the pending_count cap tracks the real
			// backlog.
			pending_count.decrementAndGet();
			Object[] entry = (Object[]) o;
			record((String) entry[0], (Properties) entry[1]);
		}
		long dropped = pending_dropped.getAndSet(0);
		if (dropped > 0)
			As2V2Log.log(1, "shadow: " + dropped + " skipped message(s) were not recorded one by one (too many at once)");
	}

	private void sweepOnce() {
		// Only the first worker of this instance sweeps. A replacement worker must not delete
		// folders left by one that died while a check was running.
		synchronized (this) {
			if (swept)
				return;
			swept = true;
		}
		Spool sp = svc.spool();
		if (sp != null)
			sweep(sp.root());
	}

	/**
	 * Removes leftover scratch folders under the spool's shadow folder, except the one of the job
	 * being checked. Returns the number removed; a folder that cannot be removed is logged and skipped.
	 */
	int sweep(Path spool_root) {
		int n = 0;
		try {
			if (spool_root == null)
				return 0;
			Path dir = spool_root.resolve("shadow");
			if (!Files.isDirectory(dir))
				return 0;
			DirectoryStream ds = Files.newDirectoryStream(dir);
			try {
				for (Object o : ds) {
					Path child = (Path) o;
					// Read again for every child because current_dir is volatile and may change
					// during the sweep.
					Path cur = current_dir;
					if (cur != null && cur.equals(child))
						continue; // the job being checked right now keeps its scratch
					try {
						Spool.deleteTree(child);
						n++;
					} catch (Throwable t) {
						// Retried at the next start; one failure must not end the sweep.
						As2V2Log.log(1, "shadow: the leftover scratch folder " + As2V2Log.clean(String.valueOf(child.getFileName())) + " could not be removed (tried again at the next start): " + t.getClass().getName());
					}
				}
			} finally {
				ds.close();
			}
			if (n > 0)
				As2V2Log.log(1, "shadow: removed " + n + " leftover scratch folder(s)");
		} catch (Throwable t) {
			As2V2Log.log(1, "shadow: sweep failed: " + t.getClass().getName());
		}
		return n;
	}

	// ---------------------------------------------------------------------------------- one check

	void run(Properties job) {
		long started = System.currentTimeMillis();
		String from = job.getProperty("as2_from", "");
		String to = job.getProperty("as2_to", "");
		As2V2Registry reg = svc.registry();
		As2V2Registry.Station st = reg.stationByAs2Id(to);
		As2V2Registry.Partner p = st == null ? null : reg.partnerForSender(st.id, from);
		// The registry is read again because the draft can change or disappear between offer() and
		// the check.
		if (st == null || p == null) {
			record(job.getProperty("partner_id", ""), verdict(SKIPPED, "no_draft", job, started));
			return;
		}
		if (p.claim_on_shared_url && p.enabled) {
			record(p.id, verdict(SKIPPED, "already_switched", job, started));
			return; // the partner claims at the shared URL; shadow mode has nothing to compare
		}
		if (st.config == null || p.config == null) {
			// The draft does not validate: record why instead of comparing against a half-built config.
			record(p.id, verdict(SKIPPED, "the draft station or partner is not valid: " + (st.errors.size() > 0 ? st.errors.toString() : p.errors.toString()), job, started));
			return;
		}
		String fp = fingerprint(st, p);
		byte[] body = (byte[]) job.get("body");
		DiskLedger ledger = svc.ledger();
		Spool spool = svc.spool();
		if (ledger == null || spool == null) {
			record(p.id, verdict(SKIPPED, "no_spool", job, started));
			return;
		}
		java.nio.file.Path dir = null;
		DiskLedger.Reservation r = null;
		// Reserve room for twice the body plus 1 MiB; a full disk skips this one message.
		try {
			// For example, a 10 MiB body reserves 21 MiB of spool. The reservation is passed into
			// the check and closed in the finally below.
			r = ledger.reserve(2L * body.length + MIB);
		} catch (Throwable e) {
			record(p.id, verdict(SKIPPED, "no_spool_space", job, started));
			return;
		}
		try {
			dir = spool.root().resolve("shadow").resolve(java.util.UUID.randomUUID().toString());
			// current_dir is set before the folder exists, so a sweep can never find it without
			// protection.
			current_dir = dir;
			Files.createDirectories(dir);
			Spool.restrictToOwner(dir); // uploaded content: keep it owner-only
			com.branevik.as2core.server.As2Endpoint.Check c = com.branevik.as2core.server.As2Endpoint.check(svc.config().endpointConfig(), st.configFor(to), p.config, headers(job), new java.io.ByteArrayInputStream(body), body.length, strongGate(p), dir, r);
			Vector v1 = new Vector();
			Vector arrays = (Vector) job.get("v1_payloads");
			for (int x = 0; arrays != null && x < arrays.size(); x++)
				v1.addElement(sha256((byte[]) arrays.elementAt(x)));
			if (arrays != null)
				job.put("v1_sha256", v1);
			// The SHA-256 values stay in the job; the decoded payloads are no longer needed.
			job.remove("v1_payloads"); // no point keeping the decoded payloads in the queue any longer
			Properties v = compare(job, c, started);
			v.put("config", fp);
			record(p.id, v);
		} catch (com.branevik.as2core.LimitExceededException e) {
			// Only an exceeded spool reservation counts as no_spool_space; any other limit is
			// reported by its exception class.
			Properties v = verdict(SKIPPED, "spoolReservableBytes".equals(e.limitName())
					? "no_spool_space"
					: ("check failed: " + e.getClass().getName()), job, started);
			v.put("config", fp);
			record(p.id, v);
		} catch (Throwable t) {
			if (stopping) {
				Properties v = verdict(SKIPPED, "stopped", job, started);
				v.put("config", fp);
				record(p.id, v);
				return;
			}
			Properties v = verdict(SKIPPED, "check failed: " + t.getClass().getName(), job, started);
			v.put("config", fp);
			record(p.id, v); // the scratch folder and the disk reservation close in the finally below
		} finally {
			try {
				if (dir != null)
					Spool.deleteTree(dir);
			} catch (Throwable t) {
				// A leftover that a later start's sweep will find; the cleanup failure is
				// reported but must not hide the verdict already recorded above.
				As2V2Log.log(1, "shadow: the scratch folder " + As2V2Log.clean(String.valueOf(dir.getFileName())) + " could not be removed (swept at the next start): " + t.getClass().getName());
			}
			// current_dir is cleared only after the folder is gone, so a sweep during the delete
			// still leaves it alone.
			current_dir = null;
			if (r != null)
				r.close();
		}
	}

	/** True when the partner is gated by a user name, TLS pins or an IP allow list that does not
	 *  allow everyone. */
	static boolean strongGate(As2V2Registry.Partner p) {
		// Any one of the three counts. An IP allow list that includes an allow-all entry does not.
		return (p.basic_user != null && !p.basic_user.equals(""))
				|| (p.tls_pins != null && p.tls_pins.size() > 0)
				|| (p.ip_allow != null && p.ip_allow.size() > 0
						&& !As2V2PreBodyAuth.anyAllowsAll(p.ip_allow));
	}

	static com.branevik.as2core.http.HttpHeaders headers(Properties job) throws Exception {
		com.branevik.as2core.http.HttpHeaders h = new com.branevik.as2core.http.HttpHeaders();
		Vector v = (Vector) job.get("headers");
		// The job must carry a "headers" Vector of "Name: value" lines. A line with no colon, or
		// one that starts with a colon, is ignored.
		for (int x = 0; x < v.size(); x++) {
			String line = v.elementAt(x).toString();
			int colon = line.indexOf(':');
			if (colon > 0)
				h.add(line.substring(0, colon).trim(), new String(line.substring(colon + 1).trim().getBytes("UTF8"), "ISO-8859-1"));
		}
		return h;
	}

	// ---------------------------------------------------------------------------------- comparison

	/**
	 * Compares v1's outcome, recorded in the job, with v2's check of the same message and returns the
	 * verdict. Admission problems, v2 failures and receipt problems are kept as the detail.
	 */
	static Properties compare(Properties job, com.branevik.as2core.server.As2Endpoint.Check c, long started) throws Exception {
		com.branevik.as2core.inbound.InboundResult res = c.result();
		// Any inerror value other than "true", including none at all, counts as v1 having accepted
		// the message.
		boolean v1_ok = !job.getProperty("inerror", "false").equals("true");
		String v1_sig = job.getProperty("v1_sig", "");
		Vector details = new Vector();
		for (int x = 0; x < c.admission().size(); x++)
			details.addElement("v2 admission: " + c.admission().get(x));
		if (!res.isSuccess())
			details.addElement("v2: " + res.failure() + (res.detail() == null ? "" : " (" + As2V2Log.clean(res.detail()) + ")"));
		if (c.wouldHold())
			details.addElement("v2 receipt: " + c.receiptProblem());
		// v2 takes a partner over plain HTTP only when its messages are encrypted, so an unencrypted
		// message over plain HTTP must not count as handled the same.
		boolean plain_unencrypted = res.isSuccess() && !"true".equals(job.getProperty("tls", "")) && res.envelope() == null;
		if (plain_unencrypted)
			details.addElement("v2 connection: the message arrived unencrypted over plain HTTP; "
					+ "v2 takes a partner over plain HTTP only when its messages are signed and encrypted, "
					+ "so the switch cannot open this port for it (use HTTPS, or have the partner encrypt)");
		// v2 counts as accepting only with no admission problems, no held receipt and no
		// plain-HTTP unencrypted arrival, not just a successful parse.
		boolean v2_ok = res.isSuccess() && c.admission().isEmpty() && !c.wouldHold() && !plain_unencrypted;
		if (!v1_ok && !v2_ok)
			return verdict(BOTH_REFUSED, details.toString(), job, started);
		if (!v1_ok) {
			// A v1 signature failure that v2 accepted is a trust difference and blocks. Any other
			// v1 failure that v2 accepts is V2_FIXES_V1.
			if (v1_sig.equals("failed") && res.signed())
				return verdict(TRUST_DIFFERS, "v1 refused the signature, v2 accepted it: the draft trusts a signing certificate v1 did not; check the draft's sign_certs before switching", job, started);
			return verdict(V2_FIXES_V1, "v1 failed (" + job.getProperty("v1_error", "unknown") + "), v2 accepted it", job, started);
		}
		if (!v2_ok)
			return verdict(V2_WOULD_REFUSE, details.toString(), job, started);

		// Both accepted the message. Split v1's MIC into its base64 value and its algorithm name.
		String v1_mic = job.getProperty("v1_mic", "").trim();
		// The split is at the last comma: "abc=, sha-256" gives b64 "abc=" and token "sha-256".
		// Without a comma, the algorithm comes from v1_mic_alg.
		String b64 = v1_mic.indexOf(',') > 0 ? v1_mic.substring(0, v1_mic.lastIndexOf(',')).trim() : v1_mic;
		String token = v1_mic.indexOf(',') > 0 ? v1_mic.substring(v1_mic.lastIndexOf(',') + 1).trim() : job.getProperty("v1_mic_alg", "");
		if (c.receiptProblem() != null && !b64.equals(""))
			// v2 could not build the receipt where v1 answered with a MIC.
			return verdict(RECEIPT_MIC_DIFFERS, "v2: " + c.receiptProblem() + ", where v1 answered with a " + As2V2Log.clean(token) + " MIC: check that the partner accepts that, or set its crypto_policy", job, started);
		Vector v1 = (Vector) job.get("v1_sha256");
		Vector v2 = new Vector();
		for (com.branevik.as2core.inbound.ReceivedPayload rp : res.payloads())
			v2.addElement(hex(rp.sha256()));
		// When v1 kept no payloads, v1_sha256 is absent and the payload comparison is skipped.
		if (v1 != null && !sameSet(v1, v2)) {
			// v1 delivered a single file where v2 found several attachments.
			if (v1.size() == 1 && v2.size() > 1)
				return verdict(KNOWN_DIFFERENCE, "multiple attachments: v1 delivered " + v1.size() + " file, v2 would deliver " + v2.size(), job, started);
			return verdict(PAYLOAD_DIFFERS, "v1 " + v1.size() + " payload(s), v2 " + v2.size() + "; the SHA-256 values differ", job, started);
		}
		if (b64.equals(""))
			return verdict(KNOWN_DIFFERENCE, "v1 computed no MIC (a signer digest other than md5, sha1 or sha-256)", job, started);
		com.branevik.as2core.crypto.DigestAlg alg = com.branevik.as2core.crypto.DigestAlg.fromName(token);
		// A name DigestAlg does not know gives null, which ends as KNOWN_DIFFERENCE below rather
		// than a MIC comparison.
		byte[] v2_digest = alg == null ? null : res.micDigests().get(alg);
		if (v2_digest == null)
			return verdict(KNOWN_DIFFERENCE, "v2 computed no " + As2V2Log.clean(token) + " digest of the content (its policy does not receive that algorithm)", job, started);
		// The MIME decoder tolerates line breaks in the base64. Malformed base64 throws, and run()
		// records it as a failed check.
		if (!java.util.Arrays.equals(java.util.Base64.getMimeDecoder().decode(b64), v2_digest))
			// For an unsigned message v1 MICs the decoded body and v2 the whole MIME entity: a known
			// difference rather than a data difference.
			return verdict(res.signed() ? MIC_DIFFERS : KNOWN_DIFFERENCE, res.signed() ? ("v1 and v2 digest the signed content differently under " + As2V2Log.clean(token)) : "unsigned message: v1's MIC covers the decoded body, v2's the MIME entity (RFC 4130)", job, started);
		// Runs only when v2 would send a MIC. Both the algorithm and the bytes must match what v1
		// sent.
		if (c.receiptMic() != null && (c.receiptMicAlgorithm() != alg || !java.util.Arrays.equals(c.receiptMic(), v2_digest)))
			// The data matches, but v2's receipt would carry a different MIC algorithm or value.
			return verdict(RECEIPT_MIC_DIFFERS, "v2's receipt would carry a " + c.receiptMicAlgorithm() + " MIC where v1 sent " + As2V2Log.clean(token) + ": check that the partner accepts it (prefer_signer_digest_mic, legacy_branevik)", job, started);
		if (!c.receiptRequested())
			return verdict(KNOWN_DIFFERENCE, "the message asks for no receipt (no Disposition-Notification-To): v1 answered with one anyway, v2 would answer 200 without one", job, started);
		// Everything matches. Note what v1 did not check beside the verdict rather than silently
		// counting it as "both checked everything".
		Vector notes = new Vector();
		if (res.signed() && (v1_sig.equals("not_checked") || v1_sig.equals("none")))
			notes.addElement("v1 did not verify the signature (" + v1_sig + "); v2 did");
		if (job.getProperty("v1_payloads_dropped", "").equals("true"))
			notes.addElement("v1's payloads were too large to keep for the comparison; the MIC was compared");
		return verdict(IDENTICAL, notes.size() == 0 ? "" : notes.toString(), job, started);
	}

	/**
	 * The job must carry "body"; "bytes" is its length. "ms" runs from when the check started, so
	 * it includes the time spent waiting for the check.
	 */
	static Properties verdict(String verdict, String detail, Properties job, long started) {
		Properties r = new Properties();
		r.put("verdict", verdict);
		r.put("detail", As2V2Log.clean(detail));
		r.put("time", "" + System.currentTimeMillis());
		r.put("ms", "" + (System.currentTimeMillis() - started));
		r.put("as2_from", job.getProperty("as2_from", ""));
		r.put("as2_to", job.getProperty("as2_to", ""));
		r.put("bytes", "" + ((byte[]) job.get("body")).length);
		return r;
	}

	static boolean blocking(String verdict) {
		for (int x = 0; x < BLOCKING.length; x++)
			if (BLOCKING[x].equals(verdict))
				return true;
		return false;
	}

	// ---------------------------------------------------------------------------------- results

	void record(String partner_id, Properties r) {
		// A result without a partner id is neither counted nor logged.
		if (partner_id == null || partner_id.equals(""))
			return;
		// SKIPPED results are logged at level 2, every other verdict at level 0.
		As2V2Log.log(r.getProperty("verdict").equals(SKIPPED) ? 2 : 0, "shadow: partner=" + As2V2Log.clean(partner_id) + " verdict=" + r.getProperty("verdict") + " bytes=" + r.getProperty("bytes") + " ms=" + r.getProperty("ms") + (r.getProperty("detail", "").equals("") ? "" : (" " + r.getProperty("detail"))));
		synchronized (results_lock) {
			load();
			Properties p = (Properties) results.get(partner_id);
			if (p == null)
				results.put(partner_id, p = new Properties());
			String v = r.getProperty("verdict");
			// Counts are stored as decimal strings because the whole tree is written as XML.
			p.put(v, "" + (As2V2Importer.lg(p.getProperty(v, "0")) + 1));
			p.put("total", "" + (As2V2Importer.lg(p.getProperty("total", "0")) + 1));
			Vector last = p.get("last") instanceof Vector ? (Vector) p.get("last") : new Vector();
			// Newest first, and only the last KEEP (20) results are kept per partner.
			last.insertElementAt(r, 0);
			while (last.size() > KEEP)
				last.removeElementAt(last.size() - 1);
			p.put("last", last);
			p.put("updated", r.getProperty("time"));
			// Each change raises generation. flush() writes only when it is ahead of written.
			generation++;
		}
	}

	/**
	 * A short SHA-256 fingerprint of the station and partner definitions, ignoring description,
	 * enabled and draft, so that a result can be tied to the draft version it was checked against.
	 */
	static String fingerprint(As2V2Registry.Station st, As2V2Registry.Partner p) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("station:");
			canon(st.raw, sb);
			sb.append("|partner:");
			canon(p.raw, sb);
			// The first 16 hex chars (64 bits) of the digest. An empty fingerprint means it could
			// not be computed.
			return hex(java.security.MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF8"))).substring(0, 16);
		} catch (Throwable t) {
			return "";
		}
	}

	private static void canon(Object o, StringBuffer sb) {
		if (o instanceof Properties) {
			Properties p = (Properties) o;
			Vector keys = new Vector();
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				// These keys are skipped at every level of nesting, so editing a description does
				// not make earlier results count as an older draft.
				if (!k.equals("description") && !k.equals("enabled") && !k.equals("draft"))
					keys.addElement(k);
			}
			java.util.Collections.sort(keys);
			sb.append('{');
			for (int x = 0; x < keys.size(); x++) {
				sb.append(keys.elementAt(x)).append('=');
				canon(p.get(keys.elementAt(x)), sb);
				sb.append(';');
			}
			sb.append('}');
		} else if (o instanceof Vector) {
			Vector v = (Vector) o;
			sb.append('[');
			for (int x = 0; x < v.size(); x++) {
				canon(v.elementAt(x), sb);
				sb.append(',');
			}
			sb.append(']');
		} else
			sb.append(String.valueOf(o).length()).append(':').append(String.valueOf(o));
	}

	/** The health screen: counts by verdict and the recent results per partner, as JSON. */
	String report(String partner_id) {
		Vector out = new Vector();
		As2V2Registry reg = svc.registry();
		synchronized (results_lock) {
			load();
			prune(reg);
			Enumeration e = results.keys();
			while (e.hasMoreElements()) {
				String id = e.nextElement().toString();
				if (!partner_id.equals("") && !partner_id.equals(id))
					continue;
				Properties p = (Properties) results.get(id);
				// Skipped messages are not checked. "Handled the same" also counts known
				// differences, v2 fixes and messages both refused.
				long checked = As2V2Importer.lg(p.getProperty("total", "0")) - As2V2Importer.lg(p.getProperty(SKIPPED, "0"));
				long same = As2V2Importer.lg(p.getProperty(IDENTICAL, "0")) + As2V2Importer.lg(p.getProperty(KNOWN_DIFFERENCE, "0"))
						+ As2V2Importer.lg(p.getProperty(V2_FIXES_V1, "0")) + As2V2Importer.lg(p.getProperty(BOTH_REFUSED, "0"));
				Vector last = p.get("last") instanceof Vector ? (Vector) p.get("last") : new Vector();
				String fp = currentFingerprint(reg, id);
				int[] cur = currentCounts(last, fp);
				Properties counts = new Properties();
				for (int x = 0; x < ALL.length; x++)
					if (p.containsKey(ALL[x]))
						counts.put(ALL[x], p.getProperty(ALL[x]));
				As2V2Json j = new As2V2Json()
						.put("partner_id", id)
						.put("summary", same + " of " + checked + " checked messages handled the same")
						.put("ready_to_switch", cur[0] > 0 && cur[1] == 0);
				j.put("current_draft", cur[0] + " of the last results were checked against the draft in force, " + cur[1] + " of them blocking");
				if (cur[2] > 0)
					// Results from an earlier version of the draft do not count toward the readiness
					// and say so, instead of silently mixing two draft versions into one score.
					j.put("older_draft", cur[2] + " of the last results were checked against an earlier version of the draft and do not count toward ready_to_switch");
				j.put("counts", counts)
						.put("last", last)
						.put("updated", As2V2Importer.lg(p.getProperty("updated", "0")));
				out.addElement(j);
			}
		}
		return new As2V2Json()
				.put("result", "ok")
				.put("enabled", ServerStatus.BG("as2v2_shadow_enabled"))
				.put("queued", queue.size())
				.put("partners", out)
				.toString();
	}

	/** {matching, blocking, older-draft} counts of one recent-results list, judged against the
	 *  fingerprint of the draft in force. Skipped results are not counted; results with an empty or
	 *  different fingerprint were checked against an older draft and are counted separately. */
	static int[] currentCounts(Vector last, String fp) {
		int[] c = new int[3];
		for (int x = 0; x < last.size(); x++) {
			Properties r = (Properties) last.elementAt(x);
			String v = r.getProperty("verdict", "");
			if (v.equals(SKIPPED))
				continue;
			// An empty fingerprint matches nothing, so when none can be computed every result
			// counts as an older draft.
			if (!fp.equals("") && fp.equals(r.getProperty("config", ""))) {
				c[0]++;
				if (blocking(v))
					c[1]++;
			} else
				c[2]++;
		}
		return c;
	}

	/** The fingerprint of the partner's current station/partner definitions, to tell a current
	 *  result apart from one checked against an older draft. Empty when the definitions are gone. */
	static String currentFingerprint(As2V2Registry reg, String partner_id) {
		if (reg == null)
			return "";
		As2V2Registry.Partner p = reg.partner(partner_id);
		As2V2Registry.Station st = p == null ? null : reg.station(p.station_id);
		return st == null ? "" : fingerprint(st, p);
	}

	/** Forgets partners that are no longer in the registry. Called on every report and health count. */
	private void prune(As2V2Registry reg) {
		if (reg == null)
			return;
		// Called only inside results_lock, after load(), so results is never null here.
		Enumeration e = results.keys();
		Vector gone = new Vector();
		while (e.hasMoreElements()) {
			String id = e.nextElement().toString();
			if (reg.partner(id) == null)
				gone.addElement(id);
		}
		for (int x = 0; x < gone.size(); x++)
			results.remove(gone.elementAt(x));
		if (gone.size() > 0)
			generation++; // the next flush rewrites the file without the removed partners
	}

	/** Resets one partner's results, or all of them when partner_id is empty. */
	int reset(String partner_id) {
		synchronized (results_lock) {
			load();
			int n = 0;
			if (partner_id.equals("")) {
				n = results.size();
				results.clear();
			} else if (results.remove(partner_id) != null)
				n = 1;
			generation++;
			return n;
		}
	}

	/** Totals for the dashboard. */
	Properties healthCounts() {
		Properties h = new Properties();
		long total = 0;
		long identical = 0;
		long skipped = 0;
		long ready = 0;
		long blocked = 0;
		As2V2Registry reg = svc.registry();
		synchronized (results_lock) {
			load();
			prune(reg);
			Enumeration e = results.keys();
			while (e.hasMoreElements()) {
				String id = e.nextElement().toString();
				Properties p = (Properties) results.get(id);
				total = total + As2V2Importer.lg(p.getProperty("total", "0"));
				identical = identical + As2V2Importer.lg(p.getProperty(IDENTICAL, "0"));
				skipped = skipped + As2V2Importer.lg(p.getProperty(SKIPPED, "0"));
				int[] cur = currentCounts(p.get("last") instanceof Vector ? (Vector) p.get("last") : new Vector(), currentFingerprint(reg, id));
				// Blocking wins: a partner is either blocked or ready, never both, and a partner
				// with no current results is neither.
				if (cur[1] > 0)
					blocked++;
				else if (cur[0] > 0)
					ready++;
			}
			h.put("partners", "" + results.size());
		}
		h.put("messages", "" + total);
		h.put("identical", "" + identical);
		h.put("skipped", "" + skipped);
		h.put("ready", "" + ready);
		h.put("blocking", "" + blocked);
		h.put("queued", "" + queue.size());
		h.put("queued_bytes", "" + queued_bytes.get());
		h.put("enabled", "" + ServerStatus.BG("as2v2_shadow_enabled"));
		return h;
	}

	// ---------------------------------------------------------------------------------- persistence

	void flush() {
		// Lock order is write_lock, then results_lock. record() takes only results_lock, so it
		// never waits for the disk.
		synchronized (write_lock) { // a racing flush could otherwise overwrite a newer file with an older one
			String xml = null;
			long gen;
			synchronized (results_lock) {
				// Set even when there is nothing to write, so the worker does not try again until
				// the next 60 seconds.
				last_flush = System.currentTimeMillis();
				if (results == null || generation == written)
					return;
				try {
					// clone() copies only the top level, and the per-partner Properties stay
					// shared, so serialization must stay inside the lock.
					xml = branevik.handlers.Common.getXMLString(results.clone(), "as2v2_shadow", null);
				} catch (Throwable t) {
					As2V2Log.log(1, "shadow: the results could not be serialized: " + t.getClass().getName());
					return;
				}
				// Results recorded after this snapshot raise generation past gen, so the next
				// flush writes them.
				gen = generation;
			}
			File_S f = new File_S(path());
			// The temporary file is in the same folder, so the move below is a rename within one
			// file system.
			File_S tmp = new File_S(f.getPath() + "." + java.util.UUID.randomUUID().toString() + ".tmp");
			try {
				java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
				try {
					out.write(xml.getBytes("UTF8"));
					// The content is synced before the rename, so the name never points at a file
					// whose bytes are not yet on disk.
					out.getFD().sync();
				} finally {
					out.close();
				}
				try {
					java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
				} catch (java.nio.file.AtomicMoveNotSupportedException e) {
					// Without atomic move support, a crash during the move can still leave the old
					// file or no file.
					java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				synchronized (results_lock) {
					// Keeps written from going backwards.
					if (written < gen)
						written = gen;
				}
			} catch (Throwable t) {
				As2V2Log.log(1, "shadow: " + path() + " could not be written (tried again at the next flush): " + t.getClass().getName());
				try {
					java.nio.file.Files.deleteIfExists(tmp.toPath());
				} catch (Throwable e) {
					// Best-effort cleanup of the temporary file.
				}
			}
		}
	}

	/**
	 * Called only under results_lock, and it reads once. A later change to the file on disk is not
	 * seen.
	 */
	private void load() {
		if (results != null)
			return;
		// A broken results file is a wrong screen, not a reason to take the health screen down.
		results = new Properties();
		try {
			File_S f = new File_S(path());
			if (!f.exists())
				return;
			Object o = branevik.handlers.Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(f.toPath())));
			if (o instanceof Properties)
				results = (Properties) o;
		} catch (Throwable t) {
			As2V2Log.log(1, "shadow: " + path() + " could not be read and starts empty");
		}
	}

	static String path() {
		return ConfigFolder.path() + "as2v2_shadow.XML";
	}

	// ---------------------------------------------------------------------------------- helpers

	static boolean sameSet(Vector a, Vector b) {
		// Compared as multisets, so duplicates count: [a, a, b] and [a, b, b] differ. Order does
		// not matter.
		if (a.size() != b.size())
			return false;
		Vector c = new Vector(b);
		for (int x = 0; x < a.size(); x++)
			if (!c.remove(a.elementAt(x)))
				return false;
		return true;
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; b != null && x < b.length; x++)
			sb.append(Integer.toHexString((b[x] & 0xFF) | 0x100).substring(1));
		return sb.toString();
	}

	static String sha256(byte[] b) throws Exception {
		return hex(java.security.MessageDigest.getInstance("SHA-256").digest(b));
	}
}
