/*
 * Runs the server's AS4 message handling. It builds a configuration snapshot from the as4_ server
 * settings and the key files, serves inbound HTTP requests on the configured path through that
 * snapshot's endpoint, and answers rpc calls that send, queue or pull messages for a named partner
 * agreement. current() compares a SHA-256 fingerprint of the as4_ settings, plus the key files'
 * changed state, with the cached snapshot and rebuilds only when either differs, so each entry
 * point works on one consistent snapshot. Two thread-locals carry per-request context into
 * callbacks the endpoint invokes: the client address (or pull: plus the partner id), and, only
 * during a pull, the list that deliver() adds written files to. Inbound messages are matched to
 * agreements by lookup(), written out by deliver(), and their quarantine directories removed
 * afterwards.
 */
package branevik.server.as4;

import com.branevik.as2core.Limits;
import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.msh.As4Client;
import com.branevik.as2core.as4.msh.As4Endpoint;
import com.branevik.as2core.as4.msh.As4Packager;
import com.branevik.as2core.as4.msh.As4Parties;
import com.branevik.as2core.as4.msh.As4Puller;
import com.branevik.as2core.as4.msh.As4Receiver;
import com.branevik.as2core.as4.msh.ReceiptCheck;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.as4.pmode.Profiles;
import com.branevik.as2core.as4.wss.KeyRef;

import branevik.handlers.Log;
import branevik.server.As4Hook;
import branevik.server.ServerSessionHTTP;
import branevik.server.ServerStatus;
import branevik.server.as2v2.As2V2Keys;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AS4 path's wiring: the listener's route, and the bridge between the
 * AS4 message handling and the rest of the product.
 */
public class As4Service implements As4Hook.Service {
	private static As4Service instance = null;

	/**
	 * Lazily creates the single instance; being synchronized, concurrent first calls still create
	 * only one.
	 */
	public static synchronized As4Service instance() {
		if (instance == null)
			instance = new As4Service();
		return instance;
	}

	/** The configuration the service is running with, rebuilt whenever the as4_ settings or the key files change. */
	static final class Snapshot {
		/**
		 * Fingerprint from hash() that this snapshot was built from; current() compares it to
		 * decide whether to rebuild.
		 */
		String hash;
		String path;
		/**
		 * Root directory holding the quarantine and receipts folders and the outbound work folders
		 * of each send.
		 */
		Path store;
		As4Parties.Station station;
		List<As4Parties.Partner> partners = new ArrayList<>();
		/**
		 * Each partner's raw settings keyed by agreement id, read for pull_from_us, party id
		 * matching in lookup(), and delivery options.
		 */
		Map<String, Properties> settings = new ConcurrentHashMap<>();
		/**
		 * Null when build() failed; handle() and pull() then refuse, quoting problem.
		 */
		As4Endpoint endpoint;
		/**
		 * Stays null when build() failed before creating it; status() then omits the waiting count
		 * and prometheus() reports zero.
		 */
		As4Outbox outbox;
		int read_timeout_secs;
		int min_rate_bps;
		String trusted_forwarders;
		/**
		 * Message of the exception that stopped build(), or null when the build completed.
		 */
		String problem;
	}

	/**
	 * Loads keystores and reports whether their files changed; current() consults it and clears
	 * its tracking before each rebuild.
	 */
	private final As2V2Keys keys = new As2V2Keys();
	/**
	 * Volatile so a snapshot published by current() is seen by other threads without locking.
	 */
	private volatile Snapshot snap = null;
	/**
	 * Address of the request being served on this thread, read by the scan hook, the listener and
	 * deliver(); set only for the span of handle() or pull().
	 */
	private final ThreadLocal<String> current_ip = new ThreadLocal<>();
	final As4Metrics metrics = new As4Metrics();
	/** Files deliver() produced during the current pull - the pull's result lists them; outside a pull they are not collected. */
	private final ThreadLocal<Vector> pulled_files = new ThreadLocal<>();

	private As4Service() {
	}

	@Override
	public String path() {
		// Reads snap once so a concurrent rebuild cannot change it mid-expression; before the
		// first build the path comes straight from the settings.
		Snapshot s = snap;
		return s != null ? s.path : As4Hook.normalizePath(ServerStatus.server_settings.getProperty("as4_path", "/as4/"));
	}

	@Override
	public String status() {
		Snapshot s = snap;
		if (s == null)
			return "AS4 is on and not yet used";
		if (s.problem != null)
			return "AS4 has a problem: " + s.problem;
		return "AS4 serves " + s.path + " for " + s.partners.size() + " partner agreement(s)"
				+ (s.outbox == null ? "" : ", " + s.outbox.waiting() + " message(s) waiting to be pulled");
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String prometheus() {
		// No metrics text until a request or rpc has built a snapshot.
		Snapshot s = snap;
		if (s == null)
			return "";
		return metrics.prometheus(s.partners.size(), s.problem != null,
				s.outbox == null ? 0 : s.outbox.waiting());
	}

	@Override
	public void handle(ServerSessionHTTP s) {
		// current() may rebuild here, so a settings change takes effect on the next request.
		Snapshot sn = current();
		// A 503 with Retry-After of 300 seconds asks senders to come back later while the
		// configuration is broken.
		if (sn.endpoint == null) {
			Log.log("AS4", 0, "AS4 cannot receive: " + sn.problem);
			branevik.server.As2V2Exchange.writeStatus(s, 503, "Retry-After: 300\r\n");
			return;
		}
		// Address used for logging, metrics and scanning, resolved with the configured
		// as4_trusted_forwarders.
		String ip = branevik.server.As2V2Exchange.trustedAddress(s, sn.trusted_forwarders);
		branevik.server.As2V2Exchange ex = new branevik.server.As2V2Exchange(s, ip,
				"path", sn.read_timeout_secs, sn.min_rate_bps);
		// Set before endpoint.handle so the scan hook and listener callbacks, which run inside it
		// on this thread, can read it.
		current_ip.set(ip);
		try {
			// The endpoint gets a quarantine directory under the store for the incoming message's
			// parts.
			As4Endpoint.Response r = sn.endpoint.handle(ex.method(), ex.headers().get("Content-Type"),
					ex.body(), sn.store.resolve("quarantine"));
			com.branevik.as2core.http.HttpHeaders h = new com.branevik.as2core.http.HttpHeaders();
			if (r.contentType() != null)
				h.set("Content-Type", r.contentType());
			for (Map.Entry<String, String> e : r.headers().entrySet())
				h.set(e.getKey(), e.getValue());
			// A file response is sent from disk; otherwise a null body is sent as zero bytes.
			if (r.file() != null)
				ex.respondFile(r.status(), h, r.file());
			else
				ex.respond(r.status(), h, r.body() == null ? new byte[0] : r.body());
			// finish() runs only after a response was written, not when writing threw.
			r.finish();
		} catch (Throwable t) {
			Log.log("AS4", 0, "AS4 request failed: " + t);
			try {
				ex.abort();
			} catch (Throwable e) {
			}
		} finally {
			// Cleared so a pooled thread does not carry this address into its next request.
			current_ip.remove();
		}
	}

	@Override
	public Properties rpc(Properties request) {
		Properties p = new Properties();
		// op selects pull, send (deliver now to the partner's address) or queue (store for the
		// partner to pull); anything else yields an error property.
		String op = request.getProperty("op", "");
		try {
			if (op.equals("pull"))
				return pull(request);
			if (!op.equals("send") && !op.equals("queue")) {
				p.put("error", "unknown AS4 operation " + op);
				return p;
			}
			Snapshot sn = current();
			if (sn.station == null) {
				p.put("error", "AS4 has no station key: " + sn.problem);
				return p;
			}
			String id = request.getProperty("partner", "");
			As4Parties.Partner partner = null;
			// Linear scan; if two agreements shared an id, the last one wins here, while byId()
			// returns the first.
			for (As4Parties.Partner x : sn.partners)
				if (x.id().equals(id))
					partner = x;
			if (partner == null) {
				p.put("error", "no AS4 agreement named " + id);
				return p;
			}
			boolean queue = op.equals("queue");
			// Queueing needs the agreement's pull_from_us set to true, case-insensitively, since
			// only pulling partners can collect queued messages.
			if (queue && !"true".equalsIgnoreCase(sn.settings.get(id).getProperty("pull_from_us", "false"))) {
				p.put("error", "the AS4 agreement " + id + " does not let the partner pull (pull_from_us)");
				return p;
			}
			// Sending needs a non-empty address; queueing does not, as the partner fetches.
			if (!queue && (partner.pmode().address() == null || partner.pmode().address().equals(""))) {
				p.put("error", "the AS4 agreement " + id + " has no address to send to");
				return p;
			}
			// files and mime_types are parallel newline-separated lists; a blank file line is
			// skipped but still uses up its index, so type x stays with file x. Example: files
			// "a.xml", "", "b.pdf" with types "text/xml" gives a.xml as text/xml and b.pdf, at
			// index 2, a probed type.
			String[] files = request.getProperty("files", "").split("\n");
			String[] types = request.getProperty("mime_types", "").split("\n");
			List<As4Parties.OutPayload> payloads = new ArrayList<>();
			for (int x = 0; x < files.length; x++) {
				String f = files[x].trim();
				if (f.equals(""))
					continue;
				Path file = java.nio.file.Paths.get(f);
				if (!java.nio.file.Files.isRegularFile(file)) {
					p.put("error", "the AS4 task's file is not readable on the server: " + file.getFileName());
					return p;
				}
				// A missing or blank type falls back to the platform's content-type probe.
				String type = x < types.length && !types[x].trim().equals("") ? types[x].trim() : guessType(file);
				// The index suffix keeps content ids distinct when two names clean to the same
				// text, e.g. "a b.xml" at indexes 0 and 1 gives a_b.xml and a_b.xml-1.
				String cid = cid(file.getFileName().toString(), x);
				payloads.add(new As4Parties.OutPayload(cid, type, null, As4Parties.Source.of(file), List.of()));
			}
			// What the caller handed in, for the metrics
			long payload_bytes = 0;
			// Sizes are summed in a second pass over the raw lines; each non-blank one already
			// passed the regular-file check above.
			for (String f : files)
				if (!f.trim().equals(""))
					payload_bytes += java.nio.file.Files.size(java.nio.file.Paths.get(f.trim()));
			// A request of only blank lines ends here, with nothing packaged.
			if (payloads.isEmpty()) {
				p.put("error", "the AS4 task named no files");
				return p;
			}
			if (queue) {
				// The outbox packages and holds the message; the reply carries only its id, since
				// no receipt exists until the partner pulls.
				As4Packager.Packaged q = sn.outbox.queue(sn.station, partner, payloads,
						request.getProperty("conversation", null));
				sn.outbox.payloadBytes(q, payload_bytes);
				metrics.queued(id);
				p.put("status", "QUEUED");
				p.put("message_id", q.messageId());
				Log.log("AS4", 1, "queued: partner=" + id + " message=" + q.messageId() + " mpc="
						+ branevik.server.as4.As4Outbox.mpc(partner.pmode().mpc()));
				return p;
			}
			// Each send gets its own random folder under outbound, keeping its packaged message
			// and receipt apart from other sends.
			Path work = java.nio.file.Files
					.createDirectories(sn.store.resolve("outbound").resolve(java.util.UUID.randomUUID().toString()));
			As4Packager.Packaged pk = As4Packager.pack(sn.station, partner, payloads,
					request.getProperty("conversation", null), null, work);
			// A fresh client per call, connecting through the platform's default TLS socket
			// factory with default HTTP options and AS4 limits.
			As4Client client = new As4Client(
					com.branevik.as2core.http.SocketSupplier.direct(
							(javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()),
					null, com.branevik.as2core.http.Http11Client.Options.defaults(),
					As4Limits.defaults(), 30000);
			// Blocks through the agreement's retry schedule with a real sleeper; the last outcome
			// decides the reply and the list length gives the attempt count.
			List<ReceiptCheck.Outcome> attempts = client.sendWithRetries(pk, partner, As4Client.Sleeper.REAL);
			ReceiptCheck.Outcome last = attempts.get(attempts.size() - 1);
			p.put("status", last.status().name());
			p.put("message_id", pk.messageId());
			p.put("attempts", "" + attempts.size());
			p.put("detail", last.detail() == null ? "" : last.detail());
			if (last.error() != null)
				p.put("error_code", last.error().code());
			if (last.receiptMessageId() != null)
				p.put("receipt_message_id", last.receiptMessageId());
			// The raw receipt bytes are kept beside the sent message in the work folder.
			if (last.receipt() != null)
				java.nio.file.Files.write(work.resolve("receipt.xml"), last.receipt());
			// For metrics, success means DONE; any other status counts as a failure, with its
			// error code when one came back.
			metrics.sent(id, pk.messageId(), last.status() == ReceiptCheck.Status.DONE,
					last.error() == null ? "" : last.error().code(), last.receiptMessageId(), payload_bytes,
					last.detail());
			Log.log("AS4", 1, "sent: partner=" + id + " message=" + pk.messageId() + " status=" + last.status()
					+ " attempts=" + attempts.size()
					+ " " + (last.detail() == null ? "" : last.detail()));
			return p;
		} catch (Throwable t) {
			Log.log("AS4", 0, "AS4 send failed: " + t);
			p.put("error", "AS4 send failed: " + t.getMessage());
			return p;
		}
	}

	/**
	 * Sends a test message to a partner, on demand, with the agreement's retries cut to at most one.
	 */
	Properties testSend(String id) {
		Properties p = new Properties();
		try {
			Snapshot sn = current();
			if (sn.station == null) {
				p.put("error", "AS4 has no station key: " + sn.problem);
				return p;
			}
			// byId() returns the first agreement with this id.
			As4Parties.Partner partner = byId(sn, id);
			if (partner == null) {
				p.put("error", "no AS4 agreement named " + id);
				return p;
			}
			if (partner.pmode().address() == null || partner.pmode().address().equals("")) {
				p.put("error", "the AS4 agreement " + id + " has no address to send to");
				return p;
			}
			// The agreement's PMode with the ebMS test service/action and at most one retry
			PMode pm = partner.pmode();
			// A copy of the agreement's PMode with the service type cleared, service and action
			// replaced by the ebMS test values, and retries cut to min(1, configured): 5 becomes
			// 1, 0 stays 0.
			PMode test = new PMode(pm.id(), pm.ourParty(), pm.ourRole(), pm.theirParty(), pm.theirRole(),
					pm.address(), pm.mpc(), null,
					"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service",
					"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test", pm.agreement(),
					pm.agreementType(), pm.messageProperties(), pm.security(), pm.compress(),
					new PMode.Retry(Math.min(1, pm.retry().retries()), pm.retry().interval(), false,
							pm.retry().maxTotal(), pm.retry().duplicateWindow()),
					pm.policy());
			As4Parties.Partner tp = new As4Parties.Partner(partner.id(), test, partner.signingCertificates(),
					partner.encryptionCertificate());
			Path work = java.nio.file.Files
					.createDirectories(sn.store.resolve("outbound").resolve("test-" + java.util.UUID.randomUUID()));
			// The single payload is a small fixed XML document built in memory, with no
			// conversation id, so no file on the server is involved.
			As4Packager.Packaged pk = As4Packager.pack(sn.station, tp,
					List.of(new As4Parties.OutPayload("test", "application/xml", null,
							As4Parties.Source.of("<test from=\"CrushMFT\"/>".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
							List.of())),
					null, null, work);
			As4Client client = new As4Client(
					com.branevik.as2core.http.SocketSupplier.direct(
							(javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()),
					null, com.branevik.as2core.http.Http11Client.Options.defaults(),
					As4Limits.defaults(), 30000);
			List<ReceiptCheck.Outcome> attempts = client.sendWithRetries(pk, tp, As4Client.Sleeper.REAL);
			ReceiptCheck.Outcome last = attempts.get(attempts.size() - 1);
			p.put("status", last.status().name());
			p.put("message_id", pk.messageId());
			p.put("attempts", "" + attempts.size());
			p.put("detail", last.detail() == null ? "" : last.detail());
			if (last.error() != null)
				p.put("error_code", last.error().code());
			if (last.receiptMessageId() != null)
				p.put("receipt_message_id", last.receiptMessageId());
			// Unlike rpc's send, a test writes no receipt file and records no metrics or log line.
			return p;
		} catch (Throwable t) {
			// Failures are reported only through the error property, not logged.
			p.put("error", "the test message failed: " + t.getMessage());
			return p;
		}
	}

	/** Pulls the messages waiting for us at a partner's AS4 address. */
	Properties pull(Properties request) {
		Properties p = new Properties();
		Snapshot sn = current();
		// Pulled messages go through the local endpoint, so a failed build stops pulls as well as
		// inbound requests.
		if (sn.endpoint == null) {
			p.put("error", "AS4 cannot receive: " + sn.problem);
			return p;
		}
		String id = request.getProperty("partner", "");
		As4Parties.Partner partner = null;
		for (As4Parties.Partner x : sn.partners)
			if (x.id().equals(id))
				partner = x;
		if (partner == null) {
			p.put("error", "no AS4 agreement named " + id);
			return p;
		}
		if (partner.pmode().address() == null || partner.pmode().address().equals("")) {
			p.put("error", "the AS4 agreement " + id + " has no address to pull from");
			return p;
		}
		// Caps the pull rounds in this call at max, at least 1; unparsable text means 100.
		int max = Math.max(1, num(request.getProperty("max", "100"), 100));
		// The server's as4_pull_max_mb setting, in bytes
		long max_bytes = Math.max(1, num(ServerStatus.server_settings.getProperty("as4_pull_max_mb", "2048"), 2048)) * 1024L * 1024L;
		// The read timeout follows as4_read_timeout_secs, turned into milliseconds.
		As4Puller puller = new As4Puller(
				com.branevik.as2core.http.SocketSupplier.direct(
						(javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()),
				null, com.branevik.as2core.http.Http11Client.Options.defaults()
						.withReadTimeoutMillis(sn.read_timeout_secs * 1000),
				As4Limits.defaults(), 30000, max_bytes);
		Vector files = new Vector<>();
		StringBuilder lines = new StringBuilder();
		int messages = 0;
		As4Puller.Result last = null;
		// Installing the vector lets deliver() add the file entries it writes during this thread's
		// pull; the pull: prefix marks the source for metrics and scanning.
		pulled_files.set(files);
		current_ip.set("pull:" + id);
		try {
			for (int n = 0; n < max; n++) {
				// Remembers where this round's files start so only its new entries are listed.
				int before = files.size();
				// Each round asks the partner for one message and feeds it through the local
				// endpoint with a quarantine directory.
				last = puller.pull(sn.endpoint, partner, null, sn.store.resolve("quarantine"));
				metrics.pulled(id, last.status().name(), last.error() == null ? "" : last.error().code());
				Log.log("AS4", last.status() == As4Puller.Status.EMPTY ? 2 : 1,
						"pull from " + id + ": " + last.status()
								+ (last.messageId() == null ? "" : " message=" + last.messageId())
								+ " " + last.detail());
				// Any status other than RECEIVED or DUPLICATE ends the loop; duplicates keep the
				// loop going but are not counted as messages.
				if (last.status() != As4Puller.Status.RECEIVED && last.status() != As4Puller.Status.DUPLICATE)
					break;
				if (last.status() == As4Puller.Status.RECEIVED)
					messages++;
				// Each new file becomes one tab-separated line: url, name, size, message id, path.
				for (int x = before; x < files.size(); x++) {
					Properties f = (Properties) files.elementAt(x);
					lines.append(f.getProperty("url", "")).append('\t').append(f.getProperty("name", "")).append('\t')
							.append(f.getProperty("size", "0")).append('\t')
							.append(last.messageId() == null ? "" : last.messageId()).append('\t')
							.append(f.getProperty("path", "")).append('\n');
				}
			}
		} finally {
			// Removed even when a round throws, so later deliveries on this thread are not
			// collected.
			pulled_files.remove();
			current_ip.remove();
		}
		// The status is the last round's, so a pull that fetched three messages and then found
		// nothing reports EMPTY with messages=3.
		p.put("status", last == null ? "EMPTY" : last.status().name());
		p.put("messages", "" + messages);
		p.put("files", lines.toString());
		p.put("detail", last != null && last.detail() != null ? last.detail() : "");
		// An error code is added only when the last round ended in something other than EMPTY.
		if (last != null && last.error() != null && last.status() != As4Puller.Status.EMPTY)
			p.put("error_code", last.error().code());
		return p;
	}

	/** The configuration, rebuilt whenever the as4_ settings or the key files change. */
	Snapshot current() {
		// The hash is computed on every call; the fast path returns the cached snapshot without
		// locking when the fingerprint matches and no key file changed.
		String hash = hash();
		Snapshot s = snap;
		if (s != null && s.hash.equals(hash) && !keys.filesChanged())
			return s;
		// Checked again under the lock so a thread that waited finds the snapshot another thread
		// just built and returns it instead of building again.
		synchronized (this) {
			s = snap;
			if (s != null && s.hash.equals(hash) && !keys.filesChanged())
				return s;
			// Clears the key files' tracking before build() loads them again.
			keys.forgetFiles();
			s = build(hash);
			// Published only after build() returns, so readers never see a half-filled snapshot; a
			// failed build is published too, with its problem set, and stays until the settings or
			// files change.
			snap = s;
			Log.log("AS4", 1, status());
			return s;
		}
	}

	@SuppressWarnings("unchecked")
	private Snapshot build(String hash) {
		Snapshot s = new Snapshot();
		s.hash = hash;
		Properties ss = ServerStatus.server_settings;
		s.path = As4Hook.normalizePath(ss.getProperty("as4_path", "/as4/"));
		s.read_timeout_secs = num(ss.getProperty("as4_read_timeout_secs", "120"), 120);
		s.min_rate_bps = num(ss.getProperty("as4_min_rate_bps", "1024"), 1024);
		s.trusted_forwarders = ss.getProperty("as4_trusted_forwarders", "");
		// An empty as4_store_path means an as4/ folder under a directory named by a JVM system
		// property, or the working directory; backslashes become slashes before parsing.
		String store = ss.getProperty("as4_store_path", "").trim();
		if (store.equals(""))
			store = System.getProperty("crushmft.stats", "./") + "as4/";
		s.store = java.nio.file.Paths.get(store.replace('\\', '/'));

		try {
			// Creating both folders first makes an unwritable store fail the build early.
			java.nio.file.Files.createDirectories(s.store.resolve("quarantine"));
			java.nio.file.Files.createDirectories(s.store.resolve("receipts"));

			Object st = ss.get("as4_station");
			Properties station = st instanceof Properties ? (Properties) st : new Properties();
			String party = station.getProperty("party_id", "").trim();
			if (party.equals(""))
				throw new java.io.IOException("Preferences, AS4: the station has no party id");
			// The station's own keystore settings give the signing key; when
			// decryption_keystore_path is set, the decryption_ settings load a separate decryption
			// key, otherwise the signing key also decrypts.
			As2V2Keys.Entry sign = keys.load(station);
			As2V2Keys.Entry dec = sign;
			if (!station.getProperty("decryption_keystore_path", "").equals(""))
				dec = keys.load(prefixed(station, "decryption_"));
			s.station = new As4Parties.Station(station.getProperty("host", "as4.crushmft"),
					sign.key, sign.certificate, dec.key, dec.certificate);

			Object pv = ss.get("as4_partners");
			// Entries that are not Properties are skipped; any partner that fails to parse aborts
			// the whole build.
			if (pv instanceof Vector)
				for (Object o : (Vector<Object>) pv) {
					if (!(o instanceof Properties))
						continue;
					Properties pp = (Properties) o;
					As4Parties.Partner partner = partner(pp, station, s.station.signingKey());
					s.partners.add(partner);
					s.settings.put(partner.id(), pp);
				}

			// Effectively final copy for the lambdas, so callbacks keep resolving against this
			// snapshot even after a newer one replaces it.
			Snapshot fs = s;
			As4Receiver receiver = new As4Receiver(s.station, m -> lookup(fs, station, m),
					As4Limits.defaults(), Limits.defaults());
			s.outbox = new As4Outbox(s.store, id -> byId(fs, id),
					mpc -> pullers(fs, mpc), metrics);
			// The endpoint combines the receiver, a file receipt store under receipts with a
			// window of as4_duplicate_days (default 7), a scan hook given the current address,
			// deliver() bound to this snapshot, the listener below and the outbox for pull
			// requests.
			s.endpoint = new As4Endpoint(receiver, s.station,
					new FileReceiptStore(s.store.resolve("receipts"),
							Duration.ofDays(num(ss.getProperty("as4_duplicate_days", "7"), 7))),
					r -> As4Scan.refuse(r, current_ip.get()), (r, q) -> deliver(fs, r, q), new As4Endpoint.Listener() {
						@Override
						public void received(As4Receiver.Received r, boolean duplicate) {
							// Negative payload sizes count as zero bytes.
							long bytes = 0;
							for (As4Receiver.Payload x : r.payloads())
								bytes += Math.max(0, x.size());
							metrics.received(r.partner().id(), r.message().info().messageId(), bytes,
									current_ip.get(), duplicate);
							Log.log("AS4", 1, (duplicate ? "duplicate (receipt sent again): " : "received: ")
									+ "partner=" + r.partner().id()
									+ " message=" + r.message().info().messageId()
									+ " payloads=" + r.payloads().size() + " signed=" + r.signed());
						}

						@Override
						public void refused(As4Exception e) {
							metrics.refused(e.error().code(), e.detail(), e.refToMessageId(), current_ip.get());
							Log.log("AS4", 1, "refused: " + e.error().code() + " " + e.detail()
									+ (e.refToMessageId() == null ? "" : " message=" + e.refToMessageId()));
						}

						@Override
						public void deliveryFailed(As4Receiver.Received r, Exception e) {
							metrics.deliveryFailed(r.partner().id(), r.message().info().messageId(),
									current_ip.get(), e.getMessage());
							Log.log("AS4", 0, "delivery failed: partner=" + r.partner().id()
									+ " message=" + r.message().info().messageId() + ": " + e.getMessage());
						}

						@Override
						public void pulled(As4Parties.Partner partner, String mpc, As4Endpoint.Waiting w) {
							// w is null when nothing waits on the requested MPC; that case is
							// logged only at the verbose level.
							metrics.handedOut(partner.id(), w != null);
							if (w == null)
								Log.log("AS4", 2, "pull request from " + partner.id() + ": nothing waiting on " + mpc);
						}
					}, s.outbox, As4Limits.defaults());
		} catch (Throwable t) {
			// Some exceptions carry no message, so their toString text is used instead.
			s.problem = t.getMessage() == null ? t.toString() : t.getMessage();
			// Clearing endpoint is what makes handle() and pull() refuse; a station or partners
			// built before the failure stay in the snapshot.
			s.endpoint = null;
		}
		return s;
	}

	/**
	 * Called by the endpoint for an accepted message; the quarantine folder is removed only when
	 * delivery returns, so if As4Delivery throws, the exception propagates and the folder stays.
	 */
	private void deliver(Snapshot s, As4Receiver.Received r, Path quarantine) throws Exception {
		// A message on the ebMS test service/action proves the path, not a file: it is receipted
		// but never delivered
		if ("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(r.message().collaboration().service())
				&& "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(r.message().collaboration().action())) {
			Log.log("AS4", 1, "test message from " + r.partner().id() + " receipted, not delivered: "
					+ r.message().info().messageId());
			removeTree(quarantine);
			return;
		}
		Properties p = s.settings.get(r.partner().id());
		// Uses the agreement's raw settings and the current address; the returned Vector holds one
		// Properties per written file, which pull() reads as such.
		Vector written = As4Delivery.deliver(r, p, current_ip.get());
		// During a pull, the written files are collected for the pull's result
		Vector collect = pulled_files.get();
		if (collect != null)
			collect.addAll(written);
		metrics.delivered(r.partner().id(), r.message().info().messageId(), p.getProperty("delivery_user", ""));
		Log.log("AS4", 2, "delivered " + written.size() + " payload(s) of " + r.message().info().messageId());
		removeTree(quarantine);
	}

	/**
	 * Deletes in reverse sorted path order so each entry goes before the directory containing it;
	 * deleteIfExists tolerates entries already gone.
	 */
	static void removeTree(Path dir) throws java.io.IOException {
		try (java.util.stream.Stream<Path> w = java.nio.file.Files.walk(dir)) {
			for (Path x : w.sorted(Comparator.reverseOrder()).toList())
				java.nio.file.Files.deleteIfExists(x);
		}
	}

	/** The partner with this id, or null. */
	static As4Parties.Partner byId(Snapshot s, String id) {
		for (As4Parties.Partner p : s.partners)
			if (p.id().equals(id))
				return p;
		return null;
	}

	/** The partners that may pull from us on this MPC. */
	static List<As4Parties.Partner> pullers(Snapshot s, String mpc) {
		List<As4Parties.Partner> out = new ArrayList<>();
		for (As4Parties.Partner p : s.partners) {
			Properties pp = s.settings.get(p.id());
			// Both MPCs pass through As4Outbox.mpc before comparing, the same mapping the queue
			// log line uses.
			if (pp != null && "true".equalsIgnoreCase(pp.getProperty("pull_from_us", "false"))
					&& branevik.server.as4.As4Outbox.mpc(p.pmode().mpc()).equals(branevik.server.as4.As4Outbox.mpc(mpc)))
				out.add(p);
		}
		return out;
	}

	/** Matches a message to a partner agreement, or null when none fits. */
	static As4Parties.Partner lookup(Snapshot s, Properties station, Ebms.UserMessage m) {
		// The message must list our party id among its To ids, whatever the party type; otherwise
		// no agreement matches.
		String ours = station.getProperty("party_id", "").trim();
		boolean to_us = false;
		for (Ebms.PartyId id : m.to().ids())
			if (id.value().equals(ours))
				to_us = true;
		if (!to_us)
			return null;
		boolean test = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(m.collaboration().service())
				&& "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(m.collaboration().action());
		for (As4Parties.Partner p : s.partners) {
			Properties pp = s.settings.get(p.id());
			// pp was stored in the same build as p, so it is present for every partner.
			String theirs = pp.getProperty("their_party_id", "").trim();
			boolean from = false;
			for (Ebms.PartyId id : m.from().ids())
				if (id.value().equals(theirs))
					from = true;
			if (!from)
				continue;
			// An agreement with no service/action set catches all of that partner's traffic; one with
			// them set only matches its own. A test message goes to the partner's first agreement.
			String service = pp.getProperty("service", "").trim();
			String action = pp.getProperty("action", "").trim();
			// A test message from a partner with two agreements resolves to the first in settings
			// order, whatever service each sets.
			if (test)
				return p;
			// Example: an agreement with service S and no action matches service S with any
			// action, but not service T.
			if ((service.equals("") || service.equals(m.collaboration().service()))
					&& (action.equals("") || action.equals(m.collaboration().action())))
				return p;
		}
		return null;
	}

	static As4Parties.Partner partner(Properties pp, Properties station, PrivateKey station_key) throws Exception {
		String id = pp.getProperty("id", "").trim();
		// A blank id aborts the whole build through build()'s catch.
		if (id.equals(""))
			throw new java.io.IOException("Preferences, AS4: a partner without an id");
		String type = pp.getProperty("their_party_type", "urn:oasis:names:tc:ebcore:partyid-type:unregistered").trim();
		String our_type = station.getProperty("party_type", "urn:oasis:names:tc:ebcore:partyid-type:unregistered").trim();
		String service = pp.getProperty("service", "").trim();
		String action = pp.getProperty("action", "").trim();
		// Unset service and action default to the ebMS test values; blank party types become null,
		// and mpc and retries start from null and Profiles.DEFAULT_RETRY.
		PMode pm = new PMode(id,
				List.of(new Ebms.PartyId(our_type.equals("") ? null : our_type, station.getProperty("party_id", "").trim())),
				pp.getProperty("our_role", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/initiator").trim(),
				List.of(new Ebms.PartyId(type.equals("") ? null : type, pp.getProperty("their_party_id", "").trim())),
				pp.getProperty("their_role", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/responder").trim(),
				pp.getProperty("address", "").trim(),
				null,
				pp.getProperty("service_type", "").trim().equals("") ? null : pp.getProperty("service_type", "").trim(),
				service.equals("") ? "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service" : service,
				action.equals("") ? "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test" : action,
				pp.getProperty("agreement", "").trim().equals("") ? null : pp.getProperty("agreement", "").trim(),
				null,
				properties(pp),
				security(pp, station_key),
				!pp.getProperty("compress", "true").equalsIgnoreCase("false"),
				Profiles.DEFAULT_RETRY,
				com.branevik.as2core.crypto.CryptoPolicy.parse(pp.getProperty("policy", "modern")));
		Vector pems = new Vector<>();
		// signing_certificates may hold several PEM certificates in one text.
		pems.addElement(pp.getProperty("signing_certificates", ""));
		List<java.security.cert.X509Certificate> signing = new ArrayList<>();
		for (Object c : As2V2Keys.parsePems(pems))
			signing.add((java.security.cert.X509Certificate) c);
		String enc = pp.getProperty("encryption_certificate", "").trim();
		// Without an explicit encryption certificate, the first signing certificate is used for
		// encryption as well.
		java.security.cert.X509Certificate encryption = enc.equals("") ? (signing.isEmpty() ? null : signing.get(0))
				: As2V2Keys.parsePem(enc);
		// At least one signing certificate is required, even when an encryption certificate is
		// set.
		if (signing.isEmpty())
			throw new java.io.IOException("Preferences, AS4: partner " + id + " has no signing certificate");
		String mpc = pp.getProperty("mpc", "").trim();
		// A non-blank mpc replaces the PMode's null MPC through withMpc.
		if (!mpc.equals(""))
			pm = pm.withMpc(mpc);
		return new As4Parties.Partner(id, pm, signing, encryption);
	}

	static List<Ebms.Property> properties(Properties pp) {
		List<Ebms.Property> out = new ArrayList<>();
		String os = pp.getProperty("original_sender", "").trim();
		String fr = pp.getProperty("final_recipient", "").trim();
		// originalSender and finalRecipient are added only when set, both typed as unregistered
		// party ids.
		if (!os.equals(""))
			out.add(new Ebms.Property("originalSender", "urn:oasis:names:tc:ebcore:partyid-type:unregistered", os));
		if (!fr.equals(""))
			out.add(new Ebms.Property("finalRecipient", "urn:oasis:names:tc:ebcore:partyid-type:unregistered", fr));
		return out;
	}

	static PMode.Security security(Properties pp, PrivateKey signing) {
		// Algorithms come from a profile chosen by the station's signing key, or the eDelivery
		// default when there is none; the agreement decides only sign, encrypt and the key
		// reference style, and the last argument repeats sign.
		PMode.Security d = signing == null ? Profiles.EDELIVERY1_SECURITY : Profiles.forSigningKey(signing);
		boolean sign = !pp.getProperty("sign", "true").equalsIgnoreCase("false");
		boolean encrypt = !pp.getProperty("encrypt", "true").equalsIgnoreCase("false");
		// Any key_reference other than issuer_serial, case-insensitively, selects BST.
		KeyRef.Style style = pp.getProperty("key_reference", "bst").equalsIgnoreCase("issuer_serial")
				? KeyRef.Style.ISSUER_SERIAL : KeyRef.Style.BST;
		return new PMode.Security(sign, d.signatureMethod(), d.digest(), style, encrypt, d.cipher(),
				d.oaepDigest(), sign);
	}

	/** The entries whose keys start with prefix, with the prefix taken off. */
	static Properties prefixed(Properties p, String prefix) {
		// Example: decryption_keystore_path becomes keystore_path, letting keys.load read the
		// decryption set under the same names as the signing set.
		Properties out = new Properties();
		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			if (k.startsWith(prefix))
				out.put(k.substring(prefix.length()), p.getProperty(k));
		}
		return out;
	}

	/** A content id of safe characters, unique within one message by the caller's numbering. */
	static String cid(String name, int index) {
		StringBuilder sb = new StringBuilder();
		// Keeps ASCII letters and digits, dot, hyphen and underscore, turns any other character
		// into an underscore, and stops at 100 characters. Example: "Rechnung März.pdf" at index 2
		// gives Rechnung_M_rz.pdf-2.
		for (int i = 0; i < name.length() && sb.length() < 100; i++) {
			char c = name.charAt(i);
			sb.append(Character.isLetterOrDigit(c) && c < 128 || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		String n = sb.toString();
		// An empty result becomes payload; index 0 adds no suffix.
		return (n.equals("") ? "payload" : n) + (index == 0 ? "" : "-" + index);
	}

	static String guessType(Path file) {
		try {
			String t = java.nio.file.Files.probeContentType(file);
			return t == null ? "application/octet-stream" : t;
		} catch (java.io.IOException e) {
			return "application/octet-stream";
		}
	}

	/**
	 * Surrounding spaces are trimmed; null, blank or non-numeric text gives def.
	 */
	static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** A fingerprint of the as4_ settings - when it changes, the whole configuration is rebuilt and the files re-read. */
	static String hash() {
		// Only keys starting with as4_ count, in sorted order, so changes to other settings never
		// trigger a rebuild.
		TreeMap<String, String> m = new TreeMap<>();
		Properties ss = ServerStatus.server_settings;
		Enumeration e = ss.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			if (k instanceof String && ((String) k).startsWith("as4_"))
				m.put((String) k, canon(ss.get(k)));
		}
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest(m.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return java.util.HexFormat.of().formatHex(h);
		} catch (Exception x) {
			return m.toString();
		}
	}

	/** Canonical text for hashing - Properties.toString's order is arbitrary, so the same settings could hash differently. */
	static String canon(Object o) {
		// Nested Properties are sorted by key recursively, while Vectors keep their element order,
		// so reordering partners changes the fingerprint.
		if (o instanceof Properties) {
			TreeMap<String, String> m = new TreeMap<>();
			for (Map.Entry<Object, Object> e : ((Properties) o).entrySet())
				m.put(String.valueOf(e.getKey()), canon(e.getValue()));
			return m.toString();
		}
		if (o instanceof Vector) {
			StringBuilder sb = new StringBuilder("[");
			for (Object x : (Vector) o)
				sb.append(canon(x)).append(',');
			return sb.append(']').toString();
		}
		return String.valueOf(o);
	}
}
